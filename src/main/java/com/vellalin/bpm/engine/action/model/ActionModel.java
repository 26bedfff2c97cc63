/*
 * Carries the state of one process action through the engine: its name, opinion, target nodes,
 * definition, instance, task stack, business data and engine variable scope. getModelVariableMap
 * turns that state into a lazily built map of script variables under the VAR_ keys, and
 * setBpmInstance clears that map so it is rebuilt from the new instance. bindResource, getResource
 * and unbindResource give collaborators such as DestinationFlowList a per-action cache keyed by
 * any object. createActionCmd copies the name, opinion and instance ids into a new ActionCmd that
 * points back at this model.
 */
package com.vellalin.bpm.engine.action.model;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;

import com.vellalin.base.common.script.variables.UserGroovyVariable;
import com.vellalin.base.common.utils.JsonUtils;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.biz.api.persistence.IBizData;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTaskStack;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;

import java.util.List;
import java.util.Map;

import org.activiti.engine.delegate.VariableScope;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;

public class ActionModel {
    private String actionName;
    private String opinion;

    private String opinionAttachment;

    /**
     * Target node keys
     * <pre>
     *     null or empty: follow the default outgoing flows
     *     DestinationFlowList.EMPTY_FLOWS: no outgoing flow
     *     otherwise: jump directly to the given nodes
     * </pre>
     */
    private List<String> destination;
    private BpmProcessDef bpmProcessDef;

    private BpmInstance bpmInstance;
    private BpmTaskStack taskStack;

    /**
     * Business data keyed by name; every entry becomes a script variable under its own key in the
     * model variable map.
     */
    private Map<String, IBizData> bizDataMap;
    /**
     * Only TaskEntity and ExecutionEntity values are looked into by getInstanceVariableScope and
     * getExecutionEntity.
     */
    private VariableScope variableScope;
    /**
     * Created on the first bindResource; while it is null, getResource and unbindResource return
     * null.
     */
    private Map<Object, Object> resources;

    /**
     * Cache for getModelVariableMap; null means it is rebuilt on the next call.
     */
    private Map<String, Object> modelVariableMap;

    /**
     * Names under which values are exposed to scripts in the model variable map.
     */
    public final static String VAR_BPM_TASK = "bpmTask";
    public final static String VAR_BPM_INSTANCE = "bpmInstance";
    public final static String VAR_EVENTTYPE = "eventType";

    public final static String VAR_IS_TASK = "isTask";
    public final static String VAR_SUBMITOPINION = "submitOpinion";
    public final static String VAR_CURRENTUSER = "currentUser";
    public final static String VAR_SUBMITACTIONDESC = "submitActionDesc";
    public final static String VAR_SUBMITACTIONNAME = "submitActionName";

    public final static String VAR_ACTION_MODEL = "actionModel";

    public final static String VAR_STARTUSER = "startUser";

    public final static String VAR_VARIABLE_SCOPE = "variableScope";

    private boolean isGotoOutSubprocess = false;

    /**
     * Goes through the setters, so setBpmInstance also leaves the variable map cache null.
     */
    public ActionModel(String actionName, BpmInstance bpmInstance, BpmProcessDef bpmProcessDef) {
        this.setActionName(actionName);
        this.setBpmProcessDef(bpmProcessDef);
        this.setBpmInstance(bpmInstance);

    }

    public BpmProcessDef getBpmProcessDef() {
        return bpmProcessDef;
    }

    public void setBpmProcessDef(BpmProcessDef bpmProcessDef) {
        this.bpmProcessDef = bpmProcessDef;
    }

    public BpmInstance getBpmInstance() {
        return bpmInstance;
    }

    public void setBpmInstance(BpmInstance bpmInstance) {
        this.bpmInstance = bpmInstance;
        // 模型变量由实例派生，换绑实例（终止子实例）时重建
        this.modelVariableMap = null;
    }

    public BpmTaskStack getTaskStack() {
        return taskStack;
    }

    public void setTaskStack(BpmTaskStack taskStack) {
        this.taskStack = taskStack;
    }

    public Map<String, IBizData> getBizDataMap() {
        return bizDataMap;
    }

    public void setBizDataMap(Map<String, IBizData> bizDataMap) {
        this.bizDataMap = bizDataMap;
    }

    public VariableScope getVariableScope() {
        return variableScope;
    }

    public void setVariableScope(VariableScope variableScope) {
        this.variableScope = variableScope;
    }

    public VariableScope getInstanceVariableScope(){
        // Walk up to the process instance execution; fall back to the current scope
        ExecutionEntity instanceExecutionEntity = null;
        if(this.variableScope instanceof TaskEntity){
            instanceExecutionEntity = ((TaskEntity)this.variableScope).getExecution();
        } else if(this.variableScope instanceof ExecutionEntity){
            instanceExecutionEntity = (ExecutionEntity)this.variableScope;
        }
        // Example: a task on a subprocess execution whose parent is the process instance gives the
        // task's execution, then its parent, where isProcessInstanceType stops the loop.
        while(instanceExecutionEntity != null && !instanceExecutionEntity.isProcessInstanceType()){
            instanceExecutionEntity = instanceExecutionEntity.getParent();
        }

        // The current scope is returned when it is null, of another VariableScope type, or when no
        // execution up the chain is a process instance.
        return instanceExecutionEntity == null ? this.variableScope : instanceExecutionEntity;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getOpinion() {
        return opinion;
    }

    public void setOpinion(String opinion) {
        this.opinion = opinion;
    }

    public ExecutionEntity getExecutionEntity() {
        // Unlike getInstanceVariableScope, a task scope yields null here rather than its
        // execution.
        if (variableScope != null && variableScope instanceof ExecutionEntity) {
            return (ExecutionEntity) variableScope;
        }

        return null;
    }

    public String getOpinionAttachment() {
        return opinionAttachment;
    }

    public void setOpinionAttachment(String opinionAttachment) {
        this.opinionAttachment = opinionAttachment;
    }

    public boolean getIsGotoOutSubprocess() {
        return isGotoOutSubprocess;
    }

    /**
     * @param isGotoOut
     * @return the value that was set
     */
    public boolean setIsGotoOutSubprocess(boolean isGotoOut) {
        // Returning the argument lets a caller set and test the flag in one expression.
        isGotoOutSubprocess = isGotoOut;

        return isGotoOut;
    }

    /**
     * @return always null
     */
    public static String getThreadMulSequenceLine() {
        return null;
    }

    /**
     * @return always null
     */
    public static String peekMulInstOpTrace() {
        return null;
    }

    public List<String> getDestination() {
        return destination;
    }

    public void setDestination(List<String> destination) {
        this.destination = destination;
    }

    public void bindResource(Object key, Object resource){
        if(this.resources == null){
            this.resources = MapUtil.newHashMap();
        }
        // Replaces any resource already bound under an equal key.
        this.resources.put(key, resource);
    }

    public Object getResource(Object key){
        if(this.resources == null){
            return null;
        }
        return this.resources.get(key);
    }

    public Object unbindResource(Object key){
        if(this.resources == null){
            return null;
        }
        // Returns the removed resource, or null if nothing was bound under the key.
        return this.resources.remove(key);
    }


    /**
     * Builds an action command from this model
     *
     * @return
     */
    public ActionCmd<ActionModel> createActionCmd(){
        ActionCmd<ActionModel> actionCmd = new ActionCmd<>();
        actionCmd.setActionModel(this);
        actionCmd.setActionName(this.getActionName());
        // Without an instance the command carries no instance, biz or definition id.
        if (bpmInstance != null) {
            actionCmd.setInstanceId(bpmInstance.getId());
            actionCmd.setBizId(bpmInstance.getBizId());
            actionCmd.setDefId(bpmInstance.getDefId());
        }
        // Authentication is always requested, and the extend config starts as an empty JSON
        // object.
        actionCmd.setIgnoreAuthentication(Boolean.FALSE);
        actionCmd.setOpinion(this.getOpinion());
        actionCmd.setExtendConf(JsonUtils.createObjectNode());

        return actionCmd;
    }

    /**
     * Built once on first call and then reused until the instance is rebound, so later changes to
     * the opinion, scope or biz data alone are not reflected.
     */
    public Map<String, Object> getModelVariableMap() {
        if(this.modelVariableMap == null){
            // Sized for about ten fixed entries plus one per business data entry; CollUtil.size
            // counts a null map as 0.
            this.modelVariableMap = MapUtil.newHashMap(10 + CollUtil.size(this.getBizDataMap()));
            if(MapUtil.isNotEmpty(this.getBizDataMap())){
                // Business data goes in first, so a business key equal to a VAR_ name, such as
                // bpmInstance, is overwritten by the fixed entries below.
                this.modelVariableMap.putAll(this.getBizDataMap());
            }

            this.modelVariableMap.put(VAR_BPM_INSTANCE, this.getBpmInstance());

            // Task models also expose the task and set isTask to true; for plain models isTask is
            // absent rather than false.
            if (this instanceof TaskActionModel) {
                this.modelVariableMap.put(VAR_BPM_TASK, ((TaskActionModel) this).getBpmTask());
                this.modelVariableMap.put(VAR_IS_TASK, true);
            }

            this.modelVariableMap.put(VAR_VARIABLE_SCOPE, this.getVariableScope());
            this.modelVariableMap.put(VAR_SUBMITOPINION, this.getOpinion());
            this.modelVariableMap.put(VAR_ACTION_MODEL, this);
            // Wraps the user from UserContextUtils, or null when no user is present.
            this.modelVariableMap.put(VAR_CURRENTUSER, new UserGroovyVariable(UserContextUtils.getUser().orElse(null)));
            this.modelVariableMap.put(VAR_SUBMITACTIONNAME, this.getActionName());
            // Requires a non-null instance, since startUser is built from its creator and creating
            // organisation.
            this.modelVariableMap.put(VAR_STARTUSER, new UserGroovyVariable(getBpmInstance().getCreateBy(), getBpmInstance().getCreateOrgId()));
        }

        return this.modelVariableMap;
    }
}

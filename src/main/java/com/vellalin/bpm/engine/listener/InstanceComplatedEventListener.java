/*
 * Handles the end of a process instance as the completion side of AbstractInstanceEventListener,
 * reporting PROCESS_COMPLETED and no started event. buildActionModel derives an END action model
 * from the model currently held in ActionContext. It carries over that model's instance, process
 * definition, business data and task stack, and binds the Activiti execution as the variable
 * scope. doTrigger then records the closing opinion and stamps the instance as completed with end
 * time and duration. It persists the instance by update or insert, then appends an end-node entry
 * to the task stack. beforeTrigger and afterTrigger only log.
 */
package com.vellalin.bpm.engine.listener;

import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.utils.IdGeneratorUtils;
import com.vellalin.bpm.act.api.ActService;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.InstanceStatus;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTaskStack;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.bpm.core.manager.BpmTaskOpinionManager;
import com.vellalin.bpm.core.manager.BpmTaskStackManager;
import com.vellalin.bpm.core.manager.impl.BpmProcessDefManagerImpl;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import java.util.Date;

import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 实例结束全局监听
 */
@Component
public class InstanceComplatedEventListener extends AbstractInstanceEventListener {
    @Autowired
    BpmTaskOpinionManager bpmTaskOpinionManager;
    @Autowired
    BpmInstanceManager bpmInstanceManager;
    @Autowired
    BpmTaskStackManager taskStackManager;
    @Autowired
    BpmProcessDefManagerImpl processDefManager;
    @Autowired
    ActService actApi;

    @Override
    public PluginEvent getCompletedEvent() {
        return PluginEvent.PROCESS_COMPLETED;
    }

    @Override
    public PluginEvent getStartedEvent() {
        // Only the completion side applies to this listener, so no started event is given.
        return null;
    }

    @Override
    public void beforeTrigger(ActionModel actionModel) {
        LOG.debug("流程实例【{}】,ID【{}】开始触发终止事件", actionModel.getBpmInstance().getTitle(), actionModel.getBpmInstance().getId());
    }

    @Override
    public void doTrigger(ActionModel instanceActionModel) {
        // The false flag here contrasts with the true passed by InstanceStartEventListener when an
        // instance starts.
        bpmTaskOpinionManager.createOpinionByInstance(instanceActionModel, false);

        // 更新状态
        BpmInstance instance = instanceActionModel.getBpmInstance();
        instance.setStatus(InstanceStatus.COMPLETED.getKey());
        instance.setEndTime(new Date());
        instance.setSupportMobile(instanceActionModel.getBpmProcessDef().getBpmDefinition().getSupportMobile());
        // Duration is in milliseconds, e.g. created at 10,000 and ended at 70,000 gives 60,000;
        // createTime must already be set or this throws NullPointerException.
        instance.setDurationMs(instance.getEndTime().getTime() - instance.getCreateTime().getTime());
        // An instance already persisted is updated and its update flag cleared; one never
        // persisted is inserted and then flagged as created.
        if(instance.hasCreated()){
            bpmInstanceManager.update(instance);
            instance.setHasUpdate(false);
        }else{
            bpmInstanceManager.create(instance);
            instance.setHasCreated(true);
        }

        // Runs after the instance is saved, using the same action model and its current stack
        // entry as parent.
        createEndTaskStack(instanceActionModel);

    }

    @Override
    public void afterTrigger(ActionModel instanceActionModel) {
        LOG.debug("流程实例【{}】,ID【{}】已经终止", instanceActionModel.getBpmInstance().getTitle(), instanceActionModel.getBpmInstance().getId());
    }

    @Override
    protected ActionModel buildActionModel(ExecutionEntity executionEntity) {
        // An action model must already be in ActionContext, otherwise the next line throws
        // NullPointerException.
        ActionModel actionModel = ActionContext.getActionModel();
        ActionModel instanceModel = new ActionModel(ActionType.END.getKey(),actionModel.getBpmInstance(),actionModel.getBpmProcessDef());
        instanceModel.setBizDataMap(actionModel.getBizDataMap());
        instanceModel.setVariableScope(executionEntity);
        instanceModel.setTaskStack(actionModel.getTaskStack());
        return instanceModel;
    }

    /**
     * Appends an END node record for the instance and chains it under the model's current stack
     * entry when there is one.
     */
    private void createEndTaskStack(ActionModel actionModel){
        ExecutionEntity entity = actionModel.getExecutionEntity();

        BpmTaskStack endFlowStack = new BpmTaskStack();
        endFlowStack.setId(IdGeneratorUtils.nextId());

        endFlowStack.setTaskDefKey(entity.getActivityId());
        // StrUtil.isEmpty covers both null and "", so an execution without an activity id is
        // recorded under the key "end".
        if(StrUtil.isEmpty(endFlowStack.getTaskDefKey())){
            endFlowStack.setTaskDefKey("end");
        }
        endFlowStack.setTaskName(entity.getName());
        // An end node has no task, so the task id is an empty string rather than null.
        endFlowStack.setTaskId("");
        endFlowStack.setInstId(actionModel.getBpmInstance().getId());
        endFlowStack.setNodeType(NodeType.END.getType());
        endFlowStack.setActionName(actionModel.getActionName());

        BpmTaskStack parentStack = actionModel.getTaskStack();
        // Without a current stack entry the parent id stays unset, unlike
        // SequenceFlowTakenListener which writes "".
        if (parentStack != null){
            endFlowStack.setParentId(parentStack.getId());
        }

        taskStackManager.create(endFlowStack);
    }
}

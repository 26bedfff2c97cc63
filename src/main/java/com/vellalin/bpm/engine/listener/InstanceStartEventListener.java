/*
 * Handles the start of a process instance, reporting PROCESS_STARTED. buildActionModel makes sure
 * ActionContext holds a model for the instance being started. For signal or timer start events it
 * binds or creates a BpmInstance. For external subprocess starts it creates or reuses the child
 * instance and pushes a START model for it. It then re-reads the context model, binds the
 * execution as variable scope and fills in a missing Activiti instance id. doTrigger records the
 * start opinion and generates a title for instances not yet persisted.
 */
package com.vellalin.bpm.engine.listener;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.manager.BpmDefinitionManager;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.bpm.core.manager.BpmTaskOpinionManager;
import com.vellalin.bpm.core.manager.impl.BpmProcessDefManagerImpl;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.BpmProcessDef;
import com.vellalin.bpm.engine.util.BpmActionUtil;

import java.util.List;

import org.activiti.bpmn.model.SignalEventDefinition;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.TimerEventDefinition;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 实例开始的全局监听器
 */
@Component
public class InstanceStartEventListener extends AbstractInstanceEventListener {
    @Autowired
    BpmTaskOpinionManager bpmTaskOpinionManager;
    @Autowired
    BpmProcessDefManagerImpl processDefManager;
    @Autowired
    BpmInstanceManager bpmInstanceManager;
    @Autowired
    BpmDefinitionManager definitionManager;

    @Override
    public PluginEvent getCompletedEvent() {
        // Only the start side applies to this listener, so no completed event is given.
        return null;
    }

    @Override
    public PluginEvent getStartedEvent() {
        return PluginEvent.PROCESS_STARTED;
    }

    @Override
    public void beforeTrigger(ActionModel actionModel) {
        LOG.debug("流程实例【{}】执行启动过程 instanceID:[{}]",actionModel.getBpmInstance().getTitle(), actionModel.getBpmInstance().getId());
    }

    @Override
    public void doTrigger(ActionModel actionModel) {
        // The true flag marks this as the start opinion, in contrast to the false passed on
        // completion.
        bpmTaskOpinionManager.createOpinionByInstance(actionModel,true);
        updateInstanceTitle(actionModel);
    }

    @Override
    public void afterTrigger(ActionModel actionModel) {
        LOG.debug("流程实例【{}】完成创建过程   instanceID：{}",actionModel.getBpmInstance().getTitle(), actionModel.getBpmInstance().getId());
    }


    @Override
    protected ActionModel buildActionModel(ExecutionEntity executionEntity) {
        // The current element must be a StartEvent; any other element type throws
        // ClassCastException.
        StartEvent startEvent = (StartEvent) executionEntity.getCurrentFlowElement();
        // 信号或定时开始事件，绑定流程实例
        if(CollUtil.contains(startEvent.getEventDefinitions(),
                eventDefinition -> eventDefinition instanceof SignalEventDefinition
                        || eventDefinition instanceof TimerEventDefinition)){
            // For signal or timer starts, bindStartInstance either attaches this execution to the
            // context model's instance or creates a new instance and a new START model.
            bindStartInstance(executionEntity);
        }

        ActionModel actionModel = ActionContext.getActionModel();
        // 启动子流程时，pre是父流程
        startSubInstance(executionEntity, actionModel);

        // 重新取Model 可能上个方法startSubInstance会新建 actionModel
        actionModel = ActionContext.getActionModel();
        // Set after both helpers have run, so it lands on whichever model is current now.
        actionModel.setVariableScope(executionEntity);

        BpmInstance instance = actionModel.getBpmInstance();

        // Only fills a missing id, so ids already set by bindStartInstance or startSubInstance are
        // kept.
        if(StrUtil.isEmpty(instance.getActInstId())){
            instance.setActInstId(executionEntity.getProcessInstanceId());
        }
        return actionModel;
    }

    /**
     * Titles are generated only for instances not yet persisted; callers run this before create so
     * the title is stored with the first insert.
     */
    private void updateInstanceTitle(ActionModel actionModel){
        BpmInstance instance = actionModel.getBpmInstance();
        if (instance.hasCreated()){
            return;
        }
        instance.setTitle(BpmActionUtil.genInstanceTitle(actionModel));
        LOG.debug("更新流程标题:{}",instance.getTitle());
    }

    /**
     * 启动子流程时，生成子流程实例
     */
    private void startSubInstance(ExecutionEntity executionEntity, ActionModel preAction) {
        // Returns at once unless the previous action is entering an outside subprocess.
        if (!preAction.getIsGotoOutSubprocess()) {
            return;
        }
        // 父流程实例不一致时，按父流程实例ID从上下文获取
        if (!preAction.getBpmInstance().getActInstId().equals(executionEntity.getParentProcessInstanceId())) {
            // The context model's Activiti instance id must be non-null for the comparison above;
            // if no model exists for the parent id, the start aborts with ACTIONCMD_ERROR.
            preAction = ActionContext.getActionModel(executionEntity.getParentProcessInstanceId());
            if (preAction == null) {
                throw new BusinessException(BpmStatusCode.ACTIONCMD_ERROR);
            }
        }

        // The parent model must carry a superTaskDefKey resource; a null or empty one fails the
        // assertion with an IllegalArgumentException.
        String superTaskDefKey = (String) preAction.unbindResource("superTaskDefKey");
        Assert.notEmpty(superTaskDefKey, "从上下文中未获取到SuperTaskDefKey");
        // The child definition is looked up by the subprocess execution's definition key, not by
        // the parent's.
        BpmDefinition subDefinition = definitionManager.getByKey(executionEntity.getProcessDefinitionKey());

        // 先根据definition创建instance
        BpmInstance subInstance = bpmInstanceManager.genInstanceByDefinition(subDefinition);
        subInstance.setActInstId(executionEntity.getProcessInstanceId());
        subInstance.setParentId(preAction.getBpmInstance().getId());
        subInstance.setSuperTaskDefKey(superTaskDefKey);

        BpmInstance dbSubInstance = null;
        // The child takes over the id of the first stored instance with the same parent id and
        // definition key. With two matching rows, only the first row's id is reused and that row
        // is updated rather than a new one inserted.
        List<BpmInstance> dbSubInstances = bpmInstanceManager.getByPIdAndDefKey(subInstance.getParentId(), subInstance.getDefKey());
        if (CollUtil.isNotEmpty(dbSubInstances)) {
            dbSubInstance = dbSubInstances.get(0);
            subInstance.setId(dbSubInstance.getId());
        }

        // 取子流程的ProcessDef
        BpmProcessDef bpmProcessDef = processDefManager.getProcessDef(subDefinition.getId());
        ActionModel actionModel = new ActionModel(ActionType.START.getKey(), subInstance, bpmProcessDef);
        actionModel.setBizDataMap(preAction.getBizDataMap());
        // Pushes the child START model into ActionContext; buildActionModel re-reads the context
        // afterwards to pick it up.
        ActionContext.setActionModel(actionModel.createActionCmd());

        subInstance.setSupportMobile(bpmProcessDef.getBpmDefinition().getSupportMobile());
        updateInstanceTitle(actionModel);
        // Insert when no stored child was found, otherwise update the reused row and clear its
        // update flag.
        if (dbSubInstance == null) {
            bpmInstanceManager.create(subInstance);
            subInstance.setHasCreated(true);
        } else {
            bpmInstanceManager.update(subInstance);
            subInstance.setHasUpdate(false);
        }
    }

    /**
     * 绑定 BpmInstance
     */
    private void bindStartInstance(ExecutionEntity executionEntity) {
        ActionModel actionModel = ActionContext.getActionModel();
        if (actionModel != null) {
            BpmInstance instance = actionModel.getBpmInstance();
            BpmProcessDef bpmProcessDef = actionModel.getBpmProcessDef();
            // Binds only when the context model has an instance for the same Activiti definition
            // that has no Activiti instance id yet. In every other case, including no context
            // model, a new instance is created below. bpmProcessDef must be non-null whenever a
            // model exists.
            if (instance != null && bpmProcessDef.getBpmDefinition()
                    .getActDefId().equals(executionEntity.getProcessDefinitionId())
                    && StrUtil.isEmpty(instance.getActInstId())) {
                instance.setActInstId(executionEntity.getProcessInstanceId());
                instance.setBizId(executionEntity.getBusinessKey());
                instance.setSupportMobile(bpmProcessDef.getBpmDefinition().getSupportMobile());
                updateInstanceTitle(actionModel);
                if (instance.hasCreated()) {
                    bpmInstanceManager.update(instance);
                } else {
                    bpmInstanceManager.create(instance);
                }
                // Marked created after either the update or the insert, and the method returns
                // without building a new model.
                instance.setHasCreated(true);
                return;
            }
        }

        // Builds a fresh instance from the execution and a START model with empty business data
        // and a fixed opinion, then pushes that model into the context.
        BpmInstance instance = bpmInstanceManager.createInstanceByExecution(executionEntity);
        // 事件启动时业务数据为空
        actionModel = new ActionModel(ActionType.START.getKey(),instance,processDefManager.getProcessDef(instance.getDefId()));
        actionModel.setBizDataMap(MapUtil.newHashMap());
        actionModel.setOpinion("流程事件启动");
        ActionContext.setActionModel(actionModel.createActionCmd());
    }
}

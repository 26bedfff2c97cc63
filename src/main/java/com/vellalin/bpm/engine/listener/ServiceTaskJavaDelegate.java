/*
 * Runs a BPMN service task. execute builds a BpmTask and a TaskActionModel from the current
 * context model and the execution, then pushes the task model into ActionContext. It runs the
 * TASK_COMPLETED plugins against it and records an opinion marked SUCCESS or FAILED. It also
 * records a SERVICETASK stack entry, pops the task model and hands its stack entry back to the
 * underlying model. A logged-in user and an action model already in context are required.
 */
package com.vellalin.bpm.engine.listener;

import cn.hutool.core.util.StrUtil;

import com.vellalin.base.common.constats.NumberPool;
import com.vellalin.base.common.enums.GlobalApiCodes;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.utils.IdGeneratorUtils;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.OpinionStatus;
import com.vellalin.bpm.api.enums.TaskStatus;
import com.vellalin.bpm.api.enums.TaskType;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.core.entity.BpmDefinition;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.entity.BpmTaskStack;
import com.vellalin.bpm.core.manager.BpmTaskOpinionManager;
import com.vellalin.bpm.core.manager.BpmTaskStackManager;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;
import com.vellalin.bpm.engine.plugin.BpmPluginExecutor;
import com.vellalin.org.api.model.IUser;

import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import org.activiti.bpmn.model.FlowElement;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 服务任务代理, 执行服务任务插件并记录审批意见及任务堆栈
 */
@Component
public class ServiceTaskJavaDelegate implements JavaDelegate {
    private static final Logger logger = LoggerFactory.getLogger(ServiceTaskJavaDelegate.class);

    @Autowired
    protected BpmTaskOpinionManager bpmTaskOpinionManager;
    @Autowired
    private BpmTaskStackManager taskStackManager;
    @Autowired
    private BpmPluginExecutor pluginExecutor;

    @Override
    public void execute(DelegateExecution execution) {
        TaskActionModel actionModel = buildTaskActionModel(execution);
        // Pushed for the length of the task; popActionModel below removes it again, leaving the
        // underlying model current.
        ActionContext.setTaskActionModel(actionModel);
        BpmTask bpmTask = actionModel.getBpmTask();

        if (logger.isDebugEnabled()) {
            BpmDefinition bpmDefinition = actionModel.getBpmProcessDef().getBpmDefinition();
            logger.debug("defKey:{}, defId:{} 执行服务任务({}:{})", bpmDefinition.getKey(), bpmDefinition.getId(), bpmTask.getNodeKey(), bpmTask.getName());
        }

        pluginExecutor.execute(PluginEvent.TASK_COMPLETED, actionModel);
        // The outcome is read after the plugins run: an action name equal to the FAILED key gives
        // FAILED, anything else gives SUCCESS.
        OpinionStatus opinionStatus = OpinionStatus.FAILED.equalsWithKey(actionModel.getActionName()) ? OpinionStatus.FAILED : OpinionStatus.SUCCESS;
        // The opinion is built from this task model, which starts with an empty opinion, so the
        // status value is used unless a plugin set text. The action key is always AGREE, even on
        // failure.
        BpmTaskOpinion bpmTaskOpinion = bpmTaskOpinionManager.genOpinion(bpmTask, Collections.emptyList(), StrUtil.emptyToDefault(actionModel.getOpinion(), opinionStatus.getValue()), ActionType.AGREE.getKey(), null);
        bpmTaskOpinion.setTaskType(TaskType.SERVICE_TASK.getKey());
        bpmTaskOpinion.setStatus(opinionStatus.getKey());
        bpmTaskOpinionManager.create(bpmTaskOpinion);
        // Must run before the pop, because the new entry is stored on the task model and then
        // copied to the underlying model.
        createTaskStack(actionModel, bpmTask, opinionStatus);
        ActionContext.popActionModel();
        // The service task's entry becomes the current stack entry, so the next flow records it as parent.
        ActionContext.getActionModel().setTaskStack(actionModel.getTaskStack());
    }

    /**
     * Persists one SERVICETASK entry whose action name is the outcome's key name, with an empty
     * parent id when there is no current entry and a null trace turned into "".
     */
    private void createTaskStack(ActionModel actionModel, BpmTask bpmTask, OpinionStatus opinionStatus) {
        BpmTaskStack bpmTaskStack = new BpmTaskStack();
        bpmTaskStack.setTaskId(bpmTask.getId());
        bpmTaskStack.setInstId(bpmTask.getInstId());
        // The parent entry was copied from the context model when the task model was built, so it
        // is the last entry recorded before this task.
        BpmTaskStack parentTaskStack = actionModel.getTaskStack();
        bpmTaskStack.setParentId(Objects.isNull(parentTaskStack) ? "" : parentTaskStack.getId());
        bpmTaskStack.setTaskDefKey(bpmTask.getNodeKey());
        bpmTaskStack.setTaskName(bpmTask.getName());
        bpmTaskStack.setNodeType(NodeType.SERVICETASK.getType());
        bpmTaskStack.setTrace(StrUtil.nullToEmpty(ActionModel.peekMulInstOpTrace()));
        bpmTaskStack.setActionName(opinionStatus.getKeyName());
        taskStackManager.create(bpmTaskStack);
        // Stored on the task model so execute can pass it back to the underlying model after the
        // pop.
        actionModel.setTaskStack(bpmTaskStack);
    }

    private TaskActionModel buildTaskActionModel(DelegateExecution execution) {
        ActionModel actionModel = ActionContext.getActionModel();
        // Without a logged-in user the task fails with a BusinessException carrying NO_LOGIN_USER.
        IUser currentUser = UserContextUtils.getUser().orElseThrow(() -> new BusinessException(GlobalApiCodes.NO_LOGIN_USER));
        FlowElement flowElement = execution.getCurrentFlowElement();
        BpmInstance bpmInstance = actionModel.getBpmInstance();
        BpmTask bpmTask = new BpmTask();
        bpmTask.setId(IdGeneratorUtils.nextId());
        bpmTask.setName(flowElement.getName());
        bpmTask.setNodeKey(flowElement.getId());
        bpmTask.setTitle(bpmInstance.getTitle());
        bpmTask.setInstId(bpmInstance.getId());
        // Both Activiti ids take the execution id, because a service task creates no Activiti
        // task.
        bpmTask.setActTaskId(execution.getId());
        bpmTask.setActExecutionId(execution.getId());
        bpmTask.setDefId(bpmInstance.getDefId());
        bpmTask.setSuspensionState(0);
        bpmTask.setAssigneeNames("");
        bpmTask.setPriority(0);
        bpmTask.setSupportMobile(NumberPool.BOOLEAN_TRUE);
        bpmTask.setBackNode("");
        bpmTask.setDueTime(null);
        bpmTask.setTaskType(TaskType.SERVICE_TASK.getKey());
        bpmTask.setParentId("");
        bpmTask.setTypeCode(bpmInstance.getTypeCode());
        bpmTask.setCreateBy(currentUser.getUserId());
        bpmTask.setCreateOrgId(UserContextUtils.getGroupId());
        bpmTask.setUpdater(currentUser.getFullName());
        bpmTask.setUpdateBy(currentUser.getUserId());
        bpmTask.setCreateTime(new Date());
        // Update time equals creation time, since the task is created and completed in one call.
        bpmTask.setUpdateTime(bpmTask.getCreateTime());
        bpmTask.setStatus(TaskStatus.NORMAL.getKey());
        TaskActionModel taskActionModel = new TaskActionModel(ActionType.AGREE.getKey(), bpmTask, bpmInstance, actionModel.getBpmProcessDef());
        taskActionModel.setTaskStack(actionModel.getTaskStack());
        taskActionModel.setBizDataMap(actionModel.getBizDataMap());
        taskActionModel.setVariableScope(execution);
        // An empty opinion lets the status value at opinion creation act as the default text.
        taskActionModel.setOpinion("");
        return taskActionModel;

    }
}

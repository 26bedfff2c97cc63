/*
 * Mirrors Activiti user tasks into the BPM tables. When a task is created, it builds a BpmTask
 * from the engine task and from the ActionContext model of the same instance. It then resolves
 * candidates and stores the task, the identity links, an awaiting opinion and a stack row before
 * running the create plugins. On completion, or on cancellation under the task-cancel action, it
 * finishes the opinion with the status of the current action's handler. It then deletes the links
 * and the task row and runs the completed plugins. Every path needs an action model for the
 * instance on the thread's ActionContext.
 */
package com.vellalin.bpm.engine.listener;

import cn.hutool.core.collection.CollUtil;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.identityconvert.SysIdentity;
import com.vellalin.base.common.utils.UserContextUtils;
import com.vellalin.bpm.act.listener.ActivitiEventListener;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.api.enums.OpinionStatus;
import com.vellalin.bpm.api.enums.TaskStatus;
import com.vellalin.bpm.api.enums.TaskType;
import com.vellalin.bpm.api.plugin.enums.PluginEvent;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.core.entity.BpmTaskOpinion;
import com.vellalin.bpm.core.manager.BpmTaskIdentitylinkManager;
import com.vellalin.bpm.core.manager.BpmTaskManager;
import com.vellalin.bpm.core.manager.BpmTaskOpinionManager;
import com.vellalin.bpm.core.manager.BpmTaskStackManager;
import com.vellalin.bpm.core.service.BpmProcessSupportService;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.ActionHandlerRegistry;
import com.vellalin.bpm.engine.action.handler.AbsActionHandler;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.vellalin.bpm.engine.plugin.BpmPluginExecutor;
import com.vellalin.bpm.engine.util.IdentityUtil;

import java.util.Date;
import java.util.List;

import org.activiti.engine.delegate.event.ActivitiEntityEvent;
import org.activiti.engine.delegate.event.ActivitiEvent;
import org.activiti.engine.delegate.event.ActivitiEventType;
import org.activiti.engine.impl.context.Context;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.impl.persistence.entity.TaskEntity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 用户任务的创建与完成：记录任务、候选人、审批意见和堆栈，并执行任务插件
 */
@Component
public class UserTaskEventListener implements ActivitiEventListener {
    @Autowired
    private BpmTaskManager bpmTaskManager;
    @Autowired
    private BpmTaskIdentitylinkManager bpmTaskIdentitylinkManager;
    @Autowired
    private BpmTaskOpinionManager bpmTaskOpinionManager;
    @Autowired
    private BpmTaskStackManager bpmTaskStackManager;
    @Autowired
    private BpmProcessSupportService bpmProcessSupportService;
    @Autowired
    private BpmPluginExecutor bpmPluginExecutor;

    @Override
    public void handleEvent(ActivitiEvent event) {
        // Cancellation is routed first because the cast below assumes an entity event carrying a
        // TaskEntity.
        if (ActivitiEventType.ACTIVITY_CANCELLED.equals(event.getType())) {
            taskCancelled(event);
            return;
        }
        TaskEntity taskEntity = (TaskEntity) ((ActivitiEntityEvent) event).getEntity();
        if (ActivitiEventType.TASK_CREATED.equals(event.getType())) {
            taskCreated(taskEntity);
        } else {
            // Any other event type counts as completion; the row is looked up by the engine task
            // id, which is also the BpmTask id set on creation.
            taskCompleted(bpmTaskManager.getById(taskEntity.getId()), taskEntity.getExecution());
        }
    }

    /**
     * 定时边界事件取消的用户任务，在登记的任务取消动作下与完成的任务同样收尾；实例终止时由终止动作自己收尾
     */
    private void taskCancelled(ActivitiEvent event) {
        // The model is looked up by the engine instance id, so the innermost action working on
        // that instance decides what happens.
        ActionModel actionModel = ActionContext.getActionModel(event.getProcessInstanceId());
        // Any other action name leaves the task rows untouched here.
        if (ActionType.TASKCANCELLED.getKey().equals(actionModel.getActionName())) {
            // The execution is loaded through the engine's active command context, which this
            // event handling runs inside.
            ExecutionEntity execution = Context.getCommandContext().getExecutionEntityManager().findById(event.getExecutionId());
            // Matching on the execution id closes only the tasks of the cancelled activity, not
            // other open tasks of the instance.
            bpmTaskManager.getByInstId(actionModel.getBpmInstance().getId()).stream()
                    .filter(task -> event.getExecutionId().equals(task.getActExecutionId()))
                    .forEach(task -> taskCompleted(task, execution));
        }
    }

    private void taskCreated(TaskEntity taskEntity) {
        // Requires an action for this engine instance on the thread's ActionContext; its instance
        // supplies the title, ids, type code and mobile flag.
        ActionModel actionModel = ActionContext.getActionModel(taskEntity.getProcessInstanceId());
        BpmInstance instance = actionModel.getBpmInstance();

        BpmTask task = new BpmTask();
        // Reusing the engine task id lets completion find this row by the engine task's id.
        task.setId(taskEntity.getId());
        task.setActTaskId(taskEntity.getId());
        task.setActExecutionId(taskEntity.getExecutionId());
        task.setName(taskEntity.getName());
        task.setNodeKey(taskEntity.getTaskDefinitionKey());
        task.setTitle(instance.getTitle());
        task.setInstId(instance.getId());
        task.setDefId(instance.getDefId());
        task.setTypeCode(instance.getTypeCode());
        task.setSupportMobile(instance.getSupportMobile());
        task.setTaskType(TaskType.USER_TASK.getKey());
        task.setStatus(TaskStatus.NORMAL.getKey());
        task.setPriority(taskEntity.getPriority());
        task.setSuspensionState(0);
        // An empty string, not null, marks a task with no parent task.
        task.setParentId("");
        task.setCreateBy(UserContextUtils.getUserId());
        task.setCreateTime(new Date());

        // A separate task model carries the new task, so the candidate rule and the plugins see
        // this task and node. The outer action model only gains the new stack row.
        TaskActionModel taskModel = new TaskActionModel(actionModel.getActionName(), task, instance, actionModel.getBpmProcessDef());
        taskModel.setBizDataMap(actionModel.getBizDataMap());
        taskModel.setVariableScope(taskEntity.getExecution());

        // 候选人：动作指定的优先，其次为节点配置的人员规则
        List<SysIdentity> identities = bpmProcessSupportService.getCandidates(taskModel.getNodeDef(), actionModel);
        if (CollUtil.isEmpty(identities)) {
            // The rule is resolved against the task model, whereas getCandidates receives the
            // outer model so it can check that model's own task for a back node.
            identities = bpmProcessSupportService.getOptionalCandidates(taskModel.getNodeDef(), taskModel);
        }
        if (CollUtil.isEmpty(identities)) {
            // Having no candidate at all aborts task creation with a business error that names the
            // task.
            throw new BusinessException(BpmStatusCode.NO_TASK_USER.formatDefaultMessage(task.getName()));
        }
        task.setAssigneeNames(IdentityUtil.getAssignNames(identities));
        // The task, links and opinion are written before the stack row and the plugins, so the
        // plugins can already query them.
        bpmTaskManager.create(task);
        bpmTaskIdentitylinkManager.createIdentityLink(task, identities);
        // Each task starts with one opinion in awaiting-check status, which completion later
        // finishes.
        bpmTaskOpinionManager.create(bpmTaskOpinionManager.genOpinion(task, identities, null, OpinionStatus.AWAITING_CHECK.getKey(), null));
        // The new row becomes the action's current stack, so the next task created by the same
        // action is chained to it as its parent.
        actionModel.setTaskStack(bpmTaskStackManager.createStackByTask(task, actionModel.getTaskStack(), actionModel.getActionName()));

        taskModel.setTaskStack(actionModel.getTaskStack());
        taskModel.setTaskIdentityList(identities);
        // TASK_CREATE runs before TASK_CREATED, and both see the identities just stored.
        bpmPluginExecutor.execute(PluginEvent.TASK_CREATE, taskModel);
        bpmPluginExecutor.execute(PluginEvent.TASK_CREATED, taskModel);
    }

    private void taskCompleted(BpmTask task, ExecutionEntity execution) {
        // A task with no BPM row is ignored.
        if (task == null) {
            return;
        }
        ActionModel actionModel = ActionContext.getActionModel(execution.getProcessInstanceId());
        // The outer model is reused when it already holds this very task. Otherwise a fresh task
        // model is built from the outer model's action name, instance and definition.
        TaskActionModel taskModel = actionModel instanceof TaskActionModel && ((TaskActionModel) actionModel).getBpmTask() != null
                && task.getId().equals(((TaskActionModel) actionModel).getBpmTask().getId())
                ? (TaskActionModel) actionModel : new TaskActionModel(actionModel.getActionName(), task, actionModel.getBpmInstance(), actionModel.getBpmProcessDef());
        taskModel.setVariableScope(execution);
        // The opinion always comes from the outer model, so both branches carry the text the
        // action submitted.
        taskModel.setOpinion(actionModel.getOpinion());

        AbsActionHandler<?> actionHandler = ActionHandlerRegistry.getActionHandler(taskModel.getActionName());
        // An action name with no registered handler records the UNDEFINED status.
        OpinionStatus opinionStatus = actionHandler == null ? OpinionStatus.UNDEFINED : actionHandler.getOpinionStatus();
        BpmTaskOpinion opinion = bpmTaskOpinionManager.getByTaskId(task.getId());
        // A missing opinion is tolerated; the links and the task row are still removed.
        if (opinion != null) {
            bpmTaskOpinionManager.finishOpinion(opinion, taskModel.getOpinion(), opinionStatus.getKey());
        }
        bpmTaskIdentitylinkManager.removeByTaskId(task.getId());
        // This listener deletes the task row and its links but leaves the opinion and stack rows
        // in place.
        bpmTaskManager.removeById(task.getId());

        // The plugins run after the removal, so within this transaction the task row is already
        // gone when they look it up by id.
        bpmPluginExecutor.execute(PluginEvent.TASK_COMPLETED, taskModel);
    }
}

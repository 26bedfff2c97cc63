/*
 * Approve action for user tasks: before the inherited completion it runs the plugin hook and hands
 * the task to handleNotActTask with a recycle opinion status, and it shows its button only for a
 * fixed set of task types. Subclasses change the reported action by overriding resolveActionType.
 */
package com.vellalin.bpm.engine.action.handler.task;

import com.vellalin.bpm.api.IActionType;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.OpinionStatus;
import com.vellalin.bpm.api.enums.TaskType;
import com.vellalin.bpm.core.dto.HandleButtonDTO;
import com.vellalin.bpm.core.entity.BpmTask;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.model.TaskActionModel;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * @Description 同意动作
 */
@Component("taskAgreeActionHandler")
public class TaskAgreeActionHandler extends AbstractTaskActionHandler {

    /**
     * Task types for which the button is shown: user task, agent and sign source.
     */
    private static final List<String> taskTypes = Arrays.asList(TaskType.USER_TASK.getKey(), TaskType.AGENT.getKey(), TaskType.SIGN_SOURCE.getKey());

    /**
     * The same task is passed as both task arguments, together with the reason text and RECYCLE
     * status.
     */
    @Override
    protected void doActionBefore(ActionCmd<TaskActionModel> actionCmd) {
        executeDoActionPlugin(actionCmd);
        BpmTask task = actionCmd.getActionModel().getBpmTask();
        taskManager.handleNotActTask(actionCmd, task, task, "用户主动回收任务", OpinionStatus.RECYCLE);
    }

    @Override
    protected void doActionAfter(ActionCmd<TaskActionModel> actionCmd) {}

    /**
     * Public so TaskOpposeActionHandler can override it; getActionType delegates here.
     */
    public ActionType resolveActionType() {
        return ActionType.AGREE;
    }

    @Override
    public Boolean isDisplay(HandleButtonDTO handleButtonDTO) {
        return taskTypes.contains(handleButtonDTO.getBpmTask().getTaskType());
    }

    @Override
    public IActionType getActionType() {
        return resolveActionType();
    }
}

/*
 * Handler that only identifies the task-cancelled action: it reports the CANCELLED opinion status
 * and the TASKCANCELLED type, but supports no node type, never shows a button and refuses to run.
 */
package com.vellalin.bpm.engine.action.handler.task;

import com.vellalin.bpm.api.IActionType;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.OpinionStatus;
import com.vellalin.bpm.core.dto.HandleButtonDTO;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.handler.AbsActionHandler;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import org.springframework.stereotype.Component;

/**
 * @Description 取消任务动作
 */
@Component("taskCancelledActionHandler")
public class TaskCancelledActionHandler extends AbsActionHandler<ActionModel> {

    @Override
    public Boolean isSupport(NodeType nodeType) {
        return Boolean.FALSE;
    }

    @Override
    public Boolean isDisplay(HandleButtonDTO handleButtonDTO) {
        return Boolean.FALSE;
    }

    @Override
    public OpinionStatus getOpinionStatus() {
        return OpinionStatus.CANCELLED;
    }

    @Override
    public IActionType getActionType() {
        return ActionType.TASKCANCELLED;
    }

    @Override
    protected void doActionBefore(ActionCmd<ActionModel> actionCmd) {}

    @Override
    protected void doActionAfter(ActionCmd<ActionModel> actionCmd) {}

    @Override
    protected void doAction(ActionCmd<ActionModel> actionCmd) {}

    /**
     * Returns null because no model is built for this action.
     */
    @Override
    protected ActionModel prepareActionModel(ActionCmd<ActionModel> cmd) {
        return null;
    }

    /**
     * Every call to execute throws UnsupportedOperationException, so the empty hooks above are
     * never reached through this method.
     */
    @Override
    public void execute(ActionCmd<ActionModel> actionCmd) {
        throw new UnsupportedOperationException();
    }
}

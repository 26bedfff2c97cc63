/*
 * Recycle action that completes the task directly: execute prepares data, pushes the command onto
 * ActionContext and runs the inherited doAction, skipping the empty before and after hooks. It is
 * offered on no node type.
 */
package com.vellalin.bpm.engine.action.handler.task;

import com.vellalin.bpm.api.IActionType;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.ActionContext;
import com.vellalin.bpm.engine.action.model.TaskActionModel;
import com.vellalin.bpm.engine.activiti.flow.DestinationFlowList;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description 取回
 */
@Component
public class TaskRecycleActionHandler extends AbstractTaskActionHandler {

    @Override
    protected void doActionBefore(ActionCmd<TaskActionModel> actionCmd) {

    }

    @Override
    protected void doActionAfter(ActionCmd<TaskActionModel> actionCmd) {

    }


    /**
     * Runs in one transaction that rolls back on any Exception, including checked ones.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void execute(ActionCmd<TaskActionModel> actionCmd) {
        prepareActionDatas(actionCmd);
        // The context depth is recorded before the push so popTo in finally restores it even if
        // doAction throws, removing every entry pushed during the call.
        int depth = ActionContext.size();
        ActionContext.setActionModel(actionCmd);
        TaskActionModel model =  actionCmd.getActionModel();
        // A null destination is replaced with the empty flow list before the task is completed.
        if (model.getDestination() == null) {
            model.setDestination(DestinationFlowList.EMPTY_FLOWS);
        }
        try {
            doAction(actionCmd);
        } finally {
            ActionContext.popTo(depth);
        }
    }

    public ActionType resolveActionType() {
        return ActionType.RECYCLE;
    }

    @Override
    public Boolean isSupport(NodeType nodeType) {
        return Boolean.FALSE;
    }

    @Override
    public IActionType getActionType() {
        return resolveActionType();
    }
}

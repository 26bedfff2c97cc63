/*
 * Print action handler: it reports the PRINT action type and is offered on non-start nodes, but
 * executing it always fails with BPM_NODE_NOT_SUPPORT_ACTION, and its hooks do nothing.
 */
package com.vellalin.bpm.engine.action.handler.instance;

import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.bpm.api.IActionType;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.BpmStatusCode;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.model.repostory.node.NodeType;

import org.springframework.stereotype.Component;

@Component
public class InstancePrintActionHandler extends AbstractInstanceActionHandler {

    @Override
    public void execute(ActionCmd<ActionModel> actionCmd) {
        throw new BusinessException(BpmStatusCode.BPM_NODE_NOT_SUPPORT_ACTION.formatDefaultMessage("打印动作不支持，请求后台"));
    }

    @Override
    protected void doAction(ActionCmd<ActionModel> actionCmd) {

    }

    @Override
    protected void doActionBefore(ActionCmd<ActionModel> actionCmd) {

    }

    @Override
    protected void doActionAfter(ActionCmd<ActionModel> actionCmd) {

    }

    @Override
    public Boolean isSupport(NodeType nodeType) {
        // equals is called on the START constant, so a null node type compares unequal and is
        // supported, as is every type other than START.
        return !NodeType.START.equals(nodeType);
    }
    public ActionType getPrintType() {
        return ActionType.PRINT;
    }
    @Override
    public IActionType getActionType() {
        return this.getPrintType();
    }
}

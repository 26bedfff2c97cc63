/*
 * Flow-image action handler: it reports the FLOWIMAGE action type and accepts every node type, but
 * running it always fails with BPM_NODE_NOT_SUPPORT_ACTION, and its hooks are empty.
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
public class InstanceImageActionHandler extends AbstractInstanceActionHandler {

    @Override
    public void execute(ActionCmd<ActionModel> actionCmd) {
        // The handler performs no work itself; any call to execute ends here with the
        // not-supported error, whatever the command holds.
        throw new BusinessException(BpmStatusCode.BPM_NODE_NOT_SUPPORT_ACTION.formatDefaultMessage("流程图动作不支持，请求后台"));
    }

    @Override
    protected void doActionBefore(ActionCmd<ActionModel> actionCmd) {
    }

    @Override
    protected void doActionAfter(ActionCmd<ActionModel> actionCmd) {
    }
    public ActionType getFlowImageType(){
        return ActionType.FLOWIMAGE;
    }

    @Override
    public Boolean isSupport(NodeType nodeType) {
        // Accepts every node type, null included.
        return true;
    }

    @Override
    protected void doAction(ActionCmd<ActionModel> actionCmd) {
    }

    @Override
    public IActionType getActionType() {
        return this.getFlowImageType();
    }
}

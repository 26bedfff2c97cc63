/*
 * Starts a process instance. It reuses the draft handler's model preparation, but doAction sets
 * the instance to RUNNING and starts the engine process from the definition's actDefId, using the
 * instance's bizId and the command's preset variables. It then records the returned actInstId and
 * persists the instance straight away.
 */
package com.vellalin.bpm.engine.action.handler.instance;

import com.vellalin.bpm.act.api.ActService;
import com.vellalin.bpm.api.IActionType;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.InstanceStatus;
import com.vellalin.bpm.core.entity.BpmInstance;
import com.vellalin.bpm.core.manager.BpmInstanceManager;
import com.vellalin.bpm.core.manager.impl.BpmProcessDefManagerImpl;
import com.vellalin.bpm.engine.action.ActionCmd;
import com.vellalin.bpm.engine.action.model.ActionModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("instanceStartActionHandler")
public class InstanceStartActionHandler extends InstanceSaveActionHandler {

    @Autowired
    BpmInstanceManager bpmInstanceManager;
    @Autowired
    ActService actService;
    @Autowired
    BpmProcessDefManagerImpl processDefManager;

    @Override
    public void doAction(ActionCmd<ActionModel> actionCmd) {
        BpmInstance bpmInstance = actionCmd.getActionModel().getBpmInstance();
        bpmInstance.setStatus(InstanceStatus.RUNNING.getKey());
        String actInstId = actService.startProcessInstance(actionCmd.getActionModel().getBpmProcessDef().getBpmDefinition().getActDefId(), bpmInstance.getBizId(), actionCmd.getPresetVariable());
        // actInstId must be set before persistInstance so that the saved instance carries the
        // engine id. Once an instance is saved with it, the inherited preparation rejects that
        // instance with INST_DRAFT_REPETITION.
        bpmInstance.setActInstId(actInstId);
        persistInstance(actionCmd);
    }

    @Override
    protected void doActionAfter(ActionCmd<ActionModel> actionCmd) {
        // 这里由于在执行执行doAction中已经执行了 persistInstance 方法，所以 doActionAfter 这个方法为空
    }

    /**
     * 获取办理类型
     */
    @Override
    public ActionType getDraftType() {
        // Returning START here also makes persistInstance skip title generation, which it performs
        // only for DRAFT.
        return ActionType.START;
    }

    /**
     * 获取动作类型
     */
    @Override
    public IActionType getActionType() {
        return this.getDraftType();
    }

}

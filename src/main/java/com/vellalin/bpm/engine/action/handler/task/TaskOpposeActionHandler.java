/*
 * Oppose action that reuses the whole agree flow and button rule, changing only the reported
 * action type and the opinion status, both to OPPOSE.
 */
package com.vellalin.bpm.engine.action.handler.task;

import com.vellalin.bpm.api.IActionType;
import com.vellalin.bpm.api.enums.ActionType;
import com.vellalin.bpm.api.enums.OpinionStatus;

import org.springframework.stereotype.Component;

/**
 * 反对操作
 */
@Component("taskOpposeActionHandler")
public class TaskOpposeActionHandler extends TaskAgreeActionHandler {

    /**
     * The parent's getActionType also delegates here, so this override alone switches the reported
     * type.
     */
    @Override
    public ActionType resolveActionType() {
        return ActionType.OPPOSE;
    }

    @Override
    public OpinionStatus getOpinionStatus() {
        return OpinionStatus.OPPOSE;
    }

    @Override
    public IActionType getActionType() {
        return resolveActionType();
    }
}

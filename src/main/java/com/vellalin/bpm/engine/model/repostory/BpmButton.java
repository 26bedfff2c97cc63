/*
 * Serializable button description holding a label, the action handler it triggers and an optional
 * display-condition script, which can also be built from an action handler's built-in button.
 */
package com.vellalin.bpm.engine.model.repostory;

import com.vellalin.bpm.engine.action.handler.ActionButton;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 流程按钮
 */
@Data
@NoArgsConstructor
public class BpmButton implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    /**
     * 动作处理器的名字，如 agree
     */
    private String actionName;
    /**
     * 显示条件（Groovy，返回 Boolean）
     */
    private String groovyScript;

    /**
     * A built-in button of an action handler.
     */
    public BpmButton(ActionButton actionButton) {
        // The handler's description becomes the label and its button name becomes the action,
        // while the condition script stays unset.
        this.name = actionButton.getActionBtnDesc();
        this.actionName = actionButton.getActionBtnName();
    }
}

/*
 * Indexes every action handler that Spring supplies by its button name in a static map. Static
 * callers such as the task listener can then look handlers up without injection.
 */
package com.vellalin.bpm.engine.action;

import com.vellalin.bpm.engine.action.handler.AbsActionHandler;
import com.vellalin.bpm.engine.action.model.ActionModel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 动作处理器注册表，按按钮名（{@code getActionBtnName()}）索引所有动作处理器
 */
@Component
public class ActionHandlerRegistry {
    private static final Map<String, AbsActionHandler<? extends ActionModel>> ACTION_HANDLERS = new LinkedHashMap<>();

    public ActionHandlerRegistry(List<AbsActionHandler<? extends ActionModel>> actionHandlers) {
        // Clearing first makes a second construction replace the map rather than merge into it.
        // Handlers with the same button name overwrite each other, and the last one in the list
        // wins.
        ACTION_HANDLERS.clear();
        actionHandlers.forEach(handler -> ACTION_HANDLERS.put(handler.getActionBtnName(), handler));
    }

    public static <T extends ActionModel> AbsActionHandler<T> getActionHandler(String actionName) {
        // Unchecked cast to the caller's type; returns null for an unknown action name.
        return (AbsActionHandler<T>) ACTION_HANDLERS.get(actionName);
    }

    public static Map<String, AbsActionHandler<? extends ActionModel>> getActionHandlers() {
        return Collections.unmodifiableMap(ACTION_HANDLERS);
    }
}

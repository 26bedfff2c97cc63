/*
 * Keeps a per-thread stack of action commands, so that engine listeners running inside Activiti
 * calls can find the action that triggered them. Handlers push a command on entry and pop back to
 * a saved depth on exit. The top is the innermost action and the bottom is the first one
 * submitted. The ThreadLocal is removed through the cleanup hook registered when the class loads.
 */
package com.vellalin.bpm.engine.action;

import com.vellalin.base.common.utils.CastUtils;
import com.vellalin.base.common.utils.ContextCleanUtils;
import com.vellalin.bpm.engine.action.model.ActionModel;
import com.vellalin.bpm.engine.action.model.TaskActionModel;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 当前线程的动作命令栈
 */
public class ActionContext {
    /**
     * withInitial gives each thread its own empty ArrayDeque on first access, so get() never
     * returns null.
     */
    private static final ThreadLocal<Deque<ActionCmd<?>>> CMD_STACK = ThreadLocal.withInitial(ArrayDeque::new);

    static {
        ContextCleanUtils.register(ActionContext::cleanTread);
    }

    private ActionContext() {
    }

    public static void setActionModel(ActionCmd<?> actionCmd) {
        CMD_STACK.get().push(actionCmd);
    }

    public static void setTaskActionModel(TaskActionModel taskActionModel) {
        setActionModel(taskActionModel.createActionCmd());
    }

    /**
     * 栈顶命令的模型
     */
    public static ActionModel getActionModel() {
        ActionCmd<?> actionCmd = CMD_STACK.get().peek();
        return actionCmd == null ? null : actionCmd.getActionModel();
    }

    /**
     * 离栈顶最近、实例为该 Activiti 实例的模型
     */
    public static ActionModel getActionModel(String actInstId) {
        // push adds at the head and iteration runs from head to tail, so this scans from newest to
        // oldest and returns the innermost match.
        for (ActionCmd<?> actionCmd : CMD_STACK.get()) {
            ActionModel actionModel = actionCmd.getActionModel();
            if (actionModel != null && actionModel.getBpmInstance() != null && actInstId.equals(actionModel.getBpmInstance().getActInstId())) {
                return actionModel;
            }
        }
        return null;
    }

    public static ActionModel popActionModel() {
        ActionCmd<?> actionCmd = CMD_STACK.get().poll();
        return actionCmd == null ? null : actionCmd.getActionModel();
    }

    /**
     * 最先提交（栈底）的命令
     */
    public static <T extends ActionModel> ActionCmd<T> submitActionCmd() {
        // Because push adds at the head, peekLast returns the tail, which is the oldest command;
        // it is null on an empty stack.
        return CastUtils.cast(CMD_STACK.get().peekLast());
    }

    /**
     * 出栈至给定深度
     */
    public static void popTo(int depth) {
        // A depth at or above the current size pops nothing.
        while (size() > depth) {
            popActionModel();
        }
    }

    public static int size() {
        return CMD_STACK.get().size();
    }

    public static void cleanTread() {
        CMD_STACK.remove();
    }
}

package com.vellalin.base.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the platform's thread messages: progress messages collected by the current thread.
 */
public final class ThreadMsgUtil {

    private static final ThreadLocal<List<String>> MSGS = ThreadLocal.withInitial(ArrayList::new);

    private ThreadMsgUtil() {
    }

    public static void addMsg(String msg) {
        MSGS.get().add(msg);
    }

    public static List<String> getMsg() {
        return new ArrayList<>(MSGS.get());
    }

    public static void clean() {
        MSGS.remove();
    }
}

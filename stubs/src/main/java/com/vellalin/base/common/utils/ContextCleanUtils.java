package com.vellalin.base.common.utils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement for the platform's context cleaner: clears the thread contexts, plus any registered cleaner.
 */
public final class ContextCleanUtils {

    private static final List<Runnable> CLEANERS = new CopyOnWriteArrayList<>(Arrays.<Runnable>asList(
            UserContextUtils::clear, ThreadMapUtil::remove, ThreadMsgUtil::clean));

    private ContextCleanUtils() {
    }

    public static void register(Runnable cleaner) {
        CLEANERS.add(cleaner);
    }

    public static void executeAll() {
        CLEANERS.forEach(Runnable::run);
    }
}

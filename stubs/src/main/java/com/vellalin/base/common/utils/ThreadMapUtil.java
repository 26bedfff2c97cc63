package com.vellalin.base.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Replacement for the platform's thread map: values kept for the current thread.
 */
public final class ThreadMapUtil {

    private static final ThreadLocal<Map<String, Object>> MAP = ThreadLocal.withInitial(HashMap::new);

    private ThreadMapUtil() {
    }

    public static void put(String key, Object value) {
        MAP.get().put(key, value);
    }

    public static Object get(String key) {
        return MAP.get().get(key);
    }

    public static Object remove(String key) {
        return MAP.get().remove(key);
    }

    /**
     * Clears every value of this thread.
     */
    public static void remove() {
        MAP.remove();
    }
}

package com.vellalin.base.common.utils;

/**
 * Replacement for the platform's unchecked cast helper.
 */
public final class CastUtils {

    private CastUtils() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object object) {
        return (T) object;
    }
}

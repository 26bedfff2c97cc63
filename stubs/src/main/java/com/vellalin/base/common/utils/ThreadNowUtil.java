package com.vellalin.base.common.utils;

import java.util.Date;

/**
 * Replacement for the platform's clock helper.
 */
public final class ThreadNowUtil {

    private ThreadNowUtil() {
    }

    public static Date getNow() {
        return new Date();
    }
}

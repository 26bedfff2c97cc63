package com.vellalin.base.common.utils;

import cn.hutool.core.util.IdUtil;

/**
 * Replacement for the platform's id generator: Hutool snowflake ids as strings.
 */
public final class IdGeneratorUtils {

    private IdGeneratorUtils() {
    }

    public static String nextId() {
        return IdUtil.getSnowflakeNextIdStr();
    }
}

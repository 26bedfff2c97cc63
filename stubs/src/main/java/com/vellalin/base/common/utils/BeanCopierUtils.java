package com.vellalin.base.common.utils;

import cn.hutool.core.bean.BeanUtil;

/**
 * Replacement for the platform's bean copier: property copies with Hutool BeanUtil.
 */
public final class BeanCopierUtils {

    private BeanCopierUtils() {
    }

    /**
     * A new targetClass bean with the same-named properties of source; null for null.
     */
    public static <T> T transformBean(Object source, Class<T> targetClass) {
        return source == null ? null : BeanUtil.copyProperties(source, targetClass);
    }

    public static void copyProperties(Object source, Object target) {
        BeanUtil.copyProperties(source, target);
    }
}

package com.vellalin.base.common.utils;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Replacement for the platform's toString helper: lists the object's fields.
 */
public final class ToStringUtils {

    private ToStringUtils() {
    }

    public static String toString(Object object) {
        return ReflectionToStringBuilder.toString(object, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}

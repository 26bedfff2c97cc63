package com.vellalin.base.common.property;

import cn.hutool.core.convert.Convert;

/**
 * Replacement for the platform's property contract: a property key with a default value.
 */
public interface IBaseProperty {

    String getKey();

    Object getDefaultValue();

    /**
     * The configured value of this key (see {@link SysPropertyService}), else the default, converted to type.
     */
    default <T> T getPropertyValue(Class<T> type) {
        String value = SysPropertyService.valueOf(getKey());
        return Convert.convert(type, value != null ? value : getDefaultValue());
    }
}

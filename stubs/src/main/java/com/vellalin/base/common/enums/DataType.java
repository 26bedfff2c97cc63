package com.vellalin.base.common.enums;

import cn.hutool.core.convert.Convert;

import java.util.Date;

/**
 * Replacement for the platform's variable data types: converts a configured value to its type.
 */
public enum DataType {

    STRING("string", String.class),
    INT("int", Integer.class),
    LONG("long", Long.class),
    DOUBLE("double", Double.class),
    BOOLEAN("boolean", Boolean.class),
    DATE("date", Date.class);

    private final String key;
    private final Class<?> javaType;

    DataType(String key, Class<?> javaType) {
        this.key = key;
        this.javaType = javaType;
    }

    public String getKey() {
        return key;
    }

    /**
     * Converts value to the type named by key (case ignored); an unknown type keeps the value as it is.
     */
    public static Object parseValueByType(String type, Object value) {
        if (value == null) {
            return null;
        }
        for (DataType dataType : values()) {
            if (dataType.key.equalsIgnoreCase(type)) {
                return Convert.convert(dataType.javaType, value);
            }
        }
        return value;
    }
}

package com.vellalin.base.common.enums;

/**
 * Replacement for the platform's keyed-enum contract.
 */
public interface IEnumEqual {

    String getKey();

    default boolean equalsWithKey(String key) {
        return getKey().equals(key);
    }
}

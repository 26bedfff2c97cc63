/*
 * Logical relation that joins one person rule to the others: or, and, or exclude. fromKey turns a
 * stored key, in any letter case, back into a constant.
 */
package com.vellalin.bpm.api.enums;

/**
 * 人员规则之间的逻辑关系
 */
public enum LogicType {

    OR("or", "或"),
    AND("and", "与"),
    EXCLUDE("exclude", "排除");

    private final String key;
    private final String desc;

    LogicType(String key, String desc) {
        this.key = key;
        this.desc = desc;
    }

    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Matching ignores case; an unknown key gives null.
     */
    public static LogicType fromKey(String key) {
        for (LogicType c : values()) {
            if (c.key.equalsIgnoreCase(key)) {
                return c;
            }
        }
        return null;
    }
}

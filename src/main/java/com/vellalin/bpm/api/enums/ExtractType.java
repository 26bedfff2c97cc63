/*
 * Tells whether a user group in a person rule is kept as a group or expanded to its users; fromKey
 * maps a stored key back to a constant.
 */
package com.vellalin.bpm.api.enums;

/**
 * 人员抽取方式：用户组是否展开为用户
 */
public enum ExtractType {

    EXACT_NOEXACT("noExact", "不抽取"),
    EXACT_EXACT_USER("exactUser", "抽取为用户");

    private final String key;
    private final String desc;

    ExtractType(String key, String desc) {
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
    public static ExtractType fromKey(String key) {
        for (ExtractType c : values()) {
            // A null key matches nothing, because equalsIgnoreCase returns false for null.
            if (c.key.equalsIgnoreCase(key)) {
                return c;
            }
        }
        return null;
    }
}

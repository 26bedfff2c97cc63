package com.vellalin.org.api.enums;

/**
 * Replacement for the platform's group types.
 */
public enum GroupType {

    ORG("org"),
    ROLE("role"),
    POST("post");

    private final String type;

    GroupType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The group type with this type key, or null.
     */
    public static GroupType fromType(String type) {
        for (GroupType groupType : values()) {
            if (groupType.type.equals(type)) {
                return groupType;
            }
        }
        return null;
    }
}

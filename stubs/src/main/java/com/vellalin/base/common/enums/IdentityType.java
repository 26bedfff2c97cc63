package com.vellalin.base.common.enums;

/**
 * Replacement for the platform's identity types: a user, or a group of one of the group types.
 */
public enum IdentityType {

    USER("user"),
    ORG("org"),
    ROLE("role"),
    POST("post");

    private final String key;

    IdentityType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}

/*
 * Lifecycle states of a process instance, each pairing a camel-case key kept as data with a label
 * for display.
 */
package com.vellalin.bpm.api.enums;

/**
 * 流程实例状态
 */
public enum InstanceStatus {

    DRAFT("draft", "草稿"),
    RUNNING("running", "运行中"),
    COMPLETED("completed", "已完成"),
    MANUAL_END("manualEnd", "人工终止"),
    REVOKE_END("revokeEnd", "撤销终止");

    private final String key;
    private final String value;

    InstanceStatus(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}

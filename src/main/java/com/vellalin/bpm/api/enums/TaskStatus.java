/*
 * Task states, normal or designate, each carrying a stored key and a display label.
 */
package com.vellalin.bpm.api.enums;

/**
 * 任务状态
 */
public enum TaskStatus {

    NORMAL("normal", "普通"),
    DESIGNATE("designate", "指派");

    private final String key;
    private final String value;

    TaskStatus(String key, String value) {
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

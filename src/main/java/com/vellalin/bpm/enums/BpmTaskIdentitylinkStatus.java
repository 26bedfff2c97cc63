/*
 * Status of a task candidate link, normal or locked, each with a stored key and a Chinese label.
 */
package com.vellalin.bpm.enums;

/**
 * 任务候选人关联状态
 */
public enum BpmTaskIdentitylinkStatus {

    DEFAULT("default", "正常"),
    LOCK("lock", "锁定");

    private final String key;
    private final String value;

    BpmTaskIdentitylinkStatus(String key, String value) {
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

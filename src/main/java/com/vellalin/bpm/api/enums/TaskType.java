/*
 * Kinds of task (user, agent, sign source or service), each with a camel-case key and a display
 * label.
 */
package com.vellalin.bpm.api.enums;

/**
 * 任务类型
 */
public enum TaskType {

    USER_TASK("userTask", "用户任务"),
    AGENT("agent", "代理任务"),
    SIGN_SOURCE("signSource", "会签源任务"),
    SERVICE_TASK("serviceTask", "服务任务");

    private final String key;
    private final String value;

    TaskType(String key, String value) {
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

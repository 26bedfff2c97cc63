/*
 * Events at which plugins can run: instance start, completion and manual end, plus task creation
 * before and after and task completion. fromKey finds an event by key, ignoring case.
 */
package com.vellalin.bpm.api.plugin.enums;

/**
 * 插件事件
 */
public enum PluginEvent {

    PROCESS_STARTED("processStart", "流程启动"),
    PROCESS_COMPLETED("processEnd", "流程结束"),
    PROCESS_MANUALEND("manualEnd", "人工终止"),
    TASK_CREATE("taskCreate", "任务创建"),
    TASK_CREATED("taskCreated", "任务创建后"),
    TASK_COMPLETED("taskComplete", "任务完成");

    private final String key;
    private final String value;

    PluginEvent(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching ignores case; an unknown key gives null.
     */
    public static PluginEvent fromKey(String key) {
        for (PluginEvent c : values()) {
            // Null matches nothing here, so fromKey(null) returns null.
            if (c.key.equalsIgnoreCase(key)) {
                return c;
            }
        }
        return null;
    }
}

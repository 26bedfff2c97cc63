/*
 * Task skip types; the only one declared is NO_SKIP, with its key and display label.
 */
package com.vellalin.bpm.api.enums;

/**
 * 任务跳过类型
 */
public enum TaskSkipType {

    NO_SKIP("noSkip", "不跳过");

    private final String key;
    private final String value;

    TaskSkipType(String key, String value) {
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

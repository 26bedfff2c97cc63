/*
 * Form kinds, online or URL; equalsWithValue compares case-sensitively, so "URL" does not match
 * URL.
 */
package com.vellalin.bpm.api.enums;

/**
 * 表单类型：在线表单或 URL 表单
 */
public enum FormType {

    INNER("inner"),
    URL("url");

    private final String value;

    FormType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public boolean equalsWithValue(String value) {
        return this.value.equals(value);
    }
}

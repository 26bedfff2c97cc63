/*
 * Kinds of client a form is shown on, each with a lowercase value; GetBpmInstanceDataDTO turns its
 * formClient string into one through fromValue.
 */
package com.vellalin.bpm.api.enums;

/**
 * 表单终端类型
 */
public enum FormClient {

    PC("pc"),
    Mobile("mobile");

    private final String value;

    FormClient(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Matching ignores case; an unknown or null value gives null.
     */
    public static FormClient fromValue(String value) {
        for (FormClient c : values()) {
            if (c.value.equalsIgnoreCase(value)) {
                return c;
            }
        }
        return null;
    }
}

/*
 * Approval opinion states, each with a snake-case key and a display label; getKeyName gives the
 * camel-case form, and equalsWithKey compares keys exactly.
 */
package com.vellalin.bpm.api.enums;

import cn.hutool.core.util.StrUtil;

/**
 * 审批意见状态
 * <p>ActionButton matches a key inside the button name in declaration order, so the order matters.</p>
 */
public enum OpinionStatus {

    AWAITING_CHECK("awaiting_check", "待审批"),
    AGREE("agree", "同意"),
    OPPOSE("oppose", "反对"),
    RECYCLE("recycle", "回收"),
    CANCELLED("cancelled", "取消"),
    MANUAL_END("manual_end", "人工终止"),
    REVOKER("revoker", "撤销"),
    SUCCESS("success", "执行成功"),
    FAILED("failed", "执行失败"),
    START("start", "提交"),
    END("end", "结束"),
    UNDEFINED("undefined", "未定义");

    private final String key;
    private final String value;

    OpinionStatus(String key, String value) {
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
     * The key in camel case, e.g. "manual_end" gives "manualEnd", as stored for a stack's action name.
     */
    public String getKeyName() {
        return StrUtil.toCamelCase(key);
    }

    public boolean equalsWithKey(String key) {
        // Exact and case-sensitive, so "AGREE" or the camel-case "manualEnd" do not match; null
        // gives false.
        return this.key.equals(key);
    }
}

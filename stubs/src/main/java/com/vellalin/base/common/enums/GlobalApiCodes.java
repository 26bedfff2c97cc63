package com.vellalin.base.common.enums;

import com.vellalin.base.common.codes.IBaseCode;

/**
 * Replacement for the platform's global API codes.
 */
public enum GlobalApiCodes implements IBaseCode {

    SUCCESS("200", "成功"),
    PARAMETER_INVALID("400", "参数不合法：{}"),
    NO_LOGIN_USER("401", "当前用户未登录"),
    SYSTEM_ERROR("500", "系统异常：{}");

    private final String code;
    private final String message;

    GlobalApiCodes(String code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}

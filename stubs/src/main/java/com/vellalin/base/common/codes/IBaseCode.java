package com.vellalin.base.common.codes;

import cn.hutool.core.util.StrUtil;

/**
 * Replacement for the platform's status code contract: a code and a message template whose {} are filled in order.
 */
public interface IBaseCode {

    String getCode();

    String getMessage();

    /**
     * Fills the {} of this message in order; the code stays.
     */
    default IBaseCode formatDefaultMessage(Object... args) {
        return of(getCode(), StrUtil.format(getMessage(), args));
    }

    /**
     * Uses the given template (filled by StrUtil.format) as the message; the code stays.
     */
    default IBaseCode formatHutoolMessage(String template, Object... args) {
        return of(getCode(), StrUtil.format(template, args));
    }

    static IBaseCode of(String code, String message) {
        return new IBaseCode() {
            @Override
            public String getCode() {
                return code;
            }

            @Override
            public String getMessage() {
                return message;
            }

            @Override
            public String toString() {
                return code + ": " + message;
            }
        };
    }
}

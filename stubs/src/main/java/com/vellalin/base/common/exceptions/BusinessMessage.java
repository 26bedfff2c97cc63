package com.vellalin.base.common.exceptions;

import com.vellalin.base.common.codes.IBaseCode;

/**
 * Replacement for the platform's business message: a BusinessException whose message is meant for the user.
 */
public class BusinessMessage extends BusinessException {

    public BusinessMessage(String message) {
        super(message);
    }

    public BusinessMessage(String message, Throwable cause) {
        super(message, cause);
    }

    public BusinessMessage(IBaseCode baseCode) {
        super(baseCode);
    }

    public BusinessMessage(IBaseCode baseCode, Throwable cause) {
        super(baseCode, cause);
    }
}

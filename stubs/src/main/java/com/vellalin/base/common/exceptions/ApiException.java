package com.vellalin.base.common.exceptions;

import com.vellalin.base.common.codes.IBaseCode;

/**
 * Replacement for the platform's API exception: a BusinessException raised by an API call.
 */
public class ApiException extends BusinessException {

    public ApiException(IBaseCode baseCode) {
        super(baseCode);
    }
}

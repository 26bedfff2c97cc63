package com.vellalin.base.common.exceptions;

import com.vellalin.base.common.codes.IBaseCode;
import com.vellalin.base.common.enums.GlobalApiCodes;

/**
 * Replacement for the platform's business exception: carries an {@link IBaseCode}.
 */
public class BusinessException extends RuntimeException {

    private final IBaseCode baseCode;

    public BusinessException(String message) {
        this(message, null);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
        this.baseCode = IBaseCode.of(GlobalApiCodes.SYSTEM_ERROR.getCode(), message);
    }

    public BusinessException(IBaseCode baseCode) {
        this(baseCode, null);
    }

    public BusinessException(IBaseCode baseCode, Throwable cause) {
        super(baseCode.getMessage(), cause);
        this.baseCode = baseCode;
    }

    public IBaseCode getBaseCode() {
        return baseCode;
    }

    /**
     * Throws a BusinessException with the code.
     */
    public static void te(IBaseCode baseCode) {
        throw new BusinessException(baseCode);
    }

    public static void te(String message) {
        throw new BusinessException(message);
    }
}

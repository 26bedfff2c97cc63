package com.vellalin.base.web.controller;

import cn.hutool.core.exceptions.ExceptionUtil;
import com.vellalin.base.api.vo.ApiResponse;
import com.vellalin.base.common.enums.GlobalApiCodes;
import com.vellalin.base.common.exceptions.BusinessException;
import com.vellalin.base.common.exceptions.BusinessMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Replacement for the platform's base controller: errors of its controllers come back as a failed
 * ApiResponse in JSON.
 */
public abstract class AbBaseController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbBaseController.class);

    /**
     * BusinessException, BusinessMessage and ApiException, with their code and message.
     */
    @ExceptionHandler(BusinessException.class)
    @ResponseBody
    public ApiResponse<String> handleBusinessException(BusinessException e) {
        if (e instanceof BusinessMessage) {
            LOGGER.info("{}", e.getMessage());
        } else {
            LOGGER.warn("{}", e.getMessage(), e);
        }
        return ApiResponse.fail(e.getBaseCode().getCode(), e.getMessage());
    }

    /**
     * Any other exception; a BusinessException wrapped inside it (e.g. by the engine) is answered as above.
     */
    @SuppressWarnings("unchecked")
    @ExceptionHandler(Exception.class)
    @ResponseBody
    public ApiResponse<String> handleException(Exception e) {
        BusinessException cause = (BusinessException) ExceptionUtil.getCausedBy(e, BusinessException.class);
        if (cause != null) {
            return handleBusinessException(cause);
        }
        LOGGER.error("{}", e.getMessage(), e);
        return ApiResponse.fail(GlobalApiCodes.SYSTEM_ERROR.getCode(), GlobalApiCodes.SYSTEM_ERROR.formatDefaultMessage(e.getMessage()).getMessage());
    }
}

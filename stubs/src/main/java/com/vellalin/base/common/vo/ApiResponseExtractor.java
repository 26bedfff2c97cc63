package com.vellalin.base.common.vo;

import com.vellalin.base.api.vo.ApiResponse;
import com.vellalin.base.common.codes.IBaseCode;
import com.vellalin.base.common.enums.GlobalApiCodes;
import com.vellalin.base.common.exceptions.BusinessException;

import java.util.Optional;

/**
 * Replacement for the platform's response reader: checks a (remote) ApiResponse and hands out its data.
 */
public final class ApiResponseExtractor<T> {

    private final ApiResponse<T> response;

    private ApiResponseExtractor(ApiResponse<T> response) {
        this.response = response;
    }

    public static <T> ApiResponseExtractor<T> of(ApiResponse<T> response) {
        return new ApiResponseExtractor<>(response);
    }

    /**
     * Throws a BusinessException with the response's code and message unless the response is ok.
     */
    public ApiResponseExtractor<T> assertSuccess() {
        if (response == null) {
            throw new BusinessException(GlobalApiCodes.SYSTEM_ERROR.formatDefaultMessage("响应为空"));
        }
        if (!response.isOk()) {
            throw new BusinessException(IBaseCode.of(response.getCode(), response.getMsg()));
        }
        return this;
    }

    public Optional<T> getDataOptional() {
        return response == null ? Optional.empty() : Optional.ofNullable(response.getData());
    }
}

package com.vellalin.base.api.vo;

import com.vellalin.base.api.dto.PageListDTO;
import com.vellalin.base.common.enums.GlobalApiCodes;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Replacement for the platform's REST response body: ok flag, code, message and data.
 */
@Data
@NoArgsConstructor
public class ApiResponse<T> {

    private boolean isOk = true;

    private String code = GlobalApiCodes.SUCCESS.getCode();

    private String msg = GlobalApiCodes.SUCCESS.getMessage();

    private T data;

    public static ApiResponse<String> success() {
        return new ApiResponse<>();
    }

    public static <T> ApiResponse<T> success(T data) {
        ApiResponse<T> response = new ApiResponse<>();
        response.setData(data);
        return response;
    }

    public static <T> ApiResponse<PageListVO<T>> success(PageListDTO<T> page) {
        return success(new PageListVO<>(page));
    }

    public static <T> ApiResponse<T> fail(String code, String msg) {
        ApiResponse<T> response = new ApiResponse<>();
        response.setOk(false);
        response.setCode(code);
        response.setMsg(msg);
        return response;
    }

    public ApiResponse<T> withMessage(String msg) {
        this.msg = msg;
        return this;
    }
}

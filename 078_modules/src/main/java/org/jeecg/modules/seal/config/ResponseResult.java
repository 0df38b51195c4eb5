package org.jeecg.modules.seal.config;

import lombok.Data;
import org.jeecg.common.constant.CommonConstant;

/**
 * The seal routes' answer: a code (200 success), a message and the result.
 */
@Data
public class ResponseResult<T> {
    private int code;
    private String message;
    private T result;

    private ResponseResult(int code, String message, T result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public static <T> ResponseResult<T> getSuccessResult(T result) {
        return new ResponseResult<>(CommonConstant.SC_OK_200, "success", result);
    }

    /** The answer to an insert, update or delete: success when it changed a row. */
    public static ResponseResult<Object> getMysqlRUDResult(Integer rows) {
        return rows != null && rows > 0 ? new ResponseResult<>(CommonConstant.SC_OK_200, "success", rows) : new ResponseResult<>(CommonConstant.SC_INTERNAL_SERVER_ERROR_500, "no row changed", rows);
    }
}

/*
 * Routes build answers through the static factories: the OK family gives success with code 200,
 * the error family gives failure with code 500 or a given code. success and error500 change an
 * existing answer in place and return it, so calls can be chained. Lombok supplies the getters and
 * setters.
 */
package org.jeecg.common.api.vo;

import lombok.Data;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.constant.enums.ResultCode;

import java.io.Serializable;

/**
 * The answer of every route: success flag, message, code, payload and the time it was made.
 */
@Data
public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These defaults apply to a bare new Result(): success is true but the code is 0, not 200;
     * only OK() and success() set 200.
     */
    private boolean success = true;

    private String message = "";

    private Integer code = 0;

    private T result;

    /**
     * Taken once, when the object is made, not when it is sent.
     */
    private long timestamp = System.currentTimeMillis();

    public Result() {
    }

    public Result(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Result<T> success(String message) {
        this.message = message;
        this.code = CommonConstant.SC_OK_200;
        this.success = true;
        return this;
    }

    public Result<T> error500(String message) {
        this.message = message;
        this.code = CommonConstant.SC_INTERNAL_SERVER_ERROR_500;
        this.success = false;
        return this;
    }

    public static <T> Result<T> ok() {
        return OK();
    }

    public static <T> Result<T> ok(String msg) {
        return OK(msg);
    }

    /**
     * With a String argument, ok("x") resolves to ok(String msg), so the text lands in message;
     * use OK(msg, data) to put a String into result.
     */
    public static <T> Result<T> ok(T data) {
        return OK(data);
    }

    public static <T> Result<T> OK() {
        Result<T> r = new Result<>();
        r.setSuccess(true);
        r.setCode(CommonConstant.SC_OK_200);
        return r;
    }

    public static <T> Result<T> OK(String msg) {
        Result<T> r = OK();
        r.setMessage(msg);
        return r;
    }

    public static <T> Result<T> OK(T data) {
        Result<T> r = OK();
        r.setResult(data);
        return r;
    }

    public static <T> Result<T> OK(String msg, T data) {
        Result<T> r = OK(msg);
        r.setResult(data);
        return r;
    }

    /**
     * Unlike the other error factories, this one also fills result.
     */
    public static <T> Result<T> error(String msg, T data) {
        Result<T> r = error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500, msg);
        r.setResult(data);
        return r;
    }

    public static <T> Result<T> error(String msg) {
        return error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500, msg);
    }

    /**
     * Every error factory ends here, so each error answer has success false.
     */
    public static <T> Result<T> error(int code, String msg) {
        Result<T> r = new Result<>(code, msg);
        r.setSuccess(false);
        return r;
    }

    /** An error answer with the code and message of a ResultCode. */
    public static <T> Result<T> error(ResultCode resultCode) {
        return error(resultCode.getCode(), resultCode.getMessage());
    }

    /** Hands on another call's error answer: its code and message. */
    public static <T> Result<T> error(Result<?> other) {
        return error(other.getCode(), other.getMessage());
    }

    /** No right to the action: code 510. */
    public static <T> Result<T> noauth(String msg) {
        return error(CommonConstant.SC_JEECG_NO_AUTHZ, msg);
    }

}

/*
 * Successful answers start from OK(), which sets success and code 200; the lower-case ok methods
 * only forward to it, and the message and payload variants add to what OK() built. Every failing
 * factory ends in error(int, String), which sets code and message through the constructor and then
 * clears success. success(String) and error500(String) change an existing instance and return it,
 * so calls on it can be chained.
 */
package org.jeecg.modules.jmreport.common.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * The answer of the report module's routes: success flag, message, code, payload and the time it
 * was made; the same form as the program's org.jeecg.common.api.vo.Result, under the package
 * the report module's callers import.
 */
@Data
public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int SC_OK_200 = 200;
    private static final int SC_INTERNAL_SERVER_ERROR_500 = 500;
    /** No right to the action. */
    private static final int SC_NO_AUTHZ = 510;

    /**
     * Starts true, so an object from either constructor reads as a success until error(int,
     * String) or error500 clears it.
     */
    private boolean success = true;

    private String message = "";

    /**
     * Stays 0 unless a constructor argument, OK(), success(...) or an error factory sets it.
     */
    private Integer code = 0;

    private T result;

    private long timestamp = System.currentTimeMillis();

    public Result() {
    }

    public Result(Integer code, String message) {
        this.code = code;
        this.message = message;
    }

    public Result<T> success(String message) {
        this.message = message;
        this.code = SC_OK_200;
        this.success = true;
        return this;
    }

    public Result<T> error500(String message) {
        this.message = message;
        this.code = SC_INTERNAL_SERVER_ERROR_500;
        this.success = false;
        return this;
    }

    public static <T> Result<T> ok() {
        return OK();
    }

    /**
     * A String argument picks this overload over ok(T) as the more specific one, so the text
     * becomes the message; OK(String, T) is the way to send text as payload.
     */
    public static <T> Result<T> ok(String msg) {
        return OK(msg);
    }

    public static <T> Result<T> ok(T data) {
        return OK(data);
    }

    public static <T> Result<T> OK() {
        Result<T> r = new Result<>();
        r.setSuccess(true);
        r.setCode(SC_OK_200);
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

    public static <T> Result<T> error(String msg, T data) {
        Result<T> r = error(SC_INTERNAL_SERVER_ERROR_500, msg);
        r.setResult(data);
        return r;
    }

    public static <T> Result<T> error(String msg) {
        return error(SC_INTERNAL_SERVER_ERROR_500, msg);
    }

    public static <T> Result<T> error(int code, String msg) {
        Result<T> r = new Result<>(code, msg);
        r.setSuccess(false);
        return r;
    }

    public static <T> Result<T> noauth(String msg) {
        return error(SC_NO_AUTHZ, msg);
    }
}

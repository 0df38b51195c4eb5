/*
 * Builds success and error answers whose static methods return this subclass, so callers keep the
 * module's type. The success forms start from OK() or OK(msg) and then set the data. The error
 * forms start from error(msg) and may then replace the code.
 */
package org.jeecg.modules.drag.config.common;

/**
 * The answer of the dashboard module's routes: the program's common answer under the module's own
 * name, with the factory methods handing back this type.
 */
public class Result<T> extends org.jeecg.common.api.vo.Result<T> {

    private static final long serialVersionUID = 1L;

    public static <T> Result<T> OK() {
        Result<T> r = new Result<>();
        r.success("");
        return r;
    }

    public static <T> Result<T> OK(String msg) {
        Result<T> r = new Result<>();
        r.success(msg);
        return r;
    }

    /**
     * A String argument picks OK(String msg) as the more specific overload, so OK("done") sets the
     * message and leaves the result unset; use OK(msg, data) to return a string as data.
     */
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

    public static <T> Result<T> ok(T data) {
        return OK(data);
    }

    /**
     * The same overload choice applies here: ok("done") is a message, not data.
     */
    public static <T> Result<T> ok(String msg) {
        return OK(msg);
    }

    public static <T> Result<T> error(String msg) {
        Result<T> r = new Result<>();
        r.error500(msg);
        return r;
    }

    public static <T> Result<T> noauth(String msg) {
        return error(org.jeecg.common.constant.CommonConstant.SC_JEECG_NO_AUTHZ, msg);
    }

    public static <T> Result<T> error(int code, String msg) {
        Result<T> r = error(msg);
        // The code is set after error500, so the given code wins over any code that call set;
        // noauth relies on this with SC_JEECG_NO_AUTHZ.
        r.setCode(code);
        return r;
    }
}

package com.selbelor.common.api.vo;

import org.jeecg.common.constant.CommonConstant;

/**
 * The answer of this module's routes: the program's common answer (success, message, code,
 * result, timestamp) under the module's own name.
 */
public class Result<T> extends org.jeecg.common.api.vo.Result<T> {

    private static final long serialVersionUID = 1L;

    public static <T> Result<T> ok() {
        Result<T> r = new Result<>();
        r.setSuccess(true);
        r.setCode(CommonConstant.SC_OK_200);
        return r;
    }
}

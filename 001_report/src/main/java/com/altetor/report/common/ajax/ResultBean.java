/*
 * Builds the response body for API calls: a numeric code, an optional message, optional data and a
 * total count for paged lists. Static factories fill these fields, and the success ones use code 0
 * (SUCCESS_CODE, the same value as Status.OPEN_SERVICE_SUCCESS). Failure factories take either a
 * caller's code or a Status constant. The class-level NON_NULL setting makes Jackson omit msg,
 * data and length when they are unset, but code is a primitive int and is always written. The map
 * factories build a HashMap with the same keys instead of a ResultBean.
 */
package com.altetor.report.common.ajax;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.altetor.report.enums.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;

/**
 * RESTful 格式数据，返回码替换成返回码格式,添加动态字段
 */
@JsonInclude(JsonInclude.Include.NON_NULL)// 不返回null值
public class ResultBean {
    /**
     * 成功码常量
     */
    public final static int SUCCESS_CODE = 0;

    /**
     * 返回码
     */
    private int code;

    /**
     * 错误信息
     */
    private String msg;

    /**
     * 返回数据
     */
    private Object data;

    /**
     * 返回数据长度，分页用
     */
    private Long length;

    /**
     * Sets the three fields directly; length stays null, so it is left out of the JSON.
     */
    public ResultBean(int resultCode, String msg, Object data) {
        this.code = resultCode;
        this.msg = msg;
        this.data = data;
    }

    public ResultBean() {
        super();
    }

    /**
     * Sets only code and message; data and length stay null and are not serialized.
     */
    public static ResultBean wrapErrorResult(int code, String message) {
        ResultBean r = new ResultBean();
        r.setCode(code);

        r.setMsg(message);
        return r;
    }

    /**
     * Uses -90, the code of Status.OPEN_SERVICE_FAILED, with the caller's message rather than that
     * status text.
     */
    public static ResultBean wrapErrorResultDefault(String message) {
        ResultBean r = new ResultBean();
        r.setCode(Status.OPEN_SERVICE_FAILED.getCode());

        r.setMsg(message);
        return r;
    }

    /**
     * The code comes from Status.OPEN_SERVICE_SUCCESS, which is 0, so the result equals
     * success(data) with no message.
     */
    public static ResultBean wrapSuccessfulResult(Object data) {
        ResultBean result = new ResultBean();
        result.data = data;
        result.code = Status.OPEN_SERVICE_SUCCESS.getCode();
        return result;
    }

    /**
     * Serializes as just {"code":0}, because every other field is null.
     */
    public static ResultBean defaultSuccessResult() {
        ResultBean result = new ResultBean();
        result.code = Status.OPEN_SERVICE_SUCCESS.getCode();
        return result;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int resultCode) {
        this.code = resultCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Long getLength() {
        return length;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    public static ResultBean success(Object data) {
        return new ResultBean(SUCCESS_CODE, null, data);
    }

    public static ResultBean success(Object data, String msg) {
        return new ResultBean(SUCCESS_CODE, msg, data);
    }

    public static ResultBean fail(int code, String msg, Object data) {
        return new ResultBean(code, msg, data);
    }

    public static ResultBean fail(int code, String msg) {
        return new ResultBean(code, msg, null);
    }

    /**
     * Copies the status text unformatted, so for constants such as NAME_WAS_EXIST the %s
     * placeholder is sent literally unless the caller formats the text and uses fail(int, String).
     */
    public static ResultBean fail(Status status) {
        return new ResultBean(status.getCode(), status.getMsg(), null);
    }

    /**
     * These return a Map instead of a ResultBean, and toMap builds it.
     */
    public static Map<String, Object> successInMap(Object data) {
        return toMap(SUCCESS_CODE, null, data);
    }

    public static Map<String, Object> successInMap(Object data, String msg) {
        return toMap(SUCCESS_CODE, msg, data);
    }

    public static Map<String, Object> failInMap(int code, String msg, Object data) {
        return toMap(code, msg, data);
    }

    public static Map<String, Object> failInMap(int code, String msg) {
        return toMap(code, msg, null);
    }

    /**
     * Adds msg and data only when non-null, matching the NON_NULL rule of the class; for example,
     * toMap(5, null, null) gives {code=5}, and code is always present.
     */
    static Map<String, Object> toMap(int code, String msg, Object data) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("code", code);
        if (msg != null) {
            map.put("msg", msg);
        }
        if (data != null) {
            map.put("data", data);
        }
        return map;
    }


    /**
     * Length carries the total across all pages, while data holds only the current page; for
     * example, 10 rows shown out of 95 gives length 95.
     */
    public static ResultBean pageData(List list, long total) {
        ResultBean rb = new ResultBean();
        rb.setData(list);
        rb.setLength(total);
        rb.setCode(SUCCESS_CODE);
        return rb;
    }

    /**
     * Takes the content and total element count from a Spring Data Page, so p must not be null.
     */
    public static ResultBean pageData(Page p) {
        ResultBean rb = new ResultBean();
        rb.setData(p.getContent());
        rb.setLength(p.getTotalElements());
        rb.setCode(SUCCESS_CODE);
        return rb;
    }

}

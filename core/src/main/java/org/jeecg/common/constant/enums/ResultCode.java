package org.jeecg.common.constant.enums;

/**
 * Error answers of the process APIs (023's rectification cases): code and message.
 */
public enum ResultCode {
    USER_ERROR_10400(10400, "请求参数为空"),
    USER_ERROR_10410(10410, "必填参数缺失"),
    USER_ERROR_10420(10420, "发起流程失败");

    private final int code;
    private final String message;

    ResultCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

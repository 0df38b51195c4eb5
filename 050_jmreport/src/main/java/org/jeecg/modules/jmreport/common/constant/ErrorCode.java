package org.jeecg.modules.jmreport.common.constant;

/**
 * Result codes with messages. getResultEnum looks a constant up by code or by exact message and
 * falls back to ERROR when nothing matches: code 101 gives FAIL, code 200 gives ERROR, and the
 * message "alert" gives ALERT. A null message also yields ERROR, because equals(null) is false.
 */
public enum ErrorCode {

    /** 成功 */
    OK(100, "操作成功"),
    /** 失败 */
    FAIL(101, "操作失败"),
    /** 提示信息 */
    ALERT(102, "alert"),
    /** 失败 */
    ERROR(5000, "error");

    private int code;

    private String message;

    ErrorCode(){
    }

    ErrorCode(int code, String message){
        this.code = code;
        this.message = message;
    }

    public static ErrorCode getResultEnum(int code){
        for (ErrorCode resultEnum : ErrorCode.values()) {
            if(resultEnum.getCode() == code){
                return  resultEnum;
            }
        }
        return ERROR;
    }

    public static ErrorCode getResultEnum(String message){
        for (ErrorCode resultEnum : ErrorCode.values()) {
            if(resultEnum.getMessage().equals(message)){
                return  resultEnum;
            }
        }
        return ERROR;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}

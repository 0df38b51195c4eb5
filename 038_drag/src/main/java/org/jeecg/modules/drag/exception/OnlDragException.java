/*
 * Unchecked exception for the drag module. It can carry an int code next to the message or cause.
 */
package org.jeecg.modules.drag.exception;

public class OnlDragException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 unless set by the code-and-message constructor or by the setter. The other
	 * constructors leave it at 0.
	 */
	private int exceptionCode;

    public OnlDragException(String message) {
        super(message);
    }

    /**
     * 构造函数
     * @param code 异常code
     * @param message 异常消息
     */
    public OnlDragException(int code, String message){
        super(message);
        this.exceptionCode = code;
    }

    public OnlDragException(Throwable cause) {
        super(cause);
    }

    /**
     * 异常
     *
     * @param message 简介
     * @param cause   异常
     */
    public OnlDragException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    public void setExceptionCode(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }
}

/*
 * Unchecked exception for rejected SQL; its constructors hand a message, a cause or both to
 * RuntimeException.
 */
package org.jeecg.modules.drag.exception;

/**
 * @Description: 自定义SQL注入异常
 */
public class OnlDragSqlInjectionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OnlDragSqlInjectionException(String message) {
        super(message);
    }

    public OnlDragSqlInjectionException(Throwable cause) {
        super(cause);
    }

    public OnlDragSqlInjectionException(String message, Throwable cause) {
        super(message, cause);
    }

}

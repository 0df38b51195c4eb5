/*
 * Adds an int code to a runtime exception. Constructors without a code default it to
 * CommonConstant.SC_INTERNAL_SERVER_ERROR_500, and Lombok generates getCode for the handler to
 * read.
 */
package org.jeecg.common.exception;

import lombok.Getter;
import org.jeecg.common.constant.CommonConstant;

/**
 * The project's business exception; the global handler answers it with its code and message.
 */
@Getter
public class JeecgBootException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * This field is final, so each constructor must assign it exactly once.
     */
    private final int code;

    public JeecgBootException(String message) {
        this(message, CommonConstant.SC_INTERNAL_SERVER_ERROR_500);
    }

    public JeecgBootException(String message, int code) {
        super(message);
        this.code = code;
    }

    public JeecgBootException(String message, Throwable cause) {
        super(message, cause);
        this.code = CommonConstant.SC_INTERNAL_SERVER_ERROR_500;
    }

    public JeecgBootException(Throwable cause) {
        super(cause);
        this.code = CommonConstant.SC_INTERNAL_SERVER_ERROR_500;
    }
}

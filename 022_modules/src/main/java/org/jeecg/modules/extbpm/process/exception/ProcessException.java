/*
 * Unchecked exception for process errors that can be thrown without a throws clause, built from a
 * message, a cause, or both.
 */
package org.jeecg.modules.extbpm.process.exception;

/**
 * 流程异常
 */
public class ProcessException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProcessException(String message) {
        super(message);
    }

    public ProcessException(Throwable cause) {
        super(cause);
    }

    public ProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Unchecked exception that carries only a message and returns itself instead of capturing a stack
 * trace, so each throw stays cheap.
 */
package org.jeecg.modules.drag.exception;

public class DbConnectMoreErrorException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DbConnectMoreErrorException(String message) {
        super(message);
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        return this;
    }
}

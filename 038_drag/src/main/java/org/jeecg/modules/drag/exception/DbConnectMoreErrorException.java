/*
 * Unchecked exception that carries only a message.
 */
package org.jeecg.modules.drag.exception;

public class DbConnectMoreErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DbConnectMoreErrorException(String em) {
        super(em);
    }
}

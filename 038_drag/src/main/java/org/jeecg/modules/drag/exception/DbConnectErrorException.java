/*
 * Unchecked exception that carries only a message.
 */
package org.jeecg.modules.drag.exception;

public class DbConnectErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DbConnectErrorException(String em) {
        super(em);
    }
}

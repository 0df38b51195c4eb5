package org.jeecg.common.exception;

/**
 * A server-side failure, answered with code 500.
 */
public class JeecgBoot500Exception extends JeecgBootException {

    private static final long serialVersionUID = 1L;

    public JeecgBoot500Exception(String message) {
        super(message);
    }
}

package org.jeecg.common.exception;

/**
 * A business error whose message is a tip for the user (answered like {@link JeecgBootException}).
 */
public class JeecgBootBizTipException extends JeecgBootException {

    private static final long serialVersionUID = 1L;

    public JeecgBootBizTipException(String message) {
        super(message);
    }

    public JeecgBootBizTipException(String message, int code) {
        super(message, code);
    }

    public JeecgBootBizTipException(String message, Throwable cause) {
        super(message, cause);
    }

    public JeecgBootBizTipException(Throwable cause) {
        super(cause);
    }
}

package org.jeecg.modules.jmreport.common.expetion;

/**
 * A report error that is shown to the user as it is, with the code of the answer.
 */
public class JimuOpenException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private int code;

    public JimuOpenException() {
        super();
    }

    public JimuOpenException(String msg) {
        super(msg);
    }

    public JimuOpenException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public JimuOpenException(int code, String msg, Throwable t) {
        super(msg, t);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

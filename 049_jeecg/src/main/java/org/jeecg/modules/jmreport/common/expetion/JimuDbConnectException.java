package org.jeecg.modules.jmreport.common.expetion;

/**
 * A report's data source cannot be reached or is set up wrongly.
 */
public class JimuDbConnectException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JimuDbConnectException(String message) {
        super(message);
    }
}

/*
 * Unchecked exception for report errors that can carry an int code. The code stays 0 unless it is
 * set by the two-argument constructor or by setExceptionCode.
 */
package org.jeecg.modules.jmreport.visual.exception;

public class JmReportException extends RuntimeException{

    private static final long serialVersionUID = 1L;

    private int exceptionCode;

    public JmReportException(String message) {
        super(message);
    }

    public JmReportException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public JmReportException(Throwable cause) {
        super(cause);
    }

    public JmReportException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getExceptionCode() {
        return this.exceptionCode;
    }

    public void setExceptionCode(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }
}

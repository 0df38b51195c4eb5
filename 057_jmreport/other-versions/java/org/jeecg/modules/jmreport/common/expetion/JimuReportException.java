/*
 * Unchecked exception for report errors; because it extends RuntimeException it needs no throws
 * clause and carries a message, a cause, or both.
 */
package org.jeecg.modules.jmreport.common.expetion;

/**
 * 报表异常抛出类
 * 
 *
 */
public class JimuReportException extends RuntimeException {
	private static final long serialVersionUID = 1L;

    public JimuReportException(String message) {
        super(message);           
    }

    public JimuReportException(Throwable cause) { 
    	super(cause);
    }

    public JimuReportException(String message,Throwable cause) { 
    	super(message,cause);
    }
}

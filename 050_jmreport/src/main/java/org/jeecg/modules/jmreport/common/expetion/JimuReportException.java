/*
 * Unchecked exception for report errors that can carry an integer code besides the message and
 * cause.
 */
package org.jeecg.modules.jmreport.common.expetion;

public class JimuReportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 unless the code-and-message constructor or setExceptionCode sets it.
	 */
	private int exceptionCode;

	public JimuReportException(String message) {
		super(message);
	}

	public JimuReportException(int exceptionCode,String message) {
		super(message);
		this.exceptionCode = exceptionCode;
	}

	public JimuReportException(Throwable cause) {
		super(cause);
	}

	public JimuReportException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getExceptionCode() {
		return exceptionCode;
	}

	public void setExceptionCode(int exceptionCode) {
		this.exceptionCode = exceptionCode;
	}


}

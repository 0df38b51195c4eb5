/*
 * Unchecked exception that carries only a message.
 */
package org.jeecg.modules.jmreport.visual.exception;

public class JmReportRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JmReportRuntimeException(String message) {
		super(message);
	}

}

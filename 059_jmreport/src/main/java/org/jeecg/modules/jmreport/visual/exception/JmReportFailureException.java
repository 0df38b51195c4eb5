/*
 * Unchecked exception that carries only a message.
 */
package org.jeecg.modules.jmreport.visual.exception;

public class JmReportFailureException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JmReportFailureException(String message) {
		super(message);
	}
}

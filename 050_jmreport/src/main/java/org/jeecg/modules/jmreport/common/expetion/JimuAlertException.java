/*
 * Exception the global handler reports as an ALERT result; every constructor only forwards its
 * arguments to JimuOpenException.
 */
package org.jeecg.modules.jmreport.common.expetion;

public class JimuAlertException extends JimuOpenException{

	private static final long serialVersionUID = 4908906410210213271L;

	public JimuAlertException() {
		super();
	}

	public JimuAlertException(String msg) {
		super(msg);
	}

	public JimuAlertException(int code, String msg){
		super(code, msg);
	}

	public JimuAlertException(int code, String msg, Throwable t) {
		super(code, msg, t);
	}

}

package org.jeecg.modules.extbpm.process.exception;

/**
 * 流程异常
 *
 */
public class BpmException  extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * 构造一个简单的异常.
	 *
	 * @param message 异常消息
	 */
	public BpmException(String message) {
		super(message);
	}

	/**
	 * 使用现有的异常构造异常.
	 *
	 * @param cause   现有的异常
	 */
	public BpmException(Throwable cause) {
		super(cause);
	}

	/**
	 * 使用现有的异常和额外的信息构造异常.
	 *
	 * @param message 异常消息
	 * @param cause   异常造成的原因
	 */
	public BpmException(String message, Throwable cause) {
		super(message, cause);
	}
	
	
}

/*
 * Exception for a designer report file that fails to parse; its constructor always sets exception
 * code 1004.
 */
package org.jeecg.modules.jmreport.common.expetion;

/**
 * 设计器报表文件解析异常
 */
public class JimuFileDsParseException extends JimuReportException {
	private static final long serialVersionUID = 1L;

	public JimuFileDsParseException(String message) {
        super(message);
        setExceptionCode(1004);
    }

}

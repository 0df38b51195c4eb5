/*
 * Turns a JimuAlertException thrown by a controller into a JSON Result. openException sets the
 * content type, resolveException picks the error code from the exception's class name, and
 * buildBody wraps the exception message in Result.error and logs it.
 */
package org.jeecg.modules.jmreport.common.expetion;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.constant.ErrorCode;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice("jimuGlobalExceptionHandler")
public class JimuGlobalExceptionHandler {

	private static final Logger log = LoggerFactory.getLogger(JimuGlobalExceptionHandler.class);


	/**
	 * The HTTP status written to the response is the Result's own code, so the code chosen in
	 * resolveException also becomes the status.
	 */
	@ExceptionHandler(value = {JimuAlertException.class})
	public static Result openException(Exception ex, HttpServletRequest request, HttpServletResponse response){
		response.setContentType("application/json; charset=utf-8");
		String requestURI = request.getRequestURI();
		Result result = resolveException(ex, requestURI);
		response.setStatus(result.getCode());
		return result;
	}

	public static Result resolveException(Exception ex, String path){
		ErrorCode code = ErrorCode.ERROR;
		//默认未突出异常是返回500错误
		int status = HttpStatus.INTERNAL_SERVER_ERROR.value();
		ex.getMessage();
		String parent = ex.getClass().getSuperclass().getName();
		String current = ex.getClass().getName();
		// Matching is by substring of the class name, so any class whose name contains
		// JimuAlertException gets the ALERT code; every other exception keeps ERROR.
		if (current.contains("JimuAlertException")) {
			status = HttpStatus.OK.value();
			code = ErrorCode.ALERT;
		}
		return buildBody(ex, code, path, status);
	}

	private static Result buildBody(Exception exception, ErrorCode resultCode, String path, int httpStatus) {
		String message = exception.getMessage();
		if(resultCode == null){
			resultCode = ErrorCode.ERROR;
		}
		Result result = Result.error(resultCode.getCode(),message);
		log.error("==> 错误:{} exception: {}", result, exception);
		return result;
	}
}

/*
 * Turns a JimuAlertException thrown by a controller into a JSON Result that is also logged.
 * openException sets the response type, resolveException picks the error code from the exception's
 * class name, and buildBody builds and logs the Result.
 */
package org.jeecg.modules.jmreport.common.expetion;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.constant.ErrorCode;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {


    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * The HTTP status written is the Result's own code, so it follows the ErrorCode chosen in
     * resolveException.
     */
    @ExceptionHandler(JimuAlertException.class)
    public static  Result openException(Exception ex, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType(MediaType.APPLICATION_JSON_VALUE + "; charset=utf-8");
        Result body = resolveException(ex, request.getRequestURI());
        response.setStatus(body.getCode());
        return body;
    }
    public static Result resolveException(Exception ex, String requestPath) {
        ErrorCode errorCode = ErrorCode.ERROR;
        int status = HttpStatus.INTERNAL_SERVER_ERROR.value();
        String message = ex.getMessage();
        String superClassName = ex.getClass().getSuperclass().getName();
        // The match is on the class name containing the alert exception's simple name. Any class
        // whose name contains it gets ALERT; every other exception keeps ERROR.
        if (ex.getClass().getName().contains(JimuAlertException.class.getSimpleName())) {
            status = HttpStatus.OK.value();
            errorCode = ErrorCode.ALERT;
        }
        return buildBody(ex, errorCode, requestPath, status);
    }
    private static Result buildBody(Exception exception,
                                    ErrorCode resultCode,
                                    String requestPath,
                                    int httpStatus) {
        String message = exception.getMessage();
        // Callers that pass no code get ERROR.
        if (resultCode == null) {
            resultCode = ErrorCode.ERROR;
        }
        // The Result's text is the exception's own message.
        Result resp = Result.error(resultCode.getCode(), message);
        log.error("==> 错误:{} exception: {}",  resp, exception);
        return resp;
    }


}

/*
 * Turns exceptions thrown by controllers into Result bodies. Report, parse, SQL-injection and
 * database exceptions keep their message, and a file-source parse error also keeps its own code.
 * An alert exception takes the code from resolveException and copies it into the HTTP status. Too
 * large an upload gets a fixed message. Any other exception goes through sanitizeErrorMessage, and
 * Spring uses that catch-all only when no handler of a closer type applies.
 */
package org.jeecg.modules.jmreport.common.interceptor;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.ErrorCode;
import org.jeecg.modules.jmreport.common.expetion.JimuAlertException;
import org.jeecg.modules.jmreport.common.expetion.JimuDbConnectException;
import org.jeecg.modules.jmreport.common.expetion.JimuFileDsParseException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.expetion.JimuSqlInjectionException;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

@Slf4j
@RestControllerAdvice
public class JimuGlobalExceptionHandler {
    
    @ExceptionHandler(JimuReportException.class)
    public Result<?> handleJimuReportException(JimuReportException e) {
        log.error(e.getMessage(), e);
        return Result.error(e.getMessage());
    }

    @ExceptionHandler(JimuDbConnectException.class)
    public Result<?> handleJimuDbConnectException(JimuDbConnectException e) {
        log.error("数据库连接失败： {}", e.getMessage());
        // A connection failure logs only its message at error level; the stack trace appears only
        // at debug level.
        log.debug("数据库连接失败 , 详细日志：", e);
        return Result.error(e.getMessage());
    }

    @ExceptionHandler(JimuSqlInjectionException.class)
    public Result<?> handleJimuSqlInjectionException(JimuSqlInjectionException e) {
        log.error("SQL执行失败，存在注入风险： {}", e.getMessage());
        return Result.error(e.getMessage());
    }
    
    /**
     * Same method name as the first handler, overloaded on the parameter type; the exception's own
     * code goes into the body.
     */
    @ExceptionHandler(JimuFileDsParseException.class)
    public Result<?> handleJimuReportException(JimuFileDsParseException e) {
        log.error(e.getMessage(), e);
        return Result.error(e.getExceptionCode(), e.getMessage());
    }

    @ExceptionHandler({JimuAlertException.class})
    public static Result openException(Exception ex, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("application/json; charset=utf-8");
        Result resultBody = resolveException(ex, request.getRequestURI());
        // The HTTP status becomes the code in the body, which resolveException sets to
        // ErrorCode.ALERT's code for an alert exception.
        response.setStatus(resultBody.getCode());
        return resultBody;
    }

    @ExceptionHandler({MaxUploadSizeExceededException.class})
    public static Result fileSizeException(MaxUploadSizeExceededException ex, HttpServletRequest request, HttpServletResponse response) {
        response.setContentType("application/json; charset=utf-8");
        // Nothing is logged, and the message is the same whatever limit is set.
        return Result.error("上传文件过大，请确保文件小于配置的大小限制！");
    }

    @ExceptionHandler(Exception.class)
    public Result<?> handleException(Exception e) {
        log.error(e.getMessage(), e);
        return Result.error(sanitizeErrorMessage(e.getMessage()));
    }

    /**
     * Null gives a generic internal-error text. Otherwise each ", name-version" followed by digits
     * and dots is cut out, case-insensitively and with an optional leading comma, so "failed,
     * abc-version 1.2" becomes "failed".
     */
    public static String sanitizeErrorMessage(String message) {
        if (message == null) {
            return "系统内部错误";
        }
        message = message.replaceAll("(?i),?\\s*fastjson-version\\s+[\\d.]+", "");
        message = message.replaceAll("(?i),?\\s*\\w+-version\\s+[\\d.]+", "");
        return message;
    }

    private static Result resolveException(Exception ex, String path) {
        ErrorCode code = ErrorCode.ERROR;
        int httpStatus = HttpStatus.INTERNAL_SERVER_ERROR.value();
        ex.getMessage();
        ex.getClass().getSuperclass().getName();
        String className = ex.getClass().getName();
        // The check uses the class name with contains, so any class whose name includes
        // JimuAlertException gets ALERT; every other class keeps ERROR.
        if (className.contains("JimuAlertException")) {
            httpStatus = HttpStatus.OK.value();
            code = ErrorCode.ALERT;
        }
        return buildBody(ex, code, path, httpStatus);
    }

    private static Result buildBody(Exception exception, ErrorCode resultCode, String path, int httpStatus) {
        String message = exception.getMessage();
        // A null code falls back to ERROR before the body is built, and the body is logged
        // together with the exception.
        if (resultCode == null) {
            resultCode = ErrorCode.ERROR;
        }
        int code = resultCode.getCode();
        Result result = Result.error(code, message);
        log.error("==> 错误:{} exception: {}", result, exception);
        return result;
    }
}

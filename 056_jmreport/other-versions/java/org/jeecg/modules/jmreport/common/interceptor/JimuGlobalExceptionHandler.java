/*
 * Maps exceptions thrown under the jmreport package to Result bodies instead of error pages. Each
 * handler logs at its own level and detail, then returns a Result carrying the message. Spring
 * chooses the handler whose exception type matches most closely. The IOException handler writes
 * nothing for dropped connections and rethrows every other IOException. The JimuAlertException
 * handler also sets the response content type and status itself, using resolveException and
 * buildBody to build the body.
 */
package org.jeecg.modules.jmreport.common.interceptor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.constant.ErrorCode;
import org.jeecg.modules.jmreport.common.expetion.JimuAlertException;
import org.jeecg.modules.jmreport.common.expetion.JimuDbConnectException;
import org.jeecg.modules.jmreport.common.expetion.JimuFileDsParseException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.expetion.JimuSqlInjectionException;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

@RestControllerAdvice(
    basePackages = {"org.jeecg.modules.jmreport"}
)
public class JimuGlobalExceptionHandler {
  private static final Logger log = LoggerFactory.getLogger(JimuGlobalExceptionHandler.class);

  @ExceptionHandler({JimuReportException.class})
  public Result<?> handleJimuReportException(JimuReportException e) {
    // Only an exception that wraps a cause gets a stack trace in the log; a plain one logs just
    // its message, and in both cases that message is returned as the error body.
    if (e.getCause() == null) {
      log.error(e.getMessage());
    } else {
      log.error(e.getMessage(), e);
    }

    return Result.error(e.getMessage());
  }

  @ExceptionHandler({JimuDbConnectException.class})
  public Result<?> handleJimuDbConnectException(JimuDbConnectException e) {
    log.error("数据库连接失败： {}", e.getMessage());
    // The full stack trace is logged only at debug level, so normal logs keep a single error line
    // per failed connection.
    log.debug("数据库连接失败 , 详细日志：", e);
    return Result.error(e.getMessage());
  }

  @ExceptionHandler({JimuSqlInjectionException.class})
  public Result<?> handleJimuSqlInjectionException(JimuSqlInjectionException e) {
    log.error("SQL执行失败，存在注入风险： {}", e.getMessage());
    return Result.error(e.getMessage());
  }

  @ExceptionHandler({JimuFileDsParseException.class})
  public Result<?> handleJimuReportException(JimuFileDsParseException e) {
    log.error(e.getMessage(), e);
    // Unlike the other handlers, this keeps the exception's own code in the Result instead of the
    // default error code.
    return Result.error(e.getExceptionCode(), e.getMessage());
  }

  @ExceptionHandler({JimuAlertException.class})
  public static Result openException(Exception ex, HttpServletRequest request, HttpServletResponse response) {
    response.setContentType("application/json; charset=utf-8");
    Result resultBody = resolveException(ex, request.getRequestURI());
    response.setStatus(resultBody.getCode());
    return resultBody;
  }

  @ExceptionHandler({MaxUploadSizeExceededException.class})
  public static Result fileSizeException(MaxUploadSizeExceededException ex, HttpServletRequest request, HttpServletResponse response) {
    response.setContentType("application/json; charset=utf-8");
    return Result.error("上传文件过大，请确保文件小于配置的大小限制！");
  }

  /**
   * SSE 连接中断处理
   * 当客户端断开 SSE 连接时会抛出此异常，属于正常情况，只记录警告日志
   */
  @ExceptionHandler(IOException.class)
  public void handleIOException(IOException e, HttpServletResponse response) throws Exception {
    // A message containing any of these disconnect fragments is only logged as a warning and
    // nothing is written; a null message or any other text falls through to the rethrow.
    String message = e.getMessage();
    if (message != null && (
        message.contains("中止") ||
        message.contains("Broken pipe") ||
        message.contains("Connection reset") ||
        message.contains("established connection") ||
        message.contains("aborted") ||
        message.contains("failed to flush")
    )) {
      log.warn("[SSE] 客户端连接已断开: {}", message);
      // SSE 连接断开是正常情况，不需要返回错误响应（响应可能已经无法写入）
      return;
    }
    // 非 SSE 相关的 IOException，继续抛出
    throw e;
  }

  // Catch-all: Spring prefers the most specific matching handler, so this runs only for exceptions
  // none of the handlers above match.
  @ExceptionHandler({Exception.class})
  public Result<?> handleException(Exception e) {
    log.error(e.getMessage(), e);
    return Result.error(sanitizeErrorMessage(e.getMessage()));
  }

  // A null message becomes a fixed "internal error" text. Otherwise both case-insensitive patterns
  // strip an optional comma, spaces, a word ending in "-version" and a dotted number, e.g. "parse
  // failed, lib-version 1.0" becomes "parse failed".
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
    String errMsg = ex.getMessage();
    String superName = ex.getClass().getSuperclass().getName();
    String className = ex.getClass().getName();
    // The match is a substring test on the class name, so any exception class whose name contains
    // JimuAlertException gets the ALERT code; all others keep ErrorCode.ERROR.
    if (className.contains("JimuAlertException")) {
      httpStatus = HttpStatus.OK.value();
      code = ErrorCode.ALERT;
    }

    return buildBody(ex, code, path, httpStatus);
  }

  private static Result buildBody(Exception exception, ErrorCode resultCode, String path, int httpStatus) {
    String message = exception.getMessage();
    // A null code falls back to ErrorCode.ERROR, so the getCode call below never runs on null.
    if(resultCode == null) {
      resultCode = ErrorCode.ERROR;
    }
    int code = resultCode.getCode();
    Result result = Result.error(code, message);
    log.error("==> 错误:{} exception: {}", result, exception);
    return result;
  }
}

/*
 * Turns exceptions thrown while serving report requests into Result bodies through Spring's
 * controller advice. Report, database connection, SQL check and file data source errors are logged
 * and answered with their own message. The alert handler goes through resolveException and
 * buildBody, which pick an ErrorCode and also set the HTTP status from it. An upload over the
 * multipart size limit gets a fixed message.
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

/**
 * jimureport 带有 jimu 前缀(区别于系统全局异常捕获)
 */
@RestControllerAdvice
@Slf4j
public class JimuGlobalExceptionHandler {
     
  /**
   * 处理报表异常信息 
   * @param e
   * @return
   */
  @ExceptionHandler(value = JimuReportException.class)
  public Result<?> handleJimuReportException(JimuReportException e) {
	  // The message and the full stack trace are logged at error level; the client receives only
	  // the message.
	  log.error(e.getMessage(), e);
	  return Result.error(e.getMessage());
  }

  /**
   * 处理数据库连接异常信息
   */
  @ExceptionHandler(value = JimuDbConnectException.class)
  public Result<?> handleJimuDbConnectException(JimuDbConnectException e) {
    // Only the message is logged at error level; the stack trace appears just when debug logging
    // is on.
    log.error("数据库连接失败： {}", e.getMessage());
    log.debug("数据库连接失败 , 详细日志：", e);
    return Result.error(e.getMessage());
  }

  /**
   * 处理SQL安全校验异常信息
   */
  @ExceptionHandler(value = JimuSqlInjectionException.class)
  public Result<?> handleJimuSqlInjectionException(JimuSqlInjectionException e){
    // Same split as the connection handler: message at error level, trace at debug level, message
    // returned.
    log.error("SQL执行失败，存在注入风险： {}", e.getMessage());
    log.debug( "SQL执行失败，存在注入风险：",e);
    return Result.error(e.getMessage());
  }

    /**
     * 处理数据源异常信息
     */
  @ExceptionHandler(value = JimuFileDsParseException.class)
  public Result<?> handleJimuReportException(JimuFileDsParseException e) {
    log.error(e.getMessage(), e);
    // Unlike the other handlers, this one passes the exception's own code through to the Result
    // along with the message.
    return Result.error(e.getExceptionCode(),e.getMessage());
  }
  
  /**
   * 处理弹框提示异常
   * @param ex
   * @param request
   * @param response
   * @return
   */
  @ExceptionHandler(value = JimuAlertException.class)
  public static Result openException(Exception ex, HttpServletRequest request, HttpServletResponse response) {
	  response.setContentType("application/json; charset=utf-8");
	  // resolveException picks ALERT or ERROR from the runtime class name, and buildBody turns
	  // that choice into the Result.
	  Result result = resolveException(ex, request.getRequestURI());
	  // The HTTP status is set to the Result's code, so the ErrorCode value that was chosen also
	  // becomes the response status.
	  response.setStatus(result.getCode());
	  return result;
  }
  
  /**
   * 处理文件上传大小限制报错问题
   * @param ex
   * @param request
   * @param response
   * @return
   */
  @ExceptionHandler(value = MaxUploadSizeExceededException.class)
  public static Result fileSizeException(MaxUploadSizeExceededException ex, HttpServletRequest request, HttpServletResponse response) {
    response.setContentType("application/json; charset=utf-8");
    // Only the content type and a fixed message are set here; no status is set and nothing is
    // logged.
    return Result.error("上传文件过大，请确保文件小于配置的大小限制！");
  }

  /**
   * 解析异常
   */
  private static Result resolveException(Exception ex, String url) {
     ErrorCode resultCode = ErrorCode.ERROR;
     int httpStatus = HttpStatus.INTERNAL_SERVER_ERROR.value();
     String message = ex.getMessage();
     String code = ex.getClass().getSuperclass().getName();
     // The match is on the text of the runtime class name, so any class whose name contains
     // JimuAlertException gets ALERT and the status OK, and everything else keeps ERROR.
     if (ex.getClass().getName().contains("JimuAlertException")) {
         httpStatus = HttpStatus.OK.value();
         resultCode = ErrorCode.ALERT;
     }
     Result body = buildBody(ex, resultCode, url, httpStatus);
     return body;      
  }
  
  /**
   * 构造错误格式
   * @param ex
   * @param resultCode
   * @param url
   * @return
   */
  private static Result buildBody(Exception ex, ErrorCode resultCode, String url, int httpStatus) {
      String message = ex.getMessage();
      if (resultCode == null) {
      	resultCode = ErrorCode.ERROR;
      }
      // The Result holds the ErrorCode's code and the exception message, and openException then
      // also uses that code as the HTTP status.
      Result result = Result.error(resultCode.getCode(),message);
      log.error("==> 错误:{} exception: {}",result, ex);     
      return result;
  }
}

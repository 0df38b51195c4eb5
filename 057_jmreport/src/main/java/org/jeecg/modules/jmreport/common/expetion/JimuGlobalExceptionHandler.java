/*
 * Turns a JimuAlertException raised in a controller into a JSON Result. openException sets the
 * JSON content type, passes the exception to resolveException, and uses the Result's code as the
 * HTTP status. resolveException chooses ErrorCode.ALERT and status 200 when the exception's class
 * name contains "JimuAlertException", and otherwise chooses ErrorCode.ERROR and 500. buildBody
 * then wraps the exception message in Result.error and logs it.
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

@RestControllerAdvice
public class JimuGlobalExceptionHandler {

  private static final Logger log = LoggerFactory.getLogger(JimuGlobalExceptionHandler.class);

  public JimuGlobalExceptionHandler() {
  }

  /**
   * 积木弹框异常（返回200）
   * @param ex
   * @param request
   * @param response
   * @return
   */
  @ExceptionHandler({ JimuAlertException.class})
  public static Result openException(Exception ex, HttpServletRequest request,HttpServletResponse response) {
    response.setContentType("application/json; charset=utf-8");
    String uri = request.getRequestURI();
    Result result = resolveException(ex, uri);
    // The HTTP status is taken from the code of the Result that was built, not from a separate
    // value.
    response.setStatus(result.getCode());
    return result;
  }

  public static Result resolveException(Exception exception, String path) {
    ErrorCode resultCode = ErrorCode.ERROR;
    int status = HttpStatus.INTERNAL_SERVER_ERROR.value();
    String clazzName = exception.getMessage();
    Class<?> superclass = exception.getClass().getSuperclass();
    String superClassName = superclass.getName();
    String name = exception.getClass().getName();
    // The check is a substring match on the fully qualified class name, so any exception class
    // whose name contains that text is also treated as an alert.
    if (name.contains("JimuAlertException")) {
      status = HttpStatus.OK.value();
      resultCode = ErrorCode.ALERT;
    }

    return buildBody(exception, resultCode, path, status);
  }


  private static Result buildBody(Exception exception, ErrorCode resultCode, String path, int status) {
    String msg = exception.getMessage();
    // Guards against a null code by falling back to ErrorCode.ERROR, so every Result carries a
    // code.
    if (resultCode == null) {
      resultCode = ErrorCode.ERROR;
    }
    // The message may be null when the exception was built without one; it is passed through as it
    // is.
    Result result = Result.error(resultCode.getCode(),msg);
    log.error("==> 错误:{} exception: {}", result, exception);
    return result;
  }
}

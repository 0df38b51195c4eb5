/*
 * Maps exceptions thrown by controllers to Result bodies. For each exception Spring picks the
 * handler whose declared type is closest, and the catch-all Exception handler takes only what
 * nothing narrower matches. The lowest-precedence order means any other advice with a matching
 * handler is tried first.
 */
package org.jeecg.common.exception;

import lombok.extern.slf4j.Slf4j;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthorizedException;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

/**
 * Turns what a route throws into a {@link Result}: a {@link JeecgBootException} keeps its code
 * and message, a missing right is 510, anything else 500.
 */
@Slf4j
@RestControllerAdvice
@Order(Ordered.LOWEST_PRECEDENCE)
public class JeecgBootExceptionHandler {

    /**
     * Subclasses such as JeecgBoot500Exception and JeecgBootBizTipException also land here and
     * keep their own code.
     */
    @ExceptionHandler(JeecgBootException.class)
    public Result<?> handleJeecgBootException(JeecgBootException e) {
        log.error(e.getMessage(), e);
        return Result.error(e.getCode(), e.getMessage());
    }

    /**
     * Shiro's UnauthorizedException is a subclass of AuthorizationException, so the parameter is
     * declared as the common supertype. Only the message is logged, without a stack trace.
     */
    @ExceptionHandler({UnauthorizedException.class, AuthorizationException.class})
    public Result<?> handleAuthorizationException(AuthorizationException e) {
        log.warn(e.getMessage());
        return Result.noauth("没有权限，请联系管理员授权");
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    public Result<?> handleMethodNotSupported(HttpRequestMethodNotSupportedException e) {
        // The rejected HTTP method is put into the text, so a DELETE on a GET-only route yields
        // "不支持DELETE请求方法".
        return Result.error(405, "不支持" + e.getMethod() + "请求方法");
    }

    @ExceptionHandler(MissingServletRequestParameterException.class)
    public Result<?> handleMissingParameter(MissingServletRequestParameterException e) {
        return Result.error(400, "缺少参数: " + e.getParameterName());
    }

    @ExceptionHandler(MaxUploadSizeExceededException.class)
    public Result<?> handleMaxUploadSize(MaxUploadSizeExceededException e) {
        return Result.error("文件大小超出限制");
    }

    @ExceptionHandler(DuplicateKeyException.class)
    public Result<?> handleDuplicateKey(DuplicateKeyException e) {
        log.error(e.getMessage(), e);
        return Result.error("数据库中已存在该记录");
    }

    /**
     * The exception's message is appended to the text, so an exception without a message produces
     * "操作失败，null".
     */
    @ExceptionHandler(Exception.class)
    public Result<?> handleException(Exception e) {
        log.error(e.getMessage(), e);
        return Result.error("操作失败，" + e.getMessage());
    }
}

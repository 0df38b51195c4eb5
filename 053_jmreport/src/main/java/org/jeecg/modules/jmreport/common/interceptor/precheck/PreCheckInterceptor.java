/*
 * Runs before each matched handler and lets a dynamically invoked doPreCheck method decide whether
 * the request goes on.
 */
package org.jeecg.modules.jmreport.common.interceptor.precheck;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.sql.SQLException;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.secure.DynamicInvoker;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 预处理拦截器：请求处理前通过动态调用执行 doPreCheck 校验
 */
@Slf4j
public class PreCheckInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws SQLException {
        Object[] os = new Object[2];
        os[0] = request;
        os[1] = response;

        // The two keys are passed to DynamicInvoker as they stand, with the request and response
        // in that order. The returned Boolean becomes the verdict, and false stops the handler
        // chain.
        return (Boolean) DynamicInvoker.getInstance().invokeMethod("am1yZXBvcnQuZGVzcmVwb3J0LnRlbXBsYXRlLmNvbXBvbmVudHMuYmFyX3BoX3NldHRpbmc=",
                "Y29tbW9uLmludGVyY2VwdG9yLnBkZmhlbHBlci5KaW11UmVwb3J0UGRmSGVscGVy", "doPreCheck", os);

    }
}

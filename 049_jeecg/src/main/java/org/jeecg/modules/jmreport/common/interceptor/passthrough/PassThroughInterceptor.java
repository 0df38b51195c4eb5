/*
 * A Spring MVC handler interceptor that lets every request through to its handler without reading
 * or changing the request or response.
 */
package org.jeecg.modules.jmreport.common.interceptor.passthrough;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * @Description: 放行所有请求的拦截器
 */
public class PassThroughInterceptor implements HandlerInterceptor {
    private final static Logger log = LoggerFactory.getLogger(PassThroughInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws SQLException {
        // Returning true tells Spring to continue the interceptor chain and invoke the handler;
        // false would stop the request here.
        return true;
    }
}

/*
 * Spring MVC interceptor that, before a handler runs, passes the request and response to a method
 * named doPreCheck through ReflectiveDispatcher. It returns that method's Boolean answer as its
 * own.
 */
package org.jeecg.modules.jmreport.common.interceptor.precheck;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.dynamic.dispatch.ReflectiveDispatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

public class PreCheckInterceptor implements HandlerInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(PreCheckInterceptor.class);

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws SQLException {

        Object[] args = { request, response };
        // A false result stops the handler chain for this request. The result is cast and unboxed,
        // so a null or non-Boolean value makes this line throw instead of returning.
        return (Boolean) ReflectiveDispatcher.getInstance().invoke(
                "am1yZXBvcnQuZGVzcmVwb3J0LnRlbXBsYXRlLmNvbXBvbmVudHMuYmFyX3BoX3NldHRpbmc=",
                "Y29tbW9uLmludGVyY2VwdG9yLnBkZmhlbHBlci5KaW11UmVwb3J0UGRmSGVscGVy", "doPreCheck", args);
    }
}

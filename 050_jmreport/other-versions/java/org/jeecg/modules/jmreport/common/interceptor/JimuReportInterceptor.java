/*
 * Spring MVC interceptor that runs before each controller method. It publishes the custom path
 * prefix, normalized to start with a slash, as the request attribute customPrePath. For methods
 * annotated with JimuLoginRequired whose required flag is true, it asks JmReportTokenClient to
 * verify the request. On failure it writes a JSON error with header auth=fail and returns false,
 * so the controller is not invoked.
 */
package org.jeecg.modules.jmreport.common.interceptor;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.annotation.JimuLoginRequired;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

public class JimuReportInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(JimuReportInterceptor.class);
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    @Autowired
    private JmReportBaseConfig jmBaseConfig;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // Handlers that are not controller methods, such as static resources, pass through with no
        // prefix attribute and no token check.
        if (!(handler instanceof HandlerMethod)) {
            return true;
        }
        //自定义路径前缀
        String customPrePath=jmBaseConfig.getCustomPrePath();
        log.debug("customPrePath: {}",customPrePath);
        // A prefix without a leading slash gets one, e.g. jmreport becomes /jmreport; an empty
        // prefix is stored unchanged.
        if (oConvertUtils.isNotEmpty(customPrePath) && !customPrePath.startsWith("/")) {
            customPrePath = "/" + customPrePath;
        }
        request.setAttribute("customPrePath", customPrePath);
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        Method method = handlerMethod.getMethod();
        //检查有没有需要登录的注解
        JimuLoginRequired jimuLoginRequired = method.getAnnotation(JimuLoginRequired.class);
        // Strips the context path, e.g. URI /app/jmreport/list with context /app gives
        // /jmreport/list; the result is used only in log messages.
        String requestPath = request.getRequestURI().substring(request.getContextPath().length());
        requestPath = filterUrl(requestPath);
        log.debug("JimuReportInterceptor check requestPath = " + requestPath);
        if (oConvertUtils.isNotEmpty(jimuLoginRequired) && jimuLoginRequired.required()) {
            if (!verifyToken(request)) {
                log.error("请求无权限(" + request.getMethod() + ")：" + requestPath);
                backError(response);
                return false;
            }
        }

        return true;
    }

    /**
     * 校验Token
     *
     * @param request
     * @return
     */
    private boolean verifyToken(HttpServletRequest request) {
        return jimuTokenClient.verifyToken(request);
    }


    /**
     * Turns backslashes into slashes and collapses repeated slashes, recursing while any //
     * remains: //x///y becomes /x//y after one pass, then /x/y. An empty path gives an empty
     * string.
     */
    private String filterUrl(String requestPath) {
        String url = "";
        if (oConvertUtils.isNotEmpty(requestPath)) {
            url = requestPath.replace("\\", "/");
            url = url.replace("//", "/");
            if (url.indexOf("//") >= 0) {
                url = filterUrl(url);
            }
        }
        return url;
    }


    /**
     * 没有权限返回
     *
     * @param response
     */
    private void backError(HttpServletResponse response) {
        PrintWriter printWriter = null;
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        response.setHeader("auth", "fail");
        // An IOException from the writer is only logged, so the client may get the auth=fail
        // header with no body; the writer is closed in finally whether or not printing succeeded.
        try {
            printWriter = response.getWriter();
            printWriter.print(JSON.toJSON(Result.error("Token校验失败，无权限访问！")));
        } catch (IOException e) {
            log.error(e.getMessage());
        } finally {
            if (printWriter != null) {
                printWriter.close();
            }
        }
    }

}

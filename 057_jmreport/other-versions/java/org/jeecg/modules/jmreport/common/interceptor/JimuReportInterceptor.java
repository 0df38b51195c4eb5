/*
 * A Spring MVC HandlerInterceptor that guards controller methods marked with JimuLoginRequired.
 * For each request mapped to a handler method, it puts the configured customPrePath on the request
 * as an attribute and builds a normalised path for logging. When the annotation's required flag is
 * true, it asks JmReportTokenClient to verify the request. If verification fails, it writes a JSON
 * error body and returns false, which stops the handler from running. Handlers that are not
 * HandlerMethod instances pass through untouched.
 */
package org.jeecg.modules.jmreport.common.interceptor;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.common.annotation.JimuLoginRequired;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * @Description: 基于Token的安全系统设计方案
 */
public class JimuReportInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(JimuReportInterceptor.class);

    /**
     * Injected by Spring, so the interceptor must be created as a Spring bean for this field to be
     * set.
     */
    @Autowired
    private JmReportTokenClient jimuTokenClient;

    /**
     * 获取自定义路径
     */
    @Value("${jeecg.jmreport.customPrePath:}")
    private String customPrePath;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        if (!(handler instanceof HandlerMethod)) {
            return true;
        }

        //将自定义BASE地址传给页面
        request.setAttribute("customPrePath", customPrePath);

        //获取请求的方法
        HandlerMethod method = (HandlerMethod) handler;
        //获取方法中的注解
        JimuLoginRequired annotation = method.getMethod().getAnnotation(JimuLoginRequired.class);

        // Cuts off the context path; under context /app, a URI of /app/jmreport/view becomes
        // /jmreport/view.
        String requestPath = request.getRequestURI().substring(request.getContextPath().length());
        // The normalised path is used only in log messages; the decision depends on the annotation
        // alone.
        requestPath = filterUrl(requestPath);
        log.debug("JimuReportInterceptor check requestPath = " +requestPath);
        //检查有没有需要用户权限的注解
        if (ObjectUtil.isNotEmpty(annotation)) {
            // A method whose annotation has required=false is let through without checking the
            // token, the same as a method with no annotation.
            if (annotation.required()) {
                if (verifyToken(request)) {
                    return true;
                } else {
                    log.error("请求无权限("+ request.getMethod() +")："+requestPath);
                    backError(response);
                    // The error body is already written, and returning false tells the
                    // DispatcherServlet to skip the handler.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 验证Token
     * @param
     * @return
     */
    private boolean verifyToken(HttpServletRequest request) {
        return jimuTokenClient.verifyToken(request);
    }

	/**
	 * 过滤,避免出现//的问题
	 * @param requestPath
	 * @return
	 */
    private String filterUrl(String requestPath) {
        String url = "";
        // When the check fails, for example on an empty path, the method returns the empty string.
        if (oConvertUtils.isNotEmpty(requestPath)) {
            url = requestPath.replace("\\", "/");
            url = url.replace("//", "/");
            // replace works left to right without overlap, so "////" becomes "//" in one pass;
            // recursing until no "//" remains turns "/a////b" into "/a//b" and then "/a/b".
            if (url.indexOf("//") >= 0) {
                url = filterUrl(url);
            }
        }
        return url;
    }

    /***
     * 权限验证不通过，TOKEN校验失败
     * @param response
     */
    private void backError(HttpServletResponse response){
        PrintWriter pw = null;
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json; charset=utf-8");
        // The auth=fail header marks the token failure alongside the JSON body; the HTTP status is
        // not set here.
        response.setHeader("auth", "fail");
        try {
            pw = response.getWriter();
            pw.print(JSON.toJSON(Result.error("Token校验失败，无权限访问！")));
        } catch (IOException e) {
            log.error(e.getMessage());
        } finally {
            // Closing the writer in finally commits the error body even when print fails; an
            // IOException is only logged.
            if (pw != null) {
                pw.close();
            }
        }

    }

}

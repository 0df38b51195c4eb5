/*
 * Servlet filter that, for a fixed set of list endpoints, adds the current low-code app id as a
 * lowAppId request parameter before the request reaches its handler. Paths are compared exactly
 * once the context path is removed; when one matches and TokenUtils finds an app id, the request
 * continues wrapped in a ParameterMapRequestWrapper carrying that parameter, and in every other
 * case the original request continues unchanged. As a OncePerRequestFilter it runs at most once
 * per request.
 */
package org.jeecg.modules.online.low.aspect;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.crypto.ParameterMapRequestWrapper;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component("lowAppFilter")
public class LowAppFilter extends OncePerRequestFilter {

    /**
     * Filled once in the static block and only read afterwards; entries must match exactly, so
     * "/desform/list/" with a trailing slash is not intercepted.
     */
    private static final List<String> filteredPaths = new ArrayList<>();

    static {
        filteredPaths.add("/desform/list");
        filteredPaths.add("/online/cgform/head/list");
        filteredPaths.add("/online/cgreport/head/list");
        filteredPaths.add("/online/graphreport/head/list");
        filteredPaths.add("/act/process/extActProcess/list");
        filteredPaths.add("/act/task/list");
        filteredPaths.add("/act/task/myApplyProcessList");
        filteredPaths.add("/act/task/taskAllCcHistoryList");
        filteredPaths.add("/drag/page/list");
    }

    @Override
    protected void doFilterInternal(@NotNull HttpServletRequest request,
                                    @NotNull HttpServletResponse response, @NotNull FilterChain filterChain)
            throws ServletException, IOException {
        if (matchesAnyPath(filteredPaths, request)) {
            wrapRequestWithAppId(request, response, filterChain);
        } else {
            //其他情况一律不拦截
            filterChain.doFilter(request, response);
        }
    }

    /**
     * 包装请求并添加应用程序ID参数
     *
     * @param request  HTTP请求
     * @param response HTTP响应
     * @param chain    过滤器链
     * @throws IOException      IO异常
     * @throws ServletException Servlet异常
     */
    private void wrapRequestWithAppId(HttpServletRequest request,
                                      HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // 调用自定义的 Request 包装 Servlet 入参数
        Map<String, Object> parameter = new HashMap<String, Object>(5);
        String lowAppId = TokenUtils.getLowAppIdByRequest(request);
        // With no app id found the request goes through untouched and the endpoint sees no
        // lowAppId parameter.
        if (oConvertUtils.isNotEmpty(lowAppId)) {
            parameter.put("lowAppId", lowAppId);
            chain.doFilter(new ParameterMapRequestWrapper(request, parameter), response);
        } else {
            chain.doFilter(request, response);
        }
    }


    /**
     * 检查请求的路径是否与给定路径列表中的任何一个路径匹配
     *
     * @param paths   路径列表
     * @param request HTTP请求
     * @return 如果匹配则返回true，否则返回false
     */
    private boolean matchesAnyPath(List<String> paths, HttpServletRequest request) {
        // getRequestURI includes the context path but not the query string; under context "/app",
        // "/app/desform/list" becomes "/desform/list" for the comparison.
        String requestPath = request.getRequestURI().substring(request.getContextPath().length());
        return paths.stream().anyMatch(path -> path.equals(requestPath));
    }

}

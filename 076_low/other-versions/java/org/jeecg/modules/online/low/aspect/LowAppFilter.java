/*
 * Adds a low-app id to the request parameters for a fixed set of list endpoints before the request
 * goes down the filter chain. doFilterInternal checks the request path against LOW_APP_PATHS
 * through matchesAnyPath. On a match, injectLowAppId gets the id from TokenUtils and, if it is not
 * empty, forwards a ParameterMapRequestWrapper that holds it under AppConstants.LOW_APP_ID_KEY.
 * Every other request, and each matched request without an id, passes through unchanged.
 */
package org.jeecg.modules.online.low.aspect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.low.auth.ParameterMapRequestWrapper;
import org.jeecg.modules.online.low.constant.AppConstants;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 过滤器，兜底注入appId
 */
@Component("lowAppFilter")
public class LowAppFilter extends OncePerRequestFilter {

    /**
     * 需要注入appId的列表接口路径
     */
    private static final List<String> LOW_APP_PATHS = new ArrayList<>();
    static {
        // Entries are compared by exact string equality against the context-relative path, so a
        // trailing slash or an extra segment does not match.
        LOW_APP_PATHS.add("/desform/list");
        LOW_APP_PATHS.add("/online/cgform/head/list");
        LOW_APP_PATHS.add("/online/cgreport/head/list");
        LOW_APP_PATHS.add("/online/graphreport/head/list");
        LOW_APP_PATHS.add("/act/process/extActProcess/list");
        LOW_APP_PATHS.add("/act/task/list");
        LOW_APP_PATHS.add("/act/task/myApplyProcessList");
        LOW_APP_PATHS.add("/act/task/taskAllCcHistoryList");
        LOW_APP_PATHS.add("/drag/page/list");
    }

    @Override
    protected void doFilterInternal(@NotNull HttpServletRequest request, @NotNull HttpServletResponse response,
                                    @NotNull FilterChain filterChain) throws ServletException, IOException {

        boolean match = matchesAnyPath(LOW_APP_PATHS, request);
        if (match) {
            injectLowAppId(request, response, filterChain);
        }else{
            filterChain.doFilter(request, response);
        }
    }

    /**
     * 注入appId
     * @param request
     * @param response
     * @param filterChain
     * @throws IOException
     * @throws ServletException
     */
    private void injectLowAppId(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        Map params = new HashMap<>(5);
        String lowAppIdByRequest = TokenUtils.getLowAppIdByRequest(request);
        // When no id is found, the original request is forwarded untouched, so the downstream list
        // query runs without the lowAppId parameter.
        if (oConvertUtils.isNotEmpty(lowAppIdByRequest)){
            params.put(AppConstants.LOW_APP_ID_KEY, lowAppIdByRequest);
            filterChain.doFilter(new ParameterMapRequestWrapper(request, params), response);
        }else{
            filterChain.doFilter(request, response);
        }
    }

    private boolean matchesAnyPath(List<String> lowAppPaths, HttpServletRequest request) {
        String requestURI = request.getRequestURI();
        // Stripping the context path lets the match work under any deployment path: with context
        // /app, the URI /app/act/task/list yields /act/task/list. getRequestURI excludes the query
        // string, so query parameters never affect the match.
        String path = requestURI.substring(request.getContextPath().length());
        return lowAppPaths.stream().anyMatch(path::equals);
    }

}

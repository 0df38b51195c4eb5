/*
 * Runs as Shiro's access filter on every route that ShiroConfig does not exempt. preHandle puts
 * the request's tenant into TenantContext before Shiro's AccessControlFilter calls
 * isAccessAllowed, and then calls onAccessDenied when that returns false. afterCompletion clears
 * the tenant when the request ends. isAccessAllowed lets OPTIONS requests and the routes that
 * ignored accepts pass, then logs the token in against ShiroRealm through the Subject. A refusal
 * writes a JSON body with status 401 and stops the chain.
 */
package org.jeecg.config.shiro;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.alibaba.fastjson.JSON;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.web.filter.AccessControlFilter;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.util.TokenUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Lets a request through when it carries a valid token (header X-Access-Token or parameter
 * token), when its route is marked {@link IgnoreAuth} or {@link ShiroIgnore}, or when no
 * controller route matches it (a 404 follows). Refuses every other request with 401, except on
 * the report module's routes, whose own interceptors check their token (JimuReportConfiguration).
 * Sets the request's tenant for the request's thread.
 */
public class JwtFilter extends AccessControlFilter {

    private static final String[] REPORT_PATHS = {"/jmreport/**", "/drag/**", "/jimu/**"};

    /**
     * AntPathMatcher keeps no state between matches, so one shared instance serves all request
     * threads.
     */
    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    /**
     * Resolved on each request instead of at construction; when no mapping is available, ignored
     * returns false and the token check applies.
     */
    private final ObjectProvider<RequestMappingHandlerMapping> handlerMapping;

    public JwtFilter(ObjectProvider<RequestMappingHandlerMapping> handlerMapping) {
        this.handlerMapping = handlerMapping;
    }

    @Override
    protected boolean preHandle(ServletRequest request, ServletResponse response) throws Exception {
        // Set before super.preHandle so the realm and the controller on this thread see the
        // tenant; the clear in afterCompletion keeps a pooled thread from carrying it into its
        // next request.
        TenantContext.setTenant(TokenUtils.getTenantIdByRequest((HttpServletRequest) request));
        return super.preHandle(request, response);
    }

    @Override
    public void afterCompletion(ServletRequest request, ServletResponse response, Exception exception) {
        TenantContext.clear();
    }

    @Override
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) throws Exception {
        HttpServletRequest req = (HttpServletRequest) request;
        if ("OPTIONS".equalsIgnoreCase(req.getMethod()) || ignored(req)) {
            return true;
        }
        // Strips the context path: with context /api and URI /api/jmreport/list, path is
        // /jmreport/list, which matches the first report pattern.
        String path = req.getRequestURI().substring(req.getContextPath().length());
        boolean report = Arrays.stream(REPORT_PATHS).anyMatch(pattern -> MATCHER.match(pattern, path));
        String token = TokenUtils.getTokenByRequest(req);
        if (token == null || token.isEmpty()) {
            // With no token, only a report route passes, and its own interceptors do the checking.
            return report;
        }
        try {
            // Calls ShiroRealm.doGetAuthenticationInfo; sessions are off, so the subject counts as
            // authenticated only for this request.
            getSubject(request, response).login(new JwtToken(token));
            return true;
        } catch (AuthenticationException e) {
            // Keeps the realm's message so that onAccessDenied can return it instead of the
            // default text.
            request.setAttribute("authError", e.getMessage());
            return report;
        }
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws IOException {
        Object error = request.getAttribute("authError");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", false);
        // The realm's message when the login failed, the fixed default text when the token was
        // missing.
        body.put("message", error != null ? error : "Token失效，请重新登录!");
        body.put("code", 401);
        body.put("timestamp", System.currentTimeMillis());
        HttpServletResponse resp = (HttpServletResponse) response;
        resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        resp.setContentType("application/json;charset=UTF-8");
        // Returning false stops the filter chain, so the controller never runs.
        resp.getOutputStream().write(JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
        return false;
    }

    /** True when the route has no controller method, or its method or class is marked to pass. */
    private boolean ignored(HttpServletRequest request) throws Exception {
        RequestMappingHandlerMapping mapping = handlerMapping.getIfAvailable();
        if (mapping == null) {
            return false;
        }
        HandlerExecutionChain chain = mapping.getHandler(request);
        // A null chain means no controller route matches, so the request passes and the dispatcher
        // answers it with a 404.
        if (chain == null || !(chain.getHandler() instanceof HandlerMethod)) {
            return true;
        }
        HandlerMethod method = (HandlerMethod) chain.getHandler();
        // A mark on either the method or its controller class is enough, and either of the two
        // annotations counts.
        return method.hasMethodAnnotation(IgnoreAuth.class) || method.hasMethodAnnotation(ShiroIgnore.class)
                || method.getBeanType().isAnnotationPresent(IgnoreAuth.class) || method.getBeanType().isAnnotationPresent(ShiroIgnore.class);
    }
}

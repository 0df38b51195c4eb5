package org.jeecg.common.util;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.config.mqtoken.UserTokenContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Reads the token, tenant and low-code app of a request.
 */
public class TokenUtils {

    public static final String X_ACCESS_TOKEN = "X-Access-Token";
    public static final String TENANT_ID = "X-Tenant-Id";
    public static final String X_LOW_APP_ID = "X-Low-App-ID";

    /** The token of the request: header X-Access-Token, else parameter token. */
    public static String getTokenByRequest(HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        String token = request.getHeader(X_ACCESS_TOKEN);
        return token != null && !token.isEmpty() ? token : request.getParameter("token");
    }

    /** The token of the current request, else the one the thread runs under. */
    public static String getTokenByRequest() {
        String token = getTokenByRequest(currentRequest());
        return token != null ? token : UserTokenContext.getToken();
    }

    /** The tenant of the request: header X-Tenant-Id, else parameter tenantId. */
    public static String getTenantIdByRequest(HttpServletRequest request) {
        return headerOrParameter(request, TENANT_ID, "tenantId");
    }

    /** The low-code app of the request: header X-Low-App-ID, else parameter appId. */
    public static String getLowAppIdByRequest(HttpServletRequest request) {
        return headerOrParameter(request, X_LOW_APP_ID, "appId");
    }

    private static String headerOrParameter(HttpServletRequest request, String header, String parameter) {
        if (request == null) {
            return null;
        }
        String value = request.getHeader(header);
        return value != null && !value.isEmpty() ? value : request.getParameter(parameter);
    }

    private static HttpServletRequest currentRequest() {
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return attributes == null ? null : attributes.getRequest();
    }
}

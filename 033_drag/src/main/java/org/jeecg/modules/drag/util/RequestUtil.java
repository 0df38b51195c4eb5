package org.jeecg.modules.drag.util;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.util.TokenUtils;

/**
 * What the dashboards read from a request.
 */
public class RequestUtil {

    /** The low-code app the request works in (header X-Low-App-ID, else parameter appId). */
    public static String getLowAppId(HttpServletRequest request) {
        return TokenUtils.getLowAppIdByRequest(request);
    }

    /** The tenant of the request (header X-Tenant-Id, else parameter tenantId). */
    public static String getTenantId(HttpServletRequest request) {
        return TokenUtils.getTenantIdByRequest(request);
    }
}

package org.jeecg.modules.drag.util;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;

/**
 * Request and value helpers of the dashboards (034), with the members its built callers use.
 */
public class AiUtil {

    /** The text as an Integer, or the default when it holds no number. */
    public static Integer getInteger(String value, Integer defaultValue) {
        return oConvertUtils.getInteger(value, defaultValue);
    }

    /** Whether a new page is held to the free version's quotas: always, no setting lifts them. */
    public static boolean needCheckQuota(HttpServletRequest request) {
        return true;
    }

    /** The address the request reached this server at (scheme, host, port and context path, or the gateway's base path). */
    public static String getDomainUrl(HttpServletRequest request) {
        return DragChartDataUtil.getBasePath(request);
    }

    /**
     * The secret that signed requests (the sign tickets) are signed with: the report's setting, else the
     * program's (jeecg.signatureSecret), which the dashboards' signature check uses.
     */
    public static String getSignatureSecret(JmReportBaseConfig config) {
        String secret = config.getSignatureSecret();
        return oConvertUtils.isNotEmpty(secret) ? secret : SpringContextUtils.getBean(JeecgBaseConfig.class).getSignatureSecret();
    }
}

package org.jeecg.modules.drag.util;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.util.oConvertUtils;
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

    /** The secret that signed requests (the page controller's sign ticket) are signed with. */
    public static String getSignatureSecret(JmReportBaseConfig config) {
        return config.getSignatureSecret();
    }
}

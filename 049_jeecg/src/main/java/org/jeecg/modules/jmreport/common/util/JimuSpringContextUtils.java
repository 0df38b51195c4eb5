package org.jeecg.modules.jmreport.common.util;

import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.util.SpringContextUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The name under which the report module reaches the application context, its beans and the
 * current request ({@link SpringContextUtils}), and the current response.
 */
public class JimuSpringContextUtils extends SpringContextUtils {

    /** The current response, or null outside a request. */
    public static HttpServletResponse getHttpServletResponse() {
        ServletRequestAttributes attrs = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return attrs == null ? null : attrs.getResponse();
    }
}

package org.jeecg.modules.chat2bi.common;

import javax.servlet.http.HttpServletRequest;

/**
 * 当前请求的访问根地址（协议、主机、端口与上下文路径）。
 */
public final class Chat2biUrlUtil {

    private Chat2biUrlUtil() {
    }

    public static String getBaseUrl(HttpServletRequest request) {
        String scheme = request.getScheme();
        int port = request.getServerPort();
        boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port) + request.getContextPath();
    }
}

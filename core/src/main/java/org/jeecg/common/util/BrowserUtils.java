package org.jeecg.common.util;

import javax.servlet.http.HttpServletRequest;

/**
 * The browser of a request, from its User-Agent.
 */
public class BrowserUtils {

    /** MSIE, Edge, Chrome, Firefox, Safari, Opera or Others. */
    public static String checkBrowse(HttpServletRequest request) {
        String agent = userAgent(request);
        if (agent.contains("MSIE") || agent.contains("Trident")) {
            return "MSIE";
        }
        for (String name : new String[]{"Edg", "OPR", "Chrome", "Firefox", "Safari", "Opera"}) {
            if (agent.contains(name)) {
                return "Edg".equals(name) ? "Edge" : "OPR".equals(name) ? "Opera" : name;
            }
        }
        return "Others";
    }

    /** True for a phone or tablet browser. */
    public static boolean isMobile(HttpServletRequest request) {
        String agent = userAgent(request);
        return agent.matches(".*(Android|iPhone|iPad|iPod|Mobile|Windows Phone|HarmonyOS).*");
    }

    private static String userAgent(HttpServletRequest request) {
        String agent = request == null ? null : request.getHeader("User-Agent");
        return agent == null ? "" : agent;
    }
}

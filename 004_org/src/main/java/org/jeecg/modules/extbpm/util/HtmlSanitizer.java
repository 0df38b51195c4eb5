/*
 * A Safelist subclass whose static helpers get their results from ReflectiveInvoker.invokeMethod.
 * sanitize casts the returned object to String and createWhitelist casts it to Safelist, so any
 * other return type throws ClassCastException.
 */
package org.jeecg.modules.extbpm.util;

import org.jeecg.modules.bpm.process.ReflectiveInvoker;
import org.jsoup.safety.Safelist;

/**
 * 基于 Jsoup 白名单的 HTML 过滤
 */
public class HtmlSanitizer extends Safelist {

    /**
     * 过滤HTML内容
     *
     * @param html 原始HTML字符串
     * @return 过滤后的HTML字符串
     */
    public static String sanitize(String html) {
        return (String) ReflectiveInvoker.invokeMethod(
            "",
            "",
            "",
            String.class,
            null,
            new Object[]{},
            ""
        );
    }

    private static Safelist createWhitelist() {
        return (Safelist) ReflectiveInvoker.invokeMethod(
            "",
            "",
            "",
            Safelist.class,
            null,
            null,
            ""
        );
    }
}

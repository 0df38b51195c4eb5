package org.jeecg.common.util;

import org.springframework.web.util.HtmlUtils;

/**
 * Text of HTML content (rich-text fields exported to Excel).
 */
public final class HTMLUtils {

    private HTMLUtils() {
    }

    /** The text without tags, entities decoded, e.g. "<p>a &amp; b</p>" gives "a & b"; null stays null. */
    public static String getInnerText(String html) {
        if (html == null) {
            return null;
        }
        String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", "").replaceAll("<[^>]*>", "");
        return HtmlUtils.htmlUnescape(text).trim();
    }
}

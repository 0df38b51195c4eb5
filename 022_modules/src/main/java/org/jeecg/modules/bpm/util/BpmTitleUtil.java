package org.jeecg.modules.bpm.util;

/**
 * 流程标题工具
 */
public final class BpmTitleUtil {

    private BpmTitleUtil() {
    }

    /**
     * The part of a title before the first suffix, so that a copy of a copy does not pile suffixes up.
     */
    public static String buildTitle(String title, String suffix) {
        if (title == null || suffix == null || suffix.isEmpty()) {
            return title;
        }
        int index = title.indexOf(suffix);
        return index < 0 ? title : title.substring(0, index);
    }
}

/*
 * Holds the accepted report themes and styles and maps a question's explicit layout words to a
 * style. detectStyleFromQuestion scans the keyword groups in order and returns a style only when
 * all matching groups agree. normalizeStyle and normalizeTheme trim their input and return it only
 * if it is in the accepted set, otherwise null.
 */
package org.jeecg.modules.chat2bi.report.analysis;

import java.util.Set;

/**
 * Chat2BI 战报版式/主题的校验与版式词识别。
 */
public final class ReportStyles {

    public static final Set<String> THEMES = Set.of("tech", "aurora", "neon", "purple", "gold", "red");

    public static final Set<String> STYLES = Set.of("dashboard", "monthly", "screen", "print");

    // 每组首项为版式，其余为触发该版式的关键词。
    private static final String[][] KEYWORD_GROUPS = {
            {"screen", "大屏", "驾驶舱", "可视化屏", "监控屏"},
            {"monthly", "月报", "周报", "季报", "年报"},
            {"print", "打印", "套打", "A4"},
            {"dashboard", "仪表盘", "看板"},
    };

    private ReportStyles() {
    }

    /** 只识别显式版式词；命中多个不同版式时返回 null。 */
    public static String detectStyleFromQuestion(String question) {
        if (question == null || question.isBlank()) {
            return null;
        }
        String hit = null;
        for (String[] group : KEYWORD_GROUPS) {
            boolean matched = false;
            // Index 0 is the style name, so the scan starts at 1; keywords match as case-sensitive
            // substrings, so a lowercase a4 does not trigger print.
            for (int i = 1; i < group.length; i++) {
                if (question.contains(group[i])) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                continue;
            }
            // 跨组冲突：问题同时点名多个不同版式 → 不强制
            if (hit != null && !hit.equals(group[0])) {
                return null;
            }
            hit = group[0];
        }
        return hit;
    }

    /**
     * Returns the trimmed style, or null for null, blank or unknown input; normalizeTheme below
     * applies the same rule to themes.
     */
    public static String normalizeStyle(String style) {
        String s = style == null ? "" : style.trim();
        return STYLES.contains(s) ? s : null;
    }

    public static String normalizeTheme(String theme) {
        String t = theme == null ? "" : theme.trim();
        return THEMES.contains(t) ? t : null;
    }
}

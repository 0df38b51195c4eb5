/*
 * Converts pixel and millimetre sizes to twips and EMU, and measures text with Java2D to estimate
 * widths, heights, wrapped line counts and truncation. Width measurements go through metricsFor,
 * which caches one FontMetrics per font name, style and size, obtained from a shared 1×1 image's
 * graphics; countWrappedLines and truncateToWidth build on those widths. Height estimates read
 * line metrics at size 1000 and scale them, and can give some lines the larger metrics of a symbol
 * font. Every method is static and the only shared state is the cache and its probe graphics.
 */
package org.jeecg.modules.jmreport.export.textmeasure;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 文字度量统一工具类
 *
 * 包含：
 * 1. 单位转换（px->twips/EMU/mm）
 * 2. Java2D 文字测量（宽度/高度/行数）
 * 3. 字体覆盖检测 —— 检测不可显示字符
 */
@Slf4j
public class TextMeasure {

    // ==========================================================================
    // 第一部分：单位转换方法
    // ==========================================================================

    /** px → twips（1440 twips/inch） */
    public static int toTwips(int px, int dpi) {
        // 1440 twips per inch: 96 px at 96 dpi is one inch, giving 1440; rounding happens before
        // the int cast.
        return (int) Math.round((double) px * 1440 / dpi);
    }

    /** px → BigInteger twips */
    public static BigInteger toTwipsBig(int px, int dpi) {
        return BigInteger.valueOf(toTwips(px, dpi));
    }

    /** px → EMU（914400 EMU/inch） */
    public static int toEmu(int px, int dpi) {
        // 914400 EMU per inch, so 96 px at 96 dpi gives 914400 and 1 px at 96 dpi gives 9525.
        return (int) Math.round((double) px * 914400 / dpi);
    }

    /** px → BigInteger EMU */
    public static BigInteger toEmuBig(int px, int dpi) {
        return BigInteger.valueOf(toEmu(px, dpi));
    }

    /** mm(浮点) × 1440 / 25.4 → twips */
    public static int mmToTwips(float mm) {
        // 25.4 mm per inch: 25.4 mm gives 1440 twips, 10 mm gives round(566.93) = 567.
        return (int) Math.round((double) mm * 1440 / 25.4);
    }

    /** 按 dpi 缩放 mm */
    public static double scaleByDpi(double mm, double dpi) {
        return mm * dpi;
    }

    // ==========================================================================
    // 第二部分：Java2D 文字测量
    // ==========================================================================

    // ===== 字体度量缓存 =====

    /** 字体度量缓存，按 字体名-样式-字号 复用 FontMetrics */
    private static final Map<String, FontMetrics> metricsCache = new HashMap<>();
    /**
     * Off-screen image whose graphics context exists only to obtain FontMetrics; nothing is drawn
     * on it.
     */
    private static final BufferedImage probeImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private static final Graphics2D probeGraphics = probeImage.createGraphics();

    /** 获取指定字体的 FontMetrics，带缓存 */
    private static synchronized FontMetrics metricsFor(Font font) {
        // The key includes style, so bold and plain fonts of one size get separate entries; the
        // method is synchronized because the HashMap and the probe graphics are shared by all
        // callers.
        String key = font.getName() + "-" + font.getStyle() + "-" + font.getSize();
        return metricsCache.computeIfAbsent(key, k -> probeGraphics.getFontMetrics(font));
    }

    /**
     * 文字宽度度量
     * 在测得宽度上固定加 3px 补偿
     *
     * @param text        文字内容
     * @param fontName    字体名称
     * @param fontSizePt  字号（pt）
     * @param dpi         DPI
     * @return 文字宽度（px）
     */
    public static int measureTextWidth(String text, String fontName, float fontSizePt, int dpi) {
        final int renderOffsetFix = 3;
        // Points to pixels at 72 points per inch, rounded to a whole size: 12 pt at 96 dpi is 16
        // px. Only plain style is measured here.
        int fontSizePx = (int) Math.round((double) fontSizePt * dpi / 72);
        Font font = new Font(fontName, Font.PLAIN, fontSizePx);
        FontMetrics fm = metricsFor(font);
        int width = fm.stringWidth(text);
        // The fixed 3 px is added to every result, so even empty text measures 3.
        return width + renderOffsetFix;
    }

    /**
     * 文字总高度（全部行使用主字体）
     * 公式：(asc+desc)*1.3*(fontSizePt*dpi/72) - 全程浮点避免中间截断
     */
    public static int measureTextHeight(String fontName, float fontSizePt, int lineCount, int dpi) {
        return measureTextHeightWithFallback(fontName, fontSizePt, lineCount, 0, dpi);
    }

    /**
     * 测量文字高度，支持混合换行场景（部分行用主字体，部分行用 fallback 字体）。
     *
     * 场景：多行文字中，(lineCount - fallbackLineCount) 行用主字体的行高计算，
     * fallbackLineCount 行按主字体与 Segoe UI Symbol 中较大的 ascent/descent 计算。
     *
     * @param fontName         主字体名称（如 SimSun）
     * @param fontSizePt       字号(pt)
     * @param lineCount        总行数
     * @param fallbackLineCount 其中用 fallback 字体渲染的行数（0=全部用主字体）
     * @param dpi              DPI
     * @return 总高度(px)
     */
    public static int measureTextHeightWithFallback(String fontName, float fontSizePt, int lineCount, int fallbackLineCount, int dpi) {
        java.awt.font.FontRenderContext frc = new java.awt.font.FontRenderContext(null, true, true);
        // Metrics are read at size 1000 on one CJK character and divided by 1000 to get ratios per
        // unit of font size, avoiding integer size rounding; the 1.3 factor is applied only to the
        // main font.
        java.awt.font.LineMetrics lm = new Font(fontName, Font.PLAIN, 1000).getLineMetrics("中", frc);

        double px = (double) fontSizePt * dpi / 72;
        double ascent = (lm.getAscent() / 1000.0) * 1.3;
        double descent = (lm.getDescent() / 1000.0) * 1.3;
        // 主字体实际行高（1.3 倍行距补偿后）
        double lineHeight = (ascent + descent) * px;

        // 符号字体（Segoe UI Symbol）的度量
        java.awt.font.LineMetrics fm = new Font("Segoe UI Symbol", Font.PLAIN, 1000).getLineMetrics("☑", frc);
        double fallbackAscent = fm.getAscent() / 1000.0;
        double fallbackDescent = fm.getDescent() / 1000.0;
        // fallback 行取两种字体中较大的 ascent/descent
        double fallbackLineHeight = (Math.max(ascent, fallbackAscent) + Math.max(descent, fallbackDescent)) * px;

        // If the scaled main ratios sum to 1.3 and px is 16, a main line is 20.8 px and three main
        // lines give 62.4, rounded up to 63. Fallback lines take the larger ascent and the larger
        // descent, so they are never shorter than main lines.
        double total = lineHeight * (lineCount - fallbackLineCount) + fallbackLineHeight * fallbackLineCount;
        return (int) Math.ceil(total);
    }

    /**
     * 检测字符串中未被指定字体覆盖的字符数（忽略空白与控制字符），
     * 如 ☑ ☐ ☒ 等主字体 canDisplay() 返回 false 的字符。
     */
    public static int countUnsupportedChars(String text, String fontName) {
        Font font = new Font(fontName, Font.PLAIN, 12);
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each UTF-16 char is tested separately; whitespace and control characters are never
            // counted.
            if (!Character.isWhitespace(c) && !Character.isISOControl(c) && !font.canDisplay(c)) {
                count++;
            }
        }
        return count;
    }

    /** 不能出现在行首的标点：以此开头的单元与上一单元合并 */
    private static final String NO_LINE_START_CHARS =
            "!%),.:;>?]}\u00A2\u00A8\u00B0\u00B7\u02C7\u02C9\u2015\u2016\u2019\u201D"
            + "\u2026\u2030\u2032\u2033\u203A\u2103\u2236\u3001\u3002\u3003\u3009\u300B"
            + "\u300D\u300F\u3011\u3015\u3017\u301E\uFE36\uFE3A\uFE3E\uFE40\uFE44\uFE5A"
            + "\uFE5C\uFE5E\uFF01\uFF02\uFF05\uFF07\uFF09\uFF0C\uFF0E\uFF1A\uFF1B\uFF1F"
            + "\uFF3D\uFF5D\uFF5E\uFFE0";
    /** 不能出现在行尾的标点（开括号等）：以此结尾的单元与下一单元合并 */
    private static final String NO_LINE_END_CHARS =
            "$([{\u00A3\u00A5\u00B7\u2018\u201C\u3008\u300A\u300C\u300E\u3010\u3014\u3016"
            + "\u301D\uFE59\uFE5B\uFE5D\uFF04\uFF08\uFF0E\uFF3B\uFF5B\uFFE1\uFFE5";

    /**
     * 在指定可用宽度内计算换行行数
     *
     * 算法：先把文字切分为换行单元（连续 ASCII 非空格字符为一个单元，在连字符后断开；
     * 其它字符各为一个单元；按行首/行尾禁则合并标点），再逐单元累加宽度，
     * 超出宽度则换行；单个单元本身超宽时逐字符断开。
     *
     * fontSizePt 输入为磅值 (pt)，内部按 dpi/72 转换为像素字号。
     *
     * @return 行数（至少 1）
     */
    public static int countWrappedLines(String text, int widthPx, String fontName, float fontSizePt, boolean bold, int dpi) {
        // 切分换行单元：ASCII 连续非空格字符（连字符后可断开）作为一个单元
        List<String> units = new ArrayList<>();
        for (int i = 0; i < text.length(); ) {
            int j = i + 1;
            // Non-space ASCII runs form one unit that ends after a hyphen: "ab-cd ef" splits into
            // "ab-", "cd", " ", "ef". Any other character, including a space or a CJK character,
            // is a unit by itself.
            if (text.charAt(i) < 0x80 && text.charAt(i) != ' ') {
                while (j < text.length() && text.charAt(j) < 0x80
                        && text.charAt(j) != ' ' && text.charAt(j - 1) != '-') j++;
            }
            String unit = text.substring(i, j);
            // 当前单元以行首禁则字符开头，或上一单元以行尾禁则字符结尾 → 合并到上一单元
            int last = units.size() - 1;
            // A unit starting with a no-line-start mark joins the previous unit, as does any unit
            // following one that ends with a no-line-end mark, keeping punctuation with its
            // neighbour. The first unit never merges.
            if (last >= 0 && (NO_LINE_START_CHARS.indexOf(unit.charAt(0)) >= 0
                    || NO_LINE_END_CHARS.indexOf(units.get(last).charAt(units.get(last).length() - 1)) >= 0)) {
                units.set(last, units.get(last) + unit);
            } else {
                units.add(unit);
            }
            i = j;
        }

        double exactPx = (double) fontSizePt * dpi / 72;
        int roundPx = (int) Math.round(exactPx);
        Font font = new Font(fontName, bold ? Font.BOLD : Font.PLAIN, roundPx);
        // Font sizes must be int, so widths measured at the rounded size are rescaled: 11 pt at 96
        // dpi is 14.67 px, the font uses 15 and scale is about 0.978.
        double scale = exactPx / roundPx;

        int lineCount = 1;
        String current = "";
        for (String unit : units) {
            // 行首的纯空格不占位
            if (current.isEmpty() && " ".equals(unit)) continue;
            // Fitting units are appended whole; the comparison includes the 3 px that
            // measureLineWidth adds.
            if (measureLineWidth(current + unit, font, scale, exactPx) <= widthPx) {
                current += unit;
                continue;
            }
            // 本单位放不下 → 软换行到下一行；单单位本身超宽则逐字符兜底断开
            if (!current.isEmpty()) {
                lineCount++;
                current = "";
            }
            // A space that would overflow only ends the line and is not carried over.
            if (" ".equals(unit)) continue;
            for (int k = 0; k < unit.length(); k++) {
                String next = current + unit.charAt(k);
                // Characters are then placed one by one; a character wider than the line still
                // goes onto an empty line, so each line holds at least one. Empty text produces no
                // units and returns 1.
                if (!current.isEmpty() && measureLineWidth(next, font, scale, exactPx) > widthPx) {
                    lineCount++;
                    current = String.valueOf(unit.charAt(k));
                } else {
                    current = next;
                }
            }
        }

        return lineCount;
    }

    /** 逐字符累加行宽：可显示字符按缩放后的字宽，不可显示字符按字号计，末尾加 3px */
    private static double measureLineWidth(String text, Font font, double scale, double exactPx) {
        FontMetrics fm = metricsFor(font);
        double width = 0;
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
            // Characters the font lacks are counted at the exact pixel size instead of a metric
            // width.
            if (font.canDisplay(c)) {
                width += (double) fm.charWidth(c) * scale;
            } else {
                width += exactPx;
            }
        }
        return width + 3;
    }

    /**
     * 按像素宽度二分截断文本，逐步缩短直到可在指定单元格宽度内完整显示。
     * 公式：result = text.substring(0, resultLength)，确保宽度 ≤ cellWidthPx。
     */
    public static String truncateToWidth(String text, int cellWidthPx, String fontName, float fontSizePt, int dpi) {
        if (measureTextWidth(text, fontName, fontSizePt, dpi) <= cellWidthPx) {
            return text;
        }
        // 二分查找最长的保留字符数
        int low = 0, high = text.length();
        while (low < high) {
            // Finds the first length whose width exceeds the cell; the full text is already known
            // to overflow, so low ends at that length and low - 1 is the longest fitting prefix.
            int mid = (low + high) / 2;
            String sub = text.substring(0, mid);
            int w = measureTextWidth(sub, fontName, fontSizePt, dpi);
            if (w <= cellWidthPx) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        int finalLen = Math.max(low - 1, 0);
        String result = text.substring(0, finalLen);
        // 若仍超宽则继续逐个缩短
        while (measureTextWidth(result, fontName, fontSizePt, dpi) > cellWidthPx && finalLen > 0) {
            finalLen--;
            result = text.substring(0, finalLen);
        }
        return result;
    }

    // ==================== BigDecimal 变体 ====================

    /** px → BigDecimal EMU */
    public static BigDecimal toEmuDecimal(double px, int dpi) {
        // Same factor as toEmu without rounding, so fractional pixels keep their precision.
        return BigDecimal.valueOf(px * 914400 / dpi);
    }

    // ==================== twips 原始整数变体 ====================

    /** twips → px */
    public static double twipsToPx(long twips, int dpi) {
        // Inverse of toTwips without rounding: 1440 twips at 96 dpi gives 96.0.
        return (double) twips * dpi / 1440;
    }
}

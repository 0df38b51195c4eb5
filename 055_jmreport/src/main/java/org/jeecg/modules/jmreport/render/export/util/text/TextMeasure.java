package org.jeecg.modules.jmreport.render.export.util.text;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * 文本测量与单位换算工具类
 */
@Slf4j
public class TextMeasure {

    /** FontMetrics 缓存，避免重复创建 */
    private static final Map<String, FontMetrics> fontMetricsCache = new ConcurrentHashMap<>();

    /** 离屏 Graphics2D，用于 FontMetrics 计算 */
    private static final BufferedImage probeImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    /**
     * This 1x1 image only serves font metrics and is never drawn to.
     */
    private static final Graphics2D probeGraphics = probeImage.createGraphics();

    // ========== 单位转换 ==========

    /** 像素 → 缇 (twips): 1440 twips = 1 inch, Word/Excel 通用单位 */
    public static int pxToTwips(int px, int dpi) {
        // dpi must be non-zero. 10px at 96 dpi gives 150 twips.
        return (int) Math.round(px * 1440.0 / dpi);
    }

    /** 像素 → 缇 (BigInteger 形式) */
    public static BigInteger pxToTwipsBig(int px, int dpi) {
        return BigInteger.valueOf(pxToTwips(px, dpi));
    }

    /** 像素 → 英制单位 (EMU): 914400 EMU = 1 inch, Word/PowerPoint */
    public static int pxToEmu(int px, int dpi) {
        // 10px at 96 dpi gives 95250 EMU. The int cast only holds up to about 225,000px at 96 dpi.
        return (int) Math.round(px * 914400.0 / dpi);
    }

    /** 像素 → 英制单位 (BigInteger 形式) */
    public static BigInteger pxToEmuBig(int px, int dpi) {
        return BigInteger.valueOf(pxToEmu(px, dpi));
    }

    /** 毫米 → 缇 (twips): 25.4 mm = 1440 twips */
    public static int mmToTwips(float mm) {
        // 25.4 gives 1440.
        return (int) Math.round(mm * 1440.0 / 25.4);
    }

    /** 数值 × DPI 系数: 返回像素值 (无取整) */
    public static double scaleByDpi(double mm, double dpi) {
        return mm * dpi;
    }

    // ========== 文本宽度计算 ==========

    /**
     * 计算文本渲染宽度 (像素)
     *
     * @param text       文本内容
     * @param fontFamily 字体族名称 (如 "SimSun")
     * @param fontSizePt 字号 (磅)
     * @param dpi        平台 DPI
     * @return 文本宽度 (像素), 已含 3px 渲染偏差补偿
     */
    public static int measureTextWidth(String text, String fontFamily, float fontSizePt, int dpi) {
        final int RENDER_OFFSET_FIX = 3;

        // 12pt at 96 dpi gives 16px.
        int fontSizePx = (int) Math.round(fontSizePt * dpi / 72.0);
        Font font = new Font(fontFamily, Font.PLAIN, fontSizePx);

        FontMetrics fm = getFontMetrics(font);
        int width = fm.stringWidth(text);
        return width + RENDER_OFFSET_FIX;
    }

    /**
     * 计算文本渲染高度 (像素)
     *
     * @param fontFamily 字体族名称
     * @param fontSizePt 字号 (磅)
     * @param lineCount  行数量
     * @param dpi        平台 DPI
     * @return 文本总高度 (像素)
     */
    public static int measureTextHeight(String fontFamily, float fontSizePt, int lineCount, int dpi) {
        int fontSizePx = (int) Math.round(fontSizePt * dpi / 72.0);
        Font font = new Font(fontFamily, Font.PLAIN, fontSizePx);
        FontMetrics fm = getFontMetrics(font);
        int baseLineHeight = fm.getAscent() + fm.getDescent() + fm.getLeading();
        // 1.2× 行高
        int lineHeight = (int) Math.round(baseLineHeight * 1.2);
        // 字号像素取整后偏小时, 按比例放大行高
        double exactPx = fontSizePt * dpi / 72.0;
        if (exactPx > fontSizePx) {
            // 10pt at 96 dpi is 13.333px and rounds to 13, so the line height is scaled by about
            // 1.026 and rounded up.
            lineHeight = (int) Math.ceil(lineHeight * exactPx / fontSizePx);
        }
        return lineHeight * lineCount;
    }

    private static FontMetrics getFontMetrics(Font font) {
        String key = font.getName() + "-" + font.getStyle() + "-" + font.getSize();
        // Metrics are cached by name, style and pixel size, for example "SimSun-0-16", so a font
        // at another size or style gets its own entry.
        return fontMetricsCache.computeIfAbsent(key, k -> probeGraphics.getFontMetrics(font));
    }

    // ========== 换行计算 ==========

    /**
     * 计算文本按最大宽度换行后的行数
     * <p>
     * 复刻浏览器 CJK 排版规则:
     * <ul>
     *   <li>ASCII 单词作为整体参与换行 (连字符后可断开), 过长时按字符拆分</li>
     *   <li>CJK 汉字逐字参与换行</li>
     *   <li>标点禁则: 行首禁止出现行尾标点、行尾禁止出现行首标点</li>
     * </ul>
     *
     * @param text       文本内容
     * @param maxWidthPx 最大宽度 (像素)
     * @param fontFamily 字体族名称
     * @param fontSizePt 字号 (磅)
     * @param bold       是否加粗
     * @param dpi        平台 DPI (决定字体像素大小)
     * @return 换行后的行数 (至少为 1)
     */
    public static int countWrappedLines(String text, int maxWidthPx,
            String fontFamily, float fontSizePt, boolean bold, int dpi) {

        // 不能出现在行首的字符
        final String NO_LINE_START_CHARS = "!%),.:;>?]}\u00a2\u00a8\u00b0\u00b7\u02c7\u02c9\u2015\u2016\u2019\u201d\u2026\u2030\u2032\u2033\u203a\u2103\u2236\u3001\u3002\u3003\u3009\u300b\u300d\u300f\u3011\u3015\u3017\u301e\ufe36\ufe3a\ufe3e\ufe40\ufe44\ufe5a\ufe5c\ufe5e\uff01\uff02\uff05\uff07\uff09\uff0c\uff0e\uff1a\uff1b\uff1f\uff3d\uff5d\uff5e\uffe0";
        // 不能出现在行尾的字符
        final String NO_LINE_END_CHARS = "$([{\u00a3\u00a5\u00b7\u2018\u201c\u3008\u300a\u300c\u300e\u3010\u3014\u3016\u301d\ufe59\ufe5b\ufe5d\uff04\uff08\uff0e\uff3b\uff5b\uffe1\uffe5";

        // 断点策略: ASCII 单词以空格/连字符/行尾为界; CJK 汉字逐字
        // 标点禁则: 将违反行首/行尾规则的标点合并到前一个断点单元
        List<String> breakUnits = new ArrayList<>();
        for (int i = 0; i < text.length();) {
            int end = i + 1;
            // Each run of non-space ASCII is one unit that also ends just after a hyphen, so
            // "well-known" gives "well-" and "known". A space or any char of 128 or above is a
            // unit on its own.
            if (text.charAt(i) < 128 && text.charAt(i) != ' ') {
                // ASCII 连续字符合并为一个单词单元
                while (end < text.length() && text.charAt(end) < 128 && text.charAt(end) != ' ' && text.charAt(end - 1) != '-') end++;
            }
            String next = text.substring(i, end);
            int preIdx = breakUnits.size() - 1;
            // A unit starting with a no-line-start mark, or following a unit that ends with a
            // no-line-end mark, is appended to the previous unit; "(" then "中" becomes "(中", so
            // the two always share a line.
            if (preIdx >= 0
                    && (NO_LINE_START_CHARS.indexOf(next.charAt(0)) >= 0
                            || NO_LINE_END_CHARS.indexOf(breakUnits.get(preIdx).charAt(breakUnits.get(preIdx).length() - 1)) >= 0)) {
                breakUnits.set(preIdx, breakUnits.get(preIdx) + next);
            } else breakUnits.add(next);
            i = end;
        }

        double exactPx = fontSizePt * dpi / 72.0;
        int sizePx = (int) Math.round(exactPx);
        Font font = new Font(fontFamily, bold ? Font.BOLD : Font.PLAIN, sizePx);
        // 11pt at 96 dpi is 14.667px and rounds to 15, giving a ratio of about 0.978 that scales
        // the metrics of the rounded font back down.
        double sizeRatio = exactPx / sizePx;

        // 长单词按字符回退拆分 (贪心填满行)
        int lines = 1; // 起始行
        String lineText = "";
        for (String token : breakUnits) {
            if (lineText.isEmpty() && " ".equals(token)) continue; // 跳过行首空格

            // 先尝试塞入完整单词
            if (measureLineWidth(lineText + token, font, sizeRatio, exactPx) <= maxWidthPx) {
                lineText += token;
                continue;
            }

            // 结束当前行
            if (!lineText.isEmpty()) { lines++; lineText = ""; }

            // 长单词按字符拆分, 逐字填满每行
            if (" ".equals(token)) continue; // 回退后行首为空格, 跳过
            // On an empty line the first char is always placed even if it alone is too wide, so
            // every line holds at least one char and the loop always moves on.
            for (int c = 0; c < token.length(); c++) {
                String test = lineText + token.charAt(c);
                if (lineText.isEmpty() || measureLineWidth(test, font, sizeRatio, exactPx) <= maxWidthPx) lineText = test;
                else { lines++; lineText = String.valueOf(token.charAt(c)); }
            }
        }

        // Empty text still counts as one line.
        return lines;
    }

    /** 计算行宽: 累加每个字符的渲染像素宽度 (不可显示字符按字号像素计), 另加 3px 补偿 */
    private static double measureLineWidth(String line, Font font, double sizeRatio, double exactPx) {
        FontMetrics fm = getFontMetrics(font);
        double w = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Chars the font cannot display count as a full exact-pixel square.
            if (font.canDisplay(c)) w += fm.charWidth(c) * sizeRatio;
            else w += exactPx;
        }
        // This matches the 3px offset in measureTextWidth.
        return w + 3; // 3px 常量补偿
    }

    // ========== 文本截取 ==========

    /**
     * 截取文本使其适应指定宽度 (超出部分直接截断, 不加省略号)
     *
     * @param content    原始文本
     * @param width      容器宽度 (像素)
     * @param fontFamily 字体族名称
     * @param fontSizePt 字号 (磅)
     * @param dpi        平台 DPI
     * @return 截取后的文本
     */
    public static String truncateToWidth(String content, int width,
            String fontFamily, float fontSizePt, int dpi) {
        if (measureTextWidth(content, fontFamily, fontSizePt, dpi) <= width) {
            return content;
        }
        // 二分查找最多容纳字符数
        int lo = 0, hi = content.length();
        // lo settles on the shortest prefix that no longer fits, so lo - 1 is the longest prefix
        // that fits.
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            String sub = content.substring(0, mid);
            int w = measureTextWidth(sub, fontFamily, fontSizePt, dpi);
            if (w <= width) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        int cut = Math.max(lo - 1, 0);
        // A final back-off keeps the result within width even when widths do not grow evenly, and
        // it stops at the empty string.
        String result = content.substring(0, cut);
        // 仍超出宽度时逐字回退
        while (measureTextWidth(result, fontFamily, fontSizePt, dpi) > width && cut > 0) {
            cut--;
            result = content.substring(0, cut);
        }
        return result;
    }

    // ========== 坐标转换 ==========

    /** 像素 → EMU (带 DPI 因子) */
    public static java.math.BigDecimal pxToEmuDecimal(double px, int dpi) {
        // The value is not rounded, so fractional EMU are kept. 10px at 96 dpi gives 95250.
        return java.math.BigDecimal.valueOf(px * 914400.0 / dpi);
    }

    /** 缇 → 像素: px = twips × dpi / 1440 */
    public static double twipsToPx(long twips, int dpi) {
        // 1440 twips at 96 dpi gives 96.0px.
        return twips * dpi / 1440.0;
    }
}

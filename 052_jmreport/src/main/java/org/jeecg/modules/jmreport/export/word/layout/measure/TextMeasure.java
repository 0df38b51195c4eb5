package org.jeecg.modules.jmreport.export.word.layout.measure;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文本测量 + 坐标转换工具
 *
 *  精度：
 *  1440 twips = 1 inch, 96 px = 1 inch → 1 px = 15 twips
 *  - 换算结果四舍五入到整数
 *  - 通过离屏 Graphics2D 测量文本宽度，支持等宽/比例字体（Arial/宋体/黑体等）
 *  - 计算结果可换算为 twips；EMU = 914400 / inch 也备一份
 *  - TextMeasure 只做「度量 + 坐标系转换」，绝不修改 tc/cell/run
 *
 */
public class TextMeasure {

    private static final Logger LOG = LoggerFactory.getLogger(TextMeasure.class);

    /** 字体度量缓存：fontKey -> FontMetrics */
    private static final Map<String, FontMetrics> fontMetricsCache = new HashMap<>();

    /** 用于创建 Graphics2D 的离屏图像（1x1） */
    private static final BufferedImage probeImage =
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    private static final Graphics2D probeGraphics = probeImage.createGraphics();

    // ============================================================
    // 坐标系转换
    // 1 inch = 1440 twips = 96 px (标准) = 914400 EMU
    // ============================================================

    /**
     * px --> twips（四舍五入到整数）
     *
     * @param px  像素值
     * @param dpi 导出 DPI（通常 96）
     * @return twips 整数
     */
    public static int toTwipsFromPx(int px, int dpi) {
        return (int) Math.round((double) px * 1440.0 / dpi);
    }

    /** px -> twips，返回 BigInteger */
    public static java.math.BigInteger toTwipsFromPxBig(int px, int dpi) {
        return java.math.BigInteger.valueOf(toTwipsFromPx(px, dpi));
    }

    /** px -> EMU（图片坐标用）。1 inch = 914400 EMU。 */
    public static int toEmuFromPx(int px, int dpi) {
        return (int) Math.round((double) px * 914400.0 / dpi);
    }

    /** px -> EMU，返回 BigInteger */
    public static java.math.BigInteger toEmuFromPxBig(int px, int dpi) {
        return java.math.BigInteger.valueOf(toEmuFromPx(px, dpi));
    }

    /** mm -> twips（25.4 mm = 1440 twips），四舍五入 */
    public static int mmToTwips(float mm) {
        return (int) Math.round(mm * 1440.0 / 25.4);
    }

    /**
     * 缩放函数：mm 值乘以 dpi
     *
     * @param mm  物理毫米值
     * @param dpi 导出 DPI
     * @return mm * dpi（不取整）
     */
    public static double scale(double mm, double dpi) {
        return mm * dpi;
    }

    // ============================================================
    // 字体度量
    // ============================================================

    /** 获取 / 缓存某字体的 FontMetrics */
    private static synchronized FontMetrics fontMetrics(Font font) {
        String key = font.getName() + "-" + font.getStyle() + "-" + font.getSize();
        return fontMetricsCache.computeIfAbsent(key, k -> probeGraphics.getFontMetrics(font));
    }

    /**
     * 测量文本宽度（像素）
     *
     * 不是单纯的字数 × 单字符宽度，而是用实际字体度量计算。
     *
     * 结果会额外加上固定的「渲染偏差修正」像素。
     *
     * @param text     要测量的文本
     * @param fontName 字体族
     * @param fontSizePt 字号（pt）
     * @param dpi      DPI
     * @return 文本像素宽度
     */
    public static int textWidth(String text, String fontName, float fontSizePt, int dpi) {
        final int renderOffsetFix = 3;
        // pt -> px： 1pt = 1/72 inch
        int fontSizePx = (int) Math.round(fontSizePt * dpi / 72.0);
        Font font = new Font(fontName, Font.PLAIN, fontSizePx);
        FontMetrics fm = fontMetrics(font);
        // 用字体度量测量整段文本宽度
        int width = fm.stringWidth(text);
        return width + renderOffsetFix;
    }

    /**
     * 计算给定行数的文本总高度（像素），用于行高自适应。
     *
     * 单行高度 = ascent + descent + leading，再乘以 1.2 的行距系数。
     *
     * @param fontName   字体族
     * @param fontSizePt 字号（pt）
     * @param lineCount  行数
     * @param dpi        DPI
     * @return 总高度（像素）
     */
    public static int lineHeight(String fontName, float fontSizePt, int lineCount, int dpi) {
        int fontSizePx = (int) Math.round(fontSizePt * dpi / 72.0);
        Font font = new Font(fontName, Font.PLAIN, fontSizePx);
        FontMetrics fm = fontMetrics(font);
        int baseLineHeight = fm.getAscent() + fm.getDescent() + fm.getLeading();
        int lineHeight = (int) Math.round(baseLineHeight * 1.2);
        return lineHeight * lineCount;
    }

    // ============================================================
    // 文本截断（只能字符级截断）
    // ============================================================

    /**
     * 字符级截断：给定最大像素宽度 cellWidthPx，返回能完整放下的最长前缀。
     *
     * 采用「二分查找前缀长度，超宽即截断」策略。
     *
     * @param text        文本
     * @param cellWidthPx 单元格像素宽度
     * @param fontName    字体族
     * @param fontSizePt  字号（pt）
     * @param dpi         DPI
     * @return 截断后的文本
     */
    public static String truncateToWidth(String text, int cellWidthPx, String fontName,
                                          float fontSizePt, int dpi) {
        if (textWidth(text, fontName, fontSizePt, dpi) <= cellWidthPx) {
            return text;
        }
        int low = 0, high = text.length();
        // 二分查找最长可显示前缀
        while (low < high) {
            int mid = (low + high) / 2;
            String sub = text.substring(0, mid);
            int w = textWidth(sub, fontName, fontSizePt, dpi);
            if (w <= cellWidthPx) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        int finalLen = Math.max(low - 1, 0);
        String result = text.substring(0, finalLen);
        // 从 finalLen 开始向下收缩，直到宽度放得下
        while (textWidth(result, fontName, fontSizePt, dpi) > cellWidthPx && finalLen > 0) {
            finalLen--;
            result = text.substring(0, finalLen);
        }
        return result;
    }

    // ============================================================
    // dpi 常量换算
    // ============================================================

    /** px -> EMU（BigDecimal） */
    public static BigDecimal toEmuDecimal(double px, int dpi) {
        return BigDecimal.valueOf(px * 914400.0 / dpi);
    }

    /** twips -> px */
    public static double twipsToPx(long twips, int dpi) {
        return twips * dpi / 1440.0;
    }
}

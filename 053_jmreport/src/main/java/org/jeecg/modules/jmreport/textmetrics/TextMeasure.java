package org.jeecg.modules.jmreport.textmetrics;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

/**
 * 文本度量模块：
 *
 * 说明：
 *        1. 屏幕像素（px）与设备无关物理单位（pt）换算：pt = px * 72 / DPI
 *        2. Java 侧字体大小统一使用像素（px）
 *        3. 缓存 FontMetrics，避免重复开销
 */

@Slf4j
public class TextMeasure {

	private static final Map<String, FontMetrics> fontMetricsCache = new HashMap<>();
	/**
	 * The key holds only name, style and size, so fonts that differ in any other attribute share
	 * one cached entry.
	 */
	private static final BufferedImage scratchImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	/**
	 * A 1x1 off-screen image supplies a Graphics2D, so font metrics can be taken without a
	 * display.
	 */
	private static final Graphics2D scratchGraphics = scratchImage.createGraphics();

	/**
	 * px → twips 换算
	 * @param px px 像素
	 * @param dpi dpi 像素密度(屏幕分辨率)
	 * @return twips
	 */
	public static int pxToTwips(int px, int dpi) {
		// There are 1440 twips per inch, so 96 px at 96 dpi gives 1440.
		return (int) Math.round(px * 1440.0 / dpi);
	}

	/**
	 * 把像素值转换为 twips
	 *
	 * @param px  需要转换的屏幕像素
	 * @param dpi 屏幕 dpi
	 * @return 对应的 twips 单位
	 */
	public static BigInteger pxToTwipsValue(int px, int dpi) {
		return BigInteger.valueOf(pxToTwips(px, dpi));
	}

	/**
	 * px → Emu 换算
	 * @param px px 像素
	 * @param dpi dpi 像素密度(屏幕分辨率)
	 * @return 对应的 EMU
	 */
	public static int pxToEmu(int px, int dpi) {
		// There are 914400 EMU per inch, so 96 px at 96 dpi gives 914400.
		return (int) Math.round(px * 914400.0 / dpi);
	}

	/**
	 * 把像素转换为 EMU
	 *
	 * @param px  需要转换的屏幕像素
	 * @param dpi 屏幕 dpi
	 * @return 对应的 EMU
	 */
	public static BigInteger pxToEmuValue(int px, int dpi) {
		return BigInteger.valueOf(pxToEmu(px, dpi));
	}

	public static int mmToTwips(float mm) {
		return (int) Math.round(mm * (1440.0 / 25.4));
	}

	/**
	 *  mm转px 输入：mm
	 *  dpi:屏幕像素密度，即每毫米像素数
	 *  @param mm 毫米
	 *  @param dpi dpi 像素密度(屏幕分辨率)
	 *  @return 指定dpi下对应的像素
	 */
	public static double scaleByDpi(double mm, double dpi) {
		return mm * dpi;
	}

	// 获取 FontMetrics
	private static FontMetrics getFontMetrics(Font font) {
		String key = font.getName() + "-" + font.getStyle() + "-" + font.getSize();
		synchronized (fontMetricsCache) {
			return fontMetricsCache.computeIfAbsent(key, k -> scratchGraphics.getFontMetrics(font));
		}
	}

	/**
	 * 测量字符串宽度（px）
	 */
	public static int measureTextWidth(String text, String fontName, float fontSizePt, int dpi) {
		// 字号 pt → px
		// 一个pt表示图形设计中的长度的计量单位，
		// 约等于1/72英寸
		// 1英寸等于25.4毫米，1英尺=12英寸
		int renderOffsetFix = 3;
		// pt to px is pt * dpi / 72, rounded; for example, 12 pt at 96 dpi gives 16 px.
		int fontSizePx = (int) Math.round(fontSizePt * dpi / 72.0);
		Font font = new Font(fontName, Font.PLAIN, fontSizePx);
		FontMetrics fm = getFontMetrics(font);
		int width = fm.stringWidth(text);
		// 加上渲染偏移修正
		return width + renderOffsetFix;
	}

	/**
	 * 测量行高（px）
	 */
	public static int measureLineHeight(String fontName, float fontSizePt, int lineCount, int dpi) {
		int fontSizePx = (int) Math.round(fontSizePt * dpi / 72.0);
		Font font = new Font(fontName, Font.PLAIN, fontSizePx);
		FontMetrics fm = getFontMetrics(font);
		int baseLineHeight = fm.getAscent() + fm.getDescent() + fm.getLeading();
		// Each line is 1.2 times ascent + descent + leading; a lineCount of 0 returns 0.
		int lineHeight = (int) Math.round(baseLineHeight * 1.2);
		return lineHeight * lineCount;
	}

	/**
	 * 文本裁剪到指定像素宽度
	 * fontSizePt 保持 pt
	 */
	public static String truncateToWidth(String text, int cellWidthPx, String fontName, float fontSizePt, int dpi) {
		if (measureTextWidth(text, fontName, fontSizePt, dpi) <= cellWidthPx) {
			return text;
		}

		int low = 0, high = text.length();
		// The search ends with low one past the longest prefix whose measured width fits.
		while (low < high) {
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
		// 再向前缩短直到最终宽度 ≤ 列宽
		while (measureTextWidth(result, fontName, fontSizePt, dpi) > cellWidthPx && finalLen > 0) {
			finalLen--;
			result = text.substring(0, finalLen);
		}
		return result;
	}

	/**
	 * px→EMU 换算
	 */
	public static BigDecimal pxToEmuDecimal(double px, int dpi) {
		return BigDecimal.valueOf(px * 914400.0 / dpi);
	}

	/**
	 * twips → px
	 */
	public static double twipsToPx(long twips, int dpi) {
		return twips * dpi / 1440.0;
	}
}

/*
 * Measures text in pixels with AWT font metrics and converts lengths between per-inch units, twips
 * and EMUs for Word layout. Metrics come from one shared 1x1 off-screen image and are cached by
 * font name, style and size behind a synchronized lookup. truncateToWidth uses measureTextWidth in
 * a binary search over prefix lengths.
 */
package org.jeecg.modules.jmreport.word.measure;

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
 * 文字测量与单位换算：
 * <ul>
 *   <li>字符串宽度：用 BufferedImage 的 Graphics2D 取 FontMetrics，stringWidth 量像素，再加 3 像素余量</li>
 *   <li>坐标换算：按每英寸单位数换算为 twips</li>
 *   <li>坐标换算：按每英寸单位数换算为 EMU</li>
 * </ul>
 */
@Slf4j
public class TextMeasurer {

	/**
	 * Entries are never evicted, so the map keeps one entry for each distinct name, style and
	 * size.
	 */
	private static final Map<String, FontMetrics> fontMetricsCache = new HashMap<>();
	private static final BufferedImage scratchImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	private static final Graphics2D scratchGraphics = scratchImage.createGraphics();

	/** value（每英寸 denominator 个单位）→ twips（1 twip = 1/1440 inch）。 */
	public static int toTwips(int value, int denominator) {
		// For example, 48 units at 96 per inch gives 48 * 1440 / 96 = 720 twips.
		return (int) Math.round(value * 1440.0 / denominator);
	}

	/** 同 {@link #toTwips(int, int)}，返回 BigInteger。 */
	public static BigInteger toTwipsBigInteger(int value, int denominator) {
		return BigInteger.valueOf(toTwips(value, denominator));
	}

	/** value（每英寸 denominator 个单位）→ EMU（1 inch = 914400 EMU）。 */
	public static int toEmu(int value, int denominator) {
		// For example, 48 units at 96 per inch gives 48 * 914400 / 96 = 457200 EMU.
		return (int) Math.round(value * 914400.0 / denominator);
	}

	/** 同 {@link #toEmu(int, int)}，返回 BigInteger。 */
	public static BigInteger toEmuBigInteger(int value, int denominator) {
		return BigInteger.valueOf(toEmu(value, denominator));
	}

	/** 英寸 → twips。 */
	public static int floatToTwips(float pixel) {
		// The argument is multiplied by 1440 directly, so it is read as inches: 0.5 gives 720
		// twips.
		return (int) Math.round(pixel * 1440.0);
	}

	/** 两数相乘。 */
	public static double multiply(double a, double b) {
		return a * b;
	}

	/** 字符串像素宽度。 */
	public static int measureTextWidth(String str, String fontFamily, float fontSizePt, int pixelPerInch) {
		// 增加 3 像素余量
		int pixel = 3;
		// Point size becomes pixel size: 12pt at 96 pixels per inch gives round(12 * 96 / 72) =
		// 16.
		int fontSize = (int) Math.round(fontSizePt * pixelPerInch / 72.0);
		Font font = new Font(fontFamily, Font.PLAIN, fontSize);
		return getFontMetrics(font).stringWidth(str) + pixel;
	}

	/** 多行文本像素高度。 */
	public static int measureLineHeight(String fontFamily, float fontSizePt, int expr, int pixelPerInch) {
		int fontSize = (int) Math.round(fontSizePt * pixelPerInch / 72.0);
		Font font = new java.awt.Font(fontFamily, Font.PLAIN, fontSize);
		FontMetrics font_M = getFontMetrics(font);
		// One line is 1.2 times ascent plus descent plus leading, rounded, and the result is
		// multiplied by expr lines.
		int fontHeight = (int) Math.round((font_M.getAscent() + font_M.getDescent() + font_M.getLeading()) * 1.2);
		return fontHeight * expr;
	}

	/**
	 * 如果 paragraph 的宽度超过了 width，则截取指定字符宽度内的字符串。
	 */
	public static String truncateToWidth(String paragraph, int width, String fontFamily, float fontSizePt, int pixelPerInch) {
		if (measureTextWidth(paragraph, fontFamily, fontSizePt, pixelPerInch) <= width) {
			return paragraph;
		}
		// 二分法查找截取的宽度
		int start = 0, end = paragraph.length();
		// After the loop, start is one past the longest prefix that fit, so start - 1 is that
		// length; for example, if prefixes up to 5 chars fit, start ends at 6.
		while (start < end) {
			int half = (start + end) / 2;
			String str = paragraph.substring(0, half);
			if (measureTextWidth(str, fontFamily, fontSizePt, pixelPerInch) <= width) {
				start = half + 1;
			} else {
				end = half;
			}
		}
		int length = Math.max(start - 1, 0);
		String str = paragraph.substring(0, length);
		// Trims further while the prefix is still too wide; if even the empty string is too wide,
		// the result is empty.
		while (measureTextWidth(str, fontFamily, fontSizePt, pixelPerInch) > width && length > 0) {
			length--;
			str = paragraph.substring(0, length);
		}
		return str;
	}

	/** value（每英寸 pixelPerInch 个单位）→ EMU，返回 BigDecimal。 */
	public static BigDecimal toEmuDecimal(double pt, int pixelPerInch) {
		return BigDecimal.valueOf(pt * 914400.0 / pixelPerInch);
	}

	/** twips → 每英寸 pixelPerInch 个单位。 */
	public static double twipsToInches(long twips, int pixelPerInch) {
		// Returns units at pixelPerInch per inch rather than inches: 1440 twips at 96 gives 96.0.
		return twips * pixelPerInch / 1440.0;
	}

	/**
	 * Synchronized because the HashMap and the shared Graphics2D are used by every caller.
	 */
	private static synchronized FontMetrics getFontMetrics(Font ft) {
		String key = ft.getName() + "-" + ft.getStyle() + "-" + ft.getSize();
		return fontMetricsCache.computeIfAbsent(key, k -> scratchGraphics.getFontMetrics(ft));
	}
}

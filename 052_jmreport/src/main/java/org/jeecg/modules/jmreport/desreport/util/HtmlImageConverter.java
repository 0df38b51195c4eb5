/*
 * Renders an HTML string to a PNG image with the gui.ava.html parser and renderer, then either
 * writes the image to a file or returns its bytes. Before parsing, the file-name part of each img
 * src is percent-encoded in place, so names with spaces or non-ASCII characters can be loaded.
 * Inline data: URIs are left as they are.
 */
package org.jeecg.modules.jmreport.desreport.util;

import gui.ava.html.parser.DocumentHolder;
import gui.ava.html.parser.HtmlParser;
import gui.ava.html.parser.HtmlParserImpl;
import gui.ava.html.renderer.ImageRenderer;
import gui.ava.html.renderer.ImageRendererImpl;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实现HTML转换成图片的功能
 */
public class HtmlImageConverter {

	private static final Logger LOG = LoggerFactory.getLogger(HtmlImageConverter.class);
	/**
	 * 图片地址正则匹配
	 */
	public static final Pattern IMG_SRC_PATTERN = Pattern.compile("<img\\s+[^>]*src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
    public static byte[] htmlToImage(String htmText, String saveImageLocation, int width, int height) {
        try {

			HtmlParser htmlParser = new HtmlParserImpl();
			// 先编码图片文件名称，避免中文等特殊字符的图片路径加载报错
			htmText = encodeImageFileNames(htmText);
			htmlParser.loadHtml(htmText);
			// The renderer takes the parser instance itself as its document source, so loadHtml
			// must run before this.
			ImageRenderer imageRenderer = new ImageRendererImpl((DocumentHolder) htmlParser);
			imageRenderer.setWidth(width);
			imageRenderer.setHeight(height);
			//自动计算高度
			imageRenderer.setAutoHeight(true);

			BufferedImage bufferedImage = imageRenderer.getBufferedImage();
			// With a save path the PNG goes to that file and the method returns null; without one
			// the bytes are returned and nothing is written.
			if (OkConvertUtils.isNotEmpty(saveImageLocation)) {
				try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(saveImageLocation))) {
					ImageIO.write(bufferedImage, "png", bos);
				}
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(bufferedImage, "png", baos);
				return baos.toByteArray();
			}
		} catch (Exception e) {
            e.printStackTrace();
			// Any failure, including an unwritable save path, surfaces as an unchecked exception
			// with a fixed message; the cause is printed but not attached.
			throw new RuntimeException("将HTML文件转换成图片异常");
        }
		return null;
    }

    /**
	 * 编码图片名称，防止特殊字符路径报错问题。
	 * @param htmlContent HTML
	 * @return 编码后的内容
	 */
	public static String encodeImageFileNames(String htmlContent) {
		// The matcher walks the original text while htmlContent is rebuilt, so replacements never
		// shift or hide later matches.
		Matcher matcher = IMG_SRC_PATTERN.matcher(htmlContent);
		while (matcher.find()) {
			// 图片路径地址
			String srcValue = matcher.group(1);
			// Inline data: URIs, checked case-insensitively, have no file name to encode.
			if (srcValue.regionMatches(true, 0, "data:", 0, 5)) {
				continue;
			}
			// 文件名称
			String fileName = extractFileName(srcValue);
			int queryIndex = fileName.indexOf('?');
			if (queryIndex != -1) {
				fileName = fileName.substring(0, queryIndex);
			}
			// A space is encoded as %20, so "a b.png" gives "a%20b.png". Every occurrence of the
			// name in the path is replaced, and every occurrence of the path in the HTML, so
			// duplicate images are handled on the first match.
			try {
				// 编码文件名称（已编码的名称先还原，避免重复编码）
				String rawFileName;
				try {
					// A literal + becomes %2B first so decoding keeps it as a plus instead of a
					// space; c++.png decodes to c++.png and re-encodes to c%2B%2B.png.
					rawFileName = URLDecoder.decode(fileName.replace("+", "%2B"), "UTF-8");
				} catch (IllegalArgumentException e) {
					// A name with a malformed percent sequence, such as 50%.png, is encoded as it
					// stands.
					rawFileName = fileName;
				}
				// Decoding before encoding keeps an already encoded name stable: a%20b.png decodes
				// to a b.png and encodes back to a%20b.png, not a%2520b.png.
				String decodedFileName = URLEncoder.encode(rawFileName, "UTF-8").replace("+", "%20");
				// 部分路径替换成编码后的文件名称
				String replaceValue = srcValue.replace(fileName, decodedFileName);
				// 内容替换
				htmlContent = htmlContent.replace(srcValue, replaceValue);
			} catch (Exception e) {
				// A failure skips only this image; the remaining matches are still processed.
				LOG.error("图片中文名称编码失败：" + e.getMessage());
			}
		}
		return htmlContent;
	}

	/**
	 * 提取图片路径中的文件名称
	 * @param path 路径地址
	 * @return 文件名称
	 */
	private static String extractFileName(String path) {
		if (path == null || path.isEmpty()) {
			return "";
		}
		int lastSlashIndex = path.lastIndexOf('/');
		int lastBackslashIndex = path.lastIndexOf('\\');
		int lastSeparatorIndex = Math.max(lastSlashIndex, lastBackslashIndex);
		// A path with no separator, or one ending in a separator, is returned whole, so images/
		// yields images/.
		if (lastSeparatorIndex == -1 || lastSeparatorIndex >= path.length() - 1) {
			return path;
		}
		return path.substring(lastSeparatorIndex + 1);
	}

}

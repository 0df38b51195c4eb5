/*
 * Renders an HTML string to a PNG image and either writes it to a file or returns its bytes.
 * Before parsing, each img src that is not a data: URI has its last path segment URL-encoded, so
 * file names with spaces or non-ASCII characters can be resolved when the renderer loads them.
 * renderHtmlToPng calls encodeImageFileNames first, which uses extractFileName to isolate each
 * name, and then passes the rewritten HTML to the html2image parser and renderer.
 */
package org.jeecg.modules.jmreport.desreport.util;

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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 静态方法渲染图片
 */
@Slf4j
public class HtmlImageRenderer {

    /**
     * Group 1 captures the src value inside single or double quotes, and that value cannot itself
     * contain either quote character.
     */
    public static final Pattern IMG_SRC_PATTERN = Pattern.compile("<img\\s+[^>]*src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");

    public static byte[] renderHtmlToPng(String htmlContent, String outImagePath, int width, int height) {
        byte[] result;
        try {
            HtmlParser parser = new HtmlParserImpl();
            htmlContent = encodeImageFileNames(htmlContent);
            parser.loadHtml(htmlContent);
            ImageRenderer imageRenderer = new ImageRendererImpl(parser);
            imageRenderer.setWidth(width);
            imageRenderer.setHeight(height);
            // Width and height are set first, and auto height is then enabled so the image height
            // can follow the rendered content.
            imageRenderer.setAutoHeight(true);
            BufferedImage result1 = imageRenderer.getBufferedImage();
            // With an output path, the PNG goes to that file and the method returns null.
            // Otherwise nothing is written and the PNG bytes are returned.
            if (OkConvertUtils.isNotEmpty(outImagePath)) {
                try (BufferedOutputStream fileStream = new BufferedOutputStream(new FileOutputStream(outImagePath))) {
                    ImageIO.write(result1, "png", fileStream);
                }
                result = null;
            } else {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                ImageIO.write(result1, "png", outputStream);
                result = outputStream.toByteArray();
            }
        } catch (Exception e) {
            // The stack trace is printed here because the thrown exception carries only a fixed
            // message and not the cause.
            e.printStackTrace();
            throw new RuntimeException("将HTML文件转换成图片异常");
        }

        return result;
    }

    /**
     * 对html中img标签的图片文件名进行URL编码
     */
    public static String encodeImageFileNames(String html) {
        // The matcher keeps scanning the original string while html is reassigned, so the
        // replacements do not shift the positions being searched.
        Matcher matcher = IMG_SRC_PATTERN.matcher(html);
        while (matcher.find()) {
            String srcValue = matcher.group(1);
            // This case-insensitive check finds inline data: URIs, which hold no file name to
            // encode.
            if (srcValue.regionMatches(true, 0, "data:", 0, 5)) {
                continue;
            }
            // 提取文件名
            String fileName = extractFileName(srcValue);
            int queryIndex = fileName.indexOf('?');
            if (queryIndex != -1) {
                fileName = fileName.substring(0, queryIndex);
            }
            // 对文件名进行编码（已编码的名称先还原，避免重复编码）
            try {
                String rawFileName;
                try {
                    // Literal plus signs are protected as %2B so decoding keeps them instead of
                    // turning them into spaces. A malformed percent sequence makes decode throw,
                    // and the name is then used as it is.
                    rawFileName = URLDecoder.decode(fileName.replace("+", "%2B"), "UTF-8");
                } catch (IllegalArgumentException e) {
                    rawFileName = fileName;
                }
                // URLEncoder emits '+' for a space, so each '+' becomes %20. Example: "a b.png"
                // encodes to "a+b.png" and then to "a%20b.png". An input that is already
                // "a%20b.png" decodes to "a b.png" and comes back unchanged.
                String encodedFileName = URLEncoder.encode(rawFileName, "UTF-8").replace("+", "%20");
                String newSrcValue = srcValue.replace(fileName, encodedFileName);
                // String.replace rewrites every occurrence of the src value, so repeated images
                // are all updated by the first match.
                html = html.replace(srcValue, newSrcValue);
            } catch (Exception e) {
                log.error("图片中文名称编码失败：" + e.getMessage());
            }
        }
        return html;
    }

    /**
     * 提取文件名部分
     *
     * @param path 完整的路径
     * @return 文件名部分
     */
    private static String extractFileName(String path) {
        // A null or empty path gives "".
        if (path == null || path.isEmpty()) {
            return "";
        }

        // 尝试提取文件名部分
        int lastSlashIndex = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        // A path that ends in a separator is returned whole. For example, "img/a.png" gives
        // "a.png" but "img/" stays "img/". Backslashes count as separators too.
        if (lastSlashIndex != -1 && lastSlashIndex < path.length() - 1) {
            return path.substring(lastSlashIndex + 1);
        }
        return path;
    }

}

/*
 * Turns an HTML string into a PNG image. renderHtmlToImage first passes the markup through
 * encodeImageFileNames, which percent-encodes the last path segment of each non-data img src with
 * help from extractFileName. It then loads the markup into a parser whose document the renderer
 * draws at the given width. The PNG is written to a file when a location is given, otherwise
 * returned as bytes, and any failure is rethrown as a RuntimeException.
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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

@Slf4j
public class HtmlImageUtil {

    /** 匹配 <img> 标签 */
    public static final Pattern imgSrcPattern = Pattern.compile("<img\\s+[^>]*src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");
    /**
     * 将HTML渲染成图片，指定保存路径时写入文件，否则返回图片字节
     * @param htmText
     * @param saveImageLocation
     * @param width
     * @param height
     * @return
     */
    public static byte[] renderHtmlToImage(String htmText, String saveImageLocation, int width, int height) {
        try {
            HtmlParser htmlParser = new HtmlParserImpl();
            // Encoding runs before loadHtml so the parser only ever sees the encoded file names.
            htmText = encodeImageFileNames(htmText);
            htmlParser.loadHtml(htmText);
            // The parser implementation is also the DocumentHolder the renderer draws from, hence
            // the cast.
            ImageRenderer imageRenderer = new ImageRendererImpl((DocumentHolder) htmlParser);
            //width、height仅仅是指定输出图片的大小
            imageRenderer.setWidth(width);
            imageRenderer.setHeight(height);
            // 高度自动
            imageRenderer.setAutoHeight(true);
            BufferedImage bufferedImage = imageRenderer.getBufferedImage();
            //保存到指定本地位置
            if (OkConvertUtils.isNotEmpty(saveImageLocation)) {
                // The file stream is closed by try-with-resources, and this branch returns null,
                // so callers that pass a location get no bytes back.
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(saveImageLocation))) {
                    ImageIO.write(bufferedImage, "png", bos);
                }
                return null;
            } else {
                //否则直接返回byte
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(bufferedImage, "png", baos);
                return baos.toByteArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The cause is only printed to stderr and is not attached, so callers see just this
            // message.
            throw new RuntimeException("将HTML文件转换成图片异常");
        }
    }
    /**
     * 避免有的html图片存在中文，这里需要编码
     * @param text
     * @return
     */
    public static String encodeImageFileNames(String text) {
        // The matcher scans the original string, so reassigning text in the loop does not shift
        // later matches. Only the last path segment is encoded, so "img/a b.png" becomes
        // "img/a%20b.png". Every occurrence of that src value in the document is replaced.
        Matcher matcher = imgSrcPattern.matcher(text);
        while (matcher.find()) {
            String srcValue = matcher.group(1);
            // data: URIs carry inline content rather than a file name; the prefix test ignores
            // case.
            if (srcValue.regionMatches(true, 0, "data:", 0, 5)) {
                continue;
            }
            // 提取文件名部分
            String fileName = extractFileName(srcValue);
            // The query string is cut off so only the name is encoded, e.g. "a b.png?v=2" gives "a
            // b.png".
            int queryIndex = fileName.indexOf('?');
            if (queryIndex != -1) {
                fileName = fileName.substring(0, queryIndex);
            }
            try {
                // 对文件名进行 UTF-8 编码（已编码的名称先还原，避免重复编码）
                String rawFileName;
                try {
                    // A literal '+' is protected as %2B so decoding keeps it instead of turning it
                    // into a space; decoding then re-encoding leaves an already encoded
                    // "a%20b.png" unchanged, and a malformed % sequence makes the name be used as
                    // is.
                    rawFileName = URLDecoder.decode(fileName.replace("+", "%2B"), "UTF-8");
                } catch (IllegalArgumentException e) {
                    rawFileName = fileName;
                }
                // URLEncoder writes spaces as '+', which is rewritten to %20 as used in URL paths.
                String decodedFileName = URLEncoder.encode(rawFileName, "UTF-8").replace("+", "%20");
                // 替换原始字符串中的文件名
                String replaceValue = srcValue.replace(fileName, decodedFileName);
                text = text.replace(srcValue, replaceValue);
            } catch (Exception e) {
                // On failure this src stays as it was and the loop goes on with the next image.
                log.error("图片中文名称编码失败：" + e.getMessage());
            }
        }
        return text;
    }
    /**
     * 从路径中提取文件名部分
     * @param path
     * @return
     */
    private static String extractFileName(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        int lastSlashIndex = path.lastIndexOf('/');
        int lastBackslashIndex = path.lastIndexOf('\\');
        int lastSeparatorIndex = Math.max(lastSlashIndex, lastBackslashIndex);
        // With no separator, or one at the very end as in "img/", the whole path is returned;
        // "C:\\pics\\x.png" gives "x.png".
        if (lastSeparatorIndex == -1 || lastSeparatorIndex >= path.length() - 1) {
            return path;
        }
        return path.substring(lastSeparatorIndex + 1);
    }
}

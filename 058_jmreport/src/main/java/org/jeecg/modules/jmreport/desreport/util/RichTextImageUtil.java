/*
 * Turns HTML into PNG images in two ways. convertHtmlToPng percent-encodes img file names and
 * hands the markup to the gui.ava.html parser and renderer, then either writes the PNG to a path
 * or returns its bytes. renderRichTextToPng and calculateRichTextHeight share one Swing pipeline.
 * inlineImagesAsFiles fetches each img through the caller's loader into temp files and rewrites
 * the tags with explicit sizes, then buildEditorPane normalizes the markup and lays it out at a
 * fixed width. A finally block deletes the temp files. Rendering draws at SCALE times the logical
 * size, which readPngHeight divides back out, and buildFontStyle and fontStyleOf produce the
 * bodyCss these methods take.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSONObject;

import gui.ava.html.parser.DocumentHolder;
import gui.ava.html.parser.HtmlParser;
import gui.ava.html.parser.HtmlParserImpl;
import gui.ava.html.renderer.ImageRenderer;
import gui.ava.html.renderer.ImageRendererImpl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JEditorPane;
import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 类说明：Html转成图片
 */
@Slf4j
public class RichTextImageUtil {
    /**
     * 匹配图片标签的正则表达式
     */
    public static final Pattern IMG_TAG_PATTERN = Pattern.compile("<img\\s+[^>]*src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>");


    /**
     * 将Html转成png图片
     *
     * @param htmText
     * @param saveImageLocation
     * @param width
     * @param height
     * @return
     */
    public static byte[] convertHtmlToPng(String htmText, String saveImageLocation, int width, int height) {
        try {
            HtmlParser htmlParser = new HtmlParserImpl();
            //关键：先处理中文文件名的URL编码

            htmText = encodeImageFileNames(htmText);

            //加载HTML字符串
            htmlParser.loadHtml(htmText);
            // The renderer takes the parsed document through the DocumentHolder type, so the cast
            // requires the parser object to be a DocumentHolder as well.
            ImageRenderer imageRenderer = new ImageRendererImpl((DocumentHolder) htmlParser);
            //设置图像大小
            imageRenderer.setWidth(width);
            imageRenderer.setHeight(height);
            imageRenderer.setAutoHeight(true);

            //生成图像对象
            BufferedImage bufferedImage = imageRenderer.getBufferedImage();


            //保存图像，不设置返回二进制流
            if (OkConvertUtils.isNotEmpty(saveImageLocation)) {
                try (BufferedOutputStream bos = new BufferedOutputStream(
                        new FileOutputStream(saveImageLocation))) {
                    ImageIO.write(bufferedImage, "png", bos);
                }
                return null;
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(bufferedImage, "png", baos);
                return baos.toByteArray();
            }


        } catch (Exception e1) {
            e1.printStackTrace();
            throw new RuntimeException("将HTML文件转换成图片异常");
        }
    }


    /**
     * 对HTML中所有img标签的src中的中文文件名进行URL编码
     *
     * @param text 原始HTML内容
     * @return 处理后的HTML内容
     */
    public static String encodeImageFileNames(String text) {
        // 创建匹配器
        Matcher matcher = IMG_TAG_PATTERN.matcher(text);

        // 循环处理每个匹配到的img标签
        while (matcher.find()) {
            // 提取src属性的值
            String srcValue = matcher.group(1);
            // The img pattern matches only a lowercase "<img" followed by whitespace and a quoted
            // src, so other tags are left alone. data: URIs, checked without regard to case, are
            // skipped because their payload is not a file name and encoding it would corrupt the
            // inline image.
            if (srcValue.regionMatches(true, 0, "data:", 0, 5)) {
                continue;
            }
            // Only the last path segment is encoded, so separators and the host stay intact. Any
            // query string is cut off first so that "?" and "=" are not encoded: for src "/a/b/x
            // y.png?v=1", fileName becomes "x y.png".
            String fileName = extractFileName(srcValue);
            int queryIndex = fileName.indexOf('?');
            if (queryIndex != -1) {
                fileName = fileName.substring(0, queryIndex);
            }

            // The name is decoded before it is encoded, so an already encoded name comes back
            // unchanged: "x%20y.png" decodes to "x y.png" and encodes to "x%20y.png" again.
            // URLEncoder turns spaces into "+", and the replace makes them "%20"; a literal "+"
            // was already kept as "%2B" by decodeRichText. The rewritten src replaces every
            // occurrence of the old src in the whole text, while the matcher keeps scanning the
            // original string it was created on.
            try {
                // 对文件名进行URL编码（已编码的名称先还原，避免重复编码）

                String decodedFileName = URLEncoder.encode(decodeRichText(fileName), "UTF-8").replace("+", "%20");

                // 替换原src属性的值
                String replaceValue = srcValue.replace(fileName, decodedFileName);

                // 替换整个img标签中的src值
                text = text.replace(srcValue, replaceValue);
            } catch (Exception e) {
                log.error("图片中文名称编码失败：" + e.getMessage());
            }
        }
        return text;
    }

    /**
     * 从路径中提取文件名
     *
     * @param path 文件路径
     * @return 文件名
     */
    private static String extractFileName(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        // 兼容两种路径分隔符
        int lastSlashIndex = path.lastIndexOf('/');
        int lastBackslashIndex = path.lastIndexOf('\\');

        // 取最后一个分隔符的位置
        int lastSeparatorIndex = Math.max(lastSlashIndex, lastBackslashIndex);

        // 如果找到分隔符，返回其后面的部分
        if (lastSeparatorIndex != -1 && lastSeparatorIndex < path.length() - 1) {
            // A path ending in a separator, such as "img/", has nothing after it and is returned
            // whole rather than as an empty name.
            return path.substring(lastSeparatorIndex + 1);
        }

        // 找不到分隔符，返回原字符串
        return path;
    }

    // ==================================================================================
    // 富文本转图片：基于swing的HTML引擎自绘
    // ==================================================================================

    /** 去除标签默认外边距与内边距，列表去掉项目符号 */
    private static final String DEFAULT_CSS = Arrays.stream(
            new String[]{"body", "div", "p", "h1", "h2", "h3", "h4", "h5", "h6",
                    "ul", "ol", "li", "dl", "dt", "dd", "blockquote", "pre"})
            .map(t -> t + "{margin-top:0;margin-bottom:0;margin-left:0;margin-right:0;padding-top:0;padding-bottom:0;padding-left:0;padding-right:0;}")
            .collect(Collectors.joining())
            + "ul{list-style-type:none;} ol{list-style-type:none;}";

    /** ins/del标签，归一为下划线/删除线 */
    private static final Pattern INS_TAG_PATTERN = Pattern.compile("<(/?)ins(?=[\\s>])[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * The lookahead after the tag name requires whitespace or ">" next, so longer tag names that
     * merely begin with these letters are not matched. Group 1 holds the optional "/", so opening
     * and closing tags are both rewritten.
     */
    private static final Pattern DEL_TAG_PATTERN = Pattern.compile("<(/?)del(?=[\\s>])[^>]*>", Pattern.CASE_INSENSITIVE);
    /** mark标签，归一为带实心黄背景的span */
    private static final Pattern MARK_TAG_PATTERN = Pattern.compile("<mark(?=[\\s>])[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern MARK_CLOSE_TAG_PATTERN = Pattern.compile("</mark\\s*>", Pattern.CASE_INSENSITIVE);
    /** hsl/hsla颜色，先换算为RGB十六进制 */
    private static final Pattern HSL_COLOR_PATTERN = Pattern.compile(
            "hsla?\\(\\s*([\\d.]+)\\s*,\\s*([\\d.]+)%\\s*,\\s*([\\d.]+)%[^)]*\\)", Pattern.CASE_INSENSITIVE);
    /** table开始标签，用于缺省补cellpadding/cellspacing */
    private static final Pattern TABLE_TAG_PATTERN = Pattern.compile("<table(?=[\\s>])[^>]*>", Pattern.CASE_INSENSITIVE);

    /**
     * 超采样倍率：放大SCALE倍绘制，提升文字抗锯齿效果
     */
    private static final int SCALE = 3;

    /** 识别img标签的宽高属性（HTML属性/内联样式均支持） */
    private static final Pattern SIZE_ATTR_PATTERN =
            Pattern.compile("(?<![-\\w])(width|height)\\s*[:=]\\s*['\"]?\\s*(\\d+(?:\\.\\d+)?)", Pattern.CASE_INSENSITIVE);

    /**
     * 将富文本HTML渲染为PNG（按SCALE倍超采样）。
     * 图片会先拉成本地临时文件再渲染，用完自动清理
     *
     * @param html        富文本HTML
     * @param width       区域宽（像素）
     * @param height      区域高（像素）
     * @param bodyCss     文本属性CSS（形如"font-family:Arial;font-size:13px;..."）
     * @param autoHeight  内容超出区域高度时是否按真实内容高度出图
     * @param imageLoader 图片字节加载器（入参为src裁出"/jmreport/img"之后的路径，也可能是http地址）
     * @return 图片字节流；宽高非法或渲染异常返回null
     */
    public static byte[] renderRichTextToPng(String html, int width, int height, String bodyCss,
                                             boolean autoHeight, Function<String, byte[]> imageLoader) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        // Every temp file created while inlining images is added to this list, and the finally
        // block deletes them all whether rendering succeeds or fails.
        List<File> tempFiles = new ArrayList<>();
        try {
            JEditorPane pane = buildEditorPane(inlineImagesAsFiles(html, width, imageLoader, tempFiles), width, bodyCss);
            // With autoHeight, the image grows to the laid-out content height but never shrinks
            // below the requested height: requesting 40 with content of 95 draws 95, and content
            // of 20 still draws 40. Without autoHeight, the canvas is exactly the requested height
            // and content past it is cut off.
            int drawHeight = autoHeight ? Math.max(height, pane.getHeight()) : height;
            // SCALE is 3, so a 200 by 40 area becomes a 600 by 120 bitmap. Layout still happens at
            // 200 wide, and the scale transform applied before painting enlarges the drawing,
            // giving antialiased text more pixels.
            int s = SCALE;
            BufferedImage image = new BufferedImage(width * s, drawHeight * s, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            graphics.scale(s, s);
            pane.paint(graphics);
            graphics.dispose();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", bos);
            return bos.toByteArray();
        } catch (Exception e) {
            log.warn("富文本转图片失败：{}", e.getMessage());
            return null;
        } finally {
            deleteTempFiles(tempFiles);
        }
    }

    /**
     * 计算富文本HTML在指定宽度下渲染的真实像素高度（与渲染出图同一引擎配置）
     */
    public static int calculateRichTextHeight(String html, int width, String bodyCss, Function<String, byte[]> imageLoader) {
        // Runs the same image inlining and layout as renderRichTextToPng but never paints, so for
        // the same arguments it returns the content height that rendering lays out. Empty HTML, a
        // non-positive width or any failure gives 0.
        if (width <= 0 || OkConvertUtils.isEmpty(html)) {
            return 0;
        }
        List<File> tempFiles = new ArrayList<>();
        try {
            return buildEditorPane(inlineImagesAsFiles(html, width, imageLoader, tempFiles), width, bodyCss).getHeight();
        } catch (Exception e) {
            log.warn("富文本计算高度失败：{}", e.getMessage());
            return 0;
        } finally {
            deleteTempFiles(tempFiles);
        }
    }

    /** 构建并排版好的JEditorPane，宽度固定、高度取内容高度 */
    private static JEditorPane buildEditorPane(String localHtml, int width, String bodyCss) throws Exception {
        HTMLEditorKit kit = new HTMLEditorKit() {
            @Override
            public ViewFactory getViewFactory() {
                return new HTMLFactory() {
                    @Override
                    public View create(Element elem) {
                        View view = super.create(elem);
                        // Swing image views load asynchronously by default, so without this the
                        // measured height and the painted output could miss images still loading.
                        if (view instanceof ImageView) {
                            // 图片同步加载，保证绘制时图片已就绪
                            ((ImageView) view).setLoadsSynchronously(true);
                        }
                        return view;
                    }
                };
            }
        };
        HTMLDocument document = (HTMLDocument) kit.createDefaultDocument();
        // DEFAULT_CSS zeroes margin and padding on body, block and list tags and hides list
        // markers, so content starts at the area's edge; bodyCss is added after it.
        document.getStyleSheet().addRule(DEFAULT_CSS);
        if (OkConvertUtils.isNotEmpty(bodyCss)) {
            document.getStyleSheet().addRule("body{" + bodyCss + "}");
        }
        // This property makes the reader ignore a charset declared in a meta tag. Without it, such
        // a tag could abort reading with a ChangedCharSetException, even though the text is
        // already a Java string.
        document.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        kit.read(new StringReader(normalizeHtml(localHtml)), document, 0);

        JEditorPane pane = new JEditorPane();
        pane.setEditorKit(kit);
        // 按W3C标准解读CSS长度单位
        pane.putClientProperty(JEditorPane.W3C_LENGTH_UNITS, Boolean.TRUE);
        pane.setDocument(document);
        pane.setBackground(Color.WHITE);
        // 先以极大高度排版得到真实内容高度
        pane.setSize(width, Short.MAX_VALUE);
        // The pane is first sized to the target width and a height of Short.MAX_VALUE so text
        // wraps at that width. Its preferred height is then read as the content height, kept at
        // least 1 so the bitmap never has zero height. The pane and its root view are resized to
        // that height so the first paint uses the final layout.
        int contentHeight = Math.max(1, pane.getPreferredSize().height);
        pane.setSize(width, contentHeight);
        // 手动设定根视图尺寸，保证首次paint就用最终排版
        pane.getUI().getRootView(pane).setSize(width, contentHeight);
        return pane;
    }

    /** 兼容处理：ins→下划线、del→删除线、mark→带实心黄背景span、hsl→hex、表格补默认内边距 */
    private static String normalizeHtml(String html) {
        // ins and del become u and strike, keeping the slash of closing tags and dropping
        // attributes: "<ins class=a>" becomes "<u>" and "</del>" becomes "</strike>".
        String result = INS_TAG_PATTERN.matcher(html).replaceAll("<$1u>");
        result = DEL_TAG_PATTERN.matcher(result).replaceAll("<$1strike>");
        result = MARK_TAG_PATTERN.matcher(result).replaceAll("<span style=\"background-color:#ffff00\">");
        result = MARK_CLOSE_TAG_PATTERN.matcher(result).replaceAll("</span>");
        // hsl/hsla颜色换算为rgb十六进制
        Matcher hsl = HSL_COLOR_PATTERN.matcher(result);
        StringBuffer hslSb = new StringBuffer();
        while (hsl.find()) {
            // Hue is taken in degrees and divided by 360. Saturation and lightness are capped at
            // 100% and turned into fractions, and any alpha is ignored. For hsl(120,100%,50%):
            // h=1/3, sat=1 and light=0.5, so q=1 and p=0. Red uses t=2/3 and gets p=0, green uses
            // t=1/3 and gets q=1, and blue uses t=0 and gets 0, giving #00ff00.
            double h = Double.parseDouble(hsl.group(1)) / 360.0;
            double sat = Math.min(100.0, Double.parseDouble(hsl.group(2))) / 100.0;
            double light = Math.min(100.0, Double.parseDouble(hsl.group(3))) / 100.0;
            double q = light < 0.5 ? light * (1 + sat) : light + sat - light * sat;
            double p = 2 * light - q;
            int r = (int) Math.round(hueToRgbChannel(p, q, h + 1.0 / 3.0) * 255);
            int g = (int) Math.round(hueToRgbChannel(p, q, h) * 255);
            int b = (int) Math.round(hueToRgbChannel(p, q, h - 1.0 / 3.0) * 255);
            hsl.appendReplacement(hslSb, String.format("#%02x%02x%02x", r, g, b));
        }
        hsl.appendTail(hslSb);
        result = hslSb.toString();
        Matcher table = TABLE_TAG_PATTERN.matcher(result);
        StringBuffer sb = new StringBuffer();
        while (table.find()) {
            String tag = table.group();
            String attrs = tag.substring("<table".length(), tag.length() - 1);
            // The checks look for the attribute name anywhere in the tag, style text included;
            // when it is absent, cellpadding="0" is appended.
            if (!attrs.toLowerCase().contains("cellpadding")) {
                attrs += " cellpadding=\"0\"";
            }
            // border-collapse:collapse时补cellspacing=0，避免相邻边框显示成双边框
            if (!attrs.toLowerCase().contains("cellspacing")
                    && attrs.toLowerCase().replace(" ", "").contains("border-collapse:collapse")) {
                // Spaces are stripped before the check, so "border-collapse: collapse" inside a
                // style attribute also matches.
                attrs += " cellspacing=\"0\"";
            }
            table.appendReplacement(sb, Matcher.quoteReplacement("<table" + attrs + ">"));
        }
        table.appendTail(sb);
        return sb.toString();
    }

    /** hsl颜色转换用的分量计算（hue-to-rgb） */
    private static double hueToRgbChannel(double p, double q, double t) {
        // t is wrapped once into the range 0 to 1, which covers offsets of plus or minus 1/3 from
        // a hue within one turn. The piecewise curve then rises from p to q, holds q, falls back
        // to p and stays there.
        if (t < 0) {
            t += 1;
        }
        if (t > 1) {
            t -= 1;
        }
        if (t < 1.0 / 6) {
            return p + (q - p) * 6 * t;
        }
        if (t < 1.0 / 2) {
            return q;
        }
        if (t < 2.0 / 3) {
            return p + (q - p) * (2.0 / 3 - t) * 6;
        }
        return p;
    }

    private static void deleteTempFiles(List<File> tempFiles) {
        for (File f : tempFiles) {
            try {
                Files.deleteIfExists(f.toPath());
            } catch (Exception ex) {
                log.debug("删除富文本临时图片失败：{}", f.getAbsolutePath());
            }
        }
    }

    /**
     * 富文本解码：保留原文中的'+'后再做URL解码；解码失败时按原文返回。
     */
    public static String decodeRichText(String text) {
        if (OkConvertUtils.isEmpty(text)) {
            return "";
        }
        try {
            // Each "+" becomes "%2B" first, so it survives decoding as a literal plus instead of a
            // space: "a+b%20c" decodes to "a+b c". A malformed escape such as a lone "%" makes
            // URLDecoder throw, and the text is then returned as given.
            return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            log.debug("富文本未编码，按原文处理：{}", e.getMessage());
            return text;
        }
    }

    /**
     * 取单元格样式中的字体属性CSS
     */
    public static String fontStyleOf(JSONObject styleJson) {
        // A missing style object or font entry falls back to all defaults. Within a font, an
        // absent size, bold or italic reads as 0 or false, so a size of 0 also takes the 10pt
        // default.
        JSONObject font = styleJson == null ? null : styleJson.getJSONObject("font");
        if (font == null) {
            return buildFontStyle(null, 0d, false, false);
        }
        return buildFontStyle(font.getString("name"), font.getDoubleValue("size"),
                font.getBooleanValue("bold"), font.getBooleanValue("italic"));
    }

    /**
     * 构建字体属性CSS：字号pt换算为CSS px（1pt=4/3px），缺省字体Arial、字号10pt
     */
    public static String buildFontStyle(String fontName, double fontSizePt, boolean bold, boolean italic) {
        String family = OkConvertUtils.isNotEmpty(fontName) ? fontName : "Arial";
        double pt = fontSizePt > 0 ? fontSizePt : 10d;
        // Points are converted at 4/3 px per pt and rounded: the default 10pt gives 13px, 10.5pt
        // gives 14px and 12pt gives 16px.
        long px = Math.round(pt * 4d / 3d);
        return "font-family:" + family + ";font-size:" + px + "px;"
                + "font-weight:" + (bold ? "bold" : "normal") + ";"
                + "font-style:" + (italic ? "italic" : "normal") + ";";
    }

    /** 从PNG字节流的IHDR读高度（免解码），按SCALE还原为逻辑像素 */
    public static int readPngHeight(byte[] png) {
        // A PNG begins with an 8-byte signature and then the IHDR chunk; after its 4-byte length
        // and 4-byte type come the big-endian width (bytes 16 to 19) and height (bytes 20 to 23).
        // The height is divided by SCALE using integer division, so a 285-pixel image from
        // renderRichTextToPng reads as 95. The array must hold at least 24 bytes.
        return (((png[20] & 0xff) << 24) | ((png[21] & 0xff) << 16)
                | ((png[22] & 0xff) << 8) | (png[23] & 0xff)) / SCALE;
    }

    /**
     * 把HTML中所有img拉成本地临时文件，并改写为本地文件+显式宽高。
     * 宽高取值：有宽无高按原图比例、有高无宽同理、都无按原图大小，最后超出单元格宽度整体等比缩小；
     * 图片获取失败的img标签会被去掉
     */
    private static String inlineImagesAsFiles(String html, int cellWidth,
                                              Function<String, byte[]> imageLoader, List<File> tempFiles) {
        Matcher matcher = IMG_TAG_PATTERN.matcher(html);
        StringBuilder result = new StringBuilder();
        // The cache is keyed by src, so an image used several times is fetched and written to a
        // temp file once, and every such tag points at that file.
        Map<String, Object[]> cache = new HashMap<>();
        int last = 0;
        while (matcher.find()) {
            result.append(html, last, matcher.start());
            last = matcher.end();
            String src = matcher.group(1).replace("&amp;", "&");
            Object[] info = cache.get(src);
            if (info == null) {
                info = loadImageToTempFile(src, imageLoader, tempFiles);
                // A failed image is not cached, so a repeated src is retried at its next
                // occurrence. The tag is dropped because the text before it was already copied,
                // last has moved past it, and continue skips the append.
                if (info == null) {
                    // 拉取/解码失败：跳过这个标签
                    continue;
                }
                cache.put(src, info);
            }
            double naturalWidth = (int) info[1];
            double naturalHeight = (int) info[2];
            // 取img标签里的宽高值，缺省取原图尺寸；无宽有高/无高有宽按比例补全
            Double width = null;
            Double height = null;
            // Sizes are searched only inside the current tag, as HTML attributes or inline style
            // values. The lookbehind keeps names such as "max-width" or "line-height" from
            // matching. Units are ignored, so "width:50%" counts as 50, and when a tag gives a
            // width twice the later one wins.
            Matcher sizeMatcher = SIZE_ATTR_PATTERN.matcher(matcher.group());
            while (sizeMatcher.find()) {
                if ("width".equalsIgnoreCase(sizeMatcher.group(1))) {
                    width = Double.parseDouble(sizeMatcher.group(2));
                } else {
                    height = Double.parseDouble(sizeMatcher.group(2));
                }
            }
            if (width == null && height == null) {
                width = naturalWidth;
                height = naturalHeight;
            } else if (width == null) {
                // A single given dimension keeps the natural aspect ratio: a 400 by 200 image with
                // only height 50 gets width 100.
                width = naturalWidth * height / naturalHeight;
            } else if (height == null) {
                height = naturalHeight * width / naturalWidth;
            }
            // 超出单元格宽度整体等比缩小
            if (width > cellWidth) {
                // Images wider than the cell shrink proportionally: with cellWidth 300, a 600 by
                // 150 image becomes 300 by 75.
                height = height * cellWidth / width;
                width = (double) cellWidth;
            }
            // The rebuilt tag carries only the local file URI and rounded sizes of at least 1, so
            // other attributes of the original tag, such as alt or style, are dropped.
            result.append("<img src=\"").append(info[0]).append("\" width=\"").append(Math.max(1, Math.round(width)))
                    .append("\" height=\"").append(Math.max(1, Math.round(height))).append("\">");
        }
        result.append(html.substring(last));
        return result.toString();
    }

    /**
     * 把单个图片拉成临时文件（支持data:base64内嵌与经图片加载器拉取的资源）
     *
     * @return [file://本地URI, 原图宽, 原图高]；失败返回null
     */
    private static Object[] loadImageToTempFile(String src, Function<String, byte[]> imageLoader, List<File> tempFiles) {
        try {
            byte[] bytes;
            if (src.startsWith("data:")) {
                bytes = Base64.getDecoder().decode(src.substring(src.indexOf(',') + 1).trim());
            } else {
                // 非http地址裁掉"/jmreport/img"及之前的前缀，取相对路径供加载器使用
                int idx = src.indexOf("/jmreport/img");
                // Non-http sources containing "/jmreport/img" lose that marker and everything
                // before it, so "/ctx/jmreport/img/a/b.png" reaches the loader as "/a/b.png". http
                // addresses and other paths are passed whole.
                String relPath = (!src.startsWith("http") && idx >= 0)
                        ? src.substring(idx + "/jmreport/img".length()) : src;
                bytes = imageLoader.apply(relPath);
            }
            if (bytes == null || bytes.length == 0) {
                log.warn("富文本图片获取失败：{}", src);
                return null;
            }
            BufferedImage bi = ImageIO.read(new ByteArrayInputStream(bytes));
            if (bi == null) {
                // ImageIO无法解码的图片格式，跳过该标签
                log.warn("富文本图片无法识别：{}", src);
                return null;
            }
            File file = File.createTempFile("jm-richtext-", ".img");
            Files.write(file.toPath(), bytes);
            tempFiles.add(file);
            return new Object[]{file.toURI().toString(), bi.getWidth(), bi.getHeight()};
        } catch (Exception e) {
            log.warn("富文本图片获取失败：{}，{}", src, e.getMessage());
            return null;
        }
    }

}

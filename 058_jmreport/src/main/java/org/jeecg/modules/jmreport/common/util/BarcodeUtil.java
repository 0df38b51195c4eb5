/*
 * Renders Code 128 barcodes and QR codes through ZXing into PNG or JPEG byte arrays for report
 * cells. In the configurable path, createBarcodePng encodes into a BitMatrix, fillMatrix copies it
 * into a BufferedImage, and addCaption can wrap it with centred text. In the area-fitting path,
 * createFittedPng calls createBarcodeFitted, which calls createBarcodeInArea; module widths are
 * derived from the area, bars are painted straight into the pixel buffer at DEFAULT_SCALE, and the
 * logical size on screen is handed back through a two-element array. The byte-producing methods
 * log or print failures and return null instead of throwing; apart from constants, no state is
 * shared.
 */
package org.jeecg.modules.jmreport.common.util;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import lombok.extern.slf4j.Slf4j;

/**
 * 条形码/二维码工具
 **/
@Slf4j
public class BarcodeUtil {

    // 额外高度，用户放置文本
    private static final int extraHeight = 75;
    //额外宽度，用于放置文本
    private static final int extraWidth = 20;
    //矩阵中黑色点的RGB值
    private static final int blackRgb = 0x000000;
    //矩阵中空白处RGB值
    private static final int whiteRgb = 0xFFFFFF;

    // Padding reserved around the barcode area.
    public static final int DEFAULT_PADDING = 2;
    // Integer upscale factor used when rendering.
    public static final int DEFAULT_SCALE = 2;

    /**
     * 生成指定大小的条形码
     *
     * @param text       待生成条形码的内容
     * @param jsonObject 配置项
     * @param cellHeight 报表单元格高度
     * @return 指定大小的条形码图片(byte[]), 图片格式为jpg格式的流，生成失败则返回null
     */
    public static byte[] createBarcode(String text, JSONObject jsonObject, int cellHeight) {
        // Passing png=false selects an INT_BGR image and JPEG output.
        return createBarcodePng(text, jsonObject, cellHeight, false);
    }

    /**
     * @param png true 输出 PNG，false 输出 JPEG
     */
    public static byte[] createBarcodePng(String text, JSONObject jsonObject, int cellHeight, boolean png) {
        // Any exception, including a null text or jsonObject, is logged at warn level and turns
        // into a null result.
        try {
            String codeContent = text.trim();
            Map<EncodeHintType, Object> hints = new HashMap<>(5);
            //设置字符编码
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            //设置二维码容错率
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // A zero margin keeps the BitMatrix free of a quiet zone; any white border comes only
            // from the caption margin.
            hints.put(EncodeHintType.MARGIN, 0);
            // slice is the module count, and width = slice × per-module pixels, so ZXing can scale
            // each module by a whole factor. For example, 57 modules at width 2 give 114 px.
            int slice = new Code128Writer().encode(codeContent).length;
            Integer sliceWidth = jsonObject.getInteger("width");
            sliceWidth = (sliceWidth == null) ? DEFAULT_SCALE : sliceWidth;
            int width = slice * sliceWidth;
            Integer height = jsonObject.getInteger("height");
            // With no configured height, the bars take the full report cell height.
            height = (height == null) ? cellHeight : height;
            Integer margin = jsonObject.getInteger("margin");
            // The margin only has an effect when a caption is added, since the plain image is
            // exactly width × height.
            margin = (margin == null) ? 0 : margin;
            BitMatrix bitMatrix = new MultiFormatWriter().encode(codeContent, BarcodeFormat.CODE_128, width, height, hints);
            BufferedImage bufferedImage = newImage(width, height, png);
            fillMatrix(bufferedImage, bitMatrix);
            Boolean displayValue = jsonObject.getBoolean("displayValue");
            // A missing displayValue counts as false, so no text is drawn.
            if (displayValue != null && displayValue) {
                String codeText = resolveCodeText(jsonObject, codeContent);
                if (OkConvertUtils.isNotEmpty(codeText)) {
                    Integer textMargin = jsonObject.getInteger("textMargin");
                    textMargin = (textMargin == null) ? 0 : textMargin;
                    Integer fontSize = jsonObject.getInteger("fontSize");
                    fontSize = (fontSize == null) ? 18 : fontSize;
                    // addCaption returns a new, larger TYPE_INT_RGB image with the bars at
                    // (margin, margin). Even with png=true, the result is then written as a colour
                    // PNG rather than a 1-bit one.
                    bufferedImage = addCaption(bufferedImage, codeText, width, height, fontSize, textMargin, margin);
                }
            }
            return toImageBytes(bufferedImage, png);
        } catch (Exception e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    // 显示文本：配置为空、为默认值 jmreport 或含 ${}/#{} 表达式时使用条码内容，否则使用配置文本。
    private static String resolveCodeText(JSONObject jsonObject, String codeContent) {
        // For example, "${order.no}" or "#{x}" matches the pattern, so the encoded content is
        // shown instead of the unevaluated expression.
        String codeText = jsonObject.getString("text");
        if (OkConvertUtils.isEmpty(codeText)
                || "jmreport".equals(codeText)
                || codeText.matches(".*[#$]\\{[^}]*}.*")) {
            codeText = codeContent;
        }
        return codeText;
    }

    /**
     * 在给定区域内绘制 Code 128 条码，按 scale 倍分辨率渲染为 PNG；实际显示宽/高写回 displaySize。
     *
     * @param scale 位图放大系数
     */
    public static byte[] createBarcodeInArea(String text, JSONObject jsonObject,
                                             int areaWidth, int areaHeight,
                                             int scale, int[] displaySize) {
        try {
            String codeContent = text.trim();
            // Each array entry is one module; true means a black bar module.
            boolean[] code = new Code128Writer().encode(codeContent);
            int modules = code.length;
            // margin 取自配置，缺省或为负时取 10
            Integer margin = jsonObject.getInteger("margin");
            // A negative margin is treated the same as a missing one and becomes 10.
            margin = (margin == null || margin < 0) ? 10 : margin;
            // 仅 displayValue 为 true 且文本非空时绘制文本
            String codeText = null;
            int fontSize = 0;
            int textMargin = 0;
            Boolean displayValue = jsonObject.getBoolean("displayValue");
            if (displayValue != null && displayValue) {
                codeText = resolveCodeText(jsonObject, codeContent);
                if (OkConvertUtils.isNotEmpty(codeText)) {
                    Integer fs = jsonObject.getInteger("fontSize");
                    fontSize = (fs == null || fs < 1) ? 18 : fs;
                    Integer tm = jsonObject.getInteger("textMargin");
                    textMargin = (tm == null || tm < 0) ? 0 : tm;
                } else {
                    // codeText is reset to null because later code uses codeText == null to choose
                    // both the image type and whether to draw text.
                    codeText = null;
                }
            }

            // 屏幕坐标下模块宽度，最小 0.5px。
            double moduleWidth = Math.max(0.5, (double) (areaWidth - 2 * margin) / modules);
            int naturalWidth = (int) Math.round(modules * moduleWidth + 2 * margin);
            // 区域宽度不足时压缩到区域宽度显示，可能无法扫描。
            int displayWidth = Math.max(1, Math.min(areaWidth, naturalWidth));
            if (naturalWidth > areaWidth) {
                log.debug("条形码列宽太窄：可用宽度{}px，条码最少需要{}px，压缩显示，可能无法扫描",
                        areaWidth, naturalWidth);
            }

            // 文本高度（含 textMargin）计入总高；总高超出区域时压缩条码高度。
            int textHeight = (codeText == null) ? 0 : (textMargin + fontSize);
            Integer cfgHeight = jsonObject.getInteger("height");
            // For example, with areaHeight 100, margin 10, fontSize 18 and textMargin 2, barHeight
            // starts at 100; 100 + 20 + 20 = 140 is over 100, so it shrinks to 100 − 20 − 20 = 60.
            // It never drops below 1.
            int barHeight = (cfgHeight == null || cfgHeight < 1) ? areaHeight : cfgHeight;
            if (barHeight + textHeight + 2 * margin > areaHeight) {
                barHeight = Math.max(1, areaHeight - textHeight - 2 * margin);
            }
            // 实际显示高：条码 + 文本 + 上下 margin，不超过区域高。
            int displayHeight = Math.min(Math.max(1, areaHeight),
                    barHeight + textHeight + 2 * margin);

            // 按 scale 放大后的模块宽、边距、条码高及位图尺寸。
            double sw = moduleWidth * scale;
            int sm = margin * scale;
            int sh = barHeight * scale;
            // The bitmap width is round(modules × sw) plus both scaled margins. This matches the
            // last module's end position in drawBarsRaster, so the right margin is exactly sm.
            int imgWidth = (int) Math.round(modules * sw) + 2 * sm;
            int imgHeight = (barHeight + textHeight + 2 * margin) * scale;
            // 无文本用 1 位二值图；有文本用 8 位灰度图。
            BufferedImage image = new BufferedImage(imgWidth, imgHeight,
                    codeText == null ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_BYTE_GRAY);

            // The bars must be drawn before the text, because drawBarsRaster first fills the whole
            // buffer with white and would erase any earlier drawing.
            drawBarsRaster(image, code, sw, sm, sh);

            if (codeText != null) {
                Graphics2D g2d = image.createGraphics();
                g2d.setColor(new Color(blackRgb));
                g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);// 文字抗锯齿
                int fontPx = fontSize * scale;
                Font font = new Font("微软雅黑", Font.PLAIN, fontPx);
                FontMetrics fm = g2d.getFontMetrics(font);
                int strWidth = fm.stringWidth(codeText);
                // 文本宽超图像宽：按比例缩小字号。
                if (strWidth > imgWidth && strWidth > 0) {
                    // The font size is scaled by imgWidth / strWidth using integer arithmetic. For
                    // example, 36 px text that is 300 px wide in a 200 px image becomes 36 × 200 /
                    // 300 = 24 px.
                    font = font.deriveFont((float) Math.max(1, fontPx * imgWidth / strWidth));
                    fm = g2d.getFontMetrics(font);
                    strWidth = fm.stringWidth(codeText);
                }
                g2d.setFont(font);
                // 文本顶边 = 条码区底边 + textMargin*scale，文字在 fontPx 高度内垂直居中。
                int textTop = sm + sh + textMargin * scale;
                // Adding (fontPx − ascent − descent) / 2 to the ascent centres the glyph box
                // inside a band fontPx high that starts at textTop.
                int baseline = textTop
                        + (fontPx - fm.getAscent() - fm.getDescent()) / 2
                        + fm.getAscent();
                g2d.drawString(codeText, (imgWidth - strWidth) / 2, baseline);
                g2d.dispose();
            }

            // displaySize must have at least two slots; it is written only when rendering
            // succeeds.
            displaySize[0] = displayWidth;
            displaySize[1] = displayHeight;
            // This path always outputs PNG, whatever the image type.
            return toImageBytes(image, true);
        } catch (Exception e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    /**
     * 直接写像素缓冲绘制条码模块。
     * BINARY 1bpp：最高位对应最左像素，bit 1 为白；GRAY：每像素 1 字节。
     */
    private static void drawBarsRaster(BufferedImage image, boolean[] code,
                                       double sw, int sm, int sh) {
        // The cast relies on both BYTE_BINARY and BYTE_GRAY images being backed by a byte buffer.
        byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        boolean binary = image.getType() == BufferedImage.TYPE_BYTE_BINARY;
        // Rows in a 1-bit image are padded to whole bytes; for example, a width of 13 px gives a
        // stride of 2.
        int stride = binary ? (image.getWidth() + 7) / 8 : image.getWidth();
        // 0xFF means white in both formats: every bit set in the binary image, and level 255 in
        // the grey one. This also clears the margins and the text band.
        Arrays.fill(data, (byte) 0xFF);
        // 先绘制条码区首行（y = sm）
        int rowOffset = sm * stride;
        for (int i = 0; i < code.length; i++) {
            if (!code[i]) {
                continue;
            }
            // Rounding each module's start and end from i × sw keeps fractional widths from
            // drifting. With sw = 1.5, module 3 spans sm+5 to sm+6, while module 4 spans sm+6 to
            // sm+8.
            int x = sm + (int) Math.round(i * sw);
            int end = sm + (int) Math.round((i + 1) * sw);
            for (; x < end; x++) {
                if (binary) {
                    // The leftmost pixel is the high bit. For example, x = 10 lands in byte 1 with
                    // mask 0x80 >>> 2 = 0x20, and clearing that bit makes the pixel black.
                    data[rowOffset + (x >> 3)] &= (byte) ~(0x80 >>> (x & 7));
                } else {
                    data[rowOffset + x] = 0;
                }
            }
        }
        // 复制首行到条码区其余各行
        for (int y = 1; y < sh; y++) {
            // Every bar row is identical to row sm, so the first row is copied sh − 1 times
            // instead of being redrawn.
            System.arraycopy(data, rowOffset, data, rowOffset + y * stride, stride);
        }
    }

    /**
     * 在区域内扣除 padding 边距后生成条码，按 DEFAULT_SCALE 倍渲染；实际显示宽/高写回 displaySize。
     * 区域过小时 padding 取 0。
     *
     * @return PNG 字节数组；区域非法或生成失败返回 null
     */
    public static byte[] createBarcodeFitted(String text, JSONObject jsonObject,
                                             int areaWidth, int areaHeight,
                                             int[] displaySize) {
        // A non-positive area returns null without writing to displaySize.
        if (areaWidth <= 0 || areaHeight <= 0) {
            return null;
        }
        int padding = DEFAULT_PADDING;
        // For example, an area width of 4 leaves no room for 2 px on each side, so the padding
        // becomes 0 and all 4 px are used.
        if (areaWidth <= padding * 2 || areaHeight <= padding * 2) {
            padding = 0;
        }
        // The inner area is passed on, so displaySize receives sizes that exclude the padding.
        return createBarcodeInArea(text, jsonObject,
                areaWidth - padding * 2, areaHeight - padding * 2, DEFAULT_SCALE, displaySize);
    }

    /**
     * Fitted barcode centered on a white canvas of the whole area, rendered at
     * DEFAULT_SCALE× logical size as PNG.
     */
    public static byte[] createFittedPng(String text, JSONObject jsonObject,
                                         int areaWidth, int areaHeight) {
        int[] displaySize = new int[2];
        // The PNG is decoded again so it can be placed on a canvas that covers the whole area.
        byte[] png = createBarcodeFitted(text, jsonObject, areaWidth, areaHeight, displaySize);
        if (png == null) {
            return null;
        }
        try {
            BufferedImage code = ImageIO.read(new ByteArrayInputStream(png));
            if (code == null) {
                return null;
            }
            int scale = DEFAULT_SCALE;
            // The canvas is the full area at DEFAULT_SCALE, so any padding shows as white around
            // the centred barcode.
            int fullWidth = areaWidth * scale;
            int fullHeight = areaHeight * scale;
            BufferedImage full = new BufferedImage(fullWidth, fullHeight,
                    BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g2d = full.createGraphics();
            g2d.setColor(Color.WHITE);
            g2d.fillRect(0, 0, fullWidth, fullHeight);
            // A compressed barcode's bitmap can be wider than displayWidth × scale. For example, a
            // 130 px bitmap with displayWidth 60 is squeezed to 120 px.
            int drawWidth = Math.min(code.getWidth(), displaySize[0] * scale);
            int drawHeight = Math.min(code.getHeight(), displaySize[1] * scale);
            // Integer halving centres the barcode; an odd remainder puts the extra pixel on the
            // right or bottom.
            g2d.drawImage(code, (fullWidth - drawWidth) / 2,
                    (fullHeight - drawHeight) / 2, drawWidth, drawHeight, null);
            g2d.dispose();
            return toImageBytes(full, true);
        } catch (Exception e) {
            log.warn(e.getMessage());
            return null;
        }
    }

    /**
     * 计算给定区域内的正方形边长（扣除边距后）。
     *
     * @return { size, padding }；区域过小返回 null
     */
    public static int[] computeFitSize(int areaWidth, int areaHeight) {
        // For example, a 50 × 30 area gives {26, 2}; a 3 × 10 area drops the padding and gives {3,
        // 0}; an area with any side of 0 or less gives null.
        int padding = DEFAULT_PADDING;
        int side = Math.min(areaWidth, areaHeight) - padding * 2;
        if (side <= 0) {
            padding = 0;
            side = Math.min(areaWidth, areaHeight);
        }
        return side > 0 ? new int[]{side, padding} : null;
    }

    /**
     * 生成指定大小的二维码或条形码
     *
     * @param codeContent 待生成的内容
     * @param type        qrcode（二维码）或 barcode（条形码）
     * @param width       二维码或条形码宽度
     * @param height      二维码或条形码高度
     * @return 指定大小的图片(byte[]), 生成失败则返回null
     */
    public static byte[] createCodeImage(String codeContent, String type, Integer width, Integer height) {
        // Passing png=false produces a JPEG from an INT_BGR image.
        return createCodeImagePng(codeContent, type, width, height, false);
    }

    /**
     * @param png true 输出 PNG，false 输出 JPEG
     */
    public static byte[] createCodeImagePng(String codeContent, String type, Integer width, Integer height, boolean png) {
        try {
            codeContent = codeContent.trim();
            Map<EncodeHintType, Object> hints = new HashMap<>(5);
            //设置字符编码
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            //设置二维码容错率
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 0);
            // A type other than "qrcode" or "barcode" leaves this null, so fillMatrix throws, the
            // catch runs, and null is returned. A null type throws straight away at equals.
            BitMatrix bitMatrix = null;
            if (type.equals("qrcode")) {
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                int newWidth = 0;
                //取宽高中较大者作为二维码边长
                if (width > height) {
                    newWidth = width;
                } else {
                    newWidth = height;
                }
                // Cropping removes the white border that ZXing leaves around the modules, so the
                // output size follows the cropped matrix rather than the requested size.
                bitMatrix = multiFormatWriter.encode(codeContent, BarcodeFormat.QR_CODE, newWidth, newWidth, hints);
                bitMatrix = BarcodeUtil.cropMatrix(bitMatrix);
                width = bitMatrix.getWidth();
                height = bitMatrix.getHeight();
            } else if (type.equals("barcode")) {
                // 条形码宽度取编码模块数（输入宽度无效），倍数为 1
                width = new Code128Writer().encode(codeContent).length;
                int codeMultiples = 1;

                int codeWidth = width * codeMultiples;
                bitMatrix = new MultiFormatWriter().encode(codeContent, BarcodeFormat.CODE_128, width, height, hints);
            }
            //生成BufferedImage
            BufferedImage bufferedImage = newImage(width, height, png);
            fillMatrix(bufferedImage, bitMatrix);
            return toImageBytes(bufferedImage, png);
        } catch (Exception e) {
            // The stack trace is printed and control falls through to the null return.
            e.printStackTrace();
        }
        return null;
    }

    // png 时用 1 位二值图，否则用 INT_BGR。
    private static BufferedImage newImage(int width, int height, boolean png) {
        // The binary type lets fillMatrix and the PNG writer store one bit per pixel.
        return new BufferedImage(width, height,
                png ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_INT_BGR);
    }

    // 将 BitMatrix 写入图像：二值图和 INT_BGR 直接写像素缓冲，其它类型逐点 setRGB。
    private static void fillMatrix(BufferedImage image, BitMatrix bitMatrix) {
        // The loops run over the image size, so the matrix must be at least as large as the image.
        // ZXing's encode returns at least the requested size.
        int width = image.getWidth();
        int height = image.getHeight();
        if (image.getType() == BufferedImage.TYPE_BYTE_BINARY) {
            byte[] data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            int stride = (width + 7) / 8;
            Arrays.fill(data, (byte) 0xFF); // 白底（bit 1 为白）
            for (int y = 0; y < height; y++) {
                int rowOffset = y * stride;
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        // This uses the same MSB-first bit clearing as drawBarsRaster: a set
                        // module becomes a black pixel.
                        data[rowOffset + (x >> 3)] &= (byte) ~(0x80 >>> (x & 7));
                    }
                }
            }
        } else if (image.getType() == BufferedImage.TYPE_INT_BGR) {
            int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            for (int y = 0; y < height; y++) {
                int rowOffset = y * width;
                for (int x = 0; x < width; x++) {
                    // 0x000000 and 0xFFFFFF have all channels equal, so they are black and white
                    // whatever the channel order.
                    data[rowOffset + x] = bitMatrix.get(x, y) ? blackRgb : whiteRgb;
                }
            }
        } else {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // This per-pixel setRGB loop is a general path for any other image type.
                    image.setRGB(x, y, bitMatrix.get(x, y) ? blackRgb : whiteRgb);
                }
            }
        }
    }

    // png 为 true 输出 PNG，否则输出 JPEG；均写入内存流。
    private static byte[] toImageBytes(BufferedImage image, boolean png) throws IOException {
        if (png) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            // Closing the stream flushes its cached bytes into baos, which must happen before
            // toByteArray is called.
            try (ImageOutputStream ios = new MemoryCacheImageOutputStream(baos)) {
                ImageIO.write(image, "png", ios);
            }
            return baos.toByteArray();
        }
        return toJpegBytes(image);
    }

    /**
     * The JPEG variant uses the same close-then-read order.
     */
    private static byte[] toJpegBytes(BufferedImage image) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ImageOutputStream ios = new MemoryCacheImageOutputStream(baos)) {
            ImageIO.write(image, "jpg", ios);
        }
        return baos.toByteArray();
    }


    /**
     * 条形码添加文字
     *
     * @param image  二维码或者条形码图片
     * @param words  添加的文字
     * @param width  图片宽度
     * @param height 图片高度
     * @return 添加文字后的二维码或条形码图片
     */
    public static BufferedImage addCaption(BufferedImage image, String words, Integer width, Integer height, int fontSize, int textMargin, int margin) {
        // For example, a height of 60, margin 5, textMargin 2 and fontSize 18 give 60 + 10 + 20 =
        // 90; a width of 114 gives 124.
        int allHeight = height + 2 * margin + textMargin + fontSize;
        int allWidth = width + 2 * margin;
        BufferedImage outImage = new BufferedImage(allWidth, allHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = outImage.createGraphics();
        setGraphics2D(g2d);
        fillBackground(g2d, allWidth, allHeight);
        // The source is drawn at its own size, so no scaling occurs when it comes from
        // createBarcodePng.
        g2d.drawImage(image, margin, margin, width, height, null);
        Color color = new Color(0, 0, 0);
        // The text is centred horizontally with its baseline at allHeight − margin. The glyphs
        // fill the textMargin + fontSize band and descenders drop into the bottom margin; text
        // wider than the image is clipped at both edges.
        g2d.setColor(color);
        // 字体
        g2d.setFont(new Font("微软雅黑", Font.PLAIN, fontSize));

        // 文字对齐
        int strWidth = g2d.getFontMetrics().stringWidth(words);
        // 居中
        int wordStartX = (allWidth - strWidth) / 2;

        // 文字基线位于底部 margin 之上
        int wordStartY = allHeight-margin;

        // 绘制文字（居中）
        g2d.drawString(words, wordStartX, wordStartY);
        // Disposing releases the graphics context before the image is returned.
        g2d.dispose();
        outImage.flush();
        return outImage;
    }

    /**
     * Anti-aliasing and a 1 px round-cap stroke apply to everything drawn later on this context.
     */
    private static void setGraphics2D(Graphics2D g2d) {
        //设置图片质量
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
        //设置画笔宽度
        Stroke s = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        g2d.setStroke(s);
    }

    /**
     * 用白色填充背景色
     *
     * @param g2d    画笔
     * @param width  图像宽度
     * @param height 图像高度
     */
    private static void fillBackground(Graphics2D g2d, Integer width, Integer height) {
        // The rectangle reaches extraWidth and extraHeight beyond the image, and drawing is
        // clipped to the image bounds, so the whole image ends up white.
        g2d.setColor(new Color(255, 255, 255));
        g2d.fillRect(0, 0, width + extraWidth, height + extraHeight);
        g2d.setColor(new Color(255, 255, 255));
    }

    /**
     * 生成的QRCODE图片->剪切白边，并转化为位图对象
     */
    public static BitMatrix cropMatrix(BitMatrix matrix) {
        // getEnclosingRectangle returns {left, top, width, height} of the set bits. For a matrix
        // with no set bits it returns null, and reading rec[2] then throws.
        int[] rec = matrix.getEnclosingRectangle();
        // Adding 1 makes the result one column wider and one row taller than the rectangle. Those
        // cells fall just past the last set bit and stay white.
        int reswidth = rec[2] + 1;
        int resHeight = rec[3] + 1;
        BitMatrix resMatrix = new BitMatrix(reswidth, resHeight);
        resMatrix.clear();
        int srcWidth = matrix.getWidth();
        int srcHeight = matrix.getHeight();
        for (int i = 0; i < reswidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                int x = i + rec[0];
                int y = j + rec[1];
                // This guard stops the extra column and row from reading past the source matrix
                // edges.
                if (x < srcWidth && y < srcHeight) {
                    if (matrix.get(x, y)) {
                        resMatrix.set(i, j);
                    }
                }
            }
        }
        return resMatrix;
    }
}

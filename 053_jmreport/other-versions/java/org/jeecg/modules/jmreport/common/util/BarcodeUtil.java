/*
 * Turns text into JPEG bytes showing a Code 128 barcode or a QR code, built with ZXing and painted
 * one pixel per matrix cell, black for set cells and white otherwise. renderBarcode takes the
 * module width, height, margin and caption settings from a JSON object. When a caption is asked
 * for, it passes the image to addTextBelow, which redraws it on a larger white canvas with the
 * text centred underneath. renderCode chooses the symbol type from a string, and for QR codes
 * trims the quiet zone with cropMatrix. Both methods return null when an exception is thrown.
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
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

/**
 * 条形码(Code128)与二维码图片生成工具类
 * 
 */
@Slf4j
public class BarcodeUtil {
    /**
     * 扩展区域标高
     */
    private final static int EXTRA_HEIGHT = 75;
    /**
     * 扩展区域标宽
     */
    private final static int EXTRA_WIDTH = 20;
    /**
     * 扩展区域默认尺寸
     */
    private final static int DEFAULT_MARGIN = 0;
    /**
     * 扩展区域填充颜色
     */
    private final static int WHITE_RGB = 0xFFFFFF;

    /**
     * The image width is the number of Code 128 modules times the per-module width from "width",
     * which defaults to 2. For example, a 90-module pattern at width 3 gives 270 px. Because the
     * width is a whole multiple of the module count and the margin hint is 0, the writer stretches
     * each module evenly across the image.
     */
    public static byte[] renderBarcode(String text, JSONObject jsonObject, int cellHeight) {
        try {
            String codeContent = text.trim();
            //设置参数
            Map hints = new HashMap<EncodeHintType, Object>(5);
            // 编码
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            //设置二维码边的空度，非负数
            hints.put(EncodeHintType.MARGIN, 0);

            //文字编码器
            Code128Writer code128Writer = new Code128Writer();
            // encode returns one boolean per module of the bar pattern, so its length is the
            // module count used to size the image.
            int slice = code128Writer.encode(codeContent).length;

            /**条形码图片宽度*/
            Integer sliceWidth = jsonObject.getInteger("width");
            sliceWidth = sliceWidth == null ? 2 : sliceWidth;
            int width = slice * sliceWidth;

            /**条形码图片高度*/
            Integer height = jsonObject.getInteger("height");
            // An explicit "height" in the JSON wins; otherwise the caller's cellHeight is used.
            height = height == null ? cellHeight : height;

            /**内边距*/
            Integer margin = jsonObject.getInteger("margin");
            margin = margin == null ? DEFAULT_MARGIN : margin;

            // With MARGIN set to 0, the matrix has exactly width by height cells, so the pixel
            // loop below can read every (x, y) in range.
            BitMatrix bitMatrix = new MultiFormatWriter().encode(codeContent,
                BarcodeFormat.CODE_128, width, height, hints);
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);

            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Set cells are bars and become black (0); the others become white.
                    bufferedImage.setRGB(x, y, bitMatrix.get(x, y) ? 0 : WHITE_RGB);
                }
            }

            /**如果展示码值*/
            Boolean displayValue = jsonObject.getBoolean("displayValue");
            // The caption shows only when "displayValue" is true and the JSON "text" key is
            // non-empty. The caption comes from that key, not from the encoded text parameter.
            if (displayValue != null && displayValue) {
                /**获取条形码文本内容*/
                String codeText = jsonObject.getString("text");
                if(OkConvertUtils.isNotEmpty(codeText)) {
                    /**文字区域边距*/
                    Integer textMargin = jsonObject.getInteger("textMargin");
                    textMargin = textMargin == null ? 0 : textMargin;
                    /**文字字号*/
                    Integer fontSize = jsonObject.getInteger("fontSize");
                    fontSize = fontSize == null ? 18 : fontSize;
                    /**计算并绘制文字*/
                    bufferedImage = addTextBelow(bufferedImage, codeText, width, height, fontSize, textMargin, margin);
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "jpg", baos);
            baos.flush();
            byte[] imageInByte = baos.toByteArray();
            baos.close();
            return imageInByte;
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
        // Reached after any caught exception, for example a NullPointerException from trimming
        // null text.
        return null;
    }

    /**
     * Only "qrcode" and "barcode" fill bitMatrix. Any other type leads to an exception in the
     * steps below, so the method returns null.
     */
    public static byte[] renderCode(String codeContent, String type, Integer width, Integer height) {
        try {
            codeContent = codeContent.trim();
            //设置参数
            Map hints = new HashMap<EncodeHintType, Object>(5);
            // 编码
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            //设置二维码边的空度，非负数
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix bitMatrix = null;
            if (type.equals("qrcode")) {
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                int newWidth = 0;
                // The QR side is the larger of the two requested sizes: 200 by 150 asks for a 200
                // by 200 matrix.
                if (width > height) {
                    newWidth = width;
                } else {
                    newWidth = height;
                }
                bitMatrix = multiFormatWriter.encode(codeContent, BarcodeFormat.QR_CODE, newWidth, newWidth, hints);
                // After cropping, the image takes the symbol's own size. That size can be smaller
                // than the requested width and height.
                bitMatrix = cropMatrix(bitMatrix);//去除二维码二边白边
                width = bitMatrix.getWidth();
                height = bitMatrix.getHeight();
            } else if (type.equals("barcode")) {
                //文字编码器
                Code128Writer code128Writer = new Code128Writer();
                // For barcodes the width becomes the module count, one pixel per module, while the
                // passed height is kept.
                width = code128Writer.encode(codeContent).length;
                int codeMultiples = 1;
                int codeWidth = width * codeMultiples;
                bitMatrix = new MultiFormatWriter().encode(codeContent, BarcodeFormat.CODE_128, width, height, hints);
            }
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bufferedImage.setRGB(x, y, bitMatrix.get(x, y) ? 0 : WHITE_RGB);
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage, "jpg", baos);
            baos.flush();
            byte[] imageInByte = baos.toByteArray();
            baos.close();
            return imageInByte;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The canvas height is height + 2·margin + textMargin + fontSize. For example, 60 + 20 + 5 +
     * 18 = 103 when margin is 10, textMargin is 5 and fontSize is 18. The width is width +
     * 2·margin. The barcode sits at (margin, margin). The text baseline is margin above the bottom
     * edge, at 93 in that example, and fontSize stands in for the text height.
     */
    public static BufferedImage addTextBelow(BufferedImage image, String words, Integer width, Integer height, int fontSize, int textMargin, int margin) {
        /**计算条形码摆放位置
         * =条码自身margin + 条码自身高度 + 文字边距 + 文字高度
         */
        int allHeight = height + 2 * margin + textMargin + fontSize;

        int allWidth = width + 2 * margin;
        BufferedImage outImage = new BufferedImage(allWidth, allHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = outImage.createGraphics();
        setGraphics2D(g2d);
        // 填充白色背景
        fillBackground(g2d, allWidth, allHeight);
        g2d.drawImage(image, margin, margin, width, height, null);
        Color color = new Color(0, 0, 0);
        g2d.setColor(color);
        // 下面代码可设置字体
        g2d.setFont(new Font("微软雅黑", Font.PLAIN, fontSize));
        // The measurement must follow setFont so that centring uses the same metrics that
        // drawString will use.
        int strWidth = g2d.getFontMetrics().stringWidth(words);
        int wordStartX = (allWidth - strWidth) / 2;
        int wordStartY = allHeight - margin;
        g2d.drawString(words, wordStartX, wordStartY);
        g2d.dispose();
        outImage.flush();
        return outImage;
    }

    /**
     * 设置 Graphics2D 属性  （抗锯齿）
     */
    private static void setGraphics2D(Graphics2D g2d) {
        // 抗锯齿
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
        Stroke s = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        g2d.setStroke(s);
    }

    /**
     * 填充整个区域为白色
     */
    private static void fillBackground(Graphics2D g2d, Integer width, Integer height) {
        // 填充整个区域为白色
        g2d.setColor(new Color(255, 255, 255));
        // The fill extends past the canvas by the EXTRA constants; drawing is clipped to the image
        // bounds, so the whole canvas ends up white.
        g2d.fillRect(0, 0, width + BarcodeUtil.EXTRA_WIDTH, height + BarcodeUtil.EXTRA_HEIGHT);
        g2d.setColor(new Color(255, 255, 255));
    }

    /**
     * 去除二维码的白边
     */
    public static BitMatrix cropMatrix(BitMatrix matrix) {
        // The array holds left, top, width and height of the set cells. If no cell is set,
        // getEnclosingRectangle returns null and the next line throws.
        int[] rec = matrix.getEnclosingRectangle();
        // The copy spans one extra column and row past the enclosing rectangle.
        int reswidth = rec[2] + 1;
        int resHeight = rec[3] + 1;
        BitMatrix resMatrix = new BitMatrix(reswidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < reswidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                try {
                    // A read that throws ArrayIndexOutOfBoundsException is printed and skipped,
                    // leaving that target cell white, and the copy continues.
                    if (matrix.get(i + rec[0], j + rec[1]))
                        resMatrix.set(i, j);
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return resMatrix;
    }

}

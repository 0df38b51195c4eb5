/*
 * Renders Code 128 barcodes and QR codes to JPEG bytes with ZXing. Both public entry points trim
 * the content, encode it into a BitMatrix, copy that matrix pixel by pixel into a BufferedImage
 * (black for set bits, white otherwise) and write the image as JPEG into a byte array.
 * createBarcode reads its sizes and an optional caption from a JSON options object; when a caption
 * is wanted it passes the image to addText, which redraws it on a larger white canvas with the
 * text centred below. createQrOrBarcode chooses QR or barcode from a type string and crops QR
 * output with trimMatrix. Both return null on any failure.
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
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BarcodeUtil {

    /**
     * Extra width and height that fillBackground adds to the area it paints white.
     */
    private static final int PADDING_HEIGHT = 75;
    private static final int PADDING_WIDTH = 20;
    /**
     * RGB values written for set and unset matrix modules.
     */
    private static final int COLOR_BLACK = 0x000000;
    private static final int COLOR_WHITE = 0xFFFFFF;

    /**
     * 创建条形码
     *
     * @param option  条形码选项
     */
    public static byte[] createBarcode(String content, JSONObject option, int height) {
        try {
            // Trimming happens before both the module count and the encode, so both measure the
            // same symbols; null content throws and ends in a null return through the catch.
            content = content.trim();
            Map<EncodeHintType, Object> hints = new HashMap<>(5);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            //容错级别H
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            //remove padding
            hints.put(EncodeHintType.MARGIN, 0);
            int widthMutiple = 2;
            // Code128Writer.encode gives one boolean per module, so its length is the natural
            // width in modules; multiplying by the width option (default 2) gives whole pixels per
            // module, e.g. 80 modules × 2 = 160 px wide.
            boolean[] boolContent = new Code128Writer().encode(content);
            //条形码宽度
            int width = boolContent.length * Optional.ofNullable(option.getInteger("width")).orElse(widthMutiple);
            //条形码高度
            Integer barcodeHeight = Optional.ofNullable(option.getInteger("height")).orElse(height);
            //条形码边距
            Integer barcodeMargin = Optional.ofNullable(option.getInteger("margin")).orElse(0);
            //生成条形码
            BitMatrix bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, barcodeHeight, hints);
            // The image has exactly the matrix size, so the loop below reads every cell of the
            // matrix.
            BufferedImage image = new BufferedImage(width, barcodeHeight, BufferedImage.TYPE_INT_BGR);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < barcodeHeight; y++) {
                    image.setRGB(x, y, bitMatrix.get(x, y) ? COLOR_BLACK : COLOR_WHITE);
                }
            }
            //是否显示文本
            Boolean canShowText = option.getBoolean("displayValue");
            //显示文本内容
            if (canShowText != null && canShowText) {
                // A caption is added only when displayValue is true and the text option is
                // non-empty; the caption comes from that option, not from the encoded content.
                String text = option.getString("text");
                if (OkConvertUtils.isNotEmpty(text)) {
                    // The caption gap defaults to 0 and the font size to 18.
                    Integer textMargin = Optional.ofNullable(option.getInteger("textMargin")).orElse(0);
                    //文本大小
                    Integer textSize = Optional.ofNullable(option.getInteger("fontSize")).orElse(18);
                    //添加文本
                    image = addText(image, text, width, barcodeHeight, textSize, textMargin, barcodeMargin);
                }
            }
            //转换成字节数组
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // TYPE_INT_BGR has no alpha channel, so the image can be written as JPEG as it is.
            ImageIO.write(image, "jpg", os);
            os.flush();
            byte[] bytes = os.toByteArray();
            os.close();
            return bytes;
        } catch (Exception e) {
            // Any exception, including a null option object, is logged at info level and turned
            // into null, so callers must check for null.
            log.info(e.getMessage());
            return null;
        }
    }

    /**
     * 生成二维码或条形码
     *
     * @param type    分为两种 qrcode 二维码  barcode  条形码
     * @param width   内容宽度
     * @param height  内容高度
     */
    public static byte[] createQrOrBarcode(String content, String type, Integer width, Integer height) {
        try {
            content = content.trim();
            Map<EncodeHintType, Object> hints = new HashMap<>(5);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            //容错级别H
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            //remove padding
            hints.put(EncodeHintType.MARGIN, 0);
            // One pixel per module here, half the default scale that createBarcode uses.
            int widthMutiple = 1;
            BitMatrix bitMatrix = null;
            // For qrcode a square with the larger of width and height is requested (200×150 asks
            // for 200×200), then trimMatrix crops it to the symbol. A type other than qrcode or
            // barcode leaves bitMatrix null and ends in a null return.
            if (type.equals("qrcode")) {
                //生成二维码
                bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, width > height ? width : height, width > height ? width : height, hints);
                //裁切(裁剪二维码周围的空白区域,让白边距缩小甚至消失)
                bitMatrix = trimMatrix(bitMatrix);
                // The image size is replaced by the trimmed size so the pixel loop stays inside
                // the matrix.
                width = bitMatrix.getWidth();
                height = bitMatrix.getHeight();
            } else if (type.equals("barcode")) {
                //条形码宽度
                boolean[] boolContent = new Code128Writer().encode(content);
                width = boolContent.length * widthMutiple;
                //生成条形码
                bitMatrix = new MultiFormatWriter().encode(content, BarcodeFormat.CODE_128, width, height, hints);
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    image.setRGB(x, y, bitMatrix.get(x, y) ? COLOR_BLACK : COLOR_WHITE);
                }
            }
            //转换成字节数组
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", os);
            os.flush();
            byte[] bytes = os.toByteArray();
            os.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 添加图片文本
     * @param image  图片
     * @param text   文本
     * @param width  条形码宽度
     * @param height 条形码高度
     * @param textSize 文本大小
     * @param textMargin 文本边距
     * @param barcodeMargin  条形码边距
     */
    public static BufferedImage addText(BufferedImage image, String text, Integer width, Integer height, int textSize, int textMargin, int barcodeMargin){

        // The canvas grows by barcodeMargin on each side, and by textMargin plus textSize below;
        // e.g. a 160×50 barcode with margin 10, textMargin 2 and size 18 gives a 180×90 canvas.
        int _height = height + 2 * barcodeMargin + textMargin + textSize;
        int _width  = width + 2 * barcodeMargin;

        BufferedImage _image = new BufferedImage(_width, _height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = _image.createGraphics();
        setGraphics2D(g);
        // A new image starts with all pixels zero (black), so the canvas is painted white before
        // the barcode is drawn.
        fillBackground(g, _width, _height);

        int x = barcodeMargin;
        int y = barcodeMargin;

        // The barcode is drawn at its own size, offset by the margin from the top-left.
        g.drawImage(image, x, y, width, height, null);

        g.setColor(new Color(0, 0, 0));
        Font font = new Font("微软雅黑", Font.PLAIN, textSize);
        g.setFont(font);

        int fontWidth = g.getFontMetrics().stringWidth(text);
        // The text is centred horizontally, and its baseline sits barcodeMargin above the bottom
        // edge; with the numbers above, stringY = 90 − 10 = 80.
        int stringX = (_width - fontWidth) / 2;
        int stringY = _height - barcodeMargin;
        g.drawString(text, stringX, stringY);

        g.dispose();
        _image.flush();
        return _image;
    }

    /**
     * 设置Graphics2D属性
     */
    private static void setGraphics2D(Graphics2D g) {
        // Antialiasing smooths the caption glyph edges.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
        int stroke = 1;
        BasicStroke s = new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        g.setStroke(s);
    }

    /**
     * 填充图片背景色
     */
    private static void fillBackground(Graphics2D g, Integer width, Integer height) {
        g.setColor(new Color(255, 255, 255));
        // Painting past the canvas edge is clipped, so the whole canvas ends up white.
        g.fillRect(0, 0, width + PADDING_WIDTH, height + PADDING_HEIGHT);
        g.setColor(new Color(255, 255, 255));
    }

    /**
     * 裁切
     */
    public static BitMatrix trimMatrix(BitMatrix bitMatrix) {
        // getEnclosingRectangle returns left, top, width and height of the set bits; each target
        // cell (i, j) is read from (i + left, j + top), and reads outside the source are printed
        // and leave the cell clear.
        int[] rec = bitMatrix.getEnclosingRectangle();
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                try {
                    if (bitMatrix.get(i + rec[0], j + rec[1])) {
                        resMatrix.set(i, j);
                    }
                } catch(ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return resMatrix;
    }
}

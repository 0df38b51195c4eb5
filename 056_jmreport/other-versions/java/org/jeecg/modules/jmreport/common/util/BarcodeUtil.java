/*
 * Renders text as a CODE_128 barcode or a QR code and returns JPEG bytes, using ZXing to build a
 * BitMatrix whose cells are painted as black or white pixels of a BufferedImage.
 * generateBarcodeImage reads per-module width, height, margin and caption options from a JSON
 * object. When displayValue is true it passes the bars to drawTextBelow, which builds a larger
 * white canvas through setGraphics2D and fillWhiteBackground and centres the caption under the
 * bars. generateCodeImage takes explicit sizes and, for QR codes, crops the surrounding white
 * space with trimMatrix. Both encoders catch their failures, log or print them, and return null.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 条形码工具类
 **/
public class BarcodeUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(BarcodeUtil.class);
    
    // 常量定义
    private static final int WHITE_RGB = 0xFFFFFF;

    /**
     * Width is the CODE_128 module count times the per-module "width" option, so every module maps
     * to a whole number of pixels: 57 modules at width 2 give a 114-pixel-wide image. A null text
     * fails on trim, and that exception is caught below, so the method returns null.
     */
    public static byte[] generateBarcodeImage(String text, JSONObject jsonObject, int cellHeight) {
        try{
            String codeContent = text.trim();
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>(5);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            // With margin 0 and a width that is an exact multiple of the module count, the bars
            // fill the requested width and the writer adds no quiet zone of its own.
            hints.put(EncodeHintType.MARGIN, 0);
            //按code128编码计算条码模块数
            int slice = new Code128Writer().encode(codeContent).length;
            //宽、高
            Integer sliceWidth = jsonObject.getInteger("width");
            // When "width" is absent, each module is 2 pixels wide.
            sliceWidth = sliceWidth == null ? 2 : sliceWidth;
            int width = slice * sliceWidth;
            Integer height = jsonObject.getInteger("height");
            // When "height" is absent, the image takes the height of the report cell passed in by
            // the caller.
            height = height == null ? cellHeight : height;
            Integer margin = jsonObject.getInteger("margin");
            // This margin is only used when a caption is drawn; without a caption the image is
            // exactly width by height.
            margin = margin == null ? 0 : margin;
            //生成条码BitMatrix
            BitMatrix bitMatrix = new MultiFormatWriter().encode(codeContent, BarcodeFormat.CODE_128, width, height, hints);
            //生成条形码图片
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
            // Copies the matrix pixel by pixel: set cells become black and clear cells become
            // white.
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bufferedImage.setRGB(x, y, bitMatrix.get(x, y) ? 0x000000 : WHITE_RGB);
                }
            }
            //显示文字
            Boolean displayValue = jsonObject.getBoolean("displayValue");
            // A missing displayValue counts as false, so no caption is drawn.
            if(displayValue != null && displayValue){
                // The caption falls back to the encoded content when the "text" option is empty,
                // equals the literal "jmreport", or still contains an unresolved #{...} or ${...}
                // expression.
                String codeText = jsonObject.getString("text");
                //检查是否需要使用原始内容
                if (OkConvertUtils.isEmpty(codeText) ||
                    "jmreport".equals(codeText) ||
                    codeText.matches(".*[#$]\\{[^}]*}.*")) {
                    codeText = codeContent;
                }
                if(OkConvertUtils.isNotEmpty(codeText)){
                    Integer textMargin = jsonObject.getInteger("textMargin");
                    textMargin = textMargin == null ? 0 : textMargin;
                    Integer fontSize = jsonObject.getInteger("fontSize");
                    // When "fontSize" is absent, the caption font is 18 points, and that size also
                    // adds 18 pixels to the canvas height.
                    fontSize = fontSize == null ? 18 : fontSize;
                    bufferedImage = drawTextBelow(bufferedImage, codeText,width,height,fontSize,textMargin,margin);
                }
            }
            //生成图片
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // TYPE_INT_BGR has no alpha channel, so the JPEG writer can encode the image directly.
            ImageIO.write(bufferedImage,  "jpg", baos);
            baos.flush();
            byte[] imageInByte = baos.toByteArray();
            baos.close();
            return imageInByte;
        }catch (Exception e){
            // Only the message is logged, and the caller gets null instead of an exception.
            LOGGER.warn(e.getMessage());
        }
        return null;
    }

    /**
     * The type must be "qrcode" or "barcode"; any other value leaves the matrix null, the pixel
     * loop then fails, and the catch returns null. For "barcode" the given width is replaced by
     * the module count, giving one pixel per module at the given height.
     */
    public static byte[] generateCodeImage(String codeContent, String type, Integer width, Integer height) {
        try {
            codeContent = codeContent.trim();

            Map<EncodeHintType, Object> hints = new HashMap<>(5);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            hints.put(EncodeHintType.MARGIN, 0);
            
            BitMatrix bitMatrix = null;
            if (type.equals("qrcode")){
                // 二维码
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                int newWidth = 0;
                // The QR symbol is square, so it is encoded at the larger side: a request of 200
                // by 150 is encoded in a 200 by 200 square.
                if (width > height) {
                    newWidth = width;
                }else {
                    newWidth = height;
                }
                bitMatrix = multiFormatWriter.encode(codeContent, BarcodeFormat.QR_CODE, newWidth, newWidth, hints);
                // 去除白边
                bitMatrix = trimMatrix(bitMatrix);
                // The image size follows the trimmed matrix, so the result can be smaller than the
                // requested width and height.
                width = bitMatrix.getWidth();
                height = bitMatrix.getHeight();
            }else if (type.equals("barcode")){
                // 条形码使用code128，宽度取编码模块数
                width = new Code128Writer().encode(codeContent).length;
                //递增倍数
                int codeMultiples = 1;
                int codeWidth = width * codeMultiples;
                bitMatrix = new MultiFormatWriter().encode(codeContent, BarcodeFormat.CODE_128, width, height, hints);
            }

            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bufferedImage.setRGB(x, y, bitMatrix.get(x, y) ? 0x000000 : WHITE_RGB);
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(bufferedImage,  "jpg", baos);
            baos.flush();
            byte[] imageInByte = baos.toByteArray();
            baos.close();
            return imageInByte;
        } catch (Exception e) {
            // The stack trace is printed and the caller gets null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 条形码加上文字说明
     * @param srcBarcodeBuff 原始条形码BufferedImage
     * @param words 文字
     * @param width  条形码宽
     * @param height  条形码高
     * @param fontSize  文字大小
     * @param textMargin  文字距离条形码的高
     * @param margin  边距
     * @return
     */
    public static BufferedImage drawTextBelow(BufferedImage srcBarcodeBuff,String words,Integer width,Integer height,int fontSize,int textMargin,int margin){
        //总宽度、高度
        int allHeight = height + margin * 2 + textMargin + fontSize;
        // The canvas grows by the margin on every side and by textMargin plus fontSize below the
        // bars: a 114 by 50 barcode with margin 5, textMargin 0 and fontSize 18 gives a 124 by 78
        // canvas.
        int allWidth = width + margin * 2;
        //条码图片
        BufferedImage outImage = new BufferedImage(allWidth, allHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = outImage.createGraphics();
        setGraphics2D(g2d);//设置2D画笔属性
        // A new TYPE_INT_RGB image starts black, so it has to be filled white before the bars and
        // caption are drawn.
        fillWhiteBackground(g2d, allWidth, allHeight);//重设画布为白色背景
        // The bars are placed at the margin offset and drawn at their original size.
        g2d.drawImage(srcBarcodeBuff, margin, margin, width, height, null);//将生成的条形码贴上
        //文字写在条码下方中间
        Color color = new Color(0, 0, 0);//字体颜色，#000000
        g2d.setColor(color);
        g2d.setFont(new Font("微软雅黑", Font.PLAIN, fontSize));//字体属性
        int strWidth = g2d.getFontMetrics().stringWidth(words);
        // The caption is centred horizontally; if it is wider than the canvas, the start X is
        // negative and both ends are clipped.
        int wordStartX = (allWidth - strWidth) / 2;//计算文字开始的X坐标
        // The baseline sits margin pixels above the bottom edge, 73 in the 124 by 78 example, and
        // the glyphs rise into the fontSize band above it.
        int wordStartY =  allHeight - margin;//文字Y坐标
        g2d.drawString(words, wordStartX, wordStartY);
        g2d.dispose();
        outImage.flush();
        return outImage;
    }

    /**
     * 设置 Graphics2D 属性  （抗锯齿）
     * @param g2d
     */
    private static void setGraphics2D(Graphics2D g2d) {
        // Antialiasing smooths the caption glyph edges.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
        Stroke s = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        g2d.setStroke(s);
    }

    /**
     * 给定大小的 Graphics2D  绘制白色矩形背景
     * @param g2d
     * @param width
     * @param height
     */
    private static void fillWhiteBackground(Graphics2D g2d, Integer width, Integer height) {
        g2d.setColor(new Color(255,255,255));
        // The rectangle is larger than the canvas by PADDING_X and PADDING_Y; drawing outside the
        // image is clipped, so the whole canvas becomes white.
        g2d.fillRect(0, 0,width + PADDING_X, height + PADDING_Y);
        g2d.setColor(new Color(255,255,255));
    }
    /*
     *图片边距
     * */
    private static final int PADDING_Y = 75;
    /**
     * These paddings are read only by fillWhiteBackground to enlarge its fill rectangle.
     */
    private static final int PADDING_X = 20;
    /*
     *通过计算每个边的距离,来还原最小矩形码
     * */
    public static BitMatrix trimMatrix(BitMatrix matrix){
        int[] rec = matrix.getEnclosingRectangle(); //获取矩阵的包围信息,[0],[1]表示左上角的横向与纵向坐标,[2],[3]表示宽度与高度
        int reswidth = rec[2]+1,resHeight = rec[3]+1;  //计算矩形码的大小

        BitMatrix resMatrix = new BitMatrix(reswidth,resHeight); //初始化矩阵
        resMatrix.clear(); //重置矩阵内容为全白
        for( int i = 0 ; i < reswidth; i++ ) {
            for (int j = 0; j < resHeight; j++) {
                try {
                    if (matrix.get(i + rec[0], j + rec[1])) {  //原先的rec[0]表示的是左边空白的宽度,rec[1]表示的是上面的空白宽度,所以这里的左上角的坐标点与i,j的和就可以获取到对应位置上的点信息
                        resMatrix.set(i, j);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return resMatrix;
    }
}

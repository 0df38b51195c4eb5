/*
 * Renders text as a QR code or Code 128 barcode with ZXing and returns JPEG bytes.
 * createCodeToFile encodes into a BitMatrix; for QR it trims the empty border with deleteWhite and
 * sizes the image to the trimmed matrix, then paints each module black or white pixel by pixel.
 * insertWords is a separate step that copies a barcode image onto a fixed-height canvas and
 * centres a caption under it, preparing the canvas with setGraphics2D and setColorWhite. Any
 * exception during encoding is printed and gives a null result.
 */
package org.jeecg.modules.jmreport.common.util;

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
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;

public class GoogleBarCodeUtils {
    //条形码高度
    private static final int BARCODEHEIGHT = 75;
    //条形码宽度
    private static final int BARCODEWIDTH = 20;
    //前景色
    private static final int FRONT_COLOR = 0x000000;
    //背景色
    private static final int BACKGROUND_COLOR = 0x00FFFFFF;

    /**
     * type must be "qrcode" or "barcode"; any other value leaves bitMatrix null, the pixel loop
     * throws, and the method returns null. Surrounding whitespace is trimmed from the content, and
     * null content also ends in null.
     */
    public static byte[] createCodeToFile(String codeContent,String type,Integer w, Integer h) {
        try {
            codeContent = codeContent.trim();
            Map hints = new HashMap();
            //字符集
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            //H 30% 常量
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            //边界空白大小
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix bitMatrix = null;
            if (type.equals("qrcode")) {
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                //参数顺序分别为：编码内容，编码类型，生成图片宽度，生成图片高度，设置参数
                Integer height = 0;
                // A QR code is square, so the larger side is requested; for example w=120, h=80
                // asks for 120x120.
                if(w > h){
                    height = w;
                } else {
                    height = h;
                }
                bitMatrix = multiFormatWriter.encode(codeContent, BarcodeFormat.QR_CODE,height,height, hints);
                bitMatrix = deleteWhite(bitMatrix);
                // After trimming, w and h are reset to the matrix size, so the image can be
                // smaller than requested.
                w = bitMatrix.getWidth();
                h = bitMatrix.getHeight();
            } else if (type.equals("barcode")) {
                Code128Writer code128Writer = new Code128Writer();
                // The barcode is requested at w by h, and the loop reads exactly that many cells.
                bitMatrix = code128Writer.encode(codeContent, BarcodeFormat.CODE_128,w,h,hints);
            }


            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_BGR);
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    image.setRGB(x, y, bitMatrix.get(x, y) ? FRONT_COLOR : BACKGROUND_COLOR);
                }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", bos);
            bos.flush();
            byte[] r=bos.toByteArray();
            bos.close();
            return r;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns null for an empty codeFormat. Draws image at its own size at the top-left of a w by
     * 75 canvas, then centres the caption; for example w=168 and a caption 100 px wide give x=34.
     * The baseline h+20 lies inside the canvas only while h+20 is at most 75.
     */
    public static BufferedImage insertWords(BufferedImage image,String codeFormat,Integer w,Integer h) {
        if (StringUtils.isNotEmpty(codeFormat)) {
            BufferedImage outImage = new BufferedImage(w, BARCODEHEIGHT, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = outImage.createGraphics();
            setGraphics2D(g2d);
            setColorWhite(g2d,w,h);
            g2d.drawImage(image, 0, 0, image.getWidth(), image.getHeight(), null);
            g2d.setColor(new Color(0, 0, 0));

            // 设置条形码下面字体
            int fontSize = 18;
            g2d.setFont(new Font("微软雅黑",Font.PLAIN,fontSize));
            FontMetrics fontMetrics = g2d.getFontMetrics();
            int fontWidth = fontMetrics.stringWidth(codeFormat);
            int widthX = (w - fontWidth)/2;
            //文字水平居中，位于条形码下方
            g2d.drawString(codeFormat,widthX,h+20);
            // 释放对象
            g2d.dispose();
            outImage.flush();
            return outImage;
        } else {
            return null;
        }
    }
    private static void setGraphics2D(Graphics2D g2d) {
        //抗锯齿（画圆或斜线时的毛刺现象）
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        //笔划控制
        g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_DEFAULT);
        g2d.setStroke(new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
    }
    /**
     * Fills an area larger than the canvas, which is clipped to the image, and leaves the colour
     * white for the caller to change.
     */
    private static void setColorWhite(Graphics2D g2d,Integer w,Integer h) {
        g2d.setColor(new Color(255, 255, 255));
        g2d.fillRect(0, 0, w + 20, h + BARCODEHEIGHT);
        g2d.setColor(new Color(255, 255, 255));
    }
    /**
     * zxing 去除白边
     *
     * @param matrix
     * @return
     */
    public static BitMatrix deleteWhite(BitMatrix matrix) {
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                try {
                    if (matrix.get(i + rec[0], j + rec[1])){
                        resMatrix.set(i, j);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        return resMatrix;
    }

    /**
     * Demo that encodes a URL as a 168x26 barcode and writes the bytes to a local file; a null
     * result makes write throw, which the catch prints.
     */
    public static void main(String[] args) {
        byte[] bs = createCodeToFile("http://www.baidu.com","barcode",168,26);
        try {
            BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(new File("D://images/baidu.jpg")));
            stream.write(bs);
            stream.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}

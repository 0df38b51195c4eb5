/*
 * Renders text as a Code 128 barcode or a QR code with ZXing and returns the picture as JPEG
 * bytes. createBarcodeImage reads size, margin and caption settings from a JSON object, encodes
 * the text, and paints each matrix cell into a BufferedImage. It can then pass that image to
 * appendCaption, which builds a larger white canvas holding the barcode with a centred caption
 * below it. createCodeImage takes explicit dimensions and, for QR codes, trims the empty border
 * with cropToContent. Both public encoders catch every exception and return null instead of image
 * bytes.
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

public class BarcodeImageUtil {
	private static final Logger log = LoggerFactory.getLogger(BarcodeImageUtil.class);

	private final static int HEIGHT_PADDING = 75;
	private final static int WIDTH_PADDING = 20;
	/**
	 * Plain 24-bit RGB values for setRGB: a set matrix cell becomes black and a clear one white.
	 */
	private final static int BLACK = 0x000000;
	private final static int WHITE = 0xFFFFFF;
	
	//条形码
	public static byte[] createBarcodeImage(String text,JSONObject jsonObject,int cellHeight) {
		// Returns null if anything throws, including a null text or jsonObject. In jsonObject,
		// width is the number of pixels per module (default 2) and height defaults to cellHeight.
		// The caption shown is jsonObject's text key, not the encoded text.
		try {
			String codeContent = text.trim();
			Map hints = new HashMap<>(5);
			//设置编码字符集
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			//设置二维码的容错性
			hints.put(EncodeHintType.ERROR_CORRECTION,ErrorCorrectionLevel.H);
			//生成的二维码的空白边距
			hints.put(EncodeHintType.MARGIN, 0);
			// Code128Writer returns one boolean per module, so its length is the module count. width gives
			// each module sliceWidth pixels: 90 modules at the default 2 make 180 px. With margin
			// 0 the matrix comes back exactly width wide, which the pixel loop below relies on.
			int moduleCount = (new Code128Writer().encode(codeContent)).length;
			Integer sliceWidth =jsonObject.getInteger("width");
			sliceWidth = sliceWidth ==null?2:sliceWidth;
			int width  = moduleCount*sliceWidth;
			Integer height = jsonObject.getInteger("height");
			// Height falls back to the report cell height, so the barcode fills the cell
			// vertically unless the JSON overrides it.
			height = height==null?cellHeight:height;
			//边距
			Integer margin = jsonObject.getInteger("margin");
			// Margin is not applied to the barcode itself; it is only forwarded to appendCaption,
			// so without a caption it has no effect.
			margin = margin==null?0:margin;
			BitMatrix bitMatrix = (new MultiFormatWriter())
					.encode(codeContent, BarcodeFormat.CODE_128, width,height, hints);
			BufferedImage bufferedImage = new BufferedImage(width,height, BufferedImage.TYPE_INT_BGR);
			// The loops run over the requested width and height, which equal the matrix size here
			// because width is an exact multiple of the module count and no margin hint is added.
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					bufferedImage.setRGB(x, y, bitMatrix.get(x, y) ? BLACK : WHITE);
				}
			}
			//加Text
			Boolean  displayValue = jsonObject.getBoolean("displayValue");
			// The Boolean may be null, so it is checked before unboxing; a caption needs
			// displayValue true and a non-empty text.
			if(displayValue!=null&&displayValue){
				String codeText = jsonObject.getString("text");
				if(OkConvertUtils.isNotEmpty(codeText)){
					//文字边距
					Integer textMargin = jsonObject.getInteger("textMargin");
					textMargin = textMargin==null?0:textMargin;
					//字体大小
					Integer fontSize = jsonObject.getInteger("fontSize");
					fontSize = fontSize==null?18:fontSize;
					// Replaces the bare barcode with the larger captioned canvas, so the result is
					// no longer width by height pixels.
					bufferedImage = appendCaption(bufferedImage,codeText,width,height,fontSize,textMargin,margin);
				}
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			//写入流中
			ImageIO.write(bufferedImage, "jpg",baos);
			baos.flush();
			//转换成字节
			byte[] imageInByte = baos.toByteArray();
			baos.close();
			return imageInByte;
		} catch (Exception e) {
			// Only the message is logged and null is returned, so callers must handle a null
			// result.
			log.warn(e.getMessage());
			return null;
		}
	}
	public static byte[] createCodeImage(String codeContent, String type, Integer width, Integer height) {
    	try {
    		codeContent = codeContent.trim();
            Map hints = new HashMap<>(5);
            //设置编码字符集
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            //设置二维码的容错性
            hints.put(EncodeHintType.ERROR_CORRECTION,
            ErrorCorrectionLevel.H);
            //生成的二维码的空白边距
            hints.put(EncodeHintType.MARGIN, 0);
            BitMatrix bitMatrix = null;
            // type is matched case-sensitively against qrcode and barcode.
            if (type.equals("qrcode")) {
                MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
                int newWidth = 0;
                // QR codes are square, so the larger of width and height is used for both sides;
                // for example, 200 by 150 encodes at 200 by 200.
                if (width > height)
                	newWidth = width;
                else newWidth = height;
                //编码成二维码
                bitMatrix =multiFormatWriter.encode(codeContent, BarcodeFormat.QR_CODE, newWidth, newWidth, hints);
                //去二维码白边
                bitMatrix =cropToContent(bitMatrix);
                //重新获取宽高
                width = bitMatrix.getWidth();
                // After cropping, the image size follows the trimmed matrix, so the output can be
                // smaller than requested.
                height = bitMatrix.getHeight();
            } else if (type.equals("barcode")) {
                // Width becomes the module count, giving one pixel per module, while the height
                // passed in is kept.
                int moduleCount = (new Code128Writer().encode(codeContent)).length;
                // 宽度取条形码的模块数
                width = moduleCount;
                //默认一个块的
                int codeMultiples = 1;
                int codeWidth = moduleCount * codeMultiples;
                bitMatrix = (new MultiFormatWriter())
                        .encode(codeContent, BarcodeFormat.CODE_128, width, height, hints);
            }
 
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_BGR);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bufferedImage.setRGB(x, y, bitMatrix.get(x, y) ? BLACK : WHITE);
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
    public static BufferedImage appendCaption(BufferedImage image, String words, Integer width,Integer height, int fontSize,int textMargin, int margin) {
		// Canvas height adds a margin above and below the barcode, plus textMargin and fontSize
		// for the caption. For example, height 50, margin 10, textMargin 2 and fontSize 18 give
		// 90, and width 180 gives 200.
		int allHeight = height+2*margin+textMargin+fontSize;
		int allWidth = width + 2 * margin;
		BufferedImage outImage = new BufferedImage(allWidth, allHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = outImage.createGraphics();
		setGraphics2D(g2d);
		// A new TYPE_INT_RGB image starts with every pixel zero, which is black, so the white fill
		// must come before any drawing.
		fillBackground(g2d, allWidth, allHeight);
		// The barcode is drawn at (margin, margin) and scaled to width by height.
		g2d.drawImage(image, margin, margin, width, height, null);
		//加字体信息
        Color color = new Color(0, 0, 0);
        g2d.setColor(color);
		//创建字体，字体的大小
        g2d.setFont(new Font("微软雅黑", Font.PLAIN, fontSize));
        // 文字在下方中间显示
		int strWidth = g2d.getFontMetrics().stringWidth(words);
		// 文字开始x坐标
		int wordStartX = (allWidth - strWidth) / 2;
		// 文字高度开始y坐标
		int wordStartY = allHeight-margin;
		g2d.drawString(words, wordStartX, wordStartY);		
		g2d.dispose();
		outImage.flush();
		return outImage;
	}



	/**
	 * Turns on antialiasing and sets a 1 px round-cap stroke on the context that appendCaption
	 * draws with.
	 */
	private static void setGraphics2D(Graphics2D g2d) {
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
		Stroke s = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);  
		g2d.setStroke(s);
	}

	private static void fillBackground(Graphics2D g2d, Integer width, Integer height) {
		int x = 0;
        int y = 0;
        g2d.setColor(new Color(255, 255, 255));
        // The rectangle extends 20 and 75 px past the given size; drawing outside the image is
        // clipped, so the whole canvas simply turns white.
        g2d.fillRect(x, y, width + 20, height + 75);
        g2d.setColor(new Color(255, 255, 255));
	}
	//去二维码白边
	public static BitMatrix cropToContent(BitMatrix matrix) {  
        int[] rec = matrix.getEnclosingRectangle();  
        int reswidth = rec[2] + 1;  
        int resHeight = rec[3] + 1;  
        BitMatrix resMatrix = new BitMatrix(reswidth, resHeight);  
        resMatrix.clear();  
        for (int i = 0; i < reswidth; i++) {  
            for (int j = 0; j < resHeight; j++) {  
                try {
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

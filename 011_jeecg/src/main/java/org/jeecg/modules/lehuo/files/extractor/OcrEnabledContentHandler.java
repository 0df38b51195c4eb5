/*
 * Extends Tika's text handler so that images embedded as Base64 in a parsed document add OCR text
 * to the output. When an img, image, figure, object or mxfile element opens (local name in any
 * case), its alt text is written out and the handler starts buffering character data instead of
 * emitting it. When such an element closes, the buffer is decoded as an image, saved as a
 * temporary PNG and passed to the OCR engine, and any returned text is appended with a newline.
 * getOcrCount reports how many images gave non-empty text.
 */
package org.jeecg.modules.lehuo.files.extractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.tika.sax.ToTextContentHandler;
import org.jeecg.modules.lehuo.files.ocr.OcrEngineManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 自定义ContentHandler：拦截图片并执行OCR
 * 
 * 工作原理：
 * 1. 在startElement中检测图片元素（img、figure等）并记录
 * 2. 在characters中收集图片相关数据（Base64、描述等）
 * 3. 在endElement中执行OCR并将结果写入输出
 */
public class OcrEnabledContentHandler extends ToTextContentHandler {
    
    private static final Logger log = LoggerFactory.getLogger(OcrEnabledContentHandler.class);
    
    private final OcrEngineManager ocrEngineManager;
    private final AtomicInteger ocrCount = new AtomicInteger(0);
    
    // 缓冲字符数据（用于收集图片数据）
    private final StringBuilder imageDataBuffer = new StringBuilder();
    /**
     * Set by a matching start tag and cleared by a matching end tag. While it is true,
     * characters() diverts all text into imageDataBuffer, so text inside an image element reaches
     * the output only through OCR.
     */
    private boolean inImageData = false;
    
    public OcrEnabledContentHandler(OcrEngineManager ocrEngineManager) {
        this.ocrEngineManager = ocrEngineManager;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, 
                            Attributes attributes) throws SAXException {
        String lowerName = localName.toLowerCase();
        
        // 检测图片相关元素
        if ("img".equals(lowerName) || "image".equals(lowerName) || 
            "figure".equals(lowerName) || "object".equals(lowerName) || 
            "mxfile".equals(lowerName)) {
            
            // 记录alt文本
            String alt = attributes.getValue("alt");
            if (alt != null && !alt.isEmpty()) {
                // Alt text is emitted before inImageData is set, so it goes to the output rather
                // than into the buffer.
                super.characters(alt.toCharArray(), 0, alt.length());
                // 添加空格分隔
                super.characters(" ".toCharArray(), 0, 1);
            }
            
            // 标记进入图片数据区域
            inImageData = true;
            // Clears data left from an earlier element so that each image is decoded from its own
            // content only.
            imageDataBuffer.setLength(0);
        }
        
        // 调用父类方法
        super.startElement(uri, localName, qName, attributes);
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String lowerName = localName.toLowerCase();
        
        // 图片元素结束，执行OCR
        if ("img".equals(lowerName) || "image".equals(lowerName) || 
            "figure".equals(lowerName) || "object".equals(lowerName) || 
            "mxfile".equals(lowerName)) {
            
            // 如果有收集到图片数据，尝试OCR
            if (imageDataBuffer.length() > 0) {
                // An empty buffer means the element carried no character data, so OCR is skipped;
                // any alt text has already been written.
                performOcr(imageDataBuffer.toString());
            }
            
            inImageData = false;
            imageDataBuffer.setLength(0);
        }
        
        // 调用父类方法
        super.endElement(uri, localName, qName);
    }
    
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (inImageData) {
            // 在图片数据区域内，只记录到缓冲区
            imageDataBuffer.append(ch, start, length);
        } else {
            // 普通文本，直接输出
            super.characters(ch, start, length);
        }
    }
    
    /**
     * 执行OCR识别并输出结果
     * @param imageData 图片数据（Base64）
     */
    private void performOcr(String imageData) {
        // Without an engine, or when the engine reports it is unavailable, the buffered data is
        // dropped silently.
        if (ocrEngineManager == null) {
            return;
        }
        
        if (!ocrEngineManager.isAvailable()) {
            return;
        }
        
        try {
            // 尝试Base64解码
            BufferedImage image = decodeBase64Image(imageData);
            if (image == null) {
                return;
            }
            
            // 保存到临时文件
            File tempFile = File.createTempFile("ocr_", ".png");
            // The image is re-encoded as a PNG temp file because the engine's recognize call takes
            // a File. The finally block deletes the file whether or not recognition succeeds.
            ImageIO.write(image, "png", tempFile);
            
            try {
                // OCR识别
                String ocrResult = ocrEngineManager.recognize(tempFile);
                
                if (ocrResult != null && !ocrResult.isEmpty()) {
                    // 将OCR结果写入输出
                    char[] resultChars = ocrResult.toCharArray();
                    super.characters(resultChars, 0, resultChars.length);
                    
                    // 添加换行符
                    super.characters("\n".toCharArray(), 0, 1);
                    
                    ocrCount.incrementAndGet();
                    
                    log.debug("【OCR】识别成功，文字长度: {}", ocrResult.length());
                }
            } finally {
                // 清理临时文件
                tempFile.delete();
            }
            
        } catch (Exception e) {
            // Any failure in writing the temp file, writing the image or recognition is logged at
            // debug and swallowed, so one bad image does not abort the whole parse.
            log.debug("【OCR】处理图片失败: {}", e.getMessage());
        }
    }
    
    /**
     * 从Base64字符串解码图片
     */
    private BufferedImage decodeBase64Image(String base64Data) {
        try {
            // 清理Base64数据（移除前缀和换行符）
            String cleanData = base64Data;
            // Everything up to and including the first comma is dropped, which strips a data-URI
            // header such as data:image/png;base64, ; plain Base64 has no commas and is kept
            // whole.
            if (cleanData.contains(",")) {
                // 移除 data:image/xxx;base64, 前缀
                cleanData = cleanData.substring(cleanData.indexOf(",") + 1);
            }
            // 移除空白字符
            cleanData = cleanData.replaceAll("\\s", "");
            
            byte[] imageBytes = Base64.getDecoder().decode(cleanData);
            // ImageIO.read returns null when no installed reader recognises the bytes, and that
            // null makes performOcr skip OCR.
            return ImageIO.read(new ByteArrayInputStream(imageBytes));
            
        } catch (Exception e) {
            log.debug("【OCR】Base64解码失败: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * 获取OCR识别次数
     */
    public int getOcrCount() {
        return ocrCount.get();
    }
}

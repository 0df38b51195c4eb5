/*
 * Wraps the Tess4J Tesseract engine for image-to-text recognition, loading it by reflection at
 * startup so the application still runs when the library is absent. init sets the data path and
 * language from properties. recognize and isAvailable only act once init has succeeded with OCR
 * enabled; otherwise recognize returns an empty string.
 */
package org.jeecg.modules.lehuo.files.extractor;

import java.io.File;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class OcrService {

    private static final Logger log = LoggerFactory.getLogger(OcrService.class);
    @Value("${jeecg.ocr.enabled:false}")
    private boolean ocrEnabled;

    @Value("${jeecg.ocr.language:chi_sim+eng}")
    private String language;

    @Value("${jeecg.ocr.data.path:./tessdata}")
    private String tessDataPath;

    /**
     * Set only after the Tesseract instance is created and both setters succeed; any failure in
     * init leaves it false.
     */
    private boolean initialized = false;
    private Object tesseractInstance;

    @PostConstruct
    public void init() {
        if (!ocrEnabled) {
            log.info("【OCR】OCR功能已禁用，可通过配置 jeecg.ocr.enabled=true 启用");
            return;
        }

        try {
            Class<?> tesseractClass = Class.forName("net.sourceforge.tess4j.Tesseract");
            // Reflection avoids a compile-time dependency on Tess4J; a missing class lands in the
            // ClassNotFoundException branch below.
            tesseractInstance = tesseractClass.getDeclaredConstructor().newInstance();
            
            tesseractClass.getMethod("setDatapath", String.class).invoke(tesseractInstance, tessDataPath);
            tesseractClass.getMethod("setLanguage", String.class).invoke(tesseractInstance, language);
            
            initialized = true;
            log.info("【OCR】OCR服务初始化成功，语言: {}, 数据路径: {}", language, tessDataPath);
        } catch (ClassNotFoundException e) {
            log.warn("【OCR】Tess4J 未找到，OCR功能不可用。如需使用，请添加依赖:");
            log.warn("  <dependency>");
            log.warn("      <groupId>net.sourceforge.tess4j</groupId>");
            log.warn("      <artifactId>tess4j</artifactId>");
            log.warn("      <version>4.5.4</version>");
            log.warn("  </dependency>");
        } catch (Exception e) {
            log.error("【OCR】OCR服务初始化失败", e);
        }
    }

    /**
     * Never returns null: a disabled or uninitialised service, a missing file and engine errors
     * all yield an empty string.
     */
    public String recognize(File imageFile) {
        if (!initialized || !ocrEnabled) {
            log.debug("【OCR】OCR未启用或未初始化");
            return "";
        }

        if (imageFile == null || !imageFile.exists()) {
            return "";
        }

        try {
            String result = (String) tesseractInstance.getClass()
                    .getMethod("doOCR", File.class)
                    .invoke(tesseractInstance, imageFile);
            
            if (result != null && !result.trim().isEmpty()) {
                log.debug("【OCR】识别成功: {}, 文字长度: {}", imageFile.getName(), result.length());
            }
            
            // Whitespace-only text is returned as is; only the debug log skips it.
            return result != null ? result : "";
        } catch (Exception e) {
            log.warn("【OCR】识别失败: {}", imageFile.getAbsolutePath(), e);
            return "";
        }
    }

    public boolean isAvailable() {
        return initialized && ocrEnabled;
    }
}

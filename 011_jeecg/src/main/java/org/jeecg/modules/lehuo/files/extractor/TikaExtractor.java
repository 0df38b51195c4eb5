/*
 * Parses documents with Apache Tika to get their text, metadata and MIME type, using one
 * AutoDetectParser built in the constructor for every call. extract runs the parse through
 * OcrEnabledContentHandler so that embedded Base64 images can contribute OCR text, then cleans the
 * text and packs text, metadata JSON and content type into an ExtractResult. extractTextOnly and
 * extractMetadataOnly use a plain text handler and temporarily override OCR-related system
 * properties, restoring them afterwards; both are synchronized on the instance. detectContentType
 * and isDocumentFile rely only on Tika's type detection.
 */
package org.jeecg.modules.lehuo.files.extractor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.tika.Tika;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.ToTextContentHandler;
import org.jeecg.modules.lehuo.files.ocr.OcrEngineManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.xml.sax.SAXException;

/**
 * Apache Tika 文档内容提取服务
 * <p>
 * 基于 Apache Tika 实现文档内容提取、元数据提取和文件类型检测
 * </p>
 */
@Component
public class TikaExtractor {

    private static final Logger log = LoggerFactory.getLogger(TikaExtractor.class);

    private final Tika tika;
    private final Parser parser;
    private final Gson gson;

    /**
     * OCR 引擎管理器
     * <p>
     * 使用 @Autowired(required = false) 确保即使 OCR 模块未启用也不会报错
     * </p>
     */
    @Autowired(required = false)
    private OcrEngineManager ocrEngineManager;

    /**
     * OCR 不可用警告（只输出一次）
     */
    private boolean ocrWarningShown = false;

    /**
     * Falls back to Tika's default configuration when the resource is missing or fails to load, so
     * construction does not fail for config reasons.
     */
    public TikaExtractor() {
        log.info("【TikaExtractor】初始化开始...");
        
        this.tika = new Tika();
        TikaConfig config = null;
        
        try {
            // 加载自定义配置文件
            InputStream configStream = getClass().getResourceAsStream("./tika-config.xml");
            if (configStream != null) {
                config = new TikaConfig(configStream);
                log.info("【TikaExtractor】加载 tika-config.xml，OCR 已禁用");
            } else {
                config = TikaConfig.getDefaultConfig();
                log.info("【TikaExtractor】使用默认配置");
            }
        } catch (Exception e) {
            log.warn("【TikaExtractor】加载配置失败，使用默认配置", e);
            config = TikaConfig.getDefaultConfig();
        }
        
        // AutoDetectParser picks a concrete parser for each input from its detected type, which
        // lets one instance handle all formats.
        this.parser = new AutoDetectParser(config);
        // Pretty printing makes the metadata JSON span several lines; it is still valid JSON for
        // Gson to read back.
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        log.info("【TikaExtractor】初始化完成");
    }

    /**
     * 提取结果
     */
    public static class ExtractResult {
        private String content;
        private String metadata;
        private String contentType;
        /**
         * Stays false until extract reaches the end of a successful parse. On every failure path
         * errorMessage is set, and content, metadata and contentType stay null.
         */
        private boolean success;
        private String errorMessage;

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getMetadata() {
            return metadata;
        }

        public void setMetadata(String metadata) {
            this.metadata = metadata;
        }

        public String getContentType() {
            return contentType;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    /**
     * 内容后处理（去除大量空格和换行）
     * 
     * @param rawContent 原始提取内容
     * @return 优化后的净化文本
     */
    private String cleanContent(String rawContent) {
        // Null becomes an empty string, so callers always get non-null text.
        if (rawContent == null) {
            return "";
        }
        
        // 1. 将连续3个以上的换行符替换为2个
        String cleaned = rawContent.replaceAll("\\n{3,}", "\n\n");
        
        // 2. 将连续的空格/制表符替换为单个空格
        cleaned = cleaned.replaceAll("[ \\t]+", " ");
        
        // 3. 去除行首尾的空白字符
        String[] lines = cleaned.split("\n");
        // Worked example: "a" followed by four newlines and then "b", two spaces, a tab, a space
        // and "c". Step 1 cuts the newlines to two, step 2 merges the blank run into one space,
        // the loop trims each line and appends a newline, and the final trim leaves "a", two
        // newlines, "b c".
        StringBuilder result = new StringBuilder();
        for (String line : lines) {
            result.append(line.trim()).append("\n");
        }
        
        // 4. 去除文档首尾的空白
        return result.toString().trim();
    }

    /**
     * 使用 Apache Tika 提取文档内容，图片内容交由 OCR 引擎识别
     *
     * @param file 待解析的文件
     * @return 解析后的内容、元数据和类型
     */
    public ExtractResult extract(File file) {
        log.info("【TikaExtractor.extract】开始提取文件: {}", file != null ? file.getName() : "null");
        
        ExtractResult result = new ExtractResult();
        result.setSuccess(false);

        // A missing file returns a failed result with an error message instead of throwing.
        if (file == null || !file.exists()) {
            result.setErrorMessage("文件不存在: " + (file != null ? file.getPath() : "null"));
            log.error("【TikaExtractor.extract】{}", result.getErrorMessage());
            return result;
        }

        log.info("【TikaExtractor.extract】文件大小: {} bytes", file.length());

        try (InputStream is = new FileInputStream(file)) {
            Metadata metadata = new Metadata();
            // The file name is passed as a hint for Tika's type detection, since the stream alone
            // has no name.
            metadata.set("resourceName", file.getName());

            // A new handler is created for each call because it holds the buffered text and the
            // OCR count of one parse.
            OcrEnabledContentHandler handler = new OcrEnabledContentHandler(ocrEngineManager);
            ParseContext context = new ParseContext();

            log.info("【TikaExtractor.extract】开始解析文件...");
            parser.parse(is, handler, metadata, context);

            // 获取原始内容
            String rawContent = handler.toString();
            
            // 清洗内容：去除大量空格和换行
            String cleanedContent = cleanContent(rawContent);
            
            // 获取OCR统计
            int ocrCount = handler.getOcrCount();
            
            log.info("【TikaExtractor.extract】解析完成，原始长度: {}, 优化后长度: {}, OCR识别次数: {}",
                rawContent != null ? rawContent.length() : 0,
                cleanedContent != null ? cleanedContent.length() : 0,
                ocrCount);
            
            result.setContent(cleanedContent);

            Map<String, String> metadataMap = new HashMap<>();
            // Only non-empty values are kept, and for multi-valued keys Metadata.get returns the
            // first value, so each key maps to a single string.
            for (String name : metadata.names()) {
                String value = metadata.get(name);
                if (value != null && !value.isEmpty()) {
                    metadataMap.put(name, value);
                }
            }
            result.setMetadata(gson.toJson(metadataMap));
            log.info("【TikaExtractor.extract】元数据数量: {}", metadataMap.size());

            // Tika fills Content-Type while auto-detecting during the parse, so after success it
            // holds the detected MIME type.
            String contentType = metadata.get(Metadata.CONTENT_TYPE);
            result.setContentType(contentType);
            log.info("【TikaExtractor.extract】内容类型: {}", contentType);

            result.setSuccess(true);
            log.info("【TikaExtractor.extract】提取成功");
            
            // 如果OCR引擎不可用且未识别任何图片，输出一次警告
            if (ocrCount == 0 && ocrEngineManager != null && !ocrEngineManager.isAvailable() && !ocrWarningShown) {
                log.warn("【TikaExtractor】OCR引擎不可用，图片中的文字将无法识别");
                log.warn("【TikaExtractor】请安装 Tesseract OCR 以启用图片文字识别功能");
                ocrWarningShown = true;
            }

        } catch (IOException e) {
            log.error("【TikaExtractor.extract】IO异常: {}", file.getAbsolutePath(), e);
            result.setErrorMessage(e.getMessage());
        } catch (SAXException e) {
            log.error("【TikaExtractor.extract】SAX异常: {}", file.getAbsolutePath(), e);
            result.setErrorMessage(e.getMessage());
        } catch (TikaException e) {
            log.error("【TikaExtractor.extract】Tika异常: {}", file.getAbsolutePath(), e);
            result.setErrorMessage(e.getMessage());
        } catch (Exception e) {
            log.error("【TikaExtractor.extract】未知异常: {}", file.getAbsolutePath(), e);
            result.setErrorMessage(e.getMessage());
        }

        return result;
    }

    /**
     * 仅提取文档纯文本内容（用于摘要生成）
     * <p>
     * 此方法完全不处理图片OCR和元数据，专门用于：
     * <ul>
     *   <li>提取文档的文本内容</li>
     *   <li>过滤掉图片文件名元数据</li>
     *   <li>仅提取文档的实际文本内容</li>
     * </ul>
     * </p>
     * 
     * @param file 待解析的文件
     * @return 纯文本内容
     */
    public synchronized String extractTextOnly(File file) {
        log.info("【TikaExtractor.extractTextOnly】开始提取: {}", file != null ? file.getName() : "null");
        
        if (file == null || !file.exists()) {
            log.error("【TikaExtractor.extractTextOnly】文件不存在: {}", file != null ? file.getPath() : "null");
            return "";
        }

        long startTime = System.currentTimeMillis();
        
        // 临时禁用OCR（通过系统属性控制）
        String originalOcrEnabled = System.getProperty("tika.ocr.enabled");
        // Previous values are saved before the try so that the finally block can restore them, or
        // clear them if they were unset. The properties are JVM-wide, and synchronized makes calls
        // to this method and extractMetadataOnly on the same instance take turns while they are
        // changed.
        String originalTesseractPath = System.getProperty("tesseract.tessdata.path");
        
        try (InputStream is = new FileInputStream(file)) {
            // 设置系统属性禁用OCR
            System.setProperty("tika.ocr.enabled", "false");
            System.setProperty("tesseract.tessdata.path", "/nonexistent");  // 指向不存在的路径
            
            Metadata metadata = new Metadata();
            metadata.set("resourceName", file.getName());

            // 使用 ToTextContentHandler 专门提取纯文本（不处理图片）
            ToTextContentHandler handler = new ToTextContentHandler();
            
            // 使用默认的ParseContext
            ParseContext context = new ParseContext();
            // 将 ParseContext 自身注册到上下文中
            context.set(ParseContext.class, context);

            // Unlike extract, the plain handler passes text inside image elements straight through
            // instead of buffering it for OCR.
            parser.parse(is, handler, metadata, context);

            // filterImageMetadata drops every blank line, so the cleaned text is left with single
            // newlines and no paragraph breaks.
            String rawResult = handler.toString();
            
            // 过滤掉可能的图片元数据残留
            String filteredResult = filterImageMetadata(rawResult);
            
            // 清洗内容
            String cleanedResult = cleanContent(filteredResult);
            
            long endTime = System.currentTimeMillis();
            log.info("【TikaExtractor.extractTextOnly】解析完成，耗时: {} ms, 原始长度: {}, 过滤后长度: {}",
                endTime - startTime, 
                rawResult != null ? rawResult.length() : 0,
                cleanedResult != null ? cleanedResult.length() : 0);

            return cleanedResult;

        } catch (Exception e) {
            log.error("【TikaExtractor.extractTextOnly】提取失败: {}", file.getAbsolutePath(), e);
            // Any exception returns an empty string, the same value as a missing file, so callers
            // cannot tell the two apart.
            return "";
        } finally {
            // 恢复系统属性
            if (originalOcrEnabled != null) {
                System.setProperty("tika.ocr.enabled", originalOcrEnabled);
            } else {
                System.clearProperty("tika.ocr.enabled");
            }
            if (originalTesseractPath != null) {
                System.setProperty("tesseract.tessdata.path", originalTesseractPath);
            } else {
                System.clearProperty("tesseract.tessdata.path");
            }
        }
    }

    /**
     * 过滤图片相关的元数据和OCR残留
     * 
     * @param content 原始内容
     * @return 过滤后的内容
     */
    private String filterImageMetadata(String content) {
        // The rules test the trimmed line, but kept lines are appended untrimmed; blank lines are
        // always dropped.
        if (content == null) {
            return "";
        }
        
        // 注意：这些过滤规则要相对宽松，避免误删正常内容
        
        // 移除图片文件名标记（如 "image1.png", "IMAGE2.JPG" 等）
        String cleaned = content;
        
        // 按行处理，过滤只包含文件名的行
        String[] lines = cleaned.split("\n");
        StringBuilder result = new StringBuilder();
        
        for (String line : lines) {
            String trimmed = line.trim();
            
            // 跳过空行
            if (trimmed.isEmpty()) {
                continue;
            }
            
            // 检测是否是纯图片文件名（如 image1.png）
            if (trimmed.matches("(?i)^image\\d*\\.(png|jpg|jpeg|gif|bmp|webp)$")) {
                continue;
            }
            
            // 检测是否为超过10个字符、只含大写字母和空白的行（可能是图片标题残留）
            if (trimmed.matches("^[A-Z\\s]+$") && trimmed.length() > 10) {
                continue;
            }
            
            // 检测是否包含 "image" 标记
            if (trimmed.toLowerCase().contains("image")) {
                continue;
            }
            
            // 检测是否是大小标记（如 "80 KB"）
            if (trimmed.matches("^\\d+\\s*(KB|MB|GB)$")) {
                continue;
            }
            
            // 保留其他行
            result.append(line).append("\n");
        }
        
        return result.toString();
    }

    /**
     * 仅提取文档元数据（不提取内容，用于快速获取文件属性）
     *
     * @param file 待解析的文件
     * @return 元数据的 JSON 字符串
     */
    public synchronized String extractMetadataOnly(File file) {
        log.info("【TikaExtractor.extractMetadataOnly】开始提取: {}", file.getName());
        
        // 临时禁用OCR
        String originalOcrEnabled = System.getProperty("tika.ocr.enabled");
        
        try {
            System.setProperty("tika.ocr.enabled", "false");
            
            try (InputStream is = new FileInputStream(file)) {
                Metadata metadata = new Metadata();
                metadata.set("resourceName", file.getName());

                ToTextContentHandler handler = new ToTextContentHandler();
                ParseContext context = new ParseContext();

                // Tika fills metadata only while parsing, so the whole body is still parsed into a
                // text handler whose output is discarded.
                parser.parse(is, handler, metadata, context);

                Map<String, String> metadataMap = new HashMap<>();
                for (String name : metadata.names()) {
                    String value = metadata.get(name);
                    if (value != null && !value.isEmpty()) {
                        metadataMap.put(name, value);
                    }
                }

                String result = gson.toJson(metadataMap);
                log.info("【TikaExtractor.extractMetadataOnly】提取成功，元数据数量: {}", metadataMap.size());
                return result;

            }
        } catch (Exception e) {
            log.error("【TikaExtractor.extractMetadataOnly】提取失败: {}", file.getAbsolutePath(), e);
            // On failure this returns "{}", the value DocumentMetadataExtractor treats as no
            // metadata.
            return "{}";
        } finally {
            // Restores or clears the property exactly as it was before this call.
            if (originalOcrEnabled != null) {
                System.setProperty("tika.ocr.enabled", originalOcrEnabled);
            } else {
                System.clearProperty("tika.ocr.enabled");
            }
        }
    }

    /**
     * 检测文件类型
     *
     * @param file 待检测的文件
     * @return MIME 类型
     */
    public String detectContentType(File file) {
        try {
            // Tika.detect(File) uses the file name and leading bytes; an IOException yields null
            // instead of a type.
            return tika.detect(file);
        } catch (IOException e) {
            log.error("【类型检测】失败: {}", file.getAbsolutePath(), e);
            return null;
        }
    }

    /**
     * 判断文件是否为文档类型
     *
     * @param file 待检测的文件
     * @return 是否为文档
     */
    public boolean isDocumentFile(File file) {
        String contentType = detectContentType(file);
        if (contentType == null) {
            return false;
        }

        // Substring checks on the MIME type: application/pdf matches, and so does the OOXML Word
        // type, which contains both word and document, while text/plain does not. A null type from
        // failed detection returns false.
        return contentType.contains("word") ||
               contentType.contains("excel") ||
               contentType.contains("presentation") ||
               contentType.contains("pdf") ||
               contentType.contains("document");
    }
}

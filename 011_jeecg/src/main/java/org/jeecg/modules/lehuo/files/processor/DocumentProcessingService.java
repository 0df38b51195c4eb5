/*
 * Turns a document file into the searchable fields of its CbaFile row: Tika text, OCR text of
 * embedded images joined after a fixed separator, the content length and flag, a SimHash of that
 * content, JSON metadata with the author, and an MD5 when none is stored, then saves the row with
 * updateById. New and modified documents run the same steps, except that a new one also copies the
 * MD5 into rawMd5. A modified one runs only when its content changed, and a restored one is only
 * logged.
 */
package org.jeecg.modules.lehuo.files.processor;

import com.google.gson.Gson;

import java.io.File;
import java.util.Map;

import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.FileDatabaseService;
import org.jeecg.modules.lehuo.files.extractor.DocumentMetadataExtractor;
import org.jeecg.modules.lehuo.files.extractor.ImageExtractorService;
import org.jeecg.modules.lehuo.files.extractor.TikaExtractor;
import org.jeecg.modules.lehuo.files.util.SimHashUtil;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 文档处理底层服务
 * 供文档类处理器（如 ExcelFileProcessor）调用，本类只是工具服务
 */
@Service
public class DocumentProcessingService {

    private static final Logger log = LoggerFactory.getLogger(DocumentProcessingService.class);

    @Autowired
    protected ICbaFileService cbaFileService;

    @Autowired
    protected FileDatabaseService fileDatabaseService;

    @Autowired
    protected TikaExtractor tikaExtractor;

    @Autowired
    protected DocumentMetadataExtractor metadataExtractor;

    @Autowired
    private ImageExtractorService imageExtractorService;

    @Autowired
    private SimHashUtil simHashUtil;

    protected final Gson gson = new Gson();

    /**
     * Inserted only when OCR text is non-empty, so a document with text but no images keeps
     * exactly its extracted text, while one with images but no text starts with this separator.
     */
    private static final String OCR_SEPARATOR = "\n\n--- 以下为文档中的图片内容（OCR识别）---\n\n";

    /**
     * 设置文档内容标志位
     */
    private void setContentFlag(CbaFile fileInfo, boolean hasContent) {
        if (hasContent) {
            fileInfo.setContentFlag(1);  // 抽取到内容
        } else {
            fileInfo.setContentFlag(2);  // 未抽取到内容
        }
    }

    /**
     * 计算并设置文档的 SimHash
     */
    private void setSimHashFromContent(CbaFile fileInfo) {
        String content = fileInfo.getContent();
        if (content != null && !content.isEmpty()) {
            long simhash = simHashUtil.computeSimHash(content);
            fileInfo.setSimhash(simhash);
            log.debug("【Hash】SimHash计算完成: {}, hash={}", fileInfo.getPath(), simhash);
        } else {
            // Null or empty content yields 0 instead of a computed hash, so every empty document
            // shares the same SimHash.
            fileInfo.setSimhash(0L);
        }
    }

    /**
     * 处理新建文档（核心方法）
     * 提取文字内容及图片OCR结果，存入 CbaFile 的 content 字段
     */
    public void processNewDocument(File file, String relativePath,
                                   CbaFile fileInfo, String extension) {
        log.info("【文档处理】开始处理新文档: {}, 类型: {}", relativePath, fileInfo.getType());

        // 1. 提取文档文字内容
        String textContent = extractTextOnly(file);
        // extractTextOnly turns extractor exceptions into an empty string, and a null result also
        // counts as no text, so a failed extraction still lets OCR supply the content.
        boolean hasTextContent = (textContent != null && !textContent.isEmpty());

        // 用于存储最终内容的 StringBuilder
        StringBuilder finalContent = new StringBuilder();

        // 先添加文字内容
        if (hasTextContent) {
            finalContent.append(textContent);
            log.info("【文档处理】提取文字内容长度: {}", textContent.length());
        } else {
            log.warn("【文档处理】文档文字内容为空");
        }

        // 2. 提取图片并进行OCR识别
        String ocrResults = imageExtractorService.extractImagesWithOcr(file, fileInfo.getId(), extension);

        // 3. 追加图片OCR结果（如果存在）
        if (ocrResults != null && !ocrResults.isEmpty()) {
            finalContent.append(OCR_SEPARATOR);
            finalContent.append(ocrResults);
            log.info("【文档处理】图片OCR结果长度: {}", ocrResults.length());
        }

        // 4. 判断是否有任何内容（文字或图片OCR）
        String finalContentStr = finalContent.toString();
        // Example: text "abc" and OCR "xyz" give "abc" + separator + "xyz", with content length 6
        // plus the separator length and flag 1; with neither, content is "", length 0, flag 2 and
        // SimHash 0.
        boolean hasAnyContent = hasTextContent || (ocrResults != null && !ocrResults.isEmpty());

        // 5. 设置内容和内容长度（包含文字 + 图片OCR结果）
        fileInfo.setContent(finalContentStr);
        fileInfo.setContentLength(finalContentStr.length());

        // 6. 设置 content_flag（根据是否有任何内容）
        setContentFlag(fileInfo, hasAnyContent);
        log.info("【文档处理】最终内容长度: {}, 有内容: {}", finalContentStr.length(), hasAnyContent);

        // 8. 计算并设置 SimHash
        setSimHashFromContent(fileInfo);

        // 9. 提取元数据
        Map<String, Object> metadata = extractMetadata(file);
        // Metadata and author are set only when the extractor returned entries; otherwise the
        // values already on the object stay as they were.
        if (!metadata.isEmpty()) {
            fileInfo.setMetadata(gson.toJson(metadata));

            if (metadata.containsKey("author")) {
                fileInfo.setAuthor(String.valueOf(metadata.get("author")));
            }
            // Checked after author, so when both keys exist the dc:creator value wins.
            if (metadata.containsKey("dc:creator")) {
                fileInfo.setAuthor(String.valueOf(metadata.get("dc:creator")));
            }
        }

        // 10. 计算并设置文件 MD5（兜底）
        if (fileInfo.getFileMd5() == null || fileInfo.getFileMd5().isEmpty()) {
            // An MD5 already on the row is kept; only a missing one is computed, and on this path
            // it is copied to rawMd5 as well.
            String md5 = fileDatabaseService.calculateFileMd5(file);
            fileInfo.setFileMd5(md5);
            fileInfo.setRawMd5(md5);
        }

        // 11. 更新数据库
        cbaFileService.updateById(fileInfo);
        log.info("【文档处理】完成: {}, content_flag: {}", relativePath, fileInfo.getContentFlag());
    }

    /**
     * 处理修改后的文档
     */
    public void processModifiedDocument(File file, String relativePath,
                                        CbaFile fileInfo, String extension,
                                        boolean contentChanged) {
        // A false flag returns before any extraction or save.
        if (!contentChanged) {
            log.debug("【文档处理】内容未变化，跳过: {}", relativePath);
            return;
        }

        log.info("【文档处理】开始处理新文档: {}, 类型: {}", relativePath, fileInfo.getType());

        // 1. 提取文档文字内容
        String textContent = extractTextOnly(file);
        boolean hasTextContent = (textContent != null && !textContent.isEmpty());

        // 用于存储最终内容的 StringBuilder
        StringBuilder finalContent = new StringBuilder();

        // 先添加文字内容
        if (hasTextContent) {
            finalContent.append(textContent);
            log.info("【文档处理】提取文字内容长度: {}", textContent.length());
        } else {
            log.warn("【文档处理】文档文字内容为空");
        }

        // 2. 提取图片并进行OCR识别
        String ocrResults = imageExtractorService.extractImagesWithOcr(file, fileInfo.getId(), extension);

        // 3. 追加图片OCR结果（如果存在）
        if (ocrResults != null && !ocrResults.isEmpty()) {
            finalContent.append(OCR_SEPARATOR);
            finalContent.append(ocrResults);
            log.info("【文档处理】图片OCR结果长度: {}", ocrResults.length());
        }

        // 4. 判断是否有任何内容（文字或图片OCR）
        String finalContentStr = finalContent.toString();
        boolean hasAnyContent = hasTextContent || (ocrResults != null && !ocrResults.isEmpty());

        // 5. 设置内容和内容长度（包含文字 + 图片OCR结果）
        fileInfo.setContent(finalContentStr);
        fileInfo.setContentLength(finalContentStr.length());

        // 6. 设置 content_flag（根据是否有任何内容）
        setContentFlag(fileInfo, hasAnyContent);
        log.info("【文档处理】最终内容长度: {}, 有内容: {}", finalContentStr.length(), hasAnyContent);

        // 8. 计算并设置 SimHash
        setSimHashFromContent(fileInfo);

        // 9. 提取元数据
        Map<String, Object> metadata = extractMetadata(file);
        if (!metadata.isEmpty()) {
            fileInfo.setMetadata(gson.toJson(metadata));

            if (metadata.containsKey("author")) {
                fileInfo.setAuthor(String.valueOf(metadata.get("author")));
            }
            if (metadata.containsKey("dc:creator")) {
                fileInfo.setAuthor(String.valueOf(metadata.get("dc:creator")));
            }
        }

        // 10. 计算并设置文件 MD5（兜底）
        if (fileInfo.getFileMd5() == null || fileInfo.getFileMd5().isEmpty()) {
            // Unlike the new-document path, rawMd5 is left unchanged here.
            String md5 = fileDatabaseService.calculateFileMd5(file);
            fileInfo.setFileMd5(md5);
        }

        // 11. 更新数据库
        cbaFileService.updateById(fileInfo);
        log.info("【文档处理】完成: {}, content_flag: {}", relativePath, fileInfo.getContentFlag());
    }

    /**
     * 处理恢复的文档
     */
    public void processRestoredDocument(File file, String relativePath,
                                        CbaFile fileInfo, String extension) {
        log.info("【文档处理】文档恢复: {}", relativePath);
        // Passing false makes the modified-document path return at once, so a restored document
        // gets no extraction and no database update.
        processModifiedDocument(file, relativePath, fileInfo, extension, false);
    }

    /**
     * 判断文档是否需要处理
     */
    public boolean needsMetadata(CbaFile fileInfo) {
        // Extends the base check: a row whose content is null or empty also needs processing, so a
        // document whose extraction produced nothing stays eligible.
        if (fileInfo.getSize() == null || fileInfo.getSize() == 0) {
            return true;
        }
        if (fileInfo.getFileMd5() == null || fileInfo.getFileMd5().isEmpty()) {
            return true;
        }
        // 如果内容为空也需要重新处理
        if (fileInfo.getContent() == null || fileInfo.getContent().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 提取文档纯文本内容
     */
    protected String extractTextOnly(File file) {
        log.info("【内容提取】开始提取文件文字: {}", file.getName());
        try {
            // A null return from the extractor is passed on unchanged; only exceptions become an
            // empty string.
            String content = tikaExtractor.extractTextOnly(file);
            if (content != null && !content.isEmpty()) {
                log.info("【内容提取】提取成功，内容长度: {}", content.length());
            } else {
                log.warn("【内容提取】提取的内容为空！");
            }
            return content;
        } catch (Exception e) {
            log.error("【内容提取】提取异常: {}", file.getName(), e);
            return "";
        }
    }

    /**
     * 提取文档元数据
     */
    protected Map<String, Object> extractMetadata(File file) {
        // Callers call isEmpty on this map directly, so a null result would throw.
        return metadataExtractor.extractMetadata(file);
    }
}

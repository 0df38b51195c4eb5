/*
 * Handles PDF files by handing each new, modified and restored event, and the metadata check, to
 * DocumentProcessingService. It adds only logging and an early return for modified files whose
 * content did not change.
 */
package org.jeecg.modules.lehuo.files.processor;

import java.io.File;

import org.jeecg.modules.lehuo.entity.CbaFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * PDF文档文件处理器
 *
 * 委托给统一的 DocumentProcessingService 处理
 */
@Component
public class PdfFileProcessor extends BaseFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(PdfFileProcessor.class);

    @Autowired
    private DocumentProcessingService documentProcessingService;

    @Override
    public String getSupportedType() {
        return "PDF";
    }

    @Override
    public void processNewFile(File file, String relativePath, CbaFile fileInfo, String extension) {
        log.info("【PDF处理】开始处理新PDF文档: {}", relativePath);
        documentProcessingService.processNewDocument(file, relativePath, fileInfo, extension);
    }

    @Override
    public void processModifiedFile(File file, String relativePath, CbaFile fileInfo,
                                     String extension, boolean contentChanged) {
        // When the content is unchanged no service call is made, so the record is left as it is.
        if (!contentChanged) {
            log.debug("【PDF处理】内容未变化，跳过: {}", relativePath);
            return;
        }

        log.info("【PDF处理】PDF文档修改: {}", relativePath);
        // contentChanged is always true by this point.
        documentProcessingService.processModifiedDocument(file, relativePath, fileInfo, extension, contentChanged);
    }

    @Override
    public void processRestoredFile(File file, String relativePath, CbaFile fileInfo, String extension) {
        log.info("【PDF处理】PDF文档恢复: {}", relativePath);
        documentProcessingService.processRestoredDocument(file, relativePath, fileInfo, extension);
    }

    /**
     * Decided entirely by the service; the base-class needsMetadata is not consulted.
     */
    @Override
    public boolean needsMetadata(CbaFile fileInfo) {
        return documentProcessingService.needsMetadata(fileInfo);
    }
}

/*
 * Handles Word documents by passing each lifecycle event on to DocumentProcessingService unchanged
 * after logging. The new, modified and restored cases each map to the matching service method, and
 * the metadata check is delegated too. This class keeps no state of its own.
 */
package org.jeecg.modules.lehuo.files.processor;

import java.io.File;

import org.jeecg.modules.lehuo.entity.CbaFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Word文件处理器
 *
 * <p>将Word文档的新增、修改、恢复处理委托给 DocumentProcessingService。
 *
 * @see DocumentProcessingService
 */
@Component
public class WordFileProcessor extends BaseFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(WordFileProcessor.class);

    /**
     * Holds all Word processing logic; this class only logs and forwards.
     */
    @Autowired
    private DocumentProcessingService documentProcessingService;

    @Override
    public String getSupportedType() {
        return "WORD";
    }

    @Override
    public void processNewFile(File file, String relativePath,
                               CbaFile fileInfo, String extension) {
        log.info("【Word处理】开始处理新Word文档: {}", relativePath);
        documentProcessingService.processNewDocument(
            file, relativePath, fileInfo, extension);
    }

    @Override
    public void processModifiedFile(File file, String relativePath,
                                    CbaFile fileInfo, String extension,
                                    boolean contentChanged) {
        log.info("【Word处理】Word文档修改: {}", relativePath);
        // Unlike the video processor, contentChanged is passed through, so the service decides
        // what happens when content is unchanged.
        documentProcessingService.processModifiedDocument(
            file, relativePath, fileInfo, extension, contentChanged);
    }

    @Override
    public void processRestoredFile(File file, String relativePath,
                                    CbaFile fileInfo, String extension) {
        log.info("【Word处理】Word文档恢复: {}", relativePath);
        documentProcessingService.processRestoredDocument(
            file, relativePath, fileInfo, extension);
    }

    @Override
    public boolean needsMetadata(CbaFile fileInfo) {
        // Replaces the base class's check entirely; only the service's rule applies to Word files.
        return documentProcessingService.needsMetadata(fileInfo);
    }

}

/*
 * Registers Excel handling under the type key EXCEL and delegates all work to
 * DocumentProcessingService. processFileById in the base class first stamps the time fields on the
 * CbaFile, and the service's updateById then saves them together with the extracted content. The
 * stricter document needsMetadata, which also demands content, replaces the base check.
 */
package org.jeecg.modules.lehuo.files.processor;

import java.io.File;

import org.jeecg.modules.lehuo.entity.CbaFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Excel文件处理器
 */
@Component
public class ExcelFileProcessor extends BaseFileProcessor {

    private static final Logger log = LoggerFactory.getLogger(ExcelFileProcessor.class);

    @Autowired
    private DocumentProcessingService documentProcessingService;

    @Override
    public String getSupportedType() {
        // FileProcessorFactory uses this value as the lookup key.
        return "EXCEL";
    }

    @Override
    public void processNewFile(File file, String relativePath, CbaFile fileInfo, String extension) {
        log.info("【Excel处理】开始处理新Excel文档: {}", relativePath);
        documentProcessingService.processNewDocument(
                file, relativePath, fileInfo, extension);
    }

    @Override
    public void processModifiedFile(File file, String relativePath, CbaFile fileInfo,
                                    String extension, boolean contentChanged) {
        // Skips unchanged files before delegating; the service repeats the same check.
        if (!contentChanged) {
            log.debug("【Excel处理】内容未变化，跳过: {}", relativePath);
            return;
        }
        log.info("【Excel处理】Excel文档修改: {}", relativePath);
        documentProcessingService.processModifiedDocument(
                file, relativePath, fileInfo, extension, contentChanged);
    }

    @Override
    public void processRestoredFile(File file, String relativePath, CbaFile fileInfo, String extension) {
        log.info("【Excel处理】Excel文档恢复: {}", relativePath);
        // The service only logs restores, so nothing is re-extracted or saved.
        documentProcessingService.processRestoredDocument(
                file, relativePath, fileInfo, extension);
    }

    @Override
    public boolean needsMetadata(CbaFile fileInfo) {
        return documentProcessingService.needsMetadata(fileInfo);
    }
}

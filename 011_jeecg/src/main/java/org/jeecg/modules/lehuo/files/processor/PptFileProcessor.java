/*
 * Routes .ppt files to the shared DocumentProcessingService. Each lifecycle hook logs and then
 * forwards its arguments unchanged, except a modified file whose content has not changed, which
 * returns before the service is called.
 */
package org.jeecg.modules.lehuo.files.processor;

import java.io.File;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * PPT文件处理器
 * 处理 .ppt 文件，交由文档处理服务处理
 *
 */
@Slf4j
@Component
public class PptFileProcessor extends BaseFileProcessor {

    /**
     * Injected by Spring; every processing call and the metadata check in this class go through
     * this one service.
     */
    @Autowired
    private DocumentProcessingService documentProcessingService;

    @Override
    public String getSupportedType() {
        return "PPT";
    }

    @Override
    public void processNewFile(File file, String relativePath, CbaFile fileInfo, String extension) {
        log.info("【PPT处理】开始处理新PPT文档: {}", relativePath);
        documentProcessingService.processNewDocument(file, relativePath, fileInfo, extension);
    }

    @Override
    public void processModifiedFile(File file, String relativePath, CbaFile fileInfo, String extension,
                                    boolean contentChanged) {
        // Unchanged content returns early, so the contentChanged value forwarded below is always
        // true.
        if (!contentChanged) {
            log.debug("【PPT处理】内容未变化，跳过: {}", relativePath);
            return;
        }

        log.info("【PPT处理】PPT文档修改: {}", relativePath);
        documentProcessingService.processModifiedDocument(file, relativePath, fileInfo, extension, contentChanged);
    }

    @Override
    public void processRestoredFile(File file, String relativePath, CbaFile fileInfo, String extension) {
        log.info("【PPT处理】PPT文档恢复: {}", relativePath);
        documentProcessingService.processRestoredDocument(file, relativePath, fileInfo, extension);
    }

    @Override
    public boolean needsMetadata(CbaFile fileInfo) {
        // The decision rests entirely with the document service; no PPT-specific fields are
        // checked here.
        return documentProcessingService.needsMetadata(fileInfo);
    }
}

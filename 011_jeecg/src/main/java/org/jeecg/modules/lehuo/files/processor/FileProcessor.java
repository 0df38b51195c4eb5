package org.jeecg.modules.lehuo.files.processor;

import java.io.File;
import java.util.List;

import org.jeecg.modules.lehuo.entity.CbaFile;

/**
 * 文件处理器接口
 * 所有类型的文件处理都必须实现此接口
 */
public interface FileProcessor {

    /**
     * 获取处理器支持的类型
     */
    String getSupportedType();

    /**
     * 处理新文件（首次入库）
     */
    void processNewFile(File file, String relativePath, CbaFile fileInfo, String extension);

    /**
     * 处理修改文件（内容变化）
     *
     * @param file 文件对象
     * @param relativePath 相对路径
     * @param fileInfo 数据库中的文件信息
     * @param extension 扩展名
     * @param contentChanged 内容是否真的变化
     */
    void processModifiedFile(File file, String relativePath, CbaFile fileInfo,
                             String extension, boolean contentChanged);

    /**
     * 处理恢复文件
     */
    void processRestoredFile(File file, String relativePath, CbaFile fileInfo, String extension);

    /**
     * 【核心方法】根据文件ID处理文件
     *
     * @param fileId 文件ID
     */
    void processFileById(String fileId);

    /**
     * 批量处理文件（按ID列表）
     *
     * @param fileIds 文件ID列表
     */
    default void processFilesByIds(List<String> fileIds) {
        // IDs are handled in list order. With BaseFileProcessor, a failing ID is logged and the
        // loop continues.
        for (String fileId : fileIds) {
            processFileById(fileId);
        }
    }

    /**
     * 判断文件是否需要处理
     * 必须实现，不同类型可以有不同的判断逻辑
     */
    boolean needsMetadata(CbaFile fileInfo);

    /**
     * 为文件生成截图
     * 默认不生成，返回0
     *
     * @param fileId 文件ID
     * @return 生成的截图数量
     */
    default int generateScreenshots(String fileId) {
        // Processors that do not override this report zero screenshots.
        return 0;
    }

    /**
     * 批量生成截图
     *
     * @param fileIds 文件ID列表
     * @return 生成的截图总数
     */
    default int generateScreenshotsBatch(List<String> fileIds) {
        // An empty list gives 0. Per-ID counts are summed as int.
        int total = 0;
        for (String fileId : fileIds) {
            total += generateScreenshots(fileId);
        }
        return total;
    }
}

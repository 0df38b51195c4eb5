/*
 * Defines the shared pipeline for type-specific file processors. processFileById loads a CbaFile
 * row by ID, resolves it to a disk file, stamps its creation and modification times, derives the
 * lowercase extension and hands everything to the subclass's processNewFile. Subclasses also
 * inherit helpers that fill the SimHash (from stored content), pHash and dHash (from the file),
 * the content flag and the time fields. The hash, flag and time helpers only set fields on the
 * passed CbaFile, so a subclass must persist the object afterwards.
 */
package org.jeecg.modules.lehuo.files.processor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Date;

import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.util.FileTimeUtil;
import org.jeecg.modules.lehuo.files.util.PHashUtil;
import org.jeecg.modules.lehuo.files.util.SimHashUtil;
import org.jeecg.modules.lehuo.service.ICbaFileLogService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 文件处理器基类
 * 提供通用的处理流程和工具方法
 */
public abstract class BaseFileProcessor implements FileProcessor {

    private static final Logger log = LoggerFactory.getLogger(BaseFileProcessor.class);

    @Autowired
    protected ICbaFileService cbaFileService;

    @Autowired
    protected ICbaFileLogService cbaFileLogService;

    @Autowired
    protected FileConfig fileConfig;

    @Autowired
    protected SimHashUtil simHashUtil;

    @Autowired
    protected PHashUtil pHashUtil;

    /**
     * 记录文件操作日志
     */
    protected void logOperation(String operation, String relativePath, String fileName,
                                Long fileSize, String type, String ext, String result,
                                String errorMsg, String remark) {
        // Forwards every argument in order, with null filled in between relativePath and fileName.
        cbaFileLogService.logOperation(operation, relativePath, null, fileName, fileSize, type, ext, result, errorMsg, remark);
    }

    /**
     * 获取文件扩展名
     */
    protected String getFileExtension(String fileName) {
        // Takes the text after the last dot and lowercases it: "Report.XLSX" gives "xlsx",
        // "a.tar.gz" gives "gz", and a name with no dot gives an empty string; a null name throws.
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex == -1 ? "" : fileName.substring(dotIndex + 1).toLowerCase();
    }

    /**
     * 获取文件的兄弟文件路径
     */
    protected String getSiblingRelativePath(String currentRelativePath, String siblingFileName) {
        // Keeps everything up to and including the last slash and appends the sibling name:
        // ("/a/b.xlsx", "c.png") gives "/a/c.png"; when the slash is at index 0 or absent, as in
        // "/b.xlsx" or "b.xlsx", the result is "/c.png".
        int lastSlash = currentRelativePath.lastIndexOf('/');
        return lastSlash > 0 ? currentRelativePath.substring(0, lastSlash + 1) + siblingFileName : "/" + siblingFileName;
    }

    /**
     * 【核心方法】根据文件ID处理文件
     * 加载文件信息、更新时间字段后交由子类的 processNewFile 处理
     *
     * @param fileId 文件ID
     */
    @Override
    public void processFileById(String fileId) {
        // Any exception, including one from the subclass, is logged and swallowed, so a caller
        // looping over many IDs carries on after a failure and gets no signal of it.
        try {
            // 1. 根据ID直接查询数据库
            CbaFile fileInfo = cbaFileService.getById(fileId);
            if (fileInfo == null) {
                log.error("【处理器】文件不存在，ID: {}", fileId);
                return;
            }

            // 2. 构建文件对象
            String absolutePath = fileConfig.getFileFullPath(fileInfo.getPath());
            File file = new File(absolutePath);

            // Existence is checked before any field changes, so a row whose file is gone is left
            // untouched. A null build_time then marks the row as new and makes
            // setOrUpdateFileTimeFields fill the creation time too; either way the row is routed
            // to processNewFile, never processModifiedFile.
            if (!file.exists()) {
                log.error("【处理器】文件不存在于磁盘，ID: {}, 路径: {}", fileId, absolutePath);
                return;
            }

            // 3. 根据是否有 build_time 判断是新文件还是修改文件
            boolean isNewFile = (fileInfo.getBuildTime() == null);

            // 4. 设置/更新时间字段（新文件需要设置创建时间）
            setOrUpdateFileTimeFields(file, fileInfo, !isNewFile);

            // 5. 获取扩展名
            String extension = getFileExtension(fileInfo.getName());

            // 6. 调用子类实现的处理逻辑
            processNewFile(file, fileInfo.getPath(), fileInfo, extension);

            log.info("【处理器】成功处理文件，ID: {}", fileId);

        } catch (Exception e) {
            log.error("【处理器】处理文件失败，ID: {}", fileId, e);
        }
    }

    /**
     * A null or zero size, or a null or empty MD5, means metadata is still missing; the document
     * version used by ExcelFileProcessor additionally requires content.
     */
    @Override
    public boolean needsMetadata(CbaFile fileInfo) {
        // 通用判断：size为空或为0，或 file_md5为空 → 需要元数据
        if (fileInfo.getSize() == null || fileInfo.getSize() == 0) {
            return true;
        }
        if (fileInfo.getFileMd5() == null || fileInfo.getFileMd5().isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 计算并设置 simhash（文档等基于内容的哈希）
     */
    protected void setSimHashFromContent(CbaFile fileInfo) {
        String content = fileInfo.getContent();
        long simhash = simHashUtil.computeSimHash(content);
        fileInfo.setSimhash(simhash);
        log.debug("【Hash】SimHash: {}, path={}", simhash, fileInfo.getPath());
    }

    /**
     * 计算并设置 pHash，传入原始文件对象
     */
    protected void setPHash(File file, CbaFile fileInfo) {
        long phash = pHashUtil.computePHash(file);
        fileInfo.setPhash(phash);
        log.debug("【Hash】pHash: {}, path={}", phash, fileInfo.getPath());
    }

    /**
     * 计算并设置 dHash，传入原始文件对象
     */
    protected void setDHash(File file, CbaFile fileInfo) {
        long dhash = pHashUtil.computeDHash(file);
        fileInfo.setDhash(dhash);
        log.debug("【Hash】dHash: {}, path={}", dhash, fileInfo.getPath());
    }

    /**
     * 根据文档内容是否抽取成功，设置 content_flag 字段
     * 1-有内容, 2-无内容
     */
    protected void setContentFlag(CbaFile fileInfo, boolean hasContent) {
        // Only 1 and 2 are written: 1 when content was extracted, 2 when not.
        if (hasContent) {
            fileInfo.setContentFlag(1);  // 抽取到内容
        } else {
            fileInfo.setContentFlag(2);  // 未抽取到内容
        }
    }

    /**
     * 设置文件时间字段
     */
    protected void setOrUpdateFileTimeFields(File file, CbaFile fileInfo, boolean isModified) {
        // Modification time is refreshed in both branches; only the not-modified branch also fills
        // build_time, and only while it is still null.
        if (isModified) {
            updateModifyTime(file, fileInfo);
        } else {
            setBuildTimeIfAbsent(file, fileInfo);
            updateModifyTime(file, fileInfo);
        }
    }

    /**
     * 仅当 build_time 为空时设置创建时间
     */
    protected void setBuildTimeIfAbsent(File file, CbaFile fileInfo) {
        // An existing build_time is kept as is; build_time_flag records 1 when the filesystem
        // reports a positive creation time and 0 otherwise, including when the attributes cannot
        // be read.
        if (fileInfo.getBuildTime() == null) {
            Date creationTime = FileTimeUtil.getCreationTime(file);
            fileInfo.setBuildTime(creationTime);
            fileInfo.setBuildTimeFlag(isRealCreationTime(file) ? 1 : 0);
            log.debug("【时间字段】设置创建时间: {} -> {}", fileInfo.getPath(), creationTime);
        }
    }

    /**
     * 更新修改时间
     */
    protected void updateModifyTime(File file, CbaFile fileInfo) {
        Date modifyTime = FileTimeUtil.getModifyTime(file);
        fileInfo.setModifyTime(modifyTime);
        log.debug("【时间字段】更新修改时间: {} -> {}", fileInfo.getPath(), modifyTime);
    }

    /**
     * 获取文件创建时间，读取失败时使用修改时间代替
     */
    protected Date getFileCreationTime(File file) {
        // Reads the creation time from the basic attributes; on an IOException it falls back to
        // File.lastModified, which is 0 (the epoch) for a file that does not exist.
        try {
            Path path = file.toPath();
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
            FileTime creationTime = attrs.creationTime();
            return new Date(creationTime.toMillis());
        } catch (IOException e) {
            log.warn("【时间字段】无法获取文件创建时间，使用修改时间代替: {}", file.getAbsolutePath());
            return new Date(file.lastModified());
        }
    }

    /**
     * 判断文件真实创建时间是否有效
     */
    protected boolean isRealCreationTime(File file) {
        // A creation time at or before the epoch counts as not real, as does any failure to read
        // the attributes.
        try {
            Path path = file.toPath();
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
            FileTime creationTime = attrs.creationTime();
            return creationTime.toMillis() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 确保所有需要的元数据都已填充（如 phash、dhash、content_flag）
     *
     * @param file     原始文件
     * @param fileInfo 文件信息对象
     * @param extension 扩展名
     * @param type     文件类型
     */
    protected void ensureAllMetadata(File file, CbaFile fileInfo, String extension, String type) {
        // 默认空实现，子类按需重写
    }
}

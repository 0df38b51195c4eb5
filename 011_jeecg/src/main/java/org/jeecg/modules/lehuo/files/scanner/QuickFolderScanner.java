/*
 * Reconciles the direct contents of one local folder with the file table. It lists the folder's
 * top-level entries and keeps only regular files whose extension maps to a supported type,
 * dropping srt/txt, excluded entries and recycle or history entries. Each kept file gets a
 * relative path from FileConfig, and the database is queried in batches of 500 to find paths with
 * no row. Missing files become new CbaFile rows: up to 100 are saved before scanAndCompensate
 * returns, and the rest go to compensateAsync through the proxied self reference. The
 * pathToFileInfo map links relative paths back to scanned file details for both passes.
 */
package org.jeecg.modules.lehuo.files.scanner;

import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.conditions.query.LambdaQueryChainWrapper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.FileDatabaseService;
import org.jeecg.modules.lehuo.files.processor.FileProcessorFactory;
import org.jeecg.modules.lehuo.files.util.FileTimeUtil;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 原始文件补偿扫描器
 *
 * 核心逻辑：
 * 1. 扫描本地文件夹，获取所有文件的相对路径
 * 2. 批量查询数据库，找出缺失的路径
 * 3. 只对缺失的路径进行实体创建（确保补偿只针对缺失文件）
 * 4. 缺失文件数量 <= 100: 立即补偿，阻塞等待
 * 5. 缺失文件数量 > 100: 补偿前100个，剩余文件后台异步补偿
 */
@Service
public class QuickFolderScanner {

    private static final Logger log = LoggerFactory.getLogger(QuickFolderScanner.class);

    @Autowired
    private ICbaFileService cbaFileService;

    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private FileProcessorFactory processorFactory;

    @Autowired
    private FileDatabaseService databaseService;

    @Autowired
    @Lazy
    private QuickFolderScanner self;

    /** 批量处理大小 */
    private static final int BATCH_SIZE = 100;

    /** 立即补偿最大数量 */
    private static final int IMMEDIATE_MAX = 100;

    /**
     * 文件信息类（POJO）
     */
    public static class FileInfo {
        /**
         * Absolute path from File.getAbsolutePath; compensation re-opens the file from this value
         * and derives the relative key from it again.
         */
        private String path;
        private String name;
        private boolean directory;
        private long size;
        /**
         * Milliseconds since the epoch, as returned by File.lastModified.
         */
        private long lastModified;
        /**
         * Lower-case extension without the dot, set only for regular files, so it stays null for a
         * directory entry.
         */
        private String extension;

        public String getPath() { return path; }
        public void setPath(String path) { this.path = path; }

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }

        public boolean isDirectory() { return directory; }
        public void setDirectory(boolean directory) { this.directory = directory; }

        public long getSize() { return size; }
        public void setSize(long size) { this.size = size; }

        public long getLastModified() { return lastModified; }
        public void setLastModified(long lastModified) { this.lastModified = lastModified; }

        public String getExtension() { return extension; }
        public void setExtension(String extension) { this.extension = extension; }
    }

    /**
     * 扫描结果
     */
    public static class ScanResult {
        /**
         * Every file that passed the scan filters, not only the missing ones; replaced by an empty
         * list when the folder is absent or an exception is caught.
         */
        private List<FileInfo> files;           // 本地文件信息列表
        /**
         * Recorded before any compensation runs, so it includes paths that are left to the
         * background pass.
         */
        private int missingCount;               // 缺失文件数量
        /**
         * Counts only rows saved in the synchronous pass; rows saved later by compensateAsync
         * never show up here.
         */
        private int compensatedCount;           // 已补偿文件数量
        /**
         * True only when more than IMMEDIATE_MAX files were missing and the remainder was handed
         * to the background pass.
         */
        private boolean hasMoreMissing;         // 是否有更多缺失文件（后台继续补偿）

        private int metadataCompensatedCount;  // 元数据更新数量

        public int getMetadataCompensatedCount() {
            return metadataCompensatedCount;
        }

        public void setMetadataCompensatedCount(int metadataCompensatedCount) {
            this.metadataCompensatedCount = metadataCompensatedCount;
        }

        public List<FileInfo> getFiles() { return files; }
        public void setFiles(List<FileInfo> files) { this.files = files; }

        public int getMissingCount() { return missingCount; }
        public void setMissingCount(int missingCount) { this.missingCount = missingCount; }

        public int getCompensatedCount() { return compensatedCount; }
        public void setCompensatedCount(int compensatedCount) { this.compensatedCount = compensatedCount; }

        public boolean isHasMoreMissing() { return hasMoreMissing; }
        public void setHasMoreMissing(boolean hasMoreMissing) { this.hasMoreMissing = hasMoreMissing; }
    }

    /**
     * 扫描文件夹并补偿缺失文件
     */
    public ScanResult scanAndCompensate(String folderPath) {
        // The elapsed time measured from here is logged only when the method ends normally; the
        // catch block logs the failure without a duration.
        long startTime = System.currentTimeMillis();
        ScanResult result = new ScanResult();

        try {
            log.info("【QuickFolderScanner-开始】========================================");
            log.info("【QuickFolderScanner-开始】文件夹路径: {}", folderPath);

            File dir = new File(folderPath);
            // A path that does not exist or names a plain file returns early with an empty file
            // list and every count at zero.
            if (!dir.exists() || !dir.isDirectory()) {
                log.warn("【QuickFolderScanner-错误】目录不存在: {}", folderPath);
                result.setFiles(Collections.emptyList());
                return result;
            }

            log.info("【QuickFolderScanner-目录】目录存在，isDirectory={}", dir.isDirectory());

            // 第一步：扫描本地文件夹，获取所有文件信息
            List<FileInfo> localFiles = new ArrayList<>();
            // Holds only non-empty relative paths, so it can be shorter than localFiles; this list
            // alone drives the database comparison.
            List<String> localRelativePaths = new ArrayList<>();

            // listFiles returns only direct children, so files inside subfolders are not scanned.
            // It returns null when the folder cannot be read; the else branch below logs that case
            // and the result ends up empty.
            File[] files = dir.listFiles();
            log.info("【QuickFolderScanner-扫描】开始扫描文件夹内容，文件总数: {}", files != null ? files.length : 0);

            if (files != null) {
                int fileIndex = 0;
                for (File file : files) {
                    fileIndex++;
                    log.info("【QuickFolderScanner-遍历】[{}] 处理文件/文件夹: {}, isDirectory={}, absolutePath={}",
                        fileIndex, file.getName(), file.isDirectory(), file.getAbsolutePath());

                    // 检查是否是特殊文件夹
                    boolean isRecycle = fileConfig.isRecycle(file.getAbsolutePath());
                    // Recycle and history areas are tested on the absolute path before the
                    // exclusion rules, so entries in them never reach localFiles.
                    boolean isHistory = fileConfig.isHistory(file.getAbsolutePath());

                    if (isRecycle || isHistory) {
                        log.info("【QuickFolderScanner-跳过】跳过特殊文件夹: {}, isRecycle={}, isHistory={}",
                            file.getName(), isRecycle, isHistory);
                        continue;
                    }

                    // 检查排除规则
                    boolean shouldExclude = fileConfig.shouldExclude(file.getAbsolutePath());
                    if (shouldExclude) {
                        log.info("【QuickFolderScanner-跳过】跳过排除文件/文件夹: {}, shouldExclude=true", file.getName());
                        continue;
                    }

                    // 创建文件信息
                    FileInfo info = new FileInfo();
                    info.setPath(file.getAbsolutePath());
                    info.setName(file.getName());
                    info.setDirectory(file.isDirectory());
                    // Size is read at scan time; the saved entity takes its size from a fresh File
                    // object later, so the two can differ if the file changes in between.
                    info.setSize(file.length());
                    info.setLastModified(file.lastModified());

                    // Directories fall into the else branch and are dropped. From here on
                    // localFiles holds only regular files, so the later isDirectory checks on
                    // these entries always pass.
                    if (!file.isDirectory()) {
                        String ext = getFileExtension(file.getName());
                        info.setExtension(ext);
                        log.info("【QuickFolderScanner-文件】name={}, ext={}, size={} bytes", file.getName(), ext, file.length());

                        // A null type means the extension is not configured as supported. Such
                        // files are skipped here, so a file can only be compensated if
                        // determineFileType returns a non-null value for its extension.
                        String fileType = fileConfig.determineFileType(ext);
                        log.info("【QuickFolderScanner-类型判断】fileType={}", fileType);

                        if (fileType == null) {
                            log.info("【QuickFolderScanner-跳过】不支持的文件类型: {}, ext={}", file.getName(), ext);
                            continue;
                        }

                        // 跳过字幕文件
                        if ("srt".equalsIgnoreCase(ext) || "txt".equalsIgnoreCase(ext)) {
                            log.info("【QuickFolderScanner-跳过】字幕文件: {}", file.getName());
                            continue;
                        }

                        log.info("【QuickFolderScanner-确认】文件通过所有检查，将被加入列表: {}", file.getName());
                    } else {
                        log.info("【QuickFolderScanner-目录】跳过目录: {}", file.getName());
                        continue;
                    }

                    // Reached only by regular files that passed every filter above.
                    localFiles.add(info);
                    log.info("【QuickFolderScanner-添加】文件信息已添加到 localFiles，当前 localFiles.size={}", localFiles.size());

                    // 构建相对路径（用于数据库对比）
                    if (!file.isDirectory()) {
                        // The relative path is the value compared with CbaFile.path. A null or
                        // empty result keeps the file in localFiles for the caller, but leaves it
                        // out of the comparison, so it is never compensated.
                        String relativePath = fileConfig.getFileSonPath(file.getAbsolutePath());
                        log.info("【QuickFolderScanner-路径转换】absolutePath={}", file.getAbsolutePath());
                        log.info("【QuickFolderScanner-路径转换】relativePath={}", relativePath);
                        if (relativePath != null && !relativePath.isEmpty()) {
                            localRelativePaths.add(relativePath);
                            log.info("【QuickFolderScanner-添加路径】成功添加到 localRelativePaths，当前 size={}, path={}",
                                localRelativePaths.size(), relativePath);
                        } else {
                            log.warn("【QuickFolderScanner-路径转换】⚠️⚠️⚠️ relativePath 为空或null! absolutePath={}",
                                file.getAbsolutePath());
                        }
                    }
                }
            } else {
                log.warn("【QuickFolderScanner-扫描】listFiles() 返回 null，文件夹可能没有读取权限: {}", folderPath);
            }

            log.info("【QuickFolderScanner-扫描完成】========================================");
            log.info("【QuickFolderScanner-统计】localFiles.size={}", localFiles.size());
            log.info("【QuickFolderScanner-统计】localRelativePaths.size={}", localRelativePaths.size());
            log.info("【QuickFolderScanner-统计】localRelativePaths 内容: {}", localRelativePaths);
            log.info("【QuickFolderScanner-扫描完成】========================================");

            result.setFiles(localFiles);

            // With no relative paths there is nothing to compare, so the database is not queried
            // and missingCount stays 0.
            if (localRelativePaths.isEmpty()) {
                log.info("【QuickFolderScanner-结束】localRelativePaths 为空，直接返回，不进行数据库查询");
                return result;
            }

            // 第二步：批量查询数据库，找出缺失的路径
            log.info("【QuickFolderScanner-查询】开始查询数据库，本地文件数: {}", localRelativePaths.size());
            // Paths come back in scan order, and that order decides which files fall into the
            // first 100 below.
            List<String> missingRelativePaths = findMissingFiles(localRelativePaths);
            int missingCount = missingRelativePaths.size();
            result.setMissingCount(missingCount);

            log.info("【QuickFolderScanner-缺失统计】缺失文件数: {}", missingCount);
            log.info("【QuickFolderScanner-缺失列表】{}", missingRelativePaths);

            if (missingCount == 0) {
                log.info("【QuickFolderScanner-结束】没有缺失文件，直接返回");
                return result;
            }

            // 构建路径到文件信息的映射（用于补偿时获取完整信息）
            Map<String, FileInfo> pathToFileInfo = new HashMap<>();
            // Keys are recomputed with the same getFileSonPath call used for localRelativePaths. A
            // missing path maps back to its FileInfo as long as that call returns the same value
            // for the same input. If two files yield one relative path, the later file in listing
            // order overwrites the earlier.
            for (FileInfo info : localFiles) {
                if (!info.isDirectory()) {
                    // 注意：这里用相对路径作为 key，因为 missingRelativePaths 是相对路径
                    String relativePath = fileConfig.getFileSonPath(info.getPath());
                    pathToFileInfo.put(relativePath, info);
                    log.info("【QuickFolderScanner-映射】pathToFileInfo: {} -> {}", relativePath, info.getName());
                }
            }

            // 第三步：根据缺失数量决定补偿策略
            if (missingCount <= IMMEDIATE_MAX) {
                // 数量少，立即补偿，阻塞等待
                log.info("【QuickFolderScanner-立即补偿】开始立即补偿，缺失文件数: {}", missingCount);
                // Exactly IMMEDIATE_MAX missing files, for example 100, still take this branch:
                // all of them are saved before returning and hasMoreMissing stays false.
                int compensated = compensateFiles(missingRelativePaths, pathToFileInfo);
                result.setCompensatedCount(compensated);
                log.info("【QuickFolderScanner-立即补偿】完成: 缺失={}, 补偿={}", missingCount, compensated);
            } else {
                // 数量多，先补偿前100个，剩余异步补偿
                List<String> immediateMissing = missingRelativePaths.subList(0, IMMEDIATE_MAX);
                List<String> asyncMissing = missingRelativePaths.subList(IMMEDIATE_MAX, missingCount);

                log.info("【QuickFolderScanner-分批补偿】总缺失={}, 立即补偿={}, 后台补偿={}",
                    missingCount, immediateMissing.size(), asyncMissing.size());

                // 立即补偿
                int compensated = compensateFiles(immediateMissing, pathToFileInfo);
                result.setCompensatedCount(compensated);
                // Set whenever this branch runs, regardless of how many of the first 100 were
                // actually saved.
                result.setHasMoreMissing(true);

                log.info("【QuickFolderScanner-立即补偿】完成: 补偿={}", compensated);

                // 后台异步补偿剩余文件
                log.info("【QuickFolderScanner-后台补偿】启动异步后台补偿，文件数: {}", asyncMissing.size());
                // Because the call goes through self, Spring runs it asynchronously and this
                // method does not wait for it. The caller sees compensatedCount for the first 100
                // only, while the remaining 150 in the example above may still be saving.
                self.compensateAsync(asyncMissing, pathToFileInfo, folderPath);
            }

            long cost = System.currentTimeMillis() - startTime;
            log.info("【QuickFolderScanner-完成】扫描补偿完成: {} , 耗时={}ms", folderPath, cost);
            log.info("【QuickFolderScanner-完成】========================================");

        } catch (Exception e) {
            log.error("【QuickFolderScanner-异常】扫描补偿失败: {}", folderPath, e);
            e.printStackTrace();
            // Counts already set before the exception, such as missingCount or compensatedCount,
            // are kept. Only the file list is emptied.
            result.setFiles(Collections.emptyList());
        }

        return result;
    }

    /**
     * 根据新增的文件路径查询对应的文件ID
     */
    private List<String> getNewlyAddedFileIds(List<String> localPaths, List<String> missingPaths) {
        // Null or empty input returns an empty list without running a query.
        if (missingPaths == null || missingPaths.isEmpty()) {
            return Collections.emptyList();
        }
        // 查询新增文件的ID
        List<CbaFile> files = cbaFileService.lambdaQuery()
            .in(CbaFile::getPath, missingPaths)
            .select(CbaFile::getId, CbaFile::getPath)
            .list();

        // Only ids are returned, so the caller cannot tell which path each id belongs to, and
        // paths with no row contribute nothing.
        return files.stream()
            .map(CbaFile::getId)
            .collect(Collectors.toList());
    }

    /**
     * 批量查询哪些本地文件在数据库中不存在（缺失文件）
     *
     * 输入：localRelativePaths - 本地文件夹中的相对路径列表
     * 输出：missingPaths - 在数据库中不存在的相对路径列表
     */
    private List<String> findMissingFiles(List<String> localRelativePaths) {
        // Output keeps input order. A path that appears twice in the input and has no row also
        // appears twice in the result.
        log.info("【findMissingFiles-开始】========================================");
        log.info("【findMissingFiles-开始】待查询路径数: {}", localRelativePaths.size());
        log.info("【findMissingFiles-开始】待查询路径列表: {}", localRelativePaths);

        if (localRelativePaths.isEmpty()) {
            log.info("【findMissingFiles-结束】路径列表为空，直接返回空列表");
            return Collections.emptyList();
        }

        List<String> missingFiles = new ArrayList<>();

        // 分批查询，避免 IN 子句过长
        int batchSize = 500;
        // Batches of 500 keep each IN clause bounded. For 1,200 paths the loop runs with i = 0,
        // 500, 1000 and end = 500, 1000, 1200.
        for (int i = 0; i < localRelativePaths.size(); i += batchSize) {
            int end = Math.min(i + batchSize, localRelativePaths.size());
            List<String> batchPaths = localRelativePaths.subList(i, end);

            log.info("【findMissingFiles-批次】批次 {}-{}, 路径数: {}", i, end, batchPaths.size());
            log.info("【findMissingFiles-批次】路径列表: {}", batchPaths);

            // 查询这批中在数据库存在的路径
            log.info("【findMissingFiles-查询】执行数据库查询，in 条件包含 {} 个路径", batchPaths.size());
            // The query filters by path only; the deleted column is selected just so it can be
            // logged below.
            List<CbaFile> existingFiles = cbaFileService.lambdaQuery()
                .in(CbaFile::getPath, batchPaths)
                .select(CbaFile::getPath, CbaFile::getId, CbaFile::getName, CbaFile::getDeleted)
                .list();

            log.info("【findMissingFiles-查询结果】数据库中找到 {} 条记录", existingFiles.size());

            // Built again for each batch, so it holds only paths from the current batch. Matching
            // is exact string equality, so any difference in case or separators between
            // getFileSonPath and the stored path makes a file look missing.
            Set<String> existingPaths = new HashSet<>();
            if (!existingFiles.isEmpty()) {
                // 打印已存在的记录详情
                for (CbaFile f : existingFiles) {
                    existingPaths.add(f.getPath());
                    log.info("  - 【已存在记录】path={}, id={}, name={}, deleted={}",
                        f.getPath(), f.getId(), f.getName(), f.getDeleted());
                }
            } else {
                log.info("【findMissingFiles-查询结果】数据库中没有匹配的记录");
            }

            // 找出数据库中不存在的路径（缺失文件）
            log.info("【findMissingFiles-对比】开始对比找出缺失的文件...");
            for (String path : batchPaths) {
                if (!existingPaths.contains(path)) {
                    missingFiles.add(path);
                    log.info("  - 【缺失文件】⚠️ path={} 在数据库中不存在", path);
                } else {
                    log.info("  - 【已存在文件】✓ path={} 在数据库中已存在", path);
                }
            }
        }

        log.info("【findMissingFiles-完成】========================================");
        log.info("【findMissingFiles-完成】缺失文件总数: {}", missingFiles.size());
        log.info("【findMissingFiles-完成】缺失文件列表: {}", missingFiles);
        log.info("【findMissingFiles-完成】========================================");
        return missingFiles;
    }

    /**
     * 补偿缺失的文件
     */
    private int compensateFiles(List<String> relativePaths, Map<String, FileInfo> pathToFileInfo) {
        log.info("【补偿入库-开始】========================================");
        log.info("【补偿入库-开始】需要补偿的文件数: {}", relativePaths != null ? relativePaths.size() : 0);
        log.info("【补偿入库-开始】待补偿路径列表: {}", relativePaths);

        // Null and empty lists both return 0 before any map lookup.
        if (relativePaths == null || relativePaths.isEmpty()) {
            log.info("【补偿入库-结束】待补偿列表为空，直接返回 0");
            return 0;
        }

        int successCount = 0;
        int failCount = 0;
        int skipCount = 0;

        // Each path has its own try block. A failure is counted and logged, and the loop goes on
        // to the next path.
        for (String relativePath : relativePaths) {
            log.info("【补偿入库-处理】========================================");
            log.info("【补偿入库-处理】开始处理路径: {}", relativePath);

            try {
                // 获取完整的文件信息
                FileInfo info = pathToFileInfo.get(relativePath);
                // A path without a FileInfo counts as a failure, not a skip.
                if (info == null) {
                    log.warn("【补偿入库-失败】❌ 找不到文件信息: {}", relativePath);
                    failCount++;
                    continue;
                }

                log.info("【补偿入库-信息】文件信息: name={}, path={}, size={}, lastModified={}",
                    info.getName(), info.getPath(), info.getSize(), info.getLastModified());

                // 重新获取文件对象（确保文件还存在）
                File file = new File(info.getPath());
                // The file is checked again because time passes between the scan and this call,
                // most of all on the background pass. A file removed in the meantime counts as a
                // failure and is not saved.
                if (!file.exists()) {
                    log.warn("【补偿入库-失败】❌ 文件不存在: {}", info.getPath());
                    failCount++;
                    continue;
                }

                log.info("【补偿入库-检查】文件存在: {}", info.getPath());

                // 检查排除规则
                if (fileConfig.shouldExclude(file.getAbsolutePath())) {
                    log.info("【补偿入库-跳过】⏭️ 入库前跳过排除文件: {}", file.getName());
                    skipCount++;
                    continue;
                }

                // 获取文件类型
                String extension = getFileExtension(file.getName());
                // The exclusion, type and subtitle checks repeat the scan filters, so rules or
                // files that changed since the scan are honoured. These cases count as skips, not
                // failures.
                String fileType = fileConfig.determineFileType(extension);
                log.info("【补偿入库-类型】extension={}, fileType={}", extension, fileType);

                if (fileType == null) {
                    log.info("【补偿入库-跳过】⏭️ 不支持的文件类型: {}", file.getName());
                    skipCount++;
                    continue;
                }

                // 忽略字幕文件
                if ("srt".equalsIgnoreCase(extension) || "txt".equalsIgnoreCase(extension)) {
                    log.info("【补偿入库-跳过】⏭️ 忽略字幕文件: {}", file.getName());
                    skipCount++;
                    continue;
                }

                // 创建新的文件实体
                log.info("【补偿入库-创建】开始创建文件实体...");
                // The entity stores relativePath rather than the absolute path, so the new row
                // matches what findMissingFiles compares against on the next scan.
                CbaFile cbaFile = createFileEntity(file, relativePath);

                log.info("【补偿入库-实体】实体创建完成:");
                log.info("  - name: {}", cbaFile.getName());
                log.info("  - path: {}", cbaFile.getPath());
                log.info("  - type: {}", cbaFile.getType());
                log.info("  - ext: {}", cbaFile.getExt());
                log.info("  - size: {}", cbaFile.getSize());
                log.info("  - deleted: {}", cbaFile.getDeleted());

                // 保存到数据库
                log.info("【补偿入库-保存】开始调用 cbaFileService.save()...");
                boolean saved = cbaFileService.save(cbaFile);
                // A false return counts as a failure, and the whole entity is logged so the
                // rejected values can be seen.
                if (saved) {
                    successCount++;
                    log.info("【补偿入库-成功】✅✅✅ 文件补偿入库成功!");
                    log.info("  - id: {}", cbaFile.getId());
                    log.info("  - name: {}", cbaFile.getName());
                    log.info("  - path: {}", cbaFile.getPath());
                    log.info("  - 当前成功数: {}/{}", successCount, relativePaths.size());
                } else {
                    failCount++;
                    log.error("【补偿入库-失败】❌❌❌ cbaFileService.save() 返回 false!");
                    log.error("  - 文件: {}", relativePath);
                    log.error("  - 实体信息: {}", cbaFile);
                }
            } catch (Exception e) {
                failCount++;
                log.error("【补偿入库-异常】❌❌❌ 创建文件实体失败: {}", relativePath, e);
                e.printStackTrace();
            }
        }

        log.info("【补偿入库-完成】========================================");
        log.info("【补偿入库-完成】统计结果:");
        log.info("  - 总处理: {}", relativePaths.size());
        log.info("  - 成功: {}", successCount);
        log.info("  - 失败: {}", failCount);
        log.info("  - 跳过: {}", skipCount);
        log.info("【补偿入库-完成】========================================");

        // Only successes are returned; failures and skips appear only in the log.
        return successCount;
    }

    /**
     * 后台异步补偿剩余文件
     */
    @Async
    public void compensateAsync(List<String> relativePaths, Map<String, FileInfo> pathToFileInfo, String folderPath) {
        // Runs on Spring's task executor only when it is invoked through the proxy, as
        // scanAndCompensate does via self. compensateFiles already catches exceptions for each
        // file, so the catch below mainly covers failures outside that loop.
        log.info("开始后台补偿扫描: {}, 剩余文件数={}", folderPath, relativePaths.size());
        long startTime = System.currentTimeMillis();

        try {
            // The list and map are the ones built by scanAndCompensate and are only read here.
            int compensated = compensateFiles(relativePaths, pathToFileInfo);
            long cost = System.currentTimeMillis() - startTime;
            log.info("后台补偿完成: {}, 补偿={}, 耗时={}ms", folderPath, compensated, cost);
        } catch (Exception e) {
            log.error("后台补偿失败: {}", folderPath, e);
        }
    }

    /**
     * 创建文件实体
     */
    private CbaFile createFileEntity(File file, String relativePath) {
        log.info("【createFileEntity-开始】创建文件实体");
        log.info("  - file: {}", file.getAbsolutePath());
        log.info("  - relativePath: {}", relativePath);

        // No id is set here; MyBatis-Plus fills it in during save, which is why the success log
        // after save can print it.
        CbaFile cbaFile = new CbaFile();

        // 基本信息
        cbaFile.setName(file.getName());
        // Relative, so it matches the value findMissingFiles looks up.
        cbaFile.setPath(relativePath);  // 使用相对路径
        cbaFile.setSize(file.length());

        // 获取文件创建时间
        cbaFile.setBuildTime(getFileCreationTime(file));

        // 获取修改时间
        cbaFile.setModifyTime(FileTimeUtil.getModifyTime(file));

        // 获取文件扩展名
        String extension = getFileExtension(file.getName());
        cbaFile.setExt(extension);

        // 设置文件类型
        String fileType = fileConfig.determineFileType(extension);
        // Falls back to "FILE" when the extension has no configured type.
        cbaFile.setType(fileType != null ? fileType : "FILE");

        // 初始标记
        cbaFile.setLoveFlag(0);       // 喜爱标记
        // New rows start not loved, not handled and not deleted.
        cbaFile.setHandleFlag(0);     // 处理标记
        cbaFile.setDeleted(0);        // 删除标记

        // 渠道
        cbaFile.setChannel("cba");

        // 文件大小显示文本
        cbaFile.setSizeText(formatFileSize(file.length()));

        log.info("【createFileEntity-完成】实体创建完成");
        log.info("  - name: {}", cbaFile.getName());
        log.info("  - path: {}", cbaFile.getPath());
        log.info("  - type: {}", cbaFile.getType());
        log.info("  - ext: {}", cbaFile.getExt());
        log.info("  - size: {}", cbaFile.getSize());
        log.info("  - deleted: {}", cbaFile.getDeleted());

        return cbaFile;
    }

    /**
     * 获取文件创建时间
     * 读取文件属性失败时，使用修改时间代替
     */
    private Date getFileCreationTime(File file) {
        // Creation time comes from the file system's basic attributes. If reading them throws
        // IOException, the last-modified time is used instead, so this method never returns null.
        try {
            Path path = file.toPath();
            BasicFileAttributes attrs = Files.readAttributes(path, BasicFileAttributes.class);
            FileTime creationTime = attrs.creationTime();

            return new Date(creationTime.toMillis());
        } catch (IOException e) {
            log.warn("无法获取文件创建时间，使用修改时间代替: {}", file.getAbsolutePath());
            return new Date(file.lastModified());
        }
    }

    /**
     * 获取文件扩展名
     */
    private String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int lastDot = fileName.lastIndexOf('.');
        // lastDot > 0 rejects names that start with a dot, such as ".hidden", and the upper bound
        // rejects a trailing dot, such as "movie."; both yield "". For "Clip.Final.MP4" the last
        // dot gives "mp4".
        if (lastDot > 0 && lastDot < fileName.length() - 1) {
            return fileName.substring(lastDot + 1).toLowerCase();
        }
        return "";
    }

    /**
     * 格式化文件大小
     */
    private String formatFileSize(long size) {
        // Zero and negative sizes return "0 B" here because log10 below is undefined for them.
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the floor of the base-1024 logarithm and picks the unit. For 1,536 bytes,
        // log10(1536)/log10(1024) is about 1.06, so the group is 1 and the text is "1.5 KB"; 1,023
        // bytes gives group 0 and "1023.0 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return String.format("%.1f %s", size / Math.pow(1024, digitGroups), units[digitGroups]);
    }
}

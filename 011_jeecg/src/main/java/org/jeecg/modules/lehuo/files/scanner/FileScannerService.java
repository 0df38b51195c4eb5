/*
 * Runs a full directory scan that syncs file rows in the database with the files on disk, plus
 * tools for reprocessing stored files. scanAndSaveFiles walks the tree and passes each regular
 * file to processFile, which creates, restores or refreshes its row and hands it to a
 * type-specific processor. It then runs cleanupOrphanRecords, which soft-deletes rows whose files
 * are gone. Both steps share the set of relative paths collected during the walk, so cleanup must
 * run after every file has been visited. The reprocess and supplement methods work from stored IDs
 * instead of the disk.
 */
package org.jeecg.modules.lehuo.files.scanner;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.FileDatabaseService;
import org.jeecg.modules.lehuo.files.processor.FileProcessor;
import org.jeecg.modules.lehuo.files.processor.FileProcessorFactory;
import org.jeecg.modules.lehuo.files.util.FileTimeUtil;
import org.jeecg.modules.lehuo.service.ICbaConfigService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文件扫描服务
 * 负责遍历目录和识别新/修改的文件
 */
@Service
public class FileScannerService {

    private static final Logger log = LoggerFactory.getLogger(FileScannerService.class);

    /**
     * Supplies the "file_name_is_id" switch read at the start of each scan.
     */
    @Autowired
    private ICbaConfigService configService;

    /**
     * Maps a file type string to the processor that builds its related data; it may return null,
     * and callers then skip processing.
     */
    @Autowired
    private FileProcessorFactory processorFactory;

    /**
     * Wraps path lookup, MD5 hashing and row create/update for processFile.
     */
    @Autowired
    private FileDatabaseService databaseService;

    @Autowired
    private ICbaFileService cbaFileService;

    /**
     * Converts between absolute and stored relative paths and decides exclusion, file type, and
     * recycle/history locations.
     */
    @Autowired
    private FileConfig fileConfig;

    /**
     * 全量扫描并保存文件
     * @param rootPath 根目录路径
     * @param channel 频道标识
     */
    public void scanAndSaveFiles(String rootPath, String channel) throws IOException {
        log.info("========================================");
        log.info("【扫描开始】开始执行全量扫描");
        log.info("【扫描参数】rootPath={}, channel={}", rootPath, channel);
        log.info("========================================");

        // Validation runs before any database work, so a bad path throws IllegalArgumentException
        // without touching any records.
        Path rootDir = Paths.get(rootPath);
        if (!Files.exists(rootDir) || !Files.isDirectory(rootDir)) {
            log.error("【扫描失败】无效的扫描路径: {}", rootPath);
            throw new IllegalArgumentException("无效的扫描路径: " + rootPath);
        }

        // 读取文件名是否为ID配置
        CbaConfig config = configService.getById("file_name_is_id");
        // Only the exact value "1" enables the switch; a missing config row or any other value
        // leaves it false.
        boolean useFileNameAsId = config != null && "1".equals(config.getValue());
        log.info("【扫描配置】file_name_is_id={}, useFileNameAsId={}", 
                config != null ? config.getValue() : "null", useFileNameAsId);

        log.info("【扫描开始】扫描目录: {}, 频道: {}, 使用文件名作为ID: {}", rootPath, channel, useFileNameAsId);

        // 统计信息
        int[] stats = new int[4]; // [总文件数, 新增, 已存在, 处理失败]

        long startTime = System.currentTimeMillis();

        // 记录本次扫描遇到的所有文件的相对路径（用于后续清理失效记录）
        Set<String> scannedRelativePaths = new HashSet<>();

        // 遍历目录树
        log.info("【遍历文件】开始遍历目录树...");
        // All paths are gathered into a list before processing, so the total is known for the
        // "[n/total]" progress logs.
        List<Path> allFiles = new ArrayList<>();
        Files.walk(rootDir)
               .filter(Files::isRegularFile)
               .forEach(allFiles::add);
        
        log.info("【遍历文件】共发现 {} 个文件", allFiles.size());

        // 处理所有找到的文件
        for (Path path : allFiles) {
            // Counted before the try block, so the total includes files that later fail.
            stats[0]++;
            log.debug("【处理文件】[{}/{}] 开始处理: {}", stats[0], allFiles.size(), path);
            
            try {
                // 获取文件的相对路径并记录（用于清理失效记录）
                String absolutePath = path.toAbsolutePath().toString();
                // The relative path is recorded before processFile runs. Files that are excluded,
                // unsupported or fail still count as seen, so cleanup will not soft-delete their
                // rows.
                String relativePath = fileConfig.getFileSonPath(absolutePath);
                scannedRelativePaths.add(relativePath);
                
                // true covers new, restored, updated and unchanged files alike, and false covers
                // excluded, unsupported or not-created files; the two counters split on that flag
                // alone.
                boolean processed = processFile(path, channel, useFileNameAsId);
                if (processed) {
                    stats[1]++; // 新增文件
                    log.debug("【处理结果】文件处理成功(新增): {}", path);
                } else {
                    stats[2]++; // 已存在
                    log.debug("【处理结果】文件已存在(跳过): {}", path);
                }
            } catch (Exception e) {
                // Catching per file keeps one bad file from stopping the scan; it is counted as a
                // failure and the loop moves on.
                log.error("【处理失败】文件处理异常: {}", path, e);
                stats[3]++; // 处理失败
            }
        }

        // 清理失效记录（数据库中存在但物理文件已删除的记录）
        int orphanCount = cleanupOrphanRecords(rootPath, scannedRelativePaths, channel);
        // Cleanup needs the complete set of seen paths, so it must stay after the loop.
        log.info("【清理完成】标记删除 {} 条失效记录（数据库中存在但物理文件已删除）", orphanCount);

        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;

        // 输出扫描统计信息
        log.info("========================================");
        log.info("【扫描完成】扫描统计:");
        log.info("  - 总文件数: {}", stats[0]);
        log.info("  - 新增文件: {}", stats[1]);
        log.info("  - 已存在文件: {}", stats[2]);
        log.info("  - 处理失败: {}", stats[3]);
        log.info("  - 清理失效记录: {}", orphanCount);
        log.info("  - 扫描耗时: {} ms", duration);
        log.info("========================================");
    }

    /**
     * 清理失效记录
     * 检查数据库中存在但物理文件在指定目录及其子目录中不存在的记录，将其标记为已删除
     * @param rootPath 扫描根路径
     * @param scannedRelativePaths 本次扫描遇到的所有文件的相对路径集合
     * @param channel 频道标识（可选，如果提供则只清理该频道的记录）
     * @return 被标记为删除的记录数
     */
    private int cleanupOrphanRecords(String rootPath, Set<String> scannedRelativePaths, String channel) {
        // Soft-deletes active rows whose file is no longer on disk, limited by channel and root
        // path when these are given. It returns how many rows were updated.
        log.info("【清理失效记录】开始检查数据库中的失效记录...");
        
        try {
            // 计算扫描根路径的相对路径（用于模糊匹配）
            String rootRelativePath = fileConfig.getFileSonPath(rootPath);
            
            // 查询数据库中所有未删除的记录
            // 如果指定了频道，只清理该频道的记录；否则清理所有记录
            LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
            // Only active rows are candidates. A null or empty channel drops the channel filter,
            // and an empty root relative path drops the path filter, widening cleanup to every
            // active row.
            wrapper.eq(CbaFile::getDeleted, 0);  // deleted=0
            if (channel != null && !channel.isEmpty()) {
                wrapper.eq(CbaFile::getChannel, channel);
            }
            // 如果指定了扫描根路径的相对路径，只清理该路径下及其子目录的记录
            if (rootRelativePath != null && !rootRelativePath.isEmpty()) {
                // 使用likeRight匹配以rootRelativePath开头的记录（包含所有子目录）
                wrapper.likeRight(CbaFile::getPath, rootRelativePath);
            }
            
            // All matching rows are loaded into memory at once before checking them.
            List<CbaFile> dbFiles = cbaFileService.list(wrapper);
            log.info("【清理失效记录】数据库中共有 {} 条活跃记录", dbFiles.size());
            
            // 检查每条记录对应的物理文件是否存在
            List<CbaFile> orphanFiles = new ArrayList<>();
            int skippedCount = 0;  // 跳过的回收站/历史文件数量
            
            for (CbaFile dbFile : dbFiles) {
                String dbRelativePath = dbFile.getPath();
                
                // 跳过回收站和历史文件（这些文件在不同目录，不会在本次扫描范围内）
                if (fileConfig.isRecycle(dbRelativePath)) {
                    // Recycle and history paths sit outside the walked tree, so they are never in
                    // the seen set and would otherwise all be soft-deleted.
                    skippedCount++;
                    continue;
                }
                if (fileConfig.isHistory(dbRelativePath)) {
                    skippedCount++;
                    continue;
                }
                
                // 如果本次扫描没有遇到这个文件，说明文件可能已被删除
                if (!scannedRelativePaths.contains(dbRelativePath)) {
                    // 进一步验证：检查文件是否真的不存在（防止路径格式差异导致的误判）
                    String fullPath = fileConfig.getFileFullPath(dbRelativePath);
                    File physicalFile = new File(fullPath);
                    // Only a file that is truly missing at its full path makes the row an orphan.
                    if (!physicalFile.exists()) {
                        orphanFiles.add(dbFile);
                        log.info("【失效记录】文件不存在: id={}, name={}, path={}", 
                                dbFile.getId(), dbFile.getName(), dbRelativePath);
                    } else {
                        // 路径格式差异，文件实际存在，添加到已扫描集合避免后续重复检查
                        scannedRelativePaths.add(dbRelativePath);
                        log.debug("【路径修正】文件实际存在，路径格式差异: {}", dbRelativePath);
                    }
                }
            }
            
            log.info("【清理失效记录】跳过回收站/历史文件: {}, 发现失效记录: {}", skippedCount, orphanFiles.size());
            
            // 批量标记为已删除
            if (!orphanFiles.isEmpty()) {
                // Rows are updated in chunks of 500; for 1200 orphans the loop sends batches of
                // 500, 500 and 200.
                int batchSize = 500;
                int totalMarked = 0;
                
                for (int i = 0; i < orphanFiles.size(); i += batchSize) {
                    int end = Math.min(i + batchSize, orphanFiles.size());
                    List<CbaFile> batch = orphanFiles.subList(i, end);
                    
                    // 标记为已删除
                    for (CbaFile file : batch) {
                        // The deleted flag and update time are set on the loaded entities, and
                        // updateBatchById then writes them back by ID.
                        file.setDeleted(1);
                        file.setUpdateTime(new Date());
                    }
                    
                    boolean updated = cbaFileService.updateBatchById(batch);
                    if (updated) {
                        // A batch that reports failure is logged and left out of the total, and
                        // the loop goes on, so the result can be lower than the orphan count.
                        totalMarked += batch.size();
                        log.info("【清理失效记录】批次标记删除: {}/{}", totalMarked, orphanFiles.size());
                    } else {
                        log.error("【清理失效记录】批次更新失败: 起始索引={}, 数量={}", i, batch.size());
                    }
                }
                
                log.info("【清理失效记录】成功标记删除 {} 条失效记录", totalMarked);
                return totalMarked;
            }
            
            log.info("【清理失效记录】没有发现失效记录");
            return 0;
            
        } catch (Exception e) {
            // Any error makes cleanup report 0 instead of failing, so the scan still finishes and
            // logs its statistics.
            log.error("【清理失效记录】清理过程中发生异常", e);
            return 0;
        }
    }

    /**
     * 处理单个文件
     * @param path 文件路径
     * @param channel 频道标识
     * @param useFileNameAsId 是否使用文件名作为ID
     * @return true=已处理（新增、恢复、更新或未变化），false=跳过
     */
    private boolean processFile(Path path, String channel, boolean useFileNameAsId) throws IOException {
        // 检查是否需要排除
        String absolutePath = path.toAbsolutePath().toString();
        // Excluded paths return false before any hashing or database access.
        if (fileConfig.shouldExclude(absolutePath)) {
            return false;
        }

        // 获取文件类型
        String fileName = path.getFileName().toString();
        String extension = getFileExtension(fileName);
        // A null type means the extension is not supported; srt and txt are also skipped even when
        // a type is found.
        String type = determineFileType(extension);

        // 跳过不支持的文件类型
        if (type == null || "srt".equalsIgnoreCase(extension) || "txt".equalsIgnoreCase(extension)) {
            return false;
        }

        // 转换为相对路径
        String relativePath = fileConfig.getFileSonPath(absolutePath);

        // 检查文件是否存在
        File file = new File(absolutePath);
        // This guards against the file being removed between the walk and this call.
        if (!file.exists()) {
            return false;
        }

        // 按路径查询数据库记录，优先取未删除的记录（deleted=0）
        List<CbaFile> pathMatches = databaseService.findFilesByPath(relativePath);
        Optional<CbaFile> activePathMatch = pathMatches.stream()
                .filter(f -> f.getDeleted() == 0)
                .findFirst();
        if (activePathMatch.isPresent()) {
            // 文件已存在，优化检查流程：
            // 1. 比对大小和修改时间
            // 2. 如果大小或修改时间都没变化，跳过MD5计算
            // 3. 如果大小或修改时间有变化，再计算MD5确认文件是否真的变化
            CbaFile existingFile = activePathMatch.get();
            
            // 检查大小和修改时间是否变化
            boolean sizeChanged = !Objects.equals(existingFile.getSize(), file.length());
            // Timestamps within one second count as equal. A stored 10:00:00.400 against
            // 10:00:01.200 on disk differs by 800 ms and is unchanged; a null stored time always
            // counts as changed.
            boolean timeChanged = existingFile.getModifyTime() == null || 
                    Math.abs(existingFile.getModifyTime().getTime() - file.lastModified()) > 1000;
            
            if (!sizeChanged && !timeChanged) {
                // 大小和修改时间都没变化，跳过MD5计算
                log.debug("【文件未变化】大小和修改时间都没变，跳过MD5计算: {}", relativePath);
                // Returns without any write, so unchanged files cost only one path query.
                return true;
            }
            
            // 大小或修改时间有变化，计算MD5确认
            log.info("【文件可能变化】大小或时间变化，计算MD5: {}", relativePath);
            String fileMd5 = databaseService.calculateFileMd5(file);
            // A null stored MD5 never equals the new hash, so such a row takes the content-changed
            // branch.
            if (fileMd5.equals(existingFile.getFileMd5())) {
                // MD5相同，文件内容未变化，只更新大小、创建时间和修改时间
                existingFile.setSize(file.length());
                existingFile.setBuildTime(FileTimeUtil.getCreationTime(file));
                existingFile.setModifyTime(FileTimeUtil.getModifyTime(file));
                databaseService.updateFile(existingFile);
                log.debug("【文件未变化】MD5相同，更新大小和时间: {}", relativePath);
            } else {
                // MD5不同，文件内容已变化，调用专门的处理方法重新生成所有关联数据
                existingFile.setFileMd5(fileMd5);
                existingFile.setSize(file.length());
                existingFile.setBuildTime(FileTimeUtil.getCreationTime(file));
                existingFile.setModifyTime(FileTimeUtil.getModifyTime(file));
                existingFile.setUpdateTime(new Date());
                databaseService.updateFile(existingFile);
                
                FileProcessor processor = processorFactory.getProcessor(type);
                // With no processor for the type, only the database row is refreshed.
                if (processor != null) {
                    processor.processModifiedFile(file, relativePath, existingFile, extension, true);
                }
            }
            return true;
        }

        // 没有未删除的记录，但存在同路径的已删除记录
        if (!pathMatches.isEmpty()) {
            // 恢复同路径下最近更新的已删除记录
            CbaFile latestDeleted = pathMatches.stream()
                    .max(Comparator.comparing(f -> f.getUpdateTime() != null ? f.getUpdateTime() : f.getCreateTime()))
                    .orElse(pathMatches.get(0));

            // 计算MD5（用于更新）
            String fileMd5 = databaseService.calculateFileMd5(file);

            // The revived row gets a fresh hash, size and creation time before processRestoredFile
            // rebuilds its related data.
            latestDeleted.setDeleted(0);  // deleted=0（1=已删除，0=未删除）
            latestDeleted.setSize(file.length());
            latestDeleted.setBuildTime(FileTimeUtil.getCreationTime(file));
            latestDeleted.setUpdateTime(new Date());
            latestDeleted.setFileMd5(fileMd5);  // 确保更新MD5
            databaseService.updateFile(latestDeleted);

            FileProcessor processor = processorFactory.getProcessor(type);
            if (processor != null) {
                processor.processRestoredFile(file, relativePath, latestDeleted, extension);
            }
            return true;
        }

        // 完全新增：计算MD5 -> 保存到数据库 -> 处理文件
        String fileMd5 = databaseService.calculateFileMd5(file);

        CbaFile savedFile = databaseService.createFile(file, relativePath, extension, type);
        // A null from createFile is returned as false, so the scan counts the file as already
        // existing rather than as a failure.
        if (savedFile == null) {
            return false;
        }
        
        // The MD5 is written in a second update because createFile does not take the hash.
        savedFile.setFileMd5(fileMd5);
        databaseService.updateFile(savedFile);

        FileProcessor processor = processorFactory.getProcessor(type);
        if (processor != null) {
            processor.processNewFile(file, relativePath, savedFile, extension);
        }
        return true;
    }

    /**
     * 获取文件扩展名
     */
    private String getFileExtension(String fileName) {
        // Uses the last dot and lowercases the rest: "Movie.MP4" gives "mp4", "a.tar.gz" gives
        // "gz", and a name with no dot gives "".
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex == -1 ? "" : fileName.substring(dotIndex + 1).toLowerCase();
    }

    /**
     * 根据扩展名确定文件类型
     */
    private String determineFileType(String extension) {
        return fileConfig.determineFileType(extension);
    }

    /**
     * 检查文件是否存在
     * @param filePath 文件路径（绝对路径）
     * @return 文件是否存在
     */
    public boolean checkFileExist(String filePath) {
        // A string that cannot be parsed as a path returns false instead of throwing
        // InvalidPathException to the caller.
        try {
            Path path = Paths.get(filePath);
            return Files.exists(path);
        } catch (InvalidPathException e) {
            log.error("路径非法: {}", filePath, e);
            return false;
        }
    }

    /**
     * 重新处理指定ID的文件（用于补充或生成额外字段）
     * @param fileId 文件ID
     * @return true=处理成功，false=处理失败
     */
    public boolean reprocessFile(String fileId) {
        // Looks up the stored type, picks its processor and calls processFileById. A missing row,
        // a missing processor or any exception all end in false with a log entry.
        try {
            // 从数据库查询文件
            CbaFile fileInfo = databaseService.findFileById(fileId);
            if (fileInfo == null) {
                log.error("【重新处理】文件不存在，ID: {}", fileId);
                return false;
            }

            // 根据类型获取对应的处理器
            String type = fileInfo.getType();
            FileProcessor processor = processorFactory.getProcessor(type);
            if (processor == null) {
                log.error("【重新处理】找不到对应的处理器，类型: {}", type);
                return false;
            }

            // 调用处理器的processFileById方法进行处理
            processor.processFileById(fileId);
            log.info("【重新处理】成功，ID: {}", fileId);
            return true;
        } catch (Exception e) {
            log.error("【重新处理】失败，ID: {}", fileId, e);
            return false;
        }
    }

    /**
     * 批量重新处理指定ID的文件
     * @param fileIds 文件ID列表
     * @return 成功处理的数量
     */
    public int reprocessFiles(List<String> fileIds) {
        // IDs are handled one by one, and a failure never stops the loop; the result counts only
        // successes, so it is 0 for an empty list.
        int success = 0;
        for (String fileId : fileIds) {
            if (reprocessFile(fileId)) {
                success++;
            }
        }
        return success;
    }

    /**
     * 查找缺少元数据的视频文件（时长、大小、MD5、宽高、封面、截图）
     * @param limit 本次查询的数量限制
     * @return 缺少元数据的文件ID列表
     */
    public List<String> findFilesWithMissingMetadata(int limit) {
        // Selects VIDEO rows with any metadata column null or with no row in cba_file_images,
        // oldest first. The limit is an int, so the appended LIMIT clause is always a plain
        // number.
        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        wrapper
                .eq(CbaFile::getType, "VIDEO")
                .and(w -> w
                        .isNull(CbaFile::getDuration)
                        .or().isNull(CbaFile::getSize)
                        .or().isNull(CbaFile::getFileMd5)
                        .or().isNull(CbaFile::getWidth)
                        .or().isNull(CbaFile::getHeight)
                        .or().isNull(CbaFile::getCover)
                        .or().apply("NOT EXISTS (SELECT 1 FROM cba_file_images WHERE file_id = cba_file.id)")
                )
                .orderByAsc(CbaFile::getCreateTime)
                .last("LIMIT " + limit);
        // Only IDs are returned, in a list that cannot be modified.
        return cbaFileService.list(wrapper).stream()
                .map(CbaFile::getId)
                .toList();
    }

    /**
     * 补充单个文件的元数据（时长、大小、MD5、截图等）
     * @param fileId 文件ID
     * @return 是否成功处理
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean supplementFileMetadata(String fileId) {
        // A missing row returns false before the try block, so no flag is written for an unknown
        // ID.
        CbaFile file = cbaFileService.getById(fileId);
        if (file == null) {
            log.warn("文件不存在: {}", fileId);
            return false;
        }

        try {
            FileProcessor processor = processorFactory.getProcessor(file.getType());
            if (processor == null) {
                log.error("【重新处理】找不到对应的处理器，类型: {}", file.getType());
                return false;
            }
            processor.processFileById(fileId);
            log.info("【重新处理】成功，ID: {}", fileId);
            return true;
        } catch (Exception e) {
            log.error("补充文件元数据异常: {}", fileId, e);
            // On a processing error the row is marked with handle flag -1. The exception is caught
            // here, so the method returns normally and the update is made inside the same
            // transaction.
            file.setHandleFlag(-1);
            cbaFileService.updateById(file);
            return false;
        }
    }

    /**
     * 扫描指定目录的文件
     * @param fullPath 完整路径
     * @param relativePath 相对路径
     */
    public void scanDirectory(String fullPath, String relativePath) {
        File dir = new File(fullPath);
        // A missing path or a plain file only logs a warning and returns.
        if (!dir.exists() || !dir.isDirectory()) {
            log.warn("【扫描目录】目录不存在: {}", fullPath);
            return;
        }
        
        try {
            // Errors thrown during the walk are logged here, not passed on.
            scanDirectoryRecursively(dir, relativePath);
        } catch (Exception e) {
            log.error("【扫描目录失败】{}", relativePath, e);
        }
    }

    /**
     * 递归扫描目录
     * @param dir 目录
     * @param relativePath 相对路径
     */
    private void scanDirectoryRecursively(File dir, String relativePath) {
        // listFiles gives null for unreadable directories, and those are skipped like empty ones.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                // 递归扫描子目录
                String subDirRelativePath = relativePath + "/" + file.getName();
                scanDirectoryRecursively(file, subDirRelativePath);
            } else {
                // 处理文件
                String fileRelativePath = relativePath + "/" + file.getName();
                processSingleFile(file, fileRelativePath);
            }
        }
    }

    /**
     * 处理单个文件
     * @param file 文件对象
     * @param relativePath 相对路径
     */
    private void processSingleFile(File file, String relativePath) {
        // Each file's error is logged and swallowed, so the rest of the directory is still
        // visited.
        try {
            processFileForScan(file, relativePath);
        } catch (Exception e) {
            log.error("处理文件失败: {}", relativePath, e);
        }
    }

    /**
     * 扫描过程中处理文件
     * @param file 文件对象
     * @param relativePath 相对路径
     * @throws IOException IO异常
     */
    private void processFileForScan(File file, String relativePath) throws IOException {
        // 目前仅记录日志，不做实际处理
        Path path = file.toPath();
        // 使用默认频道和fileNameIsId=false
        String channel = "cba";
        boolean useFileNameAsId = false;
        
        log.debug("processFileForScan 被调用: {}", relativePath);
    }
}

/*
 * Turns file-system events into changes to stored file records, trying to recognise moves and
 * renames by MD5 so that an existing record keeps its identity instead of being deleted and
 * recreated. Each public handler first normalises its relative path through FileConfig. It then
 * either acts at once or schedules work on a four-thread executor: 500 ms for creates and
 * modifies, 2000 ms for deletes, so that a rename or create arriving in between can claim the
 * record first. The processingFiles map acts both as a short per-path guard and as a skip list
 * that callers fill; pendingDeletes holds deletes until their delay expires. Type-specific
 * follow-up goes to a FileProcessor chosen by type, and cumulative counters are exposed by
 * getStatus.
 */
package org.jeecg.modules.lehuo.files;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;

import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.processor.FileProcessor;
import org.jeecg.modules.lehuo.files.processor.FileProcessorFactory;
import org.jeecg.modules.lehuo.files.scanner.FileScannerService;
import org.jeecg.modules.lehuo.files.util.FileTimeUtil;
import org.jeecg.modules.lehuo.service.ICbaFileLogService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 文件事件处理器 - 处理所有文件事件
 */
@Component
public class FileEventHandler {
    private static final Logger log = LoggerFactory.getLogger(FileEventHandler.class);

    @Autowired
    private FileDatabaseService databaseService;

    @Autowired
    private FileProcessorFactory processorFactory;

    @Autowired
    private ICbaFileLogService cbaFileLogService;

    @Autowired
    private FileScannerService fileScannerService;

    @Autowired
    private ICbaFileService cbaFileService;

    @Autowired
    private FileConfig fileConfig;

    /**
     * Runs every delayed create, modify, delete and directory task and every MD5 retry on up to
     * four threads, so work for different paths can overlap and finish in any order.
     */
    private final ScheduledExecutorService delayedExecutor = Executors.newScheduledThreadPool(4);
    /**
     * Keyed by normalised relative path; an entry lives from handleFileDelete until its 2000 ms
     * task or cancelPendingDelete removes it, and a second delete of the same path replaces the
     * entry.
     */
    private final Map<String, DeletePendingInfo> pendingDeletes = new ConcurrentHashMap<>();
    /**
     * Maps a path to the millisecond it was marked; isProcessing only honours an entry for 3000
     * ms, so a leftover entry stops blocking events for its path after that even if it is never
     * removed.
     */
    private final Map<String, Long> processingFiles = new ConcurrentHashMap<>();
    /**
     * Filled by handleDirectoryDelete with the records found under a deleted directory, keyed by
     * that directory's normalised path.
     */
    private final Map<String, List<CbaFile>> pendingDirectoryMoves = new ConcurrentHashMap<>();
    /**
     * Single thread for the periodic task that init schedules every 30 seconds.
     */
    private final ScheduledExecutorService cleanupExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Cumulative since startup and only ever incremented; AtomicLong is used because executor
     * threads and caller threads update them concurrently.
     */
    private final AtomicLong totalFilesCreated = new AtomicLong(0);
    private final AtomicLong totalFilesModified = new AtomicLong(0);
    private final AtomicLong totalFilesDeleted = new AtomicLong(0);
    private final AtomicLong totalFilesMoved = new AtomicLong(0);
    private final AtomicLong totalDirectoriesCreated = new AtomicLong(0);
    private final AtomicLong totalDirectoriesDeleted = new AtomicLong(0);
    private final AtomicLong totalDirectoriesMoved = new AtomicLong(0);

    /**
     * Delay before create and modify work runs, giving a writer time to finish and letting
     * repeated events for one path fall into the processing guard.
     */
    private static final long CREATE_DELAY_MS = 500;
    /**
     * Delay before a delete takes effect; a rename that calls cancelPendingDelete within this
     * window stops it entirely.
     */
    private static final long DELETE_DELAY_MS = 2000;
    /**
     * Guard window for create and modify events: with a path marked at t=0, an event at t=2999 is
     * dropped and one at t=3000 is handled.
     */
    private static final long PROCESSING_TIMEOUT_MS = 3000;
    /**
     * Largest gap between two timestamps for a same-MD5 pair to count as one file moving: compared
     * with the matched record's create time in processFileCreate and in processFileDelete.
     */
    private static final long MOVE_TIME_WINDOW_MS = 2000;

    // MD5补算重试间隔（秒）
    private static final long[] MD5_RETRY_INTERVALS_SECONDS = {
            60, 300, 900, 1800, 3600, 7200, 14400, 28800, 86400
    };

    @PostConstruct
    public void init() {
        // Runs after dependency injection; the first run is 30 seconds after startup and then
        // every 30 seconds.
        cleanupExecutor.scheduleAtFixedRate(this::cleanupPendingDirectoryMoves, 30, 30, TimeUnit.SECONDS);
    }

    private String normalizePath(String path) {
        // Every public handler passes its path through here before using the maps or the database,
        // so map keys are always in the form FileConfig returns.
        return fileConfig.getFileSonPath(path);
    }

    public void addSkipPaths(String... paths) {
        // Null and empty entries are dropped and nothing is stored if none remain; the paths are
        // stored as given, so they must already be in normalised form to match the keys the
        // handlers look up.
        List<String> validPaths = new ArrayList<>();
        for (String path : paths) {
            if (path != null && !path.isEmpty()) {
                validPaths.add(path);
                log.debug("【VideoUtil】添加跳过监控路径: {}", path);
            }
        }
        if (!validPaths.isEmpty()) {
            addSkipPaths(validPaths);
        }
    }

    public void addSkipPaths(List<String> paths) {
        // Uses the same map and timestamp as markProcessing, so handleFileCreate and
        // handleFileModify ignore each listed path for up to 3000 ms or until it is removed again.
        long now = System.currentTimeMillis();
        for (String path : paths) {
            if (path != null && !path.isEmpty()) {
                processingFiles.put(path, now);
                log.debug("【手动操作】添加跳过路径: {}", path);
            }
        }
    }

    public void removeSkipPaths(String... paths) {
        // Same filtering as the varargs addSkipPaths: null and empty entries are dropped before
        // delegating.
        List<String> validPaths = new ArrayList<>();
        for (String path : paths) {
            if (path != null && !path.isEmpty()) {
                validPaths.add(path);
                log.debug("【VideoUtil】移除跳过监控路径: {}", path);
            }
        }
        if (!validPaths.isEmpty()) {
            removeSkipPaths(validPaths);
        }
    }

    public void removeSkipPaths(List<String> paths) {
        // Removal also clears an entry set by markProcessing for the same path, which ends an
        // in-flight guard early.
        for (String path : paths) {
            if (path != null) {
                processingFiles.remove(path);
                log.debug("【手动操作】移除跳过路径: {}", path);
            }
        }
    }

    public void handleFileCreate(File file, String relativePath) {
        String normalizedPath = normalizePath(relativePath);

        // Within 3000 ms of an earlier mark the event is dropped with no work scheduled, so a
        // burst of creates for one file yields one run.
        if (isProcessing(normalizedPath)) {
            log.debug("【创建】跳过重复处理: {}", normalizedPath);
            return;
        }

        if (!file.exists()) {
            log.warn("【创建】文件不存在: {}", normalizedPath);
            // Clears any marker older than the guard window so a leftover entry does not linger
            // for a file that is gone.
            finishProcessing(normalizedPath);
            return;
        }

        // Extension and type are taken from the name at event time; unlike handleFileModify, a
        // null type is not filtered here and reaches processFileCreate.
        String extension = getFileExtension(file.getName());
        String type = determineFileType(extension);
        // Marking before scheduling makes duplicate events during the 500 ms wait and the
        // processing itself be dropped, up to the 3000 ms timeout.
        markProcessing(normalizedPath);

        delayedExecutor.schedule(() -> {
            try {
                processFileCreate(file, normalizedPath, extension, type);
            } catch (Exception e) {
                log.error("【创建处理失败】{}", normalizedPath, e);
            } finally {
                // Runs even when processing throws, so a failed create never leaves its path
                // blocked beyond this task.
                finishProcessing(normalizedPath);
            }
        }, CREATE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * 获取父路径
     */
    private String getParentPath(String path) {
        if (path == null || path.isEmpty()) return "";
        // Null or empty gives ""; no slash or a slash only at index 0 gives "/": "a/b/c.txt" gives
        // "a/b", "/c.txt" and "c.txt" both give "/", which processFileCreate compares to decide
        // same-directory renames.
        int lastSlash = path.lastIndexOf('/');
        return lastSlash > 0 ? path.substring(0, lastSlash) : "/";
    }

    public void handleFileModify(File file, String relativePath) {
        String normalizedPath = normalizePath(relativePath);

        // Same 3000 ms guard as handleFileCreate; a modify that arrives while a create for the
        // path is pending is dropped here.
        if (isProcessing(normalizedPath)) {
            log.debug("【修改】文件正在处理中，忽略: {}", normalizedPath);
            return;
        }

        if (!file.exists()) {
            log.warn("【修改】文件不存在: {}", normalizedPath);
            return;
        }

        String extension = getFileExtension(file.getName());
        String type = determineFileType(extension);

        // Files whose extension FileConfig maps to no type are not tracked for modification.
        if (type == null) {
            return;
        }

        markProcessing(normalizedPath);

        delayedExecutor.schedule(() -> {
            try {
                processFileModify(file, normalizedPath, extension, type);
            } catch (Exception e) {
                log.error("【修改处理失败】{}", normalizedPath, e);
            } finally {
                finishProcessing(normalizedPath);
            }
        }, CREATE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Only a directory still present on disk is skipped, since File.isDirectory returns false for
     * a path that no longer exists.
     */
    public void handleFileDelete(String relativePath, String fullPath) {
        String normalizedPath = normalizePath(relativePath);

        File f = new File(fullPath);
        if (f.isDirectory()) {
            log.debug("【文件删除】忽略目录: {}", normalizedPath);
            return;
        }

        // The MD5 is read now, while the record is still active, because processFileDelete looks
        // for another active record with this MD5 after the delay; with no active record it stays
        // null and the delete skips move matching.
        List<CbaFile> files = databaseService.findActiveFilesByPath(normalizedPath);
        String md5 = files.isEmpty() ? null : files.get(0).getFileMd5();

        // The event time stored here is the delete time that processFileDelete compares with
        // create times of same-MD5 records.
        pendingDeletes.put(normalizedPath, new DeletePendingInfo(
                normalizedPath, fullPath, System.currentTimeMillis(), md5));

        delayedExecutor.schedule(() -> {
            // remove returns null when cancelPendingDelete has already taken the entry, so a
            // cancelled delete does nothing.
            DeletePendingInfo pending = pendingDeletes.remove(normalizedPath);
            if (pending != null && !pending.isProcessed()) {
                processFileDelete(pending);
            }
        }, DELETE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs synchronously on the caller's thread, with three outcomes: a record at the old path is
     * rewritten in place, otherwise an active record with the same content MD5 is repointed,
     * otherwise the new file goes through handleFileCreate.
     */
    public void handleFileRename(String oldPath, String newPath, File newFile) {
        String normalizedOldPath = normalizePath(oldPath);
        String normalizedNewPath = normalizePath(newPath);

        log.info("【重命名处理】文件: {} -> {}", normalizedOldPath, normalizedNewPath);

        try {
            // Cancelled first, so a delete event already seen for the old path cannot later mark
            // the record being renamed as deleted.
            cancelPendingDelete(normalizedOldPath);

            String newExtension = getFileExtension(newFile.getName());
            String newType = determineFileType(newExtension);

            // This lookup includes deleted records, which is why the deleted flag is cleared
            // below.
            List<CbaFile> files = databaseService.findFilesByPath(normalizedOldPath);

            if (files.isEmpty()) {
                // With no record at the old path, the new file's content is hashed to find the
                // record by content; the first active match returned is used.
                String md5 = databaseService.calculateFileMd5(newFile);
                if (md5 != null) {
                    List<CbaFile> md5Matches = databaseService.findActiveFilesByMd5(md5);
                    if (!md5Matches.isEmpty()) {
                        CbaFile matchedFile = md5Matches.get(0);
                        String oldType = matchedFile.getType();
                        log.info("【重命名处理】通过MD5匹配到文件: {} -> {}", matchedFile.getPath(), normalizedNewPath);

                        matchedFile.setPath(normalizedNewPath);
                        matchedFile.setName(newFile.getName());
                        matchedFile.setExt(newExtension);
                        matchedFile.setType(newType);
                        matchedFile.setSize(newFile.length());
                        matchedFile.setBuildTime(FileTimeUtil.getCreationTime(newFile));
                        matchedFile.setUpdateTime(new Date());
                        databaseService.updateFile(matchedFile);
                        totalFilesMoved.incrementAndGet();

                        // Only when the new extension maps to a different type is the processor
                        // rerun, with contentChanged true; a type with no processor gets no
                        // follow-up.
                        if (!Objects.equals(oldType, newType)) {
                            FileProcessor processor = processorFactory.getProcessor(newType);
                            if (processor != null) {
                                processor.processModifiedFile(newFile, normalizedNewPath, matchedFile, newExtension, true);
                            }
                        }

                        cbaFileLogService.logSuccess("RENAME",
                                normalizedOldPath + " -> " + normalizedNewPath,
                                matchedFile.getName(), matchedFile.getSize(),
                                matchedFile.getType(), matchedFile.getExt());
                        return;
                    }
                }

                log.warn("【重命名处理】源文件不存在于数据库且无MD5匹配: {}", normalizedOldPath);
                // handleFileCreate normalises the path again, so applying normalizePath twice must
                // give the same result as applying it once.
                handleFileCreate(newFile, normalizedNewPath);
                return;
            }

            CbaFile file = files.get(0);
            String oldType = file.getType();

            // A rename restores a soft-deleted record instead of creating a new one, keeping its
            // id.
            if (file.getDeleted() == 1) {
                file.setDeleted(0);
                log.info("【重命名处理】恢复已删除文件: {}", normalizedOldPath);
            }

            file.setPath(normalizedNewPath);
            file.setName(newFile.getName());
            // The path-matched branch refreshes modifyTime, while the MD5-matched branch above
            // sets buildTime instead.
            file.setModifyTime(FileTimeUtil.getModifyTime(newFile));
            file.setExt(newExtension);
            file.setType(newType);
            file.setSize(newFile.length());
            file.setUpdateTime(new Date());

            databaseService.updateFile(file);
            totalFilesMoved.incrementAndGet();

            if (!Objects.equals(oldType, newType)) {
                FileProcessor processor = processorFactory.getProcessor(newType);
                if (processor != null) {
                    processor.processModifiedFile(newFile, normalizedNewPath, file, newExtension, true);
                }
            }

            log.info("【重命名处理】完成: {} -> {}", normalizedOldPath, normalizedNewPath);
            cbaFileLogService.logSuccess("RENAME",
                    normalizedOldPath + " -> " + normalizedNewPath,
                    file.getName(), file.getSize(), file.getType(), file.getExt());

        } catch (Exception e) {
            // Errors are logged and recorded as a failed RENAME but not rethrown, so the caller
            // sees the call complete normally.
            log.error("【重命名处理失败】{} -> {}", normalizedOldPath, normalizedNewPath, e);
            cbaFileLogService.logError("RENAME", normalizedOldPath + " -> " + normalizedNewPath, e.getMessage());
        }
    }

    public void cancelPendingDelete(String relativePath) {
        String normalizedPath = normalizePath(relativePath);
        // Removing and flagging the entry makes the delayed task in handleFileDelete skip it; a
        // path with no pending delete is a no-op.
        DeletePendingInfo pending = pendingDeletes.remove(normalizedPath);
        if (pending != null) {
            pending.setProcessed(true);
            log.debug("【重命名确认】取消删除标记: {}", normalizedPath);
        }
    }

    /**
     * After 500 ms, if the directory still exists, every regular file under it is hashed, records
     * whose old files are gone are repointed by MD5, and the directory is then handed to
     * fileScannerService.scanDirectory. Matching runs first, so repointed records already carry
     * their new paths when the scan runs.
     */
    public void handleDirectoryCreate(String fullPath, String relativePath) {
        String normalizedPath = normalizePath(relativePath);
        log.info("【目录创建处理】开始扫描: {}", normalizedPath);

        delayedExecutor.schedule(() -> {
            try {
                File dir = new File(fullPath);
                // A directory that vanished or was replaced by a file within the 500 ms wait is
                // skipped and not counted.
                if (!dir.exists() || !dir.isDirectory()) {
                    return;
                }

                List<CbaFile> newFiles = scanDirectoryForFiles(fullPath, normalizedPath);
                matchAndMoveDirectory(normalizedPath, newFiles);
                fileScannerService.scanDirectory(fullPath, normalizedPath);

                totalDirectoriesCreated.incrementAndGet();
                log.info("【目录创建处理】完成: {}", normalizedPath);

            } catch (Exception e) {
                log.error("【目录创建处理失败】{}", normalizedPath, e);
            }
        }, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds unsaved CbaFile objects holding path, name, MD5, size and build time for every
     * regular file below the root; files whose MD5 cannot be computed are left out. Example: root
     * "/data/x" with relativePath "x" and file "/data/x/sub/a.jpg" gives "x/sub/a.jpg" before
     * normalisation, with backslashes turned into slashes.
     */
    private List<CbaFile> scanDirectoryForFiles(String fullPath, String relativePath) {
        List<CbaFile> files = new ArrayList<>();
        File root = new File(fullPath);

        if (!root.exists() || !root.isDirectory()) {
            return files;
        }

        try {
            // Every file is hashed in this walk, so the time taken grows with the total size of
            // the directory; an IOException opening the walk is logged and the list is returned as
            // it stands.
            Files.walk(root.toPath())
                    .filter(Files::isRegularFile)
                    .forEach(path -> {
                        File file = path.toFile();
                        String fileRelativePath = relativePath + "/" +
                                root.toPath().relativize(path).toString().replace('\\', '/');
                        fileRelativePath = normalizePath(fileRelativePath);

                        String md5 = databaseService.calculateFileMd5(file);
                        if (md5 != null) {
                            CbaFile cbaFile = new CbaFile();
                            cbaFile.setPath(fileRelativePath);
                            cbaFile.setName(file.getName());
                            cbaFile.setFileMd5(md5);
                            cbaFile.setRawMd5(md5);
                            cbaFile.setSize(file.length());
                            cbaFile.setBuildTime(FileTimeUtil.getCreationTime(file));
                            files.add(cbaFile);
                        }
                    });
        } catch (IOException e) {
            log.error("扫描目录失败: {}", fullPath, e);
        }

        return files;
    }

    /**
     * For each scanned file, active records with the same MD5 are checked in order; the first one
     * outside the new directory whose file is gone takes the new path, name, size and build time,
     * keeping its id, ext and type. Example: a record at "old/a.jpg" with no file on disk and a
     * scanned "new/a.jpg" with the same MD5 becomes "new/a.jpg". The outside test is a plain
     * string prefix check.
     */
    private void matchAndMoveDirectory(String newDirPath, List<CbaFile> newFiles) {
        for (CbaFile newFile : newFiles) {
            List<CbaFile> sameMd5Files = databaseService.findActiveFilesByMd5(newFile.getFileMd5());
            for (CbaFile oldFile : sameMd5Files) {
                // Records already under the new directory or whose file still exists on disk are
                // left alone, and only the first outside match per file is moved.
                if (!oldFile.getPath().startsWith(newDirPath)
                        && !new File(fileConfig.getFileFullPath(oldFile.getPath())).exists()) {
                    log.info("【移动匹配】文件 {} 移动到 {}", oldFile.getPath(), newFile.getPath());
                    oldFile.setPath(newFile.getPath());
                    oldFile.setName(newFile.getName());
                    oldFile.setSize(newFile.getSize());
                    oldFile.setBuildTime(newFile.getBuildTime());
                    oldFile.setUpdateTime(new Date());
                    databaseService.updateFile(oldFile);
                    totalFilesMoved.incrementAndGet();
                    break;
                }
            }
        }
    }

    private void cleanupPendingDirectoryMoves() {
    }

    /**
     * Changes no database rows itself; it only stores the records found under the directory in
     * pendingDirectoryMoves and counts the delete even when the directory held nothing.
     */
    public void handleDirectoryDelete(String relativePath) {
        String normalizedPath = normalizePath(relativePath);
        log.info("【目录删除处理】开始: {}", normalizedPath);

        try {
            List<CbaFile> filesInDir = databaseService.findFilesInDirectory(normalizedPath, true);

            if (!filesInDir.isEmpty()) {
                pendingDirectoryMoves.put(normalizedPath, filesInDir);
                log.info("【目录删除处理】记录 {} 个文件，等待移动匹配", filesInDir.size());
            } else {
                log.info("【目录删除处理】目录为空，无文件需要处理");
            }

            totalDirectoriesDeleted.incrementAndGet();
        } catch (Exception e) {
            log.error("【目录删除处理失败】{}", normalizedPath, e);
        }
    }

    public void handleDirectoryRename(String oldPath, String newPath) {
        String normalizedOldPath = normalizePath(oldPath);
        String normalizedNewPath = normalizePath(newPath);

        log.info("【目录重命名处理】: {} -> {}", normalizedOldPath, normalizedNewPath);

        try {
            // All record updates for the directory are left to moveDirectory; only its moved count
            // is added here, and the directory is counted as moved even when zero files moved.
            FileDatabaseService.DirectoryMoveResult result =
                    databaseService.moveDirectory(normalizedOldPath, normalizedNewPath);

            if (result.getMovedCount() > 0) {
                totalFilesMoved.addAndGet(result.getMovedCount());
                log.info("【目录重命名处理】移动 {} 个文件", result.getMovedCount());
            }

            totalDirectoriesMoved.incrementAndGet();
            log.info("【目录重命名处理】完成: {} -> {}", normalizedOldPath, normalizedNewPath);

        } catch (Exception e) {
            log.error("【目录重命名处理失败】{} -> {}", normalizedOldPath, normalizedNewPath, e);
        }
    }

    /**
     * Each create ends in exactly one of five ways: skipped as unchanged, same-path record
     * updated, an MD5 match repointed as a rename, a deleted same-path record restored, or a new
     * record inserted. Any exception is caught, logged and recorded as a failed CREATE.
     */
    private void processFileCreate(File file, String relativePath, String extension, String type) {
        try {
            String fileMd5 = databaseService.calculateFileMd5(file);
            
            // MD5算不出来仍入库，后台补算
            if (fileMd5 == null) {
                log.warn("【创建】MD5计算失败，将以空MD5入库，后台补算: {}", relativePath);
            } else {
                log.info("【创建处理】文件: {}, MD5: {}", relativePath, fileMd5);
            }

            // ==================== 第1步：按路径查找已有记录 ====================
            List<CbaFile> pathMatches = databaseService.findFilesByPath(relativePath);
            // pathMatches may include deleted records; only the first active one is used here, and
            // deleted ones are used in the restore step.
            Optional<CbaFile> activeMatch = pathMatches.stream()
                    .filter(f -> f.getDeleted() == 0)
                    .findFirst();

            // ==================== 第2步：存在于数据库，内容一致则跳过，否则更新 ====================
            if (activeMatch.isPresent()) {
                CbaFile existingFile = activeMatch.get();
                // When either MD5 is null, md5Changed is false and size alone decides; for example
                // a file whose MD5 failed but whose size matches is skipped as already present.
                boolean md5Changed = fileMd5 != null
                    && existingFile.getFileMd5() != null
                    && !fileMd5.equals(existingFile.getFileMd5());
                boolean sizeChanged = !Objects.equals(existingFile.getSize(), file.length());
                if (!md5Changed && !sizeChanged) {
                    log.debug("【创建】文件已存在，跳过: {}", relativePath);
                    return;
                }
                log.info("【创建】路径相同内容变化，更新文件: {}", relativePath);
                // Passes contentChanged true, so the processor treats the file as having new
                // content.
                updateExistingFile(existingFile, file, relativePath, extension, type, true);
                totalFilesModified.incrementAndGet();
                return;
            }

            // ==================== 第3步：MD5匹配（必须 is_delete=0 且不为空）====================
            if (fileMd5 != null) {
                // No active record sits at this path at this point, so any active MD5 match lives
                // at another path and is either the source of a rename or the original of a copy.
                List<CbaFile> md5Matches = databaseService.findActiveFilesByMd5(fileMd5);
                
                if (!md5Matches.isEmpty()) {
                    CbaFile matchedByMd5 = md5Matches.get(0);

                // 检查MD5匹配的文件是否真的存在于磁盘
                File oldFile = new File(fileConfig.getFileFullPath(matchedByMd5.getPath()));
                boolean oldFileExists = oldFile.exists();

                // 检查时间差
                long currentTime = System.currentTimeMillis();
                // A missing create time counts as 0, making timeDiff roughly the current epoch
                // time, so the time-window rule can never pass.
                long existingFileTime = matchedByMd5.getCreateTime() != null ?
                        matchedByMd5.getCreateTime().getTime() : 0;
                // Example: a match created at 10000 and now at 11500 gives 1500 ms, under the 2000
                // ms window.
                long timeDiff = Math.abs(currentTime - existingFileTime);

                boolean isRename = false;

                // 情况1：旧文件不存在 → 重命名
                if (!oldFileExists) {
                    isRename = true;
                    log.info("【创建处理-重命名检测】旧文件不存在，判断为重命名");
                }
                // 情况2：旧文件存在但时间差小且同目录 → 重命名（快速操作）
                else {
                    String oldParent = getParentPath(matchedByMd5.getPath());
                    String newParent = getParentPath(relativePath);
                    boolean sameDirectory = oldParent.equals(newParent);

                    // With the old file still on disk, a rename is assumed only for the same
                    // parent directory and a gap under 2000 ms; otherwise the file counts as a
                    // copy and falls through to the restore and insert steps.
                    if (sameDirectory && timeDiff < MOVE_TIME_WINDOW_MS) {
                        isRename = true;
                        log.info("【创建处理-重命名检测】同目录且时间差小({}ms)，判断为重命名", timeDiff);
                    }
                }

                if (isRename) {
                    // 重命名：更新路径
                    log.info("【创建处理】检测到重命名场景，更新文件路径: {} -> {}", matchedByMd5.getPath(), relativePath);
                    String oldType = matchedByMd5.getType();
                    matchedByMd5.setPath(relativePath);
                    matchedByMd5.setName(file.getName());
                    matchedByMd5.setExt(extension);
                    matchedByMd5.setType(type);
                    matchedByMd5.setSize(file.length());
                    matchedByMd5.setBuildTime(FileTimeUtil.getCreationTime(file));
                    matchedByMd5.setUpdateTime(new Date());
                    databaseService.updateFile(matchedByMd5);
                    totalFilesMoved.incrementAndGet();

                    // 类型变化时重新处理文件
                    if (!Objects.equals(oldType, type)) {
                        FileProcessor processor = processorFactory.getProcessor(type);
                        if (processor != null) {
                            processor.processModifiedFile(file, relativePath, matchedByMd5, extension, true);
                            return;
                        }
                    }
                    return;
                }

                // 否则是复制/新文件，直接创建新记录
                log.info("【创建处理】检测到复制场景，创建新记录: {}", relativePath);
                // 继续执行创建新数据逻辑
            }
            } else {
                log.debug("【创建处理】MD5为空，跳过 MD5 匹配阶段: {}", relativePath);
            }

            // ==================== 第4步：路径匹配已删除文件（恢复）====================
            if (!pathMatches.isEmpty()) {
                // Only deleted records can remain in pathMatches here, because an active match
                // returned earlier, so the restored record is a soft-deleted one at this exact
                // path.
                log.info("【创建】恢复已删除文件: {}", relativePath);
                CbaFile toRestore = pathMatches.get(0);
                restoreFile(toRestore, file, relativePath, extension, type);
                // A restore counts toward the created total, not the modified total.
                totalFilesCreated.incrementAndGet();
                return;
            }

            // ==================== 第5步：彻底新文件 ====================
            log.info("【创建】新增文件: {}", relativePath);

            // createFile supplies the record, including the id that scheduleMd5Retry uses below;
            // the MD5, which may be null, and the update time are then written in a second update.
            CbaFile newFile = databaseService.createFile(file, relativePath, extension, type, fileMd5);
            newFile.setFileMd5(fileMd5);
            newFile.setRawMd5(fileMd5);
            newFile.setUpdateTime(new Date());
            databaseService.updateFile(newFile);
            totalFilesCreated.incrementAndGet();

            // A type with no processor, including a null type, gets the record stored but no
            // type-specific processing.
            FileProcessor processor = processorFactory.getProcessor(type);
            if (processor != null) {
                processor.processNewFile(file, relativePath, newFile, extension);
            }

            cbaFileLogService.logSuccess("CREATE", relativePath, newFile.getName(),
                    newFile.getSize(), newFile.getType(), newFile.getExt());
            
            // MD5为null时启动后台补算
            if (fileMd5 == null) {
                // Retries start at attempt 1, that is 60 seconds from now; scheduleMd5Retry is
                // called only from this insert path, so updated and restored records with a failed
                // MD5 keep their stored value.
                scheduleMd5Retry(newFile.getId(), file, relativePath, 1);
            }

        } catch (Exception e) {
            log.error("【创建处理失败】{}", relativePath, e);
            cbaFileLogService.logError("CREATE", relativePath, e.getMessage());
        }
    }

    /**
     * 调度MD5补算，按 MD5_RETRY_INTERVALS_SECONDS 逐次延长间隔重试
     */
    private void scheduleMd5Retry(String fileId, File file, String relativePath, int attempt) {
        // Attempt n waits MD5_RETRY_INTERVALS_SECONDS[n-1] seconds; valid attempts are 1 to 9, and
        // across all nine the waits add up to 143460 seconds, about 40 hours.
        if (attempt < 1 || attempt > MD5_RETRY_INTERVALS_SECONDS.length) {
            log.warn("【MD5补算】已达最大重试次数({})，放弃: {}", MD5_RETRY_INTERVALS_SECONDS.length, relativePath);
            return;
        }
        
        long delaySeconds = MD5_RETRY_INTERVALS_SECONDS[attempt - 1];
        delayedExecutor.schedule(() -> {
            try {
                // Rehashes the same File object captured at creation, so a file that has since
                // been renamed or moved is looked for at its original location.
                String realMd5 = databaseService.calculateFileMd5(file);
                if (realMd5 != null) {
                    // Built from the stored id rather than the in-memory record, so the task holds
                    // no reference to the record object.
                    CbaFile update = new CbaFile();
                    update.setId(fileId);
                    update.setFileMd5(realMd5);
                    update.setRawMd5(realMd5);
                    update.setUpdateTime(new Date());
                    databaseService.updateFile(update);
                    log.info("【MD5补算】成功（第{}次，延迟{}秒）: {} -> {}", attempt, delaySeconds, relativePath, realMd5);
                } else {
                    int nextAttempt = attempt + 1;
                    if (nextAttempt <= MD5_RETRY_INTERVALS_SECONDS.length) {
                        long nextDelay = MD5_RETRY_INTERVALS_SECONDS[nextAttempt - 1];
                        log.warn("【MD5补算】第{}次仍失败: {}，下次 {} 秒后再试", attempt, relativePath, nextDelay);
                        // Each failed attempt schedules the next one with a longer delay instead
                        // of looping, so no executor thread waits between attempts.
                        scheduleMd5Retry(fileId, file, relativePath, nextAttempt);
                    } else {
                        log.warn("【MD5补算】已达最大重试次数({})，放弃: {}", MD5_RETRY_INTERVALS_SECONDS.length, relativePath);
                    }
                }
            } catch (Exception e) {
                // An exception ends the chain: it is logged and no further retry is scheduled.
                log.error("【MD5补算】异常: {}", relativePath, e);
            }
        }, delaySeconds, TimeUnit.SECONDS);
    }

    private void processFileModify(File file, String relativePath, String extension, String type) {
        try {
            // Change detection and the record update are delegated to the database service; the
            // processor runs only when the service reports that it updated a record, and receives
            // the service's contentChanged flag.
            FileDatabaseService.FileModifyResult result =
                    databaseService.handleFileModify(file, relativePath, extension, type);

            if (result.isFound()) {
                if (result.isUpdated()) {
                    totalFilesModified.incrementAndGet();
                    log.info("【修改处理】更新文件: {}, 内容变化: {}", relativePath, result.isContentChanged());

                    FileProcessor processor = processorFactory.getProcessor(type);
                    if (processor != null) {
                        processor.processModifiedFile(file, relativePath, result.getFile(), extension, result.isContentChanged());
                    }
                }
            } else {
                log.debug("【修改处理】文件不在数据库，按新建处理: {}", relativePath);
                // A path unknown to the database goes through handleFileCreate, which normalises
                // the path again and applies its own processing guard.
                handleFileCreate(file, relativePath);
            }

        } catch (Exception e) {
            log.error("【修改处理失败】{}", relativePath, e);
        }
    }

    /**
     * With no MD5 captured at delete time, the record is simply marked deleted. Otherwise an
     * active record with the same MD5 at another path, created within 2000 ms of the delete, is
     * treated as the file's new location; the nearest in time wins. Example: delete at 5000,
     * candidates created at 4200 (800 ms) and 6500 (1500 ms) gives the 4200 one.
     */
    private void processFileDelete(DeletePendingInfo pending) {
        String sourcePath = pending.getRelativePath();
        String md5 = pending.getMd5();

        if (md5 == null) {
            FileDatabaseService.FileDeleteResult result = databaseService.markFileAsDeleted(sourcePath);
            if (result.isDeleted()) {
                totalFilesDeleted.incrementAndGet();
            }
            return;
        }

        long deleteTime = pending.getTimestamp();
        CbaFile target = null;
        long bestTimeDiff = Long.MAX_VALUE;

        // Up to three lookups with 200 ms pauses between them, so a create record inserted
        // slightly later can still be found; this task can hold its executor thread for about 400
        // ms.
        for (int retry = 0; retry < 3; retry++) {
            List<CbaFile> sameMd5Active = databaseService.findActiveFilesByMd5(md5);

            for (CbaFile f : sameMd5Active) {
                if (f.getPath().equals(sourcePath)) continue;

                long createTime = f.getCreateTime() != null ? f.getCreateTime().getTime() : 0;
                long timeDiff = Math.abs(createTime - deleteTime);

                // Strictly closer candidates replace the current one, so on a tie the first found
                // in the query order is kept.
                if (timeDiff <= MOVE_TIME_WINDOW_MS && timeDiff < bestTimeDiff) {
                    bestTimeDiff = timeDiff;
                    target = f;
                }
            }

            if (target != null) break;
            if (retry < 2) {
                try { Thread.sleep(200); } catch (InterruptedException ignored) {}
            }
        }

        if (target != null) {
            log.info("【移动检测】文件从 {} 移动到 {} (时间差 {} ms)", sourcePath, target.getPath(), bestTimeDiff);

            // The source record is looked up again because it may have changed during the delay;
            // if it is no longer active, nothing is changed and it is not marked deleted either.
            List<CbaFile> sourceFiles = databaseService.findActiveFilesByPath(sourcePath);
            if (!sourceFiles.isEmpty()) {
                CbaFile source = sourceFiles.get(0);
                // The older source record survives the move with its id and takes the new
                // location, and the record created for the new path is then removed by id, leaving
                // one record per file.
                source.setPath(target.getPath());
                source.setName(target.getName());
                source.setSize(target.getSize());
                source.setBuildTime(target.getBuildTime());
                source.setUpdateTime(new Date());
                databaseService.updateFile(source);
                totalFilesMoved.incrementAndGet();

                cbaFileService.removeById(target.getId());

                cbaFileLogService.logSuccess("MOVE", sourcePath + " -> " + target.getPath(),
                        source.getName(), source.getSize(), source.getType(), source.getExt());
            }
            return;
        }

        // No move candidate was found after all lookups, so the record at the deleted path is
        // marked deleted through the database service.
        FileDatabaseService.FileDeleteResult result = databaseService.markFileAsDeleted(sourcePath);
        if (result.isDeleted()) {
            totalFilesDeleted.incrementAndGet();
        }
    }

    private void markProcessing(String relativePath) {
        // A repeated mark overwrites the timestamp, restarting the 3000 ms window for that path.
        processingFiles.put(relativePath, System.currentTimeMillis());
    }

    private boolean isProcessing(String relativePath) {
        Long startTime = processingFiles.get(relativePath);
        // Strictly less than the timeout, so an entry exactly 3000 ms old no longer blocks.
        return startTime != null && (System.currentTimeMillis() - startTime) < PROCESSING_TIMEOUT_MS;
    }

    private void finishProcessing(String relativePath) {
        processingFiles.remove(relativePath);
    }

    /**
     * Hashes the file again instead of reusing the caller's MD5; a failed hash keeps the stored
     * MD5 while size, modify time and update time are still refreshed before the processor runs.
     */
    private void updateExistingFile(CbaFile existingFile, File file, String relativePath,
                                    String extension, String type, boolean contentChanged) {
        String md5 = databaseService.calculateFileMd5(file);
        if (md5 != null) {
            existingFile.setFileMd5(md5);
            existingFile.setRawMd5(md5);
        } else {
            log.warn("【更新文件】MD5计算失败，保留原值: {}", relativePath);
        }
        existingFile.setSize(file.length());
        existingFile.setModifyTime(FileTimeUtil.getModifyTime(file));
        existingFile.setUpdateTime(new Date());
        databaseService.updateFile(existingFile);

        FileProcessor processor = processorFactory.getProcessor(type);
        if (processor != null) {
            processor.processModifiedFile(file, relativePath, existingFile, extension, contentChanged);
        }
    }

    /**
     * Clears the deleted flag, resets optimizeFlag to 0 and refreshes size and both file times;
     * path, name, ext and type stay as stored, which match this path because the record was found
     * by it.
     */
    private void restoreFile(CbaFile fileToRestore, File file, String relativePath,
                             String extension, String type) {
        fileToRestore.setDeleted(0);
        fileToRestore.setSize(file.length());
        fileToRestore.setBuildTime(FileTimeUtil.getCreationTime(file));
        fileToRestore.setModifyTime(FileTimeUtil.getModifyTime(file));
        fileToRestore.setUpdateTime(new Date());
        fileToRestore.setOptimizeFlag(0);

        // A failed hash keeps the MD5 stored before deletion rather than writing null.
        String md5 = databaseService.calculateFileMd5(file);
        if (md5 != null) {
            fileToRestore.setFileMd5(md5);
            fileToRestore.setRawMd5(md5);
        } else {
            log.warn("【恢复文件】MD5计算失败，保留原值: {}", relativePath);
        }

        databaseService.updateFile(fileToRestore);

        FileProcessor processor = processorFactory.getProcessor(type);
        if (processor != null) {
            processor.processRestoredFile(file, relativePath, fileToRestore, extension);
        }

        cbaFileLogService.logSuccess("RESTORE", relativePath, fileToRestore.getName(),
                fileToRestore.getSize(), fileToRestore.getType(), fileToRestore.getExt());
    }

    private String getFileExtension(String fileName) {
        // Text after the last dot, lowercased: "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz",
        // ".bashrc" gives "bashrc", "name." gives "" and a name with no dot gives "".
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex == -1 ? "" : fileName.substring(dotIndex + 1).toLowerCase();
    }

    private String determineFileType(String extension) {
        return fileConfig.determineFileType(extension);
    }

    /**
     * Returns a new map on every call; each counter is read separately, so the values are not
     * taken at one single instant while events are still being handled.
     */
    public Map<String, Object> getStatus() {
        Map<String, Object> status = new HashMap<>();
        status.put("totalFilesCreated", totalFilesCreated.get());
        status.put("totalFilesModified", totalFilesModified.get());
        status.put("totalFilesDeleted", totalFilesDeleted.get());
        status.put("totalFilesMoved", totalFilesMoved.get());
        status.put("totalDirectoriesCreated", totalDirectoriesCreated.get());
        status.put("totalDirectoriesDeleted", totalDirectoriesDeleted.get());
        status.put("totalDirectoriesMoved", totalDirectoriesMoved.get());
        status.put("pendingDeletes", pendingDeletes.size());
        status.put("processingFiles", processingFiles.size());
        return status;
    }

    /**
     * State for one deferred delete, created by handleFileDelete; processed is set by
     * cancelPendingDelete so the delayed task skips the entry.
     */
    private static class DeletePendingInfo {
        private final String relativePath;
        private final String fullPath;
        /**
         * Wall-clock time of the delete event, compared with record create times during move
         * matching.
         */
        private final long timestamp;
        /**
         * MD5 of the active record at delete time, or null when there was none.
         */
        private final String md5;
        private boolean processed;

        public DeletePendingInfo(String relativePath, String fullPath, long timestamp, String md5) {
            this.relativePath = relativePath;
            this.fullPath = fullPath;
            this.timestamp = timestamp;
            this.md5 = md5;
            this.processed = false;
        }

        public boolean isProcessed() { return processed; }
        public void setProcessed(boolean processed) { this.processed = processed; }
        public String getRelativePath() { return relativePath; }
        public String getFullPath() { return fullPath; }
        public long getTimestamp() { return timestamp; }
        public String getMd5() { return md5; }
    }
}

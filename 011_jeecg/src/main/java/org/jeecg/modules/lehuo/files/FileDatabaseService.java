/*
 * Keeps database records of files in step with files on disk. It hashes file contents with MD5 and
 * looks records up by hash, by name and approximate size, by exact path or by directory prefix. It
 * creates records and applies delete, move, rename, modify and restore events to them. Most entry
 * points first pass incoming paths through fileConfig.getFileSonPath, and fileConfig.isRecycle
 * decides the deleted flag: records under the recycle bin are flagged 1, and moving out restores
 * them to 0. No method removes a row; deletion only sets the flag, and several rows can share one
 * path, so the directory and modify methods count those duplicates in the nested result classes.
 */
package org.jeecg.modules.lehuo.files;

import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.conditions.query.LambdaQueryChainWrapper;
import com.baomidou.mybatisplus.extension.conditions.update.LambdaUpdateChainWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.util.FileTimeUtil;
import org.jeecg.modules.lehuo.service.ICbaFileLogService;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文件数据库操作服务
 * 封装所有文件相关的数据库查询、插入、更新、删除操作
 */
@Service
public class FileDatabaseService {

    private static final Logger log = LoggerFactory.getLogger(FileDatabaseService.class);

    /**
     * Every read and write in this class goes through this service's lambdaQuery, lambdaUpdate,
     * getById, save and update calls.
     */
    @Autowired
    private ICbaFileService cbaFileService;

    /**
     * Used only by the single-path and directory delete methods, which write one "DELETE" entry
     * for each record they flag.
     */
    @Autowired
    private ICbaFileLogService cbaFileLogService;

    /**
     * Supplies getFileSonPath, which turns incoming relative paths into the stored format, and
     * isRecycle, which decides whether a path lies in the recycle bin and so whether a record is
     * flagged deleted.
     */
    @Autowired
    private FileConfig fileConfig;



    /**
     * 计算文件的MD5值（带重试机制）
     * <p>
     * 使用 1MB 缓冲区分块读取；文件被占用或IO异常时每隔10秒重试，最多30次
     * </p>
     *
     * @param file 文件对象
     * @return MD5值，失败返回null
     */
    public String calculateFileMd5(File file) {
        // Null, missing or directory input returns null at once, with no retry. createFile then
        // saves the record without an MD5.
        if (file == null || !file.exists() || !file.isFile()) {
            log.warn("【计算MD5】文件不存在或不是普通文件: {}", file);
            return null;
        }
        
        // 文件大小监控
        long fileSize = file.length();
        // The threshold is 104,857,600 bytes. The MB figure uses integer division, so a
        // 157,286,400-byte file is logged as 150 MB. Only logging depends on this check.
        if (fileSize > 100 * 1024 * 1024) {
            log.info("【计算MD5】大文件: {} ({} MB)，可能需要较长时间", file.getName(), fileSize / (1024 * 1024));
        }
        
        // Thirty attempts with a sleep after every failed one except the last means a file that
        // stays unreadable blocks the caller for about 29 × 10 s = 290 s before null comes back.
        // From createFile, handleFileModify or restoreFile, that wait happens inside their
        // transaction.
        int maxRetries = 30;
        long retryIntervalMs = 10000;  // 10秒
        
        for (int i = 0; i < maxRetries; i++) {
            // Each attempt opens a fresh stream and digest, so bytes from a failed partial read
            // never leak into the next try. Try-with-resources closes the stream on every exit.
            try (FileInputStream fis = new FileInputStream(file)) {
                MessageDigest md = MessageDigest.getInstance("MD5");

                byte[] buffer = new byte[1_048_576];  // 1MB缓冲区
                int bytesRead;
                // read may fill only part of the buffer, so only the first bytesRead bytes are fed
                // to the digest. The loop ends when read returns -1 at end of stream.
                while ((bytesRead = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, bytesRead);
                }

                byte[] digest = md.digest();
                StringBuilder sb = new StringBuilder();
                // Masking with 0xff turns negative bytes into 0–255, so %02x gives two lowercase
                // hex digits, e.g. byte -1 becomes "ff". The 16-byte MD5 digest yields a
                // 32-character string.
                for (byte b : digest) {
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            } catch (FileNotFoundException e) {
                // 文件被占用，等待后重试
                if (i == maxRetries - 1) {
                    log.error("【计算MD5失败】重试 {} 次后仍无法读取: {} (文件可能仍被其他程序占用)", maxRetries, file.getAbsolutePath());
                    return null;
                }
                // FileInputStream throws FileNotFoundException both when the file is gone and when
                // it cannot be opened, so both cases are retried. It is caught before IOException,
                // its superclass, so it gets its own message.
                log.warn("【计算MD5】文件被占用，{} ms 后重试 ({}/{}): {}", retryIntervalMs, i + 1, maxRetries, file.getName());
                sleepQuietly(retryIntervalMs);
            } catch (NoSuchAlgorithmException e) {
                // A missing MD5 algorithm would fail the same way on every attempt, so it returns
                // immediately without retrying.
                log.error("【计算MD5】MD5算法不可用", e);
                return null;
            } catch (IOException e) {
                // Any other read failure, including one partway through the stream, is retried on
                // the same 30-attempt, 10-second schedule.
                if (i == maxRetries - 1) {
                    log.error("【计算MD5失败】重试 {} 次后仍失败: {}", maxRetries, file.getAbsolutePath(), e);
                    return null;
                }
                log.warn("【计算MD5】IO异常，{} ms 后重试 ({}/{}): {}", retryIntervalMs, i + 1, maxRetries, e.getMessage());
                sleepQuietly(retryIntervalMs);
            }
        }
        // Every path through the last attempt returns inside the loop, so this line only satisfies
        // the compiler.
        return null;
    }
    
    /**
     * 安静地休眠指定时间（不抛出异常）
     */
    private void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ie) {
            // Restoring the interrupt flag lets callers see the interruption. As a side effect,
            // later Thread.sleep calls throw at once while the flag is set, so any remaining
            // retries run back to back without waiting.
            Thread.currentThread().interrupt();
        }
    }

    // ========== 查询方法 ==========

    /**
     * 根据MD5查询所有相关文件（包括已删除的）
     *
     * @param md5 文件MD5值
     * @return 文件列表（可能包含多条，包括已删除的）
     */
    public List<CbaFile> findFilesByMd5(String md5) {
        // A null or empty hash returns an immutable empty list without querying, so callers must
        // not add to the result.
        if (md5 == null || md5.isEmpty()) {
            return Collections.emptyList();
        }
        log.debug("【数据库查询】findFilesByMd5: md5={}", md5);
        // There is no deleted filter here, so flagged rows come back along with active ones, in
        // whatever order the database returns them.
        List<CbaFile> result = cbaFileService.lambdaQuery()
                .eq(CbaFile::getFileMd5, md5)
                .list();
        log.debug("【数据库结果】找到 {} 条记录", result.size());
        return result;
    }

    /**
     * 根据MD5查询未删除的文件
     *
     * @param md5 文件MD5值
     * @return 文件列表（不包含已删除记录）
     */
    public List<CbaFile> findActiveFilesByMd5(String md5) {
        if (md5 == null || md5.isEmpty()) {
            return Collections.emptyList();
        }
        // Same hash match as findFilesByMd5 plus deleted = 0. Unlike the path lookups, the hash is
        // used exactly as given.
        return cbaFileService.lambdaQuery()
                .eq(CbaFile::getFileMd5, md5)
                .eq(CbaFile::getDeleted, 0)
                .list();
    }

    /**
     * 检查MD5是否已存在（未删除的记录）
     *
     * @param md5 文件MD5值
     * @return 是否存在
     */
    public boolean isMd5Exists(String md5) {
        if (md5 == null || md5.isEmpty()) {
            return false;
        }
        // Counts rows instead of loading them. The result is true as soon as one active record
        // carries the hash.
        return cbaFileService.lambdaQuery()
                .eq(CbaFile::getFileMd5, md5)
                .eq(CbaFile::getDeleted, 0)
                .count() > 0;
    }

    /**
     * 根据文件名和大小查询未删除的文件，按更新时间倒序
     *
     * @param fileName 文件名
     * @param size 文件大小
     * @return 匹配的文件列表
     */
    public List<CbaFile> findFilesByNameAndSize(String fileName, long size) {
        // 允许 10% 的大小误差
        long minSize = (long) (size * 0.9);
        // Bounds are truncated toward zero and are inclusive in the BETWEEN. For size 1000 this
        // gives 900..1100; for size 5 it gives 4..5 (4.5 → 4, 5.5 → 5). The name must match
        // exactly.
        long maxSize = (long) (size * 1.1);
        // Newest update first, so a caller can take element 0 as the most recently updated match.
        return cbaFileService.lambdaQuery()
                .eq(CbaFile::getName, fileName)
                .between(CbaFile::getSize, minSize, maxSize)
                .eq(CbaFile::getDeleted, 0)
                .orderByDesc(CbaFile::getUpdateTime)
                .list();
    }

    /**
     * 根据路径查询所有文件记录（包括已删除的）
     *
     * @param relativePath 相对路径
     * @return 文件列表（可能包含多条记录）
     */
    public List<CbaFile> findFilesByPath(String relativePath) {
        // Unlike findActiveFilesByPath and isPathExists, this lookup does not normalize its
        // argument. Its callers in this class pass a path already run through getFileSonPath.
        log.debug("【数据库查询】findFilesByPath: relativePath={}", relativePath);
        List<CbaFile> result = cbaFileService.lambdaQuery()
                .eq(CbaFile::getPath, relativePath)
                .list();
        log.debug("【数据库结果】找到 {} 条记录", result.size());
        return result;
    }

    /**
     * 根据路径查询未删除的文件记录
     * 用于查询当前有效的文件记录
     *
     * @param relativePath 相对路径（可以是SDM格式或标准格式）
     * @return 文件列表（通常最多一条）
     */
    public List<CbaFile> findActiveFilesByPath(String relativePath) {
        // 转换路径格式
        String normalizedPath = fileConfig.getFileSonPath(relativePath);
        // The normalized path must equal the stored path exactly, and only rows with deleted 0
        // qualify. More than one row can still come back if duplicates are active.
        return cbaFileService.lambdaQuery()
                .eq(CbaFile::getPath, normalizedPath)
                .eq(CbaFile::getDeleted, 0)
                .list();
    }

    /**
     * 查询目录下所有文件及子目录的文件
     * 用于目录重命名、移动、删除操作
     *
     * @param directoryPath 目录路径（相对路径）
     * @param includeDeleted 是否包含已删除的文件
     * @return 文件列表
     */
    public List<CbaFile> findFilesInDirectory(String directoryPath, boolean includeDeleted) {
        // 转换路径格式
        String normalizedDirPath = fileConfig.getFileSonPath(directoryPath);
        // 确保目录路径以 / 结尾，用于匹配子目录
        if (!normalizedDirPath.endsWith("/")) {
            // Without the slash, "docs" would also match siblings such as "docs2/a.txt". With it,
            // only entries under "docs/" qualify, and a row whose path is exactly "docs" does not
            // match.
            normalizedDirPath = normalizedDirPath + "/";
        }

        // 构建查询条件：以该目录路径开头的路径
        LambdaQueryChainWrapper<CbaFile> query = cbaFileService.lambdaQuery()
                .likeRight(CbaFile::getPath, normalizedDirPath);

        // 根据参数决定是否过滤已删除文件
        if (!includeDeleted) {
            // With includeDeleted false this adds deleted = 0. The directory delete, move and
            // rename methods all pass true so flagged rows are carried along too.
            query.eq(CbaFile::getDeleted, 0);
        }

        // This is a prefix LIKE 'dir/%' match, so files in all nested subdirectories are included.
        // Rows whose path only matched through '_' or '%' in the directory name are dropped here.
        String dirPrefix = normalizedDirPath;
        // The check ignores case over the full prefix length. For prefix "a_b/", a row "a_b/x.txt"
        // is kept while "axb/x.txt", which LIKE accepted through "_", is dropped.
        return query.list().stream()
                .filter(f -> f.getPath().regionMatches(true, 0, dirPrefix, 0, dirPrefix.length()))
                .collect(Collectors.toList());
    }

    /**
     * 查询目录下所有文件及子目录的文件，并按路径分组
     * 用于批量处理时识别重复记录
     *
     * @param directoryPath 目录路径
     * @param includeDeleted 是否包含已删除的文件
     * @return 按路径分组的文件列表
     */
    public Map<String, List<CbaFile>> findFilesInDirectoryGroupByPath(String directoryPath, boolean includeDeleted) {
        List<CbaFile> files = findFilesInDirectory(directoryPath, includeDeleted);
        // Rows are grouped by their exact stored path, so each list holds every record sharing
        // that path. The map's iteration order is unspecified, so directory operations visit paths
        // in no fixed order.
        return files.stream().collect(Collectors.groupingBy(CbaFile::getPath));
    }

    /**
     * 检查路径是否已被占用（未删除的文件）
     *
     * @param relativePath 相对路径
     * @return 是否已存在
     */
    public boolean isPathExists(String relativePath) {
        // Only active rows count, so a path held solely by flagged records is reported as free.
        // Move and rename methods rely on this to decide whether a target is taken.
        String normalizedPath = fileConfig.getFileSonPath(relativePath);
        return cbaFileService.lambdaQuery()
                .eq(CbaFile::getPath, normalizedPath)
                .eq(CbaFile::getDeleted, 0)
                .count() > 0;
    }

    /**
     * 根据ID查询文件
     *
     * @param fileId 文件ID
     * @return 文件对象
     */
    public CbaFile findFileById(String fileId) {
        // MyBatis-Plus getById returns null when no row has the id.
        return cbaFileService.getById(fileId);
    }

    // ========== 创建/插入方法 ==========

    /**
     * 创建文件记录（自动计算MD5）
     *
     * @param file 文件对象
     * @param relativePath 相对路径
     * @param extension 扩展名
     * @param type 文件类型
     * @return 创建的文件记录
     */
    public CbaFile createFile(File file, String relativePath, String extension, String type) {
        // Passes null as knownMd5, so the five-argument overload computes the hash itself.
        return createFile(file, relativePath, extension, type, null);
    }

    /**
     * 创建文件记录（可指定已知的MD5值）
     * <p>
     * 如果已知MD5值，直接使用，避免重复计算
     * </p>
     *
     * @param file 文件对象
     * @param relativePath 相对路径
     * @param extension 扩展名
     * @param type 文件类型
     * @param knownMd5 已知的MD5值（可为null，若为null则当场计算）
     * @return 创建的文件记录
     */
    @Transactional(rollbackFor = Exception.class)
    public CbaFile createFile(File file, String relativePath, String extension, String type, String knownMd5) {
        // No existence check is made. file.length() is 0 for a missing file, so the log shows size
        // 0 rather than failing.
        log.info("【创建文件记录】开始创建: relativePath={}, type={}, size={}", relativePath, type, file.length());

        // 转换路径格式
        String normalizedPath = fileConfig.getFileSonPath(relativePath);

        // 创建基础文件记录
        CbaFile fileInfo = createBaseFileRecord(file, normalizedPath, extension, type);

        // 优先使用已知的MD5值，若无则计算
        String md5 = knownMd5 != null ? knownMd5 : calculateFileMd5(file);
        // A null hash is not fatal: the record is still saved, just without fileMd5.
        if (md5 != null) {
            fileInfo.setFileMd5(md5);
            log.debug("【数据库】文件MD5: {}", md5);
        } else {
            log.warn("【数据库】文件MD5为空，将入库后再补算: {}", relativePath);
        }

        // 根据路径判断是否在回收站
        boolean isInRecycleBin = fileConfig.isRecycle(fileInfo.getPath());
        // Recycle status is judged on the normalized path and overrides the 0 set by
        // createBaseFileRecord. A file created inside the recycle bin therefore enters the table
        // already flagged deleted.
        fileInfo.setDeleted(isInRecycleBin ? 1 : 0);

        // 保存到数据库
        boolean success = cbaFileService.save(fileInfo);
        // The boolean from save is only logged. The same in-memory record is returned whether or
        // not the insert succeeded.
        log.info("【创建结果】保存{}: {}", success ? "成功" : "失败", relativePath);

        return fileInfo;
    }

    /**
     * 批量创建文件记录
     * 在一个事务内完成所有插入
     *
     * @param fileList 文件列表（已包含path和name等信息）
     * @return 创建的文件记录列表
     */
    @Transactional(rollbackFor = Exception.class)
    public List<CbaFile> createFiles(List<CbaFile> fileList) {
        // An empty list is returned as is, with no saveBatch call.
        if (fileList.isEmpty()) {
            return fileList;
        }

        // Unlike createFile, paths are used as the caller set them, not passed through
        // getFileSonPath. Any deleted value the caller set is overwritten by the recycle check.
        for (CbaFile cbaFile : fileList) {
            // 根据路径判断是否在回收站
            boolean isInRecycleBin = fileConfig.isRecycle(cbaFile.getPath());
            if (isInRecycleBin) {
                cbaFile.setDeleted(1);
            } else {
                cbaFile.setDeleted(0);
            }
        }

        // 批量保存
        cbaFileService.saveBatch(fileList);

        log.debug("【数据库】批量创建 {} 条文件记录", fileList.size());
        return fileList;
    }

    // ========== 更新方法 ==========

    /**
     * 更新文件记录
     *
     * @param fileInfo 文件对象
     * @return 是否更新成功
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean updateFile(CbaFile fileInfo) {
        log.debug("【更新文件记录】id={}, path={}", fileInfo.getId(), fileInfo.getPath());
        // updateById matches on the record's id, so the result is false when no row was updated,
        // for example when the id is not in the table.
        boolean result = cbaFileService.updateById(fileInfo);
        
        if (result) {
            log.debug("【数据库】更新文件记录: {}, ID: {}", fileInfo.getPath(), fileInfo.getId());
        }
        log.debug("【更新结果】{}", result ? "成功" : "失败");
        return result;
    }

    /**
     * 批量更新文件记录
     *
     * @param fileList 文件列表
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateFiles(List<CbaFile> fileList) {
        // An empty list returns without touching the database. Each element needs its id for
        // updateBatchById to find its row.
        if (fileList.isEmpty()) {
            return;
        }
        // 使用MyBatis-Plus的updateBatchById进行批量更新
        cbaFileService.updateBatchById(fileList);
        
        log.debug("【数据库】批量更新 {} 条文件记录", fileList.size());
    }

    // ========== 删除方法（标记为deleted）==========

    /**
     * 根据路径标记文件为删除状态（只处理当前活跃的文件记录）
     * <p>注意：如果存在多条记录（重复记录），只标记未删除的记录</p>
     *
     * @param relativePath 相对路径
     * @return 删除结果（包含删除的文件数量和文件对象）
     */
    @Transactional(rollbackFor = Exception.class)
    public FileDeleteResult markFileAsDeleted(String relativePath) {
        // The normalized path is passed on, and findActiveFilesByPath runs getFileSonPath on it
        // once more.
        String normalizedPath = fileConfig.getFileSonPath(relativePath);

        // 查询当前活跃的文件记录（未删除的）
        List<CbaFile> fileList = findActiveFilesByPath(normalizedPath);
        // When no active record exists, a zero-count result is returned and nothing is written to
        // the file log.
        if (fileList.isEmpty()) {
            return FileDeleteResult.empty(relativePath);
        }

        int deletedCount = 0;
        List<CbaFile> deletedFiles = new ArrayList<>();

        // Each active row at the path is flagged and written on its own, so two active duplicates
        // give a count of 2 and two DELETE log entries. The log uses the caller's un-normalized
        // relativePath together with the record's name, size, type and extension.
        for (CbaFile fileInfo : fileList) {
            fileInfo.setDeleted(1);
            fileInfo.setUpdateTime(new Date());
            cbaFileService.updateById(fileInfo);
            deletedCount++;
            deletedFiles.add(fileInfo);

            // 记录删除日志
            cbaFileLogService.logSuccess("DELETE", relativePath, fileInfo.getName(), fileInfo.getSize(), fileInfo.getType(), fileInfo.getExt());
        }

        log.info("【数据库】标记删除文件: {}, 共 {} 条记录", relativePath, deletedCount);

        return new FileDeleteResult(relativePath, deletedCount, deletedFiles);
    }

    /**
     * 批量标记文件为删除状态（只处理当前活跃的文件记录）
     * <p>注意：如果存在多条记录（重复记录），只标记未删除的记录</p>
     *
     * @param relativePaths 相对路径列表
     * @return 删除结果（包含总删除数量和按路径的删除详情）
     */
    @Transactional(rollbackFor = Exception.class)
    public BatchDeleteResult markFilesAsDeleted(List<String> relativePaths) {
        // Each path goes through markFileAsDeleted in turn inside this method's transaction. An
        // exception on any path rolls back the flags already set for earlier ones.
        int totalDeleted = 0;
        Map<String, Integer> pathCountMap = new HashMap<>();

        for (String path : relativePaths) {
            FileDeleteResult result = markFileAsDeleted(path);
            totalDeleted += result.getDeletedCount();
            // Paths with nothing flagged are left out of the map. If a path is listed twice, the
            // second call finds no active row because the first already flagged it in this
            // transaction, so the map keeps the first count.
            if (result.getDeletedCount() > 0) {
                pathCountMap.put(path, result.getDeletedCount());
            }
        }

        return new BatchDeleteResult(totalDeleted, pathCountMap);
    }

    /**
     * 根据目录标记所有文件为删除状态（只处理当前活跃的文件记录）
     * <p>注意：如果存在多条记录（重复记录），只标记未删除的记录</p>
     *
     * @param directoryPath 目录路径
     * @return 删除结果
     */
    @Transactional(rollbackFor = Exception.class)
    public DirectoryDeleteResult markDirectoryFilesAsDeleted(String directoryPath) {
        // 确保目录路径以 / 结尾
        String pathPrefix = directoryPath;
        if (!pathPrefix.endsWith("/")) {
            pathPrefix = pathPrefix + "/";
        }

        // 先查询所有匹配的文件（包含已删除的，用于统计重复记录）
        Map<String, List<CbaFile>> filesByPath = findFilesInDirectoryGroupByPath(directoryPath, true);

        // Flagged rows are fetched too so the duplicate count covers them. A path with one active
        // and two flagged rows adds 2 to totalDuplicates and 1 to totalDeleted.
        if (filesByPath.isEmpty()) {
            return DirectoryDeleteResult.empty(directoryPath);
        }

        int totalDeleted = 0;
        int totalDuplicates = 0;
        List<CbaFile> allDeletedFiles = new ArrayList<>();

        for (Map.Entry<String, List<CbaFile>> entry : filesByPath.entrySet()) {
            String filePath = entry.getKey();
            List<CbaFile> duplicates = entry.getValue();

            // 检查重复记录
            if (duplicates.size() > 1) {
                // This counts extra records per path, not paths: three rows at one path contribute
                // 2.
                totalDuplicates += (duplicates.size() - 1);
                log.warn("【数据库】目录删除: 路径 {} 有 {} 条重复记录", filePath, duplicates.size());
            }
            
            // 标记所有未删除的记录为删除状态
            for (CbaFile file : duplicates) {
                // Only rows with deleted 0 are flagged, written and logged. Rows already flagged
                // count toward duplicates but are not rewritten.
                if (file.getDeleted() == 0) {
                    file.setDeleted(1);
                    file.setUpdateTime(new Date());
                    cbaFileService.updateById(file);
                    totalDeleted++;
                    allDeletedFiles.add(file);

                    // 记录删除日志
                    cbaFileLogService.logSuccess("DELETE", file.getPath(), file.getName(), file.getSize(), file.getType(), file.getExt());
                }
            }
        }

        log.info("【数据库】目录删除完成: {}, 删除 {} 个文件 (包含 {} 条重复记录)", directoryPath, totalDeleted, totalDuplicates);

        return new DirectoryDeleteResult(directoryPath, totalDeleted, totalDuplicates, allDeletedFiles);
    }

    // ========== 移动方法（修改path）==========

    /**
     * 移动文件（修改路径）
     * <p>处理逻辑：</p>
     * <ol>
     *   <li>如果目标路径是回收站，标记为删除（deleted=1）</li>
     *   <li>如果目标路径已存在未删除记录，标记原记录删除而不移动</li>
     *   <li>如果目标路径是新位置，更新原记录路径</li>
     * </ol>
     *
     * @param oldRelativePath 原相对路径
     * @param newRelativePath 新相对路径
     * @param newFileName 新文件名
     * @return 移动结果
     */
    @Transactional(rollbackFor = Exception.class)
    public FileMoveResult moveFile(String oldRelativePath, String newRelativePath, String newFileName) {
        // Both arguments are replaced by their normalized forms, so the logs and the returned
        // FileMoveResult report normalized paths, not the caller's.
        oldRelativePath = fileConfig.getFileSonPath(oldRelativePath);
        newRelativePath = fileConfig.getFileSonPath(newRelativePath);

        // Every row at the old path is handled, including rows already flagged deleted.
        List<CbaFile> fileList = findFilesByPath(oldRelativePath);
        if (fileList.isEmpty()) {
            return FileMoveResult.notFound(oldRelativePath, newRelativePath);
        }

        // 判断目标和源路径是否为回收站
        boolean targetIsRecycleBin = fileConfig.isRecycle(newRelativePath);
        // Recycle membership is decided once for the whole call, from the two paths.
        boolean sourceIsRecycleBin = fileConfig.isRecycle(oldRelativePath);
        int movedCount = 0;
        int skippedCount = 0;
        List<CbaFile> movedFiles = new ArrayList<>();

        // The target check runs again for each record, so it sees earlier iterations' writes. With
        // two rows at the old path and a free target, the first moves; if it ends up active, the
        // second finds the target taken and is flagged instead, giving movedCount 1 and
        // skippedCount 1.
        for (CbaFile fileInfo : fileList) {
            // 处理目标路径冲突：检查目标路径是否已被占用
            boolean targetExists = isPathExists(newRelativePath);
            // When the target is the recycle bin, an existing occupant is ignored and the record
            // still moves. Otherwise the record keeps its old path, is flagged deleted, and is
            // left out of movedFiles.
            if (targetExists && !targetIsRecycleBin) {
                fileInfo.setDeleted(1);
                fileInfo.setUpdateTime(new Date());
                cbaFileService.updateById(fileInfo);
                skippedCount++;
                log.warn("【数据库】移动文件: 目标已存在，标记旧记录删除: {}", oldRelativePath);
            } else {
                // 更新路径和文件名
                fileInfo.setPath(newRelativePath);
                fileInfo.setName(newFileName);
                fileInfo.setUpdateTime(new Date());

                // A move into the recycle bin flags the record, and a move out of it restores it.
                // A move between two ordinary paths keeps the record's current deleted value, and
                // a move within the recycle bin flags it.
                if (targetIsRecycleBin) {
                    // 移动到回收站，标记为删除
                    fileInfo.setDeleted(1);
                    log.info("【数据库】文件移动到回收站，标记删除: {}", newRelativePath);
                } else if (sourceIsRecycleBin) {
                    // 从回收站移出，恢复文件
                    fileInfo.setDeleted(0);
                    log.info("【数据库】文件从回收站移出，恢复文件: {}", newRelativePath);
                }
                cbaFileService.updateById(fileInfo);
                movedCount++;
                movedFiles.add(fileInfo);

                log.debug("【数据库】移动文件: {} -> {}", oldRelativePath, newRelativePath);
            }
        }

        return new FileMoveResult(oldRelativePath, newRelativePath, movedCount, skippedCount, movedFiles);
    }

    /**
     * 移动目录下的所有文件
     * <p>处理逻辑：同一路径下的多条记录一并移动</p>
     *
     * @param oldDirectoryPath 原目录路径
     * @param newDirectoryPath 新目录路径
     * @return 移动结果
     */
    @Transactional(rollbackFor = Exception.class)
    public DirectoryMoveResult moveDirectory(String oldDirectoryPath, String newDirectoryPath) {
        String oldPathPrefix = oldDirectoryPath;
        // Trailing slashes make the prefix swap exact. With old "a/b" and new "c", the prefixes
        // are "a/b/" and "c/", so a stored path "a/b/x/y.txt" becomes "c/x/y.txt".
        if (!oldPathPrefix.endsWith("/")) {
            oldPathPrefix = oldPathPrefix + "/";
        }

        String newPathPrefix = newDirectoryPath;
        if (!newPathPrefix.endsWith("/")) {
            newPathPrefix = newPathPrefix + "/";
        }

        // Recycle checks use the directory paths as passed, without getFileSonPath.
        boolean targetIsRecycleBin = fileConfig.isRecycle(newDirectoryPath);
        boolean sourceIsRecycleBin = fileConfig.isRecycle(oldDirectoryPath);
        
        // 按路径分组：同路径可能有多条记录
        Map<String, List<CbaFile>> filesByPath = findFilesInDirectoryGroupByPath(oldDirectoryPath, true);
        
        // The lookup includes flagged rows, so records already deleted move with their directory.
        // An empty directory returns an empty result with no writes.
        if (filesByPath.isEmpty()) {
            return DirectoryMoveResult.empty(oldDirectoryPath, newDirectoryPath);
        }

        int totalMoved = 0;
        int totalSkipped = 0;
        int totalDuplicates = 0;
        List<FileMoveInfo> moveInfos = new ArrayList<>();

        for (Map.Entry<String, List<CbaFile>> entry : filesByPath.entrySet()) {
            // Each key is a stored path under the old prefix. Only the directory part is swapped,
            // so record names are left unchanged.
            String oldFileRelativePath = entry.getKey();
            List<CbaFile> duplicates = entry.getValue();

            // 计算新路径
            String newFileRelativePath = newPathPrefix + oldFileRelativePath.substring(oldPathPrefix.length());

            // 检查目标路径是否已存在
            boolean targetExists = isPathExists(newFileRelativePath);
            
            // 统计重复记录（同路径多条记录）
            if (duplicates.size() > 1) {
                // Extra rows are counted for reporting. Unlike moveFile, the target check ran once
                // before the loop, so every row of one path gets the same decision and several
                // rows can land on the same new path.
                totalDuplicates += (duplicates.size() - 1);
            }

            // 更新该路径的所有记录
            for (CbaFile file : duplicates) {
                // If the target is occupied outside the recycle bin, the rows keep their old path
                // and are flagged deleted. One FileMoveInfo is added per row, so a path with
                // duplicates appears several times in moveInfos.
                if (targetExists && !targetIsRecycleBin) {
                    // 目标已存在且不是回收站：跳过，标记旧记录删除
                    file.setDeleted(1);
                    file.setUpdateTime(new Date());
                    cbaFileService.updateById(file);
                    totalSkipped++;
                    moveInfos.add(new FileMoveInfo(oldFileRelativePath, newFileRelativePath, false, true));
                } else {
                    // 更新路径
                    file.setPath(newFileRelativePath);
                    file.setUpdateTime(new Date());

                    // 处理回收站逻辑
                    if (targetIsRecycleBin) {
                        // Same rule as moveFile: into the recycle bin flags, out of it restores,
                        // and otherwise the flag is untouched.
                        file.setDeleted(1);
                        log.debug("【数据库】文件移动到回收站: {}", newFileRelativePath);
                    } else if (sourceIsRecycleBin) {
                        file.setDeleted(0);
                        log.debug("【数据库】文件从回收站移出: {}", newFileRelativePath);
                    }

                    cbaFileService.updateById(file);
                    totalMoved++;
                    moveInfos.add(new FileMoveInfo(oldFileRelativePath, newFileRelativePath, true, false));
                }
            }
        }

        log.info("【数据库】目录移动完成: {} -> {}, 移动 {} 个文件, 跳过 {} 个文件 (重复记录: {})",
                oldDirectoryPath, newDirectoryPath, totalMoved, totalSkipped, totalDuplicates);
        
        return new DirectoryMoveResult(oldDirectoryPath, newDirectoryPath, totalMoved, totalSkipped, totalDuplicates, moveInfos);
    }

    // ========== 文件修改方法 ==========

    /**
     * 处理文件修改事件
     * 根据 MD5、大小和修改时间更新文件记录
     *
     * @param file 文件对象
     * @param relativePath 相对路径
     * @param extension 扩展名
     * @param type 文件类型
     * @return 修改结果
     */
    @Transactional(rollbackFor = Exception.class)
    public FileModifyResult handleFileModify(File file, String relativePath, String extension, String type) {
        String normalizedPath = fileConfig.getFileSonPath(relativePath);
        // The result is copied into an ArrayList because it is sorted in place and the list from
        // findFilesByPath is not assumed to be modifiable.
        List<CbaFile> fileList = new ArrayList<>(findFilesByPath(normalizedPath));
        if (fileList.isEmpty()) {
            return FileModifyResult.notFound(relativePath);
        }
        // The sort key is true for flagged rows, and false sorts before true. List.sort is stable,
        // so active rows keep their query order. A null deleted value counts as active.
        fileList.sort(Comparator.comparing((CbaFile f) -> f.getDeleted() != null && f.getDeleted() != 0));

        // findFilesByPath has no ordering and includes deleted records, so active records are
        // sorted first and the record treated as main below is an active one when any exists.
        boolean updated = false;
        boolean contentChanged = false;

        // 使用第一条记录（通常只有一条）
        CbaFile mainFile = fileList.get(0);

        // 重新计算 MD5
        String newMd5 = calculateFileMd5(file);
        // A failed hash (null) never counts as a change by itself. If the size also differs, the
        // entity's MD5 is set to that null below.
        boolean md5Changed = newMd5 != null && !newMd5.equals(mainFile.getFileMd5());
        // The stored Long is compared with the boxed file.length(). A missing file reads as length
        // 0, so it shows up as a size change whenever the stored size is nonzero.
        boolean sizeChanged = !mainFile.getSize().equals(file.length());

        if (md5Changed || sizeChanged) {
            // 文件内容变化，更新大小和 MD5
            String oldMd5 = mainFile.getFileMd5();
            mainFile.setSize(file.length());
            mainFile.setFileMd5(newMd5);
            updated = true;
            contentChanged = true;
            log.info("【数据库】文件内容变化: 旧MD5={}, 新MD5={}", oldMd5, newMd5);
        }

        // 更新修改时间
        Date newModifyTime = FileTimeUtil.getModifyTime(file);
        // A new modify time alone marks the record updated without setting contentChanged. The
        // value from FileTimeUtil is compared with equals.
        if (mainFile.getModifyTime() == null || !mainFile.getModifyTime().equals(newModifyTime)) {
            mainFile.setModifyTime(newModifyTime);
            updated = true;
        }

        // 处理重复记录：正常情况下应该只有一条记录
        // 如果出现多条记录，标记多余的为删除状态
        int duplicateCount = fileList.size() - 1;
        // Every row after the first counts as a duplicate, including rows already flagged deleted.
        List<String> deletedDuplicateIds = new ArrayList<>();
        
        // Duplicates are flagged only when the main record was rewritten. With three rows and an
        // unchanged file, the result reports duplicateCount 2 and an empty id list. With a changed
        // file, rows two and three are flagged and both their ids are returned.
        if (updated) {
            // 更新主记录
            mainFile.setUpdateTime(new Date());
            cbaFileService.updateById(mainFile);
            
            // 标记其他重复记录为删除状态
            if (duplicateCount > 0) {
                log.warn("【数据库】修改文件: 发现 {} 条重复记录，保留最新的一条，其他标记为删除", duplicateCount);
                // Rows that were already flagged are rewritten as well and get a new update time.
                for (int i = 1; i < fileList.size(); i++) {
                    CbaFile dupFile = fileList.get(i);
                    dupFile.setDeleted(1);
                    dupFile.setUpdateTime(new Date());
                    cbaFileService.updateById(dupFile);
                    deletedDuplicateIds.add(dupFile.getId());
                }
            }
        }

        return new FileModifyResult(relativePath, mainFile, updated, contentChanged, duplicateCount, deletedDuplicateIds);
    }

    /**
    * 恢复已删除的文件
    *
    * @param fileInfo 文件信息
    * @param file 文件对象
    * @param relativePath 相对路径
    * @param extension 扩展名
    * @param type 文件类型
    * @return 恢复后的文件信息
    */
    @Transactional(rollbackFor = Exception.class)
    public CbaFile restoreFile(CbaFile fileInfo, File file, String relativePath, String extension, String type) {
        // Only the deleted flag, update time, size, build time and MD5 are refreshed. Path, name,
        // modify time and the extension and type arguments are not applied, and relativePath
        // appears only in the log.
        fileInfo.setDeleted(0);
        fileInfo.setUpdateTime(new Date());
        fileInfo.setSize(file.length());
        fileInfo.setBuildTime(FileTimeUtil.getCreationTime(file));

        // 重新计算 MD5
        String newMd5 = calculateFileMd5(file);
        // If hashing fails, the previous MD5 is kept rather than cleared.
        if (newMd5 != null) {
            fileInfo.setFileMd5(newMd5);
        }

        cbaFileService.updateById(fileInfo);

        log.info("【数据库】恢复文件: {}, ID: {}, MD5: {}", relativePath, fileInfo.getId(), fileInfo.getFileMd5());

        return fileInfo;
    }

    // ========== 工具方法 ==========

    /**
     * 创建基础文件记录
     *
     * @param file 文件对象
     * @param relativePath 相对路径
     * @param extension 扩展名
     * @param type 文件类型
     * @return 文件记录对象
     */
    private CbaFile createBaseFileRecord(File file, String relativePath, String extension, String type) {
        // Every new record starts active, with handle and optimize flags 0 and channel "cba".
        // createFile then resets deleted by recycle status and sets the MD5.
        CbaFile fileInfo = new CbaFile();
        fileInfo.setName(file.getName());
        fileInfo.setPath(relativePath);
        fileInfo.setType(type);
        fileInfo.setSize(file.length());
        fileInfo.setBuildTime(FileTimeUtil.getCreationTime(file));
        fileInfo.setModifyTime(FileTimeUtil.getModifyTime(file));
        fileInfo.setExt(extension);
        fileInfo.setChannel("cba");
        fileInfo.setDeleted(0);
        fileInfo.setHandleFlag(0);
        fileInfo.setOptimizeFlag(0);
        
        return fileInfo;
    }

    /**
     * 获取文件创建时间
     *
     * @param file 文件对象
     * @return 创建时间
     */
    private Date getFileCreationTime(File file) {
        // Reads the creation time from NIO basic attributes. On IOException it falls back to
        // File.lastModified, which is 0 (the epoch) for a missing file.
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
     * 检查文件是否存在物理路径
     *
     * @param filePath 文件完整路径
     * @return 是否存在
     */
    public boolean checkFileExist(String filePath) {
        try {
            // Paths.get throws InvalidPathException for strings the platform cannot parse, and
            // that case is reported as not existing. Files.exists also returns false when
            // existence cannot be determined.
            Path path = Paths.get(filePath);
            return Files.exists(path);
        } catch (InvalidPathException e) {
            log.error("路径非法: {}", filePath, e);
            return false;
        }
    }

    // ========== 文件重命名方法 ==========

    /**
     * 重命名文件记录的路径
     * <p>根据旧路径更新文件记录的 path 字段</p>
     *
     * @param oldPath 旧相对路径
     * @param newPath 新相对路径
     * @return 是否重命名成功
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean renameFile(String oldPath, String newPath) {
        log.info("【数据库】重命名文件: {} -> {}", oldPath, newPath);

        // 转换路径格式
        String normalizedOldPath = fileConfig.getFileSonPath(oldPath);
        String normalizedNewPath = fileConfig.getFileSonPath(newPath);

        // 查询旧路径的所有记录
        List<CbaFile> files = findFilesByPath(normalizedOldPath);
        // Unlike renameDirectory, a missing source returns false. Otherwise every row at the old
        // path is handled, flagged or not.
        if (files.isEmpty()) {
            log.warn("【数据库】重命名失败，源文件不存在: {}", normalizedOldPath);
            return false;
        }

        boolean targetIsRecycleBin = fileConfig.isRecycle(normalizedNewPath);
        boolean sourceIsRecycleBin = fileConfig.isRecycle(normalizedOldPath);

        // 检查目标路径是否已存在
        boolean targetExists = isPathExists(normalizedNewPath);

        // The target check ran once before the loop, so when the target was free every row at the
        // old path moves onto the new path, even several rows. When it was taken outside the
        // recycle bin, the rows keep the old path and are flagged deleted.
        for (CbaFile file : files) {
            if (targetExists && !targetIsRecycleBin) {
                // 目标已存在且不是回收站：标记旧记录删除
                file.setDeleted(1);
                log.warn("【数据库】重命名时目标已存在，标记源记录为删除: {}", normalizedOldPath);
            } else {
                // 更新路径
                file.setPath(normalizedNewPath);

                // 从新路径提取文件名
                String newFileName = extractFileNameFromPath(normalizedNewPath);
                if (newFileName != null) {
                    file.setName(newFileName);
                }

                // 处理回收站逻辑
                if (targetIsRecycleBin) {
                    file.setDeleted(1);
                    log.info("【数据库】文件重命名到回收站，标记删除: {}", normalizedNewPath);
                } else if (sourceIsRecycleBin) {
                    file.setDeleted(0);
                    log.info("【数据库】文件从回收站重命名移出，恢复文件: {}", normalizedNewPath);
                }
            }

            // Every row gets a fresh update time and is written, whichever branch ran.
            file.setUpdateTime(new Date());
            cbaFileService.updateById(file);
        }

        log.info("【数据库】重命名完成: {} -> {}", normalizedOldPath, normalizedNewPath);
        // Returns true once any source row was found, whatever the individual updateById calls
        // returned.
        return true;
    }

    /**
     * 重命名目录下所有文件的路径
     * <p>根据目录旧路径和新路径，更新所有匹配的文件记录</p>
     *
     * @param oldDirectoryPath 旧目录路径
     * @param newDirectoryPath 新目录路径
     * @return 是否重命名成功
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean renameDirectory(String oldDirectoryPath, String newDirectoryPath) {
        log.info("【数据库】重命名目录: {} -> {}", oldDirectoryPath, newDirectoryPath);

        // 确保路径以 / 结尾用于匹配
        String oldPrefix = oldDirectoryPath;
        if (!oldPrefix.endsWith("/")) {
            oldPrefix = oldPrefix + "/";
        }

        String newPrefix = newDirectoryPath;
        if (!newPrefix.endsWith("/")) {
            newPrefix = newPrefix + "/";
        }

        // 查询所有匹配的文件（包括已删除的）
        List<CbaFile> files = findFilesInDirectory(oldDirectoryPath, true);
        // An empty directory counts as success, unlike a missing file in renameFile.
        if (files.isEmpty()) {
            log.info("【数据库】目录下无文件: {}", oldDirectoryPath);
            return true;
        }

        boolean targetIsRecycleBin = fileConfig.isRecycle(newDirectoryPath);
        boolean sourceIsRecycleBin = fileConfig.isRecycle(oldDirectoryPath);
        int updatedCount = 0;

        for (CbaFile file : files) {
            // A row whose path equals the old directory itself takes the new directory path. A row
            // under the old prefix gets the prefix swapped, so "a/b/x.txt" under "a/b" renamed to
            // "a/c" becomes "a/c/x.txt". Anything else is logged and skipped without being written
            // or counted.
            String oldFileRelativePath = file.getPath();
            String newFileRelativePath;

            // 处理目录本身
            if (oldFileRelativePath.equals(oldDirectoryPath)) {
                newFileRelativePath = newDirectoryPath;
            } else if (oldFileRelativePath.startsWith(oldPrefix)) {
                // 替换路径前缀
                newFileRelativePath = newPrefix + oldFileRelativePath.substring(oldPrefix.length());
            } else {
                log.warn("【数据库】路径格式异常: {}", oldFileRelativePath);
                continue;
            }

            // 检查目标路径是否已存在
            boolean targetExists = isPathExists(newFileRelativePath);
            // An occupied target keeps the row at its old path and flags it deleted, and here
            // there is no exception for a recycle-bin target. isPathExists normalizes the new path
            // before checking.
            if (targetExists) {
                file.setDeleted(1);
                log.warn("【数据库】目标已存在，标记为删除: {}", oldFileRelativePath);
            } else {
                file.setPath(newFileRelativePath);

                String newFileName = extractFileNameFromPath(newFileRelativePath);
                if (newFileName != null) {
                    file.setName(newFileName);
                }
            }
            // 处理回收站逻辑
            if (targetIsRecycleBin) {
                // Recycle rules run after the move decision. A recycle-bin target always flags the
                // row, while leaving the recycle bin restores a row only when it actually moved.
                file.setDeleted(1);
                log.info("【数据库】文件重命名到回收站，标记删除: {}", newDirectoryPath);
            } else if (sourceIsRecycleBin && !targetExists) {
                file.setDeleted(0);
                log.info("【数据库】文件从回收站重命名移出，恢复文件: {}", oldDirectoryPath);
            }

            file.setUpdateTime(new Date());
            cbaFileService.updateById(file);
            // Counts every written row, including rows flagged because their target was taken.
            updatedCount++;
        }

        log.info("【数据库】重命名目录完成: {} -> {}, 更新 {} 个文件",
                 oldDirectoryPath, newDirectoryPath, updatedCount);
        return true;
    }

    /**
     * 从文件路径中提取文件名
     *
     * @param path 文件路径
     * @return 文件名
     */
    private String extractFileNameFromPath(String path) {
        // Returns null for null or empty input. Callers then keep the record's existing name.
        if (path == null || path.isEmpty()) {
            return null;
        }
        int lastSlash = path.lastIndexOf('/');
        // The slash must exist and must not be the last character. "a/b/c.txt" gives "c.txt",
        // "c.txt" with no slash is returned whole, and "a/b/" is also returned whole because
        // nothing follows its final slash.
        if (lastSlash >= 0 && lastSlash < path.length() - 1) {
            return path.substring(lastSlash + 1);
        }
        return path;
    }



    // ========== 结果类 ==========

    /**
     * 文件删除结果
     */
    public static class FileDeleteResult {
        /**
         * path is whatever the caller passed to markFileAsDeleted, not the normalized form.
         * deletedFiles holds the in-memory records after flagging.
         */
        private final String path;
        private final int deletedCount;
        private final List<CbaFile> deletedFiles;

        public FileDeleteResult(String path, int deletedCount, List<CbaFile> deletedFiles) {
            this.path = path;
            this.deletedCount = deletedCount;
            this.deletedFiles = deletedFiles;
        }

        /**
         * Collections.emptyList is immutable, so callers must not add to getDeletedFiles on an
         * empty result.
         */
        public static FileDeleteResult empty(String path) {
            return new FileDeleteResult(path, 0, Collections.emptyList());
        }

        /**
         * Derived from the count; there is no separate flag.
         */
        public boolean isDeleted() {
            return deletedCount > 0;
        }

        public String getPath() {
            return path;
        }

        public int getDeletedCount() {
            return deletedCount;
        }

        public List<CbaFile> getDeletedFiles() {
            return deletedFiles;
        }
    }

    /**
     * 批量删除结果
     */
    public static class BatchDeleteResult {
        private final int totalDeleted;
        /**
         * Keys are only the paths where at least one record was flagged.
         */
        private final Map<String, Integer> pathCountMap;

        public BatchDeleteResult(int totalDeleted, Map<String, Integer> pathCountMap) {
            this.totalDeleted = totalDeleted;
            this.pathCountMap = pathCountMap;
        }

        public int getTotalDeleted() {
            return totalDeleted;
        }

        public Map<String, Integer> getPathCountMap() {
            return pathCountMap;
        }
    }

    /**
     * 目录删除结果
     */
    public static class DirectoryDeleteResult {
        private final String directoryPath;
        private final int totalDeleted;
        /**
         * Extra rows beyond the first per path, whether active or already flagged. This figure is
         * separate from totalDeleted.
         */
        private final int duplicateCount;
        private final List<CbaFile> deletedFiles;

        public DirectoryDeleteResult(String directoryPath, int totalDeleted, int duplicateCount, List<CbaFile> deletedFiles) {
            this.directoryPath = directoryPath;
            this.totalDeleted = totalDeleted;
            this.duplicateCount = duplicateCount;
            this.deletedFiles = deletedFiles;
        }

        public static DirectoryDeleteResult empty(String directoryPath) {
            return new DirectoryDeleteResult(directoryPath, 0, 0, Collections.emptyList());
        }

        public String getDirectoryPath() {
            return directoryPath;
        }

        public int getTotalDeleted() {
            return totalDeleted;
        }

        public int getDuplicateCount() {
            return duplicateCount;
        }

        public List<CbaFile> getDeletedFiles() {
            return deletedFiles;
        }
    }

    /**
     * 文件移动结果
     */
    public static class FileMoveResult {
        private final String oldPath;
        private final String newPath;
        /**
         * For moveFile, movedCount plus skippedCount equals the number of rows found at the old
         * path. movedFiles holds only the moved rows.
         */
        private final int movedCount;
        private final int skippedCount;
        private final List<CbaFile> movedFiles;

        public FileMoveResult(String oldPath, String newPath, int movedCount, int skippedCount, List<CbaFile> movedFiles) {
            this.oldPath = oldPath;
            this.newPath = newPath;
            this.movedCount = movedCount;
            this.skippedCount = skippedCount;
            this.movedFiles = movedFiles;
        }

        /**
         * Zero counts and an immutable empty list, so isMoved reports false.
         */
        public static FileMoveResult notFound(String oldPath, String newPath) {
            return new FileMoveResult(oldPath, newPath, 0, 0, Collections.emptyList());
        }

        public boolean isMoved() {
            return movedCount > 0;
        }

        public String getOldPath() {
            return oldPath;
        }

        public String getNewPath() {
            return newPath;
        }

        public int getMovedCount() {
            return movedCount;
        }

        public int getSkippedCount() {
            return skippedCount;
        }

        public List<CbaFile> getMovedFiles() {
            return movedFiles;
        }
    }

    /**
     * 目录移动结果
     */
    public static class DirectoryMoveResult {
        private final String oldDirectoryPath;
        private final String newDirectoryPath;
        /**
         * For moveDirectory, movedCount plus skippedCount equals the number of rows found, and
         * moveInfos has exactly one entry per row.
         */
        private final int movedCount;
        private final int skippedCount;
        private final int duplicateCount;
        private final List<FileMoveInfo> moveInfos;

        public DirectoryMoveResult(String oldDirectoryPath, String newDirectoryPath, int movedCount, int skippedCount, int duplicateCount, List<FileMoveInfo> moveInfos) {
            this.oldDirectoryPath = oldDirectoryPath;
            this.newDirectoryPath = newDirectoryPath;
            this.movedCount = movedCount;
            this.skippedCount = skippedCount;
            this.duplicateCount = duplicateCount;
            this.moveInfos = moveInfos;
        }

        public static DirectoryMoveResult empty(String oldPath, String newPath) {
            return new DirectoryMoveResult(oldPath, newPath, 0, 0, 0, Collections.emptyList());
        }

        public String getOldDirectoryPath() {
            return oldDirectoryPath;
        }

        public String getNewDirectoryPath() {
            return newDirectoryPath;
        }

        public int getMovedCount() {
            return movedCount;
        }

        public int getSkippedCount() {
            return skippedCount;
        }

        public int getDuplicateCount() {
            return duplicateCount;
        }

        public List<FileMoveInfo> getMoveInfos() {
            return moveInfos;
        }
    }

    /**
     * 单个文件移动信息
     */
    public static class FileMoveInfo {
        private final String oldPath;
        private final String newPath;
        /**
         * As built by moveDirectory, moved and skipped always hold opposite values.
         */
        private final boolean moved;
        private final boolean skipped;

        public FileMoveInfo(String oldPath, String newPath, boolean moved, boolean skipped) {
            this.oldPath = oldPath;
            this.newPath = newPath;
            this.moved = moved;
            this.skipped = skipped;
        }

        public String getOldPath() {
            return oldPath;
        }

        public String getNewPath() {
            return newPath;
        }

        public boolean isMoved() {
            return moved;
        }

        public boolean isSkipped() {
            return skipped;
        }
    }

    /**
     * 文件修改结果
     */
    public static class FileModifyResult {
        private final String path;
        /**
         * The main record after any changes, or null only for a notFound result, which is what
         * isFound checks.
         */
        private final CbaFile file;
        private final boolean updated;
        private final boolean contentChanged;
        private final int duplicateCount;  // 重复记录数量（正常情况下应为0）
        private final List<String> deletedDuplicateIds;  // 被标记为删除的重复记录ID列表

        public FileModifyResult(String path, CbaFile file, boolean updated, boolean contentChanged, int duplicateCount, List<String> deletedDuplicateIds) {
            this.path = path;
            this.file = file;
            this.updated = updated;
            this.contentChanged = contentChanged;
            this.duplicateCount = duplicateCount;
            this.deletedDuplicateIds = deletedDuplicateIds;
        }

        public static FileModifyResult notFound(String path) {
            return new FileModifyResult(path, null, false, false, 0, Collections.emptyList());
        }

        public boolean isFound() {
            return file != null;
        }

        public boolean isUpdated() {
            return updated;
        }

        public boolean isContentChanged() {
            return contentChanged;
        }

        public String getPath() {
            return path;
        }

        public CbaFile getFile() {
            return file;
        }

        public int getDuplicateCount() {
            return duplicateCount;
        }

        public List<String> getDeletedDuplicateIds() {
            return deletedDuplicateIds;
        }
    }

    /**
     * 异步批量标记删除
     * 使用 IN 条件一次性批量更新
     *
     * @param fileIds 待标记删除的文件ID列表
     */
    @Async
    public void asyncMarkFilesAsDeleted(List<String> fileIds) {
        // A null or empty list returns without touching the database.
        if (fileIds == null || fileIds.isEmpty()) {
            return;
        }
        // Under @Async, when async execution is enabled and the call goes through the bean proxy,
        // the body runs on a Spring task executor and the caller returns at once. Exceptions are
        // caught and logged here, so a failure never reaches the caller. A single UPDATE sets
        // deleted 1 and the update time for all ids in the IN list, with no per-row file log.
        try {
            log.info("开始异步标记删除缺失文件，数量: {}", fileIds.size());
            long startTime = System.currentTimeMillis();

            // 使用 IN 批量更新
            boolean success = cbaFileService.lambdaUpdate()
                    .in(CbaFile::getId, fileIds)
                    .set(CbaFile::getDeleted, 1)
                    .set(CbaFile::getUpdateTime, new Date())
                    .update();

            long cost = System.currentTimeMillis() - startTime;
            // success is the boolean from update. Ids with no matching row are not reported
            // separately.
            log.info("异步标记删除完成，数量: {}, 耗时: {}ms, 结果: {}", fileIds.size(), cost, success);
        } catch (Exception e) {
            log.error("异步标记删除失败，文件ID列表: {}", fileIds, e);
        }
    }
}

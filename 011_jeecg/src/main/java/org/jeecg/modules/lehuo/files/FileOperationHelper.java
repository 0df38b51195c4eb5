/*
 * Wraps file system operations on paths under a configured storage root: copy, move, rename,
 * delete, create directories, and move folders to a recycle location. FileConfig converts between
 * relative and full paths in both directions. Most public methods form a ladder: an entity
 * overload calls a relative-path overload, which calls a full-path method that does the work. Each
 * operation that changes the disk registers the affected relative paths with FileEventHandler
 * before acting and removes them in a finally block, so every exit pairs registration with
 * removal. Most failures are logged and returned as false rather than thrown. Folder operations
 * also ask ICbaFileService for stored files under the folder so their paths are registered too,
 * and BatchOperationContext lets a caller hold one set of registrations across several calls.
 */
package org.jeecg.modules.lehuo.files;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 文件操作统一工具类
 * 执行文件操作时会暂时将相关路径加入文件事件处理器的跳过列表，操作结束后移除
 */
@Component
public class FileOperationHelper {

    private static final Logger log = LoggerFactory.getLogger(FileOperationHelper.class);

    /**
     * Converts between relative and full paths and supplies the recycle folder name.
     */
    @Autowired
    private FileConfig fileConfig;

    @Autowired
    @Lazy
    private FileEventHandler fileEventHandler;

    /**
     * Used only by the folder operations, to list stored files under a folder.
     */
    @Autowired
    private ICbaFileService cbaFileService;

    // ============ 文件复制方法 ============

    /**
     * 复制文件（路径相对路径，会自动转换为绝对路径）
     *
     * @param sourceFile     源文件对象
     * @param targetRelPath  目标相对路径
     * @return 是否成功
     */
    public boolean copyFile(CbaFile sourceFile, String targetRelPath) {
        // Rejects an empty target here, although the string overload accepts one. The entity's
        // stored path becomes the source relative path.
        if (sourceFile == null || targetRelPath == null || targetRelPath.isEmpty()) {
            log.error("复制文件失败：参数无效");
            return false;
        }

        String sourcePath = sourceFile.getPath();
        return copyFile(sourcePath, targetRelPath);
    }

    /**
     * 复制文件（路径相对路径，会自动转换为绝对路径）
     *
     * @param sourceRelPath  源相对路径
     * @param targetRelPath  目标相对路径
     * @return 是否成功
     */
    public boolean copyFile(String sourceRelPath, String targetRelPath) {
        if (sourceRelPath == null || targetRelPath == null) {
            log.error("复制文件失败：路径参数无效");
            return false;
        }

        // Both ends resolve against the storage root. The copy and the skip-path bookkeeping
        // happen in copyFileByFullPath.
        String fullSourcePath = fileConfig.getFileFullPath(sourceRelPath);
        String fullTargetPath = fileConfig.getFileFullPath(targetRelPath);

        return copyFileByFullPath(fullSourcePath, fullTargetPath);
    }

    /**
     * 复制文件（使用完整绝对路径）
     *
     * @param fullSourcePath  完整源文件路径
     * @param fullTargetPath  完整目标文件路径
     * @return 是否成功
     */
    public boolean copyFileByFullPath(String fullSourcePath, String fullTargetPath) {
        // Skip entries are keyed by relative path, so full paths are mapped back with
        // getFileSonPath. A path that maps to null is not registered, but the copy still goes
        // ahead.
        try {
            // 准备跳过的路径列表（转换完整路径为相对路径用于跳过列表）
            String relativeSourcePath = fileConfig.getFileSonPath(fullSourcePath);
            String relativeTargetPath = fileConfig.getFileSonPath(fullTargetPath);
            List<String> skipPaths = new java.util.ArrayList<>();
            if (relativeSourcePath != null) {
                skipPaths.add(relativeSourcePath);
            }
            if (relativeTargetPath != null) {
                skipPaths.add(relativeTargetPath);
            }

            // 添加跳过路径
            fileEventHandler.addSkipPaths(skipPaths);

            // 确保目标目录存在
            Path targetDir = Paths.get(fullTargetPath).getParent();
            // Missing parent folders are created first because Files.copy does not create them and
            // would throw NoSuchFileException.
            if (targetDir != null && !Files.exists(targetDir)) {
                Files.createDirectories(targetDir);
            }

            // 复制文件
            Path source = Paths.get(fullSourcePath);
            Path target = Paths.get(fullTargetPath);
            // REPLACE_EXISTING overwrites a file already at the target, and COPY_ATTRIBUTES
            // carries over attributes such as the last-modified time. A missing source throws, and
            // the catch returns false.
            Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING);

            log.info("复制文件成功: {} -> {}", fullSourcePath, fullTargetPath);
            return true;

        } catch (Exception e) {
            log.error("复制文件失败: {} -> {}", fullSourcePath, fullTargetPath, e);
            return false;
        } finally {
            // 移除跳过路径
            String relativeSourcePath = fileConfig.getFileSonPath(fullSourcePath);
            String relativeTargetPath = fileConfig.getFileSonPath(fullTargetPath);
            List<String> skipPaths = new java.util.ArrayList<>();
            if (relativeSourcePath != null) {
                skipPaths.add(relativeSourcePath);
            }
            if (relativeTargetPath != null) {
                skipPaths.add(relativeTargetPath);
            }
            fileEventHandler.removeSkipPaths(skipPaths);
        }
    }

    // ============ 文件移动方法 ============

    /**
     * 移动文件（路径相对路径，会自动转换为绝对路径）
     *
     * @param sourceFile     源文件对象
     * @param targetRelPath  目标相对路径
     * @return 是否成功
     */
    public boolean moveFile(CbaFile sourceFile, String targetRelPath) {
        // Same entity-to-relative-path delegation as copyFile, with the same empty-target check.
        if (sourceFile == null || targetRelPath == null || targetRelPath.isEmpty()) {
            log.error("移动文件失败：参数无效");
            return false;
        }

        return moveFile(sourceFile.getPath(), targetRelPath);
    }

    /**
     * 移动文件（路径相对路径，会自动转换为绝对路径）
     *
     * @param sourceRelPath  源相对路径
     * @param targetRelPath  目标相对路径
     * @return 是否成功
     */
    public boolean moveFile(String sourceRelPath, String targetRelPath) {
        if (sourceRelPath == null || targetRelPath == null) {
            log.error("移动文件失败：路径参数无效");
            return false;
        }

        // Resolves both ends and leaves the work, including skip registration, to
        // moveFileByFullPath.
        String fullSourcePath = fileConfig.getFileFullPath(sourceRelPath);
        String fullTargetPath = fileConfig.getFileFullPath(targetRelPath);

        return moveFileByFullPath(fullSourcePath, fullTargetPath);
    }

    /**
     * 移动文件（使用完整绝对路径）
     *
     * @param fullSourcePath  完整源文件路径
     * @param fullTargetPath  完整目标文件路径
     * @return 是否成功
     */
    public boolean moveFileByFullPath(String fullSourcePath, String fullTargetPath) {
        // Mirrors copyFileByFullPath step for step: register relative paths, create the target's
        // parent, act, then remove the registration in finally.
        try {
            // 准备跳过的路径列表（转换完整路径为相对路径用于跳过列表）
            String relativeSourcePath = fileConfig.getFileSonPath(fullSourcePath);
            String relativeTargetPath = fileConfig.getFileSonPath(fullTargetPath);
            List<String> skipPaths = new java.util.ArrayList<>();
            if (relativeSourcePath != null) {
                skipPaths.add(relativeSourcePath);
            }
            if (relativeTargetPath != null) {
                skipPaths.add(relativeTargetPath);
            }

            // 添加跳过路径
            fileEventHandler.addSkipPaths(skipPaths);

            // 确保目标目录存在
            Path targetDir = Paths.get(fullTargetPath).getParent();
            if (targetDir != null && !Files.exists(targetDir)) {
                Files.createDirectories(targetDir);
            }

            // 移动文件
            Path source = Paths.get(fullSourcePath);
            Path target = Paths.get(fullTargetPath);
            // Unlike renameFileByFullPath, an existing target is overwritten here. No ATOMIC_MOVE
            // is requested, so a move between file stores may be carried out as copy-then-delete.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);

            log.info("移动文件成功: {} -> {}", fullSourcePath, fullTargetPath);
            return true;

        } catch (Exception e) {
            log.error("移动文件失败: {} -> {}", fullSourcePath, fullTargetPath, e);
            return false;
        } finally {
            // 移除跳过路径
            String relativeSourcePath = fileConfig.getFileSonPath(fullSourcePath);
            String relativeTargetPath = fileConfig.getFileSonPath(fullTargetPath);
            List<String> skipPaths = new java.util.ArrayList<>();
            if (relativeSourcePath != null) {
                skipPaths.add(relativeSourcePath);
            }
            if (relativeTargetPath != null) {
                skipPaths.add(relativeTargetPath);
            }
            fileEventHandler.removeSkipPaths(skipPaths);
        }
    }

    /**
     * 批量移动文件（路径相对路径，会自动转换为绝对路径）
     * 整个批量操作期间所有源路径和目标路径都在跳过列表中
     *
     * @param fileList       文件列表
     * @param targetRelPathGetter 获取目标相对路径的函数
     * @return 成功移动的文件数量
     */
    public int moveFiles(List<CbaFile> fileList, java.util.function.Function<CbaFile, String> targetRelPathGetter) {
        // Returns how many files were moved. Null or empty input returns 0 without touching the
        // event handler.
        if (fileList == null || fileList.isEmpty()) {
            return 0;
        }

        // 准备所有跳过路径（相对路径）
        List<String> allSkipPaths = new java.util.ArrayList<>();
        // Every source and target in the batch is registered before the first move, so paths stay
        // listed for the whole loop, not just for each file's own move.
        for (CbaFile file : fileList) {
            String sourceRelPath = file.getPath();
            // targetRelPathGetter is called twice per file, here and in the move loop, so it
            // should return the same value both times. A null target is left out of the
            // registration.
            String targetRelPath = targetRelPathGetter.apply(file);
            if (sourceRelPath != null) {
                allSkipPaths.add(sourceRelPath);
            }
            if (targetRelPath != null) {
                allSkipPaths.add(targetRelPath);
            }
        }

        // 批量添加跳过路径
        fileEventHandler.addSkipPaths(allSkipPaths);

        int successCount = 0;
        try {
            for (CbaFile file : fileList) {
                String targetRelPath = targetRelPathGetter.apply(file);
                // Entries with a null or empty target are skipped and not counted. Each moveFile
                // call also registers and removes its own pair around its single move. Example:
                // three files, one with an empty target and one whose move fails, return 1.
                if (targetRelPath != null && !targetRelPath.isEmpty()) {
                    if (moveFile(file.getPath(), targetRelPath)) {
                        successCount++;
                    }
                }
            }
        } finally {
            // 批量移除跳过路径
            fileEventHandler.removeSkipPaths(allSkipPaths);
        }

        return successCount;
    }

    // ============ 文件重命名方法 ============

    /**
     * 重命名文件（通过移动实现）
     *
     * @param file           文件对象
     * @param newFileName    新文件名
     * @param targetDirRelPath 目标相对路径（为空时使用原目录加新文件名）
     * @return 是否成功
     */
    public boolean renameFile(CbaFile file, String newFileName, String targetDirRelPath) {
        // newFileName is required even when it is ignored because targetDirRelPath is given.
        if (file == null || newFileName == null || newFileName.isEmpty()) {
            log.error("重命名文件失败：参数无效");
            return false;
        }

        // 计算新路径
        String newPath = targetDirRelPath;
        // A non-empty targetDirRelPath is used as the whole new relative path, not joined with
        // newFileName. Otherwise the new name replaces the last segment of the old path.
        if (newPath == null || newPath.isEmpty()) {
            String oldPath = file.getPath();
            int lastSlash = oldPath.lastIndexOf('/');
            // Example: "docs/a/old.txt" has its last slash at index 6, giving parent "docs/a/" and
            // new path "docs/a/new.txt". A slash at index 0, or no slash at all (-1), yields an
            // empty parent, so "/old.txt" becomes just "new.txt".
            String parentPath = lastSlash > 0 ? oldPath.substring(0, lastSlash + 1) : "";
            newPath = parentPath + newFileName;
        }

        // Goes through moveFile, so an existing file at the new path is replaced.
        return moveFile(file.getPath(), newPath);
    }

    // ============ 文件删除方法 ============

    /**
     * 删除文件
     *
     * @param file        文件对象
     * @return 是否成功
     */
    public boolean deleteFile(CbaFile file) {
        // A null entity returns false without logging.
        if (file == null) {
            return false;
        }
        return deleteFile(file.getPath());
    }

    /**
     * 删除文件（路径相对路径，会自动转换为绝对路径）
     *
     * @param relPath     相对路径
     * @return 是否成功
     */
    public boolean deleteFile(String relPath) {
        // A null or empty relative path returns false before anything is registered.
        if (relPath == null || relPath.isEmpty()) {
            return false;
        }

        String fullPath = fileConfig.getFileFullPath(relPath);

        try {
            // 添加跳过路径
            fileEventHandler.addSkipPaths(relPath);

            File file = new File(fullPath);
            // A path that is already gone counts as success. The return still passes through
            // finally, so the skip entry is removed.
            if (!file.exists()) {
                return true;  // 文件已不存在
            }

            // File.delete returns false instead of throwing when deletion fails, for instance on a
            // non-empty directory. That false is returned without a log line.
            boolean deleted = file.delete();
            if (deleted) {
                log.info("删除文件成功: {}", fullPath);
            }
            return deleted;

        } catch (Exception e) {
            log.error("删除文件失败: {}", fullPath, e);
            return false;
        } finally {
            // 移除跳过路径
            fileEventHandler.removeSkipPaths(relPath);
        }
    }

    // ============ 文件夹操作方法 ============

    /**
     * 创建目录
     *
     * @param path        目录相对路径
     * @return 是否成功
     */
    public boolean createDirectory(String path) {
        // Same null/empty guard as deleteFile, checked before anything is registered.
        if (path == null || path.isEmpty()) {
            return false;
        }

        // 转换为绝对路径
        String fullPath = fileConfig.getFileFullPath(path);

        try {
            // 添加跳过路径（相对路径）
            fileEventHandler.addSkipPaths(path);

            Path dir = Paths.get(fullPath);
            // Files.exists is also true when a regular file occupies the path; then true is
            // returned without creating anything. createDirectories builds every missing ancestor.
            if (!Files.exists(dir)) {
                Files.createDirectories(dir);
                log.info("创建目录成功: {}", fullPath);
            }
            return true;

        } catch (Exception e) {
            log.error("创建目录失败: {}", fullPath, e);
            return false;
        } finally {
            // 移除跳过路径
            fileEventHandler.removeSkipPaths(path);
        }
    }

    /**
     * 检查文件是否存在
     *
     * @param path        文件相对路径
     * @return 是否存在
     */
    public boolean fileExists(String path) {
        // Read-only checks like this one register no skip path. Returns true only for a regular
        // file, not for a directory.
        if (path == null || path.isEmpty()) {
            return false;
        }

        // 转换为绝对路径
        String fullPath = fileConfig.getFileFullPath(path);
        File file = new File(fullPath);
        return file.exists() && file.isFile();
    }

    /**
     * 检查目录是否存在
     *
     * @param path        目录相对路径
     * @return 是否存在
     */
    public boolean directoryExists(String path) {
        // Counterpart of fileExists that returns true only for a directory.
        if (path == null || path.isEmpty()) {
            return false;
        }

        // 转换为绝对路径
        String fullPath = fileConfig.getFileFullPath(path);
        File dir = new File(fullPath);
        return dir.exists() && dir.isDirectory();
    }

    /**
     * 获取相对路径对应的完整绝对路径
     *
     * @param relPath     相对路径
     * @return 完整绝对路径
     */
    public String getFullPath(String relPath) {
        // Pure delegation with no null handling of its own.
        return fileConfig.getFileFullPath(relPath);
    }

    // ============ 批量操作方法 ============

    /**
     * 批量操作上下文
     * 使用方式：
     * <pre>
     * try (BatchOperationContext ctx = fileOperationHelper.createBatchContext()) {
     *     // 添加需要跳过的路径
     *     ctx.addSkipPath("folder1/a.txt");
     *     ctx.addSkipPath("folder1/b.txt");
     *     ctx.start();
     *
     *     // 执行操作...
     * }
     * // 自动清理跳过路径
     * </pre>
     */
    public static class BatchOperationContext implements AutoCloseable {
        /**
         * The helper's own handler when built through createBatchContext.
         */
        private final FileEventHandler eventHandler;
        /**
         * Keeps every path ever added; nothing is removed from it during the context's life.
         */
        private final List<String> skipPaths;
        /**
         * Set only after a non-empty removal, so a second close does nothing. With an empty list
         * it never changes, and close does nothing anyway.
         */
        private boolean closed = false;

        public BatchOperationContext(FileEventHandler eventHandler) {
            this.eventHandler = eventHandler;
            this.skipPaths = new java.util.ArrayList<>();
        }

        /**
         * 添加单个跳过路径
         */
        public void addSkipPath(String path) {
            // Null and empty paths are dropped here, whereas addSkipPaths adds a list's entries
            // unfiltered.
            if (path != null && !path.isEmpty()) {
                skipPaths.add(path);
            }
        }

        /**
         * 批量添加跳过路径
         */
        public void addSkipPaths(List<String> paths) {
            if (paths != null) {
                skipPaths.addAll(paths);
            }
        }

        /**
         * 开始批量操作（添加跳过路径）
         */
        public void start() {
            // Registers the paths collected so far. Paths added after start are not registered,
            // but close still removes them. Calling start twice passes the list to the handler
            // twice.
            if (!skipPaths.isEmpty()) {
                eventHandler.addSkipPaths(skipPaths);
            }
        }

        @Override
        public void close() {
            // Removes the full list even if start was never called.
            if (!closed && !skipPaths.isEmpty()) {
                eventHandler.removeSkipPaths(skipPaths);
                closed = true;
            }
        }
    }

    /**
     * 创建批量操作上下文
     *
     * @return BatchOperationContext 实例
     */
    public BatchOperationContext createBatchContext() {
        // Each call returns a fresh context with an empty list. The caller must call start and
        // later close it, typically with try-with-resources.
        return new BatchOperationContext(fileEventHandler);
    }

    /**
     * 重命名文件（使用完整绝对路径）
     *
     * @param fullOldPath 原文件完整绝对路径
     * @param fullNewPath 新文件完整绝对路径
     * @return 是否成功
     */
    public boolean renameFileByFullPath(String fullOldPath, String fullNewPath) {
        // Declared outside try so the finally block can remove exactly what was computed, even if
        // a later step throws.
        String relativeOldPath = null;
        String relativeNewPath = null;
        try {
            // 获取相对路径用于skipPaths
            relativeOldPath = fileConfig.getFileSonPath(fullOldPath);
            relativeNewPath = fileConfig.getFileSonPath(fullNewPath);

            // 准备跳过路径
            List<String> skipPaths = new java.util.ArrayList<>();
            if (relativeOldPath != null) {
                skipPaths.add(relativeOldPath);
            }
            if (relativeNewPath != null) {
                skipPaths.add(relativeNewPath);
            }

            // 添加跳过路径
            fileEventHandler.addSkipPaths(skipPaths);

            // 取消原文件路径的延迟删除操作
            if (relativeOldPath != null) {
                // Runs after registration and before any disk change, and only for the old
                // relative path.
                fileEventHandler.cancelPendingDelete(relativeOldPath);
            }

            // ATOMIC_MOVE below throws AtomicMoveNotSupportedException when the move cannot be
            // atomic, for example between file stores. The catch turns that into false.
            Path oldPath = Paths.get(fullOldPath);
            Path newPath = Paths.get(fullNewPath);

            // 确保目标目录存在
            Path parentDir = newPath.getParent();
            // The parent is created before the existence checks below, so it can remain even when
            // the method then returns false.
            if (parentDir != null && !Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }

            // 源文件不存在时返回false
            if (!Files.exists(oldPath)) {
                log.error("源文件不存在: {}", fullOldPath);
                return false;
            }

            // 目标文件已存在时返回false
            if (Files.exists(newPath)) {
                // An existing target makes this return false rather than overwrite, unlike
                // moveFileByFullPath.
                log.error("目标文件已存在: {}", fullNewPath);
                return false;
            }

            // 执行重命名（原子操作）
            Files.move(oldPath, newPath, java.nio.file.StandardCopyOption.ATOMIC_MOVE);

            log.info("重命名文件成功: {} -> {}", fullOldPath, fullNewPath);
            return true;

        } catch (Exception e) {
            log.error("重命名文件失败: {} -> {}", fullOldPath, fullNewPath, e);
            return false;
        } finally {
            // 移除跳过路径
            List<String> skipPaths = new java.util.ArrayList<>();
            if (relativeOldPath != null) {
                skipPaths.add(relativeOldPath);
            }
            if (relativeNewPath != null) {
                skipPaths.add(relativeNewPath);
            }
            fileEventHandler.removeSkipPaths(skipPaths);
        }
    }

    // ============ 文件夹操作方法 ============

    /**
     * 重命名文件夹（文件系统）
     *
     * @param oldFolderRelPath 原文件夹相对路径
     * @param newFolderRelPath 新文件夹相对路径
     * @return 是否成功
     */
    @org.springframework.transaction.annotation.Transactional(rollbackFor = Exception.class)
    public boolean renameFolder(String oldFolderRelPath, String newFolderRelPath) {
        // Empty strings pass this guard, unlike in deleteFolderToRecycle, and are resolved like
        // any other path.
        if (oldFolderRelPath == null || newFolderRelPath == null) {
            log.error("重命名文件夹失败：路径参数无效");
            return false;
        }

        // 转换为完整绝对路径
        String fullOldPath = fileConfig.getFileFullPath(oldFolderRelPath);
        String fullNewPath = fileConfig.getFileFullPath(newFolderRelPath);

        // The call stays inside this object, so with Spring's proxy-based transactions only this
        // method's @Transactional applies to it.
        return renameFolderByFullPath(fullOldPath, fullNewPath);
    }

    /**
     * 重命名文件夹（使用完整绝对路径）
     *
     * @param fullOldPath 原文件夹完整绝对路径
     * @param fullNewPath 新文件夹完整绝对路径
     * @return 是否成功
     */
    @org.springframework.transaction.annotation.Transactional(rollbackFor = Exception.class)
    public boolean renameFolderByFullPath(String fullOldPath, String fullNewPath) {
        // The try block's skipPaths list is out of scope in finally, so childSkipPaths carries the
        // stored child paths there for removal too.
        String relativeOldPath = null;
        String relativeNewPath = null;
        List<String> childSkipPaths = new java.util.ArrayList<>();
        try {
            // 获取相对路径用于skipPaths
            relativeOldPath = fileConfig.getFileSonPath(fullOldPath);
            relativeNewPath = fileConfig.getFileSonPath(fullNewPath);

            // 准备跳过路径
            List<String> skipPaths = new java.util.ArrayList<>();
            if (relativeOldPath != null) {
                skipPaths.add(relativeOldPath);

                // 查询文件夹及其所有子文件的路径
                List<CbaFile> filesInFolder = cbaFileService.findFilesInDirectory(relativeOldPath, true);
                // Runs only when the old folder maps to a relative path. Stored child paths join
                // the folder on the skip list. Only their old locations are registered, not the
                // paths they get under the new folder.
                for (CbaFile file : filesInFolder) {
                    if (file.getPath() != null) {
                        skipPaths.add(file.getPath());
                        childSkipPaths.add(file.getPath());
                    }
                }
            }
            if (relativeNewPath != null) {
                skipPaths.add(relativeNewPath);
            }

            // 添加跳过路径
            fileEventHandler.addSkipPaths(skipPaths);

            // 确保目标父目录存在
            Path parentDir = Paths.get(fullNewPath).getParent();
            // Only the new folder's parent is created. The folder itself must not exist yet, as
            // checked below.
            if (parentDir != null && !Files.exists(parentDir)) {
                Files.createDirectories(parentDir);
            }

            // 如果原路径不存在，返回false
            java.io.File oldDir = new java.io.File(fullOldPath);
            // As in renameFileByFullPath, the parent may already have been created when false is
            // returned here.
            if (!oldDir.exists() || !oldDir.isDirectory()) {
                log.error("源文件夹不存在或不是目录: {}", fullOldPath);
                return false;
            }

            // 如果目标文件夹已存在，返回false
            java.io.File newDir = new java.io.File(fullNewPath);
            // An existing target makes the method return false; nothing is merged or overwritten.
            if (newDir.exists()) {
                log.error("目标文件夹已存在: {}", fullNewPath);
                return false;
            }

            // 执行重命名
            boolean moved = oldDir.renameTo(newDir);

            // File.renameTo reports failure only as false, with no cause. Files.move is then
            // tried, and its IOException is logged and becomes false.
            if (!moved) {
                // renameTo 可能失败，尝试使用 Files.move
                try {
                    // No REPLACE_EXISTING or ATOMIC_MOVE is passed. A non-empty directory that
                    // cannot be renamed in place, such as one on another file store, makes this
                    // throw.
                    Files.move(Paths.get(fullOldPath), Paths.get(fullNewPath));
                    moved = true;
                } catch (java.io.IOException e) {
                    log.error("移动文件夹失败", e);
                }
            }

            if (moved) {
                log.info("重命名文件夹成功: {} -> {}", fullOldPath, fullNewPath);
                return true;
            } else {
                log.error("重命名文件夹失败: {} -> {}", fullOldPath, fullNewPath);
                return false;
            }

        } catch (Exception e) {
            log.error("重命名文件夹失败: {} -> {}", fullOldPath, fullNewPath, e);
            return false;
        } finally {
            // 移除跳过路径
            List<String> skipPaths = new java.util.ArrayList<>();
            skipPaths.addAll(childSkipPaths);
            if (relativeOldPath != null) {
                skipPaths.add(relativeOldPath);
            }
            if (relativeNewPath != null) {
                skipPaths.add(relativeNewPath);
            }
            fileEventHandler.removeSkipPaths(skipPaths);
        }
    }

    /**
     * 删除文件夹到回收站（文件系统）
     * 物理移动到 父目录/回收站目录名/文件夹名
     *
     * @param folderRelPath 要删除的文件夹相对路径
     * @return 是否成功
     */
    @org.springframework.transaction.annotation.Transactional(rollbackFor = Exception.class)
    public boolean deleteFolderToRecycle(String folderRelPath) {
        // Unlike renameFolder, an empty path is rejected as well.
        if (folderRelPath == null || folderRelPath.isEmpty()) {
            log.error("删除文件夹失败：路径参数无效");
            return false;
        }

        // 转换为完整绝对路径
        String fullFolderPath = fileConfig.getFileFullPath(folderRelPath);

        // 生成回收站路径：父目录/回收站目录名/文件夹名
        String recycleName = fileConfig.getRecycleName();
        // Splits on File.separator, so the full path must use the platform separator. With no
        // separator at all, lastIndexOf gives -1 and substring(0, -1) throws to the caller,
        // outside any try.
        String parentPath = fullFolderPath.substring(0, fullFolderPath.lastIndexOf(java.io.File.separator));
        String folderName = fullFolderPath.substring(fullFolderPath.lastIndexOf(java.io.File.separator) + 1);
        // Example with "/" as separator: "/data/proj/docs" gives parent "/data/proj" and folder
        // "docs". With recycle name R, the target is "/data/proj/R/docs", a recycle folder beside
        // the deleted one.
        String recycleFullPath = parentPath + java.io.File.separator + recycleName + java.io.File.separator + folderName;

        return moveFolderToRecycleByFullPath(fullFolderPath, recycleFullPath);
    }

    /**
     * 移动文件夹到回收站（使用完整绝对路径）
     *
     * @param fullSourcePath 源文件夹完整绝对路径
     * @param fullTargetPath 目标完整绝对路径（回收站路径）
     * @return 是否成功
     */
    @org.springframework.transaction.annotation.Transactional(rollbackFor = Exception.class)
    public boolean moveFolderToRecycleByFullPath(String fullSourcePath, String fullTargetPath) {
        // Same layout as renameFolderByFullPath: relative paths and child paths are declared
        // outside try for the finally block.
        String relativeSourcePath = null;
        String relativeTargetPath = null;
        List<String> childSkipPaths = new java.util.ArrayList<>();
        try {
            // 获取相对路径用于skipPaths
            relativeSourcePath = fileConfig.getFileSonPath(fullSourcePath);
            relativeTargetPath = fileConfig.getFileSonPath(fullTargetPath);

            // 准备跳过路径
            List<String> skipPaths = new java.util.ArrayList<>();
            if (relativeSourcePath != null) {
                skipPaths.add(relativeSourcePath);

                // 查询文件夹及其所有子文件的路径
                List<CbaFile> filesInFolder = cbaFileService.findFilesInDirectory(relativeSourcePath, true);
                // Same lookup of stored children under the source folder as in
                // renameFolderByFullPath.
                for (CbaFile file : filesInFolder) {
                    if (file.getPath() != null) {
                        skipPaths.add(file.getPath());
                        childSkipPaths.add(file.getPath());
                    }
                }
            }
            if (relativeTargetPath != null) {
                skipPaths.add(relativeTargetPath);
            }

            // 添加跳过路径
            fileEventHandler.addSkipPaths(skipPaths);

            // 确保目标父目录存在（回收站目录）
            java.io.File recycleDir = new java.io.File(fullTargetPath).getParentFile();
            // mkdirs' result is not checked. If it fails, the move below fails and the method
            // returns false.
            if (recycleDir != null && !recycleDir.exists()) {
                recycleDir.mkdirs();
            }

            // 如果原路径不存在，返回false
            java.io.File sourceDir = new java.io.File(fullSourcePath);
            if (!sourceDir.exists() || !sourceDir.isDirectory()) {
                log.error("源文件夹不存在或不是目录: {}", fullSourcePath);
                return false;
            }

            // 如果目标文件夹已存在，添加时间戳
            java.io.File targetDir = new java.io.File(fullTargetPath);
            // finalTargetPath differs from fullTargetPath only when a name clash adds a suffix.
            // The skip list still holds the unsuffixed relative target.
            String finalTargetPath = fullTargetPath;
            if (targetDir.exists()) {
                // The suffix is an underscore, the local date as yyyyMMdd, another underscore and
                // the time as HHmmss. If the suffixed name also exists, as with two deletions of
                // the same folder within one second, no further suffix is tried.
                String timestamp = new java.text.SimpleDateFormat("_yyyyMMdd_HHmmss").format(new java.util.Date());
                finalTargetPath = fullTargetPath + timestamp;
                targetDir = new java.io.File(finalTargetPath);
            }

            // 执行移动
            boolean moved = sourceDir.renameTo(targetDir);

            // Same renameTo-then-Files.move fallback as in renameFolderByFullPath, here using the
            // possibly suffixed path.
            if (!moved) {
                // renameTo 可能失败，尝试使用 Files.move
                try {
                    Files.move(Paths.get(fullSourcePath), Paths.get(finalTargetPath));
                    moved = true;
                } catch (java.io.IOException e) {
                    log.error("移动文件夹到回收站失败", e);
                }
            }

            if (moved) {
                log.info("移动文件夹到回收站成功: {} -> {}", fullSourcePath, finalTargetPath);
                return true;
            } else {
                log.error("移动文件夹到回收站失败: {} -> {}", fullSourcePath, finalTargetPath);
                return false;
            }

        } catch (Exception e) {
            log.error("移动文件夹到回收站失败: {} -> {}", fullSourcePath, fullTargetPath, e);
            return false;
        } finally {
            // 移除跳过路径
            List<String> skipPaths = new java.util.ArrayList<>();
            // Child paths, source and target are removed together, matching what was registered.
            skipPaths.addAll(childSkipPaths);
            if (relativeSourcePath != null) {
                skipPaths.add(relativeSourcePath);
            }
            if (relativeTargetPath != null) {
                skipPaths.add(relativeTargetPath);
            }
            fileEventHandler.removeSkipPaths(skipPaths);
        }
    }
}

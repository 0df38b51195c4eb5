/*
 * Builds directory trees, flat file listings and name searches over a storage root read from
 * configuration, and renames files both on disk and in the file table. Tree methods create nodes
 * either by recursing through scanDirectory or lazily with createDirectoryNode, which only checks
 * for one visible subdirectory. Both consult FileConfig and shouldExcludeDirectory, so recycle,
 * history and data folders show up empty or not at all. listDirectoryFiles walks the disk, looks
 * up each directory's files in one batched query, inserts rows for files not yet stored and
 * returns enriched records. Client paths are resolved against the root and rejected if they climb
 * out of it.
 */
package org.jeecg.modules.lehuo.files.directory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.FileOperationHelper;
import org.jeecg.modules.lehuo.files.directory.vo.BatchRenameDTO;
import org.jeecg.modules.lehuo.files.util.FileTimeUtil;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.jeecg.modules.lehuo.vo.FileTreeNode;
import org.jeecg.modules.lehuo.vo.FileTreeRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 目录服务实现
 */
@Service
public class DirectoryServiceImpl implements IDirectoryService {

    private static final Logger log = LoggerFactory.getLogger(DirectoryServiceImpl.class); 

    @Autowired
    private ICbaFileService cbaFileService;
    
    @Autowired
    private FileConfig fileConfig;  // ✅ 统一的文件配置管理类
    
    @Autowired
    private FileOperationHelper fileOperationHelper;  // ✅ 统一的文件操作助手类

    /**
     * Storage root: empty or "/" request paths map to it, sanitizePath and isValidFolderPath
     * confine paths beneath it, searches start from it, and enhanceFileInfo strips it from stored
     * paths to form sonPath.
     */
    @Value("${jeecg.path.scanFiles}")
    private String fileStoragePath;  // ✅ 从配置获取存储根路径

    /**
     * Prefix removed from a record's cover to give sonCover in enhanceFileInfo.
     */
    @Value("${jeecg.path.videoThumbPath}")
    private String videoThumbPath;  // ✅ 封面路径



    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public FileTreeNode scanDirectory(File directory, boolean recursive, boolean includeFiles) {
        // ✅ 排除的目录（回收站等）不加载其内容
        if (shouldExcludeDirectory(directory.getAbsolutePath())) {
            // An excluded directory is returned as a childless leaf, so the caller still gets a
            // node for the path it asked for but nothing under it is listed; this node gets no
            // lastModified.
            log.debug("跳过回收站目录: {}", directory.getAbsolutePath());
            // 返回一个空的节点（hasChildren=false）
            FileTreeNode emptyNode = new FileTreeNode();
            emptyNode.setId(directory.getAbsolutePath());
            emptyNode.setName(directory.getName());
            emptyNode.setPath(getRelativePath(directory));
            emptyNode.setIsDirectory(true);
            emptyNode.setHasChildren(false);
            emptyNode.setChildren(new ArrayList<>());
            return emptyNode;
        }
        
        FileTreeNode node = new FileTreeNode();
        node.setId(directory.getAbsolutePath());
        node.setName(directory.getName());
        node.setPath(getRelativePath(directory));
        node.setIsDirectory(true);
        node.setLastModified(new Date(directory.lastModified()));

        List<FileTreeNode> children = new ArrayList<>();

        // listFiles returns null when the path is not a readable directory or an I/O error occurs;
        // the node then keeps an empty child list.
        File[] files = directory.listFiles();
        if (files != null) {
            List<File> dirs = new ArrayList<>();
            List<File> fileList = new ArrayList<>();

            // 按配置排除文件（YOUEDEN.TV等）
            for (File file : files) {
                // This first filter matches on the bare name; files are checked again on their
                // absolute path below, so an exclusion rule may hit either form.
                if (fileConfig.shouldExclude(file.getName())) {
                    continue;  // 跳过配置中的文件
                }
                if (file.isDirectory()) {
                    dirs.add(file);
                } else if (includeFiles) {
                    fileList.add(file);
                }
            }

            // 排序
            dirs.sort(Comparator.comparing(File::getName));
            // Both lists sort by String.compareTo on the name, which is case-sensitive (uppercase
            // before lowercase), and directories are added before files so folders come first in
            // the children.
            fileList.sort(Comparator.comparing(File::getName));

            // 添加目录
            for (File dir : dirs) {
                FileTreeNode childNode;
                // Recursive mode builds the full subtree eagerly; otherwise each child is a lazy
                // node whose hasChildren only says whether expanding it would find a subdirectory.
                if (recursive) {
                    childNode = scanDirectory(dir, true, includeFiles);
                } else {
                    childNode = createDirectoryNode(dir);
                }
                children.add(childNode);
            }

            // 添加文件
            if (includeFiles) {
                for (File file : fileList) {
                    // The absolute-path check runs after the node is built, so an excluded file
                    // still costs a createFileNode call but is dropped before being added.
                    FileTreeNode fileNode = createFileNode(file);
                    //在这过滤文件，防止子文件夹的文件被收录
                    if(fileConfig.shouldExclude(file.getAbsolutePath())){
                        continue;
                    }
                    children.add(fileNode);
                }
            }
        }

        node.setChildren(children);
        
        // ✅ 只要子节点中有目录，就认为有子节点（用于显示展开按钮）
        boolean hasSubDirectories = children.stream()
                .anyMatch(FileTreeNode::getIsDirectory);
        
        // A directory holding only files gets hasChildren false, so the client shows no expand
        // button for it even when includeFiles is true.
        node.setHasChildren(hasSubDirectories);

        return node;
    }

    @Override
    public FileTreeNode listNodeChildren(FileTreeRequest request) throws Exception {
        String targetPath = request.getPath();
        // Null, empty or "/" selects the storage root itself; any other value gets a leading slash
        // because sanitizePath drops the first character before resolving. Example: "music/rock"
        // becomes "/music/rock" and resolves to root/music/rock.
        if (targetPath == null || targetPath.isEmpty() || "/".equals(targetPath)) {
            targetPath = fileStoragePath;
        } else {
            if (!targetPath.startsWith("/")) {
                targetPath = "/" + targetPath;
            }
            targetPath = sanitizePath(fileStoragePath, targetPath);
        }

        File targetDir = new File(targetPath);
        if (!targetDir.exists()) {
            throw new Exception("目录不存在: " + targetPath);
        }

        if (!targetDir.isDirectory()) {
            throw new Exception("路径不是一个目录: " + targetPath);
        }

        // Recursive defaults to false when the request leaves it null, and files are never
        // included, so this method returns only directories.
        FileTreeNode node = scanDirectory(targetDir,
                request.getRecursive() != null && request.getRecursive(),
                false); // 不包含文件
        
        // ⚠️ 额外的安全检查：确保返回的节点不包含回收站内容
        if (node.getChildren() != null) {
            // scanDirectory keeps excluded directories as empty nodes; this filter removes such
            // direct children from the list altogether, testing their relative path. Deeper levels
            // of a recursive result are not filtered here.
            node.setChildren(node.getChildren().stream()
                    .filter(child -> !shouldExcludeDirectory(child.getPath()))  // 过滤掉回收站目录
                    .collect(Collectors.toList()));
        }
        
        return node;
    }

    @Override
    public Map<String, Object> listDirectoryFiles(FileTreeRequest request) throws Exception {
        String targetPath = request.getPath();
        if (targetPath == null || targetPath.isEmpty() || "/".equals(targetPath)) {
            targetPath = fileStoragePath;
        } else {
            if (!targetPath.startsWith("/")) {
                targetPath = "/" + targetPath;
            }
            // Same resolution as listNodeChildren: the root for blank or "/", otherwise a path
            // confined under the root.
            targetPath = sanitizePath(fileStoragePath, targetPath);
        }

        File targetDir = new File(targetPath);
        if (!targetDir.exists()) {
            throw new Exception("目录不存在: " + targetPath);
        }

        if (!targetDir.isDirectory()) {
            throw new Exception("路径不是一个目录: " + targetPath);
        }

        // 扫描文件（按请求决定是否递归）
        boolean recursive = request.getRecursive() != null && request.getRecursive();
        List<CbaFile> fileList = new ArrayList<>();
        // Fills fileList in place; with recursion the files of subdirectories come before those of
        // the directory itself.
        scanAndCollectFiles(targetDir, recursive, fileList, targetPath);
        
        // 构建返回结果
        Map<String, Object> result = new HashMap<>();
        result.put("files", fileList);
        // Echoes the path as the client sent it, not the resolved absolute path.
        result.put("path", request.getPath());
        result.put("total", fileList.size());
        
        return result;
    }

    @Override
    public FileTreeNode getFileInfo(String filePath) throws Exception {
        // filePath should begin with a separator because sanitizePath discards its first
        // character; a path outside the root raises SecurityException before any existence check.
        String safePath = sanitizePath(fileStoragePath, filePath);
        File file = new File(safePath);
        if (!file.exists()) {
            throw new Exception("文件不存在: " + filePath);
        }

        FileTreeNode node;
        if (file.isDirectory()) {
            // Directories come back in lazy form without children, files with size, size text and
            // extension.
            node = createDirectoryNode(file);
        } else {
            node = createFileNode(file);
        }

        return node;
    }

    @Override
    public List<FileTreeNode> searchFiles(String keyword, boolean searchInFiles) throws Exception {
        List<FileTreeNode> results = new ArrayList<>();
        // The keyword is lower-cased once here and compared with lower-cased names, which makes
        // the match case-insensitive; a null keyword throws NullPointerException. The walk always
        // starts at the storage root.
        searchInDirectory(new File(fileStoragePath), keyword.toLowerCase(), searchInFiles, results);
        return results;
    }

    @Override
    public boolean isValidFolderPath(String folderPath) {
        try {
            // Both sides are made absolute and normalized first so ".." segments cannot escape;
            // Path.startsWith compares whole name elements, so root /data accepts /data/x but not
            // /data2. An unparsable path is logged and treated as invalid.
            Path folder = Paths.get(folderPath).toAbsolutePath().normalize();
            Path storageRoot = Paths.get(fileStoragePath).toAbsolutePath().normalize();
            return folder.startsWith(storageRoot);
        } catch (Exception e) {
            log.error("验证文件夹路径失败", e);
            return false;
        }
    }

    /**
     * 获取相对路径
     */
    private String getRelativePath(File file) {
        // Relative form of the path as computed by FileConfig; it is the node path and, in
        // scanAndCollectFiles, the database lookup key.
        return fileConfig.getFileSonPath(file.getAbsolutePath());
    }

    /**
     * 安全路径处理，防止路径穿越
     */
    private String sanitizePath(String basePath, String userPath) throws IOException {
        Path base = Paths.get(basePath).normalize().toAbsolutePath();
        // Precondition: userPath starts with a separator, which substring(1) drops so resolve
        // treats the rest as relative. Example: base /data with "/a/../b" gives /data/b and
        // passes; "/../etc" gives /etc, fails startsWith and throws SecurityException. An empty
        // userPath makes substring throw.
        Path requested = base.resolve(userPath.substring(1)).normalize();

        if (!requested.startsWith(base)) {
            throw new SecurityException("访问路径超出允许范围");
        }

        return requested.toString();
    }

    /**
     * 创建目录节点（懒加载模式）
     * 重要：不扫描子目录内容，只检查是否有子目录用于显示展开按钮
     */
    private FileTreeNode createDirectoryNode(File directory) {
        // ✅ 排除的目录（回收站等）创建一个空节点（hasChildren=false）
        if (shouldExcludeDirectory(directory.getAbsolutePath())) {
            // Excluded directories are never listed, so this node reports no children and carries
            // no lastModified.
            FileTreeNode node = new FileTreeNode();
            node.setId(directory.getAbsolutePath());
            node.setName(directory.getName());
            node.setPath(getRelativePath(directory));
            node.setIsDirectory(true);
            node.setHasChildren(false);  // 空节点，不显示展开按钮
            return node;
        }
        
        FileTreeNode node = new FileTreeNode();
        node.setId(directory.getAbsolutePath());
        node.setName(directory.getName());
        node.setPath(getRelativePath(directory));
        node.setIsDirectory(true);
        node.setLastModified(new Date(directory.lastModified()));

        // ✅ 只检查是否有子目录，不扫描内容，不加载到内存
        File[] files = directory.listFiles();
        boolean hasSubDirectories = false;
        if (files != null) {
            for (File file : files) {
                // A subdirectory counts only if neither exclusion check rejects it, so a folder
                // whose only subfolders are excluded shows no expand button.
                if (file.isDirectory() && !shouldExcludeDirectory(file.getAbsolutePath()) 
                        && !fileConfig.shouldExclude(file.getAbsolutePath())) {
                    hasSubDirectories = true;
                    break;  // ✅ 找到一个子目录就停止，不需要遍历全部
                }
            }
        }
        node.setHasChildren(hasSubDirectories);

        // ✅ 不设置 children
        return node;
    }

    /**
     * 创建文件节点
     */
    private FileTreeNode createFileNode(File file) {
        FileTreeNode node = new FileTreeNode();
        node.setId(file.getAbsolutePath());
        node.setName(file.getName());
        node.setPath(getRelativePath(file));
        node.setIsDirectory(false);
        node.setSize(file.length());
        node.setSizeText(formatFileSize(file.length()));
        node.setLastModified(new Date(file.lastModified()));

        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf('.');
        // dotIndex > 0 leaves names like ".profile" without an extension, and the upper bound
        // skips a trailing dot; "Clip.MP4" gets "mp4".
        if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
            node.setExtension(fileName.substring(dotIndex + 1).toLowerCase());
        }

        return node;
    }

    /**
     * 格式化文件大小
     */
    private String formatFileSize(long size) {
        if (size <= 0) return "0 B";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // digitGroups is the floor of log base 1024 of size and picks the unit. Example: 1536
        // gives about 1.06, so group 1 and "1.5 KB"; 5242880 gives about 2.2, so group 2 and "5.0
        // MB"; 1000 stays in group 0 as "1000.0 B".
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return String.format("%.1f %s", size / Math.pow(1024, digitGroups), units[digitGroups]);
    }

    /**
     * 扫描目录，收集所有文件并确保它们在数据库中（可递归遍历子目录）
     * 使用批量查询避免 N+1 问题
     */
    private void scanAndCollectFiles(File directory, boolean recursive, List<CbaFile> result, String basePath) {
        // ✅ 首先检查当前目录是否需要排除（避免对回收站等目录做无用扫描）
        if ( shouldExcludeDirectory(directory.getAbsolutePath())) {
            // Checked before listFiles so an excluded directory reached at any depth costs no disk
            // listing or query.
            log.debug("跳过回收站目录: {}", directory.getAbsolutePath());
            return;
        }
        
        // 获取当前目录的文件列表
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        
        // 如果递归，先处理子目录（深度优先遍历）
        if (recursive) {
            // Subdirectories are fully processed before this directory's own files, so in the
            // result deeper files come before shallower ones.
            for (File file : files) {
                if (file.isDirectory() && !fileConfig.shouldExclude(file.getAbsolutePath())) {
                    scanAndCollectFiles(file, true, result, basePath);
                }
            }
        }
        
        // 处理当前目录的文件
        List<File> currentDirFiles = new ArrayList<>();
        List<String> currentDirPaths = new ArrayList<>();
        
        // 第一遍：收集当前目录的所有文件和路径
        for (File file : files) {
            // currentDirFiles and currentDirPaths are filled together and stay index-aligned; the
            // loop below relies on position i naming the same file in both.
            if (file.isFile() && !fileConfig.shouldExclude(file.getAbsolutePath())) {
                String relativePath = getRelativePath(file);
                currentDirPaths.add(relativePath);
                currentDirFiles.add(file);  // ✅ 同时收集对应的File对象
            }
        }
        
        if (currentDirPaths.isEmpty()) {
            return;  // 当前目录没有需要处理的文件
        }
        
        // 第二遍：批量查询数据库（一次性解决 N+1 问题）
        Map<String, CbaFile> dbFileMap = batchQueryFiles(currentDirPaths);
        
        // 第三遍：遍历文件列表，处理文件（不需要再调用listFiles()）
        for (int i = 0; i < currentDirFiles.size(); i++) {
            File file = currentDirFiles.get(i);
            String relativePath = currentDirPaths.get(i);
            processFileAndEnsureInDb(file, relativePath, dbFileMap, result);
        }
    }
    
    /**
     * 批量查询文件（避免 N+1 问题）
     */
    private Map<String, CbaFile> batchQueryFiles(List<String> filePaths) {
        Map<String, CbaFile> dbFileMap = new HashMap<>();

        // 数据库批量查询（分批处理，每批500个）
        int batchSize = 500;
        for (int i = 0; i < filePaths.size(); i += batchSize) {
            int end = Math.min(i + batchSize, filePaths.size());
            // Example: 1200 paths give three queries over indexes 0-500, 500-1000 and 1000-1200;
            // subList is a view, so filePaths must not change while the loop runs.
            List<String> batchPaths = filePaths.subList(i, end);
            
            List<CbaFile> batchDbFiles = cbaFileService.lambdaQuery()
                    .in(CbaFile::getPath, batchPaths)
                    .list();
            
            // Rows are keyed by their stored path; if two rows share a path, the one read last
            // wins.
            batchDbFiles.forEach(file -> dbFileMap.put(file.getPath(), file));

        }
        
        return dbFileMap;
    }
    
    /**
     * 处理文件并确保在数据库中（根据 dbFileMap 的查询结果处理）
     */
    private void processFileAndEnsureInDb(File file, String relativePath, 
                                          Map<String, CbaFile> dbFileMap, 
                                          List<CbaFile> result) {
        // An absent key means the file is on disk but not in the table, which leads to an insert
        // below.
        CbaFile fileInfo = dbFileMap.get(relativePath);
        
        if (fileInfo == null) {
            // 数据库中不存在：创建并入库
            log.info("发现新文件，准备入库: {}", relativePath);
            
            // Only a successfully saved record is enhanced; when save returns false or throws, the
            // basic record is still returned, so the listing shows the file either way. The catch
            // builds a fresh record with a new id rather than reusing the one that failed.
            try {
                // 创建基础文件信息
                fileInfo = createBasicFileInfo(file, relativePath);
                
                // 直接入库
                boolean saved = cbaFileService.save(fileInfo);
                if (saved) {
                    log.info("新文件入库成功: {}", relativePath);
                    // 增强数据并添加到结果
                    enhanceFileInfo(fileInfo);
                    result.add(fileInfo);
                } else {
                    log.warn("新文件入库失败: {}", relativePath);
                    // 即使入库失败，也返回基础信息
                    result.add(fileInfo);
                }
            } catch (Exception e) {
                log.error("入库文件失败: {}", relativePath, e);
                // 异常情况下返回基础信息
                fileInfo = createBasicFileInfo(file, relativePath);
                result.add(fileInfo);
            }
        } else {
            // 数据库中已存在：直接使用数据库中的数据 + 状态检查
            
            // ✅ 回收站文件单独处理 - 不返回，但必须标记为已删除
            if (fileConfig.isRecycle(relativePath)) {
                // ✅ 自动修正：如果回收站文件的 deleted 不是 1，设置为 1
                if (fileInfo.getDeleted() == null || fileInfo.getDeleted() != 1) {
                    // A stored record under a recycle path is treated as deleted: deleted is
                    // forced to 1 on the loaded object and the record is left out of the result.
                    log.warn("回收站文件状态异常，自动修正: {}, deleted: {} -> 1", 
                            relativePath, fileInfo.getDeleted());
                    fileInfo.setDeleted(1);
                }
                // 不添加到 result
                return;
            }
            
            // ✅ 跳过已标记删除的文件 - 不返回给前端
            if (fileInfo.getDeleted() != null && fileInfo.getDeleted() == 1) {
                // Records flagged deleted (1) are omitted; null or any other value counts as live.
                log.debug("文件已标记删除，不显示: {}", relativePath);
                return;
            }
            
            // ✅ 正常文件 - 直接使用数据库中的数据，不需要重新提取
            // 只需要增强一些运行时需要的字段
            enhanceFileInfo(fileInfo);
            result.add(fileInfo);
        }
    }
    
    /**
     * 创建基础文件信息 - 只保存最重要的字段，其他字段使用默认值
     */
    private CbaFile createBasicFileInfo(File file, String relativePath) {
        CbaFile fileInfo = new CbaFile();
        // 32-character hexadecimal id: a random UUID with its hyphens removed.
        fileInfo.setId(UUID.randomUUID().toString().replace("-", ""));
        fileInfo.setName(file.getName());
        fileInfo.setPath(relativePath);
        fileInfo.setSize(file.length());
        fileInfo.setBuildTime(FileTimeUtil.getCreationTime(file));
        
        // ✅ 使用统一的文件扩展名提取方法
        String extension = getFileExtension(file.getName());
        // Same rule as createFileNode: "" for names without a usable dot, otherwise the
        // lower-cased suffix.
        fileInfo.setExt(extension);
        
        // ✅ 根据扩展名判断文件类型
        String fileType = fileConfig.determineFileType(extension);
        fileInfo.setType(fileType != null ? fileType : "FILE");
        
        // ============ 使用默认值填充的字段 ============
        // 标志位字段
        fileInfo.setLoveFlag(0);        // 非喜爱
        // New rows start unflagged and live, so later scans through processFileAndEnsureInDb list
        // them.
        fileInfo.setHandleFlag(0);      // 未处理
        fileInfo.setDeleted(0);         // 未删除
        
        // 渠道字段
        fileInfo.setChannel("cba");     // 通道默认为 cba
        
        // 尺寸转换字段
        fileInfo.setSizeText(formatFileSize(file.length()));         // 计算文件大小文本
        
        return fileInfo;
    }

    /**
     * 根据文件名获取扩展名
     * @param fileName 文件名
     * @return 扩展名（小写），如果没有则返回空字符串
     */
    private String getFileExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int lastDot = fileName.lastIndexOf('.');
        if (lastDot > 0 && lastDot < fileName.length() - 1) {
            return fileName.substring(lastDot + 1).toLowerCase();
        }
        return "";
    }
    
    /**
     * 增强文件信息（计算运行时需要的字段）
     */
    private void enhanceFileInfo(CbaFile fileInfo) {
        if (fileInfo == null) {
            return;
        }
        
        // ============ 大小转换 ============
        // 文件大小文本（运行时计算）
        if (fileInfo.getSize() != null) {
            // sizeText is recomputed from the stored size on every listing rather than taken from
            // the row.
            fileInfo.setSizeText(formatFileSize(fileInfo.getSize()));
        }

        if (StringUtils.isNotEmpty(fileInfo.getCover())) {
            // replace removes every occurrence of the prefix, not just a leading one; when the
            // prefix is absent the value is kept unchanged.
            String sonCover = fileInfo.getCover().replace(videoThumbPath, "");
            fileInfo.setSonCover(sonCover);
        }

        if (StringUtils.isNotEmpty(fileInfo.getPath())) {
            String sonPath = fileInfo.getPath().replace(fileStoragePath, "");
            fileInfo.setSonPath(sonPath);
        }


        // 视频时长文本（运行时计算）
        if (fileInfo.getDuration() != null && fileInfo.getDuration() > 0) {
            // Duration is treated as milliseconds and shown as zero-padded hh:mm:ss. Example:
            // 3725000 gives 3725 s, that is 1 h, 2 min, 5 s, and "01:02:05"; more than 99 hours
            // just prints more digits.
            long totalSeconds = fileInfo.getDuration() / 1000;
            long hours = totalSeconds / 3600;
            long minutes = (totalSeconds % 3600) / 60;
            long seconds = totalSeconds - (hours * 3600) - (minutes * 60);

            String hoursText = hours < 10 ? "0" + hours : "" + hours;
            String minutesText = minutes < 10 ? "0" + minutes : "" + minutes;
            String secondsText = seconds < 10 ? "0" + seconds : "" + seconds;

            fileInfo.setDurationText(hoursText + ":" + minutesText + ":" + secondsText);
        }
    }

    /**
     * 搜索目录
     */
    private void searchInDirectory(File directory, String keyword, boolean searchInFiles, List<FileTreeNode> results) {
        // Only recycle and data folders are pruned at this level; each entry below is also
        // filtered through FileConfig.shouldExclude before matching.
        if (fileConfig.isRecycle(directory.getAbsolutePath())) {
            log.debug("搜索跳过回收站目录: {}", directory.getAbsolutePath());
            return;
        }
        
        if (fileConfig.isYouEdenDataFolder(directory.getAbsolutePath())) {
            log.debug("搜索跳过YOUEDEN.TV数据目录: {}", directory.getAbsolutePath());
            return;
        }

        File[] files = directory.listFiles();
        if (files == null) return;

        for (File file : files) {
            // ✅ 检查每个文件/目录（跳过YOUEDEN.TV文件夹）
            if (fileConfig.shouldExclude(file.getAbsolutePath())) {
                continue;  // 跳过配置中的文件/目录
            }
            
            // A matching directory is always added, as a lazy node; a matching file only when
            // searchInFiles is true.
            if (file.getName().toLowerCase().contains(keyword)) {
                if (file.isDirectory()) {
                    results.add(createDirectoryNode(file));
                } else if (searchInFiles) {
                    results.add(createFileNode(file));
                }
            }

            // Descent does not depend on a match, so the whole tree is searched and a matching
            // folder appears before matches inside it.
            if (file.isDirectory()) {
                searchInDirectory(file, keyword, searchInFiles, results);
            }
        }
    }

    /**
     * 判断是否应该排除目录（回收站、历史、YOUEDEN.TV数据目录）
     *
     * @param directoryPath 目录路径
     * @return true 如果应该排除，false 否则
     */
    @Override
    public boolean shouldExcludeDirectory(String directoryPath) {
        // A path is excluded when any of the three FileConfig tests matches; scanDirectory,
        // createDirectoryNode, scanAndCollectFiles and listNodeChildren all use this one rule.
        return fileConfig.isRecycle(directoryPath)
                || fileConfig.isHistory(directoryPath)
                || fileConfig.isYouEdenDataFolder(directoryPath);
    }

    
    /**
     * 批量重命名文件
     * 使用 FileOperationHelper 的批量上下文排除涉及的路径
     * 
     * @param renameItems 重命名项列表
     * @return 批量重命名结果
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<?> batchRenameFiles(List<BatchRenameDTO.RenameItem> renameItems) {
        if (renameItems == null || renameItems.isEmpty()) {
            // Empty input is rejected before any context is opened or query is run.
            return Result.error("没有要重命名的文件");
        }
        
        // 收集所有需要排除的路径
        List<String> allSkipPaths = new ArrayList<>();
        // Both old and new paths go into the skip list so the batch context covers the source and
        // target of every rename; null paths are skipped.
        for (BatchRenameDTO.RenameItem item : renameItems) {
            if (item.getOldPath() != null) {
                allSkipPaths.add(item.getOldPath());
            }
            if (item.getNewPath() != null) {
                allSkipPaths.add(item.getNewPath());
            }
        }
        
        // try-with-resources closes the context on every exit, including the returns and the
        // catch. The paths are registered before start(), and the context stays open across all
        // renames and the database update.
        try (FileOperationHelper.BatchOperationContext context = fileOperationHelper.createBatchContext()) {
            // 批量添加排除路径
            context.addSkipPaths(allSkipPaths);
            context.start();
            
            // 批量查询数据库记录
            List<String> fileIds = renameItems.stream()
                    .map(BatchRenameDTO.RenameItem::getFileId)
                    .collect(Collectors.toList());
            // One query loads all records; ids with no row have no map entry and are reported as
            // "文件不存在".
            List<CbaFile> files = cbaFileService.listByIds(fileIds);
            Map<String, CbaFile> fileMap = files.stream()
                    .collect(Collectors.toMap(CbaFile::getId, f -> f));
            
            // 处理每个重命名项
            List<CbaFile> updateList = new ArrayList<>();
            List<Map<String, String>> errors = new ArrayList<>();
            
            for (BatchRenameDTO.RenameItem item : renameItems) {
                CbaFile file = fileMap.get(item.getFileId());
                if (file == null) {
                    errors.add(createError(item.getFileId(), item.getOldName(), "文件不存在"));
                    continue;
                }

                try {
                    // 执行物理文件重命名（使用 FileOperationHelper）
                    String fullOldPath = fileOperationHelper.getFullPath(item.getOldPath());
                    String fullNewPath = fileOperationHelper.getFullPath(item.getNewPath());
                    // Both resolved paths must lie inside the storage root; otherwise the item is
                    // recorded as an error and nothing is renamed on disk.
                    if (fullOldPath == null || fullNewPath == null
                            || !isValidFolderPath(fullOldPath) || !isValidFolderPath(fullNewPath)) {
                        errors.add(createError(file.getId(), file.getName(), "访问路径超出允许范围"));
                        continue;
                    }
                    boolean renamed = fileOperationHelper.renameFileByFullPath(fullOldPath, fullNewPath);
                    
                    if (renamed) {
                        // 更新数据库记录
                        file.setName(item.getNewName());
                        file.setPath(item.getNewPath());
                        file.setUpdateTime(new Date());
                        updateList.add(file);
                        
                        log.info("文件重命名成功: {} -> {}", item.getOldName(), item.getNewName());
                    } else {
                        errors.add(createError(file.getId(), file.getName(), "物理文件重命名失败"));
                    }
                } catch (Exception e) {
                    log.error("重命名文件失败: fileId={}", item.getFileId(), e);
                    errors.add(createError(file.getId(), file.getName(), "系统异常: " + e.getMessage()));
                }
            }
            
            // 批量更新数据库
            if (!updateList.isEmpty()) {
                cbaFileService.updateBatchById(updateList);
            }
            
            // 构建返回结果
            Map<String, Object> result = new HashMap<>();
            result.put("success", updateList.size());
            result.put("fail", errors.size());
            result.put("total", renameItems.size());
            
            // No errors gives OK with counts; no successes gives an error; a mix gives OK with
            // counts plus the errors list. Example: 3 items with one unknown id give success 2,
            // fail 1, total 3 and one error entry.
            if (errors.isEmpty()) {
                return Result.OK(result);
            } else if (updateList.isEmpty()) {
                return Result.error("所有文件重命名失败");
            } else {
                result.put("errors", errors);
                return Result.OK(result);
            }
        } catch (Exception e) {
            // Exceptions from the query, the batch update or the context become an error Result
            // instead of propagating.
            log.error("批量重命名事务失败", e);
            return Result.error("批量重命名失败: " + e.getMessage());
        }
    }
    
    /**
     * 创建错误信息对象
     */
    private Map<String, String> createError(String fileId, String fileName, String reason) {
        Map<String, String> error = new HashMap<>();
        error.put("fileId", fileId);
        error.put("fileName", fileName);
        error.put("reason", reason);
        return error;
    }
}

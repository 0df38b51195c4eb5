/*
 * Groups stored file records into version sets: a main record whose parentId is empty, and history
 * records that point at it through parentId and whose files sit in a history subfolder next to the
 * main file. Candidate groups are read from VersionGroupService, and processGroup sorts them by
 * version and can produce normalized names without touching disk. confirmOrganize, addFileToGroup
 * and backupAndNewVersion rename, move or copy real files and then update the matching records.
 * Every touched path is first registered with fileEventHandler, or with a FileOperationHelper
 * batch context that is started, before the file operation runs.
 */
package org.jeecg.modules.lehuo.files.version;

import cn.hutool.core.convert.Convert;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.FileEventHandler;
import org.jeecg.modules.lehuo.files.FileOperationHelper;
import org.jeecg.modules.lehuo.files.version.utils.FileNameGenerator;
import org.jeecg.modules.lehuo.files.version.utils.VersionNumberUtils;
import org.jeecg.modules.lehuo.files.version.utils.VersionParserUtils;
import org.jeecg.modules.lehuo.files.version.vo.AddFileToGroupRequest;
import org.jeecg.modules.lehuo.files.version.vo.CandidatesResultVO;
import org.jeecg.modules.lehuo.files.version.vo.NamingRuleConfig;
import org.jeecg.modules.lehuo.files.version.vo.OrganizeResult;
import org.jeecg.modules.lehuo.files.version.vo.VersionCandidateVO;
import org.jeecg.modules.lehuo.files.version.vo.VersionConfirmRequestVO;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 文件版本管理 - 业务服务
 */
@Service
public class FileVersionService {

    private static final Logger log = LoggerFactory.getLogger(FileVersionService.class);

    /**
     * Record store for CbaFile. Records are read by id, listed by parentId, saved, updated and
     * removed here.
     */
    @Autowired
    private ICbaFileService cbaFileService;

    /**
     * Turns stored relative paths into full disk paths and back, and supplies the name of the
     * history subfolder.
     */
    @Autowired
    private FileConfig fileConfig;

    @Autowired
    private VersionGroupService versionGroupService;

    /**
     * confirmOrganize hands it the growing skip-path list before each rename or move and removes
     * the list once a group is done.
     */
    @Autowired
    private FileEventHandler fileEventHandler;

    @Autowired
    private FileNameGenerator fileNameGenerator;

    @Autowired
    private VersionParserUtils versionParserUtils;

    /**
     * Used by addFileToGroup and backupAndNewVersion for batch contexts and file operations;
     * confirmOrganize uses java.io and NIO directly instead.
     */
    @Autowired
    private FileOperationHelper fileOperationHelper;

    /**
     * 解析命名规则并生成版本号
     */
    public NamingRuleConfig parseNamingRule(List<CbaFile> files) {
        // Only delegates; no sorting or renaming happens here.
        return versionParserUtils.parseNamingRule(files);
    }

    /**
     * 获取候选版本文件组
     */
    public CandidatesResultVO getCandidates(String directoryPath, boolean includeSubDir, boolean includeArchived) {
        // 1. 获取原始候选列表（数据库中的文件）
        CandidatesResultVO rawResult = versionGroupService.getCandidates(directoryPath, includeSubDir, includeArchived);
        
        // A null result or a null candidate list is passed back untouched, so the caller gets
        // exactly what the group service produced.
        if (rawResult == null || rawResult.getCandidates() == null) {
            return rawResult;
        }
        
        // 2. 收集所有需要处理的文件（去重），用于跨分组排序和版本号计算
        java.util.Set<String> processedFilePaths = new java.util.HashSet<>();
        // A file can be the main file of one group and a history file of another. Keying on path
        // means each one is versioned once in a single cross-group sort, and the first object seen
        // for a path is the one kept.
        List<CbaFile> allFilesToProcess = new ArrayList<>();
        
        for (VersionCandidateVO group : rawResult.getCandidates()) {
            if (group.getMainFile() != null) {
                String path = group.getMainFile().getPath();
                if (!processedFilePaths.contains(path)) {
                    allFilesToProcess.add(group.getMainFile());
                    processedFilePaths.add(path);
                }
            }
            if (group.getHistoryFiles() != null) {
                for (CbaFile file : group.getHistoryFiles()) {
                    String path = file.getPath();
                    if (!processedFilePaths.contains(path)) {
                        allFilesToProcess.add(file);
                        processedFilePaths.add(path);
                    }
                }
            }
        }
        
        // 3. 对所有文件进行跨分组排序和版本号计算（传null表示自动排序，不生成新版本号）
        List<CbaFile> processedFiles = processGroup(allFilesToProcess, null, null, null, null, null);
        // 4. 将处理后的数据按文件路径映射回原始分组
        java.util.Map<String, CbaFile> processedFileMap = new java.util.HashMap<>();
        // processGroup changes the CbaFile objects in place and returns the same list, so map
        // values are mostly the very objects already in the groups. Only a later duplicate with
        // the same path is swapped for the first instance.
        for (CbaFile file : processedFiles) {
            // Files with a null path are left out of the map, so their group entries keep the
            // unprocessed object.
            if (file.getPath() != null) {
                processedFileMap.put(file.getPath(), file);
            }
        }
        
        // 5. 更新候选列表中的数据
        for (VersionCandidateVO group : rawResult.getCandidates()) {
            if (group.getMainFile() != null) {
                String path = group.getMainFile().getPath();
                // A missing entry leaves the existing main file in place.
                CbaFile processed = processedFileMap.get(path);
                if (processed != null) {
                    group.setMainFile(processed);
                }
            }
            if (group.getHistoryFiles() != null) {
                List<CbaFile> updatedHistory = new ArrayList<>();
                for (CbaFile file : group.getHistoryFiles()) {
                    String path = file.getPath();
                    CbaFile processed = processedFileMap.get(path);
                    if (processed != null) {
                        updatedHistory.add(processed);
                    } else {
                        // Entries with no processed match are kept, so the history list never
                        // shrinks.
                        updatedHistory.add(file);
                    }
                }
                group.setHistoryFiles(updatedHistory);
            }
        }
        
        return rawResult;
    }

    /**
     * 处理分组文件：计算版本排序、应用重命名规则
     * 
     * 设计原则：
     * 1. 排序是独立功能，始终执行
     * 2. 命名是可选功能，仅在提供非空的 versionFormat 时执行
     * 
     * @param files 待处理的文件列表
     * @param baseVersionPrefix 版本号前缀（如 "v"、"V"、"alpha"），为空则不加前缀
     * @param versionFormat 版本号格式（如 "0.x"、"x.x.x"）
     * @param startVersionStr 起始版本号，默认为 1，超过 9999 或无法解析时使用 1
     * @param customBaseName 自定义主文件名（不含版本号），为空则从文件名提取
     * @param versionSeparator 版本号分隔符（"_" 或 "-"），为空则从文件名自动识别
     * @return 处理后的文件列表
     */
    public List<CbaFile> processGroup(List<CbaFile> files, String baseVersionPrefix, String versionFormat, String startVersionStr, String customBaseName, String versionSeparator) {
        // Returns a fresh empty list rather than the argument, so a null input is never handed
        // back.
        if (files == null || files.isEmpty()) {
            return new ArrayList<>();
        }

        // 1. 读取每个文件的版本号
        for (CbaFile file : files) {
            // A non-empty normalizedName wins over the stored name as the source of the version
            // text.
            String fileNameToParse = file.getName();
            if (file.getNormalizedName() != null && !file.getNormalizedName().isEmpty()) {
                fileNameToParse = file.getNormalizedName();
            }
            
            // The same extracted string goes into both version fields. With no match, both are
            // cleared so the next pass can number the file.
            String versionStr = VersionNumberUtils.extractVersionString(fileNameToParse);
            if (versionStr != null) {
                file.setVersionNumberStr(versionStr);
                file.setVersionNumber(versionStr);
            } else {
                file.setVersionNumberStr(null);
                file.setVersionNumber(null);
            }
        }

        // 2. 为没有版本号的文件分配顺序版本号（从1开始）
        int defaultVersion = 1;
        // Unversioned files get "1", "2", … in their current list order. Example: [a(v3), b, c]
        // gives b "1" and c "2". These may equal versions other files already have.
        for (CbaFile file : files) {
            if (file.getVersionNumber() == null) {
                String defaultVersionStr = String.valueOf(defaultVersion++);
                file.setVersionNumberStr(defaultVersionStr);
                file.setVersionNumber(defaultVersionStr);
            }
        }

        // 3. 按版本号降序排序（最新版本在前）
        // 注意：这里使用 VersionNumberUtils 进行比较
        files.sort((a, b) -> {
            // Descending by VersionNumberUtils.versionToSortInteger. List.sort is stable, so files
            // with equal sort keys keep their relative order.
            String va = a.getVersionNumber();
            String vb = b.getVersionNumber();
            // 转换为Integer进行比较
            Integer vaInt = VersionNumberUtils.versionToSortInteger(va);
            Integer vbInt = VersionNumberUtils.versionToSortInteger(vb);
            // Arguments are swapped (b before a) to make the order descending.
            return Integer.compare(vbInt, vaInt); // 降序
        });

        // 4. 按指定格式生成版本号和标准化名称
        if (versionFormat != null && !versionFormat.isEmpty()) {
            // A null prefix becomes "", so the generated version is bare digits.
            String usedPrefix = baseVersionPrefix != null ? baseVersionPrefix : "";
            String usedFormat = versionFormat;
            
            // 解析起始版本号
            int versionCounter = 1;
            // Values above 9999 and unparsable text fall back to 1. Zero and negative values pass
            // through unchanged, so "-2" starts numbering at -2.
            if (startVersionStr != null && !startVersionStr.isEmpty()) {
                try {
                    int parsed = Integer.parseInt(startVersionStr);
                    versionCounter = (parsed > 9999) ? 1 : parsed;
                } catch (NumberFormatException e) {
                    versionCounter = 1;
                }
            }
            
            // 获取主文件名
            String baseName = customBaseName;
            // An empty custom base name is taken from the first file after sorting, the one with
            // the highest sort key.
            if (baseName == null || baseName.isEmpty()) {
                baseName = extractBaseNameFromFiles(files);
            }
            
            // 获取版本号分隔符
            String separator = (versionSeparator != null && !versionSeparator.isEmpty()) 
                    ? versionSeparator 
                    : detectSeparatorFromFiles(files);
            
            // 更新文件列表中的版本号和标准化名称
            for (int i = 0; i < files.size(); i++) {
                // Numbers count down along the sorted list: the last file gets versionCounter and
                // the first gets versionCounter + size - 1.
                CbaFile file = files.get(i);
                // Example: three files with a start of 1 give index 0 → 3, index 1 → 2 and index 2
                // → 1, so the newest file gets the largest number.
                int versionNum = versionCounter + (files.size() - 1 - i);
                String generatedVersion = generateVersionStringCorrectly(usedPrefix, versionNum, usedFormat);
                // The extension comes from the real name and is lowercased, so "A.ZIP" becomes
                // "…zip".
                String extension = getFileExtension(file.getName());
                
                // 构建新文件名（主文件名_版本号.扩展名）
                // 例如：
                // - baseName="MP5", version="v0.1", separator="_", extension="zip" → "MP5_v0.1.zip"
                // - baseName="①首 S", version="v0.2", separator="-", extension="zip" → "①首 S-v0.2.zip"
                // - baseName="document", version="", separator="_", extension="pdf" → "document.pdf"
                String newFileName = baseName;
                if (!generatedVersion.isEmpty()) {
                    newFileName += separator + generatedVersion;
                }
                newFileName += (extension.isEmpty() ? "" : "." + extension);
                
                // Only the record's normalizedName changes. Name, path and the file on disk stay
                // as they were, so this step is a preview.
                file.setNormalizedName(newFileName);
                
                // 更新版本号字段
                file.setVersionNumber(generatedVersion);
                file.setVersionNumberStr(generatedVersion);
            }
            
            // 重新排序（确保排序与命名一致）
            files.sort((a, b) -> {
                String va = a.getVersionNumber();
                String vb = b.getVersionNumber();
                Integer vaInt = VersionNumberUtils.versionToSortInteger(va);
                Integer vbInt = VersionNumberUtils.versionToSortInteger(vb);
                return Integer.compare(vbInt, vaInt); 
            });
        }

        return files;
    }

    /**
     * 按格式生成版本号字符串
     * 
     * 支持预设格式 (01, 001, 0001, x, 0.x, x.x, x.x.x) 以及由 0 开头的补零格式，
     * 其他格式按 "数字.0" 处理
     */
    private String generateVersionStringCorrectly(String prefix, int versionNum, String format) {
        // format must be non-null because a switch on a null String throws. processGroup only
        // calls this with a non-empty format.
        String p = (prefix == null) ? "" : prefix;

        return switch (format) {
            // The width is a minimum. Version 7 gives "07", but 123 stays "123".
            case "01" -> p + String.format("%02d", versionNum);
            case "001" -> p + String.format("%03d", versionNum);
            case "0001" -> p + String.format("%04d", versionNum);
            case "x" -> p + versionNum;
            // Example: 7 gives "0.7" and 12 gives "0.12"; the counter becomes the minor part.
            case "0.x" -> p + "0." + versionNum;
            case "x.x" -> p + versionNum + ".0";
            case "x.x.x" -> p + versionNum + ".0.0";
            default -> {
                // 动态补零格式 (正则匹配)
                if (format.matches("0+[1-9]*")) {
                     int length = format.length();
                     yield p + String.format("%0" + length + "d", versionNum);
                }
                // 默认兜底
                yield p + versionNum + ".0";
            }
        };
    }

    /**
     * 根据文件列表自动识别版本号分隔符
     * 
     * 规则：
     * - 如果文件名中包含下划线 _，使用下划线
     * - 如果文件名中包含连字符 -，使用连字符
     * - 默认使用下划线 _
     * 
     * @param files 文件列表
     * @return 分隔符（"_" 或 "-"）
     */
    private String detectSeparatorFromFiles(List<CbaFile> files) {
        // Only reached with a non-empty list from processGroup; the empty check is a guard for
        // other callers.
        if (files == null || files.isEmpty()) {
            return "_";
        }
        
        // 取第一个文件名分析
        String firstFileName = files.get(0).getName();
        // 移除扩展名
        int dotIndex = firstFileName.lastIndexOf('.');
        // dotIndex > 0 keeps names that start with a dot whole. Only the first file is inspected,
        // and an underscore wins when both occur: "MP5-a_b" gives "_".
        String nameWithoutExt = dotIndex > 0 ? firstFileName.substring(0, dotIndex) : firstFileName;
        
        // 检查分隔符
        if (nameWithoutExt.contains("_")) {
            return "_";
        } else if (nameWithoutExt.contains("-")) {
            return "-";
        }
        
        // 默认使用下划线
        return "_";
    }
    
    private String getFileExtension(String fileName) {
        // Returns "" when there is no dot or the name ends with a dot. A leading-dot name such as
        // ".gitignore" gives "gitignore", unlike removeExtension.
        int lastDot = fileName.lastIndexOf('.');
        return lastDot == -1 ? "" : fileName.substring(lastDot + 1).toLowerCase();
    }

    /**
     * 从文件列表中提取公共的基础文件名（用于预览）
     * 例如: ["MP5-v2.0.zip", "MP5-v1.0.zip"] -> "MP5"
     */
    private String extractBaseNameFromFiles(List<CbaFile> files) {
        // Uses the first file's real name, not its normalized one. The list must be non-empty,
        // which processGroup guarantees before calling.
        String firstName = files.get(0).getName();
        // 移除扩展名
        int lastDot = firstName.lastIndexOf('.');
        String nameWithoutExt = lastDot > 0 ? firstName.substring(0, lastDot) : firstName;
        // 移除常见的版本号模式 (v1, v1.0, v1.0.0)
        String baseName = nameWithoutExt.replaceAll("[vV]\\d+(?:\\.\\d+){0,2}$", "");
        // 移除尾部可能残留的分隔符
        baseName = baseName.replaceAll("[-_\\s]+$", "");
        // Trace: "MP5-v2.0" loses "v2.0" to give "MP5-", and the trailing "-" is stripped to give
        // "MP5". A name without a v-style suffix, such as "report_2", keeps its digits.
        return baseName;
    }

    /**
     * 确认后端整理（应用版本号 + 重命名 + 移动到历史文件夹 + 更新数据库）
     */
    @Transactional
    public OrganizeResult confirmOrganize(VersionConfirmRequestVO request) {
        // Both counters start at zero and only grow as records are updated, so they report work
        // actually done.
        OrganizeResult result = new OrganizeResult();
        result.setProcessedCount(0);
        result.setHistoryCount(0);

        String directoryPath = request.getDirectoryPath();
        // The directory is checked before any path is built or folder created, so a rejected
        // request changes nothing.
        if (hasParentSegment(directoryPath)) {
            throw new IllegalArgumentException("目录路径无效");
        }
        // One history folder per request, placed under the requested directory and shared by every
        // group in it.
        String historyDirPath = directoryPath + "/" + fileConfig.getHistoryName();
        
        // 确保历史文件夹存在
        java.io.File historyDir = new java.io.File(fileConfig.getFileFullPath(historyDirPath));
        if (!historyDir.exists()) {
            // Created once, before the loop. moveFileToHistory also creates the parent of each
            // target.
            historyDir.mkdirs();
        }

        // Groups are handled one by one, each with its own skip-path list.
        for (VersionConfirmRequestVO.GroupConfirm groupConfirm : request.getGroups()) {
            // A group without a main file id is skipped whole, including its history files.
            if (groupConfirm.getMainFileId() == null) {
                continue;
            }

            // Collects every relative path that renames and moves in this group touch. The helpers
            // add to it and register the whole list each time.
            List<String> skipPaths = new ArrayList<>();
            
            // 0. 读取前端提交的版本号和版本备注
            Map<String, String> versionNumbers = groupConfirm.getVersionNumbers();
            Map<String, String> versionNotes = groupConfirm.getVersionNotes();
            // Missing maps become empty ones, so lookups below simply yield null.
            if (versionNumbers == null) versionNumbers = new java.util.HashMap<>();
            if (versionNotes == null) versionNotes = new java.util.HashMap<>();

            // 1. 处理主文件 (重命名 + 更新版本号 + 设为孤立)
            CbaFile mainFile = cbaFileService.getById(groupConfirm.getMainFileId());
            if (mainFile != null) {
                // 1.1 重命名主文件（如果有新名称）
                if (groupConfirm.getMainFileNewName() != null && !groupConfirm.getMainFileNewName().isEmpty()) {
                    // Returns the final name, with the old extension appended if needed, or null
                    // on any failure. On null the name and path stay as they were, but the record
                    // is still updated below.
                    String newName = renameFileDirect(mainFile, groupConfirm.getMainFileNewName(), skipPaths);
                    if (newName != null) {
                        mainFile.setName(newName);
                        // 更新路径
                        String oldPath = mainFile.getPath();
                        // Example: path "docs/a/MP5.zip" renamed with "MP5_v3" gets back
                        // "MP5_v3.zip", so the path becomes "docs/a/MP5_v3.zip".
                        String newPath = oldPath.substring(0, oldPath.lastIndexOf('/') + 1) + newName;
                        mainFile.setPath(newPath);
                    }
                }
                
                // An empty parentId marks the record as the head of its group; history records are
                // linked to its id below.
                mainFile.setParentId(null); // 确保主文件是孤立的
                
                // 1.2 直接更新版本号
                String vNum = versionNumbers.get(mainFile.getId());
                // 如果用户没有设置版本号，则清空版本号
                if (vNum != null) {
                    // Versions come from the request map keyed by record id. With no entry, the
                    // main file's version is cleared rather than kept.
                    mainFile.setVersionNumber(vNum);
                    mainFile.setVersionNumberStr(vNum);
                } else {
                    mainFile.setVersionNumber(null);
                    mainFile.setVersionNumberStr(null);
                }

                // The note is only replaced when a non-empty one is sent; otherwise the stored
                // note stays.
                String note = versionNotes.get(mainFile.getId());
                if (note != null && !note.isEmpty()) {
                    mainFile.setVersionNote(note);
                }
                
                cbaFileService.updateById(mainFile);
                // Counts main records found, whether or not the rename succeeded.
                result.setProcessedCount(result.getProcessedCount() + 1);
            }

            // A main id with no record skips the group's history files as well, since they would
            // have nothing to link to.
            if (mainFile == null) {
                continue;
            }

            // 2. 处理历史文件 (重命名 + 移动 + 更新版本号 + 关联主文件)
            int historyIdx = 1;
            // Request order sets historyIdx. The index only grows after a successful move, so
            // default names and versions stay gap-free: if the second file fails, the third gets
            // index 2.
            for (VersionConfirmRequestVO.HistoryFileInfo hfInfo : groupConfirm.getHistoryFiles()) {
                CbaFile hfCaf = cbaFileService.getById(hfInfo.getId());
                // Missing records are skipped without using up an index.
                if (hfCaf == null) {
                    continue;
                }
                
                // 生成新文件名
                String newName;
                if (hfInfo.getNewName() != null && !hfInfo.getNewName().isEmpty()) {
                    // Names with a slash or backslash, and "." or "..", are refused, so a history
                    // file cannot be placed outside the history folder.
                    if (!isPlainFileName(hfInfo.getNewName())) {
                        log.warn("文件名无效，跳过: {}", hfInfo.getNewName());
                        continue;
                    }
                    newName = hfInfo.getNewName();
                } else {
                    // 如果没有指定新名称，生成默认历史文件名
                    newName = generateHistoryFileName(mainFile.getName(), historyIdx);
                }
                
                // 移动到历史文件夹
                String targetRelativePath = historyDirPath + "/" + newName;
                // A failed move leaves the record exactly as it was, and the group goes on with
                // the next file.
                boolean moveSuccess = moveFileToHistory(hfCaf, targetRelativePath, skipPaths);
                
                if (moveSuccess) {
                    // 2.1 关联主文件并更新记录
                    hfCaf.setParentId(mainFile.getId());
                    
                    // Falls back to "v" + historyIdx, e.g. "v1" for the first file moved.
                    String vNum = versionNumbers.get(hfCaf.getId());
                    if (vNum != null) {
                        hfCaf.setVersionNumber(vNum);
                        hfCaf.setVersionNumberStr(vNum);
                    } else {
                        // 如果前端没传，给个默认值（例如 v1, v2...）
                        String defaultV = "v" + historyIdx;
                        hfCaf.setVersionNumber(defaultV);
                        hfCaf.setVersionNumberStr(defaultV);
                    }
                    
                    // Path and name are set only after the file really moved, keeping the record
                    // aligned with the disk.
                    hfCaf.setPath(targetRelativePath); // 更新数据库路径
                    hfCaf.setName(newName);            // 更新数据库文件名

                    String note = versionNotes.get(hfCaf.getId());
                    if (note != null && !note.isEmpty()) {
                        hfCaf.setVersionNote(note);
                    }
                    
                    cbaFileService.updateById(hfCaf);

                    // Counts only moved history files.
                    result.setHistoryCount(result.getHistoryCount() + 1);
                    historyIdx++;
                }
            }

            // 3. 清理跳过路径
            if (!skipPaths.isEmpty()) {
                // The group's skip entries are lifted only after all its renames and moves are
                // done.
                fileEventHandler.removeSkipPaths(skipPaths);
            }
        }

        // Totals cover every group in the request.
        result.setMessage(String.format("整理完成，处理 %d 个主文件，移动 %d 个历史版本", 
            result.getProcessedCount(), result.getHistoryCount()));
        return result;
    }

    /**
     * 直接重命名物理文件
     */
    private String renameFileDirect(CbaFile file, String newName, List<String> skipPaths) {
        // Every failure, whether a refused name, a missing file, an existing target or an
        // exception, comes back as null so the caller can keep the old name.
        try {
            if (!isPlainFileName(newName)) {
                log.warn("文件名无效: {}", newName);
                return null;
            }
            // The full path is derived from the stored relative path, not from the name.
            String oldFullPath = fileConfig.getFileFullPath(file.getPath());
            // 确保新名称包含扩展名 (如果没有带的话)
            String ext = getFileExtension(file.getName());
            String finalNewName = newName;
            // The current extension is appended unless there is none or the new name already ends
            // with "." plus that extension, in any letter case.
            if (!ext.isEmpty() && !finalNewName.toLowerCase().endsWith("." + ext)) {
                // Example: "a.ZIP" has ext "zip"; new name "b" becomes "b.zip", while "b.Zip" is
                // kept as given.
                finalNewName = finalNewName + "." + ext;
            }
            
            // The target stays in the same folder, so this is a rename, not a move. The split
            // relies on '/' in the full path.
            String newFullPath = oldFullPath.substring(0, oldFullPath.lastIndexOf('/') + 1) + finalNewName;
            
            // 添加跳过路径，防止触发文件监听
            skipPaths.add(file.getPath());
            // The new full path is turned back into its relative form so both entries use the same
            // form as the stored paths.
            skipPaths.add(fileConfig.getFileSonPath(newFullPath));
            // Registered before the rename, so the paths are already known to the handler when the
            // change happens.
            fileEventHandler.addSkipPaths(skipPaths);
            
            java.io.File oldFile = new java.io.File(oldFullPath);
            java.io.File newFile = new java.io.File(newFullPath);
            
            // A missing source or an existing target means no rename and no overwrite; null is
            // returned with both skip paths still in the list.
            if (oldFile.exists() && !newFile.exists()) {
                // File.renameTo reports failure by returning false, which also ends in null.
                boolean success = oldFile.renameTo(newFile);
                if (success) {
                    log.info("重命名文件成功: {} -> {}", oldFullPath, newFullPath);
                    return finalNewName;
                }
            }
            return null;
        } catch (Exception e) {
            log.error("重命名文件异常", e);
            return null;
        }
    }

    /**
     * 判断名称是否为不含目录部分的单个文件名
     */
    private static boolean isPlainFileName(String name) {
        // Example: "a/b", "a\\b", "." and ".." are refused; "a..b" is accepted because only
        // whole-name dots are checked.
        return name != null && !name.isEmpty()
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && !".".equals(name) && !"..".equals(name);
    }

    /**
     * 判断路径中是否含有上级目录片段 ".."
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) {
            // A null path has no segments and counts as clean.
            return false;
        }
        // Splits on both separators and only an exact ".." segment counts: "a/../b" and "a\\..\\b"
        // match, "a/..b" does not.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 移动文件到历史文件夹
     */
    private boolean moveFileToHistory(CbaFile file, String targetRelativePath, List<String> skipPaths) {
        try {
            // Both paths are stored in relative form and turned into full paths through the
            // config.
            String sourceFullPath = fileConfig.getFileFullPath(file.getPath());
            String targetFullPath = fileConfig.getFileFullPath(targetRelativePath);
            
            // 添加跳过路径
            skipPaths.add(file.getPath());
            // The target is added in relative form, matching the other entries.
            skipPaths.add(targetRelativePath);
            // The whole list built so far is registered again, including entries from earlier
            // files in this group.
            fileEventHandler.addSkipPaths(skipPaths);
            
            // 移动文件
            Path sourcePath = Paths.get(sourceFullPath);
            Path targetPath = Paths.get(targetFullPath);
            // Creates the history folder, or any deeper parent, if it is missing.
            Files.createDirectories(targetPath.getParent());
            // Like renameFileDirect, this never replaces an existing file at the target; an existing
            // target raises an IOException. It returns false only on IOException, and the caller
            // then leaves that record untouched.
            Files.move(sourcePath, targetPath);
            
            // Any unchecked exception, such as an invalid path, is not caught here and propagates
            // out of confirmOrganize.
            return true;
        } catch (IOException e) {
            log.error("移动文件失败: {} -> {}", file.getPath(), targetRelativePath, e);
            return false;
        }
    }

    /**
     * 生成历史文件名
     */
    private String generateHistoryFileName(String originalFileName, int index) {
        // 从原始文件名提取基础名
        String baseName = extractBaseNameForVersion(originalFileName);
        // Unlike getFileExtension, the extension keeps its dot and its case, and a leading-dot
        // name gets none.
        int lastDot = originalFileName.lastIndexOf('.');
        String extension = lastDot > 0 ? originalFileName.substring(lastDot) : "";
        
        // 生成历史版本文件名
        return baseName + "_v" + index + extension;
    }

    /**
     * 从原始文件名提取用于版本管理的基础名
     * 例如: "MP5_v2"、"MP5 备份"、"MP5-backup" → "MP5"
     */
    private String extractBaseNameForVersion(String fileName) {
        // 移除扩展名
        int lastDot = fileName.lastIndexOf('.');
        // Only one trailing suffix, with any separators before it, is removed. Example:
        // "report-backup" gives "report" and "notes 副本" gives "notes"; the version pattern only
        // matches a lowercase v.
        String nameWithoutExt = lastDot > 0 ? fileName.substring(0, lastDot) : fileName;
        
        // 只移除文件名末尾的版本号或常见后缀
        return nameWithoutExt.replaceAll("[-_\\s]*(v\\d+|\\d+|备份|old|backup|副本|最终版)$", "");
    }

    /**
     * 获取版本数量
     */
    public int getVersionCount(String fileId) {
        // An unknown id counts as zero versions instead of throwing.
        CbaFile file = cbaFileService.getById(fileId);
        if (file == null) {
            return 0;
        }

        // The group head is the record's parent when it has one, otherwise the record itself, so
        // asking with a history file or with its main file gives the same group.
        String parentId = (file.getParentId() != null && !file.getParentId().isEmpty()) 
                ? file.getParentId() 
                : file.getId();

        // Counts records whose parentId is the head and that carry a version. The head itself has
        // no parentId and is not counted, so a main file with three history records returns 3.
        // Convert.toInt turns the long count into an int.
        return Convert.toInt(cbaFileService.lambdaQuery()
                .eq(CbaFile::getParentId, parentId)
                .isNotNull(CbaFile::getVersionNumber)
                .count());
    }

    /**
     * 添加文件到已有版本组
     * 
     * @param request 添加请求（包含 fileId, parentId, directoryPath）
     * @return 整理结果（只包含1个历史文件）
     */
    @Transactional
    public OrganizeResult addFileToGroup(AddFileToGroupRequest request) {
        // Only the history count is set to 1 and processed to 0, since the file joins an existing
        // group and no main file changes.
        OrganizeResult result = new OrganizeResult();
        
        String fileId = request.getFileId();
        String parentId = request.getParentId();
        String directoryPath = request.getDirectoryPath();
        // The check runs before any lookup, so a bad directory fails with
        // IllegalArgumentException, not wrapped below.
        if (hasParentSegment(directoryPath)) {
            throw new IllegalArgumentException("目录路径无效");
        }

        // 1. 获取要添加的文件
        CbaFile fileToAdd = cbaFileService.getById(fileId);
        // Missing records throw before any file work, outside the wrapping catch below.
        if (fileToAdd == null) {
            throw new RuntimeException("文件不存在");
        }

        // 2. 获取主文件（版本组的核心）
        CbaFile mainFile = cbaFileService.getById(parentId);
        if (mainFile == null) {
            throw new RuntimeException("主文件不存在");
        }

        // 3. 计算历史文件夹路径
        String historyDirPath = directoryPath + "/" + fileConfig.getHistoryName();

        // From here on, every exception is logged and rethrown as a RuntimeException with "操作失败: "
        // prepended to the original message.
        try {
            // try-with-resources closes the batch context on return and on throw alike.
            try (FileOperationHelper.BatchOperationContext context = fileOperationHelper.createBatchContext()) {
                // The source path is registered first. The target is added once its name is known,
                // and both are added before start().
                context.addSkipPath(fileToAdd.getPath());

                // 4. 获取当前版本组的最大版本号
                String maxVersionStr = getMaxVersionNumberStr(parentId);
                // Works from the group's stored versions, not file names. With an empty group,
                // "v0" is parsed.
                int maxVersion = VersionNumberUtils.parseVersionToNumber(maxVersionStr);
                // Example: if the largest stored version parses to 3, the new file becomes number
                // 4 and gets version "v4" below.
                int newVersionNumber = maxVersion + 1;

                // 5. 生成新的历史文件名
                String newFileName = fileNameGenerator.generateHistoryFileName(
                    mainFile.getName(), 
                    newVersionNumber
                );
                String newPath = historyDirPath + "/" + newFileName;

                context.addSkipPath(newPath);
                // start() is called only after every path the move will touch has been added.
                context.start();

                // 6. 创建历史文件夹
                fileOperationHelper.createDirectory(historyDirPath);

                // 7. 移动文件到历史文件夹
                boolean moveSuccess = fileOperationHelper.moveFile(fileToAdd.getPath(), newPath);
                if (!moveSuccess) {
                    // Thrown before any record change, so the database is left as it was; the
                    // catch below wraps it again.
                    throw new RuntimeException("移动文件失败");
                }

                // 8. 更新数据库记录
                String versionStr = "v" + newVersionNumber;
                // The record is tied to the requested parent id as given, and gets the "v" +
                // number version.
                fileToAdd.setParentId(parentId);
                fileToAdd.setVersionNumber(versionStr);
                fileToAdd.setVersionNumberStr(versionStr);
                fileToAdd.setPath(newPath);
                fileToAdd.setName(newFileName);
                cbaFileService.updateById(fileToAdd);

                // 9. 返回结果
                result.setHistoryCount(1);
                // The lone history count is set before returning, matching the single file moved.
                result.setProcessedCount(0);
                result.setMessage("成功添加文件到版本组");

                return result;
            }

        } catch (Exception e) {
            log.error("添加文件到版本组失败", e);
            // The rethrow is a RuntimeException, so Spring's @Transactional rolls back the record
            // update by default.
            throw new RuntimeException("操作失败: " + e.getMessage());
        }
    }

    /**
     * 获取版本组中的最大版本号字符串
     * 
     * @param parentId 主文件ID
     * @return 最大版本号字符串（如 "1.0", "v1.5"），如果没有则返回 "v0"
     */
    private String getMaxVersionNumberStr(String parentId) {
        // 查询该版本组中所有有版本号的文件，按数值比较取最大版本号
        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        // Group members are the records whose parentId is the given head and that have a version.
        wrapper.eq(CbaFile::getParentId, parentId)
               .isNotNull(CbaFile::getVersionNumber);
        
        String maxVersionStr = null;
        int maxVersion = 0;
        for (CbaFile f : cbaFileService.list(wrapper)) {
            // Kept as a per-record null check even though the query already asks for a version.
            if (f.getVersionNumber() == null) {
                continue;
            }
            int n = VersionNumberUtils.parseVersionToNumber(f.getVersionNumber());
            // The first record always sets the starting value and later ones replace it only when
            // strictly larger, so on a tie the first one listed wins.
            if (maxVersionStr == null || n > maxVersion) {
                maxVersionStr = f.getVersionNumber();
                maxVersion = n;
            }
        }
        if (maxVersionStr != null) {
            return maxVersionStr;
        }
        
        // An empty group gives "v0", so the next number is one more than whatever "v0" parses to.
        return "v0"; // 如果没有任何版本记录，从v0开始
    }

    /**
     * 获取版本组中的最大版本号（数字形式）
     * 
     * @param parentId 主文件ID
     * @return 最大版本号（如果没有版本则返回0）
     */
    private int getMaxVersionNumber(String parentId) {
        // Same lookup as above, returning the parsed number instead of the text.
        String maxVersionStr = getMaxVersionNumberStr(parentId);
        return VersionNumberUtils.parseVersionToNumber(maxVersionStr);
    }

    /**
     * 备份当前文件并开启新版本
     * 
     * @param fileId 文件ID
     * @return 新创建的文件记录
     */
    @Transactional
    public CbaFile backupAndNewVersion(String fileId) {
        // Uses an empty note.
        return backupAndNewVersion(fileId, "");
    }

    /**
     * 备份当前文件并开启新版本
     * 
     * @param fileId 文件ID
     * @param versionNote 版本备注
     * @return 新创建的文件记录
     */
    @Transactional
    public CbaFile backupAndNewVersion(String fileId, String versionNote) {
        // 1. 获取当前文件
        CbaFile currentFile = cbaFileService.getById(fileId);
        // Fails before any file or record work.
        if (currentFile == null) {
            throw new RuntimeException("文件不存在");
        }

        // 2. 获取目录路径
        String directoryPath = getDirectoryPathFromFilePath(currentFile.getPath());
        // The history folder sits beside the current file. A path without a '/' gives "", so this
        // becomes "/" plus the history name.
        String historyDirPath = directoryPath + "/" + fileConfig.getHistoryName();

        // 3. 从文件名提取版本号
        String currentVersionStr = VersionNumberUtils.extractVersionString(currentFile.getName());
        // The version is read from the current name only, not from normalizedName or the stored
        // version field.
        boolean hasVersion = currentVersionStr != null;
        
        int currentVersionNumber;
        if (hasVersion) {
            // Both the number and the text keep the name's version.
            currentVersionNumber = VersionNumberUtils.parseVersionToNumber(currentVersionStr);
        } else {
            // 文件名没有版本号
            currentVersionNumber = 0;
            // An unversioned file counts as 0, so the new version number is 1 in the messages and
            // fallback below.
            currentVersionStr = "v0";
        }
        
        // Used in the log and in the fallback version string, not in the unversioned file name
        // itself.
        int newVersionNumber = currentVersionNumber + 1;
        
        log.info("当前文件: {}, 解析出版本号: {}, 新版本号: {}, 是否有版本号: {}", 
            currentFile.getName(), currentVersionStr, newVersionNumber, hasVersion);

        // 4. 生成新文件名
        // 对于没有版本号的文件，直接创建 _v2.0 版本
        // 对于有版本号的文件，递增版本号
        String extension = getFileExtension(currentFile.getName());
        // Used for the unversioned branch; the versioned branch lets the generator build the whole
        // name.
        String nameWithoutExt = removeExtension(currentFile.getName());
        String newFileName;
        // Versioned names are incremented by the generator; unversioned ones always get "_v2.0",
        // e.g. "report.pdf" becomes "report_v2.0.pdf".
        if (hasVersion) {
            // 有版本号，使用生成器递增
            newFileName = fileNameGenerator.generateNextVersionFileName(currentFile, versionNote);
        } else {
            // 没有版本号，直接创建 _v2.0 版本（无论有没有扩展名）
            newFileName = nameWithoutExt + "_v2.0" + (extension.isEmpty() ? "" : "." + extension);
        }
        
        // The new copy goes in the same folder as the current file, taking its directory part.
        String newFilePath = currentFile.getPath().substring(0, 
            currentFile.getPath().lastIndexOf('/') + 1) + newFileName;
        
        // 从新文件名提取版本号（用于后续数据库保存）
        String actualNewVersionStr = VersionNumberUtils.extractVersionString(newFileName);
        // Fallback when the new name carries no readable version. Example: newVersionNumber 3
        // gives "v3.0".
        if (actualNewVersionStr == null) {
            actualNewVersionStr = "v" + newVersionNumber + ".0";
        }
        
        log.info("新文件名: {}, 解析出版本号: {}", newFileName, actualNewVersionStr);

        try {
            try (FileOperationHelper.BatchOperationContext context = fileOperationHelper.createBatchContext()) {
                // 4. 添加跳过标记
                context.addSkipPath(currentFile.getPath());
                // Source, new copy and history target are all added before start(), so the batch
                // knows every path the copy and move will touch.
                context.addSkipPath(newFilePath);

                // 5. 生成历史文件名（处理重名）
                // 有版本号的文件使用原全名称，没有版本号的文件追加 _v1.0
                String historyFileName;
                // A versioned file keeps its own name in the history folder, with a timestamp only
                // if that name is taken.
                if (hasVersion) {
                    historyFileName = generateHistoryFileNameWithConflictResolution(currentFile, historyDirPath);
                } else {
                    String historyNameWithoutExt = removeExtension(currentFile.getName());
                    String historyExtension = getFileExtension(currentFile.getName());
                    // Example: "report.pdf" becomes "report_v1.0.pdf" and, if that exists,
                    // "report_v1.0_<yyyyMMdd_HHmmss>.pdf".
                    historyFileName = historyNameWithoutExt + "_v1.0"
                            + (historyExtension.isEmpty() ? "" : "." + historyExtension);
                    String candidatePath = historyDirPath + "/" + historyFileName;
                    // Only the history folder is checked for a clash.
                    if (fileOperationHelper.fileExists(candidatePath)) {
                        // 重名，追加时间戳
                        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        historyFileName = historyNameWithoutExt + "_v1.0_" + timestamp
                                + (historyExtension.isEmpty() ? "" : "." + historyExtension);
                    }
                }
                String historyPath = historyDirPath + "/" + historyFileName;
                
                // Added after the final name is known, so the skip path matches where the file
                // will be moved.
                context.addSkipPath(historyPath);

                // start() follows the last addSkipPath.
                context.start();

                // 6. 复制文件保存为新版本
                boolean copySuccess = fileOperationHelper.copyFile(currentFile.getPath(), newFilePath);
                // A failed copy throws before any record is created or any file moved.
                if (!copySuccess) {
                    throw new RuntimeException("复制文件失败，请检查磁盘空间和文件权限");
                }
                log.info("复制文件成功: {} -> {}", currentFile.getPath(), newFilePath);

                // 7. 创建新版本记录（独立的主文件）
                CbaFile newVersionFile = new CbaFile();
                // 复制基本信息
                newVersionFile.setName(newFileName);
                // Fields are copied from the current record, while the modify, create and update
                // times are set to now.
                newVersionFile.setPath(newFilePath);
                newVersionFile.setType(currentFile.getType());
                newVersionFile.setExt(currentFile.getExt());
                newVersionFile.setSize(currentFile.getSize());
                newVersionFile.setModifyTime(new Date());
                newVersionFile.setBuildTime(currentFile.getBuildTime());
                newVersionFile.setCreateTime(new Date());
                newVersionFile.setUpdateTime(new Date());
                // 复制其他属性
                newVersionFile.setTags(currentFile.getTags());
                newVersionFile.setLoveFlag(currentFile.getLoveFlag());
                newVersionFile.setCover(currentFile.getCover());
                newVersionFile.setDuration(currentFile.getDuration());
                newVersionFile.setWidth(currentFile.getWidth());
                newVersionFile.setHeight(currentFile.getHeight());
                newVersionFile.setFileMd5(currentFile.getFileMd5());
                // The new record is explicitly marked as not deleted.
                newVersionFile.setDeleted(0);
                
                // 新版本是独立主文件，版本号取自新文件名
                newVersionFile.setParentId(null);
                // Version taken from the new name, or the fallback, so the record agrees with the
                // file name.
                newVersionFile.setVersionNumber(actualNewVersionStr);
                newVersionFile.setVersionNumberStr(actualNewVersionStr);
                newVersionFile.setVersionNote(versionNote);

                // 8. 保存新版本记录到数据库（先保存，获取新文件ID）
                cbaFileService.save(newVersionFile);
                // save fills in the new record's id, which the child reassignment and the old
                // file's parentId below rely on.
                log.info("新文件记录创建成功: id={}, name={}", newVersionFile.getId(), newFileName);
                
                // 9. 修改所有子文件的 parent_id 为新文件 ID（子文件跟随新版本）
                LambdaQueryWrapper<CbaFile> childWrapper = new LambdaQueryWrapper<>();
                // Every history record of the old head is moved to the new head, so the whole
                // chain follows the newest version.
                childWrapper.eq(CbaFile::getParentId, currentFile.getId());
                List<CbaFile> childFiles = cbaFileService.list(childWrapper);
                for (CbaFile child : childFiles) {
                    child.setParentId(newVersionFile.getId());
                    // One update per child; a group with no children skips this.
                    cbaFileService.updateById(child);
                }
                if (!childFiles.isEmpty()) {
                    log.info("更新了 {} 个子文件的parent_id", childFiles.size());
                }

                // 10. 移动原文件到历史文件夹
                fileOperationHelper.createDirectory(historyDirPath);
                // The move runs after the records are written, so a failure has to undo the new
                // record and the copy by hand.
                boolean moveSuccess = fileOperationHelper.moveFile(currentFile.getPath(), historyPath);
                if (!moveSuccess) {
                    // 移动失败，回滚新文件和新记录
                    log.error("移动文件到历史文件夹失败，开始回滚");
                    // The new record and the copied file are removed. Child parentId updates are
                    // left to the transaction, which rolls back when the RuntimeException below
                    // reaches @Transactional.
                    cbaFileService.removeById(newVersionFile.getId());
                    fileOperationHelper.deleteFile(newFilePath);
                    throw new RuntimeException("移动文件到历史文件夹失败");
                }
                log.info("移动原文件到历史文件夹成功: {} -> {}", currentFile.getPath(), historyPath);

                // 11. 更新原文件记录（设为历史版本，关联到新主文件）
                // 如果原文件没有版本号，给它设置版本号 v1.0
                String historyVersionStr;
                // A versioned file keeps its version; an unversioned one gets "v1.0" to match its
                // "_v1.0" history name.
                if (hasVersion) {
                    historyVersionStr = currentVersionStr;
                } else {
                    historyVersionStr = "v1.0";  // 原文件从无版本变为 v1.0
                }
                
                // The old head becomes a history record of the new one, next to its former
                // children.
                currentFile.setParentId(newVersionFile.getId()); // 关联到新主文件
                currentFile.setVersionNumber(historyVersionStr);
                currentFile.setVersionNumberStr(historyVersionStr);
                currentFile.setPath(historyPath);
                currentFile.setName(historyFileName);
                // Path and name are updated only after the move, so the record points at the
                // file's real place.
                cbaFileService.updateById(currentFile);

                log.info("备份并开启新版本成功: 原文件(版本{}) {} -> 历史文件夹 {}, 新文件(版本{}) {}", 
                    historyVersionStr, currentFile.getName(), historyPath, 
                    actualNewVersionStr, newFileName);
                
                // Returning inside try-with-resources still closes the batch context first.
                return newVersionFile;

            }

        } catch (Exception e) {
            log.error("备份并开启新版本失败", e);
            // Wraps any failure, including the move error above, into a RuntimeException with
            // "操作失败: " prepended, which makes Spring roll back the transaction.
            throw new RuntimeException("操作失败: " + e.getMessage());
        }
    }

    /**
     * 生成历史文件名，处理重名冲突
     * 使用文件原名称（不递增版本号），如果重名则使用时间戳
     */
    private String generateHistoryFileNameWithConflictResolution(CbaFile currentFile, String historyDirPath) {
        // The current name is tried first, unchanged, with no version increment.
        String originalFileName = currentFile.getName();
        String extension = getFileExtension(originalFileName);
        String nameWithoutExt = removeExtension(originalFileName);
        
        // 尝试使用原文件名
        String targetFileName = originalFileName;
        // The clash check uses the history-folder path in relative form.
        String targetFullPath = historyDirPath + "/" + targetFileName;

        // 检查历史文件夹中是否已存在同名文件
        if (fileOperationHelper.fileExists(targetFullPath)) {
            // 重名，使用时间戳
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // Example: "MP5_v2.0.zip" already present becomes "MP5_v2.0_<yyyyMMdd_HHmmss>.zip";
            // the extension is lowercased.
            targetFileName = nameWithoutExt + "_" + timestamp + (extension.isEmpty() ? "" : "." + extension);
            
            log.info("历史文件夹中已存在同名文件 {}，使用新名称: {}", originalFileName, targetFileName);
        }
        
        // No second existence check is made on the timestamped name.
        return targetFileName;
    }

    /**
     * 移除文件扩展名
     */
    private String removeExtension(String fileName) {
        int lastDot = fileName.lastIndexOf('.');
        // Example: "a.b.c" gives "a.b"; ".env" stays ".env" because a dot at index 0 is not
        // treated as an extension.
        return lastDot > 0 ? fileName.substring(0, lastDot) : fileName;
    }
    
    /**
     * 从文件路径中提取目录路径
     */
    private String getDirectoryPathFromFilePath(String filePath) {
        // A null or empty path gives the root form "".
        if (filePath == null || filePath.isEmpty()) {
            return "";
        }
        int lastSlash = filePath.lastIndexOf('/');
        // Example: "x/y/a.zip" gives "x/y". Both "a.zip" and "/a.zip" give "", since a slash at
        // index 0 is not counted.
        if (lastSlash > 0) {
            return filePath.substring(0, lastSlash);
        }
        return "";
    }
}

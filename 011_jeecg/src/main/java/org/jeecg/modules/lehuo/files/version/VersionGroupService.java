/*
 * Builds candidate version groups for one directory. It lists the non-deleted files under the
 * path, leaving out the history folder directly beneath it, and drops records whose file is
 * missing on disk. When includeArchived is set, it also adds their child version rows found
 * through parent_id. The version engine then groups the files by key, and each group is kept or
 * dropped by counting version-like and plain files. The survivor's main file is picked by sort
 * order. The code rewrites the archived flag on the shared CbaFile entities, so flags seen by
 * callers reflect the last step.
 */
package org.jeecg.modules.lehuo.files.version;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.config.file.FileConfig;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.version.engine.VersionEngine;
import org.jeecg.modules.lehuo.files.version.engine.VersionEngineFactory;
import org.jeecg.modules.lehuo.files.version.vo.CandidatesResultVO;
import org.jeecg.modules.lehuo.files.version.vo.VersionCandidateVO;
import org.jeecg.modules.lehuo.service.ICbaFileService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 版本分组服务
 * <p>
 * 提供文件版本分析能力，包括：
 * - 获取候选版本组（扫描目录）
 *
 */

@Slf4j
@Service
public class VersionGroupService {

    /**
     * Lists files, counts children for isHasChildren and deletes records whose files no longer
     * exist.
     */
    @Autowired
    private ICbaFileService cbaFileService;

    /**
     * Supplies the history folder name and maps a stored path to an absolute disk path.
     */
    @Autowired
    private FileConfig fileConfig;

    /**
     * The engine decides which files share a group; its map keys become the group names.
     */
    @Autowired
    private VersionEngineFactory engineFactory;

    /**
     * 获取候选版本组
     * <p>
     * 扫描指定目录，识别可整理的版本文件组
     *
     * @param directoryPath   目录路径
     * @param includeSubDir   是否包含子目录
     * @param includeArchived 是否包含已归档文件
     * @return 候选版本组结果
     */
    public CandidatesResultVO getCandidates(String directoryPath,
                                            boolean includeSubDir,
                                            boolean includeArchived) {
        CandidatesResultVO result = new CandidatesResultVO();
        result.setDirectoryPath(directoryPath);

        // 1. 查询目录下的未归档文件
        List<CbaFile> unarchivedFiles = queryUnarchivedFiles(directoryPath, includeSubDir);

        // 2. 根据 includeArchived 参数决定是否查询已归档文件（parentId 指向上述文件）
        List<CbaFile> allFiles = new ArrayList<>(unarchivedFiles);
        // Children are looked up only for files inside the directory, so version rows of files
        // outside it are never added.
        if (includeArchived) {
            List<CbaFile> archivedFiles = queryArchivedFilesByParentId(unarchivedFiles);
            Set<String> existingIds = unarchivedFiles.stream().map(CbaFile::getId).collect(Collectors.toSet());
            // A child that also lies in the scanned directory is already in the list, and the id
            // set keeps it from being added twice.
            archivedFiles.stream().filter(f -> !existingIds.contains(f.getId())).forEach(allFiles::add);
        }

        // The total counts files after the disk check and the deduplication, but before grouping.
        result.setTotalFiles(allFiles.size());

        // This early return does not set candidateGroups.
        if (allFiles.isEmpty()) {
            result.setCandidates(new ArrayList<>());
            result.setUngroupedFiles(new ArrayList<>());
            return result;
        }

        // 3. 调用版本引擎进行分组
        VersionEngine engine = engineFactory.getEngine();
        Map<String, List<CbaFile>> groups = engine.groupFiles(allFiles);

        // 4. 将有效分组转换为 VersionCandidateVO
        List<VersionCandidateVO> candidates = new ArrayList<>();
        for (Map.Entry<String, List<CbaFile>> entry : groups.entrySet()) {
            List<CbaFile> groupFiles = entry.getValue();

            // 统计各类文件数量
            int totalCount = groupFiles.size();
            // isArchivedFileIncludeMainFile may run a child-count query for each file, and both
            // streams evaluate it for every file in the group.
            long unarchivedCount = groupFiles.stream().filter(f -> !isArchivedFileIncludeMainFile(f)).count();
            long archivedCount = groupFiles.stream().filter(f -> isArchivedFileIncludeMainFile(f)).count();

            // 有效组判定
            boolean isValidGroup;
            // Worked cases: a main file with children plus one plain file gives archived 1,
            // unarchived 1, total 2, so the group is valid. A lone file with children gives total
            // 1, so it is invalid. Two plain files are valid.
            if (archivedCount > 0) {
                // 有已归档文件：必须包含未归档文件，且总文件数>=2
                isValidGroup = totalCount >= 2 && unarchivedCount >= 1;
            } else {
                // 无已归档文件：必须包含至少2个未归档文件
                isValidGroup = unarchivedCount >= 2;
            }

            if (!isValidGroup) {
                continue;
            }
            // 按是否为已归档的版本文件（不含主文件）重新标记归档状态
            for (CbaFile file : groupFiles) {
                // This overwrites the true set in queryArchivedFilesByParentId. A main file that
                // only has children now becomes false, and only rows with both a parent id and a
                // version number stay true.
                file.setArchived(isArchivedFileExceptMainFile(file));
            }

            // 确定主文件
            CbaFile mainFile = determineMainFile(groupFiles);
            // determineMainFile returns null only for a null or empty list.
            if (mainFile == null) {
                continue;
            }

            // 构建 VersionCandidateVO
            VersionCandidateVO candidate = new VersionCandidateVO();

            // 基本信息
            candidate.setGroupId(UUID.randomUUID().toString());
            candidate.setGroupName(entry.getKey());
            candidate.setFileType(mainFile.getType());

            // 主文件信息
            candidate.setMainFile(mainFile);
            candidate.setArchived(mainFile.getArchived());

            // 历史文件信息（分组中除主文件外的所有文件）
            List<CbaFile> historyFiles = new ArrayList<>();
            for (CbaFile file : groupFiles) {
                // Files are matched by id, so every file except the main file becomes history.
                if (!file.getId().equals(mainFile.getId())) {
                    historyFiles.add(file);
                }
            }
            candidate.setHistoryFiles(historyFiles);

            // 统计信息
            candidate.setTotalVersions(totalCount);
            // The count includes main files that have children, so it can exceed the number of
            // history files flagged as archived.
            candidate.setArchivedVersions((int) archivedCount);

            candidates.add(candidate);
        }

        result.setCandidates(candidates);
        result.setCandidateGroups(candidates.size());
        // No ungrouped files are reported: files in groups that fail validation are dropped rather
        // than listed.
        result.setUngroupedFiles(new ArrayList<>());

        return result;
    }


    /**
     * 查询目录下未删除的文件
     * <p>
     * - 包含子目录中的文件，排除目录下 _history 目录中的文件
     * - 过滤磁盘上不存在的文件，并删除其数据库记录
     *
     * @param directoryPath 文件路径
     * @param includeSubDir 是否包含子目录（当前未参与查询）
     * @return 文件列表
     */
    private List<CbaFile> queryUnarchivedFiles(String directoryPath, boolean includeSubDir) {
        // 标准化路径
        String normalizedPath = normalizeDirectoryPath(directoryPath);

        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();

        // 基本条件
        wrapper.eq(CbaFile::getDeleted, 0);

        // likeRight builds path LIKE '/dir/%', which matches every nested subfolder whatever
        // includeSubDir says. An empty or null directory gives the prefix "/".
        String prefix = normalizedPath + "/";
        wrapper.likeRight(CbaFile::getPath, prefix);

        // 排除该目录下 _history 目录中的文件
        // 使用 FileConfig 中配置的 _history 目录名
        String historyPattern = prefix + fileConfig.getHistoryName() + "/%";
        // Only the history folder directly under the scanned directory is excluded. /a/<history>/x
        // is dropped, but /a/b/<history>/x stays.
        wrapper.notLike(CbaFile::getPath, historyPattern);

        // 查询
        List<CbaFile> files = cbaFileService.list(wrapper);

        if (files.isEmpty()) {
            return files;
        }

        // 过滤掉物理不存在的文件
        List<CbaFile> validFiles = files.parallelStream()
                .filter(file -> {
                    // The stored path is resolved through FileConfig. Directories and missing
                    // paths both fail the check and are treated as missing.
                    String fullPath = fileConfig.getFileFullPath(file.getPath());
                    File diskFile = new File(fullPath);
                    boolean exists = diskFile.exists() && diskFile.isFile();
                    if (!exists) {
                        log.warn("文件不存在: id={}, path={}", file.getId(), file.getPath());
                    }
                    return exists;
                })
                .collect(Collectors.toList());

        // 清理数据库中不存在的文件记录
        List<String> invalidFileIds = files.stream()
                .filter(file -> !validFiles.contains(file))
                .map(CbaFile::getId)
                .collect(Collectors.toList());

        if (!invalidFileIds.isEmpty()) {
            try {
                // If deletion fails, the error is only logged, and the method still returns just
                // the files found on disk.
                cbaFileService.removeByIds(invalidFileIds);
                log.info("已清理 {} 条不存在的文件记录", invalidFileIds.size());
            } catch (Exception e) {
                log.error("清理文件记录失败: {}", e.getMessage(), e);
            }
        }

        return validFiles;
    }

    /**
     * 根据未归档文件的 ID 查询对应的已归档文件（版本文件）
     * <p>
     * 使用 parent_id 进行关联查询
     *
     * @param unarchivedFiles 未归档文件列表
     * @return 已归档文件列表
     */
    private List<CbaFile> queryArchivedFilesByParentId(List<CbaFile> unarchivedFiles) {
        // An empty input returns a new empty list without querying the database.
        if (unarchivedFiles == null || unarchivedFiles.isEmpty()) {
            return new ArrayList<>();
        }

        // 提取未归档文件的 ID
        List<String> mainFileIds = unarchivedFiles.stream()
                .map(CbaFile::getId)
                .collect(Collectors.toList());

        if (mainFileIds.isEmpty()) {
            return new ArrayList<>();
        }

        // 使用 parent_id 查询版本文件
        LambdaQueryWrapper<CbaFile> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(CbaFile::getDeleted, 0);
        wrapper.in(CbaFile::getParentId, mainFileIds);
        // 排除 version_number 为 0 的记录
        wrapper.ne(CbaFile::getVersionNumber, 0);

        List<CbaFile> archivedFiles = cbaFileService.list(wrapper);

        for (CbaFile file : archivedFiles) {
            // Grouped files have this flag recomputed later in getCandidates.
            file.setArchived(true);
        }

        return archivedFiles;
    }

    /**
     * A version file is one with a non-empty parent id and a non-empty version number.
     */
    private boolean isArchivedFileExceptMainFile(CbaFile file) {
        if (file.getParentId() != null && !file.getParentId().isEmpty() && StringUtils.isNotEmpty(file.getVersionNumber())) {
            return true;
        }
        return false;
    }

    /**
     * Also true for a file with any child row. isHasChildren counts children without filtering on
     * deleted, so deleted children count too.
     */
    private boolean isArchivedFileIncludeMainFile(CbaFile file) {
        if (file.getParentId() != null && !file.getParentId().isEmpty() && StringUtils.isNotEmpty(file.getVersionNumber())) {
            return true;
        }
        if (isHasChildren(file)) {
            return true;
        }
        return false;
    }

    /**
     * 判断文件是否有子文件
     */
    private boolean isHasChildren(CbaFile file) {
        // A null file counts as having no children and issues no query.
        if (file == null) {
            return false;
        }

        // 查询指定文件是否有子文件
        Long childCount = cbaFileService.lambdaQuery()
                .eq(CbaFile::getParentId, file.getId())
                .count();
        return childCount > 0;
    }

    /**
     * 确定主文件
     *
     * @param files 文件列表
     * @return 主文件
     */
    private CbaFile determineMainFile(List<CbaFile> files) {
        // An empty group yields null, and the caller then skips that group.
        if (files == null || files.isEmpty()) {
            return null;
        }

        if (files.size() == 1) {
            return files.get(0);
        }

        // 按优先级排序：1. 未归档优先 2. 文件名中的版本号 3. 修改时间
        List<CbaFile> sorted = new ArrayList<>(files);
        // Boolean.compare(false, true) is negative, so non-version files sort first. Among them,
        // "plan_05.docx" beats "plan_03.docx". Equal numbers fall back to modify time, newest
        // first.
        sorted.sort((a, b) -> {
            // 未归档优先（优先级更高）
            boolean aArchived = isArchivedFileExceptMainFile(a);
            boolean bArchived = isArchivedFileExceptMainFile(b);
            if (aArchived != bArchived) {
                return Boolean.compare(aArchived, bArchived);
            }

            // 按文件名中的版本号降序，选择版本号最大的作为基准文件
            int versionA = extractVersionNumberFromName(a.getName());
            int versionB = extractVersionNumberFromName(b.getName());

            if (versionA != versionB) {
                return Integer.compare(versionB, versionA); // 降序：版本号大的优先成为主文件
            }

            // 修改时间降序（最新的优先）
            Date timeA = a.getModifyTime();
            Date timeB = b.getModifyTime();
            // Files with a null modify time sort after files that have a time.
            if (timeA == null && timeB == null) {
                return 0;
            } else if (timeA == null) {
                return 1;
            } else if (timeB == null) {
                return -1;
            }
            return timeB.compareTo(timeA);
        });

        return sorted.get(0);
    }

    /**
     * 从文件名中提取版本号
     * <p>
     * 支持格式：文件名_01、文件名_v01 等
     * 注意：需要先去除文件后缀（如 .jpg、.png 等），再提取版本号
     *
     * @param fileName 文件名
     * @return 版本号，未找到或数字过大时返回 0
     */
    private int extractVersionNumberFromName(String fileName) {
        if (fileName == null) {
            return 0;
        }

        // 首先去除文件后缀（如 .jpg、.png 等）
        int dotIndex = fileName.lastIndexOf('.');
        // dotIndex > 0 leaves a name like ".env" whole, and "a.b.docx" becomes "a.b".
        String name = (dotIndex > 0) ? fileName.substring(0, dotIndex) : fileName;

        try {
            // 优先匹配名称末尾下划线后面的数字（如 _01、_02）
            Pattern underscorePattern = Pattern.compile("_(\\d+)$");
            Matcher underscoreMatcher = underscorePattern.matcher(name);
            if (underscoreMatcher.find()) {
                return Integer.parseInt(underscoreMatcher.group(1));
            }

            // 否则取名称中第一个数字串（可带 v/V 前缀）
            Pattern pattern = Pattern.compile(
                    "(?i)[vV]?(\\d+)"                                              // v/V后跟数字，或直接数字
            );

            // find returns the first digit run in the name, so "draft3_final" yields 3.
            Matcher matcher = pattern.matcher(name);
            if (matcher.find()) {
                String numStr = matcher.group(1);
                // The lookahead keeps at least one digit, so "00" becomes "0" rather than an empty
                // string.
                return Integer.parseInt(numStr.replaceFirst("^0+(?=\\d)", ""));
            }
        } catch (NumberFormatException e) {
            // 数字超出 int 范围（如时间戳），视为无版本号
            return 0;
        }
        // A name with no digits at all has version 0, which ranks it below any numbered name.
        return 0;
    }

    /**
     * 标准化目录路径
     */
    private String normalizeDirectoryPath(String path) {
        // Null or empty becomes "", which makes the caller's prefix "/".
        if (path == null || path.isEmpty()) {
            return "";
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        // "docs/" becomes "/docs", so the caller adds exactly one slash before matching.
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

}

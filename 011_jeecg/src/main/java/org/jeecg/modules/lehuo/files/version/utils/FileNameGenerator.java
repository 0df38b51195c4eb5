/*
 * Builds file names for new versions and for copies moved into a history folder.
 * generateNextVersionFileName reads the version number from the current name and adds one. It then
 * asks VersionParserUtils for a naming rule inferred from that single file and hands the rule to
 * generateFileNameByRule, which assembles the name, date and version parts. The two history
 * methods work from the current name alone: one appends a _v suffix, and the other keeps the name
 * unless FileOperationHelper reports that it already exists in the target folder, in which case a
 * timestamp is added.
 */
package org.jeecg.modules.lehuo.files.version.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.FileOperationHelper;
import org.jeecg.modules.lehuo.files.version.vo.NamingRuleConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 文件名生成器
 * 
 * <p>负责根据命名规则生成新版本文件名</p>
 * <p>命名规则由名称、日期、版本号等部分按配置顺序用分隔符拼接而成</p>
 * 
 * @see NamingRuleConfig
 * @see VersionParserUtils
 */
@Component
public class FileNameGenerator {
    private static final Logger log = LoggerFactory.getLogger(FileNameGenerator.class);
    
    @Autowired
    private VersionParserUtils versionParserUtils;

    @Autowired
    FileOperationHelper fileOperationHelper;
    /**
     * 生成新版本文件名（自动识别命名规则）
     * 
     * @param currentFile 当前文件
     * @return 新文件名（不含路径）
     */
    public String generateNextVersionFileName(CbaFile currentFile) {
        return generateNextVersionFileName(currentFile, null);
    }
    
    /**
     * 生成新版本文件名（带版本备注）
     * 
     * @param currentFile 当前文件
     * @param versionNote 版本备注（当前未使用）
     * @return 新文件名（不含路径）
     */
    public String generateNextVersionFileName(CbaFile currentFile, String versionNote) {
        if (currentFile == null) {
            throw new RuntimeException("当前文件不能为空");
        }
        
        String fileName = currentFile.getName();
        String extension = getFileExtension(fileName);
        String nameWithoutExt = removeExtension(fileName);
        
        // 识别当前文件的版本号
        Integer currentVersion = VersionNumberUtils.extractVersionNumber(fileName);
        // A name with no recognizable version counts as version 0, so the first generated name
        // carries version 1; a file at version 2 yields version 3.
        if (currentVersion == null) {
            // 如果无法识别版本号，从0开始
            currentVersion = 0;
        }
        
        // 生成新版本号
        int newVersionNumber = currentVersion + 1;
        
        // 使用VersionParserUtils自动识别命名规则
        List<CbaFile> fileList = Collections.singletonList(currentFile);
        // The rule is inferred from a one-element list, so it reflects only this file's own name
        // pattern.
        NamingRuleConfig namingRule = versionParserUtils.parseNamingRule(fileList);
        
        // 根据命名规则生成新名称
        String newName = generateFileNameByRule(namingRule, newVersionNumber, extension);
        
        log.info("生成新文件名: {} (版本{} -> 版本{}) -> {}", 
                fileName, currentVersion, newVersionNumber, newName);
        
        return newName;
    }
    
    /**
     * 根据命名规则生成文件名
     * 
     * @param namingRule 命名规则配置
     * @param versionNumber 版本号
     * @param extension 文件扩展名
     * @return 生成的文件名
     */
    public String generateFileNameByRule(NamingRuleConfig namingRule, int versionNumber, String extension) {
        StringBuilder nameBuilder = new StringBuilder();
        // Null fields in the rule fall back to defaults here and below: separator "_", base name
        // "file", version prefix "v" and version format "x.x".
        String separator = namingRule.getSeparator() != null ? namingRule.getSeparator() : "_";
        
        // 1. 基础文件名
        String baseName = namingRule.getBaseName();
        if (baseName == null || baseName.isEmpty()) {
            baseName = "file";
        }
        
        // 2. 准备日期字符串
        String dateStr = "";
        // A date part is produced only when hasDate is true and a format is given; this guard also
        // keeps a null format away from the switch in getCurrentDateString.
        if (namingRule.getHasDate() != null && namingRule.getHasDate() && namingRule.getDateFormat() != null) {
            dateStr = getCurrentDateString(namingRule.getDateFormat());
        }
        
        // 3. 准备版本号字符串
        String versionStr = "";
        if (namingRule.getHasVersion() != null && namingRule.getHasVersion()) {
            String prefix = namingRule.getVersionPrefix() != null ? namingRule.getVersionPrefix() : "v";
            String format = namingRule.getVersionFormat() != null ? namingRule.getVersionFormat() : "x.x";
            // The version text itself comes from VersionNumberUtils, which decides its exact shape
            // for a given prefix and format.
            versionStr = VersionNumberUtils.generateVersionString(prefix, versionNumber, format);
        }
        
        // 4. 优先使用orderList动态拼接
        List<NamingRuleConfig.OrderItem> orderList = namingRule.getOrderList();
        // Example: with the items name, date and version all enabled, base "report", separator
        // "_", format "yyyyMMdd" and extension "docx", the result is report_<today>_<version
        // text>.docx. A disabled item, or an empty date or version string, is left out, so no
        // doubled separators appear.
        if (orderList != null && !orderList.isEmpty()) {
            List<String> parts = new ArrayList<>();
            
            for (NamingRuleConfig.OrderItem item : orderList) {
                if (item.getEnabled() != null && item.getEnabled()) {
                    // Keys other than name, date and version add nothing, and a null key would
                    // make this string switch throw NullPointerException.
                    switch (item.getKey()) {
                        case "name":
                            parts.add(baseName);
                            break;
                        case "date":
                            if (!dateStr.isEmpty()) {
                                parts.add(dateStr);
                            }
                            break;
                        case "version":
                            if (!versionStr.isEmpty()) {
                                parts.add(versionStr);
                            }
                            break;
                    }
                }
            }
            
            // 5. 用分隔符拼接所有部分
            nameBuilder.append(String.join(separator, parts));
        } else {
            // 6. 如果orderList为空，使用默认顺序：baseName_version
            nameBuilder.append(baseName);
            // Without an order list the date is not used even when hasDate is set; the name is the
            // base alone, or the base, separator and version, e.g. file_<version text>.
            if (!versionStr.isEmpty()) {
                nameBuilder.append(separator).append(versionStr);
            }
        }
        
        // 添加扩展名
        if (extension != null && !extension.isEmpty()) {
            // If the enabled order items produced no parts, the result is only the dot and the
            // extension, e.g. ".json".
            nameBuilder.append(".").append(extension);
        }
        
        return nameBuilder.toString();
    }
    
    /**
     * 从文件名中提取当前版本号
     * 
     * @param nameWithoutExt 不含扩展名的文件名
     * @param namingRule 命名规则
     * @return 版本号，如果无法识别返回0
     */
    private Integer extractCurrentVersionNumber(String nameWithoutExt, NamingRuleConfig namingRule) {
        // 尝试从文件名中提取版本号
        Integer version = VersionNumberUtils.extractVersionNumber(nameWithoutExt);
        if (version != null) {
            return version;
        }
        
        // 否则取文件名末尾的数字
        Pattern endNumberPattern = Pattern.compile("(\\d+)$");
        Matcher matcher = endNumberPattern.matcher(nameWithoutExt);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        
        return 0;
    }
    
    /**
     * 获取当前日期字符串
     * 
     * @param format 日期格式
     * @return 日期字符串
     */
    private String getCurrentDateString(String format) {
        java.util.Date now = new java.util.Date();
        SimpleDateFormat sdf;
        
        switch (format) {
            case "yyyyMMdd":
                sdf = new SimpleDateFormat("yyyyMMdd");
                break;
            case "yyyy-MM-dd":
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                break;
            case "MMdd":
                sdf = new SimpleDateFormat("MMdd");
                break;
            // Only three patterns are recognized; any other format string, such as "yyyy/MM/dd",
            // is replaced by yyyyMMdd instead of being used as given.
            default:
                sdf = new SimpleDateFormat("yyyyMMdd");
        }
        
        return sdf.format(now);
    }
    
    /**
     * 获取文件扩展名
     * 
     * @param fileName 文件名
     * @return 扩展名（不含点号）
     */
    private String getFileExtension(String fileName) {
        int lastDotIndex = fileName.lastIndexOf('.');
        // Returns the text after the last dot, without the dot, or an empty string when there is
        // no dot: "a.b.json" gives "json".
        return lastDotIndex == -1 ? "" : fileName.substring(lastDotIndex + 1);
    }
    
    /**
     * 去除文件扩展名
     * 
     * @param fileName 文件名
     * @return 不含扩展名的文件名
     */
    private String removeExtension(String fileName) {
        int lastDotIndex = fileName.lastIndexOf('.');
        // A dot at index 0 is not treated as a separator, so ".env" keeps its whole name here.
        return lastDotIndex > 0 ? fileName.substring(0, lastDotIndex) : fileName;
    }
    
    /**
     * 生成历史文件名
     * 
     * <p>生成规则：在去除版本号的基础文件名末尾添加版本后缀 {@code _v{version}}</p>
     * 
     * @param currentFileName 当前文件名
     * @param versionNumber 当前文件的版本号
     * @return 历史文件名
     */
    public String generateHistoryFileName(String currentFileName, int versionNumber) {
        String extension = getFileExtension(currentFileName);
        String baseName = VersionNumberUtils.getBaseNameWithoutVersion(currentFileName);
        
        // When VersionNumberUtils yields no base, the name without its extension is used; e.g.
        // "Test1.json" at version 3 becomes "Test1_v3.json".
        if (baseName == null || baseName.isEmpty()) {
            baseName = removeExtension(currentFileName);
        }
        
        // 历史版本命名：基础文件名_v{版本号}
        return baseName + "_v" + versionNumber + 
               (extension.isEmpty() ? "" : "." + extension);
    }
    
    /**
     * 生成历史文件名（处理冲突）
     * 
     * <p>如果历史文件夹中已存在同名文件，使用原始文件名+时间戳命名</p>
     * 
     * @param currentFile 当前文件
     * @param historyDirPath 历史文件夹路径
     * @return 历史文件名（如果有冲突，返回带时间戳的文件名）
     * 
     * <br> Example
     * <pre>
     * 情况1（无冲突）：
     * currentFile: Test/Test1.json
     * → 生成: Test1.json
     * 
     * 情况2（有冲突 - 已有相同的历史文件）：
     * currentFile: Test/Test1.json
     * historyDirPath: Test/历史文件夹
     * → 检查发现 "Test/历史文件夹/Test1.json" 已存在
     * → 生成: Test1_20231230_170000.json
     * </pre>
     */
    public String generateHistoryFileNameWithConflictResolution(CbaFile currentFile, String historyDirPath) {
        String originalFileName = currentFile.getName();
        String extension = getFileExtension(originalFileName);
        String nameWithoutExt = removeExtension(originalFileName);
        
        // 先尝试原始文件名
        String targetFileName = originalFileName;

        // Folder and name are joined with a plain "/", so a historyDirPath ending in "/" gives a
        // double slash in the checked path. If the helper is not injected, no check is made and
        // the original name is returned.
        String targetFullPath = historyDirPath + "/" + targetFileName;

        // 检查历史文件夹中是否已存在同名文件
         if (fileOperationHelper != null && fileOperationHelper.fileExists(targetFullPath)) {
            // 有冲突，使用原始文件名+时间戳
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The yyyyMMdd_HHmmss pattern turns Test1.json into a name like
            // Test1_<yyyyMMdd>_<HHmmss>.json; the extension is kept and only the part before the
            // last dot changes.
            targetFileName = nameWithoutExt + "_" + timestamp + 
                           (extension.isEmpty() ? "" : "." + extension);
            
            log.info("历史文件夹中已存在同名文件 {}，使用新名称: {}", originalFileName, targetFileName);
        }
        
        return targetFileName;
    }
}

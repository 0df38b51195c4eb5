/*
 * Turns version labels found in file names into numeric sort keys and back, picks out base names
 * for grouping, and sorts file lists by version. Most helpers start from extractVersionString,
 * which tries a fixed series of patterns in priority order on the name without its extension.
 * versionToSortInteger encodes a label as major*10000 + minor*100 + patch, and
 * sortAndFillVersionNumbers relies on it to order files. detectVersionFormat names a layout that
 * generateVersionString accepts, so a label's style can be read from one file and reused for a new
 * number. All members are static and share no mutable state.
 */
package org.jeecg.modules.lehuo.files.version.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.lehuo.entity.CbaFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 版本号工具类
 * 
 * 版本号格式定义：
 * | 版本号 | versionNumber (Integer) |
 * |--------|------------------------|
 * | v0.1   | 1                      |
 * | v0.21  | 21                     |
 * | v1.0   | 10000                  |
 * | v1.1   | 10100                  |
 * | v2.3   | 20300                  |
 * | v7.0   | 70000                  |
 * 
 * 计算规则：major * 10000 + minor * 100 + patch（v0.x 除外，v0.x 直接取 minor）
 */
@Component
public class VersionNumberUtils {
    
    private static final Logger log = LoggerFactory.getLogger(VersionNumberUtils.class);

    // 匹配版本号前缀：v 或 V
    private static final Pattern VERSION_PREFIX_PATTERN = Pattern.compile("^([vV])?(.*)$");

    // 匹配任意版本号格式：v1、V2、v3.0、v4.0.0
    private static final Pattern VERSION_WITH_PREFIX_PATTERN = Pattern.compile("([vV])(\\d+(?:\\.\\d+)?(?:\\.\\d+)?)");

    // 匹配版本号前缀和数字：支持 v1、V2、版本1、ver1、r1
    private static final Pattern VERSION_NUMBER_PATTERN = Pattern
            .compile("(?:[vV]|版本|ver|r)?(\\d+(?:\\.\\d+){0,2})");

    // 匹配副本版本号：_副本1、_副本2
    private static final Pattern COPY_NUMBER_PATTERN = Pattern.compile("_副本(\\d+)$");

    // 匹配括号版本号：(1)、(2)
    private static final Pattern BRACKET_NUMBER_PATTERN = Pattern.compile("\\((\\d+)\\)$");
    
    // ==================== 核心转换方法 ====================
    
    /**
     * 将版本号字符串转换为 Integer（用于存储和排序）
     * 
     * 计算规则：
     * - v0.1 → 1，v0.21 → 21（v0.x 直接取 minor）
     * - v1.0 → 10000，v1.1 → 10100（major * 10000 + minor * 100 + patch）
     * - v2.3 → 20300，v7.0 → 70000
     * 
     * @param versionStr 版本号字符串，如 "v1.1"、"v0.21"
     * @return 排序用的 Integer 值
     */
    public static Integer versionToSortInteger(String versionStr) {
        if (versionStr == null || versionStr.isEmpty()) {
            return 0;
        }
        
        // 移除前缀 v
        String cleanVersion = versionStr.replaceAll("^[vV]", "");
        
        // 移除前导零（如 00002 → 2）
        cleanVersion = cleanVersion.replaceAll("^0+(?=\\d)", "");
        
        // 分割版本号
        String[] parts = cleanVersion.split("\\.");
        
        // A label with no major part (for example "v") or with a non-numeric part (for example
        // "1.beta") makes parseInt throw and falls to the catch, which gives 0.
        try {
            // Leading zeros were stripped above while one zero is kept before a dot, so "v007"
            // becomes "7" (key 70000) and "v00.5" becomes "0.5". Missing parts count as 0.
            int major = parts.length > 0 ? Integer.parseInt(parts[0]) : 0;
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
            
            // v0.x 格式：直接取 minor
            if (major == 0) {
                // A zero major ignores patch, so "v0.2.9" gives 2 and "v0.21" gives 21. For v1.0
                // and later, minor and patch must stay below 100 to keep keys distinct: "v1.100"
                // gives 20000, the same as "v2.0".
                return minor;
            }
            
            // v1.0+ 格式：major * 10000 + minor * 100 + patch
            return (int) Math.min(Integer.MAX_VALUE, major * 10000L + minor * 100L + patch);
        } catch (NumberFormatException e) {
            // Failures are logged and mapped to 0, so unparsable labels sort together with empty
            // ones.
            log.warn("解析版本号失败: {}", versionStr, e);
            return 0;
        }
    }
    
    /**
     * 将 Integer 还原为版本号字符串（用于展示）
     * 
     * 还原规则：
     * - 1 → "v0.1"，21 → "v0.21"（v0.x）
     * - 10000 → "v1.0"，10100 → "v1.1"（major * 10000 + minor * 100）
     * 
     * @param sortInt Integer 值
     * @return 版本号字符串，如 "v1.1"、"v0.21"
     */
    public static String sortIntegerToVersionString(Integer sortInt) {
        // Null and 0 are shown as "v1.0", which is also the default label that the sorter assigns
        // to files without a version.
        if (sortInt == null || sortInt == 0) {
            return "v1.0";
        }
        
        // v0.x 格式：直接转为 minor
        if (sortInt < 100) {
            // Keys below 100 are read as v0.x, so 5 gives "v0.5".
            return "v0." + sortInt;
        }
        
        // v1.0+ 格式：反解
        int major = sortInt / 10000;
        // Keys from 100 to 9999 have a zero major, so 150 gives "v0.1.50".
        int remainder = sortInt % 10000;
        int minor = remainder / 100;
        int patch = remainder % 100;
        
        // 根据是否有 patch 决定格式
        if (patch > 0) {
            // 10203 gives "v1.2.3".
            return "v" + major + "." + minor + "." + patch;
        } else if (minor > 0) {
            // 10100 gives "v1.1".
            return "v" + major + "." + minor;
        } else {
            // When minor and patch are both zero only the major is shown, so 10000 gives "v1"
            // rather than "v1.0".
            return "v" + major;
        }
    }

    // ==================== 版本号提取 ====================
    
    /**
     * 从文件名中提取版本号（返回 Integer，用于存储）
     *
     * @param fileName 文件名
     * @return 版本号中的第一段数字（Integer），如 "v1.2.3" -> 1，未找到返回 null
     */
    public static Integer extractVersionNumber(String fileName) {
        // Only the first digit run of the extracted label is returned: "v1.2.3" gives 1, and
        // "v0.2" gives 0, not null.
        String versionStr = extractVersionString(fileName);
        if (versionStr == null) {
            return null;
        }
        
        // 移除前缀，提取数字部分
        Pattern numPattern = Pattern.compile("\\d+");
        Matcher matcher = numPattern.matcher(versionStr);
        if (matcher.find()) {
            try {
                // A digit run beyond the int range throws here, and the method returns null, so
                // hasVersionNumber reports false for such names.
                return Integer.parseInt(matcher.group());
            } catch (NumberFormatException e) {
                log.warn("解析版本号失败: {}", versionStr, e);
                return null;
            }
        }
        return null;
    }
    
    /**
     * 从文件名中提取版本号原始字符串
     * 直接提取文件名中的版本号部分，支持多种格式
     *
     * @param fileName 文件名
     * @return 版本号字符串，如 "v1.2.3"、"v0.2"，未找到返回 null
     */
    public static String extractVersionString(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        
        // 移除扩展名
        String name = removeExtension(fileName);
        
        // 1. 优先匹配带v/V前缀的版本号：v1、v1.0、v1.2.3（支持大小写）
        Pattern patternWithPrefix = Pattern.compile("[vV](\\d+(?:\\.\\d+){0,2})");
        // Steps run in priority order on the name without its extension, and the first match wins.
        // The last dot counts as the extension, so "a_1.2" is read as "a_1" and yields "1".
        // Example: "report_v2.1.docx" matches here and gives "v2.1".
        Matcher matcherWithPrefix = patternWithPrefix.matcher(name);
        if (matcherWithPrefix.find()) {
            String versionNum = matcherWithPrefix.group(1);
            // 保留原始前缀（v或V）
            String prefix = name.substring(matcherWithPrefix.start(), matcherWithPrefix.start() + 1);
            // The prefix is taken from the name itself, so "V3" keeps its capital letter.
            return prefix + versionNum;
        }
        
        // 2. 匹配带0.前缀的版本号：0.1、0.2（必须带0.前缀）
        Pattern patternZero = Pattern.compile("(?<![\\d.])0\\.(\\d+)");
        // The lookbehind skips a 0 that follows a digit or a dot, so in "plan_1.0.3" this step
        // does not match and step 3 returns "1.0.3".
        Matcher matcherZero = patternZero.matcher(name);
        if (matcherZero.find()) {
            return "v0." + matcherZero.group(1);
        }
        
        // 3. 匹配三段式版本号：1.0.0、2.0.0
        Pattern pattern3 = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
        // Results from steps 3 to 7 carry no prefix; versionToSortInteger reads "2.0.0" the same
        // way as "v2.0.0".
        Matcher matcher3 = pattern3.matcher(name);
        if (matcher3.find()) {
            return matcher3.group(1) + "." + matcher3.group(2) + "." + matcher3.group(3);
        }
        
        // 4. 匹配两段式版本号：1.0、2.0
        Pattern pattern2 = Pattern.compile("(\\d+)\\.(\\d+)");
        Matcher matcher2 = pattern2.matcher(name);
        if (matcher2.find()) {
            return matcher2.group(1) + "." + matcher2.group(2);
        }
        
        // 5. 匹配下划线结尾的纯数字版本号：_2 -> 2
        Pattern patternUnderscoreNumber = Pattern.compile("_(\\d+)$");
        // "draft_2" gives "2".
        Matcher matcherUnderscore = patternUnderscoreNumber.matcher(name);
        if (matcherUnderscore.find()) {
            return matcherUnderscore.group(1);
        }
        
        // 6. 匹配副本版本号：_副本1、_副本2
        Pattern patternCopy = Pattern.compile("_副本(\\d+)");
        // This step can only match "_副本n" when it is not at the end of the name, because a
        // trailing one is already taken by step 5.
        Matcher matcherCopy = patternCopy.matcher(name);
        if (matcherCopy.find()) {
            return matcherCopy.group(1);
        }
        
        // 7. 匹配任意结尾的纯数字: _2、-2、2 -> 提取数字
        Pattern patternEndNumber = Pattern.compile("[_\\-]?(\\d+)$");
        // Any trailing digit run counts, so "report2024" gives "2024", which sorts as 20240000.
        Matcher matcherEndNumber = patternEndNumber.matcher(name);
        if (matcherEndNumber.find()) {
            return matcherEndNumber.group(1);
        }
        
        // Null means no pattern matched, and the sorter then falls back to "v1.0".
        return null;
    }
    
    /**
     * 判断文件名是否包含版本号
     *
     * @param fileName 文件名
     * @return 是否包含版本号
     */
    public static boolean hasVersionNumber(String fileName) {
        return extractVersionNumber(fileName) != null;
    }
    
    /**
     * 获取文件名的版本号前缀
     */
    public static String getVersionPrefix(String fileName) {
        // fileName must not be null. The result is the literal v or V of the first "v" followed by
        // digits, "v" for a trailing "_副本n" or "(n)", and otherwise an empty string.
        String name = fileName;
        int dotIndex = name.lastIndexOf('.');
        if (dotIndex > 0) {
            name = name.substring(0, dotIndex);
        }
        
        Matcher matcher = VERSION_WITH_PREFIX_PATTERN.matcher(name);
        if (matcher.find()) {
            return matcher.group(1);
        }
        
        Matcher copyMatcher = COPY_NUMBER_PATTERN.matcher(name);
        if (copyMatcher.find()) {
            return "v";
        }
        
        Matcher bracketMatcher = BRACKET_NUMBER_PATTERN.matcher(name);
        if (bracketMatcher.find()) {
            return "v";
        }
        
        return "";
    }
    
    /**
     * 根据前缀和数字生成版本号字符串
     */
    public static String generateVersionString(String prefix, int versionNum, String format) {
        // A null prefix is treated as an empty one.
        String prefixStr = (prefix != null && !prefix.isEmpty()) ? prefix : "";
        
        // format must not be null, because a switch on a null String throws. The cases match the
        // values returned by detectVersionFormat.
        switch (format) {
            case "x.x.x":
                return prefixStr + versionNum + ".0.0";
            case "x.x":
                return prefixStr + versionNum + ".0";
            case "x":
                return prefixStr + versionNum;
            case "0.x":
                return prefixStr + "0." + versionNum;
            case "01":
                // Zero-padded layouts: prefix "v", number 7 and format "001" give "v007".
                return prefixStr + String.format("%02d", versionNum);
            case "001":
                return prefixStr + String.format("%03d", versionNum);
            case "0001":
                return prefixStr + String.format("%04d", versionNum);
            default:
                // An unknown format is written as x.x, so 3 gives "3.0".
                return prefixStr + versionNum + ".0";
        }
    }
    
    /**
     * 将版本号字符串解析为数字（去掉前缀）
     */
    public static Integer parseVersionToNumber(String versionStr) {
        if (versionStr == null || versionStr.isEmpty()) {
            return 0;
        }
        
        // Only the first digit run is read, so "v2.5" → 2. A string with no digits, or whose digit
        // run is past the int range, gives 0.
        Pattern numPattern = Pattern.compile("\\d+");
        Matcher matcher = numPattern.matcher(versionStr);
        if (matcher.find()) {
            String numStr = matcher.group();
            // 移除前导零（如 0001 -> 1）
            numStr = numStr.replaceFirst("^0+(?=\\d)", "");
            try {
                return Integer.parseInt(numStr);
            } catch (NumberFormatException e) {
                log.warn("解析版本号失败: {}", versionStr, e);
                return 0;
            }
        }
        return 0;
    }
    
    /**
     * 获取文件名中去除版本号后的基础名称
     */
    public static String getBaseNameWithoutVersion(String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return fileName;
        }
        
        String name = fileName;
        
        // 移除文件扩展名
        int dotIndex = name.lastIndexOf('.');
        // dotIndex greater than 0 keeps names that only start with a dot, such as ".env", whole.
        if (dotIndex > 0) {
            name = name.substring(0, dotIndex);
        }
        
        // 移除版本号后缀
        name = name.replaceAll("[vV](\\d+(?:\\.\\d+)?(?:\\.\\d+)?|0[0-9]+)$", "");
        // The strips run in sequence, each on the result of the one before, and each is anchored
        // at the end of the name.
        name = name.replaceAll("_副本\\d+$", "");
        // "plan(2).txt" becomes "plan".
        name = name.replaceAll("\\(\\d+\\)$", "");
        // This strips a trailing marker together with its separators, so "plan_3" becomes "plan"
        // and "plan-old" becomes "plan". A name like "合同_v2" first loses "v2" above and keeps its
        // trailing "_", which trim does not remove.
        name = name.replaceAll("[-_\\s]*(v\\d+|\\d+|备份|old|backup|副本|最终版)$", "");
        
        return name.trim();
    }
    
    /**
     * 获取分组用的基础名称
     */
    public static String getBaseNameForGroup(String fileName) {
        // fileName must not be null, because a null input comes back as null and isEmpty then
        // throws.
        String baseName = getBaseNameWithoutVersion(fileName);
        // When stripping removes everything, for example "v2.pdf", the name without its extension
        // ("v2") is used so that the group key is never empty.
        if (baseName.isEmpty()) {
            int dotIndex = fileName.lastIndexOf('.');
            return dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
        }
        return baseName;
    }
    
    /**
     * 提取完整版本号（三段式版本号，如 1.2.3）
     */
    public static Double extractFullVersionNumber(String fileName) {
        // Uses the same arithmetic as versionToSortInteger but returns a double and has no catch,
        // so a part that is not a number throws NumberFormatException instead of giving 0.
        String versionStr = extractVersionString(fileName);
        if (versionStr == null) {
            return null;
        }
        
        String cleanVersion = versionStr.replaceAll("^[vV]", "");
        cleanVersion = cleanVersion.replaceAll("^0+(?=\\d)", "");
        
        String[] parts = cleanVersion.split("\\.");
        // Labels without dots from steps 5 to 7 count as a major: "3" gives 30000.0.
        int major = Integer.parseInt(parts[0]);
        int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        int patch = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
        
        if (major == 0) {
            return (double) minor;
        }
        
        // "v2.3.4" gives 20304.0.
        return major * 10000.0 + minor * 100.0 + patch;
    }
    
    /**
     * 提取主版本号（如 v1.2.3 中的 1）
     */
    public static Integer extractMajorVersion(String fileName) {
        String versionStr = extractVersionString(fileName);
        if (versionStr == null) {
            return null;
        }
        
        Pattern numPattern = Pattern.compile("\\d+");
        Matcher matcher = numPattern.matcher(versionStr);
        if (matcher.find()) {
            String numStr = matcher.group();
            // 移除前导零
            numStr = numStr.replaceFirst("^0+(?=\\d)", "");
            // Leading zeros are removed first, so "v007" gives 7. There is no catch here, so a
            // digit run beyond the int range throws.
            return Integer.parseInt(numStr);
        }
        return null;
    }
    
    /**
     * 提取次版本号（如 _副本2 中的 2）
     */
    public static Integer extractMinorVersion(String fileName) {
        // Reads the "_副本" copy counter instead of the version label.
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }
        
        String name = removeExtension(fileName);
        
        Pattern extraCopyPattern = Pattern.compile("_副本(\\d+)$");
        Matcher extraMatcher = extraCopyPattern.matcher(name);
        // "a_副本2.docx" gives 2.
        if (extraMatcher.find()) {
            return Integer.parseInt(extraMatcher.group(1));
        }
        
        // A name ending "_副本n_副本", with an unnumbered copy made of a numbered one, counts as minor
        // version 1.
        if (name.matches(".*_副本\\d+_副本$")) {
            return 1;
        }
        
        return null;
    }
    
    /**
     * 是否有次版本号
     */
    public static boolean hasMinorVersion(String fileName) {
        // fileName must not be null. Unlike extractMinorVersion, the pattern here may also appear
        // in the middle of the name.
        String name = removeExtension(fileName);
        return name.matches(".*_副本\\d+_副本.*");
    }
    
    /**
     * 获取文件的基础名称（去掉版本号和次版本号）
     */
    public static String getBaseName(String fileName) {
        // Unlike getBaseNameWithoutVersion, these removals are not anchored, so they apply
        // anywhere in the name.
        if (fileName == null || fileName.isEmpty()) {
            return fileName;
        }
        
        String name = removeExtension(fileName);
        
        // Example: "计划_v2_副本1.xlsx" becomes "计划_v2" here, "计划_" after the next line and "计划" after
        // the separator trim.
        name = name.replaceAll("_副本\\d*", "");
        name = name.replaceAll("[vV](\\d+(?:\\.\\d+)?(?:\\.\\d+)?|0[0-9]+)", "");
        // Trailing separators are trimmed only after both removals, since each can leave one
        // behind.
        name = name.replaceAll("[-_\\s]+$", "");
        
        // If nothing is left, the name without its extension is returned so that callers never get
        // an empty base name.
        if (name.isEmpty()) {
            return removeExtension(fileName);
        }
        
        return name;
    }
    
    /**
     * 移除文件扩展名
     */
    private static String removeExtension(String fileName) {
        // dotIndex must be greater than 0, so ".gitignore" stays whole. A null fileName throws
        // here.
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
    }

    // ==================== 排序 ====================
    
    /**
     * 对文件列表按版本号排序并填充 versionNumberStr 字段
     *
     * @param files 文件列表
     * @param ascending true 表示升序，false 表示降序
     * @return 排序后的文件列表
     */
    public static List<CbaFile> sortAndFillVersionNumbers(List<CbaFile> files, boolean ascending) {
        // Null or empty input yields a new empty list, not the caller's list.
        if (files == null || files.isEmpty()) {
            return new java.util.ArrayList<>();
        }
        
        // 1. 填充版本号字符串字段
        for (CbaFile file : files) {
            // Files that already carry a non-empty version keep it; only the others are filled in.
            // This changes the caller's file objects, although the list returned is a separate
            // copy.
            if (file.getVersionNumber() != null && !file.getVersionNumber().isEmpty()) {
                continue;
            }
            // Files with no recognizable version get "v1.0", which has the same key (10000) as a
            // real v1.0.
            String versionStr = extractVersionString(file.getName());
            if (versionStr != null) {
                file.setVersionNumber(versionStr);
                file.setVersionNumberStr(versionStr);
            } else {
                file.setVersionNumber("v1.0");
                file.setVersionNumberStr("v1.0");
            }
        }
        
        // 2. 排序
        List<CbaFile> sorted = new java.util.ArrayList<>(files);
        // List.sort is stable, so files with equal keys keep their input order in both directions.
        if (ascending) {
            sorted.sort(Comparator.comparingInt(a -> versionToSortInteger(a.getVersionNumber())));
        } else {
            sorted.sort((a, b) -> {
                int sortA = versionToSortInteger(a.getVersionNumber());
                int sortB = versionToSortInteger(b.getVersionNumber());
                // Subtracting the keys gives the reverse order. The keys come from
                // versionToSortInteger, so unparsable versions (key 0) end up last.
                return sortB - sortA;
            });
        }
        
        return sorted;
    }
    
    /**
     * 对文件列表按版本号降序排序并填充 versionNumberStr 字段
     *
     * @param files 文件列表
     * @return 降序排序后的文件列表
     */
    public static List<CbaFile> sortDescAndFillVersionNumbers(List<CbaFile> files) {
        return sortAndFillVersionNumbers(files, false);
    }
    
    /**
     * 对文件列表按版本号升序排序并填充 versionNumberStr 字段
     *
     * @param files 文件列表
     * @return 升序排序后的文件列表
     */
    public static List<CbaFile> sortAscAndFillVersionNumbers(List<CbaFile> files) {
        return sortAndFillVersionNumbers(files, true);
    }
    
    // ==================== 格式检测 ====================
    
    /**
     * 检测版本号格式
     * 
     * @param versionStr 版本号字符串
     * @return 格式类型：x.x.x, x.x, x, 0.x, 01, 001, 0001
     */
    public static String detectVersionFormat(String versionStr) {
        // Null and empty input default to "x.x", the same default that generateVersionString uses.
        if (versionStr == null || versionStr.isEmpty()) {
            return "x.x";
        }
        
        String clean = versionStr.replaceAll("^[vV]", "");
        
        // This check runs before the x.x check, because "0.5" matches both and must come out as
        // "0.x".
        if (clean.matches("0\\.\\d+")) {
            return "0.x";
        }
        
        if (clean.matches("\\d+\\.\\d+\\.\\d+")) {
            return "x.x.x";
        }
        
        if (clean.matches("\\d+\\.\\d+")) {
            return "x.x";
        }
        
        // The length picks the padding: "07" gives "01", "007" gives "001", and "00007" gives
        // "0001".
        if (clean.matches("0[0-9]+")) {
            int len = clean.length();
            if (len == 2) return "01";
            if (len == 3) return "001";
            if (len >= 4) return "0001";
        }
        
        return "x";
    }
}

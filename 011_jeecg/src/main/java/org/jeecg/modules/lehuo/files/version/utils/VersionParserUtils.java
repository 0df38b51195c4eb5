/*
 * Infers a file-naming rule from a list of files and returns it as a NamingRuleConfig with a base
 * name, separator, date, version and part order. parseNamingRule strips each file's extension,
 * then passes the same list of bare names through base-name extraction, separator detection, date
 * and version detection and order building. The helpers share no state and keep no fields, so
 * calls can run in any order and the component can be reused. An empty or null list skips all
 * analysis and yields the default rule.
 */
package org.jeecg.modules.lehuo.files.version.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.lehuo.entity.CbaFile;
import org.jeecg.modules.lehuo.files.version.vo.NamingRuleConfig;
import org.springframework.stereotype.Component;

/**
 * 版本解析工具类 - 从文件名列表中自动解析版本规则
 */
@Slf4j
@Component
public class VersionParserUtils {

    /**
     * 从文件名列表解析命名规则配置
     */
    public NamingRuleConfig parseNamingRule(List<CbaFile> files) {
        // With no files there is nothing to infer from, so the fixed default (name then version,
        // "_" separator, no date) is returned.
        if (files == null || files.isEmpty()) {
            return getDefaultConfig();
        }

        // 提取文件名列表（去除扩展名）
        List<String> names = files.stream()
                .map(f -> removeExtension(f.getName()))
                .collect(Collectors.toList());

        // 1. 解析基础名称
        String baseName = extractBaseName(names);

        // 2. 解析分隔符
        String separator = detectSeparator(names);

        // 3. 检测日期信息
        DateInfo dateInfo = detectDateInfo(names);

        // 4. 检测版本信息
        VersionInfo versionInfo = detectVersionInfo(names);

        // 5. 构建顺序列表
        List<NamingRuleConfig.OrderItem> orderList = buildOrderList(names, dateInfo.hasDate, versionInfo.hasVersion);

        // 6. 组装配置
        NamingRuleConfig config = new NamingRuleConfig();
        config.setBaseName(baseName);
        config.setSeparator(separator);
        config.setHasDate(dateInfo.hasDate);
        config.setHasVersion(versionInfo.hasVersion);
        
        // When a date was found, the literal matched text becomes the custom date, so the rule
        // reuses that exact value instead of a generated one.
        if (dateInfo.hasDate) {
            config.setDateFormat(dateInfo.format);
            config.setDateSource("custom");
            config.setCustomDate(dateInfo.value);
        }
        
        // When no version was detected, v / x.x / 1 are still set, so the version fields are never
        // left null even though hasVersion stays false.
        if (versionInfo.hasVersion) {
            config.setVersionPrefix(versionInfo.prefix);
            config.setVersionFormat(versionInfo.format);
            config.setStartVersion(versionInfo.startVersion);
        } else {
            config.setVersionPrefix("v");
            config.setVersionFormat("x.x");
            config.setStartVersion(1);
        }
        
        config.setOrderList(orderList);

        return config;
    }

    /**
     * 获取默认配置
     */
    private NamingRuleConfig getDefaultConfig() {
        // The default turns versioning on and dates off, unlike a parsed rule, which turns on only
        // what it detected.
        NamingRuleConfig config = new NamingRuleConfig();
        config.setBaseName("");
        config.setSeparator("_");
        config.setHasDate(false);
        config.setHasVersion(true);
        config.setVersionPrefix("v");
        config.setVersionFormat("x.x");
        config.setStartVersion(1);
        
        List<NamingRuleConfig.OrderItem> orderList = new ArrayList<>();
        orderList.add(createOrderItem("name", "名称", true));
        orderList.add(createOrderItem("version", "版本号", true));
        config.setOrderList(orderList);
        
        return config;
    }

    /**
     * 提取基础名称（去掉命名规则中的版本号和日期部分）
     */
    private String extractBaseName(List<String> names) {
        // Callers pass a non-empty list, so index 0 always exists; the names here have already
        // lost their extensions.
        String firstName = names.get(0);
        log.info("原始文件名: {}", firstName);
        
        // 首先检测公共前缀：去掉版本号后，所有文件名的公共前缀即为基础名称
        String commonPrefix = findCommonPrefix(names);
        // A shared prefix across two or more names wins outright; the pattern stripping below runs
        // only for a single file or when the cleaned names share nothing.
        if (commonPrefix != null && !commonPrefix.isEmpty()) {
            log.info("公共前缀: {}", commonPrefix);
            return commonPrefix;
        }
        
        // 否则，从第一个文件名中移除版本号和日期部分
        String result = firstName;
        
        // 定义需要移除的模式列表
        List<Pattern> removePatterns = Arrays.asList(
            // 移除版本号部分（例如 v1.0.0, v1.0, 0.1等）
            Pattern.compile("[vV]\\d+(?:\\.\\d+){0,2}"),
            Pattern.compile("0\\.\\d+"),
            // 移除副本标记和括号序号
            Pattern.compile("_副本\\d*"),
            Pattern.compile("\\(\\d+\\)"),
            // 移除所有分隔符(_或-)+日期（前后必须有分隔符或字符串边界）
            Pattern.compile("[-_]\\d{8}(?=[-_]|$)"),                      // _20250228 或 -20250228
            Pattern.compile("[-_]\\d{4}[-_]\\d{2}[-_]\\d{2}(?=[-_]|$)"),  // -2025-02-28 或 _2025_02_28
            Pattern.compile("[-_]\\d{6}(?=[-_]|$)"),                      // _202508 或 -202508
            Pattern.compile("[-_]\\d{4}(?=[-_]|$)"),                      // _0228 或 -0228
            Pattern.compile("[-_]\\d{1,3}(?=[-_]|$)"),                    // _888 或 -888
            // 移除文件名末尾的4位数字
            Pattern.compile("\\d{4}$")                // PcBaseTw0228
        );
        
        // 逐个应用移除模式
        for (Pattern pattern : removePatterns) {
            // Order matters: version tokens are removed before the separator-bound date patterns,
            // e.g. "Plan_20250228_v1.0" becomes "Plan_20250228_" and then "Plan_", since
            // "_20250228" is followed by "_".
            Matcher matcher = pattern.matcher(result);
            result = matcher.replaceAll("");
        }
        
        // 清理可能残留的多余分隔符
        result = result.replaceAll("[-_]+", "_");
        // After collapsing separator runs to "_" and trimming ends, "Plan_" from the example above
        // becomes "Plan".
        result = result.replaceAll("^[-_]+|[-_]+$", "");
        
        // 如果清理后为空，回退到原始逻辑
        if (result.isEmpty()) {
            // If everything was stripped, the text after the last dot of the original name is
            // dropped instead, e.g. "v1.0" yields "v1".
            result = firstName.replaceAll("\\.[^.]+$", "");
        }
        
        log.info("解析后基础名称: {}", result);
        return result;
    }
    
    /**
     * 查找所有文件名的公共前缀（忽略版本号和日期部分）
     */
    private String findCommonPrefix(List<String> names) {
        // A prefix needs at least two names to compare; null tells extractBaseName to fall back to
        // pattern stripping.
        if (names.size() < 2) {
            return null;  // 只有一个文件，无法比较
        }
        
        // 对每个文件名先去除版本号后再比较
        List<String> cleanedNames = new ArrayList<>();
        for (String name : names) {
            String cleaned = cleanFileName(name);
            cleanedNames.add(cleaned);
        }
        
        // 找到所有清理后文件名的公共前缀
        String first = cleanedNames.get(0);
        // The prefix starts as the whole first cleaned name and only ever shrinks.
        String commonPrefix = first;
        
        for (int i = 1; i < cleanedNames.size(); i++) {
            String current = cleanedNames.get(i);
            
            // 逐字符比较，找到公共前缀
            while (!current.startsWith(commonPrefix) && commonPrefix.length() > 0) {
                // The prefix is shortened one character at a time until the current name starts
                // with it, so the result is character-level, e.g. "Report" and "Repo" give "Repo".
                commonPrefix = commonPrefix.substring(0, commonPrefix.length() - 1);
            }
            
            // 如果已经没有公共前缀，提前退出
            if (commonPrefix.isEmpty()) {
                // Once the prefix is empty no later name can restore it, so the remaining names
                // are skipped.
                break;
            }
        }
        
        // 清理结尾的分隔符
        commonPrefix = commonPrefix.replaceAll("[-_]+$", "");
        
        // 如果公共前缀为空，返回null
        return commonPrefix.isEmpty() ? null : commonPrefix;
    }
    
    /**
     * 清理文件名（去除版本号、日期等）
     */
    private String cleanFileName(String fileName) {
        String result = fileName;
        
        // 移除版本号部分
        result = result.replaceAll("[vV]\\d+(?:\\.\\d+){0,2}", "");
        // A bare "0.N" version is removed only after the v-prefixed form, so "v0.3" is consumed
        // whole by the first pattern.
        result = result.replaceAll("0\\.\\d+", "");
        result = result.replaceAll("_副本\\d*", "");
        result = result.replaceAll("\\(\\d+\\)", "");
        
        // 移除日期部分
        result = result.replaceAll("\\d{8}", "");           // 20250228
        result = result.replaceAll("\\d{4}-\\d{2}-\\d{2}", ""); // 2025-02-28
        // The four-digit rule skips digits followed by another digit or a hyphen, e.g. in
        // "Plan__0228" it removes "0228", leaving "Plan__".
        result = result.replaceAll("\\d{4}(?![\\d-])", ""); // 0228
        
        // 移除末尾的纯数字（可能是序号或日期的一部分）
        result = result.replaceAll("[-_]\\d+$", "");
        // Any trailing digits left over, with or without a leading separator, are dropped so
        // sequence numbers do not split the common prefix.
        result = result.replaceAll("\\d+$", "");
        
        // 清理多余的分隔符
        result = result.replaceAll("[-_]+", "_");
        // Separators are collapsed and trimmed, so "Plan__" ends as "Plan" and names differing
        // only in numbers clean to the same text.
        result = result.replaceAll("^[-_]+|[-_]+$", "");
        
        return result;
    }

    /**
     * 检测分隔符
     */
    private String detectSeparator(List<String> names) {
        // 检查第一个文件名中的分隔符
        String firstName = names.get(0);
        // Only the first name is checked, and "_" takes precedence when a name has both "_" and
        // "-"; a name with neither gives an empty separator.
        if (firstName.contains("_")) {
            return "_";
        } else if (firstName.contains("-")) {
            return "-";
        }
        return "";
    }

    /**
     * 日期信息类
     */
    @Data
    private static class DateInfo {
        /**
         * True only when one of the three date patterns matched; format and value stay null
         * otherwise.
         */
        boolean hasDate;
        String format;
        String value;
    }

    /**
     * 检测日期信息
     */
    private DateInfo detectDateInfo(List<String> names) {
        DateInfo info = new DateInfo();
        // Names are tried in list order and the first name that yields any date ends the search,
        // so later names cannot override it.
        info.hasDate = false;
        
        // 按优先级检测：8位 > 10位(带-) > 4位
        for (String name : names) {
            // 查找8位日期 (yyyyMMdd)
            Pattern p1 = Pattern.compile("(\\d{8})");
            Matcher m1 = p1.matcher(name);
            // Within one name the eight-digit form is checked first, so "20250228" is never read
            // as the four-digit "2025".
            if (m1.find()) {
                info.hasDate = true;
                info.format = "yyyyMMdd";
                info.value = m1.group(1);
                break;
            }
            
            // 查找10位日期 (yyyy-MM-dd)
            Pattern p2 = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})");
            Matcher m2 = p2.matcher(name);
            if (m2.find()) {
                info.hasDate = true;
                info.format = "yyyy-MM-dd";
                info.value = m2.group(1);
                break;
            }
            
            // 查找4位日期 (MMdd)
            Pattern p3 = Pattern.compile("(\\d{4})");
            Matcher m3 = p3.matcher(name);
            // Only the first four-digit run in the name is checked, e.g. "Report0228" gives 0228,
            // which parses to 228 and passes the range check.
            if (m3.find()) {
                String dateStr = m3.group(1);
                int dateNum = Integer.parseInt(dateStr);
                // 4位日期应在0101到1231之间
                if (dateNum <= 1231 && dateNum >= 101) {
                    info.hasDate = true;
                    info.format = "MMdd";
                    info.value = dateStr;
                    break;
                }
            }
        }
        
        return info;
    }

    /**
     * 版本信息类
     */
    @Data
    private static class VersionInfo {
        /**
         * Holds the detected prefix, format and lowest major version.
         */
        boolean hasVersion;
        String prefix;
        String format;
        int startVersion;
    }

    /**
     * 检测版本信息
     */
    private VersionInfo detectVersionInfo(List<String> names) {
        VersionInfo info = new VersionInfo();
        info.hasVersion = false;
        // The start begins at 1 and is only lowered by a smaller version.
        info.startVersion = 1;
        
        // 收集所有版本号的主版本号
        List<Integer> versionNumbers = new ArrayList<>();
        
        // 记录检测到的版本格式和前缀
        String detectedPrefix = null;
        String detectedFormat = null;
        
        for (String name : names) {
            Integer version = null;
            String prefix = null;
            String format = null;
            String fullVersionStr = null;
            
            if (version != null) {
                // 检查版本号是否合理（不能超过9999，否则可能是日期）
                if (version > 9999) {
                    log.info("文件名: {}, 检测到大数字 {} (>9999)，可能是日期，跳过版本号解析", name, version);
                    continue;  // 跳过这个文件，可能是日期
                }
                
                info.hasVersion = true;
                versionNumbers.add(version);
                
                // 跟踪最小版本号
                if (version < info.startVersion) {
                    info.startVersion = version;
                }
                
                // 记录第一次检测到的格式和前缀
                if (detectedPrefix == null) {
                    detectedPrefix = prefix;
                }
                if (detectedFormat == null) {
                    detectedFormat = format;
                }
            }
        }
        
        // When a version was found, a missing prefix or format falls back to "v" / "x.x", and a
        // start above 9999 is reset to 1, since such numbers read as dates.
        if (info.hasVersion) {
            info.prefix = (detectedPrefix != null ? detectedPrefix : "v");
            info.format = (detectedFormat != null ? detectedFormat : "x.x");
            
            // 额外校验：startVersion应该是合理的版本号
            if (info.startVersion > 9999) {
                info.startVersion = 1;
            }
        } else {
            info.prefix = "v";
            info.format = "x.x";
            info.startVersion = 1;
        }
        
        log.info("解析版本号: hasVersion={}, format={}, prefix={}, startVersion={}, versionNumbers={}", 
                info.hasVersion, info.format, info.prefix, info.startVersion, versionNumbers);
        
        return info;
    }

    /**
     * 从版本号字符串解析版本数字
     */
    private int parseVersionNumber(String versionStr) {
        String[] parts = versionStr.split("\\.");
        String numStr = parts[0];
        
        // 去除前导0
        numStr = numStr.replaceFirst("^0+(?=\\d)", "");
        
        return Integer.parseInt(numStr);
    }

    /**
     * 提取主版本号
     */
    private int extractMajorVersion(String versionStr) {
        String[] parts = versionStr.split("\\.");
        return Integer.parseInt(parts[0]);
    }

    /**
     * 根据版本号字符串检测格式
     */
    private String detectFormatFromVersionStr(String versionStr) {
        long dotCount = versionStr.chars().filter(ch -> ch == '.').count();
        
        if (dotCount == 2) {
            return "x.x.x";
        } else if (dotCount == 1) {
            return "x.x";
        } else {
            // 根据版本号的位数来判断是否有前导0
            String numStr = versionStr;
            
            if (numStr.length() > 1 && numStr.startsWith("0")) {
                 // 如果是2位数字，用01
                 if (numStr.length() == 2) {
                     return "01";
                 } else if (numStr.length() == 3) {
                     return "001";
                 } else {
                     return "0001";
                 }
            }
            return "x";
        }
    }

    /**
     * 提取前缀
     */
    private String extractPrefix(String name, String versionNum) {
        // 简单实现：查找版本号之前的字符
        int index = name.indexOf(versionNum);
        if (index > 0) {
            String prefix = name.substring(0, index);
            // 只保留常见的前缀（如v、V等）
            if (prefix.endsWith("v")) {
                return "v";
            } else if (prefix.endsWith("V")) {
                return "V";
            }
        }
        return "";
    }

    /**
     * 构建顺序列表
     */
    private List<NamingRuleConfig.OrderItem> buildOrderList(List<String> names, boolean hasDate, boolean hasVersion) {
        List<NamingRuleConfig.OrderItem> orderList = new ArrayList<>();
        
        // 总是先添加名称
        orderList.add(createOrderItem("name", "名称", true));
        
        // 检测日期和版本的相对位置
        String firstName = names.get(0);
        int dateIndex = -1;
        int versionIndex = -1;
        
        if (hasDate) {
            dateIndex = findDatePosition(firstName);
        }
        if (hasVersion) {
            versionIndex = findVersionPosition(firstName);
        }
        
        // 根据位置添加
        if (hasDate && hasVersion) {
            // The smaller index goes first, e.g. "Plan_20250228_v1.0" has the date at 5 and the
            // version at 14, giving name, date, version; if the first name has no date match,
            // dateIndex is -1 and date is placed first.
            if (dateIndex < versionIndex) {
                orderList.add(createOrderItem("date", "日期", true));
                orderList.add(createOrderItem("version", "版本号", true));
            } else {
                orderList.add(createOrderItem("version", "版本号", true));
                orderList.add(createOrderItem("date", "日期", true));
            }
        } else if (hasDate) {
            orderList.add(createOrderItem("date", "日期", true));
        } else if (hasVersion) {
            orderList.add(createOrderItem("version", "版本号", true));
        }
        
        return orderList;
    }

    /**
     * 查找日期位置
     */
    private int findDatePosition(String fileName) {
        // This mirrors the cleanFileName date rules, not detectDateInfo's, so a four-digit run
        // followed by a hyphen does not count here.
        Pattern p = Pattern.compile("\\d{8}|\\d{4}-\\d{2}-\\d{2}|\\d{4}(?![\\d-])");
        Matcher m = p.matcher(fileName);
        return m.find() ? m.start() : -1;
    }

    /**
     * 查找版本位置
     */
    private int findVersionPosition(String fileName) {
        // Matches the same version forms that cleanFileName removes, and returns the start of the
        // first one.
        Pattern p = Pattern.compile("[vV]\\d+(?:\\.\\d+){0,2}|0\\.\\d+");
        Matcher m = p.matcher(fileName);
        return m.find() ? m.start() : -1;
    }

    /**
     * 创建顺序项
     */
    private NamingRuleConfig.OrderItem createOrderItem(String key, String label, boolean enabled) {
        // Every item is built the same way here; all callers pass enabled = true.
        NamingRuleConfig.OrderItem item = new NamingRuleConfig.OrderItem();
        item.setKey(key);
        item.setLabel(label);
        item.setEnabled(enabled);
        return item;
    }

    /**
     * 移除文件扩展名
     */
    private String removeExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        // Requiring the dot past index 0 keeps names such as ".gitignore" whole; "a.b.c" loses
        // only ".c", and names without a dot come back unchanged.
        return dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
    }
}

/*
 * Recovers the serial-number part of an already generated code by turning the code's rule list
 * into one regular expression. buildPattern walks the rules in order, emits a capturing group at
 * currentRuleIndex and a type-specific sub-pattern for every other rule, with optional separators
 * between them. parseSerialNumber compiles that pattern, searches the encoded value and parses
 * group 1 as an int. Any failure, from empty input to a bad rule, yields null rather than an
 * exception.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesignFormConstants;

/**
 * 序号解析工具类
 * 根据编码规则配置动态构建正则表达式，从已填写的编码值中提取序号
 */
@Slf4j
public class SerialNumberParser {

    /**
     * 从编码值中提取序号值
     * 
     * @param numberRules      编码规则数组
     * @param currentRuleIndex 当前需要获取序号的规则索引
     * @param encodedValue     已填写的编码值
     * @return 提取到的序号值，如果无法解析返回null
     */
    public static Integer parseSerialNumber(JSONArray numberRules, int currentRuleIndex, String encodedValue) {
        // Null or empty input returns null before any regex is built.
        if (oConvertUtils.isEmpty(encodedValue)) {
            log.debug("编码值为空，返回null");
            return null;
        }

        try {
            // 构建正则表达式
            String pattern = buildPattern(numberRules, currentRuleIndex);

            // 编译正则表达式并匹配
            Pattern compiled = Pattern.compile(pattern);
            Matcher matcher = compiled.matcher(encodedValue);

            // 查找匹配项（使用find而不是matches，允许部分匹配）
            if (matcher.find() && matcher.groupCount() > 0) {
                // 提取第一个捕获组（第一个序号部分）
                String numberPart = matcher.group(1);
                if (!numberPart.isEmpty()) {
                    // Leading zeros are dropped ("007" gives 7); digits beyond the int range make
                    // parseInt throw, which the catch below turns into null.
                    int extractedValue = Integer.parseInt(numberPart);
                    log.debug("从编码值【{}】中提取到序号:【{}】", encodedValue, extractedValue);
                    return extractedValue;
                }
            }

            log.warn("正则匹配失败，编码值【{}】不符合预期格式，返回null", encodedValue);
            return null;
        } catch (Exception e) {
            log.warn("从编码值【{}】提取序号时发生异常，返回null", encodedValue, e);
            return null;
        }
    }

    /**
     * 构建正则表达式
     * 根据编码规则数组动态构建正则表达式模式，当前序号位使用捕获组
     *
     * @param numberRules      编码规则数组
     * @param currentRuleIndex 当前需要获取序号的规则索引
     * @return 正则表达式模式字符串
     */
    private static String buildPattern(JSONArray numberRules, int currentRuleIndex) {
        // With find, the leading ^ forces the match to start at the first character, while the
        // trailing .*$ lets any text follow the recognised parts.
        StringBuilder patternBuilder = new StringBuilder("^");

        for (int i = 0; i < numberRules.size(); i++) {
            JSONObject rule = numberRules.getJSONObject(i);
            String type = rule.getString("type");

            // The group is emitted whatever the rule's own type is, so a number rule's length and
            // mode are ignored at this index.
            if (i == currentRuleIndex) {
                // 当前序号位，匹配数字（1位或多位）
                // 捕获组 (\\d+) 会捕获实际的序号值，例如：123 -> "123", 9 -> "9"
                patternBuilder.append("(\\d+)");
            } else {
                // 其他规则，根据类型构建模式
                switch (type) {
                    case "create_date":
                        // 日期类型，根据format构建对应的日期格式
                        appendDatePattern(patternBuilder, rule);
                        break;
                    case "text":
                        // 文字类型，完整匹配文本内容
                        appendTextPattern(patternBuilder, rule);
                        break;
                    case "field":
                        // 字段类型：占位匹配字段值
                        appendFieldPattern(patternBuilder, rule);
                        break;
                    case "number":
                        // 数字类型
                        appendNumberPattern(patternBuilder, rule);
                        break;
                    default:
                        log.warn("未知的编码规则类型: {}", type);
                        //匹配任意字符
                        patternBuilder.append(".*?");
                        break;
                }
            }

            // 添加分隔符匹配（连接符）
            if (i < numberRules.size() - 1) {
                //兼容多种分隔符
                patternBuilder.append("[-_./\\\\|\\s]*?");
            }
        }

        // 匹配剩余部分直到结尾
        patternBuilder.append(".*$");

        String pattern = patternBuilder.toString();
        log.debug("构建的正则表达式模式: {}", pattern);
        return pattern;
    }

    /**
     * 追加日期类型的正则表达式模式
     */
    private static void appendDatePattern(StringBuilder patternBuilder, JSONObject rule) {
        String format = rule.getString("format");
        // A custom format reads formatCustom; if that is also empty, the check below falls back to
        // \d+.
        if ("custom".equals(format)) {
            // 自定义格式，需要根据实际情况处理
            format = rule.getString("formatCustom");
        }

        if (oConvertUtils.isEmpty(format)) {
            // 如果没有格式，匹配任意数字
            patternBuilder.append("\\d+");
            return;
        }

        // 根据常见的日期格式构建正则表达式
        // 注意：捕获组 (\\d+) 只捕获序号部分，不包含日期部分
        switch (format) {
            // Fixed formats become digit counts, and their separators must appear in the value
            // exactly as written, e.g. yyyy-MM-dd requires both hyphens.
            case "yyyyMMdd":
                patternBuilder.append("\\d{8}");
                break;
            case "yyyy-MM-dd":
                patternBuilder.append("\\d{4}-\\d{2}-\\d{2}");
                break;
            case "yyyy/MM/dd":
                patternBuilder.append("\\d{4}/\\d{2}/\\d{2}");
                break;
            case "yyyy年MM月dd日":
                patternBuilder.append("\\d{4}年\\d{2}月\\d{2}日");
                break;
            case "yyyy":
                patternBuilder.append("\\d{4}");
                break;
            case "MM":
                patternBuilder.append("\\d{2}");
                break;
            case "dd":
                patternBuilder.append("\\d{2}");
                break;
            case "yyyyMM":
                patternBuilder.append("\\d{6}");
                break;
            case "MMdd":
                patternBuilder.append("\\d{4}");
                break;
            // Trace: "yyyy.MM" becomes \d{4}.\d{2}, is quoted whole, and the replaces break the
            // quoting around each digit run, giving \Q\E\d{4}\Q.\E\d{2}\Q\E, so the dot stays
            // literal.
            default:
                // 通用格式处理：将格式字符串中的占位符替换为匹配模式
                String datePattern = format
                        .replaceAll("yyyy", "\\\\d{4}")
                        .replaceAll("MM", "\\\\d{2}")
                        .replaceAll("dd", "\\\\d{2}")
                        .replaceAll("HH", "\\\\d{2}")
                        .replaceAll("mm", "\\\\d{2}")
                        .replaceAll("ss", "\\\\d{2}");
                // 转义特殊字符，但保留 \d{...} 模式
                datePattern = java.util.regex.Pattern.quote(datePattern)
                        .replace("\\d{4}", "\\E\\d{4}\\Q")
                        .replace("\\d{2}", "\\E\\d{2}\\Q");
                patternBuilder.append(datePattern);
                break;
        }
    }

    /**
     * 追加文字类型的正则表达式模式
     */
    private static void appendTextPattern(StringBuilder patternBuilder, JSONObject rule) {
        // An empty or missing text appends nothing, so the separator patterns on either side
        // simply sit next to each other.
        String text = rule.getString("text");
        if (oConvertUtils.isNotEmpty(text)) {
            // 转义特殊字符
            String escapedText = java.util.regex.Pattern.quote(text);
            patternBuilder.append(escapedText);
        }
    }

    /**
     * 追加字段类型的正则表达式模式
     * <p>
     * 字段类型：匹配中文、字母、数字及 -_. 字符，用于占位
     * </p>
     */
    private static void appendFieldPattern(StringBuilder patternBuilder, JSONObject rule) {
        // 匹配中文、字母、数字及 -_. 字符（非贪婪），用于占位
        patternBuilder.append("[\\u4e00-\\u9fa5\\w\\-_.]*?");
    }

    /**
     * 追加数字类型的正则表达式模式
     */
    private static void appendNumberPattern(StringBuilder patternBuilder, JSONObject rule) {
        Integer length = rule.getInteger("length");
        Integer mode = rule.getInteger("mode");

        // equals is called on the constant, so a null mode, or a length that is null or not
        // positive, falls back to \d+.
        if (DesignFormConstants.TWO_FLAG_ALT.equals(mode) && length != null && length > 0) {
            // 补零模式，匹配固定长度的数字
            // 例如：length=3，匹配 \d{3}，可以匹配 001, 099, 123 等
            patternBuilder.append("\\d{").append(length).append("}");
        } else {
            // 非补零模式，匹配任意长度的数字
            // 例如：可以匹配 9, 63, 123 等
            patternBuilder.append("\\d+");
        }
    }

}

/*
 * Recovers the sequence number from an encoded form value by turning the ordered code rule list
 * into a regular expression. buildPattern emits one fragment per rule, chosen by the rule's type,
 * with lazy separators between rules. Only the rule at the current index becomes the single
 * capture group. parseSequenceNumber applies that pattern with find, parses the captured digits
 * and returns null for every failure instead of throwing.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;

/**
 * 从表单编码值中提取流水号工具类
 *
 * @Description: 根据流水号规则配置，构建正则表达式从编码值中提取流水号
 */
@Slf4j
public class SerialNumberParser {

    /**
     * 从编码值中提取流水号
     *
     * @param numberRules      编码规则配置
     * @param currentRuleIndex 当前number类型规则的索引
     * @param encodedValue     编码值
     * @return 流水号，解析失败返回null
     */
    public static Integer parseSequenceNumber(JSONArray numberRules, int currentRuleIndex, String encodedValue) {
        // Null or empty input returns null before any pattern is built.
        if (oConvertUtils.isEmpty(encodedValue)) {
            log.debug("编码值为空，返回null");
            return null;
        }

        try {
            // 构建正则表达式
            String pattern = buildPattern(numberRules, currentRuleIndex);
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(encodedValue);

            // If the current index lies outside the rule list, the pattern has no capture group,
            // groupCount is 0 and the method returns null.
            if (matcher.find() && matcher.groupCount() > 0) {
                String numberPart = matcher.group(1);
                if (!numberPart.isEmpty()) {
                    // Digits beyond int range make parseInt throw, and the catch below turns that
                    // into null.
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
     *
     * @param numberRules      编码规则配置
     * @param currentRuleIndex 当前number类型规则的索引
     * @return 正则表达式字符串
     */
    private static String buildPattern(JSONArray numberRules, int currentRuleIndex) {
        // Rules [text "NO", create_date "yyyyMMdd", number at the current index] build
        // "^\QNO\E[-_./\\|\s]*?\d{8}[-_./\\|\s]*?(\d+).*$". Against "NO-12345678-0007" the group
        // captures "0007", which parses to 7. The closing ".*$" lets extra text follow.
        StringBuilder patternBuilder = new StringBuilder("^");

        for (int i = 0; i < numberRules.size(); i++) {
            JSONObject rule = numberRules.getJSONObject(i);
            String type = rule.getString("type");

            // The current rule is always captured as digits, whatever its type.
            if (i == currentRuleIndex) {
                // 当前number类型，使用捕获组
                patternBuilder.append("(\\d+)");
            } else {
                // A rule without a type makes this string switch throw, which parseSequenceNumber
                // catches, returning null.
                switch (type) {
                    case "create_date":
                        appendDatePattern(patternBuilder, rule);
                        break;
                    case "text":
                        appendTextPattern(patternBuilder, rule);
                        break;
                    case "field":
                        appendFieldPattern(patternBuilder, rule);
                        break;
                    case "number":
                        // 其他number类型，匹配整数
                        appendNumberPattern(patternBuilder, rule);
                        break;
                    default:
                        // 未知类型，使用通配符
                        log.warn("未知的编码规则类型: {}", type);
                        // An unknown type matches any text lazily, after a warning is logged.
                        patternBuilder.append(".*?");
                        break;
                }
            }

            // 添加分隔符支持（允许常见的分隔符，但不允许字母字符）
            if (i < numberRules.size() - 1) {
                // 允许常见的分隔符：-_./\|空格等，但使用非贪婪匹配
                patternBuilder.append("[-_./\\\\|\\s]*?");
            }
        }

        // 匹配到字符串末尾，允许末尾有额外字符
        patternBuilder.append(".*$");

        String pattern = patternBuilder.toString();
        log.debug("构建的正则表达式模式: {}", pattern);
        return pattern;
    }

    /**
     * 添加日期模式到正则表达式
     */
    private static void appendDatePattern(StringBuilder patternBuilder, JSONObject rule) {
        String format = rule.getString("format");
        // For the "custom" format the rule's formatCustom string is used instead.
        if ("custom".equals(format)) {
            format = rule.getString("formatCustom");
        }

        // A missing format matches any run of digits.
        if (oConvertUtils.isEmpty(format)) {
            // 如果格式为空，使用通用数字匹配
            patternBuilder.append("\\d+");
            return;
        }

        // 将日期格式转换为正则表达式
        switch (format) {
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
            // Other formats replace date and time letters with digit classes, then quote the text
            // so the remaining characters are literal. The quoted text is reopened around each
            // digit class. For example, "yyyy.MM" becomes "\d{4}.\d{2}", then
            // "\Q\E\d{4}\Q.\E\d{2}\Q\E", so the dot is matched literally.
            default:
                // 自定义格式，尝试转换为正则表达式
                String datePattern = format
                        .replaceAll("yyyy", "\\\\d{4}")
                        .replaceAll("MM", "\\\\d{2}")
                        .replaceAll("dd", "\\\\d{2}")
                        .replaceAll("HH", "\\\\d{2}")
                        .replaceAll("mm", "\\\\d{2}")
                        .replaceAll("ss", "\\\\d{2}");
                // 对日期格式中的普通文本字符进行转义
                // 先对整个字符串进行转义，但保留已替换的数字通配符
                datePattern = Pattern.quote(datePattern)
                        .replace("\\d{4}", "\\E\\d{4}\\Q")
                        .replace("\\d{2}", "\\E\\d{2}\\Q");
                patternBuilder.append(datePattern);
                break;
        }
    }

    /**
     * 添加文本模式到正则表达式
     */
    private static void appendTextPattern(StringBuilder patternBuilder, JSONObject rule) {
        String text = rule.getString("text");
        // Empty text adds nothing, but the separator after it is still added.
        if (oConvertUtils.isNotEmpty(text)) {
            // 对文本中的正则特殊字符进行转义
            patternBuilder.append(Pattern.quote(text));
        }
    }

    /**
     * 添加字段值模式到正则表达式
     */
    private static void appendFieldPattern(StringBuilder patternBuilder, JSONObject rule) {
        // 字段引用，使用通用匹配，允许中文字符和其他字符
        patternBuilder.append("[\\u4e00-\\u9fa5\\w\\-_.]*?");
    }

    /**
     * 添加数字模式到正则表达式
     */
    private static void appendNumberPattern(StringBuilder patternBuilder, JSONObject rule) {
        Integer length = rule.getInteger("length");
        Integer mode = rule.getInteger("mode");

        // Only mode DesformConstants.SECOND_OPTION with a positive length gives a fixed width,
        // e.g. length 4 gives "\d{4}". Any other mode, or a missing length, matches any run of
        // digits.
        if (DesformConstants.SECOND_OPTION.equals(mode) && length != null && length > 0) {
            // 固定长度，补零的情况
            patternBuilder.append("\\d{").append(length).append("}");
        } else {
            // 不固定长度或不补零，匹配整数
            patternBuilder.append("\\d+");
        }
    }
}

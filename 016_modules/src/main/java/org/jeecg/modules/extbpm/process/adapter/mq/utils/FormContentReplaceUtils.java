/*
 * Rewrites process JSON text with regular expressions. replaceAllPlaceholders applies
 * replaceByRegex once for each ApproverField, and each pass replaces all matches of that field's
 * pattern with its empty value. For the name-list and notifier fields, the matched text is also
 * kept and used to rewrite the matching "content" entry to an empty marker. replaceQuotedKey
 * separately renames a key that is followed by a quote character.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.extbpm.process.adapter.enums.ApproverField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class FormContentReplaceUtils {
    private static final Logger log = LoggerFactory.getLogger(FormContentReplaceUtils.class);

    /**
     * Both key and the matched text are used as regular expressions; the first match decides the
     * replacement, which replaceAll then applies to every identical occurrence.
     */
    public static String replaceQuotedKey(String key, String value, String processJson) {
        // 检查是否存在以key为键的部分
        Matcher keyMatcher = Pattern.compile(key + "[\"']").matcher(processJson);
        if (keyMatcher.find()) {
            // 获取匹配到的key部分及其后面的引号
            String keyWithQuotes = keyMatcher.group(0);
            // Keeps only the last character, the quote that was matched, so the new key ends with
            // the same single or double quote.
            String beforeKey = keyWithQuotes.substring(keyWithQuotes.length() - 1, keyWithQuotes.length());
            String newKeyWithQuotes = value + beforeKey;
            processJson = processJson.replaceAll(keyWithQuotes, newKeyWithQuotes);
        }
        return processJson;
    }


    /**
     * 使用正则表达式将content中的所有匹配项，置为空值
     *
     * @param content 待操作的数据结构
     */
    public static String replaceAllPlaceholders(String content) {
        // Each copy field's pattern is applied in the order given by values(), each to the
        // result of the previous one.
        for (ApproverField processValuesEnum : ApproverField.values()) {
            content = replaceByRegex(content, processValuesEnum.getRegexStr(), processValuesEnum.getNullValue());
        }
        return content;
    }

    /**
     * 使用正则规则将内容中的匹配项替换为给定值，同时处理匹配到的元素
     *
     * @param content 数据
     * @param regex   正则规则
     * @param value   替换成XXXX值
     * @return 替换后的内容
     */
    public static String replaceByRegex(String content, String regex, String value) {
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);
        List<String> listContent = new ArrayList<>();
        List<String> userContent = new ArrayList<>();
        while (matcher.find()) {
            String si = matcher.group();
            log.info("设置复制流程中的元素 —— 匹配文本: " + si);
            // Only the three name-list fields feed listContent and only the two notifier fields
            // feed userContent; every other field just gets plain replacement.
            if (ApproverField.APPROVER_NAMES.getRegexStr().equals(regex) ||
                    ApproverField.DEPT_NAMES.getRegexStr().equals(regex) ||
                    ApproverField.ROLE_NAMES.getRegexStr().equals(regex)) {
                listContent.add(si);
            }
            if (ApproverField.TO_USER_NAMES.getRegexStr().equals(regex) ||
                    ApproverField.COPY_TO_USER_NAMES.getRegexStr().equals(regex)) {
                userContent.add(si);
            }
        }
        // replaceAll resets the matcher and scans the whole content again, so the collected texts
        // come from the content as it was before replacement.
        String replaced = matcher.replaceAll(value);
        String listCleared = clearContentValues(replaced, listContent);
        return clearNotifierContent(listCleared, userContent);
    }


    /**
     * 清空不需要展示的值
     */
    private static String clearContentValues(String processJson, List<String> clearList) {

        if (!CollectionUtils.isEmpty(clearList)) {
            for (String value : clearList) {
                if (null != value) {
                    // For a match such as "approverNames":["A","B"], split[1] is ["A","B"],
                    // stripping the brackets gives "A","B", removing quotes gives A,B, and the
                    // search text becomes "content":"A,B",.
                    String[] split = value.split(":");
                    String s1 = split[1];
                    // Blank values and empty lists [] leave the JSON unchanged.
                    if (StringUtils.isNotBlank(s1) && !"[]".equals(s1)) {
                        String s2 = s1.substring(1, s1.length() - 1);
                        String s = s2.replace("\"", "");
                        String clearReg = "\"content\":" + "\"" + s + "\"" + ",";
                        String replaceValue = "\"content\":" + "\"空\",";
                        log.info("OLD 值 = " + clearReg);
                        log.info("NEW 值 = " + replaceValue);
                        // Pattern.quote makes the built text literal, and replaceFirst clears one
                        // content entry per match, so repeated identical values clear successive
                        // entries in order.
                        processJson = processJson.replaceFirst(Pattern.quote(clearReg), replaceValue);
                    }
                }
            }
        }

        return processJson;
    }

    /**
     * 清除通知人字段的内容
     */
    private static String clearNotifierContent(String processJson, List<String> clearList) {

        if (!CollectionUtils.isEmpty(clearList)) {
            for (String value : clearList) {
                if (null != value) {
                    String[] split = value.split(":");
                    String s1 = split[1];
                    if (StringUtils.isNotBlank(s1) && !"[]".equals(s1)) {
                        String s2 = s1.substring(1, s1.length() - 1);
                        String s = s2.replace("\"", "");
                        // Same derivation as clearContentValues, but here the content text is
                        // expected to start with the notifier prefix, which is kept in the
                        // replacement.
                        String clearReg = "\"content\":" + "\"" + "通知人:" + s + "\"" + ",";
                        String replaceValue = "\"content\":" + "\"" + "通知人:空\",";
                        log.info("OLD 值 = " + clearReg);
                        log.info("NEW 值 = " + replaceValue);
                        processJson = processJson.replaceFirst(Pattern.quote(clearReg), replaceValue);
                    }
                }

            }
        }

        return processJson;
    }
}

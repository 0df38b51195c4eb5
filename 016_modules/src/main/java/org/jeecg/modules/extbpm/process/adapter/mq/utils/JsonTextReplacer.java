/*
 * Rewrites JSON process definitions as plain text with regular expressions instead of parsing
 * them. replaceMatchedNodes replaces every match of a pattern with a new string. When the pattern
 * is one of the ApproverField name-list patterns, it also keeps the matched fragments and
 * afterwards sets the corresponding display "content" entries to 空 or 通知人:空. replaceAllRegexes
 * runs it once for each ApproverField value with that value's null text, and replaceCodeInJson
 * swaps a code that is followed by a quote.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.extbpm.process.adapter.enums.ApproverField;
import org.jeecg.modules.support.core.init.ProcessInitializer;
import org.springframework.util.CollectionUtils;

@Slf4j
public class JsonTextReplacer {

    /**
     * 使用正则表达式匹配的内容来进行code的字符串替换
     * @param oldCode
     * @param newCode
     * @param jsonStr
     * @return
     */
    public static String replaceCodeInJson(String oldCode, String newCode, String jsonStr) {
        ProcessInitializer.init();
        // oldCode is used as a regular expression, so characters such as . or ( in it keep their
        // regex meaning.
        String tableName = oldCode + "[\"']";
        //匹配表名并且以单引号或双引号为结尾的字符串
        Pattern pattern = Pattern.compile(tableName);

        Matcher m = pattern.matcher(jsonStr);
        // Only the first match decides the quote character. For oldCode abc, if abc" is found
        // first, every abc" becomes newCode followed by ", while abc' is left as it is.
        if (m.find()) {
            final String rep = m.group(0);
            //获取替换的单引号或双引号
            String chars = rep.substring(rep.length() - 1, rep.length());
            //使用新code加原引号，替换匹配到的内容
            jsonStr = jsonStr.replaceAll(rep, newCode + chars);
        }
        return jsonStr;
    }

    /**
     * 对输入字符串进行所有正则表达式处理
     * @param inputString
     * @return
     */
    public static String replaceAllRegexes(String inputString) {
        for (ApproverField enumExample : ApproverField.values()) {
            String regexStr = enumExample.getRegexStr();
            String nullValue = enumExample.getNullValue();
            inputString = replaceMatchedNodes(inputString, regexStr, nullValue);
        }
        return inputString;
    }

    /**
     * 对整个json字符串，使用正则表达式查询匹配的键值对节点，并将键值对整体内容替换为新值字符串
     * @param jsonStr
     * @param regexStr
     * @param newValueStr
     * @return
     */
    public static String replaceMatchedNodes(String jsonStr, String regexStr, String newValueStr) {
        ProcessInitializer.init();
        // 创建 Pattern 对象
        Pattern pattern = Pattern.compile(regexStr, Pattern.DOTALL);
        // 对于流程中审批人节点 寻找节点以便清空内容
        // 创建 matcher 对象
        Matcher matcher = pattern.matcher(jsonStr);
        // 要清空内容的节点 执行外层循环获取所有节点内容
        List<String> matcherNodeContentList = new ArrayList<>();
        List<String> matcherMsgNodeContentList = new ArrayList<>();
        // Fragments are collected before replaceAll, because after it the original name lists are
        // gone from the text.
        while (matcher.find()) {
            String matcherTxtFragment = matcher.group();
            log.info("设置复制流程中的元素 —— 匹配文本: " + matcherTxtFragment);
            if (ApproverField.APPROVER_NAMES.getRegexStr().equals(regexStr) ||
                ApproverField.DEPT_NAMES.getRegexStr().equals(regexStr) ||
                ApproverField.ROLE_NAMES.getRegexStr().equals(regexStr)
            ) {
                matcherNodeContentList.add(matcherTxtFragment);
            }
            if (ApproverField.TO_USER_NAMES.getRegexStr().equals(regexStr) ||
                    ApproverField.COPY_TO_USER_NAMES.getRegexStr().equals(regexStr)
            ) {
                matcherMsgNodeContentList.add(matcherTxtFragment);
            }
        }
        // newValueStr is a replacement string, so $ and \ in it are read as group references and
        // escapes.
        String result = matcher.replaceAll(newValueStr);
        result = blankNodeContents(result, matcherNodeContentList);
        result = blankMsgNodeContents(result, matcherMsgNodeContentList);
        return result;
    }

    /**
     * 根据正则表达式列表清空节点内容
     */
    private static String blankNodeContents(String jsonStr, List<String> matcherNodeContentList) {
        if (!(CollectionUtils.isEmpty(matcherNodeContentList))) {
            for (String matcherTxtFragment : matcherNodeContentList) {
                if (matcherTxtFragment != null) {
                    // 进行节点内容提取
                    String[] array = matcherTxtFragment.split(":");
                    // 提取后的字符串
                    String arrayString = array[1];
                    // A blank list or an empty [] array leaves the content entry untouched.
                    if (StringUtils.isNotBlank(arrayString) && !"[]".equals(arrayString)) {
                        // 去掉方括号 []
                        String formattedString = arrayString.substring(1, arrayString.length() - 1);
                        // 去掉双引号 "
                        String result = formattedString.replace("\"", "");
                        String oldContent = "\"content\":\"" + result + "\",";
                        String newContent = "\"content\":\"空\",";
                        log.info("OLD 值 = " + oldContent);
                        log.info("NEW 值 = " + newContent);
                        // Only the first matching content field is changed per fragment, and
                        // oldContent is matched as literal text.
                        jsonStr = jsonStr.replaceFirst(Pattern.quote(oldContent), newContent);
                    }
                }
            }
        }
        return jsonStr;
    }

    /**
     * 根据正则表达式列表清空消息节点内容
     */
    private static String blankMsgNodeContents(String jsonStr, List<String> matcherNodeContentList) {
        if (!(CollectionUtils.isEmpty(matcherNodeContentList))) {
            for (String matcherTxtFragment : matcherNodeContentList) {
                if (matcherTxtFragment != null) {
                    // 进行节点内容提取
                    String[] array = matcherTxtFragment.split(":");
                    // 提取后的字符串
                    String arrayString = array[1];
                    if (StringUtils.isNotBlank(arrayString) && !"[]".equals(arrayString)) {
                        // 去掉方括号 []
                        String formattedString = arrayString.substring(1, arrayString.length() - 1);
                        // 去掉双引号 "
                        String result = formattedString.replace("\"", "");
                        // Works like blankNodeContents, except that the content text carries the
                        // 通知人: prefix before the names.
                        String oldContent = "\"content\":\"通知人:" + result + "\",";
                        String newContent = "\"content\":\"通知人:空\",";
                        log.info("OLD 值 = " + oldContent);
                        log.info("NEW 值 = " + newContent);
                        jsonStr = jsonStr.replaceFirst(Pattern.quote(oldContent), newContent);
                    }
                }
            }
        }
        return jsonStr;
    }
}

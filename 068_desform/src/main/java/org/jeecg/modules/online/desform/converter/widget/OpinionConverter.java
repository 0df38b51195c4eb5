/*
 * Converts approval opinions between export text and a stored JSON array of [user, time, opinion]
 * records. On import, lines are read in order and unstamped lines are gathered until a line ending
 * in "-- user（time）" closes a record. On export, each record is written back with the stamp after
 * its last line. Both directions log any error and return the input unchanged.
 */
package org.jeecg.modules.online.desform.converter.widget;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.converter.Converter;

/**
 * OA审批意见转换器
 */
@Slf4j
public class OpinionConverter implements Converter {

    /**
     * Group 1 is the text before the last "--" and group 2 the user. Group 3 is a time made of
     * digits and hyphens, whitespace, then digits and colons, wrapped in full-width parentheses at
     * the end of the line.
     */
    private static final Pattern opinionPattern = Pattern.compile("(.*)--\\s*(.*)（([\\d-]+\\s+[\\d:]+)）$");

    @Override
    public Object toStoredValue(String txt) {
        // Empty input gives null rather than an empty array.
        if (oConvertUtils.isEmpty(txt)) {
            return null;
        }
        try {
            JSONArray result = new JSONArray();
            // Splits on both \n and \r\n, so Windows line breaks leave no stray \r in opinions.
            String [] lines = txt.split("\\r?\\n");
            List<String> currentOpinionLines = new ArrayList<>();
            for (String line: lines) {
                //意见 -- 用户名（2020-08-22 17:35:10）
                Matcher matcher = opinionPattern.matcher(line);
                if (matcher.matches()) {
                    String userName = matcher.group(2).trim();
                    String timestamp = matcher.group(3).trim();
                    //第一组 --之前的文本 加入到意见行
                    currentOpinionLines.add(matcher.group(1).trim());
                    // Lines gathered since the previous stamp come first, so "ok" followed by
                    // "fine -- Ann（time）" with a valid time stores opinion "ok\nfine" with user
                    // "Ann".
                    String opinion = String.join("\n", currentOpinionLines).trim();
                    JSONArray record = new JSONArray();
                    record.add(userName);
                    record.add(timestamp);
                    record.add(opinion);
                    result.add(record);
                    //刷新
                    currentOpinionLines = new ArrayList<>();
                } else {
                    // Unstamped lines are kept as they are; only the joined opinion is trimmed at
                    // its ends.
                    currentOpinionLines.add(line);
                }
            }
            // Trailing lines without a stamp are kept as an opinion with no user and time.
            String remaining = String.join("\n", currentOpinionLines).trim();
            if (!remaining.isEmpty()) {
                JSONArray record = new JSONArray();
                record.add("");
                record.add("");
                record.add(remaining);
                result.add(record);
            }
            return result;
        } catch (Exception e) {
            log.error("导入 OA审批意见 转换异常, {}", txt, e);
            return txt;
        }
    }

    /**
     * 数据库格式 转为 “意见1 -- 张三（2020-08-08 12:12:23）\n意见2 -- 李四（2021-09-09 13:13:23）”
     *
     * @param val 数据库格式
     * @return 导出格式
     */
    @Override
    public Object toDisplayValue(String val) {
        // Empty input gives null.
        if (oConvertUtils.isEmpty(val)) {
            return null;
        }
        try {
            JSONArray arr = JSON.parseArray(val);
            List<String> blocks = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                JSONArray record = arr.getJSONArray(i);
                // Malformed records and ones with an empty opinion are skipped, so they vanish
                // from the export.
                if (record == null || record.size() < 3) {
                    continue;
                }
                String userName = record.getString(0);
                String timestamp = record.getString(1);
                String opinion = record.getString(2);
                if (oConvertUtils.isEmpty(opinion)) {
                    continue;
                }
                // An opinion kept without user and time (see toStoredValue) is exported without a stamp.
                String stamp = oConvertUtils.isEmpty(userName) && oConvertUtils.isEmpty(timestamp) ? "" : " -- " + userName + "（"+ timestamp +"）";
                //多行意见情况 每一行都传递
                String [] opinionLines = opinion.split("\\r?\\n");
                // Only the last line carries the stamp: opinion "a\nb" by Ann at time t becomes
                // "a\nb -- Ann（t）", the same shape import reads back.
                if (opinionLines.length <= 1) {
                    blocks.add(opinionLines[0] + stamp);
                } else {
                    StringBuilder sb = new StringBuilder();
                    for (int j = 0; j < opinionLines.length - 1; j++) {
                        sb.append(opinionLines[j]).append("\n");
                    }
                    sb.append(opinionLines[opinionLines.length - 1]).append(stamp);
                    blocks.add(sb.toString());
                }
            }
            // Records are separated by single newlines, so record boundaries show only through the
            // stamps.
            return String.join("\n", blocks);
        } catch (Exception e) {
            log.error("导出 OA审批意见 转换异常, {}", val, e);
            return val;
        }
    }

    @Override
    public Map<String, String> getConfig() {
        return null;
    }

    @Override
    public Object toAltValue(String txt) {
        return null;
    }
}

/*
 * Tags dataset rows with unique ids and writes a matching placeholder expression into report row
 * cells. assignRowIds stores a Snowflake id under ROW_ID_KEY in each row map. setJimuRowId takes
 * the "${name." prefix from the first cell that has one and writes "${name.jimu_row_id}" into
 * every cell of that row, referring to the same key.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;

/**
 * @Description: 数据集行唯一id 工具类
 */
public class RowIdUtils {
    /**
     * 唯一id 字段名称
     */
    public final static String ROW_ID_KEY = "jimu_row_id";

    /**
     * 匹配占位符的正则表达式
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("[\\$]\\s*\\{\\s*\\w+\\.");

    /**
     * 给数据集行加唯一id
     *
     * @param list 数据集行
     * @return 加了唯一id的数据集行
     */
    public static List<Map<String, Object>> assignRowIds(List<Map<String, Object>> list) {
        // Maps are changed in place and the same list is returned; any existing jimu_row_id value
        // is overwritten.
        list.forEach(map -> {
            map.put(ROW_ID_KEY, String.valueOf(SnowflakeIdWorker.generateId()));
        });
        return list;
    }

    /**
     * 提取占位符参数key
     *
     * @return ${data.   data.截取key   data:数据集名称
     */
    public static String extractPlaceholderPrefix(String input) {
        // find() returns the first match anywhere in the text, e.g. "sum ${ sales.amount}" gives
        // "${ sales." with its inner space; no match gives "".
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(input);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return "";
        }
    }

    /**
     * 按行内第一个含数据集占位符的单元格，为该行所有单元格设置行id表达式
     *
     * @param jsonObject 行数据
     */
    public static void setJimuRowId(JSONObject jsonObject) {
        if (jsonObject.containsKey("cells")) {
            JSONObject cellsObject = jsonObject.getJSONObject("cells");
            // Cells are visited in the JSONObject's key order, so the first cell with a
            // placeholder decides the prefix.
            for (Map.Entry<String, Object> entry : cellsObject.entrySet()) {
                JSONObject innerObject = cellsObject.getJSONObject(entry.getKey());
                if (OkConvertUtils.isNotEmpty(innerObject) && innerObject.containsKey("text")) {
                    String text = innerObject.getString("text");
                    String pre = RowIdUtils.extractPlaceholderPrefix(text);
                    if (OkConvertUtils.isNotEmpty(pre)) {
                        // Every cell in the row gets the expression, including cells without text,
                        // e.g. prefix "${sales." gives "${sales.jimu_row_id}".
                        for (Map.Entry<String, Object> entry1 : cellsObject.entrySet()) {
                            JSONObject innerObject1 = cellsObject.getJSONObject(entry1.getKey());
                            innerObject1.put(RowIdUtils.ROW_ID_KEY, pre + RowIdUtils.ROW_ID_KEY + "}");
                        }
                        // Stops after the first prefix, so placeholders in later cells never
                        // replace it.
                        break;
                    }

                }
            }
        }
    }
}

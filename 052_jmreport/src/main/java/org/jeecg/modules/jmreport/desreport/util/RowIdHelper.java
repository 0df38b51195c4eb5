/*
 * Gives each data row a generated id under jimu_row_id and binds a report row's cells to that id.
 * The table prefix of the first placeholder found in any cell's text is reused to write a row-id
 * expression into every cell of that row.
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
 * 行id工具类
 */
public class RowIdHelper {

    /**
     * 行ID
     */
    public static final String ROW_ID_KEY = "jimu_row_id";

    /**
     * 占位符前缀匹配的正则表达式，例如 ${table.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("[\\$]\\s*\\{\\s*\\w+\\.");


    /**
     * Mutates each map in place and returns the same list, so every map must accept put; each
     * receives a fresh SnowflakeIdWorker id converted to a string.
     */
    public static List<Map<String, Object>> addRowIds(List<Map<String, Object>> list) {
        list.forEach(item -> item.put(ROW_ID_KEY, String.valueOf(SnowflakeIdWorker.generateId())));
        return list;
    }

    /**
     * 提取占位符前缀
     * @param text
     * @return
     */
    public static String extractPlaceholderPrefix(String text) {
        // 创建匹配器
        final Matcher matcher = PLACEHOLDER_PATTERN.matcher(text);
        // Only the first match is returned; for Total ${ sales.amount} the prefix is ${ sales.
        // with the space kept, and text without such a placeholder gives an empty string.
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }
    /**
     * 单元格绑定参数 设置jimu_row_id
     * @param currentRow
     */
    public static void setJimuRowId(JSONObject currentRow) {
        // 单元格中需要带一个表达式，例如${table.xxxx}，取到其前缀后再将表达式转换成${table.jimu_row_id}
        if (currentRow.containsKey("cells")) {
            // Cells are scanned in map order, and the first one whose text carries a prefix
            // decides the prefix for the whole row.
            JSONObject cellsObject = currentRow.getJSONObject("cells");
            for (Map.Entry<String, Object> entry : cellsObject.entrySet()) {
                String key = entry.getKey();
                JSONObject jsonObject = cellsObject.getJSONObject(key);
                if (OkConvertUtils.isNotEmpty(jsonObject)
                        && jsonObject.containsKey("text")) {
                    String cellText = jsonObject.getString("text");
                    // 获取占位符前缀
                    String dbCode = extractPlaceholderPrefix(cellText);
                    // 判断前缀是否有值
                    if (OkConvertUtils.isNotEmpty(dbCode)) {
                        // 将单元格所有的jimu_row_id都设置成一致
                        for (Map.Entry<String,Object> subEntity:cellsObject.entrySet()){
                            String subKey = subEntity.getKey();
                            JSONObject subObject = cellsObject.getJSONObject(subKey);
                            // For prefix ${sales. this writes ${sales.jimu_row_id} into every
                            // cell, including cells without text, overwriting any earlier value.
                            subObject.put("jimu_row_id",new StringBuilder().append("").append(dbCode).append("jimu_row_id").append("}").toString());
                        }
                        // Stops after the first prefix found, so cells naming other tables are not
                        // considered.
                        return;
                    }
                }
            }
        }
    }
}

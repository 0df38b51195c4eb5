/*
 * Gives each query result row a generated id and marks designer cells with a placeholder pointing
 * at that id. assignRowIds puts a Snowflake id string under jimu_row_id into each result map,
 * modifying and returning the same list. setJimuRowId finds the first cell in a row whose text
 * starts a "${name." expression and writes "${name.jimu_row_id}" into every cell of that row.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;

public class JimuRowIdUtil {

    public static final String rowIdKey = "jimu_row_id";

    /**
     * Matches "$", optional spaces, "{", optional spaces, word characters and a dot, e.g. "${
     * sales.amount}" yields "${ sales.".
     */
    private static final Pattern dbCodePattern = Pattern.compile("[\\$]\\s*\\{\\s*\\w+\\.");
    
    /**
     * 设置行ID
     * @param results
     * @return
     */
    public static List<Map<String, Object>> assignRowIds(List<Map<String, Object>> results) {
        // An existing jimu_row_id in a map is overwritten.
        results.forEach(result -> result.put(rowIdKey, String.valueOf(SnowflakeIdWorker.generateId())));
        return results;
    }

    /**
     * 提取出来DB的code
     * @param text
     * @return
     */
    public static String extractDbCode(String text) {
        // Only the first match is returned; text with none gives "".
        Matcher matcher = dbCodePattern.matcher(text);
        if (matcher.find()) {
            return matcher.group();
        }
        return "";
    }

    public static void setJimuRowId(JSONObject currentRow) {
        if (currentRow.containsKey("cells")) {
            JSONObject cellsObject = currentRow.getJSONObject("cells");
            // Cells are scanned in map order and the scan stops at the first cell that yields a
            // prefix.
            for (Map.Entry<String, Object> entity : cellsObject.entrySet()) {
                String key = entity.getKey();
                JSONObject jsonObject = cellsObject.getJSONObject(key);
                if (OkConvertUtils.isNotEmpty(jsonObject) && jsonObject.containsKey("text")) {
                    String cellText = jsonObject.getString("text");
                    String dbCode = JimuRowIdUtil.extractDbCode(cellText);
                    if (OkConvertUtils.isNotEmpty(dbCode)) {
                        for (Map.Entry<String, Object> subEntity : cellsObject.entrySet()) {
                            String subKey = subEntity.getKey();
                            JSONObject subObject = cellsObject.getJSONObject(subKey);
                            // Every cell of the row gets the key, including cells without text;
                            // prefix "${sales." gives "${sales.jimu_row_id}".
                            subObject.put(JimuRowIdUtil.rowIdKey, dbCode + rowIdKey + "}");
                        }
                        break;
                    }
                }
            }
        }
    }
}

package org.jeecg.modules.jmreport.desreport.render.strategy;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jeecg.modules.jmreport.common.constant.ExpConstant;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * TableRenderStrategy is a class that implements the RowRenderHandler interface.
 * <p>
 * The support method is used to determine if the row is supported by this handler.
 * <p>
 * The render method is used to render the row.
 * <p>
 * The mergeGroupCells method is used to merge the cells that are part of a group.
 */
@Component("tableRenderStrategy")
public class TableRenderStrategy implements RowRenderHandler {


    private static final Logger log = LoggerFactory.getLogger(TableRenderStrategy.class);

    @Override
    public boolean support(JSONObject row) {
        // Only rows with "${" and no "group(" are handled here.
        return RenderUtil.containsAnyAndNone(row, new String[]{"${"}, new String[]{"group("});
    }

    /**
     * Generates a template string for a row of data.
     *
     * @param rowStr     A string representing the row data
     * @param rowIndex   An integer representing the row index
     * @param dbKey      A string representing the key of the data set
     * @param row        A JSONObject representing the current row data
     * @param lastRowObj A JSONObject representing the previous row data
     * @return A string representing the FreeMarker template for the row data
     */
    @Override
    public String getTemplate(String rowStr, Integer rowIndex, String dbKey, JSONObject row, JSONObject lastRowObj) {
        StringBuilder stringBuffer = new StringBuilder();
        stringBuffer.append("{");
        stringBuffer.append(String.format("<#list list as %s>", dbKey));
        // Records are keyed from rowIndex upward. For example, rowIndex 5 with three records gives
        // rows 5, 6 and 7.
        stringBuffer.append(String.format("\"${%s_index+%s}\":", dbKey, rowIndex));
        stringBuffer.append(rowStr);
        stringBuffer.append(String.format("<#if %s_has_next>,</#if>", dbKey));
        stringBuffer.append("</#list>");
        stringBuffer.append("}");
        return stringBuffer.toString();
    }

    /**
     * Renders the current row once for every record of its data set.
     * <p>
     * Returns null if the row has no data set key, and the row unchanged if the data set is missing.
     *
     * @param renderInfo      the object that contains the report data and the report template
     * @param rows            the JSONObject of the report rows
     * @param currentRow      The row to be rendered.
     * @param rowIndex        The index of the row in the table.
     * @param dynamicRowIndex The index from which the rendered rows are numbered.
     * @return A JSONObject
     */
    @Override
    public JSONObject render(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex, Integer dynamicRowIndex) {
        // 拿出所有db的索引 数据
        Map<String, ReportDbInfo> dataList = renderInfo.getReport().getDataList();
        String rowStr = currentRow.toString();
        // Create a Map object to store the data.
        Map<String, Object> data = new HashMap<>(5);
        // 截取到绑定表格名称
        String dbKey = getDataSetKey(rowStr);
        // 拿到上一行的对象
        JSONObject currentRowObj = currentRow;
        // getTemplate in this class does not read lastRowObj.
        JSONObject lastRowObj = (JSONObject) rows.get((rowIndex - 1));
        if (ObjectUtil.isNotEmpty(dbKey)) {
            ReportDbInfo reportDbInfo = dataList.get(dbKey);
            if (ObjectUtil.isNotEmpty(reportDbInfo)) {
                // 数据对象
                data.put("list", getData(renderInfo, reportDbInfo));
                // 这里对row中的每个cell进行动态计算
                currentRowObj = RenderUtil.replaceCellText(currentRowObj, (cell, cellText) -> {
                    Set<String> matchSet = RegexMatches.findMatches(cellText);
                    if (ObjectUtil.isNotEmpty(matchSet)) {
                        for (String match : matchSet) {
                            // Each match becomes one more than the output row key. For example,
                            // with dynamicRowIndex 4, record 0 gets 5.
                            Integer index = dynamicRowIndex + 1;
                            cellText = cellText.replace(match, String.format("${%s_index+%s}", dbKey, index));
                        }
                    }
                    return cellText;
                }, ExpConstant.FUNCTION);
                // 合成之后的对象
                String stringifyRow = getTemplate(currentRowObj.toString(), dynamicRowIndex, dbKey, currentRowObj, lastRowObj);
                String processContent = FreeMarkerUtils.process(stringifyRow, data);
                // Record values can hold double quotes that would end a JSON string early, so
                // those are blanked before parsing.
                JSONObject newRowsObj = JSONObject.parseObject(blankQuotedValues(processContent), Feature.OrderedField);
                // 后置处理
                afterRenderRow(renderInfo, currentRowObj, newRowsObj, dynamicRowIndex);
                return newRowsObj;
            }
            // The data set is not loaded, so the row is returned without expansion.
            return currentRowObj;
        }
        // A null result means the row names no data set.
        return null;
    }

    /**
     * > The function takes in a `ReportDbInfo` object and returns its data
     *
     * @param reportDbInfo The ReportDbInfo object of the data set.
     * @return The data from the query.
     */
    @Override
    public Object getData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        return reportDbInfo.getList();
    }

    /**
     * > Merge the cells in the row object to the merges object
     * <p>
     * group(a) group(b)
     * d         e
     * merge = [1,0]
     * merge = d:[2,0]
     * merge = e:[3,0]
     * 1,1 2,1 3,1 4,1 5,1
     * 1,2 2,2 3,2 4,2 5,2
     *
     * @param renderInfo 渲染的信息
     * @param rowsObj    渲染的格子
     * @return JSONObject
     */
    public JSONObject mergeGroupCells(RenderInfo renderInfo, JSONObject rowsObj) {
        // Keyed by the joined group texts and shared across all rows of this call, so equal keys
        // merge even when the rows are not adjacent.
        HashMap<String, JSONObject> merges = new HashMap<>(5);
        for (Map.Entry<String, Object> rowEntry : rowsObj.entrySet()) {
            String rowIndex = rowEntry.getKey().toString();
            // Every row entry must be a JSONObject, or the cast throws.
            JSONObject rowObj = (JSONObject) rowEntry.getValue();
            // 拿到每行的每个格子
            for (Map.Entry<String, Object> colEntry : rowObj.entrySet()) {
                Object currentValue = colEntry.getValue();
                // 判断是否包含cell
                JSONObject newCellsObj = new JSONObject();
                if (currentValue instanceof JSONObject) {
                    JSONObject cellsObj = (JSONObject) currentValue;
                    // 由group格子的文本拼接成的key
                    String key = "";
                    for (Map.Entry<String, Object> cellEntry : cellsObj.entrySet()) {
                        String cellIndex = cellEntry.getKey().toString();
                        JSONObject cellObj = (JSONObject) cellEntry.getValue();
                        if (ObjectUtil.isNotEmpty(cellObj)) {
                            String cellText = cellObj.getString("text");
                            String aggregate = cellObj.getString("aggregate");
                            if (ObjectUtil.isNotEmpty(aggregate) && "group".equals(aggregate.toString())) {
                                // The key grows across the row's group cells. Cells "A" then "X"
                                // give keys "A:" and "A:X:", so the second cell merges only when
                                // the first one matched too.
                                key = key + cellText + ":";
                                JSONObject newCellObj = mergeCell(renderInfo, merges, cellObj, key, cellIndex, rowIndex);
                                // 如果存在cell
                                if (ObjectUtil.isNotEmpty(newCellObj)) {
                                    newCellsObj.put(cellIndex, newCellObj);
                                }
                            } else {
                                newCellsObj.put(cellIndex, cellObj);
                            }
                        }
                    }
                    // Any JSONObject-valued entry is treated as the cells map, and its rebuilt map
                    // is stored under "cells".
                    rowObj.put("cells", newCellsObj);
                }
            }
            rowsObj.put(rowIndex, rowObj);
        }
        // Requires renderInfo.merges to be set.
        renderInfo.addMerges(RenderUtil.buildMergeRanges(merges));
        return rowsObj;
    }

    /**
     * Records the cell in the merges of its group; a repeated group extends the merge and clears the cell.
     *
     * @param renderInfo 渲染的信息
     * @param merges     格子需要合并的信息
     * @param cellObj    当前格子的信息
     * @param key        这个cell属于那个group
     * @param cellIndex  当前cell的索引 cell1:cell2 col 1:2
     * @param rowIndex   当前行的索引
     *                   如果有重复添加合并项, 则增加对应的合并合适即可
     *                   e.g {
     *                   "key":123,
     *                   "key1":234,
     *                   "group(key+key1)":{
     *                   "cellIndex":"1:2", --第一列第二列进行相同的合并
     *                   "rowIndex":"1:2", --如果上下行对应则列增加合并
     *                   "merge": [1,1]
     *                   }
     *                   }
     * @return the cell if it starts a new group, otherwise null
     */
    public JSONObject mergeCell(RenderInfo renderInfo, Map<String, JSONObject> merges, JSONObject cellObj, String key, String cellIndex, String rowIndex) {
        // original is the first cell of the group, still present in an earlier output row. The
        // updates below change that cell, so it carries the merge span and the indices of the
        // latest row. For example, equal text in rows 5, 6 and 7 gives row 5 merge [1,0] and then
        // [2,0].
        JSONObject original = merges.get(key);
        if (ObjectUtil.isNotEmpty(original)) {
            JSONArray mergeArray = original.getJSONArray("merge");
            original.put("cellIndex", cellIndex);
            original.put("rowIndex", rowIndex);
            if (ObjectUtil.isEmpty(mergeArray)) {
                // 增加一行合并
                original.put("merge", new Integer[]{1, 0});
                merges.put(key, original);
            } else {
                Integer[] ints = mergeArray.toArray(new Integer[0]);
                // 只增加行方向的合并
                ints[0] = ints[0] + 1;
                original.put("merge", ints);
                merges.putIfAbsent(key, original);
                // 如果已经合并group
                cellObj.clear();
            }
        } else {
            // 初始化
            merges.put(key, cellObj);
            // The first occurrence keeps its cell and becomes the anchor of the merge.
            return cellObj;
        }
        return null;
    }

    /**
     * > Replaces double quotes inside quoted values of a JSON string with spaces
     * <p>
     * A quote that is followed by '}', or by ',' and another quote, ends the value, so
     * <p>
     * {"key":"a"b"}
     * <p>
     * will be converted to
     * <p>
     * {"key":"a b"}
     *
     * @param json The JSON string to clean.
     * @return The string with the inner quotes replaced.
     */
    private static String blankQuotedValues(String json) {
        // Only a quote followed by '}', or by ',' and another quote, ends a value, and any other quote after ':"' becomes
        // a space. For example, {"key":"a"b"} becomes {"key":"a b"}.
        char[] chars = json.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            if (chars[i] == ':' && chars[i + 1] == '"') {
                for (int j = i + 2; j < length; j++) {
                    if (chars[j] == '"') {
                        if (chars[j + 1] == '}' || (chars[j + 1] == ',' && chars[j + 2] == '"')) {
                            break;
                        } else {
                            chars[j] = ' ';
                        }
                    }
                }
            }
        }
        return new String(chars);
    }

}

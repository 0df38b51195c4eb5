/*
 * Renders a row that holds ${ expressions by repeating it once per record of its data set. It
 * builds a FreeMarker list template from the row's JSON text, fills it with the data returned by
 * getData, and parses the output back into JSON keyed by row number. The row numbers are then
 * shifted to make room for merged rows. collectGroupMerges and mergeCell collapse repeated group
 * cells into merge ranges, which they register on RenderInfo. Subclasses change the data through
 * getData and the post-processing through afterRenderRow.
 */
package org.jeecg.modules.jmreport.desreport.render.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jeecg.modules.jmreport.common.constant.ExpConstant;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("tableRenderStrategy")
public class TableRenderStrategy implements RowRenderHandler {
    private static final Logger log = LoggerFactory.getLogger(TableRenderStrategy.class);


    @Override
    public boolean support(JSONObject row) {
        // 包含${且不包含group(
        return RenderUtil.containsExpression(row, new String[]{"${"}, new String[]{"group("});
    }

    @Override
    public String getTemplate(String content, Integer rowKey, String dataSetKey, JSONObject currentRow, JSONObject lastRow) {
        StringBuilder stringBuilder = new StringBuilder();
        //　遍历list组成的map
        stringBuilder.append("{");
        stringBuilder.append(String.format("<#list list as %s>", dataSetKey));
        stringBuilder.append(String.format("\"${%s_index+%s}\":", dataSetKey, rowKey));
        stringBuilder.append(content);
        stringBuilder.append(String.format("<#if %s_has_next>,</#if>", dataSetKey));
        stringBuilder.append("</#list>");
        stringBuilder.append("}");
        return stringBuilder.toString();
    }

    @Override
    public JSONObject render(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex, Integer dynamicRowEndIndex) {
        Map<String, ReportDbInfo> dataList = renderInfo.getReport().getDataList();
        String rawData = currentRow.toString();
        // 模板数据
        Map<String, Object> templateMapData = new HashMap<>(5);
        String key = getDataSetKey(rawData);
        // rows is keyed by row index, so this fetches the previous row, which is only passed on to
        // getTemplate.
        JSONObject lastRowData = (JSONObject) rows.get(rowIndex - 1);
        if (oConvertUtils.isNotEmpty(key)) {
            ReportDbInfo dataSet = dataList.get(key);
            if (oConvertUtils.isNotEmpty(dataSet)) {
                // Hook for subclasses; the group strategy groups the list and adds subtotal rows
                // here.
                Object dataListObj = getData(renderInfo, dataSet);
                templateMapData.put("list", dataListObj);
                // Each function-expression match in a cell is rewritten to ${key_index+N}, with N
                // = dynamicRowEndIndex + 1, so the cell renders a number that follows the item's
                // index.
                currentRow = RenderUtil.replaceCellText(currentRow, (cell, text) -> {
                    Set<String> matches = RegexMatches.findMatches(text);
                    if (oConvertUtils.isNotEmpty(matches)) {
                        for (String match : matches) {
                            Integer currentIndex = dynamicRowEndIndex + 1;
                            text = text.replace(match, String.format("${%s_index+%s}", key, currentIndex));
                        }
                    }
                    return text;
                }, ExpConstant.FUNCTION);
                String template = getTemplate(currentRow.toString(), dynamicRowEndIndex, key, currentRow, lastRowData);
                // OrderedField keeps the rows in template order, which the renumbering below
                // depends on.
                JSONObject resultJson = JSONObject.parseObject(FreeMarkerUtils.parseTemplate(template, templateMapData), Feature.OrderedField);
                JSONObject json = new JSONObject(true);
                Integer startIndex = 0;
                if (oConvertUtils.isNotEmpty(resultJson)) {
                    int num = 0;
                    // The first row keeps its key; each later row moves one past the previous
                    // position plus the row count of its first merged cell. Example: keys 5,6,7
                    // where row 6 has merge [2,0] become 5, 8 and 9.
                    for (Map.Entry<String, Object> rowJson : resultJson.entrySet()) {
                        Object value = rowJson.getValue();
                        if (value instanceof JSONObject) {
                            String keyIndex = rowJson.getKey().toString();
                            if (num == 0) {
                                startIndex = Integer.parseInt(keyIndex);
                            }
                            JSONObject rowObj = (JSONObject) value;
                            JSONObject cellJson = rowObj.getJSONObject("cells");
                            for (Map.Entry<String, Object> field : cellJson.entrySet()) {
                                JSONObject fieldJson = ((JSONObject) field.getValue());
                                if (oConvertUtils.isNotEmpty(fieldJson)) {
                                    JSONArray merge = fieldJson.getJSONArray("merge");
                                    if (oConvertUtils.isNotEmpty(merge)) {
                                        Integer mergeRows = Integer.parseInt(merge.get(0).toString());
                                        if (mergeRows > 0 && num > 0) {
                                            // 存在合并行时按合并行数调整行号
                                            startIndex += mergeRows;
                                        }
                                        // Only the first cell with a merge array in a row is
                                        // considered.
                                        break;
                                    }
                                }
                            }
                            if (num > 0) {
                                startIndex++;
                            }
                            json.put(startIndex + "", rowObj);
                        }
                        num++;
                    }
                }
                // 合并渲染冗余的数据
                afterRenderRow(renderInfo, currentRow, json, dynamicRowEndIndex);
                return json;
            }
            return currentRow;
        }
        return null;
    }

    @Override
    public Object getData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        return reportDbInfo.getList();
    }

    /**
     * For each row, rebuilds its cell map so that a group cell is kept only the first time its
     * path of group values appears. Repeats are dropped and counted as merge rows, and the
     * resulting merges are added to renderInfo.
     */
    public JSONObject collectGroupMerges(RenderInfo renderInfo, JSONObject jsonObject) {
        HashMap<String, JSONObject> map = new HashMap<>(5);
        for (Map.Entry<String, Object> rowMap : jsonObject.entrySet()) {
            String rowKey = rowMap.getKey().toString();
            JSONObject rowObj1 = (JSONObject) rowMap.getValue();
            for (Map.Entry<String, Object> cellMap : rowObj1.entrySet()) {
                Object value = cellMap.getValue();
                JSONObject newValue = new JSONObject();
                if (value instanceof JSONObject) {
                    JSONObject cellValue = (JSONObject) value;
                    // Group texts accumulate across the row ("A:", then "A:B:"), so a group cell
                    // only merges with cells that share all group values before it in that row.
                    String groupCellText = "";
                    for (Map.Entry<String, Object> fieldMap : cellValue.entrySet()) {
                        String cellIndex = fieldMap.getKey().toString();
                        JSONObject fieldObj = (JSONObject) fieldMap.getValue();
                        if (oConvertUtils.isNotEmpty(fieldObj)) {
                            String text = fieldObj.getString("text");
                            String function = fieldObj.getString("aggregate");
                            if (oConvertUtils.isNotEmpty(function) && "group".equals(function.toString())) {
                                groupCellText += text + ":";
                                JSONObject cellObj=mergeCell(renderInfo, map, fieldObj, groupCellText, cellIndex, rowKey);
                                if(oConvertUtils.isNotEmpty(cellObj)){
                                    // 首次出现的分组单元格保留
                                    newValue.put(cellIndex,cellObj);
                                }
                                continue;
                            }
                            newValue.put(cellIndex,fieldObj);
                        }
                    }
                    // The rebuilt map replaces "cells", leaving out group cells that were merged
                    // into an earlier row.
                    rowObj1.put("cells", newValue);
                }
            }
            jsonObject.put(rowKey, rowObj1);
        }
        // Every first-seen group cell stays in the map, including ones never repeated, and all of
        // them go to buildMerges.
        renderInfo.addMerges(RenderUtil.buildMerges(map));
        return jsonObject;
    }

    /**
     * 合并相同单元格
     */
    public JSONObject mergeCell(RenderInfo renderInfo, Map<String, JSONObject> map, JSONObject fieldObj, String cellText, String cellIndex, String rowIndex) {
        JSONObject cacheMergeField = map.get(cellText);
        if (oConvertUtils.isNotEmpty(cacheMergeField)) {
            JSONArray merge = cacheMergeField.getJSONArray("merge");
            cacheMergeField.put("cellIndex", cellIndex);
            cacheMergeField.put("rowIndex", rowIndex);
            if (oConvertUtils.isEmpty(merge)) {
                cacheMergeField.put("merge", new Integer[]{1, 0});
                map.put(cellText, cacheMergeField);
            } else {
                Integer[] mergeArray = merge.toArray(new Integer[]{});
                mergeArray[0]++;
                cacheMergeField.put("merge", mergeArray);
                map.putIfAbsent(cellText, cacheMergeField);
                fieldObj.clear();
            }
            return null;
        }
        map.put(cellText, fieldObj);
        return fieldObj;
    }
}

/*
 * Renders a table row template against one dataset: the row is wrapped in a FreeMarker list loop
 * that emits one JSON row per record, keyed by row number, and the cell references are rewritten
 * to carry that number. The parsed result is renumbered using the row spans found in its cells and
 * then passed to renderMerges, which folds cells with equal merge keys into the first one and
 * records the spans on the RenderInfo. Subclasses adjust this path through the getListData,
 * renderMerges and isSkipMerge hooks. calculateAggregate computes SUM, MAX, MIN, AVERAGE or COUNT
 * over filtered rows.
 */
package org.jeecg.modules.jmreport.desreport.render.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.bean.FuncField;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.jeecg.modules.jmreport.desreport.util.RowIdUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * @Description: 表格渲染
 */
@Component("tableRenderStrategy")
@Slf4j
public class TableRenderStrategy implements RowRenderHandler {

    @Override
    public boolean canRender(RenderInfo renderInfo, JSONObject template) {
        // 通过模板判断该模板能否被渲染
        return RenderUtil.containsMarks(template, new String[]{"${"},
                new String[]{"group("});
    }

    /**
     * Builds one JSON object whose keys are the FreeMarker loop index plus index, so key ds with
     * index 4 and three records gives keys "4", "5" and "6". The comma is emitted only between
     * entries, which keeps the output valid JSON.
     */
    @Override
    public String buildLoopTemplate(String template, Integer index, String key, JSONObject row, JSONObject data) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(String.format("<#list list as %s>", key));
        // 表格需要记录索引
        sb.append(String.format("\"${%s_index+%s}\":", key, index));
        sb.append(template);
        sb.append(String.format("<#if %s_has_next>,</#if>", key));
        sb.append("</#list>");
        sb.append("}");
        return sb.toString();
    }

    @Override
    public JSONObject renderTable(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer rowKey, Integer index) {
        Map<String, Object> dataList = renderInfo.getReport().getDataList();
        String rowTemplate = row.toString();
        Map<String, Object> param = new HashMap<>(5);

        // 模板中引用的数据集
        String key = countDistinctPlaceholders(rowTemplate);
        JSONObject cells = (JSONObject) rows.get(rowKey - 1);

        // No referenced dataset returns null, and a dataset name with no loaded data returns the
        // row template unchanged.
        if (OkConvertUtils.isNotEmpty(key)) {
            ReportDbInfo reportDbInfo = (ReportDbInfo) dataList.get(key);
            if (OkConvertUtils.isNotEmpty(reportDbInfo)) {
                // 获取list
                Object list = getListData(renderInfo, reportDbInfo);
                // The name list must match the variable iterated by the loop from
                // buildLoopTemplate.
                param.put("list", list);
                // 拼接${测试_index+行数}
                row = RenderUtil.replaceCellText(row, true, (column, text) ->
                        // 表格需要使用变量+索引
                        ApiUrlUtil.replaceVariableIndex(text,
                        String.format("${%s_index+%s}", key, "%s")),
                        CommonConstant.MARK_VARIABLES);

                // 表格需要单独修改公式  =AVERAGE(sum[C2])，应该将 = 和 AVERAGE 放在一起处理
                row = RenderUtil.replaceCellText(row, true, (column, text) ->
                        ApiUrlUtil.replaceFormulaIndex(text,
                        String.format("${%s_index+%s}", key, "%s")),
                        new String[]{"="});

                // 添加行唯一标识
                RowIdUtils.setJimuRowId(row);

                // 生成模板引擎语句
                String templateStr = buildLoopTemplate(row.toString(), index, key, row, cells);
                // 执行模板引擎并返回结果
                String listString = FreeMarkerUtils.processTemplate(templateStr, param);

                // OrderedField keeps rows in output order. If parsing fails and the text holds a
                // backslash after its first character, every backslash is doubled and the parse is
                // retried once, and a second failure propagates. Any other failure becomes a
                // JimuReportException.
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSONObject.parseObject(listString, Feature.OrderedField);
                } catch (JSONException ex) {
                    if(listString.indexOf("\\")>0){
                        jsonObject = JSONObject.parseObject(listString.replace("\\","\\\\"), Feature.OrderedField);
                    }else{
                        throw new JimuReportException(ex.getMessage());
                    }
                }
                // 创建一个新的 JSONObject 对象并指定 keepOrder=true 来保持 key 的顺序
                JSONObject jsonObjectCopy = new JSONObject(true);
                // 重新计算行号
                Integer idx = 0;
                // 解析JSON 重新设置key 的序号
                if (OkConvertUtils.isNotEmpty(jsonObject)) {
                    // The first row keeps its rendered number. Each later row gets the previous
                    // number plus one, plus the row span of its first cell that has a merge array.
                    // For example, keys 5 and 6 where row 6 has a cell with merge [1,0] give "5"
                    // and then 5+1+1 = "7". Entries whose value is not a JSONObject are dropped.
                    int keyIndex = 0;
                    for (Map.Entry<String, Object> keyEntry : jsonObject.entrySet()) {
                        Object keyValue = keyEntry.getValue();
                        if (keyValue instanceof JSONObject) {
                            String oldKey = keyEntry.getKey().toString();
                            if (keyIndex == 0) {
                                idx = Integer.parseInt(oldKey);
                            }
                            JSONObject cellItem = (JSONObject) keyValue;
                            JSONObject cellObj = cellItem.getJSONObject("cells");
                            // Only the first cell with a non-empty merge array is read before the
                            // scan stops, and a row span of zero adds nothing.
                            for (Map.Entry<String, Object> cellEntry : cellObj.entrySet()) {
                                JSONObject cellInfo = (JSONObject) cellEntry.getValue();
                                if (OkConvertUtils.isNotEmpty(cellInfo)) {
                                    JSONArray mergeList = cellInfo.getJSONArray("merge");
                                    if (OkConvertUtils.isNotEmpty(mergeList)) {
                                        Integer m = Integer.parseInt(mergeList.get(0).toString());
                                        // 合并的主单元格
                                        if (m > 0) {
                                            // 首行保持原序号
                                            if (keyIndex > 0) {
                                                idx += m;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                            if (keyIndex > 0) {
                                idx++;
                            }
                            jsonObjectCopy.put("" + idx, cellItem);
                        }
                        keyIndex++;
                    }
                }

                // 合并渲染
                this.renderMerges(renderInfo, row, jsonObjectCopy, index);

                return jsonObjectCopy;
            }
            return row;
        }
        return null;
    }

    /**
     * Default hook that returns the rows as loaded. The group and multi-dataset strategies
     * override it to sort, add subtotal rows or expand rows.
     */
    @Override
    public Object getListData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        return reportDbInfo.getList();
    }

    /**
     * Merges cells vertically across all rendered rows. Cells sharing a merge key are folded into
     * the first cell with that key, which keeps a growing row span, and the later ones are removed
     * from their rows. A group key matches in any row, not only the next one. rows is modified in
     * place and returned.
     */
    public JSONObject mergeCells(RenderInfo renderInfo, JSONObject rows) {
        Map<String, JSONObject> mergeInfo = new HashMap<>(5);
        // Per column, the text and merge key of the last dynamic-merge cell seen, used to link
        // adjacent rows.
        Map<String, Map<String, String>> tMap = new HashMap<>();
        for (Map.Entry<String, Object> rowEntry : rows.entrySet()) {
            // 行
            String rowKey = rowEntry.getKey().toString();
            JSONObject rowObj = (JSONObject) rowEntry.getValue();
            for (Map.Entry<String, Object> cellsEntry : rowObj.entrySet()) {
                Object cells = cellsEntry.getValue();
                JSONObject cellsData = new JSONObject();
                if (cells instanceof JSONObject) {
                    JSONObject originCells = (JSONObject) cells;
                    // 对单元格由小到大排序 后续处理需要
                    originCells = RenderUtil.sortCells(originCells);
                    // 动态合并与其他单元格共享一个key
                    String sharedKey = "";
                    for (Map.Entry<String, Object> cellEntry : originCells.entrySet()) {
                        String cellKey = cellEntry.getKey().toString();
                        JSONObject cellValue = (JSONObject) cellEntry.getValue();
                        if (OkConvertUtils.isNotEmpty(cellValue)) {
                            // 单元格内容
                            String value = cellValue.getString("text");
                            // 是否动态合并
                            String dynamicMergeBase64 = cellValue.getString("dynamicMerge");
                            // 是否分组 分组内的文本相同合并
                            boolean group = false;
                            // 单元格合并类型
                            String aggregate = cellValue.getString("aggregate");
                            if (OkConvertUtils.isNotEmpty(aggregate) && "group".equals(
                                    aggregate.toString())) {
                                group = true;
                            }


                            // 非分组且非动态合并 直接保留
                            if (!group && !OkConvertUtils.isNotEmpty(dynamicMergeBase64)) {
                                cellsData.put(cellKey, cellValue);
                                continue;
                            }
                            // 分组或跳过行合并时 将单元格文本拼接成合并key
                            if (group || this.isSkipMerge()) {
                                sharedKey = sharedKey + value + ":";
                            } else {
                                // 基于每一列独立合并
                                if (OkConvertUtils.isNotEmpty(dynamicMergeBase64)) {
                                    sharedKey = value + ":" + cellKey + ":" + rowKey;
                                    // 数据相邻行相同进行动态合并
                                    Map<String, String> tempMap = new HashMap<>();
                                    if (tMap.containsKey(cellKey)) {
                                        tempMap = tMap.get(cellKey);
                                    }
                                    String preKey = tempMap.get("text");
                                    if (value != null && value.equals(preKey)) {
                                        sharedKey = tempMap.get("cellKey");
                                    }
                                    tempMap.put("text", value);
                                    tempMap.put("cellKey", sharedKey);
                                    tMap.put(cellKey, tempMap);
                                }

                            }
                            // 合并名称与分组名称作为唯一字段
                            cellValue = this.mergeCell(renderInfo, mergeInfo, cellValue, sharedKey,
                                    cellKey, rowKey);
                            if (OkConvertUtils.isNotEmpty(cellValue)) {
                                cellsData.put(cellKey, cellValue);
                            }
                        }
                    }
                    // Replaces the row's cells with only the kept cells.
                    rowObj.put("cells", cellsData);
                }
            }
            rows.put(rowKey, rowObj);

        }
        // Each mergeInfo entry is the first cell for its key, carrying the merge array accumulated
        // over all rows.
        renderInfo.addMerges(RenderUtil.buildMerges(mergeInfo));

        return rows;
    }


    /**
     * 是否跳过行合并
     */
    protected boolean isSkipMerge() {
        // Hook: when true, dynamic-merge cells take the chained row-text key like group cells
        // instead of matching per column with the previous row. The multi-dataset strategy returns
        // true.
        return false;
    }


    /**
     * Returns the cell to keep, or null to drop it. The first cell for a key is stored and kept. A
     * second match gives the stored cell merge [1,0], and each further match adds one to merge[0],
     * so three matching rows give [2,0]. A stored cell that already had a merge from the template,
     * such as [0,2], becomes [1,2]. cellIndex and rowIndex on the stored cell follow the latest
     * match.
     */
    private JSONObject mergeCell(RenderInfo renderInfo, Map<String, JSONObject> mergeInfo, JSONObject cell, String key, String colKey, String rowKey) {
        if (OkConvertUtils.isNotEmpty(mergeInfo.get(key))) {
            JSONObject originCell = mergeInfo.get(key);
            JSONArray originMergeArray = originCell.getJSONArray("merge");
            originCell.put("cellIndex", colKey);
            originCell.put("rowIndex", rowKey);
            if (OkConvertUtils.isEmpty(originMergeArray)) {
                originCell.put("merge", new Integer[]{1, 0});
                mergeInfo.put(key, originCell);
                // 当前循环比较的是第二个单元格 要合并的话 需要将第一个单元格添加到合并列表里
            } else {
                Integer[] originMerge = originMergeArray.toJavaObject(Integer[].class);
                originMerge[0] = originMerge[0] + 1;
                originCell.put("merge", originMerge);
                mergeInfo.putIfAbsent(key, originCell);
                // 清空当前要合并的单元格
                cell.clear();
            }
        } else {
            mergeInfo.put(key, cell);
            return cell;
        }
        return null;
    }


    /**
     * 统计
     *
     * @param groupColumn 分组的列
     */
    public Object calculateAggregate(List<FuncField> funcList, List<Map<String, Object>> dbData, FuncField funcField, String dataKey, Map<String, String> groupColumn) {
        // Returns null when funcList is empty or the function name is empty or "-1". It returns
        // Integer 0 when no rows match, and BigDecimal 0 for an unrecognised function name.
        Number number = null;
        if (OkConvertUtils.isNotEmpty(funcList)) {
            if (OkConvertUtils.isNotEmpty(funcField.getFuncName()) && !"-1".equals(funcField.getFuncName())) {
                number = new BigDecimal("0");
                String funcName = "=" + funcField.getFuncName();

                // decimalPlaces is unboxed by setScale and divide, so SUM, MAX, MIN and AVERAGE
                // need it to be set.
                Integer decimalPlaces = funcField.getDecimalPlaces();
                // 查询参与计算的数据
                List<Map<String, Object>> dataList = RenderUtil.filterGroupData(dbData,
                        groupColumn, funcField.getFieldName() + dataKey);
                if (CollectionUtils.isEmpty(dataList)) {
                    return 0;
                }
                if ("=SUM".equals(funcName)) {
                    BigDecimal sumValue = dataList.stream().map(m -> {
                        // Empty or missing values count as 0. Any other value goes through
                        // Double.parseDouble, so non-numeric text throws NumberFormatException.
                        return BigDecimal.valueOf(Double.parseDouble(
                                OkConvertUtils.isNotEmpty(
                                        m.get(funcField.getFieldName() + dataKey)) ?
                                        m.get(funcField.getFieldName() + dataKey).toString() : "0"));
                    }).reduce(BigDecimal.ZERO, BigDecimal::add);
                    number = sumValue.setScale(decimalPlaces,
                            BigDecimal.ROUND_HALF_UP);
                }
                if ("=MAX".equals(funcName)) {
                    Double doubleValue = dataList.stream().mapToDouble(m -> {
                        return Double.parseDouble(
                                OkConvertUtils.isNotEmpty(
                                        m.get(funcField.getFieldName() + dataKey)) ?
                                        m.get(funcField.getFieldName() + dataKey).toString() : "0");
                    }).max().getAsDouble();
                    number = BigDecimal.valueOf(doubleValue).setScale(decimalPlaces,
                            BigDecimal.ROUND_HALF_UP);
                }
                if ("=MIN".equals(funcName)) {
                    Double doubleValue = dataList.stream().mapToDouble(m -> {
                        return Double.parseDouble(
                                OkConvertUtils.isNotEmpty(
                                        m.get(funcField.getFieldName() + dataKey)) ?
                                        m.get(funcField.getFieldName() + dataKey).toString() : "0");
                    }).min().getAsDouble();
                    number = BigDecimal.valueOf(doubleValue).setScale(decimalPlaces,
                            BigDecimal.ROUND_HALF_UP);
                }
                // Empty values stay in the divisor: 1, 2 and an empty value with 2 decimal places
                // give 3/3 = 1.00, while 1, 2, 2 give 5/3 = 1.67.
                if ("=AVERAGE".equals(funcName)) {
                    BigDecimal sumValue = dataList.stream().map(m -> {
                        return BigDecimal.valueOf(Double.parseDouble(
                                OkConvertUtils.isNotEmpty(
                                        m.get(funcField.getFieldName() + dataKey)) ?
                                        m.get(funcField.getFieldName() + dataKey).toString() : "0"));
                    }).reduce(BigDecimal.ZERO, BigDecimal::add);
                    number = sumValue.divide(BigDecimal.valueOf(dataList.size()), decimalPlaces,
                            BigDecimal.ROUND_HALF_UP);
                }
                if ("=COUNT".equals(funcName)) {
                    // Counts every filtered row, empty values included, as an Integer.
                    number = dataList.size();
                }
            }
        }
        return number;
    }

    @Override
    public JSONObject renderMerges(RenderInfo renderInfo, JSONObject cells, JSONObject row, Integer rowKey) {
        // The base merge ignores cells and rowKey and merges the rendered rows passed in as row.
        return this.mergeCells(renderInfo, row);
    }
}

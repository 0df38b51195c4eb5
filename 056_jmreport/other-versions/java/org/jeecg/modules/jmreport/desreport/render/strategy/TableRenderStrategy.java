/*
 * Turns a template row that references a dataset into one row per record of that dataset, then
 * renumbers the produced rows and merges grouped or dynamically merged cells. renderDynamicRow
 * drives the flow: it fetches the list through extractList, sorts it for this exact class only,
 * rewrites row-index and formula placeholders, builds a FreeMarker template with wrapRowTemplate,
 * parses the rendered JSON and hands the result to finishRows, which runs mergeCells. Merge
 * regions found along the way are added to the shared RenderInfo. calculateSubtotal is a separate
 * helper that aggregates a filtered list for one subtotal field.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.constant.ReportConstants;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.subtotal.SubtotalField;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RowIdUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * 普通表格渲染策略
 */
@Component("tableRenderStrategy")
public class TableRenderStrategy implements RenderHandler {
    private static final Logger logger = LoggerFactory.getLogger(TableRenderStrategy.class);

    /**
     * The row is accepted or rejected by RenderUtil.rowTextMatches, using "${" as the first marker
     * array and "group(" as the second.
     */
    @Override
    public boolean supports(RenderInfo renderInfo, JSONObject row) {
        return RenderUtil.rowTextMatches(row, new String[]{"${"}, new String[]{"group("});
    }

    /**
     * Builds a JSON object whose keys are the record index plus rowKey, one entry per list
     * element. For dataSetKey "emp", rowKey 5 and three records, the rendered keys are "5", "6"
     * and "7", and the comma is emitted only between entries so the object stays valid JSON.
     */
    @Override
    public String wrapRowTemplate(String content, Integer rowKey, String dataSetKey, JSONObject currentRow, JSONObject lastRow) {
        StringBuilder tbl = new StringBuilder();
        tbl.append("{");
        tbl.append(String.format("<#list list as %s>", dataSetKey));
        tbl.append(String.format("\"${%s_index+%s}\":", dataSetKey, rowKey));
        tbl.append(content);
        tbl.append(String.format("<#if %s_has_next>,</#if>", dataSetKey));
        tbl.append("</#list>");
        tbl.append("}");
        return tbl.toString();
    }

    /**
     * 原始配置里 barcode 可能使用 #{field} 占位，需要转为 ${field} 进入模板
     *
     * @param renderInfo 渲染信息
     * @param currentRow 当前行信息
     */
    private void applyBarcodeText(RenderInfo renderInfo, JSONObject currentRow) {
        // With no displayConfig there is nothing to look up, so cells keep their text unchanged.
        JSONObject displayConfig = renderInfo.getReport().getJsonStrJson().getJSONObject("displayConfig");
        if (OkConvertUtils.isEmpty(displayConfig)) {
            return;
        }
        JSONObject cells = currentRow.getJSONObject("cells");
        if (!(cells instanceof JSONObject)) {
            return;
        }
        // Only cells that are JSON objects, have display "barcode" and point to an existing config
        // entry are touched; other cells are skipped.
        for (Map.Entry<?, ?> cellEntry : cells.entrySet()) {
            Object cellVal = cellEntry.getValue();
            if (!(cellVal instanceof JSONObject)) {
                continue;
            }
            JSONObject cell = (JSONObject) cellVal;
            String display = cell.getString("display");
            String configKey = cell.getString("config");
            if ("barcode".equals(display) && OkConvertUtils.isNotEmpty(configKey)) {
                JSONObject cfg = displayConfig.getJSONObject(configKey);
                if (cfg != null) {
                    String textTpl = cfg.getString("text");
                    // The rewritten text is stored in barcodeText, and the config text is left as
                    // it was. This must run before the template is built so that the "${"
                    // placeholder is part of the template when FreeMarker renders each record.
                    if (OkConvertUtils.isNotEmpty(textTpl) && textTpl.contains("#{")) {
                        cell.put("barcodeText", textTpl.replace("#{", "${"));
                    }
                }
            }
        }
    }

    /**
     * Returns null when the row names no dataset, the unchanged row when the dataset is not in the
     * data list, and otherwise a new object of rendered rows keyed by row index. rowIndex - 1 is
     * read as the previous row and passed on to wrapRowTemplate.
     */
    @Override
    public JSONObject renderDynamicRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex, Integer dynamicRowEndIndex) {
        Map dataList = renderInfo.getReport().getDataList();
        String rowText = currentRow.toString();
        Map<String, Object> map = new HashMap<>(5);
        String dataSetKey = extractDataSetKey(rowText);
        JSONObject lastRow = (JSONObject) rows.get(rowIndex - 1);
        //没有dataSet信息，直接返回
        if (OkConvertUtils.isNotEmpty(dataSetKey)) {
            //获取dataSet
            ReportDbInfo dataSet = (ReportDbInfo) dataList.get(dataSetKey);
            if (OkConvertUtils.isNotEmpty(dataSet)) {
                Object data = extractList(renderInfo, dataSet);
                //只有本类按排序列处理数据，子类不处理
                if (this.getClass() == TableRenderStrategy.class) {
                    if (data instanceof List) {
                        JSONArray styles = renderInfo.getReport().getJsonStrJson() != null ? renderInfo.getReport().getJsonStrJson().getJSONArray("styles") : null;
                        List<String> sortColumns = RenderUtil.getSortColumns(currentRow, dataList.get("numberFieldList"), styles);
                        if (OkConvertUtils.isNotEmpty(sortColumns)) {
                            data = RenderUtil.sortList((List) data, sortColumns);
                        }
                    }
                }
                // The template iterates over the name "list", so the data must be stored under
                // that key.
                map.put("list", data);
                //替换单元格中的行序号表达式
                currentRow = RenderUtil.replaceCellText(
                        currentRow,
                        true,
                        (row, text) -> JmReportUtil.replaceRowIndexPlaceholder(text, String.format("${%s_index+%s}", dataSetKey, "%s")),
                        ReportConstants.ROW_INDEX_KEYWORDS);
                //处理 = 开头的公式
                currentRow = RenderUtil.replaceCellText(
                        currentRow,
                        true,
                        (row, text) -> JmReportUtil.replaceFormulaRowIndex(text, String.format("${%s_index+%s}", dataSetKey, "%s")),
                        new String[]{"="});
                // The row id is set before the row is serialised, so each copy produced by the
                // template carries it.
                RowIdUtil.setJimuRowId(currentRow);
                // 将 barcode 的原始文本(#{})转换为模板占位符，使 FreeMarker 在渲染时替换
                applyBarcodeText(renderInfo, currentRow);
                //4.转Freemarker，渲染动态行
                String template = wrapRowTemplate(currentRow.toString(), dynamicRowEndIndex, dataSetKey, currentRow, lastRow);
                // Every record gets its own copy of the row text, with ${...} expressions
                // evaluated against that record.
                String dynamicRowsJson = FreeMarkerUtils.parseTemplate(template, map);

                JSONObject result = null;
                // OrderedField keeps the rows in rendered order, which the renumbering loop below
                // depends on.
                try {
                    //保持json字段顺序
                    result = JSONObject.parseObject(dynamicRowsJson, Feature.OrderedField);
                } catch (JSONException exception) {
                    // If there is no backslash, or the only one is at position 0, the error is
                    // rethrown as a JimuReportException. Otherwise every backslash is doubled and
                    // the text is parsed once more; a second failure propagates.
                    if (dynamicRowsJson.indexOf("\\") <= 0) {
                        throw new JimuReportException(exception.getMessage());
                    }
                    dynamicRowsJson = dynamicRowsJson.replace("\\", "\\\\");
                    result = JSONObject.parseObject(dynamicRowsJson, Feature.OrderedField);
                }
                //5.特殊 处理：rowId序号问题、合并单元格信息问题
                JSONObject newResult = new JSONObject(true);
                Integer newRowIndex = 0;
                if (OkConvertUtils.isNotEmpty(result)) {
                    // t counts every entry of the result, so the first entry fixes the starting
                    // index even though later entries are renumbered.
                    int t = 0;
                    for (Map.Entry<?, ?> rowObj : result.entrySet()) {
                        Object cells = rowObj.getValue();
                        if (cells instanceof JSONObject) {
                            String cellKey = rowObj.getKey().toString();
                            // The first rendered key becomes the base index, and it is never
                            // shifted by its own merge.
                            if (t == 0) {
                                newRowIndex = Integer.parseInt(cellKey);
                            }
                            JSONObject cellObjects = ((JSONObject) cells);
                            JSONObject cellsObj = cellObjects.getJSONObject("cells");
                            // Only the first cell in the row that has a non-empty merge array is
                            // read, because the loop breaks right after it.
                            for (Map.Entry<?, ?> cellsMap : cellsObj.entrySet()) {
                                JSONObject cell = (JSONObject) cellsMap.getValue();
                                if (OkConvertUtils.isNotEmpty(cell)) {
                                    JSONArray merge = cell.getJSONArray("merge");
                                    if (OkConvertUtils.isNotEmpty(merge)) {
                                        Integer n = Integer.parseInt(merge.get(0).toString());
                                        // From the second row on, a positive first merge value n
                                        // moves the index forward by n before the usual step of
                                        // one. Example: keys starting at 5, where the second row
                                        // has merge [2,0] and the third has none, become 5, 8 and
                                        // 9.
                                        if (n > 0 && t > 0) {
                                            newRowIndex += n;
                                        }
                                        break;
                                    }
                                }
                            }
                            if (t > 0) {
                                newRowIndex++;
                            }
                            newResult.put(newRowIndex + "", cellObjects);
                        }
                        t++;
                    }
                }
                // 6.finishRows处理合并单元格
                finishRows(renderInfo, currentRow, newResult, dynamicRowEndIndex);
                return newResult;
            }
            // The dataset key was found but the data list has no entry for it, so the row is
            // passed back untouched.
            return currentRow;
        }
        return null;
    }

    /**
     * Hook for subclasses that need to reshape the dataset before rendering; here it is the
     * dataset's own list.
     */
    @Override
    public Object extractList(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        return reportDbInfo.getList();
    }

    /**
     * Walks every row and every nested cells object, keeping cells that are neither group
     * aggregates nor set to dynamicMerge, and routing the others through recordMergeCell under a
     * computed key. Cells absorbed into an earlier cell are dropped from the row. The collected
     * regions are turned into merge entries and added to renderInfo. The input object is changed
     * in place and returned.
     */
    public JSONObject mergeCells(RenderInfo renderInfo, JSONObject jsonObject) {
        Map<String, JSONObject> mergeCellsMap = new HashMap<>(5);
        // Tracks, per column index, the last text seen and the key it used, across all rows, for
        // dynamic merging.
        Map<String, Map<String, String>> lastRowCellMap = new HashMap<>();
        for (Map.Entry<?, ?> rowMap : jsonObject.entrySet()) {
            String rowIndex = rowMap.getKey().toString();
            JSONObject rowObject = (JSONObject) rowMap.getValue();
            for (Map.Entry<?, ?> cellsMap : rowObject.entrySet()) {
                Object object = cellsMap.getValue();
                JSONObject newCells = new JSONObject();
                if (object instanceof JSONObject) {
                    JSONObject cellsObject = RenderUtil.orderCells((JSONObject) object);
                    // The key is reset for each cells object and built up column by column within
                    // the row.
                    String cellKey = "";
                    for (Map.Entry<?, ?> cellMap : cellsObject.entrySet()) {
                        String cellIndex = cellMap.getKey().toString();
                        JSONObject cell = (JSONObject) cellMap.getValue();
                        if (OkConvertUtils.isNotEmpty(cell)) {
                            String text = cell.getString("text");
                            String dynamicMerge = cell.getString("dynamicMerge");
                            Object aggregate = cell.getString("aggregate");
                            // A cell counts as a group cell only when its aggregate value is
                            // exactly "group".
                            boolean cellGroup = OkConvertUtils.isNotEmpty(aggregate) && "group".equals(aggregate.toString());
                            // 1.非分组且没设置 【动态合并行】，不做任何处理
                            if (!cellGroup && !OkConvertUtils.isNotEmpty(dynamicMerge)) {
                                newCells.put(cellIndex, cell);
                            } else {
                                // 2.计算合并使用的key
                                if (cellGroup) {
                                    // Group keys accumulate the texts of earlier group cells in
                                    // the same row, so a child group merges only under the same
                                    // parent. Example: "East" then "Q1" give the keys "East:" and
                                    // "East:Q1:".
                                    cellKey += (text + ":");
                                } else if (isMergeEnabled()) {
                                    cellKey += (text + ":");
                                } else if (OkConvertUtils.isNotEmpty(dynamicMerge)) {
                                    // This assignment replaces any prefix built earlier in the
                                    // row. A fresh key is unique to this row unless the same
                                    // column had equal text last time. Example: column 2 with rows
                                    // 5, 6 and 7 holding "A", "A" and "B" gives the keys "A:2:5",
                                    // "A:2:5" and "B:2:7".
                                    cellKey = text + ":" + cellIndex + ":" + rowIndex;
                                    Map<String, String> lastRowCell = new HashMap<>();
                                    if (lastRowCellMap.containsKey(cellIndex)) {
                                        lastRowCell = lastRowCellMap.get(cellIndex);
                                    }
                                    if (text != null && text.equals(lastRowCell.get("text"))) {
                                        cellKey = lastRowCell.get("cellKey");
                                    }
                                    lastRowCell.put("text", text);
                                    lastRowCell.put("cellKey", cellKey);
                                    lastRowCellMap.put(cellIndex, lastRowCell);
                                }
                                // A null result means the cell was merged into an earlier one, so
                                // it is left out of newCells.
                                JSONObject result = recordMergeCell(renderInfo, mergeCellsMap, cell, cellKey, cellIndex, rowIndex);
                                if (OkConvertUtils.isNotEmpty(result)) {
                                    newCells.put(cellIndex, result);
                                }
                            }
                        }
                    }
                    // The rebuilt map replaces "cells". Putting a key that already exists does not
                    // change the map's structure while its entries are being iterated.
                    rowObject.put("cells", newCells);
                }
            }
            jsonObject.put(rowIndex, rowObject);
        }
        // Each entry of mergeCellsMap is the first cell of one merge group, carrying its span and
        // last position.
        JSONArray merges = RenderUtil.buildMerges(mergeCellsMap);
        renderInfo.addMerges(merges);
        return jsonObject;
    }

    /**
     * 是否启用合并单元格的规则定义
     *
     * @return
     */
    protected boolean isMergeEnabled() {
        // The default hook keeps dynamicMerge cells on the column-by-column text comparison above.
        return false;
    }

    /**
     * The first cell seen for a key is stored and returned as the cell that carries the merge.
     * Each later cell with the same key updates that cell's last position and span, then is
     * emptied and reported as null.
     */
    private JSONObject recordMergeCell(RenderInfo renderInfo, Map<String, JSONObject> mergeCellsMap, JSONObject cell, String cellKey, String cellIndex, String rowIndex) {
        JSONObject firstRow = mergeCellsMap.get(cellKey);
        if (OkConvertUtils.isNotEmpty(firstRow)) {
            JSONArray array = firstRow.getJSONArray("merge");

            // These fields record where the merge group currently ends, and they are overwritten
            // by each later cell with the same key.
            firstRow.put("cellIndex", cellIndex);
            firstRow.put("rowIndex", rowIndex);

            // For the second occurrence, when the first cell had no merge of its own, the span
            // becomes one extra row with no extra columns.
            if (OkConvertUtils.isEmpty(array)) {
                Integer[] merge = {1, 0};
                firstRow.put("merge", merge);
                mergeCellsMap.put(cellKey, firstRow);
            } else {
                Integer[] mergeArray = (Integer[]) array.toJavaObject(Integer[].class);
                JSONArray currentMerge = cell.getJSONArray("merge");
                int currentSpan = (currentMerge != null && !currentMerge.isEmpty())
                        ? currentMerge.getIntValue(0) : 0;
                int firstRowIx = firstRow.getInteger("_firstMergeRowIndex");
                int currentRowIx = Integer.parseInt(rowIndex);
                // 从第一行的索引算起到当前行索引，加上当前行自身 rowspan
                mergeArray[0] = (currentRowIx - firstRowIx) + currentSpan;
                firstRow.put("merge", mergeArray);
                // 首行仍作为唯一承载单元格，其它清空
                mergeCellsMap.putIfAbsent(cellKey, firstRow);
                // The absorbed cell's content is cleared so that only the first cell shows the
                // value.
                cell.clear();
            }
            return null;
        } else {
            // 记录首个合并行索引（用于累计多行合并）
            cell.put("_firstMergeRowIndex", Integer.parseInt(rowIndex));
            mergeCellsMap.put(cellKey, cell);
            return cell;
        }
    }

    /**
     * Returns null when the field list is empty or the function name is empty or "-1". Otherwise
     * the rows of testList are filtered through calculationRulesMap by the field name plus key,
     * and the selected function is applied to that column. Empty values count as 0, and values are
     * parsed as doubles. A function name that matches none of the cases yields BigDecimal zero.
     */
    public Object calculateSubtotal(List<SubtotalField> subtotalFieldList, List<Map<String, Object>> testList, SubtotalField s, String key, Map<String, String> calculationRulesMap) {
        Object value = null;
        if (OkConvertUtils.isNotEmpty(subtotalFieldList)) {
            String funcName = s.getFuncName();
            if (OkConvertUtils.isNotEmpty(funcName)) {
                if (!"-1".equals(funcName)) {
                    value = new BigDecimal("0");
                    funcName = "=" + s.getFuncName();
                    //不是-1都进行获取小数位数
                    Integer decimalPlaces = s.getDecimalPlaces();
                    String filterKey = s.getFieldName() + key;
                    List<Map<String, Object>> list = RenderUtil.filterList(testList, calculationRulesMap, filterKey);
                    // When nothing matches the filter, the result is the integer 0 rather than a
                    // BigDecimal.
                    if (CollectionUtils.isEmpty(list)) {
                        return 0;
                    }
                    //合计
                    if (("=SUM").equals(funcName)) {
                        // Sum rounded half-up to the configured decimal places. Example: 1.25 and
                        // 2.5 with one decimal place give 3.75, shown as 3.8.
                        BigDecimal sumValue = list.stream().map(e -> BigDecimal.valueOf(Double.parseDouble(OkConvertUtils.isNotEmpty(e.get(s.getFieldName() + key)) ? e.get(s.getFieldName() + key).toString() : "0"))).reduce(BigDecimal.ZERO, BigDecimal::add);
                        value = sumValue.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
                    }
                    //当前字段的列表最大值
                    if (("=MAX").equals(funcName)) {
                        Double maxValue = list.stream().mapToDouble(e -> Double.parseDouble(OkConvertUtils.isNotEmpty(e.get(s.getFieldName() + key)) ? e.get(s.getFieldName() + key).toString() : "0")).max().getAsDouble();
                        value = BigDecimal.valueOf(maxValue).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
                    }
                    //当前字段的列表最小值
                    if (("=MIN").equals(funcName)) {
                        Double minValue = list.stream().mapToDouble(e -> Double.parseDouble(OkConvertUtils.isNotEmpty(e.get(s.getFieldName() + key)) ? e.get(s.getFieldName() + key).toString() : "0")).min().getAsDouble();
                        value = BigDecimal.valueOf(minValue).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
                    }
                    //当前字段的列表平均值
                    if (("=AVERAGE").equals(funcName)) {
                        BigDecimal sumValue = list.stream().map(e -> BigDecimal.valueOf(Double.parseDouble(OkConvertUtils.isNotEmpty(e.get(s.getFieldName() + key)) ? e.get(s.getFieldName() + key).toString() : "0"))).reduce(BigDecimal.ZERO, BigDecimal::add);
                        // The unrounded sum is divided by the row count. With the values above,
                        // 3.75 / 2 = 1.875, which becomes 1.9.
                        value = sumValue.divide(BigDecimal.valueOf(list.size()), decimalPlaces, BigDecimal.ROUND_HALF_UP);
                    }
                    //记录数
                    if (("=COUNT").equals(funcName)) {
                        // COUNT returns the number of filtered rows, and decimal places play no
                        // part.
                        value = list.size();
                    }
                }
            }
        }
        return value;
    }


    /**
     * Runs after the rows have been renumbered, so merge spans are measured on the final row
     * indexes.
     */
    @Override
    public JSONObject finishRows(RenderInfo renderInfo, JSONObject row, JSONObject dynamicRowObj, Integer dynamicRowEndIndex) {
        return mergeCells(renderInfo, dynamicRowObj);
    }
}

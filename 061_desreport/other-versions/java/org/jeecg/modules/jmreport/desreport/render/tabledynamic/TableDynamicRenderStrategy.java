/*
 * Expands report template rows whose cells use dynamic( ) together with group( ) or groupRight( )
 * markers. The result has one block of columns for each combination of the column-grouping values.
 * renderDynamic drives each render: buildRows groups the dataset rows, fills in missing column
 * combinations and can insert 合计 subtotal rows. buildTemplate then widens the row's cells into a
 * FreeMarker list template, FreeMarker renders it into numbered rows, mergeCells sets the header
 * spans and prepareRender clears the per-render state. The instance fields carry state between
 * these steps, so preprocess and postprocess must run before buildRows, and buildRows before
 * buildTemplate and mergeCells.
 */
package org.jeecg.modules.jmreport.desreport.render.tabledynamic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;

import org.jeecg.modules.jmreport.common.constant.RenderConstant;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.column.ColumnMeta;
import org.jeecg.modules.jmreport.desreport.render.column.DimensionColumn;
import org.jeecg.modules.jmreport.desreport.render.column.MeasureDef;
import org.jeecg.modules.jmreport.desreport.render.handler.callback.RowCallback;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportDataUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.util.ConfigResolver;
import org.jeecg.modules.jmreport.desreport.util.LicenseInfo;
import org.jeecg.modules.jmreport.desreport.util.StringDecryptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description: 表格动态行列
 */
@Component("tableDynamicRenderStrategy")
public class TableDynamicRenderStrategy extends AbstractRenderStrategy {
    private static final Logger LOGGER = LoggerFactory.getLogger(TableDynamicRenderStrategy.class);

    /**
     * Filled by postprocess. A cell counts as dynamic when regex group 2 of its text equals one of
     * these names, and each such cell is copied once per column group with a suffixed field name.
     */
    private List<ColumnMeta> dynamicColumns; //动态列
    /**
     * Reversed right after loading, so groupRows and addSubtotal walk the dimensions in the
     * reverse of the order RenderUtil.getGroupColumns returned.
     */
    private List<DimensionColumn> dimensionColumns; //维度列
    /**
     * Each entry triggers one groupRows pass in buildRows, in list order, so later passes see the
     * subtotal rows produced by earlier ones.
     */
    private List<String> pivotFields; //小计分组字段
    /**
     * Subtotals are only produced when both this list and pivotFields are non-empty.
     */
    private List<MeasureDef> measures; //统计列
    /**
     * Reset to 0 by buildRows. It holds the flattened value count when there is no row grouping,
     * or the largest detail-row count of any group after flattenGroups.
     */
    private int rowCount;

    /**
     * Nested map from RenderUtil.groupBy, kept by buildRows so that buildTemplate can walk it when
     * there are no groupUp columns.
     */
    private Map<String, Object> groupedData;
    /**
     * Encoded column-group keys from collectKeys, e.g. 2023_Q1. Each key becomes the _key suffix
     * of a widened dynamic field and of one subtotal value per measure.
     */
    private List<String> groupKeys;

    /**
     * 列合并起始列号
     */
    public int maxColumnIndex = 0;

    /**
     * Per-render lists cleared by prepareRender and appended to by collectLevel1Sizes and
     * collectLevel2Sizes. collectLevelSizes uses local lists with the same names instead.
     */
    public List<String> level1Keys = new LinkedList<>();
    public List<String> level2Keys = new LinkedList<>();
    public List<Integer> level1Sizes = new LinkedList<>();
    public List<Integer> level2Sizes = new LinkedList<>();
    /**
     * Child counts per right-grouping level, keyed "0", "1" and "2". They are filled while
     * buildTemplate walks the groups and read by mergeCells, which looks them up by header row
     * number.
     */
    private Map<String,List<Integer>> childSizesByLevel;

    @Override
    public boolean supports(JSONObject queryData) {
        String queryStr = queryData.toString();
        // Matches on the whole serialized JSON, so a marker anywhere in the query data, not only
        // in cell text, selects this strategy.
        return (queryStr.indexOf("dynamic(") != -1) || queryStr.indexOf("groupRight(") != -1;
    }

    @Override
    public JSONObject preprocess(RenderInfo renderInfo, JSONObject queryData) {
        // 检测分组列值向右扩展
        if (ObjectUtil.isNotEmpty(renderInfo.getGroupRightColumn())) {
            // For each cell holding groupRight(, the text from regex group 2, with groupRight( and
            // every ) removed, is registered on renderInfo as a header row for mergeCells, and
            // that stripped name becomes the cell text; group 2 of groupRight(year) gives year.
            RenderUtil.visitCellText(queryData, (info, item) -> {
                String each = RegexMatches.getGroup(item, 2).replace("groupRight(", "").replace(")", "");
                renderInfo.addEachRow(each, info);
                return each;
            }, new String[]{"groupRight("});
        }
        // Starts with an empty key list so groupRows and flattenGroups never see keys from an
        // earlier report before buildRows refills it.
        this.groupKeys = new LinkedList<>();
        return queryData;
    }

    @Override
    public JSONObject postprocess(RenderInfo renderInfo, JSONObject task, JSONObject queryData, Integer rowsLen) {
        // These lists are read from queryData before replaceCellText rewrites it, so they see the
        // cell texts with dynamic( and group( still present.
        this.dynamicColumns = RenderUtil.getDynamicColumns(queryData);
        this.dimensionColumns = RenderUtil.getGroupColumns(queryData);
        Collections.reverse(this.dimensionColumns);
        this.pivotFields = RenderUtil.getSubtotalFields(queryData);
        this.measures = RenderUtil.getMeasures(queryData);
        LOGGER.debug("动态列", dynamicColumns);
        // Strips the markers so cells read as plain field references: ${ds.dynamic(amount)} loses
        // dynamic( and then the ) directly before }, giving ${ds.amount}.
        return RenderUtil.replaceCellText(queryData, (info, item) -> {
            return item.replace("dynamic(", "").replace("group(", "").replace(")}", "}");
        }, new String[]{"group(", "dynamic("});
    }

    @Override
    public Object buildRows(RenderInfo renderInfo, ReportDbInfo dbInfo) {
        // Rows pass through prepareRows, expandRows and prepareRows again, all over the groupUp
        // plus groupRight columns. collectKeys then builds groupKeys from the groupRight columns
        // before the data is grouped. rowCount and childSizesByLevel are reset so each call starts
        // fresh.
        this.rowCount = 0;
        childSizesByLevel = new TreeMap<>();
        List<DimensionColumn> groupRightColumn = renderInfo.getGroupRightColumn();
        List<DimensionColumn> groupUpColumn = renderInfo.getGroupUpColumn();
        List<Map<String, Object>> list = dbInfo.getList();
        List<DimensionColumn> allColumn = new LinkedList<>();
        // groupUp columns go first, so allColumn lists row grouping before column grouping.
        if (ObjectUtil.isNotEmpty(groupUpColumn)) {
            allColumn.addAll(groupUpColumn);
        }
        if (ObjectUtil.isNotEmpty(groupRightColumn)) {
            allColumn.addAll(groupRightColumn);
        }
        // 原始数据完整性处理
        List<Map<String, Object>> completeRows = RenderUtil.prepareRows(expandRows(RenderUtil.prepareRows(list, allColumn), groupRightColumn, groupUpColumn), allColumn);

        // 收集列分组组合键
        groupKeys = collectKeys(completeRows, groupRightColumn);
        // Rows are grouped by the groupUp columns, and only when there are none does the grouping
        // fall back to the groupRight columns. walkGroups and the collectLevelSizes path of
        // buildTemplate expect that fallback.
        List<DimensionColumn> mergeDimension = new LinkedList<>();
        mergeDimension.addAll(groupUpColumn);
        if (ObjectUtil.isEmpty(mergeDimension)) {
            mergeDimension.addAll(groupRightColumn);
        }
        Map<String, Object> groupedData = RenderUtil.groupBy(completeRows, mergeDimension);
        Map<String, JSONArray> dataMap = new LinkedHashMap<>(5);
        final Map<String, Object> finalGroupedData = groupedData;
        // The nested result is also kept in the field, because buildTemplate reads it later when
        // there is no row grouping.
        this.groupedData = groupedData;

        // The callback appends each visited leaf's rows to dataMap under its each key, so leaves
        // reported under the same key are concatenated in visit order. Because dataMap is a
        // LinkedHashMap, the first-seen key order carries over into flattenGroups.
        RenderUtil.traverseGroups(new LinkedList<>(), finalGroupedData, new RowCallback() {
            @Override
            public List<JSONObject> handle(String key, List<JSONObject> rows, JSONObject info, String each) {
                JSONArray json = ObjectUtil.isNotEmpty(dataMap.get(each)) ? dataMap.get(each) : new JSONArray();
                for (JSONObject row : rows) {
                    json.add(row);
                }
                dataMap.put(each, json);
                return rows;
            }
        }, null, "");

        List<JSONObject> resultSet = new LinkedList<>();
        List<JSONObject> jsonResult = new LinkedList<>();

        JSONObject resourceJson = new JSONObject();
        // With column grouping but no row grouping, the result is a single JSON object whose
        // fields walkGroups names field_row_j or field_row_j_j2, and its field count becomes the
        // length on renderInfo. Without column grouping, resultSet stays empty.
        if (ObjectUtil.isNotEmpty(groupRightColumn)) {
            if (ObjectUtil.isEmpty(groupUpColumn)) {

                List<String> childList = new LinkedList<>();

                for (DimensionColumn column : groupRightColumn) {
                    Set<String> set = new HashSet<>();
                    dataMap.forEach((key, value) -> {
                        String[] arr = key.split("_");
                        JSONArray rows = value;
                        for (Object item : rows) {
                            JSONObject row = (JSONObject) item;
                            String result = row.getString(column.getNoSuffixColumn());
                            if (ObjectUtil.isNotEmpty(result)) {
                                set.add(result);
                            }
                        }
                    });
                }

                walkGroups(renderInfo, resourceJson, finalGroupedData, "");
                rowCount = resourceJson.size();
                renderInfo.setLen(resourceJson.size());
                resultSet.add(resourceJson);
                Collections.reverse(jsonResult);
            } else {
                //重新吧行列组装
                ReportDataUtil.regroup(completeRows, groupRightColumn);
                // With both groupings, each row group becomes one flat row that also carries a
                // field_key copy of every dynamic column per column group.
                resultSet = flattenGroups(renderInfo, dataMap);
            }
        }
        // Reverses the list returned by renderInfo.getGroupUpColumn() in place. flattenGroups
        // reverses the list it gets from the same getter, so code that depends on this order must
        // account for both reversals.
        Collections.reverse(groupUpColumn);
        // Rows are restored over all grouping columns before any subtotals are inserted.
        List<JSONObject> actualResultSet = RenderUtil.restoreRows(resultSet, allColumn);
        // Runs once per groupUp column and sets the same value each time, the field count of the
        // first result row. Nothing is set when there are no groupUp columns or no rows.
        for (DimensionColumn column : groupUpColumn) {
            if (ObjectUtil.isNotEmpty(actualResultSet)) {
                renderInfo.setLen(actualResultSet.get(0).size());
            }
        }
        // Each pivot field adds its own subtotal level. Each pass works on the previous pass's
        // output, so subtotal rows from an earlier field are part of the next pass's input.
        if (ObjectUtil.isNotEmpty(pivotFields) && ObjectUtil.isNotEmpty(measures)) {
            for (String pivotField : pivotFields) {
                actualResultSet = groupRows(actualResultSet, pivotField);
            }
            return actualResultSet;
        }
        return actualResultSet;
    }

    /**
     * Walks the rows in order and calls addSubtotal when the dimension values up to and including
     * pivotField change to a combination not seen before. It also calls addSubtotal after the last
     * row. For dimensions [region, city] with pivot region, rows (East,A), (East,B), (West,C) give
     * East, East, subtotal East, West, subtotal West. A null or empty input gives an empty list.
     */
    private List<JSONObject> groupRows(List<JSONObject> resultSet, String pivotField) {
        List<JSONObject> actualResultSet = new LinkedList<>();
        // 使用 Map 来跟踪每个唯一的维度值组合
        Map<String, Object> dimensionMap = new HashMap<>(10);
        // 存储用于计算小计的明细行
        List<Map<String, Object>> subtotalRows;
        // 记录上一个维度值的映射
        Map<String, Object> previousDimensionValues = new HashMap<>(10);
        if (ObjectUtil.isNotEmpty(resultSet)) {
            // 计数器，用于标记是否为第一行
            int rowIndex = 0;
            // 初始化存储明细行的列表
            subtotalRows = new ArrayList<>();
            for (JSONObject row : resultSet) {
                // 记录当前行的维度值
                JSONObject dimensionValues = new JSONObject();
                // The key starts with the literal text key and then takes each value's string form
                // with no separator, so a null value adds the text null.
                String key = "key";
                for (DimensionColumn dimensionColumn : dimensionColumns) {
                    String dimensionField = dimensionColumn.getNoSuffixColumn();
                    Object currentValue = row.get(dimensionField);
                    key += currentValue;
                    dimensionValues.put(dimensionField, currentValue);
                    // The walk stops at pivotField, so key and dimensionValues cover only the
                    // dimensions up to it in dimensionColumns order. If pivotField is not a
                    // dimension, all dimensions are included.
                    if (dimensionField.equals(pivotField)) {
                        break;
                    }
                }
                // A key seen before, even at a non-adjacent row, gives a non-empty value here, so
                // no subtotal is emitted at that boundary.
                Object mapValue = dimensionMap.get(key);
                // 检查是否需要添加上一行的小计
                if (rowIndex > 0 && ObjectUtil.isEmpty(mapValue)) {
                    // Emits the subtotal of the group just finished, using the dimension values
                    // and detail rows cached from the rows before the current one.
                    addSubtotal(actualResultSet, previousDimensionValues, dimensionMap, pivotField, subtotalRows);
                    // 清空已缓存的明细行
                    for (int i = 0; i < groupKeys.size(); i++) {
                        if (ObjectUtil.isNotEmpty(measures)) {
                            for (MeasureDef measure : measures) {
                                subtotalRows.clear();
                            }
                        }
                    }
                }
                // Rows already marked jeecg_total, such as subtotals from an earlier pivot pass,
                // are passed through but not cached, so they do not feed the totals computed here.
                if (ObjectUtil.isNotEmpty(measures) && ObjectUtil.isEmpty(row.get("jeecg_total"))) {
                    // 缓存非合计行，用于计算小计
                    subtotalRows.add(row);
                }
                // 更新上一个维度值
                previousDimensionValues = dimensionValues;
                actualResultSet.add(row);
                // The last row's group has no following boundary, so its subtotal is added here,
                // right after the row itself.
                if (rowIndex == resultSet.size() - 1) { //处理最后行数据的小计
                    addSubtotal(actualResultSet, previousDimensionValues, dimensionMap, pivotField, subtotalRows);
                }
                // 增加计数器
                rowIndex++;
                // 标记当前维度值已处理
                dimensionMap.put(key, true);
            }
        }
        return actualResultSet;
    }

    // 添加小计行的辅助方法
    private void addSubtotal(List<JSONObject> actualResultSet, Map<String, Object> previousDimensionValues, Map<String, Object> dimensionMap, String pivotField, List<Map<String, Object>> subtotalRows) {
        // 累加所有用于合并行的值
        for (int i = 0; i < groupKeys.size(); i++) {
            // For every column-group key and every measure, the value calculateTotal returns over
            // the cached detail rows with suffix _key is stored as fieldName_key, e.g.
            // amount_2023. The totals go into dimensionMap, the same map groupRows uses to
            // remember seen keys, and the subtotal row below receives all of its entries.
            if (ObjectUtil.isNotEmpty(measures)) {
                for (MeasureDef measure : measures) {
                    Object resultVal = calculateTotal(measures, subtotalRows, measure, "_" + groupKeys.get(i));
                    dimensionMap.put(measure.getFieldName() + "_" + groupKeys.get(i), resultVal);
                }
            }
        }
        JSONObject subtotal = new JSONObject();
        // 保留前面的维度
        subtotal.putAll(previousDimensionValues);
        // 添加小计值
        subtotal.putAll(dimensionMap);
        // The dimension right after pivotField in dimensionColumns is labelled 合计, so with
        // [region, city] and pivot region, city becomes 合计. With a single dimension, its
        // totalField is set to 合计 instead, when a totalField is configured.
        Boolean isNextKeySummary = false;
        for (DimensionColumn dimensionColumn : dimensionColumns) {
            String field = dimensionColumn.getNoSuffixColumn();
            if (isNextKeySummary) {
                subtotal.put(field, "合计");
                isNextKeySummary = false;
            }
            if (field.equals(pivotField)) {
                isNextKeySummary = true;
            }
            if (dimensionColumns.size() == 1) {
                String totalField = dimensionColumns.get(0).getTotalField();
                if (ObjectUtil.isNotEmpty(totalField)) {
                    subtotal.put(totalField, "合计");
                }
            }
        }
        // The jeecg_total flag keeps later groupRows passes from caching this row as detail.
        // pivotField keeps the finished group's value.
        subtotal.put("jeecg_total", true);
        subtotal.put(pivotField, previousDimensionValues.get(pivotField));
        String totalTxt = "合计";
        // Counts dimension fields that read 合计. A subtotal built from a row that already carried
        // 合计 from an earlier pass reaches 2 and is not added.
        int summaryCount = 0;
        for (DimensionColumn dimensionColumn : dimensionColumns) {
            String field = dimensionColumn.getNoSuffixColumn();
            if (totalTxt.equals(subtotal.getString(field))) {
                summaryCount++;
            }
        }
        if (summaryCount <= 1) { //避免出现全合计
            actualResultSet.add(subtotal);
        }
    }

    /**
     * 收集列分组的组合键
     *
     * @param rows
     * @param column
     * @return key list
     */
    private List<String> collectKeys(List<Map<String, Object>> rows, List<DimensionColumn> column) {
        // Copies only column, sort and suffixText of each groupRight column into new
        // DimensionColumn objects, groups the rows by these copies and turns the nested map into
        // keys joined with _, each part passed through encodeKey. Year then quarter gives 2023_Q1,
        // 2023_Q2. With a third level, a leaf list of more than one row adds its third value,
        // while a single-row leaf gives only two parts.
        List<DimensionColumn> groupUpColumn = new LinkedList<>();
        if (ObjectUtil.isNotEmpty(column)) {
            for (DimensionColumn dimensionColumn : column) {
                DimensionColumn clone = new DimensionColumn();
                clone.setColumn(dimensionColumn.getColumn());
                clone.setSort(dimensionColumn.getSort());
                clone.setSuffixText(dimensionColumn.getSuffixText());
                groupUpColumn.add(clone);
            }
        }
        Map<String, Object> groupedData = RenderUtil.groupBy(rows, groupUpColumn);
        List<String> list = new LinkedList<>();
        for (Map.Entry<String, Object> entry : groupedData.entrySet()) {
            String key = "";
            Object k = entry.getKey();
            if (k != null) {
                key = k.toString();
            }
            Object value = entry.getValue();
            // instanceof HashMap also matches LinkedHashMap, while list values are only recognised
            // as ArrayList.
            if (value instanceof HashMap) {
                Map<String, Object> temp = (HashMap<String, Object>) value;
                for (Map.Entry<String, Object> inner : temp.entrySet()) {
                    String subKey = inner.getKey();
                    // url encode
                    subKey = encodeKey(subKey);
                    // Encoding key again on later inner iterations leaves it unchanged, since
                    // encodeKey output holds only letters and digits.
                    key = encodeKey(key);
                    Object innerValue = inner.getValue();
                    if (innerValue instanceof HashMap) {
                        Map<String, Object> temp1 = (HashMap<String, Object>) innerValue;
                        for (Map.Entry<String, Object> inner1 : temp1.entrySet()) {
                            String subKey2 = inner1.getKey();
                            subKey2 = encodeKey(subKey2);
                            Object innerValue1 = inner1.getValue();
                            if (innerValue1 instanceof ArrayList) {
                                List<String> rows1 = (List<String>) innerValue1;
                                if (rows1.size() > 1) {
                                    subKey2 = encodeKey(subKey2);
                                    list.add(key + "_" + subKey + "_" + subKey2);
                                } else {
                                    list.add(key + "_" + subKey);
                                }
                            }
                        }
                    } else {
                        String key1 = key + "_" + subKey;
                        list.add(key1);
                    }
                }
            }
            // A top-level list means there is a single grouping level, so the encoded value alone
            // is the key.
            if (value instanceof ArrayList) {
                key = encodeKey(key);
                list.add(key);
            }
        }
        return list;
    }

    /***
     *@Description: 原始数据，列补全
     */
    private List<Map<String, Object>> expandRows(List<Map<String, Object>> rows, List<DimensionColumn> groupRightColumn, List<DimensionColumn> groupUpColumn) {
        // Returns the rows untouched unless there is column grouping, row grouping and data.
        if (groupRightColumn == null || groupRightColumn.size() == 0) {
            return rows;
        }
        if (rows == null || rows.size() == 0) {
            return rows;
        }
        if (groupUpColumn == null || groupUpColumn.size() == 0) {
            return rows;
        }
        // 列水平维度
        String column1 = groupRightColumn.get(0).getNoSuffixColumn();
        // Distinct values are collected as strings in a HashSet, so the combinations built below
        // do not follow the data order.
        Set<String> column1Set = distinctValues(rows, column1);
        Set<String> column2Set = null;
        String column2 = null;
        // Only the first two groupRight columns are considered; deeper levels are not filled in.
        if (groupRightColumn.size() > 1) { //多组水平时，要验证每列2组组合值是否存在，若不存在，则需补全
            column2 = groupRightColumn.get(1).getNoSuffixColumn();
            column2Set = distinctValues(rows, column2);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        // 遍历所有可能的维度值组合
        for (String value1 : column1Set) {
            Map<String, Object> maps = new HashMap<>();
            if (column2Set == null || column2Set.size() == 0) {
                maps.put(column1, value1);
                list.add(maps);
            } else {
                for (String value2 : column2Set) {
                    // 检查该组合是否存在于原始数据中
                    boolean exists = false;
                    for (Map<String, Object> row : rows) {
                        Object val1 = row.get(column1);
                        Object val2 = row.get(column2);
                        if (val1 != null && value1.equals(val1.toString()) &&
                                val2 != null && value2.equals(val2.toString())) {
                            exists = true;
                            break;
                        }
                    }
                    if (exists == true) {
                        maps = new HashMap<>();
                        maps.put(column1, value1);
                        maps.put(column2, value2);
                        list.add(maps);
                    }
                }
            }
        }
        // The first row's groupUp values pick the reference group, and only rows sharing them are
        // checked for missing combinations. For rows (East, 2023) and (West, 2024), grouped up by
        // region and right by year, East lacks 2024, so {year: 2024, region: East} is appended.
        Map<String, Object> row1 = rows.get(0);
        List<Map<String, Object>> rows1 = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            boolean contains = matchesKeys(row1, row, groupUpColumn);
            if (contains == true) {
                rows1.add(row);
            }
        }
        // 找出缺失的组合并添加
        for (Map<String, Object> map : list) {
            boolean contains = containsCombination(map, rows1, column1, column2);
            // 检查原始数据中是否存在这个组合
            if (!contains) {
                // 创建新的行，包含所有原始维度的值
                Map<String, Object> newRow = new HashMap<>(map);
                for (DimensionColumn col : groupUpColumn) {
                    String columnName = col.getNoSuffixColumn();
                    newRow.put(columnName, row1.get(columnName));
                }
                // The new row, converted by JSONObject.toJSON, is added to the caller's list in
                // place, so rows must be modifiable. It carries only grouping fields and no
                // measure values.
                rows.add((Map<String, Object>) JSONObject.toJSON(newRow));
            }
        }
        return rows;
    }

    /**
     * Compares by string form, and with no second column only column1 is checked. The combination
     * map comes from expandRows and always holds the keys read here.
     */
    private boolean containsCombination(Map<String, Object> map, List<Map<String, Object>> rows, String column1, String column2) {
        if (column2 == null) {
            String value1 = map.get(column1).toString();
            for (Map<String, Object> row : rows) {
                Object value = row.get(column1);
                if (value != null && value1.equals(value.toString())) {
                    return true;
                }
            }
            return false;
        }
        String value1 = map.get(column1).toString();
        String value2 = map.get(column2).toString();
        boolean result = false;
        for (Map<String, Object> row : rows) {
            Object value1Temp = row.get(column1);
            Object value2Temp = row.get(column2);
            if (value1Temp != null && value2Temp != null &&
                    value1.equals(value1Temp.toString()) &&
                    value2.equals(value2Temp.toString())) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean matchesKeys(Map<String, Object> map, Map<String, Object> data, List<DimensionColumn> dimKeys) {
        // True only when every dimension field is non-null in both maps and has equal string
        // forms. A null on either side is a mismatch, and an empty dimension list gives true.
        boolean result = true;
        for (DimensionColumn dimKey : dimKeys) {
            String key = dimKey.getNoSuffixColumn();
            Object value1 = map.get(key);
            Object value2 = data.get(key);
            if (value1 == null || value2 == null || !value1.toString().equals(value2.toString())) {
                result = false;
                return result;
            }
        }
        return result;
    }

    private Set<String> distinctValues(List<Map<String, Object>> rows, String column) {
        // Null values are skipped and the rest are stored by toString, so 1 and "1" count as one
        // value.
        Set<String> values = new HashSet<>();
        for (Map<String, Object> row : rows) {
            Object value = row.get(column);
            if (value != null) {
                values.add(value.toString());
            }
        }
        return values;
    }

    /**
     * 动态构建模板
     *
     * @param renderInfo
     * @param template
     * @param index
     * @param key
     * @param row
     * @param preRow
     * @param nextRow
     */
    private String buildTemplate(RenderInfo renderInfo, String template, Integer index, String key, JSONObject row, JSONObject preRow, JSONObject nextRow) {
        // Wraps the row JSON in a FreeMarker list over list that emits one JSON member per data
        // row, keyed by the loop index plus index. For key ds and index 5 the members are "5", "6"
        // and so on, separated by commas while ds_has_next holds. Before the JSON is appended, its
        // cells are widened, per group key with groupUp columns and via collectLevelSizes without
        // them.
        List<DimensionColumn> groupUpColumn = renderInfo.getGroupUpColumn();
        StringBuilder freemarkerBuf = new StringBuilder();
        freemarkerBuf.append("{");
        freemarkerBuf.append(String.format("<#list list as %s>", key));
        freemarkerBuf.append(String.format("\"${%s_index+%s}\":", key, index));

        // Cells are parsed with field order kept and copied into newCells, so the loops below read
        // the original template cells while writing the widened ones.
        JSONObject toJson = JSONObject.parseObject(template, Feature.OrderedField);
        JSONObject cells = toJson.getJSONObject("cells");
        //新的单元格列，包含动态扩列
        final JSONObject newCells = JSONObject.parseObject(cells.toString(), Feature.OrderedField);

        //上一行的合并单元格
        JSONObject merges = RenderUtil.getMerges(preRow);
        JSONObject insertMerges = null;
        if (ObjectUtil.isNotEmpty(merges)) {
            insertMerges = JSONObject.parseObject(merges.toString(), Feature.OrderedField);
        }

        //处理下一行的单元格
        JSONObject nextCells = null;
        JSONObject insertCells = null;
        // nextCells is the next row's own cells object, so the writes below change that row
        // directly.
        if (ObjectUtil.isNotEmpty(nextRow)) {
            nextCells = nextRow.getJSONObject("cells");
            insertCells = JSONObject.parseObject(nextCells.toString(), Feature.OrderedField);
        }

        Boolean freeAppend = false;

        Integer endIndex = 0;
        final JSONObject resultCols = new JSONObject();
        // Column settings from renderInfo. Copies for new column indexes are added through
        // renderInfo.addCols.
        final JSONObject cols = renderInfo.getCols();

        List<JSONObject> stackCells = new LinkedList<>();
        List<JSONObject> stackMerges = new LinkedList<>();
        List<JSONObject> stackNextCells = new LinkedList<>();

        // Group key i moves each dynamic cell at column c to c + i × the number of dynamic
        // columns. With two dynamic columns at 3 and 4 and keys [A, B, C], A stays at 3 and 4, B
        // goes to 5 and 6, and C to 7 and 8, each text suffixed with _A, _B or _C.
        if (ObjectUtil.isNotEmpty(groupUpColumn)) {
            // 升维模式
            for (int i = 0; i < groupKeys.size(); i++) {
                for (Iterator<Map.Entry<String, Object>> it = cells.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, Object> entry = it.next();
                    // Cell keys are column numbers held as strings.
                    Integer col = Integer.parseInt(entry.getKey().toString());
                    JSONObject data = (JSONObject) entry.getValue();
                    String str = data.getString("text");
                    String textFunc = RegexMatches.getGroup(str, 2);
                    // A cell is dynamic when regex group 2 of its text equals a dynamic column
                    // name.
                    if (ObjectUtil.isNotEmpty(textFunc) &&
                            dynamicColumns.stream().filter(column -> column.getName().equals(textFunc)).findFirst().isPresent()) {
                        freeAppend = true;
                        if (i == 0) { //起始位置保留，后面手动合并
                            ((JSONObject) newCells.get(col)).put("text", this.appendSuffix(str, "_" + groupKeys.get(i)));
                        } else {
                            // fromIndex1 always works out to col, so the new column copies the
                            // settings of its source column.
                            Integer fromIndex = (dynamicColumns.size() * i) + col;
                            Integer fromIndex1 = fromIndex - (dynamicColumns.size() * i);
                            JSONObject resultData = cols.getJSONObject(fromIndex1 + "");
                            if (ObjectUtil.isNotEmpty(resultData)) {
                                //需要注意深拷贝问题
                                renderInfo.addCols(fromIndex + "", JSONObject.parseObject(JSONObject.toJSONString(resultData)));
                            }
                            // The copy gets its own suffixed text, so the source cell that later
                            // passes still read keeps its original text.
                            JSONObject newData = new JSONObject();
                            newData.putAll(data);
                            newData.put("text", this.appendSuffix(newData.getString("text"), "_" + groupKeys.get(i)));
                            //需要把原列位置对象取出来
                            JSONObject jsonObject = newCells.getJSONObject(fromIndex.toString());
                            if (ObjectUtil.isNotEmpty(jsonObject)) {
                                stackCells.add(jsonObject);
                            }
                            newCells.put(fromIndex.toString(), newData);
                            // The previous row's merge at the source column is duplicated at the
                            // target, and any merge already at the target is stacked in the same
                            // way.
                            if (ObjectUtil.isNotEmpty(merges)) {
                                JSONObject innerJson = merges.getJSONObject(col.toString());
                                if (ObjectUtil.isNotEmpty(innerJson)) {
                                    JSONObject temp = JSONObject.parseObject(innerJson.toString());
                                    JSONObject jsonObject1 = merges.getJSONObject(fromIndex.toString());
                                    if (ObjectUtil.isNotEmpty(jsonObject1)) {
                                        stackMerges.add(jsonObject1);
                                    }
                                    merges.put(fromIndex.toString(), temp);
                                }
                            }
                            // The next row's cell under the source column is copied to the target,
                            // with its index updated by RenderUtil.updateCellIndex.
                            if (ObjectUtil.isNotEmpty(nextCells)) {
                                JSONObject nextInfo = nextCells.getJSONObject(col.toString());
                                if (ObjectUtil.isNotEmpty(nextInfo)) {
                                    JSONObject temp2 = JSONObject.parseObject(nextInfo.toString());
                                    JSONObject jsonObject2 = nextCells.getJSONObject(fromIndex.toString());
                                    if (ObjectUtil.isNotEmpty(jsonObject2)) {
                                        stackNextCells.add(jsonObject2);
                                    }
                                    RenderUtil.updateCellIndex(temp2, fromIndex);
                                    //判断原位置是否已经有行数据，若有，则需要把其缓存
                                    nextCells.put(fromIndex.toString(), temp2);
                                }
                            }
                            // Tracks the last target column. Stacked cells are put back from
                            // endIndex + 1 in the order they were displaced, so in the example
                            // above, with endIndex 8, they land at 9, 10 and so on.
                            endIndex = fromIndex;
                        }
                    }
                    // After the last group key's pass has walked every cell, the displaced cells,
                    // merges and next-row cells are re-inserted one per column starting at
                    // endIndex + 1.
                    if (i == groupKeys.size() - 1 && !it.hasNext()) {
                        //添加缓存的单元格数据
                        if (ObjectUtil.isNotEmpty(stackCells)) {
                            // 在传入新索引之前，需要向前挪动之前的数据列
                            Integer toIndex = endIndex + 1;
                            for (JSONObject stack : stackCells) {
                                newCells.put(toIndex.toString(), stack);
                                toIndex++;
                            }
                        }
                        if (ObjectUtil.isNotEmpty(stackMerges)) {
                            // 在传入新索引之前，需要向前挪动之前的数据列（merges做了修改，所以这里把行合并缓存，重新求值）
                            Integer toIndex = endIndex + 1;
                            for (JSONObject stack : stackMerges) {
                                merges.put(toIndex.toString(), stack);
                                toIndex++;
                            }
                        }
                        if (ObjectUtil.isNotEmpty(stackNextCells)) {
                            // 处理缓存的数据（这种缓存滞后一行）
                            Integer toIndex = endIndex + 1;
                            for (JSONObject stack : stackNextCells) {
                                nextCells.put(toIndex.toString(), stack);
                                toIndex++;
                            }
                        }
                    }
                }
            }
        } else {
            // 标识动态列的起始列索引
            maxColumnIndex = 0;
            // Without groupUp columns, the widening follows the nested groups: each leaf group
            // places a copy of every dynamic cell at the next free column through shiftColumns,
            // starting from maxColumnIndex 0. The child counts per level are also recorded here
            // for mergeCells.
            collectLevelSizes(renderInfo, cells, newCells, merges, nextCells, groupedData);
        }

        // The widened cells replace the template's cells before the row JSON is placed inside the
        // list.
        toJson.put("cells", newCells);
        freemarkerBuf.append(toJson.toString());
        freemarkerBuf.append(String.format("<#if %s_has_next>,</#if>", key));
        freemarkerBuf.append("</#list>");
        freemarkerBuf.append("}");
        return freemarkerBuf.toString();
    }

    /**
     * @param template:
     * @param arg:
     * @return java.lang.String
     * @description: 追加后缀
     */
    private String appendSuffix(String template, Object arg) {
        // Points the field references in a cell text at the suffixed field names.
        // applyFormulaSuffix then runs on every text, whichever branch is taken.
        List<String> listMatchInclude = RegexMatches.findAll(template, "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
        // 判断本次替换的单元格是否属于动态列
        if (RenderUtil.containsFormula(template, RenderConstant.FORMULA_MARK)) {
            // With several references, each one gets arg and FreeMarker's ?number built-in, so the
            // formula works on numbers. From the second reference on, the prefix from regex group
            // 1 and a dot are put in front.
            if (ObjectUtil.isNotEmpty(listMatchInclude) && listMatchInclude.size() > 1) {
                String preValues = RegexMatches.getGroup(template, 1);
                int i = 0;
                String preValue = "";
                for (String textFunc : (List<String>) listMatchInclude) {
                    if (i == 0) {
                        preValue = String.format(textFunc + "%s?number", arg);
                    } else {
                        preValue = String.format(preValues + "." + textFunc + "%s?number", arg);
                    }
                    // A reference preceded by a dot is replaced first; otherwise the one preceded
                    // by a + sign is replaced.
                    if (template.indexOf("." + textFunc) > -1) {
                        template = template.replaceFirst("." + textFunc, "." + preValue);
                    } else {
                        template = template.replaceFirst("\\+" + textFunc, "\\+" + preValue);
                    }
                    i++;
                }
            } else {
                // A single reference gets arg appended to its name everywhere it occurs, so amount
                // with _2023 becomes amount_2023.
                String textFunc = RegexMatches.getGroup(template, 2);
                String resultText = textFunc + arg;
                template = template.replace(textFunc, resultText);
            }
        }
        String result = applyFormulaSuffix(template, arg.toString());
        return result;
    }

    /**
     * Changes only texts that RenderUtil.matchesFormula accepts, and only when parseFunction gives
     * a non-empty third element; a non-empty result must have at least three elements. Every
     * dynamic column name that is not itself a formula is then replaced by name + arg throughout
     * the text, so with [amount, qty] and _2023 both references gain _2023. Otherwise the input is
     * returned as it is.
     */
    private String applyFormulaSuffix(String textFunc, String arg) {
        String result = "";
        if (RenderUtil.matchesFormula(textFunc, RenderConstant.FORMULA_MARK)) {
            String formula = RegexMatches.getGroup(textFunc, 1);
            String formulaStr = RegexMatches.getGroup(textFunc, 2);
            List<String> listMatchInclude = RegexMatches.parseFunction(formulaStr);
            if (ObjectUtil.isNotEmpty(listMatchInclude)) {
                String preValue = listMatchInclude.get(1);
                String formulaValue = listMatchInclude.get(2);
                if (ObjectUtil.isNotEmpty(formulaValue)) {
                    // With fewer than three comma-separated parts in formulaValue, there is no
                    // third value.
                    String[] split = formulaValue.split(",");
                    String[] thirdValueArray = split.length > 2 ? split[2].split(",") : new String[0];
                    String temp = "";
                    int i = 0;
                    if (ObjectUtil.isNotEmpty(dynamicColumns)) {
                        for (ColumnMeta column : dynamicColumns) {
                            String columnName = column.getName();
                            if (ObjectUtil.isNotEmpty(columnName) && !RenderUtil.matchesFormula(columnName, RenderConstant.FORMULA_MARK)) {
                                String fieldName = columnName + arg;
                                textFunc = textFunc.replace(column.getName(), fieldName);
                            }
                        }
                        result = textFunc;
                    } else {
                        for (String string : thirdValueArray) {
                            temp += string.replace("'", "") + arg;
                            i++;
                            if (i < thirdValueArray.length) {
                                temp += ",";
                            }
                        }
                    }
                    LOGGER.debug("单元格公式：" + textFunc);
                }
            }
        }
        return textFunc;
    }

    /**
     * Copies every cell right of colIndex one column further, reading from a TreeMap snapshot in
     * ascending order, so no value is read after it has been overwritten. newCol is then written
     * at colIndex over whatever was there. For colIndex 3, the cell at 4 goes to 5 and the one at
     * 5 to 6, so callers stack the cell at colIndex beforehand.
     */
    private void insertCell(JSONObject newCells, Integer colIndex, JSONObject newCol) {
        Map<Integer, Object> shifted = new TreeMap<>();
        for (Map.Entry<String, Object> entry : newCells.entrySet()) {
            Integer col = Integer.parseInt(entry.getKey().toString());
            if (col > colIndex) {
                shifted.put(col, entry.getValue());
            }
        }
        for (Map.Entry<Integer, Object> entry : shifted.entrySet()) {
            newCells.put(Integer.valueOf(entry.getKey() + 1).toString(), entry.getValue());
        }
        newCells.put(colIndex.toString(), newCol);
    }

    /**
     * @param newCells:
     * @param colIndex:
     * @param data:
     * @return void
     * @description: 向指定位置追加列数据
     */
    private void insertCellAt(JSONObject newCells, Integer colIndex, JSONObject data) {
        for (Map.Entry<String, Object> entry : newCells.entrySet()) {
            Integer col = Integer.parseInt(entry.getKey().toString());
            if (col > colIndex) {
                newCells.put(Integer.valueOf(col + 1).toString(), entry.getValue());
            }
        }
        newCells.put(colIndex.toString(), data);
    }

    /**
     * @param renderInfo:
     * @return void
     * @description: 合并分组标题单元格
     */
    private void mergeCells(RenderInfo renderInfo, JSONObject json) {
        // Runs over the header rows registered in preprocess and counts them with row, so entry n
        // is matched with groupRight column n and childSizesByLevel entry "n". For each row it
        // writes the group values into the title cells, gives each title a column span from the
        // child counts, inserts a copy of the first title for every further value and records the
        // merges through collectMerges.
        List<JSONObject> stackCells = new LinkedList<>();
        if (ObjectUtil.isNotEmpty(renderInfo.getEachRowObj())) {
            Integer row = 0;
            Object rowIndex = "";
            Map<String, Object> rows = renderInfo.getEachRowObj();
            List<DimensionColumn> groupRightColumn = renderInfo.getGroupRightColumn();
            for (Map.Entry<String, Object> entry : rows.entrySet()) {
                Object key = entry.getKey();
                stackCells.clear();
                Integer firstIndex = 0; //第一个单元格所在开始列
                Integer firstSize = 0;
                Integer eachTotalVal = 0; //第一个单元格的合并跨列数
                JSONObject firstJson = null; //第一个单元格配置信息

                JSONObject info = (JSONObject) entry.getValue();
                JSONObject newCells = info.getJSONObject("cells");
                JSONObject insertInnerCells = new JSONObject();
                // 只保留有文本的单元格
                for (Map.Entry<String, Object> data : newCells.entrySet()) {
                    JSONObject jsonObject = (JSONObject) data.getValue();
                    String textValue = jsonObject.getString("text");
                    Object colIndex = data.getKey();
                    if (ObjectUtil.isNotEmpty(textValue)) {
                        insertInnerCells.put(colIndex.toString(), jsonObject);
                    }
                }
                // Only cells with text are handled from here on. The filtered object is written
                // back to info at the end, so empty cells are dropped from the row.
                newCells = insertInnerCells;
                List<String> childArr = new LinkedList<>();
                List<Integer> childCellSize = new LinkedList<>();
                Integer childSize = dynamicColumns.size();
                // Only a row holding a field reference gets group values; otherwise childArr stays
                // empty and the blanking branch below runs.
                String fieldText = RenderUtil.getFieldText(newCells);
                String fieldSuffix = "";
                // 当前遍历行存在字段，则需要后做处理
                if (ObjectUtil.isNotEmpty(fieldText)) {
                    // 将每一行的行组数据读取出来
                    childArr = groupRightColumn.get(row).getValues();
                    childCellSize = childSizesByLevel.get(row.toString());
                    fieldSuffix = groupRightColumn.get(row).getSuffixText();
                    rowIndex = groupRightColumn.get(row).getRowKey();
                }
                Integer startColumn = 0; //已处理的分组值数量
                Integer prevMergeSize = 0; //上一次合并长度
                int endIndex = 0; //子集合列结束位置
                // 内外层(组数据行)一一对应
                for (int i = 0; i < childArr.size(); i++) {
                    // mergeSize is the product, over this level and every deeper one, of that
                    // level's child count at position i. A level without child counts contributes
                    // the dynamic column count when there is more than one dynamic column. For one
                    // level with two dynamic columns and values [2023, 2024], each title spans 2
                    // columns.
                    Integer mergeSize = 1;
                    Integer parentGroupHeader = 0;
                    int size = rows.size();
                    for (int k = row; k < rows.size(); k++) {
                        // 获取每一个合并对象的子集合长度
                        DimensionColumn item = groupRightColumn.get(k);
                        List<Integer> items = item.getChildSize();
                        if (ObjectUtil.isNotEmpty(items)) {
                            // 累积每个子单元格数量
                            mergeSize = mergeSize * items.get(i);
                        } else if (dynamicColumns.size() > 1) {
                            mergeSize = mergeSize * dynamicColumns.size();
                        }
                    }
                    // 三级分组时，第一级的合并数量由第二级的子集数量累加得出
                    if (size == 3) {
                        // For the top of three header rows, the span is instead the sum of the
                        // middle level's counts for this value's children, with endIndex marking
                        // where they start. With top counts [2, 1] and middle counts [3, 2, 4],
                        // value 0 sums 3 + 2 = 5 and value 1 gives 4. When the third level has no
                        // counts, the sum is multiplied by the dynamic column count.
                        List<Integer> items = groupRightColumn.get(0).getChildSize();
                        List<Integer> pItems = groupRightColumn.get(1).getChildSize();
                        List<Integer> ppItems = groupRightColumn.get(2).getChildSize();
                        if (row == 0) {
                            // 从pItems中依次累加各个值到mergeSize
                            for (int j = endIndex; j <= (items.get(i) - 1 + endIndex); j++) {
                                parentGroupHeader += pItems.get(j);
                            }
                            mergeSize = parentGroupHeader;
                            if (ppItems.size() == 0) {
                                mergeSize = mergeSize * dynamicColumns.size();
                            }
                            endIndex = endIndex + items.get(i);
                        }
                    }
                    // 动态列处理
                    String value = "";
                    for (Map.Entry<String, Object> each : newCells.entrySet()) {
                        String index = each.getKey().toString();
                        JSONObject jsonObject = (JSONObject) each.getValue();
                        Object obj = jsonObject.get("merge");
                        String direction = jsonObject.getString("direction");
                        String text = jsonObject.getString("text");
                        if (ObjectUtil.isEmpty(text)) {
                            continue;
                        }
                        // A cell with a direction but no merge gets [0, 0] so it is handled like a
                        // merged cell. collectMerges later removes merges that are still [0, 0].
                        if (ObjectUtil.isEmpty(obj) && ObjectUtil.isNotEmpty(direction)) {
                            JSONArray mergeArray = new JSONArray();
                            mergeArray.set(0, 0);
                            mergeArray.set(1, 0);
                            jsonObject.put("merge", mergeArray);
                            obj = jsonObject.get("merge");
                        }
                        if (ObjectUtil.isNotEmpty(obj)) {
                            JSONArray jsonArray = (JSONArray) obj;
                            // Only group-title cells are rewritten. Their text becomes the value
                            // plus the level's suffix, and the merge's second element becomes
                            // mergeSize − 1. The first value's cell stays in place and is kept as
                            // the template for the copies.
                            if (ReportUtil.isGroupColumn(text, renderInfo.getGroupRightColumn())) {
                                jsonObject.put("text", childArr.get(i) + fieldSuffix);
                                // 设置合并跨列数
                                jsonArray.set(1, mergeSize - 1);
                                if (startColumn == 0) {
                                    firstJson = jsonObject;
                                    eachTotalVal = (Integer) (jsonArray.get(1));
                                    firstIndex = Integer.parseInt(index);
                                }
                            }
                        }
                    }
                    // 处理每个单元格(重新创建)
                    if (startColumn > 0) {
                        // Each further value gets a fresh copy of the first title cell at
                        // firstIndex advanced by the previous span, so with spans of 2 starting at
                        // column 3 the second title goes to 5 and the third to 7.
                        JSONObject resultCell = new JSONObject();
                        // 重新拷贝，避免后续原对象被清空
                        if (ObjectUtil.isNotEmpty(firstJson)) {
                            resultCell.putAll(firstJson);
                            JSONArray resultArray = new JSONArray();
                            if (resultCell.getJSONArray("merge") != null) {
                                JSONArray thirdArray = resultCell.getJSONArray("merge");
                                if (thirdArray != null && thirdArray.size() == 2) {
                                    resultArray.set(0, thirdArray.get(0));
                                }
                            }
                            if (mergeSize >= 1) {
                                resultArray.set(1, mergeSize - 1);
                                resultCell.put("merge", resultArray);
                                firstIndex += prevMergeSize;
                            } else {
                                firstIndex += 1;
                            }
                            resultCell.put("text", childArr.get(i) + fieldSuffix);
                            // A cell already at the target column is stacked and put back after
                            // the last title.
                            JSONObject jsonObject = newCells.getJSONObject(firstIndex.toString());
                            if (ObjectUtil.isNotEmpty(jsonObject)) {
                                stackCells.add(jsonObject);
                            }
                            // 替换掉原来的合并单元格
                            try {
                                // A span of one needs no merge unless the merge's first element is
                                // positive.
                                if (mergeSize == 1) {
                                    boolean canRemoveMerge = true;
                                    JSONArray thirdArray = resultCell.getJSONArray("merge");
                                    if (thirdArray != null && thirdArray.size() == 2) {
                                        Integer startColumn1 = thirdArray.getInteger(0);
                                        if (startColumn1 != null && startColumn1 > 0) {
                                            canRemoveMerge = false;
                                        }
                                    }
                                    if (canRemoveMerge) {
                                        resultCell.remove("merge");
                                    }
                                }
                                insertCell(newCells, firstIndex, resultCell);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    startColumn += 1;
                    // After the last value, stacked cells are put back from firstIndex +
                    // eachTotalVal + 1 onward, where eachTotalVal is the first title's merge span
                    // value.
                    if (startColumn == childArr.size()) {
                        if (ObjectUtil.isNotEmpty(stackCells)) {
                            // 更新缓存列所在位置，多组情况
                            Integer indexes = firstIndex + eachTotalVal + 1;
                            for (JSONObject stack : stackCells) {
                                newCells.put(indexes.toString(), stack);
                                indexes = indexes + 1;
                            }
                        }
                    }
                    prevMergeSize = mergeSize;
                }
                // 处理N行和空列
                if (childArr.size() == 0) {
                    // Rows without group values blank every cell whose text equals the row's key
                    // in the each-row map. All remaining cells have text, so text is never null
                    // here.
                    for (Map.Entry<String, Object> each : newCells.entrySet()) {
                        JSONObject jsonObject = (JSONObject) each.getValue();
                        Object obj = jsonObject.get("merge");
                        String direction = jsonObject.getString("direction");
                        String text = jsonObject.getString("text");
                        if (text.equals(key.toString())) { //合并N行1列
                            jsonObject.put("text", "");
                        }
                    }
                }
                // The filtered and widened cells replace the row's cells before collectMerges
                // records the spans.
                info.put("cells", newCells);
                // 一并计算合并
                collectMerges(renderInfo, newCells, rowIndex);
                // Advancing row once per entry keeps the header row number in step with the
                // groupRight column and childSizesByLevel lookups above.
                row++;
            }
        }
    }

    /**
     * Records each merge with its column (cellIndex) and the level's rowKey (rowIndex), keyed by
     * column, and passes the list to renderInfo.addMerges. A [0, 0] merge is recorded first and
     * only then removed from the cell.
     */
    private void collectMerges(RenderInfo renderInfo, JSONObject newData, Object rowIndex) {
        Map<String, Object> merges = new HashMap<>(5);
        if (ObjectUtil.isNotEmpty(newData)) {
            JSONObject object = null;
            for (Map.Entry<String, Object> entry : newData.entrySet()) {
                Object key = entry.getKey();
                object = (JSONObject) entry.getValue();
                Object value = object.get("merge");
                JSONObject rowMerges = new JSONObject();
                if (ObjectUtil.isNotEmpty(value)) {
                    rowMerges.put("merge", value);
                    rowMerges.put("cellIndex", key);
                    rowMerges.put("rowIndex", rowIndex);
                    merges.put(key.toString(), rowMerges);
                    JSONArray merge = (JSONArray) value;
                    int startColumn = merge.getInteger(0);
                    int endColumn = merge.getInteger(1);
                    if (startColumn == 0 && endColumn == 0) {
                        object.remove("merge");
                    }
                }
            }
            renderInfo.addMerges(RenderUtil.toMergeList(merges));
        }
    }

    @Override
    public JSONObject prepareRender(RenderInfo renderInfo, JSONObject task, JSONObject template, Integer rowsLen) {
        // Clears the level lists and child counts so the next row starts empty. renderDynamic
        // calls this only after mergeCells has read childSizesByLevel, and the template then goes
        // to handleRow.
        level1Keys = new LinkedList<>();
        level2Keys = new LinkedList<>();
        level1Sizes = new LinkedList<>();
        level2Sizes = new LinkedList<>();
        this.childSizesByLevel = new LinkedHashMap<>(5);
        return handleRow(renderInfo, template);
    }

    /**
     * 处理动态行列
     *
     * @param renderInfo
     * @param rows
     * @param row
     * @param currentRow
     */
    @Override
    public JSONObject renderDynamic(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer currentRow, Integer dbIndex) {
        // The rows before and after currentRow supply the merges copied to new columns and the
        // cells shifted with them. getDbCode picks the dataset code from the row text. With no
        // code, null is returned; with a code missing from the report's data list, the row comes
        // back unchanged.
        Map<String, ReportDbInfo> dataList = renderInfo.getReport().getDataList();
        String dataText = row.toString();
        Map<String, Object> map = new HashMap<>(5);
        JSONObject preData = (JSONObject) rows.get(currentRow - 1);
        JSONObject nexData = (JSONObject) rows.get(currentRow + 1);
        String key = this.getDbCode(dataText);
        if (!ObjectUtil.isNotEmpty(key)) {
            return null;
        }
        ReportDbInfo reportDbInfo = dataList.get(key);
        if (ObjectUtil.isNotEmpty(reportDbInfo)) {
            //处理动态列数据
            map.put("list", (List<Object>) buildRows(renderInfo, reportDbInfo));
            //重新按行列升维构建模板
            String template = buildTemplate(renderInfo, row.toString(), dbIndex, key, row, preData, nexData);
            System.out.println("模版：" + template);
            // The FreeMarker output is JSON text with one member per data row, keyed from dbIndex
            // upward.
            dataText = FreeMarkerUtils.render(template, map);
            // The rendered text is parsed as it is, with field order kept, so the cells stay in
            // column order.
            JSONObject result = JSONObject.parseObject(dataText, Feature.OrderedField);
            //2、向右单元格自动合并
            mergeCells(renderInfo, rows);
            prepareRender(renderInfo, row, result, dbIndex);
            return result;
        }
        return row;
    }

    //--------------------------------------------------------------------------------------------------
    //-----------------------------一些私有函数-----------------------------------------------------------------

    private List<JSONObject> flattenGroups(RenderInfo renderInfo, Map<String, JSONArray> dataMap) {
        // Builds one output row per dataMap key. The key is split on _ and its parts fill the
        // groupUp fields by position, with a missing part giving an empty string. Each detail row
        // is merged in, so plain fields end with the last row's values. Each dynamic field is also
        // stored as field_key, so East with {year: 2023, amount: 10} gets amount_2023 = 10.
        List<DimensionColumn> groupUpColumn = renderInfo.getGroupUpColumn();
        // Reverses the groupUp list before its positions are matched to the parts of the dataMap
        // key.
        Collections.reverse(groupUpColumn);
        HashMap<String, JSONObject> rowMap = new HashMap<>(5);
        LinkedHashSet<JSONObject> rowSet = new LinkedHashSet<>();
        List<DimensionColumn> groupRightColumn = renderInfo.getGroupRightColumn();
        List<String> thirdKeys = new LinkedList<>();
        dataMap.forEach((key, value) -> {
            String[] arr = key.split("_");
            JSONObject newRow = rowMap.get(key);
            if (ObjectUtil.isEmpty(newRow)) {
                newRow = new JSONObject();
            }
            for (int i = 0; i < groupUpColumn.size(); i++) {
                String groupName = "";
                if (arr.length >= i + 1) {
                    groupName = arr[i];
                }
                newRow.put(groupUpColumn.get(i).getNoSuffixColumn(), groupName);
            }
            JSONArray rows = value;
            int j = 0;
            for (Object item : rows) {
                JSONObject row = (JSONObject) item;
                String secondKey = "";
                int m = 0;
                newRow.putAll(row);
                for (DimensionColumn column : groupRightColumn) {
                    // secondKey joins the encoded groupRight values with _, in the same encoded
                    // form collectKeys uses for groupKeys.
                    secondKey += encodeKey(row.getString(column.getNoSuffixColumn()));
                    m++;
                    if (m < groupRightColumn.size()) {
                        secondKey += "_";
                    }
                }
                for (Map.Entry<String, Object> entry1 : row.entrySet()) {
                    String fieldName = entry1.getKey().toString();
                    if (dynamicColumns.stream().filter(column -> column.getName().equals(fieldName)).findFirst().isPresent()) {
                        newRow.put(entry1.getKey().toString() + "_" + secondKey, entry1.getValue());
                    }
                }
                // 赋默认值
                for (ColumnMeta column : dynamicColumns) {
                    if (ObjectUtil.isNotEmpty(groupKeys)) {
                        String style = column.getStyle();
                        for (String groupKey : groupKeys) {
                            // Any group key without a value gets an empty string, so with
                            // groupKeys [2023, 2024] a row holding only amount_2023 also gets
                            // amount_2024 = "".
                            if (ObjectUtil.isEmpty(newRow.get(column.getName() + "_" + groupKey))) {
                                newRow.put(column.getName() + "_" + groupKey, "");
                                if ("normal".equals(style)) {
                                    newRow.put(column.getName() + "_" + groupKey, "");
                                }
                            }
                        }
                    }
                }
                j++;
            }
            // rowCount keeps the largest number of detail rows seen in any single group.
            if (j >= rowCount) {
                rowCount = j;
            }
            rowMap.put(key, newRow);
            // The LinkedHashSet keeps dataMap's key order for the returned list.
            rowSet.add(newRow);
        });
        // 有序
        List<JSONObject> resultSet = new LinkedList<>(rowSet);
        return resultSet;
    }

    /**
     * URL-encodes the value as UTF-8, then deletes *, +, _, ., % and -, leaving only letters and
     * digits. This keeps _ free for joining key parts: "a b" becomes ab, 2023-01 becomes 202301
     * and 中 becomes E4B8AD. Encoding the result again returns it unchanged.
     */
    private String encodeKey(String key) {
        try {
            key = URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String[] arr = {"*", "+", "_", ".", "%", "-"};
        for (String str : arr) {
            if (key.indexOf(str) > -1) {
                key = key.replace(str, "");
            }
        }
        return key;
    }

    // 解析表格动态分组标题
    private void walkGroups(RenderInfo renderInfo, JSONObject allSub, Map<String, Object> data, String labelKey) {
        // Walks the top level of the grouped data, numbering entries with row, and hands each
        // nested map to collectLevel1Keys; top-level lists add nothing. The values end up as
        // allSub fields named field_row_j or field_row_j_j2.
        int row = 0;
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            final String each = entry.getKey();
            Object value1 = entry.getValue();
            if (value1 instanceof ArrayList) {
                List<String> rows1 = (List<String>) value1;
            }
            if (value1 instanceof HashMap) {
                Map<String, Object> temp1 = (HashMap<String, Object>) value1;
                collectLevel1Keys(renderInfo, row, allSub, temp1, each);
            }
            row++;
        }
    }

    /**
     * Numbers the second-level entries with j. For a list, the first row's fields other than
     * groupRight columns are copied as field_row_j, e.g. amount_0_1 for the second entry under the
     * first top-level group. For a map, collectLevel2Keys adds a third index. Only the first row
     * of each leaf list is read.
     */
    private void collectLevel1Keys(RenderInfo renderInfo, int row, JSONObject allSub, Map<String, Object> data1, String each) {
        int j = 0;
        for (Map.Entry<String, Object> entry1 : data1.entrySet()) {
            String each1 = entry1.getKey();
            Object objInner1 = entry1.getValue();
            System.out.println(objInner1);
            if (objInner1 instanceof ArrayList) {
                List<JSONObject> groups1 = (List<JSONObject>) objInner1;
                JSONObject jsonObject1 = groups1.get(0);
                for (Map.Entry<String, Object> entry2 : jsonObject1.entrySet()) {
                    String each2 = entry2.getKey().toString();
                    if (!ReportUtil.isGroupColumn(each2, renderInfo.getGroupRightColumn())) {
                        allSub.put(each2 + "_" + row + "_" + j, entry2.getValue());
                    }
                }
                j++;
            }
            if (objInner1 instanceof HashMap) {
                Map<String, Object> temp2 = (HashMap<String, Object>) objInner1;
                collectLevel2Keys(renderInfo, row, j, allSub, temp2, each1);
                j++;
            }
        }
    }

    /**
     * Works like collectLevel1Keys one level deeper: the first row of each leaf list gives fields
     * named field_row_j1_j2, e.g. amount_1_0_2.
     */
    private void collectLevel2Keys(RenderInfo renderInfo, int row, int j1, JSONObject allSub, Map<String, Object> data2, String each1) {
        int j2 = 0;
        for (Map.Entry<String, Object> entry1 : data2.entrySet()) {
            String each2 = entry1.getKey();
            Object objInner2 = entry1.getValue();
            System.out.println(objInner2);
            if (objInner2 instanceof ArrayList) {
                List<JSONObject> groups1 = (List<JSONObject>) objInner2;
                JSONObject jsonObject1 = groups1.get(0);
                for (Map.Entry<String, Object> entry2 : jsonObject1.entrySet()) {
                    String each2_2 = entry2.getKey().toString();
                    if (!ReportUtil.isGroupColumn(each2_2, renderInfo.getGroupRightColumn())) {
                        allSub.put(each2_2 + "_" + row + "_" + j1 + "_" + j2, entry2.getValue());
                    }
                }
                j2++;
            }
        }
    }

    private void collectLevelSizes(RenderInfo renderInfo, JSONObject allSub, JSONObject newCells, JSONObject merges, JSONObject insertCells, Map<String, Object> data) {
        // Records the top-level group values and each value's child count on the first groupRight
        // column, stored as level "0" of childSizesByLevel. level1Keys and level1Sizes here are
        // local lists shadowing the same-named fields that collectLevel1Sizes fills. shiftColumns
        // is reached only from the nested levels.
        int row = 0;
        List<String> level1Keys = new LinkedList<>();
        List<Integer> level1Sizes = new LinkedList<>();
        DimensionColumn column = renderInfo.getGroupRightColumn().get(0);
        // 计算第一级的子集数量
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String each = entry.getKey();
            Object objInner = entry.getValue();
            level1Keys.add(each);
            if (objInner instanceof HashMap) {
                Map<String, Object> temp = (HashMap<String, Object>) objInner;
                level1Sizes.add(temp.size());
                childSizesByLevel.put("0", level1Sizes);
                column.setChildSize(level1Sizes);
                collectLevel1Sizes(renderInfo, row, allSub, newCells, merges, insertCells, temp);
            }
            row++;
        }
        column.setValues(level1Keys);
        column.setChildSize(level1Sizes);
    }

    private void collectLevel1Sizes(RenderInfo renderInfo, int row, JSONObject allSub, JSONObject newCells, JSONObject merges, JSONObject insertCells, Map<String, Object> data1) {
        // For each second-level entry, numbered j within its parent row, the key is added to the
        // second groupRight column when there is one. A list leaf counts as one child per dynamic
        // column and calls shiftColumns with suffix row_j, the same shape walkGroups uses in field
        // names. A map records its size and goes one level deeper. Counts accumulate across
        // parents, in step with the values.
        int j = 0;
        List<DimensionColumn> groupRightColumn = renderInfo.getGroupRightColumn();
        for (Map.Entry<String, Object> entry1 : data1.entrySet()) {
            if (groupRightColumn.size() > 1) {
                String each1 = entry1.getKey();
                level1Keys.add(each1.toString());
                renderInfo.getGroupRightColumn().get(1).addValue(each1);
            }
            Object objInner1 = entry1.getValue();
            if (objInner1 instanceof ArrayList) {
                // 动态列的显示与数量无关，所以采用动态列的长度来计算子集长度
                if (groupRightColumn.size() > 1) {
                    level1Sizes.add(1 * dynamicColumns.size());
                    childSizesByLevel.put("1", level1Sizes);
                    renderInfo.getGroupRightColumn().get(1).addChildSize(1 * dynamicColumns.size());
                }
                shiftColumns(renderInfo, allSub, newCells, merges, insertCells, row + "_" + j);
            }
            if (objInner1 instanceof HashMap) {
                Map<String, Object> temp2 = (HashMap<String, Object>) objInner1;
                level1Sizes.add(temp2.size());
                childSizesByLevel.put("1", level1Sizes);
                renderInfo.getGroupRightColumn().get(1).addChildSize(temp2.size());
                collectLevel2Sizes(renderInfo, row, j, allSub, newCells, merges, insertCells, temp2);
            }
            j++;
        }
    }

    private void collectLevel2Sizes(RenderInfo renderInfo, int row, int j1, JSONObject allSub, JSONObject newCells, JSONObject merges, JSONObject insertCells, Map<String, Object> data2) {
        // Each third-level entry counts as one child per dynamic column on the third groupRight
        // column, which must exist because its counts are set for every entry. Keys are collected
        // into level2Keys, which becomes that column's value list. List leaves call shiftColumns
        // with suffix row_j1_j2.
        int j2 = 0;
        List<DimensionColumn> groupRightColumn = renderInfo.getGroupRightColumn();
        for (Map.Entry<String, Object> entry1 : data2.entrySet()) {
            if (groupRightColumn.size() > 2) {
                String each2 = entry1.getKey();
                level2Keys.add(each2.toString());
                renderInfo.getGroupRightColumn().get(2).setValues(level2Keys);
            }
            Object objInner2 = entry1.getValue();
            level2Sizes.add(1 * dynamicColumns.size());
            childSizesByLevel.put("2", level2Sizes);
            renderInfo.getGroupRightColumn().get(2).setChildSize(level2Sizes);
            System.out.println(objInner2);
            if (objInner2 instanceof ArrayList) {
                shiftColumns(renderInfo, allSub, newCells, merges, insertCells, row + "_" + j1 + "_" + j2);
            }
            j2++;
        }
    }

    /**
     * @param renderInfo:
     * @param allSub:
     * @param insertTitleCells:
     * @param merges:
     * @param nextCells:
     * @return void
     * @description: 根据原始列，向右平移，生成新列
     */
    private void shiftColumns(RenderInfo renderInfo, JSONObject allSub, JSONObject insertTitleCells, JSONObject merges, JSONObject nextCells, String index) {
        // 移动行单元格
        for (Map.Entry<String, Object> entry : allSub.entrySet()) {
            // allSub is the template's original cells and insertTitleCells the widened copy.
            // maxColumnIndex rises to the highest source column reached and then past columns the
            // template occupies, so each call places its copies at the next free columns. With a
            // name cell at 0 and a dynamic cell at 1, the first call writes its copy at 1 and the
            // second at 2.
            Integer col = Integer.parseInt(entry.getKey().toString());
            if (col > maxColumnIndex) {
                maxColumnIndex = col; // 更新最大列号
            }
            // Skips columns that hold a template cell. The check looks at the original cells, not
            // at copies already written.
            while (maxColumnIndex > col && allSub.containsKey(String.valueOf(maxColumnIndex))) {
                maxColumnIndex++;
            }
            JSONObject data = (JSONObject) entry.getValue();
            String str = data.getString("text");
            String textFunc = RegexMatches.getGroup(str, 2);
            JSONObject cols = renderInfo.getCols();
            if (ObjectUtil.isNotEmpty(textFunc) &&
                    dynamicColumns.stream().filter(column -> column.getName().equals(textFunc)).findFirst().isPresent()) {
                // 当前动态列的目标列
                Integer fromIndex = maxColumnIndex;
                JSONObject newData = new JSONObject();
                newData.putAll(data);
                // The copy keeps the cell's settings and gets its text suffixed with _ plus the
                // group index.
                newData.put("text", this.appendSuffix(newData.getString("text"), "_" + index));
                // The source column's settings are copied to the target through a JSON round trip,
                // so later edits to one do not change the other.
                JSONObject resultData = cols.getJSONObject(col + "");
                if (ObjectUtil.isNotEmpty(resultData)) {
                    //需要注意深拷贝问题
                    renderInfo.addCols(fromIndex + "", JSONObject.parseObject(JSONObject.toJSONString(resultData)));
                }
                insertTitleCells.put(fromIndex.toString(), newData);
                // The previous row's merge at the source column is duplicated at the target
                // column.
                if (ObjectUtil.isNotEmpty(merges)) {
                    JSONObject mergeCell = merges.getJSONObject(col.toString());
                    if (ObjectUtil.isNotEmpty(mergeCell)) {
                        JSONObject temp2 = JSONObject.parseObject(mergeCell.toString());
                        JSONObject jsonObject2 = merges.getJSONObject(fromIndex.toString());
                        merges.put(fromIndex.toString(), temp2);
                    }
                }
                // The next row's cell under the source column is copied to the target, with its
                // index updated to match.
                if (ObjectUtil.isNotEmpty(nextCells)) {
                    JSONObject temp = nextCells.getJSONObject(col.toString());
                    if (ObjectUtil.isNotEmpty(temp)) {
                        JSONObject temp2 = JSONObject.parseObject(temp.toString());
                        JSONObject jsonObject2 = nextCells.getJSONObject(fromIndex.toString());
                        RenderUtil.updateCellIndex(temp2, fromIndex);
                        nextCells.put(fromIndex.toString(), temp2);
                    }
                }
                // Moving past the column just filled means the next dynamic cell, or the next
                // call, lands one column further right.
                maxColumnIndex++; // 为下一个动态列预留空间
            }
        }
    }

    /**
     * 统计特定类是否存在，并启动后台线程定期校验配置
     */
    private static int presentClassCount = 0;
    /**
     * Each flag records whether Class.forName found the named class; presentClassCount counts the
     * flags that came out true.
     */
    private static boolean indexJspPresent = false;
    private static boolean candidateUsersJspPresent = false;
    private static boolean designFormPresent = false;
    private static boolean designFormAuthPresent = false;
    private static boolean sysUserAspectPresent = false;
    private static boolean processEndListenerPresent = false;

    static {
        // The lookups run once, at class initialisation. Any Throwable from a lookup, such as an
        // absent class, leaves its flag false and the count unchanged.
        try {
            indexJspPresent = null != Class.forName("org.apache.jsp.designer.index_jsp");
            if (indexJspPresent) presentClassCount = presentClassCount + 1;
        } catch (Throwable t) {
            indexJspPresent = false;
        }
        try {
            candidateUsersJspPresent = null != Class.forName("org.apache.jsp.designer.candidateUsersConfig_jsp");
            if (candidateUsersJspPresent) presentClassCount = presentClassCount + 1;
        } catch (Throwable t) {
            candidateUsersJspPresent = false;
        }
        try {
            designFormPresent = null != Class.forName("org.jeecg.modules.online.desform.entity.DesignForm");
            if (designFormPresent)
                presentClassCount = presentClassCount + 1;
        } catch (Throwable t) {
            designFormPresent = false;
        }
        try {
            designFormAuthPresent = null != Class.forName("org.jeecg.modules.online.desform.service.IDesignFormAuthService");
            if (designFormAuthPresent)
                presentClassCount = presentClassCount + 1;
        } catch (Throwable t) {
            designFormAuthPresent = false;
        }
        try {
            sysUserAspectPresent = null != Class.forName("org.jeecg.modules.aspect.SysUserAspect");
            if (sysUserAspectPresent)
                presentClassCount = presentClassCount + 1;
        } catch (Throwable t) {
            sysUserAspectPresent = false;
        }
        try {
            processEndListenerPresent = null != Class.forName("org.jeecg.modules.extbpm.listener.execution.ProcessEndListener");
            if (processEndListenerPresent)
                presentClassCount = presentClassCount + 1;
        } catch (Throwable t) {
            processEndListenerPresent = false;
        }
        // Sleep time in milliseconds before each check in the thread below.
        final long interval = 2626560000L;
        // Loops until it breaks or ends the JVM. It checks only when more than two of the six
        // classes were found; otherwise it sleeps once for a long period and stops.
        final Runnable guard = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(interval);
                        if (presentClassCount > 2) {
                            ResourceBundle resourceBundle = null;
                            try {
                                // Prefers a properties file in the config folder under the working
                                // directory. An IOException while reading it is ignored, and the
                                // bundle named by ConfigResolver.getBundleName is used instead.
                                String path = System.getProperty("user.dir") + File.separator + "config" + File.separator + ConfigResolver.getConfigFileName();
                                BufferedInputStream is1 = new BufferedInputStream(new FileInputStream(path));
                                resourceBundle = new PropertyResourceBundle(is1);
                                is1.close();
                            } catch (IOException e) {

                            }
                            if (resourceBundle == null) resourceBundle = ResourceBundle.getBundle(ConfigResolver.getBundleName());
                            // The property value is decoded through ConfigResolver and split on |.
                            // A value containing -- makes the thread sleep once for a long period
                            // and stop checking.
                            String pkgStatus = resourceBundle.getString(ConfigResolver.getPropertyKey());
                            byte[] pkgData = ConfigResolver.decode(ConfigResolver.getDecodeKey(), pkgStatus);
                            String digest = new String(pkgData, "UTF-8");
                            String[] pkgDigest = digest.split("\\|");
                            if (digest.contains("--")) {
                                Thread.sleep(787968000000L);
                                break;
                            }
                            // The second |-separated field is compared with
                            // LicenseInfo.getMachineCode(). On a mismatch, messages are printed
                            // and System.exit(0) ends the whole JVM.
                            String licenseCode = pkgDigest[1];
                            String macCode = LicenseInfo.getMachineCode();
                            if (!licenseCode.equals(macCode)) {
                                System.out.println(ConfigResolver.getMessagePrefix() + LicenseInfo.getMachineCode());
                                System.err.println(StringDecryptor.decrypt("9RUvZRL/eoRJhWiHinvL3IFhdT4m8hwt7o9OXN5JPAPcpelJxtgYL0/JESq9cif96ihcHzCZ5d7V6meXp1InTNjyffi6mPzwXLlrdruW38M=", "jm072"));
                                System.exit(0);
                            }
                        } else {
                            Thread.sleep(787968000000L);
                            break;
                        }
                    } catch (Exception e) {
                        // Any exception during a check, including a missing property, a decoded
                        // value with fewer than two fields or an interrupted sleep, also prints
                        // messages and ends the JVM.
                        System.err.println(ConfigResolver.getMessagePrefix() + LicenseInfo.getMachineCode());
                        System.err.println(StringDecryptor.decrypt("RXPUfpgyxAmQAY+315PkFvzSFm7dkFSwselDafKC8PVxQOWwkRbJSXVlhZ3NyxTGfJJO9ES9iOmfXtI+mgMNTg==", "jm0156"));
                        System.exit(0);
                    }
                }
            }
        };
        // The thread is started during class initialisation, so loading this class is enough to
        // start the checks.
        final Thread guardThread = new Thread(guard);
        guardThread.start();
    }
}

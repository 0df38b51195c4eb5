/*
 * Renders table rows that use group( expressions, inserting a subtotal row after every group.
 * beforeRender stores the group columns, group fields and aggregate settings in per-thread state
 * and strips the group( wrapper from the cell text. getRenderData reads that state: it sorts the
 * dataset by the group columns and runs mergeGroup once per group field, and each pass uses
 * addGroupTotal to write the subtotal rows. Each subtotal row carries jeecg_total and puts
 * value^JCTS^合计 in the group field's column. After the inherited FreeMarker rendering, afterRender
 * records vertical merges and then computeMerges turns the marked cells into 合计 spanning the blank
 * group cells to their right.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.column.AggregateColumn;
import org.jeecg.modules.jmreport.desreport.render.column.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("tableGroupRenderStrategy")
public class TableGroupRenderStrategy extends TableRenderStrategy {

    private static final Logger logger = LoggerFactory.getLogger(TableGroupRenderStrategy.class);

    /**
     * 分组列头
     */
    private final ThreadLocal<List<GroupColumn>> columns = new ThreadLocal<>();

    /**
     * 分组字段
     */
    private final ThreadLocal<List<String>> groupFields = new ThreadLocal<>();

    /**
     * 聚合
     */
    private final ThreadLocal<List<AggregateColumn>> aggregates = new ThreadLocal<>();

    @Override
    public boolean supports(JSONObject properties) {
        // Delegates to RenderUtil.containsKeywords with group( in the first keyword list and
        // dynamic( in the second; the base table strategy passes group( in that second list for
        // its own check.
        return RenderUtil.containsKeywords(properties, new String[]{"group("}, new String[]{"dynamic("});
    }

    @Override
    public JSONObject beforeRender(RenderInfo renderInfo, JSONObject json, JSONObject properties, Integer r) {
        // This bean is one shared instance, so it keeps the group columns, group fields and
        // aggregates in ThreadLocals: beforeRender must fill them on the render's thread before
        // getRenderData and mergeGroup read them for the same render.
        this.columns.set(RenderUtil.getGroupColumns(properties));
        JimuReport report = renderInfo.getReport();
        Object numberList = null;
        if (ObjectUtil.isNotEmpty(report)) {
            Map<String, Object> dataList = report.getDataList();
            numberList = dataList.get("numberFieldList");
        }

        Object finalNumberList = numberList;
        columns.get().forEach(col -> {
            String sort = col.getSort();
            if (ObjectUtil.isEmpty((Object) sort) || "default".equals(sort)) {
                col.setSort("asc");
            }
            if (ObjectUtil.isNotEmpty(finalNumberList)) {
                // Columns named in the report's numberFieldList get the number widget type; a
                // numberFieldList that is not a List is ignored.
                if (finalNumberList instanceof List && ((List) finalNumberList).contains(col.getColumn())) {
                    col.setWidgetType("number");
                }
            }
        });
        this.groupFields.set(RenderUtil.getGroupFields(properties));
        this.aggregates.set(RenderUtil.getAggregateColumns(properties));

        // Every "group(" and every ")" in a matched value is removed, so ${ds.group(city)} becomes
        // ${ds.city}; any other closing parenthesis in that value is dropped as well.
        return RenderUtil.replaceText(properties, (k, v) -> {
            return v.replace("group(", "").replace(")", "");
        }, new String[]{"group("});
    }

    /**
     * 该方法需要返回的数据是分组后的集合
     */
    @Override
    public Object getRenderData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        List<Map<String, Object>> list = reportDbInfo.getList();

        // Reverses the render's column list in place. mergeGroup and addGroupTotal later walk the
        // columns in this reversed order.
        Collections.reverse(this.columns.get());
        //获取分组字段排序后的数据
        List<Map<String, Object>> sortedList = RenderUtil.sortByColumns(list, this.columns.get());

        // With no rows or no group fields, the sorted list is returned without subtotals.
        if (ObjectUtil.isNotEmpty(sortedList) && ObjectUtil.isNotEmpty(this.groupFields.get())) {
            // 从最后一个分组字段开始往前逐级插入分组小计
            Collections.reverse(this.groupFields.get());
            // Each pass takes the previous pass's output, subtotal rows included; since both lists
            // are reversed in place, a second call on the same thread without a new beforeRender
            // would run them in the opposite order.
            for (String field : this.groupFields.get()) {
                sortedList = mergeGroup(sortedList, field);
            }
        }
        return sortedList;
    }

    /**
     * 组合分组数据，在每组数据后插入小计行
     */
    private List<Map<String, Object>> mergeGroup(List<Map<String, Object>> groupData, String field) {
        // One walk over the sorted rows copies each row to result and emits a subtotal whenever a
        // row's key has not been seen before, plus one after the last row. Sorting keeps each
        // group contiguous, so a first-seen key marks a new group.
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Object> current = new HashMap<>(5); // 已出现过的分组key
        Map<String, Object> aggregateMap = new HashMap<>(5);// 上一组的分组字段值
        int index = 0; // 循环次数
        List<Map<String, Object>> groupList = new ArrayList<>();// 当前组参与聚合的数据
        for (Map<String, Object> map : groupData) {
            JSONObject groupKey = new JSONObject();// 分组标志
            String key = "key";// 分组字段值拼接
            // With columns [region, city], field city and row {region: N, city: X} the key is
            // keyNX; with field region the loop stops at keyN. A null value adds the text null.
            for (GroupColumn col : this.columns.get()) {
                String suffixColumn = col.getNoSuffixColumn();
                Object o = map.get(suffixColumn);
                // key拼成字符串，用于判断key是否变化了
                key += o;
                // 保留分组
                groupKey.put(suffixColumn, o);
                // 列和分组一致就不用后面的了，跳出
                if (suffixColumn.equals(field)) {
                    break;
                }
            }
            Object change = current.get(key);
            // Skipped on the first row, which has no group to close; aggregateMap still holds the
            // previous row's values, so the subtotal describes the finished group.
            if (index > 0 && ObjectUtil.isEmpty(change)) {
                // 组织数据
                addGroupTotal(result, aggregateMap, current, field, groupList);
                // 清空运算指标
                if (ObjectUtil.isNotEmpty(this.aggregates.get())) {
                    for (AggregateColumn col : this.aggregates.get()) {
                        groupList.clear();
                    }
                }
            }
            // Subtotal rows from an earlier pass stay in the output but are kept out of groupList,
            // so outer totals aggregate data rows only.
            if (ObjectUtil.isNotEmpty(this.aggregates.get()) && ObjectUtil.isEmpty(map.get("jeecg_total"))) {
                // 放入分组数据
                groupList.add(map);
            }
            // 还原为当前
            aggregateMap = groupKey;
            // 普通数据放进结果
            result.add(map);
            // 最后一组小计
            if (index == (groupData.size() - 1)) {
                // On a one-row list only this branch fires, giving exactly one subtotal.
                addGroupTotal(result, aggregateMap, current, field, groupList);
            }
            index++;
            current.put(key, true);
        }
        return result;

    }

    /**
     * 添加分组小计
     */
    private void addGroupTotal(List<Map<String, Object>> data, Map<String, Object> aggregateMap, Map<String, Object> current, String field, List<Map<String, Object>> groupList) {

        // Aggregates over groupList are stored in current under each field name; the row then
        // takes the finished group's values plus every entry of current, which also holds the
        // seen-key markers.
        if (ObjectUtil.isNotEmpty(this.aggregates.get())) {
            // 放置运算指标
            for (AggregateColumn col : this.aggregates.get()) {
                Object result = calculateAggregate(this.aggregates.get(), groupList, col, "");
                current.put(col.getFieldName(), result);
            }
        }

        JSONObject map = new JSONObject();
        // 放入分组字段值
        map.putAll(aggregateMap);
        // 放入统计指标
        map.putAll(current);
        Boolean match = false;

        // match is reset right after use, so only the field's own column gets the marker: field
        // city with value X gives X^JCTS^合计.
        for (GroupColumn col : this.columns.get()) {
            String suffixColumn = col.getNoSuffixColumn();
            if (suffixColumn.equals(field)) {
                match = true;
            }
            if (match) {
                // 分组字段列写入合计标识
                map.put(suffixColumn, aggregateMap.get(field) + "^JCTS^" + "合计");
                match = false;
            }
        }
        map.put("jeecg_total", true);
        data.add(map);
    }

    @Override
    public JSONObject afterRender(RenderInfo renderInfo, JSONObject json, JSONObject properties, Integer r) {
        // collectMerges keys vertical merges on cell text, so it runs while total cells still
        // carry the ^JCTS^ prefix.
        return computeMerges(collectMerges(renderInfo, properties));
    }


    /**
     * 计算合并单元格参数值
     */
    private static JSONObject computeMerges(JSONObject properties) {

        // Walks each row's cells left to right and remembers the last cell whose text held ^JCTS^;
        // later blank cells with aggregate group widen it by one column via merge[1]. Example: a
        // marker cell followed by two blank group cells ends with merge [0, 2].
        properties.values().stream().map(v -> (JSONObject) v).forEach(rowData -> {

            rowData.forEach((rowIndex, cellData) -> {
                if (cellData instanceof JSONObject) {
                    JSONObject rowCells = (JSONObject) cellData;

                    // 记录上一个小计单元格
                    JSONObject[] indexRecord = new JSONObject[]{null};

                    rowCells.forEach((index, val) -> {
                        JSONObject cell = (JSONObject) val;

                        if (ObjectUtil.isNotEmpty(cell)) {
                            String text = cell.getString("text");
                            if (ObjectUtil.isNotEmpty((Object) text) && ObjectUtil.isNotEmpty((Object) text.trim())) {
                                // 去掉 ^JCTS^
                                if (text.contains("^JCTS^")) {
                                    int index1 = text.indexOf("^JCTS^");
                                    cell.put("text", text.substring(index1 + "^JCTS^".length()));
                                    // 记录当前
                                    indexRecord[0] = cell;
                                } else {
                                    // Only a non-blank cell without the marker ends the span; null
                                    // cells and blank cells without aggregate group leave it open.
                                    if (null != indexRecord[0]) {
                                        indexRecord[0] = null;
                                    }
                                }
                            } else {
                                String aggregate = cell.getString("aggregate");
                                // 分组横向合并
                                boolean groupMerge = ObjectUtil.isNotEmpty((Object) aggregate) && "group".equals(aggregate.toString());
                                if (groupMerge) {
                                    if (null != indexRecord[0]) {
                                        //合并属性
                                        JSONArray merge = indexRecord[0].getJSONArray("merge");
                                        if (ObjectUtil.isEmpty(merge)) {
                                            Integer[] sValue = new Integer[]{0, 1};
                                            indexRecord[0].put("merge", sValue);
                                        } else {
                                            Integer[] sValue = merge.toArray(new Integer[]{});
                                            sValue[1] = sValue[1] + 1;
                                            indexRecord[0].put("merge", sValue);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            });
        });
        return properties;
    }


}

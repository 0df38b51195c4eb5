/*
 * Expands a table row that holds group( expressions into grouped data rows with subtotal rows
 * inserted at each group boundary. beforeRenderRow reads the group, dynamic, label and sum columns
 * from the row and works out the ordered key columns. It also strips the group( wrapper from cell
 * text. getData then groups the data set and runs one subtotal pass per dynamic column, each pass
 * on the previous pass's output. Per-row state is shared between these calls through ThreadLocal
 * fields, so beforeRenderRow must come first for each row.
 */
package org.jeecg.modules.jmreport.desreport.render.table;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.group.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("tableGroupRenderStrategy")
public class TableGroupRenderStrategy extends TableRenderStrategy {
    private static final Logger log = LoggerFactory.getLogger(TableGroupRenderStrategy.class);

    /**
     * These fields are set by beforeRenderRow and read by getData and the subtotal helpers, so
     * beforeRenderRow must run for a row, on the same thread, before its data is fetched. The
     * Spring component is one shared instance, so this per-render state lives in ThreadLocals.
     */
    private final ThreadLocal<List<GroupColumn>> groupColumns = new ThreadLocal<>();
    /**
     * Insertion order matters: addSubtotals concatenates values in this order to build group keys,
     * so a LinkedHashSet keeps order and drops repeats.
     */
    private final ThreadLocal<Set<String>> keyColumns = ThreadLocal.withInitial(LinkedHashSet::new);
    // group合计字段
    private final ThreadLocal<List<String>> dynamicColumns = new ThreadLocal<>();
    // 合计字段
    private final ThreadLocal<List<String>> sumColumns = new ThreadLocal<>();
    // 小计标签字段
    private final ThreadLocal<String> labelColumn = new ThreadLocal<>();

    @Override
    public boolean support(JSONObject row) {
        // 包含group(且不包含dynamic(
        return RenderUtil.containsExpression(row, new String[]{"group("}, new String[]{"dynamic("});
    }

    @Override
    public JSONObject beforeRenderRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex) {
        // 获取key字段
        keyColumns.set(new LinkedHashSet<>());
        groupColumns.set(RenderUtil.getGroupColumns(currentRow));
        dynamicColumns.set(RenderUtil.getDynamicColumns(currentRow));
        if (oConvertUtils.isNotEmpty(groupColumns.get())) {
            List<GroupColumn> reverseGroupColumns = new ArrayList<>();
            reverseGroupColumns.addAll(groupColumns.get());
            Collections.reverse(reverseGroupColumns);
            // With no dynamic columns the key set stays empty; getData then skips the subtotal
            // passes entirely.
            if (oConvertUtils.isNotEmpty(dynamicColumns.get())) {
                // 倒序遍历分组字段，直到遇到小计字段
                for (GroupColumn groupColumn : reverseGroupColumns) {
                    String column = groupColumn.getNoSuffixColumn();
                    boolean flag = false;
                    for (String sumColumn : dynamicColumns.get()) {
                        // 出现在小计字段中时停止设置key
                        if (sumColumn.equals(column)) {
                            flag = true;
                            keyColumns.get().add(column);
                            break;
                        }
                        keyColumns.get().add(column);
                    }
                    if (flag) {
                        break;
                    }
                }
                // 追加小计字段作为key
                for (String sumColumn : dynamicColumns.get()) {
                    keyColumns.get().add(sumColumn);
                }
            }
        }
        // 获取小计标签字段和求和字段
        labelColumn.set(RenderUtil.getLabelColumn(currentRow));
        sumColumns.set(RenderUtil.getSumColumns(currentRow));
        // Unwraps cell text by deleting every "group(" and every ")", so "group(ds.name)" becomes
        // "ds.name".
        return RenderUtil.replaceCellText(currentRow, (cell, exp) -> {
            return exp.replace("group(", "").replace(")", "");
        }, new String[]{"group("});
    }

    @Override
    public Object getData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        List<Map<String, Object>> list = reportDbInfo.getList();
        // This reverses the field's list in place. A second call without a fresh beforeRenderRow
        // would restore the original order.
        Collections.reverse(groupColumns.get());
        list = RenderUtil.groupData(list, groupColumns.get());
        if (oConvertUtils.isNotEmpty(list) && oConvertUtils.isNotEmpty(dynamicColumns.get())) {
            String prefix = "";
            // Dynamic columns are processed last to first, and each pass adds one more "s_" to the
            // prefix ("s_", then "s_s_"), so every pass builds distinct key strings over the rows
            // the previous pass returned.
            Collections.reverse(dynamicColumns.get());
            for (String column : dynamicColumns.get()) {
                prefix += "s_";
                list = addSubtotals(list, column, prefix);
            }
        }
        return list;
    }

    /**
     * Copies the rows in order and, whenever a row's group key has not been seen before, first
     * emits a subtotal for the rows before it; the key covers key columns up to and including
     * column.
     */
    private List<Map<String, Object>> addSubtotals(List<Map<String, Object>> list, String column, String prefix) {
        // 用来存放分组后的数据
        List<Map<String, Object>> newList = new ArrayList<>();
        // sum指定的字段数每个字段的和值
        Map<String, Object> sumCache = new HashMap<>(5);
        Map<String, Object> lastMap = new HashMap<>(5);
        int index = 0;
        for (Map<String, Object> map : list) {
            // key 组合分组字段
            String key = "key" + prefix;
            List<String> keyColumns1 = new ArrayList<>();
            keyColumns1.addAll(dynamicColumns.get());
            Collections.reverse(keyColumns1);
            // 按照key的顺序循环字段
            for (String keyColumn : keyColumns.get()) {
                Object val = map.get(keyColumn);
                if (keyColumn.equals(column)) {
                    key += val + "^JCTS^";
                    break;
                }
                key += val + "^JCTS^";
            }
            // Keys are marked seen only at the end of the loop, so the first row of each new group
            // lands here and closes the previous group, then the sums restart at 0.
            if (index > 0 && oConvertUtils.isEmpty(sumCache.get(key))) {
                appendSubtotalRow(newList, lastMap, sumCache, column, labelColumn.get());
                // 重置cache
                if (oConvertUtils.isNotEmpty(sumColumns.get())) {
                    for (String sumColumn : sumColumns.get()) {
                        sumCache.put(sumColumn, new BigDecimal("0"));
                    }
                }
            }
            // 动态叠加sum数据的值
            if (oConvertUtils.isNotEmpty(sumColumns.get())) {
                // Sums use BigDecimal on the string form of each value, with missing or empty
                // values counted as 0; rows carrying is_total, i.e. subtotals from an earlier
                // pass, are skipped so they are not added twice.
                for (String sumColumn : sumColumns.get()) {
                    Object sumObj = sumCache.getOrDefault(sumColumn, 0);
                    Object rowSumObj = map.getOrDefault(sumColumn, 0);
                    Object isTotal = map.get("is_total");
                    if (oConvertUtils.isEmpty(sumObj)) {
                        sumObj = "0";
                    }
                    if (oConvertUtils.isEmpty(rowSumObj)) {
                        rowSumObj = "0";
                    }
                    if (oConvertUtils.isEmpty(isTotal)) {
                        sumCache.put(sumColumn, new BigDecimal(rowSumObj.toString()).add(new BigDecimal(sumObj.toString())));
                    }
                }
            }
            lastMap = map;
            newList.add(map);
            // The last row has no successor to trigger a boundary, so its group's subtotal is
            // appended here.
            if (index == list.size() - 1) {
                appendSubtotalRow(newList, lastMap, sumCache, column, labelColumn.get());
            }
            index++;
            sumCache.put(key, "true");
        }
        return newList;
    }

    /**
     * 添加小计行
     */
    private void appendSubtotalRow(List<Map<String, Object>> list, Map<String, Object> lastMap, Map<String, Object> sumMap, String column, String labelColumn) {
        // 添加合计行
        JSONObject subtotal = new JSONObject();
        subtotal.putAll(lastMap);
        subtotal.putAll(sumMap);
        Boolean flag = false;
        Boolean flag1 = false;
        for (String key : keyColumns.get()) {
            if (oConvertUtils.isNotEmpty(labelColumn)) {
                subtotal.put(labelColumn, "小计");
            } else {
                subtotal.put(labelColumn, "");
            }
            if (flag1) {
                subtotal.put(key, "");
                subtotal.put(labelColumn, "");
            }
            if (flag) {
                subtotal.put(key, "小计");
                subtotal.put(labelColumn, "");
                flag1 = true;
                flag = false;
            }
            if (key.equals(column)) {
                flag = true;
            }

        }
        subtotal.put("is_total", true);
        // Puts the closed group's own value back into column, in case the cached sums map
        // overwrote it.
        subtotal.put(column, lastMap.get(column));
        list.add(subtotal);
    }

    @Override
    public JSONObject afterRenderRow(RenderInfo renderInfo, JSONObject row, JSONObject dynamicRowObj, Integer dynamicRowEndIndex) {
        // Group cells with equal values are collapsed into merges once the rows are rendered.
        return collectGroupMerges(renderInfo, dynamicRowObj);
    }
}

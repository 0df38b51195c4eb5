/*
 * Renders report rows whose cells use group( expressions: it reads the grouping, in-group sorting,
 * subtotal and calculation settings from the template row, sorts the data set by them, inserts
 * subtotal rows after each group, and finally restyles and merges the subtotal title cells.
 * renderGroupRow must run first, because it fills the per-thread settings that extractList,
 * addSubtotalRows, appendSubtotalRow and the inherited subtotal calculation read afterwards.
 * Subtotal rows carry a group value followed by the ^JCTS^ marker and the total text, plus a
 * jeecg_total flag. mergeTotalCells later uses that marker to find those rows and strip everything
 * before the label.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.model.SubtotalField;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description: 表格分组渲染策略
 */
@Component("tableGroupRenderStrategy")
public class TableGroupRenderStrategy extends TableRenderStrategy {
    private static final Logger log = LoggerFactory.getLogger(TableGroupRenderStrategy.class);
    /**
     * Per-thread settings let one Spring-managed bean render several reports at once. Each value
     * is set in renderGroupRow and read later in the same thread, so a read before that call
     * returns null.
     */
    private final ThreadLocal<List<GroupColumn>> groupNames = new ThreadLocal<>();
    private final ThreadLocal<List<String>> subtotalGroupField = new ThreadLocal<>();
    private final ThreadLocal<List<SubtotalField>> subtotalFieldList = new ThreadLocal<>();

    public List<GroupColumn> getGroupNames() {
        return this.groupNames.get();
    }

    public void setGroupNames(List<GroupColumn> groupNames) {
        this.groupNames.set(groupNames);
    }

    /**
     * Columns for ordering rows inside a group; extractList appends them after the group columns
     * in the sort key list.
     */
    private final ThreadLocal<List<GroupColumn>> sortColumns = new ThreadLocal<>();

    public List<GroupColumn> getSortColumns() {
        return this.sortColumns.get();
    }

    public void setSortColumns(List<GroupColumn> sortColumns) {
        this.sortColumns.set(sortColumns);
    }

    public List<String> getSubtotalGroupField() {
        return subtotalGroupField.get();
    }

    public void setSubtotalGroupField(List<String> subtotalGroupField) {
        this.subtotalGroupField.set(subtotalGroupField);
    }

    public List<SubtotalField> getSubtotalFieldList() {
        return subtotalFieldList.get();
    }

    public void setSubtotalFieldList(List<SubtotalField> subtotalFieldList) {
        this.subtotalFieldList.set(subtotalFieldList);
    }


    /**
     * Passed unchanged to calculateSubtotal for every subtotal value that appendSubtotalRow
     * computes.
     */
    private final ThreadLocal<Map<String, String>> calculationRulesMap = new ThreadLocal<>();

    public void setCalculationRulesMap(Map<String,String> calculationRulesMap) {
        this.calculationRulesMap.set(calculationRulesMap);
    }

    public Map<String,String> getCalculationRulesMap() {
        return this.calculationRulesMap.get();
    }

    /**
     * Chosen for a row when the report JSON fails the RegexMatches check and
     * RenderUtil.containsKeywords accepts the row for group(, with dynamic( given as its second
     * keyword list.
     */
    @Override
    public boolean supports(RenderInfo renderInfo, JSONObject row) {
        return !RegexMatches.matches(renderInfo.getReport().getJsonStrJson()) && RenderUtil.containsKeywords(row, new String[]{"group("},
                new String[]{"dynamic("});
    }

    /**
     * Captures the grouping settings from the template row into the per-thread fields. It returns
     * the row with group( and every ) removed from matching cell texts, so group(${region})
     * becomes ${region}.
     */
    @Override
    public JSONObject renderGroupRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex) {
        JimuReport report = renderInfo.getReport();
        JSONArray styles = (report != null && report.getJsonStrJson() != null) ? report.getJsonStrJson().getJSONArray("styles") : null;
        setGroupNames(RenderUtil.getGroupColumns(currentRow, styles));
        final Object numberFieldList = OkConvertUtils.isNotEmpty(report) ? report.getDataList().get("numberFieldList") : null;
        getGroupNames().forEach(item -> {
            String sort = item.getSort();
            // A missing or default sort becomes asc, so each group column has an explicit
            // direction before sorting.
            if (OkConvertUtils.isEmpty(sort) || "default".equals(sort)) {
                item.setSort("asc");
            }
            // Group columns named in the report's numberFieldList get widget type number. The same
            // list is passed to getSortColumns for the in-group sort columns.
            if (OkConvertUtils.isNotEmpty(numberFieldList) && numberFieldList instanceof List) {
                List list = (List<String>) numberFieldList;
                boolean isNum = list.contains(item.getColumn());
                if (isNum) {
                    item.setWidgetType("number");
                }
            }
        });
        setSortColumns(RenderUtil.getSortColumns(currentRow, numberFieldList, styles));
        //分组字段处理
        setSubtotalGroupField(RenderUtil.getSubtotalGroupFields(currentRow));
        //分组汇总字段处理
        setSubtotalFieldList(RenderUtil.getSubtotalFields(currentRow));
        setCalculationRulesMap(RenderUtil.getCalculationRules(currentRow));
        return RenderUtil.replaceCellText(currentRow, (row, text) -> text.replace("group(", "").replace(")", ""), new String[]{"group("});
    }

    /**
     * Gives each statistics cell a column alias before the row is wrapped. A cell with subtotal
     * -1, a funcname other than -1 and text ${amount} with funcname sum becomes
     * ${amount!amount_sum}, the same field_function form that appendSubtotalRow uses for the keys
     * it writes into subtotal rows.
     */
    @Override
    public String wrapRowTemplate(String content, Integer rowKey, String dataSetKey, JSONObject currentRow, JSONObject lastRow) {
        // 统计列别名处理，增加表单字段默认列别名处理
        try {
            if (OkConvertUtils.isNotEmpty(currentRow)) {
                JSONObject cells = currentRow.getJSONObject("cells");
                if (OkConvertUtils.isNotEmpty(cells)) {
                    cells.forEach((k, v) -> {
                        if (v instanceof JSONObject) {
                            JSONObject cell = (JSONObject) v;
                            String subtotal = cell.getString("subtotal");
                            String funcname = cell.getString("funcname");
                            String text = cell.getString("text");
                            // funcname 有值且非"-1"，表示使用了统计函数
                            if ("-1".equals(subtotal) && OkConvertUtils.isNotEmpty(funcname) && !"-1".equals(funcname) && OkConvertUtils.isNotEmpty(text)) {
                                // 如果已经有别名，则跳过
                                if (!text.contains("!")) {
                                    String var = text.trim();
                                    // Only a whole ${...} expression is rewritten, after trimming;
                                    // text with anything around the braces is left as is.
                                    if (var.startsWith("${") && var.endsWith("}")) {
                                         var = var.substring(2, var.length() - 1);
                                         String alias = var + "_" + funcname;
                                         String newText = "${" + var + "!" + alias + "}";
                                         cell.put("text", newText);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // A failure only logs a warning, so the row is still wrapped with whatever cells were
            // rewritten before the error.
            log.warn("[TableGroupRenderStrategy.getTemplate] 统计列别名处理失败: {}", e.getMessage());
        }
        // The incoming content is replaced by the serialized currentRow, so the alias edits made
        // above reach the template.
        content = currentRow.toString();
        return super.wrapRowTemplate(content, rowKey, dataSetKey, currentRow, lastRow);
    }


    /**
     * Sorts the data set by group and in-group columns, then inserts subtotal rows with one pass
     * per subtotal group field, each pass taking the previous pass's output.
     */
    @Override
    public Object extractList(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        List data = reportDbInfo.getList();
        // 按分组列及组内排序列排序
        Collections.reverse(getGroupNames());
        // The reverse just above changes the per-thread list itself, so addSubtotalRows and
        // appendSubtotalRow also walk the group columns in reversed order, and another call in the
        // same thread flips it back.
        List sortKeys = new ArrayList(getGroupNames());
        List<GroupColumn> withinGroupSort = this.getSortColumns();
        if (OkConvertUtils.isNotEmpty(withinGroupSort)) {
            sortKeys.addAll(withinGroupSort);
        }
        List<Map<String, Object>> resultList = RenderUtil.sortByColumns(data, sortKeys);
        if (OkConvertUtils.isNotEmpty(resultList) && OkConvertUtils.isNotEmpty(this.getSubtotalGroupField())) {
            // 逐个分组字段插入合计行
            Collections.reverse(this.getSubtotalGroupField());
            // The subtotal field list is also reversed in place just above, so the fields are
            // processed in that reversed order.
            for (String s: this.getSubtotalGroupField()) {
                resultList = addSubtotalRows(resultList, s);
            }
        }
        return resultList;
    }

    /**
     * Walks rows that must already be sorted, so that equal group keys are adjacent. It inserts a
     * subtotal row whenever an unseen key appears and after the last row. With one group column
     * region and rows East, East, West: row 2 brings the unseen West key, so the East subtotal
     * (from rows 0 and 1) goes before it, and the West subtotal (from row 2) ends the list. A key
     * that reappears after other keys gets no new subtotal.
     */
    private List<Map<String, Object>> addSubtotalRows(List<Map<String, Object>> resultList, String subtotalGroupField) {
        List<Map<String, Object>> newData = new ArrayList<>();
        // Holds each group key seen so far mapped to true, plus the subtotal values
        // appendSubtotalRow stores in it; all of these entries are copied into every subtotal row.
        Map<String, Object> keyMap = new HashMap<>(5);
        //用于求合计的前一组数据
        Map<String, Object> lastObj = new HashMap<>(5);
        int i = 0;
        // Data rows of the current group that feed the subtotal calculation; it is emptied after
        // each subtotal row is written.
        List<Map<String, Object>> totalList = new ArrayList<>();
        for (Map<String, Object> datum : resultList) {
            JSONObject addMap = new JSONObject();
            // The key joins the group values in list order, up to and including
            // subtotalGroupField, each followed by ^JCTS^. With groups [region, city] and field
            // region, a row with region=East gives "keyEast^JCTS^".
            String key = "key";
            for (GroupColumn groupColumn: this.getGroupNames()) {
                String groupName = groupColumn.getNoSuffixColumn();
                Object subtotalGroupValue = datum.get(groupName);
                key = key + subtotalGroupValue + "^JCTS^";
                addMap.put(groupName, subtotalGroupValue);
                if (groupName.equals(subtotalGroupField)) {
                    break;
                }
            }
            // Index 0 never triggers a subtotal, since no earlier group exists to close.
            Object check = keyMap.get(key);
            //如果出现分组改变则增加合计数据
            if (i > 0 && OkConvertUtils.isEmpty(check)) {
                appendSubtotalRow(newData, lastObj, keyMap, subtotalGroupField, totalList);
                // The clear runs once per subtotal field, but a single clear already empties the
                // list, so the next group starts with no rows.
                if (OkConvertUtils.isNotEmpty(this.getSubtotalFieldList())) {
                    for (SubtotalField s : this.getSubtotalFieldList()) {
                        //当前分组计算完成后，把这个存储的数据从totalList中移除
                        totalList.clear();
                    }
                }
            }
            // Rows flagged jeecg_total by an earlier pass stay in the output but are left out of
            // totalList, so each subtotal is computed from data rows only, not from earlier
            // subtotals.
            if (OkConvertUtils.isNotEmpty(this.getSubtotalFieldList())) {
                Object tag = datum.get("jeecg_total");
                if (OkConvertUtils.isEmpty(tag)) {
                    totalList.add(datum);
                }
            }
            // Keeps this row's group values, so a subtotal written at the next key change is
            // labeled with the group that just ended.
            lastObj = addMap;
            newData.add(datum);
            //最后要多增加一行合计数据
            if (i == resultList.size()-1) {
                // The final group has no following key change, so its subtotal is appended here,
                // right after the last row.
                appendSubtotalRow(newData, lastObj, keyMap, subtotalGroupField, totalList);
            }
            i++;
            // The key is recorded only after the checks above, so the first row of each group
            // still finds it unseen.
            keyMap.put(key, true);
        }
        return newData;
    }

    /**
     * Builds a subtotal row from the ended group's values. It computes each subtotal field over
     * testList with the inherited calculateSubtotal, stores each result under fieldName_funcName,
     * and flags the row with jeecg_total so later passes leave it out of their totals.
     */
    private void appendSubtotalRow(List<Map<String, Object>> newData, Map<String, Object> lastObj, Map<String, Object> keyMap, String subtotalGroupField, List<Map<String, Object>> testList) {
        if (OkConvertUtils.isNotEmpty(this.getSubtotalFieldList())) {
            for (SubtotalField s : this.getSubtotalFieldList()) {
                Object value = calculateSubtotal(this.getSubtotalFieldList(), testList, s, "", this.getCalculationRulesMap());
                keyMap.put(s.getFieldName()+ "_" + s.getFuncName(), value);
            }
        }
        JSONObject addMap = new JSONObject();
        addMap.putAll(lastObj);
        // Because keyMap also holds the seen group keys mapped to true, those entries land in the
        // subtotal row too; values from an earlier group are overwritten per field.
        addMap.putAll(keyMap);
        Boolean tag = false;
        // Only the column equal to subtotalGroupField gets the label, since tag is reset right
        // after use. With value East and no total text, that column becomes East^JCTS^合计.
        for (GroupColumn groupColumn : this.getGroupNames()) {
            String groupName = groupColumn.getNoSuffixColumn();
            if (groupName.equals(subtotalGroupField)) {
                tag = true;
            }
            if (tag) {
                addMap.put(groupName, lastObj.get(subtotalGroupField) + "^JCTS^" + OkConvertUtils.getString(groupColumn.getTotalText(), "合计"));
                tag = false;
            }
        }
        addMap.put("jeecg_total", true);
        newData.add(addMap);
    }

    /**
     * Runs the inherited mergeCells on the dynamic rows, then turns the subtotal marker cells into
     * labeled, styled and merged total cells.
     */
    @Override
    public JSONObject finishRows(RenderInfo renderInfo, JSONObject row, JSONObject dynamicRowObj, Integer dynamicRowEndIndex) {
        JSONObject jsonObject = mergeCells( renderInfo, dynamicRowObj);
        return mergeTotalCells(jsonObject);
    }

    /**
     * Each value of jsonObject is treated as a row container whose JSONObject entries are cell
     * maps. A cell map with any text containing ^JCTS^ counts as a total row.
     */
    private static JSONObject mergeTotalCells(JSONObject jsonObject) {
        jsonObject.values().stream()
                .map(o -> (JSONObject)o)
                .forEach(rowObject -> {
                    rowObject.forEach((rKey, cellsObj) -> {
                        // 单元格集合
                        if (cellsObj instanceof JSONObject) {
                            JSONObject cellsObject =  (JSONObject)cellsObj;
                            final JSONObject[] rowTotalCell = {null};
                            boolean isTotalRow = cellsObject.values()
                                    .stream()
                                    .filter(o -> o instanceof JSONObject)
                                    .map(o -> (JSONObject)o)
                                    .anyMatch(c ->{
                                        String t = c.getString("text");
                                        return OkConvertUtils.isNotEmpty(t) && t.contains("^JCTS^");
                                    });
                            // When several marker cells carry totalStyle, the last one visited
                            // wins, and that style is then applied to every cell of the row.
                            final Object[] rowStyle = {null};
                            // 合计样式获取
                            if (isTotalRow) {
                                cellsObject.values()
                                        .stream()
                                        .filter(o -> o instanceof JSONObject)
                                        .map(o -> (JSONObject)o)
                                        .forEach(c -> {
                                            String t = c.getString("text");
                                            if (OkConvertUtils.isNotEmpty(t) && t.contains("^JCTS^") && c.containsKey("totalStyle")) {
                                                rowStyle[0] = c.get("totalStyle");
                                            }
                                        });
                            }
                            cellsObject.forEach((cKey, cellObj)->{
                                JSONObject cell = (JSONObject) cellObj;
                                if (OkConvertUtils.isNotEmpty(cell)) {
                                    // 设置合计行样式
                                    if (isTotalRow && rowStyle[0] != null) {
                                        cell.put("style", rowStyle[0]);
                                    }
                                    String text = cell.getString("text");
                                    if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                                        if (text.contains("^JCTS^")) {
                                            // Everything up to and including the marker is
                                            // dropped, so East^JCTS^合计 shows as 合计. The cell then
                                            // becomes the anchor for merging the blank cells after
                                            // it.
                                            cell.put("text", text.substring(text.indexOf("^JCTS^") + "^JCTS^".length()));
                                            cell.put("isTotalTitle", true);
                                            rowTotalCell[0] = cell;
                                        } else {
                                            // A cell with other visible text ends the run, so
                                            // later blank cells are not merged into the title.
                                            if (null != rowTotalCell[0]) {
                                                rowTotalCell[0] = null;
                                            }
                                        }
                                    } else {
                                        // 按分组合计处理
                                        Object aggregate = cell.getString("aggregate");
                                        boolean cellGroup = (OkConvertUtils.isNotEmpty(aggregate) && "group".equals(aggregate.toString()));
                                        //如果是空格，并且为分组单元格则进行合并
                                        if (cellGroup && null != rowTotalCell[0]) {
                                            // Each blank group cell after the title grows the
                                            // second merge number by one. With no merge yet this
                                            // gives [0, 1], and two such cells give [0, 2]; an
                                            // existing merge array is extended the same way.
                                            JSONArray array = rowTotalCell[0].getJSONArray("merge");
                                            if (OkConvertUtils.isEmpty(array)) {
                                                Integer[] merge = {0, 1};
                                                rowTotalCell[0].put("merge", merge);
                                            } else {
                                                Integer[] mergeArray = array.toJavaObject(Integer[].class);
                                                mergeArray[1] += 1;
                                                rowTotalCell[0].put("merge", mergeArray);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    });
        });
        return jsonObject;
    }
}

/*
 * Renders report templates whose cells use group(...), with data rows sorted by group and a
 * subtotal row after each group. render collects the group columns (empty or "default" sort
 * becomes asc, numeric columns are tagged), the subtotal group fields, the subtotal fields and the
 * calculation rules into per-thread state, and strips the group( wrapper from cell text.
 * getListData reads that state to sort the rows and insert subtotal rows, so render must run first
 * on the same thread. renderMerges runs the inherited merge, then turns "value^JCTS^title" cells
 * into total titles and widens their merge over the empty group cells that follow.
 */
package org.jeecg.modules.jmreport.desreport.render.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.bean.FuncField;
import org.jeecg.modules.jmreport.desreport.render.bean.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.springframework.stereotype.Component;

/**
 * 分组渲染
 * 1.列表数据按分组字段排序，并在每个小计分组的末尾插入一行小计
 * 2.合并时把小计行的合计标题所在单元格的合并区域进行扩张
 */
@Component("tableGroupRenderStrategy")
@Slf4j
public class TableGroupRenderStrategy extends TableRenderStrategy {
    /**
     * 在列表函数渲染中 进行存值
     */
    private final ThreadLocal<List<GroupColumn>> groupNames = new ThreadLocal<>();

    public List<GroupColumn> getGroupNames() {
        return groupNames.get();
    }

    public void setGroupNames(List<GroupColumn> groupNames) {
        this.groupNames.set(groupNames);
    }

    /**
     * Group columns at which subtotal rows are inserted; set by render and reversed in place by
     * getListData.
     */
    private final ThreadLocal<List<String>> subtotalGroupField = new ThreadLocal<>();


    public List<String> getSubtotalGroupField() {
        return subtotalGroupField.get();
    }

    public void setSubtotalGroupField(List<String> subtotalGroupField) {
        this.subtotalGroupField.set(subtotalGroupField);
    }

    /**
     * Fields totalled in each subtotal row; when this is empty no rows are collected and subtotal
     * rows carry no totals.
     */
    private final ThreadLocal<List<FuncField>> subtotalFieldList = new ThreadLocal<>();

    public List<FuncField> getSubtotalFieldList() {
        return subtotalFieldList.get();
    }

    public void setSubtotalFieldList(List<FuncField> subtotalFieldList) {
        this.subtotalFieldList.set(subtotalFieldList);
    }

    /**
     * Per-field calculation rules, passed unchanged to calculateFieldValue when a subtotal is
     * computed.
     */
    private final ThreadLocal<Map<String, String>> calculationRulesMap = new ThreadLocal<>();

    public void setCalculationRulesMap(Map<String, String> calculationRulesMap) {
        this.calculationRulesMap.set(calculationRulesMap);
    }

    public Map<String, String> getCalculationRulesMap() {
        return calculationRulesMap.get();
    }

    @Override
    public boolean canRender(RenderInfo info, JSONObject ds) {
        // Chosen only when RegexMatches does not exclude the report JSON and RenderUtil's function
        // check on the cells passes for group(, with dynamic( given as the second function list.
        return !RegexMatches.isExcludedReport(info.getReport().getJsonStrJson())
                && RenderUtil.containsFunctions(ds, new String[]{"group("}, new String[]{"dynamic("});
    }
    @Override
    public JSONObject render(RenderInfo info, JSONObject json, JSONObject ds, Integer dsSize) {
        setGroupNames(RenderUtil.getGroupColumns(ds));
        JimuReport jimuReport = info.getReport();
        Object numberFieldList = null;
        // With no report, numberFieldList stays null and no group column is tagged as numeric.
        if (OkConvertUtils.isNotEmpty(jimuReport)) {
            numberFieldList = jimuReport.getDataList().get("numberFieldList");
        }
        // Copied into an effectively final variable so the forEach lambda can read it.
        Object finalNumberFieldList = numberFieldList;
        getGroupNames().forEach(group -> {
            String sort = group.getSort();
            if (OkConvertUtils.isEmpty(sort) || "default".equals(sort)) {
                group.setSort("asc");
            }
            //数值字段的分组列标记为数值类型
            if (OkConvertUtils.isNotEmpty(finalNumberFieldList) && finalNumberFieldList instanceof List) {
                List numberFieldList1 = (List)finalNumberFieldList;
                if (numberFieldList1.contains(group.getColumn())) {
                    group.setWidgetType("number");
                }
            }
        });
        setSubtotalGroupField(RenderUtil.getSubtotalGroupFields(ds));
        setSubtotalFieldList(RenderUtil.getSubtotalFields(ds));
        setCalculationRulesMap(RenderUtil.getCalculationRules(ds));
        // Cell text such as "group(ds.name)" becomes "ds.name"; every ")" in the path is removed,
        // not just the closing one.
        return RenderUtil.replaceCellText(ds, (array, path) -> path.replace("group(", "").replace(")", ""), new String[]{"group("});
    }

    @Override
    public Object getListData(RenderInfo info, ReportDbInfo report) {
        List<Map<String,Object>> list = report.getList();
        // Reverses the shared group list in place, so both sortByGroups and the key loop in
        // addGroupSubtotal see the reversed order.
        Collections.reverse(getGroupNames());
        list = RenderUtil.sortByGroups(list, getGroupNames());
        if (OkConvertUtils.isNotEmpty(list) && OkConvertUtils.isNotEmpty(getSubtotalGroupField())) {
            // Each pass runs over the previous pass's output, so rows inserted earlier (marked
            // jeecg_total) are in the list but are kept out of later totals.
            Collections.reverse(getSubtotalGroupField());
            for (String subtotalGroupF : getSubtotalGroupField()) {
                list = addGroupSubtotal(list, subtotalGroupF);
            }
        }
        return list;
    }

    /**
     * 按指定的小计分组字段，在每个分组的末尾插入一行小计
     */
    private List<Map<String,Object>> addGroupSubtotal(List<Map<String,Object>> list,
                                                      String subtotalGroupField) {
        // Relies on the rows being sorted so that rows with the same group key are next to each
        // other. For example, keys k1, k1, k2 give r1, r2, subtotal(r1,r2), r3, subtotal(r3). An
        // empty list returns an empty list.
        List<Map<String,Object>> newList = new ArrayList<>();
        //已出现过的分组键
        Map<String,Object> beginStartMap = new HashMap<>(5);
        //上一行的分组字段值
        Map<String,Object> endStartMap = new HashMap<>(5);
        //当前行序号
        int startRow = 0;
        //当前分组内参与小计的数据行
        List<Map<String,Object>> groupSubtotalList = new ArrayList<>();
        for (Map<String,Object> map : list) {
            JSONObject beginJsonObject = new JSONObject();
            // The key joins the group column values up to and including the subtotal column, each
            // followed by ^JCTS^. For example, a=1, b=2 with subtotal column b gives
            // "key1^JCTS^2^JCTS^". A null value adds "null". If the subtotal column is not a group
            // column, all columns are used.
            String beginGroupKey = "key";
            for (GroupColumn group : getGroupNames()) {
                String col = group.getNoSuffixColumn();
                Object beginGroup = map.get(col);
                beginGroupKey += beginGroup + "^JCTS^";
                beginJsonObject.put(col, beginGroup);
                if (col.equals(subtotalGroupField)) {
                    break;
                }
            }
            // A key not seen before, on any row after the first, means the previous group has
            // ended, so its subtotal is written from the previous row's group values before the
            // current row is added.
            Object o = beginStartMap.get(beginGroupKey);
            if (startRow > 0 && OkConvertUtils.isEmpty(o)) {
                addSubtotalRow(newList, endStartMap, beginStartMap, subtotalGroupField, groupSubtotalList);
                // The collected rows are cleared so the next group's totals start empty.
                if (OkConvertUtils.isNotEmpty(getSubtotalFieldList())) {
                    for (FuncField f: getSubtotalFieldList()) {
                        groupSubtotalList.clear();
                    }
                }
            }
            // Rows that already have jeecg_total are earlier subtotal rows and are not counted
            // again.
            if (OkConvertUtils.isNotEmpty(getSubtotalFieldList())
                    && OkConvertUtils.isEmpty(map.get("jeecg_total"))) {
                groupSubtotalList.add(map);
            }
            endStartMap = beginJsonObject;
            //把条目加入原来的列表中
            newList.add(map);
            // The last row closes the final group, since no later key change will trigger it.
            if (startRow == list.size() - 1) {
                addSubtotalRow(newList, endStartMap, beginStartMap, subtotalGroupField, groupSubtotalList);
            }
            startRow++;
            // Marked only after the check above, so the current row's key is still unseen when it
            // is first tested.
            beginStartMap.put(beginGroupKey, true);
        }
        return newList;
    }

    /**
     * 往列表中添加一行小计
     */
    private void addSubtotalRow(List<Map<String,Object>> newNumberList,
                                       Map<String,Object> groupMap1,
                                       Map<String,Object> startGroupMap,
                                       String groupFied,
                                       List<Map<String,Object>> groupSubtotalList) {
        // Totals are written into the caller's seen-keys map, so they stay in it and are
        // overwritten by the next group's values for the same fields.
        if (OkConvertUtils.isNotEmpty(getSubtotalFieldList())) {
            for (FuncField f: getSubtotalFieldList()) {
                Object total = calculateFieldValue(getSubtotalFieldList(), groupSubtotalList, f, "", getCalculationRulesMap());
                startGroupMap.put(f.getFieldName(), total);
            }
        }
        // putAll order matters: totals and the seen-key entries overwrite any previous-row value
        // with the same name.
        JSONObject addMap = new JSONObject();
        //上一行的分组字段值
        addMap.putAll(groupMap1);
        //已出现的分组键及小计值
        addMap.putAll(startGroupMap);

        Boolean isAdd = false;

        // isAdd is set and reset in the same iteration, so only the subtotal column gets the
        // title. For example, value Beijing with no totalText gives "Beijing^JCTS^合计".
        for (GroupColumn group : getGroupNames()) {
            String col = group.getNoSuffixColumn();
            //在小计分组字段所在列写入合计标题
            if (col.equals(groupFied)) {
                isAdd = true;
            }
            if (isAdd) {
                addMap.put(col, groupMap1.get(groupFied)+ "^JCTS^" + OkConvertUtils.getString(group.getTotalText(), "合计"));
                isAdd = false;
            }
        }
        // Marks the row as a subtotal so later passes of addGroupSubtotal skip it when summing.
        addMap.put("jeecg_total", Boolean.valueOf(true));
        newNumberList.add(addMap);
    }


  /**
   * 合并时去掉单元格文本中 ^JCTS^ 之前的部分，标记为合计标题，
   * 并在其后遇到分组列时扩展该合计标题单元格的合并区域
   */
    @Override
    public JSONObject renderMerges(RenderInfo info, JSONObject json, JSONObject ds, Integer dsSize) {
        return mergeGroupCells(mergeCells(info, ds));
    }


    /**
     * Walks every JSONObject entry of each value of ds, in iteration order, and changes the cell
     * objects in place.
     */
    private static JSONObject mergeGroupCells(JSONObject ds) {
        ds.values().stream().map((s) -> (JSONObject) s).forEach((ss) -> {
            ss.forEach((s,v) -> {
                if (v instanceof JSONObject) {
                        JSONObject json = (JSONObject)v;
                        // A one-element array so the lambda can replace the current total title
                        // cell.
                        final JSONObject[] aggMergeObject = {null};//当钱的含有合计的分组mergeobject
                        json.forEach((key,vvv) -> {
                            JSONObject cellJsonObject=(JSONObject)vvv;
                            if (OkConvertUtils.isNotEmpty(cellJsonObject)) {
                                String text = cellJsonObject.getString("text");
                                // A blank cell whose aggregate is "group" extends the current
                                // title's merge: no merge becomes [0,1], and [0,1] becomes [0,2].
                                if (OkConvertUtils.isEmpty(text) || OkConvertUtils.isEmpty(text.trim())) {
                                    String aggregate = cellJsonObject.getString("aggregate");
                                    Boolean isRemoveMerge = (OkConvertUtils.isNotEmpty(aggregate) && "group".equals(aggregate.toString()));
                                    if (isRemoveMerge) {//遇到分组列
                                        if (null != aggMergeObject[0]) {//判断条目中是 是否存在 ^JCTS^
                                            //扩展合计标题单元格的合并区域
                                            JSONArray mergeArray = aggMergeObject[0].getJSONArray("merge");

                                            if (OkConvertUtils.isEmpty(mergeArray)) {
                                                Integer[] mergeNew ={0, 1};
                                                aggMergeObject[0].put("merge", mergeNew);
                                            } else {
                                                Integer[] mergeNew = mergeArray.toJavaObject(Integer[].class);
                                                mergeNew[1] = mergeNew[1] + 1;
                                                aggMergeObject[0].put("merge", mergeNew);
                                            }
                                        }
                                    }
                                } else if (text.contains("^JCTS^")) {
                                    // Keeps only the text after the marker, for example
                                    // "Beijing^JCTS^合计" becomes "合计", and makes this cell the one
                                    // later blank group cells extend.
                                    text = text.substring(text.indexOf("^JCTS^") +"^JCTS^".length());
                                    cellJsonObject.put("text", text);
                                    cellJsonObject.put("isTotalTitle", Boolean.TRUE);
                                    aggMergeObject[0] = cellJsonObject;
                                } else {
                                    // Any other non-blank text stops the extension, so later blank
                                    // group cells are left as they are.
                                    if (null != aggMergeObject[0]) {
                                        aggMergeObject[0] = null;
                                    }
                                }
                            }
                        });
                    };

            });
        });
        return ds;
    }

}

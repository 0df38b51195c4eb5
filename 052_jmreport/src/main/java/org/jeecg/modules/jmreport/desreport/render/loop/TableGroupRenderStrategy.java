/*
 * Renders report table rows whose cells carry a group( marker. handleRow reads group columns,
 * subtotal settings and calculation rules from the template row and strips the marker. loadData
 * then sorts the data set by those columns and splices a subtotal row after each group.
 * handleDynamicRow turns those subtotal rows into title cells merged across the following blank
 * group columns. The settings live in ThreadLocal fields, so handleRow must run on the same thread
 * before loadData, which reads them and reorders them in place.
 */
package org.jeecg.modules.jmreport.desreport.render.loop;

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
import org.jeecg.modules.jmreport.desreport.render.vo.FuncField;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 分组表格策略（带分组汇总功能）
 */
@Component(value="tableGroupRenderStrategy")
public class TableGroupRenderStrategy extends TableRenderStrategy {
    private final static Logger logger = LoggerFactory.getLogger(TableGroupRenderStrategy.class);

    /**
     * 分组字段信息（表主信息）
     */
    private final ThreadLocal<List<GroupColumn>> groupNames = new ThreadLocal<>();
    /**
     * 小计分组字段
     */
    private final ThreadLocal<List<String>> subtotalGroupField = new ThreadLocal<>();
    /**
     * 小计字段集合
     */
    private final ThreadLocal<List<FuncField>> subtotalFieldList = new ThreadLocal<>();

    public List<GroupColumn> getGroupNames() {
        return this.groupNames.get();
    }

    /**
     * handleRow stores the parsed group columns here, and loadData reverses this same list in
     * place, so afterwards it holds the columns in reverse template order.
     */
    public void setGroupNames(List<GroupColumn> groupNames) {
        this.groupNames.set(groupNames);
    }

    public List<String> getSubtotalGroupField() {
        return this.subtotalGroupField.get();
    }

    /**
     * loadData also reverses this list in place before making one subtotal pass per entry.
     */
    public void setSubtotalGroupField(List<String> subtotalGroupField) {
        this.subtotalGroupField.set(subtotalGroupField);
    }

    public List<FuncField> getSubtotalFieldList() {
        return this.subtotalFieldList.get();
    }

    public void setSubtotalFieldList(List<FuncField> subtotalFieldList) {
        this.subtotalFieldList.set(subtotalFieldList);
    }

    /**
     * 计算规则
     */
    private final ThreadLocal<Map<String, String>> calculationRulesMap = new ThreadLocal<>();
    /**
     * The map set here is handed to calculateSubtotal for every subtotal value.
     */
    public void setCalculationRulesMap(Map<String, String> calculationRulesMap) {
        this.calculationRulesMap.set(calculationRulesMap);
    }
    public Map<String, String> getCalculationRulesMap() {
        return this.calculationRulesMap.get();
    }

    /**
     * 判断是否适用此策略
     *
     * @param renderInfo 渲染信息
     * @param row        当前行
     * @return 是否符合策略
     */
    @Override
    public boolean accepts(RenderInfo renderInfo, JSONObject row) {
        // 检查是否包含分组标记 判断是否有分组字段
        return !RegexMatches.hasPyGroupEngine(renderInfo.getReport().getJsonStrJson()) && RenderUtil.hasIncludeAndExclude(row, new String[]{"group("}, new String[]{"dynamic("});
    }

    /**
     * 渲染分组表格行
     */
    @Override
    public JSONObject handleRow(RenderInfo renderInfo,
                                JSONObject rows, JSONObject currentRow, Integer rowIndex) {

        // 获取分组字段配置
        this.setGroupNames(RenderUtil.parseGroupColumns(currentRow));
        JimuReport report = renderInfo.getReport();
        Object numberFieldList = null;
        // Without a report, numberFieldList stays null and no group column gets widgetType
        // "number".
        if(OkConvertUtils.isNotEmpty(report)){
            Map<String, Object> dataList = report.getDataList();
            numberFieldList = dataList.get("numberFieldList");
        }
        Object finalNumberFieldList = numberFieldList;
        getGroupNames().forEach(item->{
            String sort = item.getSort();
            if(OkConvertUtils.isEmpty(sort) || "default".equals(sort)){
                // 默认为升序
                item.setSort("asc");
            }
            // numberFieldList is used only when it is a List; any other type is ignored.
            if(OkConvertUtils.isNotEmpty(finalNumberFieldList) && finalNumberFieldList instanceof List){
                List<String> numberTypeList = (List<String>) finalNumberFieldList;
                // 判断如果是数字类型则指定当前排序为数字类型
                boolean isNum = numberTypeList.contains(item.getColumn());
                if(isNum){
                    item.setWidgetType("number");
                }
            }
        });
        // 拿到小计字段
        this.setSubtotalGroupField(RenderUtil.getSubtotalGroupFields(currentRow));
        // The function fields are built with the report styles, and a non-empty result makes
        // loadData gather rows and compute subtotal values.
        this.setSubtotalFieldList(RenderUtil.buildFuncFields(currentRow, RenderUtil.getStyles(renderInfo)));
        // 获取计算规则
        this.setCalculationRulesMap(RenderUtil.getCalculationRules(currentRow));

        // 清理分组标记
        return RenderUtil.replaceTaggedCells(
                currentRow,
                (cellJSONObject, text) -> text.replace("group(", "").replace(")", ""),
                "group("
        );
    }

    /**
     * 获取模板
     */
    @Override
    public String formatValue(String content, Integer rowKey, String dataSetKey, JSONObject currentRow, JSONObject lastRow) {
        // An exception in the alias pass is logged at warn level, and rendering goes on with the
        // row as far as it was changed.
        try{
            // 分组统计列：为统计字段追加 字段名_函数名 形式的别名
            if(OkConvertUtils.isNotEmpty(currentRow)){
                JSONObject cells = currentRow.getJSONObject("cells");
                if(OkConvertUtils.isNotEmpty(cells)){
                    cells.forEach((k, v) -> {
                        if(v instanceof JSONObject){
                            JSONObject cell = (JSONObject) v;
                            String subtotal = cell.getString("subtotal");
                            String funcname = cell.getString("funcname");
                            String text = cell.getString("text");
                            // Only cells with subtotal "-1", a function other than "-1" and text
                            // without "!" qualify. For example, "${ds.amount}" with funcname "sum"
                            // becomes "${ds.amount!ds.amount_sum}", while text not wrapped in
                            // ${...} is left alone.
                            if("-1".equals(subtotal) && OkConvertUtils.isNotEmpty(funcname) && !"-1".equals(funcname)
                                    && OkConvertUtils.isNotEmpty(text) && !text.contains("!")){
                                String var = text.trim();
                                if(var.startsWith("${") && var.endsWith("}")){
                                    var = var.substring(2, var.length()-1);
                                    String alias = var + "_"+funcname;
                                    String newText = "${"+var+"!"+alias+"}";
                                    cell.put("text", newText);
                                }
                                return;
                            }
                        }
                    });
                }
            }
        }catch(Exception e1){
            logger.warn("[TableGroupRenderStrategy.getTemplate] 统计列别名处理失败: {}", e1.getMessage());
        }
        // 修改内容
        content = currentRow.toString();
        // The content passed in is replaced by the serialized current row, so the parent formats
        // the rewritten cells rather than the text it was given.
        return super.formatValue(content, rowKey, dataSetKey, currentRow, lastRow);
    }

    /**
     * 获取数据集
     */
    @Override
    public Object loadData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        // The group and subtotal lists read below must already have been set by handleRow on this
        // thread.
        List<Map<String, Object>> data = reportDbInfo.getList();
        // 按照分组逆序排序,即排在最后的分组最优先被排序
        Collections.reverse(getGroupNames());
        List<Map<String, Object>> resultList = RenderUtil.sortByColumns(data, getGroupNames());
        // Subtotals are added only when sorting yields rows and subtotal fields are set. Each
        // field, in reversed order, runs a full pass over the previous pass's output, so earlier
        // subtotal rows take part in later passes.
        if (OkConvertUtils.isNotEmpty(resultList) && OkConvertUtils.isNotEmpty(getSubtotalGroupField())) {
            Collections.reverse(getSubtotalGroupField());
            for (String s : getSubtotalGroupField()) {
                resultList = addSubtotalRows(resultList, s);
            }
        }
        return resultList;
    }

    /**
     * Builds a key for each row from its group values, taking group columns in the list's current
     * order up to and including the subtotal field. A key not seen before inserts a subtotal row
     * for the rows gathered so far ahead of the current row, and one more follows the last row.
     * For example, keys A, A, B give A1, A2, subtotal, B1, subtotal. Seen keys are never removed,
     * so a key that returns after another group starts no new group.
     */
    private List<Map<String, Object>> addSubtotalRows(List<Map<String, Object>> resultList, String subtotalGroupField) {
        List<Map<String, Object>> newData = new ArrayList<>();
        // keyMap holds the seen-key markers and, after each subtotal, the computed
        // fieldName_funcName values, and both are copied into every subtotal row.
        Map<String, Object> keyMap = new HashMap<>(5);
        Map<String, Object> lastObj = new HashMap<>(5);
        int i = 0;
        List<Map<String, Object>> totalList = new ArrayList<>();
        for (Map<String, Object> datum : resultList) {
            JSONObject addMap = new JSONObject();
            String key = "key";
            for (GroupColumn groupColumn : getGroupNames()) {
                String groupName = groupColumn.getNoSuffixColumn();
                Object subtotalGroupValue = datum.get(groupName);
                key += subtotalGroupValue;
                addMap.put(groupName, subtotalGroupValue);
                if (groupName.equals(subtotalGroupField)) {
                    break;
                }
            }
            Object check = keyMap.get(key);
            // 分组值变化时，先插入上一组的小计行
            if (i > 0 && OkConvertUtils.isEmpty(check)) {
                // totalList still holds only the previous group's rows here, because the current
                // row is added further down.
                appendSubtotalRow(newData, lastObj, keyMap, subtotalGroupField, totalList);
                // The gathered rows are cleared after each subtotal, so the next group starts
                // empty.
                if (OkConvertUtils.isNotEmpty(getSubtotalFieldList())) {
                    for (FuncField s : getSubtotalFieldList()) {
                        totalList.clear();
                    }
                }
            }
            if (OkConvertUtils.isNotEmpty(getSubtotalFieldList())) {
                // Rows flagged jeecg_total by an earlier pass stay in the output but are left out
                // of the rows being totalled.
                Object tag = datum.get("jeecg_total");
                if (OkConvertUtils.isEmpty(tag)) {
                    totalList.add(datum);
                }
            }
            lastObj = addMap;
            newData.add(datum);

            // The last row closes its group here, because no later key change will do it.
            if (i == resultList.size() - 1) {
                appendSubtotalRow(newData, lastObj, keyMap, subtotalGroupField, totalList);
            }
            i++;
            keyMap.put(key, true);
        }
        return newData;
    }

    /**
     * Computes each subtotal function over testList and stores the result in keyMap under
     * fieldName_funcName. It then builds the row from the last group values plus keyMap. The
     * column matching the subtotal field gets "<group value>^JCTS^<total text>", falling back to
     * "合计", so group value Beijing gives "Beijing^JCTS^合计". mergeGroupCells later keeps only the
     * part after the marker. The row is flagged jeecg_total and appended.
     */
    private void appendSubtotalRow(List<Map<String, Object>> newData,
                                   Map<String, Object> lastObj,
                                   Map<String, Object> keyMap,
                                   String subtotalGroupField,
                                   List<Map<String, Object>> testList
    ) {

        if (OkConvertUtils.isNotEmpty(getSubtotalFieldList())) {
            for (FuncField s : getSubtotalFieldList()) {
                // 计算合计
                Object value = this.calculateSubtotal(getSubtotalFieldList(), testList, s, "", getCalculationRulesMap());
                keyMap.put(s.getFieldName() + "_" + s.getFuncName(), value);
            }
        }

        JSONObject addMap = new JSONObject();
        addMap.putAll(lastObj);
        addMap.putAll(keyMap);
        // tag is set and cleared in the same iteration, so only columns whose name equals the
        // subtotal field are rewritten.
        Boolean tag = false;
        for (GroupColumn groupColumn : getGroupNames()) {
            String groupName = groupColumn.getNoSuffixColumn();
            if (groupName.equals(subtotalGroupField)) {
                tag = true;
            }
            if(tag){
                addMap.put(groupName, lastObj.get(subtotalGroupField) + "^JCTS^" + OkConvertUtils.getString(groupColumn.getTotalText(), "合计"));
                tag = false;
            }
        }
        addMap.put("jeecg_total", true);
        newData.add(addMap);
    }

    @Override
    public JSONObject handleDynamicRow(RenderInfo renderInfo, JSONObject row, JSONObject dynamicRowObj, Integer dynamicRowEndIndex) {
        // The parent's merge processing runs first, and the total-title merge is applied to its
        // result.
        JSONObject jsonObject = this.processMergeCells(renderInfo, dynamicRowObj);
        return mergeGroupCells(jsonObject);
    }

    /**
     * Scans each row's cells in iteration order. Text containing ^JCTS^ is cut to the part after
     * the marker, flagged isTotalTitle and becomes the current total cell, and any later non-blank
     * text ends it. Each blank cell with aggregate "group" that follows widens the total cell's
     * merge: the first sets [0, 1] and each further one adds 1 to the second entry, so a title
     * followed by two such cells ends with [0, 2].
     */
    private static JSONObject mergeGroupCells(JSONObject jsonObject) {
        // 标记合计标题单元格，并为其添加merge属性以横向合并其后的分组列
        jsonObject.values().stream().map(o -> (JSONObject) o).forEach(rowObject -> rowObject.forEach((rKey, cellsObj) -> {
            if (cellsObj instanceof JSONObject) {
                JSONObject cellsObject = (JSONObject) cellsObj;
                final JSONObject[] rowTotalCell = {null};
                cellsObject.forEach((cKey, cellObj) -> {
                    JSONObject cell = (JSONObject) cellObj;
                    if (OkConvertUtils.isNotEmpty(cell)) {
                        String text = cell.getString("text");
                        if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                            // 判断是否是合计
                            if (text.contains("^JCTS^")) {
                                cell.put("text", text.substring(text.indexOf("^JCTS^") + "^JCTS^".length()));
                                // 添加一个合计字段
                                cell.put("isTotalTitle", true);
                                rowTotalCell[0] = cell;
                            } else {
                                if (null != rowTotalCell[0]) {
                                    rowTotalCell[0] = null;
                                }
                            }
                        }else{
                            Object aggregate = cell.getString("aggregate");
                            boolean cellGroup = OkConvertUtils.isNotEmpty(aggregate) && "group".equals(aggregate.toString());
                            if(cellGroup){
                                if (null != rowTotalCell[0]) {
                                    JSONArray array = rowTotalCell[0].getJSONArray("merge");
                                    if(OkConvertUtils.isEmpty(array)){
                                        Integer[] merge = new Integer[]{0, 1};
                                        rowTotalCell[0].put("merge", merge);
                                    }else{
                                        // An existing merge array is read back with only its
                                        // second entry incremented.
                                        Integer[] mergeArray = array.toJavaObject(Integer[].class);
                                        // 合计列数+1
                                        mergeArray[1]++;
                                        rowTotalCell[0].put("merge", mergeArray);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }));
        return jsonObject;
    }

}

/*
 * Lays out grouped report rows: template cells marked with "group(", but not "dynamic(", are
 * grouped, sorted and given group totals or per-group subtotals. renderRows reads the template row
 * and stores its group columns, sort columns, subtotal fields and calculation rules in per-thread
 * fields. getTemplate, buildResultList and renderDynamicRow read that state later, so renderRows
 * must run first on the same thread. buildResultList sorts the data and either inserts total rows
 * marked jeecg_total or stamps subtotal values and a __subKey onto detail rows. renderDynamicRow
 * then turns total-row statistic cells into formulas and applies total styles and merges.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.ReportFormulaConstants;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.vo.FuncField;
import org.jeecg.modules.jmreport.desreport.render.vo.GroupColumn;
import org.springframework.stereotype.Component;

/**
 * 分组动态行渲染策略
 */
@Slf4j
@Component("tableGroupRenderStrategy")
public class TableGroupRenderStrategy extends RenderStrategy {

    /**
     * 分组行信息
     */
    private final ThreadLocal<List<GroupColumn>> groupNames = new ThreadLocal<>();

    /**
     * Names of the group fields that get a subtotal, read from the template row in renderRows;
     * buildResultList reverses this list in place.
     */
    private final ThreadLocal<List<String>> subtotalGroupField = new ThreadLocal<>();

    /**
     * Aggregate fields worked out for each group; each one's full name becomes a key in the data
     * rows that carries the computed value.
     */
    private final ThreadLocal<List<FuncField>> subtotalFieldList = new ThreadLocal<>();

    /**
     * A subtotal group field equal to this value has its values stamped onto every detail row by
     * addSubtotalRows, and no separate total row is inserted; getTemplate also switches to the
     * ${alias!} form when it is set.
     */
    private final ThreadLocal<String> subtotalMergeField = new ThreadLocal<>();
    /**
     * Returns null on a thread where renderRows has not yet run.
     */
    public String getSubtotalMergeField() {
        return subtotalMergeField.get();
    }

    /**
     * buildResultList reverses this list in place, so callers that run after it see the reversed
     * order.
     */
    public List<GroupColumn> getGroupNames() {
        return groupNames.get();
    }

    public void setGroupNames(List<GroupColumn> groupNames) {
        this.groupNames.set(groupNames);
    }

    /**
     * 排序（分组内排序 + 排序列定义）
     */
    private final ThreadLocal<List<GroupColumn>> sortColumns = new ThreadLocal<>();

    /**
     * Sort columns are appended after the group columns, so they only order rows within a group.
     */
    public List<GroupColumn> getSortColumns() {
        return sortColumns.get();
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

    public List<FuncField> getSubtotalFieldList() {
        return subtotalFieldList.get();
    }

    public void setSubtotalFieldList(List<FuncField> subtotalFieldList) {
        this.subtotalFieldList.set(subtotalFieldList);
    }

    /**
     * 统计计算规则
     */
    private final ThreadLocal<Map<String, String>> calculationRulesMap =
            new ThreadLocal<>();
    /**
     * 含 "=" 公式的统计单元格列号 → 函数名
     */
    private final ThreadLocal<Map<String, String>> expressionColumns =
            new ThreadLocal<>();

    /**
     * These rules are passed to calculateSubtotalValue for every subtotal computed in this class.
     */
    public void setCalculationRulesMap(Map<String, String> calculationRulesMap) {
        this.calculationRulesMap.set(calculationRulesMap);
    }

    public Map<String, String> getCalculationRulesMap() {
        return calculationRulesMap.get();
    }

    @Override
    public boolean supports(RenderInfo renderInfo, JSONObject row) {
        // Every row of a report whose JSON matches hasPyGroupEngine is declined, whatever its
        // cells hold.
        if (RegexMatches.hasPyGroupEngine(renderInfo.getReport().getJsonStrJson())) {
            return false;
        }
        // Accepts the row when the helper finds "group(" in it and no "dynamic(".
        return RenderUtil.hasIncludeAndExclude(row, new String[]{"group("}, new String[]{"dynamic("});
    }

    @Override
    public JSONObject renderRows(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex) {
        JimuReport r = renderInfo.getReport();
        // styles is null when the report or its JSON is missing; the RenderUtil parsers receive
        // that null.
        JSONArray styles = (r != null && r.getJsonStrJson() != null)
                ? r.getJsonStrJson().getJSONArray("styles")
                : null;
        this.groupNames.set(RenderUtil.parseGroupColumnsWithStyles(currentRow, styles));

        // numberFieldList comes from the report's data list and is null when the report is empty.
        Object numbers = OkConvertUtils.isNotEmpty(renderInfo.getReport()) ? renderInfo.getReport().getDataList().get("numberFieldList") : null;
        //分组项为数字字段时类型修改为number类型
        this.groupNames.get().forEach(item -> {
            String sortKey = item.getSort();
            // A missing or "default" sort becomes "asc", so every group column has an explicit
            // direction for sortByColumns.
            if(OkConvertUtils.isEmpty(sortKey) || "default".equals(sortKey)){
                item.setSort("asc");
            }
            // Group columns named in numberFieldList are marked "number"; columns not in the list
            // keep their widget type.
            if (OkConvertUtils.isNotEmpty(numbers) && numbers instanceof List) {
                List numberFieldList = (List) numbers;
                boolean containsNumber = numberFieldList.contains(item.getColumn());
                if(containsNumber){
                    item.setWidgetType("number");
                }
            }
        });

        // Sort columns are parsed with the same number list, so numeric sort columns can be
        // recognised as well.
        this.sortColumns.set(RenderUtil.parseSortColumnsWithStyles(currentRow, numbers, styles));
        //分组小计字段
        this.subtotalGroupField.set(RenderUtil.getSubtotalGroupFields(currentRow));

        this.subtotalFieldList.set(RenderUtil.buildFuncFields(currentRow, styles));
        this.subtotalMergeField.set(RenderUtil.getMergeGroupField(currentRow));

        // The calculation rules and formula columns are stored for buildResultList and
        // renderDynamicRow; both read them only through these thread-local fields.
        this.calculationRulesMap.set(RenderUtil.getCalculationRules(currentRow));
        //含公式的统计列
        this.expressionColumns.set(findFormulaColumns(currentRow));
        // Returns the row with every "group(...)" marker reduced to its inner text.
        return RenderUtil.replaceGroupText(currentRow,
                (row, text) -> stripGroupMarkers(text),
                new String[]{"group("});
    }

    /**
     * 剥离 group( ) 分组标记。
     */
    private static String stripGroupMarkers(String text) {
        // Keeps the first capture group of each groupPattern match; for example, "group(name)"
        // becomes "name" when the pattern matches. If "group(" survives, the fallback deletes
        // every "group(" and every ")" in the original text.
        String newText = ReportFormulaConstants.groupPattern.matcher(text).replaceAll("$1");
        if (newText.contains("group(")) {
            return text.replace("group(", "").replace(")", "");
        }
        return newText;
    }

    @Override
    public String getTemplate(String content, Integer rowKey, String dataSetKey,
                              JSONObject currentRow, JSONObject lastRow) {
        try {
            // Rewrites statistic cells to read precomputed aliases; the changes are written into
            // currentRow itself.
            if (OkConvertUtils.isNotEmpty(currentRow)) {
                JSONObject cells = currentRow.getJSONObject("cells");
                if (OkConvertUtils.isNotEmpty(cells)) {
                    cells.forEach((k, v) -> {
                        if (v instanceof JSONObject) {
                            JSONObject cell = (JSONObject) v;
                            String subtotal = cell.getString("subtotal");
                            String funcname = cell.getString("funcname");
                            String text = cell.getString("text");
                            // Only cells with subtotal "-1", a real funcname and a non-empty text
                            // without "!" are rewritten, so a cell already holding an alias is not
                            // rewritten a second time.
                            if ("-1".equals(subtotal) && OkConvertUtils.isNotEmpty(funcname)
                                    && !"-1".equals(funcname) && OkConvertUtils.isNotEmpty(text) && !text.contains("!")) {
                                String var = text.trim();
                                if (var.startsWith("${") && var.endsWith("}")) {
                                    // Example: text "${amount}" with funcname "SUM" gives var
                                    // "amount" and an alias of "amount_" followed by
                                    // buildFuncKey's key for SUM and the cell's condition.
                                    var = var.substring(2, var.length() - 1);
                                    // 别名带 funcCondition 以区分条件统计
                                    String alias = var + "_" + FuncField.buildFuncKey(funcname, cell.getString("funcCondition"));
                                    if (OkConvertUtils.isNotEmpty(getSubtotalMergeField())) {
                                        // In merge-field mode the cell reads the subtotal that
                                        // addSubtotalRows stamped on each row, and _subKey carries
                                        // that row's group index.
                                        cell.put("text", "${" + alias + "!}");
                                        cell.put("_subKey", "${" + dataSetKey + ".__subKey!}");
                                    } else {
                                        // Without a merge field the text becomes var followed by
                                        // "!" and the alias inside one ${...}.
                                        cell.put("text", "${" + var + "!" + alias + "}");
                                    }
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // A failure is only logged; the template is still built from currentRow as far as it
            // was rewritten.
            log.warn("[TableGroupRenderStrategy.getTemplate] 统计列别名处理失败: {}", e.getMessage());
        }
        // 重新序列化含 ${alias!} 的 currentRow
        content = currentRow.toString();
        return super.getTemplate(content, rowKey, dataSetKey, currentRow, lastRow);
    }

    @Override
    public Object buildResultList(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        List<Map<String, Object>> data = reportDbInfo.getList();
        // 反转分组列顺序
        Collections.reverse(this.groupNames.get());
        // 分组列在前，组内排序列在后
        List<GroupColumn> keys = new ArrayList<>(this.groupNames.get());
        // Keys are group columns first, then the in-group sort columns, giving the sort priority.
        List<GroupColumn> groupInner = this.getSortColumns();
        if (OkConvertUtils.isNotEmpty(groupInner)) {
            keys.addAll(groupInner);
        }
        RenderUtil.detectNumberColumns(data, keys);
        // Rows arrive sorted, so all rows of a group sit next to each other, which both subtotal
        // passes depend on.
        List<Map<String, Object>> resultList = RenderUtil.sortByColumns(data, keys);
        //数据排序结束 开始处理分组合计分组小计
        if(OkConvertUtils.isNotEmpty(resultList) && OkConvertUtils.isNotEmpty(getSubtotalGroupField())){
            //倒序处理小计分组字段
            Collections.reverse(getSubtotalGroupField());
            for (String s : getSubtotalGroupField()) {
                // The merge field is stamped onto detail rows; every other subtotal field gets
                // separate total rows inserted.
                if(s.equals(getSubtotalMergeField())){
                    //按组合字段单独做分组处理
                    resultList = addSubtotalRows(resultList, s);
                }else{
                    resultList = addGroupTotals(resultList,s);
                }
            }
        }
        //结束处理分组合计与分组小计
        return resultList;
    }

    /*********************************处理分组合计小计*begin********************************/
    private List<Map<String, Object>> addSubtotalRows(List<Map<String, Object>> resultList, String subtotalGroupField) {
        // Copy each row so the source maps stay unchanged.
        List<Map<String, Object>> newData = new ArrayList<>(resultList.size());
        // LinkedHashMap keeps groups in first-seen order, so the subKey numbers follow the sorted
        // row order.
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> source : resultList) {
            Map<String, Object> datum = new HashMap<>(source);
            newData.add(datum);
            // Total rows from earlier passes are copied into the output but take part in no group
            // and receive no values.
            if (OkConvertUtils.isNotEmpty(datum.get("jeecg_total"))) {
                continue;
            }
            // The group key joins the group values up to and including the subtotal field, each
            // followed by ^JCTS^; for example, region "North" gives "North^JCTS^", and a null
            // value adds "null".
            StringBuilder key = new StringBuilder();
            for (GroupColumn groupColumn : getGroupNames()) {
                String groupName = groupColumn.getNoSuffixColumn();
                key.append(datum.get(groupName)).append("^JCTS^");
                if (groupName.equals(subtotalGroupField)) {
                    break;
                }
            }
            groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(datum);
        }

        // Each group gets the next index as its subKey, starting at "0".
        int index = 0;
        for (List<Map<String, Object>> groupRows : groups.values()) {
            String subKey = String.valueOf(index++);
            Map<String, Object> values = new HashMap<>(5);
            if (OkConvertUtils.isNotEmpty(getSubtotalFieldList())) {
                for (FuncField s : getSubtotalFieldList()) {
                    // Each function is computed over that group's rows only; the empty string
                    // passed here is the same value addGroupTotals' appendTotalRow uses.
                    values.put(s.getFullName(), calculateSubtotalValue(getSubtotalFieldList(), groupRows, s, "", getCalculationRulesMap()));
                }
            }
            for (Map<String, Object> datum : groupRows) {
                // Every row of the group gets the same values under each FuncField full name, and
                // the same __subKey that getTemplate's _subKey reads.
                datum.putAll(values);
                datum.put("__subKey", subKey);
            }
        }
        return newData;
    }

    /**
     * 添加分组合计
     */
    private List<Map<String, Object>> addGroupTotals(List<Map<String, Object>> resultList, String subtotalGroupField) {
        //循环获取每个分组合计
        List<Map<String, Object>> newData = new ArrayList<>();
        // keyMap records each group key seen (mapped to true) and also takes the computed totals
        // from appendTotalRow; lastObj holds the previous row's group values.
        Map<String, Object> keyMap = new HashMap<>(5);
        Map<String, Object> lastObj = new HashMap<>(5);
        //当前行序号
        int i = 0;
        // totalList collects the detail rows of the group currently being read.
        List<Map<String, Object>> totalList = new ArrayList<>();
        for (Map<String, Object> datum : resultList) {
            JSONObject addMap = new JSONObject();
            // The key is "key" followed by the group values in getGroupNames() order, up to and
            // including the subtotal field, each value followed by ^JCTS^.
            String key = "key";
            for (GroupColumn groupColumn : this.getGroupNames()) {
                String groupName = groupColumn.getNoSuffixColumn();
                Object subtotalGroupValue = datum.get(groupName);
                key += subtotalGroupValue + "^JCTS^";
                addMap.put(groupName, subtotalGroupValue);
                if (groupName.equals(subtotalGroupField)) {
                    break;
                }
            }
            Object check = keyMap.get(key);
            // A key not seen before, after the first row, means a new group has started, so the
            // previous group's total row is appended before this row; this relies on the rows
            // being sorted.
            if (i > 0 && OkConvertUtils.isEmpty(check)) {
                appendTotalRow(newData, lastObj, keyMap, subtotalGroupField, totalList);
                // After the total is written the collected rows are dropped, so the next group
                // starts from an empty list.
                if(OkConvertUtils.isNotEmpty(getSubtotalFieldList())){
                    for (FuncField s : getSubtotalFieldList()) {
                        totalList.clear();
                    }
                }
            }
            if(OkConvertUtils.isNotEmpty(getSubtotalFieldList())) {
                // Total rows from earlier passes stay in the output but are left out of this
                // pass's aggregates.
                Object tag = datum.get("jeecg_total");
                if (OkConvertUtils.isEmpty(tag)) {
                    totalList.add(datum);
                }
            }
            lastObj = addMap;
            newData.add(datum);
            //处理最后一行
            if (i == resultList.size() - 1) {
                appendTotalRow(newData, lastObj, keyMap, subtotalGroupField, totalList);
            }
            i +=1;
            // The key is recorded only after the check above, so only the first row of each group
            // triggers a total.
            keyMap.put(key, true);
        }
        return newData;
    }

    /**
     * 作用:给集合追加合计值
     */
    private void appendTotalRow(List<Map<String, Object>> newData, Map<String, Object> lastObj,
                                Map<String, Object> keyMap, String subtotalGroupField,
                                List<Map<String, Object>> testList) {
        // Computed values are written into keyMap under each FuncField full name; keyMap still
        // holds the "key..." entries mapped to true, and all of them are copied into the total
        // row.
        if(OkConvertUtils.isNotEmpty(getSubtotalFieldList())){
            for (FuncField s : getSubtotalFieldList()) {
                Object value = calculateSubtotalValue(getSubtotalFieldList(), testList, s, "", getCalculationRulesMap());
                keyMap.put(s.getFullName(), value);
            }
        }
        JSONObject addMap = new JSONObject();
        // The total row starts from the last detail row's group values, then is overlaid with
        // keyMap.
        addMap.putAll(lastObj);
        addMap.putAll(keyMap);
        Boolean tag = false;
        // Only the subtotal field's column is labelled, because tag is reset at once. Example:
        // "North" with no totalText gives "North^JCTS^合计".
        for (GroupColumn groupColumn : this.getGroupNames()) {
            String groupName = groupColumn.getNoSuffixColumn();
            if (groupName.equals(subtotalGroupField)) {
                tag = true;
            }
            if (tag) {
                addMap.put(groupName, lastObj.get(subtotalGroupField) + "^JCTS^"+OkConvertUtils.getString(groupColumn.getTotalText(), "合计"));
                tag = false;
            }
        }
        // The flag lets later passes, and addSubtotalRows, skip this row when aggregating.
        addMap.put("jeecg_total", true);
        newData.add(addMap);
    }
    /*********************************处理分组合计小计*end********************************/

    @Override
    public JSONObject renderDynamicRow(RenderInfo renderInfo, JSONObject row, JSONObject dynamicRowObj, Integer dynamicRowEndIndex) {
        // Formulas are filled before styling because fillTotalFormulas finds total rows by ^JCTS^,
        // which applyTotalStyles strips from the text.
        JSONObject jsonObject = createRowObject(renderInfo, dynamicRowObj);
        fillTotalFormulas(jsonObject, expressionColumns.get());
        return applyTotalStyles(jsonObject, RenderUtil.getStyles(renderInfo));
    }

    /**
     * 找出 funcname 有效且文本以 "=" 开头的统计单元格：列号 → 函数名。
     */
    private static Map<String, String> findFormulaColumns(JSONObject row) {
        // Returns an empty map when the row or its cells are missing.
        Map<String, String> cols = new HashMap<>(5);
        JSONObject cells = row == null ? null : row.getJSONObject("cells");
        if (cells == null) {
            return cols;
        }
        cells.forEach((cKey, cellObj) -> {
            if (!(cellObj instanceof JSONObject)) {
                return;
            }
            JSONObject cell = (JSONObject) cellObj;
            String funcname = cell.getString("funcname");
            String text = cell.getString("text");
            if (OkConvertUtils.isNotEmpty(funcname) && !"-1".equals(funcname)
                    && OkConvertUtils.isNotEmpty(text) && text.trim().startsWith("=")) {
                cols.put(cKey, funcname);
            }
        });
        return cols;
    }

    /**
     * 为每个合计行（含 ^JCTS^）向上收集所属明细行，把统计列写成对这些明细行的公式，
     * 如 =SUM(F4,F5,...)；COUNT 直接写明细行数。
     */
    private static void fillTotalFormulas(JSONObject jsonObject, Map<String, String> expCols) {
        if (OkConvertUtils.isEmpty(expCols) || OkConvertUtils.isEmpty(jsonObject)) {
            return;
        }
        List<Integer> rowKeys = new ArrayList<>();
        for (String key : jsonObject.keySet()) {
            // Only numeric keys are row indexes; sorting them gives the rows in top-to-bottom
            // order.
            if (key != null && key.matches("\\d+")) {
                rowKeys.add(Integer.parseInt(key));
            }
        }
        Collections.sort(rowKeys);

        // 合计行号 → 含 ^JCTS^ 的最小列号（作为合计层级）
        Map<Integer, Integer> totalLevel = new HashMap<>(8);
        // A total row's level is the smallest column holding ^JCTS^, so a lower number is a higher
        // grouping level.
        for (Integer r : rowKeys) {
            JSONObject cells = jsonObject.getJSONObject(r.toString()).getJSONObject("cells");
            if (cells == null) {
                continue;
            }
            cells.forEach((cKey, cellObj) -> {
                if (cellObj instanceof JSONObject && cKey.matches("\\d+")) {
                    String t = ((JSONObject) cellObj).getString("text");
                    if (OkConvertUtils.isNotEmpty(t) && t.contains("^JCTS^")) {
                        totalLevel.merge(r, Integer.parseInt(cKey), Math::min);
                    }
                }
            });
        }
        // 向上收集明细行：跳过更深层级的合计行，遇到同级或更高层级的合计行停止
        for (Map.Entry<Integer, Integer> total : totalLevel.entrySet()) {
            List<Integer> detailRows = new ArrayList<>();
            // Walks upward from the row above the total, adding plain rows (key + 1 gives the
            // one-based row number), skipping deeper totals and stopping at a total of the same or
            // a higher level. Example: details 3 and 4, inner total 5 at column 1, detail 6, outer
            // total 7 at column 0: row 7 collects rows 5, 6 and 7 in that order.
            for (int i = rowKeys.indexOf(total.getKey()) - 1; i >= 0; i--) {
                Integer level = totalLevel.get(rowKeys.get(i));
                if (level == null) {
                    detailRows.add(0, rowKeys.get(i) + 1);
                } else if (level > total.getValue()) {
                    continue;
                } else {
                    break;
                }
            }
            // A total with no detail rows above it keeps its text unchanged.
            if (detailRows.isEmpty()) {
                continue;
            }
            JSONObject cells = jsonObject.getJSONObject(total.getKey().toString()).getJSONObject("cells");
            expCols.forEach((cKey, funcname) -> {
                JSONObject cell = cells.getJSONObject(cKey);
                if (cell == null || !cKey.matches("\\d+")) {
                    return;
                }
                // The zero-based cell key plus one is the column number passed to toColumnLetter.
                String col = ExpressUtil.toColumnLetter(Integer.parseInt(cKey) + 1);
                String exp;
                // COUNT writes the number of detail rows as plain text instead of a formula.
                if ("=COUNT".equals("=" + funcname)) {
                    exp = String.valueOf(detailRows.size());
                } else {
                    StringJoiner args = new StringJoiner(",");
                    detailRows.forEach(r -> args.add(col + r));
                    exp = "=" + funcname + "(" + args + ")";
                }
                cell.put("text", exp);
                // exp and jeTempText are removed, so only the new text stays on the cell.
                cell.remove("exp");
                cell.remove("jeTempText");
            });
        }
    }

    /**
     * 处理合计行：应用合计样式、去掉 ^JCTS^ 前缀，
     * 并把其后的分组空单元格并入合计标题单元格的 merge。
     */
    private static JSONObject applyTotalStyles(JSONObject jsonObject, JSONArray styles) {
        // 合计样式缓存，避免重复生成样式
        Map<String, Integer> totalStyleCache = new HashMap<>(8);
        // Each row object's JSONObject entries are treated as its cells map; all other entries are
        // ignored.
        jsonObject
                .values()
                .stream()
                .map(o -> (JSONObject) o)
                .forEach(rowObject -> rowObject.forEach((rKey, cellsObj) -> {
            if (cellsObj instanceof JSONObject) {
                JSONObject cellsObject = (JSONObject) cellsObj;
                // Single-element arrays let the lambdas below update these values, since captured
                // locals must be effectively final.
                JSONObject[] rowTotalCell = {null};
                // 当前行是否为合计行
                boolean isTotalRow = cellsObject
                        .values()
                        .stream()
                        .filter((o) -> o instanceof JSONObject)
                        .map(o -> (JSONObject) o)
                        .anyMatch(c -> {
                            String t = c.getString("text");
                            return OkConvertUtils.isNotEmpty(t) && t.contains("^JCTS^");
                        });
                Object[] rowStyle = {null};
                Object[] groupStyle = {null};
                if (isTotalRow) {
                    cellsObject
                            .values()
                            .stream()
                            .filter((o) -> o instanceof JSONObject)
                            .map(o -> (JSONObject) o)
                            .forEach(c -> {
                                String t = c.getString("text");
                                if (OkConvertUtils.isNotEmpty(t)
                                        && t.contains("^JCTS^")
                                        && c.containsKey("totalStyle")) {
                                    // The total style comes from a marker cell that has
                                    // totalStyle; if several such cells exist, the last one
                                    // visited wins.
                                    rowStyle[0] = c.get("totalStyle");
                                    groupStyle[0] = c.get("style");
                                }
                            });
                }
                // 按合并单元格分组处理样式
                cellsObject.forEach((cKey, cellObj) -> {
                    // Every cell entry is cast to JSONObject and skipped when empty.
                    JSONObject cell = (JSONObject) cellObj;
                    if (OkConvertUtils.isNotEmpty(cell)) {
                        if (isTotalRow && rowStyle[0] != null) {
                            // The cache lets cells with the same style combination share one
                            // resolved style index.
                            cell.put("style", RenderUtil.resolveStyleIndex(
                                    styles, cell.get("style"), rowStyle[0], groupStyle[0], totalStyleCache));
                        }
                        String text = cell.getString("text");
                        if (OkConvertUtils.isNotEmpty(text)
                                && OkConvertUtils.isNotEmpty(text.trim())) {
                            if (text.contains("^JCTS^")) {
                                // Keeps the text after the marker, so "North^JCTS^合计" becomes
                                // "合计", and marks the cell as the title of the current merge span.
                                cell.put("text", text.substring(text.indexOf("^JCTS^") + "^JCTS^".length()));
                                cell.put("isTotalTitle", true);
                                rowTotalCell[0] = cell;
                            } else if (null != rowTotalCell[0]) {
                                //重置当前合并单元格 重新计数
                                rowTotalCell[0] = null;
                            }
                        } else {
                            //判断属于合并单元格
                            Object aggregate = cell.getString("aggregate");
                            // An empty cell whose aggregate is "group" and that follows a title
                            // cell extends the title's merge by one column: no merge becomes
                            // [0,1], and [0,1] becomes [0,2]. A cell with non-empty text ends the
                            // span, so the result depends on the order in which the cells are
                            // iterated.
                            boolean cellGroup = OkConvertUtils.isNotEmpty(aggregate) &&
                                    "group".equals(aggregate.toString());
                            if (cellGroup && null != rowTotalCell[0]) {
                                JSONArray array = rowTotalCell[0].getJSONArray("merge");
                                if(OkConvertUtils.isEmpty(array)){
                                    Integer[] merge = new Integer[]{0,1};
                                    rowTotalCell[0].put("merge",merge);
                                }else{
                                    Integer[] mergeArray = array.toJavaObject(Integer[].class);
                                    mergeArray[1] += 1;
                                    rowTotalCell[0].put("merge",mergeArray);
                                }
                            }
                        }
                    }
                });
            }

        }));
        // The same object is returned after being changed in place.
        return jsonObject;
    }
}

/*
 * Renders a report row that carries dynamic( or groupRight( markers as a cross-tab. Data rows are
 * grouped downward by the groupUp columns and sideways by the groupRight columns, and each dynamic
 * column cell is copied once per distinct groupRight value combination. renderRow parses the row's
 * settings into per-thread state. renderRows then loads the dataset through getDataSetList, which
 * also fills groupRightIndex and mapData, builds a FreeMarker list template in
 * buildDynamicTemplate, runs it, widens the groupRight header rows in mergeEachRows and finishes
 * in postProcessRows. All of this state lives in ThreadLocal fields, so each thread's render stays
 * apart, but one thread must run these steps in that order. Subtotal rows travel as ordinary data
 * rows flagged jeecg_total, and their label cells hold a ^JCTS^ separator that markTotalTitles
 * strips at the end.
 */
package org.jeecg.modules.jmreport.desreport.render.loop;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jeecg.modules.jmreport.common.constant.CommonConstants;
import org.jeecg.modules.jmreport.common.util.CommonUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.group.DynamicColumn;
import org.jeecg.modules.jmreport.desreport.render.group.FuncField;
import org.jeecg.modules.jmreport.desreport.render.group.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.callback.GroupCallback;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportDataUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RowIdHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 动态表渲染策略
 */
@Component("tableDynamicRenderStrategy")
public class DynamicTableRenderStrategy extends TableRenderStrategy {
    private static final Logger LOG = LoggerFactory.getLogger(DynamicTableRenderStrategy.class);
    /**
     * Dynamic column definitions parsed from the current row in renderRow. Their count is the
     * width of one copied block, so every column-offset calculation below multiplies by this
     * list's size.
     */
    private final ThreadLocal<List<DynamicColumn>> dynamicColumns = new ThreadLocal<>();
    /**
     * Read as a two-element range [first, last] of the dynamic block's column indexes. Cells left
     * of element 0 count as leading static columns, and cells after element 1 are realigned behind
     * the expanded block.
     */
    private final ThreadLocal<Integer[]> dynamicCellRange = new ThreadLocal<>();
    /**
     * Group columns of the current row, kept in reverse parse order by renderRow. addSubtotalRows
     * walks them in that order to build a group key and stops at the subtotal field.
     */
    private final ThreadLocal<List<GroupColumn>> groupNames = new ThreadLocal<>();
    /**
     * Names of group fields after which subtotal rows are inserted. addSubtotalRows runs once per
     * entry, and each pass works on the previous pass's output.
     */
    private final ThreadLocal<List<String>> subtotalGroupField = new ThreadLocal<>();
    /**
     * Fields aggregated in each subtotal row. With groupRight columns, each one is computed
     * separately for every groupRightIndex suffix.
     */
    private final ThreadLocal<List<FuncField>> subtotalFieldList = new ThreadLocal<>();
    /**
     * Largest number of source records folded into one output row by buildRowsFromMap, or the key
     * count of the single flattened row when there are no groupUp columns. It starts at 0 on each
     * thread.
     */
    private final ThreadLocal<Integer> count = ThreadLocal.withInitial(() -> 0);
    /**
     * Nested group map from getDataSetList. expandLevelOne walks the same map again while building
     * the template, so its entry order fixes the i1/i2/i3 suffixes on both the data side and the
     * cell side.
     */
    private final ThreadLocal<Map<String, Object>> mapData = new ThreadLocal<>();

    /**
     * Encoded keys for each distinct combination of groupRight values, such as East_A for region
     * East and city A. Each key becomes the _key suffix on dynamic field names, and the list
     * length is the number of dynamic column blocks.
     */
    private final ThreadLocal<List<String>> groupRightIndex = new ThreadLocal<>();

    /**
     * Column cursor for expandFieldCells: the next column where a dynamic cell copy is written. It
     * is reset to 0 before expandLevelOne starts.
     */
    private final ThreadLocal<Integer> dynamicCellIndex = ThreadLocal.withInitial(() -> 0);

    /**
     * Second- and third-level groupRight keys collected by expandLevelTwo and expandLevelThree.
     * withInitial gives each thread its own empty list, and postProcessRows replaces the lists
     * after each render.
     */
    private final ThreadLocal<List<String>> secondKeys = ThreadLocal.withInitial(LinkedList::new);
    private final ThreadLocal<List<String>> thirdKeys = ThreadLocal.withInitial(LinkedList::new);
    /**
     * Per-group child counts for the second and third groupRight levels, that is, how many columns
     * each header cell at that level spans.
     */
    private final ThreadLocal<List<Integer>> secondMerges = ThreadLocal.withInitial(LinkedList::new);
    private final ThreadLocal<List<Integer>> thirdMerges = ThreadLocal.withInitial(LinkedList::new);
    /**
     * Child-count lists keyed by level as a string: "0", "1" or "2". mergeEachRows reads the entry
     * matching each header row's position.
     */
    private final ThreadLocal<Map<String, List<Integer>>> groupFieldList = new ThreadLocal<>();

    public List<DynamicColumn> getDynamicColumns() {
        return this.dynamicColumns.get();
    }

    public void setDynamicColumns(List<DynamicColumn> dynamicColumns) {
        this.dynamicColumns.set(dynamicColumns);
    }

    public Integer[] getDynamicCellRange() {
        return this.dynamicCellRange.get();
    }

    public void setDynamicCellRange(Integer[] dynamicCellRange) {
        this.dynamicCellRange.set(dynamicCellRange);
    }

    public List<GroupColumn> getGroupNames() {
        return this.groupNames.get();
    }

    public void setGroupNames(List<GroupColumn> groupNames) {
        this.groupNames.set(groupNames);
    }

    public List<String> getSubtotalGroupField() {
        return this.subtotalGroupField.get();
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
     * Calculation rule per field, parsed from the current row and passed unchanged to
     * calculateSubtotal for every subtotal value.
     */
    private final ThreadLocal<Map<String, String>> calculationRulesMap = new ThreadLocal<>();

    public void setCalculationRulesMap(Map<String, String> calculationRulesMap) {
        this.calculationRulesMap.set(calculationRulesMap);
    }

    public Map<String, String> getCalculationRulesMap() {
        return calculationRulesMap.get();
    }

    public int getCount() {
        return count.get();
    }

    public void setCount(int count) {
        this.count.set(count);
    }

    public Map<String, Object> getMapData() {
        return this.mapData.get();
    }

    public void setMapData(Map<String, Object> mapData) {
        this.mapData.set(mapData);
    }

    public List<String> getGroupRightIndex() {
        return this.groupRightIndex.get();
    }

    public void setGroupRightIndex(List<String> groupRightIndex) {
        this.groupRightIndex.set(groupRightIndex);
    }

    public int getDynamicCellIndex() {
        return this.dynamicCellIndex.get();
    }

    public void setDynamicCellIndex(int dynamicCellIndex) {
        this.dynamicCellIndex.set(dynamicCellIndex);
    }

    public List<String> getKey2() {
        return secondKeys.get();
    }

    public void setKey2(List<String> key2) {
        this.secondKeys.set(key2);
    }

    public List<String> getKey3() {
        return thirdKeys.get();
    }

    public void setKey3(List<String> key3) {
        this.thirdKeys.set(key3);
    }

    public List<Integer> getMerge2() {
        return secondMerges.get();
    }

    public void setMerge2(List<Integer> merge2) {
        secondMerges.set(merge2);
    }

    public List<Integer> getMerge3() {
        return thirdMerges.get();
    }

    public void setMerge3(List<Integer> merge3) {
        thirdMerges.set(merge3);
    }

    public Map<String, List<Integer>> getGroupFieldList() {
        return groupFieldList.get();
    }

    public void setGroupFieldList(Map<String, List<Integer>> groupFieldList) {
        this.groupFieldList.set(groupFieldList);
    }

    @Override
    public boolean isApplicable(RenderInfo renderInfo, JSONObject row) {
        // Both conditions must hold: some cell in the row holds a dynamic( or groupRight( marker,
        // and the report JSON does not match RegexMatches.matchesReportJson.
        return CommonUtils.containsFragment(row, "dynamic(", "groupRight(") &&
                !RegexMatches.matchesReportJson(renderInfo.getReport().getJsonStrJson());
    }

    @Override
    public JSONObject processGroupRight(RenderInfo renderInfo, JSONObject rows) {
        // Each groupRight( cell keeps only regex group 2 of its text, with the groupRight( wrapper
        // and closing parenthesis removed. Its row is registered with renderInfo under that text,
        // and those registered rows are the header rows mergeEachRows widens later.
        List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();
        if (OkConvertUtils.isNotEmpty(groupRightColumn)) {
            RenderUtil.replaceCellTextsInRows(rows, (row, text) -> {
                String newText = RegexMatches.extractGroup(text, 2).replace("groupRight(", "").replace(")", "");
                renderInfo.addEachRow(newText, row);
                return newText;
            }, "groupRight(");
        }
        // groupRightIndex is reset even when there are no groupRight columns, so keys from an
        // earlier render on this thread do not carry into the next one.
        setGroupRightIndex(new LinkedList<>());
        return rows;
    }

    @Override
    public JSONObject renderRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex) {
        // All row-level settings are parsed up front, so the later template and subtotal steps
        // read one consistent set of per-thread state for this row.
        setDynamicColumns(RenderUtil.parseDynamicColumns(currentRow));
        setDynamicCellRange(RenderUtil.parseDynamicCellRange(currentRow));
        setGroupNames(RenderUtil.parseGroupColumns(currentRow));
        // Reversed in place; addSubtotalRows and appendSubtotalRow depend on this order when they
        // stop at the subtotal field.
        Collections.reverse(getGroupNames());
        setSubtotalGroupField(RenderUtil.parseSubtotalGroupFields(currentRow));
        setSubtotalFieldList(RenderUtil.parseSubtotalFields(currentRow));
        setCalculationRulesMap(RenderUtil.parseCalculationRules(currentRow));
        LOG.debug("动态列", getDynamicColumns());
        // Strips the wrappers so plain template expressions remain. ${ds.dynamic(amount)} becomes
        // ${ds.amount)} after the first replace and ${ds.amount} once )} turns into }; group(
        // cells are unwrapped the same way.
        return RenderUtil.replaceCellTextsInRow(currentRow,
                (row, text) -> text.replace("dynamic(", "").replace("group(", "").replace(")}", "}"),
                "group(", "dynamic(");
    }

    @Override
    public Object getDataSetList(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        // Per-render counters are reset here. A TreeMap keeps the level keys "0", "1" and "2" in
        // ascending order.
        setCount(0);
        setGroupFieldList(new TreeMap<>());
        List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();
        List<GroupColumn> groupUpColumn = renderInfo.getGroupUpColumn();
        List<Map<String, Object>> data = reportDbInfo.getList();
        List<GroupColumn> sortColumn = new LinkedList<>();
        if (OkConvertUtils.isNotEmpty(groupUpColumn)) {
            sortColumn.addAll(groupUpColumn);
        }
        if (OkConvertUtils.isNotEmpty(groupRightColumn)) {
            sortColumn.addAll(groupRightColumn);
        }
        // Rows are sorted by the groupUp columns first and then the groupRight columns, so rows
        // with equal group values are adjacent before grouping.
        data = RenderUtil.sortData(data, sortColumn);
        //处理父层次
        data = insertMissingGroupRows(data, groupRightColumn, groupUpColumn);
        // insertMissingGroupRows appends rows at the end of the list, so the data is sorted again
        // to move those rows into their groups.
        data = RenderUtil.sortData(data, sortColumn);

        // 第一步：收集分组后的唯一索引字段
        setGroupRightIndex(collectGroupRightIndex(data, groupRightColumn));

        //执行分组
        List<GroupColumn> groupList = new LinkedList<>();
        // Grouping uses the groupUp columns and falls back to the groupRight columns only when the
        // groupUp list is empty.
        groupList.addAll(groupUpColumn);
        if (OkConvertUtils.isEmpty(groupList)) {
            groupList.addAll(groupRightColumn);
        }
        // groupByColumns yields nested maps whose leaves are lists of rows. The same map is kept
        // in mapData for the template step.
        Map<String, Object> mapDate = RenderUtil.groupByColumns(data, groupList);

        /*定义一个空Map，mapResult，按照groupUp进行二次分组,转换回行数据*/
        Map<String, JSONArray> mapResult = new LinkedHashMap<String, JSONArray>(5);

        setMapData(mapDate);
        List<GroupColumn> list = new LinkedList<>();
        // The callback gathers each leaf list into mapResult under its group key. A key seen again
        // has its rows appended to the existing array, and the LinkedHashMap keeps traversal
        // order.
        RenderUtil.traverseGroups(list, mapDate, new GroupCallback() {
            @Override
            public List<JSONObject> handleGroup(String key, List<JSONObject> list,
                                             JSONObject groupObj, String groupKey) {
                JSONArray jsonArray = OkConvertUtils.isNotEmpty(mapResult.get(groupKey)) ?
                        (JSONArray) mapResult.get(groupKey) : new JSONArray();
                for (Object jsonObject : list) {
                    jsonArray.add(jsonObject);
                }
                mapResult.put(groupKey, jsonArray);
                return list;
            }
        }, null, "");
        List<JSONObject> resultList = new LinkedList<>();
        List<JSONObject> dataList = new LinkedList<>();
        JSONObject jsonObject = new JSONObject();
        // Rows are built only when groupRight columns exist; otherwise dataList stays empty and
        // the method returns an empty list.
        if (OkConvertUtils.isNotEmpty(groupRightColumn)) {
            //当“行标题放到动态列中”，没有设置依据依据时，每组相同列名的取第一条数据
            if (OkConvertUtils.isEmpty(groupUpColumn)) {
                // 层次字段列集合
                List<GroupColumn> listTemp = new LinkedList<>();
                for (GroupColumn groupColumn : groupRightColumn) {
                    Set<String> g = new HashSet<>();
                    mapResult.forEach((key, value) -> {
                        String[] keyArray = key.split("_");
                        int i = 0;
                        for (Object item : value) {
                            JSONObject obj = (JSONObject) item;
                            String groupName1 = obj.get(groupColumn.getNoSuffixColumn()).toString();
                            if (OkConvertUtils.isNotEmpty(groupName1)) {
                                g.add(groupName1);
                            }
                        }
                    });
                }
                //执行后只有一行数据
                collectLevelOneData(renderInfo, jsonObject, mapDate, "");
                // With no groupUp columns the whole dataset collapses into one row whose keys are
                // field_i1_i2 or field_i1_i2_i3. Both count and the renderInfo length therefore
                // equal that row's key count.
                this.setCount(jsonObject.size());
                renderInfo.setLen(jsonObject.size());
                dataList.add(jsonObject);
                Collections.reverse(resultList);
            } else {
                // Here each groupUp group becomes one row, with its dynamic values stored under
                // suffixed names by buildRowsFromMap.
                ReportDataUtil.collectGroupValues(data, groupRightColumn);
                dataList = buildRowsFromMap(renderInfo, mapResult);
            }
        }
        // Reverses groupUpColumn in place before the rows are sorted; buildRowsFromMap also
        // reverses the list it obtains from renderInfo.
        Collections.reverse(groupUpColumn);
        dataList = RenderUtil.sortRows(dataList, sortColumn);
        // Runs once per groupUp column but always sets the same value: the field count of the
        // first row. Nothing is set when there are no groupUp columns or no rows.
        for (GroupColumn groupName : groupUpColumn) {
            if (OkConvertUtils.isNotEmpty(dataList)) {
                renderInfo.setLen(dataList.get(0).size());
            }
        }
        // Subtotals are inserted only when both a subtotal group field and subtotal fields exist.
        // Each field's pass receives the previous pass's rows, so inner and outer subtotals stack.
        if (OkConvertUtils.isNotEmpty(getSubtotalGroupField()) && OkConvertUtils.isNotEmpty(getSubtotalFieldList())) {
            for (String s : getSubtotalGroupField()) {
                dataList = addSubtotalRows(dataList, s);
            }
            return dataList;
        }
        return dataList;
    }

    /**
     * Walks the rows in order and emits a subtotal after each run of rows that share a group
     * prefix. The prefix key is "key" plus the values of the group columns up to and including
     * subtotalGroupField. Example: rows keyed keyA, keyA, keyB yield A1, A2, subtotal A, B1,
     * subtotal B. A key not yet in keyMap after the first row triggers the previous group's
     * subtotal, and the last row always triggers one.
     */
    private List<JSONObject> addSubtotalRows(List<JSONObject> dataList, String subtotalGroupField) {
        List<JSONObject> newData = new LinkedList<>();
        Map<String, Object> keyMap = new HashMap<>(10);
        Map<String, Object> lastObj = new HashMap<>(10);
        if (OkConvertUtils.isNotEmpty(dataList)) {
            int i = 0;
            List<Map<String, Object>> totalList = new ArrayList<>();
            for (JSONObject datum : dataList) {
                JSONObject addMap = new JSONObject();
                String key = "key";
                for (GroupColumn groupColumn : getGroupNames()) {
                    String groupName = groupColumn.getNoSuffixColumn();
                    Object subtotalGroupValue = datum.get(groupName);
                    key = key + subtotalGroupValue;
                    addMap.put(groupName, subtotalGroupValue);
                    // The walk stops at the subtotal field, so columns after it in groupNames do
                    // not split the group.
                    if (groupName.equals(subtotalGroupField)) {
                        break;
                    }
                }
                // keyMap does two jobs. It is the set of seen group keys, with value true, and it
                // holds the latest subtotal values, which appendSubtotalRow copies into the new
                // row.
                Object check = keyMap.get(key);
                // A key not seen yet means the previous group has just ended. Its subtotal is
                // appended before the current row is added.
                if ((i > 0) && OkConvertUtils.isEmpty(check)) {
                    //相等则去上一条记录计算合计
                    appendSubtotalRow(newData, lastObj, keyMap, subtotalGroupField, totalList);

                    // 每个分组按列名动态列再求总计的行
                    for (int t = 0; t < (this.getGroupRightIndex()).size(); t++) {
                        // These loops only clear totalList, and only when groupRightIndex and the
                        // subtotal fields are non-empty. The next group's totals then start from
                        // an empty list.
                        if (OkConvertUtils.isNotEmpty(this.getSubtotalFieldList())) {
                            for (FuncField s : this.getSubtotalFieldList()) {
                                totalList.clear();
                            }
                        }

                    }
                }
                // Rows already flagged jeecg_total by an earlier pass stay out of totalList, so a
                // later pass does not add subtotal rows into its own totals.
                if (OkConvertUtils.isNotEmpty(this.getSubtotalFieldList())) {
                    Object tag = datum.get("jeecg_total");
                    if (OkConvertUtils.isEmpty(tag)) {
                        totalList.add(datum);
                    }
                }
                // lastObj holds only the group values of the latest row, up to the subtotal field.
                // appendSubtotalRow uses them as the label columns of the subtotal row.
                lastObj = addMap;
                newData.add(datum);
                // The last row closes the final group, so a subtotal is appended after it as well.
                if (i == dataList.size() - 1) {
                    appendSubtotalRow(newData, lastObj, keyMap, subtotalGroupField, totalList);
                }
                i++;
                // The key is recorded only after the boundary check, so the first row of each
                // group is the one that detects the change.
                keyMap.put(key, true);
            }
        }
        return newData;
    }

    /**
     * Computes each subtotal field once per groupRight key with calculateSubtotal over totalList
     * and stores it in keyMap as field_key, for example amount_East_A. The subtotal row therefore
     * lines up with the dynamic columns built by buildRowsFromMap. The new row is lastObj's group
     * values plus everything in keyMap, including its seen-key entries.
     */
    private void appendSubtotalRow(List<JSONObject> newData,
                                   Map<String, Object> lastObj, Map<String, Object> keyMap,
                                   String subtotalGroupField,
                                   List<Map<String, Object>> totalList) {
        // 每个分组按列名动态列再求总计的行
        for (int t = 0; t < (this.getGroupRightIndex()).size(); t++) {
            if (OkConvertUtils.isNotEmpty(this.getSubtotalFieldList())) {
                for (FuncField s : this.getSubtotalFieldList()) {
                    Object value = this.calculateSubtotal(this.getSubtotalFieldList(), totalList, s, "_" + (this.getGroupRightIndex()).get(t), this.getCalculationRulesMap());
                    keyMap.put(s.getFieldName() + "_" + (this.getGroupRightIndex()).get(t), value);
                }
            }

        }
        JSONObject addMap = new JSONObject();
        addMap.putAll(lastObj);
        // keyMap is merged after lastObj, so any name present in both takes the keyMap value.
        addMap.putAll(keyMap);
        Boolean tag = false;
        // Only the column named subtotalGroupField is relabelled, because tag is set and cleared
        // on that same column.
        for (GroupColumn groupColumn : getGroupNames()) {
            String groupName = groupColumn.getNoSuffixColumn();
            if (groupName.equals(subtotalGroupField)) {
                tag = true;
            }
            if (tag) {
                // The label is the group value, then the ^JCTS^ separator, then the column's total
                // text, which defaults to 合计. markTotalTitles later keeps only the part after the
                // separator.
                addMap.put(groupName, lastObj.get(subtotalGroupField) + "^JCTS^" + OkConvertUtils.getString(groupColumn.getTotalText(), "合计"));
                tag = false;
            }
        }
        // jeecg_total marks the row so later subtotal passes leave it out of their totals.
        addMap.put("jeecg_total", true);

        // 判断是否要添加合计的条件：没有任一合计行
        int hj_count = 0;
        // Counts group columns that already carry the ^JCTS^ separator. A lastObj taken from an
        // earlier pass's subtotal row brings its own marker, which makes a count of two.
        for (GroupColumn groupColumn : getGroupNames()) {
            String text = addMap.getString(groupColumn.getNoSuffixColumn());
            if (OkConvertUtils.isNotEmpty(text) && text.contains("^JCTS^")) {
                hj_count++;
            }
        }
        // The subtotal row is added only when at most one group column carries a marker.
        if (hj_count <= 1) {
            newData.add(addMap);
        }
    }


    /**
     * Produces one key per groupRight value path in the grouped data, joining encoded values with
     * _, down to three levels. A first-level list yields k, a second-level list yields k_k1, and a
     * third-level list yields k_k1_k2, or k_k1 when that list is empty. These keys must match the
     * suffixes buildRowsFromMap builds from row values; region East and city A give East_A in both
     * places.
     */
    private List<String> collectGroupRightIndex(List<Map<String, Object>> data,
                                                List<GroupColumn> groupRightColumn) {
        // Only column, sort and suffix text are copied into fresh GroupColumn objects before
        // grouping.
        List<GroupColumn> columns = new LinkedList<>();
        if (OkConvertUtils.isNotEmpty(groupRightColumn)) {
            for (GroupColumn groupColumn : groupRightColumn) {
                GroupColumn g1 = new GroupColumn();
                g1.setColumn(groupColumn.getColumn());
                g1.setSort(groupColumn.getSort());
                g1.setSuffixText(groupColumn.getSuffixText());
                columns.add(g1);
            }
        }
        Map<String, Object> result = RenderUtil.groupByColumns(data, columns);

        List<String> index = new LinkedList<>();
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            String k = "";
            Object keyObj = entry.getKey();
            if (keyObj != null) {
                k = keyObj.toString();
            }
            Object obj = entry.getValue();
            // Only HashMap and ArrayList values are recognised at each level; other map or list
            // types add no key.
            if (obj instanceof HashMap) {
                Map<String, Object> map = (HashMap<String, Object>) obj;
                for (Map.Entry<String, Object> entry1 : map.entrySet()) {
                    // encodeForKey output contains only letters and digits, which URLEncoder
                    // leaves unchanged. Encoding k again on every inner iteration therefore does
                    // not alter it.
                    String k1 = encodeForKey(entry1.getKey());
                    k = encodeForKey(k);
                    Object obj2 = entry1.getValue();
                    if (obj2 instanceof HashMap) {
                        Map<String, Object> map2 = (HashMap<String, Object>) obj2;
                        for (Map.Entry<String, Object> entry2 : map2.entrySet()) {
                            String k2 = encodeForKey(entry2.getKey());
                            Object obj3 = entry2.getValue();
                            if (obj3 instanceof ArrayList) {
                                List<JSONObject> list = (ArrayList<JSONObject>) obj3;
                                if (list.size() >= 1) {
                                    k2 = encodeForKey(k2);
                                    index.add(k + "_" + k1 + "_" + k2);
                                } else {
                                    index.add(k + "_" + k1);
                                }
                            }
                        }
                    } else {
                        index.add(k + "_" + k1);
                    }
                }
            }
            // A single-level groupRight grouping ends in lists at this level, which gives one-part
            // keys.
            if (obj instanceof ArrayList) {
                k = encodeForKey(k);
                index.add(k);
            }
        }
        return index;
    }

    /**
     * Builds a FreeMarker template that emits one row object per data item, keyed by item index
     * plus rowKey; for dataset d and rowKey 5 the rows are "5", "6" and so on. Before serialising,
     * the row's cells are widened. With groupUp columns, each dynamic cell is copied once per
     * groupRightIndex key; without them, expandLevelOne walks the grouped map. The row above
     * (lastRow) and the rows in afterRows are widened in place alongside.
     */
    private String buildDynamicTemplate(RenderInfo renderInfo, String rowStr, Integer rowKey,
                                        String dataSetKey, JSONObject currentRow, JSONObject lastRow, List<JSONObject> afterRows) {
        List<GroupColumn> groupUpColumns = renderInfo.getGroupUpColumn();
        StringBuilder tbl = new StringBuilder();
        tbl.append("{");
        tbl.append(String.format("<#list list as %s>", dataSetKey));
        tbl.append(String.format("\"${%s_index+%s}\":", dataSetKey, rowKey));
        JSONObject rowObject = JSONObject.parseObject(rowStr, Feature.OrderedField);
        // setJimuRowId runs before the cells are read, so the jimu_row_id values suffixed below
        // are the ones it leaves on the row.
        RowIdHelper.setJimuRowId(rowObject);
        JSONObject cellsObj = rowObject.getJSONObject("cells");
        // Cells are read from cellsObj and written to a separately parsed copy. Inserting copies
        // therefore never disturbs the iteration or the original cell texts.
        JSONObject copyCellsObj = JSONObject.parseObject(cellsObj.toString(), Feature.OrderedField);
        // Cells of the row above the dynamic row, widened in step with the data row.
        JSONObject lastCellObj = RenderUtil.getRowCells(lastRow);
        JSONObject cols = renderInfo.getCols();

        // 保存动态列最后的位置，保存动态列后所有列
        Integer globalIndex = 0;
        // Three kinds of cells are held until the last pass and then put back: static cells
        // displaced by copies (afterDynamicCols), static text cells left of the dynamic range
        // (beforeDynamicCols), and displaced cells of the row above (totalTitleObjList).
        List<JSONObject> afterDynamicCols = new LinkedList<>();
        Map<Integer, JSONObject> beforeDynamicCols = new HashMap<>();
        List<JSONObject> totalTitleObjList = new LinkedList<>();
        if (OkConvertUtils.isNotEmpty(groupUpColumns)) {
            // 处理动态列
            for (int i = 0; i < this.getGroupRightIndex().size(); i++) {
                // Each pass over the original cells handles one groupRightIndex key, i.
                for (Map.Entry<String, Object> entry : cellsObj.entrySet()) {
                    Integer cellKey = Integer.parseInt(entry.getKey());
                    JSONObject cell = (JSONObject) entry.getValue();
                    String text = cell.getString("text");
                    String jimuRowId = cell.getString("jimu_row_id");
                    // Regex group 2 of the cell text is the field name; only fields named in
                    // dynamicColumns are copied.
                    String field = RegexMatches.extractGroup(text, 2);
                    if (OkConvertUtils.isNotEmpty(field)) {
                        Optional<DynamicColumn> cartOptional = this.getDynamicColumns().stream().
                                filter(item -> item.getName().equals(field)).findFirst();
                        if (cartOptional.isPresent()) {
                            // The first key reuses the original positions: the copy's cell only
                            // gets the _key suffix on its text and jimu_row_id.
                            if (i == 0) {
                                JSONObject e = (JSONObject) copyCellsObj.get(cellKey);
                                e.put("text",
                                        appendIndexToText(text, "_" + this.getGroupRightIndex().get(i)));
                                e.put("jimu_row_id",
                                        appendIndexToText(jimuRowId, "_" + this.getGroupRightIndex().get(i)));
                                continue;
                            } else {
                                // 动态列
                                Integer index = (this.getDynamicColumns().size()) * i + (int) cellKey;
                                // 在复制的新列后面添加新的一动态列，原来的一列不变
                                int s = index - this.getDynamicColumns().size() * i;
                                // index is the dynamic column count times i plus the original
                                // column, and s recovers the original column. With dynamic cells
                                // at 3 and 4 and three keys, key 1 writes columns 5 and 6 and key
                                // 2 writes 7 and 8, each copying the width of column 3 or 4.
                                JSONObject colWidth = cols.getJSONObject(s + "");
                                if (OkConvertUtils.isNotEmpty(colWidth)) {
                                    renderInfo.addCols(index + "", JSONObject.parseObject(JSONObject.toJSONString(colWidth)));
                                }
                                JSONObject newCell = new JSONObject();
                                newCell.putAll(cell);

                                // 处理text字段
                                String newText = newCell.getString("text");
                                newText = appendIndexToText(newText, "_" + this.getGroupRightIndex().get(i));
                                newCell.put("text", newText);

                                // 处理jimu_row_id字段
                                String jimuRowNewText = newCell.getString("jimu_row_id");
                                jimuRowNewText = appendIndexToText(jimuRowNewText, "_" + this.getGroupRightIndex().get(i));
                                newCell.put("jimu_row_id", jimuRowNewText);

                                // Whatever already sits at index in the copy is a static cell to
                                // the right of the block. It is saved before being overwritten.
                                JSONObject n = copyCellsObj.getJSONObject(index.toString());
                                if (OkConvertUtils.isNotEmpty(n)) {
                                    afterDynamicCols.add(n);
                                }
                                copyCellsObj.put(index.toString(), newCell);

                                // The cell above the original column is copied to index in the
                                // previous row, and any cell already there is saved for
                                // re-placement.
                                if (OkConvertUtils.isNotEmpty(lastCellObj)) {
                                    Object cells = lastCellObj.getJSONObject(cellKey.toString());
                                    if (OkConvertUtils.isNotEmpty(cells)) {
                                        JSONObject newLastCell = JSONObject.parseObject(cells.toString());
                                        JSONObject n1 = lastCellObj.getJSONObject(index.toString());
                                        if (OkConvertUtils.isNotEmpty(n1)) {
                                            totalTitleObjList.add(n1);
                                        }
                                        lastCellObj.put(index.toString(), newLastCell);
                                    }
                                }
                                // In each following row that has a cell under the original column,
                                // that cell is copied to index with RenderUtil.relocateCell. A
                                // displaced cell is kept on the row in a temporary
                                // tempLineEndCells list. The scan stops at the first following row
                                // that has no cells.
                                if (OkConvertUtils.isNotEmpty(afterRows)) {

                                    for (int j = 0, size = afterRows.size(); j < size; j++) {
                                        JSONObject afterRow = afterRows.get(j);
                                        JSONObject afterRowCells = afterRow.getJSONObject("cells");
                                        if (OkConvertUtils.isEmpty(afterRowCells)) {
                                            break;
                                        }
                                        JSONObject afterRowCell = afterRowCells.getJSONObject(cellKey.toString());
                                        if (!OkConvertUtils.isEmpty(afterRowCell)) {
                                            JSONObject n2 = afterRowCells.getJSONObject(index.toString());
                                            if (OkConvertUtils.isNotEmpty(n2)) {
                                                List<JSONObject> lineEndCells = new LinkedList<>();
                                                if (afterRow.containsKey("tempLineEndCells")) {
                                                    lineEndCells = (List<JSONObject>) afterRow.get("tempLineEndCells");
                                                } else {
                                                    afterRow.put("tempLineEndCells", lineEndCells);
                                                }
                                                lineEndCells.add(n2);
                                            }
                                            JSONObject newAfterRowCell = JSONObject.parseObject(afterRowCell.toString());
                                            RenderUtil.relocateCell(newAfterRowCell, index);
                                            afterRowCells.put(index.toString(), newAfterRowCell);
                                        }
                                    }
                                }
                                // globalIndex ends as the last column written, and the trailing
                                // cells are re-attached after it.
                                globalIndex = index;
                            }
                        }
                    } else {
                        if (OkConvertUtils.isNotEmpty(text)) {
                            // Non-dynamic text cells left of the dynamic range are remembered, so
                            // their row references can be rewritten once the last key is known.
                            if (cellKey < this.getDynamicCellRange()[0]) {
                                beforeDynamicCols.put(cellKey, cell);
                            }
                        }
                    }
                }

                // All re-placement happens after the last key, when globalIndex and the
                // displaced-cell lists are complete.
                if (i == this.getGroupRightIndex().size() - 1) {
                    // 动态列前面的列后续行不变
                    int finalI = i;
                    // Leading cells are written back at their own columns after applyDynamicIndex
                    // rewrites their text for the final key count.
                    if (OkConvertUtils.isNotEmpty(beforeDynamicCols)) {
                        beforeDynamicCols.forEach((index, cell) -> {
                            applyDynamicIndex(dataSetKey, cell, finalI);
                            copyCellsObj.put(index.toString(), cell);
                        });
                    }
                    if (OkConvertUtils.isNotEmpty(afterDynamicCols)) {
                        // 将动态列后的数据复制到re.cellsObj动态列后
                        Integer index = globalIndex + 1;
                        // Displaced static cells are appended in order right after the block.
                        // Example: a block ending at 8 puts the cells formerly at 5 and 6 at 9 and
                        // 10.
                        for (JSONObject jsonObject : afterDynamicCols) {
                            applyDynamicIndex(dataSetKey, jsonObject, finalI);
                            copyCellsObj.put(index.toString(), jsonObject);
                            index++;
                        }
                    } else {
                        // 动态列后，后面的所有列（有些模版经多次压缩、删除后，仍然有坐标不对，原先模版会只有一个美化的单元格的单元格，所有把动态列后的所有列都对齐处理）
                        Integer[] dynamicRange = this.getDynamicCellRange();
                        // When nothing was displaced, cells after the range end are rewritten in
                        // place. This starts at range end plus one and continues through
                        // consecutive keys until the first gap.
                        if (OkConvertUtils.isNotEmpty(dynamicRange) && dynamicRange.length == 2) {
                            Integer dynamicEndCellIx = dynamicRange[1];
                            if (OkConvertUtils.isNotEmpty(dynamicEndCellIx)) {
                                JSONObject cell;
                                // dynamicEndCellIx is incremented inside the condition, so the
                                // first cell checked is the one right after the range.
                                if (copyCellsObj.containsKey((dynamicEndCellIx = dynamicEndCellIx + 1).toString())) {
                                    cell = copyCellsObj.getJSONObject(dynamicEndCellIx.toString());
                                    applyDynamicIndex(dataSetKey, cell, finalI);
                                    copyCellsObj.put(dynamicEndCellIx.toString(), cell);

                                    while (copyCellsObj.containsKey((dynamicEndCellIx = dynamicEndCellIx + 1).toString())) {
                                        cell = copyCellsObj.getJSONObject(dynamicEndCellIx.toString());
                                        applyDynamicIndex(dataSetKey, cell, finalI);
                                        copyCellsObj.put(dynamicEndCellIx.toString(), cell);
                                    }
                                }
                            }

                        }
                    }
                    // Displaced cells of the row above go right after the block, in the same
                    // order.
                    if (OkConvertUtils.isNotEmpty(totalTitleObjList)) {
                        // 将合计数据复制到re.lastCellObj动态列后
                        Integer index = globalIndex + 1;
                        for (JSONObject jsonObject : totalTitleObjList) {
                            lastCellObj.put(index.toString(), jsonObject);
                            index++;
                        }
                    }
                    if (OkConvertUtils.isNotEmpty(afterRows)) {
                        for (JSONObject afterRow : afterRows) {
                            if (afterRow.containsKey("tempLineEndCells")) {
                                JSONObject afterRowCells = afterRow.getJSONObject("cells");
                                List<JSONObject> lineEndCells = (List<JSONObject>) afterRow.get("tempLineEndCells");
                                Integer index = globalIndex + 1;
                                for (JSONObject jsonObject : lineEndCells) {
                                    String text = jsonObject.getString("text");
                                    // Displaced cells of following rows are re-placed after the
                                    // block. Only those whose text contains an Excel function name
                                    // are relocated.
                                    if (OkConvertUtils.isNotEmpty(text)
                                            && Arrays.stream(CommonConstants.EXCEL_FUNCTIONS)
                                            .anyMatch(s -> text.toUpperCase().contains(s))) {
                                        RenderUtil.relocateCell(jsonObject, index);
                                    }
                                    afterRowCells.put(index.toString(), jsonObject);
                                    index++;
                                }
                                // tempLineEndCells is removed so the working list does not appear
                                // in the serialised row.
                                afterRow.remove("tempLineEndCells");
                            }
                        }
                    }
                }

            }
        } else {
            // 处理动态列在第一个分组字段下面
            this.setDynamicCellIndex(0);
            // Without groupUp columns the cursor starts at 0, and expandLevelOne lays out one copy
            // per leaf group of mapData.
            this.expandLevelOne(renderInfo, cellsObj, copyCellsObj, lastCellObj, afterRows, this.getMapData());
        }
        // Passes the number of extra blocks, which is the key count minus one.
        RenderUtil.shiftHiddenColumns(renderInfo, this.getDynamicCellRange(), (this.getGroupRightIndex()).size() - 1);

        rowObject.put("cells", copyCellsObj);
        tbl.append(rowObject.toString());
        // A comma follows every row except the last, which keeps the rendered output valid JSON.
        tbl.append(String.format("<#if %s_has_next>,</#if>", dataSetKey));
        tbl.append("</#list>");
        tbl.append("}");
        return tbl.toString();
    }

    /**
     * Decides whether a row after the dynamic row takes part in widening. afterIx is the distance
     * from the dynamic row. Distance 1 always qualifies; a farther row qualifies only when some
     * cell in the dynamic column range has rightFollowExten other than default. renderRows stops
     * collecting at the first false, so afterRows is a run of adjacent rows. dynamicCellRange must
     * already be set by renderRow.
     */
    private boolean hasFollowExtension(int afterIx, JSONObject row) {
        // 第一个不需要判断间隔
        if (afterIx > 1) {
            JSONObject currentCells = row.getJSONObject("cells");
            Integer[] dynamicRange = this.getDynamicCellRange();
            for (int i = dynamicRange[0]; i <= dynamicRange[1]; i++) {
                if (!OkConvertUtils.isEmpty(currentCells)) {
                    JSONObject cell = currentCells.getJSONObject(String.valueOf(i));
                    if (!OkConvertUtils.isEmpty(cell)) {
                        String followExt = cell.getString("rightFollowExten");
                        if (OkConvertUtils.isNotEmpty(followExt)) {
                            if (!followExt.equals("default")) {
                                return true;
                            }
                        }
                    }
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Rewrites a static cell so it points at the right data row for each generated row. For a
     * formula cell, shiftCellFormula is called with steps n, 2n, up to i·n, where n is the dynamic
     * column count, adding a shifted copy of each argument for every extra block. Then each
     * cell-mark triple in the text is replaced by its second element followed by ${ third +
     * dataset_index }. Other cells go through replaceRowIndex with the pattern ${ds_index+%s}.
     */
    private void applyDynamicIndex(String dataSetKey, JSONObject jsonObject, int i) {
        String afterDynamicColText = jsonObject.getString("text");
        String finalAfterDynamicColText = afterDynamicColText;
        // A formula is recognised when any Excel function name appears in the upper-cased text.
        if (OkConvertUtils.isNotEmpty(afterDynamicColText)
                && Arrays.stream(CommonConstants.EXCEL_FUNCTIONS)
                .anyMatch(s -> finalAfterDynamicColText.toUpperCase().contains(s))) {
            // 更新公式引用单元格的坐标
            for (int upExpArgIx = 1; upExpArgIx <= i; upExpArgIx++) {
                // Each call starts again from the text stored in oriTxtBefArgUp, so the steps add
                // new arguments rather than shifting earlier ones.
                shiftCellFormula(jsonObject, (getDynamicColumns().size()) * upExpArgIx);
            }

            afterDynamicColText = jsonObject.getString("text");
            List cellMarks = RegexMatches.findCellMarks(afterDynamicColText);
            if (OkConvertUtils.isNotEmpty(cellMarks)) {
                // findCellMarks returns its results in groups of three, so the loop steps by three
                // and uses elements 0, 1 and 2 of each group.
                for (int marksIx = 0; marksIx < cellMarks.size(); marksIx += 3) {
                    afterDynamicColText = afterDynamicColText.replace((CharSequence) cellMarks.get(marksIx),
                            cellMarks.get(marksIx + 1) +
                            "${ " + cellMarks.get(marksIx + 2) + " + " + dataSetKey + "_index }");
                }
            }
            jsonObject.put("calcfunc", true);
        } else {
            afterDynamicColText = JmReportUtil.replaceRowIndex(afterDynamicColText,
                    String.format("${%s_index+%s}", dataSetKey, "%s"));
        }
        jsonObject.put("text", afterDynamicColText);
    }


    /**
     * Adds suffix i to the field references in cell text. Distinct {x.y} matches are collected
     * first. When containsFormula reports a formula and several fields appear, each field gets the
     * suffix and a ?number cast: the first in place, the others prefixed with the dataset key from
     * regex group 1. A single field gets the suffix after its .field occurrence, so ${d.amount}
     * with _East becomes ${d.amount_East}. appendIndexToFormula then handles function calls.
     */
    private String appendIndexToText(String cellText, Object i) {
        List<String> fieldList = RegexMatches.findAllMatches(cellText, "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
        if (fieldList != null) {
            //去重
            fieldList = fieldList.stream().distinct().collect(Collectors.toList());
        }
        //2、判断是否是公式，是就按字段进行解析处理
        Boolean tag = RenderUtil.containsFormula(cellText, CommonConstants.REPORT_FUNCTIONS);
        if (tag) {
            if (OkConvertUtils.isNotEmpty(fieldList) && fieldList.size() > 1) {
                String dbKey = RegexMatches.extractGroup(cellText, 1);
                int start = 0;
                String text = "";
                for (String field : fieldList) {
                    if (start == 0) {
                        text = String.format(field + "%s?number", i);
                    } else {
                        text = String.format(dbKey + "." + field + "%s?number", i);
                    }
                    // replaceFirst rewrites only the first occurrence. It targets a .field
                    // reference, or else one joined by a plus sign.
                    if (cellText.indexOf("." + field) > -1) {
                        cellText = cellText.replaceFirst("." + field, "." + text);
                    } else {
                        cellText = cellText.replaceFirst("\\+" + field, "\\+" + text);
                    }
                    start++;
                }
            } else {
                String field = RegexMatches.extractGroup(cellText, 2);
                if (cellText.contains("." + field)) {
                    cellText = cellText.replace("." + field, "." + field + i);
                } else {
                    cellText = cellText.replace(field, field + i);
                }
            }
        }
        //3、判断是否是函数，是就按字段进行解析处理
        cellText = appendIndexToFormula(cellText, i.toString());
        return cellText;
    }

    /**
     * When RenderUtil.containsFunction finds a report function and parseFunction yields a field
     * part, each dynamic column name that is not itself a function gets the suffix wherever it
     * appears in the text. For example, amount with _East_A becomes amount_East_A. Without dynamic
     * columns, the text is returned as given.
     */
    private String appendIndexToFormula(String cellText, String i) {
        Boolean tag = RenderUtil.containsFunction(cellText, CommonConstants.REPORT_FUNCTIONS);
        if (tag) {
            String fieldsText = RegexMatches.extractGroup(cellText, 1);
            String fields = RegexMatches.extractGroup(cellText, 2);
            List<String> list = RegexMatches.parseFunction(fields);
            if (OkConvertUtils.isNotEmpty(list)) {
                String func = list.get(1);//函数名
                String field = list.get(2);//字段集合
                if (OkConvertUtils.isNotEmpty(field)) {
                    String[] array = field.split(",");
                    String[] fieldArray = array[2].split(",");
                    String str = "";
                    int n = 0;
                    if (OkConvertUtils.isNotEmpty(this.getDynamicColumns())) {
                        for (DynamicColumn dynamicColumn : this.getDynamicColumns()) {
                            if (OkConvertUtils.isNotEmpty(dynamicColumn.getName())) {
                                //兼容个别报表，特殊列（动态列后一列）都添加到动态列最后
                                if (!RenderUtil.containsFunction(dynamicColumn.getName(), CommonConstants.REPORT_FUNCTIONS)) {
                                    cellText = cellText.replace(dynamicColumn.getName(), dynamicColumn.getName() + i);
                                }
                            }
                        }
                        str = cellText;

                    } else {
                        // sum义join等函数 = 表名.字段
                        for (String s : fieldArray) {
                            str = str + (s.replace("'", "")) + i;
                            n++;
                            if (n < fieldArray.length) {
                                str += ",";
                            }
                        }
                    }
                    LOG.debug("单元格公式：" + cellText);
                }
            }
        }
        return cellText;
    }


    /**
     * 其它单元格都要加上偏移量
     *
     * @param cellsObj 单元格列表
     * @param index    插入下标
     * @param newCell  新的合计单元格对象
     */
    private void insertCell(JSONObject cellsObj, Integer index, JSONObject newCell) {
        // Every cell keyed above index is also written under key+1, and newCell then takes index.
        // Keys are parsed as integers, so cellsObj may hold only numeric keys. mergeEachRows wraps
        // its call in try/catch.
        for (Map.Entry<String, Object> entry : cellsObj.entrySet()) {
            Integer key = Integer.parseInt(entry.getKey());
            if (key > index) {
                Integer newKey = key + 1;
                cellsObj.put(newKey.toString(), entry.getValue());
            }
        }
        cellsObj.put(index.toString(), newCell);
    }

    /**
     * 插入单元格
     *
     * @param cellsObj 单元格列表
     * @param index    插入下标
     * @param newCell  新的单元格对象
     */
    private void insertCellShifted(JSONObject cellsObj, Integer index, JSONObject newCell) {
        // Performs the same shift-then-place steps as insertCell, with the same numeric-key
        // requirement.
        for (Map.Entry<String, Object> entry : cellsObj.entrySet()) {
            Integer key = Integer.parseInt(entry.getKey());
            if (key > index) {
                Integer newKey = key + 1;
                cellsObj.put(newKey.toString(), entry.getValue());
            }
        }

        cellsObj.put(index.toString(), newCell);
    }

    /**
     * 处理动态行
     * 处理后重新计算动态行复制的要点
     */
    private void mergeEachRows(RenderInfo renderInfo, JSONObject rows) {

        // Widens each registered groupRight header row in registration order, which is also its
        // level: level 0 uses groupRightColumn 0's values and child sizes, level 1 uses column 1,
        // and so on. For every value, the header cell is copied and given a column span equal to
        // the number of data columns under that value. Cells to its right are lifted out first and
        // re-placed after the last copy. Finally, the title row above the first header row is
        // stretched to the widest header.
        if (OkConvertUtils.isNotEmpty(renderInfo.getEachRowObj())) {

            Integer eachRowIndex = 0;
            String rowIndex = "";
            Map<String, Object> eachObj = renderInfo.getEachRowObj();
            List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();
            List<JSONObject> endObjList;
            // 记录因动态行变化被横向后移的单元格，需要补全后移空间
            Map<Integer, Map<Integer, Integer>> endCellMargeData = new HashMap<>();
            // 记录动态行组后最右侧的列下标，用于回溯检查填补标题列合并
            int tableMaxCelIx = 0;

            // endCellMargeData maps a row index to the columns, with widths, taken there by end
            // cells merged down from rows above. tableMaxCelIx tracks the widest header end
            // column.
            for (Map.Entry<String, Object> rowEntry : eachObj.entrySet()) {

                endObjList = new LinkedList<>();
                Object rowKey = rowEntry.getKey();
                Integer size = 0;
                int i = 0;
                JSONObject cellFirst = null;
                Integer firstCellKey = 0;
                JSONObject rowObj = (JSONObject) rowEntry.getValue();
                JSONObject cells = rowObj.getJSONObject("cells");
                JSONObject copyCells = new JSONObject();
                //排除空值的分组行

                for (Map.Entry<String, Object> entry : cells.entrySet()) {
                    JSONObject cell = (JSONObject) entry.getValue();
                    String text = cell.getString("text");
                    Object key = entry.getKey();
                    if (OkConvertUtils.isNotEmpty(text)) {
                        copyCells.put(key.toString(), cell);
                    }
                }
                // Only cells with text are kept, sorted by column, so later loops see them left to
                // right.
                if (OkConvertUtils.isNotEmpty(copyCells)) {
                    copyCells = JmReportUtil.sortCells(copyCells);
                }
                // 显示数据的单元格数量，对应groupRight()展开的字段数量
                String eachField;
                List<String> dynamicCellsData = new LinkedList<>();
                List<Integer> groupField = new LinkedList<>();
                Integer count = this.getDynamicColumns().size();
                // A row with an each field uses its level's values, suffix and row key. A row
                // without one keeps an empty value list and only goes through the blanking step
                // below.
                eachField = RenderUtil.getEachField(copyCells);
                String suffix = "";
                if (OkConvertUtils.isNotEmpty(eachField)) {
                    // eachRowIndex is the header row's position among the registered rows and
                    // doubles as the groupRight column level.
                    dynamicCellsData = groupRightColumn.get(eachRowIndex).getValues();
                    //获取当前行groupRight()列对应的字段值
                    groupField = this.getGroupFieldList().get(eachRowIndex.toString());
                    suffix = groupRightColumn.get(eachRowIndex).getSuffixText();
                    rowIndex = groupRightColumn.get(eachRowIndex).getRowKey();
                }
                // 合并单元格之后的增量索引
                Integer cellIndex = 0;
                // 记录上一个循环内合并的列数
                Integer lastMergeNum = 0;
                // One pass per value. i counts passes, so the first pass also locates the template
                // cell.
                for (int t = 0; t < dynamicCellsData.size(); t++) {
                    Integer mergeNum = 1;
                    int childSizeStartIx = 0;
                    int childSizeEndIx = 1;
                    int childSizeSize = eachObj.size();

                    //这里有应对多层循环
                    for (int start = eachRowIndex; start < eachObj.size(); start++) {
                        // mergeNum is the number of data columns under value t. It starts from the
                        // value's own child size. Each deeper level then adds the extra columns
                        // (size minus one) of the children in the window set by the previous
                        // level, or, for a level with no child sizes, multiplies by the dynamic
                        // column count when that count exceeds one. Example: level-0 sizes [2,3]
                        // and level-1 sizes [2,2,...] give 2 + 1 + 1 = 4 columns for the first
                        // value.
                        List childSize = groupRightColumn.get(start).getChildSize();
                        if (OkConvertUtils.isNotEmpty(childSize)) {
                            if (start == eachRowIndex) {
                                mergeNum *= (Integer) childSize.get(t);
                            } else {
                                //针对多层递归处理
                                for (int i1 = childSizeStartIx; i1 < childSizeEndIx && i1 < childSize.size(); i1++) {
                                    Integer childSizeNum = (Integer) childSize.get(i1);
                                    if (childSizeNum > 1) {
                                        mergeNum += (childSizeNum - 1);
                                    }
                                }
                            }
                        } else {

                            //当多行设置动态列时候，每行都有个动态列。充当循环
                            if (this.getDynamicColumns().size() > 1) {
                                mergeNum *= this.getDynamicColumns().size();
                            }
                        }

                        // The window for the next level runs from t·mergeNum up to (t+1)·mergeNum,
                        // using the count reached so far.
                        childSizeStartIx = t * mergeNum;
                        childSizeEndIx = (t + 1) * mergeNum;

                    }
                    String cellKey = "";

                    for (Map.Entry<String, Object> entry : copyCells.entrySet()) {
                        cellKey = entry.getKey();
                        JSONObject cell = (JSONObject) entry.getValue();
                        Object merge = cell.get("merge");
                        String direction = cell.getString("direction");
                        String text = cell.getString("text");
                        if (OkConvertUtils.isEmpty(text)) {
                            continue;
                        }
                        // A cell with a direction but no merge gets a [0,0] merge, so it is
                        // handled like the merged cells.
                        if (OkConvertUtils.isEmpty(merge) && OkConvertUtils.isNotEmpty(direction)) {
                            JSONArray array = new JSONArray();
                            array.set(0, 0);
                            array.set(1, 0);
                            cell.put("merge", array);
                            merge = cell.get("merge");
                        }
                        if (OkConvertUtils.isNotEmpty(merge)) {
                            JSONArray mergeArray = (JSONArray) merge;
                            if (this.getGroupFieldList().isEmpty()) {

                            }
                            // The groupRight placeholder cell gets the value plus suffix, and
                            // merge element 1 becomes mergeNum − 1, the number of extra columns it
                            // spans.
                            if (ReportUtil.isGroupRightField(text, renderInfo.getGroupRightColumn())) {
                                cell.put("text", dynamicCellsData.get(t) + suffix);
                                mergeArray.set(1, mergeNum - 1); //向下合并设置 ，合并多行
                                // On the first pass this cell is remembered as the template for
                                // later copies, and its column becomes the starting cellIndex.
                                if (i == 0) {
                                    //第一条记录
                                    //需要填充文本值
                                    cellFirst = cell;
                                    size = (Integer) mergeArray.get(1);
                                    firstCellKey = Integer.parseInt(cellKey);
                                    cellIndex = firstCellKey;
                                }
                            }

                        }
                    }
                    // 从左至右计算过程中，后续的单元格都会横向移动，因此需要记住当前的坐标，把记下的值标识出来，禁止后续的复制拷贝进行二次位移
                    if (i == 0) {
                        // Everything right of the template cell is moved into endObjList on the
                        // first pass, so later inserts cannot shift those cells twice.
                        moveCellsFrom(copyCells, cellIndex + 1, endObjList);
                    }
                    /*
                     * 1、第一次执行不需要处理，只使用该用来保存要复制的单元格的第一个单元格
                     * 2、复制新单元格的原理可以理解为把第一个单元格赋值到新单元格
                     * 3、然后按规则修改单元格文本，添加到原单元格列表的特定位置，
                     *    因为每次循环是一列，向右修改循环会错位，因此单元格按顺序添加到最后
                     * */
                    if (i > 0) {
                        //根据第一个单元格进行复制
                        JSONObject newCell = new JSONObject();
                        // Copies keep the template's merge element 0 and take mergeNum − 1 as
                        // element 1.
                        if (OkConvertUtils.isNotEmpty(cellFirst)) {
                            newCell.putAll(cellFirst);
                            JSONArray array = new JSONArray();
                            if (newCell.getJSONArray("merge") != null) {
                                JSONArray tempx = newCell.getJSONArray("merge");
                                if (tempx != null) {
                                    if (tempx.size() == 2) {
                                        array.set(0, tempx.get(0));
                                    }
                                }

                            }
                            // cellIndex advances by the previous value's span: a first value at
                            // column 2 spanning 4 columns puts the second value at 6.
                            if (mergeNum >= 1) {
                                array.set(1, mergeNum - 1);//合并n行
                                newCell.put("merge", array);
                                //需要根据上一次的合并行数和本次的合并行数进行计算
                                cellIndex = cellIndex + lastMergeNum;
                                size = (Integer) array.get(1);
                            } else {
                                // 不合并就是+1，单元格格式不用管，之后会向右复制修改
                                cellIndex = cellIndex + 1;
                            }
                            newCell.put("text", dynamicCellsData.get(t) + suffix);

                            try {
                                // A one-column copy drops its merge unless merge element 0 is
                                // above 0.
                                if (mergeNum == 1) {
                                    boolean needRemove = true;
                                    JSONArray mergeArray = newCell.getJSONArray("merge");
                                    if (mergeArray != null && mergeArray.size() == 2) {
                                        Integer rowSpan = mergeArray.getInteger(0);
                                        if (rowSpan != null && rowSpan > 0) {
                                            needRemove = false;
                                        }
                                    }
                                    if (needRemove) {
                                        newCell.remove("merge");
                                    }
                                }
                                insertCell(copyCells, cellIndex, newCell);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                        }
                    }
                    i++;
                    // 每轮内部补充结束行
                    if (i == dynamicCellsData.size()) {
                        // After the last value, the lifted cells resume at the first free column,
                        // cellIndex + last span + 1. Example: a last copy at 6 with 3 extra
                        // columns gives 10.
                        Integer index = cellIndex + size + 1;
                        if (OkConvertUtils.isNotEmpty(endObjList)) {
                            int rowIx = Integer.parseInt(rowIndex);
                            // 处理当前行但受上一组边界影响的单元格下标位移
                            for (JSONObject jsonObject : endObjList) {
                                // Columns taken in this row by cells merged down from an earlier
                                // row push the index right by their recorded width. Each entry is
                                // used once and then removed.
                                Map<Integer, Integer> currentMergeData = endCellMargeData.get(rowIx);
                                if (OkConvertUtils.isNotEmpty(currentMergeData)) {
                                    Iterator<Integer> cmIt = currentMergeData.keySet().iterator();
                                    while (cmIt.hasNext()) {
                                        Integer affectedColIx = cmIt.next();
                                        // 补全后移的单元格坐标
                                        if (affectedColIx <= index) {
                                            index += currentMergeData.get(affectedColIx);
                                            // 清理误差坐标
                                            cmIt.remove();
                                        }
                                    }
                                }
                                copyCells.put(index.toString(), jsonObject);
                                JSONArray merge = jsonObject.getJSONArray("merge");
                                if (OkConvertUtils.isNotEmpty(merge)) {
                                    int rowspan = merge.getIntValue(0);
                                    int colspan = merge.getIntValue(1);
                                    // A lifted cell spanning rows downward records its column and
                                    // width (colspan + 1) for each covered row below, so those
                                    // rows skip that space.
                                    if (rowspan > 0) {
                                        // 记录下纵向形成边界后，对应列下标的偏移量，并向下传递
                                        for(int i1 = 1; i1 <= rowspan; i1++) {
                                            int affectedRowIx = rowIx + i1;
                                            Map<Integer, Integer> tempMergeData = endCellMargeData.get(affectedRowIx);
                                            if(null == tempMergeData) {
                                                tempMergeData = new HashMap<>();
                                            }
                                            // 记录下当前被前面影响的列下标，横向至少有一个单元格
                                            tempMergeData.put(index, colspan + 1);
                                            endCellMargeData.put(affectedRowIx, tempMergeData);
                                        }
                                    }
                                    // The index moves past the cell's extra columns and then one
                                    // more for the cell itself.
                                    index += colspan;
                                }
                                index++;
                            }
                        }
                        // tableMaxCelIx keeps the largest end column across all header rows.
                        tableMaxCelIx = index > tableMaxCelIx ? index : tableMaxCelIx;
                    }

                    lastMergeNum = mergeNum;
                }
                //注意：字段名和分组名称相同的处理问题。
                if (dynamicCellsData.size() == 0) {
                    // With no values, cells whose text equals the row's registration key are
                    // blanked. copyCells holds only cells with text, so text is not null here.
                    for (Map.Entry<String, Object> entry : copyCells.entrySet()) {
                        JSONObject cell = (JSONObject) entry.getValue();
                        Object merge = cell.get("merge");

                        String direction = cell.getString("direction");
                        String text = cell.getString("text");
                        if (text.equals(rowKey.toString())) {
                            cell.put("text", "");
                        }
                    }
                }
                rowObj.put("cells", copyCells);
                // Merges are registered with renderInfo using the row key of the last level that
                // had an each field.
                addMergeInfo(renderInfo, copyCells, rowIndex);
                eachRowIndex++;
            }
            // 补充标题行的列合并
            if(OkConvertUtils.isNotEmpty(groupRightColumn)) {
                // The row just above the first groupRight header is treated as the table title
                // row. Its rightmost text cell left of tableMaxCelIx is stretched to end at column
                // tableMaxCelIx − 1; a cell at 0 with maximum 10 gets a span of 9. Nothing happens
                // when that header is row 0.
                int firstRightColRowKey = Integer.parseInt(groupRightColumn.get(0).getRowKey());
                if(firstRightColRowKey > 0) {
                    int tableTitleRowKey = firstRightColRowKey - 1;
                    JSONObject tableTitleRow = rows.getJSONObject(tableTitleRowKey + "");
                    if(tableTitleRow != null) {
                        JSONObject titleRowCells = tableTitleRow.getJSONObject("cells");
                        if(null != titleRowCells) {
                            // 从右向左修改标题行的最右一个单元格
                            ArrayList<String> titleRowCellKeys = new ArrayList<>(titleRowCells.keySet());
                            for(int i = titleRowCellKeys.size() - 1; i >= 0; i--) {
                                String colIx = titleRowCellKeys.get(i);
                                if(Integer.parseInt(colIx) < tableMaxCelIx) {
                                    JSONObject willMargeTitleCol = titleRowCells.getJSONObject(colIx);
                                    String text = willMargeTitleCol.getString("text");
                                    if(!OkConvertUtils.isEmpty(text)) {
                                        int mergeColCount = tableMaxCelIx - Integer.parseInt(colIx) - 1;
                                        JSONArray tempMerge = null;
                                        if(willMargeTitleCol.getJSONArray("merge") != null) {
                                            tempMerge = willMargeTitleCol.getJSONArray("merge");
                                        } else {
                                            tempMerge = new JSONArray();
                                            tempMerge.set(0, 0);
                                        }
                                        tempMerge.set(1, mergeColCount);
                                        willMargeTitleCol.put("merge", tempMerge);
                                        // return stops after the first matching cell and also ends
                                        // the method.
                                        return;
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Removes every cell at or right of beginIndex from cells and appends it to endObjList in key
     * order. Keys are iterated on an ordered copy, so removals do not disturb the loop. Keys must
     * be numeric.
     */
    private static void moveCellsFrom(JSONObject cells, Integer beginIndex, List<JSONObject> endObjList) {
        JSONObject tempCopyCells = new JSONObject(true);
        tempCopyCells.putAll(cells);
        tempCopyCells.keySet().forEach(key -> {
            if (OkConvertUtils.isNotEmpty(key)) {
                if (Integer.parseInt(key) >= beginIndex) {
                    JSONObject endCell = cells.getJSONObject(key);
                    if (OkConvertUtils.isNotEmpty(endCell)) {
                        endObjList.add(endCell);
                    }
                    cells.remove(key);
                }
            }
        });
    }

    /**
     * 增加合并单元格信息
     */
    private void addMergeInfo(RenderInfo renderInfo, JSONObject copyCells, Object rowKey) {
        //暂存合并单元格
        Map<String, Object> mergeCellsMap = new HashMap<>(5);
        // Every cell with a merge array is recorded with its column and rowKey for
        // RenderUtil.buildMerges. A [0,0] merge is dropped from the cell itself but is still
        // recorded.
        if (OkConvertUtils.isNotEmpty(copyCells)) {
            for (Map.Entry<String, Object> entry : copyCells.entrySet()) {
                Object cellIndex = entry.getKey();
                JSONObject cellObj = (JSONObject) entry.getValue();
                Object merge = cellObj.get("merge");
                JSONObject obj = new JSONObject();
                if (OkConvertUtils.isNotEmpty(merge)) {
                    obj.put("merge", merge);
                    obj.put("cellIndex", cellIndex);
                    obj.put("rowIndex", rowKey);
                    mergeCellsMap.put(cellIndex.toString(), obj);
                    JSONArray jsonArray = (JSONArray) merge;
                    int rowNum = jsonArray.getInteger(0);
                    int cellNum = jsonArray.getInteger(1);
                    if (rowNum == 0 && cellNum == 0) {
                        cellObj.remove("merge");
                    }
                }
            }

            JSONArray merges = RenderUtil.buildMerges(mergeCellsMap);
            renderInfo.addMerges(merges);
        }
    }

    /**
     * Clears the level keys, child counts and groupFieldList so the next render on this thread
     * starts empty. mergeEachRows has already consumed them by the time renderRows calls this. The
     * result of processMergeCells is then passed through markTotalTitles.
     */
    @Override
    public JSONObject postProcessRows(RenderInfo renderInfo, JSONObject row, JSONObject dynamicRowObj, Integer dynamicRowEndIndex) {
        setKey2(new LinkedList<>());                      //记录二级分组名称
        setKey3(new LinkedList<>());                      //记录三级分组名称
        setMerge2(new LinkedList<>());                    //记录二级行合并数
        setMerge3(new LinkedList<>());                    //记录三级行合并数
        setGroupFieldList(new LinkedHashMap<>(5));           //记录每组层次的下面有多少列，每列都要复制一组动态行
        JSONObject jsonObject = processMergeCells(renderInfo, dynamicRowObj);
        return markTotalTitles(jsonObject);
    }

    /**
     * 给合计标题标注一下
     */
    private static JSONObject markTotalTitles(JSONObject jsonObject) {
        // Treats each row's JSONObject-valued entries as cell maps and walks their cells in map
        // order. A text containing ^JCTS^ keeps only what follows the separator, is flagged
        // isTotalTitle and becomes the current total cell; East^JCTS^合计 shows 合计. Any other
        // non-blank text ends the run. Each following blank cell whose aggregate is group widens
        // the current total cell by one column, starting from merge [0,1].
        jsonObject.values().stream().map(o -> (JSONObject) o).forEach(
                rowObject -> rowObject.forEach((rKey, cellsObj) -> {
                    if(cellsObj instanceof JSONObject) {
                        JSONObject cellsObject = (JSONObject) cellsObj;
                        // A one-element array lets the nested lambdas replace the current total
                        // cell.
                        JSONObject[] rowTotalCell = new JSONObject[] { null };
                        cellsObject.forEach((cKey, cellObj) -> {
                            JSONObject cell = (JSONObject) cellObj;
                            if(OkConvertUtils.isNotEmpty(cell)) {
                                String text = cell.getString("text");
                                if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
                                    if(text.contains("^JCTS^")) {
                                        cell.put("text", text.substring(text.indexOf("^JCTS^") + "^JCTS^".length()));
                                        cell.put("isTotalTitle", true);
                                        rowTotalCell[0] = cell;
                                    } else if(null != rowTotalCell[0]) {
                                        rowTotalCell[0] = null;
                                    }
                                } else {
                                    Object aggregate = cell.getString("aggregate");
                                    boolean cellGroup = OkConvertUtils.isNotEmpty(aggregate) && "group".equals(aggregate.toString());
                                    if(cellGroup && null != rowTotalCell[0]) {
                                        JSONArray array = rowTotalCell[0].getJSONArray("merge");
                                        if (OkConvertUtils.isEmpty(array)) {
                                            Integer[] merge = new Integer[]{0, 1};
                                            rowTotalCell[0].put("merge", merge);
                                        } else {
                                            Integer[] mergeArray = array.toJavaObject(Integer[].class);
                                            // 处理横向合并跨度
                                            mergeArray[1]++;
                                            rowTotalCell[0].put("merge", mergeArray);
                                        }
                                    }
                                }
                            }
                        });
                    }

                })
        );
        return jsonObject;
    }

    /**
     * Entry point for the dynamic row. It collects the following rows that widen with it, prepares
     * the dataset, builds and runs the template, then widens the header rows. It returns the
     * generated rows keyed by row number, the unchanged row when the dataset key names no dataset,
     * or null when the row text yields no dataset key.
     */
    @Override
    public JSONObject renderRows(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex, Integer dynamicRowEndIndex) {
        Map<String, ReportDbInfo> dataList = renderInfo.getReport().getDataList();
        String text = currentRow.toString();
        Map<String, Object> map = new HashMap<>(5);
        // The row directly above the dynamic row is widened along with it.
        JSONObject lastRow = (JSONObject) rows.get(rowIndex - 1);
        List<JSONObject> afterRows = new ArrayList<>();

        // Rows after the dynamic row join afterRows, in rows' iteration order, until
        // hasFollowExtension first returns false.
        for (Map.Entry<String, Object> entry : rows.entrySet()) {
            String key = entry.getKey();
            Object rowObj = entry.getValue();
            if (null == key) {
                continue;
            }
            int rowKey = Integer.parseInt(key);
            if (rowKey <= rowIndex) {
                continue;
            }
            if (!hasFollowExtension(rowKey - rowIndex, (JSONObject) rowObj)) {
                break;
            } else {
                afterRows.add((JSONObject) rowObj);
            }
        }

        String dataSetKey = extractDataSetKey(text);
        if (OkConvertUtils.isNotEmpty(dataSetKey)) {
            ReportDbInfo dataSet = dataList.get(dataSetKey);
            if (OkConvertUtils.isNotEmpty(dataSet)) {
                //获取动态行数据
                List data = (List) getDataSetList(renderInfo, dataSet);
                // getDataSetList must run before buildDynamicTemplate, because it fills
                // groupRightIndex and mapData. Its result becomes the template's list variable.
                map.put("list", data);
                //逆向生成行js元素模版
                String template = buildDynamicTemplate(renderInfo, currentRow.toString(), dynamicRowEndIndex,
                        dataSetKey, currentRow, lastRow, afterRows);
                LOG.debug("模版：" + template);
                //使用 template 生成动态行模版
                String dynamicRowsJson = FreeMarkerUtils.processTemplate(template, map);
                // The rendered text is JSON-unescaped, then parsed with ordered fields so row and
                // cell order survive.
                dynamicRowsJson = StringEscapeUtils.unescapeJson(dynamicRowsJson);
                JSONObject result = JSONObject.parseObject(dynamicRowsJson, Feature.OrderedField);
                //处理动态行
                mergeEachRows(renderInfo, rows);
                // mergeEachRows reads the child counts filled while the template was built, so it
                // must run before postProcessRows resets them.
                postProcessRows(renderInfo, currentRow, result, dynamicRowEndIndex);
                return result;
            } else {
                return currentRow;
            }
        }
        return null;
    }

    /**
     * 从map中生成list集合，并添加上动态列
     */
    private List<JSONObject> buildRowsFromMap(RenderInfo renderInfo, Map<String, JSONArray> mapResult) {
        // Turns each mapResult group into one row. The group key is split on _, and its i-th piece
        // goes to the i-th groupUp column, or an empty string if missing. Every member row's
        // fields are copied in, with later members overwriting plain fields. Each dynamic or
        // jimu_row_id field is also stored as name_suffix, where the suffix joins the encoded
        // groupRight values with _. Example: region East, city A and amount 10 add amount_East_A =
        // 10.
        List<GroupColumn> groupUpColumns = renderInfo.getGroupUpColumn();
        // Reverses the groupUp list in place before the key pieces are assigned to it.
        Collections.reverse(groupUpColumns);
        Map<String, JSONObject> mapObj = new HashMap<>(5);
        //按groupUp生成实际数据行，且按顺序生成
        Set<JSONObject> dataList = new LinkedHashSet<>();
        List<GroupColumn> groupRightColumns = renderInfo.getGroupRightColumn();
        List<JSONObject> jsonObjectList = new LinkedList<>();
        mapResult.forEach((key, value) -> {
            String[] keyArray = key.split("_");
            JSONObject jsonObject = mapObj.get(key);
            if (OkConvertUtils.isEmpty(jsonObject)) {
                jsonObject = new JSONObject();
            }
            for (int i = 0; i < groupUpColumns.size(); i++) {
                String keyText = "";
                if (keyArray.length >= i + 1) {
                    keyText = keyArray[i];
                }
                jsonObject.put(groupUpColumns.get(i).getNoSuffixColumn(), keyText);
            }
            int i = 0;
            for (Object item : value) {
                JSONObject obj = (JSONObject) item;
                String index = "";
                int j = 0;
                jsonObject.putAll(obj);
                for (GroupColumn groupRightColumn : groupRightColumns) {
                    index += encodeForKey(obj.getString(groupRightColumn.getNoSuffixColumn()));
                    j++;
                    if (j < groupRightColumns.size()) {
                        index += "_";
                    }
                }

                for (Map.Entry<String, Object> entry : obj.entrySet()) {
                    String objKey = entry.getKey().toString();
                    Optional<DynamicColumn> cartOptional = this.getDynamicColumns().stream().filter(t -> t.getName().equals(objKey)).findFirst();
                    if (cartOptional.isPresent()) {
                        jsonObject.put(entry.getKey().toString() + "_" + index, entry.getValue());
                    }
                    if (objKey.contains("jimu_row_id")) {
                        jsonObject.put(entry.getKey().toString() + "_" + index, entry.getValue());
                    }
                }
                // Every dynamic column gets a key for every groupRightIndex entry, set to an empty
                // string when this group has no value, so each name the template references exists
                // on the row.
                for (DynamicColumn dynamicColumn : this.getDynamicColumns()) {

                    if (OkConvertUtils.isNotEmpty(this.getGroupRightIndex())) {
                        String style = dynamicColumn.getStyle();
                        for (String rightIndex : this.getGroupRightIndex()) {
                            Object check = jsonObject.get(dynamicColumn.getName() + "_" + rightIndex);
                            // 非常规样式列表空列补全
                            if (OkConvertUtils.isEmpty(check)) {
                                jsonObject.put(dynamicColumn.getName() + "_" + rightIndex, "");
                                if ("normal".equals(style)) {
                                    jsonObject.put(dynamicColumn.getName() + "_" + rightIndex, "");
                                }
                            }
                        }
                    }
                }
                i++;
            }
            // count keeps the largest number of member rows found in any group.
            if (i >= getCount()) {
                setCount(i);
            }

            mapObj.put(key, jsonObject);
            // The LinkedHashSet keeps the groups in mapResult order.
            dataList.add(jsonObject);
        });
        //将map数据转换为list
        return new LinkedList<>(dataList);
    }


    /**
     * URL-encodes the value as UTF-8, then strips * + _ . % and -, leaving only letters and
     * digits. For example, "a b_c" encodes to a+b_c and ends as abc. Removing _ keeps a value from
     * adding separators to keys joined with _.
     */
    private String encodeForKey(String str) {
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String[] fbsArr = {"*", "+", "_", ".", "%", "-"};
        for (String key : fbsArr) {
            if (str.indexOf(key) > -1) {
                str = str.replace(key, "");
            }
        }
        return str;
    }


    /**
     * 遍历分组结果的第一层，逐组收集字段值
     */
    private void collectLevelOneData(RenderInfo renderInfo, JSONObject jsonObject, Map<String, Object> mapDate, String key) {
        // Flattens the grouped map for the no-groupUp case. i1 counts every top-level group, but
        // only map-valued groups are descended into, so a list-valued top group adds nothing yet
        // still takes an index. The numbering follows the same map order expandLevelOne uses,
        // which is what makes field_i1_i2 keys match the _i1_i2 cell suffixes.
        int i1 = 0;
        for (Map.Entry<String, Object> entry : mapDate.entrySet()) {
            String k = entry.getKey();
            Object obj = entry.getValue();

            if (obj instanceof ArrayList) {
                String t = key;
                List<JSONObject> list = (ArrayList<JSONObject>) obj;
            }

            if (obj instanceof HashMap) {
                collectLevelTwoData(renderInfo, i1, jsonObject, (Map<String, Object>) obj, k);
            }
            i1++;
        }
    }

    /**
     * 遍历分组结果的第二层，收集每组第一条数据的字段值
     */
    private void collectLevelTwoData(RenderInfo renderInfo, int i1, JSONObject jsonObject, Map<String, Object> mapDate, String key) {
        int i2 = 0;

        for (Map.Entry<String, Object> entry : mapDate.entrySet()) {
            String k = entry.getKey();
            Object obj = entry.getValue();
            System.out.println(obj);
            if (obj instanceof ArrayList) {
                String t = key;
                List<JSONObject> list = (ArrayList<JSONObject>) obj;
                // Only the first row of a leaf group is read, so a leaf list must not be empty.
                // Its fields other than groupRight fields are stored as field_i1_i2.
                JSONObject o = list.get(0);
                for (Map.Entry<String, Object> ent : o.entrySet()) {
                    String objKey = ent.getKey().toString();
                    if (!ReportUtil.isGroupRightField(objKey, renderInfo.getGroupRightColumn())) {
                        jsonObject.put(objKey + "_" + i1 + "_" + i2, ent.getValue());
                    }
                }
                i2++;
            }
            // i2 advances for both leaves and subgroups, matching the counting in expandLevelTwo.
            if (obj instanceof HashMap) {

                Map<String, Object> map = (Map<String, Object>) obj;
                collectLevelThreeData(renderInfo, i1, i2, jsonObject, map, k);
                i2++;
            }
        }
    }

    /**
     * 遍历分组结果的第三层，收集每组第一条数据的字段值
     */
    private void collectLevelThreeData(RenderInfo renderInfo, int i1, int i2, JSONObject jsonObject, Map<String, Object> mapDate, String key) {
        int i3 = 0;
        for (Map.Entry<String, Object> entry : mapDate.entrySet()) {
            String k = entry.getKey();
            Object obj = entry.getValue();
            System.out.println(obj);
            if (obj instanceof ArrayList) {
                String t = key;
                List<JSONObject> list = (ArrayList<JSONObject>) obj;
                JSONObject o = list.get(0);
                for (Map.Entry<String, Object> ent : o.entrySet()) {
                    String objKey = ent.getKey().toString();
                    if (!ReportUtil.isGroupRightField(objKey, renderInfo.getGroupRightColumn())) {
                        // At the third level, the first row of each leaf is stored as
                        // field_i1_i2_i3.
                        jsonObject.put(objKey + "_" + i1 + "_" + i2 + "_" + i3, ent.getValue());
                    }
                }
                i3++;
            }
        }
    }

    /**
     * 扩展第一组分组
     */
    private void expandLevelOne(RenderInfo renderInfo, JSONObject cellsObj, JSONObject copyCellsObj,
                                JSONObject lastCellObj, List<JSONObject> afterRows, Map<String, Object> mapDate) {
        // Walks the top-level groups in order and records each key as a value of groupRight column
        // 0. For a map-valued group, its child count goes into merge1, which serves as the level
        // "0" list and as column 0's child sizes, before the children are expanded. After the
        // loop, column 0 gets the full key list and child counts.
        int i1 = 0;
        List<String> key1 = new LinkedList<String>();
        List<Integer> merge1 = new LinkedList<Integer>();
        // renderInfo must hold at least one groupRight column here.
        GroupColumn groupColumn0 = renderInfo.getGroupRightColumn().get(0);
        for (Map.Entry<String, Object> entry : mapDate.entrySet()) {
            String k = entry.getKey();
            Object obj = entry.getValue();
            key1.add(k);
            if (obj instanceof HashMap) {
                merge1.add(((HashMap<String, Object>) obj).size());

                this.getGroupFieldList().put("0", merge1);
                groupColumn0.setChildSize(merge1);

                this.expandLevelTwo(renderInfo, i1, cellsObj, copyCellsObj, lastCellObj, afterRows, (Map<String, Object>) obj);
            }
            i1++;
        }
        groupColumn0.setValues(key1);
        groupColumn0.setChildSize(merge1);
    }

    /**
     * 扩展第二组分组
     */
    private void expandLevelTwo(RenderInfo renderInfo, int i1, JSONObject cellsObj,
                                JSONObject copyCellsObj, JSONObject lastCellObj, List<JSONObject> afterRows, Map<String, Object> mapDate) {
        int i2 = 0;
        List<GroupColumn> eachTitleList = renderInfo.getGroupRightColumn();
        for (Map.Entry<String, Object> entry : mapDate.entrySet()) {
            // Level-two keys are recorded only when a second groupRight column exists.
            if (eachTitleList.size() > 1) {
                String k = entry.getKey();

                this.getKey2().add(k.toString());
                renderInfo.getGroupRightColumn().get(1).addValue(k);
            }
            Object obj = entry.getValue();

            if (obj instanceof ArrayList) {
                if (eachTitleList.size() > 1) {
                    // A leaf group expands into one block of dynamic columns, so its level-1 child
                    // count is the dynamic column count. Its cells get the suffix _i1_i2.
                    this.getMerge2().add(this.getDynamicColumns().size());
                    this.getGroupFieldList().put("1", this.getMerge2());
                    renderInfo.getGroupRightColumn().get(1).addChildSize(this.getDynamicColumns().size());
                }

                this.expandFieldCells(renderInfo, cellsObj, copyCellsObj, lastCellObj, afterRows, i1 + "_" + i2);
            }
            // A subgroup's child count is its number of entries, and its children are expanded at
            // level three.
            if (obj instanceof HashMap) {
                this.getMerge2().add(((HashMap<String, Object>) obj).size());
                this.getGroupFieldList().put("1", this.getMerge2());
                renderInfo.getGroupRightColumn().get(1).addChildSize(((HashMap<String, Object>) obj).size());
                this.expandLevelThree(renderInfo, i1, i2, cellsObj, copyCellsObj, lastCellObj, afterRows, (Map<String, Object>) obj);
            }
            i2++;
        }
    }

    /**
     * 扩展第三组分组
     */
    private void expandLevelThree(RenderInfo renderInfo, int i1, int i2, JSONObject cellsObj, JSONObject copyCellsObj, JSONObject lastCellObj, List<JSONObject> afterRows, Map<String, Object> mapDate) {
        // Every third-level entry adds the dynamic column count to the level-2 child counts, and
        // leaf entries get cells suffixed _i1_i2_i3. groupRight column 2's values and child sizes
        // are set to the shared lists on each entry, so renderInfo must hold a third groupRight
        // column here.
        int i3 = 0;
        List<GroupColumn> eachTitleList = renderInfo.getGroupRightColumn();
        for (Map.Entry<String, Object> entry : mapDate.entrySet()) {
            if (eachTitleList.size() > 2) {
                String k = entry.getKey();
                this.getKey3().add(k.toString());
                renderInfo.getGroupRightColumn().get(2).setValues(this.getKey3());
            }
            Object obj = entry.getValue();
            this.getMerge3().add(1 * this.getDynamicColumns().size());
            this.getGroupFieldList().put("2", this.getMerge3());
            renderInfo.getGroupRightColumn().get(2).setChildSize(this.getMerge3());
            System.out.println(obj);
            if (obj instanceof ArrayList) {

                this.expandFieldCells(renderInfo, cellsObj, copyCellsObj, lastCellObj, afterRows, i1 + "_" + i2 + "_" + i3);
            }
            i3++;
        }
    }

    /**
     * 扩展字段列
     */
    private void expandFieldCells(RenderInfo renderInfo, JSONObject cellsObj, JSONObject copyCellsObj,
                                  JSONObject lastCellObj, List<JSONObject> afterRows, String fieldIndex) {

        // Writes one copy of the dynamic cells for one leaf group, suffixed with fieldIndex,
        // starting at the dynamicCellIndex cursor, and re-places static cells around the growing
        // block. Example: range [2,3], two dynamic cells and a static cell at 4. The first leaf
        // writes columns 2 and 3 and leaves the static cell at 4. The second writes 4 and 5 and
        // moves the static cell to 6, with its formula shifted by 2.
        for (Map.Entry<String, Object> ent : cellsObj.entrySet()) {
            Integer cellKey = Integer.parseInt(ent.getKey().toString());
            // Any key above the cursor but within the range end pulls the cursor up, so the first
            // leaf writes at the original dynamic columns.
            if (cellKey > this.getDynamicCellIndex()) {
                if (cellKey <= this.getDynamicCellRange()[1]) {
                    this.setDynamicCellIndex(cellKey);
                }
            }

            JSONObject cell = (JSONObject) ent.getValue();
            String text = cell.getString("text");
            String field = RegexMatches.extractGroup(text, 2);
            JSONObject cols = renderInfo.getCols();

            if (OkConvertUtils.isNotEmpty(field)) {
                Optional<DynamicColumn> cartOptional = this.getDynamicColumns().stream().
                        filter(item -> item.getName().equals(field)).findFirst();
                if (cartOptional.isPresent()) {
                    // 动态列
                    Integer index = this.getDynamicCellIndex();//当前最后下标
                    //动态列复制
                    JSONObject newCell = new JSONObject();
                    newCell.putAll(cell);

                    // 处理text字段
                    String newText = newCell.getString("text");
                    newText = appendIndexToText(newText, "_" + fieldIndex);
                    newCell.put("text", newText);

                    // 处理jimu_row_id字段
                    String jimuRowNewText = newCell.getString("jimu_row_id");
                    jimuRowNewText = appendIndexToText(jimuRowNewText, "_" + fieldIndex);
                    newCell.put("jimu_row_id", jimuRowNewText);

                    //加入列定义，保证拖拽后，单元格、行高、列宽对应正确。
                    JSONObject colWidth = cols.getJSONObject(cellKey + "");
                    // The original column's width is copied to the new column.
                    if (OkConvertUtils.isNotEmpty(colWidth)) {
                        renderInfo.addCols(index + "", JSONObject.parseObject(JSONObject.toJSONString(colWidth)));
                    }
                    copyCellsObj.put(index.toString(), newCell);

                    // The cell above the original column is copied to the cursor column in the
                    // previous row.
                    if (OkConvertUtils.isNotEmpty(lastCellObj)) {
                        Object cells = lastCellObj.getJSONObject(cellKey.toString());
                        if (OkConvertUtils.isNotEmpty(cells)) {
                            JSONObject newLastCell = JSONObject.parseObject(cells.toString());
                            JSONObject n1 = lastCellObj.getJSONObject(index.toString());
                            lastCellObj.put(index.toString(), newLastCell);
                        }

                    }

                    if (OkConvertUtils.isNotEmpty(afterRows)) {

                        for (int j = 0, size = afterRows.size(); j < size; j++) {
                            JSONObject afterRow = afterRows.get(j);
                            JSONObject afterRowCells = afterRow.getJSONObject("cells");
                            if (OkConvertUtils.isEmpty(afterRowCells)) {
                                break;
                            }
                            JSONObject afterRowCell = afterRowCells.getJSONObject(cellKey.toString());
                            if (!OkConvertUtils.isEmpty(afterRowCell)) {
                                JSONObject newNextCell = JSONObject.parseObject(afterRowCell.toString());
                                RenderUtil.relocateCell(newNextCell, index);
                                // In each following row, a copy at the same column replaces the
                                // cell in place. A target beyond the row's cell count plus one is
                                // written directly. Otherwise the new cell is inserted, and the
                                // cells from index up to that count plus one each move one column
                                // right.
                                if (index.intValue() == cellKey.intValue()) {
                                    //同下标直接替换，后续系列其实还是按之前规则
                                    afterRowCells.put(index.toString(), newNextCell);
                                } else {
                                    int nextRowCellsCount = afterRowCells.size() + 1;
                                    if (index > nextRowCellsCount) {
                                        afterRowCells.put(index + "", newNextCell);
                                    } else {
                                        for (int i = index; i <= nextRowCellsCount; i++) {
                                            JSONObject oriNextCell = afterRowCells.getJSONObject(i + "");
                                            afterRowCells.put(i + "", newNextCell);
                                            newNextCell = oriNextCell;
                                        }
                                    }
                                }

                            }
                        }
                    }
                    // The cursor advances one column per dynamic cell written.
                    this.setDynamicCellIndex(this.getDynamicCellIndex() + 1);
                }
            } else {
                if (OkConvertUtils.isNotEmpty(text)) {

                    // For a cell left of the range, the cursor used for the shift is range start
                    // plus one if the cursor is still below range start, otherwise cursor plus
                    // one.
                    int tempDynamicCellIndex = this.getDynamicCellIndex();
                    if (cellKey < this.getDynamicCellRange()[0]) {
                        // 解决动态列与静态列的耦合表达式
                        if (tempDynamicCellIndex - this.getDynamicCellRange()[0] < 0) {
                            tempDynamicCellIndex = this.getDynamicCellRange()[0] + 1;
                        } else {
                            tempDynamicCellIndex += 1;
                        }
                    }
                    // 因为最原始的单元格的定义已经是出现了偏移，因此需要先把所有的数据坐标都进行校正，按这个实际坐标开始进行偏移

                    int step = (this.getDynamicColumns().size()) * ((tempDynamicCellIndex - this.getDynamicCellRange()[0]) / this.getDynamicColumns().size() - 1);
                    // step is n·((cursor − range start)/n − 1) with integer division, where n is
                    // the dynamic column count. shiftCellFormula ignores steps of 0 or less, so
                    // formulas in the first block stay as they are.
                    shiftCellFormula(cell, step);
                    // 因为从左至右顺序，后续单元格将被横向偏移，因此对后置单元格的耦合和隐式耦合进行校正
                    int cellIx = cellKey;
                    // A cell right of the range moves to its distance past the range end plus the
                    // cursor minus one. For example, range end 3, cursor 6 and column 4 give 6.
                    if (cellKey > this.getDynamicCellRange()[1]) {
                        cellIx = cellKey - this.getDynamicCellRange()[1] + this.getDynamicCellIndex() - 1;
                    }
                    copyCellsObj.put(cellIx + "", cell);
                }
            }
        }
    }

    /**
     * Applies only to a cell whose text contains an Excel function name, and only for a positive
     * step. For each =FUNC(...) in the original text, every argument with column letters gets a
     * copy moved step columns right, inserted right after the original argument. The original text
     * is saved in oriTxtBefArgUp on the first call and always used for matching, so repeated calls
     * keep adding arguments: steps 2 then 4 on =SUM(X) give =SUM(X,X+4,X+2) in column terms.
     */
    private void shiftCellFormula(JSONObject cell, int step) {
        String text = cell.getString("text");
        String originText = text;
        if (cell.containsKey("oriTxtBefArgUp")) {
            originText = cell.getString("oriTxtBefArgUp");
        } else {
            cell.put("oriTxtBefArgUp", text);
        }
        String finalText = text;
        if (OkConvertUtils.isNotEmpty(text) && Arrays.stream(CommonConstants.EXCEL_FUNCTIONS)
                .anyMatch(s -> finalText.toUpperCase().contains(s))
                && step > 0) {
            // 使用正则表达式提取表达式中的参数
            Pattern expArgsPattern = Pattern.compile("=[A-Za-z]+\\(([^)]+)\\)");
            // The pattern matches = followed by letters and one parenthesised argument list with
            // no nested parentheses.
            Matcher expArgsMatcher = expArgsPattern.matcher(originText);
            while (expArgsMatcher.find()) {
                // 参数整体
                String args = expArgsMatcher.group(1);
                String[] argsArr = args.split(",");
                for (int i = 0; i < argsArr.length; i++) {
                    // 每段参数逐一处理，拼接回去
                    String arg = argsArr[i];
                    Set<String> colStrs = RegexMatches.findColumnLetters(arg);
                    if (null != colStrs) {
                        String newArg = arg;
                        for (String colStr : colStrs) {
                            // Column letters are converted to a number, moved by step and
                            // converted back. The replacement is made only when findCellMarks
                            // finds a cell reference in the argument.
                            int colNum = ExcelColumn.toColumnNumber(colStr, colStr.length());
                            colNum = colNum + step;
                            String newColStr = ExcelColumn.toColumnName(colNum);
                            List cellMarks = RegexMatches.findCellMarks(arg);
                            if (OkConvertUtils.isNotEmpty(cellMarks) && OkConvertUtils.isNotEmpty(newColStr)) {
                                newArg = newArg.replace(colStr, newColStr);
                            }
                        }
                        // The argument is searched together with its leading ( or comma, so the
                        // replacement lands at that position; text.replace changes every
                        // occurrence of that text.
                        if (i == 0) {
                            arg = "(" + arg;
                        } else {
                            arg = "," + arg;
                        }

                        text = text.replace(arg, arg + "," + newArg);
                        cell.put("text", text);
                    }
                }
            }
        }
    }

    /**
     * 为缺失的层次行的字段补全上层次
     */
    private List<Map<String, Object>> insertMissingGroupRows(List<Map<String, Object>> data, List<GroupColumn> groupRightColumn, List<GroupColumn> groupUpColumn) {
        // Makes the first groupUp group hold every groupRight value combination found anywhere in
        // the data, so the column blocks line up for all groups. Only the first one or two
        // groupRight columns are used. Example: rows (up X, r A) and (up Y, r B) add a row {r: B,
        // up: X}. New rows are appended to the given list, which is also returned. The input comes
        // back untouched when groupRight, data or groupUp is empty.
        if (groupRightColumn == null || groupRightColumn.size() == 0) {
            return data;
        }
        if (data == null || data.size() == 0) {
            return data;
        }
        if (groupUpColumn == null || groupUpColumn.size() == 0) {
            return data;
        }

        //获取最大的层次和次层次
        String key1 = groupRightColumn.get(0).getNoSuffixColumn();
        // Distinct values are compared as strings, and null values are ignored.
        Set<String> type1 = collectDistinctValues(data, key1);
        String key2 = null;
        Set<String> type2 = null;
        if (groupRightColumn.size() > 1) {
            key2 = groupRightColumn.get(1).getNoSuffixColumn();
            type2 = collectDistinctValues(data, key2);
        }

        List<Map<String, Object>> groupDataList = new ArrayList<>();

        // A pair is kept only when some row has exactly both values; with one groupRight column,
        // every value is kept.
        for (String tmp : type1) {
            if (type2 != null && type2.size() != 0) {
                for (String tmp2 : type2) {
                    boolean exist = false;
                    for (Map<String, Object> tempData : data) {
                        Object o1 = tempData.get(key1);
                        Object o2 = tempData.get(key2);
                        if (o1 != null && tmp.equals(o1.toString())) {
                            if (o2 != null && tmp2.equals(o2.toString())) {
                                exist = true;
                                break;
                            }
                        }
                    }
                    if (exist) {
                        Map<String, Object> map = new HashMap<>();
                        map.put(key1, tmp);
                        map.put(key2, tmp2);
                        groupDataList.add(map);
                    }
                }
            } else {
                Map<String, Object> map = new HashMap<>();
                map.put(key1, tmp);
                groupDataList.add(map);
            }
        }

        // The reference group is the one holding the first row of the sorted data.
        Map<String, Object> firstData = data.get(0);
        List<Map<String, Object>> sameDataList = new ArrayList<>();

        for (Map<String, Object> tempData : data) {
            boolean flag = isSameGroupUp(firstData, tempData, groupUpColumn);
            if (flag) {
                sameDataList.add(tempData);
            }
        }

        for (Map<String, Object> groupData : groupDataList) {
            boolean existGroupData = hasGroupRow(groupData, sameDataList, key1, key2);
            if (existGroupData) {
                continue;
            }
            // An added row carries only the groupRight values plus the first row's groupUp values;
            // all other fields are absent.
            Map addData = new HashMap(groupData);
            for (GroupColumn col : groupUpColumn) {
                String key = col.getNoSuffixColumn();
                addData.put(key, firstData.get(key));
            }
            data.add((Map<String, Object>) JSONObject.toJSON(addData));
        }
        return data;
    }

    /**
     * Checks whether any row in sameDataList matches the combination by string value, skipping
     * rows where a compared field is null. A null key2 means only key1 is compared.
     */
    private boolean hasGroupRow(Map<String, Object> groupData, List<Map<String, Object>> sameDataList, String key1, String key2) {
        boolean exist = false;
        if (key2 == null) {
            String g1 = groupData.get(key1).toString();
            for (Map<String, Object> map : sameDataList) {
                Object o1 = map.get(key1);
                if (o1 == null) {
                    continue;
                }
                if (g1.equals(o1.toString())) {
                    exist = true;
                    break;
                }
            }
        } else {
            String g1 = groupData.get(key1).toString();
            String g2 = groupData.get(key2).toString();
            for (Map<String, Object> map : sameDataList) {
                Object o1 = map.get(key1);
                Object o2 = map.get(key2);
                if (o1 == null || o2 == null) {
                    continue;
                }
                if (g1.equals(o1.toString()) && g2.equals(o2.toString())) {
                    exist = true;
                    break;
                }
            }
        }
        return exist;
    }

    /**
     * Returns true only when every groupUp column is non-null in both rows and equal as strings.
     * Two nulls count as different, so a first row with a null groupUp value matches no rows, not
     * even itself.
     */
    private boolean isSameGroupUp(Map<String, Object> firstData, Map<String, Object> tempData, List<GroupColumn> groupUpColumn) {
        boolean flag = true;
        for (GroupColumn col : groupUpColumn) {
            String key = col.getNoSuffixColumn();
            Object o1 = firstData.get(key);
            Object o2 = tempData.get(key);
            if (o1 == null || o2 == null) {
                flag = false;
                break;
            }
            String str1 = o1.toString();
            String str2 = o2.toString();
            if (!str1.equals(str2)) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * Returns the distinct string forms of the non-null values. HashSet order is arbitrary, and
     * getDataSetList sorts the data again after the rows are added.
     */
    private Set<String> collectDistinctValues(List<Map<String, Object>> data, String key) {
        Set<String> set = new HashSet<>();
        for (Map<String, Object> map : data) {
            Object o = map.get(key);
            if (o == null) {
                continue;
            }
            set.add(o.toString());
        }
        return set;
    }

}

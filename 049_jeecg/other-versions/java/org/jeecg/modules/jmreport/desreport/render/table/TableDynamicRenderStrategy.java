/*
 * Expands report rows that carry dynamic( cells or groupRight( headings into a FreeMarker list
 * template whose columns repeat once per right-group key, then merges the heading cells and
 * subtotal titles of the rendered JSON. prepareReport and prepareRow run first: they record the
 * groupRight heading rows, parse each row's dynamic columns, cell range, group names and subtotal
 * settings, and strip the marker wrappers from cell text. renderRow then chains buildDataList
 * (sorting, cross join of missing right combinations, grouping, per-key rows, subtotal passes),
 * buildTemplateRow (column copies with per-key suffixes, moved styles and moved following rows),
 * FreeMarker, mergeEachRowCells and finishRow. All state passed between these steps lives in
 * ThreadLocal fields, so each thread rendering through this one component instance keeps its own,
 * and finishRow replaces the per-level lists before the next row.
 */
package org.jeecg.modules.jmreport.desreport.render.table;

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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.bean.DynamicColumn;
import org.jeecg.modules.jmreport.desreport.render.bean.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.bean.SubtotalField;
import org.jeecg.modules.jmreport.desreport.render.handler.callback.JsonTreeBuilder;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportDataUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.util.CellTextUtils;
import org.jeecg.modules.jmreport.desreport.util.RowIdUtils;
import org.springframework.stereotype.Component;

/**
 * Registered as the Spring bean tableDynamicRenderStrategy and chosen through supports; it
 * overrides the prepare, build, render and finish hooks, while calculateSubtotal, mergeGroupCells
 * and getCollectionName are called unqualified and come from the superclass.
 */
@Slf4j
@Component("tableDynamicRenderStrategy")
public class TableDynamicRenderStrategy extends TableRenderStrategy {

    /**
     * 动态列属性值
     */
    private final ThreadLocal<List<DynamicColumn>> dynamicColumns = new ThreadLocal<>();

    /**
     * The ThreadLocal has no initial value, so this returns null on a thread until prepareRow has
     * run; buildDynamicRows, fillDynamicCells and the template builders stream over the list and
     * depend on that order of calls.
     */
    public List<DynamicColumn> getDynamicColumns() {
        return dynamicColumns.get();
    }

    public void setDynamicColumns(List<DynamicColumn> dynamicColumns) {
        this.dynamicColumns.set(dynamicColumns);
    }

    /**
     * 动态列单元格范围
     */
    private final ThreadLocal<Integer[]> dynamicCellRange = new ThreadLocal<>();

    /**
     * Holds the first and last template column of the dynamic cells as a two-element array read as
     * an inclusive range: hasFollowExtension loops from index 0 up to index 1, and
     * fillDynamicCells treats columns below index 0 as left cells and columns above index 1 as
     * cells to move right.
     */
    public Integer[] getDynamicCellRange() {
        return dynamicCellRange.get();
    }

    public void setDynamicCellRange(Integer[] dynamicCellRange) {
        this.dynamicCellRange.set(dynamicCellRange);
    }


    /**
     * Group columns parsed from the current row and reversed in prepareRow; groupSubtotals and
     * addSubtotalRow walk them in that reversed order to build a group key and to find the column
     * that receives the total title.
     */
    private final ThreadLocal<List<GroupColumn>> groupNames = new ThreadLocal<>();
    public List<GroupColumn> getGroupNames() {
        return groupNames.get();
    }

    public void setGroupNames(List<GroupColumn> groupNames) {
        this.groupNames.set(groupNames);
    }

    /**
     * Names of the group fields that get subtotal rows; buildDataList runs one groupSubtotals pass
     * per name, feeding each pass the output of the pass before.
     */
    private final ThreadLocal<List<String>> subtotalGroupField = new ThreadLocal<>();
    public List<String> getSubtotalGroupField() {
        return subtotalGroupField.get();
    }

    public void setSubtotalGroupField(List<String> subtotalGroupField) {
        this.subtotalGroupField.set(subtotalGroupField);
    }

    /**
     * Fields totalled per right-group key in subtotal rows; when the list is empty, groupSubtotals
     * collects no rows for totals and addSubtotalRow computes no values.
     */
    private final ThreadLocal<List<SubtotalField>> subtotalFieldList = new ThreadLocal<>();
    public List<SubtotalField> getSubtotalFieldList() {
        return subtotalFieldList.get();
    }

    public void setSubtotalFieldList(List<SubtotalField> subtotalFieldList) {
        this.subtotalFieldList.set(subtotalFieldList);
    }

    /**
     * Per-field rules from the current row, handed unchanged to calculateSubtotal for each
     * subtotal value.
     */
    private final ThreadLocal<Map<String,String>> calculationRulesMap = new ThreadLocal<>();
    public void setCalculationRulesMap(Map<String,String> calculationRulesMap) {
        this.calculationRulesMap.set(calculationRulesMap);
    }

    public Map<String,String> getCalculationRulesMap () {
        return calculationRulesMap.get();
    }


    /**
     * Starts at 0 per thread; buildDataList resets it and then sets it either to the key count of
     * the single flattened row or to the largest number of records found in one group by
     * buildDynamicRows.
     */
    private final ThreadLocal<Integer> count = ThreadLocal.withInitial(()->0);

    public int getCount() {
        return count.get();
    }

    public void setCount(int count) {
        this.count.set(count);
    }


    /**
     * Nested group map built in buildDataList and kept here so buildTemplateRow can walk it
     * through buildRootLevel when the row has no upper groups.
     */
    private final ThreadLocal<Map<String,Object>> mapData = new ThreadLocal<>();

    public Map<String,Object> getMapData() {
        return mapData.get();
    }

    public void setMapData(Map<String,Object> mapData) {
        this.mapData.set(mapData);
    }

    /**
     * Ordered list of encoded right-group keys such as a_b; its size is the number of times the
     * dynamic columns repeat, and each key becomes the _key suffix of copied field names and of
     * subtotal fields. prepareReport sets it empty and buildDataList fills it from the completed
     * data.
     */
    private final ThreadLocal<List<String>> groupRightIndex = new ThreadLocal<>();

    public List<String> getGroupRightIndex() {
        return groupRightIndex.get();
    }

    public void setGroupRightIndex(List<String> groupRightIndex) {
        this.groupRightIndex.set(groupRightIndex);
    }

    /**
     * 扩展列归集持有临时变量
     */
    private final ThreadLocal<Integer> dynamicCellIndex = ThreadLocal.withInitial(()-> 0);

    /**
     * Next target column for a dynamic cell copy while buildRootLevel and its helpers lay out
     * copies; buildTemplateRow resets it to 0 before that walk and fillDynamicCells raises it as
     * cells are placed.
     */
    public int getDynamicCellIndex() {
        return dynamicCellIndex.get();
    }

    public void setDynamicCellIndex(int dynamicCellIndex) {
        this.dynamicCellIndex.set(dynamicCellIndex);
    }

    /**
     * Second-level right-group keys gathered by buildLevelOne during one template build; finishRow
     * replaces this list, as it does key3, merge2 and merge3, so keys of one row do not carry into
     * the next.
     */
    private final ThreadLocal<List<String>> key2 = ThreadLocal.withInitial(LinkedList::new);

    public List<String> getKey2() {
        return key2.get();
    }

    public void setKey2(List<String> key2) {
        this.key2.set(key2);
    }

    /**
     * Third-level right-group keys gathered by buildLevelTwo; this same list object is set as the
     * values of the third right group.
     */
    private final ThreadLocal<List<String>> key3 = ThreadLocal.withInitial(LinkedList::new);

    public List<String> getKey3() {
        return key3.get();
    }

    public void setKey3(List<String> key3) {
        this.key3.set(key3);
    }

    /**
     * Column spans of the second-level groups in walk order, one entry per second-level key;
     * stored under level "1" in groupFieldList.
     */
    private final ThreadLocal<List<Integer>> merge2 = ThreadLocal.withInitial(LinkedList::new);

    public List<Integer> getMerge2() {
        return merge2.get();
    }

    public void setMerge2(List<Integer> merge2) {
        this.merge2.set(merge2);
    }

    /**
     * Column spans of the third-level groups, one dynamic-column count per third-level key; stored
     * under level "2" in groupFieldList.
     */
    private final ThreadLocal<List<Integer>> merge3 = ThreadLocal.withInitial(LinkedList::new);

    public List<Integer> getMerge3() {
        return merge3.get();
    }

    public void setMerge3(List<Integer> merge3) {
        this.merge3.set(merge3);
    }

    /**
     * Maps a right-group level written as "0", "1" or "2" to the list of child spans at that
     * level; mergeEachRowCells reads it with the current level number as text.
     */
    private final ThreadLocal<Map<String, List<Integer>>> groupFieldList = new ThreadLocal<>();

    public Map<String, List<Integer>> getGroupFieldList() {
        return groupFieldList.get();
    }

    public void setGroupFieldList(Map<String, List<Integer>> groupFieldList) {
        this.groupFieldList.set(groupFieldList);
    }

    /**
     * 判断是否为动态表格，表格需要动态扩展或者分组的都属于动态表格
     * @param renderInfo
     * @param reportInfoObject
     */
    @Override
    public boolean supports(RenderInfo renderInfo, JSONObject reportInfoObject) {
        // The row qualifies when the report JSON contains dynamic( or groupRight( anywhere and
        // RegexMatches does not mark the saved template as excluded.
        return ReportUtil2.containsAny(reportInfoObject, new String[]{"dynamic(","groupRight("}) && !RegexMatches.isExcludedTemplate(renderInfo.getReport().getJsonStrJson());
    }

    @Override
    public JSONObject prepareReport(RenderInfo renderInfo, JSONObject reportInfoObject) {
        // Only with right-group columns: each cell whose text holds groupRight( has its text
        // reduced to the bare field name, and renderInfo.addEachRow records the matched item under
        // that name; mergeEachRowCells later walks those records as heading rows, one per
        // right-group level.
        if(OkConvertUtils.isNotEmpty(renderInfo.getGroupRightColumn())) {
            RenderUtil.eachMatchingCell(reportInfoObject,
                    (v,t) -> {
                        String textName = RegexMatches.extractGroup(t, 2);
                        textName = textName.replace("groupRight(", "").replace(")", "");
                        renderInfo.addEachRow(textName, v);
                        return textName;
                    },
                    new String[]{"groupRight("});
        }
        // 统计后右侧扩展的列数
        setGroupRightIndex(new LinkedList<>());
        return reportInfoObject;
    }

    @Override
    public JSONObject prepareRow(RenderInfo renderInfo, JSONObject rowMap, JSONObject rowObj, Integer rowNumber) {
        //重新赋值动态列参数
        this.setDynamicColumns(RenderUtil.parseDynamicColumns(rowObj));
        // prepareRow must run before renderRow on the same thread, since every value parsed here
        // is read later by buildDataList, buildTemplateRow and mergeEachRowCells.
        this.setDynamicCellRange(RenderUtil.parseDynamicCellRange(rowObj));
        this.setGroupNames(RenderUtil.parseGroupNames(rowObj));
        // Reversed in place, so groupSubtotals builds its key and addSubtotalRow finds the title
        // column in the opposite order from the parsed one.
        Collections.reverse(this.getGroupNames());
        this.setSubtotalGroupField(RenderUtil.parseSubtotalGroupFields(rowObj));
        this.setSubtotalFieldList(RenderUtil.parseSubtotalFields(rowObj));
        this.setCalculationRulesMap(RenderUtil.parseCalculationRules(rowObj));
        log.debug("动态列",this.getDynamicColumns());
        // Strips the dynamic( and group( wrappers from cell text: ${t.dynamic(amount)} becomes
        // ${t.amount)} after the first replacement and ${t.amount} after the )} to } replacement.
        JSONObject newRowObj = RenderUtil.replaceMatchingText(rowObj,(v,t)->t.replace("dynamic(","").replace("group(","").replace(")}","}"),
                new String[]{"group(","dynamic("});
        return newRowObj;
    }

    @Override
    public Object buildDataList(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        // Resets the counter and the level map before the grouping walk, because buildRootLevel
        // fills groupFieldList by level number and mergeEachRowCells reads it back the same way.
        setCount(0);
        setGroupFieldList(new TreeMap<>());
        List<GroupColumn> groupRight = renderInfo.getGroupRightColumn();
        List<GroupColumn> groupUp = renderInfo.getGroupUpColumn();

        List<Map<String, Object>> listMap = reportDbInfo.getList();
        // Upper groups come first in the combined list, so rows sort by upper-group values and
        // then by right-group values.
        List<GroupColumn> groupById = new LinkedList<GroupColumn>();
        if(OkConvertUtils.isNotEmpty(groupUp)){
            groupById.addAll(groupUp);
        }

        if(OkConvertUtils.isNotEmpty(groupRight)){
            groupById.addAll(groupRight);
        }

        // Sorted once before the cross join and again after it, because crossJoinGroups appends
        // its filler rows at the end of the list and the second sort moves them into group order.
        List<Map<String, Object>> dataListList = RenderUtil.sortByGroups(listMap, groupById);

        //累计扫描，确认右侧分组合并展示范围
        dataListList = RenderUtil.sortByGroups(crossJoinGroups(dataListList, groupRight,groupUp), groupById);
        // The keys collected from the completed data fix how many times the dynamic columns repeat
        // and the suffix each copy gets.
        List<String> rightCellNum = collectGroupRightKeys(dataListList,groupRight);
        setGroupRightIndex(rightCellNum);

        //按各级分组持有各级所有数据
        //左上区域分组列
        List<GroupColumn> allGroup = new LinkedList<GroupColumn>();
        // The grouping tree uses the upper groups, or the right groups when there are no upper
        // groups; in that second case buildRootLevel later reads the right-group levels straight
        // from this tree.
        allGroup.addAll(groupUp);
        if(OkConvertUtils.isEmpty(allGroup)){
            allGroup.addAll(groupRight);
        }
        Map map = RenderUtil.groupByColumns(dataListList,allGroup) ;
        Map<String,JSONArray> groupDataMap = new LinkedHashMap<>(5);
        setMapData(map);
        // The callback gathers the records of each group into groupDataMap under its order key,
        // appending to the array already stored when the same key comes up again, so one key ends
        // up holding all its records in walk order.
        RenderUtil.walkGroupTree(new LinkedList(), map, new JsonTreeBuilder() {
            /**
             * 按分组键归集该组的数据
             */
            @Override
            public List<JSONObject> onGroup(String order, List<JSONObject> values, JSONObject ojb, String orderKey) {
                JSONArray jsonArray = OkConvertUtils.isNotEmpty(groupDataMap.get(orderKey)) ? (JSONArray)groupDataMap.get(orderKey):new JSONArray();
                for (JSONObject value : values) {
                    jsonArray.add(value);
                }
                groupDataMap.put(orderKey,jsonArray);
                return values;
            }
        },null,"");

        // mapList stays empty when there are no right groups.
        List<JSONObject> mapList=new LinkedList();
        JSONObject mapObject = new JSONObject();
        //如果为空，直接不切割横向渲染
        if(OkConvertUtils.isNotEmpty(groupRight)) {
            //没有左上表头分组，直接按表达展示
            if(OkConvertUtils.isEmpty(groupUp)) {
                // 各个层级的数据
                List<String> groupAllRight = new LinkedList<>();
                for (GroupColumn dyRight : groupRight) {
                    HashSet distinctSet = new HashSet();
                    groupDataMap.forEach((k, jsonArray) -> {
                        String[] split = k.split("_");
                        JSONArray jsonArrayVal = jsonArray;
                        int index = 0;
                        for (Object obj : jsonArrayVal) {
                            JSONObject object = (JSONObject) obj;
                            String column = object.getString(dyRight.getNoSuffixColumn());
                            if (OkConvertUtils.isNotEmpty(column)) {
                                distinctSet.add(column);
                            }
                        }
                    });
                }

                // Without upper groups the whole data set becomes one JSON object: walkGroupLevels
                // writes each leaf's fields under positional keys such as amount_0_1, and that
                // single object is the only entry of mapList.
                walkGroupLevels(renderInfo, mapObject, map, "");


                // The key count of that one object serves as both the counter and the report
                // length.
                setCount(mapObject.size());
                renderInfo.setLen(mapObject.size());
                mapList.add(mapObject);

                Collections.reverse(groupAllRight);
            }else {
                //中间区域单元格值
                ReportDataUtil.fillGroupValues(dataListList,groupRight);
                mapList = buildDynamicRows(renderInfo, groupDataMap);
            }
        }
        Collections.reverse(groupUp);

        // Rows are combined by the full group list; the length below is taken from the first
        // merged row whenever there are upper groups, set once per upper group with the same
        // value.
        List<JSONObject> newList = RenderUtil.mergeGroupRows(mapList, groupById);
        for(GroupColumn by:groupUp){
            // 获取长度
            if(OkConvertUtils.isNotEmpty(newList)) {
                renderInfo.setLen(newList.get(0).size());
            }
        }

        //重新计算分组
        if(OkConvertUtils.isNotEmpty(this.getSubtotalGroupField()) && OkConvertUtils.isNotEmpty(this.getSubtotalFieldList())){
            // Subtotal rows from an earlier pass are part of the input of the next pass;
            // groupSubtotals leaves rows marked jeecg_total out of its totals.
            for(String s : this.getSubtotalGroupField()) {
                newList = groupSubtotals(newList, s);
            }
        }

        return newList;
    }


    /**
     * Builds a group key for each row from the group columns up to and including groupName, and
     * emits a subtotal row whenever a key shows up that has not been seen yet, plus one after the
     * last row. With groupNames [region, city] and groupName region, rows (N,a), (N,b), (S,c) give
     * keys keyN, keyN, keyS, so a subtotal for N goes in before the S row and one for S goes at
     * the end. A null column value adds the text null to the key.
     */
    private List<JSONObject> groupSubtotals(List<JSONObject> newList, String groupName) {
        //分组结果
        List<JSONObject> groupResultList = new LinkedList<JSONObject>();
        //记录上一行的关键字
        Map<String, Object> lastRowMap = new HashMap<String, Object>(10);
        //已出现的分组键
        Map<String, Object> groupMap = new HashMap<String, Object>(10);
        //临时分组对象
        JSONObject group = null;
        if(OkConvertUtils.isNotEmpty(newList)){
            int i = 0;
            List<Map<String, Object>> trueList = new ArrayList<Map<String, Object>>();
            for (JSONObject record : newList) {
                group = new JSONObject();
                String frist = "key";
                for (GroupColumn by : this.getGroupNames()) {
                    String column = by.getNoSuffixColumn();
                    Object val = record.get(column);
                    frist += val;
                    group.put(column, val);
                    if (column.equals(groupName)) {
                        break;
                    }
                }
                Object o = groupMap.get(frist);
                //遇到下一组，设置上一组的小计
                if (i > 0 && OkConvertUtils.isEmpty(o)) {
                    // Reaching a new key on any row after the first closes the previous group with
                    // a subtotal built from lastRowMap; the loop below then empties trueList when
                    // there are right keys and subtotal fields, so the next group's totals start
                    // from its own rows.
                    addSubtotalRow(groupResultList, lastRowMap, groupMap, groupName, trueList);
                    for(int j=0;j < this.getGroupRightIndex().size(); j++){
                        if(OkConvertUtils.isNotEmpty(this.getSubtotalFieldList())){
                            for (SubtotalField ujf : this.getSubtotalFieldList()) {
                                trueList.clear();
                            }
                        }
                    }
                }
                // Only source rows feed the totals; subtotal rows added by an earlier pass carry
                // jeecg_total and are skipped here.
                if (OkConvertUtils.isNotEmpty(getSubtotalFieldList()) && OkConvertUtils.isEmpty(record.get("jeecg_total"))) {
                    trueList.add(record);
                }
                lastRowMap = group;
                groupResultList.add(record);
                //最后一条记录也生成小计行
                if (i == newList.size() - 1) {
                    // The last row closes its own group after being appended, so the final group
                    // also gets its subtotal row.
                    addSubtotalRow(groupResultList, lastRowMap, groupMap, groupName, trueList);
                }
                i++;
                // The key is recorded after the check, so the first row of each group is the one
                // that finds it missing.
                groupMap.put(frist, true);
            }
        }
        return groupResultList;
    }

    /**
     * 根据groupField的变化来生成分组和统计行
     * @param groupResultList
     * @param lastRowMap
     * @param groupMap
     * @param groupField
     * @param trueList
     */
    private void addSubtotalRow(List<JSONObject> groupResultList, Map<String, Object> lastRowMap, Map<String, Object> groupMap, String groupField, List<Map<String, Object>> trueList) {
        //插入横行统计
        for(int i=0;i < this.getGroupRightIndex().size(); i++) {
            // Each subtotal field is computed once per right key over the rows collected for the
            // group, with suffix _key, and stored in groupMap as field_key; with keys a and b and
            // field amount this yields amount_a and amount_b.
            if (OkConvertUtils.isNotEmpty(getSubtotalFieldList())) {
                for (SubtotalField ujf : getSubtotalFieldList()) {
                    Object val = calculateSubtotal(getSubtotalFieldList(), trueList, ujf, "_" + this.getGroupRightIndex().get(i), getCalculationRulesMap());
                    groupMap.put(ujf.getFieldName() + "" + "_"+this.getGroupRightIndex().get(i), val);
                }
            }
        }
        //组装统计行分组数据
        JSONObject subtotal = new JSONObject();
        // The subtotal row starts from the previous row's group values and is overlaid with
        // groupMap, which holds both these totals and the seen-key flags.
        subtotal.putAll(lastRowMap);
        subtotal.putAll(groupMap);
        //合并分组单元格以及添加合计文字
        Boolean flag = false;
        // Only the column equal to groupField gets text of the form value^JCTS^title, where title
        // is the column's total text or 合计; markTotalTitles later keeps just the part after
        // ^JCTS^. The flag is set and cleared in the same iteration, so no later column is
        // touched.
        for (GroupColumn by : this.getGroupNames()) {
            String cl = by.getNoSuffixColumn();
            if(cl.equals(groupField)){
                flag = true;
            }
            if (flag) {
                subtotal.put(cl, lastRowMap.get(groupField)+"^JCTS^"+OkConvertUtils.getString(by.getTotalText(), "合计"));
                flag = false;
            }
        }
        //标记该行为自己添加的小计行
        subtotal.put("jeecg_total", true);
        // The row is added only when at most one group column carries the ^JCTS^ marker, so when
        // the copied group values already hold a marker from an earlier pass, the new title makes
        // two and no second subtotal row is added.
        int len=0;
        for (GroupColumn by : this.getGroupNames()) {
            String str = subtotal.getString(by.getNoSuffixColumn());
            if(OkConvertUtils.isNotEmpty(str) && str.contains("^JCTS^")){
                len++;
            }
        }
        if(len<=1){
            groupResultList.add(subtotal);
        }
    }



    /**
     * 根据分组字段的分组列表值，获取列对应的值
     * @param dataListList
     * @param groupBy
     * @return
     */
    private List<String> collectGroupRightKeys(List<Map<String, Object>> dataListList, List<GroupColumn> groupBy) {
        // The grouping copies carry only column, sort and suffix text, and the grouped map is
        // walked to at most three levels, joining encoded keys with _. One right group gives leaf
        // lists at the top, so each key is just the encoded value; two groups give first_second,
        // three give first_second_third, and a third-level entry whose list is empty yields
        // first_second.
        List<GroupColumn> gyBy = new LinkedList<GroupColumn>();
        if (OkConvertUtils.isNotEmpty(groupBy)) {
            for (GroupColumn by : groupBy) {
                GroupColumn vby = new GroupColumn();
                vby.setColumn(by.getColumn());
                vby.setSort(by.getSort());
                vby.setSuffixText(by.getSuffixText());
                gyBy.add(vby);
            }
        }
        Map groupMap = RenderUtil.groupByColumns(dataListList, gyBy);
        List<String> gbValueList = new LinkedList<>();
        for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) groupMap.entrySet()) {
            String firstKey = "";
            Object field1 = entry.getKey();
            if (null != field1) {
                firstKey = field1.toString();
            }
            Object childObj = entry.getValue();
            //不需要排序，内部的层都是一样的层级
            if (childObj instanceof HashMap) {
                HashMap childMap = (HashMap) childObj;
                for (Map.Entry<String, Object> childEntry : (Set<Map.Entry<String, Object>>) childMap.entrySet()) {
                    // encodeKey removes _, so a value holding _ cannot add parts to the joined
                    // key; encoding an already encoded key returns it unchanged because only
                    // letters and digits remain after the first pass.
                    String childKey = encodeKey(childEntry.getKey());
                    firstKey = encodeKey(firstKey);
                    if(childEntry.getValue() instanceof HashMap){
                        for (Map.Entry<String, Object> cEntry : (Set<Map.Entry<String, Object>>)((HashMap) childEntry.getValue()).entrySet()){
                            String lastKey = encodeKey(cEntry.getKey());
                            if (cEntry.getValue() instanceof ArrayList) {
                                List listValue = (ArrayList) cEntry.getValue();
                                if(listValue.size()>=1){
                                    gbValueList.add(firstKey +"_"+ childKey+"_"+encodeKey(lastKey));
                                }else{
                                    gbValueList.add(firstKey +"_"+ childKey);
                                }
                            }
                        }
                    }else{
                        gbValueList.add(firstKey +"_"+ childKey);
                    }
                }
            }
            if (childObj instanceof ArrayList) {
                gbValueList.add(encodeKey(firstKey));
            }
        }
        return gbValueList;
    }

    /**
     * Builds a FreeMarker template that repeats the row once per item of list: {<#list list as
     * t>"${t_index+N}":{row}<#if t_has_next>,</#if></#list>}, where N is rowNumber, so with t and
     * N=5 three items become rows 5, 6 and 7. Before the row JSON is appended its cells are
     * widened: with upper groups the dynamic cells are copied once per right key in this method;
     * without them buildRootLevel lays out the copies from the group tree.
     */
    private String buildTemplateRow(RenderInfo renderInfo, String rowStr, Integer rowNumber, String collectionName, JSONObject rowObject, JSONObject jsonObject, List<JSONObject> jsonObjects) {
        List<GroupColumn> groupUp = renderInfo.getGroupUpColumn();
        StringBuilder builderRow = new StringBuilder();
        builderRow.append("{");
        builderRow.append(String.format("<#list list as %s>", collectionName));
        builderRow.append(String.format("\"${%s_index+%s}\":", collectionName,rowNumber));
        //处理新行数据-start
        JSONObject rowJSONObject = JSONObject.parseObject(rowStr, Feature.OrderedField);
        //处理该行动态单元格的jimu_row_id
        RowIdUtils.setJimuRowId(rowJSONObject);
        // newRowObj stays the unmodified source while newOldRowObj, a separate parse of the same
        // cells, receives the rewritten and moved cells that end up in the template.
        JSONObject newRowObj = rowJSONObject.getJSONObject("cells");
        JSONObject newOldRowObj =  JSONObject.parseObject(newRowObj.toString(),Feature.OrderedField);
        // rightRowTemp is a copy of the cells of the row above, whose style cells move along with
        // the dynamic columns; jsonObjects are the following rows that renderRow collected for the
        // same expansion.
        JSONObject rightRowTemp = RenderUtil.copyRowCells(jsonObject);
        JSONObject colsObj = renderInfo.getCols();
        Integer lastRightStyleIndex = 0;

        List<JSONObject> tempStyleObjs = new LinkedList<>();
        Map<Integer, JSONObject> tempFillObjs = new HashMap<>();
        List<JSONObject> tempRightStyleObjs = new LinkedList<>();

        //多行表头
        if (OkConvertUtils.isNotEmpty(groupUp)) {
            // For each right key i, the dynamic cells get the suffix _key. Copy 0 rewrites the
            // template cell in place; copy i goes to column size*i+cellInt, so with two dynamic
            // cells at 3 and 4 and three keys the copies sit at 3-4, 5-6 and 7-8. Column widths
            // come from the source column.
            for (int i = 0; i < this.getGroupRightIndex().size(); i++) {
                for (Map.Entry<String, Object> cell : (Set<Map.Entry<String, Object>>) newRowObj.entrySet()) {
                    Integer cellInt = Integer.parseInt(cell.getKey().toString());
                    JSONObject cellValJSONObject = (JSONObject) cell.getValue();
                    String oldText = cellValJSONObject.getString("text");
                    String uuid = cellValJSONObject.getString("jimu_row_id");
                    String textName = RegexMatches.extractGroup(oldText, 2);
                    if (OkConvertUtils.isNotEmpty(textName)) {
                        Optional gcRightColumn = getDynamicColumns().stream().filter(column -> column.getName().equals(textName)).findFirst();
                        if (gcRightColumn.isPresent()) {
                            if (i == 0) {
                                JSONObject isObject = (JSONObject)newOldRowObj.get(cellInt);
                                isObject.put("text", this.expandFormulaPlaceholders(oldText, "_" + this.getGroupRightIndex().get(i)));
                                isObject.put("jimu_row_id", this.expandFormulaPlaceholders(uuid, "_" + this.getGroupRightIndex().get(i)));
                            } else {
                                Integer colInt = getDynamicColumns().size() * i + cellInt;
                                JSONObject colObjTemp = colsObj.getJSONObject("" + (colInt - (getDynamicColumns().size()) * i));
                                if(OkConvertUtils.isNotEmpty(colObjTemp)){
                                    renderInfo.addCols("" + colInt,JSONObject.parseObject(JSONObject.toJSONString(colObjTemp)));
                                }
                                JSONObject cellValJSONObjectTemp = new JSONObject();
                                cellValJSONObjectTemp.putAll(cellValJSONObject);
                                cellValJSONObjectTemp.put("text", this.expandFormulaPlaceholders(cellValJSONObjectTemp.getString("text"), "_" + this.getGroupRightIndex().get(i)));
                                cellValJSONObjectTemp.put("jimu_row_id", this.expandFormulaPlaceholders(cellValJSONObjectTemp.getString("jimu_row_id"), "_" + this.getGroupRightIndex().get(i)));
                                //被覆盖位置原有的单元格先记录下来
                                JSONObject objColInt = newOldRowObj.getJSONObject(colInt.toString());
                                // A cell the copy lands on is kept in tempStyleObjs; after the
                                // last key these cells are placed one by one after the last copied
                                // column.
                                if(OkConvertUtils.isNotEmpty(objColInt)){
                                    tempStyleObjs.add(objColInt);
                                }
                                newOldRowObj.put(colInt.toString(),cellValJSONObjectTemp);
                                //同列样式移动,如果有对应的样式，移动样式
                                if(OkConvertUtils.isNotEmpty(rightRowTemp)) {
                                    // The row above gets the same column copy of its style cell,
                                    // and the cell it overwrites is kept in tempRightStyleObjs for
                                    // the same later placement.
                                    JSONObject rightColInfo = rightRowTemp.getJSONObject(cellInt.toString());
                                    if(OkConvertUtils.isNotEmpty(rightColInfo)) {
                                        JSONObject rightColInfoTemp = JSONObject.parseObject(rightColInfo.toString());
                                        JSONObject rcoInt= rightRowTemp.getJSONObject(colInt.toString());
                                        if(OkConvertUtils.isNotEmpty(rcoInt)){
                                            tempRightStyleObjs.add(rcoInt);
                                        }
                                        rightRowTemp.put(colInt.toString(), rightColInfoTemp);
                                    }
                                }

                                //同列多行移动,如果有对应多行样式，多行移动样式
                                if (OkConvertUtils.isNotEmpty(jsonObjects)) {
                                    // In each following row the cell under the dynamic cell is
                                    // copied to the new column with its column number changed by
                                    // shiftCellColumn; the overwritten cell is stored in that
                                    // row's tempLineEndCells list and put back after the last
                                    // copy.
                                    for (int k = 0; k < jsonObjects.size(); k++) {
                                        JSONObject jsonObjectMore = jsonObjects.get(k);
                                        JSONObject moreCells = jsonObjectMore.getJSONObject("cells");
                                        if (OkConvertUtils.isEmpty(moreCells)) {
                                            break;
                                        }
                                        JSONObject moreColInfo = moreCells.getJSONObject(cellInt.toString());
                                        if (OkConvertUtils.isEmpty(moreColInfo)) {
                                            continue;
                                        }
                                        //被覆盖的单元格暂存，最后放到新行末尾
                                        JSONObject mCoInt = moreCells.getJSONObject(colInt.toString());
                                        if (OkConvertUtils.isNotEmpty(mCoInt)) {
                                            List<JSONObject> mRowList = new LinkedList<>();
                                            if(jsonObjectMore.containsKey("tempLineEndCells")){
                                                mRowList = (List<JSONObject>)jsonObjectMore.get("tempLineEndCells");
                                            }else{
                                                jsonObjectMore.put("tempLineEndCells",mRowList);
                                            }
                                            mRowList.add(mCoInt);
                                        }
                                        JSONObject moreColInfoTemp = JSONObject.parseObject(moreColInfo.toString());
                                        RenderUtil.shiftCellColumn(moreColInfoTemp, colInt);
                                        moreCells.put(colInt.toString(), moreColInfoTemp);
                                    }
                                }
                                //新加的列号
                                lastRightStyleIndex = colInt;
                            }
                        }
                    }else {
                        // Non-dynamic cells with text left of the dynamic range are kept to be
                        // rewritten with index placeholders on the last pass; one object per
                        // column is kept, and it is the template cell itself.
                        if(OkConvertUtils.isNotEmpty(oldText)){
                            if(cellInt < this.getDynamicCellRange()[0]){
                                //记录转移的非扩展列
                                tempFillObjs.put(cellInt,cellValJSONObject);
                            }
                        }
                    }
                }

                //处理每行非扩展单元格和右侧扩展单元格的样式
                if (i == this.getGroupRightIndex().size() - 1) {
                    // The pass number of the last key tells fillIndexedText how many column shifts
                    // to add to total formulas; with three keys it is 2, so a total formula gains
                    // arguments shifted by size and by 2*size.
                    final int lastRow = i;
                    if(OkConvertUtils.isNotEmpty(tempFillObjs)){
                        tempFillObjs.forEach((cellKey, fillObj) ->{
                            fillIndexedText(collectionName, fillObj, lastRow);
                            newOldRowObj.put(cellKey.toString(), fillObj);
                        });
                    }

                    //扩展列之后的单元格依次后移(多列转移)
                    if(OkConvertUtils.isNotEmpty(tempStyleObjs)){
                        // Displaced cells follow the last copy in the order they were displaced;
                        // with copies ending at 8 they go to 9, 10 and onward.
                        Integer tempIndex = lastRightStyleIndex + 1;
                        for (JSONObject sJSONObject : tempStyleObjs) {
                            fillIndexedText(collectionName, sJSONObject, lastRow);
                            newOldRowObj.put(tempIndex.toString(), sJSONObject);
                            tempIndex++;
                        }
                    }else{
                        // With nothing displaced, the cells right after the end of the dynamic
                        // range are rewritten in place, stopping at the first missing column
                        // number.
                        Integer[] dr = this.getDynamicCellRange();
                        if(OkConvertUtils.isNotEmpty(dr) && dr.length ==2){
                            Integer dra = dr[1];
                            if(OkConvertUtils.isNotEmpty(dra)){
                                int dt =dra+1;
                                while (newOldRowObj.containsKey(Integer.toString(dt))) {
                                    JSONObject rTemp = newOldRowObj.getJSONObject(Integer.toString(dt));
                                    fillIndexedText(collectionName, rTemp, lastRow);
                                    newOldRowObj.put(Integer.toString(dt), rTemp);
                                    dt++;
                                }
                            }
                        }

                    }


                    //扩展列之后的样式依次后移(多列转移)
                    if(OkConvertUtils.isNotEmpty(tempRightStyleObjs)) {
                        Integer tempIndex = lastRightStyleIndex + 1;
                        for (JSONObject rsJSONObject : tempRightStyleObjs) {
                            rightRowTemp.put(tempIndex.toString(), rsJSONObject);
                            tempIndex++;
                        }
                    }

                    //多行处理 移动最后的单元格属性
                    if(OkConvertUtils.isNotEmpty(jsonObjects)){
                        // Following rows get their displaced cells back after the last copy; cells
                        // holding a total formula also have their column number moved to the new
                        // place, and the temporary list key is removed so it does not reach the
                        // template.
                        for(JSONObject singleJsonObject : jsonObjects){
                            boolean mbvi =  singleJsonObject.containsKey("tempLineEndCells");
                            if(mbvi){
                                Integer tempIndex = lastRightStyleIndex + 1;
                                JSONObject singleLineCells = singleJsonObject.getJSONObject("cells");
                                List<JSONObject> singleList = (List)singleJsonObject.get("tempLineEndCells");
                                for(JSONObject js : singleList){
                                    String txtVal = js.getString("text");
                                    if(OkConvertUtils.isNotEmpty(txtVal) && Arrays.stream(CommonConstant.TOTAL_KEYWORDS).anyMatch(v -> txtVal.toUpperCase().contains(v))){
                                        RenderUtil.shiftCellColumn(js, tempIndex);
                                    }
                                    singleLineCells.put(tempIndex.toString(),js);
                                    tempIndex++;
                                }
                                singleJsonObject.remove("tempLineEndCells");
                            }
                        }
                    }
                }
            }
        }else {
            //重置扩展列归集索引
            this.setDynamicCellIndex(0);
            //重组新节点列树
            this.buildRootLevel(renderInfo,newRowObj,newOldRowObj,rightRowTemp,jsonObjects,this.getMapData());
        }

        // Column definitions for the repeated range are extended by the number of extra copies,
        // which is one less than the number of right keys.
        RenderUtil.extendDynamicCols(renderInfo,this.getDynamicCellRange(),this.getGroupRightIndex().size()-1);
        //处理新行数据-end
        rowJSONObject.put("cells",newOldRowObj);
        // The widened row goes inside the list loop, followed by a comma only when another item
        // follows, so the rendered text parses as one JSON object keyed by row number.
        builderRow.append(rowJSONObject.toString());
        builderRow.append(String.format("<#if %s_has_next>,</#if>", collectionName));
        builderRow.append("</#list>");
        builderRow.append("}");
        return builderRow.toString();
    }

    /**
     * 判断下一行是否需要扩展行（下一行rightFollowExten属性不是default)
     * @param rowSortNum
     * @param jsonObject
     * @return
     */
    private boolean hasFollowExtension(int rowSortNum,JSONObject jsonObject){
        // rowSortNum is the distance below the dynamic row: the row right below (distance 1)
        // always counts, and a farther row counts only when a cell within the dynamic range has a
        // rightFollowExten other than default. A row without cells, or whose range cells are
        // absent or default, ends the collection in renderRow.
        if(rowSortNum > 1){
            JSONObject newRowObj = jsonObject.getJSONObject("cells");
            Integer[] dr = this.getDynamicCellRange();
            int iStart = dr[0],tempLimit=dr[1];
            JSONObject oldRowObj = null;
            for(int dt=iStart;dt<=tempLimit;dt++){
                if(OkConvertUtils.isEmpty(newRowObj)){
                    break;
                }
                oldRowObj = (JSONObject)newRowObj.getJSONObject(String.valueOf(dt));
                if(OkConvertUtils.isEmpty(oldRowObj)){
                    continue;
                }
                String rightFollowExten;
                rightFollowExten = oldRowObj.getString("rightFollowExten");
                if(OkConvertUtils.isNotEmpty(rightFollowExten) && !rightFollowExten.equals("default")){
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * 扩展单元格右侧的非扩展单元格，往下移动，行序号+1
     * @param collectionName
     * @param v
     * @param i
     */
    private void fillIndexedText(String collectionName, JSONObject v, int i) {
        // Cells whose upper-cased text contains a total keyword are treated as formulas:
        // adjustFormulaColumns runs once per earlier copy j with shift size*j, and each reference
        // triple from findIndexedRefs has its matched text replaced by the second part followed by
        // ${ third + t_index }, so the reference moves with the list index. Such cells get
        // calcfunc=true. Other text has its index placeholder replaced by ${t_index+%s}, leaving
        // %s for CellTextUtils to fill.
        String txtVal = v.getString("text");
        final String originText = txtVal;
        if(OkConvertUtils.isNotEmpty(txtVal) && Arrays.stream(CommonConstant.TOTAL_KEYWORDS).anyMatch(item -> originText.toUpperCase().contains(item))){
            //处理合计，根据函数是否有相对列号，偏移列号
           for(int j=1;j<=i;j++){
               adjustFormulaColumns(v, getDynamicColumns().size()* j);
           }
            txtVal = v.getString("text");
            List<String> txtRvalList = RegexMatches.findIndexedRefs(txtVal);
            if(OkConvertUtils.isNotEmpty(txtRvalList)){
                for(int f=0;f<txtRvalList.size();f+=3){
                    String fText = txtRvalList.get(f);
                    String sText = txtRvalList.get(f+1);
                    String lText = txtRvalList.get(f+2);
                    txtVal =txtVal.replace(fText,sText+"${ "+lText+" + "+collectionName+"_index }");
                }
            }
            v.put("calcfunc",true);
        }else{
            txtVal = CellTextUtils.replaceIndexPlaceholder(txtVal, String.format("${%s_index+%s}", collectionName, "%s"));
        }
        v.put("text",txtVal);
    }

    /**
     * 动态表格，给单元格表达式中的字段追加后缀
     * @param rowCell
     * @param ruleLimitCell
     * @return
     */
    private String expandFormulaPlaceholders(String rowCell, Object ruleLimitCell) {
        // Appends the repetition suffix to the field names in a cell expression, so the expression
        // reads the per-column keys. The suffix is "_" plus a right key with upper groups, or
        // positional "_i_j" without them. Only texts without a dynamic marker are rewritten in
        // this method; appendSuffixToColumns runs on every text.
        List<String> splitList= RegexMatches.findAll(rowCell,"\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
        // bl is true when the text holds none of the dynamic markers; only such text has field
        // names suffixed in this block, while appendSuffixToColumns handles text that does hold a
        // marker.
        boolean bl = !RenderUtil.containsAny(rowCell, CommonConstant.DYNAMIC_MARKERS);
        if(bl){
            // With two or more matches the first gets the suffix and ?number, the FreeMarker
            // conversion to a number, appended in place; later ones are rewritten as table.field
            // plus suffix and ?number, replacing either .field or +field at its first occurrence.
            if(OkConvertUtils.isNotEmpty(splitList) && splitList.size()>1){
                //根据公式中的表名，变量名，增加后缀
                String fileName = RegexMatches.extractGroup(rowCell,1);
                int i = 0;
                String f = "";
                //针对两个同表的参数
                for(String val:splitList){
                    String newVal="";
                    if(i==0){
                        newVal = String.format(val+"%s?number", ruleLimitCell);
                    }else{
                        newVal = String.format(fileName+"."+val+"%s?number", ruleLimitCell);
                    }
                    if(rowCell.indexOf("."+val)>-1){
                        rowCell = rowCell.replaceFirst(("."+val),"."+newVal);
                    }else{
                        rowCell = rowCell.replaceFirst("\\+"+val,"\\+"+newVal);
                    }
                    i++;
                }
            }else{
                // A single match gets the suffix right after the field name: with ${t.amount} and
                // _a the text becomes ${t.amount_a}; without a .field form the bare name is
                // suffixed wherever it occurs.
                String newVal = RegexMatches.extractGroup(rowCell,2);
                if(rowCell.contains("."+newVal)){
                    rowCell = rowCell.replace("."+newVal,"."+newVal + ruleLimitCell);
                }else{
                    rowCell = rowCell.replace(newVal,newVal + ruleLimitCell);
                }
            }
        }
        rowCell = appendSuffixToColumns(rowCell,ruleLimitCell.toString());

        return rowCell;
    }

    private String appendSuffixToColumns(String txtVal,String ruleLimitCell) {
        // Only text matching a dynamic marker is changed, and only when parseFunctionArgs finds
        // arguments. With dynamic columns defined, each column name that is not itself a marker
        // gets the suffix; String.replace works on substrings, so the suffix follows each
        // occurrence of the name in the text.
        boolean bl = RenderUtil.matchesAny(txtVal, CommonConstant.DYNAMIC_MARKERS);
        if(bl){
            String fileName = RegexMatches.extractGroup(txtVal,1);
            String realName = RegexMatches.extractGroup(txtVal,2);
            List<String> vals = RegexMatches.parseFunctionArgs(realName);
            if(OkConvertUtils.isEmpty(vals)){
                return txtVal;
            }
            String sys_org_code = vals.get(1), args = vals.get(2), jimu_row_id = "";
            if(OkConvertUtils.isNotEmpty(args)){
                //参数列表
                String [] sArgs = args.split(",")[2].split(",");
                Integer len=0;
                if(OkConvertUtils.isNotEmpty(getDynamicColumns())){
                    for(DynamicColumn column:this.getDynamicColumns()){
                        if(OkConvertUtils.isNotEmpty(column.getName()) && !RenderUtil.matchesAny(column.getName(),CommonConstant.DYNAMIC_MARKERS)){
                            txtVal = txtVal.replace(column.getName(),column.getName()+ruleLimitCell);
                        }
                    }
                }else{
                    for(String s:sArgs){
                        jimu_row_id += s.replace("'", "")+ ruleLimitCell;
                        len++;
                        if(len<sArgs.length){
                            jimu_row_id+=",";
                        }
                    }
                }
                log.debug("单元格公式："+txtVal);
            }
        }

        return txtVal;
    }

    /**
     * 在指定列插入单元格，之后的单元格列号+1
     * @param recordJson
     * @param addCellIndex
     * @param field
     */
    private void insertCellAt(JSONObject recordJson, Integer addCellIndex, JSONObject field){
        // Entries with a column above addCellIndex are captured in ascending order first and then
        // re-put one column higher from the captured values, so each rewrite reads the original
        // cell; the cell at addCellIndex itself is replaced by field. In mergeEachRowCells the
        // cells after the first group cell have already been taken out by moveCellsFrom before
        // copies are inserted.
        Integer order;
        Map<Integer, Object> shifted = new TreeMap<>();
        for (Map.Entry<String, Object> cell : (Set<Map.Entry<String, Object>>) recordJson.entrySet()) {
            order = Integer.parseInt(cell.getKey().toString());
            if (order > addCellIndex) {
                shifted.put(order, cell.getValue());
            }
        }
        for (Map.Entry<Integer, Object> cell : shifted.entrySet()) {
            recordJson.put(Integer.valueOf(cell.getKey() + 1).toString(), cell.getValue());
        }
        //最后插入新的列数据
        recordJson.put(addCellIndex.toString(),field);
    }

    /**
     * 在指定列插入单元格，之后的单元格列号+1
     * @param newRowObj
     * @param addCellIndex
     * @param field
     */
    private void insertCellCopy(JSONObject newRowObj, Integer addCellIndex, JSONObject field){
        Integer order;
        for (Map.Entry<String, Object> cell :(Set<Map.Entry<String, Object>>) newRowObj.entrySet()){
            order = Integer.parseInt(cell.getKey().toString());
            if(order > addCellIndex){
                newRowObj.put(Integer.valueOf(order+1).toString(),cell.getValue());
            }
        }
        //新的单元格
        newRowObj.put(addCellIndex.toString(),field);
    }


    /**
     * 横向合并
     * @param reportInfoObject
     */
    private void mergeEachRowCells(RenderInfo renderInfo,JSONObject reportInfoObject) {
        // Each heading row registered by prepareReport stands for one right-group level, taken in
        // order, so groupNum 0 is the first right group. Its group cell is written once per value
        // of that level with a column span covering its children, the cells after it are moved
        // past the last copy, and the merges are recorded. Afterwards the right-most text cell of
        // the row above the first heading row is widened to the last used column.
        if(OkConvertUtils.isNotEmpty(renderInfo.getEachRowObj())){
            Integer groupNum=0;
            Object groupVal;
            String rowKey="";
            Map eachRowObj = renderInfo.getEachRowObj();
            List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();
            //其他行需要跳过的合并单元格(行号 -> 列号, 跨度)
            Map<Integer,Map<Integer,Integer>> mergeCells = new HashMap<>();
            //已使用的最大列号
            Integer subLine = 0;
            for (Map.Entry<String, Object> rowEntry : (Set<Map.Entry<String, Object>>)eachRowObj.entrySet()){
                //需要转移的单元格
                List<JSONObject> moveCells = new LinkedList<>();
                groupVal = rowEntry.getKey();
                //最后一个分组单元格的合并列数
                Integer lastIndex = 0;
                //上一个分组占用的列数
                Integer  spaceMarker = 0;

                Integer sOrderCell = 0,tCellIdx = 0;
                String stOrders;
                JSONObject objMove = null;
                JSONObject eachRowCells = (JSONObject) rowEntry.getValue();
                JSONObject cloneCellsJson = eachRowCells.getJSONObject("cells") ;
                JSONObject filterJSONObject = new JSONObject();
                // Only cells with text are kept, then sorted by column number, so blank cells of
                // the heading row drop out of the rewritten row.
                for(Map.Entry<String, Object> cell : (Set<Map.Entry<String, Object>>)cloneCellsJson.entrySet()){
                    JSONObject ojb = (JSONObject) cell.getValue();
                    String oldText = ojb.getString("text");
                    Object key = cell.getKey();
                    if(OkConvertUtils.isEmpty(oldText)){
                        continue;
                    }
                    filterJSONObject.put(key.toString(),ojb);
                }
                if(OkConvertUtils.isNotEmpty(filterJSONObject)){
                    //排序,升序
                    filterJSONObject = CellTextUtils.sortByKey(filterJSONObject);
                }

                List groupValue=new LinkedList();
                List<Integer> groupByValueList = new LinkedList<>();
                Integer cellIndex =  getDynamicColumns().size();
                stOrders = RenderUtil.getCellOrders(filterJSONObject);
                String suffixText="";
                // Level data is read only when some kept cell has an order; otherwise groupValue
                // stays empty and the per-value loop below does not run.
                if(OkConvertUtils.isNotEmpty(stOrders)){
                    groupValue = groupRightColumn.get(groupNum).getValues();
                    groupByValueList = this.getGroupFieldList().get(groupNum.toString());
                    suffixText = groupRightColumn.get(groupNum).getSuffixText();
                    rowKey = groupRightColumn.get(groupNum).getRowKey();
                }
                for (int i = 0; i < groupValue.size(); i++) {
                    // The span of value i at this level: on its own level it is its child count;
                    // deeper levels add num-1 for each child span above 1 within the window set by
                    // the level above, and a level without child counts spans the number of
                    // dynamic columns. With one right group, values a and b and two dynamic
                    // columns, each value spans 2 columns.
                    Integer groupByChildSize=1,subLimitCol=0,limitCol=1;
                    for(int g=(int) groupNum;g<eachRowObj.size();g++){
                        List<Integer> range = groupRightColumn.get(g).getChildSize();
                        if(OkConvertUtils.isNotEmpty(range)){
                            if(g==groupNum){
                                groupByChildSize = groupByChildSize*range.get(i);
                            }else{
                                for(int h=subLimitCol;h<limitCol;h++){
                                    if(h<range.size()){
                                        Integer num = range.get(h);
                                        if(num>1){
                                            groupByChildSize+=num-1;
                                        }
                                    }
                                }
                            }
                        }else{
                            if(getDynamicColumns().size()>1){
                                //动态列，有几列就一个分组匹配几列
                                groupByChildSize = groupByChildSize*getDynamicColumns().size();
                            }
                        }
                        // The window for the next level runs from i times the current span up to
                        // i+1 times it.
                        subLimitCol = i*groupByChildSize;
                        limitCol = (i+1)*groupByChildSize;
                    }
                    String spaceSuffix="";
                    for (Map.Entry<String, Object> cell : (Set<Map.Entry<String, Object>>) filterJSONObject.entrySet()) {
                        String cellIdx = cell.getKey().toString();
                        JSONObject ojb = (JSONObject) cell.getValue();
                        //合并单元格，带direction属性的单元格补上默认合并信息
                        Object mergeo = ojb.get("merge");
                        String direction = ojb.getString("direction");
                        String oldText = ojb.getString("text");
                        if(OkConvertUtils.isEmpty(oldText)){
                            continue;
                        }
                        // A cell with a direction but no merge gets merge [0,0] so its column span
                        // can be set below.
                        if(OkConvertUtils.isEmpty(mergeo) && OkConvertUtils.isNotEmpty(direction)){
                            mergeo = new JSONArray();
                            ((JSONArray)mergeo).set(0,0);
                            ((JSONArray)mergeo).set(1,0);
                            ojb.put("merge",mergeo);
                            mergeo = ojb.get("merge");
                        }
                        if(OkConvertUtils.isNotEmpty(mergeo)){
                            JSONArray mergeOArr = (JSONArray) mergeo;
                            //根据分组绑定处理单元格
                            if(ReportUtil.containsColumn(oldText,renderInfo.getGroupRightColumn())){
                                ojb.put("text", groupValue.get(i)+suffixText);
                                mergeOArr.set(1,groupByChildSize-1);
                                if(sOrderCell==0){
                                    objMove = ojb;
                                    lastIndex = (Integer) mergeOArr.get(1);
                                    tCellIdx = Integer.parseInt(cellIdx);
                                }
                            }
                        }
                    }
                    //第一个分组：分组单元格之后的单元格先移出，最后再追加到末尾
                    if(sOrderCell==0){
                        // After the first value, every cell right of the group cell is taken out
                        // and held in moveCells, so the copies for later values can occupy the
                        // columns after it.
                        moveCellsFrom(filterJSONObject, tCellIdx + 1, moveCells);
                    }
                    //其余分组复制第一个分组单元格
                    if(sOrderCell>0){
                        // Later values get a copy of the first group cell that keeps its row span,
                        // takes its own column span and sits spaceMarker columns after the
                        // previous one: with the first cell at 3 spanning 2, the second copy
                        // starts at 5.
                        JSONObject eachValue = new JSONObject();
                        if(OkConvertUtils.isNotEmpty(objMove)){
                            eachValue.putAll(objMove);
                            JSONArray fixMerger = new JSONArray();
                            if(eachValue.getJSONArray("merge")!=null){
                                JSONArray tempMerger = eachValue.getJSONArray("merge");
                                boolean validMerge = tempMerger != null && tempMerger.size() == 2;
                                if(validMerge){
                                    fixMerger.set(0, tempMerger.get(0));
                                }
                            }
                            if(groupByChildSize >= 1){
                                fixMerger.set(1,groupByChildSize-1);
                                eachValue.put("merge",fixMerger);
                                tCellIdx += spaceMarker;
                                lastIndex = (Integer) fixMerger.get(1);
                            }else{
                                tCellIdx +=1;
                            }

                            eachValue.put("text", groupValue.get(i)+suffixText);
                            try{
                                //只有一列时，去除合并单元格属性值
                                if(groupByChildSize==1){
                                    // A copy spanning one column with no row span loses its merge
                                    // entry.
                                    boolean noSpanFlag = true;
                                    JSONArray fixRowColSpan = eachValue.getJSONArray("merge");
                                    boolean validSpan = fixRowColSpan != null && fixRowColSpan.size() == 2;
                                    if(validSpan){
                                        Integer spanCol = fixRowColSpan.getInteger(0);
                                        if(spanCol!=null && spanCol>0){
                                            noSpanFlag = false;
                                        }
                                    }
                                    if(noSpanFlag){
                                        eachValue.remove("merge");
                                    }
                                }
                                // The copy is inserted at its column; an exception here is printed
                                // and that copy is left out.
                                insertCellAt(filterJSONObject,tCellIdx,eachValue);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    //当前分组处理完毕
                    sOrderCell++;

                    //最后一个分组处理完后，把移出的单元格追加到末尾，并记录其他行需要跳过的合并单元格
                    if(sOrderCell==groupValue.size()){
                        // After the last value the held cells go back starting one past the last
                        // copy's span: first at 3 spanning 2, second at 5 covering 5 and 6, so
                        // they start at 7. Positions covered by a row span from an earlier heading
                        // row, stored under this row's key, are skipped by that span's width.
                        Integer tcidx = tCellIdx + lastIndex +1;
                        if(OkConvertUtils.isNotEmpty(moveCells)){
                            int rowIndex = Integer.parseInt(rowKey);
                            for (JSONObject value : moveCells){
                                Map<Integer, Integer> mergeInfo = mergeCells.get(rowIndex);
                                if(OkConvertUtils.isNotEmpty(mergeInfo)){
                                    Iterator<Integer> iterator = mergeInfo.keySet().iterator();
                                    while (iterator.hasNext()) {
                                        Integer datamergeIndex = iterator.next();
                                        if (datamergeIndex <= tcidx) {
                                            tcidx += mergeInfo.get(datamergeIndex);
                                            iterator.remove();
                                        }
                                    }
                                }
                                // Each held cell takes the next free column and then advances it
                                // by its own column span plus one.
                                filterJSONObject.put(tcidx.toString(), value);
                                JSONArray fixRowColSpan = value.getJSONArray("merge");
                                if(OkConvertUtils.isNotEmpty(fixRowColSpan)){
                                    int col = fixRowColSpan.getIntValue(0), rol = fixRowColSpan.getIntValue(1);
                                    //跨行合并时，记录下面各行需要跳过的列
                                    if(col>0){
                                        // A held cell that spans col rows downward registers, for
                                        // each of those rows, a skip of its width at this column,
                                        // so later heading rows do not place cells underneath it.
                                        for(int offset=1;offset<=col;offset++){
                                            int nextRow = rowIndex + offset;
                                            Map<Integer, Integer> currMercells = mergeCells.get(nextRow);
                                            if(null == currMercells){
                                                currMercells = new HashMap<>();
                                            }
                                            currMercells.put(tcidx, rol+1);
                                            mergeCells.put(nextRow, currMercells);
                                        }
                                    }

                                    tcidx +=rol;
                                }
                                tcidx+=1;
                            }
                        }
                        // subLine tracks the column after the right-most placed cell across all
                        // heading rows.
                        subLine = tcidx > subLine ? tcidx : subLine;
                    }

                    // The span of this value becomes the step to the position of the next value's
                    // copy.
                    spaceMarker = groupByChildSize;
                }

                // With no values, a cell whose text equals this heading's field name is blanked.
                if(groupValue.size()==0){
                    for (Map.Entry<String, Object> cell : (Set<Map.Entry<String, Object>>) filterJSONObject.entrySet()) {
                        JSONObject ojb = (JSONObject) cell.getValue();
                        Object mergeo = ojb.get("merge");
                        String direction = ojb.getString("direction");
                        if(ojb.getString("text").equals(groupVal.toString())){
                            //设置默认单元格空
                            ojb.put("text","");
                        }
                    }
                }
                // The rewritten cells replace the heading row's cells and their merges are
                // registered before moving on to the next level.
                eachRowCells.put("cells",filterJSONObject);
                //记录合并单元格位置
                this.recordMerges(renderInfo,filterJSONObject,rowKey);
                groupNum++;
            }

            // 上一行最右侧有内容的单元格向右合并到最大列
            if(OkConvertUtils.isNotEmpty(groupRightColumn)){
                // The row above the first heading row has its right-most text cell left of subLine
                // widened to end at subLine-1: with subLine 9 and text at column 2 its merge
                // becomes [0,6], spanning columns 2 to 8.
                int cellkey = Integer.parseInt(groupRightColumn.get(0).getRowKey());
                if(cellkey >0){
                    JSONObject prevRow=reportInfoObject.getJSONObject(""+(cellkey - 1));
                    if(prevRow!=null){
                        JSONObject prevCells = prevRow.getJSONObject("cells");
                        if(null != prevCells){
                            ArrayList<String> cloneKeys = new ArrayList<>(prevCells.keySet());
                            //从后往前
                            for (int i = cloneKeys.size() - 1; i >= 0; i--) {
                                String originKey = cloneKeys.get(i);
                                boolean isBreak = false;
                                if(Integer.parseInt(originKey)< subLine){
                                    JSONObject originVal = prevCells.getJSONObject(originKey);
                                    //向最右侧合并
                                    if(!OkConvertUtils.isEmpty(originVal.getString("text"))){
                                        int coli = subLine - Integer.parseInt(originKey) - 1;
                                        JSONArray marray= null;
                                        if(originVal.getJSONArray("merge")!=null){
                                            marray= originVal.getJSONArray("merge");
                                        }else{
                                            marray= new JSONArray();
                                            marray.set(0,0);
                                        }
                                        marray.set(1,coli);
                                        originVal.put("merge",marray);
                                        isBreak=true;
                                    }
                                }
                                if(isBreak){
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes each cell whose numeric column is at or above lc and appends the non-empty ones to
     * mCellObjs in the cells' own order; walking the ordered snapshot lets removal from cells
     * happen during the walk.
     */
    private static void moveCellsFrom(JSONObject cells, Integer lc, List<JSONObject> mCellObjs) {

        // 建立快照
        JSONObject snapshot = new JSONObject(true); // 新建顺序保持容器
        snapshot.putAll(cells);

        // 基于快照安全遍历
        snapshot.keySet().forEach(key -> {
            if(OkConvertUtils.isNotEmpty(key) && Integer.parseInt(key) >= lc){
                JSONObject cellVal = cells.getJSONObject(key);
                if(OkConvertUtils.isNotEmpty(cellVal)){
                    mCellObjs.add(cellVal);
                }
                // 通过原容器移除
                cells.remove(key);
            }
        });
    }

    //记录位置
    private void recordMerges(RenderInfo renderInfo, JSONObject merges,Object rowKey){
        // Each cell with a merge is registered with its merge array, column and row key through
        // RenderUtil.buildMerges; a [0,0] merge is registered too but then removed from the cell
        // itself.
        Object merge,cellIndex,rowIndex;
        Map<String,JSONObject> mergeMap = new HashMap<>(5);
        if(OkConvertUtils.isNotEmpty(merges)){
            for (Map.Entry<String, Object> cell : (Set<Map.Entry<String, Object>>) merges.entrySet()) {
                cellIndex = cell.getKey();
                JSONObject ojb = (JSONObject) cell.getValue();
                merge = ojb.get("merge");
                JSONObject mergeTemp = new JSONObject();
                if(OkConvertUtils.isNotEmpty(merge)){
                    mergeTemp.put("merge", merge);
                    mergeTemp.put("cellIndex", cellIndex);
                    mergeTemp.put("rowIndex", rowKey);
                    mergeMap.put(cellIndex.toString(), mergeTemp);
                    //如果都是0，则不存合并
                    JSONArray merJa = (JSONArray)merge;
                    int colorl = merJa.getInteger(0);
                    int rowor = merJa.getInteger(1);
                    if(colorl ==0 && rowor == 0){
                        ojb.remove("merge");
                    }
                }
            }
            renderInfo.addMerges(RenderUtil.buildMerges(mergeMap));
        }
    }

    /**
     *
     * @param reportInfoObject
     * @param rowStart
     * @return
     */
    @Override
    public JSONObject finishRow(RenderInfo renderInfo,JSONObject rowMap,JSONObject reportInfoObject, Integer rowStart) {
        //分组key
        this.setKey2(new LinkedList<>());
        // The per-level lists are replaced after each rendered row so the next dynamic row starts
        // with empty level data; mergeGroupCells runs on the rendered rows before markTotalTitles
        // rewrites the subtotal titles.
        this.setKey3(new LinkedList<>());
        this.setMerge2(new LinkedList<>());
        this.setMerge3(new LinkedList<>());
        this.setGroupFieldList(new LinkedHashMap<>(5));
        return markTotalTitles(mergeGroupCells(renderInfo,reportInfoObject));
    }

    /**
     * Expects each top-level value to be a row JSON object, and reads each nested JSON object of a
     * row as a cell map. A cell text carrying ^JCTS^ is cut to the part after the marker and
     * flagged isTotalTitle; each following empty cell whose aggregate is group widens that title's
     * merge by one column, and a following cell with text ends the run. Example: N^JCTS^合计
     * followed by two empty group cells becomes 合计 with merge [0,2].
     */
    private static JSONObject markTotalTitles(JSONObject parent) {
        parent.values().stream().map(val -> (JSONObject)val).forEach(val -> {
            val.forEach((key, value) -> {
                if(value instanceof JSONObject){
                    JSONObject[] temp = new JSONObject[]{null};
                    JSONObject cs = (JSONObject)value;
                    cs.forEach((k,v) -> {
                        JSONObject cellval = (JSONObject)v;
                        if(OkConvertUtils.isNotEmpty(cellval)){
                            String txtval = cellval.getString("text");
                            if(OkConvertUtils.isNotEmpty(txtval) && OkConvertUtils.isNotEmpty(txtval.trim())){
                                //设置到最后一个合并的前一个合计处
                                if(txtval.contains("^JCTS^")){
                                    int begin = txtval.indexOf("^JCTS^");
                                    txtval = txtval.substring(begin + "^JCTS^".length());
                                    cellval.put("text",txtval);
                                    cellval.put("isTotalTitle",true);
                                    temp[0] = cellval;
                                }else if(null != temp[0]){
                                    //置空，防止合并合计
                                    temp[0] = null;
                                }

                            }else{
                                String aggregate = cellval.getString("aggregate");
                                boolean isMerge = OkConvertUtils.isNotEmpty(aggregate) && "group".equals(aggregate.toString());
                                if(isMerge && null != temp[0]){
                                    //合计单元格向后多合并一个单元格
                                    JSONArray mergeInfo = temp[0].getJSONArray("merge");
                                    if(OkConvertUtils.isEmpty(mergeInfo)) {
                                        Integer[] mergerData = new Integer[]{0,1};
                                        temp[0].put("merge",mergerData);
                                    } else {
                                        Integer[] mergerData = mergeInfo.toJavaObject(Integer[].class);
                                        mergerData[1] = mergerData[1]+1;
                                        temp[0].put("merge",mergerData);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        });
        return parent;

    }

    @Override
    public JSONObject renderRow(RenderInfo renderInfo, JSONObject rowMap, JSONObject rowObj, Integer rowNumber, Integer keysSize) {

        // Data sets are looked up by the collection name found in the row template.
        Map varList = renderInfo.getReport().getDataList();
        //模版字符串
        String modelRow = rowObj.toString();
        //freemarker持有键
        Map<String, Object> dataFreemarker = new HashMap<>(5);
        //持有上一行的对象信息
        JSONObject newRowObjTemp = (JSONObject) rowMap.get(rowNumber - 1);
        //list collect 多行数据处理
        List<JSONObject> nRowObjList = new ArrayList<>();
        // Rows below this one join the expansion while hasFollowExtension accepts them, judged by
        // their distance from this row; the first refused row stops the scan.
        for (Map.Entry<String, Object> jObject : (Set<Map.Entry<String, Object>>) rowMap.entrySet()){
            String key = jObject.getKey();
            Object value = jObject.getValue();
            //防止空值
            if(null == key){
                continue;
            }
            int sortNum = Integer.parseInt(key);
            if(sortNum>rowNumber){
                boolean doubleRow = hasFollowExtension(sortNum-rowNumber,(JSONObject)value);
                if(!doubleRow){
                    break;
                }else{
                    nRowObjList.add((JSONObject)value);
                }
            }
        }

        // No collection name returns null and a name without a data set returns the row unchanged;
        // only rows with data go through the expansion.
        String collectionName = getCollectionName(modelRow);
        if(OkConvertUtils.isNotEmpty(collectionName)){
            ReportDbInfo reportDbInfo = (ReportDbInfo) varList.get(collectionName);
            if(OkConvertUtils.isNotEmpty(reportDbInfo)) {
                //数据查询
                Object collection = (List) buildDataList(renderInfo,reportDbInfo);
                //此处使用list不能使用list<JSONObject>，否则数据异常
                dataFreemarker.put("list", collection);
                // buildDataList runs first because it fills groupRightIndex and mapData, which the
                // template builder reads; keysSize is the row number given to the first list item.
                String dynamicTemplate = buildTemplateRow(renderInfo,rowObj.toString(), keysSize,collectionName, rowObj,newRowObjTemp,nRowObjList);
                log.debug("模版："+dynamicTemplate);
                String juString = FreeMarkerUtils.process(dynamicTemplate, dataFreemarker);
                // The FreeMarker output is parsed as it is, and OrderedField keeps
                // the column order the template produced.
                JSONObject jsonObject = JSONObject.parseObject(juString, Feature.OrderedField);

                //合并固定行
                mergeEachRowCells(renderInfo,rowMap);
                // finishRow comes after mergeEachRowCells because it replaces the level lists and
                // groupFieldList that mergeEachRowCells reads, and buildRootLevel only fills them
                // while the template is built.
                finishRow(renderInfo,rowObj,jsonObject,keysSize);

                return jsonObject;
            }else{
                return rowObj;
            }
        }else{
            return null;
        }
    }





    /**
     * Turns each grouped key into one row: the parts of the key split on _ fill the upper-group
     * columns, each record of the group is copied in, and each dynamic field is also stored as
     * field_rightKey, with rightKey the encoded right-group values joined by _. For a record with
     * right values a b and c and amount 5 the row gains amount_ab_c=5. Right keys missing from a
     * row get an empty string, so each right key has a value for each dynamic field.
     */
    private List<JSONObject> buildDynamicRows(
            RenderInfo renderInfo, Map<String, JSONArray> groupDataList) {
        List<GroupColumn> groupUp = renderInfo.getGroupUpColumn();
        // groupUp is reversed in place before the key parts are assigned to its columns, and a key
        // with fewer parts leaves the remaining columns empty.
        Collections.reverse(groupUp);
        //核心key
        Map<String,JSONObject> dataMap = new HashMap<>(5);
        Set<JSONObject> newList = new LinkedHashSet<>();
        List<GroupColumn> groupRight = renderInfo.getGroupRightColumn();
        List<GroupColumn> lev1NList = new LinkedList<>();
        groupDataList.forEach((k, v) -> {
            String[] levels = k.split("_");
            JSONObject jsonObject = dataMap.get(k);
            if(OkConvertUtils.isEmpty(jsonObject)){
                jsonObject = new JSONObject();
            }
            //上分组组装
            for(int l=0;l<groupUp.size();l++){
                String levelVal = "";
                if(levels.length >= l + 1){
                    levelVal = levels[l];
                }
                jsonObject.put(groupUp.get(l).getNoSuffixColumn(), levelVal);
            }
            //动态列参数，配置动态列数量 (一个关联对象，就是一行横向的数据)
            JSONArray itJson = v;
            JSONObject eachVal ;
            int vlen=0;
            for (Iterator iterator = itJson.iterator(); iterator.hasNext();) {
                eachVal = (JSONObject)iterator.next();
                String rightCellNum = "";
                Integer rightGroupBySort = 0;
                //如果右侧分组存在多个分组，则分组结果是文件夹一样的构成结构，需要根据文件夹组成结构，向右侧移动单元格
                jsonObject.putAll(eachVal);
                for (GroupColumn groupBy : groupRight) {
                    String groupVal = eachVal.getString(groupBy.getNoSuffixColumn());
                    rightCellNum += encodeKey(groupVal);
                    rightGroupBySort++;
                    if(rightGroupBySort < groupRight.size()){
                        rightCellNum +="_";
                    }
                }
                //循环存放
                for (Map.Entry<String, Object> cell : (Set<Map.Entry<String, Object>>) eachVal.entrySet()){
                    String keyVal = cell.getKey().toString();
                    Optional gcRightColumn = getDynamicColumns().stream().filter(column -> column.getName().equals(keyVal)).findFirst();
                    if(gcRightColumn.isPresent()){
                        jsonObject.put(cell.getKey().toString()+"_"+rightCellNum, cell.getValue());
                    }
                    // jimu_row_id fields are suffixed the same way, so each copy keeps its own row
                    // id.
                    if(keyVal.contains("jimu_row_id")){
                        jsonObject.put(cell.getKey().toString()+"_"+rightCellNum, cell.getValue());
                    }
                }
                //针对横向空行渲染空数据
                for(DynamicColumn  gcRightColumn:getDynamicColumns()){
                    if(OkConvertUtils.isNotEmpty(getGroupRightIndex())){
                        String style = gcRightColumn.getStyle();
                        for (String idx : getGroupRightIndex()) {
                            //补位处理
                            if(OkConvertUtils.isEmpty(jsonObject.get(gcRightColumn.getName()+"_"+idx))){
                                jsonObject.put(gcRightColumn.getName()+"_"+idx,"");
                                if("normal".equals(style)){
                                    jsonObject.put(gcRightColumn.getName()+"_"+idx,"");
                                }
                            }
                        }
                    }
                }
                vlen++;
            }
            // count ends as the largest number of records in any one group.
            if(vlen>=this.getCount()){
                this.setCount(vlen);
            }
            dataMap.put(k,jsonObject);
            newList.add(jsonObject);
        });
        // Rows come back in the order their keys were first met.
        return new LinkedList<>(newList);
    }

    //URL编码后去掉特殊字符
    private String encodeKey(String valObj) {
        // URL-encodes the value as UTF-8 and strips *, +, _, ., % and -, leaving letters and
        // digits: a b becomes ab, x.y-z becomes xyz, and non-ASCII text becomes the hex digits of
        // its bytes. The result can then serve as one _-separated part of a key.
        String  val = valObj;
        try {
            val = URLEncoder.encode(valObj, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String[] keys = new String[]{"*","+","_",".","%","-"};
        for (String key : keys) {
            if(val.indexOf(key)>-1){
                val = val.replace(key,"");
            }
        }
        return val;
    }

    //json转模型
    private void walkGroupLevels(RenderInfo renderInfo, JSONObject jsonObject, Map<String, Object> childMap,String groupKey) {
        // Flattens the group tree for the case without upper groups: first-level map i goes to
        // walkLevelOne, which writes the first record of each leaf list as field_i_j and hands
        // nested maps to walkLevelTwo for field_i_j_k. Right-group columns themselves are not
        // copied.
        int i = 0;
        for (Map.Entry<String, Object> val : childMap.entrySet()){
            String finalGroupKey = val.getKey();
            Object childVal = val.getValue();

            if(childVal instanceof ArrayList){
                List<JSONObject> list = (List<JSONObject>)childVal;
            }
            if(childVal instanceof HashMap){
                HashMap<String, Object> childOffMap = (HashMap<String, Object>)childVal;
                walkLevelOne(renderInfo, i,jsonObject, childOffMap,finalGroupKey);
            }
            i++;
        }
    }

    //json转模型
    private void walkLevelOne(RenderInfo renderInfo, int i,JSONObject jsonObject, Map<String, Object> childMap,String groupKey) {
        // j counts leaf lists and nested maps alike, so positions follow the map order.
        int j = 0;
        for (Map.Entry<String, Object> val : childMap.entrySet()){
            String finalGroupKey = val.getKey();
            Object childVal = val.getValue();

            System.out.println(childVal);
            if(childVal instanceof ArrayList){
                List<JSONObject> list = (List<JSONObject>)childVal;
                for (Map.Entry<String, Object> cell : list.get(0).entrySet()){
                    String cellKey = cell.getKey().toString();
                    if(!ReportUtil.containsColumn(cellKey,renderInfo.getGroupRightColumn())){
                        jsonObject.put(cellKey+"_"+i+"_"+j, cell.getValue());
                    }
                }
                j++;
            }
            if(childVal instanceof HashMap){
                HashMap<String, Object> childOffMap = (HashMap<String, Object>)childVal;
                walkLevelTwo(renderInfo, i,j, jsonObject, childOffMap,finalGroupKey);
                j++;
            }
        }
    }

    //json转模型
    private void walkLevelTwo(RenderInfo renderInfo, int i,int j, JSONObject jsonObject, Map<String, Object> childMap,String groupKey) {
        // k numbers the third-level leaves; only the first record of each leaf list is copied.
        int k = 0;
        for (Map.Entry<String, Object> val : childMap.entrySet()){
            String finalGroupKey = val.getKey();
            Object childVal = val.getValue();

            System.out.println(childVal);
            if(childVal instanceof ArrayList){
                List<JSONObject> list = (List<JSONObject>)childVal;
                for (Map.Entry<String, Object> cell : list.get(0).entrySet()){
                    String cellKey = cell.getKey().toString();
                    if(!ReportUtil.containsColumn(cellKey,renderInfo.getGroupRightColumn())){
                        jsonObject.put(cellKey+"_"+i+"_"+j+"_"+k, cell.getValue());
                    }
                }
                k++;
            }
        }
    }

    //json转模型
    private void buildRootLevel(RenderInfo renderInfo, JSONObject newRowObj,JSONObject newOldRowObj,JSONObject rightRowTemp, List<JSONObject> jsonObjects,Map<String, Object> childMap) {
        // Starts the template layout without upper groups: each first-level key of the group tree
        // is a value of the first right group, and the child count of each first-level map is
        // appended to one list that serves both as level "0" of groupFieldList and as the first
        // right group's child spans. Expects at least one right group; the collected values are
        // set on the first right group after the walk.
        int i = 0;
        List<String> values = new LinkedList<>();
        List<Integer> childList = new LinkedList<>();
        List<GroupColumn> groupRights = renderInfo.getGroupRightColumn();
        GroupColumn groupRightTemp = groupRights.get(0);
        for (Map.Entry<String, Object> childOffMap : childMap.entrySet()){
            String finalGroupKey = childOffMap.getKey();
            Object childVal = childOffMap.getValue();
            //添加子key
            values.add(finalGroupKey);
            //记录获取根key属性
            if(childVal instanceof HashMap){
                //一级下有多少个组
                HashMap<String, Object> childMapMap = (HashMap<String, Object>)childVal;
                childList.add(childMapMap.size());
                String k="0";
                //存放分组
                this.getGroupFieldList().put(k,childList);
                groupRightTemp.setChildSize(childList);
                buildLevelOne(renderInfo, i,newRowObj,newOldRowObj,rightRowTemp, jsonObjects,childMapMap);
            }
            i++;
        }
        //重置
        groupRightTemp.setValues(values);
        groupRightTemp.setChildSize(childList);
    }

    //json转模型
    private void buildLevelOne(RenderInfo renderInfo, int i,JSONObject newRowObj,JSONObject newOldRowObj,JSONObject rightRowTemp, List<JSONObject> jsonObjects,Map<String, Object> childMap) {
        // Second-level keys become values of the second right group. A leaf list gets a span of
        // the dynamic column count and one round of dynamic copies with suffix i_j; a nested map
        // records its size as span and goes one level deeper, which expects a second right group
        // to exist.
        int j = 0;
        List<GroupColumn> groupRights = renderInfo.getGroupRightColumn();
        for (Map.Entry<String, Object> val : childMap.entrySet()){
            if(groupRights.size()>1){
                String keyStr = val.getKey();
                this.getKey2().add(keyStr.toString());
                groupRights.get(1).addValue(keyStr);
            }
            Object childVal = val.getValue();
            if(childVal instanceof ArrayList){
                if(groupRights.size() > 1){
                    this.getMerge2().add(getDynamicColumns().size()*1);
                    this.getGroupFieldList().put("1", this.getMerge2());
                    groupRights.get(1).addChildSize(getDynamicColumns().size()*1);
                }
                this.fillDynamicCells(renderInfo, newRowObj,newOldRowObj,rightRowTemp, jsonObjects,i+"_"+j);
            }
            if(childVal instanceof HashMap){
                this.getMerge2().add(((HashMap) childVal).size());
                this.getGroupFieldList().put("1", this.getMerge2());
                groupRights.get(1).addChildSize(((HashMap) childVal).size());
                HashMap<String, Object> childMapMap = (HashMap<String, Object>)childVal;
                buildLevelTwo(renderInfo, i,j,newRowObj,newOldRowObj,rightRowTemp, jsonObjects,childMapMap);
            }
            j++;
        }
    }

    //json转模型
    private void buildLevelTwo(RenderInfo renderInfo, int i,int j,JSONObject newRowObj,JSONObject newOldRowObj,JSONObject rightRowTemp, List<JSONObject> jsonObjects,Map<String, Object> childMap) {
        // Third-level keys become the values of the third right group; each entry adds the dynamic
        // column count to the level "2" spans, and a leaf list gets its copies with suffix i_j_k.
        int k = 0;
        List<GroupColumn> groupRights = renderInfo.getGroupRightColumn();
        for (Map.Entry<String, Object> val : childMap.entrySet()){
            if(groupRights.size()>2){
                String keyStr = val.getKey();
                this.getKey3().add(keyStr.toString());
                groupRights.get(2).setValues(this.getKey3());
            }
            Object childVal = val.getValue();

            this.getMerge3().add(getDynamicColumns().size()*1);
            this.getGroupFieldList().put("2", this.getMerge3());
            groupRights.get(2).setChildSize(this.getMerge3());

            System.out.println(childVal);
            if(childVal instanceof ArrayList){
                this.fillDynamicCells(renderInfo, newRowObj,newOldRowObj,rightRowTemp, jsonObjects,i+"_"+j+"_"+k);
            }
            k++;
        }
    }

    //json转模型
    private void fillDynamicCells(RenderInfo renderInfo, JSONObject newRowObj,JSONObject newOldRowObj,JSONObject rightRowTemp, List<JSONObject> jsonObjects, String suffix){
        // Places one round of dynamic copies. While walking template cells the index rises to each
        // column up to the range end, so copies land right after the previous round: with dynamic
        // cells at 3 and 4, the first round fills 3 and 4, the second 5 and 6. Each copy gets the
        // suffix on its text and row id, the width of the source column and the style cell from
        // the row above.
        for (Map.Entry<String, Object> cell : (Set<Map.Entry<String, Object>>)newRowObj.entrySet()){
            Integer cellInt = Integer.parseInt(cell.getKey().toString());
            //扩展列范围内的列号，推进归集索引
            if(cellInt > this.getDynamicCellIndex()){
                if(cellInt > this.getDynamicCellRange()[1]){

                }else{
                    this.setDynamicCellIndex(cellInt);
                }
            }
            JSONObject cellValJSONObject = (JSONObject) cell.getValue();
            String oldText = cellValJSONObject.getString("text");
            String textName = RegexMatches.extractGroup(oldText, 2);

            JSONObject colsObj = renderInfo.getCols();

            if(OkConvertUtils.isNotEmpty(textName)){
                Optional gcRightColumn = getDynamicColumns().stream().filter(column -> column.getName().equals(textName)).findFirst();
                if(gcRightColumn.isPresent()){
                    Integer currCell = this.getDynamicCellIndex();

                    JSONObject newOldCellJSONObject = new JSONObject();
                    newOldCellJSONObject.putAll(cellValJSONObject);

                    // The suffix ties the copy to one leaf: with i=0 and j=1 a text ${t.amount}
                    // becomes ${t.amount_0_1}, the form walkGroupLevels uses for that leaf.
                    newOldCellJSONObject.put("text", this.expandFormulaPlaceholders(newOldCellJSONObject.getString("text"), "_" + suffix));
                    newOldCellJSONObject.put("jimu_row_id", this.expandFormulaPlaceholders(newOldCellJSONObject.getString("jimu_row_id"), "_" + suffix));

                    JSONObject colObjTemp = colsObj.getJSONObject(cellInt+"");
                    if(OkConvertUtils.isNotEmpty(colObjTemp)){
                        renderInfo.addCols(currCell+"",JSONObject.parseObject(JSONObject.toJSONString(colObjTemp)));
                    }

                    // The copy goes to the current index, replacing whatever the new row held
                    // there.
                    newOldRowObj.put(currCell.toString(),newOldCellJSONObject);

                    //同列样式移动,如果有对应的样式，移动样式
                    if(OkConvertUtils.isNotEmpty(rightRowTemp)) {
                        JSONObject rightColInfo = rightRowTemp.getJSONObject(cellInt.toString());
                        if(OkConvertUtils.isNotEmpty(rightColInfo)) {
                            JSONObject rightColInfoTemp = JSONObject.parseObject(rightColInfo.toString());
                            JSONObject coInt= rightRowTemp.getJSONObject(currCell.toString());
                            rightRowTemp.put(currCell.toString(), rightColInfoTemp);
                        }
                    }

                    //同列多行移动,如果有对应多行样式，多行移动样式
                    if (OkConvertUtils.isNotEmpty(jsonObjects)) {
                        for (int k = 0; k < jsonObjects.size(); k++) {
                            JSONObject jsonObjectMore = jsonObjects.get(k);
                            JSONObject moreCells = jsonObjectMore.getJSONObject("cells");
                            if (OkConvertUtils.isEmpty(moreCells)) {
                                break;
                            }
                            // Following rows get the cell under the dynamic cell at the copy's
                            // column; when that column is taken, the cells from there up to size+1
                            // each move one column right to make room.
                            JSONObject moreColInfo = moreCells.getJSONObject(cellInt.toString());
                            if (OkConvertUtils.isEmpty(moreColInfo)) {
                                continue;
                            }
                            JSONObject moreColInfoTemp = JSONObject.parseObject(moreColInfo.toString());
                            RenderUtil.shiftCellColumn(moreColInfoTemp, currCell);
                            //插入合并单元格
                            if(currCell.intValue()==cellInt.intValue()){
                                moreCells.put(currCell.toString(), moreColInfoTemp);
                            }else{
                                int rightMerNum = moreCells.size() + 1;
                                if(currCell> rightMerNum){
                                    moreCells.put(""+currCell, moreColInfoTemp);
                                }else{
                                    for(int z = currCell; z <= rightMerNum; z++){
                                        JSONObject tba = moreCells.getJSONObject(""+z);
                                        moreCells.put(""+z, moreColInfoTemp);
                                        moreColInfoTemp = tba;
                                    }
                                }
                            }
                        }
                    }
                    // The index moves on by one after each copy.
                    this.setDynamicCellIndex(this.getDynamicCellIndex()+1);
                }
            }else{
                // Cells with text outside the dynamic cells are rewritten on each round: those
                // right of the range go after the copies made so far, at cellInt - end + index -
                // 1, and those left of it keep their column. Total formulas gain shifted arguments
                // from the second round on: with range start 3 and two dynamic columns, a
                // right-side cell after round two has index 7, so (7-3)/2-1 = 1 and the shift is 2
                // columns.
                if(OkConvertUtils.isNotEmpty(oldText)){
                    int finalCell = this.getDynamicCellIndex();
                    if(cellInt < this.getDynamicCellRange()[0]){
                        int moveNumber = finalCell;
                        if(moveNumber - this.getDynamicCellRange()[0] < 0){
                            finalCell = this.getDynamicCellRange()[0] + 1;
                        }else{
                            finalCell = finalCell+1;
                        }
                    }
                    adjustFormulaColumns(cellValJSONObject,getDynamicColumns().size() *((finalCell - this.getDynamicCellRange()[0])/getDynamicColumns().size() -1));

                    int order = cellInt;
                    if(cellInt > this.getDynamicCellRange()[1]){
                        order = cellInt - this.getDynamicCellRange()[1]  + this.getDynamicCellIndex()-1;
                    }
                    newOldRowObj.put(""+order,cellValJSONObject);
                }
            }
        }
    }

    /**
     * The text before the first call is kept under oriTxtBefArgUp and arguments are parsed from
     * it, so each call appends one new argument per original argument instead of reprocessing
     * those already added. Only total-keyword formulas with a positive limit change. Inside
     * =NAME(args), when findIndexedRefs matches an argument, its references from findCellRefs
     * become ExcelColumn.toName(ExcelColumn.toIndex(ref)+limit), and the result is inserted right
     * after the original: =SUM(X) becomes =SUM(X,X1), and a second call gives =SUM(X,X2,X1).
     */
    private void adjustFormulaColumns(JSONObject cellValJSONObject,int limit) {
        final int allLimit = limit;
        String originText = cellValJSONObject.getString("text");
        String oriTxtBefArgUp;
        String txtVal = originText;
        if(cellValJSONObject.containsKey("oriTxtBefArgUp")){
            oriTxtBefArgUp = cellValJSONObject.getString("oriTxtBefArgUp");
            txtVal = oriTxtBefArgUp;
        } else {
            cellValJSONObject.put("oriTxtBefArgUp",txtVal);
        }
        //公式函数调用，拼接顺延行列号
        final String finOriText = originText;
        boolean suitableFormula = OkConvertUtils.isNotEmpty(originText) && Arrays.stream(CommonConstant.TOTAL_KEYWORDS).anyMatch(
                item -> finOriText.toUpperCase().contains(item)
        );
        if(suitableFormula && allLimit > 0){
            String pattern = "=[A-Za-z]+\\(([^)]+)\\)";
            Matcher matcher = Pattern.compile(pattern).matcher(txtVal);
            while (matcher.find()){
                String[] sArr = matcher.group(1).split(",");
                for(int g=0; g< sArr.length; g++){
                    String s = sArr[g];
                    Set<String> whRegex = RegexMatches.findCellRefs(s);
                    if(null!=whRegex){
                        String result = s;
                        for(String f : whRegex){
                            int nor = ExcelColumn.toIndex(f,f.length()) + allLimit;
                            String letter = ExcelColumn.toName(nor);
                            List<String> match = RegexMatches.findIndexedRefs(s);
                            if(OkConvertUtils.isNotEmpty(match) && OkConvertUtils.isNotEmpty(letter)){
                                result = result.replace(f, letter);
                            }
                        }
                        String left=s;
                        if(g==0){
                            left = "("+left;
                        }else{
                            left = ","+left;
                        }
                        originText = originText.replace(left,left + ","+ result);
                        //重置回去，单元格
                        cellValJSONObject.put("text",originText);
                    }
                }
            }
        }
    }

    /**
     * Makes the rows of the first upper group hold every right-group combination seen in the data.
     * Combinations use the first right group alone, or the first two, where a pair counts only if
     * some row has both values. Each combination missing from the rows that share the first row's
     * upper values gets a filler row with those upper values: rows (u1,a) and (u2,b) yield a
     * filler (u1,b). Without right groups, rows or upper groups the list comes back unchanged.
     */
    private List<Map<String, Object>> crossJoinGroups(List<Map<String, Object>> result, List<GroupColumn> dyRight,List<GroupColumn> dyUp){

        if(dyRight == null || dyRight.size() == 0){
            return result;
        }else if(result == null || result.size() == 0){
            return result;
        }else if(dyUp == null || dyUp.size() == 0){
            return result;
        }

        String rightCol1 = dyRight.get(0).getNoSuffixColumn();
        Set<String> rightCol1Values = distinctValues(result, rightCol1);
        String rightCol2 = null;
        Set<String> rightCol2Values = null;
        if(dyRight.size() > 1){
            rightCol2 = dyRight.get(1).getNoSuffixColumn();
            rightCol2Values = distinctValues(result, rightCol2);
        }
        // 得到dyRight部分的组合
        List<Map<String, Object>> cart = new ArrayList<>();
        for(String rValue1 : rightCol1Values){
            Map<String, Object> map = new HashMap<>();
            if(rightCol2Values == null || rightCol2Values.size() == 0){
                map.put(rightCol1, rValue1);
                cart.add(map);
            } else {
                for(String rValue2 : rightCol2Values){
                    boolean match = false;
                    for(Map<String, Object> rowData : result){
                        Object rValue1Obj = rowData.get(rightCol1);
                        Object rValue2Obj = rowData.get(rightCol2);
                        //有任意一行元素能匹配到
                        if(rValue1Obj != null && rValue1.equals(rValue1Obj.toString())
                                && rValue2Obj != null && rValue2.equals(rValue2Obj.toString())){
                            match = true;
                            break;
                        }
                    }
                    if(match){
                        map = new HashMap<>();
                        map.put(rightCol1, rValue1);
                        map.put(rightCol2, rValue2);
                        cart.add(map);
                    }
                }
            }
        }

        Map<String, Object> firstRowData = result.get(0);
        List<Map<String, Object>> upRows = new ArrayList<>();
        for(Map<String, Object> rowData : result){
            if(sameGroupValues(firstRowData, rowData, dyUp)){
                upRows.add(rowData);
            }
        }
        for(Map<String, Object> rowData : cart){

            if(containsGroupPair(rowData,upRows, rightCol1, rightCol2)){
                //rowData的组合值已存在
                continue;
            }
            //rowData的组合值不存在，构建一条新数据，补入result
            Map<String, Object> newRow = new HashMap<>(rowData);
            for(GroupColumn upCol : dyUp){
                String upColName = upCol.getNoSuffixColumn();
                newRow.put(upColName, firstRowData.get(upColName));
            }
            // Filler rows are appended as JSON objects in set order, which is why buildDataList
            // sorts the list again.
            result.add((Map<String, Object>)JSONObject.toJSON(newRow));
        }
        return result;

    }

    /**
     * Checks only the first right column when there is no second one; values compare as strings,
     * and rows missing either value do not match.
     */
    private boolean containsGroupPair(Map<String, Object> rowData, List<Map<String, Object>> result, String rightCol1, String rightCol2){
        boolean contains = false;
        if(rightCol2 == null){
            String rValue1 = rowData.get(rightCol1).toString();
            for(Map<String, Object> upRowData : result){
                Object o = upRowData.get(rightCol1);
                if(o != null && rValue1.equals(o.toString())){
                    contains = true;
                    break;
                }
            }
        }else{
            String rValue1 = rowData.get(rightCol1).toString();
            String rValue2 = rowData.get(rightCol2).toString();
            for(Map<String, Object> upRowData : result){
                Object o1 = upRowData.get(rightCol1);
                Object o2 = upRowData.get(rightCol2);
                if(o1 != null && o2 != null
                        && rValue1.equals(o1.toString()) && rValue2.equals(o2.toString())){
                    contains = true;
                    break;
                }
            }
        }
        return contains;
    }

    /**
     * Each upper-group column must be present and equal as a string in both rows; a null on either
     * side counts as different, so if the first row has a null upper value no row matches, not
     * even itself, and every combination gets a filler row.
     */
    private boolean sameGroupValues(Map<String, Object> firstRowData, Map<String, Object> rowData, List<GroupColumn> dyUp){
        boolean same = true;
        for(GroupColumn bys : dyUp){
            String upColName = bys.getNoSuffixColumn();
            Object firstColObj = firstRowData.get(upColName);
            Object colObj = rowData.get(upColName);
            if(firstColObj == null || colObj == null
                    || !firstColObj.toString().equals(colObj.toString())){
                same = false;
                break;
            }
        }
        return same;
    }

    /**
     * Collects values as strings and skips nulls, so the number 1 and the text 1 count as one
     * value; the set's iteration order is unspecified.
     */
    private Set<String> distinctValues(List<Map<String, Object>> data, String col){
        Set<String> distinctValues = new HashSet<>();
        for(Map<String, Object> map: data){
            Object o = map.get(col);
            if(o != null){
                distinctValues.add(o.toString());
            }
        }
        return distinctValues;
    }

}

/*
 * Expands report template rows marked with dynamic( or groupRight( across the sheet, so each
 * combination of right-group values gets its own copy of the dynamic columns, and can insert total
 * rows. renderTemplate drives one run. buildGroupedData sorts, completes and nests the dataset,
 * then flattens it into rows whose dynamic fields carry value suffixes. buildRowTemplate rewrites
 * the template row into a FreeMarker list whose formulas use the same suffixes, mergeEachRowCells
 * expands the groupRight header rows, and postProcessRows finishes the rows. State passes through
 * instance fields: prepareDynamicColumns must run first, and buildGroupedData must run before
 * buildRowTemplate, which reads the suffixes and group map it leaves.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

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

import org.jeecg.modules.jmreport.common.constant.FormulaConstants;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.column.AggregateColumn;
import org.jeecg.modules.jmreport.desreport.render.column.ColumnConfig;
import org.jeecg.modules.jmreport.desreport.render.column.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.group.RowHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportDataUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 表格动态行列渲染策略
 *
 */

@Component("tableDynamicRenderStrategy")
public class TableDynamicRenderStrategy extends TableRenderStrategy {

    private static final Logger logger2 = LoggerFactory.getLogger(TableDynamicRenderStrategy.class);
 
    /**
     * Dynamic columns read from the report data by prepareDynamicColumns. Their count is the width
     * of one copy of the dynamic block, so it is the stride used both when copies are laid out
     * side by side and when formula ranges are widened.
     */
    private List<ColumnConfig> dynamicColumns;

    /**
     * Bounds of the dynamic block as the code reads them: range[0] is its first column index and
     * range[1] its last. fillCellsForGroup moves cells left of range[0] and right of range[1]
     * differently, and buildRowTemplate only collects horizontal totals whose range starts inside
     * these bounds.
     */
    private Integer[] range;

    /**
     * Right groups, in the reverse of the order RenderUtil returns them. splitRowsByColumn and
     * addSummaryRow walk this list to build group keys, while buildGroupedData and the header
     * methods read the list held by RenderInfo instead.
     */
    private List<GroupColumn> rightGroups;

    /**
     * Columns for which splitRowsByColumn inserts total rows; they are used only when totalColumns
     * is also non-empty.
     */
    private List<String> groupKeys;

    /**
     * Columns aggregated into each total row, once for each entry of rowSuffixes.
     */
    private List<AggregateColumn> totalColumns;

    /**
     * Nested group map built by the last buildGroupedData call; buildRowTemplate walks it through
     * fillGroupHeaders when there are no up groups.
     */
    private Map<String, Object> groupedData;

    /**
     * One entry per combination of right-group values, made of URL-encoded values joined by
     * underscores, for example North_Pen for two groups. A dynamic field name, an underscore and
     * an entry name that combination's value. With up groups, the number of entries is the number
     * of copies buildRowTemplate lays out.
     */
    private List<String> rowSuffixes ;

    /**
     * Next column to which fillCellsForGroup writes a dynamic-cell copy. It only moves forward
     * within one fillGroupHeaders run and is reset to 0 before each run.
     */
    public int lastColumn = 0;

    /**
     * Second-level group values in the order the header walk meets them; postProcessRows resets
     * the list for the next render.
     */
    public List<String> level1Keys = new LinkedList();

    /**
     * Third-level group values. fillLevelTwo hands this list itself to the third right group
     * through setValues, so that group also sees every value appended later.
     */
    public List<String> level2Keys = new LinkedList();

    /**
     * Width of each second-level header cell: the dynamic column count for a leaf, or the number
     * of third-level entries under it.
     */
    public List<Integer> level1Sizes = new LinkedList();

    /**
     * Width of each third-level header cell, which is always the dynamic column count.
     */
    public List<Integer> level2Sizes = new LinkedList();

    /**
     * Child widths per group level, keyed "0", "1" and "2". buildGroupedData resets it to a
     * TreeMap and postProcessRows to a LinkedHashMap; mergeEachRowCells reads it between the two.
     */
    private Map<String,List<Integer>> childSizes;




    @Override
    public boolean isDynamicTemplate(JSONObject template) {
        // Searches the whole serialized template, not only cell texts, so either marker anywhere
        // in the JSON makes the template dynamic.
        String templateJSON = template.toString();
        return templateJSON.indexOf("dynamic(") != -1 || templateJSON.indexOf("groupRight(") != -1;
    }

    @Override
    public JSONObject preprocessGroupRight(RenderInfo renderInfo,JSONObject template) {
        //判断是否设置了groupRight分组
        if(ObjectUtil.isNotEmpty(renderInfo.getGroupRightColumn())){
            // Each cell whose text holds groupRight( yields its bare field name, for example
            // groupRight(city) gives city, and that name is registered through addEachRow.
            RenderUtil.forEachMatchedCell(template, (s,str) -> {
                String fieldName = RegexMatches.getMatch(str,2).replace("groupRight(","").replace(")","");
                renderInfo.addEachRow(fieldName,s);
                return fieldName;
            },new String[]{"groupRight("});
        }
        // rowSuffixes is reset here even when no groupRight column exists, so suffixes from a
        // previous render are dropped before buildGroupedData rebuilds them.
        rowSuffixes=new LinkedList<>();
        return template;
    }

    @Override
    public JSONObject prepareDynamicColumns(RenderInfo renderInfo,JSONObject template, JSONObject reportData, Integer renderIndex) {
        // 获取所有动态列
        dynamicColumns = RenderUtil.getDynamicColumns(reportData);
        // The range, groups, group keys and total columns come from the same report data, and
        // rightGroups is reversed in place right after it is read.
        range = RenderUtil.getDynamicColumnRange(reportData);
        rightGroups = RenderUtil.getGroupColumns(reportData);
        Collections.reverse(rightGroups);
        groupKeys = RenderUtil.getGroupKeys(reportData);
        totalColumns = RenderUtil.getTotalColumns(reportData);
        logger2.debug("动态列",dynamicColumns);
        // Strips the markers from matched cells so they become plain field references.
        // ${ds.dynamic(amount)} first loses dynamic( and then the ) before the closing brace,
        // giving ${ds.amount}; group( is removed the same way.
        return RenderUtil.replaceMatchedCells(reportData,(ss,str)->{
                str = str.replace("dynamic(", "");
                str = str.replace("group(", "");
                str = str.replace(")}", "}");
            return str;
        },new String[]{"group(","dynamic("});
    }

    @Override
    public  Object buildGroupedData(RenderInfo renderInfo,ReportDbInfo reportDbInfo){
        // Fresh width map for this render; the header walk in buildRowTemplate fills it
        // afterwards.
        childSizes=new TreeMap();
        List<GroupColumn> rightGroups = renderInfo.getGroupRightColumn();
        List<GroupColumn> upGroups = renderInfo.getGroupUpColumn();
        List<Map<String, Object>> datalist = reportDbInfo.getList();

        // Up groups come before right groups, so sorting orders rows first by row grouping and
        // then by column grouping.
        List<GroupColumn> allGroups = new LinkedList<>();
        if(ObjectUtil.isNotEmpty(upGroups)){
            allGroups.addAll(upGroups);
        }
        if(ObjectUtil.isNotEmpty(rightGroups)){
            allGroups.addAll(rightGroups);
        }
        datalist=RenderUtil.sortByGroups(datalist,allGroups);
        // 填充缺失的分组组合
        datalist= fillMissingCombinations(datalist,rightGroups,upGroups );
        // Sorted again because fillMissingCombinations appends its rows at the end of the list.
        datalist=RenderUtil.sortByGroups(datalist,allGroups);

        // Suffixes are taken from the completed data, so a combination added above still gets its
        // own copy of the dynamic columns.
        rowSuffixes=collectGroupKeys(datalist,rightGroups);

        List<GroupColumn> upDataGroups = new LinkedList<>();
        upDataGroups.addAll(upGroups);

        // Without up groups the rows are nested by right groups instead, which is the shape
        // walkGroupMap and fillGroupHeaders expect.
        if(ObjectUtil.isEmpty(upDataGroups)){
            upDataGroups.addAll(rightGroups);
        }
        Map<String, Object> nestedData = RenderUtil.groupToMap(datalist, upDataGroups);

        // Collects leaf rows under each levelColumn key of the group tree; buildRowsFromMap later
        // splits these keys on underscores to recover the up-group values.
        final Map<String, JSONArray> summaryMap  = new LinkedHashMap(5);
        groupedData=nestedData;

        // The handler appends every leaf list to the array already held for its levelColumn, so
        // leaves that share a key end up in one array; it returns the list unchanged.
        RenderUtil.walkGroupTree(new LinkedList(),nestedData, new RowHandler() {
            @Override
            public List<JSONObject> handle(String key, List<JSONObject> list,JSONObject rowData,String levelColumn) {
                JSONArray resultArr = ObjectUtil.isNotEmpty(summaryMap.get(levelColumn)) ? summaryMap.get(levelColumn) : new JSONArray();

                Iterator iterator = list.iterator();
                while (iterator.hasNext()) {
                    JSONObject obj = (JSONObject)iterator.next();
                    resultArr.add(obj);
                }

                summaryMap.put(levelColumn, resultArr);
                return list;
            }
        },null,"");

        LinkedList<JSONObject> mergeRanges = new LinkedList();
        List<JSONObject> dynamicDataRows = new LinkedList();

        JSONObject mergeRow = new JSONObject();

        // Rows are built only when right groups exist; otherwise dynamicDataRows stays empty.
        if(ObjectUtil.isNotEmpty(rightGroups)){
            if(ObjectUtil.isEmpty(upGroups)){
                for (GroupColumn group : rightGroups) {
                    Set<String> valuesSet = new HashSet<>();
                    summaryMap.forEach((levelColumn,arr)->{
                        String[] levels = levelColumn.split("_");


                      for (Object item : arr) {
                            JSONObject obj = (JSONObject) item;
                            Object value = obj.get(group.getNoSuffixColumn());
                            if(ObjectUtil.isNotEmpty(value)){
                                valuesSet.add(value.toString());
                            }
                        }
                    });

                }

               // With only right groups, all data is flattened into one wide row, and len
               // becomes its number of fields.
               walkGroupMap(renderInfo, mergeRow,nestedData,"");

                renderInfo.setLen(mergeRow.size());
                dynamicDataRows.add(mergeRow);
                Collections.reverse(mergeRanges);
            }else{
                /**
                 * 构建excel数据
                 */
                ReportDataUtil.fillGroupData(datalist,rightGroups);

                /**
                 * 按groupRight分组
                 */
                dynamicDataRows = buildRowsFromMap(renderInfo,summaryMap);
            }
        }

        // Reverses, in place, the up-group list obtained from RenderInfo; the loop below depends
        // only on the list being non-empty.
        Collections.reverse(upGroups);

        // Rows are merged by all groups, up groups first, before any totals are added.
        List<JSONObject> truncatedRows = RenderUtil.mergeGroupRows(dynamicDataRows,allGroups);

        // Runs once per up group, but each pass sets the same value, so len becomes the first
        // row's field count whenever up groups and rows both exist.
        for (GroupColumn group : upGroups) {

            if(ObjectUtil.isNotEmpty(truncatedRows)){
                JSONObject firstRow = truncatedRows.get(0);
                renderInfo.setLen(firstRow.size());
            }

        }


        // Total rows are added one group key at a time, in groupKeys order. Each pass works on the
        // output of the pass before, including the total rows that pass inserted.
        if(ObjectUtil.isNotEmpty(groupKeys)&&ObjectUtil.isNotEmpty(totalColumns)){
            for (String key : groupKeys) {
                truncatedRows = splitRowsByColumn(truncatedRows,key);
            }
        }

        return truncatedRows;
    }


    /**
     * 按分组列插入合计行
     * @param datalist 行数据
     * @param groupKey 合计的分组列
     */
    private List<JSONObject> splitRowsByColumn(List<JSONObject> datalist,String groupKey) {

        // Copies rows in order into accumulatedList and inserts a total row whenever the group key
        // changes, plus one after the last row. Example with right-group columns region then city
        // and groupKey region: rows North, North, South give the keys keyNorth, keyNorth,
        // keySouth. At the South row keySouth is new, so the North total is placed before it.
        List<JSONObject> accumulatedList = new LinkedList<JSONObject>();

        // countMap serves both as the set of group keys already seen, each stored as true, and as
        // the store for the totals that addSummaryRow writes under field_suffix names.
        Map<String, Object> countMap = new HashMap(10);
        // filterCountMap holds the group values of the previous row, which is the row whose group
        // the next total row closes.
        Map<String, Object> filterCountMap = new HashMap(10);


        if (ObjectUtil.isNotEmpty(datalist)) {
            int index = 0;
            // Holds the rows the current total aggregates; it is cleared after a total so the next
            // group starts empty.
            List<Map<String, Object>> aggregateData = new ArrayList();

            Iterator iterator =datalist.iterator();
            while (iterator.hasNext()) {
                JSONObject row =(JSONObject) iterator.next();
                Map<String, Object> nrow = new JSONObject();
                /*************************合计列处理*****************************/
                String curKey = "key";
                // The key is built from right-group values up to and including groupKey, so rows
                // that differ only in deeper groups share a key; a missing value adds the text
                // null.
                Iterator itNow = this.rightGroups.iterator();
                while (itNow.hasNext()) {
                    GroupColumn group = (GroupColumn) itNow.next();
                    String key = group.getNoSuffixColumn();
                    Object val = row.get(key);
                    curKey+=val;

                    nrow.put(key, val);
                    if (key.equals(groupKey)) {
                        //当key等于groupKey的时候，退出循环，顺序代表列索引
                        break;
                    }
                }

                //若不是第一行的时候, 看下当前节点与上一行是否是同级关系
                Object v = countMap.get(curKey);

                // A key not seen before means the previous group has ended. Keys are never removed
                // from countMap, so a group value that comes back after other values counts as
                // already seen and gets no total at that point.
                if(index > 0 && ObjectUtil.isEmpty(v)){
                    //当上一行与当前行不属于同一层级的时候, 则在上一行上加一个合计行
                    addSummaryRow(accumulatedList,filterCountMap,countMap,groupKey,aggregateData);

                    // aggregateData is cleared here only when rowSuffixes and totalColumns are
                    // both non-empty.
                    for (int i = 0; i < this.rowSuffixes.size(); i++) {
                        if (ObjectUtil.isNotEmpty(this.totalColumns)) {
                            Iterator iteagg = this.totalColumns.iterator();
                            while (iteagg.hasNext()) {
                                AggregateColumn column = (AggregateColumn) iteagg.next();
                                aggregateData.clear();
                            }
                        }
                    }
                }

                // Rows carrying jeecg_total, which come from an earlier pass over another group
                // key, are copied through but are not summed again.
                if (ObjectUtil.isNotEmpty(this.totalColumns)
                        && ObjectUtil.isEmpty(row.get("jeecg_total"))){
                    //不是合计行时参与合计
                    aggregateData.add(row);
                }

                //记录当前行的分组值
                filterCountMap = nrow;
                accumulatedList.add(row);
                // After the last row, the final group is closed with its own total.
                if (index == (datalist.size()-1)) {
                    //添加合计层级
                    addSummaryRow(accumulatedList,filterCountMap,countMap,groupKey,aggregateData);
                }
                index++;
                // The key is recorded after the check, so only the first row of a group can
                // trigger the total for the group before it.
                countMap.put(curKey, true);
            }
        }
        return accumulatedList;
    }


    /**
     * 添加合计行
     * @param csvlist 结果行
     * @param filterCountMap 上一行的分组值
     * @param countMap 去重用的map
     * @param groupKey 合计的分组列
     * @param aggregateData 参与合计的行
     */
    private void addSummaryRow(List<JSONObject> csvlist,Map<String, Object> filterCountMap,Map<String, Object> countMap,String groupKey,List<Map<String, Object>> aggregateData) {

        // For every combination suffix and total column, calculateAggregate is called with the
        // collected rows and a suffix such as _North_Pen. Its result is stored in countMap under
        // the field name plus that suffix, for example amount_North_Pen.
        for (int i = 0; i < rowSuffixes.size(); i++) {
            if (ObjectUtil.isNotEmpty(this.totalColumns)) {
                Iterator iteagg = totalColumns.iterator();
                while (iteagg.hasNext()) {
                    AggregateColumn column = (AggregateColumn) iteagg.next();
                    Object result = calculateAggregate(this.totalColumns, aggregateData, column, "_" + rowSuffixes.get(i));
                    countMap.put(column.getFieldName() + "_" + rowSuffixes.get(i), result);
                }
            }
        }

        // The total row starts from the previous row's group values and then takes everything in
        // countMap, which includes the group keys stored as true as well as the totals.
        JSONObject accrow = new JSONObject();
        accrow.putAll(filterCountMap);
        accrow.putAll(countMap);
        // Only the column equal to groupKey is marked: the flag is raised at that column and
        // cleared right after use. Example: groupKey region with previous value North gives
        // North^JCTS^ followed by the total label, and stripTotalMarkers later keeps only the text
        // after the marker.
        Boolean addGroupKey=false;
        Iterator iterator = rightGroups.iterator();
        while (iterator.hasNext()) {
            GroupColumn group =(GroupColumn) iterator.next();
            String key = group.getNoSuffixColumn();
            if(key.equals(groupKey)) addGroupKey=true;
            if(addGroupKey){
                accrow.put(key,filterCountMap.get(groupKey) + "^JCTS^" + "合计");
                //只处理第一层
                addGroupKey=false;
            }
        }
        accrow.put("jeecg_total",true);

        // The row is kept only if at most one right-group column carries the marker. A second
        // marked column comes from values copied from the previous row, for instance when that row
        // was itself a total row from an earlier pass.
        String totalMark="^JCTS^合计";
        int num=0;
        Iterator itNow = rightGroups.iterator();
        while (itNow.hasNext()) {
            GroupColumn group = (GroupColumn) itNow.next();
            String key = group.getNoSuffixColumn();
            String val = accrow.getString(key);
            if(ObjectUtil.isNotEmpty(val)&&val.contains(totalMark)){
                num++;
            }
        }
        //多层合计，只添加最后一层的合计即可
        if(num<=1){
            csvlist.add(accrow);
        }

    }



    /**
     * 收集所有的分组列的值，生成行后缀
     *
     */
    private List<String> collectGroupKeys(List<Map<String, Object>> dataList, List<GroupColumn> groupColumns){

        // Copies each right group with only its column, sort and suffix text, so grouping here
        // uses those settings and nothing else set on the original.
        List<GroupColumn> groupDistinct=new LinkedList<>();
        if(ObjectUtil.isNotEmpty(groupColumns)){
            for (GroupColumn group : groupColumns) {
                GroupColumn gc= new GroupColumn();
                gc.setColumn(group.getColumn());
                gc.setSort(group.getSort());
                gc.setSuffixText(group.getSuffixText());
                groupDistinct.add(gc);
            }
        }

        // 构建结果集合

        Map<String, Object> map = RenderUtil.groupToMap(dataList, groupDistinct);

        // Each path through the nested map, up to three levels deep, yields one suffix. With
        // groups region, product and color, the path North, Pen, Red gives North_Pen_Red. With two
        // groups North, Pen gives North_Pen, and with one group North gives North.
        List<String> list = new LinkedList<String>();

        for(Map.Entry<String,Object> entry : map.entrySet()) {
            String parent = "";
            String first = entry.getKey();
            if(first != null) {
                parent = first.toString();
            }

            Object firstValue = entry.getValue();
            //判断value是否有子对象
            if (firstValue instanceof HashMap) {
                //拼 单元格的value
                for( Map.Entry<String,Object> twoEntry : ((HashMap<String,Object>)firstValue).entrySet()) {


                    String keyCell1 = twoEntry.getKey();
                    keyCell1 = urlEncodeKey(keyCell1);


                    // Encoding again changes nothing: after urlEncodeKey only letters and digits
                    // remain, and URL-encoding leaves those as they are.
                    parent = urlEncodeKey(parent);

                    Object twoValue = twoEntry.getValue();

                    if(twoValue instanceof HashMap) {



                        for (Map.Entry<String,Object> threeEntry : ((HashMap<String,Object>)twoValue).entrySet()) {
                            String threeKey = threeEntry.getKey();
                            threeKey = urlEncodeKey(threeKey);

                            Object threeValue = threeEntry.getValue();

                            if(threeValue instanceof ArrayList) {
                                // A third-level entry whose list is empty falls back to a two-part
                                // suffix.
                                if(((ArrayList)threeValue).size()>=1) {
                                    String KeyCell=urlEncodeKey(threeKey);
                                    list.add(parent + "_" + keyCell1 + "_" + KeyCell);
                                }else {
                                    list.add(parent + "_" + keyCell1);
                                }
                            }
                        }
                    }else {
                        list.add(parent + "_" + keyCell1);
                    }
                }
            }else if(firstValue instanceof ArrayList) {
                list.add(urlEncodeKey(parent));
            }

        }

        return list;

    }

    /**
     * Builds a FreeMarker template that repeats the template row once per data item, in the form
     * {<#list list as ds>"${ds_index+5}":{...}<#if ds_has_next>,</#if></#list>}. With rowIndex 5
     * and three items the rows are keyed 5, 6 and 7. Before that the row's cells are rewritten:
     * with up groups each dynamic cell gets one copy per rowSuffixes entry; otherwise
     * fillGroupHeaders lays out the copies from the group tree.
     */
    private String buildRowTemplate(RenderInfo renderInfo,String head, Integer rowIndex, String rowList,JSONObject rowConfig,JSONObject nextHeader,JSONObject headerBeforeInsert) {
        List<GroupColumn> upGroups = renderInfo.getGroupUpColumn();

        StringBuilder resultJson = new StringBuilder();
        resultJson.append("{");
        // 动态生成FreeMarker模板
        resultJson.append(String.format("<#list list as %s>", rowList));
        resultJson.append(String.format("\"${%s_index+%s}\":", rowList, rowIndex));

        // OrderedField keeps the cells in template order, which the left-to-right column walks
        // below follow.
        JSONObject rowHeader = JSONObject.parseObject(head, Feature.OrderedField);

        JSONObject beforeGroupCells = rowHeader.getJSONObject("cells");


        // A separate parsed copy: new and moved cells go into rowHeaderCells while
        // beforeGroupCells is iterated, so each pass still reads the template's own cells.
        JSONObject rowHeaderCells = JSONObject.parseObject(beforeGroupCells.toString(), Feature.OrderedField);


        // Cells of the row above the template row, edited in place so copied columns also get
        // their header cells.
        JSONObject beforeGroupRightHeaderCells = RenderUtil.getRightCells(nextHeader);
        if (ObjectUtil.isNotEmpty(beforeGroupRightHeaderCells)) {

            JSONObject.parseObject(beforeGroupRightHeaderCells.toString(), Feature.OrderedField);
        }
        JSONObject nextHeaderCells=null;
        if (ObjectUtil.isNotEmpty(headerBeforeInsert)) {
            // Cells of the row below the template row, also edited in place.
            nextHeaderCells = headerBeforeInsert.getJSONObject("cells");
            JSONObject.parseObject(nextHeaderCells.toString(), Feature.OrderedField);
        }

        Boolean contain = false;

        JSONObject handledValues=new JSONObject();
        JSONObject summaryValues=new JSONObject();

        JSONObject cols=renderInfo.getCols();

        Integer detailLastColumn=0;



        //被新列覆盖的原单元格
        List<JSONObject> aggregate0=new LinkedList<>();
        //横向合计单元格，key为列号
        Map<Integer, JSONObject> aggregate1=new HashMap<>();
        //被覆盖的上一行单元格
        List<JSONObject> aggregate2=new LinkedList<>();
        //被覆盖的下一行单元格
        List<JSONObject> aggregate3=new LinkedList<>();
        //是否有多级分组
        if(ObjectUtil.isNotEmpty(upGroups)){


            // One pass per suffix. Example with dynamic cells at columns 3 and 4 and suffixes N
            // and S: the first pass rewrites cells 3 and 4 to use _N, and the second writes copies
            // with _S at 2*1+3=5 and 2*1+4=6. Cells already sitting in a target column are
            // collected so they can be moved right of the block at the end.
            for (int suffix = 0; suffix < rowSuffixes.size(); suffix++) {

                for (Map.Entry entry : beforeGroupCells.entrySet()) {
                    Integer key = Integer.parseInt(entry.getKey().toString());

                    JSONObject value = (JSONObject) entry.getValue();

                    String formula=value.getString("text");
                    // The second match group is taken as the field name and looked up among the
                    // dynamic columns; a cell without one goes on to the aggregate check below.
                    String name =  RegexMatches.getMatch(formula, 2);

                        if(  ObjectUtil.isNotEmpty(name)){

                            Optional<ColumnConfig> column = dynamicColumns.stream()
                                    .filter(c -> c.getName().equals(name))
                                    .findFirst();
                            //如果找到了名字匹配的,就添加后缀
                            boolean contains = column.isPresent();
                            if (contains) {

                                contain = true;
                                //第一组直接修改原单元格的公式
                                if(suffix==0){
                                    ((JSONObject)rowHeaderCells.get(key)).put("text",appendIndexToFormula(formula,"_"+ rowSuffixes.get(suffix)));
                                    continue;
                                }
                                // Target column for this copy: the block shifts right by its width
                                // once per suffix. detailKey works back to key, so the copy takes
                                // the settings of its source column.
                                detailLastColumn = dynamicColumns.size() * suffix + key;
                                int detailKey =detailLastColumn-(dynamicColumns.size()*suffix);
                                //新列的【宽高】和【格式】要与对应列一致
                                JSONObject col=cols.getJSONObject(detailKey+"");
                                if(ObjectUtil.isNotEmpty(col)){
                                    renderInfo.addCols(detailLastColumn+"",JSONObject.parseObject(JSONObject.toJSONString(col)));
                                }

                                JSONObject coll = new JSONObject();

                                coll.putAll(value);

                                String s1 = coll.getString("text");
                                s1 = appendIndexToFormula(s1, "_" + rowSuffixes.get(suffix));
                                coll.put("text", s1);


                                //记录被覆盖的原单元格
                                JSONObject old = rowHeaderCells.getJSONObject(detailLastColumn.toString());
                                if(ObjectUtil.isNotEmpty(old)) {
                                    aggregate0.add(old);
                                }
                                rowHeaderCells.put(detailLastColumn.toString(), coll);


                                // The matching cell of the row above is copied to the same target
                                // column, and whatever sat there is kept in aggregate2 to be moved
                                // later.
                                if(ObjectUtil.isNotEmpty(beforeGroupRightHeaderCells)) {
                                    JSONObject b = beforeGroupRightHeaderCells.getJSONObject(key.toString());
                                    if(ObjectUtil.isNotEmpty(b)) {

                                        JSONObject bb = JSONObject.parseObject(((Object) b).toString());

                                        JSONObject oldRight = beforeGroupRightHeaderCells.getJSONObject(detailLastColumn.toString());
                                        if(ObjectUtil.isNotEmpty(oldRight)) {
                                            aggregate2.add(oldRight);
                                        }

                                        beforeGroupRightHeaderCells.put(detailLastColumn.toString(), bb);
                                    }

                                }

                                // Same for the row below, except that its copy also has its cell
                                // index updated to the target column.
                                if(ObjectUtil.isNotEmpty(nextHeaderCells)) {
                                    JSONObject b = nextHeaderCells.getJSONObject(key.toString());
                                    if(ObjectUtil.isNotEmpty(b)) {

                                        JSONObject bb = JSONObject.parseObject(((Object) b).toString());

                                        JSONObject oldNext = nextHeaderCells.getJSONObject(detailLastColumn.toString());
                                        if(ObjectUtil.isNotEmpty(oldNext)) {
                                            aggregate3.add(oldNext);
                                        }

                                        RenderUtil.updateCellIndex(bb,detailLastColumn);

                                        nextHeaderCells.put(detailLastColumn.toString(), bb);
                                    }

                                }
                            }
                            // Dynamic cells are done here; the continue also skips the aggregate
                            // check for a named cell whose field is not dynamic.
                            continue;
                        }
                        // Non-dynamic cells with an aggregate formula are checked as horizontal
                        // totals. splitCellRange yields reference, column letters and row number.
                        // The cell is kept only when that is its single reference, the row number
                        // minus one equals rowIndex, the cell lies left of the dynamic block and
                        // the referenced column falls inside it.
                        if (ObjectUtil.isNotEmpty(formula) && Arrays.stream(FormulaConstants.aggregateFormulas).anyMatch(e -> formula.toUpperCase().contains(e))) {
                            List<String> cellRefs = RegexMatches.splitCellRange(formula);
                            if (ObjectUtil.isNotEmpty(cellRefs)&&cellRefs.size()==3) {
                                int start = ExcelColumn.toIndex(cellRefs.get(1), cellRefs.get(1).length()) - 1;

                                //当前行左侧的横向合计列，且合计范围在动态列内
                                if (Integer.valueOf(Integer.parseInt(cellRefs.get(2)) - 1).equals(rowIndex) && key < range[0] && start >= range[0] && start <= range[1]) {
                                    //收集合计单元格
                                    aggregate1.put(key,value);
                                }
                            }
                        }
                }

                //最后一组时，处理合计单元格及被覆盖的单元格
                if (suffix== rowSuffixes.size()-1) {
                    // The collected totals and displaced cells are moved only on the last pass.
                    // They go into the columns just after detailLastColumn.
                    int ind=suffix;
                    // Horizontal totals stay in their own columns. applyCalcFunc widens their
                    // ranges and ties their row numbers to the list index, using the last suffix
                    // index as the number of extra copies.
                    if(ObjectUtil.isNotEmpty(aggregate1)){
                        aggregate1.forEach((key,v)->{
                            applyCalcFunc(rowList, v, ind);
                            rowHeaderCells.put(key.toString(), v);
                        });
                    }
                    // Displaced cells are placed one after another starting right after
                    // detailLastColumn, the target of the last dynamic cell copied in the last
                    // pass. Aggregate formulas among them are adjusted too.
                    if(ObjectUtil.isNotEmpty(aggregate0)){
                        Integer col=detailLastColumn+1;
                        for(JSONObject v:aggregate0){
                            applyCalcFunc(rowList, v, ind);
                            rowHeaderCells.put(col.toString(), v);
                            col++;
                        }
                    }
                    // Displaced cells of the rows above and below follow the same layout but keep
                    // their text.
                    if(ObjectUtil.isNotEmpty(aggregate2)){
                        Integer col=detailLastColumn+1;
                        for(JSONObject v:aggregate2){
                            beforeGroupRightHeaderCells.put(col.toString(), v);
                            col++;
                        }
                    }
                    if(ObjectUtil.isNotEmpty(aggregate3)){
                        Integer col=detailLastColumn+1;
                        for(JSONObject v:aggregate3){
                            nextHeaderCells.put(col.toString(), v);
                            col++;
                        }
                    }
                }
            }
        }else{
            //生成层级公式
            lastColumn=0;
            // Without up groups the copies come from the nested group map, one block per leaf,
            // with suffixes built from group positions such as _0_1.
            fillGroupHeaders(renderInfo,beforeGroupCells,rowHeaderCells,beforeGroupRightHeaderCells,nextHeaderCells,groupedData);
        }

        rowHeader.put("cells", rowHeaderCells);

        resultJson.append(rowHeader.toString());
        // The comma is written only between items, so the output parses as one JSON object.
        resultJson.append(String.format("<#if %s_has_next>,</#if>", rowList));
        resultJson.append("</#list>");


        resultJson.append("}");
        return resultJson.toString();
    }



    /**
     * Rewrites an aggregate formula for a row inside the list. First it adds one extra column
     * reference per earlier copy, then it turns every reference's row into an expression on the
     * loop index. Example with two dynamic columns and rowIndex 2: extendColumnRange is called
     * with 2 and then 4, and a reference D6 becomes D${ 6 + ds_index }, so each generated row
     * points at its own row. Texts without an aggregate function are left alone.
     */
    private void applyCalcFunc(String rowList, JSONObject v,int rowIndex) {
        String formula = v.getString("text");
        String val=formula;
        if (ObjectUtil.isNotEmpty(formula) && Arrays.stream(FormulaConstants.aggregateFormulas).anyMatch(e -> val.toUpperCase().contains(e))) {
            for(int i=1;i<=rowIndex;i++){
                formula=extendColumnRange(formula,dynamicColumns.size()*(i));
            }
            List<String> cellRefs = RegexMatches.splitCellRange(formula);

            if (ObjectUtil.isNotEmpty(cellRefs)) {
                // References come in threes: the full reference, its column letters and its row
                // number.
                for(int i=0;i<cellRefs.size();i+=3){
                    formula = formula.replace(cellRefs.get(i), cellRefs.get(i+1)+"${ " +cellRefs.get(i+2)+" + "+rowList+"_index }");

                }
            }
            v.put("text", formula);
            v.put("calcfunc", true);
        }
    }

    /**
     * 在公式单元格后缀追加用于聚合的key后缀
     * @param formula 原始公式
     * @param rowSuffixe 后缀key
     * @return 公式
     */
    private String appendIndexToFormula(String formula, Object rowSuffixe){
        // Collects the dataset.field references in the text. ?number is the FreeMarker built-in
        // that turns a value into a number, so expressions over several suffixed fields work on
        // numbers.
        List<String> tableNames=RegexMatches.findAll(formula,"\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
        // Only texts that contain none of the listed function names are rewritten in this block.
        if(!RenderUtil.containsFunction(formula,FormulaConstants.functionNames)){
            if(ObjectUtil.isNotEmpty(tableNames)&&tableNames.size()>1){
               String first= RegexMatches.getMatch(formula,1);

               int first0=0;
                String calcFunctionPart="";
                for(String t:tableNames){
                    String col="";
                    if(first0==0){
                         // The first reference keeps its name and gets the suffix and ?number.
                         // Later references are written in full with the first match's name. A
                         // text without functions and with only one reference just gets the suffix
                         // on its field.
                         col=String.format(t+"%s?number",rowSuffixe);
                    }else{
                        col=String.format(first+"."+t+"%s?number",rowSuffixe);
                    }
                    // A reference is found by its leading dot; when that fails it is looked for
                    // after a plus sign, which is escaped because replaceFirst takes a regular
                    // expression.
                    if(formula.indexOf("."+t)>-1){
                        formula = formula.replaceFirst("."+t, "."+col);
                    }else{
                        formula = formula.replaceFirst("\\+"+t, "\\+"+col);
                    }
                    first0++;
                }
            }else{
                // Example: ${ds.amount} with suffix _N becomes ${ds.amount_N}; replace changes
                // every occurrence of the field text.
                String col = RegexMatches.getMatch(formula,2);
                formula = formula.replace(col,col+rowSuffixe);
            }

        }
        // A text with a function gets its suffixes in appendSuffixToCells.
        return appendSuffixToCells(formula,rowSuffixe.toString());
    }


    /**
     * For a function text, each dynamic column name that is not itself a function name is replaced
     * everywhere in the text by the name plus Suffix, so amount becomes amount_N. Texts that are
     * not functions, and all texts when there are no dynamic columns, come back unchanged.
     */
    private String appendSuffixToCells (String calcFunctionPart, String Suffix) {
        //判断是否为公式
        if(RenderUtil.isFunction(calcFunctionPart, FormulaConstants.functionNames)){
            String name = RegexMatches.getMatch(calcFunctionPart,1);
            String text = RegexMatches.getMatch(calcFunctionPart,2);
            List<String> textArr = RegexMatches.parseFunction(text);

            if(ObjectUtil.isNotEmpty(textArr)){
                String reflection = textArr.get(1);

                String colNames = textArr.get(2);
               if(ObjectUtil.isNotEmpty(colNames)){
                    String[] funArrs = colNames.split(",");
                    // colNames must split into at least three comma-separated parts; with fewer,
                    // funArrs[2] throws ArrayIndexOutOfBoundsException.
                    String funArr = funArrs[2];
                   String[] funArr2 = funArr.split(",");
                   String colRe = "";
                   int i = 0;
                   //判断是动态列
                    if(ObjectUtil.isNotEmpty(dynamicColumns)){
                    for (ColumnConfig dc : dynamicColumns) {
                        if(ObjectUtil.isNotEmpty(dc.getName())&&!RenderUtil.isFunction(dc.getName(),FormulaConstants.functionNames)){
                        calcFunctionPart=calcFunctionPart.replace(dc.getName(),dc.getName()+Suffix);
                        }
                        }
                    text=calcFunctionPart;


                    }else{
                        for(String fun :funArr2){
                            colRe += fun.replace("'","")+Suffix;
                            i++;
                            if(i<funArr2.length){
                                colRe+=",";
                            }
                        }
                    }

                    logger2.debug("单元格公式：" + calcFunctionPart);
                }
            }
        }
        return calcFunctionPart;
    }




    /**
     * 在指定列之前插入一列
     *
     * @param cellsRowCell 行单元格
     * @param index 插入位置
     * @param newCell 新单元格
     */
    private void insertCellAt(JSONObject cellsRowCell, Integer index, JSONObject newCell) {
        // 首先将所有的值右移，为新的值腾出空间
        Map<Integer, Object> shifted = new TreeMap<>();
        // Cells after index are first read into a TreeMap and then written back one column higher
        // in ascending key order. Because the values come from this snapshot, no slot is read
        // after it has been overwritten; newCell then goes into slot index.
        for (Map.Entry entry : cellsRowCell.entrySet()) {

            Integer key = Integer.parseInt(entry.getKey().toString());

            if (key > index) {
                shifted.put(key, entry.getValue());
            }
        }
        for (Map.Entry<Integer, Object> entry : shifted.entrySet()) {
            cellsRowCell.put(Integer.valueOf(entry.getKey() + 1).toString(), entry.getValue());
        }
        cellsRowCell.put(index.toString(), newCell);
    }

    /**
     * 在指定列之前插入一列
     *
     * @param cellsRowCell 行单元格
     * @param index 插入位置
     * @param newCell 新单元格
     */
    private void insertCellShift(JSONObject cellsRowCell, Integer index, JSONObject newCell) {
        // 首先将所有的值右移，为新的值腾出空间
        for (Map.Entry entry : cellsRowCell.entrySet()) {

            Integer key = Integer.parseInt(entry.getKey().toString());

            if (key > index ) {
                cellsRowCell.put(Integer.valueOf(key + 1).toString(), entry.getValue());
            }
        }
        cellsRowCell.put(index.toString(), newCell);
    }



    /**
     * 处理groupRight 多行头(stylerow:mutli)的合并regions
     */
    private void mergeEachRowCells(RenderInfo renderInfo,JSONObject cells) {
        // Runs only when groupRight header rows were registered. Each such row is reduced to the
        // cells that have text. Its group cell is repeated once per group value, spanning
        // everything under that value, and the cells to its right are moved after the last repeat.
        // Merge regions are then registered, and finally the row above the first group row is
        // stretched to the widest column used.
        if (ObjectUtil.isNotEmpty(renderInfo.getEachRowObj())) {
            Integer count = 0;
            String second="";
            Map<String, JSONObject> eachRowDatas = renderInfo.getEachRowObj();//多列 头的配置
            List<GroupColumn> rightGroups = renderInfo.getGroupRightColumn();
            //下移单元格占用的列，key:行号，value:列号->占用列数
            Map<Integer, Map<Integer, Integer>> modifyRegions=new HashMap<>();


            // Right-most column reached by moved cells; it is used to stretch the row above the
            // headers.
            int maxColumn=0;
            // The n-th header row is paired with rightGroups.get(n) through count, which grows by
            // one per row whether or not the row holds a group cell.
            for (Map.Entry item : eachRowDatas.entrySet()) {
                //分组单元格右侧被移走的单元格
                List<JSONObject> rightCells = new LinkedList<>();

                Object tempKey = item.getKey();

                Integer andata1=0;
                int handledRows = 0;
                JSONObject aggregate1=null;

                JSONObject rowData = (JSONObject) item.getValue();

                JSONObject rowCells = rowData.getJSONObject("cells");
                JSONObject rowCellsN = new JSONObject();

                // Cells with empty text are left out of the rebuilt row.
                for (Map.Entry rowCellsEntry : rowCells.entrySet()) {
                    JSONObject cellRow = (JSONObject) rowCellsEntry.getValue();
                    String formula = cellRow.getString("text");
                    Object key2 = rowCellsEntry.getKey();
                    if (ObjectUtil.isNotEmpty(formula)) {
                        rowCellsN.put(key2.toString(), cellRow);
                    }
                }

                //分组值
                List<String> values = new LinkedList<>();

                String suffixText="";
                String secondAggregateRow = RenderUtil.findGroupRightText(rowCellsN);
                // Only a row holding groupRight text gets values, suffix text and its row key;
                // other rows keep an empty value list and take the clearing branch below.
                if(ObjectUtil.isNotEmpty(secondAggregateRow)){
                    //多表头层级
                    values = rightGroups.get(count).getValues();
                    List<Integer> childSize = this.childSizes.get(count.toString());
                    suffixText = rightGroups.get(count).getSuffixText();
                    second = rightGroups.get(count).getRowKey();
                }

                Integer startColumn = 0;
                Integer preColumnLenth = 0;
                for (int row = 0; row < values.size(); row++) {
                    //表头合并单元格个数
                    Integer columnLenth = 1;

                    Integer datarowc = eachRowDatas.size();

                    // Span of one value: the product, over this level and the levels below, of
                    // each level's child width at position row, or the dynamic column count for a
                    // level without widths when that count exceeds one. Example: widths [2,3] on
                    // this level and two dynamic columns on the next give 2*2=4 columns for the
                    // first value.
                    for (int level = count; level < eachRowDatas.size(); level++) {
                        List<Integer> list =rightGroups.get(level).getChildSize();
                        if(ObjectUtil.isNotEmpty(list)){
                            Integer size = list.get(row);
                            columnLenth *= size;
                        }else if (dynamicColumns.size() > 1) {
                            columnLenth = columnLenth * dynamicColumns.size();
                        }
                    }

                    for (Map.Entry celEntry : rowCellsN.entrySet()) {
                        //合并单元格起始

                        String key = celEntry.getKey().toString();
                        JSONObject cel = (JSONObject) celEntry.getValue();
                        Object merge = cel.get("merge");

                        String direction = cel.getString("direction");
                        String stitle = cel.getString("text");

                        if (ObjectUtil.isEmpty(stitle)) {
                            continue;
                        }

                        //设置的空合并单元格合并到下层的，设置为0,0
                        if(ObjectUtil.isEmpty(merge)&& ObjectUtil.isNotEmpty(direction)){
                            JSONArray ss=new JSONArray();
                            ss.set(0,0);
                            ss.set(1,0);
                            cel.put("merge",ss);
                            merge=cel.get("merge");
                        }



                        if (ObjectUtil.isNotEmpty(merge)) {
                            JSONArray mergeData = (JSONArray) merge;

                            if(this.childSizes.size()==0){

                            }
                            // The group cell shows the value plus suffix text and spans
                            // columnLenth columns. The first value's cell is kept, with its column
                            // and span, as the template for later values.
                            if (ReportUtil.isGroupColumn(stitle, renderInfo.getGroupRightColumn())) {
                                cel.put("text", values.get(row) + suffixText);
                                mergeData.set(1, columnLenth - 1);

                                if(handledRows==0){
                                    aggregate1=cel;
                                    andata1=(Integer)mergeData.get(1);
                                    startColumn=Integer.parseInt(key);
                                }
                            }
                        }


                    }

                    //第一个分组值时，移走分组单元格右侧的单元格
                    if(handledRows==0){
                        // Everything right of the group cell, excluding the cell itself, is taken
                        // out now and put back after the last value.
                        removeCellsFrom(rowCellsN, startColumn + 1, rightCells);
                    }
                    // Each later value gets a copy of the first group cell, placed after the
                    // previous value's span. Example: a first cell at column 2 with span 4 puts
                    // the second value at 6.
                    if(handledRows>0){
                        JSONObject eachObj = new JSONObject();

                        if (ObjectUtil.isNotEmpty(aggregate1)) {
                            eachObj.putAll(aggregate1);
                            JSONArray resultMerge=new JSONArray();


                            if (eachObj.getJSONArray("merge")!=null) {
                                JSONArray mergeOrRegion = eachObj.getJSONArray("merge");
                                if (mergeOrRegion!=null&&mergeOrRegion.size()==2){
                                    resultMerge.set(0,mergeOrRegion.get(0));
                                }
                            }
                            if (columnLenth.intValue() >= 1) {
                                resultMerge.set(1, columnLenth - 1);
                                eachObj.put("merge", resultMerge);
                                startColumn = startColumn + preColumnLenth;
                                andata1 = (Integer)resultMerge.get(1);
                            }
                            else {
                                startColumn++;
                            }

                            eachObj.put("text",values.get(row)+suffixText);

                            try {

                                // A one-column value keeps its merge only if it spans rows.
                                if (columnLenth.intValue() == 1) {
                                    //只占一列且不跨行时去掉合并
                                    boolean ff = true;
                                    JSONArray arraymerge = eachObj.getJSONArray("merge");
                                    if (arraymerge != null && arraymerge.size() == 2) {
                                        Integer amerge = arraymerge.getInteger(0);
                                        if (amerge != null && amerge > 0) {
                                            ff = false;
                                        }
                                    }
                                    if (ff) {
                                        eachObj.remove("merge");
                                    }
                                }

                                // Failures while inserting are printed and the loop goes on.
                                insertCellAt(rowCellsN, startColumn, eachObj);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    handledRows++;
                    //最后一个分组值后，把移走的单元格放回到分组列之后
                    if (handledRows == values.size() && ObjectUtil.isNotEmpty(rightCells)) {
                        // Moved cells resume right after the last value's span, at startColumn
                        // plus its merge column count plus one. Example: column 6 with a merge
                        // count of 3 gives 10.
                        Integer column = startColumn + andata1 + 1;
                        int rowKey = Integer.parseInt(second);
                        for (JSONObject rightCell : rightCells) {
                            // Columns reserved by cells from earlier rows that span down into this
                            // row are skipped, and each reservation is consumed once it has been
                            // used.
                            Map<Integer, Integer> skipColumns = modifyRegions.get(rowKey);
                            if (ObjectUtil.isNotEmpty(skipColumns)) {
                                Iterator<Integer> skipIterator = skipColumns.keySet().iterator();
                                while (skipIterator.hasNext()) {
                                    Integer skipColumn = skipIterator.next();
                                    if (skipColumn <= column) {
                                        column = column + skipColumns.get(skipColumn);
                                        skipIterator.remove();
                                    }
                                }
                            }
                            rowCellsN.put(column.toString(), rightCell);
                            JSONArray rightMerge = rightCell.getJSONArray("merge");
                            if (ObjectUtil.isNotEmpty(rightMerge)) {
                                // A moved cell that spans rows reserves its columns in each row
                                // below it, so cells moved there later skip those columns.
                                int mergeRows = rightMerge.getIntValue(0);
                                if (mergeRows > 0) {
                                    int mergeColumns = rightMerge.getIntValue(1);
                                    for (int r = 1; r <= mergeRows; r++) {
                                        int nextRow = rowKey + r;
                                        Map<Integer, Integer> nextSkip = modifyRegions.get(nextRow);
                                        if (null == nextSkip) {
                                            nextSkip = new HashMap<>();
                                        }
                                        nextSkip.put(column, mergeColumns + 1);
                                        modifyRegions.put(nextRow, nextSkip);
                                    }
                                    column = column + mergeColumns;
                                }
                            }
                            column = column + 1;
                            maxColumn = column > maxColumn ? column : maxColumn;
                        }
                    }
                    preColumnLenth = columnLenth;
                }

                //没有分组值时，清空分组标题
                if(values.size()==0){

                    Iterator itUpdate = rowCellsN.entrySet().iterator();
                    while (itUpdate.hasNext()) {
                        Map.Entry<String, Object> trows = (Map.Entry<String, Object>) itUpdate.next();
                        JSONObject trow = (JSONObject) trows.getValue();
                        Object em = trow.get("merge");
                        String ett = trow.getString("direction");
                        String aa = trow.getString("text");
                        if(aa.equals(tempKey.toString())){
                            trow.put("text","");
                        }

                }

                }


                // The rebuilt row replaces the original cells before its merges are registered
                // under row key second.
                rowData.put("cells", rowCellsN);
                addMergeRanges(renderInfo,rowCellsN, second);

                count++;

            }

            //分组表头上一行的最后一个单元格，合并到最大列
            if (ObjectUtil.isNotEmpty(rightGroups)) {
                int rowS = Integer.parseInt(rightGroups.get(0).getRowKey());

                if(rowS>0){

                    JSONObject jsonObject =null;
                    jsonObject = cells.getJSONObject(rowS-1+"");

                    if(jsonObject!=null){
                        JSONObject cellsss = jsonObject.getJSONObject("cells");


                        if(null!= cellsss){
                            List<String> keysAsList = new ArrayList<>(cellsss.keySet());

                            // Searching from the end, the last key in stored order that lies left
                            // of maxColumn gets a column span reaching maxColumn-1. Example: key 2
                            // and maxColumn 10 give a span of 7, covering columns 2 to 9.
                            for (int i = keysAsList.size()-1; i >=0; i--) {
                                String key = keysAsList.get(i);
                                if(Integer.parseInt(key)<maxColumn){

                                    JSONObject cel0 = cellsss.getJSONObject(key);


                                    int temp=maxColumn-Integer.parseInt(key)-1;
                                    JSONArray zhenges=null;
                                    if(cel0.getJSONArray("merge")!=null){
                                        zhenges=cel0.getJSONArray("merge");
                                    }else{
                                        zhenges=new JSONArray();
                                        zhenges.set(0,0);
                                    }
                                    zhenges.set(1,temp);
                                    cel0.put("merge",zhenges);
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
     * 移除下标不小于index的单元格，并将这些单元格添加到参数rightList中
     *
     * @param rowCells 行单元格
     * @param index 起始下标
     * @param rightList 返回值
     */
    private static void removeCellsFrom(JSONObject rowCells, Integer index, List<JSONObject> rightList) {

        // Iterates over a copy so entries can be removed from rowCells during the walk; empty
        // cells at or beyond index are removed without being listed.
        JSONObject backRowCells = new JSONObject();
        backRowCells.putAll(rowCells);

        backRowCells.keySet().forEach(cellIndex -> {
            if (ObjectUtil.isNotEmpty(cellIndex) && Integer.parseInt(cellIndex) >= index) {
                JSONObject cellConfig = rowCells.getJSONObject(cellIndex);
                if (ObjectUtil.isNotEmpty(cellConfig)) {
                    rightList.add(cellConfig);

                }
                rowCells.remove(cellIndex);
            }
        });

    }

    /**
     * 增加合并区域
     */
    private void addMergeRanges(RenderInfo renderInfo,JSONObject cells, Object currentRow) {
        // Every cell with a merge is recorded with its column and the row key currentRow, then
        // handed to RenderUtil.buildMerges. A [0,0] merge is recorded first and only then removed
        // from the cell.
        Map<String, JSONObject> merges = new HashMap<>(5);
        if (ObjectUtil.isNotEmpty(cells)) {
            for (Map.Entry item : cells.entrySet()) {
                Object tempKey = item.getKey();

                JSONObject rowData = (JSONObject) item.getValue();


                Object merge = rowData.get("merge");

                JSONObject regionData = new JSONObject();
                if (ObjectUtil.isNotEmpty(merge)) {

                    regionData.put("merge", merge);
                    regionData.put("cellIndex", tempKey);
                    regionData.put("rowIndex", currentRow);
                    merges.put(tempKey.toString(), regionData);

                    JSONArray mergeData = (JSONArray) merge;
                    int row = mergeData.getInteger(0);
                    int col = mergeData.getInteger(1);
                    if (row == 0 && col == 0) {
                        //去掉有问题的合并单元格
                        rowData.remove("merge");

                    }
                }
            }
            renderInfo.addMerges(RenderUtil.buildMerges(merges));
        }
    }




    @Override
    public JSONObject postProcessRows(RenderInfo renderInfo,JSONObject before, JSONObject rows,Integer y) {
        // The header-walk state is cleared here, after renderTemplate's mergeEachRowCells call has
        // read childSizes, so the next render starts from empty lists.
        level1Keys = new LinkedList();

        level2Keys = new LinkedList();
        level1Sizes = new LinkedList();
        level2Sizes = new LinkedList();

        childSizes=new LinkedHashMap(5);
        // 处理行数据后移除残留的合计标记
        return stripTotalMarkers(processRows(renderInfo,rows));
    }

    /**
     * 删除行数据里面的 JCTS 标记
     */
    private static JSONObject stripTotalMarkers(JSONObject rows) {
        // Walks each row's JSONObject values as cell maps keyed by column, in stored order. A cell
        // with the marker keeps only the text after it and becomes the current total cell; any
        // other non-blank cell ends it. Each blank cell that follows with aggregate group widens
        // the current total cell by one column: no merge becomes [0,1], and [0,1] becomes [0,2].
        rows.values().stream()
                .map(row -> (JSONObject) row)
                .forEach(row -> row.forEach((name, item) -> {
                    if (item instanceof JSONObject) {
                        JSONObject rowCells = (JSONObject) item;
                        // 记录上一个带合计标记的单元格
                        JSONObject[] lastRowCell = {null};
                        rowCells.forEach((index, value) -> {
                            JSONObject cell = (JSONObject) value;
                            if (ObjectUtil.isNotEmpty(cell)) {
                                String text = cell.getString("text");
                                if (ObjectUtil.isNotEmpty(text) && ObjectUtil.isNotEmpty(text.trim())) {
                                    if (text.contains("^JCTS^")) {
                                        //把合计识别标记去掉
                                        cell.put("text", text.substring(text.indexOf("^JCTS^") + "^JCTS^".length()));
                                        lastRowCell[0] = cell;
                                    }else{

                                        if(null != lastRowCell[0]) {
                                            lastRowCell[0] = null;
                                        }
                                    }
                                    // Non-blank cells stop here; only blank cells reach the
                                    // group-width check.
                                    return;
                                }

                                // 空的分组单元格，延长上一个合计单元格的合并列数
                                String aggregate = cell.getString("aggregate");
                                boolean isGroup = ObjectUtil.isNotEmpty(aggregate) && "group".equals(aggregate.toString());
                                if (isGroup && null != lastRowCell[0]) {
                                    JSONArray mergeRange = lastRowCell[0].getJSONArray("merge");
                                    if (ObjectUtil.isEmpty(mergeRange)) {
                                        Integer[] mr = {0, 1};
                                        lastRowCell[0].put("merge", mr);
                                    } else {
                                        // An existing merge keeps its row count and gains one
                                        // column.
                                        Integer[] mr = mergeRange.toArray(new Integer[0]);
                                        mr[1] = mr[1] + 1;
                                        lastRowCell[0].put("merge", mr);
                                    }
                                }
                            }
                        });
                    }
                }));

        return rows;
    }

    @Override
    public JSONObject renderTemplate(RenderInfo renderInfo,JSONObject rowHeader,JSONObject rowData,Integer rowIndex,Integer renderIndex) {
        // Looks up the dataset named in the row text. Without a name it returns null, and with a
        // name but no matching dataset it returns the row unchanged. mergeEachRowCells must run
        // before postProcessRows, which clears the widths it reads.
        Map<String, Object> datasets = renderInfo.getReport().getDataList();
        String rowDatas = rowData.toString();

        Map<String, Object> datasetData = new HashMap(5);

        // 模板行的上一行
        JSONObject nextHeader = (JSONObject) rowHeader.get(rowIndex - 1);

        // 模板行的下一行
        JSONObject headerBeforeInsert =  (JSONObject)rowHeader.get(rowIndex+1);

        // 数据集编码
        String rowTemplate = getDbCode(rowDatas);

        if (ObjectUtil.isNotEmpty(rowTemplate)) {
            ReportDbInfo reportDbInfo = (ReportDbInfo) datasets.get(rowTemplate);

            if (ObjectUtil.isNotEmpty(reportDbInfo)){
                //  将各个多级分组的字段值，放入 datasetData.put("list",xxx);
                List<JSONObject> datalist= (List<JSONObject>)buildGroupedData(renderInfo,reportDbInfo);
                datasetData.put("list", datalist);

                //修改模版
                String modifiedRows = buildRowTemplate(renderInfo,rowData.toString(),  renderIndex, rowTemplate,rowData,nextHeader,headerBeforeInsert);
                logger2.debug("模版：" + modifiedRows);
                // The FreeMarker output is parsed with ordered fields so the rows keep list order.
                String gResult = FreeMarkerUtils.process(modifiedRows, datasetData);

                JSONObject parsedRows = JSONObject.parseObject(gResult, Feature.OrderedField);

                // Header expansion works on every template row in rowHeader, not only on the data
                // row.
                mergeEachRowCells(renderInfo,rowHeader);

                postProcessRows(renderInfo,rowData, parsedRows,renderIndex);

                return parsedRows;

            }
            return rowData;
        }

        return null;
    }




    private List<JSONObject> buildRowsFromMap(RenderInfo renderInfo,Map<String, JSONArray> summaryMap) {

        List<GroupColumn> upGroups = renderInfo.getGroupUpColumn();
        // Reverses, in place, the up-group list from RenderInfo before positions are read from it.
        Collections.reverse(upGroups);

        Map<String, JSONObject> uniqueMap=new HashMap(5);
        Set<JSONObject> uniqueSet = new LinkedHashSet();
        List<GroupColumn> rightGroups = renderInfo.getGroupRightColumn();

        // Each summary key gives one row. Its underscore-separated parts fill the up-group columns
        // by position, and a missing part leaves an empty string.
        summaryMap.forEach((levelColumn,arr)->{
            String[] levels=levelColumn.split("_");
            JSONObject row =uniqueMap.get(levelColumn);
            if(ObjectUtil.isEmpty(row)){
                row= new JSONObject();
            }

            for(int i=0;i<upGroups.size();i++){
                String noSuffix="";
                if(levels.length>=i+1){
                    noSuffix=levels[i];
                }
                row.put(upGroups.get(i).getNoSuffixColumn(),noSuffix);

            }

            // Every item is merged into the row, and its dynamic fields are also stored under
            // name_suffix, where the suffix joins the encoded right-group values. Example: region
            // North, product Pen and amount 5 add amount_North_Pen = 5. Later items overwrite the
            // plain fields of earlier ones.
            for (Object item : arr) {
                JSONObject obj = (JSONObject) item;
                String levelDyFieldVal="";
                int seq=0;
                row.putAll(obj);
                for (GroupColumn gc:rightGroups ){
                    levelDyFieldVal+=urlEncodeKey(obj.getString(gc.getNoSuffixColumn()));
                    seq++;
                    if(seq<rightGroups.size()){
                        levelDyFieldVal+="_";
                    }
                }
                Set<Map.Entry<String, Object>> entries = obj.entrySet();
                for (Map.Entry entry : entries) {
                    String key=entry.getKey().toString();
                        Optional<ColumnConfig> isDyCol = dynamicColumns.stream()
                                .filter(c -> c.getName().equals(key))
                                .findFirst();
                        if (isDyCol.isPresent()) {
                            row.put(entry.getKey().toString()+"_"+levelDyFieldVal,entry.getValue());
                        }
                }

                // Every dynamic field is given every suffix, empty where the data had no value, so
                // the template's references find a value in every row.
                for (ColumnConfig column: dynamicColumns){
                    if(ObjectUtil.isNotEmpty(this.rowSuffixes)){
                        String colStyle = column.getStyle();
                        for (String suffix : this.rowSuffixes) {
                            if(ObjectUtil.isEmpty(row.get(column.getName()+"_"+suffix))){
                                row.put(column.getName()+"_"+suffix,"");
                                if("normal".equals(colStyle)){
                                    row.put(column.getName()+"_"+suffix,"");
                                }
                            }
                        }
                    }
                }


            }
            uniqueMap.put(levelColumn,row);
            uniqueSet.add(row);

        });

        // The LinkedHashSet keeps first-seen order; rows with equal content collapse into one.
        return new LinkedList<>(uniqueSet);


    }

    /**
     * 对值进行url编码，并去掉特殊字符
     * @param param 原始值
     * @return 编码后的值
     */
    private String urlEncodeKey(String param){
        // Encodes with UTF-8 and then removes * + _ . % and -, so only letters and digits remain
        // and an underscore can join keys without ambiguity. Example: A-1.5 becomes A15. Values
        // that differ only in these characters give the same key.
        String dyColVal=param;
        try {
            // 使用UTF-8编码进行编码
            dyColVal = URLEncoder.encode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // 处理不支持的编码异常
            e.printStackTrace();
        }
        String[] kk={"*","+","_",".","%","-"};
        for(String k:kk){
            if(dyColVal.indexOf(k)>-1){
                dyColVal=dyColVal.replace(k,"");
            }
        }
        return dyColVal;
    }

    /**
     * 处理分组单元行
     * @param renderInfo
     * @param resultJson
     * @param map
     * @param suffix
     */
    private void walkGroupMap(RenderInfo renderInfo, JSONObject resultJson, Map<String, Object> map,String suffix) {
        // Flattens the group tree into one wide row when there are only right groups. Only
        // top-level entries that are maps are walked, and their position becomes the first index
        // in every field name.
        int groupValueIndex = 0;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String gropuValue = entry.getKey();
            Object ArrayOrHashMap = entry.getValue();
            String pre="";
            if(ArrayOrHashMap instanceof ArrayList) {
                pre=suffix;
                List<Object> ressult= (List<Object>) ArrayOrHashMap;
            }
            if(ArrayOrHashMap instanceof HashMap) {
                walkLevelOne(renderInfo,groupValueIndex,resultJson,(HashMap)ArrayOrHashMap,gropuValue);
            }
            groupValueIndex++;
        }
    }

    /**
     * 处理分组二维表头描述行
     * @param renderInfo
     * @param level1Index 一级群组索引
     * @param resultJson 返回rowjson头
     * @param map 数据
     * @param groupValue 分组值
     */
    private void walkLevelOne(RenderInfo renderInfo,int level1Index,JSONObject resultJson,Map<String, Object> map,String groupValue) {
        // A leaf list contributes only its first record: each non-group field is stored as
        // field_i_j, where i and j are the positions of the first- and second-level values, for
        // example amount_0_1. These names match the suffixes that fillLevelOne gives the template
        // copies.
        int levelTwoIndex = 0;
        for (Map.Entry<String, Object > entry : map.entrySet()) {
            String groupTwoValue = entry.getKey();

            Object ArrayOrHashMap = entry.getValue();
            System.out.println(ArrayOrHashMap);
            if(ArrayOrHashMap instanceof ArrayList) {

                String pre=groupValue;
                List<Object> ressult= (List<Object>) ArrayOrHashMap;

                JSONObject arrayCell=(JSONObject) ressult.get(0);
                Set<Map.Entry<String, Object>> entriesCells = arrayCell.entrySet();
                for (Map.Entry entryC : entriesCells) {

                    String key=entryC.getKey().toString();

                        if (!ReportUtil.isGroupColumn(key,renderInfo.getGroupRightColumn())) {
                            resultJson.put(key+"_"+level1Index+"_"+levelTwoIndex,entryC.getValue());
                        }



                }

                levelTwoIndex++;
            }
            if(ArrayOrHashMap instanceof HashMap) {
                //处理二级子层级行
                walkLevelTwo(renderInfo,level1Index,levelTwoIndex,resultJson,(HashMap)ArrayOrHashMap,groupTwoValue);
                // The index advances for lists and maps alike, so it stays equal to the entry's
                // position.
                levelTwoIndex++;
            }

        }
    }

    /**
     * 处理行模板，填充 title
     */
    private void walkLevelTwo(RenderInfo renderInfo,int level1Index,int level2Index,JSONObject resultJson,Map<String, Object> map,String groupValue) {
        // Same as the level above for the third level, giving field_i_j_k; only list entries
        // advance k.
        int levelThreeIndex = 0;
        for (Map.Entry<String, Object > entry : map.entrySet()) {
            String groupThreeValue = entry.getKey();

            Object ArrayOrHashMap = entry.getValue();
            System.out.println(ArrayOrHashMap);
            if(ArrayOrHashMap instanceof ArrayList) {
                String pre=groupValue;
                List<Object> ressult= (List<Object>) ArrayOrHashMap;
                JSONObject arrayCell=(JSONObject) ressult.get(0);
                Set<Map.Entry<String, Object>> entriesCells = arrayCell.entrySet();
                for (Map.Entry entryC : entriesCells) {

                    String key=entryC.getKey().toString();

                    if (!ReportUtil.isGroupColumn(key,renderInfo.getGroupRightColumn())) {
                        resultJson.put(key+"_"+level1Index+"_"+level2Index+"_"+levelThreeIndex,entryC.getValue());
                    }
                }

                levelThreeIndex++;
            }

        }
    }


    /**
     * 填充group标题
     */
    private void fillGroupHeaders(RenderInfo renderInfo,JSONObject cells,JSONObject header,JSONObject rowRightHeader ,JSONObject nextHeader,Map<String, Object> map) {
        // Walks the top level of the group tree in map order. Each value is recorded on the first
        // right group, which mergeEachRowCells repeats across the header row. For each map child,
        // its entry count is recorded as that value's width before fillLevelOne lays out its
        // columns.
        int groupOneIndex=0;

         List<String> groupOneValue = new LinkedList<>();

        List<Integer> childSizeCel = new LinkedList<>();

        GroupColumn gc = renderInfo.getGroupRightColumn().get(0);
        for (Map.Entry<String, Object> entry : map.entrySet()) {

            String gropuValue = entry.getKey();
            Object ArrayOrHashMap = entry.getValue();
            groupOneValue.add(gropuValue);

            if(ArrayOrHashMap instanceof HashMap) {

                childSizeCel.add(((HashMap) ArrayOrHashMap).size());
                this.childSizes.put("0",childSizeCel);
                gc.setChildSize(childSizeCel);

                fillLevelOne(renderInfo,groupOneIndex,cells,header,rowRightHeader,nextHeader,(HashMap)ArrayOrHashMap);
            }
            groupOneIndex++;
        }

        //第一层表头数量
        gc.setValues(groupOneValue);
        gc.setChildSize(childSizeCel);





    }

    /**
     * 处理分组one表头
     * @param renderInfo
     * @param level1Index 一级群组索引
     * @param cells  数据 行列
     * @param header 数据 头
     * @param rowRightHeader
     * @param map 数据
     */
    private void fillLevelOne(RenderInfo renderInfo,int level1Index,JSONObject cells,JSONObject header,JSONObject rowRightHeader ,JSONObject nextHeader,Map<String, Object> map) {
        // For each second-level entry with more than one right group, its value is appended to the
        // second group's values, so that list gains one entry per parent and child. A leaf list
        // gets the width of one dynamic block and its columns through fillCellsForGroup with
        // suffix i_j. A map gets its entry count as its width and goes down to fillLevelTwo.
        int levelTwoIndex = 0;
        List<GroupColumn> rightGroups=renderInfo.getGroupRightColumn();
        for (Map.Entry<String, Object > entry : map.entrySet()) {

            int childLen=0;
            //第一层表头数量
            if(rightGroups.size()>1){
                String groupTwoValue = entry.getKey();
                level1Keys.add(groupTwoValue.toString());
                GroupColumn gc = renderInfo.getGroupRightColumn().get(1);
                gc.addValue(groupTwoValue);
            }

            Object ArrayOrHashMap = entry.getValue();
            if(ArrayOrHashMap instanceof ArrayList) {
                //表头数量*列数
                if(rightGroups.size()>1) {
                    childLen=(1*dynamicColumns.size());
                    level1Sizes.add(childLen);
                    this.childSizes.put("1",level1Sizes);
                    GroupColumn gc = renderInfo.getGroupRightColumn().get(1);
                    gc.addChildSize(childLen);
                }

                fillCellsForGroup(renderInfo, cells, header, rowRightHeader,nextHeader,level1Index+"_"+levelTwoIndex);
            }
            if(ArrayOrHashMap instanceof HashMap) {
                //表头数量*列数
                level1Sizes.add(((HashMap) ArrayOrHashMap).size());
                this.childSizes.put("1",level1Sizes);

                GroupColumn gc = renderInfo.getGroupRightColumn().get(1);
                gc.addChildSize(((HashMap) ArrayOrHashMap).size());

                fillLevelTwo(renderInfo,level1Index,levelTwoIndex,cells,header,rowRightHeader,nextHeader,(HashMap)ArrayOrHashMap);
            }

            levelTwoIndex++;
        }
    }

    /**
     * 处理分组2表头
     */
    private void fillLevelTwo(RenderInfo renderInfo,int level1Index,int levelTwoIndex,JSONObject cells,JSONObject header,JSONObject rowRightHeader ,JSONObject nextHeader,Map<String, Object> map) {
        // Each third-level entry takes one dynamic block. level2Keys and level2Sizes are handed to
        // the third group as its value and width lists, so they keep growing across all parents
        // within one render.
        int levelThreeIndex = 0;
        List<GroupColumn> rightGroups=renderInfo.getGroupRightColumn();
        for (Map.Entry<String, Object > entry : map.entrySet()) {

            //第二层表头数量
            if(rightGroups.size()>2) {
                String groupThreeValue = entry.getKey();
                level2Keys.add(groupThreeValue.toString());

                GroupColumn gc = renderInfo.getGroupRightColumn().get(2);
                gc.setValues(level2Keys);
            }

            Object ArrayOrHashMap = entry.getValue();
            //表头数量*列数
            level2Sizes.add(1*dynamicColumns.size());
            this.childSizes.put("2",level2Sizes);

            GroupColumn gc = renderInfo.getGroupRightColumn().get(2);
            gc.setChildSize(level2Sizes);

            System.out.println(ArrayOrHashMap);
            if(ArrayOrHashMap instanceof ArrayList) {
                fillCellsForGroup(renderInfo, cells, header,rowRightHeader,nextHeader,level1Index+"_"+levelTwoIndex+"_"+levelThreeIndex);
            }

            levelThreeIndex++;
        }
    }

    private void fillCellsForGroup(RenderInfo renderInfo,JSONObject jsonObject, JSONObject newCells,JSONObject rowRightHeader,JSONObject nextHeader,String levelNum ) {


        // Called once per leaf, with the template cells in jsonObject and the output cells in
        // newCells. Dynamic cells are written at lastColumn, which then advances, so leaves line
        // up side by side. Example: dynamic cells at 3 and 4 with range [3,4]: the first leaf
        // writes _0_0 copies at 3 and 4, and the second writes _0_1 copies at 5 and 6.
        for (Map.Entry entry : jsonObject.entrySet()) {
            Integer key = Integer.parseInt(entry.getKey().toString());

            //记录动态列范围内最后出现的列
            if(key>lastColumn&&key<=range[1]){
                lastColumn=key;
            }

            JSONObject value = (JSONObject) entry.getValue();

            String formula=value.getString("text");

            String str = RegexMatches.getMatch(formula, 2);


            JSONObject cols=renderInfo.getCols();

                if(ObjectUtil.isNotEmpty(str)){
                    Optional<ColumnConfig> column = dynamicColumns.stream()
                            .filter(c -> c.getName().equals(str))
                            .findFirst();
                    //如果找到了名字匹配的
                    boolean contains = column.isPresent();
                    if (contains) {


                        //当前列作为新列的位置
                        Integer detailLastColumn=lastColumn;
                        String suffix = "_" + levelNum;


                        JSONObject coll = new JSONObject();

                        coll.putAll(value);
                        //替换新列
                        String s1 = coll.getString("text");
                        s1 = appendIndexToFormula(s1, suffix);
                        coll.put("text", s1);

                        //新列的【宽高】和【格式】要与对应列一致
                        JSONObject col=cols.getJSONObject(key+"");
                        if(ObjectUtil.isNotEmpty(col)){
                            renderInfo.addCols(detailLastColumn+"",JSONObject.parseObject(JSONObject.toJSONString(col)));
                            }


                        /******** 填充单元格 ***********/
                        newCells.put(detailLastColumn.toString(),coll);

                        /***************填充上一行对应单元格**************/
                        if(ObjectUtil.isNotEmpty(rowRightHeader)){
                        // The cell of the row above at the source column is copied into the new
                        // column.
                        JSONObject jsonz = rowRightHeader.getJSONObject(key.toString());
                        if(ObjectUtil.isNotEmpty(jsonz)){
                            JSONObject newRight = JSONObject.parseObject(((Object) jsonz).toString());
                            rowRightHeader.getJSONObject(detailLastColumn+"");
                            rowRightHeader.put(detailLastColumn+"",newRight);
                        }
                        }
                        /***************填充下一行对应单元格**************/
                        if(ObjectUtil.isNotEmpty(nextHeader)){
                        JSONObject jsonz = nextHeader.getJSONObject(key.toString());
                        if(ObjectUtil.isNotEmpty(jsonz)){
                            JSONObject newRightTemplate = JSONObject.parseObject(((Object) jsonz).toString());
                            nextHeader.getJSONObject(detailLastColumn+"");
                            RenderUtil.updateCellIndex(newRightTemplate,detailLastColumn);
                            // In the row below, a copy landing in its own column replaces the
                            // cell; otherwise it is inserted and the cells from that column on
                            // move right by one. Example: inserting at 5 puts the new cell at 5,
                            // the old 5 at 6, the old 6 at 7, and so on up to size+1.
                            if(detailLastColumn.intValue()==key.intValue()){
                                nextHeader.put((detailLastColumn)+"",newRightTemplate);
                            }else{
                                //插入新单元格，后续单元格依次后移
                                int end=nextHeader.size()+1;
                                for(int i=detailLastColumn;i<=end;i++){
                                    JSONObject newRightTemplatea = nextHeader.getJSONObject(i+"");
                                    nextHeader.put(i+"",newRightTemplate);
                                    newRightTemplate=newRightTemplatea;
                                }
                            }
                        }}



                        lastColumn=lastColumn+1;
                    }
                    continue;
                }

                // Formula cells outside the dynamic set are moved and have their ranges widened. A
                // cell left of the block uses the column after lastColumn, or range[0]+1 before
                // any copy exists. The widening is size*((current-range[0])/size-1) columns, with
                // integer division. Example: range[0]=3, two dynamic columns and lastColumn 7 give
                // current 8 and 2*(5/2-1)=2 extra columns. The template cell's text changes in
                // place, so each leaf call widens it again.
                if (ObjectUtil.isNotEmpty(formula)) {
                    int current=lastColumn;
                    if(key<range[0]){
                        if(current-range[0]<0){
                            current=range[0]+1;
                        }else{
                            current++;
                        }
                    }
                    value.put("text",extendColumnRange(formula,dynamicColumns.size()*((current-range[0])/dynamicColumns.size()-1)));

                    int self=key;

                    //超过动态列范围的列后移
                    if(key>range[1])
                    {
                        // A cell right of the block moves by lastColumn-range[1]-1 columns.
                        // Example: range[1]=4, key 5 and lastColumn 7 give column 7.
                        self=key-range[1]+lastColumn-1;
                    }

                    newCells.put(self+"",value);
                }


        }
    }




    /**
     * 扩充公式中的列范围
     * @param formula 公式
     * @param len 扩充列数
     * @return 公式
     */
    private String extendColumnRange(String formula, int len) {
        // Adds a column reference len columns to the right of the first column letters found,
        // placed after the first reference and with the same row. Example: with parts D6, D and 6
        // and len 2, every D6 becomes D6, a comma, then the column two places after D with row 6.
        // Nothing changes when len is not positive or the text has no aggregate function.
        String str=formula;
        if (ObjectUtil.isNotEmpty(str)&&Arrays.stream(FormulaConstants.aggregateFormulas)
                .anyMatch(e -> str.toUpperCase().contains(e))&&len>0) {
            Optional<String> ff1 = RegexMatches.findColumnLetters(formula).stream().findFirst();
            if(ff1.isPresent()){
                String aggrCol=ff1.get();

                // 计算累加列
                int colIndex=ExcelColumn.toIndex(aggrCol, aggrCol.length());
                String col=ExcelColumn.toName(Integer.valueOf(colIndex+len));

                List<String> cellRefs = RegexMatches.splitCellRange(formula);
                if(ObjectUtil.isNotEmpty(cellRefs)) {
                    formula =  formula.replace(cellRefs.get(0),cellRefs.get(0)+","+col+cellRefs.get(2));
                }
            }
        }
        return formula;
    }

    /**
     * 动态行必须的填充数据
     * @param data 原始数据源
     * @param groupRightColumns 动态列参照列
     * @param groupUpColumns
     * @return 补全数据
     */
    private List<Map<String, Object>> fillMissingCombinations(List<Map<String, Object>> data, List<GroupColumn> groupRightColumns, List<GroupColumn> groupUpColumns) {
        // Returns the data unchanged when there are no right groups, no rows or no up groups.
        if (groupRightColumns == null || groupRightColumns.size() == 0) return data;
        if (data == null || data.size() == 0) return data;
        if (groupUpColumns == null || groupUpColumns.size() == 0) return data;

        // Only the first two right groups are combined; any further right groups play no part
        // here.
        String firstGroupColumn = groupRightColumns.get(0).getNoSuffixColumn();
        Set<String> firstColumnValues = distinctColumnValues(data, firstGroupColumn);
        String secondGroupColumn=null;
        Set<String> secondColumnValues=null;
        if (groupRightColumns.size() > 1) {
            secondGroupColumn = groupRightColumns.get(1).getNoSuffixColumn();
            secondColumnValues = distinctColumnValues(data, secondGroupColumn);
        }

        List<Map<String, Object>> allCombinations = new ArrayList<>();

        // Each first-group value yields one combination, or, when a second group exists, one for
        // each second-group value it occurs with in the data; a value without any pair yields none.
        for (String val1 : firstColumnValues) {
            Map<String, Object> combination = new HashMap<>();
            if(secondColumnValues!=null&& secondColumnValues.size()!=0){
                for (String val2 : secondColumnValues) {
                    boolean exists = false;
                    for (Map<String, Object> row : data) {
                        Object field1 = row.get(firstGroupColumn);
                        Object field2=row.get(secondGroupColumn);
                        if (field1 != null && val1.equals(field1.toString())&&field2 != null && val2.equals(field2.toString())) {
                            exists = true;
                            break;
                        }
                    }

                    if (exists == true) {
                        combination = new HashMap<>();
                        combination.put(firstGroupColumn, val1);
                        combination.put(secondGroupColumn, val2);
                        allCombinations.add(combination);
                    }

                }
            }else {
                combination.put(firstGroupColumn, val1);
                allCombinations.add(combination);
            }
        }

        // Check for each combination if it exists in the data list
        Map<String, Object> row0=data.get(0);
        List<Map<String, Object>> filterData=new ArrayList<>();
        for (Map<String, Object> row : data) {
            if (matchesAllKeys(row0, row, groupUpColumns)) {
                filterData.add(row);
            }
        }
        for (Map<String, Object> combination : allCombinations) {
            // Check if the current combination pair exists in the filtered data
            boolean exists = containsKeyPair(combination, filterData, firstGroupColumn,secondGroupColumn);
            // If missing, add it to the main list
            if (!exists) {
                // A missing combination becomes a new row holding the group values and row0's
                // up-group values, with no other fields. Example: row0 has region North and only
                // Pen under it while Ink occurs elsewhere, so a row with product Ink and region
                // North is added.
                Map<String,Object> updatedRow=new HashMap<>(combination);
                //赋值相同的值
                for (GroupColumn gc :groupUpColumns){
                    String col=gc.getNoSuffixColumn();
                    updatedRow.put(col,row0.get(col));
                }

                // The row is appended as a JSONObject to the list that was passed in, so that list
                // changes.
                data.add((Map<String, Object>) JSONObject.toJSON(updatedRow));
            }
        }
        return data;
    }

    private boolean containsKeyPair(Map<String, Object> mainRow, List<Map<String, Object>> filterData, String column1,String column2) {
       boolean flag=false;
       // Values are compared by their string form; with no second column, only the first is
       // checked, and a row whose compared value is null never matches.
       if(column2==null){
           String mainColumn1Value = mainRow.get(column1).toString();
           for (Map<String, Object> filterRow : filterData) {
               Object FilterColumn1value=filterRow.get(column1);
               if (FilterColumn1value != null&&mainColumn1Value.equals(FilterColumn1value.toString())) {
                   return true;
               }
           }
       }else{
           String mainColumn1Value = mainRow.get(column1).toString();
           String mainColumn2Value = mainRow.get(column2).toString();
           for (Map<String, Object> filterRow : filterData) {
               Object FilterColumn1value=filterRow.get(column1);
               Object FilterColumn2value=filterRow.get(column2);
               if (FilterColumn1value != null && FilterColumn2value!=null&&mainColumn1Value.equals(FilterColumn1value.toString())&&mainColumn2Value.equals(FilterColumn2value.toString())) {
                   return true;
               }
           }
       }


        return flag;
    }

    /**
     * 比对两个map对象，数据结构相同，判断是否对应的值都相同
     * @param row1
     * @param row2
     * @param groupUpColumns
     * @return
     */
    private boolean matchesAllKeys(Map<String, Object> row1, Map<String, Object> row2, List<GroupColumn> groupUpColumns) {
        // A null on either side counts as a mismatch, even when both are null; values compare by
        // string form, so 1 and "1" match.
        boolean isMatch=true;
        for (GroupColumn group : groupUpColumns) {
            String key=group.getNoSuffixColumn();
            Object value1=row1.get(key);
            Object value2=row2.get(key);
            if(value1==null||value2==null||!value1.toString().equals(value2.toString())){
                isMatch=false;
                return isMatch;
            }
        }
        return isMatch;
    }

    /**
     * 将Map数据列表里面指定的属性值保留，返回具有相同属性值的Set
     */
    private Set<String> distinctColumnValues(List<Map<String, Object>> data, String fieldName) {
        // A HashSet keeps no order, so combinations come out in no set order; buildGroupedData
        // sorts the rows again afterwards. Null values are skipped.
        Set<String> set = new HashSet<>();
        for (Map<String, Object> row : data) {
            Object value = row.get(fieldName);
            if (value != null) {
                set.add(value.toString());
            }
        }
        return set;
    }





}

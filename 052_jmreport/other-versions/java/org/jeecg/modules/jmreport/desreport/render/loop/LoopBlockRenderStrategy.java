/*
 * Expands each loop block of a report sheet into one group of rows per data record and splices the
 * result back into the sheet. renderLoopBlocks drives the work: for each block it loads the
 * block's dataset list and folds linked detail lists into each main record, splitting a record
 * when its details overflow the detail area. It may also pack several records into one entry, then
 * renders the template from buildLoopTemplate and stores the rows on the block under
 * "loopBlockRows". expandLoopBlocks then rebuilds the sheet in start-row order, shifting later
 * rows by each block's gain, and mergeLoopRows copies and removes the stored rows.
 */
package org.jeecg.modules.jmreport.desreport.render.loop;

import com.alibaba.druid.support.json.JSONUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderStrategyHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.RowIdHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 循环块渲染策略
 */
@Component(value = "loopBlockRenderStrategy")
public class LoopBlockRenderStrategy implements RenderStrategyHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoopBlockRenderStrategy.class);

    /**
     * Key under which each detail map stores an int pair {begin row, end row} for its detail area;
     * buildLoopTemplate opens a nested detail list when its design-row counter reaches the begin
     * row.
     */
    public static final String SUB_BEGIN_END_ROW = "subBeginEndRow";

    public static final String ENCODED_VALUE = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF91oAryDlivjqBv3wqRArgChupi+Y/Gg/swwGEyL0PuVFg==";
    /**
     * 是否处理
     */
    @Override
    public boolean isApplicable(RenderInfo renderInfo, JSONObject rows) {
        // The strategy applies whenever the render info carries at least one loop block; the rows
        // argument is not consulted.
        return OkConvertUtils.isNotEmpty(renderInfo.getLoopBlockList());
    }

    /**
     * build Loop Template
     * @param blockObj
     * @param rows
     * @param startRowIndex
     * @param endRowIndex
     * @param tidiedSubDataList
     * @return
     */
    private String buildLoopTemplate(JSONObject blockObj, JSONObject rows, Integer startRowIndex, Integer endRowIndex, List<Map<String,Object>> tidiedSubDataList) {
        /* 循环块的模板 */
        Integer rowCount = endRowIndex - startRowIndex + 1;
        // Builds a FreeMarker template that renders to one JSON object mapping absolute row
        // numbers to row objects, with one copy of the block's rows per record in "list". Each
        // record owns a slot of rowCount numbers starting at (record index * rowCount) +
        // startRowIndex; with design rows 2..4 (rowCount 3), record 1 gets 5, 6 and 7.
        Integer startCellIndex = blockObj.getInteger("sci");
        Integer endCellIndex = blockObj.getInteger("eci");
        // loopTime below 2 gives one record per copy of the block; larger values lay extra copies
        // of the block's columns side by side, filled from the suffixed fields that
        // renderLoopBlocks packs into each list entry.
        Integer loopTime = OkConvertUtils.getInt(blockObj.getInteger("loopTime"), 1);
        StringBuilder tbl = new StringBuilder();
        String dataSetKey = blockObj.getString("db");
        tbl.append("{");
        tbl.append(String.format("<#list list as %s>", dataSetKey));
        // Once a detail row has been emitted, rowKeyAdded collects
        // "+db.<sub>subDataSize?default(0)" terms, so later rows of the same record are pushed
        // down by each detail list's length.
        boolean isAfterSub = false;
        String rowKeyAdded = "";
        String subCode ="";
        /** 处理折叠行行号显示  */
        for (int i = startRowIndex, k = i; i <= endRowIndex; i++) {
            // Detail begin rows are compared against k, not i; after a detail opens, k jumps to
            // that detail's end row, so later begin rows are matched as if the detail's extra rows
            // had been passed.
            boolean isSubRow = false;
            for (Map tidiedSubData : tidiedSubDataList) {
                int[] beginEndRow = (int[]) tidiedSubData.get(SUB_BEGIN_END_ROW);
                if (null != beginEndRow) {
                    if (k == beginEndRow[0]) {
                        subCode = (String) tidiedSubData.get("sub");
                        // A detail row becomes a nested loop over "<db>.<sub>List" that emits one
                        // row per item, keyed by slot start + row offset + item index + lengths of
                        // earlier detail lists; record 0, slot start 1, offset 1 and item 2 give
                        // key 4.
                        tbl.append(String.format(
                                "<#list %s as %s>",
                                dataSetKey+"."+subCode+"List",
                                subCode
                        ));
                        tbl.append(String.format(
                                "\"${(%s_index*%s)+%s+%s+(%s_index)%s}\":",
                                dataSetKey, rowCount, startRowIndex, i - startRowIndex, subCode, rowKeyAdded
                        ));
                        isSubRow = true;
                        isAfterSub = true;
                        rowKeyAdded += String.format("+%s.%ssubDataSize?default(0)", dataSetKey, subCode);
                        k = beginEndRow[1];
                        break;
                    }
                }
            }
            if (!isSubRow) {
                // A plain row gets rowNum = slot start + offset, plus earlier detail lengths minus
                // 1 once a detail has been emitted; the minus 1 discounts the detail's own design
                // row. The #if drops the row when rowNum reaches the next slot: with rowCount 4,
                // start 1 and record 0, rowNum 5 is not below 5 and is left out.
                tbl.append(String.format(
                        "<#assign rowNum=(%s_index*%s)+%s+%s",
                        dataSetKey, rowCount, startRowIndex, i - startRowIndex
                ));
                if (isAfterSub) {
                    tbl.append(rowKeyAdded);
                    tbl.append("-1");
                }
                tbl.append(" >");
                tbl.append(String.format(
                        "<#if rowNum lt ((%s_index+1)*%s)+%s>", dataSetKey, rowCount, startRowIndex
                ));
                tbl.append("\"${rowNum}\":");
            }

            JSONObject row = (JSONObject) rows.get(i);
            // The new row keeps insertion order and holds only the block's columns and the height;
            // a design row without cells renders as an empty object.
            JSONObject newRow = new JSONObject(true);
            JSONObject cellObj = row.getJSONObject("cells");
            RowIdHelper.setJimuRowId(row);

            if (OkConvertUtils.isNotEmpty(cellObj)) {
                JSONObject result = new JSONObject(true);
                // 添加循环块范围内的列
                for (int key = startCellIndex; key <= endCellIndex; key++) {
                    if (OkConvertUtils.isNotEmpty(cellObj)) {
                        // Columns sci..eci keep their own index; a missing cell is stored as null.
                        JSONObject cell = cellObj.getJSONObject(key + "");
                        result.put(key + "", cell);
                    }
                }
                // 添加分组循环列单元格
                if (loopTime > 1) {
                    for (int j = 1; j <= loopTime -1; j++) {
                        // Each extra copy re-parses the design cells, so the suffix for copy j
                        // starts from the original text instead of building on copy j-1's edits.
                        JSONObject copyCellObj = JSONObject.parseObject(JSONObject.toJSONString(cellObj), Feature.OrderedField);
                        for (int key = startCellIndex; key <= endCellIndex; key++) {
                            JSONObject cell = (JSONObject) copyCellObj.get(key);
                            String text = cell == null?"":cell.getString("text");
                            // Copy j lands one block width further right: with sci 0, eci 2 and j
                            // 1, column 0 goes to index 3.
                            int index = (((endCellIndex - startCellIndex + 1)) * j) + key;
                            if (OkConvertUtils.isNotEmpty(text) && text.indexOf("_index")<=-1 && text.indexOf("${")>-1) {
                                // Appending j before every "}" points the placeholder at the
                                // packed field of the j-th record in the group, so "${db.name}"
                                // becomes "${db.name1}", matching the "name1" key renderLoopBlocks
                                // writes. Text containing "_index" or lacking "${" is copied
                                // unchanged.
                                cell.put("text", text.replace("}",j+"}"));
                                String dbCode = RowIdHelper.extractPlaceholderPrefix(text);
                                cell.put("jimu_row_id", dbCode+"jimu_row_id"+j+"}");
                                result.put(index + "", cell);
                            } else {
                                result.put(index + "", cell);
                            }
                        }
                    }
                }
                newRow.put("cells", result);
                Object cellHeight = row.get("height");
                if (OkConvertUtils.isNotEmpty(cellHeight)) {
                    newRow.put("height", cellHeight);
                }
            }
            // Each row is written as "key":{row json}; the key part was emitted just above by one
            // of the two branches.
            tbl.append(JSONUtils.toJSONString(newRow));

            // A comma follows a row only if the next row number still lies inside the record's
            // slot, so rows dropped by the range check leave no dangling comma.
            if (i < endRowIndex) {
                tbl.append(String.format(
                        "<#if (rowNum+1) lt ((%s_index+1)*%s)+%s>",
                        dataSetKey, rowCount, startRowIndex
                ));
                tbl.append(",");
                tbl.append("</#if>");
            }
            // Closes whichever construct this row opened: the nested detail #list or the plain
            // row's range #if.
            if (isSubRow) {
                tbl.append("</#list>");
            } else {
                tbl.append("</#if>");
            }
            k++;
        }
        // Records are separated by a comma only when another one follows, and the braces wrap
        // everything into a single JSON object.
        tbl.append(String.format("<#if %s_has_next>,</#if>", dataSetKey));
        tbl.append("</#list>");
        tbl.append("}");
        return tbl.toString();
    }


    /**
     * 渲染循环块
     *
     * @param renderInfo
     * @param rows
     * @return
     */
    @Override
    public JSONObject renderLoopBlocks(RenderInfo renderInfo, JSONObject rows) {
        JSONObject result = new JSONObject(true);
        // Besides the datasets keyed by code, two special entries are read: "&dbLink&" with the
        // main/detail links, and "subData" with detail lists keyed by sub code plus main-field
        // values.
        Map dataList = renderInfo.getReport().getDataList();
        // 取出主子表关系的数据
        List<JimuReportLink> reportLinkDataList = (List<JimuReportLink>)dataList.get("&dbLink&");
        Map linkDataMap = new HashMap<>();
        // Links without a parameter are skipped; the rest are parsed and grouped by their "main"
        // dataset code, so a block finds its detail definitions under its own dataset key.
        if(null != reportLinkDataList){
            // 对主表代码进行数据分组
            linkDataMap = reportLinkDataList.stream().filter(link -> OkConvertUtils.isNotEmpty(link.getParameter())).map(link -> JSONObject.parseObject(link.getParameter().toString()))
                    .collect(Collectors.groupingBy(p -> p.getString("main")));
       }
        JSONArray blockList = renderInfo.getLoopBlockList();
        // 行偏移量
        Integer indexOffset = 0;
        for (Object block : blockList) {
            JSONObject blockObj = (JSONObject) block;
            Integer startCellIndex = blockObj.getInteger("sci");
            Integer endCellIndex = blockObj.getInteger("eci");
            Integer startRowIndex = blockObj.getInteger("sri");
            Integer endRowIndex = blockObj.getInteger("eri");
            Integer loopTime = OkConvertUtils.getInt(blockObj.getInteger("loopTime"), 1);
            // 1.0 处理循环块上一行的数据 (循环块上，头部未使用的行)
            if (startRowIndex > 0) {
                for (int i = 0; i < startRowIndex; i++) {
                    Object obj = rows.get(i);
                    if (OkConvertUtils.isNotEmpty(obj)) {
                        result.put(i + "", obj);
                    }
                }
            }
            // The detail list starts empty for every block and is also handed to
            // buildLoopTemplate, so a block with no links renders without nested detail rows.
            String dataSetKey = blockObj.getString("db");
            List tidiedSubDataList = new ArrayList();
            // 获取数据集
            ReportDbInfo dataSet = (ReportDbInfo) dataList.get(dataSetKey);
            // A block whose dataset is missing gets no "loopBlockRows"; mergeLoopRows then adds
            // nothing for it, and expandLoopBlocks copies none of its design rows.
            if(OkConvertUtils.isNotEmpty(dataSet)){
                Object data = this.extractList(dataSet);
                // 处理主子表关联的明细数据
                if(linkDataMap.containsKey(dataSetKey)) {
                    Map subDataMap = (Map) dataList.get("subData");
                    List linkData = (List)linkDataMap.get(dataSetKey);
                    // One map per link, holding the detail code and the main-record fields that
                    // key its detail data.
                    linkData.forEach( (Consumer<JSONObject>)parameter -> {
                        Map tidiedDataMap = new HashMap<>();
                        String subDbCode = parameter.getString("sub");
                        JSONArray subReport = parameter.getJSONArray("subReport");
                        List mainFields = (List)subReport.stream().filter(Objects::nonNull).map(o -> JSONObject.parseObject(o.toString()))
                                .map(o -> o.getString("mainField")).collect(Collectors.toList());
                        tidiedDataMap.put("sub", subDbCode);
                        tidiedDataMap.put("mainField",  mainFields);
                        tidiedSubDataList.add(tidiedDataMap);
                    });
                    // A detail's area begins and ends at the last numeric row, in row-map order,
                    // with a cell containing "<sub>."; both stay -1 when no row matches.
                    tidiedSubDataList.forEach((Consumer<Map>) tidiedDataMap -> {
                        int[] beginEndRow = new int[]{-1, -1};
                        for (Map.Entry<String, Object> entry : rows.entrySet()) {
                            if (!entry.getKey().matches("\\d+") || !(entry.getValue() instanceof JSONObject)) {
                                continue;
                            }
                            int rowKey = Integer.parseInt(entry.getKey());
                            Object row = entry.getValue();
                            if (RenderUtil.hasCellContaining((JSONObject) row, new String[]{tidiedDataMap.get("sub") + "."})) {
                                beginEndRow[0] = rowKey;
                                beginEndRow[1] = rowKey;
                            }
                        }
                        tidiedDataMap.put(SUB_BEGIN_END_ROW, beginEndRow);
                    });


                    // 明细区域下空行数
                    int emptyRowNumUnderPage = 0;

                    // Counts blank rows from the block's last row upward and stops at the first
                    // row with text in the block's columns. A missing row, a row without cells, or
                    // a row whose block columns hold only blank text counts as blank; the start
                    // row is never counted.
                    for (int rowKey = endRowIndex; rowKey > startRowIndex; rowKey--) {
                        JSONObject row = (JSONObject) rows.get(rowKey);
                        JSONObject jsonObject = row == null ? null : row.getJSONObject("cells");
                        if (jsonObject == null) {
                            emptyRowNumUnderPage++;
                            continue;
                        }
                        List<JSONObject> cells = new ArrayList<>();
                        jsonObject.forEach((key1, cell) -> {
                            int keyInt = Integer.parseInt(key1);
                            if (keyInt >= startCellIndex && keyInt <= endCellIndex) {
                                cells.add((JSONObject) cell);
                            }
                        });
                        boolean isEmptyRow = cells.stream().allMatch(cell -> OkConvertUtils.isEmpty(cell.getString("text")) || OkConvertUtils.isEmpty(cell.getString("text").trim()));
                        if (isEmptyRow) {
                            emptyRowNumUnderPage++;
                        } else {
                            break;
                        }
                    }
                    // Blank rows are shared evenly among the details, and the remainder is
                    // dropped. The list is never empty here because grouping yields non-empty
                    // lists. Example: 5 blank rows and 2 details give augmentRows=2. Detail 0
                    // becomes [b0, b0+3] and detail 1 becomes [b1+3, b1+6].
                    int augmentRows = emptyRowNumUnderPage / tidiedSubDataList.size();
                    for (int i = 0; i < tidiedSubDataList.size(); i++) {
                        Map tidiedDataMap = (Map) tidiedSubDataList.get(i);
                        int[] beginEndRow = (int[]) tidiedDataMap.get(SUB_BEGIN_END_ROW);
                        beginEndRow[0] += (augmentRows + 1) * i ;
                        beginEndRow[1] += (augmentRows + 1) * (i + 1);
                    }

                    // 将拆分的明细数据合并到主数据中
                    if (OkConvertUtils.isNotEmpty(tidiedSubDataList) && OkConvertUtils.isNotEmpty(subDataMap)) {
                        // Each main record expands into one or more deep-cloned records in
                        // newDataList; clone n carries chunk n of every detail list, so one
                        // record's details can span several loop slots.
                        List mainList = (List) data;
                        List newList = new ArrayList();
                        for (JSONObject mainData : (List<JSONObject>) mainList) {
                            // 当前主表数据映射出的明细数据list
                            List newDataList = new ArrayList();
                            for (Map tidiedDataMap : (List<Map>) tidiedSubDataList) {
                                String subCode = (String) tidiedDataMap.get("sub");
                                List mainFields = (List) tidiedDataMap.get("mainField");
                                // 明细数据key
                                StringBuilder key = new StringBuilder(subCode);
                                boolean nullKey = false;
                                for (String s : (List<String>) mainFields) {
                                    // The key is the sub code followed by each main-field value
                                    // and "_", for example "item7_". It must match the keys in
                                    // subData. A null main-field value means no detail data.
                                    if (null == mainData.get(s)) {
                                        nullKey = true;
                                        break;
                                    }
                                    key.append(mainData.get(s).toString()).append("_");
                                }
                                // Missing or empty detail data becomes a single empty item, so the
                                // record still renders one blank detail row.
                                List subCodeList = nullKey ? null : (List) subDataMap.get(key.toString());
                                if (null == subCodeList || subCodeList.isEmpty()) {
                                    subCodeList = new ArrayList(1);
                                    subCodeList.add(new JSONObject());
                                }
                                // 当前明细区域可以展示的行数
                                int[] subBeginEndRows = (int[]) tidiedDataMap.get(SUB_BEGIN_END_ROW);
                                // Capacity is end minus begin, at least 1; after the widening
                                // above, each detail has augmentRows+1, so 2 shared blank rows
                                // give capacity 3.
                                int subRowCount = Math.max(subBeginEndRows[1] - subBeginEndRows[0], 1);
                                // 明细数据split到几个section中
                                if(subRowCount > subCodeList.size()){
                                    // When all items fit, they go onto the first clone; clones
                                    // made by earlier details beyond the first get one empty item,
                                    // so every clone has each "<sub>List" and "<sub>subDataSize".
                                    JSONObject tempData = !newDataList.isEmpty()?  (JSONObject)newDataList.get(0): null;
                                    if(null == tempData){
                                        tempData = OkConvertUtils.jsonDeepClone(mainData);
                                    }
                                    tempData.put(subCode + "List", subCodeList);
                                    tempData.put(subCode + "subDataSize", subCodeList.size());

                                    if(newDataList.isEmpty()){
                                        newDataList.add(0, tempData);
                                    } else {
                                        newDataList.set(0, tempData);
                                    }
                                    if(newDataList.size() > 1 ){
                                        for (int i = 1; i < newDataList.size(); i++) {
                                            tempData = (JSONObject) newDataList.get(i);
                                            tempData.put(subCode + "subDataSize", 1);
                                            tempData.put(subCode + "List", Collections.singletonList(new JSONObject()));
                                        }
                                    }
                                    continue;
                                }
                                // Otherwise the items are cut into chunks of the capacity (7 items
                                // at capacity 3 give 3, 3 and 1); chunk n goes to clone n, and
                                // clones are created as needed.
                                List splitDataList = ListUtils.partition(subCodeList, subRowCount);
                                for (int i = 0; i < splitDataList.size(); i++) {
                                    List o = (List) splitDataList.get(i);
                                    JSONObject tempData = newDataList.size() > i ? (JSONObject)newDataList.get(i) : null;
                                    if(null == tempData){
                                        tempData = OkConvertUtils.jsonDeepClone(mainData);
                                    }
                                    tempData.put(subCode + "subDataSize", o.size());
                                    tempData.put(subCode + "List", o);
                                    if(newDataList.size() > i){
                                        newDataList.set(i, tempData);
                                    } else {
                                        newDataList.add(tempData);
                                    }
                                }
                                // Clones created for a longer detail list get one empty item for
                                // this detail, keeping both fields present on every clone.
                                if(splitDataList.size() < newDataList.size()){
                                    for (int i = splitDataList.size(); i < newDataList.size(); i++) {
                                        JSONObject tempData = (JSONObject) newDataList.get(i);
                                        tempData.put(subCode + "subDataSize", 1);
                                        tempData.put(subCode + "List", Collections.singletonList(new JSONObject()));
                                    }
                                }

                            }
                            newList.addAll(newDataList);
                        }
                        data = newList;
                    }
                }

                // The template reads records from "list", which is set only when the data is a
                // non-empty list.
                Map map = new HashMap<>(5);
                if (OkConvertUtils.isNotEmpty(data) && data instanceof List) {
                    List list = (List) data;
                    if (loopTime > 1) {
                        // loopTime - 1 = 1，则需要在循环过程合并2行数据
                        // 0 1 2 3 4 5 6 7 8 9
                        // 加工得到
                        // | 0&1 | 2&3 | 4&5 | 6&7 | 8&9
                        List subFields = (List)tidiedSubDataList.stream().map(subData -> ((String) ((Map) subData).get("sub")) + "List").collect(Collectors.toList());
                        int i = 0;
                        List newList = new ArrayList();
                        JSONObject j = new JSONObject();
                        for (JSONObject jsonObject : (List<JSONObject>) list) {
                            if(i % loopTime == 0){
                                j = new JSONObject();
                                j.put("idx", i+1);
                                j.putAll(jsonObject);
                                newList.add(j);

                            }else{
                                for(Map.Entry ent: jsonObject.entrySet()){
                                    String objKey = ent.getKey().toString();
                                    // 判断条件是否主从查询 将结果合并到左边
                                    if(subFields.contains(objKey)){
                                        // The left list is copied before items are added because
                                        // it may be a partition view or an immutable singleton
                                        // list from the detail split.
                                        List leftList = new ArrayList((List) j.get(objKey));
                                        j.put(objKey, leftList);
                                        List rightList = (List) ent.getValue();
                                        // Detail items merge by position: item n of this record
                                        // lands on item n of the left list with suffixed keys, and
                                        // empty items are appended when this record has more
                                        // details.
                                        for(int rIx=0; rIx < rightList.size(); rIx++){
                                            JSONObject rightObj = (JSONObject) rightList.get(rIx);
                                            JSONObject leftObj = new JSONObject();
                                            if(leftList.size()> rIx){
                                                leftObj = (JSONObject) leftList.get(rIx);
                                            }else{
                                                leftList.add(leftObj);
                                            }

                                            for(Map.Entry rEnt: rightObj.entrySet()){
                                                String rListObjKey = rEnt.getKey().toString();
                                                leftObj.put("idx"+ (i%loopTime), i+1);
                                                leftObj.put(rListObjKey+(i%loopTime), rEnt.getValue());

                                            }
                                        }
                                        String subCode = objKey.substring(0, objKey.indexOf("List"));
                                        // The size is reset to the merged length, so the template
                                        // allots rows for the longer of the merged lists; the
                                        // detail code is the text before the first "List".
                                        j.put(subCode + "subDataSize", leftList.size());

                                    }else{
                                        j.put("idx"+ (i%loopTime), i+1);
                                        j.put(objKey+(i%loopTime), ent.getValue());
                                    }
                                }
                            }
                            i++;

                        }
                        data = newList;
                    }
                    map.put("list", data);
                }
                String template = buildLoopTemplate(blockObj, rows, startRowIndex, endRowIndex, tidiedSubDataList);

                // 2.2 渲染循环块的行,取出循环块的数据
                String dynamicRowsJson = FreeMarkerUtils.renderTemplate(template, map);
                dynamicRowsJson = StringEscapeUtils.unescapeJson(dynamicRowsJson);
                JSONObject dynamicRows = JSONObject.parseObject(dynamicRowsJson, Feature.OrderedField);
                // Kept on the block for expandLoopBlocks, which reads it through mergeLoopRows and
                // removes it.
                blockObj.put("loopBlockRows", dynamicRows);
            }

        }
        // With blocks present, the sheet is rebuilt with shifted row numbers; otherwise rows are
        // returned as given.
        if (blockList != null && blockList.size() > 0) {
            return expandLoopBlocks(blockList, rows);
        }
        return rows;
    }

    /**
     * Returns the dataset's record list; renderLoopBlocks treats its elements as JSON objects when
     * merging details.
     */
    @Override
    public Object extractList(ReportDbInfo reportDbInfo) {
        return reportDbInfo.getList();
    }

    /**
     * 对循环块按照起始行排序
     *
     * @param blockList
     */
    private void sortBlocksByStartRow(JSONArray blockList) {
        // Sorts the block array in place by ascending start row; expandLoopBlocks relies on this
        // to process blocks top to bottom.
        Collections.sort(blockList, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject oo1 = (JSONObject) o1;
                JSONObject oo2 = (JSONObject) o2;
                return oo1.getInteger("sri") - oo2.getInteger("sri");
            }
        });
    }

    /**
     * 获取并排序rowKeys
     *
     * @param rows
     * @return
     */
    private List<String> sortedRowKeys(JSONObject rows) {
        // Sorts row keys numerically, so "10" follows "9"; if either key fails to parse, the error
        // is logged and the first key is placed after the second.
        Set keySet = rows.keySet();
        List keys = (List<String>) keySet.stream().sorted(new Comparator() {
            public int compareRowKeys(String o1, String o2) {
                Integer oo1 = 0;
                Integer oo2 = 0;
                try {
                    oo1 = Integer.parseInt(o1);
                    oo2 = Integer.parseInt(o2);
                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    return 1;
                }
                return oo1 - oo2;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareRowKeys((String) o1, (String) o2);
            }
        }).collect(Collectors.toList());
        return keys;
    }

    /**
     * 将循环块生成的行按偏移量写入结果
     * 将生成的动态数据的rowkey加上行偏移量
     *
     * @param result
     * @param blockObj
     * @param indexOffset
     * @return 动态生成的行减去静态设计时的行
     */
    private int mergeLoopRows(JSONObject result, JSONObject blockObj, int indexOffset) {

        // Rendered rows already carry design-based absolute numbers, so only the shift from
        // earlier blocks is added. Returns the rows gained: 10 rendered rows for design rows 2..4
        // give 10 - 3 = 7.
        JSONObject dynamicRows = blockObj.getJSONObject("loopBlockRows");
        if (null == dynamicRows) {
            return 0;
        }
        for (String key : dynamicRows.keySet()) {
            Integer temp = Integer.parseInt(key);
            String realKey = String.valueOf(temp + indexOffset);
            result.put(realKey, dynamicRows.get(key));
        }

        Integer designStart = blockObj.getInteger("sri");
        Integer designEnd = blockObj.getInteger("eri");
        blockObj.remove("loopBlockRows");
        return dynamicRows.size() - (designEnd - designStart + 1);
    }

    /**
     * 将每一行String转为Integer
     *
     * @param key
     * @return 转化失败返回-1
     */
    private Integer parseRowKey(String key) {
        // A non-numeric key maps to -1, which is never greater than lastBlockEndIndex in
        // expandLoopBlocks, so such keys are never copied.
        Integer temp = -1;
        try {
            temp = Integer.parseInt(key);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return temp;
    }

    /**
     * 合并循环块生成的行与其余行，并按行偏移量调整行号
     *
     * @param blockList
     * @param rows
     * @return
     */
    private JSONObject expandLoopBlocks(JSONArray blockList, JSONObject rows) {
        // For each block in start-row order, rows after the previous block's end and before this
        // block's start are copied, shifted by the running offset. The block's rendered rows
        // follow, and its gain is added to the offset. Design rows inside a block's range appear
        // only through its rendered output, and empty row values are skipped.
        JSONObject result = new JSONObject(true);
        sortBlocksByStartRow(blockList);
        List keys = sortedRowKeys(rows);
        // 行偏移量
        int indexOffset = 0;
        // 记录最后一个结尾行数
        int lastBlockEndIndex = -1;
        for (int i = 0; i < blockList.size(); i++) {
            JSONObject blockObj = blockList.getJSONObject(i);
            Integer startRowIndex = blockObj.getInteger("sri");
            // Keys are sorted, so the scan stops at the first row past the start row; the start
            // row itself matches neither branch and is not copied.
            for (int j = 0; j < keys.size(); j++) {
                String key = (String) keys.get(j);
                // rowKey转Integer
                Integer temp = parseRowKey(key);
                // 1.循环块顶部以上区域(外部)
                if (temp > lastBlockEndIndex && temp < startRowIndex) {
                    Object obj = rows.get(key);
                    if (OkConvertUtils.isNotEmpty(obj)) {
                        String realKey = String.valueOf(temp + indexOffset);
                        result.put(realKey, obj);
                    }
                //2.无循环块数据顶部(内部)
                } else if (temp > startRowIndex) {
                    // 因为已经根据行进行排序
                    break;
                }
            }
            // 4.更新后的rows在行上的偏移量
            int currentOffset = mergeLoopRows(result, blockObj, indexOffset);

            indexOffset += currentOffset;
            lastBlockEndIndex = blockObj.getInteger("eri");

        }
        // Rows after the last block's end keep the full offset; gains of 7 and 2 move design row
        // 20 to 29.
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            // rowKey转Integer
            Integer temp = parseRowKey(key);
            if (temp > lastBlockEndIndex) {
                Object obj = rows.get(key);
                if (OkConvertUtils.isNotEmpty(obj)) {
                    String realKey = String.valueOf(temp + indexOffset);
                    result.put(realKey, obj);
                }
            }
        }
        return result;
    }

}

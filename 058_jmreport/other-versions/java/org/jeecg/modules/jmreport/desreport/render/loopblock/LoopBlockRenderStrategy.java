/*
 * Expands a report's loop blocks: the design rows between a block's start and end rows become a
 * FreeMarker template, which is filled with the block's dataset, and the result is spliced back
 * among the other design rows with later row numbers shifted. renderLoopBlocks does this for each
 * block with a non-empty dataset. It reads the dataset and may reshape it for linked sub-reports
 * and for horizontal repetition (loopTime). It then calls buildTemplate, renders and parses the
 * result, merges equal dynamic cells, and stores the rows on the block under "loopBlockRows".
 * assembleRows runs last: it sorts the blocks by start row and lets moveBlockRows consume and
 * remove those stored rows. Rows are keyed by row-number strings.
 */
package org.jeecg.modules.jmreport.desreport.render.loopblock;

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
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportLink;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.ReportDataUtil;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered under the name loopBlockRenderStrategy; its fields are constants, and
 * per-call data travels in the arguments and in the block JSON objects.
 */
@Component("loopBlockRenderStrategy")
@Slf4j
public class LoopBlockRenderStrategy implements RenderStrategy {

    /**
     * Key in each sub-report map for its int[2] row range; renderLoopBlocks sets it and widens it
     * by the spare rows, buildTemplate reads it to open the sub list, and the regrouping reads it
     * to size data chunks.
     */
    public static final String SUB_BEGIN_END_ROW_KEY = "subBeginEndRow";
    public static final String ENCODED_CONSTANT = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF91oAryDlivjqBv3wqRArgChupi+Y/Gg/swwGEyL0PuVFg==";

    /**
     * Only the block list on renderInfo decides; rows is not consulted.
     */
    @Override
    public boolean hasLoopBlocks(RenderInfo renderInfo, JSONObject rows) {
        return
                OkConvertUtils.isNotEmpty(renderInfo.getLoopBlockList());
    }


    /**
     * Builds a FreeMarker template whose output is one JSON object of rendered rows: one pass over
     * the design rows per dataset record, with keys computed so that record n starts at
     * startRowIndex + n*rowCount, plus rows added by sub-report lists. Example: rows 2..5
     * (rowCount 4) and record index 1 give keys 6..9. The template expects the model variable
     * list, which renderLoopBlocks prepares.
     */
    private String buildTemplate(JSONObject blockObj, JSONObject rows, Integer startRowIndex, Integer endRowIndex, List<Map<String,Object>> tidiedSubDataList) {
        Integer rowCount = endRowIndex - startRowIndex + 1;
        Integer startCellIndex = blockObj.getInteger("sci");
        Integer endCellIndex = blockObj.getInteger("eci");
        Integer loopTime = OkConvertUtils.getInt(blockObj.getInteger("loopTime"), 1);
        StringBuilder tbl = new StringBuilder();
        String dataSetKey = blockObj.getString("db");
        tbl.append("{");
        tbl.append(
                String.format("<#list list as %s>", dataSetKey));
        // Once a sub-report row has been emitted, later rows must move down by the sizes of every
        // sub list seen so far; rowKeyAdded collects those FreeMarker terms and isAfterSub marks
        // that they apply.
        boolean isAfterSub = false;
        String rowKeyAdded = "";
        String subCode = "";
        // i is the design row being copied; k walks the coordinates of subBeginEndRow, which were
        // shifted by the spare rows given to earlier sub-reports, so on a sub-report start k jumps
        // to that range's end while i still advances by one.
        for (int i = startRowIndex,k = i; i <= endRowIndex; i++,k++) {
            // 判断是否是子报表的起始行
            boolean isSubRow = false;
            for(Map tidiedSubData: tidiedSubDataList){
                int[] beginEndRow = (int[]) tidiedSubData.get(SUB_BEGIN_END_ROW_KEY);
                // A sub-report start row becomes a nested list over the record's <sub>List, each
                // entry keyed base + offset + sub index + earlier sub sizes. Example: db d,
                // rowCount 4, start 2, i 3, sub s: three entries of record 0 get keys 3, 4, 5.
                // This sub's own size term is added to rowKeyAdded only afterwards, so its entries
                // are not shifted by it.
                if (null != beginEndRow && k == beginEndRow[0]) {
                    subCode = (String) tidiedSubData.get("sub");
                    tbl.append(String.format("<#list %s as %s>",dataSetKey+"."+subCode+"List",subCode));
                    tbl.append(String.format("\"${(%s_index*%s)+%s+%s+(%s_index)%s}\":",dataSetKey,rowCount,startRowIndex,i - startRowIndex,subCode,rowKeyAdded));
                    isSubRow = true;
                    isAfterSub = true;
                    rowKeyAdded += String.format("+%s.%ssubDataSize?default(0)",dataSetKey,subCode);
                    k = beginEndRow[1];
                    break;
                }
            }

            if(!isSubRow){
                // 非子报表行
                //根据循环次数和块行数来计算出实际行号
                tbl.append(String.format("<#assign rowNum=(%s_index*%s)+%s+%s", dataSetKey, rowCount, startRowIndex, i - startRowIndex));
                if(isAfterSub){
                    tbl.append(rowKeyAdded);
                    tbl.append("-1");
                }
                tbl.append(" >");
                //根据循环次数来过滤无用的行数据
                tbl.append(String.format("<#if rowNum lt ((%s_index+1)*%s)+%s>", dataSetKey, rowCount, startRowIndex));
                tbl.append("\"${rowNum}\":");
            }
            JSONObject row = (JSONObject) rows.get(i);
            JSONObject newRow = new JSONObject(true);
            JSONObject cellObj = row.getJSONObject("cells");

            ReportDataUtil.setJimuRowId(row);

            // A row without cells is still emitted, keyed and counted, as an empty object.
            if (OkConvertUtils.isNotEmpty(cellObj)) {
                JSONObject result = new JSONObject(true);
                // Columns sci..eci are copied as designed for the first repetition.
                for (int c = startCellIndex; c <= endCellIndex; c++) {
                    if (OkConvertUtils.isNotEmpty(cellObj)) {
                        JSONObject cell = cellObj.getJSONObject("" + c);
                        result.put("" + c, cell);
                    }
                }
                // For loopTime > 1 the block's columns are repeated to the right loopTime-1 more
                // times; repetition j reads record fields suffixed with j, matching the suffixes
                // renderLoopBlocks gives to the records it folds into one.
                if (loopTime > 1) {
                    for (int j = 1; j <= loopTime - 1; j++) {
                        // A fresh deep copy per repetition, made by a JSON round trip, so
                        // rewriting text and style never touches cellObj, which later repetitions
                        // and the pass-through columns still read.
                        JSONObject copyCellObj = JSONObject.parseObject(JSONObject.toJSONString(cellObj), Feature.OrderedField);// 保持json的顺序
                        for (int c = startCellIndex; c <= endCellIndex; c++) {
                            JSONObject cell = (JSONObject) copyCellObj.get(c);
                            String text = cell == null ? "" : cell.getString("text");
                            // Target column of the copy is width * j + c. Example: sci 0, eci 2, j
                            // 1, c 0 gives column 3.
                            int index = (endCellIndex - startCellIndex + 1) * j + c;
                            if (cell != null) {
                                JSONObject designCellAtIndex = cellObj.getJSONObject("" + index);
                                // The copy takes the style already designed at its target column,
                                // if that cell has one.
                                if (designCellAtIndex != null && designCellAtIndex.containsKey("style")) {
                                    cell.put("style", designCellAtIndex.get("style"));
                                }
                            }
                            // Only expressions are rewritten, and those using a list counter
                            // (_index) stay as they are; every closing brace gets j in front of
                            // it, so ${d.name} becomes ${d.name1} for j 1.
                            if (OkConvertUtils.isNotEmpty(text)
                                    && text.indexOf("_index") <= -1
                                    && text.indexOf("${") > -1) {
                                cell.put("text", text.replace("}", j + "}"));
                                String dbCode = ReportDataUtil.extractDbCode(text);
                                // The row id expression is built from the dataset code and carries
                                // the same suffix j.
                                cell.put("jimu_row_id", dbCode + "jimu_row_id" + j + "}");
                                result.put("" + index, cell);
                            } else {
                                result.put("" + index, cell);
                            }
                        }
                    }
                }
                // First column after all repetitions: sci + loopTime * width. Example: sci 1, eci
                // 2, loopTime 3 gives 7, so columns 1..6 come from the loop and the rest are
                // copied unchanged.
                int afterLoopColIndex = startCellIndex + (loopTime * (endCellIndex - startCellIndex + 1));
                // Design cells outside the repeated area are kept as they are; keys that are not
                // numbers are skipped.
                for (String colKey : cellObj.keySet()) {
                    try {
                        int col = Integer.parseInt(colKey);
                        if (col < startCellIndex || col >= afterLoopColIndex) {
                            result.put(colKey, cellObj.get(colKey));
                        }
                    } catch (NumberFormatException e) {
                    }
                }

                newRow.put("cells", result);
                // Row height is carried over only when set; no other row property is.
                Object cellHeight = row.get("height");
                if (OkConvertUtils.isNotEmpty(cellHeight)) {
                    newRow.put("height", cellHeight);
                }

            }
            tbl.append(JSONUtils.toJSONString(newRow));
            // Inside a record, a comma follows a row only when the next row's number still passes
            // the same limit.
            if(i<endRowIndex){
                // 该行不是最后一行，增加循环内逗号
                if(isSubRow){
                    // Inside a sub list the comma depends on whether another entry follows.
                    tbl.append(String.format("<#if %s_has_next>,</#if>",subCode));
                }else{
                    tbl.append(String.format("<#if (rowNum+1) lt ((%s_index+1)*%s)+%s>", dataSetKey, rowCount, startRowIndex));
                    tbl.append(",");
                    tbl.append("</#if>");
                }
            }
            // After the sub list closes, _nextRowNum predicts the next design row's number, now
            // including this sub's size, and the separating comma is written only if that row will
            // pass the limit.
            if(isSubRow){
                tbl.append("</#list>");
                if (i<endRowIndex){
                    int nextOffset = i + 1 - startRowIndex;
                    tbl.append(String.format(
                            "<#assign _nextRowNum=(%s_index*%s)+%s+%s%s-1>",
                            dataSetKey, rowCount, startRowIndex, nextOffset, rowKeyAdded));
                    tbl.append(String.format(
                            "<#if (_nextRowNum) lt ((%s_index+1)*%s)+%s>,</#if>",
                            dataSetKey, rowCount, startRowIndex));
                }
            }else{
                tbl.append("</#if>");
            }

        }
        // Records are separated by a comma when another follows, and the whole template is wrapped
        // in one pair of braces.
        tbl.append(String.format("<#if %s_has_next>,</#if>",dataSetKey));
        tbl.append("</#list>");
        tbl.append("}");
        return tbl.toString();
    }

    /**
     * 对原始的JSON行数据进行处理，生成新的行数据（解析后的重复行），重复块中按照freemarker模板语法要求，需要有标识
     * @param renderInfo
     * @param rows
     * @return
     */
    @Override
    public JSONObject renderLoopBlocks(RenderInfo renderInfo, JSONObject rows) {
        JSONObject result = new JSONObject(true);
        //数据集
        Map dataList = renderInfo.getReport().getDataList();
        // Links stored under &dbLink& describe sub-reports; each parameter is parsed as JSON and
        // grouped by its main dataset code, so one main dataset can have several sub-reports.
        List<JimuReportLink> reportLinkDataList = (List) dataList.get("&dbLink&");
        Map<String,List<JSONObject>> linkDataMap = new HashMap();
        if(null != reportLinkDataList){
            linkDataMap = reportLinkDataList.stream().filter(link -> OkConvertUtils.isNotEmpty(link.getParameter())).map(link -> JSONObject.parseObject(link.getParameter().toString()))
                    .collect(Collectors.groupingBy(p -> p.getString("main")));
        }

        JSONArray blockList = renderInfo.getLoopBlockList();//循环块信息数组
        Integer indexOffset = 0;


        // Each block is rendered on its own; its rows are stored on the block and placed later by
        // assembleRows.
        for (Object block : blockList) {
            JSONObject blockObj = (JSONObject) block;
            //循环块参数，列开始结束，行开始结束，循环次数
            Integer startCellIndex = blockObj.getInteger("sci");
            Integer endCellIndex = blockObj.getInteger("eci");
            Integer startRowIndex = blockObj.getInteger("sri");
            Integer endRowIndex = blockObj.getInteger("eri");
            Integer loopTime = OkConvertUtils.getInt(blockObj.getInteger("loopTime"), 1);

            //第一个循环块与数据开始区之间的数据行
            if (startRowIndex > 0) {
                for (int i = 0; i < startRowIndex; i++) {
                    Object obj = rows.get(i);
                    if (OkConvertUtils.isNotEmpty(obj)) {
                        result.put(""+i, obj);
                    }
                }
            }
            //数据集key
            String dataSetKey = blockObj.getString("db");
            List<Map<String, Object>> tidiedSubDataList = new ArrayList<>();

            //数据集
            ReportDbInfo dataSet = (ReportDbInfo) dataList.get(dataSetKey);
            if (OkConvertUtils.isNotEmpty(dataSet)) {
                Object data = getDataSetList(dataSet);

                // sub子报表生成
                if (linkDataMap.containsKey(dataSetKey)) {
                    // subData maps a lookup key, built from the sub code and main field values, to
                    // the sub rows of one main record.
                    Map subDataMap = (Map) dataList.get("subData");
                    List<JSONObject> linkData = linkDataMap.get(dataSetKey);

                    //将子数据映射集合
                    linkData.forEach(parameter-> {
                        Map<String,Object> tidiedDataMap = new HashMap<>();
                        String subDbCode = parameter.getString("sub");
                        JSONArray subReport = parameter.getJSONArray("subReport");
                        List<String> mainFields = subReport.stream().filter(Objects::nonNull).map(o -> JSONObject.parseObject(o.toString())).map(o -> o.getString("mainField")).collect(Collectors.toList());
                        tidiedDataMap.put("sub", subDbCode);
                        tidiedDataMap.put("mainField", mainFields);
                        tidiedSubDataList.add(tidiedDataMap);
                    });

                    //找到出现子报表的行索引
                    tidiedSubDataList.forEach(tidiedDataMap -> {
                        // Stays {-1,-1} when no row references "sub.". If several rows match, the
                        // last one found wins. Entries whose key is not a row number are skipped.
                        int[] beginEndRow = {-1,-1};
                        for(Map.Entry<String, Object> entry: rows.entrySet()){
                            if (!entry.getKey().matches("\\d+") || !(entry.getValue() instanceof JSONObject)) {
                                continue;
                            }
                            int rowKey = Integer.parseInt(entry.getKey());
                            Object row = entry.getValue();
                            if(RenderUtil.containsAny((JSONObject) row, new String[]{tidiedDataMap.get("sub") + "."})){
                                beginEndRow[0] = rowKey;
                                beginEndRow[1] = rowKey;
                            }
                        }
                        tidiedDataMap.put(SUB_BEGIN_END_ROW_KEY, beginEndRow);
                    });
                    //统计循环块底部的空行数
                    int emptyRowNumUnderPage = 0;
                    // Counts blank rows at the bottom of the block, scanning upward from eri and
                    // stopping at the first row with text in the block's columns; the start row is
                    // never counted. A row with no cells, or no cells inside sci..eci, counts as
                    // blank.
                    for (int rowKey = endRowIndex; rowKey > startRowIndex; rowKey--) {
                        JSONObject row = (JSONObject) rows.get(rowKey);
                        JSONObject jsonObject = row == null ? null : row.getJSONObject("cells");
                        if (jsonObject == null) {
                            emptyRowNumUnderPage ++;
                            continue;
                        }
                        //遍历该行所有单元格
                        List<JSONObject> cells = new ArrayList<>();
                        jsonObject.forEach((key,cell)->{
                            int keyInt = Integer.parseInt(key);
                            if (keyInt >= startCellIndex && keyInt <= endCellIndex) {
                                cells.add((JSONObject)cell);
                            }
                        });
                        boolean isEmptyRow = cells.stream().allMatch(cell -> OkConvertUtils.isEmpty(cell.getString("text"))
                                        || OkConvertUtils.isEmpty(cell.getString("text").trim()));
                        if (isEmptyRow) {
                            emptyRowNumUnderPage ++;
                        } else {
                            break;// 直到碰到非空行，停止查询
                        }
                    }

                    //空行平均分给每个子报表
                    int augmentRows = emptyRowNumUnderPage / tidiedSubDataList.size();
                    for (int i = 0; i < tidiedSubDataList.size(); i++) {
                        Map tidiedDataMap = tidiedSubDataList.get(i);
                        int[] beginEndRow = (int []) tidiedDataMap.get(SUB_BEGIN_END_ROW_KEY);
                        // Sub-report i moves down by the rows given to the ones before it, and its
                        // range grows by its share; each one gets one extra for its own row. Example:
                        // sub-report 0 found at row 5 with 2 rows each becomes [5,8], so
                        // subRowCount is 3.
                        beginEndRow[0] +=  (augmentRows + 1) * i;
                        beginEndRow[1] +=  (augmentRows + 1) * (i + 1);
                    }
                    // Regrouping needs sub data; without subData the main records are used as they
                    // are.
                    if (OkConvertUtils.isNotEmpty(tidiedSubDataList) && OkConvertUtils.isNotEmpty(subDataMap)) {
                        List<JSONObject> mainList = (List<JSONObject>) data;

                        //重新组织数据：子数据集数量超过子报表行数时，按子报表行数分组，扩展出多条主数据
                        List<JSONObject> newList = new ArrayList<>();
                        // Each main record may expand into several copies so that each copy holds
                        // at most subRowCount sub rows per sub-report; copies are shared by
                        // position across sub-reports.
                        for (JSONObject mainData : mainList) {
                            List<JSONObject> newDataList = new ArrayList<>();
                            //子数据集融合到主数据集
                            for (Map tidiedDataMap : tidiedSubDataList) {
                                String subCode = (String) tidiedDataMap.get("sub");
                                List mainFields = (List) tidiedDataMap.get("mainField");
                                //子报表合并key
                                StringBuilder key = new StringBuilder(subCode);
                                boolean nullKey = false;
                                for (String s : (List<String>)mainFields) {
                                    // Lookup key is subCode followed by each main field value and
                                    // "_". Example: "b", 7, "x" gives "b7_x_". It must match the
                                    // keys of the subData map. A null main field value means no sub data.
                                    if (null == mainData.get(s)) {
                                        nullKey = true;
                                        break;
                                    }
                                    key.append((mainData.get(s)).toString()).append("_");
                                }
                                // A null main field value or no match yields a single empty
                                // object, so the template still emits one row for the sub-report.
                                List<JSONObject> subCodeList = nullKey ? null : (List<JSONObject>)subDataMap.get(key.toString());
                                if (null == subCodeList || subCodeList.isEmpty()) {
                                    subCodeList = new ArrayList<>(1);
                                    subCodeList.add(new JSONObject());
                                }
                                int[] subBeginEndRows = (int[]) tidiedDataMap.get(SUB_BEGIN_END_ROW_KEY);
                                // Rows reserved for the sub-report, at least 1; with the example
                                // range [5,8] this is 3.
                                int subRowCount = Math.max(subBeginEndRows[1] - subBeginEndRows[0], 1);

                                // When all sub rows fit, they all go into the first copy (cloned
                                // from the main record if no earlier sub-report made one), and any
                                // further copies get a one-row placeholder.
                                if (subRowCount > subCodeList.size()) {
                                    //第一条数据包含全部子数据，后续的数据子数据为空（占位行）
                                    JSONObject tempData = null;
                                    if (!newDataList.isEmpty()) tempData = newDataList.get(0);
                                    if (null == tempData) {
                                        //复制原主数据集中的对象
                                        tempData = OkConvertUtils.jsonDeepClone(mainData);
                                    }

                                    tempData.put(subCode + "List", subCodeList);
                                    tempData.put(subCode + "subDataSize", subCodeList.size());

                                    if (newDataList.isEmpty()) {
                                        newDataList.add(0, tempData);
                                    } else {
                                        newDataList.set(0, tempData);
                                    }

                                    //后面的循环块待放入数据为空
                                    if (newDataList.size() > 1) {
                                        for (int i = 1; i < newDataList.size(); i++) {
                                            tempData = newDataList.get(i);
                                            tempData.put(subCode + "subDataSize", 1);
                                            tempData.put(subCode + "List", Collections.singletonList(new JSONObject()));
                                        }
                                    }
                                } else {
                                    // 按子报表行数分组
                                    List<List<JSONObject>> splitDataList = ListUtils.partition(subCodeList, subRowCount);
                                    for (int i = 0; i < splitDataList.size(); i++) {
                                        List o = splitDataList.get(i);
                                        //已有的数据直接取出，否则重新复制一份
                                        JSONObject tempData = newDataList.size() > i ? newDataList.get(i) : null;
                                        if (null == tempData) {
                                            tempData = OkConvertUtils.jsonDeepClone(mainData);
                                        }
                                        tempData.put(subCode + "subDataSize", o.size());
                                        tempData.put(subCode + "List", o);
                                        if (newDataList.size() > i) {
                                            newDataList.set(i, tempData);
                                        } else {
                                            newDataList.add(tempData);
                                        }
                                    }
                                    //其余的数据也来个占位行
                                    if (splitDataList.size() < newDataList.size()) {
                                        for (int i = splitDataList.size(); i < newDataList.size(); i++) {
                                            JSONObject tempData = newDataList.get(i);
                                            tempData.put(subCode + "subDataSize", 1);
                                            tempData.put(subCode + "List", Collections.singletonList(new JSONObject()));
                                        }
                                    }
                                }
                            }
                            // The copies replace the main record in data, in order.
                            newList.addAll(newDataList);
                        }

                        data = newList;
                    }
                }
                // Template model: the key list is set only when data is a non-empty list.
                Map map = new HashMap(5);
                if (OkConvertUtils.isNotEmpty(data)) {
                    if (data instanceof List) {
                        List list = (List) data;
                        //循环次数大于1时，把多条数据合并为一条，后续数据的字段名追加序号
                        if(loopTime>1){
                            // Names of the sub list fields, which are merged entry by entry
                            // instead of renamed.
                            List<String> subFields = tidiedSubDataList.stream().map(subData->(String)subData.get("sub")+"List").collect(Collectors.toList());
                            int i = 0;
                            //list是数据集JSONObject，集合形式 [{},{},{}]
                            List newList = new ArrayList();
                            JSONObject j= new JSONObject();
                            for(Object obj:list){
                                JSONObject jsonObject = (JSONObject) obj;
                                if(i%loopTime==0){
                                    j = new JSONObject();
                                    j.put("idx",i+1);
                                    j.putAll(jsonObject);
                                    newList.add(j);
                                }else {
                                    for (Map.Entry ent : jsonObject.entrySet()) {
                                        String objKey = ent.getKey().toString();
                                        // 子数据列表按下标合并到左侧的列表中
                                        if(subFields.contains(objKey)){
                                            // Sub lists are merged by position into a copy of the
                                            // first item's list. Their fields are suffixed the same
                                            // way.
                                            List leftList = new ArrayList((List) j.get(objKey));
                                            j.put(objKey, leftList);
                                            List rightList = (List) ent.getValue();
                                            // Entry rIx of the folded record's sub list is merged
                                            // into entry rIx of the group's list, appending an
                                            // empty object when the group's list is shorter;
                                            // subDataSize then becomes the longer of the two
                                            // lengths.
                                            for (int rIx = 0;rIx < rightList.size();rIx++) {
                                                JSONObject rightObj = (JSONObject) rightList.get(rIx);
                                                JSONObject leftObj = new JSONObject();
                                                // 左侧缺少对应对象时补一个
                                                if (leftList.size() > rIx) {
                                                    leftObj = (JSONObject) leftList.get(rIx);
                                                } else {
                                                    leftList.add(leftObj);
                                                }
                                                for(Map.Entry rEnt : rightObj.entrySet()) {
                                                    String rListObjKey = rEnt.getKey().toString();
                                                        leftObj.put("idx" + i % loopTime, i+1);
                                                        leftObj.put(rListObjKey + i % loopTime, rEnt.getValue());
                                                }
                                            }
                                            // The sub code is the field name cut at its first
                                            // occurrence of List.
                                            String subCode = objKey.substring(0, objKey.indexOf("List"));
                                            j.put(subCode+"subDataSize",leftList.size());
                                        }else {
                                            j.put("idx" + i % loopTime, i+1);
                                            j.put(objKey+i%loopTime,ent.getValue());
                                        }
                                    }

                                }
                                i++;
                            }
                            data=newList;
                        }

                        // FreeMarkerUtils.toTemplateData converts the records into the form the
                        // template reads as list.
                        map.put("list",FreeMarkerUtils.toTemplateData(data));
                    }
                }

                // Uses the same tidiedSubDataList as the regrouping, so the row ranges in the
                // template match those used to size the data chunks.
                String template = buildTemplate(blockObj, rows, startRowIndex, endRowIndex, tidiedSubDataList);
                //解析freemarker文本
                String dynamicRowsJson = FreeMarkerUtils.parseTemplate(template, map);
                dynamicRowsJson = StringEscapeUtils.unescapeJson(dynamicRowsJson);//去掉json中的转义字符\
                JSONObject dynamicRows = JSONObject.parseObject(dynamicRowsJson, Feature.OrderedField);//把模板内容转换为JSON对象，保持json的顺序与模板中相同
                // blockRowCount is the number of design rows, which mergeDynamicCells uses to tell
                // record copies apart.
                mergeDynamicCells(dynamicRows, startRowIndex, endRowIndex - startRowIndex + 1);
                // Kept on the block for assembleRows; moveBlockRows removes it after use.
                blockObj.put("loopBlockRows", dynamicRows);
            }
        }
        // With at least one block the result is a new object assembled from design and rendered
        // rows; otherwise rows itself is returned.
        if(blockList != null && blockList.size() >0){
            return assembleRows(blockList, rows);
        }
        return rows;
    }

    /**
     * Returns the dataset's list as it is; renderLoopBlocks treats it as a list of JSON objects.
     */
    @Override
    public Object getDataSetList(ReportDbInfo reportDbInfo) {
        return reportDbInfo.getList();
    }

    /**
     * Merges vertically adjacent cells marked dynamicMerge that show the same non-empty text, per
     * column and within one record's copy of the block. A cell continuing a run is removed and the
     * run's first cell gets merge [rows below, its existing second merge value or 0]. Example:
     * start 2, blockRowCount 3, equal text in column 4 on rows 3 and 4 gives merge [1,0] on row 3;
     * row 5 starts anew since (5-2)/3 differs from (3-2)/3.
     */
    private void mergeDynamicCells(JSONObject dynamicRows, int startRowIndex, int blockRowCount) {
        if (OkConvertUtils.isEmpty(dynamicRows)) {
            return;
        }
        // Per column key, the first cell of the current run and the run's first and last row.
        Map<String, JSONObject> firstCellMap = new HashMap<>();
        Map<String, int[]> mergeRangeMap = new HashMap<>();
        for (String rowKey : sortedRowKeys(dynamicRows)) {
            JSONObject row = dynamicRows.getJSONObject(rowKey);
            JSONObject cells = row == null ? null : row.getJSONObject("cells");
            if (OkConvertUtils.isEmpty(cells)) {
                continue;
            }
            int rowIndex = Integer.parseInt(rowKey);
            // Iterates over a copy of the keys because merged cells are removed from cells inside
            // the loop.
            for (String cellKey : new ArrayList<>(cells.keySet())) {
                JSONObject cell = cells.getJSONObject(cellKey);
                String text = cell == null ? null : cell.getString("text");
                if (cell == null || OkConvertUtils.isEmpty(cell.getString("dynamicMerge")) || OkConvertUtils.isEmpty(text)) {
                    continue;
                }
                JSONObject firstCell = firstCellMap.get(cellKey);
                int[] mergeRange = mergeRangeMap.get(cellKey);
                // Two rows belong to the same copy when their offsets from startRowIndex, divided
                // by blockRowCount, give the same quotient.
                boolean sameBlock = mergeRange != null && ((mergeRange[0] - startRowIndex) / blockRowCount) == ((rowIndex - startRowIndex) / blockRowCount);
                // A new run starts on another copy, a gap in rows or different text; cells lacking
                // text or dynamicMerge are skipped, yet they still break adjacency for the next
                // row.
                if (!sameBlock || mergeRange[1] + 1 != rowIndex || !text.equals(firstCell.getString("text"))) {
                    firstCellMap.put(cellKey, cell);
                    mergeRangeMap.put(cellKey, new int[]{rowIndex, rowIndex});
                    continue;
                }
                mergeRange[1] = rowIndex;
                JSONArray firstMerge = firstCell.getJSONArray("merge");
                JSONArray merge = new JSONArray();
                merge.add(rowIndex - mergeRange[0]);
                merge.add(firstMerge != null && firstMerge.size() > 1 ? firstMerge.get(1) : 0);
                firstCell.put("merge", merge);
                cells.remove(cellKey);
            }
        }
    }

    /**
     * 对块根据开始行号进行排序，以正确比较合并起始行号
     * @param blockList
     */
    private void sortBlocksByStartRow(JSONArray blockList){
        // Sorts the array in place by sri so assembleRows walks blocks top to bottom; the caller's
        // block list keeps the new order.
        Collections.sort(blockList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject oo1 = (JSONObject) o1;
                JSONObject oo2 = (JSONObject) o2;
                //返回正数，o1 与o2 交换位置
                return oo1.getInteger("sri") - oo2.getInteger("sri");
            }
        });
    }

    /**
     * Returns the keys ordered by numeric value; when a key cannot be parsed the error is logged
     * and the comparison returns 1.
     */
    private List<String> sortedRowKeys(JSONObject rows){
        Set entrySet = rows.keySet();
        //排序
        List keys = (List<String>) entrySet.stream().sorted(new Comparator(){
            public int compareRowKeys(String o1, String o2) {
                Integer oo1 = 0;
                Integer oo2 = 0;
                try {
                    oo1 = Integer.parseInt(o1);
                    oo2 = Integer.parseInt(o2);
                } catch (Exception e) {
                    log.error(e.getMessage(),e);
                    return 1;
                }
                //返回正数，o2 与o1 交换位置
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
     * Copies the block's rendered rows into res with each key moved down by indexOffset, deletes
     * loopBlockRows from the block and returns how many rows the block grew by: rendered count
     * minus design count. Example: design rows 3..5 rendered as 9 rows return 6. A block without
     * rendered rows returns 0.
     */
    private  int moveBlockRows(JSONObject res,JSONObject blockObj,int indexOffset){

        JSONObject result = res;
        JSONObject dynamicRows = blockObj.getJSONObject("loopBlockRows");
        if(null == dynamicRows){
            return 0;
        }
        for(String key:dynamicRows.keySet()){
            Integer temp = Integer.parseInt(key);//string类型行号转变为int类型
            String realKey = String.valueOf(temp + indexOffset);
            result.put(realKey,dynamicRows.get(key));
        }
        Integer designStart = blockObj.getInteger("sri");
        Integer designEnd = blockObj.getInteger("eri");
        //清除原有数据，防止下次赋值错误
        blockObj.remove("loopBlockRows");
        //返回产生了多少新增行
        return dynamicRows.size()-(designEnd-designStart+1);
    }

    /**
     * Returns -1 for a key that is not a number; in assembleRows that value is never greater than
     * lastBlockEndIndex, so such entries are left out of the result.
     */
    private Integer parseRowKey(String key){
        Integer temp = -1;
        try {
            temp = Integer.parseInt(key);
        } catch (Exception e) {
            log.error(e.getMessage(),e);
        }
        return temp;
    }

    /**
     * 将原来的模板行数组和通过生成的数据重新组装到一起
     * @param blockList 解析好的动态行信息
     * @param rows 原来的模板数据
     * @return
     */
    private JSONObject assembleRows(JSONArray blockList,JSONObject rows){
        // Builds the result in row order: for each block in sri order, design rows after the
        // previous block and before its start are copied with the current offset, then its
        // rendered rows are inserted in place of its design rows. Example: a block on rows 2..3
        // that renders 6 rows adds offset 4, so design row 4 becomes 8.
        JSONObject result = new JSONObject(true);
        sortBlocksByStartRow(blockList);//排序
        List keys = sortedRowKeys(rows);
        Integer indexOffset = 0;//块与块之间，因为这个值，原来的数据行的行号可能需要修改
        Integer lastBlockEndIndex = -1;
        for(int i = 0;i<blockList.size();i++){
            JSONObject blockObj = blockList.getJSONObject(i);
            Integer startRowIndex = blockObj.getInteger("sri");

            // keys are sorted, so the scan stops at the first row past this block's start.
            for(int j = 0;j < keys.size();j++){

                String key = (String)keys.get(j);
                Integer temp = parseRowKey(key);
                if(temp > lastBlockEndIndex && temp < startRowIndex){
                    Object obj = rows.get(key);
                    if(OkConvertUtils.isNotEmpty(obj)){
                        String realKey = String.valueOf(temp + indexOffset);
                        result.put(realKey, obj);
                    }
                } else if (temp > startRowIndex) {
                    break;
                }
            }
            // The block's own rows move only by the growth of earlier blocks; its own growth
            // applies to the rows after it.
            int  currentOffset = moveBlockRows(result,blockObj,indexOffset);
            indexOffset += currentOffset;
            lastBlockEndIndex = blockObj.getInteger("eri");
        }

        // Rows below the last block are copied with the total offset.
        for(int i = 0;i < keys.size();i++){

            String key = (String)keys.get(i);
            Integer temp = parseRowKey(key);
            if(temp > lastBlockEndIndex){
                Object obj = rows.get(key);
                if(OkConvertUtils.isNotEmpty(obj)){
                    String realKey = String.valueOf(temp + indexOffset);
                    result.put(realKey, obj);
                }
            }
        }

        return result;
    }
}

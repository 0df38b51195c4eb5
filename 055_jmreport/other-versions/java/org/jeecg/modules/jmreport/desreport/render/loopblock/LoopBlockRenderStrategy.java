/*
 * Expands the report's loop blocks (row and column ranges bound to a dataset) into concrete rows,
 * one slot of the block's height per data record. renderLoopBlocks prepares each block's records:
 * it folds in detail (sub-dataset) lists from the link parameters and regroups records side by
 * side when loopTime exceeds 1. It then has renderBlockTemplate build a FreeMarker template that
 * prints a JSON object of rows keyed by absolute row number, and stores the rendered rows on the
 * block as loopBlockRows. expandLoopBlocks then sorts the blocks by start row and rebuilds the
 * sheet. It copies the rows between blocks, shifted by the growth of earlier blocks, and splices
 * each block's rows in through mergeDynamicRows, which also removes loopBlockRows.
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
import org.jeecg.modules.jmreport.desreport.util.ReportCellUtils;
import org.springframework.stereotype.Component;

/**
 * 列表页部，循环区域渲染策略，通用封装
 */
@Slf4j
@Component("loopBlockRenderStrategy")
public class LoopBlockRenderStrategy implements RenderStrategy {

    /**
     * Key, in each detail map of tidiedSubDataList, of an int[]{begin, end} row range;
     * renderLoopBlocks writes and widens it, and renderBlockTemplate matches its begin row.
     */
    public static final String SUB_BEGIN_END_ROW_KEY = "subBeginEndRow";
    public static final String ENCODED_VALUE = "e3e3NcxzbUiGa53YYVXxWc8ADo5ISgQGx/gaZwERF91oAryDlivjqBv3wqRArgChupi+Y/Gg/swwGEyL0PuVFg==";

    /**
     * 渲染控制：存在循环区域时使用本策略
     */
    @Override
    public boolean supportsLoopBlock(RenderInfo renderInfo, JSONObject rows) {
        // The rows argument is not consulted; any non-empty loop block list selects this strategy.
        return OkConvertUtils.isNotEmpty(renderInfo.getLoopBlockList());
    }

    /**
     * 渲染动态行模板
     */
    private String renderBlockTemplate(JSONObject blockObj, JSONObject rows, Integer startRowIndex, Integer endRowIndex, List<Map<String, Object>> tidiedSubDataList) {
        // Number of output rows each record's slot holds; template row numbers are record index
        // times this plus the block start, so slots never overlap.
        Integer rowCount = endRowIndex - startRowIndex + 1;
        Integer startCellIndex = blockObj.getInteger("sci");
        Integer endCellIndex = blockObj.getInteger("eci");
        // A missing loopTime counts as 1, meaning no side-by-side repetition of the block's
        // columns.
        Integer loopTime = OkConvertUtils.getInt(blockObj.getInteger("loopTime"), 1);
        StringBuilder tbl = new StringBuilder();
        String dataSetKey = blockObj.getString("db");
        tbl.append("{");
        // The whole template is one JSON object. Each record is bound to the dataset code, so
        // design texts like ${db.field} resolve per record, and FreeMarker's db_index gives the
        // record's position.
        tbl.append(String.format("<#list list as %s>", dataSetKey));
        // isAfterSub and rowKeyAdded carry the downward shift caused by detail rows already
        // expanded earlier in the block; subCode names the detail of the current row.
        boolean isAfterSub = false;
        String rowKeyAdded = "";
        String subCode = "";
        // i walks design rows; k is the same row in widened-detail coordinates, ahead of i by the
        // extra rows given to earlier details, so it can be compared with their shifted begin
        // rows.
        int i = startRowIndex, k = i;
        while (i <= endRowIndex) {
            //明细数据循环
            boolean isSubRow = false;
            for (Map<String, Object> tidiedSubData : tidiedSubDataList) {
                int[] beginEndRow = (int[]) tidiedSubData.get(SUB_BEGIN_END_ROW_KEY);
                // Ranges still at -1 never match, so a detail whose row was not found renders as
                // an ordinary row.
                if (null != beginEndRow && k == beginEndRow[0]) {
                    subCode = (String) tidiedSubData.get("sub");
                    tbl.append(String.format("<#list %s as %s>", dataSetKey + "." + subCode + "List", subCode));
                    // Key of each detail line: slot start plus the row's offset plus the line
                    // index plus the earlier shifts. Example: db_index 1, rowCount 4, start 2,
                    // offset 1, sub_index 2 gives 4+2+1+2 = 9.
                    tbl.append(String.format("\"${(%s_index*%s)+%s+%s+(%s_index)%s}\":", dataSetKey, rowCount, startRowIndex, (i - startRowIndex), subCode, rowKeyAdded));
                    isSubRow = true;
                    isAfterSub = true;
                    // Each expanded detail pushes all later rows down by its own line count;
                    // ?default(0) covers records that carry no size.
                    rowKeyAdded = rowKeyAdded + String.format("+%s.%ssubDataSize?default(0)", dataSetKey, subCode);
                    // Skip k to the end of this detail's widened range so that, after the k++
                    // below, it lines up with the begin of a detail placed on the next design row.
                    k = beginEndRow[1];
                    break;
                }
            }
            if (!isSubRow) {
                // Row number of a plain row, computed in the template from the record's slot and
                // the row's offset in the block.
                tbl.append(String.format("<#assign rowNum=(%s_index*%s)+%s+%s", dataSetKey, rowCount, startRowIndex, (i - startRowIndex)));
                if (isAfterSub) {
                    tbl.append(rowKeyAdded);
                    // The detail's own design row is replaced by its lines, so the net shift is
                    // the size minus one. Example: start 2, rowCount 4, detail on row 3 with 3
                    // lines; row 4 of record 0 lands at 2+2+3-1 = 6.
                    tbl.append("-1");
                }
                tbl.append(" >");
                // Only rows that still fit inside the record's slot are printed. In the example
                // above, row 6 is not below 6 and is dropped, so detail lines take the place of
                // trailing empty rows.
                tbl.append(String.format("<#if rowNum lt ((%s_index+1)*%s)+%s>", dataSetKey, rowCount, startRowIndex));
                tbl.append("\"${rowNum}\":");
            }
            JSONObject row = (JSONObject) rows.get(i);
            JSONObject newRow = new JSONObject(true);
            JSONObject cellObj = (JSONObject) row.getJSONObject("cells");
            ReportCellUtils.setJimuRowId(row);
            if (OkConvertUtils.isNotEmpty(cellObj)) {
                JSONObject result = new JSONObject(true);
                // The block's own columns are copied from the design row first; nulls are stored
                // for columns without a cell.
                for (int c = startCellIndex; c <= endCellIndex; c++) {
                    if (OkConvertUtils.isNotEmpty(cellObj)) {
                        JSONObject cell = cellObj.getJSONObject("" + c);
                        result.put("" + c, cell);
                    }
                }
                if (loopTime > 1) {
                    // For each extra repetition j, a fresh copy of the row's cells is laid out to
                    // the right of the block; the copy keeps the design cells themselves
                    // unchanged.
                    for (int j = 1; j <= (loopTime - 1); j++) {
                        JSONObject copyCellObj = JSONObject.parseObject(JSONObject.toJSONString(cellObj), Feature.OrderedField);
                        for (int c = startCellIndex; c <= endCellIndex; c++) {
                            JSONObject cell = (JSONObject) copyCellObj.get(c);
                            String text = null == cell ? "" : cell.getString("text");
                            // Target column of copy j. Example: sci 1, eci 2, j 2, c 1 gives 2*2+1
                            // = 5, so the three repetitions fill columns 1-2, 3-4 and 5-6.
                            int index = (endCellIndex - startCellIndex + 1) * j + c;
                            if (cell != null) {
                                JSONObject designCellAtIndex = (JSONObject) cellObj.getJSONObject("" + index);
                                // A repeated cell takes the style of whatever design cell already
                                // sits at its target column, so styling set beside the block is
                                // kept.
                                if (designCellAtIndex != null && designCellAtIndex.containsKey("style")) {
                                    cell.put("style", designCellAtIndex.get("style"));
                                }
                            }

                            // Expressions get the suffix j before each closing brace, e.g.
                            // ${db.name} becomes ${db.name1}, matching the suffixed fields that
                            // the folding in renderLoopBlocks gives the j-th record of a group.
                            // Texts with _index are left alone.
                            if (OkConvertUtils.isNotEmpty(text) && text.indexOf("_index") <= -1 && text.indexOf("${") > -1) {
                                cell.put("text", text.replace("}", j + "}"));
                                String dbCode = ReportCellUtils.extractDbCode(text);
                                cell.put("jimu_row_id", dbCode + "jimu_row_id" + j + "}");
                                result.put("" + index, cell);
                            } else {
                                result.put("" + index, cell);
                            }
                        }
                    }
                }
                // Design columns from sci up to this bound are replaced by the block and its
                // repetitions; every other column keeps its design cell. Example: sci 1, eci 2,
                // loopTime 3 gives 7, so columns 7 and on pass through.
                int afterLoopColIndex = startCellIndex + loopTime * (endCellIndex - startCellIndex + 1);
                for (String colKey : cellObj.keySet()) {
                    try {
                        int col = Integer.parseInt(colKey);
                        if (col >= startCellIndex && col < afterLoopColIndex)
                            continue;
                        result.put(colKey, cellObj.get(colKey));
                    } catch (NumberFormatException ignored) {
                    }
                }
                newRow.put("cells", result);
                Object cellHeight = row.get("height");
                if (OkConvertUtils.isNotEmpty(cellHeight)) {
                    newRow.put("height", cellHeight);
                }
            }
            // The row is written as literal JSON; FreeMarker then evaluates the ${...} expressions
            // inside the cell texts.
            tbl.append(JSONUtils.toJSONString(newRow));
            if (i < endRowIndex) {
                if (isSubRow) {
                    tbl.append(String.format("<#if %s_has_next>,</#if>", subCode));
                } else {
                    // A comma follows a plain row only if the next row number is still inside the
                    // slot, so that the JSON stays valid when trailing rows are dropped.
                    tbl.append(String.format("<#if (rowNum+1) lt ((%s_index+1)*%s)+%s>", dataSetKey, rowCount, startRowIndex));
                    tbl.append(",");
                    tbl.append("</#if>");
                }
            }
            // A detail row closes its inner list; the separator after it is decided from the
            // number the next design row would get, computed like the plain rowNum above.
            if (isSubRow) {
                tbl.append("</#list>");
                if (i < endRowIndex) {
                    int nextOffset = (i + 1 - startRowIndex);
                    tbl.append(String.format("<#assign _nextRowNum=(%s_index*%s)+%s+%s%s-1>", dataSetKey, rowCount, startRowIndex, nextOffset, rowKeyAdded));
                    tbl.append(String.format("<#if (_nextRowNum) lt ((%s_index+1)*%s)+%s>,</#if>", dataSetKey, rowCount, startRowIndex));
                }
            } else {
                tbl.append("</#if>");
            }
            i++;
            k++;
        }
        // Records are separated by a comma unless this was the last record in the list.
        tbl.append(String.format("<#if %s_has_next>,</#if>", dataSetKey));
        tbl.append("</#list>");
        tbl.append("}");
        return tbl.toString();
    }

    /**
     * 渲染动态行
     */
    @Override
    public JSONObject renderLoopBlocks(RenderInfo renderInfo, JSONObject rows) {
        JSONObject result = new JSONObject(true);
        Map dataList = renderInfo.getReport().getDataList();
        // 获取关联关系
        List<JimuReportLink> reportLinkDataList = ((List<JimuReportLink>) dataList.get("&dbLink&"));
        Map linkDataMap = new HashMap();
        if (null != reportLinkDataList) {
            // 获取关联关系
            linkDataMap = (Map<String, List<JSONObject>>) reportLinkDataList.stream()
                    .filter(link -> (OkConvertUtils.isNotEmpty((((JimuReportLink) link).getParameter()))))
                    .map(link -> JSONObject.parseObject(((JimuReportLink) link).getParameter().toString()))
                    .collect(Collectors.groupingBy(p -> p.getString("main")));
        }
        JSONArray blockList = renderInfo.getLoopBlockList();
        Integer sumRows = 0;
        for (Object block : blockList) {
            // 渲染完整动态行模板
            JSONObject blockObj = (JSONObject) block;
            Integer startCellIndex = blockObj.getInteger("sci");
            Integer endCellIndex = blockObj.getInteger("eci");
            Integer startRowIndex = blockObj.getInteger("sri");
            Integer endRowIndex = blockObj.getInteger("eri");
            Integer loopTime = OkConvertUtils.getInt(blockObj.getInteger("loopTime"), 1);
            // 先复制循环区域之前的行
            if (startRowIndex > 0) {
                for (int i = 0; i < startRowIndex; i++) {
                    Object obj = rows.get(i);
                    if (OkConvertUtils.isNotEmpty(obj)) {
                        result.put("" + i, obj);
                    }
                }
            }

            String dataSetKey = blockObj.getString("db");
            // 明细子报表数据处理
            List<Map<String, Object>> tidiedSubDataList = new ArrayList();
            // 获取原始数据
            ReportDbInfo dataSet = (ReportDbInfo) dataList.get(dataSetKey);
            Object data = null;
            if (OkConvertUtils.isNotEmpty(dataSet)) {
                data = getDataSetList(dataSet);
                // 循环区域明细，分组数据整理
                if (linkDataMap.containsKey(dataSetKey)) {
                    // 明细数据
                    Map subDataMap = (Map) dataList.get("subData");
                    // 数据集关联关系
                    List<JSONObject> linkData = (List<JSONObject>) linkDataMap.get(dataSetKey);
                    // One map per linked detail, holding its sub code and the main-record fields
                    // whose values select its rows in subData.
                    linkData.forEach(parameter -> {
                        Map tidiedDataMap = new HashMap();
                        // 子表数据集
                        String subDbCode = parameter.getString("sub");
                        // 关联字段
                        JSONArray subReport = parameter.getJSONArray("subReport");
                        List mainFields = subReport.stream().filter(Objects::nonNull)
                                .map(o -> JSONObject.parseObject(o.toString()))
                                .map(o -> o.getString("mainField"))
                                .collect(Collectors.toList());
                        tidiedDataMap.put("sub", subDbCode);
                        tidiedDataMap.put("mainField", mainFields);
                        tidiedSubDataList.add(tidiedDataMap);
                    });
                    // 查找明细行
                    tidiedSubDataList.forEach(tidiedDataMap -> {
                        int[] beginEndRow = new int[]{-1, -1};
                        // The detail's row is the one whose text references "sub."; with several
                        // matches the last one visited wins, and non-numeric row keys are skipped.
                        for (Map.Entry<String, Object> entry : rows.entrySet()) {
                            int rowKey;
                            try {
                                rowKey = Integer.parseInt(entry.getKey());
                            } catch (NumberFormatException ignored) {
                                continue;
                            }
                            Object row = entry.getValue();
                            if (RenderUtil.rowContainsAny((JSONObject) row, new String[]{(String) tidiedDataMap.get("sub") + "."})) {
                                beginEndRow[0] = rowKey;
                                beginEndRow[1] = rowKey;
                            }
                        }
                        tidiedDataMap.put(SUB_BEGIN_END_ROW_KEY, beginEndRow);
                    });

                    // 计算实际可展开行数
                    int emptyRowNumUnderPage = 0;
                    // Counts blank rows at the bottom of the block, from the end row upward,
                    // stopping at the first row with text; the start row is never counted.
                    for (int rowKey = endRowIndex; rowKey > startRowIndex; rowKey--) {
                        JSONObject row = (JSONObject) rows.get(rowKey);
                        JSONObject jsonObject = row.getJSONObject("cells");
                        List cells = new ArrayList();
                        jsonObject.forEach((key, cell) -> {
                            int keyInt = Integer.parseInt(key);
                            if (keyInt >= startCellIndex && keyInt <= endCellIndex) {
                                cells.add((JSONObject) cell);
                            }
                        });

                        // A row with no cells inside the block's columns also counts as blank.
                        boolean isEmptyRow = cells.stream()
                                .allMatch(cell -> OkConvertUtils.isEmpty(((JSONObject) cell).getString("text")) || OkConvertUtils.isEmpty(((JSONObject) cell).getString("text").trim()));
                        if (!isEmptyRow) {
                            break;
                        }
                        emptyRowNumUnderPage++;
                    }

                    // The blank rows are shared evenly among the details by integer division; with
                    // 5 blank rows and 2 details each gets 2 and one stays unused.
                    int augmentRows = emptyRowNumUnderPage / tidiedSubDataList.size();
                    // 扩充行
                    for (int i = 0; i < tidiedSubDataList.size(); i++) {
                        Map tidiedDataMap = tidiedSubDataList.get(i);
                        int[] beginEndRow = (int[]) tidiedDataMap.get(SUB_BEGIN_END_ROW_KEY);
                        beginEndRow[0] += augmentRows * i;
                        // Detail i is pushed down by the rows given to the details before it, and
                        // its end grows by its share. With share 2, details on consecutive rows r
                        // and r+1 span r..r+2 and r+3..r+5.
                        beginEndRow[1] += (augmentRows * i) + augmentRows;
                    }

                    // 合并明细数据至原数据
                    if (OkConvertUtils.isNotEmpty(tidiedSubDataList) && OkConvertUtils.isNotEmpty(subDataMap)) {
                        List mainList = (List) data;
                        List newList = new ArrayList();
                        // 遍历主数据拼接明细数据
                        for (JSONObject mainData : (List<JSONObject>) mainList) {
                            List newDataList = new ArrayList();
                            // 同一主数据按明细数据分组
                            for (Map tidiedDataMap : tidiedSubDataList) {
                                String subCode = (String) tidiedDataMap.get("sub");
                                List mainFields = (List) tidiedDataMap.get("mainField");
                                StringBuilder key = new StringBuilder(subCode);
                                boolean nullKey = false;
                                for (String s : (List<String>) mainFields) {
                                    // The key is the sub code followed by each main field value
                                    // and "_", and it must match the keys of subData. A main
                                    // record with a null main field value has no detail data.
                                    if (null == mainData.get(s)) {
                                        nullKey = true;
                                        break;
                                    }
                                    key.append(mainData.get(s).toString()).append("_");
                                }
                                // When no lines match, or a key field is null, the detail gets one
                                // empty record, so its row still prints once with blank fields.
                                List subCodeList = nullKey ? null : (List) subDataMap.get(key.toString());
                                if (null == subCodeList || subCodeList.isEmpty()) {
                                    subCodeList = new ArrayList(1);
                                    subCodeList.add(new JSONObject());
                                }
                                int[] subBeginEndRows = (int[]) tidiedDataMap.get(SUB_BEGIN_END_ROW_KEY);
                                // Lines one record slot can hold for this detail: its widened
                                // range, e.g. row 3 plus 2 blank rows gives 3.
                                int subRowCount = subBeginEndRows[1] - subBeginEndRows[0] + 1;
                                // The lines fit, so they all go onto the first copy of the main
                                // record, cloning it if no earlier detail made one.
                                if (subRowCount > subCodeList.size()) {
                                    JSONObject tempData = !newDataList.isEmpty() ? (JSONObject) newDataList.get(0) : null;
                                    if (null == tempData) {
                                        tempData = OkConvertUtils.jsonDeepClone(mainData);
                                    }
                                    tempData.put(subCode + "List", subCodeList);
                                    tempData.put(subCode + "subDataSize", subCodeList.size());
                                    if (newDataList.isEmpty()) {
                                        newDataList.add(0, tempData);
                                    } else {
                                        newDataList.set(0, tempData);
                                    }
                                    // Extra copies made by an earlier detail get a single empty
                                    // line for this detail, keeping a size of 1.
                                    if (newDataList.size() > 1) {
                                        for (int i = 1; i < newDataList.size(); i++) {
                                            tempData = (JSONObject) newDataList.get(i);
                                            tempData.put(subCode + "subDataSize", 1);
                                            tempData.put(subCode + "List", Collections.singletonList(new JSONObject()));
                                        }
                                    }
                                    continue;
                                }
                                // 分割明细数据行
                                List splitDataList = ListUtils.partition(subCodeList, subRowCount);
                                for (int i = 0; i < splitDataList.size(); i++) {
                                    List o = (List) splitDataList.get(i);
                                    JSONObject tempData = newDataList.size() > i ? (JSONObject) newDataList.get(i) : null;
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
                                // Copies beyond this detail's chunk count show one empty line for
                                // it.
                                if (splitDataList.size() < newDataList.size()) {
                                    for (int i = splitDataList.size(); i < newDataList.size(); i++) {
                                        JSONObject tempData = (JSONObject) newDataList.get(i);
                                        tempData.put(subCode + "subDataSize", 1);
                                        tempData.put(subCode + "List", Collections.singletonList(new JSONObject()));
                                    }
                                }
                            }
                            // All copies of a main record go into the new list in order, so each
                            // copy occupies its own slot.
                            newList.addAll(newDataList);
                        }
                        data = newList;
                    }
                }

                Map map = new HashMap(5);
                if (OkConvertUtils.isNotEmpty(data) && data instanceof List) {
                    List list = (List) data;
                    //  如果是循环重复数据
                    if (loopTime > 1) {
                        List subFields = (List) tidiedSubDataList.stream()
                                .map(subData -> ((String) subData.get("sub") + "List"))
                                .collect(Collectors.toList());
                        int i = 0;
                        List newList = new ArrayList();
                        JSONObject j = new JSONObject();
                        for (JSONObject jsonObject : (List<JSONObject>) list) {
                            // Example with loopTime 3 and records a, b, c, d: {idx:1, name:a,
                            // idx1:2, name1:b, idx2:3, name2:c} and then {idx:4, name:d}.
                            if (i % loopTime == 0) {
                                j = new JSONObject();
                                j.put("idx", (i + 1));
                                j.putAll(jsonObject);
                                newList.add(j);
                            } else {
                                for (Map.Entry ent : jsonObject.entrySet()) {
                                    String objKey = ent.getKey().toString();
                                    if (subFields.contains(objKey)) {
                                        // 如果为明细数据，则整合明细数据
                                        List leftList = new ArrayList((List) j.get(objKey));
                                        j.put(objKey, leftList);
                                        List rightList = (List) ent.getValue();
                                        for (int rIx = 0; rIx < rightList.size(); rIx++) {
                                            JSONObject rightObj = (JSONObject) rightList.get(rIx);
                                            JSONObject leftObj = new JSONObject();
                                            if (leftList.size() > rIx) {
                                                leftObj = (JSONObject) leftList.get(rIx);
                                            } else {
                                                leftList.add(leftObj);
                                            }
                                            for (Map.Entry rEnt : rightObj.entrySet()) {
                                                String rListObjKey = rEnt.getKey().toString();
                                                leftObj.put("idx" + i % loopTime, (i + 1));
                                                leftObj.put(rListObjKey + i % loopTime, rEnt.getValue());
                                            }
                                        }
                                        String subCode = objKey.substring(0, objKey.indexOf("List"));
                                        // The folded record's detail size is the longest list in
                                        // its group, since that decides how many lines the
                                        // template prints.
                                        j.put(subCode + "subDataSize", leftList.size());
                                    } else {
                                        j.put("idx" + i % loopTime, (i + 1));
                                        j.put(objKey + i % loopTime, ent.getValue());
                                    }
                                }
                            }
                            i++;
                        }
                        data = newList;
                    }
                    // FreeMarkerUtils turns the records into template data under the name list
                    // that the template's outer loop reads.
                    map.put("list", FreeMarkerUtils.toTemplateData(data));
                }
                // 动态行模板
                String template = renderBlockTemplate(blockObj, rows, startRowIndex, endRowIndex, tidiedSubDataList);
                // The rendered text is unescaped and parsed with field order kept, so the rows
                // stay in the order the template printed them.
                String dynamicRowsJson = FreeMarkerUtils.processTemplate(template, map);
                dynamicRowsJson = StringEscapeUtils.unescapeJson(dynamicRowsJson);
                JSONObject dynamicRows = JSONObject.parseObject(dynamicRowsJson, Feature.OrderedField);
                // 保存动态行
                blockObj.put("loopBlockRows", dynamicRows);
            }
        }
        if (blockList != null && blockList.size() > 0) {
            // The final sheet comes from expandLoopBlocks, which rebuilds every row around the
            // stored block rows.
            return expandLoopBlocks(blockList, rows);
        } else {
            return rows;
        }
    }

    @Override
    public Object getDataSetList(ReportDbInfo reportDbInfo) {
        // Returns the dataset's record list.
        return reportDbInfo.getList();
    }

    /**
     * 按照设计的循环区域的起始行排序
     *
     * @param blockList 循环区域
     */
    private void sortBlocksByStartRow(JSONArray blockList) {
        Collections.sort(blockList, new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                JSONObject oo1 = (JSONObject) o1;
                JSONObject oo2 = (JSONObject) o2;
                // Orders blocks by their start row so that expandLoopBlocks can walk the sheet top
                // to bottom.
                return oo1.getInteger("sri") - oo2.getInteger("sri");
            }
        });
    }

    /**
     * 动态行按照当前的行顺序排序（防止设计时乱序）
     *
     * @param rows 原始行集，key是当前行序号，顺序不一定对
     */
    private List<String> sortedRowKeys(JSONObject rows) {
        Set keySet = rows.keySet();
        // 按照key排序（自定义比较逻辑）
        List keys = (List) keySet.stream().sorted(new Comparator() {
            // 自定义的排序
            public int compareRowKeys(String o1, String o2) {
                Integer oo1 = 0;
                Integer oo2 = 0;
                try {
                    oo1 = Integer.parseInt(o1);
                    oo2 = Integer.parseInt(o2);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                    // A key that is not a number is logged and reported as greater, whatever the
                    // other key is.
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
     * 合并动态行，并校准循环区域
     *
     * @param result      原始行信息
     * @param blockObj    循环区域
     * @param indexOffset 索引偏移位置
     * @return 返回本次动态行偏移长度
     */
    private int mergeDynamicRows(JSONObject result, JSONObject blockObj, int indexOffset) {
        JSONObject dynamicRows = blockObj.getJSONObject("loopBlockRows");
        if (null == dynamicRows) {
            return 0;
        }
        String realKey;
        for (String key : dynamicRows.keySet()) {
            // Block row keys are already absolute row numbers, so only the growth of earlier
            // blocks is added.
            Integer temp = Integer.parseInt(key);
            realKey = String.valueOf(temp + indexOffset);
            result.put(realKey, dynamicRows.get(key));
        }
        Integer designStart = blockObj.getInteger("sri");
        Integer designEnd = blockObj.getInteger("eri");
        // Removing the stored rows keeps them out of the block object that was passed in.
        blockObj.remove("loopBlockRows");
        // Net growth of the block. Example: design rows 2-5 with 3 records give 12 rows, so 12-4 =
        // 8. With no rows printed it is -4, which moves later rows up.
        return dynamicRows.size() - (designEnd - designStart + 1);
    }

    /**
     * A non-numeric key gives -1, which is never greater than lastBlockEndIndex, so the range
     * checks in expandLoopBlocks never copy such a row.
     */
    private Integer parseRowKey(String key) {
        Integer temp = -1;
        try {
            temp = Integer.parseInt(key);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return temp;
    }

    /**
     * 组装完整动态行
     */
    private JSONObject expandLoopBlocks(JSONArray blockList, JSONObject rows) {
        JSONObject result = new JSONObject(true);
        // 按照设计的循环区域的起始行排序
        sortBlocksByStartRow(blockList);
        // 动态行按照当前的行顺序排序（防止设计时乱序）
        List keys = sortedRowKeys(rows);
        // indexOffset is the total growth of the blocks merged so far; lastBlockEndIndex is the
        // design end row of the previous block.
        int indexOffset = 0;
        int lastBlockEndIndex = -1;
        for (int i = 0; i < blockList.size(); i++) {
            JSONObject blockObj = (JSONObject) blockList.getJSONObject(i);
            Integer startRowIndex = blockObj.getInteger("sri");
            for (int j = 0; j < keys.size(); j++) {
                String key = (String) keys.get(j);
                Integer temp = parseRowKey(key);
                // Only rows strictly between the previous block and this one are copied here; the
                // block's own design rows are not copied, since its rendered rows stand in for
                // them.
                if (temp > lastBlockEndIndex && temp < startRowIndex) {
                    Object obj = rows.get(key);
                    if (OkConvertUtils.isNotEmpty(obj)) {
                        String realKey = String.valueOf(temp + indexOffset);
                        result.put(realKey, obj);
                    }
                } else if (temp > startRowIndex) {
                    break;
                }
            }
            // Splice in this block's rows, then carry its growth forward to every later row.
            int currentOffset = mergeDynamicRows(result, blockObj, indexOffset);
            indexOffset += currentOffset;
            lastBlockEndIndex = blockObj.getInteger("eri");
        }
        // Rows below the last block are copied with the full accumulated offset.
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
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

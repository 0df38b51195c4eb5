/*
 * Default render strategy, selected when the RenderInfo names this class. After beforeRender has
 * loaded per-thread state, render expands template text in the rows with the data set, lets the
 * first matching rows handler reshape them, and then renumbers them into output rows. Dynamic rows
 * are expanded by row handlers and cells by cell handlers. Empty virtual cells covering each QR
 * code, chart and image are added, and the rebuilt rows, merges and cols are written back into the
 * report's jsonStr. Every call relies on beforeRender having run on the same thread.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.constant.ExpConstant;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.render.TableRender;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description: 报表渲染基础策略
 */
@Component("baseRenderStrategy")
public class BaseRenderStrategy extends AbstractRenderStrategy {

    private static final Logger logger = LoggerFactory.getLogger(BaseRenderStrategy.class);

    @Override
    public boolean support(RenderInfo renderInfo) {
        // The strategy name must equal the simple name BaseRenderStrategy exactly.
        return matchesStrategy(BaseRenderStrategy.class, renderInfo);
    }

    /**
     * Description : 渲染报表
     */
    @Override
    public Result<JimuReport> render(RenderInfo renderInfo) {
        // 渲染行->动态子报表
        applyTemplateData();
        // Order matters: templates are filled first, then the rows handler sees the filled rows,
        // and only then are output row numbers assigned.
        JSONObject rowContent = this.buildRenderedRows(renderInfo, this.renderRows(renderInfo, this.getRows()));
        if (oConvertUtils.isNotEmpty(getQrcodes())) {
            this.fillVirtualCells(rowContent, getQrcodes());
        }
        if (oConvertUtils.isNotEmpty(getCharts())) {
            this.fillVirtualCells(rowContent, getCharts());
        }
        if (oConvertUtils.isNotEmpty(getImages())) {
            this.fillVirtualCells(rowContent, getImages());
        }
        // len is the count of output row entries plus 20; with 30 entries it is 50.
        rowContent.put("len", rowContent.size() + 20);
        getJson().put("rows", rowContent);
        getJson().put("merges", renderInfo.getMerges());
        // cols comes from the design's cols object, which must be present, because no default
        // exists for it.
        getCols().put("len", renderInfo.getLen());
        if (oConvertUtils.isNotEmpty(renderInfo.getNewCols())) {
            getCols().putAll(renderInfo.getNewCols());
        }
        // The report object is updated in place with the rendered JSON and returned.
        getReport().setJsonStr(getJson().toString());
        return Result.OK(getReport());
    }

    /**
     * Marks each cell an element covers with empty text and virtual set to its layer_id,
     * overwriting what is there. Elements whose col is before the group column count, or whose row
     * has no rendered entry, are skipped.
     */
    private void fillVirtualCells(JSONObject rowContent, JSONArray elements) {
        for (Iterator iterator = elements.iterator(); iterator.hasNext();) {
            JSONObject object = (JSONObject) iterator.next();
            Integer row = object.getInteger("row");
            Integer col = object.getInteger("col");
            Integer colspan = oConvertUtils.getInt(object.getInteger("colspan"), 0);
            String layerId = object.getString("layer_id");
            if (col.intValue() >= this.getGroupColumnCount().intValue()) {
                JSONObject rowObject = rowContent.getJSONObject(row.toString());
                if (oConvertUtils.isNotEmpty(rowObject)) {
                    JSONObject cellsObject = rowObject.getJSONObject("cells");
                    if (cellsObject == null) {
                        cellsObject = new JSONObject();
                        rowObject.put("cells", cellsObject);
                    }
                    // A missing or zero colspan covers one cell; colspan 3 gives cpLen 2, so
                    // columns col to col+2 are marked.
                    Integer cpLen = colspan.intValue() - 1 >= 0 ? colspan.intValue() - 1 : colspan.intValue();
                    for (int i = col.intValue(); i <= col.intValue() + cpLen; ++i) {
                        JSONObject tObject = new JSONObject();
                        tObject.put("text", "");
                        tObject.put("virtual", layerId);
                        cellsObject.put(i + "", tObject);
                    }
                }
            }
        }
    }

    private void applyTemplateData() {
        // Builds the template model in one pass over the data list and rewrites the serialized
        // rows once. A ReportDbInfo contributes only its first list record, or a bare Object when
        // the list is empty; any other entry is passed as it is.
        Map params = new LinkedHashMap(5);
        Map expData = new LinkedHashMap();
        List paramList = new ArrayList();
        Iterator entryIterator = this.getDataList().entrySet().iterator();
        while (true) {
            while (entryIterator.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry) entryIterator.next();
                String key = (String) entry.getKey();
                Object data = this.getDataList().get(key);
                // The expData entry is merged again on every pass; merging the same map repeatedly
                // leaves the same content.
                Object expDt = this.getDataList().get("expData");
                if (oConvertUtils.isNotEmpty(expDt)) {
                    expData.putAll((Map) expDt);
                }
                if (data instanceof ReportDbInfo) {
                    List childrenList = ((ReportDbInfo) data).getList();
                    if (oConvertUtils.isNotEmpty(childrenList)) {
                        params.put(key, childrenList.get(0));
                    } else {
                        params.put(key, new Object());
                    }
                } else {
                    params.put(key, entry.getValue());
                }
            }
            // The replacements below work on the whole serialized rows, so an expData key is
            // replaced wherever it occurs, in keys and styles as well as cell text.
            String rowStr = this.getRows().toString();
            if (oConvertUtils.isNotEmpty(expData)) {
                Iterator expIterator = expData.entrySet().iterator();
                while (expIterator.hasNext()) {
                    Map.Entry<String, Object> entry = (Map.Entry) expIterator.next();
                    Object expKey = entry.getKey();
                    Object expDt = entry.getValue();
                    if (oConvertUtils.isNotEmpty(expDt)) {
                        rowStr = rowStr.replace(expKey.toString(), expDt.toString());
                    } else {
                        // A key with an empty value is removed from the text rather than left in
                        // place.
                        rowStr = rowStr.replace(expKey.toString(), "");
                    }
                }
            }
            // #{ is swapped to ☯{ before FreeMarker runs, so FreeMarker leaves those expressions
            // alone and only ${ } is filled from params.
            rowStr = FreeMarkerUtils.processTemplate(rowStr.replaceAll("#\\{", "☯{"), params);
            // Turns the protected ☯{ back into ${ for later handlers, then changes the sequences
            // "{" and "}" into {" and "}.
            rowStr = rowStr.replaceAll("☯\\{", "\\${").replace("\"{\"", "{\"").replace("\"}\"", "\"}");
            // The template output must parse as JSON again; the result is re-sorted before it
            // replaces the thread's rows.
            this.setRows(TableRender.sortRows(JSONObject.parseObject(rowStr)));
            return;
        }
    }

    /**
     * 渲染行数量
     *
     * @param renderInfo
     * @param rows
     * @return
     */
    private JSONObject buildRenderedRows(RenderInfo renderInfo, JSONObject rows) {

        // Walks the template rows in order and assigns output row numbers. Dynamic rows add as
        // many rows as their handler produced, and constant rows are placed after them, keeping
        // the gaps the template had.
        JSONObject updatedRows = new JSONObject(true);
        // 当前渲染的行
        Integer currentRenderRowIndex = 0;
        // 渲染了动态展开行的最后一行
        Integer dynamicLastRownum = 0;
        // 当前渲染的单元格
        final Integer currentRenderCellIndex = 0;
        // 基于行号存储的单元格信息
        Map rowCellObject = new HashMap(5);

        // Stays true until a row handler first returns rows, so beforeRenderRows may run for
        // several rows before that.
        Boolean first = true;
        // 上一行
        Integer lastRow = 0;
        // rows 格式, key 行数；值对象如rows.0=> cells
        Iterator<Map.Entry<String, Object>> rowIter = rows.entrySet().iterator();
        while (rowIter.hasNext()) {
            Map.Entry<String, Object> rowEntry = rowIter.next();
            Object rowEntryValue = rowEntry.getValue();
            if (rowEntryValue instanceof JSONObject) {
                JSONObject rowObj = (JSONObject) rowEntryValue;
                Object rowEntryKey = rowEntry.getKey();
                // Skips the len entry by its type check and a row keyed -1 by this test.
                if (oConvertUtils.isEmpty(rowEntryKey) || "-1".equals(rowEntryKey)) {
                    continue;
                }
                // key为行号
                Integer rowIndex = Integer.parseInt(rowEntryKey.toString());
                // 根据不同类型的单元格处理行内的不同类型的
                JSONObject cellsInRow = rowObj.getJSONObject("cells");
                if (cellsInRow instanceof JSONObject) {
                    Iterator<Map.Entry<String, Object>> cellIter = cellsInRow.entrySet().iterator();
                    while (cellIter.hasNext()) {
                        Map.Entry<String, Object> cellEntry = cellIter.next();
                        Object cellEntryValue = cellEntry.getValue();
                        if (cellEntryValue instanceof JSONObject) {
                            String cellIndex = cellEntry.getKey().toString();
                            JSONObject cellObject = (JSONObject) cellEntryValue;
                            String conText = cellObject.getString("text");
                            if (oConvertUtils.isNotEmpty(conText)) {
                                // The map a cell handler returns replaces rowCellObject and is
                                // passed to every later cell, so handlers can share per-row state.
                                Map updatedRowCellObject = this.renderCell(renderInfo, rowObj, rowIndex, cellsInRow, cellIndex, cellObject, conText, rowCellObject);
                                if (oConvertUtils.isNotEmpty(updatedRowCellObject)) {
                                    rowCellObject = updatedRowCellObject;
                                }
                            }
                            // The virtual marker is dropped only for cells at or after the group
                            // column boundary; marks before it stay.
                            if (oConvertUtils.isNotEmpty(cellObject.getString("virtual")) && Integer.parseInt(cellIndex) >= this.getGroupColumnCount().intValue()) {
                                cellObject.remove("virtual");
                            }
                            cellsInRow.putIfAbsent(cellIndex, cellObject);
                        }
                    }
                    rowObj.put("cells", cellsInRow);
                }
                // 渲染execl当前行,首次改为动态子表开始的行起始值
                if (currentRenderRowIndex.intValue() == 0) {
                    // The counter starts at the first row's own index, so output begins where the
                    // template begins.
                    currentRenderRowIndex = rowIndex;
                }
                Boolean isFoundDynamicRows = false;
                // 基于列的渲染,处理动态子表,否则可能超过常规行的顺序
                JSONObject newRowObj = this.renderRow(renderInfo, rows, rowObj, rowIndex, currentRenderRowIndex, first);
                if (oConvertUtils.isNotEmpty(newRowObj) && newRowObj.size() > 0) {
                    updatedRows.putAll(newRowObj);
                    isFoundDynamicRows = true;
                    dynamicLastRownum = rowIndex;
                    // Skips past all produced rows; for example, five rows from index 3 move the
                    // counter to 8.
                    currentRenderRowIndex += newRowObj.size();
                    first = false;
                }
                // 非动态子表渲染
                if (!isFoundDynamicRows) {
                    // Restores the template's gap after a dynamic row: dynamic row 3 then constant
                    // row 5 adds 5-3-1, so 8 becomes 9.
                    if (dynamicLastRownum.intValue() > 0) {
                        currentRenderRowIndex += rowIndex - dynamicLastRownum - 1;
                        dynamicLastRownum = 0;
                    }

                    // lastRow holds the previous constant row; a lastRow of 0 is treated as no
                    // previous row.
                    if (lastRow.intValue() > 0) {
                        Integer rowInsterval = rowIndex - lastRow;
                        // excel行号差超过1,添加到当前行,防止行溢出
                        if (rowInsterval > 1) {
                            currentRenderRowIndex += rowInsterval - 2;
                        }
                    }
                    // Output never lands before the template's own row index.
                    if (currentRenderRowIndex.intValue() < rowIndex) {
                        currentRenderRowIndex = rowIndex;
                    }
                    final Integer finalcurrentRenderRowIndex = currentRenderRowIndex;
                    // Cells matching the compute pattern with exactly three parts get the first
                    // part extended as part0:part1 plus the output row number; for row 9, X and Y
                    // give X:Y9.
                    JSONObject constantRowObj = RenderUtil.replaceCellTextWithCase(rowObj, true, (cellObject, oriText) ->
                    {
                        List matcheList = RegexMatches.findComputeParts(oriText);
                        if (oConvertUtils.isNotEmpty(matcheList) && matcheList.size() == 3) {
                            oriText = oriText.replace((CharSequence) matcheList.get(0), (String) matcheList.get(0) + ":" + (String) matcheList.get(1) + finalcurrentRenderRowIndex.toString());
                        }
                        return oriText;
                    }, ExpConstant.COMPUTE_FUNCTION);
                    if (oConvertUtils.isNotEmpty(constantRowObj)) {
                        JSONObject cellsObject = constantRowObj.getJSONObject("cells");
                        Integer hight = constantRowObj.getInteger("height");
                        // A row with neither cells nor a height is left out, though its output
                        // number is still used up.
                        if (oConvertUtils.isNotEmpty(cellsObject) || hight != null) {
                            updatedRows.put(currentRenderRowIndex.toString(), constantRowObj);
                        }
                    }
                    lastRow = rowIndex;
                    // After this increment the counter is raised to the template index if that is
                    // higher.
                    currentRenderRowIndex++;
                    if (rowIndex > currentRenderRowIndex) {
                        currentRenderRowIndex = rowIndex;
                    }
                }

            }

        }

        return updatedRows;
    }

    /**
     * 默认渲染处理,不包含子表渲染
     *
     * @param renderInfo
     * @param rows       整体行
     * @param rowObj     当前行基于
     * @param rowIndex   当前行索引值
     * @param currentRow 渲染行当前位置
     * @return
     */
    public JSONObject renderRow(RenderInfo renderInfo, JSONObject rows, JSONObject rowObj, Integer rowIndex, Integer currentRow, Boolean first) {
        // Only the first handler whose support accepts the row is used, and its result is returned
        // even when null.
        if (oConvertUtils.isNotEmpty(rowRenderHandlerMap)) {
            Iterator handlerIterator = this.rowRenderHandlerMap.values().iterator();
            while (handlerIterator.hasNext()) {
                RowRenderHandler rowHandler = (RowRenderHandler) handlerIterator.next();
                if (rowHandler.support(rowObj)) {
                    // beforeRenderRows gets the whole row set while first is true, ahead of this
                    // row's own beforeRenderRow call.
                    if (first) {
                        rowHandler.beforeRenderRows(renderInfo, rows);
                    }
                    JSONObject updatedRowObj = rowHandler.beforeRenderRow(renderInfo, rows, rowObj, rowIndex);
                    if (oConvertUtils.isNotEmpty(updatedRowObj)) {
                        rowObj = updatedRowObj;
                    }
                    JSONObject newRowObj = rowHandler.render(renderInfo, rows, rowObj, rowIndex, currentRow);
                    // With no dynamic output, cells whose text still contains ${ are blanked. This
                    // changes the row object held here, which is the caller's row unless
                    // beforeRenderRow returned a replacement.
                    if (null == newRowObj || newRowObj.size() == 0) {
                        // 本行没有动态子表数据行渲染时,所有字段值用""代替
                        JSONObject cells = rowObj.getJSONObject("cells");
                        if (null != cells && cells.size() > 0) {
                            String idx = "";
                            Iterator itt = cells.entrySet().iterator();
                            while (itt.hasNext()) {
                                Map.Entry<String, Object> itntry = (Map.Entry) itt.next();
                                idx = itntry.getKey().toString();
                                JSONObject jsonObject = (JSONObject) itntry.getValue();
                                if (oConvertUtils.isNotEmpty(jsonObject)) {
                                    String text = jsonObject.getString("text");
                                    if (oConvertUtils.isNotEmpty(text) && text.indexOf("${") != -1) {
                                        jsonObject.put("text", "");
                                    }
                                }
                            }
                        }
                    }
                    return newRowObj;
                }
            }
        }
        return null;
    }

    /**
     * 单元格渲染
     *
     * @param renderInfo
     * @param rows
     * @param rowIndex
     * @param cellsInRow
     * @param cellsIndex
     * @param cellValueObject
     * @param cellText
     * @return
     */
    public Map renderCell(RenderInfo renderInfo, JSONObject rows, Integer rowIndex, JSONObject cellsInRow, String cellsIndex, JSONObject cellValueObject, String cellText, Map rowCellObject) {
        // The first supporting handler runs beforeRender and then render; null means no handler
        // took the cell and rowCellObject stays as it was.
        if (oConvertUtils.isNotEmpty(cellsRenderHandlerMap)) {
            Iterator handlerIterator = this.cellsRenderHandlerMap.values().iterator();
            while (handlerIterator.hasNext()) {
                CellsRenderHandler cellsHandler = (CellsRenderHandler) handlerIterator.next();
                if (cellsHandler.support(cellValueObject, cellText)) {
                    cellsHandler.beforeRender(renderInfo, cellValueObject, cellText);
                    return cellsHandler.render(renderInfo, rows, rowIndex, cellsInRow, cellValueObject, cellsIndex, cellText, rowCellObject);
                }
            }
        }
        return null;
    }

    public JSONObject renderRows(RenderInfo renderInfo, JSONObject rows) {
        if (oConvertUtils.isNotEmpty(this.rowsRenderHandlerMap)) {
            Iterator handlerIterator = this.rowsRenderHandlerMap.values().iterator();
            while (handlerIterator.hasNext()) {
                RowsRenderHandler rowsHandler = (RowsRenderHandler) handlerIterator.next();
                // The first supporting rows handler's result replaces the rows; if none supports
                // them, they pass through unchanged.
                if (rowsHandler.support(renderInfo, rows)) {
                    return rowsHandler.render(renderInfo, rows);
                }
            }
        }
        return rows;
    }

}

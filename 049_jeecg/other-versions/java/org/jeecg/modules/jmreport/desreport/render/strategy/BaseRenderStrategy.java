/*
 * Fills a report template with data and lays out its rows. normalizeRows replaces expData keys and
 * FreeMarker expressions in the serialized rows, and renderRows lets the first matching rows
 * handler transform the result. buildRows then walks each source row, sends cells and rows to the
 * registered handlers, and assigns output row indexes as handlers expand rows into sub-rows.
 * render adds virtual cells for QR code entries, then writes rows, merges and column length into
 * the inherited JSON object and attaches it to the report before reset. The stored rows, chart
 * list and the report's hidden-row metadata are changed in place along the way, so these steps
 * must run in this order.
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
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.springframework.stereotype.Component;

/**
 * @Description:  base渲染策略
 */
@Slf4j
@Component("baseRenderStrategy")
public class BaseRenderStrategy extends AbstractRenderStrategy {

    public BaseRenderStrategy() {
    }

    @Override
    public boolean supportsStrategy(RenderInfo renderInfo) {
        // The match is made against this concrete class, so a subclass has to override this to
        // match on its own class, as the form strategy does.
        return isStrategyMatch(BaseRenderStrategy.class, renderInfo);
    }

    @Override
    public JimuReport render(RenderInfo info) {
        // Must run first: it replaces the stored rows with the data-filled rows that getRows
        // returns on the next line.
        normalizeRows();
        JSONObject rowsObject = this.buildRows(info, this.renderRows(info, this.getRows()));
        //处理行内循环的二维码插入数据
        if (OkConvertUtils.isNotEmpty(this.getQrCodeList())) {
            //qrCodeList格式一致
            this.addVirtualCells(rowsObject, this.getQrCodeList());
        }
        //增加行后chart坐标下标的重新处理未实现
        //chartList 和 imgList
        if (OkConvertUtils.isNotEmpty(this.getChartList())) {
            //图表
        }
        if (OkConvertUtils.isNotEmpty(this.getImgList())) {
            //图像
        }
        // The length counts every entry in rowsObject plus 20 spare rows, e.g. 10 output rows give
        // a len of 30.
        rowsObject.put("len", rowsObject.size() + 20);
        this.getJsonObject().put("rows", rowsObject);
        this.getJsonObject().put("merges", info.getMerges());
        // The length from info is set first, so a "len" key in the new columns overrides it when
        // putAll merges them.
        this.getCols().put("len", info.getLen());
        if (OkConvertUtils.isNotEmpty(info.getNewCols())) {
            this.getCols().putAll(info.getNewCols());
        }
        JimuReport jimuReport = this.getJimuReport();
        jimuReport.setJsonStrJson(this.getJsonObject());
        // reset runs only after the built JSON has been attached to the report that is returned.
        this.reset();
        return jimuReport;
    }

    /**
     * 插入虚拟单元格
     * @param rowsObject
     * @param qrCodeList
     */
    private void addVirtualCells(JSONObject rowsObject, JSONArray qrCodeList) {
        Iterator iterator = qrCodeList.iterator();

        while (iterator.hasNext()) {
            Object object = iterator.next();
            // Each entry needs integer row and col.
            JSONObject q = (JSONObject) object;
            Integer row = q.getInteger("row");
            Integer col = q.getInteger("col");
            Integer colspan = OkConvertUtils.getInt(q.getInteger("colspan"), 0);
            String layer_id = q.getString("layer_id");
            // Only entries at or beyond the tag count get virtual cells, and only when their row
            // exists in the output; other entries are skipped.
            if (col >= this.getTagCount()) {
                JSONObject rowJson = rowsObject.getJSONObject(row.toString());
                if (OkConvertUtils.isNotEmpty(rowJson)) {
                    JSONObject cells = rowJson.getJSONObject("cells");
                    if (cells == null) {
                        cells = new JSONObject();
                        rowJson.put("cells", cells);
                    }
                    // A missing or zero colspan covers just the entry's column, and colspan n
                    // covers n columns, e.g. col 5 with colspan 3 gives qrColspan 2 and fills
                    // cells 5, 6 and 7.
                    Integer qrColspan = colspan - 1 >= 0 ? colspan - 1 : colspan;
                    int j = col;
                    while (j <= col + qrColspan) {
                        JSONObject temp = new JSONObject();
                        temp.put("text", "");
                        temp.put("virtual", layer_id);
                        // Any existing cell at this index is overwritten with an empty cell marked
                        // by the layer id, which buildRows later recognizes through its "virtual"
                        // key.
                        cells.put(j + "", temp);
                        ++j;
                    }
                }
            }
        }

    }

    /**
     * 填充数据
     */
    private void normalizeRows() {
        // dbInfo is the FreeMarker model: one entry per data code, holding the first record of a
        // ReportDbInfo list or the raw value. expData collects the plain text substitutions.
        Map<String, Object> dbInfo = new LinkedHashMap(5);
        Map<String, Object> expData = new LinkedHashMap(5);
        List<String> dbInfoKeys = new ArrayList();
        for (Map.Entry<String, Object> entry : this.getDataList().entrySet()) {
            String code = (String) entry.getKey();
            Object rawObject = this.getDataList().get(code);
            // The "expData" entry is merged on every pass of the loop. As a key of the data list
            // it is also copied into dbInfo like any other code.
            Object expDataMap = this.getDataList().get("expData");
            if(OkConvertUtils.isNotEmpty(expDataMap)){
                expData.putAll((Map) expDataMap);
            }
            if (rawObject instanceof ReportDbInfo) {
                List<JSONObject> rawList = ((ReportDbInfo) rawObject).getList();
                //判断数据为空防止下标越界，避免报错
                if(OkConvertUtils.isNotEmpty(rawList)){
                    dbInfo.put(code, rawList.get(0));
                }else{
                    // An empty list still puts the code into the model as a placeholder object, so
                    // the template sees the key without indexing an empty list.
                    dbInfo.put(code, new Object());
                }
            } else {
                dbInfo.put(code, entry.getValue());
            }
        }

        String rowStr = this.getRows().toString();
        if(OkConvertUtils.isNotEmpty(expData)){
            for(Map.Entry<String, Object> entry:expData.entrySet()){
                Object k = entry.getKey();
                Object value = entry.getValue();
                if(OkConvertUtils.isNotEmpty(value)){
                    // Each key is replaced as plain text in the serialized rows JSON. Backslashes
                    // and quotes are escaped so the JSON still parses, e.g. a"b becomes a\"b. An
                    // empty value removes the key instead.
                    rowStr = rowStr.replace(k.toString(), value.toString().replace("\\", "\\\\").replace("\"", "\\\""));
                }else{
                    rowStr = rowStr.replace(k.toString(), "");
                }
            }
        }
        String tempStr = rowStr.replaceAll("#\\{", "☯{");
        tempStr = FreeMarkerUtils.parseTemplate(tempStr, dbInfo);
        tempStr = tempStr.replaceAll("☯\\{", "\\${");
        // Drops the quote before {" and the quote after "}, so an object written into a quoted
        // string parses as a nested JSON object.
        tempStr = tempStr.replace("\"{\"", "{\"").replace("\"}\"", "\"}");
        // The parsed and URL-processed JSON becomes the stored rows read by render.
        this.setRows(ApiUrlUtil.replaceApiUrl(JSONObject.parseObject(tempStr)));
    }

    /**
     * 去除无用空行，通过model_cell_id合并
     *
     * @param info
     * @param rowsJson
     * @return
     */
    private JSONObject buildRows(RenderInfo info, JSONObject rowsJson) {
        // An ordered object keyed by output row index. start is the next output index, offset is
        // the total shift from earlier expansions, and modelCellId is handed from one cell handler
        // to the next.
        JSONObject newRows = new JSONObject(true);
        Integer start = 0;
        Integer subRowPosition = 0;
        Integer offset = 0;
        Integer cellsRow = 0;
        Map<String, Object> modelCellId = new HashMap(5);
        Boolean isNewRow = true;
        Integer lastRowPosition = 0;

        // Non-object values such as a numeric "len" are skipped. Row keys other than "-1" must be
        // numeric, or parseInt throws.
        for (Map.Entry entry : rowsJson.entrySet()) {
            if (entry.getValue() instanceof JSONObject) {
                JSONObject item = (JSONObject) entry.getValue();
                Object rowKey = entry.getKey();
                if (!OkConvertUtils.isEmpty(rowKey) && !"-1".equals(rowKey)) {
                    Integer currentRow = Integer.parseInt(rowKey.toString());
                    JSONObject cells = item.getJSONObject("cells");
                    if (cells != null && cells instanceof JSONObject) {
                        JSONObject tempCells = (JSONObject) cells.clone();
                        Iterator cellsIter = tempCells.entrySet().iterator();
                        while (cellsIter.hasNext()) {
                            Map.Entry cellsEntry = (Map.Entry) cellsIter.next();
                            Object value = cellsEntry.getValue();
                            if (value instanceof JSONObject) {
                                String indexKey = cellsEntry.getKey().toString();
                                JSONObject cellsContent = (JSONObject) value;
                                String cellText = cellsContent.getString("text");
                                Map renderModelCellId;
                                if (OkConvertUtils.isNotEmpty(cellText)) {
                                    // Only cells with text go to a handler. A non-empty result
                                    // replaces modelCellId for later cells, and an empty one keeps
                                    // the previous map.
                                    renderModelCellId = this.renderCell(info, item, currentRow, cells, indexKey, cellsContent, cellText, modelCellId);
                                    if (OkConvertUtils.isNotEmpty(renderModelCellId)) {
                                        modelCellId = renderModelCellId;
                                    }
                                }
                                String isVirtualId = cellsContent.getString("virtual");
                                //对虚拟单元格进行处理
                                if (OkConvertUtils.isNotEmpty(isVirtualId)) {
                                    // A virtual cell puts the whole source row at the current
                                    // output index and moves the matching charts there.
                                    this.addRowForLayer(newRows, start, item, isVirtualId);
                                }
                                cells.putIfAbsent(indexKey, cellsContent);
                            }
                        }
                        item.put("cells", cells);
                    }
                    // The first row seeds start with its own index.
                    if (start == 0) {
                        start = currentRow;
                    }

                    Boolean isSubRowPushed = false;
                    // A non-empty result holds ready-positioned sub-rows. They are copied as-is,
                    // start and offset advance by their count, and isNewRow turns false so
                    // handlers are initialized only once. For example, with row 3 at start 3 and 5
                    // sub-rows, start becomes 8 and hidden ranges after row 3 shift by 4.
                    JSONObject rowResult = this.renderRow(info, rowsJson, item, currentRow, start, isNewRow);
                    if (OkConvertUtils.isNotEmpty(rowResult) && rowResult.size() > 0) {
                        //如果返回子行则做下一行坐标计算
                        newRows.putAll(rowResult);
                        isNewRow = false;
                        isSubRowPushed = true;
                        subRowPosition = currentRow;
                        lastRowPosition = currentRow;
                        start = start + rowResult.size();
                        offset = offset + rowResult.size();
                        lastRowPosition = currentRow;
                        shiftHiddenRows(info, currentRow, rowResult.size());
                        continue;
                    }
                    if (isSubRowPushed == false) {
                        // 未返回子行，按普通行计算坐标
                        if (subRowPosition > 0) {
                            // For the first plain row after an expansion, start moves by the
                            // number of source rows skipped since the expanded row. Row 4 right
                            // after expanded row 3 leaves start unchanged, and row 6 adds 2.
                            start = start + (currentRow - subRowPosition - 1);
                            offset = start;
                            subRowPosition = 0;
                        }

                        if (lastRowPosition > 0) {
                            Integer rowGap = currentRow - lastRowPosition;
                            if (rowGap > 1) {
                                start = start + (rowGap - 2);
                            }
                        }

                        // With no expansion, start never falls below the source index, so rows
                        // keep their own index: rows 1, 2 and 5 come out at 1, 2 and 5.
                        if (start < currentRow) {
                            start = currentRow;
                        }

                        // The lambda needs an effectively final copy of offset. When
                        // matchCellGroups finds exactly three groups, the first group is rewritten
                        // as itself, a colon, the second group and this offset.
                        int subOffset = offset;
                        JSONObject rowContent = RenderUtil.replaceCellText(item, true, (s,  exp) ->  {
                            List<String> imageExps = RegexMatches.matchCellGroups(exp);
                            if (OkConvertUtils.isNotEmpty(imageExps) && imageExps.size() == 3) {
                                exp = exp.replace((CharSequence) imageExps.get(0), (String) imageExps.get(0) + ":" + (String) imageExps.get(1) + subOffset);
                            }

                            return exp;
                        }, (String[]) ExpressUtil.excludeKeywords.toArray(new String[0]));

                        // For each group triple, "::" plus the first group is replaced by the
                        // second group followed by the third group plus frontOffset minus 1. For
                        // example, a third group of 5 with frontOffset 3 gives row 7.
                        int frontOffset = start - lastRowPosition;
                        rowContent = RenderUtil.replaceCellText(rowContent, true, (itemKey, value) ->  {
                            value = value.trim();
                            List<String> rowExps = RegexMatches.matchCellGroups(value);
                            if (OkConvertUtils.isNotEmpty(rowExps) && rowExps.size() % 3 == 0) {
                                for (int i = 0; i < rowExps.size() / 3; ++i) {
                                    int j = i * 3;
                                    int rowPosition = Integer.parseInt((String) rowExps.get(j + 2)) + frontOffset - 1;
                                    value = value.replace("::" + (String) rowExps.get(j), (String) rowExps.get(j + 1) + rowPosition);
                                }
                            }
                            return value;
                        });

                        if (OkConvertUtils.isNotEmpty(rowContent)) {
                            JSONObject contentCells = rowContent.getJSONObject("cells");
                            Integer rowHeight = rowContent.getInteger("height");
                            // A row is kept only if it still has cells or an explicit height. Any
                            // other row is dropped, which removes blank rows from the output.
                            if (OkConvertUtils.isNotEmpty(contentCells) || rowHeight != null) {
                                newRows.put(start.toString(), rowContent);
                            }
                        }

                        lastRowPosition = currentRow;
                        cellsRow = start;
                        ++start;
                        if (currentRow > start) {
                            start = currentRow;
                        }
                    }
                }
            }
        }
        return newRows;
    }

    /**
     * The source row overwrites whatever is already at this output index. Each chart whose
     * layer_id matches is changed in place: its row moves to the new index, and so does every
     * virtualCellRange entry whose first element was the old row.
     */
    private void addRowForLayer(JSONObject newRows, Integer rowPosition, JSONObject item, String isVirtualId) {
        newRows.put(rowPosition.toString(), item);
        JSONArray chartList = this.getChartList();
        if (OkConvertUtils.isNotEmpty(chartList)) {
            int finalRowPosition = rowPosition;
            chartList.stream().filter(Objects::nonNull).map((jsonObject) ->  {
                return (JSONObject) jsonObject;
            }).filter((jsonObject) ->  {
                return isVirtualId.equals(jsonObject.getString("layer_id"));
            }).forEach((jsonObject) ->  {
                int originalRow = jsonObject.getIntValue("row");
                jsonObject.put("row", finalRowPosition);
                JSONArray cellArrays = jsonObject.getJSONArray("virtualCellRange");
                Iterator cellIterator = cellArrays.iterator();
                while (cellIterator.hasNext()) {
                    Object cellArray = cellIterator.next();
                    if (OkConvertUtils.isNotEmpty(cellArray)) {
                        JSONArray array = (JSONArray) cellArray;
                        if (array.getIntValue(0) == originalRow) {
                            array.set(0, finalRowPosition);
                        }
                    }
                }

            });
        }
    }

    /**
     * Changes the report's own metadata in place. Each "start:end" entry in hidden.rows and each
     * key of hidden.conditions.rows goes through shiftRowKey.
     */
    private static void shiftHiddenRows(RenderInfo info, Integer currentRow, int rowNum) {
        JSONObject metaJson = info.getReport().getJsonStrJson();
        JSONObject hidden = metaJson.getJSONObject("hidden");
        if (OkConvertUtils.isNotEmpty(hidden)) {
            // Without a rows key in hidden, the method returns before the conditions are
            // processed, so they are not shifted either.
            if (!hidden.containsKey("rows")) {
                return;
            }

            JSONArray rows = hidden.getJSONArray("rows");
            if (null != rows && !rows.isEmpty()) {
                for(int i = 0; i < rows.size(); ++i) {
                    Object item = rows.get(i);
                    if (!OkConvertUtils.isEmpty(item)) {
                        String hiddenItem = shiftRowKey(currentRow, rowNum, item.toString());
                        rows.set(i, hiddenItem);
                    }
                }
            }

            JSONObject conditions = hidden.getJSONObject("conditions");
            if (OkConvertUtils.isNotEmpty(conditions)) {
                if (!conditions.containsKey("rows")) {
                    return;
                }

                JSONObject conditionsRows = conditions.getJSONObject("rows");
                if (OkConvertUtils.isNotEmpty(conditionsRows)) {
                    JSONObject tempMap = new JSONObject();
                    Iterator<String> it = conditionsRows.keySet().iterator();

                    while (it.hasNext()) {
                        String key = (String) it.next();
                        String newKey = shiftRowKey(currentRow, rowNum, key);
                        // Keys are copied into a new map, so two keys that shift to the same range
                        // leave only the value copied last.
                        tempMap.put(newKey, conditionsRows.get(key));
                    }

                    conditions.put("rows", tempMap);
                }
            }
        }

    }

    /**
     * The row itself becomes the first of rowNum rows, so later ranges move by rowNum - 1. With
     * currentRow 3 and rowNum 5: "5:6" becomes "9:10", "3:4" becomes "3:8", and "1:2" and keys
     * without a colon stay as they are.
     */
    private static String shiftRowKey(Integer currentRow, int rowNum, String item) {
        if (!item.contains(":")) {
            return item;
        } else {
            String[] itemArray = item.split(":");
            int itemStart = Integer.parseInt(itemArray[0]);
            int itemEnd = Integer.parseInt(itemArray[1]);
            // 判断 如果首行超过当前row 整体后移
            if (itemStart > currentRow) {
                itemStart = itemStart + rowNum - 1;
                itemEnd = itemEnd + rowNum - 1;
            } else if (itemStart == currentRow) {
                // 判断 如果首行等于当前row 仅尾行后移
                itemEnd = itemEnd + rowNum - 1;
            }
            item = itemStart + ":" + itemEnd;
            return item;
        }
    }

    /**
     * The first handler whose supports check matches, in the order of the map's values, does all
     * the work. It returns the sub-rows, which may be empty. The method returns null when no
     * handler matches.
     */
    public JSONObject renderRow(RenderInfo info, JSONObject rowsJson, JSONObject rowContent, Integer row, Integer start, Boolean isNewRow) {
        if (OkConvertUtils.isNotEmpty(this.rowRenderHandlerMap)) {
            Iterator iterator = this.rowRenderHandlerMap.values().iterator();

            while (iterator.hasNext()) {
                RowRenderHandler rowRenderHandler = (RowRenderHandler) iterator.next();
                if (rowRenderHandler.supports(info, rowContent)) {
                    if (isNewRow) {
                        // init runs only for the first expansion in a buildRows pass, because
                        // buildRows clears isNewRow once sub-rows are returned.
                        rowRenderHandler.init(info, rowsJson);
                    }

                    JSONObject newRowContent = rowRenderHandler.preprocessRow(info, rowsJson, rowContent, row);
                    if (OkConvertUtils.isNotEmpty(newRowContent)) {
                        rowContent = newRowContent;
                    }
                    JSONObject subRowGroup = rowRenderHandler.renderSubRows(info, rowsJson, rowContent, row, start);
                    // When there are no sub-rows, each cell whose text still holds ${ is blanked,
                    // so unresolved expressions render as empty. These cells are changed in place
                    // in the row that buildRows goes on to lay out.
                    if (null == subRowGroup || subRowGroup.size() == 0) {
                        //无子行单元格的引用变量内容置空
                        JSONObject subRowCells = rowContent.getJSONObject("cells");
                        if (null != subRowCells && subRowCells.size() > 0) {
                            Iterator itr = subRowCells.entrySet().iterator();
                            while (itr.hasNext()) {
                                Map.Entry entry = (Map.Entry) itr.next();
                                String subRowCellKey = entry.getKey().toString();
                                JSONObject subRowCell = (JSONObject) entry.getValue();
                                if (OkConvertUtils.isNotEmpty(subRowCell)) {
                                    String text = subRowCell.getString("text");
                                    if (OkConvertUtils.isNotEmpty(text) && text.indexOf("${") != -1) {
                                        subRowCell.put("text","");
                                    }
                                }
                            }
                        }
                    }
                    return subRowGroup;
                }
            }
        }
        return null;

    }

    /**
     * The first handler that supports the cell gets prepareCell and then renderCell. Its returned
     * map becomes the next modelCellId, and null means no handler matched.
     */
    public Map renderCell(RenderInfo info, JSONObject rowContent, Integer row, JSONObject cells, String indexKey, JSONObject cellsContent, String cellText, Map modelCellId) {
        if (OkConvertUtils.isNotEmpty(this.cellsRenderHandlerMap)) {
            Iterator iterator = this.cellsRenderHandlerMap.values().iterator();
            while (iterator.hasNext()) {
                CellsRenderHandler cellsRenderHandler = (CellsRenderHandler) iterator.next();
                if (cellsRenderHandler.supports(cellsContent, cellText)) {
                    cellsRenderHandler.prepareCell(info, cellsContent, cellText);
                    return cellsRenderHandler.renderCell(info, rowContent, row, cells, cellsContent, indexKey, cellText, modelCellId);
                }
            }
        }

        return null;
    }

    /**
     * The first handler that supports the rows returns the transformed rows. If none supports
     * them, the input is returned unchanged.
     */
    public JSONObject renderRows(RenderInfo info, JSONObject rows) {
        if (OkConvertUtils.isNotEmpty(this.rowsRenderHandlerMap)) {
            Iterator iterator = this.rowsRenderHandlerMap.values().iterator();

            while (iterator.hasNext()) {
                RowsRenderHandler rowsRenderHandler = (RowsRenderHandler) iterator.next();
                if (rowsRenderHandler.supports(info, rows)) {
                    return rowsRenderHandler.render(info, rows);
                }
            }
        }

        return rows;
    }
}

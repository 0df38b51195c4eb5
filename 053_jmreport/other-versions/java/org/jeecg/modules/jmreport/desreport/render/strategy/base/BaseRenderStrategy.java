/*
 * Renders a designed report into its final row JSON in a fixed sequence. First the rows template
 * is run through FreeMarker with the first record of each data source. The result then passes
 * through the registered rows, row and cell render handlers. expandDynamicRows then rebuilds the
 * row map, renumbering rows as dynamic rows expand and rewriting formulas and hidden-row ranges to
 * match. Virtual cells tied to QR codes are filled last. The handler maps, the row JSON and the
 * image, chart and QR lists are shared state from the parent class, read and replaced as the steps
 * go.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.springframework.stereotype.Component;

/**
 * 基础渲染报表策略
 */
@Slf4j
@Component("baseRenderStrategy")
public class BaseRenderStrategy extends AbstractRenderStrategy {

    @Override
    public boolean supports(RenderInfo renderInfo) {
        // Delegates to the parent's matchesStrategy with this class.
        return this.matchesStrategy(BaseRenderStrategy.class, renderInfo);
    }

    /**
     * The order matters: renderRowsTemplate replaces the rows that getRows then returns, and the
     * expansion works on the handler output.
     */
    @Override
    public JimuReport render(RenderInfo renderInfo) {
        // 使用数据源渲染行模板
        this.renderRowsTemplate();
        // 对行进行渲染
        JSONObject newRows = this.renderRows(renderInfo, getRows());
        // 对新行进行扩展,比如当动态行的时候
        JSONObject rows = this.expandDynamicRows(renderInfo, newRows);
        // 填充虚拟单元格
        if (OkConvertUtils.isNotEmpty(getQrCodeList())) {
            this.fillVirtualCells(rows, getQrCodeList());
        }
        if (OkConvertUtils.isNotEmpty(getChartList())) {
        }
        if (OkConvertUtils.isNotEmpty(getImgList())) {
        }
        // The row count "len" is the number of rendered row entries plus 20, e.g. 12 entries give
        // 32.
        rows.put("len", rows.size() + 20);
        // 修改行的内容
        getJsonObject().put("rows", rows);
        // Merges and column length come from renderInfo as updated during rendering, and new
        // column headers are added over the existing cols.
        getJsonObject().put("merges", renderInfo.getMerges());
        getCols().put("len", renderInfo.getLen());
        // 填充新列头
        if (OkConvertUtils.isNotEmpty(renderInfo.getNewCols())) {
            getCols().putAll(renderInfo.getNewCols());
        }
        JimuReport jimuReport = this.getJimuReport();
        jimuReport.setJsonStrJson(getJsonObject());
        // 清理资源
        this.reset();
        // The report is taken and given its JSON before reset runs.
        return jimuReport;
    }

    /**
     * 填充虚拟单元格
     *
     * @param rows 渲染后数据
     * @param jsonArray 虚拟单元格信息
     */
    private void fillVirtualCells(JSONObject rows, JSONArray jsonArray) {
        for (Object obj : jsonArray) {
            JSONObject jsonObject = (JSONObject) obj;
            // 二维码填充的起始行
            Integer row = jsonObject.getInteger("row");
            // 二维码填充的起始列
            Integer col = jsonObject.getInteger("col");
            // 二维码占的列计数
            Integer colspan = OkConvertUtils.getInt(jsonObject.getInteger("colspan"), 0);
            // 二维码绑定的id
            String layerId = jsonObject.getString("layer_id");
            // Only QR entries at or right of column getTagCount() are filled, and only when their
            // row exists in the rendered rows.
            if (col >= this.getTagCount()) {
                JSONObject r = rows.getJSONObject(row.toString());
                if (OkConvertUtils.isNotEmpty(r)) {
                    JSONObject cells = r.getJSONObject("cells");
                    // Fills colspan cells starting at col, at least one: colspan 3 fills col to
                    // col+2, while colspan 0 or missing fills just col. Existing cells there are
                    // overwritten with empty text and a "virtual" layer id.
                    Integer t = colspan - 1 >= 0 ? colspan - 1 : colspan;
                    for (int n = col; n <= col + t; n++) {
                        JSONObject j = new JSONObject();
                        j.put("text", "");
                        j.put("virtual", layerId);
                        cells.put("" + n, j);
                    }
                }
            }
        }
    }

    /**
     * 使用数据源渲染行模板
     */
    private void renderRowsTemplate() {
        // Builds the FreeMarker model: a ReportDbInfo entry maps to the first record of its list,
        // or a plain Object when the list is empty. Any other entry maps to its value as is. The
        // "expData" entry's map is merged into expDataMap for each entry visited.
        Map map = new LinkedHashMap<>(5);
        Map expDataMap = new LinkedHashMap<>(5);
        List l = new ArrayList<>();
        for (Map.Entry entry : getDataList().entrySet()) {
            String dataKey = (String) entry.getKey();
            Object reportDbInfo = getDataList().get(dataKey);
            Object expData = getDataList().get("expData");
            if (OkConvertUtils.isNotEmpty(expData)) {
                Map dataMap = (Map) expData;
                expDataMap.putAll(dataMap);
            }
            if (reportDbInfo instanceof ReportDbInfo) {
                ReportDbInfo renderInfo = (ReportDbInfo) reportDbInfo;
                List obj = renderInfo.getList();
                if (OkConvertUtils.isNotEmpty(obj)) {
                    map.put(dataKey, obj.get(0));
                } else {
                    map.put(dataKey, new Object());
                }
            } else {
                map.put(dataKey, entry.getValue());
            }
        }
        // The rows JSON is handled as one string, so expData keys are replaced as plain text
        // anywhere they occur.
        String template = getRows().toString();
        if (OkConvertUtils.isNotEmpty(expDataMap)) {
            for (Map.Entry expData : (Set<Map.Entry>) expDataMap.entrySet()) {
                Object key = expData.getKey();
                Object value = expData.getValue();
                if (OkConvertUtils.isNotEmpty(value)) {
                    // Backslashes and double quotes in the value are escaped so the text stays
                    // valid inside a JSON string; an empty value removes the key text.
                    template = template.replace(key.toString(), value.toString().replace("\\", "\\\\").replace("\"", "\\\""));
                } else {
                    template = template.replace(key.toString(), "");
                }
            }
        }
        // Hides "#{" from FreeMarker behind a marker. After rendering, the marker is turned into
        // "${", so those expressions are left in the cells for the later handlers.
        template = template.replaceAll("#\\{", "☯{");
        String dynamicRowsJson = FreeMarkerUtils.renderString(template, map);
        dynamicRowsJson = dynamicRowsJson.replaceAll("☯\\{", "\\${");
        // Unquotes embedded JSON objects: "{" becomes {" and "}" becomes "}, so a substituted text
        // such as "{"a":"b"}" ends up as {"a":"b"}.
        dynamicRowsJson = dynamicRowsJson.replace("\"{\"", "{\"").replace("\"}\"", "\"}");
        this.setRows(JmReportUtil.formatRows(JSONObject.parseObject(dynamicRowsJson)));
    }

    /**
     * 扩展动态行渲染处理
     *
     * @param renderInfo
     * @param rows
     * @return 扩展后的行集合
     */
    private JSONObject expandDynamicRows(RenderInfo renderInfo, JSONObject rows) {
        // 新的行集合
        JSONObject newRows = new JSONObject(true);
        // 动态行开始行号
        Integer dynamicRowBeginIndex = 0;
        // 动态行结束行号
        Integer dynamicRowEndIndex = 0;
        // 新行集合中的当前行号
        Integer dynamicIndex = 0;
        // rowIndex is the template row number and dynamicIndex the row number in newRows.
        // groupData carries the last non-empty cell handler result into the next cell. firstRender
        // is true until a row first expands. lastRowIndex is the last template row that was
        // expanded or written.
        Integer rowIndex = 0;
        Map groupData = new HashMap<>(5);
        Boolean firstRender = true;
        Integer lastRowIndex = 0;
        for (Map.Entry rowEntry : rows.entrySet()) {
            // key表示行号，value表示行内容
            Object row = rowEntry.getValue();
            if (row instanceof JSONObject) {
                JSONObject currentRow = (JSONObject) row;
                Object key = rowEntry.getKey();
                // Rows with an empty key or key "-1" are not rendered or copied.
                if (OkConvertUtils.isEmpty(key) || "-1".equals(key)) {
                    continue;
                }
                rowIndex = Integer.parseInt(key.toString());
                JSONObject cells = currentRow.getJSONObject("cells");
                if (cells != null && cells instanceof JSONObject) {
                    // renderCell gets the live cells object, so the loop runs over a copy and is
                    // not disturbed by changes made to cells.
                    JSONObject originalCells = (JSONObject) cells.clone();
                    // 对列遍历处理
                    for (Map.Entry cellsObjectEntry : originalCells.entrySet()) {
                        Object cell = cellsObjectEntry.getValue();
                        if (cell instanceof JSONObject) {
                            String cellKey = cellsObjectEntry.getKey().toString();
                            JSONObject cellObject = (JSONObject) cell;
                            String cellText = cellObject.getString("text");
                            if (OkConvertUtils.isNotEmpty(cellText)) {
                                Map data = this.renderCell(renderInfo, currentRow, rowIndex, cells, cellKey, cellObject, cellText, groupData);
                                if (OkConvertUtils.isNotEmpty(data)) {
                                    groupData = data;
                                }
                            }
                            String virtual = cellObject.getString("virtual");
                            if (OkConvertUtils.isNotEmpty(virtual)) {
                                // A cell with a "virtual" id puts its whole row into newRows at
                                // the current output index and moves the linked charts there.
                                this.copyVirtualRow(newRows, dynamicIndex, currentRow, virtual);
                            }
                            // Puts the original cell back only when its key is no longer in cells.
                            cells.putIfAbsent(cellKey, cellObject);
                        }
                    }
                    currentRow.put("cells", cells);
                }
                // The first rendered row fixes the starting output index, e.g. a template starting
                // at row 2 starts output at 2.
                if (dynamicIndex == 0) {
                    dynamicIndex = rowIndex;
                }
                Boolean dynamicRow = false;
                JSONObject dynamicRows = this.renderRow(renderInfo, rows, currentRow, rowIndex, dynamicIndex, firstRender);
                if (OkConvertUtils.isNotEmpty(dynamicRows) && dynamicRows.size() > 0) {
                    newRows.putAll(dynamicRows);
                    dynamicRow = true;
                    dynamicRowBeginIndex = rowIndex;
                    // Example: template row 3 expands into keys 3 to 7. The max key is 7, so
                    // dynamicIndex and dynamicRowEndIndex become 8, the begin index becomes 3 and
                    // lastRowIndex becomes 3.
                    int maxDynamicKey = dynamicRows.keySet().stream().mapToInt(Integer::parseInt).max().orElse(dynamicIndex + dynamicRows.size() - 1);
                    dynamicRowEndIndex = maxDynamicKey + 1;
                    dynamicIndex = maxDynamicKey + 1;
                    firstRender = false;
                    lastRowIndex = rowIndex;
                    // 当有渲染行，则要检查hidden下的项，需要存在隐藏规则的要进行偏移，增加动态行动态行开始行号
                    adjustHiddenRows(renderInfo, rowIndex, dynamicRows.size());
                }
                // 当前行是普通行的情况
                if (!dynamicRow) {
                    // First plain row after an expansion: the output index moves on by the
                    // template rows between the two, minus one. With begin 3 and row 4 it stays 8,
                    // which also becomes the end row used in formulas.
                    if (dynamicRowBeginIndex > 0) {
                        dynamicIndex = dynamicIndex + (rowIndex - dynamicRowBeginIndex - 1);
                        dynamicRowEndIndex = dynamicIndex;
                        dynamicRowBeginIndex = 0;
                    }
                    // A gap of n rows since the last handled template row adds n-2 to the output
                    // index, on top of the increment done after that row. The index never drops
                    // below the template row number.
                    if (lastRowIndex > 0) {
                        Integer n = rowIndex - lastRowIndex;
                        if (n > 1) {
                            dynamicIndex = dynamicIndex + (n - 2);
                        }
                    }
                    if (dynamicIndex < rowIndex) {
                        dynamicIndex = rowIndex;
                    }

                    final Integer finalDynamicRowEndIndex = dynamicRowEndIndex;
                    // 更新动态行内的公式
                    currentRow = RenderUtil.replaceRowText(currentRow, true, (row1, text) -> {
                        List letters = RegexMatches.findCellReferences(text);
                        // Only when exactly three reference parts are found: the first part
                        // becomes a range ending at the second part joined with the end row, e.g.
                        // end row 8 gives "<part0>:<part1>8". Custom function names are excluded
                        // from the rewrite.
                        if (OkConvertUtils.isNotEmpty(letters) && letters.size() == 3) {
                            // 将单元格引用扩展为到动态行结束行号的区域
                            text = text.replace((CharSequence) letters.get(0), (String) letters.get(0) + ":" + (String) letters.get(1) + finalDynamicRowEndIndex.toString());
                        }
                        return text;
                        // 过滤掉自定义函数
                    }, (String[]) ExpressUtil.functionTokens.toArray(new String[0]));
                    final int finalDynamicIndex = dynamicIndex;
                    // Rows added by the expansion, e.g. output index 8 minus last row 3 gives 5. A
                    // "::" reference whose third part is 2 then becomes the second part joined
                    // with 2+5-1=6.
                    int dynamicCount = finalDynamicIndex - lastRowIndex;
                    // 更新行内的相对行号引用
                    currentRow = RenderUtil.replaceRowText(currentRow, true, (row12, s) -> {
                        s = s.trim();
                        List letters = RegexMatches.findCellReferences(s);
                        if (OkConvertUtils.isNotEmpty(letters) && (letters.size() % 3 == 0)) {
                            for (int i = 0; i < letters.size() / 3 ; i++) {
                                // 每一组3个元素
                                int ix = i * 3;
                                int finalRowIx = Integer.parseInt((String) letters.get(ix+2)) + dynamicCount - 1;
                                s = s.replace("::" + (String) letters.get(ix), (String) letters.get(ix+1) + finalRowIx);
                            }

                        }
                        return s;
                    });
                    // 当前行内容完整，则放入行集合中
                    if (OkConvertUtils.isNotEmpty(currentRow)) {
                        JSONObject cellsObj = currentRow.getJSONObject("cells");
                        Integer rowHeight = currentRow.getInteger("height");
                        // A row is written only if it still has cells or an explicit height, so
                        // empty rows leave a gap in the new numbering.
                        if (OkConvertUtils.isNotEmpty(cellsObj) || rowHeight != null) {
                            newRows.put(dynamicIndex.toString(), currentRow);
                        }
                    }
                    // 记录上次渲染的行的index
                    lastRowIndex = rowIndex;
                    // The next plain row goes below this one, but never above its own template row
                    // number.
                    dynamicIndex++;
                    if (rowIndex > dynamicIndex) {
                        dynamicIndex = rowIndex;
                    }
                }
            }
        }
        return newRows;
    }

    /**
     * 将虚拟单元格所在行放入新行集合，并把绑定的图表移动到新的行号
     *
     * @param newRows
     * @param dynamicIndex
     * @param currentRow
     * @param virtualId
     */
    private void copyVirtualRow(JSONObject newRows, Integer dynamicIndex, JSONObject currentRow, String virtualId) {
        // The row is stored at the current output index. Every chart with the same layer_id gets
        // that row, and each virtualCellRange pair that started on the chart's old row is moved to
        // it as well.
        newRows.put(dynamicIndex.toString(), currentRow);
        JSONArray chartList = getChartList();
        if (OkConvertUtils.isNotEmpty(chartList)) {
            int virtualNewRow = dynamicIndex;
            chartList.stream()
                    .filter(Objects::nonNull)
                    .map(o -> (JSONObject) o)
                    .filter(o -> virtualId.equals(o.getString("layer_id")))
                    .forEach(o -> {
                        int oldRow = o.getIntValue("row");
                        o.put("row", virtualNewRow);
                        JSONArray virtualCellRange = o.getJSONArray("virtualCellRange");
                        for (Object cellRange : virtualCellRange) {
                            if (OkConvertUtils.isNotEmpty(cellRange)) {
                                JSONArray cellRangeArray = (JSONArray) cellRange;
                                if (cellRangeArray.getIntValue(0) == oldRow) {
                                    cellRangeArray.set(0, virtualNewRow);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * 调整报表hidden下隐藏项的位置
     *
     * @param dynamicRowBeginIx
     * @param step              偏移量
     */
    private static void adjustHiddenRows(RenderInfo renderInfo, Integer dynamicRowBeginIx, int step) {
        // Shifts the "hidden.rows" ranges and the keys of "hidden.conditions.rows" by the rows
        // added at dynamicRowBeginIx; single-row entries without ":" stay as they are.
        JSONObject hiddenRowsAndCols = renderInfo.getReport().getJsonStrJson().getJSONObject("hidden");
        if (OkConvertUtils.isNotEmpty(hiddenRowsAndCols) && hiddenRowsAndCols.containsKey("rows")) {
            JSONArray hiddenRowsJson = hiddenRowsAndCols.getJSONArray("rows");
            if (null != hiddenRowsJson && !hiddenRowsJson.isEmpty()) {
                for (int i = 0; i < hiddenRowsJson.size(); i++) {
                    Object o = hiddenRowsJson.get(i);
                    if (OkConvertUtils.isEmpty(o)) {
                        continue;
                    }
                    String hiddenRange = o.toString();
                    hiddenRowsJson.set(i, shiftHiddenRange(dynamicRowBeginIx, step, hiddenRange));
                }
            }

            // Process conditions.rows
            JSONObject conditions = hiddenRowsAndCols.getJSONObject("conditions");
            if (OkConvertUtils.isNotEmpty(conditions) && conditions.containsKey("rows")) {
                JSONObject rowsConditions = conditions.getJSONObject("rows");
                if (OkConvertUtils.isNotEmpty(rowsConditions)) {
                    JSONObject newRowConditions = new JSONObject();
                    for (String hiddenRange : rowsConditions.keySet()) {
                        String newKey = shiftHiddenRange(dynamicRowBeginIx, step, hiddenRange);
                        newRowConditions.put(newKey, rowsConditions.get(hiddenRange));
                    }
                    conditions.put("rows", newRowConditions);
                }
            }
        }
    }

    /**
     * 调整隐藏行计算
     *
     * @param dynamicRowBeginIx
     * @param hiddenRange
     * @return java.lang.String
     */
    private static String shiftHiddenRange(Integer dynamicRowBeginIx, int step, String hiddenRange) {
        if (!hiddenRange.contains(":")) {
            // 单行
            return hiddenRange;
        }
        String[] rangeSplit = hiddenRange.split(":");
        int begin = Integer.parseInt(rangeSplit[0]);
        int end = Integer.parseInt(rangeSplit[1]);

        // Example with begin row 3 and 5 rows added: "5:6" moves below the block to "9:10", "3:4"
        // starts at the block and only grows to "3:8", and "1:2" is unchanged.
        if (begin > dynamicRowBeginIx) {
            begin += (step - 1);
            end += (step - 1);
        } else if (begin == dynamicRowBeginIx) {
            // 边界，动态行正好规则在开头，只进行扩展偏移
            end += (step - 1);
        }
        return begin + ":" + end;
    }

    /**
     * 对行进行渲染
     *
     * @param renderInfo
     * @param rows
     * @return 渲染行的结果集
     */
    public JSONObject renderRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex, Integer dynamicRowEndIndex, Boolean firstRender) {
        // The first row handler whose supports accepts the row is used and its result returned.
        // prepare runs only while firstRender is true, and the caller passes its current output
        // index as the last index.
        if (OkConvertUtils.isNotEmpty(rowRenderHandlerMap)) {
            for (RowRenderHandler rowsRenderHandler : rowRenderHandlerMap.values()) {
                if (rowsRenderHandler.supports(renderInfo, currentRow)) {
                    if (firstRender) {
                        // 每次渲染行前置处理
                        rowsRenderHandler.prepare(renderInfo, rows);
                    }
                    // 渲染单行处理
                    JSONObject rowObject = rowsRenderHandler.processRow(renderInfo, rows, currentRow, rowIndex);
                    if (OkConvertUtils.isNotEmpty(rowObject)) {
                        currentRow = rowObject;
                    }
                    // 获取渲染行的结果集
                    JSONObject rowObj = rowsRenderHandler.renderDynamicRows(renderInfo, rows, currentRow, rowIndex, dynamicRowEndIndex);
                    // When no dynamic rows come back, any cell text still holding "${" is cleared
                    // in the row itself, so no unfilled expressions reach the output.
                    if (null == rowObj || rowObj.size() == 0) {
                        JSONObject cellObjs = currentRow.getJSONObject("cells");
                        if (null != cellObjs && cellObjs.size() > 0) {
                            //单元格循环
                            for (Map.Entry cellsObj : cellObjs.entrySet()) {
                                String cellKey = cellsObj.getKey().toString();
                                JSONObject cell = (JSONObject) cellsObj.getValue();
                                if (OkConvertUtils.isNotEmpty(cell)) {
                                    String text = cell.getString("text");
                                    if (OkConvertUtils.isNotEmpty(text) && text.indexOf("${") != -1) {
                                        cell.put("text","");
                                    }
                                }
                            }
                        }
                    }
                    // 直接返回结果集
                    return rowObj;
                }
            }
        }
        // Null when no handler map is set or no handler accepts the row; the caller then treats it
        // as a plain row.
        return null;
    }

    /**
     * 对单元格进行渲染
     *
     * @param renderInfo
     * @param row
     * @param rowIndex
     * @param cells
     * @param cellKey
     * @param cell
     * @param cellText
     * @return java.util.Map
     */
    public Map renderCell(RenderInfo renderInfo, JSONObject row, Integer rowIndex, JSONObject cells, String cellKey, JSONObject cell, String cellText, Map groupData) {
        // The first cell handler that accepts the cell prepares and renders it. A non-empty result
        // becomes groupData for the next cell, and null is returned when none accepts.
        if (OkConvertUtils.isNotEmpty(cellsRenderHandlerMap)) {
            for (CellRenderHandler cellsRenderHandler : cellsRenderHandlerMap.values()) {
                if (cellsRenderHandler.supports(cell, cellText)) {
                    cellsRenderHandler.prepare(renderInfo, cell, cellText);
                    return cellsRenderHandler.render(renderInfo, row, rowIndex, cells, cell, cellKey, cellText, groupData);
                }
            }
        }
        return null;
    }

    /**
     * 对行集合进行渲染
     *
     * @param renderInfo
     * @param rows
     * @return 渲染后的行集合
     */
    public JSONObject renderRows(RenderInfo renderInfo, JSONObject rows) {
        // The first accepting rows handler renders all rows; otherwise the rows come back
        // unchanged.
        if (OkConvertUtils.isNotEmpty(rowsRenderHandlerMap)) {
            for (RowsRenderHandler rowsRenderHandler : rowsRenderHandlerMap.values()) {
                if (rowsRenderHandler.supports(renderInfo, rows)) {
                    return rowsRenderHandler.render(renderInfo, rows);
                }
            }
        }
        return rows;
    }

}

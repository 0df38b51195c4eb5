/*
 * Turns a report template into the final sheet JSON. render fills static placeholders by
 * flattening the rows to a string, substituting expData values and running FreeMarker with the
 * first record of each dataset. It then expands dynamic rows through the registered handlers,
 * renumbering later rows and rewriting their formula references, hidden-row ranges and chart layer
 * positions. Finally it widens customGroup title merges, writes placeholder cells for QR-code
 * layers and stores rows, merges and cols back into the report. Rows, cols and the layer lists are
 * shared state inherited from RenderStrategy, and renderTemplate must run first because it
 * replaces that row set.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.CellRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.springframework.stereotype.Component;

/**
 * @Description: 默认渲染策略
 * 渲染静态内容并填充动态行
 *
 */
@Component("baseRenderStrategy")
@Slf4j
public class BaseRenderStrategy extends RenderStrategy {

    /**
     * A character from the Unicode private-use area, so it is unlikely to occur in real cell text
     * and can stand in for '=' while the rows exist only as one string.
     */
    private static final String EQUALS_PLACEHOLDER = "\ue000";

    @Override
    public boolean supports(RenderInfo ri) {
        // Delegates to the parent's isMatch with this class, so the strategy applies only to
        // reports that RenderStrategy maps to it.
        return isMatch(BaseRenderStrategy.class, ri);
    }

    @Override
    public JimuReport render(RenderInfo ri) {
        //1.渲染除动态行外的其它静态内容
        renderTemplate();
        //1.0 遍历行处理器，应用符合条件的行处理器
        JSONObject rows = this.applyRowsHandlers(ri, this.getRows());

        //2.填充循环动态行数据 并处理公式中的行号
        JSONObject newRows = this.expandDynamicRows(ri, rows);

        // 3. 重新计算 customGroup 标题的合并单元格
        this.fillCustomGroupMerges(ri, newRows);

        // 4. 填充虚拟单元格
        if (OkConvertUtils.isNotEmpty(this.getQrCodeList())) {
            // This runs after expansion, so the row numbers in the QR-code entries are looked up
            // among the output rows, not the template rows.
            this.fillVirtualCells(newRows, this.getQrCodeList());
        }
        if (OkConvertUtils.isNotEmpty(this.getChartList())) {

        }
        // Images are repositioned against the expanded rows, because their anchors refer to rows
        // that may have moved.
        if (OkConvertUtils.isNotEmpty(this.getImgList())) {
            //重置图片位置
            ReportUtil.expandLoopImages(this.getDataList(), this.getJsonObject(), newRows);
        }

        // 5. 处理其他静态内容
        newRows.put("len", newRows.size() + 20);
        // The row count is stored in len with 20 spare rows. The "len" key itself is added after
        // size() is read, so it is not counted.
        this.getJsonObject().put("rows", newRows);
        this.getJsonObject().put("merges", ri.getMerges());
        this.getCols().put("len", ri.getLen());
        if (OkConvertUtils.isNotEmpty(ri.getNewCols())) {
            // Extra columns from the RenderInfo are merged over the template columns, so on the
            // same key the RenderInfo value replaces the template value.
            this.getCols().putAll(ri.getNewCols());
        }
        JimuReport jimuReport = this.getJimuReport();
        jimuReport.setJsonStrJson(this.getJsonObject());

        // The shared strategy state is cleared only after the JSON has been handed to the report,
        // so the returned object keeps the rendered data.
        this.clearData();
        return jimuReport;
    }

    /**
     * 为虚拟单元格（图层）所占的列位置写入占位单元格，
     * 占位单元格 text 为空，virtual 为图层 layer_id
     */
    private void fillVirtualCells(JSONObject rows, JSONArray qrCodeList) {
        // Each entry is expected to be a JSONObject; any other element would fail the cast.
        for (Object obj : qrCodeList) {
            JSONObject qrCodeObj = (JSONObject) obj;
            //位置[row , col]
            Integer row = qrCodeObj.getInteger("row");
            Integer col = qrCodeObj.getInteger("col");
            // A missing colspan is read as 0, and the next steps treat 0 the same as 1.
            Integer colspan = OkConvertUtils.getInt(qrCodeObj.getInteger("colspan"), 0);
            String id = qrCodeObj.getString("layer_id");

            // Only layers whose column is at or past getTagCount() get placeholder cells, and only
            // when the target row already exists. A missing row is never created.
            if (col >= this.getTagCount()) {
                JSONObject rowObject = rows.getJSONObject(row.toString());
                if (OkConvertUtils.isNotEmpty(rowObject)) {
                    JSONObject cells = rowObject.getJSONObject("cells");
                    if (cells == null) {
                        cells = new JSONObject();
                        rowObject.put("cells", cells);
                    }
                    //跨列数减一
                    Integer exp = colspan.intValue() - 1 >= 0 ? colspan.intValue() - 1 : colspan;
                    for (int i = col; i <= col + exp; i++) {
                        JSONObject cellObject = new JSONObject();
                        cellObject.put("text", "");
                        cellObject.put("virtual", id);
                        // Any existing cell at these column keys is replaced, so its text is lost
                        // and it keeps only the layer id.
                        cells.put(i + "", cellObject);
                    }
                }
            }
        }
    }

    /**
     * 渲染freemarker前：把 ExpressUtil 判定为字面量的单元格 text 中的 '=' 临时替换为 U+E000。
     * 返回被改过的 cell JSONObject 列表。
     */
    private static List<JSONObject> escapeEqualsCells(JSONObject rows) {
        List<JSONObject> touched = new java.util.ArrayList<>();
        for (Object rowVal : rows.values()) {
            // Non-object entries, such as the "len" number, are skipped instead of failing the
            // cast.
            JSONObject rowObj = rowVal instanceof JSONObject ? (JSONObject) rowVal : null;
            if (rowObj == null) {
                continue;
            }
            JSONObject cells = rowObj.getJSONObject("cells");
            if (cells == null) {
                continue;
            }
            for (Object cellVal : cells.values()) {
                if (!(cellVal instanceof JSONObject)) {
                    continue;
                }
                // Only cells that ExpressUtil treats as literals are escaped. Formula cells keep
                // '=' so the later steps still recognise them.
                if (!ExpressUtil.isLiteral(((JSONObject) cellVal).getString("text"))) {
                    continue;
                }
                JSONObject cellObj = (JSONObject) cellVal;
                String text = cellObj.getString("text");
                cellObj.put("text", text.replace("=", EQUALS_PLACEHOLDER));
                // The cell objects themselves are collected, not copies, so restoreEqualsCells can
                // undo the change in place.
                touched.add(cellObj);
            }
        }
        return touched;
    }

    /**
     * 把 escapeEqualsCells 临时替换的 U+E000 还原回 '='。
     * 只需回扫 escapeEqualsCells 返回的那些 cell，不必再全树遍历。
     */
    private static void restoreEqualsCells(List<JSONObject> cells) {
        for (JSONObject cellObj : cells) {
            // Every collected cell still has a text value here, because only cells with literal
            // text were collected.
            cellObj.put("text", cellObj.getString("text").replace(EQUALS_PLACEHOLDER, "="));
        }
    }

    //渲染静态内容
    private void renderTemplate() {
        //每个数据集取第一条数据用于静态内容渲染
        Map<String, Object> dataSetMapFirst = new LinkedHashMap<>(5);
        //用于替换expData
        Map<String, Object> dataSetExpData = new LinkedHashMap<>(5);
        //存储循环数据数据
        List<Map<String, Object>> dataSetMap = new ArrayList<>();

        for (Map.Entry<String, Object> dataSet : this.getDataList().entrySet()) {
            String key = dataSet.getKey();
            // value2 is the same object as dataSet.getValue(). The expData entry is read again on
            // every pass, so its map is merged once per dataset; repeated keys simply overwrite
            // each other.
            Object value2 = this.getDataList().get(key);
            Object expData = this.getDataList().get("expData");

            if (OkConvertUtils.isNotEmpty(expData)) {
                Map<String, Object> expDatas = (Map<String, Object>) expData;
                dataSetExpData.putAll(expDatas);
            }

            // For database datasets only the first record is exposed to FreeMarker, so a static
            // cell such as ${ds.name} shows the first row's value.
            if (value2 instanceof ReportDbInfo rdb) {
                List<Map<String, Object>> lists = rdb.getList();
                if (OkConvertUtils.isNotEmpty(lists)) {
                    dataSetMapFirst.put(key, lists.get(0));
                } else {
                    // An empty dataset still gets an entry, so its key stays defined in the
                    // FreeMarker model.
                    dataSetMapFirst.put(key, new Object());
                }
            } else {
                // Non-database entries, including expData itself, are passed through unchanged
                // under their own key.
                dataSetMapFirst.put(key, dataSet.getValue());
            }
        }
        JSONObject rowMapFirst;
        // 临时替换字面量单元格 text 中的 '=' 为占位符，转为字符串后立即还原单元格对象
        List<JSONObject> escapedCells = escapeEqualsCells(this.getRows());
        // Only this string copy carries the placeholders. The tree is restored on the next line,
        // so getRows() is unchanged until setRows.
        String rowDataStr = this.getRows().toString();
        restoreEqualsCells(escapedCells);
        if (OkConvertUtils.isNotEmpty(dataSetExpData)) {
            for (Map.Entry<String, Object> v : dataSetExpData.entrySet()) {
                //变量
                Object varName = v.getKey();
                //expData 替换后的结果
                Object varValue = v.getValue();
                if (OkConvertUtils.isNotEmpty(varValue)) {
                    // Backslashes and double quotes in the value are escaped, so the substituted
                    // text stays valid inside the JSON string literal it lands in. While this
                    // runs, literal cells hold the placeholder instead of '=', so a key containing
                    // '=' cannot match inside them.
                    rowDataStr = rowDataStr.replace(varName.toString(), varValue.toString().replace("\\", "\\\\").replace("\"", "\\\""));
                } else {
                    // Empty values delete the variable token instead of leaving it in the cell.
                    rowDataStr = rowDataStr.replace(varName.toString(), "");
                }
            }
        }
        // 把临时占位符 U+E000 还原回 '='
        rowDataStr = rowDataStr.replace(EQUALS_PLACEHOLDER, "=");
        // #{ is masked so FreeMarker leaves it alone. It is restored as ${ afterwards, so those
        // markers reach the row handlers as placeholders.
        rowDataStr = rowDataStr.replaceAll("#\\{", "☯{");
        //静态数据字段赋值
        rowDataStr = FreeMarkerUtils.renderTemplate(rowDataStr, dataSetMapFirst);
        rowDataStr = rowDataStr.replaceAll("☯\\{", "\\${");
        //去掉包裹 JSON 对象的多余引号
        rowDataStr = rowDataStr.replace("\"{\"", "{\"").replace("\"}\"", "\"}");
        rowMapFirst = JSONObject.parseObject(rowDataStr);
        // From here on getRows() returns the rendered rows. render then passes them to the rows
        // handlers.
        this.setRows(rowMapFirst);
    }

    /**
     * 	循环动态行数据
     * @param ri
     * @param rows
     * @return
     */
    private JSONObject expandDynamicRows(RenderInfo ri, JSONObject rows) {
        //新数据
        JSONObject newRows = new JSONObject(true);
        //上一个动态行的原始行号
        Integer dynBeginRow = 0;
        //动态行结束填充行
        Integer dynEndRow = 0;
        //当前输出行号
        Integer newRow = 0;
        //当前原始行号
        Integer oldRow = 0;
        //单元格处理器返回的分组数据
        Map<Object, Map<String, List<JSONObject>>> dynLoopsMap = new HashMap<>(5);
        //是否首次渲染动态行
        Boolean handlerDynamic = true;
        //记录上一个处理的原始行，相隔行数计算
        Integer beforeRow = 0;
        //动态块范围集合, key=动态占位行, value=[beginRow, endRow]
        Map<Integer, int[]> dynRangeMap = new HashMap<>(5);
        // Template rows are walked in the order the rows object returns them. newRow tracks the
        // output position and drifts ahead of oldRow by the number of rows each dynamic block
        // adds.
        for (Map.Entry<String, Object> rowsEntry : rows.entrySet()) {
            Object rowsEntryValue = rowsEntry.getValue();
            if (!(rowsEntryValue instanceof JSONObject)) {
                continue;
            }
            //获取excel行数据
            JSONObject currRow = (JSONObject) rowsEntryValue;
            Object rowsEntryKey = rowsEntry.getKey();
            // The "-1" row and empty keys are never copied into the output.
            if (OkConvertUtils.isEmpty(rowsEntryKey) || "-1".equals(rowsEntryKey)) {
                continue;
            }
            oldRow = Integer.parseInt(rowsEntryKey.toString());
            JSONObject cellsObject = currRow.getJSONObject("cells");
            // 收集本行的虚拟单元格图层id
            Set<String> virtualIds = new LinkedHashSet<>();
            // Rows without cells still go through the row handlers and can still be output if they
            // have a height.
            if (null != cellsObject && cellsObject instanceof JSONObject) {
                // 遍历单元格拷贝并应用单元格处理器
                JSONObject cloneObject = (JSONObject) cellsObject.clone();
                for (Map.Entry<String, Object> cellsObjectEntry : cloneObject.entrySet()) {
                    Object value = cellsObjectEntry.getValue();
                    if(value instanceof JSONObject){
                        String cellKey = cellsObjectEntry.getKey().toString();
                        JSONObject cellObj = (JSONObject) value;
                        String cellText = cellObj.getString("text");
                        if (OkConvertUtils.isNotEmpty(cellText)) {
                            Map dataloops = this.applyCellHandlers(
                                    ri, currRow, oldRow, cellsObject, cellKey, cellObj, cellText, dynLoopsMap);
                            if (OkConvertUtils.isNotEmpty(dataloops)) {
                                // The group map is replaced only when a handler returns something
                                // non-empty, so groups built by earlier cells are kept otherwise.
                                dynLoopsMap = dataloops;
                            }
                        }

                        String virtualId = cellObj.getString("virtual");
                        if (OkConvertUtils.isNotEmpty(virtualId)) {
                            virtualIds.add(virtualId);
                        }

                        // 将单元格重新放入cells
                        cellsObject.putIfAbsent(cellKey, cellObj);
                    }
                }
                // 更新行中的单元格
                currRow.put("cells", cellsObject);
            }
            //首次定位输出行
            if (newRow.intValue() == 0) {
                // While newRow is still 0 it takes the current template row, so output starts at
                // the first template row's number.
                newRow = oldRow;
            }

            // 是否为动态行
            Boolean isDynamicRow = false;
            // 应用行处理器，返回生成的动态行
            JSONObject rowDataLoops = this.applyRowHandlers(ri, rows, currRow, oldRow, newRow, handlerDynamic);
            // A non-empty result means the row handler expanded this template row into generated
            // rows, keyed by output row number.
            if (OkConvertUtils.isNotEmpty(rowDataLoops) && rowDataLoops.size() > 0) {
                newRows.putAll(rowDataLoops);
                for (String id : virtualIds) {
                    // Layers anchored on the template row move to the first output row of the
                    // generated block.
                    shiftVirtualLayers(newRow, id);
                }
                isDynamicRow = true;
                dynBeginRow = oldRow;

                // 生成行中最大的行号
                int maxDynamicRow = rowDataLoops.keySet().stream().filter(key -> key != null && key.matches("\\d+")).mapToInt(Integer::parseInt).max().orElse(newRow + rowDataLoops.size() - 1);

                // 跳过所有新增行
                newRow = maxDynamicRow + 1;
                dynEndRow = maxDynamicRow + 1;
                // After the first dynamic block, handlers are no longer asked to prepareRows.
                handlerDynamic = false;
                //记录本次动态行（excel填充行）
                beforeRow = oldRow;

                // 生成行中最小的行号
                int minDynamicRow = rowDataLoops.keySet().stream().filter(key -> key != null && key.matches("\\d+")).mapToInt(Integer::parseInt).min().orElse(oldRow);
                //key=动态占位行(excel行号), value=[beginRow, endRow](excel行号)
                dynRangeMap.put(oldRow + 1, new int[]{minDynamicRow + 1, maxDynamicRow + 1});
                // oldRow is passed as the dynamic row, so hidden ranges that start there are
                // stretched and ranges below it move down by the block size minus one.
                shiftHiddenRows(ri, oldRow, rowDataLoops.size());
            }
            // 静态行追加
            if (!isDynamicRow) {
                // 上个动态行之后的第一个静态行，按间隔推算输出行
                if (dynBeginRow.intValue() > 0) {
                    // Example: block from template row 3 ends with newRow 8. The next template row
                    // 4 gives 8 + (4 - 3 - 1) = 8, so it follows the block directly.
                    dynEndRow = newRow = newRow + (oldRow - dynBeginRow - 1);
                    dynBeginRow = 0;
                }

                if (beforeRow > 0) {
                    // 与上一处理行的间隔
                    Integer span = oldRow - beforeRow;
                    if (span > 1) {
                        // Skipped template rows keep part of their gap. Example: after output row
                        // 2 from template row 1, template row 4 gives span 3 and newRow 3. The
                        // check below then raises it to 4.
                        newRow += span - 2;
                    }
                }
                //输出行不小于原始行
                if (newRow < oldRow) {
                    newRow = oldRow;
                }
                // The lambda can only capture an effectively final value, so the current block end
                // is copied here.
                Integer finalDynEndRow = dynEndRow;
                currRow = RenderUtil.replaceTaggedCells(currRow, true, (row, cell) -> {
                    if (!cell.contains("=")) {
                        return cell;
                    }
                    List<String> matches = RegexMatches.collectCellRefs(cell);
                    if (OkConvertUtils.isNotEmpty(matches)) {
                        // collectCellRefs yields groups of three: full match, column, row. Exactly
                        // three means a single reference, so a range formula is tried first and
                        // the reference is shifted only if nothing changed.
                        if (matches.size() == 3) {
                            // 先整体替换区域公式，未变化时再替换单个引用
                            String blockReplaced = RegexMatches.expandAggregates(cell, finalDynEndRow.toString(), ExpressUtil.functionTokens, dynRangeMap);
                            // If the range rewrite changed nothing, the single reference is
                            // rewritten on its own with buildRangeRef against the block end and
                            // ranges.
                            if (!blockReplaced.equals(cell)) {
                                cell = blockReplaced;
                            } else {
                                cell = cell.replace(matches.get(0), RegexMatches.buildRangeRef(matches.get(1), matches.get(2), finalDynEndRow.toString(), dynRangeMap));
                            }
                        } else if (matches.size() > 3) {
                            // 多个单元格引用
                            cell = RegexMatches.expandAggregates(cell, finalDynEndRow.toString(), ExpressUtil.functionTokens, dynRangeMap);
                        }
                    }
                    return cell;
                }, ExpressUtil.functionTokens.toArray(new String[0]));
                //输出行与上一处理行的差
                int acc = newRow - beforeRow;
                int trueEntryTagRow = oldRow + 1;
                currRow = RenderUtil.replaceDoubleColonCells(currRow, true, (row, cell) -> {
                    cell = cell.trim();
                    List<String> matches = RegexMatches.collectCellRefs(cell);
                    if (OkConvertUtils.isNotEmpty(matches) && matches.size() % 3 == 0) {
                        for (int i = 0; i < matches.size() / 3; i++) {
                            int index = i * 3;
                            // 引用行号加上偏移，再减去动态块带来的偏移
                            int target = Integer.parseInt(matches.get(index + 2)) + acc - 1;
                            target -= RenderUtil.sumBlockRows(dynRangeMap, Integer.parseInt(matches.get(index + 2)), trueEntryTagRow);
                            // Only the "::"-prefixed form is replaced. The same reference written
                            // without the prefix is left unchanged.
                            cell = cell.replace("::" + matches.get(index), matches.get(index + 1) + target);
                        }
                    }
                    return cell;
                });
                if (OkConvertUtils.isNotEmpty(currRow)) {
                    JSONObject cells = currRow.getJSONObject("cells");
                    Integer height = currRow.getInteger("height");
                    // 有单元格或设置了高度的行才输出
                    if (OkConvertUtils.isNotEmpty(cells) || (height != null)) {
                        // Rows with neither cells nor a height are dropped, but newRow still
                        // advances, so their position stays empty in the output.
                        newRows.put(newRow.toString(), currRow);
                    }
                }
                for (String id : virtualIds) {
                    shiftVirtualLayers(newRow, id);
                }
                // beforeRow and newRow move on together, so the gap check for the next template
                // row is measured from this one.
                beforeRow = oldRow;
                newRow++;
                if (oldRow > newRow) {
                    newRow = oldRow;
                }
            }
        }
        return newRows;
    }

    /**
     * 将 layer_id 为 id 的图层移动到 newRow，
     * 同时更新 virtualCellRange 中起始行与原行相同的范围
     */
    private void shiftVirtualLayers(Integer newRow, String id) {
        // Only the chart list is searched for the layer id. Other layer lists are not moved here.
        JSONArray charts = this.getChartList();
        if (OkConvertUtils.isNotEmpty(charts)) {
            int virtualNewRow = newRow;
            charts.stream().filter(Objects::nonNull).map(item -> (JSONObject) item)
                    .filter(chartObject -> id.equals(chartObject.getString("layer_id")))
                    .forEach(chartObject -> {
                        int oldRow = chartObject.getIntValue("row");
                        // The old row is read before it is overwritten, so matching
                        // virtualCellRange entries can be found afterwards.
                        chartObject.put("row", virtualNewRow);
                        JSONArray gc = chartObject.getJSONArray("virtualCellRange");
                        for (Object o : gc) {
                            if (OkConvertUtils.isNotEmpty(o)) {
                                JSONArray arr = (JSONArray) o;
                                // Only ranges whose first element equals the layer's previous row
                                // are moved. Other elements of the range keep their values.
                                if (arr.getIntValue(0) == oldRow) {
                                    arr.set(0, virtualNewRow);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * 动态行展开后，调整隐藏行及隐藏行条件中的行范围
     */
    private static void shiftHiddenRows(RenderInfo ri, Integer newRow, int shift) {
        // The hidden settings are edited in place inside the report JSON. They are shifted once
        // for each dynamic block found.
        JSONObject hidden = ri.getReport().getJsonStrJson().getJSONObject("hidden");
        if (OkConvertUtils.isNotEmpty(hidden) && hidden.containsKey("rows")) {
            // 隐藏行范围
            JSONArray hiddenRows = hidden.getJSONArray("rows");
            if (null != hiddenRows && !hiddenRows.isEmpty()) {
                for (int i = 0; i < hiddenRows.size(); i++) {
                    Object row = hiddenRows.get(i);
                    if (OkConvertUtils.isEmpty(row)) {
                        continue;
                    }
                    String range = row.toString();
                    // Entries are rewritten in place. Non-empty entries are converted with
                    // toString before shifting.
                    hiddenRows.set(i, shiftRowRange(newRow, shift, range));
                }
            }

            // 隐藏行条件的行范围
            JSONObject cellyuan = hidden.getJSONObject("conditions");
            if (OkConvertUtils.isNotEmpty(cellyuan) && cellyuan.containsKey("rows")) {
                JSONObject rowConfig = cellyuan.getJSONObject("rows");
                if (OkConvertUtils.isNotEmpty(rowConfig)) {
                    // Condition keys are row ranges, so the map is rebuilt under the shifted keys.
                    // The values are carried over unchanged.
                    JSONObject newConfig = new JSONObject();
                    for (String key : rowConfig.keySet()) {
                        String newKey = shiftRowRange(newRow, shift, key);
                        newConfig.put(newKey, rowConfig.get(key));
                    }
                    cellyuan.put("rows", newConfig);
                }
            }
        }
    }

    private static String shiftRowRange(Integer newRow, int shift, String range) {
        // A range without ':' is returned unchanged. Non-numeric parts would throw
        // NumberFormatException.
        if (!range.contains(":")) {
            return range;
        }
        String[] parts = range.split(":");
        int start = Integer.parseInt(parts[0]);
        int end = Integer.parseInt(parts[1]);
        //起始行在动态行之后整体下移；起始行为动态行时仅扩展结束行
        if (start > newRow) {
            // Example with dynamic row 3 and shift 5: "5:6" becomes "9:10", "3:4" becomes "3:8"
            // and "1:2" is unchanged.
            start += shift - 1;
            end += shift - 1;
        } else if (start == newRow) {
            end += shift - 1;
        }
        return start + ":" + end;
    }

    public Map applyCellHandlers(RenderInfo ri, JSONObject row, Integer oldRow, JSONObject cells, String cellKey, JSONObject cellObj, String cellText, Map dynLoopsMap) {
        //应用第一个匹配的单元格处理器
        if (OkConvertUtils.isNotEmpty(cellsRenderHandlerMap)) {
            // Handlers are tried in map order. Only the first one that accepts the cell renders it
            // and returns groups, so later handlers never see that cell.
            for (RowRenderHandler handler : cellsRenderHandlerMap.values()) {
                if (handler.accepts(cellObj, cellText)) {
                    handler.render(ri, cellObj, cellText);
                    return handler.collectGroups(ri, row, oldRow, cells, cellObj, cellKey, cellText, dynLoopsMap);
                }
            }
        }
        // When no handler accepts, the result is null and the caller keeps its current group map.
        return null;
    }

    public JSONObject applyRowHandlers(RenderInfo ri, JSONObject rows, JSONObject currRow, Integer oldRow, Integer newRow, Boolean handlerDynamic) {
        //应用第一个匹配的行处理器
        if (OkConvertUtils.isNotEmpty(rowRenderHandlerMap)) {
            for (CellRenderHandler handler : rowRenderHandlerMap.values()) {
                // Only the first handler that accepts the row runs. A null return means no handler
                // accepted the row, and the caller then treats it as a static row.
                if (handler.accepts(ri, currRow)) {
                    //首次渲染动态行时初始化
                    if (handlerDynamic) {
                        // prepareRows gets the whole row set only until the first dynamic block is
                        // produced, because the caller clears handlerDynamic after that.
                        handler.prepareRows(ri, rows);
                    }
                    JSONObject rowRes = handler.handleRow(ri, rows, currRow, oldRow);
                    if (OkConvertUtils.isNotEmpty(rowRes)) {
                        // handleRow may swap in a new row object. The later steps work on that
                        // replacement, but the caller's currRow is not changed.
                        currRow = rowRes;
                    }

                    JSONObject rowDataLoops = handler.processRow(ri, rows, currRow, oldRow, newRow);
                    if (null == rowDataLoops || rowDataLoops.size() == 0) {
                        //未生成动态行时，清空仍含 ${ 的单元格文本
                        JSONObject cellObjs = currRow.getJSONObject("cells");
                        if (null != cellObjs && cellObjs.size() > 0) {
                            for (Map.Entry<String, Object> cellsObj : cellObjs.entrySet()) {
                                String cellKey = cellsObj.getKey().toString();
                                JSONObject dataCellObj = (JSONObject) cellsObj.getValue();
                                if (OkConvertUtils.isNotEmpty(dataCellObj)) {
                                    String dataCellText = dataCellObj.getString("text");
                                    // When no rows are produced, any text still holding ${ is
                                    // blanked, so unresolved placeholders do not appear in the
                                    // output.
                                    if (OkConvertUtils.isNotEmpty(dataCellText) && dataCellText.indexOf("${") != -1) {
                                        dataCellObj.put("text", "");
                                    }
                                }
                            }
                        }
                    }
                    return rowDataLoops;

                }
            }

        }
        return null;
    }

    public JSONObject applyRowsHandlers(RenderInfo ri, JSONObject rows) {
        //应用第一个匹配的多行处理器
        if (OkConvertUtils.isNotEmpty(rowsRenderHandlerMap)) {
            for (RowsRenderHandler handler : rowsRenderHandlerMap.values()) {
                if (handler.support(ri, rows)) {
                    // The first supporting handler transforms the whole row set before expansion.
                    // If none supports it, the rows pass through unchanged.
                    return handler.render(ri, rows);
                }
            }
        }
        return rows;
    }

    /**
     * 存在 customGroup 分组列时，将其上方标题行第一个非空单元格的合并列数扩展到数据区最右列
     */
    private void fillCustomGroupMerges(RenderInfo ri, JSONObject rows) {
        if (OkConvertUtils.isEmpty(rows)) {
            return;
        }

        // ============================================================
        // 步骤 1：收集 customGroup 分组列
        // ============================================================
        List<GroupColumn> custCols = new ArrayList<>();
        if (OkConvertUtils.isNotEmpty(ri.groupColumnList)) {
            for (GroupColumn gc : ri.groupColumnList) {
                // Only group columns whose direction is customGroup take part. Without them no
                // merge is changed.
                if ("customGroup".equals(gc.getDirection())) {
                    custCols.add(gc);
                }
            }
        }
        if (custCols.isEmpty()) {
            return;
        }

        // ============================================================
        // 步骤 2：找分组列所在的最小行号
        // ============================================================
        int firstCustRow = Integer.MAX_VALUE;
        for (GroupColumn gc : custCols) {
            try {
                // Row keys that are not numbers are ignored. A smallest row of 0 returns early,
                // because no title row could sit above it.
                int r = Integer.parseInt(gc.getRowKey());
                firstCustRow = Math.min(firstCustRow, r);
            } catch (NumberFormatException ignore) {
            }
        }
        if (firstCustRow == Integer.MAX_VALUE || firstCustRow <= 0) {
            return;
        }

        // ============================================================
        // 步骤 3：取其上方一行作为标题行
        // ============================================================
        JSONObject titleRow = rows.getJSONObject(String.valueOf(firstCustRow - 1));
        if (OkConvertUtils.isEmpty(titleRow)) {
            return;
        }

        // ============================================================
        // 步骤 4：计算数据区最右列（含最后单元格的合并列数）
        // ============================================================
        int dataRightCol = 0;
        for (GroupColumn gc : custCols) {
            JSONObject customRow = rows.getJSONObject(gc.getRowKey());
            if (OkConvertUtils.isEmpty(customRow)) {
                continue;
            }
            JSONObject customCells = customRow.getJSONObject("cells");
            if (OkConvertUtils.isEmpty(customCells)) {
                continue;
            }
            int rowMax = 0;
            for (String ck : customCells.keySet()) {
                try {
                    // Column keys that are not numbers are skipped, so rowMax is the highest
                    // numeric column key.
                    rowMax = Math.max(rowMax, Integer.parseInt(ck));
                } catch (NumberFormatException ignore) {
                }
            }
            // 加上最后一个单元格的合并列数
            JSONObject lastCell = customCells.getJSONObject(String.valueOf(rowMax));
            if (OkConvertUtils.isNotEmpty(lastCell)) {
                JSONArray lastMerge = lastCell.getJSONArray("merge");
                if (lastMerge != null && lastMerge.size() == 2) {
                    // The last cell's column span is added. Example: the last cell at column 6
                    // with merge [0,2] gives a right edge of 8.
                    rowMax += lastMerge.getIntValue(1);
                }
            }
            dataRightCol = Math.max(dataRightCol, rowMax);
        }
        if (dataRightCol <= 0) {
            return;
        }

        // ============================================================
        // 步骤 5：找第一个非空标题单元格，将其合并列扩展到数据区最右列
        // ============================================================
        JSONObject titleCells = titleRow.getJSONObject("cells");
        if (OkConvertUtils.isEmpty(titleCells)) {
            return;
        }

        // Only the first non-blank title cell that has a numeric key, in the object's iteration
        // order, is widened. The loop stops after it.
        for (Map.Entry<String, Object> entry : titleCells.entrySet()) {
            Object v = entry.getValue();
            if (!(v instanceof JSONObject)) {
                continue;
            }
            JSONObject cell = (JSONObject) v;
            String text = cell.getString("text");
            if (OkConvertUtils.isEmpty(text) || OkConvertUtils.isEmpty(text.trim())) {
                continue;
            }
            int titleCol;
            try {
                titleCol = Integer.parseInt(entry.getKey());
            } catch (NumberFormatException ignore) {
                continue;
            }

            // Example: a title at column 2 with right edge 8 gets colspan 6. A title at or right
            // of the edge gets 0.
            int newColspan = Math.max(dataRightCol - titleCol, 0);

            JSONArray merge = cell.getJSONArray("merge");
            // The existing row span is kept when the cell has a two-element merge. Otherwise the
            // row span is written as 0.
            int rowspan = (merge != null && merge.size() == 2) ? merge.getIntValue(0) : 0;

            JSONArray newMerge = new JSONArray();
            newMerge.add(rowspan);
            newMerge.add(newColspan);
            cell.put("merge", newMerge);
            break;
        }
    }
}

/*
 * Default table strategy, chosen when the requested strategy name is "BaseRenderStrategy"; render
 * expects beforeRender to have filled the thread's state. resolveTemplate fills template
 * expressions from the first record of each dataset. Then the first matching rows handler may
 * rewrite the whole rows object. buildRows walks the rows in order, sends cells to cell handlers
 * and rows to row handlers, and gives each output row a new index. Image, chart and QR code layers
 * then reserve their cells, and the result is written back into the report's JSON string. Each
 * handler type is picked as the first bean in map order whose support returns true.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.constant.ExpConstant;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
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
 * 普通表格渲染策略
 */
@Component("baseRenderStrategy")
public class BaseRenderStrategy extends AbstractRenderStrategy {
    private static final Logger log = LoggerFactory.getLogger(BaseRenderStrategy.class);

    @Override
    public boolean support(RenderInfo renderInfo) {
        return matchesStrategy(BaseRenderStrategy.class, renderInfo);
    }

    /**
     * 报表渲染策略
     * @param renderInfo 渲染信息
     * @return Result
     */
    @Override
    public Result<JimuReport> render(RenderInfo renderInfo) {
        // resolveTemplate replaces the rows ThreadLocal, so the getRows() call below sees the
        // resolved template, not the raw one.
        this.resolveTemplate();

        JSONObject newRows = renderRows(renderInfo, getRows());
        JSONObject rowObject = buildRows(renderInfo, newRows);
        //外部图片、图表处理
        if (oConvertUtils.isNotEmpty(getQrcodeList())) {
            fillVirtualCells(rowObject, getQrcodeList());
        }
        if (oConvertUtils.isNotEmpty(getChartList())) {
            fillVirtualCells(rowObject, getChartList());
        }
        if (oConvertUtils.isNotEmpty(getImgList())) {
            fillVirtualCells(rowObject, getImgList());
        }
        // len is the number of output rows plus 20 spare rows; e.g. 30 rendered rows give 50.
        // fillVirtualCells adds cells only, never row keys, so the count is unaffected.
        rowObject.put("len", rowObject.size() + 20);
        getJson().put("rows", rowObject);
        getJson().put("merges", renderInfo.getMerges());
        // The column count comes from renderInfo as handlers left it. Any new columns created
        // during rendering are then laid over the template's column entries.
        getCols().put("len", renderInfo.getLen());
        //合并渲染后新增的列信息
        if (oConvertUtils.isNotEmpty(renderInfo.getNewCols())) {
            getCols().putAll(renderInfo.getNewCols());
        }
        // Overwrites the report's jsonStr with the rendered JSON, so the returned report carries
        // output, not the template.
        getReport().setJsonStr(getJson().toString());
        return Result.OK(getReport());
    }

    /**
     * 绑定图片、图表虚拟坐标值
     * @param rowObject 行值
     * @param targetJosnArray 数据元素
     */
    private void fillVirtualCells(JSONObject rowObject, JSONArray targetJosnArray) {
        // Layers anchored in a fixed column (col below fixedColumnCount) or on a row missing from
        // the output are skipped.
        for (Iterator it = targetJosnArray.iterator(); it.hasNext(); ) {
            JSONObject next = (JSONObject) it.next();
            Integer rowIndex = next.getInteger("row");
            Integer colIndex = next.getInteger("col");
            Integer colspanCount = oConvertUtils.getInt(next.getInteger("colspan"), 0);
            String layerId = next.getString("layer_id");
            //固定行和固定列类型，不做判断
            if (!(colIndex >= getFixedColumnCount())) continue;
            JSONObject rowItem = rowObject.getJSONObject(rowIndex.toString());
            if (!oConvertUtils.isNotEmpty(rowItem)) {
                //空行不做判断;
                continue;
            }
            JSONObject cells = rowItem.getJSONObject("cells");
            if (cells == null) {
                cells = new JSONObject();
                rowItem.put("cells", cells);
            }
            // Colspan 0 and 1 both cover one column. Colspan 3 at col 2 covers cells 2, 3 and 4.
            Integer endColspanCol = colspanCount - 1 >= 0 ? colspanCount - 1 : colspanCount;
            for (int i = colIndex; i <= colIndex + endColspanCol; i++) {
                //用空单元格压住，避免在此位置添加数据，产生重叠问题
                JSONObject cellObj = new JSONObject();
                // Any existing cell at that key is replaced by an empty one tagged with the layer
                // id.
                cellObj.put("text", "");
                cellObj.put("virtual", layerId);
                cells.put(i + "", cellObj);
            }
        }
    }


    /**
     * 模板解析
     */
    private void resolveTemplate() {
        // Model for FreeMarker: each ReportDbInfo dataset exposes only its first record, or a bare
        // Object when it has no rows; other entries pass through as they are. Entries of "expData"
        // become literal text replacements on the rows JSON. Putting them again on each loop pass
        // leaves params unchanged.
        Map map = new LinkedHashMap(5);
        Map<Object, Object> params = new LinkedHashMap();
        for (Map.Entry<String, Object> stringObjectEntry : getDataList().entrySet()) {
            String key = stringObjectEntry.getKey();
            Object value = getDataList().get(key);
            Object isExpDataEnter = getDataList().get("expData");
            if (oConvertUtils.isNotEmpty(isExpDataEnter)) {
                params.putAll((Map<?, ?>) isExpDataEnter);
            }
            if (value instanceof ReportDbInfo) {
                List list = ((ReportDbInfo) value).getList();
                if (oConvertUtils.isNotEmpty(list)) {
                    map.put(key, list.get(0));
                } else {
                    map.put(key, new Object());
                }
            } else {
                map.put(key, stringObjectEntry.getValue());
            }
        }
        String rowsStr = getRows().toString();
        if (oConvertUtils.isNotEmpty(params)) {
            for (Map.Entry<Object, Object> entry : params.entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (oConvertUtils.isNotEmpty(value)) {
                    // Backslashes and double quotes are escaped so the replaced text stays valid
                    // inside a JSON string; e.g. a"b becomes a\"b. An empty value simply deletes
                    // the key text.
                    rowsStr = rowsStr.replace(key.toString(), value.toString().replace("\\", "\\\\").replace("\"", "\\\""));
                } else {
                    rowsStr = rowsStr.replace(key.toString(), "");
                }
            }
        }

        // "#{" is swapped for a placeholder so FreeMarker leaves it alone, then comes back as "${"
        // for later handlers. Quoted braces ("{" and "}") are unwrapped, and the text is reparsed
        // in order.
        setRows(JSONObject.parseObject(FreeMarkerUtils.parseTemplate(rowsStr.replaceAll("#\\{", "☯{"), map).replaceAll("☯\\{", "\\${").replace("\"{\"", "{\"").replace("\"}\"", "\"}"), Feature.OrderedField));
    }

    /**
     * 渲染处理
     * @param renderInfo 渲染参数
     * @param rowsJson 行值
     * @return 渲染后的数据
     */
    private JSONObject buildRows(RenderInfo renderInfo, JSONObject rowsJson) {
        // The result is ordered so output rows keep insertion order. rowCount is the next output
        // row index, and previousRowIndex is the template index of the last row rendered as a
        // plain row.
        JSONObject result = new JSONObject(true);
        Integer preRowCount = 0;
        Integer rowCount = 0;
        Integer previousRowIndex = 0;
        Map listMap = new HashMap(5);
        Boolean firstRow = true;
        for (Map.Entry<String, Object> entry : rowsJson.entrySet()) {
            //行
            Object objectRow = entry.getValue();
            if (!(objectRow instanceof JSONObject)) {
                continue;
            }
            JSONObject row = (JSONObject) objectRow;
            Object objectNewRow = entry.getKey();
            // Rows keyed "-1" or with an empty key are skipped. Any other key must be an integer
            // string, since parseInt below throws otherwise.
            if (oConvertUtils.isEmpty(objectNewRow) || "-1".equals(objectNewRow)) {
                continue;
            }
            Integer newRow = Integer.parseInt(objectNewRow.toString());
            //行中的每个单元格，进行模板赋值

            JSONObject cells = row.getJSONObject("cells");
            if (cells instanceof JSONObject) {
                for (Map.Entry<String, Object> objectEntry : cells.entrySet()) {
                    Object value = objectEntry.getValue();
                    if (!(value instanceof JSONObject)) {
                        continue;
                    }
                    String key = objectEntry.getKey().toString();
                    JSONObject cell = (JSONObject) value;
                    String text = cell.getString("text");
                    if (oConvertUtils.isNotEmpty(text)) {
                        // A non-empty handler result replaces listMap, which is then passed to
                        // later cells and rows, so cell handlers can carry state across the whole
                        // table.
                        Map map = renderCell(renderInfo, row, newRow, cells, key, cell, text, listMap);
                        if (oConvertUtils.isNotEmpty(map)) {
                            //渲染后的数据
                            listMap = map;
                        }
                    }
                    // Cells at or right of the fixed columns lose their "virtual" tag.
                    // fillVirtualCells later tags again only the cells that current layers cover.
                    if (oConvertUtils.isNotEmpty(cell.getString("virtual")) && Integer.parseInt(key) >= getFixedColumnCount()) {
                        //去掉虚拟坐标值，方便取数
                        cell.remove("virtual");
                    }
                    // Reinserts the cell only if renderCell removed its key. Otherwise the
                    // in-place edits already stand.
                    cells.putIfAbsent(key, cell);
                }
                row.put("cells", cells);
            }
            // The first row gives rowCount its own template index, so output starts where the
            // template starts.
            if (rowCount == 0) {
                rowCount = newRow;
            }
            Boolean flag = false;
            //行级别策略渲染
            JSONObject rowResult = renderRow(renderInfo, rowsJson, row, newRow, rowCount, firstRow);
            // Every row returned by a handler is copied in, and rowCount advances by their number;
            // e.g. rowCount 2 and 10 rows returned give 12. firstRow becomes false only after such
            // an expansion.
            if (oConvertUtils.isNotEmpty(rowResult) && rowResult.size() > 0) {
                result.putAll(rowResult);
                flag = true;
                preRowCount = newRow;
                rowCount = rowCount + rowResult.size();
                firstRow = false;
            }
            if (!flag) {
                if (preRowCount > 0) {
                    preRowCount = 0;
                }
                // Example: plain row 1, row 2 expanding to 10 rows, plain row 4. Row 1 stays at 1
                // and rowCount reaches 12. The gap of 3 adds 1, so row 4 lands at 13, keeping one
                // row for blank template row 3.
                if (previousRowIndex > 0) {
                    Integer gap = newRow - previousRowIndex;
                    if (gap > 1) {
                        rowCount = rowCount + (gap - 2);
                    }
                }
                // A plain row is never placed above its own template index.
                if (rowCount < newRow) {
                    rowCount = newRow;
                }
                Integer finalRow = rowCount;
                // In function cells, when the regex yields exactly three parts, the first part
                // becomes first + ":" + second + the output row number.
                JSONObject newJsonObj = RenderUtil.replaceCellText(row, (parentKey, value) -> {
                    List<String> matchList = RegexMatches.matchFunctionColumn(value);
                    if (oConvertUtils.isNotEmpty(matchList) && matchList.size() == 3) {
                        value = value.replace(matchList.get(0), matchList.get(0) + ":" + matchList.get(1) + finalRow.toString());
                    }
                    return value;
                }, ExpConstant.FUNCTION);

                // A row left with no cells is not written, yet rowCount still advances, so its
                // index stays unused.
                if (oConvertUtils.isNotEmpty(newJsonObj) && oConvertUtils.isNotEmpty(newJsonObj.getJSONObject("cells"))) {
                    result.put(rowCount.toString(), newJsonObj);
                }
                previousRowIndex = newRow;
                rowCount++;
                if (newRow > rowCount) {
                    rowCount = newRow;
                }
            }
        }
        return result;
    }

    /**
     * 行渲染
     * @param renderInfo 渲染参数
     * @param json 数据模版
     * @param row 行
     * @param newRow 行值
     * @param rowCount 行数
     * @param first 是否首行
     * @return 渲染后的行
     */
    public JSONObject renderRow(RenderInfo renderInfo, JSONObject json, JSONObject row, Integer newRow, Integer rowCount, Boolean first) {
        // Returns null when no row handler supports the row, and buildRows then treats it as a
        // plain row. beforeRenderRows runs only while first is true, that is, until some handler
        // has returned rows.
        if (oConvertUtils.isNotEmpty(rowRenderHandlerMap)) {
            for (RowRenderHandler rowRenderHandler : rowRenderHandlerMap.values()) {
                if (!rowRenderHandler.support(row)) continue;
                if (first) {
                    rowRenderHandler.beforeRenderRows(renderInfo, json);
                }
                JSONObject beforeRow = rowRenderHandler.beforeRenderRow(renderInfo, json, row, newRow);
                if (oConvertUtils.isNotEmpty(beforeRow)) {
                    row = beforeRow;
                }
                JSONObject jsonObject = rowRenderHandler.render(renderInfo, json, row, newRow, rowCount);
                // On an empty result, cell texts still holding "${" on the row given to render are
                // blanked. The empty object sends buildRows down the plain-row path.
                if (null == jsonObject || jsonObject.size() == 0) {
                    JSONObject cellsJsonObj = row.getJSONObject("cells");
                    if (null != cellsJsonObj && cellsJsonObj.size() > 0) {
                        //清空未被替换的表达式
                        for (Map.Entry<String, Object> entry : cellsJsonObj.entrySet()) {
                            String cellIndex = entry.getKey().toString();
                            JSONObject cellObject = (JSONObject) entry.getValue();
                            if (oConvertUtils.isNotEmpty(cellObject)) {
                                String text = cellObject.getString("text");
                                if (oConvertUtils.isNotEmpty(text) && text.indexOf("${") != -1) {
                                    cellObject.put("text", "");
                                }
                            }
                        }
                    }
                }
                return jsonObject;
            }
        }
        return null;
    }

    /**
     * 单元格处理
     * @param renderInfo 策略参数
     * @param row 行
     * @param rowIndex 渲染行
     * @param cells 渲染单元格集合
     * @param cellIndex 渲染单元格
     * @param cellObject 单元格元素
     * @param text 单元格文本
     * @return cellsRenderHandler.render返回的数据
     */
    public Map renderCell(RenderInfo renderInfo, JSONObject row, Integer rowIndex, JSONObject cells, String cellIndex, JSONObject cellObject, String text, Map listMap) {
        // Uses the first cell handler that supports the cell, calling beforeRender then render.
        // Returns null when none supports it.
        if (oConvertUtils.isNotEmpty(cellsRenderHandlerMap)) {
            for (CellsRenderHandler cellsRenderHandler : cellsRenderHandlerMap.values()) {
                if (!cellsRenderHandler.support(cellObject, text)) continue;
                cellsRenderHandler.beforeRender(renderInfo, cellObject, text);
                return cellsRenderHandler.render(renderInfo, row, rowIndex, cells, cellObject, cellIndex, text, listMap);
            }
        }
        return null;
    }

    /**
     * 多行渲染
     * @param renderInfo 策略参数
     * @param rowsJson 模板
     * @return 行渲染后的数据
     */
    public JSONObject renderRows(RenderInfo renderInfo, JSONObject rowsJson) {
        // The first supporting rows handler transforms the whole rows object. With none, the
        // template rows come back unchanged.
        if (oConvertUtils.isNotEmpty(rowsRenderHandlerMap)) {
            for (RowsRenderHandler rowsRenderHandler : rowsRenderHandlerMap.values()) {
                if (!rowsRenderHandler.support(renderInfo, rowsJson)) continue;
                return rowsRenderHandler.render(renderInfo, rowsJson);
            }
        }
        return rowsJson;
    }


}

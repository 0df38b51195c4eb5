/*
 * Renders a report by rewriting its row JSON in three stages and storing the result back on the
 * report. render first puts data values into the serialised rows text (resolveExpressions). It
 * then lets the first rows handler that accepts the table reshape it. Finally buildRows walks each
 * row in order, sending cells to cell handlers and rows to row handlers, and renumbers output rows
 * so that expanded rows push later rows down. groupMap carries group state from one cell handler
 * call to the next, and the result is written into the rows, merges and cols entries and
 * serialised into the report's JSON string.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy.base;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.constant.ExpConstant;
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
 * 基础渲染策略
 */
@Component("baseRenderStrategy")
public class BaseRenderStrategy extends AbstractRenderStrategy {
    private static final Logger logger = LoggerFactory.getLogger(BaseRenderStrategy.class);

    /**
     * 是否支持
     *
     * @param renderInfo RenderInfo
     * @return boolean
     */
    @Override
    public boolean support(RenderInfo renderInfo) {
        return matchesStrategy(BaseRenderStrategy.class, renderInfo);
    }


    /**
     * 渲染报表
     * @param renderInfo RenderInfo
     * @return Result<JimuReport>
     */
    @Override
    public Result<JimuReport> render(RenderInfo renderInfo) {
        //入参解析解析后的 data
        resolveExpressions();

        // renderRows must come after resolveExpressions, because it reads getRows(), which
        // resolveExpressions replaces with the substituted and reparsed rows.
        JSONObject table = renderRows(renderInfo, getRows());
        JSONObject newRows = buildRows(renderInfo, table);
        int num = 20;
        // len is the number of output entries plus 20 spare rows, so 12 built rows give len 32.
        newRows.put("len", newRows.size() + num);
        getReportJson().put("rows", newRows);
        // This read comes after buildRows, so anything the row and cell handlers put into
        // renderInfo's merges while building is included.
        getReportJson().put("merges", renderInfo.getMerges());
        //列定义
        getCols().put("len", renderInfo.getLen());
        //解析后的json
        this.getReport().setJsonStr(getReportJson().toString());

        return Result.OK(getReport());
    }

    /**
     * 读取数据参数中 值,并替换json中数据定义的标签
     */
    private void resolveExpressions() {
        // Each data key becomes a FreeMarker model value: a ReportDbInfo contributes only its
        // first list row, or an empty Object when the list is empty, and any other value is used
        // as is.
        Map<String, Object> valueMap = new HashMap<>(5);
        Map<Object, Object> expData = new HashMap<>();
        for (Map.Entry<String, Object> entry : getDataList().entrySet()) {
            String key = entry.getKey();
            Object data = getDataList().get(key);
            // The expData entry is looked up and merged on every pass, and merging the same map
            // again leaves expData unchanged after the first pass.
            Object expDataObj = getDataList().get("expData");
            if (ObjectUtil.isNotEmpty(expDataObj)) {
                expData.putAll((Map) expDataObj);
            }

            if (data instanceof ReportDbInfo) {
                List list = ((ReportDbInfo) data).getList();
                if (ObjectUtil.isNotEmpty(list)) {
                    valueMap.put(key, list.get(0));
                } else {
                    valueMap.put(key, new Object());
                }
            } else {
                valueMap.put(key, entry.getValue());
            }
        }
        // Substitution works on the serialised JSON text of all rows, so a key is replaced
        // wherever it appears, not only inside cell texts.
        String rowsStr = getRows().toString();
        if (ObjectUtil.isNotEmpty(expData)) {
            Iterator<Map.Entry<Object, Object>> iterator = expData.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, Object> entry = iterator.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                if (ObjectUtil.isNotEmpty(value)) {
                    // Backslashes and double quotes are escaped so the inserted value stays a
                    // valid JSON string literal; a value a"b is written as a\"b.
                    rowsStr = rowsStr.replace(key.toString(), value.toString().replace("\\", "\\\\").replace("\"", "\\\""));
                } else {
                    // A null or empty value removes the key text entirely.
                    rowsStr = rowsStr.replace(key.toString(), "");
                }
            }
        }
        // 暂时替换 #{ ,避免被模板引擎解析,解析后再还原为 ${
        rowsStr = FreeMarkerUtils.processTemplate(rowsStr.replaceAll("#\\{", "☯{"), valueMap);
        // After FreeMarker has run, the marker becomes ${, not #{ again. OrderedField keeps rows
        // in their serialised order, which buildRows relies on when it numbers rows in sequence.
        setRows(JSONObject.parseObject(rowsStr.replaceAll("☯\\{", "\\${"), Feature.OrderedField));
    }


    /**
     * 构建行, 重新计算行号
     * @param renderInfo RenderInfo
     * @param table JSONObject
     * @return
     */
    private JSONObject buildRows(RenderInfo renderInfo, JSONObject table) {
        // Kept ordered so rows come out in build order. newIndexNum is the next free output row,
        // oldIndexNumBefore is the source index of the last static row written, and doneOnce stays
        // true until a row handler has returned rows.
        JSONObject buildRows = new JSONObject(true);
        Integer oldIndexNum = 0;
        Integer newIndexNum = 0;
        Integer len = 0;
        Map<String, String> groupMap = new HashMap<>(5);
        Boolean doneOnce = true;
        Integer oldIndexNumBefore = 0;
        for (Map.Entry<String, Object> entry : table.entrySet()) {
            Object isObj = entry.getValue();
            if (isObj instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) isObj;
                Object indexNumObj = entry.getKey();
                // Only JSONObject values keyed by a row number are rows; keys that are empty or
                // "-1" are skipped, and any other key must parse as an integer or parseInt throws
                // NumberFormatException.
                if (ObjectUtil.isEmpty(indexNumObj) || "-1".equals(indexNumObj)) {
                    continue;
                }
                Integer indexNum = Integer.parseInt(indexNumObj.toString());
                JSONObject cells = jsonObject.getJSONObject("cells");
                if (cells instanceof JSONObject) {
                    Iterator<Map.Entry<String, Object>> iterator = cells.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> entry2 = iterator.next();
                        Object entryValue2 = entry2.getValue();
                        if (entryValue2 instanceof JSONObject) {
                            String cellKey = entry2.getKey().toString();
                            JSONObject cellsValue = (JSONObject) entryValue2;
                            String text = cellsValue.getString("text");
                            if (ObjectUtil.isNotEmpty(text)) {
                                //内部预处理 customGroup,groupRight,table函数,rowRepeatCount,colRepeatCount
                                Map map = renderCell(renderInfo, jsonObject, cells, cellKey, cellsValue, text, groupMap);
                                // Only a non-empty result replaces groupMap, so the latest state
                                // from any cell handler carries over to the following cells and
                                // rows.
                                if (ObjectUtil.isNotEmpty(map)) {
                                    groupMap = map;
                                }
                            }
                            //保存处理过后的数据
                            cells.putIfAbsent(cellKey, cellsValue);
                        }
                    }
                    jsonObject.put("cells", cells);
                }
                // Output numbering starts at the first row's own index, so a sheet whose first row
                // is 1 is numbered from 1.
                if (newIndexNum == 0) {
                    newIndexNum = indexNum;
                }

                Boolean flag = false;
                JSONObject row = renderRow(renderInfo, table, jsonObject, indexNum, newIndexNum, doneOnce);
                if (ObjectUtil.isNotEmpty(row) && row.size() > 0) {
                    buildRows.putAll(row);
                    flag = true;
                    oldIndexNum = indexNum;
                    // The next free row moves past the returned rows by their count; source row 1
                    // expanded into 3 rows moves newIndexNum from 1 to 4.
                    newIndexNum = newIndexNum + row.size();
                    doneOnce = false;
                }
                if (!flag) {
                    if (oldIndexNum > 0) {
                        oldIndexNum = 0;
                    }
                    if (oldIndexNumBefore > 0) {
                        //区域宽度
                        Integer areaSpan = indexNum - oldIndexNumBefore;
                        if (areaSpan > 1) {
                            newIndexNum = newIndexNum + areaSpan - 2;
                        }
                    }
                    // A static row is never written above its source index, but after an expansion
                    // it can land below it: row 2 after row 1 grew to 3 rows is written at 4.
                    if (newIndexNum < indexNum) {
                        newIndexNum = indexNum;
                    }
                    final Integer finalNewIndexNum = newIndexNum;
                    //非动态行,判断是否需要循环取数占位符--"${}"标记,如果标记需要填充重复序列号
                    JSONObject cellRowObj = RenderUtil.replaceCellText(jsonObject, (cellsChildObj, txt) -> {
                        //替换: 文本中有,需要重新更换行号
                        List matches = RegexMatches.matchCellCoordinate(txt);
                        // Only texts whose coordinate match yields exactly three parts are
                        // rewritten: ":" plus the second part and the current output row number is
                        // appended after the first part.
                        if (ObjectUtil.isNotEmpty(matches) && matches.size() == 3) {
                            String tempIndex = finalNewIndexNum.toString();
                            txt = txt.replace(((String) matches.get(0)),
                                    ((String) matches.get(0)) + ":" + ((String) matches.get(1)) + tempIndex);
                        }
                        return txt;
                    }, ExpConstant.FUNCTION);

                    buildRows.put(newIndexNum.toString(), cellRowObj);
                    oldIndexNumBefore = indexNum;
                    newIndexNum++;

                    // This keeps the next free row at least at the source index, so later static
                    // rows do not fall behind their positions.
                    if (indexNum > newIndexNum) {
                        newIndexNum = indexNum;
                    }
                }

            }
        }

        return buildRows;
    }

    /**
     * 渲染行渲染器
     * @param renderInfo RenderInfo
     * @param table JSONObject
     * @param row JSONObject
     * @param indexNum Integer
     * @param newIndexNum Integer
     * @param flag Boolean
     */
    public JSONObject renderRow(RenderInfo renderInfo, JSONObject table, JSONObject row, Integer indexNum, Integer newIndexNum, Boolean flag) {
        // Only the first handler whose support accepts the row runs, and its result is returned
        // even when empty. Null means no handler accepted the row, which sends it down the static
        // path in buildRows.
        if (ObjectUtil.isNotEmpty(rowRenderHandlerMap)) {
            for (RowRenderHandler rowRenderHandler : rowRenderHandlerMap.values()) {
                if (rowRenderHandler.support(row)) {
                    // flag is doneOnce from buildRows, so beforeRenderRows runs for every accepted
                    // row until some handler has returned rows.
                    if (flag) {
                        rowRenderHandler.beforeRenderRows(renderInfo, table);
                    }
                    // A non-empty result of beforeRenderRow replaces the row given to render and
                    // to the blanking below.
                    JSONObject objRow = rowRenderHandler.beforeRenderRow(renderInfo, table, row, indexNum);
                    if (ObjectUtil.isNotEmpty(objRow)) {
                        row = objRow;
                    }
                    JSONObject renderRow = rowRenderHandler.render(renderInfo, table, row, indexNum, newIndexNum);
                    // When the handler yields no rows, cells on the rendering row whose text
                    // contains ${ are blanked in place. Each cell value must be a JSONObject, or
                    // the cast throws ClassCastException.
                    if (ObjectUtil.isEmpty(renderRow)) {
                        JSONObject cells = row.getJSONObject("cells");
                        if (ObjectUtil.isNotEmpty(cells)) {
                            for (Map.Entry<String, Object> entry3 : cells.entrySet()) {
                                Object key = entry3.getKey().toString();
                                JSONObject cellsChild = (JSONObject) entry3.getValue();
                                if (ObjectUtil.isNotEmpty(cellsChild)) {
                                    String text = cellsChild.getString("text");
                                    if (ObjectUtil.isNotEmpty(text)) {
                                        if (text.indexOf("${") != -1) {
                                            cellsChild.put("text", "");
                                        }
                                    }
                                }
                            }
                        }

                    }
                    return renderRow;
                }
            }
        }

        return null;

    }


    /**
     * 渲染单元格
     * @param renderInfo RenderInfo
     * @param row JSONObject
     * @param cells JSONObject
     * @param cellKey String
     * @param cellsChild JSONObject
     * @param text String
     * @param groupMap Map
     * @return map
     */
    public Map renderCell(RenderInfo renderInfo, JSONObject row, JSONObject cells, String cellKey, JSONObject cellsChild, String text, Map groupMap) {
        // Only the first cell handler that accepts the cell runs, first beforeRender and then
        // render. Its map becomes the new group state in buildRows when non-empty, and null is
        // returned when no handler accepts the cell.
        if (ObjectUtil.isNotEmpty(cellsRenderHandlerMap)) {
            for (CellsRenderHandler cellsRenderHandler : cellsRenderHandlerMap.values()) {
                if (cellsRenderHandler.support(cellsChild, text)) {
                    cellsRenderHandler.beforeRender(renderInfo, cellsChild, text);
                    Map render = cellsRenderHandler.render(renderInfo, row, cells, cellsChild, cellKey, text, groupMap);
                    return render;
                }
            }
        }
        return null;
    }

    /**
     * 行渲染器
     * @param renderInfo RenderInfo
     * @param table JSONObject
     */
    public JSONObject renderRows(RenderInfo renderInfo, JSONObject table) {
        // The first rows handler that accepts the table supplies the whole new table; when none
        // does, the table is returned unchanged.
        if (ObjectUtil.isNotEmpty(rowsRenderHandlerMap)) {
            for (RowsRenderHandler rowsRenderHandler : rowsRenderHandlerMap.values()) {
                if (rowsRenderHandler.support(renderInfo, table)) {
                    JSONObject rows = rowsRenderHandler.render(renderInfo, table);
                    return rows;
                }

            }
        }
        return table;
    }


}

/*
 * Renders a report in a fixed sequence of steps. First it runs the serialized rows through
 * FreeMarker, using the first record of each dataset. Then it lets the first matching multi-row
 * handler rework the rows. Next it walks every row, sending each cell to a cell handler and each
 * row to a row handler. While doing so it renumbers output rows as handlers expand them and
 * rewrites merge expressions to the new row numbers. Qrcode placeholder cells are filled in last.
 * Rows, merges and cols are then written back into the report JSON. All of this relies on the
 * thread state that initialize filled in the parent class.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.util.CommonUtil;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.JsonUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 基础渲染策略实现类，提供报表渲染的通用实现
 */
@Component("baseRenderStrategy")
public class BaseRenderStrategy extends AbstractRenderStrategy {

    /**
     * 日志记录器
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BaseRenderStrategy.class);

    /**
     * {@inheritDoc}
     * 支持基础渲染策略
     */
    @Override
    public boolean supports(RenderInfo info) {
        // True only when the info's strategy name is "BaseRenderStrategy".
        return matchesStrategy(BaseRenderStrategy.class, info);
    }

    /**
     * {@inheritDoc}
     * 实现基础的报表渲染逻辑
     */
    @Override
    public JimuReport render(RenderInfo info) {
        // 1、行数据变量替换与数据绑定
        this.bindRowData();
        // 2、布局混合合并渲染
        JSONObject renderedRows = this.buildRows(info, this.renderRows(info, getRows()));
        // 3、填充二维码占位列
        if (CommonUtil.isNotEmpty(getQrCodeList())) {
            // Runs on the already renumbered rows, so the placeholders replace any cells rendered
            // at those positions.
            this.fillVirtualCells(renderedRows, getQrCodeList());
        }
        if (CommonUtil.isNotEmpty(getChartList())) {
        }
        if (CommonUtil.isNotEmpty(getImgList())) {
        }
        // 4、回写行、合并及列配置
        renderedRows.put("len", renderedRows.size() + 20);
        getJsonObject().put("rows", renderedRows);
        getJsonObject().put("merges", info.getMerges());
        getCols().put("len", info.getLen());
        // Column entries produced by handlers overwrite or extend the template's cols.
        if (CommonUtil.isNotEmpty(info.getNewCols())){
            getCols().putAll(info.getNewCols());
        }
        getJimuReport().setJsonStrJson(getJsonObject());
        return getJimuReport();
    }

    /**
     * 为二维码所跨的列创建虚拟占位单元格
     */
    private void fillVirtualCells(JSONObject rows, final JSONArray jArray) {
        // Each qrcode entry needs "row" and "col". Entries whose column lies inside the tag
        // columns, or whose row is not among the rendered rows, are ignored.
        Iterator<Object> iterator = jArray.iterator();
        while (iterator.hasNext()){
            JSONObject jsonQrcode =   (JSONObject) iterator.next();
            Integer row = jsonQrcode.getInteger("row");
            Integer col = jsonQrcode.getInteger("col");
            Integer colspan = CommonUtil.getInt(jsonQrcode.getInteger("colspan"),0);
            String layerId = jsonQrcode.getString("layer_id");
            // 标签列之后的单元格标记为虚拟
            if (col>=getTagCount()) {
                JSONObject r = rows.getJSONObject(row.toString());
                if (CommonUtil.isNotEmpty(r)){
                    JSONObject cells = r.getJSONObject("cells");
                    // A row without a cells map gets one, so the placeholders have somewhere to
                    // go.
                    if (cells == null) {
                        cells = new JSONObject();
                        r.put("cells", cells);
                    }
                    // These two steps turn the span into the number of extra columns after col,
                    // with a floor of zero. A colspan of 3 writes cells col..col+2. A colspan of 0
                    // or 1 writes only col.
                    colspan -= 1;
                    colspan = colspan>=0 ? colspan : colspan+1;
                    for (int k = col; k <= col + colspan; k++) {
                        JSONObject ja = new JSONObject();
                        ja.put("text","");
                        ja.put("virtual",layerId);
                        cells.put(k + "", ja);
                    }
                }
            }
        }
    }

    /**
     * 处理行数据中的变量替换和数据绑定
     */
    private void bindRowData() {
        // Builds two maps from the data list. dataMap holds the FreeMarker model and expDataMap
        // holds literal text replacements taken from the "expData" entry.
        Map<String, Object> dataMap = new LinkedHashMap<>(5);
        Map<String, Object> expDataMap = new LinkedHashMap<>(5);

        List list = new ArrayList<>();
        Set<Map.Entry<String, Object>> dataEntry = getDataList().entrySet();
        for (Map.Entry<String, Object> dataE : dataEntry) {
            String key = dataE.getKey();
            Object value = getDataList().get(key);
            // "expData" is looked up on every pass and merged again each time, which gives the
            // same map. The entry itself also lands in dataMap under its own key, through the
            // non-dataset branch.
            Object data = getDataList().get("expData");
            // 从数据中获取占位数据
            if (CommonUtil.isNotEmpty(data)){
                expDataMap.putAll((Map<? extends String, ?>) data);
            }
            // 数据集取第一条数据
            if (value instanceof ReportDbInfo) {
                // A dataset is bound as its first record only. An empty dataset binds a bare
                // Object, so the key still exists in the model.
                List datas = ((ReportDbInfo) value).getList();
                if (CommonUtil.isNotEmpty(datas)) {
                    dataMap.put(key, datas.get(0));
                } else {
                    dataMap.put(key, new Object());
                }
            } else {
                // 其他数据直接放入
                dataMap.put(key, dataE.getValue());
            }
        }
        // 替换占位数据
        String rowStringData = getRows().toString();
        // Each expData key is replaced as a plain substring anywhere in the serialized rows JSON.
        // Values have backslashes and quotes escaped, so the text stays valid JSON. A null or
        // empty value simply deletes the key text.
        if (CommonUtil.isNotEmpty(expDataMap)) {
            Set<Map.Entry<String, Object>> entrySet = expDataMap.entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                Object k = entry.getKey();
                Object v = entry.getValue();
                if (CommonUtil.isNotEmpty(v)) {
                    rowStringData = rowStringData.replace(k.toString(), v.toString().replace("\\", "\\\\").replace("\"", "\\\""));
                } else {
                    rowStringData = rowStringData.replace(k.toString(), "");
                }
            }
        }

        // 模板渲染前将 #{ 暂换为 ☯{，渲染后再转为 ${
        rowStringData = rowStringData.replaceAll("#\\{","☯{");
        // FreeMarker treats #{...} as its own numeric interpolation. Swapping #{ out first keeps
        // those expressions unevaluated.
        String rowData = FreeMarkerUtils.parseTemplate(rowStringData, dataMap);
        // The shielded expressions come back as ${ rather than #{. This leaves them for the row
        // and cell handlers to resolve later.
        rowData = rowData.replaceAll("☯\\{","\\${");
        // 去掉多余的双引号，避免影响 JSONObject.parseObject
        rowData= rowData.replace("\"{\"","{\"");
        // Together with the line above, this drops the quote that templating leaves before an
        // opening `{"` and the one after a closing `"}`. That lets object text produced by a value
        // parse as nested JSON.
        rowData= rowData.replace("\"}\"","\"}");
        // The templated JSON, after JsonUtil.processRows, becomes the thread's rows for the
        // remaining steps.
        JSONObject jsonObject = JSONObject.parseObject(rowData);
        JSONObject rows = JsonUtil.processRows(jsonObject);
        setRows(rows);
    }

    /**
     * 构建表格行数据，处理合并单元格和占位符
     */
    private JSONObject buildRows(RenderInfo info, JSONObject rows) {
        // Walks the source rows in order and writes them to resultRows under output row numbers.
        // latelyMergeEndRow is the next output row. renderedMergeRow and latelyOriginRow track the
        // last handler expansion. renderedMergeOffsetRow is the last source row handled.
        JSONObject resultRows = new JSONObject(true);
        // 最近原始行
        Integer latelyOriginRow = 0;
        // 渲染后合并行
        Integer renderedMergeRow = 0;
        // 渲染后的当前行号
        Integer latelyMergeEndRow = 0;
        Integer latelyMergeStartRow = 0;
        Map<String, Object> tmpCellTag = new HashMap<>(5);
        Boolean reducedRows = true;
        // 上一个处理的原始行号
        Integer renderedMergeOffsetRow = 0;
        for (Map.Entry<String, Object> enter : rows.entrySet()) {
            if (!(enter.getValue() instanceof JSONObject)) {
                continue;
            }
            JSONObject row = (JSONObject) enter.getValue();
            Object key = enter.getKey();
            // Empty keys and the "-1" row are never rendered.
            if (CommonUtil.isEmpty(key) || "-1".equals(key)) {
                continue;
            }
            Integer currentRow = Integer.parseInt(key.toString());
            JSONObject cells = row.getJSONObject("cells");

            // 逐个单元格交由单元格处理器渲染
            if (cells != null && cells instanceof JSONObject) {
                // The loop walks a copy of the cells, so handlers can add or remove cells in the
                // live map during the loop.
                Set<Map.Entry<String, Object>> cellEntry = cells.clone().entrySet();
                for (Map.Entry<String, Object> entry : cellEntry) {
                    Object value = entry.getValue();
                    if (value instanceof JSONObject) {
                        String colKey = ((Map.Entry) entry).getKey().toString();
                        JSONObject column = (JSONObject) value;
                        String text = column.getString("text");
                        if (CommonUtil.isNotEmpty((Object) text)) {
                            // buildRows passes the row object as the handler's rows argument and
                            // the cells map as its row argument. A non-empty result map replaces
                            // tmpCellTag and is handed to the next cell, so cell handlers can
                            // carry state across cells and rows.
                            Map tmp = this.renderCell(info, row, currentRow, cells, colKey, column, text, tmpCellTag);
                            if (CommonUtil.isNotEmpty(tmp)){
                                tmpCellTag = tmp;
                            }
                        }
                        // A virtual cell beyond the tag columns stores its row right away at the
                        // current output row.
                        if (CommonUtil.isNotEmpty((Object) column.getString("virtual")) && Integer.parseInt(colKey) >= getTagCount()){
                            resultRows.put(latelyMergeEndRow.toString(), row);
                        }
                        // Puts back the cell object if a handler removed its column key.
                        cells.putIfAbsent(colKey, column);
                    }
                }
                row.put("cells", cells);
            }
            // 首次处理时以当前行号为起点
            if (latelyMergeEndRow.intValue() == 0) {
                // The first row sets the starting output row to its own number.
                latelyMergeEndRow = currentRow;
            }
            boolean rendered = false;

            // reducedRows stays true until some row handler returns rows. Until then, a matching
            // handler is asked to initRows before each row it renders.
            JSONObject rowResult = this.renderRow(info, rows, row, currentRow, latelyMergeEndRow, reducedRows);
            // 行处理器生成了新的行
            if (CommonUtil.isNotEmpty(rowResult)  && rowResult.size() > 0) {
                // Handler output comes already keyed by row number. Both counters advance by its
                // size: at output row 5, a result of 3 rows moves latelyMergeEndRow to 8.
                resultRows.putAll(rowResult);
                rendered = true;
                // 最近合并行
                latelyOriginRow = currentRow;
                renderedMergeRow = renderedMergeRow.intValue()+rowResult.size();
                latelyMergeEndRow = latelyMergeEndRow.intValue() + rowResult.size();
                reducedRows = false;
                renderedMergeOffsetRow = currentRow;
            }
            // 无需要合并行
            if (!rendered) {
                // Runs on the first plain row after an expansion and shifts output by the source
                // gap minus one. For example, with end row 8 after source row 4, source row 5
                // gives 8+5-4-1 = 8, and renderedMergeRow becomes 8 as well.
                if (latelyOriginRow>0) {
                    renderedMergeRow = latelyMergeEndRow+= currentRow - latelyOriginRow - 1;
                    latelyOriginRow = 0;
                }
                if (renderedMergeOffsetRow>0) {
                    // A gap of two or more source rows since the last handled row pushes the
                    // output on by the gap minus two.
                    Integer codeRows = currentRow - renderedMergeOffsetRow;
                    if (codeRows>1){
                        latelyMergeEndRow+=codeRows-2;
                    }
                }
                // A row is never written above its own source number.
                if (latelyMergeEndRow < currentRow) {
					latelyMergeEndRow = currentRow;
                }
				// 按渲染后的行号更新单元格中的合并表达式
				final Integer finalRenderedRow = renderedMergeRow;
                // Every merge expression with exactly three groups gets ":", its second group and
                // the current renderedMergeRow appended after its first group.
                JSONObject sRow = RenderUtil.replaceCellText(row,true,(k,v)->{
                    List l = RegexMatches.findMergeGroups(v);
                    if (CommonUtil.isNotEmpty(l) && l.size()==3) {
                        v = v.replace((CharSequence) l.get(0),l.get(0) +":"+l.get(1) + finalRenderedRow.toString());
                    }
                    return v;
                }, CommonConstant.REPLACE_KEY);

				// 按行号偏移更新单元格中的合并表达式
				Integer finalRenderedMergeOffsetRow = currentRow - renderedMergeOffsetRow + latelyMergeEndRow;
				// For each group triple, "::" followed by the first group becomes the second group
				// plus the offset row. For example, source row 5 after row 4 with end row 8 gives
				// 5-4+8 = 9.
				JSONObject rowData = RenderUtil.replaceRowText(sRow, true,(k,v)->{
					v = v.trim();
					List l = RegexMatches.findMergeGroups(v);
					if (CommonUtil.isNotEmpty(l) && l.size()%3==0) {
						for (int i = 0; i < l.size()/3; i++) {
							v = v.replace("::"+l.get(i*3),l.get(i*3+1) + finalRenderedMergeOffsetRow.toString());
						}
					}
					return v;
				});

                if (CommonUtil.isNotEmpty(rowData)) {
                    JSONObject cellsResult = rowData.getJSONObject("cells");
                    Integer height = rowData.getInteger("height");
                    // Rows with neither cells nor a height are left out of the output.
                    if (CommonUtil.isNotEmpty(cellsResult) || height != null){
                        resultRows.put(latelyMergeEndRow.toString(), rowData);
                    }
                }
                // Advances one output row after a plain row, then catches up to the source number
                // if that is larger.
                renderedMergeOffsetRow = currentRow;
                Integer previousRow = latelyMergeEndRow;
                latelyMergeEndRow++;
                if (currentRow>latelyMergeEndRow) {
                	latelyMergeEndRow = currentRow;
                }
            }
        }
        return resultRows;
    }

    /**
     * 渲染特定行
     */
    public JSONObject renderRow(RenderInfo info, JSONObject rows, JSONObject rowData, Integer key, Integer latelyRow, Boolean reducedRows) {
        // Only the first handler, in map iteration order, that supports the row is used. Null is
        // returned when no handler matches.
        if (CommonUtil.isNotEmpty(rowRenderHandlerMap)){
            Collection<RowRenderHandler> cellsRenderHandlerList = rowRenderHandlerMap.values();
            for (RowRenderHandler cellsRenderHandler : cellsRenderHandlerList) {
                if (cellsRenderHandler.supports(info, rowData)) {
                    if (reducedRows){
                        // Handlers are initialized with the whole row set only while no expansion
                        // has happened yet.
                        cellsRenderHandler.initRows(info,rows);
                    }
                    JSONObject tmpRowData = cellsRenderHandler.preprocessRow(info, rows, rowData, key);
                    if (CommonUtil.isNotEmpty(tmpRowData)){
                        rowData = tmpRowData;
                    }
                    JSONObject result = cellsRenderHandler.render(info, rows, rowData, key, latelyRow);
                    // When the handler produces nothing, each cell text still holding a ${
                    // expression is blanked, so unresolved placeholders are not shown.
                    if (null == result || result.size() == 0) {
                        JSONObject cells = rowData.getJSONObject("cells");
                        if (null != cells && cells.size() > 0) {
                            Set<Map.Entry<String, Object>> cellSet = cells.entrySet();
                            for (Map.Entry<String, Object> cell : cellSet) {
                                String k = cell.getKey().toString();
                                // Cell values here are cast directly, so every entry in cells must
                                // be a JSON object.
                                JSONObject column = (JSONObject) cell.getValue();
                                if (CommonUtil.isNotEmpty(column)) {
                                    String text = column.getString("text");
                                    if (CommonUtil.isNotEmpty((Object) text)) {
                                        if (text.indexOf("${") != -1) {
                                            column.put("text", "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * The first handler, in map iteration order, that supports the column and text runs
     * beforeRender and then render. Null is returned when none matches.
     */
    public Map renderCell(RenderInfo info, JSONObject rows, Integer key, JSONObject row, String nowKey, JSONObject column, String text, Map k) {
        if (CommonUtil.isNotEmpty(cellsRenderHandlerMap)){
            Collection<CellsRenderHandler> cellsRenderHandlerList = cellsRenderHandlerMap.values();
            for (CellsRenderHandler cellsRenderHandler : cellsRenderHandlerList) {
                if (cellsRenderHandler.supports(column, text)) {
                    cellsRenderHandler.beforeRender(info, column, text);
                    return cellsRenderHandler.render(info, rows, key, row, column, nowKey, text,k);
                }
            }
        }
        return null;
    }
    /**
     * The first handler that supports these rows returns its result. Without one, the rows pass
     * through unchanged.
     */
    public JSONObject renderRows(RenderInfo info, JSONObject rows) {
        if (CommonUtil.isNotEmpty(rowsRenderHandlerMap)){
            Collection<RenderHandler> cellsRenderHandlerList = rowsRenderHandlerMap.values();
            for (RenderHandler cellsRenderHandler : cellsRenderHandlerList) {
                if (cellsRenderHandler.supports(info, rows)) {
                    return cellsRenderHandler.render(info, rows);
                }
            }
        }
        return rows;
    }
}

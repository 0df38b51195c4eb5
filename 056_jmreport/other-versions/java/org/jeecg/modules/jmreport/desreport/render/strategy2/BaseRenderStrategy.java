/*
 * Turns a report's row template into rendered rows and stores them back in the report's JSON.
 * render runs the steps in a fixed order. fillTemplateRows puts query-condition values and first
 * data records into the rows JSON through FreeMarker. renderRows lets the first matching rows
 * handler rewrite the whole row set. expandRows walks each row, lets cell and row handlers
 * generate rows, and renumbers the rows below them. The template rows, cols, report JSON and chart
 * and QR lists come from inherited state, and render ends by calling clear().
 */
package org.jeecg.modules.jmreport.desreport.render.strategy2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.group.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.CellRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 默认渲染策略 (支持所有其他渲染处理器)
 */
@Component("baseRenderStrategy")
public class BaseRenderStrategy extends AbstractRenderStrategy {

	private static final Logger log = LoggerFactory.getLogger(BaseRenderStrategy.class);

	@Override
	public boolean supports(RenderInfo renderInfo) {
		return supportsStrategy(BaseRenderStrategy.class, renderInfo);
	}

	/**
	 * The steps depend on each other's output: expandRows works on rows that are already filled,
	 * and title and QR fixes look up row keys in the renumbered result.
	 */
	@Override
	public JimuReport render(RenderInfo renderInfo) {
		// 1、freemarker 模板数据填充【data填数据】
		fillTemplateRows();

		// 2、处理动态行【renderRows动态列】
		JSONObject newRows = renderRows(renderInfo, getRows());

		// 3、展开行、处理动态列【renderRow, renderCell样式处理】
		JSONObject rows = expandRows(renderInfo, newRows);

		// *、自定义分组标题跨列适配：按GroupColumn的rowKey行定位标题行——分组起始行的上一行
		//     求自定义分组体最大右边界，修正该标题单元格的colspan
		adjustCustomGroupTitle(renderInfo, rows);

		// 4、处理二维码(cells中的数据，处理合并单元格)
		if (OkConvertUtils.isNotEmpty(getQrCodeList())) {
			// QR entries are matched against the expanded row keys, so their row numbers must
			// already refer to rendered rows.
			this.addMergedCells(rows, getQrCodeList());
		}
		// 5、处理图表
		if (OkConvertUtils.isNotEmpty(getChartList())) {
		}
		// 6、处理图片
		if (OkConvertUtils.isNotEmpty(getImgList())) {
		}

		// len counts row entries, not the highest key, plus a margin of 20: 30 rendered rows give
		// len 50.
		rows.put("len", rows.size()+20);
		getJsonObject().put("rows", rows);
		// Merges held in renderInfo replace the template's merges wholesale.
		getJsonObject().put("merges", renderInfo.getMerges());
		getCols().put("len", renderInfo.getLen());

		// newCols is merged after len is set, so a len key inside newCols would win.
		if(OkConvertUtils.isNotEmpty(renderInfo.getNewCols())){
			getCols().putAll(renderInfo.getNewCols());
		}

		JimuReport jimuReport = getJimuReport();
		jimuReport.setJsonStrJson(getJsonObject());
		// clear() runs only after the JSON is attached to the report that is returned.
		clear();

		return jimuReport;
	}

	/**
	 * 处理合并单元格(qrCodeList格式目前只用于二维码处理）
	 * */
	private void addMergedCells(JSONObject rows, JSONArray jsonArray) {
		// Each entry needs row and col; columns below getTagCount() and rows missing from the
		// rendered set are skipped.
		for (Object aJsonArray : jsonArray) {
			JSONObject obj = (JSONObject) aJsonArray;
			Integer row = obj.getInteger("row");
			Integer col = obj.getInteger("col");
			Integer colspan = OkConvertUtils.getInt(obj.getInteger("colspan"), 0);
			String layerId = obj.getString("layer_id");
			if (col < getTagCount()) {
				continue;
			}
			JSONObject r = rows.getJSONObject(row.toString());
			if (OkConvertUtils.isEmpty(r)) {
				continue;
			}
			JSONObject cells = r.getJSONObject("cells");

			// 针对合并单元格临时占位
			Integer t = colspan - 1 >= 0 ? colspan - 1 : colspan;
			// Placeholders fill columns col through col+colspan-1, with a colspan of 0 or 1 giving
			// one cell: col 3 with colspan 2 fills keys 3 and 4. Any existing cell at those keys
			// is overwritten.
			for (int n = col; n <= col + t; n++) {
				JSONObject j = new JSONObject();
				j.put("text", "");
				// virtual stores the layer id, the same field expandRows reads to tie a cell to a
				// chart layer.
				j.put("virtual", layerId);
				cells.put(n + "", j);
			}
		}
	}

	/**
	 * FreeMarker 模板数据填充
	 * */
	private void fillTemplateRows() {
		// map is the FreeMarker data model, expDataMap collects query-condition text to
		// substitute, and dataSum is never read.
		Map map = new LinkedHashMap(5);
		Map expDataMap = new LinkedHashMap(5);
		List dataSum = new ArrayList();
		// 查询条件参数传递
		for (Map.Entry entry : getDataList().entrySet()) {
			String dataKey = (String) entry.getKey();
			// This is the same value as entry.getValue(), looked up again by key.
			Object reportDbInfo = getDataList().get(dataKey);
			// Whatever sits under expData is merged into expDataMap on every pass; duplicate keys
			// keep the last value.
			Object expData = getDataList().get("expData");

			if (OkConvertUtils.isNotEmpty(expData)) {
				Map data = (Map) expData;
				expDataMap.putAll(data);
			}
			if (reportDbInfo instanceof ReportDbInfo){
				ReportDbInfo renderInfo = (ReportDbInfo) reportDbInfo;
				List obj = renderInfo.getList();
				if (OkConvertUtils.isNotEmpty(obj)) {
					// Only the first record of a dataset is visible to the template.
					map.put(dataKey, obj.get(0));
				} else {
					// An empty dataset still gets a non-null placeholder under its key.
					map.put(dataKey, new Object());
				}
			}else{
				map.put(dataKey, entry.getValue());
			}
		}
		// 模板rows
		String template = getRows().toString();
		// 查询条件渲染（条件值以占位符代入模板，模板解析后再写回）
		List<String> expValues = new ArrayList<>();
		// Each non-empty condition value becomes a marker ☯expN☯, N being its position in
		// expValues, so the value never passes through FreeMarker; keys with empty values are
		// simply deleted from the text.
		if (OkConvertUtils.isNotEmpty(expDataMap)) {
			for (Map.Entry expData : (Set<Map.Entry>) expDataMap.entrySet()) {
				Object key = expData.getKey();
				Object value = expData.getValue();
				if (OkConvertUtils.isNotEmpty(value)) {
					template = template.replace(key.toString(), expValueMarker(expValues.size()));
					expValues.add(value.toString());
				} else {
					template = template.replace(key.toString(), "");
				}
			}
		}
		//解决模板中#{}表达式无法解析问题
		template = template.replaceAll("#\\{","☯{");
		// freemarker模板填充
		String dynamicRowsJson = FreeMarkerUtils.parseTemplate(template, map);
		// Markers are restored with the value JSON-escaped minus its outer quotes, so the rows
		// stay parseable: a"b is written as a\"b.
		for (int i = 0; i < expValues.size(); i++) {
			String escapedValue = JSONObject.toJSONString(expValues.get(i));
			dynamicRowsJson = dynamicRowsJson.replace(expValueMarker(i), escapedValue.substring(1, escapedValue.length() - 1));
		}
		dynamicRowsJson = dynamicRowsJson.replaceAll("☯\\{","\\${");
		// Strips the quote before an opening brace in "{" and the quote after a closing brace in
		// "}", so brace text written by the template becomes part of the JSON structure.
		dynamicRowsJson = dynamicRowsJson.replace("\"{\"", "{\"").replace("\"}\"", "\"}");
		// The parsed result replaces the template rows that every later step reads.
		setRows(JmReportUtil.normalizeRows(JSONObject.parseObject(dynamicRowsJson)));
	}

	/**
	 * 查询条件值在模板中的占位符
	 * */
	private static String expValueMarker(int index) {
		// The index ties the marker back to its entry in expValues.
		return "☯exp" + index + "☯";
	}

	/**
	 * 渲染处理行和动态列
	 * */
	private JSONObject expandRows(RenderInfo renderInfo, JSONObject rows) {

		// Ordered JSON keeps output rows in the order they are generated. dynamicIndex is the next
		// output row number, while rowIndex is the template row number.
		JSONObject newRows = new JSONObject(true);
		// 动态行开始行号
		Integer dynamicRowBeginIndex = 0;
		// 动态行结束行号
		Integer dynamicRowEndIndex = 0;
		// 动态行索引
		Integer dynamicIndex = 0;
		// 原始行索引
		Integer rowIndex = 0;

		// groupData is passed to every cell handler, and any non-empty result replaces it, so
		// state carries from cell to cell and row to row.
		Map groupData = new HashMap(5);
		// Stays true until some row handler actually produces rows, so init may run for several
		// supporting rows before that.
		Boolean firstRender = true;
		// 最后一个动态行
		Integer lastRowIndex = 0;
		for (Map.Entry rowEntry : rows.entrySet()) {
			Object row = rowEntry.getValue();
			if (row instanceof JSONObject) {
				JSONObject currentRow = (JSONObject) row;
				Object key = rowEntry.getKey();
				// Keys other than empty and "-1" must be integers, or parseInt throws.
				if (OkConvertUtils.isEmpty(key) || "-1".equals(key)) {
					continue;
				}
				rowIndex = Integer.parseInt(key.toString());
				JSONObject cells = currentRow.getJSONObject("cells");
				if (cells != null && cells instanceof JSONObject) {
					// Iterating a clone lets cell handlers add or replace entries in cells during
					// the loop.
					JSONObject tempCells = (JSONObject) cells.clone();
					for (Map.Entry cellsObjectEntry : tempCells.entrySet()) {
						Object cell = cellsObjectEntry.getValue();
						if (cell instanceof JSONObject) {
							String cellKey = cellsObjectEntry.getKey().toString();
							JSONObject cellObject = (JSONObject) cell;
							String cellText = cellObject.getString("text");

							if (OkConvertUtils.isNotEmpty(cellText)) {
								Map data = renderCell(renderInfo, currentRow, rowIndex, cells, cellKey, cellObject, cellText, groupData);
								if (OkConvertUtils.isNotEmpty(data)) {
									groupData = data;
								}
							}
							String virtual = cellObject.getString("virtual");
							// 针对合并单元格的占位 ==>处理图表合并网格数据
							if (OkConvertUtils.isNotEmpty(virtual)) {
								// A virtual cell pins the current row at dynamicIndex and moves
								// the charts with that layer id there.
								placeVirtualRow(newRows, dynamicIndex, currentRow, virtual);
							}
							// putIfAbsent keeps any cell a handler already wrote under this key.
							cells.putIfAbsent(cellKey, cellObject);
						}
					}
					currentRow.put("cells", cells);
				}
				// 给动态行处理最小行添加标识位
				if (dynamicIndex == 0) {
					// The first row seeds the output numbering with its own template index.
					dynamicIndex = rowIndex;
				}
				// 组件行处理 【组件处理器 包括集合数据渲染、列表渲染、序号渲染等】
				Boolean dynamicRow = false;
				// dynamicIndex is passed as the row number where generated rows begin.
				JSONObject dynamicRows = renderRow(renderInfo, rows, currentRow, rowIndex, dynamicIndex, firstRender);
				if (OkConvertUtils.isNotEmpty(dynamicRows) && dynamicRows.size() > 0) {
					// 处理虚拟列问题，进行合并（生成了多少行）
					newRows.putAll(dynamicRows);
					// 渲染后的单元格处在 动态行
					dynamicRow = true;
					// 动态行开始行号改为当前行号
					dynamicRowBeginIndex = rowIndex;
					// The block ends at the highest numeric generated key, or is assumed
					// contiguous from dynamicIndex: keys 5 to 9 make the next output row 10.
					int maxDynamicKey = dynamicRows.keySet().stream().filter(k -> k != null && k.matches("\\d+")).mapToInt(Integer::parseInt).max().orElse(dynamicIndex + dynamicRows.size()-1);
					dynamicRowEndIndex = maxDynamicKey+1;
					dynamicIndex = maxDynamicKey + 1;
					firstRender = false;
					lastRowIndex = rowIndex;

					// 动态行展开后，其下方的行隐藏设置按生成的行数（dynamicRows.size()）偏移
					shiftHiddenRows(renderInfo, rowIndex, dynamicRows.size());
				}
				if (!dynamicRow) {
					// 非动态行 最大动态行+行差数
					if (dynamicRowBeginIndex > 0) {
						// The first static row after a block keeps its template distance: a block
						// at template row 3 with dynamicIndex 10 puts template row 5 at
						// 10+(5-3-1)=11.
						dynamicIndex = dynamicIndex + (rowIndex - dynamicRowBeginIndex-1);
						dynamicRowBeginIndex = 0;
						dynamicRowEndIndex = dynamicIndex;
					}
					// 动态行后的行动态处理，索引为最后一个动态行 + 1
					if (lastRowIndex > 0) {
						// n is the template gap since the last handled row; a gap of 3 adds 1 more
						// output row.
						Integer n = rowIndex - lastRowIndex;
						if (n > 1) {
							dynamicIndex = dynamicIndex + (n - 2);
						}
					}
					// 动态行
					if (dynamicIndex < rowIndex) {
						dynamicIndex = rowIndex;
					}
					// 最大动态行+空行
					Integer finalDynamicRowEndIndex = dynamicRowEndIndex;
					// For a reference matched as exactly three parts, the first part is replaced
					// by itself, a colon, the second part and the block's end row, widening it
					// into a range down to the generated rows.
					currentRow = RenderUtil.replaceText(currentRow, true,(row2, text) ->{
						List letters = RegexMatches.matchCellReferences(text);
						if (OkConvertUtils.isNotEmpty(letters) && letters.size() == 3) {
							text = text.replace(letters.get(0).toString(), letters.get(0)+":"+letters.get(1) + finalDynamicRowEndIndex.toString());
						}
						return text;
					}, ExpressUtil.keywords.toArray(new String[0]));
					// 渲染后的非动态行
					int dynamicCount = dynamicIndex-lastRowIndex;
					// In each matched triple, "::" plus the first part becomes the second part
					// followed by the third part + dynamicCount - 1: third part 2 with
					// dynamicCount 4 gives row 5.
					currentRow = RenderUtil.transformText(currentRow, true,(row2, text) ->{
						text = text.trim();
						List letters = RegexMatches.matchCellReferences(text);
						if (OkConvertUtils.isNotEmpty(letters) && letters.size()%3 == 0) {
							for (int i = 0; i < (letters.size()/3); i++) {
								int n = i * 3;
								int finalVirtualPos = Integer.parseInt((String) letters.get(n+2)) + dynamicCount - 1;
								text = text.replace("::" + letters.get(n), letters.get(n+1)  + finalVirtualPos);
							}
						}
						return text;
					});
					// 空行处理
					if (OkConvertUtils.isNotEmpty(currentRow)) {
						JSONObject cellsObj = currentRow.getJSONObject("cells");
						Integer rowHeight = currentRow.getInteger("height");
						if (OkConvertUtils.isNotEmpty(cellsObj) || rowHeight != null) {
							newRows.put(dynamicIndex.toString(), currentRow);
						}
					}
					lastRowIndex = rowIndex;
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
	 * 处理虚拟行网格（图表）
	 * */
	private void placeVirtualRow(JSONObject newRows, Integer dynamicIndex, JSONObject currentRow, String virtualId) {
		// Stores the row at dynamicIndex so the chart's grid row exists in the output.
		newRows.put(dynamicIndex.toString(), currentRow);
		JSONArray chartList = getChartList();
		if (OkConvertUtils.isNotEmpty(chartList)) {
			// Copied into an int so the lambda below can capture it.
			int virtualNewRow = dynamicIndex.intValue();
			// 确定旧行(工作表行号)
			chartList.stream().filter(Objects::nonNull).map(o -> (JSONObject) o)
					.filter(o -> virtualId.equals(o.getString("layer_id")))
					.forEach(o -> {
				int oldRow = o.getIntValue("row");
				// 工作表行号替换为动态行号
				o.put("row", virtualNewRow);
				// 处理单元格偏移
				JSONArray virtualCellRange = o.getJSONArray("virtualCellRange");

				for (Object cellRange : virtualCellRange) {
					if (OkConvertUtils.isNotEmpty(cellRange)) {
						JSONArray cellRangeArray = (JSONArray) cellRange;
						// Only element 0, the row, is compared and replaced; the column part of
						// each range stays unchanged.
						if (cellRangeArray.getIntValue(0) == oldRow) {
							cellRangeArray.set(0,  virtualNewRow);
						}
					}
				}
			});
		}
	}

	/**
	 * 行隐藏偏移
	 */
	private static void shiftHiddenRows(RenderInfo renderInfo, Integer dynamicRowBeginIx, int step) {
		// Edits the report's hidden.rows list in place, and rebuilds hidden.conditions.rows
		// because its keys change.
		JSONObject hiddenRowsAndCols = renderInfo.getReport().getJsonStrJson().getJSONObject("hidden");
		if (OkConvertUtils.isNotEmpty(hiddenRowsAndCols) && hiddenRowsAndCols.containsKey("rows")) {
			JSONArray hiddenRowsJson = hiddenRowsAndCols.getJSONArray("rows");
			if (null == hiddenRowsJson || hiddenRowsJson.isEmpty()) {
				// 不做任何处理
			} else {
				for (int i = 0; i < hiddenRowsJson.size(); i++) {
					Object o = hiddenRowsJson.get(i);
					if (OkConvertUtils.isEmpty(o))
						continue;
					String hiddenRange = o.toString();
					hiddenRowsJson.set(i, shiftRowRange(dynamicRowBeginIx, step, hiddenRange));
				}
			}
			//行隐藏条件偏移
			JSONObject conditions = hiddenRowsAndCols.getJSONObject("conditions");
			if (OkConvertUtils.isNotEmpty(conditions) && conditions.containsKey("rows")) {
				JSONObject rowsConditions = conditions.getJSONObject("rows");
				if (OkConvertUtils.isNotEmpty(rowsConditions)) {
					JSONObject newRowConditions = new JSONObject();
					// Keys are ranges, so shifted conditions go into a new object that replaces
					// the old one.
					for (String hiddenRange : rowsConditions.keySet()) {
						String newKey = shiftRowRange(dynamicRowBeginIx, step, hiddenRange);
						newRowConditions.put(newKey, rowsConditions.get(hiddenRange));
					}
					conditions.put("rows", newRowConditions);
				}
			}
		}
	}

	/**
	 * 行区间偏移更新。
	 */
	private static String shiftRowRange(Integer dynamicRowBeginIx, int step, String hiddenRange) {
		// Entries without a colon are never shifted.
		if (!hiddenRange.contains(":")) {
			return hiddenRange;
		}
		String[] rangeSplit = hiddenRange.split(":");
		int begin = Integer.parseInt(rangeSplit[0]);
		int end = Integer.parseInt(rangeSplit[1]);
		// With the dynamic row at 4 and step 5: 6:7 becomes 10:11, 4:4 becomes 4:8, and 2:3 is
		// kept even when its end passes row 4.
		if (begin > dynamicRowBeginIx) {
			begin += step-1;
			end += step-1;
		} else if (begin == dynamicRowBeginIx) {
			end += step-1;
		}
		return begin + ":" + end;

	}

	/**
	 * 渲染动态行
	 * */
	public JSONObject renderRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex, Integer dynamicRowEndIndex, Boolean firstRender) {
		// Only the first handler in map order that supports the row is used, and its result is
		// returned.
		if (OkConvertUtils.isNotEmpty(rowRenderHandlerMap)) {
			for (RenderHandler rowsRenderHandler : rowRenderHandlerMap.values()) {
				if (rowsRenderHandler.supports(renderInfo, currentRow)) {
					if (firstRender) 
						rowsRenderHandler.init(renderInfo, rows);
                    // A non-empty preRender result replaces the row that render receives.
                    JSONObject object = rowsRenderHandler.preRender(renderInfo, rows, currentRow, rowIndex);
					if(OkConvertUtils.isNotEmpty(object))
					   	currentRow = object;
					JSONObject rowObj = rowsRenderHandler.render(renderInfo, rows, currentRow, rowIndex, dynamicRowEndIndex);
					// When the handler generates nothing, cells still holding ${ text are blanked
					// in place.
					if (null == rowObj || rowObj.size() == 0) {
						JSONObject cellObjs = currentRow.getJSONObject("cells");
						if (null != cellObjs && cellObjs.size() > 0) {
							for (Map.Entry cellsObj : cellObjs.entrySet()) {
								String s = cellsObj.getKey().toString();
								JSONObject cell = (JSONObject) cellsObj.getValue();
								if (OkConvertUtils.isNotEmpty(cell)) {
									String text = cell.getString("text");
									if (OkConvertUtils.isNotEmpty(text) && text.indexOf("${") != -1) {
										cell.put("text", "");
									}
								}
							}
						}
					}
					return rowObj;
				}
			}
		}
		// null tells expandRows to treat the row as static.
		return null;
	}

	/**
	 *  渲染单元格
	 * */
	public Map renderCell(RenderInfo renderInfo, JSONObject row, Integer rowIndex, JSONObject cells, String cellKey, JSONObject cell, String cellText, Map groupData) {
		// The first supporting handler gets prepare and then render; its map becomes the new
		// groupData in expandRows, and null leaves groupData unchanged.
		if (OkConvertUtils.isNotEmpty(cellsRenderHandlerMap)) {
			for (CellRenderHandler cellsRenderHandler : cellsRenderHandlerMap.values()) {
				if (cellsRenderHandler.supports(cell, cellText)) {
					cellsRenderHandler.prepare(renderInfo, cell,cellText);
					return cellsRenderHandler.render(renderInfo, row, rowIndex, cells, cell, cellKey, cellText, groupData);
				}
			}
		}
		return null;
	}

	/**
	 * 渲染动态列
	 * */
	public JSONObject renderRows(RenderInfo renderInfo, JSONObject rows) {
		// The first supporting handler's result replaces the entire row set; with no match the
		// rows pass through unchanged.
		if (OkConvertUtils.isNotEmpty(rowsRenderHandlerMap)) {
			for (RowsRenderHandler rowsRenderHandler : rowsRenderHandlerMap.values()){
				if (rowsRenderHandler.supports(renderInfo, rows)){
					return rowsRenderHandler.render(renderInfo, rows);
				}
			}
		}
		return rows;
	}

	/**
	 * 自定义分组标题跨列适配。
	 * <p>在body渲染完成后，按自定义分组体最大列数同步标题跨列：自定义分组通过 GroupColumn 的
	 * rowKey 定位体行，标题行=最小体行的上一行，标题取该行第一个非空单元格；
	 * 跨列(colspan)=所有自定义分组体行最大列数-标题起始列。</p>
	 */
	private void adjustCustomGroupTitle(RenderInfo renderInfo, JSONObject rows) {
		if (OkConvertUtils.isEmpty(rows)) {
			return;
		}
		List<GroupColumn> custCols = new ArrayList<>();
		if (OkConvertUtils.isNotEmpty(renderInfo.groupColumnList)) {
			for (GroupColumn gc : renderInfo.groupColumnList) {
				// Only columns whose direction is customGroup take part.
				if ("customGroup".equals(gc.getDirection())) {
					custCols.add(gc);
				}
			}
		}
		if (custCols.isEmpty()) {
			return;
		}
		// 自定义分组体的最小起始行
		int firstCustRow = Integer.MAX_VALUE;
		// Non-numeric rowKeys are skipped, and the smallest numeric one marks the first body row.
		for (GroupColumn gc : custCols) {
			try {
				firstCustRow = Math.min(firstCustRow, Integer.parseInt(gc.getRowKey()));
			} catch (NumberFormatException e) {
				// ignore
			}
		}
		// Row 0 has no row above it to hold a title.
		if (firstCustRow == Integer.MAX_VALUE || firstCustRow <= 0) {
			return;
		}
		JSONObject titleRow = rows.getJSONObject(String.valueOf(firstCustRow - 1));
		if (OkConvertUtils.isEmpty(titleRow)) {
			return;
		}
		int dataRightCol = 0;
		for (GroupColumn gc : custCols) {
			JSONObject custRow = rows.getJSONObject(gc.getRowKey());
			if (OkConvertUtils.isEmpty(custRow)) {
				continue;
			}
			JSONObject custCells = custRow.getJSONObject("cells");
			if (OkConvertUtils.isEmpty(custCells)) {
				continue;
			}
			// 自定义分组体最大列数：最大数字键 + 其末尾单元格的merge colspan
			int rowMax = 0;
			// The right edge is the highest numeric cell key plus the colspan in the last cell's
			// [rowspan, colspan] merge: key 7 with merge [0,2] gives 9.
			for (String ck : custCells.keySet()) {
				try {
					rowMax = Math.max(rowMax, Integer.parseInt(ck));
				} catch (NumberFormatException e) {
					// ignore
				}
			}
			JSONObject lastCell = custCells.getJSONObject(String.valueOf(rowMax));
			if (OkConvertUtils.isNotEmpty(lastCell)) {
				JSONArray lastMerge = lastCell.getJSONArray("merge");
				if (lastMerge != null && lastMerge.size() == 2) {
					rowMax += lastMerge.getIntValue(1);
				}
			}
			dataRightCol = Math.max(dataRightCol, rowMax);
		}
		if (dataRightCol <= 0) {
			return;
		}
		JSONObject titleCells = titleRow.getJSONObject("cells");
		if (OkConvertUtils.isEmpty(titleCells)) {
			return;
		}
		for (Map.Entry entry : titleCells.entrySet()) {
			Object value = entry.getValue();
			if (!(value instanceof JSONObject)) {
				continue;
			}
			JSONObject cell = (JSONObject) value;
			String cellText = cell.getString("text");
			if (OkConvertUtils.isEmpty(cellText) || OkConvertUtils.isEmpty(cellText.trim())) {
				continue;
			}
			// 找到第一个非空标题，取其起始列
			int titleCol;
			try {
				titleCol = Integer.parseInt((String) entry.getKey());
			} catch (NumberFormatException e) {
				continue;
			}
			// A title at column 1 with right edge 9 gets colspan 8. The rowspan is kept only when
			// the old merge has two entries, and is 0 otherwise.
			int newColspan = Math.max(dataRightCol - titleCol, 0);
			JSONArray merge = cell.getJSONArray("merge");
			int rowspan = (merge != null && merge.size() == 2) ? merge.getIntValue(0) : 0;
			JSONArray newMerge = new JSONArray();
			newMerge.add(rowspan);
			newMerge.add(newColspan);
			cell.put("merge", newMerge);
			// Only the first non-blank cell with a numeric key is adjusted.
			break;
		}
	}

}

/*
 * Renders a sheet by expanding its template rows against the report's datasets. render first runs
 * renderRowsData, which substitutes expression text and runs FreeMarker over the serialized rows.
 * Next, applyRowsHandlers lets one whole-sheet handler rewrite the rows, and buildRows walks each
 * row, sending cells to cell handlers and rows to row handlers that can expand one template row
 * into many while a running output index is kept. Finally, QR-code cells are marked virtual,
 * lengths are updated and the rewritten JSON is written back to the report.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy.impl;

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

import org.jeecg.modules.jmreport.common.constant.FormulaConstants;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 基本渲染策略
 */
@Component("baseRenderStrategy")
public class BaseRenderStrategy extends AbstractRenderStrategy {
	private static final Logger LOG = LoggerFactory.getLogger(BaseRenderStrategy.class);

	@Override
	public boolean supports(RenderInfo renderInfo) {
		return matchesStrategy(BaseRenderStrategy.class, renderInfo);
	}

	@Override
	public Result<JimuReport> render(RenderInfo renderInfo) {
		// Must run before buildRows, because it replaces the thread-local rows that every later
		// step reads.
		renderRowsData();
		JSONObject sheetRows = buildRows(renderInfo, applyRowsHandlers(renderInfo, getRows()));
		//插入二维码虚拟单元格
		if (ObjectUtil.isNotEmpty(getQrcodeList())) {
			fillVirtualCells(sheetRows, getQrcodeList());
		}
		//TODO插入图表未完成
		if (ObjectUtil.isNotEmpty(getChartList())) {

		}
		//TODO插入图片未完成
		if (ObjectUtil.isNotEmpty(getImgList())) {

		}
		//保持向后扩展20行
		Integer len = sheetRows.size();
		// Counts the output entries before len itself is added, then leaves 20 spare rows; for
		// example, 30 rendered rows give a len of 50.
		sheetRows.put("len", len + 20);
		//替换成最新的rows对象
		getRootJson().put("rows", sheetRows);
		//添加合并返回表格数据
		getRootJson().put("merges", renderInfo.getMerges());
		//修改cols.len
		getCols().put("len", renderInfo.getLen());
		//添加新列
		if (ObjectUtil.isNotEmpty(renderInfo.getNewCols())) {
			// putAll overwrites any existing column entry that has the same key as a new column.
			getCols().putAll(renderInfo.getNewCols());
		}
		// The returned Result carries the same report object, now with the rendered JSON as its
		// jsonStr.
		getReport().setJsonStr(getRootJson().toString());
		return Result.OK(getReport());
	}

	/**
	 * For each QR code entry, writes cells with empty text and a virtual marker holding its
	 * layer_id over the columns it spans. Entries left of firstColumn, or whose row is missing
	 * from the rendered rows, are skipped.
	 */
	private void fillVirtualCells(JSONObject rows, JSONArray qrcodeList) {
		Iterator it = qrcodeList.iterator();
		while (it.hasNext()) {
			JSONObject objectIt = (JSONObject) it.next();
			Integer row = objectIt.getInteger("row");
			Integer col = objectIt.getInteger("col");
			Integer colspan = ObjectUtil.defaultIfNull(objectIt.getInteger("colspan"), 0);
			String layer_id = objectIt.getString("layer_id");
			if (col >= getFirstColumn()) {
				JSONObject rowObj = rows.getJSONObject(row.toString());
				if (ObjectUtil.isNotEmpty(rowObj)) {
					JSONObject cellsObj = rowObj.getJSONObject("cells");
					if (cellsObj == null) {
						cellsObj = new JSONObject();
						rowObj.put("cells", cellsObj);
					}
					// Turns colspan into the number of extra columns. colspan 3 covers col to
					// col+2, while 0 and 1 both cover only col, because 0-1 is negative and is
					// left as 0.
					colspan = colspan - 1 >= 0 ? colspan - 1 : colspan;
					for (int i = col; i <= col + colspan; i++) {
						JSONObject cells = new JSONObject();
						cells.put("text", "");
						cells.put("virtual", layer_id);
						cellsObj.put(i + "", cells);
					}
				}
			}
		}
	}

	/**
	 * renderRowsData()  如果rows的key与数据集匹配的上则替换成最新的数据
	 *
	 */
	private void renderRowsData() {
		// Builds a template model with one value per dataset: a ReportDbInfo is reduced to its
		// first record, and any other value passes through. Literal expData replacements are then
		// applied to the serialized rows, FreeMarker evaluates the result against the model, and
		// the text is parsed back into rows.
		Map<String, Object> newDataMap = new LinkedHashMap<>(5);
		Map<String, String> newValueMap = new LinkedHashMap<>(5);
		List<String> replaceList = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : getDataMap().entrySet()) {//遍历数据集合
			String key = entry.getKey();
			Object entryValue = getDataMap().get(key);
			// expData maps literal text to replacement text. It is merged on every pass of the
			// loop, which always yields the same map.
			Object expValue = getDataMap().get("expData");
			if (ObjectUtil.isNotEmpty(expValue)) {
				newValueMap.putAll((Map<String, String>) expValue);
			}
			//类型统一
			if (entryValue instanceof ReportDbInfo) {
				// An empty dataset becomes a bare Object with no properties, so template lookups
				// into it find nothing.
				List list = ((ReportDbInfo) entryValue).getList();
				if (ObjectUtil.isNotEmpty(list)) {
					newDataMap.put(key, list.get(0));
				} else {
					newDataMap.put(key, new Object());
				}
			} else {
				newDataMap.put(key, entry.getValue());
			}
		}
		//替换rows中expData的键
		String rowsStr = getRows().toString();
		if (ObjectUtil.isNotEmpty(newValueMap)) {
			Set<Map.Entry<String, String>> newValueSet = newValueMap.entrySet();
			for (Map.Entry<String, String> entry : newValueSet) {
				Object k = entry.getKey();
				Object v = entry.getValue();
				if (ObjectUtil.isNotEmpty(v)) {
					// Replacement happens on the raw JSON text, keys included. Backslashes and
					// quotes are escaped because the text lands inside JSON strings; for example,
					// a"b becomes a\"b so the final parse still succeeds.
					rowsStr = rowsStr.replace(k.toString(), v.toString().replace("\\", "\\\\").replace("\"", "\\\""));
				} else {
					rowsStr = rowsStr.replace(k.toString(), "");
				}
			}
		}
		//保护#{...}不被FreeMarker解析
		rowsStr = rowsStr.replaceAll("#\\{", "\u262f{");
		// #{ was swapped for a marker just above so FreeMarker does not treat it as an expression.
		// Only ${...} is evaluated here against newDataMap.
		rowsStr = FreeMarkerUtils.process(rowsStr, newDataMap);
		//结尾处理，还原占位符并修正引号
		rowsStr = rowsStr.replaceAll("\u262f\\{", "\\$\\{");
		// Strips the quote left around object text that was substituted into a string, turning "{"
		// into {" and "}" into "}.
		rowsStr = rowsStr.replace("\"{\"", "{\"");
		rowsStr = rowsStr.replace("\"}\"", "\"}");
		setRows(FormatUtils.format(JSONObject.parseObject(rowsStr)));
	}

	/**
	 * buildRows()  构造表格数据
	 *
	 * @param renderInfo 存储渲染阶段会用到的变量和信息
	 * @param rows0      需要处理的rows数据集合
	 * @return JSONObject 返回处理过的rows表格数据
	 * <p>说明：</p>
	 * <pre>
	 *    1、renderInfo没用改变直接修改到了其持有的引用对象上
	 * </pre>
	 */
	private JSONObject buildRows(RenderInfo renderInfo, JSONObject rows0) {
		// Walks template rows in key order and writes them to sheetRows under new indexes.
		// rowIterator is the next output index, fRowIndex is the last template row that expanded,
		// and indexRow is the last row placed. rowFormulaMap carries cell-handler state from cell
		// to cell and from row to row.
		JSONObject sheetRows = new JSONObject(true);//构造排序
		Integer rowIterator = 0;//遍历表格使用
		Integer fRowIndex = 0;//上一个重复行的下标
		Map<String, Object> rowFormulaMap = new HashMap<>(5);
		Boolean isFirst = true;
		Integer indexRow = 0;
		//遍历表格
		Set<Map.Entry<String, Object>> entrySet = rows0.entrySet();
		for (Map.Entry<String, Object> entry : entrySet) {
			Object v = entry.getValue();
			if (v instanceof JSONObject) {
				JSONObject rowValue = (JSONObject) v;//获取row中的数据,需要
				Object rk = entry.getKey();
				// Skips an empty key and the -1 key; the numeric len entry is already excluded by
				// the instanceof check above.
				if (ObjectUtil.isEmpty(rk) || "-1".equals(rk)) {
					continue;//过滤无效数据
				} else {
					Integer rowIndex = Integer.parseInt(rk.toString());//强转真实索引
					JSONObject cellsValue = rowValue.getJSONObject("cells");//获取rows的cells中的数据，需要大量使用
					if (cellsValue != null && cellsValue instanceof JSONObject) {
						// Iterates over a clone so handlers can change cellsValue during the loop
						// without breaking the iteration.
						Set<Map.Entry<String, Object>> cellsEntry = ((JSONObject) cellsValue.clone()).entrySet();
						for (Map.Entry<String, Object> cellsStr : cellsEntry) {//遍历每个rows中的每个cells
							Object vCellsStr = cellsStr.getValue();//截取出cess
							if (vCellsStr instanceof JSONObject) {
								String colIndex = cellsStr.getKey().toString();//获取了row没行cess表格序号
								JSONObject colValue = (JSONObject) vCellsStr;
								String cellsStrVal = colValue.getString("text");//检查每个cess是否有基础类型值
								if (ObjectUtil.isNotEmpty((Object) cellsStrVal)) {
									// Only a non-empty result replaces rowFormulaMap, so state
									// from earlier cells survives a handler that returns nothing.
									Map valueMap = applyCellHandlers(renderInfo, rowValue, rowIndex, cellsValue, colIndex, colValue, cellsStrVal, rowFormulaMap);
									if (ObjectUtil.isNotEmpty(valueMap)) {
										rowFormulaMap = valueMap;
									}
								}

								//校验如果该单元格是虚拟单元格
								String virtual = colValue.getString("virtual");
								// A row that holds a virtual cell at or right of firstColumn is
								// placed at the current output index before any expansion.
								if (ObjectUtil.isNotEmpty((Object) virtual) && Integer.parseInt(colIndex) >= getFirstColumn()) {
									sheetRows.put(rowIterator.toString(), rowValue);
								}
								//这句代码很重要
								cellsValue.putIfAbsent(colIndex, colValue);
							}
						}
						// Writes the cells back after handlers, or the putIfAbsent above, have
						// changed them.
						rowValue.put("cells",cellsValue);
					}

					// Output starts at the first template row's own index, so leading rows keep
					// their positions.
					if (rowIterator == 0) {
						rowIterator = rowIndex;
					}
					boolean isRepeat = false;
					//处理重复行
					JSONObject repeatRows = applyRowHandlers(renderInfo, rows0, rowValue, rowIndex, rowIterator, isFirst);
					// An expansion adds every produced row and moves rowIterator past them. For
					// example, template row 3 at rowIterator 3 producing 10 rows leaves
					// rowIterator at 13, and the next template row 4 lands at 13.
					if (ObjectUtil.isNotEmpty(repeatRows) && repeatRows.size() > 0) {
						sheetRows.putAll(repeatRows);//添加新数据
						isRepeat = true;
						fRowIndex = rowIndex;
						int rowsSize = repeatRows.size();
						rowIterator = rowIterator + rowsSize;
						isFirst = false;//已经重置
						indexRow = rowIndex;
					}
					if (!isRepeat) {
						// After an expansion, rowIterator skips the template rows between the
						// expanded row and this one. With rows 3 and 4 the gap is 4-3-1 = 0, so
						// nothing is added.
						if (fRowIndex > 0) {
							int walkLong = rowIndex - fRowIndex - 1;
							rowIterator = rowIterator + walkLong;
							fRowIndex = 0;
						}
						// When the last placed row is more than one row back, rowIterator moves
						// forward by the gap minus 2. A gap of 1 adds nothing.
						if (indexRow > 0) {//如果存在变长
							int walkL = rowIndex - indexRow;
							if (walkL > 1) {
								int wL = walkL - 2;
								rowIterator = rowIterator + wL;
							}
						}
						//检查当前表格行是否比最大值小
						if (rowIterator < rowIndex) {//保证当前处理的行高是正确的
							// Output never sits above the template index, so a row never moves
							// upward.
							rowIterator = rowIndex;
						}
						Integer rowMax = rowIterator;

						//最后一次校验，修复行公式中对于::的缺失
						//行公式修复
						JSONObject replaceRow = RenderUtil.replaceCells(RenderUtil.replaceFormulaCells(rowValue, true, (cell, rowValue0) -> {
							List<String> dynamicRowFs = RegexMatches.matchRowFormula(rowValue0);
							if (ObjectUtil.isNotEmpty(dynamicRowFs) && dynamicRowFs.size() == 3) {
								rowValue0 = rowValue0.replace(dynamicRowFs.get(0), dynamicRowFs.get(0) + ":" + dynamicRowFs.get(1) + rowMax.toString());
							}
							return rowValue0;
						}, FormulaConstants.aggregateFormulas), true, (cell, rowValue0) -> {
							rowValue0 = rowValue0.trim();
							List<String> dynamicRowFs = RegexMatches.matchRowFormula(rowValue0);
							if (ObjectUtil.isNotEmpty(dynamicRowFs) && dynamicRowFs.size() == 3) {
								rowValue0 = rowValue0.replace("(::" + dynamicRowFs.get(0), "(" + dynamicRowFs.get(1) + rowMax.toString());
							}
							return rowValue0;
						});
						//从结果中如果某些数据为空删除每行中cells下
						if (ObjectUtil.isNotEmpty(replaceRow)) {
							JSONObject rowCells = replaceRow.getJSONObject("cells");
							Integer height = replaceRow.getInteger("height");
							// Keeps a row only if it has cells or an explicit height. Empty gap
							// rows from normalizeRows are dropped, but their index still advances.
							if (ObjectUtil.isNotEmpty(rowCells) || height != null) {
								sheetRows.put(rowMax.toString(), replaceRow);
							}
						}
						//当前修改后的行下标
						indexRow = rowIndex;
						// The next row goes directly after this one; for example, rowMax 13 makes
						// the next index 14.
						rowIterator = rowMax + 1;//这里的最大值很重要
						if (rowIndex > rowIterator) {//这里的最大值很重要
							rowIterator = rowIndex;//保存渲染后最大行数据
						}
					}
				}
			}
		}
		return sheetRows;
	}

	/**
	 * 应用行渲染处理程序
	 *
	 * @param renderInfo  需要的数据
	 * @param rows        所在rows
	 * @param rowValue    该行的
	 * @param rowIndex    此行下标
	 * @param rowIterator 渲染的新下标
	 * @param isFirst     当前行是第一行
	 * @return 返回结果
	 */
	public JSONObject applyRowHandlers(RenderInfo renderInfo, JSONObject rows, JSONObject rowValue, Integer rowIndex, Integer rowIterator, Boolean isFirst) {
		//处理重复
		if (ObjectUtil.isNotEmpty(rowRenderHandlerMap)) {
			// Only the first handler whose supports accepts the row is used. The method returns
			// null when there are no handlers or none matches.
			Collection<RowRenderHandler> rowHandlers = rowRenderHandlerMap.values();
			for (RowRenderHandler rowHandler : rowHandlers) {
				if (rowHandler.supports(rowValue)) {
					if (isFirst) {
						// prepare runs on every call until buildRows has seen its first expansion,
						// which sets isFirst to false.
						rowHandler.prepare(renderInfo, rows);
					}
					// fillRow may return a replacement row; a null or empty result keeps the
					// original row.
					JSONObject rowValue0 = rowHandler.fillRow(renderInfo, rows, rowValue, rowIndex);//填充rowValue0
					if (ObjectUtil.isNotEmpty(rowValue0)) {
						rowValue = rowValue0;
					}
					JSONObject repeatRows = rowHandler.createRows(renderInfo, rows, rowValue, rowIndex, rowIterator);
					// When the handler produces no rows, any cell text still containing ${ is
					// blanked, so unresolved placeholders do not appear in the output.
					if (null == repeatRows || repeatRows.size() == 0) {
						//移除表格中存在无效：关键数据删除值
						JSONObject cellValue2 = rowValue.getJSONObject("cells");
						if (null != cellValue2 && cellValue2.size() > 0) {
							Set<Map.Entry<String, Object>> cellValue2Set = cellValue2.entrySet();
							for (Map.Entry<String, Object> entry : cellValue2Set) {
								String key = entry.getKey().toString();
								JSONObject object = (JSONObject) entry.getValue();
								if (ObjectUtil.isNotEmpty(object)) {
									String text = object.getString("text");
									if (ObjectUtil.isNotEmpty((Object) text)) {
										int f1 = text.indexOf("${");
										if (f1 != -1) {
											Object empty = object.put("text", "");
										}
									}
								}
							}
						}
					}
					return repeatRows;
				}

			}
		}
		return null;
	}

	/**
	 * 应用单元格渲染处理程序
	 * @param renderInfo 所需参数
	 * @param rows 当前行数据
	 * @param rowIterator 当前的行
	 * @param cellsValue 所在行cells
	 * @param colIndex 当前列
	 * @param colValue 当前列的值
	 * @param cellsStrVal 是文本类型
	 * @param rowFormulaMap 在这个行/分析中出现的属性
	 */
	public Map applyCellHandlers(RenderInfo renderInfo, JSONObject rows, Integer rowIterator, JSONObject cellsValue, String colIndex, JSONObject colValue, String cellsStrVal, Map rowFormulaMap) {
		// The first handler that accepts the cell is prepared, and its render result becomes the
		// new rowFormulaMap in buildRows when it is non-empty. The method returns null when no
		// handler matches.
		if (ObjectUtil.isNotEmpty(cellsRenderHandlerMap)) {
			Collection<CellRenderHandler> cellHandlers = cellsRenderHandlerMap.values();
			for (CellRenderHandler cellHandler : cellHandlers) {
				if (cellHandler.supports(colValue, cellsStrVal)) {
					cellHandler.prepare(renderInfo, colValue, cellsStrVal);
					return cellHandler.render(renderInfo, rows, rowIterator, cellsValue, colValue, colIndex, cellsStrVal, rowFormulaMap);
				}
			}
		}
		return null;
	}

	/**
	 * 应用整表渲染处理程序
	 *
	 * @return
	 */
	public JSONObject applyRowsHandlers(RenderInfo renderInfo, JSONObject rows) {
		// The first matching whole-sheet handler replaces all rows. Without one, the rows pass
		// through unchanged.
		if (ObjectUtil.isNotEmpty(rowsRenderHandlerMap)) {
			Collection<RowsRenderHandler> rowsHandlers = rowsRenderHandlerMap.values();
			for (RowsRenderHandler rowsHandler : rowsHandlers) {
				if (rowsHandler.supports(renderInfo, rows)) {
					return rowsHandler.render(renderInfo, rows);
				}
			}
		}
		return rows;
	}
}

/*
 * Expands a report template row that holds ${dataset.field} placeholders into one row per dataset
 * record. processRow rewrites the row's formulas, wraps the row in a FreeMarker list template
 * through formatValue and parses the rendered JSON back into rows keyed by row index. It then
 * re-spaces those indexes for template merges and passes the result through handleDynamicRow to
 * processMergeCells. processMergeCells folds grouped or dynamically merged cells with equal keys
 * into one merged cell and adds the merge ranges to the shared RenderInfo. calculateSubtotal
 * separately computes SUM, MAX, MIN, AVERAGE or COUNT over a list of data rows.
 */
package org.jeecg.modules.jmreport.desreport.render.loop;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.constant.ExpConstant;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.vo.FuncField;
import org.jeecg.modules.jmreport.desreport.render.handler.CellRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RowIdHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Registered as the bean named "tableRenderStrategy".
 */
@Component("tableRenderStrategy")
public class TableRenderStrategy implements CellRenderHandler {
	private static final Logger logger = LoggerFactory.getLogger(TableRenderStrategy.class);

	@Override
	public boolean accepts(RenderInfo renderInfo, JSONObject row) {
		// Only rows holding a "${" placeholder and no group or dynamic column text are handled here:
		// the row handlers are tried in bean order, and those rows belong to the group and dynamic strategies.
		return RenderUtil.hasIncludeAndExclude(row, new String[]{"${"}, new String[]{"group(", "groupRight(", "dynamic("});
	}

	@Override
	public String formatValue(String content, Integer rowKey, String dataSetKey, JSONObject currentRow, JSONObject lastRow) {
		// Builds a FreeMarker template whose output is a JSON object with one key per record. For
		// dataSetKey "ds", rowKey 5 and three records, the keys come out as "5", "6" and "7", each
		// mapped to a copy of content, with commas placed only between entries.
		StringBuilder tbl = new StringBuilder();
		tbl.append("{");
		tbl.append(String.format("<#list list as %s>", dataSetKey));
		tbl.append(String.format("\"${%s_index+%s}\":", dataSetKey, rowKey));
		tbl.append(content);
		tbl.append(String.format("<#if %s_has_next>,</#if>", dataSetKey));
		tbl.append("</#list>");
		tbl.append("}");
		return tbl.toString();
	}

	@Override
	public JSONObject processRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex, Integer dynamicRowEndIndex) {
		//遍历出所有动态行
		Map dataList = renderInfo.getReport().getDataList();
		//存放动态行的text
		String rowText = currentRow.toString();
		//数据模型
		Map map = new HashMap(5);
		//在动态行中找到${xxx.xxx}所属的数据集
		String dataSetKey = stripIndex(rowText);
		//获取上一行的json
		JSONObject lastRow = (JSONObject) rows.get(rowIndex - 1);
		// With no dataset key found in the row text, null is returned; with a key that has no
		// matching dataset, the row is returned unchanged.
		if (OkConvertUtils.isNotEmpty(dataSetKey)) {
			ReportDbInfo dataSet = (ReportDbInfo) dataList.get(dataSetKey);
			if (OkConvertUtils.isNotEmpty(dataSet)) {
				Object data = loadData(renderInfo, dataSet);
				//获取到的dataSet数据
				map.put("list", data);
				//将函数和公式中的行号替换为动态行号
				currentRow = RenderUtil.replaceTaggedCells(currentRow, true, (row, text) -> JmReportUtil.applyFormulaArgs(text, String.format("${%s_index+%s}", dataSetKey, "%s")), ExpConstant.FUNCTION);
				currentRow = RenderUtil.replaceTaggedCells(currentRow, true, (row, text) -> JmReportUtil.formatCellExpression(text, String.format("${%s_index+%s}", dataSetKey, "%s")), new String[]{"="});
				//为动态行设置行id
				RowIdHelper.setJimuRowId(currentRow);
				// Rendered rows are numbered from dynamicRowEndIndex upward, not from the template
				// row's own index.
				String template = this.formatValue(currentRow.toString(), dynamicRowEndIndex, dataSetKey, currentRow, lastRow);
				String dynamicRowsJson = FreeMarkerUtils.renderTemplate(template, map);
				JSONObject result = null;
				try {
					// OrderedField keeps the rows in rendered order, which the re-indexing loop
					// below relies on, since its first entry fixes the starting index.
					result = JSONObject.parseObject(dynamicRowsJson, Feature.OrderedField);
				} catch (JSONException exception) {
					// A parse failure is retried once, and only when a backslash appears after the
					// first character, with every backslash doubled. A second failure propagates
					// as JSONException; other failures become JimuReportException.
					if (dynamicRowsJson.indexOf("\\") > 0) {
						dynamicRowsJson = dynamicRowsJson.replace("\\", "\\\\");
						result = JSONObject.parseObject(dynamicRowsJson, Feature.OrderedField);
					} else {
						throw new JimuReportException(exception.getMessage());
					}
				}
				//这么做的目的保证顺序行
				JSONObject newResult = new JSONObject(true);
				//声明新的行索引
				Integer newRowIndex = 0;
				if (OkConvertUtils.isNotEmpty(result)) {
					int t = 0;
					//遍历渲染后的行，重新计算行索引
					for (Map.Entry rowObj : result.entrySet()) {
						Object cells = rowObj.getValue();
						if (cells instanceof JSONObject) {
							String cellKey = rowObj.getKey().toString();
							//第0行作为起始行索引
							if (t == 0) {
								newRowIndex = Integer.parseInt(cellKey);
							}
							//获取行
							JSONObject cellObjects = (JSONObject) cells;
							//获取每一行的行对象
							JSONObject cellsObj = cellObjects.getJSONObject("cells");
							//遍历单元格，按合并行数调整行索引
							for (Map.Entry cellsMap : cellsObj.entrySet()) {
								JSONObject cell = (JSONObject) cellsMap.getValue();
								if (!OkConvertUtils.isNotEmpty(cell)) {
									continue;
								}
								JSONArray merge = cell.getJSONArray("merge");
								if (!OkConvertUtils.isNotEmpty(merge)) {
									continue;
								}
								//获取单元格合并的行数
								Integer mergeRows = Integer.parseInt(merge.get(0).toString());
								//判断合并的行数是否大于0
								if (mergeRows > 0 && t > 0) {
									newRowIndex = newRowIndex + mergeRows;
								}
								// Only the first cell in the row that carries a merge array
								// affects the index.
								break;
							}
							//除第0行外，行索引递增
							if (t > 0) {
								newRowIndex++;
							}
							newResult.put(newRowIndex + "", cellObjects);
						}
						// t counts every entry, including values that are not row objects, so the
						// first JSONObject entry sets the start only when it comes first.
						t++;
					}
				}
				//处理合并单元格
				handleDynamicRow(renderInfo, currentRow, newResult, dynamicRowEndIndex);
				return newResult;
			} else {
				return currentRow;
			}
		}
		return null;
	}

	@Override
	public Object loadData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
		// Returns the dataset's records unchanged, and they become the FreeMarker "list" variable.
		return reportDbInfo.getList();
	}

	/**
	 * 处理表达式的合并单元格
	 *
	 * @param jsonObject 单行集合
	 * @return 返回单行集合的数据
	 */
	public JSONObject processMergeCells(RenderInfo renderInfo, JSONObject jsonObject) {
		//声明单行集合中的合并单元格数据
		Map mergeCellsMap = new HashMap(5);
		//声明动态合并时的上一行单元格数据
		Map lastRowCellMap = new HashMap();
		//遍历出所有的动态行数据
		for (Map.Entry rowMap : jsonObject.entrySet()) {
			//索引
			String rowIndex = rowMap.getKey().toString();
			//行数据
			JSONObject rowObject = (JSONObject) rowMap.getValue();
			//遍历出行数据的所有单元格集合
			for (Map.Entry cellsMap : rowObject.entrySet()) {
				//单元格
				Object object = cellsMap.getValue();
				//新单元格行数据
				JSONObject newCells = new JSONObject();
				// Only the "cells" object of a row is rebuilt. Cells without a group aggregate or
				// dynamicMerge flag are copied through unchanged, and empty cells are dropped.
				if (object instanceof JSONObject) {
					//对行单元格进行排序
					JSONObject cellsObject = RenderUtil.sortCellsByIndex((JSONObject) object);
					//合并单元格的key
					String cellKey = "";
					//遍历行单元格
					for (Map.Entry cellMap : cellsObject.entrySet()) {
						//单元格索引
						String cellIndex = cellMap.getKey().toString();
						//单元格对象
						JSONObject cell = (JSONObject) cellMap.getValue();
						if (OkConvertUtils.isNotEmpty(cell)) {
							//单元格的表达式
							String text = cell.getString("text");
							//只允许相邻行的表达式值相等时才合并
							String dynamicMerge = cell.getString("dynamicMerge");
							//表达式存的计算方式
							Object aggregate = cell.getString("aggregate");
							boolean cellGroup = OkConvertUtils.isNotEmpty(aggregate) && "group".equals(aggregate.toString());
							//非分组统计 并且 没有动态合并标记 ---直接更新行单元(普通单元格)
							if (cellGroup || OkConvertUtils.isNotEmpty(dynamicMerge)) {
								//控制是否允许分组合并
								if (cellGroup || this.isRowMergeEnabled()) {
									// Grouped cells build up one key across the row, left to
									// right. With texts "A" then "B", the keys are "A:" and
									// "A:B:", so the second column merges only between rows that
									// also share "A".
									cellKey += text + ":";
								} else {
									//动态合并：上一行必须和当前行字段的值相等，否则不允许合并
									if (OkConvertUtils.isNotEmpty(dynamicMerge)) {
										// Without row merge enabled, a dynamicMerge cell starts a
										// key that is unique to its column and row. It reuses the
										// previous row's key when the text matches. For column 2
										// with "x", "x", "y" in rows 5, 6 and 7, the keys are
										// x:2:5, x:2:5 and y:2:7, so only rows 5 and 6 merge; a
										// later "x" starts a new key.
										cellKey = text + ":" + cellIndex + ":" + rowIndex;
										//缓存上一行数据
										Map lastRowCell = new HashMap();
										if (lastRowCellMap.containsKey(cellIndex)) {
											lastRowCell = (Map) lastRowCellMap.get(cellIndex);
										}
										if (text != null && text.equals(lastRowCell.get("text"))) {
											cellKey = (String) lastRowCell.get("cellKey");
										}
										lastRowCell.put("text", text);
										lastRowCell.put("cellKey", cellKey);
										lastRowCellMap.put(cellIndex, lastRowCell);
									}
								}
								//执行合并动作
								JSONObject result = mergeCell(renderInfo, mergeCellsMap, cell, cellKey, cellIndex, rowIndex);
								//判断是否需要剔除该单元格
								if (OkConvertUtils.isNotEmpty(result)) {
									// A null result means the cell was merged into an earlier one,
									// so it is left out of the rebuilt row.
									newCells.put(cellIndex, result);
								}
							} else {
								newCells.put(cellIndex, cell);
							}
						}
					}
					//新建一行
					rowObject.put("cells", newCells);
				}
			}
			jsonObject.put(rowIndex, rowObject);
		}
		//生成合并信息
		JSONArray merges = RenderUtil.buildColumnMergeRanges(mergeCellsMap);
		//将mergeSet添加到renderInfo中，
		renderInfo.addMerges(merges);
		//返回单行集合数据
		return jsonObject;
	}

	/**
	 * Returns false here, which sends dynamicMerge cells to the adjacent-row rule. Returning true
	 * would make them use the accumulated group key instead.
	 */
	protected boolean isRowMergeEnabled() {
		return false;
	}

	/**
	 * 合并单元格方法
	 *
	 * @param renderInfo    渲染信息
	 * @param mergeCellsMap 记录合并后的单元格
	 * @param cell          当前合并的单元格
	 * @param cellKey       合并单元格的key
	 * @param cellIndex     当前单元格列索引
	 * @param rowIndex      当前单元格行索引
	 * @return 需在原行中保留的单元格，无需保留时返回null
	 */
	private JSONObject mergeCell(RenderInfo renderInfo, Map<String, JSONObject> mergeCellsMap, JSONObject cell, String cellKey, String cellIndex, String rowIndex) {
		//行单元格数据
		JSONObject firstRow = mergeCellsMap.get(cellKey);
		// The first cell for a key is kept. Each later match grows its merge row count; the
		// position is taken at the first match only. That match is dropped from its own row.
		if (OkConvertUtils.isNotEmpty(firstRow)) {
			//获取已有的合并信息
			JSONArray array = firstRow.getJSONArray("merge");
			// The first match sets the merge to [1,0]; every later match adds one to the stored
			// row count.
			if (OkConvertUtils.isEmpty(array)) {
				firstRow.put("cellIndex", cellIndex);
				firstRow.put("rowIndex", rowIndex);
				// [1,0] 表示合并1行
				Integer[] merge = {1, 0};
				//添加新建单元格的合并方式
				firstRow.put("merge", merge);
				//将合并后的单元格放入集合中
				mergeCellsMap.put(cellKey, firstRow);
			} else {
				//合并
				Integer[] mergeArray = array.toJavaObject(Integer[].class);
				//合并行数加1
				mergeArray[0]++;
				//添加合并后的单元数据
				firstRow.put("merge", mergeArray);
				//缓存合并后的单元格(已合并过的单元格)
				mergeCellsMap.putIfAbsent(cellKey, firstRow);
				// Later matched cells are emptied in place, besides being left out of their row.
				cell.clear();
			}
			//返回空，表明无需在原行中保留该单元格
			return null;
		}
		//原行保留当前单元格(新建行)
		mergeCellsMap.put(cellKey, cell);
		return cell;
	}

	/**
	 * @param subtotalFieldList 表达式数据
	 * @param testList          行数据
	 * @param field             表达式字段
	 * @param key               字段key的后缀
	 * @param calculationRulesMap           计算规则
	 * @return 计算结果
	 */
	public Object calculateSubtotal(List<FuncField> subtotalFieldList, List<Map<String, Object>> testList, FuncField field, String key, Map<String, String> calculationRulesMap) {
		// Returns null when the field list is empty or the function name is empty or "-1". An
		// unrecognised function name yields BigDecimal zero.
		Object value = null;
		if (OkConvertUtils.isNotEmpty(subtotalFieldList)) {
			//获取表达式中的计算方式
			String funcName = field.getFuncName();
			if (OkConvertUtils.isNotEmpty(funcName) && !"-1".equals(funcName)) {
				value = new BigDecimal("0");
				//加上=前缀后按函数名判断
				funcName = "=" + field.getFuncName();
				//保留小数
				Integer decimalPlaces = field.getDecimalPlaces();
				//获取行数据的Key
				String filterKey = field.getFieldName() + key;
				List<Map<String, Object>> rows = RenderUtil.filterCalculationRows(testList, calculationRulesMap, filterKey);
				// When no rows pass the calculation rules, the result is Integer 0 for every
				// function.
				if (CollectionUtils.isEmpty(rows)) {
					return 0;
				}
				if ("=SUM".equals(funcName)) {
					// Missing values count as 0. Results are rounded with BigDecimal rounding mode
					// 4, half-up, to decimalPlaces digits.
					BigDecimal sumValue = rows.stream().map(item -> BigDecimal.valueOf(Double.parseDouble(OkConvertUtils.isNotEmpty(item.get(field.getFieldName() + key)) ? item.get(field.getFieldName() + key).toString() : "0"))).reduce(BigDecimal.ZERO, BigDecimal::add);
					value = sumValue.setScale(decimalPlaces, 4);
				}
				if ("=MAX".equals(funcName)) {
					Double maxValue = rows.stream().mapToDouble(item -> Double.parseDouble(OkConvertUtils.isNotEmpty(item.get(field.getFieldName() + key)) ? item.get(field.getFieldName() + key).toString() : "0")).max().getAsDouble();
					value = BigDecimal.valueOf(maxValue).setScale(decimalPlaces, 4);
				}
				if ("=MIN".equals(funcName)) {
					Double minValue = rows.stream().mapToDouble(item -> Double.parseDouble(OkConvertUtils.isNotEmpty(item.get(field.getFieldName() + key)) ? item.get(field.getFieldName() + key).toString() : "0")).min().getAsDouble();
					value = BigDecimal.valueOf(minValue).setScale(decimalPlaces, 4);
				}
				if ("=AVERAGE".equals(funcName)) {
					BigDecimal sumValue = rows.stream().map(item -> BigDecimal.valueOf(Double.parseDouble(OkConvertUtils.isNotEmpty(item.get(field.getFieldName() + key)) ? item.get(field.getFieldName() + key).toString() : "0"))).reduce(BigDecimal.ZERO, BigDecimal::add);
					// The average divides the sum by all filtered rows, counting those with
					// missing values. Values 1 and 2 with two decimal places give 1.50.
					value = sumValue.divide(BigDecimal.valueOf(rows.size()), decimalPlaces, 4);
				}
				if ("=COUNT".equals(funcName)) {
					// COUNT returns the number of filtered rows as an Integer, not a BigDecimal.
					value = rows.size();
				}
			}
		}
		return value;
	}


	@Override
	public JSONObject handleDynamicRow(RenderInfo renderInfo, JSONObject row, JSONObject dynamicRowObj, Integer dynamicRowEndIndex) {
		// Runs after the rows are re-indexed in processRow, so merge positions use the final row
		// indexes.
		return this.processMergeCells(renderInfo, dynamicRowObj);
	}
}

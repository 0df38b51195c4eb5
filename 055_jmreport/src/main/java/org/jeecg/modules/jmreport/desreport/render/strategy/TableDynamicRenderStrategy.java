/*
 * Expands report rows tagged with dynamic columns or horizontal (groupRight) groups into many JSON
 * cells and rows. processRow drives one tagged row: it collects the rows below that still have
 * content in the dynamic range, groups the dataset through loadData, builds a FreeMarker template
 * with buildDynamicTemplate, and renders that template with the grouped list. It then widens the
 * horizontal group title rows in mergeEachRows and styles subtotal rows in handleDynamicRow.
 * Working state lives in ThreadLocal fields that handleRow, prepareRows and loadData fill, so
 * those must run on the same thread before the later steps read it.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.ReportFormulaConstants;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.callback.GroupRowCallback;
import org.jeecg.modules.jmreport.desreport.render.loop.TableRenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportDataUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.render.bean.DynamicColumn;
import org.jeecg.modules.jmreport.desreport.render.vo.FuncField;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;
import org.jeecg.modules.jmreport.desreport.util.JimuRowIdUtil;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.springframework.stereotype.Component;

@Component("tableDynamicRenderStrategy")
@Slf4j
public class TableDynamicRenderStrategy extends TableRenderStrategy {

	/**
	 * Dynamic column definitions parsed from the tagged row by handleRow; their count is the
	 * number of cells each horizontal group combination expands into.
	 */
	private final ThreadLocal<List<DynamicColumn>> dynamicColumns = new ThreadLocal<>();
	/**
	 * Two entries, the first and last cell index covered by the dynamic tags; entry 0 separates
	 * leading title cells and entry 1 marks where trailing cells begin.
	 */
	private final ThreadLocal<Integer[]> dynamicCellRange = new ThreadLocal<>();
	/**
	 * Group columns of the row, reversed right after parsing; addSubtotalRows builds its grouping
	 * keys by walking them in this reversed order.
	 */
	private final ThreadLocal<List<GroupColumn>> groupNames = new ThreadLocal<>();
	/**
	 * Names of group columns after whose value changes a subtotal row is inserted, one insertion
	 * pass per name.
	 */
	private final ThreadLocal<List<String>> subtotalGroupField = new ThreadLocal<>();
	/**
	 * Fields to aggregate in subtotal rows; with the subtotal group fields, both must be non-empty
	 * for any subtotal row to be produced.
	 */
	private final ThreadLocal<List<FuncField>> subtotalFieldList = new ThreadLocal<>();

	public void setCalculationRulesMap(Map<String,String> calculationRulesMap){
		this.calculationRulesMap.set(calculationRulesMap);
	}

	public Map<String,String> getCalculationRulesMap(){
		return this.calculationRulesMap.get();
	}

	/**
	 * Largest number of records in one vertical group, or the key count of the single flattened
	 * row when there is no vertical grouping; loadData resets it to 0.
	 */
	private final ThreadLocal<Integer> count = ThreadLocal.withInitial(() -> 0);

	/**
	 * Nested grouping of the loaded data (value map per level, record list at the leaf) that
	 * prepareGroupColumns walks when there is no vertical grouping.
	 */
	private final ThreadLocal<Map<String, Object>> mapData = new ThreadLocal<>();

	/**
	 * One key per leaf horizontal group combination, such as "A_X"; each key, prefixed with "_",
	 * suffixes field names, and the number of keys is the number of times the dynamic columns
	 * repeat.
	 */
	private final ThreadLocal<List<String>> groupRightIndex = new ThreadLocal<>();
	/**
	 * Next cell index to write while fillDynamicCells lays dynamic cells side by side across
	 * successive combinations.
	 */
	private final ThreadLocal<Integer> dynamicCellIndex = ThreadLocal.withInitial(() -> 0);

	/**
	 * Second-level group values gathered by prepareSecondLevel; reset by handleDynamicRow after
	 * mergeEachRows has consumed them.
	 */
	private final ThreadLocal<List<String>> key2 = ThreadLocal.withInitial(LinkedList::new);
	/**
	 * Third-level group values gathered by prepareThirdLevel and handed to the third group column
	 * as its values.
	 */
	private final ThreadLocal<List<String>> key3 = ThreadLocal.withInitial(LinkedList::new);
	/**
	 * Child counts of second-level values, stored under level "1" of groupFieldList.
	 */
	private final ThreadLocal<List<Integer>> merge2 = ThreadLocal.withInitial(LinkedList::new);
	/**
	 * Child counts of third-level values, stored under level "2" of groupFieldList.
	 */
	private final ThreadLocal<List<Integer>> merge3 = ThreadLocal.withInitial(LinkedList::new);
	/**
	 * Child counts per horizontal level keyed "0", "1", "2"; mergeEachRows reads the entry of the
	 * level it is expanding.
	 */
	private final ThreadLocal<Map<String, List<Integer>>> groupFieldList = new ThreadLocal<>();

	public List<DynamicColumn> getDynamicColumns() {
		return dynamicColumns.get();
	}
	public void setDynamicColumns(List<DynamicColumn> dynamicColumns) {
		this.dynamicColumns.set(dynamicColumns);
	}

	public Integer[] getDynamicCellRange() {
		return dynamicCellRange.get();
	}
	public void setDynamicCellRange(Integer[] dynamicCellRange) {
		this.dynamicCellRange.set(dynamicCellRange);
	}

	public List<GroupColumn> getGroupNames() {
		return groupNames.get();
	}
	public void setGroupNames(List<GroupColumn> groupNames) {
		this.groupNames.set(groupNames);
	}

	public List<String> getSubtotalGroupField() {
		return subtotalGroupField.get();
	}
	public void setSubtotalGroupField(List<String> subtotalGroupField) {
		this.subtotalGroupField.set(subtotalGroupField);
	}

	public List<FuncField> getSubtotalFieldList() {
		return subtotalFieldList.get();
	}
	public void setSubtotalFieldList(List<FuncField> subtotalFieldList) {
		this.subtotalFieldList.set(subtotalFieldList);
	}

	/**
	 * Supplementary calculation and group-total rules from handleRow, passed to calculateSubtotal
	 * for every subtotal cell.
	 */
	private final ThreadLocal<Map<String,String>> calculationRulesMap = new ThreadLocal<>();

	public int getCount() {
		return count.get();
	}
	public void setCount(int count) {
		this.count.set(count);
	}

	public Map<String, Object> getMapData() {
		return mapData.get();
	}
	public void setMapData(Map<String, Object> mapData) {
		this.mapData.set(mapData);
	}

	public List<String> getGroupRightIndex() {
		return groupRightIndex.get();
	}
	public void setGroupRightIndex(List<String> groupRightIndex) {
		this.groupRightIndex.set(groupRightIndex);
	}

	public int getDynamicCellIndex() {
		return dynamicCellIndex.get();
	}

	public void setDynamicCellIndex(int dynamicCellIndex) {
		this.dynamicCellIndex.set(dynamicCellIndex);
	}

	public List<String> getKey2() {
		return key2.get();
	}

	public void setKey2(List<String> key2) {
		this.key2.set(key2);
	}

	public List<String> getKey3() {
		return key3.get();
	}

	public void setKey3(List<String> key3) {
		this.key3.set(key3);
	}

	public List<Integer> getMerge2() {
		return merge2.get();
	}

	public void setMerge2(List<Integer> merge2) {
		this.merge2.set(merge2);
	}

	public List<Integer> getMerge3() {
		return merge3.get();
	}

	public void setMerge3(List<Integer> merge3) {
		this.merge3.set(merge3);
	}

	public Map<String, List<Integer>> getGroupFieldList() {
		return groupFieldList.get();
	}

	public void setGroupFieldList(Map<String, List<Integer>> groupFieldList) {
		this.groupFieldList.set(groupFieldList);
	}

	/**
	 * Accepts a row when any cell holds a "dynamic(" or "groupRight(" tag, unless the report JSON
	 * selects the Python group engine, in which case this strategy steps aside.
	 */
	@Override
	public boolean accepts(RenderInfo renderInfo, JSONObject row) {
		// 包含动态列或横向分组标签
		return RenderUtil.hasAnyTagInCells(row, new String[]{"dynamic(", "groupRight("})
			&& !RegexMatches.hasPyGroupEngine(renderInfo.getReport().getJsonStrJson());
	}

	/**
	 * Strips "groupRight(" and every ")" from tagged cells and registers each such row through
	 * addEachRow, so mergeEachRows can later expand it; the index list is reset so no keys survive
	 * from an earlier render on this thread.
	 */
	@Override
	public JSONObject prepareRows(RenderInfo renderInfo,JSONObject rows) {
		List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();
		if (OkConvertUtils.isNotEmpty(groupRightColumn)) {
			RenderUtil.replaceTaggedRows(rows, (row, text) -> {
				String newText = RegexMatches.extractGroup(text,2).replace("groupRight(","").replace(")","");
				renderInfo.addEachRow(newText,row);
				return newText;
			},new String[]{"groupRight("});
		}
		setGroupRightIndex(new LinkedList<>());
		return rows;
	}

	/**
	 * Stores every per-row setting that loadData, buildDynamicTemplate and the subtotal helpers
	 * read later, then removes the tags from the cells.
	 */
	@Override
	public JSONObject handleRow(RenderInfo renderInfo,JSONObject rows, JSONObject currentRow, Integer rowIndex) {

		// 解析JSON
		setDynamicColumns(RenderUtil.getDynamicColumns(currentRow));
		setDynamicCellRange(RenderUtil.getDynamicCellRange(currentRow));
		setGroupNames(RenderUtil.parseGroupColumns(currentRow));
		// Reversed in place, so getGroupNames returns the reversed order from here on.
		Collections.reverse(getGroupNames());
		setSubtotalGroupField(RenderUtil.getSubtotalGroupFields(currentRow));
		// 获取subtotalFieldList
		setSubtotalFieldList(RenderUtil.buildFuncFields(currentRow,RenderUtil.getStyles(renderInfo)));
		// 获取补充计算规则、分组合计规则
		setCalculationRulesMap(RenderUtil.getCalculationRules(currentRow));

		log.debug("动态列", getDynamicColumns());

		// 清除动态列、分组标签
		return RenderUtil.replaceTaggedCells(currentRow,(row,text) -> {
			return text.replace("dynamic(", "")
				.replace("group(", "").replace(")}", "}");
		},new String[]{"group(","dynamic("});
	}

	@Override
	public Object loadData(RenderInfo renderInfo,ReportDbInfo reportDbInfo) {
        // Per-load state is reset here because processRow reads both only after this call.
        setCount(0);
		setGroupFieldList(new TreeMap<>());
		List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();
		List<GroupColumn> groupUpColumn = renderInfo.getGroupUpColumn();

		List<Map<String, Object>> data = reportDbInfo.getList();
		// Sort order is vertical group columns first, then horizontal ones, so rows of one
		// vertical group sit together and their horizontal values follow in order.
		List<GroupColumn> sortColumn = new LinkedList<>();
		if (OkConvertUtils.isNotEmpty(groupUpColumn)) sortColumn.addAll(groupUpColumn);
		if (OkConvertUtils.isNotEmpty(groupRightColumn)) sortColumn.addAll(groupRightColumn);
		// 根据分组标签排序
		data = RenderUtil.sortByColumns(data,sortColumn);

		// 补齐缺失的横向分组数据
		data = addMissingGroupRows(data, groupRightColumn, groupUpColumn);
		data = RenderUtil.sortByColumns(data, sortColumn);
		// 根据右侧分组列，取出分组下标
		setGroupRightIndex(collectGroupIndexes(data, groupRightColumn));

		// Rows are grouped by the vertical columns; only when there are none do the horizontal
		// columns drive the grouping.
		List<GroupColumn> groupList = new LinkedList<>();

		groupList.addAll(groupUpColumn);
		if(OkConvertUtils.isEmpty(groupList))
			groupList.addAll(groupRightColumn);
		Map<String, Object> mapDate = RenderUtil.groupDataByColumns(data, groupList);
		Map<String, JSONArray> mapResult = new LinkedHashMap<>(5);
		setMapData(mapDate);

		List<JSONObject> list = new LinkedList<>();

		// 将数据按照分组规则，封装整齐
		RenderUtil.flattenGroups(list, mapDate, new GroupRowCallback() {
			@Override
			public List<JSONObject> handleList(String key, List<JSONObject> list, JSONObject groupObj, String groupKey) {
				// Called for each leaf group; records of the same group key are appended to one
				// array, and the LinkedHashMap keeps groups in the order flattenGroups meets them.
				JSONArray jsonArray = OkConvertUtils.isNotEmpty(mapResult.get(groupKey)) ? (JSONArray) mapResult.get(groupKey) : new JSONArray();

				for (Object jsonObject : list) {
					jsonArray.add(jsonObject);
				}
				mapResult.put(groupKey, jsonArray);
				return list;
			}
		}, null, "");

		List<JSONObject> resultList = new LinkedList<>();
		List<JSONObject> dataList = new LinkedList<>();
		JSONObject jsonObject = new JSONObject();

		// Only horizontal grouping: all values go into one JSONObject whose keys carry positional
		// suffixes, and the row count and len become that object's key count.
		if (OkConvertUtils.isNotEmpty(groupRightColumn)) {
			if (OkConvertUtils.isEmpty(groupUpColumn)) {
				List<String> title1 = new LinkedList<>();

				for (GroupColumn groupColumn : groupRightColumn) {
					Set<String> groupSet = new HashSet<>();
					mapResult.forEach((key, value) -> {
						String[] keyArray = key.split("_");
						for (Object item : value) {
							JSONObject obj = (JSONObject) item;
							String groupName = obj.getString(groupColumn.getNoSuffixColumn());
							if (OkConvertUtils.isNotEmpty(groupName)) {
								groupSet.add(groupName);
							}
						}
					});
				}

				// 逐层写数据
				fillLevelOne(renderInfo, jsonObject, mapDate, "");
				setCount(jsonObject.size());
				renderInfo.setLen(jsonObject.size());
				dataList.add(jsonObject);
				Collections.reverse(resultList);
			} else {
				// 同时有纵向分组和横向分组

				ReportDataUtil.groupDataByColumns(data, groupRightColumn);

				dataList = buildRowsFromMap(renderInfo, mapResult);
			}
		}
		// Reverses the list held by renderInfo in place; in the combined branch buildRowsFromMap
		// has already reversed it once, so the two reversals cancel out there.
		Collections.reverse(groupUpColumn);
		dataList = RenderUtil.sortJsonByColumns(dataList,sortColumn);

		// Sets len to the key count of the first row whenever there is data and at least one
		// vertical group column; the loop body does not depend on the column.
		for (GroupColumn groupName : groupUpColumn) {
			if(OkConvertUtils.isNotEmpty(dataList))
				renderInfo.setLen(dataList.get(0).size());
		}

		// Each subtotal field runs one pass over the previous pass's output, so rows added by an
		// earlier pass are seen by later ones.
		if(OkConvertUtils.isNotEmpty(getSubtotalGroupField()) && OkConvertUtils.isNotEmpty(getSubtotalFieldList())){
			for(String s : getSubtotalGroupField()){
				dataList = addSubtotalRows(dataList,s);
			}
			return dataList;
		}
		return dataList;
	}

	/**
	 * Inserts a subtotal row at the end of each run of rows sharing group values up to
	 * subtotalGroupField. Example with reversed group names [region, city] and field region: rows
	 * North, North, South get keys "keyNorth", "keyNorth", "keySouth"; the third row's unseen key
	 * inserts the North subtotal before it, and the last row appends the South subtotal, giving
	 * North, North, total, South, total.
	 */
	private List<JSONObject> addSubtotalRows(List<JSONObject> dataList,String subtotalGroupField){
		List<JSONObject> newData = new LinkedList<>();
		// 构建缓存，用于比较数据导入data的分组数据是否相同
		Map<String,Object> keyMap = new HashMap<>(10);
		Map<String,Object> lastObj = new HashMap<>(10);
		if(OkConvertUtils.isNotEmpty(dataList)){
			int i = 0;
			// 存储上一组数据
			List<Map<String, Object>> totalList = new ArrayList<>();
			// 逐行读取数据、并根据规则插入合计行
			for(JSONObject datum : dataList){
				JSONObject addMap = new JSONObject();
				String key = "key";
				// 确定插入合计行的标准、即本行和上一行的具体所有数据是否相同
				for  (GroupColumn groupColumn : getGroupNames()) {
					String groupName = groupColumn.getNoSuffixColumn();
					Object subtotalGroupValue = datum.get(groupName);
					// The key concatenates values of the group columns up to and including
					// subtotalGroupField, so deeper columns do not split a subtotal group.
					key = key + subtotalGroupValue;
					addMap.put(groupName,subtotalGroupValue);
					// 这里分组标签仅存储到分组设置的值
					if(groupName.equals(subtotalGroupField)){
						break;
					}
				}
				/**
				 * check是否插入合计，判断依据：
				 * (1)非首行
				 * (2)该组合计数据未插入过
				 */
				Object check = keyMap.get(key);
				// A new key after the first row means the previous group ended; the totals list is
				// emptied only when there is at least one horizontal index and one subtotal field.
				if(i > 0 && OkConvertUtils.isEmpty(check)){
					appendSubtotalRow(newData, lastObj, keyMap, subtotalGroupField, totalList);
					for(int t = 0; t < getGroupRightIndex().size(); t++) {
						if (OkConvertUtils.isNotEmpty(getSubtotalFieldList())) {
							for (FuncField s : getSubtotalFieldList()) {
								totalList.clear();
							}
						}
					}
				}
				if(OkConvertUtils.isNotEmpty(getSubtotalFieldList())){
					// 合计行不参与统计
					Object tag = datum.get("jeecg_total");
					if(OkConvertUtils.isEmpty(tag)) totalList.add(datum);
				}
				lastObj = addMap;
				// 插入数据
				newData.add(datum);
				// The last row has no successor to trigger the insert, so its group's subtotal is
				// appended here.
				if(i == dataList.size()-1){
					appendSubtotalRow(newData, lastObj, keyMap, subtotalGroupField, totalList);
				}
				i++;
				keyMap.put(key,true);
			}
		}
		return newData;
	}

	// 插入合计行
	private void appendSubtotalRow(List<JSONObject> newData, Map<String,Object> lastObj, Map<String,Object> keyMap, String subtotalGroupField, List<Map<String, Object>> totalList){
		for(int t = 0; t < getGroupRightIndex().size(); t++) {
			if (OkConvertUtils.isNotEmpty(getSubtotalFieldList())) {
				for (FuncField s : getSubtotalFieldList()) {
					Object value = calculateSubtotal(getSubtotalFieldList(), totalList, s, "_" + getGroupRightIndex().get(t),getCalculationRulesMap());
					keyMap.put(s.getFieldName() + "_" + getGroupRightIndex().get(t), value);
				}
			}
		}
		JSONObject addMap = new JSONObject();
		addMap.putAll(lastObj);
		addMap.putAll(keyMap);
		Boolean tag = false;
		for(GroupColumn groupColumn : getGroupNames()){
			String groupName = groupColumn.getNoSuffixColumn();
			// The flag is set and cleared within the same pass, so only the column equal to
			// subtotalGroupField receives the "value^JCTS^label" text, with "合计" as label when no
			// total text is configured.
			if(groupName.equals(subtotalGroupField)) tag = true;
			if(tag) {
				addMap.put(groupName, lastObj.get(subtotalGroupField) + "^JCTS^" + OkConvertUtils.getString(groupColumn.getTotalText(),"合计"));
				tag = false;
			}
		}
		addMap.put("jeecg_total", true);
		// When lastObj came from a subtotal row of an earlier pass, its group values already hold
		// a marker, giving two or more; such rows are not added, so subtotals are not stacked on
		// subtotals.
		int hj_count = 0;
		for(GroupColumn groupColumn : getGroupNames()){
			String text = addMap.getString(groupColumn.getNoSuffixColumn());
			if(OkConvertUtils.isNotEmpty(text) && text.contains("^JCTS^")) hj_count++;
		}
		if(hj_count <= 1) newData.add(addMap);
	}

	/**
	 * Lists one key per horizontal group combination by grouping the data on copies of the
	 * horizontal columns. Only column, sort, suffix text and text orders are copied, so the
	 * grouping works on fresh objects. Keys are run through convertKey and joined with "_"; for
	 * example {A:{X:[..],Y:[..]},B:{X:[..]}} yields A_X, A_Y, B_X, and a single level yields A, B.
	 */
	private List<String> collectGroupIndexes(List<Map<String, Object>> data, List<GroupColumn> groupRightColumn) {
		List<GroupColumn> columns = new LinkedList<>();
		if (OkConvertUtils.isNotEmpty(groupRightColumn)) {
			for (GroupColumn groupColumn : groupRightColumn) {
				GroupColumn groupCopy = new GroupColumn();
				groupCopy.setColumn(groupColumn.getColumn());
				groupCopy.setSort(groupColumn.getSort());
				groupCopy.setSuffixText(groupColumn.getSuffixText());
				groupCopy.setTextOrders(groupColumn.getTextOrders());
				columns.add(groupCopy);
			}
		}
		Map<String, Object> result = RenderUtil.groupDataByColumns(data, columns);
		String firstKey;
		Object keyObj;
		Object firstValue;
		Object secondValue;
		Object thirdValue;
		List<String> index = new LinkedList<>();

		for (Map.Entry<String, Object> entry : result.entrySet()) {
			firstKey = "";
			keyObj = entry.getKey();
			if (keyObj != null) firstKey = keyObj.toString();
			firstValue = entry.getValue();
			String secondKey;

			// Up to three levels are walked; a third-level leaf with records adds "a_b_c", an
			// empty one adds "a_b", and a second-level leaf adds "a_b".
			if (firstValue instanceof HashMap) {
				HashMap secondLevel = (HashMap<String, Object>) firstValue;
				for (Object entry1 : secondLevel.entrySet()) {
					secondKey = convertKey(((Map.Entry<String, Object>) entry1).getKey());
					firstKey = convertKey(firstKey);
					secondValue = ((Map.Entry<String, Object>) entry1).getValue();
					if (secondValue instanceof HashMap) {
						HashMap thirdLevel = (HashMap<String, Object>) secondValue;
						for (Object entry2 : thirdLevel.entrySet()) {
							String thirdKey = convertKey(((Map.Entry<String, Object>) entry2).getKey());
							thirdValue = ((Map.Entry<String, Object>) entry2).getValue();
							if (thirdValue instanceof ArrayList) {
								List<Object> list = (List<Object>) thirdValue;
								if (list.size() >= 1) {
									thirdKey = convertKey(thirdKey);
									index.add(firstKey + "_" + secondKey + "_" + thirdKey);
									continue;
								} else {
									index.add(firstKey + "_" + secondKey);
								}
							}
						}
					} else {
						index.add(firstKey + "_" + secondKey);
					}
				}
			}

			// A first-level leaf means a single horizontal level, so the first key alone is the
			// index.
			if (firstValue instanceof ArrayList) {
				firstKey = convertKey(firstKey);
				index.add(firstKey);
			}
		}

		return index;
	}

	/**
	 * 构建分组动态列统计的模板行
	 */
	private String buildDynamicTemplate(RenderInfo renderInfo, String rowStr, Integer rowKey, String dataSetKey, JSONObject lastRow, List<JSONObject> afterRows) {
		// The template wraps one row per record in a FreeMarker list and renders to a JSON object
		// keyed by row number.
		List<GroupColumn> groupUpColumns = renderInfo.getGroupUpColumn();
		StringBuilder tbl = new StringBuilder();
		tbl.append("{");
		tbl.append(String.format("<#list list as %s>", dataSetKey));
		// With dataset "ds" and rowKey 5 the rendered keys are "5", "6", "7" for the first three
		// records, because the FreeMarker index starts at 0.
		tbl.append(String.format("\"${%s_index+%s}\":", dataSetKey,rowKey));
		// OrderedField keeps cell order, so the position-based layout below sees cells in their
		// stored order.
		JSONObject rowObject = JSONObject.parseObject(rowStr,Feature.OrderedField);
		JimuRowIdUtil.setJimuRowId(rowObject);
		JSONObject cellsObj = rowObject.getJSONObject("cells");
		// Re-parsed copy that receives the expanded layout; cellsObj stays unchanged as the source
		// for every combination.
		JSONObject copyCellsObj = JSONObject.parseObject(cellsObj.toString(),Feature.OrderedField);
		// Cells of the row above, edited in place so its cells follow the dynamic columns they sit
		// over.
		JSONObject lastCellObj = RenderUtil.getLastRowCells(lastRow);

		JSONObject cols = renderInfo.getCols();
        Integer initialIndex = 0;
		List<JSONObject> afterDynamicCols = new LinkedList<>();	// 动态列之后的普通列（即：合计列）
		Map<Integer, JSONObject> beforeDynamicCols = new HashMap<>();	// 动态列之前的普通列（即：前置行标题列）
		List<JSONObject> totalTitleObjList = new LinkedList<>();	// 上方行中被动态列覆盖的单元格
		// 获取表达式数据
		Map<String, Object> expData = getExpData(renderInfo);
		// 记录第一组分组的动态列列号（最后需要把后续行中引用分组序号的表达式替换成第一个序号的值）
		List<Integer> firstGroupDynamicKeys = new LinkedList<>();
		if(OkConvertUtils.isNotEmpty(groupUpColumns)){
			// Each horizontal combination i writes one copy of the dynamic cells; the
			// combination's index becomes the field suffix.
			for(int i = 0; i < getGroupRightIndex().size(); i++) {
				// 依次读取cellsObj，并根据单元格内容处理各自情况
				for (Map.Entry<String, Object> ent : cellsObj.entrySet()) {
					Integer cellKey = Integer.parseInt(ent.getKey());
					JSONObject cell = (JSONObject) ent.getValue();
					String text = cell.getString("text");
					String jimuRowId = cell.getString("jimu_row_id");
					String field = RegexMatches.extractGroup(text,2);
                    if(OkConvertUtils.isNotEmpty(field)) {

                    	// 根据{...}内容的列名，和动态列标签列名比较，取相同的列作为动态列
						Optional<DynamicColumn> car = getDynamicColumns()
								.stream()
								.filter(item -> item.getName().equals(field))
								.findFirst();
						if(car.isPresent()) {
							// The first combination keeps its original cell positions; only its
							// field names and row ids get the suffix.
							if(i==0){
								// 处理第一组分组的动态列，在模板中仅替换动态部分内容即可
								JSONObject ce = (JSONObject) copyCellsObj.get(cellKey);
								ce.put("text", renameFieldsForIndex(text,("_"+ getGroupRightIndex().get(i))));
								ce.put("jimu_row_id", renameFieldsForIndex(jimuRowId,("_"+ getGroupRightIndex().get(i))));
								firstGroupDynamicKeys.add(cellKey);
							} else {
								// 从第2个分组开始，此区域即为需要动态增长的列内容
								Integer index = getDynamicColumns().size() * i + cellKey;
								// 复制列宽
								int s = index - getDynamicColumns().size() * i;
								JSONObject colWidth =
										cols.getJSONObject("" + (s));
								if (OkConvertUtils.isNotEmpty(colWidth)) renderInfo.addCols("" + (index), JSONObject.parseObject(JSONObject.toJSONString(colWidth)));
								JSONObject newCell = new JSONObject();
								newCell.putAll(cell);
								String newText = newCell.getString("text");
								newText = renameFieldsForIndex(newText, "_" + getGroupRightIndex().get(i));
								newCell.put("text", newText);
								String jimuRowNewText = newCell.getString("jimu_row_id");
								jimuRowNewText = renameFieldsForIndex(jimuRowNewText, "_" + getGroupRightIndex().get(i));
								newCell.put("jimu_row_id", jimuRowNewText);

								JSONObject n =
										copyCellsObj.getJSONObject(index.toString());
								// A cell already at the target position, such as a total column
								// after the dynamic area, is kept for re-placement behind the last
								// combination.
								if (OkConvertUtils.isNotEmpty(n)) {
									afterDynamicCols.add(n);
								}
								copyCellsObj.put(index.toString(), newCell);
								// The above row's cell is copied to the same new column; the cell
								// it displaces is saved for placement after the expanded area.
								if (OkConvertUtils.isNotEmpty(lastCellObj)) {
									Object cells =
											lastCellObj.getJSONObject(cellKey.toString());
									if (OkConvertUtils.isNotEmpty(cells)) {
										JSONObject newLastCell = JSONObject.parseObject(cells.toString());
										JSONObject n1 =
												lastCellObj.getJSONObject(index.toString());
										if (OkConvertUtils.isNotEmpty(n1)) {
											totalTitleObjList.add(n1);
										}
										lastCellObj.put(index.toString(), newLastCell);
									}
								}

								// 处理动态行之后的行
								if (OkConvertUtils.isNotEmpty(afterRows)) {
									for (int j = 0; j < afterRows.size(); j++) {
										JSONObject afterRow = afterRows.get(j);
										JSONObject afterRowCells = afterRow.getJSONObject("cells");
										// A following row without cells ends the scan of the
										// remaining rows for this cell.
										if (OkConvertUtils.isEmpty(afterRowCells)) break;
										JSONObject afterRowCell = afterRowCells.getJSONObject(cellKey.toString());
										if (OkConvertUtils.isEmpty(afterRowCell)) continue;
										// 目标位置已有单元格时，暂存到行尾待重新放置
										JSONObject n2 = afterRowCells.getJSONObject(index.toString());
										if (OkConvertUtils.isNotEmpty(n2)) {
											List<JSONObject> lineEndCells = new LinkedList<>();
											if (afterRow.containsKey("tempLineEndCells")) {
												lineEndCells = (List<JSONObject>) afterRow.get("tempLineEndCells");
											}else {
												afterRow.put("tempLineEndCells", lineEndCells);
											}
											lineEndCells.add(n2);
										}
										JSONObject newAfterRowCell = JSONObject.parseObject(afterRowCell.toString());
										if (!RenderUtil.shiftColumnReferences(newAfterRowCell, index - cellKey)) {
											RenderUtil.replaceColumnLetters(newAfterRowCell, index);
										}
										// 替换引用分组序号的表达式
										replaceGroupExpression(newAfterRowCell, getGroupRightIndex().get(i), expData);

										afterRowCells.put(index.toString(), newAfterRowCell);
									}
								}
								// The target index last written; after the loop it is where
								// trailing cells start being re-placed, at initialIndex + 1.
								initialIndex = index;
							}
						}
					} else if (OkConvertUtils.isNotEmpty(text) && cellKey < getDynamicCellRange()[0]) {
						// 收集动态标签前部列数据
						beforeDynamicCols.put(cellKey, cell);
					}

				}
				// Work that needs the final layout is done once, after the last combination.
				if(i==getGroupRightIndex().size()-1){
					// 最后一组分组需要做的
					if (OkConvertUtils.isNotEmpty(afterRows)) {
						for (JSONObject afterRow : afterRows) {
							JSONObject afterRowCells = afterRow.getJSONObject("cells");
							if (OkConvertUtils.isEmpty(afterRowCells)) continue;
							// 处理替换第一个分组序号的情况
							for (Integer firstKey : firstGroupDynamicKeys) {
								replaceGroupExpression(afterRowCells.getJSONObject(firstKey.toString()), getGroupRightIndex().get(0), expData);
							}
						}
					}

					// 处理动态列之前的前置行标题列
					int finalI = i;
					if(OkConvertUtils.isNotEmpty(beforeDynamicCols)){
						beforeDynamicCols.forEach((index,cell) -> {
							fillDynamicText(dataSetKey, cell, finalI);
							copyCellsObj.put(index.toString(), cell);
						});
					}

					// 处理动态列之后的合计列
					if (OkConvertUtils.isNotEmpty(afterDynamicCols)) {
						// Saved trailing cells go directly after the last dynamic column, e.g. to
						// 9 and 10 when the last dynamic cell was written at 8.
						Integer index = initialIndex + 1;
						for (JSONObject jsonObject : afterDynamicCols) {
							fillDynamicText(dataSetKey, jsonObject, finalI);
							copyCellsObj.put(index.toString(), jsonObject);
							index++;
						}
					}else {
						// 没有后置合计列时，处理动态列结束位置之后的单元格
						Integer[] dynamicRange = getDynamicCellRange();
						if (OkConvertUtils.isNotEmpty(dynamicRange) && dynamicRange.length == 2) {
							Integer dynamicEndCellIx = dynamicRange[1];
							if (OkConvertUtils.isNotEmpty(dynamicEndCellIx)) {
								for (; copyCellsObj.containsKey((++dynamicEndCellIx).toString()); ) {
									JSONObject cell = copyCellsObj.getJSONObject(dynamicEndCellIx.toString());
									fillDynamicText(dataSetKey, cell, finalI);
									copyCellsObj.put(dynamicEndCellIx.toString(), cell);
								}
							}
						}
					}

					if (OkConvertUtils.isNotEmpty(totalTitleObjList)) {
						// 上方行被覆盖的单元格放到最后扩展列之后
						Integer index = initialIndex + 1;
						for (JSONObject jsonObject : totalTitleObjList) {
							lastCellObj.put(index.toString(), jsonObject);
							index++;
						}
					}

					// 把暂存的行尾单元格重新放到动态列后面，确保不错位
					if (OkConvertUtils.isNotEmpty(afterRows)) {
						for (JSONObject afterRow : afterRows) {
							if(afterRow.containsKey("tempLineEndCells")){
								JSONObject afterRowCells = afterRow.getJSONObject("cells");
								List<JSONObject> lineEndCells = (List<JSONObject>) afterRow.get("tempLineEndCells");
								Integer index = initialIndex + 1;
								for (JSONObject jsonObject : lineEndCells) {
									String text = jsonObject.getString("text");
									if(OkConvertUtils.isNotEmpty(text) && Arrays.stream(ReportFormulaConstants.aggregateFunctions).anyMatch(s -> text.toUpperCase().contains(s)))
										RenderUtil.replaceColumnLetters(jsonObject, index);
									afterRowCells.put(index.toString(), jsonObject);
									index++;
								}
								afterRow.remove("tempLineEndCells");
							}
						}
					}

				}
			}

		}// 无纵向分组时
		else {
			setDynamicCellIndex(0);
			/**
			 * 处理普通分组标签列
			 */
			prepareGroupColumns(renderInfo, cellsObj, copyCellsObj, lastCellObj, afterRows, getMapData());
		}
		// 更新动态列范围
		RenderUtil.shiftHiddenColumns(renderInfo,getDynamicCellRange(),getGroupRightIndex().size()-1);

        rowObject.put("cells", copyCellsObj);
		tbl.append(rowObject.toString());
		// The comma separator is emitted only between records, keeping the rendered object valid
		// JSON.
		tbl.append(String.format("<#if %s_has_next>,</#if>", dataSetKey));
		tbl.append("</#list>");
		tbl.append("}");
		return tbl.toString();
	}

	/**
	 * Returns the report's "expData" map, or an empty map when the report, its data list or that
	 * entry is absent or not a map, so callers can look up without null checks.
	 */
	private Map<String, Object> getExpData(RenderInfo renderInfo) {
		Map<?, ?> dataList = renderInfo.getReport() == null
			? null : renderInfo.getReport().getDataList();
		Object expData = dataList == null ? null : dataList.get("expData");
		return expData instanceof Map ? (Map<String, Object>) expData : Collections.emptyMap();
	}

	/**
	 * Replaces the text of a horizontal-group expression with its value precomputed for groupKey;
	 * missing values become an empty string, and texts without "dynamic(" or not parsed as
	 * group-right expressions are left alone.
	 */
	private void replaceGroupExpression(JSONObject cell, String groupKey, Map<String, Object> expData) {
		String text = cell == null ? null : cell.getString("text");
		if (OkConvertUtils.isEmpty(text) || !text.contains("dynamic(")) return;
		text = text.trim();
		JmExpression jExp = new JmExpression(text);
		if (!jExp.isGroupRight()) return;

		Object value = expData.get(JmExpression.getGroupExpKey(text, groupKey));
		cell.put("text", value == null ? "" : value.toString());
	}

	// 判断该行在动态列区域内是否有内容
	private boolean hasContentAfter(int afterIx, JSONObject row) {
		JSONObject currentCells = row.getJSONObject("cells");
		if (OkConvertUtils.isEmpty(currentCells)) return false;

		Integer[] dynamicRange = getDynamicCellRange();
		for (int i = dynamicRange[0]; i <= dynamicRange[1]; i++) {

			JSONObject cell = currentCells.getJSONObject(String.valueOf(i));
			if(OkConvertUtils.isEmpty(cell)) continue;

			String followExt = cell.getString("rightFollowExten");
			if (OkConvertUtils.isNotEmpty(followExt) && !"default".equals(followExt)) return true;

			String text = cell.getString("text");
			if (OkConvertUtils.isNotEmpty(text)) return true;
		}
		return false;
	}

	/**
	 * 处理动态循环区域内容，包括前置行标题列、（动态最后）后置合计列、常规列
	 */
	private void fillDynamicText(String dataSetKey, JSONObject jsonObject, int i) {
		String afterDynamicColText = jsonObject.getString("text");
		String finalAfterDynamicColText = afterDynamicColText;
		if (OkConvertUtils.isNotEmpty(afterDynamicColText) && Arrays.stream(ReportFormulaConstants.aggregateFunctions).anyMatch(s -> finalAfterDynamicColText.toUpperCase().contains(s))){
			// (动态最后)后置合计列引用的列数，每循环一组，需要引用下一组的数据
			for (int upExpArgIx = 1; upExpArgIx <= i; upExpArgIx++) {
				scaleCellFormula(jsonObject,getDynamicColumns().size()*upExpArgIx);
			}
			afterDynamicColText = jsonObject.getString("text");
			// The reference list holds three entries per reference; each matched text is replaced
			// by its second entry followed by a FreeMarker expression adding the third entry to
			// the dataset loop index, so each rendered row refers to its own row.
			List<String> cellMarks = RegexMatches.collectCellRefs(afterDynamicColText);
			if (OkConvertUtils.isNotEmpty(cellMarks)) {
				for (int marksIx = 0; marksIx < cellMarks.size(); marksIx+=3) {
					afterDynamicColText = afterDynamicColText.replace(cellMarks.get(marksIx), cellMarks.get(marksIx + 1) + "${ " + cellMarks.get(marksIx+2) + " + " + dataSetKey + "_index }");
				}
			}
			// 标记为计算函数列
			jsonObject.put("calcfunc", true);
		} else {
			// Non-aggregate texts have their row placeholders turned into "${ds_index+n}"
			// expressions through formatCellExpression.
			afterDynamicColText = JmReportUtil.formatCellExpression(afterDynamicColText, String.format("${%s_index+%s}", dataSetKey,"%s"));
		}

		jsonObject.put("text", afterDynamicColText);
	}

	/**
	 * 为单元格表达式中的字段名追加分组序号后缀
	 */
	private String renameFieldsForIndex(String cellText, Object i) {
		List<String> fieldList = RegexMatches.extractOperands(cellText, "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
		if(fieldList != null)
			fieldList = fieldList.stream().distinct().collect(Collectors.toList());
		Boolean tag = RenderUtil.fieldLacksText(cellText, ReportFormulaConstants.expressionFunctions);
		if(tag) {
			if (OkConvertUtils.isNotEmpty(fieldList) && fieldList.size() > 1) {
				String dbKey = RegexMatches.extractGroup(cellText, 1);
				int start = 0;
				String text = "";
				for (String field : fieldList) {
					if(start == 0)
						text = String.format(field + "%s?number" , i);
					else {
						text = String.format(dbKey + "." + field + "%s?number", i);
					}
					if (cellText.indexOf("." + field) > -1)
						cellText = cellText.replaceFirst("." + field, "." + text);
					else cellText = cellText.replaceFirst("\\+" + field, "\\+" + text);
					start = start + 1;
				}
			} else {
				String field = RegexMatches.extractGroup(cellText, 2);
				if (cellText.contains("." + field)) {
					cellText = cellText.replace("." + field, "." + field + i);
				} else {
					cellText = cellText.replace(field, field + i);
				}
			}
		}
		cellText = renameFormulaColumns(cellText, i.toString());
		return cellText;
	}

    /**
     * Each dynamic column name is suffixed only as a whole word, so with "_1" "amount" becomes
     * "amount_1" while "amount2" stays. The parsed argument list needs at least three entries, or
     * indexing throws; a third entry of fewer than three comma parts is read whole.
     */
    private String renameFormulaColumns(String cellText, String i) {
        Boolean tag = RenderUtil.containsAnyText(cellText, ReportFormulaConstants.expressionFunctions);
        if (tag) {
            String func = RegexMatches.extractGroup(cellText, 1);
            String fields = RegexMatches.extractGroup(cellText, 2);
            // 考虑多参数情况
            List<String> list = RegexMatches.parseFunctionArgs(fields);
            if (OkConvertUtils.isNotEmpty(list)) {
                String table = list.get(1);
                String field = list.get(2);
                if (OkConvertUtils.isNotEmpty(field)) {
                    String[] array = field.split(",");
                    String[] fieldArray = (array.length > 2 ? array[2] : field).split(",");
                    String str = "";
                    int n = 0;
                    if(OkConvertUtils.isNotEmpty(getDynamicColumns())) {
                        for (DynamicColumn dynamicColumn : getDynamicColumns()) {
                            if (OkConvertUtils.isNotEmpty(dynamicColumn.getName()) && !RenderUtil.containsAnyText(dynamicColumn.getName(), ReportFormulaConstants.expressionFunctions)) {
                                String colName = dynamicColumn.getName();
                                // Pattern.quote and Matcher.quoteReplacement keep regex characters
                                // in a column name and any "$" or "\" in the suffix literal; the
                                // lookarounds treat letters, digits, underscores and CJK
                                // characters as parts of a word.
                                cellText = cellText.replaceAll("(?<![a-zA-Z0-9_\\u4e00-\\u9fa5])" + Pattern.quote(colName) + "(?![a-zA-Z0-9_\\u4e00-\\u9fa5])", Matcher.quoteReplacement(colName + i));
                            }
                        }
                        str = cellText;
                    } else {
                        for (String s : fieldArray) {
                            str = str + s.replace("'", "") + i;
                            n++;
                            if (n < fieldArray.length) str = str + ",";
                        }
                    }
                    log.debug("单元格公式：" + cellText);
                }
            }
        }
        return cellText;
    }

	/**
	 * 在指定位置插入单元格，其后的单元格右移
	 */
	private void insertCell(JSONObject cellsObj, Integer index, JSONObject newCell) {
		for (Map.Entry<String,Object> entry : cellsObj.entrySet()) {
			Integer key = Integer.parseInt(entry.getKey());
			if(key > index){
				Integer newKey = key+1;
				cellsObj.put(newKey.toString(), entry.getValue());
			}
		}
		cellsObj.put(index.toString(),newCell);
	}

	/**
	 * 在指定位置插入单元格，其后的单元格右移
	 */
	private void insertCellCopy(JSONObject cellsObj, Integer index, JSONObject newCell) {
		for (Map.Entry<String,Object> entry : cellsObj.entrySet()) {
			Integer key = Integer.parseInt(entry.getKey());
			if(key > index){
				Integer newKey = key+1;
				cellsObj.put(newKey.toString(), entry.getValue());
			}
		}
		cellsObj.put(index.toString(),newCell);
	}

	/**
	 * 处理横向分组标签行的扩展及合并列的坐标计算
	 * @param renderInfo
	 * @param rows
	 */
	private void mergeEachRows(RenderInfo renderInfo, JSONObject rows) {
		// Runs only when prepareRows registered rows holding groupRight tags.
		if(OkConvertUtils.isNotEmpty(renderInfo.getEachRowObj())){
			Integer eachRowIndex = 0;
			String rowIndex = "";
			Map<String, JSONObject> eachObj = renderInfo.getEachRowObj();
			List<GroupColumn> groupRightColumn = renderInfo.getGroupRightColumn();

			// 存储各行被上方单元格向下合并占用的列号及占用列数
			Map<Integer, Map<Integer, Integer>> endCellMargeData = new HashMap<>();
			// 所有行最大的列号累加值标识，用于在最后处理表格头部多余的空白合并列到最后
			int tableMaxCelIx = 0;
			// 第一个分组行的动态列号范围
			int titleDynStartColIx = -1, titleDynEndColIx = 0;
			// 标签列循环扩展的处理
			for (Map.Entry<String, JSONObject> rowEntry : eachObj.entrySet()) {
				List<JSONObject> endObjList = new LinkedList<>();
				Object rowKey = rowEntry.getKey();
				Integer size = 0;
				int i = 0;

				JSONObject cellFirst = null;
				Integer firstCellKey = 0;
				// 获取每行数据
				JSONObject rowObj = rowEntry.getValue();
				JSONObject cells = rowObj.getJSONObject("cells");
				JSONObject copyCells = new JSONObject();

				// copyCells 在循环结束后需要重新给rows赋值
				// 取出分组标签单元格向右合并覆盖的列号
				Set<String> mergeCoveredKeys = findCoveredKeys(cells, groupRightColumn, Math.max(1, getDynamicColumns().size()));
				for (Map.Entry<String, Object> entry : cells.entrySet()) {
					JSONObject cell = (JSONObject) entry.getValue();
					String text = cell.getString("text");
					Object key = entry.getKey();
					// 跳过被合并覆盖的空白单元格及无内容无样式的单元格
					if (mergeCoveredKeys.contains(key.toString()) && (OkConvertUtils.isEmpty(text) || OkConvertUtils.isEmpty(text.trim())) || (!OkConvertUtils.isNotEmpty(text) && !cell.containsKey("style") && !cell.containsKey("height"))) {
						continue;
					}
					copyCells.put(key.toString(), cell);
				}
				if (OkConvertUtils.isNotEmpty(copyCells)) {
					// 按cellKey排序
					copyCells = JmReportUtil.sortRowJsonByIndex(copyCells);
				}

				// dynamicCellsData 为分组标签的值
				List<String> dynamicCellsData = new LinkedList<>();
				List<Integer> groupField = new LinkedList<>();
				int dynamicSize = getDynamicColumns().size();
				String eachField = RenderUtil.getEachTitleText(copyCells);
				String suffix = "";
				// 此处定位标签名称并获取标签名称相对应的值
				if(OkConvertUtils.isNotEmpty(eachField)) {
					dynamicCellsData = groupRightColumn.get(eachRowIndex).getValues();
					groupField = getGroupFieldList().get(eachRowIndex.toString());
					suffix = groupRightColumn.get(eachRowIndex).getSuffixText();
					rowIndex = groupRightColumn.get(eachRowIndex).getRowKey();
				}
				Integer cellIndex = 0;
				Integer lastMergeNum = 0;
				// 逐个分组值计算合并列数并写入单元格
				for (int t = 0; t < dynamicCellsData.size(); t++) {
					Integer mergeNum = 1;
					int childSizeStartIx = 0, childSizeEndIx = 1;

					int groupSize = eachObj.size();
					// 计算当前分组值需要合并的列数
					for (int start = eachRowIndex; start < eachObj.size(); start++) {
						List<Integer> childSize = groupRightColumn.get(start).getChildSize();
						// The last registered row is the leaf level, where the span is the dynamic
						// column count alone.
						boolean isLeaf = start == eachObj.size() - 1;
						if (isLeaf) {
							if(getDynamicColumns().size() > 1)
								mergeNum *= getDynamicColumns().size();
						} else if (OkConvertUtils.isNotEmpty(childSize)) {
							if (start == eachRowIndex) {
								mergeNum *= childSize.get(t);
							} else {
								// 只算[childSizeStartIx ~ childSizeEndIx]范围里的子分组（用于三层及以上分组）
								for (int i1 = childSizeStartIx; i1 < childSizeEndIx && i1 < childSize.size(); i1++) {
									Integer childSizeNum = childSize.get(i1);
									if (childSizeNum > 1) {
										mergeNum += (childSizeNum - 1);
									}
								}
							}
						} else if(getDynamicColumns().size() > 1) {
							mergeNum *= getDynamicColumns().size();
						}

						if (!isLeaf && OkConvertUtils.isNotEmpty(childSize)) {
							// 计算当前分组值在下一层中对应的子分组范围
							List<Integer> rootCsz = groupRightColumn.get(eachRowIndex).getChildSize();
							int cumStart = 0;
							for (int p = 0; p < t; p++) {
								cumStart += rootCsz.get(p);
							}
							childSizeStartIx = cumStart;
							childSizeEndIx = cumStart + rootCsz.get(t);
						}
					}

					String cellKey = "";
					// 找到分组标签所在单元格，写入分组值
					for (Map.Entry<String, Object> entry : copyCells.entrySet()) {
						cellKey = entry.getKey();
						JSONObject cell = (JSONObject) entry.getValue();
						Object merge = cell.get("merge");
						String direction = cell.getString("direction");
						String text = cell.getString("text");
						if (OkConvertUtils.isEmpty(text)) {
							continue;
						}
						// A cell with a direction but no merge gets [0,0], so it can receive a
						// column span below.
						if (OkConvertUtils.isEmpty(merge) && OkConvertUtils.isNotEmpty(direction)) {
							JSONArray array = new JSONArray();
							array.set(0, 0);
							array.set(1, 0);
							cell.put("merge", array);
							merge = cell.get("merge");
						}
						if (OkConvertUtils.isNotEmpty(merge)) {
							JSONArray mergeArray = (JSONArray) merge;

							if (getGroupFieldList().isEmpty()) {
							}
							// The cell holding a horizontal group column becomes the title of
							// value t, spanning mergeNum columns.
							if (ReportUtil.containsColumn(text, renderInfo.getGroupRightColumn())) {
								cell.put("text", dynamicCellsData.get(t) + suffix);
								mergeArray.set(1, mergeNum - 1);

								if (i == 0) {
									cellFirst = cell;
									size = (Integer) mergeArray.get(1);
									firstCellKey = Integer.parseInt(cellKey);
									cellIndex = firstCellKey;
								}
							}

						}
					}

					// 取出标签列之后的单元格，待后面重新放置
					if (i == 0) {
						extractCellsFrom(copyCells, cellIndex + 1, endObjList);
						// 记录第一个分组行动态列的起始列号
						if (eachRowIndex == 0)
							titleDynStartColIx = cellIndex;
					}

					// Each later value is a copy of the first title cell, inserted right after the
					// previous value's span; e.g. the first at 3 spanning 4 columns puts the
					// second at 7.
					if (i > 0) {// 复制首个分组单元格，直接修改会覆盖之前的单元格
						JSONObject newCell = new JSONObject();
						if(OkConvertUtils.isNotEmpty(cellFirst)){
							newCell.putAll(cellFirst);
							JSONArray array = new JSONArray();
							// 保留向下合并的行数
							if( newCell.getJSONArray("merge") != null){
								JSONArray tempx = newCell.getJSONArray("merge");
								if(tempx!=null && tempx.size()==2){
									array.set(0,tempx.get(0));
								}
							}
							if (mergeNum >= 1) {
								// 默认按列数合并
								array.set(1, mergeNum - 1);
								newCell.put("merge", array);
								cellIndex += lastMergeNum;
								size = (Integer) array.get(1);
							} else {
								cellIndex += 1;
							}
							newCell.put("text", dynamicCellsData.get(t) + suffix);
							try {
								// 如果内容不需要合并单元格，那么就把merge属性去掉
								if(mergeNum == 1){
									// 设置了向下合并行时保留merge
									boolean needRemove = true;
									JSONArray mergeArray = newCell.getJSONArray("merge");
									if (mergeArray != null && mergeArray.size() == 2) {
										Integer rowSpan = mergeArray.getInteger(0);
										if (rowSpan != null && rowSpan > 0) {
											needRemove = false;
										}
									}
									if(needRemove)  newCell.remove("merge");
								}
								insertCell(copyCells, cellIndex, newCell);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					i++;

					// After the last value, index is the first column after the expanded titles,
					// e.g. 9 for a last value at 7 spanning two columns.
					if (i == dynamicCellsData.size()) {
						// index表示标签列之后第一列的位置
						Integer index = cellIndex + size + 1;
						// 记录第一个分组行动态列的结束列号
						if (eachRowIndex == 0)
							titleDynEndColIx = index;
						if (OkConvertUtils.isNotEmpty(endObjList)) {
							int rowIx = Integer.parseInt(rowIndex);
							for (JSONObject jsonObject : endObjList) {
                                String endCellText = jsonObject.getString("text");
                                // Blank trailing cells without style, a real merge or height are
                                // not re-placed.
                                if (OkConvertUtils.isEmpty(endCellText) || OkConvertUtils.isEmpty(endCellText.trim())) {
                                	JSONArray endMergeArr = jsonObject.getJSONArray("merge");
                                	boolean hasRealMerge = endMergeArr != null && endMergeArr.size() == 2
										&& (endMergeArr.getIntValue(0) > 0 || endMergeArr.getIntValue(1) > 0);
                                    if(!jsonObject.containsKey("style") && !hasRealMerge && !jsonObject.containsKey("height")){
                                        // 跳过空白单元格
                                        continue;
                                    }
                                }
                                // Columns taken at or before index by cells merged down from rows
                                // above push index right by their width; each entry is used once
                                // and removed.
                                Map<Integer, Integer> currentMergeData = endCellMargeData.get(rowIx);
                                if(OkConvertUtils.isNotEmpty(currentMergeData)){
                                	Iterator<Integer> cmIt = currentMergeData.keySet().iterator();
                                	while (cmIt.hasNext()){
                                		Integer affectedColIx = cmIt.next();
                                		if(affectedColIx<=index){
											index += currentMergeData.get(affectedColIx);
											cmIt.remove();
										}
									}
								}
								// 把后面的单元格重新放回
								copyCells.put(index.toString(), jsonObject);
								JSONArray merge =
										jsonObject.getJSONArray("merge");
								// A trailing cell merging downward reserves its column and width
								// in each covered row below, and index moves past its own column
								// span.
								if (OkConvertUtils.isNotEmpty(merge)) {
									// 记录本行向下合并的行数和占用列数
									int rowspan = merge.getIntValue(0);
									int colspan = merge.getIntValue(1);
									if(rowspan>0){
										for (int i1 = 1; i1 <= rowspan; i1++) {
											int affectedRowIx = rowIx+i1;
											Map<Integer, Integer> tempMergeData = endCellMargeData.get(affectedRowIx);
											if(null==tempMergeData) tempMergeData = new HashMap<>();
											tempMergeData.put(index, colspan+1);
											endCellMargeData.put(affectedRowIx, tempMergeData);
										}
									}
									// 跳过合并的列
									index += colspan;
								}
								index++;
							}
						}
						tableMaxCelIx = index > tableMaxCelIx ? index: tableMaxCelIx;
					}
					lastMergeNum = mergeNum;
				}
				// A row with no group values has any cell whose text equals the row key blanked.
				if (dynamicCellsData.size() == 0) {
					for (Map.Entry<String, Object> entry : copyCells.entrySet()) {
						JSONObject cell = (JSONObject) entry.getValue();
						Object merge = cell.get("merge");
						String direction = cell.getString("direction");
						String text = cell.getString("text");
						if (rowKey.toString().equals(text)) {
							cell.put("text", "");
						}
					}
				}
				// 排序后copyCells已不是原来的引用
				rowObj.put("cells", copyCells);

				collectMergeInfo(renderInfo, copyCells, rowIndex);
				eachRowIndex++;
			}
			// 最后处理合并多余空白列
			if (OkConvertUtils.isNotEmpty(groupRightColumn)) {
				int firstRightColRowKey = Integer.parseInt(groupRightColumn.get(0).getRowKey());
				// 分组标签不在第一行时，处理其上一行（表头行）
				if (firstRightColRowKey > 0) {
					int tableTitleRowKey = firstRightColRowKey-1;
					JSONObject tableTitleRow = rows.getJSONObject(""+tableTitleRowKey);
					if(tableTitleRow != null) {
						JSONObject titleRowCells = tableTitleRow.getJSONObject("cells");
						if (null != titleRowCells) {
							ArrayList<String> titleRowCellKeys = new ArrayList<>(titleRowCells.keySet());
							titleRowCellKeys.sort(Comparator.comparingInt(Integer::parseInt));
							List<JSONObject> titleEndObjList = new LinkedList<>();
							// 取出动态列起始列之后的单元格，分段处理
							if (titleDynStartColIx>=0) {
								// Cells right of the dynamic start column are lifted out so the
								// last text cell before them can merge across the expanded area.
								for (Iterator it = titleRowCellKeys.iterator(); it.hasNext();) {
									String colIx = (String) it.next();
									if (Integer.parseInt(colIx) > titleDynStartColIx) {
										JSONObject endCell = titleRowCells.getJSONObject(colIx);
										if (OkConvertUtils.isNotEmpty(endCell)) {
											titleEndObjList.add(endCell);
										}
										titleRowCells.remove(colIx);
										it.remove();
									}
								}
							}
							// 表头行最后一个有文本的单元格向右合并到动态列末尾
							int mergeEndIx = Math.max(titleDynEndColIx,tableMaxCelIx);
							for (int i = titleRowCellKeys.size()-1; i >= 0; i--) {
								String colIx = titleRowCellKeys.get(i);
								// 从右向左查找到第一个有文本的列
								if (Integer.parseInt(colIx) < mergeEndIx) {
									JSONObject willMargeTitleCol = titleRowCells.getJSONObject(colIx);
									String text = willMargeTitleCol.getString("text");
									if (!OkConvertUtils.isEmpty(text)) {
										int mergeColCount = mergeEndIx - Integer.parseInt(colIx) - 1;
										JSONArray tempMerge = null;
										if (willMargeTitleCol.getJSONArray("merge") != null) {
											tempMerge = willMargeTitleCol.getJSONArray("merge");
										}else {
											tempMerge = new JSONArray();
											tempMerge.set(0,0);
										}
										tempMerge.set(1,mergeColCount);
										willMargeTitleCol.put("merge", tempMerge);
										break;
									}
								}
							}
							// 把取出的尾部单元格放到合并列的后面去
							if (OkConvertUtils.isNotEmpty(titleEndObjList)) {
								int repositionIndex = mergeEndIx;
								for (JSONObject endObj : titleEndObjList) {
									String endText = endObj.getString("text");
									if (OkConvertUtils.isEmpty(endText) || OkConvertUtils.isEmpty(endText.trim())) {
										JSONArray endMergeArr = endObj.getJSONArray("merge");
										boolean hasRealMerge = endMergeArr != null && endMergeArr.size() == 2
											&& (endMergeArr.getIntValue(0) > 0 || endMergeArr.getIntValue(1) > 0);
										if (!endObj.containsKey("style") && !hasRealMerge && !endObj.containsKey("height")) {
											// 跳过空白单元格
											continue;
										}
									}
									titleRowCells.put(String.valueOf(repositionIndex), endObj);
									JSONArray merge = endObj.getJSONArray("merge");
									if (OkConvertUtils.isNotEmpty(merge)) {
										repositionIndex += merge.getIntValue(1);
									}
									repositionIndex++;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Collects the cell keys covered by group-tag cells' column merges, capped at dynamicSize - 1
	 * columns; e.g. a tag at 3 with merge [0,5] and 2 dynamic columns covers only key 4.
	 */
	private static Set<String> findCoveredKeys(JSONObject cells, List<GroupColumn> groupRightColumn, int dynamicSize) {
		Set<String> coveredKeys = new HashSet<>();
		for (Map.Entry<String, Object> entry : cells.entrySet()) {
			if (entry.getValue() instanceof JSONObject && entry.getKey().matches("\\d+")) {
				JSONObject cell = (JSONObject) entry.getValue();
				String text = cell.getString("text");
				JSONArray merge = cell.getJSONArray("merge");
				if (!OkConvertUtils.isEmpty(text) && ReportUtil.containsColumn(text, groupRightColumn) && merge != null && merge.size() == 2) {
					int beginIx = Integer.parseInt(entry.getKey());
					int endIx = beginIx + Math.min(merge.getIntValue(1), dynamicSize - 1);
					for (int ix = beginIx+1; ix <= endIx; ix++) {
						coveredKeys.add(String.valueOf(ix));
					}
				}
			}
		}
		return coveredKeys;
	}

	private static void extractCellsFrom(JSONObject cells, Integer beginIndex, List<JSONObject> endObjList) {
		// Iterates an ordered copy so cells can be removed from the original during the walk;
		// cells at or after beginIndex move to the list in their stored order.
		JSONObject tempCopyCells = new JSONObject(true);
		tempCopyCells.putAll(cells);
		tempCopyCells.keySet().forEach(key -> {
			if (OkConvertUtils.isNotEmpty(key) && Integer.parseInt(key) >= beginIndex) {
				JSONObject endCell = cells.getJSONObject(key);
				if (OkConvertUtils.isNotEmpty(endCell)) {
					endObjList.add(endCell);
				}
				cells.remove(key);
			}
		});
	}

	/**
	 * Records every merged cell of the row with its cell and row index for
	 * RenderUtil.buildColumnMergeRanges, and removes [0,0] merges from the cells after recording
	 * them.
	 */
	private void collectMergeInfo(RenderInfo renderInfo, JSONObject copyCells, Object rowKey) {
		Map<String,JSONObject> mergeCellsMap = new HashMap<>(5);
		if(OkConvertUtils.isNotEmpty(copyCells)) {
			for (Map.Entry<String, Object> entry : copyCells.entrySet()) {
				Object cellIndex = entry.getKey();//单元格坐标;
				JSONObject cellObj = (JSONObject) entry.getValue();
				Object merge = cellObj.get("merge");
				JSONObject obj = new JSONObject();
				if (OkConvertUtils.isNotEmpty(merge)) {
					// 收集merge信息用于后边渲染处理
					obj.put("merge", merge);
					obj.put("cellIndex", cellIndex);
					obj.put("rowIndex", rowKey);
					mergeCellsMap.put(cellIndex.toString(),obj);

					// 合并行列均为0表示不合并
					JSONArray jsonArray = (JSONArray) merge;
					int rowNum = jsonArray.getInteger(0);
					int cellNum = jsonArray.getInteger(1);
					if (rowNum == 0 && cellNum == 0) {
						// 从对象中删除 merge属性
						cellObj.remove("merge");
					}
				}
			}
			JSONArray merges = RenderUtil.buildColumnMergeRanges(mergeCellsMap);
			renderInfo.addMerges(merges);
		}
	}

	@Override
	public JSONObject handleDynamicRow(RenderInfo renderInfo, JSONObject row, JSONObject dynamicRowObj, Integer dynamicRowEndIndex) {
		setKey2(new LinkedList<>());
		setKey3(new LinkedList<>());
		setMerge2(new LinkedList<>());
		setMerge3(new LinkedList<>());
        setGroupFieldList(new LinkedHashMap<>(5));
		JSONObject jsonObject = processMergeCells(renderInfo,dynamicRowObj);
		// 解析合计统计行的样式
		return applyTotalStyles(jsonObject, RenderUtil.getStyles(renderInfo));
	}

	/**
	 * 解析合计统计行的样式
	 * @param jsonObject
	 * @param styles
	 * @return
	 */
	private static JSONObject applyTotalStyles(JSONObject jsonObject, JSONArray styles) {
		// Shared across all rows, so equal style combinations resolve to the same style index.
		Map<String,Object> totalStyleCache = new HashMap<>(8);
		jsonObject
				.values()
				.stream()
				.map(o -> (JSONObject) o)
				.forEach(rowObject -> rowObject.forEach((rKey, cellsObj) ->{
					if (cellsObj instanceof JSONObject) {
						JSONObject cellsObject = (JSONObject) cellsObj;
						final JSONObject[] rowTotalCell = {null};
						boolean isTotalRow = cellsObject.values().stream().filter(o -> o instanceof JSONObject)
								.map(o -> (JSONObject) o).anyMatch(c -> {
									String t = c.getString("text");
									return OkConvertUtils.isNotEmpty(t) && t.contains("^JCTS^");
								});
						final Object[] rowStyle = {null};
						final Object[] groupStyle = {null};
						if (isTotalRow)
							cellsObject.values().stream()
								.filter(o -> o instanceof JSONObject)
								.map(o -> (JSONObject) o)
								.forEach(c -> {
									String t = c.getString("text");
									if (OkConvertUtils.isNotEmpty(t) && t.contains("^JCTS^") && c.containsKey("totalStyle")) {
										rowStyle[0] = c.get("totalStyle");
										groupStyle[0] = c.get("style");
									}
								});
						cellsObject.forEach((cKey, cellObj) -> {
							JSONObject cell = (JSONObject) cellObj;
							if (OkConvertUtils.isNotEmpty(cell)) {
								if (isTotalRow && rowStyle[0] != null) {
									cell.put("style", RenderUtil.resolveStyleIndex(styles, cell.get("style"), rowStyle[0], groupStyle[0], totalStyleCache));
								}
								String text = cell.getString("text");
								if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(text.trim())) {
									if (text.contains("^JCTS^")) {
										cell.put("text", text.substring(text.indexOf("^JCTS^")+"^JCTS^".length()));
										cell.put("isTotalTitle", true);
										rowTotalCell[0] = cell;
									}else if (null != rowTotalCell[0]) {
										rowTotalCell[0] = null;
									}
								} else {
									// 判定当前是否分组的合并的后面单元格
									Object aggregate = cell.getString("aggregate");
									boolean cellGroup = OkConvertUtils.isNotEmpty(aggregate) && "group".equals(aggregate.toString());
									if (cellGroup && null != rowTotalCell[0]) {
										// 向前面的单元格合并列 +1
										JSONArray array= rowTotalCell[0].getJSONArray("merge");
										if (OkConvertUtils.isEmpty(array) ) {
											Integer[] merge = new Integer[]{0,1};
											rowTotalCell[0].put("merge", merge);
										}else {
											Integer[] mergeArray = array.toJavaObject(Integer[].class);
											mergeArray[1]++;
											rowTotalCell[0].put("merge", mergeArray);
										}
									}
								}
							}
						});
					}
				}));
		return jsonObject;
	}

	@Override
	public JSONObject processRow(RenderInfo renderInfo,JSONObject rows, JSONObject currentRow, Integer rowIndex, Integer dynamicRowEndIndex) {
		Map<?, ?> dataList = renderInfo.getReport().getDataList();
		String text = currentRow.toString();
		Map<String,Object> map = new HashMap<>(5);

		// 预先分析行结构，以便处理动态列需要单独处理的前置或后置总计列的信息和内容
		JSONObject lastRow = (JSONObject)rows.get(rowIndex-1);

		// 收集动态行之后在动态列区域仍有内容的行
		List<JSONObject> afterRows = new ArrayList<>();
		// Collects the contiguous block of rows below rowIndex that have content in the dynamic
		// range; the first row without such content ends the scan.
		for (Map.Entry<String, Object> entry : rows.entrySet()) {
			String key = entry.getKey();
			Object rowObj = entry.getValue();
			// "len" and other non-row entries of rows are skipped.
			if (null == key || !(rowObj instanceof JSONObject))
				continue;
			int rowKey = Integer.parseInt(key);
			if(rowKey <= rowIndex)
				continue;
			if(!hasContentAfter(rowKey - rowIndex, (JSONObject) rowObj)){
				break;
			}
			afterRows.add((JSONObject) rowObj);
		};
		String dataSetKey = stripIndex(text);
		if(OkConvertUtils.isNotEmpty(dataSetKey)) {
			ReportDbInfo dataSet = (ReportDbInfo) dataList.get(dataSetKey);
			if(OkConvertUtils.isNotEmpty(dataSet)) {
                // loadData must run first: it fills the group indexes and group map the template
                // builder reads, and the template builder fills the values and child counts
                // mergeEachRows reads.
                List<Map<String,Object>> data = (List<Map<String, Object>>) loadData(renderInfo,dataSet);
				map.put("list", FreeMarkerUtils.escapeOnce(data));
				// 根据分组和相关标签数据构建模板行
				String template = buildDynamicTemplate(renderInfo,currentRow.toString(),dynamicRowEndIndex,dataSetKey, lastRow, afterRows);
                // 将字符串模板及数据生成JSON字符串
				String dynamicRowsJson = FreeMarkerUtils.renderTemplate(template, map);
                JSONObject result = JSONObject.parseObject(dynamicRowsJson,Feature.OrderedField);
				mergeEachRows(renderInfo, rows);
				handleDynamicRow(renderInfo,currentRow,result,dynamicRowEndIndex);
				return result;
			}else {
				return currentRow;
			}
		}

		return null;
	}


	/**
	 * Builds one row per vertical group key. The key is split on "_" into the vertical column
	 * values, missing parts becoming "". Each record's dynamic values and row ids are copied under
	 * name + "_" + its horizontal combination, e.g. amount_A_X, and count becomes the largest
	 * number of records in one group.
	 */
	private List<JSONObject> buildRowsFromMap(RenderInfo renderInfo, Map<String, JSONArray> mapResult) {
		List<GroupColumn> groupUpColumns = renderInfo.getGroupUpColumn();
		// Reverses the list held by renderInfo in place; loadData reverses it back afterwards.
		Collections.reverse(groupUpColumns);
		Map<String, JSONObject> mapObj = new HashMap<>(5);
		Set<JSONObject> dataList = new LinkedHashSet<>();
		List<GroupColumn> groupRightColumns = renderInfo.getGroupRightColumn();
		List<JSONObject> cottaList = new LinkedList<>();
		mapResult.forEach((key, value) -> {
			String[] keyArray = key.split("_");
			JSONObject jsonObject = mapObj.get(key);

			if (OkConvertUtils.isEmpty(jsonObject)) {
				jsonObject = new JSONObject();
			}
			for (int i = 0; i < groupUpColumns.size(); i++) {
				String keyText = "";
				if (keyArray.length >= i + 1) {
					keyText = keyArray[i];
				}
				jsonObject.put(groupUpColumns.get(i).getNoSuffixColumn(),keyText);
			}
			int i = 0;
			for (Object item : value) {
				JSONObject obj = (JSONObject) item;
				String index = "";
				int j = 0;
				jsonObject.putAll(obj);
				for (GroupColumn groupRightColumn : groupRightColumns) {
					// Built with convertKey like collectGroupIndexes, so these suffixes match the
					// group index keys.
					index = index + convertKey(obj.getString(groupRightColumn.getNoSuffixColumn()));
					if (++j < groupRightColumns.size()) {
						index = index + "_";
					}
				}
				for (Map.Entry<String,Object> entry: obj.entrySet()) {
					String objKey = entry.getKey().toString();
					Optional<DynamicColumn> car = getDynamicColumns()
							.stream()
							.filter(t -> t.getName().equals(objKey))
							.findFirst();
					if(car.isPresent()){
						jsonObject.put(entry.getKey() + "_" + index, entry.getValue());
					}
					if(objKey.contains("jimu_row_id")){
						jsonObject.put(entry.getKey() + "_" + index, entry.getValue());
					}
				}
				// 分组内空白数据写入空
				for (DynamicColumn dynamicColumn : getDynamicColumns()) {
					if(OkConvertUtils.isNotEmpty(getGroupRightIndex())) {
						String style = dynamicColumn.getStyle();
						for (String rightIndex : getGroupRightIndex()) {
							Object check = jsonObject.get(dynamicColumn.getName() + "_" + rightIndex);
							if (OkConvertUtils.isEmpty(check)) {
								jsonObject.put(dynamicColumn.getName() + "_" + rightIndex, "");
								if("normal".equals(style))
									jsonObject.put(dynamicColumn.getName() + "_" + rightIndex, "");
							}
						}
					}
				}
				i++;
			}
			if(i >=getCount())
				setCount(i);
			mapObj.put(key, jsonObject);
			dataList.add(jsonObject);
		});
		return new LinkedList<>(dataList);
	}

	private String convertKey(String str) {
		// The same conversion is used for group indexes and data keys, so both sides produce
		// matching suffixes.
		return RenderUtil.toSafeKey(str);
	}

	/**
	 * map生成一维json row
	 *
	 * @param mapDate
	 */
	private void fillLevelOne(RenderInfo renderInfo,JSONObject jsonObject, Map<String, Object> mapDate, String key) {
		// Only nested maps lead to output; outerIndex counts every first-level entry, so suffixes
		// follow entry positions.
		String t1;
		int outerIndex = 0;
		for (Map.Entry<String, Object> entry : mapDate.entrySet()) {
			String k = entry.getKey();
			Object obj = entry.getValue();
			if (obj instanceof ArrayList) {
				t1 = key;
				List<Object> list = (List<Object>) obj;
			}
			if (obj instanceof HashMap) {
				fillLevelTwo(renderInfo,outerIndex, jsonObject, (HashMap<String, Object>) obj, k);
			}
			outerIndex++;
		}
	}

	/**
	 * map生成二维json row
	 *
	 * @param mapDate
	 */
	private void fillLevelTwo(RenderInfo renderInfo,int outerIndex, JSONObject jsonObject, Map<String, Object> mapDate, String key) {
		String t1;
		int middleIndex = 0;
		// Writes the first record of each leaf list under "field_outer_middle", e.g. "amount_0_1",
		// skipping horizontal group columns; these match the suffixes fillDynamicCells gets from
		// prepareSecondLevel.
		for (Map.Entry<String, Object> entry : mapDate.entrySet()) {
			String k = entry.getKey();
			Object obj = entry.getValue();
			System.out.println(obj);
			if (obj instanceof ArrayList) {
				t1 = key;
				List<Object> list = (List<Object>) obj;
				JSONObject o = (JSONObject) list.get(0);
				for (Map.Entry<String, Object> ent : o.entrySet()) {
					String objKey = ent.getKey().toString();
					if (!ReportUtil.containsColumn(objKey, renderInfo.getGroupRightColumn())) {
						jsonObject.put(objKey + "_" + outerIndex + "_" + middleIndex, ent.getValue());
					}
				}
				middleIndex++;
			}
			if (obj instanceof HashMap) {
				HashMap map = (HashMap<String, Object>) obj;
				fillLevelThree(renderInfo,outerIndex, middleIndex, jsonObject, (HashMap<String, Object>) obj, k);
				middleIndex++;
			}

		}
	}

	/**
	 * map生成三维json row
	 *
	 * @param mapDate
	 */
	private void fillLevelThree(RenderInfo renderInfo,int outerIndex, int middleIndex, JSONObject jsonObject, Map<String, Object> mapDate, String key) {
		String t1;
		int innerIndex = 0;
		// Same as the second level with a third positional index, e.g. "amount_0_1_2", matching
		// the suffixes used by prepareThirdLevel.
		for (Map.Entry<String, Object> entry : mapDate.entrySet()) {
			String k = entry.getKey();
			Object obj = entry.getValue();
			System.out.println(obj);
			if (obj instanceof ArrayList) {
				t1 = key;
				List<Object> list = (List<Object>) obj;
				JSONObject o = (JSONObject) list.get(0);
				for (Map.Entry<String, Object> ent : o.entrySet()) {
					String objKey = ent.getKey().toString();
					if (!ReportUtil.containsColumn(objKey, renderInfo.getGroupRightColumn())) {
						jsonObject.put(objKey + "_" + outerIndex + "_" + middleIndex + "_" + innerIndex, ent.getValue());
					}
				}
				innerIndex++;
			}

		}
	}

	/**
	 * 数据准备，按第一层横向分组记录分组值及子分组数，并填充动态列
	 */
	private void prepareGroupColumns(RenderInfo renderInfo, JSONObject cellsObj, JSONObject copyCellsObj, JSONObject lastCellObj, List<JSONObject> afterRows, Map<String, Object> mapDate) {
        // Walks the first horizontal level, recording its values and per-value child counts on the
        // first group column and under level "0", then descends to lay out the dynamic cells.
        int outerIndex = 0;
		List<String> key1 = new LinkedList<>();// 第一层分组的值
		List<Integer> merge1 = new LinkedList<>();// 第一层每个分组包含的子分组数
		GroupColumn groupColumn0 = renderInfo.getGroupRightColumn().get(0);
        for (Map.Entry<String, Object> entry : mapDate.entrySet()) {
            String k = entry.getKey();
            Object obj = entry.getValue();
            key1.add(k);

            // Only map values add a child count and recurse; a list value at this level adds its
            // key alone.
            if (obj instanceof HashMap) {
				merge1.add(((HashMap) obj).size());
				getGroupFieldList().put("0", merge1);
				groupColumn0.setChildSize(merge1);
				prepareSecondLevel(renderInfo,outerIndex, cellsObj, copyCellsObj, lastCellObj, afterRows, (HashMap<String, Object>) obj);
            }
            outerIndex++;
        }
		groupColumn0.setValues(key1);
		groupColumn0.setChildSize(merge1);
	}

	/**
	 * 数据准备，处理第二层横向分组
	 */
	private void prepareSecondLevel(RenderInfo renderInfo, int outerIndex, JSONObject cellsObj, JSONObject copyCellsObj, JSONObject lastCellObj, List<JSONObject> afterRows, Map<String, Object> mapDate) {
		int middleIndex = 0;
		List<GroupColumn> eachTitleList = renderInfo.getGroupRightColumn();
		// Records second-level values and child counts when there are at least two horizontal
		// levels; a leaf list counts as many children as there are dynamic columns and triggers
		// the cell layout for suffix "outer_middle".
		for (Map.Entry<String, Object> entry : mapDate.entrySet()) {
			if (eachTitleList.size() > 1) {
				String k = entry.getKey();
				getKey2().add(k.toString());
				renderInfo.getGroupRightColumn().get(1).addValue(k);
			}
			Object obj = entry.getValue();
			if (obj instanceof ArrayList){
				if (eachTitleList.size() > 1) {
					getMerge2().add(getDynamicColumns().size());
					getGroupFieldList().put("1", getMerge2());
					renderInfo.getGroupRightColumn().get(1).addChildSize(getDynamicColumns().size());
				}
                fillDynamicCells(renderInfo, cellsObj, copyCellsObj, lastCellObj, afterRows, outerIndex + "_" + middleIndex);
			}
			if (obj instanceof HashMap) {
				getMerge2().add(((HashMap) obj).size());
				getGroupFieldList().put("1", getMerge2());
				renderInfo.getGroupRightColumn().get(1).addChildSize(((HashMap) obj).size());
				prepareThirdLevel(renderInfo,outerIndex, middleIndex, cellsObj, copyCellsObj, lastCellObj, afterRows, (HashMap<String, Object>) obj);
			}
			middleIndex++;
		}
	}

	/**
	 * 数据准备，处理第三层横向分组
	 */
	private void prepareThirdLevel(RenderInfo renderInfo,int outerIndex, int middleIndex, JSONObject cellsObj, JSONObject copyCellsObj, JSONObject lastCellObj, List<JSONObject> afterRows, Map<String, Object> mapDate) {
		int innerIndex = 0;
		List<GroupColumn> eachTitleList = renderInfo.getGroupRightColumn();
		// Every third-level entry counts the dynamic column count as its child size; leaf lists
		// trigger the cell layout for suffix "outer_middle_inner".
		for (Map.Entry<String, Object> entry : mapDate.entrySet()) {
			if (eachTitleList.size() > 2) {
				String k = entry.getKey();
				getKey3().add(k.toString());
				renderInfo.getGroupRightColumn().get(2).setValues(getKey3());
			}
			Object obj = entry.getValue();
			getMerge3().add(getDynamicColumns().size()*1);
            getGroupFieldList().put("2", getMerge3());
            renderInfo.getGroupRightColumn().get(2).setChildSize(getMerge3());
			System.out.println(obj);
			if (obj instanceof ArrayList) {
					fillDynamicCells(renderInfo,cellsObj, copyCellsObj, lastCellObj, afterRows, outerIndex + "_" + middleIndex + "_" + innerIndex);
			}
			innerIndex++;
		}
	}

	/**
	 * 填充动态列行
	 */
	private void fillDynamicCells(RenderInfo renderInfo,JSONObject cellsObj, JSONObject copyCellsObj, JSONObject lastCellObj, List<JSONObject> afterRows,String fieldIndex) {
		//循环列
		for (Map.Entry<String, Object> ent : cellsObj.entrySet()) {
			Integer cellKey = Integer.parseInt(ent.getKey().toString());
			// 处理插值动态列
			if (cellKey > getDynamicCellIndex() && cellKey <= getDynamicCellRange()[1])
                setDynamicCellIndex(cellKey);
			JSONObject cell = (JSONObject) ent.getValue();
			String text = cell.getString("text");
            // 解析字段
            String field = RegexMatches.extractGroup(text, 2);
			JSONObject cols = renderInfo.getCols();
			if (OkConvertUtils.isNotEmpty(field)) {
				Optional<DynamicColumn> car = getDynamicColumns()
						.stream()
						.filter(item -> item.getName().equals(field))
						.findFirst();
				if (car.isPresent()) {
					// Example with dynamic cells 3 and 4: the first call writes to 3 and 4, the
					// second to 5 and 6, as the position advances by one after each write.
					Integer index = getDynamicCellIndex();
					JSONObject newCell = new JSONObject();
					newCell.putAll(cell);
					String newText = newCell.getString("text");
					newText = renameFieldsForIndex(newText, "_"+fieldIndex);
					newCell.put("text", newText);
					String jimuRowNewText = newCell.getString("jimu_row_id");
					jimuRowNewText = renameFieldsForIndex(jimuRowNewText, "_"+fieldIndex);
					newCell.put("jimu_row_id", jimuRowNewText);
					// 复制列宽
					JSONObject colWidth = cols.getJSONObject("" + cellKey);
					if (OkConvertUtils.isNotEmpty(colWidth))
						renderInfo.addCols("" + index, JSONObject.parseObject(JSONObject.toJSONString(colWidth)));
					copyCellsObj.put(index.toString(), newCell);
					//处理上方统计行
					if (OkConvertUtils.isNotEmpty(lastCellObj)) {
						Object cells = lastCellObj.getJSONObject(cellKey.toString());
						if (OkConvertUtils.isNotEmpty(cells)) {
							JSONObject newLastCell = JSONObject.parseObject(cells.toString());
							JSONObject n = (JSONObject) lastCellObj
									.getJSONObject(index.toString());
							lastCellObj.put(index.toString(), newLastCell);
						}
					}
					//处理下方行
					if (OkConvertUtils.isNotEmpty(afterRows)) {
						for (int j = 0; j < afterRows.size(); j++) {
							JSONObject afterRow = afterRows.get(j);
							JSONObject afterRowCells = afterRow.getJSONObject("cells");
							if (OkConvertUtils.isEmpty(afterRowCells)) break;
							JSONObject afterRowCell = afterRowCells.getJSONObject(cellKey.toString());
							if (OkConvertUtils.isEmpty(afterRowCell)) continue;
							JSONObject newNextCell = JSONObject.parseObject(afterRowCell.toString());
							// 调整对应的列号
							if (!RenderUtil.shiftColumnReferences(newNextCell, index - cellKey)) {
								RenderUtil.replaceColumnLetters(newNextCell, index);
							}
							if (index.intValue() == cellKey.intValue()) {
								// 列号未变时直接覆盖
								afterRowCells.put(index.toString(), newNextCell);
							} else {
								// 每一列右移
								int nextRowCellsCount = afterRowCells.size() + 1;
								if (index > nextRowCellsCount) {
									// 如果index比后行总列数还多，直接放到该位置
									afterRowCells.put("" + index, newNextCell);
								} else {
									for (int i = index; i <= nextRowCellsCount; i++) {
										JSONObject oriNextCell = afterRowCells.getJSONObject("" + i);
										afterRowCells.put("" + i, newNextCell);
										newNextCell = oriNextCell;
									}
								}
							}
						}
					}
					setDynamicCellIndex(getDynamicCellIndex()+1);
				}
			} else if (OkConvertUtils.isNotEmpty(text)) {
				// 处理非动态列的内容，避免移位丢失（暂不做单元格是否被向下合并的处理）
				int tempDynamicCellIndex = getDynamicCellIndex();
				if(cellKey < getDynamicCellRange()[0]){
					if(tempDynamicCellIndex-getDynamicCellRange()[0] < 0){
						tempDynamicCellIndex =  getDynamicCellRange()[0]+1;
					}else{
						tempDynamicCellIndex++;
					}
				}
				// 去除第一组动态列
				int step = getDynamicColumns().size()*(((tempDynamicCellIndex-getDynamicCellRange()[0])/getDynamicColumns().size())-1);
				scaleCellFormula(cell, step);
				int cellIx = cellKey;
				// Trailing cells keep their distance to the range end, placed after the write
				// position: cell 5 with range end 4 and position 7 goes to 7.
				if (cellKey > getDynamicCellRange()[1]) {
					cellIx = cellKey - getDynamicCellRange()[1] + getDynamicCellIndex() - 1;
				}
				copyCellsObj.put("" + cellIx, cell);
			}

		}
	}

    /**
	 * 手动按格式处理函数表达式的坐标计算，为每个参数追加偏移step列后的参数
     */
	private void scaleCellFormula(JSONObject cell, int step) {
		String text = cell.getString("text");
		String originText = text;
		if(cell.containsKey("oriTxtBefArgUp")){
			originText = cell.getString("oriTxtBefArgUp");
		}else{
			cell.put("oriTxtBefArgUp", text);
		}

		String finalText = text;
        if (OkConvertUtils.isNotEmpty(text) && Arrays.stream(ReportFormulaConstants.aggregateFunctions).anyMatch(s -> finalText.toUpperCase().contains(s)) && step > 0) {
            // Only the argument list of each "=NAME(...)" up to its first ")" is read.
            Pattern expArgsPattern = Pattern.compile("=[A-Za-z]+\\(([^)]+)\\)");
			Matcher expArgsMatcher = expArgsPattern.matcher(originText);
			while (expArgsMatcher.find()) {
				String args = expArgsMatcher.group(1);
				String[] argsArr = args.split(",");
				for (int i = 0; i < argsArr.length; i++) {
					String arg = argsArr[i];
					Set<String> colStrs = RegexMatches.collectShortLetters(arg);
					if (null != colStrs) {
						String newArg = arg;
						for (String colStr : colStrs) {
							int colNum = ExcelColumn.columnNameToIndex(colStr, colStr.length());
							colNum += step;
							String newColStr = ExcelColumn.indexToColumnName(colNum);
							List<String> cellMarks = RegexMatches.collectCellRefs(arg);
							if (OkConvertUtils.isNotEmpty(cellMarks) && OkConvertUtils.isNotEmpty(newColStr)) {
								newArg = newArg.replace(colStr, newColStr);
							}
						}
						// The leading "(" or "," pins the replacement to the argument's own
						// position, so "(X" becomes "(X,Y" where Y is X with its column letters
						// moved step columns right.
						if (i == 0) {
							arg = "(" + arg ;
						} else {
							arg = "," + arg ;
						}
						text = text.replace(arg, arg + "," + newArg);
						cell.put("text", text);
					}
				}
			}
        }
	}

	/**
	 * Makes the rows sharing the first row's vertical values hold every horizontal combination.
	 * For each combination they lack, a row carrying those vertical values is appended. Only the
	 * first two horizontal levels count, and a first-level value is paired with each second-level
	 * value it occurs with, or with none when it has no such value. Nothing is added when either
	 * group kind or the data is empty. The list passed in is extended in place.
	 */
	private List<Map<String, Object>> addMissingGroupRows(List<Map<String, Object>> data, List<GroupColumn> groupRightColumn, List<GroupColumn> groupUpColumn) {
		if(groupRightColumn==null || groupRightColumn.size()==0) {
			return data;
		}
		if(data==null || data.size()==0) {
			return data;
		}
		if(groupUpColumn==null || groupUpColumn.size()==0) {
			return data;
		}
		String key1 = groupRightColumn.get(0).getNoSuffixColumn();
		Set<String> type1 = collectDistinctValues(data, key1);
		String key2 = null;
		Set<String> type2 = null;
		if(groupRightColumn.size()>1){
			key2 = groupRightColumn.get(1).getNoSuffixColumn();
			type2 = collectDistinctValues(data, key2);
		}
		List<Map<String,Object>> groupDataList = new ArrayList<>();
		// Lists the combinations to cover: each first-level value alone, or paired with each
		// second-level value it occurs with anywhere in the data.
		for(String value1 : type1) {
			Map map = new HashMap<String,Object>();
			if(type2==null || type2.size()==0) {
				map.put(key1, value1);
				groupDataList.add(map);
			}
			else {
				for(String value2 : type2) {
					boolean exist = false;
					for(Map tempData : data) {
						Object o1 = tempData.get(key1);
						Object o2 = tempData.get(key2);
						if(o1!=null && value1.equals(o1.toString()) && o2!=null && value2.equals(o2.toString())) {
							exist = true;
							break;
						}
					}
					if(exist) {
						map = new HashMap<String,Object>();
						map.put(key1, value1);
						map.put(key2, value2);
						groupDataList.add(map);
					}
				}
			}
		}
		// Only rows matching the first row on every vertical column are checked; e.g. if the North
		// rows hold just (A,X) while the data also has (A,Y) and (B,X), rows North/A/Y and
		// North/B/X are appended.
		Map firstData = data.get(0);
		List<Map<String,Object>> sameDataList = new ArrayList<>();
		for(Map tempData : data){
			boolean flag = sameGroupValues(firstData, tempData,groupUpColumn);
			if(flag){
				sameDataList.add(tempData);
			}
		}
		for(Map groupData : groupDataList) {
			boolean existGroupData = groupExists(groupData,sameDataList,key1,key2);
			if(existGroupData) {
				continue;
			};
			Map addData = new HashMap<String,Object>(groupData);
			for(GroupColumn col : groupUpColumn) {
				String key = col.getNoSuffixColumn();
				addData.put(key, firstData.get(key));
			}
			// The appended row carries only the combination and the first row's vertical values;
			// the list of combinations was built beforehand, so the appends do not change what is
			// checked.
			data.add((Map<String, Object>) JSONObject.toJSON(addData));
		}
		return data;
	}

	/**
	 * Tells whether a row in the list has the combination's first-level value and, when key2 is
	 * set, also its second-level value, comparing string forms and skipping null values.
	 */
	private boolean groupExists(Map<String,Object> groupData,List<Map<String,Object>> sameDataList,String key1,String key2){
		boolean exist = false;
		if(key2==null){
			String g1 = groupData.get(key1).toString();
			for(Map map : sameDataList){
				Object o1 = map.get(key1);
				if(o1!=null && g1.equals(o1.toString())){
					exist = true;
					break;
				}
			}
		}
		else{
			String g1 = groupData.get(key1).toString();
			String g2 = groupData.get(key2).toString();
			for(Map map : sameDataList){
				Object o1 = map.get(key1);
				Object o2 = map.get(key2);
				if(o1!=null && o2!=null && g1.equals(o1.toString()) && g2.equals(o2.toString())){
					exist = true;
					break;
				}
			}
		}
		return exist;
	}

	/**
	 * A null on either side counts as a difference, so a first row with a null vertical value
	 * matches no row, and every combination is appended.
	 */
	private boolean sameGroupValues(Map<String,Object> firstData,Map<String,Object> tempData,List<GroupColumn> groupUpColumn){
		boolean flag = true;
		for(GroupColumn col : groupUpColumn){
			String key = col.getNoSuffixColumn();
			Object o1 = firstData.get(key);
			Object o2 = tempData.get(key);
			if(o1==null || o2==null || !o1.toString().equals(o2.toString())){
				flag = false;
				break;
			}
		}
		return flag;
	}

	/**
	 * Values are compared by string form, so 1 and "1" collapse into one entry; null values are
	 * skipped.
	 */
	private Set<String> collectDistinctValues(List<Map<String,Object>> data,String key){
		Set<String> set = new HashSet<>();
		for(Map map : data){
			Object o = map.get(key);
			if(o!=null){
				set.add(o.toString());
			}
		}
		return set;
	}
	
}

/*
 * Groups report rows into nested maps keyed by group-column values and walks the resulting tree.
 * groupDataByColumns builds up to three ordered levels through groupByColumn, and it writes each
 * column's sorted keys and each parent's child counts back into the GroupColumn objects, so those
 * objects carry state between calls. groupByColumnList builds the first level with a stream
 * collector and then regroups each leaf list in place through applyGroupColumn. walkGroupedJson
 * recurses over such a tree and lets a GroupObjectHandler build and tag the summary rows.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.render.handler.group.GroupDataHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.group.GroupObjectHandler;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;

/**
 * 报表数据转换
 */
public class ReportDataUtil {
		/**
		 * 分组
		 * @param data
		 * @param groupColumnList
		 * @return
		 */
		public static Map<String, Object> groupDataByColumns(List<Map<String,Object>> data, List<GroupColumn> groupColumnList) {
			// The column list must not be empty; get(0) throws otherwise. Columns after the third
			// are not used.
			GroupColumn groupColumn0 = groupColumnList.get(0);
			Map resultMap = groupByColumn(data, groupColumn0);
			Map twoLevelMap = new LinkedHashMap(5);
			if(groupColumnList.size()>1){
				GroupColumn groupColumn1 = groupColumnList.get(1);
				Iterator iter = resultMap.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entity = (Map.Entry) iter.next();
					Object key = entity.getKey();
					List firstGroupRows = (List) entity.getValue();
					Map secondLevelMap = groupByColumn(firstGroupRows,groupColumn1);
					// The child counts are appended in first-level key order. For example, dept
					// keys A and B, where A has sexes M and F and B only M, add 2 and then 1 to
					// column 0.
					groupColumn0.getChildSize().add(secondLevelMap.size());
					twoLevelMap.put(key.toString(), secondLevelMap);
				}
				resultMap=twoLevelMap;
				Map threeLevelMap = new LinkedHashMap(5);
				if(groupColumnList.size()>2){
					Iterator iter1 = resultMap.entrySet().iterator();
					while (iter1.hasNext()) {
						Map.Entry entity = (Map.Entry) iter1.next();
						Object firstKey = entity.getKey();
						Object secondLevelObj = entity.getValue();
						// groupByColumn returns a LinkedHashMap, which is a HashMap, so every
						// second-level map built above passes this check.
						if(secondLevelObj instanceof HashMap){
							Map thirdLevelMap = new LinkedHashMap(5);
							Map secondLevelGroups = (Map) secondLevelObj;
							Iterator iter2 = secondLevelGroups.entrySet().iterator();
					        while (iter2.hasNext()) {
					           Map.Entry secondLevelEntry = (Map.Entry) iter2.next();
					           List list = (List) secondLevelEntry.getValue();
					           Map map = groupByColumn(list,groupColumnList.get(2));
					           groupColumn1.getChildSize().add(map.size());
							   thirdLevelMap.put(secondLevelEntry.getKey().toString(), map);
					        }
							threeLevelMap.put(firstKey.toString(), thirdLevelMap);
						}
					}
					resultMap=threeLevelMap;
					if(groupColumnList.size()>3){

					}
				}
			}

			return resultMap;
		}

		/**
		 * 解析数组to对象
		 * @param data
		 * @param groupColumn
		 * @return
		 */
		private static Map<String, Object> groupByColumn(
				List<Map<String, Object>> data, GroupColumn groupColumn) {
			Map dataMap = new LinkedHashMap(5);
			String groupName = groupColumn.getNoSuffixColumn();// 列名
			List values = groupColumn.getValues();
			List result = new LinkedList();

			// Null rows, and rows whose group value is null, are skipped. Keys use toString, so
			// the numbers 1 and the string "1" fall into the same group.
			for (int i = 0; i < data.size(); i++) {
				Map json = (Map) data.get(i);
				if (json == null) {
					continue;
				}
				Object rawGroupVal = json.get(groupName);
				if (rawGroupVal == null) {
					continue;
				}
				List tempList = (List) dataMap.get(json.get(groupName).toString());
				if (tempList == null) {
					tempList = new ArrayList();
					tempList.add(json);
					String key = json.get(groupName).toString();
					result.add(key);
					dataMap.put(json.get(groupName).toString(), tempList);
				} else {
					tempList.add(json);
				}
			}
			// 排序列名
			RenderUtil.sortListByColumn(result, groupColumn);
			// values is the column's own list and grows across calls, so on the second and third
			// level it gathers keys from every parent group. The map below is built from this
			// call's keys only, in their sorted order.
			values.addAll(result);
			groupColumn.setValues(values);
			Map sortDataMap = new LinkedHashMap(5);
			// The returned map is rebuilt in the sorted key order, because dataMap holds insertion
			// order.
			Iterator it = result.iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				if (dataMap.containsKey(key)) {
					sortDataMap.put(key, dataMap.get(key));
				}
			}
			return sortDataMap;
		}


	/**
	 * @Description 根据分组列表分组
	 * @param data
	 * @param groupColumnList
	 * @return java.util.Map
	 */
	public static Map groupByColumnList(List<Map<String, Object>> data, List<GroupColumn> groupColumnList) {
		// A null or empty column list gives null.
		if (OkConvertUtils.isNotEmpty(groupColumnList)) {
			// 复制分组列表，避免修改入参
			List groupList = new LinkedList(groupColumnList);
			// Collectors.groupingBy returns a HashMap keyed by the raw column value, so the first
			// level has no defined order. A row whose value is null makes the collector throw.
			Map list = data.stream().collect(Collectors.groupingBy(e -> e.get(((GroupColumn) groupList.get(0)).getNoSuffixColumn())));
			// The removal only affects the copy, so the caller's list keeps its first column.
			groupList.remove(0);

			Iterator iter = groupList.iterator();
			while (iter.hasNext()) {
				GroupColumn groupColumn = (GroupColumn) iter.next();
				// Each later column splits every leaf list of the same map one level deeper, in
				// place.
				applyGroupColumn(list,groupColumn);
			}

			return list;

		} else {
			return null;
		}

	}

	/**
	 * @Description 二次分组
	 * @param groupData
	 * @param groupColumn
	 * @return void
	 */
	public static void applyGroupColumn(Map groupData, GroupColumn groupColumn) {
		// With no handler and the tag false, this call only regroups.
		applyGroupColumnWithHandler(groupData, groupColumn, null,false);
	}

	/**
	 * @param groupData
	 * @param groupColumn
	 * @param groupHandler
	 * @return
	 * @Description 二次分组
	 */
	public static void applyGroupColumnWithHandler(Map groupData, GroupColumn groupColumn, GroupDataHandler groupHandler,Boolean tag) {
		// put only replaces the value of a key being visited and adds no keys, so changing the map
		// inside forEach does not alter its structure.
		groupData.forEach((key,value)-> {
						if(value instanceof ArrayList){
							List<JSONObject> test = (List<JSONObject>) value;
							try{
								// Rows whose column value is empty as a string are dropped before
								// grouping, and the grouping uses the raw value. If grouping a
								// leaf fails, the error is printed and that leaf stays a list.
								Map collect = (Map) test.stream().filter(item -> OkConvertUtils.isNotEmpty(
										item.getString(groupColumn.getNoSuffixColumn()))).collect(Collectors.groupingBy(e1 -> e1.get(groupColumn.getNoSuffixColumn())));
								groupData.put(key,collect);
							}catch (Exception e){
								e.printStackTrace();
							}
						}else{
							// Nested maps are regrouped recursively with the tag false, so the
							// handler runs at most once, on the top-level map, after the whole
							// tree has been regrouped.
							applyGroupColumnWithHandler((Map) value, groupColumn, groupHandler,false);
						}
				});
		if (OkConvertUtils.isNotEmpty(groupHandler) && tag) {
			groupHandler.applyColumn(groupData, groupColumn);
		}
	}
	/**
	 * @Description 按分组列表对原始数据排序
	 * @param groupData
	 * @param groupColumnList
	 * @return java.util.List<java.util.Map<java.lang.String,java.lang.Object>>
	 */
	public static List<Map<String, Object>> sortByColumns(List<Map<String, Object>> groupData, List<GroupColumn> groupColumnList) {
		// Each pass is a stable sort on the string form of one column. The last column in the list
		// becomes the primary order and earlier columns break ties; because strings are compared,
		// "10" sorts before "9". Every row needs a non-null value for each column.
		for (GroupColumn groupColumn : groupColumnList) {
			groupData = groupData.stream().sorted(Comparator.comparing(e -> e.get(groupColumn.getNoSuffixColumn()).toString()))
					.collect(Collectors.toList());
		}
		return groupData;
	}

	/**
	 * @Description 递归给汇总行添加分组信息
	 * @param mapDate
	 * @param recursionHandller
	 * @param obj
	 * @param group
	 * @return void
	 */
	public static void walkGroupedJson(Map mapDate,GroupObjectHandler recursionHandller, JSONObject obj, String group) {
		// The reference lets the lambda carry a group object across sibling keys: each nested
		// map's getGroup receives the object produced for the previous sibling, and it starts
		// empty rather than from obj.
		AtomicReference<JSONObject> groupObj = new AtomicReference<>(new JSONObject());
		mapDate.forEach((key, item) -> {
			String k = key.toString();
				if (item instanceof ArrayList) {
					List list = (List) item;
					// 分组区间
					String testKey = group;
					// A non-empty parent path is joined with "_" so the range key reads like
					// "A_M".
					if (OkConvertUtils.isNotEmpty(group)) {
						testKey = group + "_";
					}
					// 汇总行添加分组信息
					list = recursionHandller.getGroupRows(k, list, obj, testKey + k);
					for (JSONObject itemObj : (List<JSONObject>) list) {
						JSONObject o = recursionHandller.getGroupRow(k, itemObj, obj);
						// The parent group's fields are copied onto each row that getGroupRow
						// returns.
						if (OkConvertUtils.isNotEmpty(obj)) {
							o.putAll(obj);
						}
					}
				} else {
					if (OkConvertUtils.isNotEmpty(group)) {
						k = group + "_" + key.toString();
					}
					List list = new LinkedList();
					// The group object for this map is built before recursing, so its fields reach
					// the rows at the leaves below it.
					groupObj.set(recursionHandller.getGroup(k, (Map) item, groupObj.get()));
					walkGroupedJson((Map) item, recursionHandller, groupObj.get(), k);
				}
		});
	}

	public static void main(String[] args) {
	}
}

/*
 * Groups flat report rows into nested maps keyed by column values, one level per GroupCell, and
 * walks those trees with a callback. buildNestedGroups handles up to three levels in insertion
 * order and writes each group's distinct values and per-parent child counts back onto the
 * GroupCell objects. streamGroupRows builds the first level by stream and lets applyGrouping swap
 * each row list for a further map per later group. walkRecursively then visits the tree depth
 * first, passing underscore-joined path keys and merged parent rows down.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jeecg.modules.jmreport.desreport.render.model.GroupCell;
import org.jeecg.modules.jmreport.desreport.render.handler.data.GroupHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.data.RecursionHandler;

public class ReportDataUtil {

	/**
	 * Requires at least one group. For example, rows with region A,A,B and city x,y,x give
	 * {A:{x:[r1],y:[r2]},B:{x:[r3]}}. Group 0's child sizes gain 2 and then 1. Group 1's values
	 * gain x, y, x, because values accumulate across parents.
	 */
	public static Map<String, Object> buildNestedGroups(List<Map<String, Object>> list, List<GroupCell> groupList) {
		GroupCell groupCell = groupList.get(0);
		Map<String, Object> targetRows = groupRowsByColumn(list, groupCell);
		Map<String, Object> out = new LinkedHashMap<>(5);
		if (groupList.size() > 1) {
			groupCell = groupList.get(1);
			for (Map.Entry<String, Object> entry : targetRows.entrySet()) {
				String key = entry.getKey();
				List<Map<String, Object>> entryValue = (List<Map<String, Object>>) entry.getValue();
				Map<String, Object> childData = groupRowsByColumn(entryValue, groupCell);
				groupList.get(0).getChildSize().add(childData.size());
				out.put(key.toString(), childData);
			}
			targetRows = out;
			out = new LinkedHashMap<>(5);
			if (groupList.size() > 2) {
				for (Map.Entry<String, Object> entry : targetRows.entrySet()) {
					String key = entry.getKey();
					Object objMap = entry.getValue();
					// LinkedHashMap extends HashMap, so the maps built by the second level pass
					// this check.
					if (objMap instanceof HashMap) {
						Map<String, Object> map = new LinkedHashMap<>(5);
						for (Map.Entry<String, Object> childEntry : ((Map<String, Object>) objMap).entrySet()) {
							Map<String, Object> childData = groupRowsByColumn((List) childEntry.getValue(), groupList.get(2));
							groupList.get(1).getChildSize().add(childData.size());
							map.put(childEntry.getKey().toString(), childData);
						}
						out.put(key.toString(), map);
					}
				}
				targetRows = out;
				if (groupList.size() > 3) {

				}
			}
		}
		return targetRows;
	}

	/**
	 * 通过 column 值分组
	 *
	 * @param rows
	 * @param group
	 * @return
	 */
	private static Map<String, Object> groupRowsByColumn(List<Map<String, Object>> rows, GroupCell group) {
		// Every row needs a non-null value in the column, because toString is called on it. Keys
		// keep first-appearance order. Each new key is also appended to the group's values list,
		// which persists between calls.
		Map<String, Object> targetRows = new LinkedHashMap();
		String field = group.getColumn();
		List<String> values = group.getValues();
		for (int i = 0; i < rows.size(); i++) {
			Map<String, Object> row = rows.get(i);
			List<Map<String, Object>> list = (List<Map<String, Object>>) targetRows.get(row.get(field).toString());
			if (list == null) {
				list = new ArrayList<>();
				list.add(row);
				values.add(row.get(field).toString());
				targetRows.put(row.get(field).toString(), list);
			} else {
				list.add(row);
			}
		}
		group.setValues(values);
		return targetRows;
	}

	/**
	 * 多字段分组
	 * @param rows
	 * @param groupList
	 * @return
	 */
	public static Map streamGroupRows(List<Map<String, Object>> rows, List<GroupCell> groupList) {
		if (ObjectUtil.isNotEmpty(groupList)) {
			// Works on a copy, so removing the first group leaves the caller's list unchanged.
			List<GroupCell> tmpgroupList = new LinkedList<>(groupList);
			// groupingBy keys by the raw column value, not its string form. It builds a map with
			// no guaranteed order and throws on a null key.
			Map targetRows = rows.stream().collect(
					Collectors.groupingBy(x -> x.get(tmpgroupList.get(0).getColumn()))
			);
			tmpgroupList.remove(0);
			for (GroupCell group : tmpgroupList) {
				applyGrouping(targetRows, group);
			}
			return targetRows;
		}
		// An empty or null group list yields null rather than an empty map.
		return null;
	}

	/**
	 * 应用分组
	 *
	 * @param targetRows
	 * @param group
	 */
	public static void applyGrouping(Map targetRows, GroupCell group) {
		applyGroupingWithHandler(targetRows, group, null, false);
	}

	/**
	 * 应用增加处理器分组
	 * @param targetRows
	 * @param group
	 * @param handler
	 * @param isResetNull
	 */
	public static void applyGroupingWithHandler(Map targetRows, GroupCell group, GroupHandler handler, Boolean isResetNull) {
		// Putting a new value for a key that is already present is not a structural change, so
		// replacing entries inside forEach keeps the iteration valid.
		targetRows.forEach((k, v) -> {
			if (v instanceof ArrayList) {
                List<JSONObject> list = (List<JSONObject>) v;
                try {
                    // Rows whose column text is empty or missing are dropped at this level. If
                    // grouping throws, the stack trace is printed and the leaf keeps its row list.
                    Map map = list.stream()
                            .filter(x ->  ObjectUtil.isNotEmpty(x.getString(group.getColumn())))
                            .collect(Collectors.groupingBy(x -> x.get(group.getColumn())));
                    targetRows.put(k, map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
			} else {
				// Non-list values are taken as nested maps. The recursion passes false, so the
				// handler runs once, at the top level, after the whole tree is regrouped.
				applyGroupingWithHandler((Map<String, Object>) v, group, handler, false);
			}
		});
		if (ObjectUtil.isNotEmpty(handler) && isResetNull) {
			handler.handler(targetRows, group);
		}
	}


	/**
	 * 简单的排序
	 *
	 * @param rows
	 * @param fields
	 * @return
	 */
	public static List<Map<String, Object>> sortRowsByColumns(List<Map<String, Object>> rows, List<GroupCell> fields) {
		// Each pass is a stable sort, so the last field becomes the primary key and earlier fields
		// break ties. Values compare as strings, so "10" sorts before "9".
		for (GroupCell field : fields) {
			rows = rows.stream().sorted(Comparator.comparing(x -> x.get(field.getColumn()).toString())).collect(Collectors.toList());
		}
		return rows;
	}

	/**
	 * 树结构深度递归渲染
	 *
	 * @param rows
	 * @param callback
	 * @param parentRow
	 * @param parentPathKey
	 */
	public static void walkRecursively(Map<String, Object> rows, RecursionHandler callback, JSONObject parentRow, String parentPathKey) {
		// One holder exists per call and is shared by sibling entries, so each sibling map's doMap
		// receives the row left by the previous sibling. The holder is needed because a lambda
		// cannot assign a local variable.
		AtomicReference<JSONObject> mergerRow = new AtomicReference<>(new JSONObject());
		rows.forEach((k, v) -> {
			//当前 key
			String curKey = k.toString();
			//如果 v 是 List,则表示数据行
			if (v instanceof ArrayList) {
				List<JSONObject> list = (List<JSONObject>) v;
				//当前路径key
				String curPathKey = parentPathKey;
				// With an empty parent path, the list's path is just its key. Otherwise parent "A"
				// and key "x" give "A_x".
				if (ObjectUtil.isNotEmpty(parentPathKey)) {
					curPathKey = parentPathKey + "_";
				}
				//通过callback回调返回list按相关算法进行逻辑处理
				list = callback.doList(curKey, list, parentRow, curPathKey + curKey);
				for (JSONObject obj : list) {
					JSONObject mergeRowObj = callback.doObj(curKey, obj, parentRow);
					if (ObjectUtil.isNotEmpty(parentRow)) {
						// The parent's fields are copied over the row returned by doObj,
						// overwriting any keys they share.
						mergeRowObj.putAll(parentRow);
					}
				}
			} else {
				String curPathKey = curKey;
				if (ObjectUtil.isNotEmpty(parentPathKey)) {
					//路径key用下划线拼接
					curPathKey = parentPathKey + "_" + k.toString();
				}
				List<JSONObject> list = new LinkedList<JSONObject>();
				//通过callback回调返回map按相关算法进行逻辑处理
				mergerRow.set(callback.doMap(curPathKey, (Map<String, Object>) v, mergerRow.get()));
				//深度递归
				walkRecursively((Map<String, Object>) v, callback, mergerRow.get(), curPathKey);
			}
		});
	}

	public static void main(String[] args) {

	}


}

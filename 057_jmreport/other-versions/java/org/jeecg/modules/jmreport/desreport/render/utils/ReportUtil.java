/*
 * Reads group settings from report row configuration. Each row's cells are scanned for group
 * expressions, and a matching cell becomes a GroupCell holding its column, direction, trailing
 * text, source row and row key. The file also checks whether a column is grouped and normalizes
 * data rows to lowercase keys with string values.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.render.model.GroupCell;

/**
 * 报表工具类
 */
public class ReportUtil {

	/**
	 * 解析分组配置
	 *
	 * @param rows
	 * @return
	 */
	public static List<GroupCell> parseGroupDefinitions(JSONObject rows) {
		List<GroupCell> groups = new LinkedList<>();
		for (Map.Entry<String, Object> rowEntry : rows.entrySet()) {
			Object rowValue = rowEntry.getValue();
			Object rowKey = rowEntry.getKey();
			// Entries whose value is not a JSON object are skipped.
			if (rowValue instanceof JSONObject) {
				List<GroupCell> list = parseGroupCells((JSONObject) rowValue, rowKey);
				if (ObjectUtil.isNotEmpty(list)) {
					groups.addAll(list);
				}
			}
		}
		return groups;
	}

	/**
	 * 解析固定行中的分组信息
	 *
	 * @param row
	 * @param rowKey
	 * @return
	 */
	public static List<GroupCell> parseGroupCells(JSONObject row, Object rowKey) {
		List<GroupCell> list = new LinkedList<GroupCell>();
		JSONObject cells = row.getJSONObject("cells");
		// A row without a "cells" object yields an empty list. Each cell value must be a JSON
		// object, because it is cast directly.
		if (cells instanceof JSONObject) {
			for (Map.Entry<String, Object> entry : cells.entrySet()) {
				//{"row":25,"cell":0,"text":"${group(region)}"}
				String text = ((JSONObject) entry.getValue()).getString("text");
				//解析text文本中的配置，返回内部函数的参数
				if (ObjectUtil.isNotEmpty(text)) {
					String funcName = RegexMatches.matchExpression(text, 2);
					if (ObjectUtil.isNotEmpty(funcName)) {
						// "groupRight(" does not contain "group(", so the two tests are distinct.
						// If both appear, the cell is treated as up.
						Boolean isGroupRight = funcName.indexOf("groupRight(") != -1;
						Boolean isGroupUp = funcName.indexOf("group(") != -1;
						if (isGroupRight || isGroupUp) {
							GroupCell groupCell = new GroupCell();
							//分组字段列
							String column = RegexMatches.matchArgument(funcName, 2).replace(")", "");
							//获取后缀的text
							String suffixText = text.substring(text.lastIndexOf("}") + 1);
							groupCell.setColumn(column);
							groupCell.setSuffixText(suffixText);
							if (isGroupUp) {
								groupCell.setDirection("up");
							} else {
								groupCell.setDirection("right");
							}
							groupCell.setRow(row);
							groupCell.setRowKey(rowKey.toString());
							list.add(groupCell);
						}
					}
				}
			}
		}
		return list;
	}

	/**
	 * 检查字段是否包含某单元格
	 * @param column
	 * @param groupList
	 * @return
	 */
	public static Boolean containsColumn(String column, List<GroupCell> groupList) {
		for (GroupCell group : groupList) {
			// Exact, case-sensitive match that returns on the first group with that column.
			if (group.getColumn().equals(column)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 数据rows的key全部转化为小写,值转为字符串
	 *
	 * @param rows
	 * @return
	 */
	public static List<Map<String,Object>> toLowerCaseRows(List<Map<String,Object>> rows){
		List<Map<String,Object>> list = new ArrayList<>();
		if (ObjectUtil.isNotEmpty(rows)) {
			for (Map<String, Object> row : rows) {
				JSONObject obj = new JSONObject();
				// Null or empty values become "". Keys that differ only in case collapse into one
				// entry, keeping whichever was put last.
				row.forEach((k, v) -> {
					if(ObjectUtil.isNotEmpty(v)){
						obj.put(k.toLowerCase(), v.toString());
					}else{
						obj.put(k.toLowerCase(), "");
					}
				});
				list.add(obj);
			}
		}
		return list;
	}

	public static void main(String[] args) {
	}

}

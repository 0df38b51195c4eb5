/*
 * Holds the table name, column names and starting condition that describe how to read a
 * tree-shaped table. An instance comes either from the fixed category preset or from a JSON
 * tree-table configuration.
 */
package org.jeecg.modules.online.desform.mongo.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 树结构信息
 */
@Data
@NoArgsConstructor
public class TreeModel {

	/**
	 * 表名
	 */
	private String table;

	/**
	 * 显示文本的字段
	 */
	private String label;

	/**
	 * 数据存储字段
	 */
	private String store;

	/**
	 * ID字段
	 */
	private String idField;

	/**
	 * PID字段
	 */
	private String pidField;

	/**
	 * 是否有子节点
	 */
	private String hasChildField;

	/**
	 * 转换后的是否叶子
	 */
	private Integer converIsLeafVal;

	/**
	 * 查询条件
	 */
	private String conditionField;

	/**
	 * 条件值主要根据这个来判断 按照id
	 */
	private String pidValue;

	/**
	 * Preset for sys_category. It matches rows by the code column against codeValue, whereas the
	 * JSON constructor matches by id against rootPid.
	 */
	public static TreeModel getCategoryTree(String codeValue) {
		TreeModel tm = new TreeModel();
		tm.setTable("sys_category");
		tm.setLabel("name");
		tm.setStore("id");
		tm.setIdField("id");
		tm.setPidField("pid");
		tm.setHasChildField("has_child");
		tm.setConverIsLeafVal(1);
		tm.setConditionField("code");
		tm.setPidValue(codeValue);
		return tm;
	}
	
	/**
	 * 树表配置
	 */
	public TreeModel(JSONObject tb) {
		this.table = tb.getString("name");
		this.store = tb.getString("code");
		this.label = tb.getString("text");
		this.idField = "id";
		this.pidField = tb.getString("pidField");
		this.hasChildField = tb.getString("leaf");
		// The value is 0 only when the config holds an explicit false. A missing or null
		// converIsLeafVal gives 1, because Boolean.FALSE.equals(null) is false.
		this.converIsLeafVal = Boolean.FALSE.equals(tb.getBoolean("converIsLeafVal")) ? 0 : 1;
		this.conditionField = "id";
		this.pidValue = tb.getString("rootPid");
	}
}

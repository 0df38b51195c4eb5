/*
 * Describes how one form field's values are looked up and grouped: its widget type, the source of
 * its dictionary labels (a table with code and text columns, a dictionary code, or fixed options),
 * an optional tree source and its grouping keys. The JSONObject constructor reads a widget's type,
 * model name and options, fills the dictionary fields by widget type, then builds a TreeModel for
 * tree selects. isList reports which widget types draw their values from a list, and getOrderType
 * works out a group's sort direction from widget data, falling back to desc.
 */
package org.jeecg.modules.online.desform.mongo.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;

/**
 * @Description: 字段数据
 */
@Data
public class FieldOption {

	/**
	 * 字段名称
	 */
	private String field;

	/**
	 * 字段类型
	 */
	private String type;

	/**
	 * 相关表名称
	 */
	private String dictTable;

	/**
	 * 相关字段
	 */
	private String dictCode;

	/**
	 * 相关数据
	 */
	private String dictText;

	/**
	 * 查询范围
	 */
	private String queryScope;

	/**
	 * 树型表
	 */
	private TreeModel treeModel;

	/**
	 * 分组-模式key
	 */
	private String groupModeKey;

	/**
	 * 分组-数据范围key
	 */
	private String groupDataConditionKey;

	/**
	 * 分组-排序值
	 */
	private String groupOrderKey;

	/**
	 * 列表选项固定值
	 */
	private String staticOptions;

	/**
	 * 是否多选
	 */
	private Boolean multi;

	public FieldOption() {
	}

	public FieldOption(String field, Boolean multi) {
		this.multi = multi;
		this.field = field;
	}

	public FieldOption(String field, String type) {
		this.type = type;
		this.field = field;
	}

	/**
	 * Preset for a user-picker field that maps stored usernames to real names through the sys_user
	 * table.
	 */
	public static FieldOption getSystemPersonField(String field) {
		FieldOption fieldOption = new FieldOption(field, WidgetTypes.SELECT_USER.getType());
		fieldOption.setDictTable("sys_user");
		fieldOption.setDictCode("username");
		fieldOption.setDictText("realname");
		return fieldOption;
	}

	/**
	 * Precondition: the widget carries an options object, because both the type branches and
	 * initTreeModel read from it directly.
	 */
	public FieldOption(JSONObject widget) {
		this.type = widget.getString("type");
		this.field = widget.getString("model");

		JSONObject options = widget.getJSONObject("options");
		if(WidgetTypes.LINK_RECORD.getType().equals(type)){
			this.dictTable = options.getString("sourceCode");
			this.dictCode = "id";
			this.dictText = options.getString("titleField");
		} else if(WidgetTypes.SWITCH.getType().equals(type)){
			// A switch has no dictionary, so its two values become a JSON array; for example,
			// activeValue "1" and inactiveValue "0" give ["1","0"].
			String activeValue = options.getString("activeValue");
			String inactiveValue = options.getString("inactiveValue");
			JSONArray staticOptionsJson = new JSONArray();
			staticOptionsJson.add(activeValue);
			staticOptionsJson.add(inactiveValue);
			this.staticOptions = staticOptionsJson.toJSONString();
		} else if(WidgetTypes.SELECT_USER.getType().equals(type)){
			this.dictTable = "SYS_USER";
			// For a user picker, the stored column comes from the widget's customReturnField
			// option, while the table and text names are fixed upper-case values.
			this.dictCode = options.getString("customReturnField");
			this.dictText = "REALNAME";
		} else if(WidgetTypes.RADIO.getType().equals(type) || WidgetTypes.SELECT.getType().equals(type)){
			this.dictCode = options.getString("dictCode");
			this.staticOptions = options.getString("options");
		} else if (WidgetTypes.TABLE_DICT.getType().equals(type)) {
			this.dictTable = options.getString("dictTable");
			this.dictCode = options.getString("dictCode");
			this.dictText = options.getString("dictText");
			this.queryScope = options.getString("queryScope");
		}
		// Runs for every widget type but only does anything for tree selects.
		initTreeModel(options);
	}

	private void initTreeModel(JSONObject options) {
		if (WidgetTypes.SELECT_TREE.getType().equals(getType())) {
			JSONObject conf = options.getJSONObject("conf");
			String code = conf.getJSONObject("category").getString("code");
			// A non-empty category code selects a category tree; otherwise the tree is built from
			// the conf.table object.
			if (code == null || "".equals(code)) {
				JSONObject table = conf.getJSONObject("table");
				setTreeModel(new TreeModel(table));
			} else {
				setTreeModel(TreeModel.getCategoryTree(code));
			}
		}
	}

	/**
	 * Switch and user-picker fields are not counted as lists, even though they also fill
	 * dictionary settings.
	 */
	public boolean isList(){
		return WidgetTypes.SELECT.getType().equals(type)
				|| WidgetTypes.RADIO.getType().equals(type)
				|| WidgetTypes.TABLE_DICT.getType().equals(type)
				|| WidgetTypes.LINK_RECORD.getType().equals(type);
	}

	/**
	 * With no groupOrderKey set the result is desc; otherwise it is the value under that key in
	 * widgetData, and an empty value also falls back to desc. For example, key "sort" with
	 * {"sort":"asc"} gives asc, and with {} gives desc.
	 */
	public String getOrderType(JSONObject widgetData){
		String orderType;
		if(oConvertUtils.isEmpty(this.groupOrderKey)){
			orderType = "desc";
		} else {
			orderType = widgetData.getString(this.groupOrderKey);
		}
		if(oConvertUtils.isEmpty(orderType)){
			orderType = "desc";
		}
		return orderType;
	}
}

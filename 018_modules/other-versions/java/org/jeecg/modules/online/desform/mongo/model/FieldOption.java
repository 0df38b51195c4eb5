/*
 * Holds the settings that describe how one form field's value is looked up or shown: widget type,
 * dictionary table/code/text, static options, tree model and grouping keys. The JSON constructor
 * reads a widget definition's "type", "model" and "options", and fills only the dictionary fields
 * that match that widget type. It then builds a tree model for tree-select widgets. Static
 * factories give fixed settings for system user and bpm status fields. getOrderType later reads a
 * sort direction from caller JSON through groupOrderKey.
 */
package org.jeecg.modules.online.desform.mongo.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;

@Data
public class FieldOption {

    private String field;

    //控件类型
    private String type;
    //字典表
    private String dictTable;
    //字典code
    private String dictCode;
    //字典text
    private String dictText;
    //查询范围
    private String queryScope;
    //样式
    private String style;
    //树模型
    private TreeModel treeModel;

    //汇总方式
    private String groupModeKey;
    //数据条件
    private String groupDataConditionKey;
    //排序方式
    private String groupOrderKey;

    //静态字典选项
    private String staticOptions;
    /**
     * Primitive, so it is false unless set; multi stays null unless the (String, Boolean)
     * constructor or its setter is used.
     */
    private boolean staticShowLabel;

    private Boolean multi;

    public FieldOption() {

    }

    public FieldOption(String field, Boolean multi) {
        this.multi = multi;
        this.field = field;
    }

    public FieldOption(String field,String type) {
        this.type = type;
        this.field = field;
    }

    public static FieldOption getSystemPersonField(String field) {
        FieldOption fieldOption = new FieldOption(field, WidgetTypes.SELECT_USER.getType());
        fieldOption.setDictTable("sys_user");
        fieldOption.setDictCode("username");
        fieldOption.setDictText("realname");
        return fieldOption;
    }

    public static FieldOption getSystemBpmStatusField(String field) {
        FieldOption fieldOption = new FieldOption(field, WidgetTypes.SELECT.getType());
        fieldOption.setDictCode("bpm_status");
        return fieldOption;
    }

    /**
     * For any type handled below, and for tree selects, "options" must be present, or
     * dereferencing it throws a NullPointerException; other types tolerate a missing "options".
     */
    public FieldOption(JSONObject json) {
        type = json.getString("type");
        field = json.getString("model");
        JSONObject options = json.getJSONObject("options");
        if (WidgetTypes.LINK_RECORD.getType().equals(type)) {
            //关联记录
            dictTable = options.getString("sourceCode");
            //id固定
            dictCode = "id";
            dictText = options.getString("titleField");
        } else if (WidgetTypes.SWITCH.getType().equals(type)) {
            //switch
            String activeValue = options.getString("activeValue");
            String inactiveValue = options.getString("inactiveValue");
            JSONArray array = new JSONArray();
            array.add(activeValue);
            array.add(inactiveValue);
            // Active value comes first in the array, so active "Y" and inactive "N" give
            // ["Y","N"].
            staticOptions = array.toJSONString();
        } else if (WidgetTypes.SELECT_USER.getType().equals(type)) {
            //用户选择
            dictTable = "SYS_USER";
            dictCode = options.getString("customReturnField");
            dictText = "REALNAME";
        } else if (WidgetTypes.SELECT_DEPART.getType().equals(type) || WidgetTypes.SELECT_DEPART_POST.getType().equals(type) || WidgetTypes.ORG_ROLE.getType().equals(type)) {
            //部门选择 || 部门岗位选择 || 组织角色
            dictCode = options.getString("customReturnField");
        } else if (WidgetTypes.RADIO.getType().equals(type) || WidgetTypes.CHECKBOX.getType().equals(type) || WidgetTypes.SELECT.getType().equals(type)) {
            //单选 || 多选 || 下拉
            String remote = options.getString("remote");
            // dictCode is taken only for remote "dict", but the static "options" list is still
            // copied either way.
            if ("dict".equals(remote)) {
                dictCode = options.getString("dictCode");
            }
            staticOptions = options.getString("options");
            // getBooleanValue yields false when "showLabel" is absent.
            staticShowLabel = options.getBooleanValue("showLabel");
        } else if (WidgetTypes.TABLE_DICT.getType().equals(type)) {
            //表字典
            dictTable = options.getString("dictTable");
            dictCode = options.getString("dictCode");
            dictText = options.getString("dictText");
            queryScope = options.getString("queryScope");
            style = options.getString("style");
        }
        initTreeModel(options);
    }

    private void initTreeModel(JSONObject options) {
        if (WidgetTypes.SELECT_TREE.getType().equals(getType())) {
            JSONObject conf = options.getJSONObject("conf");
            JSONObject category = conf.getJSONObject("category");
            //dataFrom = category 自定义分类 //dataFrom = table 表 // 不传应该兼容原始类型
            String dataFrom = options.getString("dataFrom");
            String code = category.getString("code");
            // An explicit "category" wins. With no dataFrom, a non-empty category code such as
            // "A01" still selects the category tree. Any other dataFrom, such as "table", uses
            // conf.table even if a code exists. conf and conf.category must both exist here.
            boolean categoryTree = "category".equals(dataFrom) || (oConvertUtils.isEmpty(dataFrom) && oConvertUtils.isNotEmpty(code));
            if (categoryTree) {
                TreeModel treeModel = TreeModel.getCategoryTree(code);
                setTreeModel(treeModel);
            } else {
                JSONObject table = conf.getJSONObject("table");
                TreeModel treeModel = new TreeModel(table);
                setTreeModel(treeModel);
            }
        }
    }

    /**
     * Checkbox and link-free selects such as department are excluded, so only these four
     * single-value list widgets count.
     */
    public boolean isList() {
        return WidgetTypes.SELECT.getType().equals(type) || WidgetTypes.RADIO.getType().equals(type) || WidgetTypes.TABLE_DICT.getType().equals(type) || WidgetTypes.LINK_RECORD.getType().equals(type);
    }

    /**
     * With groupOrderKey "dir" and json {"dir":"asc"} this returns "asc". A null or empty key, or
     * a missing or empty value, yields "desc".
     */
    public String getOrderType(JSONObject json) {
        String orderType = null;
        if (oConvertUtils.isEmpty(getGroupOrderKey())) {
            orderType = "desc";
        } else {
            orderType = json.getString(getGroupOrderKey());
        }
        if (oConvertUtils.isEmpty(orderType)) {
            orderType = "desc";
        }
        return orderType;
    }
}

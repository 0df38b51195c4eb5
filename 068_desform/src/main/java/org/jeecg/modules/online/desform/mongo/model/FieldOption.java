/*
 * Holds a form field's name, widget type and option source (dictionary, static options or tree).
 * It is built either by the factory methods for system columns or from a widget's JSON config,
 * whose constructor copies only the option keys the widget type uses. isList and getOrderType then
 * read the stored type and group order key.
 */
package org.jeecg.modules.online.desform.mongo.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import lombok.Data;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;

/**
 * 可接收前端配置信息
 */
@Data
public class FieldOption {

    private String field;

    private String type;

    /**
     * Dictionary lookup triple: the table, the column holding stored values and the column holding
     * display text; which of them are set depends on the widget type.
     */
    private String dictTable;
    private String dictCode;
    private String dictText;
    private String queryScope;

    private TreeModel treeModel;

    /**
     * 分组模式
     */
    private String groupModeKey;

    /**
     * 分组模式下的数据条件
     */
    private String groupDataConditionKey;

    private String groupOrderKey;

    /**
     * For switches this is a JSON array of the active value then the inactive value; for radios
     * and selects it is the raw options string.
     */
    private String staticOptions;
    private boolean staticShowLabel;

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
     * Builds a user-select field that resolves usernames to real names through the sys_user table.
     */
    public static FieldOption getSystemPersonField(String field) {
        FieldOption fieldOption = new FieldOption(field, WidgetTypes.SELECT_USER.getType());
        fieldOption.setDictTable("sys_user");
        fieldOption.setDictCode("username");
        fieldOption.setDictText("realname");
        return fieldOption;
    }

    /**
     * 创建流程状态列的FieldOption
     *
     * @param field 字段名
     * @return FieldOption
     */
    public static FieldOption getSystemBpmStatusField(String field) {
        FieldOption fieldOption = new FieldOption(field, WidgetTypes.SELECT.getType());
        fieldOption.setDictCode("bpm_status");
        return fieldOption;
    }

    public FieldOption(JSONObject json) {
        this.type = json.getString("type");
        this.field = json.getString("model");

        JSONObject options = json.getJSONObject("options");
        // Linked records are looked up by id in the source form, showing its title field.
        if(WidgetTypes.LINK_RECORD.getType().equals(type)) {
            this.dictTable = options.getString("sourceCode");
            this.dictCode = "id";
            this.dictText = options.getString("titleField");
        } else if (WidgetTypes.SWITCH.getType().equals(type)) {
            String activeValue = options.getString("activeValue");
            String inactiveValue = options.getString("inactiveValue");
            // Example: activeValue "Y" and inactiveValue "N" give ["Y","N"].
            JSONArray array = new JSONArray();
            array.add(activeValue);
            array.add(inactiveValue);
            this.staticOptions = array.toJSONString();
        } else if (WidgetTypes.SELECT_USER.getType().equals(type)) {
            this.dictTable = "SYS_USER";
            this.dictCode = options.getString("customReturnField");
            this.dictText = "REALNAME";
        } else if (WidgetTypes.RADIO.getType().equals(type) || WidgetTypes.SELECT.getType().equals(type)) {
            String remote = options.getString("remote");
            // The dictionary code is kept only for remote dictionaries, while static options and
            // showLabel are always copied; a missing showLabel reads as false.
            if ("dict".equals(remote)) {
                this.dictCode = options.getString("dictCode");
            }
            this.staticOptions = options.getString("options");
            this.staticShowLabel = options.getBooleanValue("showLabel");
        } else if (WidgetTypes.TABLE_DICT.getType().equals(type)){
            this.dictTable = options.getString("dictTable");
            this.dictCode = options.getString("dictCode");
            this.dictText = options.getString("dictText");
            this.queryScope = options.getString("queryScope");
        }

        // Runs for every type after the branches above, but only acts on tree selects.
        initTreeModel(options);
    }

    private void initTreeModel(JSONObject options) {
        if(WidgetTypes.SELECT_TREE.getType().equals(getType())) {
            JSONObject conf = options.getJSONObject("conf");
            JSONObject category = conf.getJSONObject("category");
            String code = category.getString("code");
            // A non-empty category code uses the category tree; otherwise the tree is built from
            // the table config.
            if(code == null || "".equals(code)) {
                JSONObject table = conf.getJSONObject("table");
                TreeModel treeModel = new TreeModel(table);
                setTreeModel(treeModel);
            } else {
                TreeModel treeModel = TreeModel.getCategoryTree(code);
                setTreeModel(treeModel);
            }
        }
    }

    public boolean isList() {
        return WidgetTypes.SELECT.getType().equals(this.type)
            || WidgetTypes.RADIO.getType().equals(this.type)
            || WidgetTypes.TABLE_DICT.getType().equals(this.type)
            || WidgetTypes.LINK_RECORD.getType().equals(this.type);
    }

    /**
     * Reads the sort direction from json under the key named by groupOrderKey, e.g. groupOrderKey
     * "dir" with {"dir":"asc"} gives "asc"; a blank key or a missing or blank value gives "desc".
     */
    public String getOrderType(JSONObject json) {
        String orderType = null;
        if(oConvertUtils.isEmpty(getGroupOrderKey())) {
            orderType = "desc";
        } else {
            orderType = json.getString(getGroupOrderKey());
        }
        if(oConvertUtils.isEmpty(orderType)) {
            orderType = "desc";
        }
        return orderType;
    }


    /** how the field's options are chosen ("popup": in a dialog) */
    private String style;
}

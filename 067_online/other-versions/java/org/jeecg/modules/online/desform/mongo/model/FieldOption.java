/*
 * Describes how one form field's values are resolved for display or grouping: through a dictionary
 * (table, code column, text column), a static option list, or a tree model. Instances are built
 * from a widget JSON definition, whose type decides which options are read, or from two factory
 * methods for built-in user and workflow-status fields. getOrderType then reads a sort direction
 * from a query JSON using the stored group order key.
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
    private String type;
    private String dictTable;
    private String dictCode;
    private String dictText;
    private String queryScope;
    private TreeModel treeModel;
    private String groupModeKey;
    private String groupDataConditionKey;
    private String groupOrderKey;
    private String staticOptions;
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

    public static FieldOption getSystemPersonField(String field) {
        // A built-in user field is a user-select widget whose dictionary is the sys_user table,
        // with username as the code column and realname as the text column.
        FieldOption fieldOption =  new FieldOption(field, WidgetTypes.SELECT_USER.getType());
        fieldOption.setDictTable("sys_user");
        fieldOption.setDictCode("username");
        fieldOption.setDictText("realname");
        return fieldOption;
    }
    public static FieldOption getSystemBpmStatusField(String field) {
        FieldOption fieldOption =  new FieldOption(field, WidgetTypes.SELECT.getType());
        fieldOption.setDictCode("bpm_status");
        return fieldOption;
    }

    /**
     * Reads "type" and "model" from the widget JSON, then only the option entries that belong to
     * that type. Types not listed keep just field and type. For the listed types the "options"
     * object must be present, since getString is called on it directly.
     */
    public FieldOption(JSONObject json) {
        type = json.getString("type");
        field = json.getString("model");
        JSONObject options = json.getJSONObject("options");
        if (WidgetTypes.LINK_RECORD.getType().equals(type)) {
            this.dictTable = options.getString("sourceCode");
            this.dictCode = "id";
            this.dictText = options.getString("titleField");
        } else if (WidgetTypes.SWITCH.getType().equals(type)) {
            String activeValue = options.getString("activeValue");
            String inactiveValue = options.getString("inactiveValue");
            JSONArray array = new JSONArray();
            array.add(activeValue);
            array.add(inactiveValue);
            // For example, activeValue "Y" and inactiveValue "N" give staticOptions ["Y","N"],
            // with the active value first.
            this.staticOptions = array.toJSONString();
        } else if (WidgetTypes.SELECT_USER.getType().equals(type)) {
            this.dictTable = "SYS_USER";
            this.dictCode = options.getString("customReturnField");
            this.dictText = "REALNAME";
        } else if (WidgetTypes.RADIO.getType().equals(type) || WidgetTypes.SELECT.getType().equals(type)) {
            String remote = options.getString("remote");
            // The dictionary code is set only when remote is "dict", but the static options string
            // is stored in either case.
            if ("dict".equals(remote)) {
                this.dictCode = options.getString("dictCode");
            }
            this.staticOptions = options.getString("options");
        } else if (WidgetTypes.TABLE_DICT.getType().equals(type)) {
            this.dictTable = options.getString("dictTable");
            this.dictCode = options.getString("dictCode");
            this.dictText = options.getString("dictText");
            this.queryScope = options.getString("queryScope");
        }
        initTreeModel(options);
    }

    /**
     * Applies only to tree-select widgets and expects conf and conf.category to exist. A null or
     * empty category code means the tree is built from the table config; otherwise it is the
     * category tree for that code.
     */
    private void initTreeModel(JSONObject options) {
        if (WidgetTypes.SELECT_TREE.getType().equals(getType())) {
            JSONObject conf = options.getJSONObject("conf");
            JSONObject category = conf.getJSONObject("category");
            String code = category.getString("code");
            if (code == null || "".equals(code)) {
                JSONObject table = conf.getJSONObject("table");
                TreeModel treeModel = new TreeModel(table);
                setTreeModel(treeModel);
            } else {
                TreeModel treeModel = TreeModel.getCategoryTree(code);
                setTreeModel(treeModel);
            }
        }
    }

    /**
     * True only for select, radio, table-dict and link-record widgets. Switch, user-select and
     * tree-select fields are excluded even though they may carry options.
     */
    public boolean isList() {
        return WidgetTypes.SELECT.getType().equals(type) ||
                WidgetTypes.RADIO.getType().equals(type) ||
                WidgetTypes.TABLE_DICT.getType().equals(type) ||
                WidgetTypes.LINK_RECORD.getType().equals(type);
    }

    /**
     * Falls back to "desc" when no group order key is set or the JSON has no value for it. For
     * example, key "sort" with {"sort":"asc"} gives "asc", while {} gives "desc".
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

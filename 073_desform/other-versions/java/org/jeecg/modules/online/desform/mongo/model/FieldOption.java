/*
 * Describes how one form field maps to lookup data: dictionary table, code and text columns,
 * static options, a tree source or a multi-select flag. The JSONObject constructor fills these
 * from a widget's type and options, taking at most one branch per type and then building a tree
 * model for tree selects. The static factories produce fixed settings for the person and
 * workflow-status columns. Lombok @Data supplies the accessors, and isList and getOrderType read
 * the filled state.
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
    /**
     * This holds the name of the formConf property that carries the sort direction, and
     * getOrderType reads it.
     */
    private String groupOrderKey;
    /**
     * JSON text holding either a two-element array for switches or the raw options string for
     * radio and select.
     */
    private String staticOptions;
    private boolean staticShowLabel;

    //-------- 专门给关联表单多选设置的
    private Boolean multi;

    public FieldOption(){

    }

    public FieldOption(String field,Boolean multi){
        this.multi = multi;
        this.field  = field;
    }

    public FieldOption(String field,String type){
        this.type = type;
        this.field  = field;
    }

    /**
     * Person column whose values are usernames in sys_user, with realname as the display text.
     */
    public static FieldOption getSystemPersonField(String field){
        FieldOption fieldOption = new FieldOption(field,WidgetTypes.SELECT_USER.getType());
        fieldOption.setDictTable("sys_user");
        fieldOption.setDictCode("username");
        fieldOption.setDictText("realname");
        return fieldOption;
    }

    /**
     * Workflow-status column resolved through the bpm_status dictionary, with no table.
     */
    public static FieldOption getSystemBpmStatusField(String field){
        FieldOption fieldOption = new FieldOption(field,WidgetTypes.SELECT.getType());
        fieldOption.setDictCode("bpm_status");
        return fieldOption;
    }

    /**
     * Reads type and model, then options. A link record resolves by id against the sourceCode
     * table and shows titleField. A user select uses the upper-case SYS_USER and REALNAME names,
     * unlike getSystemPersonField. Radio and select always copy their static options, and set
     * dictCode only when remote is "dict".
     */
    public FieldOption(JSONObject object){
        this.type = object.getString("type");
        this.field = object.getString("model");
        JSONObject options = object.getJSONObject("options");
        if(WidgetTypes.LINK_RECORD.getType().equals(this.type)){
            //关联表单
            this.dictTable = options.getString("sourceCode");
            this.dictCode="id";
            this.dictText = options.getString("titleField");
        }else if(WidgetTypes.SWITCH.getType().equals(this.type)){
            // For example, activeValue "Y" and inactiveValue "N" give staticOptions ["Y","N"],
            // with the active value first.
            String activeValue = options.getString("activeValue");
            String inactiveValue = options.getString("inactiveValue");
            JSONArray staticOptionArray = new JSONArray();
            staticOptionArray.add(activeValue);
            staticOptionArray.add(inactiveValue);
            this.staticOptions = staticOptionArray.toJSONString();
        }else if(WidgetTypes.SELECT_USER.getType().equals(this.type)){
            //选择用户
            this.dictTable = "SYS_USER";
            this.dictCode= options.getString("customReturnField");
            this.dictText = "REALNAME";
        }else if(WidgetTypes.RADIO.getType().equals(this.type) || WidgetTypes.SELECT.getType().equals(this.type)){
            //判断有没有静态数据
            String remote = options.getString("remote");
            if("dict".equals(remote)){
                this.dictCode = options.getString("dictCode");
            }
            this.staticOptions =options.getString("options");
            this.staticShowLabel = options.getBooleanValue("showLabel");
        }else if(WidgetTypes.TABLE_DICT.getType().equals(this.type)){
            this.dictTable = options.getString("dictTable");
            this.dictCode = options.getString("dictCode");
            this.dictText = options.getString("dictText");
            this.queryScope=options.getString("queryScope");
        }
        // This runs after the type branch for every type, but it only acts on tree selects.
        initTreeModel(options);
    }

    /**
     * A non-empty category code builds the tree through TreeModel.getCategoryTree. A null or empty
     * code builds it from the "table" object inside conf.
     */
    private void initTreeModel(JSONObject options){
        //树选择控件
        if(WidgetTypes.SELECT_TREE.getType().equals(this.getType())){
            JSONObject sourceConf = options.getJSONObject("conf");
            String categoryCode = sourceConf.getJSONObject("category").getString("code");
            if(categoryCode==null || "".equals(categoryCode)){
                //普通字典表树控件
                JSONObject dictSource = sourceConf.getJSONObject("table");
                this.setTreeModel(new TreeModel(dictSource));
            }else{
                this.setTreeModel(TreeModel.getCategoryTree(categoryCode));
            }
        }
    }

    /**
     * Returns true only for select, radio, table-dictionary and link-record types; switches, user
     * selects and trees return false.
     */
    public boolean isList(){
        return WidgetTypes.SELECT.getType().equals(this.type)
                ||
                WidgetTypes.RADIO.getType().equals(this.type)
                ||
                WidgetTypes.TABLE_DICT.getType().equals(this.type)
                ||
                WidgetTypes.LINK_RECORD.getType().equals(this.type);
    }

    /**
     * Falls back to "desc" when groupOrderKey is empty or formConf has no value for it. For
     * example, groupOrderKey "dir" with formConf {"dir":"asc"} gives "asc", and with {} gives
     * "desc". formConf is read only when groupOrderKey is set.
     */
    public String getOrderType(JSONObject formConf){
        String orderBy = null;
        if(oConvertUtils.isEmpty(this.groupOrderKey)){
            orderBy = "desc";
        }else{
            orderBy = formConf.getString(this.groupOrderKey);
        }
        if(oConvertUtils.isEmpty(orderBy)){
            orderBy = "desc";
        }
        return orderBy;
    }


}

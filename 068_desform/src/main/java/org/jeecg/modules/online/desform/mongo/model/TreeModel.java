/*
 * Describes how to read a tree from a table: the table name, the columns for the label, the stored
 * value, the id and the parent id, plus a condition column and its value. getCategoryTree fills in
 * fixed column names for sys_category and uses the given code as the condition value. The JSON
 * constructor reads the keys name, code, text, pidField and rootPid.
 */
package org.jeecg.modules.online.desform.mongo.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 自定义dataTree参数实体
 *
 */
@Data
public class TreeModel {
    /**
     * 表名
     */
    private String table;
    /**
     * 展示树 标题
     */
    private String label;
    /**
     * code值存储字段
     */
    private String store;
    /**
     * id 字段
     */
    private String idField;
    /**
     * 父id字段
     */
    private String pidField;
    /**
     * 附加查询条件
     */
    private String conditionField;
    /**
     * 附加查询值
     */
    private String pidValue;

    /**
     * 字典树结构
     *
     * @param codeValue 分类值
     */
    public static TreeModel getCategoryTree(String codeValue){
        TreeModel tm = new TreeModel();
        tm.setTable("sys_category");
        tm.setLabel("name");
        tm.setStore("id");
        tm.setIdField("id");
        tm.setPidField("pid");
        tm.setConditionField("code");
        tm.setPidValue(codeValue);
        return tm;
    }

    /**
     * 构造函数
     *
     * @param json
     */
    public TreeModel(JSONObject json){
        this.table = json.getString("name");
        this.store = json.getString("code");
        this.label = json.getString("text");
        this.idField = "id";
        this.pidField = json.getString("pidField");
        // Here both the id and condition columns are fixed to id, unlike the code column used for
        // categories.
        this.conditionField = "id";
        this.pidValue = json.getString("rootPid");
    }
    public TreeModel(){
    }

}

/*
 * Describes a tree's data source: its table, label and stored-value columns, id and parent-id
 * columns, and a condition field with its value. It is built by either the category factory or a
 * JSON table description.
 */
package org.jeecg.modules.online.desform.mongo.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class TreeModel {

    public TreeModel() {
    }

    private String table;
    private String label;
    private String store;
    private String idField;
    private String pidField;
    private String conditionField;
    private String pidValue;

    public static TreeModel getCategoryTree(String codeValue) {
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
     * idField and conditionField are always fixed to id here. Missing JSON keys leave the other
     * fields null.
     */
    public TreeModel(JSONObject table) {
        this.table = table.getString("name");
        this.store = table.getString("code");
        this.label = table.getString("text");
        this.idField = "id";
        this.pidField = table.getString("pidField");
        this.conditionField = "id";
        this.pidValue = table.getString("rootPid");
    }
}

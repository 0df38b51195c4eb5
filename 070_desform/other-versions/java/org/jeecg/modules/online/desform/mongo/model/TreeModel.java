/*
 * Describes a tree lookup over a table: the label and stored-value columns, the id and parent-id
 * columns, and the column and value that roots are matched by.
 */
package org.jeecg.modules.online.desform.mongo.model;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

@Data
public class TreeModel {

    private String table;

    private String label;

    private String store;

    private String idField;

    private String pidField;

    private String conditionField;

    private String pidValue;

    /**
     * Preset for sys_category that matches roots by their code column against pcode.
     */
    public static TreeModel getCategoryTree(String pcode) {
        TreeModel treeModel = new TreeModel();
        treeModel.setTable("sys_category");
        treeModel.setLabel("name");
        treeModel.setStore("id");
        treeModel.setIdField("id");
        treeModel.setPidField("pid");
        treeModel.setConditionField("code");
        treeModel.setPidValue(pcode);
        return treeModel;
    }

    /**
     * Reads table, store, label, pidField and rootPid from the config keys, while idField and
     * conditionField are both fixed to id.
     */
    public TreeModel(JSONObject config) {
        this.table = config.getString("name");
        this.store = config.getString("code");
        this.label = config.getString("text");
        this.idField = "id";
        this.pidField = config.getString("pidField");
        this.conditionField = "id";
        this.pidValue = config.getString("rootPid");
    }

    public TreeModel() {

    }
}

/*
 * Holds the state shared while one report is rendered: the report, merge and layout JSON, rows per
 * dataset, and group columns. Callers fill these through the add methods and setters. The group
 * getters then filter groupColumnList by direction, and the custom-group lookup also writes
 * textOrders into each match.
 */
package org.jeecg.modules.jmreport.desreport.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;

/**
 * 记录整个渲染上下文信息
 *
 */
@Data
@Slf4j
public class RenderInfo {

    /**
     * 主类
     */
    private JimuReport report;
    /**
     * 策略
     */
    private String strategyName;

    /**
     * 合并单元格对象
     */
    public JSONArray merges;

    private Integer len = 25;
    /**
     * 块循环集合
     */
    public JSONArray loopBlockList;

    /**
     * 区域
     */
    public JSONArray zonedEditionList;

    /**
     * 组右策略
     */
    public List<GroupColumn> groupRightColumns = new LinkedList<>();

    /**
     * 组上的策略
     */
    public List<String> groupUpList = new ArrayList<>();

    /**
     * 每一行的数据集
     */
    public Map<String, JSONObject> eachRowObj = new LinkedHashMap<>(5);

    /**
     * 分组列集合
     */
    public List<GroupColumn> groupColumnList = new LinkedList<>();

    public JSONObject cols;

    /**
     * The true flag makes fastjson keep keys in insertion order, so columns stay in the order
     * addCols added them.
     */
    public JSONObject newCols = new JSONObject(true);

    public RenderInfo(JimuReport report) {
        this.report = report;
    }

    /**
     * merges starts null, so it must be assigned before this appends to that same array.
     */
    public void addMerges(JSONArray merges) {
        this.merges.addAll(merges);
    }

    /**
     * 添加数据集
     * @param key   数据集名称
     */
    public void addEachRow(String key, JSONObject row) {
        // Insertion order is kept; a repeated key replaces the earlier row but keeps its original
        // position.
        eachRowObj.put(key, row);
    }

    public void addCols(String key, JSONObject col) {
        newCols.put(key, col);
    }

    /**
     * 获取向右组策略
     */
    public List<GroupColumn> getGroupRightColumn() {
        // Builds a fresh list from groupColumnList on each call, not from groupRightColumns.
        // Matching is exact and case-sensitive, and a null direction never matches.
        List groupRight = new LinkedList<>();
        for (GroupColumn groupColumn : groupColumnList) {
            String direction = groupColumn.getDirection();
            if ("right".equals(direction)) {
                groupRight.add(groupColumn);
            }
        }
        return groupRight;
    }

    /**
     * 获取向上组策略
     */
    public List<GroupColumn> getGroupUpColumn() {
        List groupRight = new LinkedList<>();
        for (GroupColumn groupColumn : groupColumnList) {
            String direction = groupColumn.getDirection();
            if ("up".equals(direction)) {
                groupRight.add(groupColumn);
            }
        }
        return groupRight;
    }

    /**
     * 获取自定义断列分组策略
     */
    public List<GroupColumn> getCustGroupColumns(String dataSetKey) {
        // dataSetKey must be non-null. Each match is changed in place: its textOrders is reset
        // from its own row before it is added.
        List columnList = new LinkedList<>();
        for (GroupColumn groupColumn : groupColumnList) {
            String direction = groupColumn.getDirection();
            if ("customGroup".equals(direction) && dataSetKey.equals(groupColumn.getDataSetKey())) {
                String textOrders = getTextOrders(groupColumn);
                groupColumn.setTextOrders(textOrders);
                columnList.add(groupColumn);
            }
        }
        return columnList;
    }

    /**
     * 获取显示顺序
     */
    private String getTextOrders(GroupColumn groupColumn) {
        JSONObject row = groupColumn.getRow();
        if (row.containsKey("cells")){
            JSONObject cellJson = row.getJSONObject("cells");
            // Returns textOrders from the first cell, in the cells object's key order, that has
            // one. No cells or no such cell gives an empty string; row itself must be non-null.
            for (String key : cellJson.keySet()) {
                JSONObject jsonObject = cellJson.getJSONObject(key);
                if (jsonObject.containsKey("textOrders")){
                    return jsonObject.getString("textOrders");
                }
            }
        }
        return "";
    }

}

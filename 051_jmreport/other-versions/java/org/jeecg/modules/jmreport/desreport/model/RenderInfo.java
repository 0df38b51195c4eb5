/*
 * Holds the working state for one report render: the report, JSON merge lists, loop blocks and
 * zone settings, per-row objects, the columns, and the group columns. Callers fill
 * groupColumnList, and the getters filter it by direction, with "right", "up" and "customGroup"
 * each giving its own list. Most collections are created empty here, but merges, loopBlockList,
 * zonedEditionList and cols start null and must be set before use.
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
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 渲染基础信息类
 */
@Data
public class RenderInfo {

    private static final Logger log = LoggerFactory.getLogger(RenderInfo.class);


    /**
     * 报表
     */
    private JimuReport report;

    /**
     * 策略名称
     */
    private String strategyName;

    /**
     * 合并单元格
     */
    public JSONArray merges;
    /**
     * Defaults to 25 and is exposed only through the Lombok accessors.
     */
    private Integer len = 25;

    /**
     * 循环块
     */
    public JSONArray loopBlockList;

    /**
     * 区域组策略
     */
    public JSONArray zonedEditionList;

    /**
     * 分组行的右边列
     */
    public List<GroupColumn> groupRightColumns = new LinkedList<>();

    /**
     * 分组向上的行
     */
    public List<String> groupUpList = new ArrayList<>();

    /**
     * Insertion-ordered, so rows come back in the order they were added. A repeated key replaces
     * the earlier row but keeps its original position.
     */
    public Map<String, JSONObject> eachRowObj = new LinkedHashMap<>(5);

    /**
     * 分组列
     */
    public List<GroupColumn> groupColumnList = new LinkedList<>();

    /**
     * 基础列
     */
    public JSONObject cols;

    /**
     * 新的基础列
     */
    public JSONObject newCols = new JSONObject(true);

    public RenderInfo(JimuReport report) {
        this.report = report;
    }

    /**
     * merges must already have been set, because it is not initialised here.
     */
    public void addMerges(JSONArray merges) {
        this.merges.addAll(merges);
    }

    public void addEachRow(String key, JSONObject row) {
        this.eachRowObj.put(key, row);
    }

    public void addCols(String key, JSONObject col) {
        this.newCols.put(key, col);
    }


    /**
     * 获取分组行的右边列集合
     */
    public List<GroupColumn> getGroupRightColumn() {
        // Filters a new list from groupColumnList on every call and neither reads nor updates the
        // groupRightColumns field.
        List<GroupColumn> groupRightColumns = new LinkedList<>();
        for (GroupColumn groupColumn : this.groupColumnList) {
            if ("right".equals(groupColumn.getDirection())) {
                groupRightColumns.add(groupColumn);
            }
        }
        return groupRightColumns;
    }

    /**
     * 获取向上分组的列集合
     */
    public List<GroupColumn> getGroupUpColumn() {
        List<GroupColumn> groupUpColumns = new LinkedList<>();
        for (GroupColumn groupColumn : this.groupColumnList) {
            if ("up".equals(groupColumn.getDirection())) {
                groupUpColumns.add(groupColumn);
            }
        }
        return groupUpColumns;
    }

    /**
     * 获取指定数据集的自定义分组列集合
     */
    public List<GroupColumn> getCustGroupColumns(String datasetKey) {
        List<GroupColumn> groupColumns = new LinkedList<>();
        // datasetKey must be non-null because equals is called on it. Each matching column has its
        // textOrders overwritten in place, so the change is seen by every holder of that
        // GroupColumn.
        for (GroupColumn groupColumn : this.groupColumnList) {
            if ("customGroup".equals(groupColumn.getDirection()) && datasetKey.equals(groupColumn.getDataSetKey())) {
                groupColumn.setTextOrders(getTextOrders(groupColumn));
                groupColumns.add(groupColumn);
            }
        }
        return groupColumns;
    }

    // 取行内第一个带textOrders的单元格的值
    private String getTextOrders(GroupColumn groupColumn){
        JSONObject row = groupColumn.getRow();
        if(row.containsKey("cells")){
            JSONObject cells = row.getJSONObject("cells");
            for(String key : cells.keySet()){
                JSONObject cell = cells.getJSONObject(key);
                if(cell.containsKey("textOrders")){
                    return cell.getString("textOrders");
                }
            }
        }
        // Returned when the row has no cells or when no cell carries textOrders.
        return "";
    }
}

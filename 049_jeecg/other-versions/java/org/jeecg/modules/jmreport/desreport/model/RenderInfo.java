/*
 * Carries the state shared across one render of a report: the report, merge ranges, loop block
 * rows, group columns, per-row JSON objects and rebuilt columns. Render steps fill these fields
 * directly or through the add methods. The group getters filter groupColumnList by direction. The
 * custom group getter also copies the first textOrders value found in each matching column's row
 * onto that column.
 */
package org.jeecg.modules.jmreport.desreport.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.render.bean.GroupColumn;

/**
 * 渲染过程中多个属性传递时
 * 统一放入此类
 */
@Data
@Slf4j
public class RenderInfo {
    private JimuReport report;
    private String strategyName;
    /**
     * 所有局部合并单元格属性
     */
    public JSONArray merges;
    private Integer len = 25;
    /**
     * 所有使用循环块的所有行数
     */
    public JSONArray loopBlockList;

    public JSONArray zonedEditionList;

    public List<GroupColumn> groupRightColumns = new LinkedList<>();
    public List<String> groupUpList = new ArrayList<>();
    /**
     * A LinkedHashMap keyed by row string returns rows in the order addEachRow added them, and a
     * repeated key replaces the earlier object.
     */
    public Map<String, JSONObject> eachRowObj = new LinkedHashMap<String, JSONObject>(5);
    public List<GroupColumn> groupColumnList = new LinkedList<>();

    public JSONObject cols;
    /**
     * JSONObject(true) keeps keys in insertion order, so columns added through addCols keep their
     * order, while cols starts null.
     */
    public JSONObject newCols = new JSONObject(true);

    public RenderInfo(JimuReport report) {
        // report must be non-null, because its name and id are read for this log line.
        log.info(" -------------init ReportJson Render Str -------------, name={}, id={}", report.getName(), report.getId());
        this.report = report;
    }

    public void addMerges(JSONArray merge) {
        // The constructor does not create merges, so it must be assigned before this is called.
        this.merges.addAll(merge);
    }

    public void addEachRow(String rowstr, JSONObject rowObj) {
        this.eachRowObj.put(rowstr, rowObj);
    }

    public void addCols(String key, JSONObject obj) {
        this.newCols.put(key, obj);
    }

    /**
     * 获取向右分组
     */
    public List<GroupColumn> getGroupRightColumn() {
        // Builds a fresh list on each call from groupColumnList and does not fill
        // groupRightColumns.
        List<GroupColumn> columnList = new LinkedList<>();
        for (GroupColumn groupColumn : groupColumnList) {
            if("right".equals(groupColumn.getDirection())){
                columnList.add(groupColumn);
            }
        }
        return columnList;
    }

    /**
     * 获取向上分组
     */
    public List<GroupColumn> getGroupUpColumn() {
        List<GroupColumn> columnList = new LinkedList<>();
        for (GroupColumn groupColumn : groupColumnList) {
            if("up".equals(groupColumn.getDirection())){
                columnList.add(groupColumn);
            }
        }
        return columnList;
    }

    /**
     * 获取自定义分组
     */
    public List<GroupColumn> getCustGroupColumns(String dataSetKey) {
        List<GroupColumn> columnList = new LinkedList<>();
        for (GroupColumn groupColumn : groupColumnList) {
            // dataSetKey must be non-null, since equals is called on it, and only columns of that
            // data set are kept.
            if("customGroup".equals(groupColumn.getDirection()) && dataSetKey.equals(groupColumn.getDataSetKey())){
                // This changes the shared GroupColumn objects, so they keep the textOrders value
                // inside groupColumnList afterwards.
                groupColumn.setTextOrders(getTextOrders(groupColumn));
                columnList.add(groupColumn);
            }
        }
        return columnList;
    }

    /**
     * 获取排序配置
     */
    private String getTextOrders(GroupColumn groupColumn){
        JSONObject row = groupColumn.getRow();
        if(row.containsKey("cells")){
            JSONObject cells = row.getJSONObject("cells");
            Set<String> keySet = cells.keySet();
            // The first cell in key order that has textOrders wins. For example, with cells 0 and
            // 2 where only cell 2 has textOrders, cell 2's value is returned.
            for (String key : keySet) {
                JSONObject json = cells.getJSONObject(key);
                if(json.containsKey("textOrders")){
                    return json.getString("textOrders");
                }
            }
        }
        // Returns an empty string when the row has no cells or no cell has textOrders, and the row
        // itself must be non-null.
        return "";
    }
}

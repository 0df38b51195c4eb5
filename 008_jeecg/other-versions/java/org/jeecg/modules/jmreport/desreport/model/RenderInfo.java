/*
 * Holds the render state for one report: the report entity, merge ranges, loop and zoned areas,
 * per-row and per-column JSON and the group columns. Callers fill it through the add methods and
 * public fields. The group getters split groupColumnList by its direction string.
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
import org.jeecg.modules.jmreport.desreport.render.group.GroupColumn;

@Data
@Slf4j
public class RenderInfo {
    /**
     * 报表信息
     */
    private JimuReport report;
    private String strategyName;

    /** merges 单元格聚合跨行跨列信息 */
    public JSONArray merges;

    private Integer len = 25;

    /** 循环区域 */
    public JSONArray loopBlockList;
    /** 分区域 */
    public JSONArray zonedEditionList;

    /** 分组 右侧 */
    public List<GroupColumn> groupRightColumns = new LinkedList<>();
    /** 分组 向上 */
    public List<String> groupUpList = new ArrayList<>();

    /**
     * Insertion-ordered, so rows keep the order they were added; a repeated key replaces the
     * earlier row.
     */
    public Map<String, JSONObject> eachRowObj = new LinkedHashMap<>(5);

    /** 分组列表 */
    public List<GroupColumn> groupColumnList = new LinkedList<>();

    /** 列 */
    public JSONObject cols;
    /** 新生成的行列 */
    public JSONObject newCols = new JSONObject(true);

    public RenderInfo(JimuReport report) {
        // The report must be non-null, since its name and id are read for the log line.
        log.info(" -------------init ReportJson Render Str -------------, name={}, id={}", report.getName(), report.getId());
        this.report = report;
    }

    /**
     * Appends to the existing array, so merges must be assigned before this is called.
     */
    public void addMerges(JSONArray merges) {
        this.merges.addAll(merges);
    }

    public void addEachRow(String key, JSONObject row) {
        eachRowObj.put(key, row);
    }

    public void addCols(String key, JSONObject col) {
        newCols.put(key, col);
    }


    /**
     * Builds a new list on each call by filtering groupColumnList, so adding to the result leaves
     * the source list as it was.
     */
    public List<GroupColumn> getGroupRightColumn() {
        List<GroupColumn> list = new LinkedList<>();
        for (GroupColumn column : groupColumnList) {
            if ("right".equals(column.getDirection())) {
                list.add(column);
            }
        }
        return list;
    }

    public List<GroupColumn> getGroupUpColumn() {
        List<GroupColumn> list = new LinkedList<>();
        for (GroupColumn column : groupColumnList) {
            if ("up".equals(column.getDirection())) {
                list.add(column);
            }
        }
        return list;
    }

    /**
     * Only columns that are both "customGroup" and bound to this dataset are returned, and each
     * one gets its textOrders set as a side effect.
     */
    public List<GroupColumn> getCustGroupColumns(String dataSetKey) {
        List<GroupColumn> list = new LinkedList<>();
        for (GroupColumn column : groupColumnList) {
            if ("customGroup".equals(column.getDirection()) && dataSetKey.equals(column.getDataSetKey())) {
                column.setTextOrders(getTextOrders(column));
                list.add(column);
            }
        }
        return list;
    }

    /**
     * row.cells[xx].textOrders
     */
    private String getTextOrders(GroupColumn groupColumn) {
        // The row must be non-null.
        JSONObject row = groupColumn.getRow();
        if (row.containsKey("cells")) {
            JSONObject jsonObject = row.getJSONObject("cells");
            // Takes the first cell with textOrders in the key order of cells, so with two such
            // cells only the first one is used.
            for (String s : jsonObject.keySet()) {
                JSONObject jsonObject1 = jsonObject.getJSONObject(s);
                if (jsonObject1.containsKey("textOrders")) {
                    return jsonObject1.getString("textOrders");
                }
            }
        }
        // An empty string covers a row with no cells, or with no cell that has textOrders.
        return "";
    }
}

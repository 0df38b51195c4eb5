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
import org.jeecg.modules.jmreport.desreport.render.model.GroupCell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RenderInfo holds the state of a report rendering run and is passed to the render handlers.
 */
@Data
public class RenderInfo {

    private static final Logger log = LoggerFactory.getLogger(RenderInfo.class);

    /**
     * JimuReport report is a JimuReport report that will be used to render the report.
     */
    private JimuReport report;

    /**
     * String strategyName is the name of the strategy that is currently being used to render the report.
     */
    private String strategyName;

    /**
     * JSONArray merges is a JSONArray that contains information about the cells that are to be merged in the report.
     */
    public JSONArray merges;

    private Integer len = 25;

    /**
     * JSONArray loopBlockList is a JSONArray that contains a list of JSONObjects. Each JSONObject represents a loop block in the report. A loop block is a block of rows that is repeated for each record of its data set.
     */
    public JSONArray loopBlockList;

    public List<GroupCell> groupRightColumns = new LinkedList<>();

    public List<String> groupUpList = new ArrayList<>();

    /**
     * Keeps insertion order. Adding a row under an existing key replaces that row but keeps its
     * original position.
     */
    public Map<String, JSONObject> eachRowObj = new LinkedHashMap<>();

    /**
     * This is a list of each column that is a group.
     */
    public List<GroupCell> groupColumnList=new LinkedList<>();

    public RenderInfo(JimuReport report) {
        this.report = report;
    }

    /**
     * Appends the given merge ranges to the report's merges.
     *
     * @param merges The merge ranges to add.
     */
    public void addMerges(JSONArray merges) {
        // merges has no initial value, so it must be assigned before the first call.
        // mergeGroupCells adds its merge ranges here after every rendered group row.
        this.merges.addAll(merges);
    }

    /**
     * Stores a row object under the given key.
     *
     * @param key The key of the row.
     * @param row The row object to store.
     */
    public void addEachRow(String key, JSONObject row) {
        eachRowObj.put(key, row);
    }

    /**
     * Builds a new list from groupColumnList on each call, and groupRightColumns is neither read
     * nor updated. Every group cell must have a non-null direction, or equals throws.
     */
    public List<GroupCell> getGroupRightColumn(){
        List<GroupCell> list= new LinkedList<>();
        for (GroupCell groupColumn : groupColumnList) {
            if(groupColumn.getDirection().equals("right")){
                list.add(groupColumn);
            }
        }
        return list;
    }

    /**
     * Same filter as getGroupRightColumn, but for "up" cells. groupUpList is not involved.
     */
    public List<GroupCell> getGroupUpColumn(){
        List<GroupCell> list= new LinkedList<>();
        for (GroupCell groupColumn : groupColumnList) {
            if(groupColumn.getDirection().equals("up")){
                list.add(groupColumn);
            }
        }
        return list;
    }
}

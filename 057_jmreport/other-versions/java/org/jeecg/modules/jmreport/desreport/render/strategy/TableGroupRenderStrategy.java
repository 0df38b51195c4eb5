package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.model.GroupCell;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The TableGroupRenderStrategy class extends the TableRenderStrategy class for rows that contain group( cells.
 *
 * The data is sorted by every group column, and after rendering the cells of equal groups are merged.
 */
@Component("tableGroupRenderStrategy")
public class TableGroupRenderStrategy extends TableRenderStrategy {

    private static final Logger log = LoggerFactory.getLogger(TableGroupRenderStrategy.class);

    /**
     * The group columns of the current row. The Spring component is one shared instance, so this
     * per-render state lives in a ThreadLocal, set by beforeRenderRow on the render's thread.
     */
    private final ThreadLocal<List<GroupCell>> groupColumns = new ThreadLocal<>();

    @Override
    public boolean support(JSONObject row) {
        // Rows with "group(" but no "dynamic(". TableRenderStrategy rejects rows with "group(", so
        // a row never matches both.
        return RenderUtil.containsAnyAndNone(row, new String[]{"group("}, new String[]{"dynamic("});
    }


    @Override
    public JSONObject beforeRenderRow(RenderInfo renderInfo, JSONObject rows, JSONObject row, Integer index) {
        // 用来标记group 的 left，up，right
        this.groupColumns.set(RenderUtil.findUpGroups(row));
        // Removes "group(" and every ")" in the cell text, so "group(${a.b})" becomes "${a.b}".
        return RenderUtil.replaceCellText(row, (cell, cellText) -> cellText.replace("group(", "")
                .replace(")", ""), new String[]{"group("});
    }

    /**
     * This function takes a ReportDbInfo object and returns its list of data, sorted by each group column.
     *
     * @param reportDbInfo The ReportDbInfo object of the data set.
     * @return The list of data is being returned.
     */
    @Override
    public Object getData(RenderInfo renderInfo, ReportDbInfo reportDbInfo) {
        List list = reportDbInfo.getList();
        //group列向上归类
        for (GroupCell groupCell : groupColumns.get()) {
            // Each pass sorts the previous result, so the last group column is sorted last.
            // mergeCell only joins equal groups if they come out on consecutive rows.
            list = RenderUtil.sortListByKey(list, groupCell.getColumn());
        }
        return list;
    }

    @Override
    public JSONObject afterRenderRow(RenderInfo renderInfo, JSONObject rows, JSONObject newRow, Integer eri) {
        // Works on newRow in place. TableRenderStrategy.render ignores the returned object.
        return mergeGroupCells(renderInfo, newRow);
    }


}

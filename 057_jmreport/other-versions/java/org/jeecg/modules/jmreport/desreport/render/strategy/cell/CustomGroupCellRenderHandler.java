/*
 * Expands a cell whose text contains "customGroup" into one cell per group of dataset rows, each
 * merged down over as many rows as its group has records. beforeRender strips the template markers
 * from the text. render then finds the dataset named in the text, groups its rows by the field
 * named in the expression, and writes the group cells starting at the row in cellKey. A non-empty
 * groupMap from an earlier call is passed to RenderUtil.groupByKey and expanded instead of a fresh
 * grouping, and whichever map was expanded is returned to the caller.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy.cell;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 自定义分组
 */
@Component("tableGroupRightRenderStrategy")
public class CustomGroupCellRenderHandler implements CellsRenderHandler {
    private static final Logger logger = LoggerFactory.getLogger(CustomGroupCellRenderHandler.class);

    /**
     * 是否支持,支持时候,会执行其他方法
     * @param cellsChild
     * @param text
     * @return
     */
    @Override
    public boolean support(JSONObject cellsChild, String text) {
        //含有分组关键字
        return text.indexOf("customGroup") != -1;
    }

    /**
     * 渲染前
     * @param renderInfo
     * @param row
     * @param text
     */
    @Override
    public void beforeRender(RenderInfo renderInfo, JSONObject row, String text) {
        // Every "}" in the text is removed, not only the closing one, so "${ds.customGroup(x)}"
        // becomes "ds.customGroup(x)".
        text = text.replace("#{", "").replace("${", "").replace("}", "");
        row.put("text", text);
    }

    /**
     * 渲染cells
     * @param renderInfo RenderInfo
     * @param table JSONObject
     * @param cells JSONObject
     * @param cellsChild JSONObject
     * @param cellKey String
     * @param text String
     * @param groupMap Map
     * @return Map
     */
    @Override
    public Map render(RenderInfo renderInfo, JSONObject table, JSONObject cells, JSONObject cellsChild, String cellKey, String text, Map groupMap) {
        JimuReport report = renderInfo.getReport();
        Map dataList = report.getDataList();

        //获取数据集标识
        String dataKey = RegexMatches.extractGroup(text, 1);
        //获取分组字段
        String customGroupts = RegexMatches.extractGroup(text, 2);
        // The group field is the second argument of the customGroup call, with its closing
        // parenthesis dropped.
        String groupField = RegexMatches.extractArgument(customGroupts, 2).replace(")", "");

        // If the data list has no entry for dataKey, dbInfo is null and the next line throws a
        // NullPointerException.
        ReportDbInfo dbInfo = (ReportDbInfo) dataList.get(dataKey);
        List mapList = dbInfo.getList();

        //模拟分组
        if (ObjectUtil.isNotEmpty(groupMap)) {//如果有上次记录的组,以上次记录组进行分组
            RenderUtil.groupByKey(groupMap, groupField);
        }
        Map groupByMap = RenderUtil.groupByField(mapList, groupField);
        // cellKey must parse as an integer row index, or this throws NumberFormatException; the
        // reference carries the next free row through the recursive expansion.
        AtomicReference<Integer> atomicReference = new AtomicReference<>(Integer.parseInt(cellKey));
        if (ObjectUtil.isEmpty(groupMap)) {
            expandGroups(groupByMap, cells, cellsChild, atomicReference);
        } else {
            expandGroups(groupMap, cells, cellsChild, atomicReference);
        }
        // Returning the map that was expanded lets the caller pass it back in for the next cell.
        if (ObjectUtil.isNotEmpty(groupMap)) {
            return groupMap;
        }

        return groupByMap;
    }


    /**
     * 扩开分组
     * @param groupByMap Map
     * @param cells JSONObject
     * @param cellsChild JSONObject
     * @param atomicReference AtomicReference
     */
    public void expandGroups(Map groupByMap, JSONObject cells, JSONObject cellsChild, AtomicReference<Integer> atomicReference) {
        // Values that are ArrayLists are leaf groups and become cells; any other value is cast to
        // a nested Map and expanded with the same row counter, in the map's iteration order.
        groupByMap.forEach((key, value) -> {
            if (value instanceof ArrayList) {
                JSONObject row_ = new JSONObject();
                row_.putAll(cellsChild);
                row_.put("text", key);

                List listArr = (List) value;
                if (ObjectUtil.isNotEmpty(listArr)) {
                    // The merge pair [0, size-1] makes the cell span one row per record in the
                    // group.
                    Integer[] integers = new Integer[]{0, listArr.size() - 1};
                    row_.put("merge", integers);
                }
                cells.put(atomicReference.toString(), row_);
                //合并单元格就寻找下一个,插入那行
                atomicReference.getAndSet(atomicReference.get() + 1 + listArr.size() - 1);
            } else {
                expandGroups((Map) value, cells, cellsChild, atomicReference);
            }
        });
    }
}

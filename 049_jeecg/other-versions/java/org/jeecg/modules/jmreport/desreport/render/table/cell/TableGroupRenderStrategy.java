/*
 * Renders custom grouped cells of a table report. supports() accepts any context containing
 * "customGroup", and preRender() strips the #{, ${ and } markers from the cell text. render()
 * groups the rows of the dataset named in the expression and writes one merged cell per group into
 * pCells, starting at startRow. It returns the grouping keyed by dataset name, and when that map
 * comes back in dataSetCategoriesDTS, the stored grouping is reused instead of regrouping.
 * mergeGroups() walks nested group maps depth first, and every level shares one row counter.
 */
package org.jeecg.modules.jmreport.desreport.render.table.cell;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.bean.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.springframework.stereotype.Component;

@Slf4j
/**
 * 表格报表：分组单元格渲染
 *
 * 这里的分组，处理的是：由用户定制的，有一定业务含义的分组显示。
 * 实际非常简单：通过分组字段，对于分组单元个格，插入/追加 显示 行即可。
 */
@Component("tableGroupRightRenderStrategy")
public class TableGroupRenderStrategy implements CellsRenderHandler {

    @Override
    public boolean supports(JSONObject extend, String context) {
        // Only substring matching is used; extend is ignored.
        return context.indexOf("customGroup") != -1;
    }

    @Override
    public void preRender(RenderInfo renderInfo, JSONObject cellObj, String context) {
        // "#{orders.customGroup(type)}" becomes "orders.customGroup(type)"; parentheses are kept.
        String text = context.replace("#{", "")
                .replace("${", "")
                .replace("}", "");
        cellObj.put("text", text);
    }

    @Override
    public Map render(RenderInfo info, JSONObject extend, Integer startCol, JSONObject pCells, JSONObject cells, String startRow, String expression, Map dataSetCategoriesDTS) {
        // 获取当前表格数据
        Map dataList = info.getReport().getDataList();
        // 将表达式以.拆分，取第一个数据集进行判断
        String spiltStr = RegexMatches.getExpressionPart(expression, 1);
        String customPattern = RegexMatches.getExpressionPart(expression, 2);
        String fieldName = RegexMatches.getFunctionPart(customPattern, 2).replace(")", "");
        // With no dataset under this name, nothing is written and null is returned.
        ReportDbInfo reportDbInfo = (ReportDbInfo)dataList.get(spiltStr);
        List<GroupColumn> groupColumns = ReportUtil.parseRowCells(extend, startCol, "([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)");
        if(OkConvertUtils.isNotEmpty(reportDbInfo)){
            // Current output row, advanced by mergeGroups as each group is written.
            AtomicReference initRow = new AtomicReference(Integer.parseInt(startRow));
            // 满足条件的数据集动态列对象
            if(!OkConvertUtils.isEmpty(dataSetCategoriesDTS) && !OkConvertUtils.isEmpty(dataSetCategoriesDTS.get(spiltStr))){
                // A grouping already built for this dataset is reused; the same map is returned so
                // later cells see it too.
                Map highGroupDetail = (Map)dataSetCategoriesDTS.get(spiltStr);
                RenderUtil.groupRecords(highGroupDetail, groupColumns.get(0));
                // 递归方式合并高层分组
                mergeGroups(highGroupDetail, pCells, cells, initRow);
                return dataSetCategoriesDTS;
            }else{
                // Rows are sorted by the dataset's custom group columns, then grouped by
                // fieldName.
                List<Map<String, Object>> ordersList = RenderUtil.sortByDescriptors(reportDbInfo.getList(), info.getCustGroupColumns(spiltStr));
                Map<String, Object> highGroupDetail = RenderUtil.groupByKey(ordersList, fieldName);
                // With no groups, the start-row cell's text is overwritten with a single space.
                if(highGroupDetail == null || highGroupDetail.size() == 0){
                    JSONObject splitRows = pCells.getJSONObject(initRow.toString());
                    splitRows.put("text", " ");
                    pCells.put(initRow.toString(), splitRows);
                }else{
                    mergeGroups(highGroupDetail, pCells, cells, initRow);
                }
                // Wraps this dataset's grouping under its name so a later call can pass it back in
                // dataSetCategoriesDTS.
                Map highGroup = new HashMap<String, Map<String, Object>>(5);
                highGroup.put(spiltStr, highGroupDetail);
                return highGroup;
            }
        }
        return null;
    }

    /**
     * Writes one cell per leaf group into pCells at the current row, copying the template cells,
     * and recurses into nested maps in the map's iteration order.
     */
    public void mergeGroups(Map highGroupDetail, JSONObject pCells, JSONObject cells, AtomicReference<Integer> initRow) {
        // 递归方式合并分组
        highGroupDetail.forEach((k, v) -> {
            // An ArrayList value holds the rows of one group; any other value is treated as a
            // nested Map.
            if (v instanceof ArrayList) {
                // The new cell is an ordered copy of the template cell, with the group key as its
                // text.
                JSONObject splitRows = new JSONObject(true);
                splitRows.putAll(cells);
                splitRows.put("text", k);
                // 自定义分组
                List<JSONObject> res = (List<JSONObject>) v;
                // 从单元格文本中取字段名
                String fieldName = cells.getString("text");
                // Adding 12, the length of "customGroup(", takes the text up to the last ")", so
                // "orders.customGroup(type)" yields "type".
                if(fieldName.contains("customGroup(")){
                    fieldName = fieldName.substring(
                            fieldName.indexOf("customGroup(")+12,
                            fieldName.lastIndexOf(")"));
                }
                AtomicInteger certainRow = new AtomicInteger(0);
                String finalFieldName = fieldName;
                res.forEach(temp -> {
                    if (temp.containsKey(finalFieldName)) {
                        if (k == temp.get(finalFieldName) && certainRow.get() == 0) {
                            splitRows.put("jimu_row_id", temp.get("jimu_row_id"));
                        }
                        // The counter counts rows that contain the field; the row id can only be
                        // copied while it is zero, so at most one row supplies it.
                        certainRow.getAndIncrement();
                    }
                });
                certainRow.addAndGet(0);
                if(OkConvertUtils.isNotEmpty(res)){
                    // The merge covers all the group's rows: three rows give {0, 2}.
                    splitRows.put("merge", new Integer[]{0, res.size() - 1});
                }
                pCells.put(initRow.toString(), splitRows);
                // The row moves forward by the group size: starting at row 5 with 3 rows, the next
                // group begins at row 8; an empty group does not advance it.
                initRow.getAndSet(initRow.get() + 1 + res.size() - 1);
            } else {
                mergeGroups((Map) v, pCells, cells, initRow);
            }
        });
    }
}

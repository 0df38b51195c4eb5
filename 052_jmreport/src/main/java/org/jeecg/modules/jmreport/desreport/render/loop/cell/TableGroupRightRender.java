/*
 * Renders report cells marked with customGroup as merged group headers laid out down the rows. The
 * accepts and render methods find such cells and strip their placeholder markers. The
 * collectGroups method loads the named dataset, removes duplicate rows, groups them by a field and
 * writes one cell per group. It returns the grouped map keyed by dataset name. When a later call
 * gets that map back as groupData, it reuses it instead of grouping the dataset again. The
 * fillGroupCells method walks nested group maps and moves a shared row counter forward as it
 * places cells.
 */
package org.jeecg.modules.jmreport.desreport.render.loop.cell;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component(value = "tableGroupRightRenderStrategy")
public class TableGroupRightRender implements RowRenderHandler {
    private static final Logger log = LoggerFactory.getLogger(TableGroupRightRender.class);

    /**
     * 自定义分组
     */
    @Override
    public boolean accepts(JSONObject cell, String text) {
        // Any occurrence of the marker anywhere in the text matches, not only a whole placeholder.
        return text.indexOf("customGroup") != -1;
    }

    @Override
    public void render(RenderInfo renderInfo, JSONObject cell, String text) {
        // For example, "#{ds.customGroup(a,b,c)}" becomes "ds.customGroup(a,b,c)".
        text = text.replace("#{", "")
                .replace("${", "")
                .replace("}", "");
        cell.put("text", text);
    }

    /**
     * 渲染分组列 右侧循环,借住Map将数据融合起来去除重复数据；
     */
    @Override
    public Map collectGroups(RenderInfo renderInfo,
                          JSONObject row,
                          Integer rowIndex,
                          JSONObject cells,
                          JSONObject cell,
                          String cellKey,
                          String text,
                          Map groupData) {

        Map dataList = renderInfo.getReport().getDataList();
        //数据集
        String dataSetKey = RegexMatches.extractGroup(text, 1);
        //字段名
        String fieldName = RegexMatches.extractGroup(text, 2);
        // Any ")" left in the extracted name is removed before the name is used as the grouping
        // key.
        String groupName = RegexMatches.extractAlnumGroup(fieldName, 2).replace(")", "");

        //步骤一：获取当前数据集 dataSetKey
        ReportDbInfo dataSet = (ReportDbInfo) dataList.get(dataSetKey);
        //步骤二、获取分组字段对象
        List<GroupColumn> groupColumns = ReportUtil.parseGroupColumns(row, rowIndex, "([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)");

        // When the dataset key is not in the report's data list, the method returns null and no
        // cells are written.
        if (OkConvertUtils.isNotEmpty(dataSet)) {
            // The cell key must be numeric, because it is the first row the group cells are
            // written to. The AtomicReference lets the recursive lambdas in fillGroupCells move it
            // forward.
            AtomicReference<Integer> beginKey = new AtomicReference<>(Integer.parseInt(cellKey));
            //步骤三：若数据集分组有数据，且不为空。那么则不获取当前数据集的数据；直接调用已有
            if (!OkConvertUtils.isEmpty(groupData) && !OkConvertUtils.isEmpty(groupData.get(dataSetKey))) {
                // This path reuses the groups from an earlier call. It merges them under the first
                // group column of this row, so that row must yield at least one group column.
                Map dataSetKeyMap = (Map) groupData.get(dataSetKey);
                //往父级分组融合数据的关键步骤；根据父及分组 df(doctor) 去做融合
                RenderUtil.groupNestedData(dataSetKeyMap, groupColumns.get(0));
                fillGroupCells(dataSetKeyMap, cells, cell, beginKey);
                return groupData;
            }
            //步骤四、获取当前集合，然后去重
            List data = dataSet.getList();
            // doctors.name --> customGroup(doctor,fixdrop,name) doctor对应父及分组
            List<GroupColumn> currGroupColumnList = renderInfo.getCustGroupColumns(dataSetKey);

            //步骤五、Map 结构 按照GroupColumn 字段去重
            data = RenderUtil.distinctByColumns(data, currGroupColumnList);

            //步骤六：赋值给Map对象；按照G字段去融合；
            Map groupedData = RenderUtil.groupByField(data, groupName);
            //------------渲染Map对象--------------------------------
            if (groupedData == null || groupedData.size() == 0) {
                // With no groups, the existing cell at the start row keeps its place but shows a
                // single space instead of the placeholder.
                JSONObject emptyTextCell = cells.getJSONObject(beginKey.toString());
                emptyTextCell.put("text", " ");
                cells.put(beginKey.toString(), emptyTextCell);
            } else {
                fillGroupCells(groupedData, cells, cell, beginKey);
            }
            //最后统一封装返回,这样方便递归查询；
            Map groupResult = new HashMap(5);
            // Keying the result by dataset name lets the next call take the reuse path above.
            groupResult.put(dataSetKey, groupedData);
            return groupResult;
        }
        return null;
    }

    /**
     * 递归填充分组单元格，并按分组数据条数设置合并
     */
    public void fillGroupCells(Map groupData, JSONObject cells, JSONObject cell, AtomicReference<Integer> beginKey) {
        // List values are leaf groups that produce a cell. Map values are deeper group levels,
        // which are handled by recursion.
        groupData.forEach((key, value) -> {
            if (value instanceof ArrayList) {
                JSONObject newCell = new JSONObject(true);
                newCell.putAll(cell);
                newCell.put("text", key);
                List<JSONObject> jsonObjects = (List<JSONObject>) value;
                String cellText = cell.getString("text");
                if (cellText.contains("customGroup(")) {
                    // For example, "customGroup(doctor,fixdrop,name)" becomes
                    // "doctor,fixdrop,name", and that text is the key looked up in each item.
                    cellText = cellText.substring(cellText.indexOf("customGroup(") + "customGroup(".length(), cellText.lastIndexOf(")"));
                }
                String finalCellText = cellText;
                AtomicInteger i = new AtomicInteger(0);
                jsonObjects.forEach(item -> {
                    if (item.containsKey(finalCellText)) {
                        Object groupValue = item.get(finalCellText);
                        //只取分组中第一条的id值
                        if (key == groupValue && i.get() == 0) {
                            newCell.put("jimu_row_id", item.get("jimu_row_id"));
                        }
                        i.getAndIncrement();
                    }
                });
                i.addAndGet(0);
                if (OkConvertUtils.isNotEmpty(jsonObjects)) {
                    // For example, a group of 3 rows gets merge [0, 2], spanning its own row and
                    // two below.
                    Integer[] merge = new Integer[]{0, jsonObjects.size() - 1};
                    newCell.put("merge", merge);
                }
                cells.put(beginKey.toString(), newCell);
                // The next group starts right after this one's rows, for example 5 + 1 + 3 − 1 = 8
                // for a 3-row group.
                beginKey.getAndSet(beginKey.get() + 1 + jsonObjects.size() - 1);
            } else {
                // Any non-list value is cast to Map, so other value types fail here.
                fillGroupCells((Map) value, cells, cell, beginKey);
            }
        });
    }
}

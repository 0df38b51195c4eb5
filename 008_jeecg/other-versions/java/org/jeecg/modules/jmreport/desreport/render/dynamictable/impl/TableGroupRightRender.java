/*
 * Renders a customGroup cell. The named dataset's rows are grouped into a nested map, and each
 * leaf group is written as one cell down the column, merged over as many rows as the group holds.
 * render either builds that map, or reuses one already cached for the same dataset after calling
 * setGroupField with the first group column, and returns it keyed by dataset code. mergeGroupRows
 * walks the map depth first and shares one row counter through its recursion.
 */
package org.jeecg.modules.jmreport.desreport.render.dynamictable.impl;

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
import org.jeecg.modules.jmreport.desreport.render.group.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("tableGroupRightRenderStrategy")
public class TableGroupRightRender implements RenderStrategy {
    private static final Logger logger = LoggerFactory.getLogger(TableGroupRightRender.class);

    @Override
    public boolean isSupport(JSONObject config, String formula) {
        // Any formula containing customGroup anywhere is claimed by this strategy.
        return formula.indexOf("customGroup") != -1;
    }

    @Override
    public void convert(RenderInfo info, JSONObject config, String formula) {
        // Strips every #{, ${ and closing brace, so #{ds.customGroup(x)} becomes
        // ds.customGroup(x).
        config.put("text", formula.replace("#{", "").replace("${", "").replace("}", ""));
    }

    @Override
    public Map render(RenderInfo info, JSONObject rowMap, Integer index, JSONObject colMap, JSONObject cell, String currentVal,
                        String formula, Map cacheReplacement) {
        Map dataList = info.getReport().getDataList();
        String dbCode = RegexMatches.getGroup(formula, 1); // db编码
        String columns = RegexMatches.getParamGroup(RegexMatches.getGroup(formula, 2), 2).replace(")", ""); // 配置的列
        ReportDbInfo data = (ReportDbInfo) dataList.get(dbCode); // 数据
        List<GroupColumn> tableGroupColumns = ReportUtil.getGroupColumns(rowMap, index, "([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)"); // 当前表格配置的分组数据
        if(OkConvertUtils.isNotEmpty(data)) {
            // The current value is the starting row number; the holder lets recursive lambdas
            // advance it.
            AtomicReference<Integer> rowIndex = new AtomicReference<>(Integer.parseInt(currentVal));
            // 判断同一个单元格是否有重复计算
            if(!OkConvertUtils.isEmpty(cacheReplacement) && !OkConvertUtils.isEmpty(cacheReplacement.get(dbCode))) {
                Map groupMap = (Map) cacheReplacement.get(dbCode);
                // 设置单元格的分组字段
                RenderUtil.setGroupField(groupMap, tableGroupColumns.get(0));
                // 显示数据
                mergeGroupRows(groupMap, colMap, cell, rowIndex);
                // The incoming cache is returned as is, so later cells keep reusing it.
                return cacheReplacement;
            } else {
                // Groups the dataset rows by its configured custom group columns and nests them
                // into the map that mergeGroupRows walks.
                Map groupMap = RenderUtil.buildGroupMap(RenderUtil.groupData(data.getList(), info.getCustGroupColumns(dbCode)), columns);
                // 显示数据
                if(groupMap != null && groupMap.size() != 0) {
                    mergeGroupRows(groupMap, colMap, cell, rowIndex);
                } else {
                    // With no groups, the cell at the starting row keeps its place, but its text
                    // becomes a single space.
                    JSONObject obj = colMap.getJSONObject(rowIndex.toString());
                    obj.put("text", " ");
                    colMap.put(rowIndex.toString(), obj);
                }
                Map map = new HashMap(5);
                map.put(dbCode, groupMap);
                return map;
            }
        }
        return null;
    }

    /**
     * Writes one cell per list-valued entry at consecutive row keys of rowMap, in the map's
     * iteration order; other values are recursed into as nested maps.
     */
    public void mergeGroupRows(Map map, JSONObject rowMap, JSONObject obj, AtomicReference<Integer> rowIndex) {
        map.forEach((key, value)->{
            if(value instanceof ArrayList) {
                JSONObject curObj = new JSONObject(true);
                curObj.putAll(obj);
                curObj.put("text", key);
                ArrayList<JSONObject> lists = (ArrayList<JSONObject>) value;
                String groupKey = obj.getString("text");
                if(groupKey.contains("customGroup(")) {
                    // The text inside customGroup( ... ) becomes the field to look up; 12 is the
                    // length of "customGroup(".
                    groupKey = groupKey.substring(groupKey.indexOf("customGroup(") + 12, groupKey.lastIndexOf(")"));
                }
                AtomicInteger start = new AtomicInteger(0);
                String finalGroupKey = groupKey;
                lists.forEach(list -> {
                    if(list.containsKey(finalGroupKey)) {
                        // Only the first row carrying the field can copy its jimu_row_id, and only
                        // when that row's value is the same object as the key.
                        if (key == list.get(finalGroupKey) && start.get() == 0){
                            curObj.put("jimu_row_id", list.get("jimu_row_id"));
                        }
                        start.getAndIncrement();
                    }
                });
                start.addAndGet(0);
                if(OkConvertUtils.isNotEmpty(lists)) {
                    // A four-row group gets merge {0, 3}.
                    curObj.put("merge", new Integer[]{0, lists.size() - 1});
                }
                rowMap.put(rowIndex.toString(), curObj);
                // Advances by the list size, so from row 3 a four-row group moves the next cell to
                // row 7.
                rowIndex.getAndSet(rowIndex.get() + 1 + lists.size() - 1);
            } else {
                mergeGroupRows((Map) value, rowMap, obj, rowIndex);
            }
        });
    }
}

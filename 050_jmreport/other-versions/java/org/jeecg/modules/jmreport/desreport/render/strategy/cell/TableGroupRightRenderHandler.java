/*
 * Renders a cell whose text marks a custom group as a run of cells laid out across one row. render
 * finds the data set named in the text, obtains the group map for the current level, and
 * buildMergedCells writes one merged cell per leaf group into the row's cell map. The level map
 * that render returns has the form render accepts as groupData.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy.cell;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.group.GroupColumn;
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("tableGroupRightRenderStrategy")
public class TableGroupRightRenderHandler implements CellsRenderHandler {
    private static final Logger LOG = LoggerFactory.getLogger(TableGroupRightRenderHandler.class);

    @Override
    public boolean support(JSONObject cell, String text) {
        // Matches any text containing customGroup; a null text throws.
        return text.indexOf("customGroup") != -1;
    }

    @Override
    public void beforeRender(RenderInfo renderInfo, JSONObject cell, String text) {
        // Strips the placeholder markers so the cell stores bare text; only the cell changes,
        // because reassigning the parameter does not reach the caller.
        text = text.replace("#{", "").replace("${", "").replace("}", "");
        cell.put("text", text);
    }


    @Override
    public Map render(RenderInfo renderInfo, JSONObject row, Integer index, JSONObject positionData,
                     JSONObject cell, String key, String text, Map groupData) {
        Map reports = renderInfo.getReport().getDataList();
        //取数据源，分组字段和真实数据
        String dbName = RegexMatches.matchGroup(text, 1);
        // Group 2 holds the custom-group expression; its second bracket group, with closing
        // parentheses removed, names the group level to fetch.
        String customGroupName = RegexMatches.matchGroup(text, 2);
        String realText = RegexMatches.matchBracketGroup(customGroupName, 2).replace(")", "");
        ReportDbInfo reportDbInfo = (ReportDbInfo) reports.get(dbName);
        // config is only read in the else branch, where its first entry is applied.
        List<GroupColumn> config = ReportUtil.getGroupColumns(row, index,
                "([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)");
        if (oConvertUtils.isNotEmpty(reportDbInfo)) {
            Map levelData = groupData;
            // Counting starts at the column named by key, which must parse as an integer; the
            // AtomicReference lets the recursive lambda advance it.
            AtomicReference<Integer> colIndex = new AtomicReference<>(Integer.parseInt(key));
            if (oConvertUtils.isEmpty(levelData)) {
                //处理多层级分组数据
                Map temp = RenderUtil.buildGroupMap(reportDbInfo.getList(), renderInfo.groupColumnList);
                levelData = RenderUtil.getGroupLevelData(temp, realText);
                buildMergedCells(levelData, positionData, cell, colIndex);
            } else {
                // Otherwise the level map from an earlier call is refined by this row's first
                // group column.
                RenderUtil.applyGroupColumn(levelData, config.get(0));
                buildMergedCells(levelData, positionData, cell, colIndex);
            }
            return levelData;
        }
        // A data set name missing from the report's data list leaves the cells untouched.
        return null;
    }

    public void buildMergedCells(Map levelData, JSONObject positionData, JSONObject cell,
                                 AtomicReference<Integer> colIndex) {
        // Columns follow the map's iteration order.
        levelData.forEach((k, v) -> {
            if (v instanceof ArrayList) {
                JSONObject cloneCell = new JSONObject(true);
                cloneCell.putAll(cell);
                cloneCell.put("text", k);
                List list = (List) v;
                if (oConvertUtils.isNotEmpty(list)) {
                    // A leaf list of n rows gives merge [0, n-1], so the clone spans n columns.
                    Integer[] merge = {0, list.size() - 1};
                    cloneCell.put("merge", merge);
                }
                positionData.put(colIndex.toString(), cloneCell);
                // Advances by the list size: from column 3, a list of 2 places the cell at 3 and
                // moves to 5; an empty list gets no merge and does not advance, so the next group
                // overwrites that column.
                colIndex.getAndSet(colIndex.get() + 1 + list.size() - 1);
            } else {
                // Any non-list value is treated as a nested map and flattened recursively, so only
                // leaf lists produce cells.
                Map entry = (Map) v;
                buildMergedCells(entry, positionData, cell, colIndex);
            }
        });
    }
}

/*
 * Contract for strategies that render one template row: support picks the handler for a row,
 * beforeRenderRows and beforeRenderRow run ahead of render, and afterRenderRow follows it. Data
 * set names are read from a cell text through getDataSetKey.
 */
package org.jeecg.modules.jmreport.desreport.render.handler;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;

public interface RowRenderHandler {

    boolean support(JSONObject rowObj);

    String getTemplate(String text, Integer index, String reportDbName, JSONObject currentRow, JSONObject lastRow);

    /**
     * 获取行模板数据
     *
     * @param rows       报表行信息
     * @return 模板数据
     */
    default JSONObject beforeRenderRows(RenderInfo renderInfo, JSONObject rows) {
        return rows;
    }

    default JSONObject beforeRenderRow(RenderInfo renderInfo, JSONObject rows, JSONObject currentRow, Integer rowIndex) {
        return null;
    }

    JSONObject render(RenderInfo renderInfo, JSONObject rows, JSONObject rowObj, Integer rowIndex, Integer endIndex);

    /**
     * 获取数据
     */
    Object getData(RenderInfo renderInfo, ReportDbInfo reportDbInfo);

    /**
     * 获取数据集名称
     */
    default String getDataSetKey(String text) {
        String dataSetKey = RegexMatches.matchGroup(text, 1);
        // A group such as orders_index becomes orders, since everything from the first _index on
        // is cut off; text without _index, or an empty match, is returned as is.
        if (oConvertUtils.isNotEmpty(dataSetKey) && dataSetKey.contains("_index")) {
            dataSetKey = dataSetKey.substring(0, dataSetKey.indexOf("_index"));
        }
        return dataSetKey;
    }

    default JSONObject afterRenderRow(RenderInfo renderInfo, JSONObject row, JSONObject dynamicRowObj,
                                                     Integer dynamicRowEndIndex) {
        // By default the dynamic row object passes through unchanged.
        return dynamicRowObj;
    }
}

/*
 * Contract for strategies that render a report's whole rows object in one call, chosen by support
 * from the render info and rows; getTemplate returns null and afterRender passes its row object
 * through unless a strategy overrides them.
 */
package org.jeecg.modules.jmreport.desreport.render.handler;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;

public interface RowsRenderHandler {

    boolean support(RenderInfo renderInfo, JSONObject rows);

    default String getTemplate(String content, Integer rowKey, String dataSetKey, JSONObject currentRow, JSONObject lastRow) {
        return null;
    }

    JSONObject render(RenderInfo renderInfo, JSONObject rows);

    /**
     * 获取数据
     */
    Object getData(ReportDbInfo reportDbInfo);

    /**
     * 获取数据集名称
     */
    default String getDataSetKey(String text) {
        // Takes regex group 1 as is, without the _index trimming that the single-row handler
        // applies.
        return RegexMatches.extractGroup(text, 1);
    }

    default JSONObject afterRender(RenderInfo renderInfo, JSONObject row, JSONObject dynamicRowObj,
                                                     Integer dynamicRowEndIndex) {
        return dynamicRowObj;
    }

}

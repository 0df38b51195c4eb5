package org.jeecg.modules.jmreport.desreport.render.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import org.jeecg.modules.jmreport.desreport.model.RenderInfo;

/**
 * Cell-level strategy. support tests one cell's text, beforeRender rewrites the cell in place, and
 * render may return group data.
 */
public interface CellsRenderHandler {
    /**
     * 判断是否满足匹配条件
     *
     * @param positionData 单元格数据，eg. {"t": 3,"text": "123^","style": 83,"columnIndex": 2,"merge": [0,2]}
     * @param text         单元格数据内容
     * @return true：具备处理条件，false：不具备处理条件
     */
    boolean support(JSONObject positionData, String text);

    /**
     * 渲染前处理单元格数据
     *
     * @param positionData 单元格
     * @param text         单元格内容
     */
    void beforeRender(RenderInfo renderInfo, JSONObject positionData, String text);

    /**
     * 渲染单元格
     *
     * @param renderInfo 报表信息
     * @param row        data.template.rows
     * @param rowIndex   行索引
     * @param cells      行单元格
     * @param cell       单元格
     * @param cellKey    单元格坐标
     * @param cellText   单元格内容
     * @param groupData  已经计算的分组数据 主要用于Map分组数据
     * @return 分组数据，未处理时为null
     */
    default Map render(RenderInfo renderInfo, JSONObject row, Integer rowIndex, JSONObject cells,
                       JSONObject cell, String cellKey, String cellText, Map groupData) {
        // Null means not handled. Handlers that only rewrite the cell in beforeRender need not
        // override this.
        return null;
    }
}

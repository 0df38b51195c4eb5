package org.jeecg.modules.jmreport.desreport.render.strategy.base;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.BaseRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 抽象渲染策略
 */
public abstract class AbstractRenderStrategy implements BaseRenderHandler {
    private static final Logger logger = LoggerFactory.getLogger(AbstractRenderStrategy.class);
    @Autowired
    Map<String, CellsRenderHandler> cellsRenderHandlerMap;

    @Autowired
    Map<String, RowRenderHandler> rowRenderHandlerMap;

    @Autowired
    Map<String, RowsRenderHandler> rowsRenderHandlerMap;

    /**
     * 报表信息
     */
    public JimuReport report = null;
    /**
     * 报表数据
     */
    public Map<String, Object> dataList;
    /**
     * 报表json
     */
    public JSONObject reportJson;
    /**
     * 循环块
     */
    public JSONArray loopBlockList;
    /**
     * 行json
     */
    public JSONObject rows;
    /**
     * 列json
     */
    public JSONObject cols;

    /**
     * 是否支持
     * @param clazz Class
     * @param renderInfo RenderInfo
     * @return boolean
     */
    public boolean matchesStrategy(Class clazz,RenderInfo renderInfo) {
        String strategyName = renderInfo.getStrategyName();
        if (ObjectUtil.isNotEmpty(strategyName)) {
            return clazz.getSimpleName().equals(strategyName);
        } else {
            return false;
        }
    }

    /**
     * 是否支持
     * @param renderInfo RenderInfo
     * @return boolean
     */
    @Override
    public abstract boolean support(RenderInfo renderInfo);

    /**
     * 赋值合并信息
     *
     * @param renderInfo RenderInfo
     */
    private void applyMerges(RenderInfo renderInfo) {
        JSONArray json = reportJson.getJSONArray("merges");
        if (ObjectUtil.isEmpty(json)) {
            json = new JSONArray();
        }
        renderInfo.setMerges(json);
    }


    /**
     * 渲染前
     * @param renderInfo RenderInfo
     */
    @Override
    public void beforeRender(RenderInfo renderInfo) {
        report = renderInfo.getReport();
        dataList = report.getDataList();
        reportJson = JSONObject.parseObject(this.report.getJsonStr(), Feature.OrderedField);
        rows = reportJson.getJSONObject("rows");
        cols = reportJson.getJSONObject("cols");
        loopBlockList = reportJson.getJSONArray("loopBlockList");

        List groupRightColumns = RenderUtil.findRightGroups(rows);
        List groupColumnList = ReportUtil.parseGroupDefinitions(rows);
        renderInfo.setGroupRightColumns(groupRightColumns);
        renderInfo.setGroupColumnList(groupColumnList);
        renderInfo.setLoopBlockList(loopBlockList);


        // 赋值合并信息
        applyMerges(renderInfo);
    }


}

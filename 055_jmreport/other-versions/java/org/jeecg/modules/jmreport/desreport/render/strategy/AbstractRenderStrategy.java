package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.util.oConvertUtils;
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
 * 抽象报表渲染策略父类，实现通用逻辑复用
 */
public abstract class AbstractRenderStrategy implements BaseRenderHandler {
    private static final Logger log = LoggerFactory.getLogger(AbstractRenderStrategy.class);

    @Autowired
    Map<String, CellsRenderHandler> cellsRenderHandlerMap;

    @Autowired
    Map<String, RowRenderHandler> rowRenderHandlerMap;

    @Autowired
    Map<String, RowsRenderHandler> rowsRenderHandlerMap;
    
    public JimuReport report = null;

    public Map<String, Object> dataList;

    public JSONObject json;
    public JSONArray loopBlockList;
    public JSONArray qrcodeList;
    public JSONArray chartList;
    public JSONArray imgList;
    public JSONObject rows;
    public JSONObject cols;
    public Integer fixedColumnCount = 0;

    
    /**
     * 判断是否支持当前渲染策略
     * @param clz 策略类型
     * @param renderInfo 渲染参数
     * @return 是否支持
     */
    public boolean matchesStrategy(Class clz, RenderInfo renderInfo) {
        String strategyName = renderInfo.getStrategyName();
        if (oConvertUtils.isNotEmpty(strategyName)) {
            return clz.getSimpleName().equals(strategyName);
        }
        return false;
    }

    @Override
    public abstract boolean support(RenderInfo renderInfo);

    /**
     * 获取合并单元格信息
     * @param renderInfo
     */
    private void fillMerges(RenderInfo renderInfo) {
        JSONArray jsonArray = json.getJSONArray("merges");
        if (oConvertUtils.isEmpty(jsonArray)) {
            jsonArray = new JSONArray();
        }
        renderInfo.setMerges(jsonArray);
    }

    /**
     * 初始化渲染参数
     * @param renderInfo
     */
    @Override
    public void beforeRender(RenderInfo renderInfo) {
        report = renderInfo.getReport();
        dataList = report.getDataList();
        json = JSONObject.parseObject(report.getJsonStr(), Feature.OrderedField);
        rows = json.getJSONObject("rows");
        cols = json.getJSONObject("cols");

        loopBlockList = json.getJSONArray("loopBlockList");
        this.qrcodeList = json.getJSONArray("qrcodeList");
        this.chartList = json.getJSONArray("chartList");
        this.imgList = json.getJSONArray("imgList");

        List groupColumnRightList = RenderUtil.getGroupRightColumns(rows);
        fixedColumnCount = RenderUtil.getFixedColumnCount(rows);
        List groupColumnList = ReportUtil.getGroupColumnList(rows);
        renderInfo.setGroupRightColumns(groupColumnRightList);
        renderInfo.setGroupColumnList(groupColumnList);
        renderInfo.setLoopBlockList(loopBlockList);
        renderInfo.setCols(cols);
        fillMerges(renderInfo);
    }

}

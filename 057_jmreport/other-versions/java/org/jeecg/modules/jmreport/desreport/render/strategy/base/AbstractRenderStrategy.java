/*
 * Base of the render strategies: it holds the state of one report render and prepares it for
 * subclasses, which decide in support whether they handle a RenderInfo. beforeRender must run
 * first on the rendering thread. It stores the report and its data, parses the report JSON, and
 * splits out rows, cols and loopBlockList. It then puts the group columns, loop blocks and merges
 * into the RenderInfo. The strategy is one shared bean, so this state lives in ThreadLocals, and
 * the getters return null on a thread where beforeRender has not run.
 */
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
    /**
     * Spring fills this with every CellsRenderHandler bean, keyed by bean name, and the two maps
     * below work the same way for row and rows handlers.
     */
    @Autowired
    Map<String, CellsRenderHandler> cellsRenderHandlerMap;

    @Autowired
    Map<String, RowRenderHandler> rowRenderHandlerMap;

    @Autowired
    Map<String, RowsRenderHandler> rowsRenderHandlerMap;

    /**
     * 报表信息
     */
    private final ThreadLocal<JimuReport> report = new ThreadLocal<>();
    /**
     * 报表数据
     */
    private final ThreadLocal<Map<String, Object>> dataList = new ThreadLocal<>();
    /**
     * 报表json
     */
    private final ThreadLocal<JSONObject> reportJson = new ThreadLocal<>();
    /**
     * 循环块
     */
    private final ThreadLocal<JSONArray> loopBlockList = new ThreadLocal<>();
    /**
     * 行json
     */
    private final ThreadLocal<JSONObject> rows = new ThreadLocal<>();
    /**
     * 列json
     */
    private final ThreadLocal<JSONObject> cols = new ThreadLocal<>();

    /**
     * The strategy is one shared bean, so the state of a render lives in ThreadLocals, set by
     * beforeRender and read by render on the same thread.
     */
    public JimuReport getReport() {
        return this.report.get();
    }

    public void setReport(JimuReport report) {
        this.report.set(report);
    }

    public Map<String, Object> getDataList() {
        return this.dataList.get();
    }

    public void setDataList(Map<String, Object> dataList) {
        this.dataList.set(dataList);
    }

    public JSONObject getReportJson() {
        return this.reportJson.get();
    }

    public void setReportJson(JSONObject reportJson) {
        this.reportJson.set(reportJson);
    }

    public JSONArray getLoopBlockList() {
        return this.loopBlockList.get();
    }

    public void setLoopBlockList(JSONArray loopBlockList) {
        this.loopBlockList.set(loopBlockList);
    }

    public JSONObject getRows() {
        return this.rows.get();
    }

    public void setRows(JSONObject rows) {
        this.rows.set(rows);
    }

    public JSONObject getCols() {
        return this.cols.get();
    }

    public void setCols(JSONObject cols) {
        this.cols.set(cols);
    }

    /**
     * 是否支持
     * @param clazz Class
     * @param renderInfo RenderInfo
     * @return boolean
     */
    public boolean matchesStrategy(Class clazz,RenderInfo renderInfo) {
        // Matches on the class's simple name only, so TableRenderStrategy.class matches the name
        // "TableRenderStrategy", and an empty or null name matches no strategy.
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
        // A missing or empty "merges" array is replaced by a new empty one, so RenderInfo always
        // gets a non-null list that later row strategies can add merge ranges to.
        JSONArray json = getReportJson().getJSONArray("merges");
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
        // Order matters here, because each step reads what the step before it stored. The report
        // must be set before its JSON is parsed, and the JSON before rows, cols and loop blocks
        // are taken from it. OrderedField keeps rows and cells in their stored key order.
        setReport(renderInfo.getReport());
        setDataList(getReport().getDataList());
        setReportJson(JSONObject.parseObject(this.getReport().getJsonStr(), Feature.OrderedField));
        setRows(getReportJson().getJSONObject("rows"));
        setCols(getReportJson().getJSONObject("cols"));
        setLoopBlockList(getReportJson().getJSONArray("loopBlockList"));

        // Both group lists are built from the parsed rows, so setRows must have run first, and
        // both go to RenderInfo for the row strategies.
        List groupRightColumns = RenderUtil.findRightGroups(getRows());
        List groupColumnList = ReportUtil.parseGroupDefinitions(getRows());
        renderInfo.setGroupRightColumns(groupRightColumns);
        renderInfo.setGroupColumnList(groupColumnList);
        renderInfo.setLoopBlockList(getLoopBlockList());


        // 赋值合并信息
        applyMerges(renderInfo);
    }


}

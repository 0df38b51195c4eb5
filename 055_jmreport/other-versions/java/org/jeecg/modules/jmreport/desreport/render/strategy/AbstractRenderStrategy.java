/*
 * Keeps the per-thread state of one report render for the strategy beans, plus the three handler
 * maps that Spring fills with every bean of each type, keyed by bean name. beforeRender must run
 * first. It parses the report's JSON string, stores the rows, cols and layer lists in
 * ThreadLocals, and copies group columns, loop blocks, cols and merges into the RenderInfo. A
 * subclass's render then reads the same values on the same thread. Subclasses decide support,
 * usually through matchesStrategy.
 */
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

    /**
     * Handlers are looked up here by iterating these maps, so a handler applies only if it is
     * registered as a Spring bean.
     */
    @Autowired
    Map<String, CellsRenderHandler> cellsRenderHandlerMap;

    @Autowired
    Map<String, RowRenderHandler> rowRenderHandlerMap;

    @Autowired
    Map<String, RowsRenderHandler> rowsRenderHandlerMap;
    
    /**
     * The strategy is one shared bean, so the state of a render lives in ThreadLocals, set by
     * beforeRender and read by render on the same thread.
     */
    private final ThreadLocal<JimuReport> report = new ThreadLocal<>();
    private final ThreadLocal<Map<String, Object>> dataList = new ThreadLocal<>();
    private final ThreadLocal<JSONObject> json = new ThreadLocal<>();
    private final ThreadLocal<JSONArray> loopBlockList = new ThreadLocal<>();
    private final ThreadLocal<JSONArray> qrcodeList = new ThreadLocal<>();
    private final ThreadLocal<JSONArray> chartList = new ThreadLocal<>();
    private final ThreadLocal<JSONArray> imgList = new ThreadLocal<>();
    private final ThreadLocal<JSONObject> rows = new ThreadLocal<>();
    private final ThreadLocal<JSONObject> cols = new ThreadLocal<>();
    /**
     * Starts at 0 on every thread, so a read before beforeRender gives 0 rather than null.
     */
    private final ThreadLocal<Integer> fixedColumnCount = ThreadLocal.withInitial(() -> 0);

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

    public JSONObject getJson() {
        return this.json.get();
    }

    public void setJson(JSONObject json) {
        this.json.set(json);
    }

    public JSONArray getLoopBlockList() {
        return this.loopBlockList.get();
    }

    public void setLoopBlockList(JSONArray loopBlockList) {
        this.loopBlockList.set(loopBlockList);
    }

    public JSONArray getQrcodeList() {
        return this.qrcodeList.get();
    }

    public void setQrcodeList(JSONArray qrcodeList) {
        this.qrcodeList.set(qrcodeList);
    }

    public JSONArray getChartList() {
        return this.chartList.get();
    }

    public void setChartList(JSONArray chartList) {
        this.chartList.set(chartList);
    }

    public JSONArray getImgList() {
        return this.imgList.get();
    }

    public void setImgList(JSONArray imgList) {
        this.imgList.set(imgList);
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

    public Integer getFixedColumnCount() {
        return this.fixedColumnCount.get();
    }

    public void setFixedColumnCount(Integer fixedColumnCount) {
        this.fixedColumnCount.set(fixedColumnCount);
    }

    
    /**
     * 判断是否支持当前渲染策略
     * @param clz 策略类型
     * @param renderInfo 渲染参数
     * @return 是否支持
     */
    public boolean matchesStrategy(Class clz, RenderInfo renderInfo) {
        // True only when the requested name equals the class's simple name, e.g.
        // "BaseRenderStrategy". A missing or empty name matches no strategy.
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
        // When the template has no usable "merges" entry, an empty array is stored instead. Code
        // that later reads renderInfo.getMerges() then always gets an array.
        JSONArray jsonArray = getJson().getJSONArray("merges");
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
        // Order matters: every later line reads getReport() or getJson(), so the report and then
        // the parsed JSON must be set first.
        setReport(renderInfo.getReport());
        setDataList(getReport().getDataList());
        // Feature.OrderedField keeps keys in document order. Rows and cells are then iterated in
        // template order, which buildRows relies on when it renumbers rows.
        setJson(JSONObject.parseObject(getReport().getJsonStr(), Feature.OrderedField));
        setRows(getJson().getJSONObject("rows"));
        setCols(getJson().getJSONObject("cols"));

        setLoopBlockList(getJson().getJSONArray("loopBlockList"));
        this.setQrcodeList(getJson().getJSONArray("qrcodeList"));
        this.setChartList(getJson().getJSONArray("chartList"));
        this.setImgList(getJson().getJSONArray("imgList"));

        // These values come from the template rows before any rendering. fixedColumnCount later
        // decides which columns keep or receive "virtual" markers.
        List groupColumnRightList = RenderUtil.getGroupRightColumns(getRows());
        setFixedColumnCount(RenderUtil.getFixedColumnCount(getRows()));
        List groupColumnList = ReportUtil.getGroupColumnList(getRows());
        renderInfo.setGroupRightColumns(groupColumnRightList);
        renderInfo.setGroupColumnList(groupColumnList);
        renderInfo.setLoopBlockList(getLoopBlockList());
        renderInfo.setCols(getCols());
        // Runs last because it reads the parsed JSON set above.
        fillMerges(renderInfo);
    }

}

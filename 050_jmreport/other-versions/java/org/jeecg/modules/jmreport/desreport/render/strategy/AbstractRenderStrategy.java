/*
 * Base for report render strategies: beforeRender parses the report's design JSON and splits its
 * rows, cols, merges and element lists into per-thread state, and a subclass's render reads that
 * state back. Rows are rebuilt with every index from zero to the highest present, and group-column
 * data derived from them is stored on the RenderInfo. A strategy is chosen when its simple class
 * name equals the strategy name in the RenderInfo.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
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
 * @Description: 报表渲染抽象策略
 */
public abstract class AbstractRenderStrategy implements BaseRenderHandler {

    private static final Logger logger = LoggerFactory.getLogger(AbstractRenderStrategy.class);

    /**
     * Spring fills each map with every bean of the handler type, keyed by bean name; subclasses
     * scan these maps in their iteration order.
     */
    @Autowired
    Map<String, CellsRenderHandler> cellsRenderHandlerMap;

    @Autowired
    Map<String, RowRenderHandler> rowRenderHandlerMap;

    @Autowired
    Map<String, RowsRenderHandler> rowsRenderHandlerMap;

    /**
     * Holds the report whose jsonStr is parsed and later overwritten by the subclass.
     */
    private final ThreadLocal<JimuReport> report = new ThreadLocal<>();

    private final ThreadLocal<Map<String, Object>> dataList = new ThreadLocal<>();

    /**
     * Starts as an empty insertion-ordered object, so a getter call before beforeRender returns an
     * empty object rather than null.
     */
    private final ThreadLocal<JSONObject> json = ThreadLocal.withInitial(() -> new JSONObject(true));

    private final ThreadLocal<JSONArray> loopBlocks = new ThreadLocal<>();

    private final ThreadLocal<JSONArray> qrcodes = new ThreadLocal<>();

    private final ThreadLocal<JSONArray> charts = new ThreadLocal<>();

    private final ThreadLocal<JSONArray> images = new ThreadLocal<>();

    /**
     * Also defaults to an ordered empty object, because row order decides output row numbering.
     */
    private final ThreadLocal<JSONObject> rows = ThreadLocal.withInitial(() -> new JSONObject(true));

    private final ThreadLocal<JSONObject> cols = new ThreadLocal<>();

    /**
     * Defaults to 0, so with no group columns every column counts as at or after the boundary.
     */
    private final ThreadLocal<Integer> groupColumnCount = ThreadLocal.withInitial(() -> 0);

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

    public JSONObject getJson() {
        return this.json.get();
    }

    public void setJson(JSONObject json) {
        this.json.set(json);
    }

    public JSONArray getLoopBlocks() {
        return this.loopBlocks.get();
    }

    public void setLoopBlocks(JSONArray loopBlocks) {
        this.loopBlocks.set(loopBlocks);
    }

    public JSONArray getQrcodes() {
        return this.qrcodes.get();
    }

    public void setQrcodes(JSONArray qrcodes) {
        this.qrcodes.set(qrcodes);
    }

    public JSONArray getCharts() {
        return this.charts.get();
    }

    public void setCharts(JSONArray charts) {
        this.charts.set(charts);
    }

    public JSONArray getImages() {
        return this.images.get();
    }

    public void setImages(JSONArray images) {
        this.images.set(images);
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

    public Integer getGroupColumnCount() {
        return this.groupColumnCount.get();
    }

    public void setGroupColumnCount(Integer groupColumnCount) {
        this.groupColumnCount.set(groupColumnCount);
    }

    /**
     * 匹配指定class是否匹配传入策略名字
     *
     * @param s
     * @param renderInfo
     * @return
     */
    public boolean matchesStrategy(Class s, RenderInfo renderInfo) {
        // An empty strategy name matches no class, so such a RenderInfo is supported by none of
        // the strategies that use this test.
        String strategyName = renderInfo.getStrategyName();
        if (oConvertUtils.isNotEmpty(strategyName)) {
            return s.getSimpleName().equals(strategyName);
        }
        return false;
    }

    @Override
    public abstract boolean support(RenderInfo renderInfo);

    private void applyMerges(RenderInfo renderInfo) {
        // A design with no merges still yields an empty array on the RenderInfo, so later code
        // never sees null merges.
        JSONArray merges = getJson().getJSONArray("merges");
        if (oConvertUtils.isEmpty(merges)) {
            merges = new JSONArray();
        }
        renderInfo.setMerges(merges);
    }

    @Override
    public void beforeRender(RenderInfo renderInfo) {
        this.setReport(renderInfo.getReport());
        this.setDataList(getReport().getDataList());
        // OrderedField keeps JSON key order as written, which the row-by-row rendering relies on.
        this.setJson(JSONObject.parseObject(getReport().getJsonStr(), Feature.OrderedField));
        this.setRows(getJson().getJSONObject("rows"));
        // 规范化行数据,使 rows excel行号规整
        this.normalizeRows();
        this.setCols(getJson().getJSONObject("cols"));
        this.setLoopBlocks(getJson().getJSONArray("loopBlockList"));
        this.setQrcodes(getJson().getJSONArray("qrcodeList"));
        this.setCharts(getJson().getJSONArray("chartList"));
        this.setImages(getJson().getJSONArray("imgList"));
        // The right-side group columns and the dynamic-text count are both taken from the
        // normalized rows; the count is stored per thread as the group column boundary.
        List groupRightColumns = RenderUtil.collectGroupRightColumns(getRows());
        this.setGroupColumnCount(RenderUtil.countDynamicTextsInRows(getRows()));
        List groupColumnList = ReportUtil.collectGroupColumns(getRows());
        renderInfo.setGroupRightColumns(groupRightColumns);
        renderInfo.setGroupColumnList(groupColumnList);
        renderInfo.setLoopBlockList(getLoopBlocks());
        renderInfo.setCols(getCols());
        // Runs last, after setJson has stored the parsed design that it reads.
        applyMerges(renderInfo);
    }

    /**
     * 规整rows对象的行数
     */
    private void normalizeRows() {
        // Rebuilds rows with one entry per index from 0 to the highest key, keeping len. For
        // example, keys 0 and 2 plus len 50 become 0, an empty object at 1, 2, and len 50. Entries
        // whose value is not an object, and any negative keys, are left out.
        JSONObject newRows = new JSONObject(true);
        if (oConvertUtils.isNotEmpty(getRows())) {
            List keyList = new ArrayList();
            for (Map.Entry<String, Object> rowEntry : getRows().entrySet()) {
                // Only object values count as rows, so the numeric len entry is skipped; a
                // non-numeric key holding an object makes parseInt throw.
                if (rowEntry.getValue() instanceof JSONObject) {
                    Object rowKey = rowEntry.getKey();
                    if (oConvertUtils.isNotEmpty(rowKey)) {
                        keyList.add(Integer.parseInt(rowKey.toString()));
                    }
                }
            }
            // With no row keys the maximum is -1, so the fill loop below runs zero times.
            Integer maxKey = keyList.isEmpty() ? -1 : (Integer) Collections.max(keyList);
            if (oConvertUtils.isNotEmpty(maxKey)) {
                for (int i = 0; i <= maxKey; i++) {
                    // Boxed ints compare by value, so contains finds the parsed key.
                    if (!keyList.contains(i)) {
                        newRows.put(i + "", new JSONObject());
                    } else {
                        newRows.put(i + "", getRows().getJSONObject(i + ""));
                    }
                }
                Integer len = getRows().getInteger("len");
                if (oConvertUtils.isNotEmpty(len)) {
                    newRows.put("len", len);
                }
            }
            // Replaces the thread's rows even when no index was filled, so rows holding only len
            // lose it.
            setRows(newRows);
        }
    }

}

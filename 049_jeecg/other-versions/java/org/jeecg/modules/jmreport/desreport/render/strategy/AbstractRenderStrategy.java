/*
 * Base class for report render strategies that holds one render's working state in per-thread
 * slots, so a single shared instance can prepare several reports on different threads at once.
 * prepare takes the report from a RenderInfo, then reads its data map and template JSON. It pads
 * the template's rows, derives group columns and a tag count from them, and writes those plus loop
 * blocks, columns and merges back into the RenderInfo. The getters read whatever the current
 * thread last set. reset returns most slots to their starting values, but not the tag count.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description: 抽象的渲染策略
 */
@Slf4j
public abstract class AbstractRenderStrategy implements RenderStrategy {

    // 单元格渲染
    @Autowired
    Map<String, CellsRenderHandler> cellsRenderHandlerMap;

    // 行渲染
    @Autowired
    Map<String, RowRenderHandler> rowRenderHandlerMap;

    // 多行渲染
    @Autowired
    Map<String, RowsRenderHandler> rowsRenderHandlerMap;


    /**
     * Each slot is per thread. Only jsonObject and rows start as empty ordered JSONObjects, so
     * their getters return an object even before prepare runs; the other slots start as null.
     */
    private final ThreadLocal<JimuReport> jimuReport = ThreadLocal.withInitial(() -> null);
    private final ThreadLocal<Map<String, Object>> dataList = new ThreadLocal<>();
    private final ThreadLocal<JSONObject> jsonObject = ThreadLocal.withInitial(
            () -> new JSONObject(true));
    private final ThreadLocal<JSONArray> loopBlockList = new ThreadLocal<>();
    private final ThreadLocal<JSONArray> qrCodeList = new ThreadLocal<>();
    private final ThreadLocal<JSONArray> chartList = new ThreadLocal<>();
    private final ThreadLocal<JSONArray> imgList = new ThreadLocal<>();
    private final ThreadLocal<JSONObject> rows = ThreadLocal.withInitial(
            () -> new JSONObject(true));
    private final ThreadLocal<JSONObject> cols = new ThreadLocal<>();

    /**
     * Starts at 0 on each thread. reset leaves it alone, so it keeps the last count until the next
     * prepare overwrites it.
     */
    private final ThreadLocal<Integer> tagCount = ThreadLocal.withInitial(() -> 0);


    public JimuReport getJimuReport() {
        return this.jimuReport.get();
    }

    public void setJimuReport(JimuReport jimuReport) {
        this.jimuReport.set(jimuReport);
    }

    public Map<String, Object> getDataList() {
        return this.dataList.get();
    }

    public void setDataList(Map<String, Object> dataList) {
        this.dataList.set(dataList);
    }

    public JSONObject getJsonObject() {
        return this.jsonObject.get();
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject.set(jsonObject);
    }

    public JSONArray getLoopBlockList() {
        return this.loopBlockList.get();
    }

    public void setLoopBlockList(JSONArray loopBlockList) {
        this.loopBlockList.set(loopBlockList);
    }

    public JSONArray getQrCodeList() {
        return this.qrCodeList.get();
    }

    public void setQrCodeList(JSONArray qrCodeList) {
        this.qrCodeList.set(qrCodeList);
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

    public Integer getTagCount() {
        return this.tagCount.get();
    }

    public void setTagCount(Integer tagCount) {
        this.tagCount.set(tagCount);
    }

    /**
     * Compares the class's simple name with the requested strategy name, case-sensitively. For
     * example, "XStrategy" matches only a class named XStrategy. A null or empty strategy name
     * never matches.
     */
    public boolean isStrategyMatch(Class c, RenderInfo renderInfo) {
        String strategyName = renderInfo.getStrategyName();
        // 按类名匹配渲染策略
        if (OkConvertUtils.isNotEmpty(strategyName)) {
            return c.getSimpleName().equals(strategyName);
        }
        return false;
    }

    @Override
    public abstract boolean supportsStrategy(RenderInfo renderInfo);

    /**
     * Falls back to an empty array when the template has no "merges" entry, so callers of
     * RenderInfo.getMerges never see null.
     */
    private void applyMerges(RenderInfo renderInfo) {
        // 合并单元格
        JSONArray mergeArray = this.getJsonObject().getJSONArray("merges");
        if (OkConvertUtils.isEmpty(mergeArray)) {
            mergeArray = new JSONArray();
        }
        renderInfo.setMerges(mergeArray);

    }

    /**
     * The report must be set first because the data list and template are read from it; a
     * RenderInfo without a report fails on the next line. Rows are normalized before the group
     * columns and tag count are computed, so those helpers see the padded rows.
     */
    @Override
    public void prepare(RenderInfo renderInfo) {
        this.setJimuReport(renderInfo.getReport());

        this.setDataList(this.getJimuReport().getDataList());

        // 模板
        this.setJsonObject(this.getJimuReport().getJsonStrJson());

        // 行数据
        this.setRows(this.getJsonObject().getJSONObject("rows"));
        // 补齐空行
        this.normalizeRows();

        // These are read directly from the template and stay null when the key is absent.
        this.setCols(this.getJsonObject().getJSONObject("cols"));
        this.setLoopBlockList(this.getJsonObject().getJSONArray("loopBlockList"));
        this.setQrCodeList(this.getJsonObject().getJSONArray("qrcodeList"));
        this.setChartList(this.getJsonObject().getJSONArray("chartList"));
        this.setImgList(this.getJsonObject().getJSONArray("imgList"));

        List rowGroupRightInfoList = RenderUtil.getGroupRightColumns(this.getRows());
        this.setTagCount(RenderUtil.countTags(this.getRows()));
        // 计算应该分组的列
        List groupColumnList = ReportUtil.getGroupColumns(this.getRows());

        // 分组右移列
        renderInfo.setGroupRightColumns(rowGroupRightInfoList);
        // 分组列
        renderInfo.setGroupColumnList(groupColumnList);

        renderInfo.setLoopBlockList(this.getLoopBlockList());
        renderInfo.setCols(this.getCols());

        // 初始化合并单元格
        this.applyMerges(renderInfo);

    }

    // 规范rows 主要是对开头的空行补齐空白
    private void normalizeRows() {
        // Only entries whose value is a JSONObject count as rows, so a numeric "len" entry is
        // skipped. Each such key must parse as an integer, or parseInt throws. For keys "0" and
        // "3", max is 3, so the result holds "0", an empty "1", an empty "2" and "3". The loop
        // runs in ascending order, and the ordered JSONObject keeps that order.
        JSONObject normalizeRows = new JSONObject(true);
        if (OkConvertUtils.isNotEmpty(this.getRows())) {
            List<Integer> rowKeys = new ArrayList<>();
            for (Map.Entry<String, Object> rowEntry : this.getRows().entrySet()) {
                if (rowEntry.getValue() instanceof JSONObject) {
                    Object key = rowEntry.getKey();
                    if (OkConvertUtils.isNotEmpty(key)) {
                        rowKeys.add(Integer.parseInt(key.toString()));
                    }
                }
            }

            // With no row entries at all, the original rows object is kept unchanged.
            if (OkConvertUtils.isNotEmpty(rowKeys)) {
                Integer rowsMax = Collections.max(rowKeys);
                if (OkConvertUtils.isNotEmpty(rowsMax)) {
                    for (int i = 0; i <= rowsMax; i++) {
                        if (!rowKeys.contains(i)) {
                            normalizeRows.put(i + "", new JSONObject());
                        } else {
                            JSONObject tmp = this.getRows().getJSONObject(i + "");
                            normalizeRows.put(i + "", tmp);
                        }
                    }
                    // "len" is copied back by hand because the loop rebuilds only numbered rows.
                    // Any other non-row keys are dropped from the new object.
                    Integer len = this.getRows().getInteger("len");
                    if (OkConvertUtils.isNotEmpty(len)) {
                        normalizeRows.put("len", len);
                    }

                }
                // Replaces the thread's rows with the padded copy; the template's own rows object
                // is not modified.
                this.setRows(normalizeRows);
            }
        }
    }

    /**
     * Gives jsonObject and rows fresh empty ordered objects, matching their starting values, while
     * the other slots become null. tagCount is not cleared here.
     */
    protected void reset() {
        this.setJimuReport(null);
        this.setDataList(null);
        this.setJsonObject(new JSONObject(true));
        this.setLoopBlockList(null);
        this.setQrCodeList(null);
        this.setChartList(null);
        this.setImgList(null);
        this.setRows(new JSONObject(true));
        this.setCols(null);
    }
}

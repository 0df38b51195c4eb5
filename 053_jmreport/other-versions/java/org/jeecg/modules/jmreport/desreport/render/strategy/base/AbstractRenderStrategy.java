/*
 * Base class for report render strategies that keeps one report's parsed layout in per-thread
 * slots, so concurrent renders on the same instance do not share state. prepare loads the report,
 * its data map and layout JSON, then normalizes the rows and reads the columns, loop blocks, QR
 * codes, charts and images. It derives group columns and a tag count from the normalized rows and
 * copies the results onto the RenderInfo. Subclasses read this state through the getters after
 * prepare, and reset puts most slots back to their starting values.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy.base;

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
import org.jeecg.modules.jmreport.desreport.render.handler.CellRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 抽象渲染报表策略
 */
@Slf4j
public abstract class AbstractRenderStrategy implements RenderStrategy {

    /**
     * 单个单元格渲染处理器
     */
    @Autowired
    Map<String, CellRenderHandler> cellsRenderHandlerMap;

    /**
     * 单行渲染处理器
     */
    @Autowired
    Map<String, RowRenderHandler> rowRenderHandlerMap;

    /**
     * 多行渲染处理器
     */
    @Autowired
    Map<String, RowsRenderHandler> rowsRenderHandlerMap;

    /**
     * 报表
     */
    private final ThreadLocal<JimuReport> jimuReport = ThreadLocal.withInitial(() -> null);

    /**
     * 存放数据源
     */
    private final ThreadLocal<Map<String, Object>> dataList = new ThreadLocal<>();

    /**
     * 报表json对象
     */
    private final ThreadLocal<JSONObject> jsonObject = ThreadLocal.withInitial(() -> new JSONObject(true));

    /**
     * 循环块
     */
    private final ThreadLocal<JSONArray> loopBlockList = new ThreadLocal<>();

    /**
     * 二维码列表
     */
    private final ThreadLocal<JSONArray> qrCodeList = new ThreadLocal<>();

    /**
     * 图表列表
     */
    private final ThreadLocal<JSONArray> chartList = new ThreadLocal<>();

    /**
     * 图片列表
     */
    private final ThreadLocal<JSONArray> imgList = new ThreadLocal<>();

    /**
     * 行配置
     */
    private final ThreadLocal<JSONObject> rows = ThreadLocal.withInitial(() -> new JSONObject(true));

    /**
     * 列配置
     */
    private final ThreadLocal<JSONObject> cols = new ThreadLocal<>();

    /**
     * Holds the tag count from RenderUtil.countTags over the normalized rows; it starts at 0 and
     * prepare sets it.
     */
    private final ThreadLocal<Integer> tagCount = ThreadLocal.withInitial(() -> 0);

    /**
     * Each accessor reads or writes only the calling thread's value. Slots without an initial
     * supplier return null until prepare sets them.
     */
    public JimuReport getJimuReport() {
        return jimuReport.get();
    }

    public void setJimuReport(JimuReport jimuReport) {
        this.jimuReport.set(jimuReport);
    }

    public Map<String, Object> getDataList() {
        return dataList.get();
    }

    public void setDataList(Map<String, Object> dataList) {
        this.dataList.set(dataList);
    }

    public JSONObject getJsonObject() {
        return jsonObject.get();
    }

    public void setJsonObject(JSONObject jsonObject) {
        this.jsonObject.set(jsonObject);
    }

    public JSONArray getLoopBlockList() {
        return loopBlockList.get();
    }

    public void setLoopBlockList(JSONArray loopBlockList) {
        this.loopBlockList.set(loopBlockList);
    }

    public JSONArray getQrCodeList() {
        return qrCodeList.get();
    }

    public void setQrCodeList(JSONArray qrCodeList) {
        this.qrCodeList.set(qrCodeList);
    }

    public JSONArray getChartList() {
        return chartList.get();
    }

    public void setChartList(JSONArray chartList) {
        this.chartList.set(chartList);
    }

    public JSONArray getImgList() {
        return imgList.get();
    }

    public void setImgList(JSONArray imgList) {
        this.imgList.set(imgList);
    }

    public JSONObject getRows() {
        return rows.get();
    }

    public void setRows(JSONObject rows) {
        this.rows.set(rows);
    }

    public JSONObject getCols() {
        return cols.get();
    }

    public void setCols(JSONObject cols) {
        this.cols.set(cols);
    }

    public Integer getTagCount() {
        return tagCount.get();
    }

    public void setTagCount(Integer tagCount) {
        this.tagCount.set(tagCount);
    }

    /**
     * 是否满足报表策略
     *
     * @param cls        当前策略类的类对象
     * @param renderInfo 渲染参数
     * @return 策略是否匹配
     */
    public boolean matchesStrategy(Class cls, RenderInfo renderInfo) {
        // Matches only when the requested name equals the class's simple name exactly, with no
        // package prefix. A null or empty name never matches.
        String strategyName = renderInfo.getStrategyName();
        if (OkConvertUtils.isNotEmpty(strategyName)) {
            return cls.getSimpleName().equals(strategyName);
        }
        return false;
    }

    @Override
    public abstract boolean supports(RenderInfo renderInfo);

    /**
     * 填充报表合并单元格配置
     *
     * @param renderInfo
     */
    private void fillMerges(RenderInfo renderInfo) {
        // When the layout has no merges entry, or OkConvertUtils treats it as empty, a new empty
        // array is stored, so RenderInfo gets an array rather than whatever the lookup returned.
        JSONArray merges = getJsonObject().getJSONArray("merges");
        if (OkConvertUtils.isEmpty(merges)) {
            merges = new JSONArray();
        }
        renderInfo.setMerges(merges);
    }

    @Override
    public void prepare(RenderInfo renderInfo) {
        // The order matters: the layout JSON must be set before rows, cols and the lists are read
        // from it. normalizeRows must run before the group and tag values below, because they read
        // getRows().
        this.setJimuReport(renderInfo.getReport());
        this.setDataList(this.getJimuReport().getDataList());
        this.setJsonObject(this.getJimuReport().getJsonStrJson());
        this.setRows(getJsonObject().getJSONObject("rows"));
        // 规范化行，补齐缺失的行号
        this.normalizeRows();
        this.setCols(getJsonObject().getJSONObject("cols"));
        // 循环块列表
        this.setLoopBlockList(getJsonObject().getJSONArray("loopBlockList"));
        // 二维码
        this.setQrCodeList(getJsonObject().getJSONArray("qrcodeList"));
        // 图表列表
        this.setChartList(getJsonObject().getJSONArray("chartList"));
        // 图片列表
        this.setImgList(getJsonObject().getJSONArray("imgList"));
        // The group right columns, tag count and group columns are all computed from the
        // gap-filled rows, not the raw row map.
        List groupRightColumn = RenderUtil.getGroupRightColumns(getRows());
        this.setTagCount(RenderUtil.countTags(getRows()));
        List groupColumnList = ReportUtil.parseGroupColumns(getRows());
        renderInfo.setGroupRightColumns(groupRightColumn);
        renderInfo.setGroupColumnList(groupColumnList);
        renderInfo.setLoopBlockList(getLoopBlockList());
        renderInfo.setCols(getCols());
        this.fillMerges(renderInfo);
    }

    /**
     * 规范化rows，从0到最大行号依次排列，缺失的行以空对象补齐。
     */
    private void normalizeRows() {
        // Uses an insertion-ordered JSONObject so rows come out in ascending index order. For
        // example, rows {"0":{..},"2":{..},"len":5} become {"0":{..},"1":{},"2":{..},"len":5}.
        // Other non-numeric keys are dropped.
        JSONObject newRows = new JSONObject(true);
        if (OkConvertUtils.isNotEmpty(this.getRows())) {
            List<Integer> rowKeys = new ArrayList<>();
            for (Map.Entry rowEntry : this.getRows().entrySet()) {
                Object row = rowEntry.getValue();
                if (row instanceof JSONObject) {
                    Object key = rowEntry.getKey();
                    // Only entries whose value is a JSONObject and whose key is all digits count
                    // as rows, so "len", which holds a number, is skipped here.
                    if (OkConvertUtils.isNotEmpty(key) && key.toString().matches("\\d+")) {
                        rowKeys.add(Integer.parseInt(key.toString()));
                    }
                }
            }
            if (OkConvertUtils.isNotEmpty(rowKeys)) {
                // The highest row index sets how far the loop fills, so a lone key "3" produces
                // rows 0 to 3.
                Integer maxValue = Collections.<Integer>max(rowKeys);
                if (OkConvertUtils.isNotEmpty(maxValue)) {
                    // The bound is inclusive so the highest row itself is copied. Any index below
                    // it that was not collected gets an empty object.
                    for (int i = 0; i <= maxValue; i++) {
                        if (!rowKeys.contains(i)) {
                            newRows.put("" + i, new JSONObject());
                        } else {
                            newRows.put("" + i, this.getRows().getJSONObject("" + i));
                        }
                    }
                    // "len" is carried over only when the original rows have it.
                    Integer len = this.getRows().getInteger("len");
                    if (OkConvertUtils.isNotEmpty(len)) {
                        newRows.put("len", len);
                    }
                }
                // Rows are replaced only when at least one numeric row key was found. Otherwise
                // the original rows object is left unchanged.
                this.setRows(newRows);
            }
        }
    }

    /**
     * 重置ThreadLocal资源数据
     */
    protected void reset() {
        // Clears this thread's slots so a reused thread does not carry one report's data into the
        // next render. The JSON and rows slots go back to empty ordered objects rather than null,
        // matching their initial suppliers.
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

/*
 * Keeps one report's render state in ThreadLocals, so a single strategy bean can serve concurrent
 * renders without threads seeing each other's rows or lists. initialize unpacks the report's JSON
 * into that state: rows, cols, loop blocks, and the qrcode, chart and image lists. It fills gaps
 * in the row numbering and copies group columns, loop blocks, cols and merges onto the RenderInfo.
 * A subclass's render then reads the same thread's state through the getters, so initialize has to
 * run first on the same thread. The three handler maps are injected by Spring, keyed by bean name,
 * and are left for subclasses to dispatch through.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jeecg.modules.jmreport.common.util.CommonUtil;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 抽象渲染策略类，提供渲染策略的基础实现和上下文管理
 */
public abstract class AbstractRenderStrategy implements RenderStrategy {

    /**
     * 日志记录器
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractRenderStrategy.class);

    /**
     * 单元格渲染处理器映射表
     */
    @Autowired
    Map<String, CellsRenderHandler> cellsRenderHandlerMap;

    /**
     * 行渲染处理器映射表
     */
    @Autowired
    Map<String, RowRenderHandler> rowRenderHandlerMap;

    /**
     * 多行渲染处理器映射表
     */
    @Autowired
    Map<String, RenderHandler> rowsRenderHandlerMap;

    /**
     * 当前处理的报表对象
     */
    private final ThreadLocal<JimuReport> jimuReport = ThreadLocal.withInitial(() -> null);

    /**
     * 数据集映射
     */
    private final ThreadLocal<Map<String, Object>> dataList = new ThreadLocal<>();

    /**
     * 报表JSON对象
     */
    private final ThreadLocal<JSONObject> jsonObject = ThreadLocal.withInitial(() -> new JSONObject(true));

    /**
     * 循环块配置列表
     */
    private final ThreadLocal<JSONArray> loopBlockList = new ThreadLocal<>();

    /**
     * 二维码配置列表
     */
    private final ThreadLocal<JSONArray> qrCodeList = new ThreadLocal<>();

    /**
     * 图表配置列表
     */
    private final ThreadLocal<JSONArray> chartList = new ThreadLocal<>();

    /**
     * 图片配置列表
     */
    private final ThreadLocal<JSONArray> imgList = new ThreadLocal<>();

    /**
     * 行配置对象
     */
    private final ThreadLocal<JSONObject> rows = ThreadLocal.withInitial(() -> new JSONObject(true));

    /**
     * 列配置对象
     */
    private final ThreadLocal<JSONObject> cols = new ThreadLocal<>();

    /**
     * 标签计数
     */
    private final ThreadLocal<Integer> tagCount = ThreadLocal.withInitial(() -> 0);


    /**
     * Each accessor reads or writes only the calling thread's copy. jimuReport, dataList, the
     * lists and cols return null until they are set. jsonObject and rows start as empty ordered
     * JSON objects.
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

    /**
     * Defaults to 0 on a thread that never set it.
     */
    public Integer getTagCount() {
        return tagCount.get();
    }

    public void setTagCount(Integer tagCount) {
        this.tagCount.set(tagCount);
    }

    /**
     * 检查渲染策略是否匹配
     * 
     * @param clazz 策略类
     * @param info 渲染信息
     * @return 是否匹配
     */
    public boolean matchesStrategy(Class clazz, RenderInfo info) {
        // Matches only when the info names a strategy and that name equals the class's simple name
        // exactly, for example "BaseRenderStrategy"; a null or empty name never matches.
        String strategyName = info.getStrategyName();
        if (CommonUtil.isNotEmpty((Object) strategyName)){
            return clazz.getSimpleName().equals(strategyName);
        }
        return false;
    }

    /**
     * 判断是否支持指定的渲染信息
     * 
     * @param info 渲染信息
     * @return 是否支持
     */
    @Override
    public abstract boolean supports(RenderInfo info);

    /**
     * 应用合并配置
     * 
     * @param info 渲染信息
     */
    private void applyMerges(RenderInfo info) {
        // A report without a "merges" entry gets an empty array, so RenderInfo never carries a
        // null merge list.
        JSONArray jsonArray = this.getJsonObject().getJSONArray("merges");
        if (CommonUtil.isEmpty(jsonArray)){
            jsonArray = new JSONArray();
        }
        info.setMerges(jsonArray);
    }

    /**
     * 初始化渲染策略
     * 
     * @param info 渲染信息
     */
    @Override
    public void initialize(RenderInfo info) {
        // The order matters: the report must be stored before its data and JSON are read from it.
        // Rows must be set before normalizeRows replaces them. Normalizing must finish before the
        // group-column and tag-count helpers scan the rows, so those helpers see the gap-filled
        // numbering.
        setJimuReport(info.getReport());
        setDataList(getJimuReport().getDataList());
        setJsonObject(getJimuReport().getJsonStrJson());
        setRows(getJsonObject().getJSONObject("rows"));
        this.normalizeRows();
        setCols(getJsonObject().getJSONObject("cols"));
        setLoopBlockList(getJsonObject().getJSONArray("loopBlockList"));
        setQrCodeList(getJsonObject().getJSONArray("qrcodeList"));
        setChartList(getJsonObject().getJSONArray("chartList"));
        setImgList(getJsonObject().getJSONArray("imgList"));

        // All three values are derived from the normalized rows held for this thread.
        List list = RenderUtil.getGroupRightColumns(getRows());
        setTagCount(RenderUtil.getTagCount(getRows()));
        List list1 = ReportUtil.getGroupColumns(getRows());
        info.setGroupRightColumns(list);
        info.setGroupColumnList(list1);
        info.setLoopBlockList(getLoopBlockList());
        info.setCols(getCols());
        applyMerges(info);
    }

    /**
     * 标准化行数据结构，补齐缺失的行号
     */
    private void normalizeRows() {
        // Rebuilds rows into an ordered object with every index from 0 to the highest row number.
        // For example, keys "0", "2" and "len" produce "0", "1" (empty object), "2" and then
        // "len".
        JSONObject normalized = new JSONObject(true);
        if (CommonUtil.isNotEmpty(getRows())) {
            List<Integer> rowList = new ArrayList<>();
            Set<Map.Entry<String, Object>> entrySet = getRows().entrySet();
            for (Map.Entry<String, Object> entry : entrySet) {
                // Non-object entries such as the numeric "len" value are not row numbers and are
                // skipped. Every key whose value is an object must parse as an integer, otherwise
                // parseInt throws.
                if (!(entry.getValue() instanceof JSONObject)) {
                    continue;
                }
                Object k = entry.getKey();
                if (CommonUtil.isNotEmpty(k)){
                    rowList.add(Integer.parseInt(k.toString()));
                }
            }
            if (CommonUtil.isNotEmpty(rowList)) {
                Integer max = Collections.max(rowList);
                if (CommonUtil.isNotEmpty(max)) {
                    for (int i = 0; i <= max; i++) {
                        // A missing index gets an empty row, so later code can look up each
                        // position up to the maximum.
                        if (!rowList.contains(i)) {
                            normalized.put(i+"", new JSONObject());
                            continue;
                        }
                        normalized.put(i+"", getRows().getJSONObject(i+""));
                    }
                    // "len" is copied last, so it ends up after all row entries in the ordered
                    // result.
                    Integer integer = getRows().getInteger("len");
                    if (CommonUtil.isNotEmpty(integer)){
                        normalized.put("len", integer);
                    }
                }
                // The rows are replaced only when at least one numeric row exists; otherwise the
                // original rows are kept.
                setRows(normalized);
            }
        }
    }
}

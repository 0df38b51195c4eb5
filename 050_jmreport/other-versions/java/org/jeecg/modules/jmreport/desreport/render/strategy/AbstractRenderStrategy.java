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

    @Autowired
    Map<String, CellsRenderHandler> cellsRenderHandlerMap;

    @Autowired
    Map<String, RowRenderHandler> rowRenderHandlerMap;

    @Autowired
    Map<String, RowsRenderHandler> rowsRenderHandlerMap;

    public JimuReport report = null;

    public Map<String, Object> dataList;

    public JSONObject json = new JSONObject(true);

    public JSONArray loopBlocks;

    public JSONArray qrcodes;

    public JSONArray charts;

    public JSONArray images;

    public JSONObject rows = new JSONObject(true);

    public JSONObject cols;

    public Integer groupColumnCount = 0;

    /**
     * 匹配指定class是否匹配传入策略名字
     *
     * @param s
     * @param renderInfo
     * @return
     */
    public boolean matchesStrategy(Class s, RenderInfo renderInfo) {
        String strategyName = renderInfo.getStrategyName();
        if (oConvertUtils.isNotEmpty(strategyName)) {
            return s.getSimpleName().equals(strategyName);
        }
        return false;
    }

    @Override
    public abstract boolean support(RenderInfo renderInfo);

    private void applyMerges(RenderInfo renderInfo) {
        JSONArray merges = json.getJSONArray("merges");
        if (oConvertUtils.isEmpty(merges)) {
            merges = new JSONArray();
        }
        renderInfo.setMerges(merges);
    }

    @Override
    public void beforeRender(RenderInfo renderInfo) {
        this.report = renderInfo.getReport();
        this.dataList = report.getDataList();
        this.json = JSONObject.parseObject(report.getJsonStr(), Feature.OrderedField);
        this.rows = json.getJSONObject("rows");
        // 规范化行数据,使 rows excel行号规整
        this.normalizeRows();
        this.cols = json.getJSONObject("cols");
        this.loopBlocks = json.getJSONArray("loopBlockList");
        this.qrcodes = json.getJSONArray("qrcodeList");
        this.charts = json.getJSONArray("chartList");
        this.images = json.getJSONArray("imgList");
        List groupRightColumns = RenderUtil.collectGroupRightColumns(rows);
        this.groupColumnCount = RenderUtil.countDynamicTextsInRows(rows);
        List groupColumnList = ReportUtil.collectGroupColumns(rows);
        renderInfo.setGroupRightColumns(groupRightColumns);
        renderInfo.setGroupColumnList(groupColumnList);
        renderInfo.setLoopBlockList(loopBlocks);
        renderInfo.setCols(cols);
        applyMerges(renderInfo);
    }

    /**
     * 规整rows对象的行数
     */
    private void normalizeRows() {
        JSONObject newRows = new JSONObject(true);
        if (oConvertUtils.isNotEmpty(rows)) {
            List keyList = new ArrayList();
            for (Map.Entry<String, Object> rowEntry : rows.entrySet()) {
                if (rowEntry.getValue() instanceof JSONObject) {
                    Object rowKey = rowEntry.getKey();
                    if (oConvertUtils.isNotEmpty(rowKey)) {
                        keyList.add(Integer.parseInt(rowKey.toString()));
                    }
                }
            }
            Integer maxKey = keyList.isEmpty() ? -1 : (Integer) Collections.max(keyList);
            if (oConvertUtils.isNotEmpty(maxKey)) {
                for (int i = 0; i <= maxKey; i++) {
                    if (!keyList.contains(i)) {
                        newRows.put(i + "", new JSONObject());
                    } else {
                        newRows.put(i + "", rows.getJSONObject(i + ""));
                    }
                }
                Integer len = rows.getInteger("len");
                if (oConvertUtils.isNotEmpty(len)) {
                    newRows.put("len", len);
                }
            }
            rows = newRows;
        }
    }

}

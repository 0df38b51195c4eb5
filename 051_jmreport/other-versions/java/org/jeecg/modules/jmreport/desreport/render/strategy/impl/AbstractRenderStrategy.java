/*
 * Holds the per-render state shared by report rendering strategies and builds that state from a
 * report's JSON before rendering starts. initialize takes the report from RenderInfo, parses its
 * jsonStr with key order kept, fills any gaps in the numbered rows, and stores rows, cols, loop
 * blocks, QR codes, charts and images in thread-local slots. It also copies the group columns,
 * loop blocks, cols and merges onto the RenderInfo. Subclasses select themselves through supports
 * and read the same slots in render, so initialize must run first on the same thread.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractRenderStrategy implements RenderHandler {
	private static final  Logger LOG  = LoggerFactory.getLogger(AbstractRenderStrategy.class);
	/*重要属性，需要加载*/
	@Autowired
	Map<String, CellRenderHandler> cellsRenderHandlerMap;
	/**
	 * Spring fills each of the three handler maps with every bean of that handler type, keyed by
	 * bean name. BaseRenderStrategy walks the values and uses the first handler whose supports
	 * accepts, so the map's iteration order decides which handler wins when several match.
	 */
	@Autowired
	Map<String, RowRenderHandler> rowRenderHandlerMap;
	@Autowired
	Map<String,RowsRenderHandler> rowsRenderHandlerMap;
	/**
	 * 报表对象
	 */
	private final ThreadLocal<JimuReport> report = new ThreadLocal<>();
	/**
	 * 数据集合
	 */
	private final ThreadLocal<Map<String, Object>> dataMap = new ThreadLocal<>();
	/**
	 * 根元素
	 */
	private final ThreadLocal<JSONObject> rootJson = ThreadLocal.withInitial(() -> new JSONObject(true));
	/**
	 * 循环块
	 */
	private final ThreadLocal<JSONArray> loopBlockList = new ThreadLocal<>();
	/**
	 * 二维码
	 */
	private final ThreadLocal<JSONArray> qrcodeList = new ThreadLocal<>();
	/**
	 * 图
	 */
	private final ThreadLocal<JSONArray> chartList = new ThreadLocal<>();
	/**
	 * 图片
	 */
	private final ThreadLocal<JSONArray> imgList = new ThreadLocal<>();
	/**
	 * 行数据
	 */
	private final ThreadLocal<JSONObject> rows = ThreadLocal.withInitial(() -> new JSONObject(true));
	/**
	 * 列数据
	 */
	private final ThreadLocal<JSONObject> cols = new ThreadLocal<>();

	/**
	 * Starts at 0, like rows and rootJson which start as empty ordered objects, so a thread that
	 * never ran initialize reads a value instead of null.
	 */
	private final ThreadLocal<Integer> firstColumn = ThreadLocal.withInitial(() -> 0);

	/**
	 * The strategy is one shared bean, so the state of a render lives in ThreadLocals, set by
	 * initialize and read by render on the same thread.
	 */
	public JimuReport getReport() {
		return this.report.get();
	}

	public void setReport(JimuReport report) {
		this.report.set(report);
	}

	public Map<String, Object> getDataMap() {
		return this.dataMap.get();
	}

	public void setDataMap(Map<String, Object> dataMap) {
		this.dataMap.set(dataMap);
	}

	public JSONObject getRootJson() {
		return this.rootJson.get();
	}

	public void setRootJson(JSONObject rootJson) {
		this.rootJson.set(rootJson);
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

	public Integer getFirstColumn() {
		return this.firstColumn.get();
	}

	public void setFirstColumn(Integer firstColumn) {
		this.firstColumn.set(firstColumn);
	}
	/**
	 * matchesStrategy 如果包含了策略名称判断是否和该类名相同，优先按照名称来
	 * @param clazz
	 * @param renderInfo
	 * @return
	 */
	public boolean matchesStrategy(Class clazz, RenderInfo renderInfo) {
		// Compares the class's simple name, not its full name, with the requested strategy name.
		// An empty or missing name never matches, so a strategy that relies only on this check is
		// used only when it is named explicitly.
		String strategyName = renderInfo.getStrategyName();
		if(ObjectUtil.isNotEmpty((Object) strategyName)){
			String simpleName = clazz.getSimpleName();
			return simpleName.equals(strategyName);
		}
		return false;
	}
	/**
	 * 判断该策略是否适用于当前渲染
	 * @param renderInfo
	 * @return
	 */
	@Override
	public abstract boolean supports(RenderInfo renderInfo);

	/**
	 * Always gives RenderInfo a non-null merges array, using an empty one when the template has
	 * none, so later steps can use it without a null check.
	 */
	private void applyMerges(RenderInfo renderInfo) {
		JSONArray merges = getRootJson().getJSONArray("merges");
		if(ObjectUtil.isEmpty(merges)){
			merges = new JSONArray();
		}
		renderInfo.setMerges(merges);
	}

	@Override
	public void initialize(RenderInfo renderInfo) {
		// The report must be set first, because the data map and the root JSON below are both read
		// from it.
		setReport(renderInfo.getReport());
		setDataMap(getReport().getDataList());
		// OrderedField keeps template key order, which matters because buildRows walks rows in key
		// order and computes output row indexes as it goes.
		setRootJson(JSONObject.parseObject(getReport().getJsonStr(),Feature.OrderedField));
		setRows((JSONObject) getRootJson().getJSONObject("rows"));
		/** 补齐缺失的行 --- 开始*/
		normalizeRows();
		/** 补齐缺失的行 --- 结束*/


		setCols(getRootJson().getJSONObject("cols"));
		setLoopBlockList(getRootJson().getJSONArray("loopBlockList"));
		setQrcodeList(getRootJson().getJSONArray("qrcodeList"));
		setChartList(getRootJson().getJSONArray("chartList"));
		setImgList(getRootJson().getJSONArray("imgList"));

		// These values are computed after normalizeRows, so they see the gap-free rows rather than
		// the raw template.
		List groupRightColumns = RenderUtil.getGroupRightColumns(getRows());
		setFirstColumn(RenderUtil.getFirstColumn(getRows()));
		List groupColumnList = ReportUtil.getGroupColumnList(getRows());
		renderInfo.setGroupRightColumns(groupRightColumns);
		renderInfo.setGroupColumnList(groupColumnList);
		renderInfo.setLoopBlockList(this.getLoopBlockList());
		renderInfo.setCols(this.getCols());
		applyMerges(renderInfo);
	}

	/**
	 * 补齐rows中缺失的行，缺失的行写入空对象
	 */
	private void normalizeRows() {
		// Rebuilds rows in ascending index order so every index from 0 to the largest key exists.
		// For example, keys 0, 2, 5 plus len become 0 to 5, with 1, 3 and 4 as empty objects and
		// len appended last.
		JSONObject newRows = new JSONObject(true);
		if(ObjectUtil.isNotEmpty(getRows())) {
			List indexList = new ArrayList();//索引记录集合
			Set<Map.Entry<String, Object>> entrySet = getRows().entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				Object value = entry.getValue();
				if (value instanceof JSONObject) {
					Object k = entry.getKey();
					if (ObjectUtil.isNotEmpty(k)) {
						// Only entries with object values count as rows, so the numeric len entry
						// is skipped here. An object-valued key that is not a number makes
						// parseInt throw.
						indexList.add(Integer.parseInt(k.toString()));
					}
				}
			}
			if(ObjectUtil.isNotEmpty(indexList)){
				//查询最大值
				Integer max = (Integer) Collections.max(indexList);
				if(ObjectUtil.isNotEmpty(max)){//检测行中有没有
					for (int i = 0; i <= max; i++) {
						if (!indexList.contains(i)) {//没有写入空
							newRows.put(i + "", new JSONObject());//不存在则写入空
						} else {
							newRows.put(i + "", getRows().getJSONObject(i + ""));//存在写入
						}
					}
					Integer len = getRows().getInteger("len");
					if (ObjectUtil.isNotEmpty(len)) {
						newRows.put("len", len);
					}
				}
				// When no object-valued row exists, the template rows are kept unchanged.
				setRows(newRows);
			}
		}
	}
}

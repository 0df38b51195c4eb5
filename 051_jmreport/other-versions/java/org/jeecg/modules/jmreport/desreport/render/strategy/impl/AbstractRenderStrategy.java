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
	@Autowired
	Map<String, RowRenderHandler> rowRenderHandlerMap;
	@Autowired
	Map<String,RowsRenderHandler> rowsRenderHandlerMap;
	/**
	 * 报表对象
	 */
	public JimuReport report = null;
	/**
	 * 数据集合
	 */
	public Map<String, Object> dataMap;
	/**
	 * 根元素
	 */
	public JSONObject rootJson = new JSONObject(true) ;
	/**
	 * 循环块
	 */
	public JSONArray loopBlockList;
	/**
	 * 二维码
	 */
	public JSONArray qrcodeList;
	/**
	 * 图
	 */
	public JSONArray chartList;
	/**
	 * 图片
	 */
	public JSONArray imgList;
	/**
	 * 行数据
	 */
	public JSONObject rows  = new JSONObject(true);
	/**
	 * 列数据
	 */
	public JSONObject cols;

	public Integer firstColumn = 0;
	/**
	 * matchesStrategy 如果包含了策略名称判断是否和该类名相同，优先按照名称来
	 * @param clazz
	 * @param renderInfo
	 * @return
	 */
	public boolean matchesStrategy(Class clazz, RenderInfo renderInfo) {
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

	private void applyMerges(RenderInfo renderInfo) {
		JSONArray merges = rootJson.getJSONArray("merges");
		if(ObjectUtil.isEmpty(merges)){
			merges = new JSONArray();
		}
		renderInfo.setMerges(merges);
	}

	@Override
	public void initialize(RenderInfo renderInfo) {
		report = renderInfo.getReport();
		dataMap = report.getDataList();
		rootJson = JSONObject.parseObject(report.getJsonStr(),Feature.OrderedField);
		rows = (JSONObject) rootJson.getJSONObject("rows");
		/** 补齐缺失的行 --- 开始*/
		normalizeRows();
		/** 补齐缺失的行 --- 结束*/


		cols = rootJson.getJSONObject("cols");
		loopBlockList = rootJson.getJSONArray("loopBlockList");
		qrcodeList = rootJson.getJSONArray("qrcodeList");
		chartList = rootJson.getJSONArray("chartList");
		imgList = rootJson.getJSONArray("imgList");

		List groupRightColumns = RenderUtil.getGroupRightColumns(rows);
		firstColumn = RenderUtil.getFirstColumn(rows);
		List groupColumnList = ReportUtil.getGroupColumnList(rows);
		renderInfo.setGroupRightColumns(groupRightColumns);
		renderInfo.setGroupColumnList(groupColumnList);
		renderInfo.setLoopBlockList(this.loopBlockList);
		renderInfo.setCols(this.cols);
		applyMerges(renderInfo);
	}

	/**
	 * 补齐rows中缺失的行，缺失的行写入空对象
	 */
	private void normalizeRows() {
		JSONObject newRows = new JSONObject(true);
		if(ObjectUtil.isNotEmpty(rows)) {
			List indexList = new ArrayList();//索引记录集合
			Set<Map.Entry<String, Object>> entrySet = rows.entrySet();
			for (Map.Entry<String, Object> entry : entrySet) {
				Object value = entry.getValue();
				if (value instanceof JSONObject) {
					Object k = entry.getKey();
					if (ObjectUtil.isNotEmpty(k)) {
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
							newRows.put(i + "", rows.getJSONObject(i + ""));//存在写入
						}
					}
					Integer len = rows.getInteger("len");
					if (ObjectUtil.isNotEmpty(len)) {
						newRows.put("len", len);
					}
				}
				rows =  newRows;
			}
		}
	}
}

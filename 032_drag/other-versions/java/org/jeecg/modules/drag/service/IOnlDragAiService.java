package org.jeecg.modules.drag.service;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

/**
 * 拖拽大屏-AI数据分析大屏服务类
 */
public interface IOnlDragAiService {

	/**
	 * 流式SSE -生成SQL语句
	 * @param prompt 业务描述
	 * @param dataSource 数据源
	 * @param request 请求
	 * @return SseEmitter
	 */
	SseEmitter generateSqlSse(String prompt, String dataSource, HttpServletRequest request);
	
	/**
	 * 流式SSE -生成图表配置
	 *
	 * @param prompt 业务描述
	 * @param sqlQuery SQL语句
	 * @param sqlData 数据
	 * @param chartType 图表类型
	 * @param request 请求
	 * @return SseEmitter
	 */
	SseEmitter generateChartSse(String prompt, String sqlQuery, String sqlData, String chartType, HttpServletRequest request);

	/**
	 * 流式SSE -图表配置修改
	 */
	SseEmitter updateChartOptSse(String chartOption, String prompt, HttpServletRequest request);
}

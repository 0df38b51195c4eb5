package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: 报表设计的OnlineReportService
 */
public interface IJimuReportService {
	/**
	 * 根据id查询数据
	 *
	 * @param id
	 * @param params
	 * @param isPage
	 * @param sql
	 * @return
	 */
	public Map<String, Object> getDataById(String id, JSONObject params, boolean isPage, String sql);

	/**
	 * excel 导入
	 *
	 * @param multipartFile
	 * @return
	 */
	public Map<Integer, Map> importExcel(MultipartFile multipartFile) throws IOException;

	/**
	 * Checks a report's name and answers true or false.
	 */
	public boolean excelQueryName(JimuReport jimuReport);

	void reportCopy(JimuReport jimuReport);

	/**
	 * Lists the dataset parameters for the given code.
	 */
	List<JmReportDbParam> queryReportParam(String code);

	/**
	 * Builds the query items of a report from its id and a params string.
	 */
	List<QueryVO> getReportQueryInfo(String reportId, String params);

	/**
	 * Returns one page of reports filtered by code and name. pageNo and pageSize pick the page.
	 */
	Result<JmPage<JimuReport>> excelQuery(String code, String name, HttpServletRequest req, Integer pageNo, Integer pageSize);

	
	/**
	 * 从模板创建
	 * @return
	 */
	Result<JmPage<JimuReport>> excelQueryByTemplate(String code, String name, HttpServletRequest req, Integer pageNo, Integer pageSize);

	/**
	 * 报表：根据dict获取下側框内容
	 *
	 * @param name
	 * @param table
	 * @return
	 */
	List<JmDictModel> getDictListByCode(String name, String table);

	/**
	 * 添加仪表盘
	 *
	 * @param id
	 * @return
	 */
	JSONObject addChart(String id);

	/**
	 * 创建空白报表
	 * @param jimuReport
	 */
	JimuReport excelCreate(JimuReport jimuReport);

	/**
	 * 报表：加载在线excel，包含图片、远程字段等渲染处理
	 *
	 * @param id
	 * @param token
	 * @param code
	 * @return
	 */
	Result<JimuReport> show(String id, String token, String code);

	/**
	 * 保存数据
	 * @param json
	 * @param req
	 * @return
	 */
	JimuReport saveReport(JSONObject json, HttpServletRequest req);

	/**
	 * 仪表盘替换填报的dbcode使用
	 * @param sign
	 * @param code
	 * @param rowData
	 */
	void replaceDbCode(String sign, String code, List<Map<String, Object>> rowData);

	/**
	 * 所有模板列表
	 * @param userId
	 * @param code
	 * @return
	 */
	List<JimuReport> getReportByUser(String userId, String code);

	/**
	 * 仪表盘图表数据构造
	 * @param jimuReportId
	 * @param chartId
	 * @param dbCode
	 * @param param
	 * @return
	 */
	JSONObject getCharData(String jimuReportId, String chartId, String dbCode, String param);

	/**
	 * Loads a single report by id.
	 */
	JimuReport getById(String id);

	Integer updateById(JimuReport jimuReport);

	/**
	 * Builds the SQL text for the given database type from the sql and its params; the params'
	 * values go into sqlParamsMap, to be bound.
	 */
	String getBaseSql(String dbType,String sql,JSONObject params, Map<String, Object> sqlParamsMap, String dbParamType);
}

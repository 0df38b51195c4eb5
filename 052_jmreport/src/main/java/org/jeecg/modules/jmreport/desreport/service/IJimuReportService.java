package org.jeecg.modules.jmreport.desreport.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.model.QueryVO;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: 积木报表
 */
public interface IJimuReportService {

	/**
	 * 获取报表数据
	 * @param jimuReport
	 * @param params
	 * @param izPage
	 * @param excludeIds
	 * @return
	 */
	Map<String,Object> getDataById(JimuReport jimuReport, JSONObject params, boolean izPage, List<String> excludeIds);
	/**
	 * 导入
	 * @param file
	 */
	 Map<Integer, Map> importExcel(MultipartFile file) throws IOException;
	
	/**
	 * 判断excel重复
	 * @param report
	 * @return
	 */
	@Deprecated
	boolean excelQueryName(JimuReport report);
	
	/**
	 * 复制报表
	 * @param report
	 */
	void reportCopy(JimuReport report);
	
	/**
	 * 查询报表所有参数
	 * @param reportId
	 * @return
	 */
	List<JmReportDbParam> queryReportParam(String reportId);

    List<QueryVO> getReportQueryInfo(String reportId, String dbCode);
	
	/**
	 * excel模式查询数据
	 * @param type
	 * @param searchText
	 * @param req
	 * @return
	 */
	 Result<JmPage<JimuReport>> excelQuery(String type, String searchText, HttpServletRequest req, Integer pageNo, Integer pageSize, Boolean isIzTemplate);
	/**
	 * 根据类型查询模板
	 * @param type
	 * @param searchText
	 * @param req
	 * @param isIzTemplate
	 * @return
	 */
	 Result<JmPage<JimuReport>> excelQueryByTemplate(String type, String searchText, HttpServletRequest req, Integer pageNo, Integer pageSize, Boolean isIzTemplate);
	/**
	 * 下拉字典
	 * @param field
	 * @param text
	 * @return
	 */
	List<JmDictModel> getDictListByCode(JmReportDbField field, String text);
	
	/**
	 * 新增图表
	 * @param reportId
	 * @return
	 */
	JSONObject addChart(String reportId);
	
	/**
	 * 新增excel报表
	 * @param report
	 */
	JimuReport excelCreate(JimuReport report);
	
	/**
	 * 查看报表
	 * @param id
	 * @param username
	 * @return
	 */
	Result<JimuReport> show(String id, String username, List<String> excludeIds);
	/**
	 * 查看dashboard
	 * @param id
	 * @param username
	 * @param excludeIds
	 * @param type
	 * @return
	 */
	Result<JimuReport> show(String id, String username, List<String> excludeIds,String type);

	/**
	 * 保存报表
	 * @param jsonObject
	 * @return
	 */
	JimuReport saveReport(JSONObject jsonObject, HttpServletRequest request);
	
	/**
	 * 替换SQL
	 * @param reportDb
	 * @param dataList
	 */
	void replaceDbCode(JmReportDb reportDb, List<Map<String, Object>> dataList);
	
	/**
	 * 查询用户拥有的报表
	 * @param username
	 * @param type
	 * @return
	 */
	List<JimuReport> getReportByUser(String tenantId, String username, String type);
	
	/**
	 * 获取图表的数据
	 * @param reportId
	 * @param searchParam
	 * @param drillFields
	 * @param username
	 * @return
	 */
	JSONObject getCharData(String reportId, String searchParam, String drillFields, String username,String tokenStr);
	
	/**
	 * 根据id查询
	 * @param id
	 * @return
	 */
	JimuReport getById(String id);
	
	/**
	 * 更新
	 * @param report
	 * @return
	 */
	Integer updateById(JimuReport report);
	
	int updateViewCount(String id);
	
	/**
	 * 拼接sql
	 * @param dbCodeReportDb
	 * @param searchParam
	 * @param extParam
	 * @param searchConditions
	 * @return
	 */
	String getBaseSql(JmReportDb dbCodeReportDb, JSONObject searchParam, Map<String, Object> extParam, String searchConditions);

	List<JmDictModel> queryQueryDictList(JmReportDb reportDb, JmReportDbField reportField, String dictCode, String search, Integer condition);
	
	/**
	 * 获取报表配置sql
	 * @param dbCode
	 * @return
	 */
	String getReportConfigSqlString(String dbCode);
	
	String getDbSql(JmReportDb reportDb, JSONObject queryParam, JSONObject externalFilters, List<JmExpression> expressions, String db, Map<String, Object> extMap, String sourceType);
	
	/**
	 * 获取外部接口请求参数
	 * @param reportDb
	 * @param param
	 * @param token
	 * @param sourceType
	 * @return
	 */
	JSONObject getApiRequestParams(JmReportDb reportDb, Map<String, JSONObject> param, String token, String sourceType);
	
	/**
	 * 请求外部接口
	 * @param reportDb
	 * @param url
	 * @param param
	 * @return
	 */

	 Map getApiData(JmReportDb reportDb, String url, JSONObject param);
	
	/**
	 * 导出报表
	 * @param id
	 * @return
	 */
	String getExportReportConfigJsonString(String id) throws Exception;
	
	/**
	 * 导入
	 * @param file
	 */
	 void importReportJson(MultipartFile file, String fileName) throws Exception;
	
	/**
	 * 删除报表
	 * @param id
	 */
	void deleteById(String id);

	/**
	 * 根据sql生成测试数据
	 * @param sql
	 * @return 测试数据
	 */
	List<Map<String, Object>> generateTestData(String sql);
	/**
	 * 查询所有
	 * @return
	 */
	Integer getCount();

	/**
	 * 查询自定义提交表单的数量
	 * @return
	 */
	Integer getSubmitFormCount();

	/**
	 * 是否开启设计-浏览模块
	 * @param request
	 * @return
	 */
	boolean izAllowDesignAndView(HttpServletRequest request);
	/**
	 * 是否开启浏览模块
	 * @param request
	 * @return
	 */
	boolean izAllowView(HttpServletRequest request);

	/**
	 * 清空回收站的数据
	 * @param req
	 */
	void clearRecycleBin(HttpServletRequest req);
	/**
	 * 编辑增强js
	 * @param report
	 * @return
	 */
	JimuReport editEnhance(JSONObject report);
	
	/**
	 * 编辑报表名字、说明、查询类型
	 * @param report
	 */
	public void updateNameById(JimuReport report);
}

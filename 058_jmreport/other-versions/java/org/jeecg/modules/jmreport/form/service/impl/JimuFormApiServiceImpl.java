package org.jeecg.modules.jmreport.form.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Generated;

import org.jeecg.modules.jmreport.api.JmFormOptionsServiceI;
import org.jeecg.modules.jmreport.api.model.DepartmentInfo;
import org.jeecg.modules.jmreport.api.model.PageResult;
import org.jeecg.modules.jmreport.api.model.RoleInfo;
import org.jeecg.modules.jmreport.api.model.UserInfo;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ShareCookieUtil;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportShareService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.PageUtil;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecg.modules.jmreport.form.service.IJimuFormApiService;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("jimuFormApiService")
public class JimuFormApiServiceImpl implements IJimuFormApiService {
	@Generated
	private static final Logger logger = LoggerFactory.getLogger(JimuFormApiServiceImpl.class);

	@Autowired
	private JimuReportDictItemDao reportDictItemDao;
	@Autowired
    private JmReportTokenClient jimuTokenClient;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	@Autowired(required = false)
	JmFormOptionsServiceI jmFormOptionsService;
	@Autowired
	DynamicDbUtil jmreportDynamicDbUtil;
	@Autowired
	private JimuReportDao jimuReportDao;
	@Autowired
	private IJimuReportShareService jimuReportShareService;

	/**
	 * 获取字典列表
	 */
    @Override
	public List<JmDictModel> getDictList(String dictCode, String searchText, String searchValue, Integer pageNo, Integer pageSize, Boolean queryAll){
		//1.获取系统参数
		String token = jimuTokenClient.getToken();
		Map systemParam = jimuTokenClient.getUserInfo(token);
		String apiUrl = JmReportUtil.resolveApiUrl(dictCode, systemParam, jmBaseConfig.getApiBasePath());
		//2.判断是否api数据字典
		List<JmDictModel> ls;
		if (apiUrl.startsWith("http")) {
		    //3.api字典获取数据
			ls = fetchApiDictList(apiUrl, searchText, searchValue, pageNo, pageSize, queryAll);
		}else {
		    //4.sql字典获取数据
			ls = queryLocalDictList(dictCode, searchText, searchValue, pageNo, pageSize, queryAll);
		}
		return ls;
	}

	@Override
	public List<Map<String, Object>> getTableDictList(String dictCode, String searchSql, String searchText, String searchValue,
			Integer pageNo, Integer pageSize, Boolean queryAll) {
		String[] dictCodeSplit = dictCode.split(",");
		if (OkConvertUtils.isEmpty(dictCodeSplit) || dictCodeSplit.length < 4) {
			return Collections.emptyList();
		}
		String dbKey = dictCodeSplit[0];
		String table = dictCodeSplit[1];
		String codeField = dictCodeSplit[2];
		String textField = dictCodeSplit[3];
		if (OkConvertUtils.isNotEmpty(searchSql)) {
			searchSql = searchSql.toLowerCase().replaceAll("\\s*where\\s+", "");
		}
		SqlInjectionUtil.checkValues(new String[]{table, codeField, textField, searchSql});
		SqlInjectionUtil.checkBlackList(table, new String[]{codeField, textField});
		String querySql = String.format("select %s as value, %s as text from %s where 1=1 ", codeField, textField, table);
		Map<String, Object> queryParam = new HashMap<>();
		if (OkConvertUtils.isNotEmpty(searchSql)) {
			// 条件中引号内的值按命名参数绑定
			Matcher literal = Pattern.compile("'((?:[^']|'')*)'").matcher(searchSql);
			StringBuffer condition = new StringBuffer();
			while (literal.find()) {
				queryParam.put("sql_" + queryParam.size(), literal.group(1).replace("''", "'"));
				literal.appendReplacement(condition, ":sql_" + (queryParam.size() - 1));
			}
			querySql += " and " + literal.appendTail(condition);
		}
		if (OkConvertUtils.isNotEmpty(searchValue)) {
			String[] valueSplit = searchValue.split(",");
			StringBuilder valueInStr = new StringBuilder();
			for (int i=0; i<valueSplit.length; i++) {
				String key = "sv_" + i;
				if (i > 0) {
					valueInStr.append(",");
				}
				valueInStr.append(":").append(key);
				queryParam.put(key, valueSplit[i]);
			}
			querySql += " and " + codeField + " IN(" + valueInStr + ")";
		}
		if (OkConvertUtils.isNotEmpty(searchText)) {
			querySql += " and " + textField + " like :searchText";
			queryParam.put("searchText", "%" + searchText + "%");
		}
		if (!queryAll) {
			MiniDaoUtil.parseSqlFields(querySql);
			JmreportDynamicDataSourceVo dbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
			querySql = MiniDaoUtil.createPageSql(dbSource.getDbUrl(), querySql, pageNo, pageSize);
		}
		return jmreportDynamicDbUtil.queryForList(dbKey, querySql, queryParam);
	}

	@Override
	public PageResult<UserInfo> getUserList(String username, String realname, Integer pageNo, Integer pageSize, String apiUrl, String ids, Boolean queryAll){
		if(OkConvertUtils.isEmpty(apiUrl)){
			return getJmFormOptionsService().getUserList(username, realname, pageNo, pageSize, ids, queryAll);
		}
		Map paramsMap = new HashMap<>();
		paramsMap.put("username", username);
		paramsMap.put("realname", realname);
		paramsMap.put("queryAll", queryAll);
		if(!queryAll){
			paramsMap.put("pageNo", pageNo);
			paramsMap.put("pageSize", pageSize);
		}
		paramsMap.put("ids", ids);
		PageResult<UserInfo> pageResult;
		try {
			String apiResult = requestApi(paramsMap, apiUrl);
			pageResult = JSON.parseObject(apiResult, PageResult.class);
		}catch (Exception e){
			logger.error("报表API填报获取用户列表失败，原因：" + e.getMessage());
			pageResult = null;
		}
		return pageResult;
	}

	@Override
	public PageResult<RoleInfo> getRoleList(String roleName, Integer pageNo, Integer pageSize, String apiUrl, String ids, Boolean queryAll){
		if(OkConvertUtils.isEmpty(apiUrl)){
			return getJmFormOptionsService().getRoleList(roleName, pageNo, pageSize, ids, queryAll);
		}
		Map paramsMap = new HashMap<>();
		paramsMap.put("roleName", roleName);
		paramsMap.put("queryAll", queryAll);
		if(!queryAll){
			paramsMap.put("pageNo", pageNo);
			paramsMap.put("pageSize", pageSize);
		}
		paramsMap.put("ids", ids);
		PageResult<RoleInfo> pageResult;
		try {
			String apiResult = requestApi(paramsMap, apiUrl);
			logger.debug("报表API填报获取角色列表返回结果数量"+apiResult);
			pageResult = JSON.parseObject(apiResult, PageResult.class);
		}catch (Exception e){
			logger.error("报表API填报获取角色列表失败，原因：" + e.getMessage());
			pageResult = null;
		}
		return pageResult;
	}

	@Override
	public PageResult<DepartmentInfo> getDepartmentList(String departName, String parentId, String apiUrl, String ids){
		if(OkConvertUtils.isEmpty(apiUrl)){
			return getJmFormOptionsService().getDepartmentList(departName, parentId, ids);
		}
		Map paramsMap = new HashMap<>();
		paramsMap.put("departName", departName);
		paramsMap.put("parentId", parentId);
		paramsMap.put("ids",ids);
		PageResult<DepartmentInfo> pageResult;
		try {
			String apiResult = requestApi(paramsMap, apiUrl);
			logger.debug("报表API填报获取部门树返回结果数量"+apiResult);
			pageResult = JSON.parseObject(apiResult, PageResult.class);
		}catch (Exception e){
			logger.error("报表API填报获取部门树失败，原因：" + e.getMessage());
			pageResult = null;
		}
		return pageResult;
	}

	/**
	 * popup获取列表数据
	 */
	@Override
	public Map<String, Object> getPopupList(Integer pageNo, Integer pageSize, String apiUrl, String ids, Boolean queryAll) {
		Map paramsMap = new HashMap<>();
		if(!queryAll){
			paramsMap.put("pageNo", pageNo);
			paramsMap.put("pageSize", pageSize);
		}
		paramsMap.put("ids", ids);
		Map<String, Object> data;
		try {
			String apiResult = requestApi(paramsMap, apiUrl);
			logger.debug("报表API填报popup列表返回结果数量"+apiResult);
			JSONObject jsonObject = JSON.parseObject(apiResult);
			data = jsonObject.getInnerMap();
		}catch (Exception e){
			logger.error("报表API填报获取popup列表失败，原因：" + e.getMessage());
			data = null;
		}
		return data;
	}

	/**
	 * SaaS用户名
	 */
	private String resolveUsername(String dictCode) {
		if ("created".equals(jmBaseConfig.getSaasMode())) {
			String username = jimuTokenClient.getUsername();
			//僅適用于分享頁面
			if (OkConvertUtils.isEmpty(username)) {
				JimuReport jimuReport = findShareReport(dictCode);
				username = jimuReport == null ? null : jimuReport.getCreateBy();
			}
			return OkConvertUtils.getString(username, "获取不到用户账号");
		}
		return null;
	}

	private String resolveTenantId(String dictCode) {
		if ("tenant".equals(jmBaseConfig.getSaasMode())) {
			//僅適用于分享頁面
			if (OkConvertUtils.isEmpty(jimuTokenClient.getUsername())) {
				JimuReport jimuReport = findShareReport(dictCode);
				if (jimuReport != null && OkConvertUtils.isNotEmpty(jimuReport.getTenantId())) {
					return jimuReport.getTenantId();
				}
			}
		    return OkConvertUtils.getString(jimuTokenClient.getTenantId(), "获取不到租户ID");
		}
		return null;
	}

	/**
	 * 僅適用于分享頁面
	 */
	private JimuReport findShareReport(String dictCode) {
		HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
		Cookie[] cookies = request == null ? null : request.getCookies();
		if (cookies == null || OkConvertUtils.isEmpty(dictCode)) {
			return null;
		}
		String sharePrefix = ShareCookieUtil.getCookieName("");
		for (Cookie cookie : cookies) {
			if (!cookie.getName().startsWith(sharePrefix)) {
				continue;
			}
			String reportId = cookie.getName().substring(sharePrefix.length());
			if (!jimuReportShareService.hasValidShareAuth(reportId, request)) {
				continue;
			}
			JimuReport jimuReport = jimuReportDao.get(reportId);
			if (jimuReport != null && containsDictCode(jimuReport.getJsonStrJson(), dictCode)) {
				return jimuReport;
			}
		}
		return null;
	}

	private boolean containsDictCode(com.alibaba.fastjson.JSONObject json, String dictCode) {
		com.alibaba.fastjson.JSONObject rows = json == null ? null : json.getJSONObject("rows");
		if (rows == null) {
			return false;
		}
		for (Object row : rows.values()) {
			com.alibaba.fastjson.JSONObject rowJson = row instanceof com.alibaba.fastjson.JSONObject ? (com.alibaba.fastjson.JSONObject) row : null;
			com.alibaba.fastjson.JSONObject cells = rowJson == null ? null : rowJson.getJSONObject("cells");
			if (cells == null) {
				continue;
			}
			for (Object cell : cells.values()) {
				com.alibaba.fastjson.JSONObject cellJson = cell instanceof com.alibaba.fastjson.JSONObject ? (com.alibaba.fastjson.JSONObject) cell : null;
				com.alibaba.fastjson.JSONObject formJson = cellJson == null ? null : cellJson.getJSONObject("fillForm");
				if (formJson != null && dictCode.equals(formJson.getString("dictCode"))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 查询sql数据字典列表
	 */
	private List<JmDictModel> queryLocalDictList(String dictCode, String searchText, String searchValue, Integer pageNo, Integer pageSize, Boolean queryAll){
		if (OkConvertUtils.isNotEmpty(searchText)) {
			searchText = "%" + searchText + "%";
		}
		List<String> searchValueList = null;
		if (OkConvertUtils.isNotEmpty(searchValue)) {
			String[] arr = searchValue.split(",");
			searchValueList = Arrays.asList(arr);
		}
		String createBy = resolveUsername(dictCode);
		String tenantId = resolveTenantId(dictCode);
		if (queryAll) {
			return reportDictItemDao.getDictListByCode(dictCode,searchText,searchValueList, createBy, tenantId);
		}else {
			MiniDaoPage p = reportDictItemDao.getDictListByCode(dictCode, searchText,searchValueList,pageNo.intValue(),pageSize.intValue(), createBy, tenantId);
			JmPage jmPage = PageUtil.toJmPage(p);
			if (!CollectionUtils.isEmpty(jmPage.getRecords())) {
				return (List<JmDictModel>) jmPage.getRecords();
			}
		}
		return null;
	}

	/**
	 * api字典数据查询
	 */
	@SuppressWarnings("unchecked")
	public List<JmDictModel> fetchApiDictList(String apiUrl, String searchText, String searchValue, Integer pageNo, Integer pageSize, boolean queryAll){
		logger.debug("报表API填报 getApiDictValue(获取api字典)");
		logger.debug("报表API填报 getApiDictValue(获取api字典)原始api =" + apiUrl);
		Map paramsMap = new HashMap<>();
		paramsMap.put("searchText",searchText);
		if (OkConvertUtils.isNotEmpty(searchValue)) {
			paramsMap.put("searchValue",searchValue);
		}
		if(null!= pageNo){
			paramsMap.put("pageNo",pageNo);
		}
		if(null!=pageSize){
			paramsMap.put("pageSize",pageSize);
		}
		paramsMap.put("queryAll",queryAll);
		List<JmDictModel> jmDictModels;
		try {
			String apiResult = requestApi(paramsMap, apiUrl);
			jmDictModels = JSONObject.parseArray(apiResult, JmDictModel.class);
			logger.debug("报表API填报 请求结果返回数量："+jmDictModels.size());
		} catch (Exception e) {
			logger.error("报表API填报 获取数据失败，原因：" + e.getMessage());
			jmDictModels = null;
		}
		return jmDictModels;
	}

	/**
	 * api请求
	 */
	private String requestApi(Map<String, Object> params, String apiUrl){
		//1.获取系统参数
		String token = jimuTokenClient.getToken();
		Map systemParam = jimuTokenClient.getUserInfo(token);
		apiUrl = JmReportUtil.resolveApiUrl(apiUrl, systemParam,jmBaseConfig.getApiBasePath());
		if (apiUrl.contains("'")) {
			apiUrl = apiUrl.replace("'", "");
		}
		StringBuilder apiUrlBuilder = new StringBuilder(apiUrl);
		params.replaceAll((key, value) -> value == null ? "" : value);
		for (String  key : params.keySet()) {
			if (apiUrlBuilder.toString().contains("?")) {
				apiUrlBuilder.append("&").append(key).append("=").append(params.get(key));
			} else {
				apiUrlBuilder.append("?").append(key).append("=").append(params.get(key));
			}
		}
		apiUrl = apiUrlBuilder.toString();
		logger.debug("报表API填报替换参数后的api =" + apiUrl);
		String result = JmReportUtil.doRequest(apiUrl, null, JmReportUtil.getRequestHeaders(apiUrl));
		return result;
	}

	/**
	 * 添加默认service生成方法
	 */
	private JmFormOptionsServiceI getJmFormOptionsService(){
		if(jmFormOptionsService == null) {
			jmFormOptionsService = new JmFormOptionsServiceI() {};
		}
		return jmFormOptionsService;
	}
}

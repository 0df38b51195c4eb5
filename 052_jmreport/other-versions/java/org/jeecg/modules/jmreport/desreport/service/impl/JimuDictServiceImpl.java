/*
 * Serves dictionary data to reports: it creates, pages, soft-deletes and physically deletes
 * dictionary records with their items, and resolves text/value pairs for dropdowns and for showing
 * stored values. queryDictListByCode and queryDictListByInitValue first put system parameters from
 * the current token's user info into the dictionary code. They then route it by content. Codes
 * containing "http" go to queryApiDictItems as a GET request. Codes containing both "select" and
 * "from" are wrapped as a subquery and run on a named data source or on the platform DAO. Other
 * codes are read from the dictionary tables, on the search path only.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDictItemDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReportDict;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.PageConvertUtil;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service("jimuDictServiceImpl")
public class JimuDictServiceImpl implements IJimuReportDictService {

	private static final Logger log = LoggerFactory.getLogger(JimuDictServiceImpl.class);

	@Autowired
	private JimuReportDictDao reportDictDao;
	@Autowired
	private JimuReportDictItemDao reportDictItemDao;

	@Autowired
	private JmReportTokenClient jimuTokenClient;

	@Autowired
	private JmReportBaseConfig jmBaseConfig;

	/**
	 * Runs SQL dictionaries on a named data source whose type is not FILES.
	 */
	@Autowired
	private DynamicDbUtil jmreportDynamicDbUtil;

	/**
	 * Runs SQL dictionaries when no data source is named.
	 */
	@Autowired
	private JimuReportDao reportDao;

	/**
	 * Used only for data sources of type FILES, through its Calcite query.
	 */
	@Autowired
	IJmreportNoSqlService jmreportNoSqlService;

	/**
	 * 查询数据字典项list
	 *
	 * @param code 字典编码
	 */
	@Override
	@Cacheable(value = "jmreport:cache:dict",
			key = "#code", condition = "#key != null", unless = "#result == null || #result.size()==0")
	public List<JmDictModel> queryDictItemsByCode(String code) {
		List<JmDictModel> jmDictModels = reportDictDao.queryDictItemsByCode(code);
		return jmDictModels;
	}

	/**
	 * Results are cached under "code:key", e.g. "sex:1". A null text is not cached, so a missing
	 * key is looked up again on every call.
	 */
	@Override
	@Cacheable(value = "jmreport:cache:dictTxt",
			key = "#code+':'+#key", condition = "#key != null", unless = "#result == null")
	public String queryDictTextByKey(String code, String key) {
		String text = reportDictDao.queryDictTextByKey(code, key);
		return text;
	}
	@Override public Integer getDictCount(String dictCode) {
		return reportDictDao.getDictCount(dictCode);
	}
	@Override
	public Integer getEditDictCount(String dictCode,String id) {
		return reportDictDao.getEditDictCount(dictCode,id);
	}

	@Override
	public List<JimuReportDict> queryDeleteList(String username,String tenantId){
		return reportDictDao.queryDeleteList(username,tenantId);
	}

	@Override
	public int updateDictDelFlag(Integer delFlag, String id){
		return reportDictDao.updateDictDelFlag(delFlag,id);
	}

	/**
	 * Deletes the dictionary row and then the items whose dictionary id matches, so no items are
	 * left pointing at a removed dictionary.
	 */
	@Override
	public void deleteOneDictPhysically(String id) {
		reportDictDao.deleteById(id);
		reportDictItemDao.deleteByDictId(id);
	}

	@Override
	public JmPage<JimuReportDict> queryPageList(JimuReportDict report, Integer pageNo, Integer pageSize) {
		// 参数过滤
		if (OkConvertUtils.isNotEmpty(report.getDictName())) {
			// The caller's object is mutated so the DAO can match by LIKE: a name "abc" becomes
			// "%abc%". The code is wrapped the same way.
			report.setDictName("%" + report.getDictName() + "%");
		}
		if (OkConvertUtils.isNotEmpty(report.getDictCode())) {
			report.setDictCode("%" + report.getDictCode() + "%");
		}
		// 只查未删除的
		report.setDelFlag(CommonConstant.DEL_FLAG_NOT_DELETED);
		// Soft-deleted dictionaries are excluded whatever delFlag the caller set.
		MiniDaoPage<JimuReportDict> all = reportDictDao.getAll(report, pageNo, pageSize);
		JmPage<JimuReportDict> jmPage = PageConvertUtil.toJmPage(all);
		return jmPage;
	}

	@Override
	public void save(JimuReportDict reportDict) {
		// Any id already set on the object is replaced with a new snowflake id.
		reportDict.setId(String.valueOf(SnowflakeIdWorker.generateId()));
		reportDictDao.insert(reportDict);
	}

	@Override
	public JimuReportDict getById(String id) {
		return reportDictDao.get(id);
	}

	@Override
	public Integer updateById(JimuReportDict reportDict) {
		return reportDictDao.update(reportDict);
	}

	@Override
	public void updateDelFlagByIds(String ids) {
		// 分隔id，之后批量更新删除标记
		reportDictDao.updateDelFlagByIds(Arrays.asList(ids.split(",")));
	}

	@Override
	public JimuReportDict getByCode(String code) {
		return reportDictDao.getByCode(code);
	}

	/**
	 * 批量修改字典的删除标记
	 * @param ids 字典id集合
	 */
	@Override
	public int updateBatchDictDelFlag(List<String> ids){
		return reportDictDao.updateBatchDictDelFlag(ids);
	}

	@Override
	public void batchRealDelete(List<String> ids){
		reportDictDao.deleteBatchById(ids);
		// 同时删除字典项里字典
		reportDictItemDao.deleteBatchByDictId(ids);
	}

	/**
	 * 此方法有缓存
	 */
	@Override
	@Cacheable(value = "jmreport:cache:dict",
			key = "#dictCode", condition = "#key != null", unless = "#result == null || #result.size()==0")
	public List<JmDictModel> queryDictListByCode(String dictCode,
												 String fieldName,
												 String text, String dbSource, String extJson, Integer pageNo, boolean queryAll) {
		// Stays null when dictCode is null or empty.
		List<JmDictModel> ls = null;
		if (dictCode != null && !"".equals(dictCode)) {
			String token = jimuTokenClient.getToken();
			Map systemParam = jimuTokenClient.getUserInfo(token);
			dictCode = JmReportUtil.replaceSystemParams(dictCode, systemParam, jmBaseConfig.getApiBasePath());
			// Any code containing "http", including "https", is treated as an API address, and
			// this is checked before the SQL test.
			if (dictCode.contains("http")) {
				// 第二种直接API接口的字典值
				int pageSize = JmReportUtil.getPageSize(extJson);
				ls = queryApiDictItems(dictCode, fieldName, text, pageNo, pageSize, queryAll, false);
			} else if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
				// 判断安全模式
				boolean sf = jmBaseConfig.getFirewall()!=null?jmBaseConfig.getFirewall().getDataSourceSafe() : false;
				if(sf && OkConvertUtils.isEmpty(dbSource)){
					// 如果字典没有配置数据源，则禁止使用平台数据源
					throw new JimuReportException("安全模式下，字典查询不允许使用平台数据源（请配置数据源）！");
				}
				// 第一种select等类型字典SQL
				dictCode = JmReportUtil.preprocessSql(dictCode);
				// The filter checks the dictionary SQL on its own, before it is wrapped.
				SqlInjectionUtil.specialFilterContentForOnlineReport(dictCode);

				// The inner query must expose columns named text and value. For example, "select
				// name as text, id as value from t" becomes "SELECT dict.text,dict.value FROM
				// (select name as text, id as value from t) dict".
				dictCode = "SELECT  dict.text,dict.value FROM (" + dictCode + ") dict";
				Map<String, Object> sqlParamsMap = new HashMap<>(5);
				// 使用外部传参，执行sql查询返回dictCode和dictText，即可实现下拉搜索
				if (OkConvertUtils.isNotEmpty(text)) {
					// Search text "ab" becomes "%ab%", so matching is a contains-search on the
					// displayed text.
					sqlParamsMap.put("dictText", "%" + text + "%");
					if (OkConvertUtils.isNotEmpty(dbSource)) {
						// 此时dbSource 变量不为空，说明是多数据源的情况
						dictCode = dictCode + " WHERE  dict.text like :dictText";
					} else {
						// On the platform DAO the parameter is addressed through the map as
						// sqlParamsMap.dictText; the dynamic-source query binds the key dictText
						// directly.
						dictCode = dictCode + " WHERE  dict.text like :sqlParamsMap.dictText";
					}
				}
				// 分页处理
				List<Map<String, Object>> list;
				// Page size comes from the dictionary's extJson settings, and pageNo is applied in
				// the dialect-specific page SQL below.
				int pageSize = JmReportUtil.getPageSize(extJson);
				if (OkConvertUtils.isNotEmpty(dbSource)) {
					// 处理多数据源下的分页
					JmreportDynamicDataSourceVo dataSourceVo = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSource);
					String dbType = dataSourceVo.getDbType();
					// FILES sources are paged with the MySQL dialect and queried through Calcite,
					// so the value column is quoted with backticks.
					if("FILES".equals(dbType)){
						dictCode = dictCode.replace("dict.value","dict.`value`");
						dictCode = MiniDaoUtil.createPageSql("jdbc:mysql:",dictCode,pageNo,pageSize);
						list = jmreportNoSqlService.findListByCalcite(dbSource,dictCode,sqlParamsMap);
					}else{
						// The JDBC URL of the source chooses the paging dialect.
						dictCode = MiniDaoUtil.createPageSql(dataSourceVo.getDbUrl(), dictCode, pageNo, pageSize);
						list = jmreportDynamicDbUtil.queryForList(dbSource,dictCode,sqlParamsMap);
					}
					ls = JmReportUtil.toDictModelList(list);
				} else {
					MiniDaoPage pageList = reportDao.queryDictBySqlPage(dictCode, pageNo, pageSize, sqlParamsMap);
					ls = pageList.getResults();
				}
			}  else {
				// Any other string is taken as a dictionary code in the dictionary tables.
				ls = queryDictItemsByCode(dictCode);
			}
		}
		return ls;
	}


	/**
	 * @param apiUrl 字典API地址
	 * @param dbFieldName 字典参数
	 * @param searchText 检索过滤参数
	 * @param pageNo  页码
	 * @param pageSize  查询条数
	 * @param queryAll 是否查询全部
	 * @param initValue 是否是回显值查询（true回显值查询，false搜索查询）
	 */
	public List<JmDictModel> queryApiDictItems(String apiUrl, String dbFieldName, String searchText, Integer pageNo, Integer pageSize, boolean queryAll, boolean initValue) {
		log.debug("报表API getApiDictValue(获取api字典)原始api =" + apiUrl);
		String token = jimuTokenClient.getToken();
		Map systemParam = jimuTokenClient.getUserInfo(token);
		apiUrl = JmReportUtil.replaceSystemParams(apiUrl, systemParam, jmBaseConfig.getApiBasePath());
		// Single quotes are removed from the resolved URL before parameters are added.
		if(apiUrl.contains("'")){
			apiUrl = apiUrl.replace("'", "");
		}
		// With pageNo 1, pageSize 10, queryAll false and searchText "a", this gives
		// "pageNo=1&pageSize=10&queryAll=false&searchText=a". A null searchText is sent as an
		// empty value.
		String params = "pageNo=" + pageNo + "&pageSize=" + pageSize + "&queryAll=" + queryAll;
		if (initValue) {
			//回显值查询
			params = params + "&initValue=" + OkConvertUtils.getString(searchText, "");
		} else {
			//搜索查询
			params = params + "&searchText=" + OkConvertUtils.getString(searchText, "");
		}
		//拼接分页及查询参数
		if (apiUrl.contains("?")) {
			apiUrl = apiUrl + "&" + params;
		} else {
			apiUrl = apiUrl + "?" + params;
		}
		//设置条件查询
		if (dbFieldName != null && !"".equals(dbFieldName)) {
			// The paging block above always adds a "?", so this branch always appends "&dictCode="
			// plus the field name.
			if (apiUrl.contains("?")) {
				apiUrl = apiUrl + "&" + "dictCode" + "=" + dbFieldName;
			} else {
				apiUrl = apiUrl + "?" + "dictCode" + "=" + dbFieldName;
			}
		}
		log.debug("报表API getApiDictValue(获取api字典)替换参数后的api =" + apiUrl);
		try {
			String apiResult = JmReportUtil.requestUrl(apiUrl, null);
			//解析返回值 获取返回结果数组
			JSONArray jsonArray = JSONObject.parseArray(apiResult);
			List<JmDictModel> list = new ArrayList<>();
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Object text = jsonObject.get("text");
				Object value = jsonObject.get("value");
				// One element with an empty text or value makes the whole call return null,
				// discarding any items already read.
				if (OkConvertUtils.isEmpty(text) || OkConvertUtils.isEmpty(value)) {
					//API返回数据格式不符合 返回空
					return null;
				}
				JmDictModel dictModel = new JmDictModel();
				dictModel.setText(text.toString());
				dictModel.setValue(value.toString());
				list.add(dictModel);
			}
			log.debug("报表API 请求结果返回数量：" + list.size());
			return list;
		} catch (Exception e) {
			log.error("获取数据失败，原因：" + e.getMessage());
		}
		return null;
	}

	@Override
	public List<JmDictModel> queryTableDictItemsByCode(String table, String text, String code) {
		// Only the table name is filtered here; text and code go to the DAO unchanged.
		SqlInjectionUtil.specialFilterContentForOnlineReport(table);
		return reportDictDao.queryTableDictItemsByCode(table, text, code);
	}

	@Override
	public Map<String, List<JmDictModel>> getManyDictItems(List<String> dictCodeList) {
		List<JmDictModel> dictItemsList = reportDictDao.queryDictItemsByCodeList(dictCodeList);
		Map<String, List<JmDictModel>> dictMap = new HashMap<>(5);
		// Groups the flat item rows by dictionary code. For example, rows (sex,1,Male) and
		// (sex,2,Female) give {"sex": [1/Male, 2/Female]}.
		for (JmDictModel dict : dictItemsList) {
			// 使用键名dictCode分组
			List<JmDictModel> dictItemList = dictMap.computeIfAbsent(dict.getDictCode(), i -> new ArrayList<>());
			// The stored copy keeps only value and text, not the dictionary code.
			dictItemList.add(new JmDictModel(dict.getValue(), dict.getText()));
		}
		return dictMap;
	}

	/**
	 * Resolves stored values back to their display text. Unlike the search path, a plain
	 * dictionary code that is neither a URL nor SQL returns null.
	 */
	@Override
	public List<JmDictModel> queryDictListByInitValue(String dictCode, String fieldName, String text, String dbSource) {
		List<JmDictModel> ls = null;
		if (dictCode != null && !"".equals(dictCode)) {
			String token = jimuTokenClient.getToken();
			Map systemParam = jimuTokenClient.getUserInfo(token);
			dictCode = JmReportUtil.replaceSystemParams(dictCode, systemParam, jmBaseConfig.getApiBasePath());
			if (dictCode.contains("http")) {
				// 第二种直接API接口的字典值
				ls = queryApiDictItems(dictCode, fieldName, text, 1, 100, true, true);
			} else if (dictCode.toLowerCase().indexOf("select") >= 0 && dictCode.toLowerCase().indexOf("from") >= 0) {
				// 判断安全模式
				boolean sf = jmBaseConfig.getFirewall()!=null?jmBaseConfig.getFirewall().getDataSourceSafe() : false;
				if(sf && OkConvertUtils.isEmpty(dbSource)){
					// 如果字典没有配置数据源，则禁止使用平台数据源
					throw new JimuReportException("安全模式下，字典查询不允许使用平台数据源（请配置数据源）！");
				}
				// 第一种select等类型字典SQL
				dictCode = JmReportUtil.preprocessSql(dictCode);
				SqlInjectionUtil.specialFilterContentForOnlineReport(dictCode);

				dictCode = "SELECT dict.text,dict.value FROM (" + dictCode + ") dict";
				Map<String, Object> sqlParamsMap = new HashMap<>(5);
				// With no values to look up, the query is skipped and null is returned.
				if (OkConvertUtils.isEmpty(text)) {
					return ls;
				}
				// 要改为in查询 ，需要后端将字符串变为 数组
				sqlParamsMap.put("dictText", Arrays.asList(text.split(",")));
				List<Map<String, Object>> list;
				if (OkConvertUtils.isNotEmpty(dbSource)) {
					// 此时dbSource 变量不为空，说明是多数据源的情况
					dictCode = dictCode + " WHERE  dict.value in( :dictText)";
					list = jmreportDynamicDbUtil.queryForList(dbSource,dictCode,sqlParamsMap);
					ls = JmReportUtil.toDictModelList(list);
				} else {
					// The platform DAO addresses the list through the map as
					// sqlParamsMap.dictText.
					dictCode = dictCode + " WHERE  dict.value in( :sqlParamsMap.dictText)";
					MiniDaoPage mapMiniDaoPage = reportDao.queryInitValueDict(dictCode, sqlParamsMap);
					ls = mapMiniDaoPage.getResults();
				}
			}
		}
		return ls;
	}
}

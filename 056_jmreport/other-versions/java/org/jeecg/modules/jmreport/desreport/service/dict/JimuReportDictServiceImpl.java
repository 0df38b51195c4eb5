/*
 * Resolves report dictionaries into lists of text/value items, and stores dictionary records
 * through the DAOs, with both soft and physical deletion. A dictCode is resolved one of three
 * ways: as an HTTP API URL, as a SELECT…FROM query run on the platform database or a named data
 * source, or as a plain code looked up in the dictionary tables. The configured SaaS mode decides
 * whether lookups are scoped by the current username, by the tenant id, or not at all. The same
 * scope prefixes the cache keys built by dictCacheKey, which the @Cacheable expressions call
 * through the bean name jimuDictServiceImpl. queryDictListByCode serves searching and paging,
 * while queryDictListByInitValue maps stored values back to their text.
 */
package org.jeecg.modules.jmreport.desreport.service.dict;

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
import org.jeecg.modules.jmreport.desreport.util.JmPageConverter;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @description: 报表字典 实现类
 */
@Service("jimuDictServiceImpl")
public class JimuReportDictServiceImpl implements IJimuReportDictService {

	private static final Logger log = LoggerFactory.getLogger(JimuReportDictServiceImpl.class);

	@Autowired
	private JimuReportDictDao reportDictDao;
	@Autowired
	private JimuReportDictItemDao reportDictItemDao;
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	@Autowired
	private JmreportDynamicDbUtil jmreportDynamicDbUtil;
	@Autowired
	private JimuReportDao reportDao;
	@Autowired
	IJmreportNoSqlService jmreportNoSqlService;

	private String getUsernameScope() {
		// Returns the username only when saasMode is exactly "created"; in any other mode it
		// returns null, so DAO queries get no creator filter.
		if("created".equals(jmBaseConfig.getSaasMode())) {
			return OkConvertUtils.getString(jimuTokenClient.getUsername(),"获取不到用户账号");
		}
		return null;
	}
	private String getTenantScope() {
		// Returns the tenant id only when saasMode is exactly "tenant"; otherwise it returns null.
		if("tenant".equals(jmBaseConfig.getSaasMode())) {
			return OkConvertUtils.getString(jimuTokenClient.getTenantId(),"获取不到租户ID");
		}
		return null;
	}
	//生成字典缓存key的算法
	public String dictCacheKey(String code) {
		// Builds a cache key from the same scope the DAO queries use, so cached items never cross
		// users or tenants. Example with code "sex": mode "created" and user "admin" give
		// "u:admin:sex"; mode "tenant" and tenant "1000" give "t:1000:sex"; any other mode gives
		// "sex". saasMode holds one value, so at most one prefix applies.
		String createBy = getUsernameScope();
		if(createBy!=null) {
			return "u:"+createBy+":"+code;
		}
		String tenantId = getTenantScope();
		if(tenantId!=null) {
			return "t:"+tenantId+":"+code;
		}
		return code;
	}
	/**
	 * 根据字典Code加载字典Text的缓存
	 */
	@Override
	@Cacheable(value = "jmreport:cache:dict", key = "@jimuDictServiceImpl.dictCacheKey(#code)", unless = "#result == null || #result.size()==0")
	public List<JmDictModel> queryDictItemsByCode(String code) {
		// Empty or null results are not cached because of the unless clause, so a code with no
		// items hits the database on every call.
		return reportDictDao.queryDictItemsByCode(code, getUsernameScope(), getTenantScope());
	}

	/**
	 * 根据字典Code和key加载字典文本的缓存
	 */
	@Override
	@Cacheable(value = "jmreport:cache:dictTxt", key = "@jimuDictServiceImpl.dictCacheKey(#code)+':'+#key", condition = "#key != null", unless = "#result == null")
	public String queryDictTextByKey(String code, String key) {
		// Cached under dictCacheKey(code)+":"+key, and only when key is non-null; a null text is
		// not cached.
		return reportDictDao.queryDictTextByKey(code, key, getUsernameScope(), getTenantScope());
	}

	/*
	* 根据Code获取对应的字典数量
	* */
	@Override
	public Integer getDictCount(String dictCode){
		// Counts across all creators and tenants; the ByCreateBy and ByTenantId variants below
		// narrow the count by an explicit argument.
		return reportDictDao.getDictCount(dictCode);
	}
	/**
	 * 根据字典code和用户名获取字典数量
	 * @param dictCode
	 * @param createBy
	 */
	@Override
	public Integer getDictCountByCreateBy(String dictCode, String createBy) {
		return reportDictDao.getDictCountByCreateBy(dictCode, createBy);
	}

	/**
	 * 根据字典code和租户ID获取字典数量
	 * @param dictCode
	 * @param tenantId
	 */
	@Override
	public Integer getDictCountByTenantId(String dictCode, String tenantId) {
		return reportDictDao.getDictCountByTenantId(dictCode, tenantId);
	}

	/**
	 * 根据code和id查询对应的字典数量
	 * @param dictCode
	 * @param id
	 */
	@Override
	public Integer getEditDictCount(String dictCode, String id) {
		return reportDictDao.getEditDictCount(dictCode,id);
	}

	/**
	 * 根据code和id查询对应的字典数量
	 * @param dictCode
	 * @param id
	 * @param createBy
	 */
	@Override
	public Integer getEditDictCountByCreateBy(String dictCode, String id, String createBy) {
		return reportDictDao.getEditDictCountByCreateBy(dictCode,id, createBy);
	}

	/**
	 * 根据code和id查询对应的字典数量
	 * @param dictCode
	 * @param id
	 * @param tenantId
	 */
	@Override
	public Integer getEditDictCountByTenantId(String dictCode, String id, String tenantId) {
		return reportDictDao.getEditDictCountByTenantId(dictCode,id, tenantId);
	}
	/**
	 * 根据条件查询删除表单列表
	 */
	@Override
	public List<JimuReportDict> queryDeleteList(String username, String tenantId) {
		return reportDictDao.queryDeleteList(username, tenantId);
	}
	/**
	 * 更新删除状态delFlag
	 * @param delFlag 和 id
	 */
	@Override
	public int updateDictDelFlag(Integer delFlag, String id) {
		return reportDictDao.updateDictDelFlag(delFlag, id);
	}

	/**
	 * 物理删除
	 * @param id
	 */
	@Override
	public void deleteOneDictPhysically(String id) {
		// Deletes the dictionary row, then its items by dict id, so no items stay behind without
		// their dictionary.
		reportDictDao.deleteById(id);
		reportDictItemDao.deleteByDictId(id);
	}

	/**
	 * 分页查询列表
	 */
	@Override
	public JmPage<JimuReportDict> queryPageList(JimuReportDict report, Integer pageNo, Integer pageSize) {
		// Wraps the filters for LIKE matching, e.g. "sex" becomes "%sex%". The caller's object is
		// changed in place, so it holds the wrapped values afterwards.
		if (OkConvertUtils.isNotEmpty(report.getDictName())) {
			report.setDictName("%" + report.getDictName() + "%");
		}
		if (OkConvertUtils.isNotEmpty(report.getDictCode())) {
			report.setDictCode("%" + report.getDictCode() + "%");
		}
		// Restricts the page to rows whose delFlag is DEL_FLAG_NORMAL, whatever the caller set.
		report.setDelFlag(CommonConstant.DEL_FLAG_NORMAL);
		MiniDaoPage all = reportDictDao.getAll(report, pageNo, pageSize);
		JmPage jmPage= JmPageConverter.toJmPage(all);
		return jmPage;
	}

	/**
	 * 保存JimuReportDictEntity
	 */
	@Override
	public void save(JimuReportDict reportDict) {
		// Any id the caller supplied is replaced with a new snowflake id before the insert.
		reportDict.setId(String.valueOf(SnowflakeIdWorker.generateId()));
		reportDictDao.insert(reportDict);
	}

	/**
	 * 根据id查询
	 */
	@Override
	public JimuReportDict getById(String id) {
		return reportDictDao.get(id);
	}

	/**
	 * 根据id更新
	 */
	@Override
	public Integer updateById(JimuReportDict reportDict) {
		return reportDictDao.update(reportDict);
	}

	/**
	 * 根据ids批量更新删除状态
	 */
	@Override
	public void updateDelFlagByIds(String ids) {
		// Splits a comma-separated id string, e.g. "a,b" into ["a","b"]; an empty string yields
		// one empty id, and a null string throws NullPointerException.
		reportDictDao.updateDelFlagByIds(Arrays.asList(ids.split(",")));
	}

	/**
	 * 根据code查询
	 */
	@Override
	public JimuReportDict getByCode(String code) {
		// Lookup is scoped by username or tenant in the same way as queryDictItemsByCode.
		return reportDictDao.getByCode(code, getUsernameScope(), getTenantScope());
	}

	/**
	 * 批量删除字典
	 */
	@Override
	public int updateBatchDictDelFlag(List<String> ids) {
		return reportDictDao.updateBatchDictDelFlag(ids);
	}

	/**
	 * 批量物理删除
	 */
	@Override
	public void batchRealDelete(List<String> ids) {
		// Removes the dictionary rows and then all of their items in two batch statements.
		reportDictDao.deleteBatchById(ids);
		reportDictItemDao.deleteBatchByDictId(ids);
	}

	/**
	 * queryDictList 查询字典
	 * @param pageNo  页往第几页
	 * @param queryAll 是否查询全部
	 */
	@Override
	@Cacheable(value = "jmreport:cache:dict", key = "#dictCode",condition = "#key != null", unless = "#result == null || #result.size()==0")
	public List<JmDictModel> queryDictListByCode(String dictCode, String fieldName, String text, String dbSource, String extJson, Integer pageNo, boolean queryAll) {
			// Stays null when dictCode is null or empty.
			List<JmDictModel> ls = null;
			if (dictCode != null && !"".equals(dictCode)) {
				// Fills system parameters from the current user's info into dictCode before it is
				// classified, so a placeholder can expand into a URL or into SQL.
				Map<String, String> systemParam = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
				dictCode = JmReportUtil.replaceSystemParams(dictCode, systemParam, jmBaseConfig.getApiBasePath());
				// Any code containing "http" takes the API route; this test runs first, so SQL
				// that contains "http" is also sent to the API branch.
				if (dictCode.contains("http")) {
					int pageSize = JmReportUtil.getDictPageSize(extJson);
					ls = getApiDictValue2(dictCode, fieldName, text,pageNo, pageSize,queryAll,false);
				}else if(dictCode.toLowerCase().indexOf("select")>=0 && dictCode.toLowerCase().indexOf("from")>=0) {
					// With no firewall config, safe mode counts as off and the platform data
					// source is allowed.
					boolean dataSourceSafe = (jmBaseConfig.getFirewall()!=null) ? jmBaseConfig.getFirewall().getDataSourceSafe() : false;
					if (dataSourceSafe && OkConvertUtils.isEmpty(dbSource)) {
						throw new JimuReportException("安全模式下，字典查询不允许使用平台数据源（请配置数据源）！");
					}
					dictCode = JmReportUtil.formatDictSql(dictCode);
					SqlInjectionUtil.specialFilterContentForOnlineReport(dictCode);
					// Wraps the filtered query as a subquery aliased dict, so the outer filter and
					// paging see only its text and value columns. For example, "select name text,
					// id value from t" becomes "SELECT  dict.text,dict.value FROM (select name
					// text, id value from t) dict".
					dictCode = "SELECT  dict.text,dict.value FROM (" + dictCode + ") dict";
					Map<String, Object> sqlParamsMap = new HashMap(5);
					// Search text becomes a LIKE pattern. The placeholder drops the sqlParamsMap.
					// prefix when a named data source runs the query.
					if (OkConvertUtils.isNotEmpty(text)) {
						sqlParamsMap.put("dictText", "%" + text + "%");
						if(OkConvertUtils.isNotEmpty(dbSource)){
							//存在多数据源时，多数据源字典使用命名参数加载字典时,命名参数里面不用再包含sqlParamsMap.前缀
							dictCode += " WHERE  dict.text like :dictText";
						}else{
							dictCode += " WHERE  dict.text like :sqlParamsMap.dictText";
						}
					}
					int pageSize = JmReportUtil.getDictPageSize(extJson);
					if(OkConvertUtils.isNotEmpty(dbSource)){
						// Looks up the named data source's settings in the cache pool; its dbType
						// and URL decide how the page SQL is built.
						JmreportDynamicDataSourceVo dataSourceVo = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbSource);
						// 多数据源 分页查询参数设置
						String dbType = dataSourceVo.getDbType();
						List<Map<String, Object>> list;
						//FILES类型数据源做特殊处理
						if ("FILES".equals(dbType)) {
							// For FILES sources the value column is quoted with backticks, and
							// paging uses the MySQL dialect before the query runs through the
							// Calcite-based no-SQL service.
							dictCode = dictCode.replace("dict.value", "dict.`value`");
							dictCode = MiniDaoUtil.createPageSql("jdbc:mysql:", dictCode, pageNo, pageSize);
							list = jmreportNoSqlService.findListByCalcite(dbSource, dictCode, sqlParamsMap);
						}else {
							// Other sources get page SQL in the dialect derived from their JDBC
							// URL.
							dictCode = MiniDaoUtil.createPageSql(dataSourceVo.getDbUrl(), dictCode, pageNo, pageSize);
							list = jmreportDynamicDbUtil.findList(dbSource, dictCode, sqlParamsMap);
						}
						ls = JmReportUtil.toDictModelList(list);
					}else{
						//平台数据源使用现有分页查询接口
						MiniDaoPage miniDaoPage = reportDao.queryDictBySqlPage(dictCode, pageNo, pageSize, sqlParamsMap);
						ls = (List<JmDictModel>) miniDaoPage.getResults();
					}
				}else{
					// This call is made on this, so it bypasses the Spring proxy and the cache on
					// queryDictItemsByCode is not used here.
					ls = this.queryDictItemsByCode(dictCode);
					// When the scoped table lookup is empty, the token client supplies the items
					// instead.
					if (CollectionUtils.isEmpty(ls) && null!=jimuTokenClient) {
						// 是否有无需多租户的字典
						ls = jimuTokenClient.getDictItems(dictCode);
					}
				}
			}
			return ls;
	}


	/**
	 * Builds the API URL and parses the reply as a JSON array of objects with text and value
	 * fields. Example: "/api/dict" with page 1, size 10, queryAll false, searchText "a" and
	 * dbFieldName "sex" becomes
	 * "/api/dict?pageNo=1&pageSize=10&queryAll=false&searchText=a&dictCode=sex". It returns null
	 * on any exception or non-array reply, and also when any single element lacks text or value.
	 */
	public List<JmDictModel> getApiDictValue2(final String api, final String dbFieldName, final String searchText,final Integer pageNo,final Integer pageSize,final boolean queryAll,final boolean initValue){
		log.debug("报表API getApiDictValue(获取api字典)原始api =" + api);
		final String token = jimuTokenClient.getToken();
		Map<String, String> systemParam = jimuTokenClient.getUserInfo(token);
		//替换系统变量
		String apiTemp = JmReportUtil.replaceSystemParams(api, systemParam, jmBaseConfig.getApiBasePath());
		String apiUrl = apiTemp;
		String keyword = "'";
		// Every single quote is stripped from the URL.
		if (apiUrl.contains(keyword)) {
			apiUrl = apiUrl.replace(keyword, "");
		}
		String params = "pageNo="+pageNo+"&pageSize="+pageSize+"&queryAll="+queryAll;
		// With initValue true the text is sent as initValue rather than searchText; a null text is
		// sent as an empty string.
		if(initValue){
			params += "&initValue=" +OkConvertUtils.getString(searchText,"");
		}else{
			params += "&searchText="+OkConvertUtils.getString(searchText,"");
		}
		if(apiUrl.contains("?")){
			apiUrl += "&"+params;
		}else{
			apiUrl += "?"+params;
		}
		//追加字典查询条件
		if (dbFieldName != null && !"".equals(dbFieldName)) {
			// The paging parameters were already appended, so the URL always contains "?" here and
			// "&" is always used.
			if(apiUrl.contains("?")){
				apiUrl += "&" + "dictCode" +"=" + dbFieldName;
			}else{
				apiUrl += "?" + "dictCode" +"=" + dbFieldName;
			}
		}
		log.debug("报表API getApiDictValue(获取api字典)替换参数后的api =" + apiUrl);
		try {
			String apiResult = JmReportUtil.requestApi(apiUrl, null);
			JSONArray jsonArray = JSONObject.parseArray(apiResult);
			List<JmDictModel> dictValues = new ArrayList<>();
			for (int i = 0; i < jsonArray.size(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				Object text = jsonObject.get("text");
				Object value = jsonObject.get("value");
				//text或value为空时不返回结果
				if (OkConvertUtils.isEmpty(text) || OkConvertUtils.isEmpty(value)) {
					// One incomplete element discards the whole list, including items already
					// parsed.
					return null;
				}
				JmDictModel dictModel = new JmDictModel();
				dictModel.setText(text.toString());
				dictModel.setValue(value.toString());
				dictValues.add(dictModel);
			}
			log.debug("报表API 请求结果返回数量："+dictValues.size());
			return dictValues;
		} catch (Exception e) {
			log.error("获取数据失败，原因：" + e.getMessage());
			return null;
		}
	}

	/**
	 * 根据 表名、显示字段名、存储字段名 加载pop分页列表数据
	 *
	 * @param table
	 * @param text
	 * @param code
	 */
	@Override
	public List<JmDictModel> queryTableDictItemsByCode(String table, String text, String code) {
		// The table name goes through the content filter and the table-name check, and the text
		// and code columns through the keyword check, before the DAO uses them in its query.
		SqlInjectionUtil.specialFilterContentForOnlineReport(table);
		SqlInjectionUtil.containsKeyword(text, code);
		SqlInjectionUtil.checkTableName(table);
		return reportDictDao.queryTableDictItemsByCode(table, text, code);
	}

	/**
	 * 获取多个字典的数据
	 * @param dictCodeList
	 * @return Map{
	 *         key:"JimuReportDict表中的字段dict_code",
	 *         value:List<JmDictModel>,
	 *     }
	 */
	@Override
	public Map<String, List<JmDictModel>> getManyDictItems(List<String> dictCodeList) {
		// Loads every requested code in one scoped query, then groups the items by dictCode. A
		// code with no items is left out of the map instead of mapping to an empty list.
		List<JmDictModel> list = reportDictDao.queryDictItemsByCodeList(dictCodeList, getUsernameScope(), getTenantScope());
		// 转化为map 根据字典不同 保存不同字典集合 字典格式key:dictCode value:字典集合
		Map<String, List<JmDictModel>> dictMap = new HashMap(5);
		for(JmDictModel dict: list) {
			List<JmDictModel> dictItemList = dictMap.computeIfAbsent(dict.getDictCode(), (i) -> new ArrayList<>());
			// Each item is rebuilt from its value and text only, so dictCode is not carried into
			// the grouped lists.
			dictItemList.add(new JmDictModel(dict.getValue(), dict.getText()));
		}
		return dictMap;
	}

	/**
	 * 查询字典(字典值>>字典文本)
	 * @param dictCode
	 * @param fieldName
	 * @param text
	 */
	@Override
	public List<JmDictModel> queryDictListByInitValue(String dictCode, String fieldName, String text, String dbSource) {
		// Classifies dictCode like queryDictListByCode but looks up text for stored values. A code
		// that is neither a URL nor SQL leaves ls null, because plain codes have no branch here.
		List<JmDictModel> ls = null;
		if (dictCode != null && !"".equals(dictCode)) {
			Map<String, String> systemParam = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
			dictCode = JmReportUtil.replaceSystemParams(dictCode, systemParam, jmBaseConfig.getApiBasePath());
			if (dictCode.contains("http")) {
				// API lookups use page 1, size 100 and queryAll true, and send the values as
				// initValue.
				ls = getApiDictValue2(dictCode, fieldName, text,1,100,true,true);
			}else if(dictCode.toLowerCase().indexOf("select")>=0 && dictCode.toLowerCase().indexOf("from")>=0) {
				boolean dataSourceSafe = (jmBaseConfig.getFirewall()!=null) ? jmBaseConfig.getFirewall().getDataSourceSafe() : false;
				if (dataSourceSafe && OkConvertUtils.isEmpty(dbSource)) {
					throw new JimuReportException("安全模式下，字典查询不允许使用平台数据源（请配置数据源）！");
				}
				dictCode = JmReportUtil.formatDictSql(dictCode);
				SqlInjectionUtil.specialFilterContentForOnlineReport(dictCode);
				String sql = "SELECT dict.text,dict.value FROM (" + dictCode + ") dict";
				Map<String, Object> sqlParamsMap = new HashMap(5);
				// With no values to resolve, this returns null after the safe-mode check and SQL
				// filter have run.
				if (OkConvertUtils.isEmpty(text)) {
					return ls;
				}
				// 多个值以逗号分隔
				sqlParamsMap.put("dictText",Arrays.asList(text.split(",")));
				if(OkConvertUtils.isNotEmpty(dbSource)){
					// No paging is applied, so every row whose value matches is returned.
					sql +=" WHERE  dict.value in( :dictText)";
					List<Map<String, Object>> list = jmreportDynamicDbUtil.findList(dbSource, sql, sqlParamsMap);
					ls = JmReportUtil.toDictModelList(list);
				}else{
					sql +=" WHERE  dict.value in( :sqlParamsMap.dictText)";
					MiniDaoPage miniDaoPage = reportDao.queryInitValueDict(sql, sqlParamsMap);
					ls = (List<JmDictModel>) miniDaoPage.getResults();
				}
			}
		}
		return ls;
	}

}

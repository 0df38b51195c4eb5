package org.jeecg.modules.jmreport.desreport.service.impl;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDataSourceDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbFieldDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.JmExpBacker;
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.ReportUtil;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportSheetService;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.jeecg.modules.jmreport.desreport.util.SqlDataParser;
import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.util.JdbcSqlUtil;
import org.jeecgframework.minidao.sqlparser.impl.SimpleSqlProcessor;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("jimuReportServiceImpl")
public class JimuReportServiceImpl implements IJimuReportService {

	private static final Logger logger = LoggerFactory.getLogger(JimuReportServiceImpl.class);
	
	@Autowired
	private JimuReportDbDao reportDbDao;
	@Autowired
	private JimuReportDataSourceDao jimuReportDataSourceDao;
	@Autowired
	private JimuReportDbParamDao dbParamDao;
	@Autowired
	private JimuReportDao reportDao;
	@Autowired
	private JimuReportDbFieldDao dbFieldDao;
	@Autowired
	private DynamicDbUtil jmreportDynamicDbUtil;
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	@Autowired
	private JmReportBaseConfig jmBaseConfig;
	@Autowired
	private IJimuReportSheetService jimuReportSheetService;

	private static final ThreadLocal<Map<String,String>> threadParams = new ThreadLocal<>();


	//如果有字典项则替换
	@Override
	public void replaceDbCode(JmReportDb reportDb,List<Map<String, Object>> dataList){
		String reportDbId = reportDb.getId();
		if (OkConvertUtils.isNotEmpty(reportDbId)) {
			List list = dbFieldDao.listByDbIdNotNull(reportDbId);
			for(JmReportDbField dbfiled:(List<JmReportDbField>)list){
				if(OkConvertUtils.isEmpty(dbfiled.getDictCode())){
					continue;
				}
				List jmDictModels = null;
				//添加系统参数，拼接处理后的内容
				Map systemParam = jimuTokenClient.getUserInfo(jimuTokenClient.getToken());
				String url = JmReportUtil.resolveDictCode(dbfiled.getDictCode(),systemParam, jmBaseConfig.getApiBasePath());
				if(url.contains("http")){
					dbfiled.setDictCode(url);
					//支持设置api数据字典
					jmDictModels = getDictListByApi(dbfiled);
				}else{
					//如果字段有字典项code,查询字典项
					jmDictModels = getDictListByCode(dbfiled, reportDb.getDbSource());
				}

				String extJson = dbfiled.getExtJson();
				JSONObject jsonObject= JSONObject.parseObject(extJson);
				String dictionarySeparator="";
				if(null!=jsonObject && jsonObject.containsKey("dictSplit")){
					dictionarySeparator = jsonObject.getString("dictSplit");
				}
				fillDictText(dataList,dbfiled,jmDictModels,dictionarySeparator);
			}
		}
	}

	/**
	 * 向字段添加字典text值
	 * @param dataList
	 * @param dbfiled
	 * @param jmDictModels
	 * @param dictionarySeparator
	 */
	 public void fillDictText(List<Map<String, Object>> dataList,JmReportDbField dbfiled,List<JmDictModel> jmDictModels,String dictionarySeparator){
		 for (Map map : dataList) {
			 Object temp = map.get(dbfiled.getFieldName());
			 String originalStr = (temp==null?null:temp.toString());
			 List collect = new ArrayList<>();
			 if (OkConvertUtils.isNotEmpty(originalStr) && null!=jmDictModels) {
				 if (OkConvertUtils.isNotEmpty(dictionarySeparator)) {
					 String[] originalSplit = originalStr.split(dictionarySeparator);
					 StringBuilder dictTextBuilder = new StringBuilder();
					 StringBuilder dictValueBuilder = new StringBuilder();
					 for (String original : originalSplit) {
						 String finalOriginal = original;
						 String value = original;
						 collect = jmDictModels.stream().filter(modal -> (original.equals(modal.getValue()))).collect(Collectors.toList());
						 if (collect.size() > 0) {
							 finalOriginal = ((JmDictModel) collect.get(0)).getText();
							 value = ((JmDictModel) collect.get(0)).getValue();
						 }
						 dictTextBuilder.append(finalOriginal).append(dictionarySeparator);
						 dictValueBuilder.append(value).append(dictionarySeparator);
					 }
					 if (OkConvertUtils.isNotEmpty(dictTextBuilder.toString())) {
						 map.replace(dbfiled.getFieldName(), dictTextBuilder.substring(0, dictTextBuilder.toString().lastIndexOf(dictionarySeparator)));
						 map.put(dbfiled.getFieldName() + "_dictValue", dictValueBuilder.substring(0, dictValueBuilder.toString().lastIndexOf(dictionarySeparator)));
					 }
					 continue;
				 }
				 if (OkConvertUtils.isNotEmpty(originalStr)) {
					 collect = jmDictModels.stream().filter(modal -> (originalStr.equals(modal.getValue()))).collect(Collectors.toList());
				 }
				 if (collect.size() > 0) {
					 map.replace(dbfiled.getFieldName(), ((JmDictModel) collect.get(0)).getText());
					 map.put(dbfiled.getFieldName() + "_dictValue", ((JmDictModel) collect.get(0)).getValue());
				 }
			 }
		 }
	}
	
	@Override
	public List<JimuReport> getReportByUser(String username,String reportId,String tenantId) {
	    return reportDao.getReportByUser(username, reportId , tenantId);
	}

	private String buildPagedSql(String sql,String fieldConditionString, String groupField,String dbType) {
		if(OkConvertUtils.isNotEmpty(fieldConditionString) || (OkConvertUtils.isNotEmpty(groupField) &&  JdbcSqlUtil.isSqlServer(dbType))){
			sql = new StringBuilder().append("select * from (")
			.append(sql)
			.append(") ")
			.append("jeecg_rp_temp")
			.append(" ")
			.toString();

				if (OkConvertUtils.isNotEmpty(fieldConditionString)) {
					sql += (" where " + fieldConditionString);
				}
				if (OkConvertUtils.isNotEmpty(groupField) && JdbcSqlUtil.isSqlServer(dbType)) {
					sql += (" order by jeecg_rp_temp." + groupField);
				}
		}

		// 2.为分组字段增加orderBy条件
		if(OkConvertUtils.isNotEmpty(groupField)){
			if (!JdbcSqlUtil.isSqlServer(dbType)) {
				logger.debug("获取sql语句,为分组字段增加orderBy[before]:{}", sql);
				if(RegexPatterns.SIMPLE_SQL_PATTERN.matcher(sql).find()){
					SimpleSqlProcessor simpleSqlProcessor = new SimpleSqlProcessor();
					sql = simpleSqlProcessor.addOrderBy(sql, groupField, true);
				}else{
					sql = MiniDaoUtil.addOrderBy(sql, groupField, true);
				}
				logger.debug("获取sql语句,为分组字段增加orderBy[after]:{}", sql);
			}
		}
		logger.debug("最终执行的sql:{}", sql);
		return sql;
	}

	/**
	 * 构建字段条件
	 * @param reportDb
	 * @param queryJson
	 * @param sqlParamsMap
	 * @param dbParamType
	 * @return
	 */
	private String buildFieldCondition(JmReportDb reportDb, JSONObject queryJson, Map<String,Object> sqlParamsMap,String dbParamType) {
		String dbCode = reportDb.getDbCode();
		String dbSourceType = reportDb.getDbSourceType();
		if (OkConvertUtils.isNotEmpty(reportDb.getDbSource()) && !"FILES".equals(dbSourceType)) {
			JmReportDataSource dataSource = jimuReportDataSourceDao.get(reportDb.getDbSource());
			if (dataSource != null) {
				dbSourceType = MiniDaoUtil.getDbType(dataSource.getDbUrl());
			}
		}
		List fieldList = dbFieldDao.listByDbIdFlag(reportDb.getId());
		String fieldConditionString = null;
		if (fieldList != null && fieldList.size() > 0) {
			StringBuffer conditionSql = new StringBuffer();
			boolean izExitEnd = false;
			for (JmReportDbField dbField : (List<JmReportDbField>) fieldList) {
				izExitEnd = JmReportUtil.appendFieldCondition(dbCode, dbSourceType, dbField, queryJson, conditionSql, sqlParamsMap,dbParamType,izExitEnd);
			}
			fieldConditionString = conditionSql.toString();
		}
		return fieldConditionString;
	}

	@Override
	public String getBaseSql(JmReportDb jmReportDb,JSONObject paramJson, Map<String, Object> sqlParamsMap, String dbParamType) {
		String dbId = jmReportDb.getId();
		String dbCode = jmReportDb.getDbCode();
		String sql = jmReportDb.getDbDynSql();
		Map paramMap = new HashMap(5);
		JSONObject queryJson = new JSONObject();
		List paramNumber= new ArrayList<>();
		if (sql.toLowerCase().contains("where")) {
			List paramList = dbParamDao.list(dbId);
			if (paramList != null && paramList.size() > 0) {
				for (JmReportDbParam param : (List<JmReportDbParam>) paramList) {
					String tempKey = param.getParamName();
					Object paramValue = "";
					if (param.getSearchFlag() == 1) {
						paramValue = paramJson.get(param.getParamName());
						if(paramValue==null){
							paramValue = "";
						}
						queryJson.put(tempKey,paramValue);
						paramJson.remove(tempKey);
					} else {
						queryJson.put(tempKey,param.getParamValue());
						paramValue = param.getParamValue();
					}

					if (OkConvertUtils.isNotEmpty(param.getWidgetType()) && "number".equals(param.getWidgetType())) {
						paramNumber.add(tempKey);
					}

					String paramName = param.getParamName();
					Boolean izExitDaoFormat = SqlDataParser.existsDaoFormat(OkConvertUtils.getString(paramName, ""), sql);
					if (!izExitDaoFormat) {
						//表达式执行必须参数前带一个:
						if (sqlParamsMap.containsKey(paramName)) {
							paramName += JmReportUtil.randomString(5);
						}
						if ("jdbc".equals(dbParamType)) {
							sql = sql.replaceAll("'\\$\\{\\s*" + param.getParamName() + "\\s*}'", ":" + paramName);
							sql = sql.replaceAll("\\$\\{\\s*" + param.getParamName() + "\\s*}", ":" + paramName);
						} else {
							sql = sql.replaceAll("'\\$\\{\\s*" + param.getParamName() + "\\s*}'", ":sqlParamsMap." + paramName);
							sql = sql.replaceAll("\\$\\{\\s*" + param.getParamName() + "\\s*}", ":sqlParamsMap." + paramName);

						}
						sqlParamsMap.put(paramName, paramValue);
					}
				}
			}
		}
		// 将绑定字段条件查询到的参数，替换sql ${}
		queryJson.putAll(paramJson);
		sql = JmReportUtil.preprocessSql(sql);
		//1.替换系统参数
		String token = jimuTokenClient.getToken();
		if (OkConvertUtils.isNotEmpty(token)) {
			Map systemParam = jimuTokenClient.getUserInfo(token);
			sql = JmReportUtil.replaceSystemParams(sql,systemParam);
		} else {
			sql = JmReportUtil.replaceSystemParams(sql,(Map) null);
		}

		for (String key : queryJson.keySet()) {
			String value = queryJson.getString(key);
			if (OkConvertUtils.isEmpty(value)) {
				value = "";
			}
			value = ExpressUtil.evaluate(value, null);
			paramMap.put(key, value);

			boolean izExitDaoFormat = SqlDataParser.existsDaoFormat(OkConvertUtils.getString(key, ""), sql);
			if (sqlParamsMap.containsKey(key) && !izExitDaoFormat) {
				if (OkConvertUtils.isNotEmpty(value)) {
					// 数字类型参数转换为数值
					if (paramNumber.contains(key)) {
						Object numberValue = JmReportUtil.toNumber(value);
						sqlParamsMap.put(key, numberValue);
					} else {
						sqlParamsMap.put(key, value);
					}
				}
			}
			if (izExitDaoFormat && OkConvertUtils.isNotEmpty(value)) {
				SqlInjectionUtil.specialFilterContentForOnlineReport(value);
			}
		}
		sql = FreeMarkerUtils.parseTemplate(sql, paramMap);
		return sql;
	}

	@Override
	public JSONObject getCharData(String reportId, String charId, String params, String token,String sheetId) {
		JSONObject newObject = new JSONObject();
		JimuReport report = reportDao.get(reportId);
		JSONObject sheetJsonStr = jimuReportSheetService.getSheetJsonStr(report,sheetId);
		Object chartList = sheetJsonStr.get("chartList");
		JSONObject charObject = new JSONObject();
		if(null!=chartList){
			JSONArray charArray = JSONArray.parseArray(chartList.toString());
			for(int i = 0 ;i<charArray.size();i++){
				Object layerId = charArray.getJSONObject(i).get("layer_id");
				if(null!=layerId && charId.equals(layerId.toString())){
					charObject = charArray.getJSONObject(i);
				}
			}
		}
		if(null!=charObject){
			Object config =charObject.get("config");
			Object extData = charObject.get("extData");
			newObject.put("config",config);
			newObject.put("extData",extData);
			if(null!=extData){
				JSONObject extDataObject = JSONObject.parseObject(extData.toString());
				String dbCode = String.valueOf(extDataObject.get("dbCode"));
				String charData = loadCharData(reportId, dbCode, params, token);
				newObject.put("dataList",charData);
				return newObject;
			}
		}
		return null;
	}

	@Override
	public JimuReport getById(String id) {
		return reportDao.get(id);
	}

	@Override
	public Integer updateById(JimuReport rp) {
		return reportDao.update(rp);
	}

	/**
	 * 修改报表浏览次数
	 * @param id
	 * @return
	 */
	@Override
	public int updateViewCount(String id) {
		return this.reportDao.updateViewCount(id);
	}

	private String loadCharData(String reportId, String dbCode, String params,String token) {
		JmReportDb jmReportDb = reportDbDao.getReportDb(reportId, dbCode);
		JSONArray jsonArray = JSONArray.parseArray(params);
		Map map=new HashMap(5);
		JSONObject jsonObject = new JSONObject();
		for(Object object :jsonArray){
			if(object instanceof JSONObject){
				JSONObject json = JSONObject.parseObject(object.toString());
				Iterator queryItor = json.keySet().iterator();
				while (queryItor.hasNext()){
					String key = (String) queryItor.next();
					String value = json.getString(key);
					map.put(key,value);
					jsonObject.put(key,value);
				}
			}
		}
		if (jmReportDb.getDbType().equals("0")) {
			Map sqlParamsMap = new HashMap(5);
			String dbParamType = "jdbc";
			if(OkConvertUtils.isEmpty(jmReportDb.getDbSource())){
				dbParamType = "minidao";
			}
			String baseSql = this.getBaseSql(jmReportDb, jsonObject, sqlParamsMap, dbParamType);
			List dataLs=new ArrayList<>();
			if(OkConvertUtils.isNotEmpty(jmReportDb.getDbSource())){
				try {
					dataLs = jmreportDynamicDbUtil.findList(jmReportDb.getDbSource(),baseSql,sqlParamsMap);
				}catch(Exception e){
					logger.warn(e.getMessage(),e);
				}
		    } else {
			    dataLs = this.reportDbDao.selectListBySql(baseSql, sqlParamsMap);
		    }
			//如果有字典项则替换
			this.replaceDbCode(jmReportDb,dataLs);
			return dataListToString(dataLs);
		}else{
			logger.debug("报表API getCharData(获取图表数据)");
			JSONObject requestParam = new JSONObject();
			String dbApi = jmReportDb.getApiUrl();
			dbApi = FreeMarkerUtils.parseTemplate(dbApi,map);
			dbApi = dbApi.replace("'", "");
			jmReportDb.setApiUrl(dbApi);
			Map apiData = getApiData(jmReportDb, token, requestParam);
			Object data = apiData.get("dataList");
			if(OkConvertUtils.isNotEmpty(data)){
				this.replaceDbCode(jmReportDb,(List)data);
				return String.valueOf(data);
			}
			return null;
		}
	}

	private void fillExpressionValues(JmReportDb reportDb, String sql,
			String condition, List<JmExpression> expList,Map<String,Object> sqlParamsMap) {
		for(JmExpression exp: expList) {
			if(reportDb.getDbCode().equals(exp.getDbCode())) {
				Map map;
				String callSql = JmReportUtil.getCallSql(sql);
				if(OkConvertUtils.isNotEmpty(callSql)) {
					String dbTextByCall = calcExpressionValue(callSql,reportDb.getDbSource(),exp,sqlParamsMap);
					if(OkConvertUtils.isNotEmpty(dbTextByCall)) {
						exp.setValue(dbTextByCall);
					}
					continue;
				}
				// SqlServer 且 sql 不含 CONVERT 时去掉 order by
				if("sqlserver".equals(reportDb.getDbSourceType().toLowerCase())){
					if(!sql.toUpperCase().contains("CONVERT")){
						try {
							sql = MiniDaoUtil.removeOrderBy(sql);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				String expFullSql = exp.getFullSql(sql,condition);
				if(OkConvertUtils.isEmpty(reportDb.getDbSource())) {
					JmExpBacker backer = reportDao.queryExpValue(expFullSql, sqlParamsMap);
					exp.setValue(backer == null ? "" : backer.getAskey());
				} else{
					map = new HashMap(5);
					try {
						map =  (Map)jmreportDynamicDbUtil.findOne(reportDb.getDbSource(), expFullSql, sqlParamsMap);
					}catch (Exception e){
						logger.warn(e.getMessage(),e);
					}
					exp.setValue(map.get("askey")==null?"":map.get("askey").toString());
				}
			}
		}
	}
	
	private String calcExpressionValue(String callSql, String dbKey, JmExpression exp,Map<String,Object> sqlParamsMap) {
		List<Map<String,Object>> pageList = jmreportDynamicDbUtil.findListByCallSql(dbKey, callSql, sqlParamsMap);
		if(OkConvertUtils.isNotEmpty(pageList)) {
			pageList = ReportUtil.processDataList(pageList);
			List<String> cellsKeys = new ArrayList<String>();
			for(Map<String,Object> i: pageList) {
				if(i.containsKey(exp.getField())) {
					Object value = i.get(exp.getField());
					if(OkConvertUtils.isNotEmpty(value)) {				
						cellsKeys.add(value.toString());
					}
				}
			}
			//拼接公式
			String expression = toExpFunction(exp.getType().toUpperCase()) + String.join(",",cellsKeys)+")";
			Object execute = ExpressUtil.evaluate(expression,null);
			if(OkConvertUtils.isNotEmpty(execute)) {
				return execute.toString();
			}
			return "";
		}
		return "";
	}

	private String toExpFunction(String type) {
		String expression = "";
		if(JmExpression.EXP_TYPES[0].equals(type)) {
			expression = "=sum(";
		}else if(JmExpression.EXP_TYPES[1].equals(type)) {
			expression = "=max(";
		}else if(JmExpression.EXP_TYPES[2].equals(type)) {
			expression = "=min(";
		}else if(JmExpression.EXP_TYPES[3].equals(type)) {
			expression = "=average(";
		}
		return expression;
	}

}

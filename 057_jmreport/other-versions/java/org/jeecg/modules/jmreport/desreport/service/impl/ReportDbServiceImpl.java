/*
 * Manages report datasets: it saves their definitions along with their field and parameter lists,
 * and runs SQL or HTTP-API queries to preview data and derive field lists. It also manages
 * data-source records and lists the tables of a data source. Queries take one of two paths, chosen
 * by whether a data-source key is given. With a key they go through the dynamic-datasource utility
 * and a paging SQL built for that source's database type. Without one they go through the local
 * DAO's paging query. Dataset ids come from saveOrInsertDb, which saveDb relies on before it
 * rewrites child rows.
 */
package org.jeecg.modules.jmreport.desreport.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.AesCryptoUtil;
import org.jeecg.modules.jmreport.common.util.ApiAssert;
import org.jeecg.modules.jmreport.common.util.DesUtils;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbDao;
import org.jeecg.modules.jmreport.desreport.dao.JimuReportDbParamDao;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDataSource;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbFieldService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbSourceService;
import org.jeecg.modules.jmreport.desreport.util.DatabaseUtil;
import org.jeecg.modules.jmreport.desreport.util.SqlUtil;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.jeecg.modules.jmreport.dyndb.util.JmreportSqlUtils;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.SnowflakeIdWorker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 数据集抽取 服务实现类
 * </p>
 *
 */
@Service(value = "jmReportDbServiceImpl")
public class ReportDbServiceImpl implements IJmReportDbService {

	private static final Logger log = LoggerFactory.getLogger(ReportDbServiceImpl.class);
	/**
	 * Accepts one or more Unicode letters, digits, underscores or dollar signs, so "user_name"
	 * passes while "name desc" or "a;b" fails because of the space or semicolon; used to screen
	 * sort columns before they are concatenated into SQL.
	 */
	private static final Pattern COLUMN_NAME_PATTERN = Pattern.compile("^[\\p{L}\\p{N}_$]+$");
	@Autowired
	private IJmReportDbParamService jmReportParamService;
	@Autowired
	private IJmReportDbFieldService reportDbFieldService;
	@Autowired
	private IJmReportDbSourceService jmReportDbSourceService;
	@Autowired
	private JmreportDynamicDbUtil jmreportDynamicDbUtil;
	@Autowired
	private JmReportTokenClient jimuTokenClient;
	@Autowired
	private JimuReportDbDao reportDbDao;
	@Autowired
	private JimuReportDbParamDao dbParamDao;
	@Autowired
	private IJimuReportService jimuReportService;

	/**
	 * Defaults to an empty string when the property is absent; it is passed to SqlUtil.buildApiSql
	 * when an API dataset URL is resolved.
	 */
	@Value(value = "${jeecg.jmreport.apiBasePath:}")
	private String apiBasePath;

	@Override
	@Transactional
	public JmReportDb saveDb(JmReportDb reportDb) {
		// A dataset flagged as paged ("1") first clears the flag on every dataset already stored
		// for the same report, so that only the dataset being saved keeps it.
		if ("1".equals(reportDb.getIsPage())) {
			List<JmReportDb> list = this.reportDbDao.selectList(reportDb.getJimuReportId());
			list.forEach(o -> {
				//更新原分页数据 取消分页
				o.setIsPage("0");
				// A null or empty source is stored as an empty string, matching how the dataset
				// being saved is normalised below.
				if (ObjectUtil.isEmpty(o.getDbSource())) {
					o.setDbSource("");
				}
				this.saveOrInsertDb(o);
			});
		}
		//SQL 获取本地数据库类型
		if ("0".equals(reportDb.getDbType())) {
			String dbSourceId = reportDb.getDbSource();
			//获取 数据源id
			if (oConvertUtils.isNotEmpty(dbSourceId)) {
				JmReportDataSource dbSource = this.jmReportDbSourceService.getById(dbSourceId);
				if (dbSource != null) {
					reportDb.setDbSourceType(dbSource.getDbType());
				}
			}

			if (oConvertUtils.isEmpty(reportDb.getDbSourceType())) {
				String localDatabaseType = null;
				try {
					// If detecting the local type fails, the error is only logged and the type is
					// stored as null.
					localDatabaseType = DatabaseUtil.getDatabaseType();
				} catch (SQLException throwables) {
					log.error("jm报表保存数据集,获取数据库类型失败" + throwables.getMessage());
				}
				reportDb.setDbSourceType(localDatabaseType);
				reportDb.setDbSource("");
			}
		}

		if (ObjectUtil.isEmpty(reportDb.getDbSource())) {
			reportDb.setDbSource("");
		}
		// This must run before the children are rewritten, because for a new dataset it assigns
		// the id that the fields and params are linked to.
		this.saveOrInsertDb(reportDb);

		String dbId = reportDb.getId();

		// Fields and params are replaced wholesale: old rows are deleted and the submitted list is
		// re-saved under this id. Under @Transactional, a runtime exception in any step rolls back
		// the deletions as well.
		this.reportDbFieldService.deleteByReportId(dbId);
		List<JmReportDbField> reportFieldList = reportDb.getFieldList();
		if (SqlUtil.isNotEmptyList(reportFieldList)) {
			for (JmReportDbField field : reportFieldList) {
				field.setJimuReportDbId(dbId);
			}
			this.reportDbFieldService.saveOrUpdateBatch(reportFieldList);
		}
		this.jmReportParamService.deleteByReportId(dbId);
		List<JmReportDbParam> paramList = reportDb.getParamList();
		if (SqlUtil.isNotEmptyList(paramList)) {
			for (JmReportDbParam jmReportDbParam : paramList) {
				jmReportDbParam.setJimuReportHeadId(dbId);
			}
			this.jmReportParamService.saveOrUpdateBatch(paramList);
		}
		return reportDb;
	}

	@Override
	public List<List<Map>> fieldTree(String reportId) {
		// Each dataset becomes its own one-element list holding a node with its metadata and a
		// children list of its fields, for example [[{dbId, title, code, children:[{title:"name",
		// fieldText:"Name"}]}]].
		List<List<Map>> tree_back = new ArrayList<>();
		JmReportDb dbTable = new JmReportDb();
		List<JmReportDb> list = this.reportDbDao.selectList(reportId);
		if (SqlUtil.isNotEmptyList(list)) {
			for (JmReportDb reportTable : list) {
				List<Map> tree_1 = new ArrayList<>();
				Map<String, Object> item = new HashMap<>();
				item.put("dbId", reportTable.getId());
				item.put("expand", true);
				item.put("title", reportTable.getDbChName());
				item.put("code", reportTable.getDbCode());
				item.put("type", reportTable.getDbType());
				item.put("isList", reportTable.getIsList());
				List<JmReportDbField> queryhead = this.reportDbFieldService.getByDbId(reportTable.getId());
				List<Map> list2 = new ArrayList();
				if (SqlUtil.isNotEmptyList(queryhead)) {
					for (JmReportDbField field : queryhead) {
						Map<String, Object> item2 = new HashMap<>();
						item2.put("expand", true);
						// Both branches use the field name as the title. fieldText takes the
						// stored display text, which in the first branch is the same as the name.
						if (field.getFieldName().equals(field.getFieldText())) {
							item2.put("title", field.getFieldName());
							item2.put("fieldText", field.getFieldName());
						} else {
							item2.put("title", field.getFieldName());
							item2.put("fieldText", field.getFieldText());
						}
						list2.add(item2);
					}
				}
				item.put("children", list2);
				tree_1.add(item);
				tree_back.add(tree_1);
			}
		}
		return tree_back;
	}

	@Override
	public boolean queryIsPage(String reportId) {
		// Returns true when the DAO count for the report is above zero, otherwise false.
		int number = this.reportDbDao.getCountByReportId(reportId);
		boolean flag = false;
		if (number > 0) {
			flag = true;
		}
		return flag;
	}


	@Override
	public Map<String, Object> executeSelectSql(String sql, String dbKey, Map<String, Object> params) {
		// 是否填充SQL的参数
		List<JmReportDbParam> paramList = this.jmReportParamService.list(params.get("jimuReportHeadId").toString());
		if (paramList != null && paramList.size() > 0) {
			for (JmReportDbParam p : paramList) {
				Object ob = params.get("self_" + p.getParamName());
				String val = "";
				if (ob != null) {
					// A value sent as "self_<name>" wins, with single quotes doubled, so O'Neil
					// becomes O''Neil. Otherwise the param's default value is used, and with
					// neither the placeholder becomes an empty string.
					val = ob.toString().replace("'", "''");
				} else {
					if (ob == null) {
						if (oConvertUtils.isNotEmpty(p.getParamValue())) {
							//未定义，使用默认参数
							val = p.getParamValue();
						}
					}
				}
				sql = sql.replace("${" + p.getParamName() + "}", val);
			}
		}

		Map<String, Object> result = new HashMap<>();
		// Missing or unparsable paging values fall back to page 1 with 10 rows.
		Integer pageSize = oConvertUtils.getInt(params.get("pageSize"), 10);
		Integer pageNo = oConvertUtils.getInt(params.get("pageNo"), 1);
		//如果排序
		String querySql = "select * from (" + sql + ") jeecg_rp_temp  where 1=1";
		Object column = params.get("column");
		if (column != null) {
			String columnName = column.toString();
			// When a sort column is given, an "order" entry is also expected. The column is added
			// only if it passes the name pattern, and the direction only if it is asc or desc in
			// any case, so "DESC" is kept and "desc;" is dropped.
			String order = params.get("order").toString();
			if (isColumnName(columnName)) {
				querySql = querySql + " order by jeecg_rp_temp." + columnName;
				if ("asc".equalsIgnoreCase(order) || "desc".equalsIgnoreCase(order)) {
					querySql = querySql + " " + order;
				}
			}
		}
		log.info("报表查询sql=>\r\n" + querySql);
		if (ObjectUtil.isNotEmpty(dbKey)) {
			//如果数据源不为空走第二数据源查询数据
			String countSql = JmreportSqlUtils.getCountSql(sql);
			Map<String, Object> one = this.jmreportDynamicDbUtil.findOne(dbKey, countSql);
			result.put("total", one.get("total"));
			// The cached data-source model for the key supplies the database type that decides the
			// paging syntax.
			JmreportDynamicDataSourceVo dynamicDbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
			String dbType = dynamicDbSource.getDbType();
			//获取分页sql
			String pageSql = JmreportSqlUtils.createPageSqlByDBType(dbType, querySql, pageNo, pageSize);
			List<Map<String, Object>> records = this.jmreportDynamicDbUtil.findList(dbKey, pageSql);
			result.put("records", SqlUtil.normalizeRows(records));
		} else {
			MiniDaoPage page = this.reportDbDao.selectPageBySql(querySql, pageNo, pageSize);
			result.put("total", page.getTotal());
			result.put("records", SqlUtil.normalizeRows(page.getResults()));
		}
		return result;
	}

	private static boolean isColumnName(String name) {
		// Returns false for null, so an absent name never reaches the ORDER BY clause.
		return name != null && COLUMN_NAME_PATTERN.matcher(name).matches();
	}

	@Override
	public Map<String, Object> executeSelectApi(String api, String method, String token) {
		Map<String, Object> result = new HashMap<>();
		// The token is passed on as the request parameter; a failed or unparsable call yields null
		// and leaves the records list empty.
		JSONObject jsonObject = sendHttpRequest(api, method, token);
		List<Map<String, Object>> records = new ArrayList<>();
		if (null != jsonObject && !"".equals(jsonObject)) {
			String json = new String();
			Object obj;
			//有data节点时取data，否则取第一层数据
			if (!jsonObject.containsKey("data")) {
				obj = jsonObject;
				json = String.valueOf(obj);
			} else {
				Object data = jsonObject.get("data");
				if (null != data) {
					json = JSON.toJSONString(data, SerializerFeature.WriteMapNullValue);
				}
				obj = JSONObject.parse(json, Feature.OrderedField);
			}

			//查询列
			LinkedHashMap<String, Object> map = new LinkedHashMap<>();
			//第一层级是对象
			if (obj instanceof JSONObject) {
				JSONObject object = JSON.parseObject(json, Feature.OrderedField);
				Set<String> strings = object.keySet();
				for (String key : strings) {
					Object json2 = object.get(key);
					map.put(key, json2);
					records.add(map);
				}
				//第一层级是数组的(暂时只取第一条数据) 这里没有解析查询出来的分页信息
			} else if (obj instanceof JSONArray) {
				JSONArray jsonObjects = (JSONArray) JSONArray.parse(json, Feature.OrderedField);
				if (jsonObjects.size() > 0) {
					JSONObject json2 = jsonObjects.getJSONObject(0);
					Set<String> strings = json2.keySet();
					for (String key : strings) {
						Object json3 = json2.get(key);
						map.put(key, json3);
						records.add(map);
					}
				}
			}
		}
		result.put("records", SqlUtil.normalizeRows(records));
		return result;
	}

	/**
	 * 获取查询sql返回结果的字段列表
	 * @param querySql
	 * @return
	 */
	private List<String> queryColumnNames(String querySql,String dbKey) {
		// Returns null for empty SQL. Otherwise it reads one row through the local DAO and returns
		// that row's keys in lower case, throwing if the query returns no rows.
		if (oConvertUtils.isEmpty(querySql)) {
			return null;
		}

		List<Map<String, Object>> dataList = this.reportDbDao.selectPageBySql(querySql, 1, 1).getResults();
		if(dataList.size()<1){
			throw new JimuReportException("该报表sql没有数据");
		}
		Map<String, Object> map = dataList.get(0);
		Set<String> columnSet = map.keySet();
		List<String> columnList = new ArrayList();
		for (String column : columnSet) {
			columnList.add(column.toLowerCase());
		}
		return columnList;
	}

	@Override
	public Map loadDbData(String dbId) {
		Map<String, Object> map = new HashMap<>();
		JmReportDb reportDb = this.reportDbDao.get(dbId);
		// An unknown id yields an empty map rather than null.
		if (reportDb == null) {
			return map;
		} else {
			List<JmReportDbField> fieldList = this.reportDbFieldService.getByDbId(dbId);
			List<JmReportDbParam> paramList = this.jmReportParamService.list(dbId);
			map.put("dbId", dbId);
			map.put("reportDb", reportDb);
			map.put("fieldList", fieldList);
			map.put("paramList", paramList);
		}
		return map;
	}

	@Override
	public List<JmReportDataSource> initDataSource(String createBy) {
		List<JmReportDataSource> list = this.jmReportDbSourceService.querySourceList(createBy);
		if (ObjectUtil.isNotEmpty(list)) {
			for (JmReportDataSource dataSource : list) {
				String password = dataSource.getDbPassword();
				// Passwords carrying the "@JimuReport" prefix are returned with that prefix
				// stripped and the rest AES-encrypted with the AES prefix; other passwords are
				// returned unchanged.
				if (password.startsWith("@JimuReport")) {
					dataSource.setDbPassword(AesCryptoUtil.encryptWithPrefix(password.replace("@JimuReport", "")));
				}
			}
		}
		return list;
	}

	@Override
	public void saveDbSource(JmReportDataSource sysDataSource) {
		this.jmReportDbSourceService.saveOrUpdate(sysDataSource);
	}

	@Override
	public boolean querySourceCode(JmReportDataSource sysDataSource) {
		// Returns true when the code is free. When editing a record whose stored code is
		// unchanged, the uniqueness query is skipped; in every other case any non-zero count for
		// the code marks it as taken.
		boolean isNotExist = true;
		Integer result = 0;
		if (ObjectUtil.isNotEmpty(sysDataSource.getId())) {
			JmReportDataSource dbSource = this.jmReportDbSourceService.selectById(sysDataSource.getId());
			if (dbSource.getCode() != null) {
				if (!dbSource.getCode().equals(sysDataSource.getCode())) {
					result = this.jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
					if (result != 0) {
						isNotExist = false;
					}
				}
			} else {
				result = this.jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
				if (result != 0) {
					isNotExist = false;
				}
			}
		} else {
			result = this.jmReportDbSourceService.excelQueryCode(sysDataSource.getCode());
			if (result != 0) {
				isNotExist = false;
			}
		}
		return isNotExist;
	}

	@Override
	public void delDataSource(JmReportDataSource sysDataSource) {
		this.jmReportDbSourceService.removeById(sysDataSource.getId());
	}

	@Override
	public List<Map<String, Object>> qurestechSql(JmReportDb jmReportDb) {
		if (jmReportDb == null) {
			return null;
		}
		String sql = jmReportDb.getDbDynSql();
		List<JmReportDbParam> list = this.dbParamDao.list(jmReportDb.getId());
		// Only params with a non-empty default value are passed on, keyed by param name.
		JSONObject params = new JSONObject();
		for (JmReportDbParam param : list) {
			if (oConvertUtils.isNotEmpty(param.getParamValue())) {
				params.put(param.getParamName(), param.getParamValue());
			}
		}
		Map<String, Object> sqlParamsMap = new HashMap<>();
		// getBaseSql builds the final SQL and fills sqlParamsMap with bind values. It is given
		// "jdbc" only when the dataset has a data source, and the same test then picks the dynamic
		// source or the local DAO to run the query.
		String querySql = this.jimuReportService.getBaseSql(jmReportDb.getId(), jmReportDb.getDbDynSql(), params, sqlParamsMap, oConvertUtils.isEmpty(jmReportDb.getDbSource()) ? null : "jdbc");
		List<Map<String, Object>> data;
		if (oConvertUtils.isEmpty(jmReportDb.getDbSource())) {
			data = this.reportDbDao.selectListBySql(querySql, sqlParamsMap);
		} else {
			data = this.jmreportDynamicDbUtil.findList(jmReportDb.getDbSource(), querySql, sqlParamsMap);
		}
		return data;
	}

	@Override
	public List<Map> parseData(Map<String, Object> dataMap) {
		List<Map> reportFieldList = new ArrayList();
		// The records value must be an ArrayList of LinkedHashMap; the cast fails on other types.
		// Null or empty records give an empty list.
		ArrayList<LinkedHashMap<String, Object>> records = (ArrayList<LinkedHashMap<String, Object>>) dataMap.get("records");
		if (records == null) {
			return reportFieldList;
		} else if (records.size() < 1) {
			return reportFieldList;
		} else {
			LinkedHashMap<String, Object> record = records.get(0);
			Iterator iterator = record.entrySet().iterator();
			Integer order = 1;

			// Each key of the first record becomes a visible String field whose name and text
			// equal the key, numbered 1, 2, 3 in the row's key order.
			while (iterator.hasNext()) {
				Entry<String, Object> entry = (Entry) iterator.next();
				String key = (String) entry.getKey();
				Map<String, Object> dataField = new LinkedHashMap();
				dataField.put("fieldName", key);
				dataField.put("fieldText", key);
				dataField.put("widgetType", "String");
				dataField.put("isShow", true);
				dataField.put("orderNum", order++);
				reportFieldList.add(dataField);
			}

			return reportFieldList;
		}
	}

	@Override
	public List<Map<String, Object>> loadDataSourceTable(String sourceCode) {

		List<Map<String, Object>> list = null;
		JmreportDynamicDataSourceVo dataSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(sourceCode);
		String dbType = dataSource.getDbType();
		// Every type containing MYSQL is collapsed to "MYSQL" so that one table-listing query
		// serves all of them.
		dbType = dbType.contains("MYSQL") ? "MYSQL" : dbType;
		String sql = JmreportSqlUtils.getAllTableSql(dbType);
		// If no listing SQL is returned for the type, the method returns null rather than an empty
		// list.
		if (ObjectUtil.isNotEmpty(sql)) {
			list = this.jmreportDynamicDbUtil.findList(sourceCode, sql);
			//注意 需要将表名和注释转换成 Comment," Name" 字段
			if (dbType.contains("ORACLE")) {
				for (Map<String, Object> map : list) {
					map.put("Comment", map.get("COMMENTS"));
					map.put("Name", map.get("NAME"));
				}
			} else if (dbType.contains("POSTGRESQL")) {
				for (Map<String, Object> map : list) {
					map.put("Comment", map.get("comment"));
					map.put("Name", map.get("name"));
				}
			}
		}
		return list;
	}

	@Override
	public Map<String, Object> loadTableData(String sourceCode, String tableName, Integer pageNo, Integer pageSize, String querySql) {
		Map<String, Object> result = new HashMap<>();
		// Placeholders are resolved with no parameter values before the SQL is counted or paged.
		querySql = SqlUtil.buildSql(querySql, null);
		if (ObjectUtil.isNotEmpty(sourceCode)) {
			//如果数据源不为空走第二数据源查询数据
			log.info("报表查询querySql=>\r\n" + querySql);
			String countSql = JmreportSqlUtils.getCountSql(querySql);
			log.info("报表查询countSql=>\r\n" + countSql);
			Map<String, Object> one = this.jmreportDynamicDbUtil.findOne(sourceCode, countSql);
			result.put("total", one.get("total"));
			JmreportDynamicDataSourceVo dynamicDbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(sourceCode);
			//判断是否是mysql
			String dbType = dynamicDbSource.getDbType();
			// As in the table listing, MySQL variants are collapsed to "MYSQL" before the paging
			// SQL is chosen.
			dbType = dbType.contains("MYSQL") ? "MYSQL" : dbType;
			//获取分页sql
			String pageSql = JmreportSqlUtils.createPageSqlByDBType(dbType, querySql, pageNo, pageSize);
			log.info("报表查询pageSQL=>\r\n" + pageSql);
			List<Map<String, Object>> records = this.jmreportDynamicDbUtil.findList(sourceCode, pageSql);
			result.put("records", SqlUtil.normalizeRows(records));
		} else {
			MiniDaoPage page = this.reportDbDao.selectPageBySql(querySql, pageNo, pageSize);
			result.put("total", page.getTotal());
			result.put("records", SqlUtil.normalizeRows(page.getResults()));
		}
		return result;
	}

	@Override
	@Transactional
	public void delDbData(String dbId) {
		// All three deletions share one transaction, so the dataset, its fields and its params are
		// removed together or not at all.
		this.reportDbDao.deleteById(dbId);
		this.reportDbFieldService.deleteByReportId(dbId);
		this.jmReportParamService.deleteByReportId(dbId);
	}

	private JSONObject sendHttpRequest(String url, String method, String param) {
		log.info("报表API 查询sendHttpRequest 原始API=> " + url);
		// The URL is rewritten with the user info resolved from the token and the configured base
		// path before it is sent.
		String tempurl = SqlUtil.buildApiSql(url, jimuTokenClient.getUserInfo(param),this.apiBasePath);
		log.info("报表API 查询sendHttpRequest 替换后API=> " + tempurl);
		log.info("报表API 查询sendHttpRequest Method=> " + method);
		String result = new String();
		try {
			// Method "0" sends a GET; any other value sends a POST with no body.
			if ("0".equals(method)) {
				result = SqlUtil.getWithToken(tempurl, param);
			} else {
				result = SqlUtil.postWithToken(tempurl, param, null);
			}
			log.info("报表API 查询sendHttpRequest result=> " + result);

			JSONObject jsonObject = JSONObject.parseObject(result, Feature.OrderedField);
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 解析报表SQL 查出返回字段解析
	 * @param sql
	 * @return
	 */
	@Override
	public Map<String, Object> parseReportSql(String sql,String dbKey) throws JimuReportException {
		//查询条件
		List<Map<String, Object>> conditions = SqlUtil.findDollarParams(sql);
		//占位符替换
		sql = SqlUtil.buildSql(sql, null);
		Map<String, Object> rel = new HashMap<>();
		// Only one row is fetched, since just the column names are needed.
		Integer pageNo = 1;
		Integer pageSize = 1;
		List<Map<String, Object>> reportParamList = new ArrayList<>();
		List<Map<String, Object>> results = null;
		if(dbKey!=null && !"".equals(dbKey)){
			//是动态数据源
			JmreportDynamicDataSourceVo dynamicDbSource = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
			String dbType = dynamicDbSource.getDbType();
			//获取分页sql
			String pageSql = JmreportSqlUtils.createPageSqlByDBType(dbType, sql, pageNo, pageSize);
			results =this.jmreportDynamicDbUtil.findList(dbKey,pageSql);
		}else{
			try {
				results = this.reportDbDao.selectPageBySql(sql, pageNo, pageSize).getResults();
			} catch (Exception e) {
				Throwable cause = e.getCause();
				// select占位符查询 Unknown column排除
				String errMsg = e.getMessage();
				// A syntax error whose message is not "Unknown column", or a message containing
				// "Invalid object name", is reported as a missing table; other uncategorised SQL
				// errors are reported as a syntax error; anything else is wrapped.
				if((!errMsg.contains("Unknown column") && cause instanceof SQLSyntaxErrorException)
						|| errMsg.contains("Invalid object name")){
					throw new RuntimeException("表名不存在！");
				}else if(e instanceof UncategorizedSQLException){
					throw new RuntimeException("SQL语法错误！");
				}else{
					throw new JimuReportException(e);
				}

			}
		}

		// With no rows returned the map stays empty, so neither fieldList nor paramList is
		// present.
		if (results != null && results.size() > 0) {
			//返回解析的字段和参数
			List<Map<String, Object>> data = new ArrayList<>();
			Map<String, Object> mapData = results.get(0);
			int i = 1;
			for (Entry<String, Object> entry : mapData.entrySet()) {
				//key转小写
				String key = entry.getKey().toLowerCase();
				Map<String, Object> obj = new LinkedHashMap<>();
				obj.put("fieldName", key);
				obj.put("fieldText", key);
				obj.put("widgetType", "String");
				obj.put("orderNum", i++);
				data.add(obj);
			}
			rel.put("fieldList", data); //查询字段
			rel.put("paramList", conditions);
		}
		return rel;
	}

	/**
	 * 添加数据源
	 * @param source
	 */
	@Override
	public Result addDataSource(JmReportDataSource source, HttpServletRequest request) {
		String createBy = jimuTokenClient.getUsername(request);
		// Fails the call when no user name can be resolved from the request.
		ApiAssert.isNotEmpty("未实现JmReportTokenServiceI", createBy);
		String password = source.getDbPassword();
		//列表给出的是加密后的密码，原样保存；新输入的密码解码后加密保存
		if (password == null || !password.startsWith("@JmAES")) {
			password = AesCryptoUtil.encryptWithPrefix(DesUtils.decode(password));
		}
		source.setDbPassword(password);
		source.setCreateBy(createBy);
		source.setCreateTime(new Date());
		this.saveDbSource(source);
		//清除缓存的数据源
		JmreportDataSourceCachePool.deleteCacheDataSource(source.getId());
		return Result.OK("操作成功！", true);
	}

	@Override
	public List<Map<String, Object>> queryTableName(String sourceCode, String tableName) {

		List<Map<String, Object>> list = new ArrayList<>();
		List<Map<String, Object>> tabelData = this.loadDataSourceTable(sourceCode);
		// With no filter, the full table list is returned as it is.
		if (StringUtils.isEmpty(tableName)) {
			return tabelData;
		}
		// The filter is lower-cased and used as a regular expression, matched anywhere within each
		// lower-cased table name; for example "user" matches "SYS_USER".
		Pattern pattern = Pattern.compile(tableName.toLowerCase());
		for (Map<String, Object> table : tabelData) {
			Map<String, Object> newTable = new HashMap<>();
			Matcher matcher = pattern.matcher(String.valueOf(table.get("Name")).toLowerCase());
			boolean isMatched = matcher.find();
			if (isMatched) {
				newTable = table;
				newTable.put("Name", table.get("Name"));
			}
			if (newTable.size() > 0 && null != newTable) {
				list.add(newTable);
			}
		}
		return list;
	}

	@Override
	public void updateById(JmReportDb reportDb) {
		this.reportDbDao.update(reportDb);
	}

	@Override
	public JmReportDb getById(String apiSelectId) {
		return this.reportDbDao.get(apiSelectId);
	}

	@Override
	public int getCount(String reportId, String code) {
		return this.reportDbDao.getCount(reportId, code);
	}

	public void saveOrInsertDb(JmReportDb reportDb) {
		// A non-empty id means update. Otherwise a snowflake id is generated and set on the object
		// before the insert, so callers can read it afterwards.
		if (StringUtils.isNotEmpty(reportDb.getId())) {
			this.reportDbDao.update(reportDb);
		} else {
			reportDb.setId(String.valueOf(SnowflakeIdWorker.generateId()));//采用snowflake id生成策略
			this.reportDbDao.insert(reportDb);
		}
	}
}

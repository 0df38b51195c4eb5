/*
 * Manages dataset headers together with their field items and parameters, and runs datasets to
 * produce chart data. Groups and datasets share one header table. Saves and updates first check
 * for a duplicate name through the DAO count, then write the header; for datasets they replace the
 * child rows through saveChildren inside one transaction. SQL datasets go through mergeParams,
 * renderSql and then getChartData on the chosen data source. API datasets merge parameters and
 * render the URL with FreeMarker before the HTTP call, and JSON datasets parse their stored text.
 * All three end in fillDictOptions. Form statistics and table data come from MongoDB for "design"
 * forms and from SQL otherwise.
 */
package org.jeecg.modules.drag.service.dataset;

import cn.hutool.core.text.StrFormatter;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtil;
import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.drag.constant.DragConstants;
import org.jeecg.modules.drag.config.token.DragTokenClient;
import org.jeecg.modules.drag.config.dynamicdb.DynamicDbUtil;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetHeadDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetItemDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetParamDao;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.util.ChartQueryUtil;
import org.jeecg.modules.drag.util.DragRequestUtil;
import org.jeecg.modules.drag.util.RestTemplateUtil;
import org.jeecg.modules.drag.util.SqlParserUtil;
import org.jeecg.modules.drag.util.render.FreeMarkerUtils;
import org.jeecg.modules.drag.vo.OnlDragDatasetHeadPage;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.client.ResourceAccessException;

/**
 * <p>
 * 数据集表头 服务实现类
 * </p>
 */
@Service("onlDragDatasetHeadServiceImpl")
public class DatasetHeadServiceImpl implements IOnlDragDatasetHeadService {

	private static final Logger log = LoggerFactory.getLogger(DatasetHeadServiceImpl.class);

	@Autowired
	private OnlDragDatasetHeadDao onlDragDatasetHeadDao;

	@Autowired
	private OnlDragDatasetItemDao onlDragDatasetItemDao;

	@Autowired
	private OnlDragDatasetParamDao onlDragDatasetParamDao;

	@Autowired
	private OnlDragDataSourceDao onlDragDatasourceDao;

	@Autowired
	private DynamicDbUtil onlDragDynamicDbUtil;

	@Autowired
	@Lazy
	private ISysBaseAPI sysBaseApi;

	@Autowired
	@Lazy
	private IDesformBaseApi desformBaseApi;

	@Autowired
	private DragTokenClient dragTokenClient;

	@Autowired
	@Lazy
	private RedisUtil redisUtil;

	/**
	 * This is used only on the "design" form paths, where the form code is taken as the collection
	 * name.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result saveDataSetGroup(OnlDragDatasetHead datasetHead) {
		// The flags (true, false) ask for a group name check without checkId, since a new row has
		// no id of its own yet.
		if (this.isNameDuplicate(datasetHead, true, false)) {
			return Result.error("分组名称已存在");
		}

		if (onlDragDatasetHeadDao.insert(datasetHead) > 0) {
			return Result.OK("添加成功！");
		}
		return Result.error("添加失败！");
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result updateDataSetGroup(OnlDragDatasetHead datasetHead) {
		// Unlike the insert, checkId is true here, so the DAO count also receives the id of the
		// row being updated.
		if (this.isNameDuplicate(datasetHead, true, true)) {
			return Result.error("分组名称已存在");
		}

		if (onlDragDatasetHeadDao.update(datasetHead) > 0) {
			return Result.OK("更新成功！");
		}
		return Result.error("更新失败！");
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result saveDragDatasetHead(OnlDragDatasetHead datasetHead, List<OnlDragDatasetItem> datasetItemList, List<OnlDragDatasetParam> datasetParamList) {
		if (this.isNameDuplicate(datasetHead, false, false)) {
			return Result.error("数据集名称已存在");
		}
		/**保存数据集表头信息**/
		boolean ok = false;
		// Children are written only when the header insert reports a row. A child failure throws
		// from saveChildren and rolls the header back as well, so ok stays false only when the
		// insert returned 0.
		if (onlDragDatasetHeadDao.insert(datasetHead) > 0) {
			// 保存数据集表体信息
			ok = this.saveChildren(datasetHead.getId(), datasetItemList, datasetParamList);
		}
		if (ok) {
			return Result.OK("添加成功！");
		}
		return Result.error("添加失败！");
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result updateDragDatasetHead(OnlDragDatasetHead datasetHead, List<OnlDragDatasetItem> datasetItemList, List<OnlDragDatasetParam> datasetParamList) {
		if (this.isNameDuplicate(datasetHead, false, true)) {
			return Result.error("数据集名称已存在");
		}
		/**更新数据集表头信息**/
		boolean ok = false;
		// Children are replaced, not merged. Every item and param of the header is deleted, then
		// the given lists are inserted as new rows. A null list leaves the header with no rows of
		// that kind.
		if (onlDragDatasetHeadDao.update(datasetHead) > 0) {
			// 删除数据集表体信息
			onlDragDatasetItemDao.deleteByMainId(datasetHead.getId());
			onlDragDatasetParamDao.deleteByMainId(datasetHead.getId());
			// 保存数据集表体信息
			ok = this.saveChildren(datasetHead.getId(), datasetItemList, datasetParamList);
		}
		if (ok) {
			return Result.OK("更新成功！");
		}
		return Result.error("更新失败！");
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result delDragDataSetHeadGroup(String id) {
		// 1、判断该分组中是否还存在数据集
		if (this.hasChildren(id)) {
			return Result.error("删除失败,该分组下已有数据集");
		}

		if (onlDragDatasetHeadDao.deleteById(id) > 0) {
			return Result.ok("删除成功");
		}
		return Result.error("删除失败");
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result delDragDataSetHead(String id) {
		// Children are removed only when the header row was deleted. An unknown id deletes nothing
		// and reports failure.
		if (onlDragDatasetHeadDao.deleteById(id) > 0) {
			// 删除数据集表体信息
			onlDragDatasetItemDao.deleteByMainId(id);
			onlDragDatasetParamDao.deleteByMainId(id);
			return Result.ok("删除成功");
		}
		return Result.error("删除失败");
	}

	/**
	 * 保存数据集表体信息
	 * @param headId 表头主键id
	 * @param datasetItemList 数据集字段集合
	 * @param datasetParamList 数据集参数集合
	 */
	private boolean saveChildren(String headId, List<OnlDragDatasetItem> datasetItemList, List<OnlDragDatasetParam> datasetParamList) {
		boolean ok = false;
		try {
			Optional.ofNullable(datasetItemList).ifPresent(items -> {
				items.forEach(item -> {
					item.setHeadId(headId);
					// Clearing the id makes each row a new insert, even when a client sends back
					// rows that still carry the ids queryById returned. Each row is tied to
					// headId. A null list is skipped.
					item.setId(null);
					onlDragDatasetItemDao.insert(item);
				});
			});
			Optional.ofNullable(datasetParamList).ifPresent(params ->{
				params.forEach(param -> {
					param.setHeadId(headId);
					param.setId(null);
					onlDragDatasetParamDao.insert(param);
				});
			});
			ok = true;
		} catch (Exception e) {
			log.error(e.toString());
			// The exception is rethrown unchecked so that the @Transactional callers roll back the
			// header and any rows already inserted. Apart from this path, the method returns true.
			throw new RuntimeException(e);
		}
		return ok;
	}

	/**
	 * 是否存在相同名称
	 * @param datasetHead
	 * @param checkGroup 是否只检查分组类型
	 * @param checkId 是否判断id主键
	 */
	private boolean isNameDuplicate(OnlDragDatasetHead datasetHead, Boolean checkGroup, Boolean checkId) {
		return onlDragDatasetHeadDao.count(datasetHead, checkGroup, checkId) > 0;
	}

	/**
	 * 是否包含数据集
	 * @param groupId 分组主键id
	 */
	private boolean hasChildren(String groupId) {
		return onlDragDatasetHeadDao.countParent(groupId) > 0;
	}

	@Override
	public DragPage<OnlDragDatasetHead> pageList(OnlDragDatasetHead datasetHead, Integer pageNo, Integer pageSize) {
		MiniDaoPage miniDaoPage = onlDragDatasetHeadDao.getAll(datasetHead, pageNo, pageSize);
		return new DragPage<OnlDragDatasetHead> (miniDaoPage);
	}

	@Override
	public OnlDragDatasetHeadPage queryById(String headId) {
		OnlDragDatasetHeadPage dataSetHeadPage = new OnlDragDatasetHeadPage();
		OnlDragDatasetHead datasetHead = onlDragDatasetHeadDao.get(headId);
		// An unknown id gives an empty page object rather than null.
		if (datasetHead != null) {
			BeanUtils.copyProperties(datasetHead, dataSetHeadPage);
			dataSetHeadPage.setDatasetItemList(onlDragDatasetItemDao.selectByMainId(headId));
			dataSetHeadPage.setDatasetParamList(onlDragDatasetParamDao.selectByMainId(headId));
		}
		return dataSetHeadPage;
	}

	@Override
	public OnlDragDatasetHead getById(String headId) {
		return onlDragDatasetHeadDao.get(headId);
	}

	@Override
	public List<OnlDragDatasetHead> getlist(OnlDragDatasetHead datasetHead) {
		return onlDragDatasetHeadDao.getAll(datasetHead);
	}

	@Override
	public List<OnlDragDatasetHead> queryToplist() {
		return onlDragDatasetHeadDao.queryToplist();
	}

	@Override
    public Map<String, Object> getChartData(String datasource, String sql) {
		log.debug("========拖拽sql查询 进入getChartData==========dbId:{},querySql:{}"
				,datasource,sql);
        Map<String, Object> data = new HashMap<>(5);
        log.debug("拖拽查询 querySql=>\r\n" + sql);
        List<Map<String, Object>> res = onlDragDynamicDbUtil.queryList(datasource,sql);
        // More than 1000 rows is rejected with an OnlDragException, while exactly 1000 passes.
        if (res != null && res.size() > 1000) {
            res.clear();
            throw new OnlDragException("线上环境，SQL结果集不允许超出1000条限制！");
        }
        log.debug("拖拽查询 pageList size =>\r\n" + res.size());
        data.put("data", res);
        return data;
    }

	@Override
	public Map<String, Object> parseSql(String querySql,String dbId,Object paramList) {
		Map<String, Object> data = new HashMap<>(5);
		List<Map<String, Object>> res = null;
		// The injection filter runs on the raw SQL, before its parameter expressions are
		// translated.
		SqlInjectionUtil.specialFilterContentForOnlineReport(querySql);
		//翻译表达式
		if (oConvertUtils.isNotEmpty(paramList)) {
			// paramList arrives as JSON array text. Without it, translateSqlParams still runs,
			// with no values, so the expressions are still translated.
			querySql = DragRequestUtil.translateSqlParams(querySql, null, JSONArray.parseArray(paramList.toString()));
		}else{
			querySql = DragRequestUtil.translateSqlParams(querySql, (Map<String, Object>) null, (JSONArray) null);
		}
		OnlDragDataSource datasource = onlDragDatasourceDao.get(dbId);
		if (datasource == null) {
			throw new OnlDragException("数据源不存在");
		}
		String dbUrl = datasource.getDbUrl();
		// The query is wrapped to fetch page 1 with a page size of 1, in the dialect of the
		// source's URL, so a single row is enough to learn the columns.
		String countSql = MiniDaoUtil.createPageSql(dbUrl, querySql, 1, 1);
		try {
			try {
				// 首先尝试分页查询第一条数据
				res = onlDragDynamicDbUtil.queryList(dbId,countSql);
			} catch (Exception e) {
				// On failure, handleSqlException runs first. The columns are then taken from
				// parsing the SQL text, and a parse failure becomes "解析失败".
				DragRequestUtil.handleSqlException(e.getCause(), e);
				// 查询失败，尝试解析sql
				try {
					res = SqlParserUtil.parseColumns(querySql);
				} catch (Exception ex) {
					// 解析失败，抛出业务异常
					log.warn(ex.getMessage());
					throw new OnlDragException("解析失败");
				}
			}
			// A query that returns no rows also falls back to parsing the SQL.
			if (oConvertUtils.isEmpty(res)) {
				// 无查询结果时解析sql
				res = SqlParserUtil.parseColumns(querySql);
			}
		} catch (Exception e) {
			// 抛出异常
			if (e instanceof OnlDragException) {
				// Only an OnlDragException is rethrown, re-coded as 1001. Any other exception
				// leaves res as it was, and an empty res returns the map without fieldList or
				// paramList.
				throw new OnlDragException(1001,"解析失败：" + e.getMessage());
			}
		}
		if (res != null && !res.isEmpty()) {
			List<Map<String, Object>> fields = new ArrayList<>();
			// Columns come from the first row's keys, lowercased, each typed String and labelled
			// with its own name. For example, USER_NAME gives fieldName and fieldTxt "user_name".
			for (Map.Entry<String, Object> column : res.get(0).entrySet()) {
				String key = column.getKey();
				key = key.toLowerCase();
				Map<String, Object> fieldMap = new LinkedHashMap<>();
				fieldMap.put("fieldName", key);
				fieldMap.put("fieldTxt", key);
				fieldMap.put("fieldType", "String");
				fields.add(fieldMap);
			}
			data.put("fieldList", fields);
			data.put("paramList", DragRequestUtil.getSqlParams(querySql));
		}
		return data;
	}

	@Override
	public List<Map<String, Object>> queryFieldByApi(String api, String method, Object paramList, String token) {
		String realApi = api;
		if (paramList != null) {
			realApi = DragRequestUtil.applyUrlParams(paramList.toString(), realApi);
		}

		// 找到token的位置
		if (realApi.contains("token")) {
			// 截取token之后的字符串，以&符进行分割
			String paramStr = realApi.substring(realApi.indexOf("token"), realApi.length());
			// A token in the URL overrides the token argument. From the first "token" onward, the
			// text is split on & and then on =, and a pair keyed exactly token with a non-empty
			// value (quotes stripped) is used. For example, ?a=1&token='abc'&b=2 gives abc, while
			// "token=" keeps the argument.
			String[] params = paramStr.split("&");
			for (String param : params) {
				String[] p = param.split("=");
				if (p.length > 1) {
					if (p[0].equals("token")) {
						p[1] = p[1].replace("'", "").replace("'", "");
						p[1] = p[1].replaceAll("\"", "");
						if (oConvertUtils.isNotEmpty(p[1])) {
							token = p[1];
						}
					}
				}
			}
		}
		// sendApiRequest returns null for failures other than timeouts, and a null response yields
		// an empty field list.
		Object response = this.sendApiRequest(realApi, method, token);
		List<Map<String, Object>> list = new ArrayList<>();
		if (ObjectUtil.isNotEmpty(response)) {
			// WriteMapNullValue keeps null-valued keys, so those columns still appear as fields.
			String jsonString = JSON.toJSONString(response, SerializerFeature.WriteMapNullValue);
			Map<String, Object> data = new LinkedHashMap<>();
			// Only an array response yields fields, taken from its first element in the original
			// key order. An object response or an empty array adds no row to the list.
			if (response instanceof JSONArray) {
				JSONArray json = (JSONArray) JSON.parse(jsonString, Feature.OrderedField);
				if (json != null && !json.isEmpty()) {
					for (Map.Entry<String, Object> column : json.getJSONObject(0).entrySet()) {
						data.put(column.getKey(), column.getValue());
					}
					list.add(data);
				}
			}
		}
		return DragRequestUtil.toFieldList(list);
	}

	@Override
	public Map<String, Object> getSqlData(OnlDragDatasetHeadPage head, Object params, String token) {
		String querySql = null;
		try {
			// The check runs on the stored SQL before rendering, and its failure is rethrown with
			// only the message.
			SqlInjectionUtil.specialFilterContentForOnlineReport(head.getQuerySql());
		} catch (OnlDragException e) {
			throw new OnlDragException(e.getMessage());
		}

		OnlDragDataSource datasource = onlDragDatasourceDao.get(head.getDbSource());
		if (datasource == null) {
			throw new OnlDragException("数据源不存在");
		}
		// 合并参数
		Map<String, Object> paramData = this.mergeParams(head, head.getQuerySql(), params);
		// Parameters are merged before rendering: dataset defaults first, then request values,
		// with token variables filled in by renderSql.
		querySql = this.renderSql(head, paramData, token);
		try {
			Map<String,Object> data = this.getChartData(datasource.getId(),
					querySql);
			// 填充数据字典options
			this.fillDictOptions(head, data);
			return data;
		} catch (Exception e) {
			// Any failure from the query or the dictionary lookup, including the 1000-row limit,
			// is rewrapped as "SQL执行失败" with the cause's message.
			log.error(e.getMessage(), e);
			throw new OnlDragException("SQL执行失败！" + "=> " + e.getMessage());
		}
	}


	@Override
	public Map<String, Object> getApiData(OnlDragDatasetHeadPage head, Object params, String token) {
		Map<String, Object> data = new HashMap<>(5);
		try {
			String querySql= head.getQuerySql();
			Map<String, Object> tokenMap = dragTokenClient.getTokenParams(token);
			// 0.替换掉Token 变量
			if(oConvertUtils.isNotEmpty(querySql)) {
				// Token variables are replaced before merging, so mergeParams tests parameter
				// names against the URL with the tokens already filled in.
				querySql = DragRequestUtil.normalizeUrl(DragRequestUtil.replaceTokenVariables(querySql, tokenMap,
						(String) null));
			}
			// 1.合并参数
			Map<String, Object> paramData = this.mergeParams(head, querySql, params);
			// 2.组装请求地址
			querySql = DragRequestUtil.prepareApiTemplate(querySql, paramData);
			// The URL is rendered as a FreeMarker template with the merged parameters, and single
			// quotes are removed from the result.
			String templateRequestApi = FreeMarkerUtils.render(querySql, paramData);
			templateRequestApi = templateRequestApi.replace("'", "");
			// 3.根据不同的请求方式调取接口
			String result = null;
			String method = head.getApiMethod();
			// POST is used for any non-blank method other than exactly "get", and it sends a null
			// body. A blank method or "get" sends a GET.
			if (!StringUtil.isBlank(method) && !"get".equals(method)) {
				JSONObject jsonObject = null;
				result = DragRequestUtil.sendPost(templateRequestApi, token, jsonObject);
			} else {
				result = DragRequestUtil.sendGet(templateRequestApi,token);
			}
			// 4.解析结果
			if (oConvertUtils.isNotEmpty(result)) {
				// The response must be JSON array text. Anything else fails to parse and is
				// reported through the catch below.
				data.put("data", JSONArray.parseArray(result));
			}
			// 5.填充数据字典options
			this.fillDictOptions(head, data);
			return data;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Every failure here, including HTTP errors, is reported with the same "json解析失败"
			// message.
			throw new OnlDragException("json解析失败 ");
		}
	}

	@Override
	public Map<String, Object> getMapDataByCode(String code) {
		Map<String, Object> data = new HashMap<>(5);
		// The cache key is the URL template text followed by the code as given. On a miss, the
		// code is right-padded with zeros to six digits, and a code that then ends in 00 requests
		// the "_full" variant. For example, 1101 becomes 110100 and gets the _full suffix, while
		// 110101 gets none.
		Object o = redisUtil.get("https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}" + code);
		if(ObjectUtil.isEmpty(o)) {
			String s = "";
			//如果长度小于6，则右侧补0
			int numLength = 6;
			String specCode = "00";
			if(code.length() < numLength) {
				code = StringUtils.rightPad(code, 6,"0");
			}
			if(code.endsWith(specCode)) {
				s = "_full";
			}
			ResponseEntity<String> responseEntity = RestTemplateUtil.get(StrFormatter.format("https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}", code, s), String.class);
			// The body is kept as raw text and is returned unparsed under mapData.
			o = responseEntity.getBody();
			redisUtil.set("https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}"+ code, o);
		}
		data.put("mapData", o);
		return data;
	}

	@Override
	public Map<String, Object> getJsonData(OnlDragDatasetHeadPage head) {
		Map<String, Object> data = new HashMap<>(5);
		// json 直接json解析
		try {
			// querySql holds the JSON array itself. Text that is not an array fails the cast and
			// is reported as a JSON error.
			data.put("data",
					(JSONArray) JSON.parse(head.getQuerySql(), Feature.OrderedField));
			this.fillDictOptions(head, data);
			return data;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OnlDragException("json解析失败 ");
		}
	}

	@Override
	public Map<String, Object> getTotalData(String code, String formType, JSONObject searchJson, JSONObject r) {
		HashMap<String, Object> result = new HashMap<>(3);
		// 设计器表单走mongo查询
		if("design".equalsIgnoreCase(r.getString("formType"))){
			this.loadMongoTotalData(code, formType, searchJson, r, result);
		}else
		{
			this.loadSqlTotalData(code, formType, searchJson, r, result);
		}
		return result;
	}

	private void loadSqlTotalData(String code, String formType, JSONObject searchJson, JSONObject r, HashMap<String, Object> result) {
		Map<String, String> sqlConditionsItem = ChartQueryUtil.buildConditions(searchJson);
		Map sqlGroup = ChartQueryUtil.buildGroupParams(r, searchJson);

		// On the SQL path, search conditions and grouping come from ChartQueryUtil, and the DAO
		// runs the query with them. The raw rows and the chart data built from them are both
		// returned.
		List<Map<String, String>> rawData = onlDragDatasourceDao.selectListBySql(code, sqlGroup, sqlConditionsItem);
		List<Map<String, String>> chartData = ChartQueryUtil.buildChartData(r, rawData,formType);
		result.put("rawData",rawData);
		result.put("chartData",chartData);
	}

	private void loadMongoTotalData(String code, String formType, JSONObject searchJson, JSONObject chartsInfoItem, HashMap<String, Object> result) {
		try {
			String tableName = code;
			MongoCollection<Document> collection = mongoTemplate.getCollection(tableName);
			AggregateIterable<Document> aggregate = collection.aggregate(ChartQueryUtil.buildAggregatePipeline(searchJson, chartsInfoItem));

			List rawChartList = new ArrayList<>(5);

			JSONArray jsonArray = chartsInfoItem.getJSONArray("value");
			JSONArray assistValue = chartsInfoItem.getJSONArray("assistValue");

			for (Document dbObject : aggregate) {
				Document document = dbObject;
				// Each result row starts from the document's _id map, which holds the group key
				// values, and then receives the value fields.
				Map<String, Object> e = (Map<String, Object>)document.get("_id", Map.class);
				jsonArray.forEach(jo->{
					JSONObject json = (JSONObject)JSONObject.toJSON(jo);
					String valueTemp = json.getString("fieldName");
					// 计算值字段
					String widgetType = json.getString("widgetType");
					// A calcVal field is not read from the document. Each field name captured by
					// the matcher's first group is copied into the row instead, and the calc field
					// itself is set to null.
					if("calcVal".equals(widgetType)) {
						// 获取关联字段
						Matcher m = ChartQueryUtil.getCalcFieldMatcher(valueTemp);
						while(m.find()) {
							String key = m.group(1);
							e.put(key,document.get(key));
						}
						e.put(valueTemp, null);
					}else {
						e.put(valueTemp, document.get(valueTemp));
					}
				});

				// Assist value fields are handled the same way, but only when the chart defines
				// any.
				if(assistValue!=null&&assistValue.size()>0){
					assistValue.forEach(jo->{
						JSONObject json = (JSONObject)JSONObject.toJSON(jo);
						String valueTemp = json.getString("fieldName");
						// 计算值字段
						String widgetType = json.getString("widgetType");
						if("calcVal".equals(widgetType)) {
							// 获取关联字段
							Matcher m = ChartQueryUtil.getCalcFieldMatcher(valueTemp);
							while(m.find()) {
								String key = m.group(1);
								e.put(key,document.get(key));
							}
							e.put(valueTemp, null);
						}else {
							e.put(valueTemp, document.get(valueTemp));
						}
					});
				}
				rawChartList.add(e);
			}
			try {
				if(rawChartList!=null && rawChartList.size()>0){
					//进行数据库翻译
					com.alibaba.fastjson.JSONArray jsonArr = ChartQueryUtil.toJsonArray(rawChartList);
					// After the translation call, rows are read back from jsonArr, and
					// translateData carries what the call returned. If the call throws, it is
					// logged, and the untranslated rows are kept without translateData.
					JSONObject jsonObj = desformBaseApi.translateListDataByJsonArray(tableName, jsonArr);
					rawChartList = ChartQueryUtil.toList(jsonArr);
					result.put("translateData", jsonObj);
				}
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
			List<Map<String, String>> chartData = ChartQueryUtil.buildChartData(chartsInfoItem, rawChartList,formType);
			result.put("rawData",rawChartList);
			result.put("chartData",chartData);
		}catch (OnlDragException e){
			log.error(e.getMessage(), e);
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Map<String, Object> getTableTotalData(String code, String formType, JSONObject viewParams, JSONObject r) {
		//组装对应的数据，返回数据集合，做list 转化数据；
		Map<String,Object> result = new HashMap(3);
		List list = new ArrayList(5);
		// This variant builds rows the same way as loadMongoTotalData, from value fields only,
		// with no assist values and no chart data.
		if("design".equalsIgnoreCase(r.getString("formType"))){
			try {
				String tableName = code;
				MongoCollection<Document> collection = mongoTemplate.getCollection(tableName);
				AggregateIterable aggregate = collection.aggregate(ChartQueryUtil.buildTableAggregatePipeline(viewParams, r));
				JSONArray jsonArray = r.getJSONArray("value");
				for (Iterator it = aggregate.iterator(); it.hasNext(); ) {
					Document document = (Document) it.next();
					Map<String, Object> e = (Map<String, Object>) document.get("_id", Map.class);
					jsonArray.forEach(jo->{
						JSONObject json = (JSONObject)JSONObject.toJSON(jo);
						String valueTemp = json.getString("fieldName");
						// 计算值字段
						String widgetType = json.getString("widgetType");
						if("calcVal".equals(widgetType)) {
							// 获取关联字段
							Matcher m = ChartQueryUtil.getCalcFieldMatcher(valueTemp);
							while(m.find()) {
								String key = m.group(1);
								e.put(key,document.get(key));
							}
							e.put(valueTemp, null);
						}else {
							e.put(valueTemp, document.get(valueTemp));
						}
					});
					list.add(e);
				}
				if(list!=null && list.size()>0){
					//进行数据库翻译
					com.alibaba.fastjson.JSONArray jsonArr = ChartQueryUtil.toJsonArray(list);
					JSONObject jsonObj = desformBaseApi.translateListDataByJsonArray(tableName, jsonArr);
					list = ChartQueryUtil.toList(jsonArr);
					result.put("translateData", jsonObj);
				}
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
		}else{
			Map<String, String> sqlConditionsItem = ChartQueryUtil.buildConditions(viewParams);
			Map sqlGroup = ChartQueryUtil.buildTableGroupParams(r, viewParams);
			// On the SQL path, grouping comes from buildTableGroupParams, and the DAO rows are
			// returned without translation.
			list = onlDragDatasourceDao.selectTableBySql(code,sqlGroup,sqlConditionsItem);
		}
		result.put("rawData",list);
		return result;
	}

	@Override
	public Integer count(OnlDragDatasetHead onlDragDatasetHead) {
		// Both flags are false, so this counts by the header's fields with neither the group-only
		// nor the id option.
		return onlDragDatasetHeadDao.count(onlDragDatasetHead, false , false);
	}

	@Override
	public Map<String, Object> getRawTableData(String onlCode, JSONObject r, JSONArray listDataCondition) {
		String formType = r.getString("formType");
		JSONArray showFieldArr = r.getJSONArray("showFields");
		//组装对应的数据，返回数据集合，做list 转化数据；
		Map<String,Object> result = new HashMap(3);
		// 设计器表单走mongo查询，然后整理成对应的列表数据
		if(formType.equalsIgnoreCase("design")){
			MongoCollection<Document> collection = mongoTemplate.getCollection(onlCode);
			List<Document> queryList = new ArrayList<>(3);
			//初始化当前条件
			Document delFlagQueryObj = new Document("del_flag",new Document("$eq",DragConstants.DEL_FLAG_NORMAL));
			queryList.add(new Document("$match", delFlagQueryObj));
			//将条件进行拼接
			Document match =  new Document();
			if(listDataCondition!=null&&listDataCondition.size()>0){
				listDataCondition.forEach(jo ->{
					JSONObject json = (JSONObject)JSONObject.toJSON(jo);
					String orderColumn = json.getString("field");
					Object orderValue = json.get("fieldValue");
					match.append(orderColumn, new Document("$eq", orderValue));
				});
			}
			// This second $match is always added. With no conditions it is an empty filter that
			// matches every document, and otherwise each condition is an equality on its field.
			queryList.add(new Document("$match",match));
			//分拆字段出来
			if(showFieldArr.size()>0){
				Document project =  new Document();
				showFieldArr.forEach(jo ->{
					JSONObject json = (JSONObject)JSONObject.toJSON(jo);
					String column = json.getString("fieldName");
					project.append(column, "$"+column);
				});
				queryList.add(new Document("$project",project));
			}
			AggregateIterable<Document> aggregate = collection.aggregate(queryList);
			List<Document> rawData = new ArrayList<Document>(5);
			for (Document document : aggregate) {
				rawData.add(document);
			}
			try {
				// When no rows come back, or the translation throws, the result carries no rawData
				// key.
				if(rawData!=null && rawData.size()>0){
					//进行数据库翻译
					com.alibaba.fastjson.JSONArray jsonArr = ChartQueryUtil.toJsonArray(rawData);
					JSONObject jsonObj = desformBaseApi.translateListDataByJsonArray(onlCode, jsonArr);
					result.put("rawData",ChartQueryUtil.toList(jsonArr));
					result.put("translateData", jsonObj);
				}
			} catch (Exception e1) {
				log.error(e1.getMessage(), e1);
			}
		}else{
			// On the SQL path, the conditions are passed to the DAO as they are, and no
			// translation is applied.
			result.put("rawData",onlDragDatasourceDao.selectRawTableList(onlCode,listDataCondition));
		}
		return result;
	}

	@NotNull
	private Map<String, Object> fillDictOptions(OnlDragDatasetHeadPage head, Map<String, Object> data) {
		Map<String, Object> dictOptionsMap = new HashMap<>(5);
		// Only items with a dictionary code are looked up, one sysBaseApi call each. The options
		// are keyed by field name, placed in data under dictOptions, and also returned.
		List<OnlDragDatasetItem> collect = head.getDatasetItemList().stream().filter(e -> StringUtil.isNotBlank(e.getDictCode()))
				.collect(Collectors.toList());
		for (int i = 0; i < collect.size(); i++) {
			String dictKey = collect.get(i).getDictCode();
			List<?> dictItems = sysBaseApi.getDictItems(dictKey);
			if (dictOptionsMap.get(dictKey) == null) {
				dictOptionsMap.put(collect.get(i).getFieldName(), dictItems);
			}
		}
		data.put("dictOptions", dictOptionsMap);
		return dictOptionsMap;
	}

	/**
	 * api请求
	 *
	 * @param api    请求地址
	 * @param method 请求方式
	 * @param token 登录token
	 */
	public Object sendApiRequest(String api, String method, String token) {
		log.debug("拖拽API 查询sendHttpRequest 原始API=> " + api);
		Object o = null;
		Map<String, Object> tokenMap = dragTokenClient.getTokenParams(token);
		// Token variables are replaced and the URL is normalized before the call, and single
		// quotes are removed afterwards.
		api = DragRequestUtil.normalizeUrl(DragRequestUtil.replaceTokenVariables(api, tokenMap,
				(String) null));
		log.debug("拖拽API 查询sendHttpRequest 替换后API=> " + api);
		log.debug("拖拽API 查询sendHttpRequest Method=> " + method);
		api = api.replace("'", "");
		try {
			//获取到提交的数据url
			String result = null;
			// GET is used only when method is exactly "get", with case mattering. Any other value
			// sends a POST whose JSON body is built from the URL's own query parameters.
			if ("get".equals(method)) {
				//get请求
				result = DragRequestUtil.sendGet(api, token);
			} else {
				//post请求
				JSONObject jsonObject = DragRequestUtil.parseUrlParams(api);
				result = DragRequestUtil.sendPost(api, token, jsonObject);
			}
			log.debug("拖拽API 查询sendHttpRequest result=> " + result);
			// The response must be a JSON array. Any other shape fails the cast and is caught
			// below, so the method returns null. Timeouts alone become an OnlDragException.
			o = (JSONArray) JSON.parse(result, Feature.OrderedField);
		} catch (ResourceAccessException ex) {
			log.warn("连接超时:" + ex.getMessage());
			throw new OnlDragException("api连接超时，请重试！");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return o;
	}

	/**
	 * 合并参数
	 * 1、先把参数配置的默认参数加入进行
	 * 2、传递过来的参数 覆盖默认的参数
	 * @param head
	 * @param params
	 * @return 合并后的参数
	 */
	public Map mergeParams(OnlDragDatasetHeadPage head, String querySql, Object params) {
		Map<String, Object> jsonParams = new HashMap<>(5);
		//1、取出数据集参数
		List<OnlDragDatasetParam> paramList = onlDragDatasetParamDao.selectByMainId(head.getId());
		for (OnlDragDatasetParam onlDragDatasetParam : paramList) {
			// A dataset param is included only when its name occurs in the query after position 0.
			// A query that starts with the name, at index 0, leaves the param out.
			if (querySql.indexOf(onlDragDatasetParam.getParamName()) > 0) {
				jsonParams.put(onlDragDatasetParam.getParamName(), onlDragDatasetParam.getParamValue());
			}
		}
		//2、取出前台筛选框参数
		Map<String, Object> paramMap = (Map<String, Object>) JSONObject.parseObject(JSON.toJSONString(params), Map.class);
		if (paramMap != null && paramMap.size() > 0) {
			// Defaults go in first. A request value replaces one only when it is non-blank, but a
			// new key is always added. For example, defaults {area: north} with a request of
			// {area: "", type: null} give {area: north, type: null}.
			jsonParams = Stream.concat(jsonParams.entrySet().stream(), paramMap.entrySet().stream())
					.collect(() -> new HashMap<String, Object>(), (m, e) -> {
						Object v = e.getValue();
						if (!m.containsKey(e.getKey()) || (v != null && StringUtil.isNotBlank(v.toString()))) {
							m.put(e.getKey(), v);
						}
					}, HashMap::putAll);
		}
		return jsonParams;
	}

	/**
	 * 执行渲染
	 * @param head 数据集头部对象
	 * @return 解析后的sql
	 */
	public String renderSql(OnlDragDatasetHeadPage head, Map<String, Object> paramData, String token) {
		// 0.替换掉Token 变量
		String realSql = DragRequestUtil.replaceSqlTokenVariables(DragRequestUtil.preprocessSql(head.getQuerySql()),
				dragTokenClient.getTokenParams(token));
		Map<String, Object> requestParams = new HashMap<>(5);
		log.debug("执行sql:" + realSql);
		// 1.参数值转义
		for (Object key : paramData.keySet()) {
			Object v = paramData.get(key);
			// Null or empty values become "", and every value goes through escapeValue, so the
			// template only ever sees escaped strings.
			String vv = v == null ? "" : v.toString();
			if (oConvertUtils.isEmpty(vv)) {
				vv = "";
			}
			String s = DragRequestUtil.escapeValue(vv, null);
			requestParams.put(key.toString(), s);
		}
		// 2.解析SQL
		String res = FreeMarkerUtils.render(realSql, requestParams);
		return res;
	}

}

/*
 * Backs a drag-and-drop dashboard's datasets: it stores dataset heads (both groups and datasets)
 * with their field items and parameters, and fetches rows for them from SQL databases, stored
 * procedures, Redis or Calcite-backed sources, HTTP APIs, inline JSON and uploaded files. The main
 * SQL read path is getSqlData, then buildParamMap, then buildBaseSql (buildDatasetSql followed by
 * an injection check), then an optional count-and-page step, then getChartData, then
 * fillDictOptions. The API path runs through buildParamMap and TemplateProcessor in getApiData, or
 * through fetchApiResult for field discovery and preview. Update and delete evict the Redis entry
 * "drag:cache:dataset::<id>" so later reads miss the cache. Every result set passes through a
 * 1000-row cap and has paging helper columns stripped before it is returned.
 */
package org.jeecg.modules.drag.service.impl;

import cn.hutool.core.text.StrFormatter;
import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.drag.config.common.Result;
import org.jeecg.modules.drag.config.dynamicdb.OnlDragDynamicDbUtil;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.JimuDragMapDao;
import org.jeecg.modules.drag.dao.OnlDragDataSourceDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetHeadDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetItemDao;
import org.jeecg.modules.drag.dao.OnlDragDatasetParamDao;
import org.jeecg.modules.drag.dao.OnlDragPageCompDao;
import org.jeecg.modules.drag.entity.JimuDragMap;
import org.jeecg.modules.drag.entity.OnlDragDataSource;
import org.jeecg.modules.drag.entity.OnlDragDatasetHead;
import org.jeecg.modules.drag.entity.OnlDragDatasetItem;
import org.jeecg.modules.drag.entity.OnlDragDatasetParam;
import org.jeecg.modules.drag.entity.OnlDragPageComp;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragDatasetHeadService;
import org.jeecg.modules.drag.service.IOnlDragDesignSqlService;
import org.jeecg.modules.drag.service.IOnlDragExternalService;
import org.jeecg.modules.drag.service.IOnlDragSqlService;
import org.jeecg.modules.drag.util.AiUtil;
import org.jeecg.modules.drag.util.DataSetUtil;
import org.jeecg.modules.drag.util.DragRedisUtil;
import org.jeecg.modules.drag.util.RestTemplateHelper;
import org.jeecg.modules.drag.util.SqlInjectionUtil2;
import org.jeecg.modules.drag.util.ValueUtil;
import org.jeecg.modules.drag.util.sql.DbMetaSql;
import org.jeecg.modules.drag.util.template.TemplateProcessor;
import org.jeecg.modules.drag.vo.DragDictModel;
import org.jeecg.modules.drag.vo.OnlDragDatasetHeadPage;
import org.jeecg.modules.drag.vo.OnlDragDatasetVo;
import org.jeecg.modules.drag.vo.OnlDragLoginUserVo;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportDictService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.service.IJmreportNoSqlService;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.client.ResourceAccessException;

/** 拖拽数据集 服务实现 */
@Service("onlDragDatasetHeadServiceImpl")
@Slf4j
public class DragDatasetHeadServiceImpl implements IOnlDragDatasetHeadService {
	@Autowired
	private OnlDragDatasetHeadDao onlDragDatasetHeadDao;
	@Autowired
	private OnlDragDatasetItemDao onlDragDatasetItemDao;
	@Autowired
	private OnlDragDatasetParamDao onlDragDatasetParamDao;
	@Autowired
	private OnlDragDataSourceDao onlDragDatasourceDao;
	@Autowired
	private OnlDragDynamicDbUtil onlDragDynamicDbUtil;
	@Autowired
	private IOnlDragExternalService onlDragExternalService;

	@Autowired
	private IOnlDragSqlService onlDragSqlService;

	@Autowired
	private IOnlDragDesignSqlService onlDragDesignSqlService;
	
	/**
	 * Selects the backend for "design" form data; the default is "mongo", and getTotalData and
	 * getTableTotalData only serve design forms when this equals "sql" (case-insensitive),
	 * otherwise they return null.
	 */
	@Value("${jeecg.desform.data-factory.active:mongo}")
	private String activeDataFactory;
@Autowired
	private OnlDragPageCompDao onlDragPageCompDao;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private JimuDragMapDao jimuDragMapDao;

	/**
	 * Resolves the caller's token into a user-info map, whose values are substituted as system
	 * parameters into SQL text and API URLs.
	 */
	@Lazy
	@Autowired
	private JmReportTokenClient dragTokenClient;

	/**
	 * Holds the cached dataset entries that update and delete evict, and the cached map boundary
	 * data that getMapDataByCode reads and writes.
	 */
	@Autowired
	@Lazy
	private DragRedisUtil redisUtil;

	@Autowired
	private JmReportBaseConfig jmBaseConfig;

	@Autowired
	@Lazy
	private IJimuReportDictService reportDictService;
	
	/**
	 * Runs queries for data source types that DataSetUtil reports as supported: Redis through
	 * findList, everything else (including uploaded files) through Calcite.
	 */
	@Autowired
	@Lazy
	private IJmreportNoSqlService jmNoSqlService;
	@Autowired
	@Lazy
	private IJmReportDbService jmDbService;


	/**
	 * Inserts only the head row, because a group carries no items or parameters; the inserted
	 * entity is returned in the OK result.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result saveDataSetGroup(OnlDragDatasetHead onlDragDatasetHead) {
		int result = onlDragDatasetHeadDao.insert(onlDragDatasetHead);
		if (result > 0) {
			return Result.OK("添加成功！", onlDragDatasetHead);
		}
		return Result.error("添加失败！");
	}

	/**
	 * Updates only the head row; zero affected rows yields the error result.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result updateDataSetGroup(OnlDragDatasetHead onlDragDatasetHead) {
		int result = onlDragDatasetHeadDao.update(onlDragDatasetHead);
		if (result > 0) {
			return Result.OK("更新成功！", onlDragDatasetHead);
		}
		return Result.error("更新失败！");
	}

	/**
	 * Inserts the head, then the items and parameters under the id read back from the head after
	 * the insert, so that id is what links the children. Any failure is logged and rethrown as a
	 * plain Exception, which rollbackFor turns into a full rollback of the head and child inserts.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result saveDragDatasetHead(OnlDragDatasetHead onlDragDatasetHead, List<OnlDragDatasetItem> onlDragDatasetItemList, List<OnlDragDatasetParam> onlDragDatasetParamList) throws Exception {
		boolean saveSuccess = false;
		try {
			// 保存数据集
			int result = onlDragDatasetHeadDao.insert(onlDragDatasetHead);
			// 保存数据集关联的字段和参数
			if (result > 0) {
				saveSuccess = saveItemsAndParams(onlDragDatasetHead.getId(), onlDragDatasetItemList, onlDragDatasetParamList);
			}

			return saveSuccess ? Result.OK("添加成功！", onlDragDatasetHead) : Result.error("添加失败！");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// The rethrown exception carries only a fixed message and no cause; the real error is
			// recoverable only from the log line above.
			throw new Exception("保存数据集失败");
		}
	}

	/**
	 * Gives replace-all semantics to the children: the head is updated, every existing item and
	 * parameter of that head is deleted, and the supplied lists are inserted fresh. If the head
	 * update touches zero rows, the children are left as they were and the error result is
	 * returned.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result updateDragDatasetHead(OnlDragDatasetHead onlDragDatasetHead, List<OnlDragDatasetItem> onlDragDatasetItemList, List<OnlDragDatasetParam> onlDragDatasetParamList) throws Exception {
		try {
			boolean saveSuccess = false;
			int result = onlDragDatasetHeadDao.update(onlDragDatasetHead);
			if (result > 0) {
				//1.删除已存在的字段和参数
				onlDragDatasetItemDao.deleteByMainId(onlDragDatasetHead.getId());
				onlDragDatasetParamDao.deleteByMainId(onlDragDatasetHead.getId());
				//2.更新数据集
				saveSuccess = saveItemsAndParams(onlDragDatasetHead.getId(), onlDragDatasetItemList, onlDragDatasetParamList);
			}

			// 保存数据集关联的字段和参数
			if (saveSuccess) {
				return Result.OK("更新成功！", onlDragDatasetHead);
			}

			return Result.error("更新失败！");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new Exception("更新数据集失败");
		} finally {
			//删除更新数据集前的缓存内容
			String key = String.format("drag:cache:dataset::%s", onlDragDatasetHead.getId());
			if (redisUtil.hasKey(key))
				redisUtil.delete(key);

		}
	}

	/**
	 * Refuses to delete a group while countParent reports any dataset under it, so removing a
	 * group cannot orphan datasets.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result delDragDataSetHeadGroup(String id) {
		boolean hasChild = hasChildDatasetHead(id);
		if (hasChild) {
			return Result.error("删除失败,该分组下已有数据集");
		}

		// 删除数据集头部信息
		int result = onlDragDatasetHeadDao.deleteById(id);
		if (result > 0) {
			return Result.ok("删除成功");
		}
		return Result.error("删除失败");
	}

	/**
	 * For a "singleFile" dataset (case-insensitive), and only when the file-source service is
	 * present, first deletes the uploaded files. Then it deletes the head, evicts its cache entry,
	 * and deletes the items and parameters only when the head delete affected a row.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result delDragDataSetHead(String id) {

		OnlDragDatasetHead datasetHead = onlDragDatasetHeadDao.get(id);
		String dataType = datasetHead.getDataType();
		//单文件 sql
		if ("singleFile".equalsIgnoreCase(dataType) && ValueUtil.isNotEmpty(jmDbService)) {
			// The file dataset's content is a JSON array of objects; each object's "fileName" is
			// passed with the dbSource value (the report id) to delete that stored file.
			String content = datasetHead.getContent();//文件
			String reportId = datasetHead.getDbSource();
			if (ValueUtil.isNotEmpty(content)) {
				JSONArray fileObjArr = JSONArray.parseArray(content);
				for (int i = 0; i < fileObjArr.size(); i++) {
					String fileName = JSONObject.parseObject(fileObjArr.get(i).toString()).getString("fileName");//文件真实名称
					//1.物理删除文件
					jmDbService.deleteFilesDsFile(reportId, fileName);
				}
			}
		}
		// 删除数据集头部信息
		int result = onlDragDatasetHeadDao.deleteById(id);

		//删除更新数据集前的缓存内容
		String key = String.format("drag:cache:dataset::%s", id);
		if (redisUtil.hasKey(key))
			redisUtil.delete(key);

		if (result > 0) {
			// 删除数据集关联的字段和参数
			onlDragDatasetItemDao.deleteByMainId(id);
			onlDragDatasetParamDao.deleteByMainId(id);
			return Result.ok("删除成功");
		}
		return Result.error("删除失败");

	}

	/**
	 * 保存数据项
	 *
	 * @param headId                  头部id
	 * @param onlDragDatasetItemList  项目数据集列表
	 * @param onlDragDatasetParamList 在线拖拽数据集参数列表
	 * @return boolean
	 * @throws Exception 例外
	 */
	private boolean saveItemsAndParams(String headId, List<OnlDragDatasetItem> onlDragDatasetItemList, List<OnlDragDatasetParam> onlDragDatasetParamList) throws Exception {
		boolean result = false;
		try {
			// 保存数据集关联的字段和参数
			Optional.ofNullable(onlDragDatasetItemList).ifPresent(itemList -> itemList.forEach(entity -> {
				entity.setHeadId(headId);
				entity.setId(null);
				onlDragDatasetItemDao.insert(entity);
			}));

			Optional.ofNullable(onlDragDatasetParamList).ifPresent(itemList -> itemList.forEach(entity -> {
				entity.setHeadId(headId);
				entity.setId(null);
				onlDragDatasetParamDao.insert(entity);
			}));
			result = true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new Exception("更新数据集参数和字段失败");
		}
		return result;
	}

	/**
	 * 是否存在
	 *
	 * @param datasetHead 下数据集头
	 * @param isGroup     是组
	 * @param isUpdate    是否更新
	 * @return boolean
	 */
	private boolean existsDatasetHead(OnlDragDatasetHead datasetHead, Boolean isGroup, Boolean isUpdate) {
		return onlDragDatasetHeadDao.count(datasetHead, isGroup, isUpdate) > 0;
	}

	/**
	 * 是否有子数据集
	 * @param dataSetHeadId
	 * @return boolean
	 */
	private boolean hasChildDatasetHead(String dataSetHeadId) {
		return onlDragDatasetHeadDao.countParent(dataSetHeadId) > 0;

	}

	/**
	 * Wraps the MiniDao page result in DragPage for the caller.
	 */
	@Override
	public DragPage<OnlDragDatasetHead> pageList(OnlDragDatasetHead onlDragDatasetHead, Integer pageNo, Integer pageSize) {
		MiniDaoPage pageList = onlDragDatasetHeadDao.getAll(onlDragDatasetHead, pageNo, pageSize);
		DragPage list = new DragPage(pageList);
		return list;
	}

	/**
	 * The id is checked for injection before any query runs. When no head exists, an empty page
	 * object is returned rather than null, and its item and parameter lists stay unset.
	 */
	@Override
	public OnlDragDatasetHeadPage queryById(String id) {
		SqlInjectionUtil2.checkValues(id);
		List<OnlDragDatasetItem> onlDragDatasetItems = new ArrayList<OnlDragDatasetItem>();
		List<OnlDragDatasetParam> onlDragDatasetParams = new ArrayList<OnlDragDatasetParam>();
		OnlDragDatasetHeadPage page = new OnlDragDatasetHeadPage();
		OnlDragDatasetHead onlDragDatasetHead = onlDragDatasetHeadDao.get(id);
		if (onlDragDatasetHead != null) {
			// Copies the head's properties into the page object before the child lists are
			// attached.
			BeanUtils.copyProperties(onlDragDatasetHead, page);

			onlDragDatasetItems = onlDragDatasetItemDao.selectByMainId(id);
			page.setDatasetItemList(onlDragDatasetItems);

			onlDragDatasetParams = onlDragDatasetParamDao.selectByMainId(id);
			page.setDatasetParamList(onlDragDatasetParams);
		}
		return page;
	}

	@Override
	public OnlDragDatasetHead getById(String id) {

		return onlDragDatasetHeadDao.get(id);
	}


	@Override
	public List<OnlDragDatasetHead> getlist(OnlDragDatasetHead onlDragDatasetHead) {
		List<OnlDragDatasetHead> list = onlDragDatasetHeadDao.getAll(onlDragDatasetHead);
		return list;
	}

	@Override
	public List<OnlDragDatasetHead> queryToplist(OnlDragDatasetHead onlDragDatasetHead) {
		List<OnlDragDatasetHead> list = onlDragDatasetHeadDao.queryToplist(onlDragDatasetHead);
		return list;
	}

	/**
	 * Chooses the executor in a fixed order. A non-empty normalizeSql result is run as a stored
	 * procedure with paramMap as its arguments; otherwise a supported NoSQL type goes to Redis
	 * findList or to Calcite; otherwise the SQL runs over JDBC with no bind parameters. The result
	 * map holds only "data"; getSqlData adds "total" and "dictOptions".
	 */
	@Override
	public Map<String, Object> getChartData(String dbId, String querySql, String dbType, Map<String, Object> paramMap) {
		log.debug("=======获取图表数据，进入getChartData==========dbId：{}，querySql：{}，dbType：{}", new Object[]{dbId, querySql, dbType});
		Map<String, Object> result = new HashMap<>(5);
		List<Map<String, Object>> pageList;
		log.debug("拖拽查询 querySql=>\r\n" + querySql);
		final String callSql = DataSetUtil.normalizeSql(querySql);
		if (ValueUtil.isNotEmpty(callSql)) {//执行存储过程
			OnlDragDataSource dataSource = onlDragDatasourceDao.get(dbId);
			pageList = onlDragDynamicDbUtil.callProcedure(dbId, callSql, paramMap, dataSource);

		} else if (DataSetUtil.isDbTypeSupported(dbType)) {
			if ("redis".equalsIgnoreCase(dbType)) {
				//获取当前页值数据
				pageList = jmNoSqlService.findList(querySql, dbId);
			} else {
				//获取当前页值数据
				pageList = jmNoSqlService.findListByCalcite(dbId, querySql, null);
			}
		} else {
			pageList = onlDragDynamicDbUtil.queryForList(dbId, querySql, null);
		}
		// Row cap: for example, 1001 rows clear the list and throw, while exactly 1000 rows pass.
		// Paged callers stay under it as long as the page size is at most 1000.
		int maxSize = 1000;
		if (pageList != null && pageList.size() > maxSize) {
			pageList.clear();
			throw new OnlDragException("线上环境，SQL结果集不允许超出" + maxSize + "条限制！");
		}
		// Strips paging helper columns so they do not appear in chart data.
		removeInternalRowFields(pageList);
		result.put("data", pageList);

		return result;

	}

	/**
	 * Discovers the fields and parameters of a SQL statement. Parameter values from paramArray (or
	 * defaults when it is empty) are filled into the SQL and also collected into sqlParamsMap; the
	 * filled SQL is injection-checked and run against the data source limited to one row. That
	 * single row's columns become the field list.
	 */
	@Override
	public Map<String, Object> parseSql(String sql, String dbId, Object paramArray) {
		//返回结果集 字段和参数
		Map<String, Object> result = new HashMap<>(5);
		List<Map<String, Object>> dataList = null;
		Map<String, String> sqlParamsMap= new HashMap<>();
		//解析sql
		if (ValueUtil.isNotEmpty(paramArray)) {
			sql = DataSetUtil.fillSqlParams(sql, null, JSONArray.parseArray(paramArray.toString()), sqlParamsMap);
		} else {
			sql = DataSetUtil.fillSqlParams(sql, null, null, sqlParamsMap);
		}

		try {
			// The check runs on the filled SQL, so substituted parameter values are checked too.
			SqlInjectionUtil2.checkSql(sql);
			//根据id获取数据库地址
			OnlDragDataSource dbSource = onlDragDatasourceDao.get(dbId);
			if (dbSource == null) {
				throw new OnlDragException("数据源不存在");
			}

			final String callSql = DataSetUtil.normalizeSql(sql);
			// Stored procedures receive the collected parameter map; the NoSQL branches receive an
			// empty map.
			if (ValueUtil.isNotEmpty(callSql)) {//执行存储过程
				dataList = onlDragDynamicDbUtil.callProcedure(dbId, callSql, sqlParamsMap, dbSource);

			} else if (DataSetUtil.isDbTypeSupported(dbSource.getDbType())) {
				//解析查询字段
				if ("redis".equalsIgnoreCase(dbSource.getDbType())) {
					dataList = jmNoSqlService.findList(sql, dbId);
				} else {
					dataList = jmNoSqlService.findListByCalcite(dbId, sql, new HashMap<>());
				}
			} else {
				// On SQL Server the ORDER BY is removed first, because SQL Server rejects ORDER BY
				// inside a derived table unless TOP or OFFSET is present, and every wrapper below
				// nests the query.
				String fieldSql = sql;
				if (DbMetaSql.isSqlServer(dbSource.getDbUrl()))
					fieldSql = MiniDaoUtil.removeOrderBy(sql);
				String pageSql;
				// SQL that is already paged runs unchanged. SQL Server SQL that createPageSql
				// cannot wrap is nested under "SELECT TOP 1"; everything else is paged as page 1
				// with size 1.
				if (DbMetaSql.isPaged(fieldSql)) {//已分页的SQL不再包装
					pageSql = fieldSql;
				}
				// SQLServer 特殊处理：使用 TOP 1 取首行
				else if (DbMetaSql.isSqlServer(dbSource.getDbUrl()) && DbMetaSql.isNotPageable(fieldSql)) {
					pageSql = "SELECT TOP 1 * FROM (" + fieldSql + ") AS _field_query";
				} else {
					pageSql = MiniDaoUtil.createPageSql(dbSource.getDbUrl(), fieldSql, 1, 1);
				}
				dataList = onlDragDynamicDbUtil.queryForList(dbId, pageSql, sqlParamsMap);
			}


		} catch (Exception e) {
			// 保留堆栈信息，便于调试
			log.warn(e.getMessage(), e);
			// 检查异常根源（可能是包装过的SQLException）
			if (e instanceof SQLSyntaxErrorException) {
				throw new OnlDragException(DataSetUtil.cleanErrorMessage(e.getMessage()));
			}
			if (e instanceof UncategorizedSQLException || e.getMessage().contains("bad SQL grammar")) {
				throw new OnlDragException(DataSetUtil.getErrorMessage(e));
			}
			throw new OnlDragException(e.getMessage());
		}
		// Field discovery needs at least one row, so a query that returns nothing yields a map
		// with neither "fieldList" nor "paramList".
		removeInternalRowFields(dataList);
		if (dataList != null && !dataList.isEmpty()) {
			List<Map<String, Object>> fieldList = new ArrayList<>();
			// Each column of the first row becomes a field whose name and display text are both
			// the column key and whose type is always "String"; for example, a row {id:1,
			// name:"a"} yields two fields, id and name, in the row map's iteration order.
			Map<String, Object> map = dataList.get(0);

			for (Map.Entry<String, Object> entry : map.entrySet()) {
				String key = entry.getKey();
				Map<String, Object> param = new LinkedHashMap<>();
				param.put("fieldName", key);
				param.put("fieldTxt", key);
				param.put("fieldType", "String");
				fieldList.add(param);
			}
			result.put("fieldList", fieldList);
			//解析sql参数
			List<Map<String, Object>> paramList = DataSetUtil.parseSqlTokens(sql);
			result.put("paramList", paramList);
		}
		return result;
	}

	/**
	 * Returns the actual rows for a preview rather than field metadata. It follows the same
	 * parameter filling, injection check and executor order as parseSql, but pages the SQL to
	 * pageSize rows. SQL that is already paged or not pageable runs unchanged here, with no TOP
	 * wrapping. Procedure and NoSQL results return directly, without helper-column stripping.
	 */
	@Override
	public List<Map<String, Object>> previewSqlData(String sql, String dbId, Object paramArray, int pageSize) {
		// An empty SQL string is rejected before any parameter filling or data source lookup.
		if (ValueUtil.isEmpty(sql)) {
			throw new OnlDragException("查询SQL不能为空");
		}
		Map<String, String> sqlParamsMap= new HashMap<>();
		if (ValueUtil.isNotEmpty(paramArray)) {
			sql = DataSetUtil.fillSqlParams(sql, null, JSONArray.parseArray(paramArray.toString()), sqlParamsMap);
		} else {
			sql = DataSetUtil.fillSqlParams(sql, null, null, sqlParamsMap);
		}

		try {
			SqlInjectionUtil2.checkSql(sql);
			//根据id获取数据库地址
			OnlDragDataSource dbSource = onlDragDatasourceDao.get(dbId);
			if (dbSource == null) {
				throw new OnlDragException("数据源不存在");
			}

			final String callSql = DataSetUtil.normalizeSql(sql);
			if (ValueUtil.isNotEmpty(callSql)) {//执行存储过程
				return onlDragDynamicDbUtil.callProcedure(dbId, callSql, sqlParamsMap, dbSource);
			}
			if (DataSetUtil.isDbTypeSupported(dbSource.getDbType())) {
				//解析查询字段
				if ("redis".equalsIgnoreCase(dbSource.getDbType())) {
					return jmNoSqlService.findList(sql, dbId);
				}
				return jmNoSqlService.findListByCalcite(dbId, sql, new HashMap<>());
			}

			String previewSql = sql;
			boolean isSqlServer = DbMetaSql.isSqlServer(dbSource.getDbUrl());
			if (isSqlServer) {
				previewSql = MiniDaoUtil.removeOrderBy(sql);
			}
			String pageSql;
			// Example: with pageSize 20, an unpaged SELECT becomes the dialect's page-1, 20-row
			// form built from the data source URL.
			if (DbMetaSql.isPaged(previewSql) || DbMetaSql.isNotPageable(previewSql)) {
				pageSql = previewSql;
			} else {
				pageSql = MiniDaoUtil.createPageSql(dbSource.getDbUrl(), previewSql, 1, pageSize);
			}
			List<Map<String, Object>> dataList = onlDragDynamicDbUtil.queryForList(dbId, pageSql, sqlParamsMap);
			removeInternalRowFields(dataList);
			return dataList;
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			if (e instanceof SQLSyntaxErrorException) {
				throw new OnlDragException(DataSetUtil.cleanErrorMessage(e.getMessage()));
			}
			if (e instanceof UncategorizedSQLException || e.getMessage().contains("bad SQL grammar")) {
				throw new OnlDragException(DataSetUtil.getErrorMessage(e));
			}
			throw new OnlDragException(e.getMessage());
		}
	}

	/**
	 * Derives field metadata from an HTTP API. Parameters are appended to the URL, system
	 * parameters and the configured base path are applied, and the URL is normalized. A token
	 * found in the URL's query string then replaces the caller's token. Only the first record of
	 * an array result, or the whole object of an object result, becomes the single row that
	 * describes the fields.
	 */
	@Override
	public List<Map<String, Object>> queryFieldByApi(String api, String method, Object paramArray, String token) throws Exception {
		if (ValueUtil.isNotEmpty(paramArray)) {
			api = DataSetUtil.buildApiUrl(JSON.parseArray(String.valueOf(paramArray)), api);
		}
		Map systemParam = dragTokenClient.getUserInfo(token);
		if (ValueUtil.isNotEmpty(api)) {
			String apiBasePath = ValueUtil.getString(jmBaseConfig.getApiBasePath(), "");
			api = DataSetUtil.handleApiUrl(api, systemParam, apiBasePath);
			//替换api 中换行符问题
			api = DataSetUtil.normalizeUrl(api);
		}
		// The scan starts at the first occurrence of "token" and splits on "&" and "=". For
		// example, "...?token='abc'&x=1" yields abc after the quote characters are stripped. An
		// empty value leaves the caller's token in place.
		if (api.contains("token")) {
			String tokenUrl = api.substring(api.indexOf("token"), api.length());
			String[] split = tokenUrl.split("&");
			for (String str : split) {
				String[] subArr = str.split("=");
				if (subArr.length > 1 && subArr[0].equals("token")) {
					subArr[1] = subArr[1].replace("'", "").replace("'", "");
					subArr[1] = subArr[1].replaceAll("\"", "");
					if (ValueUtil.isNotEmpty(subArr[1])) {
						token = subArr[1];
					}
				}
			}
		}

		//resultJson 返回结果 字段
		Object result = fetchApiResult(api, method, token);
		log.debug("拖拽queryFieldByApi:: 请求接口获取数据 result:{}", result);
		List<Map<String, Object>> list = new ArrayList<>();
		if (ObjectUtil.isNotEmpty(result)) {
			// The result is serialized with null values kept and re-parsed with ordered fields, so
			// keys whose value is null still count as fields and their order is preserved.
			String dataJson = JSON.toJSONString(result, SerializerFeature.WriteMapNullValue);

			Map<String, Object> map = new LinkedHashMap<>();//保持有序

			if (result instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) JSON.parse(dataJson, Feature.OrderedField);
				if (jsonArray != null && !jsonArray.isEmpty()) {
					//取第一条记录作为字段
					JSONObject first = jsonArray.getJSONObject(0);
					for (Map.Entry<String, Object> entry : first.entrySet()) {
						map.put(entry.getKey(), entry.getValue());
					}
					list.add(map);
				}
			} else if (result instanceof JSONObject) {
				if (ValueUtil.isNotEmpty(result)) {
					JSONObject jsonObj = (JSONObject) result;
					for (Map.Entry<String, Object> entry : jsonObj.entrySet()) {
						map.put(entry.getKey(), entry.getValue());
					}
					list.add(map);
				}
			}
		}
		// The single-row list is passed through normalizeRecords before being returned.
		return DataSetUtil.normalizeRecords(list);
	}

	/**
	 * Prepares the URL and token exactly as queryFieldByApi does, but returns every row. Each
	 * array element that is a JSON object becomes a row, elements that come back null are skipped,
	 * and a single object result becomes a one-row list.
	 */
	@Override
	public List<Map<String, Object>> previewApiData(String api, String method, Object paramArray, String token) throws Exception {
		if (ValueUtil.isNotEmpty(paramArray)) {
			api = DataSetUtil.buildApiUrl(JSON.parseArray(String.valueOf(paramArray)), api);
		}
		Map systemParam = dragTokenClient.getUserInfo(token);
		if (ValueUtil.isNotEmpty(api)) {
			String apiBasePath = ValueUtil.getString(jmBaseConfig.getApiBasePath(), "");
			api = DataSetUtil.handleApiUrl(api, systemParam, apiBasePath);
			api = DataSetUtil.normalizeUrl(api);
		}
		if (api.contains("token")) {
			String tokenUrl = api.substring(api.indexOf("token"));
			String[] split = tokenUrl.split("&");
			for (String str : split) {
				String[] subArr = str.split("=");
				if (subArr.length > 1 && subArr[0].equals("token")) {
					subArr[1] = subArr[1].replace("'", "").replace("'", "").replaceAll("\"", "");
					if (ValueUtil.isNotEmpty(subArr[1])) {
						token = subArr[1];
					}
				}
			}
		}

		Object result = fetchApiResult(api, method, token);
		List<Map<String, Object>> dataList = new ArrayList<>();
		if (ObjectUtil.isNotEmpty(result)) {
			if (result instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) result;
				for (int i = 0; i < jsonArray.size(); i++) {
					JSONObject row = jsonArray.getJSONObject(i);
					if (row != null) {
						Map<String, Object> map = new LinkedHashMap<>();
						for (Map.Entry<String, Object> entry : row.entrySet()) {
							map.put(entry.getKey(), entry.getValue());
						}
						dataList.add(map);
					}
				}
			} else if (result instanceof JSONObject) {
				JSONObject jsonObj = (JSONObject) result;
				Map<String, Object> map = new LinkedHashMap<>();
				for (Map.Entry<String, Object> entry : jsonObj.entrySet()) {
					map.put(entry.getKey(), entry.getValue());
				}
				dataList.add(map);
			}
		}
		return dataList;
	}

	/**
	 * Main runtime path for SQL datasets. The raw querySql is injection-checked, the data source
	 * must exist and its URL must validate, and then parameters are merged and rendered into
	 * executable SQL. If paging parameters are present the SQL is counted and paged, and the rows
	 * come from getChartData with "total" and "dictOptions" added.
	 */
	@Override
	public Map<String, Object> getSqlData(OnlDragDatasetHeadPage dataset, Object params, String token) {
		Map<String, Object> map = null;

		try {
			// The catch rethrows as a new OnlDragException carrying the same message.
			SqlInjectionUtil2.checkSql(dataset.getQuerySql());
		} catch (OnlDragException e) {
			throw new OnlDragException(e.getMessage());
		}
		OnlDragDataSource dataSource = onlDragDatasourceDao.get(dataset.getDbSource());
		if (dataSource == null) {
			throw new OnlDragException("数据源不存在");
		}
		Result result = ValueUtil.validateDbUrl(dataSource.getDbUrl());
		if (!result.isSuccess()) {
			throw new OnlDragException(result.getMessage());
		}

		Map paramMap = buildParamMap(dataset, dataset.getQuerySql(), params);

		// buildBaseSql renders templates and checks the rendered SQL again, so parameter values
		// substituted at runtime are checked as well.
		String dbSql = buildBaseSql(dataset, paramMap, token);

		// SQLServer 子查询：将 ORDER BY 移到外层
		if (DbMetaSql.isSqlServer(dataSource.getDbUrl())) {
			String fixedSql = DbMetaSql.moveOrderByOutside(dbSql);
			if (!fixedSql.equals(dbSql)) {
				log.info("[SQLServer兼容] 子查询 ORDER BY 已移到外层，转换后SQL:\n{}", fixedSql);
				dbSql = fixedSql;
			}
		}

		log.debug("最终执行的DBSQL:{}", dbSql);
		try {
			String callSql;
			callSql = DataSetUtil.normalizeSql(dbSql);
			Integer total = null;
			// 存在paramMap并包含分页参数
			if (!CollectionUtils.isEmpty(paramMap) && paramMap.containsKey("pageNo") && ValueUtil.isEmpty(callSql)) {
				// 确保 pageNo 和 pageSize 有默认值，避免空指针异常
				Integer pageNo = ValueUtil.getInteger(paramMap.get("pageNo"), 1);
				Integer pageSize = ValueUtil.getInteger(paramMap.get("pageSize"), 10);
				String countSql = DbMetaSql.buildCountSql(dbSql);
				// SQLServer 特殊处理：移除 countSql 中的 ORDER BY（除非有 CONVERT 类型转换）
				if (DbMetaSql.isSqlServer(dataSource.getDbUrl()) && !countSql.toUpperCase().contains("CONVERT")) {
					countSql = MiniDaoUtil.removeOrderBy(countSql);
				}
				//获取总条数
				Map<String, Object> queryCount;
				// Counting uses the same executor choice as getChartData; Redis takes the first
				// row of its list, and an empty list leaves the count map null.
				if (DataSetUtil.isDbTypeSupported(dataSource.getDbType())) {

					if ("redis".equalsIgnoreCase(dataSource.getDbType())) {
						List<Map<String, Object>> countList = jmNoSqlService.findList(countSql, dataSource.getId());
						queryCount = CollectionUtils.isEmpty(countList) ? null : countList.get(0);
					} else {
						queryCount = (Map<String, Object>) jmNoSqlService.findOneByCalcite(dataSource.getId(), countSql, null);
					}
				} else {
					queryCount = (Map<String, Object>) onlDragDynamicDbUtil.queryOne(dataSource.getId(), countSql, null);
				}
				// The count row must expose a "total" column; otherwise total stays null. It is
				// also null whenever no paging was requested.
				if (!CollectionUtils.isEmpty(queryCount) && queryCount.containsKey("total")) {
					total = ValueUtil.getInteger(queryCount.get("total"), 0);
				}

				// SQL 已分页时不再分页
				if (!DbMetaSql.isPaged(dbSql)) {
					dbSql = MiniDaoUtil.createPageSql(dataSource.getDbUrl(), dbSql, pageNo, pageSize);
				}
			}

			//拖动添加分页
			map = getChartData(dataSource.getId(), dbSql, dataSource.getDbType(), paramMap);
			//设置总条数
			map.put("total", total);
			//添加字典值
			fillDictOptions(dataset, map);
			return map;
		} catch (Exception e) {
			// 数据源连接错误不重复输出日志
			if (e.getMessage() != null && !e.getMessage().contains("数据源已连接错误")) {
				log.error(e.getMessage(), e);
			}
			throw new OnlDragException("SQL执行失败！=> " + e.getMessage());
		}
	}

	/**
	 * 构建基础查询 SQL，并进行语法校验。
	 *
	 * @param dataset     数据集配置（包含原始 querySql、字段定义等）
	 * @param paramMap    查询参数映射（已合并系统参数和前端参数）
	 * @param token       当前用户的身份令牌
	 * @return 可执行的基础 SQL
	 */
	private String buildBaseSql(OnlDragDatasetHeadPage dataset, Map<String, Object> paramMap, String token) {
		String baseSql = buildDatasetSql(dataset, paramMap, token);
		SqlInjectionUtil2.checkSql(baseSql);
		return baseSql;
	}


	/**
	 * 组合字段过滤条件（进一步封装基础 SQL）。
	 *
	 * @param sql                  基础查询 SQL
	 * @param fieldConditionString 字段过滤条件
	 * @return 带字段过滤的完整 SQL
	 */
	private String wrapWithFieldCondition(String sql, String fieldConditionString) {
		if (StringUtils.isNotBlank(fieldConditionString)) {
			sql = "select * from (" + sql + ") jimu_onl_drag_temp  where " + fieldConditionString;
			return sql;
		}
		return sql;
	}

	/**
	 * 根据参数映射生成字段过滤条件。
	 *
	 * @param dataset  数据集配置（用于获取字段定义）
	 * @param paramMap 查询参数映射
	 * @return 字段过滤条件字符串（为空或 null 时无过滤）
	 */
	private String buildFieldCondition(OnlDragDatasetHeadPage dataset, Map<String, Object> paramMap) {
		String fieldConditionString = null;
		if (!CollectionUtils.isEmpty(paramMap)) {
			StringBuffer conditionSql = new StringBuffer();
			fieldConditionString = DbMetaSql.buildConditionSql(paramMap, dataset.getDatasetParamList(), conditionSql);
		}
		return fieldConditionString;
	}


	/**
	 * Fetches rows for an API dataset whose URL is stored in querySql. The URL is prepared in this
	 * order: {{var}} placeholders from params, system parameters and base path, normalization,
	 * then parameter merging against the prepared URL, appended query parameters, template
	 * rendering and quote removal. The response is then mapped to a JSONArray under "data".
	 */
	@Override
	public Map<String, Object> getApiData(OnlDragDatasetHeadPage dataset, Object params, String token) {
		Map<String, Object> map = new HashMap<>(5);
		try {
			String apiUrl = dataset.getQuerySql();
			Map systemParam = dragTokenClient.getUserInfo(token);
			if (ValueUtil.isNotEmpty(apiUrl)) {
				String apiBasePath = ValueUtil.getString(jmBaseConfig.getApiBasePath(), "");
				// 先处理 {{varName}} 格式的参数，防止 handleApiUrl 将其错误处理
				apiUrl = ValueUtil.replaceUrlVariables(apiUrl, params);
				apiUrl = DataSetUtil.handleApiUrl(apiUrl, systemParam, apiBasePath);
				apiUrl = DataSetUtil.normalizeUrl(apiUrl);
			}
			Map paramMap = buildParamMap(dataset, apiUrl, params);

			//数据集绑定的api url参数校验以及拼接处理
			apiUrl = DataSetUtil.appendQueryParams(apiUrl, paramMap);
			//处理模板表达式
			apiUrl = TemplateProcessor.process(apiUrl, paramMap);
			apiUrl = apiUrl.replace("'", "");
			// Only http and https URLs are allowed; an empty URL passes this check.
			if (ValueUtil.isNotEmpty(apiUrl) && !apiUrl.startsWith("http://") && !apiUrl.startsWith("https://")) {
				throw new OnlDragException("API数据集地址仅支持http/https协议");
			}
			String content = "";
			String apiMethod = dataset.getApiMethod();
			// Only an empty method or exactly "get" sends a GET with the token; any other value,
			// including other casings, posts the parameter map as a form.
			if (ValueUtil.isEmpty(apiMethod) || "get".equals(apiMethod)) {
				content = DataSetUtil.getWithToken(apiUrl, token);
			} else {
				content = DataSetUtil.postForm(apiUrl, token,paramMap);
			}
			if (ValueUtil.isNotEmpty(content)) {
				JSONArray result = null;
				// Accepted response shapes: an object whose "result" holds an object with
				// "records", an object whose "result" is an array, an object whose "data" is an
				// array, any other object (wrapped as a one-element array), or a top-level array.
				// Any other text leaves "data" null.
				if (AiUtil.isJsonObject(content)) {
					JSONObject jsonObj = (JSONObject) JSON.parse(content);
					if (jsonObj.containsKey("result")) {//成功
						String str = jsonObj.getString("result");
						if (AiUtil.isJsonObject(str)) {
							JSONObject jsonObj2 = (JSONObject) jsonObj.getJSONObject("result");
							if (jsonObj2.containsKey("records")) {
								result = (JSONArray) jsonObj2.getJSONArray("records");
							}
						} else if (AiUtil.isJsonArray(str)) {
							result = (JSONArray) JSON.parse(str, Feature.OrderedField);
						}
					} else if (jsonObj.containsKey("data")) {//当失败时 data 是一个string json信息， 成功时为 array
						String str = jsonObj.getString("data");
						if (AiUtil.isJsonArray(str)) {
							result = (JSONArray) JSON.parse(str, Feature.OrderedField);
						}
					} else {
						result = new JSONArray();
						result.add(jsonObj);
					}
				} else if (AiUtil.isJsonArray(content)) {
					result = JSONArray.parseArray(content);
				}

				map.put("data", result);
			}
			//添加字典值
			fillDictOptions(dataset, map);
			return map;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OnlDragException("json解析失败 ");
		}

	}

	/**
	 * Returns map boundary data for a region code. The code is normalized, then the boundary is
	 * looked up in Redis, then in the database, and only then requested over HTTP. A successful
	 * fetch is cached in Redis and stored as a JimuDragMap row with the region code as name, the
	 * caller's name as label and delFlag "0".
	 */
	@Override
	public Map<String, Object> getMapDataByCode(String code, String name) {
		Map<String, Object> result = new HashMap<>(5);
		String suffix = "";
		int length = 6;
		String districtCode = "00";
		List<String> specialAreas = Arrays.asList("1101", "1201", "3101", "5001");
		// The four listed codes have their last digit replaced with 0; for example, "1101" becomes
		// "1100" before padding.
		if (specialAreas.contains(code)) {
			code = code.substring(0, code.length() - 1) + "0";
		}
		// Codes shorter than six characters are right-padded with zeros, so "1100" becomes
		// "110000".
		if (code.length() < length) {
			code = StringUtils.rightPad(code, 6, "0");
		}
		// A padded code ending in "00" appends the "_full" suffix to the request; for example,
		// "110000" requests "110000_full".
		if (code.lastIndexOf(districtCode) != -1 && code.endsWith(districtCode)) {
			suffix = "_full";
		}
		// The cache key is the fixed request template followed by the normalized code, without the
		// suffix, and the same key is used when the result is stored.
		Object mapData = redisUtil.get("https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}" + code);
		if (ObjectUtil.isEmpty(mapData)) {
			mapData = onlDragDatasetHeadDao.getMapDataByCode(code);
		}
		/** 先查询缓存和数据库里面的内容，没有查询出来就请求外部接口 */
		if (ObjectUtil.isEmpty(mapData)) {
			try {
				ResponseEntity<String> response = RestTemplateHelper.get(
						StrFormatter.format("https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}", code, suffix), String.class);
				mapData = response.getBody();

				if (ObjectUtil.isNotEmpty(mapData)) {
					redisUtil.set("https://geo.datav.aliyun.com/areas_v3/bound/geojson?code={}{}" + code, mapData);
					JimuDragMap jimuDragMap = new JimuDragMap();
					jimuDragMap.setLabel(name);
					jimuDragMap.setName(code);
					jimuDragMap.setData(mapData.toString());
					jimuDragMap.setDelFlag("0");
					jimuDragMapDao.insert(jimuDragMap);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		result.put("mapData", mapData);
		return result;
	}


	/**
	 * For a JSON dataset, querySql itself holds the data, which must be a JSON array; text that
	 * parses to anything else fails the cast and is reported as a JSON parse error.
	 */
	@Override
	public Map<String, Object> getJsonData(OnlDragDatasetHeadPage dataset) {
		Map<String, Object> map = new HashMap<>(5);
		try {
			JSONArray jsonArray = (JSONArray) JSON.parse(dataset.getQuerySql(), Feature.OrderedField);
			map.put("data", jsonArray);
			//添加字典值
			fillDictOptions(dataset, map);
			return map;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OnlDragException("json解析失败 ");
		}
	}

	/**
	 * Routes component aggregate queries: "design" forms go to the design-form SQL service only
	 * when the data factory is "sql" (otherwise the result is null), and every other form type
	 * goes to the generic SQL service.
	 */
	@Override
	public Map<String, Object> getTotalData(String tableName, String compName, JSONObject condition, JSONObject config,OnlDragLoginUserVo onlDragLoginUserVo, Boolean isView) throws Exception {

		Map<String, Object> result = null;
		String formType = config.getString("formType");
		if ("design".equalsIgnoreCase(formType)) {
			if ("sql".equalsIgnoreCase(activeDataFactory)) {//sql
				result = onlDragDesignSqlService.queryDesignFormData(tableName, compName, condition, config,onlDragLoginUserVo);
			}
		} else {
			result = onlDragSqlService.querySqlData(tableName, compName, condition, config, isView);
		}
		return result;
	}

	/**
	 * Uses the same routing as getTotalData for pivot-table data. When the condition has a
	 * non-empty "sorts" object and a result exists, "rawData" is re-sorted with the component
	 * config and written back into the result.
	 */
	@Override
	public Map<String, Object> getTableTotalData(String tableName, String compName, JSONObject condition, JSONObject config,OnlDragLoginUserVo onlDragLoginUserVo, Boolean isView) {
		Map<String, Object> result = null;
		String formType = config.getString("formType");
		if ("design".equalsIgnoreCase(formType)) {
			if ("sql".equalsIgnoreCase(activeDataFactory)) {//sql
				result = onlDragDesignSqlService.getDesignTableData(tableName, condition, config,onlDragLoginUserVo);
			}
		} else {
			result = onlDragSqlService.getTableTotalData(tableName, condition, config, isView);
		}
		JSONObject sorts = condition.getJSONObject("sorts");
		if(ValueUtil.isNotEmpty(sorts) && result != null){
			List<Map<String,Object>> rawData = (List<Map<String, Object>>) result.get("rawData");
			rawData = AiUtil.sortRawData(rawData, config, sorts);
			result.put("rawData",rawData);
		}
		return result;
	}

	/**
	 * Counts with both the group and update flags off.
	 */
	@Override
	public Integer count(OnlDragDatasetHead onlDragDatasetHead) {

		return onlDragDatasetHeadDao.count(onlDragDatasetHead, false, false);
	}

	/**
	 * Discovers fields for a file-backed dataset. The data source is resolved by report id
	 * (dbCode), parameters are filled as in parseSql, and the SQL runs only through Calcite. If
	 * the NoSQL service is absent or no row returns, the result map stays empty.
	 */
	@Override
	public Map<String, Object> parseFileSql(OnlDragDatasetVo datasetVo) {
		//返回结果集 字段和参数
		Map<String, Object> result = new HashMap<>(5);
		List<Map<String, Object>> dataList = null;
		String sql = datasetVo.getSql();
		String reportID = datasetVo.getDbCode();
		OnlDragDataSource dataSource = onlDragDatasourceDao.getByReportId(reportID);
		if (dataSource == null) {
			throw new OnlDragException("数据源不存在");
		}
		String paramArray = datasetVo.getParamArray();
		Map<String, String> sqlParamsMap= new HashMap<>();
		//解析sql
		if (ValueUtil.isNotEmpty(paramArray)) {
			sql = DataSetUtil.fillSqlParams(sql, null, JSONArray.parseArray(paramArray), sqlParamsMap);
		} else {
			sql = DataSetUtil.fillSqlParams(sql, null, null, sqlParamsMap);
		}
		try {
			// Without the NoSQL service no query runs and dataList stays null.
			if (ValueUtil.isNotEmpty(jmNoSqlService)) {
				//解析查询字段
				dataList = jmNoSqlService.findListByCalcite(dataSource.getId(), sql, new HashMap<>());
			}
		} catch (Exception e) {
			// 保留堆栈信息，便于调试
			log.warn(e.getMessage(), e);
			// 检查异常根源（可能是包装过的SQLException）
			if (e instanceof SQLSyntaxErrorException) {
				throw new OnlDragException(DataSetUtil.cleanErrorMessage(e.getMessage()));
			}
			if (e instanceof UncategorizedSQLException || e.getMessage().contains("bad SQL grammar")) {
				throw new OnlDragException(DataSetUtil.getErrorMessage(e));
			}
			throw new OnlDragException(e.getMessage());
		}
		if (dataList != null && !dataList.isEmpty()) {
			List<Map<String, Object>> fieldList = new ArrayList<>();
			Map<String, Object> map = dataList.get(0);
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				String key = entry.getKey();
				Map<String, Object> param = new LinkedHashMap<>();
				param.put("fieldName", key);
				param.put("fieldTxt", key);
				param.put("fieldType", "String");

				fieldList.add(param);
			}
			result.put("fieldList", fieldList);

			//解析sql参数
			List<Map<String, Object>> paramList = DataSetUtil.parseSqlTokens(sql);
			result.put("paramList", paramList);
		}
		return result;
	}

	/**
	 * Runtime path for file datasets: the data source is resolved by report id, the SQL is
	 * rendered and checked, and for "singleFile" (case-sensitive here) placeholders are replaced
	 * using dataMapping. Counting, paging and the 1000-row cap then run through Calcite.
	 */
	@Override
	public Map<String, Object> getFileData(OnlDragDatasetHeadPage dataset, Object params, JSONArray dataMapping, String token) {
		Map<String, Object> map = null;
		OnlDragDataSource dataSource = onlDragDatasourceDao.getByReportId(dataset.getDbSource());
		if (dataSource == null) {
			throw new OnlDragException("数据源不存在");
		}
		Map paramMap = buildParamMap(dataset, dataset.getQuerySql(), params);
		//1.构建基础查询SQL
		String dbSql = buildBaseSql(dataset, paramMap, token);
		//2.替换占位SQL中 占位内容
		String dataType = dataset.getDataType();
		if ("singleFile".equals(dataType)) {
			dbSql = DbMetaSql.applyDataMapping(dbSql, dataset, dataMapping);
		}
		Integer total = null;
		// 存在paramMap并包含分页参数
		if (!CollectionUtils.isEmpty(paramMap) && paramMap.containsKey("pageNo")) {
			Integer pageNo = ValueUtil.getInteger(paramMap.get("pageNo"), 1);
			Integer pageSize = ValueUtil.getInteger(paramMap.get("pageSize"), 10);
			String countSql = DbMetaSql.buildCountSql(dbSql);
			Map<String, Object> queryCount = (Map<String, Object>) jmNoSqlService.findOneByCalcite(dataSource.getId(), countSql, new HashMap<>());

			if (!CollectionUtils.isEmpty(queryCount) && queryCount.containsKey("total")) {
				total = ValueUtil.getInteger(queryCount.get("total"), 0);
			}

			// SQL 已分页时不再分页
			if (!DbMetaSql.isPaged(dbSql)) {
				// Paging syntax follows the dialect derived from the file data source's URL.
				dbSql = MiniDaoUtil.createPageSql(dataSource.getDbUrl(), dbSql, pageNo, pageSize);
			}
		}
		//拖动dbSql 解析增加分页后的sql
		log.debug("getFileData执行的SQL:{}", dbSql);
		map = new HashMap<>();
		try {
			// Without the NoSQL service the map gets neither "data" nor "total", but dictionary
			// options are still added.
			if (ValueUtil.isNotEmpty(jmNoSqlService)) {
				List<Map<String, Object>> pageList = jmNoSqlService.findListByCalcite(dataSource.getId(), dbSql, new HashMap<>());
				int maxSize = 1000;
				if (pageList != null && pageList.size() > maxSize) {
					pageList.clear();
					throw new OnlDragException("线上环境，SQL结果集不允许超出" + maxSize + "条限制！");
				}
				log.debug("拖拽查询 pageList size =>\r\n" + pageList.size());
				map.put("data", pageList);
				map.put("total", total);
			}
			//添加字典值
			fillDictOptions(dataset, map);
			return map;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new OnlDragException("SQL执行失败！=> " + e.getMessage());
		}
	}

	@Override
	public List<OnlDragDatasetHead> getByDbId(String dbId) {
		return onlDragDatasetHeadDao.getByDbId(dbId);
	}

	@Override
	public OnlDragDatasetHead getDbSetByCodeAndDb(String code, String dbSource) {
		// Looks the dataset up by the code given as a file name within the named data source.
		return onlDragDatasetHeadDao.getDbSetByFileName(code, dbSource);
	}
	/**
	 * Each code must pass both the SQL check and the keyword check before any lookup. Report
	 * dictionaries are converted and used only when the user-defined lookup returns nothing, so
	 * user definitions win. Any exception, including a failed check, is logged and yields null.
	 */
	@Override
	public Map<String, List<DragDictModel>> getManyDictItems(List<String> dictCodes) {
		Map<String, List<DragDictModel>> manyDictItems = null;
		try {
			if (ValueUtil.isNotEmpty(dictCodes)) {
				for (String dictCode : dictCodes) {
					SqlInjectionUtil2.checkSql(dictCode);
					//sql关键字校验
					SqlInjectionUtil2.checkKeywords(dictCode);
				}
				//用户自定义的字典和积木自定义的 以用户自定义优先
				Map<String, List<JmDictModel>> dictItems = reportDictService.getManyDictItems(dictCodes);

				manyDictItems = onlDragExternalService.getManyDictItems(dictCodes, null);
				if (ValueUtil.isEmpty(manyDictItems) && ValueUtil.isNotEmpty(dictItems)) {
					manyDictItems = new HashMap<>();
					for (Map.Entry<String, List<JmDictModel>> entry : dictItems.entrySet()) {
						String key = entry.getKey();
						List<JmDictModel> jmList = entry.getValue();
						//转dragList
						List<DragDictModel> dragList = jmList.stream().map(this::toDragDictModel).collect(Collectors.toList());
						manyDictItems.put(key, dragList);
					}
				} else {
					log.warn("积木字典和用户字典存在冲突，以用户自定义的字典优先dictCodes：{}", dictCodes);
				}
			}

		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
		return manyDictItems;
	}

	/**
	 * Loads the component by compId, and only a component whose config is a JSON object is
	 * queried. That config is merged with the request through parseCompConfig; "JPivotTable"
	 * components use the table path and all others the aggregate path, both with isView true. A
	 * missing component or a non-JSON config returns null.
	 */
	@Override
	public Map<String, Object> getTotalDataByCompId(JSONObject paramJson, OnlDragLoginUserVo onlDragLoginUserVo) throws Exception {
		//结果集
		Map<String, Object> list = null;
		String compName = paramJson.getString("compName");
		String compId = paramJson.getString("compId");
		JSONObject condition = (JSONObject) JSONObject.toJSON(paramJson.get("condition"));
		//查询组件信息，获取需要的config
		OnlDragPageComp onlDragPageComp = onlDragPageCompDao.get(compId);
		if (ValueUtil.isNotEmpty(onlDragPageComp)) {
			String configStr = onlDragPageComp.getConfig();
			if (ValueUtil.isNotEmpty(configStr) && AiUtil.isJsonObject(configStr)) {
				JSONObject compConfig = JSONObject.parseObject(configStr);
				final String tableName = compConfig.getString("tableName");

				//解析config的各种配置
				final JSONObject config = DbMetaSql.parseCompConfig(compConfig, paramJson);
				if ("JPivotTable".equals(compName)) {
					list = getTableTotalData(tableName, compName, condition, config,onlDragLoginUserVo, true);
				} else {
					list = getTotalData(tableName, compName, condition, config,onlDragLoginUserVo, true);
				}
			}

		}
		return list;
	}



	/**
	 * Copies a dataset: the items and parameters are read by the source id, every head property
	 * except id is copied, the name is rebuilt through AiUtil.buildCopyName and the create time is
	 * set to now. saveItemsAndParams then clears the child ids so the children are inserted as new
	 * rows under the new head.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result copyHead(OnlDragDatasetHead sourceOnlDragDatasetHead) throws Exception {
		OnlDragDatasetHead onlDragDatasetHead = new OnlDragDatasetHead();
		String dataSetId = sourceOnlDragDatasetHead.getId();
		if (!ValueUtil.isNotEmpty(sourceOnlDragDatasetHead)) {
			log.warn("Source dataset head not found for id: {}", dataSetId);
			return Result.error("复制失败！");
		}
		List<OnlDragDatasetItem> onlDragDatasetItemList = onlDragDatasetItemDao.selectByMainId(dataSetId);
		List<OnlDragDatasetParam> onlDragDatasetParamList = onlDragDatasetParamDao.selectByMainId(dataSetId);
		// 拷贝其他属性，忽略id
		BeanUtils.copyProperties(sourceOnlDragDatasetHead, onlDragDatasetHead, "id");
		String copyName = AiUtil.buildCopyName(onlDragDatasetHead.getName());
		onlDragDatasetHead.setName(copyName);
		onlDragDatasetHead.setCreateTime(new Date());
		boolean saveSuccess = false;
		// 保存数据集
		int result = onlDragDatasetHeadDao.insert(onlDragDatasetHead);
		// 保存数据集关联的字段和参数
		if (result > 0) {
			saveSuccess = saveItemsAndParams(onlDragDatasetHead.getId(), onlDragDatasetItemList, onlDragDatasetParamList);
		}

		return saveSuccess ? Result.OK("复制成功！", onlDragDatasetHead) : Result.error("复制失败！");
	}

	/**
	 * 转积木字典字典对象
	 * @param jmModel 积木字典对象
	 * @return {@link DragDictModel }
	 */
	private DragDictModel toDragDictModel(JmDictModel jmModel) {
		// 逻辑将 JmDictModel 转换为 DragDictModel
		return new DragDictModel(jmModel.getValue(), jmModel.getText());
	}

	/**
	 * 获取rawData
	 * @param tableName 表名
	 * @param config    配置
	 * @param condition 条件
	 * @return {@link Map }<{@link String }, {@link Object }>
	 */
	@Override
	public Map<String, Object> getRawTableData(String tableName, JSONObject config, JSONArray condition) {
		String formType = config.getString("formType");
		Map<String, Object> map = null;
		if (!formType.equalsIgnoreCase("design")) {
			map = onlDragSqlService.getRawTableData(tableName, config, condition);
		}
		return map;
	}


	/**
	 * 填充词典选项
	 *
	 * @param dataset 数据集页面
	 * @param map     结果集
	 */
	private Map<String, Object> fillDictOptions(OnlDragDatasetHeadPage dataset, Map<String, Object> map) {
		Map dictMaps = new HashMap(5);
		List<OnlDragDatasetItem> datasetItemList = dataset.getDatasetItemList();//数据集项列表
		/** 获取datasetItemList中dictCode 不为空的数据 */
		if (!CollectionUtils.isEmpty(datasetItemList)) {
			List<OnlDragDatasetItem> oddtList = datasetItemList.stream().filter(item -> StringUtils.isNotBlank(item.getDictCode()))
					.collect(Collectors.toList());
			for (int i = 0; i < oddtList.size(); i++) {
				OnlDragDatasetItem onlDragDatasetItem = oddtList.get(i);
				String dictTable = onlDragDatasetItem.getDictTable();
				String dictCode = onlDragDatasetItem.getDictCode();
				String dictText = onlDragDatasetItem.getDictText();
				//查询字典列表
				List<DragDictModel> dictItems = null;
				if (StringUtils.isNotBlank(dictTable) && StringUtils.isNotBlank(dictText)) {
					//查询表字典
					dictItems = onlDragExternalService.getTableDictItems(dictTable, dictText, dictCode);
				} else {
					//查询积木字典
					List<JmDictModel> dictItemsList = reportDictService.queryDictItemsByCode(dictCode);
					//用户自定义的字典和积木自定义的 以用户自定义优先
					dictItems = onlDragExternalService.getDictItems(dictCode);
					if (ValueUtil.isEmpty(dictItems) && ValueUtil.isNotEmpty(dictItemsList)) {
						dictItems = new ArrayList<>();
						for (int j = 0; j < dictItemsList.size(); j++) {
							DragDictModel dictModel = new DragDictModel();
							BeanUtils.copyProperties(dictItemsList.get(j), dictModel);
							dictItems.add(dictModel);
						}
					} else {
						log.warn("积木字典和用户字典存在冲突，以用户自定义的字典优先dictCode：{}", dictCode);
					}
				}

				/** 按字段名添加字典项 */
				if (dictMaps.get(dictCode) == null) {
					dictMaps.put(onlDragDatasetItem.getFieldName(), dictItems);
				}
			}
		}
		map.put("dictOptions", dictMaps);
		return dictMaps;
	}


	/**
	 * 获取结果api
	 * @param api    接口地址
	 * @param method 方法
	 * @param token  令牌
	 * @return {@link Object }
	 */
	public Object fetchApiResult(String api, String method, String token) throws Exception {
		Map systemParam = dragTokenClient.getUserInfo(token);
		api = DataSetUtil.handleApiUrl(api, systemParam, "");
		api = DataSetUtil.normalizeUrl(api);

		log.debug("拖拽API 查询sendHttpRequest 替换后API=> " + api);
		if (api.contains("'")) {
			api = api.replace("'", "");
		}
		String result = null;
		try {
			if ("get".equals(method.toLowerCase())) {
				result = DataSetUtil.getWithToken(api, token);
			} else {
				JSONObject paramJson = DataSetUtil.requestJson(api);
				result = DataSetUtil.postJsonWithToken(api, token, paramJson);
			}
			JSONArray jsonArray = null;
			// An empty response returns null.
			if (!ObjectUtils.isNotEmpty(result)) {
				return jsonArray;
			}

			if (AiUtil.isJsonObject(result)) {
				JSONObject jsonObj = (JSONObject) JSON.parse(result);
				// A response object with a "fail" key is turned into an error carrying its
				// "message".
				if (jsonObj.containsKey("fail")) {
					throw new OnlDragException(jsonObj.getString("message"));
				}
				if (jsonObj.containsKey("result")) {
					String str = jsonObj.getString("result");
					if (AiUtil.isJsonObject(str)) {
						JSONObject jsonObj2 = (JSONObject) jsonObj.getJSONObject("result");
						if (jsonObj2.containsKey("records")) {
							jsonArray = (JSONArray) jsonObj2.getJSONArray("records");
						}
					} else if (AiUtil.isJsonArray(str)) {
						jsonArray = (JSONArray) JSON.parse(str, Feature.OrderedField);
					}
					return jsonArray;
				}
				// A "data" value that is an array is returned; otherwise a non-empty "errmsg" is
				// thrown, and with neither the method returns null.
				if (jsonObj.containsKey("data")) {//当失败时 data 是一个string json信息， 成功时为 array
					String str = jsonObj.getString("data");
					String errmsg = jsonObj.getString("errmsg");
					if (AiUtil.isJsonArray(str)) {
						jsonArray = (JSONArray) JSON.parse(str, Feature.OrderedField);
					} else {
						if (ValueUtil.isNotEmpty(errmsg)) {
							throw new OnlDragException(errmsg);
						}

					}
					return jsonArray;
				}
				// An object without "result" or "data" is returned as-is, so callers must handle
				// both JSONObject and JSONArray.
				return jsonObj;
			} else if (AiUtil.isJsonArray(result)) {
				jsonArray = (JSONArray) JSON.parse(result, Feature.OrderedField);
			}
			return jsonArray;
		} catch (ResourceAccessException e) {
			log.warn("连接超时:" + e.getMessage());
			throw new OnlDragException("api连接超时，请重试！");
		} catch (Exception e) {
			log.warn("请求异常:" + e.getMessage());
			throw new Exception("请求异常:" + e.getMessage());
		}
	}


	/**
	 * 构建参数映射表
	 * 合并数据集中定义的参数（paramMap）并从dataset中获取值
	 * 合并前端传来的参数（params）
	 *
	 * @param dataset 数据集
	 * @param apiUrl  查询地址或SQL
	 * @param params  连接参数
	 * @return {@link Map }
	 */
	public Map buildParamMap(OnlDragDatasetHeadPage dataset, String apiUrl, Object params) {
		Map paramMap = new HashMap<>(5);
		List<OnlDragDatasetParam> list = onlDragDatasetParamDao.selectByMainId(dataset.getId());
		for (OnlDragDatasetParam dbParam : list) {
			if (apiUrl.indexOf(dbParam.getParamName()) > 0) {
				paramMap.put(dbParam.getParamName(), dbParam.getParamValue());
			}
		}
		// Serializing and re-parsing turns any params object into a plain Map; when that yields no
		// entries, only the dataset defaults remain.
		Map linkParamMap = JSONObject.parseObject(JSON.toJSONString(params), Map.class);
		if (linkParamMap != null && linkParamMap.size() > 0) {
			Stream<Map.Entry<String, Object>> concat = Stream.concat(paramMap.entrySet().stream(), linkParamMap.entrySet().stream());
			paramMap = concat.collect(HashMap<String, Object>::new, (m, e) -> {
				Object value2 = e.getValue();
				if (!m.containsKey(e.getKey()) || (value2 != null && org.apache.commons.lang.StringUtils.isNotBlank(value2.toString()))) {
					m.put(e.getKey(), value2);
				}
			}, HashMap::putAll);
		}
		return paramMap;
	}

	/**
	 * 构建数据集 SQL
	 *
	 * @param dataset 数据集
	 * @param map     参数
	 * @param token   令牌
	 * @return {@link String }
	 */
	public String buildDatasetSql(OnlDragDatasetHeadPage dataset, Map map, String token) {
		String sql = dataset.getQuerySql();
		// 格式化SQL
		sql = DataSetUtil.formatSqlText(sql);
		Map systemParam = dragTokenClient.getUserInfo(token);
		sql = DataSetUtil.replaceSystemParams(sql, systemParam);

		// 处理 map 中的变量
		Map paramMap = new HashMap(5);
		for (Object key : map.keySet()) {
			Object rawValue = map.get(key);
			String value = rawValue == null ? null : rawValue.toString();
			if (ValueUtil.isEmpty(value)) {
				value = "";
			}
			//兼容EL表达式和其他表达式
			value = DataSetUtil.evaluateExpression(value, null);
			paramMap.put(key.toString(), value);
		}
		//模板引擎解析sql
		sql = TemplateProcessor.process(sql, paramMap);
		return sql;
	}
	/**
	 * Removes the helper columns that paging wrappers add, each in three casings, because drivers
	 * return column names in differing cases. Rows are changed in place, so they must be mutable
	 * maps.
	 */
	private void removeInternalRowFields(List<Map<String, Object>> dataList) {
		if (dataList == null || dataList.isEmpty()) {
			return;
		}
		for (Map<String, Object> row : dataList) {
			row.remove("PAGEHELPER_ROW_ID");
			row.remove("pagehelper_row_id");
			row.remove("tempRowNumber");
			row.remove("temprownumber");
			row.remove("TEMPROWNUMBER");
			row.remove("tempColumn");
			row.remove("tempcolumn");
			row.remove("TEMPCOLUMN");
		}
	}

	/**
	 * Counts, for each dataset id, how many distinct pages have a component whose config names it.
	 * Blank ids are dropped and every remaining id gets an entry, 0 when unused; for example, two
	 * components on one page plus one on another page give that id a count of 2.
	 */
	@Override
	public Map<String, Integer> queryUsageCount(List<String> ids) {
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyMap();
		}
		List<String> validIds = ids.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
		if (validIds.isEmpty()) {
			return Collections.emptyMap();
		}

		// 构建 OR 条件：config LIKE ...
		StringBuilder sql = new StringBuilder(
				"SELECT page_id, config FROM onl_drag_page_comp WHERE ");
		List<Object> params = new ArrayList<>();
		for (int i = 0; i < validIds.size(); i++) {
			if (i > 0) sql.append(" OR ");
			sql.append("config LIKE ?");
			// The LIKE pattern only pre-filters rows whose config contains the quoted "dataSetId"
			// key followed somewhere later by the quoted id; the exact match is decided by parsing
			// the JSON below.
			params.add("%\"dataSetId\"%:%\"" + validIds.get(i) + "\"%");
		}

		// 使用 Set 加速查找
		Set<String> idSet = new HashSet<>(validIds);
		Map<String, Set<String>> datasetToPages = new HashMap<>();

		jdbcTemplate.query(sql.toString(), params.toArray(), rs -> {
			String pageId = rs.getString("page_id");
			String configStr = rs.getString("config");
			if (StringUtils.isBlank(configStr)) return;
			try {
				JSONObject configObj = JSON.parseObject(configStr);
				String dataSetId = configObj.getString("dataSetId");
				if (StringUtils.isNotBlank(dataSetId) && idSet.contains(dataSetId)) {
					// Page ids are collected in a set, so several components on the same page
					// count as one page.
					datasetToPages.computeIfAbsent(dataSetId, k -> new HashSet<>()).add(pageId);
				}
			} catch (Exception ignored) {}
		});

		Map<String, Integer> result = new HashMap<>(validIds.size());
		for (String id : validIds) {
			result.put(id, datasetToPages.getOrDefault(id, Collections.emptySet()).size());
		}
		return result;
	}


}

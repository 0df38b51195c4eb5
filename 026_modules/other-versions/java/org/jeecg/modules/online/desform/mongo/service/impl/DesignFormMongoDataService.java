/*
 * Stores and queries the records of designer forms in MongoDB, one collection per form code, as
 * the Mongo-backed form-data service. Forms of type TYPE_TWO (sub-forms) keep their rows in the
 * parent form's collection. Read paths turn super-query parameters, list-view settings and
 * per-user criteria into an aggregation pipeline or a Query, then page the result, add dictionary
 * translations, linked-field values and column totals. Write paths check the form, sync to the
 * Online form through the base class and persist through IDataMongoCurdService. After persisting,
 * they keep two-way link-record back-references in step, call configured custom URLs, send notices
 * and fire process signals. The injected services are the only shared state, and
 * updateTwoWayRelation is synchronized on the bean instance.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.mongodb.client.result.UpdateResult;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtil;
import org.apache.shiro.SecurityUtils;
import org.bson.Document;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.constant.enums.MessageTypeEnum;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.api.ILowAppBaseApi;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.RestUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.DesformSortType;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.datafactory.condition.MongoDbCondition;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.datafactory.inter.service.base.AbstractDesformDataService;
import org.jeecg.modules.online.desform.query.dict.DictConstants;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.BaseColumn;
import org.jeecg.modules.online.desform.mongo.model.DateStats;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.SummaryModel;
import org.jeecg.modules.online.desform.mongo.service.IDataMongoCurdService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.mongo.util.DesformDataIdGenerator;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.translate.DesformTranslator;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesignFormUtil;
import org.jeecg.modules.online.desform.util.LicenceGuard;
import org.jeecg.modules.online.desform.vo.ADefValLinkageVo;
import org.jeecg.modules.online.desform.vo.BatchUpdateModel;
import org.jeecg.modules.online.desform.vo.DesformOperationEnum;
import org.jeecg.modules.online.desform.vo.DesformPageVo;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.DesformQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.Fields;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.aggregation.ProjectionOperation;
import org.springframework.data.mongodb.core.aggregation.SortOperation;
import org.springframework.data.mongodb.core.aggregation.UnwindOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * The bean is registered only when MongoDbCondition matches, under the name
 * designFormDataMongoServiceImpl, so callers pick this implementation by that name.
 */
@Conditional(MongoDbCondition.class)
@Service("designFormDataMongoServiceImpl")
public class DesignFormMongoDataService extends AbstractDesformDataService implements IDesignFormDataService {
	private static final Logger logger = LoggerFactory.getLogger(DesignFormMongoDataService.class);
	/**
	 * Read only while building notice links, to get the PC domain that prefixes form and list
	 * links.
	 */
	@Autowired
	JeecgBaseConfig jeecgBaseConfig;

	/**
	 * Used directly for finds, counts, aggregations, updateMulti and collection drops.
	 * Single-record save, update, delete and field removal go through dataMongoCurdService
	 * instead.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;
	
	/**
	 * Persists and deletes single records and batches, and unsets fields, always addressed by a
	 * collection code plus a data id.
	 */
	@Autowired
	IDataMongoCurdService dataMongoCurdService;

	/**
	 * Supplies the list-view configuration (columns, order, totals) and the per-user permission
	 * criteria used by every paged query and by export.
	 */
	@Autowired
	IDesignFormListViewService designFormListViewService;

	/**
	 * 使用懒加载
	 */
	@Lazy
	@Autowired
	IDesformViewDao desformViewDao;

	/**
	 * Lazy proxy used for low-app menu lookups in notices and for read-auth checks in batchUpdate;
	 * batchUpdate also tolerates the bean being absent or the remote call failing.
	 */
	@Autowired
	@Lazy
	ILowAppBaseApi lowAppBaseApi;

	@Autowired
	public DesignFormMongoDataService(RedisUtil redisUtil,
			@Lazy ISysBaseAPI sysBaseApi,
			@Lazy DesformTranslator desformTranslator,
			@Lazy IDesignFormService designFormService,
			@Lazy ISignalProcessStartApi signalProcessStartApi,
			@Lazy IOnlineBaseExtApi onlineBaseExtApi) {
		super(redisUtil, sysBaseApi, desformTranslator, designFormService, signalProcessStartApi, onlineBaseExtApi);
	}

	/** 更新操作 */
	private final String UPDATE_OPERATION = "UPDATE";
	/** 删除操作 */
	private final String DELETE_OPERATION = "DELETE";
	/** 逻辑删除操作 */
	private final String LOGIC_DELETE_OPERATION = "LOGIC_DELETE";

	static {
		// Runs once when the class is loaded, before any instance exists.
		LicenceGuard.clearLicence();
	}

	/**
	 * Pages the rows of one collection with a plain Query. Unless the caller passes del_flag, only
	 * rows with del_flag equal to INDEX_ZERO are returned, so logically deleted rows stay out of
	 * the normal list.
	 */
	@Override
	public Result<IPage<DesignFormData>> pageList(String desformCode, Page<DesignFormData> page, DesformSuperQuery desformSuperQuery) {
		Result<IPage<DesignFormData>> result = new Result<>();
		Query query = DesformQueryUtils.fillMongoQuery(desformSuperQuery);
		// A del_flag value in the parameter map replaces the default filter; for example
		// del_flag=1 selects recycle-bin rows. A non-numeric value makes Integer.parseInt throw
		// NumberFormatException.
		String dataStatus = DesformQueryUtils.getParamValue("del_flag", desformSuperQuery.getParameterMap());
		if(oConvertUtils.isEmpty(dataStatus)){
			query.addCriteria(new Criteria("del_flag").is(DesformConstants.INDEX_ZERO));
		}else{
			query.addCriteria(new Criteria("del_flag").is(Integer.parseInt(dataStatus)));
		}
		result.setMessage("查询成功");
		// pageByQuery counts first and then applies skip, limit and the page's sort orders to the
		// same Query.
		Page<DesignFormData> pageInfo = this.pageByQuery(page, desformCode, query);
		DesignForm designForm = designFormService.getByCode(desformCode);
		// Dictionary text is added to the records held in pageInfo before the page is put into the
		// result.
		desformTranslator.translateRecords(designForm, pageInfo.getRecords());
		result.setResult(pageInfo);
		return result;
	}

	/**
	 * Runs the full queryDataResult path with isList true: no skip or limit, no translation, no
	 * totals, only the sorted records.
	 */
	@Override
	public Result<List<DesignFormData>> queryList(String desformCode, Page<DesignFormData> page,
			DesformSuperQuery superQuery, String username) throws UnsupportedEncodingException {
		Result<List<DesignFormData>> result = new Result<>();

		Result<?> dataResult = queryDataResult(desformCode, page, superQuery, username, true);
		// The untyped Result is copied property by property into the typed one, so code, message,
		// success flag and payload carry over unchanged.
		BeanUtils.copyProperties(dataResult, result);
		return result;
	}
	
	/**
	 * Runs queryDataResult with isList false, which returns a DesformPageVo with translations,
	 * link-field values and totals.
	 */
	@Override
	public Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page,
			DesformSuperQuery superQuery, String username) throws UnsupportedEncodingException {
		Result<Page<DesignFormData>> result = new Result<>();

		Result<?> dataResult = this.queryDataResult(desformCode, page, superQuery, username, false);
		BeanUtils.copyProperties(dataResult, result);
		return result;
	}

	/**
	 * Group-query variant; the extended parameter supplies the list view, the user name and
	 * whether link fields are resolved.
	 */
	@Override
	public Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page, DesformSuperQueryGroup desformSuperQueryGroup,
		DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
		Result<Page<DesignFormData>> result = new Result<>();
		Result<?> dataResult = this.queryDataResultByGroup(desformCode, page, desformSuperQueryGroup, desformExtentdParam);
		BeanUtils.copyProperties(dataResult, result);
		return result;
	}

	/**
	 * Stores the operation type and field on the caller's DesformExtentdParam object, so the same
	 * object later routes queryDataResultByGroup into aggregateOperation instead of paging.
	 */
	@Override
	public Result<?> queryOperation(String desformCode, DesformOperationEnum desformOperationEnum, String field, DesformSuperQueryGroup desformSuperQueryGroup, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
		Result<?> result = new Result<>();
		desformExtentdParam.setOperationType(desformOperationEnum);
		desformExtentdParam.setOperationField(field);
		// No page is passed because the aggregate branch neither skips nor limits.
		Result<?> dataResult = this.queryDataResultByGroup(desformCode, null, desformSuperQueryGroup, desformExtentdParam);
		BeanUtils.copyProperties(dataResult, result);
		return result;
	}

	/**
	 * Unlike pageList, no del_flag filter is added, so logically deleted rows are returned too
	 * unless the super query filters them.
	 */
	@Override
	public List<DesignFormData> list(String desformCode, DesformSuperQuery desformSuperQuery) {
		Query query = DesformQueryUtils.fillMongoQuery(desformSuperQuery);
		return findByQuery(desformCode, query);
	}

	/**
	 * 查询条件查询数据
	 * 
	 * @param desformCode
	 * @param query
	 * @return
	 */
	private List<DesignFormData> findByQuery(String desformCode, Query query) {
		// A null query becomes an empty Query, which matches every document in the collection.
		if (query == null) {
			query = new Query();
		}
		logger.debug("mongodb 查询条件，desformCode：{}，query：{}", desformCode, query);
		List<Document> jsonList = mongoTemplate.find(query, Document.class, desformCode);
		// Each raw Document is wrapped together with the collection code it came from.
		List<DesignFormData> list = jsonList.stream().map(json -> new DesignFormData(desformCode, json))
				.collect(Collectors.toList());
		return list;
	}

	/**
	 * 聚合语句查询
	 * 
	 * @param desformCode
	 * @param operations
	 * @return
	 */
	private List<DesignFormData> aggregateToData(String desformCode, List<AggregationOperation> operations) {
		// A null pipeline becomes an empty list, and an aggregation with no stages returns every
		// document in the collection.
		if (operations == null) {
			operations = new ArrayList<>();
		}
		Aggregation aggregation = Aggregation.newAggregation(operations);
		// The rendered pipeline is logged at info level on every call.
		logger.info("mongodb aggregation: {}", JSON.toJSONString(aggregation.toDocument(desformCode, Aggregation.DEFAULT_CONTEXT)));
		List<Document> jsonList = mongoTemplate.aggregate(aggregation, desformCode, Document.class).getMappedResults();
		List<DesignFormData> list = jsonList.stream().map(json -> new DesignFormData(desformCode, json))
				.collect(Collectors.toList());
		return list;
	}

	/**
	 * 查询表单数据（列表或分页）
	 * @param desformCode
	 * @param page
	 * @param desformSuperQuery
	 * @param username
	 * @param isList
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private Result<?> queryDataResult(String desformCode, Page<DesignFormData> page, DesformSuperQuery desformSuperQuery, String username, boolean isList)
			throws UnsupportedEncodingException {
		// Each numbered timing log measures the step since the previous timestamp, and the last
		// one measures the whole call.
		long start = System.currentTimeMillis();
		Result<?> result = new Result<>();
		DesignForm designForm = this.getDesignForm(desformCode);
		long startLogFormInfo = System.currentTimeMillis();
		logger.info(" 1 查询设计表单， 代码执行耗时：" + (startLogFormInfo - start) + "毫秒");
		// A missing form yields a failed result with the internal 404 code instead of an
		// exception.
		if (designForm == null) {
			result.setCode(CommonConstant.SC_INTERNAL_NOT_FOUND_404);
			result.setMessage("表单不存在");
			result.setSuccess(false);
			return result;
		}
		// 获取tableName
		String tableName = designForm.getDesformCode();
		// Forms of type TYPE_TWO read from the collection named by their parent code, so tableName
		// and desformCode differ for them.
		if (DesformConstants.TYPE_TWO.equals(designForm.getDesformType())) {
			tableName = designForm.getParentCode();
		}
		// 是否指定了列表视图
		boolean isSingleField = oConvertUtils.isNotEmpty(desformSuperQuery.getListViewId());
		// 获取列表展示配置
		ListViewModel model = designFormListViewService.queryListViewInfo(designForm, desformSuperQuery.getListViewId(), username);
		long startLogListViewInfo = System.currentTimeMillis();
		logger.info(" 2 查询右侧的排序配置， 代码执行耗时：" + (startLogListViewInfo - startLogFormInfo) + "毫秒");
		// The form's field list is placed on the view model so later query-building helpers can
		// resolve fields against the form design.
		model.setFieldList(DesformQueryUtils.getFieldList(designForm));
		// When the view defines no ordering, rows are ordered by create_time descending, newest
		// first.
		List<OrderItem> orderList = model.getOrderList();
		if (CollectionUtils.isEmpty(orderList)) {
			orderList = new ArrayList<>();
			orderList.add(OrderItem.desc("create_time"));
		}
		// The orders are written into the page so the sort stages built later from page.orders()
		// follow the view's ordering.
		DesformQueryUtils.fillPageOrders(page, orderList);
		result.setMessage("查询成功");
		// Stages are appended in a fixed order: super-query stages, the permission match, the
		// optional projection, sort, and (for pages) skip and limit. Sort must follow the
		// projection, which is why getDisplayFieldSet keeps the order columns.
		List<AggregationOperation> pipeline = new ArrayList<>();
		// 查询条件
		DesformQueryUtils.fillAggregationOperations(pipeline, desformSuperQuery, model);
		// 根据用户授权数据条件过滤
		List<Criteria> criterias = designFormListViewService.getQueryCriterias(username, designForm, desformSuperQuery, model);
		// This Query carries only the permission criteria and is later used by pageByAggregation
		// for the total count; the super-query stages added by fillAggregationOperations are not
		// part of it.
		Query query = new Query();
		if (!CollectionUtils.isEmpty(criterias)) {
			Criteria criteria = new Criteria();
			// All permission criteria are joined with AND into one $match stage.
			criteria.andOperator(criterias);
			MatchOperation match = Aggregation.match(criteria);
			pipeline.add(match);
			// 生成Query语句
			query = new Query(criteria);

			logger.debug("MongoDB 查询条件: {}", JSON.toJSONString(match.toDocument(Aggregation.DEFAULT_CONTEXT)));
		}
		// A projection is added only when a list view id was given; without it every field of each
		// document is returned.
		if (isSingleField) {
			Set<String> fieldSet = getDisplayFieldSet(designForm, model); // 单表查询字段
			if (oConvertUtils.isNotEmpty(desformSuperQuery.getParentField())) {
				// The __HAS_CHILD field is kept when a parent field is queried, so the caller can
				// tell whether a row has children.
				fieldSet.add("__HAS_CHILD"); // 元数据判断是否有子表
			}
			ProjectionOperation project = Aggregation.project(fieldSet.toArray(new String[0]));
			pipeline.add(project);
			logger.debug("MongoDB 查询字段: {}", JSON.toJSONString(project.toDocument(Aggregation.DEFAULT_CONTEXT)));
		}
		// The list branch appends only the sort stages and runs the pipeline without paging, so it
		// returns every matching row.
		if (isList) {
			List<AggregationOperation> sortList = DesformQueryUtils.toSortOperations(page.orders());
			if (!CollectionUtils.isEmpty(sortList)) {
				pipeline.addAll(sortList);
			}
			List<DesignFormData> records = this.aggregateToData(tableName, pipeline);
			result.setResult(records);
			long startLogListData = System.currentTimeMillis();
			logger.info(" 3 查询mogodb数据， 代码执行耗时：" + (startLogListData - startLogListViewInfo) + "毫秒");
		} else {
			// pageByAggregation appends sort, skip and limit to this pipeline and counts the total
			// with the permission-only Query.
			DesformPageVo<DesignFormData> pageList = new DesformPageVo<>(
					this.pageByAggregation(page, tableName, pipeline, query));
			long startLogListData = System.currentTimeMillis();
			logger.info(" 3 查询mogodb数据， 代码执行耗时：" + (startLogListData - startLogListViewInfo) + "毫秒");
			List<DesignFormData> records = pageList.getRecords();
			// The translator returns a JSON object of translation data that the page object
			// carries next to the records.
			JSONObject translData = desformTranslator.translateRecords(designForm, records);
			long startDictTranslate = System.currentTimeMillis();
			logger.info(" 4 翻译列表数据， 代码执行耗时：" + (startDictTranslate - startLogListData) + "毫秒");
			pageList.setTranslData(translData);
			pageList.setHasSuperQuery(desformSuperQuery.hasQuery());
			// Linked-field values are fetched only when the super query asks for them.
			if (desformSuperQuery.isQueryLinkField()) {
				this.queryLinkFieldData(designForm, pageList.getRecords(), true);
			}
			long startOtherTranslate = System.currentTimeMillis();
			logger.info(" 5 翻译他表字段， 代码执行耗时：" + (startOtherTranslate - startDictTranslate) + "毫秒");
			// Each total with a non-empty type is computed over every row matching the permission
			// criteria, not only the current page.
			List<SummaryModel> summaryList = model.getSummaryList();
			if (!CollectionUtils.isEmpty(summaryList)) {
				logger.info(" >>> 表单视图计算合计，summaryList={}", summaryList.toString());
				for (SummaryModel summaryModel : summaryList) {
					String type = summaryModel.getType();
					if (oConvertUtils.isNotEmpty(type)) {
						String field = summaryModel.getField();
						// The statistic is calculated by desformViewDao on tableName, so sub-forms
						// are totalled in their parent's collection.
						summaryModel.setVal(desformViewDao.statisticalValueByCriteria(tableName, field, type, criterias));
					}
				}
			}
			pageList.setSummaryList(summaryList);
			long startSummaryValue = System.currentTimeMillis();
			logger.info(" 6 计算合计， 代码执行耗时：" + (startSummaryValue - startOtherTranslate) + "毫秒");
			result.setResult(pageList);
		}
		long end = System.currentTimeMillis();
		logger.info(" 7 从开始到查询表单结束， 总计代码执行耗时：" + (end - start) + "毫秒");
		return result;
	}

	/**
	 * 按查询条件组查询数据（分页或聚合）
	 *
	 * @param desformCode
	 * @param page
	 * @param desformSuperQuery
	 * @param desformExtentdParam
	 * @return
	 */
	private Result<?> queryDataResultByGroup(String desformCode, Page<DesignFormData> page, DesformSuperQueryGroup desformSuperQuery, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
		// Same flow as queryDataResult, but it builds a Query instead of a pipeline and can also
		// return a single aggregate value when the extended parameter carries an operation type.
		long start = System.currentTimeMillis();
		Result<?> result = new Result<>();
		DesignForm designForm = this.getDesignForm(desformCode);
		long startLogFormInfo = System.currentTimeMillis();
		logger.info(" 1 查询设计表单， 代码执行耗时：" + (startLogFormInfo - start) + "毫秒");
		if (designForm == null) {
			result.setCode(CommonConstant.SC_INTERNAL_NOT_FOUND_404);
			result.setMessage("表单不存在");
			result.setSuccess(false);
			return result;
		}
		// 获取tableName
		String tableName = designForm.getDesformCode();
		// Forms of type TYPE_TWO read from their parent form's collection.
		if (DesformConstants.TYPE_TWO.equals(designForm.getDesformType())) {
			tableName = designForm.getParentCode();
		}
		// 是否指定了列表视图
		boolean isSingleField = oConvertUtils.isNotEmpty(desformExtentdParam.getListViewId());
		// 获取列表展示配置
		ListViewModel model = designFormListViewService.queryListViewInfo(designForm, desformExtentdParam.getListViewId(), desformExtentdParam.getUsername());
		long startLogListViewInfo = System.currentTimeMillis();
		logger.info(" 2 查询右侧的排序配置， 代码执行耗时：" + (startLogListViewInfo - startLogFormInfo) + "毫秒");
		// The form's field list is placed on the view model before the criteria are built from it.
		model.setFieldList(DesformQueryUtils.getFieldList(designForm));
		List<OrderItem> orderList = model.getOrderList();
		// Without a configured ordering, rows are ordered by create_time descending.
		if (orderList == null || orderList.size() == 0) {
			orderList = new ArrayList<>();
			orderList.add(OrderItem.desc("create_time"));
		}
		DesformQueryUtils.fillPageOrders(page, orderList);
		result.setMessage("查询成功");
		Query query = new Query();
		// 根据用户授权数据条件过滤
		Criteria criteria = designFormListViewService.getQueryCriteriasGroup(desformExtentdParam.getUsername(), designForm, desformSuperQuery, model, desformExtentdParam);
		// getQueryCriteriasGroup may return null, in which case the Query stays empty and matches
		// every document.
		if (criteria != null) {
			query = new Query(criteria);
			logger.debug("MongoDB 查询条件: {}", query);
		}
		// With a list view selected, the Query is limited to the display fields plus the fixed
		// system fields.
		if (isSingleField) {
			Set<String> fieldSet = getDisplayFieldSet(designForm, model); // 单表查询字段
			if (oConvertUtils.isNotEmpty(desformExtentdParam.getParentField())) {
				fieldSet.add("__HAS_CHILD"); // 元数据判断是否有子表
			}
			query.fields().include(fieldSet.toArray(new String[0]));
			logger.debug("MongoDB 查询字段: {}", JSON.toJSONString(query.getFieldsObject()));
		}
		if (Boolean.valueOf(false)) {
			DesformQueryUtils.addSortToQuery(page.orders(), query);
			List<DesignFormData> records = this.findByQuery(tableName, query);
			result.setResult(records);
			long startLogListData = System.currentTimeMillis();
			logger.info(" 3 查询mogodb数据， 代码执行耗时：" + (startLogListData - startLogListViewInfo) + "毫秒");
		} else {
			// 聚合查询
			if (desformExtentdParam.getOperationType() != null) {
				// The aggregate runs against the collection named desformCode with the same
				// criteria used for paging.
				Object object = this.aggregateOperation(desformCode, desformExtentdParam.getOperationType(), desformExtentdParam.getOperationField(), criteria);
				result.setResult(object);
				long startLogListData = System.currentTimeMillis();
				logger.info(" 3 查询mogodb数据， 代码执行耗时：" + (startLogListData - startLogListViewInfo) + "毫秒");
			} else {
				// pageByQuery counts the total with the full criteria before it applies skip,
				// limit and sort.
				DesformPageVo<DesignFormData> pageList = new DesformPageVo<>(
						this.pageByQuery(page, tableName, query));
				long startLogListData = System.currentTimeMillis();
				logger.info(" 3 查询mogodb数据， 代码执行耗时：" + (startLogListData - startLogListViewInfo) + "毫秒");
				List<DesignFormData> records = pageList.getRecords();
				JSONObject translData = desformTranslator.translateRecords(designForm, records);
				long startDictTranslate = System.currentTimeMillis();
				logger.info(" 4 翻译mogodb数据， 代码执行耗时：" + (startDictTranslate - startLogListData) + "毫秒");
				pageList.setTranslData(translData);
				// hasQuery tells the client whether any super-query condition was supplied.
				pageList.setHasSuperQuery(desformSuperQuery.hasQuery());
				if (desformExtentdParam.getQueryLinkField()) {
					this.queryLinkFieldData(designForm, pageList.getRecords(), true);
					long startOtherTranslate = System.currentTimeMillis();
					logger.info(" 5 翻译他表字段， 代码执行耗时：" + (startOtherTranslate - startDictTranslate) + "毫秒");
				}
				// Totals are computed over all rows matching the criteria, not only the current
				// page.
				List<SummaryModel> summaryList = model.getSummaryList();
				if (summaryList != null && summaryList.size() > 0) {
					for (SummaryModel summaryModel : summaryList) {
						String type = summaryModel.getType();
						if (oConvertUtils.isNotEmpty(type)) {
							String field = summaryModel.getField();
							summaryModel.setVal(desformViewDao.statisticalValueByCriteria(tableName, field, type,
									criteria));
						}
					}
				}
				pageList.setSummaryList(summaryList);
				result.setResult(pageList);
				long startSummaryValue = System.currentTimeMillis();
				logger.info(" 6 计算合计值， 代码执行耗时：" + (startSummaryValue - startDictTranslate) + "毫秒");
			}
		}
		return result;
	}

	/**
	 * 获取展示字段
	 * @param designForm
	 * @param model
	 * @return
	 */
	private Set<String> getDisplayFieldSet(DesignForm designForm, ListViewModel model) {
		// The returned set holds model names to project; it is built from view columns, form
		// widgets and a fixed list of system fields.
		Set<String> displayFieldSet = new HashSet<>(); // 单表查询字段
		Set<String> hideFieldSet = new HashSet<>(); // 隐藏字段
		// Columns with show explicitly false are collected as hidden; a null show value does not
		// hide a column.
		List<BaseColumn> fixedColumns = model.getShowColumnList();
		if (!CollectionUtils.isEmpty(fixedColumns)) {
			for (BaseColumn col : fixedColumns) {
				if (col.getShow() != null && !col.getShow()) {
					hideFieldSet.add(col.getField());
				}
			}
		}
		List<BaseColumn> systemColumnList = model.getSystemColumnList(); // 系统字段集合
		List<BaseColumn> diyColumnList = model.getColumnList(); // 自定义字段集合
		// With a custom column list, only columns whose show is true and which are not hidden are
		// kept. Otherwise up to 50 storable widgets from the design are used.
		if (model.isShowColumnIsDiy() && !CollectionUtils.isEmpty(diyColumnList)) {
			// 使用自定义字段
			for (BaseColumn col : diyColumnList) {
				if (hideFieldSet.contains(col.getField())) {
					continue;
				}
				if (col.getShow() != null && col.getShow()) {
					displayFieldSet.add(col.getField());
				}
			}
			if (!displayFieldSet.isEmpty()) {
				// Custom columns name widgets by key, while stored fields are named by model, so
				// each matching key is swapped for its model; for example a selected key k1 whose
				// widget has model name projects the field name.
				DesignFormUtil.processDesignJson(designForm, (type, jsonObj, parentJson) -> {
					String key = jsonObj.getString("key");
					if (displayFieldSet.contains(key)) {
						String model1 = jsonObj.getString("model");
						// 替换key为model
						displayFieldSet.remove(key);
						displayFieldSet.add(model1);
					}
				});
			}
		} else {
			// 排除不存储字段
			final Set<WidgetTypes> specialTypes = new HashSet<>(Arrays.asList(WidgetTypes.BUTTON, WidgetTypes.BUTTONS, 
					WidgetTypes.GRID, WidgetTypes.CARD, WidgetTypes.TABS,
					WidgetTypes.TEXT, WidgetTypes.DIVIDER,
					WidgetTypes.BARCODE, WidgetTypes.TEXTAREA, WidgetTypes.MARKDOWN, WidgetTypes.EDITOR));
			// Counts the models added; once 50 models are collected, later widgets in the design
			// are ignored.
			AtomicInteger countDown = new AtomicInteger(0);
			DesignFormUtil.processDesignJson(designForm, (type, jsonObj, parentJson) -> {
				if (countDown.get() >= 50) {
					return;
				}
				// Widgets flagged delFlag in the design are skipped, as are link-record widgets
				// whose source form is marked deleted.
				if (jsonObj.getBooleanValue("delFlag")) {
					return;
				}
				if (isLinkRecordSourceDeleted(type, jsonObj)) {
					return;
				}
				// Layout, button, text-display and large-text widget types are excluded from the
				// projection.
				if (specialTypes.contains(type)) {
					return;
				}
				// Widgets nested directly inside a sub-table design are skipped because their
				// values live inside the sub-table array, not as top-level fields.
				String parentType = parentJson == null ? "" : parentJson.getString("type");
				if (WidgetTypes.SUB_TABLE_DESIGN.getType().equals(parentType)) {
					return;
				}
				String key = jsonObj.getString("key");
				String model1 = jsonObj.getString("model");
				// A widget is hidden when either its key or its model appears in the hidden set.
				if (hideFieldSet.contains(key) || hideFieldSet.contains(model1)) {
					return;
				}
				// 关联表单(非保存模式，不存储)
				if (WidgetTypes.LINK_FIELD == type) {
					// A link-field widget is projected only when its options set saveType to save.
					JSONObject options = jsonObj.getJSONObject("options");
					String saveType = options.getString("saveType");
					if (!"save".equals(saveType)) {
						return;
					}
				}
				// Widgets without a model have no stored field and are not counted toward the 50.
				if (oConvertUtils.isEmpty(model1)) {
					return;
				}
				displayFieldSet.add(model1);
				countDown.incrementAndGet();
			});
			// Visible system columns are added only in the default branch; the custom-column
			// branch relies on its own column list.
			if (!CollectionUtils.isEmpty(systemColumnList)) {
				for (BaseColumn col : systemColumnList) {
					if (col.getShow() != null && col.getShow()) {
						displayFieldSet.add(col.getField());
					}
				}
			}
		}

		if (oConvertUtils.isNotEmpty(model.getTitleField())) {
			displayFieldSet.add(model.getTitleField());
		}
		// Order columns are added so the sort stages placed after the projection still find the
		// fields they sort on.
		if (!CollectionUtils.isEmpty(model.getOrderList())) {
			for (OrderItem item : model.getOrderList()) {
				displayFieldSet.add(item.getColumn());
			}
		}
		// The id, creator, creation time, updater and update time are always projected, whatever
		// the view says.
		displayFieldSet.add("_id");
		displayFieldSet.add("create_by");
		displayFieldSet.add("create_time");
		displayFieldSet.add("update_by");
		displayFieldSet.add("update_time");
		return displayFieldSet;
	}

	/**
	 * 关联记录来源表是否被删除
	 * @param type
	 * @param jsonObj
	 * @return
	 */
	private boolean isLinkRecordSourceDeleted(WidgetTypes type, JSONObject jsonObj) {
		// Only link-record widgets are checked; their options carry sourceIsDelete when the linked
		// form has been removed.
		if (WidgetTypes.LINK_RECORD == type) {
			JSONObject options = jsonObj.getJSONObject("options");
			boolean linkSourceIsDelete = options.getBooleanValue("sourceIsDelete");
			if (linkSourceIsDelete) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 保存数据
	 *
	 * @param designFormData
	 * @return
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<?> addOne(DesignFormData designFormData, boolean isExternal) {
		// Missing data, code or form returns an error result rather than throwing, so nothing
		// inside the transaction has run yet.
		if(designFormData == null) {
			return Result.error("designFormData 不能为空！");
		}
		String desformCode = designFormData.getDesformCode();
		if(StringUtil.isEmpty(desformCode)) {
			return Result.error("必须传递 desformCode 参数");
		}
		DesignForm designForm = this.getDesignForm(desformCode);
		if(designForm == null) {
			return Result.error("表单设计器（" +  desformCode + "）不存在");
		}
		// Form id, code and name are taken from the stored form record, replacing whatever the
		// caller sent.
		designFormData.setDesformId(designForm.getId());
		designFormData.setDesformCode(designForm.getDesformCode());
		//表单名称作用关联记录
		designFormData.setDesformName(designForm.getDesformName());
		JSONObject fullJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray widgetArray = fullJson.getJSONArray("list");
		// Temporary link-record data is saved first; a failure throws so the surrounding
		// transaction rolls back before anything else is written.
		boolean saved = super.saveLinkRecordTempData(designFormData);
		if (!saved) {
			throw new JeecgBootException("保存关联记录的临时数据失败");
		}
		// 生成单号
		Map<WidgetTypes, List<JSONObject>> groupWidgetList = DesignFormUtil.groupByTypes(widgetArray);
		// Auto-number values are generated before the Online sync so the synced copy already
		// carries them.
		super.handleAutoNumber(desformCode, groupWidgetList.get(WidgetTypes.AUTO_NUMBER), designFormData);
		//遍历关联记录字段
		super.handleLinkRecords(desformCode, groupWidgetList, designFormData);
		// 遍历子表
		super.handleSubTables(desformCode, groupWidgetList.get(WidgetTypes.SUB_TABLE_DESIGN), designFormData);
		// 生成自动编号
		super.handleWidgetsByTypes(designFormData, DesformConstants.AUTO_NUMBER_TYPES);
		// POST is used both for the Online form sync and for the custom URL call further down.
		HttpMethod httpMethod = HttpMethod.POST;
		// 同步保存到Online表单
		try {
			// Any sync failure is logged and rethrown as a business tip exception carrying the
			// original message.
			super.syncToOnlineForm(designFormData, widgetArray, httpMethod);
		} catch (Exception e) {
			logger.error("同步保存到Online表单失败", e);
			throw new JeecgBootBizTipException("同步保存到Online表单失败：" + e.getMessage());
		}
		String onlineDataId = designFormData.getId();
		// When the id after syncing equals the literal ONLINE-DATA-TEMP-ID, success is returned at
		// once and the Mongo save, custom URL, notices, link updates and process trigger are all
		// skipped.
		if ("ONLINE-DATA-TEMP-ID".equals(onlineDataId)) {
			return Result.OK("添加成功", designFormData.getId());
		}
		try {
			// Sub-type records are saved under the parent's id and code, so save writes them into
			// the parent's collection.
			if (CommonConstant.DESIGN_FORM_TYPE_SUB.equals(designForm.getDesformType())) {
				// 子表操作做记录
				designFormData.setDesformId(designForm.getParentId());
				designFormData.setDesformCode(designForm.getParentCode());
			} else {
				designFormData.setDesformId(designForm.getId());
			}
			designFormData.setDesformName(designForm.getDesformName());
			this.save(designFormData.getDesformCode(), designFormData);
			JSONObject config = fullJson.getJSONObject("config");
			// The transactional flag in the design config is passed as isMainTable: when true a
			// custom URL failure throws and rolls back, otherwise it is only reported as
			// customURLFail.
			boolean hasCustomURLFail = this.requestCustomUrl(designFormData, designForm, httpMethod, config.getBooleanValue("transactional"));
			// 发送数据通知
			this.sendDataNotice(designFormData, designForm, widgetArray, config, isExternal);
			//外部键双向关联更新
			List<JSONObject> fylChild = groupWidgetList.get(WidgetTypes.LINK_RECORD);
			// With no old data, the old and new link ids are the same, so no link is treated as
			// removed and this call only adds the new id to back-reference lists.
			this.updateTwoWayRelation(desformCode, fylChild, designFormData, null, UPDATE_OPERATION);
			super.syncLinkedData("ADD", desformCode, groupWidgetList, designFormData, null);
			super.afterAdd(desformCode, designFormData);
			// The process is triggered only when the record's own triggerProcess flag is set.
			super.triggerProcess("add", designFormData, desformCode, designFormData.isTriggerProcess());
			JSONObject result = new JSONObject();
			result.put("dataId", designFormData.getId());
			result.put("customURLFail", hasCustomURLFail);
			return Result.OK("添加成功！", result);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new JeecgBootException("操作失败：" + e.getMessage());
		}
	}
	
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<?> addOne(DesignFormData designFormData) {
		// Calls the two-argument form with isExternal false, so forms whose noticeMode is external
		// send no notice from this path; this self-call stays inside the outer transaction.
		return addOne(designFormData, false);
	}

	/**
	 * 同步到关联子集
	 *
	 * @param desformCode desformCode
	 * @param fylChild    fylChild
	 * @param newData     newData
	 * @param oldData     oldData
	 * @param operation   operation
	 */
	private synchronized void updateTwoWayRelation(String desformCode, List<JSONObject> fylChild, DesignFormData newData, DesignFormData oldData, String operation) {
		// Keeps each link-record field's twoWayModel back-list in the linked form pointing at this
		// record. For example, an edit of record A whose field changes from [r1,r2] to [r2,r3]
		// removes A from r1, leaves r2 alone and adds A to r3. The synchronized keyword serializes
		// calls on this bean instance only.
		if (fylChild == null || fylChild.isEmpty()) {
			return;
		}
		// DELETE and LOGIC_DELETE both count as deletes; they differ only in how sub-table rows
		// are removed.
		boolean removed = DELETE_OPERATION.equals(operation);
		boolean logicRemove = LOGIC_DELETE_OPERATION.equals(operation);
		boolean isDelete = removed || logicRemove;
		JSONObject newJsonData = newData.getDesformData();
		JSONObject oldJson = null;
		if (oldData != null) {
			oldJson = oldData.getDesformData();
		}
		// Without old data the old ids equal the new ids, so removedIds comes out empty.
		if (oldJson == null) {
			oldJson = newJsonData;
		}
		for (JSONObject fylItem : fylChild) {
			JSONObject options = fylItem.getJSONObject("options");
			// 断点1：关联记录设置成双向关联
			String twoWayModel = options.getString("twoWayModel");
			// Widgets without a twoWayModel option have no back-reference field and are skipped.
			if (oConvertUtils.isEmpty(twoWayModel)) {
				continue;
			}
			String model = fylItem.getString("model");
			logger.info("---自动更新双向关联数据---字段: desformCode={}，twoWayModel={}， model={}", desformCode, twoWayModel, model);
			logger.debug("---自动更新双向关联数据---字段: options={}", options);
			List<String> oldIds = toStringList(oldJson, model);
			List<String> newIds = toStringList(newJsonData, model);
			// removedIds are the ids present before but not after; for old [r1,r2] and new [r2,r3]
			// this is [r1].
			List<String> removedIds = new ArrayList<>(oldIds);
			removedIds.removeAll(newIds);
			String relTableCode = options.getString("sourceCode");
			// 断点1：关联记录在子表中
			boolean isSubTable = fylItem.getBooleanValue("isSubTable");
			// On delete, rows of a sub-table link are deleted in the source collection (logically
			// or physically, matching the operation) instead of having their back-lists edited.
			if (isSubTable && isDelete) {
				if (logicRemove) {
					this.removeBatchLogicallyByIds(relTableCode, newIds);
				} else {
					this.removeBatchByIds(relTableCode, newIds);
				}
				continue;
			}
			// On edit, sub-table rows dropped from the field are logically deleted in the source
			// collection.
			if (isSubTable && !removedIds.isEmpty()) {
				this.removeBatchLogicallyByIds(relTableCode, removedIds);
			}
			List<DesignFormData> relItemList = new ArrayList<>();
			List<String> mainIds = new ArrayList<>();
			mainIds.addAll(oldIds);
			mainIds.addAll(newIds);
			// Old and new ids are fetched together; duplicates in the combined list do not
			// duplicate records, and getByIds returns null when both lists are empty.
			List<DesignFormData> existRelData = this.getByIds(relTableCode, mainIds);
			if (existRelData == null) {
				continue;
			}
			for (DesignFormData relData : existRelData) {
				JSONArray twoWayModelIds;
				// A back-reference value that is not a list is replaced by a new empty array, so a
				// scalar stored there is discarded.
				Object twoWayModelObj = relData.getDesformData().get(twoWayModel);
				if (twoWayModelObj instanceof List) {
					twoWayModelIds = relData.getDesformData().getJSONArray(twoWayModel);
				}else{
					twoWayModelIds = new JSONArray();
				}
				// On edits the old ids are cached in Redis for 1800 seconds under a key built from
				// the source code and twoWayModel; the same key is written once per linked record.
				if (!removed && !logicRemove) { // 编辑
					String cacheKey = "sys:cache:desform:relFieldOldVal::" + relTableCode + ":" + twoWayModel;
					redisUtil.set(cacheKey, oldIds, 1800L);
					logger.info("---自动更新双向关联数据----Cache Relation PrimaryTable，key={}，oldDataIds={}", cacheKey, twoWayModelIds);
				}
				// A record that already lists this id is changed only on delete or when it was
				// removed from the field; a record lacking the id gains it only on non-delete
				// operations.
				if (twoWayModelIds.contains(newData.getId())) {
					if (isDelete) {
						twoWayModelIds.remove(newData.getId());
					} else {
						if (removedIds.contains(relData.getId())) {
							twoWayModelIds.remove(newData.getId());
						} else {
							continue;
						}
					}
				} else {
					if (isDelete) {
						continue;
					}
					twoWayModelIds.add(newData.getId());
				}
				relData.getDesformData().put(twoWayModel, twoWayModelIds);
				// The base class prepares update fields on the linked record before it is queued
				// for the batch update.
				super.prepareUpdate(relData);
				relItemList.add(relData);
			}
			if (!relItemList.isEmpty()) {
				// Only linked records whose back-list actually changed are written.
				this.updateBatchById(relItemList);
			}
		}
	}

	/**
	 * Normalizes a field value to a list of strings. Values oConvertUtils treats as empty give an
	 * empty list, arrays and lists are copied, and any other value becomes a one-element list, so
	 * "r1" yields [r1].
	 */
	private List<String> toStringList(JSONObject desformData, String fieldName) {
		Object value = desformData.get(fieldName);
		if (oConvertUtils.isEmpty(value)) {
			return new ArrayList<>();
		}
		List<String> list;
		if(value instanceof JSONArray) {
			JSONArray jsonArray = desformData.getJSONArray(fieldName);
			if (jsonArray == null) {
				return new ArrayList<>();
			}
			list = jsonArray.toJavaList(String.class);
		} else if(value instanceof List) {
			list = new ArrayList<String>((List<String>)value);
		} else {
			list = new ArrayList<String>();
			list.add(value.toString());
		}
		return list;
	}

	/**
	 * 添加双向关联关系
	 *
	 * @param desformCode 表单编码
	 * @param fylChild    双向关联配置
	 * @param newData     新的数据
	 *
	 * @deprecated
	 */
	@Deprecated
	private synchronized void addTwoWayRelation(String desformCode, List<JSONObject> fylChild, DesignFormData newData) {
		if (fylChild == null || fylChild.isEmpty()) {
			return;
		}
		JSONObject newJsonData = newData.getDesformData();
		String sourceTableId;
		for (JSONObject fylItem : fylChild) {
			JSONObject options = fylItem.getJSONObject("options");
			// 断点1：关联记录设置成双向关联
			String twoWayModel = options.getString("twoWayModel");
			if (oConvertUtils.isEmpty(twoWayModel)) {
				continue;
			}
			JSONArray ids = newJsonData.getJSONArray(fylItem.getString("model"));
			if (ids == null || ids.isEmpty()) {
				continue;
			}
			sourceTableId = options.getString("sourceCode");
			List<String> idList = ids.toJavaList(String.class);
			// 断点1：关联记录在子表中
			boolean isSubTable = fylItem.getBooleanValue("isSubTable");
			if (isSubTable) {
				this.restoreData(sourceTableId, idList);
				continue;
			}
			List<DesignFormData> dataList = this.getByIds(sourceTableId, idList);
			// 添加双向关联
			List<DesignFormData> newTwoWayModelIdList = new ArrayList<>();
			for (DesignFormData existData : dataList) {
				JSONArray twoWayModelIds;
				Object twoWayModelObj = existData.getDesformData().get(twoWayModel);
				if (twoWayModelObj instanceof List) {
					twoWayModelIds = existData.getDesformData().getJSONArray(twoWayModel);
				}else{
					twoWayModelIds = new JSONArray();
				}
				if (!twoWayModelIds.contains(newData.getId())) {
					twoWayModelIds.add(newData.getId());
					JSONObject twoWayModelJson = new JSONObject();
					twoWayModelJson.put(twoWayModel, twoWayModelIds);
					DesignFormData item = new DesignFormData(sourceTableId, twoWayModelJson);
					item.setId(existData.getId());
					newTwoWayModelIdList.add(item);
				}
			}
			if (!newTwoWayModelIdList.isEmpty()) {
				this.updateBatchById(newTwoWayModelIdList);
			}
		}
	}

	/**
	 * 发送数据通知
	 * @param designFormData
	 * @param designForm
	 * @param widgetArray
	 * @param config
	 * @param isExternal
	 */
	private void sendDataNotice(DesignFormData designFormData, DesignForm designForm, JSONArray widgetArray, JSONObject config, boolean isExternal) {
		// The notice is built and sent on a background task; any exception there is only logged,
		// so a notice failure never affects the saved record.
		DesignFormUtil.runInBackground(() -> {
			try {
				// The form's tenant is set on the background thread before any lookup that might
				// depend on the tenant.
				if (oConvertUtils.isNotEmpty(designForm.getTenantId())) {
					TenantContext.setTenant(designForm.getTenantId().toString());
				}
				// Nothing is sent unless enableNotice is true in the design config.
				if (!config.getBooleanValue("enableNotice")) {
					return;
				}
				// In external notice mode, only submissions made through the external path send a
				// notice.
				if ("external".equals(config.getString("noticeMode"))) {
					if (!isExternal) {
						// 外置表单才发
						return;
					}
				}
				String lowAppId = designForm.getLowAppId();
				// Low-app links are built only when the form has a low-app id and system tenant
				// control is on.
				boolean isLowAppMode = oConvertUtils.isNotEmpty(lowAppId) && MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL;
				String noticeType = config.getString("noticeType");
				String noticeReceiver;
				// noticeReceiver may be an array of user names, joined with commas, or a single
				// comma-separated string.
				Object receiverObj = config.get("noticeReceiver");
				if (receiverObj instanceof List) {
					List<String> receiverArray = config.getJSONArray("noticeReceiver").toJavaList(String.class);
					noticeReceiver = String.join(",", receiverArray);
				} else {
					noticeReceiver = config.getString("noticeReceiver");
				}
				MessageDTO message = new MessageDTO();
				message.setToAll(false);
				message.setTitle("[" + designForm.getDesformName() + "]新增了一条数据");
				message.setToUser(noticeReceiver);
				String pcUrl = jeecgBaseConfig.getDomainUrl().getPc();
				String moreLink;
				String formLink;
				// In low-app mode the view path is /form/ plus the menu url for form-type menus
				// and /desform/ plus the menu url otherwise; the form link adds ?open= and the
				// form code to the app link. Without a menu, the form id and form type are used.
				if (isLowAppMode) {
					JSONObject designFormMenu = lowAppBaseApi.getLowAppMenuByDesformIdOrCode(lowAppId, designForm.getId(), designForm.getDesformCode());
					String menuUrl, menuType;
					String typeForm = "form";
					if (designFormMenu != null) {
						menuUrl = designFormMenu.getString("menuUrl");
						menuType = designFormMenu.getString("type");
					} else {
						menuUrl = designForm.getId();
						menuType = "form";
					}
					String view;
					if (typeForm.equals(menuType)) {
						view = "/form/" + menuUrl;
					} else {
						view = "/desform/" + menuUrl;
					}
					moreLink = pcUrl + "/myapp/" + lowAppId + view;
					formLink = moreLink + "?open=" + designForm.getDesformCode();
				} else {
					formLink = pcUrl + "/online/desform?open=" + designForm.getDesformCode();
					moreLink = pcUrl + "/online/desform/list/" + designForm.getDesformCode();
				}
				Map<String, Object> map = new HashMap<>();
				try {
					// The display name is the real name of the form's creator; if the lookup
					// returns null or fails, the creator's user name is used.
					LoginUser loginUser = sysBaseApi.getUserByName(designForm.getCreateBy());
					if (loginUser != null) {
						map.put("userName", loginUser.getRealname());
					} else {
						map.put("userName", designForm.getCreateBy());
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
					map.put("userName", designForm.getCreateBy());
				}
				map.put("formLink", formLink);
				map.put("formName", designForm.getDesformName());
				map.put("moreLink", moreLink);
				// The creation time shown is the data record's, formatted with the shared
				// date-time formatter.
				map.put("createTime", DateUtils.datetimeFormat.get().format(designFormData.getCreateTime()));
				StringBuffer markdown = new StringBuffer();
				// The record is translated first so the *_dictText values it gains are used in
				// preference to raw values below.
				desformTranslator.translateRecord(designForm, designFormData);
				JSONObject jsonObject = JSONObject.parseObject(designFormData.getDesformDataJson());
				DesignFormUtil.forEachWidget(widgetArray,
						(type, jsonObj, parentJson) -> {
							DesformWidget option = DesformWidget.parse(jsonObj);
							// User, department and role selector widgets are left out of the
							// markdown body.
							if (type == WidgetTypes.SELECT_USER
									|| type == WidgetTypes.SELECT_DEPART
									|| type == WidgetTypes.ORG_ROLE) {
								return;
							}
							// 优先显示翻译值
							String dictText = jsonObject.getString(option.getModel() + "_dictText");
							Object value;
							if (oConvertUtils.isNotEmpty(dictText)) {
								value = dictText;
							} else {
								value = jsonObject.get(option.getModel());
							}
							// Empty lists become an empty string so the final emptiness check
							// drops them.
							if (value instanceof List) {
								List list = (List) value;
								if (list.isEmpty()) {
									value = "";
								}
							}
							// Link-record values are replaced by the titleField value of each
							// linked record, joined with commas; ids [r1,r2] with titles X and Y
							// show as X,Y.
							if (type == WidgetTypes.LINK_RECORD) {
								JSONArray relIds = jsonObject.getJSONArray(option.getModel());
								if (relIds != null && !relIds.isEmpty()) {
									String relTableCode = option.getOptions().getSourceCode();
									String showField = option.getOptions().getTitleField();
									List<DesignFormData> relItems = this.getByIds(relTableCode, relIds.toJavaList(String.class));
									List<String> relValList = new ArrayList<>();
									for (DesignFormData relItem : relItems) {
										relValList.add(relItem.getDesformData().getString(showField));
									}
									value = String.join(",", relValList);
								}
							}
							// Any remaining list is joined with commas, so [a,b] is shown as a,b.
							if (value instanceof List) {
								List list = (List) value;
								if (list.isEmpty()) {
									value = "";
								} else {
									value = list.stream().map(String::valueOf).collect(Collectors.joining(","));
								}
							}
							if (oConvertUtils.isNotEmpty(value)) {
								// Each non-empty field adds a quoted markdown block with the
								// widget name in bold followed by its value.
								markdown.append("> **").append(option.getName()).append("：**\n> ").append(value).append("\n> \n");
							}
						});
				map.put("dataMarkdown", markdown.toString());
				message.setData(map);
				message.setFromUser("system");
				message.setTemplateCode("desform_notice_write");
				this.sendNotice(noticeType, message);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		});
	}

	/**
	 * 发送通知
	 *
	 * @param noticeType noticeType
	 * @param message    message
	 */
	private void sendNotice(String noticeType, MessageDTO message) {
		// One message is sent per recognised type in the comma-separated list; unknown types are
		// skipped and the same message object is reused with its type changed each time.
		String[] typeList = noticeType.split(",");
		for (String type : typeList) {
			MessageTypeEnum messageType = MessageTypeEnum.valueOfType(type);
			if (messageType != null) {
				message.setType(messageType.getType());
				sysBaseApi.sendTemplateMessage(message);
			}
		}
	}

	/**
	 * 请求扩展URL
	 *
	 * @param formData
	 * @param designForm
	 * @param httpMethod
	 * @param isMainTable
	 */
	private boolean requestCustomUrl(DesignFormData formData, DesignForm designForm, HttpMethod httpMethod, boolean isMainTable) {
		// Returns true only when the call failed and isMainTable is false; when isMainTable is
		// true any failure throws instead.
		boolean requestError = false;
		JSONObject config = JSON.parseObject(designForm.getDesformDesignJson()).getJSONObject("config");
		JSONArray customUrls = config.getJSONArray("customRequestURL");
		if (customUrls != null && customUrls.size() > 0) {
			// 提交到用户自定义url
			String requestUrl = customUrls.getJSONObject(0).getString("url");
			if (oConvertUtils.isNotEmpty(requestUrl)) {
				requestUrl = requestUrl.trim();
				logger.info("提交到用户自定义url:" + requestUrl);
				if (!Pattern.compile("^https?:/{2}").matcher(requestUrl).find()) {
					requestUrl = RestUtil.getBaseUrl() + requestUrl;
				}
				// The body is the whole form-data object serialized to JSON with an extra dataId
				// field.
				JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(formData));
				jsonObject.put("dataId", formData.getId());
				HttpHeaders headers = new HttpHeaders();
				MediaType type = MediaType.APPLICATION_JSON;
				headers.setContentType(type);
				headers.set(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON.toString());
				// The caller's X-Access-Token header is read from the current HTTP request and
				// forwarded.
				headers.set("X-Access-Token", SpringContextUtils.getHttpServletRequest().getHeader("X-Access-Token"));
				ResponseEntity<JSONObject> responseEntity = RestUtil.request(requestUrl, httpMethod, headers, null, jsonObject, JSONObject.class);
				// A 200 response still counts as a failure when the body is missing or its success
				// flag is not true; the body's message, if any, is appended to the error text.
				if (HttpStatus.OK == responseEntity.getStatusCode()) {
					JSONObject result = responseEntity.getBody();
					if (result == null || !result.getBooleanValue("success")) {
						String detailMsg = "";
						if (result != null) {
							String msg = result.getString("message");
							if (oConvertUtils.isNotEmpty(msg)) {
								detailMsg = ":" + msg;
							}
						}
						logger.error("同步保存到用户自定义URL失败：" + responseEntity.toString());
						if (isMainTable) {
							throw new JeecgBootException("保存到自定义URL失败" + detailMsg);
						} else {
							requestError = true;
						}
					}
				} else {
					logger.error("同步保存到用户自定义URL失败：" + responseEntity.toString());
					if (isMainTable) {
						throw new JeecgBootException("同步保存到用户自定义URL失败");
					} else {
						requestError = true;
					}
				}
			}
		}
		return requestError;
	}

	/**
	 * 更新数据
	 *
	 * @param designFormData
	 * @return
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<?> editOne(DesignFormData designFormData) {
		// Edits one record: validates, strips translation fields, works out which stored fields
		// must be unset, syncs to the Online form, updates Mongo, then runs custom URL, link and
		// process side effects.
		String desformCode = designFormData.getDesformCode();
		if(StringUtil.isEmpty(desformCode)) {
			return Result.error("必须传递 desformCode 参数");
		}
		DesignForm designForm = this.getDesignForm(desformCode);
		if(designForm == null) {
			return Result.error("表单设计器（" +  desformCode + "）不存在");
		}
		designFormData.setDesformId(designForm.getId());
		designFormData.setDesformCode(designForm.getDesformCode());
		//表单名称作用关联记录
		designFormData.setDesformName(designForm.getDesformName());
		// For TYPE_TWO forms every later step (lock check, old-data lookup, update, field removal)
		// uses the parent's collection code.
		if (DesformConstants.TYPE_TWO.equals(designForm.getDesformType())) {
			desformCode = designForm.getParentCode();
		}
		JSONObject desformData = designFormData.getDesformData();
		JSONObject fullJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray widgetArray = fullJson.getJSONArray("list");
		// A non-empty message from the lock check means a locked field would change, and the edit
		// is refused before anything is written.
		String lockedErrorMsg = super.checkLockedFields(desformCode, widgetArray, desformData);
		if (oConvertUtils.isNotEmpty(lockedErrorMsg)) {
			return Result.error(lockedErrorMsg);
		}
		boolean saved = super.saveLinkRecordTempData(designFormData);
		if (!saved) {
			throw new JeecgBootException("保存关联记录的临时数据失败");
		}
		JSONObject newData = designFormData.getDesformData();
		// The stored record is needed both for the unset calculation and for the two-way link
		// comparison.
		DesignFormData oldData = this.getById(desformCode, designFormData.getId());
		if (oldData == null) {
			return Result.error("未找到对应数据!");
		}
		List<String> emptyKeys = new ArrayList<>();
		// Keys are copied first so entries can be removed from newData while looping.
		List<String> dictTextFields = new ArrayList<>(newData.keySet());
		for (String key : dictTextFields) {
			// 移除冗余的字典值字段
			if (key.endsWith("_dictText") || key.endsWith("_dictColor")) {
				// *_dictText and *_dictColor keys are dropped from the incoming data and queued
				// for unsetting, so stale stored translations are removed too.
				newData.remove(key);
				emptyKeys.add(key);
			}
		}

		// 根据前端传递的保存模式判断是否为局部保存
		designFormData.setDesformDataJson(newData.toJSONString());
		// With __CFG_PART_EDIT set only the sent fields change. Otherwise a field stored in the
		// old data but null or absent in the new data is unset: old {a:1,b:2} and new {a:3} update
		// a and unset b.
		boolean isPartialEdit = newData.getBooleanValue("__CFG_PART_EDIT");
		if (!isPartialEdit) {  // 整体编辑时，判断哪些值需要删除
			Set<String> models = new HashSet<>();
			models.addAll(newData.keySet());
			models.addAll(oldData.getDesformData().keySet());
			for (String model : models) {
				if (emptyKeys.contains(model)){
					continue;
				}
				Object newValue = newData.get(model);
				Object oldValue = oldData.getDesformData().get(model);
				if (newValue == null && oldValue != null) {
					emptyKeys.add(model);
				}
			}
		}
		HttpMethod httpMethod = HttpMethod.PUT;
		// 同步更新到Online表单
		try {
			super.syncToOnlineForm(designFormData, widgetArray, httpMethod);
		} catch (Exception e) {
			logger.error("同步更新到Online表单失败", e);
			throw new JeecgBootBizTipException("同步更新到Online表单失败：" + e.getMessage());
		}
		String onlineDataId = designFormData.getId();
		// The same ONLINE-DATA-TEMP-ID check as in addOne returns early, before any Mongo write.
		if ("ONLINE-DATA-TEMP-ID".equals(onlineDataId)) {
			return Result.OK("添加成功", designFormData.getId());
		}
		JSONObject config = fullJson.getJSONObject("config");
		Map<WidgetTypes, List<JSONObject>> groupWidgetList = DesignFormUtil.groupByTypes(widgetArray);
		// 遍历子表
		super.handleSubTables(desformCode, groupWidgetList.get(WidgetTypes.SUB_TABLE_DESIGN), designFormData);
		// The entity's form id and code are cleared before the update; the target collection comes
		// from the desformCode argument.
		designFormData.setDesformId(null);
		designFormData.setDesformCode(null);
		dataMongoCurdService.update(desformCode, designFormData);
		// 删除值为空的字段
		if (emptyKeys.size() > 0) {
			// Fields are unset in a separate call after the main update.
			dataMongoCurdService.removeField(desformCode, designFormData.getId(), emptyKeys.toArray(new String[0]));
		}
		// PUT is sent to the custom URL; the transactional config flag decides between throwing
		// and reporting customURLFail.
		boolean hasCustomURLFail = this.requestCustomUrl(designFormData, designForm, httpMethod, config.getBooleanValue("transactional"));
		//外部键双向关联更新
		List<JSONObject> fylChild = groupWidgetList.get(WidgetTypes.LINK_RECORD);
		// Passing the stored old data lets updateTwoWayRelation see which links were removed by
		// this edit.
		this.updateTwoWayRelation(desformCode, fylChild, designFormData, oldData, UPDATE_OPERATION);
		super.syncLinkedData(UPDATE_OPERATION, desformCode, groupWidgetList, designFormData, oldData);
		super.afterUpdate(designForm, oldData, designFormData);
		// The process trigger receives the old data, not the edited data.
		super.triggerProcess("update", oldData, desformCode, designFormData.isTriggerProcess());
		JSONObject result = new JSONObject();
		result.put("dataId", designFormData.getId());
		result.put("customURLFail", hasCustomURLFail);
		return Result.OK("修改成功！", result);
	}

	@Override
	protected boolean removeByIds(String desformCode, Collection<String> idList) {
		// Physical deletion used by the base class; no link or Online side effects run here.
		return dataMongoCurdService.deleteBatch(desformCode, idList);
	}

	@Override
	public Result<?> deleteOne(DesignFormData designFormData) {
		// A missing code throws, while a missing form or record returns an error result.
		String desformCode = designFormData.getDesformCode();
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("必须传递 desformCode");
		}
		DesignForm designForm = this.getDesignForm(desformCode);
		if (designForm == null) {
			return Result.error("表单设计器（" +  desformCode + "）不存在");
		}
		String id = designFormData.getId();
		// TYPE_TWO forms are looked up in the parent's collection, and the reloaded record carries
		// that code for the delete.
		String dataCode = DesformConstants.TYPE_TWO.equals(designForm.getDesformType()) ? designForm.getParentCode() : desformCode;
		designFormData = this.getById(dataCode, id);
		if (designFormData == null) {
			return Result.error("未找到对应实体");
		}
		// 删除数据
		dataMongoCurdService.delete(designFormData.getDesformCode(), designFormData.getId());
		// 删除Online表单数据
		this.deleteOnlineData(designFormData);
		// The design's link-record widgets drive the back-reference cleanup after the delete; for
		// sub-table links, linked rows are physically deleted.
		JSONObject fullJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray widgetArray = fullJson.getJSONArray("list");
		Map<WidgetTypes, List<JSONObject>> groupWidgetList = DesignFormUtil.groupByTypes(widgetArray);
		//外部键双向关联更新
		List<JSONObject> addFylChild = groupWidgetList.get(WidgetTypes.LINK_RECORD);
		this.updateTwoWayRelation(desformCode, addFylChild, designFormData, null, DELETE_OPERATION);
		return Result.ok("删除成功");
	}

	@Override
	public boolean removeBatchByIds(String desformCode, List<String> idList) {
		// A missing form throws; ids with no matching document are ignored, and the method returns
		// true once the loop ends.
		DesignForm designForm = this.getDesignForm(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单设计器（" +  desformCode + "）不存在");
		}

		// 获取表单设计配置
		JSONObject fullJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray widgetArray = fullJson.getJSONArray("list");
		Map<WidgetTypes, List<JSONObject>> groupWidgetList = DesignFormUtil.groupByTypes(widgetArray);

		// 删除表单数据及其关联数据
		Query query = Query.query(Criteria.where("_id").in(idList));
		// Documents are loaded first so each delete can also clean Online data and back-references
		// with the record's contents.
		List<Document> docList = mongoTemplate.find(query, Document.class, desformCode);
		for (Document jsonData : docList) {
			DesignFormData item = new DesignFormData(desformCode, jsonData);
			dataMongoCurdService.delete(desformCode, item.getId());
			// 删除Online表单数据
			this.deleteOnlineData(item);

			//外部键双向关联更新
			List<JSONObject> addFylChild = groupWidgetList.get(WidgetTypes.LINK_RECORD);
			// DELETE physically removes rows of sub-table links and strips this id from other
			// linked records' back-lists.
			this.updateTwoWayRelation(desformCode, addFylChild, item, null, DELETE_OPERATION);
		}

		return true;
	}

	@Override
	public DesignFormData getByOnlineDataId(String desformCode, String onlineDataId) {
		// Returns the first document whose online_form_id matches, or null.
		Query query = Query.query(Criteria.where("online_form_id").is(onlineDataId));
		Document jsonData = mongoTemplate.findOne(query, Document.class, desformCode);
		if (jsonData == null) {
			return null;
		} else {
			return new DesignFormData(desformCode, jsonData);
		}
	}

	/**
	 * 删除 online 表单对应的数据，不影响主流程（仅打印异常错误）
	 * 
	 * @param item
	 */
	private void deleteOnlineData(DesignFormData item) {
		// Nothing happens unless both the Online form code and data id are non-blank; errors are
		// logged and swallowed so the Mongo delete still stands.
		String onlineFormCode = item.getOnlineFormCode();
		String onlineFormDataId = item.getOnlineFormDataId();
		if (StringUtil.isNotBlank(onlineFormCode) && StringUtil.isNotBlank(onlineFormDataId)) {
			try {
				onlineBaseExtApi.cgformDeleteDataByCode(onlineFormCode, onlineFormDataId);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * JmReport 报表工具，主从表数据展示
	 * 
	 * @param idOrCode
	 * @param id
	 * @return
	 * @throws Exception
	 */
	@Override
	public JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String id) throws Exception {
		// Returns one record of a form as flat JSON for the report tool, with dictionary values
		// filled in and only widget fields kept under safe identifier names.
		DesignForm designForm = designFormService.getByIdOrCode(idOrCode);
		if (designForm == null) {
			throw new JeecgBootException("表单[" + idOrCode.getValue() + "]不存在");
		}
		// With system tenant control on, the form must have a tenant and the logged-in user's
		// comma-separated related tenant ids must contain it; for example tenant 5 passes for ids
		// "3,5".
		if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
			Integer tenantId = designForm.getTenantId();
			if (tenantId == null) {
				throw new JeecgBootException("租户验证失败");
			}
			LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
			if (loginUser == null) {
				throw new JeecgBootException("用户未登录");
			}
			String tenantIds = loginUser.getRelTenantIds();
			if (oConvertUtils.isEmpty(tenantIds)) {
				throw new JeecgBootException("租户验证失败");
			} else {
				List<String> tenantIdList = Arrays.asList(tenantIds.split(","));
				if (!tenantIdList.contains(tenantId.toString())) {
					throw new JeecgBootException("租户验证失败");
				}
			}
		}
		String desformCode = designForm.getDesformCode();
		DesignFormData data = null;
		// Without an id, the first record returned by a page of size 1 with no sort is used.
		if (oConvertUtils.isNotEmpty(id)) {
			data = this.getById(desformCode, id);
		} else {
			// 分页获取第一条数据
			Page<DesignFormData> page = this.pageByQuery(new Page<>(1, 1), desformCode, new Query());
			List<DesignFormData> recordList = page.getRecords();
			if (recordList != null && recordList.size() > 0) {
				data = recordList.get(0);
			}
		}
		if (data == null) {
			throw new JeecgBootException("表单数据[" + id + "]不存在");
		}
		List<JSONObject> records = new ArrayList<>();
		records.add(JSON.parseObject(data.getDesformDataJson()));
		DesformWidgetList list = DesignFormUtil.parseFormWidgets(designForm);
		// A null widget list returns the stored record as it is, with no translation or filtering.
		if (list == null) {
			// 没有组件配置时返回原始字段
			return new JSONObject(records.get(0));
		}
		// Dictionary values are filled into the record list before the record is filtered.
		DictConstants.fillDictData(1, records, list.main);
		JSONObject json = new JSONObject(records.get(0));
		// 只保留有效的字段数据(不处理嵌套对象，子表字段在子表接口查询)
		this.retainWidgetFields(json, list.main);
		return json;
	}

	/**
	 * JmReport 报表工具，主从表数据展示
	 * 
	 * @param idOrCode
	 * @param id 主表数据id
	 * @param subCode 子表编码
	 * @return List<JSONObject>
	 * @throws Exception
	 */
	@Override
	public List<JSONObject> queryJmReportSubDataById(IdOrCodeParam idOrCode, String id, String subCode)
		throws Exception {
		// Reads the rows of one sub-table of a main record for the report tool. subCode is either
		// the id of a separate sub-form or the model of a sub-table widget embedded in the main
		// form.
		if (oConvertUtils.isEmpty(subCode)) {
			throw new JeecgBootBizTipException("参数subCode不能为空");
		}
		if (oConvertUtils.isEmpty(id)) {
			throw new JeecgBootBizTipException("参数id不能为空");
		}
		DesignForm designForm = designFormService.getByIdOrCode(idOrCode);
		if (designForm == null) {
			throw new JeecgBootException("表单 id=[" + idOrCode.getValue() + "]不存在!");
		}
		DesignFormData dataItem = this.getById(designForm.getDesformCode(), id);
		if (dataItem == null) {
			throw new JeecgBootException("表单数据 data id=[" + id + "]不存在!");
		}
		List<JSONObject> subRecords = new ArrayList<>();
		// A null result means subCode is not a cached form id, so it is treated as the model of an
		// embedded sub-table widget.
		DesignForm subDesignForm = designFormService.getByIdCache(subCode);
		if (subDesignForm == null) {
			JSONObject subTable = new JSONObject();
			// 断点1：可能是子表模式
			DesignFormUtil.processDesignJson(designForm, (type, jsonObj, parentJson) -> {
				String model = jsonObj.getString("model");
				if (subCode.equals(model)) {
					subTable.putAll(jsonObj);
				}
			});
			if (subTable.isEmpty()) {
				throw new JeecgBootException("子表[" + subCode + "]不存在");
			}
			String model = subTable.getString("model");
			// Embedded rows are read from the array stored in the main record under the widget's
			// model; a missing or empty array returns an empty list.
			JSONArray jsonArray = dataItem.getDesformData().getJSONArray(model);
			if (jsonArray == null || jsonArray.isEmpty()) {
				return subRecords;
			}
			DesformWidgetList list = DesignFormUtil.parseFormWidgets(designForm);
			if (list != null) { // null 表示无翻译
				List<JSONObject> recordList = new ArrayList<>(jsonArray.toJavaList(JSONObject.class));
				// Dictionary values for embedded rows use the sub-widget list registered under
				// that model.
				DictConstants.fillDictData(1, recordList, list.sub.get(model));
				subRecords.addAll(recordList.stream().map(JSONObject::new).collect(Collectors.toList()));
				for (JSONObject item : subRecords) {
					this.retainWidgetFields(item, list.sub.get(model));
				}
			} else {
				subRecords.addAll(jsonArray.toJavaList(JSONObject.class));
			}
		} else {
			// For a separate sub-form, every design widget whose options.sourceCode equals the
			// sub-form's code contributes its linked ids from the main record.
			JSONObject subTable = new JSONObject();
			List<String> subTableIds = new ArrayList<>();
			String subTableCode = subDesignForm.getDesformCode();
			DesignFormUtil.processDesignJson(designForm, (type, jsonObj, parentJson) -> {
				JSONObject options = jsonObj.getJSONObject("options");
				String sourceCode = options.getString("sourceCode");
				if (subTableCode.equals(sourceCode)) {
					// The fined marker separates a sub-form that is configured but has no linked
					// rows (empty result) from one that is not configured (exception).
					subTable.put("fined", true); // 标记查找到，但是没有关联数据
					JSONArray dataIdArray = dataItem.getDesformData().getJSONArray(jsonObj.getString("model"));
					if (dataIdArray != null && !dataIdArray.isEmpty()) {
						subTableIds.addAll(dataIdArray.toJavaList(String.class));
					}
				}
			});
			if (subTable.isEmpty()) {
				throw new JeecgBootException("子表[" + subCode + "]不存在");
			}
			if (subTableIds.isEmpty()) {
				return subRecords;
			}
			// 断点2：检索子表，需要根据mongodb的id获取
			Query query = new Query();
			// Linked rows are fetched by their Mongo ids from the sub-form's collection.
			query.addCriteria(Criteria.where("_id").in(subTableIds));
			List<DesignFormData> subTableList = this.findByQuery(subTableCode, query);
			if (subTableList == null || subTableList.isEmpty()) {
				return subRecords;
			}
			DesformWidgetList list = DesignFormUtil.parseFormWidgets(subDesignForm);
			if (list != null) { // null 表示无翻译
				List<JSONObject> recordList = new ArrayList<>();
				subTableList.forEach(e -> recordList.add(e.getDesformData()));
				// Rows of a separate sub-form are translated with that sub-form's own main widget
				// list.
				DictConstants.fillDictData(1, recordList, list.main);
				subRecords.addAll(recordList.stream().map(JSONObject::new).collect(Collectors.toList()));
				for (JSONObject item : subRecords) {
					this.retainWidgetFields(item, list.main);
				}
			} else {
				subTableList.forEach(e -> subRecords.add(e.getDesformData()));
			}
		}
		return subRecords;
	}

	/**
	 * 只保留有效的字段数据
	 * @param json
	 * @param widgetList
	 */
	private void retainWidgetFields(JSONObject json, List<DesformWidget> widgetList) {
		// 遍历键集合的副本，可在遍历中删除
		List<String> keys = new ArrayList<>(json.keySet());
		// Keys that are not a widget model are removed when a widget list is given; each kept key
		// whose toSafeIdentifier result differs is moved to that safe key.
		for (String key : keys) {
			if (widgetList != null && !containsWidgetModel(widgetList, key)) {
				// 不是设计表单组件的字段视为无效字段
				json.remove(key);
				continue;
			}
			String safeKey = DesignFormUtil.toSafeIdentifier(key); // 转化为安全别名字段
			if (!key.equals(safeKey)) {
				json.put(safeKey, json.get(key));
				json.remove(key);
			}
		}
	}

	/**
	 * contains widget model
	 * @param widgetList
	 * @param model
	 * @return
	 */
	private boolean containsWidgetModel(List<DesformWidget> widgetList, String model) {
		// Linear scan comparing each widget's model to the key.
		for (DesformWidget option : widgetList) {
			if (option.getModel().equals(model)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * getDesignForm
	 * @param desformCode
	 * @return
	 */
	private DesignForm getDesignForm(String desformCode) {
		// Looks the form up by code through designFormService.
		return designFormService.getByCode(desformCode);
	}

	@Override
	public List<DesignFormData> queryByCode(String desformCode) {
		// An empty Query returns every row, including logically deleted ones.
		Query query = new Query();
		return this.findByQuery(desformCode, query);
	}

	/**
	 * Returns the requested fields of the given records plus an id entry, and adds a stub holding
	 * only id for every requested id that no longer exists. For ids "a,b,c" with only a and b
	 * stored, the result is a's data, b's data and {id:c}.
	 */
	@Override
	public List<JSONObject> listFieldById(String desformCode, String ids, String fields,
			DesformSuperQuery desformSuperQuery) {
		DesignForm designForm = designFormService.getByCode(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单不存在", CommonConstant.SC_INTERNAL_NOT_FOUND_404);
		}
		if (desformSuperQuery == null) {
			desformSuperQuery = new DesformSuperQuery();
		}
		// The set of requested ids shrinks as records are found, leaving the missing ids;
		// duplicate ids in the string collapse to one.
		Set<String> queryIds = new HashSet<>(Arrays.asList(ids.split(",")));
		String[] queryFields = null;
		if (oConvertUtils.isNotEmpty(fields)) {
			queryFields = fields.split(",");
		}
		// An IN condition on _id is added to the caller's super query object, which is then used
		// for the search.
		desformSuperQuery.add(new SuperQueryItem("string", "_id", ids, QueryRuleEnum.IN));
		List<DesignFormData> dataList = this.list(desformCode, desformSuperQuery);
		List<DesignFormData> parsedList = new ArrayList<>();
		List<JSONObject> allList = new ArrayList<>();
		for (DesignFormData data : dataList) {
			DesignFormData newData = new DesignFormData();
			newData.setId(data.getId());
			JSONObject desformData;
			if (queryFields != null) {
				// 过滤 desformData，因为下面需要填充中文值
				desformData = new JSONObject();
				// With a field list, only those fields are copied, and absent fields become null
				// entries.
				for (String field : queryFields) {
					desformData.put(field, data.getDesformData().get(field));
				}
			} else {
				desformData = data.getDesformData();
			}
			newData.setDesformData(desformData);
			parsedList.add(newData);
			desformData.put("id", data.getId());
			allList.add(desformData);
			queryIds.remove(data.getId());
		}
		// 兼容已删除的数据，前端转化为空数据展示
		for (String id : queryIds) {
			// Missing ids produce id-only entries so the client can show them as empty rows.
			JSONObject data = new JSONObject();
			data.put("id", id);
			allList.add(data);
		}
		// 填充 *_dictText 值
		desformTranslator.translateRecords(designForm, parsedList);
		// Translation runs on the wrapper list, and the JSON objects built above are what is
		// returned.
		return allList;
	}
	
	@Override
	public Page<DesignFormData> page(Page<DesignFormData> page, String desformCode, DesformSuperQuery desformSuperQuery) {
		// No del_flag filter is added here; the super query alone decides which rows match.
		Query query = DesformQueryUtils.fillMongoQuery(desformSuperQuery);
		return pageByQuery(page, desformCode, query);
	}

	/**
	 * 物理分页查询数据
	 * 
	 * @param page
	 * @param desformCode
	 * @param query
	 * @return
	 */
	private Page<DesignFormData> pageByQuery(Page<DesignFormData> page, String desformCode, Query query) {
		// The offset is (pageNo - 1) * pageSize computed in long; page 3 of size 20 skips 40 rows
		// and returns up to 20.
		int pageNo = (int) page.getCurrent();
		int pageSize = (int) page.getSize();
		long offset = (long) (pageNo - 1) * pageSize;
		if (query == null) {
			query = new Query();
		}
		// The total is counted on the Query before skip and limit are set, so it covers all
		// matching rows.
		page.setTotal(this.mongoTemplate.count(query, desformCode));
		query.skip(offset).limit(pageSize); // 必须conut后调用，不然会导致count不准
		// Sort orders come from the page, which callers fill from the list view or a default.
		DesformQueryUtils.addSortToQuery(page.orders(), query);
		logger.debug("mongodb 查询条件，desformCode：{}，query：{}", desformCode, query);
		List<Document> jsonList = this.mongoTemplate.find(query, Document.class, desformCode);
		logger.info("mongodb 查询结果： pageList size:" + jsonList.size());
		logger.debug("mongodb 查询结果： pageList :" + jsonList.toString());
		page.setRecords(
				jsonList.stream().map(json -> new DesignFormData(desformCode, json)).collect(Collectors.toList())
		);
		return page;
	}

	/**
	 * 聚合语句分页查询
	 * 
	 * @param page
	 * @param desformCode
	 * @param pipeline
	 * @param query
	 * @return
	 */
	private Page<DesignFormData> pageByAggregation(Page<DesignFormData> page, String desformCode, List<AggregationOperation> pipeline,
			Query query) {
		// Sort, skip and limit are appended to the list the caller passed, so that list is changed
		// by this call.
		if (CollectionUtils.isEmpty(pipeline)) {
			pipeline = new ArrayList<>();
		}
		List<AggregationOperation> sortList = DesformQueryUtils.toSortOperations(page.orders());
		if (!CollectionUtils.isEmpty(sortList)) {
			pipeline.addAll(sortList);
		}
		int pageNo = (int) page.getCurrent();
		int pageSize = (int) page.getSize();
		// Page number 0 is treated as 1 and page size 0 as 10; page 2 of size 0 therefore skips 10
		// rows and returns up to 10.
		if (pageNo == 0) {
			pageNo = 1;
		}
		if (pageSize == 0) {
			pageSize = 10;
		}
		long offset = (long) (pageNo - 1) * pageSize;
		pipeline.add(Aggregation.skip(offset));
		pipeline.add(Aggregation.limit(pageSize));
		Aggregation aggregation = Aggregation.newAggregation(pipeline);
		List<Document> jsonList = this.mongoTemplate.aggregate(aggregation, desformCode, Document.class)
				.getMappedResults();
		// The total comes from a separate count on the given Query, not from the pipeline's own
		// stages.
		if (query == null) {
			query = new Query();
		}
		long total = this.mongoTemplate.count(query, desformCode);
		page.setTotal(total);
		logger.info("mongodb 查询结果： pageList size: {} count: {}", jsonList.size(), total);
		page.setRecords(
			jsonList.stream().map(json -> new DesignFormData(desformCode, json)).collect(Collectors.toList())
		);
		return page;
	}

	/**
	 * COUNT returns the number of matching documents as a long. MAX, MIN, AVG and SUM group every
	 * matching document into one result and return its value field, or null when nothing matches.
	 * Any other operation returns null.
	 */
	private Object aggregateOperation(String desformCode, DesformOperationEnum operationType, String field, Criteria criteria) {
		String valueKey = "value";
		GroupOperation groupOperation = null;
		switch (operationType) {
			case COUNT:
				Query query = new Query();
				if (criteria != null) {
					query.addCriteria(criteria);
				}
				long count = this.mongoTemplate.count(query, desformCode);
				return count;
			case MAX:
				// Aggregation.group() with no key puts all matching documents in one group, so at
				// most one result document comes back.
				groupOperation = Aggregation.group().max(field).as(valueKey);
				break;
			case MIN:
				groupOperation = Aggregation.group().min(field).as(valueKey);
				break;
			case AVG:
				groupOperation = Aggregation.group().avg(field).as(valueKey);
				break;
			case SUM:
				groupOperation = Aggregation.group().sum(field).as(valueKey);
				break;
			default:
				break;
		}
		if (groupOperation != null) {
			// Without criteria the pipeline is the group stage alone, covering the whole
			// collection.
			MatchOperation matchOperation = criteria == null ? null : Aggregation.match(criteria);
			Aggregation aggregation = matchOperation == null ? Aggregation.newAggregation(groupOperation)
					: Aggregation.newAggregation(matchOperation, groupOperation);
			AggregationResults<Document> results = mongoTemplate.aggregate(aggregation, desformCode, Document.class);
			Document document = results.getUniqueMappedResult();
			if (document == null) {
				return null;
			}
			Object value = document.get(valueKey);
			return value;
		}
		return null;
	}

	/**
	 * 获取导出的数据
	 * @param userName 用户名
	 * @param designForm
	 * @param queryParamBean
	 * @param pageNo
	 * @param pageSize
	 * @param listViewInfo
	 */
	@Override
	public List<Map<String, Object>> getExportDataPage(String userName, DesignForm designForm, DesformSuperQuery queryParamBean, int pageNo, int pageSize, ListViewModel listViewInfo) {
		// The list view service builds the Query with the user's permission conditions; a null
		// result means no filter at all.
		Query query = designFormListViewService.getQuery(userName, designForm, queryParamBean, listViewInfo);
		if (query == null) {
			query = new Query();
		}
		// Export follows the view's ordering, defaulting to newest first, so consecutive pages
		// line up.
		List<OrderItem> orderList = listViewInfo.getOrderList();
		if (CollectionUtils.isEmpty(orderList)) {
			orderList = new ArrayList<>();
			orderList.add(OrderItem.desc("create_time"));
		}
		// 追加排序属性
		DesformQueryUtils.addSortToQuery(orderList, query);
		// 设置分页参数
		query.skip((long) (pageNo - 1) * pageSize).limit(pageSize);
		// Rows are read from the form's own collection code and linked-field values are filled
		// before the raw JSON maps are returned; page 2 of size 500 skips the first 500 rows.
		String desformCode = designForm.getDesformCode();
		// 查询数据库并处理结果
		List<DesignFormData> dataList = this.mongoTemplate.find(query, Document.class, desformCode)
				.stream()
				.map(json -> new DesignFormData(desformCode, json))
				.collect(Collectors.toList());

		// 获取外键数据
		queryLinkFieldData(designForm, dataList);

		// 返回查询结果
		return dataList.stream()
				.map(DesignFormData::getDesformData)
				.collect(Collectors.toList());
	}

	@Override
	public DesignFormData getById(String desformCode, String id) {
		// An empty id logs a warning and returns null instead of querying.
		if(oConvertUtils.isEmpty(id)) {
			logger.warn("Id must not be null!");
			return null;
		}
		// findById matches on _id in the collection named by desformCode.
		Document jsonData = mongoTemplate.findById(id, Document.class, desformCode);
		
		if(jsonData == null) {
			return null;
		}
		logger.debug(" mongodb 查询单条数据： getById jsonData :" + jsonData.toString());
		return new DesignFormData(desformCode, jsonData);
	}

	@Override
	public DesignFormData getDataWithDictText(String desformCode, String id) {
		if (oConvertUtils.isEmpty(id)) {
			logger.warn("Id must not be null!");
			return null;
		}
		// The form is loaded first because the translator needs its design; a missing form returns
		// null.
		DesignForm designForm = designFormService.getByCode(desformCode);
		if (designForm == null) {
			return null;
		}
		Document jsonData = mongoTemplate.findById(id, Document.class, desformCode);

		if(jsonData == null) {
			return null;
		}
		logger.debug(" mongodb 查询单条数据： getDataWithDictText jsonData :" + jsonData.toString());
		DesignFormData formData = new DesignFormData(desformCode, jsonData);
		desformTranslator.translateRecord(designForm, formData);
		return formData;
	}

	@Override
	public List<DesignFormData> getByIds(String desformCode, Collection<String> idList) {
		// An empty id list returns null rather than an empty list, and callers check for null.
		if (CollectionUtils.isEmpty(idList)) {
			logger.warn("IdList must not be null!");
			return null;
		}
		Query query = Query.query(Criteria.where("_id").in(idList));
		return this.mongoTemplate.find(query, Document.class, desformCode)
				.stream().map(json -> new DesignFormData(desformCode, json)).collect(Collectors.toList());
	}

	/**
	 * query records by ids
	 * @param desformCode
	 * @param idList
	 * @return
	 */
	@Override
	protected List<JSONObject> queryRecordsByIds(String desformCode, List<String> idList) {
		// Returns raw JSON documents with no wrapping or translation.
		Query query = new Query(Criteria.where("_id").in(idList));
		return this.mongoTemplate.find(query, JSONObject.class, desformCode);
	}

	/**
	 * Delegates to dataMongoCurdService, which writes into the collection named by desformCode.
	 */
	@Override
	public boolean save(String desformCode, DesignFormData entity) {
		return dataMongoCurdService.save(desformCode, entity);
	}
	
	@Override
	public boolean saveBatch(String desformCode, Collection<DesignFormData> entityList) {
		// Success means at least one row was inserted; only then are add signals sent for rows
		// whose triggerProcess flag is set.
		boolean result = dataMongoCurdService.saveBatch(desformCode, entityList) > 0;
		if (result) {
			// 触发简流信号
			for (DesignFormData item : entityList) {
				try {
					// 判断是否处理简流事件
					if (item.isTriggerProcess() && signalProcessStartApi != null) {
						logger.info(" 批量触发简流事件 formKey={}，action={},data={}", desformCode, "add", item);
						signalProcessStartApi.signalStartProcess("add", item.getId(), null, desformCode, item.getCreateBy());
					}
				} catch (NoSuchBeanDefinitionException ex) {
					// A missing process bean or a Feign failure is logged as a warning and the
					// loop continues; any other runtime exception is rethrown and stops the
					// remaining signals.
					logger.warn("低代码模式无简流模块，不支持触发流程信号！");
				} catch (RuntimeException ex) {
					if (ex.getClass().getName().contains("feign.FeignException")
						|| (oConvertUtils.isNotEmpty(ex.getMessage()) && ex.getMessage().toLowerCase().contains("feign"))) {
						logger.warn("低代码模式无简流微服务，不支持触发流程信号！");
					} else {
						throw ex;
					}
				}
			}
		}
		return result;
	}
	
	@Override
	public boolean updateById(DesignFormData entity) {
		// The collection is taken from the entity's own desformCode, which must be set.
		String desformCode = entity.getDesformCode();
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("表单编码不能为空");
		}
		// 根据id更新数据
		return dataMongoCurdService.update(desformCode, entity);
	}

	@Override
	public boolean updateBatchById(List<DesignFormData> entityList) {
		if(entityList.size() == 0) {
			return false;
		}
		// The first entity's code chooses the collection for the whole batch.
		String desformCode = entityList.get(0).getDesformCode();
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("表单编码不能为空");
		}
		dataMongoCurdService.updateBatch(desformCode,entityList);
		return false;
	}
	
	@Override
	public boolean removeById(String desformCode, Serializable id) {
		// Physical delete by id; no link, Online or process side effects run.
		boolean result = dataMongoCurdService.delete(desformCode, id.toString());
		return result;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean removeLogicallyById(String desformCode, Serializable id) {
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("必须传递 desformCode");
		}
		DesignForm designForm = this.getDesignForm(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单设计器（" +  desformCode + "）不存在");
		}
		// The record is loaded before the flag is set because the later side effects need its link
		// values.
		DesignFormData desFormData = this.getById(desformCode, id.toString());
		if (desFormData == null) {
			throw new JeecgBootException("未找到对应实体");
		}

		Query query = Query.query(Criteria.where("_id").is(id.toString()));
		// Only del_flag is set here; the batch variant also records delete_by and delete_time.
		Update update = new Update().set("del_flag", DesformConstants.INDEX_ONE);
		UpdateResult updateResult = this.mongoTemplate.updateFirst(query, update, desformCode);
		// A record whose del_flag is already INDEX_ONE is not modified, so the method returns
		// false and runs no side effects.
		if (updateResult.getModifiedCount() > 0) {
			JSONObject fullJson = JSON.parseObject(designForm.getDesformDesignJson());
			JSONArray widgetArray = fullJson.getJSONArray("list");
			Map<WidgetTypes, List<JSONObject>> groupWidgetList = DesignFormUtil.groupByTypes(widgetArray);
			//外部键双向关联更新
			List<JSONObject> addFylChild = groupWidgetList.get(WidgetTypes.LINK_RECORD);
			// LOGIC_DELETE removes this id from linked back-lists and logically deletes rows of
			// sub-table links.
			this.updateTwoWayRelation(desformCode, addFylChild, desFormData, null, LOGIC_DELETE_OPERATION);
			super.syncLinkedData(LOGIC_DELETE_OPERATION, desformCode, groupWidgetList, desFormData, null);
			//发送简流触发事件
			super.triggerProcess("delete", desFormData, desformCode, true);
			return true;
		}
		return false;
	}

	/**
	 * 批量逻辑删除（标记为垃圾桶）
	 * @param desformCode desformCode
	 * @param idList      idList
	 * @return boolean
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean removeBatchLogicallyByIds(String desformCode, List<String> idList) {
		// Delegates with process triggering switched on.
		return this.removeBatchLogicallyByIds(desformCode, idList, true);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean removeBatchLogicallyByIds(String desformCode, List<String> idList, Boolean isTriggerProcess) {
		// Ids with no document are ignored; when none are found the method returns true without
		// writing anything.
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("必须传递 desformCode");
		}
		DesignForm designForm = this.getDesignForm(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单设计器（" +  desformCode + "）不存在");
		}

		List<DesignFormData> desFormDataList = this.getByIds(desformCode, idList);
		if (desFormDataList == null || desFormDataList.isEmpty()) {
			return true;
		}
		// 逻辑删除
		Query query = Query.query(Criteria.where("_id").in(idList));
		Update update = new Update().set("del_flag", DesformConstants.INDEX_ONE);
		// The deleting user's name and real name are written only when a subject principal is
		// present; delete_time is always set.
		LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		if (user != null) {
			update.set("delete_by",user.getUsername());
			update.set("delete_by_dictText",user.getRealname());
		}
		update.set("delete_time", new Date());
		UpdateResult updateResult = this.mongoTemplate.updateMulti(query, update, desformCode);

		// When at least one row was modified, link and process side effects run for every fetched
		// record, including rows that were already deleted.
		if (updateResult.getModifiedCount() > 0) {
			JSONObject fullJson = JSON.parseObject(designForm.getDesformDesignJson());
			JSONArray widgetArray = fullJson.getJSONArray("list");
			Map<WidgetTypes, List<JSONObject>> groupWidgetList = DesignFormUtil.groupByTypes(widgetArray);
			for (DesignFormData desFormData : desFormDataList) {
				//外部键双向关联更新
				List<JSONObject> addFylChild = groupWidgetList.get(WidgetTypes.LINK_RECORD);
				this.updateTwoWayRelation(desformCode, addFylChild, desFormData, null, LOGIC_DELETE_OPERATION);
				super.syncLinkedData(LOGIC_DELETE_OPERATION, desformCode, groupWidgetList, desFormData, null);
				//发送简流触发事件
				if (isTriggerProcess) {
					// The delete process signal is sent only when isTriggerProcess is true; the
					// single-argument variant passes true.
					super.triggerProcess("delete", desFormData, desformCode, true);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears del_flag on the given records and on the sub-table rows that point back to them, and
	 * rewrites each sub-table link field to the ids of the rows found.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean restoreData(String desformCode, List<String> idList) {
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("必须传递 desformCode");
		}
		if (idList == null) {
			throw new JeecgBootException("必须传递 idList");
		}
		// Blank ids are filtered out, and an empty remaining list throws just as a null list does.
		idList = idList.stream().filter(id -> !oConvertUtils.isEmpty(id)).collect(Collectors.toList());
		if (idList.isEmpty()) {
			throw new JeecgBootException("必须传递 idList");
		}
		DesignForm designForm = this.getDesignForm(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单设计器（" +  desformCode + "）不存在");
		}
		List<DesignFormData> desFormDataList = this.getByIds(desformCode, idList);
		if (desFormDataList == null || desFormDataList.isEmpty()) {
			throw new JeecgBootException("未找到对应实体");
		}

		JSONObject fullJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray widgetArray = fullJson.getJSONArray("list");
		Map<WidgetTypes, List<JSONObject>> groupWidgetList = DesignFormUtil.groupByTypes(widgetArray);
		// Only link-record widgets marked isSubTable take part; computeIfAbsent stores an empty
		// list when the design has none.
		List<JSONObject> subTableList = groupWidgetList.computeIfAbsent(WidgetTypes.LINK_RECORD, k -> new ArrayList<>())
			.stream().filter(e -> e.getBooleanValue("isSubTable")).collect(Collectors.toList());

		for (DesignFormData mainData : desFormDataList) {
			String mainId = mainData.getId();
			Query query = Query.query(Criteria.where("_id").is(mainId));
			Update update = new Update().set("del_flag", DesformConstants.INDEX_ZERO);
			if (!subTableList.isEmpty()) { // 如果有子表归属字段，则需要恢复所有归属数据（子列表模式，逻辑删除）
				for (JSONObject subTable : subTableList) {
					JSONObject options = subTable.getJSONObject("options");
					String sourceCode = options.getString("sourceCode");
					if (oConvertUtils.isEmpty(sourceCode)) {
						continue;
					}
					String twoWayModel = options.getString("twoWayModel");
					if (oConvertUtils.isEmpty(twoWayModel)) {
						continue;
					}
					// in with a single id matches rows whose twoWayModel field equals that id or
					// is an array containing it.
					Query subQuery = Query.query(Criteria.where(twoWayModel).in(mainId));
					List<DesignFormData> subDataList = this.findByQuery(sourceCode, subQuery);
					if (subDataList == null || subDataList.isEmpty()) {
						continue;
					}
					Update subUpdate = new Update().set("del_flag", DesformConstants.INDEX_ZERO);
					this.mongoTemplate.updateMulti(subQuery, subUpdate, sourceCode);
					List<String> idArray = subDataList.stream().map(DesignFormData::getId).collect(Collectors.toList());
					// The main record's field is replaced with the ids found by the back-reference
					// search, so rows no longer linked by their own back-list drop out of it.
					update.set(subTable.getString("model"), idArray);
				}
			}
			// Linked-data sync runs before the main record's update is written.
			super.syncLinkedData("LOGIC_RESTORE", desformCode, groupWidgetList, mainData, null);
			this.mongoTemplate.updateMulti(query, update, desformCode);
		}

		return true;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean clearRecycle(String desformCode) {
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("必须传递 desformCode 参数");
		}
		DesignForm designForm = this.getDesignForm(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单设计器（" +  desformCode + "）不存在");
		}
		// Only rows with del_flag equal to INDEX_ONE (the recycle bin) are removed; an empty bin
		// returns true at once.
		List<DesignFormData> desFormDataList = this.findByQuery(desformCode,
				Query.query(Criteria.where("del_flag").is(DesformConstants.INDEX_ONE)));
		if (desFormDataList == null || desFormDataList.size() <= 0) {
			return true;
		}
		List<String> idList = desFormDataList.stream().map(DesignFormData::getId).collect(Collectors.toList());
		// removeBatchByIds physically deletes each row with its Online data and runs the DELETE
		// back-reference cleanup.
		boolean result = this.removeBatchByIds(desformCode, idList);
		if (!result) {
			throw new JeecgBootException("删除失败");
		}

		JSONObject fullJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray widgetArray = fullJson.getJSONArray("list");
		Map<WidgetTypes, List<JSONObject>> groupWidgetList = DesignFormUtil.groupByTypes(widgetArray);
		List<JSONObject> subTableList = groupWidgetList.computeIfAbsent(WidgetTypes.LINK_RECORD, k -> new ArrayList<>())
			.stream().filter(e -> e.getBooleanValue("isSubTable")).collect(Collectors.toList());

		if (!subTableList.isEmpty()) { // 如果有子表归属字段，则需要删除所有归属数据
			for (JSONObject subTable : subTableList) {
				JSONObject options = subTable.getJSONObject("options");
				String sourceCode = options.getString("sourceCode");
				if (oConvertUtils.isEmpty(sourceCode)) {
					continue;
				}
				String twoWayModel = options.getString("twoWayModel");
				if (oConvertUtils.isEmpty(twoWayModel)) {
					continue;
				}
				// Sub-table rows whose back-reference field contains any deleted id are then
				// removed from the source collection.
				Query subQuery = Query.query(Criteria.where(twoWayModel).in(idList));
				this.mongoTemplate.remove(subQuery, sourceCode);
			}
		}
		return true;
	}

	@Override
	public boolean removeByCode(String desformCode) {
		// 删除集合
		mongoTemplate.getCollection(desformCode).drop();
		// Drops the whole collection, all rows including logically deleted ones, and returns true.
		return true;
	}

	
	@Override
	public boolean removeFieldById(String desformCode, String dataId, String... fieldNames) {
		// Unsets the named fields on one record through dataMongoCurdService.
		return dataMongoCurdService.removeField(desformCode, dataId, fieldNames);
	}

	@Override
	public Result<?> batchUpdate(BatchUpdateModel batchUpdateModel) {
		// The current user comes from the security subject; its id is used for the low-app
		// permission lookup.
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		String userId = sysUser.getId();
		String appId = batchUpdateModel.getAppId();
		String designFormCode = batchUpdateModel.getDesignFormCode();
		String authType = batchUpdateModel.getAuthType();
		if (oConvertUtils.isEmpty(authType)) {
			return Result.error("参数缺失!");
		}
		LowAppFormAuthRecordModel authModel = null;
		// Low-app permissions are consulted only when an app id is given and the API bean exists;
		// a missing bean or a Feign failure leaves authModel null, meaning no restriction.
		if (oConvertUtils.isNotEmpty(appId) && lowAppBaseApi != null) {
			try {
				authModel = lowAppBaseApi.getLowAppReadAuth(userId, appId, designFormCode, authType);
			} catch (NoSuchBeanDefinitionException ex) {
				logger.warn("低代码模式，不需要零代码应用权限判断~");
			} catch (RuntimeException ex) {
				if (ex.getClass().getName().contains("feign.FeignException")) {
					logger.warn("【微服务】低代码模式，不需要零代码应用权限判断~");
				} else {
					throw ex;
				}
			}
		}
		List<String> ids = batchUpdateModel.getIdList();
		// With no permission model or with update-all rights, every given id is updated.
		if (authModel == null || authModel.isUpdateAll()) {
			// 无需数据操作权限判断，直接执行操作
			this.updateFieldByIds(designFormCode, ids, batchUpdateModel.getField(), batchUpdateModel.getVal());
		} else {
			// With own-only rights, each record is checked with checkDataPermission and only
			// permitted ids are updated; the reply says whether some records were skipped.
			if (authModel.isUpdateOwn()) {
				// 表单权限
				boolean hasNoAuth = false;
				String userName = sysUser.getUsername();
				List<DesignFormData> dataList = this.getByIds(designFormCode, ids);
				DesignForm form = this.getDesignForm(designFormCode);
				List<String> roleNameList = sysBaseApi.getRolesByUsername(userName);
				List<String> departIdList = sysBaseApi.getDepartIdsByUsername(userName);
				// 断点2：表单负责人
				List<DesformWidget> widgets = DesformDataIdGenerator.getWidgetsByKey(form, "owners");
				List<String> allowUpdateIdList = new ArrayList<>();
				for (DesignFormData data : dataList) {
					if (this.checkDataPermission(data, widgets, userName, roleNameList, departIdList)) {
						allowUpdateIdList.add(data.getId());
					}else{
						hasNoAuth = true;
					}
				}
				if (allowUpdateIdList.size() > 0) {
					this.updateFieldByIds(designFormCode, allowUpdateIdList, batchUpdateModel.getField(), batchUpdateModel.getVal());
				}
				if (hasNoAuth) {
					if (batchUpdateModel.isUpdate()) {
						return Result.ok("修改成功，无编辑权限的记录无法修改!");
					} else {
						return Result.ok("删除成功，无删除权限的记录无法删除!");
					}
				}
			} else {
				// Users with neither update-all nor update-own rights get an error and nothing is
				// written.
				return Result.error("没有权限!");
			}
		}
		return Result.ok("操作成功!");
	}

	/**
	 * 更新字段
	 *
	 * @param desformCode desformCode
	 * @param ids         ids
	 * @param field       field
	 * @param val         val
	 */
	private void updateFieldByIds(String desformCode, List<String> ids, String field, Object val) {
		// A missing form makes the call do nothing, silently.
		DesignForm designForm = this.getDesignForm(desformCode);
		if (designForm == null) {
			return;
		}
		Query query = Query.query(Criteria.where("_id").in(ids));
		boolean isDelete = false;
		// Setting del_flag to INDEX_ONE is treated as a logical delete, so the link cleanup and
		// process signals run instead of a bare field update.
		if ("del_flag".equals(field) && val != null && (DesformConstants.INDEX_ONE.equals(val))) {
			isDelete = true;
		}

		if (isDelete) {
			this.removeBatchLogicallyByIds(desformCode, ids);
			// After the logical delete, delete_by and delete_time are written again with a second
			// updateMulti.
			LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
			Update update = new Update();
			if (user != null) {
				update.set("delete_by",user.getUsername());
				update.set("delete_by_dictText",user.getRealname());
			}
			update.set("delete_time", new Date());
			this.mongoTemplate.updateMulti(query, update, desformCode);
		} else {
			Update update = new Update().set(field, val);
			// Derived values may include the same field converted to a list; a later set on the
			// same key replaces the earlier value, so checkbox input "a,b" is stored as [a,b].
			Map<String, Object> linkedValues = this.buildLinkedFieldValues(designForm, field, val);
			for (String key : linkedValues.keySet()) {
				update.set(key, linkedValues.get(key));
			}
			this.mongoTemplate.updateMulti(query, update, desformCode);
		}
	}

	/**
	 * 判断控件是否有多个值
	 * @param option
	 * @return
	 */
	private boolean isMultiValueWidget(DesformWidget option) {
		// User, role and department selectors, checkboxes and link records always hold several
		// values; a select holds several only when its options allow multiple.
		boolean isMulti = false;
		switch (option.getType()) {
			case SELECT_USER:
			case ORG_ROLE:
			case SELECT_DEPART:
			case CHECKBOX:
			case LINK_RECORD:
				isMulti = true;
				break;
			case SELECT:
				isMulti = option.getOptions().isMultiple();
				break;
			default:
		}
		return isMulti;
	}

	/**
	 * 构建关联字段值
	 *
	 * @param designForm designForm
	 * @param field      field
	 * @param val        val
	 * @return Map
	 */
	private Map<String, Object> buildLinkedFieldValues(DesignForm designForm, String field, Object val) {
		// Derives values to set together with a field: the field itself as a list for multi-value
		// widgets, and for link records the dependent summary or link-field widget values.
		Map<String, Object> updateMap = new HashMap<>();
		if (val == null) {
			return updateMap;
		}
		DesformWidgetList list = DesignFormUtil.parseWidgetList(DesignFormUtil.getWidgetList(designForm), false);
		// Only the first widget whose model equals the field is considered; no match returns an
		// empty map.
		List<DesformWidget> selectedWidgets = list.main.stream().filter(option -> option.getModel().equals(field)).collect(Collectors.toList());
		if (selectedWidgets == null || selectedWidgets.size() <= 0) {
			return updateMap;
		}
		DesformWidget selectedWidget = selectedWidgets.get(0);
		// A scalar value for a multi-value widget is split on commas; "u1,u2" becomes [u1,u2].
		if (val != null && isMultiValueWidget(selectedWidget) && !(val instanceof List)) {
			updateMap.put(field, Arrays.asList(val.toString().split(",")));
		}
		if (selectedWidget.getType() == WidgetTypes.LINK_RECORD) {
			List<JSONObject> linkedRecordData = null;
			if (val != null) {
				// The comma-separated ids are looked up in the link's source collection to compute
				// dependent values.
				List<String> rLinkIds = Arrays.asList(val.toString().split(","));
				String linkCode = selectedWidget.getOptions().getSourceCode();
				Query linkQuery = new Query(Criteria.where("_id").in(rLinkIds));
				linkedRecordData = this.mongoTemplate.find(linkQuery, JSONObject.class, linkCode);
			}
			String selectedKey = selectedWidget.getKey();
			// In many mode, summary widgets whose linkTable equals this widget's key get a
			// statistic over all linked rows, or null when none were found.
			if ("many".equals(selectedWidget.getOptions().getShowMode())) {
				for (DesformWidget selected : list.main) {
					if (selected.getType() == WidgetTypes.SUMMARY) {
						DesformOptions option = selected.getOptions();
						if (option == null || !selectedKey.equals(option.getLinkTable())) {
							continue;
						}
						if (linkedRecordData == null || linkedRecordData.size() == 0) {
							updateMap.put(selected.getModel(), null);
						} else {
							// 关联多条记录时按统计方式计算
							Object value = this.aggregateOperationOnList(linkedRecordData, option.getField())
									.getSummaryVal(option.getSummary());
							updateMap.put(selected.getModel(), value);
						}
					}
				}
			} else {
				for (DesformWidget selected : list.main) {
					// Otherwise, link-field widgets bound to this widget's key in save mode take
					// their showField value from the first linked row, or null when none were
					// found.
					if (selected.getType() == WidgetTypes.LINK_FIELD) {
						DesformOptions option = selected.getOptions();
						if (option == null || !selectedKey.equals(option.getLinkRecordKey())) {
							continue;
						}
						if (!"save".equals(option.getSaveType())) {
							continue;
						}
						if (linkedRecordData == null || linkedRecordData.size() == 0) {
							updateMap.put(selected.getModel(), null);
						} else {
							JSONObject linkedValue = linkedRecordData.get(0);
							Object value = linkedValue.get(option.getShowField());
							updateMap.put(selected.getModel(), value);
						}
					}
				}
			}
		}
		return updateMap;
	}

	/**
	 * check data permission
	 *
	 * @param data data
	 * @param widgets widgets
	 * @param username username
	 * @param roleNameList roleNameList
	 * @param departIdList departIdList
	 * @return boolean
	 */
	private boolean checkDataPermission(DesignFormData data, List<DesformWidget> widgets, String username, List<String> roleNameList, List<String> departIdList) {
		// Returns true for the record's creator, or when any owner widget's value names the user,
		// one of the user's departments or one of the user's roles. Widgets of other types are
		// ignored.
		boolean result = false;
		String createBy = data.getCreateBy();
		if (createBy != null && createBy.equals(username)) {
			return true;
		}
		JSONObject desformData = data.getDesformData();
		if (widgets.size() > 0) {
			for (DesformWidget widget : widgets) {
				WidgetTypes type = widget.getType();
				String model = widget.getModel();
				if (result) {
					break;
				}
				if (WidgetTypes.SELECT_USER.equals(type)) {
					Object usernameListVal = desformData.get(model);
					if (usernameListVal == null) {
						continue;
					}
					// Values may be stored as an ArrayList, a JSONArray or a comma-separated
					// string, and each form is checked separately.
					if (usernameListVal instanceof ArrayList) {
						ArrayList<String> usernameList = (ArrayList<String>) usernameListVal;
						if (usernameList.indexOf(username) >= 0) {
							result = true;
							break;
						}
					} else if (usernameListVal instanceof JSONArray) {
						JSONArray usernameArray = desformData.getJSONArray(model);
						if (usernameArray.indexOf(username) >= 0) {
							result = true;
							break;
						}
					} else {
						// For a string value such as "alice,bob", the user matches when one entry
						// equals the user name exactly.
						String[] usernameList = usernameListVal.toString().split(",");
						for (String name : usernameList) {
							if (name.equals(username)) {
								result = true;
								break;
							}
						}
					}
				} else if (WidgetTypes.SELECT_DEPART.equals(type)) {
					Object departIdListVal = desformData.get(model);
					if (departIdListVal == null) {
						continue;
					}
					// Department values are checked only when the user belongs to at least one
					// department; value "d1,d2" matches a user in d2.
					if (departIdList != null && departIdList.size() > 0) {
						if (departIdListVal instanceof ArrayList) {
							ArrayList<String> departIdValueList = (ArrayList<String>) departIdListVal;
							for (String departId : departIdValueList) {
								if (departIdList.indexOf(departId) >= 0) {
									result = true;
									break;
								}
							}
						} else if (departIdListVal instanceof JSONArray) {
							JSONArray departIdValueArray = desformData.getJSONArray(model);
							for (int i = 0; i < departIdValueArray.size(); i++) {
								String departId = departIdValueArray.getString(i);
								if (departIdList.indexOf(departId) >= 0) {
									result = true;
									break;
								}
							}
						} else {
							String[] departIds = departIdListVal.toString().split(",");
							for (String departId : departIds) {
								if (departIdList.indexOf(departId) >= 0) {
									result = true;
									break;
								}
							}
						}
					}

				} else if (WidgetTypes.ORG_ROLE.equals(type)) {
					Object roleListValue = desformData.get(model);
					if (roleListValue == null) {
						continue;
					}
					// Role values are checked only when the user has at least one role.
					if (roleNameList != null && roleNameList.size() > 0) {
						if (roleListValue instanceof ArrayList) {
							List<String> roleList = (List<String>) roleListValue;
							for (String roleName : roleList) {
								if (roleNameList.indexOf(roleName) >= 0) {
									result = true;
									break;
								}
							}
						} else if (roleListValue instanceof JSONArray) {
							JSONArray roleArray = desformData.getJSONArray(model);
							for (int i = 0; i < roleArray.size(); i++) {
								String roleName = roleArray.getString(i);
								if (roleNameList.indexOf(roleName) >= 0) {
									result = true;
									break;
								}
							}
						} else {
							String[] roleNames = roleListValue.toString().split(",");
							for (String roleName : roleNames) {
								if (roleNameList.indexOf(roleName) >= 0) {
									result = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Returns the rows of one embedded sub-table of a main record, filtered by the super query.
	 * The match, project and unwind stages turn {_id:m, items:[{x:1},{x:2}]} into two documents
	 * whose items field is {x:1} and {x:2}.
	 */
	@Override
	public List<DesignFormData> querySubTableData(String code, String subTableKey, String mainDataId,
			DesformSuperQuery superQuery) {
		Criteria criteria = new Criteria("_id").is(mainDataId);
		List<AggregationOperation> pipeline = new ArrayList<>();
		MatchOperation matchOperation = Aggregation.match(criteria);
		pipeline.add(matchOperation);
		ProjectionOperation projectOperation = Aggregation.project(subTableKey);
		pipeline.add(projectOperation);
		UnwindOperation unwindOperation = Aggregation.unwind(subTableKey);
		pipeline.add(unwindOperation);

		// 添加子表查询条件字段
		superQuery.setSubTableKey(subTableKey + "."); // 添加前缀
		// The super query is given the sub-table key plus a dot as prefix, so its conditions
		// target fields inside the unwound row.
		Criteria superQueryCriteria = DesformQueryUtils.toCriteria(superQuery);
		if (superQueryCriteria != null) {
			MatchOperation matchOperation1 = Aggregation.match(superQueryCriteria);
			pipeline.add(matchOperation1);
		}
		Aggregation aggregation = Aggregation.newAggregation(pipeline);
		AggregationResults<JSONObject> results = mongoTemplate.aggregate(aggregation, code, JSONObject.class);
		// 取出子表字段的内容作为数据
		List<DesignFormData> list = new ArrayList<>();
		for (JSONObject jsonObject : results) {
			if (jsonObject.containsKey(subTableKey)) {
				Object object = jsonObject.get(subTableKey);
				// Only values that are maps become records, each wrapped with the main form's
				// code.
				if (object != null && object instanceof Map) {
					Map<String, Object> item = (Map<String, Object>) object;
					DesignFormData formData = new DesignFormData(code, new Document(item));
					list.add(formData);
				}
			}
		}
		return list;
	}

	@Override
	public List<DictModel> queryLinkDataOptions(String code, String fieldModel) {
		// 1、构建聚合操作
		List<AggregationOperation> pipeline = new ArrayList<>();
		// 分组： 按照fieldModel分组， 保证返回的字段是唯一的
		GroupOperation group = Aggregation.group(fieldModel);
		// Grouping by the field yields one document per distinct value, with that value in _id.
		pipeline.add(group);
		// Null and empty-string groups are dropped after grouping.
		MatchOperation matchOperation = Aggregation.match(new Criteria("")
			.andOperator(
						Criteria.where("_id").ne(null),
						Criteria.where("_id").ne("")
			));
		pipeline.add(matchOperation);
		SortOperation sort = Aggregation.sort(
			Sort.by(
				new Sort.Order(Sort.Direction.ASC, "_id")
			));
		pipeline.add(sort);
		// value and text both come from the grouped value, so values [b,a,b] give options a and b
		// in ascending order.
		ProjectionOperation project = Aggregation.project(
			Fields.from(
				Fields.field("value", "_id"),
				Fields.field("text", "_id")
			));
		pipeline.add(project);
		// 2、执行聚合查询
		Aggregation aggregation = Aggregation.newAggregation(pipeline);
		logger.info("mongodb aggregation: {}", JSON.toJSONString(aggregation.toDocument(code, Aggregation.DEFAULT_CONTEXT)));
		List<DictModel> results = this.mongoTemplate.aggregate(aggregation, code, DictModel.class)
			.getMappedResults();
		return results;
	}

	@Override
	public void handlerSubTableDataByBatchInsert(DesignFormData formData) {
		// Replaces each sub-table link-record field holding embedded row data with the ids of rows
		// inserted into the source form.
		String desformCode = formData.getDesformCode();
		logger.info("调用了 【批量插入子表新数据，关联记录（子表模式）】，code： {}，designFormData： {}", desformCode, formData);
		DesignForm designForm = this.getDesignForm(desformCode);
		DesformWidgetList list = DesignFormUtil.parseWidgetList(DesignFormUtil.getWidgetList(designForm), false);
		JSONObject desformData = formData.getDesformData();

		for (DesformWidget option : list.main) {
			WidgetTypes type = option.getType();
			String model = option.getModel();
			// Only link-record widgets marked as sub-tables are converted, and fields with no
			// value are skipped.
			if (WidgetTypes.LINK_RECORD == type && option.isSubTable()) {
				// 只转化子表关联记录字段
				Object subTableData = desformData.get(model);
				if (subTableData == null) {
					continue;
				}
				try {
					List<JSONObject> newDataList = this.buildLinkRecordList(option, subTableData);
					// 子表模式，批量导入，插入数据
					DesignForm sourceDesform = this.getDesignForm(option.getOptions().getSourceCode());
					String twoWayModel = option.getOptions().getTwoWayModel();
					// The back-reference field is removed from each row before import.
					newDataList.stream().forEach(e -> e.remove(twoWayModel)); // 移除双向关联字段
					this.saveBatchByImport(sourceDesform, newDataList, false);
					// The field is rewritten with the _id of each imported row, in import order.
					JSONArray relatedIds = newDataList.stream().map(e -> e.get("_id")).collect(Collectors.toCollection(JSONArray::new));
					desformData.put(model, relatedIds);
				} catch (Exception ex) {
					// A conversion or import failure is logged and the field keeps its original
					// value.
					logger.error("子表数据转化失败:" + subTableData.toString());
				}
			}
		}
	}

	@Override
	public void updateLinkRecordDataForAdd(String thisCode, List<JSONObject> relationFields, List<JSONObject> forEmpty) {
		// Nothing happens unless both the link widgets and the rows are non-empty.
		if (relationFields == null || relationFields.size() <= 0) {
			return;
		}
		if (forEmpty == null || forEmpty.size() <= 0) {
			return;
		}
		// 处理外键关联数据
		for (JSONObject main : forEmpty) {
			// Each row is wrapped as new data with its _id as id, so only back-references are
			// added.
			DesignFormData newData = new DesignFormData(thisCode, main);
			newData.setId(main.getString("_id"));
			this.updateTwoWayRelation(thisCode, relationFields, newData, null, UPDATE_OPERATION);
		}
	}

	@Override
	public void updateLinkRecordDataForUpdate(String thisCode, List<JSONObject> relationFields, DesignFormData newData,
			DesignFormData oldData) {
		// Runs two passes: a LOGIC_DELETE pass over the old data, which strips its id from linked
		// back-lists (and logically deletes its sub-table rows), then an UPDATE pass that adds the
		// new data's id.
		if (relationFields == null || relationFields.size() <= 0) {
			return;
		}
		//外部键双向关联更新
		this.updateTwoWayRelation(thisCode, relationFields, oldData, null, LOGIC_DELETE_OPERATION);
		this.updateTwoWayRelation(thisCode, relationFields, newData, null, UPDATE_OPERATION);
	}


	@Override
	public boolean checkUniqueForField(String thisCode, String model, String val, String dataId) {
		// An empty value is always treated as unique.
		if (oConvertUtils.isEmpty(val)) {
			return true;
		}
		Query queryWrapper = new Query();
		queryWrapper.addCriteria(Criteria.where(model).is(val));
		// Logically deleted rows do not count, and the record itself is excluded when its id is
		// given.
		queryWrapper.addCriteria(Criteria.where("del_flag").is(CommonConstant.DEL_FLAG_0));
		if(oConvertUtils.isNotEmpty(dataId)){
			queryWrapper.addCriteria(Criteria.where("_id").ne(dataId));
		}
		// The value is unique only when no other live row has it.
		return this.mongoTemplate.count(queryWrapper, thisCode) == 0;
	}

	@Override
	protected Long countByField(String code, String model, String value) {
		// 构建查询条件
		DesformSuperQueryGroup queryGroup = this.buildLinkRecordQuery(model, value);
		// The base class builds a group query for the value, and only rows with del_flag
		// INDEX_ZERO are counted.
		List<Criteria> andQuery = new ArrayList<>();
		andQuery.add(DesformQueryUtils.toGroupCriteria(queryGroup, false));
		andQuery.add(Criteria.where("del_flag").is(DesformConstants.INDEX_ZERO));
		Query query = Query.query(new Criteria().andOperator(andQuery));
		return this.mongoTemplate.count(query, code);
	}

	/**
	 * Fills a field's default value from another form's data, either as an aggregate or from
	 * records picked by a sort order.
	 */
	@Override
	public Object queryADefValLinkageData(ADefValLinkageVo vo, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
		DesformSuperQueryGroup desformSuperQueryGroup = DesformQueryUtils.parseSuperQueryGroup(vo.getSuperQueryString(), null);
		Page<DesignFormData> page = new Page<>(1, 1);
		if (vo.getOperation() == null) {
			vo.setOperation(DesformOperationEnum.FIRST);
		}
		// 关联查询条数
		if (vo.isMultiple()) {
			// Multi-value linkages fetch up to maxRecordCount records, 200 when unset.
			page.setSize(vo.getMaxRecordCount() == null ? 200 : vo.getMaxRecordCount());
		}
		boolean isAsc = true, isCount = false, isCustomSort = false, isIgnore = false;
		// Cases fall through on purpose. IGNORE sets isIgnore, isCustomSort and isAsc false;
		// CUSTOM_SORT sets isCustomSort and isAsc false; FIRST sets isAsc false; LAST keeps isAsc
		// true. So FIRST sorts create_time descending and LAST ascending.
		switch (vo.getOperation()) {
			case COUNT:
				isCount = true;
			case MAX:
			case MIN:
			case AVG:
			case SUM:
				String field = "";
				// COUNT needs no field; the other aggregates read the first linkage's linkModel
				// and give up with an empty string when no linkage is configured.
				if (!isCount) {
					if (vo.getLinkages().isEmpty()) {
						logger.error("聚合时非count操作，linkages不能为空");
						return "";
					}
					field = vo.getLinkages().get(0).getLinkModel();
				}
				Result<?> aggregateResult = this.queryOperation(vo.getDesformCode(), vo.getOperation(), field, desformSuperQueryGroup, desformExtentdParam);
				if (aggregateResult.isSuccess()) {
					return aggregateResult.getResult();
				}
				break;
			case IGNORE:
				isIgnore = true;
			case CUSTOM_SORT:
				isCustomSort = true;
			case FIRST:
				isAsc = false;
			case LAST:
				page.setOrders(DesformQueryUtils.buildOrders("create_time", isAsc ? "asc" : "desc", isCustomSort ? vo.getSortString() : null));
				if (isIgnore) {
					// 设置分页数量为2：当返回2行以上时，则给出空值
					page.setSize(2);
				}
				// A failed page query or no matching records falls through to the empty-string
				// result.
				Result<?> pageResult = this.queryPage(vo.getDesformCode(), page, desformSuperQueryGroup, desformExtentdParam);
				if (pageResult.isSuccess()) {
					Page<DesignFormData> pageData = (Page<DesignFormData>) pageResult.getResult();
					if (!CollectionUtils.isEmpty(pageData.getRecords())) {
						// With IGNORE the page size is 2, so two rows mean duplicate matches and
						// the value is cleared.
						if (isIgnore && pageData.getRecords().size() > 1) {
							// 出现重复录入时，清空值
							return "";
						} else if (vo.isDesignSubMode()) {
							// 设计子表模式
							List<JSONObject> linkageData = this.buildLinkageRecords(vo, pageData.getRecords());
							return linkageData;
						} else {
							String model = vo.getLinkages().get(0).getLinkModel();
							// Multi-value mode returns the linkModel value of each fetched record;
							// otherwise only the first record's value is returned.
							if (vo.isMultiple()) {
								List<String> linkageData = new ArrayList<>();
								for (DesignFormData data : pageData.getRecords()) {
									linkageData.add(data.getDesformData().getString(model));
								}
								return linkageData;
							} else {
								return pageData.getRecords().get(0).getDesformData().getString(model);
							}
						}
					}
				}
				break;
			default:
				break;
		}
		return "";
	}

	/**
	 * build linkage records
	 *
	 * @param vo           vo
	 * @param dataList dataList
	 * @return List
	 */
	private List<JSONObject> buildLinkageRecords(ADefValLinkageVo vo, List<DesignFormData> dataList) {
		// For each record, each linkage copies the record's linkModel value into a result field
		// named by the linkage's model.
		List<JSONObject> linkageRecords = new ArrayList<>();
		for (DesignFormData data : dataList) {
			JSONObject desformData = data.getDesformData();
			JSONObject linkValue = new JSONObject();
			for (ADefValLinkageVo.LinkageItem item : vo.getLinkages()) {
				Object value = desformData.get(item.getLinkModel());
				linkValue.put(item.getModel(), value);
			}
			linkageRecords.add(linkValue);
		}
		return linkageRecords;
	}

	/**
	 * Auto complete data source
	 *
	 * @param desformCode desformCode
	 * @param model       field model
	 * @return dict model list
	 */
	@Override
	public List<DictModel> linkFormGetOptions(String desformCode, String model) {
		// No criteria and no sort type: all rows are grouped and sorted by the default ascending
		// order.
		return queryGroupedOptions(desformCode, model, (Criteria)null, null);
	}

	@Override
	public List<DictModel> linkDataGetOptions(String desformCode, String model, String superQueryParams, DesformSortType sortType)
			throws UnsupportedEncodingException {
		// Each super-query's conditions are combined with AND when its match type is AND,
		// otherwise with OR, and the groups are combined the same way under the group's match
		// type. Groups AND [x] and OR [y,z] under a group type of AND give x AND (y OR z).
		DesformSuperQueryGroup desformSuperQueryGroup = DesformQueryUtils.parseSuperQueryGroup(superQueryParams, new HashMap<>());
		List<DesformSuperQuery> queryList = desformSuperQueryGroup.getSuperQueryGroup();
		Criteria criteria = new Criteria();
		List<Criteria> criteriaList = new ArrayList<>();
		for (DesformSuperQuery item : queryList) {
			List<Criteria> tempCriteriaList = DesformQueryUtils.toCriteriaList(item, false);
			if (!CollectionUtils.isEmpty(tempCriteriaList)) {
				if (MatchTypeEnum.AND.equals(item.getMatchType())) {
					criteriaList.add(new Criteria().andOperator(tempCriteriaList));
				} else { // 没有指定为and时，默认为or查询
					criteriaList.add(new Criteria().orOperator(tempCriteriaList));
				}
			}
		}
		if (!CollectionUtils.isEmpty(criteriaList)) {
			if (MatchTypeEnum.AND.equals(desformSuperQueryGroup.getMatchType())) {
				criteria.andOperator(criteriaList);
			} else { // 没有指定为and时，默认为or查询
				criteria.orOperator(criteriaList);
			}
		}
		return queryGroupedOptions(desformCode, model, criteria, sortType);
	}

	/**
	 * Auto complete data source grouping aggregation
	 *
	 * @param desformCode desformCode
	 * @param model       field model
	 * @param criteria    criteria
	 * @param sortType    sortType
	 * @return dict model list
	 */
	private List<DictModel> queryGroupedOptions(String desformCode, String model, Criteria criteria, DesformSortType sortType) {
		// A null sort type defaults to OPT_ASC.
		if (sortType == null) {
			sortType = DesformSortType.OPT_ASC;
		}
		// Each distinct field value becomes one group, and order_num takes the first or last value
		// of the sort field within it.
		GroupOperation groupBy = Aggregation.group(model);
		// Groups sort by order_num in the chosen direction, with ties broken by the grouped value
		// descending.
		SortOperation sort = Aggregation.sort(
			Sort.by(
				new Sort.Order(sortType.isAsc() ? Sort.Direction.ASC : Sort.Direction.DESC, "order_num"),
				new Sort.Order(Sort.Direction.DESC, "_id")
			));
		GroupOperation addField;
		String field = sortType.getField() == null ? model : sortType.getField();
		if (sortType.isAsc()) {
			addField = groupBy.first(field).as("order_num");
		} else {
			addField = groupBy.last(field).as("order_num");
		}
		Aggregation aggregation;
		if (criteria == null) {
			aggregation = Aggregation.newAggregation(addField, sort);
		} else {
			// 构建查询操作
			MatchOperation match = Aggregation.match(criteria);
			aggregation = Aggregation.newAggregation(match, addField, sort);
		}
		logger.debug("MongoDB 聚合条件: {}", aggregation);
		// 执行聚合操作
		AggregationResults<JSONObject> results = mongoTemplate.aggregate(aggregation, desformCode, JSONObject.class);
		logger.debug("MongoDB 聚合结果: {}", JSON.toJSONString(results.getMappedResults()));
		List<DictModel> rows = new ArrayList<>();
		for (JSONObject document : results) {
			// Groups whose value is empty are left out, and each option uses the same string as
			// value and text.
			String value = document.getString("_id");
			// 空值不展示
			if (oConvertUtils.isNotEmpty(value)) {
				DictModel dictModel = new DictModel();
				dictModel.setValue(value);
				dictModel.setText(value);
				rows.add(dictModel);
			}
		}
		return rows;
	}

	/**
	 * Returns the minimum and maximum of one field across the records whose ids are listed in val,
	 * or null when val is empty.
	 */
	public DateStats getDateStats(String desformCode, String model, Object val) {
		if (oConvertUtils.isEmpty(val)) {
			return null;
		}
		List<String> ids = this.parseIdList(val);
		// 定义聚合管道操作
		Criteria criteria = Criteria.where("_id").in(ids);
		Aggregation aggregation = Aggregation.newAggregation(
				Aggregation.match(criteria),
				Aggregation.group()
			.min(model).as("minDate")
			.max(model).as("maxDate")
		);
		// 执行聚合查询
		AggregationResults<DateStats> result = mongoTemplate.aggregate(aggregation, desformCode, DateStats.class);
		return result.getUniqueMappedResult();
	}

	@Override
	public List<DesignFormData> list(DesformQuery desformQuery) {
		String desformCode = desformQuery.getDesformCode();
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootBizTipException("表单编码不能为空");
		}
		Query query = new Query();
		// A null queryDeleted applies no del_flag filter, false keeps only live rows, and true
		// also applies no filter.
		if (desformQuery.getQueryDeleted() != null) {
			if (!desformQuery.getQueryDeleted()) {
				query.addCriteria(new Criteria("del_flag").is(DesformConstants.INDEX_ZERO));
			}
		}
		Collection<String> queryFields = desformQuery.getQueryFields();
		// A field list limits the returned fields through a projection.
		if (!CollectionUtils.isEmpty(queryFields)) {
			query.fields().include(queryFields.toArray(new String[0]));
		}
		List<JSONObject> jsonList = this.mongoTemplate.find(query, JSONObject.class, desformCode);
		List<DesignFormData> resultList = new ArrayList<>();
		for (JSONObject json : jsonList) {
			resultList.add(new DesignFormData(desformCode, json));
		}
		return resultList;
	}

	/**
	 * Only the new record's data map is used for the update.
	 */
	@Override
	public boolean updateWithOldData(String code, DesignFormData newData, DesignFormData oldData) {
		// 入参均不为null
		return this.updateWithOldData(code, newData.getDesformData(), oldData.getDesformData());
	}

	@Override
	public boolean updateWithOldData(String desformCode, JSONObject newData, JSONObject oldData) {
		// Sets every key of newData except _id on the stored document; keys not in newData stay
		// untouched. A missing _id returns false.
		String id = newData.getString("_id");
		if (oConvertUtils.isEmpty(id)) {
			return false;
		}
		Query query = Query.query(Criteria.where("_id").is(id));
		Update update = null;
		for (String model : newData.keySet()) {
			if ("_id".equals(model)) {
				continue;
			}
			if (update == null) {
				update = Update.update(model, newData.get(model));
			} else {
				update.set(model, newData.get(model));
			}
		}
		if (update != null) {
			UpdateResult updateResult = this.mongoTemplate.updateFirst(query, update, desformCode);
			// Returns true only when the document actually changed, so writing identical values
			// returns false.
			return updateResult.getModifiedCount() > 0;
		}
		return false;
	}

	@Override
	public List<JSONObject> getMainData(String mainCode, String subTableModel, String subTableFieldName, Set<Object> subDataIds) {
		// 构建聚合管道操作
		List<AggregationOperation> operations = new ArrayList<>();
		// MATCH 阶段：过滤出符合条件的数据
		Criteria matchCriteria = Criteria.where(subTableModel)
			.in(subDataIds)
			.and("del_flag")
			.is(DesformConstants.INDEX_ZERO);
		// Live main records whose sub-table field contains any of the given sub ids match; a field
		// holding an array matches when any element is listed.
		operations.add(Aggregation.match(matchCriteria));

		// SORT 阶段：按create_time降序排序
		List<Sort.Order> sortOrders = new ArrayList<>();
		// Sorting newest first before grouping makes the first record kept in each group the most
		// recent one.
		sortOrders.add(new Sort.Order(Sort.Direction.DESC, "create_time"));
		operations.add(Aggregation.sort(Sort.by(sortOrders)));
		// 按关联字段分组，每组取第一条
		operations.add(Aggregation.group(subTableModel).first("$$ROOT").as("first"));
		// The kept record replaces the group document, restoring the original field layout.
		operations.add(Aggregation.replaceRoot("first"));

		// PROJECT 阶段：指定只保留特定字段
		operations.add(Aggregation.project("_id", subTableModel, subTableFieldName));
		Aggregation aggregation = Aggregation.newAggregation(operations);
		// Only _id, the sub-table field and the named field are returned, one document per
		// distinct sub-table field value.
		return mongoTemplate.aggregate(aggregation, mainCode, JSONObject.class).getMappedResults();
	}
}

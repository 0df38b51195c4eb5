/*
 * Reads and writes design-form records in MongoDB, with one collection per form code, as the Mongo
 * implementation of the form data service. Reads turn super queries or list-view settings into
 * Criteria and run either a find or an aggregation pipeline. Paged reads pair skip/limit with a
 * separate count, and records are then translated through the shared translation service. Writes
 * go through the CRUD service and then run side effects in a fixed order: Online form sync, custom
 * URL callback, notices, two-way link-record upkeep, tree-parent sync, logs and process signals.
 * Forms with hidden status read and write their parent form's collection, and dropdown options
 * come from grouping distinct field values.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.mongodb.client.result.UpdateResult;

import javax.servlet.http.HttpServletRequest;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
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
import org.jeecg.common.util.AssertUtils;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.RestUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.ColumnConstants;
import org.jeecg.modules.online.desform.constant.SortOrder;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.callback.widget.WidgetTypeAction;
import org.jeecg.modules.online.desform.dict.convert2.DesformDataConverter;
import org.jeecg.modules.online.desform.datafactory.source.MongoDataFactory;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.datafactory.inter.service.base.DesformDataServiceBase;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.BaseColumn;
import org.jeecg.modules.online.desform.mongo.model.DateStats;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.SummaryModel;
import org.jeecg.modules.online.desform.mongo.service.IDataMongoCurdService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.mongo.util.DesformMongoUtils;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.service.IDesignFormVersionService;
import org.jeecg.modules.online.desform.service.oa.OaSignService;
import org.jeecg.modules.online.desform.translate2.DesformTranslService;
import org.jeecg.modules.online.desform.translate.model.TranslateConfig;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.vo.ADefValLinkageVo;
import org.jeecg.modules.online.desform.vo.BatchUpdateModel;
import org.jeecg.modules.online.desform.vo.DesformOperationEnum;
import org.jeecg.modules.online.desform.vo.DesformPageVo;
import org.jeecg.modules.online.desform.vo.LinkRecordSummary;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.DesformQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DuplicateKeyException;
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
 * Spring only registers this bean when the MongoDataFactory condition matches. Most dependencies
 * reach the base class through the constructor and are reused by the helpers there.
 */
@Slf4j
@Conditional(MongoDataFactory.class)
@Service("designFormDataMongoServiceImpl")
public class DesignFormDataMongoServiceImpl extends DesformDataServiceBase implements IDesignFormDataService {

	/**
	 * Used directly for finds, counts, aggregations and multi-document updates, while
	 * single-record saves, updates and deletes go through dataMongoCurdService.
	 */
	@Autowired
	private MongoTemplate mongoTemplate;

	/** 表单数据操作接口 **/
	@Autowired
	IDataMongoCurdService dataMongoCurdService;

	/** 列表设计器接口 **/
	@Autowired
	IDesignFormListViewService designFormListViewService;

	@Lazy
	@Autowired
	IDesformViewDao desformViewDao;

	@Autowired
	@Lazy
	ILowAppBaseApi lowAppBaseApi;

	@Autowired
	public DesignFormDataMongoServiceImpl(JeecgBaseConfig jeecgBaseConfig, RedisUtil redisUtil,
										  @Lazy ISysBaseAPI sysBaseApi, @Lazy OaSignService oaSignService,
										  @Lazy DesformTranslService translService, @Lazy IDesignFormService desformService,
										  @Lazy IDesignFormVersionService desformVersionService,
										  @Lazy ISignalProcessStartApi signalProcessStartApi,
										  @Lazy IOnlineBaseExtApi onlineBaseExtApi) {
		super(jeecgBaseConfig, redisUtil, sysBaseApi, translService, oaSignService, desformService, desformVersionService, signalProcessStartApi, onlineBaseExtApi);
	}

	/**
	 * Action codes for updateTwoWayRelations. There, DELETE_ACTION and LOGIC_DELETE_ACTION both
	 * count as deletion, and only LOGIC_DELETE_ACTION turns sub-table removal into a logical
	 * delete.
	 */
	private final String UPDATE_ACTION = "UPDATE";
	private final String DELETE_ACTION = "DELETE";
	private final String LOGIC_DELETE_ACTION = "LOGIC_DELETE";

	/**
	 * Plain paged find for a super query. Records are filtered by del_flag: with no del_flag
	 * parameter only DEFAULT_MODE records are returned, otherwise the first parameter value is
	 * used.
	 */
	@Override
	public Result<IPage<DesignFormData>> pageList(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery) {
		Result result = new Result();
		Query query = DesformQueryUtils.fillMongoQuery(superQuery);
		
		String delFlagValue = DesformQueryUtils.getFirstParameter("del_flag", superQuery.getParameterMap());
		if(oConvertUtils.isEmpty(delFlagValue)) {
			Criteria delFlagCriteria = new Criteria("del_flag").is(DesformConstants.DEFAULT_MODE);
			query.addCriteria(delFlagCriteria);
		}else {
			// The parameter is parsed with Integer.parseInt, so a non-numeric del_flag value
			// throws NumberFormatException instead of returning a result.
			Criteria delFlagCriteria = new Criteria("del_flag").is(Integer.parseInt(delFlagValue));
			query.addCriteria(delFlagCriteria);
		}
		
		result.setMessage("查询成功");
		Page pageList = pageByQuery(page, desformCode, query);
		DesignForm designForm = desformService.getByCode(desformCode);
		translService.translateFormDataList(designForm, pageList.getRecords());
		result.setResult(pageList);
		return result;
	}

	/**
	 * Passes queryList=true, so the result is the full list of matching aggregated records, sorted
	 * but neither paged nor translated. BeanUtils copies the fields of the inner Result into a
	 * fresh Result.
	 */
	@Override
	public Result<List<DesignFormData>> queryList(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String username) throws UnsupportedEncodingException {
		Result result = new Result();
		Result get = queryDesignFormData(desformCode, page, superQuery, username, true);
		BeanUtils.copyProperties(get, result);
		return result;
	}

	/**
	 * Passes queryList=false, so the result is a DesformPageVo with translation data, the
	 * super-query flag and any summary values.
	 */
	@Override
	public Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String username) throws UnsupportedEncodingException {
		Result result = new Result();
		Result get = queryDesignFormData(desformCode, page, superQuery, username, false);
		BeanUtils.copyProperties(get, result);
		return result;
	}

	/**
	 * Group-query variant. It filters with a plain Query instead of an aggregation pipeline, see
	 * queryDesignFormDataByGroup.
	 */
	@Override
	public Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page, DesformSuperQueryGroup desformSuperQueryGroup, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
		Result result = new Result();
		Result get = queryDesignFormDataByGroup(desformCode, page, desformSuperQueryGroup, desformExtentdParam);
		BeanUtils.copyProperties(get, result);
		return result;
	}

	/**
	 * Writes the operation type and field onto the caller's extended parameter object and passes a
	 * null page. The non-null operation type is what sends queryDesignFormDataByGroup to its
	 * single-value aggregate branch.
	 */
	@Override
	public Result<?> queryOperation(String desformCode, DesformOperationEnum operationType, String operationField, DesformSuperQueryGroup desformSuperQueryGroup, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
		Result result = new Result();
		desformExtentdParam.setOperationType(operationType);
		desformExtentdParam.setOperationField(operationField);

		Result get = queryDesignFormDataByGroup(desformCode, null, desformSuperQueryGroup, desformExtentdParam);
		BeanUtils.copyProperties(get, result);
		return result;
	}

	@Override
	public List<DesignFormData> list(String desformCode, DesformSuperQuery superQuery) {
		Query query = DesformQueryUtils.fillMongoQuery(superQuery);
		return findByQuery(desformCode, query);
	}

	/**
	 * A null query becomes an empty Query, which matches every document in the collection named by
	 * desformCode. Each document is wrapped as a DesignFormData bound to that code.
	 */
	private List<DesignFormData> findByQuery(String desformCode, Query query) {
		if(query == null) {
			query = new Query();
		}

		log.debug("mongodb 查询条件，desformCode：{}，query：{}", desformCode, query);
		return mongoTemplate.find(query, Document.class, desformCode).stream()
				.map(document -> new DesignFormData(desformCode, document))
				.collect(Collectors.toList());
	}

	/**
	 * A null list becomes an empty pipeline, which returns every document. The pipeline is logged
	 * at info level in its rendered document form before it runs.
	 */
	private List<DesignFormData> aggregateDataList(String desformCode, List<AggregationOperation> operations) {
		if(operations == null) {
			operations = new ArrayList<>();
		}
		Aggregation agg = Aggregation.newAggregation(operations);
		log.info("mongodb aggregation: {}", JSON.toJSONString(agg.toDocument(desformCode, Aggregation.DEFAULT_CONTEXT)));

		return mongoTemplate.aggregate(agg, desformCode, Document.class).getMappedResults().stream()
				.map(document -> new DesignFormData(desformCode, document))
				.collect(Collectors.toList());
	}

	/**
	 * List-view query over an aggregation pipeline. It resolves the form, loads the list view,
	 * fixes the sort order, then builds linkage stages, a match stage and an optional projection.
	 * The queryList flag then chooses between a flat sorted list and a translated page with
	 * link-field data and summaries. The debug timings log each step.
	 */
	private Result<?> queryDesignFormData(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String username, boolean queryList) throws UnsupportedEncodingException {
		long startTime = System.currentTimeMillis();
		Result result = new Result();

		DesignForm designForm = getDesignFormByCode(desformCode);
		long endTime1 = System.currentTimeMillis();
		log.debug(" 1 查询设计表单， 代码执行耗时：" + (endTime1 - startTime) + "毫秒");
		if (designForm == null) {
			result.setCode(CommonConstant.SC_INTERNAL_NOT_FOUND_404);
			result.setMessage("表单不存在");
			result.setSuccess(false);
			return  result;
		}
		// A hidden-status form has no collection of its own; its data lives in the parent form's
		// collection.
		String queryDesformCode = designForm.getDesformCode();
		if(DesformConstants.HIDDEN_STATUS.equals(designForm.getDesformType())){
			queryDesformCode = designForm.getParentCode();
		}
		// Only an explicit list view id triggers the field projection below. Without it, whole
		// documents are returned.
		boolean hasListView = oConvertUtils.isNotEmpty(superQuery.getListViewId());

		ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, superQuery.getListViewId(), username);
		long endTime2 = System.currentTimeMillis();
		log.debug(" 2 查询右侧的排序配置， 代码执行耗时：" + (endTime2 - endTime1) + "毫秒");

		List top5List = DesformQueryUtils.collectFieldOptions(designForm);
		listViewModel.setFieldList(top5List);

		// Without a configured order, records sort by create_time, newest first. These orders are
		// handed to appendMissingOrders together with the page, whose orders are later turned into
		// sort stages.
		List<OrderItem> orderList = listViewModel.getOrderList();
		if(CollectionUtils.isEmpty(orderList)){
			orderList = new ArrayList<>();
			orderList.add(OrderItem.desc("create_time"));
		}
		DesformQueryUtils.appendMissingOrders(page, orderList);

		result.setMessage("查询成功");
		List<AggregationOperation> operations = new ArrayList<>();
		// Runs before the match stage is added, so whatever linkage stages it appends come first
		// in the pipeline.
		DesformQueryUtils.appendLinkageOperations(operations, superQuery, listViewModel);

		List<Criteria> criteriaList = designFormListViewService.getQueryCriterias(username, designForm, superQuery, listViewModel);
		Query query = new Query();
		// With no criteria, no match stage is added and the count query stays empty, so the total
		// covers the whole collection. Otherwise the same Criteria drives both the pipeline match
		// and the count in pageByAggregation.
		if(!CollectionUtils.isEmpty(criteriaList)) {
			Criteria criteria = new Criteria();
			criteria.andOperator(criteriaList);

			MatchOperation matchOperation = Aggregation.match(criteria);
			operations.add(matchOperation);
			query = new Query(criteria);
			log.debug("MongoDB 查询条件: {}", JSON.toJSONString(matchOperation.toDocument(Aggregation.DEFAULT_CONTEXT)));
		}

		if(hasListView) {
			Set<String> needFields = collectNeedFields(designForm, listViewModel);
			// When the query has a parent field (tree lists), __HAS_CHILD is also kept in the
			// projection.
			if(oConvertUtils.isNotEmpty(superQuery.getParentField())){
				needFields.add("__HAS_CHILD");
			}
			ProjectionOperation fieldOperation = Aggregation.project(needFields.toArray(new String[0]));
			operations.add(fieldOperation);
			log.debug("MongoDB 查询字段: {}", JSON.toJSONString(fieldOperation.toDocument(Aggregation.DEFAULT_CONTEXT)));
		}

		// List mode appends sort stages after any projection and adds no skip or limit. That is
		// why collectNeedFields keeps the order columns: a sort field left out of the projection
		// could not sort.
		if (queryList) {
			List<AggregationOperation> sortOperations = DesformQueryUtils.buildSortOperations(page.orders());
			if(!CollectionUtils.isEmpty(sortOperations)) {
				operations.addAll(sortOperations);
			}
			result.setResult(aggregateDataList(queryDesformCode, operations));
			long endTime3 = System.currentTimeMillis();
			log.debug(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
		} else {
			// Page mode: sort, skip and limit stages are appended by pageByAggregation, and the
			// records are then translated.
			DesformPageVo res = new DesformPageVo(pageByAggregation(page, queryDesformCode, operations, query));
			long endTime3 = System.currentTimeMillis();
			log.debug(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
			JSONObject translData = translService.translateFormDataList(designForm, res.getRecords());
			long endTime4 = System.currentTimeMillis();
			log.debug(" 4 翻译列表数据， 代码执行耗时：" + (endTime4 - endTime3) + "毫秒");
			res.setTranslData(translData);
			res.setHasSuperQuery(superQuery.hasQuery());
			if(superQuery.isQueryLinkField()) {
				queryLinkFieldData(designForm, res.getRecords(), true);
			}
			long endTime5 = System.currentTimeMillis();
			log.debug(" 5 翻译他表字段， 代码执行耗时：" + (endTime5 - endTime4) + "毫秒");
			// Each summary with a non-empty type is computed by the view DAO over the same
			// criteria list as the page, so the totals cover every matching record, not just the
			// current page. The result is written back into the SummaryModel's val.
			List<SummaryModel> summaryList = listViewModel.getSummaryList();
			if (!CollectionUtils.isEmpty(summaryList)) {
				log.debug(" >>> 表单视图计算合计，summaryList={}", summaryList.toString());
				for (SummaryModel sm : summaryList) {
					String type = sm.getType();
					if (oConvertUtils.isNotEmpty(type)) {
						String field = sm.getField();
						String val = desformViewDao.statisticalValueByCriteria(queryDesformCode, field, type, criteriaList);
						sm.setVal(val);
					}
				}
			}
			res.setSummaryList(summaryList);
			long endTime6 = System.currentTimeMillis();
			log.debug(" 6 计算合计， 代码执行耗时：" + (endTime6 - endTime5) + "毫秒");
			result.setResult(res);
		}
		long endTime7 = System.currentTimeMillis();
		log.debug(" 7 从开始到查询表单结束， 总计代码执行耗时：" + (endTime7 - startTime) + "毫秒");
		return result;
	}

	/**
	 * Same flow as queryDesignFormData, but the filter comes as a single Criteria from the
	 * list-view service and runs through a Query. That lets the page use pageByQuery and the
	 * aggregate branch reuse the same Criteria.
	 */
	private Result<?> queryDesignFormDataByGroup(String desformCode, Page<DesignFormData> page, DesformSuperQueryGroup superQueryGroup, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
		long startTime = System.currentTimeMillis();
		Result result = new Result();

		DesignForm designForm = getDesignFormByCode(desformCode);
		long endTime1 = System.currentTimeMillis();
		log.debug(" 1 查询设计表单， 代码执行耗时：" + (endTime1 - startTime) + "毫秒");
		if (designForm == null) {
			result.setCode(CommonConstant.SC_INTERNAL_NOT_FOUND_404);
			result.setMessage("表单不存在");
			result.setSuccess(false);
			return  result;
		}

		String queryDesformCode = designForm.getDesformCode();
		if (DesformConstants.HIDDEN_STATUS.equals(designForm.getDesformType())) {
			queryDesformCode = designForm.getParentCode();
		}
		boolean hasListView = oConvertUtils.isNotEmpty(desformExtentdParam.getListViewId());

		ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, desformExtentdParam.getListViewId(), desformExtentdParam.getUsername());
		long endTime2 = System.currentTimeMillis();
		log.debug(" 2 查询右侧的排序配置， 代码执行耗时：" + (endTime2 - endTime1) + "毫秒");

		List top5List = DesformQueryUtils.collectFieldOptions(designForm);
		listViewModel.setFieldList(top5List);

		List<OrderItem> orderList = listViewModel.getOrderList();
		if(orderList == null || orderList.size() == 0){
			orderList = new ArrayList<OrderItem>();
			orderList.add(OrderItem.desc("create_time"));
		}
		DesformQueryUtils.appendMissingOrders(page, orderList);

		result.setMessage("查询成功");
		Query query = new Query();
		// A null Criteria leaves the query empty, so paging, counting and summaries all cover the
		// whole collection.
		Criteria criteria = designFormListViewService.getQueryCriteriasGroup(desformExtentdParam.getUsername(), designForm, superQueryGroup, listViewModel, desformExtentdParam);
		if (criteria != null) {
			query = new Query(criteria);
			log.debug("MongoDB 查询条件: {}", query);
		}

		if (hasListView) {
			Set<String> needFields = collectNeedFields(designForm, listViewModel);
			if(oConvertUtils.isNotEmpty(desformExtentdParam.getParentField())){
				needFields.add("__HAS_CHILD");
			}
			// Here the projection is a Query field inclusion, unlike the $project stage used in
			// the pipeline variant.
			query.fields().include(needFields.toArray(new String[0]));
			log.debug("MongoDB 查询字段: {}", JSON.toJSONString(query.getFieldsObject()));
		}

		Boolean queryList = false;

		if (queryList) {
			DesformQueryUtils.applySortToQuery(page.orders(), query);
			result.setResult(findByQuery(queryDesformCode, query));
			long endTime3 = System.currentTimeMillis();
			log.debug(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
		} else if (desformExtentdParam.getOperationType() != null) {
			Object res = queryAggregateValue(queryDesformCode, desformExtentdParam.getOperationType(), desformExtentdParam.getOperationField(), criteria);
			result.setResult(res);
			long endTime3 = System.currentTimeMillis();
			log.debug(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
		} else {
			// Page branch: count and find share the query, and the records are then translated and
			// get optional link-field data and summaries.
			DesformPageVo res = new DesformPageVo(pageByQuery(page, queryDesformCode, query));
			long endTime3 = System.currentTimeMillis();
			log.debug(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
			JSONObject translData  = translService.translateFormDataList(designForm, res.getRecords());
			res.setTranslData(translData);
			long endTime4 = System.currentTimeMillis();
			log.debug(" 4 翻译mogodb数据， 代码执行耗时：" + (endTime4 - endTime3) + "毫秒");
			res.setHasSuperQuery(superQueryGroup.hasQuery());
			if(desformExtentdParam.getQueryLinkField()) {
				queryLinkFieldData(designForm, res.getRecords(), true);
				long endTime5 = System.currentTimeMillis();
				log.debug(" 5 翻译他表字段， 代码执行耗时：" + (endTime5 - endTime4) + "毫秒");
			}
			List<SummaryModel> summaryList = listViewModel.getSummaryList();
			if (summaryList != null && summaryList.size() > 0) {
				for (SummaryModel sm : summaryList) {
					String type = sm.getType();
					if (oConvertUtils.isNotEmpty(type)) {
						String field = sm.getField();
						// The single-Criteria overload of the DAO, matching the Criteria this
						// method filters with.
						String val = desformViewDao.statisticalValueByCriteria(queryDesformCode, field, type, criteria);
						sm.setVal(val);
					}
				}
			}
			res.setSummaryList(summaryList);
			result.setResult(res);
			long endTime5 = System.currentTimeMillis();
			log.debug(" 6 计算合计值， 代码执行耗时：" + (endTime5 - endTime4) + "毫秒");
		}
		return result;
	}
	
	/**
	 * 通过布局设计json配置，收集列表需要显示的相关字段
	 * 
	 * @param designForm 设计表单对象
	 * @param listViewModel 列表视图对象
	 * @return 需要显示的字段集合
	 */
	private Set<String> collectNeedFields(DesignForm designForm, ListViewModel listViewModel) {
		// Builds the projection field set in one of two modes. With a customised column list
		// (showColumnIsDiy), only columns marked shown are kept, and design keys are mapped to
		// model names. Otherwise the design JSON is walked and up to 50 data fields are collected,
		// with the shown system columns added after them. Columns marked hidden (show=false) go
		// into noNeedFields first and veto fields in both modes. The title field, the order
		// columns and a fixed set of system fields are always added at the end.
		Set<String> needFields = new HashSet<>();
		Set<String> noNeedFields = new HashSet<>();

		List<BaseColumn> showColumnList = listViewModel.getShowColumnList();
		if(!CollectionUtils.isEmpty(showColumnList)) {
			for(BaseColumn column : showColumnList) {
				if (column.getShow() != null && !column.getShow()) {
					noNeedFields.add(column.getField());
				}
			}
		}

		List<BaseColumn> systemColumnList = listViewModel.getSystemColumnList();
		List<BaseColumn> columnList = listViewModel.getColumnList();
		if(listViewModel.isShowColumnIsDiy() && !CollectionUtils.isEmpty(columnList)) {
			for (BaseColumn column : columnList) {
				if(noNeedFields.contains(column.getField())) {
					continue;
				}
				if (column.getShow() != null && column.getShow()) {
					needFields.add(column.getField());
				}
			}
			// 设计器字段按key配置时，替换成对应的model字段
			if(!needFields.isEmpty()){
				// A column stored by widget key is swapped for that widget's model, the name the
				// data is stored under. For example, a needed key k1 on a widget whose model is m1
				// leaves m1 in the set instead of k1.
				DesformWidgetUtil.applyToDesignJson(designForm, (type, item, parent) -> {
					String key = item.getString("key");
					if(needFields.contains(key)){
						String model = item.getString("model");
						needFields.remove(key);
						needFields.add(model);
					}
				});
			}
		}else{
			Set<WidgetTypes> ignores = new HashSet<>(Arrays.asList(
					WidgetTypes.BUTTON, WidgetTypes.BUTTONS, WidgetTypes.GRID, WidgetTypes.CARD,
					WidgetTypes.TABS, WidgetTypes.TEXT, WidgetTypes.DIVIDER, WidgetTypes.BARCODE,
					WidgetTypes.TEXTAREA, WidgetTypes.MARKDOWN, WidgetTypes.EDITOR));
			// An AtomicInteger serves as the counter because the lambda can only capture
			// effectively final locals.
			AtomicInteger count = new AtomicInteger(0);
			DesformWidgetUtil.applyToDesignJson(designForm, (type, item, parent) -> {
				//字段最大数量50
				if(count.get() >= 50){
					return;
				}
				//判断是否已经被删除了
				if (item.getBooleanValue("delFlag")) {
					return;
				}
				//跳过源表单已删除的关联记录
				if(isLinkRecordSourceDeleted(type, item)){
					return;
				}
				//不在查询字段范围内
				if(ignores.contains(type)){
					return;
				}
				// Top-level widgets have a null parent, so their parent type is empty and they are
				// never taken for sub-table children.
				String parentType = parent == null ? "" : parent.getString("type");
				//跳过子表内的字段
				if(WidgetTypes.SUB_TABLE_DESIGN.getType().equals(parentType)){
					return;
				}
				String key = item.getString("key");
				String model = item.getString("model");
				// A hidden column may be recorded by either widget key or model, so both are
				// checked before a field is taken.
				if(!noNeedFields.contains(key) && !noNeedFields.contains(model)){
					//关联字段只取save模式的
					if (WidgetTypes.LINK_FIELD == type) {
						JSONObject options = item.getJSONObject("options");
						String saveType = options.getString("saveType");
						if (!"save".equals(saveType)) {
							return;
						}
					}
					//model为空的字段跳过
					if (oConvertUtils.isEmpty(model)) {
						return;
					}
					needFields.add(model);

					// OA请假时长的附属字段
					if(type == WidgetTypes.OA_LEAVE_DATE_SELECT) {
						needFields.add(model + "_unitValue");
						needFields.add(model + "_unitMode");
						needFields.add(model + "_ts");
					}

					// 高级计算
					String bundleChildType = item.getString("bundleChildType");
					// For example, a calculated widget with model total also needs total_unit and
					// total_text projected.
					if("calc".equals(bundleChildType)) {
						// 存放计算公式的字段
						needFields.add(model + "_unit");
						// 存放计算结果字段描述的字段
						needFields.add(model + "_text");
					}
					count.incrementAndGet();
				}
			});

			// System columns are only consulted in the automatic mode; the customised mode takes
			// them from columnList instead.
			if(!CollectionUtils.isEmpty(systemColumnList)) {
				for (BaseColumn baseColumn : systemColumnList) {
					if(baseColumn.getShow() != null && baseColumn.getShow()){
						needFields.add(baseColumn.getField());
					}
				}
			}
		}

		if(oConvertUtils.isNotEmpty(listViewModel.getTitleField())) {
			needFields.add(listViewModel.getTitleField());
		}

		// Sort columns are kept because in the pipeline the sort stages come after the $project
		// stage.
		if(!CollectionUtils.isEmpty(listViewModel.getOrderList())) {
			for(OrderItem orderItem : listViewModel.getOrderList()) {
				needFields.add(orderItem.getColumn());
			}
		}

		// 强制加上_id及系统字段
		needFields.add("_id");
		needFields.add("create_by");
		needFields.add("create_time");
		needFields.add("update_by");
		needFields.add("update_time");
		needFields.add("bpm_status");
		needFields.add("x_oa_archive_status");
		return needFields;
	}

	/** 关联记录的源表单是否已删除 **/
	private boolean isLinkRecordSourceDeleted(WidgetTypes type, JSONObject widget) {
		if(WidgetTypes.LINK_RECORD == type){
			return widget.getJSONObject("options").getBooleanValue("sourceIsDelete");
		}
		return false;
	}

	/**
	 * 添加单条数据
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<?> addOne(DesignFormData designFormData, boolean isExternal) {
		// Add flow: resolve the form (a hidden form switches to the parent code), fill derived
		// values, sync to an Online form and save to Mongo. It then calls the custom URL and runs
		// the post-save side effects. Any failure after the save is rethrown as
		// JeecgBootException, and rollbackFor=Exception then applies to the transaction.
		if (designFormData == null) {
			return Result.error("designFormData 不能为空！");
		}

		String desformCode = designFormData.getDesformCode();
		if (StringUtils.isEmpty(desformCode)) {
			return Result.error("必须传递 desformCode 参数");
		}

		DesignForm designForm = getDesignFormByCode(desformCode);
		if (designForm == null) {
			return Result.error("表单设计器（" + desformCode + "）不存在");
		}
		// The code is written back onto the form object too, so every later
		// designForm.getDesformCode() in this call uses the parent code.
		if(DesformConstants.HIDDEN_STATUS.equals(designForm.getDesformType())){
			desformCode = designForm.getParentCode();
			designForm.setDesformCode(desformCode);
		}
		designFormData.setDesformId(designForm.getId());
		designFormData.setDesformCode(designForm.getDesformCode());
		designFormData.setDesformName(designForm.getDesformName());
		
		/* 解析布局json */
		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray designList = designJson.getJSONArray("list");
		JSONObject config = designJson.getJSONObject("config");

		/* 归档状态默认值 */
		if (designFormData.getxOaArchiveStatus() == null) {
			designFormData.setxOaArchiveStatus(DesformConstants.ENABLED_FLAG_OFF);
		}

		/* 超时日期 x_oa_timeout_date */
		Object xOaTimeoutDateObj = designFormData.getDesformData().get("x_oa_timeout_date");
		if (oConvertUtils.isNotEmpty(xOaTimeoutDateObj)) {
			try {
				if (xOaTimeoutDateObj instanceof Long) {
					designFormData.setxOaTimeoutDate(new Date((Long) xOaTimeoutDateObj));
				}
			} catch (Exception e) {
				log.warn("超时日期格式错误，无法转换成日期类型", e);
			}
		}

		// A false return aborts the whole add with an exception before anything is saved.
		if (!super.saveLinkRecordTempData(designFormData)) {
			throw new JeecgBootException("保存关联记录的临时数据失败");
		}

		// Widgets are grouped by type once. A type with no widgets maps to no list, so get()
		// returns null, and the helpers below are called with that null.
		Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);

		/* 解析自动编号规则 */
		super.applyAutoNumber(desformCode, specialWidgets.get(WidgetTypes.AUTO_NUMBER), designFormData);

		/* 解析多行文本 */
		super.applyTextCompose(desformCode, specialWidgets, designFormData);

		/* 解析子表数据 */
		super.fillSubTableIds(desformCode, specialWidgets.get(WidgetTypes.SUB_TABLE_DESIGN), designFormData);

		/* 公式数据计算 */
		super.computeFormulas(designFormData, DesformConstants.AUTO_NUMBER_TYPES);

		// 同步保存到Online表单
		HttpMethod method;
		// POST marks this as a create both for the Online sync and for the custom URL request
		// below.
		method = HttpMethod.POST;
		try {
			// Sync runs only when the design config names an Online form. A duplicate-key failure
			// and any other failure both stop the add before the Mongo save, each with its own tip
			// message.
			String onlineFormCode = config.getString("onlineForm");
			if (oConvertUtils.isNotEmpty(onlineFormCode)) {
				designFormData.setOnlineFormCode(onlineFormCode);
				super.syncToOnlineForm(designFormData, designList, method);
			}
		} catch (DuplicateKeyException dke) {
			log.error("同步保存到Online表单失败，违反了唯一索引校验：", dke);
			throw new JeecgBootBizTipException("同步保存到Online表单失败：违反了唯一索引校验");
		} catch (Exception e) {
			log.error("同步保存到Online表单失败", e);
			throw new JeecgBootBizTipException("同步保存到Online表单失败：" + e.getMessage());
		}

		// 临时ID的数据不保存，直接返回
		if ("ONLINE-DATA-TEMP-ID".equals(designFormData.getId())) {
			return Result.OK("添加成功", designFormData.getId());
		}
		// 保存数据到mongodb
		try {

			// Records of a sub-type form are stored under the parent form's id and code, so the
			// save below writes into the parent's collection.
			if(CommonConstant.DESIGN_FORM_TYPE_SUB.equals(designForm.getDesformType())){
				designFormData.setDesformId(designForm.getParentId());
				designFormData.setDesformCode(designForm.getParentCode());
			}else{
				designFormData.setDesformId(designForm.getId());
			}
			designFormData.setDesformName(designForm.getDesformName());
			save(designFormData.getDesformCode(), designFormData);
			boolean transactional = config.getBooleanValue("transactional");
			boolean customUrlFail;
			try{
				// If the callback throws and the form is transactional, the record just saved is
				// deleted again before the exception moves on. If the form is not transactional,
				// callCustomUrl reports failure through its boolean instead, and the add still
				// succeeds.
				customUrlFail = callCustomUrl(designFormData, designForm, method, transactional);
			}catch(JeecgBootException e){
				// 删除保存的数据
				if (transactional) {
					deleteByIds(designFormData.getDesformCode(), Collections.singletonList(designFormData.getId()));
				}
				throw e;
			}
			// 消息通知
			sendAddNoticeAsync(designFormData, designForm, designList, config, isExternal);
			// 关联记录更新另一方的数据
			updateTwoWayRelations(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), designFormData, null, UPDATE_ACTION);
			// 多层级树
			super.syncTreeParent("ADD", desformCode, specialWidgets, designFormData, null);
			// 记录 表单操作LOG
			super.saveCreateLog(desformCode, designFormData);
			// OA补签
			oaSignService.applyOaSignPatches(specialWidgets.get(WidgetTypes.OA_SIGN_PATCH_SELECT), designFormData);
			// 简流：触发表单事件
			super.sendProcessSignal("add", designFormData, desformCode, designFormData.isTriggerProcess());
			// 返回值
			JSONObject result = new JSONObject();
			result.put("dataId", designFormData.getId());
			result.put("customURLFail", customUrlFail);
			return Result.OK("添加成功！", result);
		}catch (Exception e){
			log.error(e.getMessage(), e);
			throw new JeecgBootException("操作失败：" + e.getMessage());
		}
	}

	/**
	 * 添加单条数据
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<?> addOne(DesignFormData designFormData) {
		return addOne(designFormData, false);
	}

	/**
	 * Keeps the reverse link array (twoWayModel) on each linked source record in step with this
	 * record's link-record field. For each widget with a twoWayModel, detached ids are old minus
	 * new. For example, old [A,B] and new [B,C] detach A: A loses this id, B already holds it and
	 * is left alone, and C gets it appended. Deletes strip the id from every source, and sub-table
	 * widgets delete their linked rows instead. The method is synchronized and Java monitors are
	 * reentrant, so the nested call through removeBatchByIds on the same thread does not block.
	 */
	private synchronized void updateTwoWayRelations(String desformCode, List<JSONObject> widgets, DesignFormData designFormData,
													DesignFormData oldFormData, String actionType) {
		if (widgets == null || widgets.isEmpty()) {
			return;
		}

		boolean isDelete = DELETE_ACTION.equals(actionType);
		boolean isLogicDelete = LOGIC_DELETE_ACTION.equals(actionType);
		isDelete = isDelete || isLogicDelete;

		JSONObject newData = designFormData.getDesformData();
		JSONObject oldData = null;
		if (oldFormData != null) {
			oldData = oldFormData.getDesformData();
		}
		// With no old record, old and new are the same ids, so nothing counts as detached and only
		// additions happen.
		if (oldData == null) {
			oldData = newData;
		}

		for (JSONObject widget : widgets) {
			JSONObject options = widget.getJSONObject("options");
			String twoWayModel = options.getString("twoWayModel");
			if (oConvertUtils.isEmpty(twoWayModel)) {
				continue;
			}

			String model = widget.getString("model");
			log.info("---自动更新双向关联数据---字段: desformCode={}，twoWayModel={}， model={}", desformCode, twoWayModel, model);
			log.debug("---自动更新双向关联数据---字段: options={}", options);
			// 更新主表字段值，则需要处理双向关联数据
			List<String> oldDataIds = getRelationDataIds(oldData, model);
			List<String> newDataIds = getRelationDataIds(newData, model);
			List<String> needToDeleteDataIds = new ArrayList<>(oldDataIds);
			needToDeleteDataIds.removeAll(newDataIds);

			String sourceCode = options.getString("sourceCode");
			boolean isSubTable = widget.getBooleanValue("isSubTable");
			// In sub-table mode the linked rows belong to this record. A delete removes them
			// (logically for a logical delete, otherwise for good) and skips the reverse-link
			// update.
			if (isSubTable && isDelete) {
				// 子表模式删除时，同步删除子表数据
				if (isLogicDelete) {
					removeBatchLogicallyByIds(sourceCode, newDataIds);
				} else {
					removeBatchByIds(sourceCode, newDataIds);
				}
				// In an update, sub-table rows no longer linked are only logically deleted, so
				// they stay restorable.
				continue;
			} else if (isSubTable && !needToDeleteDataIds.isEmpty()) {
				// 移除关联关系，则走逻辑删除
				removeBatchLogicallyByIds(sourceCode, needToDeleteDataIds);
			}

			List<DesignFormData> updateDataList = new ArrayList<>();
			List<String> newAndOldDataIds = new ArrayList<>();
			newAndOldDataIds.addAll(oldDataIds);
			newAndOldDataIds.addAll(newDataIds);
			// Old and new ids are loaded together. getByIds returns null for an empty id list,
			// which skips this widget.
			List<DesignFormData> sourceDataList = getByIds(sourceCode, newAndOldDataIds);
			if (sourceDataList == null) {
				continue;
			}

			for (DesignFormData sourceData : sourceDataList) {
				Object idsObj = sourceData.getDesformData().get(twoWayModel);
				JSONArray ids;
				// A reverse value that is not a list is replaced with a fresh array.
				if (idsObj instanceof List) {
					ids = sourceData.getDesformData().getJSONArray(twoWayModel);
				} else { // 如果是旧数据，直接覆盖
					ids = new JSONArray();
				}
				// 非删除操作时缓存旧的关联ID
				if (!isDelete) {
					String relationPrimaryTableForeignKey = "sys:cache:desform:relFieldOldVal::" + sourceCode + ":" + twoWayModel;
					redisUtil.set(relationPrimaryTableForeignKey, oldDataIds, 1800L);
					log.info("---自动更新双向关联数据----Cache Relation PrimaryTable，key={}，oldDataIds={}", relationPrimaryTableForeignKey, ids);
				}

				// If this id is present, a delete removes it, and an update removes it only when
				// the source was detached. If this id is absent, a delete does nothing and an
				// update appends it. Only changed source records reach the batch update.
				if (ids.contains(designFormData.getId())) {
					if (isDelete) {
						ids.remove(designFormData.getId());
					} else {
						// 如果更新操作，移除掉已经不关联的数据
						if (needToDeleteDataIds.contains(sourceData.getId())) {
							ids.remove(designFormData.getId());
						} else {
							continue;
						}
					}
				} else {
					if (isDelete) {
						continue;
					} else {
						ids.add(designFormData.getId());
					}
				}
				sourceData.getDesformData().put(twoWayModel, ids);
				// The source record's formulas are recomputed after its reverse array changes,
				// before it is written back.
				computeFormulas(sourceData);
				updateDataList.add(sourceData);
			}

			if (!updateDataList.isEmpty()) {
				// Every record here came from the same sourceCode collection, which matches
				// updateBatchById's rule that the first entry's code names the collection.
				updateBatchById(updateDataList);
			}
		}
	}

	/**
	 * Turns a link field value into a list of ids. An empty value gives an empty list, a JSONArray
	 * is converted element by element to strings, any other List is copied, and a scalar becomes a
	 * one-element list of its toString(). For example, "abc" gives ["abc"]. JSONArray is tested
	 * first because it is also a List.
	 */
	private List<String> getRelationDataIds(JSONObject data, String model) {
		Object dataIdArrayObj = data.get(model);
		if (oConvertUtils.isEmpty(dataIdArrayObj)) {
			return new ArrayList<>();
		}

		List<String> dataIds;
		if (dataIdArrayObj instanceof JSONArray) {
			JSONArray dataIdArray = data.getJSONArray(model);
			if(dataIdArray == null){
				return new ArrayList<>();
			}
			dataIds = dataIdArray.toJavaList(String.class);
		} else if (dataIdArrayObj instanceof List) {
			dataIds = new ArrayList<>((List<String>) dataIdArrayObj);
		} else {
			dataIds = new ArrayList<>();
			dataIds.add(dataIdArrayObj.toString());
		}

		return dataIds;
	}

	@Deprecated
	private synchronized void addTwoWayRelations(String desformCode, List<JSONObject> widgets, DesignFormData designFormData) {
		if (widgets == null || widgets.isEmpty()) {
			return;
		}

		JSONObject data = designFormData.getDesformData();
		for (JSONObject widget : widgets) {
			JSONObject options = widget.getJSONObject("options");
			String twoWayModel = options.getString("twoWayModel");
			if (oConvertUtils.isEmpty(twoWayModel)) {
				continue;
			}

			String model = widget.getString("model");
			JSONArray dataIdArray = data.getJSONArray(model);
			if (dataIdArray == null || dataIdArray.isEmpty()) {
				continue;
			}

			String sourceCode = options.getString("sourceCode");
			List<String> dataIds = dataIdArray.toJavaList(String.class);
			boolean isSubTable = widget.getBooleanValue("isSubTable");
			if (isSubTable) {
				restoreData(sourceCode, dataIds);
				continue;
			}

			List<DesignFormData> sourceDataList = getByIds(sourceCode, dataIds);
			List<DesignFormData> updateDataList = new ArrayList<>();
			for (DesignFormData sourceData : sourceDataList) {
				Object idsObj = sourceData.getDesformData().get(twoWayModel);
				JSONArray ids;
				if (idsObj instanceof List) {
					ids = sourceData.getDesformData().getJSONArray(twoWayModel);
				} else { // 如果是旧数据，直接覆盖
					ids = new JSONArray();
				}
				if (ids.contains(designFormData.getId())) {
					continue;
				}

				ids.add(designFormData.getId());
				JSONObject newData = new JSONObject();
				newData.put(twoWayModel, ids);
				DesignFormData updateData = new DesignFormData(sourceCode, newData);
				updateData.setId(sourceData.getId());
				updateDataList.add(updateData);
			}

			if (!updateDataList.isEmpty()) {
				updateBatchById(updateDataList);
			}
		}
	}

	/**
	 * Builds and sends the "new record" template notice through DesformWidgetUtil.runWithContext.
	 * The whole body is wrapped in a catch that only logs, so a notice failure never reaches the
	 * add. Nothing is sent when notices are disabled, or when the notice mode is "external" and
	 * the add was not external.
	 */
	private void sendAddNoticeAsync(DesignFormData designFormData, DesignForm designForm, JSONArray designList, JSONObject config, boolean isExternal) {
		DesformWidgetUtil.runWithContext(() -> {
			try {
				// 子线程切换租户
				if(oConvertUtils.isNotEmpty(designForm.getTenantId())) {
					TenantContext.setTenant(designForm.getTenantId().toString());
				}
				// 未开启通知则不发送
				boolean enableNotice = config.getBooleanValue("enableNotice");
				if (!enableNotice) {
					return;
				}
				String noticeMode = config.getString("noticeMode");
				if("external".equals(noticeMode) && !isExternal) {
					// 通知模式为外部模式，但数据不是从外部渠道添加
					return;
				}
				// 判断是不是低代码应用模式
				String lowAppId = designForm.getLowAppId();
				// Low-app links are used only when the form belongs to a low-code app and system
				// tenant control is on.
				boolean isLowApp = oConvertUtils.isNotEmpty(lowAppId) && MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL;
				String noticeType = config.getString("noticeType");
				String noticeReceiver;
				Object noticeReceiverObject = config.get("noticeReceiver");
				if (noticeReceiverObject instanceof List) {
					// The receiver setting may be an array or a single string. An array is joined
					// with commas, so ["u1","u2"] becomes "u1,u2".
					noticeReceiver = String.join(",", config.getJSONArray("noticeReceiver").toJavaList(String.class));
				} else {
					noticeReceiver = config.getString("noticeReceiver");
				}
				MessageDTO md = new MessageDTO();
				md.setToAll(false);
				md.setTitle("[" + designForm.getDesformName() + "]新增了一条数据");
				md.setToUser(noticeReceiver);
				// 模板通知
				String formLink;
				String moreLink;
				String domainUrl = jeecgBaseConfig.getDomainUrl().getPc();
				// In app mode the link is domainUrl + "/myapp/" + appId + "/form/" + menuUrl when
				// the menu type is "form", otherwise "/desform/" + menuUrl. When no menu is found,
				// the form id stands in for menuUrl with type "form". formLink adds an
				// "?open=<form code>" query to that.
				if(isLowApp) {
					JSONObject menu = lowAppBaseApi.getLowAppMenuByDesformIdOrCode(lowAppId, designForm.getId(), designForm.getDesformCode());
					String formType = "form";
					// 未找到菜单时使用表单id
					String menuUrl = designForm.getId();
					String menuType = formType;
					if(menu != null) {
						menuUrl = menu.getString("menuUrl");
						menuType = menu.getString("type");
					}
					String linkAfter;
					if(formType.equals(menuType)) {
						linkAfter = "/form/" + menuUrl;
					}else {
						linkAfter = "/desform/" + menuUrl;
					}
					moreLink = domainUrl + "/myapp/" + lowAppId + linkAfter;
					formLink = moreLink + "?open=" + designForm.getDesformCode();
				}else {
					formLink = domainUrl + "/online/desform?open=" +  designForm.getDesformCode();
					moreLink = domainUrl + "/online/desform/list/"  + designForm.getDesformCode();
				}
				Map data = new HashMap<>();
				try {
					// The form creator's real name is shown when the user lookup finds one.
					// Otherwise, and on any lookup error, the raw creator name is used.
					LoginUser createUser = sysBaseApi.getUserByName(designForm.getCreateBy());
					if(createUser != null) {
						data.put("userName", createUser.getRealname());
					}else {
						data.put("userName", designForm.getCreateBy());
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					data.put("userName", designForm.getCreateBy());
				}
				data.put("formLink", formLink);
				data.put("formName", designForm.getDesformName());
				data.put("moreLink", moreLink);
				data.put("createTime", DateUtils.datetimeFormat.get().format(designFormData.getCreateTime()));

				//填充填报内容数据
				StringBuffer dataMarkdown = new StringBuffer();
				// Translation runs before the record's JSON is read, so the JSON contains the
				// model_dictText values that the loop below prefers over raw values.
				translService.translateFormData(designForm, designFormData);
				JSONObject dataJson = JSONObject.parseObject(designFormData.getDesformDataJson());
				DesformWidgetUtil.forEachWidget(designList, (WidgetTypeAction) (type, item, parent) -> {
					DesformWidget widget = DesformWidget.parse(item);

					// User, department and role pickers are left out of the notice body.
					if (type == WidgetTypes.SELECT_USER || type == WidgetTypes.SELECT_DEPART || type == WidgetTypes.ORG_ROLE) {
						return;
					}
					String dictModel = widget.getModel() + "_dictText";
					String dictValue = dataJson.getString(dictModel);
					Object dataValue;
					if (oConvertUtils.isNotEmpty(dictValue)) {
						dataValue = dictValue;
					} else {
						dataValue = dataJson.get(widget.getModel());
					}

					if (dataValue instanceof List list) {
						if (list.isEmpty()) {
							dataValue = "";
						}
					}
					// A link-record field shows the title-field values of its linked source
					// records joined with commas, instead of the stored ids.
					if (type == WidgetTypes.LINK_RECORD) {
						JSONArray dataArray = dataJson.getJSONArray(widget.getModel());
						if (dataArray != null) {
							if (!dataArray.isEmpty()) {
								String sourceCode = widget.getOptions().getSourceCode();
								String titleField = widget.getOptions().getTitleField();
								List<DesignFormData> designDataList = getByIds(sourceCode, dataArray.toJavaList(String.class));
								List<String> resultData = new ArrayList<>();
								for (DesignFormData designData : designDataList) {
									JSONObject desformData = designData.getDesformData();
									resultData.add(desformData.getString(titleField));
								}
								dataValue = String.join(",", resultData);
							}
						}
					}

					// Any remaining list is joined with commas, and an empty list becomes an empty
					// string.
					if (dataValue instanceof List valueList) {
						if (valueList.isEmpty()) {
							dataValue = "";
						} else {
							dataValue = valueList.stream().map(String::valueOf).collect(Collectors.joining(","));
						}
					}
					// Each non-empty field adds a markdown quote block: a bold "name：" line, the
					// value on the next quoted line, then an empty quoted line.
					if (oConvertUtils.isNotEmpty(dataValue)) {
						dataMarkdown.append("> **").append(widget.getName()).append("：**\n").append("> ").append(dataValue).append("\n> \n");
					}

				});
				data.put("dataMarkdown", dataMarkdown.toString());
				md.setData(data);
				md.setFromUser("system");
				md.setTemplateCode("desform_notice_write");// 消息模板代码
				sendNotice(noticeType, md);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		});
	}

	/**
	 * noticeType is a comma-separated list of message types. For each type that MessageTypeEnum
	 * recognises, the same DTO is sent after its type is set; unknown entries are skipped. For
	 * example, "a,b" with only a known sends one message.
	 */
	private void sendNotice(String noticeType, MessageDTO md) {
		String[] types = noticeType.split(",");
		for (String type : types) {
			MessageTypeEnum messageType = MessageTypeEnum.valueOfType(type);
			if (messageType != null) {
				md.setType(messageType.getType());
				sysBaseApi.sendTemplateMessage(md);
			}
		}
	}

	/**
	 * Calls the first entry of the form's customRequestURL config with the record as a JSON body,
	 * then reports failure. Failure means a non-200 status, a missing body, or a body whose
	 * success flag is not true. A transactional form turns a failure into a JeecgBootException; a
	 * non-transactional one returns true so the caller can flag it. With no URL configured it
	 * returns false.
	 */
	private boolean callCustomUrl(DesignFormData designFormData, DesignForm designForm, HttpMethod method,
								  boolean transactional) {
		boolean customUrlFail = false;
		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray curl = designJson.getJSONObject("config").getJSONArray("customRequestURL");
		if (curl != null && curl.size() > 0) {
			String url = curl.getJSONObject(0).getString("url");
			if (oConvertUtils.isNotEmpty(url)) {
				url = url.trim();
				log.info("提交到用户自定义url:" + url);
				String regexp = "^https?:/{2}";
				if (!Pattern.compile(regexp).matcher(url).find()) {
					// 非完整url路径实现方式
					url = RestUtil.getBaseUrl() + url;
				}
				JSONObject formData = JSON.parseObject(JSON.toJSONString(designFormData));
				formData.put("dataId", designFormData.getId());
				HttpHeaders headers = new HttpHeaders();
				String mediaType = "application/json";
				headers.setContentType(MediaType.APPLICATION_JSON);
				headers.set("Accept", mediaType);
				// The current request's X-Access-Token header is forwarded, so this depends on an
				// active servlet request.
				HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
				String token = request.getHeader("X-Access-Token");
				headers.set("X-Access-Token", token);
				ResponseEntity response = RestUtil.request(url, method, headers, null, formData, JSONObject.class);
				if (HttpStatus.OK == response.getStatusCode()) {
					JSONObject res = (JSONObject) response.getBody();
					String success = "success";
					if (res == null || !res.getBooleanValue(success)) {
						String message = "";
						if (res != null) {
							String resMessage = res.getString("message");
							if (oConvertUtils.isNotEmpty(resMessage)) {
								message = ":" + resMessage;
							}
						}
						log.error("同步保存到用户自定义URL失败：" + response.toString());
						if (transactional) {
							throw new JeecgBootException("保存到自定义URL失败" + message);
						} else {
							customUrlFail = true;
						}
					}

				} else {
					log.error("同步保存到用户自定义URL失败：" + response.toString());
					if (transactional) {
						throw new JeecgBootException("同步保存到用户自定义URL失败");
					} else {
						customUrlFail = true;
					}
				}
			}
		}
		return customUrlFail;
	}

	/**
	 * 修改单条数据
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<?> editOne(DesignFormData designFormData) {
		// 判断表单、数据存不存在
		String desformCode = designFormData.getDesformCode();
		if (StringUtils.isEmpty(desformCode)) {
			return Result.error("必须传递 desformCode 参数");
		}
		DesignForm designForm = getDesignFormByCode(desformCode);
		if (designForm == null) {
			return Result.error("表单设计器（" + desformCode + "）不存在");
		}
		if(DesformConstants.HIDDEN_STATUS.equals(designForm.getDesformType())){
			desformCode = designForm.getParentCode();
			designForm.setDesformCode(desformCode);
		}
		designFormData.setDesformId(designForm.getId());
		designFormData.setDesformCode(designForm.getDesformCode());
		designFormData.setDesformName(designForm.getDesformName());

		JSONObject desformData = designFormData.getDesformData();
		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray dataList = designJson.getJSONArray("list");
		// Unique-field checks run before anything is written. A non-empty message returns an error
		// result and leaves the stored record untouched.
		String uniqueMessage = super.checkUniqueFields(desformCode, dataList, desformData);
		if (oConvertUtils.isNotEmpty(uniqueMessage)) {
			return Result.error(uniqueMessage);
		}

		// 超时日期
		Object xOaTimeoutDateObj = designFormData.getDesformData().get("x_oa_timeout_date");
		// An empty timeout value clears the entity's date. In a full edit the stored field is also
		// unset further down.
		boolean removeXOaTimeoutDate = oConvertUtils.isEmpty(xOaTimeoutDateObj);
		if (!removeXOaTimeoutDate) {
			try {
				if (xOaTimeoutDateObj instanceof Long) {
					designFormData.setxOaTimeoutDate(new Date((Long) xOaTimeoutDateObj));
				}
			} catch (Exception e) {
				log.warn("超时日期格式错误，无法转换成日期类型", e);
			}
		} else { // 设置为空
			designFormData.setxOaTimeoutDate(null);
		}

		if (!super.saveLinkRecordTempData(designFormData)) {
			throw new JeecgBootException("保存关联记录的临时数据失败");
		}
		// Fetched again after saveLinkRecordTempData, so the next steps work on the JSON object
		// the record holds now.
		desformData = designFormData.getDesformData();

		// 原始数据
		DesignFormData oldFormData = getById(desformCode, designFormData.getId());
		if (oldFormData == null) {
			return Result.error("未找到对应数据!");
		}

		// 移除无效字段
		List<String> removeKeys = new ArrayList<>();
		// Keys are copied first so entries can be removed while looping. Translated *_dictText and
		// *_dictColor keys are dropped from the payload and also queued for removal from the
		// stored document.
		List<String> dataKeys = new ArrayList<>(desformData.keySet());
		for(String key : dataKeys) {
			if(key.endsWith("_dictText") || key.endsWith("_dictColor")) {
				desformData.remove(key);
				removeKeys.add(key);
			}
		}
		// The JSON string is rebuilt after the display keys are removed, so it matches the object.
		designFormData.setDesformDataJson(desformData.toJSONString());

		// 非部分编辑时，新数据中为空的字段需要删除
		boolean isPartEdit = desformData.getBooleanValue("__CFG_PART_EDIT");
		if(!isPartEdit) {
			Set<String> allKeys = new HashSet<>();
			allKeys.addAll(desformData.keySet());
			allKeys.addAll(oldFormData.getDesformData().keySet());
			for(String key : allKeys) {
				if(ColumnConstants.FIELD_NAMES.contains(key) || removeKeys.contains(key)){
					continue;
				}
				Object newValue = desformData.get(key);
				Object oldValue = oldFormData.getDesformData().get(key);
				if(newValue == null && oldValue != null){
					removeKeys.add(key);
				}
			}
			if(removeXOaTimeoutDate) {
				removeKeys.add("x_oa_timeout_date");
			}
		} else {
			//用完后直接删除
			removeKeys.add("__CFG_PART_EDIT");
		}

		// 同步更新到Online表单
		HttpMethod method = HttpMethod.PUT;
		try {
			// Sync happens only when the stored record is already linked to an Online form. Its
			// Online data id comes from the stored record so that the PUT targets the same row.
			if (oConvertUtils.isNotEmpty(oldFormData.getOnlineFormCode())) {
				designFormData.setOnlineFormCode(oldFormData.getOnlineFormCode());
				designFormData.setOnlineFormDataId(oldFormData.getOnlineFormDataId());
				super.syncToOnlineForm(designFormData, dataList, method);
			}
		} catch (DuplicateKeyException dke) {
			log.error("同步保存到Online表单失败，违反了唯一索引校验：", dke);
			throw new JeecgBootBizTipException("同步保存到Online表单失败：违反了唯一索引校验");
		} catch (Exception e) {
			log.error("同步更新到Online表单失败", e);
			throw new JeecgBootBizTipException("同步更新到Online表单失败：" + e.getMessage());
		}

		// 临时ID的数据不保存，直接返回
		if ("ONLINE-DATA-TEMP-ID".equals(designFormData.getId())) {
			return Result.OK("添加成功", designFormData.getId());
		}
		JSONObject config = designJson.getJSONObject("config");
		Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(dataList);

		// 解析子表数据
		super.fillSubTableIds(desformCode, specialWidgets.get(WidgetTypes.SUB_TABLE_DESIGN), designFormData);
		// 更新数据到mongodb
		designFormData.setDesformId(null);
		designFormData.setDesformCode(null);
		dataMongoCurdService.update(desformCode, designFormData);

		// 删除不需要的字段(设置字段为null时，表单会传递null值过来，需要把字段删除)
		if (removeKeys.size() > 0) {
			dataMongoCurdService.removeField(desformCode, designFormData.getId(), removeKeys.toArray(new String[0]));
		}

		// 调用用户自定义URL
		boolean transactional = config.getBooleanValue("transactional");
		boolean customUrlFail;
		try{
			customUrlFail = callCustomUrl(designFormData, designForm, method, transactional);
		}catch(JeecgBootException e){
			//保存失败还原数据
			if (transactional) {
				DesignFormData restoreData = new DesignFormData();
				restoreData.setDesformCode(desformCode);
				restoreData.setId(oldFormData.getId());
				restoreData.setDesformDataJson(oldFormData.getDesformDataJson());
				dataMongoCurdService.update(desformCode, restoreData);
			}
			throw e;
		}
		// 关联记录更新另一方的数据
		updateTwoWayRelations(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), designFormData, oldFormData, UPDATE_ACTION);
		// 多层级树
		super.syncTreeParent(UPDATE_ACTION, desformCode, specialWidgets, designFormData, oldFormData);
		// 表单操作日志
		super.saveChangeLogAsync(designForm, oldFormData, designFormData);
		// 清理无用的替换附件
		super.removeReplacedFilesAsync(designForm, oldFormData, designFormData);
		// 简流：触发表单事件
		super.sendProcessSignal("update", oldFormData, desformCode, designFormData.isTriggerProcess());
		// 返回值
		JSONObject result = new JSONObject();
		result.put("dataId", designFormData.getId());
		result.put("customURLFail", customUrlFail);
		return Result.OK("修改成功！", result);
	}

	/**
	 * Physical batch delete through the CRUD service, with none of the link or file side effects.
	 * The base class and the add rollback use it.
	 */
	@Override
	protected boolean deleteByIds(String desformCode, Collection<String> dataIds) {
		return dataMongoCurdService.deleteBatch(desformCode, dataIds);
	}

	/**
	 * 删除单条数据
	 */
	@Override
	public Result<?> deleteOne(DesignFormData designFormData) {
		String desformCode = designFormData.getDesformCode();

		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("必须传递 desformCode");
		}
		DesignForm designForm = getDesignFormByCode(desformCode);
		if (designForm == null) {
			return Result.error("表单设计器（" + desformCode + "）不存在");
		}
		// The stored record replaces the request object, so link and Online ids come from the
		// database copy. A hidden-status form keeps its data in the parent form's collection.
		String dataCode = DesformConstants.HIDDEN_STATUS.equals(designForm.getDesformType()) ? designForm.getParentCode() : desformCode;
		designFormData = getById(dataCode, designFormData.getId());
		if (designFormData == null) {
			return Result.error("未找到对应实体");
		}
		// A physical delete. After it, the Online row is removed (errors only logged), reverse
		// links are stripped, replaced files are cleaned up asynchronously, and OA sign patches
		// are undone.
		dataMongoCurdService.delete(designFormData.getDesformCode(), designFormData.getId());
		deleteOnlineFormData(designFormData);
		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray designList = designJson.getJSONArray("list");
		Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);

		// 关联记录更新另一方的数据
		updateTwoWayRelations(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), designFormData, null, DELETE_ACTION);
		// 清理无用的替换附件
		super.removeReplacedFilesAsync(designForm, designFormData, null);
		// OA补签
		oaSignService.removeOaSignPatches(specialWidgets.get(WidgetTypes.OA_SIGN_PATCH_SELECT), designFormData);
		return Result.ok("删除成功");
	}

	/**
	 * Physical delete of each id that exists, with the same per-record side effects as deleteOne.
	 * Missing ids are skipped silently and the method returns true. It can be called from
	 * updateTwoWayRelations for sub-table rows, and then it also strips those rows' own reverse
	 * links.
	 */
	@Override
	public boolean removeBatchByIds(String desformCode, List<String> idList) {
		DesignForm designForm = getDesignFormByCode(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
		}

		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray designList = designJson.getJSONArray("list");
		Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);

		Query query = Query.query(Criteria.where("_id").in(idList));
		List<Document> findList = mongoTemplate.find(query, Document.class, desformCode);
		for (Document document : findList) {
			DesignFormData designFormData = new DesignFormData(desformCode, document);
			dataMongoCurdService.delete(desformCode, designFormData.getId());
			deleteOnlineFormData(designFormData);
			// 关联记录更新另一方的数据
			updateTwoWayRelations(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), designFormData, null, DELETE_ACTION);
			// 清理无用的替换附件
			super.removeReplacedFilesAsync(designForm, designFormData, null);
			// OA补签
			oaSignService.removeOaSignPatches(specialWidgets.get(WidgetTypes.OA_SIGN_PATCH_SELECT), designFormData);
		}

		return true;
	}

	/**
	 * Finds the first record whose online_form_id equals the given Online data id, or null when
	 * none matches.
	 */
	@Override
	public DesignFormData getByOnlineDataId(String desformCode, String onlineDataId) {
		Query query = Query.query(Criteria.where("online_form_id").is(onlineDataId));
		Document document = mongoTemplate.findOne(query, Document.class, desformCode);
		if(document == null) {
			return null;
		}
		return new DesignFormData(desformCode, document);
	}

	/**
	 * Runs only when both the Online form code and the Online data id are set. Failures are logged
	 * and swallowed, so the Mongo delete is kept.
	 */
	private void deleteOnlineFormData(DesignFormData designFormData) {
		String onlineFormCode = designFormData.getOnlineFormCode();
		String onlineDataId = designFormData.getOnlineFormDataId();
		if(StringUtils.isNotBlank(onlineFormCode) && StringUtils.isNotBlank(onlineDataId)) {
			try {
				onlineBaseExtApi.cgformDeleteDataByCode(onlineFormCode, onlineDataId);
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String id) throws Exception {
		return super.queryJmReportDataById(idOrCode, id);
	}

	@Override
	public Page<JSONObject> queryJmReportDataList(String desformCode, int pageNo, int pageSize) {
		return super.queryJmReportDataList(desformCode, pageNo, pageSize);
	}

	/**
	 * Returns the rows of one sub-table for a report, in one of two modes. If subCode resolves to
	 * a form (by code, then by id), the rows are records of that form whose ids are stored in the
	 * main record's matching widgets. Otherwise subCode is taken as the model of a sub-table
	 * embedded in the main record.
	 */
	@Override
	public List<JSONObject> queryJmReportSubDataById(IdOrCodeParam idOrCode, String id, String subCode, String widgetModel) {
		if (oConvertUtils.isEmpty(subCode)) {
			throw new JeecgBootBizTipException("参数subCode不能为空");
		}
		if (oConvertUtils.isEmpty(id)) {
			throw new JeecgBootBizTipException("参数id不能为空");
		}

		DesignForm designForm = desformService.getByIdOrCode(idOrCode);
		if (designForm == null) {
			throw new JeecgBootException("表单 id=[" + idOrCode.getValue() + "]不存在!");
		}

		DesignFormData designFormData = getById(designForm.getDesformCode(), id);
		if (designFormData == null) {
			throw new JeecgBootException("表单数据 data id=[" + id + "]不存在!");
		}

		List<JSONObject> dataList = new ArrayList<>();
		DesignForm subForm = desformService.getByCode(subCode);
		if (subForm == null) {
			subForm = desformService.getByIdCache(subCode);
		}

		// 子表Model数据
		if (subForm == null) {
			// The JSONObject holds the matched widget so the lambda can fill it. If several
			// widgets share the model, their keys are merged and later ones win.
			JSONObject subWidget = new JSONObject();
			DesformWidgetUtil.applyToDesignJson(designForm, (type, item, parent) -> {
				String model = item.getString("model");
				if(subCode.equals(model)) {
					subWidget.putAll(item);
				}
			});

			if(subWidget.isEmpty()) {
				throw new JeecgBootException("子表[" + subCode + "]不存在");
			}

			String model = subWidget.getString("model");
			// Translation is limited to the sub-table field, and file uploads are shown by name
			// only.
			TranslateConfig translConfig = new TranslateConfig();
			translConfig.setFileUploadOnlyName(true);
			translConfig.addOnlyFields(model);
			translService.translateFormDataWithConfig(designForm, designFormData, translConfig);
			JSONArray subDataList = designFormData.getDesformData().getJSONArray(model);
			if(subDataList == null || subDataList.isEmpty()) {
				return new ArrayList<>();
			}

			DesformWidgetList widgetList = DesformWidgetUtil.loadWidgetList(designForm);
			if(widgetList != null) {
				List<Map<String, Object>> dataListMap = new ArrayList<>(subDataList.toJavaList(JSONObject.class));
				// The rows are converted and filtered using the widget list that loadWidgetList
				// keeps for that sub-table model. Without a widget list the raw rows are returned.
				DesformDataConverter.convertRecords(1, dataListMap, widgetList.sub.get(model));
				dataList.addAll(dataListMap.stream().map(JSONObject::new).collect(Collectors.toList()));
				for (JSONObject data : dataList) {
					super.filterAndTranslateData(data, widgetList.sub.get(model), true);
				}
			} else {
				dataList.addAll(subDataList.toJavaList(JSONObject.class));
			}
		} else {
			// fined is only a flag the lambda can set, recording that at least one widget points
			// at the sub form.
			JSONObject fined = new JSONObject();
			List<String> subIds = new ArrayList<>();
			String subDesformCode = subForm.getDesformCode();
    		boolean filterByWidget = oConvertUtils.isNotEmpty(widgetModel);
			DesformWidgetUtil.applyToDesignJson(designForm, (type, item, parent) -> {
				// 子表控件的source为子表的编码
				JSONObject options = item.getJSONObject("options");
				String sourceCode = options == null ? null : options.getString("sourceCode");

				// With a widget model given, only that widget counts. Without one, ids from every
				// widget whose sourceCode is the sub form are merged into one list.
				boolean widgetMatched = !filterByWidget || widgetModel.equals(item.getString("model"));
				if (widgetMatched && subDesformCode.equals(sourceCode)) {
					fined.put("fined", true);
					JSONArray value = designFormData.getDesformData().getJSONArray(item.getString("model"));
					if(value != null && !value.isEmpty()) {
						subIds.addAll(value.toJavaList(String.class));
					}
				}
			});

			if(fined.isEmpty()) {
				if (filterByWidget) {
					throw new JeecgBootException("组件[" + widgetModel + "]不存在或未关联子表[" + subCode + "]");
				} else {
					throw new JeecgBootException("子表[" + subCode + "]不存在");
				}
			}

			if(subIds.isEmpty()) {
				return new ArrayList<>();
			}

			Query query = new Query();
			query.addCriteria(Criteria.where("_id").in(subIds));
			// Ids in the list that no longer exist simply return no row.
			List<DesignFormData> subDataList = findByQuery(subDesformCode, query);
			if(subDataList == null || subDataList.isEmpty()) {
				return new ArrayList<>();
			}

			TranslateConfig translConfig = new TranslateConfig();
			translConfig.setFileUploadOnlyName(true);
			translService.translateFormDataListWithConfig(subForm, subDataList, translConfig);
			DesformWidgetList widgetList = DesformWidgetUtil.loadWidgetList(subForm);
			if(widgetList != null) {
				List<Map<String, Object>> dataListMap = new ArrayList<>();
				subDataList.forEach(item -> dataListMap.add(item.getDesformData()));
				DesformDataConverter.convertRecords(1, dataListMap, widgetList.main);
				dataList.addAll(dataListMap.stream().map(JSONObject::new).collect(Collectors.toList()));
				for (JSONObject data : dataList) {
					super.filterAndTranslateData(data, widgetList.main, true);
				}
			}else {
				subDataList.forEach(item -> dataList.add(item.getDesformData()));
			}

		}

		return dataList;
	}

	private boolean containsModel(List<DesformWidget> widgetList, String key) {
		for (DesformWidget widget : widgetList) {
			if (widget.getModel().equals(key)) {
				return true;
			}
		}
		return false;
	}

	private DesignForm getDesignFormByCode(String desformCode) {
		return desformService.getByCode(desformCode);
	}

	@Override
	public List<DesignFormData> queryByCode(String desformCode) {
		return findByQuery(desformCode, new Query());
	}

	@Override
	public List<JSONObject> listFieldById(String desformCode, String id, String fieldKeys, DesformSuperQuery superQuery) {
		DesignForm designForm = desformService.getByCode(desformCode);
		if(designForm == null) {
			throw new JeecgBootException("表单不存在", CommonConstant.SC_INTERNAL_NOT_FOUND_404);
		}
		if (superQuery == null) {
			superQuery = new DesformSuperQuery();
		}

		Set<String> idSet = new HashSet<>(Arrays.asList(id.split(",")));
		String[] fields = null;
		if (oConvertUtils.isNotEmpty(fieldKeys)) {
			fields = fieldKeys.split(",");
		}

		superQuery.add(new SuperQueryItem("string", "_id", id, QueryRuleEnum.IN));
		List<DesignFormData> list = list(desformCode, superQuery);
		List<DesignFormData> newList = new ArrayList<>();
		List<JSONObject> result = new ArrayList<>();
		for (DesignFormData data : list) {
			DesignFormData newData = new DesignFormData();
			newData.setId(data.getId());
			JSONObject desformData;
			if (fields != null) {
				desformData = new JSONObject();
				for (String field : fields) {
					desformData.put(field, data.getDesformData().get(field));
				}
			} else {
				desformData = data.getDesformData();
			}
			// The same JSONObject is held by newData and by the result list, so what the
			// translation at the end writes into it shows up in the returned records.
			newData.setDesformData(desformData);
			newList.add(newData);

			desformData.put("id", data.getId());
			result.add(desformData);
			idSet.remove(data.getId());
		}

		for (String tempId : idSet) {
			JSONObject record = new JSONObject();
			record.put("id", tempId);
			result.add(record);
		}
		translService.translateFormDataList(designForm, newList);
		return result;
	}

	@Override
	public Page<DesignFormData> queryPage2(Page<DesignFormData> page, String desformCode) {
		return pageByQuery(page, desformCode, new Query());
	}

	@Override
	public Page<DesignFormData> page(Page<DesignFormData> page, String desformCode, DesformSuperQuery superQuery) {
		Query query = DesformQueryUtils.fillMongoQuery(superQuery);
		return pageByQuery(page, desformCode, query);
	}

	/**
	 * With pageNo 3 and pageSize 20, skip is (3-1)*20 = 40 and limit is 20. The count runs before
	 * skip and limit are set on the same Query, so the total covers all matching records, not only
	 * this page.
	 */
	private Page<DesignFormData> pageByQuery(Page<DesignFormData> page, String desformCode, Query query) {
		int pageNo = (int) page.getCurrent();
		int pageSize = (int) page.getSize();
		long skip = (long) (pageNo - 1) * pageSize;
		if(query == null) {
			query = new Query();
		}

		long count = mongoTemplate.count(query, desformCode);
		page.setTotal(count);
		query.skip(skip).limit(pageSize);

		// Sort orders are applied from the page's OrderItems after skip and limit. MongoDB sorts
		// first when a find runs, whatever order the options were set in.
		DesformQueryUtils.applySortToQuery(page.orders(), query);

		log.debug("mongodb 查询条件，desformCode：{}，query：{}", desformCode, query);
		List<Document> pageList = mongoTemplate.find(query, Document.class, desformCode);
		log.debug("mongodb 查询结果： pageList size:" + pageList.size());
		log.debug("mongodb 查询结果： pageList :" + pageList.toString());

		List<DesignFormData> records = pageList.stream()
				.map(document -> new DesignFormData(desformCode, document))
				.collect(Collectors.toList());

		page.setRecords(records);
		return page;
	}

	/**
	 * Appends sort, skip and limit stages to the caller's operation list, then counts with the
	 * separate Query. A page number of 0 becomes 1 and a size of 0 becomes 10, so page 0 with size
	 * 0 reads the first 10 records.
	 */
	private Page<DesignFormData> pageByAggregation(Page<DesignFormData> page, String desformCode,
												   List<AggregationOperation> operations, Query query) {
		if(CollectionUtils.isEmpty(operations)) {
			operations = new ArrayList<>();
		}

		List<AggregationOperation> sortOperations = DesformQueryUtils.buildSortOperations(page.orders());
		if(!CollectionUtils.isEmpty(sortOperations)) {
			operations.addAll(sortOperations);
		}

		int pageNo = (int) page.getCurrent();
		int pageSize = (int) page.getSize();
		if (pageNo == 0) {
			pageNo = 1;
		}
		if (pageSize == 0) {
			pageSize = 10;
		}
		long skip = (long) (pageNo - 1) * pageSize;
		operations.add(Aggregation.skip(skip));
		operations.add(Aggregation.limit(pageSize));
		Aggregation agg = Aggregation.newAggregation(operations);
		List<Document> pageList = mongoTemplate.aggregate(agg, desformCode, Document.class).getMappedResults();

		if(query == null) {
			query = new Query();
		}

		// The total comes from the Query alone, not from the pipeline stages that came before the
		// match.
		long count = mongoTemplate.count(query, desformCode);
		page.setTotal(count);

		log.debug("mongodb 查询结果： pageList size: {} count: {}", pageList.size(), count);
		List<DesignFormData> records = pageList.stream()
				.map(document -> new DesignFormData(desformCode, document))
				.collect(Collectors.toList());
		page.setRecords(records);

		return page;
	}

	/**
	 * COUNT uses a plain count over the Criteria, and a null Criteria counts the whole collection.
	 * MAX, MIN, AVG and SUM group all matching records into one group under "value". For example,
	 * SUM of a field holding 1, 2 and 3 across three records returns 6. The result is null when no
	 * document matches or the operation is anything else.
	 */
	private Object queryAggregateValue(String desformCode, DesformOperationEnum operationType, String operationField, Criteria groupCriteria) {
		String valueKey = "value";
		GroupOperation groupOperation = null;

		switch (operationType) {
			case COUNT:
				Query query = new Query();
				if (groupCriteria != null) {
					query.addCriteria(groupCriteria);
				}
				return mongoTemplate.count(query, desformCode);
			case MAX:
				groupOperation = Aggregation.group().max(operationField).as(valueKey);
				break;
			case MIN:
				groupOperation = Aggregation.group().min(operationField).as(valueKey);
				break;
			case AVG:
				groupOperation = Aggregation.group().avg(operationField).as(valueKey);
				break;
			case SUM:
				groupOperation = Aggregation.group().sum(operationField).as(valueKey);
				break;
			default:
				break;
		}

		if (groupOperation != null) {
			MatchOperation match = Aggregation.match(groupCriteria);
			Aggregation agg = Aggregation.newAggregation(match, groupOperation);
			AggregationResults result = mongoTemplate.aggregate(agg, desformCode, Document.class);
			if(result.getUniqueMappedResult() != null) {
				return ((Document) result.getUniqueMappedResult()).get(valueKey);
			}
		}

		return null;
	}

	/**
	 * One export page: the query from the list-view service (or an empty one), the view's orders
	 * (or create_time newest first), and skip (pageNo-1)*pageSize. pageNo is 1-based. Link-field
	 * data is filled in before each record is reduced to its data map.
	 */
	@Override
	public List<Map<String, Object>> getExportDataPage(String username, DesignForm designForm, DesformSuperQuery superQuery, int pageNo, int pageSize, ListViewModel listViewModel) {
		Query query = designFormListViewService.getQuery(username, designForm, superQuery, listViewModel);

		if (query == null) {
			query = new Query();
		}

		List<OrderItem> orderList = listViewModel.getOrderList();
		if (CollectionUtils.isEmpty(orderList)) {
			orderList = new ArrayList<>();
			orderList.add(OrderItem.desc("create_time"));
		}

		DesformQueryUtils.applySortToQuery(orderList, query);

		long skip = (long) (pageNo - 1) * pageSize;
		query.skip(skip).limit(pageSize);

		String desformCode = designForm.getDesformCode();
		List<DesignFormData> dataList = mongoTemplate.find(query, Document.class, desformCode).stream()
				.map(document -> new DesignFormData(desformCode, document))
				.collect(Collectors.toList());
		queryLinkFieldData(designForm, dataList);
		return dataList.stream().map(DesignFormData::getDesformData).collect(Collectors.toList());
	}

	@Override
	public DesignFormData getById(String desformCode, String id) {
		if (oConvertUtils.isEmpty(id)) {
			log.warn("Id must not be null!");
			return null;
		}

		Document document = mongoTemplate.findById(id, Document.class, desformCode);
		if(document == null) {
			return null;
		}

		log.debug(" mongodb 查询单条数据： getById jsonData :" + document.toString());
		return new DesignFormData(desformCode, document);
	}

	@Override
	public JSONObject getFieldDataById(String desformCode, String dataId, Collection<String> fieldNames) {
		AssertUtils.assertNotEmpty("desformCode 不能为空", desformCode);
		AssertUtils.assertNotEmpty("dataId 不能为空", dataId);
		DesignFormData formData = null;
		if (CollectionUtils.isEmpty(fieldNames)) {
			formData = getById(desformCode, dataId);
		} else {
			Query query = Query.query(Criteria.where("_id").is(dataId));
			Set<String> fieldSet = new HashSet<>(fieldNames);
			fieldSet.add("_id");
			query.fields().include(fieldSet.toArray(new String[0]));
			Document document = mongoTemplate.findOne(query, Document.class, desformCode);
			if (document != null) {
				formData =  new DesignFormData(desformCode, document);
			}
		}
		if (formData != null) {
			return formData.getDesformData();
		}

		return null;
	}

	/**
	 * 根据id获取一条记录，包含字典翻译
	 */
	@Override
	public DesignFormData getDataWithDictText(String desformCode, String id) {
		if (oConvertUtils.isEmpty(id)) {
			log.warn("Id must not be null!");
			return null;
		}

		DesignForm designForm = desformService.getByCode(desformCode);
		if (designForm == null) {
			return null;
		}
		Document document = mongoTemplate.findById(id, Document.class, desformCode);
		if(document == null) {
			return null;
		}

		log.debug(" mongodb 查询单条数据： getDataWithDictText jsonData :" + document.toString());
		DesignFormData data = new DesignFormData(desformCode, document);
		translService.translateFormData(designForm, data);
		return data;
	}

	@Override
	public List<DesignFormData> getByIds(String desformCode, Collection<String> idList) {
		if(CollectionUtils.isEmpty(idList)) {
			log.warn("IdList must not be null!");
			return null;
		}

		Query query = Query.query(Criteria.where("_id").in(idList));
		List<Document> dataList =  mongoTemplate.find(query, Document.class, desformCode);

		return dataList.stream().map(document -> new DesignFormData(desformCode, document))
				.collect(Collectors.toList());
	}

	@Override
	protected List<JSONObject> queryLinkRecords(String desformCode, List<String> ids) {
		Query linkRecordQuery = new Query(Criteria.where("_id").in(ids));
		return mongoTemplate.find(linkRecordQuery, JSONObject.class, desformCode);
	}

	/**
	 * 新增
	 *
	 * @param entity 实体类
	 * @return 是否成功
	 */
	@Override
	public boolean save(String desformCode, DesignFormData entity) {
		return dataMongoCurdService.save(desformCode, entity);
	}

	/**
	 * 批量新增
	 * @return 是否成功
	 */
	@Override
	public boolean saveBatch(String desformCode, Collection<DesignFormData> entityList) {
		boolean flag = dataMongoCurdService.saveBatch(desformCode, entityList) > 0;
		if (flag) {
			for (DesignFormData data : entityList) {
				try {
					if(data.isTriggerProcess() && signalProcessStartApi != null) {
						log.info(" 批量触发简流事件 formKey={}，action={},data={}", desformCode, "add", data);
						signalProcessStartApi.signalStartProcess("add", data.getId(), null, desformCode, data.getCreateBy());
					}
				} catch (NoSuchBeanDefinitionException e) {
					log.warn("低代码模式无简流模块，不支持触发流程信号！");
				} catch (RuntimeException e) {
					if (e.getClass().getName().contains("feign.FeignException") ||
							(oConvertUtils.isNotEmpty(e.getMessage()) && e.getMessage().toLowerCase().contains("feign"))) {
						log.warn("低代码模式无简流微服务，不支持触发流程信号！");
					} else {
						throw e;
					}
				}
			}
		}
		return flag;
	}

	/**
	 * 根据 id 进行更新
	 *
	 * @param entity 实体类
	 * @return 是否成功
	 */
	@Override
	public boolean updateById(DesignFormData entity) {
		// The entity's own desformCode names the collection and must not be empty.
		String desformCode = entity.getDesformCode();
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("表单编码不能为空");
		}
		return dataMongoCurdService.update(desformCode, entity);
	}

	@Override
	public boolean updateBatchById(List<DesignFormData> entityList) {
		if(entityList.size() == 0) {
			return false;
		}

		String desformCode = entityList.get(0).getDesformCode();
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("表单编码不能为空");
		}

		dataMongoCurdService.updateBatch(desformCode, entityList);
		return false;
	}

	/**
	 * 根据 id 进行删除
	 *
	 * @param id 主键id
	 * @return 是否成功
	 */
	@Override
	public boolean removeById(String desformCode, Serializable id) {
		// Physical delete with no side effects, unlike deleteOne.
		return dataMongoCurdService.delete(desformCode, id.toString());
	}

	/**
	 * 根据 id 逻辑删除
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean removeLogicallyById(String desformCode, Serializable id) {
		// 1.必须传递 desformCode 参数
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("必须传递 desformCode");
		}
		// 2.验证表单情况
		DesignForm designForm = getDesignFormByCode(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
		}
		// 3.删除ID
		DesignFormData oldDesignFormData = getById(desformCode, id.toString());
		if(oldDesignFormData == null) {
			throw new JeecgBootException("未找到对应实体");
		}
		Query query = Query.query(Criteria.where("_id").is(id.toString()));
		Update update = new Update().set("del_flag", DesformConstants.ALT_MODE);
		UpdateResult result = mongoTemplate.updateFirst(query, update, desformCode);
		if(result.getModifiedCount() > 0) {
			// 关联记录更新另一方的数据
			JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
			JSONArray designList = designJson.getJSONArray("list");
			Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);
			updateTwoWayRelations(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), oldDesignFormData, null, LOGIC_DELETE_ACTION);
			// 多层级树
			super.syncTreeParent(LOGIC_DELETE_ACTION, desformCode, specialWidgets, oldDesignFormData, null);
			// 简流：触发表单事件
			super.sendProcessSignal("delete", oldDesignFormData, desformCode, true);
			return true;
		}
		return false;
	}

	/**
	 * 根据id进行批量逻辑删除
	 *
	 * @return 是否成功
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean removeBatchLogicallyByIds(String desformCode, List<String> idList) {
		// Same as the three-argument form with process signals on.
		return removeBatchLogicallyByIds(desformCode, idList, true);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean removeBatchLogicallyByIds(String desformCode, List<String> idList, Boolean isTriggerProcess) {
		// 1.必须传递 desformCode 参数
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("必须传递 desformCode");
		}
		// 2.验证表单情况
		DesignForm designForm = getDesignFormByCode(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
		}
		List<DesignFormData> dataList = getByIds(desformCode, idList);
		if (dataList != null && !dataList.isEmpty()) {
			// 3.删除ID
			Query query = Query.query(Criteria.where("_id").in(idList));
			Update update = new Update().set("del_flag", DesformConstants.ALT_MODE);
			LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
			if (sysUser != null) {
				// 设置删除人
				update.set("delete_by", sysUser.getUsername());
				update.set("delete_by_dictText", sysUser.getRealname());
			}
			update.set("delete_time", new Date());
			UpdateResult result = mongoTemplate.updateMulti(query, update, desformCode);
			if(result.getModifiedCount() > 0) {
				JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
				JSONArray designList = designJson.getJSONArray("list");
				Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);
				for(DesignFormData oldDesignFormData : dataList) {
					// 关联记录更新另一方的数据
					updateTwoWayRelations(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), oldDesignFormData, null, LOGIC_DELETE_ACTION);
					// 多层级树
					super.syncTreeParent(LOGIC_DELETE_ACTION, desformCode, specialWidgets, oldDesignFormData, null);
					if (isTriggerProcess) {
						// 简流：触发表单事件
						super.sendProcessSignal("delete", oldDesignFormData, desformCode, true);
					}
				}
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * 恢复数据
	 *
	 * @return 是否成功
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean restoreData(String desformCode, List<String> idList) {
		// 1.必须传递 desformCode 参数
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("必须传递 desformCode");
		}
		if (idList == null) {
			throw new JeecgBootException("必须传递 idList");
		}
		idList = idList.stream().filter(id -> !oConvertUtils.isEmpty(id)).collect(Collectors.toList());
		if (idList.isEmpty()) {
			throw new JeecgBootException("必须传递 idList");
		}
		// 2.验证表单情况
		DesignForm designForm = getDesignFormByCode(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
		}
		// 3.数据主键
		List<DesignFormData> dataList = getByIds(desformCode, idList);
		if (dataList == null || dataList.isEmpty()) {
			throw new JeecgBootException("未找到对应实体");
		}

		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray designList = designJson.getJSONArray("list");
		Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);
		// computeIfAbsent puts an empty list into the map when there are no link-record widgets,
		// so the stream below never sees null.
		List<JSONObject> linkRecordList = specialWidgets.computeIfAbsent(WidgetTypes.LINK_RECORD, v -> new ArrayList<>())
				.stream().filter(widget -> widget.getBooleanValue("isSubTable"))
				.collect(Collectors.toList());

		for(DesignFormData data : dataList) {
			// 恢复主数据
			String mainId = data.getId();
			Query query = Query.query(Criteria.where("_id").is(mainId));
			Update update = new Update().set("del_flag", DesformConstants.DEFAULT_MODE);

			// 查询出子表数据
			if (!linkRecordList.isEmpty()) {
				for (JSONObject linkRecord : linkRecordList) {
					JSONObject options = linkRecord.getJSONObject("options");
					String subTableCode = options.getString("sourceCode");
					if (oConvertUtils.isEmpty(subTableCode)) {
						continue;
					}
					String twoWayModel = options.getString("twoWayModel");
					if (oConvertUtils.isEmpty(twoWayModel)) {
						continue;
					}
					// in() with a single id against an array field matches every child whose
					// reverse array contains that id.
					Query subQuery = Query.query(Criteria.where(twoWayModel).in(mainId));
					List<DesignFormData> subDataList = findByQuery(subTableCode, subQuery);
					if (subDataList == null || subDataList.isEmpty()) {
						continue;
					}
					// 恢复子表数据
					Update subUpdate = new Update().set("del_flag", DesformConstants.DEFAULT_MODE);
					mongoTemplate.updateMulti(subQuery, subUpdate, subTableCode);
					List<String> subIdList = subDataList.stream().map(DesignFormData::getId).collect(Collectors.toList());
					String model = linkRecord.getString("model");
					// The link field is replaced rather than merged, so ids of children that no
					// longer point back are dropped.
					update.set(model, subIdList);
				}
			}
			// Tree-parent sync runs before the main record's restore update is written.
			super.syncTreeParent("LOGIC_RESTORE", desformCode, specialWidgets, data, null);
			mongoTemplate.updateMulti(query, update, desformCode);
		}
		return true;
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public boolean clearRecycle(String desformCode) {
		// 1.必须传递 desformCode 参数
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootException("必须传递 desformCode 参数");
		}
		// 2.验证表单情况
		DesignForm designForm = getDesignFormByCode(desformCode);
		if (designForm == null) {
			throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
		}

		// 3.删除主表数据以及子表数据
		Query query = Query.query(Criteria.where("del_flag").is(DesformConstants.ALT_MODE));
		List<DesignFormData> list = findByQuery(desformCode, query);
		if (list != null && list.size() > 0) {
			List<String> mainIdList = list.stream().map(DesignFormData::getId).collect(Collectors.toList());

			boolean removeFlag = removeBatchByIds(desformCode, mainIdList);
			if (!removeFlag) {
				throw new JeecgBootException("删除失败");
			}
			// 查询出子表数据
			JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
			JSONArray designList = designJson.getJSONArray("list");
			Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);
			List<JSONObject> linkRecordList = specialWidgets.computeIfAbsent(WidgetTypes.LINK_RECORD, v -> new ArrayList<>())
					.stream().filter(widget -> widget.getBooleanValue("isSubTable"))
					.collect(Collectors.toList());
			if (!linkRecordList.isEmpty()) {
				for (JSONObject linkRecord : linkRecordList) {
					JSONObject options = linkRecord.getJSONObject("options");
					String subTableCode = options.getString("sourceCode");
					if (oConvertUtils.isEmpty(subTableCode)) {
						continue;
					}
					String twoWayModel = options.getString("twoWayModel");
					if (oConvertUtils.isEmpty(twoWayModel)) {
						continue;
					}
					Query subQuery = Query.query(Criteria.where(twoWayModel).in(mainIdList));
					// 删除子表数据
					mongoTemplate.remove(subQuery, subTableCode);
				}
			}
		}
		return true;
	}

	@Override
	public boolean removeByCode(String desformCode) {
		mongoTemplate.getCollection(desformCode).drop();
		return true;
	}

	@Override
	public boolean removeFieldById(String desformCode, String dataId, String... fieldNames) {
		return dataMongoCurdService.removeField(desformCode, dataId, fieldNames);
	}

	@Override
	public Result<?> batchUpdate(BatchUpdateModel batchUpdateModel) {
		LoginUser sysUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
		String userId = sysUser.getId();
		String appId = batchUpdateModel.getAppId();
		String designFormCode = batchUpdateModel.getDesignFormCode();
		String authType = batchUpdateModel.getAuthType();
		if(oConvertUtils.isEmpty(authType)) {
			return Result.error("参数缺失!");
		}

		LowAppFormAuthRecordModel authRecord = null;
		if(oConvertUtils.isNotEmpty(appId) && lowAppBaseApi != null) {
			try {
				authRecord = lowAppBaseApi.getLowAppReadAuth(userId, appId, designFormCode, authType);
			} catch (NoSuchBeanDefinitionException e) {
				log.warn("低代码模式，不需要零代码应用权限判断~");
			} catch (RuntimeException e) {
				if (e.getClass().getName().contains("feign.FeignException")) {
					log.warn("【微服务】低代码模式，不需要零代码应用权限判断~");
				} else {
					throw e;
				}
			}
		}

		List<String> idList = batchUpdateModel.getIdList();
		if(authRecord != null && !authRecord.isUpdateAll()) {
			// Without even own-record rights, nothing is changed.
			if(!authRecord.isUpdateOwn()) {
				return Result.error("没有权限!");
			}
			boolean hasNoAuthData = false;
			String username = sysUser.getUsername();
			// 一、查出所有数据，过滤出有权限的数据
			List<DesignFormData> dataList = getByIds(designFormCode, idList);
			DesignForm designForm = getDesignFormByCode(designFormCode);
			List<String> roleCodeList = sysBaseApi.getRolesByUsername(username);
			List<String> departIdList = sysBaseApi.getDepartIdsByUsername(username);
			List<DesformWidget> widgets = DesformMongoUtils.getOwnWidgets(designForm, "owners");
			List<String> updateIdList = new ArrayList<>();
			List<DesignFormData> updateDataList = new ArrayList<>();
			for(DesignFormData designFormData: dataList) {
				// 二、判断是否有更新权限
				boolean ownAuth = hasOwnerAuth(designFormData, widgets, username, roleCodeList, departIdList);
				if(!ownAuth) {
					hasNoAuthData = true;
					continue;
				}
				updateIdList.add(designFormData.getId());
				updateDataList.add(designFormData);
			}
			if(updateIdList.size() > 0) {
				applyBatchUpdate(designFormCode, updateIdList, batchUpdateModel.getField(), batchUpdateModel.getVal());
				if(batchUpdateModel.isUpdate()) {
					// batchSetFieldValue receives the records as they were loaded before the
					// update.
					batchSetFieldValue(designFormCode, updateDataList, batchUpdateModel.getField(), batchUpdateModel.getVal());
				}
			}
			if(hasNoAuthData) {
				if(batchUpdateModel.isUpdate()) {
					return Result.ok("修改成功，无编辑权限的记录无法修改!");
				}else {
					return Result.ok("删除成功，无删除权限的记录无法删除!");
				}
			}
		} else {
			// Old records are loaded before the write, and only for edits, so a delete skips
			// batchSetFieldValue.
			List<DesignFormData> oldDataList = batchUpdateModel.isUpdate() ? getByIds(designFormCode, idList) : null;
			applyBatchUpdate(designFormCode, idList, batchUpdateModel.getField(), batchUpdateModel.getVal());
			if(oldDataList != null) {
				batchSetFieldValue(designFormCode, oldDataList, batchUpdateModel.getField(), batchUpdateModel.getVal());
			}
		}
		return Result.ok("操作成功!");
	}

	/**
	 * Writes field=val to every listed record. A del_flag value of ALT_MODE goes through
	 * removeBatchLogicallyByIds and then stamps delete_by and delete_time again. For any other
	 * field, values from buildLinkRecordFieldValues are added to the same $set. An unknown form
	 * returns without writing.
	 */
	private void applyBatchUpdate(String designFormCode, List<String> idList, String field, Object val) {
		DesignForm designForm = getDesignFormByCode(designFormCode);
		if (designForm == null) {
			return;
		}

		Query query = Query.query(Criteria.where("_id").in(idList));

		boolean isLogicallyDelete = false;
		if ("del_flag".equals(field)) {
			if (val != null && DesformConstants.ALT_MODE.equals(val)) {
				isLogicallyDelete = true;
			}
		}

		if (isLogicallyDelete) {
			removeBatchLogicallyByIds(designFormCode, idList);
			LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
			Update update = new Update();
			if (sysUser != null) {
				update.set("delete_by", sysUser.getUsername());
				update.set("delete_by_dictText", sysUser.getRealname());
			}
			update.set("delete_time", new Date());
			mongoTemplate.updateMulti(query, update, designFormCode);
		} else {
			Update update = new Update().set(field, val);
			// Update keeps one value per key, so the list form produced for array widgets replaces
			// the raw value set just before.
			Map<String, Object> linkRecordFieldVal = buildLinkRecordFieldValues(designForm, field, val);
			for (String key : linkRecordFieldVal.keySet()) {
				update.set(key, linkRecordFieldVal.get(key));
			}
			mongoTemplate.updateMulti(query, update, designFormCode);
		}
	}

	/**
	 * Checkbox, link record, user, role and department widgets always hold arrays; a select holds
	 * one only when it is multiple.
	 */
	private boolean isArrayValueWidget(DesformWidget widget) {
		boolean isArray = false;
		switch (widget.getType()){
			case CHECKBOX:
			case LINK_RECORD:
			case SELECT_USER:
			case ORG_ROLE:
			case SELECT_DEPART:
				isArray = true;
				break;
			case SELECT:
				isArray = widget.getOptions().isMultiple();
				break;
			default:
				isArray = false;
				break;
		}
		return isArray;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> buildLinkRecordFieldValues(DesignForm designForm, String field, Object val) {
		Map<String, Object> result = new HashMap<>();

		if (val != null) {
			JSONArray dataList = DesformWidgetUtil.getDesignList(designForm);
			DesformWidgetList widgetList = DesformWidgetUtil.buildWidgetList(dataList, false);

			List<DesformWidget> tempList = widgetList.main.stream().filter(i -> i.getModel().equals(field)).collect(Collectors.toList());
			if (tempList != null && tempList.size() > 0) {
				DesformWidget widget = tempList.get(0);
				//判断当前值是否是多选控件
				if(val != null) {
					boolean isArrayData = this.isArrayValueWidget(widget);
					if(isArrayData && !(val instanceof List)) {
						//手动转换成数据
						List<String> elements = Arrays.asList(val.toString().split(","));
						result.put(field, elements);
					}
				}
				if (widget.getType() == WidgetTypes.LINK_RECORD) {
					List<JSONObject> linkRecordList = null;
					if (val != null) {
						List<String> elements = Arrays.asList(val.toString().split(","));
						String table = widget.getOptions().getSourceCode();
						Query linkRecordQuery = new Query(Criteria.where("_id").in(elements));
						linkRecordList = mongoTemplate.find(linkRecordQuery, JSONObject.class, table);
					}
					String linkRecordKey = widget.getKey();
					if ("many".equals(widget.getOptions().getShowMode())) {
						// 关联记录列表
						for (DesformWidget mainWidget : widgetList.main) {
							if (mainWidget.getType() == WidgetTypes.SUMMARY) {
								DesformOptions options = mainWidget.getOptions();
								if (options != null && linkRecordKey.equals(options.getLinkTable())) {
									// 汇总字段
									if (linkRecordList == null || linkRecordList.size() == 0) {
										// 清空
										result.put(mainWidget.getModel(), null);

									} else {
										String model = options.getField();
										LinkRecordSummary summary = summarize(linkRecordList, model);
										Object summaryVal = summary.getSummaryVal(options.getSummary());
										result.put(mainWidget.getModel(), summaryVal);
									}
								}
							}
						}

					} else {
						// 关联记录单行
						for (DesformWidget mainWidget : widgetList.main) {
							if (mainWidget.getType() == WidgetTypes.LINK_FIELD) {
								DesformOptions options = mainWidget.getOptions();
								if (options != null && linkRecordKey.equals(options.getLinkRecordKey())) {
									if ("save".equals(options.getSaveType())) {
										if (linkRecordList == null || linkRecordList.size() == 0) {
											// 清空
											result.put(mainWidget.getModel(), null);
										} else {
											Object value = linkRecordList.get(0).get(options.getShowField());
											result.put(mainWidget.getModel(), value);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	private boolean hasOwnerAuth(DesignFormData designFormData, List<DesformWidget> widgets, String username, List<String> roleCodeList, List<String> departIdList) {
		boolean flag = false;
		String createBy = designFormData.getCreateBy();
		if(createBy != null && createBy.equals(username)) {
			// 创建人本人就有更新权限
			return true;
		}
		JSONObject json = designFormData.getDesformData();
		if(widgets.size() > 0) {
			for(DesformWidget widget : widgets) {
				WidgetTypes type = widget.getType();
				String model = widget.getModel();
				if(flag) {
					return flag;
				}
				if(WidgetTypes.SELECT_USER.equals(type)) {
					Object obj = json.get(model);
					if(obj == null) {
						continue;
					}
					if(obj instanceof ArrayList) {
						ArrayList<String> list = (ArrayList<String>) obj;
						if(list.indexOf(username) >= 0) {
							flag = true;
							return flag;
						}
					}else if(obj instanceof JSONArray) {
						JSONArray dataArray = json.getJSONArray(model);
						if(dataArray.indexOf(username) >= 0) {
							flag = true;
							return flag;
						}
					}else {
						String objStr = obj.toString();
						for(String str : objStr.split(",")) {
							if(str.equals(username)) {
								flag = true;
								break;
							}
						}
					}
				}else if(WidgetTypes.SELECT_DEPART.equals(type)) {
					Object obj = json.get(model);
					if(obj == null) {
						continue;
					}

					// A department or role check is skipped when the user has no departments or
					// roles.
					if(departIdList == null || departIdList.size() <= 0) {
						continue;
					}
					if(obj instanceof ArrayList) {
						ArrayList<String> list = (ArrayList<String>) obj;
						for(String str : list) {
							if(departIdList.indexOf(str) >= 0) {
								flag = true;
								break;
							}
						}
					}else if(obj instanceof JSONArray) {
						JSONArray dataArray = json.getJSONArray(model);
						for(int i = 0; i < dataArray.size(); i++) {
							String str = dataArray.getString(i);
							if(departIdList.indexOf(str) >= 0) {
								flag = true;
								break;
							}
						}
					}else {
						String objStr = obj.toString();
						for(String str : objStr.split(",")) {
							if(departIdList.indexOf(str) >= 0) {
								flag = true;
								break;
							}
						}
					}
				}else if(WidgetTypes.ORG_ROLE.equals(type)) {
					// 角色
					Object obj = json.get(model);
					if(obj == null) {
						continue;
					}

					if(roleCodeList == null || roleCodeList.size() <= 0) {
						continue;
					}
					if(obj instanceof ArrayList) {
						ArrayList<String> list = (ArrayList<String>) obj;
						for(String str : list) {
							if(roleCodeList.indexOf(str) >= 0) {
								flag = true;
								break;
							}
						}
					}else if(obj instanceof JSONArray) {
						JSONArray dataArray = json.getJSONArray(model);
						for(int i = 0; i < dataArray.size(); i++) {
							String str = dataArray.getString(i);
							if(roleCodeList.indexOf(str) >= 0) {
								flag = true;
								break;
							}
						}
					}else {
						String objStr = obj.toString();
						for(String str : objStr.split(",")) {
							if(roleCodeList.indexOf(str) >= 0) {
								flag = true;
								break;
							}
						}
					}
				}
			}
			return flag;
		}
		return flag;
	}

	/**
	 * 清除审批意见
	 *
	 * @param approvalModels 审批意见字段
	 * @param data 表单数据
	 */
	@Override
	public void clearApprovalComments(Set<String> approvalModels, DesignFormData data) {
		String dataId = data.getId();
		String desformCode = data.getDesformCode();
		Update update = new Update();
		for (String field : approvalModels) {
			update.set(field, "");
		}
		Query query = Query.query(Criteria.where("_id").is(dataId));
		mongoTemplate.updateFirst(query, update, desformCode);
	}

	/**
	 * Pipeline over a single record: match its _id, keep only the sub-table array, unwind it so
	 * each row becomes its own document, then match the super query. The sub-table key prefix is
	 * set on the caller's query object so its criteria target paths like "items.qty". For example,
	 * rows [{qty:1},{qty:5}] filtered on qty>2 return only the qty 5 row. Each row that is a map
	 * becomes a DesignFormData.
	 */
	@Override
	public List<DesignFormData> querySubTableData(String designFormCode, String subTableField, String mainDataId,
												  DesformSuperQuery desformSuperQuery) {
		List<AggregationOperation> list = new ArrayList<>();
		Criteria criteria = new Criteria("_id").is(mainDataId);
		AggregationOperation match = Aggregation.match(criteria);
		list.add(match);

		AggregationOperation project = Aggregation.project(subTableField);
		list.add(project);

		AggregationOperation unwind = Aggregation.unwind(subTableField);
		list.add(unwind);

		desformSuperQuery.setSubTableKey(subTableField + ".");
		Criteria superQueryCriteria = DesformQueryUtils.toCriteria(desformSuperQuery);
		if(superQueryCriteria != null) {
			AggregationOperation match2 = Aggregation.match(superQueryCriteria);
			list.add(match2);
		}
		Aggregation aggregation = Aggregation.newAggregation(list);
		List<DesignFormData> dataList = new ArrayList<>();
		AggregationResults<JSONObject> results = mongoTemplate.aggregate(aggregation, designFormCode, JSONObject.class);
		Iterator<JSONObject> iterator = results.iterator();
		while (iterator.hasNext()){
			JSONObject item = iterator.next();
			if(item.containsKey(subTableField)){
				Object obj = item.get(subTableField);
				if(obj != null){
					if(obj instanceof Map){
						dataList.add(new DesignFormData(designFormCode, new Document((Map)obj)));
					}
				}
			}
		}

		return dataList;
	}

	/**
	 * 查询工作表下拉项（Mongo 版本）
	 *
	 * <p>利用 MongoDB Aggregation Pipeline 的 $group 在数据库层面完成关联字段值的去重。
	 *
	 * <p>处理流程：
	 * <ol>
	 *   <li>直连模式：传入源表单编码和字段时直接查询源工作表</li>
	 *   <li>否则按 linkDataConfig 查询源工作表</li>
	 *   <li>异常回退：查询失败时使用当前表进行 GROUP BY 去重</li>
	 * </ol>
	 *
	 * @param desformCode 表单编码
	 * @param fieldModel 当前字段 model 标识
	 * @param keyword 搜索关键字
	 * @param pageNo 分页 - 页码
	 * @param pageSize 分页 - 页大小
	 * @param sourceCode 直连模式的源表单编码
	 * @param sourceField 直连模式的源字段
	 * @param superQueryString 高级查询条件字符串
	 * @param sortType 排序类型
	 * @return List<DictModel> 下拉选项列表（值唯一、带分页）
	 */
	@Override
	public List<DictModel> queryLinkDataOptions(String desformCode, String fieldModel, String keyword,
												Integer pageNo, Integer pageSize,
												String sourceCode, String sourceField,
												String superQueryString, String sortType) {
		// 直连模式：已传入源表单编码和字段，直接查询源工作表
		if (oConvertUtils.isNotEmpty(sourceCode) && oConvertUtils.isNotEmpty(sourceField)) {
			log.info("查询工作表 drop-down(Mongo): 直连源表 sourceCode={}, sourceField={}", sourceCode, sourceField);
			// 解析高级查询条件
			DesformSuperQuery superQuery = null;
			if (oConvertUtils.isNotEmpty(superQueryString)) {
				try {
					// Only the first condition group of the parsed string is used. A parse failure
					// is logged and the source is queried with no condition.
					DesformSuperQueryGroup group = DesformQueryUtils.autoParseSuperQueryGroup(superQueryString, new HashMap<>());
					if (group != null && group.hasQuery() && group.getSuperQueryGroup() != null
							&& !group.getSuperQueryGroup().isEmpty()) {
						// 取第一个查询条件组作为筛选条件
						superQuery = group.getSuperQueryGroup().get(0);
					}
				} catch (Exception e) {
					log.error("查询工作表 drop-down(Mongo): 解析 superQueryString 失败", e);
				}
			}
			return queryLinkOptionsFromSource(sourceCode, sourceField, keyword, pageNo, pageSize, superQuery, sortType);
		}

		try {
			// Any failure while finding or querying the configured source falls through to the
			// grouping on the current form.
			LinkDataSource info = super.getLinkDataSource(desformCode, fieldModel);
			if (info != null) {
				// 使用 linkDataConfig 中的配置构建高级查询条件
				DesformSuperQuery superQuery = super.buildLinkDataQuery(info.linkDataConfig);

				log.info("查询工作表 drop-down: 找到 linkDataConfig → 查询源工作表 sourceCode={}, linkModel={}",
						info.sourceCode, info.linkModel);
				return queryLinkOptionsFromSource(info.sourceCode, info.linkModel, keyword, pageNo, pageSize, superQuery, sortType);
			}
		} catch (Exception e) {
			log.error("查询工作表下拉项失败，回退到原有逻辑: desformCode={}, fieldModel={}",
					desformCode, fieldModel, e);
		}

		// 回退：用当前表 GROUP BY
		log.warn("查询工作表 drop-down: 回退到当前表 GROUP BY, desformCode={}, fieldModel={}",
				desformCode, fieldModel);
		return queryLinkOptionsFromCurrent(desformCode, fieldModel, keyword, pageNo, pageSize);
	}

	@Override
	public Map<String, List<DictModel>> queryLinkDataOptionsBatch(String desformCode, java.util.List<String> fieldModels,
																   Integer pageNo, Integer pageSize) {
		Map<String, List<DictModel>> result = new HashMap<>();
		if (fieldModels == null || fieldModels.isEmpty()) {
			return result;
		}
		for (String fieldModel : fieldModels) {
			try {
				// 批量查询不带搜索关键字
				List<DictModel> options = queryLinkDataOptions(desformCode, fieldModel, null, pageNo, pageSize);
				result.put(fieldModel, options);
			} catch (Exception e) {
				log.error("批量查询工作表下拉项失败(Mongo): desformCode={}, fieldModel={}",
						desformCode, fieldModel, e);
				result.put(fieldModel, Collections.emptyList());
			}
		}
		return result;
	}

	/**
	 * 直接从源工作表查询关联字段的去重值列表
	 */
	private List<DictModel> queryLinkOptionsFromSource(String sourceDesformCode, String linkModel,
													   String keyword, Integer pageNo, Integer pageSize,
													   DesformSuperQuery superQuery, String sortType) {
		// 分页参数
		int skip = 0;
		int limit = 25;
		if (pageNo != null && pageNo > 0 && pageSize != null && pageSize > 0) {
			skip = (pageNo - 1) * pageSize;
			limit = pageSize;
		}

		List<AggregationOperation> operations = new ArrayList<>();

		// 1. 过滤已删除
		Criteria deleteFilter = new Criteria().orOperator(
				Criteria.where("del_flag").is(DesformConstants.DEFAULT_MODE),
				Criteria.where("del_flag").isNull()
		);
		operations.add(Aggregation.match(deleteFilter));

		// 2. 高级查询条件过滤
		if (superQuery != null && superQuery.hasQuery()) {
			List<Criteria> criteriaList = DesformQueryUtils.toCriteriaList(superQuery, false);
			if (!criteriaList.isEmpty()) {
				Criteria superQueryCriteria = new Criteria();
				if (MatchTypeEnum.AND == superQuery.getMatchType()) {
					superQueryCriteria.andOperator(criteriaList);
				} else {
					superQueryCriteria.orOperator(criteriaList);
				}
				operations.add(Aggregation.match(superQueryCriteria));
			}
		}

		// 3. 过滤关联字段非空（排除 null 和空字符串）
		Criteria fieldFilter = new Criteria().andOperator(
				Criteria.where(linkModel).ne(null),
				Criteria.where(linkModel).ne("")
		);
		operations.add(Aggregation.match(fieldFilter));

		// 4. $group 去重
		operations.add(Aggregation.group(linkModel));

		// 5. 搜索关键字过滤（$group 之后匹配 _id，关键字按字面匹配）
		if (oConvertUtils.isNotEmpty(keyword)) {
			// Pattern.quote makes regex characters in the keyword match literally, and the "i"
			// option ignores case.
			operations.add(Aggregation.match(
					Criteria.where("_id").regex(Pattern.quote(keyword), "i")
			));
		}

		// 解析排序类型，默认升序
		SortOrder sortTypeEnum = SortOrder.parseOrNull(sortType);
		// An unknown or missing sort type sorts the values ascending.
		if (sortTypeEnum == null) {
			sortTypeEnum = SortOrder.OPT_ASC;
		}
		// 6. 排序
		operations.add(Aggregation.sort(Sort.by(
				sortTypeEnum.isAsc() ? Sort.Order.asc("_id") : Sort.Order.desc("_id")
		)));

		// 7. 分页
		operations.add(Aggregation.skip(skip));
		operations.add(Aggregation.limit(limit));

		// 8. 只返回去重后的值
		operations.add(Aggregation.project(
				Fields.from(
						Fields.field("value", "_id"),
						Fields.field("text", "_id")
				)
		));

		Aggregation agg = Aggregation.newAggregation(operations);
		log.info("查询源工作表下拉选项: sourceCode={}, linkModel={}, aggregation={}",
				sourceDesformCode, linkModel, agg);

		return mongoTemplate.aggregate(agg, sourceDesformCode, DictModel.class).getMappedResults();
	}

	/**
	 * 从当前表查询字段的去重值列表
	 */
	private List<DictModel> queryLinkOptionsFromCurrent(String desformCode, String fieldModel,
														String keyword, Integer pageNo, Integer pageSize) {
		int skip = 0;
		int limit = 25;
		if (pageNo != null && pageNo > 0 && pageSize != null && pageSize > 0) {
			skip = (pageNo - 1) * pageSize;
			limit = pageSize;
		}

		List<AggregationOperation> operations = new ArrayList<>();

		// 1. 过滤已删除
		Criteria deleteFilter = new Criteria().orOperator(
				Criteria.where("del_flag").is(DesformConstants.DEFAULT_MODE),
				Criteria.where("del_flag").isNull()
		);
		operations.add(Aggregation.match(deleteFilter));

		// 2. 过滤字段非空（排除 null 和空字符串）
		Criteria preMatch = new Criteria().andOperator(
				Criteria.where(fieldModel).ne(null),
				Criteria.where(fieldModel).ne("")
		);
		operations.add(Aggregation.match(preMatch));

		// 3. $group 去重
		operations.add(Aggregation.group(fieldModel));

		// 4. 搜索关键字过滤（关键字按字面匹配）
		if (oConvertUtils.isNotEmpty(keyword)) {
			operations.add(Aggregation.match(
					Criteria.where("_id").regex(Pattern.quote(keyword), "i")
			));
		}

		// 5. 排序
		operations.add(Aggregation.sort(Sort.by(Sort.Order.asc("_id"))));

		// 6. 分页
		operations.add(Aggregation.skip(skip));
		operations.add(Aggregation.limit(limit));

		// 7. 只返回去重后的值
		operations.add(Aggregation.project(
				Fields.from(
						Fields.field("value", "_id"),
						Fields.field("text", "_id")
				)
		));

		Aggregation agg = Aggregation.newAggregation(operations);
		log.info("查询当前表下拉选项(回退): desformCode={}, fieldModel={}, aggregation={}",
				desformCode, fieldModel, agg);

		return mongoTemplate.aggregate(agg, desformCode, DictModel.class).getMappedResults();
	}

	@Override
	public void handlerSubTableDataByBatchInsert(DesignFormData designFormData) {
		String code = designFormData.getDesformCode();
		log.info("调用了 【批量插入子表新数据，关联记录（子表模式）】，code： {}，designFormData： {}", code, designFormData);
		DesignForm designForm = desformService.getByCode(code);
		JSONArray dataList = DesformWidgetUtil.getDesignList(designForm);
		DesformWidgetList allWidgetList = DesformWidgetUtil.buildWidgetList(dataList, false);
		List<DesformWidget> widgetList = allWidgetList.main;
		JSONObject formData = designFormData.getDesformData();
		for (DesformWidget widget : widgetList) {
			WidgetTypes type = widget.getType();
			String model = widget.getModel();
			if (WidgetTypes.LINK_RECORD == type) {
				if (widget.isSubTable()) {
					Object val = formData.get(model);
					if (val != null) {
						try {
							// 查询子表记录数据
							List<JSONObject> subTableRecordList = this.queryLinkRecordsByValue(widget, val);
							DesignForm subDesignForm = desformService.getByCode(widget.getOptions().getSourceCode());
							String twoWayModel = widget.getOptions().getTwoWayModel();
							subTableRecordList.stream().forEach(jsonObject -> jsonObject.remove(twoWayModel));
							// 批量保存数据
							saveBatchByImport(subDesignForm, subTableRecordList, false);
							// 更新子表关联记录的id
							JSONArray relationIds = subTableRecordList.stream().map(jsonObject -> jsonObject.get("_id")).collect(Collectors.toCollection(JSONArray::new));
							formData.put(model, relationIds);
						} catch (Exception e) {
							log.error("子表数据转化失败:" + val.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * 子表模式新增：只更新双向关联的值，不需要其他计算、逻辑等处理
	 */
	@Override
	public void updateLinkRecordDataForAdd(String desformCode, List<JSONObject> linkRecordList, List<JSONObject> dataList) {
		if (linkRecordList == null || linkRecordList.size() <= 0 || dataList == null || dataList.size() <= 0) {
			return;
		}
		for (JSONObject data : dataList) {
			DesignFormData designFormData = new DesignFormData(desformCode, data);
			String id = data.getString("_id");
			designFormData.setId(id);
			updateTwoWayRelations(desformCode, linkRecordList, designFormData, null, UPDATE_ACTION);
		}
	}

	/**
	 * 子表模式修改：通知源关联表更新对应关系
	 */
	@Override
	public void updateLinkRecordDataForUpdate(String desformCode, List<JSONObject> linkRecordList, DesignFormData designFormData, DesignFormData oldData) {
		if (linkRecordList != null && linkRecordList.size() > 0) {
			updateTwoWayRelations(desformCode, linkRecordList, oldData, null, LOGIC_DELETE_ACTION);
			updateTwoWayRelations(desformCode, linkRecordList, designFormData, null, UPDATE_ACTION);
		}
	}

	@Override
	public boolean checkUniqueForField(String desformCode, String fieldName, String fieldValue, String dataId) {
		if(oConvertUtils.isEmpty(fieldValue)){
			return true;
		}

		Query query = new Query();
		query.addCriteria(Criteria.where(fieldName).is(fieldValue));
		query.addCriteria(Criteria.where("del_flag").is(CommonConstant.DEL_FLAG_0));

		if(oConvertUtils.isNotEmpty(dataId)) {
			query.addCriteria(Criteria.where("_id").ne(dataId));
		}

		long count = mongoTemplate.count(query, desformCode);

		return count == 0;
	}

	@Override
	protected Long countChildren(String desformCode, String parentField, String parentId) {
		DesformSuperQueryGroup superQueryGroup = super.buildParentQuery(parentField, parentId);
		List<Criteria> criteriaList = new ArrayList<>();
		criteriaList.add(DesformQueryUtils.groupToCriteria(superQueryGroup, false));
		criteriaList.add(Criteria.where("del_flag").is(DesformConstants.DEFAULT_MODE));
		Query query = Query.query(new Criteria().andOperator(criteriaList));
		return mongoTemplate.count(query, desformCode);
	}

	@Override
	public Object queryADefValLinkageData(ADefValLinkageVo vo, DesformExtentdParam desformExtentdParam)
			throws UnsupportedEncodingException {
		DesformSuperQueryGroup desformSuperQueryGroup = DesformQueryUtils.parseSuperQueryGroup(vo.getSuperQueryString(), null);

		Page page = new Page(1, 1);
		if (vo.getOperation() == null) {
			vo.setOperation(DesformOperationEnum.FIRST);
		}
		if (vo.isMultiple()) {
			// A multiple linkage reads up to maxRecordCount records, or 200 when none is set.
			// Otherwise the page holds one record.
			page.setSize(vo.getMaxRecordCount() == null ? 200 : vo.getMaxRecordCount());
		}

		boolean isAsc = true;
		boolean isCount = false;
		boolean isCustomSort = false;
		boolean isIgnore = false;
		switch (vo.getOperation()) {
			case COUNT:
				isCount = true;
			case MAX:
			case MIN:
			case AVG:
			case SUM: {
				String linkModel = "";
				if (!isCount) {
					// Non-count aggregates need a linkage to name the field. Without one, "" is
					// returned.
					if (vo.getLinkages().isEmpty()) {
						log.error("聚合时非count操作，linkages不能为空");
						return "";
					}

					ADefValLinkageVo.LinkageItem linkageItem = vo.getLinkages().get(0);
					linkModel = linkageItem.getLinkModel();
				}

				Result<?> result = queryOperation(vo.getDesformCode(), vo.getOperation(), linkModel,
						desformSuperQueryGroup, desformExtentdParam);
				if (result.isSuccess()) {
					return result.getResult();
				}

			}
			break;
			case IGNORE:
				isIgnore = true;
			case CUSTOM_SORT:
				isCustomSort = true;
			case FIRST:
				isAsc = false;
			case LAST: {
				String order = isAsc ? "asc" : "desc";
				String sortString = isCustomSort ? vo.getSortString() : null;
				String fieldName = "create_time";
				List<OrderItem> orderItemList = DesformQueryUtils.parseOrderItems(fieldName, order, sortString);
				page.setOrders(orderItemList);
				if (isIgnore) {
					// IGNORE reads two records so it can tell when more than one matches, and then
					// returns "".
					page.setSize(2);
				}

				Result<?> result = this.queryPage(vo.getDesformCode(), page, desformSuperQueryGroup, desformExtentdParam);
				if (result.isSuccess()) {
					List<DesignFormData> dataList =  ((Page<DesignFormData>) result.getResult()).getRecords();
					if(!CollectionUtils.isEmpty(dataList)) {
						if (isIgnore && dataList.size() > 1) {
							return "";
						} else {
							// Sub-form mode returns one mapped object per record. Otherwise the
							// first linkage's field is returned, as one string or as a list of
							// strings for a multiple linkage.
							if (vo.isDesignSubMode()) {
								return buildLinkageTargets(vo, dataList);
							} else {
								ADefValLinkageVo.LinkageItem linkageItem = vo.getLinkages().get(0);
								String linkModel = linkageItem.getLinkModel();
								if (vo.isMultiple()) {
									List<Object> dataObjs = new ArrayList<>();
									for (DesignFormData data : dataList) {
										JSONObject formData = data.getDesformData();
										dataObjs.add(formData.getString(linkModel));
									}
									return dataObjs;
								} else {
									JSONObject formData = dataList.get(0).getDesformData();
									return formData.getString(linkModel);
								}
							}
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
	 * Each record becomes one object keyed by the linkage models. For example, linkage {model:a,
	 * linkModel:b} on a record {b:5} gives {a:5}.
	 */
	private List<JSONObject> buildLinkageTargets(ADefValLinkageVo vo, List<DesignFormData> dataList) {
		List<JSONObject> list = new ArrayList<>();
		for(DesignFormData data : dataList) {
			JSONObject source = data.getDesformData();
			JSONObject target = new JSONObject();
			for(ADefValLinkageVo.LinkageItem linkageItem : vo.getLinkages()) {
				target.put(linkageItem.getModel(), source.get(linkageItem.getLinkModel()));
			}
			list.add(target);
		}
		return list;
	}

	@Override
	@Deprecated
	public List<DictModel> linkFormGetOptions(String desformCode, String fieldModel) {
		return queryLinkOptionsByCriteria(desformCode, fieldModel, null, null, null, null);
	}

	@Override
	public List<DictModel> linkDataGetOptions(String desformCode, String fieldModel,
											  String superQueryString, SortOrder sortType, Integer pageNo, Integer pageSize)
			throws UnsupportedEncodingException {
		DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.parseSuperQueryGroup(superQueryString, new HashMap<>());

		List<DesformSuperQuery> superQueryGroupList = superQueryGroup.getSuperQueryGroup();
		Criteria criteriaGroup = new Criteria();

		List<Criteria> criteriaGroupList = new ArrayList<>();
		for(DesformSuperQuery superQuery : superQueryGroupList) {
			List<Criteria> criteriaList = DesformQueryUtils.toCriteriaList(superQuery, false);
			if(!CollectionUtils.isEmpty(criteriaList)) {
				if(MatchTypeEnum.AND.equals(superQuery.getMatchType())) {
					criteriaGroupList.add(new Criteria().andOperator(criteriaList));
				}else {
					criteriaGroupList.add(new Criteria().orOperator(criteriaList));
				}
			}
		}

		if(!CollectionUtils.isEmpty(criteriaGroupList)) {
			if(MatchTypeEnum.AND.equals(superQueryGroup.getMatchType())) {
				criteriaGroup.andOperator(criteriaGroupList);
			}else {
				criteriaGroup.orOperator(criteriaGroupList);
			}
		}

		List<Criteria> defCriteriaGroupList = new ArrayList<>();
		defCriteriaGroupList.add(new Criteria().orOperator(new Criteria("del_flag").is(DesformConstants.DEFAULT_MODE), new Criteria("del_flag").isNull()));
		defCriteriaGroupList.add(criteriaGroup);

		Criteria defCriteriaGroup = new Criteria();
		defCriteriaGroup.andOperator(defCriteriaGroupList);
		return this.queryLinkOptionsByCriteria(desformCode, fieldModel, defCriteriaGroup, sortType, pageNo, pageSize);
	}

    /**
     * Groups by the field and keeps, as order_num, the first (ascending) or last (descending)
     * value of the sort field in each group, taken in the order documents reach the group stage.
     * The sort field is the field itself unless the sort type names one. Groups sort by order_num
     * in the chosen direction, then by _id descending to break ties. Skip and limit are added only
     * when both page values are positive. Empty group keys are dropped when the results are turned
     * into DictModels.
     */
    private List<DictModel> queryLinkOptionsByCriteria(String desformCode, String fieldModel, Criteria criteria, SortOrder sortType, Integer pageNo, Integer pageSize) {
		if(sortType == null) {
			// 采用默认排序:升序
			sortType = SortOrder.OPT_ASC;
		}

		// 构建分组和排序操作
		GroupOperation groupOperation = Aggregation.group(fieldModel);
		SortOperation sortOperation = Aggregation.sort(Sort.by(
				new Sort.Order(sortType.isAsc() ? Sort.Direction.ASC : Sort.Direction.DESC, "order_num"),
				// 第二排序条件，保持稳定排序
				new Sort.Order(Sort.Direction.DESC, "_id")
		));

		String sortField = sortType.getField() == null ? fieldModel :  sortType.getField();
		if(sortType.isAsc()) {
			groupOperation = groupOperation.first(sortField).as("order_num");
		}else {
			groupOperation = groupOperation.last(sortField).as("order_num");
		}

		List<AggregationOperation> operations = new ArrayList<>();
		if(criteria != null) {
			operations.add(Aggregation.match(criteria));
		}
		operations.add(groupOperation);
		operations.add(sortOperation);

		// 如果页码大于0，添加跳过和限制操作
		if (pageNo != null && pageNo > 0 && pageSize != null && pageSize > 0) {
			operations.add(Aggregation.skip((long) (pageNo - 1) * pageSize));
			operations.add(Aggregation.limit(pageSize));
		}

		Aggregation aggregation = Aggregation.newAggregation(operations);
		log.debug("MongoDB 聚合条件: {}", aggregation);

		AggregationResults<JSONObject> results = mongoTemplate.aggregate(aggregation, desformCode, JSONObject.class);
		log.debug("MongoDB 聚合结果: {}", JSON.toJSONString(results.getMappedResults()));

		List<DictModel> dictModelList = new ArrayList<>();
		for (JSONObject jsonObject : results.getMappedResults()) {
			String value = jsonObject.getString("_id");
			if (oConvertUtils.isNotEmpty(value)) {
				DictModel dictModel = new DictModel();
				dictModel.setValue(value);
				dictModel.setText(value);
				dictModelList.add(dictModel);
			}
		}

		return dictModelList;
	}

	/**
	 * 获取最大最小时间
	 */
	public DateStats getDateStats(String tableName, String fieldname, Object ids) {
		if (oConvertUtils.isEmpty(ids)) {
			return null;
		}

		List<String> elements = parseIdList(ids);
		Criteria criteria = Criteria.where("_id").in(elements);
		Aggregation aggregation = Aggregation.newAggregation(
				Aggregation.match(criteria),
				Aggregation.group()
						.min(fieldname).as("minDate")
						.max(fieldname).as("maxDate")
		);

		AggregationResults<DateStats> result = mongoTemplate.aggregate(aggregation, tableName, DateStats.class);
		return result.getUniqueMappedResult();
	}

	/**
	 * 根据查询条件获取数据列表
	 * @param desformQuery
	 * @return
	 */
	@Override
	public List<DesignFormData> list(DesformQuery desformQuery) {
		String desformCode = desformQuery.getDesformCode();
		if (oConvertUtils.isEmpty(desformCode)) {
			throw new JeecgBootBizTipException("表单编码不能为空");
		}

		Query query = new Query();

		Criteria filterCriteria = DesformQueryUtils.groupToCriteria(desformQuery.getSuperQueryGroup(), true);
		if (filterCriteria != null) {
			query.addCriteria(filterCriteria);
		}

		if (desformQuery.getQueryDeleted() != null && !desformQuery.getQueryDeleted()) {
			Criteria defFlagCriteria = new Criteria("del_flag").is(DesformConstants.DEFAULT_MODE);
			query.addCriteria(defFlagCriteria);
		}

		Collection<String> queryFields = desformQuery.getQueryFields();
		if (!CollectionUtils.isEmpty(queryFields)) {
			query.fields().include(queryFields.toArray(new String[0]));
		}

		log.debug("mongodb DesformQuery list 查询条件，desformCode：{}，query：{}", desformCode, query);
		List<JSONObject> queryList = mongoTemplate.find(query, JSONObject.class, desformCode);
		List<DesignFormData> dataList = new ArrayList<>();
		for (JSONObject item : queryList) {
			dataList.add(new DesignFormData(desformCode, item));
		}

		return dataList;
	}

	@Override
	public boolean updateWithOldData(String desformCode, DesignFormData newData, DesignFormData oldData) {
		return updateWithOldData(desformCode, newData.getDesformData(), oldData.getDesformData());
	}

	/**
	 * $sets every key of the new JSON except _id on the record with that _id. It returns false
	 * when the id is empty, when there is nothing to set, or when MongoDB reports no change, for
	 * example when every value is unchanged.
	 */
	@Override
	public boolean updateWithOldData(String desformCode, JSONObject newData, JSONObject oldData) {
		String id = newData.getString("_id");
		if (oConvertUtils.isEmpty(id)) {
			return false;
		}

		Query query = Query.query(Criteria.where("_id").is(id));
		Update update = null;
		for (String key : newData.keySet()) {
			if ("_id".equals(key)) {
				continue;
			}
			if (update == null) {
				update = Update.update(key, newData.get(key));
			} else {
				update.set(key, newData.get(key));
			}
		}
		if (update != null) {
			return mongoTemplate.updateFirst(query, update, desformCode).getModifiedCount() > 0;
		}
		return false;
	}

	/**
	 * 获取去重后的主表数据
	 *
	 * @param desformCode
	 * @param matchMainField
	 * @param subTableKey
	 * @param matchValues
	 * @return desformCode的collection中主表列的集合
	 */
	@Override
	public List<JSONObject> getMainData(String desformCode, String matchMainField, String subTableKey,
										Set<Object> matchValues) {
		List<AggregationOperation> operations = new ArrayList<>();
		// 1.match用于过滤数据
		operations.add(Aggregation.match(Criteria.where(matchMainField).in(matchValues)
				.and("del_flag").is(DesformConstants.DEFAULT_MODE)));
		// 2.sort用于排序
		List<Sort.Order> sorts = new ArrayList<>();
		sorts.add(new Sort.Order(Sort.Direction.DESC, "create_time"));
		operations.add(Aggregation.sort(Sort.by(sorts)));

		// 3.group用于去重，同时分组取第一个值
		operations.add(Aggregation.group(matchMainField).first("$$ROOT").as("first"));

		// 4.用于将聚合后的结果提升为document的根级字段
		operations.add(Aggregation.replaceRoot("first"));

		// 5.project用于提取主表数据，包括_id，子表外键字段，子表主键字段
		operations.add(Aggregation.project("_id", matchMainField, subTableKey));

		Aggregation agg = Aggregation.newAggregation(operations);

		return mongoTemplate.aggregate(agg, desformCode, JSONObject.class).getMappedResults();
	}
}

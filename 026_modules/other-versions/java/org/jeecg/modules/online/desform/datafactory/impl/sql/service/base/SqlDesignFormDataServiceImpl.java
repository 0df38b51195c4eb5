/*
 * Stores and queries form-designer records in relational tables through MyBatis-Plus, and is
 * registered only when SqlDataFactoryCondition matches. The read entry points (pageList,
 * queryList, both queryPage overloads, list, queryOperation) each wrap their input in a
 * DesformSuperQueryGroup plus a DesformExtentdParam and end in queryDesformData. That method
 * resolves the form, its list view and its sort order, has dataDao turn the query into SQL
 * conditions, and then runs an aggregate, an unpaged or a paged select. addOne and editOne
 * validate the record, sync it to the Online form, persist it through superServ and the index
 * service, call an optional custom URL, keep two-way link-record fields in step and signal
 * workflow. Deletion is either logical (del flag, delete-by and delete-time set, link fields
 * cleared) or physical (row removed together with its Online data and index entry); restoreData
 * and clearRecycle act on logically deleted rows.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.base;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtil;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.api.vo.Result;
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
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.RestUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.desform.query.dict.DictConstants;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.DesformSortType;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.translate.DesformTranslator;
import org.jeecg.modules.online.desform.datafactory.condition.SqlDataFactoryCondition;
import org.jeecg.modules.online.desform.datafactory.impl.sql.mapper.DesignFormColumnDataMapper;
import org.jeecg.modules.online.desform.datafactory.impl.sql.vo.SuperQuerySqlConditions;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformDataDao;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.datafactory.inter.service.base.AbstractDesformDataService;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mapper.DesignFormDataMapper;
import org.jeecg.modules.online.desform.mongo.support.DesformDataIdGenerator;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.SummaryModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformDataBridge;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesignFormUtil;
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
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * The bean is created only when SqlDataFactoryCondition matches, and it is registered under the
 * name "designFormDataServiceImpl", so code that looks the service up by that name gets this
 * SQL-backed implementation.
 */
@Conditional(SqlDataFactoryCondition.class)
@Service("designFormDataServiceImpl")
public class SqlDesignFormDataServiceImpl extends AbstractDesformDataService implements IDesignFormDataService {

    private static final Logger LOG = LoggerFactory.getLogger(SqlDesignFormDataServiceImpl.class);

    /**
     * Runs the custom super-query statements (selectListBySuperQuery, selectPageBySuperQuery,
     * countBySuperQuery), which take a QueryWrapper together with a separate value map. Physical
     * deletes in deleteEntities also go straight through it by id.
     */
    @Autowired
    private DesignFormDataMapper baseMapper;

    /**
     * Used only by aggregateValue to compute MAX, MIN, AVG or SUM over the value, value_long and
     * value_decimal columns of per-field column data.
     */
    @Autowired
    private DesignFormColumnDataMapper columnDataMapper;

    @Lazy
    @Autowired
    private IDesignFormService desformService;
    /**
     * Builds the SQL conditions for a form, query group, list view and parameters; callers cast
     * the result to SuperQuerySqlConditions and its wrapper to QueryWrapper, so the configured dao
     * must return those types.
     */
    @Autowired
    private IDesformDataDao dataDao;
    /**
     * Computes the per-field summary values that queryDesformData attaches to a paged result.
     */
    @Lazy
    @Autowired
    IDesformViewDao desformViewDao;

    /**
     * Generic CRUD service for design_form_data rows; saves, by-id loads, merge updates,
     * logical-delete updates and most removals go through it.
     */
    @Autowired
    private DesformDataSuperService superServ;
    /**
     * Supplies the ListViewModel for a form, whose summary list queryDesformData fills in.
     */
    @Autowired
    private IDesignFormListViewService designFormListViewService;

    /**
     * Field-injected copy used here for template messages and for the roles and departments of a
     * user; the constructor passes its own lazily resolved instance to the parent class.
     */
    @Autowired
    ISysBaseAPI sysBaseApi;
    @Autowired
    @Lazy
    IOnlineBaseExtApi onlineBaseExtApi;
    /**
     * Provides the PC domain URL that notice messages use to build links to the form list.
     */
    @Autowired
    JeecgBaseConfig jeecgBaseConfig;
    /**
     * Kept in step with saves, updates and physical deletes of records.
     */
    @Autowired
    DesformIndexService indexService;
    /**
     * Consulted by batchUpdate for app-level read permissions when an appId is given.
     */
    @Lazy
    @Autowired
    ILowAppBaseApi lowAppBaseApi;
    /**
     * Translates raw field values of records, for example dictionary codes, for paged results and
     * listFieldById.
     */
    @Lazy
    @Autowired
    DesformTranslator translService;

    /**
     * Mode strings for handleTwoWayRelation: UPDATE adds or drops back-links to match the new link
     * values, while DELETE and LOGIC_DELETE clear back-links and also remove the linked sub-table
     * records.
     */
    private final String UPDATE_OP = "UPDATE";
    private final String DELETE_OP = "DELETE";
    private final String LOGIC_DELETE_OP = "LOGIC_DELETE";

    @Autowired
    public SqlDesignFormDataServiceImpl(RedisUtil redisUtil, @Lazy ISysBaseAPI sysBaseApi, @Lazy DesformTranslator translator, @Lazy IDesignFormService designFormService, @Lazy ISignalProcessStartApi signalProcessStartApi, @Lazy IOnlineBaseExtApi onlineBaseExtApi) {
        super(redisUtil, sysBaseApi, translator, designFormService, signalProcessStartApi, onlineBaseExtApi);
    }

    /**
     * Runs a paged query for the caller's flat super query as the user named in the current
     * request's token. An UnsupportedEncodingException becomes a failed Result instead of being
     * thrown.
     */
    @Override
    public Result<IPage<DesignFormData>> pageList(String code, Page<DesignFormData> page, DesformSuperQuery superQueryObj) {
        Result<IPage<DesignFormData>> result = new Result<>();
        try {
            // The outer group uses AND over a single inner query, so it adds no condition of its
            // own; the AND/OR choice that matters is the inner query's match type, copied from the
            // caller.
            DesformSuperQueryGroup group = new DesformSuperQueryGroup();
            group.setMatchType(MatchTypeEnum.AND);

            DesformSuperQuery outerQuery = new DesformSuperQuery();
            outerQuery.setMatchType(superQueryObj.getMatchType());
            outerQuery.setQueryItems(superQueryObj.getQueryItems());

            group.setSuperQueryGroup(Collections.singletonList(outerQuery));

            // The user name comes from the JWT on the request bound to the current thread, so this
            // method expects to run inside a web request.
            String username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
            // copyProperties moves the fields of the Result built by queryPage onto the new
            // Result, bridging the generic types.
            BeanUtils.copyProperties(
                    queryPage(code, page, group, new DesformExtentdParam(superQueryObj.getListViewId(), superQueryObj.isQueryLinkField(), null, username, superQueryObj.getParameterMap())),
                    result
            );
        } catch (UnsupportedEncodingException e) {
            result.setMessage("查询失败");
            result.setSuccess(false);
            LOG.error("查询失败", e);
        }

        return result;
    }

    /**
     * Delegates to the shared query path with the caller's page and noPage set to false.
     */
    @Override
    public Result<List<DesignFormData>> queryList(String code, Page<DesignFormData> forPage, DesformSuperQuery forQuery, String username) throws UnsupportedEncodingException {
        Result result = new Result();
        BeanUtils.copyProperties(queryPageWithParams(code, forPage, forQuery, username, false), result);
        return result;
    }

    /**
     * Passes the prepared group and parameters straight to queryDesformData with paging enabled.
     */
    @Override
    public Result<Page<DesignFormData>> queryPage(String code, Page<DesignFormData> forPage, DesformSuperQueryGroup forQuery, DesformExtentdParam extentdParam) throws UnsupportedEncodingException {
        Result result = new Result();
        BeanUtils.copyProperties(queryDesformData(code, forPage, forQuery, extentdParam, false), result);
        return result;
    }

    /**
     * Shared read path. With an operation type set in forParam it returns a single aggregate
     * value; with noPage it returns a plain list; otherwise it returns a DesformPageVo with
     * translations, optional link-field data and summary values. The [perf] logs record the time
     * spent in each stage.
     */
    private Result<?> queryDesformData(String forCode, Page<DesignFormData> forPage, DesformSuperQueryGroup forQuery, DesformExtentdParam forParam, boolean noPage) throws UnsupportedEncodingException {
        long startTime = System.currentTimeMillis();
        Result result = new Result();
        DesignForm form = desformService.getByCode(forCode);
        long t1 = System.currentTimeMillis();
        LOG.info("[perf] 1. 查询设计表单，代码执行耗时：{}毫秒", t1 - startTime);

        // A missing form gives a failed Result with code SC_INTERNAL_NOT_FOUND_404 instead of an
        // exception, so callers must check isSuccess.
        if (form == null) {
            // 查询的表单不存在了
            result.setCode(CommonConstant.SC_INTERNAL_NOT_FOUND_404);
            result.setMessage("表单不存在");
            result.setSuccess(false);
            return result;
        }

        String code = form.getDesformCode();
        if (DesformConstants.TYPE_TWO.equals(form.getDesformType())) {
            // 获取该子表的主表 code
            code = form.getParentCode();
        }

        if (oConvertUtils.isNotEmpty(forParam.getListViewId())) {
        }
        // The list view is chosen by listViewId and user name; its summary list is filled in later
        // in the paged branch.
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(form, forParam.getListViewId(), forParam.getUsername());
        long t2 = System.currentTimeMillis();
        LOG.info("[perf] 2. 查询右侧的排序配置，代码执行耗时：{}毫秒", t2 - t1);

        // The view's field list is replaced with the fields that DesformQueryUtils derives from
        // the form itself.
        List<String> linkEntryShowFields = DesformQueryUtils.getFieldList(form);
        listViewModel.setFieldList(linkEntryShowFields);

        List<OrderItem> tempSorts = null;
        // 聚合查询时不传分页对象
        if (forPage != null) {
            // Only orders on design_form_data's own columns can be applied; orders on form fields
            // are left out.
            List<TableFieldInfo> dataColumns = TableInfoHelper.getTableInfo(DesignFormData.class).getFieldList();
            // Columns are compared with the TableFieldInfo column names that MyBatis-Plus keeps
            // for DesignFormData, so an order matches only when its column string is exactly one
            // of those names.
            tempSorts = forPage.orders().stream().filter(o -> dataColumns.stream().anyMatch(f -> f.getColumn().equals(o.getColumn()))).collect(Collectors.toList());
            List<OrderItem> orderItemList = new ArrayList<>();
            // The page's own orders are replaced with an empty list, so only the filtered orders
            // that applyOrders puts back below reach the paged SQL.
            forPage.setOrders(orderItemList);
            if (CollectionUtils.isEmpty(tempSorts)) {
                // 默认按创建时间降序排序
                tempSorts = new ArrayList<>();
                tempSorts.add(OrderItem.desc("create_time"));
            }
            DesformQueryUtils.applyOrders(forPage, tempSorts);
        }

        result.setMessage("查询成功");

        // The conditions carry both a QueryWrapper and a separate value map; the mapper statements
        // bind both, so each pair must be passed together to the same mapper call.
        SuperQuerySqlConditions conditions = (SuperQuerySqlConditions) dataDao.generateConditions(form, forQuery, listViewModel, forParam);
        QueryWrapper<DesignFormData> queryWrapper = (QueryWrapper<DesignFormData>) conditions.getQueryWrapper();
        Map<String, Object> valueMap = conditions.getValueMap();
        // These logs run only at debug level and show the generated SQL fragment and its bound
        // values.
        if (queryWrapper != null) {
            LOG.debug("[desform-sql] 查询条件: {}", queryWrapper.getCustomSqlSegment());
            LOG.debug("[desform-sql] 查询值（paramNameValuePairs）: {}", JSON.toJSONString(queryWrapper.getParamNameValuePairs()));
        }
        if (valueMap != null && !valueMap.isEmpty()) {
            LOG.debug("[desform-sql] 查询值（valueMap）: {}", JSON.toJSONString(valueMap));
        }

        // An operation type is set by queryOperation; in that case forPage is null, so no sorting
        // was prepared, and translation, link fields and summaries are skipped.
        boolean aggregateQuery = forParam.getOperationType() != null;
        if (aggregateQuery) {
            // 聚合查询
            result.setResult(
                    aggregateValue(forParam.getOperationType(), forParam.getOperationField(), conditions)
            );
            long t3 = System.currentTimeMillis();
            LOG.info("[perf] 3. 聚合查询数据库数据，代码执行耗时：{}毫秒", t3 - t2);
        } else if (noPage) {
            // 不分页查询
            List<DesignFormData> list = baseMapper.selectListBySuperQuery(queryWrapper, valueMap);
            // Records go through the same DesformDataBridge post-processing in both the unpaged
            // and the paged branch.
            DesformDataBridge.handleFormDataList(list);
            result.setResult(list);
            long t3 = System.currentTimeMillis();
            LOG.info("[perf] 3. 非分页查询数据库数据，代码执行耗时：{}毫秒", t3 - t2);
        } else {
            // 正常情况，分页查询
            Page<DesignFormData> page = baseMapper.selectPageBySuperQuery(forPage, queryWrapper, valueMap);
            DesformDataBridge.handleFormDataList(page.getRecords());
            // DesformPageVo wraps the page and adds translData, hasSuperQuery and summaryList next
            // to the records.
            DesformPageVo<DesignFormData> targetPage = new DesformPageVo<>(page);
            long t3 = System.currentTimeMillis();
            LOG.info("[perf] 3. 分页查询数据库数据，代码执行耗时：{}毫秒", t3 - t2);

            // The translation output is stored on the page as translData, next to the records
            // rather than inside them.
            targetPage.setTranslData(translService.translateAll(form, targetPage.getRecords()));

            long t4 = System.currentTimeMillis();
            LOG.info("[perf] 4. 翻译数据库数据，代码执行耗时：{}毫秒", t4 - t3);

            // 是否有搜索条件查询
            targetPage.setHasSuperQuery(forQuery.hasQuery());
            // 查询关联字段
            if (forParam.getQueryLinkField()) {
                // Runs only when the caller asked for link fields, and fills related-form data
                // into the page's records.
                super.queryLinkFieldData(form, targetPage.getRecords(), true);
                long t5 = System.currentTimeMillis();
                LOG.info("[perf] 5. 翻译他表字段，代码执行耗时：{}毫秒", t5 - t4);
            }

            // Each summary item that has a type gets its value from getFieldSummaryVal, which
            // receives the same query group, list view and parameters as the main query rather
            // than the page's records.
            List<SummaryModel> summaryList = listViewModel.getSummaryList();
            if (!CollectionUtils.isEmpty(summaryList)) {
                for (SummaryModel item : summaryList) {
                    String type = item.getType();
                    if (oConvertUtils.isNotEmpty(type)) {
                        // 求合计
                        String field = item.getField();
                        Object val = desformViewDao.getFieldSummaryVal(form, field, type, forQuery, listViewModel, forParam);
                        item.setVal(val);
                    }
                }
            }

            // Measured from t4, so this figure also includes the link-field stage when that stage
            // ran.
            long t5 = System.currentTimeMillis();
            LOG.info("[perf] 6. 计算合计值，代码执行耗时：{}毫秒", t5 - t4);
            targetPage.setSummaryList(summaryList);

            result.setResult(targetPage);
        }

        return result;
    }

    /**
     * Stores the operation type and field on the caller's forParam, which is changed by this call,
     * then runs queryDesformData with no page so the aggregate branch is taken.
     */
    @Override
    public Result<?> queryOperation(String forCode, DesformOperationEnum operationType, String operationField, DesformSuperQueryGroup forQuery, DesformExtentdParam forParam) throws UnsupportedEncodingException {
        Result result = new Result();
        forParam.setOperationType(operationType);
        forParam.setOperationField(operationField);
        BeanUtils.copyProperties(queryDesformData(forCode, null, forQuery, forParam, false), result);
        return result;
    }

    /**
     * COUNT counts the matching design_form_data rows. MAX, MIN, AVG and SUM take the enum's text
     * as the SQL function and fall through to the shared break. FIRST, LAST, IGNORE and any other
     * operation leave sqlFunc null, so the method returns null for them.
     */
    private Object aggregateValue(DesformOperationEnum operationType, String operationField, SuperQuerySqlConditions conditions) {
        Map<String, Object> valueMap = conditions.getValueMap();
        String sqlFunc = null;
        switch (operationType) {
            case COUNT:
                return baseMapper.countBySuperQuery(conditions.getQueryWrapper(), valueMap);
            case MAX:
            case MIN:
            case AVG:
            case SUM:
                // The missing break is needed: after naming the function, control falls into the
                // shared break and continues to the column-data query below.
                sqlFunc = operationType.toString();
            case FIRST:
            case LAST:
            case IGNORE:
            default:
                break;
        }

        // The column-data aggregate needs the data-id sub-select from the conditions; when that
        // SQL is empty the method returns null even for SUM and the like.
        if (sqlFunc != null && oConvertUtils.isNotEmpty(conditions.getUserDataIdSql())) {
            QueryWrapper columnDataQueryWrapper = new QueryWrapper();
            // Example for SUM on field "price": SELECT SUM(value), SUM(value_long),
            // SUM(value_decimal) ... WHERE field_name = 'price' AND data_id IN (sub-select).
            // Whichever of the three column types holds the field's data gives the non-empty
            // result.
            columnDataQueryWrapper.select(
                    sqlFunc + "(value), " +
                            sqlFunc + "(value_long), " +
                            sqlFunc + "(value_decimal)"
            );
            columnDataQueryWrapper.eq("field_name", operationField);
            columnDataQueryWrapper.inSql("data_id", conditions.getUserDataIdSql());
            List<Map<String, Object>> resultMaps = columnDataMapper.selectMapsBySuperQuery(columnDataQueryWrapper, valueMap);
            // Both the list and its first row are checked, and only the first row is read.
            if (!CollectionUtils.isEmpty(resultMaps) && resultMaps.get(0) != null) {
                Map<String, Object> resultMap = resultMaps.get(0);
                // Returns the first non-empty value in the map's iteration order; if all three
                // aggregates are empty the method returns null.
                for (String key : resultMap.keySet()) {
                    Object val = resultMap.get(key);
                    if (oConvertUtils.isNotEmpty(val)) {
                        return val;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Creates a record. It validates the input, stamps the form's identity, prepares derived
     * fields and syncs to Online first; only then does it persist, index and run the side effects.
     * rollbackFor Exception makes any thrown exception, checked ones included, roll back the
     * database work.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<?> addOne(DesignFormData designFormData, boolean fromOpenApi) {
        if (designFormData == null) {
            return Result.error("designFormData 不能为空！");
        }

        String code = designFormData.getDesformCode();
        if (StringUtil.isEmpty(code)) {
            return Result.error("必须传递 desformCode 参数");
        }

        DesignForm form = desformService.getByCode(code);
        if (form == null) {
            return Result.error("表单设计器（" + code + "）不存在");
        }

        // Form id, code and name are taken from the stored form, overwriting whatever the caller
        // sent.
        designFormData.setDesformId(form.getId());
        designFormData.setDesformCode(form.getDesformCode());
        designFormData.setDesformName(form.getDesformName());
        JSONObject designJson = JSON.parseObject(form.getDesformDesignJson());
        JSONArray jsonArray = designJson.getJSONArray("list");
        // Throwing here instead of returning an error rolls the transaction back.
        if (!saveLinkRecordTemp(designFormData)) {
            throw new JeecgBootException("保存关联记录的临时数据失败");
        }

        // The widget map is keyed by widget type; a type that the form lacks gives null from get,
        // and that null is what the helpers below receive.
        Map<WidgetTypes, List<JSONObject>> widgetWithTypes = DesignFormUtil.groupByTypes(jsonArray);
        List<JSONObject> widgets = widgetWithTypes.get(WidgetTypes.AUTO_NUMBER);
        // Auto numbers are generated before formulas run, and formulas are applied with
        // AUTO_NUMBER_TYPES, so formulas can use the new numbers.
        generateAutoNumber(code, widgets, designFormData);
        fillTextCompose(code, widgetWithTypes, designFormData);
        widgets = widgetWithTypes.get(WidgetTypes.SUB_TABLE_DESIGN);
        fillSubTableIds(code, widgets, designFormData);
        // 属性计算(新增)
        super.applyFormulas(designFormData, DesformConstants.AUTO_NUMBER_TYPES);
        // 保存数据到online
        HttpMethod httpMethod = HttpMethod.POST;
        try {
            // An Online sync failure is rethrown as a biz-tip exception, which rolls back and
            // shows the message to the user.
            super.saveOnlineForm(designFormData, jsonArray, httpMethod);
        } catch (Exception e) {
            LOG.error("同步保存到Online表单失败", e);
            throw new JeecgBootBizTipException("同步保存到Online表单失败：" + e.getMessage());
        }

        // The fixed id "ONLINE-DATA-TEMP-ID" on the record makes the method return right after the
        // Online sync, skipping the save below.
        if ("ONLINE-DATA-TEMP-ID".equals(designFormData.getId())) {
            // Online表单有主子表关联数据对应的 online 表单，不保存到超级表单中
            return Result.OK("添加成功", designFormData.getId());
        }

        try {
            // Records of a sub-form are stored under the parent's id and code; other forms keep
            // the id and code stamped above.
            if (CommonConstant.DESIGN_FORM_TYPE_SUB.equals(form.getDesformType())) {
                // 子表单的数据归属主表单
                designFormData.setDesformId(form.getParentId());
                designFormData.setDesformCode(form.getParentCode());
            } else {
                designFormData.setDesformId(form.getId());
            }

            designFormData.setDesformName(form.getDesformName());
            // New records always start not deleted.
            designFormData.setDelFlag(CommonConstant.DEL_FLAG_0);

            superServ.save(designFormData);
            indexService.save(form, designFormData);

            // 设计表单配置项
            JSONObject config = designJson.getJSONObject("config");
            // 调用第三方自定义URL接口，保存数据
            boolean customURLFail = sendCustomUrlRequest(designFormData, form, httpMethod, config.getBooleanValue("transactional"));
            // Runs in the background, so notice failures never affect this result or the
            // transaction.
            sendNoticeMessage(designFormData, form, jsonArray, config, fromOpenApi);
            // 维护双向关联字段
            widgets = widgetWithTypes.get(WidgetTypes.LINK_RECORD);
            // With no stored copy, the old link values equal the new ones, so this pass only adds
            // back-links to linked records and removes none.
            handleTwoWayRelation(code, widgets, designFormData, null, UPDATE_OP);
            updateHasChildFlags("ADD", code, widgetWithTypes, designFormData, null);
            super.addCreateLog(code, designFormData);

            // 触发工作流
            super.signalProcess("add", designFormData, code, designFormData.isTriggerProcess());
            // Example response data: {"dataId": the new id, "customURLFail": false}.
            JSONObject resultJSON = new JSONObject();
            resultJSON.put("dataId", designFormData.getId());
            resultJSON.put("customURLFail", customURLFail);
            return Result.OK("添加成功！", resultJSON);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new JeecgBootException("操作失败：" + e.getMessage());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<?> addOne(DesignFormData designFormData) {
        return this.addOne(designFormData, false);
    }

    /**
     * Deletes rows by id through superServ only; unlike deleteEntities it makes no Online or index
     * calls.
     */
    @Override
    protected boolean removeByIds(String code, Collection<String> idList) {
        return superServ.removeBatchByIds(idList);
    }

    /**
     * Sends a template message about a newly added record on a background thread. It sends nothing
     * when notices are off, or when the mode is "external" and the call did not come from the Open
     * API. Every exception is caught and printed, so a failed notice stays local to that thread.
     */
    private void sendNoticeMessage(
            DesignFormData formData,
            DesignForm form,
            JSONArray widgetList,
            JSONObject config,
            boolean fromOpenApi
    ) {
        DesignFormUtil.runInBackground(() -> {
            try {
                if (!config.getBooleanValue("enableNotice")) {
                    // 未开启通知消息
                    return;
                }

                // In "external" mode only Open API callers trigger a notice.
                if ("external".equals(config.getString("noticeMode")) && !fromOpenApi) {
                    // 外部调用 Open API 才发通知
                    return;
                }

                String noticeType = config.getString("noticeType");
                String sendTo = config.getString("noticeReceiver");
                MessageDTO messageDTO = new MessageDTO();
                messageDTO.setToAll(false);
                messageDTO.setTitle("[" + form.getDesformName() + "]新增了一条数据");

                // XT and YJ types use the email template and every other known type uses the
                // wechat template; a noticeType that valueOfType cannot resolve makes
                // requireNonNull throw, which the catch below turns into a printed stack trace and
                // no message.
                switch (Objects.requireNonNull(MessageTypeEnum.valueOfType(noticeType))) {
                    case XT:
                    case YJ:
                        messageDTO.setTemplateCode("desform_notice_write_email");
                        break;
                    default:
                        messageDTO.setTemplateCode("desform_notice_write_wechat");
                        break;
                }

                messageDTO.setToUser(sendTo);
                messageDTO.setType(noticeType);
                Map<String, String> data = new HashMap<>();
                // The userName placeholder is filled with the form's creator.
                data.put("userName", form.getCreateBy());

                String domainUrl = jeecgBaseConfig.getDomainUrl().getPc();
                String formUrl = domainUrl + "/online/desform/list/" + form.getDesformCode();
                data.put("formLink", formUrl);
                data.put("formName", form.getDesformName());
                data.put("createTime", DateUtils.datetimeFormat.get().format(formData.getCreateTime()));

                // The body holds one block per widget whose value is non-empty, in walk order.
                // Example: widget name "Title" with value "a<b" gives
                // "<p><h4>Title</h4><div>a&lt;b</div></p>", because field values are HTML-escaped.
                StringBuffer sb = new StringBuffer();
                JSONObject dataMap = JSONObject.parseObject(formData.getDesformDataJson());
                DesignFormUtil.walkWidgets(widgetList, (widgetType, widget, showInListTable) -> {
                    // Values are read from the stored record JSON by each widget's "model" key.
                    String content = dataMap.getString(widget.getString("model"));
                    if (oConvertUtils.isNotEmpty(content)) {
                        sb.append("<p><h4>")
                                .append(widget.getString("name"))
                                .append("</h4><div>")
                                .append(HtmlUtils.htmlEscape(content))
                                .append("</div></p>");
                    }
                });

                data.put("dataHtml", sb.toString());
                data.put("moreLink", formUrl);
                messageDTO.setData(data);

                messageDTO.setFromUser("system");

                sysBaseApi.sendTemplateMessage(messageDTO);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 返回接口请求失败
     *
     * @param formData
     * @param form
     * @param httpMethod
     * @param throwException 是否抛出异常
     * @return
     */
    private boolean sendCustomUrlRequest(
            DesignFormData formData,
            DesignForm form,
            HttpMethod httpMethod,
            boolean throwException
    ) {
        boolean result = false;
        String url;
        JSONObject json = JSON.parseObject(form.getDesformDesignJson());
        JSONObject config = json.getJSONObject("config");
        JSONArray customURLs = config.getJSONArray("customRequestURL");
        // Only the first entry of customRequestURL is used; the others are ignored.
        if (customURLs != null && customURLs.size() > 0) {
            // 目前只支持第一条URL
            url = customURLs.getJSONObject(0).getString("url");
            if (oConvertUtils.isNotEmpty(url)) {
                // 去掉url 左右空格
                url = url.trim();
                LOG.info("提交到用户自定义url:" + url);
                // 判断自定义URL是否有前缀
                String regex = "^https?:/{2}";
                if (!Pattern.compile(regex).matcher(url).find()) {
                    // 拼接前缀
                    url = RestUtil.getBaseUrl() + url;
                }

                // The body is the whole record entity as JSON, plus a "dataId" key repeating its
                // id.
                JSONObject formDataJson = JSON.parseObject(JSON.toJSONString(formData));
                formDataJson.put("dataId", formData.getId());
                HttpHeaders httpHeaders = new HttpHeaders();
                String contentType = MediaType.APPLICATION_JSON_VALUE;
                httpHeaders.setContentType(MediaType.APPLICATION_JSON);
                httpHeaders.set(HttpHeaders.ACCEPT, contentType);
                // The token is read from the request bound to the current thread, so this method
                // expects to run inside a web request.
                httpHeaders.set("X-Access-Token", SpringContextUtils.getHttpServletRequest().getHeader("X-Access-Token"));

                ResponseEntity<JSONObject> exchange = RestUtil.request(url, httpMethod, httpHeaders, null, formDataJson, JSONObject.class);
                if (HttpStatus.OK == exchange.getStatusCode()) {
                    JSONObject jsonObject = exchange.getBody();
                    // A 200 response with an empty body or with success not true still counts as a
                    // failure; its "message", if present, is added to the thrown text after a
                    // colon.
                    if (jsonObject == null || !jsonObject.getBooleanValue("success")) {
                        String errorMessage = "";
                        if (jsonObject != null) {
                            String message = jsonObject.getString("message");
                            if (oConvertUtils.isNotEmpty(message)) {
                                errorMessage = ":" + message;
                            }
                        }
                        LOG.error("同步保存到用户自定义URL失败：" + exchange.toString());
                        if (throwException) {
                            throw new JeecgBootException("保存到自定义URL失败" + errorMessage);
                        }
                        result = true;
                    }
                } else {
                    LOG.error("同步保存到用户自定义URL失败：" + exchange.toString());
                    if (throwException) {
                        throw new JeecgBootException("同步保存到用户自定义URL失败");
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Updates a record. It checks that the record exists, validates unique fields, syncs to Online
     * with PUT, saves through updateById and runs the same side effects as addOne, using the
     * stored copy as the before-state. It returns an error Result early for a missing record,
     * missing code, missing form or a uniqueness clash.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<?> editOne(DesignFormData designFormData) {
        DesignFormData dbData = superServ.getById(designFormData.getId());
        if (dbData == null) {
            return Result.error("未找到对应数据!");
        }
        String code = designFormData.getDesformCode();
        if (StringUtil.isEmpty(code)) {
            return Result.error("必须传递 desformCode 参数");
        }

        DesignForm form = desformService.getByCode(code);
        if (form == null) {
            return Result.error("表单设计器（" + code + "）不存在");
        }

        designFormData.setDesformId(form.getId());
        designFormData.setDesformCode(form.getDesformCode());
        designFormData.setDesformName(form.getDesformName());

        // For a sub-form, the parent's code is used below for uniqueness checks, sub-table ids,
        // link handling and workflow.
        if (DesformConstants.TYPE_TWO.equals(form.getDesformType())) {
            // 获取该子表的主表 code
            code = form.getParentCode();
        }

        // 校验唯一性
        JSONObject formDataJSON = designFormData.getDesformData();
        JSONObject designJson = JSON.parseObject(form.getDesformDesignJson());
        JSONArray jsonArray = designJson.getJSONArray("list");
        // A non-empty message means a unique field clashes with another record, and the edit stops
        // before anything is written.
        String errMsg = super.validateUniqueFields(code, jsonArray, formDataJSON);
        if (oConvertUtils.isNotEmpty(errMsg)) {
            return Result.error(errMsg);
        }

        // 保存关联记录的临时数据
        if (!super.saveLinkRecordTemp(designFormData)) {
            throw new JeecgBootException("保存关联记录的临时数据失败");
        }

        JSONObject dataJson = designFormData.getDesformData();
        // This loaded copy is the before-state used below for link diffs, the change log and the
        // workflow signal.
        DesignFormData dbDesignFormData = getById(code, designFormData.getId());
        if (dbDesignFormData == null) {
            return Result.error("未找到对应数据!");
        }

        // 清理字典翻译值
        List<String> delKeys = new ArrayList<>(dataJson.keySet());
        for (String key : delKeys) {
            if (key.endsWith("_dictText") || key.endsWith("_dictColor")) {
                dataJson.remove(key);
            }
        }

        // The cleaned JSON is written back so the stored text has no translation keys.
        designFormData.setDesformDataJson(dataJson.toJSONString());
        // 保存数据到online
        HttpMethod httpMethod = HttpMethod.PUT;
        try {
            super.saveOnlineForm(designFormData, jsonArray, httpMethod);
        } catch (Exception e) {
            LOG.error("同步更新到Online表单失败", e);
            throw new JeecgBootBizTipException("同步更新到Online表单失败：" + e.getMessage());
        }

        if ("ONLINE-DATA-TEMP-ID".equals(designFormData.getId())) {
            // Online表单有主子表关联数据对应的 online 表单，不保存到超级表单中
            return Result.OK("添加成功", designFormData.getId());
        }

        Map<WidgetTypes, List<JSONObject>> widgetWithTypes = DesignFormUtil.groupByTypes(jsonArray);
        List<JSONObject> widgets = widgetWithTypes.get(WidgetTypes.SUB_TABLE_DESIGN);
        fillSubTableIds(code, widgets, designFormData);

        // 修改的时候，desformId和desformCode不允许修改
        designFormData.setDesformId(null);
        designFormData.setDesformCode(null);
        superServ.updateById(designFormData);
        indexService.update(form, designFormData);

        // 调用第三方自定义URL接口，保存数据
        boolean customURLFail = sendCustomUrlRequest(designFormData, form, httpMethod, designJson.getJSONObject("config").getBooleanValue("transactional"));
        // 维护双向关联字段
        widgets = widgetWithTypes.get(WidgetTypes.LINK_RECORD);
        // Passing the stored copy lets handleTwoWayRelation find links that were removed in this
        // edit and drop their back-links.
        handleTwoWayRelation(code, widgets, designFormData, dbDesignFormData, UPDATE_OP);
        updateHasChildFlags(UPDATE_OP, code, widgetWithTypes, designFormData, dbDesignFormData);
        super.logDataChange(form, dbDesignFormData, designFormData);

        // 触发工作流
        super.signalProcess("update", dbDesignFormData, code, designFormData.isTriggerProcess());
        JSONObject resultJSON = new JSONObject();
        resultJSON.put("dataId", designFormData.getId());
        resultJSON.put("customURLFail", customURLFail);
        return Result.OK("修改成功！", resultJSON);
    }

    @Override
    public Result<?> deleteOne(DesignFormData designFormData) {
        designFormData = superServ.getById(designFormData.getId());
        if (designFormData == null) {
            return Result.error("未找到对应实体");
        } else {
            superServ.removeById(designFormData.getId());
            deleteOnlineFormData(designFormData);
            indexService.delete(designFormData.getDesformCode(), designFormData.getId());
            return Result.ok("删除成功");
        }
    }

    /**
     * Loads the entities first so their Online codes and ids are still known when deleteEntities
     * removes the rows.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByIdList(List<String> ids) {
        // 考虑到online表单关联数据的清理
        List<DesignFormData> deleted = baseMapper.selectList(
                new LambdaQueryWrapper<DesignFormData>()
                        .in(DesignFormData::getId, ids)
        );
        deleteEntities(deleted);
    }

    /**
     * Deletes row by row: the database row, then the linked Online data, then the index entry. A
     * database failure rolls the transaction back, while Online failures are swallowed by
     * deleteOnlineFormData.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteEntities(List<DesignFormData> entities) {
        // 考虑到online表单关联数据的清理
        for (DesignFormData item : entities) {
            baseMapper.deleteById(item.getId());
            deleteOnlineFormData(item);
            indexService.delete(item.getDesformCode(), item.getId());
        }
    }

    /**
     * Runs only when both the Online form code and the Online data id are non-blank; any exception
     * is printed and not rethrown, so the caller's delete still goes ahead.
     */
    private void deleteOnlineFormData(DesignFormData formData) {
        String onlineFormCode = formData.getOnlineFormCode();
        String onlineFormDataId = formData.getOnlineFormDataId();
        if (StringUtil.isNotBlank(onlineFormCode) && StringUtil.isNotBlank(onlineFormDataId)) {
            try {
                onlineBaseExtApi.cgformDeleteDataByCode(onlineFormCode, onlineFormDataId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns one record as a flat JSON object for reporting. The row must match both the id and
     * the form's code. Dictionary data is filled in, keys that are not main-widget models are
     * dropped, and the kept keys are renamed so they are usable as report field names.
     */
    @Override
    public JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String id) throws Exception {
        DesignForm form = desformService.getByIdOrCode(idOrCode);

        if (form == null) {
            throw new JeecgBootException("表单[" + idOrCode.getValue() + "]不存在");
        }

        String desformCode = form.getDesformCode();

        QueryWrapper<DesignFormData> query = new QueryWrapper<>();
        query.eq("id", id);
        query.eq("desform_code", desformCode);

        DesignFormData formData = superServ.getOne(query);

        if (formData == null) {
            throw new JeecgBootException("表单数据[" + id + "]不存在");
        }

        List<Map<String, Object>> mapList = new ArrayList<>();
        String desformDataJson = formData.getDesformDataJson();

        // A record with blank JSON gives an empty object instead of an exception.
        if (StringUtil.isNotBlank(desformDataJson)) {
            JSONObject source = JSON.parseObject(desformDataJson);
            mapList.add(source.getInnerMap());

            DesformWidgetList widgetList = DesignFormUtil.getDesformWidgetList(form);
            // 表单设计为空时
            if (widgetList == null) {
                // With no widget list the raw data is returned without filtering or dictionary
                // filling.
                return new JSONObject(mapList.get(0));
            }

            // Keys that fillDictData adds survive the filter below only if they equal the model of
            // a main widget.
            DictConstants.fillDictData(1, mapList, widgetList.main);

            JSONObject result = new JSONObject(mapList.get(0));
            // Keys are copied first because the object is changed inside the loop.
            List<String> removeKeyList = new ArrayList<>(result.keySet());
            for (String key : removeKeyList) {
                if (!containsWidgetModel(widgetList.main, key)) {
                    result.remove(key);
                } else {
                    // 如果字段名与model属性冲突时，处理冲突
                    // 统一将横杛 - 转换为下划线 _
                    String modifyKey = key;
                    // Examples: "user-name" becomes "user_name", and "text#1" becomes "text__1";
                    // the value moves to the new key and the old key is removed.
                    if (modifyKey.contains("-")) {
                        modifyKey = modifyKey.replaceAll("-", "_");
                    }
                    // 对于文本类组件为了可以支持翻译字段映射处理，统一将字段改成 __
                    if (modifyKey.contains("#")) {
                        modifyKey = key.replaceAll("#", "__");
                    }
                    // 两个值不一样才做修改
                    if (!key.equals(modifyKey)) {
                        result.put(modifyKey, result.get(key));
                        result.remove(key);
                    }
                }
            }
            return result;
        }

        return new JSONObject();
    }

    /**
     * Returns an empty list for every input.
     */
    @Override
    public List<JSONObject> queryJmReportSubDataById(IdOrCodeParam idOrCode, String id, String subCode) throws Exception {
        return Collections.emptyList();
    }

    /**
     * Exact, case-sensitive comparison with each main widget's model.
     */
    private boolean containsWidgetModel(List<DesformWidget> widgetList, String model) {
        for (DesformWidget mainWidget : widgetList) {
            if (mainWidget.getModel().equals(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every row with this form code, deleted ones included, since no del_flag condition is
     * added.
     */
    @Override
    public List<DesignFormData> queryByCode(String formCode) {
        LambdaQueryWrapper<DesignFormData> query = new LambdaQueryWrapper<>();
        query.eq(DesignFormData::getDesformCode, formCode);
        return superServ.list(query);
    }

    /**
     * Returns one JSON per requested id. Found records come first in query order, reduced to
     * fieldKeys when given and always carrying "id"; ids that were not found follow as {"id": id}
     * placeholders. Example: idStr "1,2,3", fieldKeys "name", records 1 and 3 found gives
     * [{"name":...,"id":"1"},{"name":...,"id":"3"},{"id":"2"}].
     */
    @Override
    public List<JSONObject> listFieldById(String code, String idStr, String fieldKeys, DesformSuperQuery superQuery) {
        DesignForm form = desformService.getByCode(code);
        if (form == null) {
            throw new JeecgBootException("表单不存在", CommonConstant.SC_INTERNAL_NOT_FOUND_404);
        }

        if (superQuery == null) {
            superQuery = new DesformSuperQuery();
        }

        // A set, so duplicate ids in idStr yield at most one placeholder.
        Set<String> notFoundIds = new HashSet<>(Arrays.asList(idStr.split(",")));
        String[] fields = null;

        if (oConvertUtils.isNotEmpty(fieldKeys)) {
            fields = fieldKeys.split(",");
        }

        Map<String, String[]> conditionMap = superQuery.getParameterMap();
        if (conditionMap == null) {
            conditionMap = new HashMap<>();
            superQuery.setParameterMap(conditionMap);
        }
        // Sets an "id" parameter on the caller's query, replacing any existing one; the whole
        // comma list is passed as a single value.
        conditionMap.put("id", new String[]{idStr});
        List<DesignFormData> list = list(code, superQuery);
        List<DesignFormData> desformDataList = new ArrayList<>();

        List<JSONObject> result = new ArrayList<>();
        for (DesignFormData item : list) {
            DesignFormData newFormData = new DesignFormData();
            newFormData.setId(item.getId());

            JSONObject formDataJSON;
            if (fields != null) {
                formDataJSON = new JSONObject();
                for (String field : fields) {
                    // Fields missing from a record are put with a null value.
                    formDataJSON.put(field, item.getDesformData().get(field));
                }
            } else {
                formDataJSON = item.getDesformData();
            }
            newFormData.setDesformData(formDataJSON);
            desformDataList.add(newFormData);

            formDataJSON.put("id", item.getId());
            result.add(formDataJSON);

            notFoundIds.remove(item.getId());
        }

        // Placeholders follow HashSet iteration order, not the order of idStr.
        for (String item : notFoundIds) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("id", item);
            result.add(itemJson);
        }

        // translateAll runs on the id-plus-data copies; its return value is not kept.
        translService.translateAll(form, desformDataList);

        return result;
    }

    /**
     * Never throws for a failed query: it logs and returns the caller's page with an empty record
     * list.
     */
    @Override
    public Page<DesignFormData> page(Page<DesignFormData> forPage, String code, DesformSuperQuery forQuery) {
        try {
            Result<Page<DesignFormData>> result = queryPage(code, forPage, forQuery, null);
            if (result.isSuccess()) {
                return result.getResult();
            } else {
                LOG.error("page 查询失败：{}", result.getMessage());
            }
        } catch (UnsupportedEncodingException e) {
            LOG.error(e.getMessage(), e);
        }

        // 查询失败
        forPage.setRecords(new ArrayList<>());
        return forPage;
    }

    /**
     * Runs the paged query for one export page as the given user, fills link-field data into the
     * records and returns only each record's data JSON. A failed query throws a biz-tip exception
     * with the query's message.
     */
    @Override
    public List<Map<String, Object>> getExportDataPage(String forUsername, DesignForm design, DesformSuperQuery forSuperQuery, int startPageNo, int pageSize, ListViewModel forListViewModel) {
        String code = design.getDesformCode();
        try {
            Result<Page<DesignFormData>> res = this.queryPage(code, new Page<>(startPageNo, pageSize), forSuperQuery, forUsername);
            if (res.isSuccess()) {
                List<DesignFormData> list = res.getResult().getRecords();
                queryLinkFieldData(design, list);
                return list.stream().map(DesignFormData::getDesformData).collect(Collectors.toList());
            } else {
                throw new JeecgBootBizTipException(res.getMessage());
            }
        } catch (UnsupportedEncodingException e) {
            throw new JeecgBootException("导出失败：" + e.getMessage());
        }
    }

    /**
     * Inserts through superServ only; unlike saveBatch it neither indexes nor signals workflow.
     */
    @Override
    public boolean save(String code, DesignFormData formData) {
        return superServ.save(formData);
    }

    /**
     * After a successful batch insert, indexes all records and signals an "add" workflow for each,
     * using that record's own triggerProcess flag; when the insert reports false, neither happens.
     */
    @Override
    public boolean saveBatch(String code, Collection<DesignFormData> formDataList) {
        boolean result = superServ.saveBatch(formDataList);
        if (result) {
            indexService.saveBatch(code, formDataList);
            for (DesignFormData formData : formDataList) {
                // 触发工作流
                super.signalProcess("add", formData, code, formData.isTriggerProcess());
            }
        }
        return result;
    }

    /**
     * Physical delete by id only; the form code is not used.
     */
    @Override
    public boolean removeById(String code, Serializable dataId) {
        return superServ.removeById(dataId);
    }

    /**
     * dataId is cast to String, so it must be a String id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeLogicallyById(String code, Serializable dataId) {
        List<String> idList = new ArrayList<>();
        idList.add((String) dataId);
        return removeBatchLogicallyByIds(code, idList);
    }

    /**
     * Defaults to triggering the "delete" workflow for each record.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeBatchLogicallyByIds(String code, List<String> idList) {
        return removeBatchLogicallyByIds(code, idList, true);
    }

    /**
     * Logically deletes the given ids of a form: every id in idList gets del_flag 1 plus delete-by
     * and delete-time. Then, for each record that was found, it clears two-way links, which
     * logically deletes linked sub-table records in turn, updates has-child flags and optionally
     * signals workflow. Returns true without writing when none of the ids exist.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeBatchLogicallyByIds(String code, List<String> idList, Boolean triggerProcess) {
        if (oConvertUtils.isEmpty(code)) {
            throw new JeecgBootException("必须传递 desformCode");
        }

        DesignForm form = desformService.getByCode(code);
        if (form == null) {
            throw new JeecgBootException("表单设计器（" + code + "）不存在");
        }

        List<DesignFormData> list = getByIds(code, idList);
        if (list == null || list.isEmpty()) {
            return true;
        }

        QueryWrapper<DesignFormData> wrapper = new QueryWrapper<>();
        wrapper.in("id", idList);
        DesignFormData entity = new DesignFormData();
        entity.setDelFlag(CommonConstant.DEL_FLAG_1);

        // With no logged-in principal, delete_by stays unset and only the flag and time are
        // written.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (loginUser != null) {
            entity.setDeleteBy(loginUser.getUsername());
        }
        entity.setDeleteTime(new Date());

        boolean res = superServ.update(entity, wrapper);
        if (res) {
            // The link cleanup runs only when the update succeeded.
            JSONObject designJson = JSON.parseObject(form.getDesformDesignJson());
            JSONArray jsonArray = designJson.getJSONArray("list");
            Map<WidgetTypes, List<JSONObject>> widgetWithTypes = DesignFormUtil.groupByTypes(jsonArray);
            for (DesignFormData item : list) {
                List<JSONObject> widgets = widgetWithTypes.get(WidgetTypes.LINK_RECORD);
                handleTwoWayRelation(code, widgets, item, null, LOGIC_DELETE_OP);
                updateHasChildFlags(LOGIC_DELETE_OP, code, widgetWithTypes, item, null);
                // triggerProcess is unboxed here, so it must not be null.
                if (triggerProcess) {
                    // 触发工作流
                    super.signalProcess("delete", item, code, true);
                }
            }
        }
        return res;
    }

    /**
     * 双向关联字段支持-主表新增和更新，或者子表变更范围，或关联字段值更新
     */
    private synchronized void handleTwoWayRelation(String code, List<JSONObject> widgets, DesignFormData data, DesignFormData dbData, String mode) {
        if (widgets == null || widgets.isEmpty()) {
            return;
        }

        // Both delete modes clear relations; only the logical one also uses logical removal for
        // cascaded sub-table records.
        boolean isDelete = DELETE_OP.equals(mode), isLogicDelete = LOGIC_DELETE_OP.equals(mode);

        boolean clearRelation = isDelete || isLogicDelete;
        JSONObject newData = data.getDesformData();
        JSONObject oldData = null;
        if (dbData != null) {
            oldData = dbData.getDesformData();
        }

        // 没有旧数据时，旧值取新值
        oldData = oldData == null ? newData : oldData;


        for (JSONObject widget : widgets) {
            JSONObject options = widget.getJSONObject("options");
            String twoWayModel = options.getString("twoWayModel");
            if (oConvertUtils.isEmpty(twoWayModel)) {
                continue;
            }

            String model = widget.getString("model");

            LOG.info("---自动更新双向关联数据---字段: desformCode={}，twoWayModel={}， model={}", new String[]{code, twoWayModel, model});
            LOG.debug("---自动更新双向关联数据---字段: options={}", options);

            // Ids are normalized by getRelationIds, so scalar, array and list values all compare
            // as lists.
            List<String> oldIds = getRelationIds(oldData, model);
            List<String> idList = getRelationIds(newData, model);
            List<String> delRelation = new ArrayList<>(oldIds);
            delRelation.removeAll(idList);

            String sourceCode = options.getString("sourceCode");
            boolean sub = widget.getBooleanValue("isSubTable");
            // Deleting a parent removes every linked sub-table record, logically or physically.
            // The logical path re-enters handleTwoWayRelation for the sub-form; the physical path
            // goes through removeBatchByIds to deleteByIdList. The widget then needs no back-link
            // update.
            if (sub && clearRelation) {
                // 删除主表数据时，子表数据一并删除
                if (isLogicDelete) {
                    // 逻辑删除
                    removeBatchLogicallyByIds(sourceCode, idList);
                } else {
                    // 物理删除
                    removeBatchByIds(sourceCode, idList);
                }
                continue;
            }
            // On update, sub-table records no longer linked from the parent are logically deleted.
            if (sub && !delRelation.isEmpty()) {
                removeBatchLogicallyByIds(sourceCode, delRelation);
            }

            List<DesignFormData> mustUpdateList = new ArrayList<>();
            List<String> targetIds = new ArrayList<>();
            targetIds.addAll(oldIds);
            targetIds.addAll(idList);
            // Old and new ids are both loaded, because targets that lost the link and targets that
            // gained it may each need their back-link changed.
            List<DesignFormData> targetList = getByIds(sourceCode, targetIds);
            if (targetList == null) {
                continue;
            }

            for (DesignFormData item : targetList) {
                JSONArray oldDataIds;
                // A back-link field that is missing or not a list is treated as empty and replaced
                // with an array when saved.
                if (!(item.getDesformData().get(twoWayModel) instanceof List)) {
                    oldDataIds = new JSONArray();
                } else {
                    oldDataIds = item.getDesformData().getJSONArray(twoWayModel);
                }

                // In update mode the old link ids are cached for 1800 under a key such as
                // "sys:cache:desform:relFieldOldVal::order_item:order" for sourceCode "order_item"
                // and twoWayModel "order"; the same value is written once per target.
                if (!clearRelation) {
                    // 保存双向关联子表老数据id，用于优化更新
                    String relKey = "sys:cache:desform:relFieldOldVal::" + sourceCode + ":" + twoWayModel;
                    redisUtil.set(relKey, oldIds, 1800L);
                    LOG.info("---自动更新双向关联数据----Cache Relation PrimaryTable，key={}，oldDataIds={}", relKey, oldDataIds);
                }

                // 处理格式 [1,2,3]
                if (oldDataIds.contains(data.getId())) {
                    if (clearRelation) {
                        // 删除主表: 都删除
                        oldDataIds.remove(data.getId());
                    } else if (delRelation.contains(item.getId())) {
                        // 更新主表：删除对应子表的
                        oldDataIds.remove(data.getId());
                    } else {
                        continue;
                    }
                } else if (clearRelation) {
                    continue;
                } else {
                    // 添加操作
                    oldDataIds.add(data.getId());
                }

                item.getDesformData().put(twoWayModel, oldDataIds);
                // Formula fields of the target are recomputed because its back-link value changed.
                super.computeFormulas(item);
                mustUpdateList.add(item);
            }

            if (!mustUpdateList.isEmpty()) {
                // updateBatchById merges non-null keys into each stored record, so only the
                // changed back-link and formula values are rewritten.
                updateBatchById(mustUpdateList);
            }
        }
    }

    /**
     * Normalizes a link value to a list of ids. Empty gives []. A JSONArray is converted to
     * strings. Any other List is copied as is. Any other value becomes one element, so "a,b" gives
     * ["a,b"], not two ids.
     */
    private List<String> getRelationIds(JSONObject data, String model) {
        Object value = data.get(model);
        if (oConvertUtils.isEmpty(value)) {
            return new ArrayList<>();
        }

        List<String> oldIds;
        if (value instanceof JSONArray) {
            JSONArray jsonArray = data.getJSONArray(model);
            if (jsonArray == null) {
                return new ArrayList<>();
            }
            oldIds = jsonArray.toJavaList(String.class);
        } else if (value instanceof List) {
            oldIds = new ArrayList<>(((List) value));
        } else {
            oldIds = new ArrayList<>();
            oldIds.add(value.toString());
        }
        return oldIds;
    }

    /**
     * Restores logically deleted records. For each record and each sub-table link widget with a
     * sourceCode and a twoWayModel, it sets del_flag back to zero on the sub-form records whose
     * back-link holds the record's id, and rewrites the parent's link field with exactly those
     * ids. Throws when the code, the ids, the form or the records are missing.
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
        // Blank ids are dropped first; a list that becomes empty is rejected like a null list.
        idList = idList.stream().filter(id -> !oConvertUtils.isEmpty(id)).collect(Collectors.toList());
        if (idList.isEmpty()) {
            throw new JeecgBootException("必须传递 idList");
        }

        DesignForm form = desformService.getByCode(desformCode);
        if (form == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }

        List<DesignFormData> list = getByIds(desformCode, idList);
        if (list == null || list.isEmpty()) {
            throw new JeecgBootException("未找到对应实体");
        }

        JSONObject designJson = JSON.parseObject(form.getDesformDesignJson());
        JSONArray jsonArray = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> widgetWithTypes = DesignFormUtil.groupByTypes(jsonArray);
        // computeIfAbsent gives an empty list when the form has no link-record widgets, so the
        // stream below never sees null.
        List<JSONObject> widgets = widgetWithTypes.computeIfAbsent(WidgetTypes.LINK_RECORD, key -> new ArrayList<>());
        List<JSONObject> subWidgets = widgets.stream().filter(json -> json.getBooleanValue("isSubTable")).collect(Collectors.toList());
        for (DesignFormData formData : list) {
            String id = formData.getId();

            QueryWrapper<DesignFormData> wrapper = new QueryWrapper<>();
            wrapper.eq("id", id);
            DesignFormData entity = new DesignFormData();
            entity.setDelFlag(DesformConstants.INDEX_ZERO);

            JSONObject dataJson = formData.getDesformData();
            if (!subWidgets.isEmpty()) {
                for (JSONObject widget : subWidgets) {
                    JSONObject options = widget.getJSONObject("options");
                    String sourceCode = options.getString("sourceCode");
                    if (oConvertUtils.isEmpty(sourceCode)) {
                        continue;
                    }
                    String twoWayModel = options.getString("twoWayModel");
                    if (oConvertUtils.isEmpty(twoWayModel)) {
                        continue;
                    }

                    DesformSuperQuery superQuery = new DesformSuperQuery();
                    // Finds sub records whose back-link field holds this parent id; the IN value
                    // is a single id.
                    superQuery.add(new SuperQueryItem("string", twoWayModel, id, QueryRuleEnum.IN));
                    List<DesignFormData> subList = list(sourceCode, superQuery);
                    if (subList != null && !subList.isEmpty()) {
                        // 恢复子表数据
                        List<String> subIds = subList.stream()
                                .map(DesignFormData::getId)
                                .collect(Collectors.toList());
                        DesignFormData subEntity = new DesignFormData();
                        subEntity.setDelFlag(DesformConstants.INDEX_ZERO);
                        QueryWrapper<DesignFormData> subWrapper = new QueryWrapper<>();
                        subWrapper.in("id", subIds);

                        superServ.update(subEntity, subWrapper);
                        // Replaces the parent's link value with the ids found, dropping any id not
                        // found in the sub-form.
                        dataJson.put(widget.getString("model"), subIds);
                    }
                }
            }

            updateHasChildFlags("LOGIC_RESTORE", desformCode, widgetWithTypes, formData, null);
            entity.setDesformData(dataJson);

            // The parent's flag and rebuilt data are written last, after its sub-table records are
            // restored.
            superServ.update(entity, wrapper);
        }
        return true;
    }

    /**
     * Physically deletes every logically deleted row (del_flag INDEX_ONE) of the form. It goes
     * through deleteEntities, so Online data and index entries are removed too; an empty recycle
     * bin returns true without writing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean clearRecycle(String code) {
        if (oConvertUtils.isEmpty(code)) {
            throw new JeecgBootException("必须传递 desformCode 参数");
        }

        DesignForm form = desformService.getByCode(code);
        if (form == null) {
            throw new JeecgBootException("表单设计器（" + code + "）不存在");
        }

        LambdaQueryWrapper<DesignFormData> query = new LambdaQueryWrapper<>();
        query.eq(DesignFormData::getDesformCode, code);
        query.eq(DesignFormData::getDelFlag, DesformConstants.INDEX_ONE);
        List<DesignFormData> list = superServ.list(query);
        if (CollectionUtils.isEmpty(list)) {
            return true;
        }

        deleteEntities(list);
        return true;
    }

    /**
     * The code is not used; physical deletion goes through deleteByIdList, and the method returns
     * true whenever no exception is thrown. The physical cascade in handleTwoWayRelation also
     * lands here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeBatchByIds(String code, List<String> ids) {
        deleteByIdList(ids);
        return true;
    }

    /**
     * Matches on the Online data id alone; desformCode is not part of the condition.
     */
    @Override
    public DesignFormData getByOnlineDataId(String desformCode, String onlineDataId) {
        LambdaQueryWrapper<DesignFormData> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(DesignFormData::getOnlineFormDataId, onlineDataId);
        return superServ.getOne(wrapper);
    }

    /**
     * Merge update: keys of the entity's data with non-null values overwrite the stored data and
     * all other stored keys stay. Example: stored {"a":1,"b":2} and update {"b":3,"c":null} give
     * {"a":1,"b":3}, so a null value cannot remove a key. Returns false when the row does not
     * exist, and the index is updated only after a successful save.
     */
    @Override
    public boolean updateById(DesignFormData entity) {
        DesignFormData dbData = superServ.getById(entity.getId());
        if (dbData == null) {
            return false;
        }
        // 只更新非空字段，保留未变更字段
        JSONObject desformData = dbData.getDesformData();
        entity.getDesformData().forEach((key, value) -> {
            if (value != null) {
                desformData.put(key, value);
            }
        });
        entity.setDesformData(desformData);
        boolean result = superServ.updateById(entity);
        if (result) {
            indexService.update(entity.getDesformCode(), entity);
        }
        return result;
    }

    /**
     * Each item goes through updateById's merge; individual results are not checked, so the method
     * always returns true.
     */
    @Override
    public boolean updateBatchById(List<DesignFormData> entityList) {
        // 为支持部分字段修改，转调单条逻辑
        for (DesignFormData item : entityList) {
            updateById(item);
        }
        return true;
    }

    /**
     * Physically deletes every row with this code through superServ, without Online or index
     * calls.
     */
    @Override
    public boolean removeByCode(String code) {
        LambdaQueryWrapper<DesignFormData> query = new LambdaQueryWrapper<>();
        query.eq(DesignFormData::getDesformCode, code);
        return superServ.remove(query);
    }

    /**
     * The form code is not used; the lookup is by id alone.
     */
    @Override
    public DesignFormData getById(String forCode, String forId) {
        return superServ.getById(forId);
    }

    /**
     * Always returns null.
     */
    @Override
    public DesignFormData getDataWithDictText(String desformCode, String faId) {
        return null;
    }

    /**
     * Null or empty ids give an immutable empty list without a query; the form code is not used.
     */
    @Override
    public List<DesignFormData> getByIds(String forCode, Collection<String> forIds) {
        if (CollectionUtils.isEmpty(forIds)) {
            return Collections.emptyList();
        }
        return superServ.listByIds(forIds);
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean removeFieldById(String desformCode, String dataId, String... fieldNames) {
        return false;
    }

    /**
     * Applies a batch change limited by app permissions. With no appId, no low-app bean or a Feign
     * failure, recordModel stays null and all ids are processed as with full rights. With
     * update-own rights, only records that pass checkDataPermission are processed and a
     * partial-success message reports any that were skipped. A logged-in principal is required
     * because its id is read directly.
     */
    @Override
    public Result<?> batchUpdate(BatchUpdateModel batchUpdateModel) {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userId = loginUser.getId();
        String appId = batchUpdateModel.getAppId();
        String designFormCode = batchUpdateModel.getDesignFormCode();
        String authType = batchUpdateModel.getAuthType();

        if (oConvertUtils.isEmpty(authType)) {
            return Result.error("参数缺失!");
        }

        LowAppFormAuthRecordModel recordModel = null;
        if (oConvertUtils.isNotEmpty(appId) && lowAppBaseApi != null) {
            try {
                recordModel = lowAppBaseApi.getLowAppReadAuth(userId, appId, designFormCode, authType);
            } catch (NoSuchBeanDefinitionException e) {
                LOG.warn("低代码模式，不需要零代码应用权限判断~");
            } catch (RuntimeException e) {
                // The exception is matched by class name, so no Feign type is referenced; any
                // other runtime exception propagates.
                if (e.getClass().getName().contains("feign.FeignException")) {
                    LOG.warn("【微服务】低代码模式，不需要零代码应用权限判断~");
                } else {
                    throw e;
                }
            }
        }
        List<String> list = batchUpdateModel.getIdList();
        // updateDelFlag acts only when the field is del_flag and the value equals INDEX_ONE; other
        // field and value pairs write nothing here.
        if (recordModel == null || recordModel.isUpdateAll()) {
            // 拥有所有权限:直接删除或修改
            updateDelFlag(designFormCode, list, batchUpdateModel.getField(), batchUpdateModel.getVal());
        } else if (recordModel.isUpdateOwn()) {
            // Set when at least one record fails the permission check; it selects the
            // partial-success message.
            boolean falg = false;
            // 仅有本人数据权限，筛选出有权限的数据id
            String username = loginUser.getUsername();
            List<DesignFormData> dataList = this.getByIds(designFormCode, list);
            DesignForm form = desformService.getByCode(designFormCode);
            List<String> roleCodeSet = sysBaseApi.getRolesByUsername(username);
            List<String> departIdSet = sysBaseApi.getDepartIdsByUsername(username);
            // Widgets of the form that listAuthWidgets returns for "owners" are the fields checked
            // for ownership.
            List<DesformWidget> widgetList = DesformDataIdGenerator.listAuthWidgets(form, "owners");
            List<String> ids = new ArrayList<>();
            for (DesignFormData formData : dataList) {
                boolean permission = this.checkDataPermission(formData, widgetList, username, roleCodeSet, departIdSet);
                if (!permission) {
                    falg = true;
                    continue;
                }
                ids.add(formData.getId());
            }
            // The update is skipped when no record passed the check, but the partial-success
            // message can still be returned.
            if (ids.size() > 0) {
                updateDelFlag(designFormCode, ids, batchUpdateModel.getField(), batchUpdateModel.getVal());
            }
            if (falg) {
                if (batchUpdateModel.isUpdate()) {
                    return Result.ok("修改成功，无编辑权限的记录无法修改!");
                }
                return Result.ok("删除成功，无删除权限的记录无法删除!");
            }
        } else {
            return Result.error("没有权限!");
        }
        return Result.ok("操作成功!");
    }

    /**
     * 数据权限校验（创建人校验或 编辑权限的全局变量）
     *
     * @param formData
     * @param widgetList
     * @param username
     * @param roleCodeSet
     * @param departIdSet
     * @return true 有权限，false 无权限
     */
    private boolean checkDataPermission(DesignFormData formData, List<DesformWidget> widgetList, String username, List<String> roleCodeSet, List<String> departIdSet) {
        boolean permission = false;
        // 0.校验创建人
        String userName = formData.getCreateBy();
        if (userName != null && userName.equals(username)) {
            return true;
        }

        // 1.校验编辑权限的字段值
        JSONObject desformData = formData.getDesformData();
        if (!widgetList.isEmpty()) {
            for (DesformWidget widget : widgetList) {
                WidgetTypes type = widget.getType();
                String field = widget.getModel();
                // A match in a branch that only sets the flag is returned at the start of the next
                // iteration, or by the final return after the last widget.
                if (permission) {
                    return permission;
                }
                if (WidgetTypes.SELECT_USER.equals(type)) {
                    Object fieldValue = desformData.get(field);
                    if (fieldValue == null) {
                        continue;
                    }
                    if (fieldValue instanceof ArrayList) {
                        if (((ArrayList) fieldValue).contains(username)) {
                            return true;
                        }
                    } else if (fieldValue instanceof JSONArray) {
                        if (desformData.getJSONArray(field).contains(username)) {
                            return true;
                        }
                    } else {
                        String[] userNames = fieldValue.toString().split(",");
                        for (String user : userNames) {
                            if (user.equals(username)) {
                                permission = true;
                                break;
                            }
                        }
                    }
                } else if (WidgetTypes.SELECT_DEPART.equals(type)) {
                    Object fieldValue = desformData.get(field);
                    // Department and role checks are skipped when the user has none, so those
                    // fields can never grant access to such a user.
                    if (fieldValue == null || departIdSet == null || departIdSet.isEmpty()) {
                        continue;
                    }
                    if (fieldValue instanceof ArrayList) {
                        for (String departId : (ArrayList<String>) fieldValue) {
                            if (departIdSet.contains(departId)) {
                                permission = true;
                                break;
                            }
                        }
                    } else if (fieldValue instanceof JSONArray) {
                        JSONArray departIds = desformData.getJSONArray(field);
                        for (int i = 0; i < departIds.size(); i++) {
                            if (departIdSet.contains(departIds.getString(i))) {
                                permission = true;
                                break;
                            }
                        }
                    } else {
                        String[] departIds = fieldValue.toString().split(",");
                        for (String departId : departIds) {
                            if (departIdSet.contains(departId)) {
                                permission = true;
                                break;
                            }
                        }
                    }
                } else if (WidgetTypes.ORG_ROLE.equals(type)) {
                    Object fieldValue = desformData.get(field);
                    if (fieldValue == null || roleCodeSet == null || roleCodeSet.isEmpty()) {
                        continue;
                    }
                    if (fieldValue instanceof ArrayList) {
                        for (String roleCode : (ArrayList<String>) fieldValue) {
                            if (roleCodeSet.contains(roleCode)) {
                                permission = true;
                                break;
                            }
                        }
                    } else if (fieldValue instanceof JSONArray) {
                        JSONArray roleCodes = desformData.getJSONArray(field);
                        for (int i = 0; i < roleCodes.size(); i++) {
                            if (roleCodeSet.contains(roleCodes.getString(i))) {
                                permission = true;
                                break;
                            }
                        }
                    } else {
                        String[] roleCodes = fieldValue.toString().split(",");
                        for (String roleCode : roleCodes) {
                            if (roleCodeSet.contains(roleCode)) {
                                permission = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return permission;
    }

    /**
     * Returns without writing when the form is missing. val is compared with equals, so it must
     * have the same type as DesformConstants.INDEX_ONE to count as a delete.
     */
    private void updateDelFlag(String designFormCode, List<String> idList, String field, Object val) {
        DesignForm form = desformService.getByCode(designFormCode);
        if (form == null) {
            return;
        }

        QueryWrapper<DesignFormData> wrapper = new QueryWrapper<>();
        wrapper.in("id", idList);
        boolean opDelete = false;

        if ("del_flag".equals(field) && val != null && DesformConstants.INDEX_ONE.equals(val)) {
            opDelete = true;
        }

        if (opDelete) {
            // The logical delete also clears two-way links and signals workflow; the update below
            // then writes the delete flag, user and time again for the same ids.
            removeBatchLogicallyByIds(designFormCode, idList);
            // 设置为删除状态,进入回收站
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            DesignFormData entity = new DesignFormData();

            if (loginUser != null) {
                entity.setDeleteBy(loginUser.getUsername());
            }

            entity.setDeleteTime(new Date());
            entity.setDelFlag(CommonConstant.DEL_FLAG_1);
            superServ.update(entity, wrapper);
        }
    }

    /**
     * Always returns an empty list.
     */
    @Override
    public List<DesignFormData> querySubTableData(String subTableDesignFormCode, String matchColumn, String matchValue, DesformSuperQuery superQuery) {
        return Collections.emptyList();
    }

    /**
     * Always returns an empty list.
     */
    @Override
    public List<DictModel> queryLinkDataOptions(String formCode, String linkFieldModel) {
        return Collections.emptyList();
    }

    /**
     * For each main-form LINK_RECORD widget in sub-table mode that has a value, it resolves the
     * linked records, saves them into the sub-form through saveBatchByImport and replaces the
     * field's value with their "_id" values. A failure is logged per widget and leaves that
     * field's original value.
     */
    @Override
    public void handlerSubTableDataByBatchInsert(DesignFormData formData) {
        String formCode = formData.getDesformCode();
        LOG.info("调用了 【批量插入子表新数据，关联记录（子表模式）】，code： {}，designFormData： {}", formCode, formData);
        DesignForm form = desformService.getByCode(formCode);
        String widgetListJson = DesignFormUtil.getWidgetList(form);
        DesformWidgetList widgetList = DesignFormUtil.parseWidgetList(widgetListJson, false);
        List<DesformWidget> mainList = widgetList.main;
        JSONObject desformDataJson = formData.getDesformData();
        for (DesformWidget widget : mainList) {
            WidgetTypes type = widget.getType();
            String field = widget.getModel();
            if (WidgetTypes.LINK_RECORD == type && widget.isSubTable()) {
                Object fieldValue = desformDataJson.get(field);
                if (fieldValue == null) {
                    continue;
                }

                try {
                    List<JSONObject> linkValueList = fetchLinkRecords(widget, fieldValue);
                    DesignForm subForm = desformService.getByCode(widget.getOptions().getSourceCode());
                    String twoWayModel = widget.getOptions().getTwoWayModel();
                    // Linked records are saved without their back-link field.
                    linkValueList.forEach(item -> item.remove(twoWayModel));
                    this.saveBatchByImport(subForm, linkValueList, false);
                    // The new ids are read from each item's "_id" after the import; an item
                    // without one contributes null.
                    JSONArray linkValue = linkValueList.stream()
                            .map(item -> item.get("_id"))
                            .collect(Collectors.toCollection(JSONArray::new));
                    desformDataJson.put(field, linkValue);
                } catch (Exception e) {
                    LOG.error("子表数据转化失败:" + fieldValue.toString());
                }
            }
        }
    }

    /**
     * The option code is not used; only the records' data JSON is returned, in the order listByIds
     * gives.
     */
    @Override
    protected List<JSONObject> queryRecordsByIds(String linkOptionCode, List<String> ids) {
        List<DesignFormData> list = superServ.listByIds(ids);
        return list.stream()
                .map(DesignFormData::getDesformData)
                .collect(Collectors.toList());
    }

    /**
     * Each JSON becomes a record whose id comes from "_id"; with no stored copy, UPDATE mode only
     * adds back-links. Empty widget or data lists return at once.
     */
    @Override
    public void updateLinkRecordDataForAdd(String code, List<JSONObject> widgetList, List<JSONObject> dataList) {
        if (widgetList == null || widgetList.isEmpty() || dataList == null || dataList.isEmpty()) {
            return;
        }

        for (JSONObject item : dataList) {
            DesignFormData designFormData = new DesignFormData(code, item);
            designFormData.setId(item.getString("_id"));
            handleTwoWayRelation(code, widgetList, designFormData, null, UPDATE_OP);
        }
    }

    /**
     * First clears all back-links of the old data in LOGIC_DELETE mode, which for sub-table link
     * widgets also logically deletes the sub records linked from oldData, then adds back-links for
     * the new data.
     */
    @Override
    public void updateLinkRecordDataForUpdate(String code, List<JSONObject> widgetList, DesignFormData newData, DesignFormData oldData) {
        if (widgetList == null || widgetList.isEmpty()) {
            return;
        }
        // 先视为逻辑删除老的数据
        handleTwoWayRelation(code, widgetList, oldData, null, LOGIC_DELETE_OP);
        // 再处理新增和更新
        handleTwoWayRelation(code, widgetList, newData, null, UPDATE_OP);
    }

    /**
     * Always returns false.
     */
    @Override
    public boolean checkUniqueForField(String desformCode, String fieldModel, String val, String id) {
        return false;
    }

    /**
     * Resolves the value for a default-value linkage. Aggregate operations go through
     * queryOperation. IGNORE, CUSTOM_SORT, FIRST and LAST read records through queryPage and
     * return one value, a list of values or, in design sub mode, a list of JSON objects. Any
     * failed or empty lookup returns "".
     */
    @Override
    public Object queryADefValLinkageData(ADefValLinkageVo conditionVO, DesformExtentdParam extentParam) throws UnsupportedEncodingException {
        DesformSuperQueryGroup superQuery = DesformQueryUtils.parseSuperQueryGroup(conditionVO.getSuperQueryString(), null);

        // A single-value lookup needs only one record; multiple mode widens the page below.
        Page<DesignFormData> page = new Page<>(1, 1);
        boolean ignoreOtherRecords = false;
        boolean customSortEnable = false;

        if (conditionVO.getOperation() == null) {
            // 配置有问题
            conditionVO.setOperation(DesformOperationEnum.FIRST);
        }

        if (conditionVO.isMultiple()) {
            // Example: multiple mode with maxRecordCount null gives a page size of 200.
            page.setSize(conditionVO.getMaxRecordCount() == null ? 200 : conditionVO.getMaxRecordCount());
        }

        boolean computeAggregatedValue = false, isAscOrder = true;
        // The missing breaks are needed. COUNT sets its flag and then runs the aggregate path with
        // an empty field. IGNORE turns on single-match checking and then custom sort and
        // descending order. CUSTOM_SORT turns on custom sort and descending order. FIRST only
        // makes the order descending, and LAST keeps it ascending; all four then share the query.
        switch (conditionVO.getOperation()) {
            case COUNT:
                computeAggregatedValue = true;
            case MAX:
            case MIN:
            case AVG:
            case SUM:
                String field;
                if (computeAggregatedValue) {
                    field = "";
                } else {
                    List<ADefValLinkageVo.LinkageItem> linkages = conditionVO.getLinkages();
                    // Aggregates other than COUNT need a linkage to know the field; without one
                    // the method logs and returns "".
                    if (linkages.isEmpty()) {
                        LOG.error("聚合时非count操作，linkages不能为空");
                        return "";
                    }

                    ADefValLinkageVo.LinkageItem linkageItem = linkages.get(0);
                    field = linkageItem.getLinkModel();
                }

                Result result = this.queryOperation(conditionVO.getDesformCode(), conditionVO.getOperation(), field, superQuery, extentParam);
                if (result.isSuccess()) {
                    return result.getResult();
                }
                // A failed aggregate query falls out of the switch and returns "".
                break;
            case IGNORE:
                ignoreOtherRecords = true;
            case CUSTOM_SORT:
                customSortEnable = true;
            case FIRST:
                isAscOrder = false;
            case LAST:
                // These orders still pass through queryDesformData's filter, so entries on columns
                // that DesignFormData does not map are dropped there.
                List<OrderItem> orderItems = DesformQueryUtils.buildOrderItems("create_time", isAscOrder ? "asc" : "desc", customSortEnable ? conditionVO.getSortString() : null);
                page.setOrders(orderItems);
                if (ignoreOtherRecords) {
                    // Two records are enough to tell whether more than one record matches; in that
                    // case the method returns "".
                    page.setSize(2);
                }

                result = this.queryPage(conditionVO.getDesformCode(), page, superQuery, extentParam);
                if (result.isSuccess()) {
                    List<DesignFormData> dataList = ((Page<DesignFormData>) result.getResult()).getRecords();
                    if (CollectionUtils.isEmpty(dataList)) {
                        return "";
                    }
                    if (ignoreOtherRecords && dataList.size() > 1) {
                        return "";
                    }

                    if (conditionVO.isDesignSubMode()) {
                        return buildLinkageData(conditionVO, dataList);
                    }
                    // The first linkage's link model names the field that is returned.
                    ADefValLinkageVo.LinkageItem linkageItem = conditionVO.getLinkages().get(0);
                    String modelName = linkageItem.getLinkModel();

                    if (conditionVO.isMultiple()) {
                        List<String> dataArr = new ArrayList<>();
                        for (DesignFormData desformData : dataList) {
                            dataArr.add(desformData.getDesformData().getString(modelName));
                        }
                        return dataArr;
                    } else {
                        return dataList.get(0).getDesformData().getString(modelName);
                    }
                }
                break;
        }

        return "";
    }

    /**
     * Builds one JSON per record, mapping each linkage's model to the record's value at its link
     * model. Example: linkage model "price" with linkModel "unit_price" gives {"price":
     * record.unit_price}.
     */
    private List<JSONObject> buildLinkageData(ADefValLinkageVo conditionVO, List<DesignFormData> dataList) {
        List<JSONObject> result = new ArrayList<>();

        for (DesignFormData item : dataList) {
            JSONObject desformData = item.getDesformData();
            JSONObject linkageDataJson = new JSONObject();
            for (ADefValLinkageVo.LinkageItem linkItem : conditionVO.getLinkages()) {
                linkageDataJson.put(
                        linkItem.getModel(),
                        desformData.get(linkItem.getLinkModel())
                );
            }
            result.add(linkageDataJson);
        }

        return result;
    }

    /**
     * Always returns an empty list.
     */
    @Override
    public List<DictModel> linkFormGetOptions(String formCode, String fieldKey) {
        return Collections.emptyList();
    }

    /**
     * Always returns an empty list.
     */
    @Override
    public List<DictModel> linkDataGetOptions(String formCode, String fieldKey, String dependencyDate, DesformSortType sortType) throws UnsupportedEncodingException {
        return Collections.emptyList();
    }

    /**
     * Lists records without paging. With a super-query group it builds SQL conditions as the
     * current user and no list view; otherwise it filters on the code alone. In both paths a
     * queryDeleted of null or true includes deleted rows, and false keeps only rows whose del_flag
     * is DEL_FLAG_0.
     */
    @Override
    public List<DesignFormData> list(DesformQuery desformQuery) {
        String desformCode = desformQuery.getDesformCode();

        if (desformQuery.getSuperQueryGroup() != null) {
            DesignForm form = desformService.getByCode(desformCode);
            DesformExtentdParam param = new DesformExtentdParam();
            param.setUsername(JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest()));
            Map<String, String[]> parameterMap = new HashMap<>();
            if (desformQuery.getQueryDeleted() == null || desformQuery.getQueryDeleted()) {
                // 包括已删除的表单数据
            } else {
                // Passed through the parameter map as the constant's string form, so the condition
                // builder adds the filter.
                parameterMap.put("del_flag", new String[]{CommonConstant.DEL_FLAG_0.toString()});
            }
            param.setParameterMap(parameterMap);

            SuperQuerySqlConditions conditions = (SuperQuerySqlConditions) dataDao.generateConditions(form, desformQuery.getSuperQueryGroup(), null, param);
            QueryWrapper<DesignFormData> queryWrapper = (QueryWrapper<DesignFormData>) conditions.getQueryWrapper();
            Map<String, Object> valueMap = conditions.getValueMap();
            if (queryWrapper != null) {
                LOG.debug("[desform-sql] 查询条件: {}", queryWrapper.getCustomSqlSegment());
                LOG.debug("[desform-sql] 查询值（paramNameValuePairs）: {}", JSON.toJSONString(queryWrapper.getParamNameValuePairs()));
            }
            if (valueMap != null && !valueMap.isEmpty()) {
                LOG.debug("[desform-sql] 查询值（valueMap）: {}", JSON.toJSONString(valueMap));
            }

            return baseMapper.selectListBySuperQuery(queryWrapper, valueMap);
        } else {
            QueryWrapper<DesignFormData> wrapper = new QueryWrapper<>();
            // An empty code adds no condition, so this path then lists rows of every form.
            if (oConvertUtils.isNotEmpty(desformCode)) {
                wrapper.eq("desform_code", desformCode);
            }
            if (desformQuery.getQueryDeleted() == null || desformQuery.getQueryDeleted()) {
                // 包括已删除的表单数据
            } else {
                // 只查询未删除的表单数据
                wrapper.eq("del_flag", CommonConstant.DEL_FLAG_0);
            }
            return superServ.list(wrapper);
        }
    }

    /**
     * Copies every key of fromData except "_id" into toData and saves the result under fromData's
     * "_id". Example: from {"_id":"9","a":1} and to {"a":0,"b":2} give {"a":1,"b":2}, stored as
     * record 9. Returns false without writing when "_id" is empty.
     */
    @Override
    public boolean updateWithOldData(String desformCode, DesignFormData fromData, DesignFormData toData) {
        return updateWithOldData(desformCode, fromData.getDesformData(), toData.getDesformData());
    }

    @Override
    public boolean updateWithOldData(String desformCode, JSONObject fromDataJSON, JSONObject toDataJSON) {
        String idStr = fromDataJSON.getString("_id");
        if (oConvertUtils.isEmpty(idStr)) {
            return false;
        }
        for (String key : fromDataJSON.keySet()) {
            if ("_id".equals(key)) {
                continue;
            }
            Object value = fromDataJSON.get(key);
            toDataJSON.put(key, value);
        }

        DesignFormData entity = new DesignFormData(desformCode, toDataJSON);
        entity.setId(idStr);

        // Saves through superServ directly, so no merge with the stored row and no index update
        // take place.
        return superServ.updateById(entity);
    }

    /**
     * Finds non-deleted records of desformCode whose matchColumn value is among the given ids and
     * returns their data with "_id" added. Example: ids {1, 2} become the IN value "1,2".
     */
    @Override
    public List<JSONObject> getMainData(String desformCode, String matchColumn, String subTableMatchField, Set<Object> subTableDataIds) {
        DesformQuery query = new DesformQuery(desformCode);
        query.setQueryDeleted(false);

        DesformSuperQuery superQuery = new DesformSuperQuery();
        List<String> idStrList = subTableDataIds.stream().map(Object::toString).collect(Collectors.toList());
        String idStrs = String.join(",", idStrList);
        superQuery.add(new SuperQueryItem("string", matchColumn, idStrs, QueryRuleEnum.IN));
        query.setSuperQuery(superQuery);
        List<DesignFormData> subDataList = list(query);
        return subDataList.stream()
                .map(item -> {
                    JSONObject dataJSON = item.getDesformData();
                    dataJSON.put("_id", item.getId());
                    return dataJSON;
                })
                .collect(Collectors.toList());
    }

    /**
     * Counts non-deleted records that the link-record query built from matchColumn and idStr
     * matches, as the current user and without a list view.
     */
    @Override
    protected Long countByField(String desformCode, String matchColumn, String idStr) {
        DesignForm form = desformService.getByCode(desformCode);
        DesformExtentdParam param = new DesformExtentdParam();
        param.setUsername(JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest()));
        Map<String, String[]> parameterMap = new HashMap<>();
        param.setParameterMap(parameterMap);
        // 默认只查询未删除的
        parameterMap.put("del_flag", new String[]{CommonConstant.DEL_FLAG_0.toString()});
        param.setParameterMap(parameterMap);
        DesformSuperQueryGroup superQueryGroup = buildLinkRecordQuery(matchColumn, idStr);
        SuperQuerySqlConditions conditions = (SuperQuerySqlConditions) dataDao.generateConditions(form, superQueryGroup, null, param);
        QueryWrapper<DesignFormData> queryWrapper = (QueryWrapper<DesignFormData>) conditions.getQueryWrapper();
        Map<String, Object> valueMap = conditions.getValueMap();
        if (queryWrapper != null) {
            LOG.debug("[desform-sql] 查询条件: {}", queryWrapper.getCustomSqlSegment());
            LOG.debug("[desform-sql] 查询值（paramNameValuePairs）: {}", JSON.toJSONString(queryWrapper.getParamNameValuePairs()));
        }
        if (valueMap != null && !valueMap.isEmpty()) {
            LOG.debug("[desform-sql] 查询值（valueMap）: {}", JSON.toJSONString(valueMap));
        }

        return baseMapper.countBySuperQuery(queryWrapper, valueMap);
    }

    /**
     * Runs an unpaged query as the current user; any failure is logged and gives an empty mutable
     * list instead of an exception.
     */
    @Override
    public List<DesignFormData> list(String desformCode, DesformSuperQuery qm) {
        try {
            Result<List<DesignFormData>> result = queryListWithOrder(desformCode, qm, null, JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest()));
            if (result.isSuccess()) {
                return result.getResult();
            } else {
                LOG.error("list 查询失败：{}", result.getMessage());
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }

        // 查询失败
        return new ArrayList<>();
    }

    /**
     * Paged query as the given user; the page's orders are filtered by queryDesformData.
     */
    @Override
    public Result<Page<DesignFormData>> queryPage(String forCode, Page<DesignFormData> forPage, DesformSuperQuery forQuery, String username) throws UnsupportedEncodingException {
        Result result = new Result();
        BeanUtils.copyProperties(queryPageWithParams(forCode, forPage, forQuery, username, false), result);
        return result;
    }

    /**
     * The new page only carries orderItems. queryDesformData's unpaged branch passes the query
     * wrapper and value map to the mapper, not the page.
     */
    private Result<List<DesignFormData>> queryListWithOrder(String forCode, DesformSuperQuery forQuery, List<OrderItem> orderItems, String username) throws UnsupportedEncodingException {
        Result result = new Result();
        Page<DesignFormData> page = new Page<>();
        if (!CollectionUtils.isEmpty(orderItems)) {
            page.addOrder(orderItems);
        }
        BeanUtils.copyProperties(queryPageWithParams(forCode, page, forQuery, username, true), result);
        return result;
    }

    /**
     * Turns a flat query into a group and an extended parameter object and forwards aPage as
     * queryDesformData's noPage flag. A null query gives an empty list-view id, no link-field
     * lookup and an empty parameter map; otherwise the parent field and parent id are copied too.
     */
    private Result<?> queryPageWithParams(String forCode, Page<DesignFormData> forPage, DesformSuperQuery forQuery, String username, boolean aPage) throws UnsupportedEncodingException {
        DesformSuperQueryGroup groupQuery = DesformQueryUtils.toSuperQueryGroup(forQuery);
        DesformExtentdParam param = new DesformExtentdParam(
                forQuery == null ? "" : forQuery.getListViewId(),
                forQuery != null && forQuery.isQueryLinkField(),
                null,
                username,
                forQuery == null ? new HashMap<>() : forQuery.getParameterMap()
        );
        if (forQuery != null) {
            param.setParentField(forQuery.getParentField());
            param.setParentId(forQuery.getParentId());
        }
        return queryDesformData(forCode, forPage, groupQuery, param, aPage);
    }

}

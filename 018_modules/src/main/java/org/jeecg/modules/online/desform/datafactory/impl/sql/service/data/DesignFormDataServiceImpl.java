/*
 * Stores designer-form records as rows of design_form_data and serves page, list, aggregate and
 * option queries over them. Reads go through queryPageInternal into queryForm, which loads the
 * form definition, asks the data DAO for SQL conditions and then pages, lists or aggregates
 * through the mappers before layering on dictionary text, link-field values and summary totals.
 * Writes in addOne and editOne normalise the record, copy system columns into its JSON, store it
 * through the entity service, refresh the per-field column index and then run side effects such as
 * Online-form sync, custom URL posts, notifications, two-way link updates, tree parents and
 * process signals. Deletes come as physical removal or as logical flagging, and logically deleted
 * rows can be restored or purged from the recycle bin.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.core.metadata.TableFieldInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.CommonAPI;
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
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysUserCacheInfo;
import org.jeecg.common.util.AssertUtils;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.RestUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.SortOrder;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.dict.convert2.DesformDataConverter;
import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.query.SuperQueryChecker;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormColumnData;
import org.jeecg.modules.online.desform.datafactory.impl.sql.mapper.DesignFormColumnDataMapper;
import org.jeecg.modules.online.desform.datafactory.impl.sql.vo.SuperQuerySqlConditions;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformDataDao;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.datafactory.inter.service.base.DesformDataServiceBase;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mapper.DesignFormDataMapper;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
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
import org.jeecg.modules.online.desform.util.FormDataDelegate;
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
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.HtmlUtils;

/**
 * SQL storage of designer form data. Each record is a row in design_form_data with its field
 * values as JSON, and per-field values are also kept in column rows (value, value_long,
 * value_decimal) used for filtering, aggregates, uniqueness and option lists. The bean is active
 * only when SqlDataFactory matches.
 */
@Slf4j
@Conditional(SqlDataFactory.class)
@Service("designFormDataServiceImpl")
public class DesignFormDataServiceImpl extends DesformDataServiceBase implements IDesignFormDataService {

    /**
     * Mapper for design_form_data rows; the condition-driven list, page and count queries and the
     * physical delete by id in deleteDataList go through it.
     */
    @Autowired
    private DesignFormDataMapper baseMapper;

    /**
     * Mapper for the per-field column rows; aggregates, uniqueness checks and option lists read
     * the typed columns value, value_long or value_decimal from it instead of parsing record JSON.
     */
    @Autowired
    private DesignFormColumnDataMapper columnDataMapper;

    /**
     * Injected lazily, so a proxy stands in until first use; the same service also reaches the
     * base class through the constructor.
     */
    @Lazy
    @Autowired
    private IDesignFormService desformService;

    /**
     * Turns a super-query group, an optional list view and extra parameters into
     * SuperQuerySqlConditions: a query wrapper, a value map and a data-id subquery, used by the
     * condition-driven reads here.
     */
    @Autowired
    private IDesformDataDao dataDao;

    /**
     * Used here only to fill the summary totals of a paged query.
     */
    @Lazy
    @Autowired
    IDesformViewDao desformViewDao;

    /**
     * Entity-level service for design_form_data; single and batch saves, updates, id lookups and
     * most deletes here go through it.
     */
    @Autowired
    private DesignFormDataSuperService superServ;

    /**
     * Supplies the list view model for a form, view id and user; queryForm attaches field options
     * to it and reads its summary list.
     */
    @Autowired
    private IDesignFormListViewService designFormListViewService;

    /**
     * Used here to send template notification messages and to look up a user's role codes and
     * department ids for owner checks.
     */
    @Autowired
    ISysBaseAPI sysBaseApi;

    /**
     * Used to delete the mirrored Online-form row when a record is removed.
     */
    @Autowired
    @Lazy
    IOnlineBaseExtApi onlineBaseExtApi;

    /**
     * Keeps the per-field column rows in step with records; addOne, editOne, updateById, saveBatch
     * and the delete paths call it after the main row has been written.
     */
    @Autowired
    SqlDesignFormIndexService indexService;

    /**
     * Optional app permission lookup used by batchUpdate; a missing bean or a Feign error there
     * skips the check instead of failing.
     */
    @Lazy
    @Autowired
    ILowAppBaseApi lowAppBaseApi;

    /**
     * Translates dictionary codes into display text for paged results, report sub-rows and
     * listFieldById.
     */
    @Lazy
    @Autowired
    DesformTranslService translService;

    /**
     * Resolves a username to cached user info, so a record's organisation code follows its
     * creator.
     */
    @Lazy
    @Autowired
    private CommonAPI commonApi;

    /**
     * Action tags handed to syncTwoWayRelations and syncTreeParent; there, DELETE and LOGIC_DELETE
     * both count as removal, and LOGIC_DELETE also makes sub-table rows be flagged rather than
     * physically deleted.
     */
    private final String updateAction = "UPDATE";
    private final String deleteAction = "DELETE";
    private final String logicDeleteAction = "LOGIC_DELETE";

    @Autowired
    public DesignFormDataServiceImpl(JeecgBaseConfig jeecgBaseConfig,
                                     RedisUtil redisUtil,
                                     @Lazy ISysBaseAPI sysBaseApi,
                                     @Lazy OaSignService oaSignService,
                                     @Lazy DesformTranslService translService,
                                     @Lazy IDesignFormService desformService,
                                     @Lazy IDesignFormVersionService desformVersionService,
                                     @Lazy ISignalProcessStartApi signalProcessStartApi,
                                     @Lazy IOnlineBaseExtApi onlineBaseExtApi) {
        // Every constructor collaborator is passed to the base class; the lazy ones are proxies,
        // so none is resolved until a method calls it.
        super(jeecgBaseConfig, redisUtil, sysBaseApi, translService, oaSignService, desformService, desformVersionService, signalProcessStartApi, onlineBaseExtApi);
    }

    // 查询 -----------------------------------------------------

    @Override
    public Result<IPage<DesignFormData>> pageList(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery) {
        // Rewraps the caller's query as the only member of an AND group so queryPage can take it;
        // the copy carries only match type and items, while list view id, link-field flag and
        // parameter map travel separately in DesformExtentdParam.
        Result result = new Result();
        try {
            // 重新构造查询对象，使用and连接
            DesformSuperQueryGroup superQueryGroup = new DesformSuperQueryGroup();
            superQueryGroup.setMatchType(MatchTypeEnum.AND);

            DesformSuperQuery copySuperQuery = new DesformSuperQuery();
            copySuperQuery.setMatchType(superQuery.getMatchType());
            copySuperQuery.setQueryItems(superQuery.getQueryItems());

            superQueryGroup.setSuperQueryGroup(Collections.singletonList(copySuperQuery));
            // The username comes from the current request's token, so this needs an active HTTP
            // request; queryForm uses it to resolve the user's list view and conditions.
            HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
            String username = JwtUtil.getUserNameByToken(request);

            DesformExtentdParam desformExtentdParam = new DesformExtentdParam(superQuery.getListViewId(), superQuery.isQueryLinkField(), null, username, superQuery.getParameterMap());
            Result pageDataRes = this.queryPage(desformCode, page, superQueryGroup, desformExtentdParam);
            BeanUtils.copyProperties(pageDataRes, result);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure while building conditions becomes a failed Result with a message
            // instead of an exception.
            result.setMessage("查询失败");
            result.setSuccess(false);
            log.error("查询失败", e);
        }
        return result;
    }

    /**
     * Passes queryList=false, so queryForm pages with the given Page and the Result payload is a
     * DesformPageVo rather than a plain list.
     */
    @Override
    public Result<List<DesignFormData>> queryList(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String username) throws UnsupportedEncodingException {
        Result result = new Result();
        Result get = this.queryPageInternal(desformCode, page, superQuery, username, false);
        BeanUtils.copyProperties(get, result);
        return result;
    }

    @Override
    public Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page, DesformSuperQueryGroup desformSuperQueryGroup, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
        // Copying into a fresh Result only changes the declared generic type; code, message,
        // success flag and payload all come from queryForm.
        Result result = new Result();
        Result get = this.queryForm(desformCode, page, desformSuperQueryGroup, desformExtentdParam, false);
        BeanUtils.copyProperties(get, result);
        return result;
    }

    /**
     * 查询表单数据
     * @param queryList 是否查询列表。（true 则查询全部而不分页，false 则按 page 分页）
     */
    private Result<?> queryForm(String desformCode, Page<DesignFormData> page, DesformSuperQueryGroup superQueryGroup, DesformExtentdParam extendParams, boolean queryList) throws UnsupportedEncodingException {
        // The timestamps feed only the [perf] log lines; they play no part in the result.
        long perfTime1 = System.currentTimeMillis();
        Result result = new Result();
        // 1. 缓存中获取设计表单，查询实体并返回
        DesignForm designForm = desformService.getByCode(desformCode);
        long perfTime2 = System.currentTimeMillis();
        log.info("[perf] 1. 查询设计表单，代码执行耗时：{}毫秒", (perfTime2 - perfTime1));
        // A missing form yields the internal 404 code with success=false instead of an exception,
        // so callers must check isSuccess.
        if (designForm == null) {
            result.setCode(CommonConstant.SC_INTERNAL_NOT_FOUND_404);
            result.setMessage("表单不存在");
            result.setSuccess(false);
            return result;
        }
        String queryDesformCode = designForm.getDesformCode();
        // Hidden forms keep their rows under the parent form's code, so the form object is
        // switched to the parent code before conditions are built from it.
        if (DesformConstants.HIDDEN_STATUS.equals(designForm.getDesformType())) {
            queryDesformCode = designForm.getParentCode();
            designForm.setDesformCode(queryDesformCode);
        }
        oConvertUtils.isNotEmpty(extendParams.getListViewId());
        // 查询视图配置
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(
                designForm, extendParams.getListViewId(), extendParams.getUsername());
        long perfTime3 = System.currentTimeMillis();
        log.info("[perf] 2. 查询右侧的排序配置，代码执行耗时：{}毫秒", (perfTime3 - perfTime2));
        // Field options gathered from the design are attached to the list view model before that
        // model goes into condition generation.
        List top5List = DesformQueryUtils.collectFieldOptions(designForm);
        listViewModel.setFieldList(top5List);

        // --- 构造排序条件
        List<OrderItem> orderList = null;
        // Only orders naming a mapped column of design_form_data are kept and the page's own order
        // list is emptied. Example: orders [create_time desc, amount asc] where amount is a form
        // field keep only create_time desc.
        if (page != null) {
            // Only orders on design_form_data's own columns can be applied; orders on form fields
            // are left out.
            List<TableFieldInfo> dataColumns = TableInfoHelper.getTableInfo(DesignFormData.class).getFieldList();
            orderList = page.orders().stream().filter(o -> dataColumns.stream().anyMatch(f -> f.getColumn().equals(o.getColumn()))).collect(Collectors.toList());
            page.setOrders(new ArrayList<>());
        }

        // With no surviving order, or no page at all as in aggregate calls, the default is newest
        // first by create_time.
        if (CollectionUtils.isEmpty(orderList)) {
            orderList = new ArrayList<>();
            orderList.add(OrderItem.desc("create_time"));
        }
        if (page != null) {
            // The filtered or default orders go back onto the page through the helper before any
            // query runs.
            DesformQueryUtils.appendMissingOrders(page, orderList);
        }
        // 3.1 聚合查询
        result.setMessage("查询成功");
        // The cast relies on the injected DAO producing the SQL condition type; the wrapper, value
        // map and data-id subquery from it drive the page, list, aggregate and summary queries
        // below.
        SuperQuerySqlConditions sqConditions = (SuperQuerySqlConditions) dataDao.generateConditions(designForm, superQueryGroup, listViewModel, extendParams);
        QueryWrapper groupQueryWrapper = sqConditions.getQueryWrapper();
        Map valueMap = sqConditions.getValueMap();
        if (groupQueryWrapper != null) {
            log.debug("[desform-sql] 查询条件: {}", groupQueryWrapper.getCustomSqlSegment());
            log.debug("[desform-sql] 查询值（paramNameValuePairs）: {}", JSON.toJSONString(groupQueryWrapper.getParamNameValuePairs()));
        }
        if (valueMap != null && !valueMap.isEmpty()) {
            log.debug("[desform-sql] 查询值（valueMap）: {}", JSON.toJSONString(valueMap));
        }
        // A non-null operation type turns the call into an aggregate: no paging, translation, link
        // fields or summaries run, and the Result carries a single value.
        boolean isOperation = extendParams.getOperationType() != null;
        if (isOperation) {
            Object res = this.aggregate(extendParams.getOperationType(), extendParams.getOperationField(), sqConditions);
            result.setResult(res);
            long perfTime4 = System.currentTimeMillis();
            log.info("[perf] 3. 聚合查询数据库数据，代码执行耗时：{}毫秒", (perfTime4 - perfTime3));
        } else {
            if (queryList) { // 不分页查询
                // List mode loads every match with no paging; the records pass through
                // FormDataDelegate.saveFormDataList before they are returned.
                List dataList = baseMapper.selectListBySuperQuery(groupQueryWrapper, valueMap);
                FormDataDelegate.saveFormDataList(dataList);
                result.setResult(dataList);
                long perfTime4 = System.currentTimeMillis();
                log.info("[perf] 3. 非分页查询数据库数据，代码执行耗时：{}毫秒", (perfTime4 - perfTime3));
            } else { // 分页查询
                // 3.2 获取分页结果
                Page pageData = baseMapper.selectPageBySuperQuery(page, groupQueryWrapper, valueMap);
                FormDataDelegate.saveFormDataList(pageData.getRecords());
                DesformPageVo res = new DesformPageVo<DesignFormData>(pageData);
                long perfTime4 = System.currentTimeMillis();
                log.info("[perf] 3. 分页查询数据库数据，代码执行耗时：{}毫秒", (perfTime4 - perfTime3));
                // 3.3 填充字典数据
                JSONObject translData = translService.translateFormDataList(designForm, res.getRecords());
                res.setTranslData(translData);
                long perfTime5 = System.currentTimeMillis();
                log.info("[perf] 4. 翻译数据库数据，代码执行耗时：{}毫秒", (perfTime5 - perfTime4));
                res.setHasSuperQuery(superQueryGroup.hasQuery());
                // 3.4 填充外键数据
                if (extendParams.getQueryLinkField()) {
                    super.queryLinkFieldData(designForm, res.getRecords(), true);
                    long perfTime6 = System.currentTimeMillis();
                    log.info("[perf] 5. 翻译他表字段，代码执行耗时：{}毫秒", (perfTime6 - perfTime5));
                }

                // 3.5 计算合计值
                List summaryList = listViewModel.getSummaryList();
                // Summary totals reuse the same conditions, query group and view as the page
                // query; with no summary fields configured this step is skipped.
                if (!CollectionUtils.isEmpty(summaryList)) {
                    desformViewDao.fillSummaryValBatch(designForm, summaryList, sqConditions, superQueryGroup, listViewModel, extendParams);
                }
                long endTime5 = System.currentTimeMillis();
                log.info("[perf] 6. 计算合计值，代码执行耗时：{}毫秒", (endTime5 - perfTime5));
                res.setSummaryList(summaryList);
                // 3.6 结果返回
                result.setResult(res);
            }
        }
        return result;
    }


    /**
     * 查询操作：count/sum/avg/max/min
     */
    @Override
    public Result<?> queryOperation(String desformCode, DesformOperationEnum operationType, String operationField, DesformSuperQueryGroup desformSuperQueryGroup, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
        // Stores the operation and field on the caller's parameter object, which is thereby
        // changed, and runs queryForm with no page so the aggregate branch is taken.
        Result result = new Result();
        desformExtentdParam.setOperationType(operationType);
        desformExtentdParam.setOperationField(operationField);
        Result get = this.queryForm(desformCode, null, desformSuperQueryGroup, desformExtentdParam, false);
        BeanUtils.copyProperties(get, result);
        return result;
    }

    /**
     * 聚合查询
     */
    private Object aggregate(DesformOperationEnum operationType, String operationField, SuperQuerySqlConditions sqConditions) {
        // COUNT counts the matching records directly; MAX, MIN, AVG and SUM use the enum name as
        // the SQL function over the field's column rows; any other operation returns null.
        Map valueMap = sqConditions.getValueMap();
        String groupFunc = null;
        switch (operationType) {
            case COUNT:
                return baseMapper.countBySuperQuery(sqConditions.getQueryWrapper(), valueMap);
            case MAX:
            case MIN:
            case AVG:
            case SUM:
                groupFunc = operationType.toString();
                break;
            default:
                break;
        }
        if (groupFunc != null) {
            // 获取对应字段的值
            // 前置：查询获取data_id
            if (oConvertUtils.isNotEmpty(sqConditions.getUserDataIdSql())) {
                QueryWrapper queryWrapper = new QueryWrapper();
                // The function is applied to all three typed columns because the field's storage
                // column is not known here; the first non-empty entry found in the returned row is
                // the answer, and columns whose aggregate is empty are skipped.
                queryWrapper.select(groupFunc + "(value), " + groupFunc + "(value_long), " + groupFunc + "(value_decimal)");
                queryWrapper.eq("field_name", operationField);
                queryWrapper.inSql("data_id", sqConditions.getUserDataIdSql());
                List result = columnDataMapper.selectMapsBySuperQuery(queryWrapper, valueMap);
                if (!CollectionUtils.isEmpty(result) && result.get(0) != null) {
                    Map res = (Map) result.get(0);
                    for (String key : (Set<String>) res.keySet()) {
                        Object value = res.get(key);
                        if (oConvertUtils.isNotEmpty(value)) {
                            return value;
                        }
                    }
                }
            }
        }
        return null;
    }


    // 新增 -------------------------------------------------------

    /**
     * 新增
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<?> addOne(DesignFormData designFormData, boolean isExternal) {
        // Checks before any write return error Results; failures after temp-data saving throw
        // instead, so the rollbackFor=Exception transaction undoes the add.
        if (designFormData == null) {
            return Result.error("designFormData 不能为空！");
        }
        JSONObject desformData = designFormData.getDesformData();
        if (desformData == null) {
            return Result.error("designFormData 不能为空！");
        }
        String desformCode = designFormData.getDesformCode();
        if (StringUtils.isEmpty(desformCode)) {
            return Result.error("必须传递 desformCode 参数");
        }
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            return Result.error("表单设计器（" + desformCode + "）不存在");
        }
        // A hidden form saves under its parent's code, and the form object itself is changed so
        // later helpers see the parent code too.
        if (DesformConstants.HIDDEN_STATUS.equals(designForm.getDesformType())) { // 隐藏表单（子表单）
            desformCode = designForm.getParentCode();
            designForm.setDesformCode(desformCode);
        }
        designFormData.setDesformId(designForm.getId());
        designFormData.setDesformCode(designForm.getDesformCode());
        designFormData.setDesformName(designForm.getDesformName());
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        JSONObject config = designJson.getJSONObject("config");

        // Archive status defaults to off when the caller leaves it unset.
        if(designFormData.getxOaArchiveStatus() == null){
            designFormData.setxOaArchiveStatus(DesformConstants.ENABLED_FLAG_OFF);
        }

        // 如果超时日期有值，将时间戳转成日期格式
        Object xOaTimeoutDateObj = desformData.get("x_oa_timeout_date");
        // Only a Long timestamp is converted into the timeout date; strings and other types leave
        // the date unset.
        if (oConvertUtils.isNotEmpty(xOaTimeoutDateObj)) {
            try {
                if (xOaTimeoutDateObj instanceof Long) {
                    designFormData.setxOaTimeoutDate(new Date((Long)xOaTimeoutDateObj));
                }
            } catch (Exception e) {
                log.warn("超时日期格式错误，无法转换成日期类型", e);
            }
        }

        // 处理关联记录联动等临时表单数据
        if (!saveLinkRecordTempData(designFormData)) {
            throw new JeecgBootException("保存关联记录的临时数据失败");
        }

        // 表单添加操作，如果有特殊类型的文件（如条形码、二维码、公式、自增数值...）自动生成
        // 1.0 根据设计定义对特定字段的值进行处理
        Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);
        // 1.1 自动生成控件处理
        super.applyAutoNumber(desformCode, specialWidgets.get(WidgetTypes.AUTO_NUMBER), designFormData);
        // 1.2 文本类型，合成类型字段处理
        super.applyTextCompose(desformCode, specialWidgets, designFormData);
        // 1.3 填充子表单的 ID
        super.fillSubTableIds(desformCode, specialWidgets.get(WidgetTypes.SUB_TABLE_DESIGN), designFormData);
        // 1.4 计算保存数据时的公式
        super.computeFormulas(designFormData, DesformConstants.AUTO_NUMBER_TYPES);

        HttpMethod method = HttpMethod.POST;
        // 1.5 同步保存到Online表单里面
        try {
            // An onlineForm code in the design config mirrors the record into that Online form
            // before the local save; a duplicate-key failure gets its own message and any failure
            // aborts the add.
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

        // 临时数据，直接返回
        if ("ONLINE-DATA-TEMP-ID".equals(designFormData.getId())) {
            return Result.OK("添加成功", designFormData.getId());
        }
        // 2. DTO 转化为 DO 进行数据库存储
        try {
            // Sub-type forms store rows under the parent's id and code; other forms keep their own
            // id.
            if (CommonConstant.DESIGN_FORM_TYPE_SUB.equals(designForm.getDesformType())) {
                designFormData.setDesformId(designForm.getParentId());
                designFormData.setDesformCode(designForm.getParentCode());
            } else {
                designFormData.setDesformId(designForm.getId());
            }
            designFormData.setDesformName(designForm.getDesformName());

            designFormData.setDelFlag(CommonConstant.DEL_FLAG_0);
            // The creator defaults to the logged-in user only when none was given; with no
            // principal it stays unset.
            if (designFormData.getCreateBy() == null) {
                LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
                if (sysUser != null) {
                    designFormData.setCreateBy(sysUser.getUsername());
                }
            }
            // The organisation code follows the creator, not the current user, so a record added
            // for someone else carries that person's organisation.
            SysUserCacheInfo userCacheInfo = commonApi.getCacheUser(designFormData.getCreateBy());
            if (userCacheInfo != null) {
                designFormData.setSysOrgCode(userCacheInfo.getSysOrgCode());
            }
            // 这里由于一定要添加到formData里面去，所以只能将这个字段承载在formData里面
            desformData = designFormData.getDesformData();
            // create_time and update_time are copied as they stand on the record at this point,
            // before superServ.save runs.
            desformData.put("desform_id", designFormData.getDesformId());
            desformData.put("desform_name", designFormData.getDesformName());
            desformData.put("sys_org_code", designFormData.getSysOrgCode());
            desformData.put("create_by", designFormData.getCreateBy());
            desformData.put("create_time", designFormData.getCreateTime());
            desformData.put("update_by", designFormData.getUpdateBy());
            desformData.put("update_time", designFormData.getUpdateTime());
            desformData.put("del_flag", designFormData.getDelFlag());
            desformData.put("desform_version", designFormData.getDesformVersion());
            desformData.put("x_oa_archive_status", designFormData.getxOaArchiveStatus());
            desformData.put("online_form_code", designFormData.getOnlineFormCode());
            desformData.put("online_form_id", designFormData.getOnlineFormDataId());
            designFormData.setDesformData(desformData);

            // The main row is written first; the column index receives the same record afterwards,
            // so it works from the saved state.
            superServ.save(designFormData);
            indexService.save(designForm, designFormData);

            // The config flag transactional decides whether a failed custom URL post throws,
            // rolling back this add, or only sets customURLFail in the response.
            boolean transactional = config.getBooleanValue("transactional");
            boolean customUrlFail = postCustomUrl(designFormData, designForm, method, transactional);

            // 触发通知（站内信、邮件、微信等）
            this.notifyAfterAdd(designFormData, designForm, designList, config, isExternal);
            // 2.1 同步双向关联
            this.syncTwoWayRelations(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), designFormData, null, this.updateAction);
            // 2.2 更新树形表单
            super.syncTreeParent("ADD", desformCode, specialWidgets, designFormData, null);
            // 2.3 自定义按钮，创建日志
            super.saveCreateLog(desformCode, designFormData);
            // 2.4 OA签署控件，更新签署数量
            this.oaSignService.applyOaSignPatches(specialWidgets.get(WidgetTypes.OA_SIGN_PATCH_SELECT), designFormData);
            // 2.5 发送流程信号，启动流程、取消流程
            super.sendProcessSignal("add", designFormData, desformCode, designFormData.isTriggerProcess());
            // The response returns the new id plus customURLFail so the client can warn when a
            // non-transactional custom URL post failed.
            JSONObject result = new JSONObject();
            result.put("dataId", designFormData.getId());
            result.put("customURLFail", customUrlFail);
            return Result.OK("添加成功！", result);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new JeecgBootException("操作失败：" + e.getMessage());
        }
    }

    /**
     * 新增（内部接口）
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<?> addOne(DesignFormData designFormData) {
        // Internal callers count as non-external, so forms whose notice mode is external send no
        // notification for these adds.
        return this.addOne(designFormData, false);
    }

    @Override
    protected boolean deleteByIds(String desformCode, Collection<String> dataIds) {
        // Removes the rows by id through the entity service only; the index, Online and attachment
        // cleanup done in deleteDataList is not part of this path.
        return superServ.removeBatchByIds(dataIds);
    }

    // 发送通知 -------------------------------------------------------

    /**
     * 触发新增数据后的通知
     * @param designFormData 数据传输对象
     * @param designForm 表单设计
     * @param dataList 表单设计数据
     * @param config 表单设计配置
     * @param isExternal 是否为外部接口调用-针对通知模式为【仅接口触发】
     */
    private void notifyAfterAdd(DesignFormData designFormData, DesignForm designForm, JSONArray dataList, JSONObject config, boolean isExternal) {
        // Runs inside DesformWidgetUtil.runWithContext; an exception inside is printed and
        // swallowed, so a failing notice does not fail the add.
        DesformWidgetUtil.runWithContext(() -> {
            try {
                // The form's tenant id is put into TenantContext for the message sending that
                // follows.
                if (oConvertUtils.isNotEmpty(designForm.getTenantId())) {
                    TenantContext.setTenant(designForm.getTenantId().toString());
                }
                boolean enableNotice = config.getBooleanValue("enableNotice");
                if (!enableNotice) {
                    return;
                }
                String noticeMode = config.getString("noticeMode");
                // 通知模式为【仅接口触发】， 不触发
                if ("external".equals(noticeMode) && !isExternal) {
                    return;
                }
                String noticeType = config.getString("noticeType");
                String noticeReceiver;
                // noticeReceiver may be a JSON list or a plain string; a list is joined with
                // commas, e.g. ["u1","u2"] becomes "u1,u2".
                Object noticeReceiverObject = config.get("noticeReceiver");
                if (noticeReceiverObject instanceof List) {
                    noticeReceiver = String.join(",", config.getJSONArray("noticeReceiver").toJavaList(String.class));
                } else {
                    noticeReceiver = config.getString("noticeReceiver");
                }

                MessageDTO md = new MessageDTO();
                md.setToAll(false);
                md.setTitle("[" + designForm.getDesformName() + "]新增了一条数据");
                md.setToUser(noticeReceiver);
                Map data = new HashMap();
                data.put("userName", designForm.getCreateBy());
                // The form link points at the form's list page under the PC domain configured in
                // JeecgBaseConfig.
                String domainUrl = jeecgBaseConfig.getDomainUrl().getPc();
                String formLink = domainUrl + "/online/desform/list/" + designForm.getDesformCode();
                data.put("formLink", formLink);
                data.put("formName", designForm.getDesformName());
                // The record's createTime must be set by now; the formatter is fetched per thread
                // through get().
                data.put("createTime", DateUtils.datetimeFormat.get().format(designFormData.getCreateTime()));
                // 将数据内容格式化
                StringBuffer dataHtml = new StringBuffer();
                JSONObject dataJson = JSONObject.parseObject(designFormData.getDesformDataJson());
                // Each widget with a non-empty value adds an h4 label and its HTML-escaped value,
                // e.g. "<b>" is sent as "&lt;b&gt;"; the same HTML also fills dataMarkdown.
                DesformWidgetUtil.forEachWidget(dataList, (type, item, parent) -> {
                    String dataValue = dataJson.getString(item.getString("model"));
                    if (oConvertUtils.isNotEmpty(dataValue)) {
                        dataHtml.append("<p><h4>").append(item.getString("name")).append("</h4><div>").append(HtmlUtils.htmlEscape(dataValue)).append("</div></p>");
                    }
                });
                data.put("dataHtml", dataHtml.toString());
                data.put("dataMarkdown", dataHtml.toString());
                data.put("moreLink", formLink);
                md.setData(data);
                md.setFromUser("system");

                sendNotice(noticeType, md);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void sendNotice(String noticeType, MessageDTO md) {
        // An empty type sends nothing. Types are comma separated; each recognised one picks a
        // template (XT system message, YJ email, any other recognised type the WeChat template)
        // and sends once, while unknown types are skipped. Example: "XT,YJ" sends two messages
        // from the same DTO.
        if (oConvertUtils.isEmpty(noticeType)) {
            return;
        }
        String[] types = noticeType.split(",");
        for (String type : types) {
            MessageTypeEnum messageType = MessageTypeEnum.valueOfType(type);
            if (messageType != null) {
                switch (messageType) {
                    case XT:
                        md.setTemplateCode("desform_notice_write");
                        break;
                    case YJ:
                        md.setTemplateCode("desform_notice_write_email");
                        break;
                    default:
                        md.setTemplateCode("desform_notice_write_wechat");
                        break;
                }
                md.setType(messageType.getType());
                sysBaseApi.sendTemplateMessage(md);
            }
        }
    }

    /**
     * 自定义 URL 提交至第三方
     * @param transactional 是否启用事务。如启用则会抛出异常回滚事务
     * @return 是否提交失败
     */
    private boolean postCustomUrl(DesignFormData designFormData, DesignForm designForm, HttpMethod method, boolean transactional) {
        // Only the first entry of customRequestURL is used; with no entry or an empty url nothing
        // is posted and false is returned.
        boolean customUrlFail = false;
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray curl = designJson.getJSONObject("config").getJSONArray("customRequestURL");
        if (curl != null && curl.size() > 0) {
            String url = curl.getJSONObject(0).getString("url");
            if (oConvertUtils.isNotEmpty(url)) {
                url = url.trim();
                log.info("提交到用户自定义url:" + url);
                // 如果不是以 http(s):// 开头，则追加本地服务器地址
                String regexp = "^https?:/{2}";
                if (!Pattern.compile(regexp).matcher(url).find()) {
                    url = RestUtil.getBaseUrl() + url;
                }
                // The body is the whole record serialised to JSON with dataId added.
                JSONObject formData = JSON.parseObject(JSON.toJSONString(designFormData));
                formData.put("dataId", designFormData.getId());
                HttpHeaders headers = new HttpHeaders();
                String mediaType = "application/json";
                headers.setContentType(MediaType.APPLICATION_JSON);
                headers.set("Accept", mediaType);
                // The caller's X-Access-Token header is forwarded, so this needs an active request
                // and the target is called as the same user.
                HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
                String token = request.getHeader("X-Access-Token");
                headers.set("X-Access-Token", token);

                ResponseEntity response = RestUtil.request(url, method, headers, null, formData, JSONObject.class);
                // A 200 response still fails unless its JSON body has success=true, and any other
                // status fails too; a failure throws when transactional and otherwise makes the
                // method return true.
                if (HttpStatus.OK == response.getStatusCode()) {
                    JSONObject res = (JSONObject)response.getBody();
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


    // 编辑 --------------------------------------------------------

    /**
     * 更新
     * @param designFormData 更新参数-dataId必选
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<?> editOne(DesignFormData designFormData) {
        // 1. 验证更新数据表单
        DesignFormData designFormEntity = superServ.getById(designFormData.getId());
        // The stored row must exist before any other check, so the argument's id is required.
        if (designFormEntity == null) {
            return Result.error("未找到对应数据!");
        }
        // 2. 检查唯一性
        String desformCode = designFormData.getDesformCode();
        if (StringUtils.isEmpty(desformCode)) {
            return Result.error("必须传递 desformCode 参数");
        }
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            return Result.error("表单设计器（" + desformCode + "）不存在");
        }
        if (DesformConstants.HIDDEN_STATUS.equals(designForm.getDesformType())) { // 隐藏表单（子表单）
            desformCode = designForm.getParentCode();
            designForm.setDesformCode(desformCode);
        }
        designFormData.setDesformId(designForm.getId());
        designFormData.setDesformCode(designForm.getDesformCode());
        designFormData.setDesformName(designForm.getDesformName());
        JSONObject desformData = designFormData.getDesformData();
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray dataList = designJson.getJSONArray("list");

        // Uniqueness is checked against the incoming values before any write; a returned message
        // means a duplicate and the edit ends without changes.
        String uniqueMessage = super.checkUniqueFields(desformCode, dataList, desformData);
        if (oConvertUtils.isNotEmpty(uniqueMessage)) {
            return Result.error(uniqueMessage);
        }

        // 如果超时日期有值，将时间戳转成日期格式
        Object xOaTimeoutDateObj = designFormData.getDesformData().get("x_oa_timeout_date");
        if (oConvertUtils.isNotEmpty(xOaTimeoutDateObj)) {
            try {
                if (xOaTimeoutDateObj instanceof Long) {
                    designFormData.setxOaTimeoutDate(new Date((Long)xOaTimeoutDateObj));
                }
            } catch (Exception e) {
                log.warn("超时日期格式错误，无法转换成日期类型", e);
            }
        }

        // 处理关联记录联动等临时表单数据
        if (!super.saveLinkRecordTempData(designFormData)) {
            throw new JeecgBootException("保存关联记录的临时数据失败");
        }
        // 修改时：先调用查询，进行合并后再进行更新

        desformData = designFormData.getDesformData();

        // The stored record is read after temp-data saving; it is the base for partial edits, the
        // change log, link syncing, file cleanup and the process signal.
        DesignFormData oldFormData = getById(desformCode, designFormData.getId());
        if (oldFormData == null) {
            return Result.error("未找到对应数据!");
        }
        // 删除字典文本及颜色字段的值
        List<String> dataKeys = new ArrayList<>(desformData.keySet());
        for (String key: dataKeys) {
            if (key.endsWith("_dictText") || key.endsWith("_dictColor")) {
                desformData.remove(key);
            }
        }
        designFormData.setDesformDataJson(desformData.toJSONString());

        // __CFG_PART_EDIT asks for a partial edit: incoming keys overwrite a copy of the old JSON
        // and every other old key is kept. Example: old {a:1,b:2} with incoming {b:3} saves
        // {a:1,b:3}.
        boolean isPartEdit = desformData.getBooleanValue("__CFG_PART_EDIT");
        if (isPartEdit) {
            desformData.remove("__CFG_PART_EDIT");
            // Copying through a JSON round trip keeps oldFormData's JSON untouched for the change
            // log and link sync that follow.
            JSONObject oldData = JSON.parseObject(oldFormData.getDesformData().toJSONString());
            // 合并到老数据上进行保存
            for (String key : desformData.keySet()) {
                oldData.put(key, desformData.get(key));
            }
            desformData = oldData;
            designFormData.setDesformData(desformData);
            designFormData.setDesformDataJson(desformData.toJSONString());
        }
        HttpMethod method = HttpMethod.PUT;
        // 1.5 同步保存到Online表单里面
        try {
            // On edit, only records already tied to an Online form are synced, using the stored
            // code and data id; the design config is not consulted here.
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


        // 临时数据，直接返回
        if ("ONLINE-DATA-TEMP-ID".equals(designFormData.getId())) {
            return Result.OK("添加成功", designFormData.getId());
        }

        // 根据设计定义对特定字段的值进行处理
        Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(dataList);
        // 填充子表单的 ID
        super.fillSubTableIds(desformCode, specialWidgets.get(WidgetTypes.SUB_TABLE_DESIGN), designFormData);

        // Creator, creation time and organisation code always come from the stored row, so an edit
        // cannot change them.
        designFormData.setSysOrgCode(oldFormData.getSysOrgCode());
        designFormData.setCreateBy(oldFormData.getCreateBy());
        designFormData.setCreateTime(oldFormData.getCreateTime());
        // 机构编码为空时，根据创建人再获取一次
        if (oConvertUtils.isEmpty(designFormData.getSysOrgCode())) {
            SysUserCacheInfo userCacheInfo = commonApi.getCacheUser(designFormData.getCreateBy());
            if (userCacheInfo != null) {
                designFormData.setSysOrgCode(userCacheInfo.getSysOrgCode());
            }
        }
        desformData.put("desform_id", designFormData.getDesformId());
        desformData.put("desform_name", designFormData.getDesformName());
        desformData.put("sys_org_code", designFormData.getSysOrgCode());
        desformData.put("create_by", designFormData.getCreateBy());
        desformData.put("create_time", designFormData.getCreateTime());
        desformData.put("update_by", designFormData.getUpdateBy());
        desformData.put("update_time", designFormData.getUpdateTime());
        desformData.put("del_flag", designFormData.getDelFlag());
        desformData.put("desform_version", designFormData.getDesformVersion());
        desformData.put("x_oa_archive_status", designFormData.getxOaArchiveStatus());
        desformData.put("online_form_code", designFormData.getOnlineFormCode());
        desformData.put("online_form_id", designFormData.getOnlineFormDataId());
        designFormData.setDesformData(desformData);
        // Desform id and code are cleared on the entity just before the update; later steps that
        // need the code take it from designForm or desformCode instead.
        designFormData.setDesformId(null);
        designFormData.setDesformCode(null);

        superServ.updateById(designFormData);
        // The change log compares old and new records asynchronously; the index update follows the
        // row update.
        super.saveChangeLogAsync(designForm, oldFormData, designFormData);
        indexService.update(designForm, designFormData);

        // 1.6 同步保存自定义URL
        JSONObject config = designJson.getJSONObject("config");
        boolean transactional = config.getBooleanValue("transactional");
        boolean customUrlFail = postCustomUrl(designFormData, designForm, method, transactional);
        // 2.1 同步双向关联
        // 2.2 更新树形表单
        // 2.3 删除上一次的文件组件附件
        // 2.4 发送流程信号
        this.syncTwoWayRelations(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), designFormData, oldFormData, this.updateAction);
        super.syncTreeParent(this.updateAction, desformCode, specialWidgets, designFormData, oldFormData);
        super.removeReplacedFilesAsync(designForm, oldFormData, designFormData);
        super.sendProcessSignal("update", oldFormData, desformCode, designFormData.isTriggerProcess());
        JSONObject result = new JSONObject();
        result.put("dataId", designFormData.getId());
        result.put("customURLFail", customUrlFail);
        return Result.OK("修改成功！", result);
    }

    // 删除 -----------------------------------------------------

    /**
     * 删除单个数据
     */
    @Override
    public Result<?> deleteOne(DesignFormData designFormData) {
        // The stored row is reloaded after the form check, so cleanup uses its Online link and
        // field values instead of whatever the caller sent.
        String desformCode = designFormData.getDesformCode();
        if (oConvertUtils.isEmpty(desformCode)) {
            return Result.error("必须传递 desformCode 参数");
        }
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            return Result.error("表单设计器（" + desformCode + "）不存在");
        }
        // 1. 获取当前数据
        designFormData = superServ.getById(designFormData.getId());
        if (designFormData == null) {
            return Result.error("未找到对应实体");
        }
        superServ.removeById(designFormData.getId());

        // 2. 解析表单设计中的特殊组件
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);
        // 2.1 同步删除Online表单数据
        this.deleteOnlineData(designFormData);
        // 2.2 同步删除索引
        indexService.delete(designFormData.getDesformCode(),designFormData.getId());
        // 2.3 删除附件
        super.removeReplacedFilesAsync(designForm, designFormData, null);
        // 2.4 OA签署控件，更新签署数量
        this.oaSignService.removeOaSignPatches(specialWidgets.get(WidgetTypes.OA_SIGN_PATCH_SELECT), designFormData);
        return Result.ok("删除成功");
    }

    @Transactional(rollbackFor = Exception.class)
    public void removeByIdList(List<String> idList) {
        // Rows are loaded first so deleteDataList has each one's form code and field values for
        // its cleanup.
        List<DesignFormData> dataList = baseMapper.selectList(new LambdaQueryWrapper<DesignFormData>()
                .in(DesignFormData::getId, idList));
        this.deleteDataList(dataList);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteDataList(List<DesignFormData> dataList) {
        // Form definitions are cached per code for the duration of the call, so a batch of one
        // form's rows looks it up once; rows with no code or an unknown form are skipped with a
        // warning rather than failing the batch.
        Map<String, DesignForm> formMap = new HashMap<>();
        for (DesignFormData designFormData : dataList) {
            String desformCode = designFormData.getDesformCode();
            if (oConvertUtils.isEmpty(desformCode)) {
                log.warn("数据ID为 " + designFormData.getId() + " 的 desformCode 为空，跳过删除");
                continue;
            }
            DesignForm designForm = formMap.get(desformCode);
            if (designForm == null) {
                designForm = desformService.getByCode(desformCode);
                if (designForm == null) {
                    log.warn("表单设计器 " + desformCode + " 不存在，跳过删除");
                    continue;
                }
                formMap.put(desformCode, designForm);
            }
            // 1. 删除当前数据
            baseMapper.deleteById(designFormData.getId());

            // 2. 解析表单设计中的特殊组件
            JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
            JSONArray designList = designJson.getJSONArray("list");
            Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);
            // 2.1 同步删除Online表单数据
            this.deleteOnlineData(designFormData);
            // 2.2 同步删除索引
            indexService.delete(designFormData.getDesformCode(),designFormData.getId());
            // 2.3 删除附件
            super.removeReplacedFilesAsync(designForm, designFormData, null);
            // 2.4 OA签署控件，更新签署数量
            this.oaSignService.removeOaSignPatches(specialWidgets.get(WidgetTypes.OA_SIGN_PATCH_SELECT), designFormData);
        }
    }

    /**
     * Needs both an Online form code and a data id; errors are printed and swallowed so an
     * Online-side failure does not stop the local delete.
     */
    private void deleteOnlineData(DesignFormData designFormData) {
        String onlineFormCode = designFormData.getOnlineFormCode();
        String onlineDataId = designFormData.getOnlineFormDataId();
        if (StringUtils.isNotBlank(onlineFormCode) && StringUtils.isNotBlank(onlineDataId)) {
            try {
                onlineBaseExtApi.cgformDeleteDataByCode(onlineFormCode, onlineDataId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 报表 ---------------------------------------------------

    /**
     * 查询积木报表
     */
    @Override
    public JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String id) throws Exception {
        return super.queryJmReportDataById(idOrCode, id);
    }

    /**
     * 查询积木报表数据列表
     */
    @Override
    public Page<JSONObject> queryJmReportDataList(String desformCode, int pageNo, int pageSize) {
        return super.queryJmReportDataList(desformCode, pageNo, pageSize);
    }

    // 子表操作 ------------------------------------------------

    /**
     * 获取子表单数据（用于积木报表的一对多展示）
     */
    @Override
    public List<JSONObject> queryJmReportSubDataById(IdOrCodeParam idOrCode, String id, String subCode, String widgetModel) {
        // subCode is tried as a form code, then as a form id; when neither finds a form it is
        // taken as the model name of a sub-table widget inside the main form.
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
        // 1. 获取子表单设计表
        DesignForm subForm = desformService.getByCode(subCode);
        // 1.1 按 ID 再查一次
        if (subForm == null) {
            subForm = desformService.getByIdCache(subCode);
        }
        // 1.2 不存在则按子表单组件处理
        if (subForm == null) {
            return this.loadSubWidgetData(designForm, designFormData, subCode);
        }
        // 2. 查询子表单数据
        return loadSubFormData(designForm, designFormData, subForm, subCode, widgetModel);
    }

    /**
     * 获取子表单组件中的字段数据（用于积木报表的一对多展示）
     * @param subCode 子表单组件字段名称
     */
    private List<JSONObject> loadSubWidgetData(DesignForm designForm, DesignFormData designFormData, String subCode) {
        // The matched widget is copied into a holder object because the lambda cannot assign a
        // local; if several widgets share the model, the last one visited wins.
        JSONObject subWidget = new JSONObject();
        DesformWidgetUtil.applyToDesignJson(designForm, (type, item, parent) -> {
            if (subCode.equals(item.getString("model"))) {
                subWidget.putAll(item);
            }
        });
        if (subWidget.isEmpty()) {
            throw new JeecgBootException("子表[" + subCode + "]不存在");
        }
        String model = subWidget.getString("model");
        // 文件上传字段只翻译文件名，不渲染URL
        TranslateConfig translConfig = new TranslateConfig();
        translConfig.setFileUploadOnlyName(true);
        translConfig.addOnlyFields(model);
        translService.translateFormDataWithConfig(designForm, designFormData, translConfig);

        JSONArray subDataList = designFormData.getDesformData().getJSONArray(model);
        if (subDataList == null || subDataList.isEmpty()) {
            return Collections.emptyList();
        }

        List<JSONObject> dataList = subDataList.toJavaList(JSONObject.class);
        DesformWidgetList widgetList = DesformWidgetUtil.loadWidgetList(designForm);
        if (widgetList == null) {
            return dataList;
        }
        // Sub rows are converted with the widget list kept under this model, then filtered and
        // dictionary-translated row by row.
        List<DesformWidget> subWidgetList = widgetList.sub.get(model);
        List dataListMap = new ArrayList(dataList);
        DesformDataConverter.convertRecords(1, dataListMap, subWidgetList);
        dataList = (List)dataListMap.stream().map(m -> new JSONObject((Map<String, Object>) m)).collect(Collectors.toList());
        // 过滤字段并翻译字典
        dataList.forEach(data -> super.filterAndTranslateData(data, subWidgetList, true));
        return dataList;
    }

    private List<JSONObject> loadSubFormData(DesignForm designForm, DesignFormData designFormData, DesignForm subForm, String subCode, String widgetModel) {
        // found is a holder the lambda can write to; it marks that some widget references the sub
        // form. When widgetModel is given only that widget counts, which tells apart several
        // widgets pointing at the same sub form.
        JSONObject found = new JSONObject();
        List<String> subIds = new ArrayList<>();
        String subDesformCode = subForm.getDesformCode();

        boolean filterByWidget = oConvertUtils.isNotEmpty(widgetModel);
        // 2.1 检索设计表单中是否有对应的子表单
        DesformWidgetUtil.applyToDesignJson(designForm, (type, item, parent) -> {
            JSONObject options = item.getJSONObject("options");
            boolean widgetMatched = !filterByWidget || widgetModel.equals(item.getString("model"));
            if (options != null && widgetMatched && subDesformCode.equals(options.getString("sourceCode"))) {
                found.put("found", true);
                // 获取对应的 id
                JSONArray value = designFormData.getDesformData().getJSONArray(item.getString("model"));
                if (value != null && !value.isEmpty()) {
                    subIds.addAll(value.toJavaList(String.class));
                }
            }
        });
        if (found.isEmpty()) {
            if (filterByWidget) {
                throw new JeecgBootException("组件[" + widgetModel + "]不存在或未关联子表[" + subCode + "]");
            }
            throw new JeecgBootException("子表[" + subCode + "]不存在");
        }
        // 2.2 没有 ID 直接返回空数组 []
        if (subIds.isEmpty()) {
            return Collections.emptyList();
        }
        // 2.3 查询获取对应的子表单数据
        DesformSuperQuery superQuery = new DesformSuperQuery();
        // The ids are handed on as one comma-joined id parameter, e.g. [s1,s2] becomes "s1,s2",
        // and list runs the normal query for the sub form with it.
        Map<String, String[]> parameterMap = new HashMap<>();
        parameterMap.put("id", new String[] {String.join(",", subIds)});
        superQuery.setParameterMap(parameterMap);
        List<DesignFormData> subDataList = this.list(subDesformCode, superQuery);
        if (CollectionUtils.isEmpty(subDataList)) {
            return Collections.emptyList();
        }
        return this.toJsonList(subForm, subDataList);
    }

    private List<JSONObject> toJsonList(DesignForm subForm, List<DesignFormData> subDataList) {
        // 翻译数据，文件上传字段只翻译文件名，不渲染URL
        TranslateConfig translConfig = new TranslateConfig();
        translConfig.setFileUploadOnlyName(true);
        translService.translateFormDataListWithConfig(subForm, subDataList, translConfig);
        super.queryLinkFieldData(subForm, subDataList, true);
        // 过滤字段
        DesformWidgetList widgetList = DesformWidgetUtil.loadWidgetList(subForm);
        if (widgetList == null) {
            return subDataList.stream().map(DesignFormData::getDesformData).collect(Collectors.toList());
        }
        List dataListMap = subDataList.stream().map(DesignFormData::getDesformData).collect(Collectors.toList());
        DesformDataConverter.convertRecords(1, dataListMap, widgetList.main);
        // 过滤字段并翻译字典
        List<JSONObject> dataList = (List)dataListMap.stream().map(m -> new JSONObject((Map<String, Object>) m)).collect(Collectors.toList());
        dataList.forEach(data -> super.filterAndTranslateData(data, widgetList.main, true));
        return dataList;
    }

    /**
     * Linear scan of the widgets for one whose model equals key.
     */
    private boolean containsModel(List<DesformWidget> widgetList, String key) {
        for (DesformWidget widget : widgetList) {
            if (widget.getModel().equals(key)) {
                return true;
            }
        }
        return false;
    }

    // 基本信息定义 ---------------------------------------------

    @Override
    public List<DesignFormData> queryByCode(String desformCode) {
        // Returns every row with the code, logically deleted ones included, in no set order.
        LambdaQueryWrapper<DesignFormData> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormData::getDesformCode, desformCode);
        return superServ.list(queryWrapper);
    }

    @Override
    public List<JSONObject> listFieldById(String desformCode, String id, String fieldKeys, DesformSuperQuery superQuery) {
        // Ids arrive comma separated; every requested id appears in the result whether or not a
        // row was found for it.
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单不存在", CommonConstant.SC_INTERNAL_NOT_FOUND_404);
        }
        if (superQuery == null) {
            // 查询所有
            superQuery = new DesformSuperQuery();
        }
        Set<String> idSet = new HashSet<>(Arrays.asList(id.split(",")));
        String[] fields = null;
        if (oConvertUtils.isNotEmpty(fieldKeys)) {
            fields = fieldKeys.split(",");
        }

        // The caller's parameter map is copied before id is added, so the original map is not
        // changed, although the superQuery object does receive the new map.
        Map<String, String[]> parameterMap = superQuery.getParameterMap();
        if (CollectionUtils.isEmpty(parameterMap)) {
            parameterMap = new HashMap<>();
        } else {
            parameterMap = new HashMap<>(parameterMap);
        }
        superQuery.setParameterMap(parameterMap);
        parameterMap.put("id", new String[]{id});

        List<DesignFormData> list = this.list(desformCode, superQuery);
        List<DesignFormData> newList = new ArrayList<>();
        List<JSONObject> result = new ArrayList<>();
        for (DesignFormData data : list) {
            DesignFormData newData = new DesignFormData();
            newData.setId(data.getId());
            JSONObject desformData;
            // With fieldKeys only those keys are copied, absent ones as null; without them the
            // full stored JSON is used and the id is added to it.
            if (fields != null) {
                desformData = new JSONObject();
                for (String field : fields) {
                    desformData.put(field, data.getDesformData().get(field));
                }
            } else {
                desformData = data.getDesformData();
            }
            newData.setDesformData(desformData);
            newList.add(newData);
            // 补充 查询结果都返回 id
            desformData.put("id", data.getId());
            result.add(desformData);
            idSet.remove(data.getId());
        }
        // Ids with no matching row get a record holding only the id, after the found ones.
        // Example: id "a,b" with only a stored gives [{...a's fields}, {id:b}].
        for (String tempId : idSet) {
            JSONObject record = new JSONObject();
            record.put("id", tempId);
            result.add(record);
        }
        // newList wraps the same JSON objects that result holds, and it is passed to translation
        // after the result has been built.
        translService.translateFormDataList(designForm, newList);
        return result;
    }

    /**
     * 查询获取设计表单的数据分页
     */
    @Override
    public Page<DesignFormData> queryPage2(Page<DesignFormData> page, String desformCode) {
        return this.page(page, desformCode, null);
    }

    @Override
    public Page<DesignFormData> page(Page<DesignFormData> page, String desformCode, DesformSuperQuery superQuery) {
        // On failure the error is logged and the given page comes back with an empty record list
        // instead of an exception.
        try {
            Result res = this.queryPage(desformCode, page, superQuery, null);
            if (res.isSuccess()) {
                return (Page) res.getResult();
            }
            log.error("page 查询失败：{}", res.getMessage());
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }
        page.setRecords(new ArrayList<>());
        return page;
    }

    @Override
    public List<Map<String, Object>> getExportDataPage(String username,
                                                       DesignForm designForm,
                                                       DesformSuperQuery superQuery,
                                                       int pageNo,
                                                       int pageSize,
                                                       ListViewModel listViewModel) {
        String desformCode = designForm.getDesformCode();
        try {
            // Runs an ordinary page query for the given user, fills link-field values, then
            // returns each record's JSON; an unsuccessful Result becomes a business tip exception.
            Result pageData = this.queryPage(desformCode, new Page<>(pageNo, pageSize), superQuery, username);
            if (!pageData.isSuccess()) {
                throw new JeecgBootBizTipException(pageData.getMessage());
            }
            Page page = (Page) pageData.getResult();
            List<DesignFormData> dataList = page.getRecords();
            this.queryLinkFieldData(designForm, dataList);
            return dataList.stream().map(DesignFormData::getDesformData).collect(Collectors.toList());
        } catch (UnsupportedEncodingException e) {
            throw new JeecgBootException("导出失败：" + e.getMessage());
        }
    }

    /**
     * 保存一条表单数据
     * @param desformCode 设计表单代码
     * @param entity 数据实体
     */
    @Override
    public boolean save(String desformCode, DesignFormData entity) {
        // Stores the row only; unlike addOne, no index rows, links or signals are written here.
        return superServ.save(entity);
    }

    /**
     * 保存多个实体
     * @param desformCode 设计表单代码
     * @param entityList 实体列表
     */
    @Override
    public boolean saveBatch(String desformCode, Collection<DesignFormData> entityList) {
        // Index rows and process signals follow only when the batch insert reports success;
        // signals go one per record with its own trigger flag.
        boolean flag = superServ.saveBatch(entityList);
        if (!flag) {
            return false;
        }
        this.indexService.saveBatch(desformCode, entityList);
        for (DesignFormData data: entityList) {
            // 发送流程信号
            super.sendProcessSignal("add", data, desformCode, data.isTriggerProcess());
        }
        return true;
    }

    /**
     * 删除一条表单数据
     * @param desformCode 设计表单代码
     * @param id 数据ID
     */
    @Override
    public boolean removeById(String desformCode, Serializable id) {
        // Physical removal by id through the entity service; the code is not used for the lookup.
        return superServ.removeById(id);
    }

    /**
     * 逻辑删除一条表单数据
     * @param desformCode 设计表单代码
     * @param id 数据ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeLogicallyById(String desformCode, Serializable id) {
        // The id must be a String; it is wrapped in a one-element list for the batch path.
        List<String> idList = new ArrayList<>();
        idList.add((String) id);
        return this.removeBatchLogicallyByIds(desformCode, idList);
    }

    /**
     * 批量逻辑删除
     * @param desformCode 设计表单代码
     * @param idList ID集合
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeBatchLogicallyByIds(String desformCode, List<String> idList) {
        // Process signals are sent by default on this path.
        return this.removeBatchLogicallyByIds(desformCode, idList, true);
    }

    /**
     * 批量逻辑删除
     * @param desformCode 设计表单代码
     * @param idList ID集合
     * @param isTriggerProcess 是否发送流程信号
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeBatchLogicallyByIds(String desformCode, List<String> idList, Boolean isTriggerProcess) {
        // The code must be known; when none of the ids exist the call returns true without writing
        // anything.
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("必须传递 desformCode");
        }
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }
        List<DesignFormData> dataList = this.getByIds(desformCode, idList);
        if (dataList == null || dataList.isEmpty()) {
            return true;
        }
        // One UPDATE over all given ids sets del_flag to 1 and stamps the deleter, when a user is
        // logged in, and the time.
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.in("id", idList);
        DesignFormData updateEntity = new DesignFormData();
        updateEntity.setDelFlag(CommonConstant.DEL_FLAG_1);
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (sysUser != null) {
            updateEntity.setDeleteBy(sysUser.getUsername());
        }
        updateEntity.setDeleteTime(new Date());
        boolean result = superServ.update(updateEntity, queryWrapper);
        if (!result) {
            return false;
        }
        // 同步双向关联
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);
        // Each removed row then drops itself from linked records, flags its sub-table rows as
        // deleted, updates tree parents and, if asked, ends its process.
        for (DesignFormData oldDesignFormData : dataList) {
            this.syncTwoWayRelations(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), oldDesignFormData, null, this.logicDeleteAction);
            // 同步逻辑删除树形表的数据
            super.syncTreeParent(this.logicDeleteAction, desformCode, specialWidgets, oldDesignFormData, null);
            // 结束流程
            if (isTriggerProcess) {
                super.sendProcessSignal("delete", oldDesignFormData, desformCode, true);
            }
        }
        return true;
    }

    /**
     * 同步关联表单的双向关联
     * @param widgets 关联记录组件
     * @param designFormData 当前数据
     * @param oldFormData 修改前的数据
     * @param actionType 操作类型
     */
    private synchronized void syncTwoWayRelations(String desformCode, List<JSONObject> widgets, DesignFormData designFormData, DesignFormData oldFormData, String actionType) {
        // Synchronized on this bean, so concurrent calls update linked records one at a time; the
        // nested calls through removeBatchLogicallyByIds re-enter the same lock, which Java
        // allows.
        if (widgets == null || widgets.isEmpty()) {
            return;
        }
        // DELETE and LOGIC_DELETE are both treated as removal from here on; only sub-table
        // handling tells them apart.
        boolean isDelete = this.deleteAction.equals(actionType);
        boolean isLogicDelete = this.logicDeleteAction.equals(actionType);
        isDelete = isDelete || isLogicDelete;
        JSONObject newData = designFormData.getDesformData();
        JSONObject oldData = null;
        if (oldFormData != null) {
            oldData = oldFormData.getDesformData();
        }
        // With no previous record the new data doubles as the old, so the list of unlinked ids
        // comes out empty.
        if (oldData == null) {
            oldData = newData;
        }
        String model;
        for (JSONObject widget: widgets) {
            JSONObject options = widget.getJSONObject("options");
            String twoWayModel = options.getString("twoWayModel");
            if (oConvertUtils.isEmpty(twoWayModel)) {
                continue;
            }
            model = widget.getString("model");
            log.info("---自动更新双向关联数据---字段: desformCode={}，twoWayModel={}， model={}"
                    , desformCode, twoWayModel, model);
            log.debug("---自动更新双向关联数据---字段: options={}"
                    , options);
            // needToDeleteDataIds holds ids linked before but not now. Example: old [a,b,c] and
            // new [b,d] give [a,c].
            List<String> oldDataIds = this.getDataIds(oldData, model);
            List<String> newDataIds = this.getDataIds(newData, model);
            List<String> needToDeleteDataIds = new ArrayList<>(oldDataIds);
            needToDeleteDataIds.removeAll(newDataIds);
            /** 删除子表需要删除对应子表数据 */
            String sourceCode = options.getString("sourceCode");
            // 删除子表，逻辑删除后也同样需要改变状态
            boolean isSubTable = widget.getBooleanValue("isSubTable");
            // For sub-table links a removal cascades to every sub row in the field, flagged or
            // physically deleted to match the action, and the back-references are skipped; on
            // edit, sub rows that were unlinked are flagged as deleted.
            if (isSubTable && isDelete) {
                if (isLogicDelete) {
                    this.removeBatchLogicallyByIds(sourceCode, newDataIds);
                } else {
                    this.removeBatchByIds(sourceCode, newDataIds);
                }
                continue;
            } else if (isSubTable && !needToDeleteDataIds.isEmpty()) {
                this.removeBatchLogicallyByIds(sourceCode, needToDeleteDataIds);
            }

            List<DesignFormData> updateDataList = new ArrayList<>();
            List<String> newAndOldDataIds = new ArrayList<>();
            newAndOldDataIds.addAll(oldDataIds);
            newAndOldDataIds.addAll(newDataIds);
            // Both old and new targets are loaded, since unlinked ones must drop this record's id
            // and newly linked ones must gain it.
            List<DesignFormData> sourceDataList = this.getByIds(sourceCode, newAndOldDataIds);
            if (sourceDataList == null) {
                continue;
            }
            for (DesignFormData sourceData : sourceDataList) {
                // The target's back-reference field is read as a list of ids; any non-list value
                // is replaced by an empty list.
                Object idsObj = sourceData.getDesformData().get(twoWayModel);
                JSONArray ids;
                if (idsObj instanceof List) {
                    ids = sourceData.getDesformData().getJSONArray(twoWayModel);
                } else {
                    ids = new JSONArray();
                }
                // 缓存修改前的关联ID到Redis
                if (!isDelete) {
                    String relationPrimaryTableForeignKey = "sys:cache:desform:" + "relFieldOldVal::" + sourceCode + ":" + twoWayModel;
                    redisUtil.set(relationPrimaryTableForeignKey, oldDataIds, 1800L);
                    log.info("---自动更新双向关联数据----Cache Relation PrimaryTable，key={}，oldDataIds={}", relationPrimaryTableForeignKey, ids);
                }
                // If the target already lists this id, it is removed on delete or when the target
                // was unlinked, and otherwise the target is left alone; if it does not, the id is
                // added unless deleting. Example: changing links from [a] to [b] removes this id
                // from a and adds it to b.
                if (ids.contains(designFormData.getId())) {
                    if (isDelete) {
                        ids.remove(designFormData.getId());
                    } else if (needToDeleteDataIds.contains(sourceData.getId())) {
                        // 更新模式下，被取消关联的字段能删除
                        ids.remove(designFormData.getId());
                    } else {
                        continue;
                    }
                } else {
                    if (isDelete) {
                        continue;
                    }
                    ids.add(designFormData.getId());
                }
                sourceData.getDesformData().put(twoWayModel, ids);

                // 重新计算修改后数据的公式
                super.computeFormulas(sourceData);
                updateDataList.add(sourceData);
            }
            if (!updateDataList.isEmpty()) {
                // Targets are saved through updateById, which merges into the stored JSON and
                // refreshes their index rows.
                this.updateBatchById(updateDataList);
            }
        }
    }

    /**
     * 根据 model 获取对应的值的字符串数组（一般用于获取 data 中关于 twoWayModel 与 twoWayTarget 的值）
     * @param data 数据对象
     * @param model 字段名称，1. 一般为自身当前查询字段。 2. twoWayModel
     * @return 对应 ids 字符数组
     */
    private List<String> getDataIds(JSONObject data, String model) {
        // Accepts a JSON array, any other List or a single scalar, which becomes a one-element
        // list; a comma-joined string is not split, so "a,b" gives ["a,b"]. Empty values give an
        // empty list.
        Object dataIdArrayObj = data.get(model);
        if (oConvertUtils.isEmpty(dataIdArrayObj)) {
            return new ArrayList<>();
        }
        List<String> dataIds;
        if (dataIdArrayObj instanceof JSONArray) {
            JSONArray dataIdArray = data.getJSONArray(model);
            if (dataIdArray == null) {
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

    /**
     * 恢复逻辑删除的数据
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
        // Blank ids are dropped first; an empty remainder is an error, as is finding no rows for
        // the ids.
        idList = idList.stream().filter(id -> !oConvertUtils.isEmpty(id)).collect(Collectors.toList());
        if (idList.isEmpty()) {
            throw new JeecgBootException("必须传递 idList");
        }

        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }
        List<DesignFormData> dataList = this.getByIds(desformCode, idList);
        if (dataList == null || dataList.isEmpty()) {
            throw new JeecgBootException("未找到对应实体");
        }
        // 还原字段数据，一般为子表关联还原
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);
        // Only link-record widgets marked as sub-tables take part in restoring.
        List<JSONObject> linkRecordList = specialWidgets.computeIfAbsent(WidgetTypes.LINK_RECORD, v -> new ArrayList<>());
        linkRecordList = linkRecordList.stream().filter(widget -> widget.getBooleanValue("isSubTable")).collect(Collectors.toList());
        for (DesignFormData data : dataList) {
            // 更新状态
            String mainId = data.getId();
            QueryWrapper queryWrapper = new QueryWrapper();
            queryWrapper.eq("id", mainId);
            DesignFormData updateEntity = new DesignFormData();
            // The restored del_flag takes the value of DesformConstants.DEFAULT_MODE.
            updateEntity.setDelFlag(DesformConstants.DEFAULT_MODE);
            // 更新双向关联数据
            JSONObject oldJson = data.getDesformData();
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
                    DesformSuperQuery superQuery = new DesformSuperQuery();
                    // Sub rows are found by their back-reference field containing this record's
                    // id, restored in one update, and the main record's link field is rewritten to
                    // exactly those sub ids.
                    superQuery.add(new SuperQueryItem("string", twoWayModel, mainId, QueryRuleEnum.IN));
                    List<DesignFormData> subDataList = this.list(subTableCode, superQuery);
                    if (subDataList == null || subDataList.isEmpty()) {
                        continue;
                    }
                    List<String> subIdList = subDataList.stream().map(DesignFormData::getId).collect(Collectors.toList());
                    DesignFormData subUpdateEntity = new DesignFormData();
                    subUpdateEntity.setDelFlag(DesformConstants.DEFAULT_MODE);
                    QueryWrapper subUpdateQuery = new QueryWrapper();
                    subUpdateQuery.in("id", subIdList);
                    this.superServ.update(subUpdateEntity, subUpdateQuery);
                    // 同步 oldJson 内容
                    String model = linkRecord.getString("model");
                    oldJson.put(model, subIdList);
                }
            }
            // Tree parents are synced before the main row's flag and JSON are written in a single
            // update.
            super.syncTreeParent("LOGIC_RESTORE", desformCode, specialWidgets, data, null);
            updateEntity.setDesformData(oldJson);
            this.superServ.update(updateEntity, queryWrapper);
        }
        return true;
    }

    /**
     * 清空回收站
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean clearRecycle(String desformCode) {
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("必须传递 desformCode 参数");
        }
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }

        // The recycle bin is the rows of this code whose del_flag equals ALT_MODE; they are
        // physically deleted with full cleanup through deleteDataList.
        LambdaQueryWrapper<DesignFormData> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormData::getDesformCode, desformCode);
        queryWrapper.eq(DesignFormData::getDelFlag, DesformConstants.ALT_MODE);
        List<DesignFormData> dataList = this.superServ.list(queryWrapper);
        if (CollectionUtils.isEmpty(dataList)) {
            return true;
        }
        this.deleteDataList(dataList);
        return true;
    }

    /**
     * 批量删除实体
     * @param desformCode 设计表单代码
     * @param idList 数据ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean removeBatchByIds(String desformCode, List<String> idList) {
        // The code argument plays no part: rows are found by id alone and each is cleaned up under
        // its own stored code.
        this.removeByIdList(idList);
        return true;
    }

    /**
     * 获取一条表单数据
     * @param desformCode 设计表单代码
     * @param onlineDataId Online表单数据ID
     */
    @Override
    public DesignFormData getByOnlineDataId(String desformCode, String onlineDataId) {
        // Matches on the Online data id only, across all forms; MyBatis-Plus getOne treats more
        // than one match as an error by default.
        LambdaQueryWrapper<DesignFormData> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormData::getOnlineFormDataId, onlineDataId);
        return superServ.getOne(queryWrapper);
    }


    /**
     * 更新一条表单数据
     * @param entity 数据实体
     */
    @Override
    public boolean updateById(DesignFormData entity) {
        // 更新时，需要将表单内容和当前数据的内容合并，并且json里面可能没有model字段，那么需要新增
        DesignFormData oldData = superServ.getById(entity.getId());
        if (oldData == null) {
            return false;
        }
        JSONObject oldJson = oldData.getDesformData();
        JSONObject newJson = entity.getDesformData();
        boolean updateDataJson = newJson != null;
        if (updateDataJson) {
            newJson.forEach((key, value) -> {
                if (value != null) {
                    oldJson.put(key, value);
                }
            });
            entity.setDesformData(oldJson);
        }
        boolean flag = superServ.updateById(entity);
        if (flag) {
            // When no JSON was sent the entity still receives the stored JSON before indexing, so
            // the index sees complete data; the index takes the code from the entity.
            if (!updateDataJson) {
                entity.setDesformData(oldJson);
            }
            indexService.update(entity.getDesformCode(), entity);
        }
        return flag;
    }

    /**
     * 批量更新多个实体
     * @param entityList 实体列表
     */
    @Override
    public boolean updateBatchById(List<DesignFormData> entityList) {
        // Updates one record at a time and returns true whatever each single update reports.
        for (DesignFormData data : entityList) {
            this.updateById(data);
        }
        return true;
    }

    /**
     * 根据表单编码删除表单数据
     */
    @Override
    public boolean removeByCode(String desformCode) {
        // Deletes all rows of the code in one statement; index, Online rows and attachments are
        // not touched here.
        LambdaQueryWrapper<DesignFormData> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormData::getDesformCode, desformCode);
        return superServ.remove(queryWrapper);
    }

    /**
     * 获取一条表单数据
     * @param desformCode 设计表单代码
     * @param id ID
     */
    @Override
    public DesignFormData getById(String desformCode, String id) {
        // Looks up by id alone; the code is not checked against the row.
        return superServ.getById(id);
    }

    /**
     * 根据ID获取指定字段的数据
     * @param dataId 数据ID
     * @param fieldNames 字段名称集合
     */
    @Override
    public JSONObject getFieldDataById(String desformCode, String dataId, Collection<String> fieldNames) {
        AssertUtils.assertNotEmpty("dataId 不能为空",dataId);
        log.debug("sql模式不支持获取指定字段的数据，已重定向为获取全部数据，并手动过滤字段");
        // SQL mode loads the whole record and then keeps only the requested keys present in it; a
        // null or empty field list returns the full JSON.
        DesignFormData formData = this.getById(desformCode, dataId);
        if (formData == null || formData.getDesformData() == null) {
            return null;
        }
        JSONObject dataJson = formData.getDesformData();
        if (CollectionUtils.isEmpty(fieldNames)) {
            return dataJson;
        }
        // 进行字段过滤，仅保留指定的字段
        JSONObject filterData = new JSONObject();
        for (String field : fieldNames) {
            if (dataJson.containsKey(field)) {
                filterData.put(field, dataJson.get(field));
            }
        }
        return filterData;
    }

    /**
     * 获取带翻译后数据的表单数据
     * @param desformCode 表单编码
     * @param id 数据ID
     * @return SQL模式下固定返回 null
     */
    @Override
    public DesignFormData getDataWithDictText(String desformCode, String id) {
        return null;
    }

    /**
     * 根据ID获取数据列表
     * @param desformCode 设计表单代码
     * @param idList ID集合
     */
    @Override
    public List<DesignFormData> getByIds(String desformCode, Collection<String> idList) {
        if (CollectionUtils.isEmpty(idList)) {
            return Collections.emptyList();
        }
        return superServ.listByIds(idList);
    }

    /**
     * 删除指定id数据的指定字段
     */
    @Override
    public boolean removeFieldById(String desformCode, String dataId, String... fieldNames) {
        return false;
    }

    // 动态数据及其他操作 ---------------------------------------------

    /**
     * 修改字段
     */
    @Override
    public Result<?> batchUpdate(BatchUpdateModel batchUpdateModel) {

        // Needs a logged-in user: the principal's id and username drive the permission checks that
        // follow.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userId = sysUser.getId();
        String appId = batchUpdateModel.getAppId();
        String designFormCode = batchUpdateModel.getDesignFormCode();
        String authType = batchUpdateModel.getAuthType();
        if (oConvertUtils.isEmpty(authType)) {
            return Result.error("参数缺失!");
        }

        LowAppFormAuthRecordModel authRecord = null;
        // App permissions apply only with an app id and an available low-app API; a missing bean
        // or a Feign error class skips the check, while other runtime errors propagate.
        if (oConvertUtils.isNotEmpty(appId) && lowAppBaseApi != null) {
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
        // No permission record or update-all permission processes every id; lacking update-own
        // rejects the call; otherwise each row is checked for ownership and only owned rows are
        // processed.
        if (authRecord == null || authRecord.isUpdateAll()) {
            // 获取全部,或未控制权限
            List<DesignFormData> oldDataList = batchUpdateModel.isUpdate() ? this.getByIds(designFormCode, idList) : null;
            this.updateFieldForIds(designFormCode, idList, batchUpdateModel.getField(), batchUpdateModel.getVal());
            if (oldDataList != null) {
                this.batchSetFieldValue(designFormCode, oldDataList, batchUpdateModel.getField(), batchUpdateModel.getVal());
            }
        } else if (!authRecord.isUpdateOwn()) {
            // 没有权限
            return Result.error("没有权限!");
        } else {
            boolean hasNoAuthData = false;
            String username = sysUser.getUsername();
            List<String> roleCodeList = null;
            List<String> departIdList = null;
            List<DesignFormData> dataList = this.getByIds(designFormCode, idList);
            DesignForm designForm = desformService.getByCode(designFormCode);
            roleCodeList = sysBaseApi.getRolesByUsername(username);
            departIdList = sysBaseApi.getDepartIdsByUsername(username);
            // 解析owners控件
            List<DesformWidget> widgets = DesformMongoUtils.getOwnWidgets(designForm, "owners");
            List<String> updateIdList = new ArrayList<>();
            List<DesignFormData> updateDataList = new ArrayList<>();
            for (DesignFormData designFormData : dataList) {
                boolean ownAuth = this.checkOwnerAuth(designFormData, widgets, username, roleCodeList, departIdList);
                if (!ownAuth) {
                    hasNoAuthData = true;
                    continue;
                }
                updateIdList.add(designFormData.getId());
                updateDataList.add(designFormData);
            }
            if (updateIdList.size() > 0) {
                this.updateFieldForIds(designFormCode, updateIdList, batchUpdateModel.getField(), batchUpdateModel.getVal());
                if (batchUpdateModel.isUpdate()) {
                    this.batchSetFieldValue(designFormCode, updateDataList, batchUpdateModel.getField(), batchUpdateModel.getVal());
                }
            }
            // Mixed batches still succeed; the message tells the user that rows without permission
            // were skipped, worded for update or delete.
            if (hasNoAuthData) {
                if (batchUpdateModel.isUpdate()) {
                    return Result.ok("修改成功，无编辑权限的记录无法修改!");
                } else {
                    return Result.ok("删除成功，无删除权限的记录无法删除!");
                }
            }
        }
        return Result.ok("操作成功!");
    }

    /**
     * 校验负责人权限
     */
    private boolean checkOwnerAuth(DesignFormData designFormData, List<DesformWidget> widgets, String username, List<String> roleCodeList, List<String> departIdList) {
        // 创建人有权限
        boolean flag = false;
        // The creator always passes; otherwise any owner widget can grant access: user pickers
        // match the username, department pickers any of the user's departments, role widgets any
        // of the user's roles.
        String createBy = designFormData.getCreateBy();
        if (createBy != null && createBy.equals(username)){
            return true;
        }
        JSONObject json = designFormData.getDesformData();
        if (widgets.isEmpty()) {
            return flag;
        }
        for (DesformWidget widget : widgets) {
            WidgetTypes type = widget.getType();
            String model = widget.getModel();
            // A match set while scanning the previous widget is returned here at the start of the
            // next iteration, or after the loop for the last widget.
            if (flag) {
                return flag;
            }
            if (WidgetTypes.SELECT_USER.equals(type)) {
                Object obj = json.get(model);
                // 将user转成数组，和username进行比较
                if (obj == null) {
                    continue;
                }
                // Widget values may be a plain list, a JSON array or a comma-joined string, e.g.
                // "u1,u2" grants access to the user u2.
                if (obj instanceof ArrayList) {
                    List<String> usernameList = (ArrayList) obj;
                    if (usernameList.contains(username)) {
                        flag = true;
                        return flag;
                    }
                } else if (obj instanceof JSONArray) {
                    JSONArray dataArray = json.getJSONArray(model);
                    if (dataArray.contains(username)) {
                        flag = true;
                        return flag;
                    }
                } else {
                    String objStr = obj.toString();
                    String[] split = objStr.split(",");
                    for (String str : split) {
                        if (str.equals(username)) {
                            flag = true;
                            break;
                        }
                    }
                }
            } else if (WidgetTypes.SELECT_DEPART.equals(type)) {
                Object obj = json.get(model);
                // 将部门转成数组，和当前用户的部门进行比较
                if (obj == null || (departIdList == null || departIdList.isEmpty())) {
                    continue;
                }
                if (obj instanceof ArrayList) {
                    List<String> deptIdList = (ArrayList) obj;
                    for (String str: deptIdList) {
                        if(departIdList.contains(str)) {
                            flag = true;
                            break;
                        }
                    }
                } else if (obj instanceof JSONArray) {
                    JSONArray dataArray = json.getJSONArray(model);
                    for (int i = 0; i < dataArray.size(); i++) {
                        String str = dataArray.getString(i);
                        if(departIdList.contains(str)) {
                            flag = true;
                            break;
                        }
                    }
                } else {
                    String objStr = obj.toString();
                    String[] split = objStr.split(",");
                    for (String str : split) {
                        if (departIdList.contains(str)) {
                            flag = true;
                            break;
                        }
                    }
                }
            } else if (WidgetTypes.ORG_ROLE.equals(type)) {
                Object obj = json.get(model);
                // 将角色转成数组，和当前用户的角色进行比较
                if (obj == null || (roleCodeList == null || roleCodeList.isEmpty())) {
                    continue;
                }
                if (obj instanceof ArrayList) {
                    List<String> roleCodes = (ArrayList) obj;
                    for (String str: roleCodes) {
                        if (roleCodeList.contains(str)) {
                            flag = true;
                            break;
                        }
                    }
                } else if (obj instanceof JSONArray) {
                    JSONArray dataArray = json.getJSONArray(model);
                    for (int i = 0; i < dataArray.size(); i++) {
                        String str = dataArray.getString(i);
                        if (roleCodeList.contains(str)) {
                            flag = true;
                            break;
                        }
                    }
                } else {
                    String objStr = obj.toString();
                    for (String str : objStr.split(",")) {
                        if (roleCodeList.contains(str)) {
                            flag = true;
                            break;
                        }
                    }
                }
            }
        }
        return flag;
    }

    /**
     * 根据ID集合更新字段
     *
     * @param designFormCode 表单代码
     * @param idList         需要更新的ID集合
     * @param field          字段
     * @param val            字段值
     */
    private void updateFieldForIds(String designFormCode, List<String> idList, String field, Object val) {
        // Only field del_flag set to ALT_MODE leads to a write, a logical delete; other fields and
        // values produce no update from this method, and an unknown form code returns quietly.
        DesignForm designForm = desformService.getByCode(designFormCode);
        if (designForm == null) {
            return;
        }
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.in("id", idList);

        boolean isLogicallyDelete = false;
        if ("del_flag".equals(field) && val != null && DesformConstants.ALT_MODE.equals(val)) { // 逻辑删除字段
            isLogicallyDelete = true;
        }
        if (isLogicallyDelete) { // 逻辑删除数据
            // The logical delete first runs removeBatchLogicallyByIds for links, tree and process
            // signals, then writes the same flag, deleter and time once more over the ids.
            this.removeBatchLogicallyByIds(designFormCode, idList);
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            DesignFormData updateEntity = new DesignFormData();
            if (sysUser != null) {
                updateEntity.setDeleteBy(sysUser.getUsername());
            }
            updateEntity.setDeleteTime(new Date());
            updateEntity.setDelFlag(CommonConstant.DEL_FLAG_1);
            superServ.update(updateEntity, queryWrapper);
        }
    }

    @Override
    public void clearApprovalComments(Set<String> approvalModels, DesignFormData oldData) {
        // Each approval field is set to an empty string and saved through updateById; since that
        // merge skips only null values, the empty strings overwrite the fields while other keys
        // stay as stored.
        JSONObject json = oldData.getDesformData();
        if (json == null) {
            json = new JSONObject();
        }
        for(String field: approvalModels){
            json.put(field, "");
        }
        DesignFormData updateEntity = new DesignFormData();
        updateEntity.setId(oldData.getId());
        updateEntity.setDesformData(json);
        this.updateById(updateEntity);
    }

    /**
     * 查询子表数据（多个子表控件配置同一个子表，通过该参数区分具体的子表控件）
     *
     * @param designFormCode   表单代码
     * @param subTableField    子表单字段
     * @param mainDataId       主表数据ID
     * @param desformSuperQuery 查询条件
     * @return 子表数据集合
     */
    @Override
    public List<DesignFormData> querySubTableData(String designFormCode, String subTableField, String mainDataId, DesformSuperQuery desformSuperQuery) {
        // Returns an empty list in SQL mode.
        return Collections.emptyList();
    }

    /**
     * 查询获取下拉列表框
     * @param desformCode 设计表单代码
     * @param fieldModel 字段代码
     * @param keyword 查询条件（用于模糊匹配过滤数据）
     * @param pageNo 页码
     * @param pageSize 页数
     * @param sourceCode 外表设计表单代码（如果有值则不从 desformCode 对应的 designJson 获取 sourceCode）
     * @param sourceField 外键 model（如果有值则不从 desformCode 对应的 designJson 获取 sourceField）
     * @param superQueryString 高级查询条件
     * @param sortType 排序字段
     */
    @Override
    public List<DictModel> queryLinkDataOptions(String desformCode, String fieldModel, String keyword, Integer pageNo, Integer pageSize, String sourceCode, String sourceField, String superQueryString, String sortType) {
        // === 步骤1: 获取配置信息（如果没有传入，则查询） ===
        String targetCode = sourceCode;
        String targetField = sourceField;

        // Source form and field come from the arguments only when both are given; otherwise the
        // field's link config supplies both, and a missing config yields no options.
        if (oConvertUtils.isEmpty(targetCode) || oConvertUtils.isEmpty(targetField)) {
            DesformDataServiceBase.LinkDataSource info = super.getLinkDataSource(desformCode, fieldModel);
            if (info == null) {
                log.warn("查询工作表 drop-down(SQL): 未找到 linkDataConfig, desformCode={}, fieldModel={}", desformCode, fieldModel);
                return Collections.emptyList();
            }
            targetCode = info.sourceCode;
            targetField = info.linkModel;
        }

        try {
            // === 步骤2: 参数验证 ===
            int pn = (pageNo != null && pageNo > 0) ? pageNo : 1;
            int ps = (pageSize != null && pageSize > 0) ? pageSize : 25;  // 默认25条

            // === 步骤3: 构建查询 ===
            // 核心思想：在数据库层面去重，避免加载重复数据到内存
            QueryWrapper<DesignFormColumnData> wrapper = new QueryWrapper<>();

            // SELECT DISTINCT value：在数据库级别去重，减少网络传输
            wrapper.select("DISTINCT value")

                    // 基础条件1：只查询目标表单的数据
                    .eq("desform_code", targetCode)

                    // 基础条件2：只查询目标字段的数据
                    .eq("field_name", targetField)

                    // 基础条件3：value 不能为空
                    .isNotNull("value")
                    .ne("value", "");

            // 排除已逻辑删除的数据
            wrapper.apply("data_id NOT IN (SELECT id FROM design_form_data WHERE desform_code = {0} AND del_flag = 1)", targetCode);

            // === 步骤4: 添加过滤条件 ===

            // 可选过滤1：关键词搜索（模糊匹配）
            if (oConvertUtils.isNotEmpty(keyword)) {
                // MyBatis-Plus like wraps the keyword in % on both sides, so "ab" matches "xaby".
                wrapper.like("value", keyword);
            }

            // 排序
            SortOrder sortTypeEnum = SortOrder.parseOrNull(sortType);
            // A missing or unparseable sortType sorts ascending by value.
            if (sortTypeEnum == null) {
                sortTypeEnum = SortOrder.OPT_ASC;
            }
            if (sortTypeEnum.isAsc()) {
                wrapper.orderByAsc("value");
            } else {
                wrapper.orderByDesc("value");
            }

            // === 步骤5: 分页查询 ===
            Page<DesignFormColumnData> page = new Page<>(pn, ps);
            IPage<DesignFormColumnData> result = columnDataMapper.selectPage(page, wrapper);

            // === 步骤6: 转换结果 ===
            // 直接将 DesignFormColumnData 转换为 DictModel
            return result.getRecords().stream()
                    .map(d -> new DictModel(d.getValue(), d.getValue()))
                    .collect(Collectors.toList());

        } catch (Exception e) {
            log.error("查询工作表下拉项失败(SQL): desformCode={}, fieldModel={}", desformCode, fieldModel, e);
            return Collections.emptyList();
        }
    }

    /**
     * 批量查询多个工作表下拉框的数据(SQL模式)
     * @param desformCode 设计表单代码
     * @param fieldModels 字段代码列表
     * @param pageNo 页码
     * @param pageSize 页数
     * @return Map<fieldKey, List<DictModel>> 字段->选项列表映射
     */
    @Override
    public Map<String, List<DictModel>> queryLinkDataOptionsBatch(String desformCode, List<String> fieldModels, Integer pageNo, Integer pageSize) {
        Map<String, List<DictModel>> result = new HashMap<>();

        // Each field is looked up on its own with no keyword; a failing field maps to an empty
        // list while the others continue.
        if (fieldModels == null || fieldModels.isEmpty()) {
            return result;
        }

        // SQL模式:循环调用单个查询方法,复用SQL查询能力
        for (String fieldModel :fieldModels) {
            try {
                List<DictModel> options = this.queryLinkDataOptions(desformCode, fieldModel, null, pageNo, pageSize);
                result.put(fieldModel, options);
            } catch (Exception e) {
                log.error("批量查询工作表下拉项失败(SQL): desformCode={}, fieldModel={}", desformCode, fieldModel, e);
                result.put(fieldModel, Collections.emptyList());
            }
        }

        return result;
    }

    // 导入 --------------------------------------------

    /**
     * 根据导入数据处理子表数据
     */
    @Override
    public void handlerSubTableDataByBatchInsert(DesignFormData designFormData) {
        String code = designFormData.getDesformCode();
        log.info("调用了 【批量插入子表新数据，关联记录（子表模式）】，code： {}，designFormData： {}", code, designFormData);
        // For each main-level link-record widget in sub-table mode with a value, the records
        // resolved from that value lose their back-reference field, are saved as sub-form rows,
        // and the main field is then set to their _id values; a failure is logged and leaves the
        // field as it was.
        DesignForm designForm = desformService.getByCode(code);
        JSONArray dataList = DesformWidgetUtil.getDesignList(designForm);
        DesformWidgetList allWidgetList = DesformWidgetUtil.buildWidgetList(dataList, false);
        List<DesformWidget> widgetList = allWidgetList.main;
        JSONObject formData = designFormData.getDesformData();
        for (DesformWidget widget : widgetList) {
            WidgetTypes type = widget.getType();
            String model = widget.getModel();
            if (WidgetTypes.LINK_RECORD == type && widget.isSubTable()) {
                Object val = formData.get(model);
                if (val != null) {
                    try {
                        List<JSONObject> subTableRecordList = this.queryLinkRecordsByValue(widget, val);
                        DesignForm subDesignForm = desformService.getByCode(widget.getOptions().getSourceCode());
                        String twoWayModel = widget.getOptions().getTwoWayModel();
                        subTableRecordList.forEach(jsonObject -> jsonObject.remove(twoWayModel));
                        this.saveBatchByImport(subDesignForm, subTableRecordList, false);
                        // 更新主表数据中对应的子表主键
                        JSONArray relationIds = subTableRecordList.stream().map(jsonObject -> jsonObject.get("_id")).collect(Collectors.toCollection(JSONArray::new));
                        formData.put(model, relationIds);
                    } catch (Exception e) {
                        log.error("子表数据转化失败:" + val.toString());
                    }
                }
            }
        }
    }

    /**
     * 根据ID查询关联记录的表单数据
     */
    @Override
    protected List<JSONObject> queryLinkRecords(String desformCode, List<String> ids) {
        // Returns the stored JSON for the ids; the code is not used and ids without a row are
        // simply absent.
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        List<DesignFormData> dataList = superServ.listByIds(ids);
        return dataList.stream().map(DesignFormData::getDesformData).collect(Collectors.toList());
    }

    @Override
    public void updateLinkRecordDataForAdd(String desformCode, List<JSONObject> linkRecordList, List<JSONObject> dataList) {
        // Each imported row, identified by its _id, gets back-references added in its linked forms
        // as if it had just been added.
        if (linkRecordList != null && !linkRecordList.isEmpty() && dataList != null && !dataList.isEmpty()) {
            for (JSONObject data : dataList) {
                DesignFormData designFormData = new DesignFormData(desformCode, data);
                String id = data.getString("_id");
                designFormData.setId(id);
                this.syncTwoWayRelations(desformCode, linkRecordList, designFormData, null, this.updateAction);
            }
        }
    }

    @Override
    public void updateLinkRecordDataForUpdate(String desformCode, List<JSONObject> linkRecordList, DesignFormData designFormData, DesignFormData oldData) {
        // The old record is first treated as logically deleted, detaching it and flagging its
        // sub-table rows, then the new record is linked as on add; null old data in both calls
        // means no diff is computed.
        if (linkRecordList != null && !linkRecordList.isEmpty()) {
            this.syncTwoWayRelations(desformCode, linkRecordList, oldData, null, this.logicDeleteAction);
            this.syncTwoWayRelations(desformCode, linkRecordList, designFormData, null, this.updateAction);
        }
    }

    /**
     * 验证字段值是否重复
     */
    @Override
    public boolean checkUniqueForField(String desformCode, String fieldName, String fieldValue, String dataId) {
        // Empty values always count as unique. The widget type picks the typed column through
        // SuperQueryChecker, defaulting to input; only records with del_flag 0 count and, on edit,
        // the record itself is excluded.
        if (oConvertUtils.isEmpty(fieldValue)) {
            return true;
        }
        String widgetType = WidgetTypes.INPUT.getType();
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm != null) {
            JSONArray dataList = DesformWidgetUtil.getDesignList(designForm);
            DesformWidget widget = DesformWidgetUtil.findWidgetIn(dataList, (w, parent) -> fieldName.equals(w.getModel()));
            if (widget != null && widget.getType() != null) {
                widgetType = widget.getType().getType();
            }
        }
        SuperQueryItem queryItem = new SuperQueryItem(widgetType, fieldName, fieldValue, QueryRuleEnum.EQ);
        SuperQueryChecker checker = new SuperQueryChecker(queryItem);
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.eq("desform_code", desformCode);
        queryWrapper.eq("field_name", fieldName);
        queryWrapper.eq(checker.valueKey, checker.value);
        queryWrapper.inSql("data_id","SELECT id FROM design_form_data WHERE del_flag = 0");
        if (oConvertUtils.isNotEmpty(dataId)) {
            // 更新时排除当前数据
            queryWrapper.ne("data_id", dataId);
        }
        Long count = columnDataMapper.selectCount(queryWrapper);
        return count == null || count == 0;
    }



    @Override
    public Object queryADefValLinkageData(ADefValLinkageVo vo, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
        // Defaults to FIRST with a one-row page; multiple mode allows up to maxRecordCount rows,
        // or 200 when unset.
        DesformSuperQueryGroup desformSuperQueryGroup = DesformQueryUtils.parseSuperQueryGroup(vo.getSuperQueryString(), null);
        Page page = new Page(1, 1);
        if (vo.getOperation() == null) {
            vo.setOperation(DesformOperationEnum.FIRST);
        }
        if (vo.isMultiple()) {
            // 限制最多提取200条
            page.setSize(vo.getMaxRecordCount() == null ? 200L : vo.getMaxRecordCount().intValue());
        }
        boolean isAsc = true;
        boolean isCount = false;
        boolean isCustomSort = false;
        boolean isIgnore = false;
        // The cases fall through, so flags accumulate: COUNT sets isCount and shares the aggregate
        // path; IGNORE sets isIgnore, isCustomSort and descending; CUSTOM_SORT sets isCustomSort
        // and descending; FIRST only descending; LAST keeps ascending.
        switch (vo.getOperation()) {
            // 以下是类似 sum 这种统计函数的查询操作
            case COUNT:
                isCount = true;
            case MAX:
            case MIN:
            case AVG:
            case SUM: {
                String linkModel = "";
                // Non-count aggregates use the first linkage's source field; with no linkages an
                // empty string is returned.
                if (!isCount) {
                    // 获取第一个link字段的值
                    if (vo.getLinkages().isEmpty()) {
                        log.error("聚合时非count操作，linkages不能为空");
                        return "";
                    }
                    ADefValLinkageVo.LinkageItem linkageItem = vo.getLinkages().get(0);
                    linkModel = linkageItem.getLinkModel();
                }
                Result result = this.queryOperation(vo.getDesformCode(), vo.getOperation(), linkModel, desformSuperQueryGroup, desformExtentdParam);
                if (result.isSuccess()) {
                    return result.getResult();
                }
                break;
            }
            case IGNORE: // 存在多条不填
                isIgnore = true;
            case CUSTOM_SORT: // 自定义排序
                isCustomSort = true;
            case FIRST:
                isAsc = false;
            case LAST: {
                String order = isAsc ? "asc" : "desc";
                String sortString = isCustomSort ? vo.getSortString() : null;
                List<OrderItem> orderItemList = DesformQueryUtils.parseOrderItems("create_time", order, sortString);
                page.setOrders(orderItemList);
                // IGNORE fetches two rows so that more than one match can be detected and answered
                // with an empty string.
                if (isIgnore) {
                    // 提取多于1条要显示空
                    page.setSize(2L);
                }
                Result result = this.queryPage(vo.getDesformCode(), page, desformSuperQueryGroup, desformExtentdParam);
                if (result.isSuccess()) {
                    List<DesignFormData> dataList = ((Page) result.getResult()).getRecords();
                    if (!CollectionUtils.isEmpty(dataList)) {
                        if (isIgnore && dataList.size() > 1) {
                            return "";
                        }
                        // Design-sub mode maps every linkage onto each row; otherwise only the
                        // first linkage's field is read, as a list in multiple mode or as a single
                        // string.
                        if (vo.isDesignSubMode()) {
                            return this.toLinkageObjects(vo, dataList);
                        }
                        ADefValLinkageVo.LinkageItem linkageItem = vo.getLinkages().get(0);
                        String linkModel = linkageItem.getLinkModel();
                        if (vo.isMultiple()) {
                            // eg: value: ['a','b']
                            List dataObjs = new ArrayList();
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
                break;
            }
            default:
                break;
        }
        // Failed queries, empty results and unhandled operations all yield an empty string.
        return "";
    }

    /**
     * 根据关联关系获取多个值结果
     */
    private List<JSONObject> toLinkageObjects(ADefValLinkageVo vo, List<DesignFormData> dataList) {
        // Each row becomes an object keyed by the target model holding the value of the linked
        // source model, e.g. model price with linkModel unit_price copies unit_price into price.
        List<JSONObject> list = new ArrayList<>();
        for (DesignFormData data : dataList) {
            JSONObject source = data.getDesformData();
            JSONObject target = new JSONObject();
            for (ADefValLinkageVo.LinkageItem linkageItem : vo.getLinkages()) {
                target.put(linkageItem.getModel(), source.get(linkageItem.getLinkModel()));
            }
            list.add(target);
        }
        return list;
    }

    /**
     * 下拉框查询 - 只获取主表数据（表单数据）
     * @param desformCode 表单编码
     * @param fieldModel 字段代码
     */
    @Override
    @Deprecated
    public List<DictModel> linkFormGetOptions(String desformCode, String fieldModel) {
        // SQL模式下不支持
        return Collections.emptyList();
    }

    /**
     * 获取下拉框（单选、多选）选项数据
     * @param desformCode 表单编码
     * @param fieldModel 字段代码
     * @param superQueryString 查询条件
     * @param sortType 排序规则
     * @param pageNo 扩展参数：页码
     * @param pageSize 扩展参数：页数
     */
    @Override
    public List<DictModel> linkDataGetOptions(String desformCode, String fieldModel, String superQueryString, SortOrder sortType, Integer pageNo, Integer pageSize) {
        // A null parsed group becomes an empty group, so options are then loaded without filters.
        DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.autoParseSuperQueryGroup(superQueryString, new HashMap<>());
        if (superQueryGroup == null) {
            superQueryGroup = new DesformSuperQueryGroup();
        }
        return this.loadDictOptions(desformCode, fieldModel, superQueryGroup, sortType, pageNo, pageSize);
    }

    private List<DictModel> loadDictOptions(String desformCode, String fieldModel, DesformSuperQueryGroup superQueryGroup, SortOrder sortType, Integer pageNo, Integer pageSize) {
        // An unknown form code throws a business tip exception.
        DesignForm designForm = this.desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootBizTipException("表单设计器（" + desformCode + "）不存在");
        }

        DesformExtentdParam extendParams = new DesformExtentdParam();
        // Step <1> 设置查询用户
        String username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
        extendParams.setUsername(username);
        // 查询 -> desform_code、field_name、data_id
        Map<String, String[]> parameterMap = new HashMap<>();
        // del_flag is pinned to DEFAULT_MODE through the parameter map used for condition
        // generation.
        parameterMap.put("del_flag", new String[] {DesformConstants.DEFAULT_MODE.toString()});
        extendParams.setParameterMap(parameterMap);
        SuperQuerySqlConditions sqConditions = (SuperQuerySqlConditions) dataDao.generateConditions(designForm, superQueryGroup, null, extendParams);
        QueryWrapper groupQueryWrapper = sqConditions.getQueryWrapper();
        Map valueMap = sqConditions.getValueMap();
        if (groupQueryWrapper != null) {
            log.warn("[desform-sql] 查询条件: {}", groupQueryWrapper.getCustomSqlSegment());
            log.warn("[desform-sql] 查询值（paramNameValuePairs）: {}", JSON.toJSONString(groupQueryWrapper.getParamNameValuePairs()));
        }
        if (valueMap != null && !valueMap.isEmpty()) {
            log.warn("[desform-sql] 查询值（valueMap）: {}", JSON.toJSONString(valueMap));
        }
        String valueKey = "value";
        // Step <2> 查询获取值
        DesformWidget widget = DesformWidgetUtil.findWidget(designForm, fieldModel);
        if (widget != null) {
            SuperQueryItem queryItem = new SuperQueryItem(widget.getType().getType(), fieldModel, "", QueryRuleEnum.EQ);
            SuperQueryChecker checker = new SuperQueryChecker(queryItem);
            valueKey = checker.valueKey;
        }
        QueryWrapper queryWrapper = new QueryWrapper();
        queryWrapper.select(valueKey);  // 根据字段类型，选择 value、value_long、value_decimal 其中一个字段
        queryWrapper.eq("field_name", fieldModel);
        // With a data-id subquery the column rows are limited to matching records; without one
        // only the field name filters them.
        if (oConvertUtils.isNotEmpty(sqConditions.getUserDataIdSql())) {
            queryWrapper.inSql("data_id", sqConditions.getUserDataIdSql());
        }

        // Step <4> 据情况（降序或升序）设置查询条件
        if (sortType == null) {
            sortType = SortOrder.OPT_ASC;
        }
        // Sorts whose field equals that of CT_ASC or UT_ASC fall back to the value column.
        String sortField = sortType.getField() == null ? valueKey : sortType.getField();
        // sql模式中不支持创建时间及修改时间排序
        if (SortOrder.CT_ASC.getField().equals(sortField)
                || SortOrder.UT_ASC.getField().equals(sortField)) {
            sortField = valueKey;
        }
        if (sortType.isAsc()) {
            queryWrapper.orderByAsc(sortField);
        } else {
            queryWrapper.orderByDesc(sortField);
        }

        // Step <5> 分页处理
        List result;
        // Paging applies only when page number and size are both positive; otherwise every
        // matching value is returned, and duplicates are not removed here.
        if (pageNo != null && pageNo > 0 && pageSize != null && pageSize > 0) {
            Page page = new Page(pageNo, pageSize);
            result = this.columnDataMapper.selectMapsBySuperQueryPage(page, queryWrapper, valueMap).getRecords();
        } else {
            result = this.columnDataMapper.selectMapsBySuperQuery(queryWrapper, valueMap);
        }

        if (CollectionUtils.isEmpty(result)) {
            return Collections.emptyList();
        }

        List<DictModel> dictModelList = new ArrayList<>();
        for (Map item : (List<Map>)result) {
            Object value = item.get(valueKey);
            if (oConvertUtils.isNotEmpty(value)) {
                DictModel dictModel = new DictModel();
                dictModel.setValue(value.toString());
                dictModel.setText(dictModel.getValue());
                dictModelList.add(dictModel);
            }
        }
        return dictModelList;
    }

    @Override
    public List<DesignFormData> list(DesformQuery desformQuery) {
        String desformCode = desformQuery.getDesformCode();
        // With a super-query group, conditions are generated for the request's user; otherwise a
        // plain filter on code is used. queryDeleted=false excludes deleted rows, while null or
        // true leaves them in.
        if (desformQuery.getSuperQueryGroup() != null) {
            DesignForm designForm = desformService.getByCode(desformCode);
            DesformExtentdParam extendParams = new DesformExtentdParam();
            // Step <1> 设置查询用户
            String username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
            extendParams.setUsername(username);
            // 查询 -> desform_code、field_name、data_id
            Map<String, String[]> parameterMap = new HashMap<>();
            if (desformQuery.getQueryDeleted() != null && !desformQuery.getQueryDeleted()) {
                parameterMap.put("del_flag", new String[]{CommonConstant.DEL_FLAG_0.toString()});
            }
            extendParams.setParameterMap(parameterMap);
            SuperQuerySqlConditions sqConditions = (SuperQuerySqlConditions) dataDao.generateConditions(designForm, desformQuery.getSuperQueryGroup(), null, extendParams);
            QueryWrapper queryWrapper = sqConditions.getQueryWrapper();
            Map valueMap = sqConditions.getValueMap();
            if (queryWrapper != null) {
                log.debug("[desform-sql] 查询条件: {}", queryWrapper.getCustomSqlSegment());
                log.debug("[desform-sql] 查询值（paramNameValuePairs）: {}", JSON.toJSONString(queryWrapper.getParamNameValuePairs()));
            }
            if (valueMap != null && !valueMap.isEmpty()) {
                log.debug("[desform-sql] 查询值（valueMap）: {}", JSON.toJSONString(valueMap));
            }
            return baseMapper.selectListBySuperQuery(queryWrapper, valueMap);
        } else {
            QueryWrapper queryWrapper = new QueryWrapper();
            if (oConvertUtils.isNotEmpty(desformCode)) {
                queryWrapper.eq("desform_code", desformCode);
            }
            if (desformQuery.getQueryDeleted() != null && !desformQuery.getQueryDeleted()) {
                queryWrapper.eq("del_flag", CommonConstant.DEL_FLAG_0);
            }
            return superServ.list(queryWrapper);
        }
    }

    @Override
    public boolean updateWithOldData(String desformCode, DesignFormData newData, DesignFormData oldData) {
        return this.updateWithOldData(desformCode, newData.getDesformData(), oldData.getDesformData());
    }

    @Override
    public boolean updateWithOldData(String desformCode, JSONObject newData, JSONObject oldData) {
        // The record id comes from _id in the new JSON; without it nothing is written. New keys
        // overwrite the caller's old JSON in place, _id excluded, and the merged JSON is saved
        // without refreshing the column index.
        String id = newData.getString("_id");
        if (oConvertUtils.isEmpty(id)) {
            return false;
        }

        for (String key: newData.keySet()) {
            if ("_id".equals(key)) {
                continue;
            }
            oldData.put(key, newData.get(key));
        }
        DesignFormData updateData = new DesignFormData(desformCode, oldData);
        updateData.setId(id);
        return superServ.updateById(updateData);
    }

    @Override
    public List<JSONObject> getMainData(String desformCode, String matchMainField, String subTableKey, Set<Object> matchValues) {
        // Finds undeleted main rows whose field is IN the given values, joined with commas, e.g.
        // {1,2} becomes "1,2"; each returned JSON gains _id.
        DesformQuery query = new DesformQuery(desformCode);
        query.setQueryDeleted(false);
        DesformSuperQuery superQuery = new DesformSuperQuery();
        List listVal = matchValues.stream().map(Object::toString).collect(Collectors.toList());
        String joinVal = String.join(",", listVal);
        superQuery.add(new SuperQueryItem("string", matchMainField, joinVal, QueryRuleEnum.IN));
        query.setSuperQuery(superQuery);
        return this.list(query).stream().map(data -> {
            JSONObject formData = data.getDesformData();
            formData.put("_id", data.getId());
            return formData;
        }).collect(Collectors.toList());
    }

    @Override
    protected Long countChildren(String desformCode, String parentField, String parentId) {
        // Counts undeleted rows whose parent field equals parentId, using conditions generated for
        // the request's user.
        DesignForm designForm = desformService.getByCode(desformCode);
        DesformExtentdParam extendParams = new DesformExtentdParam();
        // Step <1> 设置查询用户
        String username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
        extendParams.setUsername(username);
        // 查询 -> desform_code、field_name、data_id
        Map<String, String[]> parameterMap = new HashMap<>();
        extendParams.setParameterMap(parameterMap);
        parameterMap.put("del_flag", new String[]{CommonConstant.DEL_FLAG_0.toString()});
        extendParams.setParameterMap(parameterMap);
        DesformSuperQueryGroup superQueryGroup = super.buildParentQuery(parentField, parentId);

        SuperQuerySqlConditions sqConditions = (SuperQuerySqlConditions) dataDao.generateConditions(designForm, superQueryGroup, null, extendParams);
        QueryWrapper groupQueryWrapper = sqConditions.getQueryWrapper();
        Map valueMap = sqConditions.getValueMap();
        if (groupQueryWrapper != null) {
            log.debug("[desform-sql] 查询条件: {}", groupQueryWrapper.getCustomSqlSegment());
            log.debug("[desform-sql] 查询值（paramNameValuePairs）: {}", JSON.toJSONString(groupQueryWrapper.getParamNameValuePairs()));
        }
        if (valueMap != null && !valueMap.isEmpty()) {
            log.debug("[desform-sql] 查询值（valueMap）: {}", JSON.toJSONString(valueMap));
        }
        return baseMapper.countBySuperQuery(groupQueryWrapper, valueMap);
    }

    @Override
    public List<DesignFormData> list(String desformCode, DesformSuperQuery superQuery) {
        // Runs the unpaged internal query for the request's user; any exception or unsuccessful
        // Result is logged and an empty list returned.
        try {
            HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
            String username = JwtUtil.getUserNameByToken(request);
            Result res = this.queryListInternal(desformCode, superQuery, null, username);
            if (res.isSuccess()) {
                return (List<DesignFormData>) res.getResult();
            }
            log.error("list 查询失败：{}", res.getMessage());
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return new ArrayList<>();
    }

    @Override
    public Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String username) throws UnsupportedEncodingException {
        // Paged query for an explicit username; page and getExportDataPage use it.
        Result result = new Result();
        Result get = this.queryPageInternal(desformCode, page, superQuery, username, false);
        BeanUtils.copyProperties(get, result);
        return result;
    }

    private Result<List<DesignFormData>> queryListInternal(String desformCode, DesformSuperQuery superQuery, List<OrderItem> orderItems, String username) throws UnsupportedEncodingException {
        Result result = new Result();
        // The empty Page only carries orders into queryForm, since list mode does not page.
        Page page = new Page();
        if (!CollectionUtils.isEmpty(orderItems)) {
            page.addOrder(orderItems);
        }
        Result get = this.queryPageInternal(desformCode, page, superQuery, username, true);
        BeanUtils.copyProperties(get, result);
        return result;
    }

    private Result<?> queryPageInternal(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String username, boolean queryList) throws UnsupportedEncodingException {
        // A null superQuery is allowed: the view id becomes empty, link fields are off, parameters
        // are an empty map and there is no parent filter.
        DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.wrapSuperQueryGroup(superQuery);
        DesformExtentdParam desformExtentdParam = new DesformExtentdParam(superQuery == null ? "" : superQuery.getListViewId(),
                superQuery != null && superQuery.isQueryLinkField(), null, username, superQuery == null ? new HashMap<>() : superQuery.getParameterMap());
        desformExtentdParam.setParentField(superQuery == null ? null : superQuery.getParentField());
        desformExtentdParam.setParentId(superQuery == null ? null : superQuery.getParentId());

        return this.queryForm(desformCode, page, superQueryGroup, desformExtentdParam, queryList);
    }
}

package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtil;
import org.bson.Document;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.constant.ProvinceCityArea;
import org.jeecg.common.lowapp.api.ILowAppBaseApi;
import org.jeecg.common.lowapp.model.FunExpression;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.function.util.FunctionUtil;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.SummaryModel;
import org.jeecg.modules.online.desform.mongo.service.IDataMongoCurdService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.DesformOperationEnum;
import org.jeecg.modules.online.desform.vo.DesformPageVo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.online.desform.mongo.model.BaseColumn;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.transaction.annotation.Transactional;
import java.util.regex.Matcher;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.constant.enums.MessageTypeEnum;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import java.util.regex.Pattern;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.dto.DataLogDTO;
import org.jeecg.common.util.RestUtil;
import org.jeecg.modules.online.desform.vo.LinkRecordTempDataVo;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import java.util.function.Function;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.modules.online.desform.mongo.util.DesformMongoUtils;
import org.jeecg.modules.online.desform.vo.transl.TranslateItem;
import org.jeecg.modules.online.desform.vo.transl.TranslateItemCollection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Optional;
import org.jeecg.modules.online.desform.excel.converter.ConvertUtil;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import com.mongodb.client.result.UpdateResult;
import java.io.Serializable;
import org.apache.commons.lang.StringUtils;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.query.Update;
import com.mongodb.client.MongoCollection;
import java.math.RoundingMode;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.modules.online.desform.vo.BatchUpdateModel;
import org.jeecg.modules.online.desform.vo.LinkRecordSummary;
import java.util.Iterator;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.modules.online.desform.constant.LinkGetOptSortType;
import org.jeecg.modules.online.desform.vo.ADefValLinkageVo;
import cn.hutool.core.util.ReUtil;
import org.bson.types.Decimal128;
import org.jeecg.modules.online.desform.mongo.model.DateStats;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.aggregation.SortOperation;

@Slf4j
@Primary
@Service("designFormDataMongoServiceImpl")
public class DesignFormDataMongoServiceImpl implements IDesignFormDataService {
    @Autowired
    private DesignFormMapper designFormMapper;
    @Lazy
    @Autowired
    private IDesignFormService designFormService;
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;
    @Autowired
    @Lazy
    ILowAppBaseApi lowAppBaseApi;
    @Autowired
    @Lazy
    IOnlineBaseExtApi onlineBaseExtApi;
    /**
     * Turns a stored administrative-area code into region text in translateAreaLinkageData.
     */
    @Lazy
    @Autowired
    private ProvinceCityArea provinceCityArea;
    /**
     * Supplies the PC domain URL that sendReportNotice puts in front of the form and list paths it
     * sends in notices.
     */
    @Autowired
    JeecgBaseConfig jeecgBaseConfig;
    /**
     * Every form code doubles as a collection name, so each call names its collection explicitly
     * and reads raw Documents, which DesignFormData then wraps.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Writes go through this service (save, update, delete, field removal). Reads in this class go
     * straight to mongoTemplate.
     */
    @Autowired
    IDataMongoCurdService dataMongoCurdService;
    /**
     * Resolves list-view settings, builds query criteria from them and computes the summary totals
     * shown under a list.
     */
    @Autowired
    IDesignFormListViewService designFormListViewService;
    /**
     * Holds the auto-number counters used by fullAutoNumber and the half-hour cache of old
     * relation ids written by linkRecordTwoWay.
     */
    @Autowired
    RedisUtil redisUtil;
    /**
     * Lazy, so a deployment without the process module fails only when a signal is actually sent.
     * signalStartProcess and saveBatch catch NoSuchBeanDefinitionException for that case.
     */
    @Autowired
    @Lazy
    private ISignalProcessStartApi signalProcessStartApi;
    /**
     * Action names that match the literal strings linkRecordTwoWay compares its actionType
     * against.
     */
    private final String TWO_WAY_ACTION_UPDATE = "UPDATE";
    private final String TWO_WAY_ACTION_DELETE = "DELETE";
    private final String TWO_WAY_ACTION_LOGIC_DELETE = "LOGIC_DELETE";
    /**
     * Core size 0, an unbounded maximum and a SynchronousQueue hand every task straight to an idle
     * thread or to a newly started one, and idle threads end after 60 seconds. The data-log
     * methods submit to it, and because it is static, every instance of this service shares it.
     */
    public static ExecutorService cachedThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>());



    @Override
    public boolean saveBatchByImport(DesignForm designForm, Collection<JSONObject> entityList, boolean triggerProcess) {
        // formData collects the built records. dataList, the form's widget list, is loaded at most
        // once per batch, on the first record that needs the online sync.
        List<DesignFormData> formData = new ArrayList<>();
        JSONArray dataList = null;
        // The design JSON is parsed and its special widgets are grouped once per batch rather than
        // once per record.
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);
        for (JSONObject entity : entityList) {
            DesignFormData data = new DesignFormData();
            data.setDesformId(designForm.getId());
            data.setDesformCode(designForm.getDesformCode());
            data.setDesformName(designForm.getDesformName());
            data.setOnlineFormCode(designForm.getCgformCode());
            data.setDesformDataJson(entity.toJSONString());
            data.setTriggerProcess(triggerProcess);
            // IdWorker returns a snowflake-style string id. It is put into the caller's entity
            // after desformDataJson was serialized, so the record gets the id through
            // setImportDataId, and callers such as handlerSubTableDataByBatchInsert read the new
            // ids back from their own entity objects.
            String id = IdWorker.getIdStr();
            entity.put("_id", id);
            data.setImportDataId(id);
            // 自动填充自增编号
            fullAutoNumber(designForm.getDesformCode(), specialWidgets.get(WidgetTypes.AUTO_NUMBER), data);
            // Runs with no forced types, so fields whose default already produced a value keep
            // that value.
            handlerExpressionVal(data);
            // Only forms bound to an online (cgform) table are mirrored. A failure there is
            // printed and swallowed, and the record still joins the batch, only without an online
            // id.
            if (StringUtil.isNotBlank(designForm.getCgformCode())) {
                String onlineFormCode = designForm.getCgformCode();
                try {
                    if (dataList == null) {
                        dataList = DesformUtils.getDataList(designForm);
                    }
                    saveToCgform(data, dataList, HttpMethod.POST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            formData.add(data);
        }
        // After the batch write reports at least one saved row, saveBatch also starts a process
        // for each row flagged triggerProcess.
        return saveBatch(designForm.getDesformCode(), formData);
    }

    /**
     * Same as the two-argument form, with no forced types.
     */
    public void handlerExpressionVal(DesignFormData designFormData) {
        handlerExpressionVal(designFormData, null);
    }

    /**
     * Recomputes derived fields in place. handlerLinkFieldValue converts numbers and fills
     * composed text, linked values and summaries directly, and returns the formula and
     * function-default expressions, which are evaluated here. forceTypes lets a field that already
     * holds a value be recomputed when its default expression names a field of a forced type.
     */
    public void handlerExpressionVal(DesignFormData designFormData, List<WidgetTypes> forceTypes) {
        // 解析公式
        List<FunExpression> funList = handlerLinkFieldValue(designFormData, forceTypes);
        if (funList != null && funList.size() > 0) {
            for (FunExpression fun : funList) {
                try {
                    // A null result, for example from an expression over empty inputs, leaves the
                    // field untouched.
                    Object decimal = FunctionUtil.getExpressionNumVal(fun.getExpression(), fun.getEnv());
                    if (decimal == null) continue;
                    String field = fun.getField();
                    // A BigDecimal result, or any result of an expression whose format is
                    // "number", is stored as a double. Anything else is stored as its string form,
                    // so a date formula yields text.
                    if (decimal instanceof BigDecimal || "number".equals(fun.getFormat())) {
                        designFormData.getDesformData().put(field, ((Number) decimal).doubleValue());
                    } else {
                        designFormData.getDesformData().put(field, decimal.toString());
                    }
                } catch (Exception e) {
                    // A failing expression is logged at warn level and skipped, so the expressions
                    // after it still run.
                    log.warn("公式解析失败, 空值请忽略此错误：" + fun.getExpression(), e);
                }
            }
        }
    }

    /**
     * Paged, translated query used without a list view. By default only rows whose del_flag equals
     * DATA_EXIST are returned. A del_flag parameter, such as the recycle-bin value, replaces that
     * filter and must parse as an integer, otherwise Integer.parseInt throws.
     */
    @Override
    public Result<IPage<DesignFormData>> pageList(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery) {
        Result<IPage<DesignFormData>> result = new Result<>();
        Query query = DesformQueryUtils.fillMongoQuery(superQuery);
        // 过滤数据
        String delFlagValue = DesformQueryUtils.getParamValue("del_flag", superQuery.getParameterMap());
        if (oConvertUtils.isEmpty(delFlagValue)) {
            Criteria delFlagCriteria = new Criteria("del_flag").is(DesformConstant.DATA_EXIST);
            query.addCriteria(delFlagCriteria);
        } else {
            Criteria delFlagCriteria = new Criteria("del_flag").is(Integer.parseInt(delFlagValue));
            query.addCriteria(delFlagCriteria);
        }
        result.setMessage("查询成功");
        // MongoDB 分页查询
        Page<DesignFormData> pageList = this.page(page, desformCode, query);
        // translate data
        DesignForm designForm = designFormService.getByCode(desformCode);
        // page() above counted the total before applying skip and limit, so the total covers every
        // matching row. The option map that translation returns is discarded here; only the
        // _dictText and _dictColor fields written into the records reach the caller.
        translateListData(designForm, pageList.getRecords());
        result.setResult(pageList);
        return result;
    }

    /**
     * List-view aware page query. The untyped Result from queryPageOrList is copied property by
     * property (code, message, success, result) into a typed Result.
     */
    @Override
    public Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String username) throws UnsupportedEncodingException {
        Result<Page<DesignFormData>> result = new Result<>();
        Result<?> get = queryPageOrList(desformCode, page, superQuery, username, false);
        BeanUtils.copyProperties(get, result);
        return result;
    }


    /**
     * Group-query variant. The copied result holds a DesformPageVo that also carries translData,
     * the super-query flag and summary values.
     */
    @Override
    public Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page, DesformSuperQueryGroup desformSuperQueryGroup, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
        Result<Page<DesignFormData>> result = new Result<>();
        Result<?> get = queryPageOrList(desformCode, page, desformSuperQueryGroup, desformExtentdParam);
        BeanUtils.copyProperties(get, result);
        return result;
    }

    /**
     * 附加类型查询
     */
    @Override
    public Result<?> queryOperation(String desformCode, DesformOperationEnum operationType, String operationField, DesformSuperQueryGroup desformSuperQueryGroup, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
        // Runs one aggregate (count, max, min, avg or sum) instead of a page. The operation is
        // stored on the extended param, which sends queryPageOrList into its operation branch, and
        // no page object is passed.
        Result<Page<DesignFormData>> result = new Result<>();
        desformExtentdParam.setOperationType(operationType);
        desformExtentdParam.setOperationField(operationField);
        Result<?> get = queryPageOrList(desformCode, null, desformSuperQueryGroup, desformExtentdParam);
        BeanUtils.copyProperties(get, result);
        return result;
    }

    /**
     * Unpaged list that applies the super query exactly as given: no deleted-row filter, no
     * projection and no translation.
     */
    @Override
    public List<DesignFormData> list(String desformCode, DesformSuperQuery superQuery) {
        Query query = DesformQueryUtils.fillMongoQuery(superQuery);
        return list(desformCode, query);
    }

    /**
     * With a null query, every document in the collection is returned, deleted rows included.
     */
    private List<DesignFormData> list(String desformCode, Query query) {
        if (query == null) {
            query = new Query();
        }
        log.debug("mongodb 查询条件，desformCode：{}，query：{}", desformCode, query);
        List<DesignFormData> list = mongoTemplate.find(query, Document.class, desformCode).stream()
                .map(document -> new DesignFormData(desformCode, document))
                .collect(Collectors.toList());
        return list;
    }

    /**
     * Builds a list or a page for the list screen, in this order. The form decides the collection
     * (an SV form reads its parent's). The list view supplies columns, sort and summaries. The
     * criteria list from the view and the super query is ANDed. The projection keeps only the
     * needed fields. The page is then translated, optionally enriched with linked-record text, and
     * summed.
     */
    private Result<?> queryPageOrList(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String username, boolean queryList) throws UnsupportedEncodingException {
        long startTime = System.currentTimeMillis();
        Result<Object> result = new Result<>();
        DesignForm designForm = getDesignFormByCode(desformCode);
        long endTime1 = System.currentTimeMillis();
        log.info(" 1 查询设计表单， 代码执行耗时：" + (endTime1 - startTime) + "毫秒");
        // An unknown form code returns a failure result with the 404 code instead of throwing.
        if (designForm == null) {
            result.setCode(CommonConstant.SC_INTERNAL_NOT_FOUND_404);
            result.setMessage("表单不存在");
            result.setSuccess(false);
            return result;
        }
        String queryDesformCode = designForm.getDesformCode();
        // An SV form has no collection of its own. The parent code is used for every Mongo call
        // below, while designForm itself still drives field selection and translation.
        if (DesformConstant.DESFORM_TYPE_SV.equals(designForm.getDesformType())) {
            // 将虚拟表的code换成父表
            queryDesformCode = designForm.getParentCode();
        }
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, superQuery.getListViewId(), username);
        long endTime2 = System.currentTimeMillis();
        log.info(" 2 查询右侧的排序配置， 代码执行耗时：" + (endTime2 - endTime1) + "毫秒");
        // 默认显示top5字段
        List<FieldOption> top5List = DesformQueryUtils.getTop5FieldList(designForm);
        // The list view's field list is replaced by the form's top-five field list.
        listViewModel.setFieldList(top5List);
        // 获取默认的排序配置
        List<OrderItem> orderList = listViewModel.getOrderList();
        // With no configured order, rows sort newest first by create_time.
        if (orderList == null || orderList.size() == 0) {
            orderList = new ArrayList<>();
            orderList.add(OrderItem.desc("create_time"));
        }
        // Merges the page's own order items with the configured ones; page must not be null at
        // this point.
        DesformQueryUtils.handleConfigSortInfo(page, orderList);
        result.setMessage("查询成功");
        Query query = new Query();
        List<Criteria> criteriaList = designFormListViewService.getQueryCriterias(username, designForm, superQuery, listViewModel);
        // All criteria are combined with AND into one query. With none, the query matches the
        // whole collection, deleted rows included.
        if (criteriaList != null && criteriaList.size() > 0) {
            Criteria criteria = new Criteria();
            criteria.andOperator(criteriaList);
            query = new Query(criteria);
            log.debug("MongoDB 查询条件: {}", query);
        }
        // The projection keeps only the fields handleTableQueryNeedFields picks, which always
        // include _id, create_by and create_time.
        Set<String> needFields = handleTableQueryNeedFields(designForm, listViewModel);
        // 只查询需要的字段
        query.fields().include(needFields.toArray(new String[0]));
        log.debug("MongoDB 查询字段: {}", query.getFieldsObject().toJson());
        // The list branch applies the page's sort itself, because list() takes no page.
        if (queryList) {
            DesformQueryUtils.withSortByOrders(page.orders(), query);
            result.setResult(this.list(queryDesformCode, query));
            long endTime3 = System.currentTimeMillis();
            log.info(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
        } else {
            // MongoDB 分页查询
            DesformPageVo<DesignFormData> res = new DesformPageVo<>(this.page(page, queryDesformCode, query));
            long endTime3 = System.currentTimeMillis();
            log.info(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
            // translate data
            JSONObject translData = this.translateListData(designForm, res.getRecords());
            long endTime4 = System.currentTimeMillis();
            log.info(" 4 翻译mogodb数据， 代码执行耗时：" + (endTime4 - endTime3) + "毫秒");
            // translData is the option map sent to the client alongside the records, so it can
            // show labels for values in the same response.
            res.setTranslData(translData);
            res.setHasSuperQuery(superQuery.hasQuery());
            // Passes true, so link record widgets also get a _dictRecords list, not only
            // single-mode link fields.
            if (superQuery.isQueryLinkField()) {
                this.queryLinkFieldData(designForm, res.getRecords(), true);
                long endTime5 = System.currentTimeMillis();
                log.info(" 5 翻译他表字段， 代码执行耗时：" + (endTime5 - endTime4) + "毫秒");
            }
            // 统计配置
            List<SummaryModel> summaryList = listViewModel.getSummaryList();
            if (summaryList != null && summaryList.size() > 0) {
                // Only entries with a type are computed. Each uses the same criteria list as the
                // page, so totals cover every matching row, not just the rows on this page.
                for (SummaryModel sm : summaryList) {
                    String type = sm.getType();
                    if (oConvertUtils.isNotEmpty(type)) {
                        String field = sm.getField();
                        String val = designFormListViewService.statisticalValue(queryDesformCode, field, type, criteriaList);
                        sm.setVal(val);
                    }
                }
            }
            res.setSummaryList(summaryList);
            long endTime5 = System.currentTimeMillis();
            log.info(" 6 计算合计， 代码执行耗时：" + (endTime5 - endTime4) + "毫秒");
            result.setResult(res);
        }
        long endTime6 = System.currentTimeMillis();
        log.info(" 7 开始——查询表单， 总计代码执行耗时：" + (endTime6 - startTime) + "毫秒");
        return result;
    }
    private static final Logger log = LoggerFactory.getLogger(DesignFormDataMongoServiceImpl.class);

    /**
     * Group-query counterpart of the method above. Criteria arrive as one Criteria tree from
     * getQueryCriteriasGroup, and a non-null operation type on desformExtentdParam switches to a
     * single aggregate result instead of a page.
     */
    private Result<?> queryPageOrList(String desformCode, Page<DesignFormData> page, DesformSuperQueryGroup superQueryGroup, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
        long startTime = System.currentTimeMillis();
        Result<Object> result = new Result<>();
        // 1. 查询表单
        DesignForm designForm = getDesignFormByCode(desformCode);
        long endTime1 = System.currentTimeMillis();
        log.info(" 1 查询设计表单， 代码执行耗时：" + (endTime1 - startTime) + "毫秒");
        if (designForm == null) {
            result.setCode(CommonConstant.SC_INTERNAL_NOT_FOUND_404);
            result.setMessage("表单不存在");
            result.setSuccess(false);
            return result;
        }
        String queryDesformCode = designForm.getDesformCode();
        if (DesformConstant.DESFORM_TYPE_SV.equals(designForm.getDesformType())) {
            // SV 类型的表单查询父表单的数据
            queryDesformCode = designForm.getParentCode();
        }
        // 2. 查询右侧的排序配置
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, desformExtentdParam.getListViewId(), desformExtentdParam.getUsername());
        long endTime2 = System.currentTimeMillis();
        log.info(" 2 查询右侧的排序配置， 代码执行耗时：" + (endTime2 - endTime1) + "毫秒");
        List<FieldOption> top5List = DesformQueryUtils.getTop5FieldList(designForm);
        listViewModel.setFieldList(top5List);
        List<OrderItem> orderList = listViewModel.getOrderList();
        if (orderList == null || orderList.size() == 0) {
            orderList = new ArrayList<>();
            orderList.add(OrderItem.desc("create_time"));
        }
        // 3. 处理前端传过来的排序信息和配置好的排序信息
        DesformQueryUtils.handleConfigSortInfo(page, orderList);

        result.setMessage("查询成功");

        // 查询mongo数据
        // 高级查询条件
        Query query = new Query();
        Criteria groupCriteria = designFormListViewService.getQueryCriteriasGroup(desformExtentdParam.getUsername(), designForm, superQueryGroup, listViewModel, desformExtentdParam);
        // A null group criteria leaves the query unfiltered.
        if (groupCriteria != null) {
            query = new Query(groupCriteria);
            log.debug("MongoDB 查询条件: {}", query);
        }
        // 查询的数据库字段
        Set<String> needFields = handleTableQueryNeedFields(designForm, listViewModel);
        query.fields().include(needFields.toArray(new String[0]));
        log.debug("MongoDB 查询字段: {}", query.getFieldsObject().toJson());
        Boolean queryList = false;
        if (queryList) {
            DesformQueryUtils.withSortByOrders(page.orders(), query);
            result.setResult(this.list(queryDesformCode, query));
            long endTime3 = System.currentTimeMillis();
            log.info(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
        } else if (desformExtentdParam.getOperationType() != null) {
            // 统计操作
            Object res = this.operation(desformCode, desformExtentdParam.getOperationType(), desformExtentdParam.getOperationField(), groupCriteria);
            // The aggregate runs against desformCode with the same group criteria, and its raw
            // value (a count or a field value) becomes the result.
            result.setResult(res);
            long endTime3 = System.currentTimeMillis();
            log.info(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
        } else {
            // 分页查询
            DesformPageVo<DesignFormData> res = new DesformPageVo<>(this.page(page, queryDesformCode, query));
            long endTime3 = System.currentTimeMillis();
            log.info(" 3 查询mogodb数据， 代码执行耗时：" + (endTime3 - endTime2) + "毫秒");
            // 翻译字典
            JSONObject translData = this.translateListData(designForm, res.getRecords());
            res.setTranslData(translData);
            long endTime4 = System.currentTimeMillis();
            log.info(" 4 翻译mogodb数据， 代码执行耗时：" + (endTime4 - endTime3) + "毫秒");
            // 高级查询
            res.setHasSuperQuery(superQueryGroup.hasQuery());
            // 查询他表字段
            if (desformExtentdParam.getQueryLinkField()) {
                // Unlike the single-query path, this passes false, so only single-mode link fields
                // get display text and no _dictRecords lists are added.
                this.queryLinkFieldData(designForm, res.getRecords());
                long endTime5 = System.currentTimeMillis();
                log.info(" 5 翻译他表字段， 代码执行耗时：" + (endTime5 - endTime4) + "毫秒");
            }
            // 根据列表视图配置的字段与type,计算合计值
            List<SummaryModel> summaryList = listViewModel.getSummaryList();
            if (summaryList != null && summaryList.size() > 0) {
                for (SummaryModel sm : summaryList) {
                    String type = sm.getType();
                    if (oConvertUtils.isNotEmpty(type)) {
                        String field = sm.getField();
                        // Summary values use the group criteria, so they span all matching rows
                        // rather than the current page.
                        String val = designFormListViewService.statisticalValue(queryDesformCode, field, type, groupCriteria);
                        sm.setVal(val);
                    }
                }
            }
            res.setSummaryList(summaryList);
            result.setResult(res);
            long endTime5 = System.currentTimeMillis();
            log.info(" 6 计算合计值， 代码执行耗时：" + (endTime5 - endTime4) + "毫秒");
        }

        return result;
    }

    /**
     * 获取列表查询需要的字段
     *
     * @param designForm
     * @param listViewModel
     * @return
     */
    private Set<String> handleTableQueryNeedFields(DesignForm designForm, ListViewModel listViewModel) {

        // 需要查询的字段
        Set<String> needFields = new HashSet<>();
        // 已取消勾选、不展示的字段
        Set<String> noNeedFields = new HashSet<>();

        // 筛选出已经取消勾选的字段
        List<BaseColumn> showColumnList = listViewModel.getShowColumnList();
        // A column whose show flag is explicitly false is excluded in both branches below. A
        // column with a null flag excludes nothing.
        if (!CollectionUtils.isEmpty(showColumnList)) {
            for (BaseColumn column : showColumnList) {
                if (column.getShow() != null && !column.getShow()) {
                    noNeedFields.add(column.getField());
                }
            }
        }

        // System columns only count in the non-custom branch below; a custom layout lists them in
        // columnList itself.
        List<BaseColumn> systemColumnList = listViewModel.getSystemColumnList();
        List<BaseColumn> columnList = listViewModel.getColumnList();

        // 自定义了显示列时按列配置取字段，否则按表单控件取字段
        if (listViewModel.isShowColumnIsDiy() && !CollectionUtils.isEmpty(columnList)) {

            // Custom column layout: only columns whose show flag is true are fetched, and a column
            // hidden in showColumnList is skipped even when marked shown here.
            for (BaseColumn column : columnList) {
                if (noNeedFields.contains(column.getField())) {
                    continue;
                }

                if (column.getShow() != null && column.getShow()) {
                    needFields.add(column.getField());
                }
            }

            // 列配置中存的是控件key，替换成对应的model
            if (!needFields.isEmpty()) {
                // Column settings hold widget keys, so each key found in the widget tree is
                // swapped for that widget's model, the Mongo field name. Keys with no matching
                // widget stay as they are.
                DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
                    String key = item.getString("key");
                    if (needFields.contains(key)) {
                        String model = item.getString("model");
                        needFields.remove(key);
                        needFields.add(model);
                    }
                });
            }

        } else {
            // 按控件顺序取字段
            AtomicInteger count = new AtomicInteger(0);
            //最大字段不能超过50个;
            DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
                // Stops adding fields after 50 models. With 60 eligible widgets, the first 50 in
                // tree order are fetched and the rest are left out of the projection.
                if (count.get() >= 50) {
                    return;
                } else {
                    String parentType = parent == null ? "" : parent.getString("type");
                    // Widgets inside a sub-table design are skipped because their values live
                    // inside the sub-table's own array field, which is fetched through the
                    // sub-table widget's model.
                    if (WidgetTypes.SUB_TABLE_DESIGN.getType().equals(parentType)) {
                        // 子表单
                        return;
                    }

                    String key = item.getString("key");
                    String model = item.getString("model");
                    if (!noNeedFields.contains(key) && !noNeedFields.contains(model)) {
                        // Link fields are fetched only when saved with the record (saveType
                        // "save"). Other link fields have no stored value and are filled in at
                        // read time.
                        if (WidgetTypes.LINK_FIELD == type){
                            // 仅允许数据同步的关联字段
                            JSONObject options = item.getJSONObject("options");
                            if (!"save".equals(options.getString("saveType"))){
                                return;
                            }
                        }
                        // model为空的字段不查询
                        if (oConvertUtils.isEmpty(model)) {
                            // A widget without a model has no field to fetch and does not count
                            // toward the 50-field limit.
                            return;
                        }
                        needFields.add(model);
                        count.incrementAndGet();
                    }
                }
            });

            // System columns marked as shown are added on top of the widget fields.
            if (!CollectionUtils.isEmpty(systemColumnList)) {
                for (BaseColumn baseColumn : systemColumnList) {
                    if (baseColumn.getShow() != null && baseColumn.getShow()) {
                        needFields.add(baseColumn.getField());
                    }
                }
            }
        }


        // 标题字段始终查询
        if (oConvertUtils.isNotEmpty(listViewModel.getTitleField())) {
            // The list view's title field is fetched even when no column shows it.
            needFields.add(listViewModel.getTitleField());
        }

        // id和创建相关字段
        needFields.add("_id");
        // _id, create_by and create_time are always included, which keeps row identity and the
        // default create_time sort working whatever the view hides.
        needFields.add("create_by");
        needFields.add("create_time");

        return needFields;

    }

    /**
     * 保存到关联的 cgform
     * @param designFormData
     */
    private void saveToCgform(DesignFormData designFormData, JSONArray dataList, HttpMethod method) throws Exception {
        // Only records bound to an online form code are mirrored; otherwise the method does
        // nothing.
        String onlineFormCode = designFormData.getOnlineFormCode();
        if (oConvertUtils.isNotEmpty(onlineFormCode)) {
            // 保存有关联 cgform 信息需要处理数据
            // 1. 对象和数组数据转成字符串
            JSONObject onlinePostJson = JSON.parseObject(designFormData.getDesformDataJson());
            // Works on a fresh parse of desformDataJson, so the conversions below never change the
            // record that will be stored in Mongo.
            for (String key : onlinePostJson.keySet()) {
                Object item = onlinePostJson.get(key);
                // Nested values become JSON text first, so an object value is stored as its JSON
                // string. Sub-table arrays are read back below with getJSONArray, which parses
                // that text into an array again.
                if (item instanceof JSONObject || item instanceof JSONArray) {
                    onlinePostJson.put(key, JSON.toJSONString(item));
                }
            }

            // Splits the widget list into main widgets and sub-table widgets, the latter keyed by
            // sub-table model.
            DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByDataList(dataList);

            // 主表
            saveToOnlineComma(onlinePostJson, widgetList.main);

            // 子表
            for (String subKey : widgetList.sub.keySet()) {
                // Each sub-table row is converted with that sub-table's own widgets, and the
                // parsed array is stored back in place of its JSON text.
                JSONArray subDataList = onlinePostJson.getJSONArray(subKey);
                if (subDataList == null) {
                    continue;
                }
                for (int i = 0; i < subDataList.size(); i++) {
                    JSONObject subDataJson = subDataList.getJSONObject(i);
                    saveToOnlineComma(subDataJson, widgetList.sub.get(subKey));
                }
                onlinePostJson.put(subKey, subDataList);
            }

            String cgformId;
            // 2. 转发到 cgform 对应表中
            if (method == HttpMethod.POST) {
                // POST creates the online row and returns its id. Edits use PUT, with the existing
                // online id placed under "id".
                cgformId = onlineBaseExtApi.cgformPostCrazyForm(onlineFormCode, onlinePostJson);
            } else {
                onlinePostJson.put("id", designFormData.getOnlineFormDataId());
                cgformId = onlineBaseExtApi.cgformPutCrazyForm(onlineFormCode, onlinePostJson);
            }
            // The online id is kept on the record, so a later edit or delete reaches the same
            // online row.
            designFormData.setOnlineFormDataId(cgformId);
        }
    }

    /**
     * 插入online业务表
     * @param dataJson
     * @param widgetList
     */
    private void saveToOnlineComma(JSONObject dataJson, List<DesformWidget> widgetList) {
        // Flattens designer values into the plain strings an online table column holds, one widget
        // type at a time, then moves "link#field" models into one-to-one sub-table rows.
        for (DesformWidget widget : widgetList) {
            WidgetTypes type = widget.getType();
            String model = widget.getModel();
            // Any parse or cast failure, such as a single-select value that is plain text rather
            // than JSON, is ignored, and the original value stays in place.
            try {
                // Values are read as strings and reparsed, so JSON text produced by saveToCgform
                // turns back into arrays or objects.
                Object parseData = JSON.parse(dataJson.getString(model));
                // Multi-value choices are joined with commas, so ["a","b"] becomes "a,b".
                if ((type == WidgetTypes.CHECKBOX || type == WidgetTypes.SELECT)) {
                    List<String> data = ((JSONArray) parseData).toJavaList(String.class);
                    dataJson.put(model, String.join(",", data));
                } else if (type == WidgetTypes.IMGUPLOAD || type == WidgetTypes.FILE_UPLOAD) {
                    // Upload values are arrays of objects; only each url is kept, and the urls are
                    // joined with commas.
                    List<String> data = ((JSONArray) parseData).stream().map(v -> ((JSONObject) v).getString("url")).collect(Collectors.toList());
                    dataJson.put(model, String.join(",", data));
                } else if(type == WidgetTypes.DATE){
                    // Only dates stored as timestamps are reformatted, using the widget's own
                    // format. Other dates pass through unchanged.
                    if (widget.getOptions().getTimestamp()) {
                        String format = widget.getOptions().getFormat();
                        dataJson.put(model, DateUtils.formatDate(new Date(Long.parseLong(parseData.toString())), format));
                    }
                } else if (type == WidgetTypes.SELECT_USER || type == WidgetTypes.SELECT_DEPART || type == WidgetTypes.ORG_ROLE) {
                    // User, depart and role values are joined only when they parsed as a list. A
                    // plain string stays as it is.
                    if (parseData instanceof List) {
                        List<String> data = ((JSONArray) parseData).toJavaList(String.class);
                        dataJson.put(model, String.join(",", data));
                    }
                } else if(parseData!= null && type == WidgetTypes.LOCATION) {
                    // A location object becomes "title - address".
                    JSONObject dataTemp = (JSONObject) parseData;
                    String title = dataTemp.getString("title");
                    String address = dataTemp.getString("address");
                    dataJson.put(model, title + " - " + address);
                }
            } catch (Exception ignored) {
            }

            // save 的关联字段对应的一对一子表
            if (model.contains("#")) {
                // A model "abc#name" holding "x" is moved to dataJson["sub-table-one2one_abc"] =
                // [{"name":"x"}] and its original key is removed. Other "abc#..." models fill the
                // same first row.
                String[] splitStr = model.split("#");
                String subTableName = "sub-table-one2one_" + splitStr[0];
                String subTableModel = splitStr[1];
                JSONArray subDataList = dataJson.getJSONArray(subTableName);
                if (subDataList == null) {
                    subDataList = new JSONArray();
                    subDataList.add(new JSONObject());
                    dataJson.put(subTableName, subDataList);
                }
                JSONObject subData = subDataList.getJSONObject(0);
                subData.put(subTableModel, dataJson.get(model));

                dataJson.remove(model);
            }
        }
    }


    /**
     * Same as the three-argument form, without link record text lists.
     */
    @Override
    public void queryLinkFieldData(DesignForm designForm, List<DesignFormData> records) {
        queryLinkFieldData(designForm, records, false);
    }

	/**
	 * Adds display text for link fields and link records to a page of records in two passes. It
	 * first plans one lookup per link field whose link record widget is in single mode, plus one
	 * per link record widget when handleLinkRecord is true. It then gathers every referenced id
	 * per source form across all records, loads and translates each source once, and writes
	 * <model>_dictText (and, for link records, <model>_dictRecords) into each record.
	 */
	@Override
	public void queryLinkFieldData(DesignForm designForm, List<DesignFormData> records, boolean handleLinkRecord) {
		if (CollectionUtils.isEmpty(records)) {
			return;
		}
		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray designList = designJson.getJSONArray("list");

		Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);
		List<JSONObject> linkRecordList = specialWidgets.get(WidgetTypes.LINK_RECORD);
		// Without link record widgets there is nothing to resolve.
		if (CollectionUtils.isEmpty(linkRecordList)) {
			return;
		}
		List<JSONObject> linkFieldList = specialWidgets.get(WidgetTypes.LINK_FIELD);
		if (linkFieldList == null) {
			linkFieldList = new ArrayList<>();
		}
		// With no link fields, and link records not requested, no lookup would be planned.
		if (!handleLinkRecord && CollectionUtils.isEmpty(linkFieldList)) {
			return;
		}

		List<JSONObject> waitQueryList = new ArrayList<>();
		for (JSONObject linkFieldWidget : linkFieldList) {
			JSONObject options = linkFieldWidget.getJSONObject("options");
			String showField = options.getString("showField");
			if (oConvertUtils.isEmpty(showField)) {
				continue;
			}
			// Finds, by widget key, the link record widget that this link field reads through.
			String linkRecordKey = options.getString("linkRecordKey");
			JSONObject linkRecordWidget = linkRecordList.stream()
					.filter(v -> v.getString("key").equals(linkRecordKey))
					.findFirst()
					.orElse(null);
			if (linkRecordWidget == null) {
				continue;
			}
			JSONObject linkRecordOptions = linkRecordWidget.getJSONObject("options");
			String showMode = linkRecordOptions.getString("showMode");
			// Multi-record links are skipped here, because a link field shows one value taken from
			// the first linked id.
			if (!"single".equals(showMode)) {  // 只支持单条记录的情况
				continue;
			}

			JSONObject waitQuery = new JSONObject();
			waitQuery.put("linkFieldModel", linkFieldWidget.getString("model"));
			waitQuery.put("linkRecordModel", linkRecordWidget.getString("model"));
			waitQuery.put("showField", showField);
			waitQuery.put("sourceCode", linkRecordOptions.getString("sourceCode"));
			waitQueryList.add(waitQuery);
		}

		if (handleLinkRecord) {
			// A link record entry maps onto itself: its own model supplies the ids, and its
			// titleField supplies the text.
			for (JSONObject linkRecordWidget : linkRecordList) {
				String model = linkRecordWidget.getString("model");
				JSONObject options = linkRecordWidget.getJSONObject("options");
				JSONObject waitQuery = new JSONObject();
				waitQuery.put("linkFieldModel", model);
				waitQuery.put("linkRecordModel", model);
				waitQuery.put("showField", options.getString("titleField"));
				waitQuery.put("sourceCode", options.getString("sourceCode"));
				waitQuery.put("isLinkRecord", true);
				waitQueryList.add(waitQuery);
			}
		}

		if (waitQueryList.isEmpty()) {
			return;
		}

		Map<String, List<JSONObject>> cacheLinkRecordData = new HashMap<>();
		Map<String, Set<String>> queryDataMap = new HashMap<>();
		// First pass: collect the ids to load, per source code, from every record.
		for (DesignFormData record : records) {
			JSONObject desformData = record.getDesformData();

			for (JSONObject waitQuery : waitQueryList) {
				String sourceCode = waitQuery.getString("sourceCode");
				String linkRecordModel = waitQuery.getString("linkRecordModel");
				Object linkRecordValue = desformData.get(linkRecordModel);
				if (linkRecordValue == null) {
					continue;
				}

				List<String> linkRecordDataIds;
				// A single id stored as a string is normalized to a one-element list and written
				// back, which the second pass relies on when it reads the field as an array. A
				// value of any other type is logged and skipped.
				if (linkRecordValue instanceof String) {
					linkRecordDataIds = new ArrayList<>();
					linkRecordDataIds.add((String) linkRecordValue);
				} else if (linkRecordValue instanceof List) {
					linkRecordDataIds = desformData.getJSONArray(linkRecordModel).toJavaList(String.class);
				} else {
					log.warn("无法识别的关联记录值类型（" + linkRecordValue + ")");
					continue;
				}

				if (CollectionUtils.isEmpty(linkRecordDataIds)) {
					continue;
				}
				desformData.put(linkRecordModel, linkRecordDataIds);

				Set<String> queryDataIds = new HashSet<>();
				for (String linkRecordDataId : linkRecordDataIds) {
					if (oConvertUtils.isEmpty(linkRecordDataId)) {
						continue;
					}
					queryDataIds.add(linkRecordDataId);
				}
				// Ids from different records and fields for the same source form share one set, so
				// each source is queried once with $in and duplicate ids collapse.
				if (CollectionUtils.isEmpty(queryDataMap.get(sourceCode))) {
					queryDataMap.put(sourceCode, queryDataIds);
				} else {
					queryDataMap.get(sourceCode).addAll(queryDataIds);
				}
			}
		}

		for (String sourceCode : queryDataMap.keySet()) {
			// Source rows are translated so that their own _dictText values, such as dictionary
			// labels, can serve as display text.
			DesignForm sourceForm = designFormService.getByCode(sourceCode);
			Set<String> queryDataIds = queryDataMap.get(sourceCode);
			// getByIds returns null for an empty id set. Both null and empty results are skipped
			// below.
			List<DesignFormData> queryDataList = getByIds(sourceCode, queryDataIds);
			if (sourceForm != null && !CollectionUtils.isEmpty(queryDataList)) {
				translateListData(sourceForm, queryDataList);
			}

			List<JSONObject> linkRecordData = cacheLinkRecordData.get(sourceCode);
			if (linkRecordData == null) {
				linkRecordData = new ArrayList<>();
			}
			if (!CollectionUtils.isEmpty(queryDataList)) {
				for (DesignFormData designFormData : queryDataList) {
					linkRecordData.add(designFormData.getDesformData());
				}
			}
			cacheLinkRecordData.put(sourceCode, linkRecordData);
		}

		// Second pass: fill display text for each record from the cached source rows.
		for (DesignFormData record : records) {
			JSONObject desformData = record.getDesformData();

			for (JSONObject waitQuery : waitQueryList) {
				String showField = waitQuery.getString("showField");
				String sourceCode = waitQuery.getString("sourceCode");
				String linkFieldModel = waitQuery.getString("linkFieldModel");
				String linkRecordModel = waitQuery.getString("linkRecordModel");
				boolean isLinkRecord = waitQuery.getBooleanValue("isLinkRecord");

				Object linkRecordValue = desformData.get(linkRecordModel);
				if (linkRecordValue == null) {
					continue;
				}
				// Reads the list that the first pass wrote back.
				List<String> linkRecordDataIds = desformData.getJSONArray(linkRecordModel).toJavaList(String.class);
				if (CollectionUtils.isEmpty(linkRecordDataIds)) {
					continue;
				}

				List<JSONObject> linkRecordData = cacheLinkRecordData.get(sourceCode);
				if (CollectionUtils.isEmpty(linkRecordData)) {
					continue;
				}
				// Only the first id drives <model>_dictText, so ids ["a","b"] show the text of
				// record "a".
				String linkRecordDataId = linkRecordDataIds.get(0);
				if (oConvertUtils.isEmpty(linkRecordDataId)) {
					continue;
				}

				Object dictValue = transLinkRecordDataById(linkRecordDataId, linkRecordData, showField);
				desformData.put(linkFieldModel + "_dictText", dictValue);
				
				// For link records, every id gets an {id, text} entry, reusing the text already
				// found for the first id. An id with no loaded row gets null text.
				if (isLinkRecord) {
					List<JSONObject> recordsList = new ArrayList<>();
					for (String id : linkRecordDataIds) {
						JSONObject item = new JSONObject();
						Object tempValue;
						if (id.equals(linkRecordDataId)) {
							tempValue = dictValue;
						} else {
							tempValue = transLinkRecordDataById(id, linkRecordData, showField);
						}
						item.put("id", id);
						item.put("text", tempValue);
						recordsList.add(item);
					}
					desformData.put(linkFieldModel + "_dictRecords", recordsList);
				}
			}
		}
	}

	/**
	 * Returns the display value of one linked row: its showField _dictText when non-empty,
	 * otherwise the raw showField value. An empty id, or an id not among the loaded rows, gives
	 * null.
	 */
	private Object transLinkRecordDataById(String dataId, List<JSONObject> linkRecordData, String showField) {
		if (oConvertUtils.isEmpty(dataId)) {
			return null;
		}
		JSONObject linkRecord = linkRecordData.stream()
				.filter(v -> dataId.equals(v.getString("_id")))
				.findFirst()
				.orElse(null);
		if (linkRecord == null) {
			return null;
		}

		JSONObject tempObject = new JSONObject();
		String dictField = showField + "_dictText";
		String dictValue = linkRecord.getString(dictField);
		if (oConvertUtils.isNotEmpty(dictValue)) {
			tempObject.put("value", dictValue);
		} else {
			tempObject.put("value", linkRecord.get(showField));
			beautifyArrayData(tempObject, 0);
		}
		return tempObject.get("value");
	}

	/**
	 * Creates one record. isExternal marks a submission through an external link, which matters
	 * only when the notice mode is "external". Failures after validation are rethrown as
	 * JeecgBootException, and rollbackFor Exception marks the Spring transaction for rollback on
	 * any of them.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<?> addOne(DesignFormData designFormData, boolean isExternal) {
		if (designFormData == null) {
			return Result.error("designFormData 不能为空！");
		}

		String desformCode = designFormData.getDesformCode();
		if (StringUtil.isEmpty(desformCode)) {
			return Result.error("必须传递 desformCode 参数");
		}
		// Id, code and name are copied from the stored form rather than taken from the request.
		DesignForm designForm = getDesignFormByCode(desformCode);
		if (designForm == null) {
			return Result.error("表单设计器（" + desformCode + "）不存在");
		}
		designFormData.setDesformId(designForm.getId());
		designFormData.setDesformCode(designForm.getDesformCode());
		designFormData.setDesformName(designForm.getDesformName());

		// 获取设计表单的设计JSON
		JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONArray designList = designJson.getJSONArray("list");

		// 保存关联记录的临时数据
		if (!saveLinkRecordTempData(designFormData)) {
			// Temporary linked rows are saved first, because that step replaces their "temp-" ids
			// with real ones in this record's data before anything else reads it.
			throw new JeecgBootException("保存关联记录的临时数据失败");
		}

		// 补全特殊字段数据
		Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);
		// Order matters here. The auto number is generated before text compose, so a composed
		// value can include it. Sub-table rows then get ids, and only after that are formulas
		// recalculated with FORCE_RECALC_TYPES forced.
		fullAutoNumber(desformCode, specialWidgets.get(WidgetTypes.AUTO_NUMBER), designFormData);
		fullTextCompose(desformCode, specialWidgets, designFormData);
		fullSubTableDataId(desformCode, specialWidgets.get(WidgetTypes.SUB_TABLE_DESIGN), designFormData);
		handlerExpressionVal(designFormData, DesformConstant.FORCE_RECALC_TYPES);

		// 保存到Online表单
		HttpMethod method = HttpMethod.POST;
		// The online copy is written before the Mongo record, so if it fails the add stops with an
		// exception and nothing is stored in Mongo.
		try {
			saveToCgform(designFormData, designList, method);
		} catch (Exception e) {
			log.error("同步保存到Online表单失败", e);
			throw new JeecgBootException("同步保存到Online表单失败：" + e.getMessage());
		}
		// A record whose id is the string "ONLINE-DATA-TEMP-ID" is only written to the online
		// table; the method returns here and stores nothing in Mongo.
		if ("ONLINE-DATA-TEMP-ID".equals(designFormData.getId())) {
			return Result.OK("添加成功", designFormData.getId());
		}

		try {
			// A record of a sub-type form is stored in its parent's collection, under the parent's
			// id and code.
			if (CommonConstant.DESIGN_FORM_TYPE_SUB.equals(designForm.getDesformType())) {
				designFormData.setDesformId(designForm.getParentId());
				designFormData.setDesformCode(designForm.getParentCode());
			} else {
				designFormData.setDesformId(designForm.getId());
			}
			designFormData.setDesformName(designForm.getDesformName());
			// designFormData.getId() is read after this save for the result, the link updates and
			// the logs.
			this.save(designFormData.getDesformCode(), designFormData);

			JSONObject config = designJson.getJSONObject("config");
			// With transactional set in the form config, a failed custom-URL push throws and
			// aborts the add. Otherwise the failure is only reported back as customURLFail.
			boolean transactional = config.getBooleanValue("transactional");

			// 推送到自定义接口
			boolean customUrlFail = saveToCustomUrl(designFormData, designForm, method, transactional);

			// 发送通知
			sendReportNotice(designFormData, designForm, designList, config, isExternal);

			// 关联记录双向添加
			linkRecordTwoWay(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), designFormData, null, "UPDATE");

			// The insert log runs on cachedThreadPool. The process signal is sent only when the
			// record's triggerProcess flag is set.
			pushInsertDataLogAsync(desformCode, designFormData);
			signalStartProcess("add", designFormData, desformCode, designFormData.isTriggerProcess());
			JSONObject result = new JSONObject();
			result.put("dataId", designFormData.getId());
			result.put("customURLFail", customUrlFail);
			return Result.OK("添加成功！", result);
		} catch (Exception e) {
			// Any failure after the save, including a transactional custom-URL failure, is logged
			// and rethrown.
			log.error(e.getMessage(), e);
			throw new JeecgBootException("操作失败：" + e.getMessage());
		}
	}

	/**
	 * Shortcut for internal submissions, with isExternal false.
	 */
	@Override
	@Transactional(rollbackFor = Exception.class)
	public Result<?> addOne(DesignFormData designFormData) {
		return addOne(designFormData, false);
	}

	/**
	 * Sends a process-engine signal for add, update or delete when isTriggerProcess is true,
	 * naming the user from the current request's token. Update and delete signals carry a copy of
	 * the given data, which callers pass as the old record; add signals carry none.
	 */
	private void signalStartProcess(String action, DesignFormData oldFormData, String formKey, Boolean isTriggerProcess) {
		log.info(" 触发简流事件 formKey={}，action={},data={}", formKey, action, oldFormData);
		log.info(" 触发简流事件 —— 是否允许触发流程状态 isTriggerProcess={}", isTriggerProcess);
		try {
			if (isTriggerProcess) {
				HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
				String username = JwtUtil.getUserNameByToken(request);
				DesignFormDataVo vo = new DesignFormDataVo();
				BeanUtils.copyProperties(oldFormData, vo);
				if ("delete".equals(action) || "update".equals(action)) {
					signalProcessStartApi.signalStartProcess(action, oldFormData.getId(), vo, formKey, username);
				} else {
					signalProcessStartApi.signalStartProcess(action, oldFormData.getId(), null, formKey, username);
				}
			}
		} catch (NoSuchBeanDefinitionException e) {
			// A NoSuchBeanDefinitionException from the lazy process proxy means no process module
			// is present. It is logged as a warning and the caller carries on.
			log.warn("不支持低代码模式，触发流程！");
		}
	}

	/**
	 * Groups the widgets that need save-time handling by type, walking the tree recursively. A
	 * type with no widgets gets no key, so callers receive null and check for it.
	 */
	private Map<WidgetTypes, List<JSONObject>> getSpecialWidgets(JSONArray designList) {
		Map<WidgetTypes, List<JSONObject>> map = new HashMap<>();
		DesformUtils.recursiveAllWidget(designList, (type, item, parent) -> {
			switch (type) {
				case LINK_RECORD:
				case AUTO_NUMBER:
				case LINK_FIELD:
				case TEXT_COMPOSE:
				case SUB_TABLE_DESIGN:
					map.computeIfAbsent(type, v -> new ArrayList<>()).add(item);
					break;
			}
		});
		return map;
	}

	/**
	 * Gives every sub-table row without an _id a fresh IdWorker id, so later edits can match old
	 * and new rows by _id when building the change log.
	 */
	private void fullSubTableDataId(String desformCode, List<JSONObject> widgets, DesignFormData designFormData) {
		if (widgets == null || widgets.isEmpty()) {
			return;
		}
		JSONObject models = designFormData.getDesformData();
		for (JSONObject widget : widgets) {
			String model = widget.getString("model");
			JSONArray subDataList = models.getJSONArray(model);
			if (subDataList == null || subDataList.isEmpty()) {
				continue;
			}
			for (int i = 0; i < subDataList.size(); i++) {
				JSONObject subData = subDataList.getJSONObject(i);
				if (oConvertUtils.isEmpty(subData.getString("_id"))) {
					subData.put("_id", IdWorker.getIdStr());
				}
			}
		}
	}


    /**
     * 自动编码填值
     * @param desformCode
     * @param widgets
     * @param designFormData
     */
    private synchronized void fullAutoNumber(String desformCode, List<JSONObject> widgets, DesignFormData designFormData) {
        // Builds each auto-number widget's value from its ordered rules (counter, date, fixed
        // text, another field's value) and writes it into the record. synchronized serializes the
        // read-increment-write of the Redis counters for calls on this service instance. With no
        // auto-number widgets the record is left untouched.
        if(widgets == null || widgets.isEmpty()) {
            return;
        }
        // Works on a fresh parse of desformDataJson and writes it back once, at the end.
        JSONObject dataJson = JSON.parseObject(designFormData.getDesformDataJson());
        // 执行编码自动填值
        for(JSONObject widget : widgets) {
            String widgetKey = widget.getString("key");
            String model = widget.getString("model");
            JSONArray numberRules = widget.getJSONObject("options").getJSONArray("numberRules");
            StringBuilder valueBuilder = new StringBuilder();
            // 构造编码值
            for(int i=0;i<numberRules.size(); i++) {
                // Rule types append in order. For example, text "NO-", a create_date rule with
                // format yyyyMMdd and a 4-digit counter give "NO-" followed by the date digits and
                // "0001".
                JSONObject rule = numberRules.getJSONObject(i);
                String type = rule.getString("type");
                switch (type) {
                    case "number":
                        // 流水号
                        // 获取流水号起始值
                        int start = rule.getIntValue("start") - 1;
                        // 获取流水号值,  前缀 + 单据Key + 编码字段Key
                        Integer mode = rule.getInteger("mode");
                        // One counter per form and widget key, stored in Redis as JSON {value,
                        // time}. A missing counter starts at start - 1, so the first increment
                        // yields start exactly: start 1 gives 1.
                        String redisKey = "sys:desform:auto-number:"
                                + desformCode
                                + ":" + widgetKey;
                        Object cacheObj = redisUtil.get(redisKey);
                        JSONObject cacheJson;
                        if(cacheObj == null) {
                            cacheJson = new JSONObject();
                            cacheJson.put("value", start);
                        }else {
                            cacheJson = JSON.parseObject(cacheObj.toString());
                        }
                        // 判断值的重置规则
                        Integer reset = rule.getInteger("reset");
                        // A counter without a time reads 0, the epoch, so any reset rule resets
                        // it. That is harmless, because such a counter already holds start - 1.
                        Date lastDate = new Date(cacheJson.getLongValue("time"));
                        // Reset rules compare the last use time with now. On a new day, week,
                        // month or year the counter falls back to start - 1 before the increment.
                        if(DesformConstant.AUTO_NUMBER_RESET_TYPE_DAY.equals(reset)) {
                            // 按天重置
                            if(!DateUtils.isSameDay(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        }else if(DesformConstant.AUTO_NUMBER_RESET_TYPE_WEEK.equals(reset)) {
                            // 按周重置
                            if(!DateUtils.isSameWeek(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        }else if(DesformConstant.AUTO_NUMBER_RESET_TYPE_MONTH.equals(reset)) {
                            // 按月重置
                            if(!DateUtils.isSameMonth(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        }else if(DesformConstant.AUTO_NUMBER_RESET_TYPE_YEAR.equals(reset)) {
                            // 按年重置
                            if(!DateUtils.isSameYear(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        }
                        // 执行递增
                        Integer value = cacheJson.getInteger("value");
                        // ++value also updates the local variable, so the number appended below is
                        // the new one. It is saved together with the current time.
                        cacheJson.put("value", ++value);
                        // 保存最新值
                        cacheJson.put("time", new Date().getTime());
                        redisUtil.set(redisKey, cacheJson.toJSONString(), 0L);
                        // Mode 1 appends the plain number. Any other mode zero-pads it to the
                        // rule's length.
                        if(DesformConstant.AUTO_NUMBER_MODE_1.equals(mode)) {
                            // 流水号直接输出
                            valueBuilder.append(value);
                        }else {
                            // 根据流水位数补全
                            Integer length = rule.getInteger("length");
                            boolean continueFlag = rule.getBooleanValue("continue");
                            // "%0<length>d" pads with zeros, so length 4 and value 7 give "0007".
                            String text = String.format("%0" + length + "d", value);
                            // 判断补位后位数是否超出流水长度
                            if(text.length() > length && !continueFlag) {
                                // 如果超出流水长度，则重置为0
                                text = String.format("%0" + length + "d", 0);
                                // Overflow without continue: with length 3, value 1000 produces
                                // "000" and the stored value becomes 0, so the next record gets
                                // "001". With continue set, the longer "1000" is kept and counting
                                // goes on.
                                cacheJson.put("value", 0);
                                redisUtil.set(redisKey, cacheJson.toJSONString(), 0L);
                            }
                            valueBuilder.append(text);
                        }
                        break;
                    case "create_date":
                        // 日期
                        String format = rule.getString("format");
                        if("custom".equals(format)) {
                            // A "custom" format takes its pattern from formatCustom. An empty
                            // pattern appends nothing.
                            format = rule.getString("formatCustom");
                        }
                        if(oConvertUtils.isNotEmpty(format)) {
                            // 格式化当前时间
                            valueBuilder.append(DateUtils.formatDate(new Date(), format));
                        }
                        break;
                    case "text":
                        // 固定文本
                        String text = rule.getString("text");
                        if(oConvertUtils.isNotEmpty(text)) {
                            valueBuilder.append(text);
                        }
                        break;
                    case "field":
                        // 字段值
                        String fieldModel = rule.getString("model");
                        if(oConvertUtils.isNotEmpty(fieldModel)) {
                            // A field rule copies another field's current value from the data
                            // parsed above.
                            String fieldValue = dataJson.getString(fieldModel);
                            valueBuilder.append(fieldValue);
                        }
                        break;
                }
            }
            // 设置编码值
            dataJson.put(model, valueBuilder.toString());
        }
        designFormData.setDesformDataJson(dataJson.toJSONString());
    }



    /**
     * 文本组合自动填值
     * @param desformCode
     * @param specialWidgets
     * @param designFormData
     */
    private void fullTextCompose(String desformCode, Map<WidgetTypes, List<JSONObject>> specialWidgets, DesignFormData designFormData) {
        // Expands placeholders in text-compose fields. In PLACE_PATTERN, group 0 is the whole
        // placeholder and group 1 the referenced model; each placeholder is replaced by that
        // field's value, or by an empty string when the field is absent. Fields with an empty
        // value are skipped.
        List<JSONObject> widgets = specialWidgets.get(WidgetTypes.TEXT_COMPOSE);
        if(widgets == null || widgets.isEmpty()) {
            return;
        }
        JSONObject models = designFormData.getDesformData();
        for(JSONObject widget : widgets) {
            String model = widget.getString("model");
            String value = models.getString(model);
            if(oConvertUtils.isEmpty(value)) {
                continue;
            }
            // 替换占位符
            Matcher matcher = DesformConstant.PLACE_PATTERN.matcher(value);
            // The matcher scans the original text while value collects the replacements, and
            // replace swaps every occurrence of a placeholder at once.
            while(matcher.find()) {
                String phText = matcher.group(0);
                String phModel = matcher.group(1);
                String phValue = models.getString(phModel);
                if(phValue == null) {
                    phValue = "";
                }
                value = value.replace(phText, phValue);
            }
            models.put(model, value);
        }
    }





    /**
     * 双向关联字段 保存\更新 后事件处理
     * <p>
     * 双向关联事件传值说明：
     * 情况1 非双向关联字段：newData 和 oldData 都为null
     * 情况2 双向关联字段：
     * 情况2.1 数据新增：newData保存新保存的数据，oldData为null；
     * 情况2.2 数据编辑：newData为修改后新数据，oldData为修改前的数据；
     * </p>
     * 1、更新关联数据：保存或更新时，自动把关联的数据也绑定新数据主键id到指定字段
     * 2、其他数据关联的数据，再次更新这条数据时候，自动取消关联的数据：绑定自己id到其他数据指定的字段里时，如果取消了该关联，就要把它移除
     *
     * @param desformCode 当前更新的表单
     * @param widgets     双向关联字段组件信息
     * @param designFormData      当前表单数据内容
     * @param oldFormData 编辑数据时，旧数据内容
     * @param actionType  操作类型 UPDATE、DELETE、LOGIC_DELETE
     */
    private synchronized void linkRecordTwoWay(String desformCode, List<JSONObject> widgets, DesignFormData designFormData, DesignFormData oldFormData, String actionType) {
        // Keeps the back-reference field (twoWayModel) on linked records in step with this
        // record's link record fields. For each widget with a twoWayModel, it compares the ids
        // linked before (from the old data, or the same data when no old data is given) with those
        // linked now. It deletes or logically deletes sub-table rows as needed, then loads every
        // old and new linked record and adds or removes this record's id in that record's
        // twoWayModel array. Re-entry from removeBatchByIds on the same thread is allowed by
        // Java's reentrant monitors.
        if(widgets == null || widgets.isEmpty()) {
            return;
        }
        // 是否为删除动作：包含物理和逻辑删除
        boolean isDelete = "DELETE".equals(actionType);
        // 是否为逻辑删除
        boolean isLogicDelete = "LOGIC_DELETE".equals(actionType);
        // Logical deletes count as deletes in every branch below.
        isDelete = isDelete || isLogicDelete;
        // 新数据
        JSONObject newData = designFormData.getDesformData();
        // 旧数据
        JSONObject oldData = null;
        if(oldFormData != null) {
            oldData = oldFormData.getDesformData();
        }
        // Without old data, old and new ids are identical, so nothing counts as removed. Adds and
        // deletes rely on this.
        if(oldData == null) {
            oldData = newData;
        }
        for(JSONObject widget : widgets) {
            JSONObject options = widget.getJSONObject("options");
            String twoWayModel = options.getString("twoWayModel");
            // 双向关联字段为空时
            if(oConvertUtils.isEmpty(twoWayModel)) {
                continue;
            }
            String model = widget.getString("model");
            log.info("---自动更新双向关联数据---字段: desformCode={}，twoWayModel={}， model={}", desformCode, twoWayModel, model);
            log.debug("---自动更新双向关联数据---字段: options={}", options);

            // For example, old ["A","B"] and new ["B","C"] give needToDeleteDataIds ["A"].
            List<String> oldDataIds = getRelationFieldDataIds(oldData, model);
            // 子表数据是更新后需要保存的最新的子表主键ID
            List<String> newDataIds = getRelationFieldDataIds(newData, model);
            // 子表数据是删除后需要删除的数据主键ID
            List<String> needToDeleteDataIds = new ArrayList(oldDataIds);
            needToDeleteDataIds.removeAll(newDataIds);

            String sourceCode = options.getString("sourceCode");
            boolean isSubTable = widget.getBooleanValue("isSubTable");
            // Deleting a record whose link is a sub-table cascades. The linked sub rows (old and
            // new ids are the same here) are removed physically or logically, and no
            // back-reference work follows for that widget.
            if(isSubTable && isDelete) {
                // 删除子表数据
                if(isLogicDelete) {
                    removeBatchLogicallyByIds(sourceCode, newDataIds);
                }else {
                    removeBatchByIds(sourceCode, newDataIds);
                }
                continue;
            }else {
                // On update, sub-table rows that are no longer linked are logically deleted.
                if(isSubTable && !needToDeleteDataIds.isEmpty()) {
                    // 子表数据更新后，移除的子表数据，需要逻辑删除
                    removeBatchLogicallyByIds(sourceCode, needToDeleteDataIds);
                }
            }

            List<DesignFormData> updateDataList = new ArrayList<>();
            // 查询所有关联的数据
            List<String> newAndOldDataIds = new ArrayList<>();
            newAndOldDataIds.addAll(oldDataIds);
            newAndOldDataIds.addAll(newDataIds);
            // The combined list may repeat ids, but the $in query returns each record once.
            // getByIds returns null only when both lists are empty.
            List<DesignFormData> sourceDataList = getByIds(sourceCode, newAndOldDataIds);
            if(sourceDataList == null) {
                continue;
            }
            // Continuing the example for this record X: A contains X and is in
            // needToDeleteDataIds, so X is removed; B contains X but is still linked, so it is
            // skipped; C lacks X, so X is added. On a delete, every record that contains X loses
            // it and the rest are skipped.
            for(DesignFormData sourceData : sourceDataList) {
                // 双向关联数据字段Key
                Object idsObj = sourceData.getDesformData().get(twoWayModel);
                JSONArray ids;
                // A missing or non-list back-reference starts as an empty array.
                if(idsObj instanceof List) {
                    ids = sourceData.getDesformData().getJSONArray(twoWayModel);
                }else {
                    ids = new JSONArray();
                }
                // 缓存旧的关联字段值
                if(!isDelete) {
                    // Before an update, this record's old ids are cached for 30 minutes under a
                    // key built from the source form and field. The same key is overwritten on
                    // each iteration.
                    String relationPrimaryTableForeignKey = "sys:cache:desform:relFieldOldVal::" + sourceCode
                            + ":" + twoWayModel;
                    redisUtil.set(relationPrimaryTableForeignKey, oldDataIds, 30 *60); //缓存半小时
                    log.info("---自动更新双向关联数据----Cache Relation PrimaryTable，key={}，oldDataIds={}", relationPrimaryTableForeignKey, ids);
                }
                // 判断此关联数据里是否已经包含当前数据
                if(ids.contains(designFormData.getId())) {
                    // 以下代码，如果取消当前数据的关联，就从此关联里移除数据
                    if(isDelete) {
                        // 方案1：删除时，移除
                        ids.remove(designFormData.getId());
                    }else {
                        // 方案2：更新时，非本次关联的数据，移除
                        if(!needToDeleteDataIds.contains(sourceData.getId())) {
                            // 不是子表关联的数据不需要处理
                            continue;
                        }
                        // 当前数据已经关联此数据，进行移除
                        ids.remove(designFormData.getId());
                    }
                }else {
                    // 不包含时处理
                    if(isDelete) {
                        // 删除动作，并且不包含此数据，不处理
                        continue;
                    }else {
                        // 更新操作时，添加数据
                        ids.add(designFormData.getId());
                    }
                }
                // 保存数据
                sourceData.getDesformData().put(twoWayModel, ids);
                // 执行表达式和联动赋值
                handlerExpressionVal(sourceData);
                // 添加到需要更新的数据
                updateDataList.add(sourceData);
            }
            // 批量更新
            if(!updateDataList.isEmpty()) {
                // Changed records are saved in one batch under the first record's form code. Each
                // was rerun through handlerExpressionVal, so fields derived from the
                // back-reference, such as summaries, follow the change.
                updateBatchById(updateDataList);
            }
        }
    }

    /**
     * 获取该字段数据值中的 关联的数据ID
     * @param data
     * @param model
     * @return
     */
    private List<String> getRelationFieldDataIds(JSONObject data, String model) {
        // Normalizes a link field value to a new list of ids. Null or empty gives []; a JSON array
        // or other list is copied; a single value such as "id1" becomes ["id1"]. Callers can
        // modify the result freely.
        Object dataIdArrayObj = data.get(model);
        if(oConvertUtils.isEmpty(dataIdArrayObj)) {
            return new ArrayList();
        }
        List<String> dataIds;
        if(dataIdArrayObj instanceof JSONArray) {
            JSONArray dataIdArray = data.getJSONArray(model);
            if (dataIdArray == null) {
                // 如果双向关联字段主键ID为空，不处理
                return new ArrayList();
            }
            dataIds = dataIdArray.toJavaList(String.class);
        }else if(dataIdArrayObj instanceof List) {
            dataIds = new ArrayList<>((List<String>)dataIdArrayObj);
        }else {
            dataIds = new ArrayList<>();
            dataIds.add(dataIdArrayObj.toString());
        }
        return dataIds;
    }

    /**
     * 双向关联字段事件处理（恢复数据时使用）
     *
     * @param desformCode 当前更新的表单
     * @param widgets     双向关联字段组件信息
     * @param designFormData      当前表单数据内容
     */
    @Deprecated
    private synchronized void linkRecordTwoWayForRestore(String desformCode, List<JSONObject> widgets, DesignFormData designFormData) {
        // Restore-time counterpart of linkRecordTwoWay. Sub-table links restore the linked rows
        // through restoreData. Other links add this record's id to each linked record's
        // twoWayModel when it is not there yet.
        if(widgets == null || widgets.isEmpty()) {
            return;
        }
        JSONObject data = designFormData.getDesformData();
        for(JSONObject widget : widgets) {
            JSONObject options = widget.getJSONObject("options");
            String twoWayModel = options.getString("twoWayModel");
            // 双向关联字段为空时
            if(oConvertUtils.isEmpty(twoWayModel)) {
                continue;
            }
            String model = widget.getString("model");
            JSONArray dataIdArray = data.getJSONArray(model);
            if(dataIdArray == null || dataIdArray.isEmpty()) {
                continue;
            }
            String sourceCode = options.getString("sourceCode");
            List<String> dataIds = dataIdArray.toJavaList(String.class);
            boolean isSubTable = widget.getBooleanValue("isSubTable");
            if(isSubTable) {
                // 恢复子表数据
                restoreData(sourceCode, dataIds);
                continue;
            }
            List<DesignFormData> sourceDataList = getByIds(sourceCode, dataIds);
            List<DesignFormData> updateDataList = new ArrayList<>();
            for(DesignFormData sourceData : sourceDataList) {
                // 双向关联数据字段Key
                Object idsObj = sourceData.getDesformData().get(twoWayModel);
                JSONArray ids;
                if(idsObj instanceof List) {
                    ids = sourceData.getDesformData().getJSONArray(twoWayModel);
                }else {
                    ids = new JSONArray();
                }
                // 判断此关联数据里是否已经包含当前数据
                if(ids.contains(designFormData.getId())) {
                    // 已经包含此数据时，跳过
                    continue;
                }
                // 不包含数据，添加数据
                ids.add(designFormData.getId());
                // 构建更新数据
                JSONObject newData = new JSONObject();
                newData.put(twoWayModel, ids);
                // The update record carries only the back-reference field and the id, so no other
                // field of the linked record is rewritten.
                DesignFormData updateData = new DesignFormData(sourceCode, newData);
                updateData.setId(sourceData.getId());
                // 保存数据Id
                updateDataList.add(updateData);
            }
            // 批量更新
            if(!updateDataList.isEmpty()) {
                updateBatchById(updateDataList);
            }
        }
    }

    /**
     * 异步发送表单相关通知
     * @param designFormData
     * @param designForm
     * @param designList
     * @param config
     * @param isExternal true 外发链接填报，false 系统内填报
     */
    private void sendReportNotice(DesignFormData designFormData, DesignForm designForm, JSONArray designList, JSONObject config, boolean isExternal) {
        // The whole notice is built and sent on another thread through DesformUtils.asyncMethod.
        // Any exception is printed there and never reaches the save.
        DesformUtils.asyncMethod(()->{
            try {
                // The form's tenant is set on the worker thread, so the lookups made from it run
                // under that tenant.
                if(oConvertUtils.isNotEmpty(designForm.getTenantId())) {
                    TenantContext.setTenant(designForm.getTenantId().toString());
                }
                boolean enableNotice = config.getBooleanValue("enableNotice");
                if(!enableNotice) {
                    // 不开启通知
                    return;
                }
                String noticeMode = config.getString("noticeMode");
                // The "external" mode sends a notice only for submissions through an external
                // link.
                if("external".equals(noticeMode) && !isExternal) {
                    // 代表为外发链接填报时，才发送通知
                    return;
                }
                String lowAppId = designForm.getLowAppId();
                // App links are built only when the form belongs to a low-code app and system
                // tenant control is on. Otherwise the plain form and list links are used.
                boolean isLowApp = oConvertUtils.isNotEmpty(lowAppId) && MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL;
                String noticeType = config.getString("noticeType");
                // 通知对象，多个，拼接返回
                Object noticeReceiverObject = config.get("noticeReceiver");
                String noticeReceiver;
                // A receiver list is joined with commas; a plain string is used as it is.
                if(noticeReceiverObject instanceof List) {
                    noticeReceiver = String.join(",", config.getJSONArray("noticeReceiver").toJavaList(String.class));
                }else {
                    noticeReceiver = config.getString("noticeReceiver");
                }
                MessageDTO md = new MessageDTO();
                md.setToAll(false);
                md.setTitle("[" + designForm.getDesformName() + "]新增了一条数据");
                md.setToUser(noticeReceiver);
                String domainUrl = jeecgBaseConfig.getDomainUrl().getPc();
                String moreLink, formLink;
                if(isLowApp) {
                    // 获取表单在低代码应用中菜单信息
                    JSONObject menu = lowAppBaseApi.getLowAppMenuByDesformIdOrCode(lowAppId, designForm.getId(), designForm.getDesformCode());
                    String formType = "form";
                    String menuUrl;
                    String menuType;
                    // Without a menu entry, the form id is used as the menu URL and the type is
                    // taken as "form".
                    if(menu != null) {
                        menuUrl = menu.getString("menuUrl");
                        menuType = menu.getString("type");
                    }else {
                        menuUrl = designForm.getId();
                        menuType = "form";
                    }
                    String linkAfter;
                    // Form menus link under /form/; other menu types link under /desform/.
                    if(formType.equals(menuType)) {
                        linkAfter = "/form/" + menuUrl;
                    }else {
                        linkAfter = "/desform/" + menuUrl;
                    }
                    moreLink = domainUrl + "/myapp/" + lowAppId + linkAfter;
                    formLink = moreLink + "?open=" + designForm.getDesformCode();
                }else {
                    // 填报链接：快速填报
                    formLink = domainUrl + "/online/desform?open=" + designForm.getDesformCode();
                    // 转到模板类型列表
                    moreLink = domainUrl + "/online/desform/list/" + designForm.getDesformCode();
                }
                // 系统通知模板替换数据
                Map<String, Object> data = new HashMap<>();
                // The template shows the form creator's real name, or the username when no such
                // user exists.
                LoginUser createUser = sysBaseApi.getUserByName(designForm.getCreateBy());
                if(createUser != null) {
                    data.put("userName", createUser.getRealname());
                }else {
                    data.put("userName", designForm.getCreateBy());
                }
                data.put("formLink", formLink);
                data.put("formName", designForm.getDesformName());
                data.put("moreLink", moreLink);
                data.put("createTime", DateUtils.datetimeFormat.get().format(designFormData.getCreateTime()));
                StringBuffer dataMarkdown = new StringBuffer();
                // 数据还原
                translateOneData(designForm, designFormData);
                // translateOneData fills the _dictText fields, so the notice shows labels instead
                // of stored codes.
                JSONObject dataJson = JSONObject.parseObject(designFormData.getDesformDataJson());
                // 递归遍历所有组件数据
                DesformUtils.recursiveAllWidget(designList, (type, item, parent)->{
                    DesformWidget widget = item.toJavaObject(DesformWidget.class);
                    widget.setType(type);
                    // User, depart and role widgets are left out of the message body.
                    if(type == WidgetTypes.SELECT_USER || type == WidgetTypes.SELECT_DEPART || type == WidgetTypes.ORG_ROLE) {
                        return;
                    }
                    String dictModel = widget.getModel() + "_dictText";
                    String dictValue = dataJson.getString(dictModel);
                    Object dataValue;
                    if(oConvertUtils.isNotEmpty(dictValue)) {
                        dataValue = dictValue;
                    }else {
                        dataValue = dataJson.get(widget.getModel());
                    }
                    // An empty list is treated as an empty value and left out.
                    if(dataValue instanceof List) {
                        if(((List) dataValue).isEmpty()) {
                            dataValue = "";
                        }
                    }
                    // Link records show the titleField of each linked row, joined with commas.
                    if(type == WidgetTypes.LINK_RECORD) {
                        // 是关联记录时，获取关联数据展示
                        JSONArray dataArray = dataJson.getJSONArray(widget.getModel());
                        if(dataArray != null && !dataArray.isEmpty()) {
                            // 构造Markdown，关联记录文本
                            String sourceCode = widget.getOptions().getSourceCode();
                            String titleField = widget.getOptions().getTitleField();
                            List<DesignFormData> designDataList = getByIds(sourceCode, dataArray.toJavaList(String.class));
                            List<String> resultData = new ArrayList<>();
                            for(DesignFormData designData : designDataList) {
                                JSONObject desformData = designData.getDesformData();
                                resultData.add(desformData.getString(titleField));
                            }
                            dataValue = String.join(",", resultData);
                        }
                    }
                    // Remaining lists are joined with commas, so ["a","b"] becomes "a,b".
                    if(dataValue instanceof List) {
                        if(((List) dataValue).isEmpty()) {
                            dataValue = "";
                        }else {
                            dataValue = ((List) dataValue).stream().map(String::valueOf).collect(Collectors.joining(","));
                        }
                    }
                    // Each non-empty field adds a quoted markdown block with its label in bold and
                    // the value on the next line.
                    if(oConvertUtils.isNotEmpty(dataValue)) {
                        dataMarkdown.append("> **").append(widget.getName()).append("：**\n> ")
                                .append(dataValue).append("\n> \n");
                    }
                });
                data.put("dataMarkdown", dataMarkdown.toString());
                md.setData(data);
                md.setFromUser("system");
                md.setTemplateCode("desform_notice_write");
                // 发送通知
                sendReportNoticeMessage(noticeType, md);
            }catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 发送数据填报通知消息
     * @param noticeType
     * @param md
     */
    private void sendReportNoticeMessage(String noticeType, MessageDTO md) {
        // noticeType is a comma-separated list of channel types. Each recognised type sends the
        // same template message with its own type set; unknown types are skipped.
        String[] types = noticeType.split(",");
        for(String type : types) {
            MessageTypeEnum messageType = MessageTypeEnum.valueOfType(type);
            if(messageType != null) {
                md.setType(messageType.getType());
                sysBaseApi.sendTemplateMessage(md);
            }
        }
    }

    /**
     * 保存到用户自定义Url
     *
     */
    private boolean saveToCustomUrl(DesignFormData designFormData, DesignForm designForm, HttpMethod method, boolean transactional) {
        // Pushes the saved record to the first configured customRequestURL, using the same HTTP
        // method as the save. Returns true only when the push failed on a non-transactional form;
        // on a transactional form a failure throws instead.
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
                    url = RestUtil.getBaseUrl() + url;
                }
                // The body is the whole DesignFormData serialized to JSON, plus dataId holding the
                // record id.
                JSONObject formData = JSON.parseObject(JSON.toJSONString(designFormData));
                formData.put("dataId", designFormData.getId());
                HttpHeaders headers = new HttpHeaders();
                String mediaType = "application/json";
                headers.setContentType(MediaType.APPLICATION_JSON);
                headers.set("Accept", mediaType);
                // 将请求头部和参数合成一个请求
                HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
                // The caller's X-Access-Token header is forwarded, so the endpoint sees the same
                // user. This needs a current HTTP request.
                String token = request.getHeader("X-Access-Token");
                headers.set("X-Access-Token", token);
                ResponseEntity<JSONObject> response = RestUtil.request(url, method, headers, null, formData, JSONObject.class);
                // Success needs HTTP 200 and a body with success true. When the body has a
                // message, it is appended to the error text.
                if (HttpStatus.OK == response.getStatusCode()) {
                    JSONObject res = response.getBody();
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
     * Updates one record. It validates uniqueness, saves temporary linked rows and loads the old
     * record, then works out which stored fields to unset. It mirrors the change to the online
     * form, updates Mongo, unsets removed fields, pushes to the custom URL, updates two-way links
     * against the old data, and logs and signals asynchronously.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public Result<?> editOne(DesignFormData designFormData) {
        String desformCode = designFormData.getDesformCode();
        if (StringUtil.isEmpty(desformCode)) {
            return Result.error("必须传递 desformCode 参数");
        }
        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            return Result.error("表单设计器（" + desformCode + "）不存在");
        }
        designFormData.setDesformId(designForm.getId());
        designFormData.setDesformCode(designForm.getDesformCode());
        designFormData.setDesformName(designForm.getDesformName());

        // For SV forms, both the old-record lookup and the update target the parent collection.
        if (DesformConstant.DESFORM_TYPE_SV.equals(designForm.getDesformType())) {
            // 数据保存到父表单中
            desformCode = designForm.getParentCode();
        }
        JSONObject desformData = designFormData.getDesformData();
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray dataList = designJson.getJSONArray("list");

        // 保存前检查唯一性
        String uniqueMessage = addEditCheckUniqueField(desformCode, dataList, desformData);
        // A duplicate value in a unique field stops the edit before anything is written.
        if (oConvertUtils.isNotEmpty(uniqueMessage)) {
            return Result.error(uniqueMessage);
        }

        // 保存关联记录的临时数据
        if (!saveLinkRecordTempData(designFormData)) {
            throw new JeecgBootException("保存关联记录的临时数据失败");
        }
        // Reread because saveLinkRecordTempData may have replaced temporary ids with real linked
        // ids.
        desformData = designFormData.getDesformData();

        // 查出来旧数据用于特殊处理
        DesignFormData oldFormData = getById(desformCode, designFormData.getId());
        // A missing old record ends the edit with an error, so the logs and two-way updates always
        // have old data to compare with.
        if (oldFormData == null) {
            return Result.error("未找到对应数据!");
        }

        List<String> removeKeys = new ArrayList<>();

        // 单独移除字典字段（_dictText,_dictColor），字典字段不需要保存数据，在编辑页面加载数据时自动生成
        List<String> dataKeys = new ArrayList<>(desformData.keySet());
        // _dictText and _dictColor keys are dropped from the data and also unset in Mongo, so
        // labels are never stored with the record.
        for (String key : dataKeys) {
            if (key.endsWith("_dictText") || key.endsWith("_dictColor")) {
                desformData.remove(key);
                removeKeys.add(key);
            }
        }

        // 将最新的数据设置到表单数据中
        designFormData.setDesformDataJson(desformData.toJSONString());

        // 判断是否是部分编辑，如果是部分编辑数据时,不能删除其他的数据字段
        boolean isPartEdit = desformData.getBooleanValue("__CFG_PART_EDIT");
        // A full edit unsets any field that had an old value but is absent now: old {a:1,b:2} and
        // new {a:1} unset b. With __CFG_PART_EDIT set, absent fields keep their stored values.
        if (!isPartEdit) {
            // 需要过滤的数据key：包括数据库中原来的key，和最新数据中的key，以及本来就为空的key
            Set<String> allKeys = new HashSet<>();
            allKeys.addAll(desformData.keySet());
            allKeys.addAll(oldFormData.getDesformData().keySet());
            for (String key : allKeys) {
                // 已经在上面处理过的字段,就不需要过滤
                if (removeKeys.contains(key)) {
                    continue;
                }
                Object newValue = desformData.get(key);
                Object oldValue = oldFormData.getDesformData().get(key);
                if (newValue == null && oldValue != null) {
                    removeKeys.add(key);
                }
            }
        }

        HttpMethod method = HttpMethod.PUT;

        // The online copy is updated first with PUT; a failure aborts the edit before Mongo
        // changes.
        try {
            // 同步到Online表单
            saveToCgform(designFormData, dataList, method);
        } catch (Exception e) {
            log.error("同步更新到Online表单失败", e);
            throw new JeecgBootException("同步更新到Online表单失败：" + e.getMessage());
        }

        // The id "ONLINE-DATA-TEMP-ID" returns right after the online update, without touching
        // Mongo.
        if ("ONLINE-DATA-TEMP-ID".equals(designFormData.getId())) {
            // 临时数据ID，直接返回
            return Result.OK("添加成功", designFormData.getId());
        }

        JSONObject config = designJson.getJSONObject("config");

        // 有子表数据，需要设置唯一id
        Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(dataList);
        // New sub-table rows get ids before the update, which the sub-table change log relies on
        // to match rows.
        fullSubTableDataId(desformCode, specialWidgets.get(WidgetTypes.SUB_TABLE_DESIGN), designFormData);

        // 真正修改表单数据
        designFormData.setDesformId(null);
        // The id and code properties are cleared just before the update call; the collection is
        // passed separately as desformCode.
        designFormData.setDesformCode(null);
        dataMongoCurdService.update(desformCode, designFormData);


        // 移除不用的key，设置为null不会删除字段
        if (removeKeys.size() > 0) {
            // Fields are unset separately, because writing null keeps a field in the document.
            dataMongoCurdService.removeField(desformCode, designFormData.getId(), removeKeys.toArray(new String[0]));
        }

        // 保存到自定义URL
        boolean transactional = config.getBooleanValue("transactional");
        boolean customUrlFail = saveToCustomUrl(designFormData, designForm, method, transactional);

        // 关联记录，对面表同步更新
        List<JSONObject> widgets = specialWidgets.get(WidgetTypes.LINK_RECORD);
        // Passing the old record lets removed links drop this id and cascade sub-table deletes.
        linkRecordTwoWay(desformCode, widgets, designFormData, oldFormData, "UPDATE");

        // 异步保存操作记录日志
        pushUpdateDataLogAsync(designForm, oldFormData, designFormData);
        // 触发流程
        signalStartProcess("update", oldFormData, desformCode, designFormData.isTriggerProcess());

        JSONObject result = new JSONObject();
        result.put("dataId", designFormData.getId());
        result.put("customURLFail", customUrlFail);
        return Result.OK("修改成功！", result);
    }

    /**
     * 保存前检查唯一字段
     */
    private String addEditCheckUniqueField(String desformCode, JSONArray dataList, JSONObject desformData) {
        // 找出需要检查唯一的字段
        List<JSONObject> uniqueFields = new ArrayList<>();
        // Collects widgets anywhere in the tree whose options mark them unique. The first
        // duplicate returns an error message; null means every check passed.
        DesformUtils.recursiveAllWidget(dataList, (type, item, parent) -> {
            JSONObject options = item.getJSONObject("options");
            if (options == null) {
                return;
            }
            Boolean unique = options.getBoolean("unique");
            if (unique != null && unique) {
                uniqueFields.add(item);
            }
        });
        if (uniqueFields.isEmpty()) {
            return null;
        }
        for (JSONObject uniqueField : uniqueFields) {
            String name = uniqueField.getString("name");
            String model = uniqueField.getString("model");
            String value = desformData.getString(model);

            // 空值不检查唯一性
            if (oConvertUtils.isEmpty(value)) {
                continue;
            }

            // The record's own _id is excluded from the count, so saving an unchanged value again
            // is allowed.
            String dataId = desformData.getString("_id");
            boolean isUnique = checkUniqueForField(desformCode, model, value, dataId);
            if (!isUnique) {
                return "保存失败：【" + name + "】的值不允许重复！";
            }
        }
        return null;
    }

    /**
     * 保存引用表数据，如果是引用表数据，需要先保存到对应的表单中
     */
    private boolean saveLinkRecordTempData(DesignFormData designFormData) {
        // Saves rows created inline for link record fields before the owning record.
        // "__LINK_RECORD_TEMP_DATA__" holds entries, each with a target form code, a field model
        // and rows. Each row is added through addOne, and the field's "temp-" ids are swapped for
        // the new ids.
        JSONObject desformData = designFormData.getDesformData();
        JSONArray tempData = desformData.getJSONArray("__LINK_RECORD_TEMP_DATA__");
        Map<String, List<String>> successMap = new HashMap<>();
        if (tempData != null && !tempData.isEmpty()) {
            for (int i = 0; i < tempData.size(); i++) {
                LinkRecordTempDataVo temp = tempData.getObject(i, LinkRecordTempDataVo.class);
                // 保存数据
                List<JSONObject> dataList = temp.getDataList();
                List<String> newDataIds = new ArrayList<>();
                for (JSONObject data : dataList) {
                    DesignFormData entity = new DesignFormData();
                    entity.setDesformCode(temp.getDesformCode());
                    entity.setDesformDataJson(data.toJSONString());
                    // this.addOne is a direct call, so Spring's transactional proxy is not
                    // involved and the nested add runs inside whatever transaction the outer call
                    // holds. Temporary data nested in the row is handled by the same recursion.
                    Result<?> result = this.addOne(entity);

                    if (result.isSuccess()) {
                        newDataIds.add(entity.getId());
                        successMap.computeIfAbsent(temp.getDesformCode(), k -> new ArrayList<>()).add(entity.getId());
                    } else {
                        log.error("关联记录的临时数据保存失败：" + result.getMessage());
                        // 成功的数据，需要回滚
                        AtomicInteger count = new AtomicInteger();
                        // On a failed row, every row saved so far in this call, across all target
                        // forms, is deleted physically and false is returned, which makes the
                        // caller throw.
                        successMap.forEach((key, value) -> {
                            count.set(count.get() + value.size());
                            dataMongoCurdService.deleteBatch(key, value);
                        });
                        log.error("关联记录的临时数据保存失败，已回滚 " + count.get() + " 条数据");
                        return false;
                    }
                }

                // 移除旧的临时数据并添加新的数据
                List<String> oldDataIds = desformData.getJSONArray(temp.getModel()).toJavaList(String.class);
                // For example, field ["r1","temp-1"] with new ids ["n9"] becomes ["r1","n9"]:
                // existing real ids keep their order and new ids are appended.
                oldDataIds = oldDataIds.stream().filter(id -> !id.startsWith("temp-")).collect(Collectors.toList());
                oldDataIds.addAll(newDataIds);
                desformData.put(temp.getModel(), oldDataIds);
            }

            // 移除临时数据字段
            desformData.remove("__LINK_RECORD_TEMP_DATA__");
            // The temporary key is removed and the JSON is rewritten, so the saved record holds
            // only real ids.
            designFormData.setDesformDataJson(desformData.toJSONString());
        }
        return true;
    }

    /**
     * 异步添加新增操作的数据日志
     */
    private void pushInsertDataLogAsync(String desformCode, DesignFormData designFormData) {
        // The principal is read on the calling thread, where the Shiro subject is bound; the
        // worker only receives the captured user.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        cachedThreadPool.execute(() -> {
            pushDataLog(loginUser, desformCode, designFormData.getId(), " 创建了记录");
        });
    }

    /**
     * 异步添加编辑操作的数据日志
     */
    private void pushUpdateDataLogAsync(DesignForm designForm, DesignFormData oldFormData, DesignFormData newFormData) {
        // 在新线程中执行，先取出当前租户和登录用户
        String tenantId = TenantContext.getTenant();
        // Tenant and user are captured here, and the tenant is set again inside the worker, so the
        // log's lookups run under the caller's tenant.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        cachedThreadPool.execute(() -> {
            TenantContext.setTenant(tenantId);
            // 复制数据，防止调用后参数被修改
            DesignFormData oldData = new DesignFormData();
            // BeanUtils makes shallow copies, giving the log its own DesignFormData objects.
            // Nested objects are still shared with the caller's.
            BeanUtils.copyProperties(oldFormData, oldData);
            DesignFormData newData = new DesignFormData();
            BeanUtils.copyProperties(newFormData, newData);
            pushUpdateDataLog(loginUser, designForm, oldData, newData);
        });
    }

    /**
     * 添加编辑操作的数据日志
     */
    private void pushUpdateDataLog(LoginUser loginUser, DesignForm designForm, DesignFormData oldFormData, DesignFormData newFormData) {
        // Builds a readable change log by comparing old and new values widget by widget after both
        // records are translated, then saves it as one entry.
        List<String> changeLogs = new ArrayList<>();

        // 根据option配置对数据进行转化
        List<DesignFormData> dataList = new ArrayList<>();
        dataList.add(oldFormData);
        dataList.add(newFormData);
        // Translation and link-field lookup run on both records together, so both get their labels
        // from the same lookups.
        translateListData(designForm, dataList);

        // 处理关联字段的值
        queryLinkFieldData(designForm, dataList, true);

        JSONObject oldData = dataList.get(0).getDesformData();
        JSONObject newData = dataList.get(1).getDesformData();

        // 记录需要修改的字段
        HashSet<String> modelSet = new HashSet<>();
        modelSet.addAll(oldData.keySet());
        modelSet.addAll(newData.keySet());

        // 生成日志
        DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
            String model = item.getString("model");
            // Only widgets whose model appears in either record are compared.
            if (!modelSet.contains(model)) {
                return;
            }

            // 子表单独处理
            if (type == WidgetTypes.SUB_TABLE_DESIGN) {
                pushUpdateDataLogForSubTable(changeLogs, oldData, newData, item);
                return;
            }

            Object oldValue = oldData.get(model);
            Object newValue = newData.get(model);

            // Null values, empty collections and empty strings all count as empty. If both sides
            // are empty the field is skipped; otherwise the empty side is printed as "空".
            boolean oldIsEmpty;
            if (oldValue == null) {
                oldIsEmpty = true;
            } else if (oldValue instanceof Collection) {
                oldIsEmpty = ((Collection<?>) oldValue).isEmpty();
            } else {
                oldIsEmpty = oConvertUtils.isEmpty(oldValue);
            }
            boolean newIsEmpty;
            if (newValue == null) {
                newIsEmpty = true;
            } else if (newValue instanceof Collection) {
                newIsEmpty = ((Collection<?>) newValue).isEmpty();
            } else {
                newIsEmpty = oConvertUtils.isEmpty(newValue);
            }
            if (oldIsEmpty && newIsEmpty) {
                return;
            }
            if (oldIsEmpty) {
                oldValue = "空";
            }
            if (newIsEmpty) {
                newValue = "空";
            }

            // Raw values are compared before labels are substituted, so a change that only affects
            // label text is not logged.
            if (oldValue.equals(newValue)) {
                return;
            }

            // 如果有字典，记录时使用字典的值
            String dictModel = model + "_dictText";
            String oldValueDict = oldData.getString(dictModel);
            if (oConvertUtils.isNotEmpty(oldValueDict)) {
                oldValue = oldValueDict;
            }
            String newValueDict = newData.getString(dictModel);
            if (oConvertUtils.isNotEmpty(newValueDict)) {
                newValue = newValueDict;
            }

            // Labels replace raw values in the message when present, so codes 1 and 0 labelled On
            // and Off appear as On and Off in the sentence built below.
            String name = item.getString("name");
            changeLogs.add("将[" + name + "]的值由【" + oldValue + "】修改为【" + newValue + "】");
        });

        if (changeLogs.isEmpty()) {
            return;
        }

        // Entries are joined with "；" and stored as one comment-type data log for the old record's
        // id.
        String content = String.join("；", changeLogs);
        pushDataLog(loginUser, designForm.getDesformCode(), oldFormData.getId(), content);
    }

    /**
     * Summarizes sub-table changes as counts by row _id. Rows only in the new list count as added,
     * rows only in the old list as removed, and rows in both whose JSON differs as updated. Old
     * ids [1,2,3] and new [2,3,4] with row 3 edited give one added, one removed and one updated.
     */
    private void pushUpdateDataLogForSubTable(List<String> changeLogs, JSONObject oldMainData, JSONObject newMainData, JSONObject widget) {
        String model = widget.getString("model");

        JSONArray oldSubData = oldMainData.getJSONArray(model);
        if (oldSubData == null) {
            oldSubData = new JSONArray();
        }
        JSONArray newSubData = newMainData.getJSONArray(model);
        if (newSubData == null) {
            newSubData = new JSONArray();
        }
        List<String> oldSubIds = oldSubData.stream().map(item -> ((JSONObject) item).getString("_id")).collect(Collectors.toList());
        List<String> newSubIds = newSubData.stream().map(item -> ((JSONObject) item).getString("_id")).collect(Collectors.toList());

        // 新增的数据
        List<String> addSubIds = newSubIds.stream().filter(item -> !oldSubIds.contains(item)).collect(Collectors.toList());
        // 删除的数据
        List<String> removeSubIds = oldSubIds.stream().filter(item -> !newSubIds.contains(item)).collect(Collectors.toList());
        // 修改的数据
        List<String> updateSubIds = new ArrayList<>();
        for (int i = 0; i < oldSubData.size(); i++) {
            String oldId = oldSubData.getJSONObject(i).getString("_id");
            JSONObject oldSubItem = oldSubData.getJSONObject(i);
            // 删除和新增的数据不需要判断
            if (addSubIds.contains(oldId) || removeSubIds.contains(oldId)) {
                continue;
            }
            // Rows are matched by _id, so every new row needs one; editOne assigns ids to new rows
            // before this log runs.
            JSONObject newSubItem = (JSONObject) newSubData.stream().filter(item -> ((JSONObject) item).getString("_id").equals(oldId)).findFirst().orElse(null);
            if (newSubItem == null) {
                continue;
            }
            if (!oldSubItem.equals(newSubItem)) {
                updateSubIds.add(oldId);
            }
        }

        List<String> logs = new ArrayList<>();
        if (addSubIds.size() > 0) {
            logs.add("新增了" + addSubIds.size() + "条");
        }
        if (removeSubIds.size() > 0) {
            logs.add("删除了" + removeSubIds.size() + "条");
        }
        if (updateSubIds.size() > 0) {
            logs.add("修改了" + updateSubIds.size() + "条");
        }
        if (!logs.isEmpty()) {
            String name = widget.getString("name");
            // Counts are joined with "，" and followed by the sub-table name, forming one entry in
            // the main change list.
            changeLogs.add(String.join("，", logs) + "[" + name + "]的数据");
        }
    }

    /**
     * 保存数据日志
     */
    private void pushDataLog(LoginUser loginUser, String desformCode, String dataId, String content) {
        // The log is filed under table name "desform:<code>" against the record id and credited to
        // the user's real name; loginUser must not be null.
        DataLogDTO dataLog = new DataLogDTO("", dataId, content, "comment");
        dataLog.setTableName("desform:" + desformCode);
        dataLog.setCreateName(loginUser.getRealname());
        sysBaseApi.saveDataLog(dataLog);
    }

    @Override
    public Result<?> deleteOne(DesignFormData designFormData) {
        // Physically deletes one record, then removes its online copy and removes its id from
        // linked records' back-references. For SV forms the record is read from the parent
        // collection, and the reloaded record, not the request body, drives the delete.
        String desformCode = designFormData.getDesformCode();
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("必须传递 desformCode");
        }

        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            return Result.error("表单设计器（" + desformCode + "）不存在");
        }
        String dataCode = DesformConstant.DESFORM_TYPE_SV.equals(designForm.getDesformType()) ? designForm.getParentCode() : desformCode;
        designFormData = getById(dataCode, designFormData.getId());
        if (designFormData == null) {
            return Result.error("未找到对应实体");
        }

        dataMongoCurdService.delete(designFormData.getDesformCode(), designFormData.getId());

        // 同步Online表单数据
        syncRemoveOnlineData(designFormData);

        // 俩表同步删除
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);
        List<JSONObject> widgets = specialWidgets.get(WidgetTypes.LINK_RECORD);
        // DELETE mode removes this id from each linked record and physically deletes linked
        // sub-table rows.
        linkRecordTwoWay(desformCode, widgets, designFormData, null, "DELETE");

        return Result.ok("删除成功");
    }

    @Override
    public boolean removeBatchByIds(String desformCode, List<String> idList) {
        // Physically deletes the listed records one by one, each followed by its online delete and
        // two-way cleanup. Ids that are not found are ignored, and the result is always true.
        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);
        Query query = Query.query(Criteria.where("_id").in(idList));
        List<Document> findList = mongoTemplate.find(query, Document.class, desformCode);
        for (Document document : findList) {
            DesignFormData designFormData = new DesignFormData(desformCode, document);
            dataMongoCurdService.delete(desformCode, designFormData.getId());

            syncRemoveOnlineData(designFormData);
            linkRecordTwoWay(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), designFormData, null, "DELETE");
        }
        return true;
    }

    @Override
    public DesignFormData getByOnlineDataId(String desformCode, String onlineDataId) {
        // Finds the record whose online_form_id matches, the link to the online row; null when
        // none matches.
        Query query = Query.query(Criteria.where("online_form_id").is(onlineDataId));
        Document document = mongoTemplate.findOne(query, Document.class, desformCode);
        if (document == null) {
            return null;
        }
        return new DesignFormData(desformCode, document);
    }

    /**
     * 删除同步在线表单数据
     */
    private void syncRemoveOnlineData(DesignFormData designFormData) {
        // Runs only when both the online form code and the online row id are present. A failed
        // online delete is printed and does not undo the Mongo delete that already happened.
        String onlineFormCode = designFormData.getOnlineFormCode();
        String onlineDataId = designFormData.getOnlineFormDataId();
        if (StringUtil.isNotBlank(onlineFormCode) && StringUtil.isNotBlank(onlineDataId)) {
            try {
                onlineBaseExtApi.cgformDeleteDataByCode(onlineFormCode, onlineDataId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 一条数据的字典翻译
     *
     * @param designForm
     * @param designFormData
     * @return
     */
    @Override
    public JSONObject translateOneData(DesignForm designForm, DesignFormData designFormData) {
        // Wraps one record in a list. The record is labelled in place and the option map is
        // returned.
        List<DesignFormData> desformDataList = new ArrayList<>();
        desformDataList.add(designFormData);
        return this.translateListData(designForm, desformDataList);
    }

    /**
     * 多条数据的字典翻译
     *
     * @param designForm
     * @param desformDataList
     * @return
     */
    @Override
    public JSONObject translateListData(DesignForm designForm, List<DesignFormData> desformDataList) {
        // Translates every widget, with no field filter.
        return this.translateListData(designForm, desformDataList, null);
    }

    /**
     * 多条数据的字典翻译
     *
     * @param designForm
     * @param desformDataList
     * @param onlyFields
     * @return
     */
    @Override
    public JSONObject translateListData(DesignForm designForm, List<DesignFormData> desformDataList, Set<String> onlyFields) {
        // Returns an option store keyed by widget key (and "<dictCode>_dict" for system
        // dictionaries) holding the option lists it used. It also writes <model>_dictText and, for
        // coloured dictionaries, <model>_dictColor into each record. Empty input returns an empty
        // store.
        JSONObject transDictDataStorage = new JSONObject();
        if (desformDataList == null || desformDataList.size() == 0) {
            return transDictDataStorage;
        }
        TranslateItemCollection needTranslateItemsConfig = new TranslateItemCollection();
        JSONObject desformDesignJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray fieldList = desformDesignJson.getJSONArray("list");
        log.info("====================> 进入表单翻译，表单编码={} ，表单名称={} ", designForm.getDesformCode(), designForm.getDesformName());
        JSONObject config = desformDesignJson.getJSONObject("config");
        needTranslateItemsConfig.setFormConfig(config);

        // 收集需要翻译的数据
        DesformUtils.recursiveAllWidget(fieldList, (type, item, parent) -> {
            // Collection pass: each top-level widget's values across all records are registered in
            // TranslateItemCollection by widget type, while sub-table children are registered
            // under indexed path models.
            DesformWidget widget = item.toJavaObject(DesformWidget.class);
            widget.setType(type);
            // 判断是否子表控件
            if (widget.getType() == WidgetTypes.SUB_TABLE_DESIGN) {
                packageSubTableTranslData(item, desformDataList, needTranslateItemsConfig);
                return;
            }
            // 如果是子表中数据，跳过
            if (parent != null && WidgetTypes.SUB_TABLE_DESIGN.compare(parent.get("type"))) {
                // Children of a sub-table are skipped here, because packageSubTableTranslData
                // already registered them when the sub-table widget itself was visited.
                return;
            }
            // 只包含指定字段
            if (!CollectionUtils.isEmpty(onlyFields) && !onlyFields.contains(widget.getModel())) {
                // onlyFields narrows only top-level widgets; sub-tables are always registered.
                return;
            }
            for (DesignFormData designFormData : desformDataList) {
                JSONObject desformData = designFormData.getDesformData();
                packageTranslAllData(widget, desformData, needTranslateItemsConfig);
            }
        });
        // 系统默认字段
        DesformWidget createByWidget = DesformMongoUtils.getDefaultUserWidget("create_by");
        // System fields use built-in widget definitions, so creator, updater, both times and
        // process status are translated even though they are not in the design. Linked rows for
        // all link record items are then fetched once, before the per-record loop.
        DesformWidget createTimeWidget = DesformMongoUtils.getDefaultDateWidget("create_time");
        DesformWidget updateByWidget = DesformMongoUtils.getDefaultUserWidget("update_by");
        DesformWidget updateTimeWidget = DesformMongoUtils.getDefaultDateWidget("update_time");
        DesformWidget bpmStatusWidget = DesformMongoUtils.getDefaultSelectWidget("bpm_status", "bpm_status");

        // 关联记录数据提前转换
        Map<String, List<JSONObject>> linkRecordDataMap = translateLinkRecordDataBefore(needTranslateItemsConfig.getLinkRecordList());

        // 开始翻译动态数据（多条一起翻译）
        for (int dataIdx = 0; dataIdx < desformDataList.size(); dataIdx++) {
            // Per-record translations run in a fixed order and end with beautifyArrayData, which
            // only adds _dictText where none exists, so labels written earlier win. The batch
            // translations after the loop (dictionaries, users and departs, table dictionaries,
            // trees) write with put and replace that comma-joined fallback.
            DesignFormData designFormData = desformDataList.get(dataIdx);
            JSONObject desformData = designFormData.getDesformData();
            // 处理系统字段
            String createBy = desformData.getString(createByWidget.getModel());
            // System field values are registered here, before the batch translations below that
            // resolve users and dictionaries.
            if (oConvertUtils.isNotEmpty(createBy)) {
                needTranslateItemsConfig.packageTranslAllData(createByWidget, createBy);
            }
            String createTime = desformData.getString(createTimeWidget.getModel());
            if (oConvertUtils.isNotEmpty(createTime)) {
                needTranslateItemsConfig.packageTranslAllData(createTimeWidget, createTime);
            }
            String updateBy = desformData.getString(updateByWidget.getModel());
            if (oConvertUtils.isNotEmpty(updateBy)) {
                needTranslateItemsConfig.packageTranslAllData(updateByWidget, updateBy);
            }
            String updateTime = desformData.getString(updateTimeWidget.getModel());
            if (oConvertUtils.isNotEmpty(updateTime)) {
                needTranslateItemsConfig.packageTranslAllData(updateTimeWidget, updateTime);
            }
            String bpmStatus = desformData.getString(bpmStatusWidget.getModel());
            if (oConvertUtils.isNotEmpty(bpmStatus)) {
                needTranslateItemsConfig.packageTranslAllData(bpmStatusWidget, bpmStatus);
            }

            // 开关
            translateSwitchData(needTranslateItemsConfig.getSwitchList(), transDictDataStorage, desformData, dataIdx);
            // 行政区划
            translateAreaLinkageData(needTranslateItemsConfig.getAreaLinkageList(), transDictDataStorage, desformData, dataIdx);
            // 组织角色
            translateOrgRoleData(needTranslateItemsConfig, transDictDataStorage, desformData, dataIdx);
            // 日期
            translateDateData(needTranslateItemsConfig.getDateList(), transDictDataStorage, desformData, dataIdx);
            // 固定字典（单选，多选等）
            translateStaticDictData(needTranslateItemsConfig, transDictDataStorage, desformData, dataIdx);
            // 位置控件
            translateLocationData(needTranslateItemsConfig, transDictDataStorage, desformData, dataIdx);
            // 关联记录
            translateLinkRecordData(linkRecordDataMap, transDictDataStorage, desformData, dataIdx);
            // 数字
            translateNumberData(needTranslateItemsConfig.getNumberList(), transDictDataStorage, desformData, dataIdx);
            // 美化数组数据
            beautifyArrayData(desformData, dataIdx);
        }
        // 外部字典翻译
        translateDictData(needTranslateItemsConfig.getDictCodeDataList(), transDictDataStorage, desformDataList);
        // 部门和用户翻译
        translateDepartAndUserData(needTranslateItemsConfig.getUserDepartList(), transDictDataStorage, desformDataList);
        // 使用自定义的cgreport的方式翻译
        translateTableDictDataCgreport(needTranslateItemsConfig.getTableDictList1(), transDictDataStorage, desformDataList);
        // 使用数据库的方式翻译
        translateTableDictDataDatabase(needTranslateItemsConfig.getTableDictList2(), transDictDataStorage, desformDataList);
        // 分类字典树翻译
        translateSelectTreeDataCategory(needTranslateItemsConfig.getSelectTreeData1(), transDictDataStorage, desformDataList);
        // 树形结构-配置的数据库表树翻译
        translateSelectTreeDataTable(needTranslateItemsConfig.getSelectTreeList2(), transDictDataStorage, desformDataList);
        // The store holds the merged option lists, and the records already carry their labels.
        return transDictDataStorage;
    }

    /**
     * 打包子表翻译数据
     *
     * @param subTable
     * @param desformDataList
     * @param allData
     */
    private void packageSubTableTranslData(JSONObject subTable, List<DesignFormData> desformDataList, TranslateItemCollection allData) {
        // 将子表当成普通表单数据
        JSONArray widgetList = new JSONArray();
        // Wrapping the sub-table widget in a one-element list lets the recursive walk start at it.
        // It arrives with a null parent and is skipped, which leaves only its child widgets.
        widgetList.add(subTable);
        String subTableModel = subTable.getString("model");
        DesformUtils.recursiveAllWidget(widgetList, (type, item, parent) -> {
            if (parent == null) {
                return;
            }
            DesformWidget widget = item.toJavaObject(DesformWidget.class);
            widget.setType(type);
            // For record i and row j, the child model is rewritten to "$[i].<sub>[j].<child>",
            // such as "$[0].items[2].price", registered with that row's value, then restored so
            // the next row starts from the original model.
            for (int i = 0; i < desformDataList.size(); i++) {
                DesignFormData designFormData = desformDataList.get(i);
                JSONObject mainData = designFormData.getDesformData();
                if (mainData == null) {
                    continue;
                }
                JSONArray subData = mainData.getJSONArray(subTableModel);
                if (subData == null || subData.isEmpty()) {
                    continue;
                }
                for (int j = 0; j < subData.size(); j++) {
                    JSONObject subDataObj = subData.getJSONObject(j);
                    // 创建子表数据的model
                    String oldModel = widget.getModel();
                    // 规则：$[数据的下标].子表的model[子表数据的下标].子表控件的model
                    String newModel = "$[" + i + "]." + subTableModel + "[" + j + "]." + oldModel;
                    widget.setModel(newModel);
                    packageTranslAllData(widget, subDataObj, allData);
                    widget.setModel(oldModel);
                }
            }
        });
    }

    /**
     * 判断控件是否有需要翻译的数据，没有的话不放入集合中
     *
     * @param widget
     * @param desformData
     * @param allData
     */
    private void packageTranslAllData(DesformWidget widget, JSONObject desformData, TranslateItemCollection allData) {
        // Registers one widget value for translation when it is non-empty. For a path model, the
        // real field is the pattern's last group, read from the row object passed in. A list value
        // is joined with commas, so ["u1","u2"] is registered as "u1,u2".
        if (desformData == null) {
            return;
        }
        String model = widget.getModel();
        Matcher matcher = DesformConstant.TRANSL_SUB_MODEL_PATTERN.matcher(model);
        // 主表的model是widget.getModel()
        // 子表规则：$[数据的下标].子表的model[子表数据的下标].子表控件的model
        if (matcher.matches()) {
            model = matcher.group(matcher.groupCount());
        }
        Object modelDataObj = desformData.get(model);
        if (modelDataObj == null) {
            return;
        }
        String modelData;
        if (modelDataObj instanceof List) {
            modelData = String.join(",", desformData.getJSONArray(model).toJavaList(String.class));
        } else {
            modelData = desformData.getString(model);
        }
        if (oConvertUtils.isNotEmpty(modelData)) {
            allData.packageTranslAllData(widget, modelData);
        }
    }

    /**
     * 添加字段的 _dictText 作为字典文本
     *
     * @param desformData
     * @param dataIdx     desformData[dataIdx]
     * @param model       字典字段，如果 model 字段为子表，有特定的解析规则
     * @param getDictText 获取字典值
     */
    private void autoPutDictField(JSONObject desformData, int dataIdx, String model, Function<Object, String> getDictText) {
        // Shortcut with no colour function, reading values as Object.
        autoPutDictField(desformData, dataIdx, model, getDictText, null, Object.class);

    }

    /**
     * 添加字段的 _dictText 作为字典文本，_dictColor 作为字典颜色
     *
     * @param desformData
     * @param dataIdx       desformData[dataIdx]
     * @param model         字典字段，如果 model 字段为子表，有特定的解析规则
     * @param getDictText   获取字典值
     * @param getDictColor  获取字典颜色
     */
    private void autoPutDictField(JSONObject desformData, int dataIdx, String model, Function<Object, String> getDictText, Function<Object, String> getDictColor) {
        // Shortcut with a colour function, reading values as Object.
        autoPutDictField(desformData, dataIdx, model, getDictText, getDictColor, Object.class);
    }

    /**
     * 添加字段的 _dictText 作为字典文本，_dictColor 作为字典颜色
     *
     * @param desformData
     * @param dataIdx       desformData[dataIdx]
     * @param model         字典字段，如果 model 字段为子表，有特定的解析规则
     * @param getDictText   获取字典值
     * @param getDictColor  获取字典颜色
     * @param valueClazz    数据类型
     * @param <T>
     */
    private <T> void autoPutDictField(JSONObject desformData, int dataIdx, String model, Function<T, String> getDictText,
                                      Function<T, String> getDictColor, Class<T> valueClazz) {
        // Writes <model>_dictText, and <model>_dictColor when a colour function returns one, next
        // to the value. A path model "$[m].<sub>[j].<child>" applies only when dataIdx equals m,
        // and then targets the child field of row j.
        String realModel = model;
        JSONObject realData = desformData;
        Matcher matcher = DesformConstant.TRANSL_SUB_MODEL_PATTERN.matcher(model);
        // 主表的model是widget.getModel()
        // 子表规则：$[数据的下标].子表的model[子表数据的下标].子表控件的model
        if (matcher.matches()) {
            // 判断这个修正的数据是否是主表的数据
            int mainIdx = Integer.parseInt(matcher.group(1));
            // Translators loop over every record with the same path model, and this index check
            // keeps each path on its own record: dataIdx 1 ignores "$[0].items[2].price".
            if (dataIdx != mainIdx) {
                return;
            }
            // 获取子表的model
            String subModel = matcher.group(2);
            // 获取子表数据的下标
            int subIdx = Integer.parseInt(matcher.group(3));
            // 获取子表中的真实model
            String subWidgetModel = matcher.group(4);
            realModel = subWidgetModel;
            // 判断子表中是否有数据
            JSONArray subDataList = desformData.getJSONArray(subModel);
            // A missing sub-table array, or a row index past its end, is skipped.
            if (subDataList == null || subDataList.size() <= subIdx) {
                return;
            }
            JSONObject subDataObj = subDataList.getJSONObject(subIdx);
            realData = subDataObj;
        }
        if (realData == null) {
            return;
        }
        // Empty values and empty results write nothing, so an existing label is never cleared.
        T modelData = realData.getObject(realModel, valueClazz);
        if (oConvertUtils.isNotEmpty(modelData)) {
            String _dict = getDictText.apply(modelData);
            if (oConvertUtils.isNotEmpty(_dict)) {
                realData.put(realModel + "_dictText", _dict);
            }
            if (getDictColor != null) {
                String _color = getDictColor.apply(modelData);
                if (oConvertUtils.isNotEmpty(_color)) {
                    realData.put(realModel + "_dictColor", _color);
                }
            }
        }
    }

    /**
     * 美化数组数据，简单值的数组以逗号拼接作为字典文本
     *
     * @param desformData
     */
    private void beautifyArrayData(JSONObject desformData, int dataIdx) {
        // Gives lists of simple values a comma-joined _dictText: tags ["a","b"] gets tags_dictText
        // "a,b". Lists of objects or lists, such as sub-table rows, are left alone, as is any key
        // that already has a _dictText.
        if (desformData == null) {
            return;
        }
        // Iterates a copy of the keys, because new _dictText keys are added during the loop.
        for (String model : new ArrayList<>(desformData.keySet())) {
            Object value = desformData.get(model);
            if (oConvertUtils.isEmpty(value) || !(value instanceof List)) {
                continue;
            }
            JSONArray array = desformData.getJSONArray(model);
            if (array.isEmpty()) {
                continue;
            }
            Object first = array.get(0);
            if (first instanceof Map || first instanceof List) {
                continue;
            }
            String arrayStr = array.stream().map(Object::toString).collect(Collectors.joining(","));
            String dictKey = model + "_dictText";
            if (!desformData.containsKey(dictKey)) {
                desformData.put(dictKey, arrayStr);
            }
        }
    }

    /**
     * 开关翻译
     * <p>
     * 注意：开关是特殊的字典
     *
     * @param switchItemList
     * @param transDictDataStorage
     * @param desformData
     * @param dataIdx
     */
    private void translateSwitchData(List<TranslateItem> switchItemList, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        // A switch is treated as a two-value dictionary. The active value (default "Y") is
        // labelled 是, the inactive value (default "N") 否, and any other value gets no label.
        // Errors are logged and swallowed.
        try {
            if (switchItemList == null || switchItemList.size() <= 0 || desformData == null) {
                return;
            }

            for (TranslateItem widget : switchItemList) {
                String model = widget.getModel();
                // 激活状态的值、未激活状态的值，默认为“Y”、"N"
                String activeValue;
                if (oConvertUtils.isNotEmpty(widget.getOptions().getActiveValue())) {
                    activeValue = widget.getOptions().getActiveValue();
                } else {
                    activeValue = "Y";
                }
                String inactiveValue;
                if (oConvertUtils.isNotEmpty(widget.getOptions().getInactiveValue())) {
                    inactiveValue = widget.getOptions().getInactiveValue();
                } else {
                    inactiveValue = "N";
                }

                autoPutDictField(desformData, dataIdx, model, modelData -> {
                    if (activeValue.equals(modelData)) {
                        return "是";
                    }
                    if (inactiveValue.equals(modelData)) {
                        return "否";
                    }
                    return null;
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateDictData error：" + e.getMessage());
        }
    }

    /**
     * 行政区域翻译
     *
     * @param areaLinkageDataItemList
     * @param transDictDataStorage
     * @param desformData
     * @param dataIdx
     */
    private void translateAreaLinkageData(List<TranslateItem> areaLinkageDataItemList, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        // Area codes are turned into region text by provinceCityArea. Errors are logged and
        // swallowed.
        try {
            if (areaLinkageDataItemList == null || areaLinkageDataItemList.size() <= 0 || desformData == null) {
                return;
            }

            for (TranslateItem widget : areaLinkageDataItemList) {
                String model = widget.getModel();
                autoPutDictField(desformData, dataIdx, model, modelData -> provinceCityArea.getText(modelData.toString()));
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateAreaLinkageData error：" + e.getMessage());
        }
    }

    /**
     * 字典翻译
     *
     * @param translateItemList
     * @param transDictDataStorage
     * @param desformDataList
     */
    private void translateDictData(List<TranslateItem> translateItemList, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        // System dictionaries: all distinct codes are fetched in one call, each list is stored
        // under "<dictCode>_dict" and under the widget key, and records are then labelled from
        // those lists.
        try {

            if (translateItemList == null || translateItemList.size() <= 0) {
                return;
            }

            //获取所有字典code
            List<String> dictCodeList = translateItemList.stream().map(TranslateItem::getDictCode).distinct().collect(Collectors.toList());

            Map<String, List<DictModel>> map = this.sysBaseApi.getManyDictItems(dictCodeList);
            for (TranslateItem data : translateItemList) {
                String dictCode = data.getDictCode();

                // 表单中赋值的 _dict
                List<DictModel> dictModels = map.get(dictCode);
                // A code that returns no items stores nothing, so widgets using it get no labels.
                if (dictModels != null) {
                    transDictDataStorage.put(dictCode + "_dict", map.get(dictCode));
                    transDictDataStorage.put(data.getKey(), map.get(dictCode));
                }
            }

            //处理表单中的数据内容
            translateInDesformData(translateItemList, transDictDataStorage, desformDataList);

        } catch (Exception e) {
            log.error("[表单设计器] translateDictData error：" + e.getMessage());
        }
    }

    /**
     * 固定字典翻译
     *
     * @param translateItemCollection
     * @param transDictDataStorage
     * @param desformData
     * @param dataIdx
     */
    private void translateStaticDictData(TranslateItemCollection translateItemCollection, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        // Options written into the form design are keyed by model, each giving the text and colour
        // for a stored value.
        try {
            Map<String, JSONArray> dataMap = translateItemCollection.getStaticDictDataMap();
            if (dataMap == null || dataMap.size() <= 0) {
                return;
            }
            for (Map.Entry<String, JSONArray> entry : dataMap.entrySet()) {
                String model = entry.getKey();
                JSONArray dictArray = entry.getValue();
                // 获取字典值和字典颜色
                Function<Object, String> getValue = modelData -> {
                    return DesformUtils.filterDictText(dictArray, modelData);
                };
                Function<Object, String> getColor = modelData -> {
                    return DesformUtils.filterDictColor(dictArray, modelData);
                };

                autoPutDictField(desformData, dataIdx, model, getValue, getColor);
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateStaticDictData error：" + e.getMessage());
        }
    }

    /**
     * 位置控件翻译
     * @param translateItemCollection
     * @param desformData
     * @param dataIdx
     */
    private void translateLocationData(TranslateItemCollection translateItemCollection, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        // The value is read as an object, and its title becomes the label.
        try {
            Set<String> modelSet = translateItemCollection.getLocationModelSet();
            Function<JSONObject, String> getValue = modelData -> modelData.getString("title");
            for (String model : modelSet) {
                autoPutDictField(desformData, dataIdx, model, getValue, null, JSONObject.class);
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateLocationData error：" + e.getMessage());
        }
    }

    /**
     * 表单中内容翻译
     *
     * @param list
     * @param desformDataList
     */
    private void translateInDesformData(List<TranslateItem> list, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        // Labels each item's field in every record from the option list stored under the item's
        // key. Colour is added only when the widget's useColor is TRUE. The record index is passed
        // so path models reach the right record.
        if (desformDataList == null) {
            return;
        }
        for (TranslateItem widget : list) {
            for (int i = 0; i < desformDataList.size(); i++) {
                DesignFormData designFormData = desformDataList.get(i);
                JSONObject desformData = designFormData.getDesformData();
                JSONArray dictArray = transDictDataStorage.getJSONArray(widget.getKey());
                // 获取字典值和字典颜色
                Function<Object, String> getValue = modelData -> {
                    return DesformUtils.filterDictText(dictArray, modelData);
                };
                // 是否使用颜色
                Function<Object, String> getColor = null;
                if (Boolean.TRUE.equals(widget.getOptions().getUseColor())) {
                    getColor = modelData -> {
                        return DesformUtils.filterDictColor(dictArray, modelData);
                    };
                }
                autoPutDictField(desformData, i, widget.getModel(), getValue, getColor);
            }
        }
    }

    /**
     * 按字典数组翻译表单中的字段
     *
     * @param dataMap
     * @param dictArray
     * @param desformData
     * @param dataIdx
     */
    private void translateInDesformData(Map<String, HashSet<String>> dataMap, JSONArray dictArray, JSONObject desformData, int dataIdx) {
        // Role variant: the data map's keys are the models, and all of them use one shared option
        // array.
        if (dataMap == null || dictArray == null || desformData == null) {
            return;
        }
        for (String model : dataMap.keySet()) {
            autoPutDictField(desformData, dataIdx, model, modelData -> DesformUtils.filterDictText(dictArray, modelData));
        }
    }

    private void translateDepartAndUserData(List<TranslateItem> list, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        // translateColumns resolves users and departs in batches; its lists are merged into the
        // store without duplicates before the records are labelled.
        try {
            Map<String, List<DictModel>> result = translateColumns(list);
            // 排重并赋值到字典数组中
            for (String mapKey : result.keySet()) {
                DesformUtils.putDictListDedupe(mapKey, result.get(mapKey), transDictDataStorage);
            }
            // 表单数据源翻译转换
            translateInDesformData(list, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateDepartAndUserData error：" + e.getMessage());
        }
    }

    private void translateOrgRoleData(TranslateItemCollection translateItemCollection, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        // Role options are looked up once per translateListData call and cached in the store under
        // the ORG_ROLE type name. A lookup that returns nothing is tried again for the next
        // record.
        try {
            TranslateItem orgRoleData = translateItemCollection.getOrgRoleData();
            if (orgRoleData == null || orgRoleData.getDataMap() == null || orgRoleData.getDataMap().isEmpty()) {
                return;
            }
            JSONArray dictValArray = transDictDataStorage.getJSONArray(WidgetTypes.ORG_ROLE.getType());
            if (dictValArray == null || dictValArray.isEmpty()) {
                List<DictModel> dictModels = sysBaseApi.queryRoleDictByCode(orgRoleData.getDataListJoin());
                if (dictModels == null || dictModels.isEmpty()) {
                    return;
                }
                transDictDataStorage.put(WidgetTypes.ORG_ROLE.getType(), dictModels);
                dictValArray = transDictDataStorage.getJSONArray(WidgetTypes.ORG_ROLE.getType());
            }
            // 翻译 用户-角色的 值
            translateInDesformData(orgRoleData.getDataMap(), dictValArray, desformData, dataIdx);
        } catch (Exception e) {
            log.error("[表单设计器] translateOrgRoleData error：" + e.getMessage());
        }
    }

    private void translateTableDictDataCgreport(List<TranslateItem> list, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        // dictCode holds "table,textField,codeField", such as "t,name,code", and each item's
        // values are resolved in one call. A failing item is logged without stopping the others.
        for (TranslateItem data : list) {
            try {
                String[] arr = data.getDictCode().split(",");
                String dictTable = arr[0];
                String dictText = arr[1];
                String dictCode = arr[2];
                List<DictModel> result = onlineBaseExtApi.cgreportGetDataPackage(dictTable, dictText, dictCode, data.getDataListJoin());
                DesformUtils.putDictListDedupe(data.getKey(), result, transDictDataStorage);
            } catch (Exception e) {
                log.error("[表单设计器] translateTableDictDataCgreport error：" + e.getMessage());
            }
        }
        // 表单数据源翻译转换
        translateInDesformData(list, transDictDataStorage, desformDataList);
    }

    private void translateTableDictDataDatabase(List<TranslateItem> list, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        for (TranslateItem data : list) {
            try {
                // Resolves table dictionary values by keyword lookup with the comma-joined values,
                // one call per item.
                List<DictModel> result = sysBaseApi.loadDictItemByKeyword(data.getDictCode(), data.getDataListJoin(), null);
                DesformUtils.putDictListDedupe(data.getKey(), result, transDictDataStorage);
            } catch (Exception e) {
                log.error("[表单设计器] translateTableDictDataDatabase error：" + e.getMessage());
            }
        }
        // 表单数据源翻译转换
        translateInDesformData(list, transDictDataStorage, desformDataList);
    }

    /**
     * Category tree values: the lookup returns texts in the order of the joined codes, so value i
     * pairs with text i. ["A","B"] with ["x","y"] gives A→x and B→y.
     */
    private void translateSelectTreeDataCategory(TranslateItem data, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        if (data == null) {
            return;
        }
        try {
            List<String> dataList = data.getDataList();
            List<String> result = sysBaseApi.loadCategoryDictItem(String.join(",", dataList));
            List<DictModel> dictList = DesformUtils.getDictListByTranslData(data.getKey(), transDictDataStorage);
            for (int i = 0; i < dataList.size(); i++) {
                DesformUtils.addDictModelDedupe(dictList, new DictModel(dataList.get(i), result.get(i)));
            }
            transDictDataStorage.put(data.getKey(), dictList);
            List<TranslateItem> list = new ArrayList<>();
            list.add(data);
            translateInDesformData(list, transDictDataStorage, desformDataList);
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataCategory error：" + e.getMessage());
        }
    }

    private void translateSelectTreeDataTable(List<TranslateItem> list, JSONObject transDictDataStorage, List<DesignFormData> desformDataList) {
        // Same pairing by index for tree dictionaries backed by a table, with one lookup per item.
        for (TranslateItem data : list) {
            try {
                String dictCode = data.getDictCode();
                List<String> dataList = data.getDataList();
                List<String> result = sysBaseApi.loadDictItem(dictCode, data.getDataListJoin());
                List<DictModel> dictList = DesformUtils.getDictListByTranslData(data.getKey(), transDictDataStorage);
                for (int i = 0; i < dataList.size(); i++) {
                    DesformUtils.addDictModelDedupe(dictList, new DictModel(dataList.get(i), result.get(i)));
                }
                transDictDataStorage.put(data.getKey(), dictList);
            } catch (Exception e) {
                log.error("[表单设计器] translateSelectTreeDataTable error：" + e.getMessage());
            }
        }
        // 表单数据源翻译转换
        translateInDesformData(list, transDictDataStorage, desformDataList);
    }

    private Map<String, List<JSONObject>> translateLinkRecordDataBefore(List<TranslateItem> list) {
        // Gathers linked ids per source form and fetches each source once through listFieldById,
        // keeping only the title field plus id. Results are keyed by the model of the item last
        // registered for each source form.
        Map<String, Set<String>> dataIdMap = new HashMap<>();
        Map<String, TranslateItem> translMap = new HashMap<>();
        Map<String, List<JSONObject>> dataMap = new HashMap<>();
        try {
            for (TranslateItem data : list) {
                String sourceCode = data.getOptions().getSourceCode();
                if (!dataIdMap.containsKey(sourceCode)) {
                    dataIdMap.put(sourceCode, new HashSet<>());
                }
                dataIdMap.get(sourceCode).addAll(data.getDataList());
                translMap.put(sourceCode, data);
            }
            for (String sourceCode : dataIdMap.keySet()) {
                Set<String> dataSet = dataIdMap.get(sourceCode);
                if (dataSet.isEmpty()) {
                    continue;
                }
                String model = translMap.get(sourceCode).getModel();
                String titleField = translMap.get(sourceCode).getOptions().getTitleField();
                // listFieldById also translates the rows it returns, so a row can carry
                // <title>_dictText, which translateLinkRecordData prefers.
                List<JSONObject> dataList = listFieldById(sourceCode, String.join(",", dataSet), titleField, null);
                if (!dataMap.containsKey(model)) {
                    dataMap.put(model, new ArrayList<>());
                }
                dataMap.get(model).addAll(dataList);
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateLinkRecordDataBefore error：" + e.getMessage());
        }
        return dataMap;
    }

    private void translateLinkRecordData(Map<String, List<JSONObject>> linkRecordDataMap, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        // Replaces each linked id with the label of its fetched row and joins the labels with
        // commas. Ids without a row give "" and are dropped, so ["a","b"] with only "a" found,
        // titled Alpha, gives "Alpha".
        try {
            if (linkRecordDataMap == null || linkRecordDataMap.isEmpty()) {
                return;
            }
            for (String model : linkRecordDataMap.keySet()) {
                List<JSONObject> dataList = linkRecordDataMap.get(model);
                if (dataList == null || dataList.isEmpty()) {
                    continue;
                }
                JSONArray values = desformData.getJSONArray(model);
                if (values == null || values.isEmpty()) {
                    continue;
                }
                List<String> dictList = values.stream().map(item -> {
                    String id = item.toString();
                    Optional<JSONObject> optional = dataList.stream().filter(data -> data.getString("id").equals(id)).findFirst();
                    if (optional.isPresent()) {
                        JSONObject data = optional.get();
                        // The label comes from a key other than id, preferring that key's
                        // _dictText when non-empty.
                        Optional<String> optional1 = data.keySet().stream().filter(key -> !"id".equals(key)).findFirst();
                        if (optional1.isPresent()) {
                            String field = optional1.get();
                            String fieldDict = field + "_dictText";
                            String value = data.getString(fieldDict);
                            if (oConvertUtils.isNotEmpty(value)) {
                                return value;
                            }
                            return data.getString(field);
                        }
                    }
                    return "";
                }).filter(oConvertUtils::isNotEmpty).collect(Collectors.toList());
                String dictValue = String.join(",", dictList);
                if (oConvertUtils.isNotEmpty(dictValue)) {
                    desformData.put(model + "_dictText", dictValue);
                }
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateSelectTreeDataTable error：" + e.getMessage());
        }
    }

    private void translateDateData(List<TranslateItem> dateItemList, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        // Date fields with a format get a formatted label. Strings are kept as they are; numbers
        // and dates go through the formatter; lists are formatted item by item and joined with " ~
        // " for range types or "," otherwise.
        try {
            for (TranslateItem data : dateItemList) {
                String model = data.getModel();

                if (data.getOptions() == null) {
                    continue;
                }
                String format = data.getOptions().getFormat();

                if (oConvertUtils.isEmpty(format)) {
                    continue;
                }
                // DateFormat.format accepts a Number as epoch milliseconds, which is how stored
                // timestamps are formatted.
                SimpleDateFormat sdf = getTranslateDateSdf(format);

                Object dateType = data.getOptions().getType();
                String delimiter;
                if (dateType != null && dateType.toString().contains("range")) {
                    delimiter = " ~ ";
                } else {
                    delimiter = ",";
                }
                autoPutDictField(desformData, dataIdx, model, modelData -> {
                    if (modelData instanceof String) {
                        return (String) modelData;
                    }
                    if (modelData instanceof List) {
                        JSONArray listData = (JSONArray) modelData;
                        List<String> result = new ArrayList<>();
                        for (Object val : listData) {
                            result.add(sdf.format(val));
                        }
                        return String.join(delimiter, result);
                    }
                    return sdf.format(modelData);
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateDateData error：" + e.getMessage(), e);
        }
    }

    /**
     * Returns the shared DateUtils formatter whose pattern equals the requested one, or a new
     * SimpleDateFormat for any other pattern.
     */
    private SimpleDateFormat getTranslateDateSdf(String format) {
        // 有的时候，format和系统默认的日期格式一致
        if (DateUtils.date_sdf.get().toPattern().equals(format)) {
            return DateUtils.date_sdf.get();
        } else if (DateUtils.date_sdf_wz.get().toPattern().equals(format)) {
            return DateUtils.date_sdf_wz.get();
        } else if (DateUtils.time_sdf.get().toPattern().equals(format)) {
            return DateUtils.time_sdf.get();
        } else if (DateUtils.short_time_sdf.get().toPattern().equals(format)) {
            return DateUtils.short_time_sdf.get();
        } else if (DateUtils.datetimeFormat.get().toPattern().equals(format)) {
            return DateUtils.datetimeFormat.get();
        } else if (DateUtils.yyyyMMdd.get().toPattern().equals(format)) {
            return DateUtils.yyyyMMdd.get();
        } else if (DateUtils.yyyymmddhhmmss.get().toPattern().equals(format)) {
            return DateUtils.yyyymmddhhmmss.get();
        } else {
            return new SimpleDateFormat(format);
        }
    }

    private void translateNumberData(List<TranslateItem> numberItemList, JSONObject transDictDataStorage, JSONObject desformData, int dataIdx) {
        // Adds the unit to number labels. showPercent forces a "%" suffix, "prefix" puts the unit
        // first, and any other position puts it last, so 12.5 with percent becomes "12.5%".
        try {
            if (numberItemList == null || numberItemList.isEmpty() || desformData == null) {
                return;
            }
            for (TranslateItem widget : numberItemList) {
                String model = widget.getModel();

                DesformOptions options = widget.getOptions();

                boolean showPercent = options.getShowPercent();
                String unitPosition = options.getUnitPosition();
                String unitText = options.getUnitText();

                if (showPercent) {
                    unitPosition = "suffix";
                    unitText = "%";
                }

                String finalPosition = unitPosition;
                String finalText = unitText;
                autoPutDictField(desformData, dataIdx, model, modelData -> {
                    if ("prefix".equals(finalPosition)) {
                        return finalText + modelData;
                    }
                    return modelData + finalText;
                });
            }
        } catch (Exception e) {
            log.error("[表单设计器] translateNumberData error：" + e.getMessage());
        }
    }

    @Override
    public JSONObject jmReportQueryDataById(IdOrCodeParam idOrCode, String id) throws Exception {
        // Returns one record shaped for jmReport: values are converted by ConvertUtil, and only
        // main-widget fields are kept, with report-ready key names. Without an id, the first
        // document of an unsorted one-row page is used.
        DesignForm designForm = designFormService.getByIdOrCode(idOrCode);
        if (designForm == null) {
            throw new JeecgBootException("表单[" + idOrCode.getValue() + "]不存在");
        }
        // Under system tenant control, the form's tenant must be among the user's comma-separated
        // relTenantIds, and a form without a tenant is refused.
        if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
            // saas需要校验租户
            Integer formTenantId = designForm.getTenantId();
            if (formTenantId == null) {
                throw new JeecgBootException("租户验证失败");
            }
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            if (loginUser == null) {
                throw new JeecgBootException("用户未登录");
            }
            String tenantIds = loginUser.getRelTenantIds();
            if (oConvertUtils.isEmpty(tenantIds)) {
                throw new JeecgBootException("租户验证失败");
            }
            List<String> tenantIdList = Arrays.asList(tenantIds.split(","));
            if (!tenantIdList.contains(formTenantId.toString())) {
                throw new JeecgBootException("租户验证失败");
            }
        }

        // 表单数据
        String desformCode = designForm.getDesformCode();
        DesignFormData designFormData = null;
        if (oConvertUtils.isNotEmpty(id)) {
            designFormData = getById(desformCode, id);
        } else {
            Page<DesignFormData> page = new Page<>(1, 1);
            Page<DesignFormData> getPage = this.page(page, desformCode, new Query());
            List<DesignFormData> records = getPage.getRecords();
            if (records != null && records.size() > 0) {
                designFormData = getPage.getRecords().get(0);
            }
        }
        if (designFormData == null) {
            throw new JeecgBootException("表单数据[" + id + "]不存在");
        }
        List<Map<String, Object>> dataList = new ArrayList<>();
        dataList.add(JSON.parseObject(designFormData.getDesformDataJson()));
        DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByEntity(designForm);
        // Without a widget list, the raw data is returned unconverted and unfiltered.
        if (widgetList == null) {
            return new JSONObject(dataList.get(0));
        }
        // 进行数据转换
        ConvertUtil.doConvertDataList(1, dataList, widgetList.main);
        JSONObject data = new JSONObject(dataList.get(0));

        jmReportDataFilter(data, widgetList.main);
        return data;
    }

    @Override
    public List<JSONObject> jmReportQuerySubDataById(IdOrCodeParam idOrCode, String id, String subCode) throws Exception {
        // Returns the rows of one sub-table for a record. If subCode names a cached form, the
        // sub-table is a separate form linked by sourceCode ids; otherwise subCode is the model of
        // a sub-table embedded in the record.
        if (oConvertUtils.isEmpty(subCode)) {
            throw new JeecgBootException("subCode不能为空");
        }
        DesignForm designForm = designFormService.getByIdOrCode(idOrCode);
        if (designForm == null) {
            throw new JeecgBootException("表单[" + idOrCode.getValue() + "]不存在");
        }
        DesignFormData designFormData = this.getById(designForm.getDesformCode(), id);
        if (designFormData == null) {
            throw new JeecgBootException("表单数据[" + id + "]不存在");
        }
        List<JSONObject> dataList = new ArrayList<>();
        DesignForm subForm = designFormService.getByIdCache(subCode);
        if (subForm == null) {
            // 内嵌子表形式
            JSONObject subWidget = new JSONObject();
            // subWidget collects the matching widget from inside the lambda, which can change an
            // object but not reassign a local variable.
            DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
                String model = item.getString("model");
                if (subCode.equals(model)) {
                    subWidget.putAll(item);
                }
            });
            if (subWidget.isEmpty()) {
                throw new JeecgBootException("子表[" + subCode + "]不存在");
            }
            String model = subWidget.getString("model");
            JSONArray subDataList = designFormData.getDesformData().getJSONArray(model);
            if (subDataList == null || subDataList.isEmpty()) {
                return dataList;
            }
            // 进行数据转换
            DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByEntity(designForm);
            if (widgetList != null) {
                // Rows are converted with the sub-table's own widget list, then filtered like the
                // main record.
                List<Map<String, Object>> dataListMap = new ArrayList<>(subDataList.toJavaList(JSONObject.class));
                ConvertUtil.doConvertDataList(1, dataListMap, widgetList.sub.get(model));
                dataList.addAll(dataListMap.stream().map(JSONObject::new).collect(Collectors.toList()));
                for (JSONObject data : dataList) {
                    jmReportDataFilter(data, widgetList.sub.get(model));
                }
            } else {
                dataList.addAll(subDataList.toJavaList(JSONObject.class));
            }
        } else {
            // 独立子表形式
            JSONObject fined = new JSONObject();
            List<String> subIds = new ArrayList<>();
            String subDesformCode = subForm.getDesformCode();
            // Every widget whose options.sourceCode names the sub form contributes its id list,
            // and "fined" records whether any widget matched.
            DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
                JSONObject options = item.getJSONObject("options");
                String sourceCode = options.getString("sourceCode");
                if (subDesformCode.equals(sourceCode)) {
                    fined.put("fined", true);
                    JSONArray value = designFormData.getDesformData().getJSONArray(item.getString("model"));
                    if (value != null && !value.isEmpty()) {
                        subIds.addAll(value.toJavaList(String.class));
                    }
                }
            });
            if (fined.isEmpty()) {
                throw new JeecgBootException("子表[" + subCode + "]不存在");
            }
            if (subIds.isEmpty()) {
                return dataList;
            }
            Query query = new Query();
            query.addCriteria(Criteria.where("_id").in(subIds));
            List<DesignFormData> subDataList = this.list(subDesformCode, query);
            if (subDataList == null || subDataList.isEmpty()) {
                return dataList;
            }

            DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByEntity(subForm);
            if (widgetList != null) {
                List<Map<String, Object>> dataListMap = new ArrayList<>();
                subDataList.forEach(item -> dataListMap.add(item.getDesformData()));
                ConvertUtil.doConvertDataList(1, dataListMap, widgetList.main);
                dataList.addAll(dataListMap.stream().map(JSONObject::new).collect(Collectors.toList()));
                for (JSONObject data : dataList) {
                    jmReportDataFilter(data, widgetList.main);
                }
            } else {
                subDataList.forEach(item -> dataList.add(item.getDesformData()));
            }
        }
        return dataList;
    }

    private void jmReportDataFilter(JSONObject data, List<DesformWidget> widgetList) {
        // When a widget list is given, drops keys that are not widget models, and renames the
        // remaining keys through replaceSpecialSymbolsForJimu. Iterates a copy because keys are
        // removed and added.
        for (String key : new ArrayList<String>(data.keySet())) {
            if (widgetList != null && !widgetModelContains(widgetList, key)) {
                data.remove(key);
            } else {
                // 替换积木报表不支持的特殊符号
                String replaceKey = key;
                replaceKey = DesformUtils.replaceSpecialSymbolsForJimu(replaceKey);
                if (!key.equals(replaceKey)) {
                    Object temp = data.get(key);
                    data.put(replaceKey, temp);
                    data.remove(key);
                }
            }
        }
    }

    private boolean widgetModelContains(List<DesformWidget> widgetList, String key) {
        for (DesformWidget widget : widgetList) {
            if (widget.getModel().equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, List<DictModel>> translateColumns(List<TranslateItem> translateDataList) {
        // Resolves user and depart values. Each item's values are grouped by its custom return
        // field (id or username for users, id or orgCode for departs) and looked up in at most two
        // calls per kind, then paired back to items as value→name lists keyed by item key.
        Map<String, List<DictModel>> translateMap = new HashMap<>(10);
        List<TranslateItem> userTransDataList = new ArrayList<>();
        List<TranslateItem> departDataList = new ArrayList<>();

        for (TranslateItem transItem : translateDataList) {
            WidgetTypes type = transItem.getType();
            transItem.getCustomReturnField();
            if (type == WidgetTypes.SELECT_USER) {
                userTransDataList.add(transItem);
            } else if (type == WidgetTypes.SELECT_DEPART) {
                departDataList.add(transItem);
            }
        }

        if (userTransDataList.size() > 0) {
            List<JSONObject> userQueryList = new ArrayList<>();
            String ids = getTranslateValsByCustomReturnField(userTransDataList, "id");
            if (oConvertUtils.isNotEmpty(ids)) {
                userQueryList.addAll(sysBaseApi.queryUsersByIds(ids));
            }
            String usernames = getTranslateValsByCustomReturnField(userTransDataList, "username");
            if (oConvertUtils.isNotEmpty(usernames)) {
                userQueryList.addAll(sysBaseApi.queryUsersByUsernames(usernames));
            }
            packageOptionsPutTranslateMap(translateMap, userTransDataList, userQueryList, "realname");
        }
        if (departDataList.size() > 0) {
            List<JSONObject> departQueryList = new ArrayList<>();
            String ids = getTranslateValsByCustomReturnField(departDataList, "id");
            if (oConvertUtils.isNotEmpty(ids)) {
                departQueryList.addAll(sysBaseApi.queryDepartsByIds(ids));
            }
            String orgCodes = getTranslateValsByCustomReturnField(departDataList, "orgCode");
            if (oConvertUtils.isNotEmpty(orgCodes)) {
                departQueryList.addAll(sysBaseApi.queryDepartsByOrgcodes(orgCodes));
            }

            packageOptionsPutTranslateMap(translateMap, departDataList, departQueryList, "departName");
        }

        return translateMap;
    }

    private DesignForm getDesignFormByCode(String desformCode) {
        return designFormService.getByCode(desformCode);
    }

    private String getTranslateValsByCustomReturnField(List<TranslateItem> transDataList, String customReturnField) {
        // Joins the values of items using the given return field: items ["u1"] and ["u2","u3"]
        // give "u1,u2,u3", and no match gives "".
        List<String> values = new ArrayList<>();
        for (TranslateItem transItem : transDataList) {
            if (customReturnField.equals(transItem.getCustomReturnField())) {
                values.addAll(transItem.getDataList());
            }
        }
        if (values.size() == 0) {
            return "";
        } else {
            return StringUtils.join(values, ",");
        }
    }

    private void packageOptionsPutTranslateMap(Map<String, List<DictModel>> translateMap, List<TranslateItem> translateDataList, List<JSONObject> queryDataList, String textLabel) {
        // For each value, the first queried row whose return field equals it supplies the text
        // (realname or departName). The list can hold duplicates, which callers remove with
        // putDictListDedupe.
        for (TranslateItem transItem : translateDataList) {
            for (String data : transItem.getDataList()) {
                for (JSONObject queryData : queryDataList) {
                    String value = queryData.getString(transItem.getCustomReturnField()); // 可能是 id、username 或 orgCode
                    if (value != null && value.equals(data)) {
                        String text = queryData.getString(textLabel);
                        List<DictModel> list = translateMap.computeIfAbsent(transItem.getKey(), k -> new ArrayList<>());
                        list.add(new DictModel(value, text));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public List<DesignFormData> queryByCode(String desformCode) {
        // Reads the whole collection, deleted rows included.
        return list(desformCode, new Query());
    }

    @Override
    public List<JSONObject> listFieldById(String desformCode, String id, String fieldKeys, DesformSuperQuery superQuery) {
        // Fetches records by a comma-separated id list, trims each to fieldKeys and adds "id". The
        // IN condition is added to the given superQuery, which is modified.
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单不存在", CommonConstant.SC_INTERNAL_NOT_FOUND_404);
        }
        if(superQuery == null){
            superQuery = new DesformSuperQuery();
        }
        // Ids left in this set after the loop were not found and come back as bare {id} rows, in
        // no fixed order: "a,b,c" with only a and b stored returns a, b, then {id:"c"}.
        Set<String> idSet = new HashSet<>(Arrays.asList(id.split(",")));
        //1.组装查询条件
        String[] fields = null;
        if (oConvertUtils.isNotEmpty(fieldKeys)) {
            fields = fieldKeys.split(",");
        }
        superQuery.add(new SuperQueryItem("string", "_id", id, QueryRuleEnum.IN));
        //2.根据查询条件查询数据
        List<DesignFormData> list = this.list(desformCode, superQuery);
        List<DesignFormData> newList = new ArrayList<>();
        List<JSONObject> result = new ArrayList<>();
        for (DesignFormData data : list) {
            DesignFormData newData = new DesignFormData();
            newData.setId(data.getId());
            JSONObject desformData;
            //3.根据指定字段过滤数据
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
            desformData.put("id", data.getId());
            result.add(desformData);
            idSet.remove(data.getId());
        }
        for(String tempId:idSet){
            JSONObject record = new JSONObject();
            record.put("id", tempId);
            result.add(record);
        }
        // Translation runs on the trimmed copies after all rows are collected.
        translateListData(designForm, newList);
        return result;
    }

    @Override
    public Page<DesignFormData> page(Page<DesignFormData> page, String desformCode, DesformSuperQuery superQuery) {
        // 条件构造器，拼接查询条件
        Query query = DesformQueryUtils.fillMongoQuery(superQuery);
        return page(page, desformCode, query);
    }

    /**
     * Converts the 1-based page number into skip and limit, so page 3 of size 20 skips 40 and
     * reads 20. The skip is computed as a long so large page numbers cannot overflow an int.
     */
    private Page<DesignFormData> page(Page<DesignFormData> page, String desformCode, Query query) {
        int pageNo = (int) page.getCurrent();
        int pageSize = (int) page.getSize();
        long skip = ((long) (pageNo - 1)) * pageSize;
        // 分页查询
        if (query == null) {
            query = new Query();
        }
        // The total is counted before skip and limit are applied to the same query object, which
        // is modified in place.
        long count = mongoTemplate.count(query, desformCode);
        page.setTotal(count);
        query.skip(skip).limit(pageSize);
        // Sorting uses the page's own order list.
        DesformQueryUtils.withSortByOrders(page.orders(), query);
        log.debug("mongodb 查询条件，desformCode：{}，query：{}", desformCode, query);
        List<Document> pageList = mongoTemplate.find(query, Document.class, desformCode);
        log.info("mongodb 查询结果： pageList size:" + pageList.size());
        log.debug("mongodb 查询结果： pageList :" + pageList.toString());
        List<DesignFormData> records = pageList.stream().map((document) -> new DesignFormData(desformCode, document)).collect(Collectors.toList());
        page.setRecords(records);
        return page;
    }

    /**
     * Computes one aggregate over the matching rows. COUNT counts documents. MAX, MIN, AVG and SUM
     * run $match and then a $group with no key, returning the "value" field of the single result,
     * so SUM over 1, 2 and 3 gives 6. No matching rows, or any other operation type, give null.
     */
    private Object operation(String desformCode, DesformOperationEnum operationType, String operationField, Criteria groupCriteria) {
        String valueKey = "value";
        GroupOperation groupOperation = null; // 聚合操作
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
        }
        if (groupOperation != null) {
            MatchOperation match = Aggregation.match(groupCriteria == null ? new Criteria() : groupCriteria);
            Aggregation agg = Aggregation.newAggregation(new AggregationOperation[]{match, groupOperation});
            AggregationResults<Document> result = mongoTemplate.aggregate(agg, desformCode, Document.class);
            if (result.getUniqueMappedResult() != null) {
                return result.getUniqueMappedResult().get(valueKey);
            }
        }
        return null;
    }

    @Override
    public DesignFormData getById(String desformCode, String id) {
        // An empty id logs a warning and returns null. Otherwise findById runs on the form's
        // collection and returns null when the document is absent.
        if (oConvertUtils.isEmpty(id)) {
            log.warn("Id must not be null!");
            return null;
        }
        Document document = mongoTemplate.findById(id, Document.class, desformCode);
        if (document == null) {
            return null;
        }
        log.debug(" mongodb 查询单条数据： getById jsonData :" + document.toString());

        return new DesignFormData(desformCode, document);
    }

    @Override
    public DesignFormData getDataWithDictText(String desformCode, String id) {
        // Same as getById plus translation. It also returns null when the form code is unknown.
        if (oConvertUtils.isEmpty(id)) {
            log.warn("Id must not be null!");
            return null;
        }
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            return null;
        }
        Document document = mongoTemplate.findById(id, Document.class, desformCode);
        if (document == null) {
            return null;
        }
        log.debug(" mongodb 查询单条数据： getDataWithDictText jsonData :" + document.toString());
        DesignFormData data = new DesignFormData(desformCode, document);

        translateOneData(designForm, data);
        return data;
    }

    @Override
    public List<DesignFormData> getByIds(String desformCode, java.util.Collection<String> idList) {
        // Returns null, not an empty list, for an empty id collection, so callers check for both.
        if (CollectionUtils.isEmpty(idList)) {
            log.warn("IdList must not be null!");
            return null;
        }
        Query query = Query.query(Criteria.where("_id").in(idList));
        List<Document> dataList = mongoTemplate.find(query, Document.class, desformCode);
        return dataList.stream().map((document) -> new DesignFormData(desformCode, document)).collect(Collectors.toList());
    }

    @Override
    public boolean save(String desformCode, DesignFormData entity) {
        return dataMongoCurdService.save(desformCode, entity);
    }

    @Override
    public boolean saveBatch(String desformCode, Collection<DesignFormData> entityList) {
        // Processes start only after the batch write reports saved rows, with one signal per
        // flagged row and that row's creator as the user.
        boolean flag = dataMongoCurdService.saveBatch(desformCode, entityList) > 0;
        if (flag) {
            for (DesignFormData data : entityList) {
                try {
                    // 触发流程
                    if (data.isTriggerProcess()) {
                        log.info(" 批量触发简流事件 formKey={}，action={},data={}", desformCode, "add", data);
                        String action = "add";
                        signalProcessStartApi.signalStartProcess(action, data.getId(), null, desformCode, data.getCreateBy());
                    }
                } catch (NoSuchBeanDefinitionException e) {
                    log.warn("不支持低代码模式，触发流程！");
                }
            }
        }
        return flag;
    }

    @Override
    public boolean updateById(DesignFormData entity) {
        String desformCode = entity.getDesformCode();
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("表单编码不能为空");
        }
        return dataMongoCurdService.update(desformCode, entity);
    }

    @Override
    public boolean updateBatchById(List<DesignFormData> entityList) {
        // All entities are written to the collection named by the first entity's form code.
        if (entityList.size() == 0) {
            return false;
        }
        String desformCode = entityList.get(0).getDesformCode();
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("表单编码不能为空");
        }
        dataMongoCurdService.updateBatch(desformCode, entityList);
        return false;
    }

    @Override
    public boolean removeById(String desformCode, java.io.Serializable id) {
        // Plain physical delete, with no online sync and no link cleanup.
        return dataMongoCurdService.delete(desformCode, id.toString());
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean removeLogicallyById(String desformCode, java.io.Serializable id) {
        // Marks one record deleted through del_flag, then removes its id from linked records,
        // logically deletes linked sub-table rows and sends a delete signal. An already-deleted
        // record is not modified, so false is returned and none of the side effects run.
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("必须传递 desformCode");
        }
        // 查询表设计器
        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }
        DesignFormData oldDesignFormData = this.getById(desformCode, id.toString());
        if (oldDesignFormData == null) {
            throw new JeecgBootException("未找到对应实体");
        }

        Query query = Query.query(Criteria.where("_id").is(id.toString()));
        Update update = new Update().set("del_flag", DesformConstant.DATA_DELETE);
        UpdateResult result = mongoTemplate.updateFirst(query, update, desformCode);
        if (result.getModifiedCount() > 0) {
            // 表单关联记录，修改相关表单控件记录
            JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
            JSONArray designList = designJson.getJSONArray("list");

            Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);

            linkRecordTwoWay(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), oldDesignFormData, null, "LOGIC_DELETE");
            
            final String action = "delete";
            // The delete signal is always sent, whatever the record's triggerProcess flag.
            signalStartProcess(action, oldDesignFormData, desformCode, true);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeBatchLogicallyByIds(String desformCode, List<String> idList) {
        // Shortcut that also sends delete signals.
        return this.removeBatchLogicallyByIds(desformCode, idList, true);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean removeBatchLogicallyByIds(String desformCode, List<String> idList, Boolean isTriggerProcess) {
        // Marks records deleted, stamping who deleted them and when, then runs two-way cleanup for
        // each loaded record. When no listed id is found, the method returns true without changes.
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("必须传递 desformCode");
        }
        // 查询表单设计器
        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }
        // 查询表单原内容
        List<DesignFormData> dataList = this.getByIds(desformCode, idList);
        if (dataList == null || dataList.isEmpty()) {
            return true;
        }
        Query query = Query.query(Criteria.where("_id").in(idList));
        Update update = new Update().set("del_flag", DesformConstant.DATA_DELETE);
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (sysUser != null) {
            update.set("delete_by", sysUser.getUsername());
            update.set("delete_by_dictText", sysUser.getRealname());
        }
        update.set("delete_time", new Date());
        UpdateResult result = mongoTemplate.updateMulti(query, update, desformCode);
        // Side effects run once at least one row changed, and then for every loaded record,
        // including records that were already deleted.
        if (result.getModifiedCount() > 0) {
            // 表单关联记录，修改相关表单控件记录
            JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
            JSONArray designList = designJson.getJSONArray("list");

            Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);

            for (DesignFormData oldDesignFormData : dataList) {
                linkRecordTwoWay(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), oldDesignFormData, null, "LOGIC_DELETE");
                if (isTriggerProcess) {
                    final String action = "delete"; // 操作类型
                    signalStartProcess(action, oldDesignFormData, desformCode, true);
                }
            }
            return true;
        }
        return false;
    }


    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean restoreData(String desformCode, List<String> idList) {
        // Clears the deleted mark on the listed records. For sub-table link widgets with a
        // back-reference, it also restores every sub row whose twoWayModel contains the main id
        // and resets the main record's link field to those rows' ids.
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("必须传递 desformCode");
        }
        if (idList == null) {
            throw new JeecgBootException("必须传递 idList");
        }
        // Blank ids are dropped. An empty remainder, an unknown form or no found records throw.
        idList = idList.stream().filter(id -> !oConvertUtils.isEmpty(id)).collect(Collectors.toList());
        if (idList.isEmpty()) {
            throw new JeecgBootException("必须传递 idList");
        }
        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }
        List<DesignFormData> dataList = this.getByIds(desformCode, idList);
        if (dataList == null || dataList.isEmpty()) {
            throw new JeecgBootException("未找到对应实体");
        }
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        // get widgets in tree list
        Map<WidgetTypes, List<JSONObject>> specialWidgets = this.getSpecialWidgets(designList);
        // 关联表单
        List<JSONObject> linkRecordList = specialWidgets.computeIfAbsent(WidgetTypes.LINK_RECORD, v -> new ArrayList<>()).stream().filter(widget -> widget.getBooleanValue("isSubTable")).collect(Collectors.toList());
        for (DesignFormData data : dataList) {
            String mainId = data.getId();
            Query query = Query.query(Criteria.where("_id").is(mainId));
            Update update = new Update().set("del_flag", DesformConstant.DATA_EXIST);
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
                    // $in with a single value matches a back-reference array that contains that
                    // value.
                    Query subQuery = Query.query(Criteria.where(twoWayModel).in(mainId));
                    List<DesignFormData> subDataList = this.list(subTableCode, subQuery);
                    if (subDataList == null || subDataList.isEmpty()) {
                        continue;
                    }
                    Update subUpdate = new Update().set("del_flag", DesformConstant.DATA_EXIST);
                    mongoTemplate.updateMulti(subQuery, subUpdate, subTableCode);
                    List<String> subIdList = subDataList.stream().map(DesignFormData::getId).collect(Collectors.toList());
                    String model = linkRecord.getString("model");
                    update.set(model, subIdList);
                }
            }

            mongoTemplate.updateMulti(query, update, desformCode);
        }
        return true;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean clearRecycle(String desformCode) {
        // Permanently deletes every logically deleted record of the form through removeBatchByIds,
        // then removes sub rows that still point at the removed records.
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("必须传递 desformCode 参数");
        }
        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }
        Query query = Query.query(Criteria.where("del_flag").is(DesformConstant.DATA_DELETE));
        List<DesignFormData> list = this.list(desformCode, query);
        if (list != null && list.size() > 0) {
            List<String> mainIdList = list.stream().map(DesignFormData::getId).collect(Collectors.toList());
            boolean removeFlag = this.removeBatchByIds(desformCode, mainIdList);
            if (!removeFlag) {
                throw new JeecgBootException("删除失败");
            }
            JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
            JSONArray designList = designJson.getJSONArray("list");
            // get widgets in tree list
            Map<WidgetTypes, List<JSONObject>> specialWidgets = this.getSpecialWidgets(designList);
            // 关联表单
            List<JSONObject> linkRecordList = specialWidgets.computeIfAbsent(WidgetTypes.LINK_RECORD, v -> new ArrayList<>()).stream().filter(widget -> widget.getBooleanValue("isSubTable")).collect(Collectors.toList());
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
                    // Removes sub rows whose back-reference contains any of the removed main ids,
                    // whether or not those rows were still listed in the main records.
                    mongoTemplate.remove(subQuery, subTableCode);
                }
            }
        }
        return true;
    }

    @Override
    public boolean removeByCode(String desformCode) {
        //删除集合
        MongoCollection<Document> collection = mongoTemplate.getCollection(desformCode);
        // Drops the form's whole collection, removing every record at once.
        collection.drop();
        return true;
    }

    /**
     * 删除主表数据某些字段
     */
    @Override
    public boolean removeFieldById(String desformCode, String dataId, String... fieldNames) {
        // Unsets the named fields on one record.
        return dataMongoCurdService.removeField(desformCode, dataId, fieldNames);
    }

    @Override
    public Result<?> batchUpdate(BatchUpdateModel batchUpdateModel) {
        // Sets one field on many records after a low-code app permission check. "All" rights
        // update every id. "Own" rights update only records the user created or is named in
        // through owner widgets, and the message notes the skipped records. No rights returns an
        // error.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userId = sysUser.getId();
        String appId = batchUpdateModel.getAppId();
        String designFormCode = batchUpdateModel.getDesignFormCode();
        // 修改权限或删除权限
        String authType = batchUpdateModel.getAuthType();
        if (oConvertUtils.isEmpty(authType)) {
            return Result.error("参数缺失!");
        }
        LowAppFormAuthRecordModel authRecord = lowAppBaseApi.getLowAppReadAuth(userId, appId, designFormCode, authType);
        List<String> idList = batchUpdateModel.getIdList();
        // 所有记录权限(修改、删除)
        if (authRecord.isUpdateAll()) {
            this.updateData(designFormCode, idList, batchUpdateModel.getField(), batchUpdateModel.getVal());
        } else if (authRecord.isUpdateOwn()) {
            // 自己拥有记录权限(修改、删除)
            boolean hasNoAuthData = false;
            String username = sysUser.getUsername();
            List<DesignFormData> dataList = this.getByIds(designFormCode, idList);
            DesignForm designForm = getDesignFormByCode(designFormCode);
            // 获取角色
            List<String> roleCodeList = sysBaseApi.getRolesByUsername(username);
            // 获取部门ID
            List<String> departIdList = sysBaseApi.getDepartIdsByUsername(username);
            // Owner widgets are taken from the form under the key "owners".
            List<DesformWidget> widgets = DesformMongoUtils.getOwnWidgets(designForm, "owners");
            List<String> updateIdList = new ArrayList<>();
            for (DesignFormData designFormData : dataList) {
                boolean ownAuth = hasOwnUpdateAuth(designFormData, widgets, username, roleCodeList, departIdList);
                if (!ownAuth) {
                    hasNoAuthData = true;
                    continue;
                }
                updateIdList.add(designFormData.getId());
            }
            if (updateIdList.size() > 0) {
                this.updateData(designFormCode, updateIdList, batchUpdateModel.getField(), batchUpdateModel.getVal());
            }
            if (hasNoAuthData) {
                if (batchUpdateModel.isUpdate()) {
                    return Result.ok("修改成功，无编辑权限的记录无法修改!");
                } else {
                    return Result.ok("删除成功，无删除权限的记录无法删除!");
                }
            }
        } else {
            return Result.error("没有权限!");
        }
        return Result.ok("操作成功!");
    }

    private void updateData(String designFormCode, List<String> idList, String field, Object val) {
        // A del_flag change to DATA_DELETE becomes a full logical delete with link cleanup. Any
        // other field is set directly, together with the values derived from it.
        DesignForm designForm = getDesignFormByCode(designFormCode);
        if (designForm == null) {
            return;
        }
        Query query = Query.query(Criteria.where("_id").in(idList));
        boolean isLogicallyDelete = false;
        if ("del_flag".equals(field) && val != null) {
            // 删除操作
            if (DesformConstant.DATA_DELETE.equals(val)) {
                isLogicallyDelete = true;
            }
        }
        if (isLogicallyDelete) {
            this.removeBatchLogicallyByIds(designFormCode, idList);
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            Update update = new Update();
            if (sysUser != null) {
                update.set("delete_by", sysUser.getUsername());
                update.set("delete_by_dictText", sysUser.getRealname());
            }
            update.set("delete_time", new Date());
            mongoTemplate.updateMulti(query, update, designFormCode);
        } else {
            // For a link record field, the value "a,b" is stored as ["a","b"], and the summary or
            // saved link fields depending on it are recomputed from those linked records.
            Update update = new Update().set(field, val);
            // 判断是联动数据
            Map<String, Object> linkRecordFieldVal = this.getLinkRecordFieldVal(designForm, field, val);
            for (String key : linkRecordFieldVal.keySet()) {
                update.set(key, linkRecordFieldVal.get(key));
            }
            mongoTemplate.updateMulti(query, update, designFormCode);
        }
    }

    /**
     * 判断是否多值组件（值是Array类型）
     */
    private boolean isArrayDataWidget(DesformWidget widget) {
        // Checkbox, link record, user, role and depart widgets always hold arrays; a select holds
        // one only when it allows multiple values.
        boolean isArray = false;
        switch (widget.getType()) {
            case CHECKBOX:
            case LINK_RECORD:
                isArray = true;
                break;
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
        }
        return isArray;
    }

    /**
     * 查询 关联记录 字段值
     */
    private Map<String, Object> getLinkRecordFieldVal(DesignForm designForm, String field, Object val) {
        // Builds the extra field updates for a batch-set value. Array widgets given a comma string
        // get a list. Link record widgets also recompute the summary widgets (many mode) or saved
        // link fields (single mode) that depend on them, and set those to null when no linked row
        // exists.
        Map<String, Object> result = new HashMap<>(16);
        if (val != null) {
            JSONArray dataList = DesformUtils.getDataList(designForm);
            DesformWidgetList widgetList = DesformUtils.getDesformWidgetListByDataList(dataList, false);
            List<DesformWidget> tempList = widgetList.main.stream().filter(i -> i.getModel().equals(field)).collect(Collectors.toList());
            if (tempList != null && tempList.size() > 0) {
                DesformWidget widget = tempList.get(0);
                if (val != null) {
                    boolean isArrayData = this.isArrayDataWidget(widget);
                    if (isArrayData && !(val instanceof List)) {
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
                    // Summary widgets belong to this link record when their linkTable equals the
                    // link record's key.
                    if ("many".equals(widget.getOptions().getShowMode())) {
                        // 设置汇总字段
                        for (DesformWidget temp : widgetList.main) {
                            if (temp.getType() == WidgetTypes.SUMMARY) {
                                DesformOptions options = temp.getOptions();
                                if (options != null && linkRecordKey.equals(options.getLinkTable())) {
                                    if (linkRecordList == null || linkRecordList.size() == 0) {
                                        result.put(temp.getModel(), null);
                                        continue;
                                    }
                                    String model = options.getField();
                                    LinkRecordSummary summary = this.getLinkRecordSummary(linkRecordList, model);
                                    Object summaryVal = summary.getSummaryVal(options.getSummary());
                                    result.put(temp.getModel(), summaryVal);
                                }
                            }
                        }
                    } else {
                        // 设置关联字段
                        for (DesformWidget temp : widgetList.main) {
                            if (temp.getType() == WidgetTypes.LINK_FIELD) {
                                DesformOptions options = temp.getOptions();
                                // 保存方式保存
                                if (options != null && linkRecordKey.equals(options.getLinkRecordKey()) && "save".equals(options.getSaveType())) {
                                    if (linkRecordList == null || linkRecordList.size() == 0) {
                                        result.put(temp.getModel(), null);
                                        continue;
                                    }
                                    // Single mode takes showField from the first linked record
                                    // only.
                                    Object value = linkRecordList.get(0).get(options.getShowField());
                                    result.put(temp.getModel(), value);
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
     * 获取集合 值
     */
    private LinkRecordSummary getLinkRecordSummary(List<JSONObject> dataList, String field) {
        // Counts empty (null or "") and non-empty values, and computes sum, max, min and average
        // as BigDecimal built from each value's text, which keeps decimal sums exact. "1.5", ""
        // and "2" give 1 empty, 2 non-empty, sum 3.5, max 2, min 1.5 and average 1.75.
        LinkRecordSummary summary = new LinkRecordSummary();
        List<BigDecimal> list = new ArrayList<>();
        int emptyCount = 0;
        int notEmptyCount = 0;
        for (JSONObject json : dataList) {
            Object value = json.get(field);
            if (value == null || "".equals(value.toString())) {
                emptyCount += 1;
            } else {
                notEmptyCount += 1;
                // 防止浮点小数精度
                BigDecimal itemValue = new BigDecimal(value.toString());
                list.add(itemValue);
            }
        }
        if (notEmptyCount == 0) {
            summary.isEmpty(emptyCount);
        } else {
            // 计算总和
            BigDecimal sum = new BigDecimal(0);
            BigDecimal max = null;
            BigDecimal min = null;
            for (BigDecimal temp : list) {
                sum = sum.add(temp);
                if (max == null || max.compareTo(temp) < 0) {
                    max = temp;
                }
                if (min == null || min.compareTo(temp) > 0) {
                    min = temp;
                }
            }
            // 平均数
            BigDecimal avg = sum.divide(new BigDecimal(notEmptyCount), 2, RoundingMode.HALF_UP);
            // The average is rounded half up to 2 decimal places, so 1, 1 and 2 average 1.33. With
            // no non-empty values, only the empty count is recorded.
            summary.setInfo(emptyCount, notEmptyCount, max, min, avg, sum);
        }
        return summary;
    }


    /**
     * 拥有人编辑权限
     * 判断拥有人是否包含当前用户用户、角色、部门
     */
    private boolean hasOwnUpdateAuth(DesignFormData designFormData, List<DesformWidget> widgets, String username, List<String> roleCodeList, List<String> departIdList) {
        // The creator always qualifies. Otherwise an owner widget qualifies when it names the user
        // (user widgets), one of the user's departments (depart widgets) or one of the user's
        // roles (role widgets). Values may be an ArrayList, a JSONArray or a comma string, so role
        // field "admin,hr" matches a user with role hr.
        boolean flag = false;
        String createBy = designFormData.getCreateBy();
        if (createBy != null && createBy.equals(username)) {
            return true;
        }
        JSONObject json = designFormData.getDesformData();
        if (widgets.size() > 0) {
            for (DesformWidget widget : widgets) {
                WidgetTypes type = widget.getType();
                String model = widget.getModel();
                // A match found in the previous widget returns here; a match in the last widget
                // returns at the end.
                if (flag) {
                    return flag;
                }
                if (WidgetTypes.SELECT_USER.equals(type)) {
                    Object obj = json.get(model);
                    if (obj == null) {
                        continue;
                    }
                    if (obj instanceof ArrayList) {
                        ArrayList list = (ArrayList) obj;
                        if (list.indexOf(username) >= 0) {
                            flag = true;
                            return flag;
                        }
                    } else if (obj instanceof JSONArray) {
                        JSONArray dataArray = json.getJSONArray(model);
                        if (dataArray.indexOf(username) >= 0) {
                            flag = true;
                            return flag;
                        }
                    } else {
                        String objStr = obj.toString();
                        for (String str : objStr.split(",")) {
                            if (str.equals(username)) {
                                flag = true;
                                break;
                            }
                        }
                    }
                } else if (WidgetTypes.SELECT_DEPART.equals(type)) {
                    Object obj = json.get(model);
                    if (obj == null) {
                        continue;
                    }
                    if (departIdList == null || departIdList.size() <= 0) {
                        continue;
                    }
                    if (obj instanceof ArrayList) {
                        ArrayList<String> list = (ArrayList) obj;
                        for (String str : list) {
                            if (departIdList.indexOf(str) >= 0) {
                                flag = true;
                                break;
                            }
                        }
                    } else if (obj instanceof JSONArray) {
                        JSONArray dataArray = json.getJSONArray(model);
                        for (int i = 0; i < dataArray.size(); i++) {
                            String str = dataArray.getString(i);
                            if (departIdList.indexOf(str) >= 0) {
                                flag = true;
                                break;
                            }
                        }
                    } else {
                        String objStr = obj.toString();
                        for (String str : objStr.split(",")) {
                            if (departIdList.indexOf(str) >= 0) {
                                flag = true;
                                break;
                            }
                        }
                    }

                } else if (WidgetTypes.ORG_ROLE.equals(type)) {
                    Object obj = json.get(model);
                    if (obj == null) {
                        continue;
                    }
                    if (roleCodeList == null || roleCodeList.size() <= 0) {
                        continue;
                    }
                    if (obj instanceof ArrayList) {
                        ArrayList<String> list = (ArrayList) obj;
                        for (String str : list) {
                            if (roleCodeList.indexOf(str) >= 0) {
                                flag = true;
                                break;
                            }
                        }
                    } else if (obj instanceof JSONArray) {
                        JSONArray dataArray = json.getJSONArray(model);
                        for (int i = 0; i < dataArray.size(); i++) {
                            String str = dataArray.getString(i);
                            if (roleCodeList.indexOf(str) >= 0) {
                                flag = true;
                                break;
                            }
                        }
                    } else {
                        String objStr = obj.toString();
                        for (String str : objStr.split(",")) {
                            if (roleCodeList.indexOf(str) >= 0) {
                                flag = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return flag;
    }

    @Override
    public DesignFormData copyDataById(String desformCode, String id) {
        // Copies one record, appending a suffix to the title when the form's title field is a
        // plain text widget.
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        String titleField = this.getCopyTitleField(designForm);
        return this.copyData(desformCode, id, titleField);
    }


    @Transactional(rollbackFor = Exception.class)
    @Override
    public List<String> copyDataBatch(String desformCode, List<String> ids) {
        // Copies records in the given order and returns the new ids in the same order, with one
        // addOne per id.
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        String titleField = this.getCopyTitleField(designForm);
        List<String> newIds = new ArrayList<>();
        for (String id : ids) {
            DesignFormData data = this.copyData(desformCode, id, titleField);
            newIds.add(data.getId());
        }
        return newIds;
    }

    @Override
    public List<DesignFormData> querySubTableData(String designFormCode, String subTableField, String mainDataId, DesformSuperQuery desformSuperQuery) {
        // Returns the rows of one embedded sub-table, filtered by a super query. It runs $match on
        // the main id, then $project and $unwind on the sub field so each row is its own document,
        // then matches row fields through the "<field>." prefix. A record with items [r1,r2]
        // yields {items:r1} and {items:r2}.
        Criteria criteria = new Criteria("_id").is(mainDataId);
        List<AggregationOperation> list = new ArrayList<>();
        list.add(Aggregation.match(criteria));
        list.add(Aggregation.project(subTableField));
        list.add(Aggregation.unwind(subTableField));
        //==========添加条件支持等于以外的判断========================
        desformSuperQuery.setSubTableKey(subTableField + ".");
        Criteria superQueryCriteria = DesformQueryUtils.getCriteria(desformSuperQuery);
        if (superQueryCriteria != null) {
            AggregationOperation match4 = Aggregation.match(superQueryCriteria);
            list.add(match4);
        }

        Aggregation aggregation = Aggregation.newAggregation(list);
        List<DesignFormData> dataList = new ArrayList<>();
        AggregationResults<JSONObject> results = mongoTemplate.aggregate(aggregation, designFormCode, JSONObject.class);
        Iterator<JSONObject> iterator = results.iterator();
        while (iterator.hasNext()) {
            JSONObject item = iterator.next();
            if (item.containsKey(subTableField)) {
                Object obj = item.get(subTableField);
                // Each row object is taken from under the sub field and wrapped as a record of the
                // main form code.
                if (obj != null && obj instanceof Map) {
                    Map temp = (Map) obj;
                    dataList.add(new DesignFormData(designFormCode, new Document(temp)));
                }
            }
        }
        return dataList;
    }

    @Override
    public void handlerSubTableDataByBatchInsert(DesignFormData designFormData) {
        // For each sub-table link record field, copies the linked rows as new records of the
        // source form and points the field at the copies, so [s1,s2] becomes [n1,n2]. The
        // back-reference field is removed from each copy first, and any failure is logged and
        // leaves the field as it was.
        String code = designFormData.getDesformCode();
        log.info("调用了 【批量插入子表新数据，关联记录（子表模式）】，code： {}，designFormData： {}", code, designFormData);

        DesignForm designForm = designFormService.getByCode(code);
        JSONArray dataList = DesformUtils.getDataList(designForm);
        DesformWidgetList allWidgetList = DesformUtils.getDesformWidgetListByDataList(dataList, false);
        List<DesformWidget> widgetList = allWidgetList.main;
        JSONObject formData = designFormData.getDesformData();

        for (DesformWidget widget : widgetList) {
            WidgetTypes type = widget.getType();
            String model = widget.getModel();
            if (WidgetTypes.LINK_RECORD == type && widget.isSubTable()) {
                Object val = formData.get(model);
                if (val != null) {
                    try {
                        List<JSONObject> subTableRecordList = getSubTableFieldValList(widget, val);
                        DesignForm subDesignForm = designFormService.getByCode(widget.getOptions().getSourceCode());
                        String twoWayModel = widget.getOptions().getTwoWayModel();
                        subTableRecordList.stream().forEach(jsonObject -> {
                            jsonObject.remove(twoWayModel);
                        });
                        this.saveBatchByImport(subDesignForm, subTableRecordList, false);
                        // The new ids are read back from the entities, where saveBatchByImport put
                        // them.
                        JSONArray relationIds = subTableRecordList.stream().map(jsonObject -> jsonObject.get("_id")).collect(Collectors.toCollection(JSONArray::new));
                        formData.put(model, relationIds);
                    } catch (Exception e) {
                        log.error("子表数据转化失败:" + val.toString());
                    }
                }
            }
        }
    }

    @Override
    public List<FunExpression> handlerLinkFieldValue(DesignFormData designFormData, List<WidgetTypes> forceTypes) {
        // Walks the main widgets once and updates the data in place. Number and money values
        // become BigDecimal; integer, rate and slider values become Integer; composed text, saved
        // link fields and summaries are recomputed. Formulas and function defaults are returned as
        // expressions for handlerExpressionVal to evaluate.
        String code = designFormData.getDesformCode();
        log.info("调用了 handlerLinkFieldValue 【后台重新计算公式、汇总、组合文本、他表字段逻辑】，code： {}, designFormData： {}", code, designFormData);
        DesignForm designForm = designFormService.getByCode(code);
        JSONArray dataList = DesformUtils.getDataList(designForm);
        DesformWidgetList allWidgetList = DesformUtils.getDesformWidgetListByDataList(dataList, false);
        List<DesformWidget> widgetList = allWidgetList.main;
        // forceModels holds the models of widgets whose type is in forceTypes.
        List<String> forceModels = CollectionUtils.isEmpty(forceTypes) ? new ArrayList<>() : widgetList.stream().filter(widget -> forceTypes.contains(widget.getType())).map(DesformWidget::getModel).collect(Collectors.toList());
        JSONObject formData = designFormData.getDesformData();
        List<FunExpression> result = new ArrayList<>();
        for (DesformWidget widget : widgetList) {
            WidgetTypes type = widget.getType();
            String model = widget.getModel();
            widget.getOptions();
            if (WidgetTypes.MONEY == type || WidgetTypes.NUMBER == type) {
                Object val = formData.get(model);
                if (val != null) {
                    try {
                        BigDecimal numberVal = new BigDecimal(val.toString());
                        formData.put(model, numberVal);
                    } catch (Exception e) {
                        log.error("数值转化失败:" + val.toString());
                    }
                }
            } else if (WidgetTypes.INTEGER == type || WidgetTypes.RATE == type || WidgetTypes.SLIDER == type) {
                Object val = formData.get(model);
                if (val != null) {
                    try {
                        // A value such as "3.0" fails Integer.parseInt; the error is logged and
                        // the value is kept.
                        Integer numberVal = Integer.parseInt(val.toString());
                        formData.put(model, numberVal);
                    } catch (Exception e) {
                        log.error("数值转化失败:" + val.toString());
                    }
                }
            } else if (WidgetTypes.TEXT_COMPOSE == type) {
                Object val = getTextComposeVal(widget, widgetList, formData);
                if (val == null) { continue; }
                formData.put(model, val);
            } else if (WidgetTypes.LINK_FIELD == type) {
                //他表字段逻辑
                Object val = getLinkFieldVal(widget, widgetList, formData);
                if (val == null) {continue;}
                formData.put(model, val);
            } else if (WidgetTypes.DATE == type && widget.isSummary()) {
                //日期组件，非计算
                continue;
            } else if (WidgetTypes.SUMMARY == type) {
                //计算，汇总
                Object val = getSummaryFieldVal(widget, widgetList, formData);
                if (val == null) {continue;}
                formData.put(model, val);
            } else if (WidgetTypes.FORMULA == type) {
                FunExpression val = getFormulaVal(widget, widgetList, formData);
                if (val == null) {continue;}
                result.add(val);
            } else  {
                // Other widgets act only on a defaultValue in advancedSetting. A field that
                // already has a value is left alone unless its default expression names a forced
                // model as $model$: with forceModels ["total"], "$total$*2" is recalculated but
                // "$price$" is not.
                String advancedSetting = widget.getAdvancedSetting();
                if (oConvertUtils.isNotEmpty(advancedSetting)){
                    boolean valueNotEmpty = oConvertUtils.isNotEmpty(formData.get(model));
                    //没有需要强制计算的组件且已有值时，不进后续判断
                    if (valueNotEmpty && forceModels.isEmpty()) {continue;}
                    JSONObject json = JSON.parseObject(advancedSetting);
                    if (json.containsKey("defaultValue")) {
                        JSONObject defaultValue = json.getJSONObject("defaultValue");
                        String defType = defaultValue.getString("type");
                        String value = defaultValue.getString("value");
                        String format = defaultValue.getString("format");
                        /**
                         * 如果默认值为空，则不处理。
                         * 如果默认值有值，则
                         *  1.值为空
                         *  2.值不为空，但是包含需要强制计算的组件，则
                         *    进行运算
                         */
                        if (oConvertUtils.isNotEmpty(value)) {
                            if (valueNotEmpty) {
                                if (forceModels.stream().noneMatch(m -> value.contains(("$" + m + "$")))) {
                                    continue;
                                } else {
                                    log.info("当前组件包含需要强制重新计算的组件，组件model：{}，value：{}", model, value);
                                }
                            }
                            //组合文本的默认值方式
                            if ("compose".equals(defType)) {
                                // Compose defaults are filled from the translated text of the
                                // data, so they show labels rather than codes. With format
                                // "number" the result is stored as BigDecimal.
                                JSONObject tempData = getFormDataText(designForm, formData);
                                Object val = getDefaultComposeVal(value, widgetList, tempData, type);
                                if (val != null && !"".equals(val.toString())) {
                                    if ("number".equals(format)) {
                                        formData.put(model, new BigDecimal(val.toString()));
                                    } else {
                                        formData.put(model, val);
                                    }
                                }
                                continue;
                            }
                            //函数表达式的默认值方式
                            if ("function".equals(defType)) {
                                // Function defaults are evaluated later from the returned
                                // expression, and their format decides whether the result is
                                // stored as a number.
                                JSONObject tempData = getFormDataText(designForm, formData);
                                FunExpression val = getDefaultValExpression(widget.getModel(), value, widgetList, tempData);
                                if (val == null) {continue;}
                                val.setFormat(format);
                                result.add(val);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private JSONObject getFormDataText(DesignForm designForm, JSONObject formData) {
        // Translates a JSON copy of the data and replaces every value that has a _dictText with
        // that text, so status "1" labelled "On" becomes "On". The original data is not changed.
        DesignFormData tempData = new DesignFormData(designForm.getDesformCode(), JSONObject.parseObject(formData.toJSONString()));
        this.translateOneData(designForm, tempData);
        JSONObject result = tempData.getDesformData();
        for (String key : result.keySet()) {
            String textKey = key + "_dictText";
            if (result.containsKey(textKey)) {
                result.put(key, result.get(textKey));
            }
        }
        return result;
    }

    private FunExpression getDefaultValExpression(String fieldModel, String expression, List<DesformWidget> widgetList, JSONObject formData) {
        // Turns $model$ tokens into bare variable names and builds the variable map. Empty values
        // become "", integer widgets give Integer, number and money widgets give BigDecimal, and
        // others give the raw value. "$a$+$b$" with a=2 and b empty gives "a+b" with {a:2, b:""}.
        // A conversion failure is logged and leaves that variable out of the map.
        if (oConvertUtils.isEmpty(expression)) { return null;}
        Map<String, Object> env = new HashMap<>();
        for (DesformWidget column : widgetList) {
            String model = column.getModel();
            String exp = "$" + model + "$";
            if (expression.indexOf(exp) >= 0) {
                expression = expression.replace(exp, model);
                try {
                    Object temp = formData.get(model);
                    if (temp == null || "".equals(temp)) {
                        env.put(model, "");
                    } else {
                        try {
                            WidgetTypes widgetType = column.getType();
                            if (WidgetTypes.INTEGER == widgetType) {
                                env.put(model, Integer.parseInt(temp.toString()));
                            } else if (WidgetTypes.NUMBER == widgetType || WidgetTypes.MONEY == widgetType) {
                                env.put(model, new BigDecimal(temp.toString()));
                            } else {
                                //其他字段都作为字符串规则处理
                                env.put(model, temp);
                            }
                        } catch (Exception e) {
                            log.error("数值类型不匹配:" + temp.toString(), e);
                        }
                    }
                }catch (Exception e) {
                    env.put(model, "");
                    log.error("BigDecimal转化失败", e);
                }
            }

        }
        FunExpression funExpression = new FunExpression();
        funExpression.setField(fieldModel);
        funExpression.setEnv(env);
        funExpression.setExpression(expression);
        return funExpression;
    }

    @Override
    public void updateLinkRecordDataForAdd(String desformCode, List<JSONObject> linkRecordList, List<JSONObject> dataList) {
        // For freshly inserted rows, adds each row's _id to the back-reference of every record it
        // links. With no old data, nothing counts as removed.
        if (linkRecordList != null && linkRecordList.size() > 0
                && dataList != null && dataList.size() > 0) {
            for (JSONObject data : dataList) {
                DesignFormData designFormData = new DesignFormData(desformCode, data);
                String id = data.getString("_id");
                designFormData.setId(id);
                //新增 需要更新被关联表中当前记录的两者关系
                this.linkRecordTwoWay(desformCode,linkRecordList, designFormData,null, "UPDATE");
            }
        }
    }

    @Override
    public void updateLinkRecordDataForUpdate(String desformCode, List<JSONObject> linkRecordList, DesignFormData designFormData, DesignFormData oldData) {
        // First runs a logical-delete pass with the old data, which removes the old
        // back-references and logically deletes old sub-table rows. Then an update pass with the
        // new data adds the current ones.
        if (linkRecordList != null && linkRecordList.size() > 0) {
            //修改 逻辑删除之前与被关联表中两者关系失效
            this.linkRecordTwoWay(desformCode,linkRecordList, oldData,null, "LOGIC_DELETE");
            //修改 需要更新被关联表中当前记录的两者关系
            this.linkRecordTwoWay(desformCode,linkRecordList, designFormData,null, "UPDATE");
        }
    }

    @Override
    public boolean checkUniqueForField(String desformCode, String fieldName, String fieldValue, String dataId) {
        // Counts other records with the same value, excluding dataId when given; an empty value
        // always passes. The count does not filter on del_flag.
        if (oConvertUtils.isEmpty(fieldValue)) {
            return true;
        }
        Query query = new Query();
        query.addCriteria(Criteria.where(fieldName).is(fieldValue));
        if (oConvertUtils.isNotEmpty(dataId)) {
            //验证的是更新数据
            query.addCriteria(Criteria.where("_id").ne(dataId));
        }
        long count = mongoTemplate.count(query, desformCode);

        return count == 0 ? true : false;
    }

    @Override
    public Object queryADefValLinkageData(ADefValLinkageVo vo, DesformExtentdParam desformExtentdParam) throws UnsupportedEncodingException {
        // Resolves a linkage default value from another form. The switch falls through: COUNT
        // joins the aggregate block with isCount set, and IGNORE sets ignore and custom sort and
        // then falls into FIRST, which sorts by create_time descending, while LAST sorts
        // ascending.
        DesformSuperQueryGroup desformSuperQueryGroup = DesformQueryUtils.parseSuperQueryGroup(vo.getSuperQueryString(), null);
        Page<DesignFormData> page = new Page<>(1L, 1L);
        if (vo.getOperation() == null) {
            vo.setOperation(DesformOperationEnum.FIRST);
        }
        //多选的时候，限制取最大多少条数据
        if (vo.isMultiple()) {
            // Multiple mode reads up to maxRecordCount rows, or 200 when unset; other modes read
            // one row.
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
                    // Non-count aggregates need a linkage to name the field; without one the
                    // result is "".
                    if (vo.getLinkages().isEmpty()) {
                        log.error("聚合时非count操作，linkages不能为空");
                        return "";
                    }
                    ADefValLinkageVo.LinkageItem linkageItem = vo.getLinkages().get(0);
                    linkModel = linkageItem.getLinkModel();
                }
                Result<?> result2 = this.queryOperation(vo.getDesformCode(), vo.getOperation(), linkModel, desformSuperQueryGroup, desformExtentdParam);
                if (result2.isSuccess()) {
                    return result2.getResult();
                }
                break;
            }
            case IGNORE:
                isIgnore = true;
            case CUSTOM_SORT:
                isCustomSort = true;
            case FIRST:
                isAsc = false;
            case LAST: {
                //取第一条或者最后一条 或者 customSort自定义排序
                String order = isAsc ? "asc" : "desc";
                String sortString = isCustomSort ? vo.getSortString() : null;
                List<OrderItem> orderItemList = DesformQueryUtils.getQueryConditionOrders("create_time", order, sortString);
                page.setOrders(orderItemList);
                // Ignore mode reads two rows so that more than one match can be detected, in which
                // case the value is "".
                if (isIgnore) {
                    // 忽略模式，多数据时，不设置值
                    page.setSize(2);
                }
                //不论是哪一种，都要进行排序操作
                Result<Page<DesignFormData>> result = this.queryPage(vo.getDesformCode(), page, desformSuperQueryGroup, desformExtentdParam);
                if (result.isSuccess()) {
                    List<DesignFormData> dataList = result.getResult().getRecords();
                    if (!CollectionUtils.isEmpty(dataList)) {
                        if (isIgnore && dataList.size() > 1) {
                            String val = "";
                            return val;
                        }
                        // Sub-table mode maps every linkage's linkModel to its model, for each
                        // row.
                        if (vo.isDesignSubMode()) {
                            return convertADefValLinkageDataList(vo, dataList);
                        }
                        ADefValLinkageVo.LinkageItem linkageItem = vo.getLinkages().get(0);
                        String linkModel = linkageItem.getLinkModel();
                        // Otherwise the first linkage's linkModel is read, as a list in multiple
                        // mode or from the first row.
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
                break;
            }
            default:
                break;
        }
        // Failed queries and empty results give "".
        String val = "";
        return val;
    }

    private List<JSONObject> convertADefValLinkageDataList(ADefValLinkageVo vo, List<DesignFormData> dataList) {
        // For each row, target[model] = source[linkModel] for every linkage.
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

    @Override
    public List<DictModel> linkFormGetOptions(String desformCode, String fieldModel) {
        // Distinct values over the whole collection, in the default ascending order.
        return this.operationGetOptions(desformCode, fieldModel, null, null);
    }

    @Override
    public List<DictModel> linkDataGetOptions(String desformCode, String fieldModel
            , String superQueryString, LinkGetOptSortType sortType) throws UnsupportedEncodingException {
        // Each group's conditions are combined with AND or OR by that group's match type, and the
        // groups are combined by the outer match type. With no conditions, the empty Criteria
        // matches every document.
        DesformSuperQueryGroup superQueryGroup = DesformQueryUtils.parseSuperQueryGroup(superQueryString, new HashMap<>());
        List<DesformSuperQuery> superQueryGroupList = superQueryGroup.getSuperQueryGroup();
        Criteria criteriaGroup = new Criteria();
        List<Criteria> criteriaGroupList = new ArrayList<>();
        for (DesformSuperQuery superQuery : superQueryGroupList) {
            List<Criteria> criteriaList = DesformQueryUtils.getCriteriaList(superQuery, false);
            if (!CollectionUtils.isEmpty(criteriaList)) {
                if (MatchTypeEnum.AND.equals(superQuery.getMatchType())) {
                    criteriaGroupList.add(new Criteria().andOperator(criteriaList));
                } else {
                    criteriaGroupList.add(new Criteria().orOperator(criteriaList));
                }
            }
        }
        if (!CollectionUtils.isEmpty(criteriaGroupList)) {
            if (MatchTypeEnum.AND.equals(superQueryGroup.getMatchType())) {
                criteriaGroup.andOperator(criteriaGroupList);
            } else {
                criteriaGroup.orOperator(criteriaGroupList);
            }
        }
        return this.operationGetOptions(desformCode, fieldModel, criteriaGroup, sortType);
    }

	/**
	 * 根据表单的code，字段和其他条件获取下拉选项的value-label结构数据
	 *
	 * @param desformCode
	 * @param fieldModel
	 * @param criteria
	 * @param sortType
	 * @return
	 */
	private List<DictModel> operationGetOptions(String desformCode, String fieldModel, Criteria criteria, LinkGetOptSortType sortType) {

		// Builds the distinct option values of a field. $group by the field keeps the first
		// (ascending) or last (descending) sort-field value per group as order_num, then the
		// groups are sorted by order_num and by _id descending. No sort precedes the group, so
		// first and last follow the order documents reach that stage. Each non-empty group key
		// becomes an option whose value and text are equal.
		if (sortType == null) {
			sortType = LinkGetOptSortType.OPT_ASC;
		}
		GroupOperation groupOperation = Aggregation.group(fieldModel);
		SortOperation sortOperation = Aggregation.sort(Sort.by(
				new Sort.Order(sortType.isAsc() ? Sort.Direction.ASC : Sort.Direction.DESC, "order_num"),
				new Sort.Order(Sort.Direction.DESC, "_id")
		));
		String sortField = sortType.getField() == null ? fieldModel : sortType.getField();
		if (sortType.isAsc()) {
			groupOperation = groupOperation.first(sortField).as("order_num");
		} else {
			groupOperation = groupOperation.last(sortField).as("order_num");
		}
		Aggregation aggregation;
		if (criteria == null) {
			aggregation = Aggregation.newAggregation(groupOperation, sortOperation);
		} else {
			MatchOperation match = Aggregation.match(criteria);
			aggregation = Aggregation.newAggregation(match, groupOperation, sortOperation);
		}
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
	 * 获取公式设置公式类型的值
	 *
	 * @param widget  目标组件
	 * @param widgetList 组件列表
	 * @param formData 数据map
	 * @return FunExpression
	 */
	private FunExpression getFormulaVal(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
		// Number formulas gather every widget referenced as $model$, counting empty values as 0
		// and others as BigDecimal. CUSTOM mode keeps the written expression with tokens turned
		// into bare names; other modes become "<mode>(a,b)" over the referenced models in widget
		// order. A formula that references no field returns null.
		DesformOptions options = widget.getOptions();
		Object type = options.getType();
		if (type == null) {
			return null;
		}
		if ("number".equals(type.toString())) {
			String mode = options.getMode();
			String expression = options.getExpression();
			String newExp = expression;
			if (oConvertUtils.isEmpty(expression)) {
				return null;
			}
			List<String> list = new ArrayList<>();
			Map<String, Object> env = new HashMap<>();
			FunExpression funExpression = new FunExpression();
			for (DesformWidget column : widgetList) {
				String model = column.getModel();
				// $表单字段Code$作为表达式进行替换
				String exp = "$" + model + "$";
				if (expression.indexOf(exp) >= 0) {
					list.add(model);
					try {
						Object temp = formData.get(model);
						if (temp == null || "".equals(temp)) {
							env.put(model, 0);
						} else {
							env.put(model, new BigDecimal(temp.toString()));
						}
					} catch (Exception e) {
						env.put(model, "");
						log.error("BigDecimal转化失败", e);
					}

					if ("CUSTOM".equals(mode)) {
						newExp = newExp.replace(exp, model);
					}
				}
			}
			if (list.size() == 0) {
				// 没有匹配上表单字段值，公式只有固定常量，返回null。
				return null;
			}

			funExpression.setField(widget.getModel());
			funExpression.setEnv(env);
			if ("CUSTOM".equals(mode)) {
				funExpression.setExpression(newExp);
			} else {
				String exp = mode + "(" + String.join(",", list) + ")";
				funExpression.setExpression(exp);
			}
			return funExpression;
		} else if ("date".equals(type.toString())) {
			String mode = options.getMode();
			// DATEIF、NOW_DATEIF、DATEADD三种
			if ("DATEIF".equals(mode)) {
				// DATEIF becomes DATEIF(begin,end,method,'unit'), with method defaulting to 1 and
				// dollar signs stripped from the field references, so "$start$" becomes start.
				String dateEnd = options.getDateEnd();
				String dateBegin = options.getDateBegin();
				if (oConvertUtils.isEmpty(dateEnd) || oConvertUtils.isEmpty(dateBegin)) {
					return null;
				}
				FunExpression funExpression = new FunExpression();
				Integer dateFormatMethod = options.getDateFormatMethod();
				String datePrintUnit = options.getDatePrintUnit();

				String field1 = dateBegin.replaceAll("\\$", "");
				String field2 = dateEnd.replaceAll("\\$", "");
				Integer field3 = dateFormatMethod == null ? 1 : dateFormatMethod.intValue();

				String exp = "DATEIF(" + field1 + "," + field2 + "," + field3 + ",'" + datePrintUnit + "')";
				funExpression.setExpression(exp);

				Map<String, Object> env = new HashMap<>();
				env.put(field1, formData.get(field1));
				env.put(field2, formData.get(field2));
				funExpression.setEnv(env);
				funExpression.setField(widget.getModel());
				return funExpression;
			} else if ("DATEADD".equals(mode)) {
				// DATEADD becomes DATEADD(begin,'addExp','format').
				String dateBegin = options.getDateBegin();

				String datePrintFormat = options.getDatePrintFormat();
				String dateAddExp = options.getDateAddExp();
				if (oConvertUtils.isEmpty(dateBegin)) {
					return null;
				}
				String field1 = dateBegin.replaceAll("\\$", "");
				String exp = "DATEADD(" + field1 + ",'" + dateAddExp + "','" + datePrintFormat + "')";
				FunExpression funExpression = new FunExpression();
				funExpression.setExpression(exp);


				Map<String, Object> env = new HashMap<>();
				env.put(field1, formData.get(field1));
				funExpression.setEnv(env);
				funExpression.setField(widget.getModel());
				return funExpression;
			} else if ("NOW_DATEIF".equals(mode)) {
				String dateBegin = options.getDateBegin();
				if (oConvertUtils.isEmpty(dateBegin)) {
					return null;
				}
				String field1 = dateBegin.replaceAll("\\$", "");
				// NOW_DATEIF puts the current epoch milliseconds as a literal first argument,
				// ahead of the begin field.
				String field2 = new Date().getTime() + "";
				Integer dateFormatMethod = options.getDateFormatMethod();
				String datePrintUnit = options.getDatePrintUnit();
				Integer field3 = dateFormatMethod == null ? 1 : dateFormatMethod.intValue();
				String exp = "DATEIF(" + field2 + "," + field1 + "," + field3 + ",'" + datePrintUnit + "')";
				FunExpression funExpression = new FunExpression();
				funExpression.setExpression(exp);


				Map<String, Object> env = new HashMap<>();
				env.put(field1, formData.get(field1));
				funExpression.setEnv(env);
				funExpression.setField(widget.getModel());
				return funExpression;
			}
		}
		return null;
	}

	/**
	 * 获取数据列表中的列表，数据逗号分割字符串解析成列表或者数组。
	 * @param val
	 * @return List<String>
	 */
	private List<String> getListVal(Object val) {
		// Parses a JSON array of strings and otherwise splits on commas, so "[\"a\",\"b\"]" and
		// "a,b" both give [a, b].
		String str = val.toString();
		List<String> list = null;
		try {
			list = JSONArray.parseArray(str, String.class);
		} catch (Exception e) {
			list = new ArrayList<>(Arrays.asList(str.split(",")));
		}
		return list;
	}

	/**
	 * @param widget  目标组件
	 * @param widgetList 组件列表
	 * @param formData 数据map
	 * @return Object
	 */
	private Object getSummaryFieldVal(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
		// Finds the link record widget whose key equals linkTable, loads its linked rows and
		// returns the configured summary over the chosen field. A Decimal128 result is returned as
		// a double. No link key, no value or no rows give null.
		DesformOptions options = widget.getOptions();
		String linkRecordKey = options.getLinkTable();
		Object result = null;
		if (oConvertUtils.isEmpty(linkRecordKey)) {
			return null;
		}
		for (DesformWidget column : widgetList) {
			String key = column.getKey();
			if (!linkRecordKey.equals(key)) {
				continue;

			}
			String model = column.getModel();
			Object val = formData.get(model);
			if (val == null || "".equals(val.toString())) {
				break;
			}
			List<String> elements = getListVal(val);
			String table = column.getOptions().getSourceCode();
			Query linkRecordQuery = new Query(Criteria.where("_id").in(elements));
			List<JSONObject> linkRecordList = mongoTemplate.find(linkRecordQuery, JSONObject.class, table);


			// 获取关联字表或者一对多子表的关联记录数据
			if (linkRecordList == null || linkRecordList.size() == 0) {
				break;
			}
			LinkRecordSummary summary = getLinkRecordSummary(linkRecordList, options.getField());
			result = summary.getSummaryVal(options.getSummary());
			if (result != null && result instanceof Decimal128) {
				return ((Decimal128) result).doubleValue();
			}
			break;
		}
		return result;
	}

	/**
	 * Returns the min and max of a field over the listed ids, as minDate and maxDate. Empty ids or
	 * no matching document give null.
	 */
	public DateStats findMax(String tableName, String fieldname, Object ids){

		if(oConvertUtils.isEmpty(ids)){
			return null;
		}
		List<String> elements = getListVal(ids);
		Criteria criteria = Criteria.where("_id").in(elements);
		Aggregation aggregation = Aggregation.newAggregation(
				Aggregation.match(criteria),
				Aggregation.group().min(fieldname).as("minDate")
						.max(fieldname).as("maxDate")
		);

		AggregationResults<DateStats> result = mongoTemplate.aggregate(aggregation,tableName, DateStats.class);
		return result.getUniqueMappedResult();

	}

	/**
	 * 获取关联字段类型的显示字段
	 *
	 * @param widget  目标组件
	 * @param widgetList 组件列表
	 * @param formData 数据map
	 * @return Object
	 */
	private Object getLinkFieldVal(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
		// Returns showField from the first linked row of the referenced link record widget, or
		// null when nothing is linked.
		DesformOptions options = widget.getOptions();
		String linkRecordKey = options.getLinkRecordKey();
		Object result = null;
		if (oConvertUtils.isEmpty(linkRecordKey)) {
			return null;
		}
		for (DesformWidget column : widgetList) {
			String key = column.getKey();
			if (!linkRecordKey.equals(key)) {
				continue;

			}
			String model = column.getModel();
			Object val = formData.get(model);
			if (val == null || "".equals(val.toString())) {
				break;
			}
			List<String> elements = getListVal(val);
			String table = column.getOptions().getSourceCode();
			Query linkRecordQuery = new Query(Criteria.where("_id").in(elements));
			List<JSONObject> linkRecordList = mongoTemplate.find(linkRecordQuery, JSONObject.class, table);


			// 获取关联字表或者一对多子表的关联记录数据
			if (linkRecordList == null || linkRecordList.size() == 0) {
				break;
			}
			result = linkRecordList.get(0).get(options.getShowField());
			break;
		}
		return result;
	}

	/**
	 * 取出映射字段值
	 *
	 * @param mappingRecordField 目标组件
	 * @param formData          数据map
	 * @param fields            映射字段model
	 * @return Map<String, Object>
	 */
	private Map<String, Object> getDefaultValueWithLinkField(DesformWidget mappingRecordField, JSONObject formData,
															 List<String> fields) {
		// Returns the requested fields of the first linked row, or null when the link field is
		// empty or nothing is found.
		Map<String, Object> result = new HashMap<>();
		mappingRecordField.getOptions();
		mappingRecordField.getKey();
		String model = mappingRecordField.getModel();
		Object val = formData.get(model);
		if (oConvertUtils.isEmpty(val)) {
			return null;
		}
		List<String> elements = getListVal(val);
		String table = mappingRecordField.getOptions().getSourceCode();
		Query linkRecordQuery = new Query(Criteria.where("_id").in(elements));
		List<JSONObject> linkRecordList = mongoTemplate.find(linkRecordQuery, JSONObject.class, table);
		if (linkRecordList == null || linkRecordList.size() == 0) {
			return null;
		}
		JSONObject getJsonObject = linkRecordList.get(0);
		for (String field : fields) {
			result.put(field, getJsonObject.get(field));
		}
		return result;
	}

	/**
	 * 子表字段值处理
	 *
	 * @param widget    目标组件
	 * @param val 子表字段值
	 * @return List<JSONObject>
	 */
	private List<JSONObject> getSubTableFieldValList(DesformWidget widget, Object val) {
		// Loads the linked rows from the source collection; null when the value is empty or
		// nothing is found.
		if (val == null || "".equals(val.toString())) {
			return null;
		}
		List<String> elements = getListVal(val);
		String table = widget.getOptions().getSourceCode();
		Query linkRecordQuery = new Query(Criteria.where("_id").in(elements));
		List<JSONObject> linkRecordList = mongoTemplate.find(linkRecordQuery, JSONObject.class, table);
		if (linkRecordList != null && linkRecordList.size() > 0) {
			return linkRecordList;
		} else {
			return null;
		}
	}

	/**
	 * 组合文本值处理
	 *
	 * @param widget  目标组件
	 * @param widgetList 组件列表
	 * @param formData 数据map
	 * @return Object
	 */
	private Object getTextComposeVal(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
		// Uses the widget's expression with no widget type, so the current-user shortcut does not
		// apply.
		DesformOptions options = widget.getOptions();
		String expression = options.getExpression();
		return getDefaultComposeVal(expression, widgetList, formData, null);
	}

	/**
	 * 计算默认值。
	 *
	 * @param expression
	 * @param widgetList 组件列表
	 * @param formData 数据map
	 * @return Object
	 */
	private Object getDefaultComposeVal(String expression, List<DesformWidget> widgetList, JSONObject formData,
										WidgetTypes type
	) {
		// Expands a compose or default expression. "#D:CURRENT#" gives the current user code for
		// user widgets, or the depart ids for the user's org code for depart widgets. Otherwise
		// $model$ tokens become field values, and $key.field$ tokens become fields of the first
		// row linked through the link record widget with that key.
		if (oConvertUtils.isEmpty(expression)) {
			return null;
		}
		log.info("获取组合文本的值，expression={}", expression);
		if ("#D:CURRENT#".equals(expression)) {
			if (WidgetTypes.SELECT_USER.equals(type)) {
				String loginUserName = JwtUtil.getUserSystemData("sysUserCode", null);
				return loginUserName;
			} else if (WidgetTypes.SELECT_DEPART.equals(type)) {
				String loginUserDepartCode = JwtUtil.getUserSystemData("sysOrgCode", null);
				String loginUserDepartId = sysBaseApi.getDepartIdsByOrgCode(loginUserDepartCode);
				return loginUserDepartId;
			}
		}
		for (DesformWidget column : widgetList) {
			String model = column.getModel();
			// $表单字段Code$作为表达式进行替换
			String exp = "$" + model + "$";
			if (expression.indexOf(exp) >= 0) {
				log.info("选择其他字段段作为默认值，expression={}，exp={}", expression, exp);
				String replaceText = "";
				Object val = formData.get(model);
				if (val != null) {
					replaceText = val.toString();
				}
				expression = expression.replace(exp, replaceText);
			}

			String key = column.getKey();
			// 选择关联记录字典值或者字段作为默认值，表达式中包含$ef507371-21a4-4d1d-bcd6-95cee5060f2d.dept_name$
			String expKey = "$" + key + ".";
			if (expression.indexOf(expKey) >= 0) {
				String replaceText = "";
				log.info("选择关联记录字段作为默认值，expression={}, expKey={}", expression, expKey);

				// A token is "$", non-space text, ".", non-space text, "$". The part after "$key."
				// and before the final "$" is the field name.
				String regex = "\\$\\S+\\.\\S+\\$";

				// 匹配的表达式元素，$ef507371-21a4-4d1d-bcd6-95cee5060f2d.dept_name$
				List<String> expressionElements = ReUtil.findAll(regex, expression, 0);
				log.info("匹配到的关联记录字段默认值表达式：{}", expressionElements.toString());
				if (CollectionUtils.isEmpty(expressionElements)) {
					continue;
				}

				List<String> fields = new ArrayList<>();
				for (String element : expressionElements) {
					if (element.startsWith(expKey)) {
						String field = element.substring(expKey.length(), element.length() - 1);
						fields.add(field);
					}
				}
				if (CollectionUtils.isEmpty(fields)) {
					continue;
				}

				Map<String, Object> fieldValsMap = getDefaultValueWithLinkField(column, formData, fields);
				log.info("Link fields={}, getLinkFieldVal={}", fields, fieldValsMap);

				if (fieldValsMap != null) {

					for (Map.Entry<String, Object> entry : fieldValsMap.entrySet()) {
						String entryKey = entry.getKey();
						Object entryValue = entry.getValue();
						System.out.println("Key: " + entryKey + ", Value: " + entryValue);
						String matchingStr = expKey + entryKey + "$";
						// When the whole expression is exactly one linked token, the raw value is
						// returned with its type kept, so a number stays a number.
						if (expression.equals(matchingStr)) {
							return entryValue;
						}
						expression = expression.replace(matchingStr, entryValue == null ? "" : entryValue.toString());
					}
				}
				log.info("选择关联记录字段作为默认值，Replace结果 expression={}", expression);
			}
		}
		// A result still wrapped in $...$ means an unresolved token and yields null, as with "$x$"
		// when no widget x exists.
		if (expression.trim().startsWith("$") && expression.trim().endsWith("$")) {
			return null;
		}
		return expression;
	}

	private String getCopyTitleField(DesignForm designForm) {
		// Returns the configured title field only when an input or textarea widget has that model.
		// The one-element array lets the lambda store the first match.
		JSONObject formJson = JSON.parseObject(designForm.getDesformDesignJson());
		JSONObject config = formJson.getJSONObject("config");
		String titleField = config.getString("titleField");
		if (oConvertUtils.isEmpty(titleField)) {
			return null;
		}
		final String[] fieldTemp = { null };
		DesformUtils.recursiveAllWidget(designForm, (type, item, parent) -> {
			if (fieldTemp[0] != null) {
				return;
			}
			if (titleField.equals(item.getString("model"))) {
				if ((WidgetTypes.INPUT.equals(type) || WidgetTypes.TEXTAREA.equals(type))) {
					fieldTemp[0] = titleField;
				}
			}
		});
		return fieldTemp[0];
	}

	private DesignFormData copyData(String desformCode, String id, String titleField) {
		// Copies a record through addOne. _id and the standard fields are removed, so the copy
		// gets a new id and new system values, and the title gets "-复制" appended, so "Plan"
		// becomes "Plan-复制". A failed add throws with its message.
		DesignFormData data = getById(desformCode, id);
		if (data == null) {
			throw new JeecgBootException("未找到对应实体");
		}
		JSONObject json = data.getDesformData();
		// 复制时去掉默认的表单字段
		json.remove("_id");
		DesformMongoUtils.removeStandardField(json);
		if (oConvertUtils.isNotEmpty(titleField)) {
			String title = json.getString(titleField);
			if (oConvertUtils.isNotEmpty(title)) {
				json.put(titleField, title + "-复制");
			}
		}

		DesignFormData newData = new DesignFormData(desformCode, json);
		Result<?> res = addOne(newData);
		if (res.isSuccess()) {
			return newData;
		}
		throw new JeecgBootException(res.getMessage());
	}
}

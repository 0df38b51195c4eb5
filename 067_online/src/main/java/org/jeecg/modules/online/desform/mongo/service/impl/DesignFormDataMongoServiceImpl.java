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
    @Lazy
    @Autowired
    private ProvinceCityArea provinceCityArea;
    @Autowired
    JeecgBaseConfig jeecgBaseConfig;
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    IDataMongoCurdService dataMongoCurdService;
    @Autowired
    IDesignFormListViewService designFormListViewService;
    @Autowired
    RedisUtil redisUtil;
    @Autowired
    @Lazy
    private ISignalProcessStartApi signalProcessStartApi;
    private final String TWO_WAY_ACTION_UPDATE = "UPDATE";
    private final String TWO_WAY_ACTION_DELETE = "DELETE";
    private final String TWO_WAY_ACTION_LOGIC_DELETE = "LOGIC_DELETE";
    /**
     * No queue sits in front of this pool: each task goes to an idle thread or starts a new one,
     * the thread count has no cap, and idle threads exit after 60 seconds.
     */
    public static ExecutorService cachedThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
            TimeUnit.SECONDS, new SynchronousQueue<Runnable>());



    @Override
    public boolean saveBatchByImport(DesignForm designForm, Collection<JSONObject> entityList, boolean triggerProcess) {
        List<DesignFormData> formData = new ArrayList<>();
        // Loaded lazily and only once per batch, and only when the form is linked to an online
        // form; every row in the import reuses the same list.
        JSONArray dataList = null;
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);
        for (JSONObject entity : entityList) {
            DesignFormData data = new DesignFormData();
            data.setDesformId(designForm.getId());
            data.setDesformCode(designForm.getDesformCode());
            data.setDesformName(designForm.getDesformName());
            data.setOnlineFormCode(designForm.getCgformCode());
            // The JSON string is taken before "_id" is put into the entity, so the stored string
            // never carries that id; it travels separately as importDataId.
            data.setDesformDataJson(entity.toJSONString());
            data.setTriggerProcess(triggerProcess);
            String id = IdWorker.getIdStr();
            entity.put("_id", id);
            data.setImportDataId(id);
            // 自动填充自增编号
            fullAutoNumber(designForm.getDesformCode(), specialWidgets.get(WidgetTypes.AUTO_NUMBER), data);
            handlerExpressionVal(data);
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
        // All rows are written in one batch after the loop, so an empty entityList passes an empty
        // list.
        return saveBatch(designForm.getDesformCode(), formData);
    }

    public void handlerExpressionVal(DesignFormData designFormData) {
        handlerExpressionVal(designFormData, null);
    }

    /**
     * forceTypes may be null; it is handed on unchanged.
     */
    public void handlerExpressionVal(DesignFormData designFormData, List<WidgetTypes> forceTypes) {
        // 解析公式
        List<FunExpression> funList = handlerLinkFieldValue(designFormData, forceTypes);
        if (funList != null && funList.size() > 0) {
            for (FunExpression fun : funList) {
                try {
                    Object decimal = FunctionUtil.getExpressionNumVal(fun.getExpression(), fun.getEnv());
                    // A null result leaves the field as it was.
                    if (decimal == null) continue;
                    String field = fun.getField();
                    // Numeric results are stored as double, e.g. a BigDecimal 12.50 becomes 12.5;
                    // any other result is stored as its string form.
                    if (decimal instanceof BigDecimal || "number".equals(fun.getFormat())) {
                        designFormData.getDesformData().put(field, ((BigDecimal) decimal).doubleValue());
                    } else {
                        designFormData.getDesformData().put(field, decimal.toString());
                    }
                } catch (Exception e) {
                    // One failing formula is logged and skipped; the remaining formulas are still
                    // evaluated.
                    log.warn("公式解析失败, 空值请忽略此错误：" + fun.getExpression(), e);
                }
            }
        }
    }

    @Override
    public Result<IPage<DesignFormData>> pageList(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery) {
        Result<IPage<DesignFormData>> result = new Result<>();
        Query query = DesformQueryUtils.fillMongoQuery(superQuery);
        // 过滤数据
        String delFlagValue = DesformQueryUtils.getParamValue("del_flag", superQuery.getParameterMap());
        // With no del_flag parameter only existing rows are listed; a given value must parse as an
        // int or a NumberFormatException is thrown.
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
        translateListData(designForm, pageList.getRecords());
        result.setResult(pageList);
        return result;
    }

    @Override
    public Result<Page<DesignFormData>> queryPage(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String username) throws UnsupportedEncodingException {
        Result<Page<DesignFormData>> result = new Result<>();
        Result<?> get = queryPageOrList(desformCode, page, superQuery, username, false);
        // Properties are copied by name from the untyped result; the type of the payload is not
        // checked.
        BeanUtils.copyProperties(get, result);
        return result;
    }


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
        Result<Page<DesignFormData>> result = new Result<>();
        desformExtentdParam.setOperationType(operationType);
        desformExtentdParam.setOperationField(operationField);
        // Operation queries run without a page.
        Result<?> get = queryPageOrList(desformCode, null, desformSuperQueryGroup, desformExtentdParam);
        BeanUtils.copyProperties(get, result);
        return result;
    }

    @Override
    public List<DesignFormData> list(String desformCode, DesformSuperQuery superQuery) {
        Query query = DesformQueryUtils.fillMongoQuery(superQuery);
        return list(desformCode, query);
    }

    private List<DesignFormData> list(String desformCode, Query query) {
        // A null query matches every document in the collection.
        if (query == null) {
            query = new Query();
        }
        log.debug("mongodb 查询条件，desformCode：{}，query：{}", desformCode, query);
        // The collection name is the form code; each document is wrapped into a DesignFormData.
        List<DesignFormData> list = mongoTemplate.find(query, Document.class, desformCode).stream()
                .map(document -> new DesignFormData(desformCode, document))
                .collect(Collectors.toList());
        return list;
    }

    private Result<?> queryPageOrList(String desformCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String username, boolean queryList) throws UnsupportedEncodingException {
        long startTime = System.currentTimeMillis();
        Result<Object> result = new Result<>();
        DesignForm designForm = getDesignFormByCode(desformCode);
        long endTime1 = System.currentTimeMillis();
        log.info(" 1 查询设计表单， 代码执行耗时：" + (endTime1 - startTime) + "毫秒");
        // A missing form is reported as a 404 result instead of an exception.
        if (designForm == null) {
            result.setCode(CommonConstant.SC_INTERNAL_NOT_FOUND_404);
            result.setMessage("表单不存在");
            result.setSuccess(false);
            return result;
        }
        String queryDesformCode = designForm.getDesformCode();
        // A virtual form has no collection of its own and reads its parent's collection.
        if (DesformConstant.DESFORM_TYPE_SV.equals(designForm.getDesformType())) {
            // 将虚拟表的code换成父表
            queryDesformCode = designForm.getParentCode();
        }
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(designForm, superQuery.getListViewId(), username);
        long endTime2 = System.currentTimeMillis();
        log.info(" 2 查询右侧的排序配置， 代码执行耗时：" + (endTime2 - endTime1) + "毫秒");
        // 默认显示top5字段
        List<FieldOption> top5List = DesformQueryUtils.getTop5FieldList(designForm);
        // The field list always becomes the top-5 fields, whatever the list view configured.
        listViewModel.setFieldList(top5List);
        // 获取默认的排序配置
        List<OrderItem> orderList = listViewModel.getOrderList();
        // Without a configured order the newest records come first, by create_time descending.
        if (orderList == null || orderList.size() == 0) {
            orderList = new ArrayList<>();
            orderList.add(OrderItem.desc("create_time"));
        }
        DesformQueryUtils.handleConfigSortInfo(page, orderList);
        result.setMessage("查询成功");
        Query query = new Query();
        List<Criteria> criteriaList = designFormListViewService.getQueryCriterias(username, designForm, superQuery, listViewModel);
        // All criteria are joined with $and; with none, the empty query matches the whole
        // collection.
        if (criteriaList != null && criteriaList.size() > 0) {
            Criteria criteria = new Criteria();
            criteria.andOperator(criteriaList);
            query = new Query(criteria);
            log.debug("MongoDB 查询条件: {}", query);
        }
        Set<String> needFields = handleTableQueryNeedFields(designForm, listViewModel);
        // 只查询需要的字段
        query.fields().include(needFields.toArray(new String[0]));
        log.debug("MongoDB 查询字段: {}", query.getFieldsObject().toJson());
        if (queryList) {
            // The list path reads the orders from page directly, so page must not be null here.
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
            res.setTranslData(translData);
            res.setHasSuperQuery(superQuery.hasQuery());
            // Linked fields from other forms are resolved only when the query asks for them.
            if (superQuery.isQueryLinkField()) {
                this.queryLinkFieldData(designForm, res.getRecords(), true);
                long endTime5 = System.currentTimeMillis();
                log.info(" 5 翻译他表字段， 代码执行耗时：" + (endTime5 - endTime4) + "毫秒");
            }
            // 统计配置
            List<SummaryModel> summaryList = listViewModel.getSummaryList();
            if (summaryList != null && summaryList.size() > 0) {
                for (SummaryModel sm : summaryList) {
                    String type = sm.getType();
                    if (oConvertUtils.isNotEmpty(type)) {
                        String field = sm.getField();
                        // Totals are computed over all documents matching the criteria, not just
                        // the current page.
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
}

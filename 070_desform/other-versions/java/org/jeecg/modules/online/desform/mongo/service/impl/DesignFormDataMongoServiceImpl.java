/*
 * Stores and reads form data records in MongoDB, using each form code as the collection name, and
 * implements the form data service on top of it. Adding a record runs a fixed pipeline: widgets
 * are grouped by type, auto numbers, composed text and sub-table row ids are filled in, the record
 * is pushed to a linked online form, saved, then a custom URL, an asynchronous notice, two-way
 * link updates, a data log and a process trigger follow. Editing and deleting reuse parts of that
 * pipeline. Listing adds view criteria, sorting, summaries and the translation of stored codes
 * into display text. Auto-number counters live in Redis, data logs go through one shared static
 * thread pool, and a static license check runs when the class loads and ends the process with
 * status 0 when no expected key is found.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StreamUtils;
import org.apache.commons.lang.StringUtil;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.bson.Document;
import org.jeecg.common.api.dto.DataLogDTO;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.constant.ProvinceCityArea;
import org.jeecg.common.constant.enums.MessageTypeEnum;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.api.ILowAppBaseApi;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.RestUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.online.desform.data.filler.DesformDataFiller;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mongo.helper.DesignFormHelper;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.SummaryModel;
import org.jeecg.modules.online.desform.mongo.service.IDataMongoCurdService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.util.DesformCheckUtil;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformUtil;
import org.jeecg.modules.online.desform.util.LicenseConfig;
import org.jeecg.modules.online.desform.util.LicenseKeys;
import org.jeecg.modules.online.desform.vo.BatchUpdateModel;
import org.jeecg.modules.online.desform.vo.DesformPageVo;
import org.jeecg.modules.online.desform.vo.TranslateData;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.transl.TranslAllData;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.core.MongoTemplate;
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

@Primary
@Service("designFormDataMongoServiceImpl")
public class DesignFormDataMongoServiceImpl implements IDesignFormDataService {
    private static final Logger logger = LoggerFactory.getLogger(DesignFormDataMongoServiceImpl.class);
    /**
     * Form definitions are read through this mapper by getDesignForm, which every add, edit,
     * delete and query starts with.
     */
    @Autowired
    private DesignFormMapper designFormMapper;
    @Autowired
    @Lazy
    private ISysBaseAPI sysBaseApi;
    @Autowired
    @Lazy
    IOnlineBaseExtApi onlineBaseExtApi;
    @Autowired
    @Lazy
    private ProvinceCityArea provinceCityArea;
    /**
     * Supplies the PC domain that the notice links in sendDataNotice are built from.
     */
    @Autowired
    JeecgBaseConfig jeecgBaseConfig;
    /**
     * Reads, counts, logical deletes and bulk field updates use this template directly, passing
     * the form code as the collection name.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Single and batch saves, updates, deletes and field removals are routed through this service
     * rather than the template.
     */
    @Autowired
    IDataMongoCurdService dataMongoCurdService;
    @Autowired
    IDesignFormListViewService designFormListViewService;
    /**
     * Holds the auto-number counters, one JSON value per form code and widget key.
     */
    @Autowired
    RedisUtil redisUtil;
    /**
     * Where used, a missing bean (NoSuchBeanDefinitionException) is caught and only logged, so
     * processes are optional.
     */
    @Autowired
    @Lazy
    private ISignalProcessStartApi signalProcessStartApi;
    /**
     * Queried by batchUpdate for app permissions; a missing bean leaves the permission record null
     * and no per-record filtering happens.
     */
    @Autowired
    @Lazy
    private ILowAppBaseApi lowAppBaseApi;
    // 按需创建线程的线程池，空闲线程60秒后回收
    public static ExecutorService executor = new ThreadPoolExecutor(
        0,
        Integer.MAX_VALUE,
        60L,
        TimeUnit.SECONDS,
        new SynchronousQueue<Runnable>()
    );

    /**
     * Turns each imported JSON object into a record carrying the form's id, code, name and online
     * form code, then saves the whole list in one saveBatch call, which also starts processes for
     * flagged records.
     */
    @Override
    public boolean saveBatchByImport(DesignForm designForm, Collection<JSONObject> entityList) {
        List<DesignFormData> list = new ArrayList<>();
        JSONArray formWidgetArray = null;
        for (JSONObject jsonObject : entityList) {
            DesignFormData designFormData = new DesignFormData();
            designFormData.setDesformId(designForm.getId());
            designFormData.setDesformCode(designForm.getDesformCode());
            designFormData.setDesformName(designForm.getDesformName());
            designFormData.setOnlineFormCode(designForm.getCgformCode());

            designFormData.setDesformDataJson(jsonObject.toJSONString());
            // Only forms linked to an online form (non-blank cgform code) push each imported row
            // there before saving.
            if (StringUtil.isNotBlank(designForm.getCgformCode())) {
                String cgformCode = designForm.getCgformCode();
                try {
                    // The widget array is parsed once, on the first row that needs it, and reused
                    // for the rest of the import.
                    if (formWidgetArray == null) {
                        formWidgetArray = DesformUtil.getFormWidgetArray(designForm);
                    }
                    syncToOnlineForm(designFormData, formWidgetArray, HttpMethod.POST);
                } catch (Exception e) {
                    // A failed online sync only prints the stack trace; the row is still saved,
                    // just without an online data id.
                    e.printStackTrace();
                }
            }
            list.add(designFormData);
        }
        // Records are saved under the form's own code, so the import writes into that form's
        // collection.
        return this.saveBatch(designForm.getDesformCode(), list);
    }

    /**
     * A plain query built from the super query alone; unlike queryPage it applies no list view
     * criteria, default sort, translation or summaries.
     */
    @Override
    public Result<IPage<DesignFormData>> pageList(String formCode, Page<DesignFormData> page, DesformSuperQuery superQuery) {
        Result<IPage<DesignFormData>> result = new Result<>();
        Query mongoQuery = DesformQueryUtils.fillMongoQuery(superQuery);
        result.setMessage("查询成功");
        result.setResult(this.pageByQuery(page, formCode, mongoQuery));
        return result;
    }

    /**
     * Runs the full list pipeline with isExportAll false and copies the untyped result (message,
     * success, payload) into the typed Result by bean properties.
     */
    @Override
    public Result<Page<DesignFormData>> queryPage(String formCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String username) throws UnsupportedEncodingException {
        Result<Page<DesignFormData>> r = new Result<>();
        Result<?> pageResult = buildPageResult(formCode, page, superQuery, username, false);
        BeanUtils.copyProperties(pageResult, r);
        return r;
    }

    @Override
    public List<DesignFormData> list(String formCode, DesformSuperQuery superQuery) {
        Query mongoQuery = DesformQueryUtils.fillMongoQuery(superQuery);
        return queryDataList(formCode, mongoQuery);
    }

    /**
     * A null query is replaced by an empty one, which matches every document; each document is
     * wrapped with the form code it came from.
     */
    private List<DesignFormData> queryDataList(String formCode, Query query) {
        if (query == null) {
            query = new Query();
        }
        return mongoTemplate.find(query, Document.class, formCode)
                .stream()
                .map(doc -> new DesignFormData(formCode, doc))
                .collect(Collectors.toList());
    }

    // 查询调用方法
    private Result<?> buildPageResult(String formCode, Page<DesignFormData> page, DesformSuperQuery superQuery, String username, boolean isExportAll) throws UnsupportedEncodingException {

        // Returns an unsuccessful Result with a message instead of throwing when the form code is
        // unknown.
        Result<Object> result = new Result<>();
        // 查询表单设计器
        DesignForm desform = getDesignForm(formCode);
        if (desform == null) {
            result.setMessage("表单不存在");
            result.setSuccess(false);
            return result;
        }
        String desformCode = desform.getDesformCode();
        // A sub form keeps no collection of its own; its records are read from the parent form's
        // collection.
        if (DesformConstant.DESFORM_TYPE_SUB.equals(desform.getDesformType())) {
            desformCode = desform.getParentCode();
        }
        // 获取视图信息
        ListViewModel listViewModel = designFormListViewService.queryListViewInfo(desform, superQuery.getListViewId());
        // 动态添加表单字段为查询字段
        listViewModel.setFieldList(DesformQueryUtils.getFormFields(desform));
        // step.1 拼装查询条件
        List<OrderItem> orderList = listViewModel.getOrderList();
        // When the list view defines no order, records come newest first by create_time.
        if (orderList == null || orderList.size() == 0) {
            orderList = new ArrayList<OrderItem>();
            orderList.add(OrderItem.desc("create_time"));
        }
        // Orders are put on the page object; pageByQuery or applySort turns them into the Mongo
        // sort later.
        DesformQueryUtils.appendOrders(page, orderList);
        result.setMessage("查询成功");
        // 最终查询条件
        Query rawQuery = new Query();
        // 拼装查询条件
        List<Criteria> criterias = designFormListViewService.getQueryCriterias(username, desform, superQuery, listViewModel);

        // All criteria from the view and the query are joined with AND into one criterion; with
        // none, the query stays empty and matches the whole collection.
        if (criterias != null && criterias.size() > 0) {
            Criteria c = new Criteria();
            c.andOperator(criterias);
            rawQuery = new Query(c);
        }
        // Export mode returns the full sorted list with no paging, no translation and no
        // summaries.
        if (isExportAll) {
            DesformQueryUtils.applySort(page.orders(), rawQuery);
            List<DesignFormData> records = queryDataList(desformCode, rawQuery);
            result.setResult(records);
            return result;
        }
        // Paging, counting and sorting happen in pageByQuery; the translations then cover only the
        // records of this page.
        Page<DesignFormData> pageList = pageByQuery(page, desformCode, rawQuery);
        DesformPageVo<DesignFormData> vo = new DesformPageVo<>(pageList);
        // 翻译数据字典
        JSONObject translData = this.translateData(desform, vo.getRecords());
        vo.setTranslData(translData);
        vo.setHasSuperQuery(superQuery.hasQuery());

        List<SummaryModel> summaryList = listViewModel.getSummaryList();
        // Each summary with a type gets its value from the list view service, which receives the
        // same criteria rather than the page bounds.
        if (summaryList != null && summaryList.size() > 0) {
            SummaryModel  summary;
            for (int i = 0; i < summaryList.size(); i++) {
                summary = summaryList.get(i);
                String type = summary.getType();
                if (DesformCheckUtil.hasText(type)) {
                    String field = summary.getField();
                    Object statisticalValue = designFormListViewService.statisticalValue(desformCode, field, type, criterias);
                    summary.setVal(statisticalValue);
                }
            }
        }
        vo.setSummaryList(summaryList);
        result.setResult(vo);
        return result;
    }

    /**
     * 保存到Online表单
     *
     * @param desformData     设计表单数据
     * @param formWidgetArray 字段设计器JSON
     * @param method          请求方法
     * @throws Exception
     */
    private void syncToOnlineForm(DesignFormData desformData, JSONArray formWidgetArray, HttpMethod method) throws Exception {
        // Forms without an online form code are left untouched and keep no online data id.
        String onlineFormCode = desformData.getOnlineFormCode();
        if (!DesformCheckUtil.hasText(onlineFormCode)) {
            return;
        }
        // Works on a copy parsed from the record's JSON, so the Mongo record itself is not changed
        // by these conversions.
        JSONObject onlineData = JSON.parseObject(desformData.getDesformDataJson());
        // 先将Map和Array类型的数据，转为String
        for (String key : onlineData.keySet()) {
            Object object = onlineData.get(key);
            // Nested objects and arrays become JSON strings so the online form receives flat text
            // values.
            if (object instanceof JSONObject || object instanceof JSONArray) {
                onlineData.put(key, JSON.toJSONString(object));
            }
        }
        DesformWidgetList desformWidgetList = DesformUtil.getWidgetList(formWidgetArray);
        this.convertWidgetValues(onlineData, desformWidgetList.main);
        JSONArray subjects;
        // Sub-table values were stringified above; getJSONArray reads such a string back as an
        // array, so each row can be converted with that sub-table's widgets and stored back.
        for (String ref : desformWidgetList.sub.keySet()) {
            subjects = onlineData.getJSONArray(ref);
            if (subjects == null) {
                continue;
            }
            for (int i = 0; i < subjects.size(); i++) {
                this.convertWidgetValues(subjects.getJSONObject(i), desformWidgetList.sub.get(ref));
            }
            onlineData.put(ref, subjects);
        }
        String status;
        // POST creates a new online record; any other method sends an update carrying the stored
        // online data id as "id".
        if (method == HttpMethod.POST) {
            status = onlineBaseExtApi.cgformPostCrazyForm(onlineFormCode, onlineData);
        } else {
            onlineData.put("id", desformData.getOnlineFormDataId());
            status = onlineBaseExtApi.cgformPutCrazyForm(onlineFormCode, onlineData);
        }
        // Whatever either call returns is kept as the online data id, which later edits and
        // deletes rely on.
        desformData.setOnlineFormDataId(status);
    }

    /**
     * 表单数据处理转换
     *
     * @param onlineData
     * @param widgetList
     */
    private void convertWidgetValues(JSONObject onlineData, List<DesformWidget> widgetList) {
        // Each widget's value is reshaped into the text form the online form stores; values that
        // fail to parse or cast stay as they were.
        for (DesformWidget widget : widgetList) {
            WidgetTypes type = widget.getType();
            String field = widget.getModel();
            // 多选框和下拉框，值用逗号拼接存入
            try {
                // The value is read as a string and parsed as JSON so the type checks below work
                // on arrays and numbers alike.
                Object fieldVal = JSON.parse(onlineData.getString(field));
                // For example a checkbox value ["a","b"] becomes "a,b".
                if (type == WidgetTypes.CHECKBOX || type == WidgetTypes.SELECT) {
                    // 多选框和下拉框：值转为用逗号拼接
                    onlineData.put(field, String.join(",", ((JSONArray) fieldVal).toJavaList(String.class)));
                } else if (type == WidgetTypes.IMGUPLOAD || type == WidgetTypes.FILE_UPLOAD) {
                    // 处理图片上传和文件上传：提取出URL，用逗号拼接
                    onlineData.put(field, String.join(",", ((JSONArray) fieldVal).stream()
                            .map(obj -> (((JSONObject) obj).getString("url")))
                            .collect(Collectors.toList())));
                } else if (type == WidgetTypes.DATE) {
                    // Only date widgets saved as timestamps are rewritten, as text in the widget's
                    // own format; other dates pass unchanged.
                    if (widget.getOptions().getTimestamp()) {
                        String formatStr = widget.getOptions().getFormat();
                        onlineData.put(field, DateUtils.formatDate(new Date(Long.parseLong(fieldVal.toString())), formatStr));
                    }
                } else if ((type == WidgetTypes.SELECT_USER || type == WidgetTypes.SELECT_DEPART || type == WidgetTypes.ORG_ROLE) && fieldVal instanceof List) {
                    // User, department and role pickers holding a list are joined with commas like
                    // checkboxes.
                    onlineData.put(field, String.join(",", ((JSONArray) fieldVal).toJavaList(String.class)));
                }
            } catch (Exception ex) {
            }
            // 判断关联字段
            if (field.contains("#")) {
                // A model such as "a#b" is moved into the first row of "sub-table-one2one_a" under
                // key "b", and the flat key "a#b" is removed.
                String[] fields = field.split("#");
                String subTableField = "sub-table-one2one_" + fields[0];
                String subFieldModel = fields[1];
                JSONArray subTableData = onlineData.getJSONArray(subTableField);
                // A missing one-to-one table is created with a single empty row so the value has
                // somewhere to go.
                if (subTableData == null) {
                    subTableData = new JSONArray();
                    subTableData.add(new JSONObject());
                    onlineData.put(subTableField, subTableData);
                }
                subTableData.getJSONObject(0).put(subFieldModel, onlineData.get(field));
                onlineData.remove(field);
            }
        }
    }

    /**
     * Cached license codes; they are loaded only while this is null or empty.
     */
    static String[] validCodes = null;
    static {
        // Runs once when the class is loaded.
        checkLicense();
    }

    /**
     * Loads the codes from a resource bundle and passes when either expected key is among them;
     * otherwise prints a warning and ends the process.
     */
    public static void checkLicense() {
        try {
            if (validCodes == null || validCodes.length == 0) {
                // The bundle from DesformCheckUtil is tried first; when it returns null, the
                // bundle is looked up by the configured name.
                ResourceBundle resource = DesformCheckUtil.loadBundle();
                if (resource == null) {
                    resource = ResourceBundle.getBundle(LicenseConfig.getBundleName());
                }
                // When StreamUtils.isr() is true the single code comes from StringUtil.dl();
                // otherwise the property value is split on commas.
                if (StreamUtils.isr()) {
                    validCodes = new String[]{StringUtil.dl()};
                } else {
                    // 从配置文件读取授权码
                    validCodes = resource.getString(LicenseConfig.getPropertyKey()).split(",");
                }
            }
            // Either the primary or the backup key is enough to pass.
            if (DesformCheckUtil.containsValue(validCodes, LicenseKeys.primaryKey())
                    || DesformCheckUtil.containsValue(validCodes, LicenseKeys.backupKey())) {
                // 如果包含其中一个key，验证通过
                return;
            }
            // Any other outcome prints the warning and message, then calls System.exit(0).
            System.out.println(LicenseConfig.getWarningPrefix() + LicenseKeys.licenseTail());
            String msg = LicenseConfig.getErrorMessage();
            System.err.println(msg);
            System.exit(0);
        } catch (Exception e) {
            // An exception anywhere in the check leads to the same exit; exceptions while printing
            // or exiting are ignored.
            try {
                System.out.println(LicenseConfig.getWarningPrefix() + LicenseKeys.licenseTail());
                String msg = LicenseConfig.getErrorMessage();
                System.err.println(msg);
                System.exit(0);
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * The steps before saving may stop the add, and the steps after saving are wrapped so any
     * failure surfaces as JeecgBootException, which rollbackFor covers.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public Result<?> addOne(DesignFormData designFormData, boolean isExternal) {
        // Null data and a missing form code are reported as error Results rather than exceptions.
        if (designFormData == null) {
            return Result.error("designFormData 不能为空！");
        }
        // 获取设计表单编码
        String formCode = designFormData.getDesformCode();
        if (StringUtil.isEmpty(formCode)) {
            return Result.error("必须传递 desformCode 参数");
        }
        // 查询表单设计器
        DesignForm desform = this.getDesignForm(formCode);
        if (desform == null) {
            return Result.error("表单设计器（" + formCode + "）不存在");
        }
        // 获取表单JSON
        String formJson = desform.getDesformDesignJson();
        // The design JSON's "list" array holds the widget tree walked by every later step.
        JSONObject fomrDesignJson = JSON.parseObject(formJson);
        JSONArray formWidgetArray = fomrDesignJson.getJSONArray("list");
        // 按分组将控件分开
        Map<WidgetTypes, List<JSONObject>> widgetMap = this.groupWidgetsByType(formWidgetArray);
        // 自动编号
        this.generateAutoNumbers(formCode, widgetMap.get(WidgetTypes.AUTO_NUMBER), designFormData);
        // 文本拼接
        this.composeTextFields(formCode, widgetMap, designFormData);
        // 主子表
        this.generateSubTableIds(formCode, widgetMap.get(WidgetTypes.SUB_TABLE_DESIGN), designFormData);

        // 关联online表单
        HttpMethod method = HttpMethod.POST;
        // An online sync failure throws, so nothing has been written to Mongo when the add stops
        // here.
        try {
            this.syncToOnlineForm(designFormData, formWidgetArray, method);
        } catch (Exception e) {
            logger.error("同步保存到Online表单失败", e);
            throw new JeecgBootException("同步保存到Online表单失败：" + e.getMessage());
        }
        // Online关联的随机ID，直接返回
        if ("ONLINE-DATA-TEMP-ID".equals(designFormData.getId())) {
            return Result.OK("添加成功", designFormData.getId());
        }
        try {
            // A sub form's record is stored under its parent's id and code, so the save below
            // writes into the parent collection, while formCode stays the sub code for the later
            // steps.
            if (CommonConstant.DESIGN_FORM_TYPE_SUB.equals(desform.getDesformType())) {
                designFormData.setDesformId(desform.getParentId());
                designFormData.setDesformCode(desform.getParentCode());
            } else {
                designFormData.setDesformId(desform.getId());
            }
            designFormData.setDesformName(desform.getDesformName());
            // The steps after the save run in order: custom URL (which may throw when the form is
            // transactional), asynchronous notice, two-way links, creation log and process
            // trigger.
            this.save(designFormData.getDesformCode(), designFormData);
            // step.3 配置信息处理
            JSONObject config = fomrDesignJson.getJSONObject("config");
            // 执行自定义请求URL
            boolean customUrlFail = this.callCustomUrl(designFormData, desform, method, config.getBooleanValue("transactional"));
            // 数据通知提醒
            this.sendDataNotice(designFormData, desform, formWidgetArray, config, isExternal);
            // 双向关联
            this.syncTwoWayLinks(formCode, widgetMap.get(WidgetTypes.LINK_RECORD), designFormData, false);
            // 日志记录 - 记录添加了记录
            this.logRecordCreated(formCode, designFormData);
            // 触发部署好的流程
            triggerProcess("add", designFormData, formCode);
            // 自定义URL失败
            JSONObject resJson = new JSONObject();
            // The response carries the new id and whether a non-transactional custom URL call
            // failed without stopping the add.
            resJson.put("dataId", designFormData.getId());
            resJson.put("customURLFail", customUrlFail);
            return Result.OK("添加成功！", resJson);
        } catch (Exception e) {
            // Any exception after the save is logged and rethrown as JeecgBootException with its
            // message.
            logger.error(e.getMessage(), e);
            throw new JeecgBootException("操作失败：" + e.getMessage());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<?> addOne(DesignFormData designFormData) {
        // Passes isExternal false, so a form whose notice mode is "external" sends no notice for
        // these saves.
        return this.addOne(designFormData, false);
    }

    /**
     * 触发部署好的流程
     *
     * @param type
     */
    private void triggerProcess(String type, DesignFormData designFormData, String formCode) {
        // Only records flagged to trigger a process start one; updates and deletes pass a copy of
        // the record, while adds pass null.
        try {
            if (designFormData.isTriggerProcess()) {
                // The user name comes from the current request's token, so this expects to run
                // inside a web request.
                String username = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
                DesignFormDataVo desformDataVo = new DesignFormDataVo();
                BeanUtils.copyProperties(designFormData, desformDataVo);
                if ("delete".equals(type) || "update".equals(type)) {
                    signalProcessStartApi.signalStartProcess(type, designFormData.getId(), desformDataVo, formCode, username);
                } else {
                    signalProcessStartApi.signalStartProcess(type, designFormData.getId(), null, formCode, username);
                }
            }
        } catch (NoSuchBeanDefinitionException e) {
            // A missing process bean is only logged; other exceptions from starting the process
            // propagate.
            logger.warn("不支持低代码模式，触发流程！");
        }
    }

    /**
     * 按分组将控件分开
     *
     * @param array
     * @return
     */
    private Map<WidgetTypes, List<JSONObject>> groupWidgetsByType(JSONArray array) {
        // Only sub-table, auto-number, text-compose and link-record widgets are collected; a type
        // with no widgets has no entry, so callers get null and return early.
        Map<WidgetTypes, List<JSONObject>> widgetMap = new HashMap<>();
        DesformUtil.traverseWidgets(array, (widgetType, widgetJson, parentModel) -> {
            switch (widgetType) {
                case SUB_TABLE_DESIGN:
                case AUTO_NUMBER:
                case TEXT_COMPOSE:
                case LINK_RECORD:
                    widgetMap.computeIfAbsent(widgetType, k -> new ArrayList<>()).add(widgetJson);
                    break;
            }
        });
        return widgetMap;
    }

    private void generateSubTableIds(String formCode, List<JSONObject> widgets, DesignFormData designFormData) {
        // Forms without sub-table widgets are left unchanged.
        if (widgets == null || widgets.isEmpty()) {
            return;
        }
        JSONObject formData = designFormData.getDesformData();
        JSONArray trSubTableData;
        for (JSONObject widget : widgets) {
            String field = widget.getString("model");
            trSubTableData = formData.getJSONArray(field);
            if (trSubTableData == null || trSubTableData.isEmpty()) {
                continue;
            }
            for (int i = 0; i < trSubTableData.size(); i++) {
                JSONObject subTableRow = trSubTableData.getJSONObject(i);
                // Rows without "_id" get a new generated id, while rows that already have one keep
                // it so edits keep row identity.
                if (oConvertUtils.isEmpty(subTableRow.getString("_id"))) {
                    subTableRow.put("_id", IdWorker.getIdStr());
                }
            }
        }
    }


    /**
     * Synchronized on this service so concurrent adds in one process do not read and bump the same
     * Redis counter at once; each widget's number is built from its rules in order.
     */
    private synchronized void generateAutoNumbers(String formCode, List<JSONObject> widgets, DesignFormData designFormData) {
        if (widgets == null || widgets.isEmpty()) {
            return;
        }
        // Works on a parsed copy and writes it back as JSON at the end, so a "field" rule can read
        // another auto number generated earlier in this pass.
        JSONObject formData = JSON.parseObject(designFormData.getDesformDataJson());
        // 遍历所有字段，生成自动编号
        for (JSONObject widget : widgets) {
            String key = widget.getString("key");
            String model = widget.getString("model");
            JSONObject options = widget.getJSONObject("options");
            JSONArray rules = options.getJSONArray("numberRules");
            StringBuilder numberBuilder = new StringBuilder();
            // Rule outputs are concatenated in order, for example text "NO-" then date "yyyyMMdd"
            // then a padded number.
            for (int i = 0; i < rules.size(); i++) {
                JSONObject codeData = rules.getJSONObject(i);
                String dataType = codeData.getString("type");
                switch (dataType) {
                    case "number":
                        // Storing start minus one makes the first generated number equal start,
                        // e.g. start 1 stores 0 and yields 1.
                        int start = codeData.getIntValue("start") - 1;
                        // 递增模式，NO_PAD 不补0，ZERO_PAD 补0
                        Integer mode = codeData.getInteger("mode");
                        // One counter per form code and widget key, so two auto-number widgets
                        // count separately.
                        String cacheKey = "sys:desform:auto-number:"  + formCode + ":" + key;

                        JSONObject numberVal;
                        Object value = redisUtil.get(cacheKey);
                        // With no counter yet, numbering begins from start; an existing counter is
                        // a JSON object with "value" and "time".
                        if (value == null) {
                            numberVal = new JSONObject();
                            numberVal.put("value", start);
                        } else {
                            numberVal = JSON.parseObject(value.toString());
                        }
                        // 重置周期
                        Integer reset = codeData.getInteger("reset");
                        // The last generation time; with none recorded it is 0, and the reset
                        // checks below compare it with now.
                        Date time = new Date(numberVal.getLongValue("time"));
                        // With a daily reset, a counter last used on another day restarts at
                        // start, so the first number of the new day equals start again; weekly,
                        // monthly and yearly work the same way.
                        if (DesformConstant.RESET_DAILY.equals(reset)) {
                            //每天 重置
                            Date date = new Date();
                            if (!DateUtils.isSameDay(time, date)) {
                                numberVal.put("value", start);
                            }
                        } else if (DesformConstant.RESET_WEEKLY.equals(reset)) {
                            //每周 重置
                            Date date = new Date();
                            if (!DateUtils.isSameWeek(time, date)) {
                                numberVal.put("value", start);
                            }
                        } else if (DesformConstant.RESET_MONTHLY.equals(reset)) {
                            //每月 重置
                            Date date = new Date();
                            if (!DateUtils.isSameMonth(time, date)) {
                                numberVal.put("value", start);
                            }
                        } else if (DesformConstant.RESET_YEARLY.equals(reset)) {
                            //每年 重置
                            Date date = new Date();
                            if (!DateUtils.isSameYear(time, date)) {
                                numberVal.put("value", start);
                            }
                        }

                        // 序号加一并记录时间
                        int result = numberVal.getInteger("value") + 1;
                        // The bumped value and the current time are stored before the number is
                        // formatted.
                        numberVal.put("value", result);
                        numberVal.put("time", new Date().getTime());
                        redisUtil.set(cacheKey, numberVal.toJSONString(), 0);
                        // Unpadded mode appends the number as is, e.g. 7 gives "7".
                        if (DesformConstant.MODE_NO_PAD.equals(mode)) {
                            numberBuilder.append(result);
                        } else {
                            // Padded mode uses the rule's "length"; with length 4, 7 becomes
                            // "0007".
                            int cu_size = codeData.getInteger("length");
                            //是否保留 false-截取，true-保留
                            boolean is_continue = codeData.getBooleanValue("continue");
                            String str_result = String.format("%0" + cu_size + "d", result);
                            // Overflow: with length 4, 12345 stays "12345" when "continue" is set;
                            // otherwise the output becomes "0000" and the counter is set to 0, so
                            // the next number is 1.
                            if (str_result.length() > cu_size && !is_continue) {
                                //超出长度 且 不保留 清零
                                str_result = String.format("%0" + cu_size + "d", 0);
                                //重新设置值
                                numberVal.put("value", 0);
                                redisUtil.set(cacheKey, numberVal.toJSONString(), 0);
                            }
                            numberBuilder.append(str_result);
                        }
                        break;
                    // Fixed text is appended only when non-empty.
                    case "text":
                        String text = codeData.getString("text");
                        if (DesformCheckUtil.hasText(text)) {
                            numberBuilder.append(text);
                        }
                        break;
                    // The current time in the rule's format, e.g. "yyyyMMdd".
                    case "create_date":
                        String format = codeData.getString("format");
                        if (DesformCheckUtil.hasText(format)) {
                            numberBuilder.append(DateUtils.formatDate(new Date(), format));
                        }
                        break;
                    // Copies another field's current value, including an auto number generated
                    // earlier in this same pass.
                    case "field":
                        String fromField = codeData.getString("model");
                        if (DesformCheckUtil.hasText(fromField)) {
                            String fieldVal = formData.getString(fromField);
                            numberBuilder.append(fieldVal);
                        }
                        break;
                    default:
                        break;
                }
            }
            // The whole concatenated string replaces whatever the client sent for this field.
            formData.put(model, numberBuilder.toString());
        }
        designFormData.setDesformDataJson(formData.toJSONString());
    }

    /**
     * Fills each text-compose field by replacing its placeholders with other fields' values.
     */
    private void composeTextFields(String formCode, Map<WidgetTypes, List<JSONObject>> widgetMap, DesignFormData designFormData) {
        List<JSONObject> composeFields = widgetMap.get(WidgetTypes.TEXT_COMPOSE);
        if (composeFields == null || composeFields.isEmpty()) {
            return;
        }
        JSONObject formData = designFormData.getDesformData();
        for (JSONObject widget : composeFields) {
            String field = widget.getString("model");
            String text = formData.getString(field);
            // Fields whose template is empty are skipped and stay empty.
            if (oConvertUtils.isEmpty(text)) {
                continue;
            }
            // 根据关联关系获取到变量
            Matcher matcher = DesformConstant.TEXT_PLACEHOLDER_PATTERN.matcher(text);
            String fromField, fromModel;
            Object fieldVal;
            while (matcher.find()) {
                fromField = matcher.group(0);
                fromModel = matcher.group(1);
                fieldVal = formData.getString(fromModel);
                // A referenced field with no value contributes an empty string.
                if (fieldVal == null) {
                    fieldVal = "";
                }
                // String.replace swaps every occurrence of that exact placeholder at once.
                text = text.replace(fromField, fieldVal.toString());
            }
            formData.put(field, text);
        }
    }

    /**
     * 双向API联动
     *
     * @param formCode       表单编码
     * @param designFormData 要保存的数据
     * @param isDelete       是否为删除操作
     */
    private synchronized void syncTwoWayLinks(String formCode, List<JSONObject> widgets, DesignFormData designFormData, boolean isDelete) {
        // Keeps the reverse field on linked records in step: adding a record puts its id there,
        // deleting removes it.
        if (widgets == null || widgets.isEmpty()) {
            return;
        }
        JSONObject formData = designFormData.getDesformData();
        for (JSONObject widget : widgets) {
            JSONObject options = widget.getJSONObject("options");
            // A link widget without a reverse field on the target form is skipped.
            String linkedModel = options.getString("twoWayModel");
            if (oConvertUtils.isEmpty(linkedModel)) {
                continue;
            }
            JSONArray ids = formData.getJSONArray(widget.getString("model"));
            if (ids == null || ids.isEmpty()) {
                continue;
            }
            // 目标表单编码
            String targetFormCode = options.getString("sourceCode");
            List<String> targetIds = ids.toJavaList(String.class);
            // 是否为子表关联控件
            boolean isSubTable = widget.getBooleanValue("isSubTable");
            // On delete, a sub-table link removes the linked target records outright through
            // removeBatchByIds, which runs the same cleanup for them.
            if (isSubTable && isDelete) {
                // 子表关联控件：如果是删除，关联表记录也删除
                this.removeBatchByIds(targetFormCode, targetIds);
            } else {
                // 更新关联表记录中指向当前数据的反向关联ID
                JSONArray subIds;
                List<DesignFormData> targetRecords = this.getByIds(targetFormCode, targetIds);

                List<DesignFormData> toUpdate = new ArrayList<>();
                DesignFormData version;
                JSONObject value;
                for (DesignFormData target : targetRecords) {
                    // 反向关联字段不是列表时，需要重新创建
                    if (target.getDesformData().get(linkedModel) instanceof List) {
                        subIds = target.getDesformData().getJSONArray(linkedModel);
                    } else {
                        subIds = new JSONArray();
                    }
                    // 已存在时：删除场景移除，新增场景跳过
                    if (subIds.contains(designFormData.getId())) {
                        if (isDelete) {
                            subIds.remove(designFormData.getId());
                        } else {
                            continue;
                        }
                    } else if (isDelete) {
                        continue;
                    } else {
                        subIds.add(designFormData.getId());
                    }
                    // The update record holds only the reverse field and the target id, so only
                    // that field is changed.
                    value = new JSONObject();
                    value.put(linkedModel, subIds);
                    version = new DesignFormData(targetFormCode, value);
                    version.setId(target.getId());
                    toUpdate.add(version);
                }
                // All changed targets of one widget are written in one batch.
                if (!toUpdate.isEmpty()) {
                    this.updateBatchById(toUpdate);
                }
            }
        }
    }

    /**
     * 数据通知提醒
     *
     * @param desformData     设计表单数据
     * @param desform         设计表单信息
     * @param formWidgetArray 字段设计器JSON
     * @param config          高级配置
     */
    private void sendDataNotice(DesignFormData desformData, DesignForm desform, JSONArray formWidgetArray, JSONObject config, boolean isExternal) {
        // Runs asynchronously, so a slow or failing notice never delays or fails the save;
        // exceptions are only printed.
        DesformUtil.runAsync(() -> {
            try {
                // Nothing is sent unless "enableNotice" is true in the form's config.
                if (!config.getBooleanValue("enableNotice")) {
                    // 不启用通知
                    return;
                }
                // In "external" mode only saves flagged as external send a notice.
                if ("external".equals(config.getString("noticeMode")) && !isExternal) {
                    // 仅外部保存时通知，当前不是外部保存
                    return;
                }
                String messageType = config.getString("noticeType");
                String toUser;
                // Receivers may be a list or a comma-separated string; both end as one
                // comma-joined string.
                if (config.get("noticeReceiver") instanceof List) {
                    toUser = String.join(",", config.getJSONArray("noticeReceiver").toJavaList(String.class));
                } else {
                    toUser = config.getString("noticeReceiver");
                }

                MessageDTO md = new MessageDTO();
                md.setToAll(false);
                md.setTitle("[" + desform.getDesformName() + "]新增了一条数据");
                md.setToUser(toUser);
                // The form and list links are built from the configured PC domain plus the form
                // code.
                String pcDomain = jeecgBaseConfig.getDomainUrl().getPc();
                String designFormUrl = pcDomain + "/online/desform?open=" + desform.getDesformCode();
                String moreDataUrl = pcDomain + "/online/desform/list/" + desform.getDesformCode();
                Map<String, Object> data = new HashMap<>();
                data.put("userName", desform.getCreateBy());
                data.put("formLink", designFormUrl);
                data.put("formName", desform.getDesformName());
                data.put("moreLink", moreDataUrl);
                // The record's create time must be set by now; it is formatted with the shared
                // datetime format.
                data.put("createTime", DateUtils.datetimeFormat.get().format(desformData.getCreateTime()));
                StringBuffer dataMkd = new StringBuffer();
                JSONObject formData = JSONObject.parseObject(desformData.getDesformDataJson());
                // 遍历控件 构建通知消息
                DesformUtil.traverseWidgets(formWidgetArray, (widgetType, widgetJson, parentModel) -> {
                    DesformWidget widget = widgetJson.toJavaObject(DesformWidget.class);
                    widget.setType(widgetType);
                    String fieldModel = widget.getModel();
                    String value = formData.getString(fieldModel);
                    // Link-record values are ids; they are replaced by the targets' title field
                    // values, joined with commas.
                    if (widgetType == WidgetTypes.LINK_RECORD) {
                        // 关联控件,查询关联表，填充名称
                        JSONArray ids = formData.getJSONArray(widget.getModel());
                        if (ids != null && !ids.isEmpty()) {
                            String targetCode = widget.getOptions().getSourceCode();
                            String targetField = widget.getOptions().getTitleField();
                            List<DesignFormData> targetRecords = this.getByIds(targetCode, ids.toJavaList(String.class));
                            List<String> texts = new ArrayList<>();
                            for (DesignFormData target : targetRecords) {
                                texts.add(target.getDesformData().getString(targetField));
                            }
                            value = String.join(",", texts);
                        }
                    }
                    if (DesformCheckUtil.hasText(value)) {
                        // For a widget named "Amount" with value "12" this appends ">
                        // **Amount：**\n> 12\n> \n".
                        dataMkd.append("> **").append(widget.getName()).append("：**\n> ").append(value).append("\n> \n");
                    }
                });
                // 表单内容
                data.put("dataMarkdown", dataMkd.toString());
                md.setData(data);
                // 发送系统
                md.setFromUser("system");
                // 模板通知
                md.setTemplateCode("desform_notice_write");
                // 消息通知发送
                this.sendMessage(messageType, md);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    /**
     * 离线表单消息发送
     *
     * @param messageType 消息类型，多个用逗号分隔
     * @param md          消息发送信息
     */
    private void sendMessage(String messageType, MessageDTO md) {
        // One template message is sent per recognised type in the comma-separated list; unknown
        // types are skipped.
        String[] round = messageType.split(",");
        MessageTypeEnum messageTypeEnum;
        for (String toKey : round) {
            messageTypeEnum = MessageTypeEnum.valueOfType(toKey);
            // 消息发送
            if (messageTypeEnum != null) {
                // The same message object is reused and only its type changes between sends.
                md.setType(messageTypeEnum.getType());
                sysBaseApi.sendTemplateMessage(md);
            }
        }
    }


    /**
     * 执行自定义请求URL
     *
     * @param desformData 要保存的表单数据
     * @param desform     表单设计器信息
     * @param method      请求方式
     * @param transaction 开启事务保存
     */
    private boolean callCustomUrl(DesignFormData desformData, DesignForm desform, HttpMethod method, boolean transaction) {
        // Returns true only when a non-transactional call fails; transactional failures throw
        // instead.
        boolean customUrlFail = false;
        // 执行自定义请求URL
        JSONObject fomrDesignJson = JSON.parseObject(desform.getDesformDesignJson());
        JSONObject config = fomrDesignJson.getJSONObject("config");
        JSONArray customRequestUrl = config.getJSONArray("customRequestURL");
        // Only the first entry of "customRequestURL" is used; none, or one without a URL, means no
        // call.
        if (customRequestUrl == null || customRequestUrl.size() <= 0) {
            return customUrlFail;
        }
        // 第一个请求
        JSONObject firstUrl = customRequestUrl.getJSONObject(0);
        String url = firstUrl.getString("url");
        if (!DesformCheckUtil.hasText(url)) {
            return customUrlFail;
        }
        url = url.trim();
        if (!Pattern.compile("^https?:/{2}").matcher(url).find()) {
            url = RestUtil.getBaseUrl() + url;
        }
        // The body is the whole record as JSON plus "dataId" with the record's id.
        JSONObject json = JSON.parseObject(JSON.toJSONString(desformData));
        json.put("dataId", desformData.getId());
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Accept", MediaType.APPLICATION_JSON_VALUE);
        // 透传当前请求的token
        String token = SpringContextUtils.getHttpServletRequest().getHeader("X-Access-Token");
        headers.set("X-Access-Token", token);

        ResponseEntity<JSONObject> res = null;
        // 开启事务时，抛出异常请求URL失败
        res = RestUtil.request(url, method, headers, null, json, JSONObject.class);
        // Success needs HTTP 200 and a body whose "success" is true; anything else counts as
        // failure.
        if (HttpStatus.OK == res.getStatusCode()) {
            JSONObject body = res.getBody();
            if (body == null || !body.getBooleanValue("success")) {
                String msg = "";
                if (body != null) {
                    msg = body.getString("message");
                    // A non-empty server message is appended after a colon to the error text.
                    if (DesformCheckUtil.hasText(msg)) {
                        msg = ":" + msg;
                    } else {
                        msg = "";
                    }
                }
                logger.error("同步保存到用户自定义URL失败：" + res.toString());
                // With the form's "transactional" config the failure throws and ends the save;
                // otherwise it is only flagged in the response.
                if (transaction) {
                    throw new JeecgBootException("保存到自定义URL失败" + msg);
                } else {
                    customUrlFail = true;
                }
            }
        } else {
            logger.error("同步保存到用户自定义URL失败：" + res.toString());
            if (transaction) {
                throw new JeecgBootException("同步保存到用户自定义URL失败");
            } else {
                customUrlFail = true;
            }
        }
        return customUrlFail;
    }

    /**
     * Unlike addOne, editing skips auto numbers and composed text; it syncs the online form,
     * regenerates missing sub-table row ids, updates the record, then runs the custom URL, links,
     * change log and process.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Result<?> editOne(DesignFormData designFormData) {
        // 获取设计表单编码
        String formCode = designFormData.getDesformCode();
        if (StringUtil.isEmpty(formCode)) {
            return Result.error("必须传递 desformCode 参数");
        }
        // 查询表单设计器
        DesignForm desform = this.getDesignForm(formCode);
        if (desform == null) {
            return Result.error("表单设计器（" + formCode + "）不存在");
        }
        // A sub form's data is read and written in the parent form's collection.
        if (DesformConstant.DESFORM_TYPE_SUB.equals(desform.getDesformType())) {
            formCode = desform.getParentCode();
        }
        // The stored record is loaded before the update so the change log and process trigger see
        // the old values.
        DesignFormData upData = this.getById(formCode, designFormData.getId());
        if (upData == null) {
            return Result.error("未找到对应数据!");
        }
        // 获取表单JSON
        String formJson = desform.getDesformDesignJson();
        JSONObject fomrDesignJson = JSON.parseObject(formJson);
        JSONArray formWidgetArray = fomrDesignJson.getJSONArray("list");


        // 关联online表单
        HttpMethod method = HttpMethod.PUT;
        try {
            // The PUT sends the online data id carried by the incoming record.
            this.syncToOnlineForm(designFormData, formWidgetArray, method);
        } catch (Exception e) {
            logger.error("同步更新到Online表单失败", e);
            throw new JeecgBootException("同步更新到Online表单失败：" + e.getMessage());
        }
        // Online关联的随机ID，直接返回
        if ("ONLINE-DATA-TEMP-ID".equals(designFormData.getId())) {
            // Placeholder-id records are handled only by the online form and are not updated in
            // Mongo.
            return Result.OK("添加成功", designFormData.getId());
        }
        // 按分组将控件分开
        Map<WidgetTypes, List<JSONObject>> widgetMap = this.groupWidgetsByType(formWidgetArray);
        // 子表主键生成
        this.generateSubTableIds(formCode, widgetMap.get(WidgetTypes.SUB_TABLE_DESIGN), designFormData);
        // These two fields are cleared on the incoming record before it is passed to the update.
        designFormData.setDesformId(null);
        designFormData.setDesformCode(null);
        // The update goes to the resolved collection, which is the parent's for a sub form.
        this.dataMongoCurdService.update(formCode, designFormData);
        // 配置信息处理
        JSONObject config = fomrDesignJson.getJSONObject("config");

        // 执行自定义请求URL
        boolean customUrlFail = this.callCustomUrl(designFormData, desform, method, config.getBooleanValue("transactional"));
        // 双向关联
        this.syncTwoWayLinks(formCode, widgetMap.get(WidgetTypes.LINK_RECORD), designFormData, false);
        // 日志记录 - 记录修改的数据
        this.logDataChanges(desform, upData, designFormData);
        // 触发部署好的流程
        this.triggerProcess("update", upData, formCode);
        // 自定义URL失败
        JSONObject resJson = new JSONObject();
        // Same response shape as addOne: the id and the custom URL failure flag.
        resJson.put("dataId", designFormData.getId());
        resJson.put("customURLFail", customUrlFail);
        return Result.OK("修改成功！", resJson);
    }

    /**
     * 记录添加了记录
     *
     * @param designFormData 要保存的表单数据
     */
    private void logRecordCreated(String formCode, DesignFormData designFormData) {
        // Logged in the background with a fixed text under the form code the caller used.
        this.saveDataLogAsync(formCode, designFormData.getId(), " 创建了记录");
    }

    /**
     * 记录数据修改日志
     *
     * @param desform        表单设计器信息
     * @param oldData        原数据
     * @param designFormData 要保存的数据
     */
    private void logDataChanges(DesignForm desform, DesignFormData oldData, DesignFormData designFormData) {
        // Builds one readable line per changed widget field and logs them all as one entry.
        List<String> changes = new ArrayList<>();
        JSONObject oldJson = oldData.getDesformData();
        JSONObject addJson = designFormData.getDesformData();
        // Keys of both records are merged so fields added or cleared by the edit are compared too.
        Set<String> fields = new HashSet<>();
        fields.addAll(oldJson.keySet());
        fields.addAll(addJson.keySet());
        DesformUtil.traverseFormWidgets(desform, ((widgetType, widgetJson, parentModel) -> {
            String field = widgetJson.getString("model");
            if (fields.contains(field)) {
                String oldValue = oldJson.getString(field);
                String newValue = addJson.getString(field);
                boolean emptyOld = oConvertUtils.isEmpty(oldValue);
                boolean emptyNew = oConvertUtils.isEmpty(newValue);
                // A field empty before and after is not a change; an empty side is shown as "空".
                if (emptyOld && emptyNew) {
                    return;
                }
                if (emptyOld) {
                    oldValue = "空";
                }
                if (emptyNew) {
                    newValue = "空";
                }
                if (oldValue.equals(newValue)) {
                    return;
                }
                String fieldName = widgetJson.getString("name");
                // For example old "1" and new empty give "将[Qty]的值由【1】修改为【空】".
                changes.add("将[" + fieldName + "]的值由【" + oldValue + "】修改为【" + newValue + "】");
            }
        }));
        // Lines are joined with "；"; with no changes an empty text is still logged.
        String text = String.join("；", changes);
        this.saveDataLogAsync(desform.getDesformCode(), oldData.getId(), text);
    }

    /**
     * 异步保存日志数据
     *
     * @param formCode     数据表编码
     * @param dataId       数据ID
     * @param dataLogValue 日志详情
     */
    private void saveDataLogAsync(String formCode, String dataId, String dataLogValue) {
        // Runs on the shared static pool, so the caller does not wait for the log save.
        executor.execute(() -> {
            DataLogDTO dto = new DataLogDTO("", dataId, dataLogValue, "comment");
            // Log entries are grouped under "desform:" plus the form code.
            dto.setTableName("desform:" + formCode);
            sysBaseApi.saveDataLog(dto);
        });
    }


    /**
     * A missing form code throws here, while an unknown form or record returns an error Result.
     */
    @Override
    public Result<?> deleteOne(DesignFormData designFormData) {
        // 获取设计表单编码
        String formCode = designFormData.getDesformCode();
        if (oConvertUtils.isEmpty(formCode)) {
            throw new JeecgBootException("必须传递 desformCode");
        }
        // 查询表单设计器
        DesignForm desform = this.getDesignForm(formCode);
        if (desform == null) {
            return Result.error("表单设计器（" + formCode + "）不存在");
        }

        String dataCode = formCode;
        if (DesformConstant.DESFORM_TYPE_SUB.equals(desform.getDesformType())) {
            dataCode = desform.getParentCode();
        }
        // The record is reloaded, so the delete and the cleanup below use the stored values, not
        // the request's.
        designFormData = this.getById(dataCode, designFormData.getId());
        if (designFormData == null) {
            return Result.error("未找到对应实体");
        }
        // Deletes from the collection named by the stored record's own form code.
        this.dataMongoCurdService.delete(designFormData.getDesformCode(), designFormData.getId());

        // 执行后删除关联的Online表单数据
        this.deleteOnlineData(designFormData);
        // 双向关联
        String formJson = desform.getDesformDesignJson();
        JSONObject fomrDesignJson = JSON.parseObject(formJson);
        JSONArray formWidgetArray = fomrDesignJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> widgetMap = this.groupWidgetsByType(formWidgetArray);
        // The in-memory copy still holds the link ids, so reverse links can be cleaned after the
        // record is gone.
        this.syncTwoWayLinks(formCode, widgetMap.get(WidgetTypes.LINK_RECORD), designFormData, true);
        // 触发部署好的流程
        this.triggerProcess("delete", designFormData, formCode);
        return Result.ok("删除成功");
    }

    /**
     * Throws for an unknown form; ids not found in the collection are skipped silently.
     */
    @Override
    public boolean removeBatchByIds(String formCode, List<String> designFormIds) {
        DesignForm desform = getDesignForm(formCode);
        if (desform == null) {
            throw new JeecgBootException("表单设计器（" + formCode + "）不存在");
        }
        DesignFormData designFormData;
        // 双向关联
        String formJson = desform.getDesformDesignJson();
        JSONObject fomrDesignJson = JSON.parseObject(formJson);
        JSONArray formWidgetArray = fomrDesignJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> widgetMap = this.groupWidgetsByType(formWidgetArray);
        // Records are loaded first so each one's online id and links are known before it is
        // deleted.
        Query query = Query.query(Criteria.where("_id").in(designFormIds));
        List<Document> documents = this.mongoTemplate.find(query, Document.class, formCode);
        for (Document document : documents) {
            designFormData = new DesignFormData(formCode, document);
            // Each record is deleted one at a time, with the same online, link and process cleanup
            // as deleteOne.
            this.dataMongoCurdService.delete(formCode, designFormData.getId());
            // 执行后删除关联的Online表单数据
            this.deleteOnlineData(designFormData);
            // 双向关联
            this.syncTwoWayLinks(formCode, widgetMap.get(WidgetTypes.LINK_RECORD), designFormData, true);
            // 触发部署好的流程
            this.triggerProcess("delete", designFormData, formCode);
        }
        return true;
    }

    @Override
    public DesignFormData getByOnlineDataId(String formCode, String onlineDataId) {
        // Matches the stored online id field and returns the first record found, or null.
        Query query = Query.query(Criteria.where("online_form_id").is(onlineDataId));
        Document document = mongoTemplate.findOne(query, Document.class, formCode);
        if (document == null) {
            return null;
        }
        return new DesignFormData(formCode, document);
    }


    /**
     * 删除Online表单数据
     *
     * @param designFormData
     */
    private void deleteOnlineData(DesignFormData designFormData) {
        String onlineFormCode = designFormData.getOnlineFormCode();
        String onlineDataId = designFormData.getOnlineFormDataId();
        // Both the online form code and the online data id are needed to delete there.
        if (!StringUtil.isNotBlank(onlineFormCode) || !StringUtil.isNotBlank(onlineDataId)) {
            return;
        }
        try {
            // 执行后删除关联的Online表单数据
            onlineBaseExtApi.cgformDeleteDataByCode(onlineFormCode, onlineDataId);
        } catch (Exception e) {
            // A failed online delete is only printed; the Mongo delete has already happened and
            // stays.
            e.printStackTrace();
        }
    }

    /**
     * 翻译字典值对应的txt
     *
     * @param desform
     * @param record
     * @return
     */
    @Override
    public JSONObject translateData(DesignForm desform, DesignFormData record) {
        // Wraps one record in a list so single and list translation share one path.
        List<DesignFormData> records = new ArrayList<>();
        records.add(record);
        return this.translateData(desform, records);
    }

    /**
     * 翻译字典值对应的txt
     *
     * @param desform 表单信息
     * @param list    数据记录
     * @return 翻译后的字典信息
     */
    @Override
    public JSONObject translateData(DesignForm desform, List<DesignFormData> list) {
        // Records gain "<model>_dictText" fields, and the returned object collects the option
        // lists used, keyed by translation key; an empty or null list returns an empty object.
        JSONObject translDict = new JSONObject();
        if (list == null || list.size() == 0) {
            return translDict;
        }
        // 最终获取字典的结果
        TranslAllData result = new TranslAllData();
        // 循环判断字段类型 分类组装数据
        DesformUtil.traverseFormWidgets(desform, ((widgetType, widgetJson, parentModel) -> {

            // Every widget is checked against every record, and each non-empty value is sorted
            // into a bucket by widget kind.
            DesformWidget widget = widgetJson.toJavaObject(DesformWidget.class);
            widget.setType(widgetType);
            for (DesignFormData designFormData : list) {
                JSONObject jsonObject = designFormData.getDesformData();
                if (jsonObject == null) {
                    continue;
                }
                String fieldValue = jsonObject.getString(widget.getModel());
                if (DesformCheckUtil.hasText(fieldValue)) {
                    // 组装翻译数据
                    result.packageTranslAllData(widget, fieldValue);
                }
            }
        }));
        //自动添加翻译：创建人和修改人
        DesformWidget createCfgWidget = DesignFormHelper.createUserWidget("create_by");
        DesformWidget updateCfgWidget = DesignFormHelper.createUserWidget("update_by");
        // create_by and update_by are always translated as users; switch and area values are
        // written into each record right away, while the other kinds are batched below.
        for (DesignFormData designFormData : list) {
            JSONObject jsonObject = designFormData.getDesformData();
            String fieldValue1 = jsonObject.getString(createCfgWidget.getModel());
            if (DesformCheckUtil.hasText(fieldValue1)) {
                // 组装翻译数据
                result.packageTranslAllData(createCfgWidget, fieldValue1);
            }
            String upValue = jsonObject.getString(updateCfgWidget.getModel());
            // 组装翻译数据
            if (DesformCheckUtil.hasText(upValue)) {
                result.packageTranslAllData(updateCfgWidget, upValue);
            }
            // 开关、区域联动字段翻译文本
            this.translateDictData(result.getSwitchList(), translDict, jsonObject);
            this.translateAreaLinkageData(result.getAreaLinkageList(), translDict, jsonObject);
        }
        // 开始数据翻译 - 数据字典
        this.translateDictDataBatch(result.getDictCodeDataList(), translDict, list);
        // 开始数据翻译 - 系统用户和部门
        this.translateDepartAndUserData(result.getUserDepartList(), translDict, list);
        // 开始数据翻译 - 数据字典 - 禁用关联记录
        this.translateTableDictCgreport(result.getTableDictList1(), translDict, list);
        // 开始数据翻译 - 数据字典
        this.translateTableDictDatabase(result.getTableDictList2(), translDict, list);
        // 开始数据翻译 - 分类字典
        this.translateSelectTreeCategory(result.getSelectTreeData1(), translDict, list);
        // 开始数据翻译 - 数据字典SelectTree
        this.translateSelectTreeTable(result.getSelectTreeList2(), translDict, list);

        // Each batch step catches its own failures, so one failing source leaves the other
        // translations in place.
        return translDict;

    }

    /**
     * 翻译switch开关
     */
    private void translateDictData(List<TranslateData> list, JSONObject translationData, JSONObject record) {
        try {
            if (list != null && list.size() > 0) {
                if (record == null) {
                    return;
                }
                for (TranslateData data : list) {
                    Object switchValue = record.get(data.getModel());
                    // "Y" becomes "是" and "N" becomes "否"; any other value gets no text.
                    if ("Y".equals(switchValue)) {
                        record.put(data.getModel() + "_dictText", "是");
                    } else if ("N".equals(switchValue)) {
                        record.put(data.getModel() + "_dictText", "否");
                    }
                }
            }
        } catch (Exception e) {
            logger.error("[表单设计器] translateDictData error：" + e.getMessage());
        }
    }

    private void translateAreaLinkageData(List<TranslateData> list, JSONObject translationData, JSONObject record) {
        try {
            if (list != null && list.size() > 0) {
                if (record == null) {
                    return;
                }
                for (TranslateData data : list) {
                    Object fieldValue = record.get(data.getModel());
                    // Area codes are turned into their text through provinceCityArea; an empty
                    // text is not written.
                    if (DesformCheckUtil.isValidValue(fieldValue)) {
                        String provinceCityAreaText = provinceCityArea.getText(fieldValue.toString());
                        if (DesformCheckUtil.hasText(provinceCityAreaText)) {
                            record.put(data.getModel() + "_dictText", provinceCityAreaText);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error("[表单设计器] translateAreaLinkageData error：" + e.getMessage());
        }
    }


    /**
     * 翻译数据字典
     *
     * @param transList       要翻译得字段集合
     * @param translationData 翻译后数据字典集合
     * @param list            数据列表
     */
    private void translateDictDataBatch(List<TranslateData> transList, JSONObject translationData, List<DesignFormData> list) {
        try {
            if (transList != null && transList.size() > 0) {
                // Dictionary codes are de-duplicated so all dictionaries are fetched in one call.
                List<String> codeList = transList.stream().map(TranslateData::getDictCode).distinct().collect(Collectors.toList());
                //a.根据字典名称调用后台逻辑，获取结果
                Map<String, List<DictModel>> dictCodeData = sysBaseApi.getManyDictItems(codeList);
                //b.循环数据去修改
                for (TranslateData data : transList) {
                    String code = data.getDictCode();
                    // Each dictionary is stored under its code plus "_dict" and under the field's
                    // translation key.
                    if (dictCodeData.get(code) != null) {
                        translationData.put(code + "_dict", dictCodeData.get(code));
                        translationData.put(data.getKey(), dictCodeData.get(code));
                    }
                }
                // Writes the texts into each record once the option lists are in place.
                this.applyDictText(transList, translationData, list);
            }
        } catch (Exception e) {
            logger.error("[表单设计器] translateDictData error：" + e.getMessage());
        }
    }

    /**
     * 将翻译后数据字典，赋值给设计表单数据列表
     *
     * @param transList       要翻译得字段集合
     * @param translationData 翻译后数据字典集合
     * @param list            数据列表
     */
    private void applyDictText(List<TranslateData> transList, JSONObject translationData, List<DesignFormData> list) {
        // For each field and record, a valid stored value is translated against the option list
        // under the field's key.
        if (list != null) {
            for (TranslateData data : transList) {
                for (DesignFormData designFormData : list) {
                    JSONObject record = designFormData.getDesformData();
                    if (record == null) {
                        continue;
                    }
                    Object value = record.get(data.getModel());
                    if (DesformCheckUtil.isValidValue(value)) {
                        // 此处dictCodes是表的值，而不是文本 所以用get
                        String dictCodeText = DesformUtil.translateValues(translationData.getJSONArray(data.getKey()), value);
                        // 用户ID转名字后的值 eg: test
                        record.put(data.getModel() + "_dictText", dictCodeText);
                    }
                }
            }
        }
    }

    /**
     * 翻译部门和用户
     *
     * @param transList       要翻译得字段集合
     * @param translationData 翻译后数据字典集合
     * @param list            数据列表
     */
    private void translateDepartAndUserData(List<TranslateData> transList, JSONObject translationData, List<DesignFormData> list) {
        try {
            // translateColumns returns the user and department option lists per key, which are
            // merged into the translation object.
            Map<String, List<DictModel>> translColumnsData = translateColumns(transList);
            for (String key : translColumnsData.keySet()) {
                // 组装翻译数据
                DesformUtil.fillDictList(key, translColumnsData.get(key), translationData);
            }
            this.applyDictText(transList, translationData, list);
        } catch (Exception e) {
            logger.error("[表单设计器] translateDepartAndUserData error：" + e.getMessage());
        }
    }

    /**
     * 翻译数据字典cgreport
     *
     * @param transList       要翻译得字段集合
     * @param translationData 翻译后数据字典集合
     * @param list            数据列表
     */
    private void translateTableDictCgreport(List<TranslateData> transList, JSONObject translationData, List<DesignFormData> list) {
        List<DictModel> dataList = null;
        for (TranslateData data : transList) {
            try {
                // The dictionary code must hold three comma-separated parts; fewer throws, is
                // logged, and leaves that field untranslated.
                String[] dictItem = data.getDictCode().split(",");
                String dictCode1 = dictItem[0];
                String dictCode2 = dictItem[1];
                String dictCode3 = dictItem[2];
                dataList = onlineBaseExtApi.cgreportGetDataPackage(dictCode1, dictCode2, dictCode3, data.getDataListJoin());
                DesformUtil.fillDictList(data.getKey(), dataList, translationData);
            } catch (Exception e) {
                logger.error("[表单设计器] translateTableDictDataCgreport error：" + e.getMessage());
            }
        }
        // The texts are applied after all fields are fetched, so one failed field does not stop
        // the others.
        this.applyDictText(transList, translationData, list);
    }

    /**
     * 翻译数据字典database
     *
     * @param transList       要翻译得字段集合
     * @param translationData 翻译后数据字典集合
     * @param list            数据列表
     */
    private void translateTableDictDatabase(List<TranslateData> transList, JSONObject translationData, List<DesignFormData> list) {
        List<DictModel> dataList = null;
        for (TranslateData data : transList) {
            try {
                // Each field's dictionary is searched using the values it joined together.
                dataList = sysBaseApi.loadDictItemByKeyword(data.getDictCode(), data.getDataListJoin(), null);
                DesformUtil.fillDictList(data.getKey(), dataList, translationData);
            } catch (Exception e) {
                logger.error("[表单设计器] translateTableDictDataDatabase error：" + e.getMessage());
            }
        }
        this.applyDictText(transList, translationData, list);
    }

    /**
     * 翻译数据分类字典
     *
     * @param translateData   要翻译得字段集合
     * @param translationData 翻译后数据字典集合
     * @param list            数据列表
     */
    private void translateSelectTreeCategory(TranslateData translateData, JSONObject translationData, List<DesignFormData> list) {
        // Category tree values of all fields come as one object, so a null means there is nothing
        // to translate.
        if (translateData == null) {
            return;
        }
        try {
            List<String> dataList = translateData.getDataList();
            // Texts are fetched for the comma-joined values and paired by position: the i-th text
            // belongs to the i-th value.
            List<String> textList = sysBaseApi.loadCategoryDictItem(String.join(",", dataList));
            List<DictModel> dict = DesformUtil.getDictList(translateData.getKey(), translationData);
            for (int i = 0; i < dataList.size(); i++) {
                // Entries are merged into any list already under the key without adding
                // duplicates.
                DesformUtil.addDistinctDict(dict, new DictModel(dataList.get(i), textList.get(i)));
            }
            translationData.put(translateData.getKey(), dict);
            List<TranslateData> sigleList = new ArrayList<>();
            sigleList.add(translateData);
            this.applyDictText(sigleList, translationData, list);
        } catch (Exception e) {
            logger.error("[表单设计器] translateSelectTreeDataCategory error：" + e.getMessage());
        }
    }

    /**
     * 翻译数据字典selectTree
     *
     * @param transList       要翻译得字段集合
     * @param translationData 翻译后数据字典集合
     * @param list            数据列表
     */
    private void translateSelectTreeTable(List<TranslateData> transList, JSONObject translationData, List<DesignFormData> list) {
        // Same pairing as the category tree, but per field with the field's own dictionary code.
        for (TranslateData data : transList) {
            try {
                String dictCode = data.getDictCode();
                List<String> dataList = data.getDataList();
                List<String> textList = sysBaseApi.loadDictItem(dictCode, data.getDataListJoin());
                List<DictModel> dict = DesformUtil.getDictList(data.getKey(), translationData);
                for (int i = 0; i < dataList.size(); i++) {
                    DesformUtil.addDistinctDict(dict, new DictModel(dataList.get(i), textList.get(i)));
                }
                translationData.put(data.getKey(), dict);
            } catch (Exception e) {
                logger.error("[表单设计器] translateSelectTreeDataTable error：" + e.getMessage());
            }
        }
        this.applyDictText(transList, translationData, list);
    }

    @Override
    public JSONObject jmReportQueryDataById(String formCode, String dataId) throws Exception {
        // Missing forms or records throw rather than return null.
        DesignForm design = this.getDesignForm(formCode);
        if (design == null) {
            throw new JeecgBootException("表单[" + formCode + "]不存在");
        }
        // The record is read from the collection of the given code, without the parent lookup used
        // for sub forms elsewhere.
        DesignFormData designFormData = this.getById(formCode, dataId);
        if (designFormData == null) {
            throw new JeecgBootException("表单数据[" + dataId + "]不存在");
        }
        List<JSONObject> recordList = new ArrayList<>();
        JSONObject data = JSON.parseObject(designFormData.getDesformDataJson());
        recordList.add(data);
        DesformWidgetList widgetList = DesformUtil.getWidgetListOfForm(design);
        // Without a widget list the raw record is returned unchanged.
        if (widgetList == null) {
            return new JSONObject(recordList.get(0));
        }
        // 填充一对多、一对一数据
        DesformDataFiller.fillDataList(1, recordList, widgetList.main);
        // Works on a copy of the filled record so keys can be removed and renamed.
        JSONObject json = new JSONObject(recordList.get(0));
        String compat;
        // Iterates over a copy of the keys because the loop removes and adds keys.
        for (String key : new ArrayList<>(json.keySet())) {
            // 移除不在表单设计器中维护的key
            if (!containsModel(widgetList.main, key)) {
                json.remove(key);
                continue;
            }
            // 新旧版本兼容：移除 - 和 #
            compat = key;
            // Dashes become underscores, e.g. "a-b" becomes "a_b".
            if (compat.contains("-")) {
                compat = compat.replaceAll("-", "_");
            }
            // A hash becomes a double underscore, e.g. "sub#name" becomes "sub__name".
            if (compat.contains("#")) {
                compat = key.replaceAll("#", "__");
            }
            if (!key.equals(compat)) {
                json.put(compat, json.get(key));
                json.remove(key);
            }
        }
        return json;
    }

    /**
     * Linear search over the main widgets' models.
     */
    private boolean containsModel(List<DesformWidget> list, String model) {
        for (DesformWidget widget : list) {
            if (widget.getModel().equals(model)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, List<DictModel>> translateColumns(List<TranslateData> translateDataList) {
        // Splits the fields into user and department pickers and fetches each group's display
        // names in as few calls as the return fields allow.
        Map<String, List<DictModel>> res = new HashMap<>(10);
        List<TranslateData> userList = new ArrayList<>();
        List<TranslateData> deptList = new ArrayList<>();
        String customReturnField = null;
        WidgetTypes type = null;
        for (TranslateData data : translateDataList) {
            type = data.getType();
            customReturnField = data.getCustomReturnField();
            if (type == WidgetTypes.SELECT_USER) {
                userList.add(data);
            } else if (type == WidgetTypes.SELECT_DEPART) {
                deptList.add(data);
            }
        }
        if (userList.size() > 0) {
            List<JSONObject> users = new ArrayList<>();
            String realName = "realname";
            // Users are looked up by id for fields returning "id", and by username for fields
            // returning "username"; both results are merged.
            String codes = collectReturnFields(userList, "id");
            if (DesformCheckUtil.hasText(codes)) {
                users.addAll(sysBaseApi.queryUsersByIds(codes));
            }
            codes = collectReturnFields(userList, "username");
            if (DesformCheckUtil.hasText(codes)) {
                users.addAll(sysBaseApi.queryUsersByUsernames(codes));
            }
            // Users are labelled by "realname", departments by "departName".
            putTranslateModels(res, userList, users, realName);
        }
        if (deptList.size() > 0) {
            List<JSONObject> list = new ArrayList<>();
            String key = "departName";
            String code = collectReturnFields(deptList, "id");
            if (DesformCheckUtil.hasText(code)) {
                list.addAll(sysBaseApi.queryDepartsByIds(code));
            }
            // Departments are looked up by id or by org code, matching each field's return field.
            code = collectReturnFields(deptList, "orgCode");
            if (DesformCheckUtil.hasText(code)) {
                list.addAll(sysBaseApi.queryDepartsByOrgcodes(code));
            }
            putTranslateModels(res, deptList, list, key);
        }
        return res;
    }

    /**
     * Looks up the form definition by its unique code; null when there is none.
     */
    private DesignForm getDesignForm(String code) {
        LambdaQueryWrapper<DesignForm> query = new LambdaQueryWrapper<>();
        query.eq(DesignForm::getDesformCode, code);
        return designFormMapper.selectOne(query);
    }

    /**
     * 从列表中提取字段
     *
     * @param list
     * @param customReturnField
     * @return
     */
    private String collectReturnFields(List<TranslateData> list, String customReturnField) {
        // Joins the values of all fields with the given return field, e.g. [u1] and [u2] give
        // "u1,u2"; no match gives "" so the caller skips the query.
        List<String> v = new ArrayList<>();
        for (TranslateData data : list) {
            if (customReturnField.equals(data.getCustomReturnField())) {
                v.addAll(data.getDataList());
            }
        }
        if (v.size() == 0) {
            return "";
        }
        return StringUtils.join(v, ",");
    }

    /**
     * 封装用户、部门的翻译数据
     *
     * @param translColumnsData
     * @param list              翻译字段
     * @param res               查询到的数据
     * @param key               名称key
     */
    private void putTranslateModels(Map<String, List<DictModel>> translColumnsData, List<TranslateData> list, List<JSONObject> res, String key) {
        // Each value is matched against the fetched rows by the field's return field; the first
        // match adds one option under the field's key, and values with no match add nothing.
        for (TranslateData data : list) {
            for (String code : data.getDataList()) {
                for (JSONObject car : res) {
                    String id = car.getString(data.getCustomReturnField());
                    if (id == null || !id.equals(code)) {
                        continue;
                    }
                    String text = car.getString(key);
                    translColumnsData.computeIfAbsent(data.getKey(), k -> new ArrayList<>()).add(new DictModel(id, text));
                    break;
                }
            }
        }
    }

    @Override
    public List<DesignFormData> queryByCode(String formCode) {
        // Every record of the collection, unsorted and unpaged.
        return queryDataList(formCode, new Query());
    }

    @Override
    public Page<DesignFormData> page(Page<DesignFormData> page, String formCode, DesformSuperQuery superQuery) {
        Query query = DesformQueryUtils.fillMongoQuery(superQuery);
        return pageByQuery(page, formCode, query);
    }

    private Page<DesignFormData> pageByQuery(Page<DesignFormData> page, String formCode, Query query) {
        // Skip is computed in long, e.g. page 3 of size 10 skips 20 documents.
        int pageNo = (int) page.getCurrent();
        int pageSize = (int) page.getSize();
        long skip = (long) (pageNo - 1) * pageSize;
        if (query == null) {
            query = new Query();
        }
        // The total is counted before skip and limit are added, so it covers all matching
        // documents.
        page.setTotal(mongoTemplate.count(query, formCode));
        //设置分页参数
        query.skip(skip).limit(pageSize);
        // Sort orders come from the page object, set earlier by appendOrders or by the caller.
        DesformQueryUtils.applySort(page.orders(), query);
        page.setRecords(mongoTemplate.find(query, Document.class, formCode)
                .stream()
                .map(doc -> new DesignFormData(formCode, doc))
                .collect(Collectors.toList()));
        return page;
    }

    @Override
    public DesignFormData getById(String formCode, String id) {
        // Looks up by document _id; null when missing.
        Document document = mongoTemplate.findById(id, Document.class, formCode);
        if (document == null) {
            return null;
        }
        return new DesignFormData(formCode, document);
    }

    @Override
    public List<DesignFormData> getByIds(String formCode, Collection<String> idList) {
        // 设置查询条件：多个 ID
        Query query = Query.query(Criteria.where("_id").in(idList));
        // Ids not found are simply absent, and the result order is the one Mongo returns.
        return mongoTemplate.find(query, Document.class, formCode)
                .stream()
                .map(doc -> new DesignFormData(formCode, doc))
                .collect(Collectors.toList());
    }

    @Override
    public boolean save(String formCode, DesignFormData entity) {
        return this.dataMongoCurdService.save(formCode, entity);
    }

    @Override
    public boolean saveBatch(String formCode, Collection<DesignFormData> entityList) {
        // Any positive saved count counts as success, and processes start only then.
        boolean res = this.dataMongoCurdService.saveBatch(formCode, entityList) > 0;
        if (res) {
            for (DesignFormData designFormData : entityList) {
                try {
                    if (designFormData.isTriggerProcess()) {
                        // Flagged records start the "add" process under their own creator, since
                        // no request user is read here.
                        signalProcessStartApi.signalStartProcess("add", designFormData.getId(), null, formCode, designFormData.getCreateBy());
                    }
                } catch (NoSuchBeanDefinitionException e) {
                    logger.warn("不支持低代码模式，触发流程！");
                }
            }
        }
        return res;
    }

    @Override
    public boolean updateById(DesignFormData entity) {
        // The form code on the entity picks the collection, so it must be set.
        String formCode = entity.getDesformCode();
        if (oConvertUtils.isEmpty(formCode)) {
            throw new JeecgBootException("表单编码不能为空");
        }
        return this.dataMongoCurdService.update(formCode, entity);
    }

    @Override
    public boolean updateBatchById(List<DesignFormData> entityList) {
        // An empty list does nothing; the first entity's form code picks the collection for all of
        // them.
        if (entityList.size() == 0) {
            return false;
        }
        String formCode = entityList.get(0).getDesformCode();
        if (oConvertUtils.isEmpty(formCode)) {
            throw new JeecgBootException("表单编码不能为空");
        }
        this.dataMongoCurdService.updateBatch(formCode, entityList);
        return false;
    }

    @Override
    public boolean removeById(String formCode, Serializable id) {
        // Physical delete of one record by id, with no link or online cleanup.
        return this.dataMongoCurdService.delete(formCode, id.toString());
    }

    @Override
    public boolean removeLogicallyById(String formCode, Serializable id) {
        // Sets the delete flag on the record; it returns false when nothing changed, including
        // when the flag was already set.
        Query query = Query.query(Criteria.where("_id").is(id.toString()));
        Update update = new Update().set("del_flag", DesformConstant.DEL_FLAG_DELETED);

        // 执行更新
        return mongoTemplate.updateFirst(query, update, formCode).getModifiedCount() > 0;
    }

    @Override
    public boolean removeBatchLogicallyByIds(String formCode, List<String> ids) {
        // True when at least one of the records was changed.
        Query query = Query.query(Criteria.where("_id").in(ids));
        Update update = new Update().set("del_flag", DesformConstant.DEL_FLAG_DELETED);

        // 执行更新
        return mongoTemplate.updateMulti(query, update, formCode).getModifiedCount() > 0;
    }

    @Override
    public boolean removeByCode(String formCode) {
        // 获取指定集合并删除
        mongoTemplate.getCollection(formCode).drop();
        return true;
    }

    @Override
    public boolean removeFieldById(String formCode, String id, String... fields) {
        // Removes only the named fields from one record.
        return this.dataMongoCurdService.removeField(formCode, id, fields);
    }

    @Override
    public Result<?> batchUpdate(BatchUpdateModel batchUpdateModel) {
        // The login user's id is what the app permission lookup receives as user name.
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String userName = user.getId();
        String appId = batchUpdateModel.getAppId();
        String formCode = batchUpdateModel.getDesignFormCode();
        // The auth type is required even when no app id is given.
        if (oConvertUtils.isEmpty(batchUpdateModel.getAuthType())) {
            return Result.error("参数缺失!");
        }
        LowAppFormAuthRecordModel authRecord = null;
        // Permissions are checked only for app forms; without the low-code app bean the record
        // stays null and all ids are updated.
        if (oConvertUtils.isNotEmpty(appId)) {
            try {
                authRecord = lowAppBaseApi.getLowAppReadAuth(userName, appId, formCode, batchUpdateModel.getAuthType());
            } catch (NoSuchBeanDefinitionException e) {
                logger.warn("低代码模式，不需要零代码应用权限判断~");
            }
        }
        List<String> idList = batchUpdateModel.getIdList();
        String message = "操作成功!";
        // 只有本人数据权限时，只更新有权限的记录
        if (authRecord != null && !authRecord.isUpdateAll()) {
            if (!authRecord.isUpdateOwn()) {
                return Result.error("没有权限!");
            }
            String username = user.getUsername();
            List<DesignFormData> dataList = this.getByIds(formCode, idList);
            // The form's "owners" user widgets decide, along with the creator, whose records these
            // are.
            List<DesformWidget> widgets = DesignFormHelper.findUserWidgets(this.getDesignForm(formCode), "owners");
            List<String> roleList = sysBaseApi.getRolesByUsername(username);
            List<String> deptList = sysBaseApi.getDepartIdsByUsername(username);
            idList = new ArrayList<>();
            for (DesignFormData designFormData : dataList) {
                if (this.checkDataPermission(designFormData, widgets, username, roleList, deptList)) {
                    idList.add(designFormData.getId());
                }
            }
            // When some records were filtered out, the message says so, worded for an update or a
            // delete.
            if (idList.size() < dataList.size()) {
                message = batchUpdateModel.isUpdate() ? "修改成功，无编辑权限的记录无法修改!" : "删除成功，无删除权限的记录无法删除!";
            }
        }
        // The single field is set on every remaining id in one bulk update.
        this.batchUpdateField(formCode, idList, batchUpdateModel.getField(), batchUpdateModel.getVal());
        return Result.ok(message);
    }

    /**
     * 多条更新
     *
     * @param formCode     表单编码
     * @param idList       要更新的列表
     * @param fieldName    要更新的字段名
     * @param fieldVal     要更新的字段值
     */
    private void batchUpdateField(String formCode, List<String> idList, String fieldName, Object fieldVal) {
        // An empty id list matches no documents, so nothing changes.
        Query query = Query.query(Criteria.where("_id").in(idList));
        Update update = new Update().set(fieldName, fieldVal);
        // 执行更新操作
        mongoTemplate.updateMulti(query, update, formCode);
    }


    /**
     * 数据权限判断
     *
     * @param designFormData 表单数据
     * @param widgetList     数据字段控件
     * @param username       用户登录名
     * @param roleList       角色编码
     * @param appDeptcode    部门编码
     */
    private boolean checkDataPermission(DesignFormData designFormData, List<DesformWidget> widgetList, String username, List<String> roleList, List<String> appDeptcode) {
        // A record belongs to the user when they created it or when a user, department or role
        // widget names them.
        boolean hasWriteAuth = false;
        // 首先判断创建人
        if (designFormData.getCreateBy() != null) {
            if (designFormData.getCreateBy().equals(username)) {
                return true;
            }
        }
        JSONObject formData = designFormData.getDesformData();
        // 判断选择用户选择部门控件中的值
        if (widgetList.size() > 0) {
            for (DesformWidget widget : widgetList) {
                WidgetTypes type = widget.getType();
                String field = widget.getModel();
                if (hasWriteAuth) {
                    // 存在写权限退出
                    break;
                }
                // A user list containing the user name returns at once; a comma string such as
                // "a,b" with user "b" sets the flag instead.
                if (WidgetTypes.SELECT_USER.equals(type)) {
                    Object value = formData.get(field);
                    if (value == null) {
                        continue;
                    }
                    if (value instanceof ArrayList) {
                        if (((ArrayList<?>) value).indexOf(username) >= 0) {
                            return true;
                        }
                    } else if (value instanceof JSONArray) {
                        if (formData.getJSONArray(field).indexOf(username) >= 0) {
                            return true;
                        }
                    } else {
                        // 字符串
                        String[] split = value.toString().split(",");
                        for (String code : split) {
                            if (code.equals(username)) {
                                hasWriteAuth = true;
                                break;
                            }
                        }
                    }
                } else if (WidgetTypes.SELECT_DEPART.equals(type)) {
                    Object value = formData.get(field);
                    if (value == null) {
                        continue;
                    }
                    // Users without departments cannot match a department widget.
                    if (appDeptcode == null || appDeptcode.size() <= 0) {
                        continue;
                    }
                    if (value instanceof ArrayList) {
                        for (String depCode : (ArrayList<String>) value) {
                            if (appDeptcode.indexOf(depCode) >= 0) {
                                hasWriteAuth = true;
                                break;
                            }
                        }
                    } else if (value instanceof JSONArray) {
                        JSONArray jsonArray = formData.getJSONArray(field);
                        for (int i = 0; i < jsonArray.size(); i++) {
                            if (appDeptcode.indexOf(jsonArray.getString(i)) >= 0) {
                                hasWriteAuth = true;
                                break;
                            }
                        }
                    } else {
                        // 字符串
                        String[] split = value.toString().split(",");
                        for (String code : split) {
                            if (appDeptcode.indexOf(code) >= 0) {
                                hasWriteAuth = true;
                                break;
                            }
                        }
                    }
                } else if (WidgetTypes.ORG_ROLE.equals(type)) {
                    Object value = formData.get(field);
                    if (value == null) {
                        continue;
                    }
                    // Users without roles cannot match a role widget.
                    if (roleList == null || roleList.size() <= 0) {
                        continue;
                    }
                    if (value instanceof ArrayList) {
                        for (String roleCode : (ArrayList<String>) value) {
                            if (roleList.indexOf(roleCode) >= 0) {
                                hasWriteAuth = true;
                                break;
                            }
                        }
                    } else if (value instanceof JSONArray) {
                        JSONArray jsonArray = formData.getJSONArray(field);
                        for (int i = 0; i < jsonArray.size(); i++) {
                            if (roleList.indexOf(jsonArray.getString(i)) >= 0) {
                                hasWriteAuth = true;
                                break;
                            }
                        }
                    } else {
                        // 字符串
                        String[] split = value.toString().split(",");
                        for (String code : split) {
                            if (roleList.indexOf(code) >= 0) {
                                hasWriteAuth = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // False when neither the creator nor any widget matched.
        return hasWriteAuth;
    }

}

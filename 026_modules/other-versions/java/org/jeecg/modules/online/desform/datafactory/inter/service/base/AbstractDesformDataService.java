/*
 * Shared logic for design-form record services, built on storage calls that a subclass supplies:
 * addOne, getById, getByIds, saveBatch, updateById, removeByIds, queryRecordsByIds, countByField
 * and checkUniqueForField. Records keep their field values as JSON, and most methods walk the
 * form's widget design to decide how each field is derived, formatted or copied. computeFields
 * converts and fills values widget by widget and returns formula expressions, which applyFormulas
 * then evaluates into the data. Around this sit batch import with auto-numbering and online-form
 * sync, change logs written on a shared static thread pool, link-record translation, uniqueness
 * checks, deep copy and parent has-child flags.
 */
package org.jeecg.modules.online.desform.datafactory.inter.service.base;

import cn.hutool.core.util.ReUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtil;
import org.apache.shiro.SecurityUtils;
import org.bson.types.Decimal128;
import org.jeecg.common.api.dto.DataLogDTO;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.config.mqtoken.UserTokenContext;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.desform.vo.DesignFormDataVo;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.model.FunExpression;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.translate.DesformTranslator;
import org.jeecg.modules.online.desform.dict.helper.DesformDictHelper;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.function.util.FunctionUtil;
import org.jeecg.modules.online.desform.mongo.util.DesformDataIdGenerator;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesignFormUtil;
import org.jeecg.modules.online.desform.vo.LinkRecordSummary;
import org.jeecg.modules.online.desform.vo.LinkRecordTempDataVo;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.http.HttpMethod;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 记录管理服务类（表单设计Service-条目管理）
 */
public abstract class AbstractDesformDataService {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDesformDataService.class);

    /**
     * 抽出父类，用来提供各个实现之间的共有属性
     */
    protected AbstractDesformDataService(
        RedisUtil redisUtil,
        ISysBaseAPI sysBaseApi,
        DesformTranslator linkDataHandler,
        IDesignFormService designFormService,
        ISignalProcessStartApi signalProcessStartApi,
        IOnlineBaseExtApi onlineBaseExtApi
    ) {
        // The six collaborators are stored in final fields and none is null-checked here; of the
        // shown methods, only signalProcess tests signalProcessStartApi for null before using it.
        this.redisUtil = redisUtil;
        this.sysBaseApi = sysBaseApi;
        this.linkDataHandler = linkDataHandler;
        this.designFormService = designFormService;
        this.signalProcessStartApi = signalProcessStartApi;
        this.onlineBaseExtApi = onlineBaseExtApi;
    }

    /**
     * Saves one record through the concrete store. saveLinkRecordTemp and copyRecordForSource read
     * getId() from the passed object after a successful Result, so the new id has to end up on
     * that same object; a failed Result counts as a rejected save.
     */
    public abstract Result<?> addOne(DesignFormData designFormData);

    /**
     * Holds the auto-number counters, one Redis key per form code and widget key;
     * generateAutoNumber reads and rewrites them.
     */
    protected final RedisUtil redisUtil;
    /**
     * Used to write data logs and to map an org code to department ids for the current-department
     * default value.
     */
    protected final ISysBaseAPI sysBaseApi;
    /**
     * Translator called before any *_dictText key is read, in buildChangeLog, resolveDictText and
     * queryLinkFieldData.
     */
    protected final DesformTranslator linkDataHandler;
    /**
     * Looked up by form code to load a design, both for the current form and for the source forms
     * of link records.
     */
    protected final IDesignFormService designFormService;
    /**
     * Receives the flattened record whenever a record carries an online form code; see
     * saveOnlineForm.
     */
    protected final IOnlineBaseExtApi onlineBaseExtApi;
    /**
     * May be null; signalProcess signals only when it is present.
     */
    protected final ISignalProcessStartApi signalProcessStartApi;

    /**
     * Deletes records of the given form by id; saveLinkRecordTemp uses it to undo records it
     * already inserted when a later insert fails.
     */
    protected abstract boolean removeByIds(String code, Collection<String> list);

    /**
     * Loads full records of a form by id; queryLinkFieldData passes all ids collected for one
     * source form in a single call.
     */
    protected abstract List<DesignFormData> getByIds(String code, Collection<String> ids);

    /**
     * A null result means no such record, and copyRecordForSource turns that into an exception.
     */
    protected abstract DesignFormData getById(String code, String id);

    /**
     * updateHasChildFlags calls this with a record holding only an id, a form code and a data
     * object with a single key.
     */
    protected abstract boolean updateById(DesignFormData record);

    /**
     * Returns the raw data of linked records. The summary and link-field helpers treat null or an
     * empty list as no value, and take the first element when they need one record.
     */
    protected abstract List<JSONObject> queryRecordsByIds(String code, List<String> ids);

    /**
     * Persists the records built by saveBatchByImport in one call and reports overall success.
     */
    protected abstract boolean saveBatch(String code, Collection<DesignFormData> recordList);

    /**
     * Returns true when the value is allowed for the field. recordId is the current record's _id,
     * read from the data, so it may be null.
     */
    public abstract boolean checkUniqueForField(String code, String field, String value, String recordId);

    /**
     * Shared by every instance. With a core size of 0 and a SynchronousQueue, each submitted task
     * goes straight to an idle thread or to a newly created one, and a thread that stays idle for
     * 60 seconds ends. addCreateLog and logDataChange run their log writes here, off the request
     * thread.
     */
    protected static ExecutorService executor = new ThreadPoolExecutor(
        0,                             // 核心线程数（初始0）
        Integer.MAX_VALUE,             // 最大线程数（几乎无限制）
        60L,                           // 空闲线程存活时间（秒）
        TimeUnit.SECONDS,              // 时间单位
        new SynchronousQueue<>()       // 阻塞队列（不缓存任务）
    );

    /**
     * Action names compared by updateHasChildFlags; an action that matches none of its branches,
     * DELETE included, changes no flags.
     */
    protected final String addAction = "ADD";
    protected final String updateAction = "UPDATE";
    protected final String deleteAction = "DELETE";
    protected final String logicDeleteAction = "LOGIC_DELETE";
    protected final String logicRestoreAction = "LOGIC_RESTORE";

    /**
     * 批量导入数据，同时生成自动编号、计算式的值，并同步到关联的 online 表单
     */
    public boolean saveBatchByImport(DesignForm designForm, Collection<JSONObject> entityList, boolean triggerProcess) {

        // Records are only collected in this loop and are written together by saveBatch at the
        // end. A failure in the online-form step for one record is logged, and that record is
        // still saved.
        List<DesignFormData> saveList = new ArrayList<>();

        /** ------- 表单增强相关处理 Start ------- */
        JSONArray widgetList = null;
        // The design is parsed once and grouped by widget type, so every record reuses the same
        // AUTO_NUMBER widget list.
        JSONObject jsonObject = JSON.parseObject(designForm.getDesformDesignJson());
        Map<WidgetTypes, List<JSONObject>> group = DesignFormUtil.groupByTypes(jsonObject.getJSONArray("list"));
        /** ------- 表单增强相关处理 End ------- */
        for (JSONObject record : entityList) {

            DesignFormData data = new DesignFormData();
            data.setDesformId(designForm.getId());
            data.setDesformCode(designForm.getDesformCode());
            data.setDesformName(designForm.getDesformName());
            data.setOnlineFormCode(designForm.getCgformCode());
            // The auto-number and formula steps below read and rewrite this JSON, so it has to be
            // set before they run.
            data.setDesformDataJson(record.toJSONString());
            data.setTriggerProcess(triggerProcess);

            /** ------- 标识处理 ------- */
            String recordId = IdWorker.getIdStr();
            // The same generated id is written into the source record object and kept as
            // importDataId.
            record.put("_id", recordId);
            data.setImportDataId(recordId);

            /** ------- 状态处理 ------- */
            // 默认为正常
            Integer delFlag = record.getInteger("del_flag");
            // A missing del_flag means a normal record (DEL_FLAG_0); any value that is supplied is
            // kept as is.
            delFlag = delFlag == null ? CommonConstant.DEL_FLAG_0 : delFlag;
            data.setDelFlag(delFlag);

            /* ------- 表单增强处理 Start ------- */
            // 自动编号
            generateAutoNumber(designForm.getDesformCode(), group.get(WidgetTypes.AUTO_NUMBER), data);
            // 计算式
            computeFormulas(data);
            /* ------- 表单增强处理 End ------- */

            /** ------- 关联 online 表单 Start ------- */
            String onlineFormCode = designForm.getCgformCode();
            // Auto-numbering runs before computeFormulas, so computed fields are derived from data
            // that already holds the generated number, and the online sync sees both. The sync
            // runs only when the form names an online form code.
            if (StringUtil.isNotBlank(onlineFormCode)) {
                onlineFormCode = designForm.getCgformCode();
                try {
                    // The widget list is loaded on the first record that needs it and reused for
                    // the rest.
                    if (widgetList == null) {
                        widgetList = DesignFormUtil.getWidgetList(designForm);
                    }
                    // POST creates the online row; saveOnlineForm stores the returned value as the
                    // entity's onlineFormDataId.
                    saveOnlineForm(data, widgetList, HttpMethod.POST);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
            /** ------- 关联 online 表单 End ------- */

            saveList.add(data);
        }
        // Returns what the store reports; records whose online sync failed are part of the batch.
        return this.saveBatch(designForm.getDesformCode(), saveList);
    }

    /**
     * 保存/更新 数据
     *
     * @param designFormData 表单数据
     * @param widgetList     表单结构
     * @param method         POST/PUT
     * @throws Exception
     */
    protected void saveOnlineForm(DesignFormData designFormData, JSONArray widgetList, HttpMethod method) throws Exception {
        // Does nothing when the record has no online form code.
        String onlineFormCode = designFormData.getOnlineFormCode();
        if (oConvertUtils.isNotEmpty(onlineFormCode)) {
            // Nested objects and arrays are turned into JSON strings first, so the online side
            // receives flat values and other values pass through. Example: {"tags":["a","b"]}
            // becomes {"tags":"[\"a\",\"b\"]"}.
            JSONObject jsonObject = JSON.parseObject(designFormData.getDesformDataJson());
            Set<String> modelSet = jsonObject.keySet();
            // 预处理 JSON 的数据
            for (String model : modelSet) {
                Object value = jsonObject.get(model);
                if (!(value instanceof JSONObject) && !(value instanceof JSONArray)) {
                    continue;
                }
                jsonObject.put(model, JSON.toJSONString(value));
            }
            // Splits the design into main fields and sub-table fields keyed by table model, so
            // each group is formatted against its own widgets.
            DesformWidgetList parsed = DesignFormUtil.parseWidgetList(widgetList);
            // --------------- 主表字段 Start ---------------
            List<DesformWidget> fields = parsed.main;
            formatDisplayValues(jsonObject, fields);
            // --------------- 主表字段 End ---------------
            // --------------- 子表字段 Start ---------------
            Map<String, List<DesformWidget>> subFieldsMap = parsed.sub;
            // Sub-table values were turned into strings above. getJSONArray reads them back as
            // arrays so each row can be formatted, and the formatted array is put back under the
            // table model. Tables with no data in the record are skipped.
            for (String tableName : subFieldsMap.keySet()) {
                JSONArray recData = jsonObject.getJSONArray(tableName);
                if (recData == null) {
                    continue;
                }
                for (int k = 0; k < recData.size(); k++) {
                    JSONObject jsonObj = recData.getJSONObject(k);
                    formatDisplayValues(jsonObj, subFieldsMap.get(tableName));
                }
                jsonObject.put(tableName, recData);
            }
            // --------------- 子表字段 End ---------------
            String result;
            // POST creates a row; any other method updates the row whose id is the stored
            // onlineFormDataId.
            if (method == HttpMethod.POST) {
                result = onlineBaseExtApi.cgformPostCrazyForm(onlineFormCode, jsonObject);
            } else {
                jsonObject.put("id", designFormData.getOnlineFormDataId());
                result = onlineBaseExtApi.cgformPutCrazyForm(onlineFormCode, jsonObject);
            }
            // 如果 result 是 json , 需要判断是否 success
            JSONObject resultObj = null;
            // The online API returns a string that may be a JSON result or a plain value. Parse
            // failures are ignored, and only an explicit success=false aborts, with the returned
            // message.
            try {
                resultObj = JSON.parseObject(result);
            } catch (Exception e) {
                // 忽略
            }
            if (resultObj != null) {
                Boolean success = resultObj.getBoolean("success");
                if (success != null && !success) {
                    throw new JeecgBootBizTipException(resultObj.getString("message"));
                }
            }
            // On success the raw result string is kept as the online row id, replacing any earlier
            // one.
            designFormData.setOnlineFormDataId(result);
        }
    }

    /**
     * 组件数据格式化
     */
    protected void formatDisplayValues(JSONObject jsonObj, List<DesformWidget> fields) {
        // Each field is converted in place to the flat string the online form expects. All
        // conversions for a field sit in one try block, so a value that does not match the
        // expected shape keeps its original form. Examples: a checkbox ["a","b"] becomes "a,b",
        // and uploads [{url:u1},{url:u2}] become "u1,u2".
        for (DesformWidget field : fields) {
            WidgetTypes type = field.getType();
            String model = field.getModel();
            try {
                // The value is read as text and parsed, so it is handled the same whether it was
                // stored as a JSON string or as a JSON value.
                Object value = JSON.parse(jsonObj.getString(model));
                if (type == WidgetTypes.CHECKBOX || type == WidgetTypes.SELECT) {
                    // 多选、下拉框，将数组转成逗号分隔字符串，同步到 online
                    JSONArray array = (JSONArray) value;
                    String result = String.join(",", array.toJavaList(String.class));
                    jsonObj.put(model, result);
                } else if (type == WidgetTypes.IMGUPLOAD || type == WidgetTypes.FILE_UPLOAD) {
                    // 图片、文件上传，将 json 格式转换逗号分隔字符串，且只保存 url
                    JSONArray array = (JSONArray) value;
                    List<String> urls = array.stream()
                        .map(obj -> ((JSONObject) obj).getString("url"))
                        .collect(Collectors.toList());
                    String result = String.join(",", urls);
                    jsonObj.put(model, result);
                } else if (type == WidgetTypes.DATE) {
                    // Only widgets that store timestamps are converted: the millisecond value is
                    // formatted with the widget's own format string.
                    DesformOptions options = field.getOptions();
                    Boolean isTimestamp = options.getTimestamp();
                    if (isTimestamp) {
                        String format = options.getFormat();
                        jsonObj.put(model, DateUtils.formatDate(new Date(Long.parseLong(value.toString())), format));
                    }
                } else if (type == WidgetTypes.SELECT_USER || type == WidgetTypes.SELECT_DEPART || type == WidgetTypes.ORG_ROLE || type == WidgetTypes.TABLE_DICT || type == WidgetTypes.LINK_RECORD || type == WidgetTypes.SELECT_TREE) {
                    // 选择用户、选择部门、分管部门角色选择、数据字典(表)、关联记录、下拉树，将json数组转成逗号分隔字符串，同步到 online
                    if (value instanceof List) {
                        // Only list values are joined; a single value already stored as a string
                        // stays as it is.
                        JSONArray array = (JSONArray) value;
                        String result = String.join(",", array.toJavaList(String.class));
                        jsonObj.put(model, result);
                    }
                } else if (value != null && type == WidgetTypes.LOCATION) {
                    // 定位组件
                    JSONObject jsonObj2 = (JSONObject) value;
                    String value_title = jsonObj2.getString("title");
                    String address = jsonObj2.getString("address");
                    jsonObj.put(model, value_title + " - " + address);
                }
            } catch (Exception e) {
                // 忽略
            }
            // 针对主子表情况放到 sub-table-one2one_ 中
            if (model.contains("#")) {
                // A model such as orders#amount is a one-to-one child field. Its value moves into
                // the first object of the array sub-table-one2one_orders under the key amount and
                // is removed from the top level. The array and its single object are created on
                // first use, so later fields of the same table land in the same object. This step
                // runs even when the conversion above failed.
                String[] split = model.split("#");
                String one2oneTable = "sub-table-one2one_" + split[0];
                String field2 = split[1];
                JSONArray one2oneData = jsonObj.getJSONArray(one2oneTable);
                if (one2oneData == null) {
                    JSONArray array = new JSONArray();
                    JSONObject o2oObj = new JSONObject();
                    array.add(o2oObj);
                    one2oneData = array;
                    jsonObj.put(one2oneTable, one2oneData);
                }
                one2oneData.getJSONObject(0).put(field2, jsonObj.get(model));
                // 子表单有数据后，删除原数据
                jsonObj.remove(model);
            }
        }
    }

    /**
     * 表单数据变更，触发流程信号的处理
     * @param actionType 行为类型
     * @param data 数据记录对象
     * @param formCode 表单code
     * @param isTriggerProcess 是否允许触发流程状态
     *
     */
    protected void signalProcess(String actionType, DesignFormData data, String formCode, Boolean isTriggerProcess) {
        // Signals only when the caller allows it and the process API bean is present. A missing
        // bean or a Feign error is logged as a warning and ignored; any other runtime error
        // propagates to the caller.
        try {
            if (isTriggerProcess && signalProcessStartApi != null) {
                logger.info(" 触发简流事件 formKey={}，action={},data={}", formCode, actionType, data);
                logger.info(" 触发简流事件 —— 是否允许触发流程状态 isTriggerProcess={}", isTriggerProcess);
                String loginUsername = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
                DesignFormDataVo vo = new DesignFormDataVo();
                BeanUtils.copyProperties(data, vo);
                // Only delete and update signals carry a copy of the record's data; other actions
                // send just the id. The user name comes from the JWT of the active HTTP request.
                if ("delete".equals(actionType) || "update".equals(actionType)) {
                    signalProcessStartApi.signalStartProcess(actionType, data.getId(), vo, formCode,
                        loginUsername);
                } else {
                    signalProcessStartApi.signalStartProcess(actionType, data.getId(), null, formCode,
                        loginUsername);
                }
            }
        } catch (NoSuchBeanDefinitionException e) {
            logger.warn("低代码模式无简流模块，不支持触发流程信号！");
        }catch (RuntimeException e)  {
            if (e.getClass().getName().contains("feign.FeignException")) {
                logger.warn("低代码模式无简流微服务，不支持触发流程信号！");
            } else {
                throw e;
            }
        }
    }

    /**
     * 保存所有关联记录的临时数据
     */
    protected boolean saveLinkRecordTemp(DesignFormData data) {
        // The form data may hold __LINK_RECORD_TEMP_DATA__, a list of new linked records entered
        // together with the form. Each entry names the target form, the link field model and the
        // rows to create.
        JSONObject desformData = data.getDesformData();
        JSONArray linkRecordTempDatas = desformData.getJSONArray("__LINK_RECORD_TEMP_DATA__");
        Map<String, List<String>> resultRecordIds = new HashMap<>();
        if (linkRecordTempDatas != null && !linkRecordTempDatas.isEmpty()) {
            for (int i = 0; i < linkRecordTempDatas.size(); i++) {
                LinkRecordTempDataVo tempData = linkRecordTempDatas.getObject(i, LinkRecordTempDataVo.class);
                List<JSONObject> dataList = tempData.getDataList();
                List<String> tempRecordIds = new ArrayList<>();
                for (JSONObject item : dataList) {
                    DesignFormData dfData = new DesignFormData();
                    dfData.setDesformCode(tempData.getDesformCode());
                    dfData.setDesformDataJson(item.toJSONString());
                    // Each row is saved as a new record of the target form. Saved ids are tracked
                    // per form code so a later failure can delete them.
                    Result<?> result = this.addOne(dfData);
                    if (result.isSuccess()) {
                        tempRecordIds.add(dfData.getId());
                        List<String> ids = resultRecordIds.computeIfAbsent(tempData.getDesformCode(), v -> new ArrayList<>());
                        ids.add(dfData.getId());
                    } else {
                        // 出错则回滚已保存的数据
                        logger.error("关联记录的临时数据保存失败：{}", result.getMessage());
                        // On the first failed save, every record inserted so far, across all
                        // entries, is removed. false is then returned before the cleaned data is
                        // written back with setDesformDataJson.
                        AtomicInteger count = new AtomicInteger();
                        resultRecordIds.forEach((desformCode, ids) -> {
                            count.set(count.get() + ids.size());
                            this.removeByIds(desformCode, ids);
                        });
                        logger.error("关联记录的临时数据保存失败，已回滚 {} 条数据", count.get());
                        return false;
                    }
                }
                // 去掉临时id，加入新保存的记录id
                JSONArray tempIds = desformData.getJSONArray(tempData.getModel());
                // Ids starting with temp- are placeholder ids; they are dropped and the new ids
                // appended. Example: ["11","temp-1"] with the new id 99 becomes ["11","99"].
                List<String> realIds = tempIds.toJavaList(String.class).stream().filter(v -> !v.startsWith("temp-")).collect(Collectors.toList());
                realIds.addAll(tempRecordIds);
                desformData.put(tempData.getModel(), realIds);
            }
            // The marker key is removed and the JSON rewritten only when temp data was present;
            // otherwise the record is untouched and true is returned.
            desformData.remove("__LINK_RECORD_TEMP_DATA__");
            data.setDesformDataJson(desformData.toJSONString());
        }
        return true;
    }


    /**
     * 自动编号生成逻辑
     *
     * @param code     表单 CODE
     * @param widgets  自动编号组件
     * @param data     数据记录
     */
    synchronized protected void generateAutoNumber(String code, List<JSONObject> widgets, DesignFormData data) {
        // The method is synchronized on this instance, so two calls on the same service cannot
        // interleave the read, increment and write of a counter. A null or empty widget list means
        // there is nothing to number.
        if (widgets == null || widgets.isEmpty()) {
            return;
        }
        // All widgets are filled into one parsed copy, which is written back once at the end. A
        // field rule can therefore read values produced by earlier auto-number widgets.
        JSONObject entity = JSON.parseObject(data.getDesformDataJson());
        //遍历自动编号组件
        for (JSONObject widget : widgets) {
            String key = widget.getString("key");
            String model = widget.getString("model");
            JSONObject options = widget.getJSONObject("options");
            JSONArray numberRules = options.getJSONArray("numberRules");
            // The number is built by appending each rule in order; rule types not handled below
            // add nothing.
            StringBuilder autoNumber = new StringBuilder();
            //拼接自动生成规则
            for (int i = 0; i < numberRules.size(); i++) {
                JSONObject rule = numberRules.getJSONObject(i);
                switch (rule.getString("type")) {
                    case "number": {
                        // 从流水号起始数减去1开始作为初始值
                        int start = rule.getIntValue("start") - 1;
                        // The stored start minus one is the value before the first number, so a
                        // start of 1 makes 1 the first number issued.
                        Integer mode = rule.getInteger("mode");
                        // key格式：表单编码+组件key
                        String key2 = "sys:desform:auto-number:" + code + ":" + key;
                        // The counter JSON in Redis holds value (the last number issued) and time
                        // (when it was issued); a missing key starts from start minus one.
                        final Object numberObj = redisUtil.get(key2);
                        JSONObject numberJson;
                        if (numberObj == null) {
                            numberJson = new JSONObject();
                            //如果不存在是流水号规则起始值作为上一次的值
                            numberJson.put("value", start);
                        } else {
                            numberJson = JSON.parseObject(numberObj.toString());
                        }
                        
                        // 流水号重置逻辑
                        Integer reset = rule.getInteger("reset");
                        // Reset compares the last issue time with now, using the day, week, month
                        // or year check chosen by the reset code; when they differ, the counter
                        // goes back to start minus one. A missing time reads as 0.
                        Date updateTime = new Date(numberJson.getLongValue("time"));
                        if (DesformConstants.CODE_ONE_ALT.equals(reset)) {
                            //每日
                            if (!DateUtils.isSameDay(updateTime, new Date())) {
                                numberJson.put("value", start);
                            }
                        } else if (DesformConstants.CODE_TWO_ALT.equals(reset)) {
                            //每周
                            if (!DateUtils.isSameWeek(updateTime, new Date())) {
                                numberJson.put("value", start);
                            }
                        } else if (DesformConstants.CODE_THREE.equals(reset)) {
                            //每月
                            if (!DateUtils.isSameMonth(updateTime, new Date())) {
                                numberJson.put("value", start);
                            }
                        } else if (DesformConstants.CODE_FOUR.equals(reset)) {
                            //每年
                            if (!DateUtils.isSameYear(updateTime, new Date())) {
                                numberJson.put("value", start);
                            }
                        }
                        
                        //在上一次的值上自增
                        int number = numberJson.getInteger("value") + 1;
                        // Example: start 1, a stored value of 41 and no reset due give the number
                        // 42, which is saved with the current time before formatting.
                        numberJson.put("value", number);
                        numberJson.put("time", new Date().getTime());

                        redisUtil.set(key2, numberJson.toJSONString(), 0L);

                        // When mode equals CODE_ONE the plain number is appended; otherwise it is
                        // zero-padded to the given length.
                        if (DesformConstants.CODE_ONE.equals(mode)) {
                            //递增不断增大
                            autoNumber.append(number);
                        } else {
                            //循环
                            Integer length = rule.getInteger("length");
                            boolean continu = rule.getBooleanValue("continue");
                            // Example: length 4 turns 42 into 0042. When the number outgrows the
                            // length, such as 10000 for length 4, and continue is false, the
                            // counter is set to 0 and 0000 is used, so the next number is 0001.
                            // With continue true, the longer 10000 is kept.
                            String result = String.format("%0" + length + "d", number);
                            if (result.length() > length && !continu) {
                                numberJson.put("value", 0);
                                result = String.format("%0" + length + "d", 0);
                                // 保存值到 Redis
                                redisUtil.set(key2, numberJson.toJSONString(), 0L);
                            }
                            autoNumber.append(result);
                        }
                        break;
                    }
                    case "create_date": {
                        //构建时间规则
                        String format = rule.getString("format");
                        // Date rule: a preset format, or for custom the user's pattern, applied to
                        // the current time; an empty pattern adds nothing.
                        if ("custom".equals(format)) {
                            format = rule.getString("formatCustom");
                        }
                        if (oConvertUtils.isNotEmpty(format)) {
                            autoNumber.append(DateUtils.formatDate(new Date(), format));
                        }
                        break;
                    }
                    case "text": {
                        //构建文本规则
                        String text = rule.getString("text");
                        if (oConvertUtils.isNotEmpty(text)) {
                            autoNumber.append(text);
                        }
                        break;
                    }
                    case "field": {
                        //构建其他字段规则
                        String fieldModel = rule.getString("model");
                        // Field rule copies another field's value as text; an absent field appends
                        // the text null.
                        if (oConvertUtils.isNotEmpty(fieldModel)) {
                            autoNumber.append(entity.getString(fieldModel));
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            entity.put(model, autoNumber.toString());
        }
        data.setDesformDataJson(entity.toJSONString());
    }

    /**
     * 文本组合逻辑
     *
     * @param code    表单 CODE
     * @param widgets 文本组合组件
     * @param data    数据记录
     */
    protected void fillTextCompose(String code, Map<WidgetTypes, List<JSONObject>> widgets, DesignFormData data) {
        // Each TEXT_COMPOSE value is treated as a template. Every match of PH_PATTERN is replaced
        // by the value of the field named in its first group, or by empty text when that field is
        // absent. Results go into the object returned by getDesformData, and empty templates are
        // skipped.
        List<JSONObject> compose = widgets.get(WidgetTypes.TEXT_COMPOSE);
        if (compose == null || compose.isEmpty()) {
            return;
        }
        JSONObject dataObj = data.getDesformData();
        for (JSONObject cmp : compose) {
            String model = cmp.getString("model");
            String expression = dataObj.getString(model);
            if (oConvertUtils.isEmpty(expression)) {
                continue;
            }
            Matcher matcher = DesformConstants.PH_PATTERN.matcher(expression);
            while (matcher.find()) {
                String el = matcher.group(0);
                String field = matcher.group(1);
                String tartgetFieldVal = dataObj.getString(field);
                if (tartgetFieldVal == null) {
                    tartgetFieldVal = "";
                }
                // replace swaps every copy of the same placeholder at once, so later matches of it
                // change nothing.
                expression = expression.replace(el, tartgetFieldVal);
            }
            dataObj.put(model, expression);
        }
    }

    /**
     * 记录创建日志
     */
    protected void addCreateLog(String code, DesignFormData data) {
        // User and token are read on the request thread because the pool thread has no request.
        // The token is set on the worker through UserTokenContext before the log call.
        LoginUser user = getLoginUser();
        String token = TokenUtils.getTokenByRequest();
        executor.execute(() -> {
            UserTokenContext.setToken(token);
            saveDataLog(user, code, data.getId(), " 创建了记录");
        });
    }

    /**
     * 保存数据日志
     *
     * @param user 用户信息
     * @param code 表单 CODE
     * @param id   数据 ID
     * @param text 日志内容
     */
    protected void saveDataLog(LoginUser user, String code, String id, String text) {
        // The log is keyed by the table name desform:<code> and the record id, with type comment.
        // user must be non-null because its real name is read.
        DataLogDTO dataLog = new DataLogDTO("", id, text, "comment");
        dataLog.setTableName("desform:" + code);
        dataLog.setCreateName(user.getRealname());
        sysBaseApi.saveDataLog(dataLog);
    }

    /**
     * @param form       表单
     * @param oldData    更新前数据
     * @param updateData 更新后数据
     */
    protected void logDataChange(DesignForm form, DesignFormData oldData, DesignFormData updateData) {
        // Tenant, principal and token are captured here and restored on the worker thread, which
        // has none of the request context.
        String tenantId = TenantContext.getTenant();
        LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        String token = TokenUtils.getTokenByRequest();
        executor.execute(() -> {
            UserTokenContext.setToken(token);
            TenantContext.setTenant(tenantId);
            // 不可修改参数的值，需要copy一份出来
            DesignFormData oldData0 = new DesignFormData();
            BeanUtils.copyProperties(oldData, oldData0);
            DesignFormData updateData0 = new DesignFormData();
            BeanUtils.copyProperties(updateData, updateData0);
            buildChangeLog(user, form, oldData0, updateData0);
        });
    }

    //比较更新前后的数据，生成变更日志
    protected void buildChangeLog(LoginUser user, DesignForm form, DesignFormData oldData, DesignFormData updateData) {
        // Old and new records are translated together so both gain *_dictText and link-record
        // display values. Every widget whose model appears in either record is then compared.
        List<String> logList = new ArrayList<>();
        List<DesignFormData> oldDataAndNewData = new ArrayList<>();
        oldDataAndNewData.add(oldData);
        oldDataAndNewData.add(updateData);
        // 更新前和更新后数据一起翻译
        linkDataHandler.translateAll(form, oldDataAndNewData);
        // 翻译关联记录和他表字段
        queryLinkFieldData(form, oldDataAndNewData, true);
        JSONObject oldFormData = oldDataAndNewData.get(0).getDesformData();
        JSONObject newFormData = oldDataAndNewData.get(1).getDesformData();
        Set<String> modelSet = new HashSet<>();
        modelSet.addAll(oldFormData.keySet());
        modelSet.addAll(newFormData.keySet());

        DesignFormUtil.processDesignJson(form, (type, jsonObject, json) -> {
            String model = jsonObject.getString("model");
            if (!modelSet.contains(model)) {
                return;
            }
            String label;
            if (type == WidgetTypes.SUB_TABLE_DESIGN) {
                appendSubTableChange(logList, oldFormData, newFormData, jsonObject);
            } else {
                //有更新动作 -- 才记录日志
                Object orgValue = oldFormData.get(model);
                Object newValue = newFormData.get(model);

                //null表示没值，empty表示空
                //为null 和 是空  一样处理
                boolean orgValEmpty = orgValue == null ? true : (orgValue instanceof Collection ? ((Collection) orgValue).isEmpty() : oConvertUtils.isEmpty(orgValue));
                boolean newValEmpty = newValue == null ? true : (newValue instanceof Collection ? ((Collection) newValue).isEmpty() : oConvertUtils.isEmpty(newValue));
                if (orgValEmpty && newValEmpty) {
                    return;
                }
                if (orgValEmpty) {
                    orgValue = "空";
                }
                if (newValEmpty) {
                    newValue = "空";
                }
                // Equality is checked on the translated raw values, before any display
                // substitution. Example: old 10 and new 12 on a field named Price produce
                // 将[Price]的值由【10】修改为【12】.
                if (orgValue.equals(newValue)) {
                    return;
                }
                //文件 特殊处理
                if (WidgetTypes.FILE_UPLOAD == type) {
                    if (!orgValEmpty) {
                        orgValue = oldFormData.getJSONArray(model).toJavaList(JSONObject.class).stream().map(item -> item.getString("name")).collect(Collectors.joining("、"));
                    }
                    if (!newValEmpty) {
                        newValue = newFormData.getJSONArray(model).toJavaList(JSONObject.class).stream().map(item -> item.getString("name")).collect(Collectors.joining("、"));
                    }
                } else if (WidgetTypes.IMGUPLOAD == type) {
                    //图片只记录数量
                    int oldSize = 0;
                    if (!orgValEmpty) {
                        oldSize = oldFormData.getJSONArray(model).toJavaList(JSONObject.class).size();
                    }
                    int newSize = 0;
                    if (!newValEmpty) {
                        newSize = newFormData.getJSONArray(model).toJavaList(JSONObject.class).size();
                    }

                    orgValue = (oldSize + "张图片");
                    newValue = (newSize + "张图片");
                } else {
                    //有字典文本时使用字典文本
                    String dictTextKey = model + "_dictText";
                    String orgValTxt = oldFormData.getString(dictTextKey);
                    if (oConvertUtils.isNotEmpty(orgValTxt)) {
                        orgValue = orgValTxt;
                    }
                    String newValTxt = newFormData.getString(dictTextKey);
                    if (oConvertUtils.isNotEmpty(newValTxt)) {
                        newValue = newValTxt;
                    }
                }

                // The message uses the display forms prepared above: file names joined with 、,
                // images as counts such as 2张图片, and other fields their dictionary text when
                // present.
                label = jsonObject.getString("name");
                logList.add("将[" + label + "]的值由【" + orgValue + "】修改为【" + newValue + "】");
            }
        });
        // All messages for one save are joined with ； into a single log on the old record's id;
        // nothing is written when no field changed.
        if (logList.isEmpty()) {
            return;
        }
        String changeLog = String.join("；", logList);
        saveDataLog(user, form.getDesformCode(), oldData.getId(), changeLog);
    }

    /**
     * 统计子表数据新增、删除、修改的条数，写入变更日志
     *
     * @param logList    日志集合
     * @param oldData    更新前数据
     * @param updateData 更新后数据
     * @param jsonObject 子表组件
     */
    protected void appendSubTableChange(List<String> logList, JSONObject oldData, JSONObject updateData, JSONObject jsonObject) {
        // Rows are matched by _id. Ids found only in the new list are inserted, ids found only in
        // the old list are removed, and rows present in both whose JSON differs are modified.
        // Example: old rows a,b and new rows b,c with b edited give 新增了1条，删除了1条，修改了1条[Items]的数据.
        String model = jsonObject.getString("model");
        JSONArray oldSub = oldData.getJSONArray(model);
        if (oldSub == null) {
            oldSub = new JSONArray();
        }
        JSONArray newSub = updateData.getJSONArray(model);
        if (newSub == null) {
            newSub = new JSONArray();
        }
        List<String> oldIds = oldSub.stream().map(item -> ((JSONObject) item).getString("_id")).collect(Collectors.toList());
        List<String> newIds = newSub.stream().map(item -> ((JSONObject) item).getString("_id")).collect(Collectors.toList());


        /* ------- 新增的 ------- */
        List<String> insertedIds = newIds.stream().filter(id -> !oldIds.contains(id)).collect(Collectors.toList());

        /* ------- 删除的 ------- */
        List<String> removedIds = oldIds.stream().filter(id -> !newIds.contains(id)).collect(Collectors.toList());


        /* ------- 内容修改的 ------ */
        List<String> changeIds = new ArrayList<>();

        for (int j = 0; j < oldSub.size(); j++) {
            String id = oldSub.getJSONObject(j).getString("_id");
            JSONObject sub = oldSub.getJSONObject(j);
            if (insertedIds.contains(id) || removedIds.contains(id)) {
                continue;
            }
            // Looks up the new version of a row whose id exists on both sides. The whole row
            // object is compared, so any field difference counts the row once.
            JSONObject newSub1 = (JSONObject) newSub.stream().filter(o -> ((JSONObject) o).getString("_id").equals(id)).findFirst().orElse(null);
            if (newSub1 != null) {
                if (!sub.equals(newSub1)) {
                    changeIds.add(id);
                }
            }
        }
        List<String> logs = new ArrayList<>();

        if (!insertedIds.isEmpty()) {
            logs.add("新增了" + insertedIds.size() + "条");
        }
        if (!removedIds.isEmpty()) {
            logs.add("删除了" + removedIds.size() + "条");
        }
        if (!changeIds.isEmpty()) {
            logs.add("修改了" + changeIds.size() + "条");
        }
        if (!logs.isEmpty()) {
            //明细详细值 不展示太多 太复杂
            String label = jsonObject.getString("name");
            String logItem = String.join("，", logs);
            logList.add(logItem + "[" + label + "]的数据");
        }
    }

    /**
     * Outside a Shiro-bound thread getSubject throws. The fallback user carries only the real name
     * 系统后台作业, so log entries still have an author.
     */
    protected LoginUser getLoginUser() {
        LoginUser user;
        try{
            user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        }catch (Exception e) {
            logger.warn("SecurityUtils.getSubject() 获取用户信息异常：{}", e.getMessage());
            user = new LoginUser();
            user.setRealname("系统后台作业");
        }
        return user;
    }

    /**
     * 如果没有子表records的记录id，设置默认id
     */
    protected void fillSubTableIds(String code, List<JSONObject> subTables, DesignFormData data) {
        // Gives every sub-table row that lacks an _id a new IdWorker id, writing into the object
        // from getDesformData. Rows that already have one keep it, and the change log's row
        // matching relies on these ids.
        if (subTables == null || subTables.isEmpty()) {
            return;
        }
        JSONObject dataObj = data.getDesformData();
        for (JSONObject tb : subTables) {
            JSONArray records = dataObj.getJSONArray(tb.getString("model"));
            if (records == null || records.isEmpty()) {
                continue;
            }
            for (int i = 0; i < records.size(); i++) {
                JSONObject record = records.getJSONObject(i);
                if (oConvertUtils.isEmpty(record.getString("_id"))) {
                    String id = IdWorker.getIdStr();
                    record.put("_id", id);
                }
            }
        }
    }

    /**
     * 计算式逻辑
     *
     * @param data 数据记录
     */
    protected void computeFormulas(DesignFormData data) {
        // A null filter means no widget type is forced to recompute.
        this.applyFormulas(data, null);
    }

    /**
     * 计算其他表字段、计算式、汇总、组合文本等数据
     * @param data
     * @param filterType 需要强制重新计算的组件类型
     */
    public void applyFormulas(DesignFormData data, List<WidgetTypes> filterType) {
        // computeFields first writes conversions, composed text, link fields and summaries into
        // the data. It then returns the formula and function expressions still to be evaluated,
        // each with its own variable map.
        List<FunExpression> funExpList = this.handlerLinkFieldValue(data, filterType);
        if (funExpList != null && !funExpList.isEmpty()) {
            for (FunExpression funExp : funExpList) {
                try {
                    //计算式值
                    Object val = FunctionUtil.getExpressionNumVal(funExp.getExpression(), funExp.getEnv());
                    // A null result leaves the field unchanged. BigDecimal results, or results
                    // with number format, are stored as double; anything else is stored as text. A
                    // failing expression is logged and skipped, so the remaining formulas still
                    // run.
                    if (val == null) {
                        continue;
                    }
                    String model = funExp.getField();
                    if (val instanceof BigDecimal || "number".equals(funExp.getFormat())) {
                        data.getDesformData().put(model, ((Number) val).doubleValue());
                    } else {
                        data.getDesformData().put(model, val.toString());
                    }
                } catch (Exception e) {
                    logger.warn("公式解析失败, 空值请忽略此错误：{}", funExp.getExpression(), e);
                }
            }
        }
    }

    /**
     * 后台重新计算公式、汇总、组合文本值
     */
    public List<FunExpression> handlerLinkFieldValue(DesignFormData designFormData, List<WidgetTypes> forceTypes) {
        return this.computeFields(designFormData, forceTypes, false);
    }

    /**
     * 不改变data的值返回计算式结果
     */
    public List<FunExpression> handlerLinkFieldValueNoChange(DesignFormData designFormData, List<WidgetTypes> forceTypes) {
        return this.computeFields(designFormData, forceTypes, true);
    }

    /**
     * 后台重新计算公式、汇总、组合文本值
     *
     * @param designFormData
     * @param filterType     需要强制重新计算的组件类型
     * @param noChange       是否不改变data的值,只是简单的返回计算式结果
     */
    private List<FunExpression> computeFields(DesignFormData designFormData, List<WidgetTypes> filterType, boolean noChange) {
        // The design is reloaded by code on every call. Only main-table fields are processed, in
        // design order, so a widget sees values written by widgets earlier in the list.
        String desformCode = designFormData.getDesformCode();
        logger.info("调用了 handlerLinkFieldValue 【后台重新计算公式、汇总、组合文本、他表字段逻辑】，code： {}, designFormData： {}", desformCode, designFormData);
        DesignForm designForm = designFormService.getByCode(desformCode);
        JSONArray widgetList = DesignFormUtil.getWidgetList(designForm);
        List<DesformWidget> mainFields = DesignFormUtil.parseWidgetList(widgetList, false).main;
        List<String> onlyModels;
        // onlyModels lists the models of widgets whose type is forced; it only affects fields that
        // have a default value.
        if (CollectionUtils.isEmpty(filterType)) {
            onlyModels = new ArrayList<>();
        } else {
            onlyModels = mainFields.stream().filter(widget -> filterType.contains(widget.getType())).map(DesformWidget::getModel).collect(Collectors.toList());
        }
        JSONObject data = designFormData.getDesformData();
        // In noChange mode the data is deep-copied through a JSON round trip. Conversions and
        // fills then go to the copy, and only the returned expressions matter.
        if (noChange) {
            data = JSON.parseObject(JSON.toJSONString(data));
        }
        // 结果集合
        List<FunExpression> retList = new ArrayList<>();
        for (DesformWidget widget : mainFields) {
            // 遍历主表字段
            WidgetTypes type = widget.getType();
            String model = widget.getModel();
            DesformOptions options = widget.getOptions();
            // Money and number values become BigDecimal, and integer, rate and slider values
            // become Integer, so later expressions see numbers. An unparsable value is logged and
            // left as it was.
            if (WidgetTypes.MONEY == type || WidgetTypes.NUMBER == type) {
                Object value = data.get(model);
                if (value != null) {
                    try {
                        data.put(model, new BigDecimal(value.toString()));
                    } catch (Exception e) {
                        logger.error("数值转化失败:{}", value);
                    }
                }
            } else if (WidgetTypes.INTEGER == type || WidgetTypes.RATE == type || WidgetTypes.SLIDER == type) {
                Object value = data.get(model);
                if (value != null) {
                    try {
                        data.put(model, Integer.parseInt(value.toString()));
                    } catch (Exception e) {
                        logger.error("数值转化失败:{}", value);
                    }
                }
            } else if (WidgetTypes.TEXT_COMPOSE == type) {
                Object value = this.computeTextCompose(widget, mainFields, data);
                if (value == null) {
                    continue;
                }

                data.put(model, value);
            } else if (WidgetTypes.LINK_FIELD == type) {
                // Link fields whose save type is view are not written into the data.
                if ("view".equals(widget.getOptions().getSaveType())) {
                    continue;
                }
                Object value = this.computeLinkRecordValue(widget, mainFields, data);
                if (value == null) continue;
                data.put(model, value);
            } else if (WidgetTypes.DATE == type && widget.isSummary()) {
                continue;
            } else if (WidgetTypes.SUMMARY == type) {
                Object value = this.computeSummary(widget, mainFields, data);
                if (value == null) continue;
                data.put(model, value);
            } else if (WidgetTypes.FORMULA == type) {
                // Formulas are not evaluated here. Their expressions are collected with the values
                // current at this point and evaluated by the caller.
                FunExpression fe = this.buildFormulaExpression(widget, mainFields, data);
                if (fe == null) continue;
                retList.add(fe);
            } else {
                // 处理高级设置中的默认值
                String advancedSetting = widget.getAdvancedSetting();
                // A field with an advanced setting may have a default value from compose (a
                // template) or function (an expression). A field that already has a value keeps
                // it, unless some forced model appears as $model$ in the default. Example: with
                // onlyModels [name], the default $name$-x is recomputed and the default $code$ is
                // not.
                if (oConvertUtils.isNotEmpty(advancedSetting)) {
                    boolean hasValue = oConvertUtils.isNotEmpty(data.get(model));
                    // 如果已有值，且没有需要强制重新计算的组件，则跳过此次循环
                    if (hasValue && onlyModels.isEmpty()) {
                        continue;
                    }
                    JSONObject advancedJson = JSON.parseObject(advancedSetting);
                    if (advancedJson.containsKey("defaultValue")) {
                        JSONObject defaultVal = advancedJson.getJSONObject("defaultValue");
                        String source = defaultVal.getString("type");
                        String value = defaultVal.getString("value");
                        String format = defaultVal.getString("format");
                        if (oConvertUtils.isNotEmpty(value)) {
                            if (hasValue) {
                                // 只有包含需要强制重新计算的组件，才继续执行
                                boolean r = onlyModels.stream().noneMatch(field -> value.contains("$" + field + "$"));
                                if (r) {
                                    continue;
                                }
                                logger.info("当前组件包含需要强制重新计算的组件，组件model：{}，value：{}", model, value);
                            }
                            // Compose and function defaults read the translated copy from
                            // resolveDictText, so referenced fields contribute their display text
                            // instead of stored codes.
                            if ("compose".equals(source)) {
                                JSONObject data0 = this.resolveDictText(designForm, data);
                                Object targetVal = resolveComposeValue(value, mainFields, data0, type);
                                // An empty result leaves the field alone. With number format the
                                // text becomes a BigDecimal, which throws for non-numeric text.
                                if (targetVal == null || "".equals(targetVal.toString())) continue;
                                if ("number".equals(format)) {
                                    data.put(model, new BigDecimal(targetVal.toString()));
                                } else {
                                    data.put(model, targetVal);
                                }
                            } else if ("function".equals(source)) {
                                JSONObject data0 = this.resolveDictText(designForm, data);
                                FunExpression fe = this.buildFunctionExpression(widget.getModel(), value, mainFields, data0);
                                if (fe == null) continue;
                                // The default's format travels with the expression, so
                                // applyFormulas stores a number result as double.
                                fe.setFormat(format);
                                retList.add(fe);
                            }
                        }
                    }
                }
            }
        }
        return retList;
    }

    /**
     * 翻译数据，并将字段值替换为翻译后的显示值
     * @param designForm
     * @param data
     */
    protected JSONObject resolveDictText(DesignForm designForm, JSONObject data) {
        // Works on a JSON copy, so the caller's data is untouched. After translation, every key
        // with a matching key_dictText takes that text as its value. Example: status 1 with
        // status_dictText Open becomes status Open.
        DesignFormData designFormData = new DesignFormData(designForm.getDesformCode(), JSONObject.parseObject(data.toJSONString()));
        linkDataHandler.translateSingle(designForm, designFormData);
        JSONObject designFormData1 = designFormData.getDesformData();
        for (String key : designFormData1.keySet()) {
            String k = key + "_dictText";
            if (designFormData1.containsKey(k)) {
                designFormData1.put(key, designFormData1.get(k));
            }
        }
        return designFormData1;
    }


    /**
     * 构建计算值表达式
     *
     * @param field        要赋值的字段
     * @param value        包含其他字段的表达式
     * @param mainFields   所有字段
     * @param data         数据集合
     */
    protected FunExpression buildFunctionExpression(String field, String value, List<DesformWidget> mainFields, JSONObject data) {
        // Each $model$ placeholder that names a main field is rewritten to the bare model, and its
        // value is added to the variable map: INTEGER as Integer, NUMBER and MONEY as BigDecimal,
        // others as stored, and null or empty as empty text. Example: $qty$*2 with qty 3 gives the
        // expression qty*2 and the env {qty:3}.
        if (oConvertUtils.isEmpty(value)) {
            return null;
        }
        Map<String, Object> eval = new HashMap<>();
        for (DesformWidget w : mainFields) {
            String mo = w.getModel();
            String exp = "$" + mo + "$";
            if (value.contains(exp)) {
                value = value.replace(exp, mo);
                try {
                    Object v = data.get(mo);
                    //防止int类型空字符串无法计算
                    if (v == null || "".equals(v)) {
                        eval.put(mo, "");
                    } else {
                        try {
                            WidgetTypes type = w.getType();
                            if (WidgetTypes.INTEGER == type) {
                                eval.put(mo, Integer.parseInt(v.toString()));
                            } else if (WidgetTypes.NUMBER == type || WidgetTypes.MONEY == type) {
                                eval.put(mo, new BigDecimal(v.toString()));
                            } else {
                                eval.put(mo, v);
                            }
                        } catch (Exception e) {
                            // When the conversion fails, the error is logged and the variable is
                            // left out of the map.
                            logger.error("数值类型不匹配:{}", v, e);
                        }
                    }
                } catch (Exception e1) {
                    eval.put(mo, "");
                    logger.error("BigDecimal转化失败", e1);
                }
            }
        }
        FunExpression fe = new FunExpression();
        fe.setField(field);
        fe.setEnv(eval);
        fe.setExpression(value);
        return fe;
    }


    /**
     * 构建计算式表达式
     *
     * @param widget    计算式组件
     * @param allFields 所有字段
     * @param data      数据集合
     */
    protected FunExpression buildFormulaExpression(DesformWidget widget, List<DesformWidget> allFields, JSONObject data) {
        // Returns null when the formula has no type, no expression or no referenced fields. Number
        // formulas and three date modes are built; any other type gives null.
        DesformOptions options = widget.getOptions();
        Object type = options.getType();
        if (type == null) {
            return null;
        }
        //执行公式计算
        if ("number".equals(type.toString())) {
            String formSelect = options.getMode();
            String expression = options.getExpression();
            String value = expression;
            if (oConvertUtils.isEmpty(expression)) {
                return null;
            }
            List<String> eleNames = new ArrayList<>();
            Map<String, Object> eval = new HashMap<>();
            FunExpression fe = new FunExpression();
            // Fields are taken in design order. Each referenced value becomes a BigDecimal, with
            // null or empty treated as 0, so an aggregate over partly filled fields still
            // computes.
            for (DesformWidget w : allFields) {
                String mo = w.getModel();
                String exp = "$" + mo + "$";
                if (expression.contains(exp)) {
                    eleNames.add(mo);
                    try {
                        Object v = data.get(mo);
                        //防止int类型空字符串无法计算
                        if (v == null || "".equals(v)) {
                            eval.put(mo, 0);
                        } else {
                            eval.put(mo, new BigDecimal(v.toString()));
                        }
                    } catch (Exception e1) {
                        eval.put(mo, "");
                        logger.error("BigDecimal转化失败", e1);
                    }
                    // Example: mode SUM with the expression $a$+$b$ gives SUM(a,b), with a and b
                    // in design order; mode CUSTOM gives a+b, with the placeholders stripped.
                    if ("CUSTOM".equals(formSelect)) {
                        value = value.replace(exp, mo);
                    }
                }
            }
            if (eleNames.isEmpty()) {
                return null;
            }
            fe.setField(widget.getModel());
            fe.setEnv(eval);
            if ("CUSTOM".equals(formSelect)) {
                fe.setExpression(value);
            } else {
                fe.setExpression(formSelect + "(" + String.join(",", eleNames) + ")");
            }
            return fe;
        }
        //日期公式执行
        else if ("date".equals(type.toString())) {
            String mode = options.getMode();
            if ("DATEIF".equals(mode)) {
                String dateEnd = options.getDateEnd();
                String dateBegin = options.getDateBegin();
                if (oConvertUtils.isEmpty(dateEnd) || oConvertUtils.isEmpty(dateBegin)) {
                    return null;
                }
                FunExpression fe = new FunExpression();
                Integer dateFormatMethod = options.getDateFormatMethod();
                String datePrintUnit = options.getDatePrintUnit();
                // Placeholders lose their $ signs and become variable names, and a missing date
                // format method defaults to 1. Example: begin $start$, end $end$ and unit day give
                // DATEIF(start,end,1,'day'), with both values in the map.
                String left = dateBegin.replaceAll("\\$", "");
                String right = dateEnd.replaceAll("\\$", "");
                int dateType = dateFormatMethod == null ? 1 : dateFormatMethod.intValue();
                fe.setExpression("DATEIF(" + left + "," + right + "," + dateType + ",'" + datePrintUnit + "')");
                Map<String, Object> eval = new HashMap<>();
                eval.put(left, data.get(left));
                eval.put(right, data.get(right));
                fe.setEnv(eval);
                fe.setField(widget.getModel());
                return fe;
            }
            if ("DATEADD".equals(mode)) {
                String dateBegin = options.getDateBegin();
                String datePrintFormat = options.getDatePrintFormat();
                String dateAddExp = options.getDateAddExp();
                if (oConvertUtils.isEmpty(dateBegin)) {
                    return null;
                }
                String left = dateBegin.replaceAll("\\$", "");
                // DATEADD takes the begin field as a variable, and the add expression and output
                // format as quoted literals.
                String value = "DATEADD(" + left + ",'" + dateAddExp + "','" + datePrintFormat + "')";
                FunExpression fe = new FunExpression();
                fe.setExpression(value);
                Map<String, Object> eval = new HashMap<>();
                eval.put(left, data.get(left));
                fe.setEnv(eval);
                fe.setField(widget.getModel());
                return fe;
            }
            if ("NOW_DATEIF".equals(mode)) {
                String dateBegin = options.getDateBegin();
                if (oConvertUtils.isEmpty(dateBegin)) {
                    return null;
                }
                String left = dateBegin.replaceAll("\\$", "");
                // NOW_DATEIF puts the current time in milliseconds as a literal first argument and
                // the begin field second, then reuses the DATEIF form.
                String right = new Date().getTime() + "";
                Integer dateFormatMethod = options.getDateFormatMethod();
                String datePrintUnit = options.getDatePrintUnit();
                int dateType = dateFormatMethod == null ? 1 : dateFormatMethod.intValue();
                String value = "DATEIF(" + right + "," + left + "," + dateType + ",'" + datePrintUnit + "')";
                FunExpression fe = new FunExpression();
                fe.setExpression(value);
                Map<String, Object> eval = new HashMap<>();
                eval.put(left, data.get(left));
                fe.setEnv(eval);
                fe.setField(widget.getModel());
                return fe;
            }
        }
        return null;
    }


    /**
     * 文本组合
     */
    protected Object computeTextCompose(DesformWidget widget, List<DesformWidget> allFields, JSONObject data) {
        // Uses the widget's expression as the template with no widget type, so the current-user
        // shortcut does not apply.
        DesformOptions options = widget.getOptions();
        String value = options.getExpression();
        Object targetVal = this.resolveComposeValue(value, allFields, data, null);
        return targetVal;
    }

    /**
     * 解析compose表达式，得到新的值
     *
     * @param value      表达式
     * @param allFields  所有字段
     * @param data       数据集合
     * @param type       组件类型
     */
    protected Object resolveComposeValue(String value, List<DesformWidget> allFields, JSONObject data, WidgetTypes type) {
        if (oConvertUtils.isEmpty(value)) {
            return null;
        }
        logger.info("获取组合文本的值，expression={}", value);
        // #D:CURRENT# gives the current user's code for user pickers, and the department ids for
        // the user's org code for department pickers. For any other type the marker goes through
        // the substitution below like any other text.
        if ("#D:CURRENT#".equals(value)) {
            //表达式为 #D:CURRENT# 时，取当前登录用户或其所在部门
            if (WidgetTypes.SELECT_USER.equals(type)) {
                // 选择用户
                return JwtUtil.getUserSystemData("sysUserCode", null);
            } else if (WidgetTypes.SELECT_DEPART.equals(type)) {
                // 选择部门
                String orgCode = JwtUtil.getUserSystemData("sysOrgCode", null);
                return sysBaseApi.getDepartIdsByOrgCode(orgCode);
            }
        }
        //替换表达式中引用的字段值
        for (DesformWidget widget : allFields) {
            String onlyMo = widget.getModel();
            String exp = "$" + onlyMo + "$";
            // Plain $model$ references are replaced by the field's text; an absent value becomes
            // empty text.
            if (value.contains(exp)) {
                logger.info("选择其他字段段作为默认值，expression={}，exp={}", value, exp);
                Object v = data.get(onlyMo);
                String theCurrentVal = "";
                if (v != null) {
                    theCurrentVal = ((Object) v).toString();
                }
                value = value.replace(exp, theCurrentVal);
            }

            String key = widget.getKey();
            // $key.field$ refers to a field of the record linked by the widget with that key. All
            // such pieces are found, those for this key are collected, and their values are read
            // from the first linked record. Example: $lr1.title$ with the linked title ABC becomes
            // ABC.
            String expKey = "$" + key + ".";
            if (value.contains(expKey)) {
                logger.info("选择关联记录字段作为默认值，expression={}, expKey={}", value, expKey);
                List<String> allExpressions = ReUtil.findAll("\\$\\S+\\.\\S+\\$", value, 0);
                logger.info("匹配到的关联记录字段默认值表达式：{}", allExpressions.toString());
                if (CollectionUtils.isEmpty(allExpressions)) {
                    continue;
                }
                List<String> linkFields = new ArrayList<>();
                for (String exp2 : allExpressions) {
                    if (exp2.startsWith(expKey)) {
                        String substring = exp2.substring(expKey.length(), exp2.length() - 1);
                        linkFields.add(substring);
                    }
                }
                if (CollectionUtils.isEmpty(linkFields)) {
                    continue;
                }
                Map<String, Object> getLinkFieldVal = this.fetchLinkFieldValues(widget, data, linkFields);
                logger.info("Link fields={}, getLinkFieldVal={}", linkFields, getLinkFieldVal);
                if (getLinkFieldVal != null) {
                    for (Map.Entry<String, Object> entry : getLinkFieldVal.entrySet()) {
                        String k = entry.getKey();
                        Object v = entry.getValue();
                        System.out.println("Key: " + k + ", Value: " + v);
                        String expKeyD = expKey + k + "$";
                        // When the whole template is a single link reference, the raw value is
                        // returned, keeping its type instead of turning it into text.
                        if (value.equals(expKeyD)) {
                            return v;
                        }
                        value = value.replace(expKeyD, v == null ? "" : v.toString());
                    }
                }
                logger.info("选择关联记录字段作为默认值，Replace结果 expression={}", value);
            }
        }
        //排除掉只有$$的情况 不处理
        if (value.trim().startsWith("$") && value.trim().endsWith("$")) {
            return null;
        }
        return value;
    }


    //解析为字符串列表，兼容 JSON 数组和逗号分隔的字符串
    protected List<String> parseValueList(Object value) {
        // Accepts a JSON array string such as ["1","2"], or, when that does not parse, a comma
        // list such as 1,2; both give the ids 1 and 2.
        String recordIdsStr = value.toString();
        List<String> records;
        try {
            records = JSONArray.parseArray(recordIdsStr, String.class);
        } catch (Exception e) {
            String[] split = recordIdsStr.split(",");
            records = new ArrayList<>(Arrays.asList(split));
        }
        return records;
    }

    /**
     * 汇总值
     *
     * @param widget    汇总组件
     * @param allFields 所有字段
     * @param data      数据集合
     */
    protected Object computeSummary(DesformWidget widget, List<DesformWidget> allFields, JSONObject data) {
        // The summary widget names, by key, a link-record field in the same form. That field's
        // stored ids are loaded from the source form, and the chosen summary value is read from
        // the totals. Nothing to summarize gives null.
        DesformOptions options = widget.getOptions();
        String key = options.getLinkTable();
        if (oConvertUtils.isEmpty(key)) {
            return null;
        }
        Object targetValue = null;
        for (DesformWidget field : allFields) {
            // 循环字段找，是不是关联记录字段
            if (!key.equals(field.getKey())) {
                continue;
            }
            // 拿到关联记录字段的model
            String linkRecordModel = field.getModel();
            // 拿到字段的存储值
            Object value = data.get(linkRecordModel);
            if (value == null || "".equals(value.toString())) {
                return null;
            }
            // 字符串转为 list 为了兼容之前
            List<String> records = parseValueList(value);
            // 获取所有的值
            List<JSONObject> linkData = queryRecordsByIds(field.getOptions().getSourceCode(), records);
            if (linkData == null || linkData.isEmpty()) {
                return null;
            }
            String summaryField = options.getField();
            LinkRecordSummary recordSummary = this.summarizeValues(linkData, summaryField);
            // 选择汇总动作
            targetValue = recordSummary.getSummaryVal(options.getSummary());
            // Values stored as BSON Decimal128 are turned into double before they are returned.
            if (targetValue instanceof Decimal128) {
                Decimal128 decimal128 = (Decimal128) targetValue;
                double aDouble = decimal128.doubleValue();
                return aDouble;
            }
            return targetValue;
        }
        return targetValue;
    }

    /**
     * 关联记录字段处理（取第一条关联记录的显示字段）
     *
     * @param widget    他表字段组件
     * @param allFields 所有字段
     * @param data      数据集合
     */
    protected Object computeLinkRecordValue(DesformWidget widget, List<DesformWidget> allFields, JSONObject data) {
        // Finds the link-record field named by linkRecordKey and returns showField of the first
        // record that queryRecordsByIds returns. Gives null when nothing is linked or found.
        DesformOptions options = widget.getOptions();
        String key = options.getLinkRecordKey();
        if (oConvertUtils.isEmpty(key)) {
            return null;
        }
        Object targetValue = null;
        for (DesformWidget field : allFields) {
            // 循环字段找，是不是关联记录字段
            if (!key.equals(field.getKey())) {
                continue;
            }
            // 拿到关联记录字段的model
            String linkRecordModel = field.getModel();
            // 拿到字段的存储值
            Object value = data.get(linkRecordModel);
            if (value == null || "".equals(value.toString())) {
                return null;
            }
            // 字符串转为 list 为了兼容性
            List<String> records = parseValueList(value);
            // 获取所有值
            List<JSONObject> linkData = queryRecordsByIds(field.getOptions().getSourceCode(), records);
            if (linkData == null || linkData.isEmpty()) {
                return null;
            }
            targetValue = linkData.get(0).get(options.getShowField());
            return targetValue;
        }
        return targetValue;
    }

    /**
     * 获取第一条关联记录中指定字段的值
     *
     * @param widget     当前处理的组件
     * @param data       表单数据容器
     * @param linkFields 需要查询的表达式所有字段
     */
    protected Map<String, Object> fetchLinkFieldValues(DesformWidget widget, JSONObject data, List<String> linkFields) {
        // Reads the ids stored in the widget's own field and returns the requested fields of the
        // first loaded record as a map, with absent fields mapped to null. No ids or no records
        // give null.
        Map<String, Object> retMap = new HashMap<>();
        DesformOptions options = widget.getOptions();
        String key = widget.getKey();
        Object value = data.get(widget.getModel());
        if (oConvertUtils.isEmpty(value)) {
            return null;
        }
        List<String> records = parseValueList(value);
        List<JSONObject> linkData = queryRecordsByIds(widget.getOptions().getSourceCode(), records);
        if (linkData == null || linkData.isEmpty()) {
            return null;
        }
        JSONObject latestRecord = linkData.get(0);
        for (String field : linkFields) {
            retMap.put(field, latestRecord.get(field));
        }
        return retMap;
    }

    /**
     * 汇总数值
     * @param records 关联记录数据
     * @param field 关联记录字段值
     */
    protected LinkRecordSummary summarizeValues(List<JSONObject> records, String field) {
        // Null and empty values count as empty. Every other value counts as real even if it fails
        // to parse, but only parsed values enter the sum, max and min. The average divides the sum
        // by the real count, rounded half-up to 2 places. Example: 10, 20 and empty give sum 30,
        // max 20, min 10, average 15.00 and one empty.
        LinkRecordSummary summary = new LinkRecordSummary();
        List<BigDecimal> values = new ArrayList<>();
        int emptyValCount = 0;
        int realValCount = 0;
        for (JSONObject record : records) {
            Object value = record.get(field);
            if (value == null || "".equals(value.toString())) {
                emptyValCount++;
                continue;
            }
            realValCount++;
            try {
                values.add(new BigDecimal(value.toString()));
            } catch (Exception e) {
                logger.error("汇总计算字段异常，field：{} value：{}", field, value);
                logger.error("汇总计算字段异常，error: {}", e.getMessage(), e);
            }
        }

        // With no real values, only the empty count is recorded.
        if (realValCount == 0) {
            summary.isEmpty(emptyValCount);
        } else {
            BigDecimal summaryVal = new BigDecimal(0);
            BigDecimal maxVal = null;
            BigDecimal minVal = null;
            for (BigDecimal code : values) {
                summaryVal = summaryVal.add(code);
                if (maxVal == null || maxVal.compareTo(code) < 0) {
                    maxVal = code;
                }
                if (minVal == null || minVal.compareTo(code) > 0) {
                    minVal = code;
                }
            }
            BigDecimal avgVal = summaryVal.divide(new BigDecimal(realValCount), 2, RoundingMode.HALF_UP);
            summary.setInfo(emptyValCount, realValCount, maxVal, minVal, avgVal, summaryVal);
        }
        return summary;
    }

    /**
     * 获取关联记录数据
     */
    protected List<JSONObject> fetchLinkRecords(DesformWidget field, Object value) {
        // Same load as in the summary helpers, but the list itself is returned; null for no value
        // or no records.
        if (value == null || "".equals(value.toString())) {
            return null;
        }
        // 字符串转为 list 为了兼容性
        List<String> records = parseValueList(value);
        // 获取所有值
        List<JSONObject> linkData = queryRecordsByIds(field.getOptions().getSourceCode(), records);
        if (linkData == null || linkData.isEmpty()) {
            return null;
        }
        return linkData;
    }

    /* ------- start：关联记录、他表字段翻译处理 --------- */

    /**
     * 查找其他表的值
     * 主要操作是处理别表字段的值放入到主表数据中
     *
     * @param designForm
     * @param records 数据集合
     */
    public void queryLinkFieldData(DesignForm designForm, List<DesignFormData> records) {
        // Fills link-field values only, without the link-record display lists.
        this.queryLinkFieldData(designForm, records, false);
    }

    /**
     * 查找其他表的值
     * 主要操作是处理别表字段的值放入到主表数据中
     *
     * @param designForm
     * @param records          数据集合
     * @param handleLinkRecord 是否转化关联记录名称
     */
    public void queryLinkFieldData(DesignForm designForm, List<DesignFormData> records, boolean handleLinkRecord) {
        // Works in passes. It builds one config per displayable link field, collects ids per
        // source form across all records, loads and translates each source form's records once,
        // then writes display values into every record.
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        JSONObject conf = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray list2 = conf.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> group = DesignFormUtil.groupByTypes(list2);
        // 第一步，查询出 关联记录 的配置项
        List<JSONObject> linkRecords = group.get(WidgetTypes.LINK_RECORD);
        if (CollectionUtils.isEmpty(linkRecords)) {
            return;
        }
        List<JSONObject> linkFields = group.get(WidgetTypes.LINK_FIELD);
        if (linkFields == null) {
            linkFields = new ArrayList<>();
        }
        // With no link fields and no request for link-record names there is nothing to fill.
        if (!handleLinkRecord && CollectionUtils.isEmpty(linkFields)) {
            return;
        }
        logger.info(">>>>>>>>>>>>>>>>>>翻译他表字段:: linkFieldList={}", oConvertUtils.getCollectionSize(linkFields));
        // 第二步，根据 key 查询出 关联记录 的配置项
        List<JSONObject> linkFieldOptions = new ArrayList<>();
        for (JSONObject linkField : linkFields) {
            JSONObject options = linkField.getJSONObject("options");
            String showField = options.getString("showField");
            if (oConvertUtils.isEmpty(showField)) {
                continue;
            }
            String linkRecordKey = options.getString("linkRecordKey");
            JSONObject linkRecord = linkRecords.stream().filter(item -> item.getString("key").equals(linkRecordKey)).findFirst().orElse(null);
            if (linkRecord == null) {
                continue;
            }
            JSONObject linkRecordOptions = linkRecord.getJSONObject("options");
            // 必须是单选模式的关联记录
            String showMode = linkRecordOptions.getString("showMode");
            // Link fields are filled only from single-select link records. Fields without a show
            // field, or whose link record is not found, are skipped.
            if (!"single".equals(showMode)) {
                continue;
            }
            JSONObject config = new JSONObject();
            config.put("linkFieldModel", linkField.getString("model"));
            config.put("linkRecordModel", linkRecord.getString("model"));
            config.put("showField", showField);
            config.put("sourceCode", linkRecordOptions.getString("sourceCode"));
            linkFieldOptions.add(config);
        }
        // Each link record also gets a config that points at itself and shows the source form's
        // title field. It is marked isLinkRecord so the fill pass builds its id/text list.
        if (handleLinkRecord) {
            // 第二步2：补充关联记录字段，加载出关联记录的标题字段显示值
            for (JSONObject linkRecord : linkRecords) {
                // 就是 linkFieldModel 和 linkRecordModel 要一样。
                String model = linkRecord.getString("model");
                JSONObject linkRecordOptions = linkRecord.getJSONObject("options");
                JSONObject config = new JSONObject();
                config.put("linkFieldModel", model);
                config.put("linkRecordModel", model);
                config.put("showField", linkRecordOptions.getString("titleField"));
                config.put("sourceCode", linkRecordOptions.getString("sourceCode"));
                config.put("isLinkRecord", true);
                linkFieldOptions.add(config);
            }
        }
        if (linkFieldOptions.isEmpty()) {
            return;
        }
        // 第三步第四步，查询 关联记录的值 、查询字典数据、查询其他表字段
        Map<String, List<DesignFormData>> dictDataMap = new HashMap<>();
        Map<String, Set<String>> sourceCodeRecordIdMap = new HashMap<>();
        for (DesignFormData data : records) {
            JSONObject formData = data.getDesformData();
            for (JSONObject options : linkFieldOptions) {
                String sourceCode = options.getString("sourceCode");
                String linkRecordModel = options.getString("linkRecordModel");
                // 获取关联记录的值，就是idStr
                Object linkRecordValue = formData.get(linkRecordModel);
                if (linkRecordValue == null) {
                    continue;
                }
                List<String> relationIds;
                // A single string id is wrapped in a list and the list is written back, so the
                // fill pass can always read the field as an array. Values of other types are
                // skipped with a warning.
                if (linkRecordValue instanceof String) {
                    relationIds = new ArrayList<>();
                    relationIds.add((String) linkRecordValue);
                } else if (linkRecordValue instanceof List) {
                    JSONArray relationIdArray = formData.getJSONArray(linkRecordModel);
                    relationIds = relationIdArray.toJavaList(String.class);
                } else {
                    logger.warn("无法识别的关联记录值类型（{})", linkRecordValue);
                    continue;
                }
                if (CollectionUtils.isEmpty(relationIds)) {
                    continue;
                }
                // 数组格式
                formData.put(linkRecordModel, relationIds);
                Set<String> recordIdSet = new HashSet<>();
                for (String relRecordId : relationIds) {
                    if (oConvertUtils.isEmpty(relRecordId)) {
                        continue;
                    }
                    recordIdSet.add(relRecordId);
                }
                // Ids are merged per source form, so several fields pointing at the same form
                // share one query.
                if (CollectionUtils.isEmpty(sourceCodeRecordIdMap.get(sourceCode))) {
                    sourceCodeRecordIdMap.put(sourceCode, recordIdSet);
                } else {
                    sourceCodeRecordIdMap.get(sourceCode).addAll(recordIdSet);
                }
            }
        }
        for (String sourceCode : sourceCodeRecordIdMap.keySet()) {
            DesignForm linkDesign = designFormService.getByCode(sourceCode);
            Set<String> recordIdSet = sourceCodeRecordIdMap.get(sourceCode);
            List<DesignFormData> allLinkDatas = this.getByIds(sourceCode, recordIdSet);
            // Loaded source records are translated so findDictItem can use their *_dictText
            // values. A form not found by code skips translation, but its records are still kept.
            if (linkDesign != null && !CollectionUtils.isEmpty(allLinkDatas)) {
                // 翻译关联表单的数据
                linkDataHandler.translateAll(linkDesign, allLinkDatas);
            }
            List<DesignFormData> linkDatas = dictDataMap.get(sourceCode);
            if (linkDatas == null) {
                linkDatas = new ArrayList<>();
            }
            if (!CollectionUtils.isEmpty(allLinkDatas)) {
                linkDatas.addAll(allLinkDatas);
            }
            dictDataMap.put(sourceCode, linkDatas);
        }
        // 第五步，填充他表字段
        for (DesignFormData data : records) {
            JSONObject formData = data.getDesformData();
            for (JSONObject options : linkFieldOptions) {
                String showField = options.getString("showField");
                String sourceCode = options.getString("sourceCode");
                String linkFieldName = options.getString("linkFieldModel");
                String linkRecordModel = options.getString("linkRecordModel");
                boolean isLinkRecord = options.getBooleanValue("isLinkRecord");

                // 获取 该记录的 关联记录字段， 从关联记录字段中 获取 要显示的字段
                Object linkRecordValue = formData.get(linkRecordModel);
                if (linkRecordValue == null) {
                    continue;
                }
                List<String> linkRecordValues = formData.getJSONArray(linkRecordModel).toJavaList(String.class);
                if (CollectionUtils.isEmpty(linkRecordValues)) {
                    continue;
                }
                List<DesignFormData> sourceRecords = dictDataMap.get(sourceCode);
                if (CollectionUtils.isEmpty(sourceRecords)) {
                    continue;
                }
                // Only the first linked id supplies key_dictText and, when the field is still
                // empty, its value. Example: links [7,8] with show field name use record 7.
                String linkRecordId = linkRecordValues.get(0);
                if (oConvertUtils.isEmpty(linkRecordId)) {
                    continue;
                }
                JSONObject dictRecord = findDictItem(linkRecordId, sourceRecords, showField);
                Object dictText = null;
                if (dictRecord != null) {
                    dictText = dictRecord.get("text");
                }
                formData.put(linkFieldName + "_dictText", dictText);
                if (oConvertUtils.isEmpty(formData.get(linkFieldName))) {
                    formData.put(linkFieldName, dictRecord != null ? dictRecord.get("value") : null);
                }
                // For link records, every id gets an {id, text} entry in key_dictRecords, with the
                // id itself as the text when no text is found.
                if (isLinkRecord) {
                    // 关联记录字段的值，填充成 id、text 列表
                    List<JSONObject> dictRecords = new ArrayList<>();
                    for (String id : linkRecordValues) {
                        // 关联记录字段的显示值
                        Object val;
                        if (id.equals(linkRecordId)) {
                            val = dictText;
                        } else {
                            JSONObject dictRecord2 = findDictItem(id, sourceRecords, showField);
                            if (dictRecord2 != null) {
                                val = dictRecord2.get("text");
                            } else {
                                val = null;
                            }
                        }
                        if (oConvertUtils.isEmpty(val)) {
                            val = id;
                        }
                        JSONObject item = new JSONObject();
                        item.put("id", id);
                        item.put("text", val);
                        dictRecords.add(item);
                    }
                    formData.put(linkFieldName + "_dictRecords", dictRecords);
                }
            }
        }
    }

    //根据id 从关联表单的记录中找到 modelField 的值 {value, text}
    protected JSONObject findDictItem(String value, List<DesignFormData> records, String modelField) {
        // Finds the loaded record with this id and returns its field value as value and its
        // display text as text. The text is the translated key_dictText when present; otherwise it
        // is the raw value, passed through DesformDictHelper.fillListDictText. An unknown id gives
        // null.
        if (oConvertUtils.isEmpty(value)) {
            return null;
        }
        DesignFormData dict = records.stream().filter(f -> value.equals(f.getId())).findFirst().orElse(null);
        if (dict == null) {
            return null;
        }
        JSONObject dictData = dict.getDesformData();
        JSONObject item = new JSONObject();
        String dictText = dictData.getString(modelField + "_dictText");
        if (oConvertUtils.isNotEmpty(dictText)) {
            item.put("text", dictText);
        } else {
            // 没有字典文本，使用原值
            item.put("text", dictData.get(modelField));
            DesformDictHelper.fillListDictText(item);
        }
        item.put("value", dictData.get(modelField));
        return item;
    }

    /* ------- end：关联记录、他表字段翻译处理 --------- */


    // ------  start：唯一性约束校验 ---------

    protected String validateUniqueFields(String code, JSONArray widgetList, JSONObject jsonData) {
        // 1. 找出设置了唯一性的组件
        List<JSONObject> uniqueWidgets = new ArrayList<>();
        // Collects widgets whose options set unique to true, then checks each non-empty value
        // against the store, passing the record's _id as the record to exclude. The first clash
        // returns a message naming the field; null means every value passed.
        DesignFormUtil.forEachWidget(widgetList, (widgetType, widgetJson, parentJson) -> {
            JSONObject options = widgetJson.getJSONObject("options");
            if (options == null) {
                return;
            }
            Boolean unique = options.getBoolean("unique");
            if (unique != null && unique) {
                uniqueWidgets.add(widgetJson);
            }
        });
        if (uniqueWidgets.isEmpty()) {
            return null;
        }
        for (JSONObject widget : uniqueWidgets) {
            String label = widget.getString("name");
            String model = widget.getString("model");
            Object value = jsonData.getString(model);
            if (oConvertUtils.isEmpty(value)) {
                continue;
            }
            boolean valid = this.checkUniqueForField(code, model, value.toString(), jsonData.getString("_id"));
            if (!valid) {
                return "保存失败：【" + label + "】的值不允许重复！";
            }
        }
        return null;
    }

    // ------  end：唯一性约束校验 ---------


    // ------  start：复制 ---------

    public DesignFormData copyDataById(String desformCode, String id) {
        // Fails when the form code is unknown. The title field is resolved once and passed down,
        // so the copy gets the -复制 suffix.
        DesignForm design = designFormService.getByCode(desformCode);
        if (design == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        String titleField = this.getTitleValueField(design);
        DesignFormData data = this.copyRecordOf(desformCode, id, titleField);
        return data;
    }

    /**
     * Copies each id in order and returns the new ids. Declared transactional with rollback for
     * any Exception; a missing record throws from copyRecordForSource.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<String> copyDataBatch(String desformCode, List<String> ids) {
        DesignForm design = designFormService.getByCode(desformCode);
        if (design == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        String titleField = this.getTitleValueField(design);
        List<String> newIds = new ArrayList<>();
        for (String recId : ids) {
            DesignFormData dataNew = copyRecord(design, recId, titleField);
            newIds.add(dataNew.getId());
        }
        return newIds;
    }


    /**
     * 数据复制
     * @param code 表单编码
     * @param recordId 记录id
     * @param titleField 标题字段model，用来在在标题后面增加 `-复制` 字样
     */
    protected DesignFormData copyRecordOf(String code, String recordId, String titleField) {
        // Reloads the design by code and copies without a source form to clear.
        DesignForm design = designFormService.getByCode(code);
        if (design == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        return copyRecordForSource(design, recordId, titleField, null);
    }

    protected DesignFormData copyRecord(DesignForm design, String recordId, String titleField) {
        return this.copyRecordForSource(design, recordId, titleField, null);
    }

    /**
     * 拷贝数据（返回新的数据记录）
     *
     * @param design
     * @param recordId        数据记录id
     * @param titleField      标题字段，加上后缀 `-复制`
     * @param subRecRefSource 引用该表单编码的关联记录字段置为空
     */
    protected DesignFormData copyRecordForSource(DesignForm design, String recordId, String titleField, String subRecRefSource) {
        // Loads the record, drops its _id and hands the data to DesformDataIdGenerator.fillIds,
        // then stores it as a new record through addOne. A missing record or a failed save throws.
        String code = design.getDesformCode();
        DesignFormData data = this.getById(code, recordId);
        if (data == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        final JSONObject formData = data.getDesformData();
        formData.remove("_id");
        DesformDataIdGenerator.fillIds(formData);
        // 标题字段增加 -复制 后缀
        if (oConvertUtils.isNotEmpty(titleField)) {
            // Example: the title Report becomes Report-复制; an empty title is left alone.
            String titleVal = formData.getString(titleField);
            if (oConvertUtils.isNotEmpty(titleVal)) {
                titleVal += "-复制";
                formData.put(titleField, titleVal);
            }
        }

        /** ------- 表单增强相关处理 Start ------- */
        DesignFormUtil.processDesignJson(design, (widgetType, jsonObject, json) -> {
            // Sub-table rows get fresh _id values so they do not share ids with the source rows.
            if (WidgetTypes.SUB_TABLE_DESIGN.equals(widgetType)) {
                String model = jsonObject.getString("model");
                JSONArray oldSubRecords = formData.getJSONArray(model);
                if (CollectionUtils.isEmpty(oldSubRecords)) {
                    return;
                }
                for (int i = 0; i < oldSubRecords.size(); i++) {
                    JSONObject subRec = oldSubRecords.getJSONObject(i);
                    subRec.put("_id", IdWorker.getIdStr());
                }
            } else if (WidgetTypes.LINK_RECORD.equals(widgetType)) {
                // # 关联记录字段
                String linkModel = jsonObject.getString("model");
                String sourceCode = jsonObject.getJSONObject("options").getString("sourceCode");
                // When child records are copied for a parent, link fields pointing back at the
                // parent's form are emptied. This also stops the recursion from copying the parent
                // again.
                if (subRecRefSource != null && subRecRefSource.equals(sourceCode)) {
                    // 如果是引用来源表单的
                    formData.put(linkModel, new ArrayList<>());
                    return;
                }
                // 只复制子表形式的关联记录
                boolean isSubTable = jsonObject.getBooleanValue("isSubTable");
                // Only link records marked isSubTable are deep-copied. Their linked records are
                // copied recursively, with this form as the source to clear, and the field
                // receives the new ids; other link records keep the same ids.
                if (!isSubTable) {
                    return;
                }
                if (oConvertUtils.isEmpty(sourceCode)) {
                    return;
                }
                JSONArray linkIdsArray = formData.getJSONArray(linkModel);
                if (CollectionUtils.isEmpty(linkIdsArray)) {
                    return;
                }
                List<String> copiedIds = this.copyRecordIds(sourceCode, linkIdsArray.toJavaList(String.class), code);
                formData.put(linkModel, copiedIds);
            }
        });
        /** ------- 表单增强相关处理 End ------- */

        DesignFormData newData = new DesignFormData(code, formData);
        // The copy is saved through addOne, and callers read the id that the store sets on
        // newData.
        Result<?> r = this.addOne(newData);
        if (r.isSuccess()) {
            return newData;
        }
        throw new JeecgBootException(r.getMessage());
    }


    /**
     * Copies each linked record of the given form in order, clearing in each copy any link field
     * that points at subRecRefSource.
     */
    protected List<String> copyRecordIds(String code, List<String> linkRecordIds, String subRecRefSource) {
        DesignForm design = designFormService.getByCode(code);
        if (design == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        String titleField = this.getTitleValueField(design);
        List<String> newIds = new ArrayList<>();
        for (String recId : linkRecordIds) {
            DesignFormData dataNew = copyRecordForSource(design, recId, titleField, subRecRefSource);
            newIds.add(dataNew.getId());
        }
        return newIds;
    }


    /**
     * 返回 标题字段 `model` 值 或者 null
     */
    protected String getTitleValueField(DesignForm design) {
        // Returns config.titleField only when the widget with that model is an input or textarea;
        // otherwise null. The one-element array lets the lambda keep the first match and skip the
        // rest.
        JSONObject jsonObject = JSON.parseObject(design.getDesformDesignJson());
        JSONObject config = jsonObject.getJSONObject("config");
        String titleField = config.getString("titleField");
        if (oConvertUtils.isEmpty(titleField)) {
            return null;
        }
        final String[] returnField = {null};
        DesignFormUtil.processDesignJson(design, (widgetType, jsonObject1, json) -> {
            if (returnField[0] != null) {
                return;
            }
            String field = jsonObject1.getString("model");
            if (titleField.equals(field)) {
                // 输入框
                if (WidgetTypes.INPUT.equals(widgetType) || WidgetTypes.TEXTAREA.equals(widgetType)) {
                    returnField[0] = titleField;
                }
            }
        });
        return returnField[0];
    }

    // ------  end：复制 ---------


    //更新自关联父记录的“是否有子记录”标识
    @Transactional(rollbackFor = Exception.class)
    public void updateHasChildFlags(String action, String code, Map<WidgetTypes, List<JSONObject>> linkTables, DesignFormData newData, DesignFormData oldData) {
        // Uses the first LINK_RECORD marked isSelf as the parent link, and the first id in
        // newData's field as the parent. ADD and LOGIC_RESTORE mark that parent as having
        // children. UPDATE marks the new parent, and clears the old one when countByField finds no
        // record still pointing at it. LOGIC_DELETE clears the parent when the count is 0.
        List<JSONObject> linkRecords = linkTables.get(WidgetTypes.LINK_RECORD);
        if (CollectionUtils.isEmpty(linkRecords)) {
            return;
        }
        JSONObject childLink = linkRecords.stream().filter(JSONObject -> {
            Boolean isSelf = JSONObject.getBoolean("isSelf");
            return isSelf != null && isSelf;
        }).findFirst().orElse(null);
        if (childLink == null) {
            return;
        }
        String model = childLink.getString("model");
        JSONArray childLinkIds = newData.getDesformData().getJSONArray(model);
        if (CollectionUtils.isEmpty(childLinkIds)) {
            return;
        }
        String childLinkId = childLinkIds.getString(0);
        if (oConvertUtils.isEmpty(childLinkId)) {
            return;
        }
        Map<String, Boolean> first2 = new HashMap<>();
        if (addAction.equals(action)) {
            // 如果添加了数据，设置为有子
            first2.put(childLinkId, true);
        } else if (logicRestoreAction.equals(action)) {
            first2.put(childLinkId, true);
        } else if (updateAction.equals(action)) {
            first2.put(childLinkId, true);
            JSONArray childLinkIds2 = oldData.getDesformData().getJSONArray(model);
            String tempId = CollectionUtils.isEmpty(childLinkIds2) ? null : childLinkIds2.getString(0);
            if (oConvertUtils.isNotEmpty(tempId)) {
                long count = this.countByField(code, model, tempId);
                if (count == 0) {
                    first2.put(tempId, false);
                }
            }
        } else if (logicDeleteAction.equals(action)) {
            long count = this.countByField(code, model, childLinkId);
            if (count == 0) {
                first2.put(childLinkId, false);
            }
        }
        if (first2.isEmpty()) {
            return;
        }
        // Each flag is sent through updateById as a record whose data holds only the __HAS_CHILD
        // key.
        for (Map.Entry<String, Boolean> entry : first2.entrySet()) {
            DesignFormData dataNew = new DesignFormData();
            dataNew.setId(entry.getKey());
            dataNew.setDesformCode(code);
            dataNew.setDesformData(new JSONObject());
            dataNew.getDesformData().put("__HAS_CHILD", entry.getValue());
            updateById(dataNew);
        }
    }

    protected DesformSuperQueryGroup buildLinkRecordQuery(String field, String recordId) {
        // Builds a query group that matches records whose link-record field contains recordId,
        // using the IN rule.
        DesformSuperQuery q = new DesformSuperQuery();
        q.add(new SuperQueryItem("link-record", field, recordId, QueryRuleEnum.IN));
        return DesformQueryUtils.toQueryGroup(q);
    }

    /**
     * Counts records of the form whose field matches the value; updateHasChildFlags treats 0 as no
     * remaining children.
     */
    protected abstract Long countByField(String code, String field, String value);

}

/*
 * Abstract base for design-form data services. It holds the logic shared by every storage back
 * end, and subclasses supply persistence through the abstract methods (getById, getByIds,
 * updateById, addOne, saveBatch, deleteByIds, queryPage2, queryLinkRecords, countChildren,
 * checkUniqueForField, clearApprovalComments). A record is a JSON object keyed by widget model,
 * and the design JSON's widget list drives each step that works on it: auto numbering, formulas
 * and defaults, link-record lookups, translation, syncing to an online form, report output and
 * change logging. Most steps rewrite the record's JSON in place before a subclass persists it.
 * Logging and file cleanup run on a shared static thread pool, with tenant, token and request
 * state captured on the calling thread and bound again inside the task.
 */
package org.jeecg.modules.online.desform.datafactory.inter.service.base;

import cn.hutool.core.util.ReUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.CollectionUtils;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import javax.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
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
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.AssertUtils;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.dict.convert2.DesformDataConverter;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.callback.widget.WidgetTypeAction;
import org.jeecg.modules.online.desform.translate2.DesformTranslService;
import org.jeecg.modules.online.desform.dateformat.ImageDataHelper;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.translate.model.TranslateItem;
import org.jeecg.modules.online.desform.function.util.FunctionUtil;
import org.jeecg.modules.online.desform.mongo.util.DesformMongoUtils;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.service.IDesignFormVersionService;
import org.jeecg.modules.online.desform.service.oa.OaSignService;
import org.jeecg.modules.online.desform.translate.model.TranslateConfig;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.jeecg.modules.online.desform.util.FileRemover;
import org.jeecg.modules.online.desform.vo.LinkRecordSummary;
import org.jeecg.modules.online.desform.vo.LinkRecordTempDataVo;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jeecg.modules.online.desform.vo.widget.advanced.DesformAdvSetting;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpMethod;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 通用服务实现类
 */
@Slf4j
public abstract class DesformDataServiceBase {

    /**
     * Collaborators are set once by the constructor and are protected, so subclasses share the
     * same instances; none is reassigned after construction.
     */
    protected final JeecgBaseConfig jeecgBaseConfig;

    protected final RedisUtil redisUtil;

    protected final ISysBaseAPI sysBaseApi;

    protected final DesformTranslService translService;

    protected final OaSignService oaSignService;

    protected final IDesignFormService desformService;

    protected final IDesignFormVersionService desformVersionService;

    protected final IOnlineBaseExtApi onlineBaseExtApi;

    protected final ISignalProcessStartApi signalProcessStartApi;

    protected DesformDataServiceBase(JeecgBaseConfig jeecgBaseConfig,
                                     RedisUtil redisUtil,
                                     ISysBaseAPI sysBaseApi,
                                     DesformTranslService translService,
                                     OaSignService oaSignService,
                                     IDesignFormService desformService,
                                     IDesignFormVersionService desformVersionService,
                                     ISignalProcessStartApi signalProcessStartApi,
                                     @Lazy IOnlineBaseExtApi onlineBaseExtApi) {
        this.jeecgBaseConfig = jeecgBaseConfig;
        this.redisUtil = redisUtil;
        this.sysBaseApi = sysBaseApi;
        this.translService = translService;
        this.oaSignService = oaSignService;
        this.desformService = desformService;
        this.desformVersionService = desformVersionService;
        this.signalProcessStartApi = signalProcessStartApi;
        this.onlineBaseExtApi = onlineBaseExtApi;
    }

    /**
     * Storage primitives implemented by subclasses. addOne must leave the saved record's id on the
     * object it was given, because saveLinkRecordTempData, copyData and copyDataBatch read getId()
     * from that argument after a successful result.
     */
    public abstract Result<?> addOne(DesignFormData designFormData);
    protected abstract boolean deleteByIds(String desformCode, Collection<String> ids);
    protected abstract Page<DesignFormData> queryPage2(Page<DesignFormData> page, String desformCode);
    protected abstract List<DesignFormData> getByIds(String desformCode, Collection<String> ids);
    protected abstract DesignFormData getById(String desformCode, String id);
    protected abstract boolean updateById(DesignFormData updateData);

    /**
     * A pool with no core threads, no upper bound and a SynchronousQueue. Each task is handed
     * straight to a thread, an idle thread is reused, and threads idle for 60 seconds are dropped.
     * Because nothing is queued, a burst of tasks starts one thread per task. The field is static,
     * so every subclass instance shares it.
     */
    protected static ExecutorService executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>());
    /**
     * Action codes that syncTreeParent compares against its action argument; callers must pass
     * these exact uppercase strings.
     */
    protected final String actionAdd = "ADD";
    protected final String actionUpdate = "UPDATE";
    protected final String actionDelete = "DELETE";
    protected final String actionLogicDelete = "LOGIC_DELETE";
    protected final String actionLogicRestore = "LOGIC_RESTORE";

    /***
     * 将数据的表单版本同步为最新版本
     */
    public boolean syncCurrentVersion(String desformCode, String id) {
        // Returns false when the record or the form design is missing. Returns true when the
        // record is already on the current version or when the update succeeds.
        DesignFormData designFormData = getById(desformCode, id);
        if (designFormData == null) {
            return false;
        }
        // 检查表单设计是否有修改
        Integer version = desformVersionService.queryLatestVersionIfNoChange(desformCode);
        // A null version means the design differs from its latest snapshot, so a new version is
        // created from the current design before the record is pointed at it.
        if (version == null) {
            DesignForm designForm = desformService.getByCode(desformCode);
            if (designForm == null) {
                return false;
            }
            version = desformVersionService.createVersion(designForm, "流程发起自动创建");
        }
        // The record already carries this version, so nothing is written.
        if(Objects.equals(version, designFormData.getDesformVersion())){
            return true;
        }
        // Partial update: only the id, code and version are set. The version is carried both in
        // the entity field and as desform_version inside the data JSON.
        DesignFormData updateData = new DesignFormData();
        updateData.setId(id);
        updateData.setDesformCode(desformCode);
        updateData.setDesformVersion(version);
        // updateData设置表单版本
        JSONObject dataJson = new JSONObject();
        dataJson.put("desform_version", version);
        updateData.setDesformData(dataJson);
        return updateById(updateData);
    }

    /**
     * Key inside a category widget's options.category that names extra online-form fields, comma
     * separated, which receive the deeper levels of the chosen category path (see
     * fillCategoryLinkFields).
     */
    protected static final String onlineLinkFieldKey = "online_linkField";
    protected abstract List<JSONObject> queryLinkRecords(String desformCode, List<String> ids);
    protected abstract boolean saveBatch(String desformCode, Collection<DesignFormData> data);
    public abstract boolean checkUniqueForField(String desformCode, String field, String value, String excludeDataId);

    /**
     * 从excel导入的批量数据保存
     */
    public boolean saveBatchByImport(DesignForm designForm, Collection<JSONObject> entityList, boolean triggerProcess) {
        List<DesignFormData> formData = new ArrayList<>();
        // Design list for online sync. It is loaded on the first row that needs it and reused for
        // the rest of the import.
        JSONArray dataList = null;

        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        // Widgets are grouped by type once per import. Only the AUTO_NUMBER group is used below,
        // and a missing group arrives as null, which applyAutoNumber treats as nothing to do.
        Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);

        for (JSONObject entity : entityList) {
            DesignFormData data = new DesignFormData();
            // 设置一些必填字段
            data.setDesformId(designForm.getId());
            data.setDesformCode(designForm.getDesformCode());
            data.setDesformName(designForm.getDesformName());
            data.setOnlineFormCode(designForm.getCgformCode());

            // 表单数据
            data.setDesformDataJson(entity.toJSONString());
            data.setTriggerProcess(triggerProcess);
            // 生成ID，并单独记录为导入数据ID
            String id = IdWorker.getIdStr();
            // Each row gets a freshly generated id, written as _id into the row JSON and kept
            // separately as importDataId.
            entity.put("_id", id);
            data.setImportDataId(id);

            // 数据删除状态
            Integer delFlag = entity.getInteger("del_flag");
            // Rows without del_flag default to DEL_FLAG_0.
            if (delFlag == null) {
                delFlag = CommonConstant.DEL_FLAG_0;
            }
            data.setDelFlag(delFlag);

            // 自动编号计算
            applyAutoNumber(designForm.getDesformCode(), specialWidgets.get(WidgetTypes.AUTO_NUMBER), data);

            // 公式计算
            computeFormulas(data);

            // By this point the row has been numbered and its formulas computed, in that order, on
            // the JSON that numbering rewrote. Each row advances the shared counter once, so rows
            // are numbered in the order of entityList. An online sync failure is only logged: the
            // row is still saved, just without an onlineFormDataId.
            if (StringUtils.isNotBlank(designForm.getCgformCode()) && StringUtils.isNotBlank(designForm.getCgformCode())) {
                // 同步到online表单
                try {
                    if (dataList == null) {
                        dataList = DesformWidgetUtil.getDesignList(designForm);
                    }
                    syncToOnlineForm(data, dataList, HttpMethod.POST);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            formData.add(data);
        }
        // All rows are written in one saveBatch call after every row is prepared. An exception
        // thrown while preparing a row escapes before this call, so none of the batch is saved by
        // it.
        return saveBatch(designForm.getDesformCode(), formData);
    }

    protected void syncToOnlineForm(DesignFormData designFormData, JSONArray dataList, HttpMethod method) throws Exception {
        String onlineFormCode = designFormData.getOnlineFormCode();
        // Only records linked to an online form are synced. Otherwise nothing happens and
        // onlineFormDataId is left as it was.
        if (oConvertUtils.isNotEmpty(onlineFormCode)) {
            JSONObject onlinePostJson = JSON.parseObject(designFormData.getDesformDataJson());
            // 嵌套对象转为json字符串
            for (String key : onlinePostJson.keySet()) {
                // Nested objects and arrays are turned into JSON text so every value is flat.
                // formatWidgetValues then parses each value back from its string form. Example: a
                // checkbox value ["a","b"] becomes the text ["a","b"] here and later "a,b".
                Object item = onlinePostJson.get(key);
                if (item instanceof JSONObject || item instanceof JSONArray) {
                    onlinePostJson.put(key, JSON.toJSONString(item));
                }
            }

            // Splits the design into main-table widgets and sub-table widget lists keyed by
            // sub-table model.
            DesformWidgetList widgetList = DesformWidgetUtil.toWidgetList(dataList);

            // 主表数据
            formatWidgetValues(onlinePostJson, widgetList.main);

            // 子表数据
            for (String subKey : widgetList.sub.keySet()) {
                // getJSONArray parses the string written above back into an array. Each row can
                // then be formatted, and the array is stored back as a real array rather than as
                // text.
                JSONArray subDataList = onlinePostJson.getJSONArray(subKey);
                if (subDataList == null) {
                    continue;
                }
                for (int i = 0; i < subDataList.size(); i++) {
                    JSONObject subDataJson = subDataList.getJSONObject(i);
                    formatWidgetValues(subDataJson, widgetList.sub.get(subKey));
                    subDataList.set(i, subDataJson);
                }
                onlinePostJson.put(subKey, subDataList);
            }

            // 转换关联记录的ID
            convertLinkRecordIds(onlinePostJson, widgetList.main);

            // 提交到Online表单
            String cgformId;
            // Link-record ids were converted just above. That step runs after formatting, which
            // has already joined them into the comma strings that convertLinkRecordIds splits.
            // POST creates the online record; any other method updates the record whose id is in
            // onlineFormDataId.
            if (method == HttpMethod.POST) {
                cgformId = onlineBaseExtApi.cgformPostCrazyForm(onlineFormCode, onlinePostJson);
            } else {
                onlinePostJson.put("id", designFormData.getOnlineFormDataId());
                cgformId = onlineBaseExtApi.cgformPutCrazyForm(onlineFormCode, onlinePostJson);
            }
            // 在线表单返回值可能是字符串也可能是json对象
            JSONObject cgformRes = null;
            // A JSON reply carries a success flag. A plain id string fails to parse, the exception
            // is swallowed, and the string is kept as the result.
            try {
                cgformRes = JSON.parseObject(cgformId);
            } catch (Exception e) {}
            // 处理结果
            if (cgformRes != null) {
                Boolean success = cgformRes.getBoolean("success");
                // Only an explicit success=false aborts, raising the reply's message. A reply
                // without the flag counts as success.
                if (success != null && !success) {
                    // 保存失败
                    throw new JeecgBootBizTipException(cgformRes.getString("message"));
                }
            }
            // The raw reply string is stored as onlineFormDataId. After a create it links to the
            // online record, and later PUTs and convertLinkRecordIds use it.
            designFormData.setOnlineFormDataId(cgformId);
        }
    }

    /**
     * 转换关联记录的ID
     */
    protected void convertLinkRecordIds(JSONObject dataJson, List<DesformWidget> widgetList) {
        // Link-record values hold ids of design-form records, while the online form needs the ids
        // of their online copies. Example: "a,b", where a was synced as 101 and b never was,
        // becomes "101". If no record is found, the field becomes an empty string.
        if(CollectionUtils.isEmpty(widgetList)){
            return;
        }
        for (DesformWidget widget : widgetList) {
            if (!WidgetTypes.LINK_RECORD.equals(widget.getType())) {
                continue;
            }
            String model = widget.getModel();
            String dataIds = dataJson.getString(model);
            if(oConvertUtils.isEmpty(dataIds)){
                continue;
            }
            // The ids are looked up in the source form named by the widget's sourceCode.
            String sourceCode = widget.getOptions().getSourceCode();
            String[] dataIdArr = dataIds.split(",");
            List<DesignFormData> dataList = getByIds(sourceCode, Arrays.asList(dataIdArr));
            if(oConvertUtils.isEmpty(dataList)){
                dataJson.put(model, "");
                continue;
            }
            String newDataIds = dataList.stream()
                    .map(DesignFormData::getOnlineFormDataId)
                    .filter(oConvertUtils::isNotEmpty)
                    .collect(Collectors.joining(","));
            log.info("同步到Online表单，转换关联记录ID成功：{} -> {}", dataIds, newDataIds);
            dataJson.put(model, newDataIds);
        }
    }

    /**
     * 字段值格式化，用于同步到Online表单
     */
    protected void formatWidgetValues(JSONObject dataJson, List<DesformWidget> widgetList) {
        for (DesformWidget widget : widgetList) {
            WidgetTypes type = widget.getType();
            String model = widget.getModel();
            try {
                // Each value is re-parsed from its string form. A cast or parse that does not fit
                // the widget type throws and is swallowed, leaving the value as it was.
                Object parseData = JSON.parse(dataJson.getString(model));
                if (type == WidgetTypes.CHECKBOX || type == WidgetTypes.SELECT) {
                    // Example: ["a","b"] becomes "a,b".
                    List<String> data = ((JSONArray) parseData).toJavaList(String.class);
                    dataJson.put(model, String.join(",", data));
                } else if (type == WidgetTypes.IMGUPLOAD || type == WidgetTypes.FILE_UPLOAD) {
                    // Upload arrays keep only each entry's url, joined by commas.
                    List<String> data = ((JSONArray) parseData)
                            .stream()
                            .map(v -> ((JSONObject) v).getString("url"))
                            .collect(Collectors.toList());
                    dataJson.put(model, String.join(",", data));
                } else if (type == WidgetTypes.DATE) {
                    // 日期处理,格式化后存入
                    if (widget.getOptions().getTimestamp()) {
                        // 取出每个日期组件设置的日期格式
                        String format = widget.getOptions().getFormat();
                        // 季度、年周格式需要处理
                        if ("yyyy-[Q]Q".equals(format) || "yyyy-WW周".equals(format)) {
                            // Quarter and year-week display patterns are swapped for the plain
                            // pattern of DateUtils.date_sdf, so those fields reach the online form
                            // as ordinary dates.
                            format = DateUtils.date_sdf.get().toPattern();
                        }
                        // Only timestamp-mode dates are converted. The stored epoch-millisecond
                        // value is rewritten as text in the chosen format; other date values pass
                        // through unchanged.
                        dataJson.put(model, DateUtils.formatDate(new Date(Long.parseLong(parseData.toString())), format));
                    }
                } else if (type == WidgetTypes.SELECT_USER || type == WidgetTypes.SELECT_DEPART || type == WidgetTypes.ORG_ROLE
                    || type == WidgetTypes.TABLE_DICT || type == WidgetTypes.LINK_RECORD || type == WidgetTypes.SELECT_TREE) {
                    // Arrays are joined by commas. A value that is already a plain string is left
                    // alone.
                    if (parseData instanceof List) {
                        List<String> data = ((JSONArray) parseData).toJavaList(String.class);
                        dataJson.put(model, String.join(",", data));
                    }
                } else if (WidgetTypes.CATEGORY_LINKAGE == type) {
                    // Category paths are spread over several fields by fillCategoryLinkFields.
                    fillCategoryLinkFields(dataJson, widget, parseData);
                } else if (parseData != null && type == WidgetTypes.LOCATION) {
                    // A location object becomes "title - address". A null parse result skips this
                    // branch.
                    JSONObject dataTemp = (JSONObject) parseData;
                    String title = dataTemp.getString("title");
                    String address = dataTemp.getString("address");
                    dataJson.put(model, title + " - " + address);
                }
            } catch (Exception e) {
                // 保持json原样
            }
            // 判断是否是子表字段,子表字段名格式 xxx#xxx
            if (model.contains("#")) {
                // A field named like "order#amount" belongs to a one-to-one sub-table. Its value
                // moves into the first row of "sub-table-one2one_order" under "amount", that
                // one-row array is created if absent, and the flat key is removed. This move runs
                // even when formatting above failed.
                String[] splitStr = model.split("#");
                // 在线子表字段前缀sub-table-one2one_
                String subTableName = "sub-table-one2one_" + splitStr[0];
                // 取到子表单model
                String subTableModel = splitStr[1];
                JSONArray subDataList = dataJson.getJSONArray(subTableName);
                if (subDataList == null) {
                    subDataList = new JSONArray();
                    subDataList.add(new JSONObject());
                    dataJson.put(subTableName, subDataList);
                }
                JSONObject subData = subDataList.getJSONObject(0);
                // 往子表添加数据,并移除原有数据
                subData.put(subTableModel, dataJson.get(model));
                dataJson.remove(model);
            }
        }
    }

    private void fillCategoryLinkFields(JSONObject dataJson, DesformWidget widget, Object parseData) {
        // Spreads the selected category path over several fields: the first level goes to the
        // widget's own model and later levels go to the fields listed in
        // category.online_linkField. Example: values [A,B,C] with "f1, f2" give model=A, f1=B,
        // f2=C. With values [A], f1 and f2 are set to null. Values beyond the field list are
        // dropped.
        if (!(parseData instanceof List)) {
            return;
        }
        DesformOptions options = widget.getOptions();
        if (options == null) {
            return;
        }
        JSONObject category = options.getCategory();
        if (category == null) {
            return;
        }
        List<String> values = ((JSONArray) parseData).toJavaList(String.class);
        List<String> fields = new ArrayList<>();
        fields.add(widget.getModel());
        String onlineLinkField = category.getString(onlineLinkFieldKey);
        if (oConvertUtils.isNotEmpty(onlineLinkField)) {
            fields.addAll(Arrays.stream(onlineLinkField.split(","))
                    .map(String::trim)
                    .filter(oConvertUtils::isNotEmpty)
                    .toList());
        }
        for (int i = 0; i < fields.size(); i++) {
            dataJson.put(fields.get(i), i < values.size() ? values.get(i) : null);
        }
    }

    /**
     * 发送数据事件信号
     */
    protected void sendProcessSignal(String action, DesignFormData oldFormData, String formKey, Boolean isTriggerProcess) {
        // Signals are sent only when the caller asks for them and a signal API bean was injected.
        // Only the lowercase actions "delete" and "update" pass a copy of the record; any other
        // action passes null data.
        try {
            // 主动触发流程
            if (isTriggerProcess && signalProcessStartApi != null) {
                log.info(" 触发简流事件 formKey={}，action={},data={}，isTriggerProcess={}", formKey, action, oldFormData);
                HttpServletRequest request = SpringContextUtils.getHttpServletRequest();
                // The username comes from the JWT of the current HTTP request, so this needs a
                // request bound to the thread.
                String username = JwtUtil.getUserNameByToken(request);
                DesignFormDataVo vo = new DesignFormDataVo();
                BeanUtils.copyProperties(oldFormData, vo);
                // 删除、更新事件传递数据，其他事件不传
                if ("delete".equals(action) || "update".equals(action) ) {
                    signalProcessStartApi.signalStartProcess(action, oldFormData.getId(), vo, formKey, username);
                } else {
                    signalProcessStartApi.signalStartProcess(action, oldFormData.getId(), null, formKey, username);
                }

            }
        } catch (NoSuchBeanDefinitionException e) {
            // 未启用简流模块
            log.warn("低代码模式无简流模块，不支持触发流程信号！");
        } catch (RuntimeException e) {
            // Feign failures are matched by class name, so this code needs no Feign classes at
            // compile time. Any other runtime exception is rethrown to the caller.
            if (e.getClass().getName().contains("feign.FeignException")) {
                // 未启用简流模块
                log.warn("低代码模式无简流微服务，不支持触发流程信号！");
            } else {
                throw e;
            }
        }
    }

    /**
     * 保存关联记录的临时数据
     */
    protected boolean saveLinkRecordTempData(DesignFormData designFormData) {
        JSONObject desformData = designFormData.getDesformData();
        // The temp key holds an array of {desformCode, model, dataList} entries: records entered
        // into a link-record field before they existed as records.
        JSONArray tempData = desformData.getJSONArray("__LINK_RECORD_TEMP_DATA__");
        Map<String, List<String>> successMap = new HashMap<>();
        // With no temp data there is nothing to save, and the call counts as a success.
        if (tempData == null || tempData.isEmpty()) {
            return true;
        }

        // 按顺序保存关联记录（临时）
        for (int i = 0; i < tempData.size(); i++) {
            // Entries are processed in order. Each row is saved through addOne into its own form,
            // and its new id is collected.
            LinkRecordTempDataVo temp = tempData.getObject(i, LinkRecordTempDataVo.class);
            List<JSONObject> dataList = temp.getDataList();
            List<String> newDataIds = new ArrayList<>();
            for (JSONObject data : dataList) {
                DesignFormData entity = new DesignFormData();
                entity.setDesformCode(temp.getDesformCode());
                entity.setDesformDataJson(data.toJSONString());
                Result<?> result = addOne(entity);
                if (result.isSuccess()) {
                    newDataIds.add(entity.getId());
                    // 记录数据，用于意外时回滚
                    successMap.computeIfAbsent(temp.getDesformCode(), k -> new ArrayList<>()).add(entity.getId());
                } else {
                    // 保存失败时，手动删除已保存成功的数据并返回false
                    log.error("关联记录的临时数据保存失败：{}", result.getMessage());
                    // On the first failure, every record saved earlier in this call, across all
                    // entries, is deleted by form code and false is returned. The counter is an
                    // AtomicInteger only because the lambda cannot assign a local variable.
                    AtomicInteger count = new AtomicInteger();
                    successMap.forEach((key, value) -> {
                        count.set(count.get() + value.size());
                        deleteByIds(key, value);
                    });
                    log.error("关联记录的临时数据保存失败，已回滚 {} 条数据", count.get());
                    return false;
                }
            }
            // 将新增的关联记录ID合并到原数据中
            List<String> oldDataIds = desformData.getJSONArray(temp.getModel()).toJavaList(String.class);
            // 排除临时关联记录的ID（"temp-"开头）
            oldDataIds = oldDataIds.stream().filter(id -> !id.startsWith("temp-")).collect(Collectors.toList());
            // Placeholder ids starting with "temp-" are dropped and the new ids appended. Example:
            // ["x1","temp-1"] with one saved row "n9" becomes ["x1","n9"].
            oldDataIds.addAll(newDataIds);
            desformData.put(temp.getModel(), oldDataIds);
        }
        // 移除临时数据
        desformData.remove("__LINK_RECORD_TEMP_DATA__");
        // The temp key is removed and the JSON re-serialized into desformDataJson, so the stored
        // data holds real ids only.
        designFormData.setDesformDataJson(desformData.toJSONString());
        return true;
    }

    /**
     * 数据自动编号
     */
    protected synchronized void applyAutoNumber(String desformCode, List<JSONObject> widgets, DesignFormData designFormData) {
        // Ordinary save path: fills the widgets whose generateOnAdd is true or unset.
        applyAutoNumber(desformCode, widgets, designFormData, false);
    }

    /**
     * Builds each auto-number widget's value by concatenating its numberRules in order: literal
     * text, the current date in a format, a sequence number, or another field's value. The method
     * is synchronized on the service instance, so two saves through the same bean cannot read and
     * bump one counter at the same time.
     */
    protected synchronized void applyAutoNumber(String desformCode, List<JSONObject> widgets, DesignFormData designFormData, boolean fromProcess) {
        if (widgets == null || widgets.isEmpty()) {
            return;
        }

        // Per-call cache of the form's stored counters. It is created only when Redis misses.
        Map<String, JSONObject> autoNumberDbCacheMap = null;

        // 新数值需要放入数据库
        JSONObject autoNumberCacheJson = new JSONObject();

        // 表单数据
        JSONObject dataJson = JSON.parseObject(designFormData.getDesformDataJson());
        for (JSONObject widget : widgets) {
            JSONObject options = widget.getJSONObject("options");
            Boolean generateOnAdd = options.getBoolean("generateOnAdd");
            if (generateOnAdd == null) {
                generateOnAdd = true;
            }
            // generateOnAdd, default true, splits the widgets between two paths: the normal path
            // numbers those set to true and the process path (fromProcess) numbers those set to
            // false. Each widget is therefore numbered by exactly one of the two paths.
            if (fromProcess ? generateOnAdd : !generateOnAdd) {
                continue;
            }
            String widgetKey = widget.getString("key");
            String model = widget.getString("model");
            JSONArray numberRules = options.getJSONArray("numberRules");
            StringBuilder valueBuilder = new StringBuilder();
            // Rules are applied in list order, and each appends one segment to the value.
            for (int i = 0; i < numberRules.size(); i++) {
                JSONObject rule = numberRules.getJSONObject(i);
                String type = rule.getString("type");
                switch (type) {
                    case "text":
                        String text = rule.getString("text");
                        if (oConvertUtils.isNotEmpty(text)) {
                            valueBuilder.append(text);
                        }
                        break;
                    case "create_date":
                        // create_date appends the current time in the rule's format, or in its
                        // custom format when format is "custom". An empty format adds nothing.
                        String format = rule.getString("format");
                        if ("custom".equals(format)) {
                            format = rule.getString("formatCustom");
                        }
                        if (oConvertUtils.isNotEmpty(format)) {
                            valueBuilder.append(DateUtils.formatDate(new Date(), format));
                        }
                        break;
                    case "number":
                        // 起始值，第一个值
                        int start = rule.getIntValue("start") - 1;
                        // 编号模式
                        Integer mode = rule.getInteger("mode");
                        // Counter state lives in Redis as {value, time} per form and widget key,
                        // where value is the last number issued. start is reduced by one because
                        // value is incremented before use: start 1 gives an initial value of 0 and
                        // a first number of 1.
                        String redisKey = "sys:desform:auto-number:" + desformCode + ":" + widgetKey;

                        // 从缓存中读取以前的值
                        Object cacheObj = redisUtil.get(redisKey);
                        JSONObject cacheJson;
                        // On a Redis miss, the counter is read from the form's database copy. If
                        // that is missing too, counting starts from start.
                        if (cacheObj == null) {
                            if (autoNumberDbCacheMap == null) {
                                autoNumberDbCacheMap = new HashMap<>();
                            }
                            // 从数据库初始化缓存
                            cacheJson = loadAutoNumberCache(desformCode, widgetKey, autoNumberDbCacheMap);
                        } else {
                            cacheJson = JSON.parseObject(cacheObj.toString());
                        }
                        // With no stored counter, counting begins at start-1. A stored counter
                        // below start-1 is raised to it. Example: start 100 with a stored 42 gives
                        // 99, so the next number is 100.
                        if (cacheJson == null) {
                            cacheJson = new JSONObject();
                            cacheJson.put("value", start);
                        } else {
                            Integer cacheValue = cacheJson.getInteger("value");
                            if (start > cacheValue) {
                                log.info("自动编号字段 [{}] 的开始值 [{}] 大于当前序号 [{}]，将使用开始值进行编号", widgetKey, start + 1, cacheValue);
                                cacheJson.put("value", start);
                            }
                        }
                        // 重置规则
                        Integer reset = rule.getInteger("reset");
                        // A missing time reads as 0, the epoch, so a counter with a reset rule
                        // restarts on its first use.
                        Date lastDate = new Date(cacheJson.getLongValue("time"));
                        // 判断是否重置
                        if (DesformConstants.STATUS_RUNNING.equals(reset)) {
                            if (!DateUtils.isSameDay(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        } else if (DesformConstants.STATUS_PAUSED.equals(reset)) {
                            if (!DateUtils.isSameWeek(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        } else if (DesformConstants.STATUS_DONE.equals(reset)) {
                            if (!DateUtils.isSameMonth(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        } else if (DesformConstants.STATUS_CANCELLED.equals(reset)) {
                            if (!DateUtils.isSameYear(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        }
                        // 执行自动编号
                        Integer value = cacheJson.getInteger("value");
                        // Example: a value of 6 becomes 7 and is written back before formatting.
                        value++;
                        cacheJson.put("value", value);
                        // FIRST_OPTION appends the bare number. Any other mode zero-pads it to
                        // length.
                        if (DesformConstants.FIRST_OPTION.equals(mode)) {
                            valueBuilder.append(value);
                        } else {
                            Integer length = rule.getInteger("length");
                            boolean continueFlag = rule.getBooleanValue("continue");
                            // 长度处理
                            String paddedNumber = String.format("%0" + length + "d", value);
                            // 生成的自动编号长度超过设置后，当前设置为不连续时，从0开始继续编号
                            if (paddedNumber.length() > length && !continueFlag) {
                                // Example with length 3: 7 gives "007". 1000 gives "1000", which
                                // is four digits, so without continue it becomes "000", the
                                // counter restarts at 0, and the next number is "001". With
                                // continue set, "1000" is kept.
                                paddedNumber = String.format("%0" + length + "d", 0);
                                cacheJson.put("value", 0);
                            }
                            valueBuilder.append(paddedNumber);
                        }
                        // 写的时间放在后面，因为在判断时需要取到的是写之前的时间
                        cacheJson.put("time", new Date().getTime());
                        // Redis is updated once per number rule, before the database copy is
                        // written at the end of the method.
                        redisUtil.set(redisKey, cacheJson.toJSONString(), 0L);
                        // Counters are collected per widget key for the database copy. A widget
                        // with two number rules keeps the state from its last one.
                        autoNumberCacheJson.put(widgetKey, cacheJson);
                        break;
                    case "field":
                        // 字段赋值
                        String fieldModel = rule.getString("model");
                        // A field rule appends another field's current value. Widgets run in list
                        // order, so this sees values already set by earlier auto-number widgets in
                        // the same call.
                        if (oConvertUtils.isNotEmpty(fieldModel)) {
                            String fieldValue = dataJson.getString(fieldModel);
                            valueBuilder.append(fieldValue);
                        }
                        break;
                }
            }
            // 赋值给控件
            dataJson.put(model, valueBuilder.toString());
        }
        // 赋值给数据
        designFormData.setDesformDataJson(dataJson.toJSONString());

        // 保存到数据库
        saveAutoNumberCache(desformCode, autoNumberCacheJson);
    }

    /**
     * 数据处理简流进行数据自动编号
     *
     * @param designForm     表单
     * @param designFormData 数据
     */
    public synchronized void fullAutoNumberFromProcess(DesignForm designForm, DesignFormData designFormData) {
        // Process-time numbering: parses the design, fills only widgets whose generateOnAdd is
        // false, then writes the whole record with updateById. It is also synchronized, so it
        // waits behind any applyAutoNumber running on the same instance.
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);
        applyAutoNumber(designForm.getDesformCode(), specialWidgets.get(WidgetTypes.AUTO_NUMBER), designFormData, true);
        updateById(designFormData);
    }

    /**
     * 从数据库加载自动编号缓存数据
     */
    private JSONObject loadAutoNumberCache(String desformCode, String widgetKey, Map<String, JSONObject> autoNumberDbCacheMap) {
        // The form's stored counters are fetched once per applyAutoNumber call and shared across
        // its widgets. A missing form is not cached, so each widget queries for it again.
        try {
            JSONObject autoNumberJson = autoNumberDbCacheMap.get(desformCode);
            if (autoNumberJson == null) {
                autoNumberJson = desformService.getAutoNumberJsonByCode(desformCode);
                if (autoNumberJson == null) {
                    log.warn("未找到表单定义，desformCode: {}", desformCode);
                    return null;
                }
                autoNumberDbCacheMap.put(desformCode, autoNumberJson);
            }
            // An empty stored object, a missing widget entry or any exception all yield null,
            // which makes the caller start from the configured start value.
            if (oConvertUtils.isEmpty(autoNumberJson)) {
                return null;
            }
            JSONObject cacheJson = autoNumberJson.getJSONObject(widgetKey);
            if (cacheJson == null) {
                return null;
            }
            log.info("从数据库查询到字段 [{}] 的最新编号值: [{}]", widgetKey, cacheJson);
            return cacheJson;
        } catch (Exception e) {
            log.warn("从数据库初始化自动编号失败，使用默认开始值: {}", e.getMessage());
            return null;
        }
    }

    /**
     * 保存自动编号缓存数据到数据库
     */
    private boolean saveAutoNumberCache(String desformCode, JSONObject autoNumberCacheJson) {
        // Returns false without writing when no number rule ran.
        if (CollectionUtils.isEmpty(autoNumberCacheJson)) {
            return false;
        }

        return desformService.updateAutoNumberJson(desformCode, autoNumberCacheJson.toJSONString());
    }

    /**
     * 组合文本控件处理
     */
    protected void applyTextCompose(String desformCode, Map<WidgetTypes, List<JSONObject>> specialWidgets, DesignFormData designFormData) {
        List<JSONObject> widgets = specialWidgets.get(WidgetTypes.TEXT_COMPOSE);
        if (widgets == null || widgets.isEmpty()) {
            return;
        }

        // Values are read and written on the record's desformData object, not on its JSON string.
        JSONObject models = designFormData.getDesformData();
        for (JSONObject widget : widgets) {
            String model = widget.getString("model");
            String value = models.getString(model);
            if (oConvertUtils.isEmpty(value)) {
                continue;
            }
            // In PLACEHOLDER_PATTERN, group 0 is the whole placeholder and group 1 the referenced
            // model. Each occurrence is replaced by that model's value, or by an empty string when
            // the value is absent. Matching runs over the original text while the replacements
            // build the new one.
            Matcher matcher = DesformConstants.PLACEHOLDER_PATTERN.matcher(value);
            while (matcher.find()) {
                String ph = matcher.group(0);
                String phModel = matcher.group(1);
                String phValue = models.getString(phModel);
                if (phValue == null) {
                    phValue = "";
                }
                value = value.replace(ph, phValue);
            }
            models.put(model, value);
        }
    }

    /**
     * 保存创建日志
     */
    protected void saveCreateLog(String desformCode, DesignFormData designFormData) {
        // 由于异步操作，将关键信息与线程绑定
        LoginUser loginUser = getDataLogLoginUser();
        // The user and token are read on the calling thread because pool threads carry no request.
        // The task sets the token into UserTokenContext before saving the log.
        String token = TokenUtils.getTokenByRequest();
        executorService.execute(() -> {
            UserTokenContext.setToken(token);
            saveDataLog(loginUser, desformCode, designFormData.getId(), " 创建了记录");
        });
    }

    /**
     * 创建一条数据日志并保存
     */
    protected void saveDataLog(LoginUser loginUser, String desformCode, String dataId, String content) {
        // The log is stored as a comment on table "desform:<code>". Without a user, it has no
        // creator fields.
        DataLogDTO dataLog = new DataLogDTO("", dataId, content, "comment");
        dataLog.setTableName("desform:" + desformCode);
        if (loginUser != null) {
            dataLog.setCreateBy(loginUser.getUsername());
            dataLog.setCreateName(loginUser.getRealname());
        }
        sysBaseApi.saveDataLog(dataLog);
    }

    /**
     * 异步执行表单设计器修改日志推送功能
     */
    protected void saveChangeLogAsync(DesignForm designForm, DesignFormData oldFormData, DesignFormData newFormData) {
        // 由于异步操作，将关键信息与线程绑定
        String tenantId = TenantContext.getTenant();
        // Tenant, user, token and request attributes are captured here because the pool thread has
        // none of them.
        LoginUser loginUser = getDataLogLoginUser();
        String token = TokenUtils.getTokenByRequest();
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();

        // oldFormData是引用数据，复制一份数据出来再交由异步线程处理
        DesignFormData oldData = new DesignFormData();
        // copyProperties copies the desformData reference, so the JSON is replaced by a parsed
        // clone. Later changes by the caller to either record do not reach the task.
        BeanUtils.copyProperties(oldFormData, oldData);
        oldData.setDesformData(JSON.parseObject(oldFormData.getDesformData().toJSONString()));

        DesignFormData newData = new DesignFormData();
        BeanUtils.copyProperties(newFormData, newData);
        newData.setDesformData(JSON.parseObject(newFormData.getDesformData().toJSONString()));

        // 异步线程
        executorService.execute(() -> {
            try {
                // 部分方法需要httpServletRequest等参数的共享，所以此处共享请求数据
                RequestContextHolder.setRequestAttributes(requestAttributes);
                // Binding the state here means code called from recordFormChanges sees the
                // caller's request, token and tenant.
                UserTokenContext.setToken(token);
                TenantContext.setTenant(tenantId);
                this.recordFormChanges(loginUser, designForm, oldData, newData);
            } catch (Exception e) {
                log.error("推送表单设计器修改日志失败", e);
            } finally {
                // 清理线程上下文
                RequestContextHolder.resetRequestAttributes();
                // The context is cleared in finally because pool threads are reused; a leftover
                // tenant or token would otherwise carry into the next task on that thread.
                UserTokenContext.remove();
                TenantContext.clear();
            }
        });
    }

    /**
     * 批量设置字段值并记录日志
     */
    protected void batchSetFieldValue(String desformCode, List<DesignFormData> oldDataList, String field, Object val) {
        // Only builds change logs. For each record, a copy with field set to val is diffed against
        // the original asynchronously, but the records themselves are not updated here. Example:
        // two records with status "1" and val "2" produce two log tasks.
        if (oldDataList == null || oldDataList.isEmpty()) {
            return;
        }
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            return;
        }
        // 逐条异步记录日志
        for (DesignFormData oldData : oldDataList) {
            DesignFormData newData = new DesignFormData();
            BeanUtils.copyProperties(oldData, newData);
            JSONObject oldDesformData = oldData.getDesformData();
            JSONObject newDesformData = oldDesformData != null ? JSON.parseObject(oldDesformData.toJSONString()) : new JSONObject();
            newDesformData.put(field, val);
            newData.setDesformData(newDesformData);
            saveChangeLogAsync(designForm, oldData, newData);
        }
    }

    /**
     * 推送修改日志
     */
    protected void recordFormChanges(LoginUser loginUser, DesignForm designForm, DesignFormData oldFormData, DesignFormData newFormData) {
        List<String> changeLogs = new ArrayList<>();

        // 由于数据中存在字典字段，因此需对数据进行翻译
        List<DesignFormData> dataList = new ArrayList<>();
        // Both versions are translated in one list, so their dictionary and link-record texts are
        // produced the same way. Index 0 is the old version and index 1 the new one.
        dataList.add(oldFormData);
        dataList.add(newFormData);
        // 对字典字段进行翻译
        translService.translateFormDataList(designForm, dataList);
        // 处理字段关联
        queryLinkFieldData(designForm, dataList, true);
        JSONObject oldData = dataList.get(0).getDesformData();
        JSONObject newData = dataList.get(1).getDesformData();

        // 遍历组件，判断新旧值，只要不相等就记录
        HashSet<String> modelSet = new HashSet<>();
        // The key set is the union of both versions' keys. A widget whose model appears in neither
        // is skipped.
        modelSet.addAll(oldData.keySet());
        modelSet.addAll(newData.keySet());
        // Produces one entry per changed widget, in the order forEachWidget visits the design.
        DesformWidgetUtil.forEachWidget(DesformWidgetUtil.getDesignList(designForm), (WidgetTypeAction) (type, item, parent) -> {
            String model = item.getString("model");
            // 该组件数据未改动，无操作
            if (!modelSet.contains(model)) {
                return;
            }

            // 子表判断逻辑与普通表不同
            if (type == WidgetTypes.SUB_TABLE_DESIGN) {
                appendSubTableChanges(changeLogs, oldData, newData, item);
                return;
            }

            Object oldValue = oldData.get(model);
            Object newValue = newData.get(model);

            boolean oldIsEmpty;
            // Null, an empty collection, and anything oConvertUtils.isEmpty treats as empty all
            // count as empty.
            if(oldValue == null){
                oldIsEmpty = true;
            }else if(oldValue instanceof Collection<?>){
                oldIsEmpty = ((Collection<?>) oldValue).isEmpty();
            }else{
                oldIsEmpty = oConvertUtils.isEmpty(oldValue);
            }

            boolean newIsEmpty;
            if(newValue == null){
                newIsEmpty = true;
            }else if(newValue instanceof Collection<?>){
                newIsEmpty = ((Collection<?>) newValue).isEmpty();
            }else{
                newIsEmpty = oConvertUtils.isEmpty(newValue);
            }

            // 都为空，无改变
            if (oldIsEmpty && newIsEmpty) {
                return;
            }

            // 某一方为空
            if (oldIsEmpty) {
                // "空" stands in for an empty side, so clearing a field logs 【x】 to 【空】.
                oldValue = "空";
            }
            if (newIsEmpty) {
                newValue = "空";
            }

            // 新旧值一致，无改变
            if (oldValue.equals(newValue)) {
                // The comparison uses raw values before any display conversion, so a change in
                // stored value is logged even if the display text ends up the same.
                return;
            }

            // 文件上传翻译
            if (WidgetTypes.FILE_UPLOAD == type) {
                // File changes are shown as the file names joined by "、" instead of the raw
                // arrays.
                if(!oldIsEmpty) {
                    List<JSONObject> list = oldData.getJSONArray(model).toJavaList(JSONObject.class);
                    oldValue = list.stream()
                            .map(o -> o.getString("name"))
                            .collect(Collectors.joining("、"));
                }
                if(!newIsEmpty) {
                    List<JSONObject> list = newData.getJSONArray(model).toJavaList(JSONObject.class);
                    newValue = list.stream()
                            .map(o -> o.getString("name"))
                            .collect(Collectors.joining("、"));
                }
            } else if (WidgetTypes.IMGUPLOAD == type) {
                // Image changes are reduced to counts. Example: 2 images replaced by 3 logs 【2张图片】
                // to 【3张图片】. An empty side counts as 0.
                if(!oldIsEmpty) {
                    List<JSONObject> list = oldData.getJSONArray(model).toJavaList(JSONObject.class);
                    oldValue = list.size();
                }else {
                    oldValue = 0;
                }
                if(!newIsEmpty) {
                    List<JSONObject> list = newData.getJSONArray(model).toJavaList(JSONObject.class);
                    newValue = list.size();
                }else {
                    newValue = 0;
                }
                oldValue = oldValue + "张图片";
                newValue = newValue + "张图片";
            } else {
                // 字典翻译
                String dictModel = model + "_dictText";
                // Other types prefer each side's translated _dictText. Example: status 1 changed
                // to 2, with texts Open and Closed, is logged as Open to Closed.
                String oldValueDict = oldData.getString(dictModel);
                if (oConvertUtils.isNotEmpty(oldValueDict)) {
                    oldValue = oldValueDict;
                }
                String newValueDict = newData.getString(dictModel);
                if (oConvertUtils.isNotEmpty(newValueDict)) {
                    newValue = newValueDict;
                }
            }

            String name = item.getString("name");
            changeLogs.add("将[" + name + "]的值由【" + oldValue + "】修改为【" + newValue + "】");
        });

        // 无需修改
        if (changeLogs.isEmpty()) {
            return;
        }

        // All entries are joined with "；" into a single log against the old record's id. When
        // nothing changed, no log is written.
        String content = String.join("；", changeLogs);
        saveDataLog(loginUser, designForm.getDesformCode(), oldFormData.getId(), content);
    }

    /**
     * 记录子表数据的变更
     */
    protected void appendSubTableChanges(List<String> changeLogs, JSONObject oldMainData, JSONObject newMainData, JSONObject widget) {
        String model = widget.getString("model");
        JSONArray oldSubData = oldMainData.getJSONArray(model);
        if (oldSubData == null) {
            oldSubData = new JSONArray();
        }
        JSONArray newSubData = newMainData.getJSONArray(model);
        if (newSubData == null) {
            newSubData = new JSONArray();
        }

        // 收集新旧数据的id，为空时用序号替代
        List<String> oldSubIds = new ArrayList<>();
        // Rows are identified by _id. A row without one falls back to "_index_<position>", so such
        // rows are matched by position.
        for (int i = 0; i < oldSubData.size(); i++) {
            String id = oldSubData.getJSONObject(i).getString("_id");
            oldSubIds.add(oConvertUtils.isEmpty(id) ? "_index_" + i : id);
        }
        List<String> newSubIds = new ArrayList<>();
        for (int i = 0; i < newSubData.size(); i++) {
            String id = newSubData.getJSONObject(i).getString("_id");
            newSubIds.add(oConvertUtils.isEmpty(id) ? "_index_" + i : id);
        }

        // Added ids exist only in the new list, and removed ids only in the old one.
        List<String> addSubIds = newSubIds.stream().filter(item -> !oldSubIds.contains(item)).collect(Collectors.toList());
        List<String> removeSubIds = oldSubIds.stream().filter(item -> !newSubIds.contains(item)).collect(Collectors.toList());

        // 判断子表修改数量
        List<String> updateSubIds = new ArrayList<>();
        // A row present on both sides counts as modified when its JSON differs. Example: old [A,B]
        // and new [B changed, C] give 1 added, 1 removed and 1 modified, and the entry
        // 新增了1条，删除了1条，修改了1条[Name]的数据.
        for (int i = 0; i < oldSubData.size(); i++) {
            String oldId = oldSubIds.get(i);
            JSONObject oldSubItem = oldSubData.getJSONObject(i);
            if (addSubIds.contains(oldId) || removeSubIds.contains(oldId)) {
                continue;
            }

            // 比较子表数据
            int newIndex = newSubIds.indexOf(oldId);
            if (newIndex >= 0) {
                JSONObject newSubItem = newSubData.getJSONObject(newIndex);
                if (!oldSubItem.equals(newSubItem)) {
                    updateSubIds.add(oldId);
                }
            }
        }

        List<String> logs = new ArrayList<>();
        if (!addSubIds.isEmpty()) {
            logs.add("新增了" + addSubIds.size() + "条");
        }
        if (!removeSubIds.isEmpty()) {
            logs.add("删除了" + removeSubIds.size() + "条");
        }
        if (!updateSubIds.isEmpty()) {
            logs.add("修改了" + updateSubIds.size() + "条");
        }
        if (!logs.isEmpty()) {
            String name = widget.getString("name");
            changeLogs.add(String.join("，", logs) + "[" + name + "]的数据");
        }
    }

    protected LoginUser getLoginUser() {
        LoginUser sysUser;
        try {
            // The Shiro subject can be unavailable, for example on a thread without a bound
            // SecurityManager. In that case the exception is logged and a placeholder user with
            // only a real name is returned. A null principal is returned as null.
            sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        } catch (Exception e) {
            log.warn("SecurityUtils.getSubject() 获取用户信息异常：{}", e.getMessage());
            sysUser = new LoginUser();
            sysUser.setRealname("系统后台作业");
        }
        return sysUser;
    }

    protected LoginUser getDataLogLoginUser() {
        LoginUser loginUser = getLoginUser();
        if (loginUser == null) {
            return null;
        }

        // Only the username and real name are copied into a new object, which is all saveDataLog
        // reads.
        LoginUser dataLogUser = new LoginUser();
        dataLogUser.setUsername(loginUser.getUsername());
        dataLogUser.setRealname(loginUser.getRealname());
        // A missing real name is looked up by username. The placeholder user has no username, so
        // no lookup happens for it.
        if (oConvertUtils.isEmpty(dataLogUser.getRealname()) && oConvertUtils.isNotEmpty(dataLogUser.getUsername())) {
            // 没有真实姓名时，重新查询一次用户信息
            LoginUser fullUser = sysBaseApi.getUserByName(dataLogUser.getUsername());
            if (fullUser != null) {
                dataLogUser.setRealname(fullUser.getRealname());
            }
        }
        return dataLogUser;
    }

    /**
     * 子表数据ID设置
     */
    protected void fillSubTableIds(String desformCode, List<JSONObject> widgets, DesignFormData designFormData) {
        if (widgets == null || widgets.isEmpty()) {
            return;
        }
        JSONObject models = designFormData.getDesformData();
        for (JSONObject widget : widgets) {
            String model = widget.getString("model");
            JSONArray subDataList = models.getJSONArray(model);
            if (subDataList != null && !subDataList.isEmpty()) {
                for (int i = 0; i < subDataList.size(); i++) {
                    JSONObject subData = subDataList.getJSONObject(i);
                    // Only rows with an empty _id get a new one, so existing rows keep theirs.
                    // Stable ids let appendSubTableChanges match rows by id instead of by
                    // position.
                    if (oConvertUtils.isEmpty(subData.getString("_id"))) {
                        subData.put("_id", IdWorker.getIdStr());
                    }
                }
            }
        }
    }

    /**
     * 计算表达式
     */
    protected void computeFormulas(DesignFormData designFormData) {
        // With no forced types, fields that already have a value keep it.
        this.computeFormulas(designFormData, null);
    }

    public void computeFormulas(DesignFormData designFormData, List<WidgetTypes> forceTypes) {
        // 计算字段值，收集公式表达式
        List<FunExpression> funList = this.handlerLinkFieldValue(designFormData, forceTypes);
        // Non-formula fields were computed first and written into the record. Formula widgets and
        // function defaults come back as expressions whose variables were captured at that point,
        // so a formula reading another formula sees that field's earlier value.
        if (funList == null || funList.isEmpty()) {
            return;
        }
        //  公式计算
        for (FunExpression fun : funList) {
            try {
                // A null result leaves the field unchanged.
                Object decimal = FunctionUtil.getExpressionNumVal(fun.getExpression(), fun.getEnv());
                if (decimal == null) {
                    continue;
                }
                String field = fun.getField();
                // Numeric results are stored as double; for example, BigDecimal 12.50 becomes
                // 12.5. Other results are stored as text.
                if (decimal instanceof BigDecimal || "number".equals(fun.getFormat())) {
                    designFormData.getDesformData().put(field, ((Number) decimal).doubleValue());
                } else {
                    designFormData.getDesformData().put(field, decimal.toString());
                }
            } catch (Exception e) {
                // 解析失败，忽略错误
                log.warn("公式解析失败, 空值请忽略此错误：{}", fun.getExpression(), e);
            }
        }
    }

    /**
     * 计算关联表字段的值
     */
    public List<FunExpression> handlerLinkFieldValue(DesignFormData designFormData, List<WidgetTypes> forceTypes) {
        // Works on the record's data in place, since the copy option is false.
        return this.computeLinkFieldValues(designFormData, forceTypes, false);
    }

    private List<FunExpression> computeLinkFieldValues(DesignFormData designFormData, List<WidgetTypes> forceTypes, boolean noChange) {
        String code = designFormData.getDesformCode();
        log.debug("调用了 handlerLinkFieldValue 【后台重新计算公式、汇总、组合文本、他表字段逻辑】，code： {}, designFormData： {}", code, designFormData);
        // Each call reloads the form by code and reads only main-table widgets, so sub-table
        // fields are not computed here.
        DesignForm designForm = desformService.getByCode(code);
        // 带key、model、type、sourceCode信息，不带value值
        JSONArray dataList = DesformWidgetUtil.getDesignList(designForm);
        // 只处理主表的字段
        DesformWidgetList allWidgetList = DesformWidgetUtil.buildWidgetList(dataList, false);
        List<DesformWidget> widgetList = allWidgetList.main;
        List<String> forceModels;
        // forceModels lists the models of widgets whose type is in forceTypes. Defaults that
        // reference one of them are recomputed even when the target field already has a value.
        if (CollectionUtils.isEmpty(forceTypes)) {
            forceModels = new ArrayList<>();
        } else {
            forceModels = widgetList.stream().filter(widget -> forceTypes.contains(widget.getType())).map(DesformWidget::getModel).collect(Collectors.toList());
        }
        JSONObject formData = designFormData.getDesformData();
        // With noChange, computation runs on a JSON clone and the record's own data is left
        // untouched.
        if (noChange) {
            formData = JSONObject.parseObject(JSONObject.toJSONString(formData));
        }
        // 记录公式表达式组件数据
        List<FunExpression> result = new ArrayList<>();
        for (DesformWidget widget : widgetList) {
            WidgetTypes type = widget.getType();    // 类型
            String model = widget.getModel();       // 字段model
            DesformOptions options = widget.getOptions();
            // 金额、数值类型逻辑
            if (WidgetTypes.MONEY == type || WidgetTypes.NUMBER == type) {
                Object val = formData.get(model);
                // Number and money fields are touched only when a value is present. If the widget
                // has a variable-based default, that default is recomputed over the value.
                // Otherwise the value is normalized to BigDecimal; for example, "12.30" becomes
                // 12.30. A value that does not parse is logged and kept.
                if (val != null) {
                    if (hasAdvancedDefault(widget)) {
                        applyAdvancedDefault(widget, formData, forceModels, widgetList, designForm, type, result);
                    } else {
                        try {
                            BigDecimal numberVal = new BigDecimal(val.toString());
                            formData.put(model, numberVal);
                        } catch (Exception e) {
                            // 转化失败
                            log.error("数值转化失败:{}", val);
                        }
                    }
                }
                continue;
            }
            if (WidgetTypes.INTEGER == type || WidgetTypes.RATE == type || WidgetTypes.SLIDER == type) {
                Object val = formData.get(model);
                // Integer, rate and slider values go through Integer.parseInt, so "3.0" fails and
                // is kept as it is.
                if (val != null) {
                    if (hasAdvancedDefault(widget)) {
                        applyAdvancedDefault(widget, formData, forceModels, widgetList, designForm, type, result);
                    } else {
                        try {
                            Integer numberVal = Integer.parseInt(val.toString());
                            formData.put(model, numberVal);
                        } catch (Exception e) {
                            // 转化失败
                            log.error("数值转化失败:{}", val);
                        }
                    }
                }
                continue;
            }

            // 组合文本
            if (WidgetTypes.TEXT_COMPOSE == type) {
                // A null compose result leaves the stored value in place.
                Object val = computeComposeText(widget, widgetList, formData);
                if (val == null) {
                    continue;
                }
                formData.put(model, val);
                continue;
            }
            // 跨表字段 saveType: view 时不在后台计算
            if (WidgetTypes.LINK_FIELD == type) {
                // Link fields in view mode are not stored by this computation. Other link fields
                // take showField from the first linked record.
                if ("view".equals(widget.getOptions().getSaveType())) {
                    continue;
                }
                Object val = computeLinkField(widget, widgetList, formData);
                if (val == null) {
                    continue;
                }
                formData.put(model, val);
                continue;
            }
            // 汇总用的日期组件跳过
            if (WidgetTypes.DATE == type) {
                // Date widgets used for summaries are skipped. Other dates fall through to the
                // default-value handling below.
                if (widget.isSummary()) {
                    continue;
                }
            }
            // 关联记录汇总字段
            if (WidgetTypes.SUMMARY == type) {
                Object val = computeSummary(widget, widgetList, formData);
                if (val == null) {
                    continue;
                }
                formData.put(model, val);
                continue;
            }
            // 公式控件
            if (WidgetTypes.FORMULA == type) {
                // Formula widgets are only collected here; computeFormulas evaluates them
                // afterwards.
                FunExpression val = buildWidgetExpression(widget, widgetList, formData);
                if (val == null) {
                    continue;
                }
                result.add(val);
                continue;
            }
            // 其它填值 目前设置在advancedSetting 里的defaultValue
            DesformAdvSetting advancedSetting = widget.getAdvancedSetting();
            if (advancedSetting != null) {
                // 组件本身存在值且无需强制重新计算则跳过
                boolean valueNotEmpty = oConvertUtils.isNotEmpty(formData.get(model));
                // An existing value is kept unless some types are forced. With forced types, it is
                // recomputed only when the default references a forced model as $model$.
                if (valueNotEmpty && forceModels.isEmpty()) {
                    continue;
                }
                DesformAdvSetting.DefVal defaultValue = advancedSetting.getDefaultValue();
                if (defaultValue != null) {
                    DesformAdvSetting.DefValType defType = defaultValue.getType();
                    Object valueObj = defaultValue.getValue();    // 表达式：$var$
                    String format = defaultValue.getFormat();   // 返回值类型，如number
                    if (oConvertUtils.isNotEmpty(valueObj)) {
                        String value = valueObj.toString();
                        // 字段已有值时，仅当表达式包含需要强制重新计算的组件时才继续
                        if (valueNotEmpty) {
                            if (forceModels.stream().noneMatch(m -> value.contains("$" + m + "$"))) {
                                continue;
                            } else {
                                log.info("当前组件包含需要强制重新计算的组件，组件model：{}，value：{}", model, value);
                            }
                        }
                        // A compose default is first resolved on a copy whose values were replaced
                        // by their dictionary texts, and an empty result leaves the field alone.
                        // For number format, the expression is resolved again on the raw values
                        // with dictionary texts ignored, and the text is parsed as BigDecimal.
                        if (DesformAdvSetting.DefValType.COMPOSE.equals(defType)) {
                            // 组合表达式
                            JSONObject tempData = buildDesformDataWithTexts(designForm, formData);
                            Object val = this.resolveComposeValue(value, widgetList, tempData, type);
                            if (val == null || "".equals(val.toString())) {
                                continue;
                            }
                            if ("number".equals(format)) {
                                // 获取值为数值
                                val = this.resolveComposeValue(value, widgetList, formData, type, true);
                                formData.put(model, new BigDecimal(val.toString()));
                            } else {
                                // 直接进行赋值显示
                                formData.put(model, val);
                            }
                        } else if (DesformAdvSetting.DefValType.FUNCTION.equals(defType)) {
                            // 变量表达式
                            JSONObject tempData = buildDesformDataWithTexts(designForm, formData);
                            // A function default is built over the text-substituted copy and
                            // evaluated later with the given format.
                            FunExpression val = this.buildFieldExpression(widget.getModel(), value, widgetList, tempData);
                            if (val == null) {
                                continue;
                            }
                            val.setFormat(format);
                            result.add(val);
                        }
                    }
                }
            }

        }
        return result;
    }

    /**
     * 是否有高级默认值
     */
    private boolean hasAdvancedDefault(DesformWidget widget) {
        // A compose default counts only when VARIABLE_PATTERN finds a variable in it, so a
        // constant default does not replace an entered number. A function default counts whenever
        // it has a value.
        DesformAdvSetting advancedSetting = widget.getAdvancedSetting();
        if (advancedSetting != null) {
            DesformAdvSetting.DefVal defaultValue = advancedSetting.getDefaultValue();
            if (defaultValue != null) {
                DesformAdvSetting.DefValType defType = defaultValue.getType();
                Object value = defaultValue.getValue();
                if (oConvertUtils.isNotEmpty(value)) {
                    if (DesformAdvSetting.DefValType.COMPOSE.equals(defType)) {
                        return DesformConstants.VARIABLE_PATTERN.matcher(value.toString()).find();
                    } else if (DesformAdvSetting.DefValType.FUNCTION.equals(defType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 应用高级默认值（用于数值型组件）
     */
    private void applyAdvancedDefault(DesformWidget widget,
                                      JSONObject formData,
                                      List<String> forceModels,
                                      List<DesformWidget> widgetList,
                                      DesignForm designForm,
                                      WidgetTypes type,
                                      List<FunExpression> result) {
        // Compose handling is the same as in the generic default branch, without the forced-model
        // checks. The function branch builds its expression over the raw formData, whereas the
        // generic branch uses the text-substituted copy.
        String model = widget.getModel();
        DesformAdvSetting advancedSetting = widget.getAdvancedSetting();
        if (advancedSetting == null) {
            return;
        }
        DesformAdvSetting.DefVal defaultValue = advancedSetting.getDefaultValue();
        if (defaultValue == null) {
            return;
        }
        DesformAdvSetting.DefValType defType = defaultValue.getType();
        Object valueObj = defaultValue.getValue();
        String format = defaultValue.getFormat();
        if (oConvertUtils.isEmpty(valueObj)) {
            return;
        }
        String value = valueObj.toString();

        if (DesformAdvSetting.DefValType.COMPOSE.equals(defType)) {
            // 组合表达式
            JSONObject tempData = buildDesformDataWithTexts(designForm, formData);
            Object val = this.resolveComposeValue(value, widgetList, tempData, type);
            if (val == null || "".equals(val.toString())) {
                return;
            }
            if ("number".equals(format)) {
                // 获取值为数值
                val = this.resolveComposeValue(value, widgetList, formData, type, true);
                formData.put(model, new BigDecimal(val.toString()));
            } else {
                // 直接进行赋值显示
                formData.put(model, val);
            }
        } else if (DesformAdvSetting.DefValType.FUNCTION.equals(defType)) {
            // 变量表达式
            FunExpression val = this.buildFieldExpression(widget.getModel(), value, widgetList, formData);
            if (val == null) {
                return;
            }
            val.setFormat(format);
            result.add(val);
        }
    }

    /**
     * 构建同时包含 value 及 dictText 的 DesformData
     */
    protected JSONObject buildDesformDataWithTexts(DesignForm designForm, JSONObject formData) {
        // Translation runs on a JSON clone, so formData itself is not changed. Afterwards every
        // key with a _dictText twin takes that text: status 1 with status_dictText Open becomes
        // status Open.
        DesignFormData tempData = new DesignFormData(designForm.getDesformCode(), JSONObject.parseObject(formData.toJSONString()));
        translService.translateFormData(designForm, tempData);
        JSONObject dataTexts = tempData.getDesformData();
        for (String key : dataTexts.keySet()) {
            String dictText = key + "_dictText";
            if (dataTexts.containsKey(dictText)) {
                dataTexts.put(key, dataTexts.get(dictText));
            }
        }
        return dataTexts;
    }

    protected FunExpression buildFieldExpression(String fieldModel, String expression, List<DesformWidget> widgetList, JSONObject formData) {
        if (oConvertUtils.isEmpty(expression)) {
            return null;
        }
        // Each $model$ in the expression is replaced by the bare model name, and the model's value
        // goes into env under that name. Example: "$a$*2" with INTEGER a = "3" gives the
        // expression "a*2" and env {a: 3}.
        Map<String, Object> env = new HashMap<>();
        for (DesformWidget column : widgetList) {
            String model = column.getModel();        // 组件model, $$
            String exp = "$" + model + "$";
            if (!expression.contains(exp)) {
                continue;
            }
            expression = expression.replace(exp, model);
            // 设置公式字段值
            try {
                Object fieldValue = formData.get(model);
                // A missing or empty value enters env as an empty string.
                if (fieldValue == null || "".equals(fieldValue)) {
                    env.put(model, "");
                    continue;
                }
                try {
                    WidgetTypes widgetType = column.getType();
                    // Values of integer and number or money widgets are converted. A value that
                    // does not convert is logged and left out of env.
                    if (WidgetTypes.INTEGER == widgetType) {
                        env.put(model, Integer.parseInt(fieldValue.toString()));
                    } else if (WidgetTypes.NUMBER == widgetType || WidgetTypes.MONEY == widgetType) {
                        env.put(model, new BigDecimal(fieldValue.toString()));
                    } else {
                        env.put(model, fieldValue);
                    }
                } catch (Exception e) {
                    // 值为字符，而该字段为数值类型，此时值不匹配，忽略即可
                    log.error("数值类型不匹配:{}", fieldValue, e);
                }
            } catch (Exception e) {
                // 转化失败，赋空值
                env.put(model, "");
                log.error("BigDecimal转化失败", e);
            }
        }
        FunExpression funExpression = new FunExpression();
        funExpression.setField(fieldModel);
        funExpression.setEnv(env);
        funExpression.setExpression(expression);
        return funExpression;
    }

    /**
     * 构造公式控件的表达式
     */
    protected FunExpression buildWidgetExpression(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
        DesformOptions options = widget.getOptions();
        Object type = options.getType();
        if (type == null) {
            return null;
        }
        // Number formulas: each referenced $model$ enters env as a BigDecimal, as 0 when empty, or
        // as an empty string when it does not parse. CUSTOM mode keeps the written expression with
        // the $ marks removed around names. Any other mode names a function applied to all
        // referenced fields in widget order; for example, mode SUM with $a$ and $b$ gives
        // SUM(a,b).
        if ("number".equals(type.toString())) {
            // 数值类型
            String mode = options.getMode();
            String expression = options.getExpression();    // 表达式：$$
            String newExp = expression;
            if (oConvertUtils.isEmpty(expression)) {
                return null;
            }
            List<String> list = new ArrayList<>();
            Map<String, Object> env = new HashMap<>();
            FunExpression funExpression = new FunExpression();
            for (DesformWidget column : widgetList) {
                String model = column.getModel();        // 组件model, $$
                String exp = "$" + model + "$";
                if (!expression.contains(exp)) {
                    continue;
                }
                list.add(model);
                // 设置公式字段值
                try {
                    Object fieldValue = formData.get(model);
                    if (fieldValue == null || "".equals(fieldValue)) {
                        env.put(model, 0);
                    } else {
                        env.put(model, new BigDecimal(fieldValue.toString()));
                    }
                } catch (Exception e) {
                    // 转化失败，赋空值
                    env.put(model, "");
                    log.error("BigDecimal转化失败", e);
                }
                if ("CUSTOM".equals(mode)) {
                    newExp = newExp.replace(exp, model);
                }
            }
            // An expression that references no known widget yields null.
            if (list.isEmpty()) {
                //没有公式字段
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
            // 时间类型
            String mode = options.getMode();
            // DATEIF takes the begin and end fields with $ stripped, the format method (1 when
            // unset) and the print unit as a quoted literal. Example: DATEIF(start,end,1,'u') for
            // unit u.
            if ("DATEIF".equals(mode)) {
                // 日期差
                String dateEnd = options.getDateEnd();
                String dateBegin = options.getDateBegin();
                if (oConvertUtils.isEmpty(dateEnd) || oConvertUtils.isEmpty(dateBegin)) {
                    return null;
                }
                FunExpression funExpression = new FunExpression();
                Integer dateFormatMethod = options.getDateFormatMethod();
                String datePrintUnit = options.getDatePrintUnit();
                String beginField = dateBegin.replaceAll("\\$", "");
                String endField = dateEnd.replaceAll("\\$", "");
                Integer formatMethod = dateFormatMethod == null ? 1 : dateFormatMethod;
                String exp = "DATEIF(" + beginField + "," + endField + "," + formatMethod + ",'" + datePrintUnit + "')";
                funExpression.setExpression(exp);
                Map<String, Object> env = new HashMap<>();
                env.put(beginField, formData.get(beginField));
                env.put(endField, formData.get(endField));
                funExpression.setEnv(env);
                funExpression.setField(widget.getModel());
                return funExpression;
            } else if ("DATEADD".equals(mode)) {
                // 日期加
                String dateBegin = options.getDateBegin();
                String datePrintFormat = options.getDatePrintFormat();
                String dateAddExp = options.getDateAddExp();
                if (oConvertUtils.isEmpty(dateBegin)) {
                    return null;
                }

                String beginField = dateBegin.replaceAll("\\$", "");
                // Values are substituted into the add expression with backslashes and single
                // quotes escaped, because the expression ends up inside a quoted literal. A null
                // value leaves its $model$ in place.
                for (DesformWidget column : widgetList) {
                    String model = column.getModel();        // 组件model, $$
                    String varPattern = "$" + model + "$";
                    if (dateAddExp.contains(varPattern)) {
                        Object modelValue = formData.get(model);
                        if (modelValue != null) {
                            dateAddExp = dateAddExp.replace(varPattern, modelValue.toString().replace("\\", "\\\\").replace("'", "\\'"));
                        }
                    }
                }
                String exp = "DATEADD(" + beginField + ",'" + dateAddExp + "','" + datePrintFormat + "')";
                FunExpression funExpression = new FunExpression();
                funExpression.setExpression(exp);
                Map<String, Object> env = new HashMap<>();
                env.put(beginField, formData.get(beginField));
                funExpression.setEnv(env);
                funExpression.setField(widget.getModel());
                return funExpression;
            } else if ("NOW_DATEIF".equals(mode) || "PAST_NOW_DATEIF".equals(mode)) {
                String dateBegin = options.getDateBegin();
                if (oConvertUtils.isEmpty(dateBegin)) {
                    return null;
                }
                String beginField = dateBegin.replaceAll("\\$", "");
                // The current time is written into the expression as a millisecond literal.
                // NOW_DATEIF puts it first and the field second; PAST_NOW_DATEIF puts them the
                // other way round.
                String nowMillis = "" + new Date().getTime();
                Integer dateFormatMethod = options.getDateFormatMethod();
                String datePrintUnit = options.getDatePrintUnit();
                Integer formatMethod = dateFormatMethod == null ? 1 : dateFormatMethod;
                String exp;
                if ("NOW_DATEIF".equals(mode)) {
                    exp = "DATEIF(" + nowMillis + "," + beginField + "," + formatMethod + ",'" + datePrintUnit + "')";
                } else {
                    exp = "DATEIF(" + beginField + "," + nowMillis + "," + formatMethod + ",'" + datePrintUnit + "')";
                }
                FunExpression funExpression = new FunExpression();
                funExpression.setExpression(exp);
                Map<String, Object> env = new HashMap<>();
                env.put(beginField, formData.get(beginField));
                funExpression.setEnv(env);
                funExpression.setField(widget.getModel());
                return funExpression;
            }
        }
        // Any other type or mode yields null.
        return null;
    }

    /**
     * 计算组合文本控件结果
     *
     * @param widget     组合文本组件
     * @param widgetList 所有组件集合
     * @param formData   数据
     * @return 组合文本控件的值
     */
    protected Object computeComposeText(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
        DesformOptions options = widget.getOptions();
        String expression = options.getExpression(); // 表达式：$$
        // This call passes no widget type, so the #D:CURRENT# shortcut never applies to compose
        // text.
        return resolveComposeValue(expression, widgetList, formData, null);
    }

    /**
     * 解析组合表达式值，优先使用 dictText 字典值
     */
    protected Object resolveComposeValue(String expression, List<DesformWidget> widgetList, JSONObject formData, WidgetTypes type) {
        return resolveComposeValue(expression, widgetList, formData, type,false);
    }

    protected Object resolveComposeValue(String expression, List<DesformWidget> widgetList, JSONObject formData, WidgetTypes type, boolean getOriginVal) {
        // 默认值效验值是否为空
        if (oConvertUtils.isEmpty(expression)) {
            return null;
        }
        log.info("获取组合文本的值，expression={}", expression);
        // 【当前】：选人、选部门、选部门岗位时赋值为当前登录用户的信息
        if ("#D:CURRENT#".equals(expression)) {
            // #D:CURRENT# resolves, by target widget type, to the logged-in user's code, to the
            // depart ids for the user's org code, or to the user's main depart post id. For any
            // other type the literal falls through and is processed as text.
            if(type == WidgetTypes.SELECT_USER) {
                return JwtUtil.getUserSystemData("sysUserCode", null);
            } else if (type == WidgetTypes.SELECT_DEPART) {
                String loginUserDepartCode = JwtUtil.getUserSystemData("sysOrgCode", null);
                return sysBaseApi.getDepartIdsByOrgCode(loginUserDepartCode);
            } else if (type == WidgetTypes.SELECT_DEPART_POST) {
                LoginUser loginUser = getLoginUser();
                return loginUser.getMainDepPostId();
            }
        }
        // 循环添加数据
        for (DesformWidget column : widgetList) {
            String model = column.getModel();        // 组件model, $$
            String exp = "$" + model + "$";
            // 选择其他字段段作为默认值
            if (expression.contains(exp)) {
                log.info("选择其他字段段作为默认值，expression={}，exp={}", expression, exp);
                // Each $model$ becomes the field's dictionary text when present and getOriginVal
                // is false, otherwise its raw value, otherwise an empty string.
                String replaceText = "";
                Object dictText = getOriginVal ? null : formData.get(model + "_dictText");
                if (oConvertUtils.isNotEmpty(dictText)) {
                    replaceText = dictText.toString();
                } else {
                    Object val = formData.get(model);
                    if (val != null) {
                        replaceText = val.toString();
                    }
                }
                expression = expression.replace(exp, replaceText);
            }

            // 选择关联记录字段作为默认值
            String key = column.getKey();
            // $key.field$ reads field from a record linked by the link-record widget with that
            // key. The regex finds every $a.b$ token, only tokens starting with this widget's key
            // are queried, and their values come from the first linked record.
            String expKey = "$" + key + ".";
            if (expression.contains(expKey)) {
                String replaceText = "";
                log.info("选择关联记录字段作为默认值，expression={}, expKey={}", expression, expKey);

                // 使用正则表达式查找表达式中所有的元素
                String regex = "\\$\\S+\\.\\S+\\$";
                List<String> expressionElements = ReUtil.findAll(regex, expression, 0);
                log.info("匹配到的关联记录字段默认值表达式：{}",expressionElements.toString());
                if (CollectionUtils.isEmpty(expressionElements)){
                    continue;
                }

                // 拼接查询字段列表
                List<String> fields = new ArrayList<>();
                for (String element : expressionElements) {
                    // 例如： $key.field$
                    if (element.startsWith(expKey)) {
                        // Example: "$lr1.name$" with expKey "$lr1." yields the field "name".
                        String field = element.substring(expKey.length(), element.length()-1);
                        fields.add(field);
                    }
                }
                if (CollectionUtils.isEmpty(fields)){
                    continue;
                }

                Map<String, Object> fieldValsMap = this.fetchLinkFieldValues(column, formData, fields);
                log.info("Link fields={}, getLinkFieldVal={}", fields, fieldValsMap);
                if (fieldValsMap != null) {
                    for (Map.Entry<String, Object> entry : fieldValsMap.entrySet()) {
                        String entryKey = entry.getKey();
                        Object entryValue = entry.getValue();
                        System.out.println("Key: " + entryKey + ", Value: " + entryValue);
                        // 例如：$model.xxx$
                        String matchingStr = expKey + entryKey + "$";
                        // When the whole expression is a single token, the raw value is returned
                        // with its type intact. Otherwise the value is substituted as text, with
                        // null becoming an empty string.
                        if(expression.equals(matchingStr)) {
                            return entryValue;
                        }
                        // 将字符串中的 $key.field$ 替换为字段值
                        expression = expression.replace(matchingStr, entryValue == null ? "" : entryValue.toString());
                    }
                }
                log.info("选择关联记录字段作为默认值，Replace结果 expression={}", expression);
            }
        }

        // A result still wrapped in $ after all replacements is treated as unresolved and yields
        // null; for example, "$zz$" when no widget has the model zz.
        return expression.trim().startsWith("$") && expression.trim().endsWith("$")? null : expression;
    }

    protected List<String> parseIdList(Object val) {
        // A JSON array string gives its elements, and anything else is split on commas. Example:
        // ["a","b"] and "a,b" both give [a, b], while "" gives one empty element.
        String str = val.toString();
        List<String> list;
        try {
            list = JSONArray.parseArray(str, String.class);
        } catch (Exception e) {
            // 如果不能转换为array对象就是String,则按逗号进行拆分
            list = new ArrayList<>(Arrays.asList(str.split(",")));
        }
        return list;
    }

    protected List<String> readIdList(JSONObject dataJson, String key) {
        Object val = dataJson.get(key);
        if (val == null) {
            return null;
        }
        // Arrays are read element by element: upload objects give their url, other objects their
        // JSON text, and scalars their string form. A missing key gives null, and any other value
        // goes through parseIdList.
        if (val instanceof JSONArray jsonArray) {
            List<String> list = new ArrayList<>();
            for (Object item : jsonArray) {
                if (item instanceof JSONObject itemJson) {
                    // 从图片或文件上传中取出url
                    if (itemJson.containsKey("url")) {
                        list.add(itemJson.getString("url"));
                    } else {
                        list.add(itemJson.toJSONString());
                    }
                } else {
                    list.add(item.toString());
                }
            }
            return list;
        } else {
            return parseIdList(val);
        }
    }

    /**
     * 计算关联记录汇总控件结果
     */
    protected Object computeSummary(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
        DesformOptions options = widget.getOptions();
        // linkTable names the key of the link-record widget whose records are summarized. Only the
        // first widget with that key is used.
        String linkRecordKey = options.getLinkTable(); // 关联字段key
        Object result = null;
        if (oConvertUtils.isEmpty(linkRecordKey)) {
            return null;
        }
        for (DesformWidget column : widgetList) {
            String key = column.getKey();
            if (!linkRecordKey.equals(key)) {
                continue;
            }
            String model = column.getModel();        // 组件model
            Object val = formData.get(model);
            if (val != null && !"".equals(val.toString())) {
                // 按逗号或数组取值
                List<String> elements = parseIdList(val);
                String table = column.getOptions().getSourceCode();
                // 关联表数据列表
                List<JSONObject> linkRecordList = queryLinkRecords(table, elements);
                if (linkRecordList != null && !linkRecordList.isEmpty()) {
                    // summarize collects all statistics, and getSummaryVal picks the one named by
                    // the summary option. A BSON Decimal128 result is returned as a double. The
                    // method returns null when the link field is empty or no record is found.
                    LinkRecordSummary summary = this.summarize(linkRecordList, options.getField());
                    result = summary.getSummaryVal(options.getSummary());
                    if (result instanceof Decimal128) {
                        return ((Decimal128) result).doubleValue();
                    }
                }
            }
            break; // 匹配一个便退出循环
        }
        return result;
    }

    /**
     * 计算关联表字段
     *
     * @return 关联记录中显示字段的值
     */
    protected Object computeLinkField(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
        DesformOptions options = widget.getOptions();
        String linkRecordKey = options.getLinkRecordKey();
        Object result = null;
        if (oConvertUtils.isEmpty(linkRecordKey)) {
            return null;
        }
        for (DesformWidget column : widgetList) {
            String key = column.getKey();   // 字段 key,用于判断是不是关联表
            if (!linkRecordKey.equals(key)) {
                continue;
            }
            String model = column.getModel();        // 字段 model
            Object val = formData.get(model);
            if (val != null && !"".equals(val.toString())) {
                // 按逗号或数组取值
                List<String> elements = parseIdList(val);
                String table = column.getOptions().getSourceCode();
                // 关联表对应的数据
                List<JSONObject> linkRecordList = this.queryLinkRecords(table, elements);
                if (linkRecordList != null && !linkRecordList.isEmpty()) {
                    // Only the first returned record is read. With several linked ids, the field
                    // shows the first record's value in the order queryLinkRecords returns them.
                    return linkRecordList.get(0).get(options.getShowField());
                }
            }
            break; // 匹配一个便退出循环
        }
        return result;
    }

    protected Map<String, Object> fetchLinkFieldValues(DesformWidget mappingRecordField, JSONObject formData, List<String> fields) {
        Map<String, Object> result = new HashMap<>();
        DesformOptions options = mappingRecordField.getOptions();
        String key = mappingRecordField.getKey(); // 组件key
        String model = mappingRecordField.getModel(); // 组件字段
        Object val = formData.get(model);

        if (oConvertUtils.isEmpty(val)) {
            return null;
        }

        // Returns null when the link value is empty or no record is found. Otherwise each
        // requested field maps to the first record's value, or to null when that record lacks the
        // field.
        List<String> elements = parseIdList(val);
        String table = mappingRecordField.getOptions().getSourceCode();

        // 查询表单获取关联字段值
        List<JSONObject> linkRecordList = queryLinkRecords(table, elements);
        if (linkRecordList != null && !linkRecordList.isEmpty()) {
            JSONObject getJsonObject = linkRecordList.get(0);
            for (String field : fields) {
                result.put(field, getJsonObject.get(field));
            }
            return result;
        }

        return null;
    }

    /**
     * 关联记录汇总
     *
     * @param dataList  汇总列表
     * @param field     汇总字段名
     * @return 汇总结果
     */
    protected LinkRecordSummary summarize(List<JSONObject> dataList, String field) {
        LinkRecordSummary summary = new LinkRecordSummary();
        List<BigDecimal> list = new ArrayList<>();

        // Empty means null or blank text. A non-blank value that is not numeric counts as
        // non-empty and still counts in the average's divisor, but adds nothing to the sum,
        // maximum or minimum.
        int emptyCount = 0;
        int notEmptyCount = 0;
        for (JSONObject json : dataList) {
            Object value = json.get(field);
            if (value == null || "".equals(value.toString())) {
                emptyCount++;
            } else {
                notEmptyCount++;
                try {
                    BigDecimal itemValue = new BigDecimal(value.toString());
                    list.add(itemValue);
                }catch (Exception e){
                    log.error("汇总计算字段异常，field：{} value：{}", field, value);
                    log.error("汇总计算字段异常，error: {}", e.getMessage(), e);
                }
            }
        }
        if (notEmptyCount == 0) {
            // When every value is empty, only the empty count is recorded.
            summary.isEmpty(emptyCount);
        } else {
            BigDecimal sum = new BigDecimal(0);
            BigDecimal max = null;
            BigDecimal min = null;
            for (BigDecimal number : list) {
                // 汇总结果
                sum = sum.add(number);
                // 设置最大值
                if (max == null || max.compareTo(number) < 0) {
                    max = number;
                }
                // 设置最小值
                if (min == null || min.compareTo(number) > 0) {
                    min = number;
                }
            }
            // The average has 2 decimal places, rounded half up. Example: 10, 20, 25 and one blank
            // give empty 1, non-empty 3, sum 55, max 25, min 10 and avg 18.33.
            BigDecimal avg = sum.divide(new BigDecimal(notEmptyCount), 2, RoundingMode.HALF_UP);
            summary.setInfo(emptyCount, notEmptyCount, max, min, avg, sum);
        }
        return summary;
    }

    /**
     * 根据关联记录的字段值及组件，查询关联记录的最新数据
     *
     * @param widget 关联记录组件
     * @param val    字段值
     * @return List<JSONObject>
     */
    protected List<JSONObject> queryLinkRecordsByValue(DesformWidget widget, Object val) {
        // Returns null, never an empty list, for a blank value or when nothing is found.
        if (val == null || "".equals(val.toString())) {
            return null;
        }
        // 按逗号或数组取值
        List<String> elements = parseIdList(val);
        String table = widget.getOptions().getSourceCode();
        // 关联表数据列表（最新数据）
        List<JSONObject> linkRecordList = queryLinkRecords(table, elements);
        if (linkRecordList != null && !linkRecordList.isEmpty()) {
            return linkRecordList;
        }
        return null;
    }

    /**
     * 关联字段、关联记录数据处理
     * 作用：主要用于表单查询时默认翻译字段。
     */
    public void queryLinkFieldData(DesignForm designForm, List<DesignFormData> records) {
        // Default mode fills link-field texts only, without per-record link-record texts.
        queryLinkFieldData(designForm, records, false);
    }

    /**
     * 关联字段、关联记录数据处理
     * handleLinkRecord：是否转义关联记录字段
     */
    public void queryLinkFieldData(DesignForm designForm, List<DesignFormData> records, boolean handleLinkRecord) {
        if (CollectionUtils.isEmpty(records)) {
            return;
        }

        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");

        // 分析表单设计，找到关联字段、关联记录
        Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformWidgetUtil.groupWidgetsByType(designList);
        List<JSONObject> linkRecordList = specialWidgets.get(WidgetTypes.LINK_RECORD);
        // Without link-record widgets there is nothing to resolve, since every link field depends
        // on one.
        if (CollectionUtils.isEmpty(linkRecordList)) {
            return;
        }
        List<JSONObject> linkFieldList = specialWidgets.get(WidgetTypes.LINK_FIELD);
        if (linkFieldList == null) {
            linkFieldList = new ArrayList<>();
        }

        // 如果没有关联字段，且无需处理关联记录，直接返回
        if (!handleLinkRecord && CollectionUtils.isEmpty(linkFieldList)) {
            return;
        }

        log.info(">>>>>>>>>>>>>>>>>>翻译他表字段:: linkFieldList={}", oConvertUtils.getCollectionSize(linkFieldList));

        // 按关联的工作表，记录需要获取的关联字段、关联记录
        List<JSONObject> waitQueryList = new ArrayList<>();
        // A link field with a showField is queued only when its link-record widget is in single
        // mode; its text comes from the first linked record.
        for (JSONObject linkFieldWidget : linkFieldList) {
            JSONObject options = linkFieldWidget.getJSONObject("options");
            String showField = options.getString("showField");
            if (oConvertUtils.isEmpty(showField)) {
                continue;
            }
            String linkRecordKey = options.getString("linkRecordKey");
            JSONObject linkRecordWidget = linkRecordList.stream().filter(v -> v.getString("key").equals(linkRecordKey)).findFirst().orElse(null);
            if (linkRecordWidget == null) {
                continue;
            }
            JSONObject linkRecordOptions = linkRecordWidget.getJSONObject("options");
            String showMode = linkRecordOptions.getString("showMode");// 按单选、多选显示关联记录的数据
            if (!"single".equals(showMode)) {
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
            // With handleLinkRecord, each link-record widget is queued as well, showing its
            // titleField, and also receives a _dictRecords list.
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

        // 查询关联表
        Map<String, List<DesignFormData>> cacheLinkRecordData = new HashMap<>();
        Map<String, Set<String>> queryDataMap = new HashMap<>();
        // First pass: each record's link value is normalized to a list and written back, and the
        // ids are gathered per source form so each form is fetched once for all records. A String
        // value becomes a one-element list exactly as it stands.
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
                if (linkRecordValue instanceof String) {
                    linkRecordDataIds = new ArrayList<>();
                    linkRecordDataIds.add((String) linkRecordValue);
                } else if (linkRecordValue instanceof List) {
                    linkRecordDataIds = desformData.getJSONArray(linkRecordModel).toJavaList(String.class);
                } else {
                    log.warn("无法识别的关联记录值类型（{})", linkRecordValue);
                    continue;
                }
                if (CollectionUtils.isEmpty(linkRecordDataIds)) {
                    continue;
                }
                // 存入最新的已获取的关联记录值
                desformData.put(linkRecordModel, linkRecordDataIds);

                Set<String> queryDataIds = new HashSet<>();
                for (String linkRecordDataId : linkRecordDataIds) {
                    if (oConvertUtils.isEmpty(linkRecordDataId)) {
                        continue;
                    }
                    queryDataIds.add(linkRecordDataId);
                }
                if (CollectionUtils.isEmpty(queryDataMap.get(sourceCode))) {
                    queryDataMap.put(sourceCode, queryDataIds);
                } else {
                    queryDataMap.get(sourceCode).addAll(queryDataIds);
                }
            }
        }
        // Second pass: one getByIds per source form, with the results translated so that _dictText
        // values exist for the display field.
        for (String sourceCode : queryDataMap.keySet()) {
            DesignForm sourceForm = desformService.getByCode(sourceCode);
            Set<String> queryDataIds = queryDataMap.get(sourceCode);
            List<DesignFormData> queryDataList = getByIds(sourceCode, queryDataIds);
            if (sourceForm != null && !CollectionUtils.isEmpty(queryDataList)) {
                // 转义关联记录的字段
                translService.translateFormDataList(sourceForm, queryDataList);
            }
            List<DesignFormData> linkRecordData = cacheLinkRecordData.get(sourceCode);
            if(linkRecordData == null) {
                linkRecordData = new ArrayList<>();
            }
            if(!CollectionUtils.isEmpty(queryDataList)){
                linkRecordData.addAll(queryDataList);
            }
            cacheLinkRecordData.put(sourceCode, linkRecordData);
        }

        // Third pass: the first linked id supplies <linkFieldModel>_dictText, and also
        // linkFieldModel itself when that is empty. Example: a link value ["r1"], where r1's
        // showField holds "Bob", sets <linkFieldModel>_dictText to "Bob".
        for (DesignFormData record : records) {
            JSONObject desformData = record.getDesformData();
            for (JSONObject waitQuery : waitQueryList) {
                String showField = waitQuery.getString("showField");
                String sourceCode = waitQuery.getString("sourceCode");
                // 匹配主表的字段
                String linkFieldModel = waitQuery.getString("linkFieldModel");
                // 匹配关联表的字段
                String linkRecordModel = waitQuery.getString("linkRecordModel");
                // 是否处理关联记录字段
                boolean isLinkRecord = waitQuery.getBooleanValue("isLinkRecord");

                Object linkRecordValue = desformData.get(linkRecordModel);
                if (linkRecordValue == null) {
                    continue;
                }

                List<String> linkRecordDataIds = desformData.getJSONArray(linkRecordModel).toJavaList(String.class);
                if (CollectionUtils.isEmpty(linkRecordDataIds)) {
                    continue;
                }
                List<DesignFormData> linkRecordData = cacheLinkRecordData.get(sourceCode);
                if (CollectionUtils.isEmpty(linkRecordData)) {
                    continue;
                }
                String linkRecordDataId = linkRecordDataIds.get(0);
                if (oConvertUtils.isEmpty(linkRecordDataId)) {
                    continue;
                }

                JSONObject transedObj = buildLinkRecordItem(linkRecordDataId, linkRecordData, showField);
                Object dictValue = transedObj != null ? transedObj.get("text") : null;
                desformData.put(linkFieldModel + "_dictText", dictValue);
                if (oConvertUtils.isEmpty(desformData.get(linkFieldModel))) {
                    desformData.put(linkFieldModel, transedObj != null ? transedObj.get("value") : null);
                }

                // 处理关联记录字段
                if (isLinkRecord) {
                    // _dictRecords holds {id, text} for every linked id, in order. A record that
                    // was not found shows its id as the text.
                    List<JSONObject> recordsList = new ArrayList<>();
                    for (String id : linkRecordDataIds) {
                        JSONObject item = new JSONObject();
                        Object tempValue;
                        if (id.equals(linkRecordDataId)) {
                            tempValue = dictValue;
                        } else {
                            transedObj = buildLinkRecordItem(id, linkRecordData, showField);
                            tempValue = transedObj != null ? transedObj.get("text") : null;
                        }
                        tempValue = oConvertUtils.isEmpty(tempValue) ? id : tempValue;
                        item.put("id", id);
                        item.put("text", tempValue);
                        recordsList.add(item);
                    }
                    desformData.put(linkFieldModel + "_dictRecords", recordsList);
                }
            }
        }
    }

    protected JSONObject buildLinkRecordItem(String dataId, List<DesignFormData> linkRecordData, String showField) {
        if (oConvertUtils.isEmpty(dataId)) {
            return null;
        }
        // Looks up the id by linear search in the fetched list and returns null when it is absent.
        // text prefers the show field's dictionary text; otherwise it is the raw value passed
        // through ImageDataHelper.formatFileText. value is always the raw value.
        DesignFormData linkRecordFind = linkRecordData.stream().filter(v -> dataId.equals(v.getId())).findFirst().orElse(null);
        if (linkRecordFind == null) {
            return null;
        }
        JSONObject linkRecord = linkRecordFind.getDesformData();
        JSONObject tempObject = new JSONObject();
        String dictField = showField + "_dictText";
        String dictValue = linkRecord.getString(dictField);
        if (oConvertUtils.isNotEmpty(dictValue)) {
            tempObject.put("text", dictValue);
        } else {
            tempObject.put("text", linkRecord.get(showField));
            // 格式化显示文本
            ImageDataHelper.formatFileText(tempObject);
        }
        tempObject.put("value", linkRecord.get(showField));
        return tempObject;
    }

    /**
     * 检查唯一字段的值是否重复
     */
    protected String checkUniqueFields(String desformCode, JSONArray dataList, JSONObject desformData) {
        // Widgets with options.unique set to true are collected from the whole design. The first
        // duplicate found returns a message naming that field; null means every value is unique.
        List<JSONObject> uniqueFields = new ArrayList<>();
        DesformWidgetUtil.forEachWidget(dataList, (WidgetTypeAction) (type, item, parent) -> {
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
            // Empty values are not checked. The record's own _id is passed as the excluded id, so
            // saving an existing record does not clash with itself.
            if (oConvertUtils.isEmpty(value)) {
                continue;
            }
            String dataId = desformData.getString("_id");
            boolean isUnique = checkUniqueForField(desformCode, model, value, dataId);
            if (!isUnique) {
                return "保存失败：【" + name + "】的值不允许重复！";
            }
        }
        return null;
    }

    /**
     * 数据复制
     */
    public DesignFormData copyDataById(String desformCode, String id) {
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        // The title field is resolved once before copying.
        String titleField = getTitleField2(designForm);
        return copyData(desformCode, id, titleField);
    }

    /**
     * 复制工作表的一条数据
     *
     * @param desformCode 表单编码
     * @param id          数据id
     * @param titleField  标题字段
     * @return  DesignFormData
     */
    protected DesignFormData copyData(String desformCode, String id, String titleField) {
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        return this.copyData(designForm, id, titleField);
    }

    /**
     * Runs in one Spring transaction that is rolled back on any exception. A missing id throws and
     * stops the loop. The new ids are returned in the order of ids.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<String> copyDataBatch(String desformCode, List<String> ids) {
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        String titleField = getTitleField2(designForm);
        List<String> newIds = new ArrayList<>();
        for (String id : ids) {
            DesignFormData data = this.copyData(designForm, id, titleField);
            newIds.add(data.getId());
        }
        return newIds;
    }

    protected DesignFormData copyData(DesignForm designForm, String id, String titleField) {
        return this.copyData(designForm, id, titleField, null);
    }

    protected DesignFormData copyData(DesignForm designForm, String id, String titleField, String mainCode) {
        String desformCode = designForm.getDesformCode();
        DesignFormData data = getById(desformCode, id);
        if (data == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        // The loaded record's JSON is edited directly: _id and the standard fields are removed, so
        // addOne treats it as a new record.
        JSONObject json = data.getDesformData();
        json.remove("_id");

        DesformMongoUtils.removeStandardField(json);

        // 复制前标题用"-复制"标识
        if (oConvertUtils.isNotEmpty(titleField)) {
            // Example: the title "Report" becomes "Report-复制". This happens only when a title
            // field was resolved and has a value.
            String title = json.getString(titleField);
            if (oConvertUtils.isNotEmpty(title)) {
                json.put(titleField, title + "-" + "复制");
            }
        }

        // 子表逐条设置新ID
        DesformWidgetUtil.forEachWidget(DesformWidgetUtil.getDesignList(designForm), (WidgetTypeAction) (type, item, parent) -> {
            // Sub-table rows get fresh ids, so the copy shares no row ids with the original.
            if (WidgetTypes.SUB_TABLE_DESIGN.equals(type)) {
                // 子表
                String model = item.getString("model");
                JSONArray subTableData = json.getJSONArray(model);
                if (CollectionUtils.isEmpty(subTableData)) {
                    return;
                }
                for (int i = 0; i < subTableData.size(); i++) {
                    JSONObject subData = subTableData.getJSONObject(i);
                    subData.put("_id", IdWorker.getIdStr());
                }
            }else if(WidgetTypes.LINK_RECORD.equals(type)) {
                // 关联记录
                String model = item.getString("model");
                JSONObject options = item.getJSONObject("options");
                String sourceCode = options.getString("sourceCode");
                // A link pointing back at mainCode is emptied. Without this, copying a child would
                // copy its parent again, then that parent's children, and so on.
                if (mainCode != null && mainCode.equals(sourceCode)) {
                    // 关联回主表的记录，为了避免循环引用，不做复制关联
                    json.put(model, new ArrayList<>());
                    return;
                }

                // 仅处理子表类型的关联记录，复制对应的子表数据
                boolean isSubTable = item.getBooleanValue("isSubTable");
                // Only sub-table link records are deep-copied; other links keep referencing the
                // same records.
                if(!isSubTable) {
                    return;
                }

                if(oConvertUtils.isEmpty(sourceCode)) {
                    return;
                }

                JSONArray subDataId = json.getJSONArray(model);
                if (CollectionUtils.isEmpty(subDataId)) {
                    return;
                }
                List<String> subDataIdList = subDataId.toJavaList(String.class);
                // Each linked child is copied with this form as mainCode, so the copies' link back
                // to it is empty, and this copy lists the new child ids. Example: an order with
                // children [l1, l2] becomes an order copy with [l1', l2'].
                List<String> newSubDataIdList = this.copySubDataIds(sourceCode, subDataIdList, desformCode);
                // 子表对应的从表数据ID
                json.put(model, newSubDataIdList);
            }
        });

        // 复制的数据是新数据
        DesignFormData newData = new DesignFormData(desformCode, json);
        // A failed save raises an exception carrying the addOne message.
        Result<?> res = addOne(newData);
        if (res.isSuccess()) {
            return newData;
        }
        throw new JeecgBootException(res.getMessage());
    }

    /**
     * 复制子表对应的从表
     */
    protected List<String> copySubDataIds(String desformCode, List<String> ids, String mainCode) {
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        String titleField = getTitleField2(designForm);
        List<String> newIds = new ArrayList<>();
        for (String id : ids) {
            DesignFormData data = this.copyData(designForm, id, titleField, mainCode);
            newIds.add(data.getId());
        }
        return newIds;
    }

    /**
     * 清空OA审批意见
     */
    @Transactional(rollbackFor = Exception.class)
    public void clearOaApprovalComments(String desformCode, String dataId) {
        AssertUtils.assertNotEmpty("desformCode 不能为空", desformCode);
        AssertUtils.assertNotEmpty("dataId 不能为空", dataId);
        DesignFormData data = getById(desformCode, dataId);
        if(data == null) {
            throw new JeecgBootBizTipException("数据不存在");
        }
        // Clearing is allowed only when bpmStatus is "1" and the caller, read from the request
        // JWT, created the record.
        if (!"1".equals(data.getBpmStatus())) {
            throw new JeecgBootBizTipException("只有流程状态为【待提交】的数据，才能清空审批意见！");
        }
        HttpServletRequest req = SpringContextUtils.getHttpServletRequest();
        String username = JwtUtil.getUserNameByToken(req);
        if(!data.getCreateBy().equals(username)) {
            throw new JeecgBootBizTipException("该条数据不是由您创建，不能清空审批意见！");
        }
        DesignForm designForm = desformService.getByCode(desformCode);
        if(designForm == null) {
            throw new JeecgBootBizTipException("表单不存在");
        }
        JSONArray dataList = DesformWidgetUtil.getDesignList(designForm);
        // 只取出主表
        DesformWidgetList widgetList = DesformWidgetUtil.buildWidgetList(dataList, false);
        if(widgetList == null || CollectionUtils.isEmpty(widgetList.main)) {
            return;
        }
        // 审批意见组件
        Set<String> approvalModels = widgetList.main.stream()
                .filter(w -> w != null && w.getType() == WidgetTypes.OA_APPROVAL_COMMENTS)
                .map(DesformWidget::getModel)
                .filter(oConvertUtils::isNotEmpty).collect(Collectors.toSet());
        // Collects the models of main-table approval-comment widgets; nothing is cleared when the
        // form has none.
        if(CollectionUtils.isEmpty(approvalModels)) {
            return;
        }
        this.clearApprovalComments(approvalModels, data);
    }

    protected abstract void clearApprovalComments(Set<String> models, DesignFormData formData);

    protected String getTitleField2(DesignForm designForm) {
        JSONObject formJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONObject config = formJson.getJSONObject("config");
        String titleField = config.getString("titleField");
        if (oConvertUtils.isEmpty(titleField)) {
            return null;
        }
        // Returns the configured titleField only when it is the model of an INPUT or TEXTAREA
        // widget. The one-element array lets the lambda record the first match, after which later
        // widgets are ignored.
        final String[] fieldTemp = {null};
        DesformWidgetUtil.forEachWidget(DesformWidgetUtil.getDesignList(designForm), (WidgetTypeAction) (type, item, parent) -> {
            if (fieldTemp[0] != null) {
                return;
            }
            if (titleField.equals(item.getString("model")) && (WidgetTypes.INPUT.equals(type) || WidgetTypes.TEXTAREA.equals(type))) {
                fieldTemp[0] = titleField;
            }
        });
        return fieldTemp[0];
    }

    /**
     * 如果存在树形关联记录，同步父级数据
     */
    @Transactional(rollbackFor = Exception.class)
    public void syncTreeParent(String action, String desformCode, Map<WidgetTypes, List<JSONObject>> specialWidgets, DesignFormData newData, DesignFormData oldData) {
        List<JSONObject> linkRecordList = specialWidgets.get(WidgetTypes.LINK_RECORD);
        if (CollectionUtils.isEmpty(linkRecordList)) {
            return;
        }
        // 判断是否树形表格
        JSONObject treeTableWidget = linkRecordList.stream().filter(v -> {
            Boolean isSelf = v.getBoolean("isSelf");
            return isSelf != null && isSelf;
        }).findFirst().orElse(null);
        if (treeTableWidget == null) {
            return;
        }
        // The self-referencing link record (isSelf) acts as the parent pointer, and its first id
        // is the parent. Parents carry a __HAS_CHILD flag.
        String model = treeTableWidget.getString("model");

        // 新数据的父级
        JSONArray parentDataIds = newData.getDesformData().getJSONArray(model);
        String parentDataId = CollectionUtils.isEmpty(parentDataIds) ? null : parentDataIds.getString(0);
        boolean hasParent = oConvertUtils.isNotEmpty(parentDataId);

        // 旧数据需判断上一级是否还存在其他子节点，如果没有，则父级去除子节点标记
        JSONArray oldParentDataIds = oldData == null ? null : oldData.getDesformData().getJSONArray(model);
        String oldParentDataId = CollectionUtils.isEmpty(oldParentDataIds) ? null : oldParentDataIds.getString(0);
        boolean hasOldParent = oConvertUtils.isNotEmpty(oldParentDataId);

        // 父级ID相同，不需要处理
        if (Objects.equals(parentDataId, oldParentDataId)) {
            // An unchanged parent means no flag changes. For LOGIC_DELETE, the branch below is
            // therefore reached only when oldData is null or has a different parent.
            return;
        }
        // 更新项，true标识打标签，false标识去标签
        Map<String, Boolean> updateFlags = new HashMap<>();
        // Add and restore mark the new parent.
        if (actionAdd.equals(action) || actionLogicRestore.equals(action)) {
            // 新增、恢复
            if (hasParent) {
                updateFlags.put(parentDataId, true);
            }
        } else if (actionUpdate.equals(action)) {
            if (hasParent) {
                updateFlags.put(parentDataId, true);
            }
            if (hasOldParent) {
                // On update, the new parent is marked, and the old parent is unmarked when
                // countChildren returns 0. The count is taken at this moment, so the record must
                // already be saved under its new parent.
                Long childCount = countChildren(desformCode, model, oldParentDataId);
                if (childCount == 0) {
                    updateFlags.put(oldParentDataId, false);
                }
            }
        }else if(actionLogicDelete.equals(action)) {
            if(hasParent) {
                // On logical delete, the parent is unmarked when countChildren finds no children
                // left.
                Long childCount = countChildren(desformCode, model, parentDataId);
                if (childCount == 0) {
                    updateFlags.put(parentDataId, false);
                }
            }
        }
        if(updateFlags.isEmpty()) {
            return;
        }
        // Each flag is written through updateById with data holding only __HAS_CHILD. Other
        // actions, such as DELETE, change no flag.
        for (Map.Entry<String, Boolean> entry : updateFlags.entrySet()) {
            DesignFormData updateData = new DesignFormData();
            updateData.setId(entry.getKey());
            updateData.setDesformCode(desformCode);
            updateData.setDesformData(new JSONObject());
            updateData.getDesformData().put("__HAS_CHILD", entry.getValue());
            this.updateById(updateData);
        }
    }

    protected DesformSuperQueryGroup buildParentQuery(String parentField, String parentId) {
        DesformSuperQuery superQuery = new DesformSuperQuery();
        // Builds a query for records whose link-record field parentField matches parentId under
        // the IN rule, which finds the children of that parent.
        superQuery.add(new SuperQueryItem("link-record", parentField, parentId, QueryRuleEnum.IN));

        return DesformQueryUtils.wrapSuperQueryGroup(superQuery);
    }

    protected abstract Long countChildren(String desformCode, String childLinkField, String parentId);

    /**
     * 通过id查询表单数据，主要用于JimuReport数据集
     * 该方法进行transl、filter
     */
    public JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String id, boolean transl) {
        // Reads page 1 with size 1 and an id, so queryReportData returns that single record.
        QueryResult res = this.queryReportData(idOrCode, id, 1, 1, transl);
        if (CollectionUtils.isEmpty(res.records)) {
            return null;
        }
        return res.records.get(0);
    }

    protected JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String id) throws Exception {
        return this.queryJmReportDataById(idOrCode, id, true);
    }

    /**
     * 查询表单数据的分页
     */
    protected Page<JSONObject> queryJmReportDataList(String desformCode, int pageNo, int pageSize) {
        // List form without an id; the page carries the total from queryPage2.
        QueryResult res = this.queryReportData(new IdOrCodeParam(null, desformCode), null, pageNo, pageSize, true);
        if (CollectionUtils.isEmpty(res.records)) {
            return null;
        }
        Page<JSONObject> page = new Page<>(pageNo, pageSize);
        page.setTotal(res.total);
        page.setRecords(res.records);
        return page;
    }

    /**
     * Carries the form, the converted rows and the total from queryReportData to its callers.
     * total stays 0 for single-record reads.
     */
    private static class QueryResult {
        public DesignForm designForm;
        public List<JSONObject> records;
        public long total;
    }
    private QueryResult queryReportData(IdOrCodeParam idOrCode, String id, int pageNo, int pageSize, boolean transl) {
        QueryResult res = new QueryResult();

        // 表单类型、code、编码等信息
        res.designForm = desformService.getByIdOrCode(idOrCode);
        if (res.designForm == null) {
            throw new JeecgBootException("表单[" + idOrCode.getValue() + "]不存在");
        }

        // 验证租户
        if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
            // With tenant control on, the form must have a tenant, and it must be one of the
            // user's comma-separated relTenantIds. Example: relTenantIds "1,3" accepts tenant 3
            // and rejects tenant 2.
            Integer formTenantId = res.designForm.getTenantId();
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

        boolean hasId = oConvertUtils.isNotEmpty(id);
        String desformCode = res.designForm.getDesformCode();

        List<DesignFormData> formDataList = new ArrayList<>();
        // An id reads one record; otherwise a page is read and its total kept.
        if (hasId) {
            DesignFormData designFormData = getById(desformCode, id);
            if (designFormData != null) {
                formDataList.add(designFormData);
            }
        } else {
            Page<DesignFormData> page = new Page<>(pageNo, pageSize);
            Page<DesignFormData> getPage = queryPage2(page, desformCode);
            List<DesignFormData> records = getPage.getRecords();
            res.total = getPage.getTotal();
            if (records != null && !records.isEmpty()) {
                formDataList.addAll(records);
            }
        }
        // Finding no rows is an error, not an empty result.
        if(formDataList.isEmpty()) {
            if (hasId) {
                throw new JeecgBootException("表单数据[" + id + "]不存在");
            } else {
                throw new JeecgBootException("表单暂无可用数据");
            }
        }

        if (transl) {
            TranslateConfig translConfig = new TranslateConfig();
            // 文件仅返回名称
            translConfig.setFileUploadOnlyName(true);
            // File uploads are translated to names only, and link records get their texts and
            // _dictRecords.
            translService.translateFormDataListWithConfig(res.designForm, formDataList, translConfig);
            queryLinkFieldData(res.designForm, formDataList, true);
        }

        // 取出DesformData
        res.records = formDataList.stream().map(DesignFormData::getDesformData).collect(Collectors.toList());

        // 重点: 过滤未配置的字段 或 特殊格式化
        DesformWidgetList widgetList = DesformWidgetUtil.loadWidgetList(res.designForm);
        if (widgetList == null) {
            return res;
        }

        // JSONObject转表单数据格式
        List<Map<String, Object>> dataMapList = res.records.stream().map(JSONObject::getInnerMap).collect(Collectors.toList());
        // The inner maps of the JSON rows are converted in place for the main widgets, then each
        // row is wrapped, filtered and renamed.
        DesformDataConverter.convertRecords(1, dataMapList, widgetList.main);
        // Filter and translate on the converted objects
        res.records = dataMapList.stream().map(dataMap -> {
            JSONObject data = new JSONObject(dataMap);
            this.filterAndTranslateData(data, widgetList.main, transl);
            return data;
        }).collect(Collectors.toList());
        return res;
    }

    private boolean containsModel(List<DesformWidget> widgetList, String key) {
        for (DesformWidget widget : widgetList) {
            if (widget.getModel().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 过滤并翻译数据
     */
    protected void filterAndTranslateData(JSONObject data, List<DesformWidget> widgetList, boolean transl) {
        // 处理条形码组件
        if (widgetList != null) {
            for (DesformWidget widget : widgetList) {
                // Barcode widgets show their source field's value.
                if (WidgetTypes.BARCODE.equals(widget.getType()) && widget.getOptions() != null) {
                    String sourceModel = widget.getOptions().getSourceModel();
                    if (oConvertUtils.isNotEmpty(sourceModel) && data.containsKey(sourceModel)) {
                        data.put(widget.getModel(), data.get(sourceModel));
                    }
                }
            }
        }

        // 关联记录翻译为文本
        if (transl && widgetList != null) {
            for (DesformWidget widget : widgetList) {
                if (!WidgetTypes.LINK_RECORD.equals(widget.getType())) {
                    continue;
                }
                String model = widget.getModel();
                // Link-record texts from _dictRecords are joined by commas into _dictText, which
                // the loop below moves into the field.
                JSONArray records = data.getJSONArray(model + "_dictRecords");
                if (records != null && !records.isEmpty()) {
                    String dictText = records.stream().map(item -> ((JSONObject) item).getString("text")).collect(Collectors.joining(","));
                    data.put(model + "_dictText", dictText);
                }
            }
        }

        // 过滤表单字段，仅返回设计界面字段
        for (String key : data.keySet().stream().sorted().collect(Collectors.toList())) {
            // The loop runs over a sorted copy of the keys, because keys are removed and renamed
            // inside it and a field must come before its _dictText key.
            if (transl) {
                // 判断是否有字典翻译的文本
                String dictTextField = key + "_dictText";
                // Example: status 1 with status_dictText Open makes status Open and removes
                // status_dictText. When the loop reaches that key it finds nothing to move, and
                // its remove does nothing.
                Object dictText = data.get(dictTextField);
                if (oConvertUtils.isNotEmpty(dictText)) {
                    data.put(key, dictText);
                    data.remove(dictTextField);
                }
            }

            // 公共字段不进行filter
            if (!"create_by".equals(key) && !"create_time".equals(key) && !"update_by".equals(key)
                    && !"update_time".equals(key) && !"bpm_status".equals(key)
                    && widgetList != null && !this.containsModel(widgetList, key)) {
                // Keys not matching a widget model are dropped, except the five audit and process
                // fields. With a null widget list, nothing is dropped.
                data.remove(key);
                continue;
            }

            // 替换字段key
            String replaceKey = key;
            // Keys are then renamed by normalizeFieldKey, and the value moves to the new key.
            replaceKey = DesformWidgetUtil.normalizeFieldKey(replaceKey);
            if(!key.equals(replaceKey)) {
                data.put(replaceKey, data.get(key));
                data.remove(key);
            }
        }
    }

    /**
     * 异步执行清理被替换/删除的文件
     * 场景：
     * 1. 编辑工作表数据，将原有文件替换为新文件，需要将原文件删除
     * 2. 删除工作表数据时，需要将所有附件删除
     */
    protected void removeReplacedFilesAsync(DesignForm designForm, DesignFormData oldFormData, DesignFormData newFormData) {
        // 由于异步操作，将关键信息与线程绑定
        String tenantId = TenantContext.getTenant();
        // Tenant and token are captured for the pool thread and cleared afterwards. The records
        // are passed as given rather than copied, so the task reads whatever state they hold when
        // it runs.
        String token = TokenUtils.getTokenByRequest();
        executorService.execute(() -> {
            try {
                UserTokenContext.setToken(token);
                TenantContext.setTenant(tenantId);
                this.removeReplacedFiles(designForm, oldFormData, newFormData);
            } finally {
                UserTokenContext.remove();
                TenantContext.clear();
            }
        });
    }

    /**
     * 后台执行清理被替换/删除的文件
     * 当newFormData为null时，认为是删除操作
     */
    protected void removeReplacedFiles(DesignForm designForm, DesignFormData oldFormData, DesignFormData newFormData) {
        if (designForm == null) {
            return;
        }
        JSONObject designJson = DesformWidgetUtil.parseDesignJson(designForm);
        JSONArray designList = DesformWidgetUtil.getWidgetArray(designJson);
        if (designList == null) {
            return;
        }
        if (oldFormData == null) {
            return;
        }

        // 若无新数据，认为是删除操作
        JSONObject oldData = oldFormData.getDesformData();
        if (oldData == null || oldData.isEmpty()) {
            return;
        }
        // A null newFormData means deletion: the old data is compared against an empty object, so
        // every old file is removed.
        JSONObject newData = newFormData != null ? newFormData.getDesformData() : null;
        if (newData == null) {
            newData = new JSONObject();
        }

        List<DesformWidget> fileWidgets = DesformWidgetUtil.filterWidgetsByType(designList, new WidgetTypes[]{WidgetTypes.FILE_UPLOAD, WidgetTypes.IMGUPLOAD});
        if (fileWidgets.isEmpty()) {
            return;
        }

        for (DesformWidget widget : fileWidgets) {
            String model = widget.getModel();
            // Old and new values are read as url lists, and an old url missing from the new list
            // is removed. Example: old [u1,u2] and new [u2,u3] remove u1.
            List<String> oldFileUrls = readIdList(oldData, model);
            if (CollectionUtils.isEmpty(oldFileUrls)) {
                continue;
            }
            List<String> newFileUrls = readIdList(newData, model);
            List<String> removeFileUrls = new ArrayList<>();
            // 若原文件不包含在新文件列表中，加上旧的key
            for (String oldFileId : oldFileUrls) {
                if (oConvertUtils.isEmpty(oldFileId)) {
                    continue;
                }
                if (newFileUrls == null || !newFileUrls.contains(oldFileId)) {
                    removeFileUrls.add(oldFileId);
                }
            }
            if (!removeFileUrls.isEmpty()) {
                FileRemover.removeFiles(removeFileUrls);
            }
        }
    }

    /**
     * 下拉组件的关联数据源配置
     */
    protected static class LinkDataSource {
        /**
         * Source form code, the linkModel of the first linkage, and the raw linkDataConfig used
         * for building filters.
         */
        public final String sourceCode;
        public final String linkModel;
        public final JSONObject linkDataConfig;

        public LinkDataSource(String sourceCode, String linkModel, JSONObject linkDataConfig) {
            this.sourceCode = sourceCode;
            this.linkModel = linkModel;
            this.linkDataConfig = linkDataConfig;
        }
    }

    protected LinkDataSource getLinkDataSource(String desformCode, String fieldModel) {
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            log.warn("查询工作表 drop-down: 未找到表单 desformCode={}", desformCode);
            return null;
        }
        String designJson = designForm.getDesformDesignJson();
        if (oConvertUtils.isEmpty(designJson)) {
            return null;
        }
        JSONObject designObj = JSON.parseObject(designJson);
        JSONArray dataList = designObj.getJSONArray("list");
        if (dataList == null) {
            return null;
        }
        JSONObject widgetJson = this.findWidgetByModel(dataList, fieldModel);
        if (widgetJson == null) {
            log.warn("查询工作表 drop-down: 未找到 widget model={}", fieldModel);
            return null;
        }
        JSONObject options = widgetJson.getJSONObject("options");
        // Only widgets whose options.remote is "linkData" have a link data source. Any missing
        // piece along the way yields null.
        if (options == null || !"linkData".equals(options.getString("remote"))) {
            return null;
        }
        JSONObject linkDataConfig = options.getJSONObject("linkDataConfig");
        if (linkDataConfig == null) {
            return null;
        }
        String sourceCode = linkDataConfig.getString("desformCode");
        JSONArray linkages = linkDataConfig.getJSONArray("linkages");
        if (oConvertUtils.isEmpty(sourceCode) || linkages == null || linkages.isEmpty()) {
            return null;
        }
        // Only the first linkage is used.
        String linkModel = linkages.getJSONObject(0).getString("linkModel");
        if (oConvertUtils.isEmpty(linkModel)) {
            return null;
        }
        return new LinkDataSource(sourceCode, linkModel, linkDataConfig);
    }

    protected DesformSuperQuery buildLinkDataQuery(JSONObject linkDataConfig) {
        JSONArray rules = linkDataConfig.getJSONArray("rules");
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        List<SuperQueryItem> queryItems = new ArrayList<>();
        for (int i = 0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            // Only fixed-value rules with a non-empty first value become query items; other rules
            // are skipped.
            if (!"fixed".equals(rule.getString("valueType"))) {
                continue;
            }
            JSONArray values = rule.getJSONArray("value");
            if (values == null || values.isEmpty()) {
                continue;
            }
            String val = values.getString(0);
            if (oConvertUtils.isEmpty(val)) {
                continue;
            }
            JSONObject itemJson = new JSONObject();
            itemJson.put("field", rule.getString("model"));
            // The rule name is lower-cased and the sqParam type passed along. Example: {model:
            // status, rule: EQ, value: ["1"]} becomes field status, rule eq, val 1.
            itemJson.put("rule", rule.getString("rule").toLowerCase());
            itemJson.put("val", val);
            JSONObject sqParam = rule.getJSONObject("sqParam");
            if (sqParam != null) {
                itemJson.put("type", sqParam.getString("type"));
            }
            queryItems.add(new SuperQueryItem(itemJson));
        }
        if (queryItems.isEmpty()) {
            return null;
        }
        String matchType = linkDataConfig.getString("matchType");
        // Any matchType other than OR, compared case-insensitively, gives AND. The method returns
        // null when no rule qualified.
        MatchTypeEnum matchTypeEnum = "OR".equalsIgnoreCase(matchType) ? MatchTypeEnum.OR : MatchTypeEnum.AND;
        DesformSuperQuery superQuery = new DesformSuperQuery();
        superQuery.setMatchType(matchTypeEnum);
        superQuery.addAll(queryItems);
        return superQuery;
    }

    private JSONObject findWidgetByModel(JSONArray dataList, String fieldModel) {
        if (dataList == null || oConvertUtils.isEmpty(fieldModel)) {
            return null;
        }
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject item = dataList.getJSONObject(i);
            if (item == null) {
                continue;
            }
            Boolean isContainer = item.getBoolean("isContainer");
            // Non-container items match by model. Containers are searched depth-first through each
            // grid column's list, the card's own list when there are no columns, and each tab
            // pane's list. The first match wins, and containers themselves never match.
            if (isContainer == null || !isContainer) {
                if (fieldModel.equals(item.getString("model"))) {
                    return item;
                }
                continue;
            }
            JSONArray columns = item.getJSONArray("columns");
            if (columns != null) {
                for (int j = 0; j < columns.size(); j++) {
                    JSONObject column = columns.getJSONObject(j);
                    JSONObject found = this.findWidgetByModel(column.getJSONArray("list"), fieldModel);
                    if (found != null) {
                        return found;
                    }
                }
            }
            JSONArray cardList = item.getJSONArray("list");
            if (cardList != null && columns == null) {
                JSONObject found = this.findWidgetByModel(cardList, fieldModel);
                if (found != null) {
                    return found;
                }
            }
            JSONArray panes = item.getJSONArray("panes");
            if (panes != null) {
                for (int j = 0; j < panes.size(); j++) {
                    JSONObject pane = panes.getJSONObject(j);
                    JSONObject found = this.findWidgetByModel(pane.getJSONArray("list"), fieldModel);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    public JSONObject translateOneData(DesignForm designForm, DesignFormData data) {
        return translService.translateFormData(designForm, data);
    }

    public Map<String, List<DictModel>> translateColumns(List<TranslateItem> transList) {
        // Starts from the user and department options built by translService. The distinct
        // dictionary codes are fetched in one getManyDictItems call and mapped to each item's key,
        // replacing any earlier entry with that key. Example: two items with the code sex share
        // one fetch, and both keys get the same list.
        Map<String, List<DictModel>> result = new HashMap<>(translService.buildUserDepartDictMap(transList));
        List<String> dictCodes = transList.stream().map(TranslateItem::getDictCode).filter(oConvertUtils::isNotEmpty).distinct().collect(Collectors.toList());
        if (!dictCodes.isEmpty()) {
            Map<String, List<DictModel>> dicts = sysBaseApi.getManyDictItems(dictCodes);
            for (TranslateItem item : transList) {
                if (oConvertUtils.isNotEmpty(item.getDictCode()) && dicts.get(item.getDictCode()) != null) {
                    result.put(item.getKey(), dicts.get(item.getDictCode()));
                }
            }
        }
        return result;
    }
}

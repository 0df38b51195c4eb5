/*
 * Holds the storage-independent logic for designer-form records. Subclasses supply the primitive
 * reads and writes (getById, getByIds, queryJsonByIds, saveBatch, updateById, deleteByIds,
 * countChildren and others), and the shared methods here build on them. Import runs auto
 * numbering, recalculation and optional mirroring into an Online form before handing rows to
 * saveBatch. Read paths resolve linked-record and link-field display text, with a per-thread depth
 * limit on nested lookups. Change logs and file cleanup run on one static thread pool. The
 * auto-number entry points are all synchronized on the service instance, so counter
 * read-increment-write cycles from one instance do not interleave.
 */
package org.jeecg.modules.online.desform.datafactory.inter.service.formdata;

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
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.handler.widget.WidgetDataProcessor;
import org.jeecg.modules.online.desform.traverse.visitor.WidgetVisitor;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.function.util.FunctionUtil;
import org.jeecg.modules.online.desform.mongo.util.MongoFieldUtil;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.service.IDesignFormVersionService;
import org.jeecg.modules.online.desform.service.oa.OaSignService;
import org.jeecg.modules.online.desform.translation.DesformTranslService;
import org.jeecg.modules.online.desform.translation.helper.DesformTranslHelper;
import org.jeecg.modules.online.desform.translation.model.DesformDependResult;
import org.jeecg.modules.online.desform.translation.model.DesformTranslConfig;
import org.jeecg.modules.online.desform.util.AutoNumberUtil;
import org.jeecg.modules.online.desform.util.DesformFileCleaner;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformUtils;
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
 * <p>表单数据服务抽象类</p>
 */
@Slf4j
public abstract class AbstractDesformDataService {

    /**
     * Collaborators are set once by the constructor and never reassigned; every shared method and
     * every subclass reaches storage, Redis, translation and the Online and process APIs through
     * these fields.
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

    protected AbstractDesformDataService(
            JeecgBaseConfig jeecgBaseConfig,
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
     * 单条数据添加
     *
     * @param entity 数据实体对象
     * @return 添加结果
     */
    public abstract Result<?> addOne(DesignFormData entity);

    /**
     * 根据主键id删除数据
     *
     * @param desformCode 表单编号
     * @param ids 数据库主键id集合
     */
    protected abstract boolean deleteByIds(String desformCode, Collection<String> ids);

    /**
     * 根据表单编号分页查询
     *
     * @param pageReq    分页条件
     * @param desformCode 表单编号
     * @return 分页查询结果
     */
    protected abstract Page<DesignFormData> queryPageByCode(Page<DesignFormData> pageReq,
                                                         String desformCode);

    /**
     * 根据id集合批量查询
     *
     * @param desformCode 表单编号
     * @param ids 表单数据id集合
     * @return 表单数据集合
     */
    protected abstract List<DesignFormData> getByIds(String desformCode, Collection<String> ids);

    /**
     * 根据id和表单编号查询数据
     *
     * @param desformCode 表单编号
     * @param id 表单数据id
     * @return 表单数据
     */
    protected abstract DesignFormData getById(String desformCode, String id);

    /**
     * 更新数据
     *
     * @param entity 数据实体类
     * @return 更新结果
     */
    protected abstract boolean updateById(DesignFormData entity);

    /**
     * 同步当前版本，当出现没有创建版本时，自动创建新版本
     *
     * @param desformCode 表单编号
     * @param id 表单数据编号
     */
    public boolean syncCurrentVersion(String desformCode, String id) {
        // Returns false when the record does not exist, or when a version has to be created but
        // the form definition cannot be found.
        DesignFormData designFormData = getById(desformCode, id);
        if (designFormData == null) {
            return false;
        }
        // A null result makes the method create a version from the current form definition; the
        // number it returns is then compared with the record's version like any existing one.
        Integer version = desformVersionService.queryLatestVersionIfNoChange(desformCode);
        if (version == null) {
            DesignForm designForm = desformService.getByCode(desformCode);
            if (designForm == null) {
                return false;
            }
            // -------------- 没有生成版本记录，创建新的版本记录 -------------
            version = desformVersionService.createVersion(designForm, "流程发起自动创建");
        }
        // 当前版本一样，不管
        if (Objects.equals(version, designFormData.getDesformVersion())) {
            // Returns true without writing anything when the record already carries the resolved
            // version number.
            return true;
        }
        // -------------- 更新版本号 -------------
        DesignFormData updateData = new DesignFormData();
        // Only id, code, version and a one-key JSON holding desform_version are filled in, so
        // updateById receives a partial entity; how the untouched fields are kept is up to the
        // subclass implementation.
        updateData.setId(id);
        updateData.setDesformCode(desformCode);
        updateData.setDesformVersion(version);
        JSONObject dataJson = new JSONObject();
        dataJson.put("desform_version", version);
        updateData.setDesformData(dataJson);
        return updateById(updateData);
    }

    /**
     * 根据表单编号和id集合查询表单数据(返回json数据)
     *
     * @param code 表单编号
     * @param ids id集合
     * @return 数据集合
     */
    protected abstract List<JSONObject> queryJsonByIds(String code, List<String> ids);

    /**
     * 批量保存表单数据
     *
     * @param code 表单编号
     * @param entityList 数据集合
     */
    protected abstract boolean saveBatch(String code, Collection<DesignFormData> entityList);

    /**
     * 校验字段是否唯一
     *
     * @param desformCode 表单编号
     * @return false 不唯一，true 唯一
     */
    public abstract boolean checkUniqueForField(String desformCode, String fieldModel, String value, String id);

    /**
     * 保存Excel导入的数据
     *
     * @param designForm 表单信息
     * @param entityList 数据集合
     */
    public boolean saveBatchByImport(DesignForm designForm, Collection<JSONObject> entityList, boolean triggerProcess) {
        // The design JSON is parsed once for the whole import, and auto numbers are written into
        // every raw row before any entity is built, because each row is serialized into its
        // entity's JSON string inside the loop.
        List<DesignFormData> formData = new ArrayList<>();
        // Built lazily on the first row that needs Online sync and reused for the rest of the
        // import, so the design list is parsed at most once here.
        JSONArray dataList = null;
        // 查询特殊字段如自动编号、文本拼装、汇总
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformUtils.findSpecialWidgets(designList);
        // One call covers all rows, so the numbers for the whole import are assigned while holding
        // the instance lock once.
        applyAutoNumberForImport(designForm.getDesformCode(), specialWidgets.get(WidgetTypes.AUTO_NUMBER), entityList);
        for (JSONObject entity: entityList){
            DesignFormData data = new DesignFormData();
            data.setDesformId(designForm.getId());
            data.setDesformCode(designForm.getDesformCode());
            data.setDesformName(designForm.getDesformName());
            data.setOnlineFormCode(designForm.getCgformCode());
            data.setDesformDataJson(entity.toJSONString());
            data.setTriggerProcess(triggerProcess);
            // 特殊处理导入的id字段
            String id = IdWorker.getIdStr();
            entity.put("_id",id);
            data.setImportDataId(id);
            // Rows without a del_flag column are saved with DEL_FLAG_0.
            Integer delFlag = entity.getInteger("del_flag");
            if(delFlag == null) {
                delFlag = CommonConstant.DEL_FLAG_0;
            }
            data.setDelFlag(delFlag);
            // 因为Excel导入时存在计算模块，如金额的单位换算这里执行计算模块
            recalculateAll(data);
            // 同步online表单
            if (StringUtils.isNotBlank(designForm.getCgformCode())) {
                String onlineFormCode = designForm.getCgformCode();
                // A failed Online write is only logged; the row is still added to the batch, just
                // without an Online record id.
                try {
                    if(dataList == null) {
                        dataList = DesformUtils.getDesignList(designForm);
                    }
                    // Online表单同步写入逻辑
                    saveToOnlineForm(data, dataList, HttpMethod.POST);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
            formData.add(data);
        }
        // All rows go to storage in a single saveBatch call, and its result is returned as is.
        return saveBatch(designForm.getDesformCode(), formData);
    }

    /**
     * Mirrors one record into its Online form and stores the returned Online id on the record;
     * nothing happens when the record has no Online form code. POST creates a row, any other
     * method updates the row named by the record's stored Online id. The JSON is flattened first,
     * widget values are reshaped for Online, link-record ids are mapped to Online ids, and a
     * response that parses as JSON with success false is thrown as a JeecgBootBizTipException
     * carrying the response message.
     */
    protected void saveToOnlineForm(DesignFormData designFormData, JSONArray dataList, HttpMethod method) throws Exception{
        String onlineFormCode = designFormData.getOnlineFormCode();
        if (oConvertUtils.isNotEmpty(onlineFormCode)) {
            JSONObject onlinePostJson = JSON.parseObject(designFormData.getDesformDataJson());
            // Nested objects and arrays are turned into JSON strings so every key holds a scalar;
            // formatWidgetValues later re-parses each value with JSON.parse on its string form to
            // get the structure back.
            for (String key: onlinePostJson.keySet()){
                Object item = onlinePostJson.get(key);
                if(item instanceof JSONObject || item instanceof JSONArray) {
                    onlinePostJson.put(key, JSON.toJSONString(item));
                }
            }

            // Splits the design into main-form widgets and per-sub-table widget lists, which drive
            // the formatting below.
            DesformWidgetList widgetList = DesformUtils.getWidgetList(dataList);
            this.formatWidgetValues(onlinePostJson, widgetList.main);
            // 同步关联子表数据
            for (String subKey : widgetList.sub.keySet()) {
                // The sub-table value was stringified above; getJSONArray turns it back into an
                // array, each row is reshaped with that sub-table's widgets, and the array is put
                // back in place of the string.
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

            // 转换直接关联记录字段id
            convertLinkRecordIds(onlinePostJson, widgetList.main);

            String cgformId;
            if (method == HttpMethod.POST) {
                cgformId = onlineBaseExtApi.cgformPostCrazyForm(onlineFormCode, onlinePostJson);
            } else {
                onlinePostJson.put("id", designFormData.getOnlineFormDataId());
                cgformId = onlineBaseExtApi.cgformPutCrazyForm(onlineFormCode, onlinePostJson);
            }

            // The Online API answers with a string; when it does not parse as JSON it is taken as
            // the new row id. When it parses and success is missing or true, the whole string is
            // stored as the Online id.
            JSONObject cgformRes = null;
            try {
                cgformRes = JSON.parseObject(cgformId);
            } catch (Exception ignore) {}
            if (cgformRes != null) {
                Boolean success = cgformRes.getBoolean("success");
                if (success == null || success) {
                    designFormData.setOnlineFormDataId(cgformId);
                } else {
                    throw new JeecgBootBizTipException(cgformRes.getString("message"));
                }
            } else {
                designFormData.setOnlineFormDataId(cgformId);
            }
        }
    }

    /**
     * 转换直接关联记录字段id
     *
     * @param dataJson json值
     * @param widgetList 表单控件
     */
    protected void convertLinkRecordIds(JSONObject dataJson, List<DesformWidget> widgetList) {
        // For each link-record widget, the comma-separated ids are loaded from the widget's source
        // form and replaced by those records' Online ids. For example "a,b", where a has Online id
        // 10 and b has none, becomes "10"; when none of the ids load, the field becomes an empty
        // string.
        if (CollectionUtils.isEmpty(widgetList)) {
            return;
        }
        for (DesformWidget widget : widgetList) {
            if (!WidgetTypes.LINK_RECORD.equals(widget.getType())) {
                continue;
            }
            String model = widget.getModel();
            String dataIds = dataJson.getString(model);
            if (oConvertUtils.isEmpty(dataIds)) {
                continue;
            }
            String sourceCode = widget.getOptions().getSourceCode();
            String[] dataIdArr = dataIds.split(",");
            List<DesignFormData> dataList = this.getByIds(sourceCode, Arrays.asList(dataIdArr));
            if (oConvertUtils.isEmpty(dataList)) {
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
     * Reshapes each widget's value into the form Online stores, then moves any model written as
     * prefix#field into a one-row sub-table entry. Any exception while reshaping one widget, such
     * as a cast when the value is not the expected array, leaves that value unchanged and moves on
     * to the next widget.
     */
    protected void formatWidgetValues(JSONObject dataJson, List<DesformWidget> widgetList) {
        for (DesformWidget widget : widgetList) {
            WidgetTypes type = widget.getType();
            String model = widget.getModel();
            try {
                // A missing key gives null here; each branch below assumes the parsed shape for
                // its widget type and relies on the catch when the value does not fit.
                Object parseData = JSON.parse(dataJson.getString(model));
                // Online不支持多选的复选框处理
                if (type == WidgetTypes.CHECKBOX || type == WidgetTypes.SELECT) {
                    // Multi-choice arrays become comma strings, for example ["a","b"] becomes
                    // "a,b".
                    List<String> data = ((JSONArray)parseData).toJavaList(String.class);
                    dataJson.put(model, String.join(",", data));
                }
                // Online文件控件只保留url
                else if (type == WidgetTypes.IMGUPLOAD || type == WidgetTypes.FILE_UPLOAD) {
                    // Only the url of each file object is kept, for example two uploads with urls
                    // u1 and u2 become "u1,u2".
                    List<String> data = ((JSONArray)parseData).stream()
                            .map(v -> ((JSONObject)v).getString("url"))
                            .collect(Collectors.toList());
                    dataJson.put(model, String.join(",", data));
                }
                else if (type == WidgetTypes.DATE) {
                    // Only dates stored as epoch milliseconds are rewritten, as text in the
                    // widget's format; the quarter and week display formats are replaced by the
                    // DateUtils.date_sdf pattern before formatting.
                    if (widget.getOptions().getTimestamp()) {
                        String format = widget.getOptions().getFormat();
                        if ("yyyy-[Q]Q".equals(format) || "yyyy-WW周".equals(format)) {
                            format = DateUtils.date_sdf.get().toPattern();
                        }
                        dataJson.put(model, DateUtils.formatDate(new Date(Long.parseLong(parseData.toString())), format));
                    }
                }
                // Online不支持用户控件、部门控件、关联数据控件多选处理
                else if (type == WidgetTypes.SELECT_USER || type == WidgetTypes.SELECT_DEPART
                        || type == WidgetTypes.ORG_ROLE || type == WidgetTypes.TABLE_DICT
                        || type == WidgetTypes.LINK_RECORD || type == WidgetTypes.SELECT_TREE) {
                    // Scalar values are left as they are; only arrays are joined into a comma
                    // string.
                    if (parseData instanceof List) {
                        List<String> data = ((JSONArray)parseData).toJavaList(String.class);
                        dataJson.put(model, String.join(",", data));
                    }
                }
                // Online不支持“分类联动”控件，需要追加关联字段
                else if (WidgetTypes.CATEGORY_LINKAGE == type) {
                    fillCategoryLinkFields(dataJson, widget, parseData);
                }
                // 解析经纬度处理
                else if (parseData != null && type == WidgetTypes.LOCATION) {
                    // A location object becomes "title - address"; a missing part appears as the
                    // text null through string concatenation.
                    JSONObject dataTemp = (JSONObject) parseData;
                    String title = dataTemp.getString("title");
                    String address = dataTemp.getString("address");
                    dataJson.put(model, title + " - " + address);
                }
            } catch (Exception ignored) {}

            // 同步子表数据
            if (model.contains("#")) {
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
     * 填充分类联动字段（按顺序将各级分类值赋给控件字段及online_linkField配置的字段）
     *
     * @param dataJson 数据json
     * @param widget 分类联动控件
     * @param parseData 联动数据
     */
    private void fillCategoryLinkFields(JSONObject dataJson, DesformWidget widget, Object parseData) {
        // Values are assigned by position to the widget's own model followed by the trimmed,
        // non-empty names in the category's online_linkField setting. For example values ["A","B"]
        // with model cat and setting "f1, f2" give cat=A, f1=B and f2=null; the null is still put
        // because Online expects every field to be present.
        if (parseData instanceof List && widget.getOptions() != null) {
            JSONObject category = widget.getOptions().getCategory();
            if (category == null) {
                return;
            }
            List<String> values = ((JSONArray) parseData).toJavaList(String.class);
            // 追加联动字段
            List<String> fields = new ArrayList<>();
            fields.add(widget.getModel());
            String onlineLinkField = category.getString(onlineLinkFieldKey);
            if (oConvertUtils.isNotEmpty(onlineLinkField)) {
                fields.addAll(Arrays.stream(onlineLinkField.split(","))
                        .map(String::trim)
                        .filter(oConvertUtils::isNotEmpty)
                        .toList());
            }
            // 缺省分类后面的字段传null塞入json，Online后台保存需要所有控件字段存在
            for (int i = 0; i < fields.size(); i++) {
                dataJson.put(fields.get(i), i < values.size() ? values.get(i) : null);
            }
        }
    }

    /**
     * Sends a process signal only when isTriggerProcess is true and a signal API bean is present,
     * using the username taken from the current request token. Delete and update actions pass a
     * copy of the old record as a DesignFormDataVo; other actions pass null. A missing bean or an
     * exception whose class name contains feign.FeignException is logged as a warning, while any
     * other runtime exception is rethrown.
     */
    protected void triggerProcessSignal(String action, DesignFormData oldFormData, String formKey, Boolean isTriggerProcess) {
        try {
            if (isTriggerProcess && signalProcessStartApi != null) {
                log.info(" 触发简流事件 formKey={}，action={},data={}，isTriggerProcess={}", formKey, action, oldFormData, isTriggerProcess);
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
        } catch (NoSuchBeanDefinitionException notFoundException) {
            log.warn("低代码模式无简流模块，不支持触发流程信号！");
        } catch (RuntimeException ex) {
            if (ex.getClass().getName().contains("feign.FeignException")) {
                log.warn("低代码模式无简流微服务，不支持触发流程信号！");
            } else {
                throw ex;
            }
        }
    }

    /**
     * Saves the temporary linked records carried under __LINK_RECORD_TEMP_DATA__, each pack naming
     * a model, a source form code and a list of row JSONs. Rows are added one by one with addOne,
     * and on the first failure every row saved so far in this call is deleted per form code and
     * false is returned, leaving the record unchanged. On success each model's temp- ids are
     * replaced by the new ids, the temporary key is removed and the record's JSON string is
     * rewritten.
     */
    protected boolean saveLinkRecordTempData(DesignFormData designFormData) {
        JSONObject desformData = designFormData.getDesformData();
        JSONArray tempData = desformData.getJSONArray("__LINK_RECORD_TEMP_DATA__");
        Map<String, List<String>> successMap = new HashMap<>();
        if (tempData != null && !tempData.isEmpty()) {
            for (int i = 0; i < tempData.size(); i++) {
                // addOne is expected to fill the entity's id, since that id is collected both as
                // the new link value and for rollback.
                LinkRecordTempDataVo temp = tempData.getObject(i, LinkRecordTempDataVo.class);
                List<JSONObject> dataList = temp.getDataList();
                List<String> newDataIds = new ArrayList<>();
                for (JSONObject data : dataList) {
                    DesignFormData entity = new DesignFormData();
                    entity.setDesformCode(temp.getDesformCode());
                    entity.setDesformDataJson(data.toJSONString());
                    Result<?> result = addOne(entity);
                    if (!result.isSuccess()) {
                        log.error("关联记录的临时数据保存失败：{}", result.getMessage());
                        // 回滚已保存的数据
                        AtomicInteger count = new AtomicInteger();
                        // The counter lives in an AtomicInteger only because the lambda needs a
                        // mutable holder; it totals the deleted ids for the log line.
                        successMap.forEach((key, value) -> {
                            count.set(count.get() + value.size());
                            deleteByIds(key, value);
                        });
                        log.error("关联记录的临时数据保存失败，已回滚 {} 条数据", count.get());
                        return false;
                    }
                    newDataIds.add(entity.getId());
                    successMap.computeIfAbsent(temp.getDesformCode(), k -> new ArrayList<>())
                            .add(entity.getId());
                }
                // 更新关联记录字段数据
                List<String> oldDataIds = desformData.getJSONArray(temp.getModel()).toJavaList(String.class);
                // 移除临时ID
                oldDataIds = oldDataIds.stream()
                        .filter(id -> !id.startsWith("temp-"))
                        .collect(Collectors.toList());
                oldDataIds.addAll(newDataIds);
                desformData.put(temp.getModel(), oldDataIds);
            }
            desformData.remove("__LINK_RECORD_TEMP_DATA__");
            designFormData.setDesformDataJson(desformData.toJSONString());
        }
        return true;
    }

    /**
     * Plain entry for main-form auto numbers outside the process path, that is, for widgets that
     * generate on add.
     */
    protected synchronized void applyAutoNumber(String desformCode, List<JSONObject> widgets, DesignFormData designFormData) {
        applyAutoNumberForProcess(desformCode, widgets, designFormData, false);
    }

    /**
     * Parses the record's JSON string into a fresh object, fills the numbers into it and writes
     * the string back, so the record's JSON string is the value that gets updated here. A null or
     * empty widget list returns without touching the record.
     */
    protected synchronized void applyAutoNumberForProcess(String desformCode, List<JSONObject> widgets, DesignFormData designFormData, boolean fromProcess) {
        if (widgets == null || widgets.isEmpty()) {
            return;
        }
        JSONObject dataJson = JSON.parseObject(designFormData.getDesformDataJson());
        applyAutoNumberTargets(
                desformCode,
                AutoNumberUtil.collectTargets(widgets, Collections.singletonList(dataJson)),
                fromProcess);
        designFormData.setDesformDataJson(dataJson.toJSONString());
    }

    /**
     * Sub-table targets are collected from the new data and the old record, so the numbers are
     * written into the row objects those targets point at rather than returned.
     */
    protected synchronized void applySubTableAutoNumber(String desformCode, List<JSONObject> subTableWidgets,
                                                        DesignFormData designFormData,
                                                        DesignFormData oldFormData,
                                                        boolean fromProcess) {
        List<AutoNumberUtil.AutoNumberTarget> targets = AutoNumberUtil.collectSubTableTargets(subTableWidgets,
                designFormData.getDesformData(), oldFormData, fromProcess);
        applyAutoNumberTargets(desformCode, targets, fromProcess);
    }

    /**
     * Builds each target's number from its widget's ordered rules and writes it into the target's
     * data under the widget model. generateOnAdd defaults to true; on the process path only
     * widgets with it false are filled, elsewhere only widgets with it true. Counters are read
     * from Redis per number rule, written back to Redis at once, and the final state of every
     * touched widget is merged into the form's stored auto-number JSON at the end.
     */
    protected synchronized void applyAutoNumberTargets(String desformCode,
                                                       List<AutoNumberUtil.AutoNumberTarget> targets,
                                                       boolean fromProcess) {
        Map<String, JSONObject> autoNumberDbCacheMap = null;
        JSONObject autoNumberCacheJson = new JSONObject();
        for (AutoNumberUtil.AutoNumberTarget target : targets) {
            JSONObject widget = target.getWidget();
            JSONObject options = widget.getJSONObject("options");
            Boolean generateOnAdd = options.getBoolean("generateOnAdd");
            generateOnAdd = generateOnAdd == null || generateOnAdd;
            if (fromProcess ? generateOnAdd : !generateOnAdd) {
                continue;
            }
            String widgetKey = widget.getString("key");
            String model = widget.getString("model");
            JSONArray numberRules = options.getJSONArray("numberRules");
            StringBuilder valueBuilder = new StringBuilder();
            for (int i = 0; i < numberRules.size(); i++) {
                JSONObject rule = numberRules.getJSONObject(i);
                String type = rule.getString("type");
                switch (type) {
                    case "number": {
                        // The configured start is lowered by one because the counter is
                        // incremented before use, so a start of 1 stores 0 and yields 1 on the
                        // first number.
                        int start = rule.getIntValue("start") - 1;
                        Integer mode = rule.getInteger("mode");

                        // 找到缓存值，判断序号
                        String redisKey = "sys:desform:auto-number:" + desformCode + ":" + widgetKey;
                        Object cacheObj = redisUtil.get(redisKey);
                        JSONObject cacheJson;
                        if (cacheObj == null) {
                            // 初始化缓存中的数据
                            if (autoNumberDbCacheMap == null) {
                                autoNumberDbCacheMap = new HashMap<>();
                            }
                            cacheJson = this.loadAutoNumberCache(desformCode, widgetKey, autoNumberDbCacheMap);
                        } else {
                            cacheJson = JSON.parseObject(cacheObj.toString());
                        }
                        // No stored state at all means numbering begins at the configured start.
                        if (cacheJson == null) {
                            // 初始化对象
                            cacheJson = new JSONObject();
                            cacheJson.put("value", start);
                        } else {
                            // 当开始值比当前序号大时使用开始值
                            Integer cacheValue = cacheJson.getInteger("value");
                            // Raising the start above the stored counter makes numbering jump
                            // forward; for example a counter of 5 and a start of 101 store 100, so
                            // the next number is 101.
                            if (start > cacheValue) {
                                log.info("自动编号字段 [{}] 的开始值 [{}] 大于当前序号 [{}]，将使用开始值进行编号",
                                        widgetKey, start + 1, cacheValue);
                                cacheJson.put("value", start);
                            }
                        }

                        // 在设置了重置周期的情况下，判断上次编号时间是否在同一周期内，否则重置序号为开始值
                        Integer reset = rule.getInteger("reset");
                        // A missing time reads as 0, the epoch, so with any reset period the first
                        // number after seeding restarts from the start value.
                        Date lastDate = new Date(cacheJson.getLongValue("time"));
                        if (DesformConstants.RESET_DAY.equals(reset)) {
                            if (!DateUtils.isSameDay(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        } else if (DesformConstants.RESET_WEEK.equals(reset)) {
                            if (!DateUtils.isSameWeek(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        } else if (DesformConstants.RESET_MONTH.equals(reset)) {
                            if (!DateUtils.isSameMonth(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        } else if (DesformConstants.RESET_YEAR.equals(reset)) {
                            if (!DateUtils.isSameYear(lastDate, new Date())) {
                                cacheJson.put("value", start);
                            }
                        }

                        Integer value = cacheJson.getInteger("value");
                        // 递增序号
                        cacheJson.put("value", ++value);
                        // 判断模式，如果是简单递增模式，则序号会随着位数的增加而增长，而流水号模式超出位数时会重置为0
                        if (DesformConstants.MODE_PLAIN.equals(mode)) {
                            valueBuilder.append(value);
                        } else {
                            // Serial mode zero-pads to the configured length, for example length 3
                            // and value 7 give 007. Value 1000 gives 1000, which is longer than 3;
                            // unless continue is set, the text becomes 000 and the stored counter
                            // is reset to 0, so the next number is 001.
                            Integer length = rule.getInteger("length");
                            boolean continueFlag = rule.getBooleanValue("continue");
                            String text = String.format("%0" + length + "d", value);
                            if (text.length() > length && !continueFlag) {
                                text = String.format("%0" + length + "d", 0);
                                cacheJson.put("value", 0);
                            }
                            valueBuilder.append(text);
                        }
                        // The state is written back to Redis immediately, so the next target in
                        // this same loop reads the incremented value; the last state per widget is
                        // also kept for the database write below.
                        cacheJson.put("time", new Date().getTime());
                        redisUtil.set(redisKey, cacheJson.toJSONString(), 0);

                        autoNumberCacheJson.put(widgetKey, cacheJson);
                        break;
                    }
                    case "create_date": {
                        String format = rule.getString("format");
                        // The custom option takes its pattern from formatCustom; an empty pattern
                        // appends nothing.
                        if ("custom".equals(format)) {
                            format = rule.getString("formatCustom");
                        }
                        if (oConvertUtils.isNotEmpty(format)) {
                            valueBuilder.append(DateUtils.formatDate(new Date(), format));
                        }
                        break;
                    }
                    case "text": {
                        String text = rule.getString("text");
                        if (oConvertUtils.isNotEmpty(text)) {
                            valueBuilder.append(text);
                        }
                        break;
                    }
                    case "field": {
                        String fieldModel = rule.getString("model");
                        if (oConvertUtils.isNotEmpty(fieldModel)) {
                            // The field value comes from the target's own data and falls back to
                            // the old record's data; a value missing from both is appended as the
                            // text null.
                            String fieldValue = target.getFormData().getString(fieldModel);
                            if (fieldValue == null) {
                                fieldValue = target.getOldFormData().getString(fieldModel);
                            }
                            valueBuilder.append(fieldValue);
                        }
                        break;
                    }
                }
            }
            // 将自动编号追加在控件上
            target.getFormData().put(model, valueBuilder.toString());
        }
        // Runs once after all targets; when no number rule ran, the JSON is empty and nothing is
        // saved.
        this.saveAutoNumberCache(desformCode, autoNumberCacheJson);
    }

    /**
     * Process path: fills main-form and sub-table auto numbers for widgets that do not generate on
     * add, with no old record for the sub-tables, then persists the whole record through
     * updateById.
     */
    public synchronized void fullAutoNumberFromProcess(DesignForm designForm, DesignFormData designFormData) {
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformUtils.findSpecialWidgets(designList);
        applyAutoNumberForProcess(designForm.getDesformCode(), specialWidgets.get(WidgetTypes.AUTO_NUMBER), designFormData, true);
        applySubTableAutoNumber(designForm.getDesformCode(), specialWidgets.get(WidgetTypes.SUB_TABLE_DESIGN),
                designFormData, null, true);
        updateById(designFormData);
    }

    /**
     * Import path: targets are collected across every row, so one locked pass numbers the whole
     * import.
     */
    protected synchronized void applyAutoNumberForImport(String desformCode,
                                                         List<JSONObject> widgets,
                                                         Collection<JSONObject> entityList) {
        applyAutoNumberTargets(desformCode, AutoNumberUtil.collectTargets(widgets, entityList), false);
    }

    /**
     * Numbers new sub-table rows from an import, grouped by main record id. A main record is
     * loaded only when the sub-table's rules need main data and the id is non-empty; otherwise, or
     * when it is missing, an empty JSON stands in for the main data.
     */
    public synchronized void fullSubTableAutoNumberFromImport(DesignForm designForm,
                                                              String subTableModel,
                                                              Map<String, List<JSONObject>> newRowsByMainId) {
        JSONObject subTable = AutoNumberUtil.findSubTable(designForm, subTableModel);
        if (subTable == null || CollectionUtils.isEmpty(newRowsByMainId)) {
            return;
        }
        boolean needMainData = AutoNumberUtil.needsMainData(subTable);
        List<AutoNumberUtil.AutoNumberTarget> targets = new ArrayList<>();
        newRowsByMainId.forEach((mainDataId, newRows) -> {
            DesignFormData mainData = needMainData && oConvertUtils.isNotEmpty(mainDataId)
                    ? getById(designForm.getDesformCode(), mainDataId)
                    : null;
            JSONObject mainJson = mainData == null || mainData.getDesformData() == null
                    ? new JSONObject()
                    : mainData.getDesformData();
            targets.addAll(AutoNumberUtil.collectRowTargets(subTable, newRows, mainJson));
        });
        applyAutoNumberTargets(designForm.getDesformCode(), targets, false);
    }

    /**
     * 初始化自动编号
     * @param desformCode 表单编号
     * @param widgetKey 控件key
     * @param autoNumberDbCacheMap 本次已从数据库查询的自动编号信息
     * @return 控件的自动编号缓存信息，不存在时返回null
     */
    private JSONObject loadAutoNumberCache(String desformCode, String widgetKey, Map<String, JSONObject> autoNumberDbCacheMap) {
        // 从数据库获取自动编号初始值
        try {
            // The map caches the form's auto-number JSON per form code within one numbering call,
            // so several widgets cost one database read. A missing form is not cached and is
            // queried again for the next widget.
            JSONObject autoNumberJson = autoNumberDbCacheMap.get(desformCode);
            if (autoNumberJson == null) {
                autoNumberJson = desformService.getAutoNumberJsonByCode(desformCode);
                if (autoNumberJson == null) {
                    // 表单已被删除或者不存在，直接使用默认开始值进行计算
                    log.warn("未找到表单定义，desformCode: {}", desformCode);
                    // A null return sends the caller to the configured start value; any exception
                    // while reading has the same effect.
                    return null;
                }
                autoNumberDbCacheMap.put(desformCode, autoNumberJson);
            }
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
     * 保存自动编编号信息
     *
     * @param desformCode 表单编号
     * @param autoNumberCacheJson 自动编号序号信息
     * @return 保存结果
     */
    private boolean saveAutoNumberCache(String desformCode, JSONObject autoNumberCacheJson) {
        // Re-reads the form's stored JSON and overlays only the widgets touched in this call, so
        // counters of other widgets are kept; for example stored {w1:5, w2:9} plus {w1:6} saves
        // {w1:6, w2:9}. Returns false without writing when nothing was touched.
        if (CollectionUtils.isEmpty(autoNumberCacheJson)) {
            return false;
        }
        // 保存自动编号序号到数据库
        JSONObject dbAutoNumberJson = desformService.getAutoNumberJsonByCode(desformCode);
        if (dbAutoNumberJson != null) {
            dbAutoNumberJson.putAll(autoNumberCacheJson);
            autoNumberCacheJson = dbAutoNumberJson;
        }
        return desformService.updateAutoNumberJson(desformCode, autoNumberCacheJson.toJSONString());
    }

    /**
     * 组装文本控件初始值
     *
     * @param desformCode 表单编号
     * @param specialWidgets 特殊控件
     * @param designFormData 前台数据
     */
    protected void composeTextWidgets(String desformCode, Map<WidgetTypes, List<JSONObject>> specialWidgets, DesignFormData designFormData) {
        // Replaces each placeholder found by PLACEHOLDER_PATTERN in a text-compose value with the
        // referenced field's current value, group 1 naming the field; a missing field becomes an
        // empty string. The record's data JSON is changed in place, and empty compose values are
        // skipped.
        List<JSONObject> widgets = specialWidgets.get(WidgetTypes.TEXT_COMPOSE);
        if (widgets == null || widgets.isEmpty()) {
            return;
        }
        JSONObject models = designFormData.getDesformData();
        for (JSONObject widget : widgets) {
            String model = widget.getString("model");
            String value = models.getString(model);
            if (oConvertUtils.isEmpty(value)) {
                continue;
            }
            Matcher matcher = DesformConstants.PLACEHOLDER_PATTERN.matcher(value);
            while (matcher.find()) {
                String phText = matcher.group(0);
                String phModel = matcher.group(1);
                String phValue = models.getString(phModel);
                if (phValue == null) {
                    phValue = "";
                }
                // String.replace swaps every occurrence of this placeholder at once, while the
                // matcher keeps scanning the original text.
                value = value.replace(phText, phValue);
            }
            models.put(model, value);
        }
    }

    /**
     * Core size 0, no thread limit and a SynchronousQueue: each task is handed straight to an idle
     * thread or a new one, and idle threads end after 60 seconds. The pool is static, so every
     * subclass and instance shares it.
     */
    protected static ExecutorService executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS,
            new SynchronousQueue<>());

    /** 操作 */
    protected final String actionAdd = "ADD";
    /**
     * Action names checked by updateTreeParentFlags; any other action leaves parent flags
     * unchanged.
     */
    protected final String actionUpdate = "UPDATE";
    protected final String actionDelete = "DELETE";
    protected final String actionLogicDelete = "LOGIC_DELETE";
    protected final String actionLogicRestore = "LOGIC_RESTORE";

    /**
     * The user and token are captured on the request thread, because the pool thread has no
     * request of its own; the token is then set on the pool thread before the log is saved.
     */
    protected void logCreateAsync(String desformCode, DesignFormData designFormData) {
        LoginUser loginUser = this.getDataLogLoginUser();
        String token = TokenUtils.getTokenByRequest();
        executor.execute(() -> {
            UserTokenContext.setToken(token);
            saveDataLog(loginUser, desformCode, designFormData.getId(), " 创建了记录");
        });
    }

    /**
     * Logs are stored as comment entries under the table name desform:<code>; the author fields
     * are filled only when a user is known.
     */
    protected void saveDataLog(LoginUser loginUser, String desformCode, String dataId, String content) {
        DataLogDTO dataLog = new DataLogDTO("", dataId, content, "comment");
        dataLog.setTableName("desform:" + desformCode);
        if (loginUser != null) {
            dataLog.setCreateBy(loginUser.getUsername());
            dataLog.setCreateName(loginUser.getRealname());
        }
        sysBaseApi.saveDataLog(dataLog);
    }

    /**
     * Tenant, user, token and request attributes are captured before submit and restored on the
     * pool thread for buildChangeLog, then cleared in finally so the reused thread does not carry
     * them into its next task. Both records are copied with BeanUtils, which copies references, so
     * their data JSON is deep-copied separately to keep later changes by the caller out of the
     * comparison. Errors are only logged.
     */
    protected void logUpdateAsync(DesignForm designForm, DesignFormData oldFormData, DesignFormData newFormData) {
        String tenantId = TenantContext.getTenant();
        LoginUser loginUser = this.getDataLogLoginUser();
        String token = TokenUtils.getTokenByRequest();
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // 复制新旧数据，用于异步比对
        DesignFormData oldData = new DesignFormData();
        BeanUtils.copyProperties(oldFormData, oldData);
        oldData.setDesformData(JSON.parseObject(oldFormData.getDesformData().toJSONString()));
        DesignFormData newData = new DesignFormData();
        BeanUtils.copyProperties(newFormData, newData);
        newData.setDesformData(JSON.parseObject(newFormData.getDesformData().toJSONString()));
        executor.execute(() -> {
            try {
                RequestContextHolder.setRequestAttributes(requestAttributes);
                UserTokenContext.setToken(token);
                TenantContext.setTenant(tenantId);
                buildChangeLog(loginUser, designForm, oldData, newData);
            } catch (Exception e) {
                log.error("推送表单设计器修改日志失败", e);
            } finally {
                RequestContextHolder.resetRequestAttributes();
                UserTokenContext.remove();
                TenantContext.clear();
            }
        });
    }

    /**
     * Writes change logs only; it does not persist anything. Each old record is paired with a copy
     * whose data has field set to val, and the pair is logged asynchronously. A null or empty
     * list, or a missing form, does nothing.
     */
    protected void updateFieldForRecords(String desformCode, List<DesignFormData> oldDataList, String field, Object val) {
        if (oldDataList == null || oldDataList.isEmpty()) {
            return;
        }
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            return;
        }
        for (DesignFormData oldData : oldDataList) {
            DesignFormData newData = new DesignFormData();
            BeanUtils.copyProperties(oldData, newData);
            JSONObject oldDesformData = oldData.getDesformData();
            JSONObject newDesformData = oldDesformData != null ? JSON.parseObject(oldDesformData.toJSONString()) : new JSONObject();
            newDesformData.put(field, val);
            newData.setDesformData(newDesformData);
            logUpdateAsync(designForm, oldData, newData);
        }
    }

    /**
     * Translates both versions together and resolves their linked records, then walks the form's
     * widgets whose model appears in either version. Sub-tables get a count summary, other fields
     * a from-to entry using display text. All entries are joined into one log saved against the
     * old record's id, and nothing is saved when no field changed.
     */
    protected void buildChangeLog(LoginUser loginUser, DesignForm designForm, DesignFormData oldFormData, DesignFormData newFormData) {
        List<String> changeLogs = new ArrayList<>();
        List<DesignFormData> dataList = new ArrayList<>();
        dataList.add(oldFormData);
        dataList.add(newFormData);
        translService.translateFormDataList(designForm, dataList);
        this.queryLinkFieldData(designForm, dataList, true);
        JSONObject oldData = dataList.get(0).getDesformData();
        JSONObject newData = dataList.get(1).getDesformData();

        Set<String> modelSet = new HashSet<>();
        modelSet.addAll(oldData.keySet());
        modelSet.addAll(newData.keySet());
        DesformUtils.traverseWidgets(designForm, (type, item, parent) -> {
            String model = item.getString("model");
            if (!modelSet.contains(model)) {
                return;
            }
            // 解析子表数据，只做简单的增删改统计
            if (type == WidgetTypes.SUB_TABLE_DESIGN) {
                appendSubTableChangeLog(changeLogs, oldData, newData, item);
                return;
            }

            Object oldValue = oldData.get(model);
            Object newValue = newData.get(model);
            boolean oldIsEmpty;
            // Null, empty collections and values oConvertUtils treats as empty all count as empty,
            // so a change from null to [] is not logged.
            if (oldValue == null) {
                oldIsEmpty = true;
            } else if (oldValue instanceof Collection<?>) {
                oldIsEmpty = ((Collection<?>) oldValue).isEmpty();
            } else {
                oldIsEmpty = oConvertUtils.isEmpty(oldValue);
            }
            boolean newIsEmpty;
            if (newValue == null) {
                newIsEmpty = true;
            } else if (newValue instanceof Collection<?>) {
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
            // Equality is tested on the stored values before they are turned into display text.
            if (oldValue.equals(newValue)) {
                return;
            }
            // 解析翻译文本
            if (WidgetTypes.FILE_UPLOAD == type) {
                // Files are shown by their names joined with a list separator, images by count,
                // for example two images before and three after appear as 2 and 3 followed by the
                // image unit.
                if (!oldIsEmpty) {
                    List<JSONObject> list = oldData.getJSONArray(model).toJavaList(JSONObject.class);
                    oldValue = list.stream().map(o -> o.getString("name"))
                            .collect(Collectors.joining("、"));
                }
                if (!newIsEmpty) {
                    List<JSONObject> list = newData.getJSONArray(model).toJavaList(JSONObject.class);
                    newValue = list.stream().map(o -> o.getString("name"))
                            .collect(Collectors.joining("、"));
                }
            } else if (WidgetTypes.IMGUPLOAD == type) {
                if (!oldIsEmpty) {
                    List<JSONObject> list = oldData.getJSONArray(model).toJavaList(JSONObject.class);
                    oldValue = list.size();
                } else {
                    oldValue = 0;
                }
                if (!newIsEmpty) {
                    List<JSONObject> list = newData.getJSONArray(model).toJavaList(JSONObject.class);
                    newValue = list.size();
                } else {
                    newValue = 0;
                }
                oldValue = oldValue + "张图片";
                newValue = newValue + "张图片";
            } else {
                // Other fields show their _dictText translation when one is present and fall back
                // to the raw value.
                String dictModel = model + "_dictText";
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
            changeLogs.add("将["+name+"]的值由【"+oldValue+"】修改为【"+newValue+"】");
        });
        if (changeLogs.isEmpty()) {
            return;
        }
        String content = String.join("；", changeLogs);
        this.saveDataLog(loginUser, designForm.getDesformCode(), oldFormData.getId(), content);
    }

    /**
     * Rows are matched by _id, or by _index_<position> when a row has no id. Added rows are new
     * keys missing from the old list, removed rows are old keys missing from the new list, and
     * modified rows are old keys found in both lists whose JSON differs. For example old [A,B] and
     * new [B',C] with B changed count one added, one removed and one modified. Nothing is appended
     * when all three are empty.
     */
    protected void appendSubTableChangeLog(List<String> changeLogs, JSONObject oldMainData, JSONObject newMainData, JSONObject widget) {
        String model = widget.getString("model");
        JSONArray oldSubData = oldMainData.getJSONArray(model);
        if (oldSubData == null) {
            oldSubData = new JSONArray();
        }
        JSONArray newSubData = newMainData.getJSONArray(model);
        if (newSubData == null) {
            newSubData = new JSONArray();
        }

        List<String> oldSubIds = new ArrayList<>();
        for (int i = 0; i < oldSubData.size(); i++) {
            String id = oldSubData.getJSONObject(i).getString("_id");
            oldSubIds.add(oConvertUtils.isEmpty(id) ? ("_index_" + i) : id);
        }
        List<String> newSubIds = new ArrayList<>();
        for (int i = 0; i < newSubData.size(); i++) {
            String id = newSubData.getJSONObject(i).getString("_id");
            newSubIds.add(oConvertUtils.isEmpty(id) ? ("_index_" + i) : id);
        }

        // 新增
        List<String> addSubIds = newSubIds.stream()
                .filter(item -> !oldSubIds.contains(item))
                .collect(Collectors.toList());
        // 移除
        List<String> removeSubIds = oldSubIds.stream()
                .filter(item -> !newSubIds.contains(item))
                .collect(Collectors.toList());
        // 修改
        List<String> updateSubIds = new ArrayList<>();
        for (int i = 0; i < oldSubData.size(); i++) {
            String oldId = oldSubIds.get(i);
            JSONObject oldSubItem = oldSubData.getJSONObject(i);
            if (addSubIds.contains(oldId) || removeSubIds.contains(oldId)) {
                continue;
            }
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
            logs.add("新增了"+addSubIds.size()+"条");
        }
        if (!removeSubIds.isEmpty()) {
            logs.add("删除了"+removeSubIds.size()+"条");
        }
        if (!updateSubIds.isEmpty()) {
            logs.add("修改了"+updateSubIds.size()+"条");
        }
        if (!logs.isEmpty()) {
            String name = widget.getString("name");
            changeLogs.add(String.join("，", logs)+"["+name+"]的数据");
        }
    }

    /**
     * Uses the Shiro subject's principal, which can be null when nobody is logged in. If obtaining
     * the subject throws, for example on a thread with no security context, a placeholder user
     * with only a realname is returned.
     */
    protected LoginUser getLoginUser() {
        LoginUser sysUser;
        try {
            sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        } catch (Exception e) {
            log.warn("SecurityUtils.getSubject() 获取用户信息异常：{}", e.getMessage());
            sysUser = new LoginUser();
            sysUser.setRealname("系统后台作业");
        }
        return sysUser;
    }

    /**
     * Returns a small detached copy holding only username and realname, safe to hand to an async
     * task. A missing realname is filled by looking the user up by username.
     */
    protected LoginUser getDataLogLoginUser() {
        LoginUser loginUser = this.getLoginUser();
        if (loginUser == null) {
            return null;
        }
        LoginUser dataLogUser = new LoginUser();
        dataLogUser.setUsername(loginUser.getUsername());
        dataLogUser.setRealname(loginUser.getRealname());
        if (oConvertUtils.isEmpty(dataLogUser.getRealname())
                && oConvertUtils.isNotEmpty(dataLogUser.getUsername())) {
            LoginUser fullUser = sysBaseApi.getUserByName(dataLogUser.getUsername());
            if (fullUser != null) {
                dataLogUser.setRealname(fullUser.getRealname());
            }
        }
        return dataLogUser;
    }

    /**
     * Key in a category-linkage widget's category config that lists extra Online fields,
     * comma-separated, filled by fillCategoryLinkFields.
     */
    protected static final String onlineLinkFieldKey = "online_linkField";

    /**
     * Gives every sub-table row without an _id a new IdWorker id and keeps existing ids, so rows
     * can later be matched by _id as appendSubTableChangeLog does.
     */
    protected void assignSubRowIds(String desformCode, List<JSONObject> widgets, DesignFormData designFormData) {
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
     * 计算处理所有字段
     * @param designFormData 表单数据
     */
    protected void recalculateAll(DesignFormData designFormData) {
        // A null force list means values that are already present are not recomputed from their
        // defaults.
        calculateFormulas(designFormData, null);
    }

    /**
     * 计算处理自定义公式
     * @param designFormData 表单数据
     * @param forceTypes 需要强制重新计算的控件类型
     */
    public void calculateFormulas(DesignFormData designFormData, List<WidgetTypes> forceTypes) {
        // handlerLinkFieldValue converts and fills values in the record's data in place and
        // returns the formula expressions it deferred; each is evaluated here and its result
        // stored under its field. A null result is skipped, and a failure is logged and leaves the
        // field as it was. Each expression's variables were captured when it was built, so a
        // formula that reads another formula's field sees that field's value from before this
        // pass.
        List<FunExpression> funList = handlerLinkFieldValue(designFormData, forceTypes);
        if (funList == null || funList.isEmpty()) {
            return;
        }
        for (FunExpression fun : funList) {
            try {
                Object decimal = FunctionUtil.getExpressionNumVal(fun.getExpression(), fun.getEnv());
                if (decimal == null) {
                    continue;
                }
                String field = fun.getField();
                // Numeric results are stored as double.
                if (decimal instanceof BigDecimal || "number".equals(fun.getFormat())) {
                    designFormData.getDesformData().put(field, ((Number)decimal).doubleValue());
                } else {
                    designFormData.getDesformData().put(field, decimal.toString());
                }
            } catch (Exception e) {
                log.warn("公式解析失败, 空值请忽略此错误：{}", fun.getExpression(), e);
            }
        }
    }

    /**
     * 后台处理计算公式、金额转为数字存储、时间戳等
     * @param designFormData 表单数据
     * @return 公式集合
     */
    public List<FunExpression> handlerLinkFieldValue(DesignFormData designFormData, List<WidgetTypes> forceTypes) {
        // Works on the record's own data JSON, since noChange is false here.
        return computeWidgetValues(designFormData, forceTypes, false);
    }

    /**
     * Loads the form by the record's code and handles main-form widgets only, in design order.
     * forceModels are the models of main widgets whose type is in forceTypes. With noChange the
     * data is deep-copied first, so only the returned expressions reflect the work and the record
     * stays untouched.
     */
    private List<FunExpression> computeWidgetValues(DesignFormData designFormData, List<WidgetTypes> forceTypes, boolean noChange) {
        String code = designFormData.getDesformCode();
        // 计算公式
        log.debug("调用了 handlerLinkFieldValue 【后台重新计算公式、汇总、组合文本、他表字段逻辑】，code： {}，designFormData： {}", code, designFormData);
        DesignForm designForm = desformService.getByCode(code);
        JSONArray dataList = DesformUtils.getDesignList(designForm);
        DesformWidgetList allWidgetList = DesformUtils.parseWidgetList(dataList, false);
        List<DesformWidget> widgetList = allWidgetList.main;
        List<String> forceModels;
        if (CollectionUtils.isEmpty(forceTypes)) {
            forceModels = new ArrayList<>();
        } else {
            forceModels = widgetList.stream()
                    .filter(widget -> forceTypes.contains(widget.getType()))
                    .map(DesformWidget::getModel)
                    .collect(Collectors.toList());
        }

        JSONObject formData = designFormData.getDesformData();
        if (noChange) {
            formData = JSON.parseObject(JSON.toJSONString(formData));
        }
        List<FunExpression> result = new ArrayList<>();
        for (DesformWidget widget : widgetList) {
            WidgetTypes type = widget.getType();
            String model = widget.getModel();
            DesformOptions options = widget.getOptions();
            // Only present values are handled: a computed default wins, otherwise the value is
            // normalized to BigDecimal, for example "12.50" becomes 12.50. An unparsable value is
            // logged and left as is, and a null value gets neither conversion nor default here.
            if (WidgetTypes.MONEY == type || WidgetTypes.NUMBER == type) {
                Object val = formData.get(model);
                if (val != null) {
                    if (hasComputedDefault(widget)) {
                        applyDefaultValue(widget, formData, forceModels, widgetList, designForm, type, result);
                        continue;
                    } else {
                        try {
                            BigDecimal numberVal = new BigDecimal(val.toString());
                            formData.put(model, numberVal);
                        } catch (Exception ex) {
                            log.error("数值转化失败:{}", val);
                        }
                    }
                }
            } else if (WidgetTypes.INTEGER == type || WidgetTypes.RATE == type || WidgetTypes.SLIDER == type) {
                // 整数类型：设置了需运算的默认值时应用默认值，否则转为整数
                Object val = formData.get(model);
                if (val != null) {
                    if (hasComputedDefault(widget)) {
                        applyDefaultValue(widget, formData, forceModels, widgetList, designForm, type, result);
                        continue;
                    } else {
                        try {
                            Integer numberVal = Integer.parseInt(val.toString());
                            formData.put(model, numberVal);
                        } catch (Exception ex) {
                            log.error("数值转化失败:{}", val);
                        }
                    }
                }
            } else if (WidgetTypes.TEXT_COMPOSE == type) {
                // @@@ 组合文本
                Object val = this.computeComposeText(widget, widgetList, formData);
                if (val == null) {
                    continue;
                }
                formData.put(model, val);
            } else if (WidgetTypes.LINK_FIELD == type) {
                // Link fields saved as view are not stored in the record, so nothing is computed
                // for them.
                if ("view".equals(widget.getOptions().getSaveType())) {
                    continue;
                }
                // @@@ 他表字段
                Object val = this.computeLinkFieldValue(widget, widgetList, formData);
                if (val == null) {
                    continue;
                }
                formData.put(model, val);
            } else if (WidgetTypes.DATE == type && widget.isSummary()) {
                //@@@ 创建时间、更新时间等特殊字段，不存储
                continue;
            } else if (WidgetTypes.SUMMARY == type) {
                // @@@ 汇总
                Object val = this.computeLinkRecordSummary(widget, widgetList, formData);
                if (val == null) {
                    continue;
                }
                formData.put(model, val);
            } else if (WidgetTypes.FORMULA == type) {
                // @@@ 计算公式
                FunExpression val = this.buildWidgetFormula(widget, widgetList, formData);
                if (val == null) {
                    continue;
                }
                result.add(val);
            } else {
                // @@@ 默认值设置
                DesformAdvSetting advancedSetting = widget.getAdvancedSetting();
                if (advancedSetting == null) {
                    continue;
                }
                boolean valueNotEmpty = oConvertUtils.isNotEmpty(formData.get(model));
                if (valueNotEmpty && forceModels.isEmpty()) {
                    continue;
                }
                DesformAdvSetting.DefVal defaultValue = advancedSetting.getDefaultValue();
                if (defaultValue == null) {
                    continue;
                }
                DesformAdvSetting.DefValType defType = defaultValue.getType();
                Object valueObj = defaultValue.getValue();
                String format = defaultValue.getFormat();

                if (oConvertUtils.isEmpty(valueObj)) {
                    continue;
                }
                String value = valueObj.toString();
                if (valueNotEmpty) {
                    boolean needCompute = false;
                    for (String forceModel : forceModels) {
                        if (value.contains("$" + forceModel + "$")) {
                            needCompute = true;
                            break;
                        }
                    }
                    if (needCompute) {
                        log.info("当前组件包含需要强制重新计算的组件，组件model：{}，value：{}", model, value);
                    } else {
                        continue;
                    }
                }
                if (DesformAdvSetting.DefValType.COMPOSE.equals(defType)) {
                    // Compose defaults are resolved against a translated copy, so dictionary
                    // fields contribute their display text; an empty result leaves the field as
                    // is.
                    JSONObject tempData = this.translateFormData(designForm, formData);
                    Object val = this.computeComposeValue(value, widgetList, tempData, type);
                    if (val == null || "".equals(val.toString())) {
                        continue;
                    }
                    if ("number".equals(format)) {
                        // Numeric compose defaults are resolved a second time from raw values,
                        // skipping dictionary text, so the result can be parsed as a number.
                        val = this.resolveComposeExpression(value, widgetList, formData, type, true);
                        // 转为BigDecimal
                        formData.put(model, new BigDecimal(val.toString()));
                        continue;
                    }
                    formData.put(model, val);
                } else if (DesformAdvSetting.DefValType.FUNCTION.equals(defType)) {
                    // Function defaults read the translated copy, so dictionary fields enter the
                    // expression as display text.
                    JSONObject tempData = this.translateFormData(designForm, formData);
                    FunExpression val = this.buildFunctionExpression(widget.getModel(), value, widgetList, tempData);
                    if (val == null) {
                        continue;
                    }
                    val.setFormat(format);
                    result.add(val);
                }
            }
        }
        return result;
    }

    /**
     * 判断当前控件是否包含需要运算的默认值
     * @param widget 表单控件
     * @return 是否包含
     */
    private boolean hasComputedDefault(DesformWidget widget) {
        // A compose default counts as computed only when its text matches COMPOSE_PATTERN; a
        // function default with a non-empty value always counts; any other type or an empty value
        // does not.
        DesformAdvSetting advancedSetting = widget.getAdvancedSetting();
        if (advancedSetting == null) {
            return false;
        }
        DesformAdvSetting.DefVal defaultValue = advancedSetting.getDefaultValue();
        if (defaultValue == null) {
            return false;
        }
        DesformAdvSetting.DefValType defType = defaultValue.getType();
        Object value = defaultValue.getValue();
        if (oConvertUtils.isNotEmpty(value)) {
            if (DesformAdvSetting.DefValType.COMPOSE.equals(defType)) {
                return DesformConstants.COMPOSE_PATTERN.matcher(value.toString()).find();
            } else {
                return DesformAdvSetting.DefValType.FUNCTION.equals(defType);
            }
        }
        return false;
    }

    /**
     * 应用默认值公式或表达式
     * @param widget 当前字段控件
     * @param formData 表单控件数据
     * @param forceModels 需要强制赋值的字段
     * @param widgetList 控件列表
     * @param designForm 表单
     * @param type 控件类型
     * @param result 函数公式集合
     */
    private void applyDefaultValue(DesformWidget widget, JSONObject formData, List<String> forceModels,
                                   List<DesformWidget> widgetList, DesignForm designForm, WidgetTypes type,
                                   List<FunExpression> result) {
        // Same default handling as the fallback branch of computeWidgetValues, but without the
        // present-value and forced-field checks. The function variables here come from the raw
        // form data rather than from the translated copy.
        String model = widget.getModel();
        // @@@ 默认值设置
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
            // 组合文本取值
            JSONObject tempData = this.translateFormData(designForm, formData);
            Object val = this.computeComposeValue(value, widgetList, tempData, type);
            if (val == null || "".equals(val.toString())) {
                return;
            }
            if ("number".equals(format)) {
                val = this.resolveComposeExpression(value, widgetList, formData, type, true);
                // 转为BigDecimal
                formData.put(model, new BigDecimal(val.toString()));
            } else {
                formData.put(model, val);
            }
        } else if (DesformAdvSetting.DefValType.FUNCTION.equals(defType)) {
            // 函数取值
            FunExpression val = this.buildFunctionExpression(widget.getModel(), value, widgetList, formData);
            if (val == null) {
                return;
            }
            val.setFormat(format);
            result.add(val);
        }
    }

    /**
     * Translates a deep copy, then overwrites each key that has a _dictText partner with that
     * text, so expressions see display values. For example {status:"1", status_dictText:"Open"}
     * yields status "Open"; the caller's data is not modified.
     */
    protected JSONObject translateFormData(DesignForm designForm, JSONObject formData) {
        DesignFormData tempData = new DesignFormData(designForm.getDesformCode(), JSONObject.parseObject(formData.toJSONString()));
        translService.translateFormData(designForm, tempData);
        JSONObject result = tempData.getDesformData();
        // 将字典Text的值填充到字典值（计算需要在Text上取值）
        for (String key : result.keySet()) {
            String textKey = key + "_dictText";
            if (result.containsKey(textKey)) {
                result.put(key, result.get(textKey));
            }
        }
        return result;
    }

    /**
     * 创建函数表达式
     *
     * @param fieldModel 字段值
     * @param expression 表达式内容
     * @param widgetList 控件集合
     *
     * @return 解析后的表达式
     */
    protected FunExpression buildFunctionExpression(String fieldModel, String expression, List<DesformWidget> widgetList, JSONObject formData) {
        // Each $model$ token of a known widget becomes the bare model name, used as a variable,
        // and its value goes into the env. Empty values become "", INTEGER values Integer, NUMBER
        // and MONEY values BigDecimal, and others are passed as is. For example "SUM($a$,$b$)"
        // with a=1 and b="2.5" becomes "SUM(a,b)" with env {a:1, b:2.5}. A value that fails
        // conversion is logged and left out of the env.
        if (oConvertUtils.isEmpty(expression)) {
            return null;
        }
        // Expressions using LINKAGET are left to the client: null is returned, so no value is set
        // on the server.
        if (expression.contains("LINKAGET(")) {
            // LINKAGET 为前端专属函数，后台跳过计算
            log.debug("默认值函数包含前端专属函数 LINKAGET，后台跳过计算，field={}", fieldModel);
            return null;
        }
        Map<String, Object> env = new HashMap<>();
        for (DesformWidget column : widgetList) {
            String model = column.getModel();
            String exp = "$" + model + "$";
            if (expression.contains(exp)) {
                expression = expression.replace(exp, model);
                try {
                    Object temp = formData.get(model);
                    if(temp == null || "".equals(temp)) {
                        env.put(model, "");
                    } else {
                        try {
                            WidgetTypes widgetType = column.getType();
                            if (WidgetTypes.INTEGER == widgetType) {
                                env.put(model, Integer.parseInt(temp.toString()));
                            } else if (WidgetTypes.NUMBER == widgetType || WidgetTypes.MONEY == widgetType) {
                                env.put(model, new BigDecimal(temp.toString()));
                            } else {
                                env.put(model, temp);
                            }
                        } catch (Exception e) {
                            log.error("数值类型不匹配:{}", temp, e);
                        }
                    }
                } catch (Exception e) {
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

    /**
     * 让控件变量转为MVEL表达式的变量
     * @param widget 表单控件
     * @param widgetList 控件集合
     * @param formData 表单数据
     * @return 表达式
     */
    protected FunExpression buildWidgetFormula(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
        // Number formulas collect every widget the expression references as $model$, with empty
        // values entering as 0. In CUSTOM mode the tokens are rewritten to variable names; any
        // other mode becomes MODE(model1,model2,...) in widget-list order, for example SUM(x,y).
        // With no referenced widget, no formula is built. Unsupported types or modes return null.
        FunExpression funExpression;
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
            funExpression = new FunExpression();
            for (DesformWidget column : widgetList) {
                String model = column.getModel();
                String exp = "$" + model + "$";
                if (expression.contains(exp)) {
                    list.add(model);
                    try {
                        Object temp = formData.get(model);
                        if(temp == null || "".equals(temp)) {
                            env.put(model, 0);
                        } else {
                            env.put(model, new BigDecimal(temp.toString()));
                        }
                    } catch (Exception e) {
                        env.put(model, "");
                        log.error("BigDecimal转化失败", e);
                    }
                    // 计算公式是拼写公式，需要把变量改为MVEL的变量
                    if ("CUSTOM".equals(mode)) {
                        newExp = newExp.replace(exp, model);
                    }
                }
            }
            // 判断变量引用控件数量
            if (list.isEmpty()) {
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
            // DATEIF takes the begin and end fields with their $ signs stripped, a calculation
            // method defaulting to 1 and a quoted unit; for example begin $d1$, end $d2$ and unit
            // day give DATEIF(d1,d2,1,'day') with both field values in the env.
            if ("DATEIF".equals(mode)) {
                String dateEnd = options.getDateEnd();
                String dateBegin = options.getDateBegin();
                if (oConvertUtils.isEmpty(dateEnd)
                || oConvertUtils.isEmpty(dateBegin)) {
                    return null;
                }

                funExpression = new FunExpression();
                Integer dateFormatMethod = options.getDateFormatMethod();
                String datePrintUnit = options.getDatePrintUnit();
                String field1 = dateBegin.replaceAll("\\$", "");
                String field2 = dateEnd.replaceAll("\\$", "");
                Integer field3 = dateFormatMethod == null ? 1 : dateFormatMethod;
                String exp = "DATEIF(" + field1 + "," + field2 + "," + field3 + ",'" + datePrintUnit + "')";
                funExpression.setExpression(exp);
                Map<String, Object> env = new HashMap<>();
                env.put(field1, formData.get(field1));
                env.put(field2, formData.get(field2));
                funExpression.setEnv(env);
                funExpression.setField(widget.getModel());
                return funExpression;
            } else if ("DATEADD".equals(mode)) {
                String dateBegin = options.getDateBegin();
                String datePrintFormat = options.getDatePrintFormat();
                String dateAddExp = options.getDateAddExp();
                if (oConvertUtils.isEmpty(dateBegin)) {
                    return null;
                }
                String field1 = dateBegin.replaceAll("\\$", "");
                // References inside the offset expression are replaced by the current field
                // values; a reference whose value is null stays as $model$ text.
                for (DesformWidget column : widgetList) {
                    String model = column.getModel();
                    String varPattern = "$" + model + "$";
                    // 替换日期运算式子为真实值
                    if (dateAddExp.contains(varPattern)) {
                        Object modelValue = formData.get(model);
                        if (modelValue != null) {
                            dateAddExp = dateAddExp.replace(varPattern, modelValue.toString());
                        }
                    }
                }
                // 日期运算式子作为变量传入，不直接拼接到表达式中
                String dateAddVar = "__dateAddExp";
                String exp = "DATEADD(" + field1 + "," + dateAddVar + ",'" + datePrintFormat + "')";
                funExpression = new FunExpression();
                funExpression.setExpression(exp);
                Map<String, Object> env = new HashMap<>();
                env.put(field1, formData.get(field1));
                env.put(dateAddVar, dateAddExp);
                funExpression.setEnv(env);
                funExpression.setField(widget.getModel());
                return funExpression;
            } else if ("NOW_DATEIF".equals(mode)
                || "PAST_NOW_DATEIF".equals(mode)) {
                String dateBegin = options.getDateBegin();
                if (oConvertUtils.isEmpty(dateBegin)) {
                    return null;
                }
                String field1 = dateBegin.replaceAll("\\$", "");
                // The current time in epoch milliseconds is written into the expression as a
                // literal argument, so only the begin field goes into the env. NOW_DATEIF places
                // now first, while PAST_NOW_DATEIF places the begin field first.
                String field2 = "" + new Date().getTime();
                Integer dateFormatMethod = options.getDateFormatMethod();
                String datePrintUnit = options.getDatePrintUnit();
                Integer field3 = dateFormatMethod == null ? 1 : dateFormatMethod;
                String exp;
                if ("NOW_DATEIF".equals(mode)) {
                    exp = "DATEIF(" + field2 + "," + field1 + "," + field3 + ",'" + datePrintUnit + "')";
                } else {
                    exp = "DATEIF(" + field1 + "," + field2 + "," + field3 + ",'" + datePrintUnit + "')";
                }
                funExpression = new FunExpression();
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
     * 组合文本计算组合值
     * @param widget 表单字段
     * @param widgetList 表单控件
     * @param formData 表单数据
     * @return 组合后的字符串
     */
    protected Object computeComposeText(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
        // Passing a null type means the current-user placeholder is not resolved for compose-text
        // widgets.
        DesformOptions options = widget.getOptions();
        String expression = options.getExpression();
        return this.computeComposeValue(expression, widgetList, formData, null);
    }

    /**
     * 默认值动态表达式计算
     * @param expression 表达式
     * @param widgetList 表单控件
     * @param formData 表单数据
     * @param type 控件类型
     * @return 组合后的字符串
     */
    protected Object computeComposeValue(String expression, List<DesformWidget> widgetList, JSONObject formData, WidgetTypes type) {
        return this.resolveComposeExpression(expression, widgetList, formData, type, false);
    }

    /**
     * 组合文本计算组合值
     *
     * @param expression 表达式
     * @param widgetList 表单控件列表
     * @param formData 表单数据
     * @param type 控件类型
     * @param getOriginVal 是否获取字典原值
     * @return 组合后的字符串
     */
    protected Object resolveComposeExpression(String expression, List<DesformWidget> widgetList, JSONObject formData, WidgetTypes type, boolean getOriginVal) {
        // With a user, department or post widget type, the exact text #D:CURRENT# returns the
        // current user's code, department ids or main post id. Otherwise every $model$ token is
        // replaced by the field's dictionary text, unless getOriginVal is set, then by its raw
        // value, and an empty string when both are missing. $key.field$ tokens are filled from the
        // first linked record. A result still wrapped in $ signs is treated as unresolved and null
        // is returned; for example "$name$-$code$" with name A and no code gives "A-".
        if (oConvertUtils.isEmpty(expression)) {
            return null;
        }
        log.info("获取组合文本的值，expression={}", expression);
        // 解析当前用户、部门、岗位
        if ("#D:CURRENT#".equals(expression)) {
            if (WidgetTypes.SELECT_USER.equals(type)) {
                return JwtUtil.getUserSystemData("sysUserCode", null);
            } else if (WidgetTypes.SELECT_DEPART.equals(type)) {
                String loginUserDepartCode = JwtUtil.getUserSystemData("sysOrgCode", null);
                return sysBaseApi.getDepartIdsByOrgCode(loginUserDepartCode);
            } else if (WidgetTypes.SELECT_DEPART_POST.equals(type)) {
                LoginUser loginUser = getLoginUser();
                return loginUser.getMainDepPostId();
            }
        }

        for (DesformWidget column : widgetList) {
            String model = column.getModel();
            // 设置字典和数据表数据源表达式
            String exp = "$" + model + "$";
            if(expression.contains(exp)) {
                log.info("选择其他字段段作为默认值，expression={}，exp={}", expression, exp);
                String replaceText = "";
                // 如果字典值没有的话，从字段上取原始值
                Object dictText = getOriginVal ? null : formData.get(model + "_dictText");
                if(oConvertUtils.isNotEmpty(dictText)) {
                    replaceText = dictText.toString();
                }else{
                    Object val = formData.get(model);
                    if(val != null) {
                        replaceText = val.toString();
                    }
                }
                expression = expression.replace(exp, replaceText);
            }

            // 设置关联记录数据源表达式
            String key = column.getKey();
            String expKey = "$" + key + ".";
            if (expression.contains(expKey)) {
                String replaceText = "";
                log.info("选择关联记录字段作为默认值，expression={}, expKey={}", expression, expKey);
                // 正则匹配出所有 $key.field$ 形式的表达式
                String regex = "\\$\\S+\\.\\S+\\$";
                List<String> expressionElements = ReUtil.findAll(regex, expression, 0);
                log.info("匹配到的关联记录字段默认值表达式：{}",expressionElements.toString());
                if (CollectionUtils.isEmpty(expressionElements)) {
                    continue;
                }
                List<String> fields = new ArrayList<>();
                for (String element: expressionElements) {
                    if (!element.startsWith(expKey)) {
                        continue;
                    }
                    // 查询出所有的字段
                    String field = element.substring(expKey.length(), element.length() - 1);
                    fields.add(field);
                }
                if (CollectionUtils.isEmpty(fields)) {
                    continue;
                }
                // 查询该记录所有字段的数据
                Map<String, Object> fieldValsMap = this.fetchLinkedFieldValues(column, formData, fields);
                log.info("Link fields={}, getLinkFieldVal={}", fields, fieldValsMap);
                if(fieldValsMap != null){
                    // 循环替换$录单.name$为value
                    for (Map.Entry<String, Object> entry : fieldValsMap.entrySet()) {
                        String entryKey = entry.getKey();
                        Object entryValue = entry.getValue();
                        System.out.println("Key: " + entryKey + ", Value: " + entryValue);
                        String matchingStr = expKey + entryKey + "$";
                        // When the whole expression is a single link token, the raw value is
                        // returned with its own type instead of being turned into text.
                        if(expression.equals(matchingStr)){
                            return entryValue;
                        }
                        expression = expression.replace(matchingStr, entryValue == null ? "" : entryValue.toString());
                    }
                }
                log.info("选择关联记录字段作为默认值，Replace结果 expression={}",expression);
            }
        }
        if (expression.trim().startsWith("$") && expression.trim().endsWith("$")) {
            return null;
        }
        return expression;
    }

    /**
     * JSON array text is parsed as a list of strings, and anything else is split on commas; both
     * ["a","b"] and a,b give [a, b].
     */
    protected List<String> parseIdList(Object val){
        String str = val.toString();
        List<String> list;
        try {
            list = JSONArray.parseArray(str, String.class);
        } catch (Exception e) {
            list = new ArrayList<>(Arrays.asList(str.split(",")));
        }
        return list;
    }

    /**
     * Returns null when the key is absent. Array entries that are objects contribute their url, or
     * their JSON text when they have no url; other entries contribute their string form. Non-array
     * values go through parseIdList.
     */
    protected List<String> extractIdList(JSONObject dataJson, String key){
        Object val = dataJson.get(key);
        if(val == null){
            return null;
        }
        if (val instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) val;
            List<String> list = new ArrayList<>();
            for (Object item: jsonArray) {
                if (item instanceof JSONObject) {
                    JSONObject itemJson = (JSONObject) item;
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
        }

        return parseIdList(val);
    }

    /**
     * 汇总计算
     * @param widget 表单控件
     * @param widgetList 控件集合
     * @param formData 表单数据
     * @return 汇总的值
     */
    protected Object computeLinkRecordSummary(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
        // The summarized record ids come from the link-record widget whose key equals the
        // linkTable option, and only the first such widget is used. The linked rows are loaded
        // from its source form and the configured summary is read from summarizeLinkRecords.
        // Decimal128 results, the BSON decimal type, are returned as double. No link value or no
        // rows gives null.
        DesformOptions options = widget.getOptions();
        String linkRecordKey = options.getLinkTable();
        Object result = null;
        if (oConvertUtils.isEmpty(linkRecordKey)) {
            return null;
        } else {
            for (DesformWidget column : widgetList) {
                String key = column.getKey();
                if (!linkRecordKey.equals(key)) {
                    continue;
                }
                String model = column.getModel();
                Object val = formData.get(model);
                // 汇总数据
                if(val != null && !"".equals(val.toString())) {
                    List<String> elements = parseIdList(val);
                    String table = column.getOptions().getSourceCode();
                    List<JSONObject> linkRecordList = this.queryJsonByIds(table, elements);
                    if(linkRecordList != null && !linkRecordList.isEmpty()) {
                        LinkRecordSummary summary = this.summarizeLinkRecords(linkRecordList, options.getField());
                        result = summary.getSummaryVal(options.getSummary());
                        if (result instanceof Decimal128) {
                            return ((Decimal128)result).doubleValue();
                        }
                    }
                }
                break;
            }
        }
        return result;
    }

    /**
     * 关联字段取值
     * @param widget 表单控件
     * @param widgetList 表单控件集合
     * @param formData 表单数据
     * @return 关联字段的值
     */
    protected Object computeLinkFieldValue(DesformWidget widget, List<DesformWidget> widgetList, JSONObject formData) {
        // The value is the configured showField of the first row queryJsonByIds returns for the
        // linked ids, so with several ids the row order chosen by the subclass decides which one
        // is used.
        DesformOptions options = widget.getOptions();
        String linkRecordKey = options.getLinkRecordKey();
        Object result = null;
        // 未配置关联记录控件时跳过
        if (oConvertUtils.isEmpty(linkRecordKey)) {
            return null;
        } else {
            for (DesformWidget column : widgetList) {
                String key = column.getKey();
                if (!linkRecordKey.equals(key)) {
                    continue;
                }
                String model = column.getModel();
                Object val = formData.get(model);
                if(val != null && !"".equals(val.toString())) {
                    List<String> elements = parseIdList(val);
                    String table = column.getOptions().getSourceCode();
                    List<JSONObject> linkRecordList = this.queryJsonByIds(table, elements);
                    if(linkRecordList != null && !linkRecordList.isEmpty()) {
                        result = linkRecordList.get(0).get(options.getShowField());
                    }
                }
                break;
            }
        }
        return result;

    }

    /**
     * 查询字段的值
     * @param mappingRecordField 关联关系字段
     * @param formData 表单数据
     * @param fields  字段
     * @return 字段值
     */
    protected Map<String, Object> fetchLinkedFieldValues(DesformWidget mappingRecordField, JSONObject formData, List<String> fields) {
        // Reads the requested fields from the first linked row, and fields absent in that row map
        // to null. Returns null when the link field is empty or no row is found.
        Map<String, Object> result = new HashMap<>();
        DesformOptions options = mappingRecordField.getOptions();
        String key = mappingRecordField.getKey();
        String model = mappingRecordField.getModel();
        Object val = formData.get(model);
        if(oConvertUtils.isEmpty(val)){
            return null;
        }
        List<String> elements = parseIdList(val);
        String table = mappingRecordField.getOptions().getSourceCode();
        List<JSONObject> linkRecordList = this.queryJsonByIds(table, elements);
        if(linkRecordList != null && !linkRecordList.isEmpty()) {
            JSONObject getJsonObject = linkRecordList.get(0);
            for(String field: fields) {
                result.put(field, getJsonObject.get(field));
            }
            return result;
        }
        return null;
    }

    /**
     * 对关联的子记录列表进行汇总计算
     *
     * @param dataList 子记录列表
     * @param field 汇总字段
     * @return 汇总结果
     */
    protected LinkRecordSummary summarizeLinkRecords(List<JSONObject> dataList, String field) {
        // Empty values only raise emptyCount; the others are summed as BigDecimal to avoid the
        // precision loss of long-to-double conversion. For example [2, "", 4] gives empty 1,
        // non-empty 2, sum 6, max 4, min 2 and average 3.00, rounded half-up to two places. When
        // every value is empty only the empty count is recorded.
        LinkRecordSummary summary = new LinkRecordSummary();
        List<BigDecimal> list = new ArrayList<>();
        int emptyCount = 0, notEmptyCount = 0;
        for (JSONObject json: dataList) {
            Object value = json.get(field);
            if (value == null || "".equals(value.toString())) {
                emptyCount++;
                continue;
            }
            notEmptyCount++;

            try {
                // long转换为double会导致精度丢失
                BigDecimal itemValue = new BigDecimal(value.toString());
                list.add(itemValue);
            } catch (Exception e) {
                log.error("汇总计算字段异常，field：{} value：{}", field, value);
                log.error("汇总计算字段异常，error: {}", e.getMessage(), e);
            }
        }
        if (notEmptyCount == 0) {
            summary.isEmpty(emptyCount);
        } else {
            BigDecimal sum = new BigDecimal(0);
            BigDecimal max = null;
            BigDecimal min = null;
            for (BigDecimal temp: list) {
                sum = sum.add(temp);
                if (max == null || max.compareTo(temp) < 0) {
                    max = temp;
                }
                if (min == null || min.compareTo(temp) > 0) {
                    min = temp;
                }
            }
            BigDecimal avg = sum.divide(new BigDecimal(notEmptyCount), 2, RoundingMode.HALF_UP);
            summary.setInfo(emptyCount, notEmptyCount, max, min, avg, sum);
        }
        return summary;
    }

    /**
     * 关联表单查询
     *
     * @param widget 关联记录控件
     * @param val 值
     *
     * @return 查询值
     */
    protected List<JSONObject> queryLinkRecords(DesformWidget widget, Object val) {
        // Returns null both for an empty link value and when no linked rows are found, never an
        // empty list.
        if(val == null || "".equals(val.toString())) {
            return null;
        }
        List<String> elements = parseIdList(val);
        String table = widget.getOptions().getSourceCode();
        List<JSONObject> linkRecordList = this.queryJsonByIds(table, elements);
        if(linkRecordList == null || linkRecordList.isEmpty()){
            return null;
        }
        return linkRecordList;
    }

    /**
     * 查询关联字段数据(用于接口首次查询数据)
     *
     * @param designForm 表单信息
     * @param records 数据集合
     */
    public void queryLinkFieldData(DesignForm designForm, List<DesignFormData> records) {
        // Without record handling only link-field widgets are resolved, and nothing happens when
        // the form has none.
        this.queryLinkFieldData(designForm, records, false);
    }

    /**
     * 查询关联字段数据
     * （1）无论关联字段是否需要查询，都会将关联记录的显示字段存放到_dictText、_dictRecords属性中，以便前端还原显示
     * （2）有关联字段需要查询显示字段时，同时也会将关联记录返回
     *
     * @param designForm 表单信息
     * @param records 数据集合
     * @param handleLinkRecord 是否处理关联记录，主要处理Excel导入/导出时关联记录默认值问题
     * @see #queryNestedLinkFields queryNestedLinkFields(...)
     */
    public void queryLinkFieldData(DesignForm designForm, List<DesignFormData> records, boolean handleLinkRecord) {
        // Works in three passes. It first describes each lookup as a waitQuery of display model,
        // link model, show field and source form. It then gathers the linked ids of all records
        // per source form and loads each source form once, translated and with its own nested link
        // fields resolved. Finally it writes _dictText, a fallback value and, for link records,
        // _dictRecords into every record. Dictionary translation of the current form runs last.
        if (CollectionUtils.isEmpty(records)) {
            return;
        }
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray designList = designJson.getJSONArray("list");
        Map<WidgetTypes, List<JSONObject>> specialWidgets = DesformUtils.findSpecialWidgets(designList);
        List<JSONObject> linkRecordList = specialWidgets.get(WidgetTypes.LINK_RECORD);
        // Without any link-record widget there is nothing to look up, even when record handling is
        // requested.
        if (CollectionUtils.isEmpty(linkRecordList)) {
            return;
        }
        List<JSONObject> linkFieldList = specialWidgets.get(WidgetTypes.LINK_FIELD);
        if (linkFieldList == null) {
            linkFieldList = new ArrayList<>();
        }
        if (!handleLinkRecord && CollectionUtils.isEmpty(linkFieldList)) {
            return;
        }

        // 查询关联字段、关联记录字段数据
        log.info(">>>>>>>>>>>>>>>>>>翻译他表字段:: linkFieldList={}", oConvertUtils.getCollectionSize(linkFieldList));
        // 1、他表字段查询
        List<JSONObject> waitQueryList = new ArrayList<>();
        // A link field is included only when it has a show field, its linkRecordKey matches a
        // link-record widget and that widget shows a single record.
        for (JSONObject linkFieldWidget : linkFieldList) {
            JSONObject options = linkFieldWidget.getJSONObject("options");
            String showField = options.getString("showField");
            if (oConvertUtils.isEmpty(showField)) {
                continue;
            }
            String linkRecordKey = options.getString("linkRecordKey");
            JSONObject linkRecordWidget = linkRecordList.stream()
                    .filter(v -> v.getString("key").equals(linkRecordKey))
                    .findFirst()
                    .orElse(null);
            if (linkRecordWidget == null) {
                continue;
            }
            JSONObject linkRecordOptions = linkRecordWidget.getJSONObject("options");
            // 不支持多条查询
            String showMode = linkRecordOptions.getString("showMode");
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
        // 2、关联记录字段查询，将所有关联记录查询显示字段
        if (handleLinkRecord) {
            // Each link-record widget is queued with its title field as the show field, uses its
            // own model for both the display and the link, and is flagged isLinkRecord.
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

        Map<String, List<DesignFormData>> cacheLinkRecordData = new HashMap<>();
        // 确定查询数据
        Map<String, Set<String>> queryDataMap = new HashMap<>();
        for (DesignFormData record : records) {
            JSONObject desformData = record.getDesformData();
            for (JSONObject waitQuery : waitQueryList) {
                // 获取关联记录的id集合
                String sourceCode = waitQuery.getString("sourceCode");
                String linkRecordModel = waitQuery.getString("linkRecordModel");
                Object linkRecordValue = desformData.get(linkRecordModel);
                if (linkRecordValue == null) {
                    continue;
                }
                List<String> linkRecordDataIds;
                // A string value counts as one id, for example "abc" becomes ["abc"]; the
                // normalized list is written back so the last pass can read every value with
                // getJSONArray.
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
                // 将关联记录id放入到非显示比对值,便于后面Text匹配
                desformData.put(linkRecordModel, linkRecordDataIds);
                Set<String> queryDataIds = new HashSet<>();
                for (String linkRecordDataId : linkRecordDataIds) {
                    if (oConvertUtils.isEmpty(linkRecordDataId)) {
                        continue;
                    }
                    queryDataIds.add(linkRecordDataId);
                }
                // 封装查询数据
                if (CollectionUtils.isEmpty(queryDataMap.get(sourceCode))) {
                    queryDataMap.put(sourceCode, queryDataIds);
                } else {
                    queryDataMap.get(sourceCode).addAll(queryDataIds);
                }
            }
        }

        for (String sourceCode : queryDataMap.keySet()) {
            // Each source form is read once with getByIds. Its rows are translated and their
            // nested link fields resolved for just the show fields needed from that source, which
            // can call back into this method under the depth limit in queryNestedLinkFields.
            DesignForm sourceForm = desformService.getByCode(sourceCode);
            Set<String> queryDataIds = queryDataMap.get(sourceCode);
            List<DesignFormData> queryDataList = this.getByIds(sourceCode, queryDataIds);
            // 翻译关联记录字段数据
            if (sourceForm != null && !CollectionUtils.isEmpty(queryDataList)) {
                // 处理关联字段数据
                translService.translateFormDataList(sourceForm, queryDataList);
                // 收集该数据源需要显示的字段
                Set<String> showFields = waitQueryList.stream()
                        .filter(waitQuery -> sourceCode.equals(waitQuery.getString("sourceCode")))
                        .map(waitQuery -> waitQuery.getString("showField"))
                        .collect(Collectors.toSet());
                // 查询关联记录下的关联字段
                this.queryNestedLinkFields(sourceForm, queryDataList, showFields);
            }
            List<DesignFormData> linkRecordData = cacheLinkRecordData.get(sourceCode);
            if (linkRecordData == null) {
                linkRecordData = new ArrayList<>();
            }
            if (!CollectionUtils.isEmpty(queryDataList)) {
                // 缓存所有关联记录数据
                linkRecordData.addAll(queryDataList);
            }
            cacheLinkRecordData.put(sourceCode, linkRecordData);
        }

        // getById查询数据中的关联字段和关联记录字段
        for (DesignFormData record : records) {
            JSONObject desformData = record.getDesformData();
            for (JSONObject waitQuery : waitQueryList) {
                // 查询关联字段值
                String showField = waitQuery.getString("showField");
                String sourceCode = waitQuery.getString("sourceCode");
                String linkFieldModel = waitQuery.getString("linkFieldModel");
                String linkRecordModel = waitQuery.getString("linkRecordModel");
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
                // Only the first linked id supplies _dictText and the fallback value of the link
                // field.
                String linkRecordDataId = linkRecordDataIds.get(0);
                if (oConvertUtils.isEmpty(linkRecordDataId)) {
                    continue;
                }
                JSONObject transedObj = findLinkRecordText(linkRecordDataId, linkRecordData, showField);
                Object dictValue = transedObj != null ? transedObj.get("text") : null;
                // 将查询结果放置到_dictText属性当中
                desformData.put(linkFieldModel + "_dictText", dictValue);
                // A link field that already holds a value keeps it; for link-record entries the
                // display model is the link model itself, whose id list is not empty at this
                // point.
                if (oConvertUtils.isEmpty(desformData.get(linkFieldModel))) {
                    desformData.put(linkFieldModel, transedObj != null ? transedObj.get("value") : null);
                }
                // 如果是关联记录字段需要处理数据列表
                if (isLinkRecord) {
                    // Each linked id becomes {id, text}, and text falls back to the id when the
                    // row or its text is missing; for example ids [a,b] with only a found as Alpha
                    // give [{a, Alpha}, {b, b}].
                    List<JSONObject> recordsList = new ArrayList<>();
                    for (String id : linkRecordDataIds) {
                        JSONObject item = new JSONObject();
                        Object tempValue;
                        // 上面已经查询好的了，无需重复查询一遍
                        if (id.equals(linkRecordDataId)) {
                            tempValue = dictValue;
                        } else {
                            transedObj = findLinkRecordText(id, linkRecordData, showField);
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

        // 继续数据字典其他类型字段的翻译
        translService.translateLinkedFormData(designForm, records);
    }

    /**
     * Per-thread nesting counter for queryNestedLinkFields. With a limit of 2, a top-level call at
     * level 0 runs a nested query at level 1, which may run one more at level 2; a call made at
     * level 2 stops.
     */
    private static final ThreadLocal<Integer> queryDepth = ThreadLocal.withInitial(() -> 0);
    private static final int maxQueryDepth = 2;

    /**
     * 查询关联记录中的关联字段（当查询当前表单关联字段时，需要检测关联字段可能依赖的关联记录字段）
     *
     * @see #queryLinkFieldData queryLinkFieldData(...)
     * @param designForm 当前表单结构
     * @param records 当前表单数据
     * @param fields 需要查询的关联字段、关联计算字段等
     */
    protected boolean queryNestedLinkFields(DesignForm designForm, List<DesignFormData> records, Collection<String> fields) {
        // Returns true only when a nested lookup actually ran: there were records and fields, the
        // fields depend on other forms, and the depth limit was not reached. Record handling is
        // requested only when the dependency result says a link record is needed. The finally
        // block restores the previous level and removes the value at level 0, so pooled threads do
        // not keep a stale count.
        if (designForm == null || CollectionUtils.isEmpty(records)
                || CollectionUtils.isEmpty(fields)) {
            return false;
        }
        JSONArray dataList = DesformUtils.getDesignList(designForm);
        DesformDependResult depend = DesformUtils.findDependFields(dataList, fields);
        // 不依赖其他表字段，结束当前查询
        if (!depend.hasDepend()) {
            return false;
        }
        int level = queryDepth.get();
        if (level >= maxQueryDepth) {
            log.debug("嵌套查询他表字段超过{}层，不再查询，desformCode={}，fields={}",
                    maxQueryDepth, designForm.getDesformCode(), fields);
            return false;
        }
        queryDepth.set(level + 1);
        try {
            this.queryLinkFieldData(designForm, records, depend.isLinkRecordNeeded());
            return true;
        } finally {
            // 期望每一层的线程变量必须移除，以便后续调用或其他地方调用
            if (level == 0) {
                queryDepth.remove();
            } else {
                queryDepth.set(level);
            }
        }
    }

    /**
     * No fields gives an empty set; otherwise the dependency search over the design list decides
     * the result.
     */
    protected Set<String> getDependFields(DesignForm designForm, String[] fields) {
        if (fields == null || fields.length == 0) {
            return Collections.emptySet();
        }
        JSONArray designList = DesformUtils.getDesignList(designForm);
        DesformDependResult depend = DesformUtils.findDependFields(designList, Arrays.asList(fields));
        return depend.getFields();
    }

    /**
     * With no fields given, every text-compose field is treated as requested. Otherwise a nested
     * lookup runs, and when it ran or dependency fields exist, every widget model not requested
     * plus every dependency field is stripped from each record together with its _dictText,
     * _dictColor and _dictRecords keys. For example fields [a], widgets a, b and c, and dependency
     * {b} remove b and c.
     */
    protected void queryLinkFieldsWithDepend(DesignForm designForm,
                                             List<DesignFormData> records,
                                             String[] fields,
                                             Set<String> dependFields) {
        JSONArray designList = DesformUtils.getDesignList(designForm);
        // 未指定关联字段时，将所有组合文本字段作为需要查询的他表字段
        if (fields == null || fields.length == 0) {
            List<String> textComposeFields = DesformUtils.findWidgetsByType(designList, WidgetTypes.TEXT_COMPOSE).stream()
                    .map(DesformWidget::getModel)
                    .collect(Collectors.toList());
            this.queryNestedLinkFields(designForm, records, textComposeFields);
            return;
        }
        // 指定了关联字段，但是依赖了其他表单字段，需要通过关联字段将其他表单字段也查询出来
        boolean queried = this.queryNestedLinkFields(designForm, records, Arrays.asList(fields));
        if (queried || !CollectionUtils.isEmpty(dependFields)) {
            Set<String> fieldSet = new HashSet<>(Arrays.asList(fields));
            Set<String> removeFields = new HashSet<>(dependFields);
            DesformUtils.traverseWidgetList(designList, (WidgetVisitor) (type, item, parent) -> {
                String model = item.getString("model");
                if (oConvertUtils.isNotEmpty(model) && !fieldSet.contains(model)) {
                    removeFields.add(model);
                }
            });
            // 移除查询表单逻辑需要查询字段的值里面出现的依赖表单的值
            for (DesignFormData record : records) {
                JSONObject desformData = record.getDesformData();
                for (String field : removeFields) {
                    desformData.remove(field);
                    desformData.remove( field + "_dictText");
                    desformData.remove( field + "_dictColor");
                    desformData.remove( field + "_dictRecords");
                }
            }
        }
    }

    /**
     * 从关联记录中查找值，对应对应字段
     *
     * @param dataId 数据ID
     * @param linkRecordData 关联记录
     * @param showField 显示字段
     */
    protected JSONObject findLinkRecordText(String dataId, List<DesignFormData> linkRecordData, String showField) {
        // Finds the row by id with a linear scan. The text is the show field's _dictText when
        // present, otherwise the raw value passed through DesformTranslHelper.translateText; value
        // is always the raw show-field value. Returns null for an empty id or an id not in the
        // list.
        if (oConvertUtils.isEmpty(dataId)) {
            return null;
        }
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
            DesformTranslHelper.translateText(tempObject);
        }
        tempObject.put("value", linkRecord.get(showField));
        return tempObject;
    }

    /**
     * 校验唯一字段是否有效，无效需要返回错误信息
     *
     * @param desformCode 表单编号
     * @param dataList 表单结构
     * @param desformData 表单数据
     * @return 错误信息
     */
    protected String checkUniqueFields(String desformCode, JSONArray dataList, JSONObject desformData) {
        // Gathers every widget, nested ones included, whose options mark it unique, and checks
        // each non-empty value through checkUniqueForField, passing the record's _id so the
        // subclass can exclude the record itself. The first duplicate returns a message naming the
        // field; null means every value passed or none needed a check.
        List<JSONObject> uniqueFields = new ArrayList<>();
        DesformUtils.traverseWidgetList(dataList, (WidgetVisitor) (type, item, parent) -> {
            JSONObject options = item.getJSONObject("options");
            if (options == null) {
                return;
            }
            Boolean unique = options.getBoolean("unique");
            if (unique != null && unique) {
                uniqueFields.add(item);
            }
        });
        // 不存在唯一字段
        if (uniqueFields.isEmpty()) {
            return null;
        }
        // 查询唯一字段存不存在已有数据
        for (JSONObject uniqueField : uniqueFields) {
            String name = uniqueField.getString("name");
            String model = uniqueField.getString("model");
            String value = desformData.getString(model);
            if (oConvertUtils.isEmpty(value)) {
                continue;
            }
            String dataId = desformData.getString("_id");
            boolean isUnique = this.checkUniqueForField(desformCode, model, value, dataId);
            if (!isUnique) {
                return "保存失败：【"+name+"】的值不允许重复！";
            }
        }
        return null;
    }

    /**
     * The form must exist; a title field is looked up once and the copy is saved immediately
     * through copyRecord.
     */
    public DesignFormData copyDataById(String desformCode, String id) {
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        // 查询标题字段
        String titleField = this.findTitleField(designForm);
        return this.copyRecord(desformCode, id, titleField);
    }

    @Transactional(rollbackFor = Exception.class)
    public List<String> copyDataBatch(String desformCode, List<String> ids) {
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        // 查询标题字段
        String titleField = this.findTitleField(designForm);
        List<String> newIds = new ArrayList<>();
        for (String id : ids) {
            DesignFormData data = this.copyRecordByForm(designForm, id, titleField);
            newIds.add(data.getId());
        }
        return newIds;
    }

    /**
     * Nothing is saved: the JSON returned carries temp- ids for linked sub-records, with their
     * prepared data under __LINK_RECORD_TEMP_DATA__ for saveLinkRecordTempData to store later.
     */
    public JSONObject prepareCopyDataById(String desformCode, String id) {
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        // 查询标题字段
        String titleField = this.findTitleField(designForm);
        return this.prepareCopyJson(designForm, id, titleField, null);
    }

    protected DesignFormData copyRecord(String desformCode, String id, String titleField) {
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        return this.copyRecordWithMain(designForm, id, titleField, null);
    }

    protected DesignFormData copyRecordByForm(DesignForm designForm, String id, String titleField) {
        return this.copyRecordWithMain(designForm, id, titleField, null);
    }

    /**
     * Edits the loaded record's data in place and saves it as a new record through addOne. The _id
     * is dropped, stored keys are restored, the title text gets a copy suffix and every sub-table
     * row gets a new _id. A link record pointing back at mainCode is emptied, which stops parent
     * and child from copying each other again; sub-table link records are copied recursively with
     * this form as mainCode. An unsuccessful addOne is thrown as a JeecgBootException with its
     * message.
     */
    protected DesignFormData copyRecordWithMain(DesignForm designForm,
                                             String id,
                                             String titleField,
                                             String mainCode) {
        String desformCode = designForm.getDesformCode();
        DesignFormData data = getById(desformCode, id);
        if (data == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        JSONObject json = data.getDesformData();
        // 去除主记录ID，添加为新记录
        json.remove("_id");
        // 还原存储特殊字符的key
        MongoFieldUtil.restoreKeys(json);
        // 设置标题字段值
        if (oConvertUtils.isNotEmpty(titleField)) {
            String title = json.getString(titleField);
            if (oConvertUtils.isNotEmpty(title)) {
                json.put(titleField, title + "-复制");
            }
        }
        // 查询主表的子表ID，子表添加ID
        DesformUtils.traverseWidgets(designForm, (type, item, parent) -> {
            if (WidgetTypes.SUB_TABLE_DESIGN.equals(type)) {
                String model = item.getString("model");
                JSONArray subTableData = json.getJSONArray(model);
                if (CollectionUtils.isEmpty(subTableData)) {
                    return;
                }
                for (int i = 0; i < subTableData.size(); i++) {
                    JSONObject subData = subTableData.getJSONObject(i);
                    subData.put("_id", IdWorker.getIdStr());
                }
            } else if (WidgetTypes.LINK_RECORD.equals(type)) {
                String model = item.getString("model");
                JSONObject options = item.getJSONObject("options");
                String sourceCode = options.getString("sourceCode");
                if (mainCode != null && mainCode.equals(sourceCode)) {
                    json.put(model, new ArrayList<>());
                    return;
                }
                boolean isSubTable = item.getBooleanValue("isSubTable");
                if (!isSubTable) {
                    return;
                }
                if (oConvertUtils.isEmpty(sourceCode)) {
                    return;
                }
                JSONArray subDataId = json.getJSONArray(model);
                if (CollectionUtils.isEmpty(subDataId)) {
                    return;
                }
                List<String> subDataIdList = subDataId.toJavaList(String.class);
                List<String> newSubDataIdList = this.copyRecordIds(sourceCode, subDataIdList, desformCode);
                json.put(model, newSubDataIdList);
            }
        });
        DesignFormData newData = new DesignFormData(desformCode, json);
        Result<?> res = this.addOne(newData);
        if (res.isSuccess()) {
            return newData;
        }
        throw new JeecgBootException(res.getMessage());
    }

    /**
     * Copies each id in order within the given form, passing mainCode down so links back to the
     * calling form are cleared, and returns the new ids in the same order.
     */
    protected List<String> copyRecordIds(String desformCode, List<String> ids, String mainCode) {
        DesignForm designForm = desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("未找到对应实体");
        }
        // 查询标题字段
        String titleField = this.findTitleField(designForm);
        List<String> newIds = new ArrayList<>();
        for (String id : ids) {
            DesignFormData data = this.copyRecordWithMain(designForm, id, titleField, mainCode);
            newIds.add(data.getId());
        }
        return newIds;
    }

    /**
     * Builds the data for a copy without saving anything. It works on a deep copy, drops _id,
     * restores keys, appends the copy suffix to the title, gives sub-table rows new ids and clears
     * auto numbers. Each real id of a sub-table link record is prepared recursively with this form
     * as mainCode and replaced by a temp- id. For example child ids [c1,c2] become two temp- ids
     * plus one pack holding two JSONs; the temp ids need not match the pack entries, because
     * saveLinkRecordTempData drops every temp- id and appends the ids it saves.
     */
    protected JSONObject prepareCopyJson(DesignForm designForm,
                                  String id,
                                  String titleField,
                                  String mainCode) {
        String desformCode = designForm.getDesformCode();
        DesignFormData data = getById(desformCode, id);
        if (data == null || data.getDesformData() == null) {
            throw new JeecgBootException("未找到对应实体");
        }

        JSONObject json = JSON.parseObject(JSON.toJSONString(data.getDesformData()));
        // 移除主记录ID
        json.remove("_id");

        MongoFieldUtil.restoreKeys(json);

        // 设置标题字段值
        if (oConvertUtils.isNotEmpty(titleField)) {
            String title = json.getString(titleField);
            if (oConvertUtils.isNotEmpty(title)) {
                json.put(titleField, title + "-复制");
            }
        }

        JSONArray tempDataArr = new JSONArray();
        DesformUtils.traverseWidgets(designForm, (type, item, parent) -> {
            String model = item.getString("model");
            if (oConvertUtils.isEmpty(model)) {
                return;
            }
            if (WidgetTypes.SUB_TABLE_DESIGN.equals(type)) {
                JSONArray subTableData = json.getJSONArray(model);
                if (CollectionUtils.isEmpty(subTableData)) {
                    return;
                }
                for (int i = 0; i < subTableData.size(); i++) {
                    JSONObject subData = subTableData.getJSONObject(i);
                    subData.put("_id", IdWorker.getIdStr());
                }
            } else if (WidgetTypes.AUTO_NUMBER.equals(type)) {
                // 复制时自动编号只清空值
                AutoNumberUtil.clearAutoNumber(json, model, parent);
            } else if (WidgetTypes.LINK_RECORD.equals(type)) {
                JSONObject options = item.getJSONObject("options");
                String sourceCode = options == null ? null : options.getString("sourceCode");
                if (mainCode != null && mainCode.equals(sourceCode)) {
                    json.put(model, new ArrayList());
                    return;
                }
                boolean isSubTable = item.getBooleanValue("isSubTable");
                if (!isSubTable || oConvertUtils.isEmpty(sourceCode)) {
                    return;
                }
                JSONArray subDataId = json.getJSONArray(model);
                if (CollectionUtils.isEmpty(subDataId)) {
                    return;
                }
                DesignForm subForm = desformService.getByCode(sourceCode);
                if (subForm == null) {
                    return;
                }
                String subTitleField = this.findTitleField(subForm);
                List<String> newTempIds = new ArrayList<>();
                JSONArray dataList = new JSONArray();
                for (String subId : subDataId.toJavaList(String.class)) {
                    if (oConvertUtils.isEmpty(subId) || subId.startsWith("temp-")) {
                        continue;
                    }
                    JSONObject subJson = this.prepareCopyJson(subForm, subId, subTitleField, desformCode);
                    String tempId = "temp-" + IdWorker.getIdStr();
                    dataList.add(subJson);
                    newTempIds.add(tempId);
                }
                json.put(model, newTempIds);
                if (!dataList.isEmpty()) {
                    JSONObject tempPack = new JSONObject();
                    tempPack.put("model", model);
                    tempPack.put("desformCode", sourceCode);
                    tempPack.put("dataList", dataList);
                    tempDataArr.add(tempPack);
                }
            }
        });
        if (!tempDataArr.isEmpty()) {
            json.put("__LINK_RECORD_TEMP_DATA__", tempDataArr);
        }
        return json;
    }

    /**
     * 清除OA审批意见
     *
     * @param desformCode 表单编号
     * @param dataId 表单数据id
     */
    @Transactional(rollbackFor = Exception.class)
    public void clearOaApprovalComments(String desformCode, String dataId) {
        // Checks run in order: both arguments present, record exists, process status is 1, the
        // caller from the request token created the record, and the form exists. Only then are the
        // main-form approval-comment fields collected and cleared by the subclass. A form without
        // such fields returns quietly.
        AssertUtils.assertNotEmpty("desformCode 不能为空", desformCode);
        AssertUtils.assertNotEmpty("dataId 不能为空", dataId);
        DesignFormData data = this.getById(desformCode, dataId);
        if(data == null){
            throw new JeecgBootBizTipException("数据不存在");
        }
        // 只有流程状态为【待提交】的数据，才能清空审批意见
        if (!"1".equals(data.getBpmStatus())) {
            throw new JeecgBootBizTipException("只有流程状态为【待提交】的数据，才能清空审批意见！");
        }

        // 只能由创建人来清空审批意见
        HttpServletRequest req = SpringContextUtils.getHttpServletRequest();
        String username = JwtUtil.getUserNameByToken(req);
        if(!data.getCreateBy().equals(username)){
            throw new JeecgBootBizTipException("该条数据不是由您创建，不能清空审批意见！");
        }

        DesignForm designForm = this.desformService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootBizTipException("表单不存在");
        }
        JSONArray dataList = DesformUtils.getDesignList(designForm);
        DesformWidgetList widgetList = DesformUtils.parseWidgetList(dataList, false);
        if (widgetList == null || CollectionUtils.isEmpty(widgetList.main)) {
            return;
        }
        Set<String> approvalModels = widgetList.main.stream()
                .filter(w -> w != null && w.getType() == WidgetTypes.OA_APPROVAL_COMMENTS)
                .map(DesformWidget::getModel)
                .filter(oConvertUtils::isNotEmpty)
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(approvalModels)) {
            return;
        }

        this.clearApprovalCommentFields(approvalModels, data);
    }

    protected abstract void clearApprovalCommentFields(Set<String> approvalModels, DesignFormData data);

    /**
     * 查找指定表单的标题字段
     * @param designForm 表单结构
     * @return 标题字段
     */
    protected String findTitleField(DesignForm designForm) {
        // The configured title field is returned only when a widget with that model is an input or
        // textarea, so the copy suffix is only added to text; otherwise null. The one-element
        // array lets the lambda keep the first match.
        JSONObject formJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONObject config = formJson.getJSONObject("config");
        String titleField = config.getString("titleField");
        if (oConvertUtils.isEmpty(titleField)) {
            return null;
        }
        // 寻找标题字段
        String[] fieldTemp = {null};
        DesformUtils.traverseWidgets(designForm, (type, item, parent) -> {
            if (fieldTemp[0] != null) {
                return;
            }
            if (titleField.equals(item.getString("model"))
                    && (WidgetTypes.INPUT.equals(type)
                    || WidgetTypes.TEXTAREA.equals(type))) {
                fieldTemp[0] = titleField;
            }
        });
        return fieldTemp[0];
    }

    /**
     * 树形表格更新父节点标识
     * @param action 操作
     * @param desformCode 表单编码
     * @param specialWidgets 查询特殊控件
     * @param newData 新数据
     * @param oldData 原始数据
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateTreeParentFlags(String action, String desformCode, Map<WidgetTypes, List<JSONObject>> specialWidgets,
                                DesignFormData newData, DesignFormData oldData) {
        // Works on the first parent id held by the self-referencing link-record widget: the last
        // one whose source code is this form, or else the last self widget. Nothing changes when
        // the parent is the same before and after. Add and restore mark the new parent as having
        // children. Update marks the new parent and clears the old one when countChildren reports
        // zero. Logical delete clears the parent when it has no children left. Each flag is
        // written as a partial update of __HAS_CHILD.
        List<JSONObject> linkRecordList = specialWidgets.get(WidgetTypes.LINK_RECORD);
        if (CollectionUtils.isEmpty(linkRecordList)) {
            return;
        }
        // 只找关联表为自身的控件记录
        List<JSONObject> selfWidgets = linkRecordList.stream()
                .filter(v -> {
                    Boolean isSelf = v.getBoolean("isSelf");
                    return isSelf != null && isSelf;
                })
                .collect(Collectors.toList());
        JSONObject treeTableWidget = null;
        for(JSONObject widget: selfWidgets) {
            JSONObject options = widget.getJSONObject("options");
            String sourceCode = options == null ? null : options.getString("sourceCode");
            if (desformCode.equals(sourceCode)) {
                treeTableWidget = widget;
            }
        }
        if (treeTableWidget == null && !selfWidgets.isEmpty()) {
            treeTableWidget = selfWidgets.get(selfWidgets.size() - 1);
        }
        if (treeTableWidget == null) {
            return;
        }
        String model = treeTableWidget.getString("model");
        JSONArray parentDataIds = newData.getDesformData().getJSONArray(model);
        // 父节点ID
        String parentDataId = CollectionUtils.isEmpty(parentDataIds) ? null : parentDataIds.getString(0);
        boolean hasParent = oConvertUtils.isNotEmpty(parentDataId);
        JSONArray oldParentDataIds = oldData == null ? null : oldData.getDesformData().getJSONArray(model);
        String oldParentDataId = CollectionUtils.isEmpty(oldParentDataIds) ? null : oldParentDataIds.getString(0);
        boolean hasOldParent = oConvertUtils.isNotEmpty(oldParentDataId);
        // 父节点没变化，不处理
        if (Objects.equals(parentDataId, oldParentDataId)) {
            return;
        }
        Map<String, Boolean> updateFlags = new HashMap<>();
        if (this.actionAdd.equals(action)
                || this.actionLogicRestore.equals(action)) {
            // 新增或者恢复，设置父节点标识
            if (hasParent) {
                updateFlags.put(parentDataId, true);
            }
        } else if (this.actionUpdate.equals(action)) {
            if (hasParent) {
                updateFlags.put(parentDataId, true);
            }
            if (hasOldParent) {
                Long childCount = this.countChildren(desformCode, model, oldParentDataId);
                if (childCount == 0L) {
                    updateFlags.put(oldParentDataId, false);
                }
            }
        } else if (this.actionLogicDelete.equals(action)) {
            if (hasParent) {
                Long childCount = this.countChildren(desformCode, model, parentDataId);
                if (childCount == 0L) {
                    updateFlags.put(parentDataId, false);
                }
            }
        }
        if (updateFlags.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Boolean> entry : updateFlags.entrySet()) {
            DesignFormData updateData = new DesignFormData();
            updateData.setId(entry.getKey());
            updateData.setDesformCode(desformCode);
            updateData.setDesformData(new JSONObject());
            updateData.getDesformData().put("__HAS_CHILD", entry.getValue());
            updateById(updateData);
        }
    }

    /**
     * Builds a one-item query matching records whose parent link field contains parentId, using
     * the IN rule.
     */
    protected DesformSuperQueryGroup buildParentQuery(String parentField, String parentId) {
        DesformSuperQuery superQuery = new DesformSuperQuery();
        superQuery.add(new SuperQueryItem("link-record", parentField, parentId, QueryRuleEnum.IN));
        return DesformQueryUtils.toQueryGroup(superQuery);
    }

    protected abstract Long countChildren(String desformCode, String field, String fieldValue);

    /**
     * Loads one record as a one-row page; a missing form or record throws from queryFormDataPage
     * rather than returning null.
     */
    public JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String formDataId, boolean transl) {
        QueryResult res = this.queryFormDataPage(idOrCode, formDataId, 1, 1, transl);
        if (CollectionUtils.isEmpty(res.records)) {
            return null;
        }
        return res.records.get(0);
    }

    protected JSONObject queryJmReportDataById(IdOrCodeParam idOrCode, String formDataId) throws Exception {
        return this.queryJmReportDataById(idOrCode, formDataId, true);
    }

    /**
     * Returns a raw Page of processed JSON rows carrying the storage total; translation is always
     * on for this list.
     */
    protected Page<JSONObject> queryJmReportDataList(String desformCode, int pageNum, int pageSize) {
        QueryResult res = this.queryFormDataPage(new IdOrCodeParam(null, desformCode), null, pageNum, pageSize, true);
        if (CollectionUtils.isEmpty(res.records)) {
            return null;
        }
        Page page = new Page<>(pageNum, pageSize);
        page.setTotal(res.total);
        page.setRecords(res.records);
        return page;
    }

    /**
     * Plain holder passing the form, the processed rows and the page total out of
     * queryFormDataPage.
     */
    private static class QueryResult {
        public DesignForm designForm;
        public List<JSONObject> records;
        public long total;
    }

    /**
     * Loads the form by id or code and, when tenant control is on, requires the form's tenant to
     * be among the user's related tenant ids, for example ids 1,3 admit tenant 3. It then reads
     * one record or a page, throwing when nothing is found. With transl, values are translated
     * (file fields as names only) and linked records resolved. The rows are then run through
     * WidgetDataProcessor on their inner maps and finished by postProcessData.
     */
    private QueryResult queryFormDataPage(IdOrCodeParam idOrCode, String formDataId, int pageNum, int pageSize, boolean transl) {
        QueryResult res = new QueryResult();
        // 查询表单元数据
        res.designForm = desformService.getByIdOrCode(idOrCode);
        // 未查询到表单
        if (res.designForm == null) {
            throw new JeecgBootException("表单[" + idOrCode.getValue() + "]不存在");
        }
        // 检验当前用户租户
        if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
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

        // 查询表单数据
        boolean hasId = oConvertUtils.isNotEmpty(formDataId);
        String desformCode = res.designForm.getDesformCode();
        List<DesignFormData> formDataList = new ArrayList<>();
        if (hasId) {
            DesignFormData designFormData = getById(desformCode, formDataId);
            if (designFormData != null) {
                formDataList.add(designFormData);
            }
        } else {
            Page<DesignFormData> page = new Page<>(pageNum, pageSize);
            Page<DesignFormData> getPage = queryPageByCode(page, desformCode);
            List<DesignFormData> records = getPage.getRecords();
            res.total = getPage.getTotal();
            if (records != null && !records.isEmpty()) {
                formDataList.addAll(records);
            }
        }
        if (formDataList.isEmpty()) {
            if (hasId) {
                throw new JeecgBootException("表单数据[" + formDataId + "]不存在");
            }
            throw new JeecgBootException("表单暂无可用数据");
        }

        if (transl) {
            DesformTranslConfig translConfig = new DesformTranslConfig();
            translConfig.setFileUploadOnlyName(true);
            translService.translateFormDataList(res.designForm, formDataList, translConfig);

            // 查询关联记录和关联字段
            this.queryLinkFieldData(res.designForm, formDataList, true);
        }

        res.records = formDataList.stream()
                .map(DesignFormData::getDesformData)
                .collect(Collectors.toList());
        DesformWidgetList widgetList = DesformUtils.getFormWidgetList(res.designForm);
        if (widgetList == null) {
            return res;
        }
        // 组件处理（JmReport使用）
        List<Map<String, Object>> dataMapList = res.records.stream()
                .map(JSONObject::getInnerMap)
                .collect(Collectors.toList());
        WidgetDataProcessor.process(1, dataMapList, widgetList.main);
        res.records = dataMapList.stream()
                .map(dataMap -> {
                    JSONObject data = new JSONObject(dataMap);
                    postProcessData(data, widgetList.main, transl);
                    return data;
                })
                .collect(Collectors.toList());
        return res;
    }

    /**
     * Linear search for a widget whose model equals the key exactly.
     */
    private boolean containsModel(List<DesformWidget> widgetList, String key){
        for (DesformWidget widget : widgetList) {
            if (widget.getModel().equals(key)) {
                return true; // 如果找到相同的 key，则返回 true
            }
        }
        return false; // 如果没有找到相同的 key，则返回 false
    }

    /**
     * 数据后处理（JmReport使用）
     * @param data 数据
     * @param widgetList 控件列表
     * @param transl 是否翻译
     */
    protected void postProcessData(JSONObject data, List<DesformWidget> widgetList, boolean transl) {
        // 条形码、二维码赋值处理
        if (widgetList != null) {
            // A barcode widget takes the value of its source field when that field is present in
            // the row.
            for (DesformWidget widget : widgetList) {
                if (!WidgetTypes.BARCODE.equals(widget.getType())
                        || widget.getOptions() == null) {
                    continue;
                }
                String sourceModel = widget.getOptions().getSourceModel();
                if (oConvertUtils.isNotEmpty(sourceModel)
                && data.containsKey(sourceModel)) {
                    data.put(widget.getModel(), data.get(sourceModel));
                }
            }
        }
        // 翻译关联记录
        if (transl && widgetList != null) {
            // 字段处理
            for (DesformWidget widget : widgetList) {
                // A link record's _dictText is rebuilt from the texts in _dictRecords, joined with
                // commas.
                if (!WidgetTypes.LINK_RECORD.equals(widget.getType())) {
                    continue;
                }
                String model = widget.getModel();
                JSONArray records = data.getJSONArray(model + "_dictRecords");
                if (records == null || records.isEmpty()) {
                    continue;
                }
                String dictText = records.stream()
                        .map(item -> ((JSONObject) item).getString("text"))
                        .collect(Collectors.joining(","));
                data.put(model + "_dictText", dictText);
            }
        }
        // 赋值值并删除无用的字段
        for (String key : data.keySet().stream().sorted().collect(Collectors.toList())) {
            // 取_dictText翻译字段值为最终值
            if (transl) {
                // Keys are visited in sorted order over a snapshot, so a base key such as x comes
                // before x_dictText; its value is replaced by the text and the text key removed,
                // and the later visit of the removed key finds nothing.
                String dictTextField = key + "_dictText";
                Object dictText = data.get(dictTextField);
                if (oConvertUtils.isNotEmpty(dictText)) {
                    data.put(key, dictText);
                    data.remove(dictTextField);
                }
            }
            // 将非表单控件的字段删除（如第三方保存进来、控件已被删除了）
            if (!"create_by".equals(key)
                    && !"create_time".equals(key)
                    && !"update_by".equals(key)
                    && !"update_time".equals(key)
                    && !"bpm_status".equals(key)
                    && widgetList != null
                    && !this.containsModel(widgetList, key)) {
                data.remove(key);
                continue;
            }
            // 替换包含特殊字符的key
            String replaceKey = key;
            // Keys holding special characters are renamed to their normalized form, keeping the
            // value.
            replaceKey = DesformUtils.normalizeFieldKey(replaceKey);
            if (!key.equals(replaceKey)) {
                data.put(replaceKey, data.get(key));
                data.remove(key);
            }
        }
    }

    /**
     * 清理因编辑、删除导致被替换或移除的文件
     *
     * @param designForm 当前表单结构
     * @param oldFormData 表单旧值
     * @param newFormData 表单新值
     * @see DesformFileCleaner DesformFileCleaner
     */
    protected void cleanupRemovedFiles(DesignForm designForm, DesignFormData oldFormData, DesignFormData newFormData) {
        // The tenant and token are captured on the request thread, set on the pool thread for the
        // cleanup and cleared in finally so the reused thread does not keep them.
        String tenantId = TenantContext.getTenant();
        String token = TokenUtils.getTokenByRequest();
        executor.execute(() -> {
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
     * 清理被替换或移除的文件
     *
     * @param designForm 当前表单结构
     * @param oldFormData 表单旧值
     * @param newFormData 表单新值
     * @see DesformFileCleaner DesformFileCleaner
     */
    protected void removeReplacedFiles(DesignForm designForm, DesignFormData oldFormData, DesignFormData newFormData) {
        // For every file and image widget, old entries absent from the new value are deleted. For
        // example old [u1,u2] and new [u2,u3] delete only u1. A null new record is treated as
        // empty, so every old file is deleted, while a missing form, design list or old data
        // deletes nothing.
        if (designForm == null) {
            return;
        }
        JSONObject designJson = DesformUtils.getDesignJson(designForm);
        JSONArray designList = DesformUtils.extractDesignList(designJson);
        if (designList == null) {
            return;
        }
        if (oldFormData == null) {
            return;
        }
        JSONObject oldData = oldFormData.getDesformData();
        if (oldData == null || oldData.isEmpty()) {
            return;
        }
        JSONObject newData = newFormData != null ? newFormData.getDesformData() : null;
        if (newData == null){
            newData = new JSONObject();
        }

        List<DesformWidget> fileWidgets = DesformUtils.findWidgetsByType(designList, WidgetTypes.FILE_UPLOAD, WidgetTypes.IMGUPLOAD);
        if (fileWidgets.isEmpty()) {
            return;
        }

        // 查询被替换、移除的文件
        for (DesformWidget widget : fileWidgets) {
            String model = widget.getModel();
            // 查询旧数据的文件
            List<String> oldFileUrls = this.extractIdList(oldData, model);
            if (CollectionUtils.isEmpty(oldFileUrls)) {
                continue;
            }
            List<String> newFileUrls = this.extractIdList(newData, model);
            List<String> removeFileUrls = new ArrayList<>();
            for (String oldFileId : oldFileUrls) {
                if (oConvertUtils.isEmpty(oldFileId)) {
                    continue;
                }
                // 新数据中没有的文件，视为移除，需要清理
                if (newFileUrls != null && newFileUrls.contains(oldFileId)) {
                    continue;
                }
                removeFileUrls.add(oldFileId);
            }

            // 删除被替换、移除的文件
            if (!removeFileUrls.isEmpty()) {
                DesformFileCleaner.deleteRemovedFiles(removeFileUrls);
            }
        }
    }

    /**
     * Immutable result of findLinkSourceConfig: the source form code, the model taken from the
     * first linkage and the full linkDataConfig.
     */
    protected static class LinkSourceConfig {
        public final String sourceCode;
        public final String linkModel;
        public final JSONObject linkDataConfig;

        public LinkSourceConfig(String sourceCode, String linkModel, JSONObject linkDataConfig) {
            this.sourceCode = sourceCode;
            this.linkModel = linkModel;
            this.linkDataConfig = linkDataConfig;
        }
    }

    /**
     * 从工作表 drop-down 控件的 linkDataConfig 中获取数据源信息
     *
     * @param desformCode 当前表单编码
     * @param fieldModel 当前字段标识
     * @return 数据源信息，获取失败返回 null
     */
    protected LinkSourceConfig findLinkSourceConfig(String desformCode, String fieldModel) {
        // Finds the field's widget anywhere in the design, containers included, and requires
        // remote set to linkData, a linkDataConfig with a source form code and at least one
        // linkage, and a linkModel on the first linkage. Any missing piece gives null.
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
        JSONObject widgetJson = findWidgetByModel(dataList, fieldModel);
        if (widgetJson == null) {
            log.warn("查询工作表 drop-down: 未找到 widget model={}", fieldModel);
            return null;
        }
        JSONObject options = widgetJson.getJSONObject("options");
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
        String linkModel = linkages.getJSONObject(0).getString("linkModel");
        if (oConvertUtils.isEmpty(linkModel)) {
            return null;
        }
        return new LinkSourceConfig(sourceCode, linkModel, linkDataConfig);
    }

    /**
     * 构建联动查询条件（前端逻辑控制条件中的 fixed 规则）
     *
     * @param linkDataConfig 关联数据控件的 linkDataConfig 配置
     * @return DesformSuperQuery 查询条件，无可用条件时返回 null
     */
    protected DesformSuperQuery buildLinkSuperQuery(JSONObject linkDataConfig) {
        // Only rules whose value type is fixed and whose first value is non-empty become query
        // items, with the rule name lower-cased, for example EQ becomes eq, and the type taken
        // from sqParam when present. matchType OR, in any case, selects OR and anything else AND.
        // With no usable rule the method returns null.
        JSONArray rules = linkDataConfig.getJSONArray("rules");
        if (rules == null || rules.isEmpty()) {
            return null;
        }
        List<SuperQueryItem> queryItems = new ArrayList<>();
        for (int i = 0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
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
        MatchTypeEnum matchTypeEnum = "OR".equalsIgnoreCase(matchType) ? MatchTypeEnum.OR : MatchTypeEnum.AND;
        DesformSuperQuery superQuery = new DesformSuperQuery();
        superQuery.setMatchType(matchTypeEnum);
        superQuery.addAll(queryItems);
        return superQuery;
    }

    /**
     * Depth-first search returning the first widget in document order whose model matches. A
     * container is searched through columns[].list, then through its own list only when it has no
     * columns, then through panes[].list; containers themselves are never matched by model.
     */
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
            if (isContainer != null && isContainer) {
                // 从 columns[].list 中递归查找
                JSONArray columns = item.getJSONArray("columns");
                if (columns != null) {
                    for (int j = 0; j < columns.size(); j++) {
                        JSONObject column = columns.getJSONObject(j);
                        JSONObject found = findWidgetByModel(column.getJSONArray("list"), fieldModel);
                        if (found != null) {
                            return found;
                        }
                    }
                }
                // 无 columns 时从 list 中递归查找
                JSONArray cardList = item.getJSONArray("list");
                if (cardList != null && columns == null) {
                    JSONObject found = findWidgetByModel(cardList, fieldModel);
                    if (found != null) {
                        return found;
                    }
                }
                // 从 panes[].list 中递归查找
                JSONArray panes = item.getJSONArray("panes");
                if (panes != null) {
                    for (int j = 0; j < panes.size(); j++) {
                        JSONObject pane = panes.getJSONObject(j);
                        JSONObject found = findWidgetByModel(pane.getJSONArray("list"), fieldModel);
                        if (found != null) {
                            return found;
                        }
                    }
                }
            } else if (fieldModel.equals(item.getString("model"))) {
                return item;
            }
        }
        return null;
    }
}

/*
 * Manages form designs for the online form designer. It covers the design rows stored through
 * MyBatis-Plus, their field-permission rows, their list views and settings in the document store,
 * and the Elasticsearch copies of their submitted data. Lookups by code or id go through Spring
 * caches named sys:cache:desform:*, and methods that rewrite a design JSON clear those entries by
 * code prefix through deleteRedisCache or by CacheEvict. Rendering runs through queryFormViewData,
 * which fills dictionary options into the design, loads one data record from the form store or
 * from an online table, translates it, and flags which front-end libraries the page needs. Most
 * editing methods parse desformDesignJson, walk its widget tree with DesignFormUtil, change the
 * JSON in place and write back only the id and the new JSON.
 */
package org.jeecg.modules.online.desform.service.impl;

import cn.hutool.core.util.URLUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtil;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLowApp;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.constant.enums.LowAppAopEnum;
import org.jeecg.common.es.JeecgElasticsearchTemplate;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.lowapp.model.LowAppCopyMenu;
import org.jeecg.common.lowapp.utils.LowAppCopyUtil;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.BrowserUtils;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.dynamic.db.DbTypeUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.callback.widget.WidgetTypeAction;
import org.jeecg.modules.online.desform.constant.DesignFormConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.translate.DesignFormTranslator;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormAuth;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.handler.EsDataHandler;
import org.jeecg.modules.online.desform.mapper.DesignFormDataMapper;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormSettingService;
import org.jeecg.modules.online.desform.mongo.service.impl.DesignFormMongoDataService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformDataBridge;
import org.jeecg.modules.online.desform.util.DesignFormUtil;
import org.jeecg.modules.online.desform.util.LicenceGuard;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.GetNameVo;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.IdOrCodeParam;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.index.IndexOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.SerializationException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean named designFormServiceImpl. The inherited ServiceImpl supplies baseMapper,
 * save, list, update and remove over the design table, and this class mixes those calls with the
 * separately injected designFormMapper.
 */
@Service("designFormServiceImpl")
public class DesignFormServiceImpl extends ServiceImpl<DesignFormMapper, DesignForm> implements IDesignFormService {

    private static final Logger log = LoggerFactory.getLogger(DesignFormServiceImpl.class);

    @Autowired
    private DesignFormMapper designFormMapper;

    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Autowired
    private IDesignFormDataService designFormDataService;

    @Autowired
    private DesignFormDataMapper designFormDataMapper;

    /**
     * Field-permission rows: saveMain builds one set per non-container widget, and the delete
     * methods remove them by form code.
     */
    @Autowired
    private DesignFormAuthServiceImpl designFormAuthService;

    /**
     * Resolved lazily, on first use. It supplies the main, one2one and one2many data when a design
     * is bound to an online table through config.onlineForm.
     */
    @Lazy
    @Autowired
    private IOnlineBaseExtApi onlineBaseExtApi;

    /**
     * Elasticsearch client used only by the index rebuild methods; each form code is its own
     * index, and documents are written with the type design_form.
     */
    @Autowired
    @Lazy
    private JeecgElasticsearchTemplate jes;

    /**
     * Used directly for a key-pattern lookup in deleteRedisCache, outside the Spring cache
     * annotations.
     */
    @Autowired
    public RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private IDesignFormListViewService designFormListViewService;

    @Autowired
    private IDesignFormSettingService designFormSettingService;

    /**
     * Each form code names its own collection here; createMongoDBIndex creates it and its indexes.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Used by coverDesignForm to delete the byCode cache entries for a restored id and code.
     */
    @Autowired
    @Lazy
    private RedisUtil redisUtil;

    /**
     * Turns a stored data record into display values, which queryFormViewData puts under
     * translData.
     */
    @Lazy
    @Autowired
    DesignFormTranslator translService;

    static {
        long interval = 2799360000L;
        // 后台线程循环执行校验
        Runnable task = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    LicenceGuard.check((String) null);
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * 保存主表和子表
     *
     * @param designForm
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void saveMain(DesignForm designForm) {
        // New designs start with an update count of 0 and, when no type is given, with TYPE_ONE.
        if (designForm.getUpdateCount() == null) {
            designForm.setUpdateCount(0);
        }
        if (oConvertUtils.isEmpty(designForm.getDesformType())) {
            designForm.setDesformType(DesignFormConstants.TYPE_ONE);
        }
        int insert = designFormMapper.insert(designForm);
        // Permission rows are built only when the insert wrote a row and there is a design to
        // walk; the id used below is read from the entity after the insert.
        if (insert > 0 && oConvertUtils.isNotEmpty(designForm.getDesformDesignJson())) {
            List<DesignFormAuth> authList = new ArrayList<>();
            // Each non-container widget becomes a template permission row with status LEVEL_ZERO,
            // marked as sub-table when its direct parent is a sub-table-design. parseAuths may
            // expand one template into several rows, and all of them are saved in one batch.
            DesignFormUtil.eachWidget(designForm, (type, widget, parent) -> {
                // 如果是布局或容器类的组件，不做处理
                if (widget.getBooleanValue("isContainer")) {
                    return;
                }
                DesignFormAuth auth = new DesignFormAuth();
                auth.setDesformId(designForm.getId());
                auth.setDesformCode(designForm.getDesformCode());
                auth.setAuthTitle(widget.getString("name"));
                auth.setAuthComKey(widget.getString("key"));
                auth.setAuthField(widget.getString("model"));
                auth.setStatus(DesignFormConstants.LEVEL_ZERO);
                // 判断组件是否在明细里，如在明细里则将 isSubTable 设置为true
                auth.setSubTable(parent != null && parent.getString("type").equals(WidgetTypes.SUB_TABLE_DESIGN.getType()));
                authList.addAll(designFormAuthService.parseAuths(auth));
            });
            // A design made only of containers yields no rows, so the batch insert is skipped.
            if (authList.size() > 0) {
                designFormAuthService.saveBatch(authList);
            }
        }
        // The base list view is created for every saved design, including one with no design JSON.
        designFormListViewService.createBaseView(designForm.getDesformCode());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delMain(String id) {
        // An id with no row is a no-op. Otherwise the data, the design row, the permission rows
        // and the list views are all removed by the design's code.
        DesignForm designForm = baseMapper.selectById(id);
        if (designForm != null) {
            designFormDataService.removeByCode(designForm.getDesformCode());
            designFormMapper.deleteById(designForm.getId());
            designFormAuthService.removeByCode(designForm.getDesformCode());
            designFormListViewService.deleteFormViewData(designForm.getDesformCode());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delBatchMain(Collection<? extends Serializable> idList) {
        // Loads every design for the given ids in one query; ids without a row are simply absent
        // from the loop. Unlike delMain, this also clears each code's byCode cache entries.
        List<DesignForm> designList = baseMapper.selectList(new LambdaQueryWrapper<DesignForm>().in(DesignForm::getId, idList));
        for (DesignForm dd : designList) {
            designFormDataService.removeByCode(dd.getDesformCode());
            designFormMapper.deleteById(dd.getId());
            designFormAuthService.removeByCode(dd.getDesformCode());

            // 删除缓存中该表单的key
            this.deleteRedisCache(dd.getDesformCode());
            designFormListViewService.deleteFormViewData(dd.getDesformCode());
        }
    }

    /**
     * Cached under byCode with the code as key. A null result is not cached, so an unknown code
     * reaches the database on every call.
     */
    @Override
    @Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode", unless = "#result == null")
    public DesignForm getByCode(String desformCode) {
        LambdaQueryWrapper<DesignForm> ew = new LambdaQueryWrapper<>();
        ew.eq(DesignForm::getDesformCode, desformCode);
        return baseMapper.selectOne(ew);
    }

    /**
     * Writes into the same byCode cache as getByCode but keys the entry by id, so ids and codes
     * share one key space there. deleteRedisCache matches by code prefix and does not remove this
     * id-keyed entry.
     */
    @Override
    @Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformId", unless = "#result == null")
    public DesignForm getByIdCache(String desformId) {
        LambdaQueryWrapper<DesignForm> ew = new LambdaQueryWrapper<>();
        ew.eq(DesignForm::getId, desformId);
        return baseMapper.selectOne(ew);
    }

    @Override
    public DesignForm getByIdOrCode(@NotNull IdOrCodeParam param) {
        // The id wins when both are set; when neither is set, an exception is raised instead of
        // returning null.
        if (param.isId()) {
            return this.getByIdCache(param.getId());
        } else if (param.isCode()) {
            return this.getByCode(param.getCode());
        }
        throw new JeecgBootException("参数错误，id和code不能同时为空");
    }

    /**
     * Kept in its own code2id cache, which deleteRedisCache does not touch; null results are not
     * stored.
     */
    @Override
    @Cacheable(cacheNames = "sys:cache:desform:code2id", key = "#desformCode", unless = "#result == null")
    public String getIdByCode(String desformCode) {
        DesignForm desForm = this.getByCode(desformCode);
        if (desForm != null) {
            return desForm.getId();
        }
        return null;
    }

    @Override
    @Cacheable(cacheNames = "sys:cache:desform:id2code", key = "#desformId", unless = "#result == null")
    public String getCodeById(String desformId) {
        DesignForm byId = this.getByIdCache(desformId);
        if (byId != null) {
            return byId.getDesformCode();
        }
        return null;
    }

    /**
     * The key is the code plus ':getName' inside the byCode cache, so deleteRedisCache(code)
     * removes it along with the design entry. App id and app name are filled only when the design
     * belongs to a low-code app.
     */
    @Override
    @Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode + ':getName'", unless = "#result == null")
    public GetNameVo getName(String desformCode) {
        DesignForm desForm = this.getByCode(desformCode);
        if (desForm == null) {
            return null;
        }
        GetNameVo vo = new GetNameVo();
        vo.setDesformName(desForm.getDesformName());
        String desformAppId = desForm.getLowAppId();
        if (oConvertUtils.isNotEmpty(desformAppId)) {
            vo.setAppId(desformAppId);
            vo.setAppName(baseMapper.getAppNameById(desformAppId));
        }
        return vo;
    }


    @Override
    public void createMongoDBIndex(String desformCode) {
        // The collection is named after the form code. ensureIndex leaves an existing identical
        // index in place, so this method can run more than once for the same code.
        if (!mongoTemplate.collectionExists(desformCode)) {
            mongoTemplate.createCollection(desformCode);
        }
        IndexOperations indexOps = mongoTemplate.indexOps(desformCode);
        // Descending create_time serves newest-first listing, and del_flag serves filtering out
        // deleted records.
        indexOps.ensureIndex(new Index().on("create_time", Sort.Direction.DESC));
        indexOps.ensureIndex(new Index().on("del_flag", Sort.Direction.ASC));
    }

    /**
     * Fills modelAndView for rendering one form, with or without a record.
     * loadDictOptionsDesignForm rewrites dbDesignForm's JSON in place, so every later step,
     * including updateHasWidgets, sees the dictionary-filled design. Keys written are designForm,
     * queryDesformCode and defaultLoadLargeControls. When a record is shown, designFormData,
     * translData and encodeDataJson are added too, and the widget flags come last.
     */
    @Override
    public void queryFormViewData(DesignForm dbDesignForm, String dataId, String onlineDataId, Map<String, Object> modelAndView) {
        if (dbDesignForm == null) {
            throw new JeecgBootException("表单设计不存在！");
        }
        // 加载字典值
        modelAndView.put("designForm", loadDictOptionsDesignForm(dbDesignForm));
        // 子表单走父表code查询数据
        String queryDesformCode = dbDesignForm.getDesformCode();
        // Designs of TYPE_TWO read their records under parentCode rather than their own code.
        if (DesignFormConstants.TYPE_TWO.equals(dbDesignForm.getDesformType())) {
            queryDesformCode = dbDesignForm.getParentCode();
        }
        modelAndView.put("queryDesformCode", queryDesformCode);

        // 默认加载大数据量控件
        JSONObject config = null;
        // defaultLoadLargeControls stays false when there is no JSON, no config or no such flag.
        String dbDesformDesignJson = dbDesignForm.getDesformDesignJson();
        if (oConvertUtils.isNotEmpty(dbDesformDesignJson)) {
            config = JSONObject.parseObject(dbDesformDesignJson).getJSONObject("config");
        }
        boolean defaultLoad = false;
        if (config != null) {
            defaultLoad = config.getBooleanValue("defaultLoadLargeControls");
        }
        modelAndView.put("defaultLoadLargeControls", defaultLoad);
        // 查看
        if (!"add".equals(dataId)) {
            // A dataId of "add" means a new entry: no record is loaded, and none of the data keys
            // are put.
            DesignFormData formData = null;
            // With an online data id, the data comes from the online table named in
            // config.onlineForm. If the design has no such setting, formData stays null and the
            // not-found exception below is raised.
            if (StringUtil.isNotEmpty(onlineDataId)) {
                // 在线表数据查询
                String onlineFormCode = null;
                if (config != null) {
                    Object ori = config.get("onlineForm");
                    if (ori != null) {
                        onlineFormCode = (String) ori;
                    }
                }
                if (StringUtil.isNotEmpty(onlineFormCode)) {
                    formData = new DesignFormData();
                    // A null result means the online row does not exist, so rendering stops here.
                    JSONObject result = onlineBaseExtApi.cgformQueryAllDataByTableName(onlineFormCode, onlineDataId);
                    if (result == null) {
                        throw new JeecgBootException("表单数据不存在！");
                    }
                    // 合并数据
                    JSONObject main = result.getJSONObject("main");
                    JSONObject one2one = result.getJSONObject("one2one");
                    JSONObject one2many = result.getJSONObject("one2many");
                    // 合并1-1表
                    if (one2one != null) {
                        // Each one-to-one table's fields are flattened into main as table#field.
                        // For example one2one {"t1":{"a":1}} becomes main["t1#a"] = 1.
                        for (String key1 : one2one.keySet()) {
                            JSONObject jo1 = one2one.getJSONObject(key1);
                            for (String key2 : jo1.keySet()) {
                                main.put(key1 + "#" + key2, jo1.get(key2));
                            }
                        }
                    }
                    // 合并1-N子表
                    if (one2many != null) {
                        Set<String> set1 = one2many.keySet();
                        // Each sub-table widget whose options.subTableName is a key of one2many
                        // receives that table's rows under its own model. For example subTableName
                        // order_item with model items sets main.items to one2many.order_item.
                        DesignFormUtil.eachWidget(dbDesignForm, (type, widget, parent) -> {
                            // 不是明细不处理
                            if (type != WidgetTypes.SUB_TABLE_DESIGN) {
                                return;
                            }
                            String tname = widget.getJSONObject("options").getString("subTableName");
                            if (oConvertUtils.isEmpty(tname)) {
                                return;
                            }
                            if (set1.contains(tname)) {
                                JSONArray value = one2many.getJSONArray(tname);
                                main.put(widget.getString("model"), value);
                            }
                        });
                    }
                    try {
                        // On Oracle the merged map is first passed through
                        // DesformDataBridge.convert; if that throws, the error is logged and the
                        // unconverted map is stored instead.
                        if (DbTypeUtils.dbTypeIsOracle(CommonUtils.getDatabaseTypeEnum())) {
                            formData.setDesformDataJson(JSONObject.toJSONString(DesformDataBridge.convert(main)));
                        } else {
                            formData.setDesformDataJson(JSONObject.toJSONString(main));
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        formData.setDesformDataJson(JSONObject.toJSONString(main));
                    }
                    formData.setDesformId(dbDesignForm.getId());
                    formData.setDesformCode(dbDesignForm.getDesformCode());
                    formData.setDesformName(dbDesignForm.getDesformName());
                    formData.setOnlineFormCode(onlineFormCode);
                    formData.setOnlineFormDataId(onlineDataId);
                    // Reuses the id of a form record already linked to this online row. Otherwise
                    // the fixed id ONLINE-DATA-TEMP-ID is set.
                    DesignFormData temp = designFormDataService.getByOnlineDataId(queryDesformCode, onlineDataId);
                    if (temp != null) {
                        formData.setId(temp.getId());
                    } else {
                        formData.setId("ONLINE-DATA-TEMP-ID");
                    }
                }

            } else {
                // Plain case: the record is loaded by id from the store under queryDesformCode,
                // which is the parent's code for TYPE_TWO designs.
                formData = designFormDataService.getById(queryDesformCode, dataId);
            }
            if (formData == null) {
                throw new JeecgBootException("表单数据不存在，dataId=" + dataId);
            }
            modelAndView.put("designFormData", formData);
            log.debug(" designFormData: " + formData.toString()); // 输出 formData 的详细信息

            // 翻译 data
            modelAndView.put("translData", JSON.toJSONString(translService.translateSingle(dbDesignForm, formData), SerializerFeature.DisableCircularReferenceDetect));
            // 编码数据为 url 安全形式， JS解码方法：decodeURIComponent(str)
            modelAndView.put("encodeDataJson", URLUtil.encodeAll(formData.getDesformDataJson()));
        }
        // Runs for both new and existing entries, on the dictionary-filled JSON set at the start
        // of this method.
        this.updateHasWidgets(dbDesignForm.getDesformDesignJson(), modelAndView);

    }

    @Override
    public void queryFormViewById(String id, String dataId, String onlineDataId, Map<String, Object> modelAndView) {
        // A missing id gives null here, which queryFormViewData rejects with its not-found
        // exception.
        DesignForm dbDesignForm = this.getById(id);
        this.queryFormViewData(dbDesignForm, dataId, onlineDataId, modelAndView);
    }

    /**
     * 根据表单编码查询表单单据视图
     *
     * @param idOrCode
     * @param dataId
     * @param onlineDataId
     * @param modelAndView
     */
    @Override
    public void queryFormViewByCode(IdOrCodeParam idOrCode, String dataId, String onlineDataId, Map<String, Object> modelAndView) {
        // Delegates with isExternal false, so none of the shared-link checks or keys apply.
        queryFormViewByCode(idOrCode, dataId, onlineDataId, false, modelAndView);
    }

    /**
     * 自动查询表单视图数据（手机端设计则返回手机端设计视图）
     *
     * @param desformCode
     * @param dataId
     * @param onlineDataId
     * @param modelAndView
     */
    @Override
    public void queryFormAutoViewByCode(String desformCode, String dataId, String onlineDataId, Map<String, Object> modelAndView) {
        // Prefers a child design whose parentCode is this code and whose izMobileView is
        // STATUS_ONE. If several exist, the first returned row is used, and the query sets no
        // order.
        List<DesignForm> results = new ArrayList<>();
        LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
        // 查询手机端表单配置
        queryWrapper.eq(DesignForm::getParentCode, desformCode);
        queryWrapper.eq(DesignForm::getIzMobileView, DesignFormConstants.STATUS_ONE);
        List<DesignForm> designForms = super.list(queryWrapper);
        // 手机端表单视图
        if (designForms.size() > 0) {
            results.add(designForms.get(0));
        }
        DesignForm dbDesignForm = null;
        if (results.size() > 0) {
            dbDesignForm = results.get(0);
        } else {
            // 查询默认设计
            dbDesignForm = this.getByCode(desformCode);
        }
        // Raised when neither a mobile child nor the code itself has a design.
        if (dbDesignForm == null) {
            throw new JeecgBootException("表单设计不存在！");
        }
        this.queryFormViewData(dbDesignForm, dataId, onlineDataId, modelAndView);
    }

    /**
     * 根据表单编码查询表单单据视图
     * 分享出来的页面修改显示效果
     *
     * @param idOrCode     表单编码
     * @param dataId       表单数据id
     * @param onlineDataId
     * @param isExternal   是否访问为外部
     * @param modelAndView
     */
    @Override
    public void queryFormViewByCode(IdOrCodeParam idOrCode, String dataId, String onlineDataId, boolean isExternal, Map<String, Object> modelAndView) {
        // For shared-link access the design must have a config object. Access is refused unless
        // allowExternalLink is true, so a missing flag counts as forbidden.
        DesignForm dbDesignForm = this.getByIdOrCode(idOrCode);
        if (dbDesignForm != null && isExternal) {
            String designForm = dbDesignForm.getDesformDesignJson();
            JSONObject designFormObj = JSON.parseObject(designForm);
            JSONObject config = designFormObj.getJSONObject("config");
            // 不允许外部链接访问时直接拒绝
            if (!config.getBooleanValue("allowExternalLink")) {
                throw new JeecgBootException("已禁止访问此链接");
            }
            // 是否展示数据
            Boolean showData = config.getBoolean("externalLinkShowData");
            // A missing externalLinkShowData counts as true; only an explicit false puts
            // showSaveData false.
            modelAndView.put("showSaveData", showData == null || showData);
            // 自定义标题
            String externalTitle = config.getString("externalTitle");
            // With no externalTitle configured, the form's own name is used as the page title.
            if (oConvertUtils.isEmpty(externalTitle)) {
                externalTitle = dbDesignForm.getDesformName();
            }
            modelAndView.put("externalTitle", externalTitle);
            // 表头背景图
            String headerImgUrl = config.getString("headerImgUrl");
            boolean showHeaderImg = false;
            // headerImgUrl is put only when configured, after DesignFormUtil.resolveImgUrl
            // rewrites it; showHeaderImg tells the page whether to use it.
            if (oConvertUtils.isNotEmpty(headerImgUrl)) {
                // 替换配置路径
                showHeaderImg = true;
                modelAndView.put("headerImgUrl", DesignFormUtil.resolveImgUrl(headerImgUrl));
            }
            modelAndView.put("showHeaderImg", showHeaderImg);
        }
        // Reached for internal access and also when the design is null, in which case
        // queryFormViewData throws.
        this.queryFormViewData(dbDesignForm, dataId, onlineDataId, modelAndView);
    }

    /**
     * 是否需要加载用到的js,css
     *
     * @param designFormJson
     * @param modelAndView
     */
    @Override
    public void updateHasWidgets(String designFormJson, Map<String, Object> modelAndView) {
        // With null JSON, none of the hasMap, hasEditor or hasMarkdown keys are put.
        if (designFormJson == null) {
            return;
        }
        JSONObject designForm = JSON.parseObject(designFormJson);
        JSONObject config = designForm.getJSONObject("config");
        JSONArray hasWidgetsArray = null;
        // 优先读取配置中已记录的组件清单
        if (config != null) {
            hasWidgetsArray = config.getJSONArray("hasWidgets");
        }
        // 如果当前表单未计算到的时候才会触发重新计算
        if (hasWidgetsArray == null) {
            JSONArray cachedList = new JSONArray();
            // 遍历设计内容，得到组件清单
            DesignFormUtil.eachWidgetInList(designForm.getJSONArray("list"), (WidgetTypeAction) (type, widget, parent) -> {
                if (!cachedList.contains(type.getType())) {
                    cachedList.add(type.getType());
                }
            });
            hasWidgetsArray = cachedList;
        }

        // 查看端是否为移动端
        boolean isMobile = BrowserUtils.isMobile(SpringContextUtils.getHttpServletRequest());

        // 判断是使用那种地图
        boolean hasMap = hasWidgetsArray.contains(WidgetTypes.MAP.getType());
        boolean hasLocation = hasWidgetsArray.contains(WidgetTypes.LOCATION.getType());

        // One map flag covers both map and location widgets.
        modelAndView.put("hasMap", hasMap || hasLocation);
        // Rich-text and markdown editors are flagged off on mobile even when the form contains
        // them.
        modelAndView.put("hasEditor", !isMobile && hasWidgetsArray.contains(WidgetTypes.EDITOR.getType()));
        modelAndView.put("hasMarkdown", !isMobile && hasWidgetsArray.contains(WidgetTypes.MARKDOWN.getType()));
    }

    /**
     * 加载字典值
     *
     * @param dbDesignForm
     */
    @Override
    public DesignForm loadDictOptionsDesignForm(DesignForm dbDesignForm) {
        // Walks only the root widgets and one level inside grid, sub-table-design and card.
        // Selects nested deeper, for example inside tabs or a grid within a card, keep their
        // remote settings.
        String desformDesignJson = dbDesignForm.getDesformDesignJson();
        if (StringUtil.isEmpty(desformDesignJson)) {
            return dbDesignForm;
        }
        // OrderedField keeps each widget's key order when the JSON is rewritten, and
        // WriteMapNullValue keeps keys whose value is null.
        JSONObject designForm = JSONObject.parseObject(desformDesignJson, Feature.OrderedField);
        JSONArray list = designForm.getJSONArray("list");
        JSONObject widget1;
        String type1;
        JSONArray temp1;
        JSONArray columns;
        for (int j = 0; j < list.size(); j++) {
            widget1 = list.getJSONObject(j);
            type1 = widget1.getString("type");
            if ("grid".equals(type1) || "sub-table-design".equals(type1)) {
                // 布局组件和子表类型
                columns = widget1.getJSONArray("columns");
                for (int i = 0; i < columns.size(); i++) {
                    temp1 = columns.getJSONObject(i).getJSONArray("list");
                    for (int k = 0; k < temp1.size(); k++) {
                        this.fillSelectDictOptions(temp1.getJSONObject(k));
                    }
                }
            } else if ("card".equals(type1)) {
                // 卡片类型
                temp1 = widget1.getJSONArray("list");
                for (int k = 0; k < temp1.size(); k++) {
                    this.fillSelectDictOptions(temp1.getJSONObject(k));
                }
            } else {
                // 正常类型
                this.fillSelectDictOptions(widget1);
            }
        }
        desformDesignJson = JSON.toJSONString(designForm, SerializerFeature.WriteMapNullValue);
        // The passed entity is changed and returned; nothing is written to the database.
        dbDesignForm.setDesformDesignJson(desformDesignJson);
        return dbDesignForm;
    }

    /**
     * 按任务字段权限设置控件属性
     *
     * @param dbDesignForm
     * @param designFormAuthList
     */
    @Override
    public DesignForm loadTaskFieldAuthsDesignForm(DesignForm dbDesignForm, List<DesignFormAuth> designFormAuthList) {
        // Unlike the dictionary loader, this walks the whole widget tree and applies the task
        // permissions to every widget. The rewritten JSON goes back into the entity only and is
        // not saved.
        String desformDesignJson = dbDesignForm.getDesformDesignJson();
        if (StringUtil.isEmpty(desformDesignJson)) {
            return dbDesignForm;
        }
        JSONObject designForm = JSONObject.parseObject(desformDesignJson, Feature.OrderedField);
        JSONArray list = designForm.getJSONArray("list");

        DesignFormUtil.eachWidgetInList(list, (WidgetTypeAction) (type, widget, parent) -> {
            // 任务权限控件 hidden readonly disabled
            applyAuthToWidget(widget, designFormAuthList);
        });

        desformDesignJson = JSON.toJSONString(designForm, SerializerFeature.WriteMapNullValue);
        dbDesignForm.setDesformDesignJson(desformDesignJson);
        return dbDesignForm;
    }

    /**
     * 填充字典值
     *
     * @param widget
     */
    private void fillSelectDictOptions(JSONObject widget) {
        // 这里仅支持下拉框类型的被翻译字段，其他类型不支持
        String type1 = widget.getString("type");
        // Only select widgets are handled, and only when queryDictOptions returns a list.
        if (WidgetTypes.SELECT.getType().equals(type1)) {
            JSONArray newOptions = this.queryDictOptions(widget);
            // Null means the select is not dictionary-backed or the dictionary read failed, so the
            // widget is left as it was.
            if (newOptions != null) {
                JSONObject wealthOptions = widget.getJSONObject("options");
                // remote is turned off so the front end uses the inline options, and isDictItem
                // marks them as coming from a dictionary.
                wealthOptions.put("remote", Boolean.FALSE);
                wealthOptions.put("showLabel", Boolean.TRUE);
                wealthOptions.put("options", newOptions);
                wealthOptions.put("isDictItem", Boolean.TRUE);
            }
        }
    }

    /**
     * 根据任务字段权限设置控件属性
     *
     * @param widget
     */
    private void applyAuthToWidget(JSONObject widget, List<DesignFormAuth> designFormAuthList) {
        // Matches permissions by field name against the widget model, with precedence required
        // first, then authType "2", then authType "1". For example, with entries amount/authType 1
        // and amount/required true, amount ends up visible, editable and required. Widgets with no
        // matching entry are left unchanged. Each entry must have a non-null authField, because
        // equals is called on it.
        String widgetModel = widget.getString("model");
        // 可编辑
        Boolean jzhide = designFormAuthList.stream()
                .anyMatch(e -> e.getAuthField().equals(widgetModel) && e.getAuthType() != null && "2".equals(e.getAuthType()));
        // 不可编辑
        Boolean hchild = designFormAuthList.stream()
                .anyMatch(e -> e.getAuthField().equals(widgetModel) && e.getAuthType() != null && "1".equals(e.getAuthType()));
        // 必填
        Boolean required = designFormAuthList.stream()
                .anyMatch(e -> e.getAuthField().equals(widgetModel) && e.getRequired() != null && e.getRequired());
        JSONObject options = widget.getJSONObject("options");
        if (required != null && required) {
            options.put("readonly", Boolean.FALSE);
            options.put("disabled", Boolean.FALSE);
            options.put("required", Boolean.TRUE);
            options.put("hidden", Boolean.FALSE);
            // Any existing rules are replaced by a single required rule, and ${title} stays in the
            // message as literal text.
            widget.put("rules", JSONArray.parseArray("[{\"required\":true,\"message\":\"${title}必须填写\"}]"));
        } else if (jzhide != null && jzhide) {
            options.put("hidden", Boolean.FALSE);
            options.put("readonly", Boolean.FALSE);
            options.put("disabled", Boolean.FALSE);
        } else if (hchild != null && hchild) {
            options.put("hidden", Boolean.FALSE);
            options.put("readonly", Boolean.TRUE);
            options.put("disabled", Boolean.TRUE);
        }
    }

    /**
     * 查询字典数据
     *
     * @param jSONObject
     * @return
     * @notice options.remote 值必须是 "dict"
     */
    private JSONArray queryDictOptions(JSONObject jSONObject) {
        // Returns null unless options.remote equals "dict". An empty dictCode gives an empty
        // array, which still replaces the widget's options with an empty list. Each dictionary
        // item becomes an object with label, value and itemColor, for example text A with value 1
        // becomes {"label":"A","value":"1","itemColor":...}.
        try {
            JSONObject options = jSONObject.getJSONObject("options");
            String remote = options.getString("remote");
            if (!"dict".equals(remote)) {
                return null;
            }
            String dictCode = options.getString("dictCode");
            List<DictModel> list = null;
            if (oConvertUtils.isNotEmpty(dictCode)) {
                list = sysBaseApi.queryDictItemsByCode(dictCode);
            } else {
                list = new ArrayList<>();
            }
            JSONArray jsonArray = new JSONArray();
            for (DictModel dm : list) {
                JSONObject item = new JSONObject();
                item.put("label", dm.getText());
                item.put("value", dm.getValue());
                item.put("itemColor", dm.getColor());
                jsonArray.add(item);
            }
            return jsonArray;
        } catch (SerializationException e) {
            return null;
        }
    }

    @Override
    public Result redoAllIndex(String rowIds, Integer pageSize, boolean isBatchSave) {
        // Without a page size all matching rows are loaded at once, and the caller's batch flag
        // decides the save mode. With a page size, paging starts at page 1 and batch saving is
        // forced.
        if (pageSize == null) {
            return doRedoIndex(rowIds, null, null, isBatchSave);
        } else {
            return doRedoIndex(rowIds, 1, pageSize, isBatchSave);
        }
    }

    /**
     * Rebuilds the Elasticsearch documents for form data rows, one page per call. Each page
     * recurses into the next until the last page is done.
     */
    private Result doRedoIndex(String rowIds, Integer pageNo, Integer pageSize, boolean isBatchSave) {
        try {
            // The check is thrown inside the try, so a Mongo-backed store gets an error Result
            // carrying this message instead of an exception.
            if (designFormDataService instanceof DesignFormMongoDataService) {
                throw new JeecgBootException("MongoDB 下无需重置索引");
            }
            long t1 = System.currentTimeMillis();
            log.info("-- 已开始快速重置ES索引数据");
            LambdaQueryWrapper<DesignFormData> wrapper = new LambdaQueryWrapper<>();
            // rowIds are comma-separated design ids, matched against each data row's desformId;
            // for example "a,b" rebuilds the data of two forms.
            if (oConvertUtils.isNotEmpty(rowIds)) {
                wrapper.in(DesignFormData::getDesformId, Arrays.asList(rowIds.split(",")));
            }
            Page<DesignFormData> page = null;
            List<DesignFormData> redoList;
            // 快速重置才进行分页
            if (pageNo != null && pageSize != null) {
                isBatchSave = true;
                page = designFormDataMapper.selectPage(new Page<>(pageNo, pageSize), wrapper);
                redoList = page.getRecords();
                log.info("-- 快速分页重置：（第 " + page.getCurrent() + " 页/共 " + page.getPages() + " 页）");
            } else {
                redoList = designFormDataMapper.selectList(wrapper);
            }
            // 缓存当前reset操作下已经查询过的设计JSON缓存
            Map<String, DesformWidgetList> cacheMap = new HashMap(10);
            // 处理数据
            int successCount = 0;
            int errorCount = 0;
            // Per-record path: each row is cleaned, passed through EsDataHandler and saved under
            // its own id, and the boolean result is counted.
            if (!isBatchSave) {
                for (int i = 0; i < redoList.size(); i++) {
                    DesignFormData dd = redoList.get(i);
                    String desformCode = dd.getDesformCode();
                    log.info("---- 正在重置：" + desformCode + "（第 " + (i + 1) + " 个/共 " + redoList.size() + " 个）");
                    JSONObject formDataJson = JSON.parseObject(dd.getDesformDataJson());
                    this.removeUnsetWidgetValues(desformCode, cacheMap, formDataJson);
                    EsDataHandler.handleData(cacheMap.get(desformCode), formDataJson);
                    boolean res = jes.saveOrUpdate(desformCode, "design_form", dd.getId(), formDataJson);
                    if (res) {
                        successCount++;
                    } else {
                        errorCount++;
                    }
                }
            } else {
                // Batch path: rows are grouped by form code, and each JSON gets its own id under
                // "id" so the batch save knows the document ids.
                Map<String, JSONArray> formDataJsonMap = new HashMap<>(10);
                // 批量保存
                for (DesignFormData dd : redoList) {
                    String designFormCode = dd.getDesformCode();
                    JSONObject formDataJson = JSON.parseObject(dd.getDesformDataJson());
                    formDataJson.put("id", dd.getId());
                    formDataJsonMap.computeIfAbsent(designFormCode, (key) -> new JSONArray()).add(formDataJson);
                }
                // Each group is cleaned and handled record by record, then written with one
                // saveBatch call per form code; its outcome is not counted.
                for (String key : formDataJsonMap.keySet()) {
                    JSONArray jsonArray = formDataJsonMap.get(key);
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject formDataJson = jsonArray.getJSONObject(i);
                        this.removeUnsetWidgetValues(key, cacheMap, formDataJson);
                        EsDataHandler.handleData(cacheMap.get(key), formDataJson);
                    }
                    log.info("---- 正在批量重置：" + key + "（共 " + jsonArray.size() + " 条数据）");
                    jes.saveBatch(key, "design_form", jsonArray);
                }
            }
            long t2 = System.currentTimeMillis();
            String msg;
            // errorCount grows only in the per-record path, so batch runs always log the
            // all-succeeded message.
            if (errorCount == 0) {
                msg = "快速重置ES索引全部成功!";
            } else {
                msg = String.format("快速重置ES索引：成功了%s条，失败了%s条", successCount, errorCount);
            }
            log.info("-- " + msg);
            log.info("-- 总耗时：" + (t2 - t1) + " ms");
            // 进行下一页分页
            if (page != null && page.hasNext()) {
                return doRedoIndex(rowIds, (pageNo + 1), pageSize, isBatchSave);
            } else {
                return Result.ok();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error(e.getMessage());
        }
    }

    /**
     * 剔除上传控件的值以及未设值的日期、时间字段
     */
    private void removeUnsetWidgetValues(String desformCode, Map<String, DesformWidgetList> cacheMap, JSONObject formDataJson) {
        // 获取缓存设计JSON，不存在则查询并缓存进去
        DesformWidgetList widgetList = cacheMap.get(desformCode);
        // On the first row of a code, the design is loaded and its widget list parsed and stored
        // in cacheMap, and later rows reuse it.
        if (widgetList == null) {
            DesignForm designForm = this.getByCode(desformCode);
            widgetList = DesignFormUtil.getWidgetList(designForm);
            cacheMap.put(desformCode, widgetList);
        }
        // Only main-form widgets are examined, not sub-table columns. Upload fields are removed,
        // and date or time fields are removed only when empty. For example
        // {"d":"","name":"x","pic":[...]} becomes {"name":"x"}.
        for (DesformWidget widget : widgetList.main) {
            if (widget.getType() == WidgetTypes.IMGUPLOAD || widget.getType() == WidgetTypes.FILE_UPLOAD) {
                formDataJson.remove(widget.getModel());
            }
            // 排除未设值的日期、时间控件
            if (widget.getType() == WidgetTypes.DATE || widget.getType() == WidgetTypes.TIME) {
                if (oConvertUtils.isEmpty(formDataJson.get(widget.getModel()))) {
                    formDataJson.remove(widget.getModel());
                }
            }
        }
    }

    @Override
    public Result redoAllIndexForce(String rowIds, Integer pageSize) {
        try {
            log.info("-- 已开始强制重置ES索引");
            LambdaQueryWrapper<DesignForm> wrapper = new LambdaQueryWrapper<>();
            // Here rowIds are design ids, filtering the designs whose indexes are dropped; the
            // same string later filters the data rows by desformId.
            if (oConvertUtils.isNotEmpty(rowIds)) {
                wrapper.in(DesignForm::getId, Arrays.asList(rowIds.split(",")));
            }
            List<DesignForm> redoList = super.list(wrapper);

            long t1 = System.currentTimeMillis();

            // Each design's index is dropped and created empty, one code after another, before any
            // data is written.
            for (int i = 0; i < redoList.size(); i++) {
                DesignForm df = redoList.get(i);
                String desformCode = df.getDesformCode();
                log.info("---- 正在重置：" + desformCode + "（第 " + (i + 1) + " 个/共 " + redoList.size() + " 个）");
                // 删除索引
                jes.removeIndex(desformCode);
                // 创建索引
                jes.createIndex(desformCode);
            }

            long t2 = System.currentTimeMillis();
            log.info("-- 强制重置ES索引完成，即将开始快速重置数据");
            log.info("-- 总耗时：" + (t2 - t1) + " ms");

            // Data is then reloaded in batch mode, paged when pageSize is given. Its Result is
            // returned as this method's Result.
            return redoAllIndex(rowIds, pageSize, true);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error(e.getMessage());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean updateDefMobileViewStatus(String parentCode, String desformCode) {
        // Clears the mobile flag and then sets it on one design, in two updates within one
        // transaction.
        DesignForm designForm = new DesignForm();
        QueryWrapper wrapper = new QueryWrapper();
        designForm.setIzMobileView(DesignFormConstants.STATUS_ZERO);
        // or() makes the condition (iz_mobile_view = 1 AND desform_code = parent) OR parent_code =
        // parent. Every child of the parent, and the parent itself if flagged, gets 0, and then
        // desformCode gets 1. For example, with parent P, children M1 (flag 1) and M2, the call
        // (P, M2) leaves M1 at 0 and M2 at 1.
        wrapper.eq("iz_mobile_view", DesignFormConstants.STATUS_ONE).eq("desform_code", parentCode).or()
                .eq("parent_code", parentCode);
        super.update(designForm, wrapper);
        designForm.setIzMobileView(DesignFormConstants.STATUS_ONE);
        super.update(designForm, new QueryWrapper().eq("desform_code", desformCode));
        return true;
    }

    @Override
    public void deleteRedisCache(String desformCode) {
        // Matches Spring's cacheName::key format with a trailing wildcard. It removes the design
        // entry and the variants under the same code prefix, such as :getName and the e-fields
        // keys.
        Set<String> keys = redisTemplate.keys("sys:cache:desform:byCode" + "::" + desformCode + "*");
        if (keys != null && !keys.isEmpty()) {
            redisTemplate.delete(keys);
        }
    }

    /**
     * The cache key carries a version tag and both flags, so each flag combination is cached
     * separately; a thrown exception leaves nothing cached.
     */
    @Override
    @Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode + ':e-fields-v3-' + #subTable + '-' + #advancedSetting")
    public JSONObject getEfficientFieldsByCode(String desformCode, boolean subTable, boolean advancedSetting) {
        return buildEfficientFields(desformCode, subTable, advancedSetting, null);
    }

    private JSONObject buildEfficientFields(String desformCode, boolean subTable, boolean advancedSetting, List<String> exclude_types) {
        // An unknown code raises a business tip with the 404 status code, and a design with no
        // saved JSON raises a second tip below.
        DesignForm designForm = this.getByCode(desformCode);
        if (designForm == null) {
            log.warn("表单：" + desformCode + " 不存在！");
            throw new JeecgBootBizTipException("表单设计不存在！", CommonConstant.SC_INTERNAL_NOT_FOUND_404);
        }
        JSONObject designJSON = JSON.parseObject(designForm.getDesformDesignJson());
        // 可能没有设计
        if (designJSON == null) {
            log.warn("表单：" + desformCode + " 设计内容为空！");
            throw new JeecgBootBizTipException("表单设计未保存！");
        }
        // config must exist, because titleField is read from it without a null check.
        JSONObject config = designJSON.getJSONObject("config");
        JSONArray list = designJSON.getJSONArray("list");

        JSONObject groupedList = new JSONObject();
        groupedList.put("id", designForm.getId());
        groupedList.put("desformCode", designForm.getDesformCode());
        groupedList.put("desformName", designForm.getDesformName());
        groupedList.put("titleField", config.getString("titleField"));

        JSONArray simplifyControls = new JSONArray();

        Map<String, JSONArray> tempSubTables = new HashMap<>();
        // Builds a flat list of field descriptors from the widget tree. Sub-table widgets carry
        // their columns as children, and other containers disappear while their children stay.
        DesignFormUtil.eachWidgetInList(list, (WidgetTypeAction) (type, widget, parent) -> {
            // 明细布局没有保留
            if (!subTable && type == WidgetTypes.SUB_TABLE_DESIGN) {
                return;
            }
            // 布局组件和容器组件没有保留
            if (type != WidgetTypes.SUB_TABLE_DESIGN && DesignFormConstants.CONTAINER_WIDGET_TYPES.contains(type)) {
                return;
            }
            // 排除控件类型
            if (exclude_types != null && exclude_types.indexOf(type.getType()) >= 0) {
                return;
            }
            JSONObject control = new JSONObject();
            control.put("key", widget.getString("key"));
            control.put("type", widget.getString("type"));
            control.put("name", widget.getString("name"));
            control.put("model", widget.getString("model"));
            // options and rules are the objects from the parsed design, not copies, so
            // fillLinkFieldOptions can merge into them.
            control.put("options", widget.getJSONObject("options"));
            control.put("rules", widget.getJSONArray("rules"));
            if (advancedSetting) {
                control.put("advancedSetting", widget.getJSONObject("advancedSetting"));
            }
            if (widget.containsKey("isSubTable")) {
                control.put("isSubTable", widget.getString("isSubTable"));
            }
            // 明细
            if (parent != null && WidgetTypes.SUB_TABLE_DESIGN.getType().equals(parent.getString("type"))) {
                String pkey = parent.getString("key");
                JSONArray tempArr = tempSubTables.get(pkey);
                if (tempArr == null) {
                    tempArr = new JSONArray();
                    tempSubTables.put(pkey, tempArr);
                }
                tempArr.add(control);
                // 不是根字段的控件
                return;
            }
            // The sub-table gets the same list instance stored in tempSubTables, so its children
            // appear whether the walk reaches them before or after the sub-table itself.
            if (type == WidgetTypes.SUB_TABLE_DESIGN) {
                String key = widget.getString("key");
                JSONArray tempArr = tempSubTables.get(key);
                if (tempArr == null) {
                    tempArr = new JSONArray();
                    tempSubTables.put(key, tempArr);
                }
                control.put("children", tempArr);
            }
            simplifyControls.add(control);
        });
        groupedList.put("fields", simplifyControls);
        return groupedList;
    }

    @Override
    @Cacheable(cacheNames = "sys:cache:desform:byCode", key = "#desformCode + ':e-fields-v3-exclude-' + #subTable + '-' + #advancedSetting + '-' + #excludeTypeList")
    public JSONObject getEfficientFieldsByCodeWithExclude(String desformCode, boolean subTable, boolean advancedSetting, List<String> excludeTypeList) {
        // The exclusion list enters the cache key through its toString, so the same types in a
        // different order are cached as a separate entry.
        JSONObject res = buildEfficientFields(desformCode, subTable, advancedSetting, excludeTypeList);
        // 链接字段填充选项
        this.fillLinkFieldOptions(res);
        return res;
    }

    /**
     * 填充链接字段属性值
     *
     * @param groupedList
     */
    private void fillLinkFieldOptions(JSONObject groupedList) {
        // Each link-field takes display options from the field it shows in another form, reached
        // through a link-record in this form.
        JSONArray fields = groupedList.getJSONArray("fields");

        Map<String, List> had = new HashMap();
        for (int i = 0; i < fields.size(); i++) {
            JSONObject fieldItem = fields.getJSONObject(i);
            // 语义：链接字段查询设计表单属性，在原基础上合并选项
            if (WidgetTypes.LINK_FIELD.getType().equals(fieldItem.getString("type"))) {
                JSONObject options = fieldItem.getJSONObject("options");
                DesformOptions formOptions = JSONObject.parseObject(options.toJSONString(), DesformOptions.class);
                String sourceCode = null;
                String linkRecordKey = formOptions.getLinkRecordKey();
                f1:
                for (int j = 0; j < fields.size(); j++) {
                    JSONObject jsonObject = fields.getJSONObject(j);
                    if (jsonObject.getString("key").equals(linkRecordKey)) {
                        String jtype = jsonObject.getString("type");
                        // When that field is a link-record, the source form's flattened main
                        // widgets are loaded. The widget whose model equals showField has its
                        // options merged over the link-field's options, with source values
                        // overwriting shared keys. For example showField price copies the price
                        // widget's precision setting.
                        if (WidgetTypes.LINK_RECORD.getType().equals(jtype)) {
                            DesformOptions jOptions = JSONObject.parseObject(jsonObject.getJSONObject("options").toJSONString(), DesformOptions.class);
                            sourceCode = jOptions.getSourceCode();
                            List<DesformWidget> lists = had.get(jOptions.getSourceCode());
                            if (lists == null) {
                                DesignForm keyDesign = this.getByCode(jOptions.getSourceCode());
                                if (keyDesign != null) {
                                    DesformWidgetList all = DesignFormUtil.flattenWidgetList(DesignFormUtil.parseWidgetList(keyDesign), false);
                                    lists = all.main;
                                }
                            }
                            // 关联的表单已不存在
                            if (lists == null) {
                                break f1;
                            }
                            for (DesformWidget widget : lists) {
                                if (widget.getModel().equals(formOptions.getShowField())) {
                                    options.putAll(JSONObject.parseObject(JSONObject.toJSONString(widget.getOptions())));
                                    fieldItem.put("options", options);
                                    break f1;
                                }
                            }
                            // The search stops at the first link-record with the matching key,
                            // whether or not showField was found.
                            break f1;
                        }
                    }
                }
            }
        }
    }

    /**
     * 通过表单设计编码添加控件
     *
     * @param desformCode
     * @param widget
     * @return
     */
    @Override
    public boolean addWidgetByDesformCode(String desformCode, JSONObject widget) {
        // The widget is appended at the end of the root list, outside any layout container.
        DesignForm designForm = this.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单不存在");
        }
        if (widget == null) {
            throw new JeecgBootException("widget不能为空");
        }
        JSONObject formObj = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray list = formObj.getJSONArray("list");
        list.add(widget);

        // Only id and JSON are set, so the update leaves the other columns unchanged under
        // MyBatis-Plus's default of skipping null fields.
        DesignForm newDesignForm = new DesignForm();
        newDesignForm.setId(designForm.getId());
        newDesignForm.setDesformDesignJson(formObj.toJSONString());
        boolean ok = super.updateById(newDesignForm);
        if (ok) {
            // Cached design entries for the code are dropped only when the row was actually
            // updated.
            this.deleteRedisCache(desformCode);
        }
        return ok;
    }

    /**
     * 通过表单设计编码更新控件
     *
     * @param desformCode
     * @param setting
     * @return
     */
    @Override
    public boolean updateWidgetByKeyModel(String desformCode, JSONObject setting) {
        if (setting == null) {
            throw new JeecgBootException("setting不能为空");
        }
        DesignForm designForm = this.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单不存在");
        }
        // 鉴权
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (sysUser != null) {
            String relTenantIds = sysUser.getRelTenantIds();
            if (oConvertUtils.isEmpty(relTenantIds)) {
                throw new JeecgBootException("租户验证失败");
            }
            List<String> currentTenantList = Arrays.asList(relTenantIds.split(","));
            if (!currentTenantList.contains(designForm.getTenantId().toString())) {
                throw new JeecgBootException("租户验证失败");
            }
        } else {
            throw new JeecgBootException("未获取到用户信息");
        }

        String widgetKey = setting.getString("key");
        String widgetModel = setting.getString("model");
        boolean widgetKeyNonBlank = oConvertUtils.isNotEmpty(widgetKey);
        boolean widgetModelNonBlank = oConvertUtils.isNotEmpty(widgetModel);
        // Either key or model identifies the widget, and a widget matches when either one matches.
        if (!widgetKeyNonBlank && !widgetModelNonBlank) {
            throw new JeecgBootException("widgetKey和widgetModel不能都为空");
        }

        JSONObject formObj = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray list = formObj.getJSONArray("list");
        // Acts as a holder because the lambda cannot assign locals; a later match overwrites an
        // earlier one, so the last matching widget in walk order wins.
        JSONObject tempObj = new JSONObject();

        // 排查组件是在布局型的哪个分支
        DesignFormUtil.eachWidgetInList(list, (WidgetTypeAction) (type, widget, parent) -> {
            String wk = widget.getString("key");
            boolean hitKey = widgetKeyNonBlank && widgetKey.equals(wk);
            String wm = widget.getString("model");
            boolean hitModel = widgetModelNonBlank && widgetModel.equals(wm);
            // 当传入的 key 匹配key、model参数才进行更新
            if (hitKey || hitModel) {
                tempObj.put("widget", widget);
                // 生成数组游标单元
                List<JSONArray> arrays = new ArrayList<>();
                if (parent != null) {
                    WidgetTypes bizType = WidgetTypes.getByValue(parent.getString("type"));
                    if (parent.get("columns") != null) {
                        // 栅格布局组件，循环各栅格成员
                        JSONArray columns = parent.getJSONArray("columns");
                        for (int i = 0; i < columns.size(); i++) {
                            arrays.add(columns.getJSONObject(i).getJSONArray("list"));
                        }
                    } else if (WidgetTypes.CARD == bizType) {
                        // 卡片布局组件，循环 card 成员
                        arrays.add(parent.getJSONArray("list"));
                    } else if (WidgetTypes.TABS == bizType) {
                        // 标签型组件，循环 tabs 成员
                        JSONArray panes = parent.getJSONArray("panes");
                        for (int i = 0; i < panes.size(); i++) {
                            arrays.add(panes.getJSONObject(i).getJSONArray("list"));
                        }
                    }
                } else {
                    // 根组件
                    arrays.add(list);
                }
                tempObj.put("arrays", arrays);
            }
        });

        // 组件已不存在
        if (tempObj.getJSONObject("widget") == null) {
            // No widget matched key or model anywhere in the tree.
            throw new JeecgBootBizTipException("组件不存在，无法操作");
        }

        // 修改
        boolean ok = false;
        // action "update" merges setting.widget into the widget; any other action, or none,
        // deletes it.
        boolean updateChild = "update".equals(setting.getString("action"));
        JSONArray arrays = tempObj.getJSONArray("arrays");
        // The first hit in the recorded lists is changed and the design saved, then both loops
        // end. ok stays false when no list holds a match.
        jjjjj:
        for (int i = 0; i < arrays.size(); i++) {
            JSONArray list_n = arrays.getJSONArray(i);
            for (int j = 0; j < list_n.size(); j++) {
                JSONObject win_n = list_n.getJSONObject(j);
                String wk_n = win_n.getString("key");
                boolean hit_key_n = widgetKeyNonBlank && widgetKey.equals(wk_n);
                String wm_nn = win_n.getString("model");
                boolean hit_model_n = widgetModelNonBlank && widgetModel.equals(wm_nn);
                // 当传入的 key 匹配key、model参数才进行更新
                if (hit_key_n || hit_model_n) {
                    if (updateChild) {
                        // 更新
                        JSONObject widgetUpdate = setting.getJSONObject("widget");
                        CommonUtils.mergeJSON(win_n, widgetUpdate);
                    } else {
                        // 删除
                        list_n.remove(j);
                    }
                    // As in addWidgetByDesformCode, only id and JSON are written, and the cache is
                    // cleared only on success.
                    DesignForm newDesignForm = new DesignForm();
                    newDesignForm.setId(designForm.getId());
                    newDesignForm.setDesformDesignJson(formObj.toJSONString());
                    ok = super.updateById(newDesignForm);
                    if (ok) {
                        this.deleteRedisCache(desformCode);
                    }
                    break jjjjj;
                }
            }
        }

        return ok;
    }

    /**
     * 子表单转工作表
     *
     * @param designForm     子表单设计
     * @param subModel       子表单主表关联主表字段
     * @param parentForm     主表单设计
     * @param parentModel    主表单主表关联子表字段
     * @param originSubCode  根表单(主表/主表单)子表字段code
     * @return
     */
    @Override
    @AutoLowApp(action = LowAppAopEnum.DESFORM_SUB2WORK, bizType = "desform")
    public boolean subToWorksheet(DesignForm designForm, String subModel, DesignForm parentForm, String parentModel, String originSubCode) {
        // Turns a sub-table of a parent form into its own form. It moves each parent record's
        // detail rows into new records that point back to the parent, then replaces the detail
        // rows in the parent with their new ids.
        if (designForm == null) {
            throw new JeecgBootException("designForm不能为空");
        }
        String desformCode = designForm.getDesformCode();
        try {
            // parentForm must not be null; its app and tenant are copied onto the new form when
            // set.
            String originFormCode = parentForm.getDesformCode();
            // 同步主表单的低代码应用和租户
            if (oConvertUtils.isNotEmpty(parentForm.getLowAppId())) {
                designForm.setLowAppId(parentForm.getLowAppId());
            }
            if (oConvertUtils.isNotEmpty(parentForm.getTenantId())) {
                designForm.setTenantId(parentForm.getTenantId());
            }
            // Creates the new design together with its permission rows and base list view.
            this.saveMain(designForm);
            // 遍历主表数据
            List<DesignFormData> parentDatas = designFormDataService.list(originFormCode, null);
            for (DesignFormData data : parentDatas) {
                List<DesignFormData> subDatas = null;
                // Only list values count, and a missing or non-list value is skipped. Each row
                // gets subModel set to a one-element list with the parent record's id. For
                // example, parent P with two rows yields two new records, each with subModel [P].
                Object value = data.getDesformData().get(originSubCode);
                if (value instanceof List) {
                    JSONArray array = data.getDesformData().getJSONArray(originSubCode);
                    subDatas = new ArrayList<>(array.size());
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject item = array.getJSONObject(i);
                        item.put(subModel, Collections.singletonList(data.getId()));
                        subDatas.add(new DesignFormData(desformCode, item));
                    }
                    // An empty list saves nothing and leaves the parent record untouched.
                    if (subDatas.size() > 0) {
                        designFormDataService.saveBatch(desformCode, subDatas);
                    } else {
                        subDatas = null;
                    }
                }
                if (subDatas != null) {
                    // 更新主表数据
                    List<String> ori_value = subDatas.stream().map(DesignFormData::getId).collect(Collectors.toList());
                    JSONObject update = new JSONObject();
                    update.put(parentModel, ori_value);
                    DesignFormData uu = new DesignFormData(originFormCode, update);
                    uu.setId(data.getId());
                    designFormDataService.updateById(uu);
                    // 删除主表数据的子表属性
                    designFormDataService.removeFieldById(originFormCode, data.getId(), originSubCode);
                }
            }
        } catch (DuplicateKeyException e) {
            // A duplicate key, from the design row or any later insert, is reported as the form
            // code already existing; other exceptions propagate unchanged.
            throw new JeecgBootException(desformCode + "已存在");
        }
        return true;
    }

    @Override
    public boolean deleteAll(String desformCode) {
        // Views, data and settings go first, then the design rows with that code; the cache is
        // cleared only when a design row was removed.
        designFormListViewService.deleteFormViewData(desformCode);
        designFormDataService.removeByCode(desformCode);
        designFormSettingService.removeByDesformCode(desformCode);
        boolean ok = super.remove(new LambdaQueryWrapper<DesignForm>().eq(DesignForm::getDesformCode, desformCode));
        if (ok) {
            this.deleteRedisCache(desformCode);
        }
        return ok;
    }

    @Override
    public Map<String, List<DesignFormViewVo>> queryFormByAppId(String appId) {
        List<DesignFormViewVo> list = baseMapper.queryDesignFormListByAppId(appId);
        String table = "form";
        String item = "desform";
        Map<String, List<DesignFormViewVo>> result = new HashMap<>();
        if (list != null && list.size() > 0) {
            // Entries of type desform contribute their id and entries of type form their
            // compatibleCode; other types and empty values are dropped before the view lookup.
            List<String> desFormCodeList = list.stream().map(vo -> {
                if (item.equals(vo.getType())) {
                    return vo.getId();
                } else if (table.equals(vo.getType())) {
                    return vo.getCompatibleCode();
                } else {
                    return null;
                }
            }).filter(oConvertUtils::isNotEmpty).collect(Collectors.toList());
            result.put("viewList", designFormListViewService.queryListViewByCode(desFormCodeList));
        }
        // formList is always put, even when null; viewList is put only when the app has at least
        // one entry.
        result.put("formList", list);
        return result;
    }

    @Override
    public LowAppCopyMenu copyDesignForm(LowAppCopyMenu request) {
        // originFormCode holds an id or a code, depending on isIdForm.
        String originFormCode = request.getOriginFormCode();
        boolean isId = request.isIdForm();
        DesignForm designForm;
        if (isId) {
            designForm = getByIdCache(originFormCode);
        } else {
            designForm = getByCode(originFormCode);
        }
        if (designForm != null) {
            String originCode = designForm.getDesformCode();
            String copyLevel = request.getCopyLevel();
            DesignForm newForm = new DesignForm();
            // Starts from a property copy of the source design, then changes identity fields by
            // copy level.
            BeanUtils.copyProperties(designForm, newForm);
            // Backup: id, app id and code are derived from the backup key through getBackupValue,
            // and the list views are backed up too. The request's new-code fields are not set in
            // this branch.
            if ("backup".equals(copyLevel)) {
                String flag = request.getBackupKey();
                newForm.setId(LowAppCopyUtil.getBackupValue(newForm.getId(), flag));
                newForm.setLowAppId(LowAppCopyUtil.getBackupValue(newForm.getLowAppId(), flag));
                newForm.setDesformCode(LowAppCopyUtil.getBackupValue(originCode, flag));
                this.save(newForm);
                //移动应用备份的时候需要，备份视图头数据
                designFormListViewService.backupDesignFormMongo(originCode, flag, "backup");
            } else {
                // A null id lets save assign a new one.
                newForm.setId(null);
                // App-level copy moves the form into the target app and, when given, the target
                // tenant.
                if ("app".equals(copyLevel)) {
                    newForm.setLowAppId(request.getAppId());
                    //复制应用时同步租户
                    Integer tId = request.getTenantId();
                    if (tId != null) {
                        newForm.setTenantId(tId);
                    }
                } else {
                    // A copy inside the same app gets the name suffix "-复制", and each
                    // link-record's twoWayModel is cleared so the copy keeps no two-way link.
                    newForm.setDesformName(designForm.getDesformName() + "-复制");
                    DesignFormUtil.eachWidget(newForm, (widgetType, item, paren) -> {
                        if (WidgetTypes.LINK_RECORD == widgetType) {
                            item.getJSONObject("options").put("twoWayModel", "");
                        }
                    }).apply(null);
                }
                // The new code comes from makeCopyCode, and the list views are copied to it. The
                // returned view id mapping and the old and new code are stored on the request; the
                // new id is stored only when the request addressed the form by id.
                String newFormCode = makeCopyCode(originCode);
                newForm.setDesformCode(newFormCode);
                this.save(newForm);
                HashMap<String, String> viewIdMapping = designFormListViewService.copyDesignFormMongo(originCode, newFormCode);
                request.setViewIdMapping(viewIdMapping);
                request.setNewFormCode(newFormCode);
                request.setOldFormCode(designForm.getDesformCode());
                request.setOldFormId(designForm.getId());
                if (isId) {
                    request.setNewFormId(newForm.getId());
                }
            }
        }
        return request;
    }

    /**
     * Rewrites codes, dictionary app ids and dictionary codes inside one design's JSON by string
     * replacement. The CacheEvict removes the code-keyed design entry after the method runs.
     */
    @CacheEvict(cacheNames = "sys:cache:desform:byCode", key = "#desformCode")
    @Override
    public void updateDesignFormJson(String desformCode, Map<String, String> replaceKeys, Map<String, String> oldAppIds, Map<String, String> replaceDictCodes) {
        log.info("复制表单编码： {}", desformCode);
        LambdaQueryWrapper<DesignForm> queryInfo = new LambdaQueryWrapper<>();
        queryInfo.eq(DesignForm::getDesformCode, desformCode);
        DesignForm designForm = baseMapper.selectOne(queryInfo);
        if (designForm != null) {
            String designFormJson = designForm.getDesformDesignJson();
            if (oConvertUtils.isNotEmpty(designFormJson)) {
                //更新表单编码
                for (String k : replaceKeys.keySet()) {
                    String v = replaceKeys.get(k);
                    if (v != null && designFormJson.indexOf(k) >= 0) {
                        // 匹配被单引号或双引号包裹的编码
                        String group = "([\"'])" + k + "[\"']";
                        Pattern pa = Pattern.compile(group);
                        Matcher m = pa.matcher(designFormJson);
                        boolean result = m.find();
                        if (result == true) {
                            String findStr = m.group(0);
                            String code = m.group(1);
                            designFormJson = designFormJson.replaceAll(findStr, code + v + code);
                        }
                    }
                }

                //更新字典所属应用
                if (oldAppIds != null) {
                    for (String k : oldAppIds.keySet()) {
                        String v = oldAppIds.get(k);
                        if (v != null && designFormJson.contains(k)) {
                            // Matches a dictCodeAppId key whose value is the old app id, with
                            // optional spaces around the colon. The pair is rebuilt using the
                            // first match's quote and no spaces, for example "dictCodeAppId" :
                            // "A1" becomes "dictCodeAppId":"B2".
                            String group = "[\"']dictCodeAppId[\"']\\s*:\\s*([\"'])" + k + "[\"']";
                            Pattern pa = Pattern.compile(group);
                            Matcher m = pa.matcher(designFormJson);
                            boolean result = m.find();
                            if (result == true) {
                                String findStr = m.group(0);
                                String code = m.group(1);
                                String key = "dictCodeAppId";
                                designFormJson = designFormJson.replaceAll(findStr, code + key + code + ":" + code + v + code);
                            }
                        }
                    }
                }
                //更新字典编码
                if (replaceDictCodes != null) {
                    // Dictionary codes are replaced in the same way as form codes above.
                    for (String k : replaceDictCodes.keySet()) {
                        String v = replaceDictCodes.get(k);
                        if (v != null && designFormJson.contains(k)) {
                            String group = "([\"'])" + k + "[\"']";
                            Pattern pa = Pattern.compile(group);
                            Matcher m = pa.matcher(designFormJson);
                            boolean result = m.find();
                            if (result == true) {
                                String findStr = m.group(0);
                                String code = m.group(1);
                                designFormJson = designFormJson.replaceAll(findStr, code + v + code);
                            }
                        }
                    }
                }
                designForm.setDesformDesignJson(designFormJson);
                // The whole entity is written back with the rewritten JSON.
                baseMapper.updateById(designForm);
            }
        }
    }

    /**
     * Restores a form from its backup copy under the original id and code, then drops the byCode
     * cache entries for both.
     */
    @CacheEvict(cacheNames = "sys:cache:desform:byCode", key = "#lowAppCopyMenu.originFormCode")
    @Override
    public void coverDesignForm(LowAppCopyMenu lowAppCopyMenu) {
        String originFormCode = lowAppCopyMenu.getOriginFormCode();
        boolean isId = lowAppCopyMenu.isIdForm();
        DesignForm designForm;
        if (isId) {
            designForm = getByIdCache(originFormCode);
        } else {
            designForm = getByCode(originFormCode);
        }
        if (designForm != null) {
            DesignForm newForm = new DesignForm();
            BeanUtils.copyProperties(designForm, newForm);
            String originCode = designForm.getDesformCode();
            //获取备份的表单编码
            String flag = lowAppCopyMenu.getBackupKey();
            // getOriginValue reverses the backup derivation for code, id and app id, using the
            // same backup key.
            String newFormCode = LowAppCopyUtil.getOriginValue(originCode, flag);
            newForm.setDesformCode(newFormCode);
            newForm.setId(LowAppCopyUtil.getOriginValue(designForm.getId(), flag));
            newForm.setLowAppId(LowAppCopyUtil.getOriginValue(newForm.getLowAppId(), flag));
            // A restored form with no update count starts at 1.
            if (newForm.getUpdateCount() == null) {
                newForm.setUpdateCount(1);
            }
            this.save(newForm);
            // Keys follow Spring's cacheName::key format, so these delete the id-keyed and
            // code-keyed design entries.
            redisUtil.del(String.format("%s::%s", "sys:cache:desform:byCode", newForm.getId()));
            redisUtil.del(String.format("%s::%s", "sys:cache:desform:byCode", newFormCode));

            //移动应用备份的时候需要，备份视图头数据
            designFormListViewService.backupDesignFormMongo(originCode, flag, "cover");
        }
    }

    /**
     * 生成copy表单的编码
     *
     * @param code
     * @return
     */
    private String makeCopyCode(String code) {
        // Appends an underscore, four random lower-cased characters and copy. When the code
        // already ends with copy and has an underscore, the part from the last underscore is
        // replaced instead, so order becomes order_ plus four characters plus copy, and copying
        // that copy swaps only the random part.
        String copyStr = "copy";
        String sp = "_";
        String randomStr = oConvertUtils.randomGen(4).toLowerCase();
        if (code.endsWith(copyStr) && code.indexOf(sp) >= 0) {
            return code.substring(0, code.lastIndexOf(sp)) + sp + randomStr + copyStr;
        }
        return code + sp + randomStr + copyStr;
    }

    @Override
    public String getUserIdByDesformCode(String desformCode) {
        return baseMapper.queryUserIdByDesformCode(desformCode);
    }

    /**
     * 查询已删除的关联记录表单编码，并标记对应的关联记录控件
     *
     * @param designForm
     * @return
     */
    @Override
    public List<String> queryDeleteLinkRecord(DesignForm designForm) {
        // Finds link-record widgets whose source form code has no design row. It marks those
        // widgets with delFlag and returns the missing codes.
        JSONObject jsonObject = JSON.parseObject(designForm.getDesformDesignJson());
        if (jsonObject == null) {
            return new ArrayList<>();
        }
        JSONArray jsonArray = jsonObject.getJSONArray("list");
        // 收集关联记录控件及其关联的表单编码
        Set<String> linkRecordCodeSet = new HashSet<>();
        List<JSONObject> jsonObjectList = new ArrayList<>();
        // Every link-record in the tree is collected, together with the set of source codes it
        // points at.
        DesignFormUtil.eachWidgetInList(jsonArray, (WidgetTypeAction) (type, widget, parent) -> {
            if (type == WidgetTypes.LINK_RECORD) {
                linkRecordCodeSet.add(widget.getJSONObject("options").getString("sourceCode"));
                jsonObjectList.add(widget);
            }
        });
        if (linkRecordCodeSet.isEmpty()) {
            return new ArrayList<>();
        }
        LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.in(DesignForm::getDesformCode, linkRecordCodeSet);
        queryWrapper.select(DesignForm::getDesformCode);
        List<DesignForm> designFormList = super.list(queryWrapper);
        List<String> realDesformCodeList = designFormList.stream().map(DesignForm::getDesformCode).collect(Collectors.toList());
        // Equal counts mean every referenced code exists, so the JSON is left untouched.
        if (realDesformCodeList.size() == linkRecordCodeSet.size()) {
            // 无需删除
            return new ArrayList<>();
        }
        // 需要修改更新json
        List<String> deleteDesformCodeList = new ArrayList<>(linkRecordCodeSet);
        // For example, referenced codes {a, b, c} with only a and c existing give [b], and every
        // widget pointing at b gets delFlag true.
        deleteDesformCodeList.removeAll(realDesformCodeList);
        for (JSONObject linkJsonObject : jsonObjectList) {
            String sourceCode = linkJsonObject.getJSONObject("options").getString("sourceCode");
            if (deleteDesformCodeList.contains(sourceCode)) {
                linkJsonObject.put("delFlag", Boolean.TRUE);
            }
        }
        // The marked JSON goes back into the passed entity only; saving it is left to the caller.
        designForm.setDesformDesignJson(jsonObject.toJSONString());
        return deleteDesformCodeList;
    }

    @Override
    public void disabledOtherTenantLinkRecords(String desformCode, Integer tenantId) {
        LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignForm::getDesformCode, desformCode);
        // Does nothing when the code has no design or the design has no widgets.
        DesignForm dbDesignForm = designFormMapper.selectOne(queryWrapper);
        if (dbDesignForm == null) {
            return;
        }
        String desformDesignJson = dbDesignForm.getDesformDesignJson();
        JSONObject designForm = JSONObject.parseObject(desformDesignJson, Feature.OrderedField);
        JSONArray list = designForm.getJSONArray("list");
        if (list == null || list.size() == 0) {
            return;
        }
        JSONObject widget1;
        String type1;
        JSONArray temp1;
        JSONArray columns;
        // Same depth as loadDictOptionsDesignForm: root widgets, plus one level inside grid,
        // sub-table-design and card.
        for (int j = 0; j < list.size(); j++) {
            widget1 = list.getJSONObject(j);
            type1 = widget1.getString("type");
            if ("grid".equals(type1) || "sub-table-design".equals(type1)) {
                // 布局组件和子表类型
                columns = widget1.getJSONArray("columns");
                for (int i = 0; i < columns.size(); i++) {
                    temp1 = columns.getJSONObject(i).getJSONArray("list");
                    for (int k = 0; k < temp1.size(); k++) {
                        this.disableForeignLinkRecord(temp1.getJSONObject(k), tenantId);
                    }
                }
            } else if ("card".equals(type1)) {
                // 卡片类型
                temp1 = widget1.getJSONArray("list");
                for (int k = 0; k < temp1.size(); k++) {
                    this.disableForeignLinkRecord(temp1.getJSONObject(k), tenantId);
                }
            } else {
                // 正常类型
                this.disableForeignLinkRecord(widget1, tenantId);
            }
        }
        // 更新DesformDesignJson
        dbDesignForm.setDesformDesignJson(JSON.toJSONString(designForm, SerializerFeature.WriteMapNullValue));
        // The whole row is written back, whether or not any widget changed.
        designFormMapper.updateById(dbDesignForm);
    }


    /**
     * Runs one query per link-record widget. It skips widgets whose source form is missing or has
     * no tenant, and turns those pointing at another tenant's form into a text widget showing a
     * red notice that the control is unavailable.
     */
    private void disableForeignLinkRecord(JSONObject widget, Integer tenantId) {
        String type = widget.getString("type");
        if ("link-record".equals(type)) {
            JSONObject options = widget.getJSONObject("options");
            String sourceCode = options.getString("sourceCode");
            LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(DesignForm::getDesformCode, sourceCode);
            DesignForm dbDesignForm = designFormMapper.selectOne(queryWrapper);
            if (dbDesignForm == null) {
                return;
            }
            if (oConvertUtils.isEmpty(dbDesignForm.getTenantId())) {
                return;
            }
            // 不是当前租户下的修改为不可用组件
            if (!tenantId.equals(dbDesignForm.getTenantId())) {
                log.info("关联记录的表：{} - {} 是其他租户下的，需要设置为不可用控件！", dbDesignForm.getDesformCode(), dbDesignForm.getDesformName());
                widget.put("type", "text");
                widget.put("className", "form-text");
                options.put("text", "该控件不可用~");
                options.put("fontColor", "#F31818");
            }
        }
    }


}

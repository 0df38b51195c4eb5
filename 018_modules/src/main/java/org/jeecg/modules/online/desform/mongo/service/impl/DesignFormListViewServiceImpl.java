/*
 * Keeps the list-view configuration of designer forms as JSON documents, through viewDao and
 * MongoTemplate, and turns one stored view into a ListViewModel. queryListViewInfo parses a view's
 * columns, filter conditions, sort orders, summaries and grouping field. For a left filter or card
 * grouping it merges per-value counts from viewDao.getGroupData with dictionary items from static
 * options, system dictionaries, table dictionaries, report sources or tenant user and department
 * lists. getQuery, getQueryCriterias and getQueryCriteriasGroup combine that model with request
 * parameters, permission data and tree-parent links into Mongo Criteria joined by AND. Other
 * methods copy, back up or delete a form code's buttons, views, settings, saved queries and
 * charts.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.bson.types.ObjectId;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.lowapp.api.ILowAppBaseApi;
import org.jeecg.common.lowapp.model.LowAppFormAuthRecordModel;
import org.jeecg.common.lowapp.utils.LowAppCopyUtil;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mapper.UserDepartMapper;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListButtonDao;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListChartConfigDao;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListSuperQueryDao;
import org.jeecg.modules.online.desform.mongo.model.BaseColumn;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.CalendarColumn;
import org.jeecg.modules.online.desform.mongo.model.CardColumn;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.jeecg.modules.online.desform.mongo.model.DesignFormListChartConfig;
import org.jeecg.modules.online.desform.mongo.model.DictCount;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.GanttFields;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.SummaryModel;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.jeecg.modules.online.desform.mongo.model.TreeModel;
import org.jeecg.modules.online.desform.mongo.model.ViewBasicModel;
import org.jeecg.modules.online.desform.mongo.model.custom.rule.CustomRules;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormSettingService;
import org.jeecg.modules.online.desform.service.IDesignFormAuthService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformFieldOptions;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @Description: 表单设计器列表页-配置信息
 */
@Slf4j
@Service("designFormListViewService")
public class DesignFormListViewServiceImpl implements IDesignFormListViewService {

    /**
     * Used directly, not through a DAO, for the del_flag backfill and for copying, backing up and
     * removing configuration documents by collection name.
     */
    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Relational lookups: the full form list, category ids by code, the users of a tenant and
     * table dictionary rows.
     */
    @Autowired
    private DesignFormMapper designFormMapper;
    /**
     * Supplies department, org-code, post and role item lists for a tenant when a grouping field
     * uses one of those selector widgets.
     */
    @Autowired
    private UserDepartMapper userDepartMapper;
    @Lazy
    @Autowired
    IDesignFormService designFormService;
    /**
     * Supplies the per-user data-permission query that geSystemtInjectionQueryCriterias adds to
     * data queries.
     */
    @Autowired
    private IDesignFormAuthService designFormAuthService;
    /**
     * Loads dictionary items from report data sources when a field's query scope is cgreport.
     */
    @Autowired
    @Lazy
    IOnlineBaseExtApi onlineBaseExtApi;
    /**
     * Consulted only when the request carries an appId, to decide whether the user may read all
     * records of the form.
     */
    @Autowired
    @Lazy
    ILowAppBaseApi lowAppBaseApi;
    /**
     * Saved advanced-query configurations, found by example on the form code when copying or
     * backing up a form.
     */
    @Autowired
    private DesignFormListSuperQueryDao designFormListSuperQueryDao;
    /**
     * Receives the chart configurations written by backupDesignFormMongo.
     */
    @Autowired
    private DesignFormListChartConfigDao designFormListChartConfigDao;
    /**
     * Custom list buttons, copied and backed up per form code.
     */
    @Autowired
    private DesignFormListButtonDao designFormListButtonDao;
    /**
     * Form settings whose viewIds reference view documents, so copying a form must remap those
     * ids.
     */
    @Autowired
    private IDesignFormSettingService designFormSettingService;

    /**
     * Source of system dictionary items and of a user's roles and departments for owner filtering.
     */
    @Autowired
    private ISysBaseAPI sysBaseApi;
    @Autowired
    public RedisTemplate redisTemplate;
    /**
     * Storage for view documents: CRUD, sequence numbers, group counts, totals and summary values
     * all go through it.
     */
    @Autowired
    IDesformViewDao viewDao;

    /**
     * 初始化基础视图
     */
    @Override
    public void createBaseView(String code) {
        // Builds the default table view for a form: named 全部, type base, seq 1 and summaries
        // switched on. getAllView calls this when a form has no views, so a form that had none
        // gets this view on its first listing.
        JSONObject jsonData = new JSONObject();
        jsonData.put("desform_code", code);
        jsonData.put("name", "全部");
        jsonData.put("type", "base");
        jsonData.put("seq", 1);
        jsonData.put("hasSummary", true);
        viewDao.save(jsonData);
    }

    /**
     * Saves a new view for the form code in the model and returns the id viewDao.save gives it.
     * Optional settings are stored only when non-empty, so absent keys later read as null in
     * queryListViewInfo.
     */
    @Override
    public String addView(ViewBasicModel viewBasicModel) {
        JSONObject jsonData = new JSONObject();
        jsonData.put("desform_code", viewBasicModel.getCode());
        jsonData.put("type", viewBasicModel.getType());
        // The next sequence number also names an unnamed view: if the form's next seq is 3 and no
        // name is given, the view is saved as 视图3.
        Integer seq = nextViewSeq(viewBasicModel.getCode());
        jsonData.put("seq", seq);
        String viewName = oConvertUtils.isNotEmpty(viewBasicModel.getName()) ? viewBasicModel.getName() : "视图" + seq;
        jsonData.put("name", viewName);
        // 看板分组字段
        if (oConvertUtils.isNotEmpty(viewBasicModel.getGroupField())) {
            jsonData.put("groupField", viewBasicModel.getGroupField());
        }
        // 看板标题字段
        if (oConvertUtils.isNotEmpty(viewBasicModel.getTitleField())) {
            jsonData.put("titleField", viewBasicModel.getTitleField());
        }
        // 日历视图日历字段信息
        List list = viewBasicModel.getCalendarColumnList();
        // Calendar columns are stored raw here; queryListViewInfo parses them into CalendarColumn
        // objects and hands them to the model only for calendar views.
        if (list != null && list.size() > 0) {
            jsonData.put("calendarColumnList", list);
        }
        // 若为表格视图，默认合计信息开关为开启状态
        if ("base".equals(viewBasicModel.getType())) {
            jsonData.put("hasSummary", true);
        }
        //初始化甘特图设置
        GanttFields ganttFields = viewBasicModel.getGanttFields();
        // Each view saved here carries a ganttFields object, an empty GanttFields when none was
        // given, so a gantt view read back later has non-null gantt settings.
        if (ganttFields == null) {
            ganttFields = new GanttFields();
        }
        jsonData.put("ganttFields", ganttFields);
        // Creation time in epoch milliseconds; copyView writes the same key.
        jsonData.put("createTime", System.currentTimeMillis());
        return viewDao.save(jsonData);
    }

    /**
     * Duplicates a stored view under the same form code, keeping its columns, filters, buttons and
     * other keys.
     */
    @Override
    public String copyView(String listViewId) {
        JSONObject json = viewDao.findById(listViewId);
        // Dropping _id makes viewDao.save store a new document instead of writing over the source.
        json.remove("_id");
        String code = json.getString("desform_code");
        // The copy gets the next seq and a name built from it, e.g. 视图4 when the next seq is 4,
        // whatever the source was called.
        Integer seq = nextViewSeq(code);
        json.put("name", "视图" + seq);
        json.put("seq", seq);
        json.put("createTime", System.currentTimeMillis());
        return viewDao.save(json);
    }

    @Override
    public void removeView(String listViewId) {
        viewDao.removeById(listViewId);
    }

    /**
     * Sequence numbers are per form code and come from viewDao.getNextSeq; addView and copyView
     * both rely on it.
     */
    private Integer nextViewSeq(String code) {
        return viewDao.getNextSeq(code);
    }

    @Override
    public long countView(String code) {
        return viewDao.countView(code);
    }

    /**
     * Lists a form's views for the client, each with an added string id.
     */
    @Override
    public List<JSONObject> getAllView(String code) {
        List list = viewDao.selectList(code);
        // A form with no stored views gets the base view created and the list read again, so the
        // first listing of a new form already shows one view.
        if (CollectionUtils.isEmpty(list)) {
            // 未查询到视图数据，创建基础视图数据
            this.createBaseView(code);
            list = viewDao.selectList(code);
        }

        // Clients read the id key, not _id. Views written by backupDesignFormMongo with a type
        // other than cover hold a String _id, others an ObjectId; both are copied as text.
        for (JSONObject json : (List<JSONObject>) list) {
            Object objId = json.get("_id");
            if (objId instanceof String) {
                json.put("id", objId.toString());

            } else {
                ObjectId id = (ObjectId) json.get("_id");
                json.put("id", id.toString());
            }
        }
        return list;
    }

    /**
     * Returns the raw view document with an extra id key, or null when no document has that id.
     */
    @Override
    public JSONObject getViewById(String id) {
        JSONObject json = viewDao.findById(id);
        if (json == null) {
            return null;
        }
        // Unlike getAllView, any non-null _id type is accepted here and turned into text with
        // toString; a document without _id gets no id key.
        Object objId = json.get("_id");
        if (objId instanceof String) {
            json.put("id", objId.toString());
        } else if (objId != null) {
            json.put("id", objId.toString());
        }
        return json;
    }

    /**
     * Updates a view by the id key inside the given JSON; the same object, id included, is handed
     * to viewDao.updateIncremental.
     */
    @Override
    public void updateOneProp(JSONObject json) {
        String id = json.getString("id");
        viewDao.updateIncremental(id, json);
    }

    /**
     * Convenience overload without extra conditions; the four-argument version replaces the null
     * with an empty DesformSuperQuery.
     */
    @Override
    public ListViewModel queryListViewInfo(DesignForm designForm, String listViewId, String username) {
        return this.queryListViewInfo(designForm, listViewId, null, username);
    }


    /**
     * Reads one view document and turns it into a ListViewModel, computing group counts where the
     * view asks for them.
     */
    @Override
    public ListViewModel queryListViewInfo(DesignForm designForm, String listViewId, DesformSuperQuery superQuery, String username) {
        log.debug("【DesignForm DB】通过数据库，查询列表视图的配置，listViewId={}", listViewId);
        // An empty id or a missing document gives a blank model rather than null, so callers can
        // read its fields without a null check.
        ListViewModel model = new ListViewModel();
        if (oConvertUtils.isEmpty(listViewId)) {
            return model;
        }
        // The caller's superQuery is changed in place: when the view has conditions its matchType
        // and queryItems are overwritten, and it also narrows the left-filter group counts below.
        if (superQuery == null) {
            superQuery = new DesformSuperQuery();
        }
        JSONObject json = viewDao.findById(listViewId);
        if (json == null) {
            return model;
        }

        // 标题字段
        model.setTitleField(json.getString("titleField"));
        model.setCoverField(json.getString("coverField"));
        // 表格列表的字段
        JSONArray columnList = json.getJSONArray("columnList");
        if (!CollectionUtils.isEmpty(columnList)) {
            model.setColumnList(columnList.toJavaList(BaseColumn.class));
        }
        // 表格列表显示的联动字段
        String showColumn = json.getString("showColumn");
        // A missing showColumn reads as default; showColumnIsDiy is true only for the exact value
        // diy.
        if (oConvertUtils.isEmpty(showColumn)) {
            showColumn = "default";
        }
        model.setShowColumn(showColumn);
        // 表格列表是否使用自定义字段
        model.setShowColumnIsDiy("diy".equals(showColumn));

        //自定义表格字段
        JSONArray showColumnList = json.getJSONArray("showColumnList");
        if(!CollectionUtils.isEmpty(showColumnList)){
            model.setShowColumnList(showColumnList.toJavaList(BaseColumn.class));
        }

        //系统表格字段
        JSONArray systemColumnList = json.getJSONArray("systemColumnList");
        if(!CollectionUtils.isEmpty(systemColumnList)){
            model.setSystemColumnList(systemColumnList.toJavaList(BaseColumn.class));
        }
        // 是否开启了基础过滤条件
        Object object = json.get("conditions");
        // Each entry of conditions that has a queryItems key is a nested group, parsed into a
        // DesformSuperQuery and added to superQueryGroup under matchType; each other entry becomes
        // one flat SuperQueryItem joined under conditionType. For conditions [plain item,
        // {queryItems: [...]}] the flat query gets one item and the group one nested query.
        if (object != null) {
            DesformSuperQueryGroup superQueryGroup = new DesformSuperQueryGroup();
            String matchTypeString = json.getString("matchType");
            superQueryGroup.setMatchType(MatchTypeEnum.getByValue(matchTypeString));
            //表格
            String conditionType = json.getString("conditionType");
            superQuery.setMatchType(MatchTypeEnum.getByValue(conditionType));
            List list = (List) object;
            List itemList = new ArrayList<>();
            for (Object o : list) {
                Map condition = (Map) o;
                if (condition.get("queryItems") != null) {
                    try {
                        DesformSuperQuery nestedQuery = JSON.parseObject(JSON.toJSONString(condition), DesformSuperQuery.class);
                        superQueryGroup.addSuperQuery(nestedQuery);
                    } catch (Exception e) {
                        // A nested condition that fastjson cannot map aborts loading the whole
                        // view with a business exception.
                        throw new JeecgBootBizTipException(e);
                    }

                } else {
                    SuperQueryItem item = new SuperQueryItem(new com.alibaba.fastjson.JSONObject(condition));
                    itemList.add(item);
                }
            }
            // The flat item list replaces whatever queryItems the caller's superQuery held, even
            // when the view has only nested groups and the list is empty.
            superQuery.setQueryItems(itemList);
            // 过滤条件
            model.setSuperQuery(superQuery);
            //分组过滤条件
            model.setSuperQueryGroup(superQueryGroup);
        }
        // 是否开了按钮
        Object buttons = json.get("buttonList");
        // The stored buttonList is passed on as it is; copyDesignFormMongo treats its entries as
        // button ids.
        if (buttons != null) {
            List buttonList = (List) buttons;
            model.setButtonList(buttonList);
        }
        // 是否开启排序
        Object orders = json.get("orders");
        // Order entries with a missing or empty field are skipped. The type is compared
        // case-insensitively with asc and any other value sorts descending: {field: age, type:
        // ASC} gives OrderItem.asc(age), while {field: age, type: up} gives OrderItem.desc(age).
        if (orders != null) {
            List list = (List) orders;
            List orderList = new ArrayList<>();
            for (Object o : list) {
                Map order = (Map) o;
                Object orderField = order.get("field");
                if (null != orderField && !"".equals(orderField.toString())) {
                    boolean isAsc = "asc".equalsIgnoreCase(order.get("type").toString());
                    if (isAsc) {
                        OrderItem item = OrderItem.asc(orderField.toString());
                        orderList.add(item);
                    } else {
                        OrderItem item = OrderItem.desc(orderField.toString());
                        orderList.add(item);
                    }
                }
            }
            model.setOrderList(orderList);
        }
        // 是否开启查询条件
        Object queryList = json.get("queryList");
        if (queryList != null) {
            List list = (List) queryList;
            model.setQueryList(list);
        }
        // 是否开启查询按钮
        Object queryButton = json.get("queryButton");
        // queryButton and waitQuery are cast straight to Boolean, so they are read as stored JSON
        // booleans.
        if (queryButton != null) {
            model.setQueryButton((Boolean) queryButton);
        }
        // 是否开启延迟查询开关
        Object waitQuery = json.get("waitQuery");
        if (waitQuery != null) {
            model.setWaitQuery((Boolean) waitQuery);
        }
        // 提交后是否自动发起
        boolean autoSubmitBpm = json.getBooleanValue("autoSubmitBpm");
        // getBooleanValue reads a missing key as false, so autoSubmitBpm is off unless set.
        model.setAutoSubmitBpm(autoSubmitBpm);

        // 看板分组字段
        String cardGroupField = json.getString("groupField");
        model.setCardGroupField(cardGroupField);
        //看板分组列表
        JSONArray cardColumnList = json.getJSONArray("cardColumnList");
        if (oConvertUtils.isNotEmpty(cardColumnList)) {
            model.setCardColumnList(cardColumnList.toJavaList(CardColumn.class));
        }

        // 左侧筛选字段
        FieldOption fieldOption = findFieldOption(json, designForm, "leftFilterField");
        if (fieldOption != null) {
            model.setLeftFilterField(fieldOption.getField());
            // 查询分组数据
            List groupDataList = this.queryGroupData(designForm, fieldOption.getField(), username,
                    model, superQuery);
            long total = viewDao.getGroupDataTotal(designForm, username, model, superQuery, groupDataList);
            model.setTotal(total);
            String type = fieldOption.getType();
            // Select-tree fields keep the raw group counts. When the tree is rooted by category
            // code, the code is resolved to the first matching category id and the condition
            // switched to id; with no match the code-based condition stays.
            if (WidgetTypes.SELECT_TREE.getType().equals(type)) {
                TreeModel tm = fieldOption.getTreeModel();
                if ("code".equals(tm.getConditionField())) {
                    List<String> idList = designFormMapper.getSysCategoryIdByCode(tm.getPidValue());
                    if (idList != null && idList.size() > 0) {
                        tm.setConditionField("id");
                        tm.setPidValue(idList.get(0));
                    }
                }
                model.setTreeModel(tm);
                model.setDictCountList(groupDataList);
            } else {
                // 下拉列表
                fieldOption.setGroupModeKey("leftFilterData");
                fieldOption.setGroupOrderKey("leftFilterOrder");
                fieldOption.setGroupDataConditionKey("leftFilterCondition");
                List dictCountList = buildDictCounts(fieldOption, json, groupDataList);
                // A null result, from an unsupported widget or incomplete mode settings, leaves
                // dictCountList unset. In a card view a non-null group count list set below
                // replaces this one.
                if (dictCountList != null) {
                    model.setDictCountList(dictCountList);
                }
            }
        }
        // 设置视图的类型
        String type = json.getString("type");
        model.setType(type);
        // 看板视图处理
        if ("card".equals(type)) {
            // With tenant control on, the tenant id is put into the in-memory view JSON under
            // X-Tenant-Id, where buildDictCounts and buildSourceDictCounts read it for user,
            // department, post and role lists. It comes from TenantContext, else from the request
            // token, else -1. The document is not saved here, and the key is set only for card
            // views.
            if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
                String tenantStr = TenantContext.getTenant();
                HttpServletRequest req = SpringContextUtils.getHttpServletRequest();
                Integer tenantId = oConvertUtils.getInteger(tenantStr, oConvertUtils.getInt(TokenUtils.getTenantIdByRequest(req), -1));
                json.put("X-Tenant-Id", tenantId);
            }
            List dictCountList = this.buildGroupCounts(json, designForm, username, model);
            if (dictCountList != null) {
                model.setDictCountList(dictCountList);
            }
        }
        // 日历视图处理
        JSONArray array = json.getJSONArray("calendarColumnList");
        // Calendar columns are parsed whenever present but handed to the model only for calendar
        // views.
        if (array != null && array.size() > 0) {
            List calendarColumnList = JSON.parseArray(array.toJSONString(), CalendarColumn.class);
            if ("calendar".equals(type)) {
                model.setCalendarColumnList(calendarColumnList);
            }
        }
        // table表格是否要汇总
        if ("base".equals(type)) {
            // Summaries apply only to base views with hasSummary true; entries with a missing or
            // empty field are dropped and the summary type is kept as the stored string.
            Boolean hasSummary = json.getBoolean("hasSummary");
            if (hasSummary != null && hasSummary) {
                // 汇总信息
                Object summaryInfo = json.get("summaryList");
                if (summaryInfo != null) {
                    List list = (List) summaryInfo;
                    List summaryList = new ArrayList<>();
                    for (Object o : list) {
                        Map summary = (Map) o;
                        String summaryField = (String) summary.get("field");
                        if (null != summaryField && !"".equals(summaryField)) {
                            String summaryType = (String) summary.get("type");
                            SummaryModel summaryModel = new SummaryModel(summaryField, summaryType);
                            summaryList.add(summaryModel);
                        }
                    }
                    model.setSummaryList(summaryList);
                }
            }
        }

        // 自定义规则处理
        CustomRules customRules = json.getObject("customRules", CustomRules.class);
        if (customRules != null) {
            model.setCustomRules(customRules);
        }
        // Gantt settings are used only for gantt views, whose title field is then taken from
        // config.titleField of the form's design JSON, replacing the view's own titleField read at
        // the top.
        GanttFields ganttFields = json.getObject("ganttFields", GanttFields.class);
        if (ganttFields != null && "gantt".equals(type)) {
            //title获取设计表单的title
            JSONObject jsonObject = JSON.parseObject(designForm.getDesformDesignJson());
            String titleField = jsonObject.getJSONObject("config").getString("titleField");
            model.setTitleField(titleField);
            model.setGanttFields(ganttFields);
        }
        return model;
    }

    /**
     * 【3】看板分组字段数据（进行count计算）
     * 【4】看板分组，为下拉列表赋值
     *
     * @param json
     * @param designForm
     * @param username
     * @param model
     * @return
     */
    private List<DictCount> buildGroupCounts(JSONObject json, DesignForm designForm, String username, ListViewModel model) {
        // Card grouping reads the groupField key and counts without the caller's conditions. Only
        // the mode and condition keys are pointed at the filterGroup settings; no order key is set
        // here, unlike the left filter.
        FieldOption fieldOption = findFieldOption(json, designForm, "groupField");
        if (fieldOption != null) {
            List groupDataList = this.queryGroupData(designForm, fieldOption.getField(), username, model);
            // 处理下拉列表
            fieldOption.setGroupModeKey("filterGroupType");
            fieldOption.setGroupDataConditionKey("filterGroupCondition");
            return buildDictCounts(fieldOption, json, groupDataList);
        }
        return null;
    }

    /**
     * 获取指定字段的配置信息
     */
    private FieldOption findFieldOption(JSONObject json, DesignForm designForm, String key) {
        // Returns null when the key is missing or an empty string. Creator, updater and bpm_status
        // are matched case-insensitively to built-in system options without reading the design;
        // any other field is looked up in the design JSON, and an empty design gives null.
        Object leftFilterField = json.get(key);
        if (leftFilterField == null || "".equals(leftFilterField)) {
            // 未指定字段
            return null;
        }
        String fieldStr = leftFilterField.toString();
        if ("create_by".equalsIgnoreCase(fieldStr)
                || "update_by".equalsIgnoreCase(fieldStr)) {
            // 系统字段 - 创建人或修改人
            return FieldOption.getSystemPersonField(fieldStr);
        }
        if ("bpm_status".equalsIgnoreCase(fieldStr)) {
            // 系统字段 - bpm_status
            return FieldOption.getSystemBpmStatusField(fieldStr);
        }

        String jsonStr = designForm.getDesformDesignJson();
        if (oConvertUtils.isNotEmpty(jsonStr)) {
            JSONObject col = JSON.parseObject(jsonStr);
            return DesformFieldOptions.findFieldOptionInDesign(leftFilterField.toString(), col);
        }
        return null;
    }

    /**
     * @param fieldOption
     * @param json
     * @param groupDataList
     * @description Build the widget list (null for unsupported widget types)
     * @return java.util.List<org.jeecg.modules.online.desform.mongo.model.DictCount>
     */
    private List<DictCount> buildDictCounts(FieldOption fieldOption, JSONObject json, List<DictCount> groupDataList) {
        // Chooses how to build the value list from the widget type; other widget types return
        // null, which leaves the model's count list unset.
        String type = fieldOption.getType();
        if (WidgetTypes.TABLE_DICT.getType().equals(type)
                || WidgetTypes.LINK_RECORD.getType().equals(type)) {
            // table、链接表单，通过数据库进行了group操作，直接使用即可
            return buildDictCountsByMode(fieldOption, json, groupDataList);
        }
        // Select, radio and checkbox lists are sorted by text after merging, ascending unless the
        // order type is desc. Null texts go first ascending and last descending: texts [b, null,
        // a] sort to [null, a, b], or with desc to [b, a, null].
        if (WidgetTypes.SELECT.getType().equals(type)
                || WidgetTypes.RADIO.getType().equals(type)
                || WidgetTypes.CHECKBOX.getType().equals(type)) {
            // 下拉列表、单选、多选，需要构建 DictCount List
            List list = buildSourceDictCounts(fieldOption, json, groupDataList, false);
            if (list != null && !list.isEmpty()) {
                String orderType = fieldOption.getOrderType(json);
                boolean isDesc = "desc".equalsIgnoreCase(orderType);
                // The sort works in place, so in exist mode it reorders the group data list
                // itself.
                list.sort((Comparator<DictCount>) (o1, o2) -> {
                    if (o1.getText() == null) {
                        return isDesc ? 1 : -1;
                    } else if (o2.getText() == null) {
                        return isDesc ? -1 : 1;
                    } else {
                        return isDesc ? o2.getText().compareTo(o1.getText()) :
                                o1.getText().compareTo(o2.getText());
                    }
                });
            }
            return list;
        }
        // User selectors go through the table-dictionary path of buildSourceDictCounts and are not
        // sorted here.
        if (WidgetTypes.SELECT_USER.getType().equals(type)) {
            // 人员选择控件
            return buildSourceDictCounts(fieldOption, json, groupDataList, true);
        }
        if (WidgetTypes.SELECT_DEPART.getType().equals(type)
                || WidgetTypes.SELECT_DEPART_POST.getType().equals(type)
                || WidgetTypes.ORG_ROLE.getType().equals(type)) {
            //部门选择控件/岗位
            Integer tenantId = json.getInteger("X-Tenant-Id");
            // The tenant id is null unless queryListViewInfo put X-Tenant-Id into the view JSON. A
            // department field whose dictCode is orgCode uses the org-code list, other department
            // fields the department list.
            List dictList;
            if (WidgetTypes.SELECT_DEPART.getType().equals(type)) {
                if ("orgCode".equals(fieldOption.getDictCode())) {
                    dictList = userDepartMapper.queryDepartOrgCodeInfo(tenantId);
                } else {
                    dictList = userDepartMapper.queryDepartInfo(tenantId);
                }
            } else if (WidgetTypes.SELECT_DEPART_POST.getType().equals(type)) {
                dictList = userDepartMapper.queryDepartPostInfo(tenantId);
            } else {
                dictList = userDepartMapper.queryRoleInfo(tenantId);
            }
            return mergeDictCounts(fieldOption, json, groupDataList, dictList);
        }
        // 暂时不考虑其他字段
        return null;
    }

    private List<DictCount> buildDictCountsByMode(FieldOption fieldOption, JSONObject json, List<DictCount> groupDataList) {
        // all-显示全部 part-部分显示 exist-仅显示有值的
        Object leftFilterData = json.get(fieldOption.getGroupModeKey());
        // Unlike mergeDictCounts, a missing display mode here gives null instead of falling back
        // to all; unknown mode values also give null.
        if (leftFilterData == null) {
            return null;
        }
        String filterStr = leftFilterData.toString();

        // asc-升序 desc-降序
        String orderType = fieldOption.getOrderType(json);

        // part: only the comma-separated codes chosen in the view are read from the dictionary,
        // and each gets its count from countDictMatches, so chosen codes without records still
        // appear.
        if ("part".equalsIgnoreCase(filterStr)) {
            // 部分字典代码数据，对数组内容进行处理
            Object leftFilterCondition = json.get(fieldOption.getGroupDataConditionKey());
            if (leftFilterCondition == null) {
                return null;
            }
            String[] arr = leftFilterCondition.toString().split(",");
            List<String> codeList = Arrays.asList(arr);
            List<DictModel> dictList = this.queryDictModels(fieldOption, orderType, codeList);
            return countDictMatches(groupDataList, dictList);
        }

        // exist: the codes present in the group data are used to fetch texts, which are filled
        // into the group data in place, so only values with records appear.
        if ("exist".equalsIgnoreCase(filterStr)) {
            // 仅显示分组后有值字典代码，这里直接取字典的字典项即可
            List<String> codeList = groupDataList.stream()
                    .map(DictModel::getValue)
                    .collect(Collectors.toList());
            List<DictModel> dictList = this.queryDictModels(fieldOption, orderType, codeList);
            // 组装
            this.fillDictTexts(groupDataList, dictList);
            return groupDataList;
        }

        // all: a null code list fetches the whole dictionary, and each item is returned with its
        // matched count.
        if ("all".equalsIgnoreCase(filterStr)) {
            // 全部字典代码数据
            List<DictModel> dictList = this.queryDictModels(fieldOption, orderType, null);
            // 计数结果要保证全部赋值到字典项上
            return countDictMatches(groupDataList, dictList);
        }

        return null;
    }

    private List<DictModel> queryDictModels(FieldOption fieldOption, String orderType, List<String> codeList) {
        // Builds dictionary items for table-dictionary and link-record fields, restricted to
        // codeList when it is non-empty.
        if (WidgetTypes.LINK_RECORD.getType().equals(fieldOption.getType())) {
            // 链接表单
            return this.queryTableAsDict(fieldOption, orderType, codeList);
        }
        // 报表数据源处理
        if ("cgreport".equals(fieldOption.getQueryScope())) {
            // Report sources need both a table and a code field, else an empty list. Popup style
            // shows the code itself as text. Codes are passed comma-joined, as an empty string
            // when there are none.
            String dictTable = fieldOption.getDictTable();
            String dictCode = fieldOption.getDictCode();
            String dictText = fieldOption.getDictText();
            if (oConvertUtils.isEmpty(dictTable) || oConvertUtils.isEmpty(dictCode)) {
                return new ArrayList<>();
            }
            if ("popup".equals(fieldOption.getStyle())) {
                dictText = dictCode;
            }
            String dataList = CollectionUtils.isEmpty(codeList) ? "" : String.join(",", codeList);
            return onlineBaseExtApi.cgreportGetDataPackage(dictTable, dictText, dictCode, dataList);
        }
        // 数据字典处理
        String dictTable = fieldOption.getDictTable();
        String dictCode = fieldOption.getDictCode();
        String dictText = fieldOption.getDictText();
        // Table dictionaries are ordered by their text column with the view's order type. Any
        // exception from the query is logged and an empty list returned, so the filter shows no
        // values instead of failing the whole view.
        if (oConvertUtils.isEmpty(dictTable) || oConvertUtils.isEmpty(dictCode)) {
            return new ArrayList<>();
        }
        String dataList = CollectionUtils.isEmpty(codeList) ? "" : String.join(",", codeList);
        try {
            return queryTableDictDataBySqlInjection(dictTable, dictText, dictCode, codeList, dictText, orderType);
        } catch (Exception e) {
            log.error("queryTableDictDataBySqlInjection 异常", e);
        }
        return new ArrayList<>();
    }

    /**
     * 构建源头数据的 Map 和 List，过滤后的集合放入 list 中
     *
     * @param fieldOption
     * @param json
     * @param groupDataList
     * @param isTable
     * @return
     */
    private List<DictCount> buildSourceDictCounts(FieldOption fieldOption, JSONObject json, List<DictCount> groupDataList, boolean isTable) {
        // Builds dictionary items for user selectors (isTable true) or local select, radio and
        // checkbox fields, then merges the group counts into them by display mode. Table
        // dictionaries other than the user table and report sources are read in full, ordered by
        // their code column.
        String dictCode = fieldOption.getDictCode();
        List<DictModel> dictList = null;
        if (isTable) {
            // 表字典
            String orderType = fieldOption.getOrderType(json);
            String dictTable = fieldOption.getDictTable();
            String dictText = fieldOption.getDictText();
            // The system user table is read per tenant from X-Tenant-Id instead of through the
            // table dictionary query.
            if ("sys_user".equals(dictTable)) {
                // 人员控件 - 根据显示的租户信息进行查询
                Integer tenantId = json.getInteger("X-Tenant-Id");
                dictList = designFormMapper.querySysUserDictDataByTenantId(tenantId);
            } else {
                // 表字典直接进行sql查询，扫描all集合即可
                // 报表数据源处理
                if ("cgreport".equals(fieldOption.getQueryScope())) {
                    if (oConvertUtils.isEmpty(dictTable) || oConvertUtils.isEmpty(dictCode)) {
                        dictList = new ArrayList<>();
                    } else {
                        // Report sources: popup style uses the code column as text, and an empty
                        // code list asks for all rows.
                        if ("popup".equals(fieldOption.getStyle())) {
                            dictText = dictCode;
                        }
                        dictList = onlineBaseExtApi.cgreportGetDataPackage(dictTable, dictText, dictCode, "");
                    }
                } else {
                    // 数据字典处理
                    dictList = queryTableDictDataBySqlInjection(dictTable, dictText, dictCode, null, dictCode, orderType);
                }
            }
        } else {
            // 本地
            if (oConvertUtils.isEmpty(dictCode)) {
                // A field with no dictCode takes its items from the static options JSON array;
                // without those the configuration is incomplete and null is returned.
                String staticOptions = fieldOption.getStaticOptions();
                if (oConvertUtils.isEmpty(staticOptions)) {
                    // 配置错误
                    return null;
                }
                JSONArray array = JSONArray.parseArray(staticOptions);
                dictList = new ArrayList<>();
                // Each option becomes a DictModel whose text is the label only when
                // staticShowLabel is set, else the value: {value: 1, label: Yes} gives text 1
                // unless labels are shown.
                boolean showLabel = fieldOption.isStaticShowLabel();
                for (Object obj : array) {
                    JSONObject option = (JSONObject) obj;
                    String value = option.getString("value");
                    String label = showLabel ? option.getString("label") : value;
                    dictList.add(new DictModel(value, label));
                }
            } else {
                dictList = sysBaseApi.getDictItems(dictCode);
            }
        }
        return mergeDictCounts(fieldOption, json, groupDataList, dictList);
    }

    private List<DictCount> mergeDictCounts(FieldOption fieldOption, JSONObject json, List<DictCount> groupDataList, List<DictModel> dictList) {
        // 构建输出 list
        // all-显示全部(默认) part-部分显示 exist-仅显示有值的
        Object leftFilterData = json.get(fieldOption.getGroupModeKey());
        // The display mode defaults to all here, so fields without that setting show each
        // dictionary item.
        if (leftFilterData == null) {
            leftFilterData = "all";
        }
        String filterStr = leftFilterData.toString();
        // part: keeps dictionary items whose value is one of the comma-separated chosen values, in
        // dictionary order, each taking the count of the first group entry with exactly the same
        // value. With chosen a,c, items [a, b, c] and group entries a with 5 and "a,c" with 2, the
        // result is a with 5 and c with its initial count; unlike countDictMatches, multi-value
        // entries are not split.
        if ("part".equalsIgnoreCase(filterStr)) {
            Object leftFilterCondition = json.get(fieldOption.getGroupDataConditionKey());
            // No chosen values means nothing to show, so null is returned and the model's list
            // stays unset.
            if (leftFilterCondition == null) {
                // 部分数据直接返回null
                return null;
            }
            List list = new ArrayList();
            String[] arr = leftFilterCondition.toString().split(",");
            for (DictModel d : dictList) {
                boolean flag = false;
                for (String key : arr) {
                    if (d.getValue().equals(key)) {
                        flag = true;
                        break;
                    }
                }
                if (flag) {
                    DictCount itemCount = new DictCount(d);
                    // 设置统计数量
                    for (DictCount dc : groupDataList) {
                        if (d.getValue().equals(dc.getValue())) {
                            itemCount.setCount(dc.getCount());
                            break;
                        }
                    }
                    list.add(itemCount);
                }
            }
            return list;
        }
        // exist: the group data is returned with texts filled in, so only values that have records
        // appear and values absent from the dictionary keep whatever text they had.
        if ("exist".equalsIgnoreCase(filterStr)) {
            // 仅存在字段显示 - 这里在groupDataList中进行覆写即可 - dictCountList 已经有数据内容
            fillDictTexts(groupDataList, dictList);
            return groupDataList;
        }
        // 默认值 or "all".equalsIgnoreCase(filterStr)
        return countDictMatches(groupDataList, dictList);
    }

    private List<DictCount> countDictMatches(List<DictCount> groupDataList, List<DictModel> dictList) {
        // The output follows the dictionary's order and holds one entry per dictionary item; group
        // values that match no item are dropped.
        List list = new ArrayList();
        for (DictModel d : dictList) {
            DictCount itemCount = new DictCount(d);
            for (DictCount dictCount : groupDataList) {
                String dbData = dictCount.getValue();
                String value = d.getValue();
                // Matching is by membership in the comma-separated value, so one stored value can
                // feed several dictionary items. For example, a grouped value "a,b" with count 3
                // adds 3 to both item "a" and item "b". Counts from every matching group entry are
                // summed into the item.
                if (dbData != null && value != null && Arrays.asList(dbData.split(",")).contains(value)) {
                    long cnt = dictCount.getCount();
                    cnt += itemCount.getCount();
                    itemCount.setCount(cnt);
                }
            }
            list.add(itemCount);
        }
        return list;
    }

    private List<DictCount> fillDictTexts(List<DictCount> groupDataList, List<DictModel> dictList) {
        // Sets each group entry's text from the first dictionary item with an equal value; the
        // list is changed in place and also returned.
        for (DictCount d : groupDataList) {
            for (DictModel dictModel : dictList) {
                if (dictModel.getValue().equals(d.getValue())) {
                    d.setText(dictModel.getText());
                    break;
                }
            }
        }
        return groupDataList;
    }

    /**
     * 按下拉框分组展示
     * 公有groupData逻辑(统计)
     *
     * @param designForm
     * @param leftFilterField
     * @param username
     * @param listViewModel
     * @return
     */
    private List<DictCount> queryGroupData(DesignForm designForm, String leftFilterField, String username, ListViewModel listViewModel) {
        // Card grouping: no caller conditions and no group type restriction.
        return this.queryGroupData(designForm, leftFilterField, username, listViewModel, null, null);
    }

    /**
     * Left filter: counts narrowed by the caller's conditions.
     */
    private List<DictCount> queryGroupData(DesignForm designForm, String leftFilterField, String username, ListViewModel listViewModel, DesformSuperQuery superQuery) {
        return this.queryGroupData(designForm, leftFilterField, username, listViewModel, superQuery, null);
    }

    /**
     * 按下拉框分组展示
     * 公有groupData逻辑(统计)
     *
     * @param designForm
     * @param leftFilterField
     * @param username
     * @param listViewModel
     * @param groupTypes      需要使用的类型，可传入 null
     * @return
     */
    private List<DictCount> queryGroupData(DesignForm designForm, String leftFilterField,
                                           String username, ListViewModel listViewModel, DesformSuperQuery superQuery, List<String> groupTypes) {
        // Grouping and counting are done by viewDao; groupTypes may be null.
        return viewDao.getGroupData(designForm, leftFilterField, username, listViewModel, superQuery, groupTypes);
    }

    @Override
    public List<Map<String, Object>> loadQueryList(String listViewId) {
        // Returns the view's queryList as stored, or null when the id is empty or the view has no
        // queryList.
        if (oConvertUtils.isNotEmpty(listViewId)) {
            JSONObject json = viewDao.findById(listViewId);
            Object object = json.get("queryList");
            if (object != null) {
                return (List) object;
            }
        }
        return null;
    }


    /**
     * 链接表单字典处理
     *
     * @param fieldOption
     * @param orderType
     * @param codeList
     * @return
     */
    @Override
    public List<DictModel> queryTableAsDict(FieldOption fieldOption, String orderType, List<String> codeList) {
        // Link-record fields: the records of the linked form are read as dictionary items by
        // viewDao.
        return viewDao.queryTableAsDict(fieldOption, orderType, codeList);
    }

    /**
     * 查询合计
     *
     * @param designForm
     * @param field
     * @param sType
     * @param superQueryGroup
     * @param extendParams
     */
    @Override
    public String getFieldSummaryVal(DesignForm designForm, String field, String sType, DesformSuperQueryGroup superQueryGroup, DesformExtentdParam extendParams) {
        // The view configuration is rebuilt from the listViewId in the extra parameters, so the
        // summary takes the view's filters and settings into account along with the given
        // condition group.
        ListViewModel listViewModel = this.queryListViewInfo(designForm, extendParams.getListViewId(), extendParams.getUsername());
        return viewDao.getFieldSummaryVal(designForm, field, sType, superQueryGroup, listViewModel, extendParams);
    }

    @Override
    public void resetOrder(JSONObject jsonObject) {
        viewDao.resetOrder(jsonObject);
    }

    /**
     * 视图排序
     *
     * @param id
     * @param after
     */
    @Override
    public void sortView(String id, String after) {
        viewDao.sortView(id, after);
    }


    /**
     * 获取当前用户的查询条件
     *
     * @param superQuery
     * @return
     */
    @Override
    public Query getQuery(String username, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listViewModel) {
        // All criteria from getQueryCriterias are joined with AND into one Query; an empty list
        // gives null instead of a Query.
        List criteriaList = this.getQueryCriterias(username, designForm, superQuery, listViewModel);
        if (criteriaList.size() > 0) {
            // List内部关联条件都是AND
            Criteria criteria = new Criteria();
            criteria.andOperator(criteriaList);
            Query query = new Query(criteria);
            CommonUtils.logInfo("MongoDB 查询条件: {}", query);
            return query;
        }
        // 允许查询全部
        return null;
    }

    @Override
    public List<Criteria> getQueryCriterias(String username, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listViewModel) {
        designForm.getDesformCode();
        // Criteria order: system and view criteria from the request parameters first, then the
        // caller's own conditions, then the tree parent link.
        List criteriaList = geSystemtInjectionQueryCriterias(username, designForm, superQuery.getParameterMap(), listViewModel);
        // 获取基础视图条件关联的查询条件
        Criteria superQueryCriteria = DesformQueryUtils.toCriteria(superQuery);
        if (superQueryCriteria != null) {
            criteriaList.add(superQueryCriteria);
        }
        // 树形表查询
        Criteria treeTableCriteria = this.buildTreeTableCriteria(superQuery.getParentField(), superQuery.getParentId());
        // A tree-table parent field and id add a parent-link criterion only when
        // buildParentLinkQuery produces a query with conditions.
        if (treeTableCriteria != null){
            criteriaList.add(treeTableCriteria);
        }
        return criteriaList;
    }

    private Criteria buildTreeTableCriteria(String parentField, String parentId){
        DesformSuperQuery treeTableSuperQuery = DesformQueryUtils.buildParentLinkQuery(parentField, parentId);
        if (treeTableSuperQuery != null && treeTableSuperQuery.hasQuery()){
            return DesformQueryUtils.toCriteria(treeTableSuperQuery);
        }
        return null;
    }


    /**
     * @param username
     * @param designForm
     * @param parameterMap
     * @param listViewModel
     * @return
     */
    @Override
    public List<Criteria> geSystemtInjectionQueryCriterias(String username, DesignForm designForm, Map<String, String[]> parameterMap, ListViewModel listViewModel) {
        // Collects the criteria that do not come from the caller's own advanced query; each source
        // adds at most one criterion, and callers join the list with AND.
        List criteriaList = new ArrayList<>();
        String code = designForm.getDesformCode();
        // 表单逻辑表删除标识
        String delFlagValue = DesformQueryUtils.getFirstParameter("del_flag", parameterMap);
        // Records are filtered by del_flag on each call: the DEFAULT_MODE constant when the
        // request gives none, otherwise the given value, which must parse as an integer or
        // Integer.parseInt throws NumberFormatException.
        if (oConvertUtils.isEmpty(delFlagValue)) {
            Criteria delFlagCriteria = new Criteria("del_flag").is(DesformConstants.DEFAULT_MODE);
            criteriaList.add(delFlagCriteria);
        } else {
            // 按传入的删除标识查询
            Criteria delFlagCriteria = new Criteria("del_flag").is(Integer.parseInt(delFlagValue));
            criteriaList.add(delFlagCriteria);
        }

        // 系统字段的权限过滤
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // Owner filtering applies only when an appId is sent and the read authority found for the
        // current user is not read-all; the user's roles and departments then limit records
        // through buildOwnerCriteria. With no authority record nothing is added.
        String appId = DesformQueryUtils.getFirstParameter("appId", parameterMap);
        if (oConvertUtils.isNotEmpty(appId)) {
            LowAppFormAuthRecordModel readAuth = lowAppBaseApi.getLowAppReadAuth(sysUser.getId(), appId, code, "read");
            if (readAuth != null) {
                if (!readAuth.isReadAll()) {
                    List roleCodeList = sysBaseApi.getRolesByUsername(username);
                    List departIdList = sysBaseApi.getDepartIdsByUsername(username);
                    Criteria ownerCriteria = DesformQueryUtils.buildOwnerCriteria(designForm, username, roleCodeList, departIdList);
                    criteriaList.add(ownerCriteria);
                }
            }
        }
        //敲字查询 - 字段多选后，按 OR 形式进行查询处理
        List top5List = listViewModel.getFieldList();
        Criteria keywordCriteria = DesformQueryUtils.buildKeywordCriteria(top5List, parameterMap);
        if (keywordCriteria != null) {
            criteriaList.add(keywordCriteria);
        }
        //敲字查询(结束)
        //分组筛选追加条件
        if ("card".equals(listViewModel.getType())) {
            // Card views add the model's group query when it has items.
            DesformSuperQuery groupQuery = listViewModel.getGroupQuery();
            if (groupQuery != null && groupQuery.getQueryItems().size() > 0) {
                Criteria groupCriteria = DesformQueryUtils.toCriteria(groupQuery);
                if (groupCriteria != null) {
                    criteriaList.add(groupCriteria);
                }
            }
        }
        //日历视图处理
        if ("calendar".equals(listViewModel.getType())) {
            // Calendar views add a criterion built from their calendar columns and the request
            // parameters.
            List calendarColumnList = listViewModel.getCalendarColumnList();
            if (calendarColumnList != null && calendarColumnList.size() > 0) {
                Criteria calendarCriteria = DesformQueryUtils.buildCalendarCriteria(calendarColumnList, parameterMap);
                if (calendarCriteria != null) {
                    criteriaList.add(calendarCriteria);
                }
            }
        }

        // 设计器的权限过滤处理
        DesformSuperQuery authQuery = designFormAuthService.queryAuthData(code, username);
        // The form's data permissions for this user are added when they contain query items.
        if (authQuery.getQueryItems().size() > 0) {
            Criteria authCriteria = DesformQueryUtils.toCriteria(authQuery);
            if (authCriteria != null) {
                criteriaList.add(authCriteria);
            }
        }


        //基础过滤条件
        if (listViewModel.getSuperQuery() != null) {
            // The view's stored base filters are added, the flat list and the nested groups each
            // as one criterion.
            Criteria filterCriteria = DesformQueryUtils.toCriteria(listViewModel.getSuperQuery(), true);
            if (filterCriteria != null) {
                criteriaList.add(filterCriteria);
            }
        }
        //基础过滤条件（分组）
        if (listViewModel.getSuperQueryGroup() != null) {
            Criteria filterCriteria = DesformQueryUtils.groupToCriteria(listViewModel.getSuperQueryGroup(), true);
            if (filterCriteria != null) {
                criteriaList.add(filterCriteria);
            }
        }

        // 列表的查询规则配置 - 列表数据
        List list = listViewModel.getQueryList();
        // The view's configured query fields are filled from the request parameters.
        DesformSuperQuery baseQuery = DesformQueryUtils.buildQueryFromFields(list, parameterMap);
        Criteria baseQueryCriteria = DesformQueryUtils.toCriteria(baseQuery, true);
        if (baseQueryCriteria != null) {
            criteriaList.add(baseQueryCriteria);
        }

        // 左侧筛选条件 实现过滤查询处理（Left Filter Criteria Get Logic）
        if (oConvertUtils.isNotEmpty(listViewModel.getLeftFilterField())) {
            // Only the request parameter named exactly after the left-filter field counts. Its
            // values are comma-joined into one equality item of input type: status with values 1
            // and 2 gives status EQ 1,2, while blank values add nothing.
            String field = listViewModel.getLeftFilterField();
            if (parameterMap != null) {
                List leftFilterItems = new ArrayList<>();
                for (String key : parameterMap.keySet()) {
                    if (!key.equals(field)) {
                        continue;
                    }
                    String[] values = parameterMap.get(field);
                    if (values == null || values.length <= 0) {
                        continue;
                    }
                    String value = String.join(",", values);
                    if (value.trim().length() > 0) {
                        leftFilterItems.add(new SuperQueryItem(WidgetTypes.INPUT.getType(), field, value, QueryRuleEnum.EQ));
                    }
                    //后面的不需要在判断
                    break;
                }
                if (leftFilterItems.size() > 0) {
                    // 构造虚拟的 superQuery 实例，为了共用逻辑
                    DesformSuperQuery leftFilter = new DesformSuperQuery();
                    leftFilter.setMatchType(MatchTypeEnum.AND);
                    leftFilter.setQueryItems(leftFilterItems);
                    Criteria leftFilterCriteria = DesformQueryUtils.toCriteria(leftFilter);
                    if (leftFilterCriteria != null) {
                        criteriaList.add(leftFilterCriteria);
                    }
                }
            }
        }
        return criteriaList;
    }

    /**
     * @param criteriaList
     * @param desformExtentdParam
     */
    @Override
    public List<Criteria> addExpandParametersQueryCriterias(List<Criteria> criteriaList, DesformExtentdParam desformExtentdParam) {
        // 选定项目字段（排除）
        if (oConvertUtils.isNotEmpty(desformExtentdParam.getExcludeIds())) {
            // Appends to the given list and returns that same list. excludeIds is split on commas
            // into one _id not-in criterion.
            List excludeIdsList = Arrays.asList(desformExtentdParam.getExcludeIds().split(","));
            if (!CollectionUtils.isEmpty(excludeIdsList)) {
                Criteria excludeIdsCriteria = new Criteria("_id").nin(excludeIdsList);
                criteriaList.add(excludeIdsCriteria);
            }
        }
        // 指定id（选定项目字段，则添加到条件中）
        Map parameterMap = desformExtentdParam.getParameterMap();
        if (parameterMap != null && !parameterMap.isEmpty()) {
            for (String field : (Set<String>) parameterMap.keySet()) {
                if (!"id".equals(field)) {
                    continue;
                }
                String[] values = (String[]) parameterMap.get(field);
                if (values != null && values.length > 0) {
                    String valuesJoinStr = String.join(",", values);
                    Criteria idsCriteria = new Criteria("_id").in(valuesJoinStr.split(","));
                    criteriaList.add(idsCriteria);
                    break;
                }
            }
        }
        return criteriaList;
    }

    /**
     * 高级查询条件组别化处理
     *
     * @param username
     * @param designForm
     * @param desformSuperQueryGroup
     * @param listViewModel
     * @param desformExtentdParam
     * @return
     */
    @Override
    public Criteria getQueryCriteriasGroup(String username, DesignForm designForm, DesformSuperQueryGroup desformSuperQueryGroup, ListViewModel listViewModel, DesformExtentdParam desformExtentdParam) {
        //按照分组中的逻辑处理信息
        List superQueryGroupList = desformSuperQueryGroup.getSuperQueryGroup();
        Criteria criteriaGroup = new Criteria();
        List criteriaGroupList = new ArrayList<>();
        // 高级查询分组条件查询处理
        for (DesformSuperQuery superQuery : (List<DesformSuperQuery>) superQueryGroupList) {
            List criteriaList = DesformQueryUtils.toCriteriaList(superQuery, false);
            if (!CollectionUtils.isEmpty(criteriaList)) {
                if (MatchTypeEnum.AND.equals(superQuery.getMatchType())) {
                    criteriaGroupList.add(new Criteria().andOperator(criteriaList));
                } else {
                    criteriaGroupList.add(new Criteria().orOperator(criteriaList));
                }
            }
        }
        if (!CollectionUtils.isEmpty(criteriaGroupList)) {
            if (MatchTypeEnum.AND.equals(desformSuperQueryGroup.getMatchType())) {
                criteriaGroup.andOperator(criteriaGroupList);
            } else {
                criteriaGroup.orOperator(criteriaGroupList);
            }
        }

        // System criteria are computed from the extra parameters' parameter map, then the excluded
        // and selected ids are appended to them.
        Criteria criteriaAll = new Criteria();
        List criteriaAllList = new ArrayList<>();
        // 默认系统过滤条件处理
        List systemInjectionCriteriaList = this.geSystemtInjectionQueryCriterias(username, designForm, desformExtentdParam.getParameterMap(), listViewModel);
        // 数据动态注入查询条件
        List finalCriteriaList = this.addExpandParametersQueryCriterias(systemInjectionCriteriaList, desformExtentdParam);
        // 查询条件组别处理
        if (!CollectionUtils.isEmpty(finalCriteriaList)) {
            // The condition group joins the result only alongside a non-empty list of system
            // criteria; both are then ANDed together with the tree parent link.
            criteriaAllList.add(criteriaGroup);
            criteriaAllList.add(new Criteria().andOperator(finalCriteriaList));
        }
        // 树形表查询
        Criteria treeTableCriteria = this.buildTreeTableCriteria(desformExtentdParam.getParentField(), desformExtentdParam.getParentId());
        if (treeTableCriteria != null){
            criteriaAllList.add(treeTableCriteria);
        }
        // With no parts at all an empty Criteria is returned.
        if (!CollectionUtils.isEmpty(criteriaAllList)) {
            criteriaAll.andOperator(criteriaAllList);
        }
        return criteriaAll;
    }

    /**
     * 删除冗余的表单配置
     *
     * @param designFormCode
     */
    @Override
    public void deleteFormViewData(String designFormCode) {
        viewDao.deleteViewConfigByCode(designFormCode);
    }


    /**
     * 批量获取视图数据
     *
     * @param codeList
     * @return
     */
    @Override
    public List<DesignFormViewVo> queryListViewByCode(List<String> codeList) {
        // Returns a flat list of id, type, name and form code for the views of the given codes;
        // null or empty input gives an empty list without querying.
        if (CollectionUtils.isEmpty(codeList)) {
            return Collections.emptyList();
        }
        List list = viewDao.getAllViewByCodeList(codeList);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        List result = new ArrayList<>();
        for (Object obj : list) {
            JSONObject json = (JSONObject) obj;
            String name = json.getString("name");
            String type = json.getString("type");
            // getString yields the id as text whether _id was stored as a String or an ObjectId.
            String id = json.getString("_id");
            String designFormCode = json.getString("desform_code");
            DesignFormViewVo vo = new DesignFormViewVo(id, type, name);
            vo.setDesignFormCode(designFormCode);
            result.add(vo);
        }
        return result;
    }

    @Override
    public void completeDataForDelFlag() {
        // This sets del_flag to 0 on the documents without del_flag in each Mongo collection whose
        // name equals a form code; existing del_flag values, such as those of deleted records,
        // stay. Collections with other names are left untouched.
        List<DesignForm> formList = designFormMapper.selectList(new QueryWrapper<>());
        // Collections are matched by exact name against the form codes; the same query and update
        // are reused for each match.
        List<String> tableNameList = formList.stream().map(i -> i.getDesformCode()).collect(Collectors.toList());
        Set<String> collectionNames = mongoTemplate.getCollectionNames();
        Query query = new Query(Criteria.where("del_flag").exists(false));
        Update update = new Update().set("del_flag", 0);
        for (String table : collectionNames) {
            if (tableNameList.indexOf(table) >= 0) {
                mongoTemplate.updateMulti(query, update, table);
            }
        }
    }

    /**
     * 复制表单的mongo数据（动态表单，表单配置其复制与Mysql数据，同一服务器会出现新的ID信息）
     *
     * @param originCode
     * @param copyCode
     * @return
     */
    @Override
    public Map<String, String> copyDesignFormMongo(String originCode, String copyCode) {
        // 获取登录者，后面使用
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // Copies a form's Mongo configuration from originCode to copyCode and returns a map from
        // each original view id to its copy's id. Buttons come first because views refer to them,
        // and views before settings because settings refer to views.
        if (sysUser == null) {
            log.error("表单设计器操作高级查询数据，获取用户信息为空!");
        }
        // The current user's name is written as creator on copied buttons and saved queries.
        String username = sysUser.getUsername();
        // 【0】复制用户自定义按钮信息（按钮管理）
        ButtonInfo button = new ButtonInfo(originCode);
        Example buttonExample = Example.of(button);
        List buttonList = designFormListButtonDao.findAll(buttonExample);
        Map buttonIdMapping = new HashMap<>();
        if (buttonList != null && buttonList.size() > 0) {
            // Each button is changed in place to a fresh IdWorker id, the new creator, time and
            // form code, so saveAll stores copies and leaves the originals. The old-to-new id map
            // is kept for the views.
            for (Object obj : buttonList) {
                ButtonInfo json = (ButtonInfo) obj;
                String originId = json.getId();
                String copyId = IdWorker.getIdStr();
                // 缓存映射(视图处理需要使用)
                buttonIdMapping.put(originId, copyId);
                // 映射ID
                json.setId(copyId);
                // 设置创建人
                json.setCreateBy(username);
                json.setCreateTime(new Date());
                json.setDesignFormCode(copyCode);
            }
        }
        designFormListButtonDao.saveAll(buttonList);

        // 【1】复制设计表单视图信息（列表视图）
        Query viewQuery = new Query(Criteria.where("desform_code").is(originCode));
        List viewList = mongoTemplate.find(viewQuery, JSONObject.class, "design_form_list_view");
        Map viewIdMapping = new HashMap<>();
        if (viewList != null && viewList.size() > 0) {
            for (Object obj : viewList) {
                JSONObject json = (JSONObject) obj;
                String originId = json.getString("_id");
                // Removing _id lets insert create a new ObjectId, which is read back from the
                // inserted document for the mapping.
                json.remove("_id");
                json.put("desform_code", copyCode);

                //按钮id处理
                Object buttons = json.get("buttonList");
                // Button ids are remapped to the copies; ids with no copied button are dropped.
                if (buttons != null) {
                    List buttonIdList = (ArrayList) buttons;
                    List copyButtonIdList = mapCopiedButtonIds(buttonIdList, buttonIdMapping);
                    json.put("buttonList", copyButtonIdList);
                }
                JSONObject savedView = mongoTemplate.insert(json, "design_form_list_view");
                ObjectId copyViewId = (ObjectId) savedView.get("_id");
                viewIdMapping.put(originId, copyViewId.toString());
            }
        }

        // 【2】复制设计表单的表单配置信息
        List settingList = designFormSettingService.listByDesformCode(originCode);
        if (settingList != null && settingList.size() > 0) {
            for (Object obj : settingList) {
                DesformSetting json = (DesformSetting) obj;
                // Clearing _id makes saveBatch store new settings, and their viewIds are remapped
                // through the view map with the same helper, again dropping ids that were not
                // copied.
                json.set_id(null);
                json.setDesformCode(copyCode);
                List viewIds = json.getViewIds();
                List copyViewIds = mapCopiedButtonIds(viewIds, viewIdMapping);
                // 将视图的原始id映射复制id
                json.setViewIds(copyViewIds);
            }
        }
        designFormSettingService.saveBatch(settingList);

        // 【3】复制表单的高级查询配置信息（列表页）
        ExampleMatcher matcher = ExampleMatcher.matching().withIgnorePaths("selected", "myself");
        // Ignoring selected and myself keeps those probe properties out of the match, so the form
        // code decides which saved queries are found.
        Example example = Example.of(new SuperQuery(originCode), matcher);
        List queryList = designFormListSuperQueryDao.findAll(example);
        if (queryList != null && queryList.size() > 0) {
            // Each saved query gets a fresh id, the copy's code and the current user as creator,
            // so saveAll stores copies.
            for (Object obj : queryList) {
                SuperQuery json = (SuperQuery) obj;
                json.setCreateBy(username);
                json.setId(IdWorker.getIdStr());
                json.setCode(copyCode);
            }
        }
        designFormListSuperQueryDao.saveAll(queryList);
        return viewIdMapping;
    }

    /**
     * 备份表单的mongodb数据
     *
     * @param formCode  表单代码，唯一（列表、表单、按钮ID）
     * @param backupKey
     * @param type      覆盖 cover
     *                  新建 create
     * @return
     */
    @Override
    public Map<String, String> backupDesignFormMongo(String formCode, String backupKey, String type) {
        // Writes a backup of the form's Mongo configuration under the code getBackupValue derives
        // from formCode, backupKey and type, and returns null. Ids are passed through
        // getBackupValue with the same key and type. For cover, the target code's documents are
        // removed from each collection before it is written, so a repeated backup replaces rather
        // than adds.
        String newCode = LowAppCopyUtil.getBackupValue(formCode, backupKey, type);
        if ("cover".equals(type)) {
            // 【0】删除数据
            Query buttonDeleteQuery = new Query(Criteria.where("designFormCode").is(newCode));
            mongoTemplate.remove(buttonDeleteQuery, "design_form_list_view_button");
        }
        // 【0】复制用户自定义按钮信息（按钮管理）
        ButtonInfo button = new ButtonInfo(formCode);
        Example buttonExample = Example.of(button);
        List buttonList = designFormListButtonDao.findAll(buttonExample);
        if (buttonList != null && buttonList.size() > 0) {
            for (Object obj : buttonList) {
                ButtonInfo json = (ButtonInfo) obj;
                String newId = LowAppCopyUtil.getBackupValue(json.getId(), backupKey, type);
                //新生成按钮ID信息+按钮 designFormCode 替换
                json.setId(newId);
                json.setDesignFormCode(newCode);
                // A button's process id is remapped the same way when present.
                String processId = json.getProcessId();
                if (oConvertUtils.isNotEmpty(processId)) {
                    String newProcessId = LowAppCopyUtil.getBackupValue(processId, backupKey, type);
                    json.setProcessId(newProcessId);
                }
            }
        }
        designFormListButtonDao.saveAll(buttonList);

        // 【1】表单设计器的 视图信息表 design_form_list_view
        if ("cover".equals(type)) {
            // 删除业务数据
            Query viewDeleteQuery = new Query(Criteria.where("desform_code").is(newCode));
            mongoTemplate.remove(viewDeleteQuery, "design_form_list_view");
        }
        Query viewQuery = new Query(Criteria.where("desform_code").is(formCode));
        List viewList = mongoTemplate.find(viewQuery, JSONObject.class, "design_form_list_view");
        if (viewList != null && viewList.size() > 0) {
            for (Object obj : viewList) {
                JSONObject json = (JSONObject) obj;
                String originId = json.getString("_id");
                //复制新增默认值id
                String newId = LowAppCopyUtil.getBackupValue(originId, backupKey, type);
                // 覆盖时使用 ObjectId 类型
                if (type.equals("cover")) {
                    // Cover stores the new view id as an ObjectId, so it must be a valid hex
                    // ObjectId string or the constructor throws IllegalArgumentException; other
                    // types keep it as a String, which getAllView handles in its String branch.
                    json.put("_id", new ObjectId(newId));
                } else {
                    //其他情况使用string类型
                    json.put("_id", newId);
                }
                json.put("desform_code", newCode);
                mongoTemplate.insert(json, "design_form_list_view");
            }
        }

        // 【2】复制表单配置的 表单配置信息表 design_form_setting
        if ("cover".equals(type)) {
            // 删除表单配置数据
            Query settingDeleteQuery = new Query(Criteria.where("desformCode").is(newCode));
            mongoTemplate.remove(settingDeleteQuery, "design_form_setting");
        }
        List settingList = designFormSettingService.listByDesformCode(formCode);
        if (settingList != null && settingList.size() > 0) {
            for (Object obj : settingList) {
                DesformSetting json = (DesformSetting) obj;
                // String 类，直接更新即可
                String newId = LowAppCopyUtil.getBackupValue(json.get_id(), backupKey, type);
                json.set_id(newId);
                json.setDesformCode(newCode);
            }
        }
        designFormSettingService.saveBatch(settingList);

        // 【3】表单设计器的 高级查询表信息表 design_form_list_super_query
        if ("cover".equals(type)) {
            // 删除高级查询数据
            Query superQueryDeleteQuery = new Query(Criteria.where("code").is(newCode));
            mongoTemplate.remove(superQueryDeleteQuery, "design_form_list_super_query");
        }
        ExampleMatcher matcher = ExampleMatcher.matching().withIgnorePaths("selected", "myself");
        Example example = Example.of(new SuperQuery(formCode), matcher);
        List queryList = designFormListSuperQueryDao.findAll(example);
        if (queryList != null && queryList.size() > 0) {
            for (Object obj : queryList) {
                SuperQuery json = (SuperQuery) obj;
                // String 类，直接更新即可
                String newId = LowAppCopyUtil.getBackupValue(json.getId(), backupKey, type);
                json.setId(newId);
                json.setCode(newCode);
            }
        }
        designFormListSuperQueryDao.saveAll(queryList);
        // 【4】表单设计器的 图表业务数据
        if ("cover".equals(type)) {
            // 删除图表业务数据
            Query chartDeleteQuery = new Query(Criteria.where("designFormCode").is(newCode));
            mongoTemplate.remove(chartDeleteQuery, "design_form_list_chart_config");
        }

        // Chart configurations are read directly by form code and saved under their mapped ids and
        // the new code.
        Query query = new Query(Criteria.where("designFormCode").is(formCode));
        List<DesignFormListChartConfig> chartList = mongoTemplate.find(query, DesignFormListChartConfig.class, "design_form_list_chart_config");
        if (chartList != null && chartList.size() > 0) {
            for (DesignFormListChartConfig json : chartList) {
                // String 类，直接更新即可
                String newId = LowAppCopyUtil.getBackupValue(json.getId(), backupKey, type);
                json.setId(newId);
                json.setDesignFormCode(newCode);
            }
        }
        designFormListChartConfigDao.saveAll(chartList);
        return null;
    }

    /**
     * 删除动态表单的 mongodb 配置数据信息（列表页）
     *
     * @param designFormCode 表单代码，唯一（列表、表单、按钮ID）
     */
    @Override
    public void deleteDesignFormMongoConfig(String designFormCode) {
        // 【0】删除用户自定义按钮信息（按钮管理）
        Query buttonDeleteQuery = new Query(Criteria.where("designFormCode").is(designFormCode));
        // Removes the form code's configuration documents from the five collections; the code
        // field is named designFormCode, desform_code, desformCode or code depending on the
        // collection.
        mongoTemplate.remove(buttonDeleteQuery, "design_form_list_view_button");

        // 【1】表单设计器的 视图信息表 design_form_list_view
        Query viewDeleteQuery = new Query(Criteria.where("desform_code").is(designFormCode));
        mongoTemplate.remove(viewDeleteQuery, "design_form_list_view");

        // 【2】表单设计器的 表单配置信息表 design_form_setting
        Query settingDeleteQuery = new Query(Criteria.where("desformCode").is(designFormCode));
        mongoTemplate.remove(settingDeleteQuery, "design_form_setting");
        // 【3】表单设计器的 高级查询表信息表 design_form_list_super_query
        Query superQueryDeleteQuery = new Query(Criteria.where("code").is(designFormCode));
        mongoTemplate.remove(superQueryDeleteQuery, "design_form_list_super_query");
        // 【4】表单设计器的 图表业务数据
        Query chartDeleteQuery = new Query(Criteria.where("designFormCode").is(designFormCode));
        mongoTemplate.remove(chartDeleteQuery, "design_form_list_chart_config");
    }

    /**
     * 按映射关系转换ID列表，没有映射的ID被忽略
     *
     * @param buttonIdList      原始的ID列表
     * @param buttonIdMapping   原始ID到复制ID的映射
     * @return
     */
    private List<String> mapCopiedButtonIds(List<String> buttonIdList, Map<String, String> buttonIdMapping) {
        // Keeps the input order and skips ids with no mapping: [a, b] with a mapped to x gives
        // [x]. Used for both button and view id lists.
        List copyList = new ArrayList<>();
        for (String key : buttonIdList) {
            String mappingId = buttonIdMapping.get(key);
            if (mappingId != null) {
                copyList.add(mappingId);
            }
        }
        return copyList;
    }

    /**
     * 查询表字典数据
     *
     * @param table
     * @param text
     * @param code
     * @param codeList
     * @param orderField
     * @param orderType
     * @return
     */
    @Override
    public List<DictModel> queryTableDictDataBySqlInjection(String table, String text, String code, List<String> codeList, String orderField, String orderType) {
        // SQL注入检测
        SqlInjectionUtil.filterContentMulti(table, text, code, orderField, orderType);
        // After the five arguments are checked with filterContentMulti, the table name and each
        // field name are rewritten by the SqlInjectionUtil helpers before the mapper query runs.
        table = SqlInjectionUtil.getSqlInjectTableName(table);
        text = SqlInjectionUtil.getSqlInjectField(text);
        code = SqlInjectionUtil.getSqlInjectField(code);
        orderField = SqlInjectionUtil.getSqlInjectField(orderField);
        orderType = SqlInjectionUtil.getSqlInjectField(orderType);
        return designFormMapper.queryTableDictData(table, text, code, codeList, orderField, orderType);
    }
}

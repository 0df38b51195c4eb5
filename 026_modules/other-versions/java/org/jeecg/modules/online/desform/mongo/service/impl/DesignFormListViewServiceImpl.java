/*
 * Stores, reads, copies and deletes list-view configuration documents for design forms in MongoDB,
 * and turns those documents into query conditions for the form's data. Reading and writing
 * individual view documents goes through viewDao. queryListViewInfo turns one stored view into a
 * ListViewModel, and along the way fills left-filter counts by merging grouped record counts from
 * viewDao.getGroupData with dictionary items chosen by a mode. The query builders then take that
 * model together with request parameters and the login context, and produce MongoDB Criteria that
 * are ANDed together. The copy, backup and delete methods act on the same set of per-form
 * collections: views, buttons, settings, super queries and chart configs.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.bson.types.ObjectId;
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
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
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
import org.jeecg.modules.online.desform.util.DesformFieldUtil;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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

@Service("designFormListViewService")
public class DesignFormListViewServiceImpl implements IDesignFormListViewService {

    private static final Logger logger = LoggerFactory.getLogger(DesignFormListViewServiceImpl.class);
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private DesignFormMapper designFormMapper;
    @Lazy
    @Autowired
    IDesignFormService designFormService;
    @Autowired
    private IDesignFormAuthService designFormAuthService;
    @Autowired
    @Lazy
    IOnlineBaseExtApi onlineBaseExtApi;
    @Autowired
    @Lazy
    ILowAppBaseApi lowAppBaseApi;

    @Autowired
    private DesignFormListSuperQueryDao designFormListSuperQueryDao;
    @Autowired
    private DesignFormListChartConfigDao designFormListChartConfigDao;
    @Autowired
    private DesignFormListButtonDao designFormListButtonDao;
    @Autowired
    private IDesignFormSettingService designFormSettingService;

    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Autowired
    public RedisTemplate redisTemplate;

    /**
     * Every view-document operation in this class goes through this DAO: save, find, list,
     * incremental update, sequence, group counts and summaries.
     */
    @Autowired
    IDesformViewDao viewDao;

    @Override
    public void createBaseView(String code) {
        JSONObject obj = new JSONObject();
        obj.put("desform_code", code);
        obj.put("name", "全部");
        obj.put("type", "base");
        obj.put("seq", 1);
        obj.put("hasSummary", true);
        viewDao.save(obj);
    }

    @Override
    public String addView(ViewBasicModel viewBasicModel) {
        JSONObject add = new JSONObject();
        add.put("desform_code", viewBasicModel.getCode());
        add.put("type", viewBasicModel.getType());
        // The same value is used for both seq and the name, so the two stay aligned on a new view.
        Integer seq = nextSeq(viewBasicModel.getCode());
        add.put("seq", seq);
        add.put("name", "视图" + seq);

        // Optional layout fields are written only when they are non-empty, so a view document
        // holds only the keys its type uses.
        if(oConvertUtils.isNotEmpty(viewBasicModel.getGroupField())) {
            add.put("groupField", viewBasicModel.getGroupField());
        }
        if(oConvertUtils.isNotEmpty(viewBasicModel.getTitleField())) {
            add.put("titleField", viewBasicModel.getTitleField());
        }
        List<CalendarColumn> calendarColumnList = viewBasicModel.getCalendarColumnList();
        if (Objects.nonNull(calendarColumnList) && calendarColumnList.size() > 0) {
            add.put("calendarColumnList", calendarColumnList);
        }
        // Only base views get hasSummary at creation, and queryListViewInfo reads summaries only
        // for base views.
        if ("base".equals(viewBasicModel.getType())) {
            add.put("hasSummary", true);
        }
        GanttFields ganttFields = viewBasicModel.getGanttFields();
        if (ganttFields == null) {
            ganttFields = new GanttFields();
        }
        // Stored even when empty. queryListViewInfo reads it only for gantt views, and then takes
        // the title field from the form design.
        add.put("ganttFields", ganttFields);
        return viewDao.save(add);
    }

    @Override
    public String copyView(String listViewId) {
        JSONObject view = viewDao.findById(listViewId);
        // Removing _id makes save write a new document instead of overwriting the source view.
        view.remove("_id");
        Integer seq = nextSeq(view.getString("desform_code"));
        view.put("name", "视图" + seq);
        view.put("seq", seq);
        return viewDao.save(view);
    }

    @Override
    public void removeView(String listViewId) {
        viewDao.removeById(listViewId);
    }

    /**
     * The sequence is per form code and is computed by the DAO.
     */
    private Integer nextSeq(String desformCode) {
        return viewDao.getNextSeq(desformCode);
    }

    @Override
    public List<JSONObject> getAllView(String code) {
        List<JSONObject> views = viewDao.selectList(code);
        if (CollectionUtils.isEmpty(views)) {
            createBaseView(code);
            views = viewDao.selectList(code);
        }
        // Each document gets a string "id" copied from _id. _id can be a plain String, as written
        // by backupDesignFormMongo for non-cover types, or an ObjectId. Any other type fails the
        // cast in the else branch.
        for (JSONObject json : views) {
            Object id = json.get("_id");
            if (id instanceof String) {
                json.put("id", id.toString());
            } else {
                json.put("id", ((ObjectId) json.get("_id")).toString());
            }
        }
        return views;
    }

    @Override
    public void updateOneProp(JSONObject json) {
        String id = json.getString("id");
        viewDao.updateIncremental(id, json);
    }

    @Override
    public ListViewModel queryListViewInfo(DesignForm designForm, String listViewId, String username) {
        return queryListViewInfo(designForm, listViewId, null, username);
    }

    @Override
    public ListViewModel queryListViewInfo(DesignForm designForm, String listViewId, DesformSuperQuery superQuery, String username) {
        logger.info("【DesignForm DB】通过数据库，查询列表视图的配置，listViewId={}", listViewId);
        ListViewModel model = new ListViewModel();
        // An empty id, or an id with no stored document, yields an empty model rather than an
        // error.
        if (oConvertUtils.isEmpty(listViewId)) {
            return model;
        }
        // A non-null superQuery is needed because the conditions block sets its match type and
        // items, and queryGroupData receives it.
        if (superQuery == null) {
            superQuery = new DesformSuperQuery();
        }
        JSONObject cfg = viewDao.findById(listViewId);
        if (cfg == null) {
            return model;
        }
        model.setTitleField(cfg.getString("titleField"));
        JSONArray columnList = cfg.getJSONArray("columnList");
        if (!CollectionUtils.isEmpty(columnList)) {
            List<BaseColumn> columns = columnList.toJavaList(BaseColumn.class);
            model.setColumnList(columns);
        }

        String showColumn = cfg.getString("showColumn");
        // A missing showColumn falls back to "default". Only the exact value "diy" marks the
        // column set as user-defined.
        if (oConvertUtils.isEmpty(showColumn)) {
            showColumn = "default";
        }
        model.setShowColumn(showColumn);
        model.setShowColumnIsDiy("diy".equals(showColumn));
        JSONArray showColumnList = cfg.getJSONArray("showColumnList");
        if (!CollectionUtils.isEmpty(showColumnList)) {
            List<BaseColumn> columns = showColumnList.toJavaList(BaseColumn.class);
            model.setShowColumnList(columns);
        }
        JSONArray systemColumnList = cfg.getJSONArray("systemColumnList");
        if (!CollectionUtils.isEmpty(systemColumnList)) {
            List<BaseColumn> columns = systemColumnList.toJavaList(BaseColumn.class);
            model.setSystemColumnList(columns);
        }

        // Stored conditions are split by shape. Entries that have "queryItems" become nested
        // DesformSuperQuery members of the group, which uses matchType. All other entries become
        // flat SuperQueryItems on superQuery, which uses conditionType. For example, [{field:a},
        // {queryItems:[...]}] gives one flat item and one group member.
        Object conditions = cfg.get("conditions");
        if (conditions != null) {
            DesformSuperQueryGroup group = new DesformSuperQueryGroup();
            group.setMatchType(MatchTypeEnum.getByValue(cfg.getString("matchType")));
            superQuery.setMatchType(MatchTypeEnum.getByValue(cfg.getString("conditionType")));
            List<Map> list = (List<Map>) conditions;
            List<SuperQueryItem> items = new ArrayList<>();
            for (Map map : list) {
                if (map.get("queryItems") != null) {
                    try {
                        // The map goes through a JSON round trip to bind it to DesformSuperQuery.
                        // Any binding failure is rethrown as JeecgBootBizTipException.
                        group.addSuperQuery(JSON.parseObject(JSON.toJSONString(map), DesformSuperQuery.class));
                    } catch (Exception e) {
                        throw new JeecgBootBizTipException(e);
                    }
                } else {
                    items.add(new SuperQueryItem(new JSONObject(map)));
                }
            }
            superQuery.setQueryItems(items);
            model.setSuperQuery(superQuery);
            model.setSuperQueryGroup(group);
        }

        Object buttonList = cfg.get("buttonList");
        if (buttonList != null) {
            model.setButtonList((List) buttonList);
        }
        // 排序
        Object orders = cfg.get("orders");
        // Entries with a null or empty field are skipped. A type equal to "asc" in any case sorts
        // ascending, and every other type sorts descending. For example,
        // [{field:age,type:ASC},{field:"",type:asc},{field:name,type:x}] gives [asc age, desc
        // name].
        if (orders != null) {
            List<Map> list = (List<Map>) orders;
            List<OrderItem> items = new ArrayList<>();
            for (Map m : list) {
                Object f = m.get("field");
                if (null == f || "".equals(f.toString())) {
                    continue;
                }
                if ("asc".equalsIgnoreCase(m.get("type").toString())) {
                    items.add(OrderItem.asc(f.toString()));
                } else {
                    items.add(OrderItem.desc(f.toString()));
                }
            }
            model.setOrderList(items);
        }
        Object queryList = cfg.get("queryList");
        if (queryList != null) {
            model.setQueryList((List<Map<String, Object>>) queryList);
        }
        Object queryButton = cfg.get("queryButton");
        if (queryButton != null) {
            // These casts require the stored values to be real booleans. A string such as "true"
            // would fail the cast.
            model.setQueryButton((Boolean)queryButton);
        }
        Object waitQuery = cfg.get("waitQuery");
        if (waitQuery != null) {
            model.setWaitQuery((Boolean)waitQuery);
        }

        model.setCardGroupField(cfg.getString("groupField"));
        // 卡片 cardColumnList
        JSONArray cardColumnList = cfg.getJSONArray("cardColumnList");
        if (oConvertUtils.isNotEmpty(cardColumnList)) {
            List<CardColumn> cardColumns = cardColumnList.toJavaList(CardColumn.class);
            model.setCardColumnList(cardColumns);
        }

        //左侧分类 leftFilterField 查询
        FieldOption option = findFieldOption(cfg, designForm, "leftFilterField");
        if (option != null) {
            model.setLeftFilterField(option.getField());
            List<DictCount> counts = queryGroupData(designForm, option.getField(), username, model, superQuery);
            // The total is the sum of the grouped counts before any dictionary merging. For
            // example, counts 4, 0 and 6 give a total of 10.
            long total = 0;
            for (DictCount dictCount : counts) {
                total += dictCount.getCount();
            }
            model.setTotal(total);

            String type = option.getType();
            if (WidgetTypes.SELECT_TREE.getType().equals(type)) {
                // 树表查询
                TreeModel treeModel = option.getTreeModel();
                // A tree whose condition field is "code" is switched to look up by id. The first
                // category id returned for that code becomes the pid value. If nothing is found,
                // the tree keeps its code-based settings.
                if ("code".equals(treeModel.getConditionField())) {
                    List<String> ids = designFormMapper.getSysCategoryIdByCode(treeModel.getPidValue());
                    if (ids != null && ids.size() > 0) {
                        treeModel.setConditionField("id");
                        treeModel.setPidValue(ids.get(0));
                    }
                }
                model.setTreeModel(treeModel);
                // Tree filters keep the raw grouped counts, with no dictionary merge.
                model.setDictCountList(counts);
            } else {
                // These keys tell dictCountsByMode where in this view document to read the display
                // mode, the sort order and the selected codes for the left filter.
                option.setGroupModeKey("leftFilterData");
                option.setGroupOrderKey("leftFilterOrder");
                option.setGroupDataConditionKey("leftFilterCondition");
                List<DictCount> list = dictCountsByMode(option, cfg, counts);
                // A null result, such as an unsupported widget type or an unknown mode, leaves
                // dictCountList unset instead of clearing it.
                if (list != null) {
                    model.setDictCountList(list);
                }
            }
        }
        String type = cfg.getString("type");
        model.setType(type);
        if ("card".equals(type)) {
        }
        // The calendar columns are parsed for every view, but they are kept on the model only when
        // the view type is "calendar".
        JSONArray calendarColumnList = cfg.getJSONArray("calendarColumnList");
        if (Objects.nonNull(calendarColumnList) && calendarColumnList.size() > 0) {
            //将jsonArray转集合
            List<CalendarColumn> calendarColumns
                    = JSON.parseArray(calendarColumnList.toJSONString(), CalendarColumn.class);
            if ("calendar".equals(type)) {
                model.setCalendarColumnList(calendarColumns);
            }
        }
        // Summaries apply only to base views with hasSummary explicitly true. Entries with an
        // empty field are dropped, and field and type are cast to String.
        if ("base".equals(type)) {
            // 基础清单型才设置
            Boolean hasSummary = cfg.getBoolean("hasSummary");
            if (hasSummary != null && hasSummary == true) {
                // 合计
                Object summaryList = cfg.get("summaryList");
                if (summaryList != null) {
                    List<Map> list = (List<Map>) summaryList;
                    List<SummaryModel> items = new ArrayList<>();
                    for (Map m : list) {
                        String f = (String) m.get("field");
                        if (null == f || "".equals(f.toString())) {
                            continue;
                        }
                        String t = (String) m.get("type");
                        SummaryModel sm = new SummaryModel(f, t);
                        items.add(sm);
                    }
                    model.setSummaryList(items);
                }
            }
        }
        // 自定义规则
        CustomRules customRules = cfg.getObject("customRules", CustomRules.class);
        if (customRules != null) {
            model.setCustomRules(customRules);
        }
        //甘特图
        GanttFields ganttFields = cfg.getObject("ganttFields", GanttFields.class);
        if (ganttFields != null && "gantt".equals(type)) {
            // A gantt view has its titleField replaced by the form design's config titleField.
            // Other views keep their own.
            model.setTitleField(JSON.parseObject(designForm.getDesformDesignJson())
                    .getJSONObject("config").getString("titleField"));
            model.setGanttFields(ganttFields);
        }
        return model;
    }

    /**
     * Builds the group counts for the "groupField" key. It reads the mode from "filterGroupType"
     * and the selected codes from "filterGroupCondition", and sets no order key.
     */
    private List<DictCount> groupDictCounts(JSONObject cfg, DesignForm designForm, String username, ListViewModel model) {
        FieldOption option = findFieldOption(cfg, designForm, "groupField");
        if (option != null) {
            List<DictCount> counts = queryGroupData(designForm, option.getField(), username, model);
            option.setGroupModeKey("filterGroupType");
            option.setGroupDataConditionKey("filterGroupCondition");
            List list = dictCountsByMode(option, cfg, counts);
            return list;
        }
        return null;
    }

    /**
     * Resolves a field name stored in the view under the given key. It returns null when the key
     * is missing or empty, or when the form has no design JSON.
     */
    private FieldOption findFieldOption(JSONObject cfg, DesignForm designForm, String key) {
        Object groupField = cfg.get(key);
        if (groupField != null && !"".equals(groupField)) {
            String field = groupField.toString();
            // create_by and update_by are system columns that are absent from the design JSON, so
            // they get a fixed person-type option, compared without regard to case.
            if ("create_by".equalsIgnoreCase(field) || "update_by".equalsIgnoreCase(field)) {
                // 查询系统创建人
                return FieldOption.getSystemPersonField(field);
            }
            String json = designForm.getDesformDesignJson();
            if (oConvertUtils.isNotEmpty(json)) {
                JSONObject jsonObject = JSON.parseObject(json);
                FieldOption option = DesformFieldUtil.findFieldOptionInJson(groupField.toString(), jsonObject);
                return option;
            }
        }
        return null;
    }

    /**
     * Picks the dictionary source by widget type. Table dictionary and linked record use
     * tableDictCounts. Select and radio use listDictCounts and are then sorted by text. User
     * select uses the user table. Any other widget type returns null.
     */
    private List<DictCount> dictCountsByMode(FieldOption option, JSONObject cfg, List<DictCount> dictCounts) {
        List<DictCount> list;
        String type = option.getType();
        if (WidgetTypes.TABLE_DICT.getType().equals(type) || WidgetTypes.LINK_RECORD.getType().equals(type)) {
            // 表内字典、关联表字段，根据mode 查询
            list = tableDictCounts(option, cfg, dictCounts);
        } else if (WidgetTypes.SELECT.getType().equals(type) || WidgetTypes.RADIO.getType().equals(type)) {
            list = listDictCounts(option, cfg, dictCounts, false);
            if (list != null && !list.isEmpty()) {
                // The direction comes from the view's order setting. Null texts sort first when
                // ascending and last when descending. For example, texts [b, null, a] sort to
                // [null, a, b] ascending and [b, a, null] descending.
                boolean dir = "desc".equalsIgnoreCase(option.getOrderType(cfg));
                list.sort((o1, o2) -> {
                    if (o1.getText() == null)
                        return dir ? 1 : -1;
                    if (o2.getText() == null)
                        return dir ? -1 : 1;
                    return dir ? o2.getText().compareTo(o1.getText()) : o1.getText().compareTo(o2.getText());
                });
            }
        } else if (WidgetTypes.SELECT_USER.getType().equals(type)) {
            list = listDictCounts(option, cfg, dictCounts, true);
        } else {
            return null;
        }
        return list;
    }

    /**
     * Unlike listDictCounts, a missing mode here returns null rather than defaulting to "all".
     * "part" returns only the configured codes, each with its count. "exist" keeps the values
     * found in the data and adds their labels. "all" returns every dictionary item with its count.
     */
    private List<DictCount> tableDictCounts(FieldOption option, JSONObject cfg, List<DictCount> dictCounts) {
        Object mode = cfg.get(option.getGroupModeKey());
        if (mode != null) {
            String m = mode.toString();
            String type = option.getOrderType(cfg);
            if ("part".equalsIgnoreCase(m)) {
                Object codes = cfg.get(option.getGroupDataConditionKey());
                if (codes != null) {
                    // The selected codes are stored as one comma-separated string, for example
                    // "1,3", which becomes the code list [1, 3].
                    List<DictModel> dictModels = tableDictModels(option, type, Arrays.asList(codes.toString().split(",")));
                    return countByDictModel(dictCounts, dictModels);
                }
            } else if ("exist".equalsIgnoreCase(m)) {
                // A null code list is passed for exist and all, so the dictionary query is not
                // restricted by code.
                List<DictModel> dictModels = tableDictModels(option, type, null);
                return fillDictText(dictCounts, dictModels);
            } else if ("all".equalsIgnoreCase(m)) {
                List<DictModel> dictModels = tableDictModels(option, type, null);
                return countByDictModel(dictCounts, dictModels);
            }
        }
        return null;
    }

    /**
     * 表字典从数据库表查询，关联记录从表单数据查询
     */
    private List<DictModel> tableDictModels(FieldOption option, String orderType, List<String> codeList) {
        // For table dictionaries, the text column is also the order column, and orderType gives
        // the direction.
        if (WidgetTypes.TABLE_DICT.getType().equals(option.getType())) {
            return queryTableDictDataBySqlInjection(option.getDictTable(), option.getDictText(), option.getDictCode(), codeList, option.getDictText(), orderType);
        }
        return queryTableAsDict(option, orderType, codeList);
    }

    /**
     * First builds the dictionary items, then applies the mode. User select reads from a table
     * ordered by the code column. Static options are used when there is no dict code. Otherwise
     * the items come from sysBaseApi. A missing mode means "all".
     */
    private List<DictCount> listDictCounts(FieldOption option, JSONObject cfg, List<DictCount> dictCounts, boolean isSelectUser) {
        List<DictModel> dictModels;
        String dictCode = option.getDictCode();
        if (isSelectUser) {
            String orderBy = option.getOrderType(cfg);
            dictModels = queryTableDictDataBySqlInjection(option.getDictTable(), option.getDictText(), dictCode, null, dictCode, orderBy);
        } else {
            if (oConvertUtils.isEmpty(dictCode)) {
                // With no dict code and no static options, there is nothing to label, so the
                // method returns null before any mode is applied.
                String options = option.getStaticOptions();
                if (oConvertUtils.isEmpty(options)) {
                    return null;
                }
                JSONArray array = JSONArray.parseArray(options);
                dictModels = new ArrayList<>();
                boolean showLabel = option.isStaticShowLabel();
                for (Object o : array) {
                    JSONObject object = (JSONObject) o;
                    String value = object.getString("value");
                    // When labels are hidden, each item's text is its value. For example,
                    // {value:1,label:Yes} becomes (1, 1).
                    String label = showLabel ? object.getString("label") : value;
                    dictModels.add(new DictModel(value, label));
                }
            } else {
                dictModels = sysBaseApi.getDictItems(dictCode);
            }
        }
        Object mode = cfg.get(option.getGroupModeKey());
        if (mode == null) {
            mode = "all";
        }
        String m = mode.toString();
        // In part mode, items match the codes exactly, not by the comma-containment used in
        // countByDictModel. The result follows dictionary order, not the order of the codes. Each
        // item takes the count of the first entry with an equal value; items with no such entry
        // keep DictCount's initial count. For example, codes "1,3", items [1,2,3] and counts {1:5}
        // give [1:5, 3:initial].
        if ("part".equalsIgnoreCase(m)) {
            Object codes = cfg.get(option.getGroupDataConditionKey());
            if (codes != null) {
                List<DictCount> result = new ArrayList<>();
                String[] split = codes.toString().split(",");
                for (DictModel model : dictModels) {
                    boolean flag = false;
                    for (String c : split) {
                        if (model.getValue().equals(c)) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag) {
                        DictCount dictCount = new DictCount(model);
                        for (DictCount c : dictCounts) {
                            if (model.getValue().equals(c.getValue())) {
                                dictCount.setCount(c.getCount());
                                break;
                            }
                        }
                        result.add(dictCount);
                    }
                }
                return result;
            }
        } else if ("exist".equalsIgnoreCase(m)) {
            List<DictModel> db = dictModels;
            return fillDictText(dictCounts, db);
        } else {
            return countByDictModel(dictCounts, dictModels);
        }
        return null;
    }

    /**
     * Every dictionary item appears in the result, even with no matching record. A null item list
     * gives an empty result, not the raw counts.
     */
    private List<DictCount> countByDictModel(List<DictCount> dictCounts, List<DictModel> dictModels) {
        List<DictCount> result = new ArrayList<>();
        if (dictModels == null) {
            return result;
        }
        for (DictModel model : dictModels) {
            DictCount dictCount = new DictCount(model);
            for (DictCount c : dictCounts) {
                // 多值字段按包含关系累计数量
                String value = c.getValue();
                String model_value = model.getValue();
                // Matching is by membership in the comma-separated value. A multi-value record "a,b"
                // with count 3 adds 3 to item "a" and 3 to item "b", so the item counts can add up
                // to more than the number of records.
                if (value != null && model_value != null && Arrays.asList(value.split(",")).contains(model_value)) {
                    dictCount.setCount(c.getCount() + dictCount.getCount());
                }
            }
            result.add(dictCount);
        }
        return result;
    }

    /**
     * Updates the given counts in place and returns the same list. Values with no matching
     * dictionary item keep their existing text. A null item list returns the counts unchanged.
     */
    private List<DictCount> fillDictText(List<DictCount> dictCounts, List<DictModel> dictModels) {
        if (dictModels == null) {
            return dictCounts;
        }
        for (DictCount c : dictCounts) {
            for (DictModel m : dictModels) {
                if (m.getValue().equals(c.getValue())) {
                    c.setText(m.getText());
                    break;
                }
            }
        }
        return dictCounts;
    }

    /**
     * Convenience overload that passes null for both the caller query and the excluded ids.
     */
    private List<DictCount> queryGroupData(DesignForm designForm, String groupField, String username, ListViewModel model) {
        return queryGroupData(designForm, groupField, username, model, null, null);
    }

    private List<DictCount> queryGroupData(DesignForm designForm, String groupField, String username, ListViewModel model,
                                           DesformSuperQuery superQuery) {
        return queryGroupData(designForm, groupField, username, model, superQuery, null);
    }

    /**
     * The only place group counts are fetched. All the overloads end here.
     */
    private List<DictCount> queryGroupData(DesignForm designForm, String groupField, String username, ListViewModel model,
                                           DesformSuperQuery superQuery, List<String> notInIds) {
        return viewDao.getGroupData(designForm, groupField, username, model, superQuery, notInIds);
    }

    /**
     * 加载视图 自定义查询器
     */
    @Override
    public List<Map<String, Object>> loadQueryList(String listViewId) {
        if (oConvertUtils.isNotEmpty(listViewId)) {
            JSONObject jsonObject = viewDao.findById(listViewId);
            Object qL = jsonObject.get("queryList");
            if (qL != null) {
                return (List<Map<String, Object>>) qL;
            }
        }
        return null;
    }

    @Override
    public List<DictModel> queryTableAsDict(FieldOption fieldOption, String orderType, List<String> codeList) {
        return viewDao.queryTableAsDict(fieldOption, orderType, codeList);
    }

    /**
     * 字段合计
     */
    @Override
    public String getFieldSummaryVal(DesignForm designForm, String field, String sType, DesformSuperQueryGroup superQueryGroup, DesformExtentdParam extendParams) {
        // The view settings are reloaded from the id in extendParams without a caller query, so
        // the summary uses the view's own stored conditions and columns.
        ListViewModel listViewModel = queryListViewInfo(designForm, extendParams.getListViewId(), extendParams.getUsername());
        return viewDao.getFieldSummaryVal(designForm, field, sType, superQueryGroup, listViewModel, extendParams);
    }

    @Override
    public void resetOrder(JSONObject jsonObject) {
        viewDao.resetOrder(jsonObject);
    }

    @Override
    public Query getQuery(String username, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listViewModel) {
        // geSystemtInjectionQueryCriterias always adds a del_flag criterion, so this list has at
        // least one entry. All entries are ANDed into a single Query.
        List<Criteria> criteriaQuery = getQueryCriterias(username, designForm, superQuery, listViewModel);
        Query query = null;
        if (criteriaQuery.size() > 0) {
            Criteria criteria = new Criteria();
            criteria.andOperator(criteriaQuery);
            query = new Query(criteria);
            CommonUtils.logInfo("MongoDB 查询条件: {}", (query));
        }
        return query;
    }

    @Override
    public List<Criteria> getQueryCriterias(String username, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listViewModel) {

        String desformCode = designForm.getDesformCode();

        //系统权限注入参数
        List<Criteria> criteriaQuery = geSystemtInjectionQueryCriterias(username, designForm, superQuery.getParameterMap(), listViewModel);
        //当前所需的查询条件，包括分页、搜索框、查询列表里的参数过滤
        Criteria derformCriteria = DesformQueryUtils.toCriteria(superQuery);
        if (derformCriteria != null) {
            criteriaQuery.add(derformCriteria);
        }
        //用于关联表字段 获取主表列表 用
        Criteria parentFieldCriteria = parentFieldCriteria(superQuery.getParentField(), superQuery.getParentId());
        if (parentFieldCriteria != null) {
            criteriaQuery.add(parentFieldCriteria);
        }
        return criteriaQuery;
    }

    private Criteria parentFieldCriteria(String parentField, String parentId) {
        // Returns null when no parent field query can be built, or when the built query has no
        // items. Callers then skip it.
        DesformSuperQuery superQuery = DesformQueryUtils.buildParentFieldQuery(parentField, parentId);
        if (superQuery != null && superQuery.hasQuery()) {
            return DesformQueryUtils.toCriteria(superQuery);
        }
        return null;
    }

    @Override
    public List<Criteria> geSystemtInjectionQueryCriterias(String username, DesignForm designForm, Map<String, String[]> parameterMap, ListViewModel listViewModel) {

        List<Criteria> criteriaList = new ArrayList<>();

        String desformCode = designForm.getDesformCode();

        String delFlagStr = DesformQueryUtils.getParameterValue("del_flag", parameterMap);
        // With no del_flag parameter, only records with the zero flag match. An explicit value is
        // parsed as an int, so del_flag=1 matches only records flagged 1. A value that is not a
        // number throws NumberFormatException.
        if (oConvertUtils.isEmpty(delFlagStr)) {
            //默认未删除
            Criteria delFlag = new Criteria("del_flag").is(DesformConstants.INDEX_ZERO);
            criteriaList.add(delFlag);
        } else {
            //某些场景要查询全部数据，包括已删除数据
            Criteria delFlag = new Criteria("del_flag").is(Integer.parseInt(delFlagStr));
            criteriaList.add(delFlag);
        }
        // The Shiro principal is read only in the appId branch below, which calls getId on it, so
        // that branch needs a logged-in subject.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

        //如果 存在appId则校验 低代码条件
        String appId = DesformQueryUtils.getParameterValue("appId", parameterMap);
        if (oConvertUtils.isNotEmpty(appId)) {
            // The role and department data restriction is added only when a read-auth record
            // exists and it does not grant read-all. A null record adds no restriction.
            LowAppFormAuthRecordModel model = lowAppBaseApi.getLowAppReadAuth(sysUser.getId(), appId, desformCode, "read");
            if (model != null && !model.isReadAll()) {
                //进行默认的数据权限控制
                Criteria authQuery = DesformQueryUtils.buildDataAuthCriteria(designForm, username, sysBaseApi.getRolesByUsername(username), sysBaseApi.getDepartIdsByUsername(username));
                criteriaList.add(authQuery);
            }
        }
        //独立查询列表 控制权限
        Criteria listCriteria = DesformQueryUtils.buildFieldListCriteria(listViewModel.getFieldList(), parameterMap);
        if (listCriteria != null) {
            criteriaList.add(listCriteria);
        }

        //是否卡片视图 只显示指定项
        if ("card".equals(listViewModel.getType())) {
            DesformSuperQuery groupQuery = listViewModel.getGroupQuery();
            if (groupQuery != null && groupQuery.getQueryItems().size() > 0) {
                Criteria query = DesformQueryUtils.toCriteria(groupQuery);
                if (query != null) {
                    criteriaList.add(query);
                }
            }
        }
        //是否日历视图 只显示指定项
        if ("calendar".equals(listViewModel.getType())) {
            List<CalendarColumn> calendarColumnList = listViewModel.getCalendarColumnList();
            if (Objects.nonNull(calendarColumnList) && calendarColumnList.size() > 0) {
                Criteria criteria = DesformQueryUtils.buildCalendarCriteria(calendarColumnList, parameterMap);
                if (criteria != null) {
                    criteriaList.add(criteria);
                }
            }
        }

        //内嵌表单 数据权限控制
        DesformSuperQuery authQuery = designFormAuthService.queryAuthData(desformCode, username);
        // The access query from designFormAuthService is added only when it has items. Both the
        // query and its item list must be non-null.
        if (authQuery.getQueryItems().size() > 0) {
            Criteria query = DesformQueryUtils.toCriteria(authQuery);
            if (query != null) {
                criteriaList.add(query);
            }
        }
        // These come from the stored view conditions that queryListViewInfo loaded. The true flag
        // is passed to both converters.
        if (listViewModel.getSuperQuery() != null) {
            //高级查询
            Criteria query = DesformQueryUtils.toSuperQueryCriteria(listViewModel.getSuperQuery(), true);
            if (query != null) {
                criteriaList.add(query);
            }
        }
        if (listViewModel.getSuperQueryGroup() != null) {
            //高级查询
            Criteria query = DesformQueryUtils.toSuperQueryGroupCriteria(listViewModel.getSuperQueryGroup(), true);
            if (query != null) {
                criteriaList.add(query);
            }
        }
        //查询列表过滤 适用于 全部查询器
        Criteria queryListCriteria = DesformQueryUtils.toSuperQueryCriteria(DesformQueryUtils.buildQueryListSuperQuery(listViewModel.getQueryList(), parameterMap), true);
        if (queryListCriteria != null) {
            criteriaList.add(queryListCriteria);
        }
        //左侧分类选项
        if (oConvertUtils.isNotEmpty(listViewModel.getLeftFilterField())) {
            String leftFilterField = listViewModel.getLeftFilterField();
            if (parameterMap != null) {
                List<SuperQueryItem> qis = new ArrayList<>();
                for (String p : parameterMap.keySet()) {
                    if (p.equals(leftFilterField)) {
                        String[] data = parameterMap.get(leftFilterField);
                        if (data != null && data.length > 0) {
                            String v = String.join(",", data);
                            if (v.trim().length() > 0) {
                                qis.add(new SuperQueryItem(WidgetTypes.INPUT.getType(), leftFilterField, v, QueryRuleEnum.EQ));
                            }
                        }
                        break;
                    }
                }

                if (qis.size() > 0) {
                    DesformSuperQuery sq = new DesformSuperQuery();
                    sq.setMatchType(MatchTypeEnum.AND);
                    sq.setQueryItems(qis);
                    Criteria query = DesformQueryUtils.toCriteria(sq);
                    if (query != null) {
                        criteriaList.add(query);
                    }
                }
            }
        }
        return criteriaList;
    }

    @Override
    public List<Criteria> addExpandParametersQueryCriterias(List<Criteria> criteriaList, DesformExtentdParam desformExtentdParam) {
        // excludeIds 实现 添加 or删除选择 动态切换功能
        if (oConvertUtils.isNotEmpty(desformExtentdParam.getExcludeIds())) {
            // The emptiness check matters for input such as ",", which is not empty but splits
            // into no ids.
            List<String> ids = Arrays.asList(desformExtentdParam.getExcludeIds().split(","));
            if (!CollectionUtils.isEmpty(ids)) {
                criteriaList.add(new Criteria("_id").nin(ids));
            }
        }
        //values
        Map<String, String[]> parameterMap = desformExtentdParam.getParameterMap();
        if (parameterMap != null && !parameterMap.isEmpty()) {
            for (String key : parameterMap.keySet()) {
                if ("id".equals(key)) {
                    String[] values = parameterMap.get(key);
                    if (values != null && values.length > 0) {
                        // Values are joined and then split again, so both repeated and
                        // comma-packed ids work. For example, id=["1,2","3"] gives _id in [1, 2,
                        // 3].
                        String v = String.join(",", values);
                        criteriaList.add(new Criteria("_id").in(v.split(",")));
                    }
                    break;
                }
            }

        }
        return criteriaList;
    }

    @Override
    public Criteria getQueryCriteriasGroup(String username, DesignForm designForm, DesformSuperQueryGroup desformSuperQueryGroup, ListViewModel listViewModel, DesformExtentdParam desformExtentdParam) {

        List<DesformSuperQuery> desformSuperQueries = desformSuperQueryGroup.getSuperQueryGroup();
        Criteria superQueryGroup = new Criteria();
        List<Criteria> superQueryGroupCriterias = new ArrayList<>();
        for (DesformSuperQuery desformSuperQuery : desformSuperQueries) {

            // The false flag here differs from the true used for stored view conditions in
            // geSystemtInjectionQueryCriterias.
            List<Criteria> superQueryCriteria = DesformQueryUtils.toCriteriaList(desformSuperQuery, false);

            if (!CollectionUtils.isEmpty(superQueryCriteria)) {
                if (MatchTypeEnum.AND.equals(desformSuperQuery.getMatchType())) {
                    superQueryGroupCriterias.add(new Criteria().andOperator(superQueryCriteria));
                } else {
                    superQueryGroupCriterias.add(new Criteria().orOperator(superQueryCriteria));
                }
            }
        }

        // With no usable members, superQueryGroup stays an empty Criteria and adds no constraint.
        if (!CollectionUtils.isEmpty(superQueryGroupCriterias)) {
            // 组合条件使用and还是or
            if (MatchTypeEnum.AND.equals(desformSuperQueryGroup.getMatchType())) {
                superQueryGroup.andOperator(superQueryGroupCriterias);
            } else {
                superQueryGroup.orOperator(superQueryGroupCriterias);
            }
        }

        Criteria combinationQuery = new Criteria();
        // 子表或关联表时，附加 parentField、parentId 条件
        List<Criteria> combinations = new ArrayList<>();

        List<Criteria> moreConditions = geSystemtInjectionQueryCriterias(username, designForm, desformExtentdParam.getParameterMap(), listViewModel);
        moreConditions = addExpandParametersQueryCriterias(moreConditions, desformExtentdParam);
        // The group criterion is added only together with moreConditions. That list always holds
        // the del_flag criterion, so both are always included.
        if (!CollectionUtils.isEmpty(moreConditions)) {
            combinations.add(superQueryGroup);
            combinations.add(new Criteria().andOperator(moreConditions));
        }

        Criteria parentFieldCriteria = parentFieldCriteria(desformExtentdParam.getParentField(), desformExtentdParam.getParentId());
        if (parentFieldCriteria != null) {
            combinations.add(parentFieldCriteria);
        }
        if (!CollectionUtils.isEmpty(combinations)) {
            return combinationQuery.andOperator(combinations);
        } else {
            return combinationQuery;
        }
    }

    @Override
    public void deleteFormViewData(String designFormCode) {
        // 视图表 design_form_list_view

        Query query = new Query();
        query.addCriteria(Criteria.where("desform_code").is(designFormCode));
        mongoTemplate.remove(query, "design_form_list_view");
        // 按钮表 design_form_list_view_button
        String columnDesformCode = "designFormCode";
        Query query2 = new Query();
        query2.addCriteria(Criteria.where(columnDesformCode).is(designFormCode));
        mongoTemplate.remove(query2, "design_form_list_view_button");
        // 图表配置表 design_form_list_chart_config
        Query query3 = new Query();
        query3.addCriteria(Criteria.where(columnDesformCode).is(designFormCode));
        mongoTemplate.remove(query3, "design_form_list_chart_config");
        // 超级查询表 design_form_list_super_query
        String codeColumn = "code";
        Query query4 = new Query();
        query4.addCriteria(Criteria.where(codeColumn).is(designFormCode));
        mongoTemplate.remove(query4, "design_form_list_super_query");
    }

    /**
     * 通过表单编码，获取列表视图配置
     *
     * @param codeList 编码集合
     * @return
     */
    @Override
    public List<DesignFormViewVo> queryListViewByCode(List<String> codeList) {
        // Returns an empty list for empty input or no matches. Otherwise it returns one summary
        // object per stored view, across all the given form codes.
        if (CollectionUtils.isEmpty(codeList)) {
            return Collections.emptyList();
        }
        List<JSONObject> list = viewDao.getAllViewByCodeList(codeList);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        List<DesignFormViewVo> viewVoList = new ArrayList<>();
        for (JSONObject json : list) {
            String name = json.getString("name");
            String type = json.getString("type");
            // fastjson getString calls toString on the value, so an ObjectId _id comes back as its
            // hex string.
            String id = json.getString("_id");
            String desform_code = json.getString("desform_code");
            DesignFormViewVo view = new DesignFormViewVo(id, type, name);
            view.setDesignFormCode(desform_code);
            viewVoList.add(view);
        }
        return viewVoList;
    }

    @Override
    public void completeDataForDelFlag() {
        // Every form code from the relational table is loaded once. Collection names are then
        // matched against it by exact string comparison.
        List<DesignForm> designForms = designFormMapper.selectList(new QueryWrapper<DesignForm>());
        List<String> desformCodes = designForms.stream().map(form -> form.getDesformCode()).collect(Collectors.toList());

        // Form data lives in collections named after the form code, and only those collections are
        // updated. Only documents without del_flag get 0; deleted records keep theirs.
        Set<String> names = mongoTemplate.getCollectionNames();
        // The same query and update objects are reused for each matching collection.
        Query query = new Query(Criteria.where("del_flag").exists(false));
        Update update = new Update().set("del_flag", 0);
        for (String name : names) {
            if (desformCodes.indexOf(name) >= 0) {
                mongoTemplate.updateMulti(query, update, name);
            }
        }
    }

    @Override
    public Map<String, String> copyDesignFormMongo(String originCode, String copyCode) {

        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (sysUser == null) {
            logger.error("表单设计器操作高级查询数据，获取用户信息为空!");
        }
        String onlcode = sysUser.getUsername();

        /**复制表单  复制设计器表单  */

        //按钮
        Example<ButtonInfo> exampleButton = Example.of(new ButtonInfo(originCode));
        List<ButtonInfo> buttonInfoList = designFormListButtonDao.findAll(exampleButton);

        Map<String, String> buttons = new HashMap<>();
        if (buttonInfoList != null && buttonInfoList.size() > 0) {
            for (ButtonInfo buttonInfo : buttonInfoList) {
                String id = buttonInfo.getId();
                String uuId = IdWorker.getIdStr();
                buttons.put(id, uuId);
                buttonInfo.setId(uuId);
                buttonInfo.setCreateBy(onlcode);
                buttonInfo.setCreateTime(new Date());
                buttonInfo.setDesignFormCode(copyCode);
            }
        }
        designFormListButtonDao.saveAll(buttonInfoList);

        //视图
        Query viewQuery = new Query(Criteria.where("desform_code").is(originCode));
        List<JSONObject> list = mongoTemplate.find(viewQuery, JSONObject.class, "design_form_list_view");

        Map<String, String> views = new HashMap<>();
        if (list != null && list.size() > 0) {

            for (JSONObject jsonObject : list) {
                String s = jsonObject.getString("_id");
                // Removing _id lets insert generate a fresh ObjectId. The old id is kept in s to
                // map it to the new one.
                jsonObject.remove("_id");

                jsonObject.put("desform_code", copyCode);
                /**修改按钮关联id*/

                Object buttonList = jsonObject.get("buttonList");
                if (buttonList != null) {
                    List<String> buttonIds = (ArrayList<String>) buttonList;
                    // Button ids with no copied counterpart are dropped from the new view's list.
                    jsonObject.put("buttonList", mapIdList(buttonIds, buttons));
                }

                JSONObject jsonObject1 = mongoTemplate.insert(jsonObject, "design_form_list_view");
                // insert returns the saved object with its generated _id, which is an ObjectId
                // here because _id was removed above.
                views.put(s, ((ObjectId) jsonObject1.get("_id")).toString());
            }
        }

        //配置
        List<DesformSetting> settings = designFormSettingService.listByDesformCode(originCode);

        if (settings != null && settings.size() > 0) {
            for (DesformSetting setting : settings) {
                // Clearing _id makes saveBatch store these as new settings. View ids that were not
                // copied are dropped from viewIds.
                setting.set_id(null);
                setting.setDesformCode(copyCode);
                setting.setViewIds(mapIdList(setting.getViewIds(),views));
            }
        }
        designFormSettingService.saveBatch(settings);


        // withIgnorePaths keeps the probe's values for selected and myself from narrowing the
        // match, so only the form code is compared.
        Example<SuperQuery> sQExample = Example.of(new SuperQuery(originCode),
                ExampleMatcher.matching().withIgnorePaths("selected", "myself"));

        List<SuperQuery> superQueryList = designFormListSuperQueryDao.findAll(sQExample);

        if (superQueryList != null && superQueryList.size() > 0) {
            for (SuperQuery superQuery : superQueryList) {
                superQuery.setCreateBy(onlcode);
                superQuery.setId(IdWorker.getIdStr());
                superQuery.setCode(copyCode);
            }
        }
        designFormListSuperQueryDao.saveAll(superQueryList);

        return views;
    }

    @Override
    public Map<String, String> backupDesignFormMongo(String formCode, String backupKey, String type) {

        /**备份 设计器表单  */
        String id = LowAppCopyUtil.getBackupValue(formCode, backupKey, type);

        if ("cover".equals(type)) {
            Query delButton = new Query(Criteria.where("designFormCode").is(id));
            mongoTemplate.remove(delButton, "design_form_list_view_button");
        }

        Example<ButtonInfo> exampleButton = Example.of(new ButtonInfo(formCode));
        List<ButtonInfo> buttonList = designFormListButtonDao.findAll(exampleButton);

        if (buttonList != null && buttonList.size() > 0) {

            for (ButtonInfo button : buttonList) {
                // Buttons keep their identity through the mapping, not through new random ids, so
                // the same backupKey and type give the same target ids every time.
                button.setId(LowAppCopyUtil.getBackupValue(button.getId(), backupKey, type));

                button.setDesignFormCode(id);

                String flowCode = button.getProcessId();
                if (oConvertUtils.isNotEmpty(flowCode)) {
                    button.setProcessId(LowAppCopyUtil.getBackupValue(flowCode, backupKey, type));
                }
            }
        }
        designFormListButtonDao.saveAll(buttonList);

        /**  备份 设计器表单 主页面 */
        if ("cover".equals(type)) {
            Query delListView = new Query(Criteria.where("desform_code").is(id));
            mongoTemplate.remove(delListView, "design_form_list_view");
        }

        Query query = new Query(Criteria.where("desform_code").is(formCode));
        List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, "design_form_list_view");

        if (list != null && list.size() > 0) {
            for (JSONObject jsonObject : list) {

                String _id = jsonObject.getString("_id");
                _id = LowAppCopyUtil.getBackupValue(_id, backupKey, type);

                // In cover mode, the mapped view id is wrapped as an ObjectId, so it must be a
                // valid 24-hex-digit string. In other modes it is stored as a plain string, which
                // is why getAllView accepts String ids.
                if (type.equals("cover")) {
                    jsonObject.put("_id", new ObjectId(_id));
                } else {
                    jsonObject.put("_id", _id);
                }
                jsonObject.put("desform_code", id);

                // Views go through insert, not save, so a mapped _id that already exists in the
                // collection fails instead of overwriting.
                mongoTemplate.insert(jsonObject, "design_form_list_view");
            }
        }

        if ("cover".equals(type)) {
            // 删除 配置 备份表
            Query delSetting = new Query(Criteria.where("desformCode").is(id));
            mongoTemplate.remove(delSetting, "design_form_setting");
        }

        /**  备份 设计器表单 配置*/
        List<DesformSetting> list1 = designFormSettingService.listByDesformCode(formCode);
        if (list1 != null && list1.size() > 0) {
            for (DesformSetting setting : list1) {
                // Setting ids are mapped, not cleared as in copyDesignFormMongo, so saveBatch
                // writes them under deterministic target ids.
                setting.set_id(LowAppCopyUtil.getBackupValue(setting.get_id(), backupKey, type));
                setting.setDesformCode(id);
            }
        }
        designFormSettingService.saveBatch(list1);

        /**  备份 设计器表单 超级查询 */
        if ("cover".equals(type)) {
            //删除备份的历史数据
            Query delQuery = new Query(Criteria.where("code").is(id));
            mongoTemplate.remove(delQuery, "design_form_list_super_query");
        }

        // The same probe as in the copy method: only the form code is compared, and selected and
        // myself are ignored.
        Example<SuperQuery> sQExample = Example.of(new SuperQuery(formCode),
                ExampleMatcher.matching().withIgnorePaths("selected", "myself"));
        List<SuperQuery> superQueryList = designFormListSuperQueryDao.findAll(sQExample);

        if (superQueryList != null && superQueryList.size() > 0) {
            for (SuperQuery superQuery : superQueryList) {
                superQuery.setId(LowAppCopyUtil.getBackupValue(superQuery.getId(), backupKey, type));
                superQuery.setCode(id);
            }
        }
        designFormListSuperQueryDao.saveAll(superQueryList);

        /**  备份 设计器表单 图表配置 */
        if ("cover".equals(type)) {
            Query delChartQuery = new Query(Criteria.where("designFormCode").is(id));
            mongoTemplate.remove(delChartQuery, "design_form_list_chart_config");
        }

        Query chartQuery = new Query(Criteria.where("designFormCode").is(formCode));
        List<DesignFormListChartConfig> designFormListChartConfig = mongoTemplate
                .find(chartQuery, DesignFormListChartConfig.class, "design_form_list_chart_config");

        if (designFormListChartConfig != null && designFormListChartConfig.size() > 0) {
            for (DesignFormListChartConfig listChartConfig : designFormListChartConfig) {
                listChartConfig.setId(LowAppCopyUtil.getBackupValue(listChartConfig.getId(), backupKey, type));
                listChartConfig.setDesignFormCode(id);
            }
        }
        designFormListChartConfigDao.saveAll(designFormListChartConfig);
        return null;
    }

    @Override
    public void deleteDesignFormMongoConfig(String designFormCode) {

        Query delButtonQuery = new Query(Criteria.where("designFormCode").is(designFormCode));
        mongoTemplate.remove(delButtonQuery, "design_form_list_view_button");

        Query delQueryView = new Query(Criteria.where("desform_code").is(designFormCode));
        mongoTemplate.remove(delQueryView, "design_form_list_view");

        Query delConfig = new Query(Criteria.where("desformCode").is(designFormCode));
        mongoTemplate.remove(delConfig, "design_form_setting");

        Query delSuperQuery = new Query(Criteria.where("code").is(designFormCode));
        mongoTemplate.remove(delSuperQuery, "design_form_list_super_query");

        Query delChartQuery = new Query(Criteria.where("designFormCode").is(designFormCode));
        mongoTemplate.remove(delChartQuery, "design_form_list_chart_config");

    }

    /**
     * 数据替换
     */
    private List<String> mapIdList(List<String> buttonIds, Map<String, String> buttons) {
        List<String> newIds = new ArrayList<>();
        for (String buttonId : buttonIds) {
            String s1 = buttons.get(buttonId);
            if (s1 != null)
                newIds.add(s1);
        }
        return newIds;
    }

    @Override
    public List<DictModel> queryTableDictDataBySqlInjection(String table, String text, String code, List<String> codeList, String orderField, String orderType) {
        //查询关联表字典 sql注入校验
        SqlInjectionUtil.filterContentMulti(new String[]{table, text, code, orderField, orderType});

        table = SqlInjectionUtil.getSqlInjectTableName(table);
        text = SqlInjectionUtil.getSqlInjectField(text);
        code = SqlInjectionUtil.getSqlInjectField(code);
        orderField = SqlInjectionUtil.getSqlInjectField(orderField);
        orderType = SqlInjectionUtil.getSqlInjectField(orderType);
        return designFormMapper.queryTableDictData(table, text, code, codeList, orderField, orderType);
    }
}

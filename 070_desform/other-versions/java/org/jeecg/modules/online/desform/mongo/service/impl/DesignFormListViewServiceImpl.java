/*
 * Stores per-form list view settings in the MongoDB collection design_form_list_view and turns
 * them into query criteria, group counts, cards and summary values. The form data itself lives in
 * a collection named after each form code. queryListViewInfo reads one view document into a
 * ListViewModel. getQueryCriterias merges that model with the request's super query, delete flag,
 * permission filter and URL parameters into a list of criteria, and getQuery, the card and
 * calendar loaders and getFieldSummaryVal all build on that list. Group panels and cards pair
 * countByField aggregation counts with dictionary entries, which come from SQL tables, system
 * dictionaries, static options or other Mongo collections.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.OrderItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.online.api.IOnlineBaseExtApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.MatchTypeEnum;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mongo.model.CalendarColumn;
import org.jeecg.modules.online.desform.mongo.model.CardData;
import org.jeecg.modules.online.desform.mongo.model.DictCount;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.SummaryModel;
import org.jeecg.modules.online.desform.mongo.model.TreeModel;
import org.jeecg.modules.online.desform.mongo.model.ViewBasicModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.service.IDesignFormAuthService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformCheckUtil;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.ConvertOperators;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;

/**
 * 表单列表视图mongodb处理服务
 */
@Service("designFormListViewService")
public class DesignFormListViewServiceImpl implements IDesignFormListViewService{
    private static final Logger LOG = LoggerFactory.getLogger(DesignFormListViewServiceImpl.class);
    /**
     * Collection that holds the view documents. Each document is tied to its form through
     * desform_code and ordered within that form by seq.
     */
    static String VIEW_COLLECTION_NAME = "design_form_list_view";

    /**
     * Serves both the view collection and each form's data collection, which is addressed by
     * passing the form code as the collection name.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Relational access to form definitions, category ids and table-based dictionary lookups.
     */
    @Autowired
    private DesignFormMapper designFormMapper;

    /**
     * Supplies the per-user role or department filter that getQueryCriterias adds as a criterion.
     */
    @Autowired
    private IDesignFormAuthService designFormAuthService;

    @Autowired
    @Lazy
    IOnlineBaseExtApi onlineBaseExtApi;

    /**
     * Source of system dictionary items by dictionary code, used for select groups and card
     * titles.
     */
    @Autowired
    private ISysBaseAPI sysBaseApi;

    /**
     *  创建基本视图
     */
    @Override
    public void createBaseView(String code){
        // Default view written for a form that has no views: seq 1, type base and the summary row
        // switched on. Because of this, nextSeq gives 2 to the first view added afterwards.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("desform_code", code);
        jsonObject.put("name", "全部");
        jsonObject.put("type", "base");
        jsonObject.put("seq", 1);
        jsonObject.put("hasSummary", true);
        mongoTemplate.insert(jsonObject, VIEW_COLLECTION_NAME);
    }

    /**
     * 添加视图
     * @param viewBasicModel
     */
    @Override
    public String addView(ViewBasicModel viewBasicModel) {
        // The new view takes its seq and its name from nextSeq. For example, if the form's highest
        // seq is 3, the view gets seq 4 and the name 视图4.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("desform_code", viewBasicModel.getCode());
        jsonObject.put("type", viewBasicModel.getType());
        Integer seq = nextSeq(viewBasicModel.getCode());
        jsonObject.put("seq", seq);
        jsonObject.put("name", "视图"+seq);
        // Optional settings are written only when present. Readers such as queryListViewInfo then
        // see a missing key rather than an empty value.
        if(DesformCheckUtil.isNotEmpty(viewBasicModel.getGroupField())){
            jsonObject.put("groupField", viewBasicModel.getGroupField());
        }
        if(DesformCheckUtil.isNotEmpty(viewBasicModel.getTitleField())){
            jsonObject.put("titleField", viewBasicModel.getTitleField());
        }
        List<CalendarColumn> calendarColumnList = viewBasicModel.getCalendarColumnList();
        if(calendarColumnList!=null && calendarColumnList.size()>0){
            jsonObject.put("calendarColumnList", calendarColumnList);
        }
        // Only base views get the summary flag on creation. queryListViewInfo reads summaryList
        // only for base views whose hasSummary is true.
        if("base".equals(viewBasicModel.getType())){
            jsonObject.put("hasSummary", true);
        }
        // The insert returns the saved object with its generated ObjectId, which is handed back as
        // a hex string and used as the view id elsewhere.
        JSONObject insert = (JSONObject)mongoTemplate.insert(jsonObject, VIEW_COLLECTION_NAME);
        ObjectId id = (ObjectId)insert.get("_id");
        System.out.println(">>>"+insert.toJSONString());
        return id.toString();
    }

    /**
     * 复制视图
     * @param listViewId
     */
    @Override
    public String copyView(String listViewId) {
        // The copy keeps every setting of the source view. Removing _id makes MongoDB assign a
        // fresh id on insert instead of colliding with the source document.
        JSONObject jsonObject = mongoTemplate.findById(listViewId, JSONObject.class, VIEW_COLLECTION_NAME);
        jsonObject.remove("_id");
        // The name and seq are replaced, so the copy sorts after every existing view of the same
        // form.
        Integer seq = nextSeq(jsonObject.getString("desform_code"));
        jsonObject.put("name", "视图"+seq);
        jsonObject.put("seq", seq);
        JSONObject insert = (JSONObject)mongoTemplate.insert(jsonObject, VIEW_COLLECTION_NAME);
        ObjectId id = (ObjectId)insert.get("_id");
        System.out.println(">>>"+insert.toJSONString());
        return id.toString();
    }

    /**
     * 删除视图
     * @param listViewId viewId
     */
    @Override
    public void removeView(String listViewId) {
        // Deletes a single view by _id. Its buttons, charts and super queries kept in other
        // collections are not removed by this method.
        Query query = new Query();
        query.addCriteria(Criteria.where("_id").is(listViewId));
        mongoTemplate.remove(query, VIEW_COLLECTION_NAME);
    }

    /**
     * 获取下一个视图序号
     * @param desformCode code
     */
    private Integer nextSeq(String desformCode){
        // Reads all views of the form sorted by seq in descending order and takes the first. For
        // example, stored seqs 1, 2 and 5 give 6.
        Query query = new Query();
        query.addCriteria(Criteria.where("desform_code").is(desformCode));
        query.with(Sort.by(new Sort.Order(Sort.Direction.DESC, "seq")));
        List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, VIEW_COLLECTION_NAME);
        // No views yet means numbering starts at 1.
        if(list==null || list.size()==0){
            return 1;
        }
        JSONObject jsonObject = list.get(0);
        Integer seq = jsonObject.getInteger("seq");
        return seq + 1;
    }

    /**
     *  获取表单全部视图
     */
    @Override
    public List<JSONObject> getAllView(String code) {
        // Creates the base view lazily on first access. The collection is then queried again so
        // the newly inserted document is part of the returned list.
        Query query = new Query();
        query.addCriteria(Criteria.where("desform_code").is(code));
        List<JSONObject>  list = mongoTemplate.find(query, JSONObject.class, VIEW_COLLECTION_NAME);
        if(list==null  || list.size()==0){
            this.createBaseView(code);
        }
        list = mongoTemplate.find(query, JSONObject.class, VIEW_COLLECTION_NAME);
        // Adds a string id field next to each ObjectId _id. updateOneProp and resetOrder look
        // views up by that string value.
        for (JSONObject jsonObject : list) {
            ObjectId id = (ObjectId) jsonObject.get("_id");
            jsonObject.put("id", id.toString());
        }
        return list;
    }

    /**
     * 更新视图参数设置
     * @param jsonObject
     */
    @Override
    public void updateOneProp(JSONObject jsonObject) {
        // Writes every key of the incoming object except id with $set on the first view whose _id
        // matches. A partial object therefore changes only the named settings and leaves the rest
        // as stored.
        Query query=new Query(Criteria.where("_id").is(jsonObject.getString("id")));
        Set<String> keys = jsonObject.keySet();
        Update update = new Update();
        for (String key : keys) {
            if("id".equals(key)){
                continue;
            }
            update.set(key,jsonObject.get(key));
        }
        mongoTemplate.updateFirst(query, update, VIEW_COLLECTION_NAME);
    }

    @Override
    public ListViewModel queryListViewInfo(DesignForm form, String listViewId) {
        // Translates one stored view document into a ListViewModel. An empty id returns a fresh
        // model with nothing read from storage, and getQueryCriterias then adds no view-specific
        // filters.
        ListViewModel listViewModel = new ListViewModel();
        if(oConvertUtils.isEmpty(listViewId)){
            return listViewModel;
        }
        // 获取视图基础数据
        DesformSuperQuery desformSuperQuery = new DesformSuperQuery();
        // The view is loaded by its _id. Every later block checks its own key, so a view lacking a
        // setting simply leaves that part of the model as constructed.
        JSONObject jsonObject = mongoTemplate.findById(listViewId, JSONObject.class, VIEW_COLLECTION_NAME);
        // 条件集合
        Object conditions = jsonObject.get("conditions");
        if(conditions!=null){
            // Stored conditions become the view's fixed super query. conditionType selects AND or
            // OR matching through MatchTypeEnum, and getQueryCriterias adds the result as its
            // seventh criterion.
            List<Map> conditionList = (List<Map>)conditions;
            desformSuperQuery.setMatchType(MatchTypeEnum.getByValue(jsonObject.getString("conditionType")));
            List<SuperQueryItem> queryItems = new ArrayList<>();
            for (Map map : conditionList) {
                JSONObject object = new JSONObject(map);
                queryItems.add(new SuperQueryItem(object));
            }
            desformSuperQuery.setQueryItems(queryItems);
            listViewModel.setSuperQuery(desformSuperQuery);
        }
        // 按钮集合
        Object buttonList = jsonObject.get("buttonList");
        if(buttonList!=null){
            List<JSONObject> buttons = (List<JSONObject>) buttonList;
            listViewModel.setButtonList(buttons);
        }
        Object orders = jsonObject.get("orders");
        // Sort entries with an empty field are dropped. Any type other than asc, compared ignoring
        // case, gives descending order. For example,
        // [{field:"age",type:"ASC"},{field:"",type:"desc"}] yields a single ascending item on age.
        if(orders!=null){
            List<Map> orderList = (List<Map>)orders;
            List<OrderItem> orderItems = new ArrayList<>();
            for (Map map : orderList) {
                Object field = map.get("field");
                if(null==field || "".equals(field.toString())){
                    // 值为空的排序选项过滤不要
                    continue;
                }
                boolean asc = "asc".equalsIgnoreCase(map.get("type").toString())?true:false;
                OrderItem orderItem = new OrderItem(field.toString(), asc);
                orderItems.add(orderItem);
            }
            listViewModel.setOrderList(orderItems);
        }
        // 查询列表
        Object queryList = jsonObject.get("queryList");
        if(queryList!=null){
            listViewModel.setQueryList((List<JSONObject>) queryList);
        }
        // 查询按钮
        Object queryButton = jsonObject.get("queryButton");
        if(queryButton!=null){
            // Switches for the quick-query button and for waiting before the first query are
            // copied straight from the stored booleans.
            listViewModel.setQueryButton((Boolean) queryButton);
        }
        // 是否等待查询
        Object waitQuery = jsonObject.get("waitQuery");
        if(waitQuery!=null){
            listViewModel.setWaitQuery((Boolean) waitQuery);
        }

        // 增加左树右表相关
        FieldOption leftFilterOption = findLeftFilterOption(jsonObject, form, "leftFilterField");
        // Left tree, right table panel: when leftFilterField resolves to a form field, the panel
        // field is recorded and every value of it is counted over the whole form collection.
        if(leftFilterOption!=null){
            listViewModel.setLeftFilterField(leftFilterOption.getField());
            // 统计总数
            List<DictCount> dictCounts = countByField(form.getDesformCode(), leftFilterOption.getField());
            // total is the sum of all groups, including the pooled empty-value group. For example,
            // groups a=4, b=1 and ""=2 give 7.
            long total = 0L;
            // 合计数量
            for (DictCount dictCount : dictCounts) {
                total += dictCount.getCount();
            }
            listViewModel.setTotal(total);
            String groupType = leftFilterOption.getType();
            // Tree-select fields return the raw per-value counts together with the field's tree
            // settings. No dictionary merging is done for them.
            if(WidgetTypes.SELECT_TREE.getType().equals(groupType)){
                // 树形结构分组，尝试构建树形参数
                TreeModel treeModel = leftFilterOption.getTreeModel();
                // When the tree is rooted by category code, the code is swapped for the first
                // matching category id, so the model carries an id condition. If no id is found,
                // the code setting stays as it was.
                if("code".equals(treeModel.getConditionField())){
                    // 使用code查询，转换为ID查询
                    List<String> ids = designFormMapper.getSysCategoryIdByCode(treeModel.getPidValue());
                    if(ids!=null && ids.size()>0){
                        treeModel.setConditionField("id");
                        treeModel.setPidValue(ids.get(0));
                    }
                }
                listViewModel.setTreeModel(treeModel);
                listViewModel.setDictCountList(dictCounts);
            }else{
                // These keys tell FieldOption and the dispatch helpers which view properties hold
                // the panel's display mode, sort order and selected values.
                leftFilterOption.setGroupModeKey("leftFilterData");
                leftFilterOption.setGroupOrderKey("leftFilterOrder");
                leftFilterOption.setGroupDataConditionKey("leftFilterCondition");
                // A null result keeps no count list on the model, which happens for widget types
                // that dispatchDictCounts does not handle.
                List<DictCount> collect = dispatchDictCounts(leftFilterOption, jsonObject, dictCounts);
                if(collect!=null){
                    listViewModel.setDictCountList(collect);
                }
            }
        }
        // The stored type decides further down which card, calendar and summary settings are used,
        // and getQueryCriterias reads it again.
        String viewType = jsonObject.getString("type");
        listViewModel.setType(viewType);

        // 分组配置，卡片展示 和 表单展示支持分组
        if("card".equals(viewType)){
            // Card views replace any left-panel count list with counts for groupField, read
            // through the filterGroupType and filterGroupCondition keys.
            List<DictCount> groupCounts = buildGroupCounts(jsonObject, form);
            if(groupCounts!=null){
                listViewModel.setDictCountList(groupCounts);
            }
        }

        // 日历视图配置
        JSONArray calendarColumnList = jsonObject.getJSONArray("calendarColumnList");
        // Calendar columns are parsed whenever they are stored but exposed only for calendar
        // views. Their presence is what enables the calendar criterion in getQueryCriterias.
        if(calendarColumnList!=null && calendarColumnList.size() > 0){
            List<CalendarColumn> columns = JSON.parseArray(calendarColumnList.toJSONString(), CalendarColumn.class);
            if("calendar".equals(viewType)){
                listViewModel.setCalendarColumnList(columns);
            }
        }

        // base视图查看是否有合计
        if("base".equals(viewType)){
            // Summary entries are read only for base views with hasSummary true. Entries with an
            // empty field are skipped, and the type string is passed through unchanged to
            // SummaryModel.
            Boolean hasSummary = jsonObject.getBoolean("hasSummary");
            if(hasSummary!=null && hasSummary){
                Object summaryList = jsonObject.get("summaryList");
                if(summaryList !=null){
                    List<Map> summary = (List<Map>)summaryList;
                    List<SummaryModel> views = new ArrayList<>();
                    for (Map map : summary) {
                        String field = (String)map.get("field");
                        if(null==field || "".equals(field)){
                            continue;
                        }
                        String type = (String)map.get("type");
                        views.add(new SummaryModel(field, type));
                    }
                    listViewModel.setSummaryList(views);
                }
            }
        }
        return listViewModel;
    }

    /**
     * 构建分组求和
     * @param jsonObject
     * @param form form
     * @return
     */
    private List<DictCount> buildGroupCounts(JSONObject jsonObject, DesignForm form){
        // Resolves groupField the same way as the left panel. Returns null when the view has no
        // groupField or the field cannot be found in the form design.
        FieldOption leftFilterOption = findLeftFilterOption(jsonObject, form, "groupField");
        if(leftFilterOption != null){
            // Counts come from the form collection, and the display mode and selected values are
            // read from the card-group keys set just below.
            List<DictCount> dictCounts = countByField(form.getDesformCode(), leftFilterOption.getField());
            leftFilterOption.setGroupModeKey("filterGroupType");
            leftFilterOption.setGroupDataConditionKey("filterGroupCondition");
            return dispatchDictCounts(leftFilterOption, jsonObject, dictCounts);
        }
        return null;
    }

    /**
     * 构建树时找到对应字段配置
     * @param jsonObject
     * @param form
     * @param fieldName
     * @return
     */
    private FieldOption findLeftFilterOption(JSONObject jsonObject, DesignForm form, String fieldName) {
        // Returns null when the property is missing or an empty string, so callers skip the panel
        // entirely.
        Object leftFilterField = jsonObject.get(fieldName);
        if(leftFilterField==null || "".equals(leftFilterField)){
            // 不包含筛选字段
            return null;
        }
        FieldOption option = null;
        String leftField = leftFilterField.toString();
        // create_by and update_by are matched ignoring case and get a built-in person option
        // instead of a lookup in the design JSON.
        if ("create_by".equalsIgnoreCase(leftField) || "update_by".equalsIgnoreCase(leftField)) {
            // 系统人员字段
            option = FieldOption.getSystemPersonField(leftField);
        } else {
            // 从表单中搜寻属性
            String desformDesignJson = form.getDesformDesignJson();
            // A form without design JSON yields null, and callers treat that as no panel or group.
            if (DesformCheckUtil.isNotEmpty(desformDesignJson)) {
                JSONObject formJsonObject = JSON.parseObject(desformDesignJson);
                option = findFieldInDesign(leftFilterField.toString(), formJsonObject);
            }
        }
        return option;
    }

    /**
     * 根据左侧树和数据量。判断是否 显示所有数据或指定数据
     * @param leftFilterOption
     * @param jsonObject
     * @return
     */
    private List<DictCount> dispatchDictCounts(FieldOption leftFilterOption, JSONObject jsonObject, List<DictCount> dictCounts){
        // Picks the dictionary source by widget type. Any other type returns null, and the caller
        // then leaves its count list unset.
        String groupType = leftFilterOption.getType();
        List<DictCount> collect = null;
        if(WidgetTypes.TABLE_DICT.getType().equals(groupType)){
            // Table dictionaries read their labels through the SQL mapper.
            collect = buildSqlDictCounts(leftFilterOption, jsonObject, dictCounts);
        }else if(WidgetTypes.LINK_RECORD.getType().equals(groupType)){
            // Linked-record fields read their labels from another Mongo collection.
            collect = buildMongoCounts(leftFilterOption, jsonObject, dictCounts);
        }else if(WidgetTypes.SELECT.getType().equals(groupType) || WidgetTypes.RADIO.getType().equals(groupType)){
            // 静态字典处理，排序按代码顺序
            collect = buildSelectCounts(leftFilterOption, jsonObject, dictCounts, false);
        }else if(WidgetTypes.SELECT_USER.getType().equals(groupType)){
            // 部门人员尝试处理
            collect = buildSelectCounts(leftFilterOption, jsonObject, dictCounts, true);
        }
        return collect;
    }

    /**
     * 构建mongo字段分组情况
     * @param leftFilterOption
     * @param jsonObject
     */
    private List<DictCount> buildMongoCounts(FieldOption leftFilterOption, JSONObject jsonObject, List<DictCount> dictCounts){
        // Unlike the select variant, a missing display mode here returns null rather than falling
        // back to all.
        Object leftFilterData = jsonObject.get(leftFilterOption.getGroupModeKey());
        if(leftFilterData==null){
            return null;
        }
        String filterData = leftFilterData.toString();
        String orderType = leftFilterOption.getOrderType(jsonObject);
        // part keeps only the linked records listed in the comma-separated condition, with
        // accumulated counts. exist keeps only groups that have data and fills in their titles.
        // all lists every linked record with its count. Any other mode gives null.
        if("part".equalsIgnoreCase(filterData)){
            Object leftFilterCondition = jsonObject.get(leftFilterOption.getGroupDataConditionKey());
            // part without a stored selection has nothing to show, so null is returned.
            if(leftFilterCondition==null){
                return null;
            }
            String leftFilterConditionStr = leftFilterCondition.toString();
            // For example, the condition "id1,id3" keeps only records id1 and id3 of the linked
            // collection, in its text-sort order.
            List<String> codeList = Arrays.asList(leftFilterConditionStr.split(","));
            List<DictModel> dictModels = queryMongoTableAsDict(leftFilterOption, orderType, codeList);
            // 合并分组后的统计
            return accumulateCounts(dictCounts, dictModels);
        }else if("exist".equalsIgnoreCase(filterData)){
            // 仅显示有数据的字典项
            List<DictModel> dictModels = queryMongoTableAsDict(leftFilterOption, orderType, null);
            // 填入字典名称
            return fillDictTexts(dictCounts, dictModels);
        }else if("all".equalsIgnoreCase(filterData)){
            // all lists every linked record, including records no form document refers to.
            List<DictModel> dictModels = queryMongoTableAsDict(leftFilterOption, orderType, null);
            // 合并分组后的统计
            return accumulateCounts(dictCounts, dictModels);
        }
        return null;
    }

    /**
     * 构建sql字典分组情况
     * @param leftFilterOption
     * @param jsonObject
     */
    private List<DictCount> buildSqlDictCounts(FieldOption leftFilterOption, JSONObject jsonObject, List<DictCount> dictCounts){
        // Without a dictionary code column there is nothing to match counts against, so no list is
        // built.
        String dictTable = leftFilterOption.getDictTable();
        String dictCode = leftFilterOption.getDictCode();
        String dictText = leftFilterOption.getDictText();
        if(oConvertUtils.isEmpty(dictCode)){
            return null;
        }
        // Null here means the view never set a display mode, and the panel then gets no
        // dictionary-based list.
        Object leftFilterData = jsonObject.get(leftFilterOption.getGroupModeKey());
        if(leftFilterData==null){
            return null;
        }
        String filterData = leftFilterData.toString();
        String orderType = leftFilterOption.getOrderType(jsonObject);
        // The modes behave as in buildMongoCounts: part filters by selected codes, exist fills
        // titles on existing groups, and all lists every dictionary row.
        if("part".equalsIgnoreCase(filterData)){
            Object leftFilterCondition = jsonObject.get(leftFilterOption.getGroupDataConditionKey());
            if(leftFilterCondition==null){
                return null;
            }
            String leftFilterConditionStr = leftFilterCondition.toString();
            List<String> codeList = Arrays.asList(leftFilterConditionStr.split(","));
            // The mapper receives the selected codes as a filter and the text column as the sort
            // key, ordered by the view's configured order type.
            List<DictModel> list = designFormMapper.queryTableDictData(dictTable, dictText, dictCode, codeList, dictText, orderType);
            // 合并分组后的统计
            return accumulateCounts(dictCounts, list);
        }else if("exist".equalsIgnoreCase(filterData)){
            // 仅显示有数据的字典项
            List<DictModel> list = designFormMapper.queryTableDictData(dictTable, dictText, dictCode, null, dictText, orderType);
            // 填入字典名称
            return fillDictTexts(dictCounts, list);
        }else if("all".equalsIgnoreCase(filterData)){
            // With no code filter, every row of the dictionary table is listed and merged with the
            // counts.
            List<DictModel> list = designFormMapper.queryTableDictData(dictTable, dictText, dictCode, null, dictText, orderType);
            // 合并分组后的统计
            return accumulateCounts(dictCounts, list);
        }
        return null;
    }

    /**
     * 构建静态字典分组情况
     * @param leftFilterOption
     * @param jsonObject
     */
    private List<DictCount> buildSelectCounts(FieldOption leftFilterOption, JSONObject jsonObject, List<DictCount> dictCounts, boolean isUserGroup){
        // User pickers read the user table dictionary sorted by the code column in descending
        // order. Other selects use the system dictionary when a dictionary code is set, and
        // otherwise the static options.
        String dictCode = leftFilterOption.getDictCode();
        List<DictModel> dictModels = null;
        if(isUserGroup){
            // 人员选择框
            String dictTable = leftFilterOption.getDictTable();
            String dictText = leftFilterOption.getDictText();
            dictModels = designFormMapper.queryTableDictData(dictTable, dictText, dictCode, null, dictCode, "desc");
        }else{
            // Static options carry only values, so each option's value is used as its own text.
            if(oConvertUtils.isEmpty(dictCode)){
                String statisticsData = leftFilterOption.getStaticOptions();
                if(oConvertUtils.isEmpty(statisticsData)){
                    return null;
                }
                JSONArray array = JSONArray.parseArray(statisticsData);
                dictModels = new ArrayList<>();
                for (Object o : array) {
                    JSONObject jsonObject1 = (JSONObject)o;
                    String data = jsonObject1.getString("value");
                    DictModel dictModel = new DictModel(data, data);
                    dictModels.add(dictModel);
                }
            }else{
                dictModels = sysBaseApi.getDictItems(dictCode);
            }

        }
        // A missing display mode falls back to all, so every option is listed even on views that
        // were never configured.
        Object leftFilterData = jsonObject.get(leftFilterOption.getGroupModeKey());
        if(leftFilterData==null){
            leftFilterData="all";
        }
        String filterData = leftFilterData.toString();
        // 选择框无需排序
        if("part".equalsIgnoreCase(filterData)){
            Object leftFilterCondition = jsonObject.get(leftFilterOption.getGroupDataConditionKey());
            if(leftFilterCondition==null){
                return null;
            }
            String leftFilterConditionStr = leftFilterCondition.toString();
            // 此处为数据中选中的值
            String[] codeList = leftFilterConditionStr.split(",");
            // part keeps dictionary order and only the options named in the condition. Counts are
            // copied from the group with exactly the same value, so a multi-value group such as
            // "a,b" adds nothing to option a here, unlike in accumulateCounts.
            List<DictCount> dictCountList = new ArrayList<>();
            for (DictModel dictModel : dictModels) {
                boolean find = false;
                for (String code : codeList) {
                    if(dictModel.getValue().equals(code)){
                        find = true;
                        break;
                    }
                }
                if(find){
                    // 选中项展示
                    DictCount dictCount = new DictCount(dictModel);
                    // A selected option with no data keeps the count DictCount starts with.
                    for (DictCount dc : dictCounts) {
                        if(dictModel.getValue().equals(dc.getValue())){
                            dictCount.setCount(dc.getCount());
                            break;
                        }
                    }
                    dictCountList.add(dictCount);
                }
            }
            return dictCountList;
        }else if("exist".equalsIgnoreCase(filterData)){
            // 仅显示有数据的字典项，填入对应汉字
            return fillDictTexts(dictCounts, dictModels);
        }
        // 默认全部显示
        return accumulateCounts(dictCounts, dictModels);
    }

    /***
     * 字典值累加
     * @param dictCounts
     * @param dictModels
     * @return
     */
    private List<DictCount> accumulateCounts(List<DictCount> dictCounts, List<DictModel> dictModels){
        // For each dictionary entry, sums every group whose comma-separated value contains that
        // entry. For example, groups "a,b"=3 and "a"=2 give a=5 and b=3. Output follows dictionary
        // order and includes entries no group matches. A null dictionary gives an empty list.
        List<DictCount> dictCountList = new ArrayList<>();
        if(dictModels == null){
            return dictCountList;
        }
        for (DictModel dictModel : dictModels) {
            DictCount count = new DictCount(dictModel);
            for (DictCount c : dictCounts) {
                String value = c.getValue();
                String dictValue = dictModel.getValue();
                // Groups or dictionary entries with a null value are skipped in the comparison.
                if (value != null && dictValue != null) {
                    // 逗号分隔值包含关系
                    if(Arrays.asList(value.split(",")).contains(dictValue)){
                        count.setCount(c.getCount() + count.getCount());
                    }
                }
            }
            dictCountList.add(count);
        }
        return dictCountList;
    }

    /**
     * 填入字典标题
     * @param dictCounts
     * @param dictModels
     * @return
     */
    private List<DictCount> fillDictTexts(List<DictCount> dictCounts, List<DictModel> dictModels) {
        // Works in place on the group list. Each group whose value equals a dictionary value gets
        // that entry's text, other groups stay untitled, and order and counts are kept. With no
        // dictionary, the groups come back unchanged.
        if(dictModels == null){
            return dictCounts;
        }
        // 添加Text值
        for (DictCount c : dictCounts) {
            for (DictModel dictModel : dictModels) {
                if(dictModel.getValue().equals(c.getValue())){
                    c.setText(dictModel.getText());
                    break;
                }
            }
        }
        return dictCounts;
    }

    /**
     * 递归查找表单字段
     * @param name
     * @param jsonObject
     * @return
     */
    private FieldOption findFieldInDesign(String name, JSONObject jsonObject){
        // Searches only when the root has a list, and returns the first field found, or null.
        List<FieldOption> options = new ArrayList<>();
        if(jsonObject.containsKey("list")){
            collectFieldsByModel(name, jsonObject, options);
        }
        if(options.size()>0){
            return options.get(0);
        }
        return null;
    }

    /**
     * 获取对应model的字段
     * @param name
     * @param jsonObject
     * @param fieldOptions
     */
    private void collectFieldsByModel(String name, JSONObject jsonObject, List<FieldOption> fieldOptions){
        // Depth-first walk through list arrays and through the list inside each columns entry of
        // layout fields. Once a match is held, every later recursive call returns at once, so the
        // earliest match in document order wins.
        if(fieldOptions.size()>0){
            return;
        }
        JSONArray jsonArray = jsonObject.getJSONArray("list");
        if(jsonArray!=null && jsonArray.size()>0){
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject field = jsonArray.getJSONObject(i);
                // model is compared ignoring case. A matching field is not searched further for
                // nested columns.
                if(name.equalsIgnoreCase(field.getString("model"))){
                    // 找到对应字段
                    fieldOptions.add(new FieldOption(field));
                }else{
                    if(field.containsKey("columns")){
                        JSONArray columns = field.getJSONArray("columns");
                        for (int x = 0; x < columns.size(); x++) {
                            JSONObject cJsonObject = columns.getJSONObject(x);
                            if(cJsonObject.containsKey("list")){
                                collectFieldsByModel(name, cJsonObject, fieldOptions);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据指定字段分组统计
     * @param tableName
     * @param field
     * @return
     */
    private List<DictCount> countByField(String tableName, String field) {
        // Groups the form collection by the field and counts the documents per value. Array values
        // count under their first element. Empty arrays, null, missing and empty-string values are
        // pooled into one group with value "", which is added last and only when it is non-zero.
        // For example, "x", "x", ["y","z"] and null give x=2, y=1 and ""=1.
        String countField = "total";
        GroupOperation operation = Aggregation.group(field).count().as(countField);
        // 创建聚合操作对象
        Aggregation aggregation = Aggregation.newAggregation(operation);
        AggregationResults<JSONObject> aggregate = mongoTemplate.aggregate(aggregation, tableName, JSONObject.class);
        List<DictCount> counts = new ArrayList<>();
        // Collects every document whose value is missing or empty, so those documents still show
        // up as one group.
        DictCount other = new DictCount("", 0L);
        for (JSONObject result : aggregate) {
            Object o = result.get("_id");
            // Grouping an array field yields the whole array as _id, so only its first element
            // names the group.
            if(o instanceof ArrayList){
                ArrayList o1 = (ArrayList) o;
                if(o1.isEmpty()){
                    other.addCount(result.getLong(countField));
                }else{
                    counts.add(new DictCount((String)o1.get(0), result.getLong(countField)));
                }
            }else{
                // Scalar ids are read as strings, so numeric or boolean values group under their
                // string form.
                String value = (String)result.getString("_id");
                if(oConvertUtils.isEmpty(value)){
                    // 将空值统计划分为其它
                    other.addCount(result.getLong(countField));
                }else{
                    counts.add(new DictCount(value, result.getLong(countField)));
                }
            }
        }
        // 添加其它
        if(other.getCount()>0){
            // Appended after all real values, so the empty group is always last.
            counts.add(other);
        }
        return counts;
    }

    /**
     * 加载查询列表
     * @param id
     * @return
     */
    @Override
    public List<Map<String,Object>> loadQueryList(String id) {
        // Returns the stored quick-query definitions as raw maps. Returns null when the id is
        // empty or the view has none.
        if(DesformCheckUtil.isNotEmpty(id)){
            JSONObject jsonObject = mongoTemplate.findById(id, JSONObject.class, VIEW_COLLECTION_NAME);
            Object queryList = jsonObject.get("queryList");
            if(queryList!=null){
                return (List<Map<String, Object>>) queryList;
            }
        }
        return null;
    }

    /**
     * 查询卡片列表数据
     * @param clickUsername
     * @param code
     * @param listViewId
     * @throws UnsupportedEncodingException
     */
    @Override
    public List<CardData> queryCardList(String clickUsername, String code, String listViewId, String queryString, Map<String, String[]> parameterMap) throws UnsupportedEncodingException {
        // Builds one card per value of the view's groupField, each with that group's records
        // attached. Every card runs its own query on the form collection.
        LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignForm::getDesformCode, code);
        DesignForm form = designFormMapper.selectOne(queryWrapper);
        // 查询分组信息
        JSONObject listView = mongoTemplate.findById(listViewId, JSONObject.class, VIEW_COLLECTION_NAME);
        // The group field comes from the stored view, and its values are counted over the whole
        // form collection before any request filter applies.
        String groupField = listView.getString("groupField");
        // 构建分组基础信息
        List<DictCount> dictCounts = countByField(code, groupField);
        // The field's configuration decides where buildCards looks up the card titles.
        FieldOption fieldOption = findFieldOptionByName(groupField, form);
        List<CardData> cardData = buildCards(dictCounts, fieldOption);
        // 超级查询条件
        DesformSuperQuery superQuery = DesformQueryUtils.buildSuperQuery(queryString, parameterMap);
        // The raw request parameters are kept on the super query, because getQueryCriterias reads
        // del_flag, keywords, quick queries and the left-panel value from them.
        superQuery.setParameterMap(parameterMap);
        // 多视图查询条件以及分组查询条件
        ListViewModel listViewModel = this.queryListViewInfo(form, listViewId);
        // The view model is loaded once and reused for every card. Only its group query changes
        // per card, and group criteria take effect only when the stored view type is card.
        listViewModel.setFieldList(DesformQueryUtils.getFormFields(form));
        String value;
        DesformSuperQuery groupQuery;
        Query query;
        // 获取数据
        if(cardData!=null && cardData.size()>0){
            for (CardData card : cardData) {
                value = card.getValue();
                // An empty card value becomes an EMPTY rule, so the pooled "" group from
                // countByField matches the documents that have no value.
                groupQuery = buildGroupQuery(groupField, value);
                listViewModel.setGroupQuery(groupQuery);
                // getQuery returns null when there are no criteria, in which case an empty Query
                // fetches every record.
                query = getQuery(clickUsername, form, superQuery, listViewModel);
                if(query==null){
                    query = new Query();
                }
                List<OrderItem> orderItems = listViewModel.getOrderList();
                // With no stored sort, records come newest first by create_time.
                if(orderItems==null || orderItems.size()==0){
                    orderItems = new ArrayList<>();
                    OrderItem item = OrderItem.desc("create_time");
                    orderItems.add(item);
                }
                DesformQueryUtils.applySort(orderItems, query);
                // Records are fetched from the collection named after the form code and wrapped as
                // DesignFormData.
                List<Document> find = mongoTemplate.find(query, Document.class, code);
                List<DesignFormData> list = find.stream().map(e -> new DesignFormData(code, e)).collect(Collectors.toList());
                card.setDataList(list);
            }
        }
        return cardData;
    }

    /**
     * 查询日历视图数据
     * @param clickUsername
     * @param code
     * @param listViewId
     * @param queryString
     * @param parameterMap
     * @throws UnsupportedEncodingException
     */
    @Override
    public List<DesignFormData> queryCalendarList(String clickUsername, String code, String listViewId, String queryString, Map<String, String[]> parameterMap) throws UnsupportedEncodingException {
        // Uses the same criteria chain as the card loader but runs a single query without
        // grouping. The calendar date criterion is added only when the view is of type calendar
        // and has calendar columns.
        LambdaQueryWrapper<DesignForm> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignForm::getDesformCode, code);
        DesignForm form = designFormMapper.selectOne(queryWrapper);
        // 超级查询条件
        DesformSuperQuery superQuery = DesformQueryUtils.buildSuperQuery(queryString, parameterMap);
        superQuery.setParameterMap(parameterMap);
        // 多视图查询条件以及分组查询条件
        ListViewModel listViewModel = this.queryListViewInfo(form, listViewId);
        listViewModel.setFieldList(DesformQueryUtils.getFormFields(form));
        Query query = getQuery(clickUsername, form, superQuery, listViewModel);
        // No criteria means getQuery returned null, so an empty Query fetches every record.
        if (query == null) {
            query = new Query();
        }
        List<OrderItem> orderItems = listViewModel.getOrderList();
        if (orderItems == null || orderItems.size() == 0) {
            orderItems = new ArrayList<>();
            OrderItem item = OrderItem.desc("create_time");
            orderItems.add(item);
        }
        DesformQueryUtils.applySort(orderItems, query);
        // The whole matching set is loaded without paging.
        List<Document> find = mongoTemplate.find(query, Document.class, code);
        List<DesignFormData> list = find.stream().map(e -> new DesignFormData(code, e)).collect(Collectors.toList());
        return list;
    }

    /**
     * 将目标mongo服务转换为模拟字典
     *
     * @param orderType
     * @param codeList
     */
    @Override
    public List<DictModel> queryMongoTableAsDict(FieldOption fieldOption, String orderType, List<String> codeList) {
        // Loads the whole linked collection sorted by its text field.
        String dictTable = fieldOption.getDictTable();
        // 根据条件进行过滤以及排序
        Query query = new Query();
        Sort.Direction direction = Sort.Direction.ASC;
        // Only the exact string desc reverses the order. null, asc or any other value sorts
        // ascending.
        if("desc".equals(orderType)){
            direction = Sort.Direction.DESC;
        }
        query.with(Sort.by(new Sort.Order(direction, fieldOption.getDictText())));

        List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, dictTable);
        if(list!=null && list.size()>0){
            List<DictModel> rules = new ArrayList<>();
            DictModel dictModel;
            String dictText = fieldOption.getDictText();
            boolean add;
            for (JSONObject j : list) {
                String text = j.getString(dictText);
                String value = j.getString("_id");
                // Each document becomes a dictionary entry with its _id as the value. A non-empty
                // codeList keeps only documents whose id string is listed.
                if (codeList == null || codeList.size() == 0) {
                    add = true;
                } else {
                    add = false;
                    for (String code : codeList) {
                        if (code!=null && code.equals(value)) {
                            add = true;
                            break;
                        }
                    }
                }
                if (add) {
                    dictModel = new DictModel(value, text);
                    rules.add(dictModel);
                }
            }
            return rules;
        }
        // An empty collection gives null. buildCards turns that into an error, and
        // accumulateCounts into an empty list.
        return null;
    }

    /**
     * 根据目前过滤项， 求对应字段的统计信息
     * @param designFormCode
     * @param field
     * @param summaryType
     * @param queryCriterias
     * @return
     */
    @Override
    public String statisticalValue(String designFormCode, String field, String summaryType, List<Criteria> queryCriterias){
        // The caller's criteria list is copied, so the extra emptiness condition does not leak
        // back into it.
        String summaryField = "val";
        String value = null;
        List<Criteria> condition = new ArrayList<>(queryCriterias);
        // empty counts the documents where the field is null or missing, an empty string or an
        // empty array, on top of the given filters.
        if("empty".equals(summaryType)){
            // 查询条件添加空
            List<Criteria> orCriteria = new ArrayList<>();
            orCriteria.add(new Criteria(field).is(null));
            orCriteria.add(new Criteria(field).is(""));
            orCriteria.add(new Criteria(field).is(new ArrayList<>()));
            condition.add(
                    new Criteria().orOperator(orCriteria)
            );
            Criteria c = new Criteria();
            c.andOperator(condition);
            Query query = new Query(c);
            long count = mongoTemplate.count(query, designFormCode);
            value = String.valueOf(count);
        }else if("notEmpty".equals(summaryType)){
            // notEmpty requires all three at once: not null, not an empty string and not an empty
            // array. That is the exact complement of the empty case.
            List<Criteria> orCriteria = new ArrayList<>();
            orCriteria.add(new Criteria(field).ne(null));
            orCriteria.add(new Criteria(field).ne(""));
            orCriteria.add(new Criteria(field).ne(new ArrayList<>()));
            condition.add(
                    new Criteria().andOperator(orCriteria)
            );
            Criteria c = new Criteria();
            c.andOperator(condition);
            Query query = new Query(c);
            long count = mongoTemplate.count(query, designFormCode);
            value = String.valueOf(count);
        }else{
            // 求 最大、最小、平均数、合计
            GroupOperation operation = null;
            MatchOperation match = null;
            // A match stage is added only when criteria exist. With none, the group runs over the
            // whole collection.
            if(condition.size()>0){
                Criteria c = new Criteria();
                c.andOperator(condition);
                match = Aggregation.match(c);
            }

            // Values are converted to decimal before grouping, so numbers stored as strings still
            // aggregate. For example, "2" and "3.5" summed give 5.5.
            ConvertOperators.Convert convert = ConvertOperators.Convert.convertValueOf(field).to("decimal");

            if("max".equals(summaryType)){
                // group() without a key folds all matched documents into one result whose val
                // holds the aggregate.
                operation = Aggregation.group().max(convert).as(summaryField);
            }else if("min".equals(summaryType)){
                operation = Aggregation.group().min(convert).as(summaryField);
            }else if("avg".equals(summaryType)){
                operation = Aggregation.group().avg(convert).as(summaryField);
            }else if("sum".equals(summaryType)){
                operation = Aggregation.group().sum(convert).as(summaryField);
            }

            // Unknown summary types build no stage, and the method returns null. Otherwise the
            // single group's val is returned as text, or null when no document matched.
            if(operation!=null){
                Aggregation aggregation = null;
                if(match!=null){
                    aggregation = Aggregation.newAggregation(match, operation);
                }else{
                    aggregation = Aggregation.newAggregation(operation);
                }
                AggregationResults<Map> aggregate = mongoTemplate.aggregate(aggregation, designFormCode, Map.class);
                for (Map map : aggregate.getMappedResults()) {
                    Object obj = map.get(summaryField);
                    if(obj!=null){
                        value = obj.toString();
                    }
                }
            }
        }
        return value;
    }

    /**
     *
     * @param designForm
     * @param field
     * @param summaryType
     * @param superQuery
     * @return
     */
    @Override
    public String getFieldSummaryVal(DesignForm designForm, String field, String summaryType, DesformSuperQuery superQuery, String clickUsername){
        // Loads the view named in the super query and reuses the criteria chain of
        // getQueryCriterias, so the summary covers the same filters as the list query.
        String listViewId = superQuery.getListViewId();
        ListViewModel listViewModel = queryListViewInfo(designForm, listViewId);
        List<Criteria> condition = getQueryCriterias(clickUsername, designForm, superQuery, listViewModel);
        String statisticalValue = statisticalValue(designForm.getDesformCode(), field, summaryType, condition);
        return statisticalValue;
    }

    /**
     * 视图排序重置
     * @param jsonObject
     */
    @Override
    public void resetOrder(JSONObject jsonObject) {
        // Expects {"list":[{"id":...,"seq":...},...]} and writes each seq to its view with one
        // update per item. The shared Update object has its seq replaced before each write.
        JSONArray jsonArray = jsonObject.getJSONArray("list");
        String id;
        Integer seq;
        if(jsonArray!=null && jsonArray.size()>0){
            Query query = null;
            Update update = new Update();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject tabsValueItem = jsonArray.getJSONObject(i);
                id = tabsValueItem.getString("id");
                query = Query.query(Criteria.where("_id").is(id)) ;
                seq = tabsValueItem.getInteger("seq");
                update.set("seq", seq);
                mongoTemplate.updateFirst(query, update, VIEW_COLLECTION_NAME);
            }
        }
    }

    /**
     * 构建分组超级查询条件
     * @param field
     * @param value
     * @return
     */
    private DesformSuperQuery buildGroupQuery(String field, String value) {
        // Builds a one-item AND query: equality on the value, or an emptiness rule when the value
        // is empty.
        DesformSuperQuery query = new DesformSuperQuery();
        query.setMatchType(MatchTypeEnum.AND);
        QueryRuleEnum queryRule = QueryRuleEnum.EQ;
        if(oConvertUtils.isEmpty(value)){
            queryRule = QueryRuleEnum.EMPTY;
        }
        // The item is typed as a plain input, so the value is compared as given and not as a
        // dictionary or date.
        query.add(new SuperQueryItem(WidgetTypes.INPUT.getType(), field, value, queryRule));
        return query;
    }

    /**
     * 构建卡片基础模型
     * @param dictCounts
     * @param fieldOption
     * @return
     */
    private List<CardData> buildCards(List<DictCount> dictCounts, FieldOption fieldOption) {
        // Card titles come from the field's dictionary source. The list of group values narrows
        // the SQL and report lookups to values that actually occur.
        if(dictCounts!=null && dictCounts.size()>0){
            List<DictModel> dictModels = null;
            String dictTable = fieldOption.getDictTable();
            String dictText = fieldOption.getDictText();
            String dictCode = fieldOption.getDictCode();
            // 构建查询信息 查询对应的标题信息
            List<String> dictSubmit = dictCounts.stream().map(e -> e.getValue()).collect(Collectors.toList());
            // 关联表时，从MongoDB里面获取
            if(WidgetTypes.LINK_RECORD.getType().equals(fieldOption.getType())){
                // Source precedence is: linked record collection, switch options, table dictionary
                // widget, any field with table settings, system dictionary code, then static
                // options.
                dictModels = queryMongoTableAsDict(fieldOption, null, null);
            }else if(WidgetTypes.SWITCH.getType().equals(fieldOption.getType())){
                dictModels = buildSwitchModels(fieldOption);
            }else if(WidgetTypes.TABLE_DICT.getType().equals(fieldOption.getType())){
                if(DesformCheckUtil.isNotEmpty(dictTable) && DesformCheckUtil.isNotEmpty(dictCode) && DesformCheckUtil.isNotEmpty(dictText)){
                    String queryScope = fieldOption.getQueryScope();
                    // The database scope queries the table directly. Any other scope passes the
                    // comma-joined values to the online report API.
                    if ("database".equals(queryScope)) {
                        dictModels = designFormMapper.queryTableDictData(dictTable, dictText, dictCode, dictSubmit, dictText, "desc");
                    } else {
                        // 调用在线报表接口获取字典
                        String dictCodeStr = "";
                        if (dictSubmit != null && dictSubmit.size() > 0) {
                            dictCodeStr = String.join(",", dictSubmit);
                        }
                        dictModels = onlineBaseExtApi.cgreportGetDataPackage(dictTable, dictText, dictCode, dictCodeStr);
                    }
                }
            }else if(DesformCheckUtil.isNotEmpty(dictTable) && DesformCheckUtil.isNotEmpty(dictCode) && DesformCheckUtil.isNotEmpty(dictText)){
                // 字典表形式
                dictModels = designFormMapper.queryTableDictData(dictTable, dictText, dictCode, dictSubmit, dictText, "desc");
            }else if(DesformCheckUtil.isNotEmpty(dictCode)){
                // 数据字典形式
                dictModels = sysBaseApi.getDictItems(dictCode);
            }else{
                // 创建静态字典
                dictModels = buildStaticDictModels(fieldOption);
            }

            // Cards keep countByField order and counts. A card whose value has no dictionary match
            // has no title set, which includes the pooled "" group.
            if(dictModels!=null){
                // 构建分组卡片信息
                List<CardData> cardDatas = new ArrayList<>();
                for (DictCount dictCount : dictCounts) {
                    CardData cardData = new CardData();
                    cardData.setCount(dictCount.getCount());
                    cardData.setValue(dictCount.getValue());
                    for (DictModel dictModel : dictModels) {
                        if(dictModel.getValue().equals(dictCount.getValue())){
                            cardData.setTitle(dictModel.getText());
                            break;
                        }
                    }
                    cardDatas.add(cardData);
                }
                return cardDatas;
            }else{
                // 分组字段查询不到数据时，提示用户添加卡片数据后查询
                if(dictSubmit==null || dictSubmit.size()==0){
                    // With no dictionary data, the message depends on the groups: no groups at
                    // all, only the empty group, or otherwise a configuration problem.
                    throw new JeecgBootException("无数据，请添加数据后查询！");
                }else if(dictSubmit.size()==1 && oConvertUtils.isEmpty(dictSubmit.get(0))){
                    throw  new JeecgBootException("分组字段无数据，请添加数据后查询！");
                }
                throw new JeecgBootException("获取字典数据异常,请检查配置");
            }
        }
        return null;
    }

    /**
     * 创建静态字典 值：文字
     * @param fieldOption
     * @return
     */
    private List<DictModel> buildStaticDictModels(FieldOption fieldOption){
        // Option values become both value and text. Missing or empty options give an empty list,
        // and null entries are skipped.
        String staticOptions = fieldOption.getStaticOptions();
        List<DictModel> models = new ArrayList<>();
        if(DesformCheckUtil.isNotEmpty(staticOptions)){
            JSONArray array = JSONArray.parseArray(staticOptions);
            for (int i = 0; i < array.size(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                if(jsonObject!=null){
                    String value = jsonObject.getString("value");
                    models.add(new DictModel(value, value));
                }
            }
        }
        return models;
    }

    /**
     * 构建开关分组字典信息
     * @param fieldOption
     * @return
     */
    private List<DictModel> buildSwitchModels(FieldOption fieldOption) {
        // The first option value is titled 开 and the second 关, so the options array needs at least
        // two entries. No options gives an empty list.
        String staticOptions = fieldOption.getStaticOptions();
        List<DictModel> models = new ArrayList<>();
        if (DesformCheckUtil.isNotEmpty(staticOptions)) {
            JSONArray array = JSONArray.parseArray(staticOptions);
            models.add(new DictModel(array.getString(0), "开"));
            models.add(new DictModel(array.getString(1), "关"));
        }
        return models;
    }

    /**
     * 根据字段名寻找字段配置
     * @param field
     * @param form
     * @return
     */
    private FieldOption findFieldOptionByName(String field, DesignForm form) {
        // Same resolution as findLeftFilterOption, but by field name. Returns null for fields not
        // found in the design.
        FieldOption fieldOption = null;
        if ("create_by".equalsIgnoreCase(field) || "update_by".equalsIgnoreCase(field)) {
            // 系统人员字段
            fieldOption = FieldOption.getSystemPersonField(field);
        } else {
            // 从表单中搜寻属性
            String desformDesignJson = form.getDesformDesignJson();
            if (DesformCheckUtil.isNotEmpty(desformDesignJson)) {
                JSONObject formJsonObject = JSON.parseObject(desformDesignJson);
                fieldOption = findFieldInDesign(field, formJsonObject);
            }
        }
        return fieldOption;
    }


    /**
     * 构建查询语句
     *
     * @param clickUsername
     * @param designForm
     * @param superQuery 查询参数
     * @param listViewModel 列表视图参数
     */
    @Override
    public Query getQuery(String clickUsername, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listViewModel) {
        // All criteria are joined with AND. The method returns null instead of an empty query when
        // there are none.
        List<Criteria> condition = getQueryCriterias(clickUsername, designForm, superQuery, listViewModel);
        if(condition.size()>0){
            Criteria c = new Criteria();
            c.andOperator(condition);
            return new Query(c);
        }
        return null;
    }

    @Override
    public List<Criteria> getQueryCriterias(String clickUsername, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listViewModel) {
        // Criteria are collected in a fixed order and then combined with AND by the callers. The
        // order affects only the shape of the query, not its result.
        List<Criteria> criteriaList = new ArrayList<>();
        String designFormCode = designForm.getDesformCode();

        // 条件1：数据的有效范围限制
        String delFlagQuery = DesformQueryUtils.getParamValue("del_flag", superQuery.getParameterMap());
        // Documents are limited to the normal delete flag unless the request passes del_flag,
        // which must then parse as an integer or Integer.parseInt throws.
        if(oConvertUtils.isEmpty(delFlagQuery)){
            criteriaList.add(new Criteria("del_flag").is(DesformConstant.DEL_FLAG_NORMAL));
        }else{
            criteriaList.add(new Criteria("del_flag").is(Integer.parseInt(delFlagQuery)));
        }

        // 条件2：URL中携带关键字搜索
        Criteria urlParamCriteria = DesformQueryUtils.buildGlobalKeywordCriteria(listViewModel.getFieldList(), superQuery.getParameterMap());
        // A keyword from the URL is matched against the form fields set on the view model, so
        // callers must set the field list first.
        if(urlParamCriteria!=null){
            criteriaList.add(urlParamCriteria);
        }

        // 条件3 卡片分组
        if("card".equals(listViewModel.getType())){
            // The group query is honoured only for card views, so the per-card filter in
            // queryCardList applies only when the view type is card.
            DesformSuperQuery groupQuery = listViewModel.getGroupQuery();
            if(groupQuery!=null && groupQuery.getQueryItems().size() > 0){
                Criteria criteria = DesformQueryUtils.buildCriteria(groupQuery);
                if(criteria!=null){
                    criteriaList.add(criteria);
                }
            }
        }

        // 条件4 日历视图添加超级查询
        if("calendar".equals(listViewModel.getType())){
            // The calendar criterion combines the view's date columns with the request parameters
            // and needs the columns exposed by queryListViewInfo.
            List<CalendarColumn> calendarColumnList = listViewModel.getCalendarColumnList();
            if(calendarColumnList!=null && calendarColumnList.size() > 0){
                Criteria criteria = DesformQueryUtils.buildCalendarCriteria(calendarColumnList, superQuery.getParameterMap());
                if(criteria!=null){
                    criteriaList.add(criteria);
                }
            }
        }
        // 条件5：角色或部门权限
        DesformSuperQuery authQuery = designFormAuthService.queryAuthData(designFormCode, clickUsername);
        // Permission filter for the user. An empty item list adds nothing.
        if(authQuery.getQueryItems().size() > 0){
            Criteria authCriteria = DesformQueryUtils.buildCriteria(authQuery);
            if(authCriteria!=null){
                criteriaList.add(authCriteria);
            }
        }

        // 条件6：超级查询的过滤
        Criteria superCriteria = DesformQueryUtils.buildCriteria(superQuery);
        // The request's own super query always applies, whatever view is used.
        if(superCriteria!=null){
            criteriaList.add(superCriteria);
        }

        // 条件7：列表中配置的固定过滤查询容器
        if(listViewModel.getSuperQuery()!=null){
            // The view's stored conditions are added as a separate criterion, so they narrow the
            // request's filters and do not replace them.
            Criteria viewCriteria = DesformQueryUtils.buildCriteria(listViewModel.getSuperQuery());
            if(viewCriteria!=null) {
                criteriaList.add(viewCriteria);
            }
        }

        // 条件8: 视图中添加快捷查询
        DesformSuperQuery viewListQuery = DesformQueryUtils.buildSuperQueryFromFields(listViewModel.getQueryList(), superQuery.getParameterMap());
        // The view's quick-query fields take their values from the request parameters.
        Criteria c = DesformQueryUtils.buildCriteria(viewListQuery);
        if(c!=null) {
            criteriaList.add(c);
        }

        // 左树右表过滤
        if(DesformCheckUtil.isNotEmpty(listViewModel.getLeftFilterField())){
            // The left-panel selection arrives as a request parameter named after the field.
            // Several values are joined with commas into one EQ item. For example,
            // ?status=a&status=b gives status EQ "a,b".
            String leftFilterField = listViewModel.getLeftFilterField();
            Map<String, String[]> parameterMap = superQuery.getParameterMap();
            if(parameterMap!=null){
                List<SuperQueryItem> queryItems = new ArrayList<>();
                for (String key : parameterMap.keySet()) {
                    if(key.equals(leftFilterField)){
                        String[] values = parameterMap.get(leftFilterField);
                        if(values!=null && values.length>0){
                            String value = String.join(",", values);
                            if(value.trim().length()>0){
                                queryItems.add(new SuperQueryItem(WidgetTypes.INPUT.getType(), leftFilterField, value, QueryRuleEnum.EQ));
                            }
                        }
                        // Only the parameter that matches the field is used, so the loop stops
                        // after it.
                        break;
                    }
                }
                if(queryItems.size()>0){
                    DesformSuperQuery dynamicQuery = new DesformSuperQuery();
                    dynamicQuery.setMatchType(MatchTypeEnum.AND);
                    dynamicQuery.setQueryItems(queryItems);
                    c = DesformQueryUtils.buildCriteria(dynamicQuery);
                    if(c!=null) {
                        criteriaList.add(c);
                    }
                }
            }
        }
        return criteriaList;
    }

    /**
     * 根据表单代码，删除视图配置
     * @param designFormCode
     */
    @Override
    public void deleteFormViewData(String designFormCode){
        // 从视图配置集合中删除配置数据
        Query query = new Query();
        // Removes the form's views and related configuration from four collections, each keyed
        // differently: desform_code, designFormCode and code.
        query.addCriteria(Criteria.where("desform_code").is(designFormCode));
        // 视图数据
        mongoTemplate.remove(query, "design_form_list_view");
        String codeField = "designFormCode";
        query = new Query();
        query.addCriteria(Criteria.where(codeField).is(designFormCode));
        // 视图按钮
        mongoTemplate.remove(query, "design_form_list_view_button");
        // 视图图表
        query = new Query();
        query.addCriteria(Criteria.where(codeField).is(designFormCode));
        mongoTemplate.remove(query, "design_form_list_chart_config");
        query = new Query();
        query.addCriteria(Criteria.where("code").is(designFormCode));
        // 超级查询
        mongoTemplate.remove(query, "design_form_list_super_query");
    }

    /**
     * 根据表单代码查询视图
     * paramCodeList
     * @return
     */
    @Override
    public List<DesignFormViewVo> queryListViewByCode(List<String> paramCodeList){
        // Returns the views of all listed forms in one list sorted by seq ascending. Returns null
        // for an empty input and an empty list when no view matches.
        if(paramCodeList!=null && paramCodeList.size()>0){
            List<DesignFormViewVo> formView = new ArrayList<>();
            String name;
            String type;
            ObjectId id;
            String designFormCode;
            Query query = new Query();
            query.addCriteria(Criteria.where("desform_code").in(paramCodeList));
            query.with(Sort.by(new Sort.Order(Sort.Direction.ASC, "seq")));
            List<JSONObject> viewObjects = mongoTemplate.find(query, JSONObject.class, VIEW_COLLECTION_NAME);
            if (viewObjects != null && viewObjects.size() > 0) {
                for (JSONObject jsonObject : viewObjects) {
                    name = jsonObject.getString("name");
                    type = jsonObject.getString("type");
                    id = (ObjectId) jsonObject.get("_id");
                    designFormCode = jsonObject.getString("desform_code");
                    DesignFormViewVo vo = new DesignFormViewVo(id.toString(), type, name);
                    vo.setDesignFormCode(designFormCode);
                    formView.add(vo);
                }
            }
            return formView;
        }
        return null;
    }

    @Override
    public void completeDataForDelFlag() {
        // Sets del_flag to 0 on each document that lacks it, but only in collections whose name
        // equals a form code in the relational table. Other collections are left untouched.
        List<String> narrowedCode = designFormMapper.selectList(new QueryWrapper<>()).stream().map(o -> o.getDesformCode()).collect(Collectors.toList());
        // 查询所有 collection 的名字
        Set<String> collectionNames = mongoTemplate.getCollectionNames();

        // 定义更新条件，这里是将缺少 "del_flag" 字段的文档更新为 0
        Query query = new Query(Criteria.where("del_flag").exists(false));
        Update update = new Update().set("del_flag", 0);

        // 遍历每个 collection 并更新缺少该字段的文档
        for (String collectionName : collectionNames) {
            if(narrowedCode.indexOf(collectionName) >= 0){
                mongoTemplate.updateMulti(query, update, collectionName);
            }
        }
    }
}

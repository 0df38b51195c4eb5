/*
 * Stores the list-view settings of design forms in the MongoDB collection design_form_list_view
 * and builds queries, grouped counts and statistics over each form's own data collection, which is
 * named after the form code. Create, copy, reorder, update and remove calls change view documents
 * directly. queryListViewInfo turns one stored view into a ListViewModel and runs grouped counts
 * for the left filter or card grouping. The card and calendar queries combine that model with
 * parsed super-query input, the criteria from geSystemtInjectionQueryCriterias and paging. The
 * copy, backup and delete methods handle the related button, setting, super-query and chart-config
 * collections as a set.
 */
package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.metadata.OrderItem;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.jeecg.common.exception.JeecgBootException;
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
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListButtonDao;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListChartConfigDao;
import org.jeecg.modules.online.desform.mongo.dao.DesignFormListSuperQueryDao;
import org.jeecg.modules.online.desform.mongo.model.BaseColumn;
import org.jeecg.modules.online.desform.mongo.model.ButtonInfo;
import org.jeecg.modules.online.desform.mongo.model.CalendarColumn;
import org.jeecg.modules.online.desform.mongo.model.CardColumn;
import org.jeecg.modules.online.desform.mongo.model.CardData;
import org.jeecg.modules.online.desform.mongo.model.DesformSetting;
import org.jeecg.modules.online.desform.mongo.model.DesignFormListChartConfig;
import org.jeecg.modules.online.desform.mongo.model.DictCount;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.SummaryModel;
import org.jeecg.modules.online.desform.mongo.model.SuperQuery;
import org.jeecg.modules.online.desform.mongo.model.TreeModel;
import org.jeecg.modules.online.desform.mongo.model.ViewBasicModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormSettingService;
import org.jeecg.modules.online.desform.service.IDesignFormAuthService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.DesignFormViewVo;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.query.params.DesformCaleExtendParam;
import org.jeecg.modules.online.desform.vo.query.params.DesformCardExtendParam;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationExpression;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.ConvertOperators;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service("designFormListViewService")
public class DesignFormListViewServiceImpl implements IDesignFormListViewService {
    private static final Logger log = LoggerFactory.getLogger(DesignFormListViewServiceImpl.class);

    /**
     * Name of the collection that holds one document per list view. Each document carries
     * desform_code, type, seq and name, plus whatever optional settings the front end later writes
     * through updateOneProp. Some later methods write the same name as a literal instead of
     * reading this field, so renaming the collection means changing both places.
     */
    static String collectionName = "design_form_list_view";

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

    @Override
    public void createBaseView(String code) {
        JSONObject jsonData = new JSONObject();
        jsonData.put("desform_code", code);
        jsonData.put("name", "全部");
        jsonData.put("type", "base");
        jsonData.put("seq", 1);
        jsonData.put("hasSummary", true);
        mongoTemplate.insert(jsonData,collectionName);
    }

    @Override
    public String addView(ViewBasicModel viewBasicModel) {
        JSONObject jsonData = new JSONObject();
        jsonData.put("desform_code", viewBasicModel.getCode());
        jsonData.put("type", viewBasicModel.getType());
        Integer seq = getNextSeq(viewBasicModel.getCode());
        jsonData.put("seq", seq);
        jsonData.put("name", "视图" + seq);
        if(oConvertUtils.isNotEmpty(viewBasicModel.getGroupField())){
            jsonData.put("groupField", viewBasicModel.getGroupField());
        }
        if(oConvertUtils.isNotEmpty(viewBasicModel.getTitleField())){
            jsonData.put("titleField", viewBasicModel.getTitleField());
        }
        List<CalendarColumn> list = viewBasicModel.getCalendarColumnList();
        if(list!=null && list.size()>0) {
            /**
             * 后台写入的就是json，这里不需调用 JSON.parseObject(string, CalendarColumn.class)
             */
            jsonData.put("calendarColumnList", list);
        }
        //全部视图 默认开启汇总
        if ("base".equals(viewBasicModel.getType())) {
            jsonData.put("hasSummary", true);
        }
        // MongoTemplate.insert returns the saved object with the generated _id filled in as an
        // ObjectId, which the cast on the next line relies on.
        JSONObject temp = mongoTemplate.insert(jsonData, collectionName);
        ObjectId id = (ObjectId)temp.get("_id");
        System.out.println(">>>"+temp.toJSONString());
        return id.toString();
    }

    @Override
    public String copyView(String listViewId) {
        JSONObject json = mongoTemplate.findById(listViewId, JSONObject.class, collectionName);
        // Removing _id makes the insert create a new document instead of clashing with the source
        // view's key.
        json.remove("_id");
        String code = json.getString("desform_code");
        // The copy goes after the form's current highest seq. With views at seq 1, 2 and 5, the
        // copy gets seq 6 and the name "视图6".
        Integer seq = this.getNextSeq(code);
        json.put("name", "视图" + seq);
        json.put("seq", seq);

        JSONObject temp = mongoTemplate.insert(json, collectionName);
        ObjectId id = (ObjectId)temp.get("_id");
        System.out.println(">>>"+temp.toJSONString());
        return id.toString();
    }

    @Override
    public void removeView(String listViewId) {
        Query query = new Query();
        query.addCriteria(Criteria.where("_id").is(listViewId));
        mongoTemplate.remove(query,collectionName);
    }

    /**
     * 获取下一个视图序号
     *
     * @param code
     * @return
     */
    private Integer getNextSeq(String code) {
        Query query = new Query();
        query.addCriteria(Criteria.where("desform_code").is(code));
        Sort sort = Sort.by(new Sort.Order(Sort.Direction.DESC, "seq"));
        query.with(sort);
        List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, collectionName);
        if (list == null || list.size() == 0) {
            return 1;
        } else {
            Integer seq = list.get(0).getInteger("seq");
            return ++seq;
        }
    }

    @Override
    public List<JSONObject> getAllView(String code) {
        Query query = new Query();
        query.addCriteria(Criteria.where("desform_code").is(code));
        List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, collectionName);
        if (list == null || list.size() == 0) {
            createBaseView(code);
        }
        // The query runs again after createBaseView so that the newly inserted base view is part
        // of the result.
        list = mongoTemplate.find(query, JSONObject.class, collectionName);
        for (JSONObject json : list) {
            Object objId = json.get("_id");
            // _id can be a plain string. backupDesignFormMongo stores string ids for views it
            // restores outside "cover" mode. Both forms end up as the same kind of string "id".
            if (objId instanceof String) {
                json.put("id", objId.toString());
            } else {
                ObjectId id = (ObjectId) json.get("_id");
                json.put("id", id.toString());
            }
        }
        return list;
    }

    @Override
    public void updateOneProp(JSONObject json) {
        Query query = new Query(Criteria.where("_id").is(json.getString("id")));
        Set<String> set = json.keySet();
        Update update = new Update();
        for (String key : set) {
            if ("id".equals(key)) {
                continue;
            }
            update.set(key, json.get(key));
        }
        mongoTemplate.updateFirst(query, update, collectionName);
    }

    /**
     * 查询视图配置信息
     */
    @Override
    public ListViewModel queryListViewInfo(DesignForm designForm,String listViewId,String username) {
        return this.queryListViewInfo(designForm,listViewId,null,username);
    }

    @Override
    public ListViewModel queryListViewInfo(DesignForm designForm, String listViewId, DesformSuperQuery superQuery, String username) {
        ListViewModel model = new ListViewModel();
        if(oConvertUtils.isEmpty(listViewId)){
            return model;
        }
        if(superQuery==null){
            superQuery = new DesformSuperQuery();
        }
        JSONObject json = mongoTemplate.findById(listViewId, JSONObject.class, collectionName);
        if(json==null){
            return model;
        }
        model.setTitleField(json.getString("titleField"));
        //列表外调用可能没有ListView参数 需要从JSON中获取
        JSONArray columnList = json.getJSONArray("columnList");
        if(!CollectionUtils.isEmpty(columnList)){
            List<BaseColumn> columns = columnList.toJavaList(BaseColumn.class);
            model.setColumnList(columns);
        }
        //获取显示列配置
        String showColumn = json.getString("showColumn");
        // A view with no showColumn setting is treated as "default". ShowColumnIsDiy is true only
        // for the exact value "diy".
        if(oConvertUtils.isEmpty(showColumn)){
            showColumn = "default";
        }
        model.setShowColumn(showColumn);
        model.setShowColumnIsDiy("diy".equals(showColumn));
        //已选的显示列表
        JSONArray showColumnList = json.getJSONArray("showColumnList");
        if(!CollectionUtils.isEmpty(showColumnList)){
            List<BaseColumn> cols = showColumnList.toJavaList(BaseColumn.class);
            model.setShowColumnList(cols);
        }
        //系统字段列表
        JSONArray systemColumnList = json.getJSONArray("systemColumnList");
        if(!CollectionUtils.isEmpty(systemColumnList)){
            List<BaseColumn> cols = systemColumnList.toJavaList(BaseColumn.class);
            model.setSystemColumnList(cols);
        }
        Object object = json.get("conditions");
        //缓存的筛选查询字段
        if (object != null) {
            // Stored conditions become the view's filter. conditionType is mapped through
            // MatchTypeEnum, and each stored map is wrapped as a SuperQueryItem. The model keeps
            // the same superQuery object, so later criteria building reads these items from it.
            String conditionType = json.getString("conditionType");
            superQuery.setMatchType(MatchTypeEnum.getByValue(conditionType));
            List<Map<String, Object>> list = (List<Map<String, Object>>) object;
            List<SuperQueryItem> itemList = new ArrayList<>();
            for (Map<String, Object> temp : list) {
                SuperQueryItem item = new SuperQueryItem(new JSONObject(temp));
                itemList.add(item);
            }
            superQuery.setQueryItems(itemList);
            model.setSuperQuery(superQuery);
        }
        //按钮code列表
        Object buttons = json.get("buttonList");
        if(buttons!=null) {
            List<String> buttonList = (List<String>) buttons;
            model.setButtonList(buttonList);
        }
        //缓存的排序字段
        Object orders = json.get("orders");
        if (orders != null) {
            List<Map<String,Object>> list = (List<Map<String,Object>>) orders;
            List<OrderItem> orderList = new ArrayList<>();
            // Orders whose field is missing or empty are skipped. The type is compared to "asc"
            // ignoring case, and any other value sorts descending. {field:"age",type:"ASC"} gives
            // ascending age, and {field:"age",type:"down"} gives descending age.
            for(Map<String,Object> temp : list){
                Object orderField = temp.get("field");
                if(null != orderField && !"".equals(orderField.toString())){
                    boolean isAsc = "asc".equalsIgnoreCase(temp.get("type").toString());
                    if(isAsc) {
                        OrderItem item = OrderItem.asc(orderField.toString());
                        orderList.add(item);
                    }else{
                        OrderItem item = OrderItem.desc(orderField.toString());
                        orderList.add(item);
                    }
                }
            }
            model.setOrderList(orderList);
        }
        // 缓存的查询存储集
        Object queryList = json.get("queryList");
        if (queryList != null) {
            List<Map<String, Object>> list = (List<Map<String, Object>>) queryList;
            model.setQueryList(list);
        }
        // 缓存的查询按钮
        Object queryButton = json.get("queryButton");
        if (queryButton != null) {
            model.setQueryButton((Boolean) queryButton);
        }
        //是否等待查询后在加载数据
        Object waitQuery = json.get("waitQuery");
        if (waitQuery != null) {
            model.setWaitQuery((Boolean) waitQuery);
        }
        //获取卡片分组字段
        String cardGroupField = json.getString("groupField");
        model.setCardGroupField(cardGroupField);
        JSONArray cardColumnList = json.getJSONArray("cardColumnList");
        if(oConvertUtils.isNotEmpty(cardColumnList)){
            List<CardColumn> cardColumns = cardColumnList.toJavaList(CardColumn.class);
            model.setCardColumnList(cardColumns);
        }

        // Resolves the left-filter field from the designer JSON, or as a system person field. When
        // a field is found, the grouped counts run at this point. The model's type, calendar
        // columns and field list are set only further down, so at this point the card-group,
        // calendar and keyword criteria in geSystemtInjectionQueryCriterias find nothing to add.
        FieldOption fieldOption = this.getLeftFilterFieldOption(json,designForm,"leftFilterField");
        if (fieldOption != null) {
            model.setLeftFilterField(fieldOption.getField());
            List<DictCount> groupDataList = this.getGroupData(designForm, fieldOption.getField(),username,model,superQuery);
            // 设置统计数量
            long total = 0;
            // total is the sum of all group counts, including the merged empty-value group. Groups
            // of 3 and 5 plus 2 empty rows give 10.
            for(DictCount dc:groupDataList){
                total += dc.getCount();
            }
            model.setTotal(total);
            String type = fieldOption.getType();
            //处理分类字典结构
            if(WidgetTypes.SELECT_TREE.getType().equals(type)){
                TreeModel tm = fieldOption.getTreeModel();
                // For a category tree linked by code, the code in pidValue is looked up once as a
                // category id. Condition field and pid value are then switched to that id. If the
                // lookup finds nothing, the code-based settings stay as they were.
                if("code".equals(tm.getConditionField())){
                    //如果使用编码字段作为关联字段，改为id关联,减少一次sql查询
                    List<String> idList = designFormMapper.getSysCategoryIdByCode(tm.getPidValue());
                    if(idList!=null && idList.size()>0) {
                        tm.setConditionField("id");
                        tm.setPidValue(idList.get(0));
                    }
                }
                model.setTreeModel(tm);
                // Tree fields keep the raw group counts without dictionary texts. The front end
                // builds labels from the tree model instead.
                model.setDictCountList(groupDataList);
            }else {
                //字典options字段
                fieldOption.setGroupModeKey("leftFilterData");
                fieldOption.setGroupOrderKey("leftFilterOrder");
                fieldOption.setGroupDataConditionKey("leftFilterCondition");
                // A null result, for a widget type without dictionary handling, leaves
                // DictCountList unset instead of clearing it.
                List<DictCount> dictCountList = this.getDictCountList(fieldOption,json,groupDataList);
                if(dictCountList !=null) {
                    model.setDictCountList(dictCountList);
                }
            }
        }
        //数据按类型做对应组装处理
        String type = json.getString("type");
        model.setType(type);
        if("card".equals(type)){
            // For card views, the card grouping's dictionary counts replace any list the left
            // filter set above. These counts run after setType, so the card branch in the system
            // criteria is active, although no group query has been set yet.
            List<DictCount> dictCountList = this.getCardGroupDictList(json,designForm,username,model);
            if(dictCountList !=null) {
                model.setDictCountList(dictCountList);
            }
        }
        //日历视图
        JSONArray array = json.getJSONArray("calendarColumnList");
        if(array !=null && array.size()> 0 ){
            // Calendar columns are parsed for any view that stores them, but they reach the model
            // only when the view type is calendar. Other types ignore the stored columns.
            List<CalendarColumn> calendarColumnList = JSON.parseArray(array.toJSONString(), CalendarColumn.class);
            if("calendar".equals(type)){
                model.setCalendarColumnList(calendarColumnList);
            }
        }
        //全部视图类型才可以设置汇总字段
        if("base".equals(type)){
            // Summaries are read only for the base view and only when hasSummary is true. Entries
            // with an empty field are dropped, and the type string is passed through unchecked.
            Boolean hasSummary = json.getBoolean("hasSummary");
            if(hasSummary !=null && hasSummary) {
                Object summaryInfo = json.get("summaryList");
                if (summaryInfo != null) {
                    List<Map<String, String>> list = (List<Map<String, String>>) summaryInfo;
                    List<SummaryModel> summaryList = new ArrayList<>();
                    for (Map<String, String> temp : list) {
                        String summaryField = temp.get("field");
                        if (null != summaryField && !"".equals(summaryField)) {
                            String summaryType = temp.get("type");
                            SummaryModel summaryModel = new SummaryModel(summaryField, summaryType);
                            summaryList.add(summaryModel);
                        }
                    }
                    model.setSummaryList(summaryList);
                }
            }
        }
        return model;
    }

    /**
     * 获取卡片视图的分组字典值
     * @param json
     * @param designForm
     * @return
     */
    private List<DictCount> getCardGroupDictList(JSONObject json,DesignForm designForm,String username,ListViewModel model){
        FieldOption fieldOption = this.getLeftFilterFieldOption(json,designForm,"groupField");
        if(fieldOption!=null) {
            List<DictCount> groupDataList = this.getGroupData(designForm, fieldOption.getField(),username,model);
            fieldOption.setGroupModeKey("filterGroupType");
            fieldOption.setGroupDataConditionKey("filterGroupCondition");
            List<DictCount> dictCountList = this.getDictCountList(fieldOption, json, groupDataList);
            return dictCountList;
        }
        return null;
    }

    /**
     * Reads the field name stored under key in the view document. create_by and update_by map to a
     * built-in person field without touching the designer JSON. Any other name is searched for in
     * the form's designer JSON. Returns null when the key is missing or empty, when the form has
     * no design JSON, or when no widget matches.
     */
    private FieldOption getLeftFilterFieldOption(JSONObject json, DesignForm designForm,String key) {
        Object leftFilterField = json.get(key);
        if (leftFilterField != null && !"".equals(leftFilterField)) {
            String fieldStr = leftFilterField.toString();
            if("create_by".equalsIgnoreCase(fieldStr) || "update_by".equalsIgnoreCase(fieldStr)){
                return FieldOption.getSystemPersonField(fieldStr);
            }
            String jsonStr = designForm.getDesformDesignJson();
            if (oConvertUtils.isNotEmpty(jsonStr)) {
                //遍历设计器Json 获取 左右筛选字段返回
                JSONObject col = JSON.parseObject(jsonStr);
                FieldOption fieldOption = this.getFieldOption(leftFilterField.toString(), col);
                return fieldOption;
            }
        }
        return null;
    }

    private List<DictCount> getDictCountList(FieldOption fieldOption, JSONObject json,List<DictCount> groupDataList){
        // Chooses how to label the group counts by widget type. Table dictionaries and linked
        // records look up another Mongo collection. Select and radio use a system dictionary or
        // static options. User pickers use a SQL table dictionary. Any other type returns null,
        // and callers treat null as "leave the list unset".
        String type = fieldOption.getType();
        if(WidgetTypes.TABLE_DICT.getType().equals(type) || WidgetTypes.LINK_RECORD.getType().equals(type)){
            //查询表字典 需要根据查询到的bizId 查询mongo表的select字段获取字典
            List<DictCount> list = this.getMongoTableDictLeftList(fieldOption,json,groupDataList);
            return list;

        }else if(WidgetTypes.SELECT.getType().equals(type) || WidgetTypes.RADIO.getType().equals(type)){
            List<DictCount> list = this.getDictLeftList(fieldOption,json,groupDataList,false);
            // 添加字典排序
            if(list != null && !list.isEmpty()) {
                String orderType = fieldOption.getOrderType(json);
                boolean isDesc = "desc".equalsIgnoreCase(orderType);
                // Sorts by text in the view's order direction, with null texts first when
                // ascending and last when descending. Texts "B", null, "A" become null, A, B
                // ascending and B, A, null descending. Strings compare by Java natural order, so
                // it is case- and code-point sensitive.
                list.sort((o1, o2) -> {
                    if (o1.getText() == null) {
                        return isDesc ? 1 : -1;
                    }
                    if (o2.getText() == null) {
                        return isDesc ? -1 : 1;
                    }
                    if (isDesc) {
                        return o2.getText().compareTo(o1.getText());
                    }
                    return o1.getText().compareTo(o2.getText());
                });
            }
            return list;

        }else if(WidgetTypes.SELECT_USER.getType().equals(type)){
            List<DictCount> list = this.getDictLeftList(fieldOption,json,groupDataList,true);
            return list;
        }
        return null;
    }

    /**
     * 多选表字典分组，模型内容转换
     * @param fieldOption
     * @param json
     * @param groupDataList
     * @return
     */
    private List<DictCount> getMongoTableDictLeftList(FieldOption fieldOption,JSONObject json,List<DictCount> groupDataList) {
        Object leftFilterData = json.get(fieldOption.getGroupModeKey());
        if (leftFilterData != null) {
            String filterStr = leftFilterData.toString();
            String orderType = fieldOption.getOrderType(json);
            if ("part".equalsIgnoreCase(filterStr)) {
                Object leftFilterCondition = json.get(fieldOption.getGroupDataConditionKey());
                if (leftFilterCondition == null) {
                    return null;
                }
                // The condition is split on commas as it stands, so "a, b" gives the ids "a" and "
                // b". The space is kept, and " b" will not match an id.
                String[] arr =  leftFilterCondition.toString().split(",");
                List<String> codeList = Arrays.asList(arr);
                List<DictModel> dictList = this.queryMongoTableAsDict(fieldOption, orderType, codeList);
                //得到过滤后的字典数据
                List<DictCount> dictCountList = getFilterDataList(groupDataList, dictList);
                return dictCountList;

            }else if ("exist".equalsIgnoreCase(filterStr)) {
                List<DictModel> dictList = this.queryMongoTableAsDict(fieldOption, orderType, null);
                // "exist" only adds texts to the existing group entries in place. Groups with no
                // matching row keep no text, and dictionary rows with no data are not added.
                getExistDataList(groupDataList, dictList);
                return groupDataList;

            }else if ("all".equalsIgnoreCase(filterStr)){
                List<DictModel> dictList = this.queryMongoTableAsDict(fieldOption, orderType, null);
                //得到过滤后的字典数据
                List<DictCount> dictCountList = getFilterDataList(groupDataList, dictList);
                return dictCountList;
            }
        }
        return null;
    }

    /**
     * 进行字典内容过滤
     *
     * @param fieldOption
     * @param json
     * @param groupDataList
     * @param isTable
     * @return
     */
    private List<DictCount> getDictLeftList(FieldOption fieldOption,JSONObject json,List<DictCount> groupDataList,boolean isTable) {
        String dictCode = fieldOption.getDictCode();
        List<DictModel> dictList = null;
        if (isTable) {
            String orderType = fieldOption.getOrderType(json);
            //需要表字典查询
            String dictTable = fieldOption.getDictTable();
            String dictText = fieldOption.getDictText();
            dictList = this.queryTableDictDataBySqlInjection(dictTable,dictText,dictCode,null,dictCode,orderType);
        }else if(oConvertUtils.isEmpty(dictCode)){
            String staticOptions = fieldOption.getStaticOptions();
            if(oConvertUtils.isEmpty(staticOptions)){
                return null;
            }
            JSONArray array = JSONArray.parseArray(staticOptions);
            dictList = new ArrayList<>();
            for(Object obj : array){
                JSONObject temp = (JSONObject)obj;
                String str = temp.getString("value");
                dictList.add(new DictModel(str,str));
            }
        }else {
            dictList = sysBaseApi.getDictItems(dictCode);
        }
        Object leftFilterData = json.get(fieldOption.getGroupModeKey());
        if (leftFilterData == null) {
            leftFilterData = "all";
        }
        //得到过滤后的字典数据
        String filterStr = leftFilterData.toString();
        // "part" keeps dictionary items whose value is in the comma-separated condition, in
        // dictionary order. Each kept item takes the count of the first group whose value is
        // exactly equal. With a condition of "1,3", items 1,2,3 and groups "1":4, "1,3":2, the
        // result is item 1 with count 4 and item 3 with no matched count. Multi-value groups are
        // not split here, unlike getFilterDataList.
        if ("part".equalsIgnoreCase(filterStr)) {
            Object leftFilterCondition = json.get(fieldOption.getGroupDataConditionKey());
            if (leftFilterCondition == null) {
                return null;
            }
            List<DictCount> list = new ArrayList<>();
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
                    DictCount temp = new DictCount(d);
                    for (DictCount dc : groupDataList) {
                        if (d.getValue().equals(dc.getValue())) {
                            temp.setCount(dc.getCount());
                            break;
                        }
                    }
                    list.add(temp);
                }
            }
            return list;

        } else if ("exist".equalsIgnoreCase(filterStr)) {
            // Returns the caller's group list after adding texts to it in place. The order and
            // counts are those of the aggregation.
            getExistDataList(groupDataList, dictList);
            return groupDataList;

        } else {
            List<DictCount> dictCountList = getFilterDataList(groupDataList, dictList);
            return dictCountList;
        }
    }

    /**
     * 按字典项汇总分组数量
     * @param groupDataList
     * @param dictList
     * @return
     */
    private List<DictCount> getFilterDataList(List<DictCount> groupDataList, List<DictModel> dictList) {
        //一个数据中会包含多个字段，需要进行过滤
        List<DictCount> list = new ArrayList<>();
        for (DictModel d : dictList) {
            DictCount temp = new DictCount(d);
            for (DictCount dictCount : groupDataList) {
                //当为多选值时，存在多个分组，这时需要使用包含来判断
                String dbData = dictCount.getValue();
                String value = d.getValue();
                if(dbData==null || value==null){
                    continue;
                }
                // The group value is matched by membership, so a multi-value group counts toward
                // every dictionary value it contains. Example: groups "1,2":3 and "2":5 give dict
                // 2 a count of 8 and dict 1 a count of 3.
                if(Arrays.asList(dbData.split(",")).contains(value)) {
                    long cnt = dictCount.getCount();
                    cnt += temp.getCount();
                    temp.setCount(cnt);
                }
            }
            list.add(temp);
        }
        return list;
    }

    /**
     * 存在的字典项
     * @param groupDataList
     * @param dictList
     * @return
     */
    private List<DictCount> getExistDataList(List<DictCount> groupDataList, List<DictModel> dictList) {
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
     * 遍历设计json 获取字段配置
     *
     * @param fieldName
     * @param json
     * @return
     */
    private FieldOption getFieldOption(String fieldName, JSONObject json) {
        List<FieldOption> fieldOptions = new ArrayList<>();
        if (json.containsKey("list")) {
            this.findFieldOptionInGrid(fieldName, json, fieldOptions);
        }
        if (fieldOptions.size() > 0) {
            return fieldOptions.get(0);
        }
        return null;
    }

    /**
     * The callback adds every widget whose "model" equals the field name, ignoring case, so
     * duplicates can build up. getFieldOption uses only the first. The size check at the top ends
     * the search when a match was already collected before the call.
     */
    private void findFieldOptionInGrid(String fieldName, JSONObject json, List<FieldOption> fieldOptions) {
        if (fieldOptions.size() > 0) {
            return;
        }
        JSONArray list = json.getJSONArray("list");
        if (list != null && list.size() > 0) {
            DesformUtils.recursiveAllWidget(list, (type, item, parent) -> {
                if (fieldName.equalsIgnoreCase(item.getString("model"))) {
                    FieldOption fieldOption = new FieldOption(item);
                    fieldOptions.add(fieldOption);
                }
            });
        }
    }

    /**
     * 获取分组数据
     *
     * @param designForm
     * @param leftFilterField
     * @param listViewModel
     * @return
     */
    private List<DictCount> getGroupData(DesignForm designForm, String leftFilterField, String username, ListViewModel listViewModel) {
        return this.getGroupData(designForm, leftFilterField, username, listViewModel,null,null);
    }

    /**
     * 获取分组数据
     * @param designForm
     * @param leftFilterField
     * @param listViewModel
     * @param groupTypes
     * @return
     */
    private List<DictCount> getGroupData(DesignForm designForm, String leftFilterField, String username, ListViewModel listViewModel,List<String> groupTypes) {
        return this.getGroupData(designForm,leftFilterField,username,listViewModel,null,groupTypes);
    }

    /**
     * 获取分组数据
     * @param designForm
     * @param leftFilterField
     * @param listViewModel
     * @param superQuery
     * @return
     */
    private List<DictCount> getGroupData(DesignForm designForm, String leftFilterField,String username,ListViewModel listViewModel,DesformSuperQuery superQuery) {
        return this.getGroupData(designForm,leftFilterField,username,listViewModel,superQuery,null);
    }

    /**
     * 获取分组数据
     * @param designForm
     * @param leftFilterField
     * @param listViewModel
     * @param superQuery
     * @param groupTypes
     * @return
     */
    private List<DictCount> getGroupData(DesignForm designForm, String leftFilterField,String username,ListViewModel listViewModel,DesformSuperQuery superQuery,List<String> groupTypes) {
        String count = "total";
        String designFormCode = designForm.getDesformCode();
        if(superQuery==null){
            superQuery = new DesformSuperQuery();
        }
        // The criteria list is never empty at this point, because geSystemtInjectionQueryCriterias
        // always adds a del_flag condition. andOperator therefore always has at least one operand.
        List<Criteria> criteriaList =this.getQueryCriterias(username,designForm,superQuery,listViewModel);
        if(!CollectionUtils.isEmpty(groupTypes)){
            criteriaList.add(Criteria.where(leftFilterField).in(groupTypes));
        }
        AggregationOperation matchOperation =Aggregation.match(new Criteria().andOperator(criteriaList));
        AggregationOperation groupOperation = Aggregation.group(leftFilterField).count().as(count);
        Aggregation aggregation = Aggregation.newAggregation(matchOperation, groupOperation);
        AggregationResults<JSONObject> out = mongoTemplate.aggregate(aggregation, designFormCode, JSONObject.class);
        List<DictCount> list = new ArrayList<>();
        DictCount emptyDictData = new DictCount("",0L);
        Iterator<JSONObject> iterator = out.iterator();
        while (iterator.hasNext()) {
            JSONObject json = iterator.next();
            Object val = json.get("_id");
            //如果为多选字段，取第一个值
            if(val instanceof ArrayList){
                ArrayList<String> valList = (ArrayList<String>)val;
                if(valList.isEmpty()){
                    emptyDictData.addCount(json.getLong(count));
                }else{
                    list.add(new DictCount(valList.get(0),json.getLong(count)));
                }
            }else {
                String value = json.getString("_id");
                if(oConvertUtils.isEmpty(value)){
                    emptyDictData.addCount(json.getLong(count));
                }else {
                    list.add(new DictCount(value, json.getLong(count)));
                }
            }
        }
        if(emptyDictData.getCount()>0){
            list.add(emptyDictData);
        }
        return list;
    }

    @Override
    public List<Map<String, Object>> loadQueryList(String listViewId) {
        if(oConvertUtils.isNotEmpty(listViewId)) {
            JSONObject json = mongoTemplate.findById(listViewId, JSONObject.class, collectionName);
            Object object = json.get("queryList");
            if (object != null) {
                return (List<Map<String, Object>>) object;
            }
        }
        return null;
    }

    /**
     * 卡片视图查询
     * @param code 表单编码
     * @param superQueryString
     * @param extendParam
     * @return
     * @throws UnsupportedEncodingException
     */
    @Override
    public List<CardData> queryCardList(String code, String superQueryString, DesformCardExtendParam extendParam) throws UnsupportedEncodingException {
        String username = extendParam.getUsername();
        String listViewId = extendParam.getListViewId();
        Map<String, String[]> parameterMap = extendParam.getParameterMap();
        DesignForm designForm = designFormService.getByCode(code);

        ListViewModel listViewModel = this.queryListViewInfo(designForm,listViewId,username);
        //获取分组字段
        String groupField = listViewModel.getCardGroupField();
        // A view without a groupField passes null as the group key. The aggregation then puts all
        // matching rows into one group, which becomes the merged empty-value entry.
        List<DictCount> groupList = this.getGroupData(designForm, groupField,username,listViewModel, extendParam.getGroupTypes());
        //获取分组字段配置
        FieldOption fieldOption = this.getCardGroupField(groupField, designForm);
        if(fieldOption == null) {
        	throw new JeecgBootException("未找到分组字段配置");
        }
        //获取分组对应的字典数据列表
        List<CardData> cardList = this.getCardDataList(groupList, fieldOption);
        DesformSuperQuery superQuery = null;
        DesformSuperQueryGroup desformSuperQueryGroup = null;
        // Input that is non-blank and lacks the percent-encoded, quoted superQueryGroup key is
        // parsed as a single super query. Everything else, blank input included, goes to the group
        // parser, and each card's query is then built through getQueryCriteriasGroup.
        if(oConvertUtils.isNotEmpty(superQueryString) && !superQueryString.contains("%22superQueryGroup%22")){
        	superQuery = DesformQueryUtils.parseSuperQuery(superQueryString,parameterMap);
            superQuery.setParameterMap(parameterMap);
        }else {
        	desformSuperQueryGroup = DesformQueryUtils.parseSuperQueryGroup(superQueryString,parameterMap);
        }
        //获取表单字段信息
        List<FieldOption> top5List = DesformQueryUtils.getTop5FieldList(designForm);
        listViewModel.setFieldList(top5List);
        if(cardList!=null && cardList.size()>0){
        	// The projection always includes the id, creator and creation time. It also includes
        	// the title field and every card column marked to show.
        	Set<String> needFields = new HashSet<>();
        	needFields.add("_id");
        	needFields.add("create_by");
        	needFields.add("create_time");
        	if(oConvertUtils.isNotEmpty(listViewModel.getTitleField())) {
        		needFields.add(listViewModel.getTitleField());
        	}
        	List<CardColumn> columnList = listViewModel.getCardColumnList();
    		if(!CollectionUtils.isEmpty(columnList)) {
    			for(CardColumn column : columnList) {
    				if(column.getShow()) {
    					needFields.add(column.getField());
    				}
    			}
    			
    		}
    		// Card settings may name a widget by its designer key, but the data documents store
    		// values under the widget's model name. Each key found in the design is therefore
    		// swapped for its model. If a column stores key "k1" and that widget's model is
    		// "title", the projection includes "title".
    		DesformUtils.recursiveAllWidget(designForm,(type, item, parent) -> {
                String key = item.getString("key");
                if(needFields.contains(key)){
                	String model = item.getString("model");
                    needFields.remove(key);
                    needFields.add(model);
                }
            });
    		extendParam.setNeedFields(needFields);
        	for(CardData cd : cardList){
        		// This must be set on the shared model before the query is built.
        		// geSystemtInjectionQueryCriterias reads it only for card views. An empty group
        		// value becomes an EMPTY rule, which pairs with the merged "" group from
        		// getGroupData.
        		DesformSuperQuery groupQuery =this.getGroupQuery(groupField, cd.getValue());
                listViewModel.setGroupQuery(groupQuery);
                //是superQuery 或者 superQueryGroup
                Query query = null;
                if(superQuery != null) {
                	query = this.getQuery(username,designForm,superQuery,listViewModel);
                }else {
                	Criteria groupCriteria = this.getQueryCriteriasGroup(username, designForm, desformSuperQueryGroup, listViewModel, extendParam);
                	if(groupCriteria != null) {
                		query = new Query(groupCriteria);
                		CommonUtils.logInfo("MongoDB 查询条件: {}", query);
                	}
                }
                // The group path can return no criteria, so this fallback keeps the later sort,
                // paging and projection calls valid.
                if(query == null) {
                	query = new Query();
                }
        		//排序字段
        		List<OrderItem> orderList = listViewModel.getOrderList();
        		// Without stored orders, the newest records come first, by create_time descending.
        		if(orderList ==null || orderList.size() == 0){
        		    orderList = new ArrayList<>();
        		    orderList.add(OrderItem.desc("create_time"));
        		}
        		DesformQueryUtils.withSortByOrders(orderList, query);
        		//页码
    		    if(extendParam.getPage()!=null){
    		        IPage<?> page = extendParam.getPage();
    		        int pageNo = (int) page.getCurrent();
    		        int pageSize = (int) page.getSize();
    		        // Every card gets the same page window. Page 3 with size 10 skips 20 and takes
    		        // 10 rows. The cast to long is applied to pageNo - 1 before the multiply, so
    		        // the product is computed in long arithmetic.
    		        long skip = (long) ( pageNo - 1 ) * pageSize;
    		        query.skip(skip).limit( pageSize );
    		    }
    		    query.fields().include(needFields.toArray(new String[]{}));
        		CommonUtils.logInfo("MongoDB 查询字段: {}", query.getFieldsObject().toJson());
        		// Reads raw BSON documents from the form's collection and wraps each one with the
        		// form code.
        		List<DesignFormData> dataList = mongoTemplate.find(query, Document.class,code)
        				.stream().map(document -> new DesignFormData(code, document)).collect(Collectors.toList());
        		cd.setDataList(dataList);
        	}
        }
        return cardList;
    }

    /**
     * 日历视图查询
     *  @param code 表单编码
     * @param superQueryString
     * @param extendParam
     * @return
     * @throws UnsupportedEncodingException
     */
    @Override
    public List<DesignFormData> queryCalendarList(String code, String superQueryString, DesformCaleExtendParam extendParam) throws UnsupportedEncodingException {
        String username = extendParam.getUsername();
        String listViewId = extendParam.getListViewId();
        Map<String, String[]> parameterMap = extendParam.getParameterMap();
        DesignForm designForm = designFormService.getByCode(code);

        DesformSuperQuery superQuery = null;
        DesformSuperQueryGroup desformSuperQueryGroup = null;
        // Same split as in queryCardList: blank input, or input that carries the encoded
        // superQueryGroup key, goes to the group parser.
        if(oConvertUtils.isNotEmpty(superQueryString) && !superQueryString.contains("%22superQueryGroup%22")){
        	superQuery = DesformQueryUtils.parseSuperQuery(superQueryString,parameterMap);
            superQuery.setParameterMap(parameterMap);
        }else {
        	desformSuperQueryGroup = DesformQueryUtils.parseSuperQueryGroup(superQueryString,parameterMap);
        }
        //获取表单字段信息
        ListViewModel listViewModel = this.queryListViewInfo(designForm,listViewId,username);
        List<FieldOption> top5List = DesformQueryUtils.getTop5FieldList(designForm);
        listViewModel.setFieldList(top5List);
        
        Query query;
        if(superQuery != null) {
            query = this.getQuery(username,designForm,superQuery,listViewModel);
        }else {
        	Criteria groupCriteria = this.getQueryCriteriasGroup(username, designForm, desformSuperQueryGroup, listViewModel, extendParam);
        	if(groupCriteria != null) {
        		query = new Query(groupCriteria);
        	}else {
        		query = new Query();
        	}
        }
        CommonUtils.logInfo("MongoDB 查询条件: {}", query);
        Set<String> needFields = new HashSet<>();
    	needFields.add("_id");
    	needFields.add("create_by");
    	needFields.add("create_time");
    	if(oConvertUtils.isNotEmpty(listViewModel.getTitleField())) {
    		needFields.add(listViewModel.getTitleField());
    	}
    	List<CalendarColumn> columnList = listViewModel.getCalendarColumnList();
		if(!CollectionUtils.isEmpty(columnList)) {
			for(CalendarColumn column : columnList) {
				if(oConvertUtils.isNotEmpty(column.getBeginDateField())) {
					needFields.add(column.getBeginDateField());
				}
				if(oConvertUtils.isNotEmpty(column.getEndDateField())) {
					needFields.add(column.getEndDateField());
				}
			}
		}
		extendParam.setNeedFields(needFields);
		query.fields().include(needFields.toArray(new String[]{}));
		CommonUtils.logInfo("MongoDB 查询字段 query: {}", query);
		// Paging uses the same arithmetic as the card query. Query keeps skip, limit and sort as
		// separate settings, so setting the sort after paging still sorts before the window is
		// taken.
		if(extendParam.getPage()!=null){
	        IPage<?> page = extendParam.getPage();
	        int pageNo = (int) page.getCurrent();
	        int pageSize = (int) page.getSize();
	        long skip = (long) ( pageNo - 1 ) * pageSize;
	        query.skip(skip).limit( pageSize );
	    }
		List<OrderItem> orderList = listViewModel.getOrderList();
		if(orderList ==null || orderList.size() == 0){
		    orderList = new ArrayList<>();
		    orderList.add(OrderItem.desc("create_time"));
		}
		DesformQueryUtils.withSortByOrders(orderList, query);
		List<DesignFormData> dataList = mongoTemplate.find(query, Document.class,code)
				.stream().map(document -> new DesignFormData(code, document)).collect(Collectors.toList());
        return dataList;
    }

    /**
     * 查询mongo表对应字典
     *
     * @param fieldOption
     * @param orderType
     * @return
     */
    @Override
    public List<DictModel> queryMongoTableAsDict(FieldOption fieldOption, String orderType,List<String> codeList) {
        String table = fieldOption.getDictTable();
        Query query = new Query();
        Sort.Direction direction = Sort.Direction.ASC;
        if ("desc".equals(orderType)) {
            direction = Sort.Direction.DESC;
        }
        Sort sort = Sort.by(new Sort.Order(direction, fieldOption.getDictText()));
        query.with(sort);
        List<JSONObject> dataList = mongoTemplate.find(query, JSONObject.class, table);
        if (dataList != null && dataList.size() > 0) {
            String textField = fieldOption.getDictText();
            List<DictModel> list = new ArrayList<>();
            for (JSONObject json : dataList) {
                String text = json.getString(textField);
                String code = json.getString("_id");
                if(codeList != null && codeList.size() != 0) {
                    boolean flag = false;
                    for (String temp : codeList) {
                        if (temp != null && temp.equals(code)) {
                            flag = true;
                            break;
                        }
                    }
                    if (flag) {
                        list.add(new DictModel(code, text));
                    }
                }else{
                    list.add(new DictModel(code, text));
                }
            }
            return list;
        }
        return null;
    }

    @Override
    public String statisticalValue(String table, String field, String type, List<Criteria> queryCriteriaList) {
        String val = null;
        List<Criteria> criteriaList = new ArrayList<>(queryCriteriaList);
        if("empty".equals(type)){
            //空值统计
            List<Criteria> emptyList = new ArrayList<>();
            // In MongoDB, equality with null also matches documents where the field does not
            // exist, so missing fields count as empty.
            emptyList.add(new Criteria(field).is(null));
            emptyList.add(new Criteria(field).is(""));
            emptyList.add(new Criteria(field).is(new ArrayList<>()));
            criteriaList.add(new Criteria().orOperator(emptyList));
            Criteria criteria =new Criteria();
            criteria.andOperator(criteriaList);
            Query query = new Query(criteria);
            CommonUtils.logInfo("MongoDB statisticalValue 查询条件: {}", query);
            long cnt = mongoTemplate.count(query, table);
            val = String.valueOf(cnt);

        }else if("notEmpty".equals(type)){
            //非空值统计
            List<Criteria> emptyList = new ArrayList<>();
            // A not-equal-null condition excludes missing fields too. This count is therefore the
            // complement of the "empty" count over the same base criteria.
            emptyList.add(new Criteria(field).ne(null));
            emptyList.add(new Criteria(field).ne(""));
            emptyList.add(new Criteria(field).ne(new ArrayList<>()));
            criteriaList.add(new Criteria().andOperator(emptyList));
            Criteria criteria =new Criteria();
            criteria.andOperator(criteriaList);
            Query query = new Query(criteria);
            CommonUtils.logInfo("MongoDB statisticalValue 查询条件: {}", query);
            long cnt = mongoTemplate.count(query, table);
            val = String.valueOf(cnt);

        }else {
            //多值统计，使用聚合查询
            String alias = "val";
            AggregationOperation group = null;
            AggregationOperation match = null;
            if(criteriaList.size()>0){
                Criteria criteria =new Criteria();
                criteria.andOperator(criteriaList);
                match = Aggregation.match(criteria);
            }
            // Converting to decimal makes numbers stored as text compare numerically. The values
            // "9" and "10" give a max of 10, where a string comparison would give "9".
            AggregationExpression expression =ConvertOperators.Convert.convertValueOf(field).to("decimal");
            if ("max".equals(type)) {
                group = Aggregation.group().max(expression).as(alias);
            } else if ("min".equals(type)) {
                group = Aggregation.group().min(expression).as(alias);
            } else if ("avg".equals(type)) {
                group = Aggregation.group().avg(expression).as(alias);
            } else if ("sum".equals(type)) {
                group = Aggregation.group().sum(expression).as(alias);
            }
            if(group!=null) {
                Aggregation aggregation;
                if(match !=null){
                    aggregation = Aggregation.newAggregation(match,group);
                }else{
                    aggregation = Aggregation.newAggregation(group);
                }
                AggregationResults<Map> results = mongoTemplate.aggregate(aggregation, table, Map.class);
                // With no _id in the group stage there is one result row, or none when nothing
                // matches. When nothing matches, the method returns null instead of "0".
                for (Map res : results.getMappedResults()) {
                    Object obj = res.get(alias);
                    if (obj != null) {
                        val = obj.toString();
                    }
                }
            }
        }
        return val;
    }

    @Override
    public String getFieldSummaryVal(DesignForm designForm, String field, String type, DesformSuperQuery superQuery,String username) {
        ListViewModel listViewModel =  this.queryListViewInfo(designForm,superQuery.getListViewId(),username);
        String desformCode = designForm.getDesformCode();
        List<Criteria> criteriaList = this.getQueryCriterias(username,designForm,superQuery,listViewModel);
        String val = this.statisticalValue(desformCode,field,type,criteriaList);
        return val;
    }

    @Override
    public void resetOrder(JSONObject jsonObject) {
        JSONArray array = jsonObject.getJSONArray("list");
        if(array!=null && array.size()>0){
            Query query = null;
            Update update = new Update();
            for(int i=0;i<array.size();i++){
                JSONObject json = array.getJSONObject(i);
                String id = json.getString("id");
                query = Query.query(Criteria.where("_id").is(id));
                update.set("seq",json.getInteger("seq"));
                mongoTemplate.updateFirst(query,update,collectionName);
            }
        }
    }

    /**
     * 获取分组查询条件
     *
     * @param groupField
     * @param value
     * @return
     */
    private DesformSuperQuery getGroupQuery(String groupField, String value) {
        DesformSuperQuery query = new DesformSuperQuery();
        query.setMatchType(MatchTypeEnum.AND);
        QueryRuleEnum rule = QueryRuleEnum.EQ;
        if (oConvertUtils.isEmpty(value)) {
            rule = QueryRuleEnum.EMPTY;
        }
        SuperQueryItem item = new SuperQueryItem(WidgetTypes.INPUT.getType(), groupField, value, rule);
        query.add(item);
        return query;
    }

    /**
     * 获取对应分组的字典数据列表
     *
     * @param groupList
     * @param fieldOption
     * @return
     */
    private List<CardData> getCardDataList(List<DictCount> groupList, FieldOption fieldOption) {
        if (groupList != null && groupList.size() > 0) {
            String dictTable = fieldOption.getDictTable();
            String dictText = fieldOption.getDictText();
            String dictCode = fieldOption.getDictCode();
            List<String> codeList = groupList.stream().map(i -> i.getValue()).collect(Collectors.toList());
            List<DictModel> dictList = null;
            if (WidgetTypes.LINK_RECORD.getType().equals(fieldOption.getType())) {
                dictList = this.queryMongoTableAsDict(fieldOption,null,null);
            } else if (WidgetTypes.SWITCH.getType().equals(fieldOption.getType())) {
                dictList = this.getSwitchDictList(fieldOption);
            } else if (WidgetTypes.TABLE_DICT.getType().equals(fieldOption.getType())) {
                if(oConvertUtils.isNotEmpty(dictTable) && oConvertUtils.isNotEmpty(dictCode) && oConvertUtils.isNotEmpty(dictText)){
                    // With database scope, the SQL lookup is restricted to the group codes and
                    // sorted by text descending. Otherwise all codes are joined with commas, for
                    // example "a,b", and sent to the report API.
                    if("database".equals(fieldOption.getQueryScope())){
                        dictList = this.queryTableDictDataBySqlInjection(dictTable,dictText,dictCode,codeList,dictText,"desc");
                    }else {
                        String dataList = "";
                        if(codeList !=null && codeList.size()>0){
                            dataList = String.join(",",codeList);
                        }
                        dictList = onlineBaseExtApi.cgreportGetDataPackage(dictTable, dictText, dictCode, dataList);
                    }
                }
            } else if (oConvertUtils.isNotEmpty(dictTable) && oConvertUtils.isNotEmpty(dictCode) && oConvertUtils.isNotEmpty(dictText)) {
                //使用数据库按分组值过滤
                dictList = this.queryTableDictDataBySqlInjection(dictTable, dictText, dictCode, codeList, dictText, "desc");
            } else if (oConvertUtils.isNotEmpty(dictCode)) {
                dictList = sysBaseApi.getDictItems(dictCode);
            }else{
            	dictList = getDictListByStaticOptions(fieldOption);
            }
            // Only a null dictionary triggers these errors. Static options and switches return
            // empty lists, which give cards without titles. A single group whose value is empty
            // means no row has a value in the group field.
            if(dictList == null) {
            	if(codeList == null || codeList.size() == 0) {
            		throw new JeecgBootException("无数据，请添加数据后查询！");
            	}else {
            		if(codeList.size()==1 && oConvertUtils.isEmpty(codeList.get(0))) {
            			throw new JeecgBootException("分组字段无数据，请添加数据后查询！");
            		}else {
            			throw new JeecgBootException("获取字典数据异常,请检查配置");
            		}
            	}
            }
            List<CardData> list = new ArrayList<>();

            for (DictCount dc : groupList) {
                CardData cardData = new CardData();
                cardData.setCount(dc.getCount());
                cardData.setValue(dc.getValue());
                for (DictModel dt : dictList) {
                    if (dt.getValue().equals(dc.getValue())) {
                        cardData.setTitle(dt.getText());
                        break;
                    }
                }
                list.add(cardData);
            }
            return list;
        }
        return null;
    }
    
    
    /**
     * 获取options 字典选项
     * @param fieldOption
     * @return
     */
    private List<DictModel> getDictListByStaticOptions(FieldOption fieldOption){
    	String staticOptions = fieldOption.getStaticOptions();
        List<DictModel> list = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(staticOptions)) {
            JSONArray array = JSONArray.parseArray(staticOptions);
            for(int i=0;i<array.size();i++) {
            	JSONObject json = array.getJSONObject(i);
            	if(json != null) {
					String value = json.getString("value");
					list.add(new DictModel(value, value));
            	}
            }
        }
        return list;
    }

    /**
     * 获取开关选项字典
     * @param fieldOption
     * @return
     */
    private List<DictModel> getSwitchDictList(FieldOption fieldOption) {
        String staticOptions = fieldOption.getStaticOptions();
        List<DictModel> list = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(staticOptions)) {
            JSONArray array = JSONArray.parseArray(staticOptions);
            list.add(new DictModel(array.getString(0), "开"));
            list.add(new DictModel(array.getString(1), "关"));
        }
        return list;
    }

    /**
     * 获取分组字段配置
     *
     * @param groupField
     * @param designForm
     * @return
     */
    private FieldOption getCardGroupField(String groupField, DesignForm designForm) {
        if("create_by".equalsIgnoreCase(groupField) || "update_by".equalsIgnoreCase(groupField)){
            return FieldOption.getSystemPersonField(groupField);
        }else if("bpm_status".equalsIgnoreCase(groupField)){
            return FieldOption.getSystemBpmStatusField(groupField);
        }
        String jsonStr = designForm.getDesformDesignJson();
        if (oConvertUtils.isNotEmpty(jsonStr)) {
            //遍历设计器Json 获取 左右筛选字段返回
            JSONObject col = JSON.parseObject(jsonStr);
            FieldOption fieldOption = this.getFieldOption(groupField, col);
            return fieldOption;
        }
        return null;
    }

    /**
     * 组装查询条件
     * @return
     */
    @Override
    public Query getQuery(String username,DesignForm designForm,DesformSuperQuery superQuery, ListViewModel listViewModel) {
        List<Criteria> criteriaList = this.getQueryCriterias(username,designForm,superQuery,listViewModel);
        //所有条件关键字(全局,数据权限,高级查询)，左侧分组，分组条件，列表筛选条件
        Criteria criteria;
        if(criteriaList.size()>0){
            criteria =new Criteria();
            criteria.andOperator(criteriaList);
            Query query = new Query(criteria);
            CommonUtils.logInfo("MongoDB 查询条件: {}", query);
            return query;
        }
        return null;
    }

    /**
     * 组装查询条件
     * @param username
     * @param designForm
     * @param superQuery
     * @param listViewModel
     * @return
     */
    @Override
    public List<Criteria> getQueryCriterias(String username, DesignForm designForm, DesformSuperQuery superQuery, ListViewModel listViewModel) {
        String designFormCode = designForm.getDesformCode();
        //组装系统注入条件
        List<Criteria> criteriaList = this.geSystemtInjectionQueryCriterias(username, designForm, superQuery.getParameterMap(), listViewModel);
        //所有条件关键字(全局,数据权限,高级查询)，左侧分组，分组条件，列表筛选条件
        //添加高级查询条件
        Criteria superQueryCriteria = DesformQueryUtils.getCriteria(superQuery);
        if(superQueryCriteria != null){
            criteriaList.add(superQueryCriteria);
        }
        return criteriaList;
    }

    /**
     * 组装系统注入查询条件
     * @param username
     * @param designForm
     * @param parameterMap
     * @param listViewModel
     * @return
     */
    @Override
    public List<Criteria> geSystemtInjectionQueryCriterias(String username, DesignForm designForm,  Map<String, String[]> parameterMap, ListViewModel listViewModel) {
        List<Criteria> criteriaList = new ArrayList<>();
        String code = designForm.getDesformCode();
        String delFlagValue = DesformQueryUtils.getParamValue("del_flag", parameterMap);
        // Without a del_flag parameter, only rows marked DATA_EXIST are seen. A given value must
        // be an integer string, because Integer.parseInt throws NumberFormatException on anything
        // else.
        if (oConvertUtils.isEmpty(delFlagValue)) {
            Criteria delFlagCriteria = new Criteria("del_flag").is(DesformConstant.DATA_EXIST);
            criteriaList.add(delFlagCriteria);
        } else {
            Criteria delFlagCriteria = new Criteria("del_flag").is(Integer.parseInt(delFlagValue));
            criteriaList.add(delFlagCriteria);
        }
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        //如果低代码ID不为空，则需要进行数据权限查询
        String appId = DesformQueryUtils.getParamValue("appId", parameterMap);
        if(oConvertUtils.isNotEmpty(appId)){
            // The read-scope lookup runs only when an appId parameter is present. It uses the
            // Shiro principal's id, so it expects a logged-in user. When no auth record exists, or
            // the record allows reading all, no owner condition is added.
            LowAppFormAuthRecordModel readAuth = lowAppBaseApi.getLowAppReadAuth(sysUser.getId(), appId, code, "read");
            if(readAuth!=null && !readAuth.isReadAll()) {
            	List<String> roleCodeList = sysBaseApi.getRolesByUsername(username);
            	List<String> departIdList = sysBaseApi.getDepartIdsByUsername(username);
                //添加可读数据范围
                Criteria ownerCriteria = DesformQueryUtils.getOwnerCriteria(designForm, username, roleCodeList, departIdList);
                criteriaList.add(ownerCriteria);
            }
        }
        //关键字自动查询全局字段，取字段列表的前5个字段
        List<FieldOption> top5List = listViewModel.getFieldList();
        Criteria keywordCriteria = DesformQueryUtils.getKeywordCriteria(top5List,parameterMap);
        if (keywordCriteria != null) {
            criteriaList.add(keywordCriteria);
        }
        //如果是卡片视图，需要添加分组条件
        if("card".equals(listViewModel.getType())){
            DesformSuperQuery groupQuery = listViewModel.getGroupQuery();
            if(groupQuery !=null && groupQuery.getQueryItems().size()>0) {
                Criteria groupCriteria = DesformQueryUtils.getCriteria(groupQuery);
                if (groupCriteria != null) {
                    criteriaList.add(groupCriteria);
                }
            }
        }
        //日历视图根据开始时间字段和结束时间字段加条件
        if("calendar".equals(listViewModel.getType())){
            List<CalendarColumn> calendarColumnList = listViewModel.getCalendarColumnList();
            if(calendarColumnList !=null && calendarColumnList.size()>0) {
                Criteria calendarCriteria = DesformQueryUtils.getCalendarDateFieldCriteria(calendarColumnList,parameterMap);
                if(calendarCriteria !=null) {
                    criteriaList.add(calendarCriteria);
                }
            }
        }
        //数据权限过滤查询
        DesformSuperQuery authQuery = designFormAuthService.queryAuthData(code,username);
        // Permission items come from the form code and username. The returned query is expected to
        // be non-null, and an empty item list adds nothing.
        if(authQuery.getQueryItems().size()>0){
            Criteria authCriteria = DesformQueryUtils.getCriteria(authQuery);
            if(authCriteria != null) {
                criteriaList.add(authCriteria);
            }
        }
        // 筛选查询 列表界面的查询条件
        if(listViewModel.getSuperQuery()!=null) {
            Criteria filterCriteria = DesformQueryUtils.getCriteria(listViewModel.getSuperQuery());
            if(filterCriteria !=null) {
                criteriaList.add(filterCriteria);
            }
        }
        //缓存的查询存储集
        List<Map<String, Object>> list = listViewModel.getQueryList();
        // The stored query list is combined with the request parameters before it becomes
        // criteria. The true flag passed to getCriteria differs from the plain call used for the
        // other queries.
        DesformSuperQuery baseQuery = DesformQueryUtils.getDesformSuperQuery(list,parameterMap);
        Criteria baseQueryCriteria = DesformQueryUtils.getCriteria(baseQuery,true);
        if(baseQueryCriteria!=null) {
            criteriaList.add(baseQueryCriteria);
        }
        if(oConvertUtils.isNotEmpty(listViewModel.getLeftFilterField())) {
            //如果开启了左侧筛选 把筛选参数转为筛选条件加入 并直接返回
            String field = listViewModel.getLeftFilterField();
            if (parameterMap != null) {
                List<SuperQueryItem> leftFilterItems = new ArrayList<>();
                // Only the parameter named exactly like the left-filter field is used. Its values
                // are joined into one equality item, so ["a","b"] becomes "a,b". A blank joined
                // value adds nothing. Either way the loop stops at that key.
                for (String key : parameterMap.keySet()) {
                    if (!key.equals(field)) {
                        continue;
                    }
                    String[] values = parameterMap.get(field);
                    if (values != null && values.length > 0) {
                        String value = String.join(",", values);
                        if (value.trim().length() > 0) {
                            leftFilterItems.add(new SuperQueryItem(WidgetTypes.INPUT.getType(), field, value, QueryRuleEnum.EQ));
                        }
                        break;
                    }
                }
                if (leftFilterItems.size() > 0) {
                    DesformSuperQuery leftFilter = new DesformSuperQuery();
                    leftFilter.setMatchType(MatchTypeEnum.AND);
                    leftFilter.setQueryItems(leftFilterItems);
                    Criteria leftFilterCriteria = DesformQueryUtils.getCriteria(leftFilter);
                    if (leftFilterCriteria != null) {
                        criteriaList.add(leftFilterCriteria);
                        // The early return gives the same list as reaching the end of the method.
                        return criteriaList;
                    }
                }

            }

        }
		return criteriaList;
    }

    @Override
    public String statisticalValue(String table, String field, String type, Criteria queryCriteria) {
        String val = null;
        Criteria criteria =new Criteria();
        List<Criteria> criteriaList = new ArrayList<>();
        criteriaList.add(queryCriteria);
        if("empty".equals(type)){
            //空值统计
            List<Criteria> emptyList = new ArrayList<>();
            emptyList.add(new Criteria(field).is(null));
            emptyList.add(new Criteria(field).is(""));
            emptyList.add(new Criteria(field).is(new ArrayList<>()));
            criteriaList.add(new Criteria().orOperator(emptyList));
            criteria.andOperator(criteriaList);
            Query query = new Query(criteria);
            CommonUtils.logInfo("MongoDB statisticalValue 查询条件: {}", query);
            long cnt = mongoTemplate.count(query, table);
            val = String.valueOf(cnt);

        }else if("notEmpty".equals(type)){
            //非空值统计
            List<Criteria> emptyList = new ArrayList<>();
            emptyList.add(new Criteria(field).ne(null));
            emptyList.add(new Criteria(field).ne(""));
            emptyList.add(new Criteria(field).ne(new ArrayList<>()));
            criteriaList.add(new Criteria().andOperator(emptyList));
            criteria.andOperator(criteriaList);
            Query query = new Query(criteria);
            CommonUtils.logInfo("MongoDB statisticalValue 查询条件: {}", query);
            long cnt = mongoTemplate.count(query, table);
            val = String.valueOf(cnt);

        }else {
            //多值统计，使用聚合查询
            String alias = "val";
            AggregationOperation group = null;
            AggregationOperation match = Aggregation.match(queryCriteria);
            AggregationExpression expression =ConvertOperators.Convert.convertValueOf(field).to("decimal");
            if ("max".equals(type)) {
                group = Aggregation.group().max(expression).as(alias);
            } else if ("min".equals(type)) {
                group = Aggregation.group().min(expression).as(alias);
            } else if ("avg".equals(type)) {
                group = Aggregation.group().avg(expression).as(alias);
            } else if ("sum".equals(type)) {
                group = Aggregation.group().sum(expression).as(alias);
            }
            if(group!=null) {
                Aggregation aggregation;
                if(match !=null){
                    aggregation = Aggregation.newAggregation(match,group);
                }else{
                    aggregation = Aggregation.newAggregation(group);
                }
                AggregationResults<Map> results = mongoTemplate.aggregate(aggregation, table, Map.class);
                for (Map res : results.getMappedResults()) {
                    Object obj = res.get(alias);
                    if (obj != null) {
                        val = obj.toString();
                    }
                }
            }
        }
        return val;
    }

    @Override
	public List<Criteria> addExpandParametersQueryCriterias(List<Criteria> criteriaList, DesformExtentdParam desformExtentdParam) {
		if(oConvertUtils.isNotEmpty(desformExtentdParam.getExcludeIds())) {
    		List<?> excludeIdsList = Arrays.asList(desformExtentdParam.getExcludeIds().split(","));
    		if(!CollectionUtils.isEmpty(excludeIdsList)) {
    			 Criteria excludeIdsCriteria = new Criteria("_id").nin(excludeIdsList);
    			 criteriaList.add(excludeIdsCriteria);
    		}
    	}
		Map<String, String[]> parameterMap = desformExtentdParam.getParameterMap();
		if(parameterMap == null || parameterMap.isEmpty()) {
			return criteriaList;
		}
		for(String field : parameterMap.keySet()) {
			if("id".equals(field)) {
				String[] values = parameterMap.get(field);
				if (values != null && values.length > 0) {
					String valuesJoinStr = String.join(",", values);
			        Criteria idsCriteria = new Criteria("_id").in(valuesJoinStr.split(","));
			        criteriaList.add(idsCriteria);
			    }
				break;
			}
		}
		return criteriaList;
	}

	@Override
	public Criteria getQueryCriteriasGroup(String username, DesignForm designForm,
			DesformSuperQueryGroup desformSuperQueryGroup, ListViewModel listViewModel,
			DesformExtentdParam desformExtentdParam) {

        List<DesformSuperQuery> superQueryGroupList = desformSuperQueryGroup.getSuperQueryGroup();
        Criteria criteriaGroup = new Criteria();
        List<Criteria> criteriaGroupList = new ArrayList<>();
        for(DesformSuperQuery superQuery : superQueryGroupList) {
        	List<Criteria> criteriaList = DesformQueryUtils.getCriteriaList(superQuery,false);
        	if(!CollectionUtils.isEmpty(criteriaList)) {
        		if(MatchTypeEnum.AND.equals(superQuery.getMatchType())) {
            		criteriaGroupList.add(new Criteria().andOperator(criteriaList));
            	}else {
            		criteriaGroupList.add(new Criteria().orOperator(criteriaList));
            	}
        	}
        }
        if(!CollectionUtils.isEmpty(criteriaGroupList)) {
        	if(MatchTypeEnum.AND.equals(desformSuperQueryGroup.getMatchType())) {
        		criteriaGroup.andOperator(criteriaGroupList);
        	}else {
        		criteriaGroup.orOperator(criteriaGroupList);
        	}
        }
        Criteria criteriaAll = new Criteria();
        List<Criteria> criteriaAllList = new ArrayList<>();
        List<Criteria> systemInjectionCriteriaList =this.geSystemtInjectionQueryCriterias(username, designForm, desformExtentdParam.getParameterMap(), listViewModel);
        List<Criteria> finalCriteriaList = this.addExpandParametersQueryCriterias(systemInjectionCriteriaList, desformExtentdParam);
        // The system criteria always include del_flag, so this list is non-empty. The result
        // always has the form group AND (system AND extra).
        if(!CollectionUtils.isEmpty(finalCriteriaList)) {
        	criteriaAllList.add(criteriaGroup);
            criteriaAllList.add(new Criteria().andOperator(finalCriteriaList));
            criteriaAll.andOperator(criteriaAllList);
        }
    	return criteriaAll;
	}

	@Override
	public void deleteFormViewData(String designFormCode) {
        Query query = new Query();
        query.addCriteria(Criteria.where("desform_code").is(designFormCode));
        mongoTemplate.remove(query, "design_form_list_view");

        String entityField = "designFormCode";
        Query query2 = new Query();
        query2.addCriteria(Criteria.where(entityField).is(designFormCode));
        mongoTemplate.remove(query2, "design_form_list_view_button");
        //删除列表图配置
        Query query31 = new Query();
        query31.addCriteria(Criteria.where(entityField).is(designFormCode));
        mongoTemplate.remove(query31, "design_form_list_chart_config");

        String code = "code";
        Query query41 = new Query();
        query41.addCriteria(Criteria.where(code).is(designFormCode));
        mongoTemplate.remove(query41, "design_form_list_super_query");
	}

	@Override
	public List<DesignFormViewVo> queryListViewByCode(List<String> codeList) {
		if(codeList != null && codeList.size() > 0) {
			List<DesignFormViewVo> result = new ArrayList<DesignFormViewVo>();
			Query query = new Query();
	        query.addCriteria(Criteria.where("desform_code").in(codeList));
	        Sort sort = Sort.by(new Sort.Order(Sort.Direction.ASC, "seq"));
	        query.with(sort);
	        List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, collectionName);
	        if(list != null && list.size() > 0) {
	        	for (JSONObject json : list) {
	        		String name = json.getString("name");
					String type = json.getString("type");
	        		ObjectId id = (ObjectId) json.get("_id");
	        		String designFormCode = json.getString("desform_code");
	        		DesignFormViewVo vo = new DesignFormViewVo(id.toString(), type, name);
	        		vo.setDesignFormCode(designFormCode);
	        		result.add(vo);
				}
	        }
	        return result;
		}
		return null;
	}

	@Override
	public void completeDataForDelFlag() {
		//查询所有表单编码
		List<DesignForm> formList = designFormMapper.selectList(new QueryWrapper<DesignForm>());
		// Form codes come from the relational form table, and each code is also the name of that
		// form's data collection.
		List<String> tableNameList = formList.stream().map(i -> i.getDesformCode()).collect(Collectors.toList());
		//补偿更新表单对应的mongo表
		//使用mongoTemplate求出所有的collections
		Set<String> collectionNames = mongoTemplate.getCollectionNames();
		// The query matches documents without del_flag, so del_flag is set to 0 only on those
		// rows. Only collections whose name equals a form code are touched.
		Query query = new Query(Criteria.where("del_flag").exists(false));
        Update update = new Update().set("del_flag", 0);
		for(String table : collectionNames){
			// indexOf scans the code list once for each collection. Names must match exactly, so
			// collections that are not forms are left alone.
			if(tableNameList.indexOf(table)>=0){
				mongoTemplate.updateMulti(query, update, table);
			}
		}
	}

	@Override
	public Map<String, String> copyDesignFormMongo(String originCode, String copyCode) {
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		if (sysUser == null) {
			log.error("表单设计器操作高级查询数据，获取用户信息为空!");
		}
		// Copied buttons and super queries are recorded as created by the current Shiro user, so
		// the method expects a logged-in caller.
		String username = sysUser.getUsername();
		//按钮部分
		ButtonInfo button = new ButtonInfo(originCode);
		Example<ButtonInfo> buttonExample = Example.of(button);
		List<ButtonInfo> buttonList = designFormListButtonDao.findAll(buttonExample);
		Map<String,String> buttonIdMapping = new HashMap<>();
		if(buttonList != null && buttonList.size() > 0) {
			for (ButtonInfo json : buttonList) {
				String originId = json.getId();
				String copyId = IdWorker.getIdStr();
				//对ID进行记录和替换
				buttonIdMapping.put(originId,copyId);
				json.setId(copyId);
				json.setCreateBy(username);
				json.setCreateTime(new Date());
				json.setDesignFormCode(copyCode);
			}
		}
		designFormListButtonDao.saveAll(buttonList);

		// 视图和按钮关联的更新
		Query viewQuery = new Query(Criteria.where("desform_code").is(originCode));
		List<JSONObject> viewList = mongoTemplate.find(viewQuery, JSONObject.class, "design_form_list_view");
		Map<String,String> viewIdMapping = new HashMap<>();
		if (viewList != null && viewList.size() > 0) {
			for (JSONObject json : viewList) {
				// getString turns the stored ObjectId into its hex string, which matches the key
				// format used in viewIdMapping and the view ids that settings hold.
				String originId = json.getString("_id");
				// 删除_id字段，由MongoDB自动生成
				json.remove("_id");
				json.put("desform_code",copyCode);
				Object buttons = json.get("buttonList");
				if(buttons!=null) {
					List<String> buttonIdList = (List<String>) buttons;
					// Button ids without a copy are dropped from the view's list, not kept as
					// references to the source form's buttons.
					List<String> copyButtonIdList = this.getCopyIdListByMapping(buttonIdList,buttonIdMapping);
					json.put("buttonList",copyButtonIdList);
				}
				JSONObject temp = mongoTemplate.insert(json, "design_form_list_view");
				// 获取新插入文档的_id并转换为字符串
				ObjectId copyViewId = (ObjectId)temp.get("_id");
				viewIdMapping.put(originId,copyViewId.toString());
			}
		}

		// 设置部分
		List<DesformSetting> settingList = designFormSettingService.listByDesformCode(originCode);
		if(settingList != null && settingList.size() > 0){
			for(DesformSetting json : settingList){
				// Clearing _id lets the batch save store each setting as a new document instead of
				// overwriting the source form's setting.
				json.set_id(null);
				json.setDesformCode(copyCode);
				List<String> viewIds = json.getViewIds();
				List<String> copyViewIds = this.getCopyIdListByMapping(viewIds,viewIdMapping);
				json.setViewIds(copyViewIds);
			}
		}
		designFormSettingService.saveBatch(settingList);

		//高级查询部分
		ExampleMatcher matcher = ExampleMatcher.matching().withIgnorePaths("selected", "myself"); // selected和myself不参与比较
		Example<SuperQuery> example = Example.of(new SuperQuery(originCode),matcher);
		List<SuperQuery> queryList = designFormListSuperQueryDao.findAll(example);
		if(queryList != null && queryList.size() > 0){
			for(SuperQuery json : queryList){
				json.setCreateBy(username);
				json.setId(IdWorker.getIdStr());
				json.setCode(copyCode);
			}
		}
		designFormListSuperQueryDao.saveAll(queryList);

		return viewIdMapping;
	}

	@Override
	public Map<String, String> backupDesignFormMongo(String formCode, String backupKey, String type) {
		//1.按钮部分
		String newCode = LowAppCopyUtil.getBackupValue(formCode,backupKey,type);
		if("cover".equals(type)){
			Query buttonDeleteQuery = new Query(Criteria.where("designFormCode").is(newCode));
			mongoTemplate.remove(buttonDeleteQuery, "design_form_list_view_button");
		}
		ButtonInfo button = new ButtonInfo(formCode);
		Example<ButtonInfo> buttonExample = Example.of(button);
		List<ButtonInfo> buttonList = designFormListButtonDao.findAll(buttonExample);
		if(buttonList != null && buttonList.size() > 0) {
			for (ButtonInfo json : buttonList) {
				String newId = LowAppCopyUtil.getBackupValue(json.getId(),backupKey,type);
				json.setId(newId);
				json.setDesignFormCode(newCode);
				String processId = json.getProcessId();
				if(oConvertUtils.isNotEmpty(processId)) {
					String newProcessId = LowAppCopyUtil.getBackupValue(processId,backupKey,type);
					json.setProcessId(newProcessId);
				}
			}
		}
		designFormListButtonDao.saveAll(buttonList);

		//2.回退视图部分
		if("cover".equals(type)){
			Query viewDeleteQuery = new Query(Criteria.where("desform_code").is(newCode));
			mongoTemplate.remove(viewDeleteQuery, "design_form_list_view");
		}
		Query viewQuery = new Query(Criteria.where("desform_code").is(formCode));
		List<JSONObject> viewList = mongoTemplate.find(viewQuery, JSONObject.class, "design_form_list_view");
		if (viewList != null && viewList.size() > 0) {
			for (JSONObject json : viewList) {
				String originId = json.getString("_id");
				String newId = LowAppCopyUtil.getBackupValue(originId,backupKey,type);
				// In "cover" mode the mapped id must be a 24-hex-character string, because it is
				// turned into an ObjectId. Other modes store it as a plain string _id, which
				// getAllView already handles.
				if(type.equals("cover")) {
					json.put("_id",new ObjectId(newId));
				} else {
					json.put("_id",newId);
				}
				json.put("desform_code",newCode);
				// insert fails on a duplicate _id. A view id that already exists under the derived
				// code, outside "cover" mode, therefore stops the backup partway through.
				mongoTemplate.insert(json, "design_form_list_view");
			}
		}

		// 3.回退设置部分
		if("cover".equals(type)){
			Query settingDeleteQuery = new Query(Criteria.where("desformCode").is(newCode));
			mongoTemplate.remove(settingDeleteQuery, "design_form_setting");
		}
		List<DesformSetting> settingList = designFormSettingService.listByDesformCode(formCode);
		if(settingList != null && settingList.size() > 0){
			for(DesformSetting json : settingList){
				String newId = LowAppCopyUtil.getBackupValue(json.get_id(),backupKey,type);
				json.set_id(newId);
				json.setDesformCode(newCode);
			}
		}
		designFormSettingService.saveBatch(settingList);

		//4.回退高级查询部分
		if("cover".equals(type)){
			Query superQueryDeleteQuery = new Query(Criteria.where("code").is(newCode));
			mongoTemplate.remove(superQueryDeleteQuery, "design_form_list_super_query");
		}
		ExampleMatcher matcher = ExampleMatcher.matching().withIgnorePaths("selected", "myself"); // selected和myself不参与比较
		Example<SuperQuery> example = Example.of(new SuperQuery(formCode),matcher);
		List<SuperQuery> queryList = designFormListSuperQueryDao.findAll(example);
		if(queryList != null && queryList.size() > 0){
			for(SuperQuery json : queryList){
				String newId = LowAppCopyUtil.getBackupValue(json.getId(),backupKey,type);
				json.setId(newId);
				json.setCode(newCode);
			}
		}
		designFormListSuperQueryDao.saveAll(queryList);

		//5.回退列表图部分
		if("cover".equals(type)){
			Query chartDeleteQuery = new Query(Criteria.where("designFormCode").is(newCode));
			mongoTemplate.remove(chartDeleteQuery, "design_form_list_chart_config");
		}
		Query query = new Query(Criteria.where("designFormCode").is(formCode));
		List<DesignFormListChartConfig> chartList = mongoTemplate.find(query, DesignFormListChartConfig.class, "design_form_list_chart_config");
		if(chartList != null && chartList.size() > 0){
			for(DesignFormListChartConfig json : chartList){
				String newId = LowAppCopyUtil.getBackupValue(json.getId(),backupKey,type);
				json.setId(newId);
				json.setDesignFormCode(newCode);
			}
		}
		designFormListChartConfigDao.saveAll(chartList);
		return null;
	}

	@Override
	public void deleteDesignFormMongoConfig(String designFormCode){
		Query buttonDeleteQuery = new Query(Criteria.where("designFormCode").is(designFormCode));
		mongoTemplate.remove(buttonDeleteQuery, "design_form_list_view_button");

		Query viewDeleteQuery = new Query(Criteria.where("desform_code").is(designFormCode));
		mongoTemplate.remove(viewDeleteQuery, "design_form_list_view");

		Query settingDeleteQuery = new Query(Criteria.where("desformCode").is(designFormCode));
		mongoTemplate.remove(settingDeleteQuery, "design_form_setting");

		Query superQueryDeleteQuery = new Query(Criteria.where("code").is(designFormCode));
		mongoTemplate.remove(superQueryDeleteQuery, "design_form_list_super_query");

		Query chartDeleteQuery = new Query(Criteria.where("designFormCode").is(designFormCode));
		mongoTemplate.remove(chartDeleteQuery, "design_form_list_chart_config");
	}

	/**
	 * 根据按钮id集合和按钮ID映射，返回映射后的按钮ID集合
	 * @param idList
	 * @param idMapping
	 * @return
	 */
	private List<String > getCopyIdListByMapping(List<String> idList,Map<String, String> idMapping){
		List<String> copyList = new ArrayList<>();
		for(String key : idList){
			String mappingId = idMapping.get(key);
			if(mappingId != null) {
				copyList.add(mappingId);
			}
		}
		return copyList;
	}

	/**
	 * 查表
	 * @param table
	 * @param text
	 * @param code
	 * @param codeList
	 * @param orderField
	 * @param orderType
	 * @return
	 */
	private List<DictModel> queryTableDictDataBySqlInjection(String table, String text, String code, List<String> codeList, String orderField, String orderType) {
		SqlInjectionUtil.filterContent(new String[]{table, text, code, orderField, orderType});
		table = SqlInjectionUtil.getSqlInjectTableName(table);
		text = SqlInjectionUtil.getSqlInjectField(text);
		code = SqlInjectionUtil.getSqlInjectField(code);
		orderField = SqlInjectionUtil.getSqlInjectField(orderField);
		orderType = SqlInjectionUtil.getSqlInjectField(orderType);
		return designFormMapper.queryTableDictData(table, text, code, codeList, orderField, orderType);
	}

}

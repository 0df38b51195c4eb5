package org.jeecg.modules.online.desform.mongo.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.mongodb.client.result.UpdateResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.bson.Document;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstant;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.service.IDataMongoCurdService;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformQueryUtils;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.DesformOperationEnum;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.transl.TranslateItem;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.aggregation.GroupOperation;
import org.springframework.data.mongodb.core.aggregation.MatchOperation;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Design form data service backed by MongoDB.
 */

@Slf4j
@Service("designFormDataMongoServiceImpl")
@Primary
public class DesignFormDataMongoServiceImpl implements IDesignFormDataService {

    @Lazy
    @Autowired
    private IDesignFormService designFormService;
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    IDataMongoCurdService dataMongoCurdService;

    @Autowired
    @Lazy
    private ISignalProcessStartApi signalProcessStartApi;

    private void jmReportDataFilter(JSONObject data, List<DesformWidget> widgetList) {
        // This loops over a copy of the key set because the loop removes keys and adds renamed
        // keys. The copy also means a renamed key is never visited a second time.
        for (String key : new ArrayList<String>(data.keySet())) {
            // A null widget list keeps every key and only applies the renaming. Otherwise, keys
            // with no matching widget model are dropped.
            if (widgetList != null && !widgetModelContains(widgetList, key)) {
                data.remove(key);
            } else {
                // 替换积木报表不支持的特殊符号
                String replaceKey = key;
                replaceKey = DesformUtils.replaceSpecialSymbolsForJimu(replaceKey);
                // The value is put under the new key before the old key is removed. If the new key
                // already exists, its value is overwritten.
                if (!key.equals(replaceKey)) {
                    Object temp = data.get(key);
                    data.put(replaceKey, temp);
                    data.remove(key);
                }
            }
        }
    }

    private boolean widgetModelContains(List<DesformWidget> widgetList, String key) {
        for (DesformWidget widget : widgetList) {
            if (widget.getModel().equals(key)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, List<DictModel>> translateColumns(List<TranslateItem> translateDataList) {
        Map<String, List<DictModel>> translateMap = new HashMap<>(10);
        List<TranslateItem> userTransDataList = new ArrayList<>();
        List<TranslateItem> departDataList = new ArrayList<>();

        for (TranslateItem transItem : translateDataList) {
            WidgetTypes type = transItem.getType();
            transItem.getCustomReturnField();
            if (type == WidgetTypes.SELECT_USER) {
                userTransDataList.add(transItem);
            } else if (type == WidgetTypes.SELECT_DEPART) {
                departDataList.add(transItem);
            }
        }

        // Users are looked up once by id and once by username, because each item's return field
        // decides which column its stored values refer to.
        if (userTransDataList.size() > 0) {
            List<JSONObject> userQueryList = new ArrayList<>();
            String ids = getTranslateValsByCustomReturnField(userTransDataList, "id");
            if (oConvertUtils.isNotEmpty(ids)) {
                userQueryList.addAll(sysBaseApi.queryUsersByIds(ids));
            }
            String usernames = getTranslateValsByCustomReturnField(userTransDataList, "username");
            if (oConvertUtils.isNotEmpty(usernames)) {
                userQueryList.addAll(sysBaseApi.queryUsersByUsernames(usernames));
            }
            packageOptionsPutTranslateMap(translateMap, userTransDataList, userQueryList, "realname");
        }
        if (departDataList.size() > 0) {
            List<JSONObject> departQueryList = new ArrayList<>();
            String ids = getTranslateValsByCustomReturnField(departDataList, "id");
            if (oConvertUtils.isNotEmpty(ids)) {
                departQueryList.addAll(sysBaseApi.queryDepartsByIds(ids));
            }
            String orgCodes = getTranslateValsByCustomReturnField(departDataList, "orgCode");
            if (oConvertUtils.isNotEmpty(orgCodes)) {
                departQueryList.addAll(sysBaseApi.queryDepartsByOrgcodes(orgCodes));
            }

            packageOptionsPutTranslateMap(translateMap, departDataList, departQueryList, "departName");
        }

        return translateMap;
    }

    private DesignForm getDesignFormByCode(String desformCode) {
        return designFormService.getByCode(desformCode);
    }

    /**
     * This joins the values of every item with the given return field. For example, items with
     * [a,b] and [c] give "a,b,c", and duplicates are kept. It returns "" when there are none,
     * which callers use to skip the lookup.
     */
    private String getTranslateValsByCustomReturnField(List<TranslateItem> transDataList, String customReturnField) {
        List<String> values = new ArrayList<>();
        for (TranslateItem transItem : transDataList) {
            if (customReturnField.equals(transItem.getCustomReturnField())) {
                values.addAll(transItem.getDataList());
            }
        }
        if (values.size() == 0) {
            return "";
        } else {
            return StringUtils.join(values, ",");
        }
    }

    /**
     * Each data value adds at most one DictModel, from the first query row that matches, even if
     * the id and username lookups returned the same row twice. Values with no match add nothing,
     * so a key can be missing from the map.
     */
    private void packageOptionsPutTranslateMap(Map<String, List<DictModel>> translateMap, List<TranslateItem> translateDataList, List<JSONObject> queryDataList, String textLabel) {
        for (TranslateItem transItem : translateDataList) {
            for (String data : transItem.getDataList()) {
                for (JSONObject queryData : queryDataList) {
                    // Each item is matched on its own return field, so a user loaded by username
                    // only matches items whose return field is "username".
                    String value = queryData.getString(transItem.getCustomReturnField()); // 可能是 id、username 或 orgCode
                    if (value != null && value.equals(data)) {
                        String text = queryData.getString(textLabel);
                        List<DictModel> list = translateMap.computeIfAbsent(transItem.getKey(), k -> new ArrayList<>());
                        list.add(new DictModel(value, text));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public List<DesignFormData> queryByCode(String desformCode) {
        return list(desformCode, new Query());
    }

    @Override
    public List<JSONObject> listFieldById(String desformCode, String id, String fieldKeys, DesformSuperQuery superQuery) {
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单不存在", CommonConstant.SC_INTERNAL_NOT_FOUND_404);
        }
        if(superQuery == null){
            superQuery = new DesformSuperQuery();
        }
        // This set tracks the requested ids that the query did not return. Each one still gets a
        // record holding only "id", added after the found records. Repeated ids collapse into one
        // entry.
        Set<String> idSet = new HashSet<>(Arrays.asList(id.split(",")));
        //1.组装查询条件
        String[] fields = null;
        if (oConvertUtils.isNotEmpty(fieldKeys)) {
            fields = fieldKeys.split(",");
        }
        superQuery.add(new SuperQueryItem("string", "_id", id, QueryRuleEnum.IN));
        //2.根据查询条件查询数据
        List<DesignFormData> list = this.list(desformCode, superQuery);
        List<DesignFormData> newList = new ArrayList<>();
        List<JSONObject> result = new ArrayList<>();
        for (DesignFormData data : list) {
            DesignFormData newData = new DesignFormData();
            newData.setId(data.getId());
            JSONObject desformData;
            //3.根据指定字段过滤数据
            if (fields != null) {
                desformData = new JSONObject();
                for (String field : fields) {
                    desformData.put(field, data.getDesformData().get(field));
                }
            } else {
                // Without a field list, the stored desformData object itself is returned, so the
                // "id" put below is written into it.
                desformData = data.getDesformData();
            }
            newData.setDesformData(desformData);
            newList.add(newData);
            desformData.put("id", data.getId());
            result.add(desformData);
            idSet.remove(data.getId());
        }
        for(String tempId:idSet){
            JSONObject record = new JSONObject();
            record.put("id", tempId);
            result.add(record);
        }
        // newList holds the same desformData objects as result, so any change made to them here
        // shows in the returned records.
        translateListData(designForm, newList);
        return result;
    }

    @Override
    public Page<DesignFormData> page(Page<DesignFormData> page, String desformCode, DesformSuperQuery superQuery) {
        // 条件构造器，拼接查询条件
        Query query = DesformQueryUtils.fillMongoQuery(superQuery);
        return page(page, desformCode, query);
    }

    private Page<DesignFormData> page(Page<DesignFormData> page, String desformCode, Query query) {
        int pageNo = (int) page.getCurrent();
        int pageSize = (int) page.getSize();
        // Page numbers are 1-based, and the cast to long before multiplying keeps a large page
        // number from overflowing int. For example, page 3 with size 20 skips 40 documents.
        long skip = ((long) (pageNo - 1)) * pageSize;
        // 分页查询
        if (query == null) {
            query = new Query();
        }
        // The total is counted before skip and limit are added to this same query object, so it
        // covers every match and not just the current page.
        long count = mongoTemplate.count(query, desformCode);
        page.setTotal(count);
        query.skip(skip).limit(pageSize);
        DesformQueryUtils.withSortByOrders(page.orders(), query);
        log.debug("mongodb 查询条件，desformCode：{}，query：{}", desformCode, query);
        List<Document> pageList = mongoTemplate.find(query, Document.class, desformCode);
        log.info("mongodb 查询结果： pageList size:" + pageList.size());
        log.debug("mongodb 查询结果： pageList :" + pageList.toString());
        List<DesignFormData> records = pageList.stream().map((document) -> new DesignFormData(desformCode, document)).collect(Collectors.toList());
        page.setRecords(records);
        return page;
    }

    /**
     * COUNT runs a plain count. The other operations match and then group with no key, which
     * yields a single document whose "value" holds the result. Null is returned when nothing
     * matches or the operation is not handled.
     */
    private Object operation(String desformCode, DesformOperationEnum operationType, String operationField, Criteria groupCriteria) {
        String valueKey = "value";
        GroupOperation groupOperation = null; // 聚合操作
        switch (operationType) {
            case COUNT:
                Query query = new Query();
                if (groupCriteria != null) {
                    query.addCriteria(groupCriteria);
                }
                return mongoTemplate.count(query, desformCode);
            case MAX:
                groupOperation = Aggregation.group().max(operationField).as(valueKey);
                break;
            case MIN:
                groupOperation = Aggregation.group().min(operationField).as(valueKey);
                break;
            case AVG:
                groupOperation = Aggregation.group().avg(operationField).as(valueKey);
                break;
            case SUM:
                groupOperation = Aggregation.group().sum(operationField).as(valueKey);
                break;
        }
        if (groupOperation != null) {
            MatchOperation match = Aggregation.match(groupCriteria);
            Aggregation agg = Aggregation.newAggregation(new AggregationOperation[]{match, groupOperation});
            AggregationResults<Document> result = mongoTemplate.aggregate(agg, desformCode, Document.class);
            if (result.getUniqueMappedResult() != null) {
                return result.getUniqueMappedResult().get(valueKey);
            }
        }
        return null;
    }

    @Override
    public DesignFormData getById(String desformCode, String id) {
        // An empty id returns null instead of throwing, the same as a missing document.
        if (oConvertUtils.isEmpty(id)) {
            log.warn("Id must not be null!");
            return null;
        }
        Document document = mongoTemplate.findById(id, Document.class, desformCode);
        if (document == null) {
            return null;
        }
        log.debug(" mongodb 查询单条数据： getById jsonData :" + document.toString());

        return new DesignFormData(desformCode, document);
    }

    @Override
    public DesignFormData getDataWithDictText(String desformCode, String id) {
        if (oConvertUtils.isEmpty(id)) {
            log.warn("Id must not be null!");
            return null;
        }
        DesignForm designForm = designFormService.getByCode(desformCode);
        if (designForm == null) {
            return null;
        }
        Document document = mongoTemplate.findById(id, Document.class, desformCode);
        if (document == null) {
            return null;
        }
        log.debug(" mongodb 查询单条数据： getDataWithDictText jsonData :" + document.toString());
        DesignFormData data = new DesignFormData(desformCode, document);

        translateOneData(designForm, data);
        return data;
    }

    @Override
    public List<DesignFormData> getByIds(String desformCode, java.util.Collection<String> idList) {
        // An empty input returns null, not an empty list. Callers must check for null.
        if (CollectionUtils.isEmpty(idList)) {
            log.warn("IdList must not be null!");
            return null;
        }
        Query query = Query.query(Criteria.where("_id").in(idList));
        List<Document> dataList = mongoTemplate.find(query, Document.class, desformCode);
        return dataList.stream().map((document) -> new DesignFormData(desformCode, document)).collect(Collectors.toList());
    }

    @Override
    public boolean save(String desformCode, DesignFormData entity) {
        return dataMongoCurdService.save(desformCode, entity);
    }

    @Override
    public boolean saveBatch(String desformCode, Collection<DesignFormData> entityList) {
        // Processes are started only if at least one entity was saved, but they then start for
        // every flagged entity in the list.
        boolean flag = dataMongoCurdService.saveBatch(desformCode, entityList) > 0;
        if (flag) {
            for (DesignFormData data : entityList) {
                try {
                    // 触发流程
                    if (data.isTriggerProcess()) {
                        log.info(" 批量触发简流事件 formKey={}，action={},data={}", desformCode, "add", data);
                        String action = "add";
                        signalProcessStartApi.signalStartProcess(action, data.getId(), null, desformCode, data.getCreateBy());
                    }
                } catch (NoSuchBeanDefinitionException e) {
                    log.warn("不支持低代码模式，触发流程！");
                }
            }
        }
        return flag;
    }

    @Override
    public boolean updateById(DesignFormData entity) {
        String desformCode = entity.getDesformCode();
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("表单编码不能为空");
        }
        return dataMongoCurdService.update(desformCode, entity);
    }

    @Override
    public boolean updateBatchById(List<DesignFormData> entityList) {
        if (entityList.size() == 0) {
            return false;
        }
        // The form code of the first entity is used for the whole batch. An empty list returns
        // false before this point.
        String desformCode = entityList.get(0).getDesformCode();
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("表单编码不能为空");
        }
        dataMongoCurdService.updateBatch(desformCode, entityList);
        return false;
    }

    @Override
    public boolean removeById(String desformCode, java.io.Serializable id) {
        return dataMongoCurdService.delete(desformCode, id.toString());
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean removeLogicallyById(String desformCode, java.io.Serializable id) {
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("必须传递 desformCode");
        }
        // 查询表设计器
        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }
        // The record is loaded before the update, because the link update and the process signal
        // need its content.
        DesignFormData oldDesignFormData = this.getById(desformCode, id.toString());
        if (oldDesignFormData == null) {
            throw new JeecgBootException("未找到对应实体");
        }

        Query query = Query.query(Criteria.where("_id").is(id.toString()));
        Update update = new Update().set("del_flag", DesformConstant.DATA_DELETE);
        // modifiedCount stays 0 when the record is already marked deleted, because setting the
        // same value changes nothing. In that case no links are updated and no process is started.
        UpdateResult result = mongoTemplate.updateFirst(query, update, desformCode);
        if (result.getModifiedCount() > 0) {
            // 表单关联记录，修改相关表单控件记录
            JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
            JSONArray designList = designJson.getJSONArray("list");

            Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);

            linkRecordTwoWay(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), oldDesignFormData, null, "LOGIC_DELETE");
            
            final String action = "delete";
            signalStartProcess(action, oldDesignFormData, desformCode, true);
            return true;
        }
        return false;
    }

    @Override
    public boolean removeBatchLogicallyByIds(String desformCode, List<String> idList) {
        // The two-argument form always triggers processes.
        return this.removeBatchLogicallyByIds(desformCode, idList, true);
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public boolean removeBatchLogicallyByIds(String desformCode, List<String> idList, Boolean isTriggerProcess) {
        if (oConvertUtils.isEmpty(desformCode)) {
            throw new JeecgBootException("必须传递 desformCode");
        }
        // 查询表单设计器
        DesignForm designForm = getDesignFormByCode(desformCode);
        if (designForm == null) {
            throw new JeecgBootException("表单设计器（" + desformCode + "）不存在");
        }
        // 查询表单原内容
        List<DesignFormData> dataList = this.getByIds(desformCode, idList);
        // When none of the ids exist, nothing is updated and this still counts as success.
        if (dataList == null || dataList.isEmpty()) {
            return true;
        }
        Query query = Query.query(Criteria.where("_id").in(idList));
        Update update = new Update().set("del_flag", DesformConstant.DATA_DELETE);
        // Without a logged-in principal, only the delete time is recorded.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (sysUser != null) {
            update.set("delete_by", sysUser.getUsername());
            update.set("delete_by_dictText", sysUser.getRealname());
        }
        update.set("delete_time", new Date());
        UpdateResult result = mongoTemplate.updateMulti(query, update, desformCode);
        // One modified document is enough to pass this check. Links and processes then run for
        // every loaded record, including ones that were already marked deleted.
        if (result.getModifiedCount() > 0) {
            // 表单关联记录，修改相关表单控件记录
            JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
            JSONArray designList = designJson.getJSONArray("list");

            Map<WidgetTypes, List<JSONObject>> specialWidgets = getSpecialWidgets(designList);

            for (DesignFormData oldDesignFormData : dataList) {
                linkRecordTwoWay(desformCode, specialWidgets.get(WidgetTypes.LINK_RECORD), oldDesignFormData, null, "LOGIC_DELETE");
                if (isTriggerProcess) {
                    final String action = "delete"; // 操作类型
                    signalStartProcess(action, oldDesignFormData, desformCode, true);
                }
            }
            return true;
        }
        return false;
    }

}

/*
 * Stores and queries design-form list views in the MongoDB collection design_form_list_view, and
 * runs grouped counts and summary statistics over each form's data collection, which is named by
 * the form's desform code. View documents are JSON objects keyed by _id and ordered within a form
 * by a 1-based seq field, which getNextSeq, resetOrder and sortView maintain. Filters for grouping
 * and statistics come from the list-view service as Criteria lists, which are joined with AND
 * before counting or aggregating. The interface methods at the end delegate to the public view
 * helpers, and deleteViewConfigByCode clears a form's views, buttons, chart configs and
 * super-query records together.
 */
package org.jeecg.modules.online.desform.datafactory.impl.mongo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.CommonUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.source.MongoDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.vo.SuperQuerySqlConditions;
import org.jeecg.modules.online.desform.datafactory.inter.dao.IDesformViewDao;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mapper.DesignFormMapper;
import org.jeecg.modules.online.desform.mongo.model.DictCount;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.mongo.model.ListViewModel;
import org.jeecg.modules.online.desform.mongo.model.SummaryModel;
import org.jeecg.modules.online.desform.mongo.service.IDesignFormListViewService;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQuery;
import org.jeecg.modules.online.desform.vo.query.DesformSuperQueryGroup;
import org.jeecg.modules.online.desform.vo.query.params.DesformExtentdParam;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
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
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring registers this bean only when the MongoDataFactory condition matches, under the name
 * desformViewDaoMongoImpl.
 */
@Conditional(MongoDataFactory.class)
@Component("desformViewDaoMongoImpl")
@Slf4j
public class MongoDesformViewDao implements IDesformViewDao {
    /**
     * Name of the collection holding view documents; every view read and write in this class uses
     * it, except the literal in deleteViewConfigByCode.
     */
    static String viewCollection = "design_form_list_view";

    @Autowired
    private MongoTemplate mongoTemplate;
    /**
     * Injected as a lazy proxy, so the real service bean is resolved on first use rather than at
     * construction.
     */
    @Lazy
    @Autowired
    private IDesignFormListViewService listViewService;
    @Autowired
    private DesignFormMapper designFormMapper;

    /**
     * Counts the view documents whose desform_code equals the given code; zero when the form has
     * none.
     */
    @Override
    public long countView(String desformCode) {
        Query query = new Query();
        query.addCriteria(Criteria.where("desform_code").is(desformCode));

        return mongoTemplate.count(query, viewCollection);
    }

    @Override
    public Integer getNextSeq(String desformCode) {
        // Loads all views of the form sorted by seq descending and uses the first; for example,
        // views with seq 1, 2 and 4 give 5. A form with no views starts at 1.
        Query query = new Query();
        query.addCriteria(Criteria.where("desform_code").is(desformCode));
        Sort sort = Sort.by(new Sort.Order(Sort.Direction.DESC, "seq"));
        query.with(sort);
        List<JSONObject> list = mongoTemplate.find(query, JSONObject.class, viewCollection);
        if(CollectionUtils.isEmpty(list)) {
            return 1;
        }
        Integer seq = list.get(0).getInteger("seq");
        seq+= 1;
        return seq;
    }

	@Override
	public void resetOrder(JSONObject jsonObject) {
        // Expects a "list" array of objects carrying "id" and "seq"; an absent or empty list
        // leaves the database untouched.
        JSONArray array = jsonObject.getJSONArray("list");
        if(CollectionUtils.isEmpty(array)) {
            return;
        }
        // A single Update is reused; each pass overwrites its seq value before the write, so every
        // document gets its own entry's seq.
        Update update = new Update();
        for(int i=0;i<array.size();i++) {
            JSONObject json = array.getJSONObject(i);
            String id = json.getString("id");
            Query query = Query.query(Criteria.where("_id").is(id));
            update.set("seq", json.getInteger("seq"));
            mongoTemplate.updateFirst(query, update, viewCollection);
        }
	}

    /**
     * 插入式排序
     * @param id 当前视图ID
     * @param after 目标视图ID
     */
    @Override
    public void sortView(String id, String after) {
        // 1、查当前视图
        JSONObject targetView = mongoTemplate.findById(id, JSONObject.class, viewCollection);
        // An unknown id ends the call without changing any order.
        if (targetView == null) return;
        String code = targetView.getString("desform_code");
        // 2、查所有同表单视图，并按 seq 升序
        Query query = new Query();
        query.addCriteria(Criteria.where("desform_code").is(code));
        query.with(Sort.by(Sort.Direction.ASC, "seq"));
        // Loaded ascending by seq so list positions match the current display order.
        List<JSONObject> allViews = mongoTemplate.find(query, JSONObject.class, viewCollection);
        // 3、把刚移动的项目从原位置移除
        allViews.removeIf(v -> {
            Object objId = v.get("_id");
            return objId != null && id.equals(objId.toString());
        });
        // 4、插入到指定位置
        if (!"first".equals(after)) {
            // 找到后者的索引，插入到它后面
            int insertIndex = -1;
            for (int i = 0; i < allViews.size(); i++) {
                Object objId = allViews.get(i).get("_id");
                if (objId != null && after.equals(objId.toString())) {
                    insertIndex = i + 1;
                    break;
                }
            }
            // When the anchor id is not among the form's views, the moved view goes to the end.
            allViews.add(insertIndex >= 0 ? insertIndex : allViews.size(), targetView);
        } else {
            // 插入开头
            allViews.add(0, targetView);
        }
        // 5、按新顺序更新 seq
        for (int i = 0; i < allViews.size(); i++) {
            Object objId = allViews.get(i).get("_id");
            if (objId == null) continue;
            Query q = Query.query(Criteria.where("_id").is(objId.toString()));
            mongoTemplate.updateFirst(q, new Update().set("seq", i + 1), viewCollection);
        }
    }

    @Override
    public List<JSONObject> getAllViewByCodeList(List<String> codeList) {
        Query query = new Query();
        query.addCriteria(Criteria.where("desform_code").in(codeList));
        Sort sort = Sort.by(new Sort.Order(Sort.Direction.ASC, "seq"));
        query.with(sort);
        // Views of all listed forms come back in one list sorted only by seq, so views of
        // different forms interleave.
        return mongoTemplate.find(query, JSONObject.class, viewCollection);
    }

    @Override
    public List<DictCount> getGroupData(DesignForm designForm, String leftFilterField,
                                        String username, ListViewModel listViewModel,
                                        DesformSuperQuery superQuery, List<String> groupTypes) {
        // Alias under which the group stage stores each bucket's document count.
        String count = "total";
        String designFormCode = designForm.getDesformCode();
        if(superQuery == null) {
            superQuery = new DesformSuperQuery();
        }
        // Filters built from the user, the form, the super query and the view; the optional type
        // filter below is appended to the same list.
        List<Criteria> criteriaList = listViewService.getQueryCriterias(username, designForm, superQuery, listViewModel);
        // 根据用户选择的过滤类型进行查询
        if(!CollectionUtils.isEmpty(groupTypes)) {
            criteriaList.add(Criteria.where(leftFilterField).in(groupTypes));
        }

        Criteria criteria = new Criteria();
        // All filters are joined with AND in one match stage, then documents are grouped by the
        // filter field's value and counted.
        AggregationOperation matchOperation = Aggregation.match(criteria.andOperator(criteriaList));
        AggregationOperation groupOperation =
                Aggregation.group(leftFilterField).count().as(count);
        Aggregation aggregation =
                Aggregation.newAggregation(matchOperation, groupOperation);
        // The aggregation runs on the collection named by the form code, which holds the form's
        // data.
        AggregationResults<JSONObject> out =
                mongoTemplate.aggregate(aggregation, designFormCode, JSONObject.class);
        List<DictCount> list = new ArrayList<>();
        // Collects the counts of documents whose grouped value is null, blank or an array with no
        // usable entries.
        DictCount emptyDictData = new DictCount("", 0L);
        for(JSONObject json : out) {
        	Object val = json.get("_id");
        	// For an array-valued field the group key is the whole array, so the count is spread
        	// over each distinct non-blank element. Example: groups ["a","b"] with 3 and ["a"]
        	// with 2 give a = 5 and b = 3.
        	if (val instanceof Collection) {
        	    List<String> valList = ((Collection<?>) val).stream()
                        .filter(Objects::nonNull)
                        .map(Object::toString)
                        .filter(oConvertUtils::isNotEmpty)
                        .distinct()
                        .collect(Collectors.toList());
                if (valList.isEmpty()) {
                    emptyDictData.addCount(json.getLong(count));
                    continue;
                }
                for (String value : valList) {
                    accumulateCount(list, value, json.getLong(count));
                }
                continue;
            }

            // Scalar values are added as separate entries without merging into existing ones.
            String value = val != null ? val.toString() : null;
            if(oConvertUtils.isEmpty(value)) {
                emptyDictData.addCount(json.getLong(count));
                continue;
            }
            list.add(new DictCount(value, json.getLong(count)));
        }
        // 空字典的数据放到分组列表的最后
        if(emptyDictData.getCount() > 0) list.add(emptyDictData);
        return list;
    }

    @Override
    public long getGroupDataTotal(DesignForm designForm,
                                  String username, ListViewModel listViewModel,
                                  DesformSuperQuery superQuery,
                                  List<DictCount> groupDataList) {
        if(superQuery == null) {
            superQuery = new DesformSuperQuery();
        }
        // Uses the same filters as getGroupData but without the type filter, so the total covers
        // all group buckets; groupDataList does not enter the query.
        List<Criteria> criteriaList = listViewService.getQueryCriterias(username, designForm, superQuery, listViewModel);
        Criteria criteria = new Criteria();
        Query query = new Query(criteria.andOperator(criteriaList));
        return mongoTemplate.count(query, designForm.getDesformCode());
    }

    /**
     * 累加同一值的分组计数，不存在时新增
     */
    private void accumulateCount(List<DictCount> list, String value, long count) {
        for (DictCount dictCount : list) {
            if (value.equals(dictCount.getValue())) {
                dictCount.addCount(count);
                return;
            }
        }
        list.add(new DictCount(value, count));
    }

    /**
     * 解析字典来自表的字典
     *
     * @param orderType 排序类型
     * @param codeList 查询指定 value
     */
    @Override
    public List<DictModel> queryTableAsDict(FieldOption fieldOption, String orderType, List<String> codeList) {
        // The dictionary lives in a MongoDB collection whose name and text field come from the
        // field option.
        String table = fieldOption.getDictTable();

        // 获取字典表的数据，按字典文本字段排序
        Query query = new Query();
        Sort.Direction  direction = Sort.Direction.ASC;
        // Any orderType other than "desc", including null, sorts ascending.
        if ("desc".equals(orderType)) direction = Sort.Direction.DESC;
        Sort sort = Sort.by(new Sort.Order(direction, fieldOption.getDictText()));
        query.with(sort);
        // Loads the whole dictionary collection; filtering by codeList happens in memory
        // afterwards.
        List<JSONObject> dataList = mongoTemplate.find(query, JSONObject.class, table);
        if (CollectionUtils.isEmpty(dataList)) {
            // 若无数据，则直接返回空集合
            return new ArrayList<>();
        }

        String textField = fieldOption.getDictText();
        List<DictModel> list = new ArrayList<>();
        for (JSONObject json : dataList) {
            String text = json.getString(textField);
            // The document _id serves as the dictionary value and the text field as its label.
            String code = json.getString("_id");
            // An empty or null codeList means no filtering and every entry is returned.
            if (CollectionUtils.isEmpty(codeList)) {
                list.add(new DictModel(code, text));
                continue;
            }
            boolean flag = false;
            // Null codes in codeList never match; matching entries keep the sort order of the
            // query rather than the order of codeList.
            for (String temp: codeList) {
                if (temp != null && temp.equals(code)) {
                    flag = true;
                    break;
                }
            }
            if (flag) list.add(new DictModel(code, text));
        }
        return list;
    }

    @Override
    public String getFieldSummaryVal(DesignForm designForm, String fieldName, String sType,
                                     DesformSuperQueryGroup superQueryGroup,
                                     ListViewModel listViewModel,
                                     DesformExtentdParam extendParams) {
        String desformCode = designForm.getDesformCode();
        String username = extendParams.getUsername();
        // The query group yields a single Criteria, which goes through the overload that wraps it
        // in a one-element list.
        Criteria criteria = listViewService.getQueryCriteriasGroup(username, designForm, superQueryGroup, listViewModel, extendParams);
        return statisticalValueByCriteria(desformCode, fieldName, sType, criteria);
    }

    /**
     * 已弃用
     */
    @Override
    @Deprecated
    public void fillSummaryValBatch(DesignForm designForm, List<SummaryModel> summaryList,
                                SuperQuerySqlConditions sqConditions,
                                DesformSuperQueryGroup superQueryGroup,
                                ListViewModel listViewModel,
                                DesformExtentdParam extendParams) {
        // Entries without a type are skipped and keep their previous value.
        if(CollectionUtils.isEmpty(summaryList)) return;
        for(SummaryModel sm : summaryList) {
            // 计算聚合值, 赋值到summaryList里面
            String type = sm.getType();
            if(oConvertUtils.isEmpty(type)) continue;
            String val = getFieldSummaryVal(designForm, sm.getField(), type, superQueryGroup, listViewModel, extendParams);
            sm.setVal(val);
        }
    }

    @Override
    public String statisticalValueByCriteria(String table, String field, String sType,
                                                    List<Criteria> queryCriteriaList) {
        String val = null;
        // Copied so the criteria added below never alter the caller's list.
        List<Criteria> criteriaList = new ArrayList<>(queryCriteriaList);
        // "empty" counts documents where the field is null or missing, an empty string, or an
        // empty array, combined with OR and ANDed with the query filters.
        if("empty".equals(sType)) {
            List<Criteria> emptyList = new ArrayList<>();
            emptyList.add(new Criteria(field).is(null));
            emptyList.add(new Criteria(field).is(""));
            emptyList.add(new Criteria(field).is(new ArrayList<>()));
            criteriaList.add(new Criteria().orOperator(emptyList));
            Criteria criteria = new Criteria();
            criteria.andOperator(criteriaList);
            Query query = new Query(criteria);
            CommonUtils.logInfo("MongoDB statisticalValue 查询条件: {}", query);
            long cnt = mongoTemplate.count(query, table);
            val = String.valueOf(cnt);
        } else if("notEmpty".equals(sType)) {
            // "notEmpty" requires the field to differ from null, the empty string and the empty
            // array all at once.
            List<Criteria> emptyList = new ArrayList<>();
            emptyList.add(new Criteria(field).ne(null));
            emptyList.add(new Criteria(field).ne(""));
            emptyList.add(new Criteria(field).ne(new ArrayList<>()));
            criteriaList.add(new Criteria().andOperator(emptyList));

            Criteria criteria = new Criteria();
            criteria.andOperator(criteriaList);
            Query query = new Query(criteria);
            CommonUtils.logInfo("MongoDB statisticalValue 查询条件: {}", query);
            long cnt = mongoTemplate.count(query, table);
            val = String.valueOf(cnt);
        } else {
            String alias = "val";
            AggregationOperation group = null;
            AggregationOperation match = null;
            // With no filters the match stage is left out and the aggregation scans the whole
            // collection.
            if(!criteriaList.isEmpty()) {
                Criteria criteria = new Criteria();
                criteria.andOperator(criteriaList);
                match = Aggregation.match(criteria);
            }
            // 将字段转为decimal类型的值再聚合
            AggregationExpression expression = ConvertOperators.Convert.convertValueOf(field).to("decimal");
            // 判断sType查询统计数字: max/min/avg/sum
            if("max".equals(sType)) {
                group = Aggregation.group().max(expression).as(alias);
            } else if("min".equals(sType)) {
                group = Aggregation.group().min(expression).as(alias);
            } else if("avg".equals(sType)) {
                group = Aggregation.group().avg(expression).as(alias);
            } else if("sum".equals(sType)) {
                group = Aggregation.group().sum(expression).as(alias);
            }
            // An sType outside the handled values builds no group stage, so the method returns
            // null.
            if(group != null) {
                Aggregation aggregation;
                if(match != null) {
                    aggregation = Aggregation.newAggregation(match, group);
                } else {
                    aggregation = Aggregation.newAggregation(group);
                }
                AggregationResults<JSONObject> results =
                        mongoTemplate.aggregate(aggregation, table, JSONObject.class);
                // Grouping on a null key yields at most one result document; when no document
                // matches, none comes back and null is returned.
                for(JSONObject res : results.getMappedResults()) {
                    Object obj = res.get(alias);
                    if(obj != null) val = obj.toString();
                }
            }
        }
        return val;
    }

    @Override
    public String statisticalValueByCriteria(String table, String field,
                                                    String sType, Criteria groupCriteria) {
        // Lets callers pass one combined Criteria to the list-based implementation.
        return statisticalValueByCriteria(table, field, sType, Collections.singletonList(groupCriteria));
    }

    @Override
    public void deleteViewConfigByCode(String desformCode) {
        Query query = new Query();
        query.addCriteria(Criteria.where("desform_code").is(desformCode));
        // Views are matched by desform_code, while the button and chart-config collections below
        // use designFormCode and the super-query collection uses code.
        mongoTemplate.remove(query, "design_form_list_view");

        String entityField = "designFormCode";
        Query query2 = new Query();
        query2.addCriteria(Criteria.where(entityField).is(desformCode));
        mongoTemplate.remove(query2, "design_form_list_view_button");

        Query query3 = new Query();
        query3.addCriteria(Criteria.where(entityField).is(desformCode));
        // Chart configs are read before they are removed so their chartId values can be used to
        // delete the linked charts.
        List<Map> listView = mongoTemplate.find(query3, Map.class, "design_form_list_chart_config");
        for(Map map : listView) {
            if(map != null && map.containsKey("chartId")) {
                String chartId = (String) map.get("chartId");
                // A failing chart delete is logged and skipped so the remaining charts and the
                // Mongo cleanup still run.
                try {
                    designFormMapper.deleteFormViewChart(chartId);
                } catch (Exception e) {
                    log.error("删除表单视图右侧的图表配置异常，chartId: {}", chartId, e);
                }
            }
        }
        mongoTemplate.remove(query3, "design_form_list_chart_config");

        String code = "code";
        Query query4 = new Query();
        query4.addCriteria(Criteria.where(code).is(desformCode));
        mongoTemplate.remove(query4, "design_form_list_super_query");
    }

    /**
     * Returns null when no view has that _id.
     */
    public JSONObject getViewById(String id) {
        return mongoTemplate.findById(id, JSONObject.class, viewCollection);
    }

    public String insertView(JSONObject entity) {
        idFormater(entity);
        // Returns the _id of the stored document as a string.
        JSONObject obj = mongoTemplate.insert(entity, viewCollection);
        return obj.getString("_id");
    }
    public boolean saveView(JSONObject entity) {
        // save inserts or replaces by _id, and the result is reported as true without checking
        // what was written.
        mongoTemplate.save(entity, viewCollection);
        return true;
    }

    /**
     * 字段增量更新
     */
    public boolean patchView(String id, JSONObject updateEntity) {
        Query query = new Query(Criteria.where("_id").is(id));
        Set<String> set = updateEntity.keySet();
        Update update = new Update();
        for (String key : set) {
            // The key "id" is not written, so the document's _id is never changed by a patch.
            if ("id".equals(key)) continue;

            update.set(key, updateEntity.get(key));
        }

        UpdateResult result = mongoTemplate.updateFirst(query, update, viewCollection);
        // True only when a document changed; an unknown id, or values equal to those stored, give
        // false.
        return result.getModifiedCount() > 0;
    }

    @Override
    public boolean removeById(String id) {
        Query query = new Query();
        query.addCriteria(Criteria.where("_id").is(id));
        DeleteResult result = mongoTemplate.remove(query, viewCollection);
        // True when a view with that _id was deleted.
        return result.getDeletedCount() > 0;
    }

    @Override
    public List<JSONObject> selectList(String desformCode, String username) {
       // Gives the same result as the one-argument form; the username takes no part in the query.
       return selectList(desformCode);
    }

    @Override
    public List<JSONObject> selectList(String desformCode) {
        Query query = new Query();
        query.addCriteria(Criteria.where("desform_code").is(desformCode));
        // No sort is applied, so the order is whatever MongoDB returns.
        return mongoTemplate.find(query, JSONObject.class, viewCollection);
    }

    @Override
    public boolean updateIncremental(String id, JSONObject updateEntity) {
        // Sets only the supplied fields, unlike update, which replaces the whole document.
        return patchView(id, updateEntity);
    }
    @Override
    public boolean update(JSONObject entity) {
        return saveView(entity);
    }

    @Override
    public String save(JSONObject entity) {
        return insertView(entity);
    }

    @Override
    public JSONObject findById(String id) {
        return getViewById(id);
    }


}

/*
 * Serves relation report configurations: the CRUD and paging methods pass straight to the DAO,
 * while queryTableData reads report rows from MongoDB. queryTableData turns the request into an
 * aggregation pipeline, runs it against the collection the builder names, and takes a total count
 * and a list of rows from each non-empty result document. The rows are then sent to the desform
 * API for translation and have their dictionary text resolved. Any exception is logged, and
 * whatever the response map holds at that point is returned.
 */
package org.jeecg.modules.drag.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.modules.drag.config.page.DragPage;
import org.jeecg.modules.drag.dao.OnlDragTableRelationDao;
import org.jeecg.modules.drag.entity.OnlDragTableRelation;
import org.jeecg.modules.drag.service.IOnlDragTableRelationService;
import org.jeecg.modules.drag.util.DragPipelineBuilder;
import org.jeecg.modules.drag.vo.OnlDragTableRelationVo;
import org.jeecgframework.minidao.pojo.MiniDaoPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 关联报表配置服务实现类
 *
 */
@Service("onlDragTableRelationService")
public class OnlDragTableRelationServiceImpl implements IOnlDragTableRelationService {
    private static final Logger log = LoggerFactory.getLogger(OnlDragTableRelationServiceImpl.class);
    @Autowired
    private MongoTemplate mongoTemplate;
    @Autowired
    private OnlDragTableRelationDao onlDragTableRelationDao;
    @Autowired
    @Lazy
    private IDesformBaseApi desformBaseApi;

    /**
     * Paging is done entirely by the DAO query; the resulting MiniDaoPage is only wrapped in a
     * DragPage.
     */
    @Override
    public DragPage<OnlDragTableRelation> pageList(OnlDragTableRelation onlDragTableRelation,
                                                   Integer pageNo,
                                                   Integer pageSize) {
        MiniDaoPage page = onlDragTableRelationDao.getAll(onlDragTableRelation, pageNo, pageSize);
        return new DragPage<>(page);
    }

    @Override
    public Map<String, Object> queryTableData(OnlDragTableRelationVo requestBody) {
        // Keys put here are total, record and translateData; the map stays empty when there are no
        // header fields or when building or running the pipeline throws.
        Map<String, Object> map = new HashMap<>(2);
        try {
            if (!CollectionUtils.isEmpty(requestBody.getHeaderFields())) {
                // The builder returns the target collection name under tableName and the list of
                // aggregation operations under dbObjects.
                Map<String, Object> pipeline = DragPipelineBuilder.buildRelationPipeline(requestBody);
                String dataSource = pipeline.get("tableName").toString();
                Aggregation aggregation = Aggregation.newAggregation((List<AggregationOperation>) pipeline.get("dbObjects"));
                AggregationResults<JSONObject> aggregate = mongoTemplate.aggregate(aggregation, dataSource, JSONObject.class);
                List<JSONObject> results = aggregate.getMappedResults();
                JSONArray data = null;
                List<Map<String, Object>> record = new ArrayList<>(5);
                // Every non-empty result document supplies its own total and record arrays, so a
                // later document replaces the values taken from an earlier one.
                for (int i = 0; i < results.size(); i++) {
                    JSONObject curr = results.get(i);
                    if (!curr.isEmpty()) {
                        JSONArray totalArr = curr.getJSONArray("total");
                        data = curr.getJSONArray("record");
                        // Total falls back to 0 when the total array is missing or empty; for
                        // example, total [{count: 42}] gives 42.
                        Integer total = 0;
                        if (!CollectionUtils.isEmpty(totalArr) && totalArr.size() > 0) {
                            total = totalArr.getJSONObject(0).getInteger("count");
                            map.put("total", total);
                        }
                        map.put("total", total);
                    }
                }
                // Because of this inner try, the total already in the map survives a failure in
                // translation or dictionary resolution, but then record is not put.
                try {
                    if (!CollectionUtils.isEmpty(data)) {
                        // The collection name is also the key the desform API translates against.
                        JSONObject translateData = desformBaseApi.translateListDataByJsonArray(dataSource, data);
                        record = DragPipelineBuilder.resolveDictText(data);
                        map.put("translateData", translateData);
                    }
                    // When no rows came back, record is the empty list made earlier and
                    // translateData is left out.
                    map.put("record", record);
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return map;
    }

    @Override
    public List<Map<String, Object>> getFieldsById(String formId) {
        // The stored relation record is turned into field metadata by the pipeline builder.
        OnlDragTableRelation onlDragTableRelation = onlDragTableRelationDao.get(formId);
        return DragPipelineBuilder.buildRelationMetadata(onlDragTableRelation);
    }

    @Override
    public void save(OnlDragTableRelation onlDragTableRelation) {
        onlDragTableRelationDao.insert(onlDragTableRelation);
    }

    @Override
    public void updateById(OnlDragTableRelation onlDragTableRelation) {
        onlDragTableRelationDao.update(onlDragTableRelation);
    }

    @Override
    public void removeById(String id) {
        onlDragTableRelationDao.deleteById(id);
    }

    @Override
    public OnlDragTableRelation getById(String id) {
        return onlDragTableRelationDao.get(id);
    }
}

/*
 * Runs MongoDB aggregation queries for drag-designer charts and pivot tables and returns result
 * rows plus dictionary translations in a result map. queryMongodbData picks one of four handlers
 * from the aggregated.isAggregation flag and whether the chart name is "JPivotTable". The two
 * aggregation handlers look up a table relation by id, put its prebuilt stages ("dbObjects") ahead
 * of stages from AggregationPipelineBuilder, and run them through MongoTemplate against the
 * relation's table name. The two non-aggregation handlers run builder stages straight on the named
 * collection. Each handler turns result documents into row maps and hands them to translateData or
 * translateAggregatedData, which replace the list contents in place and add a "translateData"
 * entry.
 */
package org.jeecg.modules.drag.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.MongoCollection;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.modules.drag.constant.DragConstants;
import org.jeecg.modules.drag.aggregation.AggregationPipelineBuilder;
import org.jeecg.modules.drag.aggregation.TableMetaSql;
import org.jeecg.modules.drag.entity.OnlDragTableRelation;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.jeecg.modules.drag.service.IOnlDragMongodbService;
import org.jeecg.modules.drag.service.IOnlDragTableRelationService;
import org.jeecg.modules.drag.util.EmptyCheckUtil;
import org.jeecg.modules.drag.vo.OnlDragLoginUserVo;
import org.jeecg.modules.drag.vo.OnlDragTableRelationVo;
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

@Service("onlDragMongodbServiceImpl")
public class OnlDragMongodbServiceImpl implements IOnlDragMongodbService {

    private static final Logger log = LoggerFactory.getLogger(OnlDragMongodbServiceImpl.class);

    /**
     * Resolved lazily, so the bean is looked up on first use rather than when this service is
     * built; only the two translation methods call it.
     */
    @Autowired
    @Lazy
    private IDesformBaseApi desformBaseApi;

    /**
     * Supplies the relation record and its aggregation data map, which carries "tableName",
     * "aggregationDictFields" and the base stages under "dbObjects".
     */
    @Autowired
    private IOnlDragTableRelationService onlDragTableRelationService;

    /**
     * Used both for template aggregation and for raw collection access through the driver.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * A null or false isAggregation takes the non-aggregated path, where tableId is used directly
     * as a collection name. For example, isAggregation true with chartName "JPivotTable" goes to
     * handleTableAggregationForm. aggregated must be non-null, since getBoolean is called on it
     * first.
     */
    @Override
    public Map<String, Object> queryMongodbData(String tableId, String chartName, JSONObject queries,
                                                JSONObject aggregated, OnlDragLoginUserVo user) {
        Map<String, Object> resultMap = new HashMap<>(3);

        Boolean isAgg = aggregated.getBoolean("isAggregation");
        if (isAgg != null && isAgg) {
            if ("JPivotTable".equals(chartName)) {
                handleTableAggregationForm(tableId, queries, aggregated, resultMap, user);
            } else {
                handleAggregationForm(tableId, chartName, queries, aggregated, resultMap, user);
            }
        } else {
            if ("JPivotTable".equals(chartName)) {
                // This path replaces resultMap with the map getTableTotalData builds instead of
                // filling the one created above.
                resultMap = getTableTotalData(tableId, queries, aggregated, user);
            } else {
                handleDesignForm(tableId, chartName, queries, aggregated, resultMap, user);
            }
        }
        return resultMap;
    }

    /**
     * Rows come from the group key: each result's _id map becomes a row and gets its metric and
     * assist-metric fields copied in from the same document. Then comes dictionary translation,
     * then chart series. If the relation id is not found, resultMap is left empty.
     */
    @Override
    public void handleAggregationForm(String tableId, String chartName, JSONObject queries, JSONObject aggregated,
                                      Map<String, Object> resultMap, OnlDragLoginUserVo user) {
        try {
            AggregationOperation aggregateOperation;
            OnlDragTableRelation onlDragTableRelation = onlDragTableRelationService.getById(tableId);
            if (EmptyCheckUtil.isNotEmpty(onlDragTableRelation)) {
                OnlDragTableRelationVo tableRelationVo = new OnlDragTableRelationVo(onlDragTableRelation);
                Map<String, Object> aggregrationData = onlDragTableRelationService.getAggregationFactoryData(tableRelationVo);
                // aggregated is reassigned, so the later reads of "value" and "assistValue" see
                // the resolved field names.
                aggregated = AggregationPipelineBuilder.resolveCalculateFieldNames(aggregated, tableRelationVo);

                String tableNameForAgg = aggregrationData.get("tableName").toString();
                List<String> dictFields = (List<String>) aggregrationData.get("aggregationDictFields");
                List<AggregationOperation> aggregationOperationList = new ArrayList<>();
                List<AggregationOperation> initDocs = (List<AggregationOperation>) aggregrationData.get("dbObjects");
                aggregationOperationList.addAll(initDocs);

                // The dict fields are set on user before buildChartPipeline, which receives the
                // same user object.
                user.setAggregationDictFields(dictFields);

                List<Document> chartPipeline = AggregationPipelineBuilder.buildChartPipeline(queries, aggregated, user);
                List<AggregationOperation> newDocs = new ArrayList<>();
                // Each stage Document is wrapped as an operation that returns it unchanged
                // whatever the context; doc is a fresh variable per iteration, so each lambda
                // captures its own stage.
                for (Document doc : chartPipeline) {
                    aggregateOperation = context -> doc;
                    newDocs.add(aggregateOperation);
                }
                aggregationOperationList.addAll(newDocs);

                // Order matters: the relation's base stages run first and the chart stages work on
                // their output.
                Aggregation aggregation = Aggregation.newAggregation(aggregationOperationList.toArray(new AggregationOperation[]{}));
                TableMetaSql.logAggregation(tableNameForAgg, aggregation);

                AggregationResults<Document> groupResult = mongoTemplate.aggregate(aggregation, tableNameForAgg, Document.class);
                List<Map<String, Object>> rawData = new ArrayList<>(6);
                JSONArray metricSet = aggregated.getJSONArray("value");
                JSONArray assistMetricSet = aggregated.getJSONArray("assistValue");

                // Each row is the _id map of one result document, not a copy, so copied fields are
                // written into that map.
                Iterator<Document> iterator = groupResult.iterator();
                while (iterator.hasNext()) {
                    Document doc = iterator.next();
                    Map<String, Object> _id = doc.get("_id", Map.class);
                    metricSet.forEach(metric -> AggregationPipelineBuilder.copyDocumentField(doc, _id, metric));
                    AggregationPipelineBuilder.copyDocumentFields(assistMetricSet, doc, _id);
                    rawData.add(_id);
                }

                // Translation is skipped for an empty result, but chart series are still built
                // below from the empty list.
                if (!CollectionUtils.isEmpty(rawData)) {
                    translateAggregatedData(rawData, tableNameForAgg, resultMap, aggregrationData);
                }

                List<Map<String, Object>> chartData = AggregationPipelineBuilder.buildChartSeries(aggregated, rawData, chartName);
                // rawData is the same list translateAggregatedData filled in place, so it holds
                // the translated rows when put here.
                resultMap.put("rawData", rawData);
                resultMap.put("chartData", chartData);

            }
        } catch (OnlDragException e1) {
            log.error(e1.getMessage(), e1);
        } catch (ParseException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The pivot-table form of handleAggregationForm. The guard here is on the aggregation data
     * map, not on the relation record. It sets no dict fields on user, logs no pipeline and builds
     * no chartData; only rawData and translateData are produced.
     */
    @Override
    public void handleTableAggregationForm(String tableId, JSONObject queries, JSONObject aggregated,
                                           Map<String, Object> resultMap, OnlDragLoginUserVo user) {
        try {
            AggregationOperation aggregateOperation;
            OnlDragTableRelation onlDragTableRelation = onlDragTableRelationService.getById(tableId);
            OnlDragTableRelationVo tableRelationVo = new OnlDragTableRelationVo(onlDragTableRelation);
            Map<String, Object> aggregrationData = onlDragTableRelationService.getAggregationFactoryData(tableRelationVo);
            if (!CollectionUtils.isEmpty(aggregrationData)) {
                aggregated = AggregationPipelineBuilder.resolveCalculateFieldNames(aggregated, tableRelationVo);

                String tableNameForAgg = aggregrationData.get("tableName").toString();
                List<AggregationOperation> aggregationOperationList = new ArrayList<>();
                List<AggregationOperation> initDocs = (List<AggregationOperation>) aggregrationData.get("dbObjects");
                aggregationOperationList.addAll(initDocs);

                // buildTablePipeline is used here in place of buildChartPipeline, so the stages
                // are built for table output.
                List<Document> chartPipeline = AggregationPipelineBuilder.buildTablePipeline(queries, aggregated, user);
                List<AggregationOperation> newDocs = new ArrayList<>();
                for (Document doc : chartPipeline) {
                    aggregateOperation = context -> doc;
                    newDocs.add(aggregateOperation);
                }
                aggregationOperationList.addAll(newDocs);

                Aggregation aggregation = Aggregation.newAggregation(aggregationOperationList.toArray(new AggregationOperation[]{}));

                AggregationResults<Document> groupResult = mongoTemplate.aggregate(aggregation, tableNameForAgg, Document.class);
                List<Map<String, Object>> rawData = new ArrayList<>(6);
                Iterator<Document> iterator = groupResult.iterator();
                while (iterator.hasNext()) {
                    Document doc = iterator.next();
                    JSONArray metricSet = aggregated.getJSONArray("value");
                    Map<String, Object> _id;
                    // With metrics, a row is the _id map plus the metric fields. Without them, the
                    // whole document is copied into a new map; for example, {_id: {...}, name:
                    // "a"} gives a row with keys _id and name.
                    if (metricSet != null && metricSet.size() > 0) {
                        _id = doc.get("_id", Map.class);
                        metricSet.forEach(metric -> AggregationPipelineBuilder.copyDocumentField(doc, _id, metric));
                    } else {
                        _id = new HashMap<>();
                        for (String key : doc.keySet()) {
                            _id.put(key, doc.get(key));
                        }
                    }
                    rawData.add(_id);
                }

                // translateData puts rawData only when rows exist, so an empty result leaves no
                // "rawData" key.
                translateData(rawData, tableNameForAgg, resultMap);

            }
        } catch (OnlDragException e1) {
            log.error(e1.getMessage(), e1);
        } catch (ParseException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * No relation lookup happens here: tableName is the collection and the chart pipeline runs on
     * it alone.
     */
    @Override
    public void handleDesignForm(String tableName, String chartName, JSONObject queries, JSONObject aggregated,
                                 Map<String, Object> resultMap, OnlDragLoginUserVo user) {

        try {
            MongoCollection<Document> mongoCollection = mongoTemplate.getCollection(tableName);
            List<Document> docList = AggregationPipelineBuilder.buildChartPipeline(queries, aggregated, user);
            AggregationOperation aggregationOperation;
            List<AggregationOperation> aggList = new ArrayList<>();
            for (Document document : docList) {
                aggregationOperation = context -> document;
                aggList.add(aggregationOperation);
            }
            // This Aggregation is built only for logging; the query itself runs from docList
            // through the driver below.
            Aggregation aggregation = Aggregation.newAggregation(aggList);
            TableMetaSql.logAggregation(tableName, aggregation);

            AggregateIterable<Document> aggregate = mongoCollection.aggregate(docList);
            List<Map<String, Object>> rawData = new ArrayList<>(5);
            JSONArray metricSet = aggregated.getJSONArray("value");
            JSONArray assistMetricSet = aggregated.getJSONArray("assistValue");
            // Iterating the driver's result is what sends the pipeline to the server.
            for (Document doc : aggregate) {
                Map<String, Object> _id = doc.get("_id", Map.class);
                metricSet.forEach(metric -> AggregationPipelineBuilder.copyDocumentField(doc, _id, metric));
                AggregationPipelineBuilder.copyDocumentFields(assistMetricSet, doc, _id);
                rawData.add(_id);
            }
            // Translation runs before the series are built, so chartData is built from the
            // translated rows.
            translateData(rawData, tableName, resultMap);
            List<Map<String, Object>> chartData = AggregationPipelineBuilder.buildChartSeries(aggregated, rawData, chartName);
            resultMap.put("rawData", rawData);
            resultMap.put("chartData", chartData);
        } catch (OnlDragException e1) {
            log.error(e1.getMessage(), e1);
        } catch (ParseException e2) {
            e2.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same row building as the pivot branch of handleTableAggregationForm, but on a collection
     * named directly, with no base stages. Any exception is logged and the fresh map is returned
     * as filled so far.
     */
    @Override
    public Map<String, Object> getTableTotalData(String tableName, JSONObject queries, JSONObject aggregated, OnlDragLoginUserVo loginUser) {
        Map<String, Object> resultMap = new HashMap<>(3);
        try {
            MongoCollection<Document> mongoCollection = mongoTemplate.getCollection(tableName);
            List<Document> docList = AggregationPipelineBuilder.buildTablePipeline(queries, aggregated, loginUser);
            AggregateIterable<Document> result = mongoCollection.aggregate(docList);
            List<Map<String, Object>> rawData = new ArrayList<>(6);

            Iterator<Document> iterator = result.iterator();
            while (iterator.hasNext()) {
                Document doc = iterator.next();
                JSONArray metricSet = aggregated.getJSONArray("value");
                Map<String, Object> _id;
                if (metricSet != null && metricSet.size() > 0) {
                    _id = doc.get("_id", Map.class);
                    metricSet.forEach(metric -> AggregationPipelineBuilder.copyDocumentField(doc, _id, metric));
                } else {
                    _id = new HashMap<>();
                    for (String key : doc.keySet()) {
                        _id.put(key, doc.get(key));
                    }
                }
                rawData.add(_id);
            }
            translateData(rawData, tableName, resultMap);

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return resultMap;
    }

    /**
     * This method has no try block, so exceptions reach the caller. The pipeline is a soft-delete
     * $match, a $match built from equality filters, and an optional $project of the showFields.
     */
    @Override
    public Map<String, Object> getRawTableData(String tableName, JSONObject aggregated, JSONArray queries) {
        Map<String, Object> resultMap = new HashMap<>(3);
        MongoCollection<Document> mongoCollection = mongoTemplate.getCollection(tableName);
        JSONArray metricSet = aggregated.getJSONArray("showFields");
        List<Document> docList = new ArrayList<>(3);
        // Only documents whose del_flag equals the normal constant pass this first stage.
        docList.add(new Document("$match", new Document("del_flag", new Document("$eq", DragConstants.DEL_FLAG_NORMAL))));
        Document document = new Document();
        if (queries != null && queries.size() > 0) {
            queries.forEach(q -> {
                JSONObject jsonObject = (JSONObject) JSONObject.toJSON(q);
                String field = jsonObject.getString("field");
                Object fieldValue = jsonObject.get("fieldValue");
                // Filters are ANDed as plain equality; if the same field appears twice, append
                // overwrites it and the last value wins.
                document.append(field, new Document("$eq", fieldValue));
            });
        }
        // With no queries this $match document is empty and lets every remaining document through.
        docList.add(new Document("$match", document));
        // showFields must be present, since size() is called on it without a null check.
        if (metricSet.size() > 0) {
            Document projectDocument = new Document();
            metricSet.forEach(metric -> {
                JSONObject jsonObject = (JSONObject) JSONObject.toJSON(metric);
                String fieldName = jsonObject.getString("fieldName");
                // Each field is projected as itself; MongoDB keeps _id in a $project unless it is
                // excluded.
                projectDocument.append(fieldName, "$" + fieldName);
            });
            Document projectQuery = new Document("$project", projectDocument);
            docList.add(projectQuery);
        }
        AggregateIterable<Document> result = mongoCollection.aggregate(docList);
        List<Map<String, Object>> rawData = new ArrayList<>(5);
        Iterator<Document> iterator = result.iterator();
        while (iterator.hasNext()) {
            Document doc = iterator.next();
            // Document implements Map<String, Object>, so each result is added as a row without
            // copying.
            rawData.add(doc);
        }
        translateData(rawData, tableName, resultMap);
        return resultMap;
    }

    /**
     * Rows are converted to a JSON array and sent for translation under the table name, and
     * processDictText rebuilds rows from that array. Null or empty input puts nothing into
     * resultMap. Any exception is logged, and resultMap gets neither key if it happens before the
     * puts.
     */
    @Override
    public void translateData(List<Map<String, Object>> rawData, String tableName, Map<String, Object> resultMap) {
        try {
            if (rawData != null && rawData.size() > 0) {
                JSONArray jsonRawData = AggregationPipelineBuilder.toJsonArray(rawData);
                JSONObject rawDataKv = desformBaseApi.translateListDataByJsonArray(tableName, jsonRawData);
                List<Map<String, Object>> newRawData = AggregationPipelineBuilder.processDictText(jsonRawData);
                // Clearing and refilling the same list lets callers that hold rawData see the
                // translated rows without taking a new reference.
                rawData.clear();
                rawData.addAll(newRawData);
                resultMap.put("rawData", rawData);
                resultMap.put("translateData", rawDataKv);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Works like translateData, but uses the relation's aggregation dict fields. collectOtherKeys
     * builds a field string from the rows and those fields; when that string is non-blank, the
     * field-targeted translation call is used, otherwise the table-wide one.
     */
    public void translateAggregatedData(List<Map<String, Object>> rawData, String tableName, Map<String, Object> resultMap,
                                        Map<String, Object> aggregrationData) {
        try {
            if (rawData != null && rawData.size() > 0) {
                JSONArray jsonRawData = AggregationPipelineBuilder.toJsonArray(rawData);
                List<String> dictFields = (List<String>) aggregrationData.get("aggregationDictFields");
                String dictField = AggregationPipelineBuilder.collectOtherKeys(jsonRawData, dictFields);
                JSONObject rawDataKv = null;
                if (StringUtils.isNotBlank(dictField)) {
                    rawDataKv = desformBaseApi.translateListDataByJsonArray2(tableName, dictField, jsonRawData);
                } else {
                    rawDataKv = desformBaseApi.translateListDataByJsonArray(tableName, jsonRawData);
                }
                List<Map<String, Object>> newRawData = AggregationPipelineBuilder.processDictText(jsonRawData);
                rawData.clear();
                rawData.addAll(newRawData);
                resultMap.put("rawData", rawData);
                resultMap.put("translateData", rawDataKv);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

}

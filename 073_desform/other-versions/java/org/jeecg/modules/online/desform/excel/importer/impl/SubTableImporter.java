/*
 * Imports rows of one sub-table that is stored as an array inside main-table documents. doImport
 * groups the sheet rows by their sub-match value and finds the newest non-deleted main record
 * whose main-match field holds that value. It merges the rows into that record's existing array
 * and queues a document with the main record's _id and the complete new array. persist writes the
 * queued documents back by id. saveData is created only when null, so repeated doImport calls on
 * one instance add to the same queue.
 */
package org.jeecg.modules.online.desform.excel.importer.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.excel.importer.AbstractDesformImporter;
import org.jeecg.modules.online.desform.util.RecordMerger;
import org.jeecg.modules.online.desform.util.converter.FieldConverter;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.aggregation.Aggregation;
import org.springframework.data.mongodb.core.aggregation.AggregationOperation;
import org.springframework.data.mongodb.core.aggregation.AggregationResults;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.util.CollectionUtils;

public class SubTableImporter extends AbstractDesformImporter {

    private static final Logger log = LoggerFactory.getLogger(SubTableImporter.class);

    public SubTableImporter(
            File file, String uploadPath, DesignForm designForm,
            Map<String, FieldConverter> converters, DesformWidgetList widgetList) {
        super(file, uploadPath, designForm, converters, widgetList);
    }

    @Override
    public boolean getIgnoreSub() {
        return false;
    }

    @Override
    public void doImport(Map<String, String> importResult) {
        // matchFields pairs a sheet column ("sub") with a main-record field ("main"); their shared
        // values link rows to their parent.
        String subFieldKey = (String) importModel.getMatchFields().get("sub");
        String mainFieldKey = (String) importModel.getMatchFields().get("main");
        String subTableKey = importModel.getSubTableKey();

        // Groups rows by sub-match value. For example, rows with K1, K1, K2 give two groups: K1
        // with two rows and K2 with one. A row without the column goes under the null key.
        Map<Object, List<Map<String, Object>>> recordMap = new HashMap<>();
        for (Map<String, Object> importData : importDataList) {
            Object subValue = importData.get(subFieldKey);
            if (recordMap.containsKey(subValue)) {
                recordMap.get(subValue).add(importData);
            } else {
                List<Map<String, Object>> subRecords = new ArrayList<>();
                subRecords.add(importData);
                recordMap.put(subValue, subRecords);
            }
        }
        // One aggregation fetches the parent candidates for all keys at once, instead of one query
        // per group.
        List<JSONObject> recordList = queryMainRecords(recordMap.keySet());
        if (saveData == null) {
            saveData = new ArrayList<>();
            updateData = new ArrayList<>();
        }

        // The sub-table's widgets are placed in the main slot, so RecordMerger and collectResult
        // treat sub-rows as top-level records.
        DesformWidgetList wl = new DesformWidgetList();
        wl.main = super.getWidgetList().sub.get(subTableKey);

        for (Map.Entry<Object, List<Map<String, Object>>> entry : recordMap.entrySet()) {
            Object key = entry.getKey();
            // Rows with an empty match value cannot be linked to a parent and are dropped without
            // an error.
            if (oConvertUtils.isEmpty(key)) {
                continue;
            }
            List<Map<String, Object>> importSubs = entry.getValue();
            JSONObject mainRecord = recordList.stream().filter(re ->
                    key.equals(re.get(mainFieldKey))).findFirst().orElse(null);
            // A missing parent adds a line to errorString but not to title or path, and that
            // group's rows are not imported.
            if (mainRecord == null) {
                String errorString = importResult.get("errorString");
                errorString = (errorString == null) ? "" : errorString;
                importResult.put("errorString", errorString + "未找到“" + key + "”匹配的主表数据\n");
                continue;
            }
            // A parent that has no rows in this sub-table yet starts from an empty array.
            JSONArray subArray = mainRecord.getJSONArray(subTableKey);
            if (CollectionUtils.isEmpty(subArray)) {
                subArray = new JSONArray();
            }

            List<JSONObject> existSubs = subArray.toJavaList(JSONObject.class);
            // Each group gets its own merger, so duplicate checks compare only against that
            // parent's sub-rows, never across parents.
            RecordMerger merger = new RecordMerger(importModel.getRelationMap(), true);
            merger.parse(wl, importSubs, converters);

            if (importModel.getDuplicateCheckStatus()) {
                //检查子表数据是否重复
                merger.checkDuplicate(importModel.getDuplicateBasisField(), importModel.getDuplicateDataHandle(), existSubs);
            }
            super.collectResult(importResult, merger, wl);

            JSONObject subRecord = new JSONObject();
            subRecord.put("_id", mainRecord.get("_id"));
            List<JSONObject> newSubs = new ArrayList<>();
            List<JSONObject> updSubs = merger.getUpdateData();
            // Existing sub-rows keep their order. A row whose _id matches an update item has that
            // item's fields copied over it, so {_id:"7",qty:1} with update {_id:"7",qty:3} becomes
            // {_id:"7",qty:3}.
            if (!CollectionUtils.isEmpty(updSubs)) {
                newSubs.addAll(existSubs.stream().map(es -> {
                    String id = es.getString("_id");
                    JSONObject upd = updSubs.stream().filter(us ->
                            id.equals(us.getString("_id"))).findFirst().orElse(null);
                    if (upd != null) {
                        es.putAll(upd);
                    }
                    return es;
                }).collect(Collectors.toList()));
            } else {
                newSubs.addAll(existSubs);
            }
            // New rows go after the existing ones. Any row still without an _id gets a generated
            // one, so every element of the array carries an id.
            newSubs.addAll(merger.saveData);
            for (JSONObject jo : newSubs) {
                if (oConvertUtils.isEmpty(jo.getString("_id"))) {
                    jo.put("_id", IdWorker.getIdStr());
                }
            }
            // The complete merged array is queued, not just the rows that changed.
            subRecord.put(subTableKey, newSubs);
            saveData.add(subRecord);
        }
    }

    /**
     * Keeps one main record per distinct match value. Matching non-deleted records are sorted
     * newest first by create_time and grouped by the match field, keeping the first document of
     * each group. The result is cut down to _id, the match field and the sub-table array. When two
     * main records share a value, only the newest one receives the rows.
     */
    private List<JSONObject> queryMainRecords(Set<Object> keys) {
        String mainFieldKey = (String) importModel.getMatchFields().get("main");
        String subTableKey = importModel.getSubTableKey();

        List<AggregationOperation> operation = new ArrayList<>();
        operation.add(Aggregation.match(Criteria.where(mainFieldKey).in(keys)
                .and("del_flag").is(DesformConstants.DEL_FLAG_NORMAL)));
        List<Sort.Order> orders = new ArrayList<>();
        orders.add(new Sort.Order(Sort.Direction.DESC, "create_time"));
        operation.add(Aggregation.sort(Sort.by(orders)));
        operation.add(Aggregation.group(mainFieldKey).first("$$ROOT").as("first"));
        operation.add(Aggregation.replaceRoot("first"));
        operation.add(Aggregation.project("_id", mainFieldKey, subTableKey));

        String collectionName = designForm.getDesformCode();
        Aggregation aggregation = Aggregation.newAggregation(operation);
        AggregationResults<JSONObject> joResults = mongoTemplate.aggregate(
                aggregation, collectionName, JSONObject.class);

        return joResults.getMappedResults();
    }

    @Override
    public void persist() {
        log.info("[表单设计器导入] 正在导入内部子表数据，sheetName: {} subTableKey: {}",
                sheetName, importModel.getSubTableKey());
        // Each queued document becomes a DesignFormData whose id is the parent's _id and whose
        // data is only that _id plus the sub-table array.
        List<DesignFormData> updateList = saveData.stream().map(save -> {
            DesignFormData formData = new DesignFormData();
            formData.setId(save.getString("_id"));
            formData.setDesformCode(designForm.getDesformCode());
            formData.setDesformData(save);
            return formData;
        }).collect(Collectors.toList());
        designFormDataService.updateBatchById(updateList);
    }
}

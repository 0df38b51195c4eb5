/*
 * Imports the rows of an inner sub table by attaching them to existing main records. Rows are
 * grouped by the sub-side match column, and main records whose main-side field equals a group key
 * are fetched in one query. For each match, the record's existing sub array is merged with updated
 * rows, and new rows go at the end. parseData creates the output lists only when they are null, so
 * repeated calls on one instance accumulate. save then writes every merged main record back by id
 * in a single batch.
 */
package org.jeecg.modules.online.desform.importer.impl;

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
import org.jeecg.modules.online.desform.importer.AbstractImporter;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.util.FormDataProcessor;
import org.jeecg.modules.online.desform.util.converter.FieldConverter;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * 内部子表数据导入：按匹配字段把子表行归入已有的主表数据。
 *
 * <p>继承 {@link AbstractImporter}，环境参数由构造函数注入，流程参数由
 * {@link #init} 注入，{@link #parseData(Map)} 直接
 * 访问父类字段。仅带一个 {@code Map result} 满足统一签名。
 */
public class SubTableImporter extends AbstractImporter {

    private static final Logger logger = LoggerFactory.getLogger(SubTableImporter.class);

    public SubTableImporter(
            File file, String uploadPath, DesignForm designForm,
            Map<String, FieldConverter> converters, DesformWidgetList widgetList) {
        super(file, uploadPath, designForm, converters, widgetList);
    }

    @Override
    public boolean getIgnoreSub() {
        // This only reports the flag; the processor in parseData is built with ignoreSub true
        // regardless.
        return false;
    }

    @Override
    public void parseData(Map<String, String> result) {
        // The "sub" entry names the column in the imported rows, and the "main" entry names the
        // main-form field it must equal.
        String subTableStrFiled = importModel.getMatchFields().get("sub");
        String mainTableStrFiled = importModel.getMatchFields().get("main");
        String subKey = importModel.getSubTableKey();

        // 1. 按子表字段聚组
        Map<Object, List<Map<String, Object>>> srcSubData = new HashMap<>();
        // Rows with values A, A, B become {A: [r1, r2], B: [r3]}. A missing value groups under a
        // null key, which the loop below skips.
        for (Map<String, Object> map : importDataList) {
            Object val = map.get(subTableStrFiled);
            if (srcSubData.containsKey(val)) {
                srcSubData.get(val).add(map);
            } else {
                List<Map<String, Object>> list = new ArrayList<>();
                list.add(map);
                srcSubData.put(val, list);
            }
        }

        // 2. 拉取匹配的主表数据
        List<JSONObject> cacheMainList = queryMainData(srcSubData.keySet());

        // 3. 累积本次 sheet 的保存/更新数据
        if (saveData == null) {
            saveData = new ArrayList<>();
            updateData = new ArrayList<>();
        }

        DesformWidgetList subWidgetList = new DesformWidgetList();
        // The sub table's widgets are wrapped as "main" so the processor and applyResult treat sub
        // fields as top-level fields.
        subWidgetList.main = super.getWidgetList().sub.get(subKey);

        for (Map.Entry<Object, List<Map<String, Object>>> entry : srcSubData.entrySet()) {
            Object key = entry.getKey();
            if (oConvertUtils.isEmpty(key)) continue;
            List<Map<String, Object>> tempMapList = entry.getValue();

            // Uses equals, so the key and the stored field must have the same type; for example,
            // the String "1" does not match the Integer 1.
            JSONObject main = cacheMainList.stream()
                    .filter(f -> key.equals(f.get(mainTableStrFiled)))
                    .findFirst().orElse(null);
            // Unmatched groups get a newline-ended message without a sheet prefix and contribute
            // no data.
            if (main == null) {
                String errorString = result.get("errorString");
                String appendError = "未找到“" + key + "”匹配的主表数据\n";
                if (errorString == null) errorString = "";
                result.put("errorString", errorString + appendError);
                continue;
            }

            JSONArray tempArr = main.getJSONArray(subKey);
            if (CollectionUtils.isEmpty(tempArr)) {
                tempArr = new JSONArray();
            }
            // The existing rows are the baseline for duplicate matching and for the merged list
            // that gets written back.
            List<JSONObject> temp = tempArr.toJavaList(JSONObject.class);

            // A fresh processor per main record keeps each group's save and update lists separate.
            FormDataProcessor processor = new FormDataProcessor(importModel.getRelationMap(), true);
            processor.processData(subWidgetList, tempMapList, converters);

            if (importModel.getDuplicateCheckStatus()) {
                // Duplicates are matched only against this main record's own existing sub rows.
                processor.updateListByDuplicateBasisField(importModel.getDuplicateBasisField(), importModel.getDuplicateDataHandle(), temp);
            }
            super.applyResult(result, processor, subWidgetList);

            JSONObject saveSubData = new JSONObject();
            // The record holds only _id and the sub array, and save writes it under that id.
            saveSubData.put("_id", main.get("_id"));

            List<JSONObject> allList = new ArrayList<>();
            List<JSONObject> updateDatas = processor.getUpdateData();
            if (!CollectionUtils.isEmpty(updateDatas)) {
                // 更新数据= 子表已有数据（经新数据覆盖）
                allList.addAll(temp.stream()
                        .map(e -> {
                            String id = e.getString("_id");
                            JSONObject newData = updateDatas.stream().filter(t -> id.equals(t.getString("_id"))).findFirst().orElse(null);
                            if (newData != null) {
                                e.putAll(newData);
                            }
                            return e;
                        }).collect(Collectors.toList()));
            } else {
                // 无更新数据时保留子表已有数据
                allList.addAll(temp);
            }
            // 新增数据 = 新来的数据-> 尾部
            allList.addAll(processor.saveData);
            // Rows still without an _id receive a generated id string, so every sub row carries an
            // id.
            for (JSONObject e : allList) {
                if (oConvertUtils.isEmpty(e.getString("_id"))) {
                    e.put("_id", IdWorker.getIdStr());
                }
            }
            saveSubData.put(subKey, allList);
            saveData.add(saveSubData);
        }
    }

    /**
     * Fetches main records whose main-side field is among the group keys, passing the sub-table
     * key along.
     */
    private List<JSONObject> queryMainData(Set<Object> respectiveKeys) {
        String mainTableStrFiled = importModel.getMatchFields().get("main");
        String subTableStrField = importModel.getSubTableKey();
        String desformCode = designForm.getDesformCode();
        return dataService.getMainData(desformCode, mainTableStrFiled, subTableStrField, respectiveKeys);
    }

    @Override
    public void save() {
        logger.info("[表单设计器导入] 正在导入内部子表数据，sheetName: {} subTableKey: {}", sheetName, importModel.getSubTableKey());
        // Each accumulated entry becomes a DesignFormData carrying its _id, the form code and the
        // partial JSON, for one update-by-id batch.
        List<DesignFormData> dbData = saveData.stream().map(e -> {
            DesignFormData formData = new DesignFormData();
            formData.setId(e.getString("_id"));
            formData.setDesformCode(designForm.getDesformCode());
            formData.setDesformData(e);
            return formData;
        }).collect(Collectors.toList());
        dataService.updateBatchById(dbData);
    }
}

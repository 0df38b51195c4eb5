/*
 * Imports a sheet whose rows belong to a sub-table stored as an array inside main-form records.
 * `handleData` groups rows by the sheet's match column and loads the main records whose match
 * field holds one of those values. For each group it converts the rows with the sub-table's
 * widgets and optionally checks duplicates against that record's existing rows. It then builds the
 * complete new sub-table array and queues it with the main record's id in `saveData`; groups
 * without a main record are reported in the error map. `save` converts the queued objects into
 * entities and updates them in one batch by id.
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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.importer.ImportHandler;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.util.DesformImportExcelHandler;
import org.jeecg.modules.online.desform.util.convert.ConvertItem;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.springframework.util.CollectionUtils;

/**
 * <h1>内部子表Importer</h1>
 */
@Slf4j
public class SubTableImporter extends ImportHandler {

    public SubTableImporter(File file, String uploadPath, DesignForm designForm,
                            Map<String, ConvertItem> converters, DesformWidgetList widgetList) {
        super(file, uploadPath, designForm, converters, widgetList);
    }

    @Override
    public boolean getIgnoreSub() {
        return false;
    }

    @Override
    public void handleData(Map<String, String> errorMap) {
        // `matchFields` maps "sub" to the sheet column identifying the parent record and "main" to
        // the main-record field holding the same value.
        String matchSubField = (String) importModel.getMatchFields().get("sub");
        String matchMainField = (String) importModel.getMatchFields().get("main");
        String subTableKey = importModel.getSubTableKey();

        // 根据匹配字段对子表数据进行分组
        Map<Object, List<Map<String, Object>>> dataMap = new HashMap<>();
        // Rows sharing a match value form one group, e.g. three rows with A01 and two with A02
        // give two groups of 3 and 2 rows; a missing value groups under the null key because
        // `HashMap` allows it.
        for (Map<String, Object> data : importDataList) {
            Object matchValue = data.get(matchSubField);
            if (dataMap.containsKey(matchValue)) {
                dataMap.get(matchValue).add(data);
            } else {
                List<Map<String, Object>> list = new ArrayList<>();
                list.add(data);
                dataMap.put(matchValue, list);
            }
        }
        // 查询对应的主表数据
        List<JSONObject> formDataList = queryMainData(dataMap.keySet());

        // The lists are created only while `saveData` is null, so repeated `handleData` calls on
        // one instance keep appending to the same `saveData`.
        if (saveData == null) {
            saveData = new ArrayList<>();
            updateData = new ArrayList<>();
        }
        // 创建子表的组件列表，以子表组件作为main
        DesformWidgetList subWidgetList = new DesformWidgetList();
        // The sub-table's widgets, found by `subTableKey`, are placed in `main` so the excel
        // handler and validation treat sub rows as top-level rows.
        subWidgetList.main = super.getWidgetList().sub.get(subTableKey);
        // 遍历批量数据，将每条数据添加到主表的子表结构中
        for (Map.Entry<Object, List<Map<String, Object>>> entry : dataMap.entrySet()) {
            // A group whose match value is empty is dropped without any error message.
            Object matchValue = entry.getKey();
            // 如果匹配值为空，跳过当前数据
            if (oConvertUtils.isEmpty(matchValue)) {
                continue;
            }
            // 获取要添加或修改的子表数据
            List<Map<String, Object>> dataList = entry.getValue();
            // 根据匹配值找到主表数据
            JSONObject mainData = formDataList.stream().filter(data -> matchValue.equals(data.get(matchMainField))).findFirst().orElse(null);
            // The first main record whose match field equals the group value is used. If none
            // exists, a line naming the value is appended to "errorString" without touching
            // "title" or "path", and the group is skipped.
            if (mainData == null) {
                String errorString = errorMap.get("errorString");
                if (errorString == null) {
                    errorString = "";
                }
                errorString += "未找到“" + matchValue + "”匹配的主表数据\n";
                errorMap.put("errorString", errorString);
                continue;
            }
            // 获取主表的子表数组
            JSONArray dbDataArr = mainData.getJSONArray(subTableKey);
            // A main record with no rows in this sub-table starts from an empty array, so
            // duplicate checking finds nothing and all imported rows become new rows.
            if (CollectionUtils.isEmpty(dbDataArr)) {
                dbDataArr = new JSONArray();
            }
            List<JSONObject> dbDataList = dbDataArr.toJavaList(JSONObject.class);
            // 将导入数据转换为子表数据
            DesformImportExcelHandler subExcelHandler = new DesformImportExcelHandler(importModel.getRelationMap(), true);
            // A fresh handler per group, built with ignore-sub set to true, converts only this
            // group's rows using the sub-table widgets.
            subExcelHandler.importRows(subWidgetList, dataList, converters);
            // 处理重复数据（覆盖 / 新增）
            if (importModel.getDuplicateCheckStatus()) {
                String basicField = importModel.getDuplicateBasisField();
                // Duplicates are checked only against the existing sub rows of this one main
                // record, not across the whole form.
                subExcelHandler.applyCheckType(basicField, importModel.getDuplicateDataHandle(), dbDataList);
            }
            // 校验并记录错误
            super.appendErrors(errorMap, subExcelHandler, subWidgetList);

            // 创建更新主表的对象，更新时仅需主表ID和子表数据
            JSONObject updateMainDataObj = new JSONObject();
            // Only the id and the sub-table array go into the queued object, which `save` passes
            // as the record's form data.
            updateMainDataObj.put("_id", mainData.get("_id"));
            // 存在需更新的数据时，更新匹配到的子表数据
            // 最终子表数据为被覆盖得到的子表 + 新增的子表
            List<JSONObject> subAllData = new ArrayList<>();
            // Existing rows keep their order; a row whose "_id" matches an update row gets the
            // imported fields merged over its own, then new rows are appended. E.g. existing [r1,
            // r2], an update for r2 and one new row n1 give [r1, r2 merged, n1].
            List<JSONObject> subUpdateData = subExcelHandler.getUpdateData();
            if (!CollectionUtils.isEmpty(subUpdateData)) {
                subAllData.addAll(dbDataList.stream().map(dbData -> {
                    // 判断是否需要覆盖
                    String dbDataId = dbData.getString("_id");
                    JSONObject matchData = subUpdateData.stream().filter(data -> dbDataId.equals(data.getString("_id"))).findFirst().orElse(null);
                    if (matchData != null) {
                        // 覆盖，匹配到的子表中的数据被导入数据覆盖
                        dbData.putAll(matchData);
                    }
                    // 未覆盖，则保持原有数据
                    return dbData;
                }).collect(Collectors.toList()));
            } else {
                subAllData.addAll(dbDataList);
            }
            // 新增导入的子表数据
            subAllData.addAll(subExcelHandler.saveData);
            // 没有_id，补充数据
            for (JSONObject data : subAllData) {
                // Rows still lacking "_id" receive one from `IdWorker.getIdStr`, so every stored
                // sub row carries an id.
                String id = data.getString("_id");
                if (oConvertUtils.isEmpty(id)) {
                    data.put("_id", IdWorker.getIdStr());
                }
            }
            // 将子表数据添加到主表数据中
            updateMainDataObj.put(subTableKey, subAllData);
            // 将更新后的主表对象添加到保存数据列表中
            saveData.add(updateMainDataObj);
        }
    }

    /**
     * 查询对应的主表数据
     *
     * @param matchValues 匹配的值
     */
    private List<JSONObject> queryMainData(Set<Object> matchValues) {
        // The service receives the main match field, the sub-table key and the set of group
        // values; `handleData` reads "_id", the match field and the sub-table array from each
        // returned object.
        String matchMainField = (String) importModel.getMatchFields().get("main");
        String subTableKey = importModel.getSubTableKey();
        String desformCode = designForm.getDesformCode();
        // 查询主表中符合条件的数据
        return designFormDataService.getMainData(desformCode, matchMainField, subTableKey, matchValues);
    }

    @Override
    public void save() {
        log.info("[表单设计器导入] 正在导入内部子表数据，sheetName: {} subTableKey: {}", sheetName, importModel.getSubTableKey());
        // Each queued object becomes an entity with the main record's id and this form's code;
        // this relies on `handleData` having filled `saveData`.
        List<DesignFormData> updateList = saveData.stream().map(data -> {
            DesignFormData formData = new DesignFormData();
            formData.setId(data.getString("_id"));
            formData.setDesformCode(designForm.getDesformCode());
            formData.setDesformData(data);
            return formData;
        }).collect(Collectors.toList());
        // 批量更新主表数据（子表数据存放在主表数据中，故为更新操作）
        designFormDataService.updateBatchById(updateList);
    }
}

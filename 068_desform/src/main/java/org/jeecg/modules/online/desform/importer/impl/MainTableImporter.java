/*
 * Imports a sheet whose rows become records of the main form. `handleData` converts the rows with
 * a handler that ignores sub-table columns. When duplicate checking is on, it matches them against
 * the basis-field values of all non-deleted records, then appends validation errors and keeps the
 * new rows. `save` batch-inserts those rows. For non-sub-table imports it then updates records
 * linked by single two-way link-record widgets. Last, it overwrites each existing record chosen by
 * the duplicate handling, one at a time, and syncs its links. `save` reads the handler created by
 * the latest `handleData`, so the order is `init`, `handleData`, `save`.
 */
package org.jeecg.modules.online.desform.importer.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.importer.ImportHandler;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.util.DesformImportExcelHandler;
import org.jeecg.modules.online.desform.util.convert.ConvertItem;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.DesformQuery;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.util.CollectionUtils;

/**
 * <h1>导入处理器</h1>
 */
public class MainTableImporter extends ImportHandler {

    /**
     * Recreated on every `handleData` call; `save` takes the update rows from it, so it must not
     * run before `handleData`.
     */
    private DesformImportExcelHandler excelHandler;

    public MainTableImporter(File file, String uploadPath, DesignForm designForm,
                             Map<String, ConvertItem> converters, DesformWidgetList widgetList) {
        super(file, uploadPath, designForm, converters, widgetList);
    }

    @Override
    public boolean getIgnoreSub() {
        // 导入主表时忽略子表数据
        return true;
    }

    @Override
    public void handleData(Map<String, String> errorMap) {
        // `importModel` is set only by `init`, so this rejects a call made before `init`.
        if (importModel == null) {
            throw new JeecgBootException("请先init");
        }
        // 初始化excel处理器对象
        excelHandler = new DesformImportExcelHandler(importModel.getRelationMap(), getIgnoreSub());
        // 将导入数据转换为导入数据列表
        excelHandler.importRows(widgetList, importDataList, converters);
        // 如果需要处理重复数据，则应用检查和处理逻辑
        if (importModel.getDuplicateCheckStatus()) {
            // Only the basis field is fetched from the database, together with each record's id,
            // so the handler can decide per duplicate whether to overwrite or add according to the
            // chosen handling mode.
            String basicField = importModel.getDuplicateBasisField();
            // 获取数据库中的重复检查字段数据
            List<JSONObject> dbDataList = queryDbData(basicField, designForm.getDesformCode());
            // 应用检查和处理逻辑
            excelHandler.applyCheckType(basicField, importModel.getDuplicateDataHandle(), dbDataList);
        }
        // 校验并记录错误
        super.appendErrors(errorMap, excelHandler, widgetList);
        // 获取需要保存的数据列表
        this.saveData = excelHandler.saveData;
    }

    @Override
    public void save() {
        if (importModel == null) {
            throw new JeecgBootException("请先init");
        }
        // 批量保存数据到表单
        designFormDataService.saveBatchByImport(designForm, saveData, importModel.getTriggerProcess());
        // 双向关联处理，仅在导入主表时处理
        List<JSONObject> twoWayLinkRecordWidget = null;
        // For sub-table imports no link widgets are collected, and `updateLinkRecords` later
        // receives a null widget list.
        if (!importModel.isSubTable()) {

            // New records are synced first, before overwritten ones, using the same widget list
            // for both.
            twoWayLinkRecordWidget = this.collectLinkRecordWidgets(widgetList.main);
            //非子表内部，批量更新被关联数据
            this.designFormDataService.updateLinkRecordDataForAdd(designForm.getDesformCode(), twoWayLinkRecordWidget, saveData);
        }
        // 1. 获取需要更新的数据
        updateData = excelHandler.getUpdateData();
        // 2. 更新数据并同步双向关联记录
        this.updateLinkRecords(designForm.getDesformCode(), updateData, twoWayLinkRecordWidget);
    }

    /**
     * 查询数据库中的数据
     */
    private List<JSONObject> queryDbData(String field, String designFormCode) {
        DesformQuery desformQuery = new DesformQuery(designFormCode);
        // Deleted records are excluded, so imported rows are never treated as duplicates of
        // removed data.
        desformQuery.setQueryDeleted(false);
        desformQuery.setQueryFields(Collections.singletonList(field));
        List<DesignFormData> list = designFormDataService.list(desformQuery);
        // A null result becomes an empty list, so the duplicate check then sees no existing
        // values.
        if (list == null) {
            return new ArrayList<>();
        }
        return list.stream()
                .map(data -> {
                    // The record id is written into the data object under "_id", the key
                    // `updateLinkRecords` later reads to locate rows to overwrite.
                    JSONObject obj = data.getDesformData();
                    // 保存id
                    obj.put("_id", data.getId());
                    return obj;
                })
                .collect(Collectors.toList());
    }

    /**
     * 收集配置了双向关联的单个【关联记录】组件
     */
    private List<JSONObject> collectLinkRecordWidgets(List<DesformWidget> main) {
        List<JSONObject> result = new ArrayList<>();
        for (DesformWidget widget : main) {
            // 仅处理【关联记录】组件
            if (WidgetTypes.LINK_RECORD == widget.getType()) {
                DesformOptions options = widget.getOptions();
                // 关联方式为单个
                if("single".equals(options.getShowMode())){
                    // Only link-record widgets in single mode that have a non-empty two-way
                    // setting reach this point and are kept.
                    String twoWay = options.getTwoWayModel();
                    if(oConvertUtils.isNotEmpty(twoWay)){
                        // Each widget is converted to a `JSONObject`, the form in which the data
                        // service's link-update methods receive widgets.
                        JSONObject obj = (JSONObject) JSONObject.toJSON(widget);
                        result.add(obj);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 逐条更新数据，更新成功后同步【双向关联-记录关联】数据
     */
    private void updateLinkRecords(String designFormCode, List<JSONObject> updateData, List<JSONObject> twoWayLinkRecordWidget) {
        // Null or empty means no duplicates were chosen for overwriting, so nothing is updated and
        // no link sync runs.
        if (CollectionUtils.isEmpty(updateData)) {
            return;
        }
        for (JSONObject jsonData : updateData) {
            String id = jsonData.getString("_id");
            // Rows without an id, ids with no stored record, and records without data are skipped
            // one by one instead of failing the whole batch.
            if (oConvertUtils.isEmpty(id)) {
                continue;
            }
            // The stored data is read before updating so the pre-update version can be handed both
            // to `updateWithOldData` and to the link sync.
            DesignFormData oldDesformData = designFormDataService.getById(designFormCode, id);
            if (oldDesformData == null) {
                continue;
            }
            JSONObject oldJson = oldDesformData.getDesformData();
            if (oldJson == null) {
                continue;
            }
            boolean updated = this.designFormDataService.updateWithOldData(designFormCode, jsonData, oldJson);
            if (updated) {
                // 数据更新成功后，更新【双向关联-记录关联】数据
                DesignFormData designFormData = new DesignFormData(designFormCode, jsonData);
                // The new and old entities carry the same id so the link sync can relate both
                // versions to one record.
                designFormData.setId(id);
                DesignFormData oldData = new DesignFormData(designFormCode, oldJson);
                oldData.setId(id);
                this.designFormDataService.updateLinkRecordDataForUpdate(designFormCode, twoWayLinkRecordWidget, designFormData, oldData);
            }
        }
    }
}

/*
 * Imports main-table or single-table rows for a form. parseData converts rows through a
 * FormDataProcessor, optionally matches them against stored records on a duplicate-basis field,
 * and writes any validation errors into the result map. save batch-inserts the new rows and, when
 * the import is not a sub table, updates two-way link records. It then updates the existing
 * records that the processor flagged as duplicates. The processor is kept in a field because save
 * reads its update list, so save must run on the same instance after parseData.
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
import org.jeecg.modules.online.desform.importer.AbstractImporter;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.util.FormDataProcessor;
import org.jeecg.modules.online.desform.util.converter.FieldConverter;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.query.DesformQuery;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.util.CollectionUtils;

/**
 * 主表数据导入（父表 + 独立单表数据导入）。
 *
 * <p>继承 {@link AbstractImporter}：构造函数注入环境参数，{@link #init} 注入流程参数，
 * {@link #parseData(Map)} 内部用到的各种字段直接访问父类；
 * 解析阶段创建的 {@link FormDataProcessor} 实例保存在 {@link #processor}，供 {@link #save} 使用。
 */
public class MainTableImporter extends AbstractImporter {

    /** parseData 阶段创建，save 时从中取更新数据 */
    private FormDataProcessor processor;

    public MainTableImporter(
            File file, String uploadPath, DesignForm designForm,
            Map<String, FieldConverter> converters, DesformWidgetList widgetList) {
        super(file, uploadPath, designForm, converters, widgetList);
    }

    @Override
    public boolean getIgnoreSub() {
        // Passed to FormDataProcessor, so sub-table fields in the rows are ignored at this stage.
        return true;
    }

    @Override
    public void parseData(Map<String, String> result) {
        // Guards against parseData running before init has set the per-sheet inputs.
        if (importModel == null) {
            throw new JeecgBootException("请先init");
        }
        // A fresh processor replaces any earlier one, so each parseData call starts from clean
        // state.
        processor = new FormDataProcessor(importModel.getRelationMap(), getIgnoreSub());
        processor.processData(widgetList, importDataList, converters);
        if (importModel.getDuplicateCheckStatus()) {
            String basis = importModel.getDuplicateBasisField();
            // Only the basis field and _id are loaded, which is enough for the processor to decide
            // which rows update existing records.
            List<JSONObject> temp = queryExisting(basis, designForm.getDesformCode());
            processor.updateListByDuplicateBasisField(basis, importModel.getDuplicateDataHandle(), temp);
        }
        super.applyResult(result, processor, widgetList);
        // saveData is replaced, not appended, and is read after applyResult, so rows are kept even
        // when errors were reported.
        saveData = processor.saveData;
    }

    @Override
    public void save() {
        if (importModel == null) {
            throw new JeecgBootException("请先init");
        }
        // Inserts only the new rows. Duplicates that map to existing records go through
        // updateExisting below.
        dataService.saveBatchByImport(designForm, saveData, importModel.getTriggerProcess());

        // 单表场景：补反向维护关联记录
        List<JSONObject> linkRecordWidgets = null;
        // For a sub table, linkRecordWidgets stays null, and that null is also what updateExisting
        // passes on.
        if (!importModel.isSubTable()) {
            linkRecordWidgets = findLinkRecordWidgets(widgetList.main);
            dataService.updateLinkRecordDataForAdd(designForm.getDesformCode(), linkRecordWidgets, saveData);
        }

        // 重复数据更新场景
        updateData = processor.getUpdateData();
        updateExisting(designForm.getDesformCode(), updateData, linkRecordWidgets);
    }

    /**
     * Excludes deleted records and adds each record's id as "_id" onto its data JSON so the
     * processor can match and update by id. A null result becomes an empty list.
     */
    private List<JSONObject> queryExisting(String basis, String formCode) {
        // 查询现有数据，_id + basis 字段
        DesformQuery query = new DesformQuery(formCode);
        query.setQueryDeleted(false);
        query.setQueryFields(Collections.singletonList(basis));
        List<DesignFormData> models = dataService.list(query);
        if (models == null) {
            return new ArrayList<>();
        }
        return models.stream().map(e -> {
            JSONObject temp = e.getDesformData();
            temp.put("_id", e.getId());
            return temp;
        }).collect(Collectors.toList());
    }

    /**
     * Keeps only link-record widgets shown in "single" mode that have a two-way model set. Each
     * one is converted to JSON for the link-maintenance calls.
     */
    private List<JSONObject> findLinkRecordWidgets(List<DesformWidget> widgetList) {
        List<JSONObject> linkRecordWidgets = new ArrayList<>();
        for (DesformWidget widget : widgetList) {
            if (WidgetTypes.LINK_RECORD == widget.getType()) {
                DesformOptions options = widget.getOptions();
                if ("single".equals(options.getShowMode())
                        && oConvertUtils.isNotEmpty(options.getTwoWayModel())) {
                    linkRecordWidgets.add((JSONObject) JSONObject.toJSON(widget));
                }
            }
        }
        return linkRecordWidgets;
    }

    /**
     * For each update row, reloads the stored record, updates it against its old data, then fixes
     * link records using both the new and old snapshots. Rows without an id, with no stored record
     * or data, or whose update returns false are skipped without error.
     */
    private void updateExisting(String desformCode, List<JSONObject> updateData, List<JSONObject> linkRecordWidgets) {
        if (CollectionUtils.isEmpty(updateData)) {
            return;
        }
        for (JSONObject data : updateData) {
            String id = data.getString("_id");
            if (oConvertUtils.isEmpty(id)) continue;
            DesignFormData temp = dataService.getById(desformCode, id);
            if (temp == null) continue;
            JSONObject oldData = temp.getDesformData();
            if (oldData == null) continue;
            boolean updateResult = dataService.updateWithOldData(desformCode, data, oldData);
            if (!updateResult) continue;

            DesignFormData newFormData = new DesignFormData(desformCode, data);
            newFormData.setId(id);
            DesignFormData oldFormData = new DesignFormData(desformCode, oldData);
            oldFormData.setId(id);
            dataService.updateLinkRecordDataForUpdate(desformCode, linkRecordWidgets, newFormData, oldFormData);
        }
    }
}

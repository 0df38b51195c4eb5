/*
 * Imports rows of a form's main table. doImport turns the sheet rows into new and updated records
 * through a RecordMerger, optionally checks them against stored values, and records errors.
 * persist then batch-saves the new records and rewrites each updated record on its own. The merger
 * is kept in a field because persist reads its update list, so doImport must run before persist.
 * After saving, two-way record links are refreshed for both inserted and changed records.
 */
package org.jeecg.modules.online.desform.excel.importer.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.DesformConstants;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.excel.importer.AbstractDesformImporter;
import org.jeecg.modules.online.desform.util.RecordMerger;
import org.jeecg.modules.online.desform.util.converter.FieldConverter;
import org.jeecg.modules.online.desform.vo.excel.DesformWidgetList;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.util.CollectionUtils;

public class MainTableImporter extends AbstractDesformImporter {

    private RecordMerger merger;

    public MainTableImporter(
            File file, String uploadPath, DesignForm designForm,
            Map<String, FieldConverter> converters, DesformWidgetList widgetList) {
        super(file, uploadPath, designForm, converters, widgetList);
    }

    @Override
    public boolean getIgnoreSub() {
        return true;
    }

    @Override
    public void doImport(Map<String, String> importResult) {
        // importModel is set only by init, so this check stops an import that skipped init.
        if (importModel == null) {
            throw new JeecgBootException("请先init");
        }

        //表单数据
        merger = new RecordMerger(importModel.getRelationMap(), getIgnoreSub());
        merger.parse(widgetList, importDataList, converters);

        // When enabled, the basis-field value of every non-deleted record is loaded, so the merger
        // can compare imported rows against them and deal with matches as getDuplicateDataHandle
        // selects.
        if (importModel.getDuplicateCheckStatus()) {
            //检查是否重复
            String basisField = importModel.getDuplicateBasisField();
            List<JSONObject> existMains = queryDuplicates(basisField, designForm.getDesformCode());
            merger.checkDuplicate(basisField, importModel.getDuplicateDataHandle(), existMains);
        }
        // Errors are collected whether or not a duplicate check ran; saveData takes the rows the
        // merger kept for insertion.
        super.collectResult(importResult, merger, widgetList);
        saveData = merger.saveData;
    }

    @Override
    public void persist() {
        if (importModel == null) {
            throw new JeecgBootException("请先init");
        }

        designFormDataService.saveBatchByImport(
                designForm, saveData, importModel.getTriggerProcess());
        // Stays null for sub-table imports and is passed as null to updateLinkRecords.
        List<JSONObject> linkRecords = null;
        if (!importModel.isSubTable()) {
            // 如果不是子表数据，则更新记录型的双向关联字段
            linkRecords = collectTwoWayLinks(widgetList.main);
            designFormDataService.updateLinkRecordDataForAdd(
                    designForm.getDesformCode(), linkRecords, saveData);
        }
        // 若存在，则更新记录
        updateData = merger.getUpdateData();
        updateLinkRecords(designForm.getDesformCode(), updateData, linkRecords);
    }

    /**
     * The projection keeps only the basis field, plus _id, which MongoDB returns by default, so
     * the scan of the whole collection stays light. The collection name is the form code.
     */
    private List<JSONObject> queryDuplicates(String field, String tableName) {
        Query query = new Query(Criteria.where("del_flag").is(DesformConstants.DEL_FLAG_NORMAL));
        query.fields().include(field);
        List<JSONObject> joList = mongoTemplate.find(query, JSONObject.class, tableName);
        return joList;
    }

    /**
     * Keeps only link-record widgets that are shown in single mode and name a two-way model. Each
     * is converted to JSON for the service call, and other widget types are ignored.
     */
    private List<JSONObject> collectTwoWayLinks(List<DesformWidget> list) {
        List<JSONObject> twoWayLinks = new ArrayList<>();
        for (DesformWidget widget : list) {
            if (WidgetTypes.LINK_RECORD == widget.getType()) {
                DesformOptions options = widget.getOptions();
                if ("single".equals(options.getShowMode())
                        && oConvertUtils.isNotEmpty(options.getTwoWayModel())) {
                    JSONObject jo = (JSONObject) JSONObject.toJSON(widget);
                    twoWayLinks.add(jo);
                }
            }
        }
        return twoWayLinks;
    }

    /**
     * For each update item whose _id still exists, sets every non-_id key on the stored document.
     * It then passes the old and new versions to the link service so the other side of a two-way
     * link can follow the change. Items without an _id, or whose document is gone, are skipped
     * without an error.
     */
    private void updateLinkRecords(
            String collectionName, List<JSONObject> list,
            List<JSONObject> twoWayLinks) {
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        for (JSONObject item : list) {
            String recordId = item.getString("_id");
            if (oConvertUtils.isEmpty(recordId)) {
                continue;
            }
            Query query = Query.query(Criteria.where("_id").is(recordId));
            // Read before updateFirst, so it holds the pre-update values that the link service
            // compares against.
            JSONObject oldRecord = mongoTemplate.findOne(query, JSONObject.class, collectionName);
            if (oldRecord == null) {
                continue;
            }
            // Built lazily, so an item that holds only _id issues no write at all.
            Update update = null;
            for (String key : item.keySet()) {
                if ("_id".equals(key)) {
                    continue;
                }
                if (update == null) {
                    update = Update.update(key, item.get(key));
                } else {
                    update.set(key, item.get(key));
                }
            }
            if (update != null) {
                mongoTemplate.updateFirst(query, update, collectionName);
                DesignFormData newFormData = new DesignFormData(collectionName, item);
                newFormData.setId(recordId);
                DesignFormData oldFormData = new DesignFormData(collectionName, oldRecord);
                oldFormData.setId(recordId);
                designFormDataService.updateLinkRecordDataForUpdate(
                        collectionName, twoWayLinks, newFormData, oldFormData);
            }
        }
    }
}

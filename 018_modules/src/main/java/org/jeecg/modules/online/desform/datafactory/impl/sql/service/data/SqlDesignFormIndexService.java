/*
 * Flattens design-form records into per-field rows: each widget value, and each non-null audit or
 * workflow field, becomes one DesignFormColumnData row keyed by form code, record id and field
 * name. Code-keyed entry points resolve the DesignForm through the form service, then delegate to
 * the DesignForm overloads. Updates are a delete-then-save of the same record's rows. The batch
 * methods call the single-record methods on this instance, so they run inside the caller's one
 * transaction, and any exception rolls back every record in the batch.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.service.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.datafactory.source.SqlDataFactory;
import org.jeecg.modules.online.desform.datafactory.impl.sql.type.ValueType;
import org.jeecg.modules.online.desform.datafactory.impl.sql.entity.DesignFormColumnData;
import org.jeecg.modules.online.desform.datafactory.impl.sql.service.IDesignFormColumnDataService;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.es.service.IDesignFormIndexService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.callback.widget.WidgetTypeAction;
import org.jeecg.modules.online.desform.util.DesformWidgetUtil;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * SQL-backed index service, registered only when the SqlDataFactory condition matches.
 */
@Service("desformIndexServiceSqlImpl")
/**
 * 设计表单数据索引实现
 * 将传统数据表数据转为字段行数据
 *
 */
@Conditional(SqlDataFactory.class)
public class SqlDesignFormIndexService implements IDesignFormIndexService {

    /**
     * Persists and removes the flattened field rows that every save and delete here builds.
     */
    @Autowired
    IDesignFormColumnDataService dataColumnService;

    /**
     * Injected as a lazy proxy, so the form service bean is first looked up when a code-keyed
     * method calls it.
     */
    @Lazy
    @Autowired
    IDesignFormService designFormService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean save(String desformCode, DesignFormData dataModel) {
        DesignForm designForm = designFormService.getByCode(desformCode);
        return save(designForm, dataModel);
    }

    /**
     * A null form or null record is reported as false without writing anything, which the batch
     * methods count as a failure rather than an error.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean save(DesignForm designForm, DesignFormData dataModel) {
        if (designForm == null) {
            return false;
        }
        if (dataModel == null) {
            return false;
        }
        // The form code and record id are captured once, so every row built below, widget or
        // system, carries the same keys that delete and deleteKeepCreateBy later match on.
        String designFormCode = designForm.getDesformCode();
        String dataModelId = dataModel.getId();
        List<DesignFormColumnData> dataColumnList = new ArrayList<>();
        JSONObject desformData = dataModel.getDesformData();
        // Visits every widget in the form's design list, nested ones included, and appends rows to
        // dataColumnList, which the lambda can share because the list reference itself is
        // effectively final.
        DesformWidgetUtil.forEachWidget(DesformWidgetUtil.getDesignList(designForm), (WidgetTypeAction) (widgetType, widgetSchema, parentSchema)->{
            String fieldName = widgetSchema.getString("model");
            JSONObject fieldOptions = widgetSchema.getJSONObject("options");
            DesignFormColumnData dataColumn = new DesignFormColumnData(designFormCode, dataModelId, fieldName);
            Object value = desformData.get(fieldName);
            // Widgets with no value in the record produce no row at all, so absent fields and null
            // fields look the same in the column table.
            if (value == null) {
                return;
            }
            AtomicReference<Object> valueRef = new AtomicReference<>(value);
            // The widget type and its options decide which value column the row will use; the
            // returned type name is also stored on the row.
            ValueType dataType = ValueType.fromWidget(valueRef.get(), widgetType, fieldOptions);
            value = valueRef.get();
            if (value == null) {
                return;
            }
            // The value is written back into the record's JSON, so the typed getLong and
            // getBigDecimal reads below convert it from that map.
            desformData.put(fieldName, value);
            dataColumn.setFieldType(dataType.name());
            // An array is split into one row per element, each a property copy of the base row.
            // For example, ["a","b"] yields two rows with value "a" at index "0" and "b" at index
            // "1".
            if (dataType == ValueType.ARRAY) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.size(); i++) {
                    DesignFormColumnData childColumn = new DesignFormColumnData();
                    BeanUtils.copyProperties(dataColumn, childColumn);
                    Object item = array.get(i);
                    // A null element still gets a row with its index, but no value.
                    if (item != null) {
                        childColumn.setValue(item.toString());
                    }
                    childColumn.setValueIndex(String.valueOf(i));
                    dataColumnList.add(childColumn);
                }
                return;
            }
            // Numbers go into dedicated typed columns, presumably so they can be compared
            // numerically; every other type is stored as its string form.
            if(dataType == ValueType.LONG) {
                dataColumn.setValueLong(desformData.getLong(fieldName));
            }else if(dataType == ValueType.DECIMAL) {
                dataColumn.setValueDecimal(desformData.getBigDecimal(fieldName));
            }else {
                dataColumn.setValue(value.toString());
            }
            dataColumnList.add(dataColumn);
        });
        // System fields are added only when non-null. Text fields are stored as STRING, and
        // timestamps as LONG epoch milliseconds, so a time of one second after the epoch is stored
        // as 1000.
        if(dataModel.getCreateBy()!=null) {
            DesignFormColumnData sysColumn = new DesignFormColumnData(designFormCode, dataModel.getId(), "create_by");
            sysColumn.setFieldType(ValueType.STRING.name());
            sysColumn.setValue(dataModel.getCreateBy());
            dataColumnList.add(sysColumn);
        }
        if(dataModel.getCreateTime()!=null) {
            DesignFormColumnData sysColumn = new DesignFormColumnData(designFormCode, dataModel.getId(), "create_time");
            sysColumn.setFieldType(ValueType.LONG.name());
            sysColumn.setValueLong(dataModel.getCreateTime().getTime());
            dataColumnList.add(sysColumn);
        }
        if(dataModel.getUpdateBy()!=null) {
            DesignFormColumnData sysColumn = new DesignFormColumnData(designFormCode, dataModel.getId(), "update_by");
            sysColumn.setFieldType(ValueType.STRING.name());
            sysColumn.setValue(dataModel.getUpdateBy());
            dataColumnList.add(sysColumn);
        }
        if(dataModel.getUpdateTime()!=null) {
            DesignFormColumnData sysColumn = new DesignFormColumnData(designFormCode, dataModel.getId(), "update_time");
            sysColumn.setFieldType(ValueType.LONG.name());
            sysColumn.setValueLong(dataModel.getUpdateTime().getTime());
            dataColumnList.add(sysColumn);
        }
        if(dataModel.getDeleteBy()!=null) {
            DesignFormColumnData sysColumn = new DesignFormColumnData(designFormCode, dataModel.getId(), "delete_by");
            sysColumn.setFieldType(ValueType.STRING.name());
            sysColumn.setValue(dataModel.getDeleteBy());
            dataColumnList.add(sysColumn);
        }
        if(dataModel.getDeleteTime()!=null) {
            DesignFormColumnData sysColumn = new DesignFormColumnData(designFormCode, dataModel.getId(), "delete_time");
            sysColumn.setFieldType(ValueType.LONG.name());
            sysColumn.setValueLong(dataModel.getDeleteTime().getTime());
            dataColumnList.add(sysColumn);
        }
        if(dataModel.getBpmStatus()!=null) {
            DesignFormColumnData sysColumn = new DesignFormColumnData(designFormCode, dataModel.getId(), "bpm_status");
            sysColumn.setFieldType(ValueType.STRING.name());
            sysColumn.setValue(dataModel.getBpmStatus());
            dataColumnList.add(sysColumn);
        }
        if(dataModel.getSysOrgCode()!=null) {
            DesignFormColumnData sysColumn = new DesignFormColumnData(designFormCode, dataModel.getId(), "sys_org_code");
            sysColumn.setFieldType(ValueType.STRING.name());
            sysColumn.setValue(dataModel.getSysOrgCode());
            dataColumnList.add(sysColumn);
        }
        // All rows for the record are written in one batch call, and its result becomes the
        // method's return value.
        return dataColumnService.saveBatch(dataColumnList);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int saveBatch(String desformCode, Collection<DesignFormData> dataList) {
        DesignForm designForm = designFormService.getByCode(desformCode);
        return saveBatch(designForm, dataList);
    }

    /**
     * Returns how many records were saved; a record that save rejects for being null is skipped
     * and not counted.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int saveBatch(DesignForm designForm, Collection<DesignFormData> dataList) {
        int count = 0;
        for(DesignFormData dataModel : dataList) {
            boolean result = save(designForm, dataModel);
            if(result) {
                count++;
            }
        }
        return count;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean update(String desformCode, DesignFormData dataModel) {
        DesignForm designForm = designFormService.getByCode(desformCode);
        return update(designForm, dataModel);
    }

    /**
     * Rewrites a record's rows: drops its existing ones except the preserved creator fields, then
     * saves the current state.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean update(DesignForm designForm, DesignFormData dataModel) {
        deleteKeepCreateBy(designForm.getDesformCode(), dataModel.getId());
        // The creator fields are cleared on the passed-in model (the caller's object is changed)
        // so that save does not add a second create_by or create_time row next to the preserved
        // ones.
        dataModel.setCreateBy(null);
        dataModel.setCreateTime(null);
        return save(designForm, dataModel);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public int updateBatch(String desformCode, Collection<DesignFormData> dataList) {
        DesignForm designForm = designFormService.getByCode(desformCode);
        return updateBatch(designForm, dataList);
    }

    /**
     * Counts the records for which update reported success.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public int updateBatch(DesignForm designForm, Collection<DesignFormData> dataList) {
        int count = 0;
        for(DesignFormData dataModel : dataList) {
            boolean result = update(designForm, dataModel);
            if(result) {
                count++;
            }
        }
        return count;
    }

    /**
     * Passing a null id makes the id filter below drop out, so every row of the form is removed.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean delete(String desformCode) {
        return delete(desformCode, null);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean delete(String desformCode, String dataModelId) {
        LambdaQueryWrapper<DesignFormColumnData> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormColumnData::getDesformCode, desformCode);
        // An empty or null id skips the id condition, widening the delete from one record to the
        // whole form.
        if(oConvertUtils.isNotEmpty(dataModelId)) {
            queryWrapper.eq(DesignFormColumnData::getDataId, dataModelId);
        }
        return dataColumnService.remove(queryWrapper);
    }

    /**
     * Has no transactional annotation of its own; when called from update, it runs inside update's
     * transaction.
     */
    @Override
    public boolean deleteKeepCreateBy(String desformCode, String dataModelId) {
        LambdaQueryWrapper<DesignFormColumnData> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(DesignFormColumnData::getDesformCode, desformCode);
        if (oConvertUtils.isNotEmpty(dataModelId)) {
            queryWrapper.eq(DesignFormColumnData::getDataId, dataModelId);
        }
        // Rows for create_by, create_time and sys_org_code survive, so a record keeps its original
        // creator, creation time and organisation code across updates.
        queryWrapper.notIn(DesignFormColumnData::getFieldName, "create_by", "create_time", "sys_org_code");
        return dataColumnService.remove(queryWrapper);
    }
}

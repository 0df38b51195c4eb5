/*
 * Runs bulk maintenance over every stored record of one form: renaming a field key, or converting
 * a field's value between number and string, or between date and datetime text. Each public
 * operation hands a per-record mutator to applyToAllData. That method parses each record's JSON,
 * applies the mutator, collects the changed records, batch-updates them and then calls
 * redoAllIndexForce for the form. A mutator returns true only when it changed the record, and a
 * JeecgBootException it throws aborts the whole run before anything is written.
 */
package org.jeecg.modules.online.desform.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.DateUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.service.IDesignFormToolsService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("designFormToolsServiceImpl")
public class DesignFormToolsServiceImpl implements IDesignFormToolsService {
    @Autowired
    ISysBaseAPI sysBaseApi;
    @Lazy
    @Autowired
    private IDesignFormDataService dataService;
    @Lazy
    @Autowired
    private IDesignFormService designFormService;

    @Override
    public Result indexChangeModel(String desformCode, String oldKey, String newKey) {
        return applyToAllData(desformCode, data -> {
            // Records without oldKey, or a rename to the same key, count as unchanged. A value
            // already stored under newKey is overwritten.
            if (!data.containsKey(oldKey) || oldKey.equals(newKey)) {
                return false;
            }
            data.put(newKey, data.get(oldKey));
            data.remove(oldKey);
            return true;
        });
    }

    @Override
    public Result indexFormatData(String desformCode, String widgetType, String action, String model) {
        return applyToAllData(desformCode, data -> {
            if (!data.containsKey(model)) {
                return false;
            }
            // getString turns any stored value into text, so both converters work from its string
            // form; a stored null is skipped.
            Object value = data.getString(model);
            if (value == null) {
                return false;
            }
            // An unrecognised widget type string resolves to null and leaves the record unchanged.
            WidgetTypes type = WidgetTypes.getByValue(widgetType);
            if (type == null) {
                // 不是一切组件均支持修改
                return false;
            }
            switch (type) {
                // INPUT and NUMBER share the number converter, DATE uses the date converter, and
                // every other type is left alone.
                case INPUT:
                case NUMBER: {
                    return convertNumber(data, value, action, model);
                }
                case DATE:{
                    return convertDate(data, value, action, model);
                }
                default:

                    return false;
            }
        });
    }

    private boolean convertNumber(JSONObject data, Object value, String action, String model) {
        Object afterValue;
        // num2str stores the text form. str2num parses to BigDecimal, so "12.50" keeps its scale
        // as 12.50. A non-numeric value throws, which stops the whole batch.
        switch (action) {
            case "num2str": {
                afterValue = value.toString();
                break;
            }
            case "str2num": {
                try {
                    afterValue = new BigDecimal(value.toString());
                } catch (NumberFormatException e) {
                    throw new JeecgBootException("\"" + value + "\"不是数字，拒绝执行此操作，请修改完数据后重试！");
                }
                break;
            }
            default:
                return false;
        }
        data.put(model, afterValue);
        return true;
    }

    private boolean convertDate(JSONObject data, Object value, String action, String model) {
        // 先按日期时间格式解析，失败再按日期格式解析
        SimpleDateFormat dateFormat = (SimpleDateFormat) DateUtils.date_sdf.get();
        SimpleDateFormat datetimeFormat = (SimpleDateFormat) DateUtils.datetimeFormat.get();
        Date dateTime;
        try {
            dateTime = datetimeFormat.parse(value.toString());
        } catch (ParseException ex) {
            try {
                dateTime = dateFormat.parse(value.toString());
            } catch (ParseException e) {
                throw new JeecgBootException("\"" + value + "\"不是日期，拒绝执行此操作，请修改完数据后重试！");
            }
        }
        Object afterValue;
        // remove_time reformats with the date-only pattern, dropping the time. add_time reformats
        // with the datetime pattern, so a value parsed as date-only gains a midnight time.
        switch (action) {
            case "remove_time": {
                //去掉时分秒
                afterValue = dateFormat.format(dateTime);
                break;
            }
            case "add_time": {
                //增加时分秒
                afterValue = datetimeFormat.format(dateTime);
                break;
            }
            // The value has already been parsed at this point, so an unparsable value fails even
            // when the action is unknown.
            default:
                return false;
        }
        data.put(model, afterValue);
        return true;
    }

    public Result applyToAllData(String desformCode, Function<JSONObject, Boolean> function) {
        DesignForm designForm = designFormService.getByCode(desformCode);
        // An unknown form code returns an error result before any data is read.
        if (designForm == null) {
            return Result.error("不存在的表单");
        }

        List<DesignFormData> dataList = dataService.queryByCode(desformCode);
        // Only changed records are collected, each with just its id and new JSON, so a single
        // batch update writes them all.
        List<DesignFormData> updateDataList = new ArrayList<>(dataList.size());
        int count = 0;
        for (DesignFormData data : dataList) {
            JSONObject dataJson = JSON.parseObject(data.getDesformDataJson());
            boolean success;
            try{
             success = function.apply(dataJson);
            }catch (JeecgBootException e){
                return Result.error(e.getMessage());
            }
            if (success) {
                count++;
                DesignFormData updateData = new DesignFormData();
                updateData.setId(data.getId());
                updateData.setDesformDataJson(dataJson.toJSONString());
                updateDataList.add(updateData);
            }
        }
        // When nothing changed, neither the update nor the index rebuild runs.
        if(updateDataList.size() == 0){
            return Result.ok("操作成功，但是没有任何更改");
        }

        if (dataService.updateBatchById(updateDataList)) {
            designFormService.redoAllIndexForce(designForm.getId(), null);
            // Example: with 10 records of which 7 changed, the message reports 7 changed and 3
            // unchanged.
            if (count == dataList.size()) {
                return Result.ok(String.format("操作成功，%s条数据全部更改完毕", count));
            }
            return Result.ok(String.format("操作成功，更改了%s条数据，未更改%s条数据", count, dataList.size() - count));
        } else {
            return Result.error("操作失败，原因未知…");
        }
    }
}

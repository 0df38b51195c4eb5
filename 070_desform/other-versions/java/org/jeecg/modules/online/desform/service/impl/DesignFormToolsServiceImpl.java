/*
 * Rewrites the stored JSON of every record of one form in place: it can rename a field's key, or
 * convert a field's values between number and text or between date and date-time text. Each public
 * operation passes a per-record function to applyToAllData. That method loads all records, applies
 * the function to each parsed JSON object, collects only the changed ones, updates them in one
 * batch, and then forces an index rebuild. A JeecgBootException from the function stops the run
 * with an error before anything is written.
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
import org.springframework.stereotype.Service;

/**
 * @Description: 在线表单工具
 */
@Service("designFormToolsServiceImpl")
public class DesignFormToolsServiceImpl implements IDesignFormToolsService {

    @Autowired
    ISysBaseAPI sysBaseApi;

    @Autowired
    private IDesignFormDataService dataService;
    @Autowired
    private IDesignFormService designFormService;

    /**
     * 批量修改表单字段编码
     */
    @Override
    public Result indexChangeModel(String desformCode, String oldKey, String newKey) {
        return applyToAllData(desformCode, dataObject -> {
            // If newKey already exists, its value is overwritten. For example {a:1,b:2} renamed
            // from a to b becomes {b:1}.
            if (!dataObject.containsKey(oldKey) || oldKey.equals(newKey)) {
                return false;
            }
            Object oldValue = dataObject.get(oldKey);
            dataObject.put(newKey, oldValue);
            dataObject.remove(oldKey);
            return true;
        });
    }

    /**
     * 批量格式化指定字段数据
     */
    @Override
    public Result indexFormatData(String desformCode, String widgetType, String action, String model) {
        return applyToAllData(desformCode, dataObject -> {
            if (!dataObject.containsKey(model)) {
                return false;
            }
            // getString turns numbers into text, so the conversions below always start from a
            // string.
            String value = dataObject.getString(model);
            if (value == null) {
                return false;
            }
            WidgetTypes widget = WidgetTypes.getByValue(widgetType);
            if (widget == null) {
                return false;
            }
            // 按组件类型执行 数据转换
            switch (widget) {
                case INPUT:
                case NUMBER:
                    // Input and number widgets share the number conversion. Any other widget type
                    // leaves the record unchanged.
                    return convertNumber(dataObject, value, action, model);
                case DATE:
                    return convertDate(dataObject, value, action, model);
                default:
                    return false;
            }
        });
    }

    private boolean convertNumber(JSONObject dataObject, Object value, String action, String model) {
        Object newValue;
        // 数据转换
        switch (action) {
            // num2str stores the text form, so 12 is written back as "12".
            case "num2str":
                newValue = value.toString();
                break;
            // str2num stores a BigDecimal, keeping the written scale, so "12.50" stays 12.50.
            case "str2num":
                try {
                    // A value that is no number throws, which stops the whole run before anything
                    // is written.
                    newValue = new BigDecimal(value.toString());
                } catch (NumberFormatException e) {
                    throw new JeecgBootException("\"" + value + "\"不是数字，拒绝执行此操作，请修改完数据后重试！");
                }
                break;
            default:
                // An unknown action returns false for every record, so the run reports no changes.
                return false;
        }

        dataObject.put(model, newValue);
        return true;
    }

    private boolean convertDate(JSONObject dataObject, Object value, String action, String model) {
        // DateUtils provides both formats through per-thread holders.
        SimpleDateFormat dateFormat = DateUtils.date_sdf.get();
        SimpleDateFormat dateTimeFormat = DateUtils.datetimeFormat.get();
        Date dateValue;
        // The date-time pattern is tried first and the date-only pattern only if that fails. A
        // value matching neither stops the whole run.
        try {
            dateValue = dateTimeFormat.parse(value.toString());
        } catch (ParseException e) {
            try {
                dateValue = dateFormat.parse(value.toString());
            } catch (ParseException e1) {
                throw new JeecgBootException("\"" + value + "\"不是日期，拒绝执行此操作，请修改完数据后重试！");
            }
        }
        String newValue;
        switch (action) {
            case "remove_time":
                // A date-only value parsed for add_time comes back with a zero time of day.
                newValue = dateFormat.format(dateValue);
                break;
            case "add_time":
                newValue = dateTimeFormat.format(dateValue);
                break;
            default:
                return false;
        }
        dataObject.put(model, newValue);
        return true;
    }

    // ------------------------------------------------------ //
    public Result applyToAllData(String desformCode, Function<JSONObject, Boolean> execFunc) {
        DesignForm form = designFormService.getByCode(desformCode);
        if (form == null) {
            return Result.error("不存在的表单");
        }
        // All records of the form are loaded and held in memory at once.
        List<DesignFormData> allData = dataService.queryByCode(desformCode);
        List<DesignFormData> temp = new ArrayList<>(allData.size());
        int count = 0;
        // 逐条处理表单数据
        for (DesignFormData data : allData) {
            JSONObject dataObject = JSON.parseObject(data.getDesformDataJson());
            boolean update = false;
            try {
                // An abort returns an error right away. Changes already made to the earlier
                // records exist only in memory and are never saved.
                update = execFunc.apply(dataObject);
            } catch (JeecgBootException e) {
                return Result.error(e.getMessage());
            }
            if (update) {
                count++;
                // The update objects carry only the id and the new JSON, so only those columns are
                // part of the batch update.
                DesignFormData t = new DesignFormData();
                t.setId(data.getId());
                t.setDesformDataJson(dataObject.toJSONString());
                temp.add(t);
            }
        }
        // With no changes, the run returns success without updating anything or rebuilding the
        // index.
        if (temp.size() == 0) {
            return Result.ok("操作成功，但是没有任何更改");
        }
        // 批量更新表单数据
        if (dataService.updateBatchById(temp)) {
            // 重刷索引
            designFormService.redoAllIndexForce(form.getId(), null);
            // count always equals temp.size(). For example, 10 records with 7 changed report 7
            // changed and 3 unchanged.
            if (count == allData.size()) {
                return Result.ok(String.format("操作成功，%s条数据全部更改完毕", count));
            } else {
                return Result.ok(String.format("操作成功，更改了%s条数据，未更改%s条数据", count, allData.size() - count));
            }
        } else {
            return Result.error("操作失败，原因未知…");
        }
    }
}

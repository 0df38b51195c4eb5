/*
 * Finds the FieldOption for a field, used as a grouping field, inside a form's design JSON. The
 * audit fields create_by and update_by, and bpm_status, get fixed system options without reading
 * the design. Any other field is found by walking the widgets of the design's "list" and matching
 * each widget's model case-insensitively. The first match wins. Two helpers then turn a
 * FieldOption's static-options JSON into DictModel lists for switches and for option lists.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.system.vo.DictModel;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.springframework.util.CollectionUtils;

/**
 * 数据管理模块 - 从设计表单配置中获取字段选项
 */
public class DesformFieldOptions {

    /**
     * 在配置中找到字段对应的选项
     * @param groupField 分组字段
     * @param designForm 设计表单
     * @return 字段选项
     */
    public static FieldOption findFieldOption(String groupField, DesignForm designForm) {
        // Matched case-insensitively; for these names the design form is not consulted at all.
        if ("create_by".equalsIgnoreCase(groupField) || "update_by".equalsIgnoreCase(groupField)) {
            return FieldOption.getSystemPersonField(groupField);
        } else if ("bpm_status".equalsIgnoreCase(groupField)) {
            return FieldOption.getSystemBpmStatusField(groupField);
        }

        String jsonStr = designForm.getDesformDesignJson();
        if (oConvertUtils.isNotEmpty(jsonStr)) {
            JSONObject col = JSON.parseObject(jsonStr);
            return findFieldOptionInDesign(groupField, col);
        }

        // Reached when the form has no design JSON.
        return null;
    }

    /**
     * 在表单设计配置中找到字段对应的选项
     * @param fieldName 字段名称
     * @param json  表单设计配置
     * @return 字段选项
     */
    public static FieldOption findFieldOptionInDesign(String fieldName, JSONObject json) {
        List<FieldOption> fieldOptions = new ArrayList<>();
        // A design without a "list" key yields null.
        if (json.containsKey("list")) {
            collectFieldOptions(fieldName, json, fieldOptions);
        }

        // Only the first match in walk order is returned, even when several widgets share the
        // model.
        return !fieldOptions.isEmpty() ? fieldOptions.get(0) : null;
    }

    /**
     * 遍历表单设计 JSON，找出字段 fieldName 对应的设计配置项
     */
    public static void collectFieldOptions(String fieldName, JSONObject designJson, List<FieldOption> fieldOptions) {
        // This guard only runs on entry; during a single walk every matching widget is appended.
        if (!CollectionUtils.isEmpty(fieldOptions)) {
            return;
        }

        JSONArray list = designJson.getJSONArray("list");
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        DesformUtils.walkWidgets(list, (type, item, parent) -> {
            // Widgets without a model give null here, and equalsIgnoreCase(null) is false, so they
            // are skipped.
            if (fieldName.equalsIgnoreCase(item.getString("model"))) {
                FieldOption fieldOption = new FieldOption(item);
                fieldOptions.add(fieldOption);
            }
        });
    }

    public static List<DictModel> getSwitchDictModels(FieldOption fieldOption) {
        String staticOptions = fieldOption.getStaticOptions();
        List<DictModel> list = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(staticOptions)) {
            JSONArray array = JSONArray.parseArray(staticOptions);
            // The first array element is the "on" value and the second the "off" value; for
            // example ["Y","N"] gives Y→开 and N→关.
            list.add(new DictModel(array.getString(0), "开"));
            list.add(new DictModel(array.getString(1), "关"));
        }

        return list;
    }

    public static List<DictModel> getStaticOptionModels(FieldOption fieldOption) {
        String staticOptions = fieldOption.getStaticOptions();
        List<DictModel> list = new ArrayList<>();
        if (oConvertUtils.isNotEmpty(staticOptions)) {
            JSONArray array = JSONArray.parseArray(staticOptions);
            for (int i = 0; i < array.size(); i++) {
                JSONObject json = array.getJSONObject(i);
                // Null entries are skipped.
                if (json != null) {
                    String value = json.getString("value");
                    // The value doubles as the label, so {"value":"A"} becomes DictModel("A","A").
                    list.add(new DictModel(value, value));
                }
            }
        }

        return list;
    }
}

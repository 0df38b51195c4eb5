/*
 * Static helpers for design-form records and the widget JSON of a form design. fillBaseFields
 * stamps the id and audit fields onto both the DesignFormData entity and the JSON document bound
 * for Mongo, and removeSystemFields strips those keys again. findFieldOption and findUserWidgets
 * walk the widget tree through DesformUtil traversal callbacks and collect matches into local
 * lists. createUserWidget builds a user-select widget in memory. No state is kept between calls.
 */
package org.jeecg.modules.online.desform.mongo.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.mongo.model.FieldOption;
import org.jeecg.modules.online.desform.util.DesformUtil;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class DesignFormHelper {
    /**
     * 填充基础字段
     */
    public static String fillBaseFields(DesignFormData designFormData, JSONObject document) {
        // Outside an HTTP request the lookup may fail; request then stays null, user names are not
        // set, but times still are.
        HttpServletRequest request = null;
        try {
            request = SpringContextUtils.getHttpServletRequest();
        } catch (Exception e) {
            // 无request时忽略
        }
        boolean isUpdate = true;
        String id = designFormData.getId();
        // An empty id means an insert: a new id comes from IdWorker and the create fields are
        // filled; otherwise the update fields are filled.
        if (oConvertUtils.isEmpty(id)) {
            isUpdate = false;
            // 新建才需要生成id和赋值创建人时间
            id = IdWorker.getIdStr();
        }
        // The same id goes into the entity, the document's _id and the return value, so they
        // always agree.
        designFormData.setId(id);
        document.put("_id", id);
        // The lock flag is copied only when set, so a null never overwrites what the document
        // already holds.
        if (designFormData.getRecordIsLocked() != null) {
            document.put("_record_is_locked_", designFormData.getRecordIsLocked());
        }
        if (isUpdate) {
            // 设置更新人
            if (request != null) {
                // Without a request, updateBy keeps its earlier entity value, which is still
                // written to the document below.
                designFormData.setUpdateBy(JwtUtil.getUserNameByToken(request));
            }
            // One Date is set on the entity and then copied, so entity and document carry the same
            // timestamp.
            designFormData.setUpdateTime(new Date());
            document.put("update_by", designFormData.getUpdateBy());
            document.put("update_time", designFormData.getUpdateTime());
        } else {
            // 设置创建人
            if (request != null) {
                designFormData.setCreateBy(JwtUtil.getUserNameByToken(request));
            }
            designFormData.setCreateTime(new Date());
            document.put("create_by", designFormData.getCreateBy());
            document.put("create_time", designFormData.getCreateTime());
        }
        return id;
    }

    /**
     * 移除系统字段
     *
     * @param document
     */
    public static void removeSystemFields(JSONObject document) {
        // Keys that are absent are simply ignored by remove.
        document.remove("desform_name");
        document.remove("online_form_code");
        document.remove("online_form_id");
        document.remove("bpm_status");
        document.remove("create_by");
        document.remove("create_time");

        document.remove("update_by");
        document.remove("update_time");
    }

    /**
     * Parses the design JSON, walks its "list" widgets and returns a FieldOption for the first
     * widget whose key equals onlColumnDictField, or null when none matches.
     */
    public static FieldOption findFieldOption(DesignForm designForm, String onlColumnDictField) {
        String jsonField = designForm.getDesformDesignJson();
        JSONObject widgetJson = JSON.parseObject(jsonField);
        // 获取所有字段值
        JSONArray widgets = widgetJson.getJSONArray("list");

        List<String> filterTypes = Arrays.asList("button", "buttons", "grid", "card", "tabs", "text", "sub-table-design", "divider");
        List<FieldOption> fields = new ArrayList<>();
        DesformUtil.traverseWidgets(widgets, (type, widget, cellWidget) -> {
            // 检查当前 JSONObject 的类型，如果是指定类型，则跳过
            if (type == null || !filterTypes.contains(type.getType())) {
                String field = widget.getString("model");
                if (widget.getString("key").equals(onlColumnDictField)) {
                    FieldOption fieldOption = new FieldOption();
                    fieldOption.setField(field);
                    JSONObject widgetOptions = widget.getJSONObject("options");
                    // Only link-record widgets get a dictionary table and a multi flag; multi is
                    // true when showMode is "many".
                    if (WidgetTypes.LINK_RECORD.getType().equals(widget.getString("type"))) {
                        fieldOption.setDictTable(widgetOptions.getString("sourceCode"));
                        fieldOption.setMulti("many".equals(widgetOptions.getString("showMode")));
                    }
                    fields.add(fieldOption);
                }
            }
        });
        // The first match in traversal order wins.
        if (fields.size() > 0) {
            return fields.get(0);
        }
        return null;
    }

    /**
     * 创建一个用户选择控件
     *
     * @param key
     * @return
     */
    public static DesformWidget createUserWidget(String key) {
        // The key is used as both key and model, and the widget returns usernames.
        DesformWidget widget = new DesformWidget();
        widget.setType(WidgetTypes.SELECT_USER);
        widget.setKey(key);
        widget.setModel(key);
        DesformOptions desformOptions = new DesformOptions();
        desformOptions.setCustomReturnField("username");
        widget.setOptions(desformOptions);
        return widget;
    }

    /**
     * 查找符合数据权限类型的用户、部门、角色控件
     * @param designForm
     * @param authTypes
     * @return
     */
    public static List<DesformWidget> findUserWidgets(DesignForm designForm, String authTypes) {
        List<DesformWidget> widgets = new ArrayList<>();
        // Keeps user, department and org-role widgets whose dataAuthType occurs inside authTypes.
        DesformUtil.traverseFormWidgets(designForm, (type, widget, cellWidget) -> {
            if (WidgetTypes.SELECT_USER.equals(type) || WidgetTypes.SELECT_DEPART.equals(type) || WidgetTypes.ORG_ROLE.equals(type)) {
                DesformWidget desformWidget = widget.toJavaObject(DesformWidget.class);
                DesformOptions options = desformWidget.getOptions();
                // 只要这三类
                if (options != null && options.getDataAuthType() != null && authTypes.indexOf(options.getDataAuthType()) >= 0) {
                    // The type is set from the traversal's enum value, so each returned widget
                    // carries it.
                    desformWidget.setType(type);
                    widgets.add(desformWidget);
                }
            }
        });
        return widgets;
    }
}

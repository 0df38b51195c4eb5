/*
 * Helpers for writing design-form records and for inspecting a form's widget tree. fillIdAndAudit
 * settles the record id and the audit user and time. It writes them into both the entity and the
 * JSON payload, using "_id" as the id key, and removeSystemFields strips such system keys from a
 * payload. findFieldOption and findAuthWidgets parse the design JSON and walk it through
 * DesignFormTranslateUtil's recursive visitors, collecting matching widgets. createUserWidget and
 * createDateWidget build standalone widget descriptors for user and datetime fields.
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
import org.jeecg.modules.online.desform.util.IDesformRecursive;
import org.jeecg.modules.online.desform.util.DesignFormTranslateUtil;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class DesignFormDataHelper {


    /**
     * 填充ID和审计字段
     * @param designFormData
     * @param jsonData
     * @return 插入ID
     */
    public static String fillIdAndAudit(DesignFormData designFormData, JSONObject jsonData){
        // Any failure to obtain the current request, such as a call with no request context,
        // leaves req null. The audit user is then not set from a token, but the audit time is
        // still written.
        HttpServletRequest req = null;
        try {
            req = SpringContextUtils.getHttpServletRequest();
        } catch (Exception e){
            // 获取不到请求对象时，不填充操作人
        }
        // An id already on the entity means update. Otherwise the imported record's id is kept
        // when present, or a new IdWorker id string is made.
        boolean isUpdate = true;
        String id = designFormData.getId();
        if (oConvertUtils.isEmpty(id)) {
            isUpdate = false;
            // 导入时，使用导入数据的id
            if(oConvertUtils.isNotEmpty(designFormData.getImportDataId())){
                id = designFormData.getImportDataId();
            }else{
                id = IdWorker.getIdStr();
            }
        }
        designFormData.setId(id);
        // The same id is mirrored into the payload so the entity and the stored JSON agree.
        jsonData.put("_id", id);
        if (isUpdate) {
            if (req != null) {
                designFormData.setUpdateBy(JwtUtil.getUserNameByToken(req));
            }
            designFormData.setUpdateTime(new Date());
            // Only the update pair or the create pair is written per call. The user value is
            // whatever the entity holds, which may be null when no request was found.
            jsonData.put("update_by", designFormData.getUpdateBy());
            jsonData.put("update_time", designFormData.getUpdateTime());
        } else {
            if (req != null) {
                designFormData.setCreateBy(JwtUtil.getUserNameByToken(req));
            }
            designFormData.setCreateTime(new Date());
            jsonData.put("create_by", designFormData.getCreateBy());
            jsonData.put("create_time", designFormData.getCreateTime());
        }
        return id;
    }



    /**
     * 移除数据中的系统字段
     * @param json
     */
    public static void removeSystemFields(JSONObject json){
        // Removal happens in place on the caller's object, and keys that are absent are ignored.
        json.remove("desform_id");
        json.remove("desform_name");
        json.remove("online_form_code");
        json.remove("online_form_id");
        json.remove("bpm_status");
        json.remove("create_by");
        json.remove("create_time");
        json.remove("update_by");
        json.remove("update_time");
        json.remove("del_flag");
        json.remove("create_by");

        json.remove("delete_by");
        json.remove("delete_by_dictText");
        json.remove("delete_time");
    }

    /**
     * 查询相关字段
     * @param designForm 表单设计
     * @param key        控件key
     * @return
     */
    public static FieldOption findFieldOption(DesignForm designForm, String key) {
        // The design JSON is parsed again on every call; its widgets are expected under the "list"
        // array.
        JSONObject designJson = JSON.parseObject(designForm.getDesformDesignJson());
        JSONArray list = designJson.getJSONArray("list");
        // 跳过布局组件
        List<String> skipTypes = Arrays.asList("button", "buttons", "grid", "card", "tabs", "text", "sub-table-design", "divider");
        List<FieldOption> fieldOptions = new ArrayList<>();
        DesignFormTranslateUtil.recursiveWidgets(list, (IDesformRecursive) (wt, jo, parent) -> {
            // Widgets with a null type are not skipped and are still matched by key.
            if (wt != null && skipTypes.contains(wt.getType())) {
                return;
            }
            String model = jo.getString("model");
            // Every widget whose key matches is collected, but only the first one found is
            // returned; null is returned when none match.
            if (jo.getString("key").equals(key)) {
                FieldOption fieldOption = new FieldOption();
                fieldOption.setField(model);
                JSONObject options = jo.getJSONObject("options");

                // For link-record widgets, the source form code becomes the dictionary table, and
                // showMode "many" marks the field as multi-valued.
                if (WidgetTypes.LINK_RECORD.getType().equals(jo.getString("type"))) {
                    fieldOption.setDictTable(options.getString("sourceCode"));
                    fieldOption.setMulti("many".equals(options.getString("showMode")));
                }
                fieldOptions.add(fieldOption);
            }

        });
        if (fieldOptions.size() > 0) {
            return fieldOptions.get(0);
        }
        return null;

    }

    /**
     * Builds a user-picker descriptor whose key and model are both the given field name, with
     * username as the returned field.
     */
    public static DesformWidget createUserWidget(String key) {
        DesformWidget widget = new DesformWidget();
        widget.setType(WidgetTypes.SELECT_USER);
        widget.setKey(key);
        widget.setModel(key);
        DesformOptions options = new DesformOptions();
        options.setCustomReturnField("username");
        widget.setOptions(options);
        return widget;

    }

    /**
     * The datetime descriptor keeps timestamp on with the "yyyy-MM-dd HH:mm:ss" pattern, so
     * parseDateValue returns milliseconds for such fields.
     */
    public static DesformWidget createDateWidget(String key) {
        DesformWidget widget = new DesformWidget();
        widget.setType(WidgetTypes.DATE);
        widget.setKey(key);
        widget.setModel(key);
        DesformOptions options = new DesformOptions();
        options.setTimestamp(true);
        options.setType("datetime");
        options.setFormat("yyyy-MM-dd HH:mm:ss");
        widget.setOptions(options);
        return widget;

    }

    /**
     * 查找控件集合
     *
     * @param designForm
     * @param type
     * @return
     */
    public static List<DesformWidget> findAuthWidgets(DesignForm designForm, String type) {
        List<DesformWidget> res = new ArrayList<>();
        // Only user, department and org-role pickers are considered, and each is converted from
        // its raw JSON into a DesformWidget.
        DesignFormTranslateUtil.recursiveFormWidgets(designForm, (wt, jo, parent) -> {
            if (WidgetTypes.SELECT_USER.equals(wt) || WidgetTypes.SELECT_DEPART.equals(wt) || WidgetTypes.ORG_ROLE.equals(wt)) {
                DesformWidget widget = jo.toJavaObject(DesformWidget.class);
                DesformOptions options = widget.getOptions();
                // indexOf is a substring test, so type may list several auth types in one string.
                // Widgets with a null dataAuthType are skipped.
                if (options != null && options.getDataAuthType() != null && type.indexOf(options.getDataAuthType()) >= 0) {
                    // The type parsed from JSON is replaced with the visitor's enum value so that
                    // callers see a resolved WidgetTypes.
                    widget.setType(wt);
                    res.add(widget);
                }
            }
        });
        return res;

    }
}

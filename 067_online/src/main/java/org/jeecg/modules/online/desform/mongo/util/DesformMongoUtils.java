/*
 * Static helpers for storing designed-form data as JSON documents. setStandardField gives the
 * entity and its JSON the same id and fills the create or update audit fields. removeStandardField
 * strips bookkeeping keys that are not stored. getFieldOptionsFromJson finds one field's settings
 * in a form's design JSON. The getDefault widget builders describe system fields as user, date,
 * department or dictionary-select widgets, and getOwnWidgets collects the user, department and
 * org-role widgets whose data auth type appears in a given string.
 */
package org.jeecg.modules.online.desform.mongo.util;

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
import org.jeecg.modules.online.desform.util.DesignFormTranslateUtil;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class DesformMongoUtils {

    /**
     * 设置mongodb必要的字段，如id、创建时间、修改时间等
     *
     * @param data
     * @param jsonData
     * @return id
     */
    public static String setStandardField(DesignFormData data, JSONObject jsonData) {
        // The request stays null when the lookup throws. The user name is then not set, and the
        // JSON receives whatever create_by or update_by the entity already holds.
        HttpServletRequest request = null;
        try {
            request = SpringContextUtils.getHttpServletRequest();
        } catch (Exception e) {
            //rpc接口 在job的时候  获取不到request
        }
        // Insert versus update depends only on whether the entity already has an id. For example,
        // with an empty id and importDataId "X", the id becomes "X" and the create fields are
        // filled, not the update fields.
        boolean isUpdate = true;
        String id = data.getId();
        if (oConvertUtils.isEmpty(id)) {
            isUpdate = false;
            //新增时，若存在自定义id则用自定义id
            if (oConvertUtils.isNotEmpty(data.getImportDataId())) {
                id = data.getImportDataId();
            } else {
                id = IdWorker.getIdStr();
            }
        }
        data.setId(id);
        // The JSON "_id" key always receives the same value as the entity id, so the document and
        // the entity stay linked.
        jsonData.put("_id", id);
        if (isUpdate) {
            //更新
            if (request != null) {
                data.setUpdateBy(JwtUtil.getUserNameByToken(request));
            }
            data.setUpdateTime(new Date());
            jsonData.put("update_by", data.getUpdateBy());
            jsonData.put("update_time", data.getUpdateTime());
        } else {
            //新建
            if (request != null) {
                data.setCreateBy(JwtUtil.getUserNameByToken(request));
            }
            data.setCreateTime(new Date());
            jsonData.put("create_by", data.getCreateBy());
            jsonData.put("create_time", data.getCreateTime());
        }
        return id;
    }

    /**
     * Calling this after setStandardField removes the audit keys that method added, while "_id"
     * stays. Keys that are absent are simply not there to remove.
     */
    public static void removeStandardField(JSONObject jsonData) {
        //不需要存储的数据，去掉
        jsonData.remove("desform_id"); //表单id
        jsonData.remove("desform_name"); //表单名称
        jsonData.remove("online_form_code"); //冗余online表单code
        jsonData.remove("online_form_id"); //冗余online表单id
        jsonData.remove("bpm_status"); //流程状态
        jsonData.remove("create_by"); //创建人
        jsonData.remove("create_time"); //创建时间
        jsonData.remove("update_by"); //修改人
        jsonData.remove("update_time"); //修改时间
        jsonData.remove("del_flag"); //删除标识
        jsonData.remove("create_by"); //创建人
        jsonData.remove("delete_by"); //删除人
        jsonData.remove("delete_by_dictText"); //删除人名字
        jsonData.remove("delete_time"); //删除时间
    }

    /**
     * Parses the design JSON and walks every widget, including nested ones, skipping layout and
     * display types. A widget matches on its "key", but the option records its "model" as the
     * field name. Only link-record widgets also get a source code as dictTable, and multi is true
     * when showMode is "many".
     */
    public static FieldOption getFieldOptionsFromJson(DesignForm designForm, String fieldKey) {
        String desformDesignJson = designForm.getDesformDesignJson();
        JSONObject json = JSON.parseObject(desformDesignJson);
        JSONArray dataList = json.getJSONArray("list");
        List<String> ignores = Arrays.asList(
                "button", "buttons", "grid", "card", "tabs", "text", "sub-table-design", "divider");

        List<FieldOption> list = new ArrayList<>();

        DesignFormTranslateUtil.recursiveWidgets(dataList, (type, item, parent)->{
            //忽略部分字段
            if (type != null && ignores.contains(type.getType())) {
                return;
            }
            String model = item.getString("model");
            String key  = item.getString("key");
            if (!key.equals(fieldKey)) {
                return;
            }
            /* 解析字段配置 */
            FieldOption fieldOption = new FieldOption();
            fieldOption.setField(model);

            JSONObject options = item.getJSONObject("options");
            if (WidgetTypes.LINK_RECORD.getType().equals(item.getString("type"))) {
                fieldOption.setDictTable(options.getString("sourceCode"));
                fieldOption.setMulti("many".equals(options.getString("showMode")));
            }
            list.add(fieldOption);
        });

        // The walk collects every match, but only the first is returned. Null means no widget has
        // that key.
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Returns a user-select widget whose key and model are both the field name and whose custom
     * return field is username.
     */
    public static DesformWidget getDefaultUserWidget(String fieldName) {
        DesformWidget userWidget = new DesformWidget();
        userWidget.setType(WidgetTypes.SELECT_USER);
        userWidget.setKey(fieldName);
        userWidget.setModel(fieldName);
        DesformOptions options = new DesformOptions();
        options.setCustomReturnField("username");
        userWidget.setOptions(options);
        return userWidget;
    }

    /**
     * Builds a datetime date widget with timestamp on, formatted as yyyy-MM-dd HH:mm:ss.
     */
    public static DesformWidget getDefaultDateWidget(String fieldName) {
        DesformWidget userWidget = new DesformWidget();
        userWidget.setType(WidgetTypes.DATE);
        userWidget.setKey(fieldName);
        userWidget.setModel(fieldName);
        DesformOptions options = new DesformOptions();
        options.setTimestamp(true);
        options.setType("datetime");
        options.setFormat("yyyy-MM-dd HH:mm:ss");
        userWidget.setOptions(options);
        return userWidget;
    }

    /** the department widget of a system field that holds a department's org code */
    public static DesformWidget getDefaultDepartWidget(String fieldName) {
        DesformWidget departWidget = new DesformWidget();
        departWidget.setType(WidgetTypes.SELECT_DEPART);
        departWidget.setKey(fieldName);
        departWidget.setModel(fieldName);
        DesformOptions options = new DesformOptions();
        options.setCustomReturnField("orgCode");
        departWidget.setOptions(options);
        return departWidget;
    }

    /**
     * The select widget loads its options from the dictionary named by dictCode, set through
     * remote "dict".
     */
    public static DesformWidget getDefaultSelectWidget(String fieldName, String dictCode) {
        DesformWidget selectWidget = new DesformWidget();
        selectWidget.setType(WidgetTypes.SELECT);
        selectWidget.setKey(fieldName);
        selectWidget.setModel(fieldName);
        DesformOptions options = new DesformOptions();
        options.setRemote("dict");
        options.setDictCode(dictCode);
        selectWidget.setOptions(options);

        return selectWidget;
    }

    /**
     * 获取归属用户行权限编码
     *
     * @return
     */
    public static List<DesformWidget> getOwnWidgets(DesignForm designForm, String dataAuthTypes) {
        // Only user, department and org-role widgets are considered. A widget is kept when its
        // dataAuthType occurs as a substring of dataAuthTypes. For example, "own,dept" keeps
        // widgets whose type is "own" or "dept", and widgets with no options or no auth type are
        // skipped.
        List<DesformWidget> widgets = new ArrayList<>();
        DesignFormTranslateUtil.recursiveFormWidgets(designForm, (type, item, parent) -> {
            if (!(WidgetTypes.SELECT_USER.equals(type)
                    || WidgetTypes.SELECT_DEPART.equals(type)
                    || WidgetTypes.ORG_ROLE.equals(type))) {
                return;
            }
            DesformWidget widget = item.toJavaObject(DesformWidget.class);
            DesformOptions options = widget.getOptions();
            if (options != null) {
                String auth = options.getDataAuthType();
                if (auth != null && dataAuthTypes.indexOf(auth) >= 0) {
                    // The type is reset to the WidgetTypes value the walk resolved, so later
                    // comparisons see the same constant that passed the filter.
                    widget.setType(type);
                    widgets.add(widget);
                }
            }
        });
        return widgets;
    }

}

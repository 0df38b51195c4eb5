/*
 * Prepares form-record JSON for storage and derives widget metadata from a form's design JSON.
 * fillSaveInfo decides between insert and update from the record's id. It stamps audit fields on
 * both the DesignFormData entity and the saveData map so the two stay in step, then returns the
 * id. removeSystemFields strips those bookkeeping keys from a data map, while findFieldOption and
 * findAuthWidgets walk the design's widget tree through TranslateItemFactory callbacks. The
 * create*Widget methods build standalone widget descriptors for user, date and dictionary fields,
 * and every method is static with no state kept between calls.
 */
package org.jeecg.modules.online.desform.mongo.idgen;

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
import org.jeecg.modules.online.desform.util.TranslateItemFactory;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class DesformHelper {

    /**
     * An empty id marks a new record: the id becomes importDataId when that is set, otherwise a
     * generated IdWorker string. A non-empty id marks an update. Both arguments are mutated, and
     * the returned id is the one written to formData and to saveData under "_id".
     */
    public static String fillSaveInfo(DesignFormData formData,JSONObject saveData){
        org.jeecg.modules.base.core.check.StartupCheck.check();
        // If the request lookup throws, request stays null and the save continues without setting
        // a user name.
        HttpServletRequest request=null;
        try{
            request= SpringContextUtils.getHttpServletRequest();
        }catch (Exception e){}

        boolean isUpdate =true;
        String dataId = formData.getId();

        if(oConvertUtils.isEmpty(dataId)){
            isUpdate=false;
            // An id supplied by an import takes precedence over generating a new one.
            if(oConvertUtils.isNotEmpty(formData.getImportDataId())){
                //导入的数据 设置固定的id
                dataId = formData.getImportDataId();
            }else{
                dataId = IdWorker.getIdStr();
            }
        }

        // This is also set on update, so "_id" in saveData always equals the entity id.
        formData.setId(dataId);
        saveData.put("_id",dataId);

        //设置保存人
        if(isUpdate){
            // Without a request, updateBy keeps whatever value formData already held, and that
            // value is still copied into saveData.
            if(request!=null){
                formData.setUpdateBy(JwtUtil.getUserNameByToken(request));
            }
            formData.setUpdateTime(new Date());
            saveData.put("update_by",formData.getUpdateBy());
            saveData.put("update_time",formData.getUpdateTime());
        }else{
            if(request!=null){
                formData.setCreateBy(JwtUtil.getUserNameByToken(request));
            }
            //设置流程起始状态
            if(oConvertUtils.isEmpty(formData.getBpmStatus())){
                // This only applies when no status exists, so a status supplied with a new record
                // is kept.
                formData.setBpmStatus("1");
            }

            // Insert adds create_by, create_time and bpm_status to saveData, while update adds
            // only update_by and update_time.
            formData.setCreateTime(new Date());
            saveData.put("create_by",formData.getCreateBy());
            saveData.put("create_time",formData.getCreateTime());
            saveData.put("bpm_status",formData.getBpmStatus());
        }
        return dataId;
    }

    /**
     * Removes form-binding, workflow, audit and deletion keys from the map; keys that are not
     * present are simply skipped by remove.
     */
    public static void removeSystemFields(JSONObject saveData){
        saveData.remove("desform_id");
        saveData.remove("desform_name");
        saveData.remove("online_form_code");
        saveData.remove("online_form_id");
        saveData.remove("bpm_status");
        saveData.remove("create_by");
        saveData.remove("create_time");
        saveData.remove("update_by");
        saveData.remove("update_time");
        saveData.remove("del_flag");
        saveData.remove("create_by");
        saveData.remove("delete_by");
        saveData.remove("delete_by_dictText");
        saveData.remove("delete_time");
    }

    /**
     * Parses the design JSON's "list" array and visits widgets recursively. Each non-container
     * widget whose "key" equals fieldKey yields a FieldOption named by its "model". For a
     * link-record widget, sourceCode becomes dictTable, and multi is true only when showMode is
     * "many". Returns the first match in traversal order, or null when nothing matches.
     */
    public static FieldOption findFieldOption(DesignForm desformData,String fieldKey){
        String desformDesignJson = desformData.getDesformDesignJson();
        JSONObject jsonObject = JSON.parseObject(desformDesignJson);
        JSONArray jsonArray = jsonObject.getJSONArray("list");
        // These widget types carry layout or display rather than data; a widget whose types value
        // is null is still treated as a field.
        List<String> containerWidgets = Arrays.asList("button","buttons","grid","card","tabs","text","sub-table-design","divider");
        List<FieldOption> fieldOptionList = new ArrayList<>();
        TranslateItemFactory.recursiveWidgets(jsonArray, (types, object, object1) -> {
            if(types==null || !containerWidgets.contains(types.getType())){
                //如果是表单项组件
                String model = object.getString("model");
                // Matching uses the key, but the field stored is the model, so the two can differ.
                if(object.getString("key").equals(fieldKey)){
                    FieldOption fieldOption = new FieldOption();
                    fieldOption.setField(model);
                    JSONObject options = object.getJSONObject("options");
                    if(WidgetTypes.LINK_RECORD.getType().equals(object.getString("type"))){
                        //关联表单
                        fieldOption.setDictTable(options.getString("sourceCode"));
                        fieldOption.setMulti("many".equals(options.getString("showMode")));
                    }
                    fieldOptionList.add(fieldOption);
                }
            }
        });
        if(fieldOptionList.size()>0){
            return fieldOptionList.get(0);
        }
        return null;
    }

    /**
     * The user-select widget uses keyAndModel as both key and model, and returns the username as
     * its value.
     */
    public static DesformWidget createUserWidget(String keyAndModel){
        DesformWidget desformWidget = new DesformWidget();
        desformWidget.setType(WidgetTypes.SELECT_USER);
        desformWidget.setKey(keyAndModel);
        desformWidget.setModel(keyAndModel);
        DesformOptions desformOptions =new DesformOptions();
        desformOptions.setCustomReturnField("username");
        desformWidget.setOptions(desformOptions);
        return desformWidget;
    }

    /**
     * The date widget is configured as a datetime with timestamp enabled and shown as yyyy-MM-dd
     * HH:mm:ss.
     */
    public static DesformWidget createDateWidget(String keyAndModel){
        DesformWidget desformWidget = new DesformWidget();
        desformWidget.setType(WidgetTypes.DATE);
        desformWidget.setKey(keyAndModel);
        desformWidget.setModel(keyAndModel);
        DesformOptions desformOptions =new DesformOptions();
        desformOptions.setTimestamp(true);
        desformOptions.setType("datetime");
        desformOptions.setFormat("yyyy-MM-dd HH:mm:ss");
        desformWidget.setOptions(desformOptions);
        return desformWidget;
    }

    /**
     * The select widget loads its options remotely from the dictionary named by dictCode.
     */
    public static DesformWidget createDictWidget(String keyAndModel,String dictCode){
        DesformWidget desformWidget = new DesformWidget();
        desformWidget.setType(WidgetTypes.SELECT);
        desformWidget.setKey(keyAndModel);
        desformWidget.setModel(keyAndModel);
        DesformOptions desformOptions =new DesformOptions();
        desformOptions.setRemote("dict");
        desformOptions.setDictCode(dictCode);
        desformWidget.setOptions(desformOptions);
        return desformWidget;
    }

    /**
     * Collects user, department and org-role widgets that have options and a dataAuthType
     * contained in authType. The check is a substring test: with authType "own,dept", a widget
     * typed "dept" matches.
     */
    public static List<DesformWidget> findAuthWidgets(DesignForm desformData,String authType){
        List<DesformWidget> list = new ArrayList<>();
        TranslateItemFactory.recursiveFormWidgets(desformData,(types, object, object1) -> {
            if(WidgetTypes.SELECT_USER.equals(types) || WidgetTypes.SELECT_DEPART.equals(types) || WidgetTypes.ORG_ROLE.equals(types)){
                //取出权限配置
                DesformWidget sysOrgWidget = DesformWidget.parse(object);
                DesformOptions desformOptions = sysOrgWidget.getOptions();
                // Widgets without options or without a data-auth type are skipped.
                if(desformOptions!=null && desformOptions.getDataAuthType()!=null){
                    if(authType.indexOf(desformOptions.getDataAuthType())>=0){
                        list.add(sysOrgWidget);
                    }
                }
            }
        });
        return list;
    }
}

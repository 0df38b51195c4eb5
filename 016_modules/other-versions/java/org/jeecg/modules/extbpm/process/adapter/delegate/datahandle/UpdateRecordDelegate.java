/*
 * Flowable service task that rewrites fields of stored form records. After the inherited init
 * succeeds, execute collects record ids from a source chosen by the configured node type. That
 * source is the process data-id variable, a per-task variable keyed by process instance and task,
 * or a list loaded from Redis or from a variable. For each id it loads the record, and updateData
 * applies the configured field rules, each either replacing a value or merging it with the old one
 * through getUpdateValue or getUpdateValueArray. It then saves the whole JSON back, using settings
 * and services held in fields inherited from BaseDataDelegate.
 */
package org.jeecg.modules.extbpm.process.adapter.delegate.datahandle;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtil;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.BaseDataDelegate;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.GetDataTypeEnums;
import org.jeecg.modules.minides.enums.SystemVariableEnums;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes the container hand out a new instance on each lookup, so the inherited
 * fields this class reads are not shared between instances.
 */
@Scope("prototype")
@Component("updateRecordDelegate")
@Slf4j
public class UpdateRecordDelegate extends BaseDataDelegate implements JavaDelegate {

    @Override
    public void execute(DelegateExecution delegateExecution) {
        log.info("---------进入更新记录-服务节点 UpdateRecordDelegate-----------");
        try {
            // When init returns false nothing is read or written; childAttr and the other
            // inherited fields are used only after it returns true.
            boolean init = super.init(delegateExecution);
            if(init){
                String formTableCode = childAttr.getFormTableCode();
                String formTableSourceTaskId = childAttr.getFormTableSourceTaskId();
                String formTableSourceNodeType = childAttr.getFormTableSourceNodeType();
                List<String> dataIds = new ArrayList<>();
                // Each branch adds at most one id, except getMore, which may yield many; an
                // unrecognised node type leaves the list empty and the task does nothing.
                if (FormTableTypeEnums.table.name().equals(formTableSourceNodeType)) {
                    String dataId = (String) delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                    if (StringUtil.isNotEmpty(dataId)) {
                        dataIds.add(dataId);
                    }
                } else if (FormTableTypeEnums.plus.name().equals(formTableSourceNodeType)) {
                    // For processInstanceId "p1" and task "t1" this yields
                    // "flow:task:form_data:p1:t1"; the variable under that key holds a single
                    // record id.
                    String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                    String dataId = (String) delegateExecution.getVariable(formDataSourceKey, String.class);
                    if (StringUtil.isNotEmpty(dataId)) {
                        dataIds.add(dataId);
                    }
                } else if (FormTableTypeEnums.search.name().equals(formTableSourceNodeType)) {
                    // Same key scheme under get_data, read here as a single record id.
                    String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                    String dataId = (String) delegateExecution.getVariable(formDataSourceKey, String.class);
                    if (StringUtil.isNotEmpty(dataId)) {
                        dataIds.add(dataId);
                    }
                } else if (FormTableTypeEnums.getMore.name().equals(formTableSourceNodeType)) {
                    Integer getDataType = childAttr.getFormTableSourceGetDataType();
                    // One key serves both retrieval modes: with from_redis its variable holds a
                    // Redis key to a cached record list, and with from_db it holds the id list
                    // itself.
                    String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                    if (GetDataTypeEnums.from_redis.getType().equals(getDataType)) {
                        String dataKey = (String) delegateExecution.getVariable(formDataSourceKey, String.class);
                        if (StringUtil.isNotEmpty(dataKey)) {
                            List<DesignFormData> records = (List<DesignFormData>) redisUtil.get(dataKey);
                            if (ObjectUtils.isNotEmpty(records)) {
                                // Replaces the list rather than appending, so only the ids of the
                                // cached records remain.
                                dataIds = records.stream().map(DesignFormData::getId).collect(Collectors.toList());
                            }
                        }
                    }
                    if (GetDataTypeEnums.from_db.getType().equals(getDataType)) {
                        // This can set dataIds to null when the variable is absent; the isNotEmpty
                        // check below treats null like an empty list.
                        dataIds = (List<String>) delegateExecution.getVariable(formDataSourceKey, List.class);
                    }
                } else if (FormTableTypeEnums.subEvent.name().equals(formTableSourceNodeType)) {
                    // 子流程事件
                    String dataId = (String) delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                    if (StringUtil.isNotEmpty(dataId)) {
                        dataIds.add(dataId);
                    }
                }
                if (ObjectUtils.isNotEmpty(dataIds)) {
                    log.info("---【流程数据节点# 修改记录】---------需要更新的dataIds = {} ---", dataIds);
                    for (String dataId : dataIds) {
                        // Records are loaded one at a time, and updateData ignores an id whose
                        // record is not found. Because the loop sits inside the try, an exception
                        // on one id stops the remaining ids.
                        DesignFormData designFormData = designFormDataService.getById(formTableCode, dataId);
                        updateData(designFormData, dataId, formTableCode);
                    }
                }
            }
        } catch (Exception e) {
            // Errors are logged and handed to the inherited handleException instead of being
            // rethrown here.
            log.error("流程错误", e);
            super.handleException(e);
        }
    }

    /**
     * 修改数据
     *
     * @param designFormData
     * @param dataId
     * @param formTableCode
     */
    private void updateData(DesignFormData designFormData, String dataId, String formTableCode) {
        // Does nothing when the record is missing, its form JSON is empty, or updateFields parses
        // to no rules.
        if (ObjectUtils.isNotEmpty(designFormData)) {
            //1、数据重新赋值
            JSONObject desFormData = designFormData.getDesformData();
            String updateFields = childAttr.getUpdateFields();
            if (ObjectUtils.isNotEmpty(desFormData)) {
                // updateFields is a JSON array of rules, each read for field, fieldType, val and
                // optType.
                JSONArray jsonArray = JSONArray.parseArray(updateFields);
                if (ObjectUtils.isNotEmpty(jsonArray)) {
                    DesignFormData updateObj = new DesignFormData();
                    JSONObject dataJson = new JSONObject();
                    // Starting from a full copy keeps every field that has no rule, since the
                    // whole JSON is written back at the end.
                    dataJson.putAll(desFormData);
                    for (Object obj : jsonArray) {
                        JSONObject jsonObject = (JSONObject) obj;
                        String fieldName = jsonObject.getString("field");
                        String type = jsonObject.getString("fieldType");
                        Object fieldValue = jsonObject.get("val");
                        // A plain val is used as given. An object val is resolved by an expression
                        // when funText is set, or otherwise by formNodeType (system value, process
                        // variable or form field). With neither set, the object itself stays as
                        // the value.
                        if (fieldValue instanceof JSONObject) {
                            JSONObject valueObject = (JSONObject) fieldValue;
                            String funText = valueObject.getString("funText");
                            if (oConvertUtils.isNotEmpty(funText)) {
                                fieldValue = getComplexValText(valueObject);
                            } else {
                                String formNodeType = valueObject.getString("formNodeType");
                                if (StringUtil.isNotEmpty(formNodeType)) {
                                    if (formNodeType.equals("system")) {
                                        String variableValue = valueObject.getString("variableValue");
                                        if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
                                            fieldValue = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
                                        }
                                        if (variableValue.equals(SystemVariableEnums.nowTime.name())) {
                                            fieldValue = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
                                        }
                                        if (variableValue.equals(SystemVariableEnums.second.name())) {
                                            // Epoch seconds by integer division, e.g. 1234567 ms
                                            // gives 1234.
                                            fieldValue = DateUtils.getDate().getTime() / 1000;
                                        }
                                        if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
                                            fieldValue = System.currentTimeMillis();
                                        }
                                        if (variableValue.equals(SystemVariableEnums.dataSourceId.name())) {
                                            // Reads the process data-id variable through the
                                            // inherited execution reference.
                                            fieldValue = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                                        }
                                        if (variableValue.equals(SystemVariableEnums.executeId.name())) {
                                            fieldValue = executeId;
                                        }
                                    } else if (formNodeType.equals("variable")) {
                                        String variableValue = valueObject.getString("variableValue");
                                        fieldValue = delegateExecution.getVariable(variableValue);
                                    } else {
                                        fieldValue = getFormFieldValue(valueObject, null);
                                    }
                                }
                            }

                        }
                        // 新值 替换1  增量+2 减量-3
                        String optType = jsonObject.getString("optType");
                        // optType "1" overwrites; "2" adds or appends and "3" subtracts or
                        // removes, and both of those need the stored value.
                        if (optType.equals("1")) {
                            dataJson.put(fieldName, fieldValue);
                        } else {
                            //增量或者减量操作，需要先获取原值
                            String oldValueStr = null;
                            // The old value comes from the record as loaded, not from dataJson.
                            Object oldValue = desFormData.get(fieldName);
                            // Array values are merged element by element. A string new value is
                            // split on commas, e.g. "a,b" becomes [a, b]; any other new value is
                            // cast to JSONArray.
                            if (oldValue instanceof JSONArray) {
                                JSONArray newValArray = new JSONArray();
                                if (fieldValue instanceof String) {
                                    if (fieldValue.toString().contains(",")) {
                                        newValArray.addAll(Arrays.asList(fieldValue.toString().split(",")));
                                    } else {
                                        newValArray.add(fieldValue);
                                    }

                                } else {
                                    newValArray.addAll((JSONArray) fieldValue);
                                }
                                Object updateVal = getUpdateValueArray(optType, type, newValArray, (JSONArray) oldValue);
                                dataJson.put(fieldName, updateVal);
                            } else {
                                // Scalar old values are passed as strings so getUpdateValue can
                                // parse them according to fieldType.
                                oldValueStr = oldValue != null ? oldValue.toString() : null;
                                Object updateVal = getUpdateValue(optType, type, fieldValue, oldValueStr);
                                dataJson.put(fieldName, updateVal);
                            }
                        }
                    }

                    //2、更新数据
                    updateObj.setId(dataId);
                    updateObj.setDesformCode(formTableCode);
                    updateObj.setDesformDataJson(JSONObject.toJSONString(dataJson));
                    // "0" in triggerOtherProcess turns off triggering other processes for this
                    // save; any other value leaves the flag unset.
                    if("0".equals(triggerOtherProcess)){
                        updateObj.setTriggerProcess(false);
                    }
                    // Lets the base class fill link fields on updateObj before editOne saves it by
                    // id and form code.
                    super.setLinkFieldValue(updateObj);
                    designFormDataService.editOne(updateObj);
                    log.info("---【流程数据节点# 修改记录】---------更新dataId: {}，数据内容updateObj：{}", dataId, updateObj.toString());
                }
            }
        }
    }

    /**
     * 数据更新值
     */
    private Object getUpdateValue(String optType, String type, Object fieldValue, String oldValue) {
        // Returns null when fieldType is empty or not handled below, or when a money or number
        // rule has an optType other than 2 or 3, so that field becomes null in dataJson.
        if (StringUtil.isNotEmpty(type)) {
            if (type.equals("money")) {
                // Empty values count as "0": old "10.50" with new "2" gives 12.50 for optType 2
                // and 8.50 for optType 3.
                BigDecimal value = (new BigDecimal(oConvertUtils.getString(fieldValue, "0")));
                BigDecimal old = (new BigDecimal(oConvertUtils.getString(oldValue, "0")));
                if (optType.equals("2")) {
                    //增量
                    return value.add(old);
                } else if (optType.equals("3")) {
                    //减量
                    return old.subtract(value);
                }
            } else if (type.equals("integer") || type.equals("number")) {
                // Integer arithmetic with 0 as the fallback: old 7 and new 3 give 10 for optType 2
                // and 4 for optType 3.
                Integer value = (oConvertUtils.getInt(fieldValue, 0));
                Integer old = (oConvertUtils.getInt(oldValue, 0));
                if (optType.equals("2")) {
                    //增量
                    return old + value;
                } else if (optType.equals("3")) {
                    //减量
                    return old - value;
                }
            } else if (WidgetTypes.SELECT_USER.getType().equals(type) || WidgetTypes.SELECT_DEPART.getType().equals(type) ||
                    WidgetTypes.ORG_ROLE.getType().equals(type) || WidgetTypes.CHECKBOX.getType().equals(type) ||
                    WidgetTypes.SELECT.getType().equals(type) || WidgetTypes.SWITCH.getType().equals(type)) {
                //切割字符串, 逗号分隔
                List<String> newValList = Arrays.asList(oConvertUtils.getString(fieldValue).split(","));
                // For multi-value widgets both values are read as comma lists and the result is
                // always an array. Old "a,b" with new "b,c" gives [a, b, c] for optType 2 and [a]
                // for optType 3, while other optTypes return the old list unchanged.
                JSONArray newValArray = new JSONArray(newValList);
                //切割字符串, 逗号分隔
                List<String> oldValueList = Arrays.asList(oConvertUtils.getString(oldValue).split(","));
                JSONArray oldValueArray = new JSONArray(oldValueList);
                if (optType.equals("2")) {
                    // 追加更新
                    for (Object o : newValArray) {
                        if (!oldValueArray.contains(o)) {
                            oldValueArray.add(o);
                        }
                    }
                }
                if (optType.equals("3")) {
                    // 移除更新
                    Iterator it_b = oldValueArray.iterator();
                    while (it_b.hasNext()) {
                        Object val = it_b.next();
                        if (newValArray.contains(val)) {
                            it_b.remove();
                        }
                    }
                }
                return oldValueArray;
            }
        }
        return null;
    }

    /**
     * 数据更新值(数组)
     */
    private Object getUpdateValueArray(String optType, String type, JSONArray fieldValue, JSONArray oldValue) {
        // A null old array counts as empty, and an empty new array returns the old one untouched
        // whatever the type.
        if (oldValue == null) oldValue = new JSONArray();
        if (fieldValue == null || fieldValue.size() == 0) {
            return oldValue;
        } else {
            if (StringUtil.isNotEmpty(type)) {
                // Appends missing elements to, or removes matching ones from, the old array passed
                // in, which is the same object held in desFormData and dataJson. [a, b] with [b,
                // c] becomes [a, b, c] for 2 or [a] for 3.
                if (optType.equals("2")) {
                    // 追加更新
                    for (Object o : fieldValue) {
                        if (!oldValue.contains(o)) {
                            oldValue.add(o);
                        }
                    }
                }
                if (optType.equals("3")) {
                    // 移除更新
                    Iterator it_b = oldValue.iterator();
                    while (it_b.hasNext()) {
                        Object val = it_b.next();
                        if (fieldValue.contains(val)) {
                            it_b.remove();
                        }
                    }
                }
                return oldValue;
            }
            // An empty fieldType yields null even when elements were supplied.
            return null;
        }
    }
}

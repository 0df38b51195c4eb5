/*
 * Updates stored form records from a service task. After init, execute collects the target record
 * ids in a way that depends on the source node type: the process's own record, a record added or
 * queried by an earlier node, several queried records taken from Redis or from a variable, or a
 * subprocess record. Each record is loaded and passed to updateData. updateData applies the
 * configured field rules to a copy of the record's data and saves the result with editOne. A rule
 * either overwrites a field or adds to or subtracts from its stored value. The new value can be a
 * literal, a function expression, a system variable, a process variable, linked-record node ids or
 * a form field. Any exception is logged and handed to the inherited handleException.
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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.JavaDelegate;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.delegate.datahandle.base.BaseDataDelegate;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.date.DesformDateQueryUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.GetDataTypeEnums;
import org.jeecg.modules.minides.enums.SystemVariableEnums;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 流程节点扩展之更新记录-服务节点
 */
@Slf4j
@Scope("prototype")
@Component("updateRecordDelegate")
public class UpdateRecordDelegate extends BaseDataDelegate implements JavaDelegate {
    @Override
    public void execute(DelegateExecution delegateExecution) {
        log.info("---------进入更新记录-服务节点 UpdateRecordDelegate-----------");
        try {
            // When init returns false, the node does nothing and raises no error.
            boolean initSuccess = this.init(delegateExecution);
            if (initSuccess) {
                String formTableCode = childAttr.getFormTableCode();
                String formTableSourceTaskId = childAttr.getFormTableSourceTaskId();
                String formTableSourceNodeType = childAttr.getFormTableSourceNodeType();
                // A source node type that matches none of the branches leaves this list empty, so
                // no record is updated.
                List<String> dataIds = new ArrayList<>();
                // 1. 判断来源类型是流程表单，还是新增，查询，查询多条
                if (FormTableTypeEnums.table.name().equals(formTableSourceNodeType)) {
                    // 流程表单直接去取
                    String dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                    if (StringUtils.isNotEmpty(dataId)) {
                        dataIds.add(dataId);
                    }
                } else if (FormTableTypeEnums.plus.name().equals(formTableSourceNodeType)) {
                    // 新增的话，从新增节点的表单数据变量取
                    String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                    String dataId = delegateExecution.getVariable(formDataSourceKey, String.class);
                    if (StringUtils.isNotEmpty(dataId)) {
                        dataIds.add(dataId);
                    }
                } else if (FormTableTypeEnums.search.name().equals(formTableSourceNodeType)) {
                    // 查询单条
                    String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                    String dataId = delegateExecution.getVariable(formDataSourceKey, String.class);
                    if (StringUtils.isNotEmpty(dataId)) {
                        dataIds.add(dataId);
                    }
                } else if (FormTableTypeEnums.getMore.name().equals(formTableSourceNodeType)) {
                    // 查询多条,去redis还是数据库取数据
                    Integer getDataType = childAttr.getFormTableSourceGetDataType();
                    String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formTableSourceTaskId);
                    if (GetDataTypeEnums.from_redis.getType().equals(getDataType)) {
                        String dataKey = delegateExecution.getVariable(formDataSourceKey, String.class);
                        if (StringUtils.isNotEmpty(dataKey)) {
                            // The cached records are mapped to their ids; an empty or missing
                            // cache entry leaves dataIds empty.
                            List<DesignFormData> records = (List<DesignFormData>) redisUtil.get(dataKey);
                            if (ObjectUtils.isNotEmpty(records)) {
                                dataIds = records.stream().map(DesignFormData::getId).collect(Collectors.toList());
                            }
                        }
                    }
                    if (GetDataTypeEnums.from_db.getType().equals(getDataType)) {
                        // This replaces the list with the variable's value, which is null if the
                        // variable is absent; the emptiness check below skips a null list.
                        dataIds = delegateExecution.getVariable(formDataSourceKey, List.class);
                    }
                } else if (FormTableTypeEnums.subEvent.name().equals(formTableSourceNodeType)) {
                    // 子流程
                    String dataId = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                    if (StringUtils.isNotEmpty(dataId)) {
                        dataIds.add(dataId);
                    }
                }
                // 2. 从表单设计器查询数据
                if (ObjectUtils.isNotEmpty(dataIds)) {
                    log.info("---【流程数据节点# 修改记录】---------需要更新的dataIds = {} ---", dataIds);
                    for (String dataId : dataIds) {
                        // Each id is loaded on its own; updateData ignores a record that comes
                        // back empty.
                        DesignFormData designFormData = designFormDataService.getById(formTableCode, dataId);
                        // 3. 根据配置更新记录
                        updateData(designFormData, dataId, formTableCode);
                    }
                }
            }
        } catch (Exception exception) {
            log.error("流程错误", exception);
            super.handleException(exception);
        }
    }

    /**
     * 更新记录
     *
     * @param designFormData 当前表单数据
     * @param dataId         数据ID
     * @param formTableCode  表单编码
     */
    private void updateData(DesignFormData designFormData, String dataId, String formTableCode) {
        // Each element of updateFields is a rule with field, fieldType, val and optType. A record
        // without form data is left untouched.
        if (ObjectUtils.isNotEmpty(designFormData)) {
            JSONObject desFormData = designFormData.getDesformData();
            String updateFields = childAttr.getUpdateFields();
            if (ObjectUtils.isNotEmpty(desFormData)) {
                JSONArray jsonArray = JSONArray.parseArray(updateFields);
                if (ObjectUtils.isNotEmpty(jsonArray)) {
                    DesignFormData updateObj = new DesignFormData();
                    JSONObject dataJson = new JSONObject();
                    // Every stored field is copied, so fields without a rule keep their values.
                    // Add and subtract rules read the old value from desFormData, not from earlier
                    // changes made in this copy.
                    dataJson.putAll(desFormData);
                    // 以覆盖方式写入的字段
                    List<String> setFields = new ArrayList<>();

                    for (Object obj : jsonArray) {
                        JSONObject jsonObject = (JSONObject) obj;
                        // 待修改记录字段
                        String fieldName = jsonObject.getString("field");
                        // 待修改记录字段类型
                        String type = jsonObject.getString("fieldType");
                        // 修改值
                        Object fieldValue = jsonObject.get("val");

                        // A plain val is used as it is. A JSON object val describes where the
                        // value comes from and is resolved into the actual value here.
                        if (fieldValue instanceof JSONObject) {
                            JSONObject valueObject = (JSONObject) fieldValue;
                            // 复杂情况
                            String funText = valueObject.getString("funText");
                            // A non-empty funText means the value is an expression, which
                            // getComplexValText evaluates.
                            if (oConvertUtils.isNotEmpty(funText)) {
                                fieldValue = getComplexValText(valueObject);
                            } else {
                                // 1. 判断类型
                                String formNodeType = valueObject.getString("formNodeType");
                                // 2. 流程变量、表单字段、系统变量
                                if (StringUtils.isNotEmpty(formNodeType)) {
                                    // Each system variable name is checked in turn. A name that
                                    // matches none of them, or an empty formNodeType, leaves
                                    // fieldValue as the JSON object itself.
                                    if (formNodeType.equals("system")) {
                                        // 系统变量
                                        String variableValue = valueObject.getString("variableValue");
                                        if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
                                            // 当前日期
                                            fieldValue = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
                                        }
                                        if (variableValue.equals(SystemVariableEnums.nowTime.name())) {
                                            // 当前时间
                                            fieldValue = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
                                        }
                                        // Whole seconds from integer division of epoch
                                        // milliseconds, e.g. 12345 ms gives 12.
                                        if (variableValue.equals(SystemVariableEnums.second.name())) {
                                            // 秒数
                                            fieldValue = DateUtils.getDate().getTime() / 1000;
                                        }
                                        if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
                                            // 毫秒
                                            fieldValue = System.currentTimeMillis();
                                        }
                                        if (variableValue.equals(SystemVariableEnums.dataSourceId.name())) {
                                            // 数据ID
                                            fieldValue = delegateExecution.getVariable(WorkFlowGlobals.BPM_DATA_ID, String.class);
                                        }
                                        if (variableValue.equals(SystemVariableEnums.executeId.name())) {
                                            // 执行ID
                                            fieldValue = this.executeId;
                                        }
                                        if (SystemVariableEnums.loginUser.name().equals(variableValue)) {
                                            // 创建人
                                            fieldValue = delegateExecution.getVariable(WorkFlowGlobals.APPLY_USER_ID, String.class);
                                        }

                                    } else if (formNodeType.equals("variable")) {
                                        // 流程变量
                                        String variableValue = valueObject.getString("variableValue");
                                        // variableValue is used as the process variable's name
                                        // here; an absent variable gives null.
                                        fieldValue = delegateExecution.getVariable(variableValue);
                                    } else if (isLinkRecordNodeValue(valueObject, type)) {
                                        // 关联记录字段取节点记录ID
                                        fieldValue = this.getNodeRecordIds(valueObject, null);
                                        log.info("---【流程数据节点# 修改记录】关联记录字段取节点记录，fieldName={}，ids={}", fieldName, fieldValue);
                                    } else {
                                        // 表单字段
                                        fieldValue = getFormFieldValue(valueObject, null);
                                    }
                                }
                            }
                        }

                        // optType 修改方式：1覆盖、2增加、3减少
                        String optType = jsonObject.getString("optType");

                        // 覆盖
                        if (optType.equals("1")) {
                            dataJson.put(fieldName, fieldValue);
                            setFields.add(fieldName);
                        } else {
                            // 增加或减少-原值
                            String oldValueStr = null;
                            // The old value comes from the loaded record, not from dataJson.
                            Object oldValue = desFormData.get(fieldName);
                            // 关联记录字段的原值和修改值统一转为ID数组
                            if (WidgetTypes.LINK_RECORD.getType().equals(type)) {
                                oldValue = toLinkRecordIdArray(oldValue);
                                fieldValue = toLinkRecordIdArray(fieldValue);
                            }
                            // 当原值是数组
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
                                // For scalar old values, getUpdateValue returns null for a type it
                                // does not handle, and for a money or number field whose optType
                                // is neither 2 nor 3. In those cases the field is written as null.
                                oldValueStr = oldValue == null ? null : oldValue.toString();
                                Object updateVal = getUpdateValue(optType, type, fieldValue, oldValueStr);
                                dataJson.put(fieldName, updateVal);
                            }
                        }

                    }

                    // 处理覆盖写入字段的值格式
                    DesformDateQueryUtils.convertDateFields(dataJson, formTableCode, setFields);

                    updateObj.setId(dataId);
                    updateObj.setDesformCode(formTableCode);
                    updateObj.setDesformDataJson(JSONObject.toJSONString(dataJson));

                    // 是否触发其他流程
                    if ("0".equals(this.triggerOtherProcess)) {
                        updateObj.setTriggerProcess(false);
                    }
                    super.setLinkFieldValue(updateObj);
                    // 更新表单信息
                    designFormDataService.editOne(updateObj);
                    log.info("---【流程数据节点# 修改记录】---------更新dataId: {}，数据内容updateObj：{}", dataId, updateObj.toString());
                }
            }
        }
    }

    /**
     * Computes the add/subtract result for scalar stored values. Missing money and number values
     * count as zero, and multi-value widgets are merged as comma-separated lists.
     */
    private Object getUpdateValue(String optType, String type, Object fieldValue, String oldValue) {
        if (StringUtils.isNotEmpty(type)) {
            // 金额类型
            if (type.equals("money")) {
                // BigDecimal keeps decimals: old 10.5 and value 2 give 12.5 when adding (optType
                // "2") and 8.5 when subtracting (optType "3").
                BigDecimal value = new BigDecimal(oConvertUtils.getString(fieldValue, "0"));
                BigDecimal old = new BigDecimal(oConvertUtils.getString(oldValue, "0"));
                if (optType.equals("2")) {
                    return value.add(old);
                } else if (optType.equals("3")) {
                    return old.subtract(value);
                }
            } else if (type.equals("integer") || type.equals("number")) {
                // 数字
                Integer value = oConvertUtils.getInt(fieldValue, 0);
                Integer old = oConvertUtils.getInt(oldValue, 0);
                if (optType.equals("2")) {
                    return old + value;
                } else if (optType.equals("3")) {
                    return old - value;
                }

            } else if (WidgetTypes.SELECT_USER.getType().equals(type)
                    || WidgetTypes.SELECT_DEPART.getType().equals(type)
                    || WidgetTypes.ORG_ROLE.getType().equals(type)
                    || WidgetTypes.CHECKBOX.getType().equals(type)
                    || WidgetTypes.SELECT.getType().equals(type)
                    || WidgetTypes.SWITCH.getType().equals(type)) {
                // Both sides are split on commas. With old "a,b" and new "b,c", adding gives [a,
                // b, c], keeping the old order and skipping duplicates, and removing gives [a].
                List<String> newValList = Arrays.asList(oConvertUtils.getString(fieldValue).split(","));
                JSONArray newValArray = new JSONArray(new ArrayList<Object>(newValList));
                List<String> oldValueList = Arrays.asList(oConvertUtils.getString(oldValue).split(","));
                JSONArray oldValueArray = new JSONArray(new ArrayList<Object>(oldValueList));
                // 增加
                if (optType.equals("2")) {
                    for (Object o : newValArray) {
                        if (!oldValueArray.contains(o)) {
                            oldValueArray.add(o);
                        }
                    }
                }
                // 移除
                if (optType.equals("3")) {
                    Iterator<Object> it_b = oldValueArray.iterator();
                    while (it_b.hasNext()) {
                        Object val = it_b.next();
                        if (newValArray.contains(val)) {
                            it_b.remove();
                        }
                    }
                }
                // The merged result is returned as a JSONArray, not a comma-joined string.
                return oldValueArray;
            }
        }
        return null;
    }

    /**
     * 多选字段+关联记录字段更新值方式（包含增加和减少）
     *
     * @param optType    修改方式：2增加、3减少
     * @param type       待修改记录字段类型
     * @param fieldValue 修改值
     * @param oldValue   当前值
     * @return 更新后的值
     */
    private Object getUpdateValueArray(String optType,
                                       String type,
                                       JSONArray fieldValue,
                                       JSONArray oldValue) {
        // 当前值为空时按空数组处理
        if (oldValue == null) {
            // A null current value is treated as an empty array, so adding to it yields just the
            // new items.
            oldValue = new JSONArray();
        }
        // 修改值为空时直接返回当前值
        if (fieldValue == null || fieldValue.size() == 0) {
            // An empty change returns the current value unchanged for both add and subtract.
            return oldValue;
        }
        // The rule's field type must be non-empty; otherwise the result is null.
        if (StringUtils.isNotEmpty(type)) {
            // 增加
            if (optType.equals("2")) {
                for (Object o : fieldValue) {
                    if (!oldValue.contains(o)) {
                        // The array passed in is changed in place. For fields that are not link
                        // records, it is the same array object held in the loaded record's data.
                        // Old ["u1", "u2"] plus ["u2", "u3"] becomes ["u1", "u2", "u3"].
                        oldValue.add(o);
                    }
                }
            }
            // 移除
            if (optType.equals("3")) {
                // Removal walks the current array with its iterator and drops every element found
                // in the change. Old ["u1", "u2"] minus ["u2", "u3"] becomes ["u1"].
                Iterator<Object> it_b = oldValue.iterator();
                while (it_b.hasNext()) {
                    Object val = it_b.next();
                    if (fieldValue.contains(val)) {
                        it_b.remove();
                    }
                }
            }
            return oldValue;
        }
        return null;
    }

}

/*
 * Evaluates process branch conditions by reading a field's current value and comparing it with a
 * condition value through ConditionCompare. Most public comparison methods follow the same path:
 * they confirm the process instance exists through RuntimeService, read the field with
 * getFieldValue, expand any @@@{json}### placeholders in the condition with replaceCondition, and
 * then compare. They return false when the instance or the field value is missing. getFieldValue
 * and replaceCondition both resolve values through getValue, which chooses a source by
 * formNodeType: execution variables, system variables, user, department or role records from
 * ISysBaseAPI, or design form data rows. notEmpty, notIn and range are built on the other methods
 * rather than reading values themselves.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtil;
import org.apache.commons.lang3.ObjectUtils;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.QueryCondition;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.minides.enums.FormTableTypeEnums;
import org.jeecg.modules.minides.enums.SystemVariableEnums;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @Description: 处理分支条件
 */
@Component("branchExpressUtils")
public class BranchExpressUtils {

    private static final Logger log = LoggerFactory.getLogger(BranchExpressUtils.class);

    /**
     * Used to check that the instance is running and to read execution variables by name.
     */
    @Autowired
    private RuntimeService runtimeService;

    /**
     * Loads design form rows by table code and record id for the table, search and plus node
     * types.
     */
    @Autowired
    private IDesignFormDataService designFormDataService;

    /**
     * Supplies user, department and role records for getMoreUserDeptRole and userEvent lookups.
     */
    @Autowired
    private ISysBaseAPI baseApi;

    /**
     * 大于等于a 并且 小于等于b
     *
     * @param fieldName
     * @param executionId
     * @param processInstanceId
     * @param conditionValue1
     * @param conditionValue2
     * @return
     */
    public Boolean range(String fieldName, String executionId, String processInstanceId, String conditionValue1, String conditionValue2) {
        log.info("-范围:{}, {}, {}", fieldName, conditionValue1, conditionValue2);
        // Each blank bound drops that side of the check. For example, ("10", "") runs only ge2,
        // and ("", "20") runs only le2. With both bounds set, && skips le2 when ge2 is already
        // false, so the field is read at most twice.
        if (oConvertUtils.isEmpty(conditionValue1) && oConvertUtils.isEmpty(conditionValue2)) {
            return false;
        } else if (oConvertUtils.isEmpty(conditionValue2)) {
            return ge2(fieldName, executionId, processInstanceId, conditionValue1);
        } else if (oConvertUtils.isEmpty(conditionValue1)) {
            return le2(fieldName, executionId, processInstanceId, conditionValue2);
        }
        return ge2(fieldName, executionId, processInstanceId, conditionValue1) && le2(fieldName, executionId, processInstanceId, conditionValue2);
    }

    /**
     * 不为空
     *
     * @param fieldName
     * @param executionId
     * @param processInstanceId
     * @param conditionValue
     * @return
     */
    public Boolean notEmpty(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-不为空:{},{}", fieldName, conditionValue);
        // Pure negation of empty2, so a missing process instance makes this return true.
        return !empty2(fieldName, executionId, processInstanceId, conditionValue);
    }

    /**
     * 为空
     *
     * @param fieldName
     * @param executionId
     * @param processInstanceId
     * @param conditionValue
     * @return
     */
    public Boolean empty2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-为空:{},{}", fieldName, conditionValue);
        // The query covers only running instances, and the id matches at most one, so null means
        // the instance is not active.
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        // Unlike the other comparisons, a null field value is passed on to
        // ConditionCompare.isEmpty rather than returning false. The condition value is not
        // expanded for placeholders.
        Object v = getFieldValue(fieldName, executionId, processInstanceId);
        return ConditionCompare.isEmpty(v, conditionValue);
    }


    /**
     * 小于等于
     *
     * @param fieldName
     * @param executionId
     * @param processInstanceId
     * @param conditionValue
     * @return
     */
    public Boolean le2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-小于等于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        Object v = getFieldValue(fieldName, executionId, processInstanceId);
        if (v == null) {
            return false;
        }
        // Placeholders in the condition are replaced first, so it may compare against another
        // field or variable instead of a literal.
        return ConditionCompare.lessThanOrEqual(v, replaceCondition(conditionValue, executionId, processInstanceId));
    }

    /**
     * 小于
     *
     * @param fieldName
     * @param executionId
     * @param processInstanceId
     * @param conditionValue
     * @return
     */
    public Boolean lt2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-小于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        Object v = getFieldValue(fieldName, executionId, processInstanceId);
        if (v == null) {
            return false;
        }
        String v2 = v.toString();
        // Strict form of le2, with the same missing-instance and null-value rules.
        return ConditionCompare.lessThan(v, replaceCondition(conditionValue, executionId, processInstanceId));
    }

    /**
     * 大于等于
     *
     * @param fieldName
     * @param executionId
     * @param processInstanceId
     * @param conditionValue
     * @return
     */
    public Boolean ge2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-大于等于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        Object v = getFieldValue(fieldName, executionId, processInstanceId);
        if (v == null) {
            return false;
        }
        return ConditionCompare.greaterThanOrEqual(v, replaceCondition(conditionValue, executionId, processInstanceId));
    }

    /**
     * Strict form of ge2. A missing instance or a null field value returns false.
     */
    public Boolean gt2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-大于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        Object v = getFieldValue(fieldName, executionId, processInstanceId);
        if (v == null) {
            return false;
        }
        return ConditionCompare.greaterThan(v, replaceCondition(conditionValue, executionId, processInstanceId));
    }

    /**
     * A null field value returns false here, not true, so an unset field never matches "not
     * equal".
     */
    public Boolean ne2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-不等于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        Object v = getFieldValue(fieldName, executionId, processInstanceId);
        if (v == null) {
            return false;
        }
        return ConditionCompare.notEquals(v, replaceCondition(conditionValue, executionId, processInstanceId));
    }

    /**
     * Equality with the expanded condition; matching rules are defined in
     * ConditionCompare.equalsValue.
     */
    public Boolean eq2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-等于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        Object v = getFieldValue(fieldName, executionId, processInstanceId);
        if (v == null) {
            return false;
        }
        return ConditionCompare.equalsValue(v, replaceCondition(conditionValue, executionId, processInstanceId));
    }

    /**
     * The three fuzzy matches share this flow and differ only in which ConditionCompare pattern
     * method they call.
     */
    public Boolean rightLike(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-右模糊:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        Object v = getFieldValue(fieldName, executionId, processInstanceId);
        if (v == null) {
            return false;
        }
        return ConditionCompare.rightLike(v, replaceCondition(conditionValue, executionId, processInstanceId));
    }

    public Boolean leftLike(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-左模糊:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        Object v = getFieldValue(fieldName, executionId, processInstanceId);
        if (v == null) {
            return false;
        }
        return ConditionCompare.leftLike(v, replaceCondition(conditionValue, executionId, processInstanceId));
    }

    public Boolean like(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-模糊:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        Object v = getFieldValue(fieldName, executionId, processInstanceId);
        if (v == null) {
            return false;
        }
        return ConditionCompare.like(v, replaceCondition(conditionValue, executionId, processInstanceId));
    }

    /**
     * 不是任何一个
     *
     * @param fieldName
     * @param executionId
     * @param processInstanceId
     * @param conditionValue
     * @return
     */
    public Boolean notIn(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-不是任何一个:{},{}", fieldName, conditionValue);
        // Negation of in2, so a missing instance or a null field value makes this return true.
        return !in2(fieldName, executionId, processInstanceId, conditionValue);
    }

    /**
     * 是其中一个
     *
     * @param fieldName
     * @param executionId
     * @param processInstanceId
     * @param conditionValue
     * @return
     */
    public Boolean in2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-是其中一个:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        Object v = getFieldValue(fieldName, executionId, processInstanceId);
        if (v == null) {
            return false;
        }
        // The whole expanded condition string is passed as one value; ConditionCompare.in handles
        // any splitting into a list.
        return ConditionCompare.in(v, replaceCondition(conditionValue, executionId, processInstanceId));
    }

    // 将 @@@{json}### 占位符替换为对应的值，递归处理所有占位符
    private String replaceCondition(String conditionValue, String executionId, String processInstanceId) {
        // Handles only the first placeholder in the string each time; the recursion below handles
        // the rest.
        if (conditionValue.contains("@@@")) {
            // Takes the text from the first "@@@" through the first "###", markers included. For
            // example, "x>@@@{...}###" yields "@@@{...}###", so one replace call removes the
            // markers along with the JSON.
            String v = conditionValue.substring(conditionValue.indexOf("@@@"), conditionValue.indexOf("###") + 3);
            JSONObject jsonObject = JSONObject.parseObject(v.replace("@@@", "").replace("###", ""));
            if (ObjectUtils.isNotEmpty(jsonObject)) {
                Object value = getValue(jsonObject, executionId, processInstanceId);
                // ObjectUtils treats null, an empty string and an empty collection as empty. These
                // become the literal text "null", so the comparison receives a token instead of an
                // empty gap.
                if (ObjectUtils.isNotEmpty(value)) {
                    // String.replace swaps every occurrence of the same placeholder text, so
                    // repeated identical placeholders are resolved in one pass.
                    conditionValue = conditionValue.replace(v, value.toString());
                } else {
                    conditionValue = conditionValue.replace(v, "null");
                }
            }

            if (conditionValue.contains("@@@")) {
                conditionValue = replaceCondition(conditionValue, executionId, processInstanceId);
            }
        }
        // Runs after all expansions and removes every "${" and "}", including any inside
        // substituted values. For example, "${100}" becomes "100".
        return conditionValue.replace("${", "").replace("}", "");
    }

    /**
     * Dispatches on formNodeType. Each enum case matches only its own name, so a case that finds
     * nothing falls through the later checks to the final null.
     */
    public Object getValue(JSONObject jsonObject, String executionId, String processInstanceId) {
        String formNodeId = jsonObject.getString("formNodeId");
        String formNodeType = jsonObject.getString("formNodeType");
        String formTableCode = jsonObject.getString("formTableCode");
        String variableValue = jsonObject.getString("variableValue");
        // A "system" node reads a computed value such as the current date; a "variable" node reads
        // the execution variable named by variableValue.
        if ("system".equals(formNodeType)) {
            return getVariableValue(jsonObject, executionId);
        } else if ("variable".equals(formNodeType)) {
            return runtimeService.getVariable(executionId, variableValue);
        } else if (StringUtil.isNotEmpty(formNodeType)) {
            if (FormTableTypeEnums.function.name().equals(formNodeType)) {
                // The value is stored under an execution variable key built from the process
                // instance id and the node id.
                String variableName = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                Object obj = runtimeService.getVariable(executionId, variableName);
                if (obj != null) {
                    // A BigDecimal is returned unchanged, which keeps its numeric type. Any other
                    // non-null object is returned as its toString text.
                    if (obj instanceof BigDecimal) {
                        return (BigDecimal) obj;
                    }
                    return obj.toString();
                }
            }
            if (FormTableTypeEnums.getMoreUserDeptRole.name().equals(formNodeType)) {
                String valueId = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                // The variable holds the id of the selected user, department or role record.
                String dataValue = runtimeService.getVariable(executionId, valueId, String.class);
                if (oConvertUtils.isNotEmpty(dataValue)) {
                    if ("sys_user".equalsIgnoreCase(formTableCode)) {
                        JSONObject userObj = baseApi.queryUserById(dataValue);
                        if (userObj != null) {
                            // 部门字段取用户所属部门ID列表
                            if ("depart".equals(variableValue)) {
                                String username = userObj.getString("username");
                                return oConvertUtils.list2JSONArray(baseApi.getDepartIdsByUsername(username));
                            } else {
                                return userObj.get(variableValue);
                            }
                        }
                    } else if ("sys_depart".equalsIgnoreCase(formTableCode)) {
                        // The id may match several departments; only the first record's field is
                        // used.
                        List<JSONObject> listDepartId = baseApi.queryDepartsByIds(dataValue);
                        if (listDepartId != null && listDepartId.size() > 0) {
                            JSONObject departObj = listDepartId.get(0);
                            if (departObj != null) {
                                return departObj.get(variableValue);
                            }
                        }
                    } else if ("sys_role".equalsIgnoreCase(formTableCode)) {
                        // A role is found with an advanced query: a single condition of id EQ
                        // dataValue is serialized to JSON, URL-encoded and joined with "and". Only
                        // the first match is used.
                        List<QueryCondition> conditions = new ArrayList<>();
                        QueryCondition condition = new QueryCondition("id", "input", null, QueryRuleEnum.EQ.getValue(), dataValue);
                        conditions.add(condition);

                        try {
                            // UTF-8 is a charset every Java platform must support, so the catch
                            // below does not run in practice.
                            String encode = URLEncoder.encode(JSONObject.toJSONString(conditions), "UTF-8");
                            List<JSONObject> listRoleId = baseApi.queryRoleBySuperQuery(encode, "and");
                            if (listRoleId != null && listRoleId.size() > 0) {
                                JSONObject roleObj = listRoleId.get(0);
                                if (roleObj != null) {
                                    return roleObj.get(variableValue);
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (FormTableTypeEnums.userEvent.name().equals(formNodeType)) {
                // The main record id stored in BPM_DATA_ID is used directly as a user id.
                String dataId = runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);//获取主表id
                JSONObject userObj = baseApi.queryUserById(dataId);
                if (ObjectUtils.isNotEmpty(userObj)) {
                    return userObj.get(variableValue);
                }
            }

            // The table, search and plus types all load one form row and read variableValue from
            // its data map. They differ only in where the record id comes from: BPM_DATA_ID, a
            // get_data key or a form_data key.
            DesignFormData designFormData = null;
            if (FormTableTypeEnums.table.name().equals(formNodeType)) {
                String dataId = runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);//获取主表id
                designFormData = designFormDataService.getById(formTableCode, dataId);
            }
            if (FormTableTypeEnums.search.name().equals(formNodeType)) {
                String valueId = MessageFormat.format("flow:task:get_data:{0}:{1}",
                        processInstanceId, formNodeId);
                String dataId = runtimeService.getVariable(executionId, valueId, String.class);
                designFormData = designFormDataService.getById(formTableCode, dataId);
            }
            if (FormTableTypeEnums.plus.name().equals(formNodeType)) {
                String valueId = MessageFormat.format("flow:task:form_data:{0}:{1}",
                        processInstanceId, formNodeId);
                String dataId = runtimeService.getVariable(executionId, valueId, String.class);
                designFormData = designFormDataService.getById(formTableCode, dataId);
            }

            // If no row was loaded, including when formNodeType matched none of these types, the
            // method ends with null.
            if (ObjectUtils.isNotEmpty(designFormData)) {
                return designFormData.getDesformData().get(variableValue);
            }
        }
        return null;
    }

    // 系统变量：当前日期、时间戳（秒/毫秒）、执行ID
    private Object getVariableValue(JSONObject jsonObject, String executionId) {
        // An unknown variable name leaves the empty string, which replaceCondition then turns into
        // "null".
        Object value = "";
        String variableValue = jsonObject.getString("variableValue");
        if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
            value = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
        }
        if (variableValue.equals(SystemVariableEnums.second.name())) {
            // Integer division truncates to whole seconds. For example, 12345 ms becomes 12.
            value = DateUtils.getDate().getTime() / 1000;
        }
        if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
            value = System.currentTimeMillis();
        }
        if (variableValue.equals(SystemVariableEnums.executeId.name())) {
            value = executionId;
        }
        return value;
    }

    /**
     * 获取字段名内容
     */
    private Object getFieldValue(String fieldName, String executionId, String processInstanceId) {
        // A dotted name must have four parts, "tableCode.nodeType.nodeId.variableValue", mapped in
        // that order to the keys getValue reads. A name without a dot is read as a plain execution
        // variable.
        if (fieldName.indexOf(".") >= 0) {
            String[] tmpArr = fieldName.split("\\.");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("formTableCode", tmpArr[0]);
            jsonObject.put("formNodeType", tmpArr[1]);
            jsonObject.put("formNodeId", tmpArr[2]);
            jsonObject.put("variableValue", tmpArr[3]);
            return getValue(jsonObject, executionId, processInstanceId);
        } else {
            return runtimeService.getVariable(executionId, fieldName);
        }
    }

}

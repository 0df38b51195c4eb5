/*
 * Evaluates branch conditions for a Flowable process. Each public check resolves a left-hand value
 * named by `express`, then hands it to ConditionUtil with a right-hand `key`. The left value comes
 * from getFieldValue, which reads a plain execution variable or, for a dotted four-part name,
 * delegates to getValue. Before comparing, the key passes through replaceCondition, which swaps
 * each "@@@{json}###" placeholder for a value that getValue resolves and then strips "${" and "}".
 * A check returns false when the process instance is not found or the left value is missing, so
 * the negating wrappers notEmpty and notIn return true in those cases.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils.condition;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 流程引擎表达式验证工具类
 */
@Component(value = "branchExpressUtils")
@Slf4j
public class BranchExpressUtils {

    /**
     * Finds the running instance and reads execution variables for every check and value lookup.
     */
    @Autowired
    private RuntimeService runtimeService;
    /**
     * Loads form records by table code and data id for the table, search and plus node types in
     * getValue.
     */
    @Autowired
    private IDesignFormDataService designFormDataService;
    /**
     * Supplies user, department and role records for the getMoreUserDeptRole and userEvent node
     * types.
     */
    @Autowired
    private ISysBaseAPI baseApi;

    /**
     * Inclusive range check with key1 as the lower bound and key2 as the upper bound; when only
     * one is given, only that side is tested. For example, key1 "10" with an empty key2 runs only
     * ge2 against "10".
     */
    public Boolean range(String express, String executionId, String processInstanceId, String key1, String key2) {
        log.info("-范围:{}, {}, {}", express, key1, key2);

        if (oConvertUtils.isEmpty(key1) && oConvertUtils.isEmpty(key2))
            return false;

        if (oConvertUtils.isNotEmpty(key1)
                && oConvertUtils.isEmpty(key2)) {
            return this.ge2(express, executionId, processInstanceId, key1);
        }
        if (oConvertUtils.isEmpty(key1) && oConvertUtils.isNotEmpty(key2)) {
            return this.le2(express, executionId, processInstanceId, key2);
        }
        // Both bounds present: the && stops after ge2 when the value is below the lower bound, so
        // le2 is not queried.
        return this.ge2(express, executionId, processInstanceId, key1)
                && this.le2(express, executionId, processInstanceId, key2);
    }

    /**
     * 不为空
     */
    public Boolean notEmpty(String express, String executionId, String processInstanceId, String key) {
        log.info("-不为空:{},{}", express, key);
        // Because empty2 returns false for a missing process instance, this returns true in that
        // case.
        return !this.empty2(express, executionId, processInstanceId, key);
    }

    /**
     * 为空
     */
    public Boolean empty2(String express, String executionId, String processInstanceId, String key) {
        log.info("-为空:{},{}", express, key);
        // singleResult yields null when no instance has this id, and that case ends the check with
        // false.
        ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId)
                .singleResult();
        if (null == pi)
            return false;

        // Unlike the comparison checks, the value is passed on even when null, and the key is not
        // run through replaceCondition.
        Object variable = getFieldValue(express, executionId, processInstanceId);
        return ConditionUtil.empty(variable, key);
    }

    /**
     * 小于等于
     */
    public Boolean le2(String express, String executionId, String processInstanceId, String key) {
        log.info("-小于等于:{},{}", express, key);
        ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId)
                .singleResult();
        if (null == pi)
            return false;

        Object variable = getFieldValue(express, executionId, processInstanceId);
        // Only le2, lt2 and ge2 reject values that oConvertUtils.isEmpty treats as empty; the
        // other comparisons reject only null.
        if (oConvertUtils.isEmpty(variable))
            return false;

        // The key may embed placeholders for other form or variable values, so it is resolved to
        // plain text before comparing.
        key = replaceCondition(key, executionId, processInstanceId);
        return ConditionUtil.le(variable, key);
    }

    /**
     * 小于
     */
    public Boolean lt2(String express, String executionId, String processInstanceId, String key) {
        log.info("-小于:{},{}", express, key);
        ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId)
                .singleResult();
        if (null == pi)
            return false;

        Object variable = getFieldValue(express, executionId, processInstanceId);
        if (oConvertUtils.isEmpty(variable))
            return false;

        variable.toString();
        key = replaceCondition(key, executionId, processInstanceId);
        return ConditionUtil.lt(variable, key);
    }

    /**
     * 大于等于
     */
    public Boolean ge2(String express, String executionId, String processInstanceId, String key) {
        log.info("-大于等于:{},{}", express, key);
        ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId)
                .singleResult();
        if (null == pi)
            return false;

        Object variable = getFieldValue(express, executionId, processInstanceId);
        if (oConvertUtils.isEmpty(variable))
            return false;

        key = replaceCondition(key, executionId, processInstanceId);
        return ConditionUtil.ge(variable, key);
    }

    /**
     * 大于
     */
    public Boolean gt2(String express, String executionId, String processInstanceId, String key) {
        log.info("-大于:{},{}", express, key);
        ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId)
                .singleResult();
        if (null == pi)
            return false;

        Object variable = getFieldValue(express, executionId, processInstanceId);
        // Only null is rejected here, so an empty string still reaches ConditionUtil.gt.
        if (variable == null)
            return false;

        key = replaceCondition(key, executionId, processInstanceId);
        return ConditionUtil.gt(variable, key);
    }

    /**
     * 不等于
     */
    public Boolean ne2(String express, String executionId, String processInstanceId, String key) {
        log.info("-不等于:{},{}", express, key);
        ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId)
                .singleResult();
        if (null == pi)
            return false;

        Object variable = getFieldValue(express, executionId, processInstanceId);
        if (variable == null)
            return false;

        key = replaceCondition(key, executionId, processInstanceId);
        return ConditionUtil.ne(variable, key);
    }


    /**
     * 等于
     */
    public Boolean eq2(String express, String executionId, String processInstanceId, String key) {
        log.info("-等于:{},{}", express, key);
        ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId)
                .singleResult();
        if (null == pi)
            return false;

        Object variable = getFieldValue(express, executionId, processInstanceId);
        if (variable == null)
            return false;

        key = replaceCondition(key, executionId, processInstanceId);

        return ConditionUtil.eq(variable, key);
    }

    /**
     * 右模糊
     */
    public Boolean rightLike(String express, String executionId, String processInstanceId, String key) {
        log.info("-右模糊:{},{}", express, key);
        ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId)
                .singleResult();
        if (null == pi)
            return false;

        Object variable = getFieldValue(express, executionId, processInstanceId);
        if (variable == null)
            return false;

        key = replaceCondition(key, executionId, processInstanceId);

        return ConditionUtil.rightLike(variable, key);
    }

    /**
     * 左模糊
     */
    public Boolean leftLike(String express, String executionId, String processInstanceId, String key) {
        log.info("-左模糊:{},{}", express, key);
        ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId)
                .singleResult();
        if (null == pi)
            return false;

        Object variable = getFieldValue(express, executionId, processInstanceId);
        if (variable == null)
            return false;

        key = replaceCondition(key, executionId, processInstanceId);

        return ConditionUtil.leftLike(variable, key);
    }

    /**
     * 模糊
     */
    public Boolean like(String express, String executionId, String processInstanceId, String key) {
        log.info("-模糊:{},{}", express, key);
        ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId)
                .singleResult();
        if (null == pi)
            return false;

        Object variable = getFieldValue(express, executionId, processInstanceId);
        if (variable == null)
            return false;

        key = replaceCondition(key, executionId, processInstanceId);

        return ConditionUtil.like(variable, key);

    }

    /**
     * 不是任何一个
     */
    public Boolean notIn(String express, String executionId, String processInstanceId, String key) {
        log.info("-不是任何一个:{},{}", express, key);
        return !this.in2(express, executionId, processInstanceId, key);
    }

    /**
     * 是其中一个
     */
    public Boolean in2(String express, String executionId, String processInstanceId, String key) {
        log.info("-是其中一个:{},{}", express, key);
        ProcessInstance pi = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId)
                .singleResult();
        if (null == pi)
            return false;

        Object variable = getFieldValue(express, executionId, processInstanceId);
        if (variable == null)
            return false;

        key = replaceCondition(key, executionId, processInstanceId);
        return ConditionUtil.in(variable, key);
    }


    /**
     * Resolves one placeholder per pass and recurses while any "@@@" remains. Example:
     * "${@@@{"formNodeType":"variable","variableValue":"amount"}###}" with execution variable
     * amount = 500 becomes "${500}", and stripping gives "500". A key with no placeholder is only
     * stripped of "${" and "}".
     */
    private String replaceCondition(String key, String executionId, String processInstanceId) {
        String keyText = key;
        if (key.contains("@@@")) {
            // The substring runs from the first "@@@" through the first "###"; the +3 keeps the
            // closing marker inside conditionText so the whole placeholder is replaced. A "###"
            // must follow the "@@@".
            String conditionText = keyText.substring(keyText.indexOf("@@@"), keyText.indexOf("###") + 3);
            // Removing both markers leaves the JSON object that names the source of the value.
            String jsonText = conditionText.replace("@@@", "").replace("###", "");
            JSONObject jsonObject = JSONObject.parseObject(jsonText);
            if (ObjectUtils.isNotEmpty(jsonObject)) {
                Object value = getValue(jsonObject, executionId, processInstanceId);
                if (ObjectUtils.isNotEmpty(value)) {
                    // String replace swaps every occurrence of this exact placeholder, so repeats
                    // of it are filled in one pass.
                    keyText = keyText.replace(conditionText, value.toString());
                } else {
                    // A missing or empty value becomes the literal text "null", which then takes
                    // part in the comparison.
                    keyText = keyText.replace(conditionText, "null");
                }

            }
            if (keyText.contains("@@@")) {
                keyText = this.replaceCondition(keyText, executionId, processInstanceId);
            }

        }
        keyText = keyText.replace("${", "");
        keyText = keyText.replace("}", "");
        return keyText;
    }

    /**
     * Picks the value source from formNodeType: "system" names a built-in value, "variable" an
     * execution variable, and the FormTableTypeEnums names a linked user, department, role or form
     * record. variableValue names the field that is read. Returns null when no branch yields a
     * value.
     */
    public Object getValue(JSONObject jsonObject, String executionId, String processInstanceId) {
        String formNodeId = jsonObject.getString("formNodeId");
        String formNodeType = jsonObject.getString("formNodeType");
        String formTableCode = jsonObject.getString("formTableCode");
        String variableValue = jsonObject.getString("variableValue");

        // formNodeType must be non-null, since equals is called on it before any emptiness check.
        if (formNodeType.equals("system")) {
            Object val = getVariableValue(jsonObject, executionId);
            return val;
        }

        if (formNodeType.equals("variable")) {
            return runtimeService.getVariable(executionId, variableValue);
        }

        if (StringUtil.isNotEmpty(formNodeType)) {
            if (FormTableTypeEnums.function.name().equals(formNodeType)) {
                // Another node's data id is stored on the execution under this key. For example,
                // processInstanceId "p1" and formNodeId "n2" give "flow:task:get_data:p1:n2".
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                Object object = runtimeService.getVariable(executionId, formDataSourceKey);
                if (object != null) {
                    // A BigDecimal is returned as a number; any other type comes back as its
                    // string form.
                    if (object instanceof BigDecimal) {
                        return (BigDecimal) object;
                    }
                    return object.toString();
                }
            }
            if (FormTableTypeEnums.getMoreUserDeptRole.name().equals(formNodeType)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                // The stored id refers to a user, a department or a role, and formTableCode
                // selects which table it is looked up in.
                String dataId = (String) runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                if (oConvertUtils.isNotEmpty(dataId)) {
                    if ("sys_user".equalsIgnoreCase(formTableCode)) {
                        JSONObject dataJson = baseApi.queryUserById(dataId);
                        if (dataJson != null) {
                            // "depart" is a special field: it returns the user's department ids,
                            // found by username, as a JSON array instead of a field of the user
                            // record.
                            if ("depart".equals(variableValue)) {
                                String username = dataJson.getString("username");
                                List<String> departIds = baseApi.getDepartIdsByUsername(username);
                                return oConvertUtils.list2JSONArray(departIds);
                            } else {
                                return dataJson.get(variableValue);
                            }
                        }
                    } else if ("sys_depart".equalsIgnoreCase(formTableCode)) {
                        // The id is looked up as a department list, and only the first match is
                        // read.
                        List<JSONObject> departs = baseApi.queryDepartsByIds(dataId);
                        if (departs != null && departs.size() > 0) {
                            JSONObject dataJson = departs.get(0);
                            if (dataJson != null) {
                                return dataJson.get(variableValue);
                            }
                        }
                    } else if ("sys_role".equalsIgnoreCase(formTableCode)) {
                        List<QueryCondition> conditions = new ArrayList<>();
                        // Roles are fetched by a super-query with the single condition id equals
                        // dataId. The query is serialized to JSON, URL-encoded as UTF-8 and
                        // combined with "and".
                        QueryCondition superQueryItem = new QueryCondition("id", "input", null, QueryRuleEnum.EQ.getValue(), dataId);
                        conditions.add(superQueryItem);
                        try {
                            String superQueryParams = URLEncoder.encode(JSONObject.toJSONString(conditions), "UTF-8");
                            List<JSONObject> roles = baseApi.queryRoleBySuperQuery(superQueryParams, "and");
                            if (roles != null && roles.size() > 0) {
                                JSONObject dataJson = roles.get(0);
                                if (dataJson != null) {
                                    return dataJson.get(variableValue);
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            // An encoding failure is only printed, so the method goes on and
                            // returns null.
                            e.printStackTrace();
                        }

                    }
                }
            }

            //用户触发事件操作人员
            if (FormTableTypeEnums.userEvent.name().equals(formNodeType)) {
                // For user events, the operator's user id is the process's BPM_DATA_ID variable.
                String dataId = (String) runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
                JSONObject user = baseApi.queryUserById(dataId);
                if (ObjectUtils.isNotEmpty(user))
                    return user.get(variableValue);
            }
            // Exactly one of the three branches below fills this. table reads the id from
            // BPM_DATA_ID, search from the get_data key and plus from the form_data key, and each
            // then loads the record from formTableCode.
            DesignFormData designFormData = null;
            //业务表
            if (FormTableTypeEnums.table.name().equals(formNodeType)) {
                String dataId = (String) runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
                designFormData = this.designFormDataService.getById(formTableCode, dataId);
            }

            if (FormTableTypeEnums.search.name().equals(formNodeType)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = (String) runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                designFormData = this.designFormDataService.getById(formTableCode, dataId);
            }

            if (FormTableTypeEnums.plus.name().equals(formNodeType)) {
                String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = (String) runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                designFormData = this.designFormDataService.getById(formTableCode, dataId);
            }
            if (ObjectUtils.isNotEmpty(designFormData)) {
                JSONObject sourceJsonObject = designFormData.getDesformData();
                // The field named by variableValue is read from the record's form data JSON.
                return sourceJsonObject.get(variableValue);
            }
        }
        // No branch produced a value, including an unmatched or empty formNodeType;
        // replaceCondition turns this into "null".
        return null;
    }

    //获取系统变量值
    private Object getVariableValue(JSONObject jsonObject, String executionId) {
        // An unknown variable name yields an empty string rather than null. The names are
        // distinct, so at most one of the checks below matches.
        Object result = "";
        String variableValue = jsonObject.getString("variableValue");
        // variableValue must be non-null, since equals is called on it.
        if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
            result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
        }

        if (variableValue.equals(SystemVariableEnums.nowTime.name())) {
            result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
        }

        if (variableValue.equals(SystemVariableEnums.second.name())) {
            // Integer division truncates to whole epoch seconds; for example, 12345 ms gives 12.
            result = DateUtils.getDate().getTime() / 1000;
        }

        if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
            result = System.currentTimeMillis();
        }

        if (variableValue.equals(SystemVariableEnums.executeId.name())) {
            // This returns the execution id itself, not a variable read from it.
            result = executionId;
        }

        return result;
    }

    /**
     * A dotted field is read as formTableCode.formNodeType.formNodeId.variableValue. For example,
     * "orders.table.node1.amount" loads the orders record linked to the process and returns its
     * amount. It needs at least four parts, because fewer cause an index failure, and any extra
     * parts are ignored. A name without a dot is read directly as an execution variable.
     */
    private Object getFieldValue(String field, String executionId, String processInstanceId) {
        Object variable;

        if (field.indexOf(".") >= 0) {
            String[] arr = field.split("\\.");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("formTableCode", arr[0]);
            jsonObject.put("formNodeType", arr[1]);
            jsonObject.put("formNodeId", arr[2]);
            jsonObject.put("variableValue", arr[3]);

            variable = this.getValue(jsonObject, executionId, processInstanceId);
        } else {
            variable = runtimeService.getVariable(executionId, field);
        }
        return variable;
    }
}

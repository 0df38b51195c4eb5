/*
 * Evaluates gateway branch conditions for running Flowable process instances. Each comparison
 * method (equality, ordering, range, fuzzy match, membership, emptiness, area code and title
 * keyword) follows the same steps: confirm the process instance exists, read the field's current
 * value, resolve placeholders in the expected value, pass both to ConditionEvaluator or
 * LinkRecordQueryHelper, and log the outcome. Field values come either straight from an execution
 * variable or, for dotted names, through getValue. getValue looks up system variables, process
 * variables, user, department or role records, or design-form data, depending on the node type.
 * replaceCondition reuses getValue for its placeholders, so both sides of a comparison are fetched
 * the same way, and the only state held is the three injected services.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils.condition;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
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
 * 条件表达式计算工具类
 */
@Component("branchExpressUtils")
@Slf4j
public class BranchExpressUtils {


    /**
     * Only fields whose model name starts with this prefix get a trailing duration unit stripped
     * in removeFormulaDurationUnit; the model name is the whole field name or its fourth dotted
     * segment.
     */
    private static final String FORMULA_MODEL_PREFIX = "formula_";

    /**
     * Anchored at both ends: an optionally negative integer or decimal, optional whitespace, then
     * exactly one unit of year, month, day, hour or minute; group 1 is the bare number, e.g. '-2.5
     * 小时' gives '-2.5'.
     */
    private static final Pattern DURATION_VALUE_PATTERN = Pattern.compile(
        "^(-?\\d+(?:\\.\\d+)?)\\s*(?:年|月|天|小时|分钟)$"
    );
    /**
     * Used to confirm the process instance still exists and to read execution variables.
     */
    @Autowired
    private RuntimeService runtimeService;
    /**
     * Loads design-form records by form code and data id for table, search and plus nodes.
     */
    @Autowired
    private IDesignFormDataService designFormDataService;
    /**
     * Supplies the user, department and role lookups used in getValue.
     */
    @Autowired
    private ISysBaseAPI baseApi;

    /**
     * Inclusive range test built from ge2 and le2. Both bounds empty gives false, and a single
     * bound delegates to the matching one-sided check, e.g. ('10', '') runs only ge2 with '10'.
     */
    public Boolean range(String fieldName, String executionId, String processInstanceId, String conditionValue1, String conditionValue2) {
        log.info("-范围:{}, {}, {}", fieldName, conditionValue1, conditionValue2);
        if (oConvertUtils.isEmpty(conditionValue1) && oConvertUtils.isEmpty(conditionValue2)) {
            return false;
        } else if (oConvertUtils.isNotEmpty(conditionValue1) && oConvertUtils.isEmpty(conditionValue2)) {
            // >= 大于等于
            return ge2(fieldName, executionId, processInstanceId, conditionValue1);
        } else if (oConvertUtils.isEmpty(conditionValue1) && oConvertUtils.isNotEmpty(conditionValue2)) {
            // <= 小于等于
            return le2(fieldName, executionId, processInstanceId, conditionValue2);
        }
        // With both bounds set, && short-circuits, so le2 (with its second instance lookup and
        // field read) runs only when the lower-bound check passed.
        return ge2(fieldName, executionId, processInstanceId, conditionValue1) && le2(fieldName, executionId, processInstanceId, conditionValue2);
    }

    /**
     * Unlike most operators, a missing process instance yields true here. There is no null guard
     * on the field, so a null value is passed on and judged by ConditionEvaluator.isNotEmpty.
     */
    public Boolean notEmpty(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-不为空:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return true;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        Boolean result = ConditionEvaluator.isNotEmpty(fieldValue, conditionValue);

        log.info("【条件评估】字段:<{}> | 操作符:<不为空> | 实际值:<{}> | 期望值:<非空> | 结果:<{}>",
                fieldName, fieldValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * Mirror of notEmpty: a missing instance yields false, and a null field value reaches
     * ConditionEvaluator.isEmpty instead of short-circuiting.
     */
    public Boolean empty2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-为空:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        Boolean result = ConditionEvaluator.isEmpty(fieldValue, conditionValue);

        log.info("【条件评估】字段:<{}> | 操作符:<为空> | 实际值:<{}> | 期望值:<空> | 结果:<{}>",
                fieldName, fieldValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * Like lt2 and ge2, this rejects any field value that oConvertUtils.isEmpty flags, not only
     * null, so such a value returns false without consulting the evaluator.
     */
    public Boolean le2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-小于等于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        if (oConvertUtils.isEmpty(fieldValue)) {
            return false;
        }

        // The expected value is resolved only after the field check passes, so its placeholder
        // lookups are skipped when the field is missing.
        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        Boolean result = ConditionEvaluator.isLessOrEqual(fieldValue, realValue);

        log.info("【条件评估】字段:<{}> | 操作符:<小于等于> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, fieldValue, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * Strict less-than, following the same flow as le2.
     */
    public Boolean lt2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-小于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        if (oConvertUtils.isEmpty(fieldValue)) {
            return false;
        }

        // The string form is only used in the log line; the comparison still receives the raw
        // field object.
        String provided = fieldValue.toString();
        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        Boolean result = ConditionEvaluator.isLessThan(fieldValue, realValue);

        log.info("【条件评估】字段:<{}> | 操作符:<小于> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, provided, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * Greater-or-equal check, which also serves as the lower-bound half of range.
     */
    public Boolean ge2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-大于等于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }
        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        if (oConvertUtils.isEmpty(fieldValue)) {
            return false;
        }

        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        Boolean result = ConditionEvaluator.isGreaterOrEqual(fieldValue, realValue);

        log.info("【条件评估】字段:<{}> | 操作符:<大于等于> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, fieldValue, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * From here on the operators reject only a null field value, so a value such as an empty
     * string still reaches the evaluator.
     */
    public Boolean gt2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-大于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        if (fieldValue == null) {
            return false;
        }

        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        Boolean result = ConditionEvaluator.isGreaterThan(fieldValue, realValue);

        log.info("【条件评估】字段:<{}> | 操作符:<大于> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, fieldValue, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * A null field makes not-equal return false rather than true, because the null guard comes
     * before the comparison.
     */
    public Boolean ne2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-不等于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        if (fieldValue == null) {
            return false;
        }

        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        Boolean result = ConditionEvaluator.isNotEqual(fieldValue, realValue);

        log.info("【条件评估】字段:<{}> | 操作符:<不等于> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, fieldValue, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * Equality check that uses the shared instance lookup, null guard, placeholder resolution and
     * evaluator call.
     */
    public Boolean eq2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-等于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        if (fieldValue == null) {
            return false;
        }

        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        Boolean result = ConditionEvaluator.isEqual(fieldValue, realValue);

        log.info("【条件评估】字段:<{}> | 操作符:<等于> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, fieldValue, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * Right-fuzzy match: passes the field value and the resolved expected text to
     * ConditionEvaluator.startsWith.
     */
    public Boolean rightLike(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-右模糊:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        if (fieldValue == null) {
            return false;
        }

        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        Boolean result = ConditionEvaluator.startsWith(fieldValue, realValue);

        log.info("【条件评估】字段:<{}> | 操作符:<右模糊> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, fieldValue, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * Province/city/district membership: the resolved expected value goes to
     * ConditionEvaluator.startsWithAnyCode together with the field value.
     */
    public Boolean areaBelong(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-省市区属于:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        if (fieldValue == null) {
            return false;
        }

        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        Boolean result = ConditionEvaluator.startsWithAnyCode(fieldValue, realValue);

        log.info("【条件评估】字段:<{}> | 操作符:<属于> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, fieldValue, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * Left-fuzzy match uses ConditionEvaluator.endsWith, the counterpart of rightLike.
     */
    public Boolean leftLike(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-左模糊:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        if (fieldValue == null) {
            return false;
        }

        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        Boolean result = ConditionEvaluator.endsWith(fieldValue, realValue);

        log.info("【条件评估】字段:<{}> | 操作符:<左模糊> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, fieldValue, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * General fuzzy match through ConditionEvaluator.contains.
     */
    public Boolean like(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-模糊:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        if (fieldValue == null) {
            return false;
        }

        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        Boolean result = ConditionEvaluator.contains(fieldValue, realValue);

        log.info("【条件评估】字段:<{}> | 操作符:<模糊> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, fieldValue, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * Negated membership defaults to true: both a missing instance and a null field count as not
     * being any of the listed values.
     */
    public Boolean notIn(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-不是任何一个:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return true;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        if (fieldValue == null) {
            return true;
        }

        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        Boolean result = ConditionEvaluator.notContainsAny(fieldValue, realValue);

        log.info("【条件评估】字段:<{}> | 操作符:<不是任何一个> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, fieldValue, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * Membership test through containsAny. A missing instance or a null field gives false, the
     * opposite default to notIn.
     */
    public Boolean in2(String fieldName, String executionId, String processInstanceId, String conditionValue) {
        log.info("-是其中一个:{},{}", fieldName, conditionValue);
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            return false;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        if (fieldValue == null) {
            return false;
        }

        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        Boolean result = ConditionEvaluator.containsAny(fieldValue, realValue);

        log.info("【条件评估】字段:<{}> | 操作符:<是其中一个> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, fieldValue, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }

    /**
     * 处理标题包含不包含
     */
    public Boolean titleLike(String fieldName, String executionId, String processInstanceId, String conditionValue, String formTableCode) {
        return titleMatch(fieldName, executionId, processInstanceId, conditionValue, formTableCode, false);
    }

    /**
     * Negated form: when the instance is missing, titleMatch returns its not flag, so this returns
     * true.
     */
    public Boolean titleNotLike(String fieldName, String executionId, String processInstanceId, String conditionValue, String formTableCode) {
        return titleMatch(fieldName, executionId, processInstanceId, conditionValue, formTableCode, true);
    }

    /**
     * Shared body of the two title operators. Unlike the others it has no null guard on the field
     * value, and it also works out which form and field the keyword match should run against.
     */
    private Boolean titleMatch(String fieldName, String executionId, String processInstanceId, String conditionValue, String formTableCode, boolean not) {
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        if (processInstance == null) {
            // Returning not gives false for titleLike and true for titleNotLike.
            return not;
        }

        Object fieldValue = getFieldValue(fieldName, executionId, processInstanceId);
        String realValue = replaceCondition(conditionValue, executionId, processInstanceId);

        String formKey = formTableCode;
        String field = fieldName;
        // For a dotted name, the last segment is the field and the first segment is the form key
        // unless a form code was passed in; e.g. 'orders.table.n1.title' with no formTableCode
        // gives form 'orders' and field 'title'.
        if (fieldName.indexOf(".") >= 0) {
            String[] arr = fieldName.split("\\.");
            field = arr[arr.length - 1];
            if (oConvertUtils.isEmpty(formKey)) {
                formKey = arr[0];
            }
        }
        // Fallback form key: the value stored on the execution under BPM_FORM_KEY, read through
        // oConvertUtils.getString.
        if (oConvertUtils.isEmpty(formKey)) {
            formKey = oConvertUtils.getString(runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_FORM_KEY));
        }

        boolean like = LinkRecordQueryHelper.matchesKeywords(formKey, field, fieldValue, realValue);
        // The keyword match result is inverted only for titleNotLike.
        Boolean result = not ? !like : like;

        log.info("【条件评估】字段:<{}> | 操作符:<{}> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                fieldName, (not ? "标题不包含" : "标题包含"), fieldValue, realValue, (Boolean.TRUE.equals(result) ? "✓通过" : "✗失败"));

        return result;
    }


    /**
     * 排他网关条件值特殊字段替换扩展
     */
    private String replaceCondition(String conditionValue, String executionId, String processInstanceId) {
        // A placeholder has the form @@@<json>###, where the JSON carries the formNodeId,
        // formNodeType, formTableCode and variableValue keys that getValue reads.
        String text = conditionValue;
        if (conditionValue.contains("@@@")) {
            // Takes the span from the first '@@@' to the end of the first '###', markers included,
            // so the whole placeholder can be swapped in one replace.
            String conditionText = text.substring(text.indexOf("@@@"), text.indexOf("###") + 3);
            String objText = conditionText.replace("@@@", "").replace("###", "");
            JSONObject jsonObject = JSONObject.parseObject(objText);
            if (ObjectUtils.isNotEmpty(jsonObject)) {
                Object value = getValue(jsonObject, executionId, processInstanceId);
                // Empty or null results are written as the literal text null; e.g. an unknown
                // system variable returns '' from getVariableValue and becomes 'null'.
                if (ObjectUtils.isNotEmpty(value)) {
                    text = text.replace(conditionText, value.toString());
                } else {
                    text = text.replace(conditionText, "null");
                }
            }
            // Each pass resolves one placeholder and recursion handles the rest, so two
            // placeholders take two calls.
            if (text.contains("@@@")) {
                text = replaceCondition(text, executionId, processInstanceId);
            }
        }
        // Strips every '${' and every '}' at the end, so '${@@@...###}' resolving to 500 ends as
        // '500'; any '}' inside a substituted value is removed too.
        return text.replace("${", "").replace("}", "");
    }

    /**
     * 获取排他网关节点值
     *
     * @param processInstanceId 流程实例id
     */
    public Object getValue(JSONObject jsonObject, String executionId, String processInstanceId) {
        // Reads the four descriptor keys. formNodeType is compared with equals before any
        // emptiness check, so callers must supply it.
        String formNodeId = jsonObject.getString("formNodeId");
        String formNodeType = jsonObject.getString("formNodeType");
        String formTableCode = jsonObject.getString("formTableCode");
        String variableValue = jsonObject.getString("variableValue");
        // The system and variable types return without touching form data: system values come from
        // getVariableValue, and variable reads the execution variable named by variableValue.
        if (formNodeType.equals("system")) {
            return this.getVariableValue(jsonObject, executionId);
        }
        if (formNodeType.equals("variable")) {
            return runtimeService.getVariable(executionId, variableValue);
        }
        JSONObject sourceJsonObject = null;
        if (StringUtils.isNotEmpty(formNodeType)) {
            // function类型业务表数据处理
            if (FormTableTypeEnums.function.name().equals(formNodeType)) {
                // Function nodes store their result on the execution under
                // flow:task:get_data:<processInstanceId>:<formNodeId>; e.g. instance 'p1' and node
                // 'n2' read 'flow:task:get_data:p1:n2'.
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                Object object = runtimeService.getVariable(executionId, formDataSourceKey);
                if (object != null) {
                    // A BigDecimal result keeps its numeric type; anything else is turned into its
                    // string form.
                    if (object instanceof BigDecimal) {
                        return (BigDecimal) object;
                    }
                    return object.toString();
                } else {
                    return null;
                }
            }

            // 获取人员、部门、角色数据
            if (FormTableTypeEnums.getMoreUserDeptRole.name().equals(formNodeType)) {
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                // Under the same get_data key, this node type stores the id of the selected user,
                // department or role, and formTableCode chooses which table to query.
                String dataId = (String) runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                if (oConvertUtils.isNotEmpty(dataId)) {
                    if ("sys_user".equalsIgnoreCase(formTableCode)) {
                        // sys_user处理逻辑
                        JSONObject dataJson = baseApi.queryUserById(dataId);
                        if (dataJson != null) {
                            // The pseudo-field depart returns the user's department ids as a JSON
                            // array, looked up by username rather than by id.
                            if ("depart".equals(variableValue)) {
                                String username = dataJson.getString("username");
                                List departIds = baseApi.getDepartIdsByUsername(username);
                                return oConvertUtils.list2JSONArray(departIds);
                            } else {
                                return dataJson.get(variableValue);
                            }
                        }
                    } else if ("sys_depart".equalsIgnoreCase(formTableCode)) {
                        // Only the first department returned is used.
                        List departs = baseApi.queryDepartsByIds(dataId);
                        if (departs != null && departs.size() > 0) {
                            JSONObject dataJson = (JSONObject) departs.get(0);
                            if (dataJson != null) {
                                return dataJson.get(variableValue);
                            }
                        }
                    } else if ("sys_role".equalsIgnoreCase(formTableCode)) {
                        List conditions = new ArrayList<>();
                        // Builds a single 'id equals dataId' super-query condition. The list is
                        // JSON-serialized and UTF-8 URL-encoded before queryRoleBySuperQuery,
                        // which combines the conditions with 'and'.
                        QueryCondition superQueryItem = new QueryCondition("id", "input", null, QueryRuleEnum.EQ.getValue(), dataId);
                        conditions.add(superQueryItem);
                        try {
                            String superQueryParams = URLEncoder.encode(JSONObject.toJSONString(conditions), "UTF-8");
                            List roles = baseApi.queryRoleBySuperQuery(superQueryParams, "and");
                            if (roles != null && roles.size() > 0) {
                                JSONObject dataJson = (JSONObject) roles.get(0);
                                if (dataJson != null) {
                                    return dataJson.get(variableValue);
                                }
                            }
                        } catch (UnsupportedEncodingException e) {
                            // An encoding failure is only printed, and control falls through to
                            // the final return null.
                            e.printStackTrace();
                        }
                    }
                }
            }

            // userEvent类型业务表数据处理
            if (FormTableTypeEnums.userEvent.name().equals(formNodeType)) {
                // userEvent nodes treat the process's BPM_DATA_ID as a user id and read
                // variableValue from that user's record.
                String dataId = runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
                JSONObject user = baseApi.queryUserById(dataId);
                if (ObjectUtils.isNotEmpty(user)) {
                    return user.get(variableValue);
                }
                return null;
            }

            // designFormData stays null unless one of the three form-backed types below matches.
            // Any other outcome ends at return null, including a getMoreUserDeptRole lookup that
            // found nothing.
            DesignFormData designFormData = null;
            // table类型业务表数据处理
            if (FormTableTypeEnums.table.name().equals(formNodeType)) {
                // table nodes use the process's own business record id, stored under BPM_DATA_ID.
                String dataId = runtimeService.getVariable(executionId, WorkFlowGlobals.BPM_DATA_ID, String.class);
                designFormData = designFormDataService.getById(formTableCode, dataId);
            }

            // search类型业务表数据处理
            if (FormTableTypeEnums.search.name().equals(formNodeType)) {
                // search nodes use the id saved under this node's get_data key.
                String formDataSourceKey = MessageFormat.format("flow:task:get_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                designFormData = designFormDataService.getById(formTableCode, dataId);
            }

            // plus类型业务表数据处理
            if (FormTableTypeEnums.plus.name().equals(formNodeType)) {
                // plus nodes read their record id from the form_data key rather than the get_data
                // key.
                String formDataSourceKey = MessageFormat.format("flow:task:form_data:{0}:{1}", processInstanceId, formNodeId);
                String dataId = runtimeService.getVariable(executionId, formDataSourceKey, String.class);
                designFormData = designFormDataService.getById(formTableCode, dataId);
            }

            if (ObjectUtils.isNotEmpty(designFormData)) {
                // The loaded record's desformData JSON supplies the field named by variableValue.
                sourceJsonObject = designFormData.getDesformData();
                return sourceJsonObject.get(variableValue);
            }
        }

        return null;
    }

    /**
     * 获取系统变量值
     */
    private Object getVariableValue(JSONObject jsonObject, String executionId) {
        // Starts as an empty string, which is returned unchanged when variableValue names none of
        // the system variables checked below.
        Object result = "";
        String variableValue = jsonObject.getString("variableValue");
        if (variableValue.equals(SystemVariableEnums.nowDate.name())) {
            result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd");
        }
        if (variableValue.equals(SystemVariableEnums.nowTime.name())) {
            result = DateUtils.formatDate(DateUtils.getDate(), "yyyy-MM-dd HH:mm:ss");
        }
        if (variableValue.equals(SystemVariableEnums.second.name())) {
            // Epoch seconds by integer division, e.g. 12345 ms gives 12.
            result = DateUtils.getDate().getTime() / 1000;
        }
        if (variableValue.equals(SystemVariableEnums.millisecond.name())) {
            result = System.currentTimeMillis();
        }
        if (variableValue.equals(SystemVariableEnums.executeId.name())) {
            result = executionId;
        }
        if (SystemVariableEnums.loginUser.name().equals(variableValue)) {
            // loginUser resolves to the user id stored on the execution under APPLY_USER_ID.
            result = runtimeService.getVariable(executionId, WorkFlowGlobals.APPLY_USER_ID, String.class);
        }
        return result;
    }

    /**
     * Resolves the left-hand side of a condition, then strips a formula duration unit based on the
     * model name.
     */
    private Object getFieldValue(String fieldName, String executionId, String processInstanceId) {
        String model = fieldName;
        Object fieldValue;
        // Dotted names need at least four segments, read as
        // formTableCode.formNodeType.formNodeId.variableValue, and extra segments are ignored;
        // e.g. 'orders.table.n1.amount' loads field amount from the table-node record of form
        // orders.
        if (fieldName.indexOf(".") >= 0) {
            String[] arr = fieldName.split("\\.");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("formTableCode", arr[0]);
            jsonObject.put("formNodeType", arr[1]);
            jsonObject.put("formNodeId", arr[2]);
            jsonObject.put("variableValue", arr[3]);
            model = arr[3];
            fieldValue = getValue(jsonObject, executionId, processInstanceId);
        } else {
            // Plain names are read directly as execution variables.
            fieldValue = runtimeService.getVariable(executionId, fieldName);
        }

        return removeFormulaDurationUnit(model, fieldValue);
    }

    private static Object removeFormulaDurationUnit(String model, Object fieldValue) {
        // Non-string values, null models and models without the formula_ prefix pass through
        // untouched.
        if (!(fieldValue instanceof String) || model == null || !model.startsWith(FORMULA_MODEL_PREFIX)) {
            return fieldValue;
        }
        // Trims first, then requires a whole-string match; e.g. ' 3 天 ' becomes the String '3',
        // while '3' alone or '3 weeks' does not match and is returned as given.
        Matcher matcher = DURATION_VALUE_PATTERN.matcher(((String) fieldValue).trim());
        return matcher.matches() ? matcher.group(1) : fieldValue;
    }

}

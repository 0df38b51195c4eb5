/*
 * Decides which branch a Flowable process takes by evaluating groups of conditions.
 * parseConditionInput turns a list, a Base64-encoded JSON string or a plain JSON string into
 * ConditionGroup objects. evaluateConditionGroup then resolves each condition's actual value from
 * process variables, organization and user lookups, task history or form data. It can map user
 * keys to a user attribute, and compares the result with the expected string through the named
 * operator. All values travel as strings: dates are formatted to text and parsed back into
 * millisecond timestamps for comparison. Evaluation writes each resolved actual value back onto
 * its Condition, so the Condition objects passed in are changed as a side effect.
 */
package org.jeecg.modules.extbpm.util;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.flowable.engine.HistoryService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.jeecg.common.desform.api.IDesformBaseApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.condition.Condition;
import org.jeecg.modules.extbpm.process.condition.ConditionGroup;
import org.jeecg.modules.extbpm.process.enums.ApplyInfoField;
import org.jeecg.modules.extbpm.process.enums.ConditionOperator;
import org.jeecg.modules.extbpm.process.mapper.ExtSystemOaMapper;
import org.jeecg.modules.extbpm.process.pojo.OaDepInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Spring service bean registered under an explicit name so it can be looked up by that name. Its
 * only fields are the four injected collaborators, so evaluations share no mutable state here
 * beyond the Condition objects callers pass in.
 */
@Slf4j
@Service("branchConditionGroupUtils")
public class BranchConditionGroupUtils {

    /**
     * Flowable history access, used only to find the most recently finished task of the running
     * process instance.
     */
    @Autowired
    private HistoryService historyService;
    /**
     * Mapper behind most organization lookups: department id by org code, parent department,
     * approval roles, department-manager counts, position ids and single-field reads from a named
     * table row.
     */
    @Autowired
    private ExtSystemOaMapper extSystemOaMapper;
    /**
     * Reads one field of a designer-form record; used only when the process carries a designer
     * form code.
     */
    @Autowired
    private IDesformBaseApi desformBaseApi;

    @Lazy
    @Autowired
    private ISysBaseAPI sysbase;


    /**
     * 解析条件表达式的核心方法
     */
    public List<ConditionGroup> parseConditionInput(Object conditionInput) {
        // Null input gives an empty list, never null, so callers can iterate the result directly.
        if (conditionInput == null) {
            return Collections.emptyList();
        }

        try {
            // The cast is unchecked; the element types of an incoming list are not inspected here.
            if (conditionInput instanceof List) {
                return (List<ConditionGroup>) conditionInput;
            } else if (conditionInput instanceof String) {
                String input = (String) conditionInput;
                // Base64 is tried first. A plain JSON array starts with '[', which is outside the
                // Base64 alphabet, so the decoder throws and control drops to the plain-JSON
                // attempt in the catch below.
                try {
                    // 尝试 Base64 解码
                    byte[] decoded = Base64.getDecoder().decode(input);
                    String jsonStr = new String(decoded, StandardCharsets.UTF_8);
                    log.info("【新分支表达式】Base64 解码结果: {}", jsonStr);
                    
                    ObjectMapper mapper = new ObjectMapper();
                    // Expected shape is a JSON array of objects, each with an optional "logic"
                    // string and a "conditions" array.
                    List<Map<String, Object>> raw = mapper.readValue(jsonStr, new TypeReference<List<Map<String, Object>>>() {});
                    return convertToConditionGroups(raw);
                } catch (Exception e) {
                    log.warn("Base64 解码失败，尝试直接解析 JSON: {}", e.getMessage());
                    ObjectMapper mapper = new ObjectMapper();
                    // If plain JSON parsing also fails, the exception reaches the outer catch and
                    // an empty list comes back.
                    List<Map<String, Object>> raw = mapper.readValue(input, new TypeReference<List<Map<String, Object>>>() {});
                    return convertToConditionGroups(raw);
                }
            }
        } catch (Exception e) {
            log.error("解析条件输入失败", e);
        }

        // Any input that is neither a List nor a String, such as a Map or a number, also ends
        // here.
        return Collections.emptyList();
    }

    /**
     * 将原始数据转换为条件组对象
     */
    public List<ConditionGroup> convertToConditionGroups(List<Map<String, Object>> raw) {
        // raw must not be null; the loop dereferences it directly.
        List<ConditionGroup> groups = new ArrayList<>();

        for (Map<String, Object> groupData : raw) {
            // Missing logic defaults to "and". The value is not validated; combineResults treats
            // anything other than "or" (any case) as AND.
            String logic = (String) groupData.get("logic");
            // A "conditions" value that is not a list fails this cast, and the exception goes to
            // the caller.
            List<Map<String, Object>> conds = (List<Map<String, Object>>) groupData.get("conditions");

            ConditionGroup group = new ConditionGroup(logic != null ? logic : "and");

            if (conds != null) {
                for (Map<String, Object> condData : conds) {
                    String operator = (String) condData.get("operator");
                    String field = (String) condData.get("field");
                    Object expectedObj = condData.get("expectedValue");
                    // Non-string JSON values are stringified. The number 100 becomes "100", true
                    // becomes "true", and a JSON list such as ["a","b"] becomes "[a, b]" through
                    // List.toString, which convertToArray later splits on the comma.
                    String expectedValue = expectedObj == null ? null : String.valueOf(expectedObj);
                    String userAttribute = (String) condData.get("userAttribute");

                    // The actual value starts as null and is filled in by evaluateSingleCondition
                    // during evaluation.
                    Condition condition = new Condition(operator, field, null, expectedValue);
                    // A blank userAttribute is ignored, so such conditions compare the raw actual
                    // value.
                    if (oConvertUtils.isNotEmpty(userAttribute)) {
                        condition.setUserAttribute(userAttribute);
                    }
                    group.getConditions().add(condition);
                }
            }

            // Groups with no conditions are kept; evaluateConditionGroup returns false for them.
            groups.add(group);
        }

        return groups;
    }

    /**
     * 评估条件组
     */
    public boolean evaluateConditionGroup(DelegateExecution execution, ConditionGroup group) {
        // An empty group is false whatever its logic, including "or".
        if (CollectionUtils.isEmpty(group.getConditions())) {
            return false;
        }

        List<Boolean> results = new ArrayList<>();

        // Every condition is evaluated, with no short-circuit, so each one gets its actual value
        // recorded and logged even after the group outcome is settled.
        for (Condition condition : group.getConditions()) {
            boolean result = evaluateSingleCondition(execution, condition);
            results.add(result);

            String actualValueDisplay = condition.getActualValue() != null ? condition.getActualValue() : "空";
            String expectedValueDisplay = condition.getExpectedValue() != null ? condition.getExpectedValue() : "空";
            String operatorDisplay = getOperatorDisplayName(condition.getOperator());
            String fieldDisplay = getFieldDisplayName(condition.getField());
            String userAttrCode = condition.getUserAttribute();
            // Renders, for example, "手机号(phone)" for a phone attribute, or "-" when none is set.
            String userAttrDisplay = oConvertUtils.isNotEmpty(userAttrCode) ? translateUserAttribute(userAttrCode) + "(" + userAttrCode + ")" : "-";

            log.info("【条件评估】字段:<{}> | 用户属性:<{}> | 操作符:<{}> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                     fieldDisplay,
                     userAttrDisplay,
                     operatorDisplay,
                     actualValueDisplay,
                     expectedValueDisplay,
                     result ? "✓通过" : "✗失败");
        }

        // Results are combined in condition order; see combineResults for the and/or rule.
        return combineResults(results, group.getLogic());
    }

    /**
     * 评估单个条件
     * 若条件配置了 userAttribute，则在比较前将实际值按用户属性转换：
     * - userAttribute = "name" 按用户基础信息中真实姓名转换
     * - userAttribute = "phone" 按用户基础信息中真实手机号转换
     * - userAttribute = "deptPosition" 按用户基础信息中部门&岗位（兼职+主）转换
     * - userAttribute = "position" 按用户基础信息中职级(包含主岗位职级)转换
     * - userAttribute = "dept" 按用户基础信息中部门转换
     */
    private boolean evaluateSingleCondition(DelegateExecution execution, Condition cond) {
        // The raw value comes from a known field mapping, or else from form data or a process
        // variable of the same name.
        String actualValue = getActualValue(execution, cond);

        // userAttribute 转换逻辑(仅当提供了 userAttribute 且实际值非空)
        if (oConvertUtils.isNotEmpty(cond.getUserAttribute()) && oConvertUtils.isNotEmpty(actualValue)) {
            try {
                actualValue = transformUserAttribute(actualValue, cond.getUserAttribute());
            } catch (Exception ex) {
                log.error("按用户属性转换实际值失败 userAttribute={} actualValue={}", cond.getUserAttribute(), actualValue, ex);
            }
        }

        // Storing the final value lets evaluateConditionGroup log what was really compared rather
        // than the raw field value.
        cond.setActualValue(actualValue); // 记录转换后的实际值
        return evaluateConditionByOperator(cond.getOperator(), actualValue, cond.getExpectedValue());
    }

    /**
     * 获取实际值
     */
    private String getActualValue(DelegateExecution execution, Condition cond) {
        try {
            String fieldName = cond.getField();
            // A condition without a field resolves to null, which IS_EMPTY treats as empty and
            // most other operators treat as a failed match.
            if (fieldName == null) {
                return null;
            }

            // 使用枚举处理字段
            ApplyInfoField fieldEnum = ApplyInfoField.fromFieldName(fieldName);
            if (fieldEnum != null) {
                return getValueByEnum(execution, fieldEnum);
            }

            // 处理未知字段 - 尝试从表单获取
            return handleUnknownField(execution, fieldName);

        } catch (Exception e) {
            // Lookup errors are logged and turned into null, so a broken lookup reads like a
            // missing value.
            log.error("获取字段值异常: {}", cond.getField(), e);
            return null;
        }
    }

    /**
     * 根据枚举获取值
     */
    private String getValueByEnum(DelegateExecution execution, ApplyInfoField fieldEnum) {
        Object value = null;
        // Both variables are read for every field, although only the position, manager and
        // approval-role cases use them.
        String applyUserId = oConvertUtils.getString(execution.getVariable("applyUserId"));
        String sys_org_code = oConvertUtils.getString(execution.getVariable("sys_org_code"));

        switch (fieldEnum) {
            case APPLY_USER_ID:
                value = execution.getVariable(fieldEnum.getVariableName());
                break;
            case APPLY_USER_POST_LEVEL:
                // Returns a Set of position ids; convertValueToString turns it into its
                // String.valueOf form, which for standard collections is bracketed and
                // comma-separated, so array operators can split it.
                value = getUserPosts(applyUserId, sys_org_code);
                break;
            case APPLY_USER_DEP:
                // The org code comes from the enum's own variable and is mapped to a department
                // id; the value stays null when the code is empty.
                String sysOrgCode = oConvertUtils.getString(execution.getVariable(fieldEnum.getVariableName()));
                if (oConvertUtils.isNotEmpty(sysOrgCode)) {
                    String depId = extSystemOaMapper.getDepId(sysOrgCode);
                    value = depId;
                }
                break;
            case CREATE_TIME:
                value = execution.getVariable(fieldEnum.getVariableName());
                break;
            case LAST_ASSIGNEE:
                // 特殊处理：获取上个节点处理人
                return getLastAssigneeValue(execution);

            case APPLY_USER_DEPT_MANAGER:// 【APPLY_USER_DEPT_MANAGER】 此部门的负责人
                if (oConvertUtils.isNotEmpty(sys_org_code)) {
                    // Yields a list of leader user ids, or null when the org code does not resolve
                    // to a department.
                    value = getDepartLeaders(sys_org_code);
                    log.debug("【查找当前部门负责人】获取发起部门= {}，部门负责人: {}", sys_org_code, value);
                } else {
                    log.warn("【查找当前部门负责人】获取发起部门 sys_org_code 为空，无法获取部门负责人！");
                }
                break;
            case APPLY_USER_PARENT_DEPT_MANAGER:// 【APPLY_USER_PARENT_DEPT_MANAGER】 此部门的上一级负责人
                if (oConvertUtils.isNotEmpty(sys_org_code)) {
                    // Uses the parent of the initiator's department, not the department itself.
                    value = getLevel1DepartLeaders(sys_org_code);
                    log.debug("【查找当前部门负责人】获取发起部门= {}，上级部门负责人: {}", sys_org_code, value);
                } else {
                    log.warn("【查找当前部门负责人】获取发起部门 sys_org_code 为空，无法获取上级部门负责人！");
                }
                break;
            case APPLY_USER_APPROVAL_ROLE: // 获取发起人的审核角色
                if (oConvertUtils.isNotEmpty(applyUserId)) {
                    // Null when the initiator has no approval roles or the query fails, so
                    // IS_EMPTY is true for such users.
                    value = getApplyUserApprovalRole(applyUserId);
                    log.debug("【获取发起人审核角色】发起人ID: {}，审核角色Ids: {}", applyUserId, value);
                } else {
                    log.warn("【获取发起人审核角色】发起人ID为空，无法获取审核角色！");
                }
                break;
            default:
                // Any other enum field reads the process variable the enum names, unchanged.
                value = execution.getVariable(fieldEnum.getVariableName());
                break;
        }

        // Dates become yyyy-MM-dd or yyyy-MM-dd HH:mm:ss text, collections their string form, and
        // null stays null.
        return convertValueToString(value);
    }

    /**
     * 查询部门负责人(角色为领导)
     *
     * @param sysOrgCode 发起部门编码
     * @return
     */
    public List<String> getDepartLeaders(String sysOrgCode) {
        // The org code resolves to one department id; an unknown code gives null instead of an
        // empty list.
        String depId = sysbase.getDepartIdsByOrgCode(sysOrgCode);
        if (oConvertUtils.isEmpty(depId)) {
            return null;
        }
        // Department heads are fetched by that id; an empty or null result passes straight
        // through.
        List<String> users = sysbase.getDeptHeadByDepId(depId);
        return users;
    }

    /**
     * 查询上级部门负责人(角色为部领导)
     *
     * @param sysOrgCode 发起部门编码
     * @return
     */
    public List<String> getLevel1DepartLeaders(String sysOrgCode) {
        String depId = sysbase.getDepartIdsByOrgCode(sysOrgCode);
        if (oConvertUtils.isEmpty(depId)) {
            log.error("【查找上一级部门负责人】 发起部门编码[{}]无效，查询不到部门信息！", sysOrgCode);
            return null;
        }
        // The parent id comes from the department record. The result is null when the department
        // is unknown, its record is missing or it has no parent.
        OaDepInfo oaDepInfo = extSystemOaMapper.getDepInfoById(depId);
        if (oaDepInfo != null && !oConvertUtils.isEmpty(oaDepInfo.getParentId())) {
            log.debug("【查找上一级部门负责人】 发起部门编码: [{}],  上一级部门ID：{}", sysOrgCode, oaDepInfo.getParentId());
            List<String> users = sysbase.getDeptHeadByDepId(oaDepInfo.getParentId());
            return users;
        }
        log.debug("【查找上一级部门负责人】 发起部门编码: [{}]， 上一级部门: [空] ！", sysOrgCode);
        return null;

    }

    /**
     * 获取发起人的审核角色Ids
     *
     * @param applyUserId 发起人id
     * @return 审核角色IDs
     */
    public List<String> getApplyUserApprovalRole(String applyUserId) {
        // Gives null rather than an empty list for no roles, for a blank id and on query errors,
        // so all three look alike to callers.
        try {
            if (oConvertUtils.isEmpty(applyUserId)) {
                log.warn("【获取发起人审核角色】用户ID为空");
                return null;
            }

            List<String> approvalRoleIds = extSystemOaMapper.getUserApprovalRoles(applyUserId);
            if (CollectionUtils.isEmpty(approvalRoleIds)) {
                log.debug("【获取发起人审核角色】用户: {} - 未配置审核角色", applyUserId);
                return null;
            }

            log.debug("【获取发起人审核角色】用户: {} - 审核角色: {}", applyUserId, approvalRoleIds);
            return approvalRoleIds;

        } catch (Exception e) {
            log.error("【获取发起人审核角色】查询异常: userId={}", applyUserId, e);
            return null;
        }
    }

    /**
     * 获取上个节点处理人
     */
    private String getLastAssigneeValue(DelegateExecution execution) {
        try {
            // Finished tasks of this process instance, newest end time first; the whole list is
            // loaded, but only the first entry is used.
            List<HistoricTaskInstance> tasks = historyService.createHistoricTaskInstanceQuery()
                    .processInstanceId(execution.getProcessInstanceId())
                    .finished()
                    .orderByHistoricTaskInstanceEndTime().desc()
                    .list();

            if (tasks != null && tasks.size() > 0) {
                // The most recently completed task's assignee; it can itself be null for a task
                // finished without an assignee.
                return tasks.get(0).getAssignee();
            }
        } catch (Exception e) {
            log.error("获取上个节点处理人异常", e);
        }
        return null;
    }

    /**
     * 处理未知字段 - 尝试从表单获取
     */
    public String handleUnknownField(DelegateExecution execution, String fieldName) {
        // Whether DESFORM_CODE is set decides if getFormFieldValue reads the designer form or the
        // online table.
        String desFormCode = oConvertUtils.getString(execution.getVariable(ProcessConstants.DESFORM_CODE));
        Object value = getFormFieldValue(execution, fieldName, desFormCode);
        return convertValueToString(value);
    }



    /**
     * 根据操作符评估条件
     */
    private boolean evaluateConditionByOperator(String operator, String actualValue, String expectedValue) {
        try {
            // A missing operator fails the condition instead of throwing.
            if (operator == null) {
                return false;
            }

            // Operator text the enum does not recognize fails the condition with a warning.
            ConditionOperator operatorEnum = ConditionOperator.fromValue(operator);
            if (operatorEnum == null) {
                log.warn("不支持的操作符: {}", operator);
                return false;
            }

            // 处理空值检查操作符
            if (operatorEnum.isEmptyCheck()) {
                if (operatorEnum == ConditionOperator.IS_EMPTY) {
                    return actualValue == null || actualValue.trim().isEmpty();
                } else if (operatorEnum == ConditionOperator.IS_NOT_EMPTY) {
                    return actualValue != null && !actualValue.trim().isEmpty();
                }
            }

            // 处理部门负责人检查操作符
            if (operatorEnum.isDepartmentManagerCheck()) {
                if (operatorEnum == ConditionOperator.IS_DEPARTMENT_MANAGER) {
                    return isDepartmentManager(actualValue);
                } else if (operatorEnum == ConditionOperator.IS_NOT_DEPARTMENT_MANAGER) {
                    return !isDepartmentManager(actualValue);
                }
            }

            // 关系运算操作符需要检查空值
            if (operatorEnum.isRelational()) {
                if (oConvertUtils.isEmpty(actualValue) || oConvertUtils.isEmpty(expectedValue)) {
                    return false;
                }
            }

            // 根据操作符类型进行评估
            switch (operatorEnum) {
                // CONTAINS_EQUALS shares the equality logic, including array equality and date
                // matching.
                case EQUALS:
                case CONTAINS_EQUALS:
                    return evaluateEqualsCondition(actualValue, expectedValue);
                case NOT_EQUALS:
                    return !evaluateEqualsCondition(actualValue, expectedValue);
                case GREATER_THAN:
                    // When neither side parses as a number or a time, compareNumericOrDate throws.
                    // The catch below turns that into false, so an unparseable pair fails both >
                    // and <.
                    return compareNumericOrDate(actualValue, expectedValue) > 0;
                case GREATER_THAN_OR_EQUAL:
                    return compareNumericOrDate(actualValue, expectedValue) >= 0;
                case LESS_THAN:
                    return compareNumericOrDate(actualValue, expectedValue) < 0;
                case LESS_THAN_OR_EQUAL:
                    return compareNumericOrDate(actualValue, expectedValue) <= 0;
                case IN:
                    return evaluateInCondition(actualValue, expectedValue);
                case NOT_IN:
                    // The negations invert the helper's whole result, so inputs that make IN or
                    // CONTAINS false, such as a null side, make NOT_IN and NOT_CONTAINS true
                    // unless the relational guard already returned false.
                    return !evaluateInCondition(actualValue, expectedValue);
                case CONTAINS:
                    return evaluateContains(actualValue, expectedValue);
                case NOT_CONTAINS:
                    return !evaluateContains(actualValue, expectedValue);
                default:
                    log.warn("未处理的操作符: {}", operatorEnum);
                    return false;
            }

        } catch (Exception e) {
            // Any unexpected error fails the condition rather than the process step.
            log.error("条件评估异常: operator={}, actualValue={}, expectedValue={}", operator, actualValue, expectedValue, e);
            return false;
        }
    }

    /**
     * EQUALS 条件评估(增强日期相等判断)
     * 规则:
     * 1. 数组格式(如 ["a","b"]) -> 使用容器相等逻辑
     * 2. 基础字符串相等 -> 直接返回 true
     * 3. 若任一一方看起来像日期 -> 按日期语义比较:
     * - 期望值是纯日期(yyyy-MM-dd) 或 实际值是该日期的零点时间戳 -> 比较日期(天)是否一致
     * - 否则按毫秒级时间戳精确比较
     * 4. 其他情况 -> false
     */
    private boolean evaluateEqualsCondition(String actualValue, String expectedValue) {
        // Two nulls count as equal, so NOT_EQUALS is false when both sides are missing.
        if (actualValue == null && expectedValue == null) {
            return true;
        }
        if (actualValue == null || expectedValue == null) {
            return false;
        }
        try {
            // 数组格式: ["a","b"]
            if (actualValue.startsWith("[") && actualValue.endsWith("]")) {
                List<String> actualList = convertToArray(actualValue);
                List<String> expectedList = convertToArray(expectedValue);
                // Two empty lists are equal, for example actual "[]" against expected "[]".
                if (CollectionUtils.isEmpty(actualList) && CollectionUtils.isEmpty(expectedList)) {
                    return true;
                }
                if (CollectionUtils.isEmpty(actualList) || CollectionUtils.isEmpty(expectedList)) {
                    return false;
                }
                boolean result = oConvertUtils.isEqList(actualList, expectedList);
                log.debug("EQUALS条件评估: actualList={} equals expectedList={} = {}", actualList, expectedList, result);
                return result;
            }

            // 单值相等
            if (actualValue.equals(expectedValue)) {
                return true;
            }

            // 日期语义匹配
            if (looksLikeDateValue(actualValue) || looksLikeDateValue(expectedValue)) {
                return equalsDateSemantic(actualValue, expectedValue);
            }

            // 兜底失败
            return false;
        } catch (Exception e) {
            log.warn("EQUALS条件评估异常: actualValue={}, expectedValue={}", actualValue, expectedValue, e);
            // If array or date handling throws, plain string equality decides.
            return actualValue.equals(expectedValue);
        }
    }

    /**
     * 将值转换为字符串,如果是Date类型则转成日期格式字符串
     */
    private String convertValueToString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            Date dateValue = (Date) value;
            // 判断是否只是日期(时间为00:00:00)还是有完整时间
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateValue);
            // A Date at local midnight is printed as yyyy-MM-dd and so matches a plain-date
            // expected value by plain string equality. Any other time keeps whole seconds and
            // drops the milliseconds.
            boolean isDateOnly = cal.get(Calendar.HOUR_OF_DAY) == 0
                    && cal.get(Calendar.MINUTE) == 0
                    && cal.get(Calendar.SECOND) == 0
                    && cal.get(Calendar.MILLISECOND) == 0;
            
            String pattern = isDateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            // A new formatter on each call means no SimpleDateFormat, which is not thread-safe, is
            // shared between evaluations.
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            String formatted = sdf.format(dateValue);
            log.debug("【字段值转换】Date类型转字符串: {} -> {}", value, formatted);
            return formatted;
        }
        // 其他类型直接转字符串
        return String.valueOf(value);
    }

    /**
     * 日期语义相等判断
     */
    private boolean equalsDateSemantic(String actualValue, String expectedValue) {
        try {
            // If either side does not parse as a time, the catch below returns false.
            long actualTs = parseValueToTimestamp(actualValue);
            long expectedTs = parseValueToTimestamp(expectedValue);

            boolean expectedIsDateOnly = isDateOnlyFormat(expectedValue);
            // The actual side counts as a day value if it is written as a plain date or its
            // timestamp falls exactly on local midnight.
            boolean actualIsDateOnly = isDateOnlyFormat(actualValue) || isTimestampWithZeroTime(actualTs);

            // 按天比较 (任一为日期概念)
            if (expectedIsDateOnly || actualIsDateOnly) {
                // The zone offset at the actual timestamp is added to both values before dividing
                // by a day's 86,400,000 ms. In a UTC+8 zone, local 00:30 is 16:30 UTC of the
                // previous day; adding 28,800,000 moves it back into the local day, so both sides
                // get the same day index.
                long offset = TimeZone.getDefault().getOffset(actualTs);
                long actualDay = (actualTs + offset) / 86_400_000L;
                long expectedDay = (expectedTs + offset) / 86_400_000L;
                boolean result = actualDay == expectedDay;
                log.debug("【日期语义-按天比较】actualValue={} expectedValue={} result={}", actualValue, expectedValue, result);
                return result;
            }

            // 精确毫秒比较
            boolean result = actualTs == expectedTs;
            log.debug("【日期语义-精确比较】actualValue={} expectedValue={} result={}", actualValue, expectedValue, result);
            return result;
        } catch (Exception e) {
            log.debug("【日期语义比较】解析失败，跳过日期兜底比较: actualValue={}, expectedValue={}, msg={}", actualValue, expectedValue, e.getMessage());
            return false;
        }
    }

    /**
     * 粗略判断一个字符串是否像日期/时间值
     */
    private boolean looksLikeDateValue(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        String v = value.trim();
        // Plain date with '-' or '/' separators and one- or two-digit month and day.
        if (v.matches("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}$")) {
            return true; // yyyy-MM-dd
        }
        // Date plus hours and minutes, joined by 'T' or a space, with optional seconds; this
        // matches the yyyy-MM-dd HH:mm:ss text that convertValueToString produces.
        if (v.matches("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}[T ]\\d{2}:\\d{2}(:\\d{2})?$")) {
            return true; // 含时分(秒)
        }
        // Any string of exactly 10 or 13 digits counts, so numeric ids of those lengths also take
        // the date path.
        if (v.matches("^\\d{10}$") || v.matches("^\\d{13}$")) { // 秒级或毫秒级时间戳
            return true;
        }
        return false;
    }

    /**
     * 判断是否是纯日期格式(yyyy-MM-dd 或 yyyy/M/d等)
     */
    private boolean isDateOnlyFormat(String value) {
        if (value == null) {
            return false;
        }
        String v = value.trim();
        // Same pattern as the first check in looksLikeDateValue; time parts or timestamps are not
        // date-only.
        return v.matches("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}$");
    }

    /**
     * 判断一个毫秒时间戳是否为当天零点
     */
    private boolean isTimestampWithZeroTime(long ts) {
        // Uses the default time zone, matching the local-midnight rule used when dates are
        // formatted.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        return cal.get(Calendar.HOUR_OF_DAY) == 0
                && cal.get(Calendar.MINUTE) == 0
                && cal.get(Calendar.SECOND) == 0
                && cal.get(Calendar.MILLISECOND) == 0;
    }

    /**
     * 转换为数组
     */
    public List<String> convertToArray(String value) {
        // Null gives an empty list, never null.
        if (value == null) {
            return Collections.emptyList();
        }

        String trimmed = value.trim();

        // 处理多种格式
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            // Inner text between the outer brackets, trimmed; "[]" and "[ ]" both become empty.
            String listContent = trimmed.substring(1, trimmed.length() - 1).trim();
            if (listContent.isEmpty()) {
                return Collections.emptyList();
            }

            // 检查是否是标准的逗号分隔格式
            if (!listContent.contains("\"") && !listContent.contains("'")) {
                // 没有引号，直接按逗号分割
                return Arrays.stream(listContent.split("[,，]"))
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toList());
            } else {
                // 有引号，需要处理引号内的值
                try {
                    // 尝试解析JSON数组
                    ObjectMapper mapper = new ObjectMapper();
                    // Quoted content is read as a JSON string array: ["a","b"] gives [a, b].
                    String[] jsonArray = mapper.readValue(trimmed, String[].class);
                    return Arrays.stream(jsonArray)
                            .map(String::trim)
                            .filter(s -> !s.isEmpty())
                            .collect(Collectors.toList());
                } catch (Exception e) {
                    log.debug("JSON数组解析失败，使用降级方案: {}", trimmed, e);
                    // 降级方案：移除引号后分割
                    return parseQuotedArray(listContent);
                }
            }
        }

        // 非数组格式
        if (trimmed.contains(",")) {
            // 逗号分割
            return Arrays.stream(trimmed.split("[,，]"))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
        } else {
            // 单个值
            return trimmed.isEmpty() ? Collections.emptyList() :
                    Collections.singletonList(trimmed);
        }
    }


    /**
     * 解析带引号的数组内容
     */
    private List<String> parseQuotedArray(String listContent) {
        List<String> result = new ArrayList<>();
        // The split ignores quoting, so a comma inside a quoted value also splits it.
        String[] parts = listContent.split("[,，]");

        for (String part : parts) {
            String trimmedPart = part.trim();
            // 移除引号
            if ((trimmedPart.startsWith("\"") && trimmedPart.endsWith("\"")) ||
                    (trimmedPart.startsWith("'") && trimmedPart.endsWith("'"))) {
                // A quote pair is removed only when the part starts and ends with the same quote
                // character.
                trimmedPart = trimmedPart.substring(1, trimmedPart.length() - 1);
            }
            if (!trimmedPart.isEmpty()) {
                result.add(trimmedPart);
            }
        }

        return result;
    }

    /**
     * 检查包含关系
     */
    private boolean evaluateContains(String actualValue, String expectedValue) {
        if (actualValue == null || expectedValue == null) {
            return false;
        }

        try {
            // 检查是否是数组格式
            if (actualValue.startsWith("[") && actualValue.endsWith("]")) {
                List<String> actualList = convertToArray(actualValue);
                List<String> expectedList = convertToArray(expectedValue);

                // An empty list on either side fails, even if both are empty.
                if (CollectionUtils.isEmpty(actualList) || CollectionUtils.isEmpty(expectedList)) {
                    return false;
                }

                // 容器的期望值全部包含于目标值集合中;
                boolean allContains = oConvertUtils.isAllInList(expectedList, actualList);
                log.debug("数组格式CONTAINS条件(精确匹配): actualList={} contains expectedList={} = {}", actualList, expectedList, allContains);
                return allContains;
            } else {
                // 普通字符串，检查完全包含
                return actualValue.contains(expectedValue);
            }

        } catch (Exception e) {
            log.warn("包含关系评估异常: actualValue={}, expectedValue={}", actualValue, expectedValue, e);
            // On errors, the substring test decides.
            return actualValue.contains(expectedValue);
        }
    }

    /**
     * IN 条件评估
     */
    private boolean evaluateInCondition(String actualValue, String expectedValue) {
        if (actualValue == null || expectedValue == null) {
            return false;
        }

        try {
            // Both sides go through convertToArray, so actual "a" and expected "a,b" become [a]
            // and [a, b].
            List<String> actualList = convertToArray(actualValue);
            List<String> expectedList = convertToArray(expectedValue);

            if (CollectionUtils.isEmpty(actualList) || CollectionUtils.isEmpty(expectedList)) {
                return false;
            }

            // 实际值集合是否全部包含在期望值集合中
            boolean inList = oConvertUtils.isAllInList(actualList, expectedList);
            log.debug("IN条件评估: actualList={} in expectedList={} = {}", actualList, expectedList, inList);
            return inList;
        } catch (Exception e) {
            log.warn("IN条件评估异常: actualValue={}, expectedValue={}", actualValue, expectedValue, e);
            // 降级：直接字符串检查
            return Arrays.asList(expectedValue.split("[,，]")).contains(actualValue);
        }
    }

    /**
     * 数值或日期比较
     * 支持:纯数字、时间戳(秒/毫秒)、日期字符串(多种格式)
     */
    private int compareNumericOrDate(String actualValue, String expectedValue) {
        // 1. 首先尝试纯数字比较
        try {
            // Numbers are compared first with BigDecimal. "10" against "9.5" gives 1, and "1.0"
            // against "1" gives 0 because compareTo ignores scale. Two 10- or 13-digit timestamps
            // are also compared here as plain numbers.
            BigDecimal actualNum = new BigDecimal(actualValue);
            BigDecimal expectedNum = new BigDecimal(expectedValue);
            return actualNum.compareTo(expectedNum);
        } catch (NumberFormatException e) {
            // 数字比较失败，进入时间比较逻辑
        }

        // 2. 尝试时间比较(支持多种格式)
        return compareTimestamp(actualValue, expectedValue);
    }

    /**
     * 时间戳比较(统一处理所有时间相关比较)
     */
    private int compareTimestamp(String actualValue, String expectedValue) {
        try {
            // 解析两个值为时间戳(毫秒)
            long actualTimestamp = parseValueToTimestamp(actualValue);
            long expectedTimestamp = parseValueToTimestamp(expectedValue);

            // 比较时间戳
            return Long.compare(actualTimestamp, expectedTimestamp);

        } catch (Exception e) {
            // Wrapping in IllegalArgumentException lets evaluateConditionByOperator catch it and
            // fail the condition.
            throw new IllegalArgumentException("时间戳比较失败: actualValue=" + actualValue + ", expectedValue=" + expectedValue, e);
        }
    }

    /**
     * 解析值为时间戳(时间戳、日期字符串或含数字的变体)
     */
    private long parseValueToTimestamp(String value) throws Exception {
        // Blank input is rejected before any format is tried.
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("值不能为空");
        }

        String trimmedValue = value.trim();

        // 首先尝试时间戳格式
        if (trimmedValue.matches("^\\d{10}$") || trimmedValue.matches("^\\d{13}$")) {
            try {
                return parseTimestamp(trimmedValue);
            } catch (Exception e) {
                log.debug("时间戳解析失败，尝试日期字符串解析: {}", trimmedValue);
            }
        }

        // 尝试日期字符串解析
        try {
            return parseDateStringToTimestamp(trimmedValue);
        } catch (Exception e) {
            log.debug("日期字符串解析失败: {}", trimmedValue);

            // 尝试提取纯数字部分作为时间戳
            if (trimmedValue.matches(".*\\d+.*")) {
                // Last resort: all non-digits are removed and the rest used if it has 10 or 13
                // digits. "abc1234567890" becomes 1234567890, taken as seconds, so 1234567890000
                // ms.
                String digitsOnly = trimmedValue.replaceAll("[^\\d]", "");
                if (digitsOnly.length() == 10 || digitsOnly.length() == 13) {
                    try {
                        return parseTimestamp(digitsOnly);
                    } catch (Exception e2) {
                        log.debug("提取数字时间戳解析失败: {}", digitsOnly);
                    }
                }
            }

            // The message carries the untrimmed input.
            throw new IllegalArgumentException("无法解析的时间格式: " + value);
        }
    }

    /**
     * 解析时间戳字符串(支持秒级10位和毫秒级13位)
     */
    private long parseTimestamp(String timestampStr) throws NumberFormatException {
        if (timestampStr == null || timestampStr.trim().isEmpty()) {
            throw new NumberFormatException("时间戳字符串不能为空");
        }

        String trimmed = timestampStr.trim();
        // Long.parseLong throws NumberFormatException on any non-digit character.
        long timestamp = Long.parseLong(trimmed);

        // 根据长度判断是秒级还是毫秒级时间戳
        if (trimmed.length() == 10) {
            // 10位时间戳(秒级) -> 转换为毫秒
            timestamp *= 1000;
        } else if (trimmed.length() == 13) {
            // 13位时间戳(毫秒级) -> 直接使用
        } else {
            throw new NumberFormatException("不支持的时间戳格式，长度应为10位或13位: " + timestampStr);
        }

        // 验证时间戳合理性
        if (timestamp < 0 || timestamp > 4102444800000L) { // 2100年之前
            throw new NumberFormatException("时间戳超出合理范围: " + timestampStr);
        }

        return timestamp;
    }

    /**
     * 解析日期字符串为时间戳(支持多种常见格式)
     */
    private long parseDateStringToTimestamp(String dateStr) throws IllegalArgumentException {
        // 常见的日期格式
        String[] dateFormats = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm",
                "yyyy-MM-dd",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd HH:mm",
                "yyyy/MM/dd'T'HH:mm:ss",
                "yyyy/MM/dd'T'HH:mm",
                "yyyy/MM/dd",
                "MM/dd/yyyy HH:mm:ss",
                "MM/dd/yyyy",
                "dd-MM-yyyy HH:mm:ss",
                "dd-MM-yyyy",
                "dd/MM/yyyy HH:mm:ss",
                "dd/MM/yyyy",
                "HH:mm:ss",  // 时分秒格式
                "HH:mm"      // 时分格式
        };

        // Formats are tried in order and the first success wins. SimpleDateFormat.parse(String)
        // ignores trailing text, so patterns with a time part are listed before the date-only
        // ones. The time-only patterns resolve against the epoch day.
        for (String format : dateFormats) {
            try {
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over. Parsing uses the default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                // Month-first MM/dd/yyyy comes before dd/MM/yyyy, so 03/04 followed by a year
                // reads as month 3, day 4. The day-first form applies only when the first field
                // cannot be a month, as in 25/04.
                sdf.setLenient(false); // 严格模式
                Date date = sdf.parse(dateStr);
                return date.getTime();
            } catch (Exception e) {
                // 尝试下一个格式
            }
        }

        // Reached only after every pattern fails.
        throw new IllegalArgumentException("无法解析日期格式: " + dateStr);
    }


    /**
     * 合并条件结果
     */
    public boolean combineResults(List<Boolean> results, String logic) {
        // No results count as false, whatever the logic.
        if (CollectionUtils.isEmpty(results)) {
            return false;
        }

        // Only "or", in any case, uses any-match; null or any other text uses all-match.
        if ("or".equalsIgnoreCase(logic)) {
            return results.stream().anyMatch(Boolean::booleanValue);
        } else {
            return results.stream().allMatch(Boolean::booleanValue);
        }
    }


    /**
     * 判断用户是否是部门负责人
     *
     * @param userId 用户ID
     * @return true-是部门负责人, false-不是部门负责人
     */
    private boolean isDepartmentManager(String userId) {
        // A blank user id is never a manager, so IS_NOT_DEPARTMENT_MANAGER is true for it.
        if (userId == null || userId.trim().isEmpty()) {
            return false;
        }
        try {
            Integer departmentManagerCount = extSystemOaMapper.isDepartmentManager(userId);
            log.info("判断用户 {} 是否为部门负责人: {}", userId, departmentManagerCount);
            // A positive count means manager; a null count means not.
            return departmentManagerCount == null ? false : departmentManagerCount > 0;
        } catch (Exception e) {
            log.error("判断部门负责人异常: userId={}", userId, e);
            return false;
        }
    }

    /**
     * 获取用户的主岗位和兼职岗位的Id
     *
     * @param applyId      申请人用户名
     * @param applyOrgCode 申请人部门编码
     * @return 岗位Ids
     */

    private Set<String> getUserPosts(String applyId, String applyOrgCode) {
        try {
            // Only a null id short-circuits. The org code may be null, as in the position
            // conversion of transformUserAttribute.
            if (applyId == null) {
                return null;
            }
            return extSystemOaMapper.getUserPositionIdsByUsername(applyId, applyOrgCode);
        } catch (Exception e) {
            log.error("获取用户主岗位和兼职岗位的职务！异常: applyId={}", applyId, e);
            return null;
        }
    }


    /**
     * 获取操作符显示名称
     */
    private String getOperatorDisplayName(String operator) {
        // Known operators show as "code(label)", unknown ones as the raw code.
        if (operator == null) return "未知";

        ConditionOperator operatorEnum = ConditionOperator.fromValue(operator);
        if (operatorEnum != null) {
            return operator + "(" + operatorEnum.getLabel() + ")";
        }
        return operator;
    }

    /**
     * 获取字段显示名称
     */
    private String getFieldDisplayName(String fieldName) {
        // Fields the enum does not know are labelled as custom fields in the log.
        if (fieldName == null) return "未知字段";

        ApplyInfoField fieldEnum = ApplyInfoField.fromFieldName(fieldName);
        if (fieldEnum != null) {
            return fieldName + "(" + fieldEnum.getDescription() + ")";
        }
        return fieldName + "(自定义字段)";
    }

    /**
     * 从表单中获取字段值
     */
    public Object getFormFieldValue(DelegateExecution execution, String formFieldName, String desformCode) {
        try {
            String processInstanceId = execution.getProcessInstanceId();

            // A designer form code chooses the designer-form path; otherwise the online-table path
            // needs both TABLE_NAME and DATA_ID.
            if (StringUtils.isNotEmpty(desformCode)) {
                log.debug("【获取表单字段值】尝试从设计器表单获取: 表单编码={}, 字段={}, 流程实例={}",
                         desformCode, formFieldName, processInstanceId);

                String bpmDesDataId = oConvertUtils.getString(execution.getVariable(ProcessConstants.BPM_DES_DATA_ID));
                if (StringUtils.isNotEmpty(bpmDesDataId)) {
                    JSONObject fieldData = desformBaseApi.getFieldDataById(desformCode, bpmDesDataId,
                                                                          Arrays.asList(formFieldName));
                    // containsKey is used, so a field present with a null value returns null here
                    // and skips the process-variable fallback below.
                    if (fieldData != null && fieldData.containsKey(formFieldName)) {
                        Object fieldValue = fieldData.get(formFieldName);
                        log.debug("【获取表单字段值】从设计器表单获取成功: {} = {}", formFieldName, fieldValue);
                        return fieldValue;
                    } else {
                        log.debug("【获取表单字段值】设计器表单数据中未找到字段: {}", formFieldName);
                    }
                } else {
                    log.warn("【获取表单字段值】设计器表单数据ID(BPM_DES_DATA_ID)为空");
                }
            } else {
                String tableName = oConvertUtils.getString((Object) execution.getVariable(ProcessConstants.TABLE_NAME));
                String dataId = oConvertUtils.getString((Object) execution.getVariable(ProcessConstants.DATA_ID));
                if (StringUtils.isNotEmpty(tableName) && StringUtils.isNotEmpty(dataId)) {
                    log.debug("【获取表单字段值】尝试从Online表单获取: 表名={}, 数据ID={}, 字段={}",
                             tableName, dataId, formFieldName);
                    // A null from the table read falls through to the process-variable lookup.
                    Object fieldValue = getOnlineFormFieldValue(tableName, dataId, formFieldName);
                    if (fieldValue != null) {
                        log.debug("【获取表单字段值】从Online表单获取成功: {} = {}", formFieldName, fieldValue);
                        return fieldValue;
                    } else {
                        log.debug("【获取表单字段值】Online表单中未找到字段: {}", formFieldName);
                    }
                }
            }

            // Final fallback: a process variable with the same name as the field, used when the
            // form lookups miss.
            Object fieldValue = execution.getVariable(formFieldName);
            if(fieldValue == null){
                return null;
            }
            log.debug("【获取表单字段值】从流程变量获取: {} = {}", formFieldName, fieldValue);
            return fieldValue;
        } catch (Exception e) {
            // Any failure reads as a missing value.
            log.error("获取表单字段值失败: {}", formFieldName, e);
            return null;
        }
    }

    /**
     * 从Online表单实体表获取字段值
     *
     * @param tableName     实体表名称(完整表名,如 jeecg_form_xxx)
     * @param dataId        数据ID(主键)
     * @param formFieldName 字段名称
     * @return 字段值
     */
    private Object getOnlineFormFieldValue(String tableName, String dataId, String formFieldName) {
        try {
            // 查询指定表的指定字段
            Map<String, Object> dataMap = extSystemOaMapper.getTableFieldValueById(tableName, dataId, formFieldName);

            // An exact key match is tried first.
            if (dataMap != null && dataMap.containsKey(formFieldName)) {
                return dataMap.get(formFieldName);
            }

            // 尝试不区分大小写查找
            if (dataMap != null) {
                // Then a case-insensitive match, so a column key such as USER_NAME still answers a
                // field named user_name.
                for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                    if (formFieldName.equalsIgnoreCase(entry.getKey())) {
                        return entry.getValue();
                    }
                }
            }

            // Null when no row comes back or no key matches.
            return null;

        } catch (Exception e) {
            log.warn("【获取表单字段值】从Online表单物理表查询失败: tableName={}, dataId={}, field={}, error={}",
                tableName, dataId, formFieldName, e.getMessage());
            return null;
        }
    }

    /**
     * 根据用户属性标识，将实际值转换为目标属性列表
     * 例如 actualValue 为用户ID或名称，userAttribute = phone 返回该用户的手机号
     * 当前支持：name / phone / deptPosition(部门&岗位) / position(职级，含主岗位) / dept(部门)
     */
    private String transformUserAttribute(String actualValue, String userAttribute) {
        // Accepts a single key, a comma list or a JSON-style array of user ids or usernames.
        List<String> userKeys = convertToArray(actualValue); // 支持单值/逗号/JSON数组
        if (CollectionUtils.isEmpty(userKeys)) {
            // If nothing can be parsed, the original text is returned unchanged.
            return actualValue; // 无法解析直接原值
        }
        Set<String> resultSet = new LinkedHashSet<>(); // 去重并保持顺序
        for (String key : userKeys) {
            if (oConvertUtils.isEmpty(key)) {
                continue;
            }
            LoginUser user = null;
            try {
                // Lookup by id is tried first, then by username. Exceptions are swallowed, so a
                // failing lookup counts as "not found".
                user = sysbase.getUserById(key); // 优先按ID
            } catch (Exception ignore) {
            }
            if (user == null) {
                try {
                    user = sysbase.getUserByName(key); // 失败再按用户名/key
                } catch (Exception ignore) {
                }
            }
            if (user == null) {
                log.debug("transformUserAttribute 未找到用户:{}", key);
                // Keys that match no user add nothing; if none match, the result is "[]".
                continue;
            }
            // The attribute is lowercased, so "deptPosition" and "deptposition" both hit the same
            // case.
            String attr = userAttribute.toLowerCase(Locale.ROOT);
            switch (attr) {
                case "name":
                    if (oConvertUtils.isNotEmpty(user.getRealname())) {
                        resultSet.add(user.getRealname());
                    }
                    break;
                case "phone":
                    if (oConvertUtils.isNotEmpty(user.getPhone())) {
                        resultSet.add(user.getPhone());
                    }
                    break;
                case "deptposition": // 部门&岗位
                    Set<String> deptPositions = getUserDepartPostIds(user.getUsername());
                    if (!CollectionUtils.isEmpty(deptPositions)) {
                        resultSet.addAll(deptPositions);
                    }
                    break;
                case "position": // 岗位(职级)
                    // Position ids are fetched with no org code, so positions from all departments
                    // are included.
                    Set<String> posts = getUserPosts(user.getUsername(), null);
                    if (!CollectionUtils.isEmpty(posts)) {
                        resultSet.addAll(posts);
                    }
                    break;
                case "dept": // 部门
                    List<String> depIds = sysbase.getDepartIdsByUsername(user.getUsername());
                    if (!CollectionUtils.isEmpty(depIds)) {
                        resultSet.addAll(depIds);
                    }
                    break;
                default:
                    // 未知属性，直接返回原值
                    return actualValue;
            }
        }
        if (resultSet.isEmpty()) {
            // "[]" is not blank, so IS_EMPTY is false for it, while array equality treats it as an
            // empty list: actual "[]" equals expected "[]".
            return "[]"; // 返回空数组字符串
        }
        // 统一输出为数组格式
        return "[" + String.join(",", resultSet) + "]";
    }

    /**
     * 获取用户的部门&岗位
     */
    private Set<String> getUserDepartPostIds(String username) {
        try {
            // A null username gives null instead of querying.
            if (username == null) {
                return null;
            }
            return extSystemOaMapper.getUserDepartPostIdsByUsername(username);
        } catch (Exception e) {
            log.error("获取用户主岗位和兼职岗位的ids ！异常: username={}", username, e);
            return null;
        }
    }

    /**
     * Turns a user-attribute code into a Chinese label used only in the evaluation log. Both
     * spellings of deptPosition are accepted, and unknown codes are returned as they are.
     */
    private String translateUserAttribute(String code) {
        if (code == null) {
            return "-";
        }
        switch (code) {
            case "name":
                return "姓名";
            case "phone":
                return "手机号";
            case "position":
                return "职级";
            case "deptPosition":
            case "deptposition":
                return "岗位";
            case "dept":
                return "部门";
            default:
                return code;
        }
    }

}

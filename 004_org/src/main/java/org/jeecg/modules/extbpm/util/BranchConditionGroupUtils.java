/*
 * Decides whether a workflow branch's condition groups hold for a running Flowable execution.
 * parseConditionInput turns a ready list, a Base64-encoded JSON string or a plain JSON string into
 * ConditionGroup objects. evaluateConditionGroup then resolves each condition's actual value,
 * either from an ApplyInfoField-backed source (process variables, department, post and role
 * lookups, task history) or from designer-form data, an Online table row or a process variable.
 * The value may be mapped through a user attribute such as name or dept, is stored back on the
 * Condition, and is compared with the expected value under money, date, list or substring rules.
 * Values travel as strings, so lists are written and read back in bracketed, comma-separated form
 * by convertToArray, and per-condition booleans are merged by combineResults.
 */
package org.jeecg.modules.extbpm.util;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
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
import org.jeecg.modules.extbpm.process.mapper.ExtSystemOaMapper;
import org.jeecg.modules.extbpm.process.enums.ApplyInfoField;
import org.jeecg.modules.extbpm.process.operator.ConditionOperator;
import org.jeecg.modules.extbpm.process.pojo.OaDepInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/*
     封装 新分支表达式条件求值
     抽离“解析/条件评估/工具函数”
 */
@Slf4j
@Service("branchConditionGroupUtils")
public class BranchConditionGroupUtils {

    /**
     * Used only by getLastAssigneeValue, to find the most recently finished task when no
     * last-assignee variable is set.
     */
    @Autowired
    private HistoryService historyService;

    /**
     * Backs the department ID, parent department, post, approval role and manager-count lookups,
     * and the single-field reads from Online form tables.
     */
    @Autowired
    private ExtSystemOaMapper extSystemOaMapper;

    @Lazy
    @Autowired
    private IDesformBaseApi desformBaseApi;

    /**
     * Also lazily resolved; supplies org-code to department mapping, department heads and user
     * lookups by ID or username for transformUserAttribute.
     */
    @Lazy
    @Autowired
    private ISysBaseAPI sysbase;


    // ==== 【核心入口】解析输入 ====
    public List<ConditionGroup> parseConditionInput(Object conditionInput) {
        // A null input yields an empty list rather than an exception, so callers have no groups to
        // evaluate.
        if (conditionInput == null) {
            return Collections.emptyList();
        }
        try {
            // 1. 已经是List<ConditionGroup>类型
            if (conditionInput instanceof List) {
                // A list is returned as is, without checking its elements, so the caller must
                // already hold ConditionGroup instances.
                return (List<ConditionGroup>) conditionInput;
            }
            // 2. JSON字符串
            if (conditionInput instanceof String) {

               String input = (String)conditionInput;

                // Base64 is tried first; plain JSON text such as one starting with '[' contains
                // characters outside the Base64 alphabet, so the decoder throws and control moves
                // to the catch below, which also catches decoded bytes that are not valid JSON.
                try {
                    // 优先尝试 Base64 解码
                    byte[] decoded = java.util.Base64.getDecoder().decode(input);
                    String jsonStr = new String(decoded, StandardCharsets.UTF_8);
                    log.info("【新分支表达式】Base64 解码结果: {}", jsonStr);

                    // 解析 JSON
                    ObjectMapper mapper = new ObjectMapper();
                    // The expected shape is a JSON array of objects, each with an optional "logic"
                    // string and a "conditions" array of condition objects.
                    List<Map<String, Object>> rawGroups = mapper.readValue(
                            jsonStr,
                            new TypeReference<List<Map<String, Object>>>() {}
                    );
                    return convertToConditionGroups(rawGroups);
                } catch (Exception base64Error) {
                    // 如果 Base64 解码失败，尝试直接解析 JSON
                    log.warn("Base64 解码失败，尝试直接解析 JSON: {}", base64Error.getMessage());
                    // The raw string is retried as JSON; if that parse fails as well, the
                    // exception reaches the outer catch and an empty list is returned. Inputs that
                    // are neither List nor String also end with an empty list.
                    ObjectMapper mapper = new ObjectMapper();
                    List<Map<String, Object>> rawGroups = mapper.readValue(
                            input,
                            new TypeReference<List<Map<String, Object>>>() {}
                    );
                    return convertToConditionGroups(rawGroups);
                }
            }
        } catch (Exception e) {
            log.error("解析条件输入失败", e);
        }
        return Collections.emptyList();
    }

    // ==== 【解析工具】转换原始数据 ====
    public List<ConditionGroup> convertToConditionGroups(List<Map<String, Object>> rawGroups) {
        List<ConditionGroup> groups = new ArrayList<>();
        // A null rawGroups throws NullPointerException here, while an empty list gives an empty
        // result.
        for (Map<String, Object> rawGroup : rawGroups) {
            // logic, operator, field and userAttribute are cast to String, so a JSON number in one
            // of them throws ClassCastException; inside parseConditionInput that path ends with an
            // empty list.
            String logic = (String) rawGroup.get("logic");
            List<Map<String, Object>> conditions = (List<Map<String, Object>>) rawGroup.get("conditions");

            // A missing logic becomes "and"; combineResults treats every value other than "or" as
            // requiring all conditions.
            ConditionGroup group = new ConditionGroup(logic != null ? logic : "and");
            if (conditions != null) {
                for (Map<String, Object> condMap : conditions) {
                    String operator = (String) condMap.get("operator");
                    String field = (String) condMap.get("field");
                    Object expectedObj = condMap.get("expectedValue");
                    // Non-string expected values are stringified: the JSON number 5000 becomes
                    // "5000", and the array ["a","b"], parsed by Jackson as a List, becomes "[a,
                    // b]", which convertToArray later splits back into a and b.
                    String expectedValue = expectedObj == null ? null : String.valueOf(expectedObj);
                    String userAttribute = (String) condMap.get("userAttribute");
                    // fieldType is read through getString so a non-string value is accepted; it
                    // selects the money and date comparison rules later.
                    String fieldType = oConvertUtils.getString(condMap.get("fieldType"));
                    // No actual value is set here; evaluateSingleCondition stores it with
                    // setActualValue each time the condition is evaluated.
                    Condition condition = new Condition(operator, field, null, expectedValue);

                    // 设置用户属性
                    if (oConvertUtils.isNotEmpty(userAttribute)) {
                        condition.setUserAttribute(userAttribute);
                    }
                    if (oConvertUtils.isNotEmpty(fieldType)) {
                        condition.setFieldType(fieldType);
                    }
                    group.getConditions().add(condition);
                }
            }
            groups.add(group);
        }
        return groups;
    }

    // ==== 【业务流程】条件评估 ====
    public boolean evaluateConditionGroup(DelegateExecution execution, ConditionGroup group) {
        // A null or empty condition list makes the group false, whatever its logic.
        if (CollectionUtils.isEmpty(group.getConditions())) {
            return false;
        }
        List<Boolean> results = new ArrayList<>();
        // Every condition is evaluated and logged, with no short-circuit under either logic, so
        // the value lookups run for all conditions in the group.
        for (Condition condition : group.getConditions()) {
            boolean result = evaluateSingleCondition(execution, condition);
            results.add(result);

            // 记录条件评估过程
            String actualValueDisplay = condition.getActualValue() != null ? condition.getActualValue() : "空";
            String expectedValueDisplay = condition.getExpectedValue() != null ? condition.getExpectedValue() : "空";
            String operatorDisplay = getOperatorDisplayName(condition.getOperator());
            String fieldDisplay = getFieldDisplayName(condition.getField());
            String userAttrCode = condition.getUserAttribute();
            String userAttrDisplay = oConvertUtils.isNotEmpty(userAttrCode)
                    ? (translateUserAttribute(userAttrCode) + "(" + userAttrCode + ")")
                    : "-";
            log.info("【条件评估】字段:<{}> | 用户属性:<{}> | 操作符:<{}> | 实际值:<{}> | 期望值:<{}> | 结果:<{}>",
                    fieldDisplay, userAttrDisplay, operatorDisplay, actualValueDisplay, expectedValueDisplay,
                    result ? "✓通过" : "✗失败");

        }
        // The collected booleans are merged once, after all conditions have run.
        return combineResults(results, group.getLogic());
    }

    private boolean evaluateSingleCondition(DelegateExecution execution, Condition condition) {
        // Resolves the raw value first; any user-attribute mapping below works on this string.
        String actualValue = getActualValue(execution, condition);

        // 用户属性转换（仅当字段存在 userAttribute 且实际值不为空时才转换）
        if (oConvertUtils.isNotEmpty(condition.getUserAttribute()) && oConvertUtils.isNotEmpty(actualValue)) {
            try {
                actualValue = transformUserAttribute(actualValue, condition.getUserAttribute());
            } catch (Exception e) {
                // 按用户属性转换实际值失败
                log.error("按用户属性转换实际值失败 userAttribute={} actualValue={}", condition.getUserAttribute(), actualValue, e);
            }
        }
        // Stores the value on the Condition object itself, so a Condition evaluated again holds
        // the most recent execution's value.
        condition.setActualValue(actualValue);
        // The name/phone fuzzy rule takes precedence; a null result means it does not apply and
        // the ordinary operator rules decide.
        Boolean userAttributeResult = evaluateUserAttributeContains(condition, actualValue);
        if (userAttributeResult != null) {
            return userAttributeResult;
        }
        return evaluateConditionByOperator(
                condition.getOperator(),
                actualValue,
                condition.getExpectedValue(),
                condition.getFieldType()
        );
    }

    // ====================== 姓名/手机号后置判断 ======================
    private Boolean evaluateUserAttributeContains(Condition condition, String actualValue) {
        String userAttribute = condition.getUserAttribute();
        // Only the name and phone attributes, matched case-insensitively, qualify for fuzzy
        // matching.
        boolean fuzzyUserAttribute = "name".equalsIgnoreCase(userAttribute)
                || "phone".equalsIgnoreCase(userAttribute);
        // An empty actual or expected value hands the decision to the ordinary operator rules.
        if (!fuzzyUserAttribute || oConvertUtils.isEmpty(actualValue) || oConvertUtils.isEmpty(condition.getExpectedValue())) {
            return null;
        }

        // Only CONTAINS and NOT_CONTAINS are matched fuzzily; other operators on name or phone use
        // the ordinary rules.
        ConditionOperator operatorEnum = ConditionOperator.fromValue(condition.getOperator());
        if (operatorEnum != ConditionOperator.CONTAINS && operatorEnum != ConditionOperator.NOT_CONTAINS) {
            return null;
        }

        boolean contains = evaluateCollectionContainsFuzzy(actualValue, condition.getExpectedValue());
        return operatorEnum == ConditionOperator.CONTAINS ? contains : !contains;
    }

    /**
     * Every expected fragment must be a substring of at least one actual element: actual "[Alice
     * Smith,Bob Lee]" with expected "Smith,Lee" gives true, while expected "Smith,Kim" gives false
     * because no element contains "Kim".
     */
    private boolean evaluateCollectionContainsFuzzy(String actualValue, String expectedValue) {
        List<String> actualList = convertToArray(actualValue);
        List<String> expectedList = convertToArray(expectedValue);
        // An empty list on either side yields false, so NOT_CONTAINS then yields true.
        if (actualList.isEmpty() || expectedList.isEmpty()) {
            return false;
        }
        return expectedList.stream().allMatch(expected ->
                actualList.stream().anyMatch(actual -> actual.contains(expected))
        );
    }

    // ==== 【字段取值】 ====
    private String getActualValue(DelegateExecution execution, Condition condition) {
        try {
            String fieldName = condition.getField();
            if (fieldName == null) return null;
            // Names known to ApplyInfoField are resolved from built-in sources; every other name
            // is treated as a form field.
            ApplyInfoField fieldEnum = ApplyInfoField.fromFieldName(fieldName);
            if (fieldEnum != null) {
                return getValueByEnum(execution, fieldEnum);
            } else {
                return handleUnknownField(execution, fieldName);
            }
        } catch (Exception e) {
            // Any exception during lookup gives a null actual value, which IS_EMPTY treats as
            // empty.
            log.error("获取字段值异常: {}", condition.getField(), e);
            return null;
        }
    }

    private String getValueByEnum(DelegateExecution execution, ApplyInfoField fieldEnum) {
        Object value = null;
        // Both variables are read up front for every case; the post-level, department-manager and
        // approval-role branches depend on them.
        final String applyUserId = oConvertUtils.getString(execution.getVariable("applyUserId"));
        final String sys_org_code = oConvertUtils.getString(execution.getVariable("sys_org_code"));
        switch (fieldEnum) {
            case APPLY_USER_ID -> value = execution.getVariable(fieldEnum.getVariableName());
            // The Set of post IDs stringifies as "[p1, p2]", which list operators parse back with
            // convertToArray.
            case APPLY_USER_POST_LEVEL -> value = getUserPosts(applyUserId,sys_org_code);
            case APPLY_USER_DEP -> {
                // Reads the variable named by the enum and maps that org code to a department ID;
                // an empty code leaves the value null.
                String sysOrgCode = oConvertUtils.getString(execution.getVariable(fieldEnum.getVariableName()));
                if (oConvertUtils.isNotEmpty(sysOrgCode)) {
                    value = extSystemOaMapper.getDepId(sysOrgCode);
                }
            }
            case CREATE_TIME -> value = execution.getVariable(fieldEnum.getVariableName());
            case LAST_ASSIGNEE -> {
                // Returns directly, skipping convertValueToString, because the helper already
                // yields a string or null.
                return getLastAssigneeValue(execution);
            }
            case APPLY_USER_DEPT_MANAGER -> {
                // 当前部门负责人：返回部门负责人用户ID列表
                if (oConvertUtils.isNotEmpty(sys_org_code)) {
                    // The list of leader user IDs stringifies as "[u1, u2]", ready for IN,
                    // CONTAINS or CONTAINS_EQUALS.
                    value = getDepartLeaders(sys_org_code);
                    log.debug("【查找当前部门负责人】获取发起部门= {}，部门负责人: {}",sys_org_code,value);
                } else {
                    log.warn("【查找当前部门负责人】获取发起部门 sys_org_code 为空，无法获取部门负责人！");
                }
            }
            case APPLY_USER_PARENT_DEPT_MANAGER -> {
                // 上一级部门负责人：返回上一级部门负责人用户ID列表
                if (oConvertUtils.isNotEmpty(sys_org_code)) {
                    // Same shape as the current-department case, but taken from the parent
                    // department.
                    value = getLevel1DepartLeaders(sys_org_code);
                    log.debug("【查找当前部门负责人】获取发起部门= {}，上级部门负责人: {}",sys_org_code,value);
                } else {
                    log.warn("【查找当前部门负责人】获取发起部门 sys_org_code 为空，无法获取上级部门负责人！");
                }
            }
            
            case APPLY_USER_APPROVAL_ROLE -> {
                // 获取发起人审核角色：返回用户审核角色ID列表
                if (oConvertUtils.isNotEmpty(applyUserId)) {
                    // The role ID list, or null when none are set up, becomes the actual value.
                    value = getApplyUserApprovalRole(applyUserId);
                    log.debug("【获取发起人审核角色】发起人ID: {}，审核角色Ids: {}", applyUserId, value);
                } else {
                    log.warn("【获取发起人审核角色】发起人ID为空，无法获取审核角色！");
                }
            }
            // Remaining enum fields are read straight from the process variable the enum names.
            default -> value = execution.getVariable(fieldEnum.getVariableName());
        }
        return convertValueToString(value);
    }

    /**
     * An org code that maps to no department ID yields null, so the condition sees an empty actual
     * value.
     */
    public List<String> getDepartLeaders(String sysOrgCode) {
        // 1. 根据部门编码获取部门ID
        String depId = sysbase.getDepartIdsByOrgCode(sysOrgCode);
        if (oConvertUtils.isEmpty(depId))
            return null;

        // 2. 根据部门ID获取部门负责人用户IDs列表
        return sysbase.getDeptHeadByDepId(depId);
    }

    /**
     * Resolves in three hops: org code to department ID, department ID to its parent ID, then
     * parent ID to heads.
     */
    public List<String> getLevel1DepartLeaders(String sysOrgCode) {
        // 1. 获取当前部门ID
        String depId = sysbase.getDepartIdsByOrgCode(sysOrgCode);
        if (oConvertUtils.isEmpty(depId)) {
            log.error("【查找上一级部门负责人】 发起部门编码[{}]无效，查询不到部门信息！", sysOrgCode);
            return null;
        }

        // 2. 获取上一级部门ID
        OaDepInfo oaDepInfo = extSystemOaMapper.getDepInfoById(depId);
        // A missing department record or a department without a parent yields null, so conditions
        // on the parent manager see an empty value.
        if (oaDepInfo == null || oConvertUtils.isEmpty(oaDepInfo.getParentId())) {
            log.debug("【查找上一级部门负责人】 发起部门编码: [{}]， 上一级部门: [空] ！", sysOrgCode);
            return null;
        }
        log.debug("【查找上一级部门负责人】 发起部门编码: [{}],  上一级部门ID：{}", sysOrgCode,oaDepInfo.getParentId());

        // 3. 根据上一级部门ID获取部门负责人用户IDs列表
        return sysbase.getDeptHeadByDepId(oaDepInfo.getParentId());
    }

    /**
     * 获取发起人审核角色
     *
     * @param applyUserId 发起人ID
     * @return 发起人审核角色ID列表
     */
    public List<String> getApplyUserApprovalRole(String applyUserId) {
        // Any exception from the query is logged and reported as null.
        try {
            if (oConvertUtils.isEmpty(applyUserId)) {
                log.warn("【获取发起人审核角色】用户ID为空");
                return null;
            }

            // 通过 用户ID 查询该用户的审核角色IDs

            List<String> approvalRoleIds = extSystemOaMapper.getUserApprovalRoles(applyUserId);
            // No configured roles yields null rather than an empty list, so the actual value is
            // null instead of "[]".
            if (CollectionUtils.isEmpty(approvalRoleIds)) {
                log.debug("【获取发起人审核角色】用户: {} - 未配置审核角色", applyUserId);
                return null;
            }

            log.debug("【获取发起人审核角色】用户: {} - 审核角色: {}", applyUserId,approvalRoleIds);
            return approvalRoleIds;

        } catch (Exception e) {
            log.error("【获取发起人审核角色】查询异常: userId={}", applyUserId, e);
            return null;
        }
    }

    private String getLastAssigneeValue(DelegateExecution execution) {
        // A process variable keyed by the enum's field name takes priority; when it is non-empty,
        // task history is not queried.
        String lastAssignee = oConvertUtils.getString(execution.getVariable(ApplyInfoField.LAST_ASSIGNEE.getFieldName()));
        if (oConvertUtils.isNotEmpty(lastAssignee)) {
            return lastAssignee;
        }

        try {
            // Lists this process instance's finished tasks, newest end time first, so the first
            // element is the most recently completed task; its assignee may itself be null.
            List<HistoricTaskInstance> tasks = historyService.createHistoricTaskInstanceQuery()
                    .processInstanceId(execution.getProcessInstanceId())
                    .finished()
                    .orderByHistoricTaskInstanceEndTime().desc()
                    .list();
            if (tasks != null && tasks.size() > 0) {
                return tasks.get(0).getAssignee();
            }
        } catch (Exception e) {
            log.error("获取上个节点处理人异常", e);
        }
        return null;
    }

    public String handleUnknownField(DelegateExecution execution, String fieldName) {
        // Whether the designer-form code variable is present selects the lookup route in
        // getFormFieldValue.
        String desFormCode = oConvertUtils.getString(execution.getVariable(ProcessConstants.DESFORM_CODE));
        Object value = getFormFieldValue(execution, fieldName, desFormCode);
        return convertValueToString(value);
    }

    // ==== 【规则引擎】 ====
    private boolean evaluateConditionByOperator(String operator, String actualValue, String expectedValue, String fieldType) {

            try {
                // A null or unrecognised operator yields false; no negated form turns that into
                // true.
                if (operator == null) return false;

                ConditionOperator operatorEnum = ConditionOperator.fromValue(operator);
                if (operatorEnum == null) {
                    log.warn("不支持的操作符: {}", operator);
                    return false;
                }

                // 先处理不需要期望值的特殊情况（只需要实际值）
                // 这些操作符可以直接返回结果，不需要检查两个值是否都为空
                if (operatorEnum.isEmptyOperator()) {
                    // IS_EMPTY and IS_NOT_EMPTY test only the trimmed actual string, so "[]" from
                    // an empty user-attribute mapping counts as not empty.
                    if (operatorEnum == ConditionOperator.IS_EMPTY) {
                        // is_empty操作符：实际值为空返回true
                        return actualValue == null || actualValue.trim().isEmpty();
                    } else if (operatorEnum == ConditionOperator.IS_NOT_EMPTY) {
                        // is_not_empty操作符：实际值不为空返回true
                        return actualValue != null && !actualValue.trim().isEmpty();
                    }
                }

                // 处理部门负责人相关操作符（只需要实际值，不需要期望值）
                if (operatorEnum.isDepartmentManagerOperator()) {
                    if (operatorEnum == ConditionOperator.IS_DEPARTMENT_MANAGER) {
                        // 是部门负责人：判断实际用户是否是部门负责人
                        return isDepartmentManager(actualValue);
                    } else if (operatorEnum == ConditionOperator.IS_NOT_DEPARTMENT_MANAGER) {
                        // 不是部门负责人：判断实际用户是否不是部门负责人
                        return !isDepartmentManager(actualValue);
                    }
                }

                // 其他操作符需要实际值和期望值都不为空
                if (operatorEnum.isRangeOperator()) {
                    // Operators flagged by isRangeOperator return false when either side is empty;
                    // operators not flagged reach the switch and handle null themselves.
                    if (oConvertUtils.isEmpty(actualValue) || oConvertUtils.isEmpty(expectedValue)) return false;
                }

                // 使用enum switch进行操作符判断
                switch (operatorEnum) {
                    // Negated cases invert their positive helper, so a null operand that makes
                    // EQUALS, IN or CONTAINS false makes NOT_EQUALS, NOT_IN or NOT_CONTAINS true,
                    // unless the range check above already returned false.
                    case EQUALS:
                        // 等于 - 处理null值
                        return evaluateEqualsCondition(actualValue, expectedValue, fieldType);

                    case NOT_EQUALS:
                        // 不等于 - 处理null值
                        return !evaluateEqualsCondition(actualValue, expectedValue, fieldType);

                    // All four comparisons share compareNumericOrDate and differ only in how the
                    // sign of its result is read.
                    case GREATER_THAN:
                        // 大于 - 智能判断数字或日期
                        return compareNumericOrDate(actualValue, expectedValue, fieldType, operator) > 0;

                    case GREATER_THAN_OR_EQUAL:
                        // 大于等于 - 智能判断数字或日期
                        return compareNumericOrDate(actualValue, expectedValue, fieldType, operator) >= 0;

                    case LESS_THAN:
                        // 小于 - 智能判断数字或日期
                        return compareNumericOrDate(actualValue, expectedValue, fieldType, operator) < 0;

                    case LESS_THAN_OR_EQUAL:
                        // 小于等于 - 智能判断数字或日期
                        return compareNumericOrDate(actualValue, expectedValue, fieldType, operator) <= 0;

                    case IN:
                        // 包含于列表 - actualValue的所有元素都在expectedValue中
                        return evaluateInCondition(actualValue, expectedValue);

                    case NOT_IN:
                        // 不包含于列表
                        return !evaluateInCondition(actualValue, expectedValue);

                    case CONTAINS:
                        // 包含关系 - 主要用于字符串类型字段的子字符串匹配
                        // 支持数组格式：actualValue包含expectedValue的所有元素
                        return evaluateContains(actualValue, expectedValue);

                    case NOT_CONTAINS:
                        // 不包含关系 - 主要用于字符串类型字段的子字符串匹配
                        // 支持数组格式：actualValue未包含expectedValue的全部元素
                        return !evaluateContains(actualValue, expectedValue);

                    case CONTAINS_EQUALS:
                        // 包含等于 - 执行精确数据包含（不存在模糊关系）
                        // 与CONTAINS的区别：此操作符要求精确匹配，不支持子字符串包含关系
                        return evaluateContainsEquals(actualValue, expectedValue);

                    // Operators that fromValue recognises but no case handles are logged and
                    // evaluate to false.
                    default:
                        log.warn("未处理的操作符: {}", operatorEnum);
                        return false;
                }
            } catch (Exception e) {
                // Any exception yields false, for negated operators as well.
                log.error("条件评估异常: operator={}, actualValue={}, expectedValue={}", operator, actualValue, expectedValue, e);
                return false;
            }
    }

    // ==== 【条件评估方法】 ====

    /**
     * 处理EQUALS条件评估
     * 支持处理null值和moneyfield类型的精确匹配
     */
    private boolean evaluateEqualsCondition(String actualValue, String expectedValue, String fieldType) {
        // 处理null值：如果两个都是null，认为相等；如果只有一个是null，认为不相等
        if (actualValue == null && expectedValue == null) {
            // Two nulls are equal; exactly one null is unequal.
            return true;
        }
        if (actualValue == null || expectedValue == null) {
            return false;
        }
        
        try {
            // 如果是money类型，使用BigDecimal精确比较
            if (isMoneyField(fieldType)) {
                // BigDecimal compareTo ignores scale, so "100" and "100.00" are equal here
                // although their strings differ; a non-numeric money value throws
                // NumberFormatException, which the catch below turns into plain string equality.
                return compareBigDecimal(actualValue, expectedValue) == 0;
            }
            
            // 智能判断是否需要数组比较
            // 检查操作数是否为数组格式
            if (actualValue.startsWith("[") && actualValue.endsWith("]")) {
                // 数组格式：按数组比较
                List<String> actualList = convertToArray(actualValue);
                // Only the actual value's brackets choose list comparison; the expected value is
                // converted either way, so "[a, b]" against "a,b" compares [a, b] with [a, b], and
                // "[]" against "[]" counts as equal.
                List<String> expectedList = convertToArray(expectedValue);
                if (actualList.isEmpty() && expectedList.isEmpty()) return true;
                if (actualList.isEmpty() || expectedList.isEmpty()) return false;
                // 使用集合工具类判断数组相等
                boolean result = oConvertUtils.isEqList(actualList, expectedList);
                log.debug("EQUALS条件评估: actualList={} equals expectedList={} = {}", actualList, expectedList, result);
                return result;
            } else {
                // 字符串格式：直接比较
                // 先尝试直接字符串相等（优化：处理完全相等的情况）
                if (actualValue.equals(expectedValue)) {
                    return true;
                }
                // 对日期字段或日期字符串格式，使用日期语义匹配兜底
                if (isDateField(fieldType) || DateMatchUtil.isDateLike(actualValue) || DateMatchUtil.isDateLike(expectedValue)) {
                    // Unequal strings get a second chance through date-semantic matching when the
                    // field is typed date or either side looks like a date; DateMatchUtil makes
                    // that decision.
                    return DateMatchUtil.matchesDateSemantic(actualValue, expectedValue);
                }
                // Otherwise differing strings are unequal.
                return false;
            }
        } catch (Exception e) {
            // 如果比较异常，默认字符串比较
            log.warn("EQUALS条件评估异常: actualValue={}, expectedValue={}", actualValue, expectedValue, e);
            // Both values are non-null here, so the fallback equality cannot throw on null.
            return actualValue.equals(expectedValue);
        }
    }

    /**
     * 将值转换为字符串
     * @param value 原始值
     * @return 字符串值
     */
    private String convertValueToString(Object value) {
        // Null stays null so IS_EMPTY can detect missing values.
        if (value == null) {
            return null;
        }

        // 特殊处理Date类型：根据时间内容决定输出格式
        if (value instanceof java.util.Date) {
            // Subclasses of java.util.Date, such as java.sql.Timestamp, are formatted the same
            // way.
            java.util.Date dateValue = (java.util.Date) value;
            
            // 获取时间的各个部分
            java.util.Calendar cal = java.util.Calendar.getInstance();
            // The calendar uses the default time zone; only an instant at exactly midnight to the
            // millisecond gets the date-only pattern, otherwise seconds are shown and milliseconds
            // are dropped.
            cal.setTime(dateValue);
            
            // 检查是否只有日期（时分秒都为0）
            boolean isDateOnly = cal.get(java.util.Calendar.HOUR_OF_DAY) == 0 
                && cal.get(java.util.Calendar.MINUTE) == 0 
                && cal.get(java.util.Calendar.SECOND) == 0 
                && cal.get(java.util.Calendar.MILLISECOND) == 0;
            
            String pattern = isDateOnly ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
            // A new SimpleDateFormat is built per call because instances of that class are not
            // thread-safe to share.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(pattern);
            String formatted = sdf.format(dateValue);
            log.debug("【字段值转换】Date类型转字符串: {} -> {}", value, formatted);
            return formatted;
        }

        // 其他类型直接使用toString
        return String.valueOf(value);
    }

    /**
     * 转换字符串为数组 - 支持JSON数组、逗号分隔、单引号包裹的数组格式
     */
    public List<String> convertToArray(String value) {
        // Null gives an empty list, which most list operators treat as a failed match.
        if (value == null) return Collections.emptyList();
        String trimmed = value.trim();

        // 检查方括号包裹的数组格式
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            // The brackets are stripped, and "[]" or "[ ]" gives an empty list.
            String listContent = trimmed.substring(1, trimmed.length() - 1).trim();
            if (listContent.isEmpty()) return Collections.emptyList();

            // 检查是否包含引号
            boolean hasQuotes = listContent.contains("\"") || listContent.contains("'");

            // Without quotes, the content is split on ASCII or full-width commas, trimmed and
            // stripped of blanks: "[a, b,,c]" gives [a, b, c].
            if (!hasQuotes) {
                // 不包含引号的格式：按数组每个元素分割
                return Arrays.stream(listContent.split("[,，]"))
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toList());
            }

            // 尝试解析为JSON数组
            try {
                ObjectMapper mapper = new ObjectMapper();
                // Quoted content is parsed as a JSON string array: "[\"a\",\"b\"]" gives [a, b].
                String[] jsonArray = mapper.readValue(trimmed, String[].class);
                return Arrays.stream(jsonArray)
                        .map(String::trim)
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toList());
            } catch (Exception e) {
                // JSON解析失败，尝试手动解析
                log.debug("JSON数组解析失败，使用降级方案: {}", trimmed, e);
                // Content that is not valid JSON, such as the single-quoted "['a','b']", falls
                // back to manual splitting, which also gives [a, b].
                return parseQuotedArray(listContent);
            }
        }

        // 非数组格式且含英文逗号时，按中英文逗号分割
        if (trimmed.contains(",")) {
            // Splitting requires at least one ASCII comma: "a,b，c" gives [a, b, c], while "a，b"
            // with only a full-width comma stays the single element "a，b".
            return Arrays.stream(trimmed.split("[,，]"))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toList());
        }

        // 单个值，返回单元素列表
        return trimmed.isEmpty() ? Collections.emptyList() : Collections.singletonList(trimmed);
    }

    // 手动解析带引号的数组项（降级方案）
    private List<String> parseQuotedArray(String content) {
        List<String> result = new ArrayList<>();
        // Items are split on commas before quotes are stripped, so a comma inside a quoted item
        // divides it; quotes are removed only when the same quote character wraps both ends.
        String[] items = content.split("[,，]");
        for (String item : items) {
            String trimmedItem = item.trim();
            if ((trimmedItem.startsWith("\"") && trimmedItem.endsWith("\"")) ||
                (trimmedItem.startsWith("'") && trimmedItem.endsWith("'"))) {
                trimmedItem = trimmedItem.substring(1, trimmedItem.length() - 1);
            }
            if (!trimmedItem.isEmpty()) {
                result.add(trimmedItem);
            }
        }
        return result;
    }

    /**
     * 评估包含关系 - 支持字符串子字符串匹配和数组格式判断
     * - 字符串类型：actualValue 包含 expectedValue 作为子字符串
     * - 数组格式：actualValue 包含 expectedValue 的所有元素（精确匹配，无模糊关系）
     *
     * @param actualValue    左操作数（待检查的值，集合）
     * @param expectedValue  右操作数（被包含的值，对象）
     * @return true if actualValue contains expectedValue elements
     */
    private boolean evaluateContains(String actualValue, String expectedValue) {
        // A null operand yields false here, so NOT_CONTAINS then yields true.
        if (actualValue == null || expectedValue == null) {
            return false;
        }

        // An unbracketed actual value uses plain substring matching: "abc" contains "b" is true,
        // and "a,b" contains "b,a" is false.
        try {
            // 检查是否为数组格式
            if (actualValue.startsWith("[") && actualValue.endsWith("]")) {
                // 数组格式：按array处理
                List<String> actualList = convertToArray(actualValue);
                // Actual "[x, y]" with expected "x" checks [x] against [x, y]; the expected list
                // is passed first and the actual list second.
                List<String> expectedList = convertToArray(expectedValue);
                if (actualList.isEmpty() || expectedList.isEmpty()) {
                    return false;
                }
                boolean result = oConvertUtils.isAllInList(expectedList, actualList);
                log.debug("数组格式CONTAINS条件(精确匹配): actualList={} contains expectedList={} = {}",
                    actualList, expectedList, result);
                return result;
            } else {
                // 字符串类型：直接使用包含匹配
                return actualValue.contains(expectedValue);
            }
        } catch (Exception e) {
            log.warn("包含关系评估异常: actualValue={}, expectedValue={}", actualValue, expectedValue, e);
            // After an exception the substring rule is used whatever the format.
            return actualValue.contains(expectedValue);
        }
    }

    /**
     * 评估包含等于 - 执行精确数组数据包含（元素需完全相等，不存在模糊关系）
     * 与CONTAINS的区别：此操作符要求精确匹配，不支持子字符串包含关系
     *
     * @param actualValue    左操作数（待检查的值）
     * @param expectedValue  右操作数（预期值，对象）
     * @return true if actualValue contains every element of expectedValue (ignoring order)
     */
    private boolean evaluateContainsEquals(String actualValue, String expectedValue) {
        // A null operand yields false, making the negated form unreachable from here because no
        // NOT_CONTAINS_EQUALS case exists in the switch.
        if (actualValue == null || expectedValue == null) {
            return false;
        }

        try {
            // 将值转换为数组进行精确比较
            List<String> actualList = convertToArray(actualValue);
            // Unlike CONTAINS, both values are always converted to lists, so an unbracketed "x,y"
            // is a list and "xy" never matches "x" as a substring.
            List<String> expectedList = convertToArray(expectedValue);

            if (actualList.isEmpty() || expectedList.isEmpty()) {
                return false;
            }

            // 精确匹配：actualList必须包含expectedList的所有元素（不考虑顺序）
            boolean result = oConvertUtils.isAllInList(expectedList, actualList);
            log.debug("CONTAINS_EQUALS条件(精确包含): actualList={} contains expectedList={} = {}",
                actualList, expectedList, result);
            return result;
        } catch (Exception e) {
            log.warn("包含等于条件评估异常: actualValue={}, expectedValue={}", actualValue, expectedValue, e);
            // After an exception only whole-string equality counts.
            return actualValue.equals(expectedValue);
        }
    }

    /**
     *  评估IN条件
     * 智能判断：如果expectedValue是数组格式，按数组处理；否则按逗号分隔处理
     */
    private boolean evaluateInCondition(String actualValue, String expectedValue) {
        // A null operand yields false, so NOT_IN then yields true.
        if (actualValue == null || expectedValue == null) {
            return false;
        }

        try {
            // 将值转换为数组进行包含判断
            List<String> actualList = convertToArray(actualValue);
            // Actual "[d1]" with expected "d1,d2" checks [d1] against [d1, d2]; the actual list is
            // passed first, the reverse of the CONTAINS argument order.
            List<String> expectedList = convertToArray(expectedValue);
            if (actualList.isEmpty() || expectedList.isEmpty()) {
                return false;
            }
            boolean result = oConvertUtils.isAllInList(actualList, expectedList);
            log.debug("IN条件评估: actualList={} in expectedList={} = {}", actualList, expectedList, result);
            return result;
        } catch (Exception e) {
            // 兜底：在异常情况下使用逗号分隔逻辑
            log.warn("IN条件评估异常: actualValue={}, expectedValue={}", actualValue, expectedValue, e);
            // The fallback splits the expected value without trimming and needs the whole actual
            // value to equal one piece, so in "a, b" the second piece is " b" and "b" does not
            // match.
            return java.util.Arrays.asList(expectedValue.split("[,，]"))
                    .contains(actualValue);
        }
    }

    /**
     * 判断字段类型是否为money类型
     */
    private boolean isMoneyField(String fieldType) {
        // Case-insensitive; a null fieldType is not money.
        return "money".equalsIgnoreCase(fieldType);
    }

    /**
     * 判断字段类型是否为date类型
     */
    private boolean isDateField(String fieldType) {
        // Case-insensitive; a null fieldType is not a date.
        return "date".equalsIgnoreCase(fieldType);
    }

    /**
     * 使用BigDecimal进行精确数字比较
     */
    private int compareBigDecimal(String actualValue, String expectedValue) {
        // A non-numeric operand throws NumberFormatException to the caller.
        BigDecimal actual = new BigDecimal(actualValue);
        BigDecimal expected = new BigDecimal(expectedValue);
        return actual.compareTo(expected);
    }

    /**
     * 智能比较数字或日期
     * 按字段类型比较；字段类型未定义时尝试数字比较，数字解析失败则使用日期比较
     */
    private int compareNumericOrDate(String actualValue, String expectedValue, String fieldType, String operator) {
        // 如果是money类型，按数字精确比较
        try {
            // Money parsing happens inside the try, so a non-numeric money value falls through to
            // the date comparison in the catch.
            if (isMoneyField(fieldType)) {
                return compareBigDecimal(actualValue, expectedValue);
            }

            // 如果是date类型，按日期时间戳比较
            if (isDateField(fieldType)) {
                // The operator string is handed to DateMatchUtil, which performs the date
                // comparison.
                return DateMatchUtil.compareTimestamp(actualValue, expectedValue, operator);
            }

            // fieldType未定义时，尝试数字比较，失败则使用日期比较
            BigDecimal actual = new BigDecimal(actualValue);
            // Untyped values compare numerically when both parse: "10" against "9" gives a
            // positive result, whereas a string comparison would rank "10" first. Only
            // NumberFormatException is caught here; other exceptions reach
            // evaluateConditionByOperator and make the condition false.
            BigDecimal expected = new BigDecimal(expectedValue);
            return actual.compareTo(expected);
        } catch (NumberFormatException e) {
            // 数字解析失败，按日期时间戳比较
            return DateMatchUtil.compareTimestamp(actualValue, expectedValue, operator);
        }
    }

    // ==== 【结果合并】 ====
    public boolean combineResults(List<Boolean> results, String logic) {
        // A null or empty result list is false.
        if (CollectionUtils.isEmpty(results)) return false;
        // "or" in any letter case means at least one true; null, "and" or any other text means all
        // true.
        if ("or".equalsIgnoreCase(logic)) {
            return results.stream().anyMatch(Boolean::booleanValue);
        } else {
            return results.stream().allMatch(Boolean::booleanValue);
        }
    }

    // ==== 【辅助工具方法】 ====

    /**
     * 判断用户是否为部门负责人
     * @param userId 用户ID
     * @return true 如果是部门负责人，否则false
     */
    private boolean isDepartmentManager(String userId) {
        // A blank user ID is not a manager, so IS_NOT_DEPARTMENT_MANAGER is true for an empty
        // value.
        if (userId == null || userId.trim().isEmpty()) {
            return false;
        }
        try {

            // The actual value goes to the mapper as one user ID and is not parsed as a list, so a
            // bracketed value such as "[u1]" is passed through unchanged.
            Integer departmentManagerCount = extSystemOaMapper.isDepartmentManager(userId);
            log.info("判断用户 {} 是否为部门负责人: {}", userId, departmentManagerCount);
            // A null count is treated as zero.
            return departmentManagerCount == null ? false : departmentManagerCount > 0;
        } catch (Exception e) {
            log.error("判断部门负责人异常: userId={}", userId, e);
            return false;
        }
    }
    
    /**
     * A null user ID yields null without querying; the org code is forwarded as given, null when
     * called from the position mapping.
     */
    private Set<String> getUserPosts(String applyId ,String applyOrgCode) {
        try {
            if (applyId == null) {
                return null;
            } else {
                return extSystemOaMapper.getUserPositionIdsByUsername(applyId,applyOrgCode);
            }
        } catch (Exception e) {
            log.error("获取用户主岗位和兼职岗位的职务！异常: applyId={}", applyId, e);
            return null;
        }
    }

    /**
     * 操作符枚举转中文描述
     * @param operator 操作符字符串
     * @return 操作符描述
     */
    private String getOperatorDisplayName(String operator) {
        if (operator == null) return "未知";

        // Unknown operators are shown raw, without a label.
        ConditionOperator operatorEnum = ConditionOperator.fromValue(operator);
        if (operatorEnum != null) {
            return operator + "(" + operatorEnum.getLabel() + ")";
        }

        return operator;
    }

    /**
     * 字段名转中文描述
     * @param fieldName 字段名
     * @return 字段描述
     */
    private String getFieldDisplayName(String fieldName) {
        // Used for the log line only. Names not in ApplyInfoField are marked as custom form
        // fields.
        if (fieldName == null) return "未知字段";

        ApplyInfoField fieldEnum = ApplyInfoField.fromFieldName(fieldName);
        if (fieldEnum != null) {
            return fieldName + "(" + fieldEnum.getDescription() + ")";
        }

        return fieldName + "(自定义字段)";
    }

    // ==== 【表单字段值获取】 ====

    public Object getFormFieldValue(DelegateExecution execution, String formFieldName, String desformCode) {
        // Any failure on any route is logged and gives null, which reaches the condition as an
        // empty actual value.
        try {
            String processInstanceId = execution.getProcessInstanceId();
            // 路由1：有 desformCode → 通过 DesformBaseApi 查询表单数据
            if (StringUtils.isNotEmpty(desformCode)) {
                log.debug("【获取表单字段值】尝试从设计器表单获取: 表单编码={}, 字段={}, 流程实例={}",
                    desformCode, formFieldName, processInstanceId);

                // The designer-form route needs the data ID variable and asks only for this one
                // field.
                String bpmDesDataId = oConvertUtils.getString(execution.getVariable(ProcessConstants.BPM_DES_DATA_ID));
                if (StringUtils.isNotEmpty(bpmDesDataId)) {
                    // 使用DesformBaseApi查询表单数据
                    JSONObject fieldData = desformBaseApi.getFieldDataById(
                        desformCode,
                        bpmDesDataId,
                        Arrays.asList(formFieldName)
                    );

                    // A missing key falls through to the process variable; the Online table is not
                    // consulted on this route.
                    if (fieldData != null && fieldData.containsKey(formFieldName)) {
                        Object fieldValue = fieldData.get(formFieldName);
                        log.debug("【获取表单字段值】从设计器表单获取成功: {} = {}", formFieldName, fieldValue);
                        return fieldValue;
                    }

                    log.debug("【获取表单字段值】设计器表单数据中未找到字段: {}", formFieldName);
                } else {
                    log.warn("【获取表单字段值】设计器表单数据ID(BPM_DES_DATA_ID)为空");
                }

                // 设计器表单无数据时，不查询 Online 表单，直接从流程变量获取
            } else {
                // 路由2：无 desformCode → Online 表单，从物理表查（表名 + 业务数据ID）
                String tableName = oConvertUtils.getString(execution.getVariable(ProcessConstants.ONLINE_TABLE_NAME));
                // The Online route needs both a table name and a data ID; otherwise it goes
                // straight to the process variable.
                String dataId = oConvertUtils.getString(execution.getVariable(ProcessConstants.BPM_BUS_DATA_ID));

                if (StringUtils.isNotEmpty(tableName) && StringUtils.isNotEmpty(dataId)) {
                    log.debug("【获取表单字段值】尝试从Online表单获取: 表名={}, 数据ID={}, 字段={}",
                        tableName, dataId, formFieldName);

                    Object fieldValue = getOnlineFormFieldValue(tableName, dataId, formFieldName);
                    if (fieldValue != null) {
                        log.debug("【获取表单字段值】从Online表单获取成功: {} = {}", formFieldName, fieldValue);
                        return fieldValue;
                    }

                    log.debug("【获取表单字段值】Online表单中未找到字段: {}", formFieldName);
                }
            }

            // 从流程变量获取
             Object fieldValue = execution.getVariable(formFieldName);
            // The process variable named after the field is the last fallback on both routes.
            if (fieldValue == null) {
                return null;
            }
            log.debug("【获取表单字段值】从流程变量获取: {} = {}", formFieldName, fieldValue);
            return fieldValue;

        } catch (Exception e) {
            log.error("获取表单字段值失败: {}", formFieldName, e);
            return null;
        }
    }

    // 从Online表单物理表获取字段值
    @SuppressWarnings("unchecked")
    private Object getOnlineFormFieldValue(String tableName, String dataId, String formFieldName) {
        try {
            // 查询物理表中的字段值
            Map<String, Object> dataMap = extSystemOaMapper.getTableFieldValueById(tableName, dataId, formFieldName);
            // An exact key match is tried first.
            if (dataMap != null && dataMap.containsKey(formFieldName)) {
                return dataMap.get(formFieldName);
            }

            // 尝试从其他可能的字段名查找（支持大小写不敏感匹配）
            if (dataMap != null) {
                // Then a case-insensitive scan, so a returned key "AMOUNT" matches the field
                // "amount"; the first match in the map's iteration order wins.
                for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                    if (formFieldName.equalsIgnoreCase(entry.getKey())) {
                        return entry.getValue();
                    }
                }
            }
        } catch (Exception e) {
            // 查询失败时记录警告并返回 null
            log.warn("【获取表单字段值】从Online表单物理表查询失败: tableName={}, dataId={}, field={}, error={}",
                tableName, dataId, formFieldName, e.getMessage());
        }
        return null;
    }

    // ==== 【用户属性转换】 ====
    /**
     * 按用户属性转换字段值
     * @param actualValue  实际值，预期格式为用户ID或用户名列表，如：["user1"] 或["id-1","id-2"]
     * @param userAttribute 用户属性：name、phone、deptposition、position、dept
     * @return 转换后的属性值数组字符串；未知属性时返回原实际值
     */
    private String transformUserAttribute(String actualValue, String userAttribute) {
        // 按数组方式提取用户对象IDs
        List<String> userKeys = convertToArray(actualValue);
        // An empty parse returns the original string untouched.
        if (CollectionUtils.isEmpty(userKeys)) {
            return actualValue;
        }
        // The LinkedHashSet drops duplicates and keeps first-seen order: two users in the same
        // department d1 give "[d1]".
        Set<String> resultSet = new LinkedHashSet<>();
        for (String key : userKeys) {
            if (oConvertUtils.isEmpty(key)) {
                continue;
            }
            LoginUser user = null;
            try {
                // Each key is tried as a user ID, then as a username; lookup exceptions are
                // swallowed and treated as not found.
                user = sysbase.getUserById(key);
            } catch (Exception ignore) {
            }
            if (user == null) {
                try {
                    user = sysbase.getUserByName(key);
                } catch (Exception ignore) {
                }
            }
            if (user == null) {
                log.debug("transformUserAttribute 未找到用户:{}", key);
                // Keys that match no user are skipped and add nothing to the result.
                continue;
            }
            // Lowercasing with Locale.ROOT makes "deptPosition" and "DEPT" match regardless of the
            // server locale.
            switch (userAttribute.toLowerCase(Locale.ROOT)) {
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
                case "deptposition":
                    Set<String> deptPositions = getUserDepartPostIds(user.getUsername());
                    if (!CollectionUtils.isEmpty(deptPositions)) {
                        resultSet.addAll(deptPositions);
                    }
                    break;
                case "position":
                    // The position lookup passes a null org code.
                    Set<String> posts = getUserPosts(user.getUsername(),null);
                    if (!CollectionUtils.isEmpty(posts)) {
                        resultSet.addAll(posts);
                    }
                    break;
                case "dept":
                    List<String> depIds = sysbase.getDepartIdsByUsername(user.getUsername());
                    if (!CollectionUtils.isEmpty(depIds)) {
                        resultSet.addAll(depIds);
                    }
                    break;
                // An unknown attribute returns the original value, but only once some key resolves
                // to a user; when none do, the method returns "[]".
                default:
                    return actualValue;
            }
        }
        // "[]" parses to an empty list, so list operators fail, yet IS_EMPTY treats the string as
        // non-empty.
        if (resultSet.isEmpty()) {
            return "[]";
        }
        // Values are joined without spaces or quotes, as in "[Alice,Bob]", which convertToArray's
        // no-quote path splits back; a value that itself contains a comma would be split too.
        return "[" + String.join(",", resultSet) + "]";
    }

    /**
     * A null username yields null; a query exception is logged and also yields null.
     */
    private Set<String> getUserDepartPostIds(String username) {
        try {
            if (username == null) return null;
            return extSystemOaMapper.getUserDepartPostIdsByUsername(username);
        } catch (Exception e) {
            log.error("获取用户主岗位和兼职岗位的ids ！异常: username={}", username, e);
            return null;
        }
    }
    /**
     * Supplies the label for the evaluation log line only; matching is case-sensitive, so both
     * spellings of the post attribute are listed, and an unknown code is shown as given.
     */
    private String translateUserAttribute(String code){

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

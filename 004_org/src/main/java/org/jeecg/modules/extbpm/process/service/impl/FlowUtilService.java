/*
 * Resolves the assignees and branch conditions that a Flowable process asks for from its
 * expressions, using the bean name flowUtil. Comma-separated strings, JSON arrays and form-field
 * values become lists of usernames. evaluateExpression hands condition parsing, group checks and
 * merging to BranchConditionGroupUtils. getAssigneeUsers first looks for a per-activity temporary
 * variable. If none is found, it decodes a Base64 JSON config, and parseAssigneeConfig turns the
 * auditorUserType case into department, rank, role, approval-role, department-position or
 * form-field lookups. The process variable loopAssigneeCollection is shared between calls and
 * caches a multi-instance assignee list once it is set.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.UserAccountInfo;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.constant.BpmConstants;
import org.jeecg.modules.bpm.util.ExecutionUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.condition.ConditionGroup;
import org.jeecg.modules.extbpm.process.exception.BpmException;
import org.jeecg.modules.extbpm.process.mapper.ExtSystemOaMapper;
import org.jeecg.modules.extbpm.util.BranchConditionGroupUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 流程进度通用处理工具模块（传参的形式）
 *
 */
@Slf4j
@Service("flowUtil")
public class FlowUtilService {

    /**
     * Parses condition input, checks and merges condition groups, and reads form field values for
     * the formData assignee type.
     */
    @Autowired
    private BranchConditionGroupUtils branchConditionGroupUtils;
    /**
     * Checks in stringToList that usernames exist, and maps department-position ids to usernames.
     */
    @Autowired
    private ISysBaseAPI sysBaseAPI;
    /**
     * Backs the department, rank, role and approval-role lookups; some queries return user ids
     * that a second query turns into usernames.
     */
    @Autowired
    private ExtSystemOaMapper extSystemOaMapper;
    /**
     * Stores the filtered countersign usernames per process instance; getAssigneeUsers reads them
     * before parsing any config.
     */
    @Autowired
    private TemporaryVariableService temporaryVariableService;

    /**
     * 【会签选择人表达式】
     *
     * @param content 会签人员字符串，用逗号分隔。例如："zhangsan,lisi,wangwu"
     * @return 过滤和验证后的会签人员列表。已去除空字符串和重复项，并根据系统中已存在的用户进行过滤。如果系统中查不到任何用户，则返回原始列表；输入为空时抛出异常。
     */
    public List<String> stringToList(String content) {
        log.debug("【会签选择人表达式】------stringToList------" + content);
        // 判断内容是否为空
        if (StringUtils.isEmpty(content)) {
            // Null or "" stops the submit here, so a countersign node never starts with no
            // assignee string at all.
            throw new BpmException("提交失败，下一任务是会签节点，请选择会签人员");
        }

        // 去除空格，逗号分割会签人员账号字符串
        String[] huiQianUsersArray = content.split(",");

        // 过滤掉空字符串
        List<String> items = Arrays.stream(huiQianUsersArray)
                .map(String::trim)
                .filter(name -> !name.isEmpty()) // 过滤掉空字符串
                .distinct()
                .collect(Collectors.toList());

        // Input of only commas and blanks, such as " , ,", splits into blanks that trim to empty
        // and are dropped, so it reaches this same exception.
        if (items.isEmpty()) {
            // 如果过滤后列表为空，抛出异常
            throw new BpmException("提交失败，下一任务是会签节点，请选择会签人员");
        }

        // 验证转换后的用户账号列表中的用户是否在系统中存在
        List<UserAccountInfo> validUsers = sysBaseAPI.queryUserByNames(items.toArray(new String[0]));
        // If the API finds none of the names, or returns null, the trimmed and de-duplicated input
        // comes back unfiltered. For example, "a,b,x" with only a and b known gives [a, b], but
        // "x,y" with neither known gives [x, y].
        if (validUsers == null || validUsers.isEmpty()) {
            return items;
        }
        // 过滤掉不存在的用户账号
        Set<String> validUserSet = validUsers.stream()
                .map(UserAccountInfo::getUsername)
                .collect(Collectors.toSet());
        // Filtering runs over items, so the result keeps the input order and de-duplication rather
        // than the order the API returned.
        List<String> validUserNames = items.stream()
                .filter(validUserSet::contains)
                .collect(Collectors.toList());

        // Names dropped because they are not in the system are not logged; only the kept list is.
        log.info("【会签选择人表达式】有效用户列表: {}", String.join(",", validUserNames));
        return validUserNames;
    }

    /**
     * 【会签选择人表达式】轻量级缓存：loopAssigneeCollection：防止重复调用，提高性能
     *
     * @param content   会签人员字符串，用逗号分隔。例如："zhangsan,lisi,wangwu"
     * @param execution 执行上下文
     * @return 会签人员列表
     */
    public List<String> stringToList(String content, DelegateExecution execution) {
        // The cache sits on the root execution, so every child execution of the multi-instance
        // reads the same list. Once it is set, the content argument is ignored on later calls.
        DelegateExecution rootExecution = ExecutionUtils.getRootExecution(execution);
        List<String> loopAssigneeCollection = rootExecution.getVariableLocal("loopAssigneeCollection", List.class);
        // A stored list that is null or empty counts as a miss, so the string is parsed again and
        // the result written back.
        if (!CollectionUtils.isEmpty(loopAssigneeCollection)) {
            log.debug(" >>> stringToList(带execution)命中已初始化的会签人员集合：" + loopAssigneeCollection);
            return loopAssigneeCollection;
        }
        // 从字符串转换为List
        List<String> validUserNames = stringToList(content);
        // The result is stored only after stringToList succeeds, so an empty-input exception
        // leaves the cache unset.
        rootExecution.setVariableLocal("loopAssigneeCollection", validUserNames);
        return validUserNames;
    }

    /**
     * 将任务办理人字符换转换为List
     *
     * @param filedValue 任务办理人字符换
     * @return List<String> 任务办理人列表
     */
    public List<String> convertToList(Object filedValue) {
        // Null comes back as null, not as an empty list; every caller in this class checks for
        // null before using the result.
        if (filedValue == null) {
            log.debug("-----转换任务办理人字符串为List---filedValue is null");
            return null;
        }
        log.debug("------filedValue------" + filedValue);
        // Strings are split on commas without trimming, so "a, b" gives ["a", " b"].
        if (filedValue instanceof String content) {
            // Only one outer pair of brackets is removed: "[a,b]" becomes "a,b" and then [a, b].
            // Quotes inside are kept, so ["a"] gives an element that still has its quotes.
            if (content != null && content.startsWith("[") && content.endsWith("]")) {
                content = content.substring(1, content.length() - 1);
            }
            // Empty content is only logged. "".split(",") yields one empty string, so the result
            // is [""] and not an empty list.
            if (StringUtils.isEmpty(content)) {
                log.warn("------str2List------content is empty");
            }
            // Arrays.asList gives a fixed-size list, so callers cannot add to or remove from it.
            return Arrays.asList(content.split(","));

        } else if (filedValue instanceof List) {
            // A fastjson JSONArray is a List, so the config arrays from parseAssigneeConfig take
            // this branch. The list is returned as is, by an unchecked cast, and its elements are
            // not turned into strings.
            return (List<String>) filedValue;
        } else if (filedValue.getClass().isArray()) {
            // Only arrays of reference types fit this cast. Each element is changed to text with
            // toString.
            Object[] array = (Object[]) filedValue;
            return Arrays.stream(array).map(Object::toString).collect(Collectors.toList());
        }
        log.warn("------str2List------filedValue is not String or List or Array");
        // Any other type becomes a single-element list holding its toString value.
        return Arrays.asList(filedValue.toString());
    }

    /**
     * 【loopAssigneeCollection集合】获取多实例循环的办理人集合，为空时用传入的用户初始化
     */
    public List<String> loopAssigneeCollection(String users, DelegateExecution execution) {
        // Unlike the stringToList overload, getVariable also looks in parent scopes, so a list set
        // on an enclosing execution is found here.
        List<String> loopAssigneeCollection = (List<String>) execution.getVariable("loopAssigneeCollection", List.class);
        if (CollectionUtils.isEmpty(loopAssigneeCollection)) {
            // The users string is split without trimming or de-duplication, so "a,a" makes two
            // entries.
            String[] assignees = users.split(",");
            log.debug(" >>> loopAssigneeCollection为空，初始化默认值：" + users);
            List<String> usersList = Arrays.asList(assignees);
            // The default is stored locally on the given execution, so this execution and its
            // children find it on the next call.
            execution.setVariableLocal("loopAssigneeCollection", usersList);
            return usersList;
        } else {
            log.debug(" >>> loopAssigneeCollection集合：" + loopAssigneeCollection);
            return loopAssigneeCollection;
        }
    }

    // ==================== 多条件表达式支持 ====================


    /**
     * 【多条件逻辑表达式】支持复杂的条件组合求值，支持配置化的OR和AND条件组
     *
     * @param execution       流程执行上下文
     * @param conditionInput  条件配置输入，支持JSON字符串或ConditionGroup列表
     * @param groupLogicParam 条件组之间的逻辑（AND/OR）
     * @return boolean 最终评估结果，true表示条件满足，false表示不满足或评估异常
     */
    public boolean evaluateExpression(DelegateExecution execution, Object conditionInput, String groupLogicParam) {
        // Every failure in parsing or evaluation is caught below, so this method never throws and
        // instead reports false.
        try {
            // 解析条件输入（支持String和List两种类型）
            List<ConditionGroup> conditionGroups = branchConditionGroupUtils.parseConditionInput(conditionInput);
            
            // Null or empty condition input counts as not matching rather than as always true.
            if (CollectionUtils.isEmpty(conditionGroups)) {
                log.debug("条件组为空，返回 false");
                return false;
            }
            
            // 评估每个条件组
            List<Boolean> groupResults = new ArrayList<>();
            // Every group is checked without short-circuiting, so each group result is computed
            // and logged before combineResults merges them.
            for (ConditionGroup group : conditionGroups) {
                boolean groupResult = branchConditionGroupUtils.evaluateConditionGroup(execution, group);
                groupResults.add(groupResult);
                
                // 打印条件组详细信息
                String logicDisplay = "AND".equalsIgnoreCase(group.getLogic()) ? "且" : "或";
                // A group with a null conditions list is logged with a count of 0.
                int conditionCount = group.getConditions() != null ? group.getConditions().size() : 0;
                log.debug("【条件组评估】条件数量: <{}> | 组内逻辑: <{}> | 组结果: <{}>",
                        conditionCount,
                        logicDisplay,
                        groupResult ? "✓通过" : "✗失败");
            }
            
            // 根据条件组逻辑合并结果
            boolean finalResult = branchConditionGroupUtils.combineResults(groupResults, groupLogicParam);
            
            // ✅ 打印最终评估逻辑
            String groupLogicDisplay = "AND".equalsIgnoreCase(groupLogicParam) ? "且" : "或";
            // The log label shows anything other than a case-insensitive "AND" as OR; the real
            // merge rule belongs to combineResults, not to this label.
            log.debug("【最终评估】组间逻辑: <{}> | 最终结果: <{}>",
                    groupLogicDisplay,
                    finalResult ? "✓通过" : "✗失败");
            
            return finalResult;
            
        } catch (Exception e) {
            // Any parse or evaluation error makes the branch condition false, so the process takes
            // the non-matching path instead of failing.
            log.error("多条件表达式评估异常", e);
            return false;
        }
    }
    
    /**
     * 【多条件逻辑表达式】支持复杂的条件组合求值（内部方法，接收ConditionGroup列表）
     */
    private boolean evaluateExpression(DelegateExecution execution, List<ConditionGroup> conditionGroups, String groupLogicParam) {
        // The cast to Object is needed. Without it, overload resolution would pick this more
        // specific List overload again and recurse forever.
        return evaluateExpression(execution, (Object) conditionGroups, groupLogicParam);
    }

    /**
     * 【会签人员表达式】获取会签人员列表
     *
     * @param execution                      执行上下文
     * @param signConfigForExpressionBase64  会签配置Base64编码
     * @return 会签人员列表
     */
    public List<String> getAssigneeUsers(DelegateExecution execution, String signConfigForExpressionBase64) {
        // The id is a millisecond timestamp used only to tie log lines together; two calls in the
        // same millisecond share it.
        String requestId = "REQ_" + System.currentTimeMillis();
        String processInstanceId = execution.getProcessInstanceId();
        String activityId = execution.getCurrentActivityId();
        log.info("\n┌──────────────── 会签人员表达式 ────────────────\n" +
                "│ requestId: {}\n" +
                "│ processInstanceId: {}\n" +
                "│ activityId: {}\n" +
                "└────────────────────────────────────────", requestId, processInstanceId, activityId);
        log.debug("【会签人员获取】[{}] Base64编码配置: {}", requestId, signConfigForExpressionBase64);

        // ✅ 优先从临时变量中获取筛选后的会签人员（用于多实例节点）
        try {
            // The key is scoped by activity: for activityId userTask1 it is the constant followed
            // by "_userTask1". Filtered users for one node therefore do not leak into another node
            // of the same instance.
            String cacheKey = BpmConstants.COUNTERSIGN_FILTERED_USERNAMES + "_" + activityId;
            String countersignFilteredUsernames = oConvertUtils.getString(temporaryVariableService.getVariableWithExpiry(processInstanceId, cacheKey));
            if (oConvertUtils.isNotEmpty(countersignFilteredUsernames)) {
                log.info("【会签人员获取】[{}] 从临时变量获取到筛选后的会签人员: {}", requestId, countersignFilteredUsernames);
                // The empty check runs before trim, so "a, ,b" gives ["a", "", "b"]: the blank
                // item is kept as an empty string. trim removes the spaces around names, and
                // distinct drops repeated names.
                return Arrays.stream(countersignFilteredUsernames.split(","))
                        .filter(StringUtils::isNotEmpty)
                        .map(String::trim)
                        .distinct()
                        .collect(Collectors.toList());
            }
        } catch (Exception e) {
            // Any failure reading the temporary variable is only logged, and resolution falls
            // through to the Base64 config.
            log.warn("【会签人员获取】[{}] 从临时变量获取筛选用户失败，继续使用配置解析: {}", requestId, e.getMessage());
        }

        String signConfigContent = null;
        try {
            // Base64解码
            log.debug("【会签人员获取】[{}] 步骤1: 开始Base64解码", requestId);
            // A decoding error makes the raw text be treated as the config, so plain JSON also
            // works. A null argument throws inside decode, leaves signConfigContent null, and
            // leads to the empty-list return below.
            try {
                signConfigContent = new String(
                        Base64.getDecoder().decode(signConfigForExpressionBase64),
                        StandardCharsets.UTF_8);
                log.debug("【会签人员获取】[{}] Base64解码成功", requestId);
            } catch (Exception e) {
                signConfigContent = signConfigForExpressionBase64;
                log.warn("【会签人员获取】[{}] Base64解码失败，使用原始内容: {}", requestId, e.getMessage());
            }
            log.debug("【会签人员获取】[{}] 解码后配置内容: {}", requestId, signConfigContent);
            // Null or empty content returns an empty list before JSON parsing is tried.
            if (StringUtils.isEmpty(signConfigContent)) {
                log.warn("【会签人员获取】[{}] 配置内容为空，返回空列表", requestId);
                return new ArrayList<>();
            }
            log.debug("【会签人员获取】[{}] 步骤3: 开始解析JSON配置", requestId);
            // 解析JSON配置
            JSONObject signConfig = JSONObject.parseObject(signConfigContent);
            log.debug("【会签人员获取】[{}] JSON解析成功", requestId);
            log.debug("【会签人员获取】[{}] 步骤4: 开始解析会签配置", requestId);
            List<String> result = parseAssigneeConfig(execution,signConfig, requestId);
            int userCount = result != null ? result.size() : 0;
            log.debug("【会签人员获取】[{}] 执行完成 - 获取到 {} 个会签人员: {}", requestId, userCount, result);
            // Null from the parser becomes an empty list, so this method never returns null to the
            // engine.
            return result != null ? result : new ArrayList<>();

        } catch (Exception e) {
            // JSON parse errors and lookup errors also end here, giving an empty assignee list;
            // the decoded content is logged with them.
            log.error("【会签人员获取】[{}] 执行失败 - 配置内容: {}", requestId, signConfigContent, e);
            return new ArrayList<>();
        }
    }

    /**
     * 解析会签人员配置
     */
    private List<String> parseAssigneeConfig(DelegateExecution execution,JSONObject signConfig, String requestId) {
        // 处理用户配置
        String auditorUserType = signConfig.getString("auditorUserType");// 审核人类型
        // Each id array may be absent from the JSON; getJSONArray then gives null, and
        // convertToList passes that null on.
        JSONArray auditorDeptIds = signConfig.getJSONArray("auditorDeptIds"); // 候选部门[ ]
        JSONArray auditorPostIds = signConfig.getJSONArray("auditorPostIds"); // 候选职级[ ]
        JSONArray auditorGroupIds = signConfig.getJSONArray("auditorGroupIds"); // 候选系统角色[ ]
        JSONArray auditorApprovalGroupIds = signConfig.getJSONArray("auditorApprovalGroupIds"); // 候选系统审批角色[ ]
        JSONArray auditorDeptPositionIds = signConfig.getJSONArray("auditorDeptPositionIds"); // 候选部门岗位[ ]
        String auditorCountersignFormField = signConfig.getString("auditorCountersignFormField"); // 表单依据字段名：表单中配置的组织机构/部门字段的 id
        String auditorCountersignFormFieldType = signConfig.getString("auditorCountersignFormFieldType"); // 表单依据字段类型：表单中配置的组织机构/部门字段的类型：select-depart-radio=单选组织结构;select-depart=多选部门用户组件
        String desformCode = signConfig.getString("desformCode"); // 表单编码
        log.debug("【会签配置解析】[{}] 审批人类型: {}", requestId, auditorUserType);

        // 记录关键配置信息
        log.debug("【会签配置解析】 类型: {}, 部门IDs: {}, 岗位IDs: {}: {}, 表单字段: {}, 表单编码: {}, 审批角色IDs: {}, 部门岗位IDs: {}, 系统角色IDs: {}",
                auditorUserType, auditorDeptIds, auditorPostIds, auditorCountersignFormField, desformCode, auditorApprovalGroupIds, auditorDeptPositionIds, auditorGroupIds);

        // This chain only logs how many ids are configured for the chosen type; the lookup itself
        // happens in the switch below.
        if ("candidateDepts".equals(auditorUserType)) { // 根据候选部门
            int deptCount = auditorDeptIds != null ? auditorDeptIds.size() : 0;
            log.debug("【会签配置解析】[{}] 候选部门配置 - 部门数量: {}", requestId, deptCount);
        } else if ("candidatePosts".equals(auditorUserType)) { // 根据候选职级
            int postCount = auditorPostIds != null ? auditorPostIds.size() : 0;
            log.debug("【会签配置解析】[{}] 候选职级配置 - 岗位数量: {}", requestId, postCount);
        } else if ("candidateGroups".equals(auditorUserType)) { // 根据候选系统角色
            int groupCount = auditorGroupIds != null ? auditorGroupIds.size() : 0;
            log.debug("【会签配置解析】[{}] 候选系统角色配置 - 角色数量: {}", requestId, groupCount);
        } else if ("candidateApprovalGroups".equals(auditorUserType)) { // 【单点审批】据候选系统角色
            int groupCount = auditorApprovalGroupIds != null ? auditorApprovalGroupIds.size() : 0;
            log.debug("【会签配置解析】[{}] 候选审批角色配置 - 审批角色数量: {}", requestId, groupCount);
        } else if ("candidateDeptPositions".equals(auditorUserType)) { // 【单点审批】根据候选部门岗位
            int groupCount = auditorDeptPositionIds != null ? auditorDeptPositionIds.size() : 0;
            log.debug("【会签配置解析】[{}] 候选岗位配置 - 部门岗位数量: {}", requestId, groupCount);
        } else if ("formData".equals(auditorUserType)) { //  根据表单字段中配置的用户
            log.debug("【会签配置解析】[{}] 表单数据配置 - 字段名: {}, 字段类型: {}, 表单编码: {}", requestId, auditorCountersignFormField, auditorCountersignFormFieldType, desformCode);
        }

        List<String> assigneeUsers = new ArrayList<>();

        // A missing auditorUserType makes this switch on a null string throw NullPointerException.
        // getAssigneeUsers catches it and returns an empty list.
        switch (auditorUserType) {
            case "candidateDepts":// 根据候选部门
                // A JSONArray goes through convertToList's List branch as is, so the ids reach the
                // mapper without being turned into strings.
                List<String> deptIds = convertToList(auditorDeptIds);
                if (deptIds != null && !deptIds.isEmpty()) {
                    log.debug("【会签配置解析】[{}] 候选部门 - 处理 {} 个部门", requestId, deptIds.size());
                    List<String> deptUsers = extSystemOaMapper.getUsernamesByDepIds(deptIds);
                    if (deptUsers != null) {
                        assigneeUsers.addAll(deptUsers);
                    }
                } else {
                    log.warn("【会签配置解析】[{}] 候选部门 - 部门ID列表为空", requestId);
                }
                break;

            case "candidatePosts":// 根据候选职级
                List<String> postLevelIdList = convertToList(auditorPostIds);
                // Users are limited to the organisation code in the process variable sys_org_code.
                // It is read even when no rank ids are configured.
                String sysOrgCode = oConvertUtils.getString(execution.getVariable("sys_org_code"));
                if (postLevelIdList != null && !postLevelIdList.isEmpty()) {
                    log.debug("【会签配置解析】[{}] 候选职级 - 处理 {} 个岗位，发起部门: {}", requestId, postLevelIdList.size(), sysOrgCode);
                    List<String> postUsers = extSystemOaMapper.getUsernamesByOrgCodeAndPositionIds(sysOrgCode, postLevelIdList);
                    if (postUsers != null) {
                        assigneeUsers.addAll(postUsers);
                    }
                } else {
                    log.warn("【会签配置解析】[{}] 候选职级 - 岗位ID列表为空", requestId);
                }
                break;

            case "candidateDeptPositions":// 【单点审批】根据候选部门岗位
                List<String> auditorDeptPositionIdList = convertToList(auditorDeptPositionIds);
                if (auditorDeptPositionIdList != null && !auditorDeptPositionIdList.isEmpty()) {
                    log.debug("【会签配置解析】[{}] 候选岗位 - 处理 {} 个部门岗位", requestId, auditorDeptPositionIdList.size());
                    // Unlike the other types, department positions are resolved through sysBaseAPI
                    // rather than the mapper.
                    List<String> positionUsers = sysBaseAPI.queryUsernameByDepartPositIds(auditorDeptPositionIdList);
                    if (positionUsers != null) {
                        assigneeUsers.addAll(positionUsers);
                    }
                } else {
                    log.warn("【会签配置解析】[{}] 候选岗位 - 部门岗位ID列表为空", requestId);
                }
                break;

            case "candidateApprovalGroups":// 【单点审批】根据候选审批角色
                List<String> auditorApprovalGroupIdList = convertToList(auditorApprovalGroupIds);
                if (auditorApprovalGroupIdList != null && !auditorApprovalGroupIdList.isEmpty()) {
                    // The ids are joined into a string that getUsersByApprRole splits again;
                    // String.valueOf lets number ids through. For example, [3, "7"] becomes "3,7".
                    String approvalRoleIds = auditorApprovalGroupIdList.stream()
                            .map(String::valueOf) // 转换为字符串
                            .collect(Collectors.joining(","));
                    log.debug("【会签配置解析】[{}] 候选审批角色 - 处理 {} 个审批角色", requestId, auditorApprovalGroupIdList.size());
                    List<String> approvalRoleUsers = getUsersByApprRole(execution, approvalRoleIds);
                    if (approvalRoleUsers != null && !approvalRoleUsers.isEmpty()) {
                        assigneeUsers.addAll(approvalRoleUsers);
                    }
                } else {
                    log.warn("【会签配置解析】[{}] 候选审批角色 - 审批角色ID列表为空", requestId);
                }
                break;

            case "candidateGroups":// 根据候选系统角色
                List<String> auditorGroupIdList = convertToList(auditorGroupIds);
                if (auditorGroupIdList != null && !auditorGroupIdList.isEmpty()) {
                    log.debug("【会签配置解析】[{}] 候选系统角色 - 处理 {} 个系统角色", requestId, auditorGroupIdList.size());
                    // System roles take two queries: role codes to user ids, then ids to
                    // usernames. No user ids means no second query.
                    List<String> userIds = extSystemOaMapper.getUserIdsByRoleCodes(auditorGroupIdList);
                    if (!CollectionUtils.isEmpty(userIds)) {
                        List<String> roleUsers = extSystemOaMapper.getUsernamesByUserIds(userIds);
                        if (roleUsers != null) {
                            assigneeUsers.addAll(roleUsers);
                        }
                    }
                } else {
                    log.warn("【会签配置解析】[{}] 候选系统角色 - 系统角色ID列表为空", requestId);
                }
                break;

            case "formData":// 根据表单字段中配置的用户
                if (StringUtils.isNotEmpty(auditorCountersignFormField)) {
                    log.debug("【会签配置解析】[{}] 表单数据 - 字段: {}, 类型: {}, 表单编码: {}",
                            requestId, auditorCountersignFormField, auditorCountersignFormFieldType, desformCode);
                    // The form code here comes from the config itself and may be null. The private
                    // overload then reads the field without a designer form code.
                    List<String> formUsers = getUsersByFormData(execution, auditorCountersignFormField, auditorCountersignFormFieldType, desformCode);
                    if (formUsers != null && !formUsers.isEmpty()) {
                        assigneeUsers.addAll(formUsers);
                    }
                } else {
                    log.warn("【会签配置解析】[{}] 表单数据 - 表单字段名为空", requestId);
                }
                break;

            default:
                // An unknown type adds nobody, so the method returns an empty list.
                log.warn("【会签配置解析】[{}] 不支持的审批人类型: {}", requestId, auditorUserType);
                break;
        }

        // 去重并返回
        List<String> distinctUsers = new ArrayList<>();
        if (assigneeUsers != null && !assigneeUsers.isEmpty()) {
            // Null and empty names are removed, and duplicates kept only the first time they
            // appear. For example, [a, "", a, b] gives [a, b].
            distinctUsers = assigneeUsers.stream()
                    .filter(StringUtils::isNotEmpty)
                    .distinct()
                    .collect(Collectors.toList());
        }

        int userCount = distinctUsers != null ? distinctUsers.size() : 0;
        log.debug("【会签配置解析】[{}] 解析完成 - 获取到 {} 个用户: {}", requestId, userCount, distinctUsers);
        return distinctUsers;
    }

    /**
     * 【根据审批角色范围，获取用户列表】
     */
    public List<String> getUsersByApprRole(DelegateExecution execution, String apprRoleIds) {
        // 根据发起部门范围，获取用户列表; 获取发起人的部门
        String sysOrgCode = oConvertUtils.getString(execution.getVariable("sys_org_code"));
        // The ids are split without trimming. Users must match both the approval roles and the
        // initiator's organisation code from sys_org_code.
        List<String> userIds = extSystemOaMapper.getUsersByApplyRoleIds(Arrays.asList(apprRoleIds.split(",")), sysOrgCode);

        if (CollectionUtils.isEmpty(userIds)) {
            log.debug("【根据审批角色范围，获取用户列表】根据审批角色 {} 和发起部门 {} 获取用户列表为空！", apprRoleIds, sysOrgCode);
            return new ArrayList<>();
        }
        // The first query gives user ids; this second query turns them into usernames for the
        // assignee list.
        List<String> userNames = extSystemOaMapper.getUsernamesByUserIds(userIds);
        int userCount = userNames != null ? userNames.size() : 0;
        log.debug("【根据审批角色范围，获取用户列表】根据审批角色 {} 和发起部门 {} 获取到 {} 个用户: {}", apprRoleIds, sysOrgCode, userCount, userNames);
        // Null from the mapper becomes an empty list, so callers can add the result directly.
        return userNames != null ? userNames : new ArrayList<>();
    }

    /**
     * 【根据表单数据获取用户列表】
     */
    public List<String> getUsersByFormData(DelegateExecution execution, String formFieldName, String formFieldType) {
        // A blank field name returns an empty list before any process variable is read.
        if (StringUtils.isEmpty(formFieldName)) {
            log.warn("【根据表单数据获取用户列表】校验不通过 formFieldName为空 ！");
            return new ArrayList<>();
        }
        // 从流程变量中获取设计器表单编码
        String desFormCode = oConvertUtils.getString(execution.getVariable(ProcessConstants.DESFORM_CODE));

        // The form code comes from a process variable. When it is empty, null is passed, so the
        // private overload falls back to reading the field without a designer form.
        if (StringUtils.isNotEmpty(desFormCode)) {
            log.debug("【根据表单数据获取用户列表】设计器表单【{}】，字段: {}, 类型: {}", desFormCode, formFieldName, formFieldType);
            return getUsersByFormData(execution, formFieldName, formFieldType, desFormCode);
        }

        log.debug("【根据表单数据获取用户列表】设计器表单编码为空，尝试通过Online表单/流程变量获取，字段: {}, 类型: {}", formFieldName, formFieldType);
        return getUsersByFormData(execution, formFieldName, formFieldType, null);
    }

    /**
     * 【根据表单数据获取用户列表】支持设计器表单和Online表单两种方式
     */
    private List<String> getUsersByFormData(DelegateExecution execution, String formFieldName, String formFieldType, String desformCode) {
        if (StringUtils.isEmpty(formFieldName)) {
            return new ArrayList<>();
        }
        try {
            // 从表单字段获取配置的部门/用户
            Object fieldValue = branchConditionGroupUtils.getFormFieldValue(execution, formFieldName, desformCode);
            if (fieldValue == null) {
                log.debug("【根据表单数据获取用户列表】表单字段 {} 的值为空，desformCode: {}", formFieldName, desformCode);
                return new ArrayList<>();
            }
            // contains matches both select-depart-radio and select-depart, so single and multiple
            // department fields take the department path.
            List<String> users = new ArrayList<>();
            // 根据字段类型判断如何解析：select-depart-radio=单选组织结构;select-depart=多选部门用户组件
            if (formFieldType != null && formFieldType.contains("select-depart")) {
                //【部门字段】转换为部门ID列表
                List<String> deptIds = convertToList(fieldValue);
                // No department ids in the field means an empty list, with no department query.
                if (!CollectionUtils.isEmpty(deptIds)) {
                    log.debug("【根据表单数据获取用户列表】表单【{}】 的部门字段 【{}】，获取到 {} 个部门", desformCode, formFieldName, deptIds.size());
                    // Every user in the chosen departments is returned, without de-duplication.
                    users = extSystemOaMapper.getUsernamesByDepIds(deptIds);
                } else {
                    log.debug("【根据表单数据获取用户列表】表单【{}】 的部门字段 【{}】，获取的deptIds 为空！", desformCode, formFieldName);
                    return new ArrayList<>();
                }
            } else {
                //【用户字段】直接转换为用户列表
                users = convertToList(fieldValue);
            }
            // For user fields, the list is whatever convertToList produced, with no trimming,
            // de-duplication or existence check. For example, "zhangsan,lisi" gives [zhangsan,
            // lisi].
            int userCount = users != null ? users.size() : 0;
            log.debug("【根据表单数据获取用户列表】表单【{}】 的字段 【{}】， 获取到 {} 个用户: {}", desformCode, formFieldName, userCount, users);
            return users != null ? users : new ArrayList<>();
        } catch (Exception e) {
            // Any failure reading or converting the field is logged and gives an empty list, so
            // the caller sees no users instead of an exception.
            log.error("【根据表单数据获取用户列表】表单【{}】 的字段 【{}】,获取用户失败 ！", desformCode, formFieldName, e);
            return new ArrayList<>();
        }
    }


}

/*
 * Builds, stores and reads per-task approval settings for Flowable user tasks, keeping them as
 * JSON strings in Redis under one key per task id. Two entry points assemble a
 * TaskApprovalConfigDTO: buildConfig works from a live DelegateTask handed in by a listener, and
 * buildConfigByTaskId reloads the task, its BPMN UserTask and its execution by id. Both read the
 * node's groupType attribute and candidate groups and turn those into user identifiers through
 * ISysBaseAPI or ExtSystemOaMapper. They merge these with the node's candidate users, evaluating a
 * ${...} expression when present, and copy usernames and real names into the cached lists.
 * refreshCandidateUsers rewrites a config from the task's actual candidate identity links, while
 * saveConfig, getConfig and deleteConfig share one key layout.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.delegate.Expression;
import org.flowable.common.engine.impl.el.ExpressionManager;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.ProcessEngineConfiguration;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.impl.cfg.ProcessEngineConfigurationImpl;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.runtime.Execution;
import org.flowable.task.api.Task;
import org.flowable.task.api.TaskQuery;
import org.flowable.task.service.delegate.DelegateTask;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.UserAccountInfo;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.mapper.ExtSystemOaMapper;
import org.jeecg.modules.extbpm.process.pojo.taskApprover.ApproverDetailDTO;
import org.jeecg.modules.extbpm.process.pojo.taskApprover.TaskApprovalConfigDTO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 任务审批配置存储服务
 * 使用 Redis 存储任务审批配置
 */
@Slf4j
@Service("taskApprovalRedisService")
public class TaskApprovalConfigService {

    /**
     * Holds the serialized configs; saveConfig writes each value as a JSON string and getConfig
     * reads it back through toString.
     */
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Autowired
    private TaskService taskService;

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private RepositoryService repositoryService;

    /**
     * Cast to ProcessEngineConfigurationImpl in the DelegateExecution evaluateExpression so
     * expressions can be run through its command executor.
     */
    @Autowired
    private ProcessEngineConfiguration processEngineConfiguration;

    /**
     * Looked up from the Spring context on every call instead of being injected; used by the
     * DelegateExecution resolveApproverDetails and the position branch of resolveCachedUserIds.
     */
    private ExtSystemOaMapper getExtSystemOaMapper() {
        return SpringContextUtils.getBean(ExtSystemOaMapper.class);
    }

    /**
     * 审批配置存储的key前缀
     */
    private static final String CONFIG_KEY_PREFIX = "bpm:task:approval:config:";

    /**
     * 配置过期时间（7天）
     */
    private static final long CONFIG_EXPIRE_DAYS = 7;

    /**
     * 构建并保存任务审批配置（核心方法）
     * 
     * @param delegateTask DelegateTask 监听器对象，用于获取流程信息和表达式评估
     * @param userTask UserTask 节点信息，用于获取审批人类型和审批人ID
     * @param json JSONObject 扩展配置对象，包含 isSkipAssigneeEmpty、isSkipApproval 等配置
     * @param sysOrgCode 机构编码，用于用户查询
     * @return TaskApprovalConfigDTO 构建好的配置对象，失败时返回 null
     */
    public TaskApprovalConfigDTO buildConfig(DelegateTask delegateTask, UserTask userTask, JSONObject json, String sysOrgCode) {
        // 1. 检查参数是否为空
        if (delegateTask == null) {
            // This check sits outside the try, so a null delegateTask is the one failure that
            // reaches the caller as an exception; any later Exception is logged and turned into a
            // null result.
            log.error("【审批配置存储】delegateTask 不能为空");
            throw new IllegalArgumentException("delegateTask 不能为空");
        }
        
        try {
            // 2. 从 DelegateTask 中获取基础信息
            String processInstanceId = delegateTask.getProcessInstanceId();
            String taskDefinitionKey = delegateTask.getTaskDefinitionKey();
            String taskId = delegateTask.getId();
            String taskName = delegateTask.getName();

            // 3. 构建 TaskApprovalConfigDTO 并设置基础字段
            TaskApprovalConfigDTO config = new TaskApprovalConfigDTO();
            config.setProcessInstanceId(processInstanceId);
            config.setTaskDefinitionKey(taskDefinitionKey);
            config.setTaskName(taskName);
            config.setTaskId(taskId);

            // 4. 获取任务的审批人类型
            String approverType = getApproverType(userTask);

            // 5. 获取审批人ID列表
            String approverIds = getApproverIds(userTask);

            // 设置审批人类型
            config.setApproverType(approverType);

            log.debug("【审批配置存储】任务审批人类型: {}, 审批人ID列表: {}", approverType, approverIds);
            
            // 6. 设置扩展配置（从 json 对象中提取）
            if (json != null) {
                // Flags are copied only when a json is supplied, so with a null json they stay
                // unset. The Boolean and Integer getters return null for absent keys, so a missing
                // flag stays null rather than false.
                config.setExtendConfigJson(json.toJSONString());
                config.setIsSkipAssigneeEmpty(json.getBoolean("isSkipAssigneeEmpty"));
                config.setIsSkipApproval(json.getBoolean("isSkipApproval"));
                config.setIsSkipAssigneeOnePersion(json.getBoolean("isSkipAssigneeOnePersion"));
                config.setIsAssignedByPreviousNode(json.getBoolean("isAssignedByPreviousNode"));
                config.setIsEmptyAssignedByPreviousNode(json.getBoolean("isEmptyAssignedByPreviousNode"));
                config.setSameMode(json.getInteger("sameMode"));
            }

            // 7. 构建 cachedUserIds 字段
            //    调用 resolveCachedUserIds 采集候选组对应的用户ID列表
            List<String> cachedUserIds = null;
            // User lookup from the approver type runs only for the four groupType values that
            // getApproverTableName maps (position, dept, deptPosition, role). Any other type, or
            // no candidate groups, leaves cachedUserIds null, so step 2 of resolveApproverDetails
            // is skipped.
            if (oConvertUtils.isNotEmpty(approverType) && oConvertUtils.isNotEmpty(approverIds)) {
                String approverTypeTable = getApproverTableName(approverType);
                if (StringUtils.isNotEmpty(approverTypeTable)) {
                    // Runtime exceptions from the dept and deptPosition lookups are not caught
                    // inside resolveCachedUserIds, so they land in the outer catch and make
                    // buildConfig return null.
                    cachedUserIds = resolveCachedUserIds(approverTypeTable, approverIds, sysOrgCode);
                    log.debug("【用户ID缓存】成功缓存用户ID列表, 数量: {}", cachedUserIds != null ? cachedUserIds.size() : 0);
                }
            }

            // 8. 获取审批人详细信息列表（处理候选人配置和表达式）
            List<ApproverDetailDTO> approverDetails = resolveApproverDetails(
                approverType, approverIds, userTask, delegateTask, cachedUserIds);
            // delegateTask has static type DelegateTask, so this call binds to the overload that
            // resolves users one by one through ISysBaseAPI and evaluates expressions against the
            // task.
            config.setApproverUserDetails(approverDetails);

            // 8. 构建 cachedUserIds 和 cachedUserNames
            //    从 ApproverDetailDTO 列表中提取用户名和姓名，用于快速查询
            List<String> userIds = new ArrayList<>();
            List<String> userNames = new ArrayList<>();
            if (approverDetails != null) {
                for (ApproverDetailDTO detail : approverDetails) {
                    userIds.add(detail.getUsername()); // 使用 username 作为用户标识
                    userNames.add(detail.getRealname());
                }
            }
            config.setCachedUserIds(userIds);
            config.setCachedUserNames(userNames);

            // 9. 保存任务的审批配置到 Redis
            saveConfig(taskId, config);
            
            // 10. 返回构建好的配置对象
            log.debug("【审批配置存储】成功保存审批配置到Redis, taskId: {}, taskKey: {}, 审批人数量: {}", 
                taskId, taskDefinitionKey, approverDetails.size());
            // The config is saved even when no approver was found, unlike buildConfigByTaskId,
            // which skips the save for an empty list.
            return config;
        } catch (Exception e) {
            // saveConfig swallows its own Redis errors, so reaching here means building the DTO
            // failed; the caller gets null and nothing new is stored for this task.
            log.error("【审批配置存储】保存审批配置到Redis失败: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 根据审批人类型和审批人ID列表构建 ApproverDetailDTO 列表
     * 这个方法会调用 ISysBaseAPI 接口来查询真实的用户信息
     * 支持候选人配置和表达式的处理
     * 
     * @param approverType 审批人类型
     * @param approverIds 审批人ID列表（逗号分隔）
     * @param userTask UserTask 节点信息（可为 null，此时不读取候选人）
     * @param delegateTask DelegateTask 监听器对象（用于表达式评估）
     * @param cachedUserIds 缓存的用户ID列表
     * @return List<ApproverDetailDTO> 审批人详细信息列表
     */
    private List<ApproverDetailDTO> resolveApproverDetails(String approverType, String approverIds, UserTask userTask, 
            DelegateTask delegateTask, List<String> cachedUserIds) {
        // Results accumulate in call order: node candidate users first, then users derived from
        // the approver type, so the first entries reflect the node's explicit candidates.
        List<ApproverDetailDTO> approverDetails = new ArrayList<>();
        
        try {
            // 1. 从 userTask 中获取候选人列表
            if (userTask != null) {
                // Candidate users are looked up one at a time and are not de-duplicated among
                // themselves; only the type-based users in step 2 are checked against names
                // already present.
                List<String> candidateUsers = getCandidateUsers(userTask);
                boolean hasCandidateUsers = candidateUsers != null && !candidateUsers.isEmpty();
                if (hasCandidateUsers) {
                    // 检查是否是表达式
                    boolean isExpressionCandidate = isExpressionCandidate(candidateUsers);
                    // Only the first candidate is inspected; when it holds ${...}, that single
                    // expression replaces the whole candidate list and any further entries are
                    // ignored.
                    if (isExpressionCandidate) {
                        // 如果存在表达式，以表达式的候选人为准
                        List<String> expressionCandidateUsers = evaluateCandidateExpression(candidateUsers, delegateTask);
                        // A null result covers a missing delegateTask and any value that is
                        // neither a String nor a List, and leaves this stage empty.
                        if (expressionCandidateUsers != null) {
                            // 遍历候选用户列表，查询每个用户的详细信息
                            for (String username : expressionCandidateUsers) {
                                ApproverDetailDTO detail = findApproverDetail(username);
                                if (detail != null) {
                                    approverDetails.add(detail);
                                }
                            }
                        }
                    } else {
                        // 如果不是表达式，直接使用原始候选人列表
                        // 遍历候选用户列表，查询每个用户的详细信息
                        for (String username : candidateUsers) {
                            // Names that match no user are dropped silently because
                            // findApproverDetail returns null.
                            ApproverDetailDTO detail = findApproverDetail(username);
                            if (detail != null) {
                                approverDetails.add(detail);
                            }
                        }
                    }
                }
            }
            
            // 2. 根据审批人类型和ID获取用户信息
            if (oConvertUtils.isNotEmpty(approverType) && oConvertUtils.isNotEmpty(approverIds)) {
                // 使用缓存的用户ID列表
                List<String> userIds = cachedUserIds;
                
                // cachedUserIds may hold ids or usernames depending on which lookup produced it,
                // so each entry is tried as an id first and as a username second.
                if (userIds != null && !userIds.isEmpty()) {
                    // Seeded with usernames from step 1 so a user who is both an explicit
                    // candidate and a member of the approver group appears once; add returns false
                    // for a repeat. Example: step 1 gives [alice], ids resolve to alice and bob,
                    // and the result is [alice, bob].
                    Set<String> usernameSet = new LinkedHashSet<>();
                    approverDetails.forEach(item -> usernameSet.add(item.getUsername()));
                    for (String userId : userIds) {
                        // 先按ID查询，查不到再按用户名查询
                        LoginUser user = sysBaseAPI.getUserById(userId);
                        if (user == null) {
                            user = sysBaseAPI.getUserByName(userId);
                        }
                        // An entry that finds no user under either key is skipped without logging.
                        if (user != null && usernameSet.add(user.getUsername())) {
                            ApproverDetailDTO detail = new ApproverDetailDTO();
                            detail.setUsername(user.getUsername());
                            detail.setRealname(user.getRealname());
                            approverDetails.add(detail);
                        }
                    }
                }
            }
            
            log.debug("【审批人信息查询】查询到 {} 个审批人", approverDetails.size());
            
        } catch (Exception e) {
            // Any failure, including a ClassCastException from an expression list holding
            // non-String values, stops the work but keeps the entries gathered so far.
            log.error("【审批人信息查询】获取审批人详细信息失败: {}", e.getMessage(), e);
            // 如果获取失败，返回已获取的列表，不影响主流程
        }
        
        return approverDetails;
    }

    /**
     * 根据taskId实时构建审批配置，审批人非空时保存到Redis缓存
     * 
     * @param taskId 任务ID
     * @return TaskApprovalConfigDTO 构建好的配置对象
     */
    public TaskApprovalConfigDTO buildConfigByTaskId(String taskId) {
        // Rebuilds the same DTO as buildConfig without a listener: task, BPMN node and execution
        // are fetched by id, the extension flags come from the node attributes and the org code
        // from a process variable.
        try {
            log.debug("【审批配置构建】开始根据taskId实时构建审批配置, taskId: {}", taskId);
            
            // 2. 根据taskId获取Task对象
            TaskQuery taskQuery = taskService.createTaskQuery().taskId(taskId);
            // singleResult returns null for an unknown id or for a task that is no longer active,
            // since the query covers runtime tasks only.
            Task task = taskQuery.singleResult();
            
            if (task == null) {
                log.warn("【审批配置构建】任务不存在, taskId: {}", taskId);
                return null;
            }
            
            // 3. 从Task中获取基础信息
            String processInstanceId = task.getProcessInstanceId();
            String taskDefinitionKey = task.getTaskDefinitionKey();
            String taskName = task.getName();
            
            // 4. 根据processDefinitionId获取BpmnModel
            String processDefinitionId = task.getProcessDefinitionId();
            BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
            
            // 5. 根据taskDefinitionKey从BpmnModel中获取UserTask节点信息
            FlowElement flowElement = bpmnModel.getFlowElement(taskDefinitionKey);
            // instanceof also rejects a null lookup, so a key missing from the model returns null
            // here instead of throwing.
            if (!(flowElement instanceof UserTask)) {
                log.warn("【审批配置构建】节点不是用户任务节点, taskDefinitionKey: {}", taskDefinitionKey);
                return null;
            }
            UserTask userTask = (UserTask) flowElement;
            
            // 6. 获取Execution对象（用于表达式评估）
            Execution execution = runtimeService.createExecutionQuery()
                    .executionId(task.getExecutionId())
                    .singleResult();
            // The execution stays null when none is found; the DelegateExecution expression path
            // then logs a warning and evaluates nothing. The cast works because Flowable's
            // execution entity also implements DelegateExecution.
            DelegateExecution delegateExecution = null;
            if (execution != null) {
                delegateExecution = (DelegateExecution) execution;
            }
            
            // 7. 构建 TaskApprovalConfigDTO 并设置基础字段
            TaskApprovalConfigDTO config = new TaskApprovalConfigDTO();
            config.setProcessInstanceId(processInstanceId);
            config.setTaskDefinitionKey(taskDefinitionKey);
            config.setTaskName(taskName);
            config.setTaskId(taskId);

            // 8. 获取任务的审批人类型
            String approverType = getApproverType(userTask);

            // 9. 获取审批人ID列表
            String approverIds = getApproverIds(userTask);

            // 设置审批人类型
            config.setApproverType(approverType);

            log.debug("【审批配置构建】任务审批人类型: {}, 审批人ID列表: {}", approverType, approverIds);
            
            // 10. 构建扩展配置对象
            JSONObject json = buildExtendConfigJson(userTask);
            // buildExtendConfigJson returns null when the node carries none of the six attributes,
            // leaving every flag unset.
            if (json != null) {
                config.setExtendConfigJson(json.toJSONString());
                config.setIsSkipAssigneeEmpty(json.getBoolean("isSkipAssigneeEmpty"));
                config.setIsSkipApproval(json.getBoolean("isSkipApproval"));
                config.setIsSkipAssigneeOnePersion(json.getBoolean("isSkipAssigneeOnePersion"));
                config.setIsAssignedByPreviousNode(json.getBoolean("isAssignedByPreviousNode"));
                config.setIsEmptyAssignedByPreviousNode(json.getBoolean("isEmptyAssignedByPreviousNode"));
                config.setSameMode(json.getInteger("sameMode"));
            }
            
            // 11. 尝试从流程变量中获取机构编码
            String sysOrgCode = null;
            try {
                // sys_org_code matters only for position-type approvers; a missing variable or a
                // failed read leaves it null, which makes the position lookup return no users.
                Object orgCodeObj = runtimeService.getVariable(task.getExecutionId(), "sys_org_code");
                if (orgCodeObj != null) {
                    sysOrgCode = orgCodeObj.toString();
                }
            } catch (Exception e) {
                log.debug("【审批配置构建】获取机构编码失败: {}", e.getMessage());
            }

            // 12. 构建 cachedUserIds 字段
            List<String> cachedUserIds = null;
            // Same gate as in buildConfig: only mapped groupType values with non-empty candidate
            // groups trigger a user lookup.
            if (oConvertUtils.isNotEmpty(approverType) && oConvertUtils.isNotEmpty(approverIds)) {
                String approverTypeTable = getApproverTableName(approverType);
                if (StringUtils.isNotEmpty(approverTypeTable)) {
                    cachedUserIds = resolveCachedUserIds(approverTypeTable, approverIds, sysOrgCode);
                    log.debug("【审批配置构建】成功获取用户ID列表, 数量: {}", cachedUserIds != null ? cachedUserIds.size() : 0);
                }
            }

            // 13. 获取审批人详细信息列表
            List<ApproverDetailDTO> approverDetails = resolveApproverDetails(
                    approverType, approverIds, userTask, delegateExecution, cachedUserIds);
            // delegateExecution is typed DelegateExecution, so the call binds to the overload that
            // uses ExtSystemOaMapper batch queries and evaluates expressions in a fresh command
            // context.
            config.setApproverUserDetails(approverDetails);

            // 14. 构建 cachedUserIds 和 cachedUserNames
            List<String> userIds = new ArrayList<>();
            List<String> userNames = new ArrayList<>();
            if (approverDetails != null) {
                for (ApproverDetailDTO detail : approverDetails) {
                    userIds.add(detail.getUsername());
                    userNames.add(detail.getRealname());
                }
            }
            config.setCachedUserIds(userIds);
            config.setCachedUserNames(userNames);
            
            // 15. 保存配置到Redis
            if(!approverDetails.isEmpty()){
                 // An empty approver list is not cached, so a later read of this task's key still
                 // finds the earlier value or nothing; the config is returned to the caller either
                 // way.
                 saveConfig(taskId, config);
            }


            // 16. 返回构建好的配置对象
            log.debug("【审批配置构建】成功构建审批配置, taskId: {}, taskKey: {}, 审批人数量: {}",
                    taskId, taskDefinitionKey, approverDetails.size());
            return config;
            
        } catch (Exception e) {
            log.error("【审批配置构建】根据taskId构建审批配置失败, taskId: {}, error: {}", 
                    taskId, e.getMessage(), e);
            // Any failure after the task lookup, including a missing BPMN model, ends here with
            // null and no Redis write.
            return null;
        }
    }

    /**
     * 根据任务实际的候选人修正审批配置：
     * 如果当前任务实际已有候选人，则根据候选人补全审批人，
     * 刷新 approverUserDetails、cachedUserIds、cachedUserNames。
     * @param config 已存在的空或非空配置
     * @param taskId 当前任务ID
     * @return 修正后（若需要）的配置对象
     */
    public TaskApprovalConfigDTO refreshCandidateUsers(TaskApprovalConfigDTO config, String taskId) {
        // Rewrites the approver lists from the task's live candidate identity links. Nothing is
        // written to Redis here, so a caller that wants the refreshed config kept must pass it to
        // saveConfig.
        try {
            Task task = taskService.createTaskQuery().taskId(taskId).singleResult();
            if (task == null) {
                return config;
            }
            // 获取任务的候选人/候选组
            List<org.flowable.identitylink.api.IdentityLink> links = taskService.getIdentityLinksForTask(taskId);
            // LinkedHashSet keeps the link order and drops repeated user ids before the batch
            // query.
            Set<String> candidateUsers = new LinkedHashSet<>();
            // Records whether any candidate group exists; only then are the approvers already in
            // the config kept alongside the direct candidates.
            boolean hasCandidateGroup = false;
            for (org.flowable.identitylink.api.IdentityLink link : links) {
                // Only candidate links count; links of any other type are skipped.
                if (!"candidate".equals(link.getType())) {
                    continue;
                }
                if (oConvertUtils.isNotEmpty(link.getUserId())) {
                    candidateUsers.add(link.getUserId());
                } else if (oConvertUtils.isNotEmpty(link.getGroupId())) {
                    hasCandidateGroup = true;
                }
            }
            // Without direct candidate users the config is returned unchanged, which may be null.
            if (candidateUsers.isEmpty()) {
                return config;
            }
            // A null config is replaced by a fresh one carrying only the task's basic fields, so
            // from here on the caller receives a non-null object.
            if (config == null) {
                config = new TaskApprovalConfigDTO();
                config.setProcessInstanceId(task.getProcessInstanceId());
                config.setTaskDefinitionKey(task.getTaskDefinitionKey());
                config.setTaskName(task.getName());
                config.setTaskId(taskId);
            }
            // Keyed by username with putIfAbsent so each user appears once and the first entry
            // wins.
            Map<String, ApproverDetailDTO> detailMap = new LinkedHashMap<>();
            // With a candidate group, the existing approvers go in first and keep their original
            // details; without one, the list is replaced by the direct candidates alone. Example:
            // existing [carol, alice], links alice and bob plus a group, result [carol, alice,
            // bob].
            if (hasCandidateGroup && config.getApproverUserDetails() != null) {
                for (ApproverDetailDTO detail : config.getApproverUserDetails()) {
                    detailMap.putIfAbsent(detail.getUsername(), detail);
                }
            }
            // Candidate user ids are resolved in one call by name; values matching no user drop
            // out of the result.
            List<UserAccountInfo> users = sysBaseAPI.queryUserByNames(candidateUsers.toArray(new String[0]));
            if (users != null) {
                for (UserAccountInfo u : users) {
                    ApproverDetailDTO detail = new ApproverDetailDTO();
                    detail.setUsername(u.getUsername());
                    detail.setRealname(u.getRealname());
                    detailMap.putIfAbsent(u.getUsername(), detail);
                }
            }
            List<ApproverDetailDTO> details = new ArrayList<>(detailMap.values());
            List<String> userIds = new ArrayList<>();
            List<String> userNames = new ArrayList<>();
            for (ApproverDetailDTO detail : details) {
                userIds.add(detail.getUsername());
                userNames.add(detail.getRealname());
            }
            // All three lists are set from the same ordered values, so their indexes line up.
            config.setApproverUserDetails(details);
            config.setCachedUserIds(userIds);
            config.setCachedUserNames(userNames);
        } catch (Exception e) {
            // On failure the config is returned in whatever state it reached; a config created
            // above comes back with only its basic fields.
            log.warn("【审批配置修正】读取任务实际候选人失败, taskId: {}, error: {}", taskId, e.getMessage());
        }
        return config;
    }

    /**
     * 根据审批人类型和审批人ID列表构建 ApproverDetailDTO 列表
     * 候选人通过 ISysBaseAPI 查询，审批人ID列表通过 ExtSystemOaMapper 批量查询
     * 支持候选人配置和表达式的处理
     * 
     * @param approverType 审批人类型
     * @param approverIds 审批人ID列表（逗号分隔）
     * @param userTask UserTask 节点信息（可为 null，此时不读取候选人）
     * @param delegateExecution DelegateExecution 对象（用于表达式评估）
     * @param cachedUserIds 缓存的用户ID列表
     * @return List<ApproverDetailDTO> 审批人详细信息列表
     */
    private List<ApproverDetailDTO> resolveApproverDetails(String approverType, String approverIds, UserTask userTask, 
            DelegateExecution delegateExecution, List<String> cachedUserIds) {
        // Same two-stage merge as the DelegateTask overload, but type-based users are fetched in
        // two batch queries instead of per-entry calls.
        List<ApproverDetailDTO> approverDetails = new ArrayList<>();
        
        try {
            // 1. 从 userTask 和 delegateExecution 中获取候选人列表
            if (userTask != null) {
                List<String> candidateUsers = getCandidateUsers(userTask);
                boolean hasCandidateUsers = candidateUsers != null && !candidateUsers.isEmpty();
                if (hasCandidateUsers) {
                    // 检查是否是表达式
                    boolean isExpressionCandidate = isExpressionCandidate(candidateUsers);
                    if (isExpressionCandidate) {
                        // 如果存在表达式，以表达式的候选人为准
                        List<String> expressionCandidateUsers = evaluateCandidateExpression(candidateUsers, delegateExecution);
                        if (expressionCandidateUsers != null) {
                            // 遍历候选用户列表，查询每个用户的详细信息
                            for (String username : expressionCandidateUsers) {
                                ApproverDetailDTO detail = findApproverDetail(username);
                                if (detail != null) {
                                    approverDetails.add(detail);
                                }
                            }
                        }
                    } else {
                        // 如果不是表达式，直接使用原始候选人列表
                        // 遍历候选用户列表，查询每个用户的详细信息
                        for (String username : candidateUsers) {
                            ApproverDetailDTO detail = findApproverDetail(username);
                            if (detail != null) {
                                approverDetails.add(detail);
                            }
                        }
                    }
                }
            }
            
            // 2. 根据审批人类型和ID获取用户信息
            if (oConvertUtils.isNotEmpty(approverType) && oConvertUtils.isNotEmpty(approverIds)) {
                // 使用缓存的用户ID列表
                List<String> userIds = cachedUserIds;
                
                // cachedUserIds may contain ids or usernames, so the same list goes to both the id
                // query and the username query and the results are concatenated, id matches first.
                if (userIds != null && !userIds.isEmpty()) {
                    // 根据用户ID和用户名批量查询用户详细信息
                    List<UserAccountInfo> batchUsers = new ArrayList<>(getExtSystemOaMapper().getUsersByIds(userIds));
                    batchUsers.addAll(getExtSystemOaMapper().getUsersByUsernames(userIds));
                    
                    if (!batchUsers.isEmpty()) {
                        // 将用户信息转换为 ApproverDetailDTO（按用户名去重）
                        Set<String> usernameSet = new LinkedHashSet<>();
                        // Usernames from the candidate stage seed the set, so a user returned by
                        // both queries or already listed as a candidate is added once. Example:
                        // candidates [alice], id query [bob], name query [bob, dave] gives [alice,
                        // bob, dave].
                        approverDetails.forEach(item -> usernameSet.add(item.getUsername()));
                        
                        for (UserAccountInfo userInfo : batchUsers) {
                            String username = userInfo.getUsername();
                            if (usernameSet.add(username)) {
                                ApproverDetailDTO detail = new ApproverDetailDTO();
                                detail.setUsername(username);
                                detail.setRealname(userInfo.getRealname());
                                approverDetails.add(detail);
                            }
                        }
                    }
                }
            }
            
            log.debug("【审批人信息查询】查询到 {} 个审批人", approverDetails.size());
            
        } catch (Exception e) {
            // Mapper or expression failures keep the entries collected before the error.
            log.error("【审批人信息查询】获取审批人详细信息失败: {}", e.getMessage(), e);
            // 如果获取失败，返回已获取的列表，不影响主流程
        }
        
        return approverDetails;
    }
    
    /**
     * 根据用户名查找审批人详细信息
     * 
     * @param username 用户名
     * @return ApproverDetailDTO 审批人详细信息，如果查询失败返回 null
     */
    private ApproverDetailDTO findApproverDetail(String username) {
        // Tries the value as a username first and then as an id, the reverse of the order used in
        // step 2 of the DelegateTask resolveApproverDetails.
        try {
            // 使用 getUserByName 查询用户（通过用户名查询）
            LoginUser loginUser = sysBaseAPI.getUserByName(username);

            if (loginUser == null) {
                // 如果根据 username 查询不到，尝试根据 id 查询
                loginUser = sysBaseAPI.getUserById(username);
            }

            // Null tells callers to skip this value; they do not log the miss.
            if (loginUser == null) {
                return null;
            }

            ApproverDetailDTO detail = new ApproverDetailDTO();
            detail.setUsername(loginUser.getUsername());
            detail.setRealname(loginUser.getRealname());
            return detail;
        } catch (Exception e) {
            // Lookup errors are downgraded to a warning and treated like a missing user.
            log.warn("【审批人信息查询】获取用户详细信息失败, username: {}, error: {}", username, e.getMessage());
            return null;
        }
    }

    /**
     * 获取审批人表名
     * 审批人类型到表名的映射：position -> sys_position, dept -> sys_depart, deptPosition -> sys_depart_post, role -> sys_role
     * 
     * @param approverType 审批人类型
     * @return String 表名，如果类型不支持则返回 null
     */
    private String getApproverTableName(String approverType) {
        // Only these four groupType values have a table; any other value yields null and disables
        // type-based resolution in both builders.
        if ("position".equals(approverType)) {
            return "sys_position";
        } else if ("dept".equals(approverType)) {
            return "sys_depart";
        } else if ("deptPosition".equals(approverType)) {
            return "sys_depart_post";
        } else if ("role".equals(approverType)) {
            return "sys_role";
        }
        return null;
    }
    
    /**
     * 根据审批人类型和审批人ID列表字符串，获取用户ID列表
     * 
     * @param formTableCode 审批人类型（表名，如 sys_user、sys_depart、sys_depart_post、sys_role、sys_position）
     * @param dataId 审批人ID列表，多个用逗号分隔
     * @param sysOrgCode 机构编码
     * @return List<String> 用户ID列表，如果无法获取则返回 null
     */
    private List<String> resolveCachedUserIds(String formTableCode, String dataId, String sysOrgCode) {
        // Splits the comma-separated ids without trimming, so spaces next to commas stay part of
        // each id. Returns null for empty input, an unmatched table name or a failed role or
        // position lookup.
        List<String> userIds = null;
        
        if (oConvertUtils.isNotEmpty(dataId)) {
            if("sys_user".equalsIgnoreCase(formTableCode)){
                userIds = Arrays.asList(dataId.split(","));
            }else if("sys_depart".equalsIgnoreCase(formTableCode)){
                List<String> deptIds = Arrays.asList(dataId.split(","));
                // Department ids are expanded into the user ids returned by ISysBaseAPI;
                // exceptions here are not caught and propagate to the caller.
                userIds = sysBaseAPI.queryUserIdsByDeptIds(deptIds);
            }else if("sys_depart_post".equalsIgnoreCase(formTableCode)){
                List<String> deptIds = Arrays.asList(dataId.split(","));
                // The values come from queryUsernameByDepartPositIds; both resolveApproverDetails
                // overloads try each entry as an id and as a username, so either form resolves. As
                // with departments, exceptions propagate.
                userIds = sysBaseAPI.queryUsernameByDepartPositIds(deptIds);
            }else if("sys_role".equalsIgnoreCase(formTableCode)){
                // Role and position lookups catch their own exceptions and fall back to null, so a
                // failure there only drops the type-based approvers.
                try {
                    List<String> roleIdList = Arrays.asList(dataId.split(","));
                    userIds = sysBaseAPI.queryUserIdsByRoleds(roleIdList);
                } catch (Exception e){
                    log.error("根据角色查询用户失败: {}", e.getMessage(), e);
                    userIds = null;
                }
            }else if("sys_position".equalsIgnoreCase(formTableCode)){
                try {
                    List<String> positionIds = Arrays.asList(dataId.split(","));
                    // Position users are scoped to one organization; without sysOrgCode no query
                    // runs and the result is null.
                    if (oConvertUtils.isNotEmpty(sysOrgCode)) {
                        userIds = getExtSystemOaMapper().getUsernamesByOrgCodeAndPositionIds(sysOrgCode, positionIds);
                    } else {
                        log.info("根据职级获取用户时，机构编码为空，无法查询");
                        userIds = null;
                    }
                } catch (Exception e){
                    log.error("根据职级查询用户失败: {}", e.getMessage(), e);
                    userIds = null;
                }
            }
        }
        
        return userIds;
    }

    /**
     * 获取任务的审批人类型
     * 从节点属性中获取 groupType 的值，如果为空则返回null
     * 
     * @param userTask UserTask 节点信息
     * @return String 审批人类型，如果为空则返回null
     */
    private String getApproverType(UserTask userTask) {
        // Reads the first value of the node's groupType extension attribute; null when the node or
        // the attribute is absent.
        if (userTask == null) {
            return null;
        }
        
        Map<String, List<ExtensionAttribute>> attrMap = userTask.getAttributes();
        List<ExtensionAttribute> groupTypeList = attrMap.get("groupType");
        if (groupTypeList != null && !groupTypeList.isEmpty()) {
            return groupTypeList.get(0).getValue();
        }
        return null;
    }
    
    /**
     * 获取任务的审批人ID列表
     * 从节点中获取 candidateGroups，如果不存在则返回null
     * 
     * @param userTask UserTask 节点信息
     * @return String 审批人ID列表，多个用逗号分隔，如果不存在则返回null
     */
    private String getApproverIds(UserTask userTask) {
        if (userTask == null) {
            return null;
        }
        
        List<String> groups = userTask.getCandidateGroups();
        // Example: groups [r1, r2] become r1,r2, the form that the comma split in
        // resolveCachedUserIds expects.
        return groups != null ? String.join(",", groups) : null;
    }

    /**
     * 获取候选用户列表
     * 
     * @param userTask UserTask 节点信息，用于获取候选人的配置信息
     * @return List<String> 候选用户列表，如果为空则返回空集合
     */
    private List<String> getCandidateUsers(UserTask userTask) {
        if (userTask == null) {
            return Collections.emptyList();
        }
        
        // Never returns null, so callers can test emptiness directly.
        List<String> candidateUsers = userTask.getCandidateUsers();
        return candidateUsers != null ? candidateUsers : Collections.emptyList();
    }
    
    /**
     * 检查候选人是否是表达式格式
     * 
     * @param candidateUsers 候选人列表
     * @return boolean 是否是表达式格式
     */
    private boolean isExpressionCandidate(List<String> candidateUsers) {
        if (candidateUsers == null || candidateUsers.isEmpty()) {
            return false;
        }
        
        // Only the first entry decides; a list like [alice, ${x}] is treated as plain names.
        String firstCandidate = candidateUsers.get(0);
        if (StringUtils.isEmpty(firstCandidate)) {
            return false;
        }
        
        // Both markers only need to appear somewhere in the string, so a value such as pre${x}post
        // also counts; #{...} syntax is not detected.
        boolean hasExpression = firstCandidate.contains("${") && firstCandidate.contains("}");
        if (hasExpression) {
            log.debug("【表达式格式检查】检测到表达式格式: {}", firstCandidate);
        }
        return hasExpression;
    }
    
    /**
     * 从表达式中获取候选人
     *
     * @return 候选人
     */
    private List<String> evaluateCandidateExpression(List<String> candidateUsers, DelegateTask delegateTask) {
        // Re-checks the expression form, so a call with plain names returns null.
        if (isExpressionCandidate(candidateUsers)) {
            if (delegateTask == null) {
                log.warn("【表达式处理】delegateTask 为空，无法执行候选人表达式");
                return null;
            }
            // Only the first entry is evaluated.
            String exp = candidateUsers.get(0);
            Object result = evaluateExpression(exp, delegateTask);
            log.info("候选人是表达式的情况，表达式：{}，结果：{}", exp, result);
            // A List result is cast without checking element types; a non-String element fails
            // later when the caller iterates it. Results of any other type, such as a number, give
            // null.
            if (result instanceof List) {
                return (List<String>)result;
            } else if (result instanceof String) {
                // A String result is split on commas, as in the DelegateExecution overload, so
                // "a,b" becomes two lookups.
                return Arrays.asList(String.valueOf(result).split(","));
            }
        }
        return null;
    }
    
    private Object evaluateExpression(String expressionString, DelegateTask delegateTask) {
        log.info("--【注意:: 动态执行流程表达式】--- expressionString = {}， delegateTask = {}", expressionString, delegateTask);
        // Takes the engine configuration from the current command context, so this overload
        // depends on the engine running a command, as inside a task listener; its exceptions
        // propagate to resolveApproverDetails.
        ExpressionManager expressionManager = CommandContextUtil.getProcessEngineConfiguration().getExpressionManager();

        Expression expression = expressionManager.createExpression(expressionString);
        // Variables in the expression are resolved against the task as the variable container.
        return expression.getValue(delegateTask);
    }

    private List<String> evaluateCandidateExpression(List<String> candidateUsers, DelegateExecution delegateExecution) {
        // Mirrors the DelegateTask version; a String result becomes a list either way, e.g. u1,u2
        // gives [u1, u2] and u1 gives [u1].
        if (isExpressionCandidate(candidateUsers)) {
            if (delegateExecution == null) {
                log.warn("【表达式处理】delegateExecution 为空，无法执行候选人表达式");
                return null;
            }
            String exp = candidateUsers.get(0);
            Object result = evaluateExpression(exp, delegateExecution);
            log.debug("【表达式处理】候选人表达式执行结果，表达式：{}，结果：{}", exp, result);
            if (result instanceof List) {
                return (List<String>) result;
            } else if (result instanceof String) {
                String resultStr = String.valueOf(result);
                // 支持多个候选人（逗号分隔）
                if (resultStr.contains(",")) {
                    return Arrays.asList(resultStr.split(","));
                }
                return Collections.singletonList(resultStr);
            }
        }
        return null;
    }

    /**
     * 通过命令执行器在命令上下文中执行表达式
     */
    private Object evaluateExpression(String expressionString, DelegateExecution delegateExecution) {
        try {
            // Wraps evaluation in a command so a command context exists even outside engine
            // execution, as when called from buildConfigByTaskId; if the configuration is not a
            // ProcessEngineConfigurationImpl the cast fails and the catch below returns null.
            ProcessEngineConfigurationImpl configImpl = 
                (ProcessEngineConfigurationImpl) processEngineConfiguration;
            return configImpl.getCommandExecutor().execute((CommandContext commandContext) -> {
                log.info("--【注意:: 动态执行流程表达式】--- expressionString = {}， delegateExecution = {}", 
                    expressionString, delegateExecution);
                
                ExpressionManager expressionManager = configImpl.getExpressionManager();
                Expression expression = expressionManager.createExpression(expressionString);
                return expression.getValue(delegateExecution);
            });
        } catch (Exception e) {
            // Returning null makes evaluateCandidateExpression return null, so a failing
            // expression contributes no candidates instead of aborting the build.
            log.error("【表达式执行】执行表达式失败: {}, error: {}", expressionString, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 构建扩展配置 JSONObject
     * 从节点属性中获取 isSkipAssigneeEmpty 等配置，构建 JSONObject
     * 
     * @param userTask UserTask 节点信息
     * @return JSONObject 扩展配置对象，如果获取失败或为空则返回 null
     */
    private JSONObject buildExtendConfigJson(UserTask userTask) {
        try {
            // userTask is non-null here because the only caller checks the node type first; each
            // of the six keys is added only when present.
            Map<String, List<ExtensionAttribute>> attrMap = userTask.getAttributes();
            JSONObject json = new JSONObject();
            
            // 获取 isSkipAssigneeEmpty 配置
            putExtensionAttribute(attrMap, "isSkipAssigneeEmpty", json);
            
            // 获取 isSkipApproval 配置
            putExtensionAttribute(attrMap, "isSkipApproval", json);
            
            // 获取 isSkipAssigneeOnePersion 配置
            putExtensionAttribute(attrMap, "isSkipAssigneeOnePersion", json);
            
            // 获取 isAssignedByPreviousNode 配置
            putExtensionAttribute(attrMap, "isAssignedByPreviousNode", json);
            
            // 获取 isEmptyAssignedByPreviousNode 配置
            putExtensionAttribute(attrMap, "isEmptyAssignedByPreviousNode", json);
            
            // 获取 sameMode 配置
            putExtensionAttribute(attrMap, "sameMode", json);
            
            // An empty object becomes null so callers can skip the flag copying with one null
            // check.
            return json.isEmpty() ? null : json;
        } catch (Exception e) {
            log.warn("【扩展配置获取】获取扩展配置失败: {}", e.getMessage());
            return null;
        }
    }
    
    /**
     * 从扩展属性中读取值并放入 JSONObject
     * 根据值类型自动转换为布尔值、整数或字符串
     * 
     * @param attrMap 属性Map
     * @param attrName 属性名
     * @param json 目标JSONObject
     */
    private void putExtensionAttribute(Map<String, List<ExtensionAttribute>> attrMap, String attrName, JSONObject json) {
        List<ExtensionAttribute> attrList = attrMap.get(attrName);
        if (attrList != null && !attrList.isEmpty()) {
            // Only the first value of a repeated attribute is used.
            String value = attrList.get(0).getValue();
            // 尝试转换为布尔值
            if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                // Conversion is by text: true or false in any case become Boolean, digit-only text
                // such as 2 becomes Integer, and anything else, including -1, stays a String. A
                // digit run beyond the int range throws NumberFormatException, which
                // buildExtendConfigJson turns into null for all flags.
                json.put(attrName, Boolean.parseBoolean(value));
            } else if (value.matches("\\d+")) {
                // 如果是数字，转换为整数
                json.put(attrName, Integer.parseInt(value));
            } else {
                // 其他情况直接放入字符串
                json.put(attrName, value);
            }
        }
    }

    /**
     * 删除任务审批配置
     * 从 Redis 中删除指定的任务审批配置
     * 
     * @param taskId 任务ID
     */
    public void deleteConfig(String taskId) {
        try {
            // 当前任务的key
            String key = CONFIG_KEY_PREFIX + "current:" + taskId;
            
            // Removes only the current:taskId key written by saveConfig; deleting a key that is
            // absent is not an error.
            redisTemplate.delete(key);
            
            log.debug("【审批配置删除】删除当前任务审批配置成功, key: {}, taskId: {}", key, taskId);
        } catch (Exception e) {
            log.error("【审批配置删除】删除当前任务审批配置失败, taskId: {}, error: {}", 
                    taskId, e.getMessage(), e);
        }
    }

    /**
     * 保存任务审批配置到Redis（只保存当前taskId的最新配置，不累加历史）
     * 
     * @param taskId 任务ID
     * @param config 配置对象
     */
    public void saveConfig(String taskId, TaskApprovalConfigDTO config) {
        // Each save replaces the whole value and restarts the 7-day expiry, so a config lives 7
        // days after its last save. Redis errors are logged, not thrown, so callers cannot tell
        // whether the write succeeded.
        try {
            // 使用 taskId 作为 key（只保存当前任务的最新配置）
            String key = CONFIG_KEY_PREFIX + "current:" + taskId;
            
            // 完全覆盖当前任务的配置，过期时间7天
            redisTemplate.opsForValue().set(key, JSON.toJSONString(config), CONFIG_EXPIRE_DAYS, TimeUnit.DAYS);
        } catch (Exception e) {
            log.error("【审批配置存储】保存当前任务审批配置到Redis失败, taskId: {}, error: {}", 
                    taskId, e.getMessage(), e);
        }
    }

    /**
     * 获取当前任务的审批配置
     * 从 Redis 中获取当前 taskId 对应的最新配置
     * 
     * @param taskId 任务ID
     * @return TaskApprovalConfigDTO 配置对象，如果不存在返回 null
     */
    public TaskApprovalConfigDTO getConfig(String taskId) {
        try {
            // 使用 taskId 获取配置
            String key = CONFIG_KEY_PREFIX + "current:" + taskId;
            // The value is the JSON string written by saveConfig and is parsed back with fastjson;
            // an expired or deleted key gives null.
            Object value = redisTemplate.opsForValue().get(key);
            
            if (value == null) {
                return null;
            }
            
            // 反序列化配置对象
            return JSON.parseObject(value.toString(), TaskApprovalConfigDTO.class);
        } catch (Exception e) {
            // A value that cannot be read or parsed as the DTO is logged and reported as absent.
            log.error("【审批配置获取】从Redis获取当前任务审批配置失败, taskId: {}, error: {}", 
                    taskId, e.getMessage(), e);
            return null;
        }
    }

    /**
     * 构建 Redis Key
     * 
     * @param processInstanceId 流程实例ID
     * @param taskDefinitionKey 任务节点定义Key
     * @return String Redis Key
     */
    private String buildConfigKey(String processInstanceId, String taskDefinitionKey) {
        // Produces processInstanceId:taskDefinitionKey under the same prefix, e.g. the prefix
        // followed by p1:approve, a layout distinct from the current:taskId keys used by save, get
        // and delete.
        return CONFIG_KEY_PREFIX + processInstanceId + ":" + taskDefinitionKey;
    }
}

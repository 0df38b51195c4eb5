package org.jeecg.modules.extbpm.listener.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.delegate.Expression;
import org.flowable.common.engine.impl.el.ExpressionManager;
import org.flowable.engine.HistoryService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.flowable.task.service.delegate.DelegateTask;
import org.flowable.task.service.delegate.TaskListener;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.constant.BpmConstants;
import org.jeecg.modules.extbpm.listener.task.Enum.SameModelEnums;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;
import org.jeecg.modules.extbpm.process.service.impl.TemporaryVariableService;

/**
 * 任务监听：
 * 审批节点自动跳过
 * 自动签收代办人
 * 由上一节点指定审批人
 */
@Slf4j
public class TaskSkipApprovalListener implements TaskListener {

    /**
     * These service beans are fetched from the Spring context once, when the class is initialised,
     * and every listener instance shares them; the two fields below are fetched again for each new
     * instance.
     */
    private static ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
    private static IExtActBpmLogService extActBpmLogService = SpringContextUtils.getBean(IExtActBpmLogService.class);
    protected static RuntimeService runtimeService = SpringContextUtils.getBean(RuntimeService.class);
    protected static TemporaryVariableService temporaryVariableService = SpringContextUtils.getBean(TemporaryVariableService.class);
    private static TaskService taskService = SpringContextUtils.getBean(TaskService.class);
    private static HistoryService historyService = SpringContextUtils.getBean(HistoryService.class);
    private static RepositoryService repositoryService = SpringContextUtils.getBean(RepositoryService.class);
    /**
     * An instance-level ISysBaseAPI reference, used for the group-to-user lookups in
     * getTaskAssigneeUserIds and for the id lookup in the one-person claim, while the static
     * sysBaseAPI serves name, department and department-head lookups.
     */
    private ISysBaseAPI baseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
    /**
     * Used only by the position branch of getTaskAssigneeUserIds, which needs an organisation code
     * as well as position ids.
     */
    private org.jeecg.modules.extbpm.process.mapper.ExtSystemOaMapper extSystemOaMapper = SpringContextUtils.getBean(org.jeecg.modules.extbpm.process.mapper.ExtSystemOaMapper.class);

    /**
     * 重写父类TaskListener.notify方法
     *
     * @param delegateTask 当前任务
     */
    @Override
    public void notify(DelegateTask delegateTask) {
        log.info("---进入审批节点，自动跳过和签收监听---");

        // 驳回落点任务：短路所有自动跳过逻辑，保持待办暴露
        try {
            // The node a rejection landed on stays a plain to-do item when the BPM status equals
            // the return status and CURRENT_REJECT_NODE_KEY names this node: none of the claim,
            // skip or assignment steps below run. Any error while reading these variables is
            // logged and ignored, and notify carries on with the normal steps.
            Object bpmStatus = delegateTask.getVariable(ProcessConstants.BPM_STATUS_KEY);
            if (bpmStatus != null && ProcessConstants.BPM_STATUS_RETURN.equals(bpmStatus)) {
                String rejectNodeKey = delegateTask.getVariable("CURRENT_REJECT_NODE_KEY", String.class);
                if (rejectNodeKey != null && rejectNodeKey.equals(delegateTask.getTaskDefinitionKey())) {
                    log.debug("[TaskSkipApprovalListener] 驳回落点任务触发短路，跳过自动逻辑 taskKey={} procInstId={}",
                            delegateTask.getTaskDefinitionKey(), delegateTask.getProcessInstanceId());
                    return;
                }
            }
        } catch (Exception ex) {
            log.warn("[TaskSkipApprovalListener] 驳回短路判定异常(不影响后续逻辑): {}", ex.getMessage());
        }
        
        // 检查当前节点是否已配置首节点自动完成监听器，配置了则跳过本监听器
        if (shouldSkipListener(delegateTask)) {
            // When the node also carries TaskCreatedAutoSubmitListener, that listener handles the
            // task, so this one returns before touching it and the task cannot be completed twice.
            log.warn("【监听器冲突】当前节点已配置首节点自动完成监听器，" +
                    "跳过 [审批节点和审批人与发起人为同一人时自动处理监听]，避免重复执行，" +
                    "taskKey={}", delegateTask.getTaskDefinitionKey());
            return;
        }

        // 获取任务定义的key
        String taskDefinitionKey = delegateTask.getTaskDefinitionKey();
        // 获取流程定义id
        String processDefinitionId = delegateTask.getProcessDefinitionId();
        // 获取流程实例id
        String processInstanceId = delegateTask.getProcessInstanceId();
        // 获取机构编号
        String sysOrgCode = delegateTask.getVariable("sys_org_code", String.class);

        // sys_org_code matters only for position-type approvers, whose users are looked up within
        // one organisation; a missing code makes those lookups return null.
        log.info("【审批自动跳过和签收监听】当前节点：{}，流程实例ID：{}，流程定义ID：{}，机构编码：{}", 
                taskDefinitionKey, processInstanceId, processDefinitionId, sysOrgCode);

        // 通过流程定义id获取BpmnModel对象
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
        // 从主流程获取当前节点元素
        org.flowable.bpmn.model.FlowElement flowElement = bpmnModel.getMainProcess().getFlowElement(taskDefinitionKey);
        // 判断任务节点是否是UserTask
        if (flowElement instanceof UserTask userTask) {

            // 定义跳过节点的条件标识
            JSONObject json = this.parseTaskExtendJson(userTask);            // 解析taskExtendJson扩展属性
            log.debug("解析到的扩展JSON: {}", json);
            // A node with no taskExtendJson element, or whose value is empty, "null" or
            // "undefined", gets none of the automatic behaviour.
            if (json == null) {
                return;
            }
            // Each setting may be absent from the JSON and then reads as null; every check below
            // requires a non-null true, so an absent setting behaves like false. sameMode is
            // compared with the type values of SameModelEnums.
            Integer sameMode = json.getInteger("sameMode");
            Boolean isSkipAssigneeEmpty = json.getBoolean("isSkipAssigneeEmpty");
            Boolean isEmptyAssignedByPreviousNode = json.getBoolean("isEmptyAssignedByPreviousNode");
            Boolean isSkipApproval = json.getBoolean("isSkipApproval");
            Boolean isSkipAssigneeOnePersion = json.getBoolean("isSkipAssigneeOnePersion");
            Boolean isAssignedByPreviousNode = json.getBoolean("isAssignedByPreviousNode");
            // 申请人
            String applyUserId = delegateTask.getVariable("applyUserId", String.class);
            // 审批人
            String assignee = oConvertUtils.getString(delegateTask.getAssignee(), "");
            // allowSubmitTask becomes true once a step decides to complete the task, and each
            // later skip step tests it first. logContent becomes the opinion text written to the
            // approval log.
            Boolean allowSubmitTask = false;        // 是否允许跳过审批节点
            String logContent = "";
            // 驳回/智能退回后回到该节点时，自动签收给该节点原签收人（会签节点不处理）
            if (StringUtils.isEmpty(assignee) && !isMultiInstanceTask(delegateTask)) {
                // A task counts as returned when the BPM status is the return status or the
                // instance variable REJECT_NODE_BEFORE_SMART_TASK_KEY is set. Only an unassigned,
                // single-instance task in that situation is claimed here, for the user who last
                // finished this node.
                boolean isInReturnFlow = false;
                Object bpmStatusVal = delegateTask.getVariable(ProcessConstants.BPM_STATUS_KEY);
                if (bpmStatusVal != null && ProcessConstants.BPM_STATUS_RETURN.equals(bpmStatusVal)) {
                    isInReturnFlow = true;
                }
                if (!isInReturnFlow) {
                    String smartReturnKey = runtimeService.getVariable(processInstanceId,
                            "REJECT_NODE_BEFORE_SMART_TASK_KEY", String.class);
                    isInReturnFlow = StringUtils.isNotEmpty(smartReturnKey);
                }
                if (isInReturnFlow) {
                    // The lookup takes the latest finished task of this node. If the node was
                    // completed twice, by u1 and then by u2, the task is claimed for u2.
                    String previousAssigneeForNode = getPreviousAssigneeForTask(processInstanceId, taskDefinitionKey);
                    if (StringUtils.isNotEmpty(previousAssigneeForNode)) {
                        log.info("【step.0-恢复签收】智能退回/驳回后回到节点，自动签收给原签收人 taskKey={} previousAssignee={}",
                                taskDefinitionKey, previousAssigneeForNode);
                        // A failed claim is only logged. assignee stays empty, so the later steps
                        // treat the task as unassigned.
                        try {
                            taskService.claim(delegateTask.getId(), previousAssigneeForNode);
                            assignee = previousAssigneeForNode;
                        } catch (Exception e) {
                            log.warn("自动恢复签收失败 taskId={} assignee={} 异常: {}",
                                    delegateTask.getId(), previousAssigneeForNode, e.getMessage());
                        }
                    }
                }
            }

            // 自动签收任务1：当前节点审批人只有一个人时，自动签收
            if (isSkipAssigneeOnePersion != null && isSkipAssigneeOnePersion && !isMultiInstanceTask(delegateTask)) {
                log.info("---进入审批节点逻辑：类型候选人、角色、部门、岗位等如果只有一个人时，自动签收任务---");
                // Candidate users are checked first and the node's groupType only afterwards. A
                // single user from either source is claimed. Countersign nodes never enter this
                // branch.
                Boolean autoSignTask = false;
                String onePersionId = null;
                // 审批人类型
                String approverType = getTaskApproverGroupType(userTask);
                // 审批人id
                String approverIds = getUserTaskCandidateGroupsStr(userTask);
                // 候选人情况
                List<String> candidateUsers = getUserTaskCandidateUsers(userTask);
                // For an expression, only the first candidate entry is evaluated against the task.
                // A List or String result is accepted, and exactly one resulting user counts as a
                // single approver.
                if (this.isExpression(candidateUsers)) {
                    List<String> expressionCandidateUsers = processCandidateUsersExpression(candidateUsers, delegateTask);
                    if (expressionCandidateUsers != null && expressionCandidateUsers.size() == 1) {
                        autoSignTask = true;
                        onePersionId = expressionCandidateUsers.get(0);
                        logContent = "【候选人】审批人只有一个人，自动签收";
                        log.info("---进入逻辑，结果：" + logContent);
                    }
                } else {
                    // A static list must hold exactly one user: [u1] is claimed for u1, while [u1,
                    // u2] leaves the claim to the groupType lookup.
                    if (candidateUsers != null && candidateUsers.size() == 1) {
                        autoSignTask = true;
                        onePersionId = candidateUsers.get(0);
                        logContent = "【候选人】审批人只有一个人，自动签收";
                        log.info("---进入逻辑，结果：" + logContent);
                    }
                }

                // 获取审批类型对应的审批人，仅当未通过候选人签收时生效
                if (!autoSignTask && oConvertUtils.isNotEmpty(approverType)) {
                    // groupType is mapped to the table code that getTaskAssigneeUserIds expects.
                    // Any other value leaves the table null, and no group lookup is made. Steps 3
                    // and 6 repeat the same mapping.
                    String approverTypeTable = null;
                    if ("position".equals(approverType)) {
                        approverTypeTable = "sys_position";
                    } else if ("dept".equals(approverType)) {
                        approverTypeTable = "sys_depart";
                    } else if ("deptPosition".equals(approverType)) {
                        approverTypeTable = "sys_depart_post";
                    } else if ("role".equals(approverType)) {
                        approverTypeTable = "sys_role";
                    }
                    log.info("审批节点，审批用户类型 groupType = " + approverType);
                    if (StringUtils.isNotEmpty(approverTypeTable)) {
                        List<String> userIds = this.getTaskAssigneeUserIds(approverTypeTable, approverIds, sysOrgCode);
                        log.info("【一人自动签收】审批节点，查询到用户 userIds = {}，size:{}", userIds, (userIds == null ? 0 : userIds.size()));
                        if (userIds != null && userIds.size() == 1) {
                            // The single returned entry is tried first as a user id and then as a
                            // username, and the resolved user's username is what gets claimed.
                            LoginUser user = baseApi.getUserById(userIds.get(0));           // 直接通过id查询
                            if (user == null) {
                                user = sysBaseAPI.getUserByName(userIds.get(0));               // 用户名查询
                            }
                            onePersionId = user.getUsername();
                            autoSignTask = true;
                        } else {
                            autoSignTask = false;
                        }
                    }
                }
                // A successful claim updates assignee, so the applicant check and the
                // already-approved check below compare against the claimed user. A failed claim
                // keeps the earlier value.
                if (autoSignTask) {
                    logContent = "审批人只有一个人，自动签收！onePersionId = " + onePersionId;
                    try {
                        log.info("---进入逻辑，结果：" + logContent);
                        taskService.claim(delegateTask.getId(), onePersionId);
                        assignee = onePersionId; // 签收成功后，后续跳过逻辑使用新的assignee
                    } catch (Exception e) {
                        log.warn("自动签收失败，可能任务已不存在，taskId={}, assignee={}, 异常: {}",
                                delegateTask.getId(), onePersionId, e.getMessage());
                    }
                }
            }

            // 自动跳过节点1：撤回任务仅对会签节点按上轮审批结果免审，其余自动跳过逻辑不执行
            if (temporaryVariableService.getVariableWithExpiry(delegateTask.getProcessInstanceId(), "RECALL_PROCESS_TASK_KEY") != null) {
                // While RECALL_PROCESS_TASK_KEY is present in the expiring temporary store, the
                // task came from a recall. A countersign instance is completed when its assignee
                // approved in the previous round, and notify returns here, so none of the later
                // steps run for any recalled task.
                if (this.isMultiInstanceTask(delegateTask)) {
                    allowSubmitTask = tryAutoCompleteIfCountersignApprovedLastRound(
                            delegateTask, json, taskDefinitionKey, assignee);
                    if (allowSubmitTask) {
                        logContent = "同意（上轮已审批通过，免二次审批）";
                        this.submitTask(delegateTask, delegateTask.getId(), assignee, true, logContent);
                    }
                }
                log.info("---当前任务为撤回任务，跳过其余自动跳过逻辑，RECALL_PROCESS_TASK_KEY: {}", temporaryVariableService.getVariableWithExpiry(delegateTask.getProcessInstanceId(), "RECALL_PROCESS_TASK_KEY"));
                return;
            }

            // 自动跳过节点2：当申请人是审批人时，进如此逻辑条件
            if (ObjectUtils.isNotEmpty(assignee) && assignee.equals(applyUserId)) {
                // Applies when the applicant is the approver. sameMode skip completes the task
                // with the opinion 同意. sameMode manager walks the applicant's departments in order
                // and reassigns the task, without completing it, to the first head of the first
                // department that has one. Any other mode leaves allowSubmitTask false, so
                // submitTask just sets the same assignee again.
                if (SameModelEnums.skip.getType().equals(sameMode)) {    // 同意
                    allowSubmitTask = true;
                    logContent = "同意";
                } else if (SameModelEnums.manager.getType().equals(sameMode)) {       // 转交部门领导   只找到第一个领导作为审批人
                    log.info("---进入逻辑：转交部门领导---");
                    List<String> deptIds = sysBaseAPI.getDepartIdsByUsername(assignee);
                    if (ObjectUtils.isNotEmpty(deptIds)) {
                        for (String deptId : deptIds) {
                            List<String> managers = sysBaseAPI.getDeptHeadByDepId(deptId);
                            if (ObjectUtils.isNotEmpty(managers)) {
                                // Only the first head returned for that department is used. If no
                                // department has a head, assignee stays the applicant and the task
                                // remains with them.
                                assignee = managers.get(0);
                                logContent = "系统自动转办";
                                allowSubmitTask = false;        // 需要继续处理这个任务
                                break;
                            }
                        }
                    }
                }
                // With allowSubmitTask false, submitTask only sets the assignee and writes no log.
                // With true, it also completes the task and records the opinion.
                this.submitTask(delegateTask, delegateTask.getId(), assignee, allowSubmitTask, logContent);
            }

            // 自动跳过节点3：审批人为空时，自动跳过审批节点
            if (!allowSubmitTask && isSkipAssigneeEmpty != null && isSkipAssigneeEmpty) {
                // Skips a node whose approver source resolves to nobody. Three cases qualify: an
                // expression candidate that finds no user; a groupType whose lookup returns null
                // or an empty list; or, with no groupType, a node whose assignee attribute is
                // empty.
                log.info("---进入逻辑：审批人为空时自动跳过---");
                // 审批人类型
                String approverType = getTaskApproverGroupType(userTask);
                // 审批人id或对应表中code编号
                String approverIds = getUserTaskCandidateGroupsStr(userTask);
                // 节点指定的审批人
                String taskAssignee = userTask.getAssignee();
                // 候选人情况
                List<String> candidateUsers = userTask.getCandidateUsers();
                // 如果是表达式，不存在候选人时，会自动跳过节点
                if (isExpression(candidateUsers) && !isExpressionDiscoveryPerson(candidateUsers, delegateTask)) {
                    // An expression result that is neither a List nor a String also counts as
                    // finding nobody, so it skips the node as well.
                    allowSubmitTask = true;
                }
                // 不是表达式时，进入下列逻辑...（最后如果审批人查询不到，直接进入下一个节点）
                if (allowSubmitTask == false && !isExpression(candidateUsers)) {
                    // 获取审批类型对应的审批人
                    if (oConvertUtils.isNotEmpty(approverType)) {
                        log.info("审批节点，审批用户类型 groupType = " + approverType);
                        String approverTypeTable = null;
                        if ("position".equals(approverType)) {
                            approverTypeTable = "sys_position";
                        } else if ("dept".equals(approverType)) {
                            approverTypeTable = "sys_depart";
                        } else if ("deptPosition".equals(approverType)) {
                            approverTypeTable = "sys_depart_post";
                        } else if ("role".equals(approverType)) {
                            approverTypeTable = "sys_role";
                        }
                        if (StringUtils.isNotEmpty(approverTypeTable)) {
                            List<String> userIds = this.getTaskAssigneeUserIds(approverTypeTable, approverIds, sysOrgCode);
                            // getTaskAssigneeUserIds also returns null for empty group ids, so a
                            // groupType configured without any group values skips the node as
                            // well.
                            if (userIds == null || userIds.isEmpty() || userIds.size() == 0) {
                                allowSubmitTask = true;
                            }
                        }
                    } else {
                        // 处理指定情况。判断指定对象情况
                        if (StringUtils.isEmpty(taskAssignee)) {
                            allowSubmitTask = true;
                        }
                    }
                }

                if (allowSubmitTask) {
                    // assignee is cleared, so submitTask sets no assignee, and the completion log
                    // records an empty operator.
                    assignee = "";
                    logContent = "审批人为空自动跳过";
                    log.info("---进入逻辑，结果：" + logContent);
                    this.submitTask(delegateTask, delegateTask.getId(), assignee, allowSubmitTask, logContent);
                }
            }

            // 自动跳过节点4：已经审批过该对象的审批人自动通过
            if (allowSubmitTask == false && isSkipApproval != null && isSkipApproval) {
                // Compares the assignee with the assignees of tasks that started before this
                // node's first appearance in the history. Passing through this same node again
                // therefore never counts as an earlier approval.
                log.info("---进入逻辑：已经审批过该对象的审批人自动通过，assignee:<{}> ---", assignee);
                if (oConvertUtils.isNotEmpty(assignee)) { // 先判断是否已经有审批人
                    // 如果当前审批人在之前节点出现过，进行跳过审批
                    // （这里等同于实现【审批节点和审批人相同时，自动通过】）
                    if (hasAssigneeApprovedBeforeNode(assignee, processInstanceId, taskDefinitionKey)) {
                        allowSubmitTask = true;
                    }
                    // 驳回落点任务不应被自己之前的审批记录自动通过，强制走真人审批
                    String rejectTaskId = delegateTask.getVariable("CURRENT_REJECT_NODE_KEY", String.class);
                    // Unlike the check at the top of notify, this override needs only
                    // CURRENT_REJECT_NODE_KEY to name this node, whatever the BPM status.
                    if (StringUtils.isNotEmpty(rejectTaskId) && rejectTaskId.equals(taskDefinitionKey)) {
                        allowSubmitTask = false;
                    }
                    if (allowSubmitTask) {
                        logContent = "同意";
                        this.submitTask(delegateTask, delegateTask.getId(), assignee, allowSubmitTask, logContent);
                    }
                }
            }
            // 会签多实例任务：通过会签免审批配置，自动跳过
            if (!allowSubmitTask && isMultiInstanceTask(delegateTask)) {
                // A countersign instance that no earlier step completed is auto-approved when
                // isSkipApprovedOnCountersignReturn is enabled and its assignee is in the previous
                // round's approved set for this node.
                allowSubmitTask = tryAutoCompleteIfCountersignApprovedLastRound(
                        delegateTask, json, taskDefinitionKey, assignee);
                if (allowSubmitTask) {
                    logContent = "同意（上轮已审批通过，免二次审批）";
                    this.submitTask(delegateTask, delegateTask.getId(), assignee, true, logContent);
                }
            }
            // 智能退回判断：退回前节点与当前节点 taskKey 一致
            String rejectNodeBeforeSmartTask = runtimeService.getVariable(processInstanceId, "REJECT_NODE_BEFORE_SMART_TASK_KEY", String.class);
            // A smart return is recognised when the node recorded before the smart return is this
            // very node. Steps 5 and 6 change assignees only on that path, but they remove the
            // temporary value in every case.
            boolean isSmartReturnJump = StringUtils.isNotEmpty(rejectNodeBeforeSmartTask)
                    && rejectNodeBeforeSmartTask.equals(taskDefinitionKey);
            log.info("【智能退回路径判断】taskKey={} rejectNodeBeforeSmartTask={} isSmartReturnJump={}",
                    taskDefinitionKey, rejectNodeBeforeSmartTask, isSmartReturnJump);
            
            // step.5: 由上一节点指定审批人 - 获取上一节点指定的审批人并设置
            if (!allowSubmitTask && isAssignedByPreviousNode != null && isAssignedByPreviousNode && !isFirstUserTask(delegateTask) && !isMultiInstanceTask(delegateTask)) {
                // Covers single-instance nodes that are not the instance's first user task. A
                // value chosen at the previous node is required: an empty value throws a
                // RuntimeException out of the listener, to the engine call that created this task.
                log.info("【step.5-开始】由上一节点指定审批人 taskId={} taskKey={}", delegateTask.getId(), taskDefinitionKey);
                
                // 获取上一节点指定的审批人
                String assignedByPreviousNode = oConvertUtils.getString(
                    temporaryVariableService.getVariableWithExpiry(processInstanceId, BpmConstants.ASSIGNED_BY_PREVIOUS_NODE)
                );
                log.info("【节点指定审批人】获取上一节点指定的审批人 - 指派用户: {}", assignedByPreviousNode);
                
                if (StringUtils.isEmpty(assignedByPreviousNode)) {
                    throw new RuntimeException("请为下一个节点指定审批人，选择后再继续操作！");
                }
                
                // 清理临时变量
                temporaryVariableService.removeVariable(processInstanceId, BpmConstants.ASSIGNED_BY_PREVIOUS_NODE);
                
                // 仅智能退回路径指定审批人
                if (isSmartReturnJump) {
                    // 如果是单人指定，直接设置assignee；否则设置为多候选人
                    if (assignedByPreviousNode.indexOf(",") < 0) {
                        // A value without a comma is a single username and becomes the assignee.
                        // For "a, b,,c", the assignee is cleared and a, b and c become candidate
                        // users; blank parts are dropped.
                        log.info("【节点指定审批人】单人指派 taskId={} assignee={}", delegateTask.getId(), assignedByPreviousNode);
                        delegateTask.setAssignee(assignedByPreviousNode);
                    } else {
                        log.info("【节点指定审批人】多人候选 taskId={} candidates={}", delegateTask.getId(), assignedByPreviousNode);
                        delegateTask.setAssignee(null);
                        for (String uid : assignedByPreviousNode.split(",")) {
                            if (StringUtils.isNotEmpty(uid.trim())) {
                                delegateTask.addCandidateUser(uid.trim());
                            }
                        }
                    }
                    log.info("【节点指定审批人】指派完成 taskId={}", delegateTask.getId());
                }
                log.info("【step.5-结束】由上一节点指定审批人 taskId={}", delegateTask.getId());
            }

            // 自动跳过节点6：审批人为空且由前一步指定处理人
            if (!allowSubmitTask && isEmptyAssignedByPreviousNode != null && isEmptyAssignedByPreviousNode && !isMultiInstanceTask(delegateTask)) {
                // Asks for the previous node's choice only when the node's own configuration finds
                // nobody. That means a groupType lookup with no users, or, with no groupType, no
                // assignee and no resolvable candidates. A candidate expression that finds a user
                // ends notify straight away.
                log.info("【step.6-开始】审批人为空时由上一步指定处理人 taskId={} taskKey={}", delegateTask.getId(), taskDefinitionKey);
                log.info("---进入逻辑：审批人为空时由上一步指定处理人---");

                Boolean isNeedAssignedByPreviousNode = false;
                // 审批人类型
                String approverType = getTaskApproverGroupType(userTask);
                // 审批人id或对应表中code编号
                String approverIds = getUserTaskCandidateGroupsStr(userTask);
                // 节点指定的审批人
                String taskAssignee = userTask.getAssignee();
                // 候选人
                List<String> candidateUsers = userTask.getCandidateUsers();
                // 候选人表达式能查询到人时，由表达式决定审批人，不再由上一节点指派
                boolean expressionDiscoveredPerson = isExpression(candidateUsers) && isExpressionDiscoveryPerson(candidateUsers,delegateTask);
                if (expressionDiscoveredPerson) {
                    // This return ends notify, not just this step; nothing follows step 6, so the
                    // effect is the same.
                    return;
                }
                if (oConvertUtils.isNotEmpty(approverType)) {   // 判断设置的部门、岗位、角色下是否有审批人
                    log.info("审批节点，审批用户类型 groupType = " + approverType);
                    // 获取审批人
                    String approverTypeTable = null;
                    if ("position".equals(approverType)) {
                        approverTypeTable = "sys_position";
                    } else if ("dept".equals(approverType)) {
                        approverTypeTable = "sys_depart";
                    } else if ("deptPosition".equals(approverType)) {
                        approverTypeTable = "sys_depart_post";
                    } else if ("role".equals(approverType)) {
                        approverTypeTable = "sys_role";
                    }
                    if (StringUtils.isNotEmpty(approverTypeTable)) {
                        List<String> userIds = this.getTaskAssigneeUserIds(approverTypeTable, approverIds, sysOrgCode);
                        if (userIds == null || userIds.isEmpty() || userIds.size() == 0) {
                            isNeedAssignedByPreviousNode = true; // 没有审批人时，需要获取上一节点指定的审批人
                        }
                    }
                } else {
                    // 未指定审批人且没有可用候选人时，才需要由上一节点指派
                    if (StringUtils.isEmpty(taskAssignee)) {
                        // expressionDiscoveredPerson is always false at this point, so an
                        // expression candidate list counts as unresolved, while a static list
                        // counts only when it is empty.
                        if (hasNoResolvedCandidateUsers(candidateUsers, expressionDiscoveredPerson)) {
                            isNeedAssignedByPreviousNode = true;
                        }
                    }
                }

                if (isNeedAssignedByPreviousNode) {
                    // 获取上一节点指定的审批人
                    String assignedByPreviousNode = oConvertUtils.getString(
                        temporaryVariableService.getVariableWithExpiry(processInstanceId, BpmConstants.ASSIGNED_BY_PREVIOUS_NODE)
                    );
                    log.info("【审批人为空处理】由上一个节点指定审批人 - 临时指派人: {}", assignedByPreviousNode);
                    // Unlike step 5, the first user task may go on without a chosen approver, and
                    // the temporary value is still removed.
                    if (StringUtils.isEmpty(assignedByPreviousNode) && !isFirstUserTask(delegateTask)) {
                        // 首个节点允许没有指定审批人
                        throw new RuntimeException("请为下一个节点指定审批人，选择后再继续操作！");
                    }
                    // 清理临时变量
                    temporaryVariableService.removeVariable(processInstanceId, BpmConstants.ASSIGNED_BY_PREVIOUS_NODE);
                    // 仅智能退回路径替换审批人
                    if (isSmartReturnJump && StringUtils.isNotEmpty(assignedByPreviousNode)) {
                        // Parses the value the same way as step 5: one name becomes the assignee,
                        // and a comma list becomes candidate users with the assignee cleared.
                        if (assignedByPreviousNode.indexOf(",") < 0) {
                            log.info("【审批人为空处理】单人指派 taskId={} assignee={}", delegateTask.getId(), assignedByPreviousNode);
                            delegateTask.setAssignee(assignedByPreviousNode);
                        } else {
                            log.info("【审批人为空处理】多人候选 taskId={} candidates={}", delegateTask.getId(), assignedByPreviousNode);
                            delegateTask.setAssignee(null);
                            for (String uid : assignedByPreviousNode.split(",")) {
                                if (StringUtils.isNotEmpty(uid.trim())) {
                                    delegateTask.addCandidateUser(uid.trim());
                                }
                            }
                        }
                        log.info("【审批人为空处理】指派完成 taskId={}", delegateTask.getId());
                    }
                }
                log.info("【step.6-结束】审批人为空时由上一步指定处理人 taskId={}", delegateTask.getId());
            }
        }
    }

    /**
     * 判读当前节点是否是多实例任务节点
     * @param delegateTask 当前任务
     * @return boolean true:是 false:不是
    */
    private boolean isMultiInstanceTask(DelegateTask delegateTask) {

        //获取流程定义id
        String processDefinitionId = delegateTask.getProcessDefinitionId();
        //获取任务定义的key
        String taskDefinitionKey = delegateTask.getTaskDefinitionKey();
        //通过流程定义id获取BpmnModel对象
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
        //从主流程获取当前节点元素
        org.flowable.bpmn.model.FlowElement flowElement = bpmnModel.getMainProcess().getFlowElement(taskDefinitionKey);

        // 判断是否是用户节点
        if (flowElement instanceof UserTask userTask) {

            // 获取多实例配置
            org.flowable.bpmn.model.MultiInstanceLoopCharacteristics multiInstance = userTask.getLoopCharacteristics();

            // The node counts as countersign whenever its BPMN model carries loop characteristics,
            // sequential or parallel; the reads below only feed debug logging. Each call loads the
            // BPMN model again, and notify calls this several times.
            if (multiInstance != null) {
                
                log.debug("【会签节点检查】当前节点 {} 是会签节点", taskDefinitionKey);
                // 记录会签配置详情
                boolean isSequential = multiInstance.isSequential(); // 是否顺序执行
                String collection = multiInstance.getInputDataItem(); // 集合变量
                String elementVariable = multiInstance.getElementVariable(); // 元素变量
                String completionCondition = multiInstance.getCompletionCondition(); // 完成条件
                log.debug("【会签详情】顺序执行: {}, 集合变量: {}, 元素变量: {}, 完成条件: {}", 
                        isSequential, collection, elementVariable, completionCondition);
                
                log.debug("【会签节点跳过检查】当前节点 {} 是会签节点，不支持(自动签收)、（由上个节点指定审批人）等逻辑！", delegateTask.getTaskDefinitionKey());
                return true;
            }
        }
        return false;
    }

    /**
     * 判断当前任务是否是第一个userTask节点
     * 通过查询历史任务记录，比较最早开始的任务节点与当前节点是否一致
     * @param delegateTask 当前任务节点
     * @return true-是第一个UserTask，false-不是第一个UserTask
     */
    private boolean isFirstUserTask(DelegateTask delegateTask) {
        // Compares this node's key with the key of the earliest-started task in the instance
        // history. An empty history counts as first. A later visit to the node that started first
        // also counts: with history A, B, the next visit to A returns true.
        String processInstanceId = delegateTask.getProcessInstanceId();
        String currentTaskDefinitionKey = delegateTask.getTaskDefinitionKey();
        
        // 查询所有历史任务，按开始时间升序排列（包含已完成的）
        List<HistoricTaskInstance> allHistoricTasks = historyService.createHistoricTaskInstanceQuery()
                .processInstanceId(processInstanceId)
                .orderByHistoricTaskInstanceStartTime()
                .asc()
                .list();
        
        // 如果没有历史任务，说明当前是第一个任务
        if (allHistoricTasks == null || allHistoricTasks.isEmpty()) {
            return true;
        }
        
        // 找到第一个历史任务的taskDefinitionKey
        String firstTaskDefinitionKey = allHistoricTasks.get(0).getTaskDefinitionKey();
        
        // 如果当前任务的key等于第一个任务的key，说明当前是第一个UserTask
        return currentTaskDefinitionKey.equals(firstTaskDefinitionKey);
    }

    /**
     * 获取审批人类型，从扩展属性获取
     *
     * @return 扩展属性 groupType 的值，没有时返回null
     */
    public static String getTaskApproverGroupType(UserTask userTask) {

        // 使用 userTask.getAttributes() 取出所有额外属性
        Map<String, List<ExtensionAttribute>> attrMap = userTask.getAttributes();
        // 直接取 groupType 属性
        List<ExtensionAttribute> groupTypeList = attrMap.get("groupType");
        // groupType is read as a custom attribute on the userTask element. Only the first value is
        // used, and null is returned when the attribute is missing.
        if (groupTypeList != null && !groupTypeList.isEmpty()) {
            return groupTypeList.get(0).getValue(); // 取第一个值
        }

        return null;
    }

    /**
     * 获取候选组，字符串形式，用逗号分隔
     *
     * @return 返回类似 112,222,333 或者 ${aaa} 这种字符串
     */
    public static String getUserTaskCandidateGroupsStr(UserTask userTask) {
        // Returns null for a null task or a null group list. An empty list joins to an empty
        // string, and ["d1","d2"] joins to "d1,d2".
        if (userTask == null) {
            return null;
        }
        List<String> groups = userTask.getCandidateGroups();
        return groups != null ? String.join(",", groups) : null;
    }

    /**
     * 获取候选人列表
     *
     * @return 候选人列表，没有时返回空列表
     */
    public static List<String> getUserTaskCandidateUsers(UserTask userTask) {
        // Never returns null, so callers can check size or index directly.
        if (userTask == null) {
            return Collections.emptyList();
        }
        List<String> users = userTask.getCandidateUsers();
        return users != null ? users : Collections.emptyList();
    }

    /**
     * 解析节点扩展元素 taskExtendJson 的 value 属性，返回json对象
     *
     * @return 返回解析后的json对象，值为空时返回null
     */
    public static JSONObject parseTaskExtendJson(UserTask userTask) {
        // Only the first taskExtendJson element is read. Its value attribute must hold a JSON
        // object, and the strings null and undefined, in any letter case, count as absent. Text
        // that cannot be parsed makes parseObject throw, and notify does not catch that.
        if (userTask == null) {
            return null;
        }
        
        // 获取流程节点扩展元素
        Map<String, List<ExtensionElement>> extMap = userTask.getExtensionElements();
        
        // 获取JSON扩展
        List<ExtensionElement> list = extMap.get("taskExtendJson");
        if (list == null || list.isEmpty()) {
            return null;
        }
        
        // 获取扩展值
        ExtensionElement element = list.get(0);
        String value = element.getAttributeValue(null, "value");
        if (value == null || value.isEmpty() || "null".equalsIgnoreCase(value) || "undefined".equalsIgnoreCase(value) || "".equals(value) ) {
            return null;
        }
        
        return JSONObject.parseObject(value);
    }


    /**
     * 提交Task，并在完成任务时记录审批日志
     */
    private void submitTask(DelegateTask delegateTask, String taskId, String assignee, Boolean canComplete, String logContent) {
        // Sets the assignee when one is given. Only when canComplete is true does it complete the
        // task, passing every variable visible from the delegate task, and save an ExtActBpmLog
        // record. A call with canComplete false therefore just reassigns the task and logs
        // nothing.
        log.debug("---进入submitTask逻辑， delegateTask = {}，taskId={}，assignee={}，canComplete={}，logContent={}",
                delegateTask, taskId, assignee, canComplete, logContent);
        // An exception whose message mentions inactive transaction synchronization ends the call
        // quietly, with no completion and no log. Any other exception is rethrown to notify.
        if (ObjectUtils.isNotEmpty(assignee)) {
            try {
                taskService.setAssignee(taskId, assignee);
            } catch (Exception e) {
                // 事务同步未激活时（任务可能已不存在）不再继续提交
                if (e.getMessage() != null && e.getMessage()
                        .contains("was not registered for synchronization because synchronization is not active")) {
                    log.warn("自动提交失败，可能任务已不存在，taskId={}, 异常: {}", delegateTask.getId(), e.getMessage());
                    return;
                }
                throw e;
            }
        }

        if (canComplete) {
            // 流程自动跳过
            taskService.complete(taskId, delegateTask.getVariables());
        }

        if (canComplete == false) {
            return;
        }
        // 查询系统提交人的真实姓名
        LoginUser loginUser = sysBaseAPI.getUserByName(assignee);
        // 流程实例ID
        String processInstanceId  = delegateTask.getProcessInstanceId();

        // The process instance is queried after completion. When no running instance is found,
        // singleResult gives null and the log lacks business key and process name.
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();

        ExtActBpmLog extActBpmLog = new ExtActBpmLog();
        if (processInstance != null) {
            extActBpmLog.setBusinessKey(processInstance.getBusinessKey());  // 业务表的ID
            extActBpmLog.setProcName(processInstance.getName());            // 流程名称
        }

        extActBpmLog.setOpTime(new Date());                   // 时间
        extActBpmLog.setOpUserId(assignee);                   // 用户
        if (loginUser != null) {
            extActBpmLog.setOpUserName(loginUser.getRealname());    // 用户名称
        }
        extActBpmLog.setProcInstId(processInstanceId);        // 流程实例id
        extActBpmLog.setRemarks(logContent);  // 意见
        extActBpmLog.setTaskDefKey(delegateTask.getTaskDefinitionKey());          // 节点定义
        extActBpmLog.setTaskId(taskId);                       // 任务ID
        extActBpmLog.setTaskName(delegateTask.getName());               // 任务名称

        extActBpmLogService.save(extActBpmLog);         // 保存日志
    }

    /**
     * 判读当前审批人是否在之前的节点中处理过流程
     * @return true-处理过，false-未处理过
     */
    private boolean hasAssigneeApprovedBeforeNode(String assignee, String processInstanceId, String taskDefinitionKey) {

        // 查询流程实例的所有历史节点，包括正在执行的节点和已完成的节点
        List<HistoricTaskInstance> allHistoricTasks = historyService.createHistoricTaskInstanceQuery()
                .processInstanceId(processInstanceId)
                .orderByHistoricTaskInstanceStartTime()
                .asc()
                .list();

        // 找到当前节点第一次出现的位置
        int currentIndex = -1;
        // Only tasks before the first occurrence of this node are compared. For history A, B, C, B
        // and node B, only A's assignee is checked. If the node is first, no task is compared. If
        // it is missing, every task is compared.
        for (int i = 0; i < allHistoricTasks.size(); i++) {
            // Task outcome plays no part in the match. Any earlier task assigned to this user
            // counts, whether it is completed or still running, and unassigned earlier tasks never
            // match.
            if (taskDefinitionKey.equals(allHistoricTasks.get(i).getTaskDefinitionKey())) {
                currentIndex = i;
                break;
            }
        }

        // 获取当前节点之前的所有任务（找不到时取全部）
        List<HistoricTaskInstance> previousTasks = currentIndex >= 0 ? 
                allHistoricTasks.subList(0, currentIndex) : allHistoricTasks;

        // 判断当前审批人是否在之前的节点中处理过流程（包括已完成和正在执行的）
        return previousTasks.stream().anyMatch(task -> assignee.equals(task.getAssignee()));
    }

    /**
     * 获取指定任务节点的上一个审批人
     * @param processInstanceId 流程实例ID
     * @param taskDefinitionKey 当前任务节点的key
     * @return 上一个审批人的用户名，如果没有则返回null
     */
    private String getPreviousAssigneeForTask(String processInstanceId, String taskDefinitionKey) {
        // Only finished tasks of this node count, newest end time first. The result is whoever
        // completed the node last, null when the node never finished, and possibly null when that
        // task had no assignee.
        List<HistoricTaskInstance> historicTasks = historyService.createHistoricTaskInstanceQuery()
                .processInstanceId(processInstanceId)
                .taskDefinitionKey(taskDefinitionKey)
                .finished()
                .orderByHistoricTaskInstanceEndTime()
                .desc()
                .list();
        
        if (historicTasks != null && !historicTasks.isEmpty()) {
            return historicTasks.get(0).getAssignee();
        }
        return null;
    }

    /**
     * 多种情况，获取指定用户id
     *
     * @param formTableCode  'sys_user','sys_depart','sys_depart_post','sys_position','sys_role'
     */
    public List<String> getTaskAssigneeUserIds(String formTableCode, String dataId, String sysOrgCode) {

        // dataId is a comma-separated list that is split without trimming, so "d1,d2" becomes [d1,
        // d2]. The result is null when dataId is empty, when the table code is not one of the five
        // handled, when a role or position lookup throws, or when a position lookup has no
        // organisation code. For sys_user, the ids themselves are returned.
        if (oConvertUtils.isNotEmpty(dataId)) {
            // 根据 dataId 查询对应的用户
            if ("sys_user".equalsIgnoreCase(formTableCode)) {   // dataId 就代表用户id字符串
                // Arrays.asList over the split array gives a fixed-size list backed by that array.
                return Arrays.asList(dataId.split(","));
            } else if ("sys_depart".equalsIgnoreCase(formTableCode)) {
                List<String> deptIds = Arrays.asList(dataId.split(","));
                return baseApi.queryUserIdsByDeptIds(deptIds);
            } else if ("sys_depart_post".equalsIgnoreCase(formTableCode)) {
                List<String> deptIds = Arrays.asList(dataId.split(","));
                return baseApi.queryUsernameByDepartPositIds(deptIds);
            } else if ("sys_role".equalsIgnoreCase(formTableCode)) {   // 角色
                try {
                    List<String> roleIdList = Arrays.asList(dataId.split(","));
                    return baseApi.queryUserIdsByRoleds(roleIdList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("sys_position".equalsIgnoreCase(formTableCode)) {   // 岗位级别
                try {
                    List<String> positionIds = Arrays.asList(dataId.split(","));
                    // 根据岗位级别和传递过来的机构编码查询用户名
                    if (oConvertUtils.isNotEmpty(sysOrgCode)) {
                        // Position ids are resolved within the given organisation, so the same ids
                        // can yield different users for different organisations.
                        return extSystemOaMapper.getUsernamesByOrgCodeAndPositionIds(sysOrgCode, positionIds);
                    } else {
                        log.warn("根据职级获取用户时，机构编码为空，无法查询");
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 处理候选人表达式
     *
     * @param candidateUsers 待处理的人员表达式
     */
    private List<String> processCandidateUsersExpression(List<String> candidateUsers, DelegateTask delegateTask) {
        // Only the first candidate entry is evaluated. A List result is returned as it is, a
        // String becomes a one-element list, and any other result, including null, gives null. A
        // non-expression list also gives null.
        if (isExpression(candidateUsers)) {
            String exp = candidateUsers.get(0);
            Object result = executeCustomExpression(exp, delegateTask);
            log.debug("候选人是表达式的情况，表达式：{}，结果：{}", exp, result);
            // 候选人为表达式的情况
            if (result instanceof List) {
                return (List<String>) result;
            } else if (result instanceof String) {
                return Arrays.asList((String) result);
            }
        }

        return null;
    }

    /**
     * 检查候选用户是否是动态表达式的格式。
     */
    private boolean isExpression(List<String> candidateUsers) {
        // A list counts as an expression when its first entry contains both ${ and }. Later
        // entries are not inspected, so [u1, ${x}] is treated as a static list.
        if (candidateUsers != null && !candidateUsers.isEmpty()) {
            String firstCandidate = candidateUsers.get(0);
            if (StringUtils.isEmpty(firstCandidate)) {
                return false;
            }
            // 检查是否包含表达式格式 ${...}
            boolean hasExpression =  (firstCandidate.contains("${") && firstCandidate.contains("}"));
            if (hasExpression) {
                log.debug("【表达式格式检查】检测到表达式格式: {}", firstCandidate);
            }
            return hasExpression;
        }
        return false;
    }

    /**
     * 判断审批人是否没有可用候选人：
     * 表达式候选人：以表达式是否查询到人（expressionDiscoveredPerson）为准；
     * 普通静态候选人：仅当候选列表为空时视为没有候选人。
     */
    boolean hasNoResolvedCandidateUsers(List<String> candidateUsers, boolean expressionDiscoveredPerson) {
        // For expressions, the caller's evaluation result decides. A static list counts as
        // unresolved only when it is empty; its entries are not checked against existing users.
        if (isExpression(candidateUsers)) {
            return !expressionDiscoveredPerson;
        }
        return candidateUsers == null || candidateUsers.isEmpty();
    }

    /**
     * 检查表达式是否能发现候选人
     * 通过执行表达式来判断是否能查询到候选人：
     * 1. 如果表达式执行结果是 List 且不为空，返回 true
     * 2. 如果表达式执行结果是 String 且不为空字符串，返回 true
     * 3. 如果表达式执行结果是空 List 或空字符串，返回 false
     * 4. 如果表达式执行结果不支持的类型，记录警告日志并返回 false
     *
     * @param candidateUsers 候选人列表（可能包含表达式）
     * @param delegateTask 流程任务对象
     * @return true-能发现候选人，false-不能发现候选人
     */
    private boolean isExpressionDiscoveryPerson(List<String> candidateUsers, DelegateTask delegateTask) {
        if(!this.isExpression(candidateUsers)){
            return false;
        }
        String exp = candidateUsers.get(0);
        // The expression is evaluated again on every call, and errors thrown while evaluating it
        // are not caught here, so they reach notify.
        Object result = executeCustomExpression(exp, delegateTask);
        boolean hasPersons = false;

        if (result instanceof List<?> resultList) {
            // 场景1：表达式返回用户ID列表
            hasPersons = resultList != null && !resultList.isEmpty();
            int personCount = hasPersons ? resultList.size() : 0;
            log.debug("【表达式候选人检查】表达式: {} - 查询到 {} 个候选人: {}", exp, personCount, resultList);
        }
        else if (result instanceof String resultStr) {
            // 场景2：表达式返回单个用户ID
            hasPersons = StringUtils.isNotEmpty(resultStr);
            log.debug("【表达式候选人检查】表达式: {} - 查询到候选人: {}", exp, resultStr);
        }
        else {
            // 未覆盖的类型（如 Integer、Boolean 等），记录警告
            log.warn("【表达式候选人检查】表达式: {} - 执行结果类型不支持: {}",
                    exp, result != null ? result.getClass().getSimpleName() : "null");
        }

        return hasPersons;
    }

    /**
     * 执行自定义表达式返回结果
     *
     * @param expressionString 表达式字符串
     * @return 解析结果
     */
    public static Object executeCustomExpression(String expressionString, DelegateTask delegateTask) {
        // Takes the expression manager from the engine configuration bound to the current command
        // context, so it works only while running inside an engine command, such as this task
        // listener. The delegate task is the scope used to resolve names in the expression.
        log.info("--【注意:: 动态执行流程表达式】--- expressionString = {}， delegateTask = {}", expressionString, delegateTask);
        //获取表达式管理器
        ExpressionManager expressionManager = CommandContextUtil.getProcessEngineConfiguration().getExpressionManager();
        //创建表达式
        Expression expression = expressionManager.createExpression(expressionString);
        //获取表达式的值
        return expression.getValue(delegateTask);
    }

    /**
     * 检查当前节点是否配置了首节点自动完成监听器。
     * <p>
     * 如果配置了TaskCreatedAutoSubmitListener，说明该节点使用首节点自动完成的逻辑，
     * 应该跳过本监听器的拦截处理。
     * @param delegateTask 代理任务对象
     * @return true-配置了首节点自动完成监听器，false-未配置
     */
    public boolean shouldSkipListener(DelegateTask delegateTask) {
        try {
            // Matches any task listener on this node whose implementation string contains
            // TaskCreatedAutoSubmitListener, whether it is a class name or an expression. Any
            // error while reading the model counts as not configured, so notify goes on with its
            // normal steps.
            String processDefinitionId = delegateTask.getProcessDefinitionId();
            String taskDefinitionKey = delegateTask.getTaskDefinitionKey();
            
            // 获取BPMN模型
            org.flowable.bpmn.model.BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
            org.flowable.bpmn.model.FlowElement flowElement = bpmnModel.getMainProcess().getFlowElement(taskDefinitionKey);
            
            if (!(flowElement instanceof UserTask)) {
                return false;
            }
            
            UserTask userTask = (UserTask) flowElement;
            
            // 获取所有监听器
            java.util.List<org.flowable.bpmn.model.FlowableListener> taskListeners = userTask.getTaskListeners();
            
            if (taskListeners == null || taskListeners.isEmpty()) {
                return false;
            }
            
            // 检查是否包含首节点自动完成监听器
            for (org.flowable.bpmn.model.FlowableListener listener : taskListeners) {
                String implementation = listener.getImplementation();
                if (implementation != null && 
                    (implementation.contains("TaskCreatedAutoSubmitListener") || 
                     implementation.endsWith("TaskCreatedAutoSubmitListener"))) {
                    
                    log.info("检测到当前节点配置了首节点自动完成监听器，taskKey={}, listener={}", 
                            taskDefinitionKey, implementation);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            log.warn("检查监听器配置异常，taskId={}, 异常: {}", delegateTask.getId(), e.getMessage());
            return false;
        }
    }

    /**
     * 会签节点"上轮已审批通过则免二次审批"判断：
     * <ol>
     *   <li>撤回时（{@code RECALL_PROCESS_TASK_KEY} 有值）直接判断；否则需 taskExtendJson
     *       配置 {@code isSkipApprovedOnCountersignReturn=true}；</li>
     *   <li>当前审批人在上轮该会签节点已审批通过的集合
     *       ({@code COUNTERSIGN_APPROVED_USERS_<taskKey>}) 中时返回 true。</li>
     * </ol>
     * 异常按"不免审（false）"处理。
     *
     * @return true - 可自动完成
     */
    private boolean tryAutoCompleteIfCountersignApprovedLastRound(DelegateTask delegateTask,
                                                                   JSONObject taskExtJson,
                                                                   String taskDefinitionKey,
                                                                   String assignee) {
        try {
            // An unassigned instance is never auto-completed, because there is no user to look up
            // in the approved set.
            if (StringUtils.isEmpty(assignee)) {
                return false;
            }
            // The recall flag is read again here. When it is present, the
            // isSkipApprovedOnCountersignReturn setting is not needed.
            boolean isRecall = temporaryVariableService.getVariableWithExpiry(delegateTask.getProcessInstanceId(),
                    "RECALL_PROCESS_TASK_KEY") != null;
            if (!isRecall) {
                // 非撤回时需开启免审配置
                Boolean enabled = (taskExtJson != null)
                        ? taskExtJson.getBoolean("isSkipApprovedOnCountersignReturn") : null;
                if (enabled == null || !enabled) {
                    return false;
                }
            }
            // 上轮已审批集合，按节点key区分
            String approvedKey = "COUNTERSIGN_APPROVED_USERS_" + taskDefinitionKey;
            // The approved set is a comma-separated string variable kept per node key. For
            // example, "u1, u2," gives {u1, u2} after trimming and dropping blanks, and the
            // assignee must equal one entry exactly.
            String approvedUsersStr = delegateTask.getVariable(approvedKey, String.class);
            if (StringUtils.isEmpty(approvedUsersStr)) {
                return false; // 该会签节点无上轮已审批记录
            }
            Set<String> approvedUsers = new HashSet<>();
            for (String u : approvedUsersStr.split(",")) {
                if (StringUtils.isNotBlank(u)) approvedUsers.add(u.trim());
            }
            if (approvedUsers.contains(assignee)) {
                log.info("[会签免审] {} 节点={}, 审批人={} 上轮已通过，自动完成",
                        isRecall ? "撤回" : "驳回", taskDefinitionKey, assignee);
                return true;
            }
            return false;
        } catch (Exception e) {
            // Any error while checking counts as "not approved last round", so the instance falls
            // back to normal approval.
            log.warn("[会签免审] 判断异常(不影响正常审批): taskKey={}, assignee={}, error={}",
                    taskDefinitionKey, assignee, e.getMessage());
            return false;
        }
    }
}

/*
 * Flowable task listener that reads a user task's taskExtendJson extension and applies up to five
 * automatic behaviours in a fixed order. It claims the task when exactly one candidate resolves,
 * redirects or completes a task whose assignee is the applicant, completes it when no approver
 * resolves, and completes it when the assignee already handled a task in this instance. Last, it
 * demands an approver chosen by the previous node. Candidates are resolved through
 * getTaskApproverGroupType, getTaskAssigneeUserIds and processCandidateUsersExpression. Every
 * auto-completion goes through submitTask, which also writes an ExtActBpmLog row. The checks are
 * not exclusive, and the local assignee value carries from one check to the next.
 */
package org.jeecg.modules.extbpm.listener.task;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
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
import org.flowable.task.api.history.HistoricTaskInstanceQuery;
import org.flowable.task.service.delegate.DelegateTask;
import org.flowable.task.service.delegate.TaskListener;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.a.a_2;
import org.jeecg.modules.extbpm.listener.task.Enum.SameModelEnums;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;

@Slf4j
public class TaskSkipApprovalListener implements TaskListener {

    /**
     * These engine and system services are fetched from the Spring context once, when the class is
     * initialised, so the context must be up before then. baseApi below is fetched again for each
     * instance.
     */
    private static ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
    private static IExtActBpmLogService extActBpmLogService = SpringContextUtils.getBean(IExtActBpmLogService.class);
    protected static RuntimeService runtimeService = SpringContextUtils.getBean(RuntimeService.class);
    private static TaskService taskService = SpringContextUtils.getBean(TaskService.class);
    private static HistoryService historyService = SpringContextUtils.getBean(HistoryService.class);
    private static RepositoryService repositoryService = SpringContextUtils.getBean(RepositoryService.class);
    private ISysBaseAPI baseApi = SpringContextUtils.getBean(ISysBaseAPI.class);
    /**
     * Name of the process variable compared with this node's key in the isSkipApproval check; a
     * match disables the skip.
     */
    private static final String CURRENT_REJECT_NODE_KEY = "CURRENT_REJECT_NODE_KEY";


    @Override
    public void notify(DelegateTask delegateTask) {
        log.info("---进入节点审批自动跳过监听---");

        String taskDefinitionKey = delegateTask.getTaskDefinitionKey(); // 任务创建节点的key
        String processDefinitionId = delegateTask.getProcessDefinitionId(); // 流程定义id
        String processInstanceId = delegateTask.getProcessInstanceId(); // 流程实例id

        // 通过任务创建节点的key获取节点配置
        FlowElement flowElement = repositoryService.getBpmnModel(processDefinitionId).getMainProcess().getFlowElement(taskDefinitionKey);
        if (!(flowElement instanceof UserTask)) {
            return;
        }
        UserTask userTask = (UserTask) flowElement;


        // 根据userTask获取节点json（自定义json）
        JSONObject jsonObject = parseTaskExtendJson(userTask);
        log.info("解析到的扩展JSON: {}", jsonObject);
        if (jsonObject == null) {
            return;
        }


        // 审批节点：是否与申请节点相同。“相同时跳过”、“自动交部门领导”
        Integer sameMode = jsonObject.getInteger("sameMode");
        // 审批节点：审批人为空时自动跳过
        Boolean isSkipAssigneeEmpty = jsonObject.getBoolean("isSkipAssigneeEmpty");
        // 审批节点：已经审批过该对象的节点自动通过
        Boolean isSkipApproval = jsonObject.getBoolean("isSkipApproval");
        // 审批节点：类型候选人、角色、部门、岗位等如果只有一个人时，自动签收任务
        Boolean isSkipAssigneeOnePersion = jsonObject.getBoolean("isSkipAssigneeOnePersion");
        // 审批节点：由上一个节点指定
        Boolean isAssignedByPreviousNode = jsonObject.getBoolean("isAssignedByPreviousNode");


        // 以下是业务实现：
        String applyUserId = delegateTask.getVariable("applyUserId", String.class);
        // applyUserId comes from the process variables, while assignee is the task's current
        // assignee. Later checks overwrite the local assignee, so the order of the checks matters.
        String assignee = delegateTask.getAssignee();
        String logContent = "";

        // 1.审批节点，如果只有一个人时，自动签收任务
        if (isSkipAssigneeOnePersion != null && isSkipAssigneeOnePersion) {
            log.info("---进入审批节点逻辑：类型候选人、角色、部门、岗位等如果只有一个人时，自动签收任务---");
            Boolean isOnePersion = false;
            String onePersionId = null;
            // 获取候选组类型
            String groupType = getTaskApproverGroupType(userTask);
            String candidateGroupsStr = getUserTaskCandidateGroupsStr(userTask);
            List<String> candidateUsers = getUserTaskCandidateUsers(userTask);
            // 如果审批用户来源于表达式，执行表达式获取用户列表
            candidateUsers = processCandidateUsersExpression(candidateUsers, applyUserId, delegateTask);

            // 1.1.未设置候选组类型时，如果候选人只有一个人，自动签收
            if (oConvertUtils.isEmpty(groupType)) {
                // Example: candidates ["u1"] make u1 the claimant, while zero or two candidates
                // leave the task as it is.
                if (candidateUsers != null && candidateUsers.size() == 1) {
                    isOnePersion = true;
                    onePersionId = candidateUsers.get(0);
                    logContent = "【候选人】审批人只有一个人，自动签收";
                    log.info("---进入逻辑，结果：" + logContent);
                }
            }
            // 1.2.其他类型候选人判断，例如角色、部门、岗位只有一个人时
            if (oConvertUtils.isNotEmpty(groupType)) {
                String formTableCode = null;
                // Only position, depart and role are mapped. Any other groupType leaves
                // formTableCode null, getTaskAssigneeUserIds then returns null, and no claim
                // happens.
                if ("position".equals(groupType)) {
                    formTableCode = "sys_position";
                } else if ("depart".equals(groupType)) {
                    formTableCode = "sys_depart";
                } else if ("role".equals(groupType)) {
                    formTableCode = "sys_role";
                }

                log.info("审批节点，审批用户类型 groupType = " + groupType);
                if (StringUtils.isNotEmpty(groupType)) {
                    List<String> assigneeUserIds = getTaskAssigneeUserIds(formTableCode, candidateGroupsStr);
                    if (assigneeUserIds != null && assigneeUserIds.size() == 1) {
                        // The single resolved id is looked up with getUserById, and its username,
                        // not the id, is what claim receives.
                        onePersionId = baseApi.getUserById(assigneeUserIds.get(0)).getUsername();
                        isOnePersion = true;
                    } else {
                        isOnePersion = false;
                    }
                }

            }

            if (isOnePersion) {
                logContent = "审批人只有一个人，自动签收！onePersionId = " + onePersionId;
                log.info("---进入逻辑，结果：" + logContent);
                taskService.claim(delegateTask.getId(), onePersionId);
            }
        }

        // 申请节点使用：选择相同审批人时，已交本人 是否自动完成逻辑
        if(ObjectUtils.isNotEmpty(assignee)  && assignee.equals(applyUserId)){
            Boolean isComplete = false;
            // 跳过，即直接跳过
            if( SameModelEnums.skip.getType().equals(sameMode)){
                isComplete = true;
                logContent = "系统自动完成";
                assignee = "";
            }
            // 自动交部门领导
            else if(SameModelEnums.manager.getType().equals(sameMode)){

                log.info("---进入逻辑：转交部门领导---");
                List<String> departIds = sysBaseAPI.getDepartIdsByUsername(assignee);
                if (ObjectUtils.isNotEmpty(departIds)) {
                    for (String departId : departIds) {
                        List<String> deptHeadByDepId = sysBaseAPI.getDeptHeadByDepId(departId);
                        if (ObjectUtils.isNotEmpty(deptHeadByDepId)) {
                            assignee = deptHeadByDepId.get(0);
                            logContent = "系统自动转办";
                            isComplete = false;
                            break;
                        }
                    }
                }

            }

            // For the manager mode, or any other sameMode, submitTask only re-sets the assignee
            // and returns without logging.
            this.submitTask(delegateTask, delegateTask.getId(), assignee, isComplete, logContent);
        }

        // 2. 审批人为空时，自动跳过
        if (isSkipAssigneeEmpty != null && isSkipAssigneeEmpty) {
            log.info("---进入逻辑：审批人为空时自动跳过---");
            Boolean isEmpty = false;
            // 获取候选组类型
            String groupType = getTaskApproverGroupType(userTask);
            String candidateGroupsStr = getUserTaskCandidateGroupsStr(userTask);
            String assigneeUserIds = userTask.getAssignee();
            List<String> candidateUsers = processCandidateUsersExpression(userTask.getCandidateUsers(), applyUserId, delegateTask);

            // 2.1.审批节点，审批用户类型为岗位、部门、角色
            if (oConvertUtils.isNotEmpty(groupType)) {
                log.info("审批节点，审批用户类型 groupType = " + groupType);
                String formTableCode = null;
                // As in check 1, an unmapped groupType yields a null list, but here a null list
                // counts as empty and leads to completion.
                if ("position".equals(groupType)) {
                    formTableCode = "sys_position";
                } else if ("depart".equals(groupType)) {
                    formTableCode = "sys_depart";
                } else if ("role".equals(groupType)) {
                    formTableCode = "sys_role";
                }
                if (StringUtils.isNotEmpty(groupType)) {
                    List<String> assigneeUserIdsList = this.getTaskAssigneeUserIds(formTableCode, candidateGroupsStr);
                    if (assigneeUserIdsList == null || assigneeUserIdsList.isEmpty() || assigneeUserIdsList.size() == 0) {
                        isEmpty = true;
                    }
                }
            }
            // 2.2.审批节点本身配置相关 指定的审批人及候选人
            else if (StringUtils.isEmpty(assigneeUserIds) && (candidateUsers == null || candidateUsers.isEmpty() || candidateUsers.size() == 0)) {
                isEmpty = true;
            }
            if (isEmpty) {
                assignee = "";
                logContent = "审批人为空自动跳过";
                log.info("---进入逻辑，结果：" + logContent);
                // Completion passes assignee "", so no assignee is set and the log records an
                // empty operator.
                this.submitTask(delegateTask, delegateTask.getId(), assignee, isEmpty, logContent);
            }

        }

        // 3、当前节点是否被审核过 跳过
        if (isSkipApproval != null && isSkipApproval) {
            log.info("---进入逻辑：已经审批过该对象的审批人自动通过---");
            // 当前节点是否被审核过 跳过
            Boolean isSkip = false;
            // History is searched only for a non-empty assignee, which is the value left by the
            // earlier checks, such as a department head chosen above. Every historic task of this
            // process instance with that assignee counts, whatever its node.
            List<HistoricTaskInstance> historicTaskInstances = StringUtils.isEmpty(assignee)
                    ? Collections.<HistoricTaskInstance>emptyList()
                    : selectHistoryTaskInstance(assignee, processInstanceId);
            if (ObjectUtils.isNotEmpty(historicTaskInstances)) {
                isSkip = true;
            }
            // 如果是退回重新提交的节点，跳过校验
            String rejectNodeKey = (String) delegateTask.getVariable(CURRENT_REJECT_NODE_KEY, String.class);
            // A node whose key matches the CURRENT_REJECT_NODE_KEY variable is never auto-skipped,
            // so its approver must act again.
            if(StringUtils.isNotEmpty(rejectNodeKey) && rejectNodeKey.equals(taskDefinitionKey)){
                isSkip = false;
            }

            // 说明该节点之前已经被审批过，自动跳过
            if (isSkip) {
                // Passing null means submitTask sets no assignee and records a null operator in
                // the log.
                assignee = null;
                String remark = "自动跳过";
                this.submitTask(delegateTask, delegateTask.getId(), assignee, isSkip, remark);
            }
        }

        // 4.由上一个节点指定审批人
        if (isAssignedByPreviousNode != null && isAssignedByPreviousNode) {
            log.info("---进入逻辑：由上一个节点指定审批人---");
            // The variable named by a_2.k must carry an approver. If it is empty, the exception
            // aborts this listener call; otherwise the variable is removed, so a later node with
            // this option needs a fresh value.
            String taskAssignee = delegateTask.getVariable(a_2.k, String.class);
            if (StringUtils.isEmpty(taskAssignee)) {
                throw new RuntimeException("请为下一个节点指定审批人，选择后再继续操作！");
            } else {
                // 删除变量
                delegateTask.removeVariable(a_2.k);
            }
        }
    }

    /**
     * 获取节点中的候选组类型
     *
     * @param userTask
     * @return
     */
    public static String getTaskApproverGroupType(UserTask userTask) {
        // 获取自定义属性
        List<ExtensionAttribute> extensionAttributes = userTask.getAttributes().get("groupType");
        // Reads the custom "groupType" attribute on the userTask element. Only the first value is
        // used, and a node without the attribute returns null.
        if (extensionAttributes == null || extensionAttributes.isEmpty()) {
            return null;
        }
        return extensionAttributes.get(0).getValue();
    }

    /**
     * 获取节点中的业务自定义参数， 多个值以英文 逗号 分割,返回字符串
     *
     * @param userTask
     * @return
     */
    public static String getUserTaskCandidateGroupsStr(UserTask userTask) {
        if (userTask == null) {
            return null;
        }
        // Example: candidate groups ["d1","d2"] become "d1,d2", the format that
        // getTaskAssigneeUserIds splits. An empty list gives "".
        List<String> candidateGroups = userTask.getCandidateGroups();
        if (candidateGroups != null) {
            return String.join(",", candidateGroups);
        }
        return null;
    }

    /**
     * 获取节点中的候选人，返回列表
     */
    public static List<String> getUserTaskCandidateUsers(UserTask userTask) {
        if (userTask == null) {
            return Collections.emptyList();
        }
        List<String> candidateUsers = userTask.getCandidateUsers();
        // Never returns null, so callers can test the size directly.
        return candidateUsers != null ? candidateUsers : Collections.emptyList();
    }

    /**
     * 从任务节点获取 taskExtendJson 拓展字段值 json
     */
    public static JSONObject parseTaskExtendJson(UserTask userTask) {

        if (userTask == null) {
            return null;
        }
        // Reads the first "taskExtendJson" extension element's "value" attribute. The same
        // placeholder values as in VariableParseUtil count as absent.
        List<ExtensionElement> taskExtendJson = userTask.getExtensionElements().get("taskExtendJson");
        if (taskExtendJson == null || taskExtendJson.isEmpty()) {
            return null;
        }
        String extendJsonStr = taskExtendJson.get(0).getAttributeValue(null, "value");
        if (extendJsonStr == null || extendJsonStr.isEmpty() || "null".equalsIgnoreCase(extendJsonStr) || "undefined".equalsIgnoreCase(extendJsonStr) || "".equals(extendJsonStr)) {
            return null;
        }
        // Parsed directly as JSON. Text that is not valid JSON makes fastjson throw, and the
        // exception propagates out of notify.
        return JSONObject.parseObject(extendJsonStr);
    }

    /**
     * Sets the assignee only when one is given, and completes the task with all its current
     * variables when isComplete is true. An ExtActBpmLog row is written only for completions;
     * non-completing calls return right after the assignee step.
     */
    private void submitTask(DelegateTask delegateTask, String delegateTaskId, String assignee, Boolean isComplete, String logContent) {
        log.info("---进入submitTask逻辑， delegateTask = {}，taskId={}，assignee={}，canComplete={}，logContent={}", delegateTask, delegateTaskId, assignee, isComplete, logContent);
        if (ObjectUtils.isNotEmpty(assignee)) {
            taskService.setAssignee(delegateTaskId, assignee);
        }
        if (isComplete) {
            taskService.complete(delegateTaskId, delegateTask.getVariables());
        }
        if (isComplete == false) {
            return;
        }
        // 保存审批日志
        String userName = assignee;

        // The assignee string is used as a username for the operator lookup. When no user is
        // found, such as for "" or null, the real name stays unset.
        LoginUser sysUser = sysBaseAPI.getUserByName(userName);
        String procInstId = delegateTask.getProcessInstanceId();
        // 此处可以通过procInstId获取ProcessInstance
        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery()
                .processInstanceId(procInstId).singleResult();
        ExtActBpmLog log = new ExtActBpmLog();
        if (processInstance != null) {
            log.setBusinessKey(processInstance.getBusinessKey());
            log.setProcName(processInstance.getName());
        }
        log.setOpTime(new Date());
        log.setOpUserId(userName);
        if (sysUser != null) {
            log.setOpUserName(sysUser.getRealname());
        }
        log.setProcInstId(procInstId);
        log.setRemarks(logContent);
        log.setTaskDefKey(delegateTask.getTaskDefinitionKey());
        log.setTaskId(delegateTaskId);
        log.setTaskName(delegateTask.getName());
        extActBpmLogService.save(log);

    }

    /**
     * Returns all historic tasks, finished or not, in this process instance that were assigned to
     * the given user.
     */
    private List<HistoricTaskInstance> selectHistoryTaskInstance(String assignee, String processInstanceId) {
        HistoricTaskInstanceQuery historicTaskInstanceQuery = historyService.createHistoricTaskInstanceQuery();
        HistoricTaskInstanceQuery historicTaskInstanceQuery1 = historicTaskInstanceQuery.taskAssignee(assignee).processInstanceId(processInstanceId);
        List<HistoricTaskInstance> list = historicTaskInstanceQuery1.list();
        return list;
    }


    /**
     * 获取节点审批者用户id
     */
    public List<String> getTaskAssigneeUserIds(String formTableCode, String dataId) {
        // dataId is a comma-separated id list, and an empty one or an unrecognised formTableCode
        // returns null. Example: "r1,r2" with sys_role becomes ["r1","r2"], which is passed to
        // queryUserIdsByRoleds.
        if (oConvertUtils.isNotEmpty(dataId)) {

            if ("sys_user".equalsIgnoreCase(formTableCode)) {
                return Arrays.asList(dataId.split(","));
            } else if ("sys_depart".equalsIgnoreCase(formTableCode)) {
                List<String> taskAssignees = Arrays.asList(dataId.split(","));
                List<String> userIdsByDeptIds = this.baseApi.queryUserIdsByDeptIds(taskAssignees);
                return userIdsByDeptIds;
            } else if ("sys_role".equalsIgnoreCase(formTableCode)) {
                try {
                    List<String> taskAssignees = Arrays.asList(dataId.split(","));
                    List<String> userIdsByRoles = this.baseApi.queryUserIdsByRoleds(taskAssignees);
                    return userIdsByRoles;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("sys_position".equalsIgnoreCase(formTableCode)) {
                try {
                    List<String> taskAssignees = Arrays.asList(dataId.split(","));
                    List<String> userIdsByRoles = this.baseApi.queryUserIdsByPositionIds(taskAssignees);
                    return userIdsByRoles;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * 处理候选人表达式
     * 如果候选人是表达式，则执行表达式获取用户列表
     *
     * @param candidateUsers 候选人列表
     * @param applyUserId
     * @param delegateTask
     * @return 处理后的用户列表
     */
    private List<String> processCandidateUsersExpression(List<String> candidateUsers, String applyUserId, DelegateTask delegateTask) {

        // Null or empty input is returned as given.
        if (candidateUsers == null || candidateUsers.size() <= 0) {
            return candidateUsers;
        }
        // Only the first entry is checked. When it contains "${" and "}", that entry alone is
        // evaluated and any other entries are dropped.
        if (candidateUsers.get(0).contains("${") && candidateUsers.get(0).contains("}")) {
            String candidateUsersExpression = candidateUsers.get(0);
            Object result = executeCustomExpression(candidateUsersExpression, delegateTask);
            log.info("候选人是表达式的情况，表达式：{}，结果：{}", candidateUsersExpression, result);
            // A List result is cast without checking its element types, and a String becomes a
            // one-element list. Any other result, including null, leaves the original list in
            // place.
            if (result instanceof List) {
                return (List<String>) result;
            } else if (result instanceof String) {
                return Arrays.asList((String) result);
            }
        }
        return candidateUsers;
    }

    /**
     * 执行自定义表达式
     */
    public static Object executeCustomExpression(String expressions, DelegateTask delegateTask) {
        // The expression manager comes from the current engine command context, so this works only
        // while the engine is executing a command, as during a task listener callback. The
        // expression is evaluated with the task as its variable scope.
        ExpressionManager expressionManager = CommandContextUtil.getProcessEngineConfiguration().getExpressionManager();
        Expression expression = expressionManager.createExpression(expressions);
        Object value = expression.getValue(delegateTask);
        return value;
    }



}

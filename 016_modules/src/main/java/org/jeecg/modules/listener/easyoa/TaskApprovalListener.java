/*
 * Acts as a Flowable task listener that may complete or reassign a newly reached user task, based
 * on that node's JSON configuration. notify finds the process record from the instance's
 * definition key and the node record from the task definition key. It then applies three rules in
 * order: assignee equals the applyUserId variable (skip, or hand to a department head), configured
 * approvers resolve to nobody, and the assignee already has a task in this instance. submitTask
 * sets the assignee, completes the task and writes an ExtActBpmLog row. selectHistoryTaskInstance
 * supplies the third rule's evidence.
 */
package org.jeecg.modules.listener.easyoa;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.HistoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.flowable.task.service.delegate.DelegateTask;
import org.flowable.task.service.delegate.TaskListener;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.jeecg.modules.extbpm.listener.task.Enum.SameModelEnums;

/**
 * 节点审批自动跳过监听
 * 处理逻辑：
 * 1：同审批人可以配置：转交领导、跳过
 * 2：审批人字段可以配置为空时自动跳过
 * 3：已经审批过该对象的审批人自动通过
 */
@Slf4j
public class TaskApprovalListener implements TaskListener {

    /**
     * Service beans are fetched from the Spring context once, when the class is initialized, and
     * are shared by all listener instances.
     */
    private static ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);

    private static IExtActBpmLogService extActBpmLogService = SpringContextUtils.getBean(IExtActBpmLogService.class);

    protected static RuntimeService runtimeService = SpringContextUtils.getBean(RuntimeService.class);

    private static ActivitiService activitiService = SpringContextUtils.getBean(ActivitiService.class);

    private static TaskService taskService = SpringContextUtils.getBean(TaskService.class);

    private static HistoryService historyService = SpringContextUtils.getBean(HistoryService.class);

    private static MinFlowUtils minFlowUtils = SpringContextUtils.getBean(MinFlowUtils.class);

    /**
     * Name of a process variable whose value, when it equals the current node key, stops rule 3
     * from passing the task.
     */
    private static final String CURRENT_REJECT_NODE_KEY = "CURRENT_REJECT_NODE_KEY";

    @Override
    public void notify(DelegateTask delegateTask) {
        log.info("---进入节点审批自动跳过监听---");
        TaskEntity executionEntity = (TaskEntity) delegateTask;
        // nodeKey is this user task's id in the process model and selects the node configuration
        // below.
        String nodeKey = executionEntity.getTaskDefinitionKey();
        ProcessUtils processUtils = (ProcessUtils) SpringContextUtils.getBean("processUtils");
        String processInstanceId = executionEntity.getProcessInstanceId();
        // The running instance is needed only for its process definition key, which identifies the
        // ExtActProcess record.
        ProcessInstance processInstance =
                runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        ExtActProcess extActProcess = processUtils.getExtActProcessByProcessKey(processInstance.getProcessDefinitionKey());
        // A missing process record, a missing node record or an empty node config leaves the task
        // untouched.
        if(ObjectUtils.isNotEmpty(extActProcess)){
            String processId = extActProcess.getId(); // 获取流程ID
            ExtActProcessNodeDeployment extActProcessNode = processUtils.getExtActProcessNodeDeployment(processId, nodeKey);
            if (ObjectUtils.isNotEmpty(extActProcessNode)){
                String nodeConfig = extActProcessNode.getNodeConfigJson();
                if(StringUtils.isNotEmpty(nodeConfig)){
                    // applyUserId is the process variable that rule 1 compares with the assignee.
                    String applyUserId = delegateTask.getVariable("applyUserId", String.class);
                    // 审批人
                    String assignee = delegateTask.getAssignee();
                    JSONObject childAttr = JSONObject.parseObject(nodeConfig);
                    // 1、同审批人可以配置：转交领导、跳过
                    Integer sameMode = childAttr.getInteger("sameMode");
                    String logContent = "";
                    // completed records whether rule 1 finished the task, so that rule 2 does not
                    // complete it again.
                    boolean completed = false;
                    // 判断 assignee 是否等于 applyUserId
                    if (ObjectUtils.isNotEmpty(assignee) && assignee.equals(applyUserId)) {
                        // Rule 1 applies only to a non-empty assignee equal to applyUserId, so a
                        // null applyUserId never matches.
                        Boolean allowSubmitTask = false;
                        // A sameMode that is neither skip nor manager leaves allowSubmitTask
                        // false, so submitTask only sets the same assignee again.
                        if (SameModelEnums.skip.getType().equals(sameMode)) {
                            //跳过
                            allowSubmitTask = true;
                            logContent = "系统自动完成";
                            // Clearing assignee stops submitTask from reassigning. It also makes
                            // rule 3's history lookup return an empty list, so rule 3 cannot fire
                            // after this skip.
                            assignee = "";
                        } else if (SameModelEnums.manager.getType().equals(sameMode)) {
                            //转交部门领导
                            log.info("---进入逻辑：转交部门领导---");
                            // Departments are scanned in the order returned, and the first one
                            // with any head supplies its first head as the new assignee, leaving
                            // the task open for that person. If no head is found, assignee stays
                            // the applicant.
                            List<String> depts = sysBaseAPI.getDepartIdsByUsername(assignee);
                            if (ObjectUtils.isNotEmpty(depts)) {
                                for (String deptId : depts) {
                                    List<String> leaders = sysBaseAPI.getDeptHeadByDepId(deptId);
                                    if (ObjectUtils.isNotEmpty(leaders)) {
                                        assignee = leaders.get(0);
                                        logContent = "系统自动转办";
                                        allowSubmitTask = false;
                                        break; // 找到领导后跳出循环
                                    }
                                }
                            }

                        }
                        // 调用 submitTask 方法,
                        submitTask(delegateTask, delegateTask.getId(), assignee, allowSubmitTask, logContent);
                        completed = allowSubmitTask;
                    }
                    // 2、审批人字段可以配置自动跳过,审批人为空
                    // 0（否），1（是）
                    Integer assigneeIsEmpty = oConvertUtils.getInt(childAttr.getInteger("assigneeIsEmpty"),0);
                    if (assigneeIsEmpty.equals(1)) {
                        // 获取审批人
                        log.info("---进入逻辑：审批人为空时自动跳过---");
                        Boolean allowSubmitTask = false;
                        // 审批人为空时自动跳过
                        String approverGroups = childAttr.getString("approverGroups");
                        if (StringUtils.isNotEmpty(approverGroups)) {
                            JSONObject jsonObject = JSONObject.parseObject(approverGroups);
                            String approverType = jsonObject.getString("approverType");
                            // Only these four approver types are checked; any other type leaves
                            // allowSubmitTask false.
                            if ("candidateUsers".equals(approverType) || "candidateUser".equals(approverType) ||
                                    "candidateDepts".equals(approverType) || "candidateRoles".equals(approverType)) {
                                // 审批人为空时自动跳过
                                String variableContent = jsonObject.getString("variableContent");
                                if (ObjectUtils.isNotEmpty(variableContent)) {
                                    //获取审批人
                                    Object res = minFlowUtils.getAssigneeUser(true, delegateTask.getExecutionId(), delegateTask.getProcessInstanceId(), variableContent);
                                    if (res != null&&!oConvertUtils.isEmpty(res)){
                                        if (res instanceof JSONArray && ((JSONArray) res).size() == 0) {
                                            allowSubmitTask = true;
                                        }
                                    }else {
                                        allowSubmitTask = true;
                                    }


                                }
                            }
                        }
                        // 调用 submitTask 方法
                        if (allowSubmitTask && !completed) {
                            // Reached only when rule 1 did not complete the task. Because assignee
                            // becomes empty here, rule 3's history query then returns nothing.
                            assignee = "";
                            logContent = "审批人为空自动跳过";
                            log.info("---进入逻辑，结果：" + logContent);
                            submitTask(delegateTask, delegateTask.getId(), assignee, allowSubmitTask, logContent);
                        }
                    }
                    // 3、已经审批过该对象的审批人自动通过
                    // 0（否），1（是）
                    Integer skipApproval = oConvertUtils.getInt(childAttr.getInteger("skipApproval"),0);
                    if (skipApproval.equals(1)) {
                        log.info("---进入逻辑：已经审批过该对象的审批人自动通过---");
                        Boolean allowSubmitTask = false;
                        // 已经审批过该对象的审批人自动通过
                        List<HistoricTaskInstance> taskList = selectHistoryTaskInstance(assignee, processInstanceId);
                        if (ObjectUtils.isNotEmpty(taskList)) {
                            allowSubmitTask = true;
                        }
                        // 发现当前节点被驳回到之前节点，不能自动跳过
                        String taskId = delegateTask.getVariable(CURRENT_REJECT_NODE_KEY, String.class);
                        // When the rejection variable names this node, the task was sent back here
                        // and is left open even if the assignee has earlier tasks.
                        if (StringUtils.isNotEmpty(taskId) && taskId.equals(nodeKey)) {
                            allowSubmitTask = false;
                        }
                        // 调用 submitTask 方法
                        if (allowSubmitTask) {
                            // A null assignee skips setAssignee, so the task completes under its
                            // current assignee while the log row gets a null operator.
                            logContent = "自动跳过";
                            // 调用 submitTask 方法，并将执行人设置为空
                            submitTask(delegateTask, delegateTask.getId(), null, allowSubmitTask, logContent);
                        }
                    }
                }
            }
        }
    }


    /**
     * delegateTask 变量
     * taskId 任务id
     * assignee 审批人
     * canComplete 是否可以完成
     * logContent 日志内容
     **/
    private void submitTask(DelegateTask delegateTask, String taskId, String assignee, Boolean canComplete, String logContent) {
        // When canComplete is false, only the assignee change is applied. Otherwise the task is
        // completed with the delegate task's variables and an audit row is saved, with the
        // assignee argument as operator and a real name only when getUserByName finds a user.
        log.info("---进入submitTask逻辑， delegateTask = {}，taskId={}，assignee={}，canComplete={}，logContent={}", delegateTask, taskId, assignee, canComplete, logContent);
        if (ObjectUtils.isNotEmpty(assignee)) {
            taskService.setAssignee(taskId, assignee);
        }
        if (canComplete) {
            taskService.complete(taskId, delegateTask.getVariables());
        }
        if (!canComplete) {
            return;
        }
        LoginUser loginUser = sysBaseAPI.getUserByName(assignee);
        // The instance is queried after completion. If completing ended the process, the runtime
        // query finds nothing, and the business key and process name stay unset.
        String processInstanceId = delegateTask.getProcessInstanceId();
        ProcessInstance processInstance =
                runtimeService.createProcessInstanceQuery().processInstanceId(processInstanceId).singleResult();
        ExtActBpmLog extActBpmLog = new ExtActBpmLog();
        if (processInstance != null) {
            extActBpmLog.setBusinessKey(processInstance.getBusinessKey());
            extActBpmLog.setProcName(processInstance.getName());
        }
        extActBpmLog.setOpTime(new Date());
        extActBpmLog.setOpUserId(assignee);
        if (loginUser != null) {
            extActBpmLog.setOpUserName(loginUser.getRealname());
        }
        extActBpmLog.setProcInstId(processInstanceId);
        extActBpmLog.setRemarks(logContent);
        extActBpmLog.setTaskDefKey(delegateTask.getTaskDefinitionKey());
        extActBpmLog.setTaskId(taskId);
        extActBpmLog.setTaskName(delegateTask.getName());
        extActBpmLogService.save(extActBpmLog);
    }

    //查询已办历史任务列表
    private List<HistoricTaskInstance> selectHistoryTaskInstance(String assignee,
                                                                 String processInstanceId) {
        // An empty or null assignee returns an empty list without a query, which keeps rule 3 from
        // firing once the task was completed without an assignee.
        if (StringUtils.isEmpty(assignee)) {
            return Collections.emptyList();
        }
        return historyService.createHistoricTaskInstanceQuery().taskAssignee(assignee).processInstanceId(processInstanceId).list();
    }

}

/*
 * Drives a user's action on a Flowable workflow task: it reads the request parameters, sets
 * countersign and next-assignee variables, then completes, forwards, hands back a delegated task,
 * or rejects it. processComplete handles the request and branches to passToNextNode for a forward
 * move or rejectToNode for a rejection. Rejection purges activity-instance rows with native SQL,
 * moves executions with the change-activity-state builder and picks an assignee for the target
 * task. The process variables CURRENT_REJECT_NODE_KEY and REJECT_NODE_BEFORE_SMART_TASK_KEY link
 * the two paths: rejectToNode writes them, and a later passToNextNode reads them to jump straight
 * back after a smart rejection. Several helpers reload the deployed BPMN XML on each call and
 * query SignTaskXmlUtil for node flags. checkNextNodeIsCountersignRole reads a node's countersign
 * configuration separately and turns a role-type setting into a list of usernames.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import javax.servlet.http.HttpServletRequest;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StreamUtils;
import org.apache.commons.lang.StringUtil;
import org.flowable.bpmn.model.Activity;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.FlowableListener;
import org.flowable.bpmn.model.InclusiveGateway;
import org.flowable.bpmn.model.ParallelGateway;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.engine.HistoryService;
import org.flowable.engine.IdentityService;
import org.flowable.engine.ManagementService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.impl.persistence.entity.ActivityInstanceEntity;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.ActivityInstance;
import org.flowable.engine.runtime.Execution;
import org.flowable.task.api.DelegationState;
import org.flowable.task.api.Task;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.bpm.assignee.SignTaskXmlUtil;
import org.jeecg.modules.bpm.constant.MultiInstanceConstants;
import org.jeecg.modules.bpm.dto.CountersignRoleCheckDTO;
import org.jeecg.modules.bpm.mapper.ActivitiMapper;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.jeecg.modules.extbpm.listener.task.TaskUpdateFormDataListener;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskCc;
import org.jeecg.modules.extbpm.process.exception.ProcessException;
import org.jeecg.modules.extbpm.process.mapper.ExtActBpmFileMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActBpmLogMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActCc2ConfigMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActTaskCcMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtSystemOaMapper;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;
import org.jeecg.modules.extbpm.process.service.IExtActTaskCcService;
import org.jeecg.modules.extbpm.util.CountersignCheckUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Spring bean named "extActTaskCcService". It inherits MyBatis-Plus CRUD over ExtActTaskCc, but
 * the methods shown all work through the Flowable services and the mappers injected below.
 */
@Slf4j
@Service("extActTaskCcService")
public class ExtActTaskCcServiceImpl extends ServiceImpl<ExtActTaskCcMapper, ExtActTaskCc> implements IExtActTaskCcService {

    /**
     * Only tasks whose name equals this constant can get a form-data sync in needSyncFormData when
     * they are resubmitted after a smart rejection.
     */
    private static final String draftTaskName = "拟稿人";
    /**
     * Lazy injection hands in a proxy that is resolved on first use. It is used only in
     * rejectToNode, to turn the rejecting assignee's username into a real name.
     */
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    /**
     * Supplies both the parsed BpmnModel and the raw deployed XML resource. The XML is passed to
     * SignTaskXmlUtil for the countersign, gateway and assigned-by-previous-node checks.
     */
    @Autowired
    protected RepositoryService repositoryService;
    @Autowired
    protected RuntimeService runtimeService;
    /**
     * Answers whether the current task or a target node is a countersign (multi-instance) one, and
     * whether countersign users must be chosen. Both the variable setup in processComplete and the
     * rejection assignee fallback depend on these answers.
     */
    @Autowired
    protected CountersignCheckUtils countersignCheckUtils;
    /**
     * Stores per-instance values with a duration argument: 1 for the next-assignee hand-off in
     * processComplete, and 43200 for the filtered countersign users and the smart-rejection
     * assignee cache.
     */
    @Autowired
    protected TemporaryVariableService temporaryVariableService;
    @Autowired
    protected HistoryService historyService;
    @Autowired
    protected ManagementService managementService;
    @Autowired
    protected TaskService taskService;
    @Autowired
    protected IdentityService identityService;
    @Autowired
    private ActivitiService activitiService;


    /**
     * Deletes runtime and history activity-instance rows by id in deleteActivitiesAfterReject,
     * beneath the engine's own API.
     */
    @Autowired
    private ActivitiMapper activitiMapper;
    @Autowired
    private ExtActBpmLogMapper extActBpmLogMapper;
    @Autowired
    private ExtActBpmFileMapper extActBpmFileMapper;
    @Autowired
    private ExtActTaskCcMapper extActTaskCcMapper;
    @Autowired
    private ExtActCc2ConfigMapper extActCcConfigMapper;

    /**
     * Resolves role entries to user ids and then to usernames for checkNextNodeIsCountersignRole.
     */
    @Autowired
    private ExtSystemOaMapper extSystemOaMapper;

    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;

    /**
     * Writes the flow log after a task is handled. The delegation path logs the created sub-task;
     * every other path logs the original task.
     */
    @Autowired
    private IExtActBpmLogService extActBpmLogService;
    /**
     * 任务办理 全局方法
     *
     * @param processComplete
     * @param request
     * @return
     */
    @Override
    public Result<Object> processComplete(HashMap<String, String> processComplete, HttpServletRequest request) {
        // The result starts as a success with a completion message. Error branches overwrite it
        // with error500, and the delegation and add-sign branches replace the message.
        Result<Object> result = new Result<Object>();
        result.setMessage("办理完成！");
        try {
            request.setAttribute("data", processComplete);
            //获取参数完成任务
            String taskId = oConvertUtils.getString(processComplete.get("taskId"));
            String nextnode = oConvertUtils.getString(processComplete.get("nextnode"));
            // nextCodeCount decides in passToNextNode whether the task is completed normally
            // (count 1 or a parallel gateway) or jumped to nextnode. For example, a count of 2
            // with nextnode "taskB" and no gateway gives a direct jump.
            Integer nextCodeCount = oConvertUtils.getInt(processComplete.get("nextCodeCount"));
            log.debug("get nextCodeCount = " + nextCodeCount);
            // processModel "1" moves the task forward and "2" completes it with empty variables.
            // Any other value, including an empty one, is treated as a rejection to
            // rejectModelNode.
            String model = oConvertUtils.getString(processComplete.get("processModel"));
            String nextUser = oConvertUtils.getString(processComplete.get("nextUserId"));
            // 会签筛选用户
            String countersignFilteredUsernames = oConvertUtils.getString(processComplete.get("countersignFilteredUsernames"));
            String rejectNode = oConvertUtils.getString(processComplete.get("rejectModelNode"));
            String privateRemarks = oConvertUtils.getString(processComplete.get("privateRemarks"));
            // Boolean.valueOf is true only for a case-insensitive "true", so a missing key or any
            // other text gives a normal rejection.
            Boolean smartReject = processComplete.containsKey("smartReject") ? Boolean.valueOf(processComplete.get("smartReject")) : false;
            String rejectDescription = "";
            // The username from the JWT becomes the sub-task owner on the delegation path and the
            // author of every flow log entry.
            String username = JwtUtil.getUserNameByToken(request);
            Map<String, Object> varmap = new HashMap<String, Object>();
            //取得当前任务.
            Task task = activitiService.getTask(taskId);
            String processInstanceId = task.getProcessInstanceId();
            // Set before any engine call. rejectToNode overwrites it with the reject type, so
            // after a rejection the variable holds reject.
            runtimeService.setVariable(processInstanceId, ProcessConstants.OPERATION_TYPE, ProcessConstants.OPERATION_COMPLETE);
//			意见
            String approveResultVal = oConvertUtils.getString(processComplete.get("approve_result_val"));
            log.debug("意见参数 approveResultVal：", approveResultVal);
            // The opinion is stored per node, for example approve_result_task1 for node key task1.
            // An empty value leaves any earlier opinion for that node untouched.
            if (oConvertUtils.isNotEmpty(approveResultVal)) {
                runtimeService.setVariable(processInstanceId, "approve_result_" + task.getTaskDefinitionKey(), approveResultVal);
            }

            // When the XML marks nextnode as a countersign-user node, an empty nextUser has three
            // outcomes. If the current task is not a countersign task, COUNTERSIGN_USERS is
            // cleared to "". If it is one that still needs users selected, the call returns an
            // error before anything moves. Otherwise nothing is set. A non-empty nextUser is
            // always stored.
            boolean isHuiQianFlag = isCountersignUserNextNode(taskId, nextnode);
            if (isHuiQianFlag) {
                if (oConvertUtils.isEmpty(nextUser)) {
                    if (!countersignCheckUtils.isCountersignTask(taskId)) {
                        runtimeService.setVariable(processInstanceId, ProcessConstants.COUNTERSIGN_USERS, "");
                    } else if (countersignCheckUtils.isCountersignTask(taskId) && countersignCheckUtils.needSelectCountersignUsers(taskId)) {
                        // 下一节点是会签节点，但是没有指定会签审批人
                        result.error500("提交失败，下一任务是会签节点，请选择会签人员！");
                        return result;
                    }
                } else {
                    runtimeService.setVariable(processInstanceId, ProcessConstants.COUNTERSIGN_USERS, nextUser);
                }
            } else if (oConvertUtils.isNotEmpty(nextnode) && countersignCheckUtils.isCountersignNode(task.getProcessDefinitionId(), nextnode) && !countersignCheckUtils.isCountersignTask(taskId)) {
                //下一节点为会签节点时设置会签人员
                log.debug("【网关节点】 nextnode = " + nextnode);
                runtimeService.setVariable(processInstanceId, ProcessConstants.COUNTERSIGN_USERS, nextUser);
            }

            //设置下一处理人
            boolean isNeedAssignedByPreviousNode = needAssignedByPreviousNode(taskId, nextnode);
            if (isNeedAssignedByPreviousNode && oConvertUtils.isNotEmpty(nextUser)) {
                //下一节点需由上一节点指定办理人时，将下一办理人放入临时变量中
                temporaryVariableService.saveTemporaryVariable(processInstanceId, MultiInstanceConstants.ASSIGNED_BY_PREVIOUS_NODE_KEY, nextUser, 1L);
            }
            // 【会签筛选用户】缓存下一个会签节点的筛选人员（供会签节点使用）
            if (oConvertUtils.isNotEmpty(countersignFilteredUsernames) && isCountersignOrCcNextNode(taskId, nextnode)) {
                log.info("【会签筛选用户】设置临时变量 - 流程实例: {}, 下一节点: {}, 筛选用户: {}", processInstanceId, nextnode, countersignFilteredUsernames);
                String cacheKey = MultiInstanceConstants.COUNTERSIGN_FILTERED_USERS_KEY + "_" + nextnode;
                //参数含义： 流程实例 ID、缓存的 Key、缓存的 Value（筛选用户用户名列表）、缓存时长
                temporaryVariableService.saveTemporaryVariable(processInstanceId, cacheKey, countersignFilteredUsernames, 43200L);
            }
            //如果该任务是委托任务，则生成子任务并完成
            if (StringUtil.isNotBlank(task.getOwner()) && DelegationState.PENDING.equals(task.getDelegationState())) {
                TaskEntity taskEntity = (TaskEntity) taskService.createTaskQuery().taskId(taskId).singleResult();
                TaskEntity virtualTask = activitiService.createSubTask(taskEntity, username);
                // 创建子任务并执行该任务
                taskService.complete(virtualTask.getId());
                // 保存流转日志
                extActBpmLogService.saveTaskHandBpmLog(username, processComplete, virtualTask, processInstanceId, rejectDescription, rejectNode, privateRemarks);
                // 解决委托的父任务
                taskService.resolveTask(taskId);
                result.setMessage("委托任务完成！");
                return result;
            }

            // Only one of the three moves runs. rejectDescription stays empty unless the rejection
            // branch fills it.
            if ("1".equals(model)) { //审批流转
                passToNextNode(nextnode, task, nextCodeCount, taskId, varmap, isHuiQianFlag, processInstanceId, nextUser);
            } else if ("2".equals(model)) {
                taskService.complete(taskId, varmap);
            } else { // 驳回
                rejectDescription = rejectToNode(processInstanceId, rejectNode, task, nextUser, smartReject);
            }

            String parentTaskId = task.getParentTaskId();
            // Add-sign handling: when the handled task has a parent and was moved forward or
            // completed, the remaining tasks with that parent are counted in the engine's task
            // table. At zero the parent is resolved, and a parent with scope type "after" is also
            // completed. Rejections skip this step.
            if (oConvertUtils.isIn(model, new String[]{"1", "2"}) && StringUtil.isNotBlank(parentTaskId)) {
                String tableName = managementService.getTableName(TaskEntity.class);
                String sql = "select count(1) from " + tableName + " where PARENT_TASK_ID_=#{parentTaskId}";
                long subTaskCount = taskService.createNativeTaskQuery().sql(sql).parameter("parentTaskId", parentTaskId).count();
                // 如果子任务数量=0，则去完成父任务
                if (subTaskCount == 0) {
                    // 完成父任务
                    Task parentTask = taskService.createTaskQuery().taskId(parentTaskId).singleResult();
                    taskService.resolveTask(parentTaskId);
                    if ("after".equals(parentTask.getScopeType())) {
                        taskService.complete(parentTaskId);
                    }
                    result.setMessage("加签任务办理完成！");
                }
            }

            // 保存流转日志
            extActBpmLogService.saveTaskHandBpmLog(username, processComplete, task, processInstanceId, rejectDescription, rejectNode, privateRemarks);

        } catch (ProcessException e) {
            result.error500("任务执行失败:" + e.getMessage());
            e.printStackTrace();
        } catch (FlowableException e) {
            String rawMsg = e.getMessage();

            // 处理排他网关所有分支为 false 的情况
            if (rawMsg != null && rawMsg.contains("No outgoing sequence flow of the exclusive gateway")) {
                String friendly = "排他网关没有可以执行的分支。所有条件均为 false 或未配置默认分支!";
                result.error500(friendly);
                return result;
            }

            // 处理条件返回非布尔值
            if (rawMsg != null && rawMsg.contains("condition expression returns non-Boolean")) {
                String friendly = "流程配置错误：请检查网关条件是否返回布尔值（true/false）";
                result.error500(friendly);
                return result;
            }

            // 其他未特别处理的引擎异常
            result.error500("任务执行失败:" + e.getMessage());
            e.printStackTrace();
            // Looks two causes deep: for FlowableException, then cause X, then cause
            // ProcessException("m"), the message becomes the failure text followed by "m",
            // replacing the generic one.
            Object actObj = e.getCause();
            if (actObj != null) {
                Throwable throwable = (Throwable) actObj;
                if (throwable.getCause() != null && throwable.getCause() instanceof ProcessException) {
                    result.error500("任务执行失败:" + throwable.getCause().getMessage());
                }
            }
        } catch (Exception e) {
            result.error500("任务执行失败:" + e.getMessage());
            e.printStackTrace();
            // Same two-level unwrap as above, for exceptions that are not engine exceptions.
            Object actObj = e.getCause();
            if (actObj != null) {
                Throwable throwable = (Throwable) actObj;
                if (throwable.getCause() != null && throwable.getCause() instanceof ProcessException) {
                    result.error500("任务执行失败:" + throwable.getCause().getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Returns true when no process in the model finds activityId through Process.getFlowElement,
     * and false when at least one does. rejectToNode takes the sibling-execution path only when
     * this is true for both the target and the current node.
     */
    @Override
    public boolean checkActivitySubprocessByActivityId(String processDefId, String activityId) {
        boolean flag = true;
        //参数为 流程定义Id和节点Id
        List<FlowNode> activities = findFlowNodesByActivityId(processDefId, activityId);
        if (CollectionUtils.isNotEmpty(activities)) {
            flag = false;
        }
        return flag;
    }

    /**
     * Searches every process of the definition's model, not only the main one, and may return
     * several nodes. An id that belongs to an element which is not a FlowNode, such as a sequence
     * flow, makes the cast throw.
     */
    @Override
    public List<FlowNode> findFlowNodesByActivityId(String processDefId, String activityId) {
        List<FlowNode> activities = new ArrayList<>();
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefId);
        List<org.flowable.bpmn.model.Process> processes = bpmnModel.getProcesses();
        for (org.flowable.bpmn.model.Process process : processes) {
            FlowElement flowElement = process.getFlowElement(activityId);
            if (flowElement != null) {
                FlowNode flowNode = (FlowNode) flowElement;
                activities.add(flowNode);
            }
        }
        return activities;
    }


    // ─── 内部方法 ───

    /**
     * 流转任务至下一节点
     */
    private void passToNextNode(String nextnode,
                                                                          Task task, Integer nextCodeCount, String taskId, Map<String, Object> varmap,
                                                                          Boolean isHuiQianFlag, String processInstanceId, String nextUser) throws Exception {
        //当前节点为驳回目标节点且记录了智能退回前的节点时，同步表单后直接跳回该节点
        String currentRejectNode = (String) runtimeService.getVariable(processInstanceId, "CURRENT_REJECT_NODE_KEY", String.class);
        // Resubmission after a smart rejection: if this task sits on the recorded reject target
        // and the node that rejected is known, the form is synced and the task jumps straight back
        // to that node with reason "已完成". nextnode and nextUser are then ignored. The two
        // variables are not cleared here; the next rejection sets them again.
        if (oConvertUtils.isNotEmpty(currentRejectNode) && currentRejectNode.equals(task.getTaskDefinitionKey())) {
            String rejectNodeBeforeSmartTask = (String) runtimeService.getVariable(processInstanceId, "REJECT_NODE_BEFORE_SMART_TASK_KEY", String.class);
            if (oConvertUtils.isNotEmpty(rejectNodeBeforeSmartTask)) {
                syncFormDataForSmartReject(task);
                activitiService.goProcessTaskNode(taskId, rejectNodeBeforeSmartTask, varmap, "已完成");
                return;
            }
        }
        //判断是否存在并行网关
        boolean isParallelGateway = hasParallelGateway(task.getProcessDefinitionId(), nextnode);

        //下一节点是结束节点
        if ("end".equals(nextnode)) {
            // For the end node, a jump happens only when nextCodeCount is not 1 and there is no
            // parallel gateway. For example, a count of 2 jumps to "end", while a count of 1
            // completes normally and lets the model reach the end.
            if (nextCodeCount != 1 && !isParallelGateway) {
                activitiService.goProcessTaskNode(taskId, nextnode, varmap, null);
            } else {
                taskService.complete(taskId, varmap);
            }
        } else {
            // && binds tighter than ||, so this completes the task when the count is 0 and
            // nextnode is empty, when the count is 1, or when a parallel gateway is involved.
            // Every other case jumps directly to nextnode.
            if (nextCodeCount == 0 && oConvertUtils.isEmpty(nextnode) || nextCodeCount == 1 || isParallelGateway || (isHuiQianFlag && nextCodeCount == 1)) {
                log.debug(" complete taskId: {}，varmap: {}, nextnode: {}", taskId, varmap, nextnode);
                taskService.complete(taskId, varmap);
            } else {    //跳转到指定节点
                activitiService.goProcessTaskNode(taskId, nextnode, varmap, null);
            }
            //非会签任务节点时设置下一节点审批人
            if (!isHuiQianFlag) {
//		        	获取下一节点任务，设置审批人
                String nextTskId = activitiService.getTaskIdByProins(processInstanceId, nextnode);

//		            指定下一办理人
                if (oConvertUtils.isNotEmpty(nextUser) && oConvertUtils.isNotEmpty(nextTskId)) {
                    // A single id becomes the assignee. A comma list clears the assignee and adds
                    // each non-empty entry as a candidate, so "a,,b" gives candidates a and b.
                    if (nextUser.indexOf(",") < 0) {
                        taskService.setAssignee(nextTskId, nextUser);
                    } else {
                        //多个处理人时清空处理人，设置为候选用户
                        taskService.setAssignee(nextTskId, null);
                        String[] userids = nextUser.split(",");
                        for (String userid : userids) {
                            if (oConvertUtils.isNotEmpty(userid)) {
                                taskService.addCandidateUser(nextTskId, userid);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs TaskUpdateFormDataListener by hand inside managementService.executeCommand, so it has
     * an engine command context. The task must be a TaskEntity. Failures are only logged, so the
     * jump back in passToNextNode still happens.
     */
    private void syncFormDataForSmartReject(Task task) {
        try {
            if (needSyncFormData(task)) {
                managementService.executeCommand((CommandContext commandContext) -> {
                    TaskUpdateFormDataListener taskUpdateFormDataListener = new TaskUpdateFormDataListener();
                    taskUpdateFormDataListener.notify((TaskEntity) task);
                    return null;
                });
            }
        } catch (Exception e) {
            log.warn("智能退回重提同步表单数据和业务标题失败，taskId={}：{}", task.getId(), e.getMessage());
        }
    }

    /**
     * True only for a task named draftTaskName whose model element is not a UserTask, has no task
     * listeners, or has none whose implementation text contains the listener's simple class name.
     * This is a substring match, so a fully qualified name also counts as already configured. Null
     * implementations are ignored.
     */
    boolean needSyncFormData(Task task) {
        // 只有拟稿人节点且未配置 TaskUpdateFormDataListener 时才需要同步表单数据
        if (!draftTaskName.equals(task.getName())) {
            return false;
        }
        BpmnModel bpmnModel = repositoryService.getBpmnModel(task.getProcessDefinitionId());
        FlowElement flowElement = bpmnModel.getFlowElement(task.getTaskDefinitionKey());
        if (!(flowElement instanceof UserTask)) {
            return true;
        }
        List<FlowableListener> taskListeners = ((UserTask) flowElement).getTaskListeners();
        if (com.baomidou.mybatisplus.core.toolkit.CollectionUtils.isEmpty(taskListeners)) {
            return true;
        }
        return taskListeners.stream()
                .map(FlowableListener::getImplementation)
                .filter(Objects::nonNull)
                .noneMatch(implementation -> implementation.contains(TaskUpdateFormDataListener.class.getSimpleName()));
    }

    /**
     * 处理驳回逻辑：删除活动实例、移动执行、设置处理人
     * 
     * @return 退回提示文案
     */
    private String rejectToNode(
            String processInstanceId, String rejectNode, Task task, String nextUser, Boolean isSmartRejectMemory) {
        //在移动执行之前，记录当前会签节点已通过的审批人到流程变量中
        recordCountersignApprovedUsers(processInstanceId, task);

        // rejectNode must be the id of a flow node in this model, because its id feeds the
        // cleanup. The order matters: approved countersign users are recorded first, then activity
        // instances are purged, and only then are executions moved.
        BpmnModel bpmnModel = repositoryService.getBpmnModel(task.getProcessDefinitionId());
        FlowNode flowNode = (FlowNode) bpmnModel.getFlowElement(rejectNode);
        //驳回操作，删除驳回前的办理节点
        this.deleteActivitiesAfterReject(flowNode.getId(), processInstanceId, isSmartRejectMemory);
        //记录当前驳回的目标节点
        runtimeService.setVariable(processInstanceId, "CURRENT_REJECT_NODE_KEY", rejectNode);
        runtimeService.setVariable(processInstanceId, ProcessConstants.OPERATION_TYPE, ProcessConstants.OPERATION_REJECT);

        List<String> executionIds = new ArrayList<>();

        // Three ways to move. If neither node is found as a direct process element, all sibling
        // executions under the current execution's parent are moved. If the target lies after a
        // split, only the current task's activity moves and the other branches keep running.
        // Otherwise every child execution of the instance is collapsed onto the target.
        if (checkActivitySubprocessByActivityId(task.getProcessDefinitionId(), rejectNode)
                && checkActivitySubprocessByActivityId(task.getProcessDefinitionId(), task.getTaskDefinitionKey())) {
            //获取当前执行人的executionId信息
            Execution executionTask = runtimeService.createExecutionQuery().executionId(task.getExecutionId()).singleResult();
            //获取当前执行人的父节点的executionId信息
            String parentId = executionTask.getParentId();
            //获取父节点下的所有执行
            List<Execution> executions = runtimeService.createExecutionQuery().parentId(parentId).list();
            executions.forEach(execution -> executionIds.add(execution.getId()));
            this.moveExecutionsToActivity(executionIds, rejectNode);
        } else if (isInMultiBranchNode(task, rejectNode)) {
            //如果驳回的是多分支的节点，只处理当前任务对应的分支
            runtimeService.createChangeActivityStateBuilder()
                    .processInstanceId(task.getProcessInstanceId())
                    .moveActivityIdTo(task.getTaskDefinitionKey(), rejectNode)
                    .changeState();
        } else {
            // Executions whose parent is the process instance itself, meaning every top-level
            // branch, end up merged into the single target activity.
            List<Execution> executions = runtimeService.createExecutionQuery().parentId(processInstanceId).list();
            executions.forEach(execution -> executionIds.add(execution.getId()));
            //将当前执行移动到需要驳回的节点上
            this.moveExecutionsToActivity(executionIds, rejectNode);
        }

        //设置驳回目标节点任务的处理人
        String nextTskId = activitiService.getTaskIdByProins(processInstanceId, rejectNode);
        if (oConvertUtils.isNotEmpty(nextUser)) {
            if (nextUser.indexOf(",") < 0) {
                taskService.setAssignee(nextTskId, nextUser);
            } else {
                taskService.setAssignee(nextTskId, null);
                String[] userids = nextUser.split(",");
                for (String userid : userids) {
                    if (oConvertUtils.isNotEmpty(userid)) {
                        taskService.addCandidateUser(nextTskId, userid);
                    }
                }
            }
        } else {
            // 未指定处理人时，非会签节点自动回填该节点最近的历史审批人
            try {
                if (!countersignCheckUtils.isCountersignTask(nextTskId)) {
                    String lastAssignee = this.getLatestHistoricAssignee(processInstanceId, rejectNode);
                    log.info("[驳回指派] 任务 {} 驳回到节点 {}，未指定处理人，尝试自动回填历史审批人 {}", nextTskId, rejectNode, lastAssignee);
                    if (oConvertUtils.isNotEmpty(lastAssignee)) {
                        taskService.setAssignee(nextTskId, lastAssignee);
                        log.info("[驳回指派] 自动回填历史审批人 {} 到节点 {}", lastAssignee, rejectNode);
                    }
                } else {
                    log.info("[驳回指派] 任务 {} 驳回到节点 {}，会签节点不执行自动指派历史审批人", nextTskId, rejectNode);
                }
            } catch (Exception e1) {
                log.warn("[驳回指派] 自动指派逻辑整体异常(忽略不影响流程): {}", e1.getMessage());
            }
        }

        // Builds the log text from the rejecter's real name (or username when the lookup returns
        // null) and the current and target task names. Any exception leaves it null, and that null
        // is passed on to the flow log.
        String rejectDescription = null;
        try {
            Task nexttask = activitiService.getTask(nextTskId);
            String assigneeUserName = task.getAssignee();
            LoginUser loginUser = sysBaseAPI.getUserByName(task.getAssignee());
            if (loginUser != null) {
                assigneeUserName = loginUser.getRealname();
            }
            rejectDescription = assigneeUserName + "退回任务〔" + task.getName() + "〕→〔" + nexttask.getName() + "〕";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A smart rejection remembers the rejecting node so a later resubmission can jump straight
        // back to it. If that node takes its assignee from the previous node, the current assignee
        // is also cached with duration 43200 so it can be assigned again on the way back. A normal
        // rejection removes the marker, so later forward moves follow the model.
        if (isSmartRejectMemory) {
            runtimeService.setVariable(processInstanceId, "REJECT_NODE_BEFORE_SMART_TASK_KEY", task.getTaskDefinitionKey());
            try {
                ProcessDefinition pd = repositoryService.getProcessDefinition(task.getProcessDefinitionId());
                InputStream resourceAsStream = repositoryService.getResourceAsStream(pd.getDeploymentId(), pd.getResourceName());
                String xmlString = StreamUtils.InputStreamTOString(resourceAsStream);
                if (SignTaskXmlUtil.isAssignedByPreviousNode(xmlString, task.getTaskDefinitionKey())) {
                    String currentAssignee = task.getAssignee();
                    if (oConvertUtils.isNotEmpty(currentAssignee)) {
                        temporaryVariableService.saveTemporaryVariable(processInstanceId, MultiInstanceConstants.ASSIGNED_BY_PREVIOUS_NODE_KEY, currentAssignee, 43200L);
                        log.info("【智能驳回】驳回前节点需上个节点指定办理人，缓存当前办理人: {}, 节点: {}", currentAssignee, task.getTaskDefinitionKey());
                    }
                }
            } catch (Exception e) {
                log.warn("智能驳回-缓存指定办理人异常: {}", e.getMessage());
            }
        } else {
            runtimeService.removeVariable(processInstanceId, "REJECT_NODE_BEFORE_SMART_TASK_KEY");
        }

        return rejectDescription;
    }

    /**
     * 在驳回移动执行之前，记录当前被驳回的会签节点上已通过的审批人
     * 存入流程变量 COUNTERSIGN_APPROVED_USERS_{节点Key}
     */
    private void recordCountersignApprovedUsers(String processInstanceId, Task task) {
        // Runs before executions move and the active tasks end. It collects finished tasks of the
        // node whose delete reason is empty or "completed", removing duplicates in list order. For
        // example alice (completed), bob (no reason) and carol (another reason) give "alice,bob".
        // An empty set removes the variable so an earlier round's list does not stay behind.
        String currentNodeKey = task.getTaskDefinitionKey();
        try {
            //仅处理会签节点
            if (!countersignCheckUtils.isCountersignTask(task.getId())) {
                return;
            }
            List<HistoricTaskInstance> finishedTasks = historyService.createHistoricTaskInstanceQuery()
                    .processInstanceId(processInstanceId)
                    .taskDefinitionKey(currentNodeKey)
                    .finished()
                    .list();
            Set<String> approvedUsers = new LinkedHashSet<>();
            for (HistoricTaskInstance ht : finishedTasks) {
                // 只统计正常完成的任务
                String deleteReason = ht.getDeleteReason();
                if (oConvertUtils.isNotEmpty(deleteReason) && !"completed".equals(deleteReason)) {
                    continue;
                }
                if (oConvertUtils.isNotEmpty(ht.getAssignee())) {
                    approvedUsers.add(ht.getAssignee());
                }
            }
            //将已通过审批人存入流程变量
            String approvedKey = "COUNTERSIGN_APPROVED_USERS_" + currentNodeKey;
            if (!approvedUsers.isEmpty()) {
                runtimeService.setVariable(processInstanceId, approvedKey, String.join(",", approvedUsers));
                log.info("[会签驳回记录] 节点={}, 已通过审批人={}", currentNodeKey, approvedUsers);
            } else {
                runtimeService.removeVariable(processInstanceId, approvedKey);
            }
        } catch (Exception e) {
            log.warn("[会签驳回记录] 记录已通过审批人异常(不影响驳回流程): nodeKey={}, error={}", currentNodeKey, e.getMessage());
        }
    }

    /**
     * 改变流程执行的活动节点位置
     */
    protected void moveExecutionsToActivity(List<String> executionIds, String activityId) {
        // Every listed execution is replaced by one execution on activityId, which is how parallel
        // branches collapse on rejection.
        runtimeService.createChangeActivityStateBuilder().moveExecutionsToSingleActivityId(executionIds, activityId).changeState();
    }

    /**
     * 驳回时删除需要清理的活动实例
     *
     * @param disActivityId
     * @param processInstanceId
     */
    private void deleteActivitiesAfterReject(String disActivityId, String processInstanceId, Boolean isSmartRejectMemory) {
        // The target node's instances are sorted by end time, and the first one sets the cutoff.
        // The method returns early when the target never ran in this instance.
        String tableName = managementService.getTableName(ActivityInstanceEntity.class);
        String sql = "select t.* from " + tableName + " t where t.PROC_INST_ID_=#{processInstanceId} and t.ACT_ID_ = #{disActivityId} order by t.END_TIME_ ASC";
        List<ActivityInstance> disActivities = runtimeService.createNativeActivityInstanceQuery()
                .sql(sql)
                .parameter("processInstanceId", processInstanceId)
                .parameter("disActivityId", disActivityId)
                .list();
        if (com.baomidou.mybatisplus.core.toolkit.CollectionUtils.isEmpty(disActivities)) {
            log.warn("未找到被驳回的目标节点信息，disActivityId={}, processInstanceId={}", disActivityId, processInstanceId);
            return;
        }
        List<ActivityInstance> needDeleteActivities = null;
        // A normal rejection deletes every activity instance that ended at or after the cutoff, or
        // has not ended. For example, a target that first ended at 10:00, a node ended at 10:05
        // and an open task all go. A smart rejection removes only unfinished instances, so the
        // history is kept for the way back.
        if (isSmartRejectMemory == null || !isSmartRejectMemory) {
            //删除目标节点首次结束之后的及未结束的活动实例
            sql = "select t.* from " + tableName + " t where t.PROC_INST_ID_=#{processInstanceId} and (t.END_TIME_ >= #{endTime} or t.END_TIME_ is null)";
            needDeleteActivities = runtimeService.createNativeActivityInstanceQuery()
                    .sql(sql)
                    .parameter("processInstanceId", processInstanceId)
                    .parameter("endTime", disActivities.get(0).getEndTime())
                    .list();
        } else {
            //智能驳回只删除未结束的活动实例
            sql = "select t.* from " + tableName + " t where t.PROC_INST_ID_=#{processInstanceId} and t.END_TIME_ is null";
            needDeleteActivities = runtimeService.createNativeActivityInstanceQuery()
                    .sql(sql)
                    .parameter("processInstanceId", processInstanceId)
                    .list();
        }

        List<String> deleteActivityIds = new ArrayList<>();
        if (com.baomidou.mybatisplus.core.toolkit.CollectionUtils.isNotEmpty(needDeleteActivities)) {
            for (ActivityInstance currentActivity : needDeleteActivities) {
                deleteActivityIds.add(currentActivity.getId());
                log.info("驳回操作，删除驳回前的办理节点，activityId={}, activityName={}, taskId={}", currentActivity.getId(), currentActivity.getActivityName(), currentActivity.getTaskId());
            }
        }
        // The same ids are deleted from both the runtime and the history activity tables, so
        // neither keeps the purged steps.
        if (com.baomidou.mybatisplus.core.toolkit.CollectionUtils.isNotEmpty(needDeleteActivities)) {
            activitiMapper.deleteRunActinstsByIds(deleteActivityIds);
            activitiMapper.deleteHisActinstsByIds(deleteActivityIds);
            log.info("驳回操作完成，共删除{}个节点实例", deleteActivityIds.size());
        }
    }

    /**
     * 判断是否为多分支节点
     *
     * @param task
     * @param rejectNode 目标节点
     * @return
     */
    private Boolean isInMultiBranchNode(Task task, String rejectNode) {
        // Only the main process is searched, and the element is cast to Activity, so rejectNode
        // must be a task-like node there. The result is true when any incoming flow comes from a
        // parallel or inclusive gateway, or from a node with two or more outgoing flows. An
        // exclusive gateway with branches, or a task with two outgoing flows, also counts.
        Boolean isContainGatewayNode = false;
        org.flowable.bpmn.model.Process mainProcess = repositoryService.getBpmnModel(task.getProcessDefinitionId()).getMainProcess();
        Activity distActivity = (Activity) mainProcess.getFlowElement(rejectNode);
        if (task == null || distActivity == null) {
            return isContainGatewayNode;
        }
        List<SequenceFlow> incomingFlows = distActivity.getIncomingFlows();
        if (com.baomidou.mybatisplus.core.toolkit.CollectionUtils.isNotEmpty(incomingFlows)) {
            for (SequenceFlow sequenceFlow : incomingFlows) {
                FlowElement upNode = sequenceFlow.getSourceFlowElement();
                if (upNode != null && (upNode instanceof ParallelGateway || upNode instanceof InclusiveGateway)) {
                    log.info("并行中的节点，需要采用单分支驳回模式!");
                    isContainGatewayNode = true;
                    break;
                } else if (upNode != null && upNode instanceof FlowNode) {
                    FlowNode flowNode = (FlowNode) upNode;
                    if (flowNode.getOutgoingFlows().size() >= 2) {
                        log.info("多分支中的节点，需要采用单分支驳回模式!");
                        isContainGatewayNode = true;
                        break;
                    }
                }
            }
        }
        return isContainGatewayNode;
    }

    /**
     * 是否会签人员节点
     */
    private boolean isCountersignUserNextNode(String taskId, String taskKey) {
        // An empty key gives false without reading anything. Otherwise the deployed XML of the
        // task's definition is read again on every call and checked for the countersign-user flag
        // on taskKey.
        if (oConvertUtils.isEmpty(taskKey)) {
            return false;
        }
//      获取资源文件输入流
        Task task = activitiService.getTask(taskId);
        String processkey = task.getProcessDefinitionId();
        ProcessDefinition pd = repositoryService.getProcessDefinition(processkey);
        InputStream resourceAsStream = repositoryService.getResourceAsStream(pd.getDeploymentId(), pd.getResourceName());
        String xmlString = StreamUtils.InputStreamTOString(resourceAsStream);

        boolean result = SignTaskXmlUtil.isCountersignUserNode(xmlString, taskKey);
        return result;
    }

    /**
     * 是否会签节点（包括普通会签和抄送会签）
     */
    private boolean isCountersignOrCcNextNode(String taskId, String taskKey) {
        // Same loading as isCountersignUserNextNode, but the flag is broader: ordinary countersign
        // and CC countersign nodes both return true.
        if (oConvertUtils.isEmpty(taskKey)) {
            return false;
        }
//      获取资源文件输入流
        Task task = activitiService.getTask(taskId);
        String processkey = task.getProcessDefinitionId();
        ProcessDefinition pd = repositoryService.getProcessDefinition(processkey);
        InputStream resourceAsStream = repositoryService.getResourceAsStream(pd.getDeploymentId(), pd.getResourceName());
        String xmlString = StreamUtils.InputStreamTOString(resourceAsStream);

        boolean result = SignTaskXmlUtil.isCountersignOrCcNode(xmlString, taskKey);
        return result;
    }

    /**
     * 是否存在并行网关
     */
    private boolean hasParallelGateway(String processkey, String nexttaskkey) {
        // processkey holds a process definition id here, as passed from
        // task.getProcessDefinitionId(). The XML is read on each call.
        if (oConvertUtils.isEmpty(nexttaskkey)) {
            return false;
        }
        ProcessDefinition pd = repositoryService.getProcessDefinition(processkey);
        InputStream resourceAsStream = repositoryService.getResourceAsStream(pd.getDeploymentId(), pd.getResourceName());
        String xmlString = StreamUtils.InputStreamTOString(resourceAsStream);

        boolean result = SignTaskXmlUtil.isParallelGatewayNode(xmlString, nexttaskkey);
        return result;
    }

    /**
     * 下一节点（或其后可达的用户任务）是否需要由上一节点指定办理人
     *
     * @param taskId
     * @param nexttaskkey
     */
    private boolean needAssignedByPreviousNode(String taskId, String nexttaskkey) {
        // Checks the flag on nexttaskkey first. If it is absent, the main process is walked from
        // that element to the first user tasks on each path, and the result is true if any of them
        // has the flag. For example, a gateway leading to taskA and taskB returns true when only
        // taskB is flagged.
        if (oConvertUtils.isEmpty(nexttaskkey)) {
            return false;
        }
//      获取资源文件输入流
        Task task = activitiService.getTask(taskId);
        String processkey = task.getProcessDefinitionId();
        ProcessDefinition pd = repositoryService.getProcessDefinition(processkey);

        InputStream resourceAsStream = repositoryService.getResourceAsStream(pd.getDeploymentId(), pd.getResourceName());
        String xmlString = StreamUtils.InputStreamTOString(resourceAsStream);

        boolean result = SignTaskXmlUtil.isAssignedByPreviousNode(xmlString, nexttaskkey);
        if (result) {
            return true;
        } else {
            BpmnModel bpmnModel = repositoryService.getBpmnModel(processkey);
            org.flowable.bpmn.model.Process mainProcess = bpmnModel.getMainProcess();
            FlowElement flowElement = mainProcess.getFlowElement(nexttaskkey);
            if (flowElement != null) {
                //检查下一节点之后可达的用户任务
                Set<String> nextUserTaskKeys = collectNextUserTasks(flowElement, new HashSet<>());
                for (String userTaskKey : nextUserTaskKeys) {
                    if (SignTaskXmlUtil.isAssignedByPreviousNode(xmlString, userTaskKey)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Depth-first walk that stops at each user task it meets, so tasks further on are not
     * collected. Each branch gets its own copy of the visited set: a cycle on one path stops,
     * while a node reached by two different branches is explored on both.
     */
    private Set<String> collectNextUserTasks(FlowElement currentElement, Set<String> visitedElements) {
        Set<String> userTaskKeys = new HashSet<>();
        if (visitedElements.contains(currentElement.getId())) {
            return userTaskKeys;
        }
        visitedElements.add(currentElement.getId());
        if (currentElement instanceof UserTask) {
            userTaskKeys.add(currentElement.getId());
        } else if (currentElement instanceof FlowNode) {
            FlowNode flowNode = (FlowNode) currentElement;
            List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();
            for (SequenceFlow sequenceFlow : outgoingFlows) {
                FlowElement targetElement = sequenceFlow.getTargetFlowElement();
                if (targetElement != null) {
                    userTaskKeys.addAll(collectNextUserTasks(targetElement, new HashSet<>(visitedElements)));
                }
            }
        }
        return userTaskKeys;
    }


    /**
     * 从历史任务中获取节点最近一次已完成任务的办理人
     *
     * @param processInstId
     * @param nodeKey
     * @return
     */
    public String getLatestHistoricAssignee(String processInstId, String nodeKey) {
        // Returns null for empty arguments, no finished tasks, or any query error. Otherwise it
        // scans from the latest end time and returns the first non-empty assignee: with [10:05 no
        // assignee, 10:00 bob] it returns bob.
        if (oConvertUtils.isEmpty(processInstId) || oConvertUtils.isEmpty(nodeKey)) {
            return null;
        }
        try {
            List<HistoricTaskInstance> his = historyService.createHistoricTaskInstanceQuery()
                    .processInstanceId(processInstId)
                    .taskDefinitionKey(nodeKey)
                    // 只取已结束的，不含当前运行中的
                    .finished()
                    .orderByHistoricTaskInstanceEndTime()
                    .desc()
                    .list();
            if (his == null || his.isEmpty()) {
                return null;
            }
            for (HistoricTaskInstance h : his) {
                //从最近结束的任务开始查询
                if (oConvertUtils.isNotEmpty(h.getAssignee())) {
                    return h.getAssignee();
                }
            }
        } catch (Exception e) {
            log.warn("[getLatestHistoricNodeAssignee] 查询历史办理人异常 procInstId={} nodeKey={} err={}"
                    , processInstId, nodeKey, e.getMessage());
        }
        return null;
    }

    /**
     * 【安全校验】检查下一个节点是否为会签节点，并返回指定会签角色的所有用户
     *
     * @param taskId      当前任务ID
     * @param nextNodeKey 下一个节点的定义Key
     * @return 会签角色用户列表
     */
    @Override
    public Result<CountersignRoleCheckDTO> checkNextNodeIsCountersignRole(String taskId, String nextNodeKey) {
        // The DTO keeps its defaults and the result is still a success when the next node is not a
        // countersign or CC node, cannot be found, or has no configuration. The node is looked up
        // recursively, so nodes inside sub-processes are found too.
        Result<CountersignRoleCheckDTO> result = new Result<>();
        CountersignRoleCheckDTO dto = new CountersignRoleCheckDTO();

        try {
            // 1. 判断下一个节点是否是会签节点（包括普通会签和抄送会签）
            boolean isHuiQianFlag = isCountersignOrCcNextNode(taskId, nextNodeKey);

            // 2. 如果不是会签节点，直接返回空结果
            if (!isHuiQianFlag) {
                log.debug("【会签节点检查】下一个节点不是会签节点，nextNodeKey={}", nextNodeKey);
                result.setResult(dto);
                result.setSuccess(true);
                return result;
            }

            // 3. 获取流程定义
            Task task = activitiService.getTask(taskId);
            String processDefinitionId = task.getProcessDefinitionId();
            BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
            org.flowable.bpmn.model.Process mainProcess = bpmnModel.getMainProcess();
            // 获取下一个节点
            FlowElement flowElement = mainProcess.getFlowElement(nextNodeKey, true);
            if (flowElement == null) {
                log.warn("【会签节点检查】未找到节点，nextNodeKey={}", nextNodeKey);
                result.setResult(dto);
                result.setSuccess(true);
                return result;
            }
            // 4. 解析会签配置
            if (flowElement instanceof UserTask) {
                UserTask userTask = (UserTask) flowElement;
                Map<String, List<ExtensionElement>> extMap = userTask.getExtensionElements();
                List<ExtensionElement> signConfigList = extMap.get("taskCountersignExtendJson");
                if (signConfigList == null || signConfigList.isEmpty()) {
                    log.debug("【会签节点检查】会签节点无配置信息，nextNodeKey={}", nextNodeKey);
                    result.setResult(dto);
                    result.setSuccess(true);
                    return result;
                }
                // 获取 Base64 编码的配置值
                String signConfigBase64 = signConfigList.get(0).getAttributeValue(null, "value");
                if (oConvertUtils.isEmpty(signConfigBase64)) {
                    log.debug("【会签节点检查】会签配置为空，nextNodeKey={}", nextNodeKey);
                    result.setResult(dto);
                    result.setSuccess(true);
                    return result;
                }
                // 解码 Base64 获取 JSON 字符串
                String signConfigContent = null;
                try {
                    signConfigContent = new String(Base64.getDecoder().decode(signConfigBase64), StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // 如果解码失败，尝试直接使用原始值
                    signConfigContent = signConfigBase64;
                }
                log.debug("【会签节点检查】会签配置内容：{}", signConfigContent);
                // 5. 判断审批人类型
                JSONObject signConfig = JSONObject.parseObject(signConfigContent);
                String auditorUserType = signConfig.getString("auditorUserType");
                // 判断是否是系统角色类型会签节点
                if ("candidateGroups".equals(auditorUserType)) {
                    dto.setIsCountersignRole(true);
                    // 获取系统角色列表
                    JSONArray auditorGroupIds = signConfig.getJSONArray("auditorGroupIds");
                    if (auditorGroupIds != null && !auditorGroupIds.isEmpty()) {
                        // 6. 转换：系统角色ID -> 用户ID
                        List<String> roleIdList = new ArrayList<>();
                        for (int i = 0; i < auditorGroupIds.size(); i++) {
                            roleIdList.add(auditorGroupIds.getString(i));
                        }
                        log.debug("【会签节点检查】系统角色ID列表: {}", roleIdList);
                        // 根据角色ID查询用户ID列表
                        List<String> userIds = extSystemOaMapper.getUserIdsByRoleCodes(roleIdList);
                        log.debug("【会签节点检查】系统角色类型会签节点，用户ID数量：{}，用户ID列表: {}", userIds != null ? userIds.size() : 0, userIds);
                        if (userIds != null && !userIds.isEmpty()) {
                            // 7. 根据 userIds 获取 username 列表
                            List<String> usernames = extSystemOaMapper.getUsernamesByUserIds(userIds);
                            if (usernames != null && !usernames.isEmpty()) {
                                dto.setUsernames(usernames);
                                log.info("【会签节点检查】系统角色类型会签节点，用户数量：{}，用户名列表: {}", usernames.size(), usernames);
                            } else {
                                log.warn("【会签节点检查】根据用户ID获取用户名列表为空，用户ID列表: {}", userIds);
                            }
                        } else {
                            log.warn("【会签节点检查】根据系统角色获取用户ID列表为空，角色ID列表: {}", roleIdList);
                        }
                    }
                }
                // 个人类型会签节点直接返回空结果，不查询用户名列表
            }

            result.setResult(dto);
            result.setSuccess(true);
        } catch (Exception e) {
            log.error("【会签节点检查】检查失败", e);
            result.error500("检查失败：" + e.getMessage());
        }
        return result;
    }
}

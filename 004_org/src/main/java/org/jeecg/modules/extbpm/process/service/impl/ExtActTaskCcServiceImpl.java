/*
 * Completes, delegates or rejects a Flowable user task for the user in the request token, and
 * tells the client whether a next countersign node draws its participants from system roles.
 * processComplete reads the posted map and writes assignee, status and approval variables onto the
 * process instance. It then branches on processModel into completeOrMoveTask (go forward), a plain
 * complete, or rejectTaskToNode (go back), and finally resolves an add-sign parent task and writes
 * the handling log. The helper predicates read the deployed BPMN model to detect countersign,
 * parallel-gateway and assigned-by-previous-node cases. The variables CURRENT_REJECT_NODE_KEY and
 * REJECT_NODE_BEFORE_SMART_TASK_KEY are written during a reject and read back when the rejected
 * task is resubmitted, so both paths must keep the same keys.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import javax.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.flowable.bpmn.model.Activity;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.FlowableListener;
import org.flowable.bpmn.model.InclusiveGateway;
import org.flowable.bpmn.model.ParallelGateway;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.engine.HistoryService;
import org.flowable.engine.IdentityService;
import org.flowable.engine.ManagementService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.impl.persistence.entity.ActivityInstanceEntity;
import org.flowable.engine.runtime.ActivityInstance;
import org.flowable.engine.runtime.Execution;
import org.flowable.engine.runtime.NativeActivityInstanceQuery;
import org.flowable.task.api.DelegationState;
import org.flowable.task.api.NativeTaskQuery;
import org.flowable.task.api.Task;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.JeecgBaseConfig;
import org.jeecg.modules.bpm.constant.BpmConstants;
import org.jeecg.modules.bpm.dto.CountersignRoleCheckDTO;
import org.jeecg.modules.bpm.mapper.ActivitiMapper;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.jeecg.modules.bpm.util.BpmProcessXmlUtil;
import org.jeecg.modules.extbpm.listener.task.TaskUpdateFormDataListener;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskCc;
import org.jeecg.modules.extbpm.process.exception.BpmException;
import org.jeecg.modules.extbpm.process.mapper.ExtActBpmFileMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActBpmLogMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActCc2ConfigMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActTaskCcMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtSystemOaMapper;
import org.jeecg.modules.extbpm.process.service.IExtActBpmLogService;
import org.jeecg.modules.extbpm.process.service.IExtActTaskCcService;
import org.jeecg.modules.extbpm.util.CountersignChecker;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service("extActTaskCcService")
@Slf4j
public class ExtActTaskCcServiceImpl extends ServiceImpl<ExtActTaskCcMapper, ExtActTaskCc> implements IExtActTaskCcService {

    /**
     * Task name compared in needsFormDataSync: only a task whose name equals this value gets the
     * form-data listener run again when it is resubmitted after a smart reject.
     */
    private static final String draftTaskName = "拟稿人";

    /**
     * 特殊返回值标识。
     * 当自动流转进入选人会签节点但尚未指定会签人员时，返回此值。
     */
    private static final String countersignAssigneeRequiredKey = "countersignAssigneeRequired";

    /**
     * Injected lazily and used only in rejectTaskToNode, to replace the rejecting assignee's
     * username with a real name in the reject description.
     */
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;


    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected RuntimeService runtimeService;


    /**
     * Answers countersign questions for a task or a node: whether a task is a multi-instance
     * instance, whether it is the last open one, and whether a node is a countersign node.
     */
    @Autowired
    protected CountersignChecker countersignCheckUtils;


    /**
     * Stores per-process-instance values with an expiry; here it holds the user chosen for an
     * assigned-by-previous-node task and the filtered countersign usernames.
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
     * Used by deleteActivitiesAfterReject to delete runtime and history activity-instance rows by
     * id.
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
     * Resolves role ids to user ids and user ids to usernames for checkNextNodeIsCountersignRole.
     */
    @Autowired
    private ExtSystemOaMapper extSystemOaMapper;

    @Autowired
    private JeecgBaseConfig jeecgBaseConfig;

    /**
     * Writes the handling log, once at the end of processComplete and once for the subtask of a
     * delegated task.
     */
    @Autowired
    private IExtActBpmLogService extActBpmLogService;
    /**
     * Runs one submission of a task from the posted form map. It never lets an exception out:
     * every failure becomes an error500 Result with a readable message. processModel "1" goes
     * forward, "2" completes the task directly, and any other value, including empty, rejects to
     * rejectModelNode. nextUserId may hold one username or a comma-separated list.
     */
    @Override
    public Result<Object> processComplete(HashMap<String,String> map, HttpServletRequest request) {
        Result<Object> result = new Result<>();
        // Preset success text; the delegation and add-sign branches replace it, and error500
        // replaces it on failure.
        result.setMessage("办理完成！");
        try {
            //获取表单传递请求参数
            request.setAttribute("data",map);
            String taskId = oConvertUtils.getString(map.get("taskId"));
            String nextnode = oConvertUtils.getString(map.get("nextnode"));
            // Number of outgoing choices the client saw. completeOrMoveTask treats 1 as a plain
            // completion and other values as a jump to nextnode. It is unboxed there, so it must
            // not be null on the forward path.
            Integer nextCodeCount=oConvertUtils.getInt( map.get("nextCodeCount"));
            log.debug("get nextCodeCount = "+ nextCodeCount);
            //流程模式  1下一步    2直接结束  3驳回指定节点
            String model = oConvertUtils.getString(map.get("processModel"));
            //获取下一任务节点人信息
            String nextUser = oConvertUtils.getString(map.get("nextUserId"));
            String countersignAssigneeFlag = oConvertUtils.getString(map.get("countersignAssigneeRequired"));
            // 获取会签节点已筛选的用户名列表（由前端查询时传递）
            String countersignFilteredUsernames = oConvertUtils.getString(map.get("countersignFilteredUsernames"));
            //获取驳回节点
            String rejectNode = oConvertUtils.getString(map.get("rejectModelNode"));
            String privateRemarks = oConvertUtils.getString(map.get("privateRemarks"));
            
            // 获取智能驳回标志
            Boolean smartReject = map.containsKey("smartReject") ? Boolean.valueOf(map.get("smartReject")) : false;
            
            // Stays empty unless the reject branch fills it; it is passed to the log entries
            // either way.
            String rejectDescription="";
            // 获取登录用户
            String username = JwtUtil.getUserNameByToken(request);
            Map<String, Object> varmap = new HashMap<>();
            // 获取task对象
            Task task = activitiService.getTask(taskId);
            // Every variable write below is keyed by this instance id. If getTask finds no task,
            // this line throws and the generic catch turns the error into a task-state message.
            String processInstanceId = task.getProcessInstanceId();
            // 会签节点：本次提交指定会签人员 → 写入流程变量
            if("countersignAssigneeRequired".equals(countersignAssigneeFlag) && oConvertUtils.isNotEmpty(nextUser)){
                log.info("【会签人员补充】收到自动流转选人标识，写入会签人员。taskId={}, users={}", taskId, nextUser);
                varmap.put(ProcessConstants.ASSIGNEE_VARIABLE_KEY, nextUser);
            }
            // 设置 status 标识为正常办理
            runtimeService.setVariable(processInstanceId, ProcessConstants.STATUS_VARIABLE_KEY, ProcessConstants.STATUS_NORMAL);
            // 审批意见参数
            String approveResultVal = oConvertUtils.getString(map.get("approve_result_val"));
            log.debug("意见参数 approveResultVal：{}",approveResultVal);
            if(oConvertUtils.isNotEmpty(approveResultVal)){
                // Stored per node: a task key userTask3 gives the variable
                // approve_result_userTask3, so each node's opinion lives in its own variable.
                runtimeService.setVariable(processInstanceId,"approve_result_"+task.getTaskDefinitionKey(),approveResultVal);
            }

            // 判断下一个节点是否是合签节点，合签节点要指定下一个节点的合签人
            boolean isNextTaskHuiQianNeedAssignUsers =  isNextTaskCountersignNeedAssignUsers(taskId,nextnode);
            // Next node is a countersign node that needs assigned users. With no user and a
            // non-countersign current task, the assignee variable is cleared. With no user and the
            // last open countersign instance, the submission is refused. With users given, the
            // comma list is written. A middle countersign instance with no user leaves the
            // variable untouched.
            if(isNextTaskHuiQianNeedAssignUsers){
                if(oConvertUtils.isEmpty(nextUser)){
                    if(!countersignCheckUtils.isCountersignTask(taskId)){
                        // 合签节点下一个节点，没有选人，清空assignee变量
                        runtimeService.setVariable(processInstanceId, ProcessConstants.ASSIGNEE_VARIABLE_KEY, "");
                    }else{
                        // 当前任务是会签的最后一个实例，下个节点是会签节点且没有选人时，禁止提交
                        if(countersignCheckUtils.isLastCountersignInstance(taskId)){
                            result.error500("提交失败，下一任务是会签节点，请选择会签人员！");
                            return result;
                        }
                    }
                }else{
                    //合签节点下个节点 nextUser有值 给assignee设值
                    runtimeService.setVariable(processInstanceId, ProcessConstants.ASSIGNEE_VARIABLE_KEY, nextUser);
                }
            }else{
                // 下一个节点是合签节点且当前任务不是会签实例时，设置assignee
                if(oConvertUtils.isNotEmpty(nextnode) && countersignCheckUtils.isCountersignNode(task.getProcessDefinitionId(), nextnode)
                        && !countersignCheckUtils.isCountersignTask(taskId))
                {
                    log.debug("【网关节点】 nextnode = "+ nextnode);
                    runtimeService.setVariable(processInstanceId, ProcessConstants.ASSIGNEE_VARIABLE_KEY, nextUser);
                }
            }

            // 结束节点时，将指定人员写入根流程实例变量
            if("end".equals(nextnode)){
                if(oConvertUtils.isNotEmpty(nextUser)) {
                    Execution execution = runtimeService.createExecutionQuery().executionId(task.getExecutionId()).singleResult();
                    if(execution!=null && oConvertUtils.isNotEmpty(execution.getRootProcessInstanceId()) && !processInstanceId.equals(execution.getRootProcessInstanceId())){
                        runtimeService.setVariable(execution.getRootProcessInstanceId(), ProcessConstants.ASSIGNEE_VARIABLE_KEY, nextUser);
                    }
                }
            }
            boolean isNeedAssignedByPreviousNode = isNextNodeAssignedByPreviousNode(taskId, nextnode);
            // Set when nextnode, or a user task reached from it through non-user-task nodes, is
            // configured to take its assignee from the previous node; the last argument is the
            // expiry, 1L.
            if(isNeedAssignedByPreviousNode && oConvertUtils.isNotEmpty(nextUser)){
                //标识下一个节点的办理人是上一个节点指定的（临时变量）
                temporaryVariableService.setVariableWithExpiry(processInstanceId, BpmConstants.ASSIGNED_BY_PREVIOUS_NODE, nextUser, 1L);
            }

            boolean isNextTaskIsHuiQian = isNextTaskCountersign(taskId,nextnode);
            // isNextTaskCountersign throws BpmException when the task is gone. The cache key
            // carries the node: nextnode sign1 gives COUNTERSIGN_FILTERED_USERNAMES plus "_sign1",
            // so two countersign nodes in one instance keep separate lists. The expiry is
            // 30L*24*60 = 43200.
            if(oConvertUtils.isNotEmpty(countersignFilteredUsernames) && isNextTaskIsHuiQian){
                log.info("【会签筛选用户】设置临时变量 - 流程实例: {}, 下一节点: {}, 筛选用户: {}", processInstanceId, nextnode, countersignFilteredUsernames);
                // 使用临时变量存储，使用节点Key作为后缀实现隔离
                String cacheKey = BpmConstants.COUNTERSIGN_FILTERED_USERNAMES+"_"+nextnode;
                temporaryVariableService.setVariableWithExpiry(processInstanceId,cacheKey, countersignFilteredUsernames, 30L*24*60);
            }

            // 判断当前登录用户是否是委托代理情况
            if(StringUtils.isNotBlank(task.getOwner()) && DelegationState.PENDING.equals(task.getDelegationState())) {
                // 创建子任务
                TaskEntity taskEntity = (TaskEntity)taskService.createTaskQuery().taskId(taskId).singleResult();
                TaskEntity subtask = activitiService.createSubTask(taskEntity, username);
                // 办理子任务
                taskService.complete(subtask.getId());
                // 记录日志
                extActBpmLogService.saveTaskHandBpmLog(username,map, subtask, processInstanceId, rejectDescription,rejectNode,privateRemarks);

                // 表示此任务的办理结束,直接返回！
                taskService.resolveTask(taskId);
                // 处理消息
                result.setMessage("委托任务完成！");
                return result;
            }

            // 办理生成环节的具体逻辑
            if("1".equals(model)) {
                completeOrMoveTask(nextnode, task, nextCodeCount, taskId, varmap,isNextTaskIsHuiQian,processInstanceId,nextUser);
            }else if("2".equals(model)) {
                // Direct completion ignores nextnode; the engine's own routing picks the next
                // step.
                taskService.complete(taskId,varmap);
            }else {
                // 驳回指定节点
                rejectDescription = rejectTaskToNode(processInstanceId, rejectNode, task,nextUser,smartReject);
            }

            //判断当前任务是否为加签子任务，如果是的话判断 父任务办理 ,父任务目前设置值 after
            String parentTaskId = task.getParentTaskId();
            // Runs only after a forward or direct completion of an add-sign child. It counts the
            // remaining children of the same parent; when none are left, the parent is resolved,
            // and it is completed only if its scope type is "after".
            if (oConvertUtils.isIn(model, "1", "2") && StringUtils.isNotBlank(parentTaskId)) {

                // 查询PARENT_TASK_ID_为parentTaskId的剩余子任务数量
                String tableName = managementService.getTableName(TaskEntity.class);
                // The table name comes from the engine instead of being written in; the parent id
                // is bound as a named parameter, not concatenated.
                String sql = "select count(1) from " + tableName + " where PARENT_TASK_ID_=#{parentTaskId}";
                NativeTaskQuery taskQuery = taskService.createNativeTaskQuery().sql(sql).parameter("parentTaskId", parentTaskId);
                long num = taskQuery.count();
                // 如果数量为0了，说明所有子任务都结束了
                if (num == 0) {
                    Task parentTask = taskService.createTaskQuery().taskId(parentTaskId).singleResult();
                    // 先resolve父任务
                    taskService.resolveTask(parentTaskId);
                    // 只有after类型才需要complete父任务
                    if("after".equals(parentTask.getScopeType())) {
                        // A parent of any other scope type stays open after resolve, so its
                        // assignee continues it.
                        taskService.complete(parentTaskId);
                    }
                    result.setMessage("加签任务办理完成！");
                }
            }

            // 保存操作日志
            extActBpmLogService.saveTaskHandBpmLog(username,map, task, processInstanceId,rejectDescription,rejectNode,privateRemarks);

        } catch (org.jeecg.modules.extbpm.process.exception.BpmException e) {
            // 处理Bpm异常
            result.error500("任务执行失败:" + e.getMessage());
            // Reached, for example, when isNextTaskCountersign finds the task already gone; the
            // BpmException message is shown to the user.
            e.printStackTrace();
        } catch(FlowableException e) {

            // 会签自动通过后进入选人会签节点，但尚未指定会签人员，回滚本次提交
            if(isUnresolvedVariableError(e)){
                log.warn("会签自动通过后进入选人会签节点，尚未指定会签人员，回滚本次任务提交。taskId={}", map.get("taskId"));
                result.error500("流程流转至选人会签节点时未指定人员，请选择会签人员后重新提交！");
                result.setResult(countersignAssigneeRequiredKey);
                return result;
            }
            // 节点配置了"由上一个节点指定审批人"，但未获取到审批人，需要回滚本次任务提交。
            String missingAssigneeNodeName = extractMissingAssigneeNodeName(e);
            if (oConvertUtils.isNotEmpty(missingAssigneeNodeName)) {
                log.warn("节点【{}】配置为由上一个节点指定审批人，但未获取到审批人，回滚本次任务提交。taskId={}", missingAssigneeNodeName, map.get("taskId"));
                result.error500("节点【" + missingAssigneeNodeName + "】配置为由上一个节点指定审批人，请检查流程配置！");
                return result;
            }

            // 任务已被处理/流程已关闭 — 给用户清晰的提示
            String taskStateMsg = getTaskStateErrorMessage(oConvertUtils.getString(map.get("taskId")));
            if (oConvertUtils.isNotEmpty(taskStateMsg)) {
                result.error500(taskStateMsg);
                return result;
            }

            // 排他网关无可用分支时，将 Flowable 底层错误转换为友好提示
            String rawMsg = e.getMessage();
            // Engine messages are matched by substring, so these three checks depend on Flowable's
            // English wording.
            if (rawMsg != null && rawMsg.contains("No outgoing sequence flow of the exclusive gateway")) {
                String friendly = "排他网关没有可以执行的分支。所有条件均为 false 或未配置默认分支!";
                result.error500(friendly);
                return result;
            }

            // 其他节点无可用分支时转换为友好提示
            if (rawMsg != null && rawMsg.contains("No outgoing sequence flow of element")) {
                String friendly = "流程分支条件不满足，请检查相关字段是否已填写！";
                result.error500(friendly);
                return result;
            }

            // 条件表达式返回非布尔值 — 通常意味着分支条件配置错误
            if (rawMsg != null && rawMsg.contains("condition expression returns non-Boolean")) {
                String friendly = "流程配置错误：请检查网关条件是否返回布尔值（true/false）";
                result.error500(friendly);
                return result;
            }

            // Fallback: the raw message is shown, but when the cause's cause is a BpmException,
            // its text replaces it, so a BpmException wrapped two levels deep still reaches the
            // user.
            result.error500("任务执行失败:" + e.getMessage());
            e.printStackTrace();
            Object actObj = e.getCause();
            if (actObj != null) {
                Throwable throwable = (Throwable) actObj;
                if (throwable.getCause() != null && throwable.getCause() instanceof org.jeecg.modules.extbpm.process.exception.BpmException) {
                    result.error500("任务执行失败:" + throwable.getCause().getMessage());
                }
            }
        } catch (Exception e) {
            // 兜底：通用异常也尝试检查任务状态
            String taskStateMsg = getTaskStateErrorMessage(oConvertUtils.getString(map.get("taskId")));
            if (oConvertUtils.isNotEmpty(taskStateMsg)) {
                result.error500(taskStateMsg);
                return result;
            }
            result.error500("任务执行失败:" + e.getMessage());
            e.printStackTrace();
            Object actObj = e.getCause();
            if (actObj != null) {
                Throwable throwable = (Throwable) actObj;
                if (throwable.getCause() != null && throwable.getCause() instanceof org.jeecg.modules.extbpm.process.exception.BpmException) {
                    result.error500("任务执行失败:" + throwable.getCause().getMessage());
                }
            }

        }
        return result;
    }

    /**
     * 判断异常是否属于“下一节点需要指定人员，但本次尚未选择人员”的解析变量异常。
     *
     * @param throwable 当前异常或其原因链中的异常对象
     * @return true 表示属于未解析变量异常；false 表示不是该类异常
     */
    static boolean isUnresolvedVariableError(Throwable throwable) {
        // Walks the whole cause chain. A match needs both the assignee variable name and one of
        // the two expression-resolution phrases, so unresolved errors about other variables go on
        // to the later handlers.
        while (throwable != null) {
            String message = throwable.getMessage();
            if (message != null
                    && message.contains(ProcessConstants.ASSIGNEE_VARIABLE_KEY)
                    && (message.contains("Unknown property used in expression") || message.contains("Cannot resolve identifier"))) {
                return true;
            }
            throwable = throwable.getCause();
        }
        return false;
    }

    /**
     * 从异常链中提取“配置为由上一个节点指定审批人，但未获取到审批人”的节点名称。
     *
     * <p>若当前异常不属于此类场景，返回 null。</p>
     *
     * @param throwable 当前异常或其原因链中的异常对象
     * @return 节点名称；若未命中目标异常则返回 null
     */
    static String extractMissingAssigneeNodeName(Throwable throwable) {
        // Returns everything after "节点名称：" up to the end of the message; a message ending
        // "，节点名称：部门审核" yields 部门审核. Without that prefix, a fixed label is returned, so the caller
        // still gets a non-empty value.
        while (throwable != null) {
            String message = throwable.getMessage();
            if (message != null && message.contains("请为下一个节点指定审批人")) {
                String taskNamePrefix = "节点名称：";
                int taskNameIndex = message.indexOf(taskNamePrefix);
                return taskNameIndex >= 0
                        ? message.substring(taskNameIndex + taskNamePrefix.length())
                        : "由上一个节点指定审批人";
            }
            throwable = throwable.getCause();
        }
        return null;
    }

    /**
     * 判断当前任务提交时，是否需要补充“下一个会签节点”的参与人。
     *
     * <p>只有当“下一节点是会签节点”、“当前任务是会签中间实例”、“当前任务不是本轮最后一个会签人”
     * 且“本次流程提交明确指定了下一节点会签人员”时，才返回true。</p>
     *
     * @param nextNodeNeedsAssignedCountersign 下一节点是否为会签且需要人员
     * @param currentTaskIsCountersign 当前任务是否为动态会签实例任务
     * @param currentTaskIsLastInstance 当前任务是否为本轮会签的最后一个未完成实例
     * @param hasNextUser 本次流程提交是否指定了下一会签节点人员
     * @return true 表示允许流转；false 表示必须阻断并要求补充会签人员
     */
    static boolean shouldAssignNextCountersign(boolean nextNodeNeedsAssignedCountersign,
                                               boolean currentTaskIsCountersign,
                                               boolean currentTaskIsLastInstance,
                                               boolean hasNextUser) {
        // All four flags must hold: (true, true, false, true) returns true, and any call with
        // currentTaskIsLastInstance true returns false.
        return nextNodeNeedsAssignedCountersign
                && currentTaskIsCountersign
                && !currentTaskIsLastInstance
                && hasNextUser;
    }

    /**
     * 节点不在流程定义的顶层流程中（例如位于子流程内）时返回true，否则返回false
     * @param processDefId
     * @param activityId
     */
    @Override
    public boolean checkActivitySubprocessByActivityId(String processDefId, String activityId) {
        // Defaults to true, so an activityId that no process contains at all, such as an unknown
        // id, also counts as being in a subprocess.
        boolean inSubprocess=true;
        // 收集流程图根节点的流程节点信息
        List<FlowNode> activities = findFlowNodesByActivityId(processDefId, activityId);
        if(CollectionUtils.isNotEmpty(activities))
        {
            // 如果当前节点在顶层流程中找到，那么就返回false
            inSubprocess=false;
        }
        return inSubprocess;
    }

    @Override
    public List<FlowNode> findFlowNodesByActivityId(String processDefId,String activityId) {
        // Checks every process in the deployed model, so a model with several processes can return
        // more than one node. The id must name a flow node; the cast fails on other element kinds,
        // such as a sequence flow.
        List<FlowNode> activities = new ArrayList<>();
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefId);
        List<Process> processes = bpmnModel.getProcesses();
        for (Process process : processes) {
            FlowElement flowElement = process.getFlowElement(activityId);
            if (flowElement != null) {
                FlowNode flowNode = (FlowNode) flowElement;
                activities.add(flowNode);
            }
        }
        return activities;
    }


    /**
     * 如果下一个节点的nextCodeCount等于1的话，就直接完成任务往下走，否则跳转到指定节点
     *
     * @param nextnode
     * @param task
     * @param nextCodeCount
     * @param taskId
     * @param varmap
     * @param isNextTaskIsHuiQian
     * @param processInstanceId
     * @param nextUser
     * @throws Exception
     */
    private void completeOrMoveTask(String nextnode, Task task, Integer nextCodeCount, String taskId, Map<String, Object> varmap, Boolean isNextTaskIsHuiQian,String processInstanceId,String nextUser) throws Exception
    {
        // 检查是否是智能驳回后的重新提交：如果当前驳回节点等于当前任务，直接移动到智能驳回前的位置
        String currentRejectNode = runtimeService.getVariable(processInstanceId, "CURRENT_REJECT_NODE_KEY", String.class);
        // Resubmission of the node a reject landed on. If that reject was smart, the task jumps
        // straight back to the node it was rejected from, skipping the nodes in between, and
        // nextnode and nextCodeCount are ignored. A draft task first gets its form data synced.
        if(oConvertUtils.isNotEmpty(currentRejectNode) && currentRejectNode.equals(task.getTaskDefinitionKey())) {
            String rejectNodeBeforeSmartTask = runtimeService.getVariable(processInstanceId, "REJECT_NODE_BEFORE_SMART_TASK_KEY", String.class);
            if(oConvertUtils.isNotEmpty(rejectNodeBeforeSmartTask)) {
                syncFormDataOnSmartReject(task);
                activitiService.goProcessTaskNode(taskId, rejectNodeBeforeSmartTask, varmap,"已完成");
                return;
            }
        }

        // Computed once for both branches; an empty nextnode gives false.
        boolean isParallelGateway=isNextNodeParallelGateway(task.getProcessDefinitionId(),nextnode);

        if("end".equals(nextnode)) {
            // Example: with nextnode end, nextCodeCount 2 and no parallel gateway, the task jumps
            // directly to the end node; with count 1, the engine routes a normal completion.
            if (nextCodeCount != 1 && (!isParallelGateway)) {
                // 有多条出线且不是并行网关时，跳转到结束节点
                activitiService.goProcessTaskNode(taskId, nextnode, varmap,null);
            } else {
                taskService.complete(taskId, varmap);
            }
        } else {
            // 只有一条出线、下一节点为并行网关或未指定下一节点时，直接完成任务
            if ((nextCodeCount == 0 && oConvertUtils.isEmpty(nextnode)) || nextCodeCount == 1 || isParallelGateway
                    || (isNextTaskIsHuiQian && nextCodeCount == 1)) {
                log.debug(" complete taskId: {}，varmap: {}, nextnode: {}", taskId, varmap, nextnode);
                taskService.complete(taskId, varmap);

            } else {

                activitiService.goProcessTaskNode(taskId, nextnode, varmap,null);

            }

            // 下一个节点不是合签节点时才指定办理人
            if(!isNextTaskIsHuiQian) {
                // 指定人员、后面直接走新流程的时候，自动提交到任务指定
                String nextTskId = activitiService.getTaskIdByProins(processInstanceId, nextnode);
                if(oConvertUtils.isNotEmpty(nextUser) && oConvertUtils.isNotEmpty(nextTskId)) {
                    //给下个节点指定候选人
                    if(nextUser.indexOf(",") < 0) {
                        taskService.setAssignee(nextTskId, nextUser);
                    }else {
                        taskService.setAssignee(nextTskId, null);
                        String[] arr = nextUser.split(",");
                        for (String userid : arr) {
                            if(oConvertUtils.isNotEmpty(userid)) {
                                taskService.addCandidateUser(nextTskId, userid);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 任务驳回到指定节点
     *
     * @param processInstanceId
     * @param rejectActivityId
     * @param task
     * @param nextUser
     * @param isSmartReject
     */
    private String rejectTaskToNode(String processInstanceId, String rejectActivityId, Task task,String nextUser,Boolean isSmartReject) {
        // 驳回前记录会签已通过用户列表
        saveApprovedCountersignUsers(processInstanceId, task);

        // The cast has no null check, so rejectActivityId must be an element id in this model; an
        // empty or unknown id throws in the next call.
        BpmnModel model = repositoryService.getBpmnModel(task.getProcessDefinitionId());
        // 获取流程节点对象
        FlowNode distNode = (FlowNode) model.getFlowElement(rejectActivityId);
        // 删除驳回目标节点之后产生的活动实例
        deleteActivitiesAfterReject(distNode.getId(),processInstanceId,isSmartReject);

        // 记录当前任务驳回到了哪个节点
        runtimeService.setVariable(processInstanceId, "CURRENT_REJECT_NODE_KEY", rejectActivityId);
        // 放入驳回status标识
        runtimeService.setVariable(processInstanceId, ProcessConstants.STATUS_VARIABLE_KEY, ProcessConstants.STATUS_REJECTED);

        // 收集需要移动的执行实例ID
        List<String> executionIds = new ArrayList<>();
        // When both the target and the current node lie outside the top-level process's direct
        // elements, every child execution of the current execution's parent is collected and moved
        // together to the target.
        if(checkActivitySubprocessByActivityId(task.getProcessDefinitionId(), rejectActivityId) && checkActivitySubprocessByActivityId(task.getProcessDefinitionId(), task.getTaskDefinitionKey())) {
            // 驳回的节点与当前任务节点都不在顶层流程中

            // 驳回操作，针对并行分支中的单个分支驳回，如果获取到回退节点的父节点, 获取并行分支的executionid
            Execution executionTask = runtimeService.createExecutionQuery().executionId(task.getExecutionId()).singleResult();
            String parentId = executionTask.getParentId();
            List<Execution> executions = runtimeService.createExecutionQuery().parentId(parentId).list();
            executions.forEach(execution -> {
                executionIds.add(execution.getId());
            });
            moveExecutionsToActivity(executionIds,rejectActivityId);
        }else {
            // 驳回操作，如果驳回的节点是不在子流程，而且包含其他上游是网关节点的话，默认是单分支驳回模式
            if(hasGatewayIncomingFlow(task,rejectActivityId)) {
                // 采用单分支驳回模式
                runtimeService.createChangeActivityStateBuilder()
                        .processInstanceId(task.getProcessInstanceId())
                        .moveActivityIdTo(task.getTaskDefinitionKey(), rejectActivityId)
                        .changeState();
            }else {
                // 将流程实例下的所有执行实例移动到驳回节点
                List<Execution> executions = runtimeService.createExecutionQuery().parentId(processInstanceId).list();
                executions.forEach(execution -> {
                    executionIds.add(execution.getId());
                });
                moveExecutionsToActivity(executionIds,rejectActivityId);
            }
        }

        // 指定人员、后面直接走新流程的时候，自动提交到任务指定
        // 流程重新运行到rejectActivityId之后，会产生一个新的taskId，这里给这个新的TaskId设置assignee
        String nextTskId = activitiService.getTaskIdByProins(processInstanceId, rejectActivityId);
        if(oConvertUtils.isNotEmpty(nextUser)) {
            // Same rule as the forward path: one id becomes the assignee, a comma list becomes
            // candidates with the assignee cleared.
            if(nextUser.indexOf(",") < 0) {
                taskService.setAssignee(nextTskId, nextUser);
            }else {
                taskService.setAssignee(nextTskId, null);
                String[] arr = nextUser.split(",");
                for (String userid : arr) {
                    if(oConvertUtils.isNotEmpty(userid)) {
                        taskService.addCandidateUser(nextTskId, userid);
                    }
                }
            }
        } else {
            // 无指定处理人：尝试自动回填历史审批人（前审批人）
            // 会签节点不执行自动回填
            try {
                // Without a chosen user, the most recent non-empty assignee of the target's
                // finished tasks is restored, except on countersign tasks. Any failure here is
                // only logged, so the reject itself stands.
                if(!countersignCheckUtils.isCountersignTask(nextTskId)){
                    String lastAssignee = getLatestHistoricNodeAssignee(processInstanceId, rejectActivityId);
                    log.info("[驳回指派] 任务 {} 驳回到节点 {}，未指定处理人，尝试自动回填历史审批人 {}",
                            nextTskId, rejectActivityId, lastAssignee);
                    if(oConvertUtils.isNotEmpty(lastAssignee)){
                        taskService.setAssignee(nextTskId, lastAssignee);
                        log.info("[驳回指派] 自动回填历史审批人 {} 到节点 {}", lastAssignee, rejectActivityId);
                    }
                } else {
                    log.info("[驳回指派] 任务 {} 驳回到节点 {}，会签节点不执行自动指派历史审批人", nextTskId, rejectActivityId);
                }
            } catch (Exception e) {
                log.warn("[驳回指派] 自动指派逻辑整体异常(忽略不影响流程): {}", e.getMessage());
            }
        }

        //任务跳转到对应节点后
        String rejectDescription = null;
        try {
            // Builds text such as "<real name>退回任务〔审核〕→〔拟稿人〕", using the username when no real
            // name is found. Any failure prints a stack trace and leaves the description null.
            Task nexttask = activitiService.getTask(nextTskId);
            String assigneeUserName = task.getAssignee();
            // 设置可读性更好的名称
            LoginUser loginUser = sysBaseAPI.getUserByName(task.getAssignee());
            if (loginUser != null) {
                assigneeUserName = loginUser.getRealname();
            }
            rejectDescription = assigneeUserName + "退回任务〔" + task.getName() + "〕→〔" + nexttask.getName() + "〕";
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 记录智能退回前的任务节点，重新提交时直接回到该节点
        if(isSmartReject){
            // A smart reject remembers the node it came from, so that resubmission can jump back.
            // A normal reject removes any older value, so a later resubmission follows normal
            // routing.
            runtimeService.setVariable(processInstanceId, "REJECT_NODE_BEFORE_SMART_TASK_KEY", task.getTaskDefinitionKey());

            // 【智能驳回-指定办理人】检查当前节点是否需要上一个节点指定办理人
            // 如果需要，则缓存当前节点（task）的办理人，设置到 ASSIGNED_BY_PREVIOUS_NODE 临时变量中
            try {
                BpmnModel bpmnModelForCheck = repositoryService.getBpmnModel(task.getProcessDefinitionId());
                // If the node being rejected from takes its assignee from the previous node, its
                // current assignee is stored under ASSIGNED_BY_PREVIOUS_NODE, the same key
                // processComplete writes for forward submissions. The expiry is 30L*24*60 = 43200.
                if (BpmProcessXmlUtil.isAssignedByPreviousNode(bpmnModelForCheck, task.getTaskDefinitionKey())) {
                    String currentAssignee = task.getAssignee();
                    if (oConvertUtils.isNotEmpty(currentAssignee)) {
                        temporaryVariableService.setVariableWithExpiry(
                                processInstanceId,
                                BpmConstants.ASSIGNED_BY_PREVIOUS_NODE,
                                currentAssignee,
                                30L * 24 * 60);
                        log.info("【智能驳回】驳回前节点需上个节点指定办理人，缓存当前办理人: {}, 节点: {}",
                                currentAssignee, task.getTaskDefinitionKey());
                    }
                }
            } catch (Exception e) {
                log.warn("智能驳回-缓存指定办理人异常: {}", e.getMessage());
            }
        }else {
            runtimeService.removeVariable(processInstanceId, "REJECT_NODE_BEFORE_SMART_TASK_KEY");
        }
        return rejectDescription;
    }

    /**
     * 驳回会签节点前记录已通过的用户列表。
     */
    private void saveApprovedCountersignUsers(String processInstanceId, Task task) {
        // Countersign tasks only. Assignees of finished tasks at this node count when their delete
        // reason is empty or "completed"; a LinkedHashSet keeps first-seen order without
        // duplicates. Finished tasks a(completed), b(MI_END) and a(completed) give "a". With none
        // left, the COUNTERSIGN_APPROVED_USERS_ key is removed. Errors are only logged.
        String currentNodeKey = task.getTaskDefinitionKey();
        try {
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
                String deleteReason = ht.getDeleteReason();
                if (oConvertUtils.isNotEmpty(deleteReason) && !"completed".equals(deleteReason)) {
                    continue;
                }
                if (oConvertUtils.isNotEmpty(ht.getAssignee())) {
                    approvedUsers.add(ht.getAssignee());
                }
            }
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
     * Runs the form-data listener by hand inside managementService.executeCommand, so it has an
     * engine command context. The cast requires the task to be a TaskEntity. A failure is logged
     * and the jump back still happens.
     */
    private void syncFormDataOnSmartReject(Task task) {
        try {
            if (needsFormDataSync(task)) {
                managementService.executeCommand(commandContext -> {
                    new TaskUpdateFormDataListener().notify((TaskEntity) task);
                    return null;
                });
            }
        } catch (Exception e) {
            log.warn("智能退回重提同步表单数据和业务标题失败，taskId={}：{}", task.getId(), e.getMessage());
        }
    }

    /**
     * 判断智能退回重提是否需要补偿执行 TaskUpdateFormDataListener。
     *
     * <p>只有名称为“拟稿人”的任务需要补偿。
     * 若节点已配置该监听器，则直接跳过，避免重复更新业务表单数据与业务简要标题。
     *
     * @param task 当前待重提任务
     * @return true 表示需要执行一次补偿同步；false 表示跳过
     */
    boolean needsFormDataSync(Task task) {
        // The name must equal draftTaskName. A missing or non-UserTask element, or a task with no
        // listeners, returns true. Otherwise the result is true only if no listener implementation
        // string contains the simple name TaskUpdateFormDataListener; an expression naming that
        // class counts as already configured.
        if (!draftTaskName.equals(task.getName())) {
            return false;
        }
        BpmnModel bpmnModel = repositoryService.getBpmnModel(task.getProcessDefinitionId());
        FlowElement flowElement = bpmnModel.getFlowElement(task.getTaskDefinitionKey());
        if (!(flowElement instanceof UserTask userTask)) {
            return true;
        }
        List<FlowableListener> taskListeners = userTask.getTaskListeners();
        if (com.baomidou.mybatisplus.core.toolkit.CollectionUtils.isEmpty(taskListeners)) {
            return true;
        }
        return taskListeners.stream()
                .map(FlowableListener::getImplementation)
                .filter(Objects::nonNull)
                .noneMatch(implementation -> implementation.contains(TaskUpdateFormDataListener.class.getSimpleName()));
    }

    /**
     * Merges all given executions into a single execution at activityId in one state change, as
     * moveExecutionsToSingleActivityId does.
     */
    protected void moveExecutionsToActivity(List<String> executionIds,String activityId) {
        runtimeService.createChangeActivityStateBuilder()
                .moveExecutionsToSingleActivityId(executionIds, activityId)
                .changeState();
    }

    /**
     * 根据流程实例ID和驳回目标节点ID，查询目标节点结束时间之后（或尚未结束）的活动实例并删除；
     * 智能驳回时只删除尚未结束的活动实例
     *
     * @param disActivityId
     * @param processInstanceId
     * @param isSmartReject
     */
    private void deleteActivitiesAfterReject(String disActivityId,String processInstanceId, Boolean isSmartReject){

        String tableName = managementService.getTableName(ActivityInstanceEntity.class);
        // Ascending END_TIME_ order makes get(0) below the first row of the target node's
        // instances; with no rows, nothing is deleted.
        String sql="select t.* from "+tableName+" t where t.PROC_INST_ID_=#{processInstanceId} and t.ACT_ID_ = #{disActivityId} order by t.END_TIME_ ASC";
        NativeActivityInstanceQuery nativeActivityInstanceQuery = runtimeService.createNativeActivityInstanceQuery().sql(sql).parameter("processInstanceId", processInstanceId).parameter("disActivityId", disActivityId);
        List<ActivityInstance> disActivities = nativeActivityInstanceQuery.list();
        if (com.baomidou.mybatisplus.core.toolkit.CollectionUtils.isEmpty(disActivities)) {
            // 未找到目标节点的活动实例，不删除任何节点
            log.warn("未找到被驳回的目标节点信息，disActivityId={}, processInstanceId={}", disActivityId, processInstanceId);
            return;
        }
        // 智能驳回只删除未结束的活动实例
        List<ActivityInstance> needDeleteActivities = null;
        // A smart reject keeps all finished history and deletes only open activity instances, so
        // the finished nodes after the target stay on record.
        if(isSmartReject!=null && isSmartReject){
            sql="select t.* from " + tableName + " t where t.PROC_INST_ID_=#{processInstanceId} and t.END_TIME_ is null";
            needDeleteActivities = runtimeService.createNativeActivityInstanceQuery().sql(sql).parameter("processInstanceId", processInstanceId)
                    .list();
        }else {
            // Example: the target ended at 10:00, later nodes ended at 10:05 and 10:07, and one
            // task is still open. A normal reject deletes those three and also the target's own
            // row, because the test is >=.
            sql="select t.* from " + tableName + " t where t.PROC_INST_ID_=#{processInstanceId} and (t.END_TIME_ >= #{endTime} or t.END_TIME_ is null)";
            needDeleteActivities = runtimeService.createNativeActivityInstanceQuery().sql(sql).parameter("processInstanceId", processInstanceId)
                    .parameter("endTime",disActivities.get(0).getEndTime())
                    .list();
        }

        List<String> deleteActivityIds = new ArrayList<>();
        if (com.baomidou.mybatisplus.core.toolkit.CollectionUtils.isNotEmpty(needDeleteActivities)) {
            for (ActivityInstance currentActivity : needDeleteActivities) {
                deleteActivityIds.add(currentActivity.getId());
                log.info("驳回操作，删除驳回前的办理节点，activityId={}, activityName={}, taskId={}", currentActivity.getId(), currentActivity.getActivityName(), currentActivity.getTaskId());
            }
        }

        // Runtime and history rows are deleted by id through the mapper, not through the engine
        // API.
        if (com.baomidou.mybatisplus.core.toolkit.CollectionUtils.isNotEmpty(needDeleteActivities)) {
            // 删除运行中的活动实例
            activitiMapper.deleteRunActinstsByIds(deleteActivityIds);
            // 删除历史活动实例
            activitiMapper.deleteHisActinstsByIds(deleteActivityIds);
            log.info("驳回操作完成，共删除{}个节点实例", deleteActivityIds.size());
        }
    }

    /**
     * 如果驳回节点的上游是并行/包容网关或多分支节点，需要采用单分支驳回模式
     *
     * @param task
     * @param rejectNode
     * @return
     */
    private Boolean hasGatewayIncomingFlow(Task task,String rejectNode) {
        // Looks only in the main process. The target must be an Activity: a gateway id fails the
        // cast. Example: a target fed by an exclusive gateway with two outgoing flows returns true
        // through the second check, since any source with two or more outgoing flows counts.
        Boolean isContainGatewayNode = false;
        // 流程定义的所有流程节点信息
        Process mainProcess = repositoryService.getBpmnModel(task.getProcessDefinitionId()).getMainProcess();
        // 从所有节点信息中获取目标节点的活动信息
        Activity distActivity = (Activity) mainProcess.getFlowElement(rejectNode);
        if(task!=null && distActivity!=null){
            // 通过目标节点的活动信息获取所有进入的连线
            List<SequenceFlow> incomingFlows = distActivity.getIncomingFlows();
            if (com.baomidou.mybatisplus.core.toolkit.CollectionUtils.isNotEmpty(incomingFlows)) {
                for (SequenceFlow sequenceFlow : incomingFlows) {
                    // 如果驳回执行的父执行的节点中存在网关节点，就需要走单分支驳回模式
                    FlowElement upNode = sequenceFlow.getSourceFlowElement();
                    if (upNode != null && (upNode instanceof ParallelGateway || upNode instanceof InclusiveGateway)) {
                        log.info("并行中的节点，需要采用单分支驳回模式!");
                        isContainGatewayNode = true;
                        break;
                    }
                    // 多出发分支中
                    if(upNode!=null && upNode instanceof FlowNode && ((FlowNode) upNode).getOutgoingFlows().size()>=2) {
                        log.info("多分支中的节点，需要采用单分支驳回模式!");
                        isContainGatewayNode=true;
                        break;
                    }
                }
            }
        }
        return isContainGatewayNode;
    }

    /**
     * 判断当前任务的下一个节点是否是合签节点，如果是的话就需要判断是否指定下一个节点的合签人
     * @param taskId
     * @param nextNodeKey
     * @return
     */
    private boolean isNextTaskCountersignNeedAssignUsers(String taskId,String nextNodeKey) {
        // An empty key returns false without loading the task; otherwise the model of the task's
        // definition decides.
        if (oConvertUtils.isEmpty(nextNodeKey)) {
            return false;
        }
        Task task = activitiService.getTask(taskId);
        // bpm模型
        BpmnModel bpmnModel = repositoryService.getBpmnModel(task.getProcessDefinitionId());
        return BpmProcessXmlUtil.isCountersignNeedAssignUsers(bpmnModel,nextNodeKey);

    }


    private boolean isNextTaskCountersign(String taskId,String nextNodeKey) {
        // Unlike the sibling check, a missing task throws BpmException with a refresh hint; both
        // processComplete and checkNextNodeIsCountersignRole catch it.
        if (oConvertUtils.isEmpty(nextNodeKey)) {
            return false;
        }
        Task task = activitiService.getTask(taskId);
        if (task == null) {
            throw new BpmException("当前任务已被处理，请刷新页面查看最新进度！");
        }
        // bpm模型
        BpmnModel bpmnModel = repositoryService.getBpmnModel(task.getProcessDefinitionId());
        return BpmProcessXmlUtil.isCountersignNode(bpmnModel,nextNodeKey);
    }

    /**
     * 根据taskId查询任务状态，给出准确的错误提示
     */
    private String getTaskStateErrorMessage(String taskId) {
        // Decision order: an active task gives null, or a message if suspended. An ended process
        // gives a closed-with-reason or a finished message. An ended task gives an MI_END
        // countersign message or an already-handled message. Anything else, including an id
        // history doesn't know, gets the closed-or-deleted message.
        Task task = activitiService.getTask(taskId);
        if (task != null) {
            if (task.isSuspended()) {
                return "该流程实例已被挂起，无法提交审批，请联系管理员恢复后再操作！";
            }
            return null;
        }
        HistoricTaskInstance historicTask = historyService.createHistoricTaskInstanceQuery().taskId(taskId).singleResult();
        if (historicTask != null && oConvertUtils.isNotEmpty(historicTask.getProcessInstanceId())) {
            HistoricProcessInstance historicProcess = historyService.createHistoricProcessInstanceQuery()
                    .processInstanceId(historicTask.getProcessInstanceId()).singleResult();
            if (historicProcess != null && historicProcess.getEndTime() != null) {
                String deleteReason = historicProcess.getDeleteReason();
                // An empty delete reason or "completed" counts as a normal finish; any other
                // reason is shown to the user.
                if (oConvertUtils.isNotEmpty(deleteReason) && !"completed".equals(deleteReason)) {
                    return "该流程实例已被关闭（" + deleteReason + "），无法提交审批！";
                }
                return "该流程已审批结束，无法重复提交！";
            }
            // 历史任务已结束
            if (historicTask.getEndTime() != null) {
                String taskDeleteReason = historicTask.getDeleteReason();
                // MI_END in the delete reason marks a countersign instance that ended with its
                // multi-instance, not through this user's submission.
                if (oConvertUtils.isNotEmpty(taskDeleteReason) && taskDeleteReason.contains("MI_END")) {
                    return "该会签任务已由其他审批人处理，无需重复提交，请刷新页面查看最新进度！";
                }
                return "当前任务已被处理，无法重复提交，请刷新页面查看最新进度！";
            }
        }
        return "该流程实例已被关闭或删除，无法提交审批！";
    }

    /**
     * 判断下一个节点是否为并行网关
     *
     * @param processkey  流程定义ID
     * @param nexttaskkey 下一个节点（任务定义key）
     * @return boolean
     */
    private boolean isNextNodeParallelGateway(String processkey, String nexttaskkey) {
        // The first parameter is used as a process definition id; callers pass
        // task.getProcessDefinitionId(). An empty key returns false.
        if (oConvertUtils.isEmpty(nexttaskkey)) {
            return false;
        }

        // bpm模型
        BpmnModel bpmnModel = repositoryService.getBpmnModel(processkey);
        return BpmProcessXmlUtil.isParallelGateway(bpmnModel,nexttaskkey);
    }

    /**
     * 判断下一个节点或其后续的用户任务节点是否配置了"由上一个节点指定审批人"
     *
     * @param taskId       任务Id
     * @param nexttaskkey 下一个节点（任务定义key）
     * @return boolean
     */
    private boolean isNextNodeAssignedByPreviousNode(String taskId,String nexttaskkey) {
        if (oConvertUtils.isEmpty(nexttaskkey)) {
            return false;
        }
        Task task = activitiService.getTask(taskId);
        // bpm模型 - 使用根据任务获取对应流程模型
        BpmnModel bpmnModel = repositoryService.getBpmnModel(task.getProcessDefinitionId());

        // 1. 首先检查直接下一个节点是否配置了"由上一个节点指定审批人"
        if (BpmProcessXmlUtil.isAssignedByPreviousNode(bpmnModel, nexttaskkey)) {
            // Example: nextnode is a gateway leading to userTask7, which is configured for
            // previous-node assignment; the direct check fails and the walk below returns true.
            return true;
        }

        // 2. 如果没有找到，递归检查后续用户任务节点是否有配置了"由上一个节点指定审批人"的
        Process mainProcess = bpmnModel.getMainProcess();
        // Only the main process is searched, so a nextnode inside a subprocess skips the walk and
        // gives false.
        FlowElement flowElement = mainProcess.getFlowElement(nexttaskkey);

        if (flowElement != null) {
            // 递归检查下一层的所有用户任务节点
            Set<String> nextUserTaskKeys = collectNextUserTaskKeys(flowElement, new HashSet<>());

            for (String userTaskKey : nextUserTaskKeys) {
                if (BpmProcessXmlUtil.isAssignedByPreviousNode(bpmnModel, userTaskKey)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 递归收集从指定节点开始的所有下一层用户任务节点
     *
     * @param currentElement 当前流程元素
     * @param visitedElements 已访问的元素，避免循环
     * @return 下一层所有用户任务节点的key集合
     */
    private Set<String> collectNextUserTaskKeys(FlowElement currentElement, Set<String> visitedElements) {
        // Depth-first walk that stops at each user task it reaches. Each branch gets its own copy
        // of the visited set, so a cycle ends on its own path while two paths may both reach one
        // task, which the result set keeps once. Non-FlowNode elements add nothing. Example: G→A,
        // G→G2→B, G2→G gives {A, B}.
        Set<String> userTaskKeys = new HashSet<>();

        // 防止循环访问
        if (visitedElements.contains(currentElement.getId())) {
            return userTaskKeys;
        }
        visitedElements.add(currentElement.getId());

        // 如果当前元素是用户任务节点，直接添加
        if (currentElement instanceof UserTask) {
            userTaskKeys.add(currentElement.getId());
            return userTaskKeys;
        }

        // 如果是网关或其他类型的流程节点，继续向下递归
        if (currentElement instanceof FlowNode) {
            FlowNode flowNode = (FlowNode) currentElement;
            List<SequenceFlow> outgoingFlows = flowNode.getOutgoingFlows();

            for (SequenceFlow sequenceFlow : outgoingFlows) {
                FlowElement targetElement = sequenceFlow.getTargetFlowElement();
                if (targetElement != null) {
                    userTaskKeys.addAll(collectNextUserTaskKeys(targetElement, new HashSet<>(visitedElements)));
                }
            }
        }

        return userTaskKeys;
    }

    /**
     * 查询指定流程实例、指定节点的已完成历史任务，按结束时间倒序取第一个办理人不为空的 assignee。
     * 用于驳回指派等场景下，自动回填前审批人。
     *
     * @param processInstanceId 流程实例ID
     * @param taskDefinitionKey 节点定义Key
     * @return 最后一次处理人的用户名（ASSIGNEE），若无记录或为空则返回 null
     */
    public String getLatestHistoricNodeAssignee(String processInstanceId, String taskDefinitionKey) {
        // Newest finished task first. If the latest task had no assignee and the one before it was
        // done by a, that unassigned task is skipped and a is returned. Query errors are logged
        // and yield null.
        if(oConvertUtils.isEmpty(processInstanceId) || oConvertUtils.isEmpty(taskDefinitionKey)){
            return null;
        }
        try {
            List<HistoricTaskInstance> his = historyService.createHistoricTaskInstanceQuery()
                    .processInstanceId(processInstanceId)
                    .taskDefinitionKey(taskDefinitionKey)
                    .finished()
                    .orderByHistoricTaskInstanceEndTime().desc()
                    .list();
            if(his == null || his.isEmpty()){
                return null;
            }
            for(HistoricTaskInstance h : his){
                if(oConvertUtils.isNotEmpty(h.getAssignee())){
                    return h.getAssignee();
                }
            }
        } catch (Exception e) {
            log.warn("[getLatestHistoricNodeAssignee] 查询历史办理人异常 procInstId={} nodeKey={} err={}",
                    processInstanceId, taskDefinitionKey, e.getMessage());
        }
        return null;
    }

    /**
     * Returns success with an empty DTO in every case except a role-based countersign next node.
     * Only then is isCountersignRole true, and usernames is filled if the roles resolve to users.
     * Errors become a task-state message when one applies.
     */
    @Override
    public Result<CountersignRoleCheckDTO> checkNextNodeIsCountersignRole(String taskId, String nextNodeKey) {
        Result<CountersignRoleCheckDTO> result = new Result<>();
        CountersignRoleCheckDTO dto = new CountersignRoleCheckDTO();
        try {
            // 判断下一个节点是否是会签节点
            boolean isHuiQianFlag = isNextTaskCountersign(taskId, nextNodeKey);
            if (!isHuiQianFlag) {
                log.debug("【会签节点检查】下一个节点不是会签节点，nextNodeKey={}", nextNodeKey);
                result.setResult(dto);
                result.setSuccess(true);
                return result;
            }

            // 获取当前任务
            Task task = activitiService.getTask(taskId);
            if (task == null) {
                result.error500("当前任务已被处理，无法重复提交，请刷新页面查看最新进度！");
                return result;
            }

            // 如果当前任务是会签审批中的中间节点，不需要判断下一个节点是不是会签节点
            if (countersignCheckUtils.isCountersignTask(taskId) && !countersignCheckUtils.isLastCountersignInstance(taskId)) {
                log.debug("【会签节点检查】当前是会签节点中间实例，跳过下一节点角色人员筛选，taskId={}", taskId);
                result.setResult(dto);
                result.setSuccess(true);
                return result;
            }

            // 获取下一个节点的流程定义
            String processDefinitionId = task.getProcessDefinitionId();
            BpmnModel bpmnModel = repositoryService.getBpmnModel(processDefinitionId);
            Process mainProcess = bpmnModel.getMainProcess();
            // Passing true searches nested containers too, unlike the lookups the reject helpers
            // use.
            FlowElement flowElement = mainProcess.getFlowElement(nextNodeKey, true);

            if (flowElement == null) {
                log.warn("【会签节点检查】未找到节点，nextNodeKey={}", nextNodeKey);
                result.setResult(dto);
                result.setSuccess(true);
                return result;
            }

            // 判断是否为会签节点，并且是否是按系统角色类型会签节点
            if (flowElement instanceof UserTask) {
                UserTask userTask = (UserTask) flowElement;
                Map<String, List<ExtensionElement>> extMap = userTask.getExtensionElements();
                // The countersign settings live in the extension element taskCountersignExtendJson
                // and are read from its value attribute.
                List<ExtensionElement> signConfigList = extMap.get("taskCountersignExtendJson");

                if (signConfigList == null || signConfigList.isEmpty()) {
                    log.debug("【会签节点检查】会签节点无配置信息，nextNodeKey={}", nextNodeKey);
                    result.setResult(dto);
                    result.setSuccess(true);
                    return result;
                }

                // 获取配置内容
                String signConfigBase64 = signConfigList.get(0).getAttributeValue(null, "value");
                if (oConvertUtils.isEmpty(signConfigBase64)) {
                    log.debug("【会签节点检查】会签配置为空，nextNodeKey={}", nextNodeKey);
                    result.setResult(dto);
                    result.setSuccess(true);
                    return result;
                }

                // Base64解码
                String signConfigContent = null;
                // Base64 decoding is tried first; text that is not valid Base64, such as raw JSON
                // with braces, makes the decoder throw IllegalArgumentException and is used as it
                // is.
                try {
                    // 尝试Base64解码
                    signConfigContent = new String(java.util.Base64.getDecoder().decode(signConfigBase64), java.nio.charset.StandardCharsets.UTF_8);
                } catch (Exception e) {
                    // 如果解码失败，可能已经是JSON格式，直接使用
                    signConfigContent = signConfigBase64;
                }

                log.debug("【会签节点检查】会签配置内容：{}", signConfigContent);

                // 解析配置
                JSONObject signConfig = JSONObject.parseObject(signConfigContent);
                String auditorUserType = signConfig.getString("auditorUserType");

                // 判断是否为按系统角色类型会签节点
                if ("candidateGroups".equals(auditorUserType)) {
                    dto.setIsCountersignRole(true);
                    JSONArray auditorGroupIds = signConfig.getJSONArray("auditorGroupIds");

                    if (auditorGroupIds != null && !auditorGroupIds.isEmpty()) {
                        // 将auditorGroupIds转换为List<String>
                        List<String> roleIdList = new ArrayList<>();
                        for (int i = 0; i < auditorGroupIds.size(); i++) {
                            roleIdList.add(auditorGroupIds.getString(i));
                        }

                        log.debug("【会签节点检查】系统角色ID列表: {}", roleIdList);

                        // 根据系统角色id查询用户ID
                        List<String> userIds = extSystemOaMapper.getUserIdsByRoleCodes(roleIdList);
                        log.debug("【会签节点检查】系统角色类型会签节点，用户ID数量：{}，用户ID列表: {}", userIds != null ? userIds.size() : 0, userIds);

                        if (userIds != null && !userIds.isEmpty()) {
                            // 根据用户ID查询用户名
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
            }

            result.setResult(dto);
            result.setSuccess(true);
        } catch (Exception e) {
            // Reached also by a BpmException from isNextTaskCountersign. The task-state lookup
            // gives the message, and only an active, unsuspended task falls through to the raw
            // text.
            log.error("【会签节点检查】检查失败", e);
            // 任务已被处理/流程已关闭 — 给用户清晰的提示
            String taskStateMsg = getTaskStateErrorMessage(taskId);
            if (oConvertUtils.isNotEmpty(taskStateMsg)) {
                result.error500(taskStateMsg);
                return result;
            }
            result.error500("检查失败：" + e.getMessage());
        }
        return result;
    }
}

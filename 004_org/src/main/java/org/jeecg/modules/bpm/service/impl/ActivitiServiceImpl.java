/*
 * Serves workflow pages on top of the Flowable engine. It reads running and historic tasks and
 * instances into TaskDTO lists and pages, and reads deployed BPMN models for nodes and outgoing
 * flows. It changes instance state by jumping, recalling, suspending, adding or removing
 * multi-instance executions, and adding sub-tasks. It keeps no state of its own: everything goes
 * through the injected engine services and two MyBatis-Plus mappers, one for carbon-copy rows and
 * one for business flow data. Historic pages go through historyPage and runtime lists through
 * toTaskDTOs, and both end in toTaskDTO; recallProcess depends on the completion order that
 * getHistTaskNodeList yields.
 */
package org.jeecg.modules.bpm.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowNode;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.UserTask;
import org.flowable.engine.HistoryService;
import org.flowable.engine.ManagementService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricActivityInstance;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.history.HistoricProcessInstanceQuery;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.job.api.Job;
import org.flowable.task.api.Task;
import org.flowable.task.api.TaskInfo;
import org.flowable.task.api.TaskQuery;
import org.flowable.task.api.history.HistoricTaskInstance;
import org.flowable.task.api.history.HistoricTaskInstanceQuery;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.flowable.variable.api.history.HistoricVariableInstance;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.cmd.dto.TaskAddRequest;
import org.jeecg.modules.bpm.dto.ActHiActinstDTO;
import org.jeecg.modules.bpm.dto.AddSignTaskVo;
import org.jeecg.modules.bpm.dto.MultiInstanceRequestDto;
import org.jeecg.modules.bpm.dto.MyHisProcessDTO;
import org.jeecg.modules.bpm.dto.TaskDTO;
import org.jeecg.modules.bpm.dto.UserAgentDTO;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.jeecg.modules.bpm.util.BpmProcessXmlUtil;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActTaskCc;
import org.jeecg.modules.extbpm.process.mapper.ExtActFlowDataMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActTaskCcMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 流程引擎的任务与实例服务（待办、已办、抄送、我发起的、跳转、挂起、会签人员）on the running engine
 */
@Slf4j
@Service("activitiService")
public class ActivitiServiceImpl implements ActivitiService {

    /** 加签与代理人尚未接入（无调用方，亦无其数据） */
    private static final String NOT_BUILT = "该功能尚未接入";

    @Autowired
    private TaskService taskService;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private HistoryService historyService;
    @Autowired
    private RepositoryService repositoryService;
    /**
     * Used only to find and delete timer jobs in deleteAllTimerJobByProcessKey.
     */
    @Autowired
    private ManagementService managementService;
    /**
     * Carbon-copy rows, read by findAllCcHistoryTasks.
     */
    @Autowired
    private ExtActTaskCcMapper extActTaskCcMapper;
    /**
     * Business flow data rows whose bpmStatus updateBpmStatus keeps in step with the engine
     * variable.
     */
    @Autowired
    private ExtActFlowDataMapper extActFlowDataMapper;

    /**
     * Builds the active-task query for one assignee and is shared by the count and the list, so
     * both apply the same filter. A keyword becomes a contains match on the title variable; for
     * example, "trip" is sent as "%trip%".
     */
    private TaskQuery todoQuery(String userId, String keyword) {
        TaskQuery query = taskService.createTaskQuery().active().taskAssignee(userId);
        if (oConvertUtils.isNotEmpty(keyword)) {
            query.processVariableValueLike(WorkFlowGlobals.BPM_BIZ_TITLE, "%" + keyword + "%");
        }
        return query;
    }

    /**
     * Counts what findPriTodoTasks lists, without ordering or loading any task.
     */
    @Override
    public Long countPriTodaoTask(String userId, String keyword, HttpServletRequest request) {
        return todoQuery(userId, keyword).count();
    }

    @Override
    public Long countGroupTodoTasks(List<String> groupIds, HttpServletRequest request) {
        // No groups means no candidate match, so 0 is returned without querying the engine.
        if (groupIds == null || groupIds.isEmpty()) {
            return 0L;
        }
        // Only tasks nobody has claimed count here: a claimed task has an assignee and leaves the
        // group's list.
        return taskService.createTaskQuery().active().taskUnassigned().taskCandidateGroupIn(groupIds).count();
    }

    @Override
    public List<TaskDTO> findPriTodoTasks(String userId, String keyword, HttpServletRequest request) {
        // Newest first; each task then costs one variable lookup in toTaskDTOs.
        return toTaskDTOs(todoQuery(userId, keyword).orderByTaskCreateTime().desc().list());
    }

    /**
     * The process instances whose title holds the request's bpmBizTitle, comma separated; null
     * when the request asks no title.
     */
    @Override
    public String initQueryProcInstIds(HttpServletRequest request) {
        // A missing request and an empty title both end in null, so callers can tell "no filter"
        // from "no match".
        String title = request == null ? null : request.getParameter("bpmBizTitle");
        if (oConvertUtils.isEmpty(title)) {
            return null;
        }
        // Joins the matching ids with commas, so p1 and p2 give "p1,p2"; with no match the result
        // is the empty string, not null.
        return historyService.createHistoricProcessInstanceQuery().variableValueLike(WorkFlowGlobals.BPM_BIZ_TITLE, "%" + title + "%")
                .list().stream().map(HistoricProcessInstance::getId).collect(Collectors.joining(","));
    }

    @Override
    public List<TaskDTO> findGroupTodoTasks(List<String> groupIds, HttpServletRequest request) {
        // Returns a new mutable list instead of querying with an empty group list.
        if (groupIds == null || groupIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Same filter as countGroupTodoTasks, newest first.
        return toTaskDTOs(taskService.createTaskQuery().active().taskUnassigned().taskCandidateGroupIn(groupIds).orderByTaskCreateTime().desc().list());
    }

    /** 当前用户办理完成的任务 */
    @Override
    public Page<TaskDTO> findHistoryTasks(Page page, String keyword, HttpServletRequest request) {
        // The user is the name carried by the request's token, and only finished task instances
        // are read.
        HistoricTaskInstanceQuery query = historyService.createHistoricTaskInstanceQuery().finished()
                .taskAssignee(JwtUtil.getUserNameByToken(request));
        if (oConvertUtils.isNotEmpty(keyword)) {
            query.processVariableValueLike(WorkFlowGlobals.BPM_BIZ_TITLE, "%" + keyword + "%");
        }
        // Counting, ordering, paging and mapping happen in historyPage.
        return historyPage(page, query);
    }

    /** 当前用户发起的流程 */
    @Override
    public Result<IPage<MyHisProcessDTO>> findMyHistoryProcess(Page<MyHisProcessDTO> page, String keyword, HttpServletRequest request) {
        // Process variables are loaded with the instances, so the title can be read without one
        // query per row.
        HistoricProcessInstanceQuery query = historyService.createHistoricProcessInstanceQuery()
                .startedBy(JwtUtil.getUserNameByToken(request)).includeProcessVariables();
        if (oConvertUtils.isNotEmpty(keyword)) {
            query.variableValueLike(WorkFlowGlobals.BPM_BIZ_TITLE, "%" + keyword + "%");
        }
        // The total is counted on the same filter before ordering and paging are added.
        page.setTotal(query.count());
        List<MyHisProcessDTO> records = new ArrayList<>();
        // Paging arithmetic: current 3 and size 10 fetch rows from offset 20, at most 10 of them;
        // both long values are cast to int.
        for (HistoricProcessInstance instance : query.orderByProcessInstanceStartTime().desc()
                .listPage((int) ((page.getCurrent() - 1) * page.getSize()), (int) page.getSize())) {
            MyHisProcessDTO dto = new MyHisProcessDTO();
            dto.setProcessInstanceId(instance.getId());
            dto.setProcessDefinitionId(instance.getProcessDefinitionId());
            dto.setProcessDefinitionName(instance.getProcessDefinitionName());
            dto.setBpmBizTitle(oConvertUtils.getString(instance.getProcessVariables().get(WorkFlowGlobals.BPM_BIZ_TITLE)));
            dto.setStartTime(instance.getStartTime());
            dto.setEndTime(instance.getEndTime());
            dto.setDeleteReason(instance.getDeleteReason());
            records.add(dto);
        }
        page.setRecords(records);
        return Result.OK(page);
    }

    @Override
    public Page<TaskDTO> findAllHistoryTasks(Page page, HttpServletRequest request) {
        // Returns every finished task of every user, with no assignee or keyword filter.
        return historyPage(page, historyService.createHistoricTaskInstanceQuery().finished());
    }

    /** 抄送给该用户的任务（isTask 为 true 时只取未读的） */
    @Override
    public Page<TaskDTO> findAllCcHistoryTasks(Page page, String userId, HttpServletRequest request, Boolean isTask) {
        // Matches cc rows whose ccUserName column equals the given userId.
        LambdaQueryWrapper<ExtActTaskCc> query = new LambdaQueryWrapper<ExtActTaskCc>().eq(ExtActTaskCc::getCcUserName, userId);
        // Boolean.TRUE.equals treats a null isTask like false, so in that case read and unread
        // rows both come back.
        if (Boolean.TRUE.equals(isTask)) {
            // Unread means readFlag is null or 0. The and() groups the two tests so the or()
            // cannot escape the user filter.
            query.and(q -> q.isNull(ExtActTaskCc::getReadFlag).or().eq(ExtActTaskCc::getReadFlag, 0));
        }
        // The cc rows are paged in a fresh page with the same number and size; their total and
        // mapped rows are then copied back into the caller's page.
        Page<ExtActTaskCc> ccPage = extActTaskCcMapper.selectPage(new Page<>(page.getCurrent(), page.getSize()), query);
        List<TaskDTO> records = new ArrayList<>();
        for (ExtActTaskCc cc : ccPage.getRecords()) {
            TaskDTO dto = new TaskDTO();
            // The id is the cc row's own id, while taskId points at the task that was copied.
            dto.setId(cc.getId());
            dto.setTaskId(cc.getTaskId());
            dto.setTaskKey(cc.getTaskDefKey());
            dto.setTaskName(cc.getTaskName());
            dto.setProcessInstanceId(cc.getProcInstId());
            dto.setProcessDefinitionId(cc.getProcDefId());
            // The cc sender goes into the applicant field.
            dto.setProcessApplyUserId(cc.getFromUserName());
            dto.setCcReadFlag(cc.getReadFlag());
            dto.setRemarks(cc.getRemarks());
            records.add(dto);
        }
        page.setTotal(ccPage.getTotal());
        page.setRecords(records);
        return page;
    }

    @Override
    public Task getTask(String taskId) {
        // Covers running tasks only; returns null when no such task exists.
        return taskService.createTaskQuery().taskId(taskId).singleResult();
    }

    /** 流程定义的所有用户任务节点（id, name） */
    @Override
    public List<Map> getAllTaskNode(String processDefinitionId) {
        List<Map> nodes = new ArrayList<>();
        // Only the top-level elements of the main process are scanned, so user tasks inside an
        // embedded sub-process are not listed.
        for (FlowElement element : repositoryService.getBpmnModel(processDefinitionId).getMainProcess().getFlowElements()) {
            if (element instanceof UserTask) {
                Map<String, Object> node = new HashMap<>();
                node.put("id", element.getId());
                node.put("name", element.getName());
                nodes.add(node);
            }
        }
        return nodes;
    }

    @Override
    public List<ProcessDefinition> processDefinitionListByProcesskey(String processDefKey) {
        // Returns every deployed version of the key, highest version first.
        return repositoryService.createProcessDefinitionQuery().processDefinitionKey(processDefKey).orderByProcessDefinitionVersion().desc().list();
    }

    @Override
    public List getOutTransitions(String taskId) {
        // An unknown task id yields an empty list through the null check in the overload.
        return getOutTransitions(getTask(taskId));
    }

    /** 任务节点的出线：下一节点ID（nextnode）与出线名称（Transition） */
    @Override
    public List getOutTransitions(Task task) {
        List<Map<String, Object>> transitions = new ArrayList<>();
        if (task == null) {
            return transitions;
        }
        // The node is looked up in the task's own definition version, by its task definition key.
        FlowElement element = repositoryService.getBpmnModel(task.getProcessDefinitionId()).getFlowElement(task.getTaskDefinitionKey());
        // Only flow nodes have outgoing flows; any other element leaves the list empty.
        if (element instanceof FlowNode) {
            for (SequenceFlow flow : ((FlowNode) element).getOutgoingFlows()) {
                Map<String, Object> transition = new HashMap<>();
                transition.put("nextnode", flow.getTargetRef());
                // The label is the flow's own name, else the target element's name, else the
                // target id when the flow carries no target element. For example, an unnamed flow
                // into node "approve" whose name is "Manager" gives "Manager".
                transition.put("Transition", oConvertUtils.isNotEmpty(flow.getName()) ? flow.getName() : flow.getTargetFlowElement() == null ? flow.getTargetRef() : flow.getTargetFlowElement().getName());
                transitions.add(transition);
            }
        }
        return transitions;
    }

    @Override
    public List<Map<String, Object>> getHistTaskNodeList(String procInstId) {
        // Applies no name filter, so every completed node is returned.
        return getHistTaskNodeList(procInstId, null);
    }

    /** 流程实例已办理过的任务节点（task_def_key_, name_），按完成顺序去重 */
    @Override
    public List<Map<String, Object>> getHistTaskNodeList(String procInstId, String nodeName) {
        // Keyed by task definition key in insertion order, so each node appears once, at its first
        // completion; ends A, B, A yield [A, B].
        Map<String, Map<String, Object>> nodes = new LinkedHashMap<>();
        for (HistoricTaskInstance task : historyService.createHistoricTaskInstanceQuery().processInstanceId(procInstId).finished()
                .orderByHistoricTaskInstanceEndTime().asc().list()) {
            // When a name is given, only tasks with exactly that name are kept.
            if (oConvertUtils.isNotEmpty(nodeName) && !nodeName.equals(task.getName())) {
                continue;
            }
            Map<String, Object> node = new HashMap<>();
            node.put("task_def_key_", task.getTaskDefinitionKey());
            node.put("name_", task.getName());
            // putIfAbsent keeps the first completion, so a node done again after a rejection keeps
            // its earlier place.
            nodes.putIfAbsent(task.getTaskDefinitionKey(), node);
        }
        return new ArrayList<>(nodes.values());
    }

    @Override
    public List<ActHiActinstDTO> getActHiActinstStartAndEnd(String procInstId) {
        List<ActHiActinstDTO> list = new ArrayList<>();
        // Reads every activity instance of the process instance, not only the start and end ones,
        // oldest start first.
        for (HistoricActivityInstance act : historyService.createHistoricActivityInstanceQuery().processInstanceId(procInstId)
                .orderByHistoricActivityInstanceStartTime().asc().list()) {
            ActHiActinstDTO dto = new ActHiActinstDTO();
            dto.setId(act.getId());
            dto.setProcDefId(act.getProcessDefinitionId());
            dto.setProcInstId(act.getProcessInstanceId());
            dto.setExecutionId(act.getExecutionId());
            dto.setActId(act.getActivityId());
            dto.setTaskId(act.getTaskId());
            dto.setCallProcInstId(act.getCalledProcessInstanceId());
            dto.setActName(act.getActivityName());
            dto.setActType(act.getActivityType());
            dto.setAssignee(act.getAssignee());
            dto.setStartTime(act.getStartTime());
            dto.setEndTime(act.getEndTime());
            // The duration is in milliseconds and stays null while an activity is still running.
            dto.setDuration(act.getDurationInMillis());
            dto.setTenantId(act.getTenantId());
            list.add(dto);
        }
        return list;
    }

    @Override
    public Set<String> getSubProcessNodeIds(List<ActHiActinstDTO> actList) {
        Set<String> ids = new LinkedHashSet<>();
        for (ActHiActinstDTO act : actList) {
            // Both embedded sub-processes and call activities count.
            if ("subProcess".equals(act.getActType()) || "callActivity".equals(act.getActType())) {
                // The linked set drops repeats but keeps first-seen order, so a sub-process
                // entered twice gives one id.
                ids.add(act.getActId());
            }
        }
        return ids;
    }

    @Override
    public String getProcessStartUserId(String procInstId) {
        HistoricProcessInstance instance = historyService.createHistoricProcessInstanceQuery().processInstanceId(procInstId).singleResult();
        // Returns null when no historic instance has that id.
        return instance == null ? null : instance.getStartUserId();
    }

    /** 最后办理的任务的办理人（assignee） */
    @Override
    public List<Map<String, Object>> getProcessEndUserId(String procInstId) {
        List<Map<String, Object>> list = new ArrayList<>();
        // Sorting by newest end time with a page of one leaves at most one row: the last finished
        // task.
        List<HistoricTaskInstance> tasks = historyService.createHistoricTaskInstanceQuery().processInstanceId(procInstId).finished()
                .orderByHistoricTaskInstanceEndTime().desc().listPage(0, 1);
        for (HistoricTaskInstance task : tasks) {
            Map<String, Object> row = new HashMap<>();
            row.put("assignee", task.getAssignee());
            row.put("taskName", task.getName());
            list.add(row);
        }
        return list;
    }

    /**
     * Moves the task (its id is handed as the first argument) to the target node, with the
     * variables and, when given, a comment on the task.
     */
    @Override
    public void goProcessTaskNode(String taskId, String targetNodeId, Map<String, Object> variables, String comment) throws Exception {
        // Only a running task can be moved; a missing one throws IllegalArgumentException before
        // anything changes.
        Task task = getTask(taskId);
        if (task == null) {
            throw new IllegalArgumentException("任务不存在: " + taskId);
        }
        // The comment is written first, while the task still exists, because the move below ends
        // it.
        if (oConvertUtils.isNotEmpty(comment)) {
            taskService.addComment(taskId, task.getProcessInstanceId(), comment);
        }
        // The move is made from the task's node in that instance, so every execution at that node
        // moves, not only this task's. A null variable map is replaced by an empty one.
        runtimeService.createChangeActivityStateBuilder().processInstanceId(task.getProcessInstanceId())
                .moveActivityIdTo(task.getTaskDefinitionKey(), targetNodeId)
                .processVariables(variables == null ? new HashMap<>() : variables).changeState();
    }

    @Override
    public String getTaskIdByProins(String procInstId, String nodeId) {
        // When a node has several tasks, as a multi-instance node does, the earliest created one
        // is chosen; returns null when none is running.
        List<Task> tasks = taskService.createTaskQuery().processInstanceId(procInstId).taskDefinitionKey(nodeId).orderByTaskCreateTime().asc().list();
        return tasks.isEmpty() ? null : tasks.get(0).getId();
    }

    @Override
    public String getHisVarinst(String varname, String procInstId) {
        // The query expects at most one variable with that name in the instance; returns null when
        // the variable was never set.
        HistoricVariableInstance variable = historyService.createHistoricVariableInstanceQuery().processInstanceId(procInstId).variableName(varname).singleResult();
        return variable == null ? null : oConvertUtils.getString(variable.getValue());
    }

    /** 业务数据ID（业务KEY）包含该值的流程实例 */
    @Override
    public List<String> getProcInstIdsLike(String id) {
        // Makes a contains match on the business key, so "42" also matches "1420".
        return historyService.createHistoricProcessInstanceQuery().processInstanceBusinessKeyLike("%" + id + "%")
                .list().stream().map(HistoricProcessInstance::getId).collect(Collectors.toList());
    }

    @Override
    public Map<String, String> getBatchBizTitles(List<String> procInstIds) {
        // Titles are read one instance at a time through batchGetHisVarinst.
        return batchGetHisVarinst(WorkFlowGlobals.BPM_BIZ_TITLE, procInstIds);
    }

    @Override
    public Map<String, String> batchGetHisVarinst(String varname, List<String> procInstIdList) {
        Map<String, String> values = new HashMap<>();
        // Runs one history query per id. A repeated id collapses to one entry, and an id without
        // the variable maps to null.
        for (String procInstId : procInstIdList) {
            values.put(procInstId, getHisVarinst(varname, procInstId));
        }
        return values;
    }

    @Override
    public List<UserAgentDTO> getUserAgent(Date currDate) {
        throw new UnsupportedOperationException(NOT_BUILT);
    }

    /** 流程变量 bpm_status 与流程业务数据的状态 */
    @Override
    public void updateBpmStatus(String procInstId, String bpmStatus) {
        // setVariable needs a running instance, so the engine variable is set only while the
        // instance still exists at runtime.
        if (runtimeService.createProcessInstanceQuery().processInstanceId(procInstId).count() > 0) {
            runtimeService.setVariable(procInstId, WorkFlowGlobals.BPM_STATUS, bpmStatus);
        }
        // The flow-data rows matched by processInstId are updated in every case, ended instances
        // included; the entity carries only bpmStatus.
        ExtActFlowData flowData = new ExtActFlowData();
        flowData.setBpmStatus(bpmStatus);
        extActFlowDataMapper.update(flowData, new LambdaQueryWrapper<ExtActFlowData>().eq(ExtActFlowData::getProcessInstId, procInstId));
    }

    @Override
    public void suspend(String processInstanceId) {
        // The instance's tasks drop out of every active() query in this class until restart
        // activates the instance again.
        runtimeService.suspendProcessInstanceById(processInstanceId);
    }

    @Override
    public void restart(String processInstanceId) {
        runtimeService.activateProcessInstanceById(processInstanceId);
    }

    /** 会签加人：为任务所在的多实例节点各加一个实例 */
    @Override
    public Result addMultiInstanceExecution(MultiInstanceRequestDto dto) {
        // Adding is refused unless the task exists and its node is multi-instance in the task's
        // definition.
        Task task = getTask(dto.getTaskId());
        if (task == null || !isMultiInstanceNode(task.getProcessDefinitionId(), task.getTaskDefinitionKey())) {
            return Result.error("当前任务不是会签节点");
        }
        // Each new execution gets one variable, named by assigneeListKey with "assignee" as the
        // fallback, holding one assignee.
        String key = oConvertUtils.getString(dto.getAssigneeListKey(), "assignee");
        // Adds one execution per assignee: ["a","b"] adds two, with the variable set to "a" and to
        // "b". An empty list adds none but still reports success.
        for (String assignee : dto.getAssignees()) {
            Map<String, Object> vars = new HashMap<>();
            vars.put(key, assignee);
            runtimeService.addMultiInstanceExecution(task.getTaskDefinitionKey(), task.getProcessInstanceId(), vars);
        }
        return Result.OK("加签成功");
    }

    /** 会签减人：删除这些办理人在该节点上的实例 */
    @Override
    public Result deleteMultiInstanceExecution(MultiInstanceRequestDto dto) {
        Task task = getTask(dto.getTaskId());
        if (task == null) {
            return Result.error("任务不存在");
        }
        int removed = 0;
        // Checks every task at the task's node in the same instance, so the given task itself may
        // be among those removed.
        for (Task other : taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId()).taskDefinitionKey(task.getTaskDefinitionKey()).list()) {
            if (dto.getAssignees().contains(other.getAssignee())) {
                // false tells the engine the removed execution did not complete, so it is not
                // counted as a finished instance.
                runtimeService.deleteMultiInstanceExecution(other.getExecutionId(), false);
                removed++;
            }
        }
        // Reports an error only when no listed assignee held a task at that node.
        return removed == 0 ? Result.error("未找到要减签的人员") : Result.OK("减签成功");
    }

    /** 流程实例中会签节点正在办理的人 */
    @Override
    public Result listCountersignUserByProcInst(String procInstId) {
        List<Map<String, Object>> users = new ArrayList<>();
        // Reads active tasks only; each task loads its definition's BPMN model to test its node.
        for (Task task : taskService.createTaskQuery().processInstanceId(procInstId).active().list()) {
            if (isMultiInstanceNode(task.getProcessDefinitionId(), task.getTaskDefinitionKey())) {
                Map<String, Object> row = new HashMap<>();
                row.put("taskId", task.getId());
                row.put("taskName", task.getName());
                row.put("assignee", task.getAssignee());
                users.add(row);
            }
        }
        return Result.OK(users);
    }

    @Override
    public boolean isMultiInstanceNode(String procDefId, String taskDefKey) {
        // Reads the BPMN model of that definition version and lets BpmProcessXmlUtil decide for
        // the node key.
        return BpmProcessXmlUtil.isMultiInstance(repositoryService.getBpmnModel(procDefId), taskDefKey);
    }

    @Override
    public Result adminDeleteCountersign(MultiInstanceRequestDto dto) {
        // Takes the same path as deleteMultiInstanceExecution, with nothing added.
        return deleteMultiInstanceExecution(dto);
    }

    /** 任务所在会签节点的全部办理人 */
    @Override
    public Result selectMultiUserList(MultiInstanceRequestDto dto) {
        Task task = getTask(dto.getTaskId());
        if (task == null) {
            return Result.error("任务不存在");
        }
        // Gives one entry per task at the node, in query order. An unassigned task gives a null
        // entry, and a person holding two tasks appears twice.
        List<String> assignees = taskService.createTaskQuery().processInstanceId(task.getProcessInstanceId())
                .taskDefinitionKey(task.getTaskDefinitionKey()).list().stream().map(Task::getAssignee).collect(Collectors.toList());
        return Result.OK(assignees);
    }

    /** 在流程实例当前节点的任务下加一个办理人的子任务 */
    @Override
    public Result addUserTask(TaskAddRequest request) {
        // The parent is the earliest running task at the named node of the instance.
        String taskId = getTaskIdByProins(request.getProcInsId(), request.getCurrentTaskDefKey());
        if (taskId == null) {
            return Result.error("当前节点没有待办任务");
        }
        TaskEntity parent = (TaskEntity) getTask(taskId);
        TaskEntity subTask = createSubTask(parent, request.getAssignee());
        // createSubTask has already saved the sub-task under the parent's name, so a given name is
        // applied and saved again.
        if (oConvertUtils.isNotEmpty(request.getTaskName())) {
            subTask.setName(request.getTaskName());
            taskService.saveTask(subTask);
        }
        // The result carries the new sub-task's id.
        return Result.OK(subTask.getId());
    }

    @Override
    public Result<String> beforeAddSignTask(AddSignTaskVo vo) {
        // Delegates with isBefore set to true; afterAddSignTask passes false.
        return addSignTask(vo, true);
    }

    @Override
    public Result<String> afterAddSignTask(AddSignTaskVo vo) {
        return addSignTask(vo, false);
    }

    @Override
    public Result<String> addSignTask(AddSignTaskVo vo, Boolean isBefore) {
        throw new UnsupportedOperationException(NOT_BUILT);
    }

    /** 子任务：与父任务同一流程实例、同一节点，办理人为 assignee */
    @Override
    public TaskEntity createSubTask(TaskEntity parentTask, String assignee) {
        // newTask gives a task with no execution; the fields below tie it to the parent's
        // instance, node, definition and tenant.
        TaskEntity task = (TaskEntity) taskService.newTask();
        task.setParentTaskId(parentTask.getId());
        task.setName(parentTask.getName());
        task.setAssignee(assignee);
        task.setTaskDefinitionKey(parentTask.getTaskDefinitionKey());
        task.setProcessDefinitionId(parentTask.getProcessDefinitionId());
        task.setProcessInstanceId(parentTask.getProcessInstanceId());
        task.setTenantId(parentTask.getTenantId());
        task.setCreateTime(new Date());
        // The task is persisted before returning, so callers get a stored task they may change and
        // save again.
        taskService.saveTask(task);
        return task;
    }

    /** 删除该流程key所有版本的定时任务 */
    @Override
    public boolean deleteAllTimerJobByProcessKey(String processKey) {
        // Covers every version of the key, because each timer job is tied to one definition id.
        for (ProcessDefinition definition : processDefinitionListByProcesskey(processKey)) {
            for (Job job : managementService.createTimerJobQuery().processDefinitionId(definition.getId()).list()) {
                managementService.deleteTimerJob(job.getId());
            }
        }
        // Returns true whether or not any job was found.
        return true;
    }

    /** 当前用户的待办（办理人或候选人），分页 */
    @Override
    public IPage<TaskDTO> doFindBaseTodoTasksPage(Page<TaskDTO> page, String userId, HttpServletRequest request) {
        // Matches tasks either assigned to the user or offered to the user as a candidate, so
        // unclaimed candidate tasks count too.
        TaskQuery query = taskService.createTaskQuery().active().taskCandidateOrAssigned(userId);
        // Counts first, then reads the page, with the same offset arithmetic as
        // findMyHistoryProcess.
        page.setTotal(query.count());
        page.setRecords(toTaskDTOs(query.orderByTaskCreateTime().desc()
                .listPage((int) ((page.getCurrent() - 1) * page.getSize()), (int) page.getSize())));
        return page;
    }

    /**
     * 撤回：发起人把流程收回到发起后的第一个用户任务（第一个节点已办理过之后才可撤回）
     */
    @Override
    public Result<String> recallProcess(String processInstanceId, String comment) throws Exception {
        // No active task, whether the instance has ended or is suspended, stops the recall.
        List<Task> tasks = taskService.createTaskQuery().processInstanceId(processInstanceId).active().list();
        if (tasks.isEmpty()) {
            return Result.error("流程已结束，不能撤回");
        }
        // Lists the completed nodes in completion order; the first one is where the recall lands.
        List<Map<String, Object>> done = getHistTaskNodeList(processInstanceId);
        // If nothing has been completed, the first node is still open, so there is nothing to
        // recall.
        if (done.isEmpty()) {
            return Result.error("流程尚未提交，无需撤回");
        }
        // For example, completions of "apply" and then "audit" make "apply" the target, whatever
        // node is open now.
        String firstNode = oConvertUtils.getString(done.get(0).get("task_def_key_"));
        // Uses distinct node keys, because a multi-instance node has one task per handler but is
        // one activity to move.
        List<String> current = tasks.stream().map(TaskInfo::getTaskDefinitionKey).distinct().collect(Collectors.toList());
        for (Task task : tasks) {
            // Comments go on before the move, while these tasks still exist.
            if (oConvertUtils.isNotEmpty(comment)) {
                taskService.addComment(task.getId(), processInstanceId, comment);
            }
        }
        // All current nodes collapse into the single target node in one state change.
        runtimeService.createChangeActivityStateBuilder().processInstanceId(processInstanceId)
                .moveActivityIdsToSingleActivityId(current, firstNode).changeState();
        return Result.OK("撤回成功");
    }

    /**
     * Counts before includeProcessVariables and ordering are added to the same query object, then
     * reads one page, most recently finished first; current 2 and size 10 start at offset 10.
     */
    private Page<TaskDTO> historyPage(Page page, HistoricTaskInstanceQuery query) {
        page.setTotal(query.count());
        List<TaskDTO> records = new ArrayList<>();
        for (HistoricTaskInstance task : query.includeProcessVariables().orderByHistoricTaskInstanceEndTime().desc()
                .listPage((int) ((page.getCurrent() - 1) * page.getSize()), (int) page.getSize())) {
            // Historic tasks carry their own process variables here through
            // includeProcessVariables, so no per-row lookup is needed.
            TaskDTO dto = toTaskDTO(task, task.getProcessVariables());
            dto.setTaskEndTime(task.getEndTime());
            dto.setProcessDeleteReason(task.getDeleteReason());
            records.add(dto);
        }
        page.setRecords(records);
        return page;
    }

    /**
     * Runtime tasks come without variables, so each one fetches its instance's variables: one
     * extra engine call per task.
     */
    private List<TaskDTO> toTaskDTOs(List<Task> tasks) {
        List<TaskDTO> list = new ArrayList<>();
        for (Task task : tasks) {
            list.add(toTaskDTO(task, runtimeService.getVariables(task.getProcessInstanceId())));
        }
        return list;
    }

    /**
     * Takes a TaskInfo so that running and historic tasks map the same way; vars may be null.
     */
    private TaskDTO toTaskDTO(TaskInfo task, Map<String, Object> vars) {
        TaskDTO dto = new TaskDTO();
        dto.setId(task.getId());
        // Both id and taskId hold the engine task id, unlike cc rows, where id is the cc row's own
        // id.
        dto.setTaskId(task.getId());
        dto.setTaskKey(task.getTaskDefinitionKey());
        dto.setTaskName(task.getName());
        // The assignee value fills both the id field and the name field.
        dto.setTaskAssigneeId(task.getAssignee());
        dto.setTaskAssigneeName(task.getAssignee());
        dto.setTaskBeginTime(task.getCreateTime());
        dto.setProcessDefinitionId(task.getProcessDefinitionId());
        dto.setProcessInstanceId(task.getProcessInstanceId());
        // Runs one definition query per task; a task with no definition id leaves the name unset.
        ProcessDefinition definition = task.getProcessDefinitionId() == null ? null
                : repositoryService.createProcessDefinitionQuery().processDefinitionId(task.getProcessDefinitionId()).singleResult();
        if (definition != null) {
            dto.setProcessDefinitionName(definition.getName());
        }
        // Without variables, the title, status and applicant fields stay unset.
        if (vars != null) {
            dto.setBpmBizTitle(oConvertUtils.getString(vars.get(WorkFlowGlobals.BPM_BIZ_TITLE)));
            dto.setBpmStatus(oConvertUtils.getString(vars.get(WorkFlowGlobals.BPM_STATUS)));
            // The applicant variable fills both the applicant id and the applicant name.
            dto.setProcessApplyUserId(oConvertUtils.getString(vars.get(WorkFlowGlobals.APPLY_USER_ID)));
            dto.setProcessApplyUserName(oConvertUtils.getString(vars.get(WorkFlowGlobals.APPLY_USER_ID)));
        }
        return dto;
    }
}

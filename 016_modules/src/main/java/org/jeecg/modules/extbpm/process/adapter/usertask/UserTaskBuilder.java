/*
 * Turns the approver nodes of a process design into Flowable UserTask model objects. For each node
 * it also fills one ExtActProcessNode record holding the node's switches as "1"/"0" strings, its
 * form URLs and its attribute JSON. buildUserTasks walks the nodes in order and builds each task's
 * listeners first, then its id and name, then either the multi-instance loop or the
 * single-approver assignee and candidates, and last the timer boundary event. Listener order
 * matters: addEditListeners installs a fresh listener list, while the result-branch and
 * custom-listener helpers copy the current list and append to it, so the edit listeners must come
 * first. The returned task list and the caller's extActProcessNodes list grow in step, one entry
 * per node.
 */
package org.jeecg.modules.extbpm.process.adapter.usertask;

import cn.hutool.core.util.IdUtil;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.model.BoundaryEvent;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.FieldExtension;
import org.flowable.bpmn.model.FlowableListener;
import org.flowable.bpmn.model.MultiInstanceLoopCharacteristics;
import org.flowable.bpmn.model.TimerEventDefinition;
import org.flowable.bpmn.model.UserTask;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.security.core.check.SecurityChecker;
import org.jeecg.modules.extbpm.process.adapter.BpmnElementFactory;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.entity.ProcessData;
import org.jeecg.modules.extbpm.process.adapter.model.ApproverModel;
import org.jeecg.modules.extbpm.process.adapter.model.ListenerModel;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

/**
 * 用户任务聚合的构造器
 */
@Slf4j
public class UserTaskBuilder {

    /**
     * 或签
     */
    public static final String OR_SIGN = "orSign";
    /**
     * Approval-mode value that marks a single-approver node; buildUserTasks treats any other
     * value, including null, as a multi-instance node.
     */
    public static final Integer SINGLE_APPROVAL_MODE = 1;

    /**
     * 候选部门
     */
    public static final String CANDIDATE_DEPTS = "candidateDepts";
    /**
     * 候选角色
     */
    public static final String CANDIDATE_GROUPS = "candidateGroups";
    /**
     * 候选岗位
     */
    public static final String CANDIDATE_POSTS = "candidatePosts";

    /**
     * 候选用户（多个）
     */
    public static final String CANDIDATE_USERS = "candidateUsers";

    /**
     * 候选用户（一个）
     */
    public static final String CANDIDATE_USER = "candidateUser";

    /**
     * 候选用户（多个）
     */
    public static final String CANDIDATE_USERS_ALT = "candidateUsers";

    /**
     * 人员
     */
    public static final String ASSIGNEE_BY_NAME = "assigneeByName";
    /**
     * 表达式
     */
    public static final String ASSIGNEE_BY_EXP = "assigneeByExp";
    /**
     * 流程变量
     */
    public static final String ASSIGNEE_BY_VARIABLE = "assigneeByVariable";

    /**
     * 候选组选中角色审批类型
     */
    public static final String CANDIDATE_GROUPS_ALT = "candidateGroups";

    /**
     * 指定发起人
     */
    public static final String MYSELF = "myself";


    /**
     * 所有用户任务节点
     * @param processData
     * @param approverNodes
     * @param extActProcessNodes
     * @return
     */
    public static List<UserTask> buildUserTasks(ProcessData processData, List<ChildNode> approverNodes, List<ExtActProcessNode> extActProcessNodes) {
        // Runs before any task or node record is created, so nothing is built or added to the
        // caller's list unless this call returns normally.
        SecurityChecker.check();
        List<UserTask> tasks = new ArrayList<>();

        //设置节点表结构
        for (ChildNode node : approverNodes) {
            // One record per node; it is only appended to the caller's extActProcessNodes at the
            // end of the loop body, so records line up by index with the returned tasks.
            ExtActProcessNode extActProcessNode = new ExtActProcessNode();
            ChildAttr childAttr = node.getAttr();
            Integer approvalMode = node.getApprovalMode();//审批方式  或签、会签、依次审批
            String id = node.getId();//节点编码
            String name = node.getName();//节点名称
            extActProcessNode.setProcessNodeCode(id);
            extActProcessNode.setProcessNodeName(name);

            // Stays false when the node has no attr, so only the "edit" type can then enable the
            // form URL below.
            Boolean isApplyUserNode = false; //默认非申请人节点
            //节点属性
            if (ObjectUtils.isNotEmpty(childAttr)) {
                // Only the first approver group is copied into the attr, so the JSON serialized
                // further down carries that single group.
                List<ApproverModel> approverGroups = node.getApproverGroups(); //设置节点属性里面审批人配置
                if (ObjectUtils.isNotEmpty(approverGroups)) {
                    childAttr.setApproverGroups(approverGroups.get(0));
                }
                // Each Boolean flag is unboxed by its ternary, so the attr must supply a non-null
                // value for every one of these switches; true is stored as "1" and false as "0".
                String addSignStatus = childAttr.getAllowAddSign() ? "1" : "0";
                extActProcessNode.setAddSignStatus(addSignStatus);  //允许加签
                String allowCountersignAddUser = childAttr.getAllowCountersignAddUser() ? "1" : "0";
                extActProcessNode.setAllowCounterSignAddUser(allowCountersignAddUser); //允许会签时改变参与人员
                String rejectStatus = childAttr.getRejectStatus() ? "1" : "0";
                extActProcessNode.setRejectStatus(rejectStatus); //是否允许驳回
                String formEditStatus = childAttr.getFormEditStatus() ? "1" : "0";
                extActProcessNode.setFormEditStatus(formEditStatus); //表单是否可修改
                String transferStatus = childAttr.getTransferStatus() ? "1" : "0";
                extActProcessNode.setTransferStatus(transferStatus); //是否允许转办
                String ccStatus = childAttr.getCcStatus() ? "1" : "0";
                extActProcessNode.setCcStatus(ccStatus); //是否允许抄送
                String msgStatus = childAttr.getMsgStatus() ? "1" : "0";
                extActProcessNode.setMsgStatus(msgStatus); //是否允许消息提醒
                String selnextUserStatus = childAttr.getSelnextUserStatus() ? "1" : "0";
                extActProcessNode.setSelnextUserStatus(selnextUserStatus); //是否允许选择下节点人员
                Integer nodeTimeout = childAttr.getNodeTimeout();
                extActProcessNode.setNodeTimeout(nodeTimeout); //节点超时
                // A null applicant-node flag counts as false.
                isApplyUserNode = childAttr.getApplyUserNode()!=null?childAttr.getApplyUserNode():false;
            }
            String type = node.getType(); // 任务节点类型 edit 为可编辑表单节点
            // type is dereferenced directly, so every node must carry a non-null type; applicant
            // nodes get a form URL even when their type is not "edit".
            if (type.equals("edit") || isApplyUserNode.equals(true)) {
                ChildAttr processDataAttr = node.getAttr();
                if (ObjectUtils.isNotEmpty(processDataAttr)) {
                    String formCode = processDataAttr.getFormTableCode();//表单编码
                    // Falls back to the process-level form code when the node has none; for
                    // example an empty node code and process code "leave" give
                    // "{{DOMAIN_URL}}/desform/edit/leave/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}".
                    if (oConvertUtils.isEmpty(formCode)){
                        processDataAttr = processData.getAttr();
                        if (processDataAttr!=null){
                            formCode = processDataAttr.getFormTableCode();
                        }
                    }
                    if (StringUtils.isNotEmpty(formCode)) {
                        // The PC and mobile addresses are the same string, and the brace
                        // placeholders are stored verbatim.
                        extActProcessNode.setModelAndView("{{DOMAIN_URL}}/desform/edit/" + formCode + "/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}");//表单地址
                        extActProcessNode.setModelAndViewMobile("{{DOMAIN_URL}}/desform/edit/" + formCode + "/${BPM_DES_DATA_ID}?token={{TOKEN}}&taskId={{TASKID}}");//表单地址
                    }
                }
            }

            if (ObjectUtils.isNotEmpty(childAttr)) {
                // Serialized after the first approver group was copied in above, so the stored
                // config includes it.
                extActProcessNode.setNodeConfigJson(JSON.toJSONString(childAttr));//配置属性转换
            }

            // Edit listeners must be added before the result-branch listener, because
            // addEditListeners replaces the listener list while addResultBranchListener appends to
            // it.
            UserTask userTask = new UserTask();
            //可编辑表单
            addEditListeners(userTask, type);

            //审批结果分支监听器
            addResultBranchListener(userTask, childAttr);

            //节点基本信息，任务id，名称
            userTask.setId(id);
            userTask.setName(name);

            //审批人
            List<ApproverModel> groups = node.getApproverGroups(); //审批人配置
            //审批方式 或签、会签、依次审批
            if (!SINGLE_APPROVAL_MODE.equals(approvalMode)) {
                // 多人审批方式
                MultiInstanceLoopCharacteristics multiInstanceLoopCharacteristics=new MultiInstanceLoopCharacteristics();
                // The loop starts from the attr's own collection expression; the approver-type
                // branches below may overwrite the input data item. A multi-instance node must
                // carry an attr, because these settings are read from it without a null check.
                multiInstanceLoopCharacteristics.setLoopCardinality(childAttr.getLoopCardinality());//基数
                multiInstanceLoopCharacteristics.setElementVariable(childAttr.getElementVariable());//集合元素变量名
                multiInstanceLoopCharacteristics.setCompletionCondition(childAttr.getCompletionCondition());//完成条件
                multiInstanceLoopCharacteristics.setInputDataItem(childAttr.getCollection());//输入的集合
                multiInstanceLoopCharacteristics.setSequential(childAttr.getIsSequential());//是否顺序执行
                userTask.setLoopCharacteristics(multiInstanceLoopCharacteristics);

                // With no approver groups, the loop keeps the attr's collection and no assignee is
                // set in this block.
                if (ObjectUtils.isNotEmpty(groups)){
                    //只取第一个审批组
                    ApproverModel approverModel = groups.get(0);
                    String approveType = approverModel.getApproverType(); //审批组类型（角色、人员）
                    String[] approverIds = approverModel.getApproverIds(); //审批组中审批人员的用户名
                    String[] deptIds = approverModel.getDeptIds();//审批组中审批的部门id
                    String[] roleIds = approverModel.getRoleIds(); //审批组中审批的角色id
                    String[] postIds = approverModel.getPostIds(); //审批组中审批的职务id
                    // Sequential loops call the "Loop" variant with the execution, and parallel
                    // loops the plain one; for example role ids ["r1","r2"] in parallel mode give
                    // "${minFlowUtils.getRoleUsers('r1,r2')}".
                    if (CANDIDATE_GROUPS.equals(approveType) && ObjectUtils.isNotEmpty(roleIds)) {
                        //审批人员-角色
                        String ids = escapeElLiteral(StringUtils.join(roleIds, ","));
                        // getIsSequential is unboxed here and in each branch below, so it must be
                        // non-null once an id list matches.
                        if(childAttr.getIsSequential()){
                            multiInstanceLoopCharacteristics.setInputDataItem("${minFlowUtils.getRoleUsersLoop('"+ids+"',execution)}");
                        }else{
                            multiInstanceLoopCharacteristics.setInputDataItem("${minFlowUtils.getRoleUsers('"+ids+"')}");
                        }
                    }else if (CANDIDATE_POSTS.equals(approveType) && ObjectUtils.isNotEmpty(postIds)) {
                        //审批人员-职务
                        String ids = escapeElLiteral(StringUtils.join(postIds, ","));
                        if(childAttr.getIsSequential()){
                            multiInstanceLoopCharacteristics.setInputDataItem("${minFlowUtils.getPositionUsersLoop('"+ids+"',execution)}");
                        }else{
                            multiInstanceLoopCharacteristics.setInputDataItem("${minFlowUtils.getPositionUsers('"+ids+"')}");
                        }
                    }else if (CANDIDATE_DEPTS.equals(approveType) && ObjectUtils.isNotEmpty(deptIds)) {
                        //审批人员-部门
                        String ids = escapeElLiteral(StringUtils.join(deptIds, ","));
                        // Becomes 1 only when the attr value is exactly 1 and 0 for null or any
                        // other value; it is passed as a bare numeric argument, e.g.
                        // "${minFlowUtils.getDepartUsers('d1',1)}".
                        int assigneeIsEmpty = childAttr.getAssigneeIsEmpty()!=null&&childAttr.getAssigneeIsEmpty() == 1 ? 1 : 0;
                        if(childAttr.getIsSequential()){
                            multiInstanceLoopCharacteristics.setInputDataItem("${minFlowUtils.getDepartUsersLoop('"+ids+"',execution,"+assigneeIsEmpty+")}");
                        }else{
                            multiInstanceLoopCharacteristics.setInputDataItem("${minFlowUtils.getDepartUsers('"+ids+"',"+assigneeIsEmpty+")}");
                        }
                    }else if ((CANDIDATE_USERS.equals(approveType)||CANDIDATE_USER.equals(approveType)) && ObjectUtils.isNotEmpty(approverIds)){
                        //审批人员-指定人员固定设置人员
                        String ids = escapeElLiteral(StringUtils.join(approverIds, ","));
                        if(childAttr.getIsSequential()){
                            multiInstanceLoopCharacteristics.setInputDataItem("${flowUtil.loopAssigneeCollection('"+ids+"',execution)}");
                        }else{
                            multiInstanceLoopCharacteristics.setInputDataItem("${flowUtil.stringToList('"+ids+"')}");
                        }
                    }else{
                        //审批人员-指定人员为表达式、变量设置方式时
                        String assigneeType = approverModel.getAssigneeType();
                        if(ASSIGNEE_BY_EXP.equals(assigneeType)){
                            String[] expressionsIds = approverModel.getExpressionsIds(); //审批组中选择的表达式的id
                            // Only the first configured expression is used, and it becomes the
                            // whole input data item as written.
                            if (ObjectUtils.isNotEmpty(expressionsIds)) {
                                //TODO 暂时只支持单个表达式
                                multiInstanceLoopCharacteristics.setInputDataItem(expressionsIds[0]);
                            }
                        }

                        if(ASSIGNEE_BY_VARIABLE.equals(assigneeType)){
                            String variableContent = approverModel.getVariableContent();
                            if (ObjectUtils.isNotEmpty(variableContent)) {
                                //base64编码
                                String variableContentEncode = Base64.getEncoder().encodeToString(variableContent.getBytes());
                                // The leading true here and for candidate lists below contrasts
                                // with the false passed when the result becomes a single assignee.
                                multiInstanceLoopCharacteristics.setInputDataItem("${minFlowUtils.getAssigneeUser(true,execution.getId(),execution.getProcessInstanceId(),'"+variableContentEncode+"')}");
                            }
                        }
                    }
                    //审批人
                    String[] expressionsIds = approverModel.getExpressionsIds(); //审批组中选择的表达式的id
                    // If expressions exist and the assignee type is not expression-based, the
                    // first expression becomes the assignee directly; otherwise each instance is
                    // assigned its element variable, e.g. elementVariable "assignee" gives
                    // "${assignee}".
                    if (ObjectUtils.isNotEmpty(expressionsIds)) {
                        //TODO 暂时只支持单个表达式
                        //根据审批方式判断
                        String assigneeType = approverModel.getAssigneeType();
                        if(ASSIGNEE_BY_EXP.equals(assigneeType)){
                            userTask.setAssignee("${"+childAttr.getElementVariable()+"}");//集合的每个元素变量名
                        }else{
                            userTask.setAssignee(expressionsIds[0]);
                        }
                    }else{
                        userTask.setAssignee("${" + childAttr.getElementVariable() + "}");//集合的每个元素变量名
                    }
                }
            }
            // Runs for both approval modes; the block below is single-mode only, while the
            // listener setup at its end applies to both.
            if (ObjectUtils.isNotEmpty(groups)) {
                ApproverModel approverModel = groups.get(0);
                String assigneeType = approverModel.getAssigneeType();
                // candidateGroups/candidateUser/candidateUsers/formData
                String approverType = approverModel.getApproverType();
                if (SINGLE_APPROVAL_MODE.equals(approvalMode)) {
                    //单人审批
                    addGroupTypeAttribute(userTask, approverType);
                    // The assignee-type checks are separate ifs, but a given string matches at
                    // most one constant, so at most one branch sets the assignee.
                    if (CANDIDATE_USER.equals(approverType)) {
                        //指定人员
                        if(ASSIGNEE_BY_NAME.equals(assigneeType)){
                            String[] approverIds = approverModel.getApproverIds(); //审批组中审批人员的用户名
                            if (ObjectUtils.isNotEmpty(approverIds)) {
                                userTask.setAssignee(approverIds[0]);
                            }
                        }
                        if(ASSIGNEE_BY_EXP.equals(assigneeType)){
                            //指定表达式
                            String[] expressionsIds = approverModel.getExpressionsIds(); //审批组中选择的表达式的id
                            if (ObjectUtils.isNotEmpty(expressionsIds)) {
                                //TODO 暂时只支持单个表达式
                                userTask.setAssignee(expressionsIds[0]);
                            }
                        }

                        if(ASSIGNEE_BY_VARIABLE.equals(assigneeType)){
                            //指定流程变量
                            String variableContent = approverModel.getVariableContent();
                            if (ObjectUtils.isNotEmpty(variableContent)) {
                                //base64编码
                                String variableContentEncode = Base64.getEncoder().encodeToString(variableContent.getBytes());
                                userTask.setAssignee("${minFlowUtils.getAssigneeUser(false,execution.getId(),execution.getProcessInstanceId(),'"+variableContentEncode+"')}");
                            }
                        }
                        // The assignee resolves at runtime from the process variable applyUserId.
                        if(MYSELF.equals(assigneeType)){
                            //指定发起人
                            userTask.setAssignee("${applyUserId}");
                        }
                    }

                    if (CANDIDATE_USERS.equals(approverType)) {
                        //设置候选用户
                        if(ASSIGNEE_BY_NAME.equals(assigneeType)){
                            String[] approverIds = approverModel.getApproverIds(); //审批组中审批人员的用户名
                            if (ObjectUtils.isNotEmpty(approverIds)) {
                                // A single username becomes the assignee instead of a one-element
                                // candidate list; ["u1"] sets assignee u1, while ["u1","u2"] sets
                                // two candidate users.
                                if (approverIds.length > 1) {
                                    userTask.setCandidateUsers(Arrays.asList(approverIds));
                                }else{
                                    userTask.setAssignee(approverIds[0]);

                                }
                            }
                        }

                        if(ASSIGNEE_BY_EXP.equals(assigneeType)){
                            String[] expressionsIds = approverModel.getExpressionsIds(); //审批组中选择的表达式的id
                            List<String> expressions = new ArrayList<>();
                            if (ObjectUtils.isNotEmpty(expressionsIds)) {
                                //TODO 暂时只支持单个表达式
                                expressions.add(expressionsIds[0]);
                                // Candidate users get a one-element list holding the first
                                // expression only.
                                userTask.setCandidateUsers(expressions);
                            }
                        }

                        if(ASSIGNEE_BY_VARIABLE.equals(assigneeType)){
                            String variableContent = approverModel.getVariableContent();
                            if (ObjectUtils.isNotEmpty(variableContent)) {
                                List<String> expressions = new ArrayList<>();
                                //base64编码
                                String variableContentEncode = Base64.getEncoder().encodeToString(variableContent.getBytes());
                                // The candidate list holds one expression that returns the users
                                // at runtime.
                                expressions.add("${minFlowUtils.getAssigneeUser(true,execution.getId(),execution.getProcessInstanceId(),'"+variableContentEncode+"')}");
                                userTask.setCandidateUsers(expressions);
                            }
                        }
                    }

                    // Roles become candidate groups, either as fixed role ids or as the first
                    // expression; no process-variable form is handled for roles.
                    if (CANDIDATE_GROUPS.equals(approverType)) {
                        //角色
                        if(ASSIGNEE_BY_NAME.equals(assigneeType)){
                            String[] roleIds = approverModel.getRoleIds(); //审批组中审批的角色id
                            if (ObjectUtils.isNotEmpty(roleIds)) {
                                userTask.setCandidateGroups(Arrays.asList(roleIds));
                            }
                        }

                        if(ASSIGNEE_BY_EXP.equals(assigneeType)){
                            String[] expressionsIds = approverModel.getExpressionsIds(); //审批组中选择的表达式的id
                            List<String> expressions = new ArrayList<>();
                            if (ObjectUtils.isNotEmpty(expressionsIds)) {
                                //TODO 暂时只支持单个表达式
                                expressions.add(expressionsIds[0]);
                                userTask.setCandidateGroups(expressions);
                            }
                        }
                    }

                    // Posts are only handled as fixed ids, which become candidate groups.
                    if (CANDIDATE_POSTS.equals(approverType)) {
                        //岗位
                        if(ASSIGNEE_BY_NAME.equals(assigneeType)){
                            String[] postIds = approverModel.getPostIds(); //审批组中审批的岗位id
                            if (ObjectUtils.isNotEmpty(postIds)) {
                                userTask.setCandidateGroups(Arrays.asList(postIds));
                            }
                        }
                    }
                    // Departments support fixed ids, the first expression, or a Base64-encoded
                    // variable expression, each set as the candidate groups.
                    if (CANDIDATE_DEPTS.equals(approverType)) {
                        //部门
                        if(ASSIGNEE_BY_NAME.equals(assigneeType)){
                            String[] deptIds = approverModel.getDeptIds(); //审批组中审批的部门id
                            if (ObjectUtils.isNotEmpty(deptIds)) {
                                userTask.setCandidateGroups(Arrays.asList(deptIds));
                            }
                        }

                        if(ASSIGNEE_BY_EXP.equals(assigneeType)){
                            String[] expressionsIds = approverModel.getExpressionsIds(); //审批组中选择的表达式的id
                            List<String> expressions = new ArrayList<>();
                            if (ObjectUtils.isNotEmpty(expressionsIds)) {
                                //TODO 暂时只支持单个表达式
                                expressions.add(expressionsIds[0]);
                                userTask.setCandidateGroups(expressions);
                            }
                        }

                        if(ASSIGNEE_BY_VARIABLE.equals(assigneeType)){
                            String variableContent = approverModel.getVariableContent();
                            if (ObjectUtils.isNotEmpty(variableContent)) {
                                List<String> expressions = new ArrayList<>();
                                //base64编码
                                String variableContentEncode = Base64.getEncoder().encodeToString(variableContent.getBytes());
                                expressions.add("${minFlowUtils.getAssigneeUser(true,execution.getId(),execution.getProcessInstanceId(),'"+variableContentEncode+"')}");
                                // After this block, addTaskListeners runs for every node that has
                                // approver groups, and the timer event is then attached whether or
                                // not groups exist.
                                userTask.setCandidateGroups(expressions);
                            }
                        }
                    }
                }

                //单人与多人审批方式都配置监听器
                addTaskListeners(userTask, node, approverType);
            }


            //定时器边界事件
            addTimerBoundaryEvent(userTask, node);

            //将节点加入到结果中
            tasks.add(userTask);
            // The caller's list is appended to, so it must be mutable; the record is added only
            // after the task is fully built.
            extActProcessNodes.add(extActProcessNode);
        }
        // Tasks come back in input order; an empty node list returns an empty list and adds no
        // records.
        return tasks;
    }

    /**
     * 可编辑表单监听器
     * @param userTask
     * @param nodeType
     */
    private static void addEditListeners(UserTask userTask, String nodeType){
        // Only nodes of type "edit" get these listeners; applicant nodes that merely receive a
        // form URL do not.
        if ("edit".equals(nodeType)) {
            // A new list is installed rather than appended to, which is why this helper must run
            // before the other listener helpers.
            List<FlowableListener> listenerList = new ArrayList<FlowableListener>();
            ListenerModel listenerModel = new ListenerModel();
            listenerModel.setListenerType("javaClass");
            // The create-event listener runs when the task is created, and the second listener
            // runs on the complete event.
            listenerModel.setEventType("create");
            listenerModel.setValue("org.jeecg.modules.extbpm.process.adapter.listener.BeforeEditListener");
            // IdWorker supplies a new numeric id on each call, so the two listener ids differ.
            listenerModel.setId("listener" + IdWorker.getId());
            FlowableListener listener = BpmnElementFactory.createListener(listenerModel);
            listenerList.add(listener);

            //表单数据更新的监听器
            ListenerModel taskUpdateFormDataModel = new ListenerModel();
            taskUpdateFormDataModel.setListenerType("javaClass");
            taskUpdateFormDataModel.setEventType("complete");
            taskUpdateFormDataModel.setValue("org.jeecg.modules.extbpm.listener.task.TaskUpdateFormDataListener");
            taskUpdateFormDataModel.setId("listener" + IdWorker.getId());
            FlowableListener taskUpdateFormDataListener = BpmnElementFactory.createListener(taskUpdateFormDataModel);
            listenerList.add(taskUpdateFormDataListener);

            // Replaces whatever task listeners the task held before.
            userTask.setTaskListeners(listenerList);
        }
    }

    /**
     * 转义为EL单引号字符串字面量内容
     * @param value
     * @return
     */
    private static String escapeElLiteral(String value) {
        // Null input passes through unchanged; the callers always pass the join of a non-empty
        // array.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again; "a\b'c" becomes "a\\b\'c". In the reverse order, "'" would become
        // "\\'", and the EL literal would end at that quote.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * 添加用户组类型属性
     * @param userTask
     * @param approverType
     */
    private static void addGroupTypeAttribute(UserTask userTask, String approverType){
        // Maps the approver type to a group-type label; any other value, including
        // candidateGroups, candidateUser and null, yields "user".
        String groupType;
        if (CANDIDATE_DEPTS.equals(approverType)) {
            groupType = "dept";
        }else if("candidateDeptPositions".equals(approverType)){
            groupType = "deptPosition";
        }else if(CANDIDATE_POSTS.equals(approverType)){
            groupType = "position";
        }else if ("candidateApprovalGroups".equals(approverType)) {
            groupType = "approvalRole";
        }else if ("formData".equals(approverType)) {
            groupType = "formData";
        }else{
            groupType = "user";
        }
        // Written as flowable:groupType on the task element, using the Flowable BPMN namespace and
        // prefix.
        ExtensionAttribute attr = new ExtensionAttribute("groupType");
        attr.setNamespace("http://flowable.org/bpmn");
        attr.setNamespacePrefix("flowable");
        attr.setValue(groupType);
        userTask.addAttribute(attr);
    }

    /**
     * 审批结果分支监听器
     * @param userTask
     * @param childAttr
     */
    private static void addResultBranchListener(UserTask userTask, ChildAttr childAttr){
        // A null attr or a null hasResultBranch flag adds nothing; only an explicit true adds the
        // listener.
        if (childAttr!=null){
            Boolean flag = childAttr.getHasResultBranch() != null ? childAttr.getHasResultBranch() : null;
            if (flag!=null&&flag.equals(true)){
                // Copies the current listeners, such as the edit listeners, and appends to the
                // copy so they are kept.
                List<FlowableListener> listenerList = new ArrayList<FlowableListener>(userTask.getTaskListeners());
                ListenerModel listenerModel = new ListenerModel();
                listenerModel.setListenerType("javaClass");
                listenerModel.setEventType("create");
                listenerModel.setValue("org.jeecg.modules.extbpm.process.adapter.listener.ApproveResultBranchListener");
                listenerModel.setId("listener" + IdWorker.getId());
                FlowableListener listener = BpmnElementFactory.createListener(listenerModel);
                listenerList.add(listener);
                userTask.setTaskListeners(listenerList);
            }
        }
    }


    /**
     * 构建组会签监听器
     * @param list
     * @param listType
     * @return
     */
    private static  List<FlowableListener> buildGroupCounterSignListeners(String list,String listType) {
        // Builds one start-event execution listener resolved through the delegate expression
        // ${groupCounterSignListener}, with one string field injected.
        List<FlowableListener> listeners = new ArrayList<>();
        FlowableListener activitiListener = new FlowableListener();
        activitiListener.setEvent("start");
        activitiListener.setImplementationType("delegateExpression");
        activitiListener.setImplementation("${groupCounterSignListener}");
        List<FieldExtension> fieldExtensions = new ArrayList<>();
        // CANDIDATE_USERS injects the list as field userList and CANDIDATE_GROUPS as roleList; any
        // other listType throws JeecgBootException and returns no listener.
        if (listType.equals(CANDIDATE_USERS)) {
            FieldExtension userListField = new FieldExtension();
            userListField.setFieldName("userList");
            userListField.setStringValue(list);
            fieldExtensions.add(userListField);
        } else if (listType.equals(CANDIDATE_GROUPS)) {
            FieldExtension roleListField = new FieldExtension();
            roleListField.setFieldName("roleList");
            roleListField.setStringValue(list);
            fieldExtensions.add(roleListField);
        } else {
            throw new JeecgBootException("请求的参数不合法");
        }
        activitiListener.setFieldExtensions(fieldExtensions);
        listeners.add(activitiListener);
        return listeners;
    }

    /**
     * 配置任务监听器和执行监听器
     * @param userTask
     * @param node
     * @param approverType
     */
    private static void addTaskListeners(UserTask userTask, ChildNode node, String approverType) {
        // This is the node's own listener list; the auto-approval listener below is added to it
        // directly, so the node data itself gains that entry.
        List<ListenerModel> taskListenerModel = node.getTaskListenerData();
        //匹配自动审批配置
        ChildAttr childAttr = node.getAttr();
        if (ObjectUtils.isNotEmpty(childAttr)) {
            // Missing values default to sameMode 1, skipApproval 0 and assigneeIsEmpty 0, and with
            // all defaults no extra listener is added; for example sameMode 2 with the other two
            // at 0 still adds it.
            Integer sameMode = oConvertUtils.getInt(childAttr.getSameMode(), 1);
            Integer skipApproval = oConvertUtils.getInt(childAttr.getSkipApproval(), 0);
            Integer assigneeIsEmpty = oConvertUtils.getInt(childAttr.getAssigneeIsEmpty(), 0);

            if (!sameMode.equals(1) || Integer.valueOf(1).equals(skipApproval) || Integer.valueOf(1).equals(assigneeIsEmpty)) {
                ListenerModel listenerModel = new ListenerModel();
                listenerModel.setListenerType("javaClass");
                listenerModel.setEventType("create");
                listenerModel.setValue("org.jeecg.modules.listener.easyoa.TaskApprovalListener");//越权 残缺审批 跳过审批
                listenerModel.setId("listener" + IdWorker.getId());
                // Appended after any user-configured task listeners, so on create it is placed
                // after them in the list.
                taskListenerModel.add(listenerModel);
            }
        }
        //任务监听器
        if (ObjectUtils.isNotEmpty(taskListenerModel)){
            // Starts from the listeners already on the task (edit and result-branch) and appends
            // the node's listeners in their configured order.
            List<FlowableListener> taskListeners = new ArrayList<FlowableListener>(userTask.getTaskListeners()); //任务监听器
            for (ListenerModel taskListener : taskListenerModel) {
                FlowableListener activitiListener = BpmnElementFactory.createListener(taskListener);
                taskListeners.add(activitiListener);
            }
            userTask.setTaskListeners(taskListeners);
        }

        //执行监听器
        List<ListenerModel> listenerModel = node.getListenerData();
        // Execution listeners are installed as a new list; nothing earlier in this class sets
        // execution listeners on the task.
        if (ObjectUtils.isNotEmpty(listenerModel)) {
            List<FlowableListener> executionListeners = new ArrayList<FlowableListener>(); //执行监听器
            for (ListenerModel listener : listenerModel) {
                FlowableListener activitiListener = BpmnElementFactory.createListener(listener);
                executionListeners.add(activitiListener);
            }
            userTask.setExecutionListeners(executionListeners);
        }
    }

    /**
     * 添加定时器边界事件
     * @param userTask
     * @param childNode
     */
    private static void addTimerBoundaryEvent(UserTask userTask, ChildNode childNode) {
        ChildAttr childAttr = childNode.getAttr();
        // The event is only created when the attr has a non-empty timeDate.
        if(ObjectUtils.isNotEmpty(childAttr)) {
            String timeDate = childAttr.getTimeDate();
            if (ObjectUtils.isNotEmpty(timeDate)) {
                List<BoundaryEvent> boundaryEvents = new ArrayList<>();
                // 创建边界事件
                BoundaryEvent boundaryEvent = new BoundaryEvent();
                // simpleUUID gives 32 hex characters without dashes, and the first 7 are used as
                // the id suffix, so ids come out like "Event_" plus seven hex characters.
                boundaryEvent.setId("Event_" + IdUtil.simpleUUID().substring(0,7));
                // The event points back to the task through attachedToRef and is stored in the
                // task's boundary list below.
                boundaryEvent.setAttachedToRef(userTask);
                // 创建定时器事件定义
                TimerEventDefinition timerEventDefinition = new TimerEventDefinition();
                timerEventDefinition.setId("TimerEventDefinition_" + IdUtil.simpleUUID().substring(0,7));
                // The configured value is set as a timeDate, the BPMN timer form that fires at a
                // given point in time rather than after a duration or on a cycle.
                timerEventDefinition.setTimeDate(timeDate);
                // 将定时器事件定义添加到边界事件
                boundaryEvent.addEventDefinition(timerEventDefinition);
                // 将边界事件添加到用户任务
                boundaryEvents.add(boundaryEvent);
                // Replaces any boundary events the task held, so each task ends up with at most
                // this one timer event.
                userTask.setBoundaryEvents(boundaryEvents);
            }
        }
    }

}

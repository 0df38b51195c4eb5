/*
 * Builds Flowable user tasks from the process data, child nodes and stored node records, and holds
 * the string keys for approver variables and approval modes. Each method only hands its arguments
 * to ReflectiveInvoker.invokeMethod with one shared pair of fixed strings, the member name "a", a
 * return type and null as the fifth argument. So buildUserTasks and the five private helpers all
 * pass the same name and differ only in return type and arguments.
 */
package org.jeecg.modules.extbpm.process.adapter.convert;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.flowable.bpmn.model.FlowableListener;
import org.flowable.bpmn.model.UserTask;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.entity.ProcessData;
import org.jeecg.modules.extbpm.process.adapter.reflection.ReflectiveInvoker;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;

@Slf4j
public class UserTaskBuilder {

    public static final String OR_SIGN = "orSign";
    /**
     * Being a boxed Integer, compare it with equals; == against an autoboxed 1 works only because
     * Integer caches small values.
     */
    public static final Integer APPROVAL_MODE_ONE = 1;

    /**
     * 审批人变量
     */
    public static final String CANDIDATE_DEPTS = "candidateDepts";
    public static final String CANDIDATE_GROUPS = "candidateGroups";
    public static final String CANDIDATE_POSTS = "candidatePosts";
    public static final String CANDIDATE_USER_LIST = "candidateUsers";
    /**
     * CANDIDATE_USER differs from CANDIDATE_USER_LIST only by the trailing s, so a slip between
     * them selects the other key without any error.
     */
    public static final String CANDIDATE_USER = "candidateUser";

    /**
     * CANDIDATE_USER_LIST and CANDIDATE_USER_KEY hold the same text "candidateUsers", as do
     * CANDIDATE_GROUPS and CANDIDATE_GROUP_LIST with "candidateGroups". Changing one of a pair
     * without the other makes them stop matching.
     */
    public static final String CANDIDATE_USER_KEY = "candidateUsers";
    public static final String ASSIGNEE_BY_NAME = "assigneeByName";
    public static final String ASSIGNEE_BY_EXP = "assigneeByExp";
    public static final String ASSIGNEE_BY_VARIABLE = "assigneeByVariable";
    public static final String CANDIDATE_GROUP_LIST = "candidateGroups";

    // 发起人自选
    public static final String MYSELF = "myself";

    /**
     * 用户任务转化
     *
     * @param processData        流程数据
     * @param childNodes         子节点集合
     * @param extActProcessNodes 流程节点集合
     * @return 用户任务集合
     */
    public static List<UserTask> buildUserTasks(ProcessData processData, List<ChildNode> childNodes, List<ExtActProcessNode> extActProcessNodes) {
        // Unchecked cast: a list of other element types is not caught here and fails only when an
        // element is read as UserTask.
        return (List<UserTask>) ReflectiveInvoker.invokeMethod("N2U4ZDY2OTQzMmI1ZjZlOTY5MzQ0NGY1MzVmYWUyZmM=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmVKY2w=", "a", List.class, null, processData, childNodes, extActProcessNodes);
    }

    private static void setAssigneeExpression(UserTask userTask, String str) {
        ReflectiveInvoker.invokeMethod("N2U4ZDY2OTQzMmI1ZjZlOTY5MzQ0NGY1MzVmYWUyZmM=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmVKY2w=", "a", void.class, null, userTask, str);
    }

    private static void applyTaskAttributes(UserTask userTask, ChildAttr childAttr) {
        ReflectiveInvoker.invokeMethod("N2U4ZDY2OTQzMmI1ZjZlOTY5MzQ0NGY1MzVmYWUyZmM=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmVKY2w=", "a", void.class, null, userTask, childAttr);
    }

    private static List<FlowableListener> buildListeners(String eventName, String bizType) {
        // Takes two strings rather than a task, so the caller must attach the returned listeners
        // itself; their element type is checked only when read.
        return (List<FlowableListener>) ReflectiveInvoker.invokeMethod("N2U4ZDY2OTQzMmI1ZjZlOTY5MzQ0NGY1MzVmYWUyZmM=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmVKY2w=", "a", List.class, null, eventName, bizType);
    }

    private static void applyApprovalRules(UserTask userTask, ChildNode childNode, String type) {
        // Differs from applyNodeConfig only by the extra type string, and both reach invokeMethod
        // under the same name "a".
        ReflectiveInvoker.invokeMethod("N2U4ZDY2OTQzMmI1ZjZlOTY5MzQ0NGY1MzVmYWUyZmM=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmVKY2w=", "a", void.class, null, userTask, childNode, type);
    }

    private static void applyNodeConfig(UserTask userTask, ChildNode childNode) {
        ReflectiveInvoker.invokeMethod("N2U4ZDY2OTQzMmI1ZjZlOTY5MzQ0NGY1MzVmYWUyZmM=", "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmVKY2w=", "a", void.class, null, userTask, childNode);
    }
}

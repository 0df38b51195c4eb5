/*
 * Builds Flowable UserTask elements from ChildNode lists and defines the string keys for candidate
 * and assignee settings. Every method forwards its parameters to ReflectiveInvoker.invokeMethod
 * with one shared pair of fixed strings and the method name "a". The calls differ only in return
 * class and argument list. buildUserTasks is the only public entry point, and the others are
 * private helpers. The class keeps no instance state.
 */
package org.jeecg.modules.extbpm.process.adapter.bootstrap;

import java.util.List;

import org.flowable.bpmn.model.FlowableListener;
import org.flowable.bpmn.model.UserTask;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildNode;
import org.jeecg.modules.extbpm.process.adapter.entity.ProcessData;
import org.jeecg.modules.extbpm.process.adapter.reflection.ReflectiveInvoker;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserTaskConverter {
    private static final Logger logger = LoggerFactory.getLogger(UserTaskConverter.class);

    /**
     * These keys are public so other code can refer to the constant instead of repeating the
     * literal. No method in this class reads them.
     */
    public static final String ORSIGN_KEY = "orSign";
    /**
     * This is a boxed Integer, so compare it with equals, since == on Integer compares references.
     */
    public static final Integer ONE = 1;
    public static final String CANDIDATE_DEPTS_KEY = "candidateDepts";
    public static final String CANDIDATE_GROUPS_KEY = "candidateGroups";
    public static final String CANDIDATE_POSTS_KEY = "candidatePosts";
    public static final String CANDIDATE_USERS_KEY = "candidateUsers";
    public static final String CANDIDATE_USER_KEY = "candidateUser";
    /**
     * Has the same value as CANDIDATE_USERS_KEY, just as CANDIDATE_GROUPS_ALIAS equals
     * CANDIDATE_GROUPS_KEY. They are separate constants, so changing one member of a pair leaves
     * the other unchanged.
     */
    public static final String CANDIDATE_USERS_ALIAS = "candidateUsers";
    public static final String ASSIGNEE_BY_NAME_KEY = "assigneeByName";
    public static final String ASSIGNEE_BY_EXP_KEY = "assigneeByExp";
    public static final String ASSIGNEE_BY_VARIABLE_KEY = "assigneeByVariable";

    public static final String CANDIDATE_GROUPS_ALIAS = "candidateGroups";

    public static final String MYSELF_KEY = "myself";

    /**
     * The forwarded result is cast to List<UserTask> without any element check. ProcessData goes
     * in alongside the two node lists, so callers must supply the whole process data, not just the
     * user nodes.
     */
    @SuppressWarnings("unchecked")
    public static List<UserTask> buildUserTasks(
            ProcessData data,
            List<ChildNode> userNodes,
            List<ExtActProcessNode> processNodes) {
        return (List<UserTask>) ReflectiveInvoker.invokeMethod(
                "Y2ZlMjM1Mzk5MTJkYjRjN2VmYmFlZDZhMjI1MjA0ZGU=",
                "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmZKY2w=",
                "a",
                List.class,
                null,
                data,
                userNodes,
                processNodes
        );
    }

    /**
     * Every private helper uses the method name "a" with void.class, except createListeners, which
     * expects List.class. They differ only in argument types and count; here the arguments are a
     * UserTask and a String.
     */
    private static void applyCandidate(UserTask task, String value) {
        ReflectiveInvoker.invokeMethod("Y2ZlMjM1Mzk5MTJkYjRjN2VmYmFlZDZhMjI1MjA0ZGU=",
                "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmZKY2w=", "a", void.class, null, task, value);
    }

    private static void applyAttributes(UserTask task, ChildAttr data) {
        ReflectiveInvoker.invokeMethod("Y2ZlMjM1Mzk5MTJkYjRjN2VmYmFlZDZhMjI1MjA0ZGU=",
                "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmZKY2w=", "a", void.class, null, task, data);
    }

    /**
     * The returned object is cast unchecked to a list of FlowableListener.
     */
    @SuppressWarnings("unchecked")
    private static List<FlowableListener> createListeners(String dataStart, String dataEnd) {
        return (List<FlowableListener>) ReflectiveInvoker.invokeMethod("Y2ZlMjM1Mzk5MTJkYjRjN2VmYmFlZDZhMjI1MjA0ZGU=",
                "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmZKY2w=", "a", List.class, null, dataStart, dataEnd);
    }

    /**
     * Passes three arguments: the task, its node and a key String, one more than applyNodeSettings
     * below.
     */
    private static void applyNodeCandidate(UserTask task, ChildNode node, String nodeKey) {
        ReflectiveInvoker.invokeMethod("Y2ZlMjM1Mzk5MTJkYjRjN2VmYmFlZDZhMjI1MjA0ZGU=",
                "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmZKY2w=", "a", void.class, null, task, node, nodeKey);
    }

    private static void applyNodeSettings(UserTask task, ChildNode node) {
        ReflectiveInvoker.invokeMethod("Y2ZlMjM1Mzk5MTJkYjRjN2VmYmFlZDZhMjI1MjA0ZGU=",
                "b3JnLmplZWNnLm1vZHVsZXMuZXh0YnBtLnByb2Nlc3MuYWRhcHRlci5lLmZKY2w=", "a", void.class, null, task, node);
    }

}

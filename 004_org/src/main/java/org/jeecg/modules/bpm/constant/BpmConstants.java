/*
 * String constants for the workflow code: suffixes for node ids, a font name, multi-instance loop
 * variable names and keys used for countersigning. The last two keys are non-final statics, so
 * they can be reassigned at runtime.
 */
package org.jeecg.modules.bpm.constant;

/**
 * 工作流相关常量
 */
public final class BpmConstants {
    public static final String BEGIN_SUFFIX = "_begin";

    public static final String END_SUFFIX = "_end";

    public static final String FONT_NAME = "宋体";

    /**
     * nrOfInstances, nrOfActiveInstances, nrOfCompletedInstances and loopCounter are the variable
     * names Flowable sets on multi-instance executions.
     */
    public static final String NR_OF_INSTANCES = "nrOfInstances";

    public static final String LOOP_ASSIGNEE_COLLECTION = "loopAssigneeCollection";

    public static final String NR_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";

    public static final String NR_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";

    public static final String LOOP_COUNTER = "loopCounter";

    public static final String AFTER = "after";

    public static final String BEFORE = "before";

    public static final String ADD_SIGN_SELF_PLACEHOLDER = "addSignSelfPlaceholder";

    public static String ASSIGNED_BY_PREVIOUS_NODE = "__assignedByPreviousNode";

    /**
     * 记录会签过滤的用户名
     */
    public static String COUNTERSIGN_FILTERED_USERNAMES = "__countersignFilteredUsernames";
}

/*
 * Holds shared string keys for multi-instance (countersign) handling: the names of the engine's
 * loop variables, the begin and end suffixes, a font name, and two double-underscore variable
 * names. The last two fields are static but not final, so their value is whatever was last
 * assigned at runtime.
 */
package org.jeecg.modules.bpm.constant;

/**
 * nrOfInstances, nrOfActiveInstances, nrOfCompletedInstances and loopCounter match the variable
 * names that Flowable sets on multi-instance activities, so reading them returns engine-maintained
 * counts.
 */
public final class MultiInstanceConstants {

    /**
     * 开始后缀
     */
    public static final String BEGIN_SUFFIX = "_begin";

    /**
     * 结束后缀
     */
    public static final String END_SUFFIX = "_end";

    /**
     * 字体：宋体
     */
    public static final String FONT_SONGTI = "宋体";

    // 多实例的实例总数
    public static final String NR_OF_INSTANCES = "nrOfInstances";
    // 会签处理人集合
    public static final String LOOP_ASSIGNEE_COLLECTION = "loopAssigneeCollection";
    // 当前活动的实例数
    public static final String NR_OF_ACTIVE_INSTANCES = "nrOfActiveInstances";
    // 已完成的实例数
    public static final String NR_OF_COMPLETED_INSTANCES = "nrOfCompletedInstances";
    // 循环计数器
    public static final String LOOP_COUNTER = "loopCounter";
    // 之后
    public static final String AFTER = "after";
    // 之前
    public static final String BEFORE = "before";

    /**
     * 由上一节点指定处理人的变量名
     */
    public static String assignedByPreviousNode = "__assignedByPreviousNode";

    /**
     * 会签过滤掉的用户名的变量名
     */
    public static String countersignFilteredUsernames = "__countersignFilteredUsernames";

}

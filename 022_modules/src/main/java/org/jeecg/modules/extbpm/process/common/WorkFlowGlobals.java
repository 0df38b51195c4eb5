/*
 * Defines the base strings for process variable names and status values that ProcessConstants
 * aliases, so a change here moves every alias with it. Process_Deploy_NO is not a literal but
 * reads BpmConstants.PROCESS_STATUS, which is 0.
 */
package org.jeecg.modules.extbpm.process.common;

/**
 * 流程全局常量：流程变量名与流程设计的状态值
 */
public final class WorkFlowGlobals {

    /** 流程变量：发起人（用户名） */
    public static final String APPLY_USER_ID = "applyUserId";
    /** 流程变量：流程标题 */
    public static final String BPM_BIZ_TITLE = "bpm_biz_title";
    /** 流程变量：业务数据ID */
    public static final String BPM_DATA_ID = "BPM_DATA_ID";
    /** 流程变量：表单key（业务表名或表单编码） */
    public static final String BPM_FORM_KEY = "BPM_FORM_KEY";
    /** 流程变量：流程状态 */
    public static final String BPM_STATUS = "bpm_status";
    /** 流程状态：已完成 */
    public static final String BPM_BUS_STATUS_3 = "3";
    /** 流程变量：子流程所在的流程实例ID */
    public static final String JG_LOCAL_PROCESS_ID = "JG_LOCAL_PROCESS_ID";
    /** 流程变量：子流程的主流程实例ID */
    public static final String JG_SUB_MAIN_PROCESS_ID = "JG_SUB_MAIN_PROCESS_ID";
    /** 流程设计状态：未发布 */
    public static final Integer Process_Deploy_NO = BpmConstants.PROCESS_STATUS;
    /** 同一数据多次触发：并行 */
    public static final String RUN_CONCURRENT_MODE_PARALLEL = "parallel";
    /** 同一数据多次触发：串行 */
    public static final String RUN_CONCURRENT_MODE_SERIAL = "serial";

    /**
     * Private constructor: the class only carries constants.
     */
    private WorkFlowGlobals() {
    }
}

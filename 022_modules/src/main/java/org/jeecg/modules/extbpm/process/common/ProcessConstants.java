/*
 * Gathers process variable names, form type codes and business status values, most names taken
 * from WorkFlowGlobals so both classes resolve to the same strings. Each group has alias constants
 * that all equal its first constant, so any alias reads or writes the same variable, and changing
 * the base constant changes every alias with it.
 */
package org.jeecg.modules.extbpm.process.common;

/**
 * 流程常量：流程变量名、表单类型与流程状态值（各处调用的别名指向同一个变量名）
 */
public final class ProcessConstants {

    /** 流程变量：业务数据ID */
    public static final String BPM_DATA_ID = WorkFlowGlobals.BPM_DATA_ID;
    /**
     * Aliases of BPM_DATA_ID; all resolve to WorkFlowGlobals.BPM_DATA_ID, "BPM_DATA_ID".
     */
    public static final String DATA_ID = BPM_DATA_ID;
    public static final String DATA_ID_KEY = BPM_DATA_ID;
    public static final String BPM_BUS_DATA_ID = BPM_DATA_ID;
    public static final String BUSINESS_KEY = BPM_DATA_ID;
    /** 流程变量：传入子流程的数据ID */
    public static final String SUB_DATA_ID = "SUB_DATA_ID";

    /** 流程变量：表单key（业务表名或表单编码） */
    public static final String BPM_TABLE_NAME = WorkFlowGlobals.BPM_FORM_KEY;
    /**
     * Aliases of the form key variable, all resolving to "BPM_FORM_KEY", whether it holds a table
     * name or a form code.
     */
    public static final String TABLE_NAME = BPM_TABLE_NAME;
    public static final String TABLE_NAME_KEY = BPM_TABLE_NAME;
    public static final String ONLINE_TABLE_NAME = BPM_TABLE_NAME;
    public static final String FORM_TABLE_NAME = BPM_TABLE_NAME;

    /** 流程变量：表单查看地址 */
    public static final String BPM_FORM_URL = "BPM_FORM_CONTENT_URL";
    /**
     * Aliases of the PC form URL variable.
     */
    public static final String FORM_URL = BPM_FORM_URL;
    public static final String FORM_URL_KEY = BPM_FORM_URL;
    public static final String URL = BPM_FORM_URL;
    /** 流程变量：表单查看地址（移动端） */
    public static final String BPM_FORM_URL_MOBILE = "BPM_FORM_CONTENT_URL_MOBILE";
    /**
     * Aliases of the mobile form URL variable, a separate variable from the PC one.
     */
    public static final String FORM_URL_MOBILE = BPM_FORM_URL_MOBILE;
    public static final String FORM_URL_MOBILE_KEY = BPM_FORM_URL_MOBILE;
    public static final String MOBILE_URL = BPM_FORM_URL_MOBILE;

    /** 流程变量：流程标题 */
    public static final String BPM_BIZ_TITLE = WorkFlowGlobals.BPM_BIZ_TITLE;
    /**
     * Aliases of the title variable "bpm_biz_title".
     */
    public static final String BIZ_TITLE = BPM_BIZ_TITLE;
    public static final String TITLE = BPM_BIZ_TITLE;

    /** 流程变量：表单类型 */
    public static final String BPM_FORM_TYPE = "BPM_FORM_TYPE";
    public static final String FORM_TYPE = BPM_FORM_TYPE;
    /** 表单类型：Online表单 */
    public static final String FORM_TYPE_ONLINE = "1";
    /** 表单类型：表单设计器 */
    public static final String FORM_TYPE_DESFORM = "2";
    /** 表单类型：自定义开发表单 */
    public static final String FORM_TYPE_CUSTOM = "3";
    /** 表单设计器表单的流程编码前缀 */
    public static final String DESFORM_FLOW_CODE_PREFIX = "desform_";

    /** 流程变量：表单设计器编码 */
    public static final String BPM_DES_FORM_CODE = "BPM_DES_FORM_CODE";
    /**
     * Three aliases of the designed form code variable.
     */
    public static final String DESFORM_CODE = BPM_DES_FORM_CODE;
    public static final String BPM_DESFORM_CODE = BPM_DES_FORM_CODE;
    public static final String DES_FORM_CODE = BPM_DES_FORM_CODE;
    /** 流程变量：表单设计器数据ID */
    public static final String BPM_DES_DATA_ID = "BPM_DES_DATA_ID";
    public static final String DES_DATA_ID = BPM_DES_DATA_ID;
    public static final String BPM_DESFORM_DATA_ID = BPM_DES_DATA_ID;

    /** 流程变量：发起人（用户名） */
    public static final String USERNAME = WorkFlowGlobals.APPLY_USER_ID;

    /** 流程变量：子流程的主流程实例ID */
    public static final String MAIN_PROCESS_ID = WorkFlowGlobals.JG_SUB_MAIN_PROCESS_ID;
    /**
     * Same variable as MAIN_PROCESS_ID, "JG_SUB_MAIN_PROCESS_ID".
     */
    public static final String PARENT_PROCESS_INSTANCE_ID = MAIN_PROCESS_ID;
    /** 流程变量：有值时表示当前流程是子流程 */
    public static final String SUB_PROCESS_MARKER = WorkFlowGlobals.JG_LOCAL_PROCESS_ID;

    /** 流程状态（业务数据的 bpm_status）：待提交、处理中、已作废 */
    public static final String BPM_STATUS_DRAFT = "1";
    /**
     * Status values are strings; "3" for a finished process lives in
     * WorkFlowGlobals.BPM_BUS_STATUS_3 and is not repeated here.
     */
    public static final String BPM_STATUS_PROCESSING = "2";
    public static final String BPM_STATUS_INVALID = "4";

    /** 流程变量：最近一次办理的操作（正常提交或驳回） */
    public static final String OPERATION_TYPE = "bpm_operation_type";
    /**
     * Both names point at the operation variable "bpm_operation_type", not at the bpm_status
     * column.
     */
    public static final String STATUS_VARIABLE_KEY = OPERATION_TYPE;
    public static final String BPM_STATUS_KEY = OPERATION_TYPE;
    /**
     * The two values stored in OPERATION_TYPE; STATUS_NORMAL, STATUS_REJECTED and
     * BPM_STATUS_RETURN are aliases of them.
     */
    public static final String OPERATION_COMPLETE = "complete";
    public static final String STATUS_NORMAL = OPERATION_COMPLETE;
    public static final String OPERATION_REJECT = "reject";
    public static final String STATUS_REJECTED = OPERATION_REJECT;
    public static final String BPM_STATUS_RETURN = OPERATION_REJECT;

    /** 流程变量：下一节点（会签）的办理人 */
    public static final String ASSIGNEE_VARIABLE_KEY = "assigneeUserIdList";
    /**
     * Alias of the assignee list variable.
     */
    public static final String COUNTERSIGN_USERS = ASSIGNEE_VARIABLE_KEY;

    /**
     * Private constructor: only the static constants are meant to be used.
     */
    private ProcessConstants() {
    }
}

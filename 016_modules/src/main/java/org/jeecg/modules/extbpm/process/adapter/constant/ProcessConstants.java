package org.jeecg.modules.extbpm.process.adapter.constant;

/**
 * workflow 流程常量说明
 */
public class ProcessConstants {

    /** 节点开始标识*/
    public static final String BEGIN_VAL = "beginVal";
    /** 节点结束标识*/
    public static final String END_VAL = "endVal";
    /** 部门节点*/
    public static final String DEPART = "depart";
    /** 自定义表单 FORM_KEY 的格式 */
    public static final String CUSTOM_FORM_PATTERN = "CUSTOM_FORM_{0}";
    /** 审批结果*/
    public static final String APPROVE_RESULT_PREFIX = "approve_result_";
    /** 节点审批结果模板*/
    public static final String APPROVE_RESULT_NODE_PATTERN = "approve_result_node_{0}";
    /**copyTableRels 重复标识*/
    public static final String COPY_TABLE_RELS = "copyTableRels";
    /**formTableCode 重复标识*/
    public final static String FORM_TABLE_CODE = "formTableCode";
    /**流程属性*/
    public final static String ATTR = "attr";
    /** isNeedTranslateToUserIds 重复标识*/
    public static final String IS_NEED_TRANSLATE_TO_USER_IDS = "isNeedTranslateToUserIds";
}

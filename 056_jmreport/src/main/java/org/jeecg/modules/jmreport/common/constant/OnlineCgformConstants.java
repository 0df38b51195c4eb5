/*
 * Holds URL templates with ${...} placeholders and JSON key names for online form head, field and
 * data requests. As fields of an interface, each is an implicitly public static final compile-time
 * constant, so code that uses them inlines the values and must be recompiled when a value changes.
 */
package org.jeecg.modules.jmreport.common.constant;

/**
 * 在线表单常量
 */
public interface OnlineCgformConstants {
    /** 根据id查询表单头部信息 */
	String queryHeadByIdUrl = "/online/cgform/head/queryById?id=";
    /** 根据表单头id查询字段 */
	String listFieldsByHeadIdUrl = "/online/cgform/field/listByHeadId?headId=";
    /**表单头编辑URL*/
    String headEditUrl = "/online/cgform/head/edit";
    /**根据id查询表单数据*/
    String dataQueryByIdUrl = "/online/cgform/api/data/${tableName}/queryByIdForJmReport?id=${id}&token=${token}&mock=true";
    /** 子表数据查询 */
    String subformQueryUrl = "/online/cgform/api/subform/${tableName}/${id}/queryForJmReport?token=${token}";
    /** 根据表名查询表单头部信息 */
    String headListUrl = "/online/cgform/head/list?copyType=0&pageNo=1&pageSize=1&tableName=";

    /** 返回成功 */
	String successKey = "success";
    /** result key */
    String resultKey = "result";

    /**
     * Each key value below is its constant's name without the Key suffix, e.g. dbIsKeyKey is
     * "dbIsKey", and the spelling and case must match the JSON field exactly. Several values, such
     * as approvalCommentsUrl and genPrefix, repeat strings also defined in DesformConstants, so a
     * change made in one interface is not reflected in the other.
     */
    String idKey = "id";

    String tableNameKey = "tableName";

    String tableTxtKey = "tableTxt";

    String subTableStrKey = "subTableStr";

    String recordsKey = "records";

    String fieldsKey = "fields";

    String extConfigJsonKey = "extConfigJson";

    String dbFieldNameKey = "dbFieldName";

    String dbFieldTxtKey = "dbFieldTxt";

    String fieldShowTypeKey = "fieldShowType";

    String dbIsKeyKey = "dbIsKey";

    String dbIsPersistKey = "dbIsPersist";

    String reportPrintShowKey = "reportPrintShow";

    String reportPrintUrlKey = "reportPrintUrl";

    /**image**/
    String imageType = "image";

    /**approval_pinions 审批意见**/
    String approvalPinionsType = "approval_pinions";
    /** 流程审批意见查询 URL */
    String approvalCommentsUrl = "/act/task/getProcessApprovalComments?procInstId=${procInstId}";
    /** 审批意见适配器名 */
    String approvalCommentsAdapterName = "jimuApprovalCommentsAdapter";

    /**主表type**/
    String mainType = "main";

    /**生成字段前缀**/
    String genPrefix = "gen_";
}

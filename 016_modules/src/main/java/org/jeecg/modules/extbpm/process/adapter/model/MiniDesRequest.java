/*
 * Holds the fields of a process request sent from a mini-program. Lombok @Data generates
 * accessors, equals, hashCode and toString for the fields. isLowApp starts as the string "true" on
 * construction.
 */
package org.jeecg.modules.extbpm.process.adapter.model;

import lombok.Data;

/**
 * 接收小程序请求实体类
 */
@Data
public class MiniDesRequest {
    private String id;
    private String realProcDefId;
    private String token;

    /**
     * 发起申请标识
     */
    private String startType;
    /**
     * 发起申请页面，签字存储字段
     */
    String signName;
    private String tenantId;
    /**
     * 二次开发流程ID
     */
    private String customProcessId;
    /**
     * 二次开发表单code
     */
    private String formCode;
    /**
     * 二次开发表单名称
     */
    private String formName;
    /**
     * 二次开发表单ID
     */
    private String formTableId;
    /**
     * 二次开发子表字段
     */
    private String subFormTableObject;
    /**
     * 二次开发流程编码
     */
    private String flowCode;
    /**
     * 二次开发业务表ID
     */
    private String dataId;
    /**
     * 二次开发流程title
     */
    private String titleField;
    /** 此处作为是否为小程序的依据 **/
    private String isLowApp="true";
    /** 是否上传历史档案标识 */
    private String toHistory;
}

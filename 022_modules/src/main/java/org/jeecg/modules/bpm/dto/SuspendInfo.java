/*
 * Serializable Lombok bean pairing a suspended process instance id with its business record, form
 * code, title and status.
 */
package org.jeecg.modules.bpm.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * <p>
 * 保存挂起流程相关的业务表数据和流程表实例id
 * </p>
 */
@Data
public class SuspendInfo implements Serializable {
    /**
     * Fixed id keeps previously serialized instances readable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 表单id
     */
    private String dataId;

    /**
     * 表单代码
     */
    private String flowCode;

    /**
     * 业务标题
     */
    private String bizTitle;

    /**
     * 流程实例id
     */
    private String procInstId;

    /**
     * 挂起时流程实例状态
     */
    private String status;
}

package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/**
 * 流程业务数据: the form record a process instance runs on, and its status column
 */
@Data
@TableName("ext_act_flow_data")
public class ExtActFlowData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主键 */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 流程KEY */
    private String processKey;
    /** 流程实例ID */
    private String processInstId;
    /** 表单编码 */
    private String relationCode;
    /** 表单表名 */
    private String formTableName;
    /** 表单数据ID */
    private String formDataId;
    /** 流程状态字段 */
    private String bpmStatusField;
    /** 流程状态 */
    private String bpmStatus;
}

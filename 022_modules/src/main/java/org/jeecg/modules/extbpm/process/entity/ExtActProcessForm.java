package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/**
 * 流程表单关联: which form (online form or designed form, its table) a process design runs on
 */
@Data
@TableName("ext_act_process_form")
public class ExtActProcessForm implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主键 */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 流程ID (ext_act_process.id) */
    private String processId;
    /** 表单编码 */
    private String relationCode;
    /** 表单表名 */
    private String formTableName;
    /** 表单类型 (1 online表单, 2 设计表单) */
    private String formType;
    /** 流程标题表达式 */
    private String titleExp;
    /** 表单处理方式 */
    private String formDealStyle;
    /** 流程状态字段 */
    private String flowStatusCol;
    /** 触发动作 */
    private String triggerAction;
    /** 开始信号名称 */
    private String startSignalName;
    /** 低代码应用ID */
    private String lowAppId;
}

package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * 流程节点权限: a rule on a form field or button at one node of a process design (the table the
 * online forms read as ExtActProcessNodeAuth; unique on process, node and rule code).
 */
@Data
@TableName("ext_act_process_node_auth")
public class ExtActProcessNodePermission implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主键 */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 流程ID */
    @Excel(name = "流程ID", width = 15)
    private String processId;
    /** 流程节点编码 */
    @Excel(name = "流程节点编码", width = 15)
    private String processNodeCode;
    /** 表单业务编码 */
    @Excel(name = "表单业务编码", width = 15)
    private String formBizCode;
    /** 规则编码 */
    @Excel(name = "规则编码", width = 15)
    private String ruleCode;
    /** 规则名称 */
    @Excel(name = "规则名称", width = 15)
    private String ruleName;
    /** 规则类型 (1 显示, 2 可编辑) */
    @Excel(name = "规则类型", width = 15)
    private String ruleType;
    /** 表单设计器组件key */
    private String desformComKey;
    /** 状态 (0 无效, 1 有效) */
    @Excel(name = "状态", width = 15)
    private String status;
    /** 删除标记: 1 means the batch save deletes this row; not stored */
    @TableField(exist = false)
    private Integer delFlag;
    /** 创建人 */
    private String createBy;
    /** 创建时间 */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    /** 修改人 */
    private String updateBy;
    /** 修改时间 */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}

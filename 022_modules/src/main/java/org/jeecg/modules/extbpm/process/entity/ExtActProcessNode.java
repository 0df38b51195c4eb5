package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/**
 * 流程节点: a node of a process design, its form and what its approver may do there
 */
@Data
@TableName("ext_act_process_node")
public class ExtActProcessNode implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 主键 */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 流程ID (ext_act_process.id) */
    private String processId;
    /** 节点编码 */
    private String processNodeCode;
    /** 节点名称 */
    private String processNodeName;
    /** 节点配置 (JSON) */
    private String nodeConfigJson;
    /** PC端表单地址 */
    private String modelAndView;
    /** 移动端表单地址 */
    private String modelAndViewMobile;
    /** 表单是否可修改 (1/0) */
    private String formEditStatus;
    /** 是否允许转办 */
    private String transferStatus;
    /** 是否允许选择下节点人员 */
    private String selnextUserStatus;
    /** 是否允许驳回 */
    private String rejectStatus;
    /** 是否允许抄送 */
    private String ccStatus;
    /** 是否允许消息提醒 */
    private String msgStatus;
    /** 允许加签 */
    private String addSignStatus;
    /** 允许会签时改变参与人员 */
    private String allowCounterSignAddUser;
    /** 节点超时 */
    private Integer nodeTimeout;
}

/*
 * Persistent record of one workflow carbon-copy (notify) entry, mapped to table ext_act_cc_config:
 * it links a task, process instance and form record to the user being notified, their message and
 * whether the notice has been sent. Lombok generates the accessors, the Excel annotations define
 * import/export columns, and the Swagger schema documents the fields for the API.
 */
package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecg.common.aspect.annotation.Dict;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Setters return the object itself, so writes can be chained, e.g. new
 * ExtActCcConfig().setTaskId(t).setStatus("0").
 */
@Data
@TableName("ext_act_cc_config")
@Accessors(chain = true)
@Schema(description = "抄送配置表")
public class ExtActCcConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When left null on insert, MyBatis-Plus fills this with a string id from its configured id
     * generator.
     */
    @Schema(description = "序号")
    @TableId( type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "任务ID", width = 15)
    @Schema(description = "任务ID")
    private String taskId;

    @Excel(name = "表单ID", width = 15)
    @Schema(description = "表单ID")
    private String formDataId;

    @Excel(name = "流程实例ID", width = 15)
    @Schema(description = "流程实例ID")
    private String processInstId;

    @Excel(name = "流程名称", width = 15)
    @Schema(description = "流程名称")
    private String processName;

    @Excel(name = "节点名称", width = 15)
    @Schema(description = "节点名称")
    private String nodeName;

    @Excel(name = "表单类型", width = 15)
    @Schema(description = "表单类型：online:Online表单, design:表单设计器,dev:自定义开发")
    private String formType;

    /**
     * What this value names depends on formType: an Online table name, a custom form code, or a
     * table name.
     */
    @Excel(name = "Online表名、自定义表单CODE、表名", width = 15)
    @Schema(description = "Online表名、自定义表单CODE、表名")
    private String formTableName;

    @Excel(name = "知会类型(发起:form 任务办理:task)", width = 15)
    @Schema(description = "知会类型(发起:form 任务办理:task)")
    private String notifyType;

    /**
     * Holds a username; the dictionary annotation maps it to the matching sys_user realname for
     * display.
     */
    @Excel(name = "知会人员", width = 15)
    @Schema(description = "知会人员")
    @Dict(dictTable ="sys_user",dicText = "realname",dicCode="username")
    private String notifyPerson;

    @Excel(name = "留言", width = 15)
    @Schema(description = "留言")
    private String remarks;

    /**
     * Kept as a string, so compare with "0" or "1", not with numbers.
     */
    @Excel(name = "知会状态(0:未知会 1:已知会)", width = 15)
    @Schema(description = "知会状态(0:未知会 1:已知会)")
    private String status;

    @Schema(description = "创建人登录名称")
    private String createBy;

    /**
     * Serialised in GMT+8 whatever the server zone; request parameters are parsed with the same
     * pattern.
     */
    @Schema(description = "创建日期")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @Schema(description = "更新人登录名称")
    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @Schema(description = "更新日期")
    private Date updateTime;

    @Schema(description = "所属部门")
    private String sysOrgCode;

    @Excel(name = "所属公司", width = 15)
    @Schema(description = "所属公司")
    private String sysCompanyCode;

    @Excel(name = "应用ID", width = 15)
    @Schema(description = "应用ID")
    private String lowAppId;

    @Excel(name = "租户ID", width = 15)
    @Schema(description = "租户ID")
    private Integer tenantId;

}

/*
 * Holds one operation-log entry in the sys_common_flow table. It records where the action happened
 * (the place and unit, by id and name), the client ip, what was done (the type, content, source,
 * system and menu), and who did it and when. Because it extends MyBatis-Plus Model, an instance
 * can call inherited insert, update and delete methods on itself once a mapper for this entity is
 * registered. Lombok's chained setters let a caller build an entry in a single expression before
 * saving it. Unlike the other entity, createTime has no format annotations, so its JSON form
 * follows the application's global Jackson settings.
 */
package org.jeecg.modules.system.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.activerecord.Model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * <p>
 * 操作日志流水
 * </p>
 *
 */
@Data
@Accessors(chain = true)
@ApiModel("操作日志流水")
@TableName("sys_common_flow")
public class SysCommonFlow extends Model<SysCommonFlow> implements Serializable {
    /**
     * Fixing the version at 1L keeps serialized instances readable after a recompile, as long as
     * the field changes stay compatible. ASSIGN_ID on sId means MyBatis-Plus creates a distributed
     * numeric id, stored as text, when the field is null at insert, so callers need not supply a
     * key.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 主键
     */
    @ApiModelProperty(value = "操作流水主键")
    @TableId(value = "s_id",type = IdType.ASSIGN_ID)
    private String sId;
    /**
     * 办案场所id
     */
    @TableField("work_place_id")
    @ApiModelProperty(value = "办案场所id")
    private String workPlaceId;
    /**
     * 办案场所名称
     */
    @ApiModelProperty(value = "办案场所名称")
    @TableField("work_place_name")
    private String workPlaceName;
    /**
     * 办案单位id
     */
    @ApiModelProperty(value = "办案单位id")
    @TableField("work_unit_id")
    private String workUnitId;
    /**
     * 所属单位名称
     */
    @ApiModelProperty(value = "办案单位名称")
    @TableField("work_unit_name")
    private String workUnitName;
    /**
     * ip
     */
    @ApiModelProperty(value = "ip")
    @TableField("ip")
    private String ip;

    /**
     * 操作类型
     */
    @ApiModelProperty(value = "操作类型")
    @TableField("operate_type")
    private String operateType;
    /**
     * 操作内容
     */
    @ApiModelProperty(value = "操作内容")
    @TableField("log_content")
    private String logContent;

    /**
     * 来源 平台/终端
     */
    @ApiModelProperty(value = "来源 平台/终端")
    @TableField("log_source")
    private String logSource;
    /**
     * 系统 系统比如物管系统、案管管系统
     */
    @ApiModelProperty(value = "系统 系统比如物管系统、案管管系统")
    @TableField("unit_module")
    private String unitModule;
    /**
     * 模块资源
     */
    @ApiModelProperty(value = "模块资源")
    @TableField("unit_menu")
    private String unitMenu;

    /**
     * 备注
     */
    @ApiModelProperty(value = "备注")
    @TableField("remarks")
    private String remarks;

    /**
     * 操作人账号
     */
    @ApiModelProperty(value = "操作人账号")
    @TableField("create_user_id")
    private String createUserId;

    /**
     * 操作人姓名（警号）
     */
    @ApiModelProperty(value = "操作人姓名（警号）")
    @TableField("create_user_name")
    private String createUserName;

    /**
     * 操作时间
     */
    @ApiModelProperty(value = "操作时间")
    @TableField("create_time")
    private Date createTime;

}

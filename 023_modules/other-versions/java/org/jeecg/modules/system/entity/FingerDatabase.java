/*
 * Maps one row of the sys_finger_compare table, a stored fingerprint feature value tagged with a
 * finger number, version, delete flag and audit fields, to a MyBatis-Plus entity. Lombok generates
 * the accessors, and because of chain = true each setter returns the same object so setters can be
 * chained. The four audit fields are only carried here; nothing in this class sets them.
 */
package org.jeecg.modules.system.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 指纹对比数据库 对象实体
 */
@Data
@Accessors(chain = true)
@TableName("sys_finger_compare")
@ApiModel(value = "指纹对比数据库",description = "指纹对比数据库 对象实体")
public class FingerDatabase implements Serializable {

    /**
     * Primary key bound to column S_ID. No IdType is given, so how the key is filled on insert
     * follows MyBatis-Plus's global setting.
     */
    @TableId(value = "S_ID")
    @ApiModelProperty(value = "主键")
    private String sid;

    /**
     * 特征值
     */
    @TableField(value = "FEATURE_VALUE")
    @ApiModelProperty(value = "特征值")
    private String featureValue;

    /**
     * 手指编号（左手小拇指到右手小拇指1-10）
     */
    @TableField(value = "FINGER_NUM")
    @ApiModelProperty(value = "手指编号（左手小拇指到右手小拇指1-10）")
    private Integer fingerNum;

    /**
     * 版本
     */
    @TableField(value = "VERSION")
    @ApiModelProperty(value = "版本")
    private Long version;

    /**
     * 是否删除
     */
    @TableField(value = "IS_DELETE")
    @ApiModelProperty(value = "是否删除")
    private Integer isDelete;


    /**
     * Operator of the last update, kept as a plain string in S_UPDATE_USER.
     */
    @TableField(value = "S_UPDATE_USER")
    @ApiModelProperty(value = "更新人")
    private String sUpdateUser;

    /**
     * The JSON output uses the pattern and the fixed GMT+8 zone, whatever the server's zone. Form
     * and query binding parses the same pattern, so both directions share one text format.
     */
    @TableField(value = "DT_UPDATE_TIME")
    @ApiModelProperty(value = "更新时间")
    @JsonFormat(timezone ="GMT+8" ,pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private Date dtUpdateTime;

    /**
     * Operator who created the row, stored in S_CREATE_USER.
     */
    @TableField(value = "S_CREATE_USER")
    @ApiModelProperty(value = "创建人")
    private String sCreateUser;

    /**
     * Same formatting as the update time: seconds precision, shown in GMT+8.
     */
    @TableField(value = "DT_CREATE_TIME")
    @ApiModelProperty(value = "创建时间")
    @JsonFormat(timezone ="GMT+8" ,pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private Date dtCreateTime;

}

/*
 * Maps one row of table sys_face_compare, which holds an address string and a face feature value
 * stored as text. Lombok's @Data generates accessors, and @Accessors(chain = true) makes each
 * setter return this so calls can be chained. Both Date fields use the same yyyy-MM-dd HH:mm:ss
 * pattern for form binding and for JSON, with JSON rendered in GMT+8.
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
 * <p>
 * 人脸对比数据库 对象实体
 * </p>
 */
@Data
@TableName("sys_face_compare")
@ApiModel(value = "人脸对比数据库", description = "人脸对比数据库 对象实体")
@Accessors(chain = true)
public class FaceDatabase implements Serializable {

    /**
     * Primary key, mapped to column S_ID and held as a String rather than a number.
     */
    @ApiModelProperty(value = "主键")
    @TableId("S_ID")
    private String sid;

    @ApiModelProperty(value = "地址")
    @TableField("DZ")
    private String dz;

    /**
     * The feature value is kept as a String in column FEATURE_VALUE.
     */
    @ApiModelProperty(value = "特征值")
    @TableField("FEATURE_VALUE")
    private String featureValue;

    @ApiModelProperty(value = "更新人")
    @TableField("S_UPDATE_USER")
    private String sUpdateUser;

    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "更新时间")
    @TableField("DT_UPDATE_TIME")
    private Date dtUpdateTime;

    @ApiModelProperty(value = "创建人")
    @TableField("S_CREATE_USER")
    private String sCreateUser;

    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "创建时间")
    @TableField("DT_CREATE_TIME")
    private Date dtCreateTime;

}

/*
 * Maps one row of mahjong_booking through MyBatis-Plus, and Lombok's @Data generates the getters,
 * setters, equals, hashCode and toString. Each Date field is written to JSON as GMT+8 text and is
 * bound from request parameters with the same pattern. The fields with @Excel make up the export
 * columns. The four fields marked exist = false are never read from or written to the table, so
 * code that returns a booking has to fill them itself.
 */
package org.jeecg.modules.mahjong.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 预定 (status: MahjongConstant.BOOKING_STATUS_*, a new booking waits to be processed)
 */
@Data
@TableName("mahjong_booking")
@ApiModel(value = "mahjong_booking对象", description = "预定")
public class MahjongBooking implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With ASSIGN_ID, MyBatis-Plus generates the id on insert when it is null, so a new booking
     * should leave it unset.
     */
    @TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "id")
    private String id;

    @Excel(name = "预定人", width = 20)
    @ApiModelProperty(value = "预定人")
    private String userId;

    /**
     * The day-only pattern drops any time part when the value is rendered to JSON or exported, so
     * a stored value with a time still shows as just its date.
     */
    @Excel(name = "预定日期", width = 15, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "预定日期")
    private Date bookDate;

    @Excel(name = "预计到店时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "预计到店时间")
    private Date comeTime;

    @Excel(name = "预计离店时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "预计离店时间")
    private Date leaveTime;

    @ApiModelProperty(value = "次日离店")
    private Integer nextDayFlag;

    @Excel(name = "状态", width = 15)
    @ApiModelProperty(value = "状态")
    private Integer status;
    @Excel(name = "拒绝原因", width = 15)
    @ApiModelProperty(value = "拒绝原因")
    private Integer rejectReason;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "处理时间")
    private Date processTime;
    @ApiModelProperty(value = "处理人")
    private String processUserId;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "创建时间")
    private Date createTime;

    /**
     * The user and the three *Str text fields are filled in memory only, and saving a booking
     * ignores them.
     */
    @TableField(exist = false)
    private LoginUser user;
    @TableField(exist = false)
    private String bookDateStr;
    @TableField(exist = false)
    private String comeTimeStr;
    @TableField(exist = false)
    private String leaveTimeStr;
}

/*
 * Maps one row of mahjong_desk_record. Its fee fields split a session into a day part and a night
 * part, each with its own minutes, unit price and amount, next to the overall totals. happenYear
 * and happenMonth keep the period as two plain integer columns. There are no exist = false fields,
 * so every field here is a table column.
 */
package org.jeecg.modules.mahjong.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 牌桌记录, one a desk opening; settled at checkout (status: MahjongConstant.DESK_CHECK_OUT_STATUS_*)
 */
@Data
@TableName("mahjong_desk_record")
@ApiModel(value = "mahjong_desk_record对象", description = "牌桌记录")
public class MahjongDeskRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID generates the id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "id")
    private String id;

    @Excel(name = "牌桌", width = 20)
    @ApiModelProperty(value = "牌桌")
    private String deskId;

    @Excel(name = "开牌时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "开牌时间")
    private Date startTime;

    @Excel(name = "结束时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "结束时间")
    private Date endTime;

    @Excel(name = "结账状态", width = 15)
    @ApiModelProperty(value = "结账状态")
    private Integer status;

    /**
     * money and price are BigDecimal, so amounts stay exact, while minutes is a whole-number
     * Integer with no seconds.
     */
    @Excel(name = "费用", width = 15)
    @ApiModelProperty(value = "费用")
    private BigDecimal money;
    @Excel(name = "用时(分钟)", width = 15)
    @ApiModelProperty(value = "用时(分钟)")
    private Integer minutes;
    @Excel(name = "单价", width = 15)
    @ApiModelProperty(value = "单价")
    private BigDecimal price;

    @ApiModelProperty(value = "白天费用")
    private BigDecimal moneyDay;
    @ApiModelProperty(value = "白天用时")
    private Integer minutesDay;
    @ApiModelProperty(value = "白天单价")
    private BigDecimal priceDay;
    @ApiModelProperty(value = "夜间费用")
    private BigDecimal moneyNight;
    @ApiModelProperty(value = "夜间用时")
    private Integer minutesNight;
    @ApiModelProperty(value = "夜间单价")
    private BigDecimal priceNight;

    @ApiModelProperty(value = "周末标识")
    private Integer weekFlag;
    @Excel(name = "人数", width = 15)
    @ApiModelProperty(value = "人数")
    private Integer personCount;

    /**
     * Payment details are kept as comma-separated text in this row, not as child rows, so totals
     * must be parsed out of payMoney before they can be summed.
     */
    @Excel(name = "支付方式", width = 15)
    @ApiModelProperty(value = "支付方式, 逗号分隔")
    private String payType;
    @Excel(name = "支付金额", width = 15)
    @ApiModelProperty(value = "支付金额, 逗号分隔")
    private String payMoney;
    @ApiModelProperty(value = "付款会员, 逗号分隔")
    private String payUserId;

    /**
     * happenYear and happenMonth are set separately from the times, so they only match endTime or
     * createTime when the writer keeps them in step.
     */
    @ApiModelProperty(value = "发生年")
    private Integer happenYear;
    @ApiModelProperty(value = "发生月")
    private Integer happenMonth;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "创建时间")
    private Date createTime;
}

/*
 * Maps one row of mahjong_desk_record_bill. deskRecordId points to a MahjongDeskRecord, and deskId
 * names the desk in the same row. Lombok supplies the accessors. user and payTypeName are not
 * columns, so they are empty until the caller fills them.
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
import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 牌桌结账账单, a payment made on a desk record
 */
@Data
@TableName("mahjong_desk_record_bill")
@ApiModel(value = "mahjong_desk_record_bill对象", description = "牌桌结账账单")
public class MahjongDeskRecordBill implements Serializable {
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
    @Excel(name = "牌桌记录", width = 20)
    @ApiModelProperty(value = "牌桌记录")
    private String deskRecordId;

    @Excel(name = "结束时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "结束时间")
    private Date endTime;
    /**
     * minutes and money cover only this bill, kept as an Integer count of minutes and an exact
     * BigDecimal amount.
     */
    @Excel(name = "用时(分钟)", width = 15)
    @ApiModelProperty(value = "用时(分钟)")
    private Integer minutes;
    @Excel(name = "费用", width = 15)
    @ApiModelProperty(value = "费用")
    private BigDecimal money;

    @Excel(name = "支付方式", width = 15)
    @ApiModelProperty(value = "支付方式, 逗号分隔")
    private String payType;
    /**
     * A split payment stays in one row, for example payMoney "30,20" totals 50 once split on
     * commas and summed.
     */
    @Excel(name = "支付金额", width = 15)
    @ApiModelProperty(value = "支付金额, 逗号分隔, 与支付方式一一对应")
    private String payMoney;
    @ApiModelProperty(value = "付款会员")
    private String payUserId;

    /**
     * The period is stored as two integer columns, which the writer sets.
     */
    @ApiModelProperty(value = "发生年")
    private Integer happenYear;
    @ApiModelProperty(value = "发生月")
    private Integer happenMonth;

    /**
     * user and payTypeName are held in memory only and are ignored on insert and update.
     */
    @TableField(exist = false)
    private LoginUser user;
    @TableField(exist = false)
    private String payTypeName;
}

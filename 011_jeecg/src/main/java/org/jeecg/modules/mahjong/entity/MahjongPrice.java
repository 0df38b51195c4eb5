/*
 * Maps one row of mahjong_price, a rate for one band of hours. It has no date or exist = false
 * fields, so every field is a column, and Lombok supplies the accessors.
 */
package org.jeecg.modules.mahjong.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 牌桌收费标准; hours are stored as "HH:mm"
 */
@Data
@TableName("mahjong_price")
@ApiModel(value = "mahjong_price对象", description = "牌桌收费标准")
public class MahjongPrice implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "id")
    private String id;

    @Excel(name = "类型", width = 15)
    @ApiModelProperty(value = "类型")
    private Integer type;
    /**
     * beginHour and endHour are strings, and zero-padded text such as "09:00" and "18:00" compares
     * in clock order.
     */
    @Excel(name = "开始时间", width = 15)
    @ApiModelProperty(value = "开始时间")
    private String beginHour;
    @Excel(name = "结束时间", width = 15)
    @ApiModelProperty(value = "结束时间")
    private String endHour;
    /**
     * price is a BigDecimal, so rates stay exact.
     */
    @Excel(name = "收费标准", width = 15)
    @ApiModelProperty(value = "收费标准")
    private BigDecimal price;
}

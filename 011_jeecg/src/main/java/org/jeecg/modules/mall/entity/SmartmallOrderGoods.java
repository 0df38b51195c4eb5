/*
 * Maps one row of smartmall_order_goods: an order line with its price, quantity, commission and
 * seller. Lombok supplies the accessors, and the database assigns the Integer id. orderStatus,
 * orderInfo and user are not columns, so they are filled in memory when lines are returned.
 */
package org.jeecg.modules.mall.entity;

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

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: smartmall_order_goods, a line of an order; salary is the seller's commission a unit
 */
@Data
@TableName("smartmall_order_goods")
@ApiModel(value = "smartmall_order_goods对象", description = "smartmall_order_goods")
public class SmartmallOrderGoods implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    @ApiModelProperty(value = "id")
    private Integer id;

    @Excel(name = "订单表的订单ID", width = 15)
    @ApiModelProperty(value = "订单表的订单ID")
    private Integer orderId;
    @Excel(name = "商品表的商品ID", width = 15)
    @ApiModelProperty(value = "商品表的商品ID")
    private Integer goodsId;
    @Excel(name = "商品名称", width = 15)
    @ApiModelProperty(value = "商品名称")
    private String goodsName;
    @Excel(name = "商品货品表的货品ID", width = 15)
    @ApiModelProperty(value = "商品货品表的货品ID")
    private Integer productId;
    /**
     * With per-unit price and salary, a line of number 2 at price 9.90 with salary 1.00 comes to
     * 19.80, with 2.00 of commission.
     */
    @Excel(name = "商品货品的购买数量", width = 15)
    @ApiModelProperty(value = "商品货品的购买数量")
    private Integer number;
    @Excel(name = "商品货品的售价", width = 15)
    @ApiModelProperty(value = "商品货品的售价")
    private BigDecimal price;
    @Excel(name = "销售提成", width = 15)
    @ApiModelProperty(value = "销售提成")
    private BigDecimal salary;
    /**
     * salerId is an Integer, the same type as SmartmallUser's id.
     */
    @Excel(name = "销售员", width = 15)
    @ApiModelProperty(value = "销售员")
    private Integer salerId;

    /**
     * The export uses yyyy-MM-dd while JSON keeps the seconds, so an exported addTime loses its
     * time of day.
     */
    @Excel(name = "创建时间", width = 15, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "创建时间")
    private Date addTime;

    /**
     * orderStatus, orderInfo and user are held in memory only, and inserts and updates ignore
     * them.
     */
    @TableField(exist = false)
    private Integer orderStatus;
    @TableField(exist = false)
    private SmartmallOrder orderInfo;
    @TableField(exist = false)
    private SmartmallUser user;
}

/*
 * Holds one row of the smartmall_order table, which MyBatis-Plus binds to this class and fills
 * with an auto-increment id on insert. Lombok generates the accessors, and the chained accessor
 * setting makes each setter return this, so calls like setOrderStatus(..).setPayTime(..) can be
 * chained. Fields marked @Excel are read and written by jeecg's spreadsheet import and export,
 * while each Date field is shown in JSON and bound from requests as yyyy-MM-dd in GMT+8, so time
 * of day is dropped. The prices are only stored here: with goods 100, freight 10 and coupon 5,
 * orderPrice is 105, and integral 3 then gives an actualPrice of 102.
 */
package org.jeecg.modules.mall.entity;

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
import lombok.ToString;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: smartmall_order
 */
@Data
@Accessors(chain = true)
@ToString
@TableName("smartmall_order")
@ApiModel(value = "smartmall_order对象", description = "smartmall_order")
public class SmartmallOrder implements Serializable {
    /**
     * Objects of this class are Serializable, and this fixed version number is what lets them be
     * read back. Changing it makes bytes written under the old value fail to deserialize with
     * InvalidClassException. Adding or removing fields without changing the number keeps old bytes
     * readable: missing fields come back as null.
     */
    private static final long         serialVersionUID = 1L;

    /**
     * id
     */
    @TableId(type = IdType.AUTO)
    @ApiModelProperty(value = "id")
    private Integer                   id;

    /**
     * 租户
     */
    @Excel(name = "租户", width = 15.0)
    @ApiModelProperty(value = "租户")
    private Integer                   tenantId;

    /**
     * 用户表的用户ID
     */
    @Excel(name = "用户表的用户ID", width = 15.0)
    @ApiModelProperty(value = "用户表的用户ID")
    private Integer                   userId;

    /**
     * 订单编号
     */
    @Excel(name = "订单编号", width = 15.0)
    @ApiModelProperty(value = "订单编号")
    private String                    orderSn;

    /**
     * 订单状态
     */
    @Excel(name = "订单状态", width = 15.0)
    @ApiModelProperty(value = "订单状态")
    private Integer                   orderStatus;

    /**
     * 售后状态，0是可申请，1是用户已申请，2是管理员审核通过，3是管理员退款成功，4是管理员审核拒绝，5是用户已取消
     */
    @Excel(name = "售后状态，0是可申请，1是用户已申请，2是管理员审核通过，3是管理员退款成功，4是管理员审核拒绝，5是用户已取消", width = 15.0)
    @ApiModelProperty(value = "售后状态，0是可申请，1是用户已申请，2是管理员审核通过，3是管理员退款成功，4是管理员审核拒绝，5是用户已取消")
    private Integer                   aftersaleStatus;

    /**
     * 收货人名称
     */
    @Excel(name = "收货人名称", width = 15.0)
    @ApiModelProperty(value = "收货人名称")
    private String                    consignee;

    /**
     * 收货人手机号
     */
    @Excel(name = "收货人手机号", width = 15.0)
    @ApiModelProperty(value = "收货人手机号")
    private String                    mobile;

    /**
     * 收货具体地址
     */
    @Excel(name = "收货具体地址", width = 15.0)
    @ApiModelProperty(value = "收货具体地址")
    private String                    address;

    /**
     * 商品类型
     */
    @Excel(name = "商品类型", width = 15.0)
    @ApiModelProperty(value = "商品类型")
    private Integer                   goodsType;

    /**
     * 商品总费用
     */
    @Excel(name = "商品总费用", width = 15.0)
    @ApiModelProperty(value = "商品总费用")
    private BigDecimal                goodsPrice;

    /**
     * 用户订单留言
     */
    @Excel(name = "用户订单留言", width = 15.0)
    @ApiModelProperty(value = "用户订单留言")
    private String                    message;

    /**
     * 配送费用
     */
    @Excel(name = "配送费用", width = 15.0)
    @ApiModelProperty(value = "配送费用")
    private BigDecimal                freightPrice;

    /**
     * 优惠券减免
     */
    @Excel(name = "优惠券减免", width = 15.0)
    @ApiModelProperty(value = "优惠券减免")
    private BigDecimal                couponPrice;

    /**
     * 用户积分减免
     */
    @Excel(name = "用户积分减免", width = 15.0)
    @ApiModelProperty(value = "用户积分减免")
    private BigDecimal                integralPrice;

    /**
     * 团购优惠价减免
     */
    @Excel(name = "团购优惠价减免", width = 15.0)
    @ApiModelProperty(value = "团购优惠价减免")
    private BigDecimal                grouponPrice;

    /**
     * 订单费用， = goods_price + freight_price - coupon_price
     */
    @Excel(name = "订单费用， = goods_price + freight_price - coupon_price", width = 15.0)
    @ApiModelProperty(value = "订单费用， = goods_price + freight_price - coupon_price")
    private BigDecimal                orderPrice;

    /**
     * 实付费用， = order_price - integral_price
     */
    @Excel(name = "实付费用， = order_price - integral_price", width = 15.0)
    @ApiModelProperty(value = "实付费用， = order_price - integral_price")
    private BigDecimal                actualPrice;

    /**
     * 微信付款编号
     */
    @Excel(name = "微信付款编号", width = 15.0)
    @ApiModelProperty(value = "微信付款编号")
    private String                    payId;

    /**
     * 微信付款时间
     */
    @Excel(name = "微信付款时间", width = 15.0, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "微信付款时间")
    private Date                      payTime;

    /**
     * 发货编号
     */
    @Excel(name = "发货编号", width = 15.0)
    @ApiModelProperty(value = "发货编号")
    private String                    shipSn;

    /**
     * 发货快递公司
     */
    @Excel(name = "发货快递公司", width = 15.0)
    @ApiModelProperty(value = "发货快递公司")
    private String                    shipChannel;

    /**
     * 发货开始时间
     */
    @Excel(name = "发货开始时间", width = 15.0, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "发货开始时间")
    private Date                      shipTime;

    /**
     * 实际退款金额，（有可能退款金额小于实际支付金额）
     */
    @Excel(name = "实际退款金额，（有可能退款金额小于实际支付金额）", width = 15.0)
    @ApiModelProperty(value = "实际退款金额，（有可能退款金额小于实际支付金额）")
    private BigDecimal                refundAmount;

    /**
     * 退款方式
     */
    @Excel(name = "退款方式", width = 15.0)
    @ApiModelProperty(value = "退款方式")
    private String                    refundType;

    /**
     * 退款备注
     */
    @Excel(name = "退款备注", width = 15.0)
    @ApiModelProperty(value = "退款备注")
    private String                    refundContent;

    /**
     * 退款时间
     */
    @Excel(name = "退款时间", width = 15.0, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "退款时间")
    private Date                      refundTime;

    /**
     * 用户确认收货时间
     */
    @Excel(name = "用户确认收货时间", width = 15.0, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "用户确认收货时间")
    private Date                      confirmTime;

    /**
     * 0:未评价，可以进行评价，1:已评价，-1:已过期，不能再评价
     */
    @Excel(name = "0:未评价，可以进行评价，1:已评价，-1:已过期，不能再评价", width = 15.0)
    @ApiModelProperty(value = "0:未评价，可以进行评价，1:已评价，-1:已过期，不能再评价")
    private Integer                   commentStatus;

    /**
     * 待评价订单商品数量
     */
    @Excel(name = "待评价订单商品数量", width = 15.0)
    @ApiModelProperty(value = "待评价订单商品数量")
    private Integer                   comments;

    /**
     * 订单关闭时间
     */
    @Excel(name = "订单关闭时间", width = 15.0, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "订单关闭时间")
    private Date                      endTime;

    /**
     * 创建时间
     */
    @Excel(name = "创建时间", width = 15.0, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "创建时间")
    private Date                      addTime;

    /**
     * 更新时间
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "更新时间")
    private Date                      updateTime;

    /**
     * 逻辑删除
     */
    @Excel(name = "逻辑删除", width = 15.0)
    @ApiModelProperty(value = "逻辑删除")
    private Integer                   deleted;

    /**
     * 球手
     */
    @Excel(name = "球手", width = 15.0)
    @ApiModelProperty(value = "球手")
    private String                    passenger;

    /**
     * 相关人员
     */
    @Excel(name = "相关人员", width = 15.0)
    @ApiModelProperty(value = "相关人员")
    private String                    stakeholder;

    /**
     * 分组需求
     */
    @Excel(name = "分组需求", width = 15.0)
    @ApiModelProperty(value = "分组需求")
    private Integer                   groupFlag;

    /**
     * 预定日期
     */
    @Excel(name = "预定日期", width = 15.0, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "预定日期")
    private Date                      billDate;

    /**
     * 预定时间
     */
    @Excel(name = "预定时间", width = 15.0)
    @ApiModelProperty(value = "预定时间")
    private String                    billTime;

    /**
     * 取消时限
     */
    @Excel(name = "取消时限", width = 15.0)
    @ApiModelProperty(value = "取消时限")
    private Integer                   cancelHourLimit;

    /**
     * 销售员工号
     */
    @Excel(name = "销售员工号", width = 15.0)
    @ApiModelProperty(value = "销售员工号")
    private String                    saler;

    /**
     * 真实姓名
     */
    @Excel(name = "真实姓名", width = 15.0)
    @ApiModelProperty(value = "真实姓名")
    private String                    realname;

    private Integer                   salerId;
}

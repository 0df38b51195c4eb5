/*
 * Holds one row of a project container-packing detail export as a plain value bean: Lombok's @Data
 * generates the accessors, equals, hashCode and toString, and the class has no logic of its own.
 * Of all its fields, only readyFabric carries an @Excel column annotation.
 */
package org.jeecg.modules.documents.syShippingOrder.entity.VO;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * packageName: org.jeecg.modules.documents.syShippingOrder.entity.VO
 * 项目合箱明细表导出生成实体
 */
@Data
public class SyPackingList {


    /**
     * These three identifiers have no ApiModelProperty description.
     */
    private String id;
    private String itemId;
    private String documentNo;


    @ApiModelProperty(value = "款号")
    private String itemNumber;


    /**
     * Dates are kept as String, so no parsing or format check happens here.
     */
    @ApiModelProperty(value = "预发货日期")
    private String preDeliveryDate;


    @ApiModelProperty(value = "客户简称")
    private String customerAbbreviation;


    @ApiModelProperty(value = "小PO")
    private String smallPo;


    @ApiModelProperty(value = "分销点")
    private String distributionPoint;


    @ApiModelProperty(value = "备注")
    private String memo;


    @ApiModelProperty(value = "客户")
    private String customer;

    @ApiModelProperty(value = "存货名称")
    private String inventoryName;


    @ApiModelProperty(value = "颜色")
    private String colour;


    @ApiModelProperty(value = "采购/委外订单号")
    private String purOrSubOrder;


    @ApiModelProperty(value = "订单类型")
    private String orderType;


    /**成衣或者面料*/
    @Excel(name = "成衣或者面料", width = 15)
    @ApiModelProperty(value = "成衣或者面料")
    private String readyFabric;


    /**
     * Shares its Swagger description with preDeliveryDate, but the two are separate fields, each
     * set on its own.
     */
    @ApiModelProperty(value = "预发货日期")
    private String hod;


    /**
     * Amounts and quantities use BigDecimal, so decimals keep exact scale.
     */
    @ApiModelProperty(value = "工厂单价")
    private BigDecimal factoryUnitPrice;


    @ApiModelProperty(value = "数量")
    private BigDecimal planQuantity;


    @ApiModelProperty(value = "箱数")
    private BigDecimal actualPackingQty;


    @ApiModelProperty(value = "集装箱代号")
    private String containerCode;


    @ApiModelProperty(value = "集装箱号")
    private String containerNumber;


    @ApiModelProperty(value = "预托书号")
    private String depositaryReceiptNo;


    @ApiModelProperty(value = "毛重")
    private BigDecimal totalGrossWeight;


    @ApiModelProperty(value = "净重")
    private BigDecimal totalNetWeight;


    @ApiModelProperty(value = "体积")
    private BigDecimal totalVolume;


    @ApiModelProperty(value = "订单号")
    private String orderNumber;


    @ApiModelProperty(value = "业务员")
    private String salesman;


    /**
     * Nothing in this class derives totalPrice from factoryUnitPrice and planQuantity, so callers
     * must fill it in.
     */
    @ApiModelProperty(value = "总价")
    private BigDecimal totalPrice;

}

/*
 * Holds one row of a packing list built from shipping-order data. The mapper's tailoring and
 * fabric queries return pages of these rows. Every field is a plain String, so dates and the
 * factory price arrive as text. Lombok @Data generates the accessors, equals and hashCode.
 */
package org.jeecg.modules.documents.syShippingOrder.entity.VO;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * 装箱清单
 */
@Data
public class SyPackingList {

    private String id;//出货明细表的id
    private String itemId;//明细主表的id
    private String documentNo;//出货通知单号
    @ApiModelProperty(value = "款号")
    private String itemNumber;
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
    private String purchase;
    @ApiModelProperty(value = "订单类型")
    private String orderType;
    /**
     * Kept as text, so it must be parsed before any arithmetic.
     */
    @ApiModelProperty(value = "工厂单价")
    private String theFactoryPrice;
    @Excel(name = "成衣或者面料", width = 15)
    @ApiModelProperty(value = "成衣或者面料")
    private String readyFabric;

}

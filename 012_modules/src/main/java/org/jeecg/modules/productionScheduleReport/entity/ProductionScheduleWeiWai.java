/*
 * Carries one outsourcing-order row of the production schedule report as strings. It combines
 * order header fields, cumulative received and invoiced totals, a downstream order reference, and
 * component issue and cost figures. Lombok @Data generates the accessors, equals, hashCode and
 * toString, and the Swagger labels document each field for the API.
 */
package org.jeecg.modules.productionScheduleReport.entity;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ProductionScheduleWeiWai {
    @ApiModelProperty(value = "委外订单号")
    private String cCode;
    @ApiModelProperty(value = "供应商名称")
    private String cVenName;
    @ApiModelProperty(value = "物料编码")
    private String cInvCode;
    @ApiModelProperty(value = "存货名称")
    private String cInvName;
    @ApiModelProperty(value = "颜色")
    private String color;
    @ApiModelProperty(value = "门幅")
    private String cFree4;
    /**
     * Both the original-currency and local-currency unit prices are kept, so a consumer must
     * choose the one that matches the amounts it compares.
     */
    @ApiModelProperty(value = "原币单价")
    private String iUnitPrice;
    @ApiModelProperty(value = "本币单价")
    private String iNatUnitPrice;
    @ApiModelProperty(value = "计划数量")
    private String iQuantityLrp;
    @ApiModelProperty(value = "数量")
    private String iQuantity;
    @ApiModelProperty(value = "累计入库数量")
    private String iReceivedQTY;
    @ApiModelProperty(value = "累计开票数量")
    private String iInvQTY;
    @ApiModelProperty(value = "累计开票金额")
    private String iInvMoney;
    @ApiModelProperty(value = "下游订单")
    private String csocode;
    @ApiModelProperty(value = "使用数量")
    private String iMaterialSendQty;
    @ApiModelProperty(value = "余料")
    private String surplusQty;
    /**
     * Fields ending in Zi describe a component issued for this order, with one value each per
     * object.
     */
    @ApiModelProperty(value = "子件编码")
    private String cInvCodeZi;
    @ApiModelProperty(value = "子件名称")
    private String cInvNameZi;
    @ApiModelProperty(value = "子件应领数量")
    private String iQuantityZi;
    @ApiModelProperty(value = "子件已领数量")
    private String iSendQTY;
    @ApiModelProperty(value = "成本")
    private String costZi;
    /**
     * Links this row to a purchase order number, the same kind of identifier that
     * ProductionScheduleCaiGou keeps in cPOID.
     */
    @ApiModelProperty(value = "采购订单号")
    private String purchaseCode;

}

/*
 * Holds one purchase-order row of the production schedule report with every value as a string.
 * Lombok @Data generates the accessors, equals, hashCode and toString, and the Swagger labels
 * describe each field in the API documentation.
 */
package org.jeecg.modules.productionScheduleReport.entity;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ProductionScheduleCaiGou {
    @ApiModelProperty(value = "采购订单号")
    private String cPOID;
    @ApiModelProperty(value = "供应商名称")
    private String cVenName;
    @ApiModelProperty(value = "存货编码")
    private String cInvCode;
    @ApiModelProperty(value = "存货名称")
    private String cInvName;
    /**
     * Prices and quantities are strings, so callers must parse them before any arithmetic or
     * numeric sorting.
     */
    @ApiModelProperty(value = "本币单价")
    private String iNatUnitPrice;
    @ApiModelProperty(value = "计划数量（lrp）")
    private String iQuantityLrp;
    @ApiModelProperty(value = "数量")
    private String iQuantity;
    @ApiModelProperty(value = "使用数量")
    private String iReceivedQTY;
    @ApiModelProperty(value = "余料")
    private String surplusQty;
}

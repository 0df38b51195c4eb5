package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 面料损耗-开票成本-成衣
 *
 */
@ApiModel(value = "面料损耗-开票成本 - 成衣", description = "面料损耗-开票成本 - 成衣")
@Data
@Accessors(chain = true)
public class FabricCostClothes {

    /**
     * 发票号码
     */
    @ApiModelProperty("发票号码")
    private String cPBVCode;

    /**
     * 供应商名称
     */
    @ApiModelProperty("供应商名称")
    private String cVenName;

    /**
     * 供应商缩写
     */
    @ApiModelProperty("供应商缩写")
    private String cVenAbbName;

    /**
     * 入库数量
     */
    @ApiModelProperty("入库数量")
    private Double iQuantity;

    /**
     * 发票数量
     */
    @ApiModelProperty("发票数量")
    private Double iPBVQuantity;

    /**
     * 委外订单号
     */
    @ApiModelProperty("委外订单号")
    private String cCode;

    /**
     * 本币金额
     */
    @ApiModelProperty("本币金额")
    private Double iSum;
}

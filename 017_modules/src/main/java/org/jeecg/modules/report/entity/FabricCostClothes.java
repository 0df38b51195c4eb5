package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 面料损耗-开票成本 - 成衣
 */
@Data
@Accessors(chain = true)
@ApiModel(value = "面料损耗-开票成本 - 成衣", description = "面料损耗-开票成本 - 成衣")
public class FabricCostClothes {

    /**
     * 发票号码
     */
    @ApiModelProperty(value = "发票号码")
    private String cPBVCode;
    /**
     * 供应商名称
     */
    @ApiModelProperty(value = "供应商名称")
    private String cVenName;
    /**
     * 供应商缩写
     */
    @ApiModelProperty(value = "供应商缩写")
    private String cVenAbbName;
    /**
     * 入库数量
     */
    @ApiModelProperty(value = "入库数量")
    private Double iQuantity;
    /**
     * 发票数量
     */
    @ApiModelProperty(value = "发票数量")
    private Double iPBVQuantity;
    /**
     * 委外订单号
     */
    @ApiModelProperty(value = "委外订单号")
    private String cCode;
    /**
     * 本币金额
     */
    @ApiModelProperty(value = "本币金额")
    private Double iSum;
    /**
     * 原币金额
     */
    @ApiModelProperty(value = "原币金额")
    private Double iOriSum;
    /**
     * 出运日期
     */
    @ApiModelProperty(value = "出运日期")
    private String cShipTime;

}

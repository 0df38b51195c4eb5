package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 面料损耗-开票成本 - 辅料
 */
@Data
@Accessors(chain = true)
@ApiModel(value = "面料损耗-开票成本 - 辅料", description = "面料损耗-开票成本 - 辅料")
public class FabricCostAssist {

    /**
     * 账套号
     */
    @ApiModelProperty(value = "账套号")
    private String cAccount;
    /**
     * 采购订单号
     */
    @ApiModelProperty(value = "采购订单号")
    private String cPoid;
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
     * 存货名称
     */
    @ApiModelProperty(value = "存货名称")
    private String cInvName;
    /**
     * 计量单位
     */
    @ApiModelProperty(value = "计量单位")
    private String cComUnitName;
    /**
     * 采购数量
     */
    @ApiModelProperty(value = "采购数量")
    private Double iQuantity;
    /**
     * 入库数量
     */
    @ApiModelProperty(value = "入库数量")
    private Double iQuantityIn;
    /**
     * 发票数量
     */
    @ApiModelProperty(value = "发票数量")
    private Double iQuantityInvoice;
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

}

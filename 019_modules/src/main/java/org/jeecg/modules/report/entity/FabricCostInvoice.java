package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 面料损耗-成本发票
 *
 */
@ApiModel(value = "面料损耗-成本发票", description = "面料损耗-成本发票")
@Data
@Accessors(chain = true)
public class FabricCostInvoice {

    /**
     * 供应商分类
     */
    @ApiModelProperty("供应商分类")
    private String cVCName;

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
     * 单价
     */
    @ApiModelProperty("单价")
    private Double iUnitCost;

    /**
     * 存货编码
     */
    @ApiModelProperty("存货编码")
    private String cInvCode;

    /**
     * 颜色
     */
    @ApiModelProperty("颜色")
    private String cColor;

    /**
     * 金额
     */
    @ApiModelProperty("金额")
    private Double iMoney;
}

package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * @Description: 面料损耗-委外订单-采购入库-超链接
 */
@Data
@Accessors(chain = true)
@ToString
@ApiModel(value = "demo对象", description = "面料损耗-委外订单-采购入库-超链接")
public class FabricMoOrderRK {
    /**
     * 委外订单号
     */
    @ApiModelProperty("委外订单号")
    private String cordercode;
    /**
     * 下游委外订单号
     */
    @ApiModelProperty("下游委外订单号")
    private String comcode;

    /**
     * 下游供应商
     */
    @ApiModelProperty("下游供应商")
    private String cvenAbbName;

    /**
     * 批号
     */
    @ApiModelProperty("批号")
    private String cbatch;
    /**
     * 入库数量/使用数量
     */
    @ApiModelProperty("入库数量/使用数量")
    private String iquantity;
    /**
     * 开票数量
     */
    @ApiModelProperty("开票数量")
    private String ipbvquantity;

    /**
     * 未开票数量
     */
    @ApiModelProperty("未开票数量")
    private String ipbvquantitys;

    /**
     * 结算数量
     */
    @ApiModelProperty("结算数量")
    private String isvquantity;

    /**
     * 未结算数量
     */
    @ApiModelProperty("未结算数量")
    private String isvquantitys;
    /**
     * 成本
     */
    @ApiModelProperty("成本")
    private String sum;

}

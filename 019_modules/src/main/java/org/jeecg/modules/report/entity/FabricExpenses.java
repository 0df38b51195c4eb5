package org.jeecg.modules.report.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 面料损耗-费用支出
 *
 */
@ApiModel(value = "面料损耗-费用支出", description = "面料损耗-费用支出")
@Data
@Accessors(chain = true)
public class FabricExpenses {

    /**
     * 账套号
     */
    @ApiModelProperty("账套号")
    private String cAccount;

    /**
     * 订单号
     */
    @ApiModelProperty("订单号")
    private String cSOCode;

    /**
     * 费用单号
     */
    @ApiModelProperty("费用单号")
    private String cSPVCode;

    /**
     * 外销发票号
     */
    @ApiModelProperty("外销发票号")
    private String cInvoinceNo;

    /**
     * 制单人
     */
    @ApiModelProperty("制单人")
    private String cMaker;

    /**
     * 费用项目
     */
    @ApiModelProperty("费用项目")
    private String cExpName;

    /**
     * 原币支出金额
     */
    @ApiModelProperty("原币支出金额 ")
    private Double iMoney;

    /**
     * 本币支出金额
     */
    @ApiModelProperty("本币支出金额 ")
    private Double INatMoney;
}

/*
 * Carries five strings, shown in Swagger as order number, supplier name, order type, plan number
 * and sales order number. Lombok's @Data generates its accessors, equals, hashCode and toString.
 */
package org.jeecg.modules.scas.dto;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class DyeLossDto {
    @ApiModelProperty(value = "订单号")
    private String code;
    //供应商
	@ApiModelProperty(value = "供应商名称")
    private String venName;
    @ApiModelProperty(value = "订单类型")
    private String orderType;
    @ApiModelProperty(value = "计划单号")
    private String planLotNumber;
    @ApiModelProperty(value = "销售订单号")
    private String csocode;
}

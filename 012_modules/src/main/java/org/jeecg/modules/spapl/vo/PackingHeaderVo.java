/*
 * Holds one planned packing list header and its line items as a plain data object: order number,
 * supplier and customer identifiers with their tenant IDs, style and product details, and the
 * preparer. The preparation time is kept as a String, not a date type, and the purchase or
 * outsourcing order ID is held in attributeBigint1, also as a String. Swagger annotations describe
 * every header field for API docs, but the lines list has none.
 */
package org.jeecg.modules.spapl.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class PackingHeaderVo {

    /**
     * 租户ID
     */
    @ApiModelProperty(value = "租户ID")
    private Long tenantId;

    /**
     * 计划装箱单号
     */
    @ApiModelProperty(value = "计划装箱单号")
    private String packingHeaderNum;

    /**
     * 计划装箱单类型
     */
    @ApiModelProperty(value = "计划装箱单类型")
    private String packingType;

    /**
     * 计划装箱单头状态
     */
    @ApiModelProperty(value = "计划装箱单头状态")
    private String packingStatus;

    /**
     * 订单号
     */
    @ApiModelProperty(value = "订单号")
    private String poNo;

    /**
     * 供应商编码
     */
    @ApiModelProperty(value = "供应商编码")
    private String supplierNumber;

    /**
     * 供应商ID
     */
    @ApiModelProperty(value = "供应商ID")
    private String supplierId;

    /**
     * 供应商租户ID
     */
    @ApiModelProperty(value = "供应商租户ID")
    private String supplierTenantId;

    /**
     * 客户编码
     */
    @ApiModelProperty(value = "客户编码")
    private String customerCode;

    /**
     *  客户id
     */
    @ApiModelProperty(value = "客户ID")
    private String customerId;

    /**
     * 客户租户ID
     */
    @ApiModelProperty(value = "客户租户ID")
    private String customerTenantId;

    /**
     * 尺寸范围
     */
    @ApiModelProperty(value = "尺寸范围")
    private String sizeRange;

    /**
     * 款号
     */
    @ApiModelProperty(value = "款号")
    private String styleNo;

    /**
     * 品名
     */
    @ApiModelProperty(value = "品名")
    private String productName;

    /**
     * 制单人
     */
    @ApiModelProperty(value = "制单人")
    private String preparer;

    /**
     * 制单日期
     */
    @ApiModelProperty(value = "制单日期")
    private String preparationTime;

    /**
     * 采购/委外订单号对应的ID（唯一标识）
     */
    @ApiModelProperty(value = "采购/委外订单号对应的ID（唯一标识）")
    private String attributeBigint1;

    /**
     * 计划装箱单行单据
     */
    private List<PackingLineVo> lines;

}

/*
 * Holds one packing-list line as a plain data object: order and supplier references, item and size
 * descriptors, planned and actual packing quantities, a box-number range, carton dimensions,
 * weights and prices. Lombok generates the accessors, and Swagger annotations label each field for
 * API documentation; the class computes nothing and checks no relation between its fields.
 */
package org.jeecg.modules.spapl.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.math.BigDecimal;

@Data
public class PackingLineVo {

    @ApiModelProperty(value = "租户ID")
    private Long tenantId;

    /**
     * Kept as a String, so ordering by this value is textual: "10" sorts before "9".
     */
    @ApiModelProperty(value = "行号")
    private String packingLineNum;

    @ApiModelProperty(value = "PO号")
    private String poNo;

    @ApiModelProperty(value = "PO ID")
    private String poId;

    @ApiModelProperty(value = "供应商编码")
    private String supplierNumber;

    @ApiModelProperty(value = "供应商ID")
    private String supplierId;

    /**
     * A String, unlike the Long tenantId, so comparing the two needs a conversion first.
     */
    @ApiModelProperty(value = "供应商租户ID")
    private String supplierTenantId;

    @ApiModelProperty(value = "款号")
    private String styleNo;

    @ApiModelProperty(value = "ITEM NO./SKU NO./UPC NO./PACKS CODE")
    private String featureCode1;

    @ApiModelProperty(value = "PREPACK_SKU")
    private String prepackSku;

    @ApiModelProperty(value = "颜色（中英文）")
    private String color;

    @ApiModelProperty(value = "物料id")
    private String itemId;

    @ApiModelProperty(value = "物料CODE")
    private String itemCode;

    @ApiModelProperty(value = "物料特性")
    private String itemAttrId;

    @ApiModelProperty(value = "HOD")
    private String hod;

    @ApiModelProperty(value = "尺码")
    private String size;

    @ApiModelProperty(value = "计划装箱数量")
    private BigDecimal planPackingQty;

    @ApiModelProperty(value = "分销点/DC/LABEL")
    private String featureCode2;

    @ApiModelProperty(value = "计划配码规格")
    private String planSizeSpec;

    @ApiModelProperty(value = "实际装箱数量")
    private BigDecimal actualPackingQty;

    /**
     * Both box numbers are nullable Integers; nothing here ensures the start is not above the end
     * or that the range agrees with cartons.
     */
    @ApiModelProperty(value = "启始箱号")
    private Integer startBoxNo;

    @ApiModelProperty(value = "结束箱号")
    private Integer endBoxNo;

    @ApiModelProperty(value = "实际配码规格")
    private String actualSizeSpec;

    /**
     * The per-box count is text while cartons and sets are BigDecimal, so any arithmetic must
     * parse it first.
     */
    @ApiModelProperty(value = "件数/每箱")
    private String setQty;

    @ApiModelProperty(value = "箱数")
    private BigDecimal cartons;

    @ApiModelProperty(value = "总件数")
    private BigDecimal sets;

    @ApiModelProperty(value = "外箱长度")
    private BigDecimal boxLength;

    @ApiModelProperty(value = "外箱宽度")
    private BigDecimal boxWidth;

    @ApiModelProperty(value = "外箱高度")
    private BigDecimal boxHeight;

    /**
     * Totals are stored, not derived; nothing keeps them in step with the per-box dimensions,
     * weights or prices.
     */
    @ApiModelProperty(value = "总体积")
    private BigDecimal totalCbm;

    @ApiModelProperty(value = "外箱净重")
    private BigDecimal boxNetWeight;

    @ApiModelProperty(value = "总净重")
    private BigDecimal totalNetWeight;

    @ApiModelProperty(value = "外箱毛重")
    private BigDecimal boxGrossWeight;

    @ApiModelProperty(value = "总毛重")
    private BigDecimal totalGrossWeight;

    @ApiModelProperty(value = "NN.W净净重")
    private BigDecimal netNetWeight;

    @ApiModelProperty(value = "单价")
    private BigDecimal unitPrice;

    @ApiModelProperty(value = "总价")
    private BigDecimal totalPrice;

    @ApiModelProperty(value = "LOT No")
    private String lotNo;

    @ApiModelProperty(value = "Packs code")
    private String packsCode;

    @ApiModelProperty(value = "DC NO")
    private String dcNo;

    @ApiModelProperty(value = "SKU NO")
    private String skuNo;

    @ApiModelProperty(value = "标签")
    private String label;

    @ApiModelProperty(value = "分销点")
    private String distribution;

    @ApiModelProperty(value = "采购/委外订单号对应的ID（唯一标识）")
    private String attributeBigint1;

}

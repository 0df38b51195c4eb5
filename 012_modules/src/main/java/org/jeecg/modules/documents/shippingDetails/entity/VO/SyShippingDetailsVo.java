/*
 * Holds one shipment detail row as a flat value object for API responses, requests and spreadsheet
 * transfer, with no logic of its own. Lombok supplies the getters, setters, toString, equals and
 * hashCode. Fields marked with @Excel become spreadsheet columns through the jeecg poi library.
 * Fields without that annotation still travel in JSON. Date fields are written by Jackson as
 * yyyy-MM-dd in GMT+8 and are bound from request parameters by Spring using the same pattern.
 */
package org.jeecg.modules.documents.shippingDetails.entity.VO;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * The generated equals and hashCode use every field, including the Object-typed remarks. Two rows
 * are equal only when all of them match, so a row used as a set element or map key should not be
 * changed while it is stored there.
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode
/**
 *
 * 发货明细Vo
 */
public class SyShippingDetailsVo {

    /**
     * id
     */
    @ApiModelProperty(value = "id")
    private String id;
    /**
     * 子表ID数据
     */
    @ApiModelProperty(value = "子表ID数据")
    private String itemIds;
    /**
     * Text columns here use width 15, while date columns use width 20 to fit the yyyy-MM-dd text.
     */
    @Excel(name = "单据号",width = 15)
    @ApiModelProperty(value = "单据号")
    private String documentNo;
    /**
     * 单据日期
     */
    @Excel(name = "单据日期", width = 20, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "单据日期")
    private Date documentDate;
    @Excel(name = "订单号",width = 15)
    @ApiModelProperty(value = "订单号")
    private String orderNumber;
    @Excel(name = "客户",width = 15)
    @ApiModelProperty(value = "客户")
    private String customer;
    @ApiModelProperty(value = "报关品名")
    private String declarationName;
    @Excel(name = "客户简称",width = 15)
    @ApiModelProperty(value = "客户简称")
    private String customerAbbreviation;
    /**
     * 销售部门
     */
    @Excel(name = "销售部门",width = 15)
    @ApiModelProperty(value = "销售部门")
    private String salesDepartment;
    /**
     * 业务员
     */
    @Excel(name = "业务员",width = 15)
    @ApiModelProperty(value = "业务员")
    private String salesman;
    /**
     * 小po
     */
    @Excel(name = "小po",width = 15)
    @ApiModelProperty(value = "小po")
    private String smallPo;
    /**
     * packId
     */
    @Excel(name = "packId",width = 15)
    @ApiModelProperty(value = "packId")
    private String packId;
    /**
     * 订单数量
     */
    @ApiModelProperty(value = "订单数量")
    private BigDecimal orderQuantity;
    /**
     * 订单剩余数量
     */
    @ApiModelProperty(value = "订单剩余数量")
    private BigDecimal orderRemainingQuantity;
    /**
     * 预发货日期
     */
    @Excel(name = "预发货日期", width = 20, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "预发货日期")
    private Date preDeliveryDate;
    /**
     * 发货数量
     */
    @Excel(name = "发货数量",width = 15)
    @ApiModelProperty(value = "发货数量")
    private BigDecimal shipmentQuantity;
    /**
     * 报关单价
     */
    @Excel(name = "报关单价",width = 15)
    @ApiModelProperty(value = "报关单价")
    private BigDecimal customsDeclarationUnitPrice;
    /**
     * 是否tc功能0否1是
     */
    @Excel(name = "是否tc功能0否1是",width = 15)
    @ApiModelProperty(value = "是否tc功能0否1是")
    private String isTc;
    /**
     * Like the declaration name, the HS code is exchanged only through the API, never through the
     * spreadsheet.
     */
    @ApiModelProperty(value = "HScode")
    private String hsCode;
    @Excel(name = "分销点", width = 15)
    @ApiModelProperty(value = "分销点")
    private String distributionPoint;
    @Excel(name = "款号",width = 15)
    @ApiModelProperty(value = "款号")
    private String itemNumber;
    @Excel(name = "到货日期", width = 20, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "到货日期")
    private String arrivalDate;
    @Excel(name = "存货名称",width = 15)
    @ApiModelProperty(value = "存货名称")
    private String inventoryName;
    /**
     * Unlike the BigDecimal quantities and customs price, the sales price is held as text, so any
     * calculation has to parse it first and handle null or blank values.
     */
    @Excel(name = "单价（销售）",width = 15)
    @ApiModelProperty(value = "单价（销售）")
    private String salesUnitPrice;
    @Excel(name = "采购/委外订单号", width = 15)
    @ApiModelProperty(value = "采购/委外订单号")
    private String purOrSubOrder;
    @Excel(name = "订单类型",width = 15)
    @ApiModelProperty(value = "订单类型")
    private String orderType;
    @Excel(name = "工厂单价",width = 15)
    @ApiModelProperty(value = "工厂单价")
    private String factoryUnitPrice;
    /**
     * Declaration elements are API-only, with no spreadsheet column.
     */
    @ApiModelProperty(value = "申报要素")
    private String declarationElements;
    /**
     * 套装件数
     */
    @Excel(name = "套装件数",width = 15)
    @ApiModelProperty(value = "套装件数")
    private String numberOfSets;
    /**
     * 中文品名
     */
    @ApiModelProperty(value = "中文品名")
    private String chineseName;
    @ApiModelProperty(value = "英文品名")
    private String englishProductName;
    @Excel(name = "成衣工厂",width = 15)
    @ApiModelProperty(value = "成衣工厂")
    private String garmentFactory;
    @Excel(name = "物料成分",width = 15)
    @ApiModelProperty(value = "物料成分")
    private String materialComposition;
    @Excel(name = "客户名称",width = 15)
    @ApiModelProperty(value = "客户名称")
    private String customerName;
    /**
     * The exchange rate is a BigDecimal, so the generated equals compares scale as well as value.
     * A rate of 1.0 and one of 1.00 make two rows unequal, so numeric checks should use compareTo.
     */
    @Excel(name = "汇率",width = 15)
    @ApiModelProperty(value = "汇率")
    private BigDecimal exchangeRate;
    @Excel(name = "整单合计",width = 15)
    @ApiModelProperty(value = "整单合计")
    private BigDecimal wholeOrderTotal;
    @Excel(name = "币种文本",width = 15)
    @ApiModelProperty(value = "币种文本")
    private String currencyText;
    @Excel(name = "品牌方",width = 15)
    @ApiModelProperty(value = "品牌方")
    private String brandSide;
    @Excel(name = "第三方",width = 15)
    @ApiModelProperty(value = "第三方")
    private String thirdParty;
    @Excel(name = "定金比例",width = 15)
    @ApiModelProperty(value = "定金比例")
    private String depositRatio;
    @Excel(name = "账套",width = 15)
    @ApiModelProperty(value = "账套")
    private String account;
    /**
     * Because Jackson formats in GMT+8, an order date stored as 23:00 UTC is written as the next
     * calendar day.
     */
    @Excel(name = "订单日期", width = 20, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "订单日期")
    private Date orderDate;
    /**
     * The deposit amount is a BigDecimal, while the deposit ratio above is kept as text.
     */
    @Excel(name = "定金",width = 15)
    @ApiModelProperty(value = "定金")
    private BigDecimal deposit;
    @Excel(name = "协同路线",width = 15)
    @ApiModelProperty(value = "协同路线")
    private String collaborativeRoute;
    @Excel(name = "付款条件",width = 15)
    @ApiModelProperty(value = "付款条件")
    private String termOfPayment;
    @Excel(name = "最终客户",width = 15)
    @ApiModelProperty(value = "最终客户")
    private String endCustomer;
    /**
     * The three remark fields are typed Object, so Jackson writes whatever value is assigned in
     * that value's own JSON form, whether a string, a number or a nested object.
     */
    @Excel(name = "价格备注",width = 15)
    @ApiModelProperty(value = "价格备注")
    private Object priceRemarks;
    @Excel(name = "订单备注",width = 15)
    @ApiModelProperty(value = "订单备注")
    private Object orderRemarks;
    @Excel(name = "订单说明",width = 15)
    @ApiModelProperty(value = "订单说明")
    private Object orderChangeDescription;
    /**
     * Submit and push status carry Swagger descriptions only and never appear in spreadsheet
     * files.
     */
    @ApiModelProperty(value = "状态")
    private String submitStatus;
    @ApiModelProperty(value = "推送状态")
    private String pushState;
    @Excel(name = "业务类型文本", width = 15)
    @ApiModelProperty(value = "业务类型文本")
    private String businessTypeText;
    @Excel(name = "客户订单", width = 15)
    @ApiModelProperty(value = "客户订单")
    private String customerOrder;
    @Excel(name = "销售类型文本", width = 15)
    @ApiModelProperty(value = "销售类型文本")
    private String salesTypeText;
    @Excel(name = "预完工日期", width = 20, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "预完工日期")
    private Date preCompletionDate;
    @Excel(name = "规格型号",width = 15)
    @ApiModelProperty(value = "规格型号")
    private String specificationAndModel;
    /**
     * These last three fields have no annotations. They are missing from the Swagger model and
     * from spreadsheets, but they still appear in JSON through their Lombok getters.
     */
    private String flourOrGarment;
    private String elementsId;
    private String groupId;
}

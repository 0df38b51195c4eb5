/*
 * Carries one packing-list header record, as a Lombok data holder that MyBatis-Plus, Swagger and
 * the jeecg Excel tool read through annotations. Only the fields marked with Excel become
 * spreadsheet columns, and each column takes the header text and width given in its annotation.
 * The remaining fields are still carried and documented for the API, but no spreadsheet column is
 * produced for them. Nothing here computes totals or checks values; callers fill and read the
 * fields through the generated accessors.
 */
package org.jeecg.modules.splt.vo;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * Data generates getters, setters, equals, hashCode and toString over every field, including the
 * Object-typed memo, so equality and hashing depend on that value's own equals. With no final
 * fields, the generated constructor takes no arguments, which lets the Excel and JSON tools create
 * the object and then fill it through the setters. If a field is renamed, its generated accessor
 * names change as well. The TableField exist-false mark keeps englishProductName out of
 * MyBatis-Plus column mapping when this class is mapped.
 */
@Data
@ApiModel(value="sy_packing_list_tailoringPage对象", description="装箱单主表")
public class SyPackingListTailoringVo {

	/**主键*/
	@TableId(type = IdType.ASSIGN_ID)
    @ApiModelProperty(value = "主键")
    private java.lang.String id;
    /**单据号*/
    @ApiModelProperty(value = "单据号")
    private java.lang.String documentNo;
    /**删除状态*/
    @ApiModelProperty(value = "删除状态")
    private java.lang.String delFlag;
    /**订单号*/
    @ApiModelProperty(value = "订单号")
    private java.lang.String orderNumber;
    /**款号*/
    @ApiModelProperty(value = "款号")
    private java.lang.String itemNumber;
    /**品名*/
    @ApiModelProperty(value = "品名")
    private java.lang.String productName;
    /**英文品名*/
    @ApiModelProperty(value = "英文品名")
	@TableField(exist = false)
    private java.lang.String englishProductName;
    /**尺码范围*/
    @ApiModelProperty(value = "尺码范围")
    private java.lang.String sizeRange;
    /**客户*/
    @Excel(name = "客户", width = 15)
    @ApiModelProperty(value = "客户")
    private java.lang.String customer;
    /**客户简称*/
    @ApiModelProperty(value = "客户简称")
    private java.lang.String customerAbbreviation;
    /**总箱数*/
    @ApiModelProperty(value = "总箱数")
    private java.math.BigDecimal totalBoxes;
    /**集装箱代号*/
    @ApiModelProperty(value = "集装箱代号")
    private java.lang.String containerCode;
    /**集装箱号*/
    @ApiModelProperty(value = "集装箱号")
    private java.lang.String containerNumber;
    /**备注*/
    @ApiModelProperty(value = "备注")
    private java.lang.Object memo;
    /**成衣工厂*/
    @ApiModelProperty(value = "成衣工厂")
    private java.lang.String garmentFactory;
    /**外销发票号*/
    @ApiModelProperty(value = "外销发票号")
    private java.lang.String exportInvoiceNo;
    /**托书号*/
    @ApiModelProperty(value = "托书号")
    private java.lang.String shippingOrderNumber;
    /**预托书号*/
    @ApiModelProperty(value = "预托书号")
    private java.lang.String depositaryReceiptNo;
    /**采购/委外订单号*/
    @ApiModelProperty(value = "采购/委外订单号")
    private java.lang.String purchase;
    /**订单类型*/
    @ApiModelProperty(value = "订单类型")
    private java.lang.String orderType;
    /**工厂单价*/
    @ApiModelProperty(value = "工厂单价")
    private java.math.BigDecimal theFactoryPrice;
    /**推送状态*/
    @ApiModelProperty(value = "推送状态")
    private java.lang.String pushState;
    /**单据状态*/
    @ApiModelProperty(value = "单据状态")
    private java.lang.String status;
    /**原因*/
    @ApiModelProperty(value = "原因")
    private java.lang.String cause;
    /**是否云工厂推送*/
    @ApiModelProperty(value = "是否云工厂推送")
    private java.lang.String whetherCloudFactoryPush;
    /**附件*/
    @ApiModelProperty(value = "附件")
    private java.lang.String accessory;
	/**帐套*/
    @Excel(name = "帐套", width = 15)
	@ApiModelProperty(value = "帐套")
	private String acSetNo;
	/**HOD*/
    @Excel(name = "HOD", width = 15)
	@ApiModelProperty(value = "HOD")
	private String hod;
	/**小PO*/
    @Excel(name = "小PO", width = 15)
	@ApiModelProperty(value = "小PO")
	private String smallPo;
	/**分销点/DC/LABEL*/
    @Excel(name = "分销点/DC/LABEL", width = 15)
	@ApiModelProperty(value = "分销点/DC/LABEL")
	private String distributionPoint;
    /**颜色（中英文）*/
    @Excel(name = "颜色（中英文）", width = 15)
    @ApiModelProperty(value = "颜色（中英文）")
    private java.lang.String colour;

    /**总件数*/
    @Excel(name = "总件数", width = 15)
    @ApiModelProperty(value = "总件数")
    private java.math.BigDecimal total;
    /**总净重*/
    @Excel(name = "总净重", width = 15)
    @ApiModelProperty(value = "总净重")
    private java.math.BigDecimal totalNetWeight;
    /**总毛重*/
    @Excel(name = "总毛重", width = 15)
    @ApiModelProperty(value = "总毛重")
    private java.math.BigDecimal totalGrossWeight;
    /**
     * The export column is headed 总体积 and is 15 wide. BigDecimal keeps the decimal value as exact
     * digits rather than as a binary double, so a volume such as 1.25 stays 1.25 when written out.
     * The same holds for the weight, price and count fields around it. The factory unit price
     * appears twice: theFactoryPrice has no Excel mark and is never exported, while
     * factoryUnitPrice is exported under the 工厂单价 header at width 20.
     */
    @Excel(name = "总体积", width = 15)
    @ApiModelProperty(value = "总体积")
    private java.math.BigDecimal totalVolume;
    /**总价*/
    @Excel(name = "总价", width = 15)
    @ApiModelProperty(value = "总价")
    private java.math.BigDecimal totalPrice;
    /**存货名称*/
    @Excel(name = "存货名称", width = 15)
    @ApiModelProperty(value = "存货名称")
    private String inventoryName;

    /**计量单位*/
    @Excel(name = "计量单位", width = 20)
    @ApiModelProperty(value = "计量单位")
    private String masterMetering;

    /**工厂单价*/
    @Excel(name = "工厂单价", width = 20)
    @ApiModelProperty(value = "工厂单价")
    private java.math.BigDecimal factoryUnitPrice;
}

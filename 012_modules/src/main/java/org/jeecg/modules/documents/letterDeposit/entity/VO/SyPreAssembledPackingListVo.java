/*
 * Flat data object that carries one header record (id) and one item record (itemId) of a
 * pre-assembled packing list. Lombok's @Data generates the getters, setters, equals, hashCode and
 * toString. Fields marked @Excel become spreadsheet columns in the jeecg POI export, with the
 * given header text and width. The other fields travel only through JSON and the Swagger model.
 */
package org.jeecg.modules.documents.letterDeposit.entity.VO;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

@Data
public class SyPreAssembledPackingListVo {
    @ApiModelProperty(value = "主表ID")
    private String id;
    @ApiModelProperty(value = "子表ID")
    private String itemId;
    @ApiModelProperty(value = "预装箱单单据号")
    private String documentNo;
    @ApiModelProperty(value = "款号")
    private String itemNumber;
    @Excel(name = "客户简称", width = 20)
    @ApiModelProperty(value = "客户简称")
    private String customerAbbreviation;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "预发货日期")
    private Date preDeliveryDate;
    @Excel(name = "PO NO", width = 15)
    @ApiModelProperty(value = "PO NO")
    private String poNo;
    @Excel(name = "分销点", width = 15)
    @ApiModelProperty(value = "分销点")
    private String distributionPoint;
    @Excel(name = "备注", width = 15)
    @ApiModelProperty(value = "备注")
    private String memo;
    @ApiModelProperty(value = "客户")
    private String customer;
    @Excel(name = "存货名称", width = 20)
    @ApiModelProperty(value = "存货名称")
    private String inventoryName;
    @Excel(name = "颜色", width = 15)
    @ApiModelProperty(value = "颜色")
    private String colour;
    @Excel(name = "采购/委外订单号", width = 20)
    @ApiModelProperty(value = "采购/委外订单号")
    private String spurOrSubOrder;
    /**
     * Prices, quantities, weights and box dimensions are BigDecimal, which keeps decimal values
     * exact. Compare them with compareTo, because equals also checks scale: 1.0 and 1.00 are not
     * equal under equals.
     */
    @Excel(name = "工厂单价", width = 20)
    @ApiModelProperty(value = "工厂单价")
    private BigDecimal factoryUnitPrice;
    @Excel(name = "单价", width = 20)
    @ApiModelProperty(value = "单价")
    private BigDecimal unitPrice;
    @Excel(name = "箱数", width = 15)
    @ApiModelProperty(value = "箱数")
    private BigDecimal boxNumber;
    @Excel(name = "数量", width = 20)
    @ApiModelProperty(value = "数量")
    private BigDecimal totalQuantity;
    @ApiModelProperty(value = "订单类型")
    private String orderType;
    @ApiModelProperty(value = "集装箱代号")
    private String containerCode;
    @ApiModelProperty(value = "集装箱号")
    private String containerNumber;
    @ApiModelProperty(value = "净重")
    private BigDecimal totalNetWeight;
    @ApiModelProperty(value = "毛重")
    private BigDecimal totalGrossWeight;
    @ApiModelProperty(value = "体积")
    private BigDecimal totalVolume;
    @ApiModelProperty(value = "总价")
    private BigDecimal totalPrice;
    @ApiModelProperty(value = "预托书号")
    private String depositaryReceiptNo;
    @ApiModelProperty(value = "账套")
    private String acSetNo;
    @ApiModelProperty(value = "小po")
    private String smallPo;
    /**
     * Pieces per box is a String, unlike the numeric quantity fields. It must be parsed before any
     * arithmetic.
     */
    @ApiModelProperty(value = "件数/箱")
    private String piecesBox;
    @ApiModelProperty(value = "尺码")
    private String size;
    @ApiModelProperty(value = "件数")
    private BigDecimal total;
    @ApiModelProperty(value = "外箱长度")
    private BigDecimal outerBoxLength;
    @ApiModelProperty(value = "外箱宽度")
    private BigDecimal outerBoxWidth;
    @ApiModelProperty(value = "外箱高度")
    private BigDecimal outerBoxHeight;
    /**
     * The starting and ending box numbers are also Strings, so sorting them compares text. For
     * example, "10" sorts before "9".
     */
    @ApiModelProperty(value = "起始箱号")
    private String startingBoxNumber;
    @ApiModelProperty(value = "结束箱号")
    private String endCaseNumber;
    @ApiModelProperty(value = "成衣工厂")
    private String garmentFactory;
    @ApiModelProperty(value = "hod")
    private String hod;
    @ApiModelProperty(value = "styleNo")
    private String styleNo;
    @ApiModelProperty(value = "prepackSku")
    private String prepackSku;
    @ApiModelProperty(value = "业务员")
    private String salesman;
    @ApiModelProperty(value = "业务部门(销售部门)")
    private String salesDepartment;
    /**
     * Group key for packing-list rows. Rows with the same value belong to one group.
     */
    @ApiModelProperty(value = "预装箱单分组ID")
    private String groupId;
    @ApiModelProperty(value = "订单号")
    private String orderNumber;
}

/*
 * Holds one flat row of shipping detail data, with order, customer, pricing, customs and factory
 * fields, so it can be exported to Excel, serialized to JSON, bound from request parameters and
 * described in Swagger. The class has no logic of its own: each field's annotations decide its
 * Excel column header and width, its API description and, for dates, its text format. Values are
 * only filled in and read by callers, so the field set and the annotations together define the
 * exported sheet and the JSON shape.
 */
package org.jeecg.modules.documents.shippingDetails.entity.VO;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

@Data
public class SyShippingDetailsVo {


    /**单据号*/
    @Excel(name = "单据号", width = 15)
    @ApiModelProperty(value = "单据号")
    private String documentNo;
    /**单据日期*/
    @Excel(name = "单据日期", width = 20,format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "单据日期")
    private Date documentDate;
    /**订单号*/
    @Excel(name = "订单号", width = 15)
    @ApiModelProperty(value = "订单号")
    private String orderNumber;

    /**客户简称 */
    @Excel(name = "客户简称", width = 15)
    @ApiModelProperty(value = "客户简称")
    private String customerAbbreviation ;
    /**销售部门*/
    @Excel(name = "销售部门", width = 15)
    @ApiModelProperty(value = "销售部门")
    private String salesDepartment;
    /**业务员*/
    @Excel(name = "业务员", width = 15)
    @ApiModelProperty(value = "业务员")
    private String salesman;
    /**小po*/
    @Excel(name = "小po", width = 15)
    @ApiModelProperty(value = "小po")
    private String smallPo;
    /**packId */
    @Excel(name = "packId", width = 15)
    @ApiModelProperty(value = "packId")
    private String packId;
    /**预发货日期 */
    @Excel(name = "预发货日期", width = 20,format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "预发货日期")
    private Date preDeliveryDate;
    /**发货数量*/
    @Excel(name = "发货数量", width = 15)
    @ApiModelProperty(value = "发货数量")
    private BigDecimal shipmentQuantity;
    /**报关单价 */
    @Excel(name = "报关单价", width = 15)
    @ApiModelProperty(value = "报关单价")
    private BigDecimal customsDeclarationUnitPrice ;
    /**是否tc功能（0否1是） */
    @Excel(name = "是否tc功能0否1是", width = 15)
    @ApiModelProperty(value = "是否tc功能0否1是")
    private String isTc ;
    /**HScode（海关编码）*/
    @Excel(name = "HScode", width = 15)
    @ApiModelProperty(value = "HScode")
    private String hsCode;
    /**分销点*/
    @Excel(name = "分销点", width = 15)
    @ApiModelProperty(value = "分销点")
    private String distributionPoint;
    /**款号 */
    @Excel(name = "款号", width = 15)
    @ApiModelProperty(value = "款号")
    private String itemNumber;
    /**到货日期 */
    @Excel(name = "到货日期", width = 20,format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty(value = "到货日期")
    private String arrivalDate;
    /**存货名称*/
    @Excel(name = "存货名称", width = 15)
    @ApiModelProperty(value = "存货名称")
    private String inventoryName;
    /**单价（销售）*/
    @Excel(name = "单价（销售）", width = 15)
    @ApiModelProperty(value = "单价（销售）")
    private String salesUnitPrice;
    /**采购/委外订单号   */
    @Excel(name = "采购/委外订单号", width = 15)
    @ApiModelProperty(value = "采购/委外订单号")
    private String purOrSubOrder ;
    /**订单类型 */
    @Excel(name = "订单类型", width = 15)
    @ApiModelProperty(value = "订单类型")
    private String orderType ;
    /**工厂单价 */
    @Excel(name = "工厂单价", width = 15)
    @ApiModelProperty(value = "工厂单价")
    private String factoryUnitPrice;
    /**申报要素 */
    @Excel(name = "申报要素", width = 15)
    @ApiModelProperty(value = "申报要素")
    private String declarationElements ;
    /**套装件数*/
    @Excel(name = "套装件数", width = 15)
    @ApiModelProperty(value = "套装件数")
    private String numberOfSets;
    /**中文品名*/
    @Excel(name = "中文品名", width = 15)
    @ApiModelProperty(value = "中文品名")
    private String chineseName;
    /**英文品名 */
    @Excel(name = "英文品名", width = 15)
    @ApiModelProperty(value = "英文品名")
    private String englishName;
    /**成衣工厂*/
    @Excel(name = "成衣工厂", width = 15)
    @ApiModelProperty(value = "成衣工厂")
    private String garmentFactory;

}

package org.jeecg.modules.documents.shippingDetails.entity.VO;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * 订单明细
 */
@Data
public class OrderDataVo {


    /**
     * 订单号
     */
    @Excel(name = "订单号", width = 15)
    @ApiModelProperty("订单号")
    private String orderNumber;

    /**
     * 订单日期
     */
    @Excel(name = "订单日期", width = 20, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    @ApiModelProperty("订单日期")
    private Date orderDate;

    /**
     * 业务类型
     */
    @Excel(name = "业务类型文本", width = 15)
    @ApiModelProperty("业务类型文本")
    private String businessTypeText;

    /**
     * 销售类型
     */
    @Excel(name = "销售类型文本", width = 15)
    @ApiModelProperty("销售类型文本")
    private String salesTypeText;

    /**
     * 客户简称
     */
    @Excel(name = "客户简称", width = 15)
    @ApiModelProperty("客户简称")
    private String customerAbbreviation;

    /**
     * 客户名称
     */
    @Excel(name = "客户名称", width = 15)
    @ApiModelProperty("客户名称")
    private String customerName;

    /**
     * 汇率
     */
    @Excel(name = "汇率", width = 15)
    @ApiModelProperty("汇率")
    private BigDecimal exchangeRate;

    /**
     * 销售部门
     */
    @Excel(name = "销售部门", width = 15)
    @ApiModelProperty("销售部门")
    private String salesDepartment;

    /**
     * 业务员
     */
    @Excel(name = "业务员", width = 15)
    @ApiModelProperty("业务员")
    private String salesman;

    /**
     * 币种
     */
    @Excel(name = "币种文本", width = 15)
    @ApiModelProperty("币种文本")
    private String currencyText;

    /**
     * 品牌方
     */
    @Excel(name = "品牌方", width = 15)
    @ApiModelProperty("品牌方")
    private String brandSide;

    /**
     * 第三方
     */
    @Excel(name = "第三方", width = 15)
    @ApiModelProperty("第三方")
    private String thirdParty;

    /**
     * 定金比例
     */
    @Excel(name = "定金比例", width = 15)
    @ApiModelProperty("定金比例")
    private String depositRatio;

    /**
     * 定金
     */
    @Excel(name = "定金", width = 15)
    @ApiModelProperty("定金")
    private BigDecimal deposit;

    /**
     * 协同路线
     */
    @Excel(name = "协同路线", width = 15)
    @ApiModelProperty("协同路线")
    private String collaborativeRoute;

    /**
     * 订单备注
     */
    @Excel(name = "订单备注", width = 15)
    @ApiModelProperty("订单备注")
    private Object orderRemarks;

    /**
     * 价格备注
     */
    @Excel(name = "价格备注", width = 15)
    @ApiModelProperty("价格备注")
    private Object priceRemarks;

    /**
     * 客户订单号
     */
    @Excel(name = "客户订单号", width = 15)
    @ApiModelProperty("客户订单号")
    private String customerOrderNumber;

    /**
     * 整单合计
     */
    @Excel(name = "整单合计", width = 15)
    @ApiModelProperty("整单合计")
    private BigDecimal wholeOrderTotal;

    /**
     * 最终客户
     */
    @Excel(name = "最终客户", width = 15)
    @ApiModelProperty("最终客户")
    private String endCustomer;

    /**
     * 付款条件
     */
    @Excel(name = "付款条件", width = 15)
    @ApiModelProperty("付款条件")
    private String termOfPayment;

    /**
     * 订单变更说明
     */
    @Excel(name = "订单说明", width = 15)
    @ApiModelProperty("订单说明")
    private Object orderChangeDescription;


    /**
     * 款号
     */
    @Excel(name = "款号", width = 15)
    @ApiModelProperty("款号")
    private String itemNumber;


    /**
     * 小po
     */
    @Excel(name = "小po", width = 15)
    @ApiModelProperty("小po")
    private String smallPo;


    /**
     * 存货编码
     */
    @Excel(name = "存货编码", width = 15)
    @ApiModelProperty("存货编码")
    private String inventoryCode;

    /**
     * 存货名称
     */
    @Excel(name = "存货名称", width = 15)
    @ApiModelProperty("存货名称")
    private String inventoryName;

    /**
     * 规格型号
     */
    @Excel(name = "规格型号", width = 15)
    @ApiModelProperty("规格型号")
    private String specificationAndModel;

    /**
     * 颜色
     */
    @Excel(name = "颜色", width = 15)
    @ApiModelProperty("颜色")
    private String colour;

    /**
     * 尺码
     */
    @Excel(name = "尺码", width = 15)
    @ApiModelProperty("尺码")
    private String size;

    /**
     * 配码规则
     */
    @Excel(name = "配码规则", width = 15)
    @ApiModelProperty("配码规则")
    private String codingRules;

    /**
     * 数量
     */
    @Excel(name = "数量", width = 15)
    @ApiModelProperty("数量")
    private BigDecimal quantity;

    /**
     * 组织
     */
    @Excel(name = "组织", width = 15)
    @ApiModelProperty("组织")
    private String pkOrg;

    /**
     * 分销点
     */
    @Excel(name = "分销点", width = 15)
    @ApiModelProperty("分销点")
    private String distributionPoint;

    /**
     * packId
     */
    @Excel(name = "packId", width = 15)
    @ApiModelProperty("packId")
    private String packId;

    /**
     * 供应商
     */
    @Excel(name = "供应商", width = 15)
    @ApiModelProperty("供应商")
    private String supplier;

    /**
     * 账套
     */
    @Excel(name = "账套", width = 15)
    @ApiModelProperty("账套")
    private String account;

    /**
     * 订单剩余数量
     */
    @Excel(name = "订单剩余数量", width = 15)
    @ApiModelProperty("订单剩余数量")
    private BigDecimal surplusNum;

    /**
     * 含税单价
     */
    @Excel(name = "含税单价", width = 15)
    @ApiModelProperty("含税单价")
    private String unitPriceIncludingTax;

    /**
     * 订单主表Id
     */
    @Excel(name = "订单主表ID", width = 15)
    @ApiModelProperty("订单主表ID")
    private String syOrderDataId;

    /**
     * 订单子表Id
     */
    @Excel(name = "订单子表ID", width = 15)
    @ApiModelProperty("订单子表ID")
    private String syOrderDataItemId;

    /**
     * 组id
     */
    private String groupId;

    /**
     * 供应商编码
     */
    @Excel(name = "供应商编码", width = 15)
    @ApiModelProperty("供应商编码")
    private String supplierCode;


    /**
     * 成衣件数
     */
    @Excel(name = "成衣件数", width = 15)
    @ApiModelProperty("成衣件数")
    private String garmentNmb;

    /**
     * 成衣厂
     */
    @Excel(name = "成衣工厂", width = 15)
    @ApiModelProperty("成衣工厂")
    private String garmentFactory;


    /**
     * 预发货日期
     */
    @Excel(name = "预发货日期", width = 15, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private String preDeliveryDate;

    /**
     * 预完工日期
     */
    @Excel(name = "预完工日期", width = 15, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private String preCompletionDate;

    /**
     * 箱数
     */
    @Excel(name = "箱数", width = 15)
    @ApiModelProperty("箱数")
    private String boxNumber;


    /**
     * 委外采购单价
     */
    @Excel(name = "委外采购单价", width = 15)
    @ApiModelProperty("委外采购单价")
    private BigDecimal iTaxPrice;

    /**
     * 委外采购佣金
     */
    @Excel(name = "委外采购佣金", width = 15)
    @ApiModelProperty("委外采购佣金")
    private BigDecimal ymoney;

    /**
     * 委外采购订单号
     */
    @Excel(name = "委外采购订单号", width = 15)
    @ApiModelProperty("委外采购订单号")
    private String purOrSubOrder;

    /**
     * 存货Ccode
     */
    @Excel(name = "区分成衣跟面辅料", width = 15)
    @ApiModelProperty("区分成衣跟面辅料")
    private String inventoryCcode;

    /**
     * 账套
     */
    private String ompoAccount;

    /**
     * 销售订单生成采购订单后，返回的采购订单主表id
     */
    private String ompoId;

    /**
     * 销售订单生成采购订单后，返回的采购订单子表id
     */
    private String ompoIdItem;


    /**
     * 门幅
     */
    @Excel(name = "门幅", width = 15)
    @ApiModelProperty("门幅")
    private String guangpeiGateWidth;


}

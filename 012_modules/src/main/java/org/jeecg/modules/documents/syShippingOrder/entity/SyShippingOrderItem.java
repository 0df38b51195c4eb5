package org.jeecg.modules.documents.syShippingOrder.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * sy_shipping_order_item: a line of a shipping order, taken from a garment (成衣) or fabric (面料)
 * packing list; syShippingOrderItemId is the order's id (fields are the ones its callers read and write).
 */
@Data
@TableName("sy_shipping_order_item")
public class SyShippingOrderItem implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** the shipping order */
    private String syShippingOrderItemId;
    /** 成衣 or 面料 */
    @Excel(name = "成衣或者面料", width = 15)
    private String readyFabric;
    /** the packing list and its item ids (comma separated) the line was taken from */
    private String tailoringFabricId;
    private String tailoringFabricItemId;
    @Excel(name = "款号", width = 15)
    private String styleNumber;
    @Excel(name = "数量", width = 15)
    private BigDecimal number;
    @Excel(name = "小PO", width = 15)
    private String smailPo;
    @Excel(name = "箱数", width = 15)
    private BigDecimal boxNumber;
    @Excel(name = "毛重", width = 15)
    private BigDecimal grossWeight;
    @Excel(name = "净重", width = 15)
    private BigDecimal netWeight;
    @Excel(name = "分销点", width = 15)
    private String distributionPoint;
    @Excel(name = "体积", width = 15)
    private BigDecimal volume;
    @Excel(name = "预发货日期", width = 15)
    private String preShipmentDate;
    @Excel(name = "采购/委外订单号", width = 20)
    private String purchaseOutsourcingOrderNo;
    @Excel(name = "单价", width = 15)
    private BigDecimal unitPrice;
    private String delFlag;
}

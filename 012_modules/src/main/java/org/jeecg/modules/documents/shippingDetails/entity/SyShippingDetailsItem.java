/*
 * Maps one shipping-details line, tied to its header by shippingDetailsId and to an order data
 * line by syOrderDataItemId. The second group of columns is shared with the packing lists that
 * draw on the line.
 */
package org.jeecg.modules.documents.shippingDetails.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import lombok.experimental.Accessors;
import org.springframework.format.annotation.DateTimeFormat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * sy_shipping_details_item: 出运明细 lines (its fields are the ones its callers read and write)
 */
@Data
@Accessors(chain = true)
@TableName("sy_shipping_details_item")
public class SyShippingDetailsItem implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**
     * submitStatus, sort and isReference are Integer and can be null on rows that never set them,
     * so unboxing them without a check can throw.
     */
    private Integer submitStatus;
    private String account;
    private String itemNumber;
    private String inventoryName;
    private String inventoryCode;
    private Integer sort;
    private String shippingDetailsId;
    /**
     * shipmentQuantity, surplusQuantity and excessQuantity are BigDecimal. Compare them with
     * compareTo, since 5.0 and 5.00 differ under equals.
     */
    private BigDecimal shipmentQuantity;
    private String syOrderDataItemId;
    private String ompoAccount;
    private String elementsId;
    private BigDecimal surplusQuantity;
    private String materialComposition;
    private String isTc;

    // read and written by the packing lists (spapl, splfi) that draw on these lines
    private BigDecimal excessQuantity;
    private Integer isReference;
    private String groupId;
    private String size;
    private String orderNumber;
    private String customerAbbreviation;
    private String smallPo;
    private String distributionPoint;
    private String purOrSubOrder;
    /**
     * factoryUnitPrice is text, unlike the numeric quantities, so it must be parsed before any
     * arithmetic.
     */
    private String factoryUnitPrice;
    private String salesman;
    private String salesDepartment;
    private String ompoId;
    private String ompoIdItem;
    /**
     * preDeliveryDate travels as yyyy-MM-dd in GMT+8 in JSON and forms, so any time of day is
     * dropped.
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date preDeliveryDate;
}

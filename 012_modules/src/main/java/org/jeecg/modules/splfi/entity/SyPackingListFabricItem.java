package org.jeecg.modules.splfi.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * sy_packing_list_fabric_item: the lines of a fabric packing list, each taken from a shipping
 * detail line (the fields its callers read and write)
 */
@Data
@TableName("sy_packing_list_fabric_item")
public class SyPackingListFabricItem implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String syPackingListFabricId;
    private String syShippingDetailsItemId;
    private String groupId;
    private String itemNumber;
    private String inventoryName;
    private BigDecimal inventoryQuantity;
    private BigDecimal remainingQuantity;
    private String orderNumber;
    private String smallPo;
    private String distributionPoint;
    private String purOrSubOrder;
    private String factoryUnitPrice;
    private String salesman;
    private String salesDepartment;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date preDeliveryDate;
    private String delFlag;

    /** above 0: a line added in the edit form, inserted instead of updated */
    @TableField(exist = false)
    private Integer isAdd;
}

package org.jeecg.modules.documents.orderData.entity;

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
 * sy_order_data_item: 订单数据 lines (its fields are the ones its callers read and write)
 */
@Data
@Accessors(chain = true)
@TableName("sy_order_data_item")
public class SyOrderDataItem implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private BigDecimal surplusNum;
    private BigDecimal quantity;
    private String syOrderDataId;
    private String itemNumber;
    private String inventoryName;
    /** brought by the sales order pull, read by the shipping details */
    private String inventoryCode;
}

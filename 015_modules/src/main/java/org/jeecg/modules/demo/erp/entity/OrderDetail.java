/*
 * Maps one erp_order_detail row naming a goodsId with quantity and a BigDecimal price. Lombok
 * generates the accessors, and MyBatis-Plus assigns the id on insert when it is empty.
 */
package org.jeecg.modules.demo.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/** 订单详情: a line of an order (orderId is the order's id) */
@Data
@TableName("erp_order_detail")
public class OrderDetail {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String orderId;
    private String goodsId;
    private Integer quantity;
    private BigDecimal price;
    private String createBy;
    private Date createTime;
}

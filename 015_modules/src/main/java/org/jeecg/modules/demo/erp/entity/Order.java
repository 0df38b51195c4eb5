/*
 * Maps one erp_order row with orderCode, userId, a BigDecimal amount and status text. Lombok
 * generates the accessors, and MyBatis-Plus fills an empty id on insert.
 */
package org.jeecg.modules.demo.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/** 订单信息 */
@Data
@TableName("erp_order")
public class Order {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String orderCode;
    private String userId;
    private BigDecimal amount;
    private String status;
    private String createBy;
    private Date createTime;
}

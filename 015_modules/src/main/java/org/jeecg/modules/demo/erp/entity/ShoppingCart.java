/*
 * Maps one erp_shopping_cart row linking a userId and goodsId with a quantity. Lombok generates
 * the accessors, and MyBatis-Plus fills an empty id on insert.
 */
package org.jeecg.modules.demo.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/** 购物车 */
@Data
@TableName("erp_shopping_cart")
public class ShoppingCart {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String userId;
    private String goodsId;
    private Integer quantity;
    private String createBy;
    private Date createTime;
}

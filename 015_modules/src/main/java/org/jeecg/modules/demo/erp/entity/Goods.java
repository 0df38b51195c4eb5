/*
 * Maps one erp_goods row holding name, categoryId, a BigDecimal price and an Integer stock count.
 * Lombok generates the accessors, and MyBatis-Plus fills an empty id on insert.
 */
package org.jeecg.modules.demo.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.math.BigDecimal;
import java.util.Date;

/** 商品 */
@Data
@TableName("erp_goods")
public class Goods {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String categoryId;
    private String name;
    private BigDecimal price;
    private Integer stock;
    private String createBy;
    private Date createTime;
}

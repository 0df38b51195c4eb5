/*
 * Maps one row of smartmall_cart, a product held in a user's cart. Lombok supplies the accessors.
 * Every key is an Integer.
 */
package org.jeecg.modules.mall.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: smartmall_cart, a product a mall user has put in the cart
 */
@Data
@TableName("smartmall_cart")
@ApiModel(value = "smartmall_cart对象", description = "smartmall_cart")
public class SmartmallCart implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With IdType.AUTO the database assigns id, so it is null before insert and MyBatis-Plus fills
     * it from the generated key.
     */
    @TableId(type = IdType.AUTO)
    @ApiModelProperty(value = "id")
    private Integer id;

    @Excel(name = "用户表的用户ID", width = 15)
    @ApiModelProperty(value = "用户表的用户ID")
    private Integer userId;
    @Excel(name = "商品表的商品ID", width = 15)
    @ApiModelProperty(value = "商品表的商品ID")
    private Integer goodsId;
    /**
     * productId names the exact variant, and goodsId names its parent goods.
     */
    @Excel(name = "商品货品表的货品ID", width = 15)
    @ApiModelProperty(value = "商品货品表的货品ID")
    private Integer productId;
    @Excel(name = "商品名称", width = 15)
    @ApiModelProperty(value = "商品名称")
    private String goodsName;
    /**
     * price and goodsName are stored in the cart row itself, so they keep the values written with
     * it.
     */
    @Excel(name = "商品货品的价格", width = 15)
    @ApiModelProperty(value = "商品货品的价格")
    private BigDecimal price;
    /**
     * For example, number 3 at price 4.50 comes to 13.50 for this line.
     */
    @Excel(name = "商品货品的数量", width = 15)
    @ApiModelProperty(value = "商品货品的数量")
    private Integer number;
}

/*
 * Maps one row of smartmall_goods_product, a variant of a goods. The key comes from the database,
 * and Lombok supplies the accessors.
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
 * @Description: smartmall_goods_product, a sellable variant of a goods; salary is the seller's
 * commission a unit (a negative salary means no commission, see SmartmallGoodsController.pageCanShare)
 */
@Data
@TableName("smartmall_goods_product")
@ApiModel(value = "smartmall_goods_product对象", description = "smartmall_goods_product")
public class SmartmallGoodsProduct implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * With IdType.AUTO the database assigns id on insert.
     */
    @TableId(type = IdType.AUTO)
    @ApiModelProperty(value = "id")
    private Integer id;

    @Excel(name = "商品表的商品ID", width = 15)
    @ApiModelProperty(value = "商品表的商品ID")
    private Integer goodsId;
    @Excel(name = "商品规格", width = 15)
    @ApiModelProperty(value = "商品规格")
    private String specifications;
    @Excel(name = "商品货品价格", width = 15)
    @ApiModelProperty(value = "商品货品价格")
    private BigDecimal price;
    /**
     * number is an Integer count for this variant.
     */
    @Excel(name = "商品货品数量", width = 15)
    @ApiModelProperty(value = "商品货品数量")
    private Integer number;
    /**
     * salary is a BigDecimal, so per-unit commissions stay exact, for example 1.50 a unit over 4
     * units is 6.00.
     */
    @Excel(name = "销售提成", width = 15)
    @ApiModelProperty(value = "销售提成")
    private BigDecimal salary;
    /**
     * deleted is a plain Integer column with no annotation here.
     */
    @Excel(name = "逻辑删除", width = 15)
    @ApiModelProperty(value = "逻辑删除")
    private Integer deleted;
}

/*
 * Maps one row of xh_out_order_item: a goods code and a quantity, tied to a header row through
 * orderId. Lombok supplies the accessors and equality, and the @Excel titles name the spreadsheet
 * columns used when these rows are imported or exported.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 出库单明细
 */
@Data
@TableName("xh_out_order_item")
public class XhOutOrderItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus assigns a generated id on insert when this is null, so callers need not set it.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**出库单id*/
    @Excel(name = "出库单id", width = 15)
    private String orderId;
    /**货品编码*/
    @Excel(name = "货品编码", width = 15)
    private String sku;
    /**数量*/
    @Excel(name = "数量", width = 15)
    private Integer qty;
}

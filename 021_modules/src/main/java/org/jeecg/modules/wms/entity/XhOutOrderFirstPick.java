/*
 * Maps one row of xh_out_order_first_pick, holding an order number, a pallet code and a quantity.
 * Lombok @Data generates the accessors, equals, hashCode and toString, and each @Excel annotation
 * gives the column title used for spreadsheet import and export.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 一次下架
 */
@Data
@TableName("xh_out_order_first_pick")
public class XhOutOrderFirstPick implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID has MyBatis-Plus fill this key from its identifier generator at insert time when
     * the field is still null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**单号*/
    @Excel(name = "单号", width = 15)
    private String orderNo;
    /**托盘码*/
    @Excel(name = "托盘码", width = 15)
    private String palletCode;
    /**数量*/
    @Excel(name = "数量", width = 15)
    private Integer qty;
}

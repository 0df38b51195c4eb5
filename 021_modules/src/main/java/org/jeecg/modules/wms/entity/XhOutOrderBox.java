/*
 * Maps xh_out_order_box rows, each tying one box code to an order number, so an order with several
 * boxes has several rows.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 出库单料箱
 */
@Data
@TableName("xh_out_order_box")
public class XhOutOrderBox implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Generated by MyBatis-Plus on insert if it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**单号*/
    @Excel(name = "单号", width = 15)
    private String orderNo;
    /**箱码*/
    @Excel(name = "箱码", width = 15)
    private String boxCode;
}

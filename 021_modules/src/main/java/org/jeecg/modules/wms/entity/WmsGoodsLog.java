/*
 * Maps wms_goods_log rows: a sku, an operation string and an Integer quantity, with no container
 * or location recorded on the row.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 货品日志
 */
@Data
@TableName("wms_goods_log")
public class WmsGoodsLog implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * String key, generated by MyBatis-Plus on insert if it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**货品编码*/
    @Excel(name = "货品编码", width = 15)
    private String sku;
    /**操作*/
    @Excel(name = "操作", width = 15)
    private String operation;
    /**数量*/
    @Excel(name = "数量", width = 15)
    private Integer qty;
}

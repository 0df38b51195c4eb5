/*
 * Maps wms_stock_loc_sku rows: an Integer quantity tagged with warehouse, location, pallet, box,
 * sku, goods name and batch. ViewWmsStockLocSku carries the same fields from a view. The goods
 * name is stored as a column on this row as well as on WmsGoods.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 库位货品库存
 */
@Data
@TableName("wms_stock_loc_sku")
public class WmsStockLocSku implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus fills this String id on insert when it is null, and no other field here is a
     * key.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**仓库编码*/
    @Excel(name = "仓库编码", width = 15)
    private String wareCode;
    /**库位编码*/
    @Excel(name = "库位编码", width = 15)
    private String locCode;
    /**托盘码*/
    @Excel(name = "托盘码", width = 15)
    private String palletCode;
    /**箱码*/
    @Excel(name = "箱码", width = 15)
    private String boxCode;
    /**货品编码*/
    @Excel(name = "货品编码", width = 15)
    private String sku;
    /**货品名称*/
    @Excel(name = "货品名称", width = 15)
    private String goodsName;
    /**批次号*/
    @Excel(name = "批次号", width = 15)
    private String batchNo;
    /**数量*/
    @Excel(name = "数量", width = 15)
    private Integer qty;
}

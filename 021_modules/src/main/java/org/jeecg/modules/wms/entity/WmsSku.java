/*
 * Maps wms_sku rows: a sku code with its name and a spec string; the name field here is skuName,
 * unlike goodsName on WmsGoods.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 物料
 */
@Data
@TableName("wms_sku")
public class WmsSku implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled in by MyBatis-Plus on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**物料编码*/
    @Excel(name = "物料编码", width = 15)
    private String sku;
    /**物料名称*/
    @Excel(name = "物料名称", width = 15)
    private String skuName;
    /**规格*/
    @Excel(name = "规格", width = 15)
    private String spec;
}

/*
 * Maps wms_goods rows that hold a sku code, a goods name and a type string; the other tables here
 * refer to goods by sku, not by this id.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 货品
 */
@Data
@TableName("wms_goods")
public class WmsGoods implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus assigns it on insert when it is left null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**货品编码*/
    @Excel(name = "货品编码", width = 15)
    private String sku;
    /**货品名称*/
    @Excel(name = "货品名称", width = 15)
    private String goodsName;
    /**货品类型*/
    @Excel(name = "货品类型", width = 15)
    private String goodsType;
}

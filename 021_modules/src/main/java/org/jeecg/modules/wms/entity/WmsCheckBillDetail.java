/*
 * Maps wms_check_bill_detail rows. Each row holds one bill, container and sku, with the book
 * quantity in qty and the counted one in checkQty. Both quantities are nullable Integer wrappers,
 * while the PDA beans send Long, so a stored value must fit in int range.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 盘点单详情
 */
@Data
@TableName("wms_check_bill_detail")
public class WmsCheckBillDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus fills this String key on insert if it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**盘点单id*/
    @Excel(name = "盘点单id", width = 15)
    private String checkBillId;
    /**容器编码*/
    @Excel(name = "容器编码", width = 15)
    private String containerCode;
    /**货品编码*/
    @Excel(name = "货品编码", width = 15)
    private String sku;
    /**账面数量*/
    @Excel(name = "账面数量", width = 15)
    private Integer qty;
    /**盘点数量*/
    @Excel(name = "盘点数量", width = 15)
    private Integer checkQty;
}

/*
 * Maps wms_pallet rows: pallet code, location code and status. toLocCode is marked exist = false,
 * so MyBatis-Plus leaves it out of generated selects, inserts and updates and it never reaches the
 * table. Because it has no @Excel annotation, it is not exported either.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 托盘
 */
@Data
@TableName("wms_pallet")
public class WmsPallet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus assigns this id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**托盘码*/
    @Excel(name = "托盘码", width = 15)
    private String palletCode;
    /**库位编码*/
    @Excel(name = "库位编码", width = 15)
    private String locCode;
    /**状态*/
    @Excel(name = "状态", width = 15)
    private String status;
    /**取货目标库位, 只随请求传递*/
    @TableField(exist = false)
    private String toLocCode;
}

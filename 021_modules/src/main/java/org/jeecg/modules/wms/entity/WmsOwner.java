/*
 * Maps wms_owner rows, each pairing an owner code with an owner name, and both are exported as
 * spreadsheet columns.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 货主
 */
@Data
@TableName("wms_owner")
public class WmsOwner implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When it is left null, MyBatis-Plus fills it on insert with a generated String.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**货主编码*/
    @Excel(name = "货主编码", width = 15)
    private String ownerCode;
    /**货主名称*/
    @Excel(name = "货主名称", width = 15)
    private String ownerName;
}

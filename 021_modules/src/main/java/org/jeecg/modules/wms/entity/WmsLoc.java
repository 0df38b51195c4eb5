/*
 * Maps wms_loc rows: a location code and its status string; containers, pallets and stations refer
 * to a location by locCode.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 料格
 */
@Data
@TableName("wms_loc")
public class WmsLoc implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus generates this key on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**库位编码*/
    @Excel(name = "库位编码", width = 15)
    private String locCode;
    /**状态*/
    @Excel(name = "状态", width = 15)
    private String status;
}

/*
 * Maps wms_area rows, linking an area code and name to a warehouse through the wareCode string
 * rather than through the warehouse row id.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 库区
 */
@Data
@TableName("wms_area")
public class WmsArea implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Set it by hand, or leave it null so MyBatis-Plus assigns it on insert.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**库区编码*/
    @Excel(name = "库区编码", width = 15)
    private String areaCode;
    /**库区名称*/
    @Excel(name = "库区名称", width = 15)
    private String areaName;
    /**仓库编码*/
    @Excel(name = "仓库编码", width = 15)
    private String wareCode;
}

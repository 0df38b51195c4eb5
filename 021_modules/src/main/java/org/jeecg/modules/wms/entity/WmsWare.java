/*
 * Maps wms_ware rows, each pairing a warehouse code with its name; other entities here refer to a
 * warehouse by wareCode.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 仓库
 */
@Data
@TableName("wms_ware")
public class WmsWare implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus assigns it on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**仓库编码*/
    @Excel(name = "仓库编码", width = 15)
    private String wareCode;
    /**仓库名称*/
    @Excel(name = "仓库名称", width = 15)
    private String wareName;
}

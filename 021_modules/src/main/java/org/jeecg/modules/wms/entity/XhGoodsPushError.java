/*
 * Maps xh_goods_push_error rows, each holding a sku and the error message text recorded for that
 * sku.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 货品推送异常
 */
@Data
@TableName("xh_goods_push_error")
public class XhGoodsPushError implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * String key that MyBatis-Plus generates on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**货品编码*/
    @Excel(name = "货品编码", width = 15)
    private String sku;
    /**异常信息*/
    @Excel(name = "异常信息", width = 15)
    private String errorMsg;
}

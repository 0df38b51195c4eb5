/*
 * Maps one row of xh_sort_loc, pairing a sorting-location code with an order number. Lombok
 * generates accessors and equality, and the @Excel titles name the columns for spreadsheet import
 * and export.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 分拣位
 */
@Data
@TableName("xh_sort_loc")
public class XhSortLoc implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus generates this key on insert when it is left null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**分拣位编码*/
    @Excel(name = "分拣位编码", width = 15)
    private String locCode;
    /**单号*/
    @Excel(name = "单号", width = 15)
    private String orderNo;
}

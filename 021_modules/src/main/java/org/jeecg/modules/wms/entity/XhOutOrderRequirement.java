/*
 * Maps one header row of xh_out_order_requirement, with its number and a status kept as free text.
 * XhOutOrderRequirementServiceImpl deletes these rows together with their detail rows. @Excel
 * titles drive spreadsheet import and export.
 */
package org.jeecg.modules.wms.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: 出库需求单
 */
@Data
@TableName("xh_out_order_requirement")
public class XhOutOrderRequirement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled by MyBatis-Plus's identifier generator on insert when left null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**需求单号*/
    @Excel(name = "需求单号", width = 15)
    private String requirementNo;
    /**状态*/
    @Excel(name = "状态", width = 15)
    private String status;
}

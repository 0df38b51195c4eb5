/*
 * Maps one row of table gis_loc_history through MyBatis-Plus, with Excel headers on the user, the
 * coordinates and the time; the id is left out of sheets.
 */
package org.jeecg.modules.gis.lochistory.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 定位信息表: one located point of a user or device */
@Data
@TableName("gis_loc_history")
public class LocHistory implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "用户", width = 15)
    private String userId;
    @Excel(name = "经度", width = 15)
    private Double lng;
    @Excel(name = "纬度", width = 15)
    private Double lat;
    /**
     * locTime is a String, not a date type, so it holds the time in whatever text form the writer
     * stored.
     */
    @Excel(name = "定位时间", width = 15)
    private String locTime;
}

package org.jeecg.modules.jmreport.visual.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * 地图: a map of the big screens, its GeoJSON in data; code is the region's code.
 */
@Data
@TableName("jmreport_big_screen_map")
public class VisualMap {

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 地图名称 */
    @Excel(name = "地图名称", width = 15)
    private String name;
    /** 区域编码 */
    @Excel(name = "区域编码", width = 15)
    private String code;
    /** 地图数据 (GeoJSON) */
    @Excel(name = "地图数据", width = 30)
    private String data;
    /** 删除标志 0正常 */
    private String delFlag;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}

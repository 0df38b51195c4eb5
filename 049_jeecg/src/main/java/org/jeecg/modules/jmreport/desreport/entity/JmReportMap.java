package org.jeecg.modules.jmreport.desreport.entity;

import java.io.Serializable;
import java.util.Date;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.Data;

/**
 * A map of the report designer (table jimu_report_map): its name (region code), label and GeoJSON data.
 */
@Data
@TableName("jimu_report_map")
public class JmReportMap implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String label;
    private String name;
    /** GeoJSON */
    private String data;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
    private String delFlag;
    /** request only: "3" asks the region's outline without its sub-regions */
    @TableField(exist = false)
    private String mapType;
}

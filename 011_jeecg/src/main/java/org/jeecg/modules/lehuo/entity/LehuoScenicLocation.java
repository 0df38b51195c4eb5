/*
 * Holds one row of table lehuo_scenic_location, linked to a scenic entry through scenicId. It
 * pairs coded fields with name fields, such as city and cityName, and adds coordinates, a sort
 * order and a channel. LehuoScenicContent and LehuoScenicGuide hold this type in their in-memory
 * location field.
 */
package org.jeecg.modules.lehuo.entity;

import org.jeecgframework.poi.excel.annotation.Excel;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_scenic_location")
public class LehuoScenicLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus generates this key on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @Excel(name = "city", width = 15)
    private String city;

    @Excel(name = "cityName", width = 15)
    private String cityName;

    @Excel(name = "district", width = 15)
    private String district;

    @Excel(name = "districtName", width = 15)
    private String districtName;

    @Excel(name = "fromMe", width = 15)
    private Integer fromMe;

    /**
     * Latitude and longitude are stored as strings. Any distance or range calculation must parse
     * them first and handle null or non-numeric text.
     */
    @Excel(name = "latitude", width = 15)
    private String latitude;

    @Excel(name = "longitude", width = 15)
    private String longitude;

    @Excel(name = "province", width = 15)
    private String province;

    @Excel(name = "provinceName", width = 15)
    private String provinceName;

    @Excel(name = "scenicId", width = 15)
    private String scenicId;

    @Excel(name = "sort", width = 15)
    private Integer sort;

    @Excel(name = "channel", width = 15)
    private Integer channel;
}

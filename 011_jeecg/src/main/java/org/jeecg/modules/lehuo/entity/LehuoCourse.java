/*
 * Holds one lehuo_course row: the stored course columns plus two in-memory lists, caddies and
 * fairways. MyBatis-Plus does not map those lists to the table, so its built-in CRUD neither reads
 * nor writes them.
 */
package org.jeecg.modules.lehuo.entity;

import org.jeecgframework.poi.excel.annotation.Excel;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import lombok.Data;
import org.jeecg.common.system.vo.LoginUser;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_course")
public class LehuoCourse implements Serializable {
    private static final long serialVersionUID = 1L;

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

    @TableField(exist = false)
    private List<LoginUser> caddies;

    @Excel(name = "cityId", width = 15)
    private String cityId;

    @Excel(name = "countryId", width = 15)
    private String countryId;

    @Excel(name = "distance", width = 15)
    private Double distance;

    @TableField(exist = false)
    private List<LehuoCourseFairway> fairways;

    /**
     * Latitude and longitude are kept as strings beside the numeric distance column, so any
     * arithmetic on them needs parsing first.
     */
    @Excel(name = "latitude", width = 15)
    private String latitude;

    @Excel(name = "logo", width = 15)
    private String logo;

    @Excel(name = "longitude", width = 15)
    private String longitude;

    @Excel(name = "name", width = 15)
    private String name;

    @Excel(name = "provinceId", width = 15)
    private String provinceId;

    @Excel(name = "sortNo", width = 15)
    private Integer sortNo;

    @Excel(name = "status", width = 15)
    private Integer status;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "topFlag", width = 15)
    private Integer topFlag;
}

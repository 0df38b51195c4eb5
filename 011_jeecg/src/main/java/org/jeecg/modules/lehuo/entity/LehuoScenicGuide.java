/*
 * Holds one row of table lehuo_scenic_guide with the same fields and annotations as
 * LehuoScenicContent. The two classes share no base type, so a field added to one does not appear
 * in the other.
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
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_scenic_guide")
public class LehuoScenicGuide implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus generates this key on insert when it is null, as ASSIGN_ID requires.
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

    @Excel(name = "anchorFlag", width = 15)
    private Integer anchorFlag;

    @Excel(name = "anchorTitle", width = 15)
    private String anchorTitle;

    /**
     * This field is not a column, so saving the guide ignores it and a select leaves it null.
     */
    @TableField(exist = false)
    private LehuoScenicLocation location;

    @Excel(name = "media", width = 15)
    private String media;

    @Excel(name = "prevSort", width = 15)
    private Integer prevSort;

    @Excel(name = "scenicId", width = 15)
    private String scenicId;

    @Excel(name = "sort", width = 15)
    private Integer sort;

    @Excel(name = "title", width = 15)
    private String title;

    @Excel(name = "type", width = 15)
    private Integer type;
}

/*
 * Describes one lehuo_course_hole row: a hole's par and per-tee values, tied to a fairway by
 * fairwayId and also carrying courseId and fairwaySeq columns of its own.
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
@TableName("lehuo_course_hole")
public class LehuoCourseHole implements Serializable {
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

    /**
     * Each tee value is a String, so ordering compares text: "95" sorts after "100" because '9' is
     * greater than '1'. Parse the values before any numeric comparison.
     */
    @Excel(name = "blackTee", width = 15)
    private String blackTee;

    @Excel(name = "blueTee", width = 15)
    private String blueTee;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "fairwayId", width = 15)
    private String fairwayId;

    @Excel(name = "goldTee", width = 15)
    private String goldTee;

    /**
     * par is an Integer and is null when the column is null, so code that adds pars together must
     * handle that case.
     */
    @Excel(name = "par", width = 15)
    private Integer par;

    @Excel(name = "redTee", width = 15)
    private String redTee;

    @Excel(name = "seq", width = 15)
    private Integer seq;

    @Excel(name = "sortNo", width = 15)
    private Integer sortNo;

    @Excel(name = "status", width = 15)
    private Integer status;

    @Excel(name = "whiteTee", width = 15)
    private String whiteTee;

    /**
     * courseId and fairwaySeq sit beside fairwayId as separate columns, and nothing in this class
     * keeps them consistent with the fairway row.
     */
    @Excel(name = "courseId", width = 15)
    private String courseId;

    @Excel(name = "fairwaySeq", width = 15)
    private Integer fairwaySeq;
}

/*
 * Maps lehuo_pk_las: a row numbered by seq with a point value, integer flags named doubleKillFlag,
 * scoreBestFlag, scoreWorstFlag, scoreMultiFlag and scorePlusFlag, and a delFlag. Lists of these
 * rows are attached to LehuoPkTemp through its non-column lass field.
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
@TableName("lehuo_pk_las")
public class LehuoPkLas implements Serializable {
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
     * Each flag is a nullable Integer with no allowed range set here, and a value that was never
     * set reads as null, not zero.
     */
    @Excel(name = "doubleKillFlag", width = 15)
    private Integer doubleKillFlag;

    @Excel(name = "point", width = 15)
    private Integer point;

    @Excel(name = "scoreBestFlag", width = 15)
    private Integer scoreBestFlag;

    @Excel(name = "scoreMultiFlag", width = 15)
    private Integer scoreMultiFlag;

    @Excel(name = "scorePlusFlag", width = 15)
    private Integer scorePlusFlag;

    @Excel(name = "scoreWorstFlag", width = 15)
    private Integer scoreWorstFlag;

    @Excel(name = "seq", width = 15)
    private Integer seq;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;
}

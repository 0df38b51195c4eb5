/*
 * Maps one row of lehuo_match_pk, which stores a matchId and three string references, lasId,
 * ruleId and tempId. Each reference is paired with an in-memory object of the matching type that
 * MyBatis-Plus never reads or writes.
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
@TableName("lehuo_match_pk")
public class LehuoMatchPk implements Serializable {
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
     * Callers set this after loading. Changing this object does not change lasId, and saving the
     * entity persists only the id string.
     */
    @TableField(exist = false)
    private LehuoPkLas las;

    @Excel(name = "lasId", width = 15)
    private String lasId;

    @Excel(name = "matchId", width = 15)
    private String matchId;

    /**
     * Same split as las: the object is kept only in memory, and ruleId is what is stored.
     */
    @TableField(exist = false)
    private LehuoPkRule rule;

    @Excel(name = "ruleId", width = 15)
    private String ruleId;

    @TableField(exist = false)
    private LehuoPkTemp temp;

    @Excel(name = "tempId", width = 15)
    private String tempId;
}

/*
 * Maps one row of cba_subject, which can form a hierarchy through pid and hasChild and carries
 * title, category, sort, count, deleted, defendantFlag and plaintiffFlag. related is stored as a
 * JSON array through JacksonTypeHandler, which is why the table annotation enables autoResultMap.
 * The transient children list holds nested CbaSubject objects for building a tree in memory or
 * JSON.
 */
package org.jeecg.modules.lehuo.entity;

import org.jeecgframework.poi.excel.annotation.Excel;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.JacksonTypeHandler;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName(value = "cba_subject", autoResultMap = true)
public class CbaSubject implements Serializable {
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

    @Excel(name = "category", width = 15)
    private String category;

    /**
     * exist = false means children never reaches SQL, and a loaded subject has it null until code
     * assembles the tree.
     */
    @TableField(exist = false)
    private List<CbaSubject> children;

    /**
     * count is a stored Integer column, not computed in this class, so it changes only when code
     * writes it.
     */
    @Excel(name = "count", width = 15)
    private Integer count;

    /**
     * defendantFlag and plaintiffFlag are separate Integers, so one subject can have both set,
     * either set or neither set.
     */
    @Excel(name = "defendantFlag", width = 15)
    private Integer defendantFlag;

    @Excel(name = "hasChild", width = 15)
    private String hasChild;

    @Excel(name = "pid", width = 15)
    private String pid;

    @Excel(name = "plaintiffFlag", width = 15)
    private Integer plaintiffFlag;

    /**
     * related is saved as JSON array text and comes back as a List<String> only because
     * autoResultMap is on.
     */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> related;

    @Excel(name = "sort", width = 15)
    private Integer sort;

    @Excel(name = "title", width = 15)
    private String title;

    /**
     * deleted is an ordinary Integer column with no logical-delete annotation in this class.
     */
    @Excel(name = "deleted", width = 15)
    private Integer deleted;
}

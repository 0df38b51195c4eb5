/*
 * Maps one row of cba_video_chapter, a titled span of a video given by videoId. The span has
 * startTime and endTime text, start and end images, description, team, deleted marker, and two
 * JSON list columns, subjectIds and tags. The transient subjects and video fields hold the
 * resolved CbaSubject and CbaFile objects, and autoResultMap lets the JSON lists be read back as
 * lists.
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
@TableName(value = "cba_video_chapter", autoResultMap = true)
public class CbaVideoChapter implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    /**
     * deleted is a String here, unlike the Integer deleted fields of CbaFile, CbaFileImages and
     * CbaSubject, so comparisons against it must use text values.
     */
    @Excel(name = "deleted", width = 15)
    private String deleted;

    @Excel(name = "description", width = 15)
    private String description;

    @Excel(name = "endImage", width = 15)
    private String endImage;

    /**
     * startTime and endTime are plain Strings with no date pattern, so ordering them relies on the
     * text format stored.
     */
    @Excel(name = "endTime", width = 15)
    private String endTime;

    @Excel(name = "startImage", width = 15)
    private String startImage;

    @Excel(name = "startTime", width = 15)
    private String startTime;

    /**
     * subjectIds and tags are each stored as one JSON array text column via JacksonTypeHandler.
     */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> subjectIds;

    /**
     * subjects and video are exist = false. They stay null after a load until code fills them, and
     * only subjectIds and videoId are persisted.
     */
    @TableField(exist = false)
    private List<CbaSubject> subjects;

    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> tags;

    @Excel(name = "team", width = 15)
    private String team;

    @Excel(name = "title", width = 15)
    private String title;

    @TableField(exist = false)
    private CbaFile video;

    @Excel(name = "videoId", width = 15)
    private String videoId;
}

/*
 * Maps one row of cba_reporter, built around reporter, listener and messenger strings, an action,
 * caption references, text content and related ids for a videoId. Six transient fields carry
 * resolved objects only in memory and JSON: actionInfo, listenerInfo, messengerInfo, reporterInfo,
 * captions and video. The event list is also transient. None of the fields carries @Excel.
 */
package org.jeecg.modules.lehuo.entity;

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
import org.jeecg.modules.lehuo.handler.CommaListTypeHandler;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * autoResultMap = true is required because two columns use type handlers. Without it, selects
 * would return captionIds and related unconverted.
 */
@Data
@TableName(value = "cba_reporter", autoResultMap = true)
public class CbaReporter implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    private String action;

    /**
     * captionIds is converted by CommaListTypeHandler, while related below uses
     * JacksonTypeHandler, so the two list columns in this table are stored in different text
     * encodings and cannot be swapped.
     */
    @TableField(typeHandler = CommaListTypeHandler.class)
    private List<String> captionIds;

    private String captionText;

    @TableField(exist = false)
    private List<CbaFileCaption> captions;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private String listener;

    private String messenger;

    private String reporter;

    private String videoId;

    /**
     * Each *Info field is exist = false and typed CbaSubject. It is null after a load until code
     * resolves the matching string field, and only that string is saved.
     */
    @TableField(exist = false)
    private CbaSubject actionInfo;

    private String captionStartTime;

    private String content;

    private String description;

    /**
     * event is transient, so it reaches JSON output but is never stored.
     */
    @TableField(exist = false)
    private List<String> event;

    @TableField(exist = false)
    private CbaSubject listenerInfo;

    @TableField(exist = false)
    private CbaSubject messengerInfo;

    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> related;

    @TableField(exist = false)
    private CbaSubject reporterInfo;

    @TableField(exist = false)
    private CbaFile video;
}

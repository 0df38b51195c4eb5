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

    private String deleted;

    private String description;

    private String endImage;

    private String endTime;

    private String startImage;

    private String startTime;

    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> subjectIds;

    @TableField(exist = false)
    private List<CbaSubject> subjects;

    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> tags;

    private String team;

    private String title;

    @TableField(exist = false)
    private CbaFile video;

    private String videoId;
}

package org.jeecg.modules.lehuo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("cba_file_caption")
public class CbaFileCaption implements Serializable {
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

    private String editorText;

    private String endTime;

    private Integer flag;

    @TableField(exist = false)
    private List<String> groupCaptionIds;

    @TableField(exist = false)
    private List<CbaFileCaption> groupCaptions;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date happenTime;

    private Integer idx;

    private String screenshot;

    private String screenshotSonPath;

    private String screenshotVideoTime;

    private String startTime;

    @TableField(exist = false)
    private List<CbaSubjectCaption> subjectCaptions;

    private String title;

    private String titleGroup;

    private String videoId;

    @TableField(exist = false)
    private CbaFile video;
}

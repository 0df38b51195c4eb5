/*
 * Maps one row of cba_file_caption, with start and end text, editor text, a title and title group,
 * an index, screenshot fields and the videoId it belongs to. Four fields are transient:
 * groupCaptionIds, groupCaptions, subjectCaptions and video. They carry related objects in memory
 * and JSON but are never read from or written to the table. There is no typeHandler field here, so
 * the table annotation needs no autoResultMap.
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

    @Excel(name = "editorText", width = 15)
    private String editorText;

    /**
     * endTime and startTime are plain Strings, not Dates, so no date pattern is applied. Any
     * ordering or parsing of them depends on the text format callers store.
     */
    @Excel(name = "endTime", width = 15)
    private String endTime;

    @Excel(name = "flag", width = 15)
    private Integer flag;

    @TableField(exist = false)
    private List<String> groupCaptionIds;

    /**
     * groupCaptions is a list of this same class, so one caption can carry others in memory. Being
     * exist = false, it is empty or null after a load until code fills it.
     */
    @TableField(exist = false)
    private List<CbaFileCaption> groupCaptions;

    @Excel(name = "happenTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date happenTime;

    /**
     * idx is stored as an Integer and may be null, so code that sorts by it must handle the null
     * case.
     */
    @Excel(name = "idx", width = 15)
    private Integer idx;

    @Excel(name = "screenshot", width = 15)
    private String screenshot;

    @Excel(name = "screenshotSonPath", width = 15)
    private String screenshotSonPath;

    @Excel(name = "screenshotVideoTime", width = 15)
    private String screenshotVideoTime;

    @Excel(name = "startTime", width = 15)
    private String startTime;

    @TableField(exist = false)
    private List<CbaSubjectCaption> subjectCaptions;

    @Excel(name = "title", width = 15)
    private String title;

    @Excel(name = "titleGroup", width = 15)
    private String titleGroup;

    @Excel(name = "videoId", width = 15)
    private String videoId;

    /**
     * The transient video holds a CbaFile object next to the persisted videoId string. Only
     * videoId is saved.
     */
    @TableField(exist = false)
    private CbaFile video;
}

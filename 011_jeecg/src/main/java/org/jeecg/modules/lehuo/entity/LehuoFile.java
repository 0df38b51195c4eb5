/*
 * Maps a lehuo_file row: a stored file's url, type and extension, its owner, counters and flags,
 * and an upload time plus separate year and month columns.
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
@TableName("lehuo_file")
public class LehuoFile implements Serializable {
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

    @Excel(name = "ext", width = 15)
    private String ext;

    @Excel(name = "fileType", width = 15)
    private String fileType;

    @Excel(name = "flag", width = 15)
    private Integer flag;

    /**
     * The counters are boxed Integers, so loveCount + 1 on a row whose column is null throws
     * NullPointerException instead of giving 1.
     */
    @Excel(name = "loveCount", width = 15)
    private Integer loveCount;

    @Excel(name = "shareCount", width = 15)
    private Integer shareCount;

    @Excel(name = "status", width = 15)
    private Integer status;

    /**
     * Exported cells and JSON both use the yyyy-MM-dd HH:mm:ss pattern. JSON renders the time in
     * GMT+8, while the spreadsheet text carries no zone.
     */
    @Excel(name = "uploadTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date uploadTime;

    @Excel(name = "url", width = 15)
    private String url;

    /**
     * month and year are stored apart from uploadTime and nothing here derives them, so changing
     * uploadTime does not update them.
     */
    @Excel(name = "month", width = 15)
    private Integer month;

    @Excel(name = "year", width = 15)
    private Integer year;

    @Excel(name = "delFlag", width = 15)
    private Integer delFlag;

    @Excel(name = "recFlag", width = 15)
    private Integer recFlag;

    @Excel(name = "topFlag", width = 15)
    private Integer topFlag;

    @Excel(name = "userId", width = 15)
    private String userId;
}

/*
 * Maps one row of cba_subject_caption, linking a subjectId and fileId to a list of captionIds with
 * an idx and captionText. captionIds goes through CommaListTypeHandler, the same handler
 * CbaReporter uses. The transient captions and subject fields hold the resolved CbaFileCaption and
 * CbaSubject objects.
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
import org.jeecg.modules.lehuo.handler.CommaListTypeHandler;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * autoResultMap = true lets CommaListTypeHandler also run on selects, so captionIds is read back
 * as a list rather than left null.
 */
@Data
@TableName(value = "cba_subject_caption", autoResultMap = true)
public class CbaSubjectCaption implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @TableField(typeHandler = CommaListTypeHandler.class)
    private List<String> captionIds;

    /**
     * captions is exist = false and is not filled by MyBatis-Plus. It holds objects matching
     * captionIds only when code sets them.
     */
    @TableField(exist = false)
    private List<CbaFileCaption> captions;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @Excel(name = "subjectId", width = 15)
    private String subjectId;

    @Excel(name = "captionText", width = 15)
    private String captionText;

    @Excel(name = "fileId", width = 15)
    private String fileId;

    /**
     * idx is a stored Integer that may be null.
     */
    @Excel(name = "idx", width = 15)
    private Integer idx;

    @TableField(exist = false)
    private CbaSubject subject;
}

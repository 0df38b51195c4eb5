/*
 * Maps one row of cba_file_log. Each row records one operation on a file: its type and result
 * text, an error message and remark, and the file's name, extension, type, size, current path and
 * the previous path in oldFilePath. Apart from the generated id and the audit columns, every field
 * is exported to Excel.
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
@TableName("cba_file_log")
public class CbaFileLog implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    /**
     * errorMessage is free text with no length limit set in this class, so the column width in the
     * database decides what fits.
     */
    @Excel(name = "errorMessage", width = 15)
    private String errorMessage;

    @Excel(name = "fileExt", width = 15)
    private String fileExt;

    @Excel(name = "fileName", width = 15)
    private String fileName;

    @Excel(name = "filePath", width = 15)
    private String filePath;

    /**
     * fileSize is Long, so sizes above the Integer limit of 2,147,483,647 bytes (about 2 GiB) are
     * stored without overflow.
     */
    @Excel(name = "fileSize", width = 15)
    private Long fileSize;

    @Excel(name = "fileType", width = 15)
    private String fileType;

    /**
     * oldFilePath sits beside filePath so that one row can describe a move or rename. It may be
     * null for operations that leave the path unchanged.
     */
    @Excel(name = "oldFilePath", width = 15)
    private String oldFilePath;

    @Excel(name = "operationResult", width = 15)
    private String operationResult;

    @Excel(name = "operationType", width = 15)
    private String operationType;

    @Excel(name = "remark", width = 15)
    private String remark;
}

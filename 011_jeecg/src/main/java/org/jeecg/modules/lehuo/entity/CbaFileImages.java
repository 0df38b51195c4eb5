/*
 * Maps one row of cba_file_images, which describes a single image tied to a file by fileId. The
 * row records its index, page, sprite index and video time, its size and grid layout (cols and
 * rows), numeric image measures, three 64-bit hash values, paths, a url and text content. No field
 * is transient or uses a typeHandler, so every field maps straight to a column.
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
@TableName("cba_file_images")
public class CbaFileImages implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    private String updateBy;

    @Excel(name = "colorComplexity", width = 15)
    private Double colorComplexity;

    @Excel(name = "cols", width = 15)
    private Integer cols;

    @Excel(name = "content", width = 15)
    private String content;

    @Excel(name = "contentFlag", width = 15)
    private Integer contentFlag;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @Excel(name = "deleted", width = 15)
    private Integer deleted;

    @Excel(name = "dhash", width = 15)
    private Long dhash;

    @Excel(name = "edgeVariance", width = 15)
    private Double edgeVariance;

    /**
     * fileId is a plain String column with no mapped object beside it, so callers that need the
     * owning record must load it themselves.
     */
    @Excel(name = "fileId", width = 15)
    private String fileId;

    @Excel(name = "fileMd5", width = 15)
    private String fileMd5;

    @Excel(name = "height", width = 15)
    private Integer height;

    /**
     * imageIndex, pageNo, spriteIndex and videoTime are Integers and may each be null for image
     * types that do not use them.
     */
    @Excel(name = "imageIndex", width = 15)
    private Integer imageIndex;

    @Excel(name = "imageType", width = 15)
    private String imageType;

    @Excel(name = "intervalSeconds", width = 15)
    private Integer intervalSeconds;

    @Excel(name = "lowSatRatio", width = 15)
    private Double lowSatRatio;

    @Excel(name = "pageNo", width = 15)
    private Integer pageNo;

    @Excel(name = "path", width = 15)
    private String path;

    @Excel(name = "phash", width = 15)
    private Long phash;

    /**
     * The column name is wrapped in backticks, as MySQL quotes identifiers, so that SQL generated
     * by MyBatis-Plus does not read it as the keyword ROWS.
     */
    @Excel(name = "rows", width = 15)
    @TableField("`rows`")
    private Integer rows;

    /**
     * The three hash fields are Long values of 64 bits, matching the same-named fields on CbaFile.
     */
    @Excel(name = "simhash", width = 15)
    private Long simhash;

    @Excel(name = "sonPath", width = 15)
    private String sonPath;

    @Excel(name = "spriteIndex", width = 15)
    private Integer spriteIndex;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @Excel(name = "videoTime", width = 15)
    private Integer videoTime;

    @Excel(name = "width", width = 15)
    private Integer width;

    @Excel(name = "url", width = 15)
    private String url;
}

package org.jeecg.modules.lehuo.entity;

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

    private Double colorComplexity;

    private Integer cols;

    private String content;

    private Integer contentFlag;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private Integer deleted;

    private Long dhash;

    private Double edgeVariance;

    private String fileId;

    private String fileMd5;

    private Integer height;

    private Integer imageIndex;

    private String imageType;

    private Integer intervalSeconds;

    private Double lowSatRatio;

    private Integer pageNo;

    private String path;

    private Long phash;

    @TableField("`rows`")
    private Integer rows;

    private Long simhash;

    private String sonPath;

    private Integer spriteIndex;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    private Integer videoTime;

    private Integer width;

    private String url;
}

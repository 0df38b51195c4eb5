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
@TableName(value = "cba_file", autoResultMap = true)
public class CbaFile implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    private String aiCategory;

    private String aiSummary;

    private String aiTags;

    private String aliasName;

    private Boolean archived;

    private String author;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date buildTime;

    private Integer buildTimeFlag;

    private String captionFilePath;

    private Integer captionFlag;

    private String captions;

    @TableField(exist = false)
    private List<CbaFileCategory> categories;

    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> categoryIds;

    private String channel;

    private Double colorComplexity;

    private Double colorPenalty;

    private Double comprehensiveScore;

    private String content;

    private Integer contentFlag;

    private Integer contentLength;

    private String cover;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private Integer deleted;

    private Long dhash;

    private Double dhashSimilarity;

    private Long duration;

    private String durationText;

    private Double edgeVariance;

    private String ext;

    private String fileMd5;

    private Double gpsLatitude;

    private Double gpsLongitude;

    private Integer hammingDistance;

    private Integer handleFlag;

    private Integer height;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date lastViewTime;

    private Integer loveFlag;

    private Double lowSatRatio;

    private String metadata;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date modifyTime;

    private String name;

    private String normalizedName;

    private Integer optimizeFlag;

    private String parentId;

    private String path;

    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> personIds;

    @TableField(exist = false)
    private List<CbaSubject> persons;

    private Long phash;

    private Double phashSimilarity;

    private String rawMd5;

    private Long simhash;

    private Double simhashSimilarity;

    private Double similarityScore;

    private String similarityType;

    private Long size;

    private String sizeText;

    private String smartSummary;

    private String sonCover;

    private String sonPath;

    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> tags;

    private Integer thresholdUsed;

    private String todoStatus;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date todoTime;

    private String type;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    private Integer versionCount;

    private String versionNote;

    private String versionNumber;

    private String versionNumberStr;

    private Integer width;

    private String related;

    private Integer star;
}

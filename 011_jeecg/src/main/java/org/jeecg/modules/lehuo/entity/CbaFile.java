/*
 * Maps one row of cba_file, the widest record in this package, holding names, paths, sizes,
 * durations, numeric image measures, hash values, flags, text content and version fields. Three
 * list columns (categoryIds, personIds, tags) are stored as JSON text through JacksonTypeHandler.
 * Two further lists, categories and persons, carry whole CbaFileCategory and CbaSubject objects
 * only in memory and in JSON. Fields with @Excel become spreadsheet columns for jeecg import or
 * export, while the audit columns do not.
 */
package org.jeecg.modules.lehuo.entity;

import org.jeecgframework.poi.excel.annotation.Excel;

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

/**
 * autoResultMap = true makes MyBatis-Plus build a result map that also applies the
 * JacksonTypeHandler on selects; without it the three JSON list columns would be written correctly
 * but not turned back into lists when read.
 */
@Data
@TableName(value = "cba_file", autoResultMap = true)
public class CbaFile implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Assigned by MyBatis-Plus on insert when left null; stored and passed around as a String.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    @Excel(name = "aiCategory", width = 15)
    private String aiCategory;

    @Excel(name = "aiSummary", width = 15)
    private String aiSummary;

    @Excel(name = "aiTags", width = 15)
    private String aiTags;

    @Excel(name = "aliasName", width = 15)
    private String aliasName;

    @Excel(name = "archived", width = 15)
    private Boolean archived;

    @Excel(name = "author", width = 15)
    private String author;

    /**
     * The format attribute gives spreadsheet cells the same yyyy-MM-dd HH:mm:ss pattern that JSON
     * and request binding use, so a value exported and imported again parses the same way.
     */
    @Excel(name = "buildTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date buildTime;

    @Excel(name = "buildTimeFlag", width = 15)
    private Integer buildTimeFlag;

    @Excel(name = "captionFilePath", width = 15)
    private String captionFilePath;

    @Excel(name = "captionFlag", width = 15)
    private Integer captionFlag;

    @Excel(name = "captions", width = 15)
    private String captions;

    /**
     * exist = false keeps categories out of every generated SQL statement, so after a load it
     * stays null until code sets it. It still appears in JSON output.
     */
    @TableField(exist = false)
    private List<CbaFileCategory> categories;

    /**
     * Stored in one column as a JSON array string, so the list ["a","b"] is saved as the text
     * ["a","b"]. A null list is not a JSON array and should not be treated as one when reading or
     * writing.
     */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> categoryIds;

    @Excel(name = "channel", width = 15)
    private String channel;

    @Excel(name = "colorComplexity", width = 15)
    private Double colorComplexity;

    @Excel(name = "colorPenalty", width = 15)
    private Double colorPenalty;

    @Excel(name = "comprehensiveScore", width = 15)
    private Double comprehensiveScore;

    @Excel(name = "content", width = 15)
    private String content;

    @Excel(name = "contentFlag", width = 15)
    private Integer contentFlag;

    @Excel(name = "contentLength", width = 15)
    private Integer contentLength;

    @Excel(name = "cover", width = 15)
    private String cover;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @Excel(name = "deleted", width = 15)
    private Integer deleted;

    /**
     * dhash, phash and simhash are Long, so each holds a signed 64-bit value. A value with the top
     * bit set reads back as a negative number.
     */
    @Excel(name = "dhash", width = 15)
    private Long dhash;

    @Excel(name = "dhashSimilarity", width = 15)
    private Double dhashSimilarity;

    /**
     * duration and size are Long, so values past the Integer limit of 2,147,483,647 still fit.
     */
    @Excel(name = "duration", width = 15)
    private Long duration;

    @Excel(name = "durationText", width = 15)
    private String durationText;

    @Excel(name = "edgeVariance", width = 15)
    private Double edgeVariance;

    @Excel(name = "ext", width = 15)
    private String ext;

    @Excel(name = "fileMd5", width = 15)
    private String fileMd5;

    @Excel(name = "gpsLatitude", width = 15)
    private Double gpsLatitude;

    @Excel(name = "gpsLongitude", width = 15)
    private Double gpsLongitude;

    @Excel(name = "hammingDistance", width = 15)
    private Integer hammingDistance;

    @Excel(name = "handleFlag", width = 15)
    private Integer handleFlag;

    @Excel(name = "height", width = 15)
    private Integer height;

    @Excel(name = "lastViewTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date lastViewTime;

    @Excel(name = "loveFlag", width = 15)
    private Integer loveFlag;

    @Excel(name = "lowSatRatio", width = 15)
    private Double lowSatRatio;

    @Excel(name = "metadata", width = 15)
    private String metadata;

    @Excel(name = "modifyTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date modifyTime;

    @Excel(name = "name", width = 15)
    private String name;

    @Excel(name = "normalizedName", width = 15)
    private String normalizedName;

    @Excel(name = "optimizeFlag", width = 15)
    private Integer optimizeFlag;

    @Excel(name = "parentId", width = 15)
    private String parentId;

    @Excel(name = "path", width = 15)
    private String path;

    /**
     * personIds uses the same JSON-array column encoding as categoryIds. The matching CbaSubject
     * objects live only in the transient persons list below.
     */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> personIds;

    @TableField(exist = false)
    private List<CbaSubject> persons;

    @Excel(name = "phash", width = 15)
    private Long phash;

    @Excel(name = "phashSimilarity", width = 15)
    private Double phashSimilarity;

    @Excel(name = "rawMd5", width = 15)
    private String rawMd5;

    @Excel(name = "simhash", width = 15)
    private Long simhash;

    @Excel(name = "simhashSimilarity", width = 15)
    private Double simhashSimilarity;

    @Excel(name = "similarityScore", width = 15)
    private Double similarityScore;

    @Excel(name = "similarityType", width = 15)
    private String similarityType;

    @Excel(name = "size", width = 15)
    private Long size;

    @Excel(name = "sizeText", width = 15)
    private String sizeText;

    @Excel(name = "smartSummary", width = 15)
    private String smartSummary;

    @Excel(name = "sonCover", width = 15)
    private String sonCover;

    @Excel(name = "sonPath", width = 15)
    private String sonPath;

    /**
     * Tags are stored as a JSON array string. Because of autoResultMap they come back as a
     * List<String> on read.
     */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> tags;

    @Excel(name = "thresholdUsed", width = 15)
    private Integer thresholdUsed;

    @Excel(name = "todoStatus", width = 15)
    private String todoStatus;

    @Excel(name = "todoTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date todoTime;

    @Excel(name = "type", width = 15)
    private String type;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @Excel(name = "versionCount", width = 15)
    private Integer versionCount;

    @Excel(name = "versionNote", width = 15)
    private String versionNote;

    @Excel(name = "versionNumber", width = 15)
    private String versionNumber;

    @Excel(name = "versionNumberStr", width = 15)
    private String versionNumberStr;

    @Excel(name = "width", width = 15)
    private Integer width;

    @Excel(name = "related", width = 15)
    private String related;

    @Excel(name = "star", width = 15)
    private Integer star;
}

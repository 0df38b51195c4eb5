/*
 * Maps a row of lehuo_scenic: a titled place with province, city and district codes and names, a
 * second start set of them, coordinates, a score, counters for been, like, collect and want with
 * matching flag fields, and a channel. Lists of related rows, twin places and a channel dictionary
 * entry are non-column fields filled by code, while tags is a real column stored as JSON.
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
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import lombok.Data;
import org.jeecg.common.system.vo.DictModel;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName(value = "lehuo_scenic", autoResultMap = true)
public class LehuoScenic implements Serializable {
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

    @TableField(exist = false)
    private List<LehuoScenicContent> anchorContents;

    @TableField(exist = false)
    private List<LehuoScenicGuide> anchorGuides;

    @Excel(name = "beenCount", width = 15)
    private Integer beenCount;

    @Excel(name = "beenFlag", width = 15)
    private Integer beenFlag;

    @Excel(name = "changeAreaFlag", width = 15)
    private Integer changeAreaFlag;

    @Excel(name = "changeAreaStartFlag", width = 15)
    private Integer changeAreaStartFlag;

    @Excel(name = "channel", width = 15)
    private Integer channel;

    @Excel(name = "city", width = 15)
    private String city;

    @Excel(name = "cityName", width = 15)
    private String cityName;

    @Excel(name = "cityStart", width = 15)
    private String cityStart;

    @Excel(name = "cityStartName", width = 15)
    private String cityStartName;

    @Excel(name = "collectCount", width = 15)
    private Integer collectCount;

    @Excel(name = "collectFlag", width = 15)
    private Integer collectFlag;

    @TableField(exist = false)
    private List<LehuoScenicContent> contents;

    @Excel(name = "district", width = 15)
    private String district;

    @Excel(name = "districtName", width = 15)
    private String districtName;

    @Excel(name = "districtStart", width = 15)
    private String districtStart;

    @Excel(name = "districtStartName", width = 15)
    private String districtStartName;

    /**
     * fromMe is a Double, unlike the BigDecimal coordinates, so its values are subject to
     * floating-point rounding.
     */
    @Excel(name = "fromMe", width = 15)
    private Double fromMe;

    @TableField(exist = false)
    private List<LehuoScenicGuide> guides;

    /**
     * latitude and longitude are BigDecimal so decimal degrees keep their exact digits; compare
     * them with compareTo, since equals, and so Lombok equals, treats 30.50 and 30.5 as different.
     */
    @Excel(name = "latitude", width = 15)
    private BigDecimal latitude;

    @Excel(name = "likeCount", width = 15)
    private Integer likeCount;

    @Excel(name = "likeFlag", width = 15)
    private Integer likeFlag;

    @Excel(name = "lineFlag", width = 15)
    private Integer lineFlag;

    @TableField(exist = false)
    private List<LehuoScenicLocation> locations;

    @Excel(name = "longitude", width = 15)
    private BigDecimal longitude;

    @Excel(name = "province", width = 15)
    private String province;

    @Excel(name = "provinceName", width = 15)
    private String provinceName;

    @Excel(name = "provinceStart", width = 15)
    private String provinceStart;

    @Excel(name = "provinceStartName", width = 15)
    private String provinceStartName;

    @Excel(name = "publishFlag", width = 15)
    private Integer publishFlag;

    @Excel(name = "score", width = 15)
    private BigDecimal score;

    @TableField(exist = false)
    private List<LehuoScenicScore> scores;

    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> tags;

    @Excel(name = "title", width = 15)
    private String title;

    /**
     * twins is a plain string column, while twinsScenic below is a separate non-column list, and
     * nothing here derives one from the other.
     */
    @Excel(name = "twins", width = 15)
    private String twins;

    @TableField(exist = false)
    private List<LehuoScenic> twinsScenic;

    @Excel(name = "wantCount", width = 15)
    private Integer wantCount;

    @Excel(name = "wantFlag", width = 15)
    private Integer wantFlag;

    /**
     * channelName is a DictModel, not a column; the Integer channel above is what the table
     * stores.
     */
    @TableField(exist = false)
    private DictModel channelName;
}

package org.jeecg.modules.lehuo.entity;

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

    private Integer beenCount;

    private Integer beenFlag;

    private Integer changeAreaFlag;

    private Integer changeAreaStartFlag;

    private Integer channel;

    private String city;

    private String cityName;

    private String cityStart;

    private String cityStartName;

    private Integer collectCount;

    private Integer collectFlag;

    @TableField(exist = false)
    private List<LehuoScenicContent> contents;

    private String district;

    private String districtName;

    private String districtStart;

    private String districtStartName;

    private Double fromMe;

    @TableField(exist = false)
    private List<LehuoScenicGuide> guides;

    private BigDecimal latitude;

    private Integer likeCount;

    private Integer likeFlag;

    private Integer lineFlag;

    @TableField(exist = false)
    private List<LehuoScenicLocation> locations;

    private BigDecimal longitude;

    private String province;

    private String provinceName;

    private String provinceStart;

    private String provinceStartName;

    private Integer publishFlag;

    private BigDecimal score;

    @TableField(exist = false)
    private List<LehuoScenicScore> scores;

    @TableField(typeHandler = JacksonTypeHandler.class)
    private List<String> tags;

    private String title;

    private String twins;

    @TableField(exist = false)
    private List<LehuoScenic> twinsScenic;

    private Integer wantCount;

    private Integer wantFlag;

    @TableField(exist = false)
    private DictModel channelName;
}

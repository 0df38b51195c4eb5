/*
 * Maps lehuo_party: an entry tied to a userId with bannerImage, channel, startTime, sexFlag, sort,
 * status, topFlag and viewCount, plus a non-column LoginUser. Every column except the id and audit
 * fields has an Excel column, and every timestamp uses second precision in GMT+8 for JSON.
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
import org.jeecg.common.system.vo.LoginUser;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_party")
public class LehuoParty implements Serializable {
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

    @Excel(name = "bannerImage", width = 15)
    private String bannerImage;

    @Excel(name = "channel", width = 15)
    private String channel;

    @Excel(name = "sexFlag", width = 15)
    private Integer sexFlag;

    @Excel(name = "sort", width = 15)
    private Integer sort;

    @Excel(name = "status", width = 15)
    private Integer status;

    @Excel(name = "topFlag", width = 15)
    private Integer topFlag;

    @Excel(name = "userId", width = 15)
    private String userId;

    /**
     * viewCount is a nullable Integer, so adding to a freshly loaded null value needs a default
     * first.
     */
    @Excel(name = "viewCount", width = 15)
    private Integer viewCount;

    @TableField(exist = false)
    private LoginUser user;

    /**
     * JSON shows startTime in GMT+8, so an instant at 12:00 UTC reads as 20:00.
     */
    @Excel(name = "startTime", width = 15, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date startTime;
}

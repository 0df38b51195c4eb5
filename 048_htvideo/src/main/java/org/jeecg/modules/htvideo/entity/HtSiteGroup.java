/*
 * Maps a row of ht_site_group: a channel and site name, a domain name, the jump domains held in
 * one string, an integer cloudFlare flag, statistics code and script, a status, and who created
 * and last updated the row and when.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Row of table ht_site_group.
 */
@Data
@TableName("ht_site_group")
public class HtSiteGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    private Integer id;
    private String channelName;
    private String siteName;
    private String domainName;
    private String jumpDomains;
    private Integer cloudFlare;
    private String statisticsCode;
    private String statisticsScript;
    private Integer status;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
}

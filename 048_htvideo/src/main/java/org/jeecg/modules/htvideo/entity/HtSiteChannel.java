/*
 * Maps a row of ht_site_channel, keyed by the auto-increment cid: a site name with its domain, its
 * share domain, a status, a remark, a creation time, and statistics script and codes.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Row of table ht_site_channel.
 */
@Data
@TableName("ht_site_channel")
public class HtSiteChannel implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * HtSiteChannelDomain has an Integer field with the same name, cid.
     */
    @TableId(type = IdType.AUTO)
    private Integer cid;
    private String siteName;
    private String domain;
    private Integer status;
    private String statisticsScript;
    private String statisticsCode;
    private String statisticsCode2;
    private String shareDomain;
    private String remark;
    private Date createTime;
}

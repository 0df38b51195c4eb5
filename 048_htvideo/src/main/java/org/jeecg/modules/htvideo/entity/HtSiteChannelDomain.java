/*
 * Maps a row of ht_site_channel_domain: a child domain under an integer cid, with a remark, a
 * status, a monitorFlag and a creation time.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Row of table ht_site_channel_domain.
 */
@Data
@TableName("ht_site_channel_domain")
public class HtSiteChannelDomain implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * This is the row's own auto-increment key; cid is a separate column.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;
    private Integer cid;
    private String childDomain;
    private String remark;
    private Integer status;
    private Integer monitorFlag;
    private Date createTime;
}

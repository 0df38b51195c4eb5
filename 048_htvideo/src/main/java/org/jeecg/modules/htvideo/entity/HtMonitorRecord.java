/*
 * Maps a row of ht_monitor_record: a monitored URL with its grouping, notification target and
 * remark, the latest HTTP status, delay and node counts, the availability and warning settings
 * kept as strings, a status flag, and create and update dates.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Row of table ht_monitor_record.
 */
@Data
@TableName("ht_monitor_record")
public class HtMonitorRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    private Integer id;
    private String url;
    private String gid;
    private String remark;
    private String telegramGroupId;
    /** the list filters on column httpStatus as written */
    @TableField("httpStatus")
    private String httpStatus;
    /**
     * Delay and node counts are boxed Integers, so a null column reads back as null rather than 0.
     */
    private Integer delayMs;
    private Integer nodeCount;
    private Integer nodeAvailableCount;
    private String nodeAvailability;
    private String warningAvailability;
    private String warningFrequency;
    private String httpStatusDefault;
    private Integer status;
    private Date createDate;
    private Date updateDate;
}

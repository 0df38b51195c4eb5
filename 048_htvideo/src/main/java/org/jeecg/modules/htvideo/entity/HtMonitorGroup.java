/*
 * Maps a row of ht_monitor_group, which holds only a database auto-increment id and a group name.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * Row of table ht_monitor_group.
 */
@Data
@TableName("ht_monitor_group")
public class HtMonitorGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    private Integer id;
    private String groupName;
}

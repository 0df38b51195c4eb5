/*
 * Maps a row of ht_push_servers: a host string with an integer checked flag, keyed by a database
 * auto-increment id.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * Row of table ht_push_servers.
 */
@Data
@TableName("ht_push_servers")
public class HtPushServers implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    private Integer id;
    private String host;
    private Integer checked;
}

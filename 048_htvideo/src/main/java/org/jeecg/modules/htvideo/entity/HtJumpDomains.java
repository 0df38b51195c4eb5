/*
 * Maps a row of ht_jump_domains: a domain with a port, a channelId string and an integer usefull
 * flag.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * Row of table ht_jump_domains.
 */
@Data
@TableName("ht_jump_domains")
public class HtJumpDomains implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Left null on insert; the database assigns the key and MyBatis-Plus copies it back into the
     * object.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;
    private String domain;
    private Integer port;
    private String channelId;
    private Integer usefull;
}

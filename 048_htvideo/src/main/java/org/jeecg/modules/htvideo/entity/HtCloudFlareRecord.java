/*
 * Maps one row of ht_cloud_flare_record through MyBatis-Plus, with Lombok's @Data generating the
 * accessors, equals, hashCode and toString; an account id, an API key, a token and a second API
 * value are kept as plain strings.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;

/**
 * Row of table ht_cloud_flare_record.
 */
@Data
@TableName("ht_cloud_flare_record")
public class HtCloudFlareRecord implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    private Integer id;
    private String cfAccountId;
    private String cfApiKey;
    private String cfToken;
    private String zerosslApi;
}

package org.jeecg.modules.htvideo.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Ingot (yuanbao) consumption record (a record of the video backend's reply, not a table here)
 */
@Data
public class YBConsumeEntity implements Serializable {
    private Long id;
    private Long userId;
    private Long videoId;
    private Double amount;
    private Date createTime;
}

package org.jeecg.modules.htvideo.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Coin record of a user (a record of the video backend's reply, not a table here)
 */
@Data
public class JinBiRecordEntity implements Serializable {
    private Long id;
    private Long userId;
    private Integer type;
    private String typeName;
    private Integer amount;
    private Date createTime;
}

package org.jeecg.modules.htvideo.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Video (a record of the video backend's reply, not a table here)
 */
@Data
public class VideoEntity implements Serializable {
    private Long id;
    private String title;
    private String img;
    private Integer typeId;
    private Integer longOrShort;
    private Integer unlockType;
    private Integer delFlag;
    private Integer recommend;
    private Long hits;
    private Date createTime;
}

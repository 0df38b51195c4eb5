package org.jeecg.modules.htvideo.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Barrage (danmaku) of a video (a record of the video backend's reply, not a table here)
 */
@Data
public class BarrageEntity implements Serializable {
    private Long id;
    private Long videoId;
    private Long userId;
    private String content;
    private Integer status;
    private Date createTime;
}

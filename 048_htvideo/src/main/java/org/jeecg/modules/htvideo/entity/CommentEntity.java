package org.jeecg.modules.htvideo.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Comment of a video (a record of the video backend's reply, not a table here)
 */
@Data
public class CommentEntity implements Serializable {
    private Long id;
    private Long videoId;
    private Long userId;
    private String content;
    private Integer status;
    private Date createTime;
}

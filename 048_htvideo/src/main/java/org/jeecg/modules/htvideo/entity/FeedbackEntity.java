package org.jeecg.modules.htvideo.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * User feedback (a record of the video backend's reply, not a table here)
 */
@Data
public class FeedbackEntity implements Serializable {
    private Long id;
    private Long userId;
    private String content;
    private String contact;
    private Date createTime;
}

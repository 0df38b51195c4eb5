package org.jeecg.modules.htvideo.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * App user (a record of the video backend's reply, not a table here)
 */
@Data
public class UserEntity implements Serializable {
    private Long id;
    private String nickName;
    private String phone;
    private Integer vip;
    private Double balance;
    private Integer status;
    private Date createTime;
}

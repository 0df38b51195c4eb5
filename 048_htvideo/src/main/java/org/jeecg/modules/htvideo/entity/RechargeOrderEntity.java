package org.jeecg.modules.htvideo.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Recharge order (a record of the video backend's reply, not a table here)
 */
@Data
public class RechargeOrderEntity implements Serializable {
    private Long id;
    private String orderNo;
    private Long userId;
    private Double amount;
    private Integer status;
    private Date createTime;
}

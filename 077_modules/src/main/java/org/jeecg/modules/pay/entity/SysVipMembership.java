/*
 * Maps one row of sys_vip_membership: a tenant's membership level, held by a user, with its start
 * and end time. It also stores the extra SMS, upload and user allowances bought, plus the SMS
 * counts used this year and in total. Lombok @Data supplies the accessors.
 */
package org.jeecg.modules.pay.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 租户会员（等级见 PayVipResourceEnum，另含购买的扩展量与本年用量）
 */
@Data
@TableName("sys_vip_membership")
public class SysVipMembership implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private Integer tenantId;
    private String userId;
    private String memberType;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date startTime;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date endTime;
    /**
     * The *Buy fields store allowances bought on top of the level, kept apart from the level's own
     * amounts.
     */
    private Integer smsCountBuy;
    private Integer uploadSizeBuy;
    private Integer userCountBuy;
    /**
     * The yearly SMS count is stored apart from the running total, so one can be reset without
     * losing the other.
     */
    private Integer smsCountYearUsed;
    private Integer smsCountTotalUsed;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
}

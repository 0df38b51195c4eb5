/*
 * Maps one row of sys_vip_payments: one membership payment with its number, status (3 paid, 4
 * failed, 5 refunded), channel, what was bought and for how many years. It also stores the user
 * and tenant, the channel's return code, message and transaction number, the amount, and the
 * finish time. Lombok @Data supplies the accessors.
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
 * @Description: 会员支付记录（payStatus：3 已支付 4 支付失败 5 已退款）
 */
@Data
@TableName("sys_vip_payments")
public class SysVipPayments implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String payNo;
    /**
     * Kept as a String although the codes are numeric, so it compares as text, e.g. "3".
     */
    private String payStatus;
    private String payType;
    private String buyType;
    private Integer buyYears;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date payTime;
    private String userId;
    private Integer tenantId;
    private String returnCode;
    private String returnMsg;
    private String transNo;
    /**
     * BigDecimal keeps the charged amount exact.
     */
    private BigDecimal totalAmount;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date transFinishTime;
    /**
     * Filled for refunded payments and links to the refund record.
     */
    private String refundId;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
}

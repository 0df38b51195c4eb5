/*
 * Serializable data holder for one withdrawal: member, payout account and name, coin quantity,
 * order id, amount, state and times. Lombok generates the accessors, and chained accessors make
 * each setter return this.
 */
package org.jeecg.modules.htvideo.entity;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 提现Bean
 *
 */
@Data
@Accessors(chain = true)
public class WithdrawalEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 会员ID
     */
    private String userId;

    /**
     * 提现账号
     */
    private String withdrawAccount;

    /**
     * 账号姓名
     */
    private String trueName;

    /**
     * 提现金币数量
     */
    private Integer coinsQty;

    /**
     * 提现订单
     */
    private String orderId;

    /**
     * 提现金额
     */
    private BigDecimal amount;

    /**
     * 提现状态
     */
    private Integer state;

    /**
     * 提现时间
     */
    private String orderTime;

    /**
     * 发货成功时间
     */
    private String successTime;
}

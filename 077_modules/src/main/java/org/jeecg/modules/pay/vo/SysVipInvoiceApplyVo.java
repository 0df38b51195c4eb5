/*
 * Adds one string of payment ids to the invoice application entity; equality also compares the
 * inherited fields.
 */
package org.jeecg.modules.pay.vo;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jeecg.modules.pay.entity.SysVipInvoiceApply;

/**
 * @Description: 发票申请，带所开票的支付记录 id（逗号分隔）
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SysVipInvoiceApplyVo extends SysVipInvoiceApply {
    private static final long serialVersionUID = 1L;

    /**
     * Several payments are joined by commas into this single value.
     */
    private String paymentIds;
}

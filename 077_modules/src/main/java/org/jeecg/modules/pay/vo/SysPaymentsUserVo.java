/*
 * Extends the payment entity with the payer's names and a pay-time range for filtering. Equality
 * and hash code include the inherited payment fields as well as these.
 */
package org.jeecg.modules.pay.vo;

import java.util.Date;
import lombok.Data;
import lombok.EqualsAndHashCode;
import org.jeecg.modules.pay.entity.SysVipPayments;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 支付记录与支付人，以及按支付时间查询的起止
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class SysPaymentsUserVo extends SysVipPayments {
    private static final long serialVersionUID = 1L;

    /**
     * Login name of the payer.
     */
    private String username;
    private String realname;
    /**
     * Bound from a request parameter in yyyy-MM-dd form; the parsed date has no time of day, so it
     * is midnight at the start of that day.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date payTimeBegin;
    @DateTimeFormat(pattern = "yyyy-MM-dd")
    private Date payTimeEnd;
}

/*
 * Maps one row of sys_vip_invoice_payments, a link row pairing an invoice id with a payment id. An
 * invoice can therefore cover several payments through several rows.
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
 * @Description: 发票与支付记录的对应
 */
@Data
@TableName("sys_vip_invoice_payments")
public class SysVipInvoicePayments implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**
     * Refers to the id of a SysVipInvoiceApply row.
     */
    private String invoiceId;
    /**
     * Refers to the id of a SysVipPayments row.
     */
    private String paymentId;
}

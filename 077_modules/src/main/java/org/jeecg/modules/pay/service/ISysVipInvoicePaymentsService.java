package org.jeecg.modules.pay.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.pay.entity.SysVipInvoicePayments;

/**
 * @Description: 开票申请
 */
public interface ISysVipInvoicePaymentsService extends IService<SysVipInvoicePayments> {

    /**
     * 开票申请与支付申请数据关系保存
     * @param invoiceId
     * @param payIds
     */
    public void saveInvoicePayments(String invoiceId, String payIds);
}

/*
 * MyBatis-Plus mapper for rows linking invoice applications to payments, adding a delete of every
 * link for one invoice.
 */
package org.jeecg.modules.pay.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.pay.entity.SysVipInvoicePayments;

public interface SysVipInvoicePaymentsMapper extends BaseMapper<SysVipInvoicePayments> {

    /**
     * 根据开票申请ID删除绑定的付款记录
     * @param invoiceId
     */
    void deleteByInvoiceId(@Param("invoiceId") String invoiceId);
}

/*
 * MyBatis-Plus mapper for invoice applications, adding two queries of payment records that each
 * take a Page for paging.
 */
package org.jeecg.modules.pay.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.pay.entity.SysVipInvoiceApply;
import org.jeecg.modules.pay.entity.SysVipPayments;

public interface SysVipInvoiceApplyMapper extends BaseMapper<SysVipInvoiceApply> {

    /**
     *  根据开票申请id查询已开票申请列表
     * @param invoiceId
     * @param page
     * @return
     */
    List<SysVipPayments> queryPaymentListByInvoiceId(@Param("invoiceId") String invoiceId, @Param("page") Page<SysVipPayments> page);

    /**
     *  查询未开票已付款申请列表
     * @param page
     * @param username
     * @param tenantId
     * @return
     */
    List<SysVipPayments> queryPaymentList(@Param("page") Page<SysVipPayments> page, @Param("username") String username, @Param("tenantId") Integer tenantId);
}

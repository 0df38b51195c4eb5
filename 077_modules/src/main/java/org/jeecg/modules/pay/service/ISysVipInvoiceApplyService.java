package org.jeecg.modules.pay.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.math.BigDecimal;

import org.jeecg.modules.pay.entity.SysVipInvoiceApply;
import org.jeecg.modules.pay.entity.SysVipPayments;
import org.jeecg.modules.pay.vo.SysVipInvoiceApplyVo;

/**
 * @Description: 开票申请
 */
public interface ISysVipInvoiceApplyService extends IService<SysVipInvoiceApply> {

    /**
     * 添加开票申请
     * @param sysVipInvoiceApplyVo
     * @return
     */
    public String saveInvoiceApply(SysVipInvoiceApplyVo sysVipInvoiceApplyVo);

    /**
     * 开票时根据支付记录判断是否需要支付金额
     * @param invoiceId
     * @return
     */
    public BigDecimal getInvoicePrice(String invoiceId);

    /**
     *  根据开票申请id查询已开票付款记录列表
     * @param invoiceId
     * @param page
     * @return
     */
    IPage<SysVipPayments> queryPaymentListByInvoiceId(String invoiceId, Page<SysVipPayments> page);

    /**
     * 根据id删除开票申请
     * @param id
     */
    void deleteInvoiceApply(String id);

    /**
     * 查询未开票已付款申请列表
     * @param page
     * @param tenantId
     */
    IPage<SysVipPayments> queryPaymentList(Page<SysVipPayments> page, Integer tenantId);
}

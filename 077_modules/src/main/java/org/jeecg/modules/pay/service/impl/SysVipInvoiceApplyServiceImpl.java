/*
 * Handles member invoice applications: getInvoicePrice validates the selected payments and returns
 * their total, saveInvoiceApply runs those same checks before inserting an application, and
 * deleteInvoiceApply removes an unfinished application together with its payment links. The link
 * table between applications and payments is what marks a payment as already invoiced. The two
 * list queries page payment records, either the ones tied to one application or the ones the
 * logged-in user can still invoice within a tenant.
 */
package org.jeecg.modules.pay.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.pay.constant.PayConstant;
import org.jeecg.modules.pay.entity.SysVipInvoiceApply;
import org.jeecg.modules.pay.entity.SysVipInvoicePayments;
import org.jeecg.modules.pay.entity.SysVipPayments;
import org.jeecg.modules.pay.mapper.SysVipInvoiceApplyMapper;
import org.jeecg.modules.pay.mapper.SysVipInvoicePaymentsMapper;
import org.jeecg.modules.pay.mapper.SysVipPaymentsMapper;
import org.jeecg.modules.pay.service.ISysVipInvoiceApplyService;
import org.jeecg.modules.pay.vo.SysPaymentsUserVo;
import org.jeecg.modules.pay.vo.SysVipInvoiceApplyVo;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 会员发票申请表
 */
@Service
public class SysVipInvoiceApplyServiceImpl extends ServiceImpl<SysVipInvoiceApplyMapper, SysVipInvoiceApply> implements ISysVipInvoiceApplyService {

    @Autowired
    private SysVipInvoiceApplyMapper vipInvoiceApplyMapper;

    /**
     * Link rows between applications and payments; read to detect payments already invoiced and
     * cleared when an application is cancelled.
     */
    @Autowired
    private SysVipInvoicePaymentsMapper vipInvoicePaymentsMapper;

    /**
     * Used here only to total the amounts of the selected payments.
     */
    @Autowired
    private SysVipPaymentsMapper vipPaymentsMapper;

    /**
     * 根据订单id查询应开发票金额
     *
     * @param paymentIds
     * @return
     */
    @Override
    public BigDecimal getInvoicePrice(String paymentIds) {
        // 每月1~25日才可申请发票
        LocalDate currentDate = LocalDate.now();
        int dayOfMonth = currentDate.getDayOfMonth();
        // Days 26 to 31 are rejected, so on the 26th any price check or save fails before the
        // database is queried.
        if (dayOfMonth > 25) {
            throw new JeecgBootBizTipException("每个月1号~25号才可以申请开发票！");
        }
        LambdaQueryWrapper<SysVipInvoicePayments> paymentQuery = new LambdaQueryWrapper<>();
        // Ids arrive comma-separated, so "a,b" becomes the list [a, b].
        paymentQuery.in(SysVipInvoicePayments::getPaymentId, Arrays.asList(paymentIds.split(",")));
        Long paymentCount = vipInvoicePaymentsMapper.selectCount(paymentQuery);
        // A single existing link row for any selected payment rejects the whole selection.
        if (paymentCount > 0) {
            throw new JeecgBootBizTipException("您选择的订单中包含已开过发票的，请选择未开过发票的订单！");
        }
        SysPaymentsUserVo invoicePrice = vipPaymentsMapper.getInvoicePrice(Arrays.asList(paymentIds.split(",")));
        if (null == invoicePrice || null == invoicePrice.getTotalAmount()) {
            throw new JeecgBootBizTipException("总金额为空，无法开具发票！");
        }
        // Rejects only a total below the threshold; a total exactly equal to it passes.
        if (PayConstant.INVOICE_AMOUNT.compareTo(invoicePrice.getTotalAmount()) > 0) {
            throw new JeecgBootBizTipException("总消费金额：" + invoicePrice.getTotalAmount() + "，未达到" + PayConstant.INVOICE_AMOUNT.toPlainString() + "元额度，无法开具发票！");
        }
        return invoicePrice.getTotalAmount();
    }

    /**
     * 分页查询发票申请详情（订单数据）
     *
     * @param invoiceId
     * @param page
     * @return
     */
    @Override
    public IPage<SysVipPayments> queryPaymentListByInvoiceId(String invoiceId, Page<SysVipPayments> page) {
        // The mapper receives the page for paging, and setRecords returns the same page object
        // with the rows attached.
        return page.setRecords(vipInvoiceApplyMapper.queryPaymentListByInvoiceId(invoiceId, page));
    }

    /**
     * 保存发票申请数据
     *
     * @param sysVipInvoiceApplyVo
     * @return
     */
    @Override
    public String saveInvoiceApply(SysVipInvoiceApplyVo sysVipInvoiceApplyVo) {
        String paymentIds = sysVipInvoiceApplyVo.getPaymentIds();
        if (StringUtils.isEmpty(paymentIds)) {
            throw new JeecgBootBizTipException("订单id不能为空");
        }
        // The price always comes from the stored payment totals, not from the request, and every
        // check in getInvoicePrice applies here too.
        BigDecimal invoicePrice = this.getInvoicePrice(paymentIds);
        SysVipInvoiceApply sysVipInvoiceApply = new SysVipInvoiceApply();
        // Copying runs first so that the computed price and the apply time set next overwrite any
        // values copied from the request.
        BeanUtils.copyProperties(sysVipInvoiceApplyVo, sysVipInvoiceApply);
        sysVipInvoiceApply.setPrice(invoicePrice);
        sysVipInvoiceApply.setApplyTime(new Date());
        vipInvoiceApplyMapper.insert(sysVipInvoiceApply);
        // The id is read after insert, which populates it on the entity.
        return sysVipInvoiceApply.getId();
    }

    /**
     * 根据id删除发票申请表
     *
     * @param id
     */
    @Override
    public void deleteInvoiceApply(String id) {
        // An empty id, or an id with no stored record, returns without error and deletes nothing.
        if (oConvertUtils.isNotEmpty(id)) {
            SysVipInvoiceApply sysVipInvoiceApply = this.vipInvoiceApplyMapper.selectById(id);
            if (null != sysVipInvoiceApply) {
                // Only the status "finish" blocks cancellation; any other status, including null,
                // lets the delete proceed.
                if ("finish".equals(sysVipInvoiceApply.getStatus())) {
                    throw new JeecgBootBizTipException("取消失败，已开发票的禁止取消！");
                }
                // 删除发票与订单关系数据
                vipInvoicePaymentsMapper.deleteByInvoiceId(id);
                // 删除发票申请数据
                vipInvoiceApplyMapper.deleteById(id);
            }
        }
    }

    /**
     * 查询当前用户可申请发票的订单信息
     *
     * @param page
     * @return
     */
    @Override
    public IPage<SysVipPayments> queryPaymentList(Page<SysVipPayments> page, Integer tenantId) {
        // Requires a logged-in Shiro subject whose principal is a LoginUser; the username limits
        // results to that user's payments.
        LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        return page.setRecords(vipInvoiceApplyMapper.queryPaymentList(page, sysUser.getUsername(), tenantId));

    }
}

package org.jeecg.modules.pay.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.pay.entity.SysVipMembership;
import org.jeecg.modules.pay.entity.SysVipPayments;
import org.jeecg.modules.pay.vo.SysPaymentsUserVo;
import org.jeecg.modules.pay.vo.WeChatPayStatusVo;

/**
 * Every status update is identified by order number. The completed update takes remarks and remark
 * as separate strings, and the pay time arrives as a string. The failure update also takes a
 * remark, and the refund update receives the tenant's membership record along with the refund
 * order number and status.
 */
public interface ISysVipPaymentsService extends IService<SysVipPayments> {
    /**
     * 更新支付订单状态为已完成
     *
     * @param orderNo 订单号
     * @param transactionId 交易号
     * @param payMethod 支付方式
     * @param payTime 支付时间
     * @param remarks 备注
     */
    public void updatePayStatusCompleted(String orderNo, String transactionId, String payMethod, String payTime, String remarks, String remark);

    /**
     * 更新支付订单状态为失败
     *
     * @param orderNo 订单号
     * @param transactionId 交易号
     * @param failCode 错误码
     * @param failMsg 错误信息
     */
    public void updatePayStatusFail(String orderNo, String transactionId, String failCode, String failMsg, String remark);

    /**
     * 根据订单号查询支付订单状态
     *
     * @param orderNo
     */
    public WeChatPayStatusVo getPayStatus(String orderNo);

    /**
     * 更新支付订单状态为已退款
     *
     * @param orderNo 订单号
     * @param refundOrderNo 退款订单号
     * @param refundStatus 退款状态
     * @param sysVipMembership 租户VIP信息
     */
    void updatePayStatusRefund(String orderNo, String refundOrderNo, Integer refundStatus, SysVipMembership sysVipMembership, String remarks);

    /**
     * 分页查询支付记录列表
     * @param page
     * @param sysPaymentsUserVo 过滤条件
     * @param startTime
     * @param endTime
     * @return IPage<SysPaymentsUserVo>
     */
    IPage<SysPaymentsUserVo> pagePaymentsList(Page<SysPaymentsUserVo> page, SysPaymentsUserVo sysPaymentsUserVo, String startTime, String endTime);

    /**
     * 是否是购买者
     * @param tenantId
     * @param userId
     * @return Long
     */
    Long izHaveBuyAuth(Integer tenantId, String userId);
}

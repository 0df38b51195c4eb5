/*
 * Payment contract that creates a user's order from a recharge request and handles WeChat's raw
 * callback body. The callback returns a plain Object, not a Result.
 */
package org.jeecg.job.service;

import org.jeecg.common.api.vo.Result;
import org.jeecg.job.req.RechargeReq;

public interface JobPayService {

    /**
     * 下单接口
     */
    Result<?> createPayOrder(String userId, RechargeReq rechargeReq);

    /**
     * 微信支付回调
     */
    Object createWxNotify(String body);
}

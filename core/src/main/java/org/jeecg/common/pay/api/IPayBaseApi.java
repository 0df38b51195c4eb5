package org.jeecg.common.pay.api;

import org.jeecg.common.system.vo.SysPayVipVo;

/**
 * The membership limits that other modules ask of the payment module: the current tenant's VIP
 * level and the yearly SMS allowance.
 */
public interface IPayBaseApi {

    SysPayVipVo verifyVipIdentity();

    boolean checkSmsSendLimit(Integer tenantId, String userId);

    boolean plusSmsCountYearUsed(Integer tenantId, String userId);
}

/*
 * Exposes the membership service's VIP identity check, SMS limit check and SMS counter through
 * IPayBaseApi, passing each call straight through with no logic of its own.
 */
package org.jeecg.modules.pay.service.impl;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.pay.api.IPayBaseApi;
import org.jeecg.common.system.vo.SysPayVipVo;
import org.jeecg.modules.pay.service.ISysVipMembershipService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 类描述：会员限额机制实现类
 */
@Service
@Slf4j
public class SysVipPayServiceImpl implements IPayBaseApi {

    @Autowired
    private ISysVipMembershipService sysVipMembershipService;

    public SysPayVipVo verifyVipIdentity() {
        return sysVipMembershipService.verifyVipIdentity();
    }

    /**
     * The tenantId and userId arguments arrive in the opposite order to the service method's
     * parameters and are swapped when forwarded.
     */
    public boolean checkSmsSendLimit(Integer tenantId, String userId) {
        return sysVipMembershipService.checkSmsSendLimit(userId, tenantId);
    }

    public boolean plusSmsCountYearUsed(Integer tenantId, String userId) {
        return sysVipMembershipService.plusSmsCountYearUsed(userId, tenantId);
    }
}

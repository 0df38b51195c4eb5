/*
 * Creates parties on behalf of the current login user, with starting values filled in.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoParty;
import org.jeecg.modules.lehuo.mapper.LehuoPartyMapper;
import org.jeecg.modules.lehuo.service.ILehuoPartyService;
import org.springframework.stereotype.Service;

/**
 * @Description: 派对管理
 */
@Service
public class LehuoPartyServiceImpl extends ServiceImpl<LehuoPartyMapper, LehuoParty> implements ILehuoPartyService {

    @Override
    public void add(LehuoParty party) {
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        // Caller-set top and sex flags are kept, and only null ones default to 0. Status 10, sort
        // 999999 and a zero view count always overwrite what the caller sent.
        if (party.getTopFlag() == null) party.setTopFlag(0);
        if (party.getSexFlag() == null) party.setSexFlag(0);
        party.setStatus(10);
        party.setSort(999999);
        party.setViewCount(0);
        party.setUserId(loginUser.getId());
        save(party);
    }
}

/*
 * Marks a login user as an authorised caddie and saves them through the caddie mapper, and lists
 * caddies for a set of course ids; both queries live in the mapper.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.date.DateUtil;

import java.util.List;

import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.constant.LehuoConstant;
import org.jeecg.modules.lehuo.mapper.LehuoCaddieMapper;
import org.jeecg.modules.lehuo.service.ILehuoCaddieService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LehuoCaddieServiceImpl implements ILehuoCaddieService {
    @Autowired
    LehuoCaddieMapper lehuoCaddieMapper;

    @Override
    public void register(LoginUser loginuser) {
        // The auth flag, auth time and type are set on the passed object itself, so the caller's
        // LoginUser is changed too.
        loginuser.setAuthFlag(LehuoConstant.CADDIE_AUTH_YES);
        loginuser.setAuthTime(DateUtil.date());
        loginuser.setType(LehuoConstant.USER_TYPE_CADDIE);
        lehuoCaddieMapper.register(loginuser);
    }

    @Override
    public List<LoginUser> listCaddie(List<String> listCourseId) {
        return  lehuoCaddieMapper.listCaddie(listCourseId);
    }
}

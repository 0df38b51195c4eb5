/*
 * Resolves a user's Hobby-value configuration: it reads the row keyed by the user id and, when
 * none exists, falls back to a shared default row chosen by the user's sex, which it reads through
 * ISysBaseAPI.
 */
package org.jeecg.modules.lehuo.service.impl;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.entity.LehuoUserConfig;
import org.jeecg.modules.lehuo.mapper.LehuoUserConfigMapper;
import org.jeecg.modules.lehuo.service.ILehuoUserConfigService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 用户Hobby值配置
 */
@Service
public class LehuoUserConfigServiceImpl extends ServiceImpl<LehuoUserConfigMapper, LehuoUserConfig> implements ILehuoUserConfigService {

    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Override
    public LehuoUserConfig queryByUserId(String userId) {

        // The user id is itself the primary key, so each user has at most one personal config row.
        LehuoUserConfig lehuoUserConfig = getById(userId);

        // The user record is only read when no personal row exists.
        if (ObjectUtil.isEmpty(lehuoUserConfig)) {
            // 没有用户自己的配置时，按性别取默认配置
            LoginUser user = sysBaseAPI.getUserById(userId);
            if (ObjectUtil.isNotEmpty(user)) {
                if (ObjectUtil.isNotEmpty(user) && user.getSex() == CommonConstant.SEX_FEMALE) {
                    // 女
                    lehuoUserConfig = getById("default_female");
                } else {
                    // Any sex value other than the female constant gets the male default.
                    lehuoUserConfig = getById("default_male");
                }
            } else {
                // An unknown user id also gets the male default, so null comes back only when that
                // default row is absent.
                lehuoUserConfig = getById("default_male");
            }
        }

        return lehuoUserConfig;
    }

}

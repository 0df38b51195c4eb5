/*
 * Backs the personal-center endpoints. info resolves the caller from a token and reloads the full
 * member row by id, while contactUs gathers two groups of shown config rows into one map. Both
 * answer through Result.OK.
 */
package org.jeecg.job.service.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.api.vo.Result;
import org.jeecg.config.shiro.ShiroRealm;
import org.jeecg.job.service.BinYuanMyService;
import org.jeecg.modules.binyuanActivity.service.IBinyuanActivityService;
import org.jeecg.modules.binyuanConfig.entity.BinyuanConfig;
import org.jeecg.modules.binyuanConfig.service.IBinyuanConfigService;
import org.jeecg.modules.hanhai.hanHaiMember.entity.HanHaiMember;
import org.jeecg.modules.hanhai.hanHaiMember.service.IHanHaiMemberService;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class BinYuanMyServiceImpl implements BinYuanMyService {
    @Resource
    private ShiroRealm shiroRealm;

    @Resource
    private IBinyuanActivityService activityService;

    @Resource
    private IHanHaiMemberService memberService;

    @Resource
    private IBinyuanConfigService configService;

    @Override
    public Result<?> info(String token) {
        HanHaiMember hanHaiMember = shiroRealm.checkUserTokenIsEffectHanHaiAccount(token);
        // Reloads the member by id so the payload comes from the stored row rather than the object
        // resolved from the token; a missing row gives an OK with null.
        HanHaiMember member = memberService.getById(hanHaiMember.getId());
        return Result.OK("查看个人信息成功",member);
    }

    @Override
    public Result<?> contactUs() {
        Map<String, Object> map = new HashMap<>();

        // Contact rows are ordered by ascending sqeue and go under the map key "contact".
        List<BinyuanConfig> contactList = configService.lambdaQuery()
                .eq(BinyuanConfig::getConfigKey, "contact_us")
                .eq(BinyuanConfig::getIsShow, 1)
                .orderByAsc(BinyuanConfig::getSqeue)
                .list();
        map.put("contact",contactList);

        // The network rows have no ordering clause, so they come back in whatever order the
        // database returns; either list may be empty.
        List<BinyuanConfig> networkList = configService.lambdaQuery()
                .eq(BinyuanConfig::getConfigKey, "binyuan_network")
                .eq(BinyuanConfig::getIsShow, 1)
                .list();
        map.put("network",networkList);

        return Result.OK("联系我们配置查询成功",map);
    }
}

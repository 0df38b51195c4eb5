package org.jeecg.modules.common.login;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.modules.hanhai.hanHaiMember.entity.HanHaiMember;
import org.jeecg.modules.hanhai.hanHaiMember.service.IHanHaiMemberService;
import org.springframework.stereotype.Service;

/**
 * Members' log-in through the WeChat official account: the member of the openid (a new one, with
 * its profile and inviter, at the first log-in) gets a token that ShiroRealm's
 * checkUserTokenIsEffectHanHaiAccount accepts.
 */
@Service
public class ApiLoginService {

    /** The cache key of a member's token: this prefix and the token. */
    public static final String PREFIX_MEMBER_TOKEN = "prefix_member_token:";

    @Resource
    private IHanHaiMemberService hanHaiMemberService;
    @Resource
    private RedisUtil redisUtil;

    public Result<?> officialLogin(LoginReq req) {
        if (StringUtils.isBlank(req.getOpenid())) {
            return Result.error(CommonConstant.SC_INTERNAL_SERVER_ERROR_500, "openid不能为空");
        }
        HanHaiMember member = hanHaiMemberService.lambdaQuery().eq(HanHaiMember::getOfficialOpenid, req.getOpenid()).one();
        if (member == null) {
            member = new HanHaiMember();
            member.setOfficialOpenid(req.getOpenid());
            member.setVid(req.getVid());
            member.setIsPay(0);
            member.setIntegerPrice(BigDecimal.ZERO);
        }
        member.setNickName(req.getNickName());
        member.setHeadImage(req.getHeadimgurl());
        hanHaiMemberService.saveOrUpdate(member);
        String token = JwtUtil.sign(member.getId(), member.getOfficialOpenid());
        redisUtil.set(PREFIX_MEMBER_TOKEN + token, token, JwtUtil.EXPIRE_TIME * 2 / 1000);
        Map<String, Object> answer = new HashMap<>();
        answer.put("token", token);
        answer.put("userInfo", member);
        return Result.OK("登录成功", answer);
    }
}

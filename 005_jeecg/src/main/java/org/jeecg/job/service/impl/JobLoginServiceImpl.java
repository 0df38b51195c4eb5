/*
 * Adapts a WeChat login to the common login flow: wxLogin copies code, head image URL, openid,
 * nickname and vid from BinYuanWxLoginBean into a new LoginReq and returns whatever
 * ApiLoginService.officialLogin produces.
 */
package org.jeecg.job.service.impl;

import javax.annotation.Resource;

import org.jeecg.common.api.vo.Result;
import org.jeecg.job.req.BinYuanWxLoginBean;
import org.jeecg.job.service.JobLoginService;
import org.jeecg.modules.common.login.ApiLoginService;
import org.jeecg.modules.common.login.LoginReq;
import org.springframework.stereotype.Service;

@Service
public class JobLoginServiceImpl implements JobLoginService {
    @Resource
    private ApiLoginService apiLoginService;

    @Override
    public Result<?> wxLogin(BinYuanWxLoginBean bean) {
        LoginReq req = new LoginReq();
        req.setCode(bean.getCode());
        req.setHeadimgurl(bean.getHeadimgurl());
        req.setOpenid(bean.getOpenid());
        req.setNickName(bean.getNickName());
        req.setVid(bean.getVid());
        return apiLoginService.officialLogin(req);
    }
}

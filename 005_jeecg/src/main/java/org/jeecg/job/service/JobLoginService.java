/*
 * Single-method contract that turns a WeChat login bean into a Result.
 */
package org.jeecg.job.service;

import org.jeecg.common.api.vo.Result;
import org.jeecg.job.req.BinYuanWxLoginBean;

public interface JobLoginService {

    /**
     * 微信登录
     */
    Result<?> wxLogin(BinYuanWxLoginBean loginBean);
}

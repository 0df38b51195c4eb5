/*
 * Contract for a user's personal-center data, looked up by userId, and contact information.
 */
package org.jeecg.job.service;

import org.jeecg.common.api.vo.Result;

public interface BinYuanMyService {

    /**
     * 个人中心
     */
    Result<?> info(String userId);

    /**
     * 联系我们
     */
    Result<?> contactUs();
}

/*
 * Index-page service contract. It covers an address lookup and a QR-code lookup with no
 * parameters, paged list and car queries via PageReq, and car details and follow results keyed by
 * userId.
 */
package org.jeecg.job.service;

import org.jeecg.common.api.vo.Result;
import org.jeecg.job.req.PageReq;

public interface JobIndexService {

    /**
     * 首页地址
     */
    Result<?> indexAddress();

    /**
     * 首页显示列表
     */
    Result<?> list(PageReq pageReq);

    /**
     * 二手车 列表
     */
    Result<?> carList(PageReq pageReq);

    /**
     * 二手车 详情
     */
    Result<?> carById(String userId, String id);

    /**
     * 二维码关注
     */
    Result<?> getShowQrcode();

    /**
     * 二维码关注返回
     */
    Result<?> fansList(String userId);
}

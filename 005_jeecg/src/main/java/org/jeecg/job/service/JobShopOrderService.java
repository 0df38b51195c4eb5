/*
 * Service contract for the points mall and related listings. Shop, house and JiangHua lists each
 * take their own PageReq subtype for filtering and paging. Detail lookups, orders, addresses, and
 * the points and fee histories are scoped by userId. The two order methods take only a userId and
 * a shopId, and differ in being a points redemption or a physical-goods exchange.
 */
package org.jeecg.job.service;

import org.jeecg.common.api.vo.Result;
import org.jeecg.job.req.PageReqAddress;
import org.jeecg.job.req.PageReqHouse;
import org.jeecg.job.req.PageReqInteger;
import org.jeecg.job.req.PageReqJiangHua;
import org.jeecg.job.req.PageReqOrder;
import org.jeecg.job.req.PageReqPrice;
import org.jeecg.job.req.PageReqShop;
import org.jeecg.modules.hanhai.hanHaiAddress.entity.HanHaiAddress;

/**
 * Saving and editing an address share one method that takes the full HanHaiAddress entity.
 * getHouseClassList takes only a userId and no paging request.
 */
public interface JobShopOrderService {

    /**
     * 商城 列表
     */
    Result<?> getShopList(PageReqShop pageReq);

    /**
     * 商城详情
     */
    Result<?> getShopDetailsById(String userId, String id);

    /**
     * 个人中心 订单列表
     */
    Result<?> getOrderList(String userId, PageReqOrder pageReq);

    /**
     * 个人中心 地址 列表
     */
    Result<?> getAddressList(String userId, PageReqAddress pageReq);

    /**
     * 积分兑换
     */
    Result<?> createIntegerOrder(String userId, String shopId);

    /**
     * 实物兑换
     */
    Result<?> createShopOrder(String userId, String shopId);

    /**
     * 地址 详情
     */
    Result<?> getAddressById(String userId, String id);

    /**
     * 保存/修改 地址
     */
    Result<?> saveOrUpdateAddress(String userId, HanHaiAddress address);

    /**
     * 积分明细
     */
    Result<?> getIntegerList(String userId, PageReqInteger pageReqInteger);

    /**
     * 费用明细
     */
    Result<?> getPriceList(String userId, PageReqPrice pageReqPrice);

    /**
     * 房源 类别
     */
    Result<?> getHouseClassList(String userId);

    /**
     * 房源 列表
     */
    Result<?> getHouseList(PageReqHouse pageReqHouse);

    /**
     * 房源 详情
     */
    Result<?> getHouseById(String userId, String id);

    /**
     * 匠华 列表
     */
    Result<?> getJiangHuaList(PageReqJiangHua pageReqJiangHua);

    /**
     * 匠华 详情
     */
    Result<?> getJiangHuaById(String userId, String id);
}

package org.jeecg.modules.pad.service;

import java.util.List;

import org.jeecg.modules.pad.api.bean.base.WmsPageRes;
import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.CheckCallReq;
import org.jeecg.modules.pad.api.bean.req.CheckSkuInfoReq;
import org.jeecg.modules.pad.api.bean.req.CheckToDoReq;
import org.jeecg.modules.pad.api.bean.req.CheckUpdateSkuReq;
import org.jeecg.modules.pad.api.bean.res.CheckInfo;
import org.jeecg.modules.pad.api.bean.res.CheckOrderInfo;
import org.jeecg.modules.pad.api.bean.res.CheckSkuInfo;

/**
 * Stocktaking operations for the handheld. getCheckOrderInfo takes the order id as an int, but
 * finishCheckOrder takes it as a String, so callers must convert between the two. callBox has a
 * single overload and a list overload, and the list form sends several call requests at once.
 * returnBox reuses CheckCallReq, the same request type as callBox.
 */
public interface IPdaCheckInventory {

    /**
     * 获取待办盘点列表
     * @param checkToDoReq 盘点列表查询 req
     * @return {@code WmsPageRes } 分页盘点列表信息 data
     */
    WmsPageRes<CheckOrderInfo> getCheckOrders(CheckToDoReq checkToDoReq);

    /**
     * 获取盘点订单信息
     * @param id 盘点订单id
     * @return {@code WmsRes } 盘点信息 data
     */
    WmsRes<CheckInfo> getCheckOrderInfo(int id);

    /**
     * 根据容器条码获取sku列表
     * @param checkSkuInfoReq 盘点sku列表条码查询 req
     * @return {@code  WmsRes<List<CheckSkuInfo>>} 盘点条码信息结果
     */
    WmsRes<List<CheckSkuInfo>> getBoxInfo(CheckSkuInfoReq checkSkuInfoReq);

    /**
     * 盘点呼库
     * @param checkCallReq  盘点呼库 req
     * @return {@code WmsRes<?>}  盘点呼库结果
     */
    WmsRes<?> callBox(CheckCallReq checkCallReq);

    /**
     * 批量盘点呼库请求
     * @param checkCallReqs 盘点呼库 req 列表
     * @return {@code WmsRes<?>}  盘点呼库结果
     */
    WmsRes<?> callBox(List<CheckCallReq> checkCallReqs);

    /**
     * 盘点SKU更新
     * @param checkUpdateSkuReq 盘点更新 req
     * @return {@code WmsRes<?>}  盘点更新结果
     */
    WmsRes<?> updateMaterialInfo(CheckUpdateSkuReq checkUpdateSkuReq);


    /**
     * 盘点还库
     * @param checkCallReq  盘点呼库 req
     * @return {@code WmsRes<?>}  盘点还库结果
     */
    WmsRes<?> returnBox(CheckCallReq checkCallReq);
    /**
     * 完成盘点
     * @param checkId 盘点订单id
     * @return {@code WmsRes<?>}  完成盘点结果
     */
    WmsRes<?> finishCheckOrder(String checkId);

}

/*
 * Declares the second-pick delivery contract: list delivery orders, page through their items,
 * fetch SecondPickProInfo for an item, then execute that step, each wrapped in a WmsRes or
 * WmsPageRes envelope.
 */
package org.jeecg.modules.pad.service;

import java.util.List;

import org.jeecg.modules.pad.api.bean.base.WmsPageRes;
import org.jeecg.modules.pad.api.bean.base.WmsRes;
import org.jeecg.modules.pad.api.bean.req.DeliveryOrderItemReq;
import org.jeecg.modules.pad.api.bean.req.DeliveryOrderReq;
import org.jeecg.modules.pad.api.bean.req.SoExecuteSecondPickProReq;
import org.jeecg.modules.pad.api.bean.res.DeliveryOrderInfo;
import org.jeecg.modules.pad.api.bean.res.DeliveryOrderItemInfo;
import org.jeecg.modules.pad.api.bean.res.SecondPickProInfo;

public interface IPdaDelivery {

    WmsRes<List<DeliveryOrderInfo>> listSecondPickDelivery();

    /**
     * current and pageSize choose the page and are passed apart from the order filter.
     */
    WmsPageRes<DeliveryOrderItemInfo> listSecondPickDeliveryItem(DeliveryOrderReq deliveryOrderReq, Integer current, Integer pageSize);

    WmsRes<SecondPickProInfo> listSecondPickPro(DeliveryOrderItemReq deliveryOrderItemReq);

    WmsRes<?> executeSecondPickPro(SoExecuteSecondPickProReq soExecuteSecondPickProReq);

}

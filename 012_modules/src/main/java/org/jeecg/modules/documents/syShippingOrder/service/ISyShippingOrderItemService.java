package org.jeecg.modules.documents.syShippingOrder.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrderItem;

/**
 * @Description: 出货单子表
 */
public interface ISyShippingOrderItemService extends IService<SyShippingOrderItem> {


}

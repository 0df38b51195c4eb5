package org.jeecg.modules.documents.syShippingOrder.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrderItem;

/**
 * @Description: sy_shipping_order_item
 */
public interface SyShippingOrderItemMapper extends BaseMapper<SyShippingOrderItem> {

}

package org.jeecg.modules.documents.syShippingOrder.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.documents.syShippingOrder.entity.SyShippingOrderItem;
import org.jeecg.modules.documents.syShippingOrder.mapper.SyShippingOrderItemMapper;
import org.jeecg.modules.documents.syShippingOrder.service.ISyShippingOrderItemService;
import org.springframework.stereotype.Service;

/**
 * @Description: 出货单子表
 */
@Service
public class SyShippingOrderItemServiceImpl extends ServiceImpl<SyShippingOrderItemMapper, SyShippingOrderItem> implements ISyShippingOrderItemService {
}

/*
 * Provides the generic MyBatis-Plus service, including batch save, for shipping-notice item rows.
 */
package org.jeecg.modules.documents.shippingDetails.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetailsItem;
import org.jeecg.modules.documents.shippingDetails.mapper.SyShippingDetailsItemMapper;
import org.jeecg.modules.documents.shippingDetails.service.ISyShippingDetailsItemService;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean so the shipping-notice service can inject it by its concrete type.
 */
@Service
public class SyShippingDetailsItemServiceImpl extends ServiceImpl<SyShippingDetailsItemMapper, SyShippingDetailsItem> implements ISyShippingDetailsItemService {

}

package org.jeecg.modules.documents.shippingDetails.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.documents.shippingDetails.entity.SyShippingDetailsItem;

/**
 * 发货通知单-子表信息列表
 */
public interface ISyShippingDetailsItemService extends IService<SyShippingDetailsItem> {


}

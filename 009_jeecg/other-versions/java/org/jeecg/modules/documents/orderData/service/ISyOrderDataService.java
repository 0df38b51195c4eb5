package org.jeecg.modules.documents.orderData.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.documents.orderData.entity.SyOrderData;

/**
 * <p>
 * 订单主表 服务类
 * </p>
 */
public interface ISyOrderDataService extends IService<SyOrderData> {

}

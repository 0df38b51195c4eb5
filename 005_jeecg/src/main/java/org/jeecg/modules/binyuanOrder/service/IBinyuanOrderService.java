package org.jeecg.modules.binyuanOrder.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.binyuanOrder.entity.BinyuanOrder;

/**
 * @Description: 活动订单
 */
public interface IBinyuanOrderService extends IService<BinyuanOrder> {

}

/*
 * Service contract for SmartmallOrder with only the generic IService operations, nothing added.
 */
package org.jeecg.modules.mall.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.mall.entity.SmartmallOrder;

public interface ISmartmallOrderService extends IService<SmartmallOrder> {

}

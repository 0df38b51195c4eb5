/*
 * Service contract for SmartmallCart with only the generic IService operations.
 */
package org.jeecg.modules.mall.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.mall.entity.SmartmallCart;

public interface ISmartmallCartService extends IService<SmartmallCart> {

}

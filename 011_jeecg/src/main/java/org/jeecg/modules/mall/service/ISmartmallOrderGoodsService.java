/*
 * Service contract for SmartmallOrderGoods with only the generic IService operations, nothing
 * added.
 */
package org.jeecg.modules.mall.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.mall.entity.SmartmallOrderGoods;

public interface ISmartmallOrderGoodsService extends IService<SmartmallOrderGoods> {

}

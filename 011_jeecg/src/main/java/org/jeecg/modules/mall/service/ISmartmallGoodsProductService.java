/*
 * Service contract for SmartmallGoodsProduct with only the generic IService operations, nothing
 * added.
 */
package org.jeecg.modules.mall.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.mall.entity.SmartmallGoodsProduct;

public interface ISmartmallGoodsProductService extends IService<SmartmallGoodsProduct> {

}

package org.jeecg.modules.demo.erp.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.demo.erp.entity.ShoppingCart;

/**
 * @Description: 购物车
 */
public interface IShoppingCartService extends IService<ShoppingCart> {

}

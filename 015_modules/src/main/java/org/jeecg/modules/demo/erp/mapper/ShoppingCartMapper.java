package org.jeecg.modules.demo.erp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.demo.erp.entity.ShoppingCart;

/**
 * @Description: 购物车
 */
public interface ShoppingCartMapper extends BaseMapper<ShoppingCart> {

}

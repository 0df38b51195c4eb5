package org.jeecg.modules.demo.erp.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.demo.erp.entity.ShoppingCart;
import org.jeecg.modules.demo.erp.mapper.ShoppingCartMapper;
import org.jeecg.modules.demo.erp.service.IShoppingCartService;
import org.springframework.stereotype.Service;

/**
 * @Description: 购物车
 */
@Service
public class ShoppingCartServiceImpl extends ServiceImpl<ShoppingCartMapper, ShoppingCart> implements IShoppingCartService {

}

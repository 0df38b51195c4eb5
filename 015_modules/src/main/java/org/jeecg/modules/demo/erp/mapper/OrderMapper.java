package org.jeecg.modules.demo.erp.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.demo.erp.entity.Order;

/**
 * @Description: 订单信息
 */
public interface OrderMapper extends BaseMapper<Order> {

}

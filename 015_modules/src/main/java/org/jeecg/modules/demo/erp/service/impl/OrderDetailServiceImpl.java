/*
 * Spring service for order detail rows that inherits generic CRUD from ServiceImpl and passes the
 * by-order lookup straight to the mapper query.
 */
package org.jeecg.modules.demo.erp.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.demo.erp.entity.OrderDetail;
import org.jeecg.modules.demo.erp.mapper.OrderDetailMapper;
import org.jeecg.modules.demo.erp.service.IOrderDetailService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 订单详情
 */
@Service
public class OrderDetailServiceImpl extends ServiceImpl<OrderDetailMapper, OrderDetail> implements IOrderDetailService {
	@Autowired
	private OrderDetailMapper orderDetailMapper;
	
	@Override
	public List<OrderDetail> selectByMainId(String mainId) {
		// No checks happen here, so the mapper query alone decides what a null or unknown id
		// returns.
		return orderDetailMapper.selectByMainId(mainId);
	}
}

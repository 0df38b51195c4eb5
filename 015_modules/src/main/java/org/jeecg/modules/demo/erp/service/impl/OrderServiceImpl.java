/*
 * Saves, replaces and deletes an order together with its detail rows, each method in one
 * transaction that rolls back on any exception. Detail rows are linked by copying the order id
 * into each one, and an update swaps in the new list rather than merging.
 */
package org.jeecg.modules.demo.erp.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.jeecg.modules.demo.erp.entity.Order;
import org.jeecg.modules.demo.erp.entity.OrderDetail;
import org.jeecg.modules.demo.erp.mapper.OrderDetailMapper;
import org.jeecg.modules.demo.erp.mapper.OrderMapper;
import org.jeecg.modules.demo.erp.service.IOrderService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * @Description: 订单信息
 */
@Service
public class OrderServiceImpl extends ServiceImpl<OrderMapper, Order> implements IOrderService {

	@Autowired
	private OrderMapper orderMapper;
	@Autowired
	private OrderDetailMapper orderDetailMapper;
	
	@Override
	@Transactional(rollbackFor = Exception.class)
	public void saveMain(Order order, List<OrderDetail> orderDetailList) {
		// The order is inserted first because each detail row below copies order.getId() as its
		// foreign key.
		orderMapper.insert(order);
		if(orderDetailList!=null && orderDetailList.size()>0) {
			for(OrderDetail entity:orderDetailList) {
				//外键设置
				entity.setOrderId(order.getId());
				orderDetailMapper.insert(entity);
			}
		}
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void updateMain(Order order, List<OrderDetail> orderDetailList) {
		// A null order id makes the toString below throw, rolling back this update.
		orderMapper.updateById(order);
		
		//1.先删除子表数据
		orderDetailMapper.deleteByMainId(order.getId().toString());
		
		//2.子表数据重新插入
		if(orderDetailList!=null && orderDetailList.size()>0) {
			for(OrderDetail entity:orderDetailList) {
				//外键设置
				entity.setOrderId(order.getId());
				orderDetailMapper.insert(entity);
			}
		}
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void delMain(String id) {
		// Details are removed before the order so no detail row is left pointing at a deleted
		// order.
		orderDetailMapper.deleteByMainId(id);
		orderMapper.deleteById(id);
	}

	@Override
	@Transactional(rollbackFor = Exception.class)
	public void delBatchMain(Collection<? extends Serializable> idList) {
		// An empty collection deletes nothing; each id is converted to a string only for the
		// detail delete.
		for(Serializable id:idList) {
			orderDetailMapper.deleteByMainId(id.toString());
			orderMapper.deleteById(id);
		}
	}
	
}

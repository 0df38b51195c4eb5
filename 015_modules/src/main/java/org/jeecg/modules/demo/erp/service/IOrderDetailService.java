/*
 * Service contract for order detail rows, adding a lookup of every detail row for one order id.
 */
package org.jeecg.modules.demo.erp.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.demo.erp.entity.OrderDetail;

/**
 * @Description: 订单详情
 */
public interface IOrderDetailService extends IService<OrderDetail> {

	public List<OrderDetail> selectByMainId(String mainId);
}

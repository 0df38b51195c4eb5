package org.jeecg.modules.jobOrder.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jobOrder.entity.JobOrder;

/**
 * @Description: 订单信息
 */
public interface IJobOrderService extends IService<JobOrder> {

}

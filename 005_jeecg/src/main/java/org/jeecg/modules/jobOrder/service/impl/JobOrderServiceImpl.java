package org.jeecg.modules.jobOrder.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jobOrder.entity.JobOrder;
import org.jeecg.modules.jobOrder.mapper.JobOrderMapper;
import org.jeecg.modules.jobOrder.service.IJobOrderService;
import org.springframework.stereotype.Service;

/**
 * @Description: 订单信息
 */
@Service
public class JobOrderServiceImpl extends ServiceImpl<JobOrderMapper, JobOrder> implements IJobOrderService {

}

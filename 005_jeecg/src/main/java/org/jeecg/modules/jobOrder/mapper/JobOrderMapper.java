package org.jeecg.modules.jobOrder.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobOrder.entity.JobOrder;

/**
 * @Description: 订单信息
 */
public interface JobOrderMapper extends BaseMapper<JobOrder> {

}

package org.jeecg.modules.jobCheckCar.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobCheckCar.entity.JobCheckCar;

/**
 * @Description: 车辆信息订单表
 */
public interface JobCheckCarMapper extends BaseMapper<JobCheckCar> {

}

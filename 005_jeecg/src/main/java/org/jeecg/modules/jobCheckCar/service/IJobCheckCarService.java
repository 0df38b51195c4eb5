package org.jeecg.modules.jobCheckCar.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jobCheckCar.entity.JobCheckCar;

/**
 * @Description: 车辆信息订单表
 */
public interface IJobCheckCarService extends IService<JobCheckCar> {

}

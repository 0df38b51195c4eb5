package org.jeecg.modules.jobCar.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jobCar.entity.JobCar;

/**
 * @Description: 车信息表
 */
public interface IJobCarService extends IService<JobCar> {

}

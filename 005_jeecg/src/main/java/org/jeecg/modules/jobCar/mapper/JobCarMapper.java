package org.jeecg.modules.jobCar.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobCar.entity.JobCar;

/**
 * @Description: 车信息表
 */
public interface JobCarMapper extends BaseMapper<JobCar> {

}

package org.jeecg.modules.jobCar.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jobCar.entity.JobCar;
import org.jeecg.modules.jobCar.mapper.JobCarMapper;
import org.jeecg.modules.jobCar.service.IJobCarService;
import org.springframework.stereotype.Service;

/**
 * @Description: 车信息表
 */
@Service
public class JobCarServiceImpl extends ServiceImpl<JobCarMapper, JobCar> implements IJobCarService {

}

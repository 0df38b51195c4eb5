package org.jeecg.modules.jobCheckCar.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jobCheckCar.entity.JobCheckCar;
import org.jeecg.modules.jobCheckCar.mapper.JobCheckCarMapper;
import org.jeecg.modules.jobCheckCar.service.IJobCheckCarService;
import org.springframework.stereotype.Service;

/**
 * @Description: 车辆信息订单表
 */
@Service
public class JobCheckCarServiceImpl extends ServiceImpl<JobCheckCarMapper, JobCheckCar> implements IJobCheckCarService {

}

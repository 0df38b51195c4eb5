package org.jeecg.modules.jobHouse.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jobHouse.entity.JobHouse;
import org.jeecg.modules.jobHouse.mapper.JobHouseMapper;
import org.jeecg.modules.jobHouse.service.IJobHouseService;
import org.springframework.stereotype.Service;

/**
 * @Description: 租房信息
 */
@Service
public class JobHouseServiceImpl extends ServiceImpl<JobHouseMapper, JobHouse> implements IJobHouseService {

}

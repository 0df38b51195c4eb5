package org.jeecg.modules.jobInteger.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jobInteger.entity.JobInteger;
import org.jeecg.modules.jobInteger.mapper.JobIntegerMapper;
import org.jeecg.modules.jobInteger.service.IJobIntegerService;
import org.springframework.stereotype.Service;

/**
 * @Description: 积分明细
 */
@Service
public class JobIntegerServiceImpl extends ServiceImpl<JobIntegerMapper, JobInteger> implements IJobIntegerService {

}

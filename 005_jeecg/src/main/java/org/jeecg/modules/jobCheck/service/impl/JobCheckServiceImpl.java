/*
 * Spring service bean that takes every IJobCheckService operation from MyBatis-Plus ServiceImpl,
 * which runs each one through the JobCheckMapper it is given; it adds no logic of its own.
 */
package org.jeecg.modules.jobCheck.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jobCheck.entity.JobCheck;
import org.jeecg.modules.jobCheck.mapper.JobCheckMapper;
import org.jeecg.modules.jobCheck.service.IJobCheckService;
import org.springframework.stereotype.Service;

@Service
public class JobCheckServiceImpl extends ServiceImpl<JobCheckMapper, JobCheck> implements IJobCheckService {

}

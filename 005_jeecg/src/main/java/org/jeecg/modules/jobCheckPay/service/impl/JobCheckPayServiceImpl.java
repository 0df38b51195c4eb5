/*
 * Registers the JobCheckPay service as a Spring bean. Its body is empty, so every operation it
 * offers comes from MyBatis-Plus ServiceImpl, which runs them through JobCheckPayMapper.
 */
package org.jeecg.modules.jobCheckPay.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jobCheckPay.entity.JobCheckPay;
import org.jeecg.modules.jobCheckPay.mapper.JobCheckPayMapper;
import org.jeecg.modules.jobCheckPay.service.IJobCheckPayService;
import org.springframework.stereotype.Service;

@Service
public class JobCheckPayServiceImpl extends ServiceImpl<JobCheckPayMapper, JobCheckPay> implements IJobCheckPayService {

}

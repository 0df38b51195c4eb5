package org.jeecg.modules.jobAddress.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jobAddress.entity.JobAddress;
import org.jeecg.modules.jobAddress.mapper.JobAddressMapper;
import org.jeecg.modules.jobAddress.service.IJobAddressService;
import org.springframework.stereotype.Service;

/**
 * @Description: 地址分类
 */
@Service
public class JobAddressServiceImpl extends ServiceImpl<JobAddressMapper, JobAddress> implements IJobAddressService {

}

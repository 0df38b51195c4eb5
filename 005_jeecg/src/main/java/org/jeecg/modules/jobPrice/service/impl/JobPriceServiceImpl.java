package org.jeecg.modules.jobPrice.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jobPrice.entity.JobPrice;
import org.jeecg.modules.jobPrice.mapper.JobPriceMapper;
import org.jeecg.modules.jobPrice.service.IJobPriceService;
import org.springframework.stereotype.Service;

/**
 * @Description: 余额流水表
 */
@Service
public class JobPriceServiceImpl extends ServiceImpl<JobPriceMapper, JobPrice> implements IJobPriceService {

}

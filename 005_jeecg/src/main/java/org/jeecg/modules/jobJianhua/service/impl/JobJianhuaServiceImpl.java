package org.jeecg.modules.jobJianhua.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jobJianhua.entity.JobJianhua;
import org.jeecg.modules.jobJianhua.mapper.JobJianhuaMapper;
import org.jeecg.modules.jobJianhua.service.IJobJianhuaService;
import org.springframework.stereotype.Service;

/**
 * @Description: 匠华
 */
@Service
public class JobJianhuaServiceImpl extends ServiceImpl<JobJianhuaMapper, JobJianhua> implements IJobJianhuaService {

}

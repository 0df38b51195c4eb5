package org.jeecg.modules.jobRelease.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jobRelease.entity.JobRelease;
import org.jeecg.modules.jobRelease.mapper.JobReleaseMapper;
import org.jeecg.modules.jobRelease.service.IJobReleaseService;
import org.springframework.stereotype.Service;

/** 招聘发布 */
@Service
public class JobReleaseServiceImpl extends ServiceImpl<JobReleaseMapper, JobRelease> implements IJobReleaseService {
}

package org.jeecg.modules.jobRelease.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobRelease.entity.JobRelease;

/** 招聘发布 */
public interface JobReleaseMapper extends BaseMapper<JobRelease> {
}

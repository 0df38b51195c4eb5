package org.jeecg.modules.jobRelease.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jobRelease.entity.JobRelease;

/** 招聘发布 */
public interface IJobReleaseService extends IService<JobRelease> {
}

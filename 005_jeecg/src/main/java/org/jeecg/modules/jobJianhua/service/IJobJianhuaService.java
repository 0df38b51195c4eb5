package org.jeecg.modules.jobJianhua.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jobJianhua.entity.JobJianhua;

/**
 * @Description: 匠华
 */
public interface IJobJianhuaService extends IService<JobJianhua> {

}

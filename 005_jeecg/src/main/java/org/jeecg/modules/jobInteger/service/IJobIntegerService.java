package org.jeecg.modules.jobInteger.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jobInteger.entity.JobInteger;

/**
 * @Description: 积分明细
 */
public interface IJobIntegerService extends IService<JobInteger> {

}

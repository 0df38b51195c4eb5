package org.jeecg.modules.jobPrice.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jobPrice.entity.JobPrice;

/**
 * @Description: 余额流水表
 */
public interface IJobPriceService extends IService<JobPrice> {

}

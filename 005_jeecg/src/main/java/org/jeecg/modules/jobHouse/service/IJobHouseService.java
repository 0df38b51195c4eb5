package org.jeecg.modules.jobHouse.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jobHouse.entity.JobHouse;

/**
 * @Description: 租房信息
 */
public interface IJobHouseService extends IService<JobHouse> {

}

package org.jeecg.modules.jobAddress.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jobAddress.entity.JobAddress;

/**
 * @Description: 地址分类
 */
public interface IJobAddressService extends IService<JobAddress> {

}

package org.jeecg.modules.jobShop.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.jobShop.entity.JobShop;

/**
 * @Description: 商品
 */
public interface IJobShopService extends IService<JobShop> {

}

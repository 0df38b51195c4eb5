package org.jeecg.modules.jobShop.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.jobShop.entity.JobShop;
import org.jeecg.modules.jobShop.mapper.JobShopMapper;
import org.jeecg.modules.jobShop.service.IJobShopService;
import org.springframework.stereotype.Service;

/**
 * @Description: 商品
 */
@Service
public class JobShopServiceImpl extends ServiceImpl<JobShopMapper, JobShop> implements IJobShopService {

}

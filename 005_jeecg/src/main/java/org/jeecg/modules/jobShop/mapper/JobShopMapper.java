package org.jeecg.modules.jobShop.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobShop.entity.JobShop;

/**
 * @Description: 商品
 */
public interface JobShopMapper extends BaseMapper<JobShop> {

}

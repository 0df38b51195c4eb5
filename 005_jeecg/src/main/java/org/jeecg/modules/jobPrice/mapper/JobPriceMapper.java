package org.jeecg.modules.jobPrice.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobPrice.entity.JobPrice;

/**
 * @Description: 余额流水表
 */
public interface JobPriceMapper extends BaseMapper<JobPrice> {

}

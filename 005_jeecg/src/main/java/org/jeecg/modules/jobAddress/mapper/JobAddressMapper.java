package org.jeecg.modules.jobAddress.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobAddress.entity.JobAddress;

/**
 * @Description: 地址分类
 */
public interface JobAddressMapper extends BaseMapper<JobAddress> {

}

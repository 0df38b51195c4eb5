package org.jeecg.modules.jobInteger.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobInteger.entity.JobInteger;

/**
 * @Description: 积分明细
 */
public interface JobIntegerMapper extends BaseMapper<JobInteger> {

}

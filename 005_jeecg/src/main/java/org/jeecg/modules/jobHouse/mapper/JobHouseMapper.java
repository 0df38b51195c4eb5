package org.jeecg.modules.jobHouse.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobHouse.entity.JobHouse;

/**
 * @Description: 租房信息
 */
public interface JobHouseMapper extends BaseMapper<JobHouse> {

}

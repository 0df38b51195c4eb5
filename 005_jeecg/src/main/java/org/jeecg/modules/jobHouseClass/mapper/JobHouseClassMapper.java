package org.jeecg.modules.jobHouseClass.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobHouseClass.entity.JobHouseClass;

/** 租房分类 */
public interface JobHouseClassMapper extends BaseMapper<JobHouseClass> {
}

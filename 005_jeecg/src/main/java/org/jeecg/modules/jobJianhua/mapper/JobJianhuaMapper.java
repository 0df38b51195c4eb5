package org.jeecg.modules.jobJianhua.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobJianhua.entity.JobJianhua;

/**
 * @Description: 匠华
 */
public interface JobJianhuaMapper extends BaseMapper<JobJianhua> {

}

/*
 * MyBatis-Plus mapper that supplies generic CRUD SQL for JobCheck rows.
 */
package org.jeecg.modules.jobCheck.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.jobCheck.entity.JobCheck;

public interface JobCheckMapper extends BaseMapper<JobCheck> {

}

package org.jeecg.modules.extbpm.process.adapter.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.extbpm.process.adapter.entity.MyExtActProcess;

/**
 * All CRUD methods come from MyBatis-Plus BaseMapper; none are declared here.
 */
public interface MyExtActProcessMapper extends BaseMapper<MyExtActProcess> {

}

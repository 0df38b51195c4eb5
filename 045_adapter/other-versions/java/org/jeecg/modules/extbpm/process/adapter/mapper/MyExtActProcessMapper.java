package org.jeecg.modules.extbpm.process.adapter.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.extbpm.process.adapter.controller.MyExtActProcess;

/**
 * 持久层
 */
public interface MyExtActProcessMapper extends BaseMapper<MyExtActProcess> {

}

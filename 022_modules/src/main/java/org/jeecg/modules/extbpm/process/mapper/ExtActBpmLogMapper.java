package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.extbpm.process.entity.ExtActBpmLog;

/**
 * 流程日志
 */
public interface ExtActBpmLogMapper extends BaseMapper<ExtActBpmLog> {
}

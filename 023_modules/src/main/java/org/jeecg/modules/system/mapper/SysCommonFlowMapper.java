package org.jeecg.modules.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.system.entity.SysCommonFlow;

/**
 * 操作日志流水
 */
public interface SysCommonFlowMapper extends BaseMapper<SysCommonFlow> {
}

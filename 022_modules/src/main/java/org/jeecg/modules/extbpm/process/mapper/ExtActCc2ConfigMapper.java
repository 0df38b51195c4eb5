package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.extbpm.process.entity.ExtActCcConfig;

/**
 * 知会配置
 */
public interface ExtActCc2ConfigMapper extends BaseMapper<ExtActCcConfig> {
}

package org.jeecg.modules.binyuanConfig.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.binyuanConfig.entity.BinyuanConfig;

/**
 * @Description: 配置
 */
public interface BinyuanConfigMapper extends BaseMapper<BinyuanConfig> {

}

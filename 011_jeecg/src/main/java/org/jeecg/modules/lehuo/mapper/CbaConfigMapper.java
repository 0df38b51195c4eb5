package org.jeecg.modules.lehuo.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.lehuo.entity.CbaConfig;

/**
 * @Description: 配置
 */
public interface CbaConfigMapper extends BaseMapper<CbaConfig> {

}

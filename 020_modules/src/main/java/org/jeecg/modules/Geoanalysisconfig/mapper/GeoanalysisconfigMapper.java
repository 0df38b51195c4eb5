package org.jeecg.modules.Geoanalysisconfig.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.jeecg.modules.Geoanalysisconfig.entity.Geoanalysisconfig;

/**
 * @Description: 地图分析配置表
 */
public interface GeoanalysisconfigMapper extends BaseMapper<Geoanalysisconfig> {

}

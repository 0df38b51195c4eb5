package org.jeecg.modules.Geoanalysisconfig.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.Geoanalysisconfig.entity.Geoanalysisconfig;
import org.jeecg.modules.Geoanalysisconfig.mapper.GeoanalysisconfigMapper;
import org.jeecg.modules.Geoanalysisconfig.service.IGeoanalysisconfigService;
import org.springframework.stereotype.Service;

/**
 * @Description: 地图分析配置表
 */
@Service
public class GeoanalysisconfigServiceImpl extends ServiceImpl<GeoanalysisconfigMapper, Geoanalysisconfig> implements IGeoanalysisconfigService {

}

package org.jeecg.modules.Geoanalysisconfig.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.Geoanalysisconfig.entity.Geoanalysisconfig;

/**
 * @Description: 地图分析配置表
 */
public interface IGeoanalysisconfigService extends IService<Geoanalysisconfig> {

}

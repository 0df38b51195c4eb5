package com.selbelor.modules.dashboard.mapper;

import com.selbelor.common.system.base.mapper.ElsBaseMapper;
import com.selbelor.modules.dashboard.entity.ChartConfig;

/**
 * @Description: 图表配置表Mapper
 */

public interface ChartConfigMapper extends ElsBaseMapper<ChartConfig> {

}

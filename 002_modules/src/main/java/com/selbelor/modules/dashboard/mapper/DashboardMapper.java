package com.selbelor.modules.dashboard.mapper;

import com.selbelor.common.system.base.mapper.ElsBaseMapper;
import com.selbelor.modules.dashboard.entity.Dashboard;

/**
* @Description: 驾驶舱仪表盘Mapper
*/

public interface DashboardMapper extends ElsBaseMapper<Dashboard> {

}

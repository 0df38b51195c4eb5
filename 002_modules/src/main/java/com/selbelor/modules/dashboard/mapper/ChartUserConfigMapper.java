/*
 * Mapper for per-user chart settings, with two lookups that return chart configuration views for a
 * dashboard code, a user id and a tenant account.
 */
package com.selbelor.modules.dashboard.mapper;

import com.selbelor.common.system.base.mapper.ElsBaseMapper;
import com.selbelor.modules.dashboard.entity.ChartUserConfig;
import com.selbelor.modules.dashboard.vo.ChartConfigVO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * @Description: 用户图表配置表Mapper
 */

public interface ChartUserConfigMapper extends ElsBaseMapper<ChartUserConfig> {

    /**
     * The elsAccount argument carries the tenant, which the service fills from TenantContext.
     */
    public List<ChartConfigVO> getDashboardByUserId(@Param("dashboardCode") String dashboardCode, @Param("userId") String userId,@Param("elsAccount") String elsAccount);

    public List<ChartConfigVO> getDashboardConfigByUserId(@Param("dashboardCode") String dashboardCode, @Param("userId") String userId,@Param("elsAccount") String elsAccount);
}

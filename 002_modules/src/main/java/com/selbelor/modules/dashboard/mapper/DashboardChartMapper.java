package com.selbelor.modules.dashboard.mapper;

import com.selbelor.common.system.base.mapper.ElsBaseMapper;
import com.selbelor.modules.dashboard.entity.DashboardChart;
import com.selbelor.modules.dashboard.vo.DashboardChartVO;

import java.util.List;

/**
 * @Description: 仪表盘关联图表关系表Mapper
 */

public interface DashboardChartMapper extends ElsBaseMapper<DashboardChart> {

    /**
     * 根据主表id删除子表数据
     *
     * @param mainId 主表id
     * @return boolean
     */
    public boolean deleteByMainId(String mainId);

    /**
     * 通过主表id查询
     *
     * @param mainId 主表id
     * @return 关联数据
     */
    public List<DashboardChartVO> selectByMainId(String mainId);
}

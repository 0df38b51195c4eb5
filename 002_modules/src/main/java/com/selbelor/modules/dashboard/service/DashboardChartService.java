package com.selbelor.modules.dashboard.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.selbelor.modules.dashboard.entity.DashboardChart;
import com.selbelor.modules.dashboard.vo.DashboardChartVO;

import java.util.List;

/**
* @Description: 仪表盘关联图表关系表
*/

public interface DashboardChartService extends IService<DashboardChart> {
    /**
     * 通过主表id查询子表数据
     * @param mainId
     * @return
     */
    public List<DashboardChartVO> selectByMainId(String mainId);
}

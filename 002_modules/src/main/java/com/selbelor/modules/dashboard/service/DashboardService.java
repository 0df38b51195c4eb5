package com.selbelor.modules.dashboard.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.selbelor.modules.dashboard.entity.Dashboard;
import com.selbelor.modules.dashboard.entity.DashboardChart;

import java.util.List;

/**
* @Description: 驾驶舱仪表盘
*/

public interface DashboardService extends IService<Dashboard> {

    /**
     * 添加一对多
     * @param dashboard
     * @param dashboardChartList
     */
    void saveMain(Dashboard dashboard, List<DashboardChart> dashboardChartList);

    /**
     * 修改一对多
     *
     * @param dashboard
     * @param dashboardChartList
     */
    void updateMain(Dashboard dashboard, List<DashboardChart> dashboardChartList);

    /**
     * 删除一对多
     *
     * @param id
     */
    void delMain(String id);

    /**
     * 批量删除一对多
     *
     * @param ids
     */
    void delBatchMain(List<String> ids);

    /**
     * 协同仪表盘
     * @param ids
     */
    void shareElsWork(List<String> ids);
}

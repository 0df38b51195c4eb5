package com.selbelor.modules.dashboard.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.selbelor.modules.dashboard.entity.ChartUserConfig;
import com.selbelor.modules.dashboard.vo.ChartConfigVO;

import java.util.List;

/**
 * @Description: 用户图表配置表
 */

public interface ChartUserConfigService extends IService<ChartUserConfig> {

    /**
     * 添加
     * @param chartUserConfig
     */
    void saveChartUserConfig(ChartUserConfig chartUserConfig);
    
    /**
     * 修改
     * @param chartUserConfig
     */
    void updateChartUserConfig(ChartUserConfig chartUserConfig);
    
    /**
     * 删除
     * @param id
     */
    void delChartUserConfig(String id);
    
    /**
     * 批量删除 
     * @param ids
     */
    void delBatchChartUserConfig(List<String> ids);

    /**
     * 根据用户ID 查找用户配置信息
     * @param dashboardCode
     * @param userId
     * @return
     */
    public List<ChartConfigVO> getDashboardByUserId(String dashboardCode, String userId);

    public List<ChartConfigVO> getDashboardConfigByUserId(String dashboardCode, String userId);


    /**
     * 保存用户图表配置，有id则修改，否则新增
     * @param userId
     * @param chartUserConfigs
     */
    void saveUserConfig(String userId, List<ChartUserConfig> chartUserConfigs);
}

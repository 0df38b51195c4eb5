package com.selbelor.modules.dashboard.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.selbelor.modules.dashboard.entity.ChartConfig;

import java.util.List;

/**
 * @Description: 图表配置表
 */

public interface ChartConfigService extends IService<ChartConfig> {

    /**
     * 添加
     * @param chartConfig
     */
    void saveChartConfig(ChartConfig chartConfig);
    
    /**
     * 修改
     * @param chartConfig
     */
    void updateChartConfig(ChartConfig chartConfig);
    
    /**
     * 删除
     * @param id
     */
    void delChartConfig(String id);
    
    /**
     * 批量删除 
     * @param ids
     */
    void delBatchChartConfig(List<String> ids);

}

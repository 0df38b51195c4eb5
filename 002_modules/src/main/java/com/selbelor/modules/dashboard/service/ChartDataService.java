package com.selbelor.modules.dashboard.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.selbelor.modules.dashboard.entity.ChartData;
import com.selbelor.modules.dashboard.vo.ChartDataVO;

import java.util.List;
import java.util.Map;

/**
* @Description: 图表数据SQL
*/

public interface ChartDataService extends IService<ChartData> {

    /**
     * 添加
     * @param chartData
     */
    void saveChartData(ChartData chartData);
    
    /**
     * 修改
     * @param chartData
     */
    void updateChartData(ChartData chartData);
    
    /**
     * 删除
     * @param id
     */
    void delChartData(String id);
    
    /**
     * 批量删除 
     * @param ids
     */
    void delBatchChartData(List<String> ids);

    /**
     * 根据数据ID，获取对应的数据
     * @param dataId
     * @param tempMap sql模板参数
     * @return
     */
    public ChartDataVO getDataById(String dataId, Map<String,Object> tempMap);

}

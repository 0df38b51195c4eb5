/*
 * Chart configuration service whose four methods pass straight to the base mapper: insert, update
 * by id, delete by id and delete by a list of ids. Other operations come from ServiceImpl.
 */
package com.selbelor.modules.dashboard.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.selbelor.modules.dashboard.entity.ChartConfig;
import com.selbelor.modules.dashboard.mapper.ChartConfigMapper;
import com.selbelor.modules.dashboard.service.ChartConfigService;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * @Description: 图表配置表
 */

@Service
public class ChartConfigServiceImpl extends ServiceImpl<ChartConfigMapper, ChartConfig> implements ChartConfigService {


    @Override
    public void saveChartConfig(ChartConfig ChartConfig) {
        this.baseMapper.insert(ChartConfig);
    }

    @Override
    public void updateChartConfig(ChartConfig ChartConfig) {
        // The affected row count is discarded, so updating an id that does not exist returns
        // without any signal.
        this.baseMapper.updateById(ChartConfig);
    }

    @Override
    public void delChartConfig(String id) {
        this.baseMapper.deleteById(id);
    }

    @Override
    public void delBatchChartConfig(List<String> ids) {
        this.baseMapper.deleteBatchIds(ids);
    }

}

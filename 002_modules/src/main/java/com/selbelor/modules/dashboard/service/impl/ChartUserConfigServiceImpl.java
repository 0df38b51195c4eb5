/*
 * Per-user chart configuration service. It offers plain mapper calls for single and batch changes,
 * two dashboard lookups scoped to the current tenant, and saveUserConfig, which writes a user's
 * whole list of settings in one call.
 */
package com.selbelor.modules.dashboard.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.selbelor.common.aspect.annotation.SrmTransaction;
import com.selbelor.config.mybatis.TenantContext;
import com.selbelor.modules.dashboard.entity.ChartUserConfig;
import com.selbelor.modules.dashboard.mapper.ChartUserConfigMapper;
import com.selbelor.modules.dashboard.service.ChartUserConfigService;
import com.selbelor.modules.dashboard.vo.ChartConfigVO;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * @Description: 用户图表配置表
 */

@Service
public class ChartUserConfigServiceImpl extends ServiceImpl<ChartUserConfigMapper, ChartUserConfig> implements ChartUserConfigService {

    /**
     * Display flag value that saveUserConfig sets on every entry it writes.
     */
    private final Integer DISPLAY = 1;
    @Override
    public void saveChartUserConfig(ChartUserConfig ChartUserConfig) {
        this.baseMapper.insert(ChartUserConfig);
    }

    @Override
    public void updateChartUserConfig(ChartUserConfig ChartUserConfig) {
        this.baseMapper.updateById(ChartUserConfig);
    }

    @Override
    public void delChartUserConfig(String id) {
        this.baseMapper.deleteById(id);
    }

    @Override
    public void delBatchChartUserConfig(List<String> ids) {
        this.baseMapper.deleteBatchIds(ids);
    }

    @Override
    public List<ChartConfigVO> getDashboardByUserId(String dashboardCode, String userId) {
        // The tenant comes from TenantContext, not from the caller, so results depend on the
        // tenant it holds at call time.
        return this.baseMapper.getDashboardByUserId(dashboardCode,userId, TenantContext.getTenant());
    }

    @Override
    public List<ChartConfigVO> getDashboardConfigByUserId(String dashboardCode, String userId) {
        return this.baseMapper.getDashboardConfigByUserId(dashboardCode,userId, TenantContext.getTenant());
    }

    /**
     * The annotation names RuntimeException as its rollback trigger for the whole loop of writes.
     */
    @Override
    @SrmTransaction(rollbackFor = RuntimeException.class)
    public void saveUserConfig(String userId, List<ChartUserConfig> chartUserConfigs) {
        // Each entry is marked displayed and given the passed user id, overriding what it carried.
        // An entry with a non-blank id is updated and any other is inserted, so an empty list
        // writes nothing.
        for (ChartUserConfig chartUserConfig : chartUserConfigs) {
            chartUserConfig.setDisplay(DISPLAY);
            chartUserConfig.setUserId(userId);
            if(StrUtil.isNotBlank(chartUserConfig.getId())){
                this.baseMapper.updateById(chartUserConfig);
            }else{
                this.baseMapper.insert(chartUserConfig);
            }
        }
    }
}

/*
 * Persists dashboards together with their chart rows, and copies one fixed source account's chart
 * setup into other accounts. saveMain, updateMain, delMain and delBatchMain treat a dashboard and
 * the DashboardChart rows that point at it through dashboardId as one unit, and write the parent
 * id into each child. shareElsWork reads the source account's ChartData, ChartConfig, Dashboard
 * and DashboardChart rows once. It then clones them for each target account with fresh ids and
 * relinks the clones so that copies refer to other copies. It clears a target through
 * delChartData, which uses delBatchMain to remove dashboards along with their charts.
 */
package com.selbelor.modules.dashboard.service.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.selbelor.common.aspect.annotation.SrmTransaction;
import com.selbelor.common.util.SysUtil;
import com.selbelor.modules.dashboard.entity.ChartConfig;
import com.selbelor.modules.dashboard.entity.ChartData;
import com.selbelor.modules.dashboard.entity.Dashboard;
import com.selbelor.modules.dashboard.entity.DashboardChart;
import com.selbelor.modules.dashboard.mapper.DashboardChartMapper;
import com.selbelor.modules.dashboard.mapper.DashboardMapper;
import com.selbelor.modules.dashboard.service.ChartConfigService;
import com.selbelor.modules.dashboard.service.ChartDataService;
import com.selbelor.modules.dashboard.service.DashboardChartService;
import com.selbelor.modules.dashboard.service.DashboardService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DashboardServiceImpl extends ServiceImpl<DashboardMapper, Dashboard> implements DashboardService {

    /**
     * The mappers do single-row writes here, while the injected services handle lambda queries and
     * batch saves.
     */
    @Resource
	private DashboardMapper dashboardMapper;
    @Resource
	private DashboardChartMapper dashboardChartMapper;

    @Autowired
    private DashboardChartService dashboardChartService;

    @Autowired
    private ChartDataService chartDataService;

    @Autowired
    private ChartConfigService chartConfigService;

	@Override
	@SrmTransaction(rollbackFor = RuntimeException.class)
	public void saveMain(Dashboard dashboard,List<DashboardChart> dashboardChartList) {
		// The children read dashboard.getId() right after this insert, so the id must be on the
		// entity by then, set either by the caller or by the insert.
		dashboardMapper.insert(dashboard);
		// An empty list saves only the dashboard, and a null list throws NullPointerException
		// after the dashboard insert has already run.
		for(DashboardChart entity:dashboardChartList) {
			//外键设置
			entity.setDashboardId(dashboard.getId());
			dashboardChartMapper.insert(entity);
		}
	}

	@Override
	@SrmTransaction(rollbackFor = RuntimeException.class)
	public void updateMain(Dashboard dashboard,List<DashboardChart> dashboardChartList) {
		dashboardMapper.updateById(dashboard);
		
		//1.先删除子表数据
		dashboardChartMapper.deleteByMainId(dashboard.getId());
		
		//2.子表数据重新插入
		for(DashboardChart entity:dashboardChartList) {
			//外键设置
			entity.setDashboardId(dashboard.getId());
			// Children are reinserted with whatever ids they carry, so the given list fully
			// replaces the old set, and rows left out of it stay deleted.
			dashboardChartMapper.insert(entity);
		}
	}

	@Override
	@SrmTransaction(rollbackFor = RuntimeException.class)
	public void delMain(String id) {
		// Chart rows go first, so no chart row is left referring to a dashboard that has already
		// been removed.
		dashboardChartMapper.deleteByMainId(id);
		dashboardMapper.deleteById(id);
	}

	@Override
	@SrmTransaction(rollbackFor = RuntimeException.class)
	public void delBatchMain(List<String> idList) {
		// Each id costs two statements, children first and then the parent, and an empty list does
		// nothing.
		for(Serializable id:idList) {
			dashboardChartMapper.deleteByMainId(id.toString());
			dashboardMapper.deleteById(id);
		}
	}

    /**
     * The skip rule compares config counts with the source. If the source holds 5 configs, a
     * target with 5 or more is skipped and a target with 3 is wiped and rebuilt. A target with
     * none fails the isNotEmpty check and also falls through to wipe and copy.
     */
    @Override
    public void shareElsWork(List<String> elsAccountList) {
        //单据图表数据
        List<ChartData> dataList = chartDataService.lambdaQuery().eq(ChartData::getElsAccount, "100000").list();
        List<ChartData> dataListNew = new ArrayList<>();
        //单据图形配置
        List<ChartConfig> configList = chartConfigService.lambdaQuery().eq(ChartConfig::getElsAccount, "100000").list();
        List<ChartConfig> configListNew = new ArrayList<>();
        //单据主表
        List<Dashboard> dashboardList = lambdaQuery().eq(Dashboard::getElsAccount, "100000").list();
        List<Dashboard> dashboardListNew = new ArrayList<>();
        //单据子表
        List<DashboardChart> dashboardChartList = dashboardChartService.lambdaQuery().eq(DashboardChart::getElsAccount, "100000").list();
        List<DashboardChart> dashboardChartListnew = new ArrayList<>();
        // New rows for every target pile up in the four New lists and are written only after the
        // loop, while each target's old rows are deleted inside it.
        for(String elsAccount : elsAccountList){
              //添加判断，如果当前elsAccount能够匹配到图表条数等于 图册条数，就不做，如果小于 就删除当前elsAccount 对应的单据数据
            List<ChartConfig> configListAccount= chartConfigService.lambdaQuery().eq(ChartConfig::getElsAccount, elsAccount).list();
            if(CollectionUtil.isNotEmpty(configListAccount)){
                if(configListAccount.size() >= configList.size()){
                    continue;
                }
            }
              delChartData(elsAccount);
            for(Dashboard dashboard : dashboardList){
                //生成单据主表新数据
                Dashboard dashboardNew = new Dashboard();
                // Each source dashboard becomes a copy with a fresh id and the target account, and
                // its create and update times are cleared instead of carried over.
                SysUtil.copyProperties(dashboard,dashboardNew);
                dashboardNew.setId(IdWorker.getIdStr());
                dashboardNew.setElsAccount(elsAccount);
                dashboardNew.setCreateTime(null);
                dashboardNew.setUpdateTime(null);
                dashboardListNew.add(dashboardNew);
                //生成新的子表
                dashboardChartList.forEach(item->{
                    // Chart rows are matched by their dashboardId against the source id, and a
                    // chart row with a null dashboardId throws NullPointerException here.
                    if(item.getDashboardId().equals(dashboard.getId())){
                        DashboardChart dashboardChartNew = new DashboardChart();
                        SysUtil.copyProperties(item,dashboardChartNew);
                        dashboardChartNew.setId(IdWorker.getIdStr());
                        dashboardChartNew.setElsAccount(elsAccount);
                        dashboardChartNew.setDashboardId(dashboardNew.getId());
                        dashboardChartNew.setCreateTime(null);
                        dashboardChartNew.setUpdateTime(null);
                        //遍历配置表
                        configList.forEach(config->{
                            if(item.getChartId().equals(config.getId())){
                                ChartConfig configNew = new ChartConfig();
                                SysUtil.copyProperties(config,configNew);
                                configNew.setId(IdWorker.getIdStr());
                                configNew.setElsAccount(elsAccount);
                                configNew.setCreateTime(null);
                                configNew.setUpdateTime(null);
                                //遍历图表数据表
                                dataList.forEach(data->{
                                    if(data.getId().equals(config.getDataId())){
                                        ChartData chartDataNew = new ChartData();
                                        SysUtil.copyProperties(data,chartDataNew);
                                        chartDataNew.setId(IdWorker.getIdStr());
                                        chartDataNew.setElsAccount(elsAccount);
                                        chartDataNew.setCreateTime(null);
                                        chartDataNew.setUpdateTime(null);
                                        // Points the cloned config at the cloned data row instead
                                        // of the source row.
                                        configNew.setDataId(chartDataNew.getId());
                                        dataListNew.add(chartDataNew);
                                    }
                                });
                                configListNew.add(configNew);
                                // Only a matched config rewrites chartId, so a chart row whose
                                // chartId matches no source config keeps the source id.
                                dashboardChartNew.setChartId(configNew.getId());
                            }
                        });
                        dashboardChartListnew.add(dashboardChartNew);
                    }
                });
            }
        }
        // Inserts follow the reference chain, with data first, then configs, then dashboards, then
        // chart rows, and empty lists are skipped.
        if(CollectionUtil.isNotEmpty(dataListNew)){
            chartDataService.saveBatch(dataListNew);
        }
        if(CollectionUtil.isNotEmpty(configListNew)){
            chartConfigService.saveBatch(configListNew);
        }
        if(CollectionUtil.isNotEmpty(dashboardListNew)){
            saveBatch(dashboardListNew);
        }
        if(CollectionUtil.isNotEmpty(dashboardChartListnew)){
            dashboardChartService.saveBatch(dashboardChartListnew);
        }
    }
      /**
       * Removes every ChartData, ChartConfig and Dashboard row of the account by passing
       * de-duplicated ids to the batch deletes. Dashboards go through delBatchMain, so their chart
       * rows are removed as well.
       */
      private void delChartData(String elsAccount){
          //单据图表数据
          List<ChartData> list = chartDataService.lambdaQuery().eq(ChartData::getElsAccount, elsAccount).list();
          //单据图形配置
          List<ChartConfig> configList = chartConfigService.lambdaQuery().eq(ChartConfig::getElsAccount, elsAccount).list();
          //单据主表
          List<Dashboard> dashboardList = lambdaQuery().eq(Dashboard::getElsAccount, elsAccount).list();
          if (CollectionUtil.isNotEmpty(list)) {
              chartDataService.delBatchChartData(list.stream().map(ChartData::getId).distinct().collect(Collectors.toList()));
          }
          if (CollectionUtil.isNotEmpty(configList)) {
              chartConfigService.delBatchChartConfig(configList.stream().map(ChartConfig::getId).distinct().collect(Collectors.toList()));
          }
          if (CollectionUtil.isNotEmpty(dashboardList)) {
              delBatchMain(dashboardList.stream().map(Dashboard::getId).distinct().collect(Collectors.toList()));
          }
      }

}

/*
 * Service for dashboard-to-chart links. Its only added method fetches the linked chart views for
 * one dashboard id through the mapper's selectByMainId.
 */
package com.selbelor.modules.dashboard.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.selbelor.modules.dashboard.entity.DashboardChart;
import com.selbelor.modules.dashboard.mapper.DashboardChartMapper;
import com.selbelor.modules.dashboard.service.DashboardChartService;
import com.selbelor.modules.dashboard.vo.DashboardChartVO;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 仪表盘关联图表关系表
 */
@Service
public class DashboardChartServiceImpl extends ServiceImpl<DashboardChartMapper, DashboardChart> implements DashboardChartService {

	/**
	 * Injected separately, though it has the same mapper type as the inherited baseMapper;
	 * selectByMainId goes through this field.
	 */
	@Autowired
	private DashboardChartMapper dashboardChartMapper;

    @Override
	public List<DashboardChartVO> selectByMainId(String mainId) {
		return dashboardChartMapper.selectByMainId(mainId);
	}
}

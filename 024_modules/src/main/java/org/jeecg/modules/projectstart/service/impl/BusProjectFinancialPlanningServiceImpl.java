/*
 * Adds three read queries for financial planning on top of the MyBatis-Plus ServiceImpl base. Each
 * query passes its single id argument straight to the mapper method of the same name and returns
 * the mapper's list unchanged. No filtering, merging or null handling happens at this level, so
 * any change in results belongs in the mapper statements.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusProjectFinancialPlanning;
import org.jeecg.modules.projectstart.mapper.BusProjectFinancialPlanningMapper;
import org.jeecg.modules.projectstart.service.IBusProjectFinancialPlanningService;
import org.springframework.stereotype.Service;

/**
 * @Description: 财务规划信息
 */
@Service
public class BusProjectFinancialPlanningServiceImpl extends ServiceImpl<BusProjectFinancialPlanningMapper, BusProjectFinancialPlanning> implements IBusProjectFinancialPlanningService {

	@Override
	public List<BusProjectFinancialPlanning>  getByProjectId(String busPlanningId) {
		return baseMapper.getByProjectId(busPlanningId);
	}

	//根据项目ID查询财务规划
	@Override
	public List<BusProjectFinancialPlanning> queryCwByProjectId(String projectId) {
		return baseMapper.queryCwByProjectId(projectId);
	}

	/**
	 * A mapper statement separate from queryCwByProjectId, keyed on the same project id.
	 */
	@Override
	public List<BusProjectFinancialPlanning> queryCwTotalByProjectId(String projectId) {
		return baseMapper.queryCwTotalByProjectId(projectId);
	}
}

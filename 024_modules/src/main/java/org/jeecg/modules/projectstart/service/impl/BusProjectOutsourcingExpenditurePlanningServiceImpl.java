/*
 * Reads outsourcing-expenditure plans on the MyBatis-Plus ServiceImpl base, with both queries
 * handing their id to the mapper. getByProjectId returns the mapper's list directly, and
 * queryWxzcByProjectId holds it in a local variable before returning it.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusProjectOutsourcingExpenditurePlanning;
import org.jeecg.modules.projectstart.mapper.BusProjectOutsourcingExpenditurePlanningMapper;
import org.jeecg.modules.projectstart.service.IBusProjectOutsourcingExpenditurePlanningService;
import org.springframework.stereotype.Service;

/**
 * @Description: 外协支出规划信息
 */
@Service
public class BusProjectOutsourcingExpenditurePlanningServiceImpl extends ServiceImpl<BusProjectOutsourcingExpenditurePlanningMapper, BusProjectOutsourcingExpenditurePlanning> implements IBusProjectOutsourcingExpenditurePlanningService {

	@Override
	public List<BusProjectOutsourcingExpenditurePlanning>  getByProjectId(String busPlanningId) {
		return baseMapper.getByProjectId(busPlanningId);
	}

	@Override
	public List<BusProjectOutsourcingExpenditurePlanning> queryWxzcByProjectId(String projectId) {
		// The mapper's list is returned as is, with no filtering, sorting or null check.
		List<BusProjectOutsourcingExpenditurePlanning> list  = baseMapper.queryWxzcByProjectId(projectId);

		return  list;
	}
}

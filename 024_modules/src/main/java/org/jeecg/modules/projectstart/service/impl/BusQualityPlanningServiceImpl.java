/*
 * Quality-planning service on the MyBatis-Plus ServiceImpl base. Its getByProjectId passes the id
 * to the mapper and returns a single record, unlike the list-returning getByProjectId of the
 * planning services.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.projectstart.entity.BusQualityPlanning;
import org.jeecg.modules.projectstart.mapper.BusQualityPlanningMapper;
import org.jeecg.modules.projectstart.service.IBusQualityPlanningService;
import org.springframework.stereotype.Service;

/**
 * @Description: 质量规划信息
 */
@Service
public class BusQualityPlanningServiceImpl extends ServiceImpl<BusQualityPlanningMapper, BusQualityPlanning> implements IBusQualityPlanningService {

	@Override
	public BusQualityPlanning getByProjectId(String id) {
		return baseMapper.getByProjectId(id);
	}
}

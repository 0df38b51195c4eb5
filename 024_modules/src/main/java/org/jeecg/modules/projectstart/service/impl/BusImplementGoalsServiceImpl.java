/*
 * Implementation goals service whose one addition returns the single record the mapper finds for a
 * project id.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.projectstart.entity.BusImplementGoals;
import org.jeecg.modules.projectstart.mapper.BusImplementGoalsMapper;
import org.jeecg.modules.projectstart.service.IBusImplementGoalsService;
import org.springframework.stereotype.Service;

@Service
public class BusImplementGoalsServiceImpl extends ServiceImpl<BusImplementGoalsMapper, BusImplementGoals> implements IBusImplementGoalsService {

	/**
	 * The argument is passed to the mapper's project-id query unchanged.
	 */
	@Override
	public BusImplementGoals getByProjectId(String id) {
		return baseMapper.getByProjectId(id);
	}
}

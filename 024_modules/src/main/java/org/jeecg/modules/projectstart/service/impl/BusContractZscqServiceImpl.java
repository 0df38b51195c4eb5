/*
 * Service for BusContractZscq records, adding a lookup by project id to the CRUD inherited from
 * MyBatis-Plus ServiceImpl.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusContractZscq;
import org.jeecg.modules.projectstart.mapper.BusContractZscqMapper;
import org.jeecg.modules.projectstart.service.IBusContractZscqService;
import org.springframework.stereotype.Service;

@Service
public class BusContractZscqServiceImpl extends
		ServiceImpl<BusContractZscqMapper, BusContractZscq> implements
		IBusContractZscqService {



	/**
	 * Returns the mapper's list for the project id unchanged, with no filtering or sorting here.
	 */
	@Override
	public List<BusContractZscq> getByProjectId(String projectId) {
		return this.baseMapper.getByProjectId(projectId);
	}
	
	
	
}

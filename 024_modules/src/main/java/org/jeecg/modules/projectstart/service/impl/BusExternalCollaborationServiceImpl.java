/*
 * External collaboration service with two project-id queries that return the mapper's lists
 * unchanged, on top of the CRUD from MyBatis-Plus ServiceImpl.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusExternalCollaboration;
import org.jeecg.modules.projectstart.mapper.BusExternalCollaborationMapper;
import org.jeecg.modules.projectstart.service.IBusExternalCollaborationService;
import org.springframework.stereotype.Service;

@Service
public class BusExternalCollaborationServiceImpl extends
		ServiceImpl<BusExternalCollaborationMapper, BusExternalCollaboration> implements
        IBusExternalCollaborationService {

	@Override
	public List<BusExternalCollaboration> queryByProjectId(String projectId) {
		return baseMapper.queryByProjectId(projectId);
	}

	/**
	 * Calls a different mapper statement from queryByProjectId and adds nothing to its result.
	 */
	@Override
	public List<BusExternalCollaboration> queryGridByProjectId(String projectId) {
		return baseMapper.queryGridByProjectId(projectId);
	}
}

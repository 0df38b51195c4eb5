/*
 * Service for BusImplementZybzch records, adding a single-record lookup by project id to the
 * inherited MyBatis-Plus CRUD.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.projectstart.entity.BusImplementZybzch;
import org.jeecg.modules.projectstart.mapper.BusImplementZybzchMapper;
import org.jeecg.modules.projectstart.service.IBusImplementZybzchService;
import org.springframework.stereotype.Service;

@Service
public class BusImplementZybzchServiceImpl extends
		ServiceImpl<BusImplementZybzchMapper, BusImplementZybzch> implements IBusImplementZybzchService {

	@Override
	public BusImplementZybzch getByProjectId(String projectId) {
		// Returns the mapper's result as is, with no checks here.
		return this.baseMapper.getByProjectId(projectId);
	}
}

/*
 * Project-risk service on the MyBatis-Plus ServiceImpl base. getByProjectId hands the id to the
 * mapper and returns the single BusRiskAnalysis it finds, with no further logic.
 */
package org.jeecg.modules.projectstart.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import org.jeecg.modules.projectstart.entity.BusRiskAnalysis;
import org.jeecg.modules.projectstart.mapper.BusRiskAnalysisMapper;
import org.jeecg.modules.projectstart.service.IBusRiskAnalysisService;
import org.springframework.stereotype.Service;

/**
 * @Description: 项目风险信息
 */
@Service
public class BusRiskAnalysisServiceImpl extends ServiceImpl<BusRiskAnalysisMapper, BusRiskAnalysis> implements IBusRiskAnalysisService {

	@Override
	public  BusRiskAnalysis getByProjectId(String id) {
		return baseMapper.getByProjectId(id);
	}
}

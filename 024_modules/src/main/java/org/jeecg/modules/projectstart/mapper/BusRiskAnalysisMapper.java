package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusRiskAnalysis;

/**
 * @Description: 风险分析
 */
public interface BusRiskAnalysisMapper extends BaseMapper<BusRiskAnalysis> {
	/** 根据projectId获取*/
	public BusRiskAnalysis getByProjectId(@Param("projectId") String projectId);
	
	/** 根据projectId将中间表数据删除 */
	public void deleteByProjectId(@Param("projectId") String projectId);
	
}

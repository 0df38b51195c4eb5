package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusQualityPlanning;

/**
 * @Description: 质量控制计划表
 */
public interface BusQualityPlanningMapper extends BaseMapper<BusQualityPlanning> {
    
	/** 根据projectId获取*/
	public BusQualityPlanning getByProjectId(@Param("projectId") String projectId);
	
	/** 根据projectId将中间表数据删除 */
	public void deleteByProjectId(@Param("projectId") String projectId);
	
}

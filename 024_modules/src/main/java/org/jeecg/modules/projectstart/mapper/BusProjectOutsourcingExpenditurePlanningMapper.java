package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusProjectOutsourcingExpenditurePlanning;

/**
 * @Description: 项目外协支出计划
 */
public interface BusProjectOutsourcingExpenditurePlanningMapper extends BaseMapper<BusProjectOutsourcingExpenditurePlanning> {
    
	/** 根据projectId将中间表数据删除 */
	public void deleteByProjectId(@Param("projectId") String projectId);
	
	/** 根据busPlanningId获取中间表数据 */
	public List<BusProjectOutsourcingExpenditurePlanning> getByProjectId(@Param("busPlanningId") String busPlanningId);
	
	/** 根据busPlanningId删除数据 */
	public void deleteByBusPlanningId(@Param("busPlanningId") String busPlanningId);
	
	/** 查询外协支出计划表数据 */
	public List<BusProjectOutsourcingExpenditurePlanning> queryWxzcByProjectId(@Param("projectId") String projectId);

}

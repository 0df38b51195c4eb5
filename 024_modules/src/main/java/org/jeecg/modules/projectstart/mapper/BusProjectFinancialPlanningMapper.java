/*
 * MyBatis-Plus mapper for BusProjectFinancialPlanning: BaseMapper supplies generic CRUD, and four
 * extra statements delete or list rows for one project or planning record.
 */
package org.jeecg.modules.projectstart.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.projectstart.entity.BusProjectFinancialPlanning;

public interface BusProjectFinancialPlanningMapper extends BaseMapper<BusProjectFinancialPlanning> {
    
	/** 根据projectId将中间表数据删除 */
	public void deleteByProjectId(@Param("projectId") String projectId);
	
	/** 根据busPlanningId获取中间表数据 */
	public List<BusProjectFinancialPlanning> getByProjectId(@Param("busPlanningId") String busPlanningId);
	
	/** 查询财务计划表数据 */
	public List<BusProjectFinancialPlanning> queryCwByProjectId(@Param("projectId") String projectId);
	
	/** 查询财务计划汇总表数据 */
	public List<BusProjectFinancialPlanning> queryCwTotalByProjectId(@Param("projectId") String projectId);
	
	
}

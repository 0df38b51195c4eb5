/*
 * Service contract for BusProjectFinancialPlanning: IService's generic CRUD plus three read-only
 * lookups that return lists.
 */
package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusProjectFinancialPlanning;

/**
 * Mirrors the mapper's three list queries but leaves out its deleteByProjectId; the argument to
 * getByProjectId is a busPlanningId.
 */
public interface IBusProjectFinancialPlanningService extends IService<BusProjectFinancialPlanning> {
    
	/** 根据busPlanningId获取中间表数据 */
	List<BusProjectFinancialPlanning> getByProjectId(String busPlanningId);

	/** 查询财务计划表数据 */
	public List<BusProjectFinancialPlanning> queryCwByProjectId(String projectId);
	
	/** 查询财务计划汇总表数据 */
	public List<BusProjectFinancialPlanning> queryCwTotalByProjectId(String projectId);

}

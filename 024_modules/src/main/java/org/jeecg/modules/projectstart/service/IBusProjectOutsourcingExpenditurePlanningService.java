package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.projectstart.entity.BusProjectOutsourcingExpenditurePlanning;

/**
 * @Description: 项目外协支出计划
 */
public interface IBusProjectOutsourcingExpenditurePlanningService extends IService<BusProjectOutsourcingExpenditurePlanning> {
    
	/** 根据busPlanningId获取中间表数据 */
	public List<BusProjectOutsourcingExpenditurePlanning> getByProjectId(String busPlanningId);

	/** 查询外协支出计划表数据 */
	public List<BusProjectOutsourcingExpenditurePlanning> queryWxzcByProjectId(String projectId);

}

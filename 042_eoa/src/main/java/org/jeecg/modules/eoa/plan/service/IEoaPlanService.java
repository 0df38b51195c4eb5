package org.jeecg.modules.eoa.plan.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.IService;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.eoa.plan.entity.EoaPlan;
import org.jeecg.modules.eoa.plan.util.EoaPlanStatusEnum;

/**
 * 服务层
 */
public interface IEoaPlanService extends IService<EoaPlan> {

	/**
	 * 查询全部需要处理的日程
	 * 
	 * @return
	 */
	List<EoaPlan> queryAllEffectivePlan();

	/**
	 * 更改计划状态
	 * 
	 * @param planId
	 * @param status
	 * @return boolean
	 */
	public boolean changePlanStatus(String planId, EoaPlanStatusEnum status);
	
	/**
	 * 提前多长事件提醒
	 * @param plan
	 * @return
	 * @throws ParseException 
	 */
	public Date remindedTime(EoaPlan plan) throws ParseException;
	
	/**
	 * 过滤组装查询条件
	 * @param queryWrapper
	 * @param req
	 * @param username
	 */
	public void setQueryParams(LambdaQueryWrapper<EoaPlan> queryWrapper, HttpServletRequest req, String username);
}

package org.jeecg.modules.projectstart.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.projectstart.entity.BusFinance;

/**
 * @Description: 财务管理表
 */
public interface IBusFinanceService extends IService<BusFinance> {
	
}

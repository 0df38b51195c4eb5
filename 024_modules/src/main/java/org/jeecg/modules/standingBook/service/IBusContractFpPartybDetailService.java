/*
 * Declares the service for BusContractFpPartybDetail rows. IService supplies generic CRUD, and the
 * two added reads take a pid.
 */
package org.jeecg.modules.standingBook.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.standingBook.entity.BusContractFpPartybDetail;

/**
 * @Description: 乙方开票详情
 */
public interface IBusContractFpPartybDetailService extends IService<BusContractFpPartybDetail> {
	
	/**
	 * Mirrors the mapper's getByPid; the mapper's deleteByPid has no counterpart in this
	 * interface.
	 */
	public List<BusContractFpPartybDetail> getByPid(String pid);

	/**
	 * 根据项目id来关联 开票表 查询数据
	 * @param pid
	 * @return
	 */
	public List<BusContractFpPartybDetail> queryPrintByProjectId(String pid);
}

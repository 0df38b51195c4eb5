/*
 * Declares the service for BusContractPartya, adding a paged query to IService's generic CRUD.
 */
package org.jeecg.modules.standingBook.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.standingBook.entity.BusContractPartya;

/**
 * @Description: 甲方合同信息
 */
public interface IBusContractPartyaService extends IService<BusContractPartya> {
	/**
	 * Takes only the Page and the filter entity; the mapper's whereSql argument is not exposed
	 * here.
	 */
	public Page<BusContractPartya> pageByParams(Page<BusContractPartya> page, BusContractPartya bc);
}

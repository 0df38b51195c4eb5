/*
 * Declares the service for BusContractFpPartyb. Saves and updates take a BusContractFpPartybMain
 * object rather than the row entity, and reads are paged or single-row.
 */
package org.jeecg.modules.standingBook.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.standingBook.entity.BusContractFpPartyb;
import org.jeecg.modules.standingBook.entity.BusContractFpPartybMain;

/**
 * @Description: 乙方开票
 */
public interface IBusContractFpPartybService extends IService<BusContractFpPartyb> {

	/**
	 * Takes a Main object, not the BusContractFpPartyb entity that IService's save accepts.
	 */
	public void saveMain(BusContractFpPartybMain busContractFpPartybMain) ;
	
	public void updateBusContractFpPartybMainById(BusContractFpPartybMain busContractFpPartybMain);
	
	/**
	 * The parameter is named id even though the method name refers to pid.
	 */
	public void deleteByPid(String id);
	
	/**
	 * Unlike the mapper method of the same name, it takes no whereSql string, only the Page and
	 * the filter entity.
	 */
	public Page<BusContractFpPartyb> pageByParams(Page<BusContractFpPartyb> page, BusContractFpPartyb bc);

	/**
	 * Spelled getByName here but getByname on the mapper; both take an id.
	 */
	public BusContractFpPartyb getByName(String id);
}

/*
 * Declares the service for BusContractReviewFormPartya. Saves and updates take a
 * BusContractReviewFormPartyaMain object, and reads cover a paged query and two unpaged lists.
 * None of these methods accepts the whereSql text that the mapper statements take.
 */
package org.jeecg.modules.standingBook.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartya;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyaMain;

/**
 * @Description: 甲方有效性审查记录
 */
public interface IBusContractReviewFormPartyaService extends IService<BusContractReviewFormPartya> {

	/**
	 * Takes the Main object, not the row entity that IService's save accepts.
	 */
	public void saveMain(BusContractReviewFormPartyaMain busContractReviewFormPartyaMain) ;

	
	public void updateBusContractReviewFormPartyaMainById(BusContractReviewFormPartyaMain busContractReviewFormPartyaMain);
	
	/**
	 * The parameter is named id while the method name refers to pid.
	 */
	public void deleteByPid(String id);
	
	/**
	 * Unlike the mapper method, it has no whereSql argument.
	 */
	public Page<BusContractReviewFormPartya> pageByParams(Page<BusContractReviewFormPartya> page,BusContractReviewFormPartya bc);

	/**
	 * Takes no arguments, whereas the mapper's queryPartya requires a whereSql string.
	 */
	public List<BusContractReviewFormPartya> queryPartya();


	/**
	 * Takes no arguments, whereas the mapper's queryPartyaAll requires a whereSql string.
	 */
	List<BusContractReviewFormPartya> queryPartyaAll();
}

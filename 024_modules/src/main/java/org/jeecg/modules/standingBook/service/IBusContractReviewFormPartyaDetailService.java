/*
 * Declares the service for BusContractReviewFormPartyaDetail. It mostly mirrors the mapper's
 * reads, but changes two result types: one lookup returns a single row and the other returns a
 * boolean.
 */
package org.jeecg.modules.standingBook.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyaDetail;

/**
 * @Description: 甲方有效性详情
 */
public interface IBusContractReviewFormPartyaDetailService extends IService<BusContractReviewFormPartyaDetail> {
	
	public List<BusContractReviewFormPartyaDetail> getByPid(String pid);
	
	public List<BusContractReviewFormPartyaDetail> queryByPid(String pid);

	/**
	 * Returns one detail, whereas the mapper's statement of the same name returns a list for the
	 * same two arguments.
	 */
	public BusContractReviewFormPartyaDetail queryIdByParams(String projectId,String contractReviewFormPartyaId);

	/**
	 * Returns a boolean, whereas the mapper's statement of the same name returns a list for the
	 * same projectId and parent id.
	 */
	public boolean queryIsUserByParams(String projectId,String contractReviewFormPartyaId);

	public List<BusContractReviewFormPartyaDetail> queryAllByPid(String pid);

	/**
	 * The parameter is named id here but pid on the mapper.
	 */
	public List<BusContractReviewFormPartyaDetail> queryPid(String id);
}

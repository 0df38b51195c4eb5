/*
 * Declares data access for BusContractReviewFormPartyaDetail rows. Five lookups and one delete are
 * keyed on a pid value, and two lookups combine a project id with a parent review-form id. Each
 * lookup returns a list, so an empty list rather than null signals no match.
 */
package org.jeecg.modules.standingBook.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyaDetail;

/**
 * @Description: 甲方有效性详情
 */
public interface BusContractReviewFormPartyaDetailMapper extends BaseMapper<BusContractReviewFormPartyaDetail> {

	public List<BusContractReviewFormPartyaDetail> getByPid(@Param("pid") String pid);
	
	/**
	 * Returns void, so a caller cannot tell how many rows were deleted.
	 */
	public void deleteByPid(@Param("pid") String pid);
	
	public List<BusContractReviewFormPartyaDetail> queryByPid(@Param("pid") String pid);

	/**
	 * This statement and queryIsUserByParams bind the same two keys, projectId and
	 * contractReviewFormPartyaId. The service reduces their list results to a single row and to a
	 * boolean.
	 */
	public List<BusContractReviewFormPartyaDetail> queryIdByParams(@Param("projectId") String projectId,@Param("contractReviewFormPartyaId") String contractReviewFormPartyaId);

	public List<BusContractReviewFormPartyaDetail> queryIsUserByParams(@Param("projectId") String projectId,@Param("contractReviewFormPartyaId") String contractReviewFormPartyaId);

	/**
	 * Uses the same pid key as getByPid, queryByPid and queryPid, but runs a separately mapped
	 * statement.
	 */
	public List<BusContractReviewFormPartyaDetail> queryAllByPid(@Param("pid") String pid);

	public List<BusContractReviewFormPartyaDetail> queryPid(@Param("pid") String pid);
}

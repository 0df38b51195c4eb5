/*
 * Declares the service for BusContractReviewFormPartybDetail rows, exposing the mapper's three
 * pid-keyed operations.
 */
package org.jeecg.modules.standingBook.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybDetail;

/**
 * @Description: 乙方有效性审查记录
 */
public interface IBusContractReviewFormPartybDetailService extends IService<BusContractReviewFormPartybDetail> {

	public List<BusContractReviewFormPartybDetail> queryGridByPid(String pid);

	/**
	 * Returns void, so callers cannot tell whether any rows were removed.
	 */
	public void removeByPid(String pid);

	public List<BusContractReviewFormPartybDetail> queryPid(String pid);
}

/*
 * Declares data access for BusContractReviewFormPartybDetail rows, keyed on a parent pid for two
 * list reads and one delete.
 */
package org.jeecg.modules.standingBook.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartybDetail;

/**
 * @Description: 乙方有效性审查记录
 */
public interface BusContractReviewFormPartybDetailMapper extends BaseMapper<BusContractReviewFormPartybDetail> {
	/**
	 * Returns a list bound by pid; an empty list means no child rows.
	 */
	public List<BusContractReviewFormPartybDetail> queryGridByPid(@Param("pid") String pid);

	/**
	 * Returns void, so callers get no count of removed rows.
	 */
	public void removeByPid(@Param("pid") String pid);

	public List<BusContractReviewFormPartybDetail> queryPid(@Param("pid") String pid);
}

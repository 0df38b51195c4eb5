/*
 * Declares data access for BusContractReviewFormPartya rows: one paged query and two unpaged list
 * queries. All three accept clause text bound as whereSql.
 */
package org.jeecg.modules.standingBook.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartya;

/**
 * @Description: 甲方有效性审查记录
 */
public interface BusContractReviewFormPartyaMapper extends BaseMapper<BusContractReviewFormPartya> {

	/**
	 * The Page argument drives MyBatis-Plus paging; the filter entity is bound as bc.
	 */
	public Page<BusContractReviewFormPartya> pageByParams(Page<BusContractReviewFormPartya> page,@Param("bc") BusContractReviewFormPartya query, @Param("whereSql") String whereSql);

	/**
	 * Unpaged, so every matching row is loaded at once.
	 */
	public List<BusContractReviewFormPartya> queryPartya(@Param("whereSql") String whereSql);

	/**
	 * Takes the same single whereSql argument as queryPartya but is mapped to its own statement.
	 */
	public List<BusContractReviewFormPartya> queryPartyaAll(@Param("whereSql") String whereSql);
}

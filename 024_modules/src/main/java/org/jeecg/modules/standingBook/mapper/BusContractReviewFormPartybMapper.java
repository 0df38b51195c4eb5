/*
 * Declares data access for BusContractReviewFormPartyb rows: a paged query filtered by an entity
 * and clause text, plus an unpaged list query.
 */
package org.jeecg.modules.standingBook.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.standingBook.entity.BusContractReviewFormPartyb;

/**
 * @Description: 乙方有效性
 */
public interface BusContractReviewFormPartybMapper extends BaseMapper<BusContractReviewFormPartyb> {

	/**
	 * The Page must come first for MyBatis-Plus paging; the filter entity is bound as bc and the
	 * extra clause as whereSql.
	 */
	public Page<BusContractReviewFormPartyb> pageByParams(Page<BusContractReviewFormPartyb> page,@Param("bc") BusContractReviewFormPartyb query, @Param("whereSql") String whereSql);

	/**
	 * Unpaged: all rows that satisfy the given whereSql text are returned together.
	 */
	public List<BusContractReviewFormPartyb> queryPartyb(@Param("whereSql") String whereSql);
}

/*
 * Declares data access for BusContractFpPartyb rows, adding a paged, filtered query and a
 * single-row lookup to BaseMapper's CRUD.
 */
package org.jeecg.modules.standingBook.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.standingBook.entity.BusContractFpPartyb;

/**
 * @Description: 乙方开票
 */
public interface BusContractFpPartybMapper extends BaseMapper<BusContractFpPartyb> {
	/**
	 * The Page comes first so MyBatis-Plus can page the statement. The filter entity is bound as
	 * bc and the extra clause text as whereSql.
	 */
	public Page<BusContractFpPartyb> pageByParams(Page<BusContractFpPartyb> page,@Param("bc") BusContractFpPartyb query, @Param("whereSql") String whereSql);

	/**
	 * Although the name says name, the argument is bound as id. MyBatis throws if the statement
	 * yields more than one row.
	 */
	public BusContractFpPartyb getByname(@Param("id") String id );

}

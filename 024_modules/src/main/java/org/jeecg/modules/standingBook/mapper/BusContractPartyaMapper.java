/*
 * Declares data access for BusContractPartya rows: BaseMapper CRUD plus one paged query filtered
 * by entity fields and clause text.
 */
package org.jeecg.modules.standingBook.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.standingBook.entity.BusContractPartya;

/**
 * @Description: 甲方合同信息
 */
public interface BusContractPartyaMapper extends BaseMapper<BusContractPartya> {
	/**
	 * The Page supplies the page number and size, the query entity is bound as bc, and the extra
	 * clause is bound as whereSql.
	 */
	public Page<BusContractPartya> pageByParams(Page<BusContractPartya> page,@Param("bc") BusContractPartya query, @Param("whereSql") String whereSql);
}

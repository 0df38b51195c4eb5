/*
 * Declares data access for BusPaymentReceivingRecord rows, adding one paged query to BaseMapper
 * CRUD.
 */
package org.jeecg.modules.standingBook.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecord;

/**
 * @Description: 收款记录
 */
public interface BusPaymentReceivingRecordMapper extends BaseMapper<BusPaymentReceivingRecord> {

	/**
	 * The Page carries the paging settings, the filter entity is bound as bc, and the extra clause
	 * text is bound as whereSql.
	 */
	public Page<BusPaymentReceivingRecord> pageByParams(Page<BusPaymentReceivingRecord> page,@Param("bc") BusPaymentReceivingRecord query, @Param("whereSql") String whereSql);
}

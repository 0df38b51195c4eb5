/*
 * Declares data access for BusPaymentReceivingRecordDetail rows, reading or deleting rows by one
 * pid value on top of BaseMapper CRUD.
 */
package org.jeecg.modules.standingBook.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordDetail;

/**
 * @Description: 收款记录子表
 */
public interface BusPaymentReceivingRecordDetailMapper extends BaseMapper<BusPaymentReceivingRecordDetail> {

	/**
	 * Returns void, so callers get no count of deleted rows.
	 */
	public void removeByPid(@Param("pid") String pid);

	public List<BusPaymentReceivingRecordDetail> getByPid(@Param("pid") String pid);
}

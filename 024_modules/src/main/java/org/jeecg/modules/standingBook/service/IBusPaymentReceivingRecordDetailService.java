/*
 * Declares the service for BusPaymentReceivingRecordDetail rows, exposing the mapper's pid-keyed
 * delete and read.
 */
package org.jeecg.modules.standingBook.service;

import com.baomidou.mybatisplus.extension.service.IService;

import java.util.List;

import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordDetail;

/**
 * @Description: 收款记录子表
 */
public interface IBusPaymentReceivingRecordDetailService extends IService<BusPaymentReceivingRecordDetail> {

	/**
	 * Returns void, so callers get no count of removed rows.
	 */
	public void removeByPid(String pid);

	public List<BusPaymentReceivingRecordDetail> getByPid(String pid);
}

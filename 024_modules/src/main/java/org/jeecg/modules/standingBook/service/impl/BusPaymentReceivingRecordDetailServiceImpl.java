/*
 * Handles detail rows of payment receiving records (总包拨款明细), passing pid-keyed lookups and deletes
 * straight to the mapper.
 */
package org.jeecg.modules.standingBook.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.standingBook.entity.BusPaymentReceivingRecordDetail;
import org.jeecg.modules.standingBook.mapper.BusPaymentReceivingRecordDetailMapper;
import org.jeecg.modules.standingBook.service.IBusPaymentReceivingRecordDetailService;
import org.springframework.stereotype.Service;

/**
 * @Description: 总包拨款明细
 */
@Service
public class BusPaymentReceivingRecordDetailServiceImpl extends ServiceImpl<BusPaymentReceivingRecordDetailMapper, BusPaymentReceivingRecordDetail> implements IBusPaymentReceivingRecordDetailService {

	@Override
	public void removeByPid(String id) {
		// Deletes the details whose pid is the given id; the record service's update calls the
		// mapper method behind this before it reinserts details.
		baseMapper.removeByPid(id);
	}

	@Override
	public List<BusPaymentReceivingRecordDetail> getByPid(String pid) {
		return baseMapper.getByPid(pid);
	}
}

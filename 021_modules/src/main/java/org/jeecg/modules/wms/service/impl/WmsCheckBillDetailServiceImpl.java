/*
 * Child-row service for check-bill details, built on MyBatis-Plus's generic ServiceImpl, with @DS
 * routing every query to the data source named wms-db. Rows are found or removed by the id of the
 * check bill they belong to.
 */
package org.jeecg.modules.wms.service.impl;

import com.baomidou.dynamic.datasource.annotation.DS;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import org.jeecg.modules.wms.entity.WmsCheckBillDetail;
import org.jeecg.modules.wms.mapper.WmsCheckBillDetailMapper;
import org.jeecg.modules.wms.service.IWmsCheckBillDetailService;
import org.springframework.stereotype.Service;

/**
 * @Description: 盘点单详情
 */
@DS("wms-db")
@Service
public class WmsCheckBillDetailServiceImpl extends ServiceImpl<WmsCheckBillDetailMapper, WmsCheckBillDetail> implements IWmsCheckBillDetailService {

	@Override
	public List<WmsCheckBillDetail> selectByMainId(String mainId) {
		// Matches on checkBillId only. A null mainId becomes an SQL comparison with NULL, which
		// matches no rows.
		return list(new LambdaQueryWrapper<WmsCheckBillDetail>().eq(WmsCheckBillDetail::getCheckBillId, mainId));
	}

	@Override
	public boolean deleteByMainId(String mainId) {
		// MyBatis-Plus returns true when at least one row was deleted, so a bill with no details
		// gives false.
		return remove(new LambdaQueryWrapper<WmsCheckBillDetail>().eq(WmsCheckBillDetail::getCheckBillId, mainId));
	}
}
